/*
 * Runs the AgentAPI calls against a PolicyServerStandIn that is started once for the class and
 * read back through getPort(0). One initialised AgentAPI, s_api, is shared by the tests; only
 * readmeExample initialises and uninitialises its own. The helpers build the ServerDef, the
 * resource contexts and the credentials. login runs isProtected and then login, because login
 * needs the RealmDef that isProtected fills. The tests rely on the server's data (users jdoe,
 * asmith, bwhite with passwords of the form name-pw, and realms, rules and agent configs) and
 * check the codes that come back: 1 and 2 for the two answers, -1 for a refused call, and the
 * INVALID_ codes for missing arguments.
 */
package talbevel.siteminder.javaagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PolicyServerStandIn;

/**
 * The calls of the legacy AgentAPI, as a caller makes them, against the Policy Server stand-in.
 */
public class AgentAPITest
{
    /**
     * The agent name and secret that init is given; AGENT also names the agent in every resource
     * context and comes back as the device name in decoded SSO tokens.
     */
    static final String AGENT = "YOUR_AGENT_NAME";
    static final String SECRET = "YOUR_AGENT_SECRET";
    static final String IP = "127.0.0.1";

    /**
     * Class-wide state, set up in start and torn down in stop, so no test may uninitialise s_api.
     */
    private static PolicyServerStandIn s_server;
    private static AgentAPI s_api;

    @BeforeClass
    public static void start() throws Exception
    {
        // The server is started with port argument 0, and the port to connect to is then read back
        // with getPort(0).
        s_server = PolicyServerStandIn.start(0);
        s_api = new AgentAPI();
        // init must return 0. The ServerDef here sets only the accounting port, yet the
        // authentication and authorization calls of the tests still go through this agent.
        assertEquals(0, s_api.init(new InitDef(AGENT, SECRET, false, server(s_server.getPort(0), 0))));
    }

    @AfterClass
    public static void stop()
    {
        // The agent is uninitialised before the server it connects to is stopped.
        s_api.unInit();
        s_server.stop();
    }

    /**
     * Builds a loopback ServerDef with only accountingPort set, a pool of 1 to 2 connections
     * growing by 1, timeout 10 and the given cluster sequence.
     */
    static ServerDef server(int port, int cluster)
    {
        ServerDef server = new ServerDef();
        server.serverIpAddress = IP;
        server.accountingPort = port;
        server.connectionMin = 1;
        server.connectionMax = 2;
        server.connectionStep = 1;
        server.timeout = 10;
        server.clusterSeq = cluster;
        return server;
    }

    /**
     * Every context names AGENT and the loopback client IP; isProtected answers 2 for an agent the
     * realm does not serve (see the SMTUNNEL case).
     */
    static ResourceContextDef resource(String resource, String action)
    {
        return new ResourceContextDef(AGENT, IP, resource, action);
    }

    /** isProtected on the resource, then login: the session of the user. */
    static SessionDef login(AgentAPI api, String resource, String user, String password)
    {
        RealmDef rd = new RealmDef();
        // isProtected must answer 1 and fill rd, which login needs; a resource outside every realm
        // fails here.
        assertEquals(1, api.isProtected(IP, resource(resource, "GET"), rd));
        SessionDef sd = new SessionDef();
        // login must accept. The returned sd then carries the session id and spec that later calls
        // reuse.
        assertEquals(1, api.login(IP, resource(resource, "GET"), rd, creds(user, password), sd, new AttributeList()));
        return sd;
    }

    static UserCredentials creds(String user, String password)
    {
        UserCredentials uc = new UserCredentials();
        uc.name = user;
        uc.password = password;
        return uc;
    }

    /**
     * Fills a RealmDef for /protected/a through s_api, for calls made after a login that need one.
     */
    static RealmDef protectedRealm()
    {
        RealmDef rd = new RealmDef();
        assertEquals(1, s_api.isProtected(IP, resource("/protected/a", "GET"), rd));
        return rd;
    }

    /**
     * Linear scan that returns the first attribute with the id, or null when there is none, so
     * with duplicate ids the earliest wins.
     */
    static Attribute attribute(AttributeList al, int id)
    {
        for (int i = 0; i < al.getAttributeCount(); i++)
        {
            if (al.getAttributeAt(i).id == id)
            {
                return al.getAttributeAt(i);
            }
        }
        return null;
    }

