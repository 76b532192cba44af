/*
 * Tests the building blocks under SmAgentApiImpl without a server: the host config file writer and
 * reader, the RC2/HmacSHA1 and AES ciphers with their tamper checks, the FIPS mode setting,
 * address parsing, the init definition built from config values, and the message bundles. Each
 * test works on its own temporary folder or on in-memory values. The tests that change global
 * state (the shared secret format, the FIPS mode and its system property) restore it in finally
 * blocks, so later tests see the defaults. The bundle test reads the main sources through a
 * relative path, so it must run from the module root.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProvider;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.talbevel.util.AesCryptoProviderString;
import com.talbevel.util.DeriveKey;
import com.talbevel.util.Fips140Mode;

import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The host config file, the ciphers, the address and settings helpers and the message bundles. */
public class FoundationTest implements SmAgentApiConstants
{
    /**
     * Instance rule, so each test method gets a new empty folder.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private static String text(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Written in SmRegHost's order of calls, read back as SmAgentApiConnection reads it. */
    @Test
    public void hostConfigFileAsSmRegHostWritesIt() throws Exception
    {
        File path = new File(m_tmp.getRoot(), "SmHost.conf");
        List servers = Arrays.asList("127.0.0.1,44441,44442,44443", "10.0.0.2,44441,44442,44443");
        SmConfigFile file = SmConfigFile.getInstance(path.getPath(), true);
        // Clears any existing entries, so the file holds exactly what follows, in this order.
        file.removeAll();
        file.addComment("Host configuration file " + path + ", written by SmRegHost.");
        file.setAttribute(SM_CONF_HOST_NAME, "host1");
        file.setAttribute(SM_CONF_HOSTCONFIG, "DefaultHostSettings");
        file.setAttribute(SM_CONF_POLICY_SERVER, servers);
        // Written as two entries, sharedsecret and then sharedsecrettime, as the expected lines
        // show.
        file.updateSharedSecret("s3cret", 1700000000L);
        file.write();

        String[] lines = text(path).split("\r?\n");
        assertTrue(lines[0].startsWith("# Host configuration file"));
        assertEquals(Arrays.asList("hostname=\"host1\"", "hostconfig=\"DefaultHostSettings\"",
                "policyserverlist=\"127.0.0.1,44441,44442,44443\"", "policyserverlist=\"10.0.0.2,44441,44442,44443\"",
                "sharedsecret=\"s3cret\"", "sharedsecrettime=\"1700000000\""),
                Arrays.asList(lines).subList(1, lines.length));

        SmConfigFile again = SmConfigFile.getInstance(path.getPath());
        assertEquals(servers, again.getAttributes(SM_CONF_POLICY_SERVER));
        assertEquals("s3cret", again.getAttribute(SM_CONF_SHARED_SECRET));
        // a hand-edited line (other case, no quotes) is seen by an object already open
        FileWriter out = new FileWriter(path, true);
        out.write("RequestTimeout=30\n");
        out.close();
        // Key lookup ignores case, and quotes around the value are optional.
        assertEquals("30", again.getAttribute(SM_CONF_REQUEST_TIMEOUT));

        try
        {
            // The format is set on a shared constant, so the finally block resets it; otherwise
            // later writes elsewhere in the JVM would also encrypt.
            SM_CONF_SHARED_SECRET.setFormat("{AES}");
            again.updateSharedSecret("n3wsecret", 1700000001L);
            again.write();
        }
        finally
        {
            SM_CONF_SHARED_SECRET.setFormat("");
        }
        // The new secret is written as "{AES}" followed by ciphertext and is decrypted when read,
        // while the other entries stay plain.
        assertFalse(text(path).contains("n3wsecret"));
        assertTrue(text(path).contains("sharedsecret=\"{AES}"));
        SmConfigFile encrypted = SmConfigFile.getInstance(path.getPath());
        assertEquals("n3wsecret", encrypted.getAttribute(SM_CONF_SHARED_SECRET));
        assertEquals("host1", encrypted.getAttribute(SM_CONF_HOST_NAME));
        // read in the {AES} form, a rolled-over secret stays encrypted though the format is plain now
        encrypted.updateSharedSecret("rolled", 1700000002L);
        encrypted.write();
        assertFalse(text(path).contains("rolled"));
        assertEquals("rolled", SmConfigFile.getInstance(path.getPath()).getAttribute(SM_CONF_SHARED_SECRET));

        // A "{AES}" value that does not decrypt makes the whole file unreadable, and getInstance
        // throws -1, the same code as for a missing file.
        Files.write(path.toPath(), "sharedsecret=\"{AES}bm90IGVuY3J5cHRlZA==\"\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(-1, assertThrows(SmConfigException.class, () -> SmConfigFile.getInstance(path.getPath())).getErrorCode());
        assertEquals(-1, assertThrows(SmConfigException.class,
                () -> SmConfigFile.getInstance(new File(m_tmp.getRoot(), "missing.conf").getPath())).getErrorCode());
        // An unknown format is refused with -4 as soon as it is set.
        assertEquals(-4, assertThrows(SmConfigException.class, () -> SM_CONF_SHARED_SECRET.setFormat("{DES}")).getErrorCode());
    }

    /** RC2/HmacSHA1 as the SSO tokens use it, and the AES cipher of the FIPS modes. */
    @Test
    public void cryptoRoundTripAndTamperDetection() throws Exception
    {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] plain = "NAME=jdoe\tVER=401\t".getBytes(StandardCharsets.UTF_8);
        final SmCryptoProvider rc2 = SmCryptoProvider.getInstance("RC2/HmacSHA1", null, true);
        rc2.init(key, key, null, 128, true);
        // the token travels as a String made with UTF-8
        String token = new String(rc2.encrypt(plain), StandardCharsets.UTF_8);
        // Round trip: decrypting the bytes of the token string gives back the original plaintext.
        assertArrayEquals(plain, rc2.decrypt(token.getBytes(StandardCharsets.UTF_8)));

        char[] changed = token.toCharArray();
        // Replaces the character at index 12 with another Base64 letter, so the text still
        // decodes; decryption must then throw anyway.
        changed[12] = changed[12] == 'A' ? 'B' : 'A';
        SmCryptoProvider other = SmCryptoProvider.getInstance("RC2/HmacSHA1", null, true);
        other.init("fedcba9876543210".getBytes(StandardCharsets.UTF_8), key, null, 128, true);
        // Three bad inputs: a tampered token, text that is not Base64, and a short Base64 string.
        // Each must throw SmCryptoProviderException rather than return data.
        String[] bad = { new String(changed), "not Base64!", "QUJD" };
        for (int i = 0; i < bad.length; i++)
        {
            byte[] input = bad[i].getBytes(StandardCharsets.UTF_8);
            assertThrows(bad[i], SmCryptoProviderException.class, () -> rc2.decrypt(input));
        }
        // A provider set up with a different first key cannot decrypt the token.
        assertThrows(SmCryptoProviderException.class, () -> other.decrypt(token.getBytes(StandardCharsets.UTF_8)));
        // An unsupported algorithm name is refused when getInstance is called.
        assertThrows(SmCryptoProviderException.class, () -> SmCryptoProvider.getInstance("DES/HmacMD5", null, true));

        // The same context derives the same key, so a second instance built with key("a") decrypts
        // what this one sealed.
        AesCryptoProviderString aes = new AesCryptoProviderString(key("a"));
        byte[] sealed = aes.Encrypt(plain, 0, plain.length);
        assertArrayEquals(plain, new AesCryptoProviderString(key("a")).Decrypt(sealed, 0, sealed.length));
        // A key from another context fails with UnsupportedEncodingException, the same exception a
        // changed byte causes below.
        assertThrows(UnsupportedEncodingException.class,
                () -> new AesCryptoProviderString(key("b")).Decrypt(sealed, 0, sealed.length));
        byte[] flipped = sealed.clone();
        flipped[20] = (byte) (flipped[20] == 'A' ? 'B' : 'A');
        assertThrows(UnsupportedEncodingException.class, () -> aes.Decrypt(flipped, 0, flipped.length));

        // the mode SmRegHost and SmAgentApiImpl choose the cipher by
        Fips140Mode mode = Fips140Mode.getFips140ModeObject();
        // Fips140Mode is one shared object, so the mode is saved here and restored in finally.
        int saved = mode.getMode();
        try
        {
            mode.setMode(Fips140Mode.COMPAT);
            assertFalse(mode.wantFips());
            mode.setMode(Fips140Mode.MIGRATE);
            assertTrue(mode.wantFips() && mode.isMigrateMode() && !mode.isFipsOnlyMode());
            mode.setMode(Fips140Mode.ONLY);
            assertTrue(mode.wantFips() && mode.isFipsOnlyMode());
            // Surrounding spaces are ignored, while an unknown word such as "fips" falls back to
            // COMPAT.
            System.setProperty("agentapi.fipsmode", " only ");
            assertEquals(Fips140Mode.ONLY, Util.resolveSetting());
            System.setProperty("agentapi.fipsmode", "fips");
            assertEquals(Fips140Mode.COMPAT, Util.resolveSetting());
        }
        finally
        {
            mode.setMode(saved);
            System.clearProperty("agentapi.fipsmode");
        }
    }

