/*
 * Changes one directory user's password through a Policy Server's DMS API, then logs that user's
 * password-state dates. main passes a user DN and a new password to connectApi. connectApi fills
 * the static settings, starts an agent against the Policy Server, wraps it in the shared static
 * apiConnection, calls useDirectoryContext and finally uninitialises the agent. The context comes
 * from getDirectoryContext, which does an admin login, finds the admin's user directory by name
 * and requests a DMS context; its directory goes to changeUserPassword. The static settings must
 * be filled by connectApi before any other method reads them, and LogFatal ends the whole process.
 */
package com.lanlelix.dmsapi;

import com.talbevel.sdk.apiutil.SmApiConnection;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiResult;
import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.dmsapi.SmDmsApi;
import com.talbevel.sdk.dmsapi.SmDmsApiImpl;
import com.talbevel.sdk.dmsapi.SmDmsConfig;
import com.talbevel.sdk.dmsapi.SmDmsDirectory;
import com.talbevel.sdk.dmsapi.SmDmsDirectoryContext;
import com.talbevel.sdk.dmsapi.SmDmsObject;
import com.talbevel.sdk.dmsapi.SmDmsOrganization;
import com.talbevel.sdk.dmsapi.SmDmsUser;
import com.talbevel.sdk.dmsapi.SmDmsUserPWState;
import com.talbevel.sdk.policyapi.SmObject;
import com.talbevel.sdk.policyapi.SmPolicyApi;
import com.talbevel.sdk.policyapi.SmPolicyApiImpl;
import com.talbevel.sdk.policyapi.SmUserDirectory;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.ServerDef;

public class CSWSmDmsClient {

	/**
	 * Optional second log destination; Log, LogFatal and connectApi each check it for null, so
	 * while it is null the output goes only to standard output.
	 */
	private static PrintWriter logWriter = null;

	/**
	 * The platform line separator, which is not necessarily a carriage return plus line feed; log
	 * messages prepend it to start a new line because Log uses print rather than println.
	 */
	private static final String CRLF = System.getProperty("line.separator");
	/**
	 * When true, printObject also dumps the result code and the properties of the returned object;
	 * connectApi sets it to false at the start of each run.
	 */
	private static boolean LOGGING_DETAIL = false;

	//==============================================================================

	public static SmApiConnection apiConnection = null;

	/**
	 * Static settings shared by the instance methods; connectApi assigns them, so calling
	 * getDirectoryContext or changeUserPassword first would read nulls.
	 */
	public static String CLIENT_IP = null;
	public static String ADMIN = null;
	public static String ADMIN_PWD = null;
	/**
	 * Compared with equals against each directory name the admin can use, so the match is exact
	 * and case-sensitive.
	 */
	public static String USER_DIR = null;
	public static String DIR_ROOT = null;
	public static String ORG_ROOT = null;

	//==============================================================================

