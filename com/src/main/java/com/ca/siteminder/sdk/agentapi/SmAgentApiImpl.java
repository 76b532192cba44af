/*
 * Gives callers one entry point to an agent API by opening a shared connection and building five
 * component objects on it: access control, session management, management, services and advanced
 * authentication. A caller runs one of the two init overloads first; one takes a configuration
 * file name, the other an initialization definition that can also set the crypto operation mode.
 * Each delegating method then checks that its component exists and forwards its arguments
 * unchanged, returning the component's result and letting its exceptions propagate. Calls made
 * before init find the component null and throw that group's exception with code -1 and a message
 * from a resource bundle, or a literal English text for advanced authentication. close and
 * isConnected act only on the shared connection reference.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAgentApiAccessControl;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAgentApiAccessControlException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAgentApiAccessControlImpl;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuditResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthenticationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthorizationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceProtectionResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserCredentials;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmVerifyCredsResult;
import com.ca.siteminder.sdk.agentapi.advancedauth.SATokenRequest;
import com.ca.siteminder.sdk.agentapi.advancedauth.SATokenResponse;
import com.ca.siteminder.sdk.agentapi.advancedauth.SmAgentApiAdvAuth;
import com.ca.siteminder.sdk.agentapi.advancedauth.SmAgentApiAdvAuthException;
import com.ca.siteminder.sdk.agentapi.advancedauth.SmAgentApiAdvAuthImpl;
import com.ca.siteminder.sdk.agentapi.advancedauth.SmAgentApiAdvAuthResult;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagement;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementException;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementImpl;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementResult;
import com.ca.siteminder.sdk.agentapi.management.SmAgentInstanceDef;
import com.ca.siteminder.sdk.agentapi.management.SmManagementContextDef;
import com.ca.siteminder.sdk.agentapi.management.SmTokenDescriptor;
import com.ca.siteminder.sdk.agentapi.resources.SmAccessControlMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmServicesMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmSessionManagementMessages;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServices;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesException;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesImpl;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesResult;
import com.ca.siteminder.sdk.agentapi.services.SmTunnelServiceRequest;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagement;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementException;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementImpl;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementResult;
import com.talbevel.util.Fips140Mode;

import java.util.List;
import java.util.ResourceBundle;

import talbevel.siteminder.javaagent.AttributeList;

/**
 * SmAgentApiImpl implements the SmAgentApi interface, providing the implementation by delegating calls to the appropriate
 * implementation classes.
 */

public class SmAgentApiImpl implements SmAgentApi, SmAgentApiConstants
{

    /**
     * Class label passed to Util.display so log lines from init identify this class.
     */
    private static final String CLASS_NAME = "SmAgentApiImpl";

    /**
     * Bundle base names come from the message classes, so the names live in one place; they are
     * resolved into bundles by the static fields below.
     */
    private static final String MESSAGES_ACCESSCONTROL =
            SmAccessControlMessages.getName();
    private static final String MESSAGES_SESSION =
            SmSessionManagementMessages.getName();
    private static final String MESSAGES_MANAGEMENT =
            SmManagementMessages.getName();
    private static final String MESSAGES_SERVICES =
            SmServicesMessages.getName();

    /**
     * Each bundle is loaded once, when the class is initialized, for the default locale; if a base
     * name cannot be resolved, getBundle throws MissingResourceException and the class fails to
     * initialize, so no instance can be created.
     */
    private static ResourceBundle c_accessControlBundle = ResourceBundle.getBundle(MESSAGES_ACCESSCONTROL);
    private static ResourceBundle c_sessionMgmtBundle = ResourceBundle.getBundle(MESSAGES_SESSION);
    private static ResourceBundle c_managementBundle = ResourceBundle.getBundle(MESSAGES_MANAGEMENT);
    private static ResourceBundle c_servicesBundle = ResourceBundle.getBundle(MESSAGES_SERVICES);

