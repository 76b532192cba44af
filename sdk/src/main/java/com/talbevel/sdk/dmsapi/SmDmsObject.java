package com.talbevel.sdk.dmsapi;

import com.talbevel.sdk.apiutil.SmApiConstants;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiObject;
import com.talbevel.sdk.apiutil.SmApiResult;
import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmObjId;
import com.talbevel.sdk.policyapi.SmRealm;
import com.talbevel.sdk.policyapi.SmUserDirectory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//
// This class represents an Object in a User Directory.
// This supports basic DMSAPI methods.  Specific DmsObject classes (e.g. SmDmsUser) extend this
// object and have specific member variables and methods.
//
public class SmDmsObject
{

   // class identifiers for Policy Store and stand-alone objects
   public final static int DMSOBJECT_CLASS_UNKNOWN      = 0;
   public final static int DMSOBJECT_CLASS_DIRECTORY    = 7;

   // class identifiers for DMS objects
   public final static int DMSOBJECT_CLASS_USER         = 1;
   public final static int DMSOBJECT_CLASS_GROUP        = 2;
   public final static int DMSOBJECT_CLASS_ROLE         = 4;
   public final static int DMSOBJECT_CLASS_ORGANIZATION = 5;

   // class variables that represent parameters to the DMSAPI
   protected SmApiSession  m_ApiSession     = null;
   protected SmRealm       m_Realm          = null;
   protected SmUserDirectory m_UserDirectory = null;
   protected SmDmsConfig   m_dmsConfig      = null;

   protected int           m_nClassId   = DMSOBJECT_CLASS_UNKNOWN;
   protected String        m_Dn         = "";
   protected String	   m_OrgDn	= "";
   /**
    * Attributes read from the directory, with lowercased keys. getAttribute reads only this table.
    */
   protected Hashtable     m_Attributes = new Hashtable(25);
   /**
    * Pending changes set locally. addObject and modifyObject send only these and merge them into
    * m_Attributes on success.
    */
   protected Hashtable     m_UpdatedAttributes = new Hashtable(25);

   // stores version information about the server
   protected int		m_Version    = 512;

   // for ActiveDirectory: sets up any necessary overrides
   protected boolean       m_bActiveDir = false;

   /** Constructor of a stand-alone DmsObject.  You must pass in all
           the parameters necessary to communicate with the DMSAPI. */
   protected SmDmsObject(int id, SmApiSession api, SmRealm realm, SmUserDirectory dir, SmDmsConfig config, String dn, String orgDn)
   {
      m_nClassId      = id;
      m_ApiSession    = api;
      m_Realm         = realm;
      m_UserDirectory = dir;
      m_dmsConfig     = config;
      m_Dn            = dn;
      // An empty organization DN defaults to "o=org"; a null one throws NullPointerException.
      if (orgDn.equals(""))
         m_OrgDn         = "o=org";
      else
         m_OrgDn         = orgDn;
   }

   /** Creates a new, stand-alone object of the type class ID. */
   public SmDmsObject newDmsObject(int newClassId, String newDn)
   {
      // The new object takes this object's DN as its organization DN, not this object's own
      // organization DN. Class IDs with no case here, including DMSOBJECT_CLASS_DIRECTORY, yield a
      // plain SmDmsObject carrying that ID.
      switch (newClassId)
      {
         case DMSOBJECT_CLASS_USER :
            return new SmDmsUser(m_ApiSession, m_Realm, m_UserDirectory, m_dmsConfig, newDn, getDn());
         case DMSOBJECT_CLASS_GROUP :
            return new SmDmsGroup(m_ApiSession, m_Realm, m_UserDirectory, m_dmsConfig, newDn, getDn());
         case DMSOBJECT_CLASS_ROLE:
            return new SmDmsRole(m_ApiSession, m_Realm, m_UserDirectory, m_dmsConfig, newDn, getDn());
         case DMSOBJECT_CLASS_ORGANIZATION:
            return new SmDmsOrganization(m_ApiSession, m_Realm, m_UserDirectory, m_dmsConfig, newDn, getDn());
      }
      // at this point return a default object of the class you asked for
      return new SmDmsObject(newClassId, m_ApiSession, m_Realm, m_UserDirectory, m_dmsConfig, newDn, getDn());
   }


