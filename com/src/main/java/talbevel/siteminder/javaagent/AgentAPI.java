package talbevel.siteminder.javaagent;

import com.ca.siteminder.sdk.agentapi.LegacyAgentApi;
import com.ca.siteminder.sdk.agentapi.LegacyAgentApiAdapter;
import com.ca.siteminder.sdk.agentapi.SmAgentApi;
import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiException;
import com.ca.siteminder.sdk.agentapi.SmAgentApiImpl;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigAttribute;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementResult;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliAttributeIds;
import com.talbevel.util.Fips140Mode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class implements the agent Java API methods. This class routes calls to
 * the legacy adapter.
 */

public class AgentAPI implements LegacyAgentApi, SmAgentApiConstants {

	// Intentionally does nothing.
	public static void enableJavaCompatibilityMode() {
	}

	/**
	 * Initializes and prepares the Java agent. The <code>init()</code>
	 * function MUST be called before any other function in the class.
	 *
	 * @param initDef
	 *            InitDef object with initialized attributes
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td>Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-48</code>
	 *         <td>INVALID_AUTHSCHEME: Invalid authentication scheme
	 *         {@link AuthSchemeDef}
	 *         <tr>
	 *         <td><code>-49</code>
	 *         <td>INVALID_AUTHDOMAIN: Invalid authentication domain
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-50</code>
	 *         <td>INVALID_RESCTXDEF: Invalid resource context definition
	 *         {@link ResourceContextDef}
	 *         <tr>
	 *         <td><code>-51</code>
	 *         <td>INVALID_REALMDEF: Invalid realm definition
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-52</code>
	 *         <td>INVALID_USERCREDS: UserCredentials are invalid
	 *         {@link UserCredentials}
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         <tr>
	 *         <td><code>-54</code>
	 *         <td>INVALID_TSR: TunnelServiceRequest is null {@link
	 *         TunnelServiceRequest}
	 *         <tr>
	 *         <td><code>-55</code>
	 *         <td><p/>INVALID_ATTRLIST: (Reserved)
	 *         <tr>
	 *         <td><code>-56</code>
	 *         <td><p/>INVALID_MGMTCTXDEF: Management context is null {@link
	 *         ManagementContextDef}
	 *         <tr>
	 *         <td><code>-57</code>
	 *         <td><p/>INVALID_SESSIONID: Missing session ID
	 *         <tr>
	 *         <td><code>-58</code>
	 *         <td>INVALID_AGENTINSTANCEDEF: Invalid Instance definition
	 *         {@link AgentInstanceDef}
	 *         <tr>
	 *         <td><code>-59</code>
	 *         <td><p/>Invalid authReason definition {@link AuthReasonDef}
	 *         </table>
	 */
	public int init(InitDef initDef) {
		// A null initDef goes to the adapter's single-argument init, which decides the result.
		if (initDef == null) {
			return m_adapter.init(null);
		}

		// A crypto mode of 0 counts as unset and is resolved by Util.resolveSetting(). Any other
		// value set by the caller is kept.
		if (Fips140Mode.UNSET == initDef.getCryptoOpMode()) {
			initDef.setCryptoOpMode(Util.resolveSetting());
		}
		// The config file name recorded by getConfig is passed to the adapter as a separate
		// argument.
		return m_adapter.init(initDef, initDef.getConfigFileName());
	}

	/**
	 * Uninitializes the agent.
	 *
	 * @return the adapter's result code
	 */
	public int unInit() {
		return m_adapter.unInit();
	}

	/**
	 * Determine if the resource (a URL, directory path, or other API- or
	 * implementation-specific string used to identify the requested resource)
	 * is protected. This is different from <code>authorize()</code> in that no
	 * user credentials need to be supplied.
	 *
	 * @param clientIpAddress
	 *            Client IP Address.
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td>Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-50</code>
	 *         <td>INVALID_RESCTXDEF: Invalid resource context definition
	 *         {@link ResourceContextDef}
	 *         <tr>
	 *         <td><code>-51</code>
	 *         <td>INVALID_REALMDEF: Invalid realm definition
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-57</code>
	 *         <td>INVALID_SESSIONID: Missing session ID {@link SessionDef}
	 *         <tr>
	 *         <td><code>yes</code>
	 *         <td>Resource is protected
	 *         <tr>
	 *         <td><code>no</code>
	 *         <td>Resource is NOT protected
	 *         <tr>
	 *         <td><code>unresolved</code>
	 *         <td>Agent cannot determine the answer
	 *         </table>
	 */
	public int isProtected(String clientIpAddress, ResourceContextDef rcd,
			RealmDef rd) {
		return m_adapter.isProtected(clientIpAddress, rcd, rd);

	}

	/**
	 * Determine if the resource (a URL, directory path, or other API- or
	 * implementation-specific string used to identify the requested resource)
	 * is protected or not.
	 * @param clientIpAddress Client IP address.
	 * @param rcd ResourceContextDef object with resource context info
	 * @param rd RealmDef object with realm info
	 * @param transactionId ID for tracing.
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td>Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-50</code>
	 *         <td>INVALID_RESCTXDEF: Invalid resource context definition
	 *         {@link ResourceContextDef}
	 *         <tr>
	 *         <td><code>-51</code>
	 *         <td>INVALID_REALMDEF: Invalid realm definition
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-57</code>
	 *         <td>INVALID_SESSIONID: Missing session ID {@link SessionDef}
	 *         <tr>
	 *         <td><code>yes</code>
	 *         <td>Resource is protected
	 *         <tr>
	 *         <td><code>no</code>
	 *         <td>Resource is NOT protected
	 *         <tr>
	 *         <td><code>unresolved</code>
	 *         <td>Agent cannot determine the answer
	 *         </table>
	 */
	public int isProtectedEx(String clientIpAddress, ResourceContextDef rcd,
			RealmDef rd, String transactionId) {
		return m_adapter.isProtectedEx(clientIpAddress, rcd, rd, transactionId);

	}
	
	// DLP variant of isProtected().
	public int isProtectedDLP (String clientIpAddress, ResourceContextDef rcd, RealmDef rd)
	{
		return m_adapter.isProtectedDLP(clientIpAddress, rcd, rd);

	}

	// DLP variant of isProtectedEx().
	public int isProtectedDLPEx(String clientIpAddress, ResourceContextDef rcd,
			RealmDef rd, String transactionId)
	{
		return m_adapter.isProtectedDLPEx(clientIpAddress, rcd, rd, transactionId);

	}

	/**
	 * <p/>
	 * Login to the Agent. This will perform authentication only.
	 *
	 * @param clientIpAddress
	 *            The IP address of the client making the request.
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @param uc
	 *            UserCredentials object with user credentials
	 * @param sd
	 *            SessionDef object with session info
	 * @param al
	 *            AttributeList object with response attributes
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>2</code>
	 *         <td> Login failed
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-50</code>
	 *         <td>INVALID_RESCTXDEF: Invalid resource context definition
	 *         {@link ResourceContextDef}
	 *         <tr>
	 *         <td><code>-51</code>
	 *         <td>INVALID_REALMDEF: Invalid realm definition
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-52</code>
	 *         <td>INVALID_USERCREDS: UserCredentials are invalid
	 *         {@link UserCredentials}
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         </table>
	 */
	public int login(String clientIpAddress, ResourceContextDef rcd,
			RealmDef rd, UserCredentials uc, SessionDef sd,
			AttributeList al) {
		return m_adapter.login(clientIpAddress, rcd, rd, uc, sd, al);
	}

