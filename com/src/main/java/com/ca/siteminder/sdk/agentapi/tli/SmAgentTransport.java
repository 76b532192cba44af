package com.ca.siteminder.sdk.agentapi.tli;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;

/**
 * The byte transport under a server connection. A timeout of 0 waits without limit, a negative one
 * makes a single pass; read and write return the number of bytes, or -2 when nothing moved in time.
 */
public interface SmAgentTransport
{
    boolean connect(SocketAddress sa) throws IOException, UnresolvedAddressException;

    void setupDataChannel();

    int write(ByteBuffer buf, long timeout) throws IOException;

    int read(ByteBuffer buffer, int readLength, long timeout) throws IOException;

    void disconnect() throws IOException;
}
