package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentPacket;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTcpTransport;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliBuffer;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTransport;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One TCP connection to a Policy Server, in one slot of an SmServer pool. Its state is 0 while
 * the slot is unclaimed, 1 free, 2 busy and 3 timed out. init claims the slot as busy; release
 * closes the socket and returns the slot to 0.
 */
class SmServerConnection
{
    private static final String CLASS_NAME = "SmServerConnection";
    private static final int NONCE_LENGTH = 16;
    private static SecureRandom c_random = new SecureRandom();

    private volatile int m_state = 0;
    private SocketAddress m_serverAddress;
    private SmConfigFile m_smConfigFile;
    private String m_hostName;
    private String m_sharedSecret;
    private int m_version;
    /**
     * In milliseconds; 0 waits without limit.
     */
    private long m_timeout;
    private volatile SmAgentTransport m_transport = null;

    private long m_requestStartTimestamp = -1;
    private long m_lastResponseTimestamp = 0;
    private long m_timedOutTimestamp = 0;

    SmServerConnection()
    {
    }

    int getState()
    {
        return m_state;
    }

    void setState(int state)
    {
        m_state = state;
    }

    /**
     * Claims the slot (state 2) and keeps what connect and handshake need.
     *
     * @param configFile the host config file that receives a new shared secret; may be null.
     * @param version the protocol version sent in the handshake.
     * @param timeout the time for each handshake exchange in ms.
     */
    void init(SocketAddress serverAddress, SmConfigFile configFile, String hostName,
        String sharedSecret, int version, long timeout)
    {
        m_serverAddress = serverAddress;
        m_smConfigFile = configFile;
        m_hostName = hostName;
        m_sharedSecret = sharedSecret;
        m_version = version;
        m_timeout = timeout;
        m_requestStartTimestamp = -1;
        m_lastResponseTimestamp = System.currentTimeMillis();
        m_timedOutTimestamp = 0;
        m_state = 2;
    }

    /**
     * Opens the TCP connection.
     *
     * @return false if the server cannot be reached.
     */
    boolean connect()
    {
        String methodName = "connect";
        try
        {
            m_transport = SmAgentTcpTransport.newInstance(m_serverAddress);
            if (!m_transport.connect(m_serverAddress))
            {
                return false;
            }
            m_transport.setupDataChannel();
            return true;
        }
        catch (IOException e)
        {
            Util.display(2, CLASS_NAME, methodName, "Cannot connect to " + m_serverAddress + ": " + e);
        }
        catch (RuntimeException e)
        {
            Util.display(2, CLASS_NAME, methodName, "Cannot connect to " + m_serverAddress + ": " + e);
        }
        return false;
    }

