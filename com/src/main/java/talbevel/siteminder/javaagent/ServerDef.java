package talbevel.siteminder.javaagent;

/**
 * A Policy Server entry of an InitDef. A port of 0 or less counts as unset; a clusterSeq of 0 or
 * less puts the server into the first cluster. The timeout is in seconds.
 */
public class ServerDef
{
    public String serverIpAddress;
    public int accountingPort;
    public int authenticationPort;
    public int authorizationPort;
    public int connectionMin;
    public int connectionMax;
    public int connectionStep;
    public int timeout;
    /** The 1-based cluster this server belongs to. */
    public int clusterSeq;
}
