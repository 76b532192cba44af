package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuditResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthenticationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthorizationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceProtectionResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmServiceSession;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserCredentials;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmVerifyCredsResult;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProvider;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementResult;
import com.ca.siteminder.sdk.agentapi.management.SmAgentInstanceDef;
import com.ca.siteminder.sdk.agentapi.management.SmManagementContextDef;
import com.ca.siteminder.sdk.agentapi.management.SmTokenDescriptor;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesResult;
import com.ca.siteminder.sdk.agentapi.services.SmTunnelServiceRequest;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementResult;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliBuffer;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.AgentInstanceDef;
import talbevel.siteminder.javaagent.Attribute;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.AuthReasonDef;
import talbevel.siteminder.javaagent.BinaryBuffer;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.ManagementContextDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.ServerDef;
import talbevel.siteminder.javaagent.ServiceSession;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.TokenDescriptor;
import talbevel.siteminder.javaagent.TunnelServiceRequest;
import talbevel.siteminder.javaagent.UserCredentials;

/**
 * The LegacyAgentApiAdapter provides an adapter between SmAgentApi and the
 * talbevel.siteminder.javaagent.AgentAPI class. As such, it provides the full
 * functionality of the previous SDK. The only difference is that the API class
 * is actually used, and new features including multi-server failover are
 * provided.
 * 
 * For a full feature API, refer to the SmAgentApi documentation and the
 * SmAgentApi examples.
 */

public class LegacyAgentApiAdapter implements LegacyAgentApi, SmAgentApiConstants {

    /**
     * This is null until init builds it from at least one server address, and null again after
     * unInit. Every method that uses it checks it first and returns -3 while it is null;
     * getMaxTunnelBufSize relies on catching the exception instead.
     */
    private SmAgentApi m_smAgentApiHandle = null;
    private final static String CLASS_NAME = "LegacyAgentApiAdapter";

    // static method for converting legacy InitDefs into new SmInitDef instances
    // used for migrating legacy agents, and initializing the agent
    public static SmInitDef create (InitDef iadef)
            throws SmAgentApiNotInitializedException,
            SmAgentApiConnectionException {
        SmInitDef sminitdef = null;
        try {
            // With a null file name the config file is never opened, so SmConfigException cannot
            // come from that step. The result is null only when iadef is null.
            sminitdef = create (iadef, null);
        } catch (SmConfigException e) {
            // ignore, we pass in null value
        }
        return sminitdef;
    }

    // populates an SmInitDef instance, including SmConfigFile embedded
    // instance from legacy InitDef. This is used by migrating agents.
    // If a hostConfigFileName is specified, then the host config
    // file will be updated if a new shared secret is receieved from
    // the server.
    public static SmInitDef create (InitDef legacyInitDef,
            String hostConfigFileName) throws SmAgentApiNotInitializedException,
            SmAgentApiConnectionException, SmConfigException {
        final String methodName = "create"; //$NON-NLS-1$

        // A null legacy def yields null instead of throwing. init rejects a null InitDef before it
        // calls this.
        if (null == legacyInitDef) {
            return null;
        }

        SmConfigFile hostConfigfile = null;

        String hostName = legacyInitDef.getHostName ();
        String sharedSecret = legacyInitDef.getSharedSecret ();
        boolean failover = legacyInitDef.isFailOver ();
        int failoverThreshold = 0;

        failoverThreshold = legacyInitDef.failOverThreshold ();
        // A negative threshold is replaced by 1 when failover is on and by 0 when it is off. Zero
        // and positive values pass through unchanged.
        if (failoverThreshold < 0) {
            if (failover == true) {
                failoverThreshold = 1;
            }
            else {
                failoverThreshold = 0;
            }
        }
        List clusterAddressList = new ArrayList (); // holds string list of ipAddress:port numbers
        List serverDefList = legacyInitDef.getServers ();
        int maxConnections = 0;
        int minConnections = 0;
        int connectionStep = 0;
        int timeout = 0;

        // With no file name the SmInitDef gets a null host config. The config lookup is skipped
        // entirely.
        if (hostConfigFileName != null) {
            try {
                hostConfigfile = SmConfigFile.getInstance (hostConfigFileName);
            } catch (SmConfigException e) {
                // without the host config, shared secret rollover will not work
                Util
                        .display (
                                3,
                                CLASS_NAME,
                                methodName,
                                "Unable to retrieve host configuration file... shared secret rollover will not work"); //$NON-NLS-1$
                // pass the exception up to the caller

                throw e;
            }
        }

        // A null server list leaves the cluster list empty, which makes init fail with -1.
        if (serverDefList != null) {
            if (Util.isLogEnabled ()) {
                Util.display (5, CLASS_NAME, methodName,
                        "InitDef: hostname = " + hostName
                                + ", totalServers = " + serverDefList.size ()
                                + ", sharedSecret set = " + (sharedSecret != null)); //$NON-NLS-1$
            }

            // we create an array of string lists, where each string list
            // stores each server specified in the legacy InitDef servers
            // array, if it has clusterSeq set properly. If not,
            // we default to a single cluster.

            // initialize all of the array lists for each of the clusters.
            // this may end up being too large, if some of the clusterSeq
            // values are not used and not sequential

            for (int i = 0; i < serverDefList.size (); i++) {
                // Only non-null entries get a list, so the number of clusters made in advance
                // equals the number of non-null servers. For example, [A(seq 1), null, B(seq 2)]
                // gives 2 lists, and A and B land in lists 0 and 1.
                if (serverDefList.get (i) != null) {
                    clusterAddressList.add (new ArrayList ()); // array string list (ipAddress:port)
                }
            }

            for (int i = 0; i < serverDefList.size (); i++) {
                ServerDef serverDef = (ServerDef) (serverDefList.get (i));

                if (serverDef == null) {
                    Util.display (3, CLASS_NAME,
                            methodName, "Null ServerDef in InitDef, ignoring"); //$NON-NLS-1$
                } else {

                    if (Util.isLogEnabled ()) {
                        Util.display (5, CLASS_NAME,
                                methodName, "Processing server "
                                        + serverDef.serverIpAddress
                                        + ", clusterSeq = "
                                        + serverDef.clusterSeq
                                        + ", acct port "
                                        + serverDef.accountingPort
                                        + ", auth port = "
                                        + serverDef.authenticationPort
                                        + ", az port = "
                                        + serverDef.authorizationPort);
                    }

                    // process this server / port info

                    List clusterAddresses = null;
                    int clusterIndex = 0;

                    // A clusterSeq of 0 or below puts the server into the first cluster. Since at
                    // least one list exists whenever a non-null server is seen, index 0 is always
                    // in range here.
                    if (serverDef.clusterSeq > 0) {
                        // our index in the array is always 1 less than the
                        // value in clusterSeq
                        clusterIndex = serverDef.clusterSeq - 1;
                    } else {
                        clusterIndex = 0;
                    }

                    // get the address list, add the serverDef info as a
                    // string. string is an IP address with port appended,
                    // using colon as delimiter
                    // e.g. 127.0.0.1:44441
                    if (clusterIndex < clusterAddressList.size ()) {
                        // A clusterSeq larger than the number of non-null servers gets a new list
                        // at the end, not at its own index. For example, with two non-null servers
                        // and clusterSeq 5, the server goes into a third list at index 2, and each
                        // such server gets its own new list.
                        clusterAddresses = (List) clusterAddressList
                                .get (clusterIndex);
                    } else {
                        // cluster numbers are not sequential,
                        // just add each new one in a new cluster
                        Util.display (2, CLASS_NAME, methodName, "Error attempting to get cluster at clusterIndex="
                                + clusterIndex + ", clusters.size=" + clusterAddressList.size() +
                                ". Add new cluster to the end of array");
                        
                        clusterAddresses = new ArrayList();
                        clusterAddressList.add(clusterAddresses);
                    }

                    // set the port, the first one set in the order accounting, authentication, authorization
                    int port = selectPort (serverDef);

                    // The address is normalised before the port is appended with ':'.
                    clusterAddresses.add (Util.cleanIPv6Address (serverDef.serverIpAddress) + ":" + port); //$NON-NLS-1$

                    // Each pool setting is the largest value over all non-null servers, starting
                    // from 0. For example, connectionMax values of 10 and 20 give 20, and if every
                    // server has 0 or less the result is 0.
                    if (maxConnections < serverDef.connectionMax) {
                        maxConnections = serverDef.connectionMax;
                    }
                    if (minConnections < serverDef.connectionMin) {
                        minConnections = serverDef.connectionMin;
                    }
                    if (connectionStep < serverDef.connectionStep) {
                        connectionStep = serverDef.connectionStep;
                    }
                    if (timeout < serverDef.timeout) {
                        timeout = serverDef.timeout;
                    }

                }
            }
        } else {
            Util
                    .display (
                            4,
                            CLASS_NAME,
                            methodName,
                            "InitDef no servers found, proceeding"); //$NON-NLS-1$
        }

        // there may or may not be clusters.size() > 0

        SmInitDef sminitdef = new SmInitDef (hostConfigfile, clusterAddressList,
                hostName, sharedSecret, maxConnections, minConnections,
                connectionStep, timeout, failover, failoverThreshold, null);
        
        // The constructor call above takes no crypto mode, so it is copied onto the result
        // separately.
        sminitdef.setCryptoOpMode(legacyInitDef.getCryptoOpMode());

        return sminitdef;
    }

