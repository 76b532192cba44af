package talbevel.siteminder.javaagent;

/**
 * One attribute of a legacy AttributeList: an id, a time to live, flags, an optional OID and the
 * raw value.
 */
public class Attribute
{
    public int id;
    public int ttl;
    public int flags;
    public String oid;
    public byte[] value;

    public Attribute( int id, int ttl, int flags, String oid, byte[] value )
    {
        this.id = id;
        this.ttl = ttl;
        this.flags = flags;
        this.oid = oid;
        this.value = value;
    }
}
