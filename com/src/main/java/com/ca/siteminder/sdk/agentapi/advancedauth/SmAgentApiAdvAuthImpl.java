/*
 * Carries out token calls as single request-response exchanges with the Policy Server over one
 * shared connection. Each call builds a packet with newRequest, which checks the connection and
 * token id and names the token and its expiry data type. The call then adds its own attributes and
 * hands the packet to send, which turns a failed status, a null response or an unknown response
 * type into an exception. Reads go through getData, which adds the delete-on-read flag and pulls
 * the token bytes out of the response. Writes and deletes report success when the response type is
 * 2.
 */
package com.ca.siteminder.sdk.agentapi.advancedauth;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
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

/**
 * Advanced authentication and SA tokens over an agent connection, kept by the Policy Server as
 * expiry data: request types 23 (get), 24 (set) and 25 (delete). Every public method rejects a
 * null or closed connection before doing anything else.
 */
public class SmAgentApiAdvAuthImpl implements SmAgentApiAdvAuth, SmAgentApiConstants
{
    private static final String CLASS_NAME = "SmAgentApiAdvAuthImpl";
    private static final String MESSAGES_CLASSNAME = SmSessionManagementMessages.getName();
    /**
     * Loaded once when the class is initialised; every error message thrown by this class is
     * looked up in it by key.
     */
    private static ResourceBundle c_bundle = ResourceBundle.getBundle( MESSAGES_CLASSNAME );

    /**
     * Every read is sent as type 23, peeks included; the delete-on-read flag is what tells a get
     * from a peek.
     */
    private static final int REQUEST_GET = 23;
    private static final int REQUEST_SET = 24;
    private static final int REQUEST_DELETE = 25;

    // Expiry data types
    private static final int TYPE_ADVAUTH_TOKEN = 1;
    /**
     * This class only reads the SA request type and only writes the SA response type.
     */
    private static final int TYPE_SA_REQUEST_TOKEN = 2;
    private static final int TYPE_SA_RESPONSE_TOKEN = 3;

    /**
     * Checked at the start of each call rather than here, so a connection that closes after
     * construction is reported as not initialised.
     */
    private SmAgentApiConnection m_connection = null;

    /**
     * @param connection the connection to the Policy Server; it is checked by each call.
     */
    public SmAgentApiAdvAuthImpl( SmAgentApiConnection connection )
    {
        m_connection = connection;
    }