   /** Returns the API Session object */
   public SmApiSession   getApiSession()
                            {
                               return m_ApiSession;
                            }

   /** Returns the Realm object */
   public SmRealm        getRealm()
                            {
                               return m_Realm;
                            }

   /** Returns the User Directory object */
   public SmUserDirectory  getUserDirectory()
                            {
                               return m_UserDirectory;
                            }

   /** Returns the Configuration object */
   public SmDmsConfig    getDmsConfig()
                            {
                               return m_dmsConfig;
                            }

   /** Returns the ClassID of this Object, a DMSOBJECT_* class identifier */
   public int            getClassId()
                            {
                               return m_nClassId;
                            }

   /** Sets the ClassID for this Object to be a new DMSOBJECT_* class identifier */
   public void           setClassId(int newClassId)
                            {
                               m_nClassId = newClassId;
                            }


   /** Returns the DN of this Object */
   public String 	getDn()
                            {
                               return m_Dn;
                            }

   // reset the DN - only used internally for simple renames
   protected void        setDn(String newDn)
                            {
                               // Local only; the next command sent through tunnel uses the new DN.
                               m_Dn = newDn;
                            }

   public String         getOrganizationDn()
                            {
                               return m_OrgDn;
                            }
   protected void        setOrganizationDn(String newDn)
                            {
                               m_OrgDn = newDn;
                            }



   /** Runs the command and collects the returned values as Strings */
   SmApiResult           getValues(SmApiConstants command, SmApiObject param, Vector values)
                            throws SmApiException
                            {
                               SmApiResult result;
                               Enumeration elements;

                               result = tunnel(command, param);
                               if (result.isSuccess())
                               {
                                  // Values are appended to the caller's vector only on success,
                                  // and the vector is not cleared first.
                                  elements = param.getProperties().elements();
                                  while (elements.hasMoreElements())
                                  {
                                    try {
                                       values.addElement(elements.nextElement().toString());
				    } catch (ClassCastException ex) {
				       ex.printStackTrace();
				     }
                                  }
                               }
                               return result;
                            }

   /** Returns the attribute key-value pairs on this object, as a Hashtable of name-value pairs */
   SmApiResult           getKeyValues(SmApiConstants command, SmApiObject param, Hashtable keyvals)
                            throws SmApiException
                            {
                               SmApiResult result;
                               Enumeration keys;
                               Enumeration elements;

                               result = tunnel(command, param);
                               if (result.isSuccess())
                               {
                                  // The caller's table is emptied only on success; after a failure
                                  // it keeps its old contents. Keys and values come from two
                                  // enumerations that must run in the same order.
                                  keyvals.clear();
                                  keys     = param.getProperties().keys();
                                  elements = param.getProperties().elements();
                                  while (elements.hasMoreElements())
                                  {
                                     keyvals.put(keys.nextElement(), elements.nextElement());
                                  }
                               }
                               return result;
                            }

   /** Returns the Hashtable of <attribute,value> pairs on this object.
    *      Call getObject() to read them remotely if already logged in */
   public Hashtable      getAttributes()
                            {
                               return m_Attributes;
                            }

   /** Sets the Hashtable of <attribute,value> pairs on this object.
    * This resets the value, but not the DmsObject contents - you still must call
    *      all update methods (e.g. modifyObject) to write remotely */
   public void           setAttributes(Hashtable newAttributes)
                            {
                               // The given table itself becomes the pending set, replacing any
                               // earlier pending changes. It is cleared after the next successful
                               // add or modify.
                               m_UpdatedAttributes = newAttributes;
                            }

   /** Resets all the attributes on this Object */
   public void		 clearAttributes()
                            {
                               // Only the read attributes are cleared; pending changes set through
                               // setAttribute stay.
                               m_Attributes.clear();
                            }

   /** Sets the value of one particular attribute.  This method is called by
   *      SmDmsUser and other SmDmsObject subclasses to populate attributes.
   *      Call modifyObject/addObject to insert values in the DMS */

   public void		setAttribute(String attributeName, Object value)
                           {
			      // Pending only: getAttribute keeps returning the old value until a successful
			      // add or modify merges this one. The name is stored as given and lowercased on
			      // merge.
			      m_UpdatedAttributes.put(attributeName, value);
			   }