	/**
	 * <p/>
	 * Login to the Agent. This will perform authentication only.
	 *
	 * @param clientIpAddress
	 *            The IP address of the client making the request.
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @param uc
	 *            UserCredentials object with user credentials
	 * @param sd
	 *            SessionDef object with session info
	 * @param al
	 *            AttributeList object with response attributes
	 * @param transactionId
	 *            ID for tracing
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>2</code>
	 *         <td> Login failed
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-50</code>
	 *         <td>INVALID_RESCTXDEF: Invalid resource context definition
	 *         {@link ResourceContextDef}
	 *         <tr>
	 *         <td><code>-51</code>
	 *         <td>INVALID_REALMDEF: Invalid realm definition
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-52</code>
	 *         <td>INVALID_USERCREDS: UserCredentials are invalid
	 *         {@link UserCredentials}
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         </table>
	 */
	public int loginEx(String clientIpAddress, ResourceContextDef rcd,
			RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al,
			String transactionId) {
		return m_adapter.loginEx(clientIpAddress, rcd, rd, uc, sd, al,
				transactionId);
	}

	/**
	 * <p/>
	 * Login to the Agent. This will perform authentication only.
	 *
	 * @param clientIpAddress
	 *            The IP address of the client making the request.
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @param uc
	 *            UserCredentials object with user credentials
	 * @param alIn
	 *            AttributeList object with request attributes
	 * @param sd
	 *            SessionDef object with session info
	 * @param alOut
	 *            AttributeList object with response attributes
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>2</code>
	 *         <td> Login failed
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-50</code>
	 *         <td>INVALID_RESCTXDEF: Invalid resource context definition
	 *         {@link ResourceContextDef}
	 *         <tr>
	 *         <td><code>-51</code>
	 *         <td>INVALID_REALMDEF: Invalid realm definition
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-52</code>
	 *         <td>INVALID_USERCREDS: UserCredentials are invalid
	 *         {@link UserCredentials}
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         </table>
	 */
	public int loginAdv(String clientIpAddress, ResourceContextDef rcd,
			RealmDef rd, UserCredentials uc, AttributeList alIn,
			SessionDef sd, AttributeList alOut) {
		// The adapter parameters that loginAdv does not expose are passed as null.
		return m_adapter.loginAdv(clientIpAddress, rcd, rd, null, null, uc, sd,
				alIn, alOut, null);
	}

	/**
	 * Validates user credentials contained in the sessionDef.
	 *
	 * @param clientIpAddress
	 *            The IP address of the client making the request.
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @param uc
	 *            UserCredentials object with user credentials
	 * @param sd
	 *            SessionDef object with session info
	 * @param al
	 *            AttributeList object with response attributes
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>2</code>
	 *         <td> Credentials not valid
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-50</code>
	 *         <td>INVALID_RESCTXDEF: Invalid resource context definition
	 *         {@link ResourceContextDef}
	 *         <tr>
	 *         <td><code>-51</code>
	 *         <td>INVALID_REALMDEF: Invalid realm definition
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-52</code>
	 *         <td>INVALID_USERCREDS: UserCredentials are invalid
	 *         {@link UserCredentials}
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         </table>
	 */
	public int validate(String clientIpAddress, ResourceContextDef rcd,
			RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al) {
		return m_adapter.validate(clientIpAddress, rcd, rd, uc, sd, al);
	}

	/**
	 * Validates user credentials contained in the sessionDef.
	 *
	 * @param clientIpAddress
	 *            The IP address of the client making the request.
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @param uc
	 *            UserCredentials object with user credentials
	 * @param sd
	 *            SessionDef object with session info
	 * @param al
	 *            AttributeList object with response attributes
	 * @param transactionId
	 *            ID for tracing
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>2</code>
	 *         <td> Credentials not valid
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-50</code>
	 *         <td>INVALID_RESCTXDEF: Invalid resource context definition
	 *         {@link ResourceContextDef}
	 *         <tr>
	 *         <td><code>-51</code>
	 *         <td>INVALID_REALMDEF: Invalid realm definition
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-52</code>
	 *         <td>INVALID_USERCREDS: UserCredentials are invalid
	 *         {@link UserCredentials}
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         </table>
	 */
	public int validateEx(String clientIpAddress, ResourceContextDef rcd,
			RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al,
			String transactionId) {
		return m_adapter.validateEx(clientIpAddress, rcd, rd, uc, sd, al,
				transactionId);
	}

	/**
	 * Validates service credentials contained in the sessionDef.
	 *
	 * @param clientIpAddress
	 *            The IP address of the client making the request.
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @param uc
	 *            UserCredentials object with user credentials
	 * @param sd
	 *            SessionDef object with session info
	 * @param al
	 *            AttributeList object with response attributes
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>2</code>
	 *         <td> Credentials not valid
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-50</code>
	 *         <td>INVALID_RESCTXDEF: Invalid resource context definition
	 *         {@link ResourceContextDef}
	 *         <tr>
	 *         <td><code>-51</code>
	 *         <td>INVALID_REALMDEF: Invalid realm definition
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-52</code>
	 *         <td>INVALID_USERCREDS: UserCredentials are invalid
	 *         {@link UserCredentials}
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         </table>
	 */
	public int validateServiceToken(String clientIpAddress,
			ResourceContextDef rcd, RealmDef rd, UserCredentials uc,
			SessionDef sd, AttributeList al) {
		return m_adapter.validateServiceToken(clientIpAddress, rcd, rd, uc, sd,
				al);
	}

	/**
	 * Validates service credentials contained in the sessionDef.
	 *
	 * @param clientIpAddress
	 *            The IP address of the client making the request.
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @param uc
	 *            UserCredentials object with user credentials
	 * @param sd
	 *            SessionDef object with session info
	 * @param al
	 *            AttributeList object with response attributes
	 * @param transactionId
	 *            ID for tracing
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>2</code>
	 *         <td> Credentials not valid
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-50</code>
	 *         <td>INVALID_RESCTXDEF: Invalid resource context definition
	 *         {@link ResourceContextDef}
	 *         <tr>
	 *         <td><code>-51</code>
	 *         <td>INVALID_REALMDEF: Invalid realm definition
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-52</code>
	 *         <td>INVALID_USERCREDS: UserCredentials are invalid
	 *         {@link UserCredentials}
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         </table>
	 */
	public int validateServiceTokenEx(String clientIpAddress,
			ResourceContextDef rcd, RealmDef rd, UserCredentials uc,
			SessionDef sd, AttributeList al, String transactionId) {
		return m_adapter.validateServiceTokenEx(clientIpAddress, rcd, rd, uc,
				sd, al, transactionId);
	}

