/*
 * Sends management, attribute-refresh and configuration requests to a server as TLI packets over
 * one shared connection, and creates and reads encrypted single-sign-on tokens. Each public method
 * first checks that the connection exists and is open, then builds a request packet, passes it to
 * processRequest, checks the reply with validateResponse, and walks the reply attributes into a
 * result object. doManagement is the only place that stores the raw current, next, last and static
 * keys and their derived FIPS keys, and it stamps m_keyTimestamp each time. createSSOToken and
 * decodeSSOToken call doManagement with command 1 whenever that stamp is more than 30 seconds old,
 * and only then call encrypt or decrypt, which read the stored keys. Key fields and the agent
 * instance definition are plain instance state shared by every call on this object.
 */
package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiAttributeConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProvider;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.crypto.SmSecureRandom;
import com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliAttributeIds;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;
import com.talbevel.util.AesCryptoProviderString;
import com.talbevel.util.DeriveKey;
import com.talbevel.util.Fips140Mode;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Implementation of the {@link SmAgentApiManagement} interface.
 */
public class SmAgentApiManagementImpl implements SmAgentApiManagement, SmAgentApiConstants, SmManagementCommands, SmTokenFields {

    /**
     * Passed as the class tag to every Util.display call so log lines can be traced to this class.
     */
    private static final String CLASS_NAME = "SmAgentApiManagementImpl";    // for logging

    /**
     * Every exception message in this class is looked up by an "M_..." key in this bundle;
     * ResourceBundle.getString throws MissingResourceException for an absent key, and that
     * exception would surface at the throw site instead of the intended one.
     */
    private static final String MESSAGES_CLASSNAME = SmManagementMessages.getName();
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    /**
     * Sent as the SmAgentTli_ConfigType value by getAgentConfig; HOST_CONFIGURATION_TYPE below
     * plays the same role for getHostConfig.
     */
    private static final String AGENT_CONFIGURATION_TYPE    = "agent";
    private static final String HOST_CONFIGURATION_TYPE     = "host";

    /**
     * A one-character string holding the control character 0x03, used with String.split in
     * getConfigData to break one config value into several; as a regex it matches only that
     * literal character.
     */
    private static final String MULTIVAL_SEPARATOR = Character.toString((char)0x03);

    /**
     * Compared with the age in seconds of m_keyTimestamp by areKeysStale. Because m_keyTimestamp
     * starts at 0, the first token call on a new object always finds the keys stale and fetches
     * them.
     */
    private static final int    STALE_KEY_TIME      = 30;   // seconds

    /**
     * Supplied once by the constructor and never replaced; when it is null or closed, every public
     * method throws SmAgentApiNotInitializedException with code -3 before doing anything else.
     */
    private SmAgentApiConnection    m_connection;

    // Cipher keys
    private byte[]                  m_currentKey;
    /**
     * The raw keys, m_currentKey included, are assigned only inside doManagement, and only when
     * the reply type is 2; until then they stay null, and encrypt and decrypt fall back from the
     * current key to the static one.
     */
    private byte[]                  m_nextKey;
    private byte[]                  m_lastKey;
    private byte[]                  m_staticKey;
    /**
     * Seconds since the epoch, narrowed to int; reset whenever a key update or a management
     * timestamp attribute arrives, which restarts the 30-second staleness window.
     */
    private int                     m_keyTimestamp;
    /**
     * Set by setAgentInstanceInfo; while it is null, doManagement sends no agent instance GUID
     * attribute at all.
     */
    private SmAgentInstanceDef      m_agentInstanceDef = null;

    // FIPS cipher keys
    private byte[]                  m_currentFipsKey;	//for FIPS compliance
    /**
     * Each FIPS key is derived by DeriveKey.Fips140 as 48 bytes from the matching raw key at the
     * moment that raw key is stored; encrypt and decrypt use these instead of the raw keys when
     * FIPS mode is wanted.
     */
    private byte[]                  m_nextFipsKey;
    private byte[]                  m_lastFipsKey;
    private byte[]                  m_staticFipsKey;

    /**
     * The connection is only stored here; it is not checked until a method is called, so a null
     * connection is accepted now and rejected later with code -3.
     */
    public SmAgentApiManagementImpl (SmAgentApiConnection connection) {
        m_connection = connection;
    }

