/*
 * Calls each SmAgentApiAccessControlImpl method over one SmAgentApiConnection to a
 * PolicyServerStandIn, both opened once for the class. Results are checked against the realms,
 * users and session settings in the server's data. realm() obtains the realm for PAGE through
 * isProtected, and the other calls take it together with AGENT and PAGE. This lets login,
 * validate, authorize, audit and logout run in the order an agent uses them. No test changes
 * server data, and the only session ended is the one sessionLifeCycle creates.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import standin.PolicyServerStandIn;

/** SmAgentApiAccessControlImpl over a connection to the Policy Server stand-in. */
public class AccessControlTest
{
    private static PolicyServerStandIn c_server;
    private static SmAgentApiConnection c_connection;
    private static SmAgentApiAccessControlImpl c_api;

    /**
     * One client description reused by every call.
     */
    private static final SmUserAgentDef AGENT = new SmUserAgentDef("192.0.2.7");
    /**
     * A GET on a path under /protected/, which the server's data places in ProtectedRealm.
     */
    private static final SmResourceContextDef PAGE =
            new SmResourceContextDef(null, "web1", "/protected/page.html", "GET");

    @BeforeClass
    public static void connect() throws Exception
    {
        c_server = PolicyServerStandIn.start(0);
        // A single cluster holding one server address, with failover off.
        c_connection = SmAgentApiConnection.getConnection(new SmInitDef(null,
                Collections.singletonList(Arrays.asList("127.0.0.1:" + c_server.getPort(0))),
                "YOUR_AGENT_NAME", "YOUR_AGENT_SECRET", 2, 1, 1, 10, false, 0, null));
        c_api = new SmAgentApiAccessControlImpl(c_connection);
    }

    @AfterClass
    public static void disconnect()
    {
        c_connection.close();
        c_server.stop();
    }

    private static SmRealmDef realm() throws Exception
    {
        // Calls isProtected each time, so every test gets its realm on its own and does not depend
        // on test order.
        return c_api.isProtected(null, AGENT, PAGE).getRealmDef();
    }

    private static SmUserCredentials password(String name, String password)
    {
        // Only name and password are set; the other credential fields stay null.
        return new SmUserCredentials(name, password, null, null, null);
    }

    @Test
    public void isProtectedGivesTheRealm() throws Exception
    {
        SmResourceProtectionResult result = c_api.isProtected("tx1", AGENT, PAGE);
        assertTrue(result.isSuccess());
        SmRealmDef realm = result.getRealmDef();
        assertEquals("06-0001-protected", realm.getOid());
        assertEquals("ProtectedRealm", realm.getName());
        assertEquals("03-0001-smdev", realm.getDomainOid());
        assertEquals(1, realm.getCredentials());
        // A path under /forms/ with no method gives a different realm, one asking credentials 5
        // with a login form location.
        SmRealmDef forms = c_api.isProtected(null, AGENT,
                new SmResourceContextDef(null, "web1", "/forms/a", null)).getRealmDef();
        assertEquals(5, forms.getCredentials());
        assertEquals("/forms/login.html", forms.getFormLocation());
        // A path outside any realm makes isProtected report no success, not an exception.
        assertFalse(c_api.isProtected(null, AGENT,
                new SmResourceContextDef(null, "web1", "/public/index.html", "GET")).isSuccess());
    }

    @Test
    public void loginAndVerifyCredentials() throws Exception
    {
        // A good login returns a session whose spec is not empty and whose idle timeout of 3600
        // comes from the server's data.
        SmAuthenticationResult good = c_api.login(null, AGENT, PAGE, realm(), password("jdoe", "jdoe-pw"), 0);
        assertTrue(good.isSuccess());
        assertEquals(0, good.getReason());
        assertFalse(good.getSessionDef().getSpec().isEmpty());
        assertEquals(3600, good.getSessionDef().getIdleTimeout());
        SmAuthenticationResult bad = c_api.login(null, AGENT, PAGE, realm(), password("jdoe", "wrong"), 0);
        assertFalse(bad.isSuccess());
        // Here a wrong password gives reason 2, while verifyCredentials below gives reason 1 for
        // the name nobody.
        assertEquals(2, bad.getReason());

        assertTrue(c_api.verifyCredentials(null, AGENT, PAGE, realm(), password("asmith", "asmith-pw"), 0).isSuccess());
        SmVerifyCredsResult unknown = c_api.verifyCredentials(null, AGENT, PAGE, realm(), password("nobody", "x"), 0);
        assertFalse(unknown.isSuccess());
        assertEquals(1, unknown.getReason());
    }