	/**
	 * Authorize the user. This allows the caller to check if the user (in the
	 * SessionDef) is authorized to access a particular action (or set of
	 * actions, such as GET and POST), on a resource (a URL, directory path, or
	 * other API- or implementation-specific string used to identify the
	 * requested resource).
	 *
	 * @param clientIpAddress
	 *            The IP address of the client making the request.
	 * @param transactionId
	 *            ID for tracing
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @param sd
	 *            SessionDef object with session info
	 * @param al
	 *            AttributeList object with response attributes
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>yes</code>
	 *         <td>User is authorized
	 *         <tr>
	 *         <td><code>no</code>
	 *         <td>User is not authorized
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td>NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int authorize(String clientIpAddress, String transactionId,
			ResourceContextDef rcd, RealmDef rd, SessionDef sd,
			AttributeList al) {
		return m_adapter.authorize(clientIpAddress, transactionId, rcd, rd, sd,
				al);
	}

	/**
	 * Authorize the user. This allows the caller to check if the user (in the
	 * SessionDef) is authorized to access a particular action (or set of
	 * actions, such as GET and POST), on a resource (a URL, directory path, or
	 * other API- or implementation-specific string used to identify the
	 * requested resource).
	 * @param clientIpAddress The IP address of the client making the request.
	 * @param transactionId ID for tracing.
	 * @param rcd ResourceContextDef object with resource context info
	 * @param rd RealmDef object with realm info
	 * @param sd SessionDef object with session info
	 * @param al AttributeList object with response attributes
	 * @param UnresolvedList StringBuffer with list of unresolved attributes
	 * @param ResolvedList StringBuffer with list of resolved attributes
	 * @param bSimpleAuth flag passed through to the adapter
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>yes</code>
	 *         <td>User is authorized
	 *         <tr>
	 *         <td><code>no</code>
	 *         <td>User is not authorized
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td>NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int authorizeEx(String clientIpAddress, String transactionId,
			ResourceContextDef rcd, RealmDef rd, SessionDef sd,
			AttributeList al, StringBuffer UnresolvedList,
			StringBuffer ResolvedList, Boolean bSimpleAuth) {
		return m_adapter.authorizeEx(clientIpAddress, transactionId, rcd, rd,
				sd, al, UnresolvedList, ResolvedList, bSimpleAuth);
	}

	// DLP variant of authorize().
	public int authorizeDLP(String clientIpAddress, String transactionId,
			ResourceContextDef rcd, RealmDef rd, SessionDef sd,
			AttributeList al)
	{
		return m_adapter.authorizeDLP(clientIpAddress, transactionId, rcd, rd,
				sd, al);
	}

	// DLP variant of authorizeEx().
	public int authorizeDLPEx(String clientIpAddress, String transactionId,
			ResourceContextDef rcd, RealmDef rd, SessionDef sd,
			AttributeList al, StringBuffer UnresolvedList, StringBuffer ResolvedList, Boolean bSimpleAuth)
	{
		return m_adapter.authorizeDLPEx(clientIpAddress, transactionId, rcd, rd,
				sd, al, UnresolvedList, ResolvedList, bSimpleAuth);
	}

	/**
	 * Log the user off. This ends the SiteMinder session.
	 *
	 * @param clientIpAddress
	 *            The IP address of the client making the request.
	 * @param sd
	 *            SessionDef object with session info
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         </table>
	 */
	public int logout(String clientIpAddress, SessionDef sd) {
		return m_adapter.logout(clientIpAddress, sd);
	}

	/**
	 * Log the user off. This ends the SiteMinder session.
	 * @param clientIpAddress The IP address of the client making the request.
	 * @param sd SessionDef object with session info
	 * @param transactionId ID for tracing
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         </table>
	 */
	public int logoutEx(String clientIpAddress, SessionDef sd,
			String transactionId) {
		return m_adapter.logoutEx(clientIpAddress, sd, transactionId);
	}

	/**
	 * Audit the requested resource.
	 *
	 * @param clientIpAddress
	 *            The IP address of the client making the request.
	 * @param transactionId
	 *            ID for tracing
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @param sd
	 *            SessionDef object with session info
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-50</code>
	 *         <td>INVALID_RESCTXDEF: Invalid resource context definition
	 *         {@link ResourceContextDef}
	 *         <tr>
	 *         <td><code>-51</code>
	 *         <td>INVALID_REALMDEF: Invalid realm definition
	 *         {@link RealmDef}
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         </table>
	 */
	public int audit(String clientIpAddress, String transactionId,
			ResourceContextDef rcd, RealmDef rd, SessionDef sd) {
		return m_adapter.audit(clientIpAddress, transactionId, rcd, rd, sd);
	}

	/**
	 * Performs a management request.
	 *
	 * @param mc
	 *            ManagementContextDef object with management context info
	 * @param al
	 *            AttributeList object with response value
	 * @return the adapter's result code
	 */
	public int doManagement(ManagementContextDef mc, AttributeList al) {
		return m_adapter.doManagement(mc, al);
	}

	/**
	 * Sends agent instance info to the policy server.
	 *
	 * @param agentInstanceDef
	 *            AgentInstanceDef object with agent instance info
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-58</code>
	 *         <td>INVALID_AGENTINSTANCEDEF: Invalid Instance definition
	 *         {@link AgentInstanceDef}
	 *         </table>
	 */
	public int setAgentInstanceInfo(AgentInstanceDef agentInstanceDef) {
		return m_adapter.setAgentInstanceInfo(agentInstanceDef);
	}

