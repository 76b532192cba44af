/*
 * Runs SmRegHost in a child JVM against one PolicyServerStandIn shared by the whole class, then
 * checks the exit code, the printed messages, the host config file it wrote and the agent records
 * on the server. run builds the java command from java.home and the test class path. register adds
 * the administrator, host, host config and file options, and passes any extra flags through. Tests
 * read results back through SmConfigFile and c_server.getData(). Because the server and its
 * records outlive each test, each test registers a different host name, and the TemporaryFolder
 * gives each test an empty folder for its file.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.Assert.*;

import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.PolicyServerStandIn;
import standin.Record;

/**
 * SmRegHost as the command line runs it: main calls System.exit, so each run is a child JVM on the
 * test class path, its exit code and output captured.
 */
public class RegHostTest implements SmAgentApiConstants
{
    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so SmHost.conf is
     * absent unless a test writes it.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Started once and shared by every test, so agent records created by one test stay visible to
     * the others.
     */
    private static PolicyServerStandIn c_server;

    @BeforeClass
    public static void start() throws Exception
    {
        c_server = PolicyServerStandIn.start(0);
    }

    @AfterClass
    public static void stop()
    {
        c_server.stop();
    }

    /** Runs SmRegHost.main with the arguments; returns { exit code, output }. */
    private static Object[] run(String... args) throws Exception
    {
        // Uses the same java binary and class path as the test JVM so SmRegHost resolves as it
        // does here, while its System.exit ends only the child.
        List command = new ArrayList(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SmRegHost.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts usage and error text into the one stream read below, and
        // draining that single stream keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, where read returns -1, and finishes before waitFor so the
        // child can always finish writing.
        for (int n; (n = in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        // The exit code is boxed as an Integer, so callers compare it with assertEquals against an
        // int literal as objects.
        return new Object[] { process.waitFor(), new String(out.toByteArray(), StandardCharsets.UTF_8) };
    }

    /** Registers the host as siteadmin with the password, against the stand-in; returns { exit code, output }. */
    private static Object[] register(String host, String password, File file, String... more) throws Exception
    {
        List args = new ArrayList(Arrays.asList("-i", "127.0.0.1:" + c_server.getPort(0), "-u", "siteadmin",
                "-p", password, "-hn", host, "-hc", "DefaultHostSettings", "-f", file.getPath()));
        args.addAll(Arrays.asList(more));
        // Converts to String[] so the list is passed as the varargs array instead of as a single
        // argument.
        return run((String[]) args.toArray(new String[0]));
    }

    @Test
    public void registersHostAndAgentStartsFromTheFile() throws Exception
    {
        File file = new File(m_folder.getRoot(), "SmHost.conf");
        // The file already has content, so the run must keep that content as file + ".bk" before
        // writing the new file.
        Files.write(file.toPath(), "# earlier file\n".getBytes(StandardCharsets.UTF_8));

        Object[] result = register("reghost1", "siteadmin-pw", file);
        // The child's output is the assertion message, so a failing exit code shows what SmRegHost
        // printed.
        assertEquals(result[1].toString(), 0, result[0]);
        assertTrue(result[1].toString().contains("Host registration succeeded."));

        assertEquals("# earlier file\n", new String(Files.readAllBytes(new File(file + ".bk").toPath()),
                StandardCharsets.UTF_8));
        SmConfigFile conf = SmConfigFile.getInstance(file.getPath());
        Record host = c_server.getData().get("agent", "reghost1");
        assertEquals("reghost1", conf.getAttribute(SM_CONF_HOST_NAME));
        assertEquals("DefaultHostSettings", conf.getAttribute(SM_CONF_HOSTCONFIG));
        int port = c_server.getPort(0);
        assertEquals(Arrays.asList("127.0.0.1," + port + "," + port + "," + port),
                conf.getAttributes(SM_CONF_POLICY_SERVER));
        assertEquals(host.get("secret"), conf.getAttribute(SM_CONF_SHARED_SECRET));
        // Without -rs the registered record has rollover turned off.
        assertEquals("false", host.get("rolloverenabled"));

        // Shows the written file alone is enough to connect and fetch the host config named in it;
        // close runs in finally so a failed assert still releases the connection.
        SmAgentApiImpl api = new SmAgentApiImpl();
        api.init(file.getPath());
        try
        {
            assertTrue(api.isConnected());
            assertTrue(api.getHostConfig("DefaultHostSettings").isSuccess());
        }
        finally
        {
            api.close();
        }
    }

    @Test
    public void rolloverHostGetsNewSecretAtNextHandshake() throws Exception
    {
        File file = new File(m_folder.getRoot(), "SmHost.conf");
        // -rs registers the host with rollover, so the first handshake from the file replaces the
        // secret.
        assertEquals(0, register("reghost2", "siteadmin-pw", file, "-rs")[0]);
        String first = SmConfigFile.getInstance(file.getPath()).getAttribute(SM_CONF_SHARED_SECRET);

        // One init and close is enough: the server keeps the registered secret as oldsecret and
        // issues a new one, which the agent writes back to the file.
        SmAgentApiImpl api = new SmAgentApiImpl();
        api.init(file.getPath());
        api.close();

        Record host = c_server.getData().get("agent", "reghost2");
        assertEquals(first, host.get("oldsecret"));
        assertFalse(first.equals(host.get("secret")));
        assertEquals(host.get("secret"), SmConfigFile.getInstance(file.getPath()).getAttribute(SM_CONF_SHARED_SECRET));

        // A second init must work with the rolled secret now in the file.
        api.init(file.getPath());
        assertTrue(api.getAgentConfig("AgentConfig1").isSuccess());
        api.close();
    }

    @Test
    public void sharedSecretWritesEncryptedFileWithoutConnecting() throws Exception
    {
        File file = new File(m_folder.getRoot(), "given.conf");
        // The listener's address is given as the server; if SmRegHost had connected, the pending
        // connection would wait in the backlog and accept would return it.
        ServerSocket listener = new ServerSocket(0);
        try
        {
            // With -sh the secret is supplied, so no -u or -p is passed and no administrator login
            // is needed.
            Object[] result = run("-i", "127.0.0.1:" + listener.getLocalPort(), "-hn", "givenhost",
                    "-hc", "PlainHostSettings", "-sh", "given-secret", "-f", file.getPath(), "-cf", "MIGRATE");
            assertEquals(result[1].toString(), 0, result[0]);
            // The child has already exited, so a 200 ms timeout is enough to tell that no
            // connection is queued.
            listener.setSoTimeout(200);
            try
            {
                listener.accept().close();
                fail("SmRegHost connected");
            }
            catch (SocketTimeoutException e)
            {
                // no connection was made
            }
        }
        finally
        {
            listener.close();
        }
        // in a FIPS mode the secret is stored encrypted and read back in clear
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The raw file must hold only the {AES} form of the secret, never the clear value.
        assertTrue(text, text.contains("sharedsecret=\"{AES}") && !text.contains("given-secret"));
        SmConfigFile conf = SmConfigFile.getInstance(file.getPath());
        assertEquals("given-secret", conf.getAttribute(SM_CONF_SHARED_SECRET));
        assertEquals("givenhost", conf.getAttribute(SM_CONF_HOST_NAME));
        assertEquals("MIGRATE", conf.getAttribute(SM_CONF_FIPS_MODE));
    }

    @Test
    public void refusedCommandLines() throws Exception
    {
        // No arguments at all is refused with exit code 255 and the usage line.
        Object[] usage = run();
        assertEquals(255, usage[0]);
        assertTrue(usage[1].toString(), usage[1].toString().contains("Usage: java " + SmRegHost.class.getName()));

        File file = new File(m_folder.getRoot(), "SmHost.conf");
        // -sh together with -rs is refused before anything is written, so the file must not exist
        // afterwards.
        Object[] both = run("-i", "127.0.0.1:" + c_server.getPort(0), "-hn", "h", "-hc", "c", "-sh", "s", "-rs",
                "-f", file.getPath());
        assertEquals(255, both[0]);
        assertTrue(both[1].toString().contains("cannot be used with a given shared secret"));
        assertFalse(file.exists());
    }

    @Test
    public void wrongAdministratorPasswordFailsWithLoginMessage() throws Exception
    {
        File file = new File(m_folder.getRoot(), "SmHost.conf");
        // A wrong administrator password leaves neither a file nor a server record for the host.
        Object[] result = register("reghost3", "wrong-pw", file);
        assertEquals(255, result[0]);
        String output = result[1].toString();
        assertTrue(output, output.contains("Invalid administrator name or password"));
        assertTrue(output, output.contains("The administrator login failed."));
        assertFalse(file.exists());
        assertNull(c_server.getData().get("agent", "reghost3"));
    }

    @Test
    public void registeredHostIsReplacedOnlyWithOverwrite() throws Exception
    {
        File file = new File(m_folder.getRoot(), "SmHost.conf");
        // agent1 is already in the server's data with secret1; without -o the run fails and leaves
        // that record unchanged.
        Object[] result = register("agent1", "siteadmin-pw", file);
        assertEquals(255, result[0]);
        assertTrue(result[1].toString(), result[1].toString().contains("Host agent1 is already registered"));
        assertEquals("secret1", c_server.getData().get("agent", "agent1").get("secret"));

        // With -o the record is replaced, and the file holds the record's new secret.
        assertEquals(0, register("agent1", "siteadmin-pw", file, "-o")[0]);
        assertEquals(c_server.getData().get("agent", "agent1").get("secret"),
                SmConfigFile.getInstance(file.getPath()).getAttribute(SM_CONF_SHARED_SECRET));
    }
}
