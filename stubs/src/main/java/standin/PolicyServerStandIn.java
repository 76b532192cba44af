// Stand-in for the Policy Server: listens on 127.0.0.1, does the handshake and answers each request from its data file and memory.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Policy Server stand-in. Each accepted connection gets a thread that does the handshake and
 * then answers its requests in order. Sessions, registered hosts, session variables and expiry
 * data live in memory for the run.
 */
public class PolicyServerStandIn
{
    private static final int[] DEFAULT_PORTS = {44441, 44442, 44443};
    private static final int OK = 2;
    private static final int FAILED = 3;
    private static final int PARTIAL = 4;
    private static final String TUNNEL_LIBRARY = "smtransactems2";
    private static final String TUNNEL_FUNCTION = "SmExecuteCommand";
    private static final int TUNNEL_SUCCESS = 16;
    private static final int TUNNEL_LOGIN_FAILED = 1;
    private static final int TUNNEL_NO_SESSION = 2;
    private static final int TUNNEL_HOST_EXISTS = 3;
    private static final int TUNNEL_BAD_REQUEST = 4;
    private static final int REASON_UNKNOWN_USER = 1;
    private static final int REASON_WRONG_PASSWORD = 2;
    private static final int REASON_UNKNOWN_REALM = 3;

    /** A user session issued by login. */
    private static class Session
    {
        String m_id;
        String m_spec;
        String m_dn;
        String m_name;
        int m_start;
        int m_last;
        int m_idle;
        int m_max;
        final Map<String, byte[]> m_variables = new LinkedHashMap<String, byte[]>();
    }

    private final Data m_data;
    private final SecureRandom m_random = new SecureRandom();
    /** Agent keys 190 next, 191 last, 192 current, 193 persistent, made at start. */
    private final byte[][] m_agentKeys = new byte[4][];
    private final List<ServerSocket> m_listeners = new ArrayList<ServerSocket>();
    private final Set<Socket> m_clients = Collections.synchronizedSet(new HashSet<Socket>());
    private boolean m_stopped = false;
    private final Map<String, Session> m_sessions = new Hashtable<String, Session>();
    private final Map<String, String> m_adminSpecs = new Hashtable<String, String>();
    private final Map<String, byte[]> m_expiryData = new Hashtable<String, byte[]>();

    private PolicyServerStandIn(Data data)
    {
        m_data = data;
        for (int i = 0; i < m_agentKeys.length; i++)
        {
            m_agentKeys[i] = randomBytes(16);
        }
    }

    /** Starts with the shipped data file; port 0 takes a free port, no ports the data file's. */
    public static PolicyServerStandIn start(int... ports) throws IOException
    {
        return start(Data.loadDefault(), ports);
    }

    /** Starts with the given data; port 0 takes a free port, no ports the data file's. */
    public static PolicyServerStandIn start(Data data, int... ports) throws IOException
    {
        PolicyServerStandIn server = new PolicyServerStandIn(data);
        if (ports == null || ports.length == 0)
        {
            ports = server.settingPorts();
        }
        try
        {
            for (int port : ports)
            {
                final ServerSocket listener = new ServerSocket();
                listener.setReuseAddress(true);
                server.m_listeners.add(listener);
                listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
                server.thread("standin-listen-" + listener.getLocalPort(), () -> server.accept(listener));
            }
        }
        catch (IOException e)
        {
            server.stop();
            throw e;
        }
        return server;
    }

    /** The port of the i-th listener. */
    public int getPort(int i)
    {
        return m_listeners.get(i).getLocalPort();
    }

    /** Closes the listeners and every open connection. */
    public void stop()
    {
        List<Socket> clients;
        synchronized (m_clients)
        {
            m_stopped = true;
            clients = new ArrayList<Socket>(m_clients);
        }
        for (ServerSocket listener : m_listeners)
        {
            close(listener);
        }
        for (Socket client : clients)
        {
            close(client);
        }
    }

    public Data getData()
    {
        return m_data;
    }

    /** The administrator of a session spec given by the tunnel login command, or null. */
    public String adminForSessionSpec(String spec)
    {
        return spec == null ? null : m_adminSpecs.get(spec);
    }