    static String value(AttributeList al, int id)
    {
        Attribute a = attribute(al, id);
        // Decodes the value as UTF-8, or returns null when the attribute is absent, so a missing
        // attribute fails a string assertion as a null mismatch.
        return a == null ? null : new String(a.value, StandardCharsets.UTF_8);
    }

    /** The calls of the README example (init, isProtected, login, authorize, logout, unInit). */
    @Test
    public void readmeExample()
    {
        // Builds its own AgentAPI with all three ports on the server's one port, so its unInit at
        // the end leaves s_api initialised.
        ServerDef server = new ServerDef();
        server.serverIpAddress = "127.0.0.1";
        server.accountingPort = s_server.getPort(0);
        server.authenticationPort = s_server.getPort(0);
        server.authorizationPort = s_server.getPort(0);
        server.connectionMin = 1;
        server.connectionMax = 3;
        server.connectionStep = 1;
        server.timeout = 75;
        AgentAPI agentapi = new AgentAPI();
        assertEquals(0, agentapi.init(new InitDef("YOUR_AGENT_NAME", "YOUR_AGENT_SECRET", false, server)));

        // The context's client IP is left empty; isProtected takes the address as its first
        // argument.
        ResourceContextDef rcd = new ResourceContextDef("YOUR_AGENT_NAME", "", "/protected/index.html", "GET");
        RealmDef rd = new RealmDef();
        // A YES fills rd with the realm OID and the credential type, here basic, that login must
        // then supply.
        assertEquals(AgentAPI.YES, agentapi.isProtected("127.0.0.1", rcd, rd));
        assertEquals("06-0001-protected", rd.oid);
        assertEquals(AgentAPI.CRED_BASIC, rd.credentials);

        UserCredentials uc = new UserCredentials();
        uc.name = "jdoe";
        uc.password = "jdoe-pw";
        SessionDef sd = new SessionDef();
        AttributeList al = new AttributeList();
        assertEquals(AgentAPI.YES, agentapi.login("127.0.0.1", rcd, rd, uc, sd, al));
        // The new session needs a non-empty id; 3600 is the idle timeout the server gives it.
        assertTrue(sd.id.length() > 0);
        assertEquals(3600, sd.idleTimeout);

        // authorize accepts a null transaction id.
        assertEquals(AgentAPI.YES, agentapi.authorize("127.0.0.1", null, rcd, rd, sd, al));
        assertEquals(AgentAPI.YES, agentapi.logout("127.0.0.1", sd));
        assertEquals(AgentAPI.SUCCESS, agentapi.unInit());
    }

    /** isProtected, Ex, DLP, DLPEx: the realm of a protected resource; an unprotected one leaves rd alone. */
    @Test
    public void isProtectedVariants()
    {
        RealmDef rd = new RealmDef();
        // isProtectedEx adds a transaction id. /forms/x lies in a forms realm, so rd gets its
        // name, its login form location and its domain OID.
        assertEquals(1, s_api.isProtectedEx(IP, resource("/forms/x", "GET"), rd, "tx1"));
        assertEquals("FormsRealm", rd.name);
        assertEquals("/forms/login.html", rd.formLocation);
        assertEquals("03-0001-smdev", rd.domOid);
        // The DLP variants fill the realm OID. Reusing dlp shows that the second call overwrites
        // the first call's OID.
        RealmDef dlp = new RealmDef();
        assertEquals(1, s_api.isProtectedDLP(IP, resource("/protected/a", "GET"), dlp));
        assertEquals("06-0001-protected", dlp.oid);
        assertEquals(1, s_api.isProtectedDLPEx(IP, resource("/forms/x", "GET"), dlp, "tx2"));
        assertEquals("06-0002-forms", dlp.oid);

        // 2 means no realm covers the resource. The OID check below shows that rd keeps what an
        // earlier call wrote, and isProtectedDLPEx also takes a null transaction id.
        assertEquals(2, s_api.isProtected(IP, resource("/public/x", "GET"), rd));
        assertEquals(2, s_api.isProtectedDLPEx(IP, resource("/public/x", "GET"), rd, null));
        assertEquals("06-0002-forms", rd.oid);
        // a realm serves only its agents
        assertEquals(2, s_api.isProtected(IP, new ResourceContextDef("SMTUNNEL", IP, "/protected/a", "GET"), rd));
    }