   /** Returns the value of one particular attribute.  This method is called by
   *      SmDmsUser and other SmDmsObject subclasses to get attributes
   *      Call addObject/getObject to read values from the DMS into m_Attributes first*/
   public Object	getAttribute(String attributeName)
                           {
			      Object value = null;;
			      // The name is lowercased to match the keys stored by copyAttributes. A missing
			      // attribute yields "" rather than null, and a null name throws
			      // NullPointerException.
			      value = m_Attributes.get(attributeName.toLowerCase());
			      if (value == null)
				    return "";
			      return value;
			   }

   // copy the given attributes into m_Attributes
   public void           readAttributes(Hashtable sourceHash)
                            {
                               copyAttributes(sourceHash, m_Attributes);
                            }

   /** pack up each attribute value-key pair into the attrHash to write remotely */
   public void           writeAttributes(Hashtable targetHash)
                            {
                               // The target is cleared first, so it ends up holding exactly the
                               // read attributes.
                               copyAttributes(m_Attributes, targetHash);
                            }

   public void           writeUpdatedAttributes(Hashtable targetHash)
                            {
                               // The target is cleared first, so it ends up holding exactly the
                               // pending changes.
                               copyAttributes(m_UpdatedAttributes, targetHash);
                            }

   /** Returns the String representation of this Object - The DN */
   public String	 toString()
   {
      // you might override this to return the common name 	
      return getDn();
   }

   //
   // Standard DmsApiMethods
   //

   /** Retrieves the property values for this object in the DMS */
   public SmApiResult getObject()
                         throws SmApiException
                         {
                            SmApiResult result;
                            SmApiObject api = new SmApiObject();
                            api.setDn(getDn());
                            writeAttributes(api.getProperties());
                            // The current read attributes go out with the request. On success, the
                            // DN and the whole attribute table are replaced from the reply, so
                            // attributes absent from the reply are dropped.
                            result = tunnel(SmApiConstants.DMSAPI_CMD_GET_PROPERTIES, api);
                            if (result.isSuccess())
                            {
                               setDn(api.getDn());
                               readAttributes(api.getProperties());
                            }
                            return result;
                         }


   /** Retrieves the property values for this object in the DMS without Admin Check*/
   public SmApiResult getObjectNoAdminCheck()
                         throws SmApiException
                         {
                            SmApiResult result;
                            SmApiObject api = new SmApiObject();
                            api.setDn(getDn());
                            writeAttributes(api.getProperties());
                            result = tunnel(SmApiConstants.DMSAPI_CMD_GET_PROPERTIES_NO_ADMIN_CHECK, api);
                            if (result.isSuccess())
                            {
                               setDn(api.getDn());
                               readAttributes(api.getProperties());
                            }
                            return result;
                         }


   /** Retrieves the property values for this object in the DMS */
   public SmApiResult getObject(Vector names)
                         throws SmApiException
                         {
                            SmApiResult result;
                            SmApiObject api = new SmApiObject();
                            api.setDn(getDn());
                            writeAttributes(api.getProperties());
                            // The names vector is passed under "attrnames" alongside the read
                            // attributes.
                            api.setProperty("attrnames", names);
                            result = tunnel(SmApiConstants.DMSAPI_CMD_GET_PROPERTIES, api);
                            if (result.isSuccess())
                            {
                               setDn(api.getDn());
                               readAttributes(api.getProperties());
                            }
                            return result;
                         }


   /** Retrieves the property values for this object in the DMS without AdminCheck*/
   public SmApiResult getObjectNoAdminCheck(Vector names)
                         throws SmApiException
                         {
                            SmApiResult result;
                            SmApiObject api = new SmApiObject();
                            api.setDn(getDn());
                            writeAttributes(api.getProperties());
                            api.setProperty("attrnames", names);
                            result = tunnel(SmApiConstants.DMSAPI_CMD_GET_PROPERTIES_NO_ADMIN_CHECK, api);
                            if (result.isSuccess())
                            {
                               setDn(api.getDn());
                               readAttributes(api.getProperties());
                            }
                            return result;
                         }


