package talbevel.siteminder.javaagent;

/**
 * The realm that protects a resource, as filled by isProtected and passed back into the later
 * calls.
 */
public class RealmDef
{
    public String name;
    public String oid;
    public String domOid;
    public int credentials;
    public String formLocation;
}
