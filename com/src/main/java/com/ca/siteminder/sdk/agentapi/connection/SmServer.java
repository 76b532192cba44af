package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentPacket;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliAttributeIds;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliBuffer;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Manages the number of connections to a policy server designated by the
 * server address. The number of connections is expanded dynamically on-demand.
 */
class SmServer extends SmHandle implements SmAgentApiConstants
{
    private static final String CLASS_NAME = "SmServer";
    private static final String MESSAGES_CLASSNAME =
            SmConnectionMessages.getName();
    private static ResourceBundle c_bundle =
            ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    /**
     * Idle time in connect pool after which the connection will be removed
     * from the pool. In sec
     */
    protected static final int CLIENT_IDLE_TIMEOUT = 30;

    /**
     * Number of seconds allowed a connection to continue in the timedout state.
     */
    protected static final int MAX_TIME_IN_TIMEDOUT_STATE = CLIENT_IDLE_TIMEOUT*2;

    /**
     * The negotiated/server specified maximal size of the concurrent buffer.
     */
    protected int m_maxBufferSize = SmAgentTliBuffer.getDefaultBufferSize();

    protected SocketAddress m_serverAddress;
    protected SmConfigFile m_smConfigFile;
    protected SmInitDef m_initDef;    

    protected String m_hostName;
    protected String m_sharedSecret;
    protected int m_maxConnections;
    protected int m_defaultConnections;
    protected int m_connectionIncrement;
    /**
     * Stored in milliseconds.
     */
    protected long m_timeout;
    protected int m_version;

    /**
     * One object per slot; its state is 0 while unclaimed, 1 free, 2 busy or 3 timed out.
     */
    protected SmServerConnection[] m_connections = null;
    /**
     * Waiters are taken from index 0, in arrival order.
     */
    protected Vector m_waiterQueue = new Vector();
    protected int m_connectionCount;

    /**
     * This lock guards slot states, the waiter queue, the connection count and the buffer size.
     * init synchronizes on this object instead.
     */
    private Object m_serverLock = new Object();

    // set when the last handshake attempt has failed
    private boolean m_failedHandShake = false;

    /**
     * Constructor. See initialization code in <i>init()</i>.
     */
    SmServer()
    {
        // If the counter's constructor throws, m_counter stays null; freeConnection checks for
        // that before adding samples.
        try
        {
            // - counter collects the request time samples of the server
            m_counter = new SmRequestCounter(20000L, true);
        }
        catch (SmAgentApiConnectionException e) {}
    }

    /**
     * Return value of the shared secret.
     * 
     * @return shared secret. 
     */
    String getSharedSecret() 
    {
        return m_sharedSecret;
    }    
    
    /**
     * Set value of the shared secret.
     * 
     * @param sharedSecret to be set.
     */
    void setSharedSecret(final String sharedSecret) 
    {
        m_sharedSecret = sharedSecret;
    }        
    
    /**
     * Initialize the relevant data for the server communication. The connections
     * are not created here, only at the actual request for them. Each server
     * will be initialized with the set of allowed min/max/increment of the
     * concurrent connections to that server, the default timeout, and the
     * default handshake protocol version.
     *
     * @param serverAddress The server's address as can be delivered
     * to the socket connection API.
     *
     * @param initDef initialization data for the server, like the server address,
     * default version, etc.
     *
     * @param version default version of the supported protocol.
     */
    synchronized void init(SocketAddress serverAddress,
            SmInitDef initDef, int version)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        String methodName = "init";