   /** Adds a new object with a unique DN to the DMS */
   public SmApiResult addObject()
                         throws SmApiException
                         {
                            SmApiResult result;
                            SmApiObject api = new SmApiObject();

                            api.setDn(getDn());
                            // Only pending changes are sent. They become read attributes only if
                            // the call succeeds, so after a failure they stay pending for another
                            // try.
                            writeUpdatedAttributes(api.getProperties());
                            result = tunnel(SmApiConstants.DMSAPI_CMD_CREATE, api);
                            if (result.isSuccess())
                               updateLocalAttributes();
                            return result;
                         }


   /** Adds a new object with a unique DN to the DMS without AdminCheck*/
   public SmApiResult addObjectNoAdminCheck()
                         throws SmApiException
                         {
                            SmApiResult result;
                            SmApiObject api = new SmApiObject();

                            api.setDn(getDn());
                            writeUpdatedAttributes(api.getProperties());
                            result = tunnel(SmApiConstants.DMSAPI_CMD_CREATE_NO_ADMIN_CHECK, api);
                            if (result.isSuccess())
                               updateLocalAttributes();
                            return result;
                         }



   /** Deletes this object in the DMS */
   public SmApiResult deleteObject()
                         throws SmApiException
                         {
                            SmApiObject api = new SmApiObject();
                            api.setDn(getDn());
                            // The read attributes travel with the delete request; pending changes
                            // are neither sent nor cleared.
                            writeAttributes(api.getProperties());
                            return tunnel(SmApiConstants.DMSAPI_CMD_DELETE, api);
                         }


   /** Deletes this object in the DMS without AdminCheck*/
   public SmApiResult deleteObjectNoAdminCheck()
                         throws SmApiException
                         {
                            SmApiObject api = new SmApiObject();
                            api.setDn(getDn());
                            writeAttributes(api.getProperties());
                            return tunnel(SmApiConstants.DMSAPI_CMD_DELETE_NO_ADMIN_CHECK, api);
                         }


   /** Modifies this object in the DMS */
   public SmApiResult modifyObject() throws SmApiException
                         {
                            SmApiObject api = new SmApiObject();
                            api.setDn(getDn());
                            SmApiResult result;

                            // As in addObject, pending changes are merged only on success and are
                            // kept after a failure.
                            writeUpdatedAttributes(api.getProperties());
                            result = tunnel(SmApiConstants.DMSAPI_CMD_SET_PROPERTIES, api);
                            if (result.isSuccess())
                               updateLocalAttributes();
                            return result;
                         }


   /** Modifies this object in the DMS */
   public SmApiResult modifyObjectNoAdminCheck() throws SmApiException
                         {
                            SmApiObject api = new SmApiObject();
                            api.setDn(getDn());
                            SmApiResult result;

                            writeUpdatedAttributes(api.getProperties());
                            result = tunnel(SmApiConstants.DMSAPI_CMD_SET_PROPERTIES_NO_ADMIN_CHECK, api);
                            if (result.isSuccess())
                               updateLocalAttributes();
                            return result;
                         }

   /** Modifies this object Class in the DMS */
   public SmApiResult modifyObjectClass(Vector vclass) throws SmApiException
                         {
                            	SmApiObject api = new SmApiObject();
                            	api.setDn(getDn());
				// Object classes are sent as "objectclass0", "objectclass1" and so on, in vector
				// order. Each element must be a String or a ClassCastException is thrown, and an
				// empty vector sends none.
				for (int i=0; i<vclass.size(); i++)
				    api.setProperty("objectclass"+i,(String)vclass.elementAt(i));
                            	return tunnel(SmApiConstants.DMSAPI_CMD_SET_OBJECTCLASS, api);
                         }


   /** Modifies this object Class in the DMS without AdminCheck*/
   public SmApiResult modifyObjectClassNoAdminCheck(Vector vclass) throws SmApiException
                         {
                            	SmApiObject api = new SmApiObject();
                            	api.setDn(getDn());
				for (int i=0; i<vclass.size(); i++)
				    api.setProperty("objectclass"+i,(String)vclass.elementAt(i));
                            	return tunnel(SmApiConstants.DMSAPI_CMD_SET_OBJECTCLASS_NO_ADMIN_CHECK, api);
                         }


