/*
 * Runs the DMS user and group commands end to end against PolicyServerStandIn. start logs an
 * administrator in, reads the user directory through SmPolicyApiImpl, fetches its directory
 * context and keeps one organization in s_org for every test. Each test drives the SDK objects and
 * then checks the server's in-memory records directly through entry. All tests share that server
 * data, so a change such as a rewritten mail attribute stays in place for the tests that run
 * after.
 */
package com.talbevel.sdk.dmsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talbevel.sdk.apiutil.SmApiConnection;
import com.talbevel.sdk.apiutil.SmApiResult;
import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmPolicyApiImpl;
import com.talbevel.sdk.policyapi.SmUserDirectory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PolicyServerStandIn;
import standin.Record;
import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.ServerDef;

/**
 * The DMS commands of SmDmsObject and SmDmsUser on the stand-in's directory CSCGLOBALeDir, reached
 * as CSWSmDmsClient reaches it: admin login, user directory, directory context, organization.
 */
public class DmsObjectTest
{
    private static final String ORG = "o=smdev.com,ou=Users,o=CSCGlobal";
    private static final String JDOE = "uid=jdoe," + ORG;
    private static final String STAFF = "cn=Staff," + ORG;
    private static final String DEVELOPERS = "cn=Developers," + ORG;
    /**
     * Lies above ORG; here it shows up only in recursive lookups, as a group that holds one of the
     * organization's groups.
     */
    private static final String EVERYONE = "cn=Everyone,ou=Users,o=CSCGlobal";

    private static PolicyServerStandIn s_server;
    private static AgentAPI s_agent;
    private static SmApiConnection s_connection;
    private static SmDmsOrganization s_org;

    @BeforeClass
    public static void start() throws Exception
    {
        s_server = PolicyServerStandIn.start(0);
        ServerDef server = new ServerDef();
        server.serverIpAddress = "127.0.0.1";
        server.accountingPort = s_server.getPort(0);
        server.connectionMin = 1;
        server.connectionMax = 2;
        server.connectionStep = 1;
        server.timeout = 10;
        s_agent = new AgentAPI();
        assertEquals(0, s_agent.init(new InitDef("YOUR_AGENT_NAME", "YOUR_AGENT_SECRET", false, server)));
        s_connection = new SmApiConnection(s_agent);
        // Every command in start runs as this administrator, which must manage the directory;
        // noAdminCheck depends on siteadmin not managing it.
        SmApiSession session = login("dmsapi_administrator", "YOUR_ADMIN_PASSWORD");
        SmUserDirectory dir = new SmUserDirectory("CSCGLOBALeDir");
        // The server answers GetUserDirectory before its administrator check, and
        // getDirectoryContext below needs the filled SmUserDirectory.
        assertTrue(new SmPolicyApiImpl(session).getUserDirectory("CSCGLOBALeDir", dir).isSuccess());
        SmDmsDirectoryContext context = new SmDmsDirectoryContext();
        // The server grants the context only when the administrator manages the directory and some
        // realm record uses it; the reply carries that realm's identifier and the directory's root
        // DN.
        assertTrue(new SmDmsApiImpl(session).getDirectoryContext(dir, new SmDmsConfig(), context).isSuccess());
        s_org = context.getDmsDirectory().newOrganization(ORG);
    }

    @AfterClass
    public static void stop()
    {
        s_agent.unInit();
        s_server.stop();
    }

    private static SmApiSession login(String admin, String password) throws Exception
    {
        SmApiSession session = new SmApiSession(s_connection);
        assertTrue(session.login(admin, password, InetAddress.getLoopbackAddress(), 0).isSuccess());
        return session;
    }

    /**
     * Reads the server's record straight from its data, so a check sees what a command stored, not
     * what the SDK object holds; null when there is no such record.
     */
    private static Record entry(String kind, String dn)
    {
        return s_server.getData().get(kind, dn);
    }

