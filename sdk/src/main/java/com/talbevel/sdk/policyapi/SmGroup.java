package com.talbevel.sdk.policyapi;

/**
 * A group of policy objects.
 */
public interface SmGroup extends SmObject
{
    /** Returns the group type: 1 rule group, 2 response group, 3 agent group. */
    int getGroupType();
}
