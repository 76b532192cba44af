// Stand-in for the Policy Server: the text form of one DMS or policy command object (request or reply).
package standin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One item a line, names and values URL-encoded (UTF-8): "dn V", "class N", "realm V", "dir V",
 * "org V", "pwattr V", then per property "s KEY V" (String), "b KEY true" (Boolean), "v KEY V1,V2"
 * (list of Strings) or "o KEY" for a child object, whose lines follow up to "end".
 * Property values are String, Boolean, List of String or DmsObject.
 */
class DmsObject
{
    String dn;
    int classId;
    String realm;
    String dir;
    String org;
    String pwattr;
    final Map<String, Object> props = new LinkedHashMap<String, Object>();

    static DmsObject parse(String text)
    {
        DmsObject object = new DmsObject();
        object.read(text.split("\n"), 0);
        return object;
    }

    private int read(String[] lines, int pos)
    {
        while (pos < lines.length)
        {
            String[] f = lines[pos++].split(" ", 3);
            String first = f.length > 1 ? decode(f[1]) : "";
            String value = f.length > 2 ? decode(f[2]) : "";
            switch (f[0])
            {
                case "end": return pos;
                case "dn": dn = first; break;
                case "class": classId = Integer.parseInt(first); break;
                case "realm": realm = first; break;
                case "dir": dir = first; break;
                case "org": org = first; break;
                case "pwattr": pwattr = first; break;
                case "s": props.put(first, value); break;
                case "b": props.put(first, Boolean.valueOf(value)); break;
                case "v":
                    List<String> values = new ArrayList<String>();
                    for (String item : f.length > 2 && !f[2].isEmpty() ? f[2].split(",", -1) : new String[0])
                    {
                        values.add(decode(item));
                    }
                    props.put(first, values);
                    break;
                case "o":
                    DmsObject child = new DmsObject();
                    pos = child.read(lines, pos);
                    props.put(first, child);
                    break;
                default: break;
            }
        }
        return pos;
    }

    /** Appends the lines; header fields that are not set are left out. */
    void write(StringBuilder out)
    {
        String[] header = {"dn", dn, "class", classId == 0 ? null : String.valueOf(classId), "realm", realm,
                           "dir", dir, "org", org, "pwattr", pwattr};
        for (int i = 0; i < header.length; i += 2)
        {
            if (header[i + 1] != null)
            {
                out.append(header[i]).append(' ').append(encode(header[i + 1])).append('\n');
            }
        }
        for (Map.Entry<String, Object> entry : props.entrySet())
        {
            Object value = entry.getValue();
            String key = encode(entry.getKey());
            if (value instanceof DmsObject)
            {
                out.append("o ").append(key).append('\n');
                ((DmsObject) value).write(out);
                out.append("end\n");
            }
            else if (value instanceof List)
            {
                StringBuilder items = new StringBuilder();
                for (Object item : (List<?>) value)
                {
                    items.append(items.length() == 0 ? "" : ",").append(encode(String.valueOf(item)));
                }
                out.append("v ").append(key).append(' ').append(items).append('\n');
            }
            else if (value != null)
            {
                out.append(value instanceof Boolean ? "b " : "s ").append(key).append(' ')
                    .append(encode(value.toString())).append('\n');
            }
        }
    }

    /** A property as text (a list as its first value), or null. */
    String string(String key)
    {
        List<String> values = list(key);
        return values.isEmpty() ? null : values.get(0);
    }

    /** A property as a list of texts (one for a single value), empty when absent. */
    List<String> list(String key)
    {
        Object value = props.get(key);
        if (value instanceof List)
        {
            List<String> values = new ArrayList<String>();
            for (Object item : (List<?>) value)
            {
                values.add(String.valueOf(item));
            }
            return values;
        }
        return value == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.toString()));
    }

    static String encode(String text)
    {
        try
        {
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String text)
    {
        try
        {
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