    /**
     * The one connection shared by all components; set by either init overload, handed to every
     * component constructor, and cleared by close.
     */
    private SmAgentApiConnection m_connection = null;
    /**
     * The component fields stay null until init assigns them; each delegating method tests its own
     * component for null to detect an instance that was never initialized. close does not reset
     * them.
     */
    private SmAgentApiAccessControl m_accessControlObj = null;
    private SmAgentApiSessionManagement m_sessionMgmtObj = null;
    private SmAgentApiManagement m_managementObj = null;
    private SmAgentApiServices m_servicesObj = null;
    // encapsulates the advanced authentication methods
    private SmAgentApiAdvAuth m_advancedAuthObj = null;

    /**
     * Opens the connection from a configuration file and then builds the components on it. If
     * getConnection throws, no field is assigned, so a fresh instance stays uninitialized and
     * every delegating call keeps throwing its not-initialized error.
     */
    public void init( String configFile )
            throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        // The connection has to exist first because every component constructor below is given it.
        m_connection = SmAgentApiConnection.getConnection( configFile );

        // The message string is only built when logging is enabled, so the hostname lookup and
        // concatenation cost nothing otherwise.
        if( Util.isLogEnabled() )
            Util.display( 4, CLASS_NAME, "init", "Initialized with connection hostname = "
                    + m_connection.getHostName() );