    /** Arguments: [data file] [port ...]; runs until killed. */
    public static void main(String[] args) throws Exception
    {
        int first = args.length > 0 && !args[0].matches("\\d+") ? 1 : 0;
        Data data = first == 0 ? Data.loadDefault()
            : Data.load(new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8));
        int[] ports = new int[args.length - first];
        for (int i = first; i < args.length; i++)
        {
            ports[i - first] = Integer.parseInt(args[i]);
        }
        PolicyServerStandIn server = start(data, ports);
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < server.m_listeners.size(); i++)
        {
            where.append(' ').append(server.getPort(i));
        }
        System.out.println("Policy Server stand-in (data " + (first == 0 ? Data.DEFAULT_RESOURCE : args[0])
                           + ") listening on 127.0.0.1 port" + where);
        Thread.currentThread().join();
    }

    private int[] settingPorts()
    {
        String value = setting("ports", null);
        if (value == null)
        {
            return DEFAULT_PORTS;
        }
        String[] parts = value.split(",");
        int[] ports = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            ports[i] = Integer.parseInt(parts[i].trim());
        }
        return ports;
    }

    private String setting(String key, String def)
    {
        Record settings = m_data.get("settings", "main");
        String value = settings == null ? null : settings.get(key);
        return value == null ? def : value;
    }

    private void thread(String name, Runnable task)
    {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept(ServerSocket listener)
    {
        try
        {
            while (true)
            {
                final Socket socket = listener.accept();
                synchronized (m_clients)
                {
                    if (m_stopped)
                    {
                        close(socket);
                        return;
                    }
                    m_clients.add(socket);
                }
                thread("standin-connection-" + socket.getPort(), () -> serve(socket));
            }
        }
        catch (IOException e)
        {
            // closed by stop()
        }
    }

    /** Handshake, then one answer per request, in order, until the agent closes. */
    private void serve(Socket socket)
    {
        try
        {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            if (handshake(in, out))
            {
                Packet request;
                while ((request = Packet.read(in)) != null)
                {
                    Packet reply;
                    try
                    {
                        reply = answer(request);
                    }
                    catch (RuntimeException e)
                    {
                        System.err.println("stand-in: request type " + request.getType() + " failed: " + e);
                        reply = new Packet(FAILED);
                    }
                    reply.write(out);
                }
            }
        }
        catch (IOException e)
        {
            // the connection ends
        }
        finally
        {
            m_clients.remove(socket);
            close(socket);
        }
    }

    /** 130 name+nonce -> 131 nonce; 132 proof -> 2 (maybe with a new secret in 7) or 3. */
    private boolean handshake(DataInputStream in, OutputStream out) throws IOException
    {
        Packet hello = Packet.read(in);
        if (hello == null)
        {
            return false;
        }
        String name = hello.getText(2);
        byte[] clientNonce = hello.get(3);
        Record agent = m_data.get("agent", name);
        if (hello.getType() != 130 || agent == null || clientNonce == null)
        {
            new Packet(FAILED).write(out);
            return false;
        }
        byte[] serverNonce = randomBytes(16);
        new Packet(131).add(4, serverNonce).write(out);
        Packet proof = Packet.read(in);
        if (proof == null)
        {
            return false;
        }
        byte[] mac = proof.get(5);
        Packet reply = new Packet(FAILED);
        synchronized (m_data)
        {
            String secret = agent.get("secret");
            String old = agent.get("oldsecret");
            if (proof.getType() != 132 || mac == null)
            {
                // refused
            }
            else if (secret != null && MessageDigest.isEqual(mac, hmac(secret, clientNonce, serverNonce,
                                                                      name.getBytes(StandardCharsets.UTF_8))))
            {
                reply.setType(OK);
                if ("true".equalsIgnoreCase(agent.get("rolloverenabled")) && old == null)
                {
                    String newSecret = newSecret();
                    agent.set("oldsecret", secret);
                    agent.set("secret", newSecret);
                    reply.add(7, rollover(secret, newSecret, clientNonce, serverNonce));
                }
            }
            else if (old != null && MessageDigest.isEqual(mac, hmac(old, clientNonce, serverNonce,
                                                                   name.getBytes(StandardCharsets.UTF_8))))
            {
                // an agent that missed the rollover learns the new secret
                reply.setType(OK);
                reply.add(7, rollover(old, secret, clientNonce, serverNonce));
            }
        }
        reply.write(out);
        return reply.getType() == OK;
    }

    private static byte[] hmac(String secret, byte[]... parts)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            for (byte[] part : parts)
            {
                mac.update(part);
            }
            return mac.doFinal();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The new secret, AES/CTR under the first 16 bytes of HMAC(old, "rollover"||nonces), zero IV. */
    private static byte[] rollover(String oldSecret, String newSecret, byte[] clientNonce, byte[] serverNonce)
    {
        try
        {
            byte[] key = Arrays.copyOf(hmac(oldSecret, "rollover".getBytes(StandardCharsets.UTF_8),
                                            clientNonce, serverNonce), 16);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(newSecret.getBytes(StandardCharsets.UTF_8));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private Packet answer(Packet request)
    {
        switch (request.getType())
        {
            case 140:
                return new Packet(OK).addInt(168, Integer.parseInt(setting("buffersize", "32768")));
            case 9:
            case 15:
                return isProtected(request);
            case 1:
                return login(request, true);
            case 19:
                return login(request, false);
            case 11:
            case 17:
                return validate(request);
            case 10:
            case 16:
                return authorize(request);
            case 2:
                return logout(request);
            case 5:
                return audit(request);
            case 6:
                return session(request, true) == null ? new Packet(FAILED) : new Packet(OK).addInt(212, 0);
            case 7:
                return management(request);
            case 12:
                return configuration(request);
            case 8:
                return tunnel(request);
            case 20:
            case 21:
            case 22:
                return sessionVariables(request);
            case 23:
            case 24:
            case 25:
                return expiryData(request);
            default:
                return new Packet(FAILED);
        }
    }

    /** The realm whose agents include the agent and whose resource prefix is the longest match. */
    private Packet isProtected(Packet request)
    {
        String agent = request.getText(200);
        String resource = request.getText(201);
        Record found = null;
        for (Record realm : m_data.all("realm"))
        {
            String prefix = realm.get("resource");
            List<String> agents = realm.getAll("agent");
            if (resource != null && prefix != null && resource.startsWith(prefix)
                && (agents.isEmpty() || agents.contains(agent))
                && (found == null || prefix.length() > found.get("resource").length()))
            {
                found = realm;
            }
        }
        if (found == null)
        {
            return new Packet(FAILED);
        }
        String credentials = found.get("credentials");
        return new Packet(OK).addText(204, found.get("oid")).addText(203, found.name())
            .addText(150, found.get("domain")).addText(219, credentials == null ? "0" : credentials)
            .addText(220, found.get("formlocation"));
    }

    private Record realmByOid(String oid)
    {
        for (Record realm : m_data.all("realm"))
        {
            if (oid != null && oid.equals(realm.get("oid")))
            {
                return realm;
            }
        }
        return null;
    }

    /** A user of the directory by login name (210) or, without one, by certificate DN (207). */
    private Record findUser(String directory, String name, String dn)
    {
        for (Record user : m_data.all("user"))
        {
            if (directory != null && directory.equals(user.get("directory"))
                && (name != null ? name.equalsIgnoreCase(user.get("name")) : user.name().equalsIgnoreCase(dn)))
            {
                return user;
            }
        }
        return null;
    }

    /** Type 1 (with a new session) and 19 (the check alone). */
    private Packet login(Packet request, boolean newSession)
    {
        Record realm = realmByOid(request.getText(204));
        String name = request.getText(210);
        String dn = request.getText(207);
        Record user = realm == null ? null : findUser(realm.get("directory"), name, dn);
        int reason = 0;
        if (realm == null)
        {
            reason = REASON_UNKNOWN_REALM;
        }
        else if (user == null || (name == null && dn == null))
        {
            reason = REASON_UNKNOWN_USER;
        }
        else if (name != null && !String.valueOf(user.get("password")).equals(request.getText(211)))
        {
            reason = REASON_WRONG_PASSWORD;
        }
        if (reason != 0)
        {
            return new Packet(FAILED).addInt(212, reason);
        }
        if (!newSession)
        {
            return new Packet(OK).addInt(212, 0);
        }
        Session session = new Session();
        session.m_id = hex(randomBytes(16));
        session.m_spec = hex(randomBytes(32));
        session.m_dn = user.name();
        session.m_name = user.get("name");
        session.m_start = now();
        session.m_last = session.m_start;
        session.m_idle = Integer.parseInt(valueOr(realm.get("idletimeout"), "3600"));
        session.m_max = Integer.parseInt(valueOr(realm.get("maxtimeout"), "7200"));
        m_sessions.put(session.m_id, session);
        user.set("lastlogin", DmsService.format().format(new Date()));
        return sessionReply(new Packet(OK), session);
    }

    /** The session named by 205 (and 209 when asked), if issued, not ended and not timed out. */
    private Session session(Packet request, boolean withSpec)
    {
        String id = request.getText(205);
        Session session = id == null ? null : m_sessions.get(id);
        if (session == null || (withSpec && !session.m_spec.equals(request.getText(209))))
        {
            return null;
        }
        int now = now();
        if ((session.m_idle > 0 && now - session.m_last > session.m_idle)
            || (session.m_max > 0 && now - session.m_start > session.m_max))
        {
            m_sessions.remove(id);
            return null;
        }
        return session;
    }

    private Packet sessionReply(Packet reply, Session session)
    {
        reply.addInt(212, 0).addText(205, session.m_id).addText(209, session.m_spec)
            .addInt(225, session.m_idle).addInt(226, session.m_max).addInt(153, now())
            .addInt(154, session.m_start).addInt(155, session.m_last)
            .addText(218, session.m_dn).addText(210, session.m_name);
        session.m_last = now();
        return reply;
    }

    private Packet validate(Packet request)
    {
        Session session = session(request, true);
        return session == null ? new Packet(FAILED) : sessionReply(new Packet(OK), session);
    }

    /** Allowed when a rule names the session's user, the agent (or none), a resource prefix and the action. */
    private Packet authorize(Packet request)
    {
        Session session = session(request, true);
        if (session == null)
        {
            return new Packet(FAILED);
        }
        String agent = request.getText(200);
        String resource = request.getText(201);
        String action = request.getText(202);
        boolean allowed = false;
        for (Record rule : m_data.all("rule"))
        {
            List<String> agents = rule.getAll("agent");
            String prefix = rule.get("resource");
            allowed |= (containsIgnoreCase(rule.getAll("user"), session.m_name)
                        || containsIgnoreCase(rule.getAll("user"), session.m_dn))
                && (agents.isEmpty() || agents.contains(agent))
                && resource != null && prefix != null && resource.startsWith(prefix)
                && containsIgnoreCase(rule.getAll("action"), action);
        }
        return sessionReply(new Packet(allowed ? OK : FAILED), session);
    }

    private Packet logout(Packet request)
    {
        Session session = session(request, true);
        if (session == null)
        {
            return new Packet(FAILED);
        }
        m_sessions.remove(session.m_id);
        return new Packet(OK);
    }

    private Packet audit(Packet request)
    {
        Session session = session(request, true);
        return session == null ? new Packet(FAILED) : sessionReply(new Packet(OK), session);
    }

    /** Type 7: command 1 gives the agent keys and the time, 4 the agent instance heartbeat (172). */
    private Packet management(Packet request)
    {
        String command = request.getText(148);
        Packet reply = new Packet(OK);
        if ("1".equals(command))
        {
            for (int i = 0; i < m_agentKeys.length; i++)
            {
                reply.add(190 + i, m_agentKeys[i]);
            }
            reply.addText(199, String.valueOf(now()));
        }
        else if ("4".equals(command))
        {
            reply.addText(172, setting("aihi", "24"));
        }
        return reply.addText(149, request.getText(149));
    }

    /** Type 12: a host or agent configuration object as name=value texts (values joined by 0x03). */
    private Packet configuration(Packet request)
    {
        String type = request.getText(143);
        Record object = "host".equals(type) ? m_data.get("hostconf", request.getText(144))
            : "agent".equals(type) ? m_data.get("agentconf", request.getText(144)) : null;
        if (object == null)
        {
            return new Packet(FAILED);
        }
        Packet reply = new Packet(OK);
        for (Map.Entry<String, List<String>> entry : object.values().entrySet())
        {
            StringBuilder value = new StringBuilder();
            for (String part : entry.getValue())
            {
                value.append(value.length() == 0 ? "" : "\u0003").append(part);
            }
            reply.addText(144, entry.getKey() + "=" + value);
        }
        return reply;
    }

    /** Type 8: the registration commands, or the DMS service for any other library. */
    private Packet tunnel(Packet request)
    {
        String library = request.getText(161);
        String function = request.getText(162);
        byte[] data = request.get(164);
        if (TUNNEL_LIBRARY.equals(library))
        {
            if (!TUNNEL_FUNCTION.equals(function) || data == null)
            {
                return new Packet(FAILED);
            }
            return new Packet(OK).addText(164, command(new String(data, StandardCharsets.UTF_8)));
        }
        byte[] reply = DmsService.execute(this, library, function, request.getText(163), data);
        return reply == null ? new Packet(FAILED) : new Packet(OK).add(164, reply);
    }

    /** The <key=value> commands login and smregisterhost. */
    private String command(String text)
    {
        String command = token(text, "command");
        if ("login".equals(command))
        {
            Record admin = m_data.get("admin", token(text, "user"));
            if (admin == null || !String.valueOf(admin.get("password")).equals(token(text, "password")))
            {
                return tunnelReply(TUNNEL_LOGIN_FAILED, "message", "Invalid administrator name or password");
            }
            String spec = hex(randomBytes(32));
            m_adminSpecs.put(spec, admin.name());
            return tunnelReply(TUNNEL_SUCCESS, "message", spec);
        }
        if (!"smregisterhost".equals(command))
        {
            return tunnelReply(TUNNEL_BAD_REQUEST, "message", "Unknown command " + command);
        }
        if (adminForSessionSpec(token(text, "sessionspec")) == null)
        {
            return tunnelReply(TUNNEL_NO_SESSION, "message", "No valid administrator session");
        }
        String name = token(text, "name");
        if (name == null || name.isEmpty())
        {
            return tunnelReply(TUNNEL_BAD_REQUEST, "message", "No host name given");
        }
        synchronized (m_data)
        {
            if (m_data.get("agent", name) != null && !"true".equals(token(text, "overwritehost")))
            {
                return tunnelReply(TUNNEL_HOST_EXISTS, "message", "Host " + name + " is already registered");
            }
            String secret = newSecret();
            Record host = m_data.add("agent", name);
            host.set("secret", secret);
            host.set("hostconfobj", token(text, "hostconfobj"));
            host.set("rolloverenabled", String.valueOf("true".equals(token(text, "rolloverenabled"))));
            return tunnelReply(TUNNEL_SUCCESS, "name", name, "secret", secret);
        }
    }

    /** The value of {@code <key=value>} in the text (nested tokens included), or null. */
    private static String token(String text, String key)
    {
        int start = text.indexOf("<" + key + "=");
        if (start < 0)
        {
            return null;
        }
        start += key.length() + 2;
        int end = text.indexOf(">\n", start);
        end = end < 0 ? text.lastIndexOf('>') : end;
        return end < start ? null : text.substring(start, end);
    }

    private static String tunnelReply(int status, String... keysAndValues)
    {
        StringBuilder reply = new StringBuilder("<status=" + status + ">\n");
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
        {
            reply.append('<').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]).append(">\n");
        }
        return reply.toString();
    }

    /** Types 20 get, 21 set, 22 delete: 140 name, 141 data, 142 flags per variable. */
    private Packet sessionVariables(Packet request)
    {
        Session session = session(request, false);
        if (session == null)
        {
            return new Packet(FAILED);
        }
        Packet reply = new Packet(OK);
        synchronized (session.m_variables)
        {
            for (int i = 0; i < request.size(); i++)
            {
                if (request.getId(i) != 140)
                {
                    continue;
                }
                String name = Packet.text(request.getValue(i));
                byte[] data = null;
                int flags = 0;
                for (int j = i + 1; j < request.size() && request.getId(j) != 140; j++)
                {
                    data = request.getId(j) == 141 ? request.getValue(j) : data;
                    flags = request.getId(j) == 142 ? Packet.int4(request.getValue(j), 0) : flags;
                }
                if (request.getType() == 21)
                {
                    session.m_variables.put(name, data == null ? new byte[0] : data);
                }
                else if (request.getType() == 22)
                {
                    session.m_variables.remove(name);
                }
                else if (!session.m_variables.containsKey(name))
                {
                    reply.setType(PARTIAL);
                }
                else
                {
                    reply.addText(140, name).add(141, session.m_variables.get(name));
                    if ((flags & 1) != 0)
                    {
                        session.m_variables.remove(name);
                    }
                }
            }
        }
        return reply;
    }

    /** Types 23 get, 24 set, 25 delete, keyed by (128 type, 140 name). */
    private Packet expiryData(Packet request)
    {
        String name = request.getText(140);
        if (name == null)
        {
            return new Packet(FAILED);
        }
        String key = Packet.int4(request.get(128), 0) + "/" + name;
        if (request.getType() == 24)
        {
            byte[] data = request.get(141);
            m_expiryData.put(key, data == null ? new byte[0] : data);
            return new Packet(OK);
        }
        if (request.getType() == 25)
        {
            return new Packet(m_expiryData.remove(key) != null ? OK : FAILED);
        }
        byte[] data = Packet.int4(request.get(127), 0) == 1 ? m_expiryData.remove(key) : m_expiryData.get(key);
        return data == null ? new Packet(FAILED) : new Packet(OK).add(141, data);
    }

    private static boolean containsIgnoreCase(List<String> values, String value)
    {
        for (String candidate : values)
        {
            if (candidate.equalsIgnoreCase(value))
            {
                return true;
            }
        }
        return false;
    }

    private static String valueOr(String value, String def)
    {
        return value == null ? def : value;
    }

    private static int now()
    {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private byte[] randomBytes(int n)
    {
        byte[] bytes = new byte[n];
        m_random.nextBytes(bytes);
        return bytes;
    }

    private String newSecret()
    {
        return hex(randomBytes(16));
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
        {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    private static void close(java.io.Closeable closeable)
    {
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }
}
