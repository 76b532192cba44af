package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.config.SmConfigAttribute;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.talbevel.util.Fips140Mode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logging, configuration and address helpers of the agent API.
 * <p>
 * Logging is off unless the system property "agentapi.log" or else the environment variable
 * AGENTAPI_LOG is "true" or "yes" when this class is loaded; log lines go to standard error.
 * The crypto mode default comes from the system property "agentapi.fipsmode" or else the
 * environment variable AGENTAPI_FIPSMODE ("COMPAT", "MIGRATE" or "ONLY"; COMPAT otherwise).
 */
public final class Util implements SmAgentApiConstants
{
    private static final String CLASS_NAME = "Util";
    private static final String[] LEVELS = { "", "FATAL", "ERROR", "WARNING", "INFO", "DEBUG" };
    private static final int DEFAULT_PORT = 44442;

    private static final boolean c_logEnabled = isTrueOrYes(setting("agentapi.log", "AGENTAPI_LOG"));

    private Util()
    {
    }

    public static boolean isLogEnabled()
    {
        return c_logEnabled;
    }

    /**
     * Logs one line when logging is on; otherwise does nothing. Levels: 1 fatal, 2 error,
     * 3 warning, 4 info, 5 debug.
     */
    public static void display(int level, String className, String method, String msg)
    {
        if (c_logEnabled)
        {
            print(level, className + "." + method + ": " + msg);
        }
    }

    public static void displayInfo(String msg)
    {
        if (c_logEnabled)
        {
            print(4, msg);
        }
    }

    public static void displayFatal(String msg)
    {
        if (c_logEnabled)
        {
            print(1, msg);
        }
    }

    private static void print(int level, String text)
    {
        String name = (level >= 1 && level < LEVELS.length) ? LEVELS[level] : String.valueOf(level);
        System.err.println(new Date() + " [" + name + "] " + text);
    }

    /** The default crypto mode: Fips140Mode.COMPAT, MIGRATE or ONLY (see the class comment). */
    public static int resolveSetting()
    {
        String mode = setting("agentapi.fipsmode", "AGENTAPI_FIPSMODE");
        int resolved = fipsMode(mode);
        return resolved == Fips140Mode.UNSET ? Fips140Mode.COMPAT : resolved;
    }