   /** Adds this object to a group with the specified Dn */
   public SmApiResult addToGroup(SmDmsGroup group)
                         throws SmApiException
                         {
                            SmApiObject api;

                            api = new SmApiObject();
                            // No DN is set here; tunnel adds this object's DN, and the group is
                            // named only by its DN.
                            api.setProperty(SmApiConstants.DMSAPI_KEY_GROUP, group.getDn());
                            return tunnel(SmApiConstants.DMSAPI_CMD_ADD_TO_GROUP, api);
                         }

   /** Adds this object to a group with the specified Dn without AdminCheck*/
   public SmApiResult addToGroupNoAdminCheck(SmDmsGroup group)
                         throws SmApiException
                         {
                            SmApiObject api;

                            api = new SmApiObject();
                            api.setProperty(SmApiConstants.DMSAPI_KEY_GROUP, group.getDn());
                            return tunnel(SmApiConstants.DMSAPI_CMD_ADD_TO_GROUP_NO_ADMIN_CHECK, api);
                         }


   /** Removes this object from a group with the specified Dn */
   public SmApiResult removeFromGroup(SmDmsGroup group)
                         throws SmApiException
                         {
                            SmApiObject api;

                            api = new SmApiObject();
                            api.setProperty(SmApiConstants.DMSAPI_KEY_GROUP, group.getDn());
                            return tunnel(SmApiConstants.DMSAPI_CMD_REMOVE_FROM_GROUP, api);
                         }


   /** Removes this object from a group with the specified Dn without AdminCheck*/
   public SmApiResult removeFromGroupNoAdminCheck(SmDmsGroup group)
                         throws SmApiException
                         {
                            SmApiObject api;

                            api = new SmApiObject();
                            api.setProperty(SmApiConstants.DMSAPI_KEY_GROUP, group.getDn());
                            return tunnel(SmApiConstants.DMSAPI_CMD_REMOVE_FROM_GROUP_NO_ADMIN_CHECK, api);
                         }


   /** Returns a Vector of group DNs this object is in */
   public SmApiResult getGroups(Vector groups, boolean recursive)
                         throws SmApiException
                         {
                            SmApiResult result;
                            SmApiObject api;
                            Enumeration elements;

                            api = new SmApiObject();
                            // The value of recursive is sent under the recursive key. Every returned
                            // property value is appended as a String, and groups is not cleared
                            // first.
                            api.setProperty(SmApiConstants.DMSAPI_KEY_RECURSIVE, new Boolean(recursive));
                            result = tunnel(SmApiConstants.DMSAPI_CMD_GET_GROUPS, api);
                            if (!result.isSuccess())
                               return result;

                            // iterate through return values and set them -- query for group DNs
                            elements = api.getProperties().elements();
                            while (elements.hasMoreElements())
                            {
                               groups.addElement(elements.nextElement().toString());
                            }

                            return result;

                         }

   /** Returns a Vector of group DNs this object is in, without adminCheck */
   public SmApiResult getGroupsNoAdminCheck(Vector groups, boolean recursive)
                         throws SmApiException
                         {
                            SmApiResult result;
                            SmApiObject api;
                            Enumeration elements;

                            api = new SmApiObject();
                            api.setProperty(SmApiConstants.DMSAPI_KEY_RECURSIVE, new Boolean(recursive));
                            result = tunnel(SmApiConstants.DMSAPI_CMD_GET_GROUPS_NO_ADMIN_CHECK, api);
                            if (!result.isSuccess())
                               return result;

                            // iterate through return values and set them -- query for group DNs
                            elements = api.getProperties().elements();
                            while (elements.hasMoreElements())
                            {
                               groups.addElement(elements.nextElement().toString());
                            }

                            return result;

                         }



