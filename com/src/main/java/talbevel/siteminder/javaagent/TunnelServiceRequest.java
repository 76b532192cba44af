package talbevel.siteminder.javaagent;

/**
 * A call of a Policy Server tunnel service: library and function (required), an optional
 * parameter and the data.
 */
public class TunnelServiceRequest
{
    public String library;
    public String function;
    public String parameter;
    public byte[] data;
}
