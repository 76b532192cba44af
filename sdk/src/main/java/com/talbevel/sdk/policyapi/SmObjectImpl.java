package com.talbevel.sdk.policyapi;

import java.util.Hashtable;

//
// Title / Description:
//	    SmObject is the container for common attributes used by all Siteminder
//		policy domain objects
//

abstract public class SmObjectImpl implements SmObject
{
    /**
     * Key under which writeProperties stores the class name and readProperties reads it back.
     */
    public static final String PropObjectClassName = "ObjectClassName";

    /* name of the object class */
    protected String m_szClassName = "SmObject";
    /*	unique identification of the object   */
    protected SmObjId m_Oid = SmObjId.NULL_OID;
    /*	display name of the object     */
    protected String m_szName = "";
    protected String m_szDesc = "";

    /**
     * Separators are used only when a property arrives as one string instead of an array or
     * Hashtable. For example, "a, b" splits into {"a", "b"}.
     */
    protected static final String SEPARATOR_COMMA_SPACE = ", ";
    protected static final String SEPARATOR_EQUALS = "=";

    public SmObjectImpl ()
    {
    }

    public SmObjectImpl (String className, String name)
    {
        setObjectClassname (className);
        setName (name);
    }

    public SmObjectImpl (String className, String name, String desc)
    {
        this (className, name);
        setDescription (desc);
    }

    /**
     * Gets the object class name.
     *
     * @return object class name
     */
    public String getObjectClassname ()
    {
        return m_szClassName;
    }

    /**
     * Sets the object class name.
     *
     * @param objectClassname object class name
     */
    public void setObjectClassname (String objectClassname)
    {
        m_szClassName = objectClassname;
    }

    /**
     * Gets the unique identification for the SiteMinder object.
     *
     * @return unique resource identification for this SiteMinder object
     */

    public SmObjId getOid ()
    {
        return m_Oid;
    }

    /**
     * Sets the unique resource identification for the SiteMinder object.
     *
     * @param okey
     */

    public void setOid (SmObjId okey)
    {
        m_Oid = okey;
    }

    /**
     * Sets the unique resource identification for the SiteMinder object
     *
     * @param okey SmObjId, or any object that implements the toString() method
     */

    public void setOid (Object okey)
    {
        // The argument's toString() is parsed as an Oid, so a null argument throws
        // NullPointerException.
        m_Oid = SmObjId.valueOf (okey.toString ());
    }

    /**
     * Gets the name of the object as it is displayed.
     *
     * @return name of this object.
     */

    public String getName ()
    {
        return m_szName;
    }

    /**
     * Sets the name of this object.
     *
     * @param name new name for this object
     */
    public void setName (String name)
    {
        m_szName = name;
    }

    /**
     * Gets the object description used for display.
     *
     * @return description for this object.
     */
    public String getDescription ()
    {
        return m_szDesc;
    }

    /**
     * Sets the object description.
     *
     * @param desc description for this object.
     */
    public void setDescription (String desc)
    {
        m_szDesc = desc;
    }

    /**
     * Determines if this object is writeable.
     *
     * @return true if the object is writeable
     */
    public boolean isWriteable ()
    {
        return true;
    }

    /**
     * Determines if this object is domain object.
     *
     * @return true if domain based object
     */
    public boolean isDomainObject ()
    {
        return false;
    }

    /**
     * Returns the display name for the SiteMinder object.
     *
     * @return object name
     */

    public String toString ()
    {
        return getName ();
    }

    /**
     * Writes the properties of this object into the hashtable.
     *
     * @param h hashtable to dump properties into
     */
    public void writeProperties (Hashtable h)
    {
        if (h == null)
            return;
        // Clearing first leaves only this object's properties in the table. Subclasses add their
        // own keys after calling this.
        h.clear ();

        String oid = getOid ().toString ();
        // A null Oid is written by leaving out the "Oid" key. readProperties then turns the
        // missing key back into NULL_OID.
        if (oid.compareTo (SmObjId.NULL_OID.toString ()) == 0)
            oid = null;

        if (oid != null)
            h.put ("Oid", oid);

        // Hashtable rejects null values, so optional fields are put only when set.
        if (getName () != null)
            h.put ("Name", getName ());
        // This put is unconditional, so the class name must not be null here or Hashtable throws
        // NullPointerException.
        h.put (PropObjectClassName, getObjectClassname ());
        if (getDescription () != null)
            h.put ("Desc", getDescription ());
    }