    /**
     * @see SmAgentApiManagement#doManagement
     */
    public SmAgentApiManagementResult doManagement ( SmManagementContextDef managementContextDef )
        throws SmAgentApiManagementException,
               SmAgentApiConnectionException,
               SmAgentApiNotInitializedException {
        // Builds a type-7 packet from the command and data, sends it, and reads back new keys, a
        // new connection timestamp and a reply data string. Key and timestamp attributes change
        // this object's state even when the caller ignores the returned result.
        final String methodName = "doManagement";

        int    code;

        // The connection is checked before the context, so a closed connection reports -3 even
        // when the context is also missing.
        if ((m_connection == null) || (m_connection.isClosed())){
            // invalid connection
            Util.display(2, CLASS_NAME, methodName, "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(-3,
                                                       c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }
        // Only null data is rejected; an empty string passes, which is what the key refresh in
        // createSSOToken and decodeSSOToken sends.
        if ((managementContextDef == null) || (managementContextDef.getData() == null)) {
            // missing mgmt data
            Util.display(2, CLASS_NAME, methodName, "Missing managementContextDef/Data");
            throw new SmAgentApiManagementException(-4,
                                                    c_bundle.getString("M_INVALID_MANAGEMENT_CONTEXT"));
        }

        // initialize the TLI packet
        SmAgentTliPacket request = new SmAgentTliPacket();
        // The packet type is set before any attribute; the reply's type later decides success.
        request.setType(7);

        // Stays false unless the reply type is 2; a type-3 reply still returns a result, just with
        // success false.
        boolean success = false;
        try {
            // generate the request packet

            if(m_agentInstanceDef != null){
                // A null or empty GUID is sent as the literal "unknown", so once an instance
                // definition is set the GUID attribute is always present.
                if (m_agentInstanceDef.getAgentGuid() == null || m_agentInstanceDef.getAgentGuid().equals("")){
                  request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_GUID, "unknown".getBytes("UTF-8"));
                }else {
                  request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_GUID, m_agentInstanceDef.getAgentGuid().getBytes("UTF-8"));
                }
            }
            
            // The connection keeps its timestamp in milliseconds but the wire carries whole
            // seconds; for example, 5000 ms is sent as "5".
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_ManagementTimestamp, String.valueOf(m_connection.getTimestamp()/1000).getBytes("UTF-8"));
            // The local clock is sent in whole seconds using integer division, so 1999 ms becomes
            // "1".
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentTimestamp, String.valueOf(System.currentTimeMillis()/1000).getBytes("UTF-8"));
            
            // The timezone attribute always carries "0"; nothing here computes a real offset.
            int timezone = 0;
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentTimezone, String.valueOf(timezone).getBytes("UTF-8"));
            
            // Sends "128", the same fixed value getCipherStrength passes to the RC2 provider.
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentCipherStrength, String.valueOf(getCipherStrength()).getBytes("UTF-8"));

            // The command is kept so that any ManagementData reply can be wrapped in a context
            // that carries the same command.
            int command = managementContextDef.getCommand();
            if (Util.isLogEnabled()) {
            	Util.display(5, CLASS_NAME, methodName, "Adding request packet mgmt command = " + command);
            }  
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_ManagementCommand, String.valueOf(command).getBytes("UTF-8"));

            if (Util.isLogEnabled()) {
            	Util.display(5, CLASS_NAME, methodName, "Adding request packet mgmt data = " + managementContextDef.getData());
            }
            // The request data is encoded as UTF-8; the reply data is decoded the same way below.
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_ManagementData, managementContextDef.getData().getBytes("UTF-8"));
            
            // processRequest reports its status through this one-element array; validateResponse
            // reads element 0.
            int[] status = new int[1];
            SmAgentTliPacket response = (SmAgentTliPacket) m_connection.processRequest(request, status);
            
            // After this call returns, the status is 0, the response is non-null and its type is 2
            // or 3; every other outcome has already thrown.
            validateResponse(status, response);

            // set response status
            SmManagementContextDef managementContext = null;
            List responseAttributes = response.getAttributes();
            List resultAttributes = new ArrayList();
            // The reply type is read once; every key case below and the final success flag depend
            // on it being 2.
            code = response.getType();

            // A null attribute list skips the loop, so the result has no attributes and a null
            // context.
            if (responseAttributes != null && responseAttributes.size() >= 0) {
                Iterator it = responseAttributes.iterator();
                while (it.hasNext()){
                    SmAttribute responseAttribute = (SmAttribute) it.next();
                    // Null entries in the reply are skipped without being logged.
                    if (responseAttribute == null) {
                        continue;
                    }
                    switch (responseAttribute.getId()) {

                        case (SmAgentTliAttributeIds.SmAgentTli_ManagementData):
                            // If the reply holds several data attributes, the last one wins,
                            // because each creates a new context.
                            managementContext = new SmManagementContextDef(command, new String(responseAttribute.getValue(), "UTF-8")); 
                            break;

                        case (SmAgentTliAttributeIds.SmAgentTli_Management_AgentKeyUpdate_Next):
                            // The key is stored only for a type-2 reply, but the attribute is
                            // added to the result either way, so callers can see keys that were
                            // not applied.
                            if (code == 2) {
                                m_nextKey = responseAttribute.getValue();
                                // The derived key is always 48 bytes long and is built from the
                                // full raw key; the other derivation inputs are null or zero.
                                m_nextFipsKey = DeriveKey.Fips140(DeriveKey.DerivationType.FIPS140_AGENTKEYS, 48, m_nextKey, m_nextKey.length,
                                        null, 0, null, 0, null, 0);
                                // Storing a key restarts the staleness window, so areKeysStale
                                // stays false for the next 30 seconds.
                                m_keyTimestamp = (int)(System.currentTimeMillis()/1000);
                            }
                            else {
                                Util.display(3, CLASS_NAME, methodName, "Next key update not set since TLI response failed");
                            }
                            resultAttributes.add(responseAttribute);
                            break;

                        case (SmAgentTliAttributeIds.SmAgentTli_Management_AgentKeyUpdate_Last):
                            // Same pattern as the next key: applied and re-stamped only on type 2,
                            // logged otherwise, returned in both cases.
                            if (code == 2) {
                                m_lastKey = responseAttribute.getValue();
                                m_lastFipsKey = DeriveKey.Fips140(DeriveKey.DerivationType.FIPS140_AGENTKEYS, 48, m_lastKey, m_lastKey.length,
                                        null, 0, null, 0, null, 0);
                                m_keyTimestamp = (int)(System.currentTimeMillis()/1000);
                            }
                            else {
                                Util.display(3, CLASS_NAME, methodName, "last key update not set since TLI response failed");
                            }
                            resultAttributes.add(responseAttribute);
                            break;

                        case (SmAgentTliAttributeIds.SmAgentTli_Management_AgentKeyUpdate_Current):
                            // The current key is the first key encrypt and decrypt try, so this
                            // assignment decides which key new tokens are made with.
                            if (code == 2) {
                                m_currentKey = responseAttribute.getValue();
                                m_currentFipsKey = DeriveKey.Fips140(DeriveKey.DerivationType.FIPS140_AGENTKEYS, 48, m_currentKey, m_currentKey.length,
                                        null, 0, null, 0, null, 0);
                                m_keyTimestamp = (int)(System.currentTimeMillis()/1000);
                            }
                            else {
                                Util.display(3, CLASS_NAME, methodName, "Current key update not set since TLI response failed");
                            }
                            resultAttributes.add(responseAttribute);
                            break;

                        case (SmAgentTliAttributeIds.SmAgentTli_Management_AgentKeyUpdate_Persistent):
                            // The static key is the fallback when no current key is held; on a
                            // non-2 reply it is ignored without a log line, but the attribute is
                            // still returned.
                            if (code == 2) {
                                m_staticKey = responseAttribute.getValue();
                                m_staticFipsKey = DeriveKey.Fips140(DeriveKey.DerivationType.FIPS140_AGENTKEYS, 48, m_staticKey, m_staticKey.length,
                                        null, 0, null, 0, null, 0);
                                m_keyTimestamp = (int)(System.currentTimeMillis()/1000);
                            }
                            resultAttributes.add(responseAttribute);
                            break;

                        // This attribute is consumed here and not added to the caller's result
                        // list.
                        case (SmAgentTliAttributeIds.SmAgentTli_ManagementTimestamp):
                            // update the connection timestamp
                            long newConnTimestamp;
                            try {
                                // A non-numeric timestamp aborts the whole call with -1; any keys
                                // already stored from earlier attributes in the same reply stay
                                // stored.
                                newConnTimestamp = Long.parseLong(new String(responseAttribute.getValue(), "UTF-8"));
                            }
                            catch (NumberFormatException e) {
                                Util.display(2, CLASS_NAME, methodName, "Format exception parsing new timestamp");
                                throw new SmAgentApiManagementException(-1,
                                                                        c_bundle.getString("M_INVALID_ATTRIBUTE"), e);
                            }
                            // The reply carries seconds and the connection stores milliseconds, so
                            // "5" becomes 5000, matching the division by 1000 used when sending.
                            m_connection.setTimestamp(newConnTimestamp*1000);
                            // A timestamp update also counts as fresh keys for areKeysStale, even
                            // when no key attribute came with it.
                            m_keyTimestamp = (int) (System.currentTimeMillis()/1000);
                            break;

                        // Any attribute id not handled above is passed to the caller unchanged.
                        default:
                            // return all other attributes

                            resultAttributes.add(responseAttribute);
                            break;
                    }
                }
            }

            // Only type 2 counts as success; validateResponse has already limited the type to 2 or
            // 3.
            if (code == 2) {
                success = true;
            }
            else if (managementContext != null) {
                // Both branches only log; the result is still returned, with success false.
                Util.display(3, CLASS_NAME, methodName, "Did not get TLI response accept for command " + managementContext.getCommand() + ", received instead " + code);
            }
            else {
                Util.display(3, CLASS_NAME, methodName, "Did not get TLI response, Mgmt Context is null, received" + code);
            }
            
            // managementContext is null when the reply carried no ManagementData attribute.
            return new SmAgentApiManagementResult(success, resultAttributes,
                                                                               managementContext);
        }
        catch (UnsupportedEncodingException e) {
            if (Util.isLogEnabled()) {
                Util.display(2, CLASS_NAME, methodName, "Unsupported encoding: " + e);
            }
            throw new SmAgentApiManagementException(e);
        }

    }

    /**
     * @see SmAgentApiManagement#setAgentInstanceInfo
     */
    public SmAgentApiManagementResult setAgentInstanceInfo ( SmAgentInstanceDef agentInstanceDef )
        throws SmAgentApiManagementException,                                                   
               SmAgentApiConnectionException,
               SmAgentApiNotInitializedException {                                  
        // Stores the agent instance definition for later doManagement calls, processes it once
        // straight away, and schedules one more run on the connection's timer.
        final String methodName = "setAgentInstanceInfo";
        if ((m_connection == null) || (m_connection.isClosed())){                               
            // invalid connection
            Util.display(2, CLASS_NAME, methodName, "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(-3,
                                                       c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
            
        }

        // A null definition is rejected with -4; its fields are not checked here.
        if (agentInstanceDef == null) {
            Util.display(2, CLASS_NAME, methodName, "Missing AgentInstanceDef/Data");
            throw new SmAgentApiManagementException(-4, c_bundle.getString("M_INVALID_AGENT_INSTANCE"));
        }
            
        // The definition is stored before processing, so later doManagement calls send its GUID
        // even if the processing below throws.
        m_agentInstanceDef = agentInstanceDef;
        // The immediate run is synchronous, and its result is what this method returns.
        SmAgentApiManagementResult result = new SmAgentInstance(m_connection, m_agentInstanceDef).processAgentInstanceInfo();
        // A second, separate SmAgentInstance is given to the connection's timer with a delay of
        // getAIHI() seconds turned into milliseconds; for example, 60 becomes 60000. Every call
        // schedules another one.
        m_connection.getTimer().schedule(new SmAgentInstance(m_connection, m_agentInstanceDef), m_agentInstanceDef.getAIHI()*1000);
        return result;
    }


    /**
     * @see SmAgentApiManagement#updateAttributes
     */
    public SmAgentApiManagementResult updateAttributes ( String transactionId, SmUserAgentDef userAgentDef,
                                                         SmResourceContextDef resourceContextDef,
                                                         SmRealmDef realmDef,
                                                         SmSessionDef sessionDef,
                                                         List refreshAttributes )
        throws SmAgentApiManagementException,
               SmAgentApiConnectionException,
               SmAgentApiNotInitializedException {
        // Asks the server to refresh the listed attributes for one user session and returns what
        // it sent back, plus any reason code.
        final String methodName = "updateAttributes";
        // validate data
        if ((m_connection == null) || (m_connection.isClosed())) {
            // invalid connection
            Util.display(2, CLASS_NAME, methodName, "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(-3,
                                                       c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }
        else if ((userAgentDef == null) || (userAgentDef.getClientIpAddress() == null)) {
            Util.display(2, CLASS_NAME, methodName, "Invalid user agent data passed");
            //invalid user agent data
            throw new SmAgentApiManagementException(-4,
                                                    c_bundle.getString("M_INVALID_USER_AGENT"));
        }
        else if ((resourceContextDef == null)
                 || (resourceContextDef.getServer() == null)
                 || (resourceContextDef.getResource() == null)
                 || (resourceContextDef.getAction() == null)) {
            Util.display(2, CLASS_NAME, methodName, "Invalid RCD data passed");
            // invalid RCD data
            throw new SmAgentApiManagementException(-4,
                                                    c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        else if ((realmDef == null) || (realmDef.getOid() == null)) {
            Util.display(2, CLASS_NAME, methodName, "Invalid realmDef data passed");
            //invalid realm data
            throw new SmAgentApiManagementException(-4,
                                                    c_bundle.getString("M_INVALID_REALM"));
        }
        else if ((sessionDef == null)
                 || (sessionDef.getId() == null)
                 || (sessionDef.getSpec() == null)) {
            Util.display(2, CLASS_NAME, methodName, "Invalid sessionDef data passed");
            //invalid session data
            throw new SmAgentApiManagementException(-4,
                                                    c_bundle.getString("M_INVALID_SESSION"));
        }
        // A null list returns success without contacting the server, but only after all the checks
        // above; an empty list is still sent as a request with no OIDs.
        if (refreshAttributes == null) {
            Util.display(5, CLASS_NAME, methodName, "No attributes passed to update");
            return new SmAgentApiManagementResult(true);
        }

        // get agent name used for the update
        String agent = m_connection.getAgentName(resourceContextDef);
        if (agent == null) {
            Util.display(2, CLASS_NAME, methodName, "Invalid agent name");
            // invalid agent name
            throw new SmAgentApiManagementException(-4,
                                                    c_bundle.getString("M_INVALID_AGENT_NAME"));
        }

        // initialize the TLI packet
        SmAgentTliPacket request = new SmAgentTliPacket();
        // Type 6 marks the packet as an attribute update; the reply type is again judged by
        // validateResponse.
        request.setType(6);

        try {
            // build TLI packet
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_ClientIp, userAgentDef.getClientIpAddress().getBytes("UTF-8"));
            // The transaction id is optional and is left out entirely when null.
            if(transactionId!=null){
                request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_TransactionId, transactionId.getBytes("UTF-8"));
            }
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_DeviceName, agent.getBytes("UTF-8"));
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_Server, resourceContextDef.getServer().getBytes("UTF-8"));
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_Resource, resourceContextDef.getResource().getBytes("UTF-8"));
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_Action, resourceContextDef.getAction().getBytes("UTF-8"));
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_RealmOid, realmDef.getOid().getBytes("UTF-8"));
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_SessionId, sessionDef.getId().getBytes("UTF-8"));
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_SessionSpec, sessionDef.getSpec().getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            Util.display(2, CLASS_NAME, methodName, "Unsupported encoding creating TLI packet");
            throw new SmAgentApiManagementException(e);
        }


        // set the attributes to refresh
        Iterator it = refreshAttributes.iterator();
        while (it.hasNext()) {
            SmAttribute attr = (SmAttribute) it.next();
            // Null entries and entries without an OID are skipped, not rejected, so a list holding
            // only such entries sends a request with no OIDs.
            if ((attr == null) || (attr.getOid() == null)) {
                // skip null oid attribute
                Util.display(4, CLASS_NAME, methodName, "Ignoring null or empty OID attribute as part of the request");
                continue;
            }
            try {
            	if(Util.isLogEnabled()) {
            		Util.display(4, CLASS_NAME, methodName, "Request attribute update id = " + attr.getId());	
            	}    
                request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_UpdateAttrOid, attr.getOid().getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                Util.display(2, CLASS_NAME, methodName, "Unsupported encoding processing attribute");
                throw new SmAgentApiManagementException(e);
            }
        }

        // Stays 0 unless the reply carries a reason attribute.
        int reason = 0;

        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket) m_connection.processRequest(request, status);
        // A non-zero status, a null response, or a type other than 2 or 3 throws here, before the
        // reply is read.
        validateResponse(status, response);

        // process response
        int code = 0;
        List attributes = response.getAttributes();
        // A reply with no attribute list is an error here, whereas doManagement accepts one.
        if (attributes == null) {
            Util.display(2, CLASS_NAME, methodName, "No response attributes to process");
            throw new SmAgentApiManagementException(-1,
                                                    c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }


        // list of attributes updated
        List updatedAttributes = new ArrayList();

        // collect the updated attributes and the deny reason
        it = attributes.iterator();
        while (it.hasNext()) {
            SmAttribute responseAttribute = (SmAttribute) it.next();

            // Null entries in the reply are logged and skipped.
            if (responseAttribute == null) {
                Util.display(4, CLASS_NAME, methodName, "Ignoring null attribute from the PS");
                continue;
            }

            if(Util.isLogEnabled()) {
            	Util.display(4, CLASS_NAME, methodName, "Received response attribute id = " + responseAttribute.getId());	
            }
            
            if (responseAttribute.getId() == SmAgentTliAttributeIds.SmAgentTli_Reason) {
                // ByteBuffer reads the first four bytes big-endian; for example, bytes 00 00 01 02
                // give 258. A value shorter than four bytes makes ByteBuffer throw
                // BufferUnderflowException, and if several reason attributes arrive the last one
                // wins.
                reason = ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                continue;
            }
            // Every other reply attribute is treated as an updated value and returned in reply
            // order.
            updatedAttributes.add(responseAttribute);
        }

        // create return data
        boolean result = false;
        code = response.getType();
        // Type 2 is success; type 3 still returns the collected attributes and reason, with result
        // false.
        if (code == 2) {
            result = true;
        }

        return new SmAgentApiManagementResult(result, updatedAttributes, reason);
    }


    /**
     * @see SmAgentApiManagement#getAgentConfig
     */
    public SmAgentApiManagementResult getAgentConfig ( String agentConfigName )
        throws SmAgentApiManagementException,
               SmAgentApiConnectionException,
               SmAgentApiNotInitializedException {
        // Agent configuration is requested with type string "agent"; the boolean flag is passed
        // but getConfigData does not read it.
        return getConfigData(agentConfigName, AGENT_CONFIGURATION_TYPE, false);
    }


    /**
     * @see SmAgentApiManagement#getHostConfig
     */
    public SmAgentApiManagementResult getHostConfig ( String hostConfigName )
        throws SmAgentApiManagementException,
               SmAgentApiConnectionException,
               SmAgentApiNotInitializedException {

        // Same as getAgentConfig, with type string "host".
        return getConfigData(hostConfigName, HOST_CONFIGURATION_TYPE, true);
    }

    /**
     *
     * getConfigData(): Get Host / Agent configuration data.
     *
     * Parameters:
     *    configName    the name of the configuration,
     *    configType    configuration type ("agent" | "host"),
     *    getHostConfig true if host configuration is requested (not used)
     * 
     */
    private SmAgentApiManagementResult getConfigData ( String configName, String configType, boolean getHostConfig )
        throws SmAgentApiManagementException,
               SmAgentApiConnectionException,
               SmAgentApiNotInitializedException {
        // Fetches a named configuration and splits each returned name=value entry into one
        // attribute per value.
        final String methodName = "getConfigData";
        if ((m_connection == null) || (m_connection.isClosed())) {
            // invalid connection
            Util.display(2, CLASS_NAME, methodName, "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(-3,
                                                       c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }

        // Name and type are checked separately so each missing one has its own message; both use
        // -4.
        if (configName == null) {
            //no config name
            Util.display(2, CLASS_NAME, methodName, "Missing configuraton name");
            throw new SmAgentApiManagementException(-4,
                                                    c_bundle.getString("M_INVALID_CONFIG_NAME"));

        }
        if (configType == null) {
            //no config type
            Util.display(2, CLASS_NAME, methodName, "Missing configuration type");
            throw new SmAgentApiManagementException(-4,
                                                    c_bundle.getString("M_INVALID_CONFIG_TYPE"));
        }

        // initialize the TLI packet
        SmAgentTliPacket request = new SmAgentTliPacket();
        // Type 12 requests configuration; the config name travels under the ConfigData id, the
        // same id used for the entries in the reply.
        request.setType(12);

        try {
            // build TLI packet
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_ConfigType, configType.getBytes("UTF-8"));
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_ConfigData, configName.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            Util.display(2, CLASS_NAME, methodName, "Unsupported encoding processing config type or name");
            throw new SmAgentApiManagementException(e);
        }

        // process request
        int[] status = new int[1];
        // The same request and validation sequence as the other methods: status 0, non-null
        // packet, type 2 or 3.
        SmAgentTliPacket response = (SmAgentTliPacket) m_connection.processRequest(request, status);
        validateResponse(status, response);

        // process response
        List responseAttrs = response.getAttributes();
        // The attribute list is iterated directly; there is no null check for it here.
        Iterator it = responseAttrs.iterator();
        List resultAttrs = new ArrayList();
        while (it.hasNext()) {
            SmAttribute attr = (SmAttribute) it.next();
            // The log line decodes the value with the platform default charset, while parsing
            // below uses UTF-8, so logged text can differ for non-ASCII data.
            if (Util.isLogEnabled() && (attr != null) && (attr.getValue() != null)) {
            	Util.display(5, CLASS_NAME, methodName, "Processing TLI response attribute = " + new String(attr.getValue()));	
            }
            // One null attribute or value aborts the whole call with -1 and discards every entry
            // already parsed.
            if ((attr == null) || (attr.getValue() == null)) {
                // null attribute value
                Util.display(2, CLASS_NAME, methodName, "Response contained null or empty attribute");
                throw new SmAgentApiManagementException(-1,
                                                        c_bundle.getString("M_INVALID_ATTRIBUTE"));
            }

            // Attributes other than ConfigData are returned unchanged and in order.
            if (attr.getId() != SmAgentTliAttributeIds.SmAgentTli_ConfigData) {
                // add non-config data attributes to the list and continue
                resultAttrs.add(attr);
                continue;
            }

            // decode the config data name-value pairs
            String data = null;
            try {
                data = new String(attr.getValue(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                Util.display(2, CLASS_NAME, methodName, "Unsupported encoding parsing attribute value");
                throw new SmAgentApiManagementException(e);
            }

            try {
                // Only the first '=' splits name from value, so values may themselves contain '='.
                int nameEnd = data.indexOf("=");
                // An entry with no '=' is returned as a name with an empty value; for example,
                // "FOO" becomes "FOO=".
                if (nameEnd < 0) {
                    // name not found in data
                    data += "=";
                    resultAttrs.add(new SmAttribute(SmAgentTliAttributeIds.SmAgentTli_ConfigData, attr.getTtl(), attr.getFlags(),
                            attr.getOid(), data.getBytes("UTF-8")));
                }
                else {
                    // parse the attribute name and value
                    String name = data.substring(0, nameEnd);
                    if (Util.isLogEnabled()) {
                    	Util.display(5, CLASS_NAME, methodName, "Attribute name:" + name);
                    }
                    // String.split drops trailing empty strings but returns one empty element for
                    // an empty input, so "X=" yields one entry "X=", and "V=a" 0x03 "b" yields
                    // "V=a" and "V=b".
                    String[] allValues = data.substring(nameEnd+1).split(MULTIVAL_SEPARATOR);
                    // The prefix test ignores case; for a cluster name, only the first value keeps
                    // "name=" and the rest are returned bare, so "cluster_x=a" 0x03 "b" gives
                    // "cluster_x=a" and "b".
                    if (name.toLowerCase().startsWith("cluster_")) {
                        // cluster settings: only the first value carries the name
                        resultAttrs.add(new SmAttribute(SmAgentTliAttributeIds.SmAgentTli_ConfigData, attr.getTtl(), attr.getFlags(),
                                attr.getOid(), (name + "=" + allValues[0]).getBytes("UTF-8")));
                        // process each multi-value
                        addMultiValuesHelper(attr, allValues, 1, "", resultAttrs);
                    } else {
                        // process each multi-value
                        addMultiValuesHelper(attr, allValues, 0, name + "=", resultAttrs);
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
                Util.display(2, CLASS_NAME, methodName, "Unsupported encoding inserting value into SmAttribute");
                throw new SmAgentApiManagementException(e);
            }
        }

        // Create return result
        boolean result = false;
        int code = response.getType();
        // Type 2 means success; a type-3 reply still returns every parsed entry, with result
        // false.
        if (code == 2) {
            result = true;
        }

        return new SmAgentApiManagementResult(result, resultAttrs);
    }


    /**
     * @see SmAgentApiManagement#createSSOToken
     */
    public String createSSOToken ( SmSessionDef sessionDef, List attributes )
        throws SmAgentApiManagementException,
               SmAgentApiConnectionException,
               SmAgentApiNotInitializedException,
               SmCryptoProviderException {
        // Builds a tab-separated name=value token from the session and attribute list, placing
        // fields in random order after a random salt pair and a version field, then encrypts it.
        final String methodName = "createSSOToken";
        // The connection, session and list are checked before any key refresh, so bad input never
        // triggers a server call.
        if ((m_connection == null) || (m_connection.isClosed())) {
            // invalid connection
            Util.display(2, CLASS_NAME, methodName, "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(-3, c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }
        else if (sessionDef == null) {
            //no session
            Util.display(2, CLASS_NAME, methodName, "Missing session definition.");

            throw new SmAgentApiManagementException(-4,
                                                    c_bundle.getString("M_INVALID_SESSION"));
        }
        else if (attributes == null) {
            //no attribute list
            Util.display(2, CLASS_NAME, methodName, "Missing list of attributes.");

            throw new SmAgentApiManagementException(-4,
                                                    c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        // See if need to update stale keys first
        if (areKeysStale()) {
        	Util.display(4, CLASS_NAME, methodName, "Updating stale keys");
            // Command 1 with empty data is sent only to refresh keys; its result is ignored, but
            // its exceptions propagate and stop token creation. Keys change only if the reply type
            // is 2.
            doManagement(new SmManagementContextDef(1, "")); // Populate keys
        }

        // random salt name and value
        StringBuffer cookie = new StringBuffer();
        // The salt pair goes first, followed by the VER field; toHexString treats the ints as
        // unsigned, so 255 gives "ff" and -1 gives "ffffffff".
        int saltName = SmSecureRandom.nextInt();
        int saltValue = SmSecureRandom.nextInt();
        addCookieValue(cookie, Integer.toHexString(saltName), Integer.toHexString(saltValue));

        // version attribute
        addCookieValue(cookie, "VER", String.valueOf(SMSESSION_40_VERSION));

        // add the fields in random order
        boolean[] used = new boolean[NUM_SMIDENTITY_COOKIE_FIELDS];
        // Marks which field indices have been written so that each is emitted exactly once.
        Arrays.fill(used, false);
        int k = 0;
        // Runs once per field. The inner loop redraws until it finds an unused index, so every
        // index from 0 to NUM_SMIDENTITY_COOKIE_FIELDS - 1 is written once, in random order. An
        // index above 10 matches no case and adds nothing.
        while (k < NUM_SMIDENTITY_COOKIE_FIELDS) {
            int index;
            do {
                index = SmSecureRandom.nextInt(NUM_SMIDENTITY_COOKIE_FIELDS);
            } while (used[index]);
            switch (index) {
                // These four-argument forms use an empty default, so NAME, DN and IPADDRESS appear
                // as "NAME=" and so on when the list lacks the attribute.
                case 0:  addCookieValue(cookie, SmAgentApiAttributeConstants.ATTR_USERNAME, "NAME", attributes);                   break;
                case 1:  addCookieValue(cookie, SmAgentApiAttributeConstants.ATTR_USERDN, "DN", attributes);                    break;
                case 2:  addCookieValue(cookie, SmAgentApiAttributeConstants.ATTR_CLIENTIP, "IPADDRESS", attributes);             break;
                // The session id defaults to sessionDef's id, and SAVEID=NO is always written
                // directly after it.
                case 3:  addCookieValue(cookie, SmAgentApiAttributeConstants.ATTR_SESSIONID, "SRVSESSIONID", attributes, sessionDef.getId());
                	addCookieValue(cookie, "SAVEID",   "NO"); break;
                // The spec is written under SPC3; decodeSSOToken treats a non-empty SPC3 as a
                // third-party token.
                case 4:  addCookieValue(cookie, SmAgentApiAttributeConstants.ATTR_SESSIONSPEC, "SPC3", attributes, sessionDef.getSpec()); break;
                // Times and timeouts default to sessionDef's values as decimal strings when the
                // list does not supply them.
                case 5:  addCookieValue(cookie, SmAgentApiAttributeConstants.ATTR_STARTSESSIONTIME, "AUTHTIME", attributes, String.valueOf(sessionDef.getSessionStartTime())); break;
                // The last access time is always the current time in seconds; the attribute list
                // cannot override it.
                case 6:  addCookieValue(cookie, "LASTACCESSTIME", String.valueOf(System.currentTimeMillis()/1000)); break;
                case 7:  addCookieValue(cookie, SmAgentApiAttributeConstants.ATTR_MAXSESSIONTIMEOUT, "MAXTIMEOUT", attributes, String.valueOf(sessionDef.getMaxTimeout())); break;
                case 8:  addCookieValue(cookie, SmAgentApiAttributeConstants.ATTR_IDLESESSIONTIMEOUT, "IDLETIMEOUT", attributes, String.valueOf(sessionDef.getIdleTimeout())); break;
                // The zone defaults to "SM" when absent.
                case 9:  addCookieValue(cookie, SmAgentApiAttributeConstants.ATTR_SSOZONE, "SSOZONE", attributes, "SM");        break;
                // No default is used: addCookieValue never falls back for ATTR_SESSIONDOMAIN, so
                // TARGETH is left out when the list lacks it.
                case 10: addCookieValue(cookie, SmAgentApiAttributeConstants.ATTR_SESSIONDOMAIN, "TARGETH", attributes);              break;
            }
            used[index] = true;
            k++;
        }

        // Every field, the last one included, ends with a tab before the whole string is
        // encrypted.
        return encrypt(cookie.toString());
    }

    /**
     * @see SmAgentApiManagement#decodeSSOToken
     */
    public SmTokenDescriptor decodeSSOToken( String SSOToken, boolean bUpdate )
        throws SmAgentApiManagementException,
               SmAgentApiConnectionException,
               SmAgentApiNotInitializedException,
               SmCryptoProviderException {
        // Decrypts a token, parses its fields into attributes and a session, and with bUpdate also
        // returns a re-encrypted token carrying a new last access time.
        final String methodName = "decodeSSOToken";
        if ((m_connection == null) || (m_connection.isClosed())) {
            // invalid connection
            Util.display(2, CLASS_NAME, methodName, "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(-3,
                                                       c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }

        // A null token is rejected with -4; an empty one reaches decrypt.
        if (SSOToken == null) {
            //no sso token
            Util.display(2, CLASS_NAME, methodName, "Missing SSO token.");
            throw new SmAgentApiManagementException(-4,
                                                    c_bundle.getString("M_INVALID_SSO_TOKEN"));
        }
        
        if (Util.isLogEnabled()) {
        	Util.display(5, CLASS_NAME, methodName, "Decoding token length = " + SSOToken.length());
        }

        // See if need to update stale keys first
        if (areKeysStale()) {
        	Util.display(4, CLASS_NAME, methodName, "Updating stale keys");
            // The same key refresh as in createSSOToken runs before decryption, so a token made
            // with freshly rotated keys can still be read.
            doManagement(new SmManagementContextDef(1, "")); // Populate keys
            
            Util.display(5, CLASS_NAME, methodName, "Completed updating stale keys");
        }

        // A null result means no available key decrypted the token, and the call stops with -1.
        String cookie = decrypt(SSOToken);
        if (cookie == null) {
            throw new SmAgentApiManagementException(-1,
                                                    c_bundle.getString("M_FAILED_DECRYPT_TOKEN"));
        }

        //token fields:
        //VER: User's Session Version
        //SRVSESSIONID: Session ID
        //DN: User's DN
        //TARGETH: Target URL hash
        //SSOZONE: Target Zone
        //IPADDRESS: User's IP
        //AUTHTIME: Authentication Time
        //SPC3 or SRVSESSIONSPEC: SPEC
        //NAME: User's Universal Identifier
        //IDLETIMEOUT: Session Idle timeout
        //MAXTIMEOUT: Session Max timeout
        //LASTACCESSTIME: Last Access Time
        //Parse SSO token
        int version = -1;
        // Set only by SRVSESSIONSPEC or SPC3 fields; whichever of them comes later in the token
        // decides the final value.
        boolean bThirdParty = false;
        Vector attributes = new Vector();

        // SmTokenDescriptor data
        StringBuffer	updated = null;
        // -1 marks a numeric field that was absent from the token, and null marks an absent
        // string; these go into the SmSessionDef as they are.
        int             idleTimeout = -1;
        int             maxTimeout = -1;
        int             currentTime = -1;
        int             startTime = -1;
        int             lastTime = -1;
        String          sessionId = null;
        String          sessionSpec = null;
        String          lastAccessTime = null;

        if (bUpdate) {
            // The buffer exists only when updating; it is filled only in the LASTACCESSTIME
            // branch, so a token without that field gives an empty updated string.
            updated = new StringBuffer();
        }

        try {
            if (Util.isLogEnabled()) {
            	Util.display(5, CLASS_NAME, methodName, "Connection device name = " + m_connection.getHostName());
            }
            // The device name always comes first in the returned attributes and is taken from the
            // connection, not from the token.
            attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_DEVICENAME, m_connection.getHostName().getBytes("UTF-8")));

            // parse tokens
            cookie = cookie.trim();
            // Trimming removes the final tab that addCookieValue leaves, and split drops trailing
            // empty strings; consecutive tabs still produce an empty token, which has no '=' and
            // is rejected below.
            String[] tokens = cookie.split("\t");
            for (int k=0; k< tokens.length; k++){
                if (tokens[k] == null) {
                    throw new SmAgentApiManagementException(-1,
                                                            c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"));
                }

                // Each token must contain '=', otherwise the whole decode fails with -1.
                int index = tokens[k].indexOf("=");
                if (index < 0) {
                    throw new SmAgentApiManagementException(-1,
                                                            c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"));
                }
                // Names matched by none of the branches below, such as the salt pair and SAVEID,
                // are read but ignored.
                String name = tokens[k].substring(0, index);
                String value = tokens[k].substring(index + "=".length());
                
                if (name == null || value == null) {
                    throw new SmAgentApiManagementException(-1,
                                                            c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"));
                }

                // version
                if (name.equals("VER")) {
                    try {
                        // Numeric fields that fail to parse stop the decode with -1 and keep the
                        // NumberFormatException as the cause.
                        version = Integer.parseInt(value);
                    }
                    catch (NumberFormatException e) {
                        throw new SmAgentApiManagementException(-1,
                                                                c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"), e);
                    }
                }

                // dn
                else if (name.equals("DN")) {
                    attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_USERDN, value.getBytes("UTF-8")));
                }

                // session id
                else if (name.equals("SRVSESSIONID")) {
                    // Kept both as the session's id and as an attribute.
                    sessionId = value;
                    attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_SESSIONID, value.getBytes("UTF-8")));
                }

                //name
                else if (name.equals("NAME")) {
                    attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_USERNAME, value.getBytes("UTF-8")));
                }

                // ipaddress
                else if (name.equals("IPADDRESS")) {
                    attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_CLIENTIP, value.getBytes("UTF-8")));
                }

                // idle timeout
                else if (name.equals("IDLETIMEOUT")) {
                    try {
                        // Each timeout is kept twice: parsed into the session and as the original
                        // text in an attribute.
                        idleTimeout = Integer.parseInt(value);
                    }
                    catch (NumberFormatException e) {
                        throw new SmAgentApiManagementException(-1,
                                                                c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"), e);
                    }
                    attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_IDLESESSIONTIMEOUT, value.getBytes("UTF-8")));
                }

                // max timeout
                else if (name.equals("MAXTIMEOUT")) {
                    try {
                        maxTimeout = Integer.parseInt(value);
                    }
                    catch (NumberFormatException e) {
                        throw new SmAgentApiManagementException(-1,
                                                                c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"), e);
                    }
                    attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_MAXSESSIONTIMEOUT, value.getBytes("UTF-8")));
                }

                // start time
                else if (name.equals("AUTHTIME")) {
                    try {
                        // A start time that parses is kept as an int in seconds and as the
                        // original text.
                        startTime = Integer.parseInt(value);
                    }
                    catch (NumberFormatException e) {
                        throw new SmAgentApiManagementException(-1,
                                                                c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"), e);
                    }
                    attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_STARTSESSIONTIME, value.getBytes("UTF-8")));
                }

                // last access time
                else if (name.equals("LASTACCESSTIME")) {
                    try {
                        // The old value must parse even when it is about to be replaced.
                        lastTime = Integer.parseInt(value);

                        if (bUpdate) {
                            // adjust time if updating token
                            lastAccessTime = String.valueOf((System.currentTimeMillis())/1000);
                            // The new token is built by copying everything before this field,
                            // writing the new pair, then skipping the old pair and its tab. For
                            // example, "VER=4\tLASTACCESSTIME=100\tDN=x" at time 200 gives prefix
                            // length 6, skip end 6+14+1+3=24, length 29, and the tail from 25 is
                            // "DN=x".
                            int lastAccessToken = cookie.indexOf(name);							
                            updated.append(cookie.substring(0, lastAccessToken));

                            addCookieValue(updated, name, lastAccessTime);

                            int cookieLength = cookie.length();
                            int subStringLength = lastAccessToken + name.length() + "=".length() + value.length();
                            // When the field is last, the cookie length equals the skip end, so
                            // only an empty tail is appended and no separator tab is skipped.
                            if(cookieLength <= subStringLength) {
                                updated.append(cookie.substring(subStringLength));
                            } else {
                                updated.append(cookie.substring(subStringLength + "\t".length()));
                            }
                            
                            // The new time is reported both as the current time and as the
                            // last-session attribute; the session's last time keeps the old token
                            // value.
                            currentTime = Integer.parseInt(lastAccessTime);
                            attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_LASTSESSIONTIME, lastAccessTime.getBytes("UTF-8")));
                        }
                        else {
                            // Without an update, the current time and the last-session attribute
                            // both carry the token's own value.
                            currentTime = lastTime;
                            attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_LASTSESSIONTIME, value.getBytes("UTF-8")));
                        }
                    }
                    catch (NumberFormatException e) {
                        throw new SmAgentApiManagementException(-1,
                                                                c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"), e);
                    }
                }

                // spec
                else if (name.equals("SRVSESSIONSPEC")) {
                    // For SRVSESSIONSPEC, an empty value marks a third-party token and a non-empty
                    // value marks the opposite, which is the reverse of the SPC3 rule below.
                    if(value.equals("")) {
                        bThirdParty = true;
                    }
                    else {
                        bThirdParty = false;
                        sessionSpec = value;
                        attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_SESSIONSPEC, value.getBytes("UTF-8")));
                    }
                }

                else if (name.equals("SPC3")) {
                    // a non-empty SPC3 marks a third-party token
                    if(value.equals("")) {
                        // An empty SPC3 clears the third-party flag without recording a spec.
                        bThirdParty = false;
                    }
                    else {
                        bThirdParty = true;
                        sessionSpec = value;
                        attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_SESSIONSPEC, value.getBytes("UTF-8")));
                    }
                }

                // sso zone
                else if (name.equals("SSOZONE")) {
                    // The zone and target host are passed through as attributes without being read
                    // further.
                    attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_SSOZONE, value.getBytes("UTF-8")));
                }

                // target host
                else if (name.equals("TARGETH")) {
                    attributes.add(new SmAttribute(SmAgentApiAttributeConstants.ATTR_SESSIONDOMAIN, value.getBytes("UTF-8")));
                }

            }

            // Absent fields reach the session as -1 or null, as set at the top of the try block.
            SmSessionDef session = new SmSessionDef(idleTimeout, maxTimeout, currentTime, startTime, lastTime, sessionId, sessionSpec);
            if (Util.isLogEnabled()) {
            	Util.display(5, CLASS_NAME, methodName, "Setting version = " + version + ", thirdParty = " + bThirdParty);
            }
            // The updated token is encrypted with whichever current or static key encrypt selects
            // now, which can differ from the key that decrypted the input.
            return new SmTokenDescriptor(version, bThirdParty, bUpdate ? encrypt(updated.toString()) : null, session, attributes);
        }
        catch (UnsupportedEncodingException e) {
            // Wraps the UTF-8 encoding failure in the management exception, the same as the other
            // methods.
            throw new SmAgentApiManagementException(e);
        }

    }

    /**
     * Writes name=value followed by a tab; if any argument is null, it writes nothing and gives no
     * sign of it.
     */
    private static void addCookieValue(StringBuffer cookie, String name, String value) {
        if ((cookie != null) && (name != null) && (value != null)) {
            cookie.append(name).append("=").append(value).append("\t");
        }
    }

    /**
     * Uses an empty default, so a missing attribute still produces "name=" in the token.
     */
    private static void addCookieValue(StringBuffer cookie, int attrId, String name, List attributes) throws SmAgentApiManagementException {
        addCookieValue(cookie, attrId, name, attributes, "");
    }

    /**
     * Takes the value of the first attribute in the list whose id matches, falling back to
     * defaultValue, and writes it under the token field name.
     */
    private static void addCookieValue(StringBuffer cookie, int attrId, String name, List attributes,
            String defaultValue)
        throws SmAgentApiManagementException {
        // A null buffer, name or list writes nothing; this differs from a missing attribute, which
        // falls back to the default.
        if ((cookie == null) || (name == null) || (attributes == null)) {
            return;
        }

        String value = null;
        int k = 0;
        // The index advances only on skipped entries; the first match breaks out of the loop, so
        // later duplicates are ignored.
        while (k < attributes.size()) {
            SmAttribute attr = (SmAttribute) attributes.get(k);
            if ((attr == null) || (attrId != attr.getId())) {
                // skip null and not-matching attributes
                k++;
                continue;
            }

            try {
                value = new String(attr.getValue(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new SmAgentApiManagementException(e);
            }
            break;
        }

        if (value != null) {
            if ((SmAgentApiAttributeConstants.ATTR_CLIENTIP == attrId) && (value.startsWith("*"))) {
                // strip leading '*' from IP Address
                value = value.substring("*".length());
            }
        }

        if (value == null) {
            // Only the session domain has no fallback, so its field is left out instead of being
            // written empty.
            if(attrId != SmAgentApiAttributeConstants.ATTR_SESSIONDOMAIN) {
                value = defaultValue;
            }
        }

        // value is null here only for an absent session domain or a null default.
        if( null != value ) {
            addCookieValue(cookie, name, value);
        }
    }

    /**
     * areKeysStale
     *
     * Checks to see if the keys are stale based on a predefined time period (STALE_KEY_TIME).
     */
    private boolean areKeysStale() {
       // Seconds since the epoch, compared with the int timestamp in seconds set by doManagement.
       long currentTime = System.currentTimeMillis()/1000;

       // The comparison is strict: with a timestamp of 1000, time 1030 is still fresh and 1031 is
       // stale.
       if ((currentTime - m_keyTimestamp) > STALE_KEY_TIME) {
           //Keys are stale, update.
           return true;
       }

       return false;
    }

    /**
     * encrypt
     *
     * Encrypt the given string with the current key (or the static key if there is none),
     * using AES in FIPS mode and RC2/HmacSHA1 otherwise.
     *
     * @param sInput The string to be encrypted.
     * @return The encrypted string.
     */
    private String encrypt(String sInput) throws SmCryptoProviderException {
        // A null input returns null without touching any key.
        if (sInput == null) {
            return null;
        }

        byte[] key;

        //Create the correct cipher according to wanting FIPS compliant cipher or not.
        Fips140Mode fipsModeObj = Fips140Mode.getFips140ModeObject();
        // The mode is read on every call, so encrypt and decrypt follow whatever the global FIPS
        // setting is at that moment.
        if(fipsModeObj.wantFips()) {
        	   byte[] output;
        	   
        	   // The derived current key is preferred, and the derived static key is the only
        	   // fallback.
        	   key = m_currentFipsKey;
        	   if (key == null) {
        		   key = m_staticFipsKey;
        	   }

        	   // A new provider is built for every token from the chosen 48-byte key.
        	   AesCryptoProviderString aesCryptoProvider = new AesCryptoProviderString(key);
               
               try {
            	   byte[] inputBytes = sInput.getBytes("UTF-8");
            	   output = aesCryptoProvider.Encrypt(inputBytes, 0, inputBytes.length);
            	   // The ciphertext bytes are returned as a UTF-8 string, and decrypt turns the
            	   // string back into UTF-8 bytes, so the two methods must keep the same
            	   // conversion.
            	   return new String(output, "UTF-8");
               }
               catch (UnsupportedEncodingException e) {
                   throw new SmCryptoProviderException(e);
               }
               
        }
        else {
            // A provider is fetched for every call, and the raw keys are used in this mode.
            SmCryptoProvider provider = SmCryptoProvider.getInstance("RC2/HmacSHA1", null, true);
            key = m_currentKey;
            if (key == null) {
                key = m_staticKey;
            }

            // Locking the key array makes concurrent init calls on the same array object wait for
            // each other.
            synchronized (key) {
                // The same array is passed in both key positions, with strength 128 from
                // getCipherStrength.
                provider.init(key, key, null, getCipherStrength(), true);
            }

            byte[] output;
            
            try {
               // The UTF-8 conversion matches the one decrypt applies to its input.
               output = provider.encrypt(sInput.getBytes("UTF-8")); 
               return new String(output, "UTF-8"); 
            }
            catch (UnsupportedEncodingException e) {
               throw new SmCryptoProviderException(e);
            }
        }
    }

    /**
     * decrypt
     *
     * Decrypt the given string with the current key (or the static key if there is none),
     * falling back to the last and next keys.
     *
     * @param sInput The string to be decrypted.
     * @return The decrypted string, or null if it could not be decrypted.
     */
    private String decrypt ( String sInput ) throws SmCryptoProviderException {
        // Tries the keys in a fixed order (current or static, then last, then next) and returns
        // the first text that decrypts, or null.
        final String methodName = "decrypt";
        String output = null;
        byte[] key;				
        boolean bStatic = false;
        
        if (sInput == null) {
            return null;
        }
       
        if (Util.isLogEnabled()) {
        	Util.display(5, CLASS_NAME, methodName, "Input length = " + sInput.length());
        }

        //Create the correct cipher according to wanting FIPS compliant cipher or not.
        Fips140Mode fipsModeObj = Fips140Mode.getFips140ModeObject();
        // In FIPS mode every attempt uses a derived key and a new AES provider.
        if(fipsModeObj.wantFips()) {
        	// Try to decrypt with current key
             key = m_currentFipsKey;
             byte[] inputBytes;
             try{
            	   // The input bytes are computed once and reused for every key attempt.
            	   inputBytes = sInput.getBytes("UTF-8");
             }
             catch (UnsupportedEncodingException e) {
                 throw new SmCryptoProviderException(e);
             }
             
             // Using the static key sets bStatic, which skips the last-key attempt below.
             if (key == null) {
                 key = m_staticFipsKey;
                 bStatic = true;
             }
             
             AesCryptoProviderString currentKeyProvider = new AesCryptoProviderString(key);
             try {
            	   // Only an encoding failure is turned into null here; a null output moves on to
            	   // the next key.
            	   byte[] decrypted = currentKeyProvider.Decrypt(inputBytes, 0, inputBytes.length);
                   output = new String(decrypted, "UTF-8");
             }
             catch(UnsupportedEncodingException e) {
            	   output = null;
             }
             
             if (output != null) {
                 return output;
             }

             // The last key is tried only when the current key was the one used.
             if (!bStatic) {
                 if(m_lastFipsKey!=null) {
                     AesCryptoProviderString lastKeyProvider = new AesCryptoProviderString(m_lastFipsKey);
                     try {
                    	   byte[] decrypted = lastKeyProvider.Decrypt(inputBytes, 0, inputBytes.length);
                           output = new String(decrypted, "UTF-8");
                     }
                     catch(UnsupportedEncodingException e) {
                    	   output = null;
                     }
                 }

                 if (output != null) {
                     return output;
                 }
             }

             // In FIPS mode the next key is tried even when the static key was used, whereas the
             // RC2 branch skips it in that case.
             if(m_nextFipsKey!=null) {
                 AesCryptoProviderString nextKeyProvider = new AesCryptoProviderString(m_nextFipsKey);
                 try {
                	   byte[] decrypted = nextKeyProvider.Decrypt(inputBytes, 0, inputBytes.length);
                       output = new String(decrypted, "UTF-8");
                 }
                 catch(UnsupportedEncodingException e) {
                	   output = null;
                 }
             }
             
             // If every FIPS attempt fails, control falls through to the final return, which gives
             // null.
             if (output != null) {
                 return output;
             }
        }
        else {
            // One provider instance is re-initialised for each key tried below.
            SmCryptoProvider provider = SmCryptoProvider.getInstance("RC2/HmacSHA1", null, true);

            // Try to decrypt with current key
            key = m_currentKey;
            // A crypto failure with the current or static key is caught and becomes null, so the
            // fallbacks can run.
            try {
                if (key == null) {
                    key = m_staticKey;
                    bStatic = true;
                }
    
                synchronized (key) {
                    provider.init(key, key, null, getCipherStrength(), true);
                }
    
                byte[] decrypted;
              
                try {
                   decrypted = provider.decrypt(sInput.getBytes("UTF-8"));
                   output = new String(decrypted, "UTF-8"); 
                }
                catch(UnsupportedEncodingException e) {
                   throw new SmCryptoProviderException(e);
                }
            }
            catch (SmCryptoProviderException e) {
                output = null;
            }
    
            if (output != null) {
                return output;
            }
    
            //Couldn't decrypt with current key, try last key
            try {
                // The last key is skipped when the static key was used or when none is held.
                if (!bStatic) {
                    if (m_lastKey != null) {
                        synchronized (m_lastKey) {
                            provider.init(m_lastKey, m_lastKey, null, getCipherStrength(), true);
                        }
                       
                        byte[] decrypted;
                      
                        try {
                           decrypted = provider.decrypt(sInput.getBytes("UTF-8"));
                           output = new String(decrypted, "UTF-8"); 
                        }
                        catch (UnsupportedEncodingException e) {
                           throw new SmCryptoProviderException(e);
                        }
                    }
                }
            }
            catch (SmCryptoProviderException e) {
                output = null;
            }
    
            // Couldn't decrypt with last key, try next key
            if (!bStatic && output == null) {
                if (m_nextKey != null) {
                    synchronized (m_nextKey) {
                        provider.init(m_nextKey, m_nextKey, null, getCipherStrength(), true);
                    }
                    
                    byte[] decrypted;
                    
                    try {
                       decrypted = provider.decrypt(sInput.getBytes("UTF-8"));
                       output = new String(decrypted, "UTF-8"); 
                    }
                    catch (UnsupportedEncodingException e) {
                       throw new SmCryptoProviderException(e);
                    }
                }
            }
        }
        // null here means no available key produced text, which decodeSSOToken turns into an -1
        // exception.
        return output;
    }

    /**
     * getCipherStrength: returns the key length used in the encryption / decryption.
     *
     * @return 128 The cipher strength used for encryption/decryption.
     */
    private int getCipherStrength() {
        // A fixed value used in two places: the AgentCipherStrength attribute sent by
        // doManagement, and every RC2 provider init.
        return 128;
    }



    /**
     * validateResponse: processes the response to input request (request status and packet).
     *
     * Upon success (status and packet), the method returns silently. If the request fails, then
     * a SmAgentApiManagementException exception is thrown and log details as appropriate.
     *
     * @param status The request status to be used for processing.
     * @param response The response packet which is being evaluated.
     */
    private void validateResponse(int[] status, SmAgentTliPacket response ) throws SmAgentApiManagementException {
       // Turns the transport status and the reply packet into either a normal return or an
       // exception, so callers can read the reply without further checks.
       final String methodName = "validateResponse";

  
        // The failing status value itself becomes the exception code, so callers see the code from
        // processRequest and not a fixed -1.
        if (status[0] != 0) {
           //failed status.  throw an exception w/ status set by processRequest method.
           Util.display(2, CLASS_NAME, methodName, "Did not receive SUCCESS from request");
           throw new SmAgentApiManagementException(status[0],
                                                   c_bundle.getString("M_FAILED_REQUEST"));
        }
        else if (response == null) {
            //null response packet.  throw an exception w/ failed status.
           Util.display(2, CLASS_NAME, methodName, "Null response from request");
           throw new SmAgentApiManagementException(-1,
                                                   c_bundle.getString("M_INVALID_RESPONSE"));
        }
        else {
             int code = response.getType();
             // Types 2 and 3 both pass; callers treat only 2 as success and still build a result
             // for 3.
             if (code != 2 &&
                 code != 3) {
                // Invalid response code. throw exception w/ failed status.
            	 if (Util.isLogEnabled()) {
            		 Util.display(2, CLASS_NAME, methodName, "Unrecognized response code from request: " + code);	 
            	 }                 
                 throw new SmAgentApiManagementException(-1,
                                                         c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
             }
        }
    }

    /**
     * addMultiValuesHelper
     * A helper function to process multi-valued config attribute and add them to the response variable
     */
    private void addMultiValuesHelper(SmAttribute attr, String[] allValues, int startIndex,
            String prependName, List resultAttrs)throws UnsupportedEncodingException {
        // Adds one ConfigData attribute per value, each prefixed with prependName and carrying the
        // source attribute's ttl, flags and oid.
        final String methodName = "addMultiValuesHelper";
        // A start index at or past the array length adds nothing; a cluster entry with one value,
        // start index 1 and length 1, produces only its named first entry.
        for (int i = startIndex; i < allValues.length; i++) {
            String value = prependName + allValues[i];
            if (Util.isLogEnabled()) {
            	Util.display(5, CLASS_NAME, methodName, "Adding attribute:" + value);
            }            
            // The value is re-encoded as UTF-8, matching the decoding in getConfigData.
            resultAttrs.add(new SmAttribute(SmAgentTliAttributeIds.SmAgentTli_ConfigData, attr.getTtl(), attr.getFlags(),
                    attr.getOid(), value.getBytes("UTF-8")));
        }
    }

}