        if (initDef == null)
        {
            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, methodName,
                        "Null initDef ");
            }

            throw new SmAgentApiConnectionException(
                c_bundle.getString("M_INVALID_CONFIG_INFO"));
        }
        
        m_initDef = initDef;
        m_serverAddress = serverAddress;
        m_version = version;
        m_smConfigFile = initDef.getSmConfigFile();
        
        // A config file's secret takes precedence over the one in initDef and is copied back into
        // initDef.
        if ( m_smConfigFile != null )
        {
            m_sharedSecret = m_smConfigFile.getAttribute(SM_CONF_SHARED_SECRET);
            m_initDef.setSharedSecret(m_sharedSecret);
        }
        else
        {
            m_sharedSecret = m_initDef.getSharedSecret();            
        }
        m_hostName = m_initDef.getHostName();
        m_maxConnections = m_initDef.getMaxConnections();
        m_defaultConnections = m_initDef.getDefaultConnections();
        m_connectionIncrement = m_initDef.getConnectionIncrement();
        // Seconds become milliseconds: 30 becomes 30000L, and getTimeout divides back to 30.
        m_timeout = m_initDef.getTimeout() * 1000L;
        
        if ( m_hostName == null || m_hostName.length() == 0 )
        {
            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, methodName,
                        "Null or empty hostName");
            }
            throw new SmAgentApiConnectionException(
                c_bundle.getString("M_INVALID_HOST_NAME"));
        }
        if ( m_sharedSecret == null || m_sharedSecret.length() == 0 )
        {
            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, methodName,
                        "Null or empty shared secret");
            }
            throw new SmAgentApiConnectionException(
                c_bundle.getString("M_INVALID_SHARED_SECRET"));
        }
        
        if (m_maxConnections <= 0)
        {
            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, methodName,
                    "Max connection <= 0");
            }

            throw new SmAgentApiConnectionException(
                c_bundle.getString("M_INVALID_MAXIMAL_CONNECTION_COUNT"));
        }

        if (m_defaultConnections <= 0)
        {
            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, methodName,
                    "Default connection count <= 0");
            }

            throw new SmAgentApiConnectionException(
                c_bundle.getString("M_INVALID_DEFAULT_CONNECTION_COUNT"));
        }

        // A timeout of 0 passes, and getConnection then waits on a waiter with no time limit.
        if (m_timeout < 0)
        {
            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, methodName,
                    "Timeout < 0");
            }

            throw new SmAgentApiConnectionException(
                c_bundle.getString("M_INVALID_TIMEOUT"));
        }

        if (Util.isLogEnabled())
        {
            Util.display(4, CLASS_NAME, methodName,
                        "Initialized server " +
                        "- defaultConnections = " + m_defaultConnections +
                        ", maxConnections = " + m_maxConnections);
        }

        // The array length is the pool limit. Every slot gets a connection object, so the later
        // loops over m_connections dereference slots without a null check.
        m_connections = new SmServerConnection[m_maxConnections];

        for (int i = 0; i < m_connections.length; ++i)
        {
            m_connections[i] = new SmServerConnection();
        }

        if (Util.isLogEnabled())
        {
            Util.display(5, CLASS_NAME, methodName,
                        "Initialized server " + m_serverAddress);
        }
    }

    /**
     * Enables the management of the server connections by creating the
     * default number of connections to that server. The creation of the
     * connections is a synchronous process.
     */
    @Override
    boolean enable() throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        String methodName = "enable";

        if (Util.isLogEnabled())
        {
            Util.display(5, CLASS_NAME, methodName, "started");
        }

        // This returns false as soon as one connect or handshake fails; connections created before
        // that are kept. A pool already at its limit counts as success.
        if (createConnections(m_defaultConnections))
        {
            if (Util.isLogEnabled())
            {
                Util.display(5, CLASS_NAME, methodName,
                    "Setting server " + m_serverAddress + " to active");
            }
            return true;
        }

        if (Util.isLogEnabled())
        {
            Util.display(2, CLASS_NAME, methodName,
                "Failed to enable server " + m_serverAddress);
        }

        return false;
    }

    /**
     * Disables the management of the server connections by releasing all
     * connections to that server. The method also wakes all pending waiters.
     */
    @Override
    void disable()
    {
        releaseAllConnections();
    }

    /**
     * Return the default timeout value for the server.
     * @return the default timeout value in (sec)
     */
    long getTimeout()
    {
        return (m_timeout/1000);
    }

    /**
     * Create a given number of connections. The process is synchronous, and
     * will return only after the last successful connection is set into the
     * pool, or upon the connection failure.
     *
     * @param howMany the number of requested connections.
     *
     * @return the result of the operation.
     */
    protected boolean createConnections(int howMany)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        String methodName = "createConnections";

        if (howMany <= 0)
        {
            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, methodName,
                        "Attempt to start <= 0 connections");
            }
            throw new SmAgentApiConnectionException(
                c_bundle.getString("M_INVALID_CONNECTION_NUMBER"));
        }

        if (Util.isLogEnabled())
        {
            Util.display(5, CLASS_NAME, methodName,
                        "Attempt to create connections = " + howMany);
        }

        // attempt to reclaim timed-out connections
        retryTimedoutConnections();

        // The retry result is not used. It only gives a timed-out connection a chance to come back
        // before new ones are made.
        boolean bRet = true;
        int i = 0;

        for (i = 0; i < howMany; i++)
        {
            // createConnection should return true if max is reached
            if (createConnection())
            {
            }
            else
            {
                if (Util.isLogEnabled())
                {
                    Util.display(3, CLASS_NAME, methodName,
                                "Failed to create connection " +
                                i + " of " + howMany);
                }

                bRet = false;
                break;
            }
        } // end for i

        return bRet;
    }

    /**
     * Create a connection and insert it into the connection pool if the total
     * number of connections is under the <tt>maxConnection</tt> limit and an
     * unused slot exists. The actual creation process of the connection
     * involves the connection and handshake attempts.
     *
     * @return false if the connect or handshake failed, true otherwise.
     */
    protected boolean createConnection()
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        String methodName = "createConnection";
        
        // Reaching the limit counts as success, so a full pool is not reported as a failure. It
        // also means createConnections(n) can return true having created fewer than n.
        if (getConnectionCount() >= m_maxConnections)
        {
            if (Util.isLogEnabled())
            {
                Util.display(5, CLASS_NAME, methodName,
                            "Already at max connections, returning success");
            }

            return true;
        }

        SmServerConnection connection = null;

        if (Util.isLogEnabled())
        {
            Util.display(5, CLASS_NAME, methodName,
                        "Currently have " + getConnectionCount() +
                        " connections to server.");
        }

        // try to come up with a new connection
        synchronized (m_serverLock)
        {
            for (int i = 0; i < m_connections.length; ++i)
            {
                SmServerConnection con = m_connections[i];

                // Only unclaimed (state 0) slots are taken.
                if ((null == con) ||
                    (con.getState() != 0))
                {
                    continue;
                }
                
                // Get the shared secret from config file if m_smConfigFile is 
                // not null.
                // The one from init def will still be used if config file is 
                // not provided.
                if ( null != m_smConfigFile )
                {
                    // The secret is reread from the config file for every new connection, so a
                    // changed file applies to later connections.
                    m_sharedSecret = m_smConfigFile.getAttribute(SM_CONF_SHARED_SECRET);
                }
                    
                connection = con;

                if (Util.isLogEnabled())
                {
                    Util.display(4, CLASS_NAME, methodName,
                        "Creating a server connection, index = " + i);
                }

                connection.init(m_serverAddress, m_smConfigFile, m_hostName, 
                                      m_sharedSecret, m_version, m_timeout);
                // The count is raised under the lock before connecting. releaseConnection lowers
                // it again if the connect or handshake fails.
                m_connectionCount++;
                break;
            }
        }

        if (connection == null)
        {
            if (Util.isLogEnabled())
            {
                Util.display(5, CLASS_NAME, methodName,
                            "All connections in use, returning success");
            }

            // Finding no unclaimed slot while under the limit is also reported as success.
            return true;
        }

        // A connect failure leaves m_failedHandShake unchanged; only a handshake attempt clears or
        // sets it.
        if (!connection.connect())
        {
            // release the connection handles
            releaseConnection(connection);

            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, methodName,
                    "Failed to connect; release connection.");
            }

            return false;
        }

        // reset the handshake failure flag before the new attempt
        m_failedHandShake = false;

        if (!connection.handshake())
        {
            // release the connection handles
            releaseConnection(connection);

            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, methodName,
                        "Failed to handshake; release connection.");
            }

            m_failedHandShake = true;

            return false;
        }

        // The shared secret obtained by the TLI handshake is stored back
        // into the init definition.
        String sharedSecret = connection.getSharedSecret();
        // Without a config file, later connections use this secret. With one, the next
        // createConnection rereads the file and replaces it.
        m_initDef.setSharedSecret(sharedSecret);
        setSharedSecret(sharedSecret);
        
        // The negotiation of the max buffer size should be successful. 
        // Otherwise, an attempt to receive and send larger size packets may 
        // fail. It is not a critical error, still log it as an error.
        if (!setMaxBufferSize(connection))
        {
            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, methodName,
                             "Failed to negotiate the maximal buffer size.");
            }
        }

        if (Util.isLogEnabled())
        {
            Util.display(4, CLASS_NAME, methodName,
                        "Connection successfully created. " +
                        "state = " + connection.getState());
        }

        return true;
    }

    /**
     * Request a handle of the free connection. If there are no free connections,
     * this method creates some more calling the <i>createConnections()</i>, and
     * waits for the the connection to free up using the <i>SmConnectionWaiter</i>.
     *
     * @param bMakeNew if false, this request will not wait for a connection
     *     nor try to make more connections.
     */
    SmServerConnection getConnection(boolean bMakeNew)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        String methodName = "getConnection";

        SmServerConnection connection = null;
        SmConnectionWaiter waiter = null;

        synchronized (m_serverLock)
        {
            // look for a free connection
            for (int i = 0; i < m_connections.length; ++i)
            {
                SmServerConnection con = m_connections[i];

                // Only state 1 counts as free. The chosen connection is set to 2 under the lock so
                // no other caller can take it.
                if (con.getState() != 1)
                {
                    continue;
                }

                if (Util.isLogEnabled())
                {
                    Util.display(4, CLASS_NAME, methodName,
                        "Found a free connection, index = " + i);
                }

                connection = con;
                connection.setState(2);
                break;
            }

            // if no connection, enqueue a new waiter for connection
            if ((connection == null) && (bMakeNew))
            {
                // init does not check m_connectionIncrement. A value of 0 or less makes
                // createConnections below throw M_INVALID_CONNECTION_NUMBER whenever no connection
                // is free.
                waiter = new SmConnectionWaiter();

                if (Util.isLogEnabled())
                {
                    Util.display(5, CLASS_NAME, methodName,
                        "No free connections found, enqueuing waiter " +
                        Integer.toHexString(waiter.hashCode()));
                }

                // The waiter is queued before more connections are created. A connection freed by
                // another thread during createConnections is then handed to this waiter instead of
                // being marked free.
                m_waiterQueue.add(waiter);
            }
        }

        // if the waiter was obtained, try to get a connection for it
        if (waiter != null)
        {
            if (Util.isLogEnabled())
            {
                Util.display(4, CLASS_NAME, methodName,
                            "No free connections found, " +
                            "creating more within max.");
            }

            // create more connections within the allowed maximum
            if (!createConnections(m_connectionIncrement))
            {
                // createConnections returns true when the pool is full or no slot is unclaimed.
                // This branch therefore runs only after a connect or handshake failure.
                if (Util.isLogEnabled())
                {
                    Util.display(2, CLASS_NAME, methodName,
                        "Failed to create any connections, " +
                        "dequeueing waiter " +
                        Integer.toHexString(waiter.hashCode()));
                }

                // only dequeue if there is no need to wait on the waiter
                synchronized (m_serverLock)
                {
                    // if the waiter has been notified by now, it
                    // already holds the connection handed to it,
                    // so keep it and return that connection below
                    if (!waiter.isNotified())
                    {
                        // The waiter is removed only while unnotified and under m_serverLock, the
                        // lock freeConnection holds while handing out a connection. A connection
                        // is therefore never handed to a waiter that has already left the queue.
                        m_waiterQueue.remove(waiter);
                        waiter = null;
                    }
                    else if (Util.isLogEnabled())
                    {
                        Util.display(2, CLASS_NAME, methodName,
                                    "Waiter is notified, no need to dequeue " +
                                    Integer.toHexString(waiter.hashCode()));
                    }
                }
            }

            // if the waiter is still non-NULL after the call to
            // createConnections, this thread can continue to wait
            if (waiter != null)
            {
                // treat the case where the waiter has already been notified
                // by another thread, and the previously freed connection
                // is returned.
                if (waiter.isNotified())
                {
                    // A waiter notified before this thread began waiting already holds its
                    // connection, so waiting is skipped.
                    connection = waiter.getConnection();

                    if (Util.isLogEnabled())
                    {
                        Util.display(5, CLASS_NAME, methodName,
                            "Done waiting, got connection " +
                            ((connection == null) ? "<null>" :
                            Integer.toHexString(connection.hashCode())) +
                            " from waiter " +
                            Integer.toHexString(waiter.hashCode()));
                    }
                }
                // otherwise, wait on the waiter until it is woken up
                // or the timeout has passed
                else
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display(4, CLASS_NAME, methodName,
                            "About to wait on waiter " +
                            Integer.toHexString(waiter.hashCode()) +
                            " for a free connection.");
                    }

                    try
                    {
                        synchronized (waiter)
                        {
                            // Object.wait(0) waits with no time limit, and init accepts a timeout
                            // of 0, so a zero timeout makes this thread wait until woken. An
                            // interrupt ends the wait early and is handled like a timeout. The
                            // notified check is repeated under the waiter's monitor, so a
                            // connection handed over since the check above is not waited for.
                            if (!waiter.isNotified())
                                waiter.wait(m_timeout);
                        }
                    }
                    catch (InterruptedException e) { }

                    if (Util.isLogEnabled())
                    {
                        Util.display(4, CLASS_NAME, methodName,
                                    "Done waiting, dequeuing waiter " +
                                    Integer.toHexString(waiter.hashCode()));
                    }

                    // dequeue the waiter and take the connection handed
                    // to it, if any
                    synchronized (m_serverLock)
                    {
                        // Removing the waiter and reading its connection in one lock hold means
                        // freeConnection either finished first, so its connection is returned, or
                        // finds the waiter gone. A null here means timeout, interrupt or a wake
                        // from releaseAllConnections.
                        m_waiterQueue.remove(waiter);
                        connection = waiter.getConnection();
                    }

                    // might be null in case the wait timed out or the waiter
                    // was woken up without a connection.
                }
            }
        }

        if (Util.isLogEnabled())
        {
            Util.display(5, CLASS_NAME, methodName,
                        "Returning connection " +
                        ((connection == null) ? "<null>" :
                        Integer.toHexString(connection.hashCode())));
        }

        return connection;
    }

    /**
     * Return a handle to the connection used by the request. If the connection
     * passed in is not null, and is busy or timed out, the method hands it to
     * the next waiter, or sets it free to allow the next server request to
     * use the connection.
     *
     * @param connection the connection which was used by the server request.
     * @return true if the connection was freed or handed to a waiter.
     */
    boolean freeConnection(SmServerConnection connection)
    {
        String methodName = "freeConnection";

        synchronized (m_serverLock)
        {
            // Only busy (2) or timed-out (3) connections are accepted. A null, free or unclaimed
            // one returns false and changes nothing, so a second free of the same connection has
            // no effect.
            if ((connection == null) ||
                ((connection.getState() != 2) &&
                (connection.getState() != 3)))
            {
                if (Util.isLogEnabled())
                {
                    Util.display(4, CLASS_NAME, methodName,
                                "Nothing freed for connection + " + connection +
                                ", state = " + ((connection == null) ? -1 :
                                connection.getState()));
                }

                return false;
            }

            // collect server request statistics for this connection
            long now = System.currentTimeMillis();
            long past = connection.getRequestStartTimestamp();
            // deleteIdleConnections measures idle time against this timestamp.
            connection.setLastResponseTimestamp(now);

            // skip the sample if no request start time is set (-1, or 0 after a read timeout)
            if (m_counter != null && past > 0)
            {
                // m_counter stays null if its construction failed, and a start time of 0 or less
                // adds no sample.
                m_counter.addRequestTimeSample(now, now - past);
            }

            // if the waiter has been found, pass the connection to it
            // and have it wake up again
            SmConnectionWaiter waiter = null;

            if (m_waiterQueue.size() > 0)
            {
                // Waiters are served in arrival order; the oldest is taken first.
                waiter = (SmConnectionWaiter)m_waiterQueue.remove(0);
            }

            if (waiter != null)
            {
                if (Util.isLogEnabled())
                {
                    Util.display(4, CLASS_NAME, methodName,
                        "Handing connection " +
                        Integer.toHexString(connection.hashCode()) +
                        " to waiter " +
                        Integer.toHexString(waiter.hashCode()));
                }

                // The state stays 2 or 3 rather than 1, so the getConnection scan cannot take the
                // connection before the waiter picks it up.
                waiter.setConnection(connection);
                waiter.setNotified();
                // don't touch connection
            }
            // if the waiter was not found, restore the connection to FREE state
            else
            {
                connection.setState(1);

                if (Util.isLogEnabled())
                {
                    Util.display(4, CLASS_NAME, methodName,
                                "Freed connection " +
                                Integer.toHexString(connection.hashCode()));
                }
            }

            return true;
        }
    }

    /**
     * Release connection and decrement the connection count, thus allowing
     * the connection slot to be claimed by others.
     *
     * @param connection the connection used by the server request.
     */
    void releaseConnection(SmServerConnection connection)
    {
        String methodName = "releaseConnection";

        synchronized (m_serverLock)
        {
            // Null and unclaimed slots are skipped without lowering m_connectionCount.
            // releaseAllConnections passes every slot here, claimed or not.
            if ((connection == null) ||
                (connection.getState() == 0))
            {
                if (Util.isLogEnabled())
                {
                    Util.display(4, CLASS_NAME, methodName,
                                "Nothing released for connection + " + connection +
                                ", state = " + ((connection == null) ? -1 :
                                connection.getState()));
                }

                return;
            }

            // release the native connection handles
            connection.release();

            // update this function's internal state to indicate
            // the link to the connection is removed
            m_connectionCount--;

            if (Util.isLogEnabled())
            {
                Util.display(4, CLASS_NAME, methodName,
                            "Released connection " +
                            Integer.toHexString(connection.hashCode()) +
                            ", count = " + m_connectionCount);
            }

            return;
        }
    }

    /**
     * Release all connections. The caller of this method is assumed to be in
     * the process of the server disable procedure.
     */
    void releaseAllConnections()
    {
        // Waiters are cleared before connections are released, all in one lock hold, so no
        // freeConnection can hand a connection to a waiter in between.
        synchronized (m_serverLock)
        {
            // dequeue and notify all remaining waiters,
            // since they will not otherwise be notified.
            // they will see their connection null.
            while (m_waiterQueue.size() > 0)
            {
                SmConnectionWaiter waiter =
                    (SmConnectionWaiter)m_waiterQueue.remove(0);

                if (Util.isLogEnabled())
                {
                    Util.display(4, CLASS_NAME,
                            "releaseAllConnections",
                            "Waking waiter " +
                            Integer.toHexString(waiter.hashCode()));
                }

                // A waiter woken this way returns null from getConnection, which processRequest
                // reports as status -2.
                waiter.setConnection(null);
                waiter.setNotified();
            }

            for (int i = 0; i < m_connections.length; ++i)
            {
                // releaseConnection takes m_serverLock again; a Java monitor lets the holding
                // thread re-enter it.
                releaseConnection(m_connections[i]);
            }
        }
    }

    /**
     * Delete idle connections.
     */
    void deleteIdleConnections(boolean bDeleteTimeout)
    {
        // lock the resource
        synchronized (m_serverLock)
        {
            // Free connections whose last response is more than 30000 ms old are released.
            // Timed-out ones are considered only when bDeleteTimeout is set.
            for (int i = 0; i < m_connections.length; ++i)
            {
                if (Util.isLogEnabled())
                {
                    Util.display(4, CLASS_NAME,
                            "releaseAllConnection",
                            "enter");
                }

                SmServerConnection connection = m_connections[i];

                // the connection must be in the free state
                // to be released
                if (connection.getState() == 1)
                {
                    // do not release the connection if the last
                    // time there were an activity on it was
                    // less than the CLIENT_IDLE_TIMEOUT
                    if ((System.currentTimeMillis() -
                        connection.getLastResponseTimestamp()) >
                        (CLIENT_IDLE_TIMEOUT * 1000L))
                    {
                        if (Util.isLogEnabled())
                        {
                            Util.display(4, CLASS_NAME,
                                    "releaseAllConnection",
                                    "free");
                        }

                        releaseConnection(connection);
                    }
                }
                // release a timed-out connection if its timeout came
                // too long after its last response
                else if ((connection.getState() == 3) &&
                    (bDeleteTimeout) &&
                    ((connection.getTimedOutTimestamp() - connection.getLastResponseTimestamp()) >
                    ((CLIENT_IDLE_TIMEOUT * 1000L) + m_timeout)))
                {
                    // This measures from the last response to the moment the read timed out, not
                    // to now. With m_timeout at 20000 ms the limit is 30000 + 20000 = 50000 ms,
                    // and a connection under it is kept however long it has been in state 3.
                    if (Util.isLogEnabled())
                    {
                        Util.display(4, CLASS_NAME,
                                "releaseAllConnection",
                                "timeout");
                    }

                    releaseConnection(connection);
                }
            } // end for i
        }
    }

    /**
     * The method is used for the recovery from the timed-out connection state.
     * It uses the <tt>flush()</tt> method of the timed-out connections to
     * return the connection into the free state instead of waiting for the
     * actual removal of that connection based on the client and reconnect
     * timeouts values.
     *
     * @return 0 if a timed-out connection was recovered, or if there are free
     * and no timed-out connections; -1 if a timed-out connection failed and
     * was released; -3 otherwise.
     */
    int retryTimedoutConnections()
    {
        String methodName = "retryTimedoutConnections";

        SmServerConnection connection = null;
        boolean hasFree = false;
        boolean hasTimedOut = false;

        synchronized (m_serverLock)
        {
            // check the connection pool for timedout connections
            for (int i = 0; i < m_connections.length; ++i)
            {
                connection = m_connections[i];

                if (connection.getState() == 1)
                {
                    hasFree = true;
                    continue;
                }
                else if (connection.getState() != 3)
                {
                    continue;
                }

                // The method returns after the first timed-out connection whose flush gives 0, -1
                // or -2 or throws. Any others wait for a later call.
                hasTimedOut = true;

                // flush a timedout connection if there is any
                try
                {
                    // mark the connection busy while it is being flushed
                    connection.setState(2);

                    // flush runs while m_serverLock is held, so every other pool operation on this
                    // server blocks until it returns.
                    int ret = connection.flush();

                    // the return of zero indicates that the response was
                    // successfully flushed
                    if (ret == 0)
                    {
                        // The connection is in state 2 here, so freeConnection accepts it and
                        // hands it to the oldest waiter or marks it free.
                        freeConnection(connection);
                        return 0;
                    }
                    // read error, release the connection
                    else if (ret == -1)
                    {
                        if (Util.isLogEnabled())
                        {
                            Util.display(4, CLASS_NAME, methodName,
                                        "Error retrying connection failed");
                        }

                        releaseConnection(connection);

                        return -1;
                    }
                    // still timed out, release the connection
                    else if (ret == -2)
                    {
                        if (Util.isLogEnabled())
                        {
                            Util.display(4, CLASS_NAME, methodName,
                                        "TIMEOUT1 Error retrying connection timed");
                        }

                        releaseConnection(connection);

                        return -1;
                    }
                }
                // reconnect error
                catch (Exception e)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display(4, CLASS_NAME, methodName,
                                    "Error retrying connection = " +
                                    connection + ": " + e);
                    }

                    releaseConnection(connection);

                    return -1;
                }
            }//end for i
        }

        // This is reached only when no timed-out connection gave a result. -3 then also covers a
        // pool with no free and no timed-out connection.
        if (hasFree && !hasTimedOut)
        {
            return 0;
        }

        if (Util.isLogEnabled())
        {
            Util.display(4, CLASS_NAME, methodName,
                        "Error retrying connection NO CONN");
        }

        return -3;
    }

    /**
     * Process the packet request, and get the necessary connection
     * for that. The method then writes and reads the request and response
     * packets to/from the server. It updates the server's connection state
     * for the duration of the connection.
     *
     * @param request the request part of the packet.
     *
     * @return a reference to the response packet object, if the connection and
     * the read/write operations were successful, or <tt>null</tt> otherwise. The
     * returned status is -2 on timeout, -1 on error, and 0 on success.
     */
    @Override
    SmAgentPacket processRequest(SmAgentPacket request, int [] status)
      throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        return processRequest(request, null, status);
    }

    /**
     * Process the packet request, and get the necessary connection for
     * that. The method first gets the connection to the server if none is
     * provided, then writes and reads the request and response packets
     * to/from the server. On write or read errors the connection is released
     * and another one is tried.
     *
     * @param request the request part of the packet.
     * @param connection the connection to use for the packet. The method
     * writes to and reads from this socket. If this parameter is <tt>null</tt>,
     * the method invokes the <tt>getConnection()</tt>.
     * @param status receives 0 on success, -2 on timeout, and -1 on error.
     *
     * @return a reference to the response packet object, if the connection
     * and the read/write operations were successful, or <tt>null</tt> otherwise.
     */
    SmAgentPacket processRequest(
        SmAgentPacket request, SmServerConnection connection, int [] status)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        boolean bMakeNew = true;
        boolean bRetry = false;
        boolean bReset = false;

        String methodName = "processRequest";

        // Find a connection, or create a new one.
        while (true)
        {
            if (connection == null)
            {
                connection = getConnection(bMakeNew);
            }

            // If no connection is available then
            //   if asked to make a new connection
            //       then return
            //   otherwise
            //       try to reset once
            if (null == connection)
            {
                // With bMakeNew still true, getConnection has already waited and tried to create
                // connections, so a null here is reported as a timeout (-2). This includes a
                // waiter woken with no connection by releaseAllConnections.
                if (bMakeNew)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display(2, CLASS_NAME, methodName,
                                "Failed request as timeout, " +
                                "unable to get a connection.");
                    }

                    status[0] = -2;
                    return null;
                }
                else if (!bRetry && bReset)
                {
                    bMakeNew = true;
                    bRetry = true;
                    continue;
                }
                else
                {
                    status[0] = -1;
                    return null;
                }
            }

            // From here on, a failed write or read retries with getConnection(false), which takes
            // only a connection that is already free. If none is free, one more pass with waiting
            // and creation is allowed. A failure after that pass ends in -1, or in -2 if that pass
            // itself got no connection.
            bMakeNew = false;

            SmAgentPacket response = null;

            try
            {
                if (Util.isLogEnabled())
                {
                    Util.display(5, CLASS_NAME, methodName,
                                         "Writing the request; type = " +
                                         request.getType());
                }

                // freeConnection uses this start time to add a response-time sample.
                connection.setRequestStartTimestamp(System.currentTimeMillis());

                // write the request packet to the server. if error, release
                // the connection and try another one
                int ret = connection.write(request,m_timeout);

                if (Util.isLogEnabled())
                {
                    Util.display(5, CLASS_NAME, methodName,
                                        "Writing the request; return code = " + ret);
                }

                // Only -1 counts as a write failure; other return codes go on to the read.
                if (ret == -1)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display(5, CLASS_NAME, methodName,
                                         "Error writing request to server.");
                    }

                    releaseConnection(connection);

                    connection = null;
                    bReset = true;
                    continue;
                }

                int [] retI = new int[1];
                response = connection.read(m_timeout, retI);

                // if the read failed as timeout, then record the
                // fact in the timed out timestamps, and return null reply
                if (retI[0] == -2)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display(5, CLASS_NAME, methodName,
                                         "Timeout reading response from server.");
                    }

                    // A read timeout does not release or free the connection. It stays claimed in
                    // state 3 until retryTimedoutConnections flushes it or deleteIdleConnections
                    // releases it.
                    connection.setState(3);
                    connection.setTimedOutTimestamp(System.currentTimeMillis());
                    connection.setRequestStartTimestamp(0L);

                    status[0] = -2;
                    return null;
                }

                if (retI[0] == -1)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display(5, CLASS_NAME, methodName,
                                         "Error reading response from server.");
                    }

                    // release the connection and try another one
                    releaseConnection(connection);
                    connection = null;
                    bReset = true;
                    continue;
                }

                if (Util.isLogEnabled())
                {
                    Util.display(4, CLASS_NAME, methodName,
                                     "Successfully read response.");
                }

                status[0] = 0;
                // setMaxBufferSize also comes through here with the connection createConnection
                // has just handshaken, so a successful negotiation passes that connection to
                // freeConnection.
                freeConnection(connection);

                return response;
            }
            catch (IOException e)
            {
                if (Util.isLogEnabled())
                {
                    Util.display(5, CLASS_NAME, methodName,
                                         "Exception reading server response.");
                    e.printStackTrace();
                }

                // release the connection and try another one
                releaseConnection(connection);

                connection = null;
                bReset = true;
            }
        } // end while (true)
    }

    /**
     * Set the maximal size of the concurrent buffer.
     *
     * @param connection an existing connection handle to the server.
     * @return true, if operation succeeded
     */
    boolean setMaxBufferSize(SmServerConnection connection)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        // The algorithm:
        // (1) create packet type 140 and set it for processing;
        // (2) If the response is success continue;
        // (3) Obtain the response packet
        // (4) Set the max buffer size as per the att 168
        SmAgentTliPacket request = new SmAgentTliPacket();
        request.setType(140);
        
        // The request goes over the given connection. If that connection fails, processRequest
        // releases it and may finish on another pooled connection.
        int [] status = new int[1];       

        SmAgentTliPacket response = (SmAgentTliPacket)processRequest(request,
                                                                    connection,
                                                                    status);

        // Success requires status 0 and a response of type 2; a timeout or error returns false
        // below.
        if(status[0]==0 && response!=null)
        {
            if (response.getType()==2)
            {            
                List attributes = response.getAttributes();
                if (attributes != null)
                {
                    Iterator i = attributes.iterator();
                    while (i.hasNext())
                    {
                        SmAttribute attr = (SmAttribute)i.next();

                        if (attr != null && attr.getId()==SmAgentTliAttributeIds.SmAgentTli_BufferLimit)
                        {                            
                            // read the maximal available server's buffer size, 
                            // and set it if the value is greater then the 
                            // current size. the new, greater value will allow
                            // receiving of the larger packet, as well as the
                            // packet which is supposed to shrink.
                            try
                            {                            
                                // ByteBuffer reads big-endian by default, so the size is the first
                                // four bytes of the value.
                                int size = ByteBuffer.wrap(attr.getValue()).getInt();
                                synchronized (m_serverLock)
                                {
                                    // The size only grows. With a current 16384 and an offered
                                    // 8192 it stays 16384. The value is shared by all connections
                                    // of this server, so it is changed under the lock.
                                    if (size > m_maxBufferSize)
                                    {
                                        m_maxBufferSize = size;
                                    }
                                }
                            }
                            catch(NumberFormatException nfe)
                            {
                                throw new SmAgentApiConnectionException(-1, c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
                            }
                            break;
                        }
                    }
                }
                // The operation is successful although there is no 
                // attribute 168.                    
                return true;
            }
        }

        return false;
    }

    /**
     * Return maximal allowed size of the concurrent server buffer.
     *
     * @return the max allowed size of the concurrent buffer. 
     * 
     * @see #setMaxBufferSize
     */
    @Override
    int getMaxBufferSize()
    {
        // This is read under the same lock setMaxBufferSize writes under.
        synchronized (m_serverLock)
        {
            return m_maxBufferSize;
        }
    }

    /**
     * Return the number of connections managed by this connection server.
     * The counter is incremented when a connection is created, and it is
     * decremented when the connection is released.
     * @return the number of connections.
     */
    int getConnectionCount()
    {
        synchronized (m_serverLock)
        {
            return m_connectionCount;
        }
    }

    /**
     * Prints the current server statistics, such as the number of connections
     * to the server, the current estimate of an average response time,
     * and of an average throughput, and minimal and maximal boundaries of the
     * throughput rate.
     *
     * @param stream an output stream where to print the result. 
     */
    @Override
    void logStats(OutputStream stream)
    {
        int freeConnections = 0;
        int busyConnections = 0;
        int timedoutConnections = 0;
         
        // These counts come from slot states, not m_connectionCount; unclaimed (state 0) slots are
        // left out.
        for (int i = 0; i < m_connections.length; i++)
        {
            SmServerConnection connection = m_connections[i];
        
            switch(connection.getState())
            {
            case 1:      // The connection is free to accept a request
                freeConnections++;
                break;
            case 2:      // The connection is busy with a request
                busyConnections++;
                break;
            case 3:      // The connection has timed out
                timedoutConnections++;
                break;
            default:
                break;
            }
        }

        PrintStream out = null;

        if (stream instanceof PrintStream)
        {
            out = (PrintStream)stream;
        }
        else
        {
            // The wrapper is not closed, so the caller's stream stays open.
            out = new PrintStream(stream);
        }

        out.println("    Server [" + m_serverAddress.toString() + "]:");
        out.println("        state is " + getStatus()); 
        out.println("        average response time is " + m_counter.getAverageResponseTime() + " (msec)");
        out.println("        throughput is " + m_counter.getCurrentThroughput() + " (req/sec)");
        out.println("        max throughput is " + m_counter.getMaxThroughput() + " (req/sec)");
        out.println("        min throughput is " + m_counter.getMinThroughput() + " (req/sec)");
        out.println("        avg throughput is " + m_counter.getAverageThroughput() + " (req/sec)");
        out.println("        Connections:");
        out.println("            connection count is " + (freeConnections + busyConnections + timedoutConnections));
        out.println("            free connection count is " + freeConnections);
        out.println("            busy connection count is " + busyConnections);
        out.println("            timedout connection count is " + timedoutConnections);
    }

    /**
     * <p>
     * Check whether the last handshake attempt has failed.
     * </p>
     *
     * @return
     *      a boolean value.
     */
    boolean isHandShakeFailed()
    {
        // This reflects only the latest handshake attempt; a later connect failure leaves it
        // unchanged.
        return m_failedHandShake;
    }
}
