package com.talbevel.sdk.apiutil;

/**
 * Status of one command: a code (0 is success) and the message the Policy Server sent with it.
 */
public class SmApiResult
{
    /** Success decided on the client: no call was made. */
    public static final SmApiResult CLIENT_SUCCESS = new SmApiResult(0, "");

    private int m_nCode = -1;
    private String m_szMessage = "";

    /** A failed result with no message, until a command replaces it. */
    public SmApiResult()
    {
    }

    public SmApiResult(int code, String message)
    {
        m_nCode = code;
        m_szMessage = message;
    }

    /** True when the code is 0. */
    public boolean isSuccess()
    {
        return m_nCode == 0;
    }

    public int getCode()
    {
        return m_nCode;
    }

    public String getMessage()
    {
        return m_szMessage;
    }

    /** The code and the message, for example ": -1 invalid session". */
    public String toString()
    {
        return ": " + m_nCode + " " + m_szMessage;
    }
}
