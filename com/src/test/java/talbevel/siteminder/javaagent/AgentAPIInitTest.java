package talbevel.siteminder.javaagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static talbevel.siteminder.javaagent.AgentAPITest.AGENT;
import static talbevel.siteminder.javaagent.AgentAPITest.IP;
import static talbevel.siteminder.javaagent.AgentAPITest.SECRET;
import static talbevel.siteminder.javaagent.AgentAPITest.resource;
import static talbevel.siteminder.javaagent.AgentAPITest.server;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;

import standin.Data;
import standin.PolicyServerStandIn;

/**
 * AgentAPI init with several servers and clusters, failover, and getConfig from a host config file,
 * against two stand-ins whose realms carry different OIDs, so the answer shows which one served.
 */
public class AgentAPIInitTest
{
    private static final String OID_A = "06-0001-protected";
    private static final String OID_B = "06-0009-server-b";

    private static PolicyServerStandIn s_a;
    private static PolicyServerStandIn s_b;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception
    {
        s_a = PolicyServerStandIn.start(0);
        Data data = Data.loadDefault();
        data.get("realm", "ProtectedRealm").set("oid", OID_B);
        s_b = PolicyServerStandIn.start(data, 0);
    }

    @AfterClass
    public static void stop()
    {
        s_a.stop();
        s_b.stop();
    }

    private static int deadPort() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** The OID of the realm protecting /protected/a, as the server in use answers it. */
    private static String realmOid(AgentAPI api)
    {
        RealmDef rd = new RealmDef();
        assertEquals(1, api.isProtected(IP, resource("/protected/a", "GET"), rd));
        return rd.oid;
    }

    /** Several servers in one cluster with failover: the first one serves until it stops, then the second. */
    @Test
    public void failoverToSecondServer() throws Exception
    {
        PolicyServerStandIn first = PolicyServerStandIn.start(0);
        InitDef initDef = new InitDef(AGENT, SECRET, true, server(first.getPort(0), 0));
        initDef.addServerDef(server(s_b.getPort(0), 0));
        AgentAPI api = new AgentAPI();
        assertEquals(0, api.init(initDef));
        try
        {
            assertEquals(OID_A, realmOid(api));
            assertEquals(OID_A, realmOid(api));
            first.stop();
            assertEquals(OID_B, realmOid(api));
            SessionDef sd = AgentAPITest.login(api, "/protected/a", "jdoe", "jdoe-pw");
            RealmDef rd = new RealmDef();
            rd.oid = OID_B;
            assertEquals(1, api.authorize(IP, null, resource("/protected/a", "GET"), rd, sd, new AttributeList()));
        }
        finally
        {
            first.stop();
            assertEquals(0, api.unInit());
        }
    }

    /** Clusters: the first cluster serves while at least the threshold of its servers is up. */
    @Test
    public void clusters() throws Exception
    {
        int dead = deadPort();
        for (int threshold = 50; threshold <= 60; threshold += 10)
        {
            InitDef initDef = new InitDef(AGENT, SECRET, true, server(s_a.getPort(0), 1));
            initDef.addServerDef(server(dead, 1));
            initDef.addServerDef(server(s_b.getPort(0), 2));
            initDef.setFailOverThreshold(threshold);
            AgentAPI api = new AgentAPI();
            assertEquals(0, api.init(initDef));
            assertEquals("threshold " + threshold, threshold == 50 ? OID_A : OID_B, realmOid(api));
            assertEquals(0, api.unInit());
        }
    }

    /** init without a usable server: no InitDef or no server fails; unreachable servers leave calls failing. */
    @Test
    public void initWithoutUsableServer() throws Exception
    {
        AgentAPI api = new AgentAPI();
        assertEquals(AgentAPI.FAILURE, api.init(null));
        assertEquals(AgentAPI.FAILURE, api.init(new InitDef(AGENT, SECRET, false, null)));
        assertEquals(AgentAPI.NOCONNECTION, api.isProtected(IP, resource("/protected/a", "GET"), new RealmDef()));
        assertEquals(AgentAPI.NOCONNECTION, api.unInit());

        // a connection failure is not reported by init (the adapter maps it to 0); the calls fail
        int[] ports = { deadPort(), s_a.getPort(0) };
        String[] secrets = { SECRET, "wrong-secret" };
        for (int i = 0; i < ports.length; i++)
        {
            api = new AgentAPI();
            assertEquals(0, api.init(new InitDef(AGENT, secrets[i], false, server(ports[i], 0))));
            assertEquals(AgentAPI.FAILURE, api.isProtected(IP, resource("/protected/a", "GET"), new RealmDef()));
            api.unInit();
        }
    }

