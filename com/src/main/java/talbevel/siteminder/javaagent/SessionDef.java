package talbevel.siteminder.javaagent;

/**
 * A user session as returned by login and validate. The times are in seconds; reason is the last
 * reason code of the Policy Server.
 */
public class SessionDef
{
    public int idleTimeout;
    public int maxTimeout;
    public int currentServerTime;
    public int sessionStartTime;
    public int sessionLastTime;
    public String id = "";
    public String spec = "";
    public int reason;
}
