package com.talbevel.sdk.policyapi;

import java.util.Hashtable;

/**
 * SmAgentGroup represents a group containing agents.
 *
 * <p> agent group can contain both agents and agent groups. The user-defined
 * property named <code>AgentGroups</code> provides access to the Oids
 * (<code>SmObjId</code>) of agent groups that are members of
 * this group. Similarly, the property <code>Agents</code> provides access to
 * the Oids of agents that are members of this group.
 *
 * <p> 'AgentType' property defines the type of agents that are members of
 * this group.
 *
 * @see SmObject
 * @see SmAgent
 */

public final class SmAgentGroup extends SmObjectImpl implements SmGroup
{
    /**
     * Predefined property for agent type.
     * @see #getAgentType
     * @see #setAgentType
     */
    public static final String PropAgentType = "AgentType";

    /**
     * Predefined property name for getting a list of member agent groups.
     */
    public static final String PropAgentGroups = "AgentGroups";

    /**
     * Predefined property name for getting a list of member agents.
     */
    public static final String PropAgents = "Agents";

    /**
     * Agent type defaults to "Web Agent" until setAgentType or readProperties replaces it.
     */
    private SmObjId m_AgentType = new SmObjId ("Web Agent");

    /**
     * Creates a default instance of SmAgentGroup.
     */
    public SmAgentGroup ()
    {
        // The class name "AgentGroup" is what writeProperties stores under ObjectClassName. The
        // name and description start empty.
        super ("AgentGroup", "", "");
    }

    /**
     * Creates an instance of SmAgentGroup with the specified name.
     *
     * @param szName of agent group
     */
    public SmAgentGroup (String szName)
    {
        this ();
        setName (szName);
    }

    /**
     * {@inheritDoc}
     */

    public int getGroupType ()
    {
        // 3 marks an agent group. Rule groups return 1 and response groups return 2.
        return 3;
    }

    /**
     * Gets the agent type.
     *
     * @return agent type
     */
    public SmObjId getAgentType ()
    {
        return m_AgentType;
    }

    /**
     * Sets the Agent type.
     *
     * @param oidAgentType agent Oid
     */
    public void setAgentType (Object oidAgentType)
    {
        m_AgentType = new SmObjId (oidAgentType);
    }

    /**
     * Returns property values of the agent group in a <code>Hashtable</code>.
     *
     * @param props hashtable which is populated with property values
     */
    public void writeProperties (Hashtable props)
    {
        // The base call clears the table first, so the agent type has to be put after it or it
        // would be erased.
        super.writeProperties (props);
        if (getAgentType () != null)
            props.put (PropAgentType, getAgentType ());
    }

    /**
     * Reads the key/values pair of a properties hashtable and sets the
     * instance variables of the local attribute (name/value-type).
     *
     * @param props properties hashtable of the properties value to read
     */
    public void readProperties (Hashtable props)
    {
        super.readProperties (props);
        // If AgentType is missing, getObjIdProp yields NULL_OID, so the "Web Agent" default is
        // overwritten rather than kept.
        setAgentType (getObjIdProp (props, PropAgentType));
    }
}
