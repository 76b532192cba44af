package com.talbevel.sdk.policyapi;

import java.util.Hashtable;
import java.util.Vector;

/** SmRuleGroup encapsulates a group of rules.
 * The property 'Rules' provides access to the Oids
 * of rules that are members of this group.
 * 'AgentType' property defines the type of the agents to whose rules
 * this group can be applied.
 */
public final class SmRuleGroup extends SmDomainObjectImpl implements SmGroup
{
    /**
     * Predefined property name for agent type.
     * @see #getAgentType
     * @see #setAgentType
     */
    public static final String PropAgentType = "AgentType";

    /**
     * Predefined property name of the property user attribute of Oids for
     * member rules.
     */
    public static final String PropRules = "Rules";

    /**
     * Agent type defaults to "Web Agent" until setAgentType or readProperties replaces it.
     */
    private SmObjId m_AgentType = new SmObjId ("Web Agent");
    private Vector m_Rules = new Vector ();

    /**
     * Creates a default instance of SmRuleGroup.
     */
    public SmRuleGroup ()
    {
        // "RuleGroup" is the class name written under ObjectClassName.
        super ("RuleGroup", "", "", SmObjId.SmNullOid);
    }

    /**
     * Creates an instance of SmRuleGroup.
     *
     * @param name name of group
     */
    public SmRuleGroup (String name)
    {
        this ();
        setName (name);
    }

    /**
     * Returns the group type of a rule group.
     *
     * @return rule group type
     */
    public int getGroupType ()
    {
        // 1 marks a rule group. Response groups return 2 and agent groups return 3.
        return 1;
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
    public void setAgentType (Object agentType)
    {
        m_AgentType = new SmObjId (agentType);
    }

    /**
     * Returns property values of the rule group in a Hashtable.
     *
     * @param props hashtable which is populated with property values
     */
    public void writeProperties (Hashtable props)
    {
        super.writeProperties (props);
        // The agent type is added after the base call so the base cannot overwrite or drop it.
        if (getAgentType () != null) {
            props.put (PropAgentType, getAgentType ());
        }
    }

    /**
     * Reads the key/values pair of a properties hashtable and sets the
     * instance variables of the local attribute (name/value-type).
     *
     * @param props hashtable containing attributes from which group objects are built
     */
    public void readProperties (Hashtable props)
    {
        super.readProperties (props);
        // The agent type is replaced from the table on every read, so the "Web Agent" default does
        // not survive.
        setAgentType (getObjIdProp (props, PropAgentType));
    }
}
