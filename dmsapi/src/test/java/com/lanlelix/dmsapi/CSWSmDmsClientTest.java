/*
 * Runs the password change of CSWSmDmsClient against a PolicyServerStandIn started on ports 44441,
 * 44442 and 44443, with the server address in the cswsmdms.policyserver property. Two tests call
 * main in this JVM with System.out captured, while the unknown-user test starts a child JVM
 * because that path ends its process. After a change, a separate AgentAPI logs in on 44441 to
 * check which password the server now takes. The tests share the server's data: jdoe's password
 * stays changed for the rest of the run, and the realms' directory is rewritten and then restored.
 */
package com.lanlelix.dmsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PolicyServerStandIn;
import standin.Record;
import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.ServerDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.UserCredentials;

/**
 * The program's password change against the stand-in on the fixed ports of its ServerDef.
 */
public class CSWSmDmsClientTest
{
    private static final String IP = "127.0.0.1";
    private static final String ORG = "o=smdev.com,ou=Users,o=CSCGlobal";

    private static PolicyServerStandIn s_server;

    @BeforeClass
    public static void start() throws Exception
    {
        // Set before any main runs, so it holds for both tests that run in this JVM; the child JVM
        // gets the same value through -D.
        System.setProperty("cswsmdms.policyserver", IP);
        s_server = PolicyServerStandIn.start(44441, 44442, 44443);
    }

    @AfterClass
    public static void stop()
    {
        s_server.stop();
    }

    /** A type 1 login of the user on the protected realm; returns the user's failure reason, 0 on success. */
    private static int login(AgentAPI agent, String name, String password)
    {
        ResourceContextDef rcd = new ResourceContextDef("YOUR_AGENT_NAME", IP, "/protected/a", "GET");
        RealmDef rd = new RealmDef();
        assertEquals(1, agent.isProtected(IP, rcd, rd));
        UserCredentials uc = new UserCredentials();
        uc.name = name;
        uc.password = password;
        SessionDef sd = new SessionDef();
        int rc = agent.login(IP, rcd, rd, uc, sd, new AttributeList());
        // Ties the answer to the reason: reason 0 must come with 1, and any other reason with 2.
        assertEquals(sd.reason == 0 ? 1 : 2, rc);
        return sd.reason;
    }

    /** Runs main in this JVM and returns what it printed. */
    private static String run(String userDN, String newPassword) throws Exception
    {
        // System.out is swapped for a UTF-8 buffer and restored in finally, so output after a
        // throwing main still goes to the console.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(output, true, "UTF-8"));
        try
        {
            CSWSmDmsClient.main(new String[] {userDN, newPassword});
        }
        finally
        {
            System.setOut(out);
        }
        return output.toString("UTF-8");
    }

    /** main changes the password; the server then takes the new one and refuses the old. */
    @Test
    public void changesThePassword() throws Exception
    {
        // The date is formatted before and after the run, so the check holds when midnight falls
        // between them.
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        String before = day.format(new Date());
        String text = run("uid=jdoe," + ORG, "NewPass-1");
        assertTrue(text, text.contains("User password changed successfully"));
        assertTrue(text, text.contains("Password last changed on: " + before)
                         || text.contains("Password last changed on: " + day.format(new Date())));

        // A separate agent with one connection to port 44441 checks the result, and its unInit
        // runs in finally.
        ServerDef server = new ServerDef();
        server.serverIpAddress = IP;
        server.accountingPort = 44441;
        server.connectionMin = 1;
        server.connectionMax = 1;
        server.connectionStep = 1;
        server.timeout = 10;
        AgentAPI agent = new AgentAPI();
        assertEquals(0, agent.init(new InitDef("YOUR_AGENT_NAME", "YOUR_AGENT_SECRET", false, server)));
        try
        {
            // The new password gives reason 0, and the old jdoe-pw gives reason 2.
            assertEquals(0, login(agent, "jdoe", "NewPass-1"));
            assertEquals(2, login(agent, "jdoe", "jdoe-pw"));
        }
        finally
        {
            agent.unInit();
        }
    }

    /** A directory context the server refuses is reported, and no password is changed. */
    @Test
    public void directoryContextFailureIsReported() throws Exception
    {
        // Every realm is pointed at OtherDir so that none uses the directory the program asks for.
        // finally restores CSCGLOBALeDir for the tests that follow.
        for (Record realm : s_server.getData().all("realm"))
        {
            realm.set("directory", "OtherDir");
        }
        String text;
        try
        {
            text = run("uid=asmith," + ORG, "NewPass-2");
        }
        finally
        {
            for (Record realm : s_server.getData().all("realm"))
            {
                realm.set("directory", "CSCGLOBALeDir");
            }
        }
        assertTrue(text, text.contains("ERROR: Failed to get the directory context: No realm uses directory"));
        assertFalse(text, text.contains("User password changed successfully"));
    }

    /** An unknown user: the program reports the failure and ends its JVM with -1. */
    @Test
    public void unknownUserEndsTheProgram() throws Exception
    {
        // The child's output, with stderr merged, goes to a temp file that is read after the wait.
        File log = File.createTempFile("cswsmdms", ".out");
        log.deleteOnExit();
        // The child uses this JVM's java binary and class path.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-Dcswsmdms.policyserver=" + IP,
            "-cp", System.getProperty("java.class.path"), CSWSmDmsClient.class.getName(),
            "uid=nobody," + ORG, "NewPass-1").redirectErrorStream(true).redirectOutput(log).start();
        if (!process.waitFor(60, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
        }
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // On systems that keep only the low 8 bits of an exit status, -1 comes back as 255, and
        // (byte) 255 is -1.
        assertEquals(text, -1, (byte) process.exitValue());
        assertTrue(text, text.contains("No entry uid=nobody," + ORG));
        // FATAL: and the failure message are on separate lines, joined by the platform line
        // separator.
        assertTrue(text, text.contains("FATAL: " + System.getProperty("line.separator") + "User password change failed"));
    }
}
