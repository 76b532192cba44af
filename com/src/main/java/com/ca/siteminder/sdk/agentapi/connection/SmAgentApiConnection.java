package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiException;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.config.SmConfigAttribute;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentPacket;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliBuffer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The agent's connection to its Policy Servers: one SmServer per server, grouped in clusters.
 * A request goes to the first cluster that has at least the failover threshold (a percentage) of
 * its servers up, else to the first cluster with any server up. Within the cluster, failover takes
 * the first server that is up, otherwise the servers take turns. A server whose request fails is
 * taken out of use and tried again later.
 */
public class SmAgentApiConnection implements SmAgentApiConstants
{
    private static final String CLASS_NAME = "SmAgentApiConnection";
    private static ResourceBundle c_bundle =
            ResourceBundle.getBundle(SmConnectionMessages.getName());

    /**
     * The protocol version sent in the handshake.
     */
    private static final int PROTOCOL_VERSION = 1;
    private static final int DEFAULT_PORT = 44442;
    /**
     * Every 30 s idle connections are closed and servers out of use are tried again.
     */
    private static final long MAINTENANCE_INTERVAL = 30000L;

    private SmInitDef m_initDef;
    /**
     * A List of clusters, each a List of SmServer.
     */
    private List m_clusters = new Vector();
    /**
     * Per cluster, the index of the server whose turn is next.
     */
    private int[] m_nextServer;
    private Timer m_timer = null;
    private volatile long m_timestamp = 0;
    private volatile boolean m_closed = false;

    private SmAgentApiConnection(SmInitDef initDef)
    {
        m_initDef = initDef;
    }

    /**
     * Connects to the servers of initDef. Fails when no server can be connected.
     */
    public static SmAgentApiConnection getConnection(SmInitDef initDef)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        String methodName = "getConnection";

        if (initDef == null || initDef.getClusters() == null)
        {
            throw new SmAgentApiConnectionException(c_bundle.getString("M_INVALID_CONFIG_INFO"));
        }

        SmAgentApiConnection connection = new SmAgentApiConnection(initDef);
        Iterator clusters = initDef.getClusters().iterator();
        while (clusters.hasNext())
        {
            List servers = new Vector();
            Iterator addresses = ((List) clusters.next()).iterator();
            while (addresses.hasNext())
            {
                SmServer server = new SmServer();
                server.init(toAddress((String) addresses.next()), initDef, PROTOCOL_VERSION);
                servers.add(server);
            }
            if (!servers.isEmpty())
            {
                connection.m_clusters.add(servers);
            }
        }
        if (connection.m_clusters.isEmpty())
        {
            throw new SmAgentApiConnectionException(c_bundle.getString("M_INVALID_CONFIG_INFO"));
        }
        connection.m_nextServer = new int[connection.m_clusters.size()];

        if (!connection.enableServers())
        {
            connection.close();
            throw new SmAgentApiConnectionException(c_bundle.getString("M_NO_SERVER_AVAILABLE"));
        }
        if (Util.isLogEnabled())
        {
            Util.display(4, CLASS_NAME, methodName, "Connected host " + initDef.getHostName());
        }