    private static int selectPort (ServerDef serverDef) {

        // prefer accounting port, if set
        if (serverDef.accountingPort > 0) {
            // Only values greater than 0 count as set, so 0 and negative ports fall through to the
            // next field.
            return serverDef.accountingPort;
        } else if (serverDef.authenticationPort > 0) {
            return serverDef.authenticationPort;
        } else if (serverDef.authorizationPort > 0) {
            return serverDef.authorizationPort;
        } 
        // nothing set, return the default port
        return 44442;
    }

    // **** Initialize
    /**
     * Initialize the AgentAPI. Must be called before any other functions.
     * @param iadef
     *            The InitDef class to initialize the API with. Contains the
     *            policy server names, port numbers, and logging information.
     * 
     * @return Returns SUCCESS or FAILURE.
     */
    public int init (InitDef iadef) {
        return init (iadef, null);
    }

    /**
     * Initialize the AgentAPI. Must be called before any other functions.
     * Allows shared secret rollover by passing in name of host config file.
     * @param iadef
     *            The InitDef class to initialize the API with. Contains the
     *            policy server names, port numbers, and logging information.
     * @param hostConfigFileName
     *            The name of the host config file for allowing secure shared
     *            secret rollover and handling non-legacy InitDef properties
     *            such as agent name in order to create an SmInitDef.
     * 
     * 
     * @return Returns SUCCESS or FAILURE.
     */

