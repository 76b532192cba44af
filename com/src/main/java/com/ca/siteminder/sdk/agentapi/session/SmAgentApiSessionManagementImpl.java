package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.resources.SmSessionManagementMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliAttributeIds;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Session variables over an agent connection: request types 20 (get), 21 (set) and 22 (delete).
 * Every public method rejects a null or closed connection before doing anything else.
 */
public class SmAgentApiSessionManagementImpl implements SmAgentApiSessionManagement, SmAgentApiConstants
{
    private static final String CLASS_NAME = "SmAgentApiSessionManagementImpl";
    private static final String MESSAGES_CLASSNAME = SmSessionManagementMessages.getName();
    private static ResourceBundle c_bundle = ResourceBundle.getBundle( MESSAGES_CLASSNAME );

    private static final int REQUEST_GET = 20;
    private static final int REQUEST_SET = 21;
    private static final int REQUEST_DELETE = 22;

    private SmAgentApiConnection m_connection = null;

    /**
     * @param connection the connection to the Policy Server; it is checked by each call.
     */
    public SmAgentApiSessionManagementImpl( SmAgentApiConnection connection )
    {
        m_connection = connection;
    }

    /**
     * Reads the named variables. The result holds the variables found, in request order; it is
     * unresolved when some were not found and fails when the session is unknown or ended. The
     * resource context is not sent.
     */
    public SmAgentApiSessionManagementResult getSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        return processVariables( REQUEST_GET, transactionId, sessionId, variables );
    }

    /**
     * Stores the variables, replacing those of the same name.
     */
    public SmAgentApiSessionManagementResult setSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        return processVariables( REQUEST_SET, transactionId, sessionId, variables );
    }

    /**
     * Removes the named variables that exist.
     */
    public SmAgentApiSessionManagementResult delSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        return processVariables( REQUEST_DELETE, transactionId, sessionId, variables );
    }

    /**
     * Sends one request of the given type: transaction id (optional), session id, then for each
     * variable its name, its data (set only) and its flags.
     */
    private SmAgentApiSessionManagementResult processVariables( int type, String transactionId, String sessionId,
            List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        final String methodName = "processVariables";

        if( (m_connection == null) || m_connection.isClosed() )
        {
            throw new SmAgentApiNotInitializedException( -3, c_bundle.getString( "M_UNINITIALIZED_CONNECTION" ) );
        }
        if( (sessionId == null) || (sessionId.length() == 0) )
        {
            throw new SmAgentApiSessionManagementException( -4, c_bundle.getString( "M_INVALID_SESSION" ) );
        }
        if( (variables == null) || variables.isEmpty() )
        {
            throw new SmAgentApiSessionManagementException( -4, c_bundle.getString( "M_INVALID_LIST_ATTRIBUTES" ) );
        }

        SmAgentTliPacket request = new SmAgentTliPacket();
        request.setType( type );
        if( transactionId != null )
        {
            request.setAttribute( SmAgentTliAttributeIds.SmAgentTli_TransactionId,
                    transactionId.getBytes( StandardCharsets.UTF_8 ) );
        }
        request.setAttribute( SmAgentTliAttributeIds.SmAgentTli_SessionId,
                sessionId.getBytes( StandardCharsets.UTF_8 ) );

        for( Iterator it = variables.iterator(); it.hasNext(); )
        {
            SmAttribute variable = (SmAttribute) it.next();
            // The OID carries the variable name, so an entry without one names nothing.
            if( (variable == null) || (variable.getOid() == null) || (variable.getOid().length() == 0) )
            {
                throw new SmAgentApiSessionManagementException( -4, c_bundle.getString( "M_INVALID_ATTRIBUTE_VALUE" ) );
            }
            request.setAttribute( SmAgentTliAttributeIds.SmAgentTli_SessionVarName,
                    variable.getOid().getBytes( StandardCharsets.UTF_8 ) );
            if( type == REQUEST_SET )
            {
                request.setAttribute( SmAgentTliAttributeIds.SmAgentTli_SessionVarData, variable.getValue() );
            }
            request.setAttribute( SmAgentTliAttributeIds.SmAgentTli_SessionVarFlags,
                    ByteBuffer.allocate( 4 ).putInt( variable.getFlags() ).array() );
        }

        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket) m_connection.processRequest( request, status );
        if( status[0] != 0 )
        {
            throw new SmAgentApiSessionManagementException( status[0], c_bundle.getString( "M_FAILED_REQUEST" ) );
        }
        if( response == null )
        {
            Util.display( 2, CLASS_NAME, methodName, "processRequest returned null response" );
            throw new SmAgentApiSessionManagementException( -1, c_bundle.getString( "M_INVALID_RESPONSE" ) );
        }

        // 2 success, 3 unknown or ended session, 4 (get only) some variables not found.
        int code = response.getType();
        if( (code != 2) && (code != 3) && ((code != 4) || (type != REQUEST_GET)) )
        {
            if( Util.isLogEnabled() )
                Util.display( 2, CLASS_NAME, methodName, "processRequest returned unknown response code " + code );
            throw new SmAgentApiSessionManagementException( -1, c_bundle.getString( "M_UNRECOGNIZED_RESPONSE" ) );
        }

        // Each variable found comes back as a name attribute followed by a data attribute; it is
        // returned as one SmAttribute with the name as OID and the data as value.
        List found = new Vector();
        List attributes = response.getAttributes();
        if( attributes != null )
        {
            String name = null;
            for( Iterator it = attributes.iterator(); it.hasNext(); )
            {
                SmAttribute attr = (SmAttribute) it.next();
                if( attr == null )
                    continue;
                if( attr.getId() == SmAgentTliAttributeIds.SmAgentTli_SessionVarName )
                {
                    name = new String( attr.getValue(), StandardCharsets.UTF_8 );
                }
                else if( attr.getId() == SmAgentTliAttributeIds.SmAgentTli_SessionVarData )
                {
                    found.add( new SmAttribute( SmAgentTliAttributeIds.SmAgentTli_SessionVarData, 0, 0, name,
                            attr.getValue() ) );
                }
            }
        }
        return new SmAgentApiSessionManagementResult( code == 2, code == 4, found );
    }
}