   /** Returns a Vector of SmDmsObjects of this object is in */
   public SmApiResult getGroups(SmDmsCursor cursor, Vector attrNames, Vector groups, boolean recursive, int direction)
                         throws SmApiException
                         {
                            SmApiResult result = SmApiResult.CLIENT_SUCCESS;
                            SmApiObject api;
                            Hashtable hash = new Hashtable();

			    // Direction 1 moves one block forward, 2 one block back and 3 keeps the offset;
			    // anything else restarts at offset 1. With offset 26 and block size 25, direction
			    // 1 gives 51 and direction 2 gives 1.
			    if (cursor != null) {
				switch (direction)
				{
				   case 1: // next block
					   cursor.setOffset(cursor.getOffset() + cursor.getBlockSize());
					   break;
				   case 2: // previous block
					   cursor.setOffset(cursor.getOffset() - cursor.getBlockSize());
					   break;
				   case 3: // current block
					   cursor.setOffset(cursor.getOffset());
					   break;
				   default:
					   cursor.setOffset(1);
					   break;
				}
			    }

                            // The cursor is written into the request table only after its offset
                            // is moved, so the moved offset is what gets written.
                            if (cursor != null)
					cursor.writeProperties(hash);
                            api = new SmApiObject(hash);
                            api.setProperty("attrnames", attrNames);
                            api.setProperty(SmApiConstants.DMSAPI_KEY_RECURSIVE, new Boolean(recursive));

			    // offset lies past the known total size: nothing left to fetch
                            if (cursor != null	 &&
				cursor.getTotalSize() >= 0 &&
				cursor.getTotalSize() < cursor.getOffset()) {

				// No call is made, so the method reports CLIENT_SUCCESS with an empty page. For
				// example, a total of 40 and an offset of 51 land here.
				cursor.setResultSize(0);
			    } else {
                               // A negative total size means the total is not known, so the server
                               // is always queried.
                               result = tunnel(SmApiConstants.DMSAPI_CMD_GET_GROUPS, api);
                               if (!result.isSuccess())
                                  return result;
                           }

			    // The cursor is refreshed from the properties after the call. When the call was
			    // skipped, it reads the properties of the unsent request.
			    if (cursor != null)
				cursor.readProperties(api.getProperties());

                            // iterate through return values and set them -- query for group DNs
                            Enumeration elements = api.getProperties().elements();

			    // Children are looked up as "object#0", "object#1" and so on, one index per
			    // property, so the number of probes equals the number of properties. Indexes with
			    // no child are skipped. Results are appended to groups, which is not cleared.
			    int i = 0;
                            while (elements.hasMoreElements())
                            {

                               SmApiObject child;
                               child = (SmApiObject)hash.get("object#"+i++);
			       if (child != null)
			       {
				String childDn = child.getDn();
                                // Each child becomes the subclass matching its class ID and takes
                                // this object's DN as its organization DN. Its properties are
                                // stored as pending updates, not as read attributes.
                                SmDmsObject newobj = newDmsObject(child.getClassId(), childDn);
                                newobj.setDn(childDn);
                                newobj.setAttributes(child.getProperties());
                                groups.addElement(newobj);
			       }
                               elements.nextElement();
                            }

                            return result;

                         }

   /** Returns a Vector of SmDmsObjects of this object is in without AdminCheck*/
   public SmApiResult getGroupsNoAdminCheck(SmDmsCursor cursor, Vector attrNames, Vector groups, boolean recursive, int direction)
                         throws SmApiException
                         {
                            SmApiResult result = SmApiResult.CLIENT_SUCCESS;
                            SmApiObject api;
                            Hashtable hash = new Hashtable();

			    if (cursor != null) {
				switch (direction)
				{
				   case 1: // next block
					   cursor.setOffset(cursor.getOffset() + cursor.getBlockSize());
					   break;
				   case 2: // previous block
					   cursor.setOffset(cursor.getOffset() - cursor.getBlockSize());
					   break;
				   case 3: // current block
					   cursor.setOffset(cursor.getOffset());
					   break;
				   default:
					   cursor.setOffset(1);
					   break;
				}
			    }

                            if (cursor != null)
					cursor.writeProperties(hash);
                            api = new SmApiObject(hash);
                            api.setProperty("attrnames", attrNames);
                            api.setProperty(SmApiConstants.DMSAPI_KEY_RECURSIVE, new Boolean(recursive));

			    // offset lies past the known total size: nothing left to fetch
                            if (cursor != null	 &&
				cursor.getTotalSize() >= 0 &&
				cursor.getTotalSize() < cursor.getOffset()) {

				cursor.setResultSize(0);
			    } else {
                               result = tunnel(SmApiConstants.DMSAPI_CMD_GET_GROUPS_NO_ADMIN_CHECK, api);
                               if (!result.isSuccess())
                                  return result;
                           }

			    if (cursor != null)
				cursor.readProperties(api.getProperties());

                            // iterate through return values and set them -- query for group DNs
                            Enumeration elements = api.getProperties().elements();

			    int i = 0;
                            while (elements.hasMoreElements())
                            {

                               SmApiObject child;
                               child = (SmApiObject)hash.get("object#"+i++);
			       if (child != null)
			       {
				String childDn = child.getDn();
                                SmDmsObject newobj = newDmsObject(child.getClassId(), childDn);
                                newobj.setDn(childDn);
                                newobj.setAttributes(child.getProperties());
                                groups.addElement(newobj);
			       }
                               elements.nextElement();
                            }

                            return result;

                         }




