package com.ca.siteminder.sdk.agentapi.advancedauth;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;

/**
 * Advanced authentication tokens and SA tokens, kept on the Policy Server under a token id.
 */
public interface SmAgentApiAdvAuth
{
    /**
     * Returns the data of an advanced authentication token and removes the token; null when it is
     * absent.
     */
    String getAdvAuthToken( String transactionId, String advAuthTokenId )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Returns the data of an advanced authentication token and leaves the token; null when it is
     * absent.
     */
    String peekAdvAuthToken( String transactionId, String advAuthTokenId )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAgentApiAdvAuthResult setAdvAuthToken( String transactionId, String advAuthTokenId, String advAuthTokenData )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAgentApiAdvAuthResult deleteAdvAuthToken( String transactionId, String advAuthTokenId )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Returns an SA request token and removes it; null when it is absent.
     */
    SATokenRequest getSARequestToken( String transactionId, String saTokenReqID )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAgentApiAdvAuthResult setSAResponseToken( String transactionId, String saTokenRespID,
            SATokenResponse saTokenResp )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;
}