    /**
     * Writes the object class name and the values of the attributes named
     * in the <code>attrList[]</code> parameter into the passed in Hashtable.
     * Attributes without a value are skipped.
     *
     * @param h hashtable containing the necessary attributes
     * @param attrList array of attribute names
     * @see SmObject
     */
    public void writeSearchProperties (Hashtable h, String[] attrList)
    {
        if (h == null)
            return;
        if (attrList == null)
            return;

        // writeProperties clears its argument, so it fills a scratch table. That way subclass
        // properties can be selected too.
        Hashtable hTemp = new Hashtable ();
        writeProperties (hTemp); // get the props of this object

        h.clear ();

        String objectType = (String) hTemp.get (PropObjectClassName);
        if (objectType != null)
            h.put (PropObjectClassName, objectType);

        // build list of relevant attributes
        for (int i = 0; i < attrList.length; i++) {
            String t = attrList[i];
            if (t == null)
                continue;
            // Names this object does not hold are skipped. A name listed twice just writes the
            // same value again.
            if (hTemp.get (t) == null)
                continue;
            h.put (t, hTemp.get (t));
        }
    }

    /**
     * Reads the key/values pair of a properties hashtable and sets the
     * instance variables of the local attribute (name/value-type).
     *
     * @param h Hashtable of the properties value to read
     */
    public void readProperties (Hashtable h)
    {
        if (h == null)
            return;
        // A missing Oid becomes NULL_OID, while a missing name, description or class name becomes
        // null and replaces the current value.
        setOid (getObjIdProp (h, "Oid"));
        setName (getStringProp (h, "Name"));
        setDescription (getStringProp (h, "Desc"));
        setObjectClassname (getStringProp (h, PropObjectClassName));
    }