    /** login, loginEx, loginAdv: a session, the failure reasons, and a known spec validated instead. */
    @Test
    public void loginVariants()
    {
        RealmDef rd = protectedRealm();
        ResourceContextDef rcd = resource("/protected/a", "GET");
        SessionDef sd = new SessionDef();
        AttributeList al = new AttributeList();
        // A known user with a wrong password gives 2 with reason 2, while an unknown user gives
        // reason 1, so the reason tells the two failures apart.
        assertEquals(2, s_api.loginEx(IP, rcd, rd, creds("jdoe", "wrong"), sd, al, "tx"));
        assertEquals(2, sd.reason);
        assertEquals(2, s_api.login(IP, rcd, rd, creds("nobody", "x"), sd, al));
        assertEquals(1, sd.reason);

        // loginAdv takes an input list, here the client IP as ATTR_CLIENTIP. On success it sets
        // reason 0 and a session spec and returns the user DN in al.
        AttributeList in = new AttributeList();
        in.addAttribute(AgentAPI.ATTR_CLIENTIP, 0, 0, null, IP.getBytes(StandardCharsets.UTF_8));
        assertEquals(1, s_api.loginAdv(IP, rcd, rd, creds("asmith", "asmith-pw"), in, sd, al));
        assertEquals(0, sd.reason);
        assertTrue(sd.spec.length() > 0);
        assertEquals("uid=asmith,o=smdev.com,ou=Users,o=CSCGlobal", value(al, AgentAPI.ATTR_USERDN));

        // with a session spec, login validates that session whatever the credentials say
        String id = sd.id;
        assertEquals(1, s_api.login(IP, rcd, rd, creds("asmith", "wrong"), sd, al));
        assertEquals(id, sd.id);
    }

    /** validate and validateEx: a live session passes, an unknown spec does not. */
    @Test
    public void validate()
    {
        // validate gets null credentials, so only the session in sd is checked; the user name
        // comes back among the attributes.
        SessionDef sd = login(s_api, "/protected/a", "jdoe", "jdoe-pw");
        ResourceContextDef rcd = resource("/protected/a", "GET");
        RealmDef rd = protectedRealm();
        AttributeList al = new AttributeList();
        assertEquals(1, s_api.validate(IP, rcd, rd, null, sd, al));
        assertEquals("jdoe", value(al, AgentAPI.ATTR_USERNAME));
        // validateEx accepts a null attribute list, and in the next call a null transaction id.
        assertEquals(1, s_api.validateEx(IP, rcd, rd, null, sd, null, "tx"));
        // A spec the server never issued makes validation answer 2.
        sd.spec = "forged";
        assertEquals(2, s_api.validateEx(IP, rcd, rd, null, sd, al, null));
    }

    /** validateServiceToken and Ex: a live session passes, an unknown session does not. */
    @Test
    public void validateServiceToken()
    {
        SessionDef sd = login(s_api, "/protected/a", "jdoe", "jdoe-pw");
        ResourceContextDef rcd = resource("/protected/a", "GET");
        RealmDef rd = protectedRealm();
        AttributeList al = new AttributeList();
        // The user DN comes back in al. Below, changing only sd.id is enough for an answer of 2.
        assertEquals(1, s_api.validateServiceToken(IP, rcd, rd, null, sd, al));
        assertEquals("uid=jdoe,o=smdev.com,ou=Users,o=CSCGlobal", value(al, AgentAPI.ATTR_USERDN));
        sd.id = "unknown";
        assertEquals(2, s_api.validateServiceTokenEx(IP, rcd, rd, null, sd, al, "tx"));
    }

