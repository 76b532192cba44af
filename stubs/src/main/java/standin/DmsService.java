// Stand-in for the Policy Server: the DMS and policy commands that the SDK sends through the tunnel.
package standin;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves tunnel library "smdmsapi": the function names the command, the parameter is the session
 * spec of an administrator login, the data is a {@link DmsObject}. The reply is a line
 * "status N" (0 success, -1 failure), a line "message V" (URL-encoded) and, on success, the reply
 * object's lines. Directories are {@code userdir} records (oid, passwordattr, root, admin=...);
 * entries are {@code user}, {@code group}, {@code role} and {@code org} records named by DN, each
 * with directory=; groups list their members as member=. A command whose name ends in
 * "NoAdminCheck" skips the check that the session's administrator manages the directory.
 */
public class DmsService
{
    private static final String LIBRARY = "smdmsapi";
    private static final String NO_ADMIN_CHECK = "NoAdminCheck";
    /** Record kinds by DMS class id (1 user, 2 group, 4 role, 5 organization). */
    private static final String[] KINDS = {null, "user", "group", null, "role", "org"};
    /** Keys of an entry record that are not directory attributes. */
    private static final List<String> HIDDEN = Arrays.asList("password", "directory", "pwchanged", "lastlogin", "disabled");
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static byte[] execute(PolicyServerStandIn server, String library, String function,
                                 String parameter, byte[] data)
    {
        if (!LIBRARY.equals(library) || function == null || data == null)
        {
            return null;
        }
        DmsObject request = DmsObject.parse(new String(data, StandardCharsets.UTF_8));
        DmsObject reply = new DmsObject();
        String error;
        synchronized (server.getData())
        {
            error = run(server, function, parameter, request, reply);
        }
        StringBuilder text = new StringBuilder("status " + (error == null ? 0 : -1) + "\nmessage "
                                               + DmsObject.encode(error == null ? "" : error) + "\n");
        if (error == null)
        {
            reply.write(text);
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Runs one command; returns null on success, else the reason. */
    private static String run(PolicyServerStandIn server, String function, String spec, DmsObject in, DmsObject out)
    {
        Data data = server.getData();
        String admin = server.adminForSessionSpec(spec);
        if (admin == null)
        {
            return "No valid administrator session";
        }
        boolean check = !function.endsWith(NO_ADMIN_CHECK);
        String command = check ? function : function.substring(0, function.length() - NO_ADMIN_CHECK.length());
        if (command.equals("GetAdminUserDirs"))
        {
            List<String> names = new ArrayList<String>();
            for (Record dir : data.all("userdir"))
            {
                if (manages(data, in.string("Name"), dir))
                {
                    names.add(dir.name());
                }
            }
            out.props.put("UserDirs", names);
            return null;
        }
        Record dir = command.equals("GetUserDirectory") ? data.get("userdir", in.string("Name")) : directory(data, in.dir);
        if (dir == null)
        {
            return "No such user directory";
        }
        if (command.equals("GetUserDirectory"))
        {
            out.props.put("Oid", dir.get("oid"));
            out.props.put("Name", dir.name());
            out.props.put("ObjectClassName", "UserDirectory");
            out.props.put("PasswordAttr", dir.get("passwordattr"));
            return null;
        }
        if (check && !manages(data, admin, dir))
        {
            return "Administrator " + admin + " does not manage directory " + dir.name();
        }
        if (command.equals("GetDirectoryContext"))
        {
            for (Record realm : data.all("realm"))
            {
                if (dir.name().equals(realm.get("directory")))
                {
                    out.realm = realm.get("oid");
                    out.dn = dir.get("root");
                    return null;
                }
            }
            return "No realm uses directory " + dir.name();
        }
        if (command.equals("Create"))
        {
            return create(data, dir, in);
        }
        String kind = kind(data, dir, in.dn);
        Record entry = kind == null ? null : data.get(kind, in.dn);
        if (entry == null)
        {
            return "No entry " + in.dn + " in directory " + dir.name();
        }
        out.dn = entry.name();
        switch (command)
        {
            case "GetProperties":
                attributes(entry, in.list("attrnames"), out);
                return null;
            case "SetProperties":
                setAttributes(entry, in);
                return null;
            case "Delete":
                data.remove(kind, entry.name());
                for (Record group : data.all("group"))
                {
                    group.removeValue("member", entry.name());
                }
                return null;
            case "SetObjectClass":
                entry.set("objectclass", null);
                for (int i = 0; in.string("objectclass" + i) != null; i++)
                {
                    entry.add("objectclass", in.string("objectclass" + i));
                }
                return null;
            case "AddToGroup":
            case "RemoveFromGroup":
                return membership(data, dir, entry, in.string("group"), command.equals("AddToGroup"));
            case "GetGroups":
                groups(data, dir, entry, in, out);
                return null;
            case "ChangePassword":
                return changePassword(entry, kind, in);
            case "GetUserPWState":
                out.props.put("lastpwchangetime", millis(entry.get("pwchanged")));
                out.props.put("lastlogintime", millis(entry.get("lastlogin")));
                out.props.put("disabledtime", millis(entry.get("disabled")));
                return null;
            default:
                return "Unknown command " + function;
        }
    }

    /** True when the admin exists and the directory names it, or it names the directory. */
    private static boolean manages(Data data, String admin, Record dir)
    {
        Record record = data.get("admin", admin);
        return record != null && (dir.getAll("admin").contains(admin) || record.getAll("directory").contains(dir.name()));
    }

    /** A directory by name or OID. */
    private static Record directory(Data data, String nameOrOid)
    {
        for (Record dir : data.all("userdir"))
        {
            if (nameOrOid != null && nameOrOid.equals(dir.get("oid")))
            {
                return dir;
            }
        }
        return data.get("userdir", nameOrOid);
    }

    /** The record kind of the entry with this DN in the directory, or null. */
    private static String kind(Data data, Record dir, String dn)
    {
        for (String kind : KINDS)
        {
            Record entry = kind == null ? null : data.get(kind, dn);
            if (entry != null && dir.name().equals(entry.get("directory")))
            {
                return kind;
            }
        }
        return null;
    }

    private static String create(Data data, Record dir, DmsObject in)
    {
        String kind = in.classId > 0 && in.classId < KINDS.length ? KINDS[in.classId] : null;
        if (kind == null || in.dn == null || in.dn.isEmpty())
        {
            return "Cannot create an entry of class " + in.classId;
        }
        if (data.get(kind, in.dn) != null)
        {
            return "Entry " + in.dn + " exists";
        }
        Record entry = data.add(kind, in.dn);
        entry.set("directory", dir.name());
        setAttributes(entry, in);
        return null;
    }

    /** The entry's attributes, only the named ones (any case) when names are given. */
    private static void attributes(Record entry, List<String> names, DmsObject out)
    {
        for (Map.Entry<String, List<String>> attribute : entry.values().entrySet())
        {
            boolean named = names.isEmpty();
            for (String name : names)
            {
                named |= name.equalsIgnoreCase(attribute.getKey());
            }
            if (named && !HIDDEN.contains(attribute.getKey()))
            {
                List<String> values = attribute.getValue();
                out.props.put(attribute.getKey(), values.size() == 1 ? values.get(0) : values);
            }
        }
    }

    /**
     * Sets each property as an attribute (an existing key in any case is reused); an empty value
     * removes it; hidden keys stay as they are.
     */
    private static void setAttributes(Record entry, DmsObject in)
    {
        for (Map.Entry<String, Object> property : in.props.entrySet())
        {
            String key = property.getKey();
            for (String existing : entry.values().keySet())
            {
                key = existing.equalsIgnoreCase(key) ? existing : key;
            }
            if (HIDDEN.contains(key.toLowerCase()) || property.getValue() instanceof DmsObject)
            {
                continue;
            }
            entry.set(key, null);
            for (String value : in.list(property.getKey()))
            {
                entry.add(key, value.isEmpty() ? null : value);
            }
        }
    }

    private static String membership(Data data, Record dir, Record entry, String groupDn, boolean add)
    {
        Record group = data.get("group", groupDn);
        if (group == null || !dir.name().equals(group.get("directory")))
        {
            return "No group " + groupDn + " in directory " + dir.name();
        }
        boolean member = group.getAll("member").contains(entry.name());
        if (add && !member)
        {
            group.add("member", entry.name());
        }
        else if (!add && member)
        {
            group.removeValue("member", entry.name());
        }
        else
        {
            return entry.name() + (add ? " is already a member of " : " is not a member of ") + groupDn;
        }
        return null;
    }

    /**
     * The groups of the directory that hold the entry (recursive: also the groups that hold those).
     * With an offset in the request, one block of them as child objects plus the cursor fields;
     * else their DNs as group#i.
     */
    private static void groups(Data data, Record dir, Record entry, DmsObject in, DmsObject out)
    {
        List<String> found = new ArrayList<String>();
        List<String> members = new ArrayList<String>(Arrays.asList(entry.name()));
        boolean recursive = Boolean.TRUE.equals(in.props.get("recursive"));
        for (int i = 0; i < members.size(); i++)
        {
            for (Record group : data.all("group"))
            {
                if (dir.name().equals(group.get("directory")) && group.getAll("member").contains(members.get(i))
                    && !found.contains(group.name()))
                {
                    found.add(group.name());
                    if (recursive)
                    {
                        members.add(group.name());
                    }
                }
            }
        }
        if (in.string("offset") == null)
        {
            for (int i = 0; i < found.size(); i++)
            {
                out.props.put("group#" + i, found.get(i));
            }
            return;
        }
        int offset = Math.max(1, Integer.parseInt(in.string("offset")));
        int block = Integer.parseInt(in.string("blocksize"));
        int n = 0;
        for (int i = offset - 1; i < found.size() && n < block; i++, n++)
        {
            DmsObject child = new DmsObject();
            child.dn = found.get(i);
            child.classId = 2;
            attributes(data.get("group", found.get(i)), in.list("attrnames"), child);
            out.props.put("object#" + n, child);
        }
        out.props.put("offset", String.valueOf(offset));
        out.props.put("totalsize", String.valueOf(found.size()));
        out.props.put("resultsize", String.valueOf(n));
    }

    /** Sets the user's password; the old one must match unless adminreset is true. */
    private static String changePassword(Record entry, String kind, DmsObject in)
    {
        String password = in.string("newpassword");
        if (!"user".equals(kind))
        {
            return entry.name() + " is not a user";
        }
        if (!Boolean.TRUE.equals(in.props.get("adminreset")) && !String.valueOf(in.string("oldpassword")).equals(entry.get("password")))
        {
            return "The old password does not match";
        }
        if (password == null || password.isEmpty())
        {
            return "No new password given";
        }
        entry.set("password", password);
        entry.set("pwchanged", format().format(new Date()));
        return null;
    }

    /** A data file date as milliseconds since 1970; none is "0". */
    private static String millis(String date)
    {
        try
        {
            return date == null ? "0" : String.valueOf(format().parse(date).getTime());
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("bad date " + date, e);
        }
    }

    static SimpleDateFormat format()
    {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