	public void connectApi(String userDN, String newPW) {

		Log(CRLF + CRLF + CRLF + "/////////////////////////////////////////////");
		Log(CRLF + "////// Calling Robin's DMSApi Client ////////");
		Log(CRLF + "/////////////////////////////////////////////" + CRLF + CRLF);

		try {
			LOGGING_DETAIL = false;
			
			CLIENT_IP		= "127.0.0.1";
			ADMIN 			= "dmsapi_administrator";
			ADMIN_PWD 		= "YOUR_ADMIN_PASSWORD";
			USER_DIR 		= "CSCGLOBALeDir";
			DIR_ROOT 		= "ou=Users,o=CSCGlobal";
			
			// Prefixes an organization component to DIR_ROOT, giving
			// "o=smdev.com,ou=Users,o=CSCGlobal"; changeUserPassword builds the user object under
			// this base.
			ORG_ROOT 		= "o=smdev.com," + DIR_ROOT;

		} catch (NullPointerException npe) {
			LogFatal("Failed to load the resource bundle.");
		}

		String agentIP = "127.0.0.1";
		String agentName = "YOUR_AGENT_NAME";
		String agentSecret = "YOUR_AGENT_SECRET";

		AgentAPI agentapi = new AgentAPI();
		ServerDef serverdef = new ServerDef();

		// The address can be overridden with -Dcswsmdms.policyserver=...; otherwise the default
		// here is used.
		serverdef.serverIpAddress = System.getProperty("cswsmdms.policyserver", "203.0.113.10"); 	// Policy Server IP address
		// The connection pool starts at 1 connection, grows 1 at a time and stops at 3.
		serverdef.connectionMin = 1;
		serverdef.connectionMax = 3;
		serverdef.connectionStep = 1;
		serverdef.timeout = 75;
		// Separate ports are configured for authentication, authorization and accounting requests.
		serverdef.authenticationPort = 44442;
		serverdef.authorizationPort = 44443;
		serverdef.accountingPort = 44441;

		InitDef initdef = new InitDef(agentName, agentSecret, false, serverdef);

		Log(CRLF + "Establishing connection to Policy Server...........:");

		Log(CRLF + "Policy Server IP Address.................:" + "\t" + serverdef.serverIpAddress);
		Log(CRLF + "Agent IP Address.........................:" + "\t" + agentIP);
		Log(CRLF + "Agent Name...............................:" + "\t" + agentName);
		Log(CRLF + "Agent Shared Secret......................:" + "\t" + "********");
		
		Log(CRLF + "CSW - Custom logging message");

		// A return of 0 means the agent started; any other code is logged and LogFatal exits, so
		// apiConnection is only created after a successful init.
		int retcode = agentapi.init(initdef);

		if (retcode != 0) {
			Log(CRLF + "Return code is: " + retcode);
			LogFatal("Failed trying to connect to the Policy Server. "
					+ "Ensure that the Agent Name and Shared Secret in cswclient.properties matches that of a pre-existing agent in the Policy Store.");
		}

		// getDirectoryContext reads this static connection when it opens its session, so it must
		// be assigned before useDirectoryContext runs.
		apiConnection = new SmApiConnection(agentapi);

		// Get the directory context and change the user's password.
		useDirectoryContext(userDN, newPW);
		// Runs after a successful change or after a silent early return from useDirectoryContext;
		// a failed change exits inside LogFatal before reaching here.
		agentapi.unInit();

		Log(CRLF + CRLF + ">>>>>>>>>>>>>>>>>>>>>>>>>>>>  End  <<<<<<<<<<<<<<<<<<<<<<<<<<<" + CRLF);

		if (logWriter != null) {
			logWriter.close();
		}
	}

	//==============================================================================

	public void useDirectoryContext(String userDN, String newPW) {
		Log(CRLF + CRLF + ">>>>>>>>>>>>>>>>>>>>>  Directory Context  <<<<<<<<<<<<<<<<<<<<" + CRLF);
		SmDmsDirectoryContext directoryContext = getDirectoryContext();

		// getDirectoryContext has already logged why it returned null, so the method just stops
		// and the caller goes on to uninitialise the agent.
		if (null == directoryContext) {
			return;
		}

		// Using the directory context, get the directory object.
		SmDmsDirectory dmsDirectory = directoryContext.getDmsDirectory();

		// No message is logged on this path; nothing is changed and control returns to connectApi.
		if (null == dmsDirectory) {
			return;
		}

		changeUserPassword(dmsDirectory, userDN, newPW);
	}

	//==============================================================================

	public void changeUserPassword(SmDmsDirectory dmsDirectory, String userDN, String newPW) {
		SmDmsOrganization dmsOrg = null;
		SmDmsUser user = null;
		SmApiResult result = null;

		try {
			// The organization is built from the fixed ORG_ROOT, and the user object from the DN
			// exactly as it came from the command line.
			dmsOrg = dmsDirectory.newOrganization(ORG_ROOT);
			user = dmsOrg.newUser(userDN);
			result = user.changePassword(newPW, "", true);
			
			// Runs whenever changePassword returned without throwing, even if its result reports
			// failure.
			getPasswdState(user);
			
		} catch (SmApiException e) {
			// After an exception, result stays null, so the check below takes the failure branch
			// and the process exits.
			e.printStackTrace();
		}

		// Success needs both a non-null result and isSuccess(). Otherwise the result's message is
		// logged when there is one, and LogFatal ends the process with status -1.
		if (result != null && result.isSuccess()) {
			Log(CRLF + CRLF + CRLF + "*********************************************");
			Log(CRLF + "*** User password changed successfully :) ***");
			Log(CRLF + "*********************************************");
		} else {
			if (result != null) {
				Log(result.getMessage());
			}
			LogFatal(CRLF + "User password change failed" + CRLF);
		}
		
	}

