package talbevel.siteminder.javaagent;

import java.util.List;

/**
 * A session that also carries the end-user attributes.
 */
public class ServiceSession extends SessionDef
{
    private List m_endUserAttributes;

    public List getAllEndUserAttributes()
    {
        return m_endUserAttributes;
    }

    public void setAllEndUserAttributes( List endUserAttributes )
    {
        m_endUserAttributes = endUserAttributes;
    }
}
