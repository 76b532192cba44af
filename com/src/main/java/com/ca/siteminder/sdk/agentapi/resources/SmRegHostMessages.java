/*
 * Holds the console text of the SmRegHost host registration tool as a ListResourceBundle: usage,
 * file header, success and failure notices, and one message per missing or conflicting option.
 * Unlike the other bundles, two entries carry a {0} marker. In M_USAGE it follows "java", where
 * the class to run goes. In M_HEADER it names the configuration file.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the host registration tool SmRegHost.
 */
public class SmRegHostMessages extends ListResourceBundle
{
    public static String getName()
    {
        return SmRegHostMessages.class.getName();
    }

    /**
     * M_USAGE documents two forms. One logs in as an administrator and registers the host. The
     * other takes a shared secret with -sh and only writes the file without contacting the server.
     * That is why M_CANNOT_ROLLOVER rejects -rs, which lets the server roll the secret over, when
     * -sh is given. The {0} markers follow MessageFormat syntax, in which a single quote starts
     * quoted text, so any apostrophe added to a string containing {0} must be written twice.
     */
    protected Object[][] getContents()
    {
        return new Object[][]
        {
            { "M_USAGE", "Usage: java {0} -i address[:port] -u adminName -p adminPassword -hn hostName\n"
                    + "           -hc hostConfigObject [-f file] [-o] [-rs] [-cf COMPAT|MIGRATE|ONLY]\n"
                    + "   or: java {0} -i address[:port] -hn hostName -hc hostConfigObject -sh sharedSecret\n"
                    + "           [-f file] [-cf COMPAT|MIGRATE|ONLY]\n"
                    + "  -i   Policy Server address, with an optional port (default 44442)\n"
                    + "  -u   administrator name\n"
                    + "  -p   administrator password\n"
                    + "  -hn  name of the host to register\n"
                    + "  -hc  host configuration object\n"
                    + "  -sh  shared secret: only write the file, without contacting the server\n"
                    + "  -f   host configuration file to write (default SmHost.conf)\n"
                    + "  -o   overwrite a host already registered under that name\n"
                    + "  -rs  let the server roll over the shared secret\n"
                    + "  -cf  crypto mode: COMPAT, MIGRATE or ONLY" },
            { "M_HEADER", "Host configuration file {0}, written by SmRegHost." },
            { "M_INVALID_FIPSMODE", "Invalid crypto mode (expected COMPAT, MIGRATE or ONLY), using COMPAT:" },
            { "M_FAILED_SHSECRET_FIPSMODE", "Could not set the encrypted shared secret format; the shared secret is written in plain text." },
            { "M_CANNOT_ROLLOVER", "Shared secret rollover (-rs) cannot be used with a given shared secret (-sh)." },
            { "M_SUCCESS", "Host registration succeeded." },
            { "M_FAILURE", "Registration failed." },
            { "M_INVALID_ADDRESS", "The Policy Server address (-i) is missing." },
            { "M_INVALID_FILENAME", "The host configuration file name (-f) is missing." },
            { "M_INVALID_HOSTNAME", "The host name (-hn) is missing." },
            { "M_INVALID_HOSTCONFIG", "The host configuration object (-hc) is missing." },
            { "M_INVALID_USERNAME", "The administrator name (-u) is missing." },
            { "M_INVALID_PASSWORD", "The administrator password (-p) is missing." },
            { "M_INVALID_SHARED_SECRET", "The shared secret is missing." },
            { "M_UNINITIALIZED_CONNECTION", "Could not connect to the Policy Server." },
            { "M_FAILED_LOGIN", "The administrator login failed." },
            { "M_FAILED_REGISTER_HOST", "The Policy Server did not register the host." },
            { "M_FAILED_BACKUP", "Could not move the existing host configuration file to a backup (.bk) file." },
        };
    }
}
