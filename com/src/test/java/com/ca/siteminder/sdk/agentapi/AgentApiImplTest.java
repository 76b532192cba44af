/*
 * Exercises SmAgentApiImpl end to end against a local Policy Server: start launches the server,
 * builds one shared API instance and calls init, and stop closes both after the last test. Every
 * test reuses that single connection and whatever state the server keeps, such as sessions, tokens
 * and settings. Each test covers one family of calls: management and SSO tokens, agent instance
 * info, config objects, tunnel services, session variables, advanced-auth tokens and SA tokens.
 * Small helpers turn attribute lists into UTF-8 strings and check that a call fails with a given
 * SmAgentApiException code. The SA test also opens a second raw connection with the same settings
 * to send packets directly.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.Assert.*;

import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthenticationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserCredentials;
import com.ca.siteminder.sdk.agentapi.advancedauth.SATokenResponse;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementResult;
import com.ca.siteminder.sdk.agentapi.management.SmAgentInstanceDef;
import com.ca.siteminder.sdk.agentapi.management.SmManagementContextDef;
import com.ca.siteminder.sdk.agentapi.management.SmTokenDescriptor;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesResult;
import com.ca.siteminder.sdk.agentapi.services.SmTunnelServiceRequest;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementResult;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.PolicyServerStandIn;

/**
 * SmAgentApiImpl against the Policy Server stand-in: every part on the one connection of init.
 */
public class AgentApiImplTest
{
    /**
     * Class-level rule, so one folder serves all tests and JUnit deletes it after the last one;
     * the agent id file of agentInstanceInfoKeepsGuidInIdFile lives here.
     */
    @ClassRule
    public static TemporaryFolder c_folder = new TemporaryFolder();

    /**
     * Both are created once in start and shared by every test, so state a test leaves on the
     * server, such as a session or a stored token, is still there for the next test.
     */
    private static PolicyServerStandIn c_server;
    private static SmAgentApiImpl c_api;

    private static final SmUserAgentDef USER_AGENT = new SmUserAgentDef("10.1.2.3");
    /**
     * One resource reused by login and by every session-variable call; its agent field is null.
     */
    private static final SmResourceContextDef RESOURCE =
            new SmResourceContextDef(null, "www.smdev.com", "/protected/page.html", "GET");
    /**
     * Passed to login as it stands; this class never calls isProtected to fill it first.
     */
    private static final SmRealmDef REALM =
            new SmRealmDef("ProtectedRealm", "06-0001-protected", "03-0001-smdev", 1, null);

    @BeforeClass
    public static void start() throws Exception
    {
        // The server must be running before init, because initDef reads back the port it listens
        // on.
        c_server = PolicyServerStandIn.start(0);
        c_api = new SmAgentApiImpl();
        c_api.init(initDef());
    }

    @AfterClass
    public static void stop()
    {
        // The API is closed first, while the server it is connected to is still up.
        c_api.close();
        c_server.stop();
    }

    private static SmInitDef initDef()
    {
        // A list of clusters, each a list of "host:port" strings; here there is one cluster
        // holding one server.
        List clusters = Collections.singletonList(Collections.singletonList("127.0.0.1:" + c_server.getPort(0)));
        // A new definition is built on each call, so the raw connection in
        // saTokensAreKeptApartByType gets the same settings as c_api.
        return new SmInitDef(null, clusters, "YOUR_AGENT_NAME", "YOUR_AGENT_SECRET", 2, 1, 1, 10, false, 0, null);
    }

    private static SmAuthenticationResult login() throws Exception
    {
        // The assertTrue below fails the calling test as soon as the credentials are refused, so
        // callers can use the session without checking the result again.
        SmAuthenticationResult result = c_api.login(null, USER_AGENT, RESOURCE, REALM,
                new SmUserCredentials("jdoe", "jdoe-pw", null, null, null), 0);
        assertTrue(result.isSuccess());
        return result;
    }