    /**
     * Checks the size as well as the set, since the set alone hides duplicates: groups [STAFF,
     * STAFF, DEVELOPERS] against expected STAFF, DEVELOPERS give equal sets, but size 3 against 2
     * fails.
     */
    private static void assertGroups(SmDmsObject member, boolean recursive, String... expected) throws Exception
    {
        Vector groups = new Vector();
        assertTrue(member.getGroups(groups, recursive).isSuccess());
        assertEquals(expected.length, groups.size());
        assertEquals(new HashSet<String>(Arrays.asList(expected)), new HashSet<Object>(groups));
    }

    /** A wrong admin password: a failed result and no session spec. */
    @Test
    public void loginRefused() throws Exception
    {
        SmApiSession session = new SmApiSession(s_connection);
        SmApiResult result = session.login("dmsapi_administrator", "wrong", InetAddress.getLoopbackAddress(), 0);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().length() > 0);
        assertNull(session.getSessionSpec());
    }

    /** getObject with and without names, modifyObject of a pending attribute, read back. */
    @Test
    public void getAndSetProperties() throws Exception
    {
        SmDmsUser user = s_org.newUser(JDOE);
        // The server matches requested names ignoring case, so MAIL returns the mail attribute and
        // nothing else; an attribute that was not returned reads as "", not null.
        assertTrue(user.getObject(new Vector(Arrays.asList("MAIL"))).isSuccess());
        assertEquals("jdoe@smdev.com", user.getAttribute("Mail"));
        assertEquals("", user.getAttribute("cn"));

        user.setAttribute("Mail", "john@smdev.com");
        // The server reuses the record's existing key in any case, so the value written as Mail
        // lands under the lower-case mail key checked next.
        assertTrue(user.modifyObject().isSuccess());
        assertEquals("john@smdev.com", entry("user", JDOE).get("mail"));
        assertTrue(user.getObject().isSuccess());
        assertEquals(JDOE, user.getDn());
        assertEquals("John Doe", user.getAttribute("cn"));
        assertEquals("john@smdev.com", user.getAttribute("mail"));
    }

    /** addObject, modifyObjectClass, deleteObject; a command on the deleted entry fails. */
    @Test
    public void createSetObjectClassAndDelete() throws Exception
    {
        String dn = "uid=dnew," + ORG;
        SmDmsUser user = s_org.newUser(dn);
        user.setAttribute("cn", "Dan New");
        assertTrue(user.addObject().isSuccess());
        Record created = entry("user", dn);
        assertEquals("CSCGLOBALeDir", created.get("directory"));
        assertEquals("Dan New", created.get("cn"));
        assertEquals("Dan New", user.getAttribute("cn"));

        // The list replaces all object classes: the server clears the old ones and adds the sent
        // ones in order, which is why the check compares an ordered list.
        assertTrue(user.modifyObjectClass(new Vector(Arrays.asList("inetOrgPerson", "person"))).isSuccess());
        assertEquals(Arrays.asList("inetOrgPerson", "person"), created.getAll("objectclass"));

        assertTrue(user.deleteObject().isSuccess());
        assertNull(entry("user", dn));
        // Delete also drops the DN from every group's members; afterwards the server finds no
        // entry, and its message names the DN.
        SmApiResult gone = user.getObject();
        assertFalse(gone.isSuccess());
        assertTrue(gone.getMessage(), gone.getMessage().contains(dn));
    }

    /** addToGroup, removeFromGroup and the plain getGroups, direct and recursive. */
    @Test
    public void groupMembership() throws Exception
    {
        SmDmsUser asmith = s_org.newUser("uid=asmith," + ORG);
        SmDmsGroup developers = (SmDmsGroup) s_org.newDmsObject(SmDmsObject.DMSOBJECT_CLASS_GROUP, DEVELOPERS);
        assertTrue(asmith.addToGroup(developers).isSuccess());
        assertTrue(entry("group", DEVELOPERS).getAll("member").contains(asmith.getDn()));
        assertGroups(asmith, false, STAFF, DEVELOPERS);
        assertGroups(asmith, true, STAFF, DEVELOPERS, EVERYONE);

        assertTrue(asmith.removeFromGroup(developers).isSuccess());
        assertGroups(asmith, false, STAFF);
        assertFalse(asmith.removeFromGroup(developers).isSuccess());
    }

    /** getGroups with a cursor: two blocks from the server, then past the total with no call. */
    @Test
    public void groupsInBlocks() throws Exception
    {
        SmDmsUser jdoe = s_org.newUser(JDOE);
        SmDmsCursor cursor = new SmDmsCursor(2);
        Vector groups = new Vector();
        // The cursor was built with 2, so the first block holds 2 of the 3 groups, and the server
        // also reports the total of 3.
        assertTrue(jdoe.getGroups(cursor, null, groups, true, 0).isSuccess());
        assertEquals(2, groups.size());
        assertEquals(3, cursor.getTotalSize());

        assertTrue(jdoe.getGroups(cursor, null, groups, true, 1).isSuccess());
        // The server's offset is 1-based: the second block starts at 3, which is index 2, and
        // holds min(2, 3 - 2) = 1 group, added to the same vector for 3 in all.
        assertEquals(3, cursor.getOffset());
        assertEquals(1, cursor.getResultSize());
        List<String> dns = new ArrayList<String>();
        for (Object group : groups)
        {
            assertTrue(group instanceof SmDmsGroup);
            dns.add(((SmDmsGroup) group).getDn());
        }
        assertEquals(new HashSet<String>(Arrays.asList(STAFF, DEVELOPERS, EVERYONE)), new HashSet<String>(dns));
        assertEquals(3, dns.size());

        assertSame(SmApiResult.CLIENT_SUCCESS, jdoe.getGroups(cursor, null, groups, true, 1));
        assertEquals(0, cursor.getResultSize());
        assertEquals(3, groups.size());
    }

    /** An administrator who does not manage the directory: refused, unless NoAdminCheck. */
    @Test
    public void noAdminCheck() throws Exception
    {
        SmApiSession site = login("siteadmin", "siteadmin-pw");
        SmDmsDirectoryContext context = new SmDmsDirectoryContext();
        assertFalse(new SmDmsApiImpl(site).getDirectoryContext(s_org.getUserDirectory(), new SmDmsConfig(), context).isSuccess());
        assertNull(context.getDmsDirectory());

        // Built directly from s_org's realm, directory and config, since this administrator gets
        // no directory context of its own.
        SmDmsUser user = new SmDmsUser(site, s_org.getRealm(), s_org.getUserDirectory(), s_org.getDmsConfig(),
                                       "uid=bwhite," + ORG, ORG);
        SmApiResult refused = user.getObject();
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage(), refused.getMessage().contains("siteadmin"));
        // The NoAdminCheck variant has the server drop the suffix and skip only the manages check;
        // the session itself must still be valid.
        assertTrue(user.getObjectNoAdminCheck().isSuccess());
        assertEquals("Bob White", user.getAttribute("cn"));
    }

    /** The stored password state comes back as Dates; a change with a wrong old password fails. */
    @Test
    public void passwordState() throws Exception
    {
        SmDmsUser cwilson = s_org.newUser("uid=cwilson," + ORG);
        SmDmsUserPWState state = new SmDmsUserPWState();
        // The server turns each stored date into milliseconds as text, and the state exposes them
        // as Dates, compared here by getTime.
        assertTrue(cwilson.getUserPWState(state).isSuccess());
        assertEquals(1705311000000L, state.getLastPWChangeTime().getTime());
        assertEquals(1709280000000L, state.getLastLoginTime().getTime());
        assertEquals(1709401500000L, state.getDisabledTime().getTime());

        // With the reset flag false, the server compares the old password with the stored one and
        // refuses on a mismatch, so the record's password stays as it was.
        assertFalse(cwilson.changePassword("other-pw", "wrong", false).isSuccess());
        assertEquals("cwilson-pw", entry("user", cwilson.getDn()).get("password"));
    }
}
