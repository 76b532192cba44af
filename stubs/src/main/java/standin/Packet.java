// Stand-in for the Policy Server: one frame of the wire format, read and written with its own code.
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A request or reply: int32 length, int32 type, int32 count, then count times
 * { int32 id, int32 len, len bytes }. Attributes keep their order; ids may repeat.
 */
public class Packet
{
    private int m_type;
    private final List<Integer> m_ids = new ArrayList<Integer>();
    private final List<byte[]> m_values = new ArrayList<byte[]>();

    public Packet(int type)
    {
        m_type = type;
    }

    public int getType()
    {
        return m_type;
    }

    public void setType(int type)
    {
        m_type = type;
    }

    public int size()
    {
        return m_ids.size();
    }

    public int getId(int i)
    {
        return m_ids.get(i);
    }

    public byte[] getValue(int i)
    {
        return m_values.get(i);
    }

    /** Adds an attribute; a null value is not added. */
    public Packet add(int id, byte[] value)
    {
        if (value != null)
        {
            m_ids.add(id);
            m_values.add(value);
        }
        return this;
    }

    /** Adds a UTF-8 text attribute; a null value is not added. */
    public Packet addText(int id, String value)
    {
        return add(id, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a 4-byte big-endian integer attribute. */
    public Packet addInt(int id, int value)
    {
        return add(id, ByteBuffer.allocate(4).putInt(value).array());
    }

    /** First value with this id, or null. */
    public byte[] get(int id)
    {
        int i = m_ids.indexOf(id);
        return i < 0 ? null : m_values.get(i);
    }

    /** First value with this id as UTF-8 text, or null. */
    public String getText(int id)
    {
        return text(get(id));
    }

    public static String text(byte[] value)
    {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** A 4-byte big-endian integer, or the default when the value is absent or short. */
    public static int int4(byte[] value, int def)
    {
        return value == null || value.length < 4 ? def : ByteBuffer.wrap(value).getInt();
    }

    /** Reads one frame; null at the end of the stream. */
    public static Packet read(DataInputStream in) throws IOException
    {
        int length;
        try
        {
            length = in.readInt();
        }
        catch (EOFException e)
        {
            return null;
        }
        if (length < 8)
        {
            throw new IOException("bad frame length " + length);
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        try
        {
            ByteBuffer buffer = ByteBuffer.wrap(frame);
            Packet packet = new Packet(buffer.getInt());
            int count = buffer.getInt();
            for (int i = 0; i < count; i++)
            {
                int id = buffer.getInt();
                byte[] value = new byte[buffer.getInt()];
                buffer.get(value);
                packet.add(id, value);
            }
            return packet;
        }
        catch (BufferUnderflowException | NegativeArraySizeException e)
        {
            throw new IOException("malformed frame", e);
        }
    }

    /** Writes this frame and flushes. */
    public void write(OutputStream out) throws IOException
    {
        int length = 8;
        for (byte[] value : m_values)
        {
            length += 8 + value.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(4 + length);
        buffer.putInt(length).putInt(m_type).putInt(m_ids.size());
        for (int i = 0; i < m_ids.size(); i++)
        {
            buffer.putInt(m_ids.get(i)).putInt(m_values.get(i).length).put(m_values.get(i));
        }
        out.write(buffer.array());
        out.flush();
    }
}
