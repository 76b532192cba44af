package com.ca.siteminder.sdk.agentapi;

/**
 * Base of the checked exceptions of the agent API. Carries an int error code: -1 failure,
 * -2 timeout, -3 no connection or not initialised, -4 invalid argument.
 */
public class SmAgentApiException extends Exception
{
    private final int m_errorCode;

    /** A failure (code -1) with the given message. */
    public SmAgentApiException(String message)
    {
        this(-1, message);
    }

    /** A failure (code -1) caused by another exception. */
    public SmAgentApiException(Throwable cause)
    {
        super(cause);
        m_errorCode = -1;
    }

    public SmAgentApiException(int errorCode, String message)
    {
        super(message);
        m_errorCode = errorCode;
    }

    public SmAgentApiException(int errorCode, String message, Throwable cause)
    {
        super(message, cause);
        m_errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
