package talbevel.siteminder.javaagent;

/**
 * A management command and its data.
 */
public class ManagementContextDef
{
    public int command;
    public String data;
}
