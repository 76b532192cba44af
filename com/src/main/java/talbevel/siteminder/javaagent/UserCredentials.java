package talbevel.siteminder.javaagent;

/**
 * A user's credentials; each field is optional. reason is sent as the authentication reason.
 */
public class UserCredentials
{
    public String name;
    public String password;
    public String certUserDN;
    public String certIssuerDN;
    public byte[] certBinary;
    public int reason;
}
