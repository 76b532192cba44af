package talbevel.siteminder.javaagent;

/**
 * A holder of bytes, such as a certificate or its hash.
 */
public class BinaryBuffer
{
    public byte[] buff;
}
