/*
 * Exercises SmAgentApiConnection directly, opening it from an SmInitDef or from a host config file
 * path and sending raw SmAgentTliPacket requests through processRequest. The tests cover buffer
 * sizes set at connect, refusal on a wrong secret or a stopped server, alternating and failover
 * between two servers, and a rolled shared secret written back to the file. Each test starts its
 * own PolicyServerStandIn servers and stops them in finally, so no server state is shared between
 * tests. realmOid is the common probe: its reply shows that the call worked and, when servers
 * carry different OIDs, which one answered.
 */
package com.ca.siteminder.sdk.agentapi.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliBuffer;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.PolicyServerStandIn;

/** SmAgentApiConnection against the Policy Server stand-in. */
public class ConnectionTest implements SmAgentApiConstants
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private static SmInitDef initDef(List clusters, String secret, boolean failover)
    {
        // Only the cluster list, the secret and the failover flag vary between tests; the other
        // values stay fixed.
        return new SmInitDef(null, clusters, "YOUR_AGENT_NAME", secret, 4, 1, 1, 10, failover, 0, null);
    }

    private static List cluster(PolicyServerStandIn... servers)
    {
        List addresses = new ArrayList();
        for (int i = 0; i < servers.length; i++)
        {
            addresses.add("127.0.0.1:" + servers[i].getPort(0));
        }
        // All addresses go into one cluster, so several servers are spread over that cluster and
        // not over separate ones.
        return Collections.singletonList(addresses);
    }

    /** Sends isProtected (type 9) for a resource of ProtectedRealm; returns the realm OID of the reply. */
    private static String realmOid(SmAgentApiConnection connection) throws Exception
    {
        SmAgentTliPacket request = new SmAgentTliPacket();
        request.setType(9);
        request.setAttribute(200, "YOUR_AGENT_NAME".getBytes(StandardCharsets.UTF_8));
        request.setAttribute(217, "web1".getBytes(StandardCharsets.UTF_8));
        request.setAttribute(201, "/protected/index.html".getBytes(StandardCharsets.UTF_8));
        request.setAttribute(202, "GET".getBytes(StandardCharsets.UTF_8));
        // A one-element array that processRequest fills with its status; 0 is expected.
        int[] status = new int[1];
        SmAgentTliPacket reply = (SmAgentTliPacket) connection.processRequest(request, status);
        assertEquals(0, status[0]);
        assertEquals(2, reply.getType());
        // Scans the reply for attribute 204 and returns null if none is found, so the caller's
        // assertEquals then fails.
        for (Iterator it = reply.getAttributes().iterator(); it.hasNext();)
        {
            SmAttribute attr = (SmAttribute) it.next();
            if (attr.getId() == 204)
            {
                return new String(attr.getValue(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    @Test
    public void servesRequestsWithTheNegotiatedBufferSize() throws Exception
    {
        PolicyServerStandIn server = PolicyServerStandIn.start(0);
        try
        {
            SmAgentApiConnection connection = SmAgentApiConnection.getConnection(
                    initDef(cluster(server), "YOUR_AGENT_SECRET", false));
            // The default buffer is 8192, but the connection reports 32768 for both sizes, so the
            // size comes from the connect exchange and not from the default.
            assertEquals(8192, SmAgentTliBuffer.getDefaultBufferSize());
            assertEquals(32768, connection.getBufferSize());
            assertEquals(32768, connection.getMaxBufferSize());
            // Repeats the request on one connection to show it stays usable after a reply.
            for (int i = 0; i < 3; i++)
            {
                assertEquals("06-0001-protected", realmOid(connection));
            }
            connection.close();
            int[] status = new int[1];
            // A closed connection returns null with status -3 instead of throwing.
            assertNull(connection.processRequest(new SmAgentTliPacket(), status));
            assertEquals(-3, status[0]);
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void wrongSecretOrNoServerIsRefused() throws Exception
    {
        PolicyServerStandIn server = PolicyServerStandIn.start(0);
        List clusters = cluster(server);
        // Stopping the server right away leaves an address with nothing listening, so the connect
        // fails.
        server.stop();
        assertRefused(initDef(clusters, "YOUR_AGENT_SECRET", false));
        server = PolicyServerStandIn.start(0);
        try
        {
            // A running server with the wrong secret is refused with the same exception.
            assertRefused(initDef(cluster(server), "wrong-secret", false));
        }
        finally
        {
            server.stop();
        }
    }

    private static void assertRefused(SmInitDef initDef)
    {
        assertThrows(SmAgentApiConnectionException.class, () -> SmAgentApiConnection.getConnection(initDef));
    }

    /** The second server answers with another realm OID, so each reply tells which server served it. */
    @Test
    public void failoverAndTakingTurns() throws Exception
    {
        PolicyServerStandIn first = PolicyServerStandIn.start(0);
        PolicyServerStandIn second = PolicyServerStandIn.start(0);
        // The second server answers ProtectedRealm with OID "second", so every reply shows which
        // server served it.
        second.getData().get("realm", "ProtectedRealm").set("oid", "second");
        try
        {
            SmAgentApiConnection turns = SmAgentApiConnection.getConnection(
                    initDef(cluster(first, second), "YOUR_AGENT_SECRET", false));
            // With failover off, two consecutive requests go to different servers; the arguments
            // are evaluated left to right, one per request.
            assertNotEquals(realmOid(turns), realmOid(turns));
            turns.close();

            SmAgentApiConnection failover = SmAgentApiConnection.getConnection(
                    initDef(cluster(first, second), "YOUR_AGENT_SECRET", true));
            // With failover on, the first server serves every request until it stops, and the
            // second serves all requests after that.
            assertEquals("06-0001-protected", realmOid(failover));
            assertEquals("06-0001-protected", realmOid(failover));
            first.stop();
            assertEquals("second", realmOid(failover));
            assertEquals("second", realmOid(failover));
            failover.close();
        }
        finally
        {
            first.stop();
            second.stop();
        }
    }

    /** A host config file as SmRegHost writes it; a rolled-over secret is written back to it. */
    @Test
    public void connectsWithHostConfigFileAndKeepsRolledSecret() throws Exception
    {
        PolicyServerStandIn server = PolicyServerStandIn.start(0);
        try
        {
            int port = server.getPort(0);
            String path = new File(m_tmp.getRoot(), "SmHost.conf").getPath();
            // Builds the file the way SmRegHost does, with one server entry listing the same port
            // three times.
            SmConfigFile file = SmConfigFile.getInstance(path, true);
            file.addComment("Host configuration file");
            file.setAttribute(SM_CONF_HOST_NAME, "rollhost");
            file.setAttribute(SM_CONF_HOSTCONFIG, "DefaultHostSettings");
            file.setAttribute(SM_CONF_POLICY_SERVER, Arrays.asList("127.0.0.1," + port + "," + port + "," + port));
            file.setAttribute(SM_CONF_REQUEST_TIMEOUT, "10");
            // Stores the secret with the current time in seconds.
            file.updateSharedSecret("rollsecret1", System.currentTimeMillis() / 1000);
            file.write();

            // Opening from the path makes the server roll the secret during the handshake, and the
            // connection writes the new secret into the file.
            SmAgentApiConnection connection = SmAgentApiConnection.getConnection(path);
            assertEquals("rollhost", connection.getHostName());
            String rolled = server.getData().get("agent", "rollhost").get("secret");
            assertNotEquals("rollsecret1", rolled);
            assertEquals(rolled, SmConfigFile.getInstance(path).getAttribute(SM_CONF_SHARED_SECRET));
            assertEquals("06-0001-protected", realmOid(connection));
            connection.close();

            // the old secret is gone from the server: only the rolled one in the file can connect
            server.getData().get("agent", "rollhost").set("oldsecret", "retired");
            // No assert is needed: if the file still held the old secret, getConnection would
            // throw and fail the test.
            SmAgentApiConnection.getConnection(path).close();
        }
        finally
        {
            server.stop();
        }
    }
}