    /**
     * Proves the shared secret to the server: hello (130) with a client nonce, challenge (131)
     * with a server nonce, proof (132) = HMAC-SHA256 of both nonces and the host name, and the
     * verdict (2 accepted, 3 refused). An accepted verdict may carry a new shared secret (id 7),
     * which this connection keeps and writes into the host config file.
     *
     * @return true when the server accepted the proof.
     */
    boolean handshake()
    {
        String methodName = "handshake";
        try
        {
            byte[] host = m_hostName.getBytes("UTF-8");
            byte[] clientNonce = new byte[NONCE_LENGTH];
            c_random.nextBytes(clientNonce);

            SmAgentTliPacket hello = new SmAgentTliPacket();
            hello.setType(130);
            hello.setAttribute(1, ByteBuffer.allocate(4).putInt(m_version).array());
            hello.setAttribute(2, host);
            hello.setAttribute(3, clientNonce);
            SmAgentTliPacket challenge = exchange(hello);
            byte[] serverNonce = (challenge != null && challenge.getType() == 131)
                ? getValue(challenge, 4) : null;
            if (serverNonce == null)
            {
                Util.display(2, CLASS_NAME, methodName, "Host " + m_hostName + " refused by " + m_serverAddress);
                return false;
            }

            SmAgentTliPacket proof = new SmAgentTliPacket();
            proof.setType(132);
            proof.setAttribute(5, hmac(m_sharedSecret, new byte[][] { clientNonce, serverNonce, host }));
            SmAgentTliPacket verdict = exchange(proof);
            if (verdict == null || verdict.getType() != 2)
            {
                Util.display(2, CLASS_NAME, methodName, "Shared secret refused by " + m_serverAddress);
                return false;
            }

            byte[] newSecret = getValue(verdict, 7);
            if (newSecret != null)
            {
                byte[] key = Arrays.copyOf(hmac(m_sharedSecret, new byte[][] {
                    "rollover".getBytes("UTF-8"), clientNonce, serverNonce }), 16);
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(new byte[16]));
                m_sharedSecret = new String(cipher.doFinal(newSecret), "UTF-8");
                Util.display(4, CLASS_NAME, methodName, "New shared secret received");
                saveSharedSecret();
            }
            return true;
        }
        catch (IOException e)
        {
            Util.display(2, CLASS_NAME, methodName, "Handshake failed: " + e);
        }
        catch (GeneralSecurityException e)
        {
            Util.display(2, CLASS_NAME, methodName, "Handshake failed: " + e);
        }
        return false;
    }

    /**
     * @return the shared secret, the new one if the last handshake brought one.
     */
    String getSharedSecret()
    {
        return m_sharedSecret;
    }

    /**
     * Writes a packet.
     *
     * @return the number of bytes written, or -1 when the packet could not be written whole.
     */
    int write(SmAgentPacket packet, long timeout) throws IOException
    {
        SmAgentTransport transport = m_transport;
        if (transport == null)
        {
            return -1;
        }
        ByteBuffer buffer = SmAgentTliBuffer.encode((SmAgentTliPacket) packet);
        int length = buffer.remaining();
        int written;
        try
        {
            written = transport.write(buffer, timeout);
        }
        catch (RuntimeException e)
        {
            // a connection released by another thread fails with a closed selector or key
            throw new IOException(e);
        }
        return (written == length) ? written : -1;
    }

    /**
     * Reads the reply packet.
     *
     * @param status receives 0 on success, -2 when nothing arrived in time, -1 on error.
     */
    SmAgentPacket read(long timeout, int[] status) throws IOException
    {
        SmAgentTransport transport = m_transport;
        if (transport == null)
        {
            status[0] = -1;
            return null;
        }
        try
        {
            return SmAgentTliBuffer.read(transport, timeout, status);
        }
        catch (RuntimeException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Drains the late reply of a timed-out request, taking only what has already arrived.
     *
     * @return 0 when a whole reply was drained, -2 when none has arrived, -1 on error.
     */
    int flush() throws IOException
    {
        int[] status = new int[1];
        read(-1, status);
        return status[0];
    }

    /**
     * Closes the socket and returns the slot to state 0.
     */
    void release()
    {
        SmAgentTransport transport = m_transport;
        m_transport = null;
        if (transport != null)
        {
            try
            {
                transport.disconnect();
            }
            catch (IOException e)
            {
                Util.display(4, CLASS_NAME, "release", "Disconnect failed: " + e);
            }
        }
        m_state = 0;
    }

    long getRequestStartTimestamp()
    {
        return m_requestStartTimestamp;
    }

    void setRequestStartTimestamp(long timestamp)
    {
        m_requestStartTimestamp = timestamp;
    }

    long getLastResponseTimestamp()
    {
        return m_lastResponseTimestamp;
    }

    void setLastResponseTimestamp(long timestamp)
    {
        m_lastResponseTimestamp = timestamp;
    }

    long getTimedOutTimestamp()
    {
        return m_timedOutTimestamp;
    }

    void setTimedOutTimestamp(long timestamp)
    {
        m_timedOutTimestamp = timestamp;
    }

    /**
     * Writes a handshake packet and reads the reply; null on any failure.
     */
    private SmAgentTliPacket exchange(SmAgentTliPacket request) throws IOException
    {
        if (write(request, m_timeout) == -1)
        {
            return null;
        }
        int[] status = new int[1];
        SmAgentPacket reply = read(m_timeout, status);
        return (status[0] == 0) ? (SmAgentTliPacket) reply : null;
    }

    /**
     * Keeps a new shared secret in the host config file, if there is one. A failure is logged
     * only: the secret stays in this connection and in the file object.
     */
    private void saveSharedSecret()
    {
        if (m_smConfigFile == null)
        {
            return;
        }
        try
        {
            synchronized (m_smConfigFile)
            {
                m_smConfigFile.updateSharedSecret(m_sharedSecret, System.currentTimeMillis() / 1000);
                m_smConfigFile.write();
            }
        }
        catch (Exception e)
        {
            Util.display(2, CLASS_NAME, "saveSharedSecret", "Cannot write the new shared secret: " + e);
        }
    }

    private static byte[] getValue(SmAgentTliPacket packet, int id)
    {
        Iterator it = packet.getAttributes().iterator();
        while (it.hasNext())
        {
            SmAttribute attr = (SmAttribute) it.next();
            if (attr.getId() == id)
            {
                return attr.getValue();
            }
        }
        return null;
    }

    private static byte[] hmac(String secret, byte[][] parts) throws IOException,
        GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
        for (int i = 0; i < parts.length; i++)
        {
            mac.update(parts[i]);
        }
        return mac.doFinal();
    }
}
