package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.config.SmConfigAttribute;

/**
 * Configuration attributes of the host and agent configuration files. Each name is the lower-case
 * key used in those files and in the host configuration object.
 */
public interface SmAgentApiConstants
{
    /** One "address,accountingPort,authenticationPort,authorizationPort" entry per value. */
    SmConfigAttribute SM_CONF_POLICY_SERVER = new SmConfigAttribute("policyserverlist", true);
    SmConfigAttribute SM_CONF_HOST_NAME = new SmConfigAttribute("hostname", false);
    SmConfigAttribute SM_CONF_SHARED_SECRET = new SmConfigAttribute("sharedsecret", false);
    /** Name of the host configuration object on the Policy Server. */
    SmConfigAttribute SM_CONF_HOSTCONFIG = new SmConfigAttribute("hostconfig", false);
    SmConfigAttribute SM_CONF_HOSTCONFIGFILE = new SmConfigAttribute("hostconfigfile", false);
    /** "true" or "yes" turns failover on. */
    SmConfigAttribute SM_CONF_ENABLE_FAILOVER = new SmConfigAttribute("enablefailover", false);
    SmConfigAttribute SM_CONF_MAX_SOCKETS_PER_PORT = new SmConfigAttribute("maxsocketsperport", false);
    SmConfigAttribute SM_CONF_MIN_SOCKETS_PER_PORT = new SmConfigAttribute("minsocketsperport", false);
    SmConfigAttribute SM_CONF_NEW_SOCKET_STEP = new SmConfigAttribute("newsocketstep", false);
    /** Seconds. */
    SmConfigAttribute SM_CONF_REQUEST_TIMEOUT = new SmConfigAttribute("requesttimeout", false);
    /** "COMPAT", "MIGRATE" or "ONLY". */
    SmConfigAttribute SM_CONF_FIPS_MODE = new SmConfigAttribute("fipsmode", false);
}
