package com.ca.siteminder.sdk.agentapi.services;

import static com.ca.siteminder.sdk.agentapi.tli.SmAgentTliAttributeIds.*;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.resources.SmServicesMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Wraps an agent connection and offers Policy Server services over it; every public method rejects
 * a null or closed connection before doing anything else.
 */
public class SmAgentApiServicesImpl
	implements
		SmAgentApiServices,
		SmAgentApiConstants
{

	private final static String CLASS_NAME = "SmAgentApiServicesImpl";
	private final static String MESSAGES_CLASSNAME = SmServicesMessages.getName();
	private static ResourceBundle c_bundle  = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	private SmAgentApiConnection m_connection = null;

	/**
	 * Main constructor.
	 * 
	 * @param connection - A SmAgentApiConnection object representing an open connection to PS.
	 */
	public SmAgentApiServicesImpl(SmAgentApiConnection connection) {

		// The connection is not validated here; each method checks it before use.

		m_connection = connection;

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public  methods
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Retrieves the buffer size enforced by the Policy Server.
	 * 
	 * @return The tunnel buffer size of the connection.
	 * 
	 * @throws SmAgentApiServicesException if an error occurred while attempting to
	 *                                     process this call. This can be thrown if
	 *                                     the policy server threw an exception while
	 *                                     processing this call.
	 * 
	 * @throws SmAgentApiConnectionException if an error occurred while attempting to
	 *                                       connect to the Policy Server.
	 * 
	 * @throws SmAgentApiNotInitializedException if the connection is missing or closed.
	 */
	public int getTunnelBufferSize()
		throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {
		
		// Validate the connection handle
		if (m_connection == null || m_connection.isClosed()) {
			// Code -3 marks a missing or closed connection; the same check and code repeat in each
			// method.
			throw new SmAgentApiNotInitializedException(-3, c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
		}

		// Return the tunnel buffer size
		return m_connection.getBufferSize();

	}
	
	/**
	 * Retrieves the maximum buffer size enforced by the Policy Server.
	 *
	 * @return The maximum tunnel buffer size of the connection.
	 * 
	 * @throws SmAgentApiServicesException if an error occurred while attempting to
	 *                                     process this call. This can be thrown if
	 *                                     the policy server threw an exception while
	 *                                     processing this call.
	 * 
	 * @throws SmAgentApiConnectionException if an error occurred while attempting to
	 *                                       connect to the Policy Server.
	 * 
	 * @throws SmAgentApiNotInitializedException if the connection is missing or closed.
	 */
	public int getMaxTunnelBufferSize() 
		throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {
	
		// Validate the connection handle
		if (m_connection == null || m_connection.isClosed()) {
			throw new SmAgentApiNotInitializedException(-3, c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
		}
		
		// Return the max tunnel buffer size
		return m_connection.getMaxBufferSize();
		
	}

	/**
	 * Sends the a series of bytes to the ServerTunnelService policy on the Policy Server.
	 * 
	 * @param transactionId      - A transaction id. Optional (can be null).
	 * @param userAgentDef       - Holds IP address info for the client.
	 * @param resourceContextDef - Optional (can be null). The resource context of the request.
	 * @param tunnelRequest      - A SmTunnelServiceRequest object containing the library name/ID,
	 *                             function, and data (and optionally parameters).
	 * 
	 * @return SmAgentApiServicesResult - The result value is true if the Policy Server
	 *                                    replied, false if it was unable to process the
	 *                                    request; the response attributes are included.
	 * 
	 * @throws SmAgentApiServicesException if an error occurred while attempting to process this 
	 *                                     call. This can be thrown if the policy server threw an
	 *                                     exception while processing this call.
	 * 
	 * @throws SmAgentApiConnectionException if an error occurred while attempting to
	 *                                       connect to the Policy Server.
	 * 
	 * @throws SmAgentApiNotInitializedException if the connection is missing or closed.
	 */
	public SmAgentApiServicesResult tunnel(String transactionId, SmUserAgentDef userAgentDef, SmResourceContextDef resourceContextDef, SmTunnelServiceRequest tunnelRequest)
		throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {

		final String METHOD_NAME = "tunnel";

		// Validate the connection handle
		if (m_connection == null || m_connection.isClosed()) {
			throw new SmAgentApiNotInitializedException(-3, c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
		}

		// Validate the resource context parm
		if (resourceContextDef != null) {
			// The resource context is optional, but when present its server, resource and action
			// must all be non-null.
			if (resourceContextDef.getServer() == null || resourceContextDef.getResource() == null || resourceContextDef.getAction() == null) {
				throw new SmAgentApiServicesException(-4, c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
			}
		}

		// Validate the tunnel request parm
		if (tunnelRequest == null || tunnelRequest.getLibrary() == null || tunnelRequest.getFunction() == null) {
			throw new SmAgentApiServicesException(-4, c_bundle.getString("M_INVALID_TUNNEL_REQUEST"));
		}

		// Check data size
		if (tunnelRequest.getData() == null || tunnelRequest.getData().length == 0) {
			// Null or empty data is replaced with a single zero byte on the caller's own request
			// object, so the data attribute is never empty.
			byte[] data = new byte[1];
			Arrays.fill(data, (byte)0);
			tunnelRequest.setData(data);
		} 
		else if (tunnelRequest.getData().length > getMaxTunnelBufferSize()) {
			throw new SmAgentApiServicesException(-4, c_bundle.getString("M_INVALID_TUNNEL_REQUEST"));
		}

		// Build the TLI request packet
		SmAgentTliPacket request = new SmAgentTliPacket();
		request.setType(8);

		try {

			// Client IP address
			if (userAgentDef != null && userAgentDef.getClientIpAddress() != null) {
				// The client address attribute is always sent, as an empty value when no address
				// is known.
				request.setAttribute(SmAgentTli_ClientIp, userAgentDef.getClientIpAddress().getBytes("UTF-8"));
			} else {
				request.setAttribute(SmAgentTli_ClientIp, "".getBytes("UTF-8"));
			}

			// Transaction ID
			if (transactionId != null) {
				// The transaction ID attribute is left out entirely when the ID is null.
				request.setAttribute(SmAgentTli_TransactionId, transactionId.getBytes("UTF-8"));
			}
			
			// Resource context
			if (resourceContextDef != null) {
				// The agent name comes from the connection for this resource context; a null name
				// fails with -4 even though the context itself passed validation.
				String agent = m_connection.getAgentName(resourceContextDef); 
				if (agent == null) {
					throw new SmAgentApiServicesException(-4, c_bundle.getString("M_INVALID_AGENT_NAME"));
				}
				request.setAttribute(SmAgentTli_DeviceName, agent.getBytes("UTF-8"));
				request.setAttribute(SmAgentTli_Server, resourceContextDef.getServer().getBytes("UTF-8"));
				request.setAttribute(SmAgentTli_Resource, resourceContextDef.getResource().getBytes("UTF-8"));
				request.setAttribute(SmAgentTli_Action, resourceContextDef.getAction().getBytes("UTF-8"));
			}

			// Tunnel request

			// Library name/ID
			request.setAttribute(SmAgentTli_ServiceLibrary, tunnelRequest.getLibrary().getBytes("UTF-8"));

			// Function
			request.setAttribute(SmAgentTli_ServiceFunction, tunnelRequest.getFunction().getBytes("UTF-8"));

			// Data 
			request.setAttribute(SmAgentTli_ServiceData, tunnelRequest.getData());

			// Parameter, if specified
			if (tunnelRequest.getParameter() != null) {
				request.setAttribute(SmAgentTli_ServiceParameter, tunnelRequest.getParameter().getBytes("UTF-8"));
			}

		}
		catch(UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this only wraps a checked
			// exception that is not expected to occur.
			throw new SmAgentApiServicesException(e);
		}

		// Process the request
		int[] status = new int[1];
		// status is an out-parameter: the connection writes its result code into status[0].
		SmAgentTliPacket response = (SmAgentTliPacket) m_connection.processRequest(request, status);

		// A non-zero status is rethrown with that status as the error code, and it is checked
		// before the response, so a failed request never reaches the null check.
		if (status[0] != 0) {
			throw new SmAgentApiServicesException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
		}
		if (response == null) {
			Util.display(2, CLASS_NAME , METHOD_NAME, "processRequest returned null response");
			throw new SmAgentApiServicesException(-1, c_bundle.getString("M_INVALID_RESPONSE"));
		}

		// Extract the response code; only reply (2) and unable-to-process (3) are expected
		int code = response.getType();
		if (code != 2 && code != 3) {
			if (Util.isLogEnabled()) Util.display(2, CLASS_NAME , METHOD_NAME, "processRequest returned unknown response code " + code);
			throw new SmAgentApiServicesException(-1, c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
		}

		// Status
		boolean result = false;
		// Code 3 still returns the response attributes, only with a false result.
		if (code == 2) {
			result = true;
		}

		// Return the result
		return new SmAgentApiServicesResult(result, response.getAttributes());

	}
}