	/**
	 * updateAttributes
	 *
	 * @param clientIpAddr
	 *            The IP address of the client making the request.
	 * @param transactionId
	 *            ID for tracing
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @param sd
	 *            SessionDef object with session info
	 * @param requestAttrs
	 *            AttributeList object with request attributes
	 * @param responseAttrs
	 *            AttributeList object with response attributes
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int updateAttributes(String clientIpAddr, String transactionId,
			ResourceContextDef rcd, RealmDef rd, SessionDef sd,
			AttributeList requestAttrs, AttributeList responseAttrs) {
		return m_adapter.updateAttributes(clientIpAddr, transactionId, rcd, rd,
				sd, requestAttrs, responseAttrs);
	}

	/**
	 * Parse hostconfig attributes into a Map. Each attribute value of the
	 * list item type has the form name=value.
	 * <p/>
	 * Policy server entries are collected into a List under their name. A
	 * cluster_N entry holds the number of servers that follow it in the list;
	 * those servers are joined with "&amp;" and stored under cluster_N. The
	 * attribute after a cluster's servers is read as the threshold, which is
	 * stored under "threshold".
	 *
	 * @param smAttributes
	 *            List of hostconfig SmAttribute objects
	 * @return Map where key = attribute name, value = attribute value
	 */
	private Map parseHostConfigAttributes(List smAttributes)
			throws UnsupportedEncodingException {

		final String methodName = "parseHostConfigAttributes";

		if (Util.isLogEnabled()) {
			Util.display(5, CLASS_NAME, methodName,
					"Parsing total attributes = " + smAttributes.size());
		}

		// Sized so all attributes fit without rehashing at the default 0.75 load factor: 20
		// attributes give ceil(27.0) = 27, and 27 * 0.75 is above 20. Insertion order is kept, so
		// getConfig sees entries in arrival order.
		Map parsedAttributes = new LinkedHashMap(
				(int) Math.ceil(smAttributes.size() * 1.35));
		SmAttribute smAttribute = null;
		int clusterThreshold = -1;
		for (Iterator iterator = smAttributes.iterator(); iterator.hasNext();) {
			smAttribute = (SmAttribute) iterator.next();

			// Only attributes with id 144 that carry a value are parsed; all others are only
			// logged.
			if ((smAttribute != null)
					&& (smAttribute.getId() == SmAgentTliAttributeIds.SmAgentTli_ConfigData)
					&& smAttribute.getValue() != null) {

				String value = new String(smAttribute.getValue(), "UTF-8");

				if (Util.isLogEnabled()) {
					Util.display(5, CLASS_NAME, methodName,
							"Processing TLI config attribute id = "
									+ smAttribute.getId() + ", value = "
									+ value);
				}

				int index = value.indexOf('=');
				// An entry with no '=', or with '=' as its first character, has no name and is
				// skipped silently.
				if (index > 0) {
					// Names are trimmed and lowercased so the prefix and policy server comparisons
					// below ignore case and surrounding spaces. The value keeps its spaces.
					String name = value.substring(0, index).trim()
							.toLowerCase();
					value = value.substring(index + 1);

					if (Util.isLogEnabled()) {
						Util.display(5, CLASS_NAME, methodName,
								"Processing hostConfig name = " + name
										+ ", value = " + value);
					}

					if (value == null) {
						continue;
					}

					if (name.startsWith(CLUSTER_PREFIX)) {

						// Get total per cluster. This is the expected number
						// of servers in the current attribute list.

						int clusterIndex = Integer.parseInt(name
								.substring(CLUSTER_PREFIX.length()));

						// Example "cluster_2=3": clusterIndex is 2 and the next three attributes
						// are read as this cluster's servers. A non-numeric suffix or count throws
						// NumberFormatException, which is not wrapped into SmAgentApiException on
						// the way out.
						int totalClusterServers = Integer.parseInt(value);

						if (Util.isLogEnabled()) {
							Util.display(5, CLASS_NAME, methodName,
									"Processing cluster# = " + clusterIndex
											+ ", total servers = "
											+ totalClusterServers);
						}

						// Now build a string with server data for policy
						// server initDef attribute

						StringBuffer clusterServerList = new StringBuffer();
						String parsedValue = null;

						// expect next n attributes to be the cluster servers
						for (int k = 0; k < totalClusterServers
								&& iterator.hasNext(); k++) {

							// The following attributes are taken as servers without checking their
							// id. One with a null value still counts toward the expected total. If
							// the list ends early, fewer servers are taken.
							SmAttribute next = (SmAttribute) iterator.next();

							if (Util.isLogEnabled()) {
								Util.display(5, CLASS_NAME, methodName,
										"Processing expected server attribute: "
												+ next);
							}

							if (next.getValue() == null) {
								// ignore this entry
								continue;
							}
							String serverValue = new String(next.getValue(),
									"UTF-8");

							if (Util.isLogEnabled()) {
								Util.display(5, CLASS_NAME, methodName,
										"Processing server = " + serverValue);
							}

							clusterServerList.append(serverValue);
							// Every server is followed by the separator, and the last one is
							// stripped below.
							clusterServerList.append(CLUSTER_SERVER_SEPARATOR);

						}

						// Drops the single trailing separator, so "a&b&" becomes "a&b". This
						// relies on the separator being one character. A cluster without servers
						// gives "", which getConfig skips.
						parsedValue = (clusterServerList.length() == 0) ? ""
								: clusterServerList.toString().substring(0,
										clusterServerList.length() - 1);

						if (Util.isLogEnabled()) {
							Util.display(5, CLASS_NAME, methodName,
									"Inserting cluster to parsedAttribute list: "
											+ parsedValue);
						}

						// save the result to the attributes list
						parsedAttributes.put(CLUSTER_PREFIX + clusterIndex,
								parsedValue);

						// the threshold attribute follows the cluster
						// definitions; only the first one is used.
						if (iterator.hasNext()) {
							// The attribute directly after a cluster's servers is always consumed
							// here, even when it is not used as the threshold. It is therefore
							// never parsed as a name=value entry.
							SmAttribute thresholdAttribute = (SmAttribute) iterator
									.next();

							// Only the first cluster's threshold counts; later ones are read and
							// discarded. An attribute with another id or with no value is also
							// discarded.
							if (clusterThreshold < 0
									&& thresholdAttribute.getValue() != null
									&& thresholdAttribute.getId() == SmAgentTliAttributeIds.SmAgentTli_ConfigData) {

								String thresholdValue = new String(
										thresholdAttribute.getValue(), "UTF-8");

								if (Util.isLogEnabled()) {
									Util.display(5, CLASS_NAME, methodName,
											"Received threshhold attribute = "
													+ thresholdValue);
								}
								// The whole value, with no name=value split, is parsed as a float
								// and truncated toward zero: "75.9" gives 75.
								clusterThreshold = (int) Float
										.parseFloat(thresholdValue);
							}
						}
					} else if (name.equals(SM_CONF_POLICY_SERVER.getName())) {
						// Policy server entries accumulate in a List in arrival order. This key
						// therefore maps to a List while every other key maps to a String, and
						// getConfig casts accordingly.
						List policyServers = (List) parsedAttributes.get(name);

						if (policyServers == null) {
							policyServers = new ArrayList();
						}
						// take the server entries as they come
						policyServers.add(value);

						// The put is needed for a newly created list; for an existing list it
						// stores the same object again.
						parsedAttributes.put(name, policyServers);

						if (Util.isLogEnabled()) {
							Util.display(5, CLASS_NAME, methodName,
									"Inserting to parsedAttributes policyserver = "
											+ value + ", currentListSize = "
											+ policyServers.size());
						}
					} else {
						if (Util.isLogEnabled()) {
							Util.display(5, CLASS_NAME, methodName,
									"Inserting to parsedAttributes single-value name = "
											+ name + ", value = " + value);
						}
						// A repeated single-value name overwrites the earlier value.
						parsedAttributes.put(name, value);
					}
				}
			} else {
				if (smAttribute != null && Util.isLogEnabled()) {
					Util.display(5, CLASS_NAME, methodName,
							"Ignoring non-TLI config attribute id = "
									+ smAttribute.getId() + ", value = "
									+ ((smAttribute.getValue() == null) ? null
											: new String(smAttribute.getValue(),
													"UTF-8")));
				}
			}
		}
		// "threshold" is written only when some cluster supplied one. It is stored as a decimal
		// string, which getConfig parses back with Integer.parseInt.
		if (clusterThreshold >= 0) {
			parsedAttributes.put(THRESHOLD_ATTRIBUTE,
					String.valueOf(clusterThreshold));
		}
		return parsedAttributes;
	}

	/**
	 * Create a bootstrap connection and query the host config object. Retrieve
	 * the hostconfig args from the returned hostconfig object.
	 */
	private Map loadHostConfigAttributes(Map initDefConfig)
			throws SmAgentApiException {

		final String methodName = "loadHostConfigAttributes";

		// Builds the bootstrap init definition from the file-based config. This connection is
		// opened only to fetch the hostconfig object.
		SmInitDef smInitDef = Util.createSmInitDef(initDefConfig, null);

		SmAgentApi handle = new SmAgentApiImpl();
		SmAgentApiManagementResult result = null;

		Util.display(5, CLASS_NAME, methodName,
				"About to call SmAgentApiImpl.init()");

		try {
			handle.init(smInitDef);

			result = handle.getHostConfig((String) initDefConfig
					.get(SM_CONF_HOSTCONFIG.getName()));
		} catch (SmAgentApiException e) {
			// allow this exception to pass up
			throw e;
		} finally {
			// Closing runs whether init or getHostConfig succeeded or threw. A close failure is
			// only logged, so it never hides the original exception or discards a result already
			// fetched.
			try {
				handle.close();
			} catch (SmAgentApiException e) {
				if (Util.isLogEnabled()) {
					Util.display(2, CLASS_NAME, methodName,
							"Failed to close the connection from bootstrapping");
					e.printStackTrace();
				}
			}
		}

		// Reached only when no exception was thrown. A null or failed result or a null attribute
		// list becomes SmAgentApiException, which getConfig reports as FAILURE.
		if (result == null || !result.isSuccess()) {
			Util.display(2, CLASS_NAME, methodName,
					"No hostconfig object results");
			throw new SmAgentApiException(
					"No bootstrapping hostconfig object result");
		}

		Collection attributes = result.getAttributeList();

		if (attributes == null) {
			Util.display(2, CLASS_NAME, methodName,
					"No hostconfig object result attributes");
			throw new SmAgentApiException(
					"No bootstrapping hostconfig object result attributes");
		}
		try {
			return parseHostConfigAttributes(result
					.getAttributeList());
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this wrapping exists only to satisfy the
			// checked signature.
			throw new SmAgentApiException(e);
		}
	}

