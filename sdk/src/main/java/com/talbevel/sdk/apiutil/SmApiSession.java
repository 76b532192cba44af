package com.talbevel.sdk.apiutil;

import java.net.InetAddress;

/**
 * An administrator's session with the Policy Server. login keeps the session spec that the server
 * returns; every later command sends it.
 */
public class SmApiSession
{
    // The login goes through the same tunnel command as SmRegHost's.
    private static final String TUNNEL_LIBRARY = "smtransactems2";
    private static final String TUNNEL_FUNCTION = "SmExecuteCommand";
    private static final String TUNNEL_SUCCESS = "<status=16>";
    private static final String TUNNEL_MESSAGE = "<message=";

    private SmApiConnection m_apiConnection = null;
    private String m_sessionSpec = null;

    public SmApiSession(SmApiConnection apiConnection)
    {
        m_apiConnection = apiConnection;
    }

    public SmApiConnection getApiConnection()
    {
        return m_apiConnection;
    }

    /** Returns the session spec of the last successful login, or null. */
    public String getSessionSpec()
    {
        return m_sessionSpec;
    }

    /**
     * Logs the administrator in with "&lt;command=login&gt;". The reply's first line must be
     * "&lt;status=16&gt;"; its "&lt;message=...&gt;" line is then the session spec, otherwise
     * the reason, which becomes the result's message.
     *
     * @param client address of the client, sent as the client IP
     * @param flags no flag is defined; pass 0
     */
    public SmApiResult login(String user, String password, InetAddress client, int flags)
        throws SmApiException
    {
        m_sessionSpec = null;
        String data = "<command=login>\n<params=<user=" + user + ">\n<password=" + password + ">\n>\n";
        String[] lines = m_apiConnection.tunnel(TUNNEL_LIBRARY, TUNNEL_FUNCTION, null,
                                                (client == null) ? null : client.getHostAddress(), data).split("\n");
        String message = "";
        for (int k = 1; k < lines.length; k++)
        {
            if (lines[k].startsWith(TUNNEL_MESSAGE) && lines[k].endsWith(">"))
                message = lines[k].substring(TUNNEL_MESSAGE.length(), lines[k].length() - 1);
        }
        if (!TUNNEL_SUCCESS.equals(lines[0]))
            return new SmApiResult(-1, message);
        m_sessionSpec = message;
        return new SmApiResult(0, "");
    }
}