    private static String text(List attributes, int id)
    {
        // Returns the value of the first attribute with a matching id, decoded as UTF-8, or null
        // when no attribute has that id.
        for (Object o : attributes)
        {
            SmAttribute attr = (SmAttribute) o;
            if (attr.getId() == id)
            {
                return new String(attr.getValue(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static List texts(List attributes)
    {
        // Keeps list order, so tests can compare the result with an ordered expected list.
        List values = new ArrayList();
        for (Object o : attributes)
        {
            values.add(new String(((SmAttribute) o).getValue(), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static SmAttribute var(String name, String value, int flags)
    {
        // Session-variable attribute: the variable name goes in the oid slot (tests read it back
        // with getOid), the value is UTF-8 bytes or null when the value is being requested, and
        // flags are passed through as given.
        return new SmAttribute(0, 0, flags, name, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Like Runnable but allowed to throw, so the lambdas can call API methods that declare checked
     * exceptions.
     */
    private interface Call
    {
        void run() throws Exception;
    }

    /** The call fails with an SmAgentApiException of the code. */
    private static void assertRefused(int code, Call call) throws Exception
    {
        // Only SmAgentApiException counts as a refusal; any other exception escapes and fails the
        // test, and a normal return reaches fail.
        try
        {
            call.run();
        }
        catch (SmAgentApiException e)
        {
            // The exception's text becomes the failure message when the code does not match.
            assertEquals(e.toString(), code, e.getErrorCode());
            return;
        }
        fail("not refused");
    }

    @Test
    public void callsBeforeInitAndAfterCloseAreRefused() throws Exception
    {
        // Uses a new instance rather than c_api, to observe the state before init and after close.
        SmAgentApiImpl api = new SmAgentApiImpl();
        assertFalse(api.isConnected());
        // Before init, calls are refused with -1, while after close they are refused with -3.
        assertRefused(-1, () -> api.doManagement(new SmManagementContextDef(1, "")));
        assertRefused(-1, () -> api.peekAdvAuthToken(null, "t"));
        api.init(initDef());
        assertTrue(api.isConnected());
        api.close();
        assertFalse(api.isConnected());
        assertRefused(-3, () -> api.getTunnelBufferSize());
    }

    @Test
    public void managementKeysAndSsoTokenRoundTrip() throws Exception
    {
        // Command 1 returns a list of attributes; the test only requires ids 190 to 193 to be
        // among them and allows others.
        SmAgentApiManagementResult keys = c_api.doManagement(new SmManagementContextDef(1, ""));
        assertTrue(keys.isSuccess());
        List ids = new ArrayList();
        for (Object o : keys.getAttributeList())
        {
            ids.add(((SmAttribute) o).getId());
        }
        assertTrue(ids.containsAll(Arrays.asList(190, 191, 192, 193)));

        SmAuthenticationResult login = login();
        SmSessionDef session = login.getSessionDef();
        List attributes = new ArrayList(login.getAttributeList());
        // The client address goes in with a leading '*', and the decoded token returns it without
        // the asterisk, as the assertion on id 208 shows.
        attributes.add(new SmAttribute(208, "*10.1.2.3".getBytes(StandardCharsets.UTF_8)));
        String token = c_api.createSSOToken(session, attributes);

        // The assertions below map each attribute id to the session, user and agent values they
        // must carry.
        SmTokenDescriptor decoded = c_api.decodeSSOToken(token, true);
        assertEquals(401, decoded.getVersion());
        List out = decoded.getAttributes();
        assertEquals(session.getId(), text(out, 205));
        assertEquals(session.getSpec(), text(out, 209));
        assertEquals("jdoe", text(out, 210));
        assertEquals("uid=jdoe,o=smdev.com,ou=Users,o=CSCGlobal", text(out, 218));
        assertEquals("10.1.2.3", text(out, 208));
        assertEquals("YOUR_AGENT_NAME", text(out, 200));
        // the updated token carries the same session
        assertEquals(session.getId(), text(c_api.decodeSSOToken(decoded.getUpdatedToken(), false).getAttributes(), 205));

        // Flips the lowest bit of one character in the middle of the token; decoding must then be
        // refused with -1 rather than return altered attributes.
        char[] altered = token.toCharArray();
        altered[altered.length / 2] ^= 1;
        assertRefused(-1, () -> c_api.decodeSSOToken(new String(altered), false));
    }

    @Test
    public void agentInstanceInfoKeepsGuidInIdFile() throws Exception
    {
        // Sets the server's aihi setting to 600, which setAgentInstanceInfo copies into
        // def.getAIHI().
        c_server.getData().get("settings", "main").set("aihi", "600");
        File idFile = new File(c_folder.getRoot(), "agent.id");
        SmAgentInstanceDef def = new SmAgentInstanceDef("type", "1.0", "sub", null, idFile.getPath(), "AgentConfig1",
                "DefaultHostSettings", "COMPAT");
        assertTrue(c_api.setAgentInstanceInfo(def).isSuccess());
        assertEquals(600, def.getAIHI());
        String guid = def.getAgentGuid();
        assertTrue(guid.length() > 50);
        // The GUID is stored in the id file as GUID="..."; the second definition below gets the
        // same GUID, so it comes from this file rather than being generated again.
        assertTrue(new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.UTF_8)
                .contains("GUID=\"" + guid + "\""));

        SmAgentInstanceDef again = new SmAgentInstanceDef("type", "1.0", "sub", null, idFile.getPath(), null, null, null);
        assertTrue(c_api.setAgentInstanceInfo(again).isSuccess());
        assertEquals(guid, again.getAgentGuid());
        // an interval that is not a number falls back to the default of 24 seconds
        c_server.getData().get("settings", "main").set("aihi", "soon");
        assertTrue(c_api.setAgentInstanceInfo(again).isSuccess());
        assertEquals(24, again.getAIHI());
    }

    @Test
    public void configObjectsComeAsNameValueAttributes() throws Exception
    {
        // Config objects come back as "name=value" strings, and a setting with several values
        // repeats its name, as with the two ignoreext entries.
        SmAgentApiManagementResult agent = c_api.getAgentConfig("AgentConfig1");
        assertTrue(agent.isSuccess());
        List values = texts(agent.getAttributeList());
        assertTrue(values.containsAll(Arrays.asList("defaultagentname=YOUR_AGENT_NAME", "ignoreext=.gif",
                "ignoreext=.jpg")));

        SmAgentApiManagementResult host = c_api.getHostConfig("DefaultHostSettings");
        assertTrue(host.isSuccess());
        values = texts(host.getAttributeList());
        // Cluster data is positional: the cluster_1 line is followed by a server line and then a
        // third value, so the test finds the line and compares the next three entries in order.
        int cluster = values.indexOf("cluster_1=1");
        assertEquals(Arrays.asList("cluster_1=1", "127.0.0.1,44441,44442,44443", "50"),
                values.subList(cluster, cluster + 3));
        assertTrue(values.contains("requesttimeout=60"));

        // An unknown name, or a name of the wrong kind of object (host settings asked for as agent
        // config), gives an unsuccessful result rather than an exception.
        assertFalse(c_api.getHostConfig("NoSuchHostSettings").isSuccess());
        assertFalse(c_api.getAgentConfig("DefaultHostSettings").isSuccess());
    }

    @Test
    public void tunnelCarriesAdministratorLogin() throws Exception
    {
        // A successful login returns status 16 and a message holding a session spec; the spec is
        // cut out between "<message=" (9 characters) and the last '>', and the server maps it back
        // to the admin user.
        String reply = tunnelLogin("siteadmin", "siteadmin-pw");
        assertTrue(reply, reply.startsWith("<status=16>\n<message="));
        String spec = reply.substring(reply.indexOf("<message=") + 9, reply.lastIndexOf('>'));
        assertEquals("siteadmin", c_server.adminForSessionSpec(spec));

        // A wrong password gives status 1.
        assertTrue(tunnelLogin("siteadmin", "wrong").startsWith("<status=1>"));

        // One byte more than getMaxTunnelBufferSize must be refused with -4.
        SmTunnelServiceRequest tooBig = new SmTunnelServiceRequest("smtransactems2", "SmExecuteCommand", null,
                new byte[c_api.getMaxTunnelBufferSize() + 1]);
        assertRefused(-4, () -> c_api.tunnel(null, null, null, tooBig));
    }

    private static String tunnelLogin(String user, String password) throws Exception
    {
        // The command uses the tunnel's "<key=value>" line format with a nested params block; the
        // reply text is read from the ATTR_SERVICE_DATA attribute.
        String data = "<command=login>\n<params=<user=" + user + ">\n<password=" + password + ">\n>\n";
        SmAgentApiServicesResult result = c_api.tunnel(null, USER_AGENT, null, new SmTunnelServiceRequest(
                "smtransactems2", "SmExecuteCommand", null, data.getBytes(StandardCharsets.UTF_8)));
        assertTrue(result.isSuccess());
        return text(result.getAttributeList(), SmAgentApiAttributeConstants.ATTR_SERVICE_DATA);
    }

    @Test
    public void sessionVariablesSetGetDelete() throws Exception
    {
        // Logs in again so the variables are set on a session of their own.
        String id = login().getSessionDef().getId();
        assertTrue(c_api.setSessionVariables(null, id, RESOURCE,
                Arrays.asList(var("color", "blue", 0), var("size", "L", 0))).isSuccess());

        // The request carries null values, and the reply lists the found variables in request
        // order (size first), with each name in the oid slot.
        SmAgentApiSessionManagementResult got = c_api.getSessionVariables("tx1", id, RESOURCE,
                Arrays.asList(var("size", null, 0), var("color", null, 0)));
        assertTrue(got.isSuccess());
        assertFalse(got.isUnresolved());
        List found = got.getAttributeList();
        assertEquals("size", ((SmAttribute) found.get(0)).getOid());
        assertEquals(Arrays.asList("L", "blue"), texts(found));

        assertTrue(c_api.delSessionVariables(null, id, RESOURCE, Arrays.asList(var("color", null, 0))).isSuccess());
        // Color is now gone, so the result is only partly found: isSuccess is false and
        // isUnresolved is true, while the list still returns the value that was found.
        got = c_api.getSessionVariables(null, id, RESOURCE, Arrays.asList(var("color", null, 0), var("size", null, 1)));
        assertFalse(got.isSuccess());
        assertTrue(got.isUnresolved());
        assertEquals(Arrays.asList("L"), texts(got.getAttributeList()));
        // flag 1 removed "size" when it was read
        assertTrue(c_api.getSessionVariables(null, id, RESOURCE, Arrays.asList(var("size", null, 0))).isUnresolved());

        // An unknown session id is a plain failure and not unresolved, which tells a missing
        // session apart from a missing variable.
        SmAgentApiSessionManagementResult unknown = c_api.getSessionVariables(null, "no-such-session", RESOURCE,
                Arrays.asList(var("size", null, 0)));
        assertFalse(unknown.isSuccess());
        assertFalse(unknown.isUnresolved());
        // A variable with a null name is refused with -4.
        assertRefused(-4, () -> c_api.setSessionVariables(null, id, RESOURCE, Arrays.asList(var(null, "x", 0))));
    }

    @Test
    public void advancedAuthTokenPeekGetDelete() throws Exception
    {
        assertTrue(c_api.setAdvAuthToken(null, "aa-1", "token data").isSuccess());
        // Peek reads the token without consuming it, while get returns it and removes it, so a
        // second get gives null.
        assertEquals("token data", c_api.peekAdvAuthToken(null, "aa-1"));
        assertEquals("token data", c_api.getAdvAuthToken(null, "aa-1"));
        assertNull(c_api.getAdvAuthToken(null, "aa-1"));

        assertTrue(c_api.setAdvAuthToken(null, "aa-2", "other").isSuccess());
        assertTrue(c_api.deleteAdvAuthToken(null, "aa-2").isSuccess());
        // The second delete of the same token reports failure, and a peek at a deleted token
        // returns null rather than throwing.
        assertFalse(c_api.deleteAdvAuthToken(null, "aa-2").isSuccess());
        assertNull(c_api.peekAdvAuthToken(null, "aa-2"));
    }

    @Test
    public void saTokensAreKeptApartByType() throws Exception
    {
        // Includes a zero byte and a 0xff byte, so the round trip checks binary data and not only
        // text.
        byte[] response = {1, 2, 3, 0, (byte) 0xff};
        assertTrue(c_api.setSAResponseToken(null, "sa-1", new SATokenResponse(response)).isSuccess());
        // A response token stored under a name is not returned as a request token of that name.
        assertNull(c_api.getSARequestToken(null, "sa-1"));

        // what the server holds: the response token under type 3; a request token put there under type 2
        SmAgentApiConnection raw = SmAgentApiConnection.getConnection(initDef());
        try
        {
            // A type 23 packet with data type 3 reads back the stored response token; the reply is
            // of type 2 and its first attribute holds the bytes.
            SmAgentTliPacket stored = expiry(raw, 23, "sa-1", 3, null);
            assertEquals(2, stored.getType());
            assertArrayEquals(response, ((SmAttribute) stored.getAttributes().get(0)).getValue());

            byte[] request = "sa request".getBytes(StandardCharsets.UTF_8);
            // A type 24 packet with data type 2 stores a request token, which getSARequestToken
            // then returns once and gives null afterwards.
            assertEquals(2, expiry(raw, 24, "sa-1", 2, request).getType());
            assertArrayEquals(request, c_api.getSARequestToken(null, "sa-1").getData());
            assertNull(c_api.getSARequestToken(null, "sa-1"));
        }
        finally
        {
            raw.close();
        }
    }

    private static SmAgentTliPacket expiry(SmAgentApiConnection raw, int type, String name, int dataType, byte[] data)
    {
        // Builds a packet of the given type: attribute 140 holds the name and 128 the data type as
        // a 4-byte big-endian int; for type 24, attribute 141 carries the data, otherwise
        // attribute 127 gets four zero bytes.
        SmAgentTliPacket packet = new SmAgentTliPacket();
        packet.setType(type);
        packet.setAttribute(140, name.getBytes(StandardCharsets.UTF_8));
        packet.setAttribute(128, ByteBuffer.allocate(4).putInt(dataType).array());
        packet.setAttribute(type == 24 ? 141 : 127, type == 24 ? data : new byte[4]);
        // Out-parameter: processRequest writes its status code into element 0, and the helper
        // requires it to be 0.
        int[] status = new int[1];
        SmAgentTliPacket reply = (SmAgentTliPacket) raw.processRequest(packet, status);
        assertEquals(0, status[0]);
        return reply;
    }
}