    public int init (InitDef iadef, String hostConfigFileName) {
        final String methodName = "init"; //$NON-NLS-1$

        // A null InitDef fails at once, before any handle is created.
        if (iadef == null) { // return a failure for init null
            return AgentAPI.FAILURE;
        }

        int returnValue = AgentAPI.FAILURE;

        try {
            // convert legacy InitDef to SmInitDef
            SmInitDef sminitdef = LegacyAgentApiAdapter.create (iadef,
                    hostConfigFileName);

            // In the list built by create, every cluster entry belongs to a non-null server that
            // also added an address. So a non-empty list has at least one address, and an empty
            // list means there were no usable servers.
            if (sminitdef.getClusters () != null
                    && sminitdef.getClusters ().size () != 0) {
                // now initialize the actual SmAgentApi handle
                m_smAgentApiHandle = new SmAgentApiImpl ();
                // The handle is assigned before init runs, so if init throws
                // SmAgentApiConnectionException the handle stays set, init reports 0 below, and
                // later calls go through that handle instead of returning -3.
                m_smAgentApiHandle.init (sminitdef);
            } else {
                // we don't have any servers, fail the init call
                Util.display (2, CLASS_NAME, methodName,
                        "Can't initialized with null or empty clusters list"); //$NON-NLS-1$
                // The handle is not created on this path, so later calls return -3.
                returnValue = AgentAPI.FAILURE;
                return returnValue;
            }
            // success
            returnValue = AgentAPI.SUCCESS;
        } catch (SmAgentApiConnectionException cece) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, methodName,
                        "Failed to connect server: " + cece); //$NON-NLS-1$
            }
            // a failed server connection is not reported as an init failure
            returnValue = AgentAPI.SUCCESS;
        } catch (SmCryptoProviderException cpe) {
            returnValue = AgentAPI.FAILURE;

        } catch (SmConfigException ce) {
            returnValue = AgentAPI.FAILURE;

        } catch (Exception ex) {
            // Any other exception from create or init, including runtime ones, is printed and
            // mapped to -1.
            ex.printStackTrace (System.out);
            returnValue = AgentAPI.FAILURE;

        }

        return returnValue;
    }

    // UnInitialize

    /**
     * UnInitialize the AgentAPI. Performs cleanup functions.
     * 
     * 
     * @return Returns SUCCESS or FAILURE.
     */
    public int unInit () {
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        try {
            m_smAgentApiHandle.close ();
            returnValue = AgentAPI.SUCCESS;

        } catch (SmAgentApiException e) {
            returnValue = AgentAPI.FAILURE;

        } finally {
            // The handle is dropped even when close fails. After unInit every guarded method
            // returns -3, and a second unInit also returns -3.
            m_smAgentApiHandle = null;
        }

        return returnValue;
    }

    // isProtected Method

    /**
     * Queries the policy server to determine if a resource is protected.
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            The resource context. Indicates what resource to check. Must
     *            not be "null".
     * @param rd
     *            The result. If the resource is protected, this class
     *            represents the realm to which the resource belongs.
     * 
     * @return Returns ACTION, NOTACTION, or FAILURE.
     */
    public int isProtected (String clientIp, ResourceContextDef rcd,
            RealmDef rd) {
        return isProtectedEx (clientIp, rcd, rd, null);
    }

    /**
     * Queries the policy server to determine if a resource is protected.
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            The resource context. Indicates what resource to check. Must
     *            not be "null".
     * @param rd
     *            The result. If the resource is protected, this class
     *            represents the realm to which the resource belongs.
     * @param transactionId
     *            Log correlation based on the ID.
     * 
     * @return Returns ACTION, NOTACTION, or FAILURE.
     */
    public int isProtectedEx (String clientIp, ResourceContextDef rcd,
            RealmDef rd, String transactionId) {
        // The checks run in this order: handle (-3), rcd (-50), rd (-51), clientIp (-1). When
        // several arguments are null, the first failing check decides the code.
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values, return
        if (rcd == null) {
            return AgentAPI.INVALID_RESCTXDEF;
        }
        if (rd == null) {
            return AgentAPI.INVALID_REALMDEF;
        }

        if (clientIp == null) // IP
        {
            return AgentAPI.FAILURE;
        }

        try {
            // convert all javaagent objects to SmAgentApi objects
            SmUserAgentDef sduad = new SmUserAgentDef (clientIp);
            SmResourceContextDef resourceDef = new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action);

            SmResourceProtectionResult result = m_smAgentApiHandle.isProtected (transactionId,
                    sduad, resourceDef);

            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            SmRealmDef sdrd = result.getRealmDef ();

            // A result without a realm def is reported as -1, whatever its success flag says.
            if( sdrd == null ){
                // failure condition
                return AgentAPI.FAILURE;
            }

            // rd is written only on success (1). On 2 the caller's RealmDef keeps its previous
            // contents.
            if (result.isSuccess()) {
                rd.oid = sdrd.getOid ();
                rd.name = sdrd.getName ();
                rd.domOid = sdrd.getDomainOid ();
                rd.credentials = sdrd.getCredentials ();
                rd.formLocation = sdrd.getFormLocation ();

                return AgentAPI.YES;
            } else {
                return AgentAPI.NO;
            }


        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "isProtectedEx",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            return AgentAPI.FAILURE;
        }

    }


    /**
     * Queries the policy server to determine if a resource is protected for DLP.
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            The resource context. Indicates what resource to check. Must
     *            not be "null".
     * @param rd
     *            The result. If the resource is protected, this class
     *            represents the realm to which the resource belongs.
     * 
     * @return Returns ACTION, NOTACTION, or FAILURE.
     */
    public int isProtectedDLP (String clientIp, ResourceContextDef rcd,
            RealmDef rd) {
        return isProtectedDLPEx (clientIp, rcd, rd, null);
    }

    /**
     * Queries the policy server to determine if a resource is protected for DLP.
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            The resource context. Indicates what resource to check. Must
     *            not be "null".
     * @param rd
     *            The result. If the resource is protected, this class
     *            represents the realm to which the resource belongs.
     * @param transactionId
     *            Log correlation based on the ID.
     * 
     * @return Returns ACTION, NOTACTION, or FAILURE.
     */
    public int isProtectedDLPEx (String clientIp, ResourceContextDef rcd,
            RealmDef rd, String transactionId) {
        // The checks and return codes match isProtectedEx; only the server call differs.
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values, return
        if (rcd == null) {
            return AgentAPI.INVALID_RESCTXDEF;
        }
        if (rd == null) {
            return AgentAPI.INVALID_REALMDEF;
        }

        if (clientIp == null) // IP
        {
            return AgentAPI.FAILURE;
        }

        try {
            // convert all javaagent objects to SmAgentApi objects
            SmUserAgentDef sduad = new SmUserAgentDef (clientIp);
            SmResourceContextDef resourceDef = new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action);

            SmResourceProtectionResult result = m_smAgentApiHandle.isProtectedDLP (transactionId,
                    sduad, resourceDef);

            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            SmRealmDef sdrd = result.getRealmDef ();

            if( sdrd == null ){
                // failure condition
                return AgentAPI.FAILURE;
            }

            // As in isProtectedEx, rd is filled only when the result reports success.
            if (result.isSuccess()) {
                rd.oid = sdrd.getOid ();
                rd.name = sdrd.getName ();
                rd.domOid = sdrd.getDomainOid ();
                rd.credentials = sdrd.getCredentials ();
                rd.formLocation = sdrd.getFormLocation ();

                return AgentAPI.YES;
            } else {
                return AgentAPI.NO;
            }


        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "isProtectedDLPEx",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            return AgentAPI.FAILURE;
        }

    }


    // Login Method

    /**
     * Attempts to authenticate a user against a particular resource.
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            Legacy support - the AgentName, AgentIP and ResourceName may be specified.
     *            if rcd is null, these should be specified as parameters
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. Must not be "null".
     * @param uc
     *            The credentials of the use who is logging in. Must not be
     *            "null".
     * @param sd
     *            The session which will be updated with session information if
     *            the login is successful. Must not be "null".
     * @param al
     *            The AttributeList that will contain any new attributes
     *            received upon successful authentication.
     * 
     * @return Returns ALREADYLOGGEDIN, NOTREQUIRED, SUCCESS, and FAILURE
     */
    public int login(String clientIp, ResourceContextDef rcd, RealmDef rd,
        UserCredentials uc, SessionDef sd, AttributeList al) {
        return loginEx(clientIp, rcd, rd, uc, sd, al, null);
    }

    /**
     * Allows session based application to login to an agent without having already
     * determined whether a particular resource is protected.
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param domain
     *            The domain to be used in the attempted login
     * @param scheme
     *            The authentication scheme to be used in the attempted login
     * @param agentname
     *            The name of the agent performing the login
     * @param uc
     *            The credentials of the use who is logging in. Must not be
     *            "null".
     * @param sd
     *            The session which will be updated with session information if
     *            the login is successful. Must not be "null".
     * @param al
     *            The AttributeList that will contain any new attributes
     *            received upon successful authentication.
     *
     * @return Returns ALREADYLOGGEDIN, NOTREQUIRED, SUCCESS, and FAILURE
     */
    public int login(String clientIp, String domain, String scheme,
        String agentname, UserCredentials uc, SessionDef sd, AttributeList al) {
        // support legacy call by constructing ResourceContextDef
        ResourceContextDef rcd = (agentname == null) ? null : new ResourceContextDef(
            agentname, null, null, null);
        // domain and scheme are passed on, but loginAdv does not forward them to the server call,
        // and it receives a null rd.
        return login(clientIp, rcd, null, domain, scheme, uc, sd, al, null);
    }

    /**
     * Attempts to authenticate a user against a particular resource.
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            The resource to which access is attempted. Must not be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. Must not be "null".
     * @param uc
     *            The credentials of the use who is logging in. Must not be
     *            "null".
     * @param sd
     *            The session which will be updated with session information if
     *            the login is successful. Must not be "null".
     * @param al
     *            The AttributeList that will contain any new attributes
     *            received upon successful authentication.
     * @param transactionId
     *            Log correlation based on the ID.
     * 
     * @return Returns ALREADYLOGGEDIN, NOTREQUIRED, SUCCESS, and FAILURE
     */
    public int loginEx(String clientIp, ResourceContextDef rcd, RealmDef rd,
        UserCredentials uc, SessionDef sd, AttributeList al,
        String transactionId) {
        // Passes null domain and scheme and no input attributes.
        return login(clientIp, rcd, rd, null, null, uc, sd, al, transactionId);
    }


    /**
     * Attempts to authenticate a user against a particular resource.
     *
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            The resource to which access is attempted. Must not be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. Must not be "null".
     * @param domain
     *            The domain to use for the attempted login
     * @param scheme
     *            The authentication scheme to use for the attempted login
     * @param uc
     *            The credentials of the use who is logging in. Must not be
     *            "null".
     * @param sd
     *            The session which will be updated with session information if
     *            the login is successful. Must not be "null".
     * @param al
     *            The AttributeList that will contain any new attributes
     *            received upon successful authentication.
     * @param transactionId
     *            Used for correlating the audit records and LOG entries.
     *
     * @return Returns ALREADYLOGGEDIN, NOTREQUIRED, SUCCESS, and FAILURE
     */
    protected int login(String clientIp, ResourceContextDef rcd, RealmDef rd,
        String domain, String scheme, UserCredentials uc, SessionDef sd,
        AttributeList al, String transactionId) {
        // Adds a null alIn; loginAdv accepts a null alIn, and alIn is only used on the
        // credential-login path.
        return loginAdv(clientIp, rcd, rd, domain, scheme, uc, sd, null, al,
            transactionId);
    }


    /**
     * Attempts to authenticate a user against a particular resource.
     *
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            The resource to which access is attempted. Must not be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. Must not be "null".
     * @param domain
     *            The domain to use for the attempted login
     * @param scheme
     *            The authentication scheme to use for the attempted login
     * @param uc
     *            The credentials of the use who is logging in. Must not be
     *            "null".
     * @param sd
     *            The session which will be updated with session information if
     *            the login is successful. Must not be "null".
     * @param alIn
     *            The AttributeList sent to the server with the login request
     * @param alOut
     *            The AttributeList that will contain any new attributes
     *            received upon successful authentication.
     * @param transactionId
     *            Used for correlating the audit records and LOG entries.
     *
     * @return Returns ALREADYLOGGEDIN, NOTREQUIRED, SUCCESS, and FAILURE
     */
    public int loginAdv(String clientIp, ResourceContextDef rcd, RealmDef rd,
        String domain, String scheme, UserCredentials uc, SessionDef sd,
        AttributeList alIn, AttributeList alOut, String transactionId) {
        int returnValue = AgentAPI.FAILURE;
        // The checks run in this order: handle (-3), rcd (-50), rd (-51), uc (-52), sd (-53),
        // alOut (-55). clientIp and alIn are not checked.
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values, return
        if (rcd == null) {
            return AgentAPI.INVALID_RESCTXDEF;
        }
        if (rd == null) {
            return AgentAPI.INVALID_REALMDEF;
        }
        if (uc == null) {
            return AgentAPI.INVALID_USERCREDS;
        }
        if (sd == null) {
            return AgentAPI.INVALID_SESSIONDEF;
        }
        if (alOut == null) {
            return AgentAPI.INVALID_ATTRLIST;
        }

        try {
            SmAuthenticationResult result;

            // convert all javaagent objects to SmAgentApi objects
            SmUserAgentDef sduad = new SmUserAgentDef (clientIp);
            SmResourceContextDef resourceDef = new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action);

            SmRealmDef _rd = new SmRealmDef (rd.name, rd.oid, rd.domOid,
                    rd.credentials, rd.formLocation);
            SmServiceSession ssd = new SmServiceSession (sd.idleTimeout,
                    sd.maxTimeout, sd.currentServerTime, sd.sessionStartTime,
                    sd.sessionLastTime, sd.id, sd.spec);

            SmUserCredentials smuc = new SmUserCredentials (uc.name,
                    uc.password, uc.certUserDN, uc.certIssuerDN,
                    uc.certBinary);

            // case 1 - null or empty session spec:
            //   authenticate with the user credentials through loginAdv
            if ( ( sd.spec == null ) ||
                 (sd.spec != null && sd.spec.length() == 0)) {
                result = m_smAgentApiHandle.loginAdv(transactionId, sduad, resourceDef, _rd, smuc, ssd, uc.reason, alIn);
            }
            // case 2 - a non-null, non-empty session spec:
            //   validate the existing session
            else {
                result = m_smAgentApiHandle.validate (transactionId, sduad, resourceDef, _rd, ssd);
            }

            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // set the legacy session def to the result,
            // copy attribute list value to caller's AttributeList
            fillLegacySessionDef(result.getSessionDef(), sd, result.getReason() );
            // alOut is cleared before it is filled, so attributes the caller put in it are lost
            // even when the response carries none.
            fillLegacyAttributesFromResponse(result.getAttributeList(), alOut);

            // Call-not-completed must be tested before success. It maps to 3 here, while the
            // authorize methods use 4 for the same test.
            if( result.isCallNotCompleted() ){
                returnValue = AgentAPI.CHALLENGE;
            }
            else if( result.isSuccess() ){
                returnValue = AgentAPI.YES;
            }
            else {
                returnValue = AgentAPI.NO;
            }
        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "loginEx",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;
    }


    // Validate Method

    /**
     * Attempts to authenticate a user against a particular resource (not a
     * session based policy).
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            The resource to which access is attempted. May be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. May be "null".
     * @param uc
     *            The credentials of the use who is logging in. Not used.
     * @param sd
     *            The session which will be updated with session information if
     *            the login is successful. Must not be "null".
     * @param al
     *            The AttributeList that will contain any new attributes
     *            received upon successful authentication.
     * 
     * @return Returns ALREADYLOGGEDIN, NOTREQUIRED, SUCCESS, and FAILURE
     */
    public int validate (String clientIp, ResourceContextDef rcd,
            RealmDef rd, UserCredentials uc, SessionDef sd,
            AttributeList al) {
        return validateEx (clientIp, rcd, rd, uc, sd, al, null);
    }

    /**
     * Attempts to authenticate a user against a particular resource (not a
     * session based policy).
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            The resource to which access is attempted. May be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. May be "null".
     * @param uc
     *            The credentials of the use who is logging in. Not used.
     * @param sd
     *            The session which will be updated with session information if
     *            the login is successful. Must not be "null".
     * @param al
     *            The AttributeList that will contain any new attributes
     *            received upon successful authentication.
     * @param transactionId
     *            Log correlation based on the ID.
     * 
     * @return Returns ALREADYLOGGEDIN, NOTREQUIRED, SUCCESS, and FAILURE
     */
    public int validateEx (String clientIp, ResourceContextDef rcd,
            RealmDef rd, UserCredentials uc, SessionDef sd,
            AttributeList al, String transactionId) {
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values, return
        // we always assume we want to validate a single sess var, so don't check
        // against null values from uc or al
        if (sd == null) {
            return AgentAPI.INVALID_SESSIONDEF;
        }

        try {
            // convert all javaagent objects to SmAgentApi objects
            SmUserAgentDef sduad = new SmUserAgentDef (clientIp);
            // A null rcd or rd is sent as null instead of being rejected as the login path does.
            SmResourceContextDef resourceDef = (rcd == null ? null
                    : new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action ));

            SmRealmDef _rd = ( rd == null ? null : new SmRealmDef (rd.name, rd.oid, rd.domOid,
                    rd.credentials, rd.formLocation ) );
            SmServiceSession ssd = new SmServiceSession (sd.idleTimeout,
                    sd.maxTimeout, sd.currentServerTime, sd.sessionStartTime,
                    sd.sessionLastTime, sd.id, sd.spec);

            SmAuthenticationResult result;

            result = m_smAgentApiHandle.validate (transactionId, sduad, resourceDef, _rd, ssd);
            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // set the legacy session def to the result,
            // copy attribute list value to caller's AttributeList

            fillLegacySessionDef(result.getSessionDef(), sd, result.getReason() );

            // could be at caller's discretion, so set only if specified
            if( al != null ){
                fillLegacyAttributesFromResponse(result.getAttributeList(), al);
            }


            // Call-not-completed is checked before success and maps to 3, as in loginAdv.
            if( result.isCallNotCompleted() ){
                returnValue = AgentAPI.CHALLENGE;
            }
            else if( result.isSuccess() ){
                returnValue = AgentAPI.YES;
            }
            else {
                returnValue = AgentAPI.NO;
            }

        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "validateEx",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;
    }

    /**
     * This function is similar to validate except that it accepts service tokens for federation.
     *
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            The resource to which access is attempted. May be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. May be "null".
     * @param uc
     *            The credentials of the use who is logging in. Not used.
     * @param sd
     *            The session which will be updated with session information if
     *            the login is successful. Must not be "null".
     * @param al
     *            The AttributeList that will contain any new attributes
     *            received upon successful authentication.
     *
     * @return Returns ALREADYLOGGEDIN, NOTREQUIRED, SUCCESS, and FAILURE
     */
    public int validateServiceToken(String clientIp, ResourceContextDef rcd,
        RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al) {
        return validateServiceTokenEx(clientIp, rcd, rd, uc, sd, al, null);
    }

    /**
     * This function is similar to validate except that it accepts service tokens for federation.
     *
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param rcd
     *            The resource to which access is attempted. May be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. May be "null".
     * @param uc
     *            The credentials of the use who is logging in. Not used.
     * @param sd
     *            The session which will be updated with session information if
     *            the login is successful. Must not be "null".
     * @param al
     *            The AttributeList that will contain any new attributes
     *            received upon successful authentication.
     * @param transactionId
     *            Log correlation based on the ID.
     *
     * @return Returns ALREADYLOGGEDIN, NOTREQUIRED, SUCCESS, and FAILURE
     */
    public int validateServiceTokenEx(String clientIp, ResourceContextDef rcd,
        RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al,
        String transactionId) {
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values, return
        // we always assume we want to validate a single sess var, so don't check
        // against null values from uc or al
        if (sd == null) {
            return AgentAPI.INVALID_SESSIONDEF;
        }

        try {
            // convert all javaagent objects to SmAgentApi objects
            SmUserAgentDef sduad = new SmUserAgentDef (clientIp);
            SmResourceContextDef resourceDef = (rcd == null ? null
                    : new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action ));

            SmRealmDef _rd = ( rd == null ? null : new SmRealmDef (rd.name, rd.oid, rd.domOid,
                    rd.credentials, rd.formLocation ) );
            SmServiceSession ssd = new SmServiceSession (sd.idleTimeout,
                    sd.maxTimeout, sd.currentServerTime, sd.sessionStartTime,
                    sd.sessionLastTime, sd.id, sd.spec);

            SmAuthenticationResult result;

            result = m_smAgentApiHandle.validateServiceToken (transactionId, sduad, resourceDef, _rd, ssd);
            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // set the legacy session def to the result,
            // copy attribute list value to caller's AttributeList

            fillLegacySessionDef(result.getSessionDef(), sd, result.getReason() );

            // could be at caller's discretion, so set only if specified
            if( al != null ){
                fillLegacyAttributesFromResponse(result.getAttributeList(), al);
            }


            if( result.isCallNotCompleted() ){
                returnValue = AgentAPI.CHALLENGE;
            }
            else if( result.isSuccess() ){
                returnValue = AgentAPI.YES;
            }
            else {
                returnValue = AgentAPI.NO;
            }

        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "validateServiceTokenEx",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;
    }

    // ***** Authorize Method ****

    /**
     * Queries the Policy Server to determine if an authenticated user has the
     * access to a particular resource.
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param transactionId
     *            Log correlation based on the ID.
     * @param rcd
     *            The resource to which access is attempted. Must not be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. Must not be "null".
     * @param sd
     *            The session which was updated by invoking the IsProtected or
     *            login methods. Must not be "null".
     * @param al
     *            The AttributeList to be populated with the values specified in
     *            the Response class.
     * 
     * @return Returns ACTION, NOTACTION, UNKNOWN, or FAILURE
     */
    public int authorize (String clientIp, String transactionId,
            ResourceContextDef rcd, RealmDef rd,
            SessionDef sd, AttributeList al) {
        // Passes no variable buffers, so the plain authorize request is used.
        return authorizeEx (clientIp, transactionId, rcd, rd, sd, al, null,
                null, null);
    }

    /**
     * Queries the Policy Server to determine if an authenticated user has
     * access to a particular resource.
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param transactionId
     *            Log correlation based on the ID.
     * @param rcd
     *            The resource to which access is attempted. Must not be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. Must not be "null".
     * @param sd
     *            The session which was updated by invoking the IsProtected or
     *            login methods. Must not be "null".
     * @param al
     *            The AttributeList to be populated with the values specified in
     *            the Response class.
     * @param unResolvedVars
     *            Unresolved variables. Will be found after the unsuccessful
     *            authorization, in case if the call returns with value "UNKNOWN".
     *            Must be "null" exactly when resolvedVars is "null".
     * @param resolvedVars
     *            Resolved variables. Will be found after the unsuccessful
     *            authorization, in case if the call returns with value "UNKNOWN".
     *            Must be "null" exactly when unResolvedVars is "null".
     * @param simpleAuth
     *            Currently not used.
     * 
     * @return Returns ACTION, NOTACTION, UNKNOWN, or FAILURE
     */
    public int authorizeEx (String clientIp, String transactionId,
            ResourceContextDef rcd, RealmDef rd, SessionDef sd,
            AttributeList al, StringBuffer unResolvedVars,
            StringBuffer resolvedVars, Boolean simpleAuth) {
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values, return
        if (sd == null) {
            return AgentAPI.INVALID_SESSIONDEF;
        }

        if (rcd == null) {
            return AgentAPI.INVALID_RESCTXDEF;
        }
        if (rd == null) {
            return AgentAPI.INVALID_REALMDEF;
        }
        if (al == null) {
            return AgentAPI.INVALID_ATTRLIST;
        }

        try {
            // convert all javaagent objects to SmAgentApi objects
            SmUserAgentDef sduad = new SmUserAgentDef (clientIp);
            SmResourceContextDef resourceDef = new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action );

            SmRealmDef _rd = new SmRealmDef (rd.name, rd.oid, rd.domOid,
                    rd.credentials, rd.formLocation);

            SmServiceSession ssd = new SmServiceSession (sd.idleTimeout,
                    sd.maxTimeout, sd.currentServerTime, sd.sessionStartTime,
                    sd.sessionLastTime, sd.id, sd.spec);

            // Retrieve all end-user attributes from the service session.
            if ( sd instanceof ServiceSession ) {
               // End-user attributes exist only on the ServiceSession subtype, so a plain
               // SessionDef sends none.
               ssd.setAllEndUserAttributes (( ( ServiceSession ) sd ).getAllEndUserAttributes());
            }

            SmAuthorizationResult result = null;

            // The buffers must be both null or both non-null. A mixed pair returns -1 before
            // anything is sent, and neither buffer is changed.
            if (unResolvedVars == null && resolvedVars == null) {
                // sd.reason is sent with the request, so a reason left by an earlier login,
                // validate or audit call on the same SessionDef travels with it.
                result = m_smAgentApiHandle.authorize (transactionId, sduad, resourceDef, _rd, ssd, sd.reason);
            }
            else if( unResolvedVars != null && resolvedVars != null) {
                result = m_smAgentApiHandle.authorize (transactionId, sduad, resourceDef, _rd, ssd, sd.reason,
                     unResolvedVars.toString (), resolvedVars.toString ());
                // Both buffers are emptied once their contents have been sent. On a completed call
                // they come back empty; only a call-not-completed result refills them below.
                unResolvedVars.delete (0, unResolvedVars.length ());
                resolvedVars.delete (0, resolvedVars.length ());
            }
            else {
                // we can't pass in null for one and a string value for the other parameter.
                // both must be null or allocated StringBuffer objects
                return AgentAPI.FAILURE;
            }


            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // Call-not-completed is tested before success and maps to 4. In that case al is
            // neither cleared nor filled, so it keeps whatever the caller passed in.
            if( result.isCallNotCompleted() ){
                returnValue = AgentAPI.UNRESOLVED;
                // copy un/resolved variables into string buffers
                if (unResolvedVars != null && resolvedVars != null ) {
                    // Appending into the buffers emptied above leaves them holding only the
                    // variables from this response.
                    unResolvedVars.append (result.getUnresolvedVariables ());
                    resolvedVars.append (result.getResolvedVariables ());
                }
            }
            else {
                // set any response attributes here
                fillLegacyAttributesFromResponse(result.getAttributeList(), al);

                if( result.isSuccess() ){
                    returnValue = AgentAPI.YES;
                }
                else {
                    returnValue = AgentAPI.NO;
                }
            }


        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "authorizeEx",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;
    }


    /**
     * Queries the Policy Server to determine if an authenticated user has access
     * to a particular resource for DLP.
     *
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param transactionId
     *            Log correlation based on the ID.
     * @param rcd
     *            The resource to which access is attempted. Must not be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. Must not be "null".
     * @param sd
     *            The session which was updated by invoking the IsProtected or
     *            login methods. Must not be "null".
     * @param al
     *            The AttributeList to be populated with the values specified in
     *            the Response class.
     *
     * @return Returns ACTION, NOTACTION, UNKNOWN, or FAILURE
     */
    public int authorizeDLP (String clientIp, String transactionId,
            ResourceContextDef rcd, RealmDef rd,
            SessionDef sd, AttributeList al) {
        // Passes no variable buffers, so the plain DLP request is used.
        return authorizeDLPEx (clientIp, transactionId, rcd, rd, sd, al, null,
                null, null);
    }

    /**
     * Queries the Policy Server to determine if an authenticated user has access
     * to a particular resource for DLP.
     *
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param transactionId
     *            Log correlation based on the ID.
     * @param rcd
     *            The resource to which access is attempted. Must not be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. Must not be "null".
     * @param sd
     *            The session which was updated by invoking the IsProtected or
     *            login methods. Must not be "null".
     * @param al
     *            The AttributeList to be populated with the values specified in
     *            the Response class.
     * @param unResolvedVars
     *            Unresolved variables. Will be found after the unsuccessful
     *            authorization, in case if the call returns with value "UNKNOWN".
     *            Must be "null" exactly when resolvedVars is "null".
     * @param resolvedVars
     *            Resolved variables. Will be found after the unsuccessful
     *            authorization, in case if the call returns with value "UNKNOWN".
     *            Must be "null" exactly when unResolvedVars is "null".
     * @param simpleAuth
     *            Currently not used.
     *
     * @return Returns ACTION, NOTACTION, UNKNOWN, or FAILURE
     */
    public int authorizeDLPEx (String clientIp, String transactionId,
            ResourceContextDef rcd, RealmDef rd, SessionDef sd,
            AttributeList al, StringBuffer unResolvedVars,
            StringBuffer resolvedVars, Boolean simpleAuth) {
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values, return
        if (sd == null) {
            return AgentAPI.INVALID_SESSIONDEF;
        }

        if (rcd == null) {
            return AgentAPI.INVALID_RESCTXDEF;
        }
        if (rd == null) {
            return AgentAPI.INVALID_REALMDEF;
        }
        if (al == null) {
            return AgentAPI.INVALID_ATTRLIST;
        }

        try {
            // convert all javaagent objects to SmAgentApi objects
            SmUserAgentDef sduad = new SmUserAgentDef (clientIp);
            SmResourceContextDef resourceDef = new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action );

            SmRealmDef _rd = new SmRealmDef (rd.name, rd.oid, rd.domOid,
                    rd.credentials, rd.formLocation);

            SmServiceSession ssd = new SmServiceSession (sd.idleTimeout,
                    sd.maxTimeout, sd.currentServerTime, sd.sessionStartTime,
                    sd.sessionLastTime, sd.id, sd.spec);

            // Retrieve all end-user attributes from the service session.
            if ( sd instanceof ServiceSession ) {
               // End-user attributes come only from the ServiceSession subtype, as in authorizeEx.
               ssd.setAllEndUserAttributes (( ( ServiceSession ) sd ).getAllEndUserAttributes());
            }

            SmAuthorizationResult result = null;

            if (unResolvedVars == null && resolvedVars == null) {
                result = m_smAgentApiHandle.authorizeDLP (transactionId, sduad, resourceDef, _rd, ssd, sd.reason);
            }
            else if( unResolvedVars != null && resolvedVars != null) {
                result = m_smAgentApiHandle.authorizeDLP (transactionId, sduad, resourceDef, _rd, ssd, sd.reason,
                     unResolvedVars.toString (), resolvedVars.toString ());
                // The buffers are emptied after sending and refilled only on call-not-completed
                // (4), as in authorizeEx.
                unResolvedVars.delete (0, unResolvedVars.length ());
                resolvedVars.delete (0, resolvedVars.length ());
            }
            else {
                // we can't pass in null for one and a string value for the other parameter.
                // both must be null or allocated StringBuffer objects
                return AgentAPI.FAILURE;
            }


            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // On 4, al is left as the caller passed it; it is replaced only on a completed call.
            if( result.isCallNotCompleted() ){
                returnValue = AgentAPI.UNRESOLVED;
                // copy un/resolved variables into string buffers
                if (unResolvedVars != null && resolvedVars != null ) {
                    unResolvedVars.append (result.getUnresolvedVariables ());
                    resolvedVars.append (result.getResolvedVariables ());
                }
            }
            else {
                // set any response attributes here
                fillLegacyAttributesFromResponse(result.getAttributeList(), al);

                if( result.isSuccess() ){
                    returnValue = AgentAPI.YES;
                }
                else {
                    returnValue = AgentAPI.NO;
                }
            }


        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "authorizeDLPEx",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;
    }

    // **** Logout Method ****

    /**
     * Notifies the Policy Server that an authenticated user has logged out.
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param sd
     *            A pointer to a session which was updated by invoking the
     *            IsProtected or login methods. Must not be "null".
     * 
     * @return Returns ACTION, NOTACTION, or FAILURE
     */
    public int logout (String clientIp, SessionDef sd) {
        return logoutEx (clientIp, sd, null);
    }

    /**
     * Notifies the Policy Server that an authenticated user has logged out.
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param sd
     *            A pointer to a session which was updated by invoking the
     *            IsProtected or login methods. Must not be "null".
     * @param transactionId
     *            Log correlation based on the ID.
     * 
     * @return Returns ACTION, NOTACTION, or FAILURE
     */
    public int logoutEx (String clientIp, SessionDef sd,
            String transactionId) {
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values, return
        if (sd == null) {
            return AgentAPI.INVALID_SESSIONDEF;
        }

        try {
            // convert all javaagent objects to SmAgentApi objects
            SmUserAgentDef sduad = new SmUserAgentDef (clientIp);
            SmServiceSession ssd = new SmServiceSession (sd.idleTimeout,
                    sd.maxTimeout, sd.currentServerTime, sd.sessionStartTime,
                    sd.sessionLastTime, sd.id, sd.spec);
            // sd.reason goes with the logout request; sd itself is not updated from the result.
            SmAgentApiResult result = m_smAgentApiHandle.logout (transactionId,
                    sduad, ssd, sd.reason);

            // A null result maps to -1 through returnValue instead of an early return; the outcome
            // is the same.
            if (result == null) {
                // failure condition
                returnValue = AgentAPI.FAILURE;
            } else if (result.isSuccess()) {
                returnValue = AgentAPI.YES;
            }
            else {
                returnValue = AgentAPI.NO;
            }
        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "logoutEx",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;
    }

    // Audit Method

    /**
     * Queries the Policy Server to determine if a particular condition has
     * occurred based on a defined policy. The conditions may involve operations
     * other than authentication (such as access of a protected resource).
     * The session is updated from the response.
     * 
     * @param clientIp
     *            The IP address of the client. Must not be "null".
     * @param transactionId
     *            Log correlation based on the ID.
     * @param rcd
     *            The resource context. Must not be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. Must not be "null".
     * @param sd
     *            The session which was updated by invoking the IsProtected or
     *            login methods. Must not be "null".
     * 
     * @return Returns ACTION, NOTACTION, or FAILURE
     */
    public int audit (String clientIp, String transactionId, ResourceContextDef rcd,
            RealmDef rd, SessionDef sd) {
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values, return
        if (sd == null) {
            return AgentAPI.INVALID_SESSIONDEF;
        }

        if (rcd == null) {
            return AgentAPI.INVALID_RESCTXDEF;
        }
        if (rd == null) {
            return AgentAPI.INVALID_REALMDEF;
        }
        try {
            // convert all javaagent objects to SmAgentApi objects
            SmUserAgentDef sduad = new SmUserAgentDef (clientIp);
            SmResourceContextDef resourceDef = new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action );
            SmRealmDef _rd = new SmRealmDef (rd.name, rd.oid, rd.domOid,
                    rd.credentials, rd.formLocation);
            SmServiceSession ssd = new SmServiceSession (sd.idleTimeout,
                    sd.maxTimeout, sd.currentServerTime, sd.sessionStartTime,
                    sd.sessionLastTime, sd.id, sd.spec);

            SmAuditResult result = m_smAgentApiHandle.audit(transactionId, sduad, resourceDef, _rd, ssd);
            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // update the sess var
            fillLegacySessionDef(result.getSessionDef(), sd, result.getReason() );

            if (result.isSuccess()) {
                returnValue = AgentAPI.YES;
            }
            else {
                returnValue = AgentAPI.NO;
            }

        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "audit",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;
    }

    // **** Do Management ****
    /**
     * This group of functions controls the administration of the SiteMinder
     * Agent. The structures ManagementContextDef and AgentRequest are required
     * to use this function.
     * 
     * @param mc
     *            Holds the management context. Must not be "null".
     * @param al
     *            Receives the attributes of the response. Must not be "null".
     * 
     * @return Returns ACTION, NOTACTION, or FAILURE
     */
    public int doManagement (ManagementContextDef mc, AttributeList al) {
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values
        if (mc == null) {
            // -56 is used only here, for a null management context.
            return AgentAPI.INVALID_MGMTCTXDEF;
        }
        if (al == null) {
            return AgentAPI.INVALID_ATTRLIST;
        }

        try {
            SmAgentApiManagementResult result;

            // convert all javaagent objects to SmAgentApi objects
            SmManagementContextDef mcd = new SmManagementContextDef (mc.command, mc.data);

            result = m_smAgentApiHandle.doManagement (mcd);

            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // copy attribute list value to caller's AttributeList
            fillLegacyAttributesFromResponse(result.getAttributeList(), al);

            if (result.isSuccess()) {
                returnValue = AgentAPI.YES;
            }
            else {
                returnValue = AgentAPI.NO;
            }
        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "doManagement",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;

    }

    // **** SetAgentInstanceInfo method ****

    /**
     * This method establishes the agent-specific information required for agent
     * menegement. Typically, this information is acquired from the InitDef
     * structure, and must be set before invoking the DoManagement function.
     * 
     * @param aid
     *            An AgentInstanceDef reference containing data that describes
     *            the agent instance.
     * 
     * @return Returns ACTION, NOTACTION, or FAILURE
     */
    public int setAgentInstanceInfo (AgentInstanceDef aid) {
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values
        if (aid == null) {
            // -58 is used only here, for a null AgentInstanceDef.
            return AgentAPI.INVALID_AGENTINSTANCEDEF;
        }

        try {
            SmAgentApiManagementResult result;
            SmAgentInstanceDef aidDef = new SmAgentInstanceDef (
                    aid.getAgentProductType (), aid.getAgentProductVersion (),
                    aid.getAgentProductSubtype (), aid
                            .getAgentProductOStype (), aid.getAgentIdFile (),
                    aid.getACOName (), aid.getHCOName (), aid.getFIPSMode ());

            result = m_smAgentApiHandle.setAgentInstanceInfo (aidDef);

            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            if (result.isSuccess()) {
                returnValue = AgentAPI.YES;
            }
            else {
                returnValue = AgentAPI.NO;
            }

        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME,
                    "setAgentInstanceInfo",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;

    }

    // **** UpdateAttributes Method ****

    /**
     * Sends user attributes to the policy server.
     * 
     * @param clientIp
     *            The IP address of the client.
     * @param transactionId
     *            Log correlation based on the ID.
     * @param rcd
     *            The resource context. Must not be "null".
     * @param rd
     *            If the resource is protected this class represents the realm
     *            to which the resource belongs. Must not be "null".
     * @param sd
     *            The session of an authenticated user. Must not be NULL.
     * @param alIn
     *            The AttributeList containing attribute name value pairs.
     * @param alOut
     *            The AttributeList containing the response that the Policy
     *            Server needs to send to the user.
     * 
     * @return Returns ACTION, NOTACTION, or FAILURE
     */
    public int updateAttributes (String clientIp, String transactionId,
            ResourceContextDef rcd, RealmDef rd, SessionDef sd,
            AttributeList alIn, AttributeList alOut) {
        final String methodName = "updateAttributes"; //$NON-NLS-1$

        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values
        if (rcd == null) {
            return AgentAPI.INVALID_RESCTXDEF;
        }
        if (rd == null) {
            return AgentAPI.INVALID_REALMDEF;
        }
        if (sd == null) {
            return AgentAPI.INVALID_SESSIONDEF;
        }
        // A null input list and a null output list both give -55, so the code does not say which
        // one was missing.
        if (alIn == null) {
            return AgentAPI.INVALID_ATTRLIST;
        }
        if (alOut == null) {
            return AgentAPI.INVALID_ATTRLIST;
        }

        try {
            SmUserAgentDef sduad = new SmUserAgentDef (clientIp);
            SmResourceContextDef resourceDef = new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action );

            SmRealmDef _rd = new SmRealmDef (rd.name, rd.oid, rd.domOid,
                    rd.credentials, rd.formLocation);
            SmServiceSession ssd = new SmServiceSession (sd.idleTimeout,
                    sd.maxTimeout, sd.currentServerTime, sd.sessionStartTime,
                    sd.sessionLastTime, sd.id, sd.spec);

            List sattrs = new ArrayList();
            // Null entries in alIn are skipped, so the server can receive fewer attributes than
            // alIn counts, possibly none.
            for ( int x = 0; x < alIn.getAttributeCount(); x++ ) {
                Attribute a = alIn.getAttributeAt(x);

                if ( a != null ){
                    if (Util.isLogEnabled ()) {
                        Util.display (5, CLASS_NAME, methodName,
                            "Processing attribute for update id = " + a.id);
                    }
                    sattrs.add(new SmAttribute(a.id, a.ttl, a.flags, a.oid, a.value));
                }

            }

            SmAgentApiManagementResult result = m_smAgentApiHandle.updateAttributes (transactionId, sduad, resourceDef, _rd, ssd, sattrs);

            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // set the legacy attribute list
            // copy attribute list value to caller's AttributeList
            fillLegacyAttributesFromResponse(result.getAttributeList (), alOut);

            if (result.isSuccess()) {
                returnValue = AgentAPI.YES;
            }
            else {
                returnValue = AgentAPI.NO;
            }

        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME,
                    "updateAttributes",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;

    }

    // **** GetAgentConfig method ****

    /**
     * Retrieves the agent configuration object from the Policy Server. For
     * backwards compatibility only.
     * 
     * @param agentName
     *            Name of agent.
     * @param alOut
     *            Agent configuration data.
     * 
     * @return Returns ACTION, NOTACTION, or FAILURE
     */
    public int getAgentConfig (String agentName, AttributeList alOut) {
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values
        if (agentName == null) {
            // agentName cannot be null
            return AgentAPI.FAILURE;
        }
        if (alOut == null) {
            return AgentAPI.FAILURE;
        }

        try {
            SmAgentApiManagementResult result = m_smAgentApiHandle.getAgentConfig(agentName);

            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // set the legacy attribute list
            // copy attribute list value to caller's AttributeList
            fillLegacyAttributesFromResponse(result.getAttributeList (), alOut);

            if (result.isSuccess()) {
                returnValue = AgentAPI.YES;
            }
            else {
                returnValue = AgentAPI.NO;
            }

        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME,
                    "getAgentConfig",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;

    }

    // **** creates an SSO Token for inclusion of custom SSO Tokens ****

    /**
     * Creates a SSO token.
     * 
     * @param sdef
     *            session information , Including identtical user.
     * @param alIn
     *            attribute list, which is added to sso-token and can be used
     *            also as outbound header.
     * @param SSOTokenOut
     *            This function will append the sso token to this buffer.
     * 
     * @return Returns SUCCESS or FAILURE
     */
    public int createSSOToken (SessionDef sdef, AttributeList alIn,
            StringBuffer SSOTokenOut) {

        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values
        if (sdef == null) {
            return AgentAPI.INVALID_SESSIONDEF;
        }

        // The checks run in this order: handle (-3), sdef (-53), SSOTokenOut (-1), alIn (-55).
        if (SSOTokenOut == null) {
            return AgentAPI.FAILURE;
        }

        if ( alIn == null ){
            // this is another catch, this is a required argument.
            return AgentAPI.INVALID_ATTRLIST;
        }

        try {
            SmServiceSession sessionDef = new SmServiceSession(sdef.idleTimeout,
                sdef.maxTimeout, sdef.currentServerTime, sdef.sessionStartTime,
                sdef.sessionLastTime, sdef.id, sdef.spec);

            List sattrs = new ArrayList();
            for ( int x = 0; x < alIn.getAttributeCount(); x++ ) {
                Attribute a = alIn.getAttributeAt(x);

                if ( a != null ){
                    // Null entries are skipped, so an alIn holding only nulls yields a token
                    // request with no attributes.
                    sattrs.add(new SmAttribute(a.id, a.ttl, a.flags, a.oid, a.value));
                }
            }

            String result = m_smAgentApiHandle.createSSOToken(sessionDef, sattrs);

            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // The token is appended, not assigned, so the caller must pass an empty buffer to get
            // only the new token.
            SSOTokenOut.append ( result );

            // Success is 0 here, not 1 as in the policy calls.
            returnValue = AgentAPI.SUCCESS;

        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME,
                    "createSSOToken",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;
    }

    /**
     * Only ssotoken (-1) and alOut (-55) are required; tdes and token_out may be null, and their
     * outputs are then skipped.
     */
    public int decodeSSOToken (String ssotoken, TokenDescriptor tdes,AttributeList alOut, boolean validate, StringBuffer token_out) {

        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values

        if ( ssotoken == null ){
            // this is a required argument.
            return AgentAPI.FAILURE;
        }

        if (alOut == null) {
            return AgentAPI.INVALID_ATTRLIST;
        }

        try {
            SmTokenDescriptor result = m_smAgentApiHandle.decodeSSOToken(ssotoken, validate);

            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            List attrs = result.getAttributes ();

            if( attrs !=  null ){
                Iterator iter = attrs.iterator();

                // Unlike fillLegacyAttributesFromResponse, this adds to alOut without clearing it,
                // so attributes the caller put in it stay ahead of the decoded ones. Null entries
                // are skipped.
                while( iter.hasNext() ){
                    SmAttribute a = (SmAttribute) iter.next();
                    if ( a != null ){
                        alOut.addAttribute ( a.getId(), a.getTtl(), a.getFlags(), a.getOid(), a.getValue() );
                    }
                }
            }

            if( tdes != null ) {
                tdes.ver = result.getVersion();
                tdes.bThirdParty = result.isThirdParty();
            }

            // token_out is appended to only when the server returned an updated token; otherwise
            // it is left unchanged.
            if( token_out != null && result.getUpdatedToken() != null  ){
                token_out.append( result.getUpdatedToken() );
            }


            // Success is 0, as in createSSOToken.
            returnValue = AgentAPI.SUCCESS;

        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME,
                    "decodeSSOToken",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;
    }

    public int tunnel ( short vendorId, String clientIp, String transactionId,
           ResourceContextDef rcd, TunnelServiceRequest tsr,
           AttributeList al ) {

        // vendorId is not passed to the tunnel call.
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values
        if (tsr == null) {
            // tsr (-54) and al (-55) are required; rcd may be null and is passed on as null.
            return AgentAPI.INVALID_TSR;
        }
        if (al == null) {
            return AgentAPI.INVALID_ATTRLIST;
        }

        try {
            SmAgentApiServicesResult result;

            // convert all javaagent objects to SmAgentApi objects
            SmUserAgentDef uaDef = new SmUserAgentDef( clientIp );
            SmTunnelServiceRequest tsrDef = new SmTunnelServiceRequest ( tsr.library, tsr.function, tsr.parameter, tsr.data);

            SmResourceContextDef resourceDef = (rcd == null ? null
                    : new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action ));

            result = m_smAgentApiHandle.tunnel (transactionId, uaDef, resourceDef, tsrDef );

            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // copy attribute list value to caller's AttributeList
            fillLegacyAttributesFromResponse(result.getAttributeList(), al);

            if (result.isSuccess()) {
                returnValue = AgentAPI.YES;
            }
            else {
                returnValue = AgentAPI.NO;
            }
        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "tunnel",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;


    }

    /**
     * Any failure, including a null handle, returns -1 instead of -3.
     */
    public int getMaxTunnelBufSize() {
        try {
            // get max tunnel buffer size from the tli config
            return m_smAgentApiHandle.getTunnelBufferSize();
        } catch (Exception e) {
            // also covers an uninitialized handle
            return AgentAPI.FAILURE;
        }
    }

    public int transact ( int opCode, BinaryBuffer buffer ) {
        // Always returns -100 without touching the buffer.
        return -100;
    }

    public int getMaxTransactBufSize() {
        // A fixed 512 is added to the default TLI buffer size. This needs no initialised handle.
        return SmAgentTliBuffer.getDefaultBufferSize()+512;
    }


    /**
     * This function must be called to interrogate for session variables.
     *
     * @param sessionId
     *            The session identifier. Must not be "null".
     * @param rcd
     *            The resource context definition. May be "null".
     * @param requestAttributes
     *            An AttributeList of desired session data. Must not be "null".
     * @param responseAttributes
     *            An AttributeList containing results. Must not be "null".
     * 
     * @return Returns ACTION, NOTACTION, UNKNOWN or FAILURE
     */
    public int getSessionVariables (String sessionId,
            ResourceContextDef rcd,
            AttributeList requestAttributes, AttributeList responseAttributes){
        return getSessionVariablesEx(sessionId,rcd,requestAttributes,responseAttributes,null);
    }

    /**
     * This function must be called to interrogate for session variables.
     *
     * @param sessionId
     *            The session identifier. Must not be "null".
     * @param rcd
     *            The resource context definition. May be "null".
     * @param requestAttributes
     *            An AttributeList of desired session data. Must not be "null".
     * @param responseAttributes
     *            An AttributeList containing results. Must not be "null".
     * @param transactionId
     *            Log correlation based on the ID.
     *
     * @return Returns ACTION, NOTACTION, UNKNOWN or FAILURE
     */
    public int getSessionVariablesEx(String sessionId,
                                ResourceContextDef rcd,
                                AttributeList requestAttributes,
                                AttributeList responseAttributes,
                                String transactionId){
        int returnValue = AgentAPI.FAILURE;
        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }

        // check input values
        if ( sessionId == null) {
            return AgentAPI.INVALID_SESSIONID;
        }
        if (requestAttributes == null) {
            return AgentAPI.INVALID_ATTRLIST;
        }
        if (responseAttributes == null) {
            return AgentAPI.INVALID_ATTRLIST;
        }
        try {

            // convert all javaagent objects to SmAgentApi objects
            SmResourceContextDef resourceDef = (rcd == null ? null
                    : new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action ));

            List srAttrs = new Vector();
            // Null request entries are skipped before sending.
            for ( int x = 0; x < requestAttributes.getAttributeCount(); x++ ) {
                Attribute a = requestAttributes.getAttributeAt(x);

                if ( a != null ){
                    srAttrs.add(new SmAttribute(a.id, a.ttl, a.flags, a.oid, a.value));
                }
            }
            SmAgentApiSessionManagementResult result = m_smAgentApiHandle.getSessionVariables
                (transactionId,sessionId, resourceDef, srAttrs );

            if (result == null) {
                // failure condition
                return AgentAPI.FAILURE;
            }

            // The response list is replaced before the status is mapped, so it is also filled on
            // unresolved and failed results.
            fillLegacyAttributesFromResponse(result.getAttributeList (), responseAttributes);

            // Unresolved is tested before success and maps to 4.
            if (result.isUnresolved()) {
                returnValue = AgentAPI.UNRESOLVED;
            }
            else if (result.isSuccess()) {
                returnValue = AgentAPI.YES;
            }
            else {
                returnValue = AgentAPI.NO;
            }

        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "getSessionVariablesEx",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;
    }


    /**
     * This function must be called to set session variables.
     *
     * @param sessionId
     *            The session identifier. Must not be "null".
     * @param rcd
     *            The resource context definition. May be "null".
     * @param requestAttributes
     *            An AttributeList of session data to set. Must not be "null".
     * @param responseAttributes
     *            An AttributeList containing results. Must not be "null".
     *
     * @return Returns ACTION, NOTACTION, UNKNOWN or FAILURE
     */
    public int setSessionVariables (String sessionId,
            ResourceContextDef rcd,
            AttributeList requestAttributes, AttributeList responseAttributes){
        return setSessionVariablesEx(sessionId,rcd,requestAttributes,responseAttributes,null);
    }

    /**
     * This function must be called to set session variables.
     *
     * @param sessionId
     *            The session identifier. Must not be "null".
     * @param rcd
     *            The resource context definition. May be "null".
     * @param requestAttributes
     *            An AttributeList of session data to set. Must not be "null".
     * @param responseAttributes
     *            An AttributeList containing results. Must not be "null".
     * @param transactionId
     *            Log correlation based on the ID.
     *
     * @return Returns ACTION, NOTACTION, UNKNOWN or FAILURE
     */
    public int setSessionVariablesEx(String sessionId,
                                ResourceContextDef rcd,
                                AttributeList requestAttributes,
                                AttributeList responseAttributes,
                                String transactionId){
       int returnValue = AgentAPI.FAILURE;
       if (m_smAgentApiHandle == null) {
           // return failure
           return AgentAPI.NOCONNECTION;
       }

       // check input values
       if ( sessionId == null) {
           return AgentAPI.INVALID_SESSIONID;
       }
       if (requestAttributes == null) {
           return AgentAPI.INVALID_ATTRLIST;
       }
       if (responseAttributes == null) {
           return AgentAPI.INVALID_ATTRLIST;
       }
       try {

           // convert all javaagent objects to SmAgentApi objects
           SmResourceContextDef resourceDef = (rcd == null ? null
                   : new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action ));

           List srAttrs = new Vector();
           for ( int x = 0; x < requestAttributes.getAttributeCount(); x++ ) {
               Attribute a = requestAttributes.getAttributeAt(x);

               if ( a != null ){
                   srAttrs.add(new SmAttribute(a.id, a.ttl, a.flags, a.oid, a.value));
               }
           }
           SmAgentApiSessionManagementResult result = m_smAgentApiHandle.setSessionVariables
               (transactionId,sessionId, resourceDef, srAttrs );

           if (result == null) {
               // failure condition
               return AgentAPI.FAILURE;
           }

           // responseAttributes is replaced for every non-null result, whatever its status.
           fillLegacyAttributesFromResponse(result.getAttributeList (), responseAttributes);

           // Unresolved is tested before success and maps to 4.
           if (result.isUnresolved()) {
               returnValue = AgentAPI.UNRESOLVED;
           }
           else if (result.isSuccess()) {
               returnValue = AgentAPI.YES;
           }
           else {
               returnValue = AgentAPI.NO;
           }

       } catch (SmAgentApiException sme) {
           if (Util.isLogEnabled ()) {
               Util.display (2, CLASS_NAME, "setSessionVariablesEx",
                   "Failed: Reason: " + sme.getErrorCode ());
               sme.printStackTrace ();
           }
           returnValue = AgentAPI.FAILURE;
       }
       return returnValue;
   }


    /**
     * This function must be called to delete session variables.
     *
     * @param sessionId
     *            The session identifier. Must not be "null".
     * @param rcd
     *            The resource context definition. May be "null".
     * @param requestAttributes
     *            An AttributeList of session data to delete. Must not be "null".
     * @param responseAttributes
     *            An AttributeList containing results. Must not be "null".
     *
     * @return Returns ACTION, NOTACTION, UNKNOWN or FAILURE
     */
    public int delSessionVariables (String sessionId,
            ResourceContextDef rcd,
            AttributeList requestAttributes, AttributeList responseAttributes){
        return delSessionVariablesEx(sessionId,rcd,requestAttributes,responseAttributes,null);
    }

    /**
     * This function must be called to delete session variables.
     *
     * @param sessionId
     *            The session identifier. Must not be "null".
     * @param rcd
     *            The resource context definition. May be "null".
     * @param requestAttributes
     *            An AttributeList of session data to delete. Must not be "null".
     * @param responseAttributes
     *            An AttributeList containing results. Must not be "null".
     * @param transactionId
     *            Log correlation based on the ID.
     *
     * @return Returns ACTION, NOTACTION, UNKNOWN or FAILURE
     */
    public int delSessionVariablesEx(String sessionId,
                                ResourceContextDef rcd,
                                AttributeList requestAttributes,
                                AttributeList responseAttributes,
                                String transactionId){
       int returnValue = AgentAPI.FAILURE;
       if (m_smAgentApiHandle == null) {
           // return failure
           return AgentAPI.NOCONNECTION;
       }

       // check input values
       if ( sessionId == null) {
           return AgentAPI.INVALID_SESSIONID;
       }
       if (requestAttributes == null) {
           return AgentAPI.INVALID_ATTRLIST;
       }
       if (responseAttributes == null) {
           return AgentAPI.INVALID_ATTRLIST;
       }
       try {

           // convert all javaagent objects to SmAgentApi objects
           SmResourceContextDef resourceDef = (rcd == null ? null
                   : new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action ));

           List srAttrs = new Vector();
           for ( int x = 0; x < requestAttributes.getAttributeCount(); x++ ) {
               Attribute a = requestAttributes.getAttributeAt(x);

               if ( a != null ){
                   srAttrs.add(new SmAttribute(a.id, a.ttl, a.flags, a.oid, a.value));
               }
           }
           SmAgentApiSessionManagementResult result = m_smAgentApiHandle.delSessionVariables
               (transactionId, sessionId, resourceDef, srAttrs );

           if (result == null) {
               // failure condition
               return AgentAPI.FAILURE;
           }

           // responseAttributes is replaced for every non-null result, whatever its status.
           fillLegacyAttributesFromResponse(result.getAttributeList (), responseAttributes);

           // Unresolved is tested before success and maps to 4.
           if (result.isUnresolved()) {
               returnValue = AgentAPI.UNRESOLVED;
           }
           else if (result.isSuccess()) {
               returnValue = AgentAPI.YES;
           }
           else {
               returnValue = AgentAPI.NO;
           }

       } catch (SmAgentApiException sme) {
           if (Util.isLogEnabled ()) {
               Util.display (2, CLASS_NAME, "delSessionVariablesEx",
                   "Failed: Reason: " + sme.getErrorCode ());
               sme.printStackTrace ();
           }
           returnValue = AgentAPI.FAILURE;
       }
       return returnValue;
   }

    /**
     * This function must be called to create hash values from cert files.
     * 
     * @param cert
     *            Points to the binary certificate buffer.
     * @param hash
     *            A buffer that receives the sha1 hash. Must not be "null".
     * 
     * @return This method returns SUCCESS or FAILURE
     */

    public int makeCertificateHash (BinaryBuffer cert, BinaryBuffer hash) {

        // This works without a handle, so it needs no init and never returns -3.
        if (cert == null || hash == null) {
            return AgentAPI.FAILURE;
        }

        try {
            // hash.buff is replaced with the new digest; cert is not changed.
            hash.buff = SmCryptoProvider.digest (cert.buff, "SHA-1"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException nsae) {
            // Only a missing SHA-1 provider maps to -1; other runtime exceptions propagate to the
            // caller.
            return AgentAPI.FAILURE;
        }

        return AgentAPI.SUCCESS;

    }

    /**
     * Verifies if the user credentials are correct.
     * 
     * @param clientIp
     *            The IP address of the client.
     * @param rcd
     *            The resource to which access is attempted. Must not be "null".
     * @param rd
     *            Used to identify the protected resource that some validating
     *            methods verify, validate. Must not be "null".
     * @param uc
     *            The credentials of the use who is logging in. Must not be
     *            "null".
     * @param al
     *            The AttributeList that will contain any new attributes
     *            received upon successful authentication.
     * @param authReason
     *            The reulst of the authentication attempt. Must not be "null".
     * 
     * @return This method returns ALREADYLOGGEDIN, SUCCESS, NOTACTION or
     *         FAILURE
     */

    public int verifyCredentials(String clientIp, ResourceContextDef rcd,
        RealmDef rd, UserCredentials uc, AttributeList al, AuthReasonDef authReason) {
        // Passes a null transaction id.
        return verifyCredentialsEx(clientIp, rcd, rd, uc, al, null, authReason);
    }

    /**
     * Verifies if the user credentials are correct.
     *
     * @param clientIp
     *            The IP address of the client.
     * @param rcd
     *            The resource to which access is attempted. Must not be "null".
     * @param rd
     *            Used to identify the protected resource that some validating
     *            methods verify, validate. Must not be "null".
     * @param uc
     *            The credentials of the use who is logging in. Must not be
     *            "null".
     * @param al
     *            The AttributeList that will contain any new attributes
     *            received upon successful authentication.
     * @param transactionId
     *            Log correlation based on the ID.
     * @param authReason
     *            The reulst of the authentication attempt. Must not be "null".
     *
     * @return This method returns ALREADYLOGGEDIN, SUCCESS, NOTACTION or
     *         FAILURE
     */
    protected int verifyCredentialsEx(
        String clientIp,
        ResourceContextDef rcd,
        RealmDef rd,
        UserCredentials uc,
        AttributeList al,
        String transactionId,
        AuthReasonDef authReason) {

        int returnValue = AgentAPI.FAILURE;

        if (m_smAgentApiHandle == null) {
            // return failure
            return AgentAPI.NOCONNECTION;
        }


        // check input values, return
        if (rcd == null) {
            return AgentAPI.INVALID_RESCTXDEF;
        }

        if (rd == null) {
            return AgentAPI.INVALID_REALMDEF;
        }

        if (uc == null) {
            return AgentAPI.INVALID_USERCREDS;
        }


        if( al == null ){
            return AgentAPI.INVALID_ATTRLIST;
        }

        if( authReason == null ){
            return AgentAPI.INVALID_AUTHREASONDEF;
        }


        try {
            // convert all javaagent objects to SmAgentApi objects
            SmUserAgentDef sduad = new SmUserAgentDef (clientIp);
            SmResourceContextDef resourceDef = new SmResourceContextDef (rcd.agent, rcd.server, rcd.resource, rcd.action );

            SmRealmDef _rd = new SmRealmDef (rd.name, rd.oid, rd.domOid,rd.credentials, rd.formLocation);

            SmUserCredentials smuc = new SmUserCredentials (uc.name, uc.password, uc.certUserDN, uc.certIssuerDN, uc.certBinary);

            SmVerifyCredsResult result = null;

            result = m_smAgentApiHandle.verifyCredentials(transactionId, sduad,
                resourceDef, _rd, smuc, uc.reason);

            if( result == null ){
                // failure condition
                return AgentAPI.FAILURE;
            }

            // copy attributes from the response into the caller's attributes
            fillLegacyAttributesFromResponse(result.getAttributeList(), al);

            // set the authReason reason
            authReason.reason = result.getReason();

            // Call-not-completed is tested before success and maps to 3, as in loginAdv.
            if( result.isCallNotCompleted() ){
                returnValue = AgentAPI.CHALLENGE;
            }
            else if( result.isSuccess() ){
                returnValue = AgentAPI.YES;
            } else {
                // verification failed
                returnValue = AgentAPI.NO;
            }
        } catch (SmAgentApiException sme) {
            if (Util.isLogEnabled ()) {
                Util.display (2, CLASS_NAME, "verifyCredentialsEx",
                    "Failed: Reason: " + sme.getErrorCode ());
                sme.printStackTrace ();
            }

            // On an exception, al and authReason keep whatever the caller passed in.
            returnValue = AgentAPI.FAILURE;
        }
        return returnValue;
    }

    // **** UTILITY function section ****

    //
    // copies the SDK response attributes into the
    // caller provided legacy AttributeList
    //
    private void fillLegacyAttributesFromResponse(
            List responseAttributes,
            AttributeList legacyAttributes ){

        final String methodName = "fillLegacyAttributesFromResponse"; //$NON-NLS-1$

        // A null target is logged and skipped rather than thrown, which keeps the caller's status
        // mapping going. Public callers check their output list for null before they get here.
        if( legacyAttributes == null ){
            // we can't set within a null attribute list.
            // ignore this error, don't throw exceptions. Log a warning.
            Util.display (3, CLASS_NAME, methodName,
                    "Null legacy attribute list passed in, ignoring setting legacy attributes");
            return;
        }

        // get rid of all existing legacy attibutes, we may be dealing
        // with a shared class instance
        legacyAttributes.removeAllAttributes ();

        if ( (responseAttributes == null) || (responseAttributes.size() == 0 )) {
            Util.display (4, CLASS_NAME, methodName,
                    "No response attributes received, ignoring setting legacy attributes");
            return;
        }

        Iterator iter  = responseAttributes.iterator();

        while( iter.hasNext() ){
            SmAttribute a = (SmAttribute) iter.next();
            // Null entries in the response are skipped with a warning, so the legacy list can be
            // shorter than the response list.
            if ( a != null ){
                if (Util.isLogEnabled ()) {
                    Util.display (5, CLASS_NAME, methodName,
                            "Filling legacy attribute list with id = " + a.getId() );
                }
                legacyAttributes.addAttribute( a.getId(), a.getTtl(), a.getFlags(), a.getOid(), a.getValue() );
            } else {
                Util.display (3, CLASS_NAME, methodName,
                        "Found null response attribute in response attribute list");
            }
        }


    }
    //
    // converts from main type of session def used from agentapi sdk to the
    // original javaagent def
    //
    private void fillLegacySessionDef( SmSessionDef sdef, SessionDef oldDef, int reason ) {

        // A null session def leaves oldDef untouched, including its reason, so the caller's
        // SessionDef keeps its previous state. oldDef must be non-null; every caller checks sd
        // first.
        if( sdef != null){

            oldDef.idleTimeout = sdef.getIdleTimeout();
            oldDef.maxTimeout = sdef.getMaxTimeout();
            oldDef.currentServerTime =  sdef.getCurrentServerTime();
            oldDef.sessionStartTime = sdef.getSessionStartTime();
            oldDef.sessionLastTime = sdef.getSessionLastTime();
            oldDef.id = sdef.getId();
            oldDef.spec = sdef.getSpec();
            oldDef.reason = reason;

            // Set the session list.  Make sure the reference is copied in
            // case we have a "SmServiceSession".

            if ( ( oldDef instanceof ServiceSession ) && ( sdef instanceof SmServiceSession ) ) {
               ( (ServiceSession) oldDef).setAllEndUserAttributes( ( (SmServiceSession) sdef).getAllEndUserAttributes() );
            }
        }
    }

}
