package talbevel.siteminder.javaagent;

/**
 * Receives the reason code of verifyCredentials.
 */
public class AuthReasonDef
{
    public int reason;
}