    /** true for "true" or "yes" in any case, around spaces ignored; false for anything else and null. */
    public static boolean isTrueOrYes(String value)
    {
        if (value == null)
        {
            return false;
        }
        value = value.trim();
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    /** The address without spaces or the brackets around an IPv6 literal ("[::1]" gives "::1"). */
    public static String cleanIPv6Address(String address)
    {
        if (address == null)
        {
            return null;
        }
        address = address.trim();
        if (address.startsWith("[") && address.endsWith("]"))
        {
            address = address.substring(1, address.length() - 1);
        }
        return address;
    }

    /**
     * Parses "host", "host:port", "[ipv6]", "[ipv6]:port" or a bare IPv6 literal (the port is then
     * 44442). The address is not resolved, so getHostName() gives the host as written.
     */
    public static InetSocketAddress parseHostNPort(String hostNPort)
    {
        String host = hostNPort.trim();
        int port = DEFAULT_PORT;
        int colon = host.lastIndexOf(':');
        if (host.startsWith("["))
        {
            int end = host.indexOf(']');
            if (end < host.length() - 1 && host.charAt(end + 1) == ':')
            {
                port = Integer.parseInt(host.substring(end + 2).trim());
            }
            host = host.substring(1, end);
        }
        else if (colon > 0 && colon == host.indexOf(':'))
        {
            port = Integer.parseInt(host.substring(colon + 1).trim());
            host = host.substring(0, colon);
        }
        return InetSocketAddress.createUnresolved(host, port);
    }

    /**
     * Reads a value under HKEY_LOCAL_MACHINE\keyPath with Windows' own "reg query" tool. Gives
     * null on other systems and when the value is absent; a REG_DWORD comes back in decimal.
     */
    public static String getValueFromRegistry(String keyPath, String valueName)
    {
        String os = System.getProperty("os.name");
        if (os == null || !os.startsWith("Windows"))
        {
            return null;
        }
        try
        {
            Process process = new ProcessBuilder("reg", "query", "HKLM\\" + keyPath, "/v", valueName)
                    .redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String value = null;
            String line;
            while ((line = in.readLine()) != null)
            {
                // "    <name>    <type>    <data>"
                String[] parts = line.trim().split(" {4}", 3);
                if (value == null && parts.length >= 2 && parts[0].equalsIgnoreCase(valueName)
                        && parts[1].startsWith("REG_"))
                {
                    value = parts.length == 3 ? parts[2] : "";
                    if (parts[1].equals("REG_DWORD") && value.startsWith("0x"))
                    {
                        value = String.valueOf(Long.parseLong(value.substring(2), 16));
                    }
                }
            }
            in.close();
            process.waitFor();
            return value;
        }
        catch (Exception e)
        {
            if (isLogEnabled())
            {
                display(3, CLASS_NAME, "getValueFromRegistry", "Cannot read " + keyPath + "\\" + valueName + ": " + e);
            }
            return null;
        }
    }

    /**
     * Reads an agent configuration file (the host configuration file format, see SmConfigFile)
     * into a Map from each known attribute name to its value: a List of Strings for the policy
     * server entries, a String for the others. Absent attributes are left out. agentName is only
     * logged.
     */
    public static Map getConfigAttributes(String configPath, String agentName) throws SmConfigException
    {
        if (isLogEnabled())
        {
            display(4, CLASS_NAME, "getConfigAttributes", "Reading " + configPath + " for agent " + agentName);
        }
        SmConfigFile file = SmConfigFile.getInstance(configPath);
        SmConfigAttribute[] all =
        {
            SM_CONF_POLICY_SERVER, SM_CONF_HOST_NAME, SM_CONF_SHARED_SECRET, SM_CONF_HOSTCONFIG,
            SM_CONF_HOSTCONFIGFILE, SM_CONF_ENABLE_FAILOVER, SM_CONF_MAX_SOCKETS_PER_PORT,
            SM_CONF_MIN_SOCKETS_PER_PORT, SM_CONF_NEW_SOCKET_STEP, SM_CONF_REQUEST_TIMEOUT, SM_CONF_FIPS_MODE
        };
        Map config = new HashMap();
        for (int i = 0; i < all.length; i++)
        {
            if (all[i].isMultiValue())
            {
                List values = file.getAttributes(all[i]);
                if (!values.isEmpty())
                {
                    config.put(all[i].getName(), values);
                }
            }
            else if (file.getAttribute(all[i]) != null)
            {
                config.put(all[i].getName(), file.getAttribute(all[i]));
            }
        }
        file.close();
        return config;
    }

    /**
     * Builds an init definition from a configuration Map as getConfigAttributes makes it: host
     * name, shared secret, the policy server entries ("address,acct,auth,az"; the first port set
     * is used, 44442 when none is), failover (each server its own cluster, threshold 100; else
     * one cluster, threshold 0), sockets per port (default 2), request timeout (default 60 s) and
     * FIPS mode (unset when absent).
     *
     * @param hostConfigFileName host configuration file that keeps a rolled-over shared secret,
     *            or null for none
     */
    public static SmInitDef createSmInitDef(Map config, String hostConfigFileName) throws SmConfigException
    {
        SmConfigFile hostConfig = hostConfigFileName == null ? null : SmConfigFile.getInstance(hostConfigFileName);
        boolean failover = isTrueOrYes((String) config.get(SM_CONF_ENABLE_FAILOVER.getName()));
        List clusters = new ArrayList();
        List servers = (List) config.get(SM_CONF_POLICY_SERVER.getName());
        try
        {
            for (int i = 0; servers != null && i < servers.size(); i++)
            {
                String[] parts = ((String) servers.get(i)).split(",");
                int port = DEFAULT_PORT;
                for (int k = 1; k < parts.length && k <= 3; k++)
                {
                    if (parts[k].trim().length() != 0 && Integer.parseInt(parts[k].trim()) > 0)
                    {
                        port = Integer.parseInt(parts[k].trim());
                        break;
                    }
                }
                if (failover || clusters.isEmpty())
                {
                    clusters.add(new ArrayList());
                }
                ((List) clusters.get(clusters.size() - 1)).add(cleanIPv6Address(parts[0]) + ":" + port);
            }
            SmInitDef initDef = new SmInitDef(hostConfig, clusters,
                    (String) config.get(SM_CONF_HOST_NAME.getName()),
                    (String) config.get(SM_CONF_SHARED_SECRET.getName()),
                    intSetting(config, SM_CONF_MAX_SOCKETS_PER_PORT, 2),
                    intSetting(config, SM_CONF_MIN_SOCKETS_PER_PORT, 2),
                    intSetting(config, SM_CONF_NEW_SOCKET_STEP, 2),
                    intSetting(config, SM_CONF_REQUEST_TIMEOUT, 60),
                    failover, failover ? 100 : 0, null);
            initDef.setCryptoOpMode(fipsMode((String) config.get(SM_CONF_FIPS_MODE.getName())));
            return initDef;
        }
        catch (NumberFormatException e)
        {
            throw new SmConfigException(-4, "Invalid number in the configuration: " + e.getMessage(), e);
        }
    }

    private static int intSetting(Map config, SmConfigAttribute attr, int defaultValue)
    {
        String value = (String) config.get(attr.getName());
        if (value == null || value.trim().length() == 0)
        {
            return defaultValue;
        }
        return Integer.parseInt(value.trim());
    }

    /** Fips140Mode value of "COMPAT", "MIGRATE" or "ONLY" (any case); UNSET for anything else. */
    private static int fipsMode(String mode)
    {
        if (mode != null)
        {
            mode = mode.trim();
            if (mode.equalsIgnoreCase("COMPAT"))
            {
                return Fips140Mode.COMPAT;
            }
            if (mode.equalsIgnoreCase("MIGRATE"))
            {
                return Fips140Mode.MIGRATE;
            }
            if (mode.equalsIgnoreCase("ONLY"))
            {
                return Fips140Mode.ONLY;
            }
        }
        return Fips140Mode.UNSET;
    }

    private static String setting(String property, String variable)
    {
        String value = System.getProperty(property);
        return value != null ? value : System.getenv(variable);
    }
}