    @Test
    public void sessionLifeCycle() throws Exception
    {
        SmRealmDef realm = realm();
        SmSessionDef session =
                c_api.login(null, AGENT, PAGE, realm, password("asmith", "asmith-pw"), 0).getSessionDef();
        // validate must hand back the same session id and spec it was given.
        SmAuthenticationResult valid = c_api.validate(null, AGENT, PAGE, realm, session);
        assertTrue(valid.isSuccess());
        assertEquals(session.getId(), valid.getSessionDef().getId());
        assertEquals(session.getSpec(), valid.getSessionDef().getSpec());

        assertTrue(c_api.authorize(null, AGENT, PAGE, realm, session, 0).isSuccess());
        SmResourceContextDef post = new SmResourceContextDef(null, "web1", "/protected/page.html", "POST");
        // The same page is authorized for GET but not for POST, yet audit of the POST still
        // succeeds, so audit does not depend on authorization.
        assertFalse(c_api.authorize(null, AGENT, post, realm, session, 0).isSuccess());
        assertTrue(c_api.audit(null, AGENT, post, realm, session).isSuccess());

        assertTrue(c_api.logout(null, AGENT, session, 0).isSuccess());
        // After logout the session fails both validate and authorize.
        assertFalse(c_api.validate(null, AGENT, PAGE, realm, session).isSuccess());
        assertFalse(c_api.authorize(null, AGENT, PAGE, realm, session, 0).isSuccess());
    }

    /** Each method refuses a missing argument with -4 before sending; a closed connection gives -3. */
    @Test
    public void argumentErrors() throws Exception
    {
        final SmRealmDef realm = realm();
        // Never reaches the server, since every call here is refused first; it only needs fields
        // that pass the argument checks.
        final SmSessionDef session = new SmSessionDef(0, 0, 0, 0, 0, "id", "spec");
        // Differs from session only by its null spec, which is enough for validate to refuse it.
        final SmSessionDef noSpec = new SmSessionDef(0, 0, 0, 0, 0, "id", null);
        final SmUserCredentials creds = password("jdoe", "jdoe-pw");
        assertCode(-4, () -> c_api.isProtected(null, AGENT, null));
        assertCode(-4, () -> c_api.isProtected(null, null, PAGE));
        assertCode(-4, () -> c_api.login(null, AGENT, new SmResourceContextDef(null, null, "/protected/", "GET"),
                realm, creds, 0));
        assertCode(-4, () -> c_api.login(null, AGENT, PAGE, realm, null, 0));
        assertCode(-4, () -> c_api.validate(null, AGENT, PAGE, realm, noSpec));
        assertCode(-4, () -> c_api.authorize(null, AGENT, PAGE, null, session, 0));
        assertCode(-4, () -> c_api.audit(null, AGENT, PAGE, realm, null));
        // audit refuses a null method, though isProtected accepted one earlier for /forms/a.
        assertCode(-4, () -> c_api.audit(null, AGENT, new SmResourceContextDef(null, "web1", "/protected/", null),
                realm, session));
        assertCode(-4, () -> c_api.verifyCredentials(null, null, PAGE, realm, creds, 0));
        assertCode(-4, () -> c_api.logout(null, AGENT, null, 0));
        assertCode(-3, () -> new SmAgentApiAccessControlImpl(null).isProtected(null, AGENT, PAGE));
    }

    /**
     * assertThrows returns the thrown exception, so its error code can be compared.
     */
    private static void assertCode(int code, ThrowingRunnable call)
    {
        assertEquals(code, assertThrows(SmAgentApiException.class, call).getErrorCode());
    }
}