	/**
	 * Gets configured property values from the config file or registry (for
	 * IIS) and sets them into the passed InitDef structure.
	 *
	 * @param initDef
	 *            InitDef object with initialized attributes
	 * @param passed4xAgentName
	 *            Agent name
	 * @param configPath
	 *            Configuration file name
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td>Success
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>Failed to get configuration
	 *         <p/>
	 *         </table>
	 */
	public int getConfig(InitDef initDef, String passed4xAgentName,
			String configPath) {

		final String methodName = "getConfig";

		if (Util.isLogEnabled()) {
			Util.display(5, CLASS_NAME, methodName,
					"Started: configPath = " + configPath);
		}

		if (initDef == null) {
			Util.display(2, CLASS_NAME, methodName,
					"Null argument passed");
			return FAILURE;
		}

		boolean foundPath = true;

		// A null config path is resolved from the registry on Windows; on any other platform it
		// returns FAILURE.
		if (configPath == null) {

			// look in the registry for the path on windows.
			// if that is not found, check if we have the agent name and get
			// registry value of host name

			String osName = System.getProperty("os.name");

			// Matched by prefix on the os.name system property, so every Windows variant takes
			// this branch.
			if (osName != null && osName.startsWith(WINDOWS_PLATFORM)) {

				boolean foundAgent = false;
				foundPath = false;

				// look for the file name in registry
				String pathRegName = Util.getValueFromRegistry(
						"SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS",
						"configfile");
				// When the registry names a config file, the rest of this block is skipped and
				// that file is processed below like an explicit path.
				if (pathRegName != null && pathRegName.length() != 0) {
					configPath = pathRegName;
					foundPath = true;
				}

				// Without a config file, every setting must come from the registry. Any missing or
				// empty value returns FAILURE and leaves initDef partly filled.
				if (!foundPath) {

					if (passed4xAgentName != null
							&& passed4xAgentName.length() != 0) {
						String HostRegName = Util.getValueFromRegistry(
								"SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS",
								"agentnamelist");
						String waRegName = Util.getValueFromRegistry(
								"SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS",
								"defaultagentname");
						if (waRegName != null && waRegName.length() != 0) {
							// A value containing character 44 is split on commas, and the passed
							// name must equal one token exactly; any other value must equal the
							// name as a whole. Either way, the host name is the agentnamelist
							// value taken as a whole.
							if (waRegName.indexOf(44) >= 0) {
								StringTokenizer waList = new StringTokenizer(
										waRegName, ",");
								while (waList.hasMoreTokens()) {
									String agentToken = waList.nextToken();
									if (agentToken != null
											&& agentToken.equals(
													passed4xAgentName)) {
										foundAgent = true;
										initDef.setHostName(HostRegName);
									}
								}
							} else if (waRegName.equals(passed4xAgentName)) {
								foundAgent = true;
								initDef.setHostName(HostRegName);
							}
						}
						if (!foundAgent) {
							return FAILURE;
						}
					} else { // default agent
						// Without an agent name, the default agent name itself becomes the host
						// name.
						String waDefaultName = Util.getValueFromRegistry(
								"SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS",
								"defaultagentname");

						if (waDefaultName != null
								&& waDefaultName.length() != 0) {
							initDef.setHostName(waDefaultName);
						} else {
							return FAILURE;
						}
					}

					boolean failOver = false;
					String failOverStr = Util.getValueFromRegistry(
							"SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS",
							"enablefailover");
					if (failOverStr != null && failOverStr.length() != 0) {
						failOver = Util.isTrueOrYes(failOverStr);
						initDef.setFailOver(failOver);
					} else {
						return FAILURE;
					}

					String sharedSecret = Util.getValueFromRegistry(
							"SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS",
							"sharedsecret");
					if (sharedSecret != null && sharedSecret.length() != 0) {
						initDef.setSharedSecret(sharedSecret);
					} else {
						return FAILURE;
					}

					List serverList = null;
					List psList = new ArrayList();
					String policyServerList = Util.getValueFromRegistry(
							"SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS",
							"policyserverlist");
					if (policyServerList != null
							&& policyServerList.length() != 0) {
						// The whole registry value becomes one entry, so it yields exactly one
						// ServerDef parsed from its comma-separated fields.
						psList.add(policyServerList);
						serverList = createPolicyServerClusterList(psList,
								failOver);
					} else {
						return FAILURE;
					}

					String reqTimeOut = Util.getValueFromRegistry(
							"SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS",
							"requesttimeout");
					if (reqTimeOut == null || reqTimeOut.length() == 0) {
						return FAILURE;
					}

					String minSocketPerPort = Util.getValueFromRegistry(
							"SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS",
							"minsocketsperport");
					if (minSocketPerPort == null
							|| minSocketPerPort.length() == 0) {
						return FAILURE;
					}

					String maxSocketPerPort = Util.getValueFromRegistry(
							"SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS",
							"maxsocketsperport");
					if (maxSocketPerPort == null
							|| maxSocketPerPort.length() == 0) {
						return FAILURE;
					}

					String newSocketStep = Util.getValueFromRegistry(
							"SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS",
							"newsocketstep");
					if (newSocketStep == null || newSocketStep.length() == 0) {
						return FAILURE;
					}

					// The registry strings are parsed here, and a non-numeric one throws
					// NumberFormatException, which this branch does not catch. Every server gets
					// the same socket limits and timeout.
					for (int m = 0; m < serverList.size(); m++) {
						ServerDef server = (ServerDef) serverList.get(m);
						server.connectionMax = Integer
								.parseInt(maxSocketPerPort);
						server.connectionMin = Integer
								.parseInt(minSocketPerPort);
						server.connectionStep = Integer.parseInt(newSocketStep);
						server.timeout = Integer.parseInt(reqTimeOut);
						initDef.addServerDef(server);
					}
					// The registry path returns here without setting a failover threshold or
					// crypto mode, unlike the file path below.
					return SUCCESS;
				}
			} else {
				return FAILURE;
			}
		}

		// we should set the attributes here from the configuration.

		Map initDefConfig = null;

		if (foundPath) {

			try {
				// Any error reading or parsing the config file returns FAILURE.
				initDefConfig = Util.getConfigAttributes(configPath,
						passed4xAgentName);
			} catch (Exception e) {
				if (Util.isLogEnabled()) {
					Util.display(2, CLASS_NAME, methodName,
							"Error parsing config file, failing: " + e);
					e.printStackTrace();
				}
				return FAILURE;
			}

			// the hostconfig file name is optional; fall back to the
			// config file name.
			String hostConfigFile = (String) initDefConfig
					.get(SM_CONF_HOSTCONFIGFILE.getName());
			// hostconfigfile is optional. Without it, the config file itself is recorded as the
			// config file name.
			if (hostConfigFile == null) {
				initDef.setConfigFileName(configPath);
			} else {
				initDef.setConfigFileName(hostConfigFile);
			}

			if (Util.isLogEnabled()) {
				Util.display(4, CLASS_NAME, methodName,
						"Initialized initDef with configFile = "
								+ initDef.getConfigFileName());
			}

			// Read from the file map before it may be replaced by hostconfig attributes below.
			initDef.setHostName((String) initDefConfig.get(SM_CONF_HOST_NAME
					.getName()));

			initDef.setSharedSecret((String) initDefConfig
					.get(SM_CONF_SHARED_SECRET.getName()));

			if (initDefConfig.get(SM_CONF_HOSTCONFIG.getName()) != null) {
				// do a bootstrapping init and get HostConfig object.

				if (Util.isLogEnabled()) {
					Util.display(
							4,
							CLASS_NAME,
							methodName,
							"Bootstrapping to get hostConfigObject = "
									+ initDefConfig.get(SM_CONF_HOSTCONFIG
											.getName()));
				}

				try {
					// The map from the policy server replaces the file-based map entirely, so
					// everything below reads only hostconfig values. Host name, shared secret and
					// config file name were taken from the file before this point and are kept.
					initDefConfig = loadHostConfigAttributes(initDefConfig);
				} catch (SmAgentApiException e) {
					if (Util.isLogEnabled()) {
						Util.display(
								2,
								CLASS_NAME,
								methodName,
								"Exception loading host config attributes, returning FAILURE: "
										+ e);
						e.printStackTrace();
					}
					return FAILURE;
				}
			}

			try {
				boolean clustersExist = false;
				Iterator attributeNames = initDefConfig.keySet().iterator();
				String attributeName = null;

				List serverList = new ArrayList();
				List nonClusterServerList = new ArrayList();
				int threshold = -1;
				boolean failover = false;
				// Defaults used when the config has no value for these settings: 2 for max, min
				// and step sockets, and 60 for the timeout.
				int connectionMax = 2;
				int connectionMin = 2;
				int connectionStep = 2;
				long timeout = 60;

				String valueString = null;

				while (attributeNames.hasNext()) {

					attributeName = (String) attributeNames.next();

					Object value = initDefConfig.get(attributeName);
					SmConfigAttribute attributeType = SmConfigAttribute
							.find(attributeName);

					// Unknown names and single-valued attributes with a null or blank value are
					// skipped. Multi-valued attributes, such as the policy server list, bypass
					// this check.
					if (attributeType == null
							|| !attributeType.isMultiValue()) {
						if (value == null
								|| ((String) value).trim().equals("")) {
							if (Util.isLogEnabled()) {
								Util.display(5, CLASS_NAME, methodName,
										"Found null or empty value, skipping attribute = "
												+ attributeName);
							}
							continue;
						}
						valueString = (String) value;
					}

					if (Util.isLogEnabled()) {
						Util.display(5, CLASS_NAME, methodName,
								"Processing config name = " + attributeName
										+ ", value = " + value);
					}

					// Each cluster value is split on the separator, and every server gets the
					// number from the attribute name as its cluster sequence. For example,
					// "cluster_2" with "a,1,2,3&b" gives two servers in cluster 2.
					if (attributeName.startsWith(CLUSTER_PREFIX)) {
						clustersExist = true;

						int clusterSequence = Integer.parseInt(attributeName
								.substring(CLUSTER_PREFIX.length()));

						// the cluster value holds its servers joined by the
						// separator

						String[] servers = null;
						int serverslength = 0;
						if (valueString != null) {
							// String.split takes a regular expression; "&" has no special meaning
							// there, so it splits literally.
							servers = valueString
									.split(CLUSTER_SERVER_SEPARATOR);
							serverslength = servers.length;
						}

						if (Util.isLogEnabled()) {
							Util.display(5, CLASS_NAME, methodName,
									"Processing cluster# = " + clusterSequence
											+ ", total servers = "
											+ serverslength);
						}

						// build a ServerDef for each server

						for (int k = 0; k < serverslength; k++) {
							String server = servers[k];
							if (Util.isLogEnabled()) {
								Util.display(5, CLASS_NAME, methodName,
										"Processing cluster server: " + server);
							}
							ServerDef serverDef = parseServer(server,
									clusterSequence);
							serverList.add(serverDef);
						}

						// The threshold is read once, from the value parseHostConfigAttributes
						// stored. A missing or non-numeric value throws NumberFormatException, and
						// the catch below returns FAILURE.
						if (threshold < 0) {
							threshold = Integer
									.parseInt((String) initDefConfig
											.get(THRESHOLD_ATTRIBUTE));
						}

					} else if (attributeName.equals(SM_CONF_POLICY_SERVER
							.getName())) {

						// Failover is read only when a policy server entry is present; without one
						// it stays false.
						failover = isFailoverEnabled(initDefConfig);

						nonClusterServerList = createPolicyServerClusterList(
								(List) value, failover);
					} else if (attributeName
							.equals(SM_CONF_MAX_SOCKETS_PER_PORT.getName())) {

						connectionMax = Integer.parseInt(valueString);
					} else if (attributeName.equals(SM_CONF_MIN_SOCKETS_PER_PORT
							.getName())) {
						connectionMin = Integer.parseInt(valueString);
					} else if (attributeName.equals(SM_CONF_NEW_SOCKET_STEP
							.getName())) {
						connectionStep = Integer.parseInt(valueString);
					} else if (attributeName.equals(SM_CONF_REQUEST_TIMEOUT
							.getName())) {
						timeout = Long.parseLong(valueString);
					}

				}

				Util.display(5, CLASS_NAME, methodName,
						"Completed initDef attribute setup");

				// Policy server entries are used only when no cluster exists; when clusters exist,
				// they are ignored.
				if (!clustersExist) {

					if (Util.isLogEnabled()) {
						Util.display(
								5,
								CLASS_NAME,
								methodName,
								"No clusters found, total policyserver servers = "
										+ nonClusterServerList.size());
					}

					// Cluster not found, result cluster is the list of
					// policyserver entries

					serverList = nonClusterServerList;

					// Without clusters, the threshold follows failover alone: 100 with failover, 0
					// without.
					if (failover) {
						threshold = 100;
					} else {
						threshold = 0;
					}

				}

				else {
					if (Util.isLogEnabled()) {
						Util.display(5, CLASS_NAME, methodName,
								"Clusters found, total servers = "
										+ serverList.size());
					}
				}

				initDef.setFailOver(failover);

				if (threshold >= 0) {
					initDef.setFailOverThreshold(threshold);
				}

				Fips140Mode fipsModeObj = Fips140Mode.getFips140ModeObject();

				// A crypto mode set by the caller is kept; only 0 is replaced by the FIPS mode.
				if (Fips140Mode.UNSET == initDef.getCryptoOpMode()) {
					initDef.setCryptoOpMode(fipsModeObj.getMode());
				}

				// Initialize the initDef server entries

				for (int m = 0; m < serverList.size(); m++) {
					ServerDef server = (ServerDef) serverList.get(m);

					if (Util.isLogEnabled()) {
						Util.display(
								5,
								CLASS_NAME,
								methodName,
								"Adding to InitDef server="
										+ server.serverIpAddress
										+ ", acct port = "
										+ server.accountingPort
										+ ", auth port = "
										+ server.authenticationPort
										+ ", az port = "
										+ server.authorizationPort);
					}

					// Socket limits and timeout apply equally to every server and replace whatever
					// parseServer left. The long timeout is narrowed to int, which keeps only its
					// low 32 bits.
					server.connectionMax = connectionMax;
					server.connectionMin = connectionMin;
					server.connectionStep = connectionStep;
					server.timeout = (int) timeout;

					initDef.addServerDef(server);

				}

			}

			catch (Exception e) {
				// Any failure while building the server list, including number parsing, returns
				// FAILURE. Servers already added to initDef stay there.
				if (Util.isLogEnabled()) {
					Util.display(2, CLASS_NAME, methodName,
							"Failed processing hostconfig attributes: "
									+ e.getMessage());
					e.printStackTrace();
				}
				return FAILURE;
			}

		}

		return SUCCESS;
	}