        connection.m_timer = new Timer(true);
        connection.m_timer.schedule(new TimerTask()
        {
            public void run()
            {
                connection.maintain();
            }
        }, MAINTENANCE_INTERVAL, MAINTENANCE_INTERVAL);
        return connection;
    }

    /**
     * Connects with the settings of a host config file (as written by SmRegHost): host name,
     * shared secret, policy servers ("address,acctPort,authPort,azPort"), failover, sockets per
     * port and request timeout. A new shared secret from a server is written back to the file.
     */
    public static SmAgentApiConnection getConnection(String hostConfigFileName)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        SmConfigFile file = SmConfigFile.getInstance(hostConfigFileName);
        SmConfigAttribute[] names = { SM_CONF_HOST_NAME, SM_CONF_SHARED_SECRET,
            SM_CONF_ENABLE_FAILOVER, SM_CONF_MAX_SOCKETS_PER_PORT, SM_CONF_MIN_SOCKETS_PER_PORT,
            SM_CONF_NEW_SOCKET_STEP, SM_CONF_REQUEST_TIMEOUT, SM_CONF_FIPS_MODE };
        Map config = new HashMap();
        for (int i = 0; i < names.length; i++)
        {
            String value = file.getAttribute(names[i]);
            if (value != null)
            {
                config.put(names[i].getName(), value);
            }
        }
        config.put(SM_CONF_POLICY_SERVER.getName(), file.getAttributes(SM_CONF_POLICY_SERVER));
        return getConnection(Util.createSmInitDef(config, hostConfigFileName));
    }

    /**
     * Sends a request to a server chosen as the class comment says, moving on to the next server
     * when one fails.
     *
     * @param status receives 0 on success, -1 on error, -2 on timeout, -3 when the connection is
     * closed or no server is up.
     * @return the reply, or null unless status is 0.
     */
    public SmAgentPacket processRequest(SmAgentPacket request, int[] status)
    {
        String methodName = "processRequest";
        boolean bRetried = false;

        while (!m_closed)
        {
            SmServer server = selectServer();
            if (server == null)
            {
                if (bRetried)
                {
                    break;
                }
                // every server is out of use: try them all once more before giving up
                bRetried = true;
                enableServers();
                continue;
            }

            SmAgentPacket response = null;
            try
            {
                response = server.processRequest(request, status);
            }
            catch (SmAgentApiException e)
            {
                Util.display(2, CLASS_NAME, methodName, "Request failed: " + e);
                status[0] = -1;
            }
            if (status[0] == 0)
            {
                return response;
            }
            // A timeout on a live connection is the server being slow: the request may still be
            // served, so it is not sent elsewhere. A timeout without connections means no
            // connection could be made.
            if (status[0] == -2 && server.getConnectionCount() > 0)
            {
                return null;
            }
            disableServer(server);
        }

        if (Util.isLogEnabled())
        {
            Util.display(2, CLASS_NAME, methodName, "No Policy Server available");
        }
        status[0] = -3;
        return null;
    }

    /**
     * @return the agent name of the resource context, or the host name when it has none.
     */
    public String getAgentName(SmResourceContextDef resourceContextDef)
    {
        String agent = (resourceContextDef == null) ? null : resourceContextDef.getAgent();
        return (agent != null) ? agent : getHostName();
    }

    public String getHostName()
    {
        return m_initDef.getHostName();
    }

    /**
     * @return the host config file, or null.
     */
    public SmConfigFile getHostConfigFile()
    {
        return m_initDef.getSmConfigFile();
    }

    /**
     * @return the buffer size negotiated with the servers in use: the smallest one, which each of
     * them accepts.
     */
    public int getBufferSize()
    {
        int size = -1;
        Iterator it = getServers().iterator();
        while (it.hasNext())
        {
            SmServer server = (SmServer) it.next();
            if (server.isEnabled() && (size < 0 || server.getMaxBufferSize() < size))
            {
                size = server.getMaxBufferSize();
            }
        }
        return (size < 0) ? SmAgentTliBuffer.getDefaultBufferSize() : size;
    }

    /**
     * @return the largest buffer size any server has negotiated.
     */
    public int getMaxBufferSize()
    {
        int size = SmAgentTliBuffer.getDefaultBufferSize();
        Iterator it = getServers().iterator();
        while (it.hasNext())
        {
            size = Math.max(size, ((SmServer) it.next()).getMaxBufferSize());
        }
        return size;
    }

    /**
     * @return the management timestamp in ms (0 until the server sends one).
     */
    public long getTimestamp()
    {
        return m_timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        m_timestamp = timestamp;
    }

    /**
     * @return the daemon timer of this connection, for periodic tasks.
     */
    public Timer getTimer()
    {
        return m_timer;
    }

    public boolean isClosed()
    {
        return m_closed;
    }

    /**
     * Closes every server connection and stops the timer.
     */
    public void close()
    {
        m_closed = true;
        if (m_timer != null)
        {
            m_timer.cancel();
        }
        Iterator it = getServers().iterator();
        while (it.hasNext())
        {
            SmServer server = (SmServer) it.next();
            server.setEnabled(false);
            server.disable();
        }
    }

    /**
     * Picks the server for the next request, or null when none is up.
     */
    private synchronized SmServer selectServer()
    {
        int threshold = m_initDef.getFailOverThreshold();
        int chosen = -1;
        int fallback = -1;
        for (int i = 0; i < m_clusters.size() && chosen < 0; i++)
        {
            List servers = (List) m_clusters.get(i);
            int up = 0;
            for (int k = 0; k < servers.size(); k++)
            {
                up += ((SmServer) servers.get(k)).isEnabled() ? 1 : 0;
            }
            if (up > 0 && fallback < 0)
            {
                fallback = i;
            }
            if (up > 0 && up * 100 >= threshold * servers.size())
            {
                chosen = i;
            }
        }
        if (chosen < 0)
        {
            chosen = fallback;
        }
        if (chosen < 0)
        {
            return null;
        }

        List servers = (List) m_clusters.get(chosen);
        int start = m_initDef.isFailOver() ? 0 : m_nextServer[chosen];
        for (int k = 0; k < servers.size(); k++)
        {
            int index = (start + k) % servers.size();
            SmServer server = (SmServer) servers.get(index);
            if (server.isEnabled())
            {
                m_nextServer[chosen] = (index + 1) % servers.size();
                return server;
            }
        }
        return null;
    }

    /**
     * Tries to bring every server that is out of use back.
     *
     * @return true if any server is up afterwards.
     */
    private boolean enableServers()
    {
        boolean bAny = false;
        Iterator it = getServers().iterator();
        while (it.hasNext() && !m_closed)
        {
            bAny |= enableServer((SmServer) it.next());
        }
        return bAny;
    }

    private boolean enableServer(SmServer server)
    {
        synchronized (server)
        {
            if (server.isEnabled())
            {
                return true;
            }
            // a new secret that another server handed out applies to this one as well
            server.setSharedSecret(m_initDef.getSharedSecret());
            boolean bEnabled = false;
            try
            {
                bEnabled = server.enable();
            }
            catch (SmAgentApiException e)
            {
                Util.display(2, CLASS_NAME, "enableServer", "Cannot enable server: " + e);
            }
            if (bEnabled)
            {
                server.setEnabled(true);
            }
            else
            {
                server.disable();
            }
            return bEnabled;
        }
    }

    private void disableServer(SmServer server)
    {
        synchronized (server)
        {
            if (server.isEnabled())
            {
                Util.display(3, CLASS_NAME, "disableServer", "Taking a failed server out of use");
                server.setEnabled(false);
                server.disable();
            }
        }
    }

    /**
     * Closes idle connections of the servers in use and tries the others again.
     */
    private void maintain()
    {
        Iterator it = getServers().iterator();
        while (it.hasNext() && !m_closed)
        {
            SmServer server = (SmServer) it.next();
            if (server.isEnabled())
            {
                server.deleteIdleConnections(true);
            }
            else
            {
                enableServer(server);
            }
        }
    }

    /**
     * @return every server of every cluster.
     */
    private List getServers()
    {
        List all = new Vector();
        Iterator it = m_clusters.iterator();
        while (it.hasNext())
        {
            all.addAll((List) it.next());
        }
        return all;
    }

    /**
     * Parses "address:port", "[address]:port" or an address alone (port 44442).
     */
    private static InetSocketAddress toAddress(String entry) throws SmAgentApiConnectionException
    {
        try
        {
            String host = entry.trim();
            int port = DEFAULT_PORT;
            int colon = host.lastIndexOf(':');
            if (colon >= 0 && host.indexOf(']') < colon)
            {
                port = Integer.parseInt(host.substring(colon + 1).trim());
                host = host.substring(0, colon);
            }
            return new InetSocketAddress(Util.cleanIPv6Address(host), port);
        }
        catch (RuntimeException e)
        {
            throw new SmAgentApiConnectionException(-4, c_bundle.getString("M_INVALID_CONFIG_INFO"), e);
        }
    }
}
