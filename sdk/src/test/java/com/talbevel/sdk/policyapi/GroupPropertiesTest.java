/*
 * Round-trips agent, rule and response groups through writeProperties and readProperties by way of
 * a Hashtable. readBack compares identifier, name, description and class name, and each test then
 * checks its type's own fields.
 */
package com.talbevel.sdk.policyapi;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/**
 * Agent, rule and response groups write their properties and read them back into an equal object.
 */
public class GroupPropertiesTest
{
    /** Writes from into a table, reads it into to and compares the common fields. */
    private static void readBack(SmObjectImpl from, SmObjectImpl to)
    {
        Hashtable h = new Hashtable();
        from.writeProperties(h);
        to.readProperties(h);
        // Identifiers are compared by getOidString, so two separate SmObjId objects with the same
        // text pass.
        assertEquals(from.getOid().getOidString(), to.getOid().getOidString());
        assertEquals(from.getName(), to.getName());
        assertEquals(from.getDescription(), to.getDescription());
        assertEquals(from.getObjectClassname(), to.getObjectClassname());
    }

    private static void fill(SmObjectImpl group, String oid, String desc)
    {
        // Only the identifier and the description are set here; the name comes from the
        // constructor, and the target is made with the no-argument constructor, so readBack shows
        // that the name was read.
        group.setOid(SmObjId.valueOf(oid));
        group.setDescription(desc);
    }

    @Test
    public void agentGroup()
    {
        SmAgentGroup from = new SmAgentGroup("Web Agents");
        fill(from, "08-0001-agents", "all web agents");
        from.setAgentType("RADIUS Agent");
        SmAgentGroup to = new SmAgentGroup();
        readBack(from, to);
        // The agent type reads back as an SmObjId whose text is the string given to setAgentType.
        assertEquals("RADIUS Agent", to.getAgentType().getOidString());
    }

    @Test
    public void ruleGroup()
    {
        SmRuleGroup from = new SmRuleGroup("Protected rules");
        fill(from, "09-0001-rules", "rules of /protected/");
        from.m_DomainOid = SmObjId.valueOf("03-0001-smdev");
        from.setAgentType("RADIUS Agent");
        SmRuleGroup to = new SmRuleGroup();
        readBack(from, to);
        assertEquals("03-0001-smdev", to.m_DomainOid.getOidString());
        assertEquals("RADIUS Agent", to.getAgentType().getOidString());

        // the null identifiers are left out and read back as null again
        SmRuleGroup empty = new SmRuleGroup();
        // Reusing the already filled to also shows that reading replaces its earlier domain
        // identifier instead of keeping it.
        readBack(empty, to);
        assertEquals(SmObjId.NULL_OID.getOidString(), to.m_DomainOid.getOidString());
    }

    @Test
    public void responseGroup()
    {
        SmResponseGroup from = new SmResponseGroup("Headers");
        fill(from, "0a-0001-responses", "header responses");
        from.m_DomainOid = SmObjId.valueOf("03-0001-smdev");
        from.setAgentType("Web Agent");
        SmResponseGroup to = new SmResponseGroup();
        readBack(from, to);
        assertEquals("03-0001-smdev", to.m_DomainOid.getOidString());
        assertEquals("Web Agent", to.getAgentType().getOidString());
    }
}