    /** Writes a host config file as SmRegHost does. */
    private String hostConfigFile(String hostConfig, String policyServer) throws Exception
    {
        String name = new File(m_folder.getRoot(), "SmHost.conf").getPath();
        SmConfigFile file = SmConfigFile.getInstance(name, true);
        file.removeAll();
        file.addComment("Host config file " + name);
        file.setAttribute(SmAgentApiConstants.SM_CONF_HOST_NAME, AGENT);
        file.setAttribute(SmAgentApiConstants.SM_CONF_HOSTCONFIG, hostConfig);
        file.setAttribute(SmAgentApiConstants.SM_CONF_POLICY_SERVER, Arrays.asList(policyServer));
        file.setAttribute(SmAgentApiConstants.SM_CONF_REQUEST_TIMEOUT, "60");
        file.updateSharedSecret(SECRET, System.currentTimeMillis() / 1000);
        file.setAttribute(SmAgentApiConstants.SM_CONF_FIPS_MODE, "COMPAT");
        file.write();
        file.close();
        return name;
    }

    /** getConfig reads the file, fetches the host config object it names, and init uses its cluster. */
    @Test
    public void getConfigFromHostConfigFile() throws Exception
    {
        int a = s_a.getPort(0);
        int b = s_b.getPort(0);
        standin.Record hostConf = s_a.getData().get("hostconf", "DefaultHostSettings");
        hostConf.set("cluster_1", "1");
        hostConf.add("cluster_1", IP + "," + b + "," + b + "," + b);
        hostConf.add("cluster_1", "50");
        String file = hostConfigFile("DefaultHostSettings", IP + "," + a + "," + a + "," + a);

        AgentAPI api = new AgentAPI();
        InitDef initDef = new InitDef(null, null, false, null);
        assertEquals(AgentAPI.SUCCESS, api.getConfig(initDef, null, file));
        assertEquals(AGENT, initDef.getHostName());
        assertEquals(SECRET, initDef.getSharedSecret());
        assertEquals(file, initDef.getConfigFileName());
        assertEquals(50, initDef.failOverThreshold());
        assertFalse(initDef.isFailOver());
        assertEquals(1, initDef.getServers().size());
        ServerDef server = (ServerDef) initDef.getServers().get(0);
        assertEquals(IP, server.serverIpAddress);
        assertEquals(b, server.accountingPort);
        assertEquals(1, server.clusterSeq);
        assertEquals(20, server.connectionMax);
        assertEquals(60, server.timeout);

        assertEquals(AgentAPI.SUCCESS, api.init(initDef));
        assertEquals(OID_B, realmOid(api));
        assertEquals(AgentAPI.SUCCESS, api.unInit());
    }

    /** getConfig fails without an InitDef or a config file, and on a file it cannot use. */
    @Test
    public void getConfigFailures() throws Exception
    {
        AgentAPI api = new AgentAPI();
        String file = hostConfigFile("PlainHostSettings", IP + ",notaport");
        assertEquals(AgentAPI.FAILURE, api.getConfig(null, null, file));
        assertEquals(AgentAPI.FAILURE, api.getConfig(new InitDef(null, null, false, null), null,
                new File(m_folder.getRoot(), "missing.conf").getPath()));
        if (!System.getProperty("os.name").startsWith("Windows"))
        {
            assertEquals(AgentAPI.FAILURE, api.getConfig(new InitDef(null, null, false, null), null, null));
        }
        // the bootstrap connection cannot be made from an unusable server entry
        assertEquals(AgentAPI.FAILURE, api.getConfig(new InitDef(null, null, false, null), null, file));
        // a host config object the server does not have
        file = hostConfigFile("NoSuchSettings", IP + "," + s_a.getPort(0));
        assertEquals(AgentAPI.FAILURE, api.getConfig(new InitDef(null, null, false, null), null, file));
    }

    /** createPolicyServerClusterList: one cluster each with failover, else one for all; unset ports 44442. */
    @Test
    public void createPolicyServerClusterList()
    {
        List servers = Arrays.asList("h1,1,2,3", "h2", "h3,, ,9");
        List failover = new AgentAPI().createPolicyServerClusterList(servers, true);
        List single = new AgentAPI().createPolicyServerClusterList(servers, false);
        int[][] ports = { { 1, 2, 3 }, { 44442, 44442, 44442 }, { 44442, 44442, 9 } };
        for (int i = 0; i < servers.size(); i++)
        {
            ServerDef s = (ServerDef) failover.get(i);
            assertEquals("h" + (i + 1), s.serverIpAddress);
            assertTrue(Arrays.equals(ports[i],
                    new int[] { s.accountingPort, s.authenticationPort, s.authorizationPort }));
            assertEquals(i + 1, s.clusterSeq);
            assertEquals(1, ((ServerDef) single.get(i)).clusterSeq);
        }
    }
}
