package talbevel.siteminder.javaagent;

/**
 * Receives the version of a decoded SSO token and whether it is a third-party token.
 */
public class TokenDescriptor
{
    public int ver;
    public boolean bThirdParty;
}