   //////////////////////////////////////////
   // Utility Methods

   /** Returns the server version */
   public int getVersion() {
		return m_Version;
   }
   void setVersion(int version) {
	m_Version = version;
   }

   /** If a Dms Object is an ActiveDirectory object, special settings take place */
   public boolean isActiveDir() {
		return m_bActiveDir;
   }
   /** Sets a Dms Object to be an ActiveDirectory object, so special settings to take place
    * Don't use this - it's deprecated */
    @Deprecated
    public void setActiveDir() {
	// Nothing in this class turns the flag off again.
	m_bActiveDir = true;
    }

   //
   // PROTECTED methods
   //
   protected void      copyAttributes(Hashtable srcHash, Hashtable dstHash)
                          {
                            // Replaces the contents of dstHash with srcHash, lowercasing String
                            // keys so that getAttribute's lowercased lookup finds them. Keys that
                            // differ only in case collapse into one entry, and the one enumerated
                            // last wins: "Mail" and "mail" leave a single "mail". Non-String keys
                            // are copied unchanged.
                            Enumeration keys, values;

                            // Clearing comes first, so passing the same table as source and
                            // destination leaves it empty, and an empty source always yields an
                            // empty destination.
                            dstHash.clear();
                            if (srcHash.size() < 1)
                                 return;

                            keys   = srcHash.keys();
                            values = srcHash.elements();
                            // Keys and values are read from two enumerations in step. This relies
                            // on Hashtable returning both in the same order, and the source must
                            // not change while copying.
                            while (values.hasMoreElements())
                            {
                               Object key = keys.nextElement();
                               if (key instanceof String) {
				  key = ((String) key).toLowerCase();
				}
                               dstHash.put(key, values.nextElement());
                            }

                         }

    /**
     * Merges pending changes into the read attributes, lowercasing String keys, then empties the
     * pending table. Because setAttributes stores the caller's table itself, that caller's table
     * is emptied too.
     */
    protected void      updateLocalAttributes()
                          {
                            Enumeration keys, values;

                            keys   = m_UpdatedAttributes.keys();
                            values = m_UpdatedAttributes.elements();
                            while (values.hasMoreElements())
                            {
                               Object key = keys.nextElement();
                               if (key instanceof String) {
				  key = ((String) key).toLowerCase();
				}
                               m_Attributes.put(key, values.nextElement());
                            }

                            m_UpdatedAttributes.clear();
                         }


   /**
    * Every command goes through here. The realm, directory, DN, organization DN, class ID and
    * password attribute are stamped on the request from this object's state, whatever the caller
    * already put there. A null realm, directory, config or session throws NullPointerException.
    */
   protected SmApiResult tunnel(SmApiConstants command, SmApiObject param)
                            throws SmApiException
                            {
                               param.setRealmOid(m_Realm.getOid().getOidString());
                               // When the directory holds only the null object ID, its name is
                               // sent in the directory OID slot instead.
                               if (m_UserDirectory.getOid().getOidString().equals(SmObjId.SmNullOid.getOidString()))
                                  param.setDirOid(m_UserDirectory.getName());
                               else
                                  param.setDirOid(m_UserDirectory.getOid().getOidString());
                               	// This overwrites any DN the caller set, so every request names
                               	// this object's current DN.
                               	param.setDn(getDn());
                               param.setOrganizationDn(getOrganizationDn());
                               param.setClassId(getClassId());
                               param.setPasswordAttr(m_UserDirectory.getPasswordAttr());
                               m_dmsConfig.encodeCommand(param);
                               return m_ApiSession.getApiConnection().execute(m_ApiSession.getSessionSpec(), command, param);
                            }


}
