package com.ca.siteminder.sdk.agentapi.connection;

/**
 * A thread waiting for a free connection waits on this object; the thread that frees a connection
 * hands it over here and wakes the waiter.
 */
class SmConnectionWaiter
{
    private boolean m_notified = false;
    private SmServerConnection m_connection = null;

    synchronized boolean isNotified()
    {
        return m_notified;
    }

    /**
     * Marks the waiter notified and wakes the thread waiting on it.
     */
    synchronized void setNotified()
    {
        m_notified = true;
        notifyAll();
    }

    synchronized SmServerConnection getConnection()
    {
        return m_connection;
    }

    synchronized void setConnection(SmServerConnection connection)
    {
        m_connection = connection;
    }
}