	/**
	 * Process the policy server entries and build the server list. With
	 * failover enabled each server gets its own cluster sequence; otherwise
	 * all servers share cluster sequence 1.
	 *
	 * @param policyServers
	 *            A list of strings, each string with the server ip address and
	 *            port information. Example string: 203.0.113.80,44444,44443,44442
	 *            (server,acct,auth,az port)
	 * @param failover
	 *            flag indicating if failover is enabled or not
	 * @return The initDef server list.
	 */
	public List createPolicyServerClusterList(List policyServers,
			boolean failover) {

		final String methodName = "createPolicyServerClusterList";

		List clusteredServers = new ArrayList();
		int clusterSequence = 1;

		for (int i = 0; i < policyServers.size(); i++) {
			String policyServer = (String) policyServers.get(i);
			if (Util.isLogEnabled()) {
				Util.display(5, CLASS_NAME, methodName,
						"Processing policy server = " + policyServer);
			}
			ServerDef server = parseServer(policyServer, clusterSequence);

			clusteredServers.add(server);

			// Example: three entries with failover get cluster sequences 1, 2 and 3; without
			// failover, all three get 1.
			if (failover) {
				clusterSequence++;
			}

		}
		return clusteredServers;
	}

	/**
	 * Return the config failover setting as a boolean.
	 *
	 * @param initDefConfig
	 *            The configuration attribute list.
	 * @return A boolean indicating if failover is enabled.
	 */
	private boolean isFailoverEnabled(Map initDefConfig) {

		String enableFailOverValue = (String) initDefConfig
				.get(SM_CONF_ENABLE_FAILOVER.getName());

		if (Util.isTrueOrYes(enableFailOverValue)) {
			return true;
		}
		return false;

	}