    /** authorize, Ex (with the variable buffers), DLP, DLPEx: the rules of the stand-in decide. */
    @Test
    public void authorizeVariants()
    {
        RealmDef rd = protectedRealm();
        SessionDef jdoe = login(s_api, "/protected/a", "jdoe", "jdoe-pw");
        SessionDef asmith = login(s_api, "/protected/a", "asmith", "asmith-pw");
        AttributeList al = new AttributeList();
        // Same realm and method POST: the server's rules allow jdoe and refuse asmith.
        assertEquals(1, s_api.authorize(IP, "tx", resource("/protected/a", "POST"), rd, jdoe, al));
        assertEquals(2, s_api.authorize(IP, "tx", resource("/protected/a", "POST"), rd, asmith, al));

        // Both buffers are given content beforehand, so the empty strings after the call show that
        // authorizeEx cleared them.
        StringBuffer unresolved = new StringBuffer("var1");
        StringBuffer resolved = new StringBuffer("var2=x");
        assertEquals(1, s_api.authorizeEx(IP, null, resource("/protected/a", "GET"), rd, asmith, al,
                unresolved, resolved, Boolean.FALSE));
        assertEquals("", unresolved.toString());
        assertEquals("", resolved.toString());
        // the buffers go together: one without the other fails before anything is sent
        StringBuffer kept = new StringBuffer("var1");
        assertEquals(-1, s_api.authorizeEx(IP, null, resource("/protected/a", "GET"), rd, asmith, al,
                kept, null, null));
        assertEquals("var1", kept.toString());

        // The DLP variants follow the same POST rules. DLPEx takes two empty buffers, and gives -1
        // again when only the resolved buffer is passed.
        assertEquals(1, s_api.authorizeDLP(IP, null, resource("/protected/a", "POST"), rd, jdoe, al));
        assertEquals(2, s_api.authorizeDLPEx(IP, null, resource("/protected/a", "POST"), rd, asmith, al,
                new StringBuffer(), new StringBuffer(), null));
        assertEquals(-1, s_api.authorizeDLPEx(IP, null, resource("/protected/a", "GET"), rd, asmith, al,
                null, new StringBuffer(), null));
    }

    /** logout and logoutEx end the session: later calls with it fail. */
    @Test
    public void logout()
    {
        SessionDef sd = login(s_api, "/protected/a", "jdoe", "jdoe-pw");
        // logoutEx ends the session, so a second logout answers 2, and authorize with the ended
        // session is refused.
        assertEquals(1, s_api.logoutEx(IP, sd, "tx"));
        assertEquals(2, s_api.logout(IP, sd));
        assertEquals(2, s_api.authorize(IP, null, resource("/protected/a", "GET"), protectedRealm(), sd,
                new AttributeList()));
    }

    /** audit reports a live session and updates it, also for a realm without its domain OID. */
    @Test
    public void audit()
    {
        SessionDef sd = login(s_api, "/protected/a", "jdoe", "jdoe-pw");
        RealmDef rd = protectedRealm();
        // idleTimeout is zeroed so that the 3600 after the call shows audit wrote the session
        // values back into sd.
        sd.idleTimeout = 0;
        assertEquals(1, s_api.audit(IP, "tx", resource("/protected/a", "GET"), rd, sd));
        assertEquals(3600, sd.idleTimeout);
        // A null domain OID still passes, while a forged spec gives 2.
        rd.domOid = null;
        assertEquals(1, s_api.audit(IP, "tx", resource("/protected/a", "GET"), rd, sd));
        sd.spec = "forged";
        assertEquals(2, s_api.audit(IP, "tx", resource("/protected/a", "GET"), rd, sd));
    }

    /** verifyCredentials: the reason of a failure lands in the AuthReasonDef. */
    @Test
    public void verifyCredentials()
    {
        RealmDef rd = protectedRealm();
        AuthReasonDef reason = new AuthReasonDef();
        // reason is preset to 9 so that the 0 after a success shows the call wrote it; a wrong
        // password then sets 2, as login does.
        reason.reason = 9;
        AttributeList al = new AttributeList();
        assertEquals(1, s_api.verifyCredentials(IP, resource("/protected/a", "GET"), rd, creds("bwhite", "bwhite-pw"),
                al, reason));
        assertEquals(0, reason.reason);
        assertEquals(2, s_api.verifyCredentials(IP, resource("/protected/a", "GET"), rd, creds("bwhite", "x"),
                al, reason));
        assertEquals(2, reason.reason);
    }

