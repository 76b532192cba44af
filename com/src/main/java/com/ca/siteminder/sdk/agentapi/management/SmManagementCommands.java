package com.ca.siteminder.sdk.agentapi.management;

/**
 * Marker for the classes that send management commands to the Policy Server.
 */
public interface SmManagementCommands
{
}