	/**
	 * Parse the server parts from the string. Create the new server and
	 * initialize the value and return it. Missing ports default to 44442.
	 *
	 * @param serverConfig
	 *            The server config entry in the form of
	 *            IPAddress,AccountingPort,AuthPort,AzPort
	 * @param clusterNumber
	 *            The cluster sequence for this server.
	 */
	private ServerDef parseServer(String serverConfig, int clusterNumber)
			throws NumberFormatException {

		if (Util.isLogEnabled()) {
			Util.display(5, CLASS_NAME, "parseServer",
					"Parsing server parts for server = " + serverConfig);
		}

		String[] serverData = serverConfig.split(",");
		ServerDef server = new ServerDef();

		server.serverIpAddress = serverData[0]; // server IP address

		// split drops trailing empty fields, so the length checks also cover input like "host,,,".
		if (serverData.length > 1 && serverData[1] != null
				&& serverData[1].trim().length() != 0) {
			server.accountingPort = Integer
					.parseInt(serverData[1].trim()); // acct
		} else {
			server.accountingPort = 44442;
		}

		if (serverData.length > 2 && serverData[2] != null
				&& serverData[2].trim().length() != 0) {
			server.authenticationPort = Integer
					.parseInt(serverData[2].trim()); // auth
		} else {
			server.authenticationPort = 44442;
		}

		if (serverData.length > 3 && serverData[3] != null
				&& serverData[3].trim().length() != 0) {
			server.authorizationPort = Integer
					.parseInt(serverData[3].trim()); // az
		} else {
			server.authorizationPort = 44442;
		}

		server.clusterSeq = clusterNumber;

		return server;
	}

	/**
	 * <br>
	 * Gets a list of attr values from the Agent.
	 *
	 * @param templateName
	 *            Host config object name
	 * @param attributeList
	 *            AttributeList object with response attributes
	 * @return the adapter's result code
	 */
	public int getAgentConfig(String templateName, AttributeList attributeList) {
		return m_adapter.getAgentConfig(templateName, attributeList);
	}

	/**
	 * <p/>
	 * Create SSO Token
	 *
	 * @param sd
	 *            SessionDef object with session info
	 * @param al
	 *            AttributeList object to hold session info
	 * @param SSOToken
	 *            StringBuffer containing SSO Token
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         <tr>
	 *         <td><code>-53</code>
	 *         <td>INVALID_SESSIONDEF: Invalid session definition
	 *         {@link SessionDef}
	 *         </table>
	 */
	public int createSSOToken(SessionDef sd, AttributeList al,
			StringBuffer SSOToken) {
		return m_adapter.createSSOToken(sd, al, SSOToken);
	}

	/**
	 * <p/>
	 * Decode SSO token
	 *
	 * @param SSOToken
	 *            String containing SSO Token
	 * @param td
	 *            TokenDescriptor object to be initialized
	 * @param al
	 *            AttributeList for fetched attributes
	 * @param UpdateToken
	 *            Boolean for forcing updating SSO token
	 * @param UpdatedSSOToken
	 *            StringBuffer with updated SSO Token
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int decodeSSOToken(String SSOToken, TokenDescriptor td,
			AttributeList al, boolean UpdateToken, StringBuffer UpdatedSSOToken) {
		return m_adapter.decodeSSOToken(SSOToken, td, al, UpdateToken,
				UpdatedSSOToken);
	}

	/**
	 * <p/>
	 * Create a hash of a user certificate
	 *
	 * @param cert
	 *            BinaryBuffer containing user certificate
	 * @param hash
	 *            BinaryBuffer with user certificate hash
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td> Success
	 *         </table>
	 */
	public int makeCertificateHash(BinaryBuffer cert, BinaryBuffer hash) {
		return m_adapter.makeCertificateHash(cert, hash);
	}

	/**
	 * Tunnels a service request to the given server.
	 *
	 * @param server
	 *            Target server
	 * @param clientIpAddr
	 *            Client's IP address
	 * @param transactionId
	 *            ID for tracing
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param tsr
	 *            TunnelServiceRequest object
	 * @param responseAttrs
	 *            AttributeList with response values
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int tunnel(short server, String clientIpAddr, String transactionId,
			ResourceContextDef rcd, TunnelServiceRequest tsr,
			AttributeList responseAttrs) {
		return m_adapter.tunnel(server, clientIpAddr, transactionId, rcd, tsr,
				responseAttrs);
	}

	/**
	 * Returns the Max Tunneling Buffer Size
	 *
	 * @return the maximum tunnel buffer size
	 */
	public int getMaxTunnelBufSize() {
		return m_adapter.getMaxTunnelBufSize();
	}

	/**
	 * <p/>
	 * Transports a message to the given server.
	 *
	 * @param serverNumber
	 *            Target server
	 * @param bb
	 *            BinaryBuffer with data sent or returned
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>0</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int transact(int serverNumber, BinaryBuffer bb) {
		return m_adapter.transact(serverNumber, bb);
	}

	/**
	 * Returns the Max transact Buffer Size
	 *
	 * @return the maximum transact buffer size
	 */
	public int getMaxTransactBufSize() {
		return m_adapter.getMaxTransactBufSize();
	}

	/**
	 * Query for session variables and their values.
	 *
	 * @param sessionId
	 *            The ID of the session
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param requestAttributeList
	 *            AttributeList object with request attributes
	 * @param responseAttributeList
	 *            AttributeList object with response attributes
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int getSessionVariables(String sessionId, ResourceContextDef rcd,
			AttributeList requestAttributeList,
			AttributeList responseAttributeList) {
		return m_adapter.getSessionVariables(sessionId, rcd,
				requestAttributeList, responseAttributeList);
	}

	/**
	 * Query for session variables and their values.
	 *
	 * @param sessionId
	 *            The ID of the session
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param requestAttributeList
	 *            AttributeList object with request attributes
	 * @param responseAttributeList
	 *            AttributeList object with response attributes
	 * @param transactionId
	 *            not used; null is passed to the adapter
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int getSessionVariablesEx(String sessionId, ResourceContextDef rcd,
			AttributeList requestAttributeList,
			AttributeList responseAttributeList, String transactionId) {
		return m_adapter.getSessionVariablesEx(sessionId, rcd,
				requestAttributeList, responseAttributeList, null);
	}

	/**
	 * Set the specified session variables on the Agent.
	 *
	 * @param sessionId
	 *            The ID of the session
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param requestAttributeList
	 *            AttributeList object with request attributes
	 * @param responseAttributeList
	 *            AttributeList object with response attributes
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int setSessionVariables(String sessionId, ResourceContextDef rcd,
			AttributeList requestAttributeList,
			AttributeList responseAttributeList) {
		return m_adapter.setSessionVariables(sessionId, rcd,
				requestAttributeList, responseAttributeList);
	}

	/**
	 * Set the specified session variables on the Agent.
	 *
	 * @param sessionId
	 *            The ID of the session
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param requestAttributeList
	 *            AttributeList object with request attributes
	 * @param responseAttributeList
	 *            AttributeList object with response attributes
	 * @param transactionId
	 *            not used; null is passed to the adapter
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int setSessionVariablesEx(String sessionId, ResourceContextDef rcd,
			AttributeList requestAttributeList,
			AttributeList responseAttributeList, String transactionId) {
		return m_adapter.setSessionVariablesEx(sessionId, rcd,
				requestAttributeList, responseAttributeList, null);
	}

	/**
	 * Delete the specified session variables on the Agent.
	 *
	 * @param sessionId
	 *            The ID of the session
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param requestAttributeList
	 *            AttributeList object with request attributes
	 * @param responseAttributeList
	 *            AttributeList object with response attributes
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int delSessionVariables(String sessionId, ResourceContextDef rcd,
			AttributeList requestAttributeList,
			AttributeList responseAttributeList) {
		return m_adapter.delSessionVariables(sessionId, rcd,
				requestAttributeList, responseAttributeList);
	}

	/**
	 * Delete the specified session variables on the Agent.
	 *
	 * @param sessionId
	 *            The ID of the session
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param requestAttributeList
	 *            AttributeList object with request attributes
	 * @param responseAttributeList
	 *            AttributeList object with response attributes
	 * @param transactionId
	 *            not used; null is passed to the adapter
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int delSessionVariablesEx(String sessionId, ResourceContextDef rcd,
			AttributeList requestAttributeList,
			AttributeList responseAttributeList, String transactionId) {
		return m_adapter.delSessionVariablesEx(sessionId, rcd,
				requestAttributeList, responseAttributeList, null);
	}

	/**
	 * Verifies the presented credentials.
	 *
	 * @param clientIpAddress
	 *            Client's IP address
	 * @param rcd
	 *            ResourceContextDef object with resource context info
	 * @param rd
	 *            RealmDef object with realm info
	 * @param uc
	 *            UserCredentials object with user credentials
	 * @param al
	 *            AttributeList object with response values
	 * @param authReason
	 *            AuthReasonDef object to hold users' failure reason code
	 * @return
	 * 		<table>
	 *         <tr>
	 *         <td><code>1</code>
	 *         <td> Success
	 *         <tr>
	 *         <td><code>-3</code>
	 *         <td> NOCONNECTION: Could not connect to any policy server
	 *         <tr>
	 *         <td><code>-2</code>
	 *         <td>TIMEOUT: Timeout communicating with Agent
	 *         <tr>
	 *         <td><code>-1</code>
	 *         <td>FAILURE: Error processing the request
	 *         </table>
	 */
	public int verifyCredentials(String clientIpAddress,
			ResourceContextDef rcd, RealmDef rd, UserCredentials uc,
			AttributeList al, AuthReasonDef authReason) {
		return m_adapter.verifyCredentials(clientIpAddress, rcd, rd, uc, al,
				authReason);
	}

