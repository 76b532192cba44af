package com.talbevel.sdk.policyapi;

import java.util.Hashtable;

/** SmResponseGroup encapsulates the set of properties for a group of responses.
 * The property 'Responses' gives a list of member responses.
 */
public final class SmResponseGroup extends SmDomainObjectImpl implements SmGroup
{
    /**
     * Predefined property name of the property user attribute of Oids for
     * member responses.
     */
    public static final String PropResponses = "Responses";

    /**
     * Predefined property name for agent type.
     * @see #getAgentType
     * @see #setAgentType
     */
    public static final String PropAgentType = "AgentType";

    /**
     * Unlike agent and rule groups, the agent type starts as the null Oid rather than "Web Agent".
     */
    private SmObjId m_AgentType = SmObjId.SmNullOid;

    /**
     * Creates a default instance of SmResponseGroup.
     */
    public SmResponseGroup ()
    {
        // "ResponseGroup" is the class name written under ObjectClassName.
        super ("ResponseGroup", "", "", SmObjId.SmNullOid);
    }

    /**
     * Creates an instance of SmResponseGroup
     *
     * @param name name of group
     */
    public SmResponseGroup (String name)
    {
        this ();
        setName (name);
    }

    /**
     * Returns the group type of a response group.
     *
     * @return response group type
     */
    public int getGroupType ()
    {
        // 2 marks a response group. Rule groups return 1 and agent groups return 3.
        return 2;
    }

    /**
     * Gets agent type.
     *
     * @return agent type
     */
    public SmObjId getAgentType ()
    {
        return m_AgentType;
    }

    /**
     * Sets agent type.
     *
     */
    public void setAgentType (Object agentKey)
    {
        m_AgentType = new SmObjId (agentKey);
    }

    /**
     * Returns property values of the response group in a Hashtable
     *
     * @param props hashtable which is populated with property values
     */
    public void writeProperties (Hashtable props)
    {
        super.writeProperties (props);
        // Putting these after the base call means they overwrite any same-named values it wrote.
        if (getDescription () != null)
            props.put ("Desc", getDescription ());
        if (getAgentType () != null)
            props.put (PropAgentType, getAgentType ());
    }

    /**
     * Reads the key/values pair of a properties hashtable and sets the
     * instance variables of the local attribute (name/value-type).
     *
     * @param props hashtable containing key/values pair attribute
     * @see Hashtable#Hashtable
     */
    public void readProperties (Hashtable props)
    {
        super.readProperties (props);
        setDescription (getStringProp (props, "Desc"));
        // The agent type is replaced from the table on every read, so no earlier value survives.
        setAgentType (getObjIdProp (props, PropAgentType));
    }
}