    /** doManagement: command 1 returns the agent keys; a context without data fails. */
    @Test
    public void doManagement()
    {
        ManagementContextDef mc = new ManagementContextDef();
        // Command 1 with empty, non-null data answers 1 and returns a 16-byte key for each id from
        // AGENT_KEY_UPDATE_NEXT to AGENT_KEY_UPDATE_PERSISTENT.
        mc.command = 1;
        mc.data = "";
        AttributeList al = new AttributeList();
        assertEquals(1, s_api.doManagement(mc, al));
        for (int id = AgentAPI.AGENT_KEY_UPDATE_NEXT; id <= AgentAPI.AGENT_KEY_UPDATE_PERSISTENT; id++)
        {
            // A missing key id makes attribute return null, so the test fails here with a
            // NullPointerException.
            assertEquals(16, attribute(al, id).value.length);
        }
        // null data gives -1 where an empty string passed.
        mc.data = null;
        assertEquals(-1, s_api.doManagement(mc, al));
    }

    /** setAgentInstanceInfo registers the agent instance. */
    @Test
    public void setAgentInstanceInfo()
    {
        assertEquals(1, s_api.setAgentInstanceInfo(new AgentInstanceDef("WebAgent", "12.5", "sdk", "Linux", "",
                "AgentConfig1", "DefaultHostSettings", "COMPAT")));
    }

    /** updateAttributes for a live session; an unknown session is refused. */
    @Test
    public void updateAttributes()
    {
        SessionDef sd = login(s_api, "/protected/a", "jdoe", "jdoe-pw");
        RealmDef rd = protectedRealm();
        AttributeList in = new AttributeList();
        // The input list carries a user message. out gets whatever the server returns and is not
        // checked.
        in.addAttribute(AgentAPI.ATTR_USERMSG, 0, 0, null, "hello".getBytes(StandardCharsets.UTF_8));
        AttributeList out = new AttributeList();
        assertEquals(1, s_api.updateAttributes(IP, "tx", resource("/protected/a", "GET"), rd, sd, in, out));
        // Changing only the session id makes the update answer 2.
        sd.id = "unknown";
        assertEquals(2, s_api.updateAttributes(IP, "tx", resource("/protected/a", "GET"), rd, sd, in, out));
    }