    /**
     * Instantiates an instance of SmObject based on the ObjId. The
     * ObjId is used to initialize the OID of the instantiated object.
     *
     * @return SmObject instantiated by this method
     * @param oid object identifier
     */
    public static SmObject newObject (String oid)
    {
        if (oid == null)
            return null;

        try {
            SmObjId obj = SmObjId.valueOf (oid);
            // The class name comes from the Oid and is looked up in this package, so it needs a
            // public no-argument constructor.
            String objclass = SmObjId.getObjectClass (oid);
            Class o = Class.forName
                ("com.talbevel.sdk.policyapi."+objclass);
            // Classes outside the SmObject hierarchy are refused, so the cast below cannot fail.
            if (!Class.forName("com.talbevel.sdk.policyapi.SmObject").
                isAssignableFrom (o)) {
                return null;
            }
            SmObject smobj = (SmObject) o.newInstance ();
            smobj.setOid(obj);
            return smobj;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns a SmObjId mapped from the Hastable.
     *
     * @param props hastable containing properties
     * @param name attribute name
     * @return SmObjId for associated with key
     */
    protected SmObjId getObjIdProp (Hashtable props, String name)
    {
        if (props == null || name == null)
            return null;
        Object o = props.get (name);
        // A missing key gives NULL_OID, not null. Null is returned only when props or name is
        // null.
        if (o == null)
            return SmObjId.NULL_OID;
        return SmObjId.valueOf (o.toString ());
    }

    /**
     * Gets Boolean value from properies.
     *
     * @param props hastable containing properties
     * @param name attribute name
     * @return Boolean for associated with key
     */
    protected Boolean getBooleanProp (Hashtable props, String name)
    {
        if (props == null || name == null)
            return null;
        Object o = props.get (name);
        if (o == null)
            return null;
        String b = o.toString ();
        // "1" and "0" are mapped directly. Other text is true only for "true" ignoring case, so
        // "yes" gives FALSE.
        if (b.equals ("1"))
            return Boolean.TRUE;
        else if (b.equals ("0"))
            return Boolean.FALSE;
        return new Boolean (b);
    }

    /**
     * Gets Integer value from properies.
     *
     * @param props hastable containing properties
     * @param name attribute name
     * @return Integer for associated with key
     */
    protected Integer getIntegerProp (Hashtable props, String name)
    {
        if (props == null || name == null)
            return null;
        Object o = props.get (name);
        if (o == null || o.toString ().length () == 0)
            return null;
        // Non-numeric text throws NumberFormatException. An empty string returns null instead.
        return new Integer (o.toString ());
    }

    /**
     * Gets Integer from a float value in properties.
     *
     * @param props hastable containing properties
     * @param name attribute name
     * @return Integer for associated with key
     */
    protected Integer getIntOfFloatProp (Hashtable props, String name)
    {
        // Unlike the other getters, null props or name gives -1, while a missing or empty value
        // gives null.
        if (props == null || name == null)
            return Integer.valueOf (-1);
        Object o = props.get (name);
        if (o == null || o.toString ().length () == 0)
            return null;
        // The fraction is truncated toward zero, so "2.9" gives 2 and "-2.9" gives -2. Values
        // beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE.
        return new Integer (new Double (o.toString ()).intValue ());
    }

    /**
     * Gets int value from properies.
     *
     * @param props hastable containing properties
     * @param name attribute name
     * @return int for associated with key
     */
    protected int getIntProp (Hashtable props, String name)
    {
        // -1 stands for both absent input and a missing key, so a stored -1 cannot be told apart
        // from them.
        if (props == null || name == null)
            return -1;
        Integer i = getIntegerProp (props, name);
        if (i == null)
            return -1;
        return i.intValue ();
    }

    /**
     * Gets boolean value from properies.
     *
     * @param props hastable containing properties
     * @param name attribute name
     * @return boolean for associated with key
     */
    protected boolean getBoolProp (Hashtable props, String name)
    {
        if (props == null || name == null)
            return false;
        // A missing key reads as false.
        Boolean b = getBooleanProp (props, name);
        if (b == null)
            return false;
        return b.booleanValue ();
    }

    /**
     * Gets String value from properies.
     *
     * @param props hastable containing properties
     * @param name attribute name
     * @return String for associated with key, null if missing.
     */
    protected String getStringProp (Hashtable props, String name)
    {
        if (props == null || name == null)
            return null;
        Object o = props.get (name);
        if (o == null)
            return null;
        return o.toString ();
    }

    /**
     * Gets String array value from properies.
     *
     * @param props hastable containing properties
     * @param name attribute name
     * @return String[] for associated with key, null if missing.
     */
    protected String[] getStringArrayProp(Hashtable props, String name)
    {
        if (props == null || name == null)
            return null;

        Object o = props.get(name);

        if (o == null)
            return null;

        if (o instanceof String[]) {
            String[] tmp = (String[])o;
            // Returns a copy, so callers cannot alter the array held in the table.
            String[] strings = new String[tmp.length];
            System.arraycopy(tmp, 0, strings, 0, tmp.length);
            return strings;
        }

        // The split is on exactly ", ", so "a,b" stays one element. An empty string yields one
        // empty element.
        return o.toString().split(SEPARATOR_COMMA_SPACE);
    }

    /**
     * Gets integer array value from properies.
     *
     * @param props hastable containing properties
     * @param name attribute name
     * @return int[] for associated with key, null if missing.
     */
    protected int[] getIntArrayProp(Hashtable props, String name)
    {
        if (props == null || name == null)
            return null;

        Object o = props.get(name);

        if (o == null)
            return null;

        if (o instanceof int[]) {
            int[] tmp = (int[])o;
            int[] ints = new int[tmp.length];
            System.arraycopy(tmp, 0, ints, 0, tmp.length);
            return ints;
        }

        String[] tmp = o.toString().split(SEPARATOR_COMMA_SPACE);
        int[] ints = new int[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            // Each element is trimmed. Non-numeric or empty elements throw NumberFormatException.
            ints[i] = Integer.parseInt(tmp[i].trim());
        }
        return ints;
    }

    /**
     * Fetches a hashtable property based on 'name'
     *
     * @param h hashtable containing properties
     * @param name attribute name
     * @return hashtable for associated with key
     */
    protected Hashtable getHashtableProp (Hashtable h, String name)
    {
        if (h == null || name == null)
            return null;
        Object o = h.get (name);
        // Blank strings are treated the same as a missing key.
        if (o == null || o.toString ().trim ().equals (""))
            return null;

        if (o instanceof Hashtable) {
            Hashtable tab = new Hashtable();
            // Shallow copy: the keys and values themselves are shared with the original.
            tab.putAll((Hashtable)o);
            return tab;
        }

        Hashtable tab = new Hashtable();
        String[] sa = o.toString().trim().split(SEPARATOR_COMMA_SPACE);
        for (int i = 0; i < sa.length; i++) {
            // Limit 2 keeps later '=' in the value, so "k=a=b" maps k to "a=b". Each entry must
            // contain '=' or attr[1] throws. Later duplicate keys win.
            String[] attr = sa[i].split(SEPARATOR_EQUALS, 2);
            tab.put(attr[0], attr[1]);
        }
        return tab;
    }
}