        // Components are assigned one after another; if a constructor throws, the fields assigned
        // before it stay set and the later ones stay null, so some API groups would work while
        // others report not initialized.
        m_accessControlObj = new SmAgentApiAccessControlImpl( m_connection );
        m_sessionMgmtObj = new SmAgentApiSessionManagementImpl( m_connection );
        m_managementObj = new SmAgentApiManagementImpl( m_connection );
        m_servicesObj = new SmAgentApiServicesImpl( m_connection );
        m_advancedAuthObj = new SmAgentApiAdvAuthImpl( m_connection );
    }

    /**
     * Works like the file-based init, but first settles the crypto operation mode on the
     * Fips140Mode object and then opens the connection from the definition instead of a file.
     */
    public void init( SmInitDef initDef )
            throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        // The object comes from a static accessor and its mode is written only while it is unset.
        // Once any init has set it, a later init whose definition asks for a different crypto mode
        // leaves the existing mode in place.
        Fips140Mode fipsModeObj = Fips140Mode.getFips140ModeObject();
        if( fipsModeObj.isUnset() )
        {
            if( Fips140Mode.UNSET == initDef.getCryptoOpMode() )
            {
                // no mode given: fall back to the resolved default setting
                fipsModeObj.setMode( Util.resolveSetting() );
            }
            else
            {
                // A mode given explicitly in the definition is applied as given and takes
                // precedence over the resolved default.
                fipsModeObj.setMode( initDef.getCryptoOpMode() );
            }
        }

        // The mode is settled before getConnection runs, so crypto work done while connecting
        // happens under the chosen mode.
        m_connection = SmAgentApiConnection.getConnection( initDef );

        if( Util.isLogEnabled() )
            Util.display( 4, CLASS_NAME, "init", "Initialized with connection hostname = "
                    + m_connection.getHostName() );

        // Same component construction as the file-based init; each component receives the same
        // connection object.
        m_accessControlObj = new SmAgentApiAccessControlImpl( m_connection );
        m_sessionMgmtObj = new SmAgentApiSessionManagementImpl( m_connection );
        m_managementObj = new SmAgentApiManagementImpl( m_connection );
        m_servicesObj = new SmAgentApiServicesImpl( m_connection );
        m_advancedAuthObj = new SmAgentApiAdvAuthImpl( m_connection );
    }

    /**
     * A second call, or a call before init, finds the reference null and does nothing. Only the
     * connection is dropped: the component fields keep their objects, so later delegating calls
     * pass their null checks and reach components built on the closed connection.
     */
    public void close()
    {
        if( m_connection != null )
        {
            m_connection.close();
            // Clearing the reference makes isConnected return false and keeps a repeated close
            // from calling close on the same connection again.
            m_connection = null;
        }
    }

    /**
     * Returns the file name of the connection's host configuration, or null when it cannot be
     * obtained.
     */
    public String getHostConfigFile()
    {
        try
        {
            // Before init or after close, m_connection is null; the NullPointerException this
            // raises is caught below and turned into null, and the same happens if
            // getHostConfigFile returns null.
            return (m_connection.getHostConfigFile().getFilename());
        }
        catch( Exception ex )
        {
            // Every failure becomes null rather than an exception, so callers have to treat null
            // as unknown.
            return null;
        }
    }

    /**
     * Returns false when no init has succeeded and after close; otherwise the result depends on
     * whether the connection reports itself closed.
     */
    public boolean isConnected()
    {
        if( m_connection == null ) return false;

        return (!m_connection.isClosed());
    }

    /**
     * Runs when the object is finalized; because close checks for null first, an object the caller
     * already closed does nothing here.
     */
    protected void finalize()
    {
        close();
    }

    /**********************
     * Access Control API *
     **********************/

    public SmResourceProtectionResult isProtected( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // The guard that every access-control method repeats: a null component means init has not
        // completed, reported as code -1 with the M_UNINITIALIZED_ACCESSCONTROL text. getString
        // throws MissingResourceException instead if that key is absent from the bundle.
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        // Arguments pass through unchanged; connection and access-control exceptions raised by the
        // component reach the caller directly.
        return (m_accessControlObj.isProtected( transactionId, userAgentDef, resourceContextDef ));
    }

    /**
     * Same guard and argument list as isProtected, routed to the component's DLP variant.
     */
    public SmResourceProtectionResult isProtectedDLP( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return (m_accessControlObj.isProtectedDLP( transactionId, userAgentDef, resourceContextDef ));
    }

    /**
     * authReason is forwarded as an int without checks here; the access-control component decides
     * which values it accepts.
     */
    public SmAuthenticationResult login( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials, int authReason )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return (m_accessControlObj.login( transactionId, userAgentDef, resourceContextDef, realmDef, credentials,
                authReason ));
    }

    /**
     * Differs from login only by passing a session definition through to the component.
     */
    public SmAuthenticationResult loginEx( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials,
            SmSessionDef sessionDef, int authReason )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return (m_accessControlObj.loginEx( transactionId, userAgentDef, resourceContextDef, realmDef, credentials,
                sessionDef, authReason ));
    }

    /**
     * Validates the user's session against the Policy Server using the provided session information.
     * 
     * @param transactionId
     *            Identifies this transaction.
     * @param userAgentDef
     *            SmUserAgentDef object.
     * @param resourceContextDef
     *            SmResourceContextDef object.
     * @param realmDef
     *            SmRealmDef object.
     * @param sessionDef
     *            SmSessionDef object.
     * 
     * @return A SmAuthenticationResult object.
     */
    public SmAuthenticationResult validate( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // Nothing is checked here beyond the guard; the session definition is handed to the
        // component as is.
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return (m_accessControlObj.validate( transactionId, userAgentDef, resourceContextDef, realmDef, sessionDef ));
    }

    /**
     * Takes the same arguments as validate but routes them to validateServiceToken.
     */
    public SmAuthenticationResult validateServiceToken( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return (m_accessControlObj.validateServiceToken( transactionId, userAgentDef, resourceContextDef, realmDef,
                sessionDef ));
    }

    /**
     * Six-argument form; the overload below adds two variable strings and otherwise behaves the
     * same.
     */
    public SmAuthorizationResult authorize( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef, int authReason )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return (m_accessControlObj.authorize( transactionId, userAgentDef, resourceContextDef, realmDef, sessionDef,
                authReason ));

    }

    /**
     * Both variable strings are passed through untouched; this class neither parses nor validates
     * them.
     */
    public SmAuthorizationResult authorize( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef, int authReason,
            String unresolvedVariables, String resolvedVariables )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return (m_accessControlObj.authorize( transactionId, userAgentDef, resourceContextDef, realmDef, sessionDef,
                authReason, unresolvedVariables, resolvedVariables ));
    }

    /**
     * DLP form of the six-argument authorize, with the same guard.
     */
    public SmAuthorizationResult authorizeDLP( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef, int authReason )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return (m_accessControlObj.authorizeDLP( transactionId, userAgentDef, resourceContextDef, realmDef, sessionDef,
                authReason ));
    }

    /**
     * DLP form of the eight-argument authorize; the variable strings are forwarded unchanged.
     */
    public SmAuthorizationResult authorizeDLP( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef, int authReason,
            String unresolvedVariables, String resolvedVariables )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return (m_accessControlObj.authorizeDLP( transactionId, userAgentDef, resourceContextDef, realmDef, sessionDef,
                authReason, unresolvedVariables, resolvedVariables ));
    }

    /**
     * Unlike the other access-control methods, logout declares no connection exception in its
     * throws clause; it returns the component's generic result.
     */
    public SmAgentApiResult logout( String transactionId, SmUserAgentDef userAgentDef, SmSessionDef sessionDef,
            int authReason )
            throws SmAgentApiAccessControlException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return m_accessControlObj.logout( transactionId, userAgentDef, sessionDef, authReason );
    }

    /**
     * Returns the component's audit result directly, with the same arguments as validate.
     */
    public SmAuditResult audit( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return m_accessControlObj.audit( transactionId, userAgentDef, resourceContextDef, realmDef, sessionDef );
    }

    /**********************************
     * Single Session Management API *
     **********************************/

    public SmAgentApiSessionManagementResult getSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {

        // Session-management guard: code -1 with M_UNINITIALIZED_SESSION from the session bundle.
        if( m_sessionMgmtObj == null )
        {
            throw new SmAgentApiSessionManagementException( -1,
                    c_sessionMgmtBundle.getString( "M_UNINITIALIZED_SESSION" ) );
        }
        // The raw List goes to the component by reference; this class neither copies it nor checks
        // its element types.
        return m_sessionMgmtObj.getSessionVariables( transactionId, sessionId, resourceContextDef, variables );
    }

    public SmAgentApiSessionManagementResult setSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {

        if( m_sessionMgmtObj == null )
        {
            throw new SmAgentApiSessionManagementException( -1,
                    c_sessionMgmtBundle.getString( "M_UNINITIALIZED_SESSION" ) );
        }
        // Same guard and pass-through as the read operation; which variables are written depends
        // on the list contents the component receives.
        return m_sessionMgmtObj.setSessionVariables( transactionId, sessionId, resourceContextDef, variables );
    }

    public SmAgentApiSessionManagementResult delSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {

        if( m_sessionMgmtObj == null )
        {
            throw new SmAgentApiSessionManagementException( -1,
                    c_sessionMgmtBundle.getString( "M_UNINITIALIZED_SESSION" ) );
        }
        // Deletion also takes the raw list and forwards it unchanged.
        return m_sessionMgmtObj.delSessionVariables( transactionId, sessionId, resourceContextDef, variables );
    }

    /***************************
     * Management API *
     **************************/

    public SmAgentApiManagementResult doManagement( SmManagementContextDef managementContextDef )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // Management guard: code -1 with M_UNINITIALIZED_MANAGEMENT from the management bundle.
        if( m_managementObj == null )
        {
            throw new SmAgentApiManagementException( -1,
                    c_managementBundle.getString( "M_UNINITIALIZED_MANAGEMENT" ) );
        }
        return m_managementObj.doManagement( managementContextDef );
    }

    /**
     * The agent instance definition is forwarded unchanged to the management component.
     */
    public SmAgentApiManagementResult setAgentInstanceInfo( SmAgentInstanceDef agentInstanceDef )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_managementObj == null )
        {
            throw new SmAgentApiManagementException( -1,
                    c_managementBundle.getString( "M_UNINITIALIZED_MANAGEMENT" ) );
        }
        return m_managementObj.setAgentInstanceInfo( agentInstanceDef );
    }

    /**
     * Takes the same context objects as authorize plus a raw list of attributes to refresh,
     * forwarded by reference.
     */
    public SmAgentApiManagementResult updateAttributes( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef,
            List refreshAttributes )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_managementObj == null )
        {
            throw new SmAgentApiManagementException( -1,
                    c_managementBundle.getString( "M_UNINITIALIZED_MANAGEMENT" ) );
        }
        return m_managementObj.updateAttributes( transactionId, userAgentDef, resourceContextDef, realmDef, sessionDef,
                refreshAttributes );
    }

    /**
     * The configuration name is passed through as given; the lookup and its result come from the
     * management component.
     */
    public SmAgentApiManagementResult getAgentConfig( String agentConfigName )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_managementObj == null )
        {
            throw new SmAgentApiManagementException( -1,
                    c_managementBundle.getString( "M_UNINITIALIZED_MANAGEMENT" ) );
        }
        return m_managementObj.getAgentConfig( agentConfigName );
    }

    /**
     * Host configuration lookup by name, with the same guard and pass-through as the agent
     * configuration lookup.
     */
    public SmAgentApiManagementResult getHostConfig( String hostConfigName )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_managementObj == null )
        {
            throw new SmAgentApiManagementException( -1,
                    c_managementBundle.getString( "M_UNINITIALIZED_MANAGEMENT" ) );
        }
        return m_managementObj.getHostConfig( hostConfigName );
    }

    public String createSSOToken( SmSessionDef sessionDef, List attributes )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException,
            SmCryptoProviderException
    {
        if( m_servicesObj == null )
        {
            throw new SmAgentApiManagementException( -1,
                    c_managementBundle.getString( "M_UNINITIALIZED_MANAGEMENT" ) );
        }
        // The token string is produced by the management component from the session definition and
        // attribute list; crypto provider failures arrive as SmCryptoProviderException.
        return m_managementObj.createSSOToken( sessionDef, attributes );
    }

    public SmTokenDescriptor decodeSSOToken( String SSOToken, boolean bUpdate )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException,
            SmCryptoProviderException
    {
        if( m_servicesObj == null )
        {
            throw new SmAgentApiManagementException( -1,
                    c_managementBundle.getString( "M_UNINITIALIZED_MANAGEMENT" ) );
        }
        // bUpdate is forwarded unchanged; what it changes in the returned descriptor is decided by
        // the management component.
        return m_managementObj.decodeSSOToken( SSOToken, bUpdate );
    }

    /************************
     * Web Services API *
     ************************/

    public int getTunnelBufferSize()
            throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // Services guard: code -1 with M_UNINITIALIZED_SERVICES from the services bundle.
        if( m_servicesObj == null )
        {
            throw new SmAgentApiServicesException( -1,
                    c_servicesBundle.getString( "M_UNINITIALIZED_SERVICES" ) );
        }
        // The size is returned exactly as the services component reports it.
        return m_servicesObj.getTunnelBufferSize();
    }

    public int getMaxTunnelBufferSize()
            throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_servicesObj == null )
        {
            throw new SmAgentApiServicesException( -1,
                    c_servicesBundle.getString( "M_UNINITIALIZED_SERVICES" ) );
        }
        // Same guard as getTunnelBufferSize; the maximum comes from the services component.
        return m_servicesObj.getMaxTunnelBufferSize();
    }

    public SmAgentApiServicesResult tunnel( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmTunnelServiceRequest tunnelRequest )
            throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_servicesObj == null )
        {
            throw new SmAgentApiServicesException( -1,
                    c_servicesBundle.getString( "M_UNINITIALIZED_SERVICES" ) );
        }
        // The tunnel request object goes through unchanged together with the user agent and
        // resource context.
        return m_servicesObj.tunnel( transactionId, userAgentDef, resourceContextDef, tunnelRequest );
    }

    /************************
     * Advanced Authentication API *
     ************************/

    /**
     * Retrieves a Advanced Authentication Token using its token Id.
     * 
     * @param transactionId
     *            the id of the transaction.
     * 
     * @param advAuthTokenId
     *            Advanced Authentication token Id.
     * 
     * @return The advanced authentication token data.
     * 
     */
    public String getAdvAuthToken( String transactionId, String advAuthTokenId )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // Unlike the other groups, the not-initialized message here is a literal English string
        // rather than a bundle entry, so it is never localized and cannot fail on a missing key.
        if( m_advancedAuthObj == null )
        {
            throw new SmAgentApiAdvAuthException( -1,
                    "The advanced auth interface is not initialized." );
        }
        // Apart from the guard, this class adds nothing to the component's token lookup.
        return m_advancedAuthObj.getAdvAuthToken( transactionId, advAuthTokenId );
    }

    /**
     * Retrieves a Advanced Authentication data using the credential Collector token Id.
     * 
     * @param transactionId
     *            the id of the transaction.
     * 
     * @param advAuthTokenId
     *            The credential Collector advanced authentication token Id.
     * 
     * @return The advanced authentication token data.
     * 
     */
    public String peekAdvAuthToken( String transactionId, String advAuthTokenId )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_advancedAuthObj == null )
        {
            throw new SmAgentApiAdvAuthException( -1,
                    "The advanced auth interface is not initialized." );
        }
        // Same guard and arguments as getAdvAuthToken, routed to peekAdvAuthToken on the
        // component.
        return m_advancedAuthObj.peekAdvAuthToken( transactionId, advAuthTokenId );
    }

    /**
     * Sets a Advanced Authentication Token using a unique token Id.
     * 
     * @param transactionId
     *            the id of the transaction.
     * 
     * @param advAuthTokenId
     *            Advanced Authentication string token generated by the applications.
     * 
     * @param advAuthTokenData
     *            The advanced authentication token data constructed by the caller.
     * 
     */
    public SmAgentApiAdvAuthResult setAdvAuthToken( String transactionId, String advAuthTokenId,
            String advAuthTokenData )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_advancedAuthObj == null )
        {
            throw new SmAgentApiAdvAuthException( -1,
                    "The advanced auth interface is not initialized." );
        }
        // The caller-built token data is passed as a string and stored under the given id by the
        // component.
        return m_advancedAuthObj.setAdvAuthToken( transactionId, advAuthTokenId, advAuthTokenData );
    }

    /**
     * Deletes a Advanced Authentication Token using the token id.
     * 
     * @param transactionId
     *            the id of the transaction.
     * 
     * @param advAuthTokenId
     *            Advanced Authentication string token id.
     * 
     */
    public SmAgentApiAdvAuthResult deleteAdvAuthToken( String transactionId, String advAuthTokenId )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_advancedAuthObj == null )
        {
            throw new SmAgentApiAdvAuthException( -1,
                    "The advanced auth interface is not initialized." );
        }
        // Deletion by id, with the component's result returned unchanged.
        return m_advancedAuthObj.deleteAdvAuthToken( transactionId, advAuthTokenId );
    }

    public SmVerifyCredsResult verifyCredentials( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials, int authReason )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // Although it sits among the advanced-auth methods, this call uses the access-control
        // component and its guard and bundle message.
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        return (m_accessControlObj.verifyCredentials( transactionId, userAgentDef, resourceContextDef, realmDef,
                credentials, authReason ));
    }

    public SATokenRequest getSARequestToken( String transactionId, String saTokenReqID )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_advancedAuthObj == null )
        {
            throw new SmAgentApiAdvAuthException( -1,
                    "The advanced auth interface is not initialized." );
        }
        // The request token object is built and returned by the advanced-auth component.
        return m_advancedAuthObj.getSARequestToken( transactionId, saTokenReqID );
    }

    public SmAgentApiAdvAuthResult setSAResponseToken( String transactionId, String saTokenRespID,
            SATokenResponse saTokenResp )
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_advancedAuthObj == null )
        {
            throw new SmAgentApiAdvAuthException( -1,
                    "The advanced auth interface is not initialized." );
        }
        // The response token object is forwarded unchanged under the given id.
        return m_advancedAuthObj.setSAResponseToken( transactionId, saTokenRespID, saTokenResp );
    }

    public SmAuthenticationResult loginAdv( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials,
            SmSessionDef sessionDef, int authReason, AttributeList alIn )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // Access-control guard again, since loginAdv belongs to that component.
        if( m_accessControlObj == null )
        {
            throw new SmAgentApiAccessControlException( -1,
                    c_accessControlBundle.getString( "M_UNINITIALIZED_ACCESSCONTROL" ) );
        }
        // Same arguments as loginEx plus the AttributeList, which is passed through by reference.
        return (m_accessControlObj.loginAdv( transactionId, userAgentDef, resourceContextDef, realmDef, credentials,
                sessionDef, authReason, alIn ));
    }

}