    /** getAgentConfig returns the agent configuration object as name=value attributes. */
    @Test
    public void getAgentConfig()
    {
        AttributeList al = new AttributeList();
        assertEquals(1, s_api.getAgentConfig("AgentConfig1", al));
        // Each value gets a trailing newline, so a match must end where a value ends:
        // ignoreext=.gif cannot match a value such as ignoreext=.gifx. A repeated name appears
        // once per value.
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < al.getAttributeCount(); i++)
        {
            all.append(new String(al.getAttributeAt(i).value, StandardCharsets.UTF_8)).append('\n');
        }
        assertTrue(all.toString(), all.indexOf("defaultagentname=YOUR_AGENT_NAME\n") >= 0);
        assertTrue(all.toString(), all.indexOf("ignoreext=.gif\n") >= 0 && all.indexOf("ignoreext=.jpg\n") >= 0);
        // An unknown config name answers 2; a null name gives -1.
        assertEquals(2, s_api.getAgentConfig("NoSuchConfig", al));
        assertEquals(-1, s_api.getAgentConfig(null, al));
    }

    /** createSSOToken then decodeSSOToken gives back the session and user; a forged token fails. */
    @Test
    public void ssoToken()
    {
        SessionDef sd = login(s_api, "/protected/a", "jdoe", "jdoe-pw");
        AttributeList in = new AttributeList();
        // The token input carries the user name and DN. Unlike most calls, createSSOToken and
        // decodeSSOToken return 0 on success.
        in.addAttribute(AgentAPI.ATTR_USERNAME, 0, 0, null, "jdoe".getBytes(StandardCharsets.UTF_8));
        in.addAttribute(AgentAPI.ATTR_USERDN, 0, 0, null,
                "uid=jdoe,o=smdev.com,ou=Users,o=CSCGlobal".getBytes(StandardCharsets.UTF_8));
        StringBuffer token = new StringBuffer();
        assertEquals(0, s_api.createSSOToken(sd, in, token));
        assertTrue(token.length() > 0);

        TokenDescriptor td = new TokenDescriptor();
        AttributeList out = new AttributeList();
        StringBuffer updated = new StringBuffer();
        // With true and a buffer, decodeSSOToken writes an updated token into updated. td gets
        // version 401, and out gets the session id, the spec, the user name and the agent as
        // device name.
        assertEquals(0, s_api.decodeSSOToken(token.toString(), td, out, true, updated));
        assertEquals(401, td.ver);
        assertEquals(sd.id, value(out, AgentAPI.ATTR_SESSIONID));
        assertEquals(sd.spec, value(out, AgentAPI.ATTR_SESSIONSPEC));
        assertEquals("jdoe", value(out, AgentAPI.ATTR_USERNAME));
        assertEquals(AGENT, value(out, AgentAPI.ATTR_DEVICENAME));
        assertTrue(updated.length() > 0);
        AttributeList again = new AttributeList();
        // The updated token decodes again without a descriptor or an update buffer, and it keeps
        // the session id.
        assertEquals(0, s_api.decodeSSOToken(updated.toString(), null, again, false, null));
        assertEquals(sd.id, value(again, AgentAPI.ATTR_SESSIONID));

        // Text that is not a token gives -1.
        assertEquals(-1, s_api.decodeSSOToken("not a token", td, out, false, null));
    }

    /** makeCertificateHash is the SHA-1 of the certificate and needs no init. */
    @Test
    public void makeCertificateHash() throws Exception
    {
        BinaryBuffer cert = new BinaryBuffer();
        cert.buff = "certificate bytes".getBytes(StandardCharsets.UTF_8);
        BinaryBuffer hash = new BinaryBuffer();
        // A fresh AgentAPI that was never initialised computes the hash, which must be
        // CERT_HASH_SIZE bytes long and equal to the JDK's SHA-1 of the same bytes.
        assertEquals(0, new AgentAPI().makeCertificateHash(cert, hash));
        assertEquals(AgentAPI.CERT_HASH_SIZE, hash.buff.length);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cert.buff), hash.buff);
        // A null output buffer gives -1.
        assertEquals(-1, s_api.makeCertificateHash(cert, null));
    }

    /** tunnel carries a service call and its reply; getMaxTunnelBufSize is the negotiated size. */
    @Test
    public void tunnel()
    {
        // The data is the command text in UTF-8. The reply comes back as text in the
        // ATTR_SERVICE_DATA attribute.
        TunnelServiceRequest tsr = new TunnelServiceRequest();
        tsr.library = "smtransactems2";
        tsr.function = "SmExecuteCommand";
        tsr.data = "<command=login>\n<params=<user=siteadmin>\n<password=siteadmin-pw>\n>\n"
                .getBytes(StandardCharsets.UTF_8);
        AttributeList al = new AttributeList();
        // A null resource context is accepted, and the reply must begin with <status=16>.
        assertEquals(1, s_api.tunnel((short) 0, IP, "tx", null, tsr, al));
        String reply = value(al, AgentAPI.ATTR_SERVICE_DATA);
        assertTrue(reply, reply.startsWith("<status=16>"));
        tsr.function = "NoSuchFunction";
        // An unknown function answers 2, here with a resource context given.
        assertEquals(2, s_api.tunnel((short) 0, IP, "tx", resource("/x", "GET"), tsr, al));

        // Must equal the buffersize field of the server's settings record main; an AgentAPI that
        // was never initialised gives -1.
        assertEquals(Integer.parseInt(s_server.getData().get("settings", "main").get("buffersize")),
                s_api.getMaxTunnelBufSize());
        assertEquals(-1, new AgentAPI().getMaxTunnelBufSize());
    }

    /** set, get and delete session variables (+Ex) of a live session. */
    @Test
    public void sessionVariables()
    {
        SessionDef sd = login(s_api, "/protected/a", "jdoe", "jdoe-pw");
        AttributeList vars = new AttributeList();
        // A variable is named by the oid field of an attribute with id 0.
        vars.addAttribute(0, 0, 0, "color", "blue".getBytes(StandardCharsets.UTF_8));
        vars.addAttribute(0, 0, 0, "size", "L".getBytes(StandardCharsets.UTF_8));
        AttributeList out = new AttributeList();
        assertEquals(1, s_api.setSessionVariables(sd.id, null, vars, out));

        AttributeList names = new AttributeList();
        names.addAttribute(0, 0, 0, "size", null);
        names.addAttribute(0, 0, 0, "color", null);
        // The names are asked in the order size, color, and the results come back in that order,
        // not in the order they were set.
        assertEquals(1, s_api.getSessionVariablesEx(sd.id, resource("/protected/a", "GET"), names, out, "tx"));
        assertEquals(2, out.getAttributeCount());
        assertEquals("size", out.getAttributeAt(0).oid);
        assertEquals("L", new String(out.getAttributeAt(0).value, StandardCharsets.UTF_8));
        assertEquals("blue", new String(out.getAttributeAt(1).value, StandardCharsets.UTF_8));

        AttributeList color = new AttributeList();
        color.addAttribute(0, 0, 0, "color", null);
        assertEquals(1, s_api.delSessionVariablesEx(sd.id, null, color, out, "tx"));
        // After color is deleted, asking for both names gives 4 with only size returned, so 4 is
        // the answer when only some names are found.
        assertEquals(4, s_api.getSessionVariables(sd.id, null, names, out));
        assertEquals(1, out.getAttributeCount());
        assertEquals("size", out.getAttributeAt(0).oid);

        // Setting color with a null value answers 1, and deleting both names answers 1. A session
        // id the server does not know gives 2.
        assertEquals(1, s_api.setSessionVariablesEx(sd.id, null, color, out, null));
        assertEquals(1, s_api.delSessionVariables(sd.id, null, names, out));
        assertEquals(2, s_api.getSessionVariables("unknown", null, names, out));
    }

    /** The invalid-argument codes -50 to -59, each from the first argument its call checks. */
    @Test
    public void invalidArguments()
    {
        RealmDef rd = protectedRealm();
        ResourceContextDef rcd = resource("/protected/a", "GET");
        SessionDef sd = new SessionDef();
        AttributeList al = new AttributeList();
        UserCredentials uc = creds("jdoe", "jdoe-pw");
        assertEquals(AgentAPI.INVALID_RESCTXDEF, s_api.isProtected(IP, null, rd));
        // updateAttributes gets a null transaction id before the null context yet reports the
        // context, so a null transaction id is not an argument error.
        assertEquals(AgentAPI.INVALID_RESCTXDEF, s_api.updateAttributes(IP, null, null, rd, sd, al, al));
        assertEquals(AgentAPI.INVALID_REALMDEF, s_api.isProtectedDLP(IP, rcd, null));
        assertEquals(AgentAPI.INVALID_REALMDEF, s_api.authorize(IP, null, rcd, null, sd, al));
        assertEquals(AgentAPI.INVALID_USERCREDS, s_api.login(IP, rcd, rd, null, sd, al));
        // Null credentials are reported before the null reason. In the last assertion, with
        // credentials present, the null reason gives INVALID_AUTHREASONDEF.
        assertEquals(AgentAPI.INVALID_USERCREDS, s_api.verifyCredentials(IP, rcd, rd, null, al, new AuthReasonDef()));
        assertEquals(AgentAPI.INVALID_SESSIONDEF, s_api.loginEx(IP, rcd, rd, uc, null, al, null));
        // validate accepts credentials, so here only the null session is reported.
        assertEquals(AgentAPI.INVALID_SESSIONDEF, s_api.validate(IP, rcd, rd, uc, null, al));
        assertEquals(AgentAPI.INVALID_SESSIONDEF, s_api.logout(IP, null));
        assertEquals(AgentAPI.INVALID_SESSIONDEF, s_api.createSSOToken(null, al, new StringBuffer()));
        // A null request gives INVALID_TSR even though the transaction id is also null.
        assertEquals(AgentAPI.INVALID_TSR, s_api.tunnel((short) 0, IP, null, rcd, null, al));
        // loginAdv with a null output list gives INVALID_ATTRLIST. decodeSSOToken with a null list
        // and a null descriptor does too, and ssoToken shows that a null descriptor alone is
        // accepted.
        assertEquals(AgentAPI.INVALID_ATTRLIST, s_api.loginAdv(IP, rcd, rd, uc, al, sd, null));
        assertEquals(AgentAPI.INVALID_ATTRLIST, s_api.decodeSSOToken("t", null, null, false, null));
        assertEquals(AgentAPI.INVALID_MGMTCTXDEF, s_api.doManagement(null, al));
        // A null session id with the other arguments present.
        assertEquals(AgentAPI.INVALID_SESSIONID, s_api.setSessionVariables(null, rcd, al, al));
        assertEquals(AgentAPI.INVALID_AGENTINSTANCEDEF, s_api.setAgentInstanceInfo(null));
        assertEquals(AgentAPI.INVALID_AUTHREASONDEF, s_api.verifyCredentials(IP, rcd, rd, uc, al, null));
    }
}
