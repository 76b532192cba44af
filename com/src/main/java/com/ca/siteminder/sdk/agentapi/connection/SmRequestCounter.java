package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Collects request time samples of a server over a sliding window, for the response time and
 * throughput statistics.
 */
class SmRequestCounter
{
    private static ResourceBundle c_bundle =
            ResourceBundle.getBundle(SmConnectionMessages.getName());

    private long m_window;
    private boolean m_enabled;
    /**
     * Samples inside the window, oldest first; each is { end time, duration } in ms.
     */
    private List m_samples = new LinkedList();
    private long m_firstSampleTime = -1;
    private long m_totalSamples = 0;
    private double m_maxThroughput = 0;
    private double m_minThroughput = -1;

    /**
     * @param window the length of the window in ms; must be positive.
     * @param enabled false ignores every sample.
     */
    SmRequestCounter(long window, boolean enabled) throws SmAgentApiConnectionException
    {
        if (window <= 0)
        {
            throw new SmAgentApiConnectionException(c_bundle.getString("M_INVALID_TIMEOUT"));
        }
        m_window = window;
        m_enabled = enabled;
    }

    /**
     * Adds the sample of a request that ended at now and took duration ms.
     */
    synchronized void addRequestTimeSample(long now, long duration)
    {
        if (!m_enabled)
        {
            return;
        }
        if (m_firstSampleTime < 0)
        {
            m_firstSampleTime = now;
        }
        m_samples.add(new long[] { now, duration });
        m_totalSamples++;
        double current = getCurrentThroughput(now);
        m_maxThroughput = Math.max(m_maxThroughput, current);
        m_minThroughput = (m_minThroughput < 0) ? current : Math.min(m_minThroughput, current);
    }

    /**
     * @return the average duration of the requests in the window, in ms.
     */
    synchronized long getAverageResponseTime()
    {
        expire(System.currentTimeMillis());
        if (m_samples.isEmpty())
        {
            return 0;
        }
        long total = 0;
        Iterator it = m_samples.iterator();
        while (it.hasNext())
        {
            total += ((long[]) it.next())[1];
        }
        return total / m_samples.size();
    }

    /**
     * @return the requests per second in the window.
     */
    synchronized double getCurrentThroughput()
    {
        return getCurrentThroughput(System.currentTimeMillis());
    }

    synchronized double getMaxThroughput()
    {
        return m_maxThroughput;
    }

    synchronized double getMinThroughput()
    {
        return Math.max(m_minThroughput, 0);
    }

    /**
     * @return the requests per second since the first sample.
     */
    synchronized double getAverageThroughput()
    {
        if (m_firstSampleTime < 0)
        {
            return 0;
        }
        long elapsed = Math.max(System.currentTimeMillis() - m_firstSampleTime, m_window);
        return m_totalSamples * 1000.0 / elapsed;
    }

    private double getCurrentThroughput(long now)
    {
        expire(now);
        return m_samples.size() * 1000.0 / m_window;
    }

    /**
     * Drops the samples that ended before the window.
     */
    private void expire(long now)
    {
        while (!m_samples.isEmpty() && ((long[]) m_samples.get(0))[0] <= now - m_window)
        {
            m_samples.remove(0);
        }
    }
}