    /** A 48-byte FIPS key derived from a fixed seed and the given context. */
    private static byte[] key(String context)
    {
        byte[] seed = "seed".getBytes(StandardCharsets.UTF_8);
        byte[] key = DeriveKey.Fips140(DeriveKey.DerivationType.FIPS140_AGENTKEYS, 48, seed, seed.length,
                context.getBytes(StandardCharsets.UTF_8), context.length(), null, 0, null, 0);
        // Checks the length, so a short result fails here rather than inside the AES provider.
        assertEquals(48, key.length);
        return key;
    }

    @Test
    public void addressesAndSettings() throws Exception
    {
        // Without a port, 44442 is used; an IPv6 host needs brackets to carry a port, so a bare
        // IPv6 literal is read as a host only.
        assertAddress("10.1.2.3", 44442, Util.parseHostNPort(" 10.1.2.3 "));
        assertAddress("psrv", 44441, Util.parseHostNPort("psrv:44441"));
        assertAddress("::1", 44443, Util.parseHostNPort("[::1]:44443"));
        assertAddress("::1", 44442, Util.parseHostNPort("::1"));
        // Only true or yes count, with surrounding spaces ignored; null and "on" give false.
        assertFalse(Util.isTrueOrYes(null));
        assertTrue(Util.isTrueOrYes(" Yes "));
        assertFalse(Util.isTrueOrYes("on"));

        // as getConnection(host config file) builds its init definition
        Map config = new HashMap();
        config.put(SM_CONF_HOST_NAME.getName(), "host1");
        config.put(SM_CONF_SHARED_SECRET.getName(), "s3cret");
        // Only the third comma field becomes the port, and it defaults to 44442 when empty;
        // brackets are removed from the host.
        config.put(SM_CONF_POLICY_SERVER.getName(), Arrays.asList("[::1],0,44443,44444", "10.0.0.2,,,"));
        SmInitDef plain = Util.createSmInitDef(config, null);
        // Without failover, all servers go into one cluster, with threshold 0 and timeout 60.
        assertEquals(Arrays.asList(Arrays.asList("::1:44443", "10.0.0.2:44442")), plain.getClusters());
        assertEquals(0, plain.getFailOverThreshold());
        assertEquals(60, plain.getTimeout());
        config.put(SM_CONF_ENABLE_FAILOVER.getName(), "YES");
        config.put(SM_CONF_REQUEST_TIMEOUT.getName(), "15");
        SmInitDef failover = Util.createSmInitDef(config, null);
        // With failover, each server becomes its own cluster, the threshold becomes 100, and the
        // configured request timeout replaces 60.
        assertEquals(Arrays.asList(Arrays.asList("::1:44443"), Arrays.asList("10.0.0.2:44442")), failover.getClusters());
        assertTrue(failover.isFailOver());
        assertEquals(100, failover.getFailOverThreshold());
        assertEquals(15, failover.getTimeout());
        config.put(SM_CONF_MAX_SOCKETS_PER_PORT.getName(), "many");
        // A number setting that is not numeric is refused with -4.
        assertEquals(-4, assertThrows(SmConfigException.class, () -> Util.createSmInitDef(config, null)).getErrorCode());
    }