    public String getAdvAuthToken( String transactionId, String advAuthTokenId )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // Passing true asks the server to remove the token as it is read, unlike peekAdvAuthToken,
        // which passes false.
        byte[] data = getData( advAuthTokenId, TYPE_ADVAUTH_TOKEN, true );
        // The bytes are decoded as UTF-8, matching how setAdvAuthToken encodes them.
        return (data == null) ? null : new String( data, StandardCharsets.UTF_8 );
    }

    public String peekAdvAuthToken( String transactionId, String advAuthTokenId )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        byte[] data = getData( advAuthTokenId, TYPE_ADVAUTH_TOKEN, false );
        return (data == null) ? null : new String( data, StandardCharsets.UTF_8 );
    }

    public SmAgentApiAdvAuthResult setAdvAuthToken( String transactionId, String advAuthTokenId,
            String advAuthTokenData )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // The connection and token id are checked before the data, so a null advAuthTokenData on a
        // closed connection raises the not-initialised exception rather than -4.
        SmAgentTliPacket request = newRequest( REQUEST_SET, advAuthTokenId, TYPE_ADVAUTH_TOKEN );
        if( advAuthTokenData == null )
        {
            throw new SmAgentApiAdvAuthException( -4, c_bundle.getString( "M_INVALID_ATTRIBUTE_VALUE" ) );
        }
        // The token text is encoded as UTF-8 and sent as the data attribute.
        request.setAttribute( SmAgentTliAttributeIds.SmAgentTli_SessionVarData,
                advAuthTokenData.getBytes( StandardCharsets.UTF_8 ) );
        // send only returns types 2 or 3, so false here means the server answered with type 3.
        return new SmAgentApiAdvAuthResult( send( request ).getType() == 2 );
    }

    public SmAgentApiAdvAuthResult deleteAdvAuthToken( String transactionId, String advAuthTokenId )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        SmAgentTliPacket request = newRequest( REQUEST_DELETE, advAuthTokenId, TYPE_ADVAUTH_TOKEN );
        // A type 3 answer gives false, meaning there was no token to delete.
        return new SmAgentApiAdvAuthResult( send( request ).getType() == 2 );
    }

    public SATokenRequest getSARequestToken( String transactionId, String saTokenReqID )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        byte[] data = getData( saTokenReqID, TYPE_SA_REQUEST_TOKEN, true );
        // The request bytes are wrapped as they arrive, without any decoding.
        return (data == null) ? null : new SATokenRequest( data );
    }

    public SmAgentApiAdvAuthResult setSAResponseToken( String transactionId, String saTokenRespID,
            SATokenResponse saTokenResp )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        SmAgentTliPacket request = newRequest( REQUEST_SET, saTokenRespID, TYPE_SA_RESPONSE_TOKEN );
        // Both the wrapper and its byte array must be present; if either is null, the call fails
        // with -4.
        if( (saTokenResp == null) || (saTokenResp.getData() == null) )
        {
            throw new SmAgentApiAdvAuthException( -4, c_bundle.getString( "M_INVALID_ATTRIBUTE_VALUE" ) );
        }
        request.setAttribute( SmAgentTliAttributeIds.SmAgentTli_SessionVarData, saTokenResp.getData() );
        return new SmAgentApiAdvAuthResult( send( request ).getType() == 2 );
    }

    /**
     * Reads the data of a token, removing the token when deleteOnRead is set. Returns null when
     * the token is absent.
     */
    private byte[] getData( String tokenId, int dataType, boolean deleteOnRead )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        SmAgentTliPacket request = newRequest( REQUEST_GET, tokenId, dataType );
        // The flag goes as a four-byte int: true sends 00 00 00 01 and false sends 00 00 00 00.
        request.setAttribute( SmAgentTliAttributeIds.SmAgentTli_DelExpiryDataOnRead, intValue( deleteOnRead ? 1 : 0 ) );

        SmAgentTliPacket response = send( request );
        // Type 3 means the token is absent, and callers see that as null rather than as an
        // exception.
        if( response.getType() == 3 )
        {
            return null;
        }
        List attributes = response.getAttributes();
        if( attributes != null )
        {
            for( Iterator it = attributes.iterator(); it.hasNext(); )
            {
                SmAttribute attr = (SmAttribute) it.next();
                // The first attribute carrying the data id wins; null entries and other attributes
                // are skipped.
                if( (attr != null) && (attr.getId() == SmAgentTliAttributeIds.SmAgentTli_SessionVarData) )
                {
                    return attr.getValue();
                }
            }
        }
        // A type 2 response with no data attribute is treated as unusable and raised as -1.
        Util.display( 2, CLASS_NAME, "getData", "Response carries no token data" );
        throw new SmAgentApiAdvAuthException( -1, c_bundle.getString( "M_INVALID_RESPONSE" ) );
    }

    /**
     * Checks the connection and the token id, and starts a request naming the token and its
     * expiry data type.
     */
    private SmAgentTliPacket newRequest( int type, String tokenId, int dataType )
            throws SmAgentApiAdvAuthException, SmAgentApiNotInitializedException
    {
        // Checked before anything else, so no packet is built for a missing or closed connection;
        // the error code is -3.
        if( (m_connection == null) || m_connection.isClosed() )
        {
            throw new SmAgentApiNotInitializedException( -3, c_bundle.getString( "M_UNINITIALIZED_CONNECTION" ) );
        }
        // An empty id is rejected like a null one, with -4.
        if( (tokenId == null) || (tokenId.length() == 0) )
        {
            throw new SmAgentApiAdvAuthException( -4, c_bundle.getString( "M_INVALID_TOKEN_ID" ) );
        }
        SmAgentTliPacket request = new SmAgentTliPacket();
        request.setType( type );
        request.setAttribute( SmAgentTliAttributeIds.SmAgentTli_SessionVarName,
                tokenId.getBytes( StandardCharsets.UTF_8 ) );
        // The expiry data type is sent alongside the id, as 1, 2 or 3 from the constants above.
        request.setAttribute( SmAgentTliAttributeIds.SmAgentTli_ExpiryDataType, intValue( dataType ) );
        return request;
    }

    /**
     * Sends the request and returns the response, which is of type 2 (done) or 3 (token absent).
     */
    private SmAgentTliPacket send( SmAgentTliPacket request )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        final String methodName = "send";

        // The one-element array lets processRequest hand back a status alongside the response, and
        // that status is checked before the response is used.
        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket) m_connection.processRequest( request, status );
        // A nonzero status becomes the exception's error code, so callers see the connection's own
        // failure code.
        if( status[0] != 0 )
        {
            throw new SmAgentApiAdvAuthException( status[0], c_bundle.getString( "M_FAILED_REQUEST" ) );
        }
        if( response == null )
        {
            Util.display( 2, CLASS_NAME, methodName, "processRequest returned null response" );
            throw new SmAgentApiAdvAuthException( -1, c_bundle.getString( "M_INVALID_RESPONSE" ) );
        }
        int code = response.getType();
        // Only types 2 and 3 get past this check, which lets callers compare with 2 alone.
        if( (code != 2) && (code != 3) )
        {
            // The check means the message string is only built when logging is on.
            if( Util.isLogEnabled() )
                Util.display( 2, CLASS_NAME, methodName, "processRequest returned unknown response code " + code );
            throw new SmAgentApiAdvAuthException( -1, c_bundle.getString( "M_UNRECOGNIZED_RESPONSE" ) );
        }
        return response;
    }

    private static byte[] intValue( int value )
    {
        // ByteBuffer writes big-endian by default, so the most significant byte goes first, for
        // example 3 becomes 00 00 00 03.
        return ByteBuffer.allocate( 4 ).putInt( value ).array();
    }
}
