package com.talbevel.sdk.apiutil;

/**
 * Reports a failed API call or a failed exchange with the Policy Server. The error code is -1 for
 * a failure, -2 for a timeout, -3 for no connection and -4 for an invalid argument.
 */
public class SmApiException extends Exception
{
    private int m_nErrorCode = -1;

    public SmApiException(int errorCode, String message)
    {
        super(message);
        m_nErrorCode = errorCode;
    }

    /** Returns the error code. */
    public int getErrorCode()
    {
        return m_nErrorCode;
    }
}
