package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * The wire framing of a TLI packet: int32 N (the number of bytes that follow), int32 type,
 * int32 count, then count times { int32 id, int32 len, len bytes }. All integers are big-endian.
 */
public class SmAgentTliBuffer
{
    private static final String CLASS_NAME = "SmAgentTliBuffer";

    /**
     * @return the buffer size a server is assumed to accept before the size is negotiated.
     */
    public static int getDefaultBufferSize()
    {
        return 8192;
    }

    /**
     * Encodes a packet into one frame. A null value is sent with length 0.
     *
     * @return a buffer positioned at 0 holding the whole frame.
     */
    public static ByteBuffer encode(SmAgentTliPacket packet)
    {
        List attributes = packet.getAttributes();
        int length = 8;
        int count = 0;
        Iterator it = attributes.iterator();
        while (it.hasNext())
        {
            SmAttribute attr = (SmAttribute) it.next();
            if (attr != null)
            {
                length += 8 + ((attr.getValue() == null) ? 0 : attr.getValue().length);
                count++;
            }
        }

        ByteBuffer buffer = ByteBuffer.allocate(4 + length);
        buffer.putInt(length);
        buffer.putInt(packet.getType());
        buffer.putInt(count);
        it = attributes.iterator();
        while (it.hasNext())
        {
            SmAttribute attr = (SmAttribute) it.next();
            if (attr != null)
            {
                byte[] value = (attr.getValue() == null) ? new byte[0] : attr.getValue();
                buffer.putInt(attr.getId());
                buffer.putInt(value.length);
                buffer.put(value);
            }
        }
        buffer.flip();
        return buffer;
    }

    /**
     * Reads one frame from the transport.
     *
     * @param timeout the time for the whole frame in ms; 0 waits without limit, a negative value
     * takes only what has already arrived.
     * @param status receives 0 on success, -2 when nothing arrived in time, -1 for a partial or
     * malformed frame (the stream is then out of step).
     * @return the packet, or null unless status is 0.
     */
    public static SmAgentTliPacket read(SmAgentTransport transport, long timeout, int[] status)
        throws IOException
    {
        long deadline = System.currentTimeMillis() + timeout;
        byte[] header = new byte[4];
        int got = readFully(transport, header, timeout, deadline);
        if (got == 0)
        {
            status[0] = -2;
            return null;
        }
        status[0] = -1;
        if (got < header.length)
        {
            return null;
        }

        int length = ByteBuffer.wrap(header).getInt();
        if (length < 8)
        {
            Util.display(2, CLASS_NAME, "read", "Invalid frame length " + length);
            return null;
        }
        byte[] body = new byte[length];
        if (readFully(transport, body, timeout, deadline) < length)
        {
            Util.display(2, CLASS_NAME, "read", "Incomplete frame");
            return null;
        }

        SmAgentTliPacket packet = decode(body);
        if (packet != null)
        {
            status[0] = 0;
        }
        return packet;
    }

    /**
     * Decodes the bytes after N, or returns null when they do not form a packet.
     */
    private static SmAgentTliPacket decode(byte[] body)
    {
        ByteBuffer buffer = ByteBuffer.wrap(body);
        SmAgentTliPacket packet = new SmAgentTliPacket();
        packet.setType(buffer.getInt());
        int count = buffer.getInt();
        for (int i = 0; i < count; i++)
        {
            if (buffer.remaining() < 8)
            {
                Util.display(2, CLASS_NAME, "decode", "Truncated attribute " + i + " of " + count);
                return null;
            }
            int id = buffer.getInt();
            int len = buffer.getInt();
            if (len < 0 || len > buffer.remaining())
            {
                Util.display(2, CLASS_NAME, "decode", "Invalid length " + len + " of attribute " + id);
                return null;
            }
            byte[] value = new byte[len];
            buffer.get(value);
            packet.setAttribute(id, value);
        }
        return packet;
    }

    /**
     * Fills dest from the transport until it is full or the time is up.
     *
     * @return the number of bytes read.
     */
    private static int readFully(SmAgentTransport transport, byte[] dest, long timeout,
        long deadline) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(dest.length);
        int done = 0;
        while (done < dest.length)
        {
            long wait = timeout;
            if (timeout > 0)
            {
                wait = deadline - System.currentTimeMillis();
                if (wait <= 0)
                {
                    break;
                }
            }
            int n = transport.read(buffer, dest.length - done, wait);
            if (n <= 0)
            {
                break;
            }
            // The transport clears the buffer before each read, so the bytes start at index 0.
            System.arraycopy(buffer.array(), 0, dest, done, n);
            done += n;
        }
        return done;
    }
}
