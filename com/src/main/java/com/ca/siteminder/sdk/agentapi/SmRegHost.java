/*
 * Registers a host with a policy server and writes the resulting host configuration file, either
 * from the command line through main or through the public methods. main parses options into the
 * instance fields and sets the FIPS mode, then calls register() when no shared secret was given,
 * or registerFile() when one was. register() runs init(), login() and registerHost() in that
 * order. init() creates the connection handle, login() sends a tunnel command whose reply provides
 * the session spec, and registerHost() sends that spec and reads back the host name and shared
 * secret that registerFile() then writes. Tunnel requests and replies are newline-separated
 * "<key=value>" tokens built by token(), and close() releases the handle.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.resources.SmRegHostMessages;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesResult;
import com.ca.siteminder.sdk.agentapi.services.SmTunnelServiceRequest;
import com.talbevel.util.Fips140Mode;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Implementing SmAgentApiConstants is what lets the SM_CONF_* configuration keys and
 * SM_CONF_SHARED_SECRET be used unqualified.
 */
public class SmRegHost implements SmAgentApiConstants
{
    // Tracing
    private final static String CLASS_NAME = "SmRegHost";
    private final static String MESSAGES_CLASSNAME = SmRegHostMessages.getName();
    /**
     * Loaded once when the class initializes; every user-facing text, including exception
     * messages, is looked up here by key.
     */
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);
    
    /**
     * Used both as process exit codes and as the error code carried by every SmAgentApiException
     * thrown here.
     */
    private static final int EXIT_FAILURE = -1;
    private static final int EXIT_SUCCESS = 0;  

    // Tunnel definitions
    private static String TUNNEL_SUCCESS = "<status=16>";
    /**
     * Both login() and registerHost() send to this same library and function pair, and the command
     * token picks the action.
     */
    private static String TUNNEL_LIBRARY = "smtransactems2";
    private static String TUNNEL_FUNCTION = "SmExecuteCommand";

    /**
     * The command key selects the server action, and the params key wraps a nested list of tokens.
     */
    private static String TUNNEL_COMMAND = "command";
    private static String TUNNEL_LOGIN = "login";
    private static String TUNNEL_REGISTER_HOST = "smregisterhost";
    
    private static String TUNNEL_PARAMS = "params";

    private static String TUNNEL_USERNAME = "user";
    private static String TUNNEL_PASSWORD = "password";

    /**
     * The name and secret keys are also read back from a successful registration reply to update
     * the fields.
     */
    private static String TUNNEL_HOSTNAME = "name";
    private static String TUNNEL_HOSTCONFIG = "hostconfobj";
    private static String TUNNEL_ADDRESS = "ipaddress";
    private static String TUNNEL_ROLLOVER = "rolloverenabled";
    private static String TUNNEL_OVERWRITE = "overwritehost";
    private static String TUNNEL_SESSION_SPEC = "sessionspec";
    private static String TUNNEL_SHARED_SECRET = "secret";
        
    /**
     * The value under this reply key becomes the session spec after a successful login, and is
     * printed on failure.
     */
    private static String TUNNEL_MESSAGE = "message";

    /**
     * Given to SmInitDef by init() as the tunnel name and secret for the connection.
     */
    private static String DEFAULT_TUNNEL_NAME = "SMTUNNEL";
    private static String DEFAULT_TUNNEL_SECRET = "SMTUNNEL";
    
    /**
     * Passed to SmInitDef and also written into the configuration file as the request timeout.
     */
    private static int DEFAULT_REQUEST_TIMEOUT = 60;

    private static final String TUNNEL_SEPARATOR = "-";
    /**
     * Joins the policy server host and its three ports in registerFile(), for example
     * h,5000,5000,5000.
     */
    private static final String PORT_SEPARATOR = ","; 
    /**
     * Framing for token(): token("user", "u") yields "<user=u>" followed by a newline, and the
     * reply parser strips one character of begin and end marker.
     */
    private static final String TUNNEL_TOKEN_BEGIN = "<";
    private static final String TUNNEL_TOKEN_DELIM = "=";
    private static final String TUNNEL_TOKEN_END = ">";
    private static final String TOKEN_SEPARATOR = "\n";
 
    /**
     * Appended to the configuration filename for the backup, so SmHost.conf is renamed to
     * SmHost.conf.bk.
     */
    private static String BACKUP_SUFFIX = ".bk";

    /**
     * Created by init() and released by close(); null means no connection is open.
     */
    private SmAgentApi       m_handle = null;
    private String           m_address = null;
    /**
     * Default used when no -f option or constructor value replaces it; a relative name resolves
     * against the working directory in backup().
     */
    private String           m_filename = "SmHost.conf";
    private String           m_username = null;
    private String           m_password = null;
    private String           m_hostname = null;
    private String           m_hostconfig = null;
    /**
     * Either supplied by the caller or filled in by registerHost() from the server reply.
     */
    private String           m_sharedSecret = null;
    /**
     * Set only by login(); registerHost() returns false when it is null or empty.
     */
    private String           m_sessionSpec = null;
    /**
     * Sent to the server as "true" or "false"; main exits when rollover is combined with an
     * explicit shared secret.
     */
    private boolean          m_bRollover = false;
    private boolean          m_bOverwrite = false;

    /**
     * Used by main, which fills the fields directly from the arguments.
     */
    public SmRegHost()
    {
    }

    /**
     * Suited to register(): the shared secret stays null so the server reply supplies it.
     */
    public SmRegHost(String address,
                        String filename,
                        String hostname,
                        String hostconfig,
                        String username,
                        String password,
                        boolean bRollover,
                        boolean bOverwrite)
    {
        m_address = address;
        m_filename =  filename;
        m_hostname = hostname;
        m_hostconfig = hostconfig;
        m_username = username;
        m_password = password;
        m_bRollover = bRollover;
        m_bOverwrite = bOverwrite;
    }

    /**
     * Suited to registerFile() with a known secret; no admin credentials are stored and both flags
     * stay false.
     */
    public SmRegHost(String address,
                         String filename,
                         String hostname,
                         String hostconfig,
                         String sharedSecret)
    {
        m_address = address;
        m_filename =  filename;
        m_hostname = hostname;
        m_hostconfig = hostconfig;
        m_sharedSecret = sharedSecret;
    }

    public String getAddress()
    {
        return m_address;
    }

    public String getFilename()
    {
        return m_filename;
    }
    
    /**
     * After a successful register() this returns the host name the server sent back, which may
     * differ from the value given.
     */
    public String getHostName()
    {
        return m_hostname;
    }
    
    public String getHostConfigObject()
    {
        return m_hostconfig;
    }
    
    public String getAdminName()
    {
        return m_username;
    }

    public String getAdminPassword()
    {
        return m_password;
    }
    
    /**
     * After a successful register() this returns the secret taken from the server reply.
     */
    public String getSharedSecret()
    {
        return m_sharedSecret;
    }
    
    public boolean canRollover()
    {
        return m_bRollover;
    }
    
    public boolean canOverwriteHost()
    {
        return m_bOverwrite;
    }
    
    /**
     * Options may come in any order; the FIPS mode must be settled before any config writing or
     * connection so that both see it.
     */
    public static void main(String args[])  throws SmAgentApiException 
    {
    		// Initialize the FIPS 140 mode from the resolved default setting
    		 Fips140Mode fipsMode = Fips140Mode.getFips140ModeObject();
    		 // The default is applied first, so a later -cf option overrides it.
    		 fipsMode.setMode(Util.resolveSetting());
    		
        int status = EXIT_FAILURE; // indicates a failure by default
        SmRegHost reghost = new SmRegHost();

        // Running with no arguments prints usage and exits with failure.
        if (args == null || args.length == 0)
        {
            reghost.usage(); 
            System.exit(EXIT_FAILURE);
        }
        
        // Each valued option consumes the next argument; if the option is last, the field keeps
        // its prior value. User name, password and secret are not trimmed, so their spaces are
        // kept.
        for (int k=0; k < args.length; k++)
        {
            if ("-i".equals(args[k]))
            {
                k ++;
                if (k < args.length)
                {
                    reghost.m_address = args[k].trim();
                }
            }
            else if ("-f".equals(args[k]))
            {
                k ++;
                if (k < args.length)
                {
                    reghost.m_filename = args[k].trim();
                }
            }
            else if ("-u".equals(args[k]))
            {
                k ++;
                if (k < args.length)
                {
                    reghost.m_username = args[k];
                }
            }
            else if ("-p".equals(args[k]))
            {
                k ++;
                if (k < args.length)
                {
                    reghost.m_password = args[k];
                }
            }                   
            else if ("-hn".equals(args[k]))
            {
                k ++;
                if (k < args.length)
                {
                    reghost.m_hostname = args[k].trim();
                }
            }
            else if ("-hc".equals(args[k]))
            {
                k ++;
                if (k < args.length)
                {
                    reghost.m_hostconfig = args[k].trim();
                }
            }
            else if ("-sh".equals(args[k]))
            {
                k ++;
                if (k < args.length)
                {
                    reghost.m_sharedSecret = args[k];
                }
            }
            else if ("-rs".equals(args[k]))
            {
                // -rs and -o are bare switches and take no value.
                reghost.m_bRollover = true;
            }
            else if ("-o".equals(args[k]))
            {
                reghost.m_bOverwrite = true;
            }
			else if ("-cf".equals(args[k])) 
			{
				// FIPS Mode command line argument
				String fipsModeUserInput = null;
				// A missing value leaves the input null, which falls to the invalid branch below.
				k++;
				if (k < args.length) 
				{
					fipsModeUserInput = args[k].trim();
				}
				// Matching is exact and case-sensitive: "-cf only" prints the invalid-mode message
				// and falls back to COMPAT.
				if ("COMPAT".equals(fipsModeUserInput)) 
				{
					fipsMode.setMode(Fips140Mode.COMPAT);
				} 
				else if ("MIGRATE".equals(fipsModeUserInput)) 
				{
					fipsMode.setMode(Fips140Mode.MIGRATE);
				} 
				else if ("ONLY".equals(fipsModeUserInput)) 
				{
					fipsMode.setMode(Fips140Mode.ONLY);
				} 
				else 
				{
					System.err.println(c_bundle.getString("M_INVALID_FIPSMODE") + " " + fipsModeUserInput);
					fipsMode.setMode(Fips140Mode.COMPAT);
				}
			}
        }
        // In FIPS mode the secret is written in AES form; failing to set that format only prints a
        // message and registration continues.
        if (fipsMode.wantFips()){
        	try {
        		// update sharedSecret format to AES
        		SM_CONF_SHARED_SECRET.setFormat("{AES}");     
        	} catch (SmConfigException e) {
            	System.err.println(c_bundle.getString("M_FAILED_SHSECRET_FIPSMODE"));
            }
        }
        // Rollover is refused when a secret is supplied, since only the full registration path
        // sends the rollover flag.
        if (reghost.m_bRollover && reghost.m_sharedSecret != null && reghost.m_sharedSecret.length() > 0)
        {
            System.err.println(c_bundle.getString("M_CANNOT_ROLLOVER"));
            System.exit(EXIT_FAILURE);
        }
        	status = EXIT_FAILURE; // indicates a failure by default
            try
            {
                // Without a secret the full server registration runs, and it ends in
                // registerFile(); with a secret only the file is written.
                if (reghost.m_sharedSecret == null || reghost.m_sharedSecret.length() == 0)
                {
                    reghost.register();
                }
                else
                {
                    reghost.registerFile();
                }
                System.out.println(c_bundle.getString("M_SUCCESS"));
                
                status = EXIT_SUCCESS;
            }
            catch (Exception e)
            {
                // Any exception is reported by its message, and status stays at failure.
                System.err.println(e.getMessage());
                System.err.println(c_bundle.getString("M_FAILURE"));
            }
            finally
            {
                // Runs on success and failure alike; close() is a no-op when no handle was
                // created.
                reghost.close();
            }
         System.exit(status);
    }          
    
    /**
     * The order is required: login() needs the handle from init(), registerHost() needs the
     * session spec from login(), and registerFile() needs the secret that registerHost() fills in.
     */
    public void register() throws SmAgentApiException
    {
        if (m_address == null || m_address.length() == 0)
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_INVALID_ADDRESS"));
        }
        if (m_filename == null || m_filename.length() == 0)
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_INVALID_FILENAME"));
        }
        if (m_hostname == null || m_hostname.length() == 0)
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_INVALID_HOSTNAME"));
        }
        if (m_hostconfig == null || m_hostconfig.length() == 0)
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_INVALID_HOSTCONFIG"));
        }
        if (m_username == null || m_username.length() == 0)
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_INVALID_USERNAME"));
        }
        if (m_password == null || m_password.length() == 0)
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_INVALID_PASSWORD"));
        }
        // init() returns false only for an empty address, which is already rejected above; errors
        // from the handle's init propagate as exceptions.
        if (!init()) 
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }
        if (!login()) 
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_FAILED_LOGIN"));
        }
        if (!registerHost()) 
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_FAILED_REGISTER_HOST"));
        }
        // Writes the file using the host name and secret as updated from the server reply.
        registerFile();
    }

    /**
     * Overwrites the configuration file with host name, host config, policy server, timeout,
     * shared secret and FIPS mode after moving any existing file aside.
     */
    public void registerFile() throws SmAgentApiException
    {
        if (m_address == null || m_address.length() == 0)
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_INVALID_ADDRESS"));
        }
        if (m_filename == null || m_filename.length() == 0)
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_INVALID_FILENAME"));
        }
        if (m_hostname == null || m_hostname.length() == 0)
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_INVALID_HOSTNAME"));
        }
        if (m_hostconfig == null || m_hostconfig.length() == 0)
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_INVALID_HOSTCONFIG"));
        }
        if (m_sharedSecret == null || m_sharedSecret.length() == 0)
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_INVALID_SHARED_SECRET"));
        }
        // The old file is renamed rather than copied, so the path is free before it is written
        // anew.
        if (!backup())
        {
            throw new SmAgentApiException(EXIT_FAILURE, c_bundle.getString("M_FAILED_BACKUP"));
        }
        SmConfigFile file = SmConfigFile.getInstance(m_filename, true);
        if (file != null)
        {
            Object [] args = new Object[1];
            args[0] = m_filename;

            // Any previous content is cleared, and a header comment naming the file is added
            // first.
            file.removeAll();
            file.addComment(MessageFormat.format(c_bundle.getString("M_HEADER"), args));
        }
        String policyServer = m_address;
        int port = 44442;
        // Util.parseHostNPort supplies both the host name and the port written below.
        InetSocketAddress addr = Util.parseHostNPort(policyServer);
        port = addr.getPort();
        policyServer = addr.getHostName();
        
        StringBuffer policyServerNPorts = new StringBuffer();
        policyServerNPorts.append(policyServer);
        // Port 44442 expands to the three ports 44441, 44442 and 44443; any other port is
        // repeated, so host h with port 5000 gives h,5000,5000,5000.
        if(port==44442) {
        	policyServerNPorts.append(PORT_SEPARATOR).append("44441").append(PORT_SEPARATOR).append("44442").append(PORT_SEPARATOR).append("44443");
        } else {
        	policyServerNPorts.append(PORT_SEPARATOR).append(port).append(PORT_SEPARATOR).append(port).append(PORT_SEPARATOR).append(port);
        }
        // The policy server setting is passed as a list holding the single joined string.
        List policyServerAttribute = new ArrayList();
        policyServerAttribute.add(policyServerNPorts.toString());
        file.setAttribute(SM_CONF_HOST_NAME, m_hostname);
        file.setAttribute(SM_CONF_HOSTCONFIG, m_hostconfig);
        file.setAttribute(SM_CONF_POLICY_SERVER, policyServerAttribute);
        file.setAttribute(SM_CONF_REQUEST_TIMEOUT, String.valueOf(DEFAULT_REQUEST_TIMEOUT));
        // The secret is stored with the current time in whole seconds since the epoch.
        file.updateSharedSecret(m_sharedSecret, (System.currentTimeMillis()/1000));
        
        // Record the current FIPS mode in the host configuration file
        Fips140Mode fipsMode = Fips140Mode.getFips140ModeObject();
		// MIGRATE and ONLY are recorded as such; every other mode, unset included, is recorded as
		// COMPAT.
		if(fipsMode.isMigrateMode())
		{
        	file.setAttribute(SM_CONF_FIPS_MODE, "MIGRATE");
		}
		else if (fipsMode.isFipsOnlyMode())
		{
    		file.setAttribute(SM_CONF_FIPS_MODE, "ONLY");
		}
		else
		{
			file.setAttribute(SM_CONF_FIPS_MODE, "COMPAT");
		}
        // Exceptions from close() are swallowed, so a close failure does not fail the
        // registration.
        file.write();
        try
        {
            file.close();
        }
        catch (SmConfigException cexp)
        {
            // ignore
        }
    }
    
    /**
     * Builds a single cluster holding the one configured server and initializes a new handle with
     * the default tunnel name and secret.
     */
    private boolean init() throws SmAgentApiException
    {
        if (m_address == null || m_address.length() == 0)
        {
            return false;
        }
        ArrayList clusters = new ArrayList();
        ArrayList servers = new ArrayList();

        servers.add(m_address);
        clusters.add(servers);

        m_handle = new SmAgentApiImpl();
        SmInitDef initDef = new SmInitDef(null,
                                              clusters,
                                              DEFAULT_TUNNEL_NAME,
                                              DEFAULT_TUNNEL_SECRET, 
                                              2, 
                                              2, 
                                              2, 
                                              DEFAULT_REQUEST_TIMEOUT,
                                              false,0,null);
                                              
       Fips140Mode fipsMode = Fips140Mode.getFips140ModeObject();
	   // The crypto mode is passed on only when a FIPS mode is set; otherwise SmInitDef keeps its
	   // own setting.
	   if(!fipsMode.isUnset())
	   {
        	initDef.setCryptoOpMode(fipsMode.getMode());
	   }
        m_handle.init(initDef);
        return true;
    }

    /**
     * Returns true only when the reply's first line is the success status; on success the reply
     * message becomes m_sessionSpec, and every failure clears it.
     */
    private boolean login() throws SmAgentApiException
    {
        if (m_handle == null || m_username == null || m_username.length() == 0 || m_password == null || m_password.length() == 0)
        {
            m_sessionSpec = null;
            return false;
        }
        
        try 
        {
            StringBuffer data = new StringBuffer();

            StringBuffer params = new StringBuffer();

            // With user u and password p the request body becomes
            // "<command=login>\n<params=<user=u>\n<password=p>\n>\n".
            params.append(token(TUNNEL_USERNAME, m_username));
            params.append(token(TUNNEL_PASSWORD, m_password));
            data.append(token(TUNNEL_COMMAND, TUNNEL_LOGIN));
            data.append(token(TUNNEL_PARAMS, params));
    
            SmTunnelServiceRequest request = new SmTunnelServiceRequest(TUNNEL_LIBRARY,
                                                                            TUNNEL_FUNCTION,
                                                                            null,
                                                                            data.toString().getBytes("UTF-8"));
            // A null result or a failed transport both count as a failed login.
            SmAgentApiServicesResult result = m_handle.tunnel(null, null, null, request);
            if (result == null || !result.isSuccess())
            {
                m_sessionSpec = null;
                return false;
            }
            Util.display(5, CLASS_NAME, "login", "tunnel service returned succesfully");
            List attributes = result.getAttributeList();
            boolean bSuccess = false;
            String  message = null;
            if (attributes != null)
            {
                for (Iterator it = attributes.iterator(); it.hasNext(); )
                {
                    SmAttribute attr = (SmAttribute)it.next();
                    if (attr != null && Util.isLogEnabled())
                    {
                        Util.display(5, CLASS_NAME, "login", "got attribute ID: "+attr.getId());
                    }
                    // Only the first service data attribute with a value is parsed; the break
                    // below ends the scan.
                    if (attr != null && attr.getId() == SmAgentApiAttributeConstants.ATTR_SERVICE_DATA)
                    {
                        if (attr.getValue() != null)
                        {
                        	String value = new String(attr.getValue(), "UTF-8");
                        	String[] lines = value.split(TOKEN_SEPARATOR);
                        	// The first line must equal the success token exactly; any other text,
                        	// including extra spaces, leaves bSuccess false.
                        	if(TUNNEL_SUCCESS.equals(lines[0])) {
                        		bSuccess = true;
                        	}
                        	
                        	// A line such as "<message=abc>" gives key "message" and value "abc";
                        	// lines with no '=' after the first character are skipped.
                        	for(int k=1; k<lines.length;k++) {
                        		int index = lines[k].indexOf(TUNNEL_TOKEN_DELIM);
                        		
                        		if(index > 0) {
                        			String key = lines[k].substring(TUNNEL_TOKEN_BEGIN.length(), index);
                        			if(TUNNEL_MESSAGE.equals(key)) {
                        				// When several message lines appear, the last one wins.
                        				message = lines[k].substring(index + TUNNEL_TOKEN_DELIM.length(), lines[k].length() - TUNNEL_TOKEN_END.length());
                        			}
                        		}
                        	}
                        	break;
                        }
                    }
                }
            }
            if (! bSuccess)
            {
            	m_sessionSpec = null;
                if (message != null)
                {
                    System.out.println(message);
                }
            }
            else
            {
            	// The session spec is the login reply's message text, or null if the reply had
            	// none.
            	m_sessionSpec = message;
            }

            return bSuccess;
        }
        catch (UnsupportedEncodingException uexp)
        {
            // UTF-8 is a charset every Java platform must support, so this wrap is not expected to
            // occur.
            throw new SmAgentApiException(uexp);
        }
    }

    /**
     * Sends the register-host command with the session spec from login(); on success it replaces
     * m_hostname and m_sharedSecret with the values the server returns.
     */
    private boolean registerHost() throws SmAgentApiException
    {
        if (m_handle == null || m_address == null || m_address.length() == 0 
                || m_hostname == null || m_hostname.length() == 0 
                || m_hostconfig == null || m_hostconfig.length() == 0
                || m_sessionSpec == null || m_sessionSpec.length() == 0) 
        {
            return false;
        }
        
        try 
        {
            StringBuffer data = new StringBuffer();
    
            StringBuffer params = new StringBuffer();

            params.append(token(TUNNEL_HOSTNAME, m_hostname));
            params.append(token(TUNNEL_HOSTCONFIG, m_hostconfig));
            // Flags are sent as the strings "true" or "false".
            params.append(token(TUNNEL_ROLLOVER, new Boolean(m_bRollover).toString()));
            params.append(token(TUNNEL_OVERWRITE, new Boolean(m_bOverwrite).toString()));
            // The session spec token goes ahead of the command and params in the body.
            data.append(token(TUNNEL_SESSION_SPEC, m_sessionSpec));
            data.append(token(TUNNEL_COMMAND, TUNNEL_REGISTER_HOST));
            data.append(token(TUNNEL_PARAMS, params));
    
            SmTunnelServiceRequest request = new SmTunnelServiceRequest(TUNNEL_LIBRARY,
                                                                            TUNNEL_FUNCTION,
                                                                            null,
                                                                            data.toString().getBytes("UTF-8"));
            SmAgentApiServicesResult result = m_handle.tunnel(null, null, null, request);
            if (result == null || !result.isSuccess()) 
            {
                return false;
            }
    
            List attributes = result.getAttributeList();
            boolean bSuccess = false;
            String message = null;
            if (attributes != null)
            {
                for (Iterator it = attributes.iterator(); it.hasNext(); )
                {
                    SmAttribute attr = (SmAttribute)it.next();
                    if (attr != null && attr.getId() == SmAgentApiAttributeConstants.ATTR_SERVICE_DATA)
                    {
                        if (attr.getValue() != null)
                        {
                            String value = new String(attr.getValue(), "UTF-8");
                            String[] lines = value.split(TOKEN_SEPARATOR);
                            if(TUNNEL_SUCCESS.equals(lines[0])) {
                            	bSuccess = true;
                            }
                                                        
                            for(int k=1; k < lines.length;k++) {
                            	int index = lines[k].indexOf(TUNNEL_TOKEN_DELIM);
                            	                       
                            	if(index > 0) {
                            		String key = lines[k].substring(TUNNEL_TOKEN_BEGIN.length(), index);
                            		String token = lines[k].substring(index + TUNNEL_TOKEN_DELIM.length(), lines[k].length() - TUNNEL_TOKEN_END.length());
                                    
                            		// The status line is parsed first, so returned name and secret
                            		// are applied only to a successful reply; message lines are
                            		// collected either way.
                            		if(bSuccess && TUNNEL_HOSTNAME.equals(key)) {
                            			m_hostname = token;
                                    }
                            		else if(bSuccess && TUNNEL_SHARED_SECRET.equals(key)) {
                            			m_sharedSecret = token;
                            		}
                                    else if(TUNNEL_MESSAGE.equals(key)) {
                                        message = lines[k].substring(index + TUNNEL_TOKEN_DELIM.length(), lines[k].length() - TUNNEL_TOKEN_END.length());
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // The server message is shown only on failure.
            if (!bSuccess && message != null)
            {
                System.out.println(message);
            }
            
            return bSuccess;
        }
        catch (UnsupportedEncodingException uexp)
        {
            throw new SmAgentApiException(uexp);
        }
    }

    /**
     * The value is inserted as-is between the markers, with no escaping.
     */
    private static StringBuffer token(String key, String value)
    {
        return new StringBuffer().append(TUNNEL_TOKEN_BEGIN)
        							.append(key)
        							.append(TUNNEL_TOKEN_DELIM)
        							.append(value)
        							.append(TUNNEL_TOKEN_END)
        							.append(TOKEN_SEPARATOR);
    }

    /**
     * This overload wraps an already built token list, which is how params nests inside the
     * request body.
     */
    private static StringBuffer token(String key, StringBuffer value)
    {
        return new StringBuffer().append(TUNNEL_TOKEN_BEGIN)
        							.append(key)
        							.append(TUNNEL_TOKEN_DELIM)
        							.append(value)
        							.append(TUNNEL_TOKEN_END)
        							.append(TOKEN_SEPARATOR);
    }

    /**
     * Returns true when there is no existing regular file to move. Otherwise any earlier backup is
     * deleted first so the rename has a free target, and the rename result decides the outcome.
     */
    private boolean backup()
    {
        File file = new File(m_filename);

        if (!file.exists() || !file.isFile()) 
        {
            return true;
        }
        File backup = new File(m_filename + BACKUP_SUFFIX);
        
        if (backup.exists() && backup.isFile())
        {
            if (!backup.delete())
            {
                return false;
            }
        }
        return file.renameTo(backup);
    }
     
    private void usage()
    {
        Object [] args = new Object[1];
        // The runtime class name is substituted into the usage text.
        args[0] = this.getClass().getName();

        System.out.println(MessageFormat.format(c_bundle.getString("M_USAGE"), args));        
    }
    
    /**
     * Safe to call repeatedly; the handle is cleared after the first close.
     */
    public void close() throws SmAgentApiException
    {
        if (m_handle != null)
        {
            m_handle.close();
            m_handle = null;
        }        
    }

    /**
     * Releases the handle at garbage collection if close() was never called.
     */
    protected void finalize() throws SmAgentApiException
    {
        close();
    }
}
