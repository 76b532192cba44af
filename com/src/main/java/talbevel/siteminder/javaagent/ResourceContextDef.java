package talbevel.siteminder.javaagent;

/**
 * The resource being accessed: the agent name, the server, the resource and the action.
 */
public class ResourceContextDef
{
    public String agent;
    public String server;
    public String resource;
    public String action;

    public ResourceContextDef( String agent, String server, String resource, String action )
    {
        this.agent = agent;
        this.server = server;
        this.resource = resource;
        this.action = action;
    }
}