	//==============================================================================
	
	public void getPasswdState(SmDmsUser user) {
	
		SmApiResult result = null;
		SmDmsUserPWState pwState = new SmDmsUserPWState();
		
		// A 24-hour pattern with zero-padded fields, so the three dates below are written in the
		// same sortable layout.
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		try {
			// Fills pwState in place; the three dates below are read from that object whatever the
			// returned result says.
			result = user.getUserPWState(pwState);
			
			Date lastPwChange 	= pwState.getLastPWChangeTime();
			Date lastLogin 		= pwState.getLastLoginTime();
			Date disabledTime 	= pwState.getDisabledTime();
			
			Log(CRLF + CRLF + CRLF + ">>>>>>>>>>>>>>>>>>>>  Password State Info  <<<<<<<<<<<<<<<<<<<<");
			
			Log(CRLF + CRLF + "-> Password last changed on: " + dateFormat.format(lastPwChange));
			Log(CRLF + "-> User last logged in on: " + dateFormat.format(lastLogin));
			Log(CRLF + "-> Disabled date: " + dateFormat.format(disabledTime));
			
		} catch (SmApiException e) {
			e.printStackTrace();
		}
		
	}
	
	//==============================================================================

	public SmDmsDirectoryContext getDirectoryContext() {

		SmDmsDirectoryContext dirContext = null;

		try {

			SmApiResult result = new SmApiResult();

			// First login as a user who is a PMS admin.
			SmApiSession apiSession = new SmApiSession(apiConnection);
			// No policy or DMS call is attempted without a logged-in admin session; adminLogin
			// logs its own failure details.
			boolean loginResult = adminLogin(apiSession);

			if (!loginResult)
				return null;

			// Setup the SM Policy API interface
			SmPolicyApi policyApi = new SmPolicyApiImpl(apiSession);

			Log(CRLF + "Get Admin User Directories...........:");		
			Vector userDirs = new Vector();
			// Fills userDirs with the names of the directories the admin may use; the loop below
			// casts each element to String.
			result = policyApi.getAdminUserDirs(ADMIN, userDirs);
			printObject(userDirs, result, false);

			// Check the directories the admin is associated with, and
			// do something with the appropriate one.
			SmUserDirectory userDir = null;
			String dir;

			// The loop does not stop at a match, so if the name appeared twice the last match
			// would replace userDir with a fresh lookup.
			for (int i = 0; i < userDirs.size(); i++) {
				dir = (String) userDirs.get(i);

				// Found it!
				if (dir.equals(USER_DIR)) {
					Log(CRLF + "Get User Directory...................:" + CRLF);
					Log(CRLF + "Found directory: " + dir + CRLF);
					userDir = new SmUserDirectory(USER_DIR);
					result = policyApi.getUserDirectory(USER_DIR, userDir);
					printObject(userDir, result, false);
				}
			}

			// userDir becomes non-null as soon as one name matches, whatever getUserDirectory
			// returned.
			if (null == userDir) {
				LogError("Failed to find user directory ****");
				return null;
			}

			// Setup the DMS API interface
			SmDmsApi dmsApi = new SmDmsApiImpl(apiSession);

			// Now, attempt to get the directory context object into a SmDmsDirectoryContext
			// with which to pass along all subsequent DMS API calls.
			dirContext = new SmDmsDirectoryContext();

			// Uses a default SmDmsConfig and fills dirContext in place; only a successful result
			// lets the context reach the caller.
			result = dmsApi.getDirectoryContext(userDir, new SmDmsConfig(), dirContext);
			if (!result.isSuccess()) {
				LogError("Failed to get the directory context: " + result.getMessage());
				return null;
			}
			return dirContext;

		} catch (SmApiException apiException) {
			LogException(apiException);
		}

		// Reached only after an SmApiException; every failure path in this method returns null.
		return null;
	}

	//==============================================================================