	private static final String CLASS_NAME = AgentAPI.class.getName();

	/**
	 * Compared against names that were already lowercased, so this prefix must stay lowercase.
	 */
	private static final String CLUSTER_PREFIX = "cluster_";
	/**
	 * Key under which parseHostConfigAttributes stores the cluster threshold and from which
	 * getConfig reads it.
	 */
	private static final String THRESHOLD_ATTRIBUTE = "threshold";
	private static final String WINDOWS_PLATFORM = "Windows";
	/**
	 * Must stay one character, because the trailing separator is cut with length - 1. It is also
	 * used as a split pattern.
	 */
	private static final String CLUSTER_SERVER_SEPARATOR = "&";

	@Override
	protected void finalize() throws Throwable {
		// Runs when the garbage collector reclaims this object, so unInit is called even if the
		// caller already called it.
		unInit();
	}

	/**
	 * Each instance owns its own adapter. Every public call except getConfig and
	 * createPolicyServerClusterList is forwarded to it.
	 */
	protected LegacyAgentApiAdapter m_adapter = new LegacyAgentApiAdapter();

	public static final int VERSION_40 = 1024;
	public static final int VERSION_50 = 1280;

	public static final int VERSION_60 = 1536;

	public static final int VERSION_60_FIPS = 1542;

	public static final int VERSION_12 = 3072;
	public static final int VERSION_12_5 = 3152;

	public static final int DEVICE_BIND_REQUIRED = 53;

	// session errors

	public static final int INVALID_AUTHREASONDEF = -59;
	public static final int INVALID_AGENTINSTANCEDEF = -58;
	public static final int INVALID_SESSIONID = -57;
	public static final int INVALID_MGMTCTXDEF = -56;
	public static final int INVALID_ATTRLIST = -55;
	public static final int INVALID_TSR = -54;
	public static final int INVALID_SESSIONDEF = -53;
	public static final int INVALID_USERCREDS = -52;
	public static final int INVALID_REALMDEF = -51;
	public static final int INVALID_RESCTXDEF = -50;
	public static final int INVALID_AUTHDOMAIN = -49;
	public static final int INVALID_AUTHSCHEME = -48;

	// generic error values
	public static final int NOCONNECTION = -3;
	public static final int TIMEOUT = -2;
	public static final int FAILURE = -1;
	public static final int SUCCESS = 0;
	/**
	 * Login and validate report success and failure with these same values, 1 and 2.
	 */
	public static final int YES = 1;
	public static final int NO = 2;
	public static final int CHALLENGE = 3;
	public static final int UNRESOLVED = 4;

	// credentials types

	public static final int CRED_NONE = 0x0000;
	/**
	 * Each credential type is a distinct single bit, so several can be combined with OR; 0x1000 is
	 * not assigned.
	 */
	public static final int CRED_BASIC = 0x0001;
	public static final int CRED_DIGEST = 0x0002;
	public static final int CRED_X509CERT = 0x0004;
	public static final int CRED_X509CERT_USERDN = 0x0008;
	public static final int CRED_X509CERT_ISSUERDN = 0x0010;
	public static final int CRED_CERT_OR_BASIC = 0x0020;
	public static final int CRED_NT_CHAL_RESP = 0x0040;
	public static final int CRED_CERT_OR_FORM = 0x0080;
	public static final int CRED_XML_DOCUMENT_MAPPED = 0x0100;
	public static final int CRED_XML_DSIG = 0x0200;
	public static final int CRED_XML_DSIG_XKMS = 0x0400;
	public static final int CRED_SAML = 0x0800;
	public static final int CRED_XML_WSSEC = 0x2000;

	// special bit fields
	public static final int CRED_SSLREQUIRED = 0x01000000;
	/**
	 * Like CRED_SSLREQUIRED, these flags sit above all credential type bits, so they can be OR-ed
	 * onto a type and tested with & without changing it.
	 */
	public static final int CRED_FORMREQUIRED = 0x02000000;
	public static final int CRED_ALLOWSAVECREDS = 0x04000000;
	public static final int CRED_METADATA_REQUIRED = 0x20000000;

	// attributes

	public static final int ATTR_AUTH_DIR_NAME = 213;
	public static final int ATTR_AUTH_DIR_SERVER = 214;
	public static final int ATTR_AUTH_DIR_NAMESPACE = 215;
	public static final int ATTR_USERMSG = 216;
	public static final int ATTR_USERDN = 218;

	public static final int ATTR_AUTH_DIR_OID = 151;
	public static final int ATTR_USERUNIVERSALID = 152;
	public static final int ATTR_IDENTITYSPEC = 156;
	public static final int ATTR_STARTSESSIONTIME = 154;
	public static final int ATTR_LASTSESSIONTIME = 155;

	public static final int ATTR_DEVICENAME = 200;

	public static final int ATTR_SESSIONID = 205;
	public static final int ATTR_CLIENTIP = 208;
	public static final int ATTR_SESSIONSPEC = 209;
	public static final int ATTR_USERNAME = 210;

	public static final int ATTR_IDLESESSIONTIMEOUT = 225;
	public static final int ATTR_MAXSESSIONTIMEOUT = 226;
	public static final int ATTR_SSOZONE = 228;
	public static final int ATTR_SESSIONDOMAIN = 229;

	// Key Management Update Attributes.
	public static final int AFFILIATE_KEY_UPDATE = 189;
	public static final int AGENT_KEY_UPDATE_NEXT = 190;
	public static final int AGENT_KEY_UPDATE_LAST = 191;
	public static final int AGENT_KEY_UPDATE_CURRENT = 192;
	public static final int AGENT_KEY_UPDATE_PERSISTENT = 193;

	// Flush cache values
	public static final int CACHE_FLUSH_ALL = 194;
	public static final int CACHE_FLUSH_ALL_USERS = 195;
	public static final int CACHE_FLUSH_THIS_USER = 196;
	public static final int CACHE_FLUSH_ALL_REALMS = 197;
	public static final int CACHE_FLUSH_THIS_REALM = 198;

	public static final int ATTR_STATUS_MESSAGE = 158;
	public static final int ATTR_SERVICE_DATA = 164;

	// Cert hash
	public static final int CERT_HASH_SIZE = 20;

	public static final int AZ_SERVER = 0;
	public static final int AUTH_SERVER = 1;
	public static final int ACCT_SERVER = 2;
}