    private static void assertAddress(String host, int port, InetSocketAddress address)
    {
        assertEquals(host, address.getHostString());
        assertEquals(port, address.getPort());
    }

    /** Every key a class looks up in its bundle is there (else the error path itself fails). */
    @Test
    public void bundlesHoldEveryKeyTheirCallersUse() throws Exception
    {
        // Matches a variable assigned from ResourceBundle.getBundle, capturing the variable and
        // the argument that names the bundle.
        Pattern bundleVar = Pattern.compile("(\\w+)\\s*=\\s*ResourceBundle\\.getBundle\\(\\s*(\\w+)");
        // Matches only lookups with a literal key, var.getString("key"); lookups with a computed
        // key are not checked.
        Pattern lookup = Pattern.compile("(\\w+)\\.getString\\(\\s*\"(\\w+)\"\\s*\\)");
        int checked = 0;
        List files = new ArrayList();
        Files.walk(Paths.get("src/main/java")).filter(f -> f.toString().endsWith(".java")).forEach(files::add);
        for (Object o : files)
        {
            String source = new String(Files.readAllBytes((Path) o), StandardCharsets.UTF_8);
            Map bundles = new HashMap();
            for (Matcher m = bundleVar.matcher(source); m.find();)
            {
                // An argument ending in Messages is itself the class, read through arg.getName.
                // Otherwise the source is searched for that argument being assigned from an
                // Sm...Messages class's getName.
                boolean direct = m.group(2).endsWith("Messages");
                Matcher name = Pattern.compile((direct ? "" : m.group(2) + "\\s*=\\s*") + "(Sm\\w+Messages)\\.getName")
                        .matcher(direct ? m.group(2) + ".getName" : source);
                assertTrue(o + ": " + m.group(2), name.find());
                // Loads the bundle from the resources package under the class's simple name, and
                // fails here if it is missing.
                bundles.put(m.group(1), ResourceBundle.getBundle("com.ca.siteminder.sdk.agentapi.resources." + name.group(1)));
            }
            for (Matcher m = lookup.matcher(source); m.find();)
            {
                ResourceBundle bundle = (ResourceBundle) bundles.get(m.group(1));
                // Lookups on variables that are not bundles are skipped.
                if (bundle != null)
                {
                    assertTrue(o + ": " + m.group(2), bundle.containsKey(m.group(2)));
                    checked++;
                }
            }
        }
        // Requires many keys to be checked, so the test cannot pass by its patterns matching
        // nothing.
        assertTrue(checked > 200);
    }
}