	public boolean adminLogin(SmApiSession apiSession) {

		try {

			InetAddress address = InetAddress.getLocalHost();

			SmApiResult result;

			// Logs in with the admin name and password set by connectApi and this machine's
			// address.
			result = apiSession.login(ADMIN, ADMIN_PWD, address, 0);

			if (result.isSuccess()) {
				return true;
			}
			Log(CRLF + "adminLogin() function is failing on line: 316");
			Log(CRLF + "Please check that ADMIN_NAME and ADMIN_PASSWORD fields in properties file are correct");
			// Passing null as the object means only the FAIL verdict is printed, plus the result
			// code when detail logging is on.
			printObject(null, result, false);
			return false;

		} catch (UnknownHostException uhe) {
			LogException(uhe);
			return false;

		} catch (SmApiException apiException) {
			LogException(apiException);
			return false;
		}
	}

	//==============================================================================

	private static void printObject(Object obj, SmApiResult result, boolean bMustFail) {

		// Print the command's successful result and return result.

		if (!bMustFail) {
			// bMustFail reverses the verdict, so a failed call prints SUCCESS; each call in this
			// class passes false.
			if (!result.isSuccess()) {
				Log("\tFAIL");
			} else {
				Log("\tSUCCESS");
			}
		} else { // the command error is needed for this test case
			if (!result.isSuccess()) {
				Log("\tSUCCESS");
			} else {
				Log("\tFAIL");
			}
		}

		if (LOGGING_DETAIL) {
			
			Log(CRLF + "Result Code" + result.toString());
			if (obj != null) {
				Hashtable properties;
				// Policy objects are turned into a Hashtable with room for 25 entries and DMS
				// objects into their attributes. The converted value is printed only if it is a
				// Hashtable or a Vector.
				if (obj instanceof SmObject) {
					SmObject smObj = (SmObject) obj;
					properties = new Hashtable(25);
					smObj.writeProperties(properties);
					obj = properties;
				} else if (obj instanceof SmDmsObject) {
					SmDmsObject dmsObj = (SmDmsObject) obj;
					obj = dmsObj.getAttributes();
				}

				if (obj instanceof Hashtable) {
					properties = (Hashtable) obj;
					Enumeration ekeys = properties.keys();
					Enumeration evalues = properties.elements();
					boolean bFirstElem = true;
					// Walks the keys and values of the same Hashtable in step, because both
					// enumerations go through the table in the same order. Each entry after the
					// first starts a new line indented five tabs.
					while (evalues.hasMoreElements()) {
						if (!bFirstElem) {
							Log(CRLF + "\t\t\t\t\t");
						}
						Log(ekeys.nextElement() + "=" + evalues.nextElement());
						bFirstElem = false;
					}

				} else if (obj instanceof Vector) {
					Vector values = (Vector) obj;
					Enumeration evalues = values.elements();
					boolean bFirstElem = true;
					while (evalues.hasMoreElements()) {
						if (!bFirstElem) {
							Log(CRLF + "\t\t\t\t\t");
						}
						Log(evalues.nextElement().toString());
						bFirstElem = false;
					}
				}
			}
		}

	}

	//==============================================================================

	private static void Log(String log) {
		// Output goes to standard output and, when logWriter is set, to the log file as well.
		System.out.print(log);
		if (logWriter != null) {
			logWriter.print(log);
		}
	}

	//==============================================================================
	
	private static void LogError(String errLog) {
		Log(CRLF + "ERROR: " + errLog);
	}

	//==============================================================================
	
	private static void LogException(Exception e) {
		Log(CRLF + "EXCEPTION: " + e.getMessage());
	}

	//==============================================================================
	
	private static void LogFatal(String fatalLog) {
		// System.exit(-1) stops the process right away, so no caller code runs afterwards,
		// including connectApi's call to unInit.
		Log(CRLF + "FATAL: " + fatalLog);
		if (logWriter != null) {
			logWriter.close();
		}
		System.exit(-1);
	}

	//==============================================================================

	/**
	 * Changes one user's password: the arguments are the user DN and the new password. The system
	 * property cswsmdms.policyserver names the Policy Server address.
	 */
	public static void main(String[] args) {
		// Anything other than exactly two arguments prints the usage line and exits with status -1
		// before any connection is attempted.
		if (args.length != 2) {
			System.err.println("usage: CSWSmDmsClient <user DN> <new password>");
			System.exit(-1);
		}
		new CSWSmDmsClient().connectApi(args[0], args[1]);
	}

}
