package com.ca.siteminder.sdk.agentapi.tli;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Timed reads of both transports from a peer that sends part of a message, then nothing. */
public class TransportTest
{
    private ServerSocket m_listener;
    private Socket m_peer;

    @Before
    public void listen() throws Exception
    {
        m_listener = new ServerSocket(0);
    }

    @After
    public void close() throws Exception
    {
        if (m_peer != null)
        {
            m_peer.close();
        }
        m_listener.close();
    }

    /** Connects the transport, then has the peer send the given bytes and keep the connection open. */
    private void connect(SmAgentTransport transport, byte[] sent) throws Exception
    {
        transport.connect(new InetSocketAddress("127.0.0.1", m_listener.getLocalPort()));
        m_peer = m_listener.accept();
        OutputStream out = m_peer.getOutputStream();
        out.write(sent);
        out.flush();
        Thread.sleep(100);
    }

    /** A timed read returns what arrived, ready to get, and -2 once nothing more comes. */
    private static void assertPartialRead(SmAgentTransport transport) throws Exception
    {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        assertEquals(3, transport.read(buffer, 8, 300));
        assertEquals(0, buffer.position());
        assertEquals(3, buffer.limit());
        assertEquals(7, buffer.get(2));
        assertEquals(-2, transport.read(buffer, 8, 300));
        transport.disconnect();
    }

    @Test(timeout = 10000)
    public void selectorTransportTimedRead() throws Exception
    {
        SmAgentTcpTransport transport = SmAgentTcpTransport.newInstance(false);
        connect(transport, new byte[] { 5, 6, 7 });
        assertPartialRead(transport);
    }

    @Test(timeout = 10000)
    public void socketTransportTimedRead() throws Exception
    {
        SmAgentTcpIPv6Transport transport = new SmAgentTcpIPv6Transport(new Socket());
        connect(transport, new byte[] { 5, 6, 7 });
        assertPartialRead(transport);
    }
}
