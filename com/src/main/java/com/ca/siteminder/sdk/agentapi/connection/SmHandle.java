package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentPacket;

import java.io.OutputStream;

/**
 * A handle on one Policy Server as SmAgentApiConnection sees it: it can be enabled, used for
 * requests and disabled, and it knows whether it is in use.
 */
abstract class SmHandle
{
    /**
     * Request statistics; may stay null.
     */
    protected SmRequestCounter m_counter = null;

    private volatile boolean m_enabled = false;

    /**
     * Opens the default connections; false when the server cannot be reached.
     */
    abstract boolean enable()
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException;

    /**
     * Releases every connection.
     */
    abstract void disable();

    /**
     * Sends a request and returns the reply; status[0] receives 0, -1 (error) or -2 (timeout).
     */
    abstract SmAgentPacket processRequest(SmAgentPacket request, int[] status)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException;

    abstract int getMaxBufferSize();

    abstract void logStats(OutputStream stream);

    /**
     * @return true while the server is counted as up.
     */
    boolean isEnabled()
    {
        return m_enabled;
    }

    void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
    }

    /**
     * @return "enabled" or "disabled".
     */
    String getStatus()
    {
        return m_enabled ? "enabled" : "disabled";
    }
}
