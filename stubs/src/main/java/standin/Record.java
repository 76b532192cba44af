// Stand-in for the Policy Server: one record of its data file (a name and key=value pairs).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A named record whose keys keep their order and may hold several values. */
public class Record
{
    private final String m_name;
    private final Map<String, List<String>> m_values = new LinkedHashMap<String, List<String>>();

    public Record(String name)
    {
        m_name = name;
    }

    public String name()
    {
        return m_name;
    }

    /** First value of the key, or null. */
    public synchronized String get(String key)
    {
        List<String> values = m_values.get(key);
        return values == null ? null : values.get(0);
    }

    /** Every value of the key (a copy; empty when none). */
    public synchronized List<String> getAll(String key)
    {
        List<String> values = m_values.get(key);
        return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
    }

    /** Replaces all values of the key; null removes the key. */
    public synchronized void set(String key, String value)
    {
        m_values.remove(key);
        add(key, value);
    }

    /** Adds one value to the key; null is ignored. */
    public synchronized void add(String key, String value)
    {
        if (value == null)
        {
            return;
        }
        List<String> values = m_values.get(key);
        if (values == null)
        {
            values = new ArrayList<String>();
            m_values.put(key, values);
        }
        values.add(value);
    }

    /** Removes one value of the key, and the key when no value is left. */
    public synchronized void removeValue(String key, String value)
    {
        List<String> values = m_values.get(key);
        if (values != null && values.remove(value) && values.isEmpty())
        {
            m_values.remove(key);
        }
    }

    /** All keys with their values, in order (a copy). */
    public synchronized Map<String, List<String>> values()
    {
        Map<String, List<String>> copy = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : m_values.entrySet())
        {
            copy.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
        }
        return copy;
    }

    public synchronized String toString()
    {
        return m_name + " " + m_values;
    }
}
