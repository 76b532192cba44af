// Stand-in for the Policy Server: the records of its data file, held in memory for the run.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records by kind and name. File format: one record a line, {@code <kind> <name> key=value ...};
 * '#' starts a comment line; a name or value may be double-quoted to hold spaces; a key may repeat.
 */
public class Data
{
    /** The data file shipped on the class path. */
    public static final String DEFAULT_RESOURCE = "/standin/policyserver.data";

    private final Map<String, Map<String, Record>> m_kinds = new LinkedHashMap<String, Map<String, Record>>();

    /** Reads records from a data file. */
    public static Data load(Reader reader) throws IOException
    {
        Data data = new Data();
        BufferedReader in = new BufferedReader(reader);
        String line;
        int number = 0;
        while ((line = in.readLine()) != null)
        {
            number++;
            if (line.trim().startsWith("#"))
            {
                continue;
            }
            List<String> words = words(line);
            if (words.isEmpty())
            {
                continue;
            }
            if (words.size() < 2)
            {
                throw new IOException("line " + number + ": <kind> <name> expected");
            }
            Record record = data.add(words.get(0), words.get(1));
            for (String word : words.subList(2, words.size()))
            {
                int equals = word.indexOf('=');
                if (equals <= 0)
                {
                    throw new IOException("line " + number + ": key=value expected: " + word);
                }
                record.add(word.substring(0, equals), word.substring(equals + 1));
            }
        }
        return data;
    }

    /** Reads the data file shipped on the class path. */
    public static Data loadDefault() throws IOException
    {
        InputStream in = Data.class.getResourceAsStream(DEFAULT_RESOURCE);
        if (in == null)
        {
            throw new IOException(DEFAULT_RESOURCE + " not found");
        }
        try
        {
            return load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        finally
        {
            in.close();
        }
    }

    /** Splits a line on blanks; double quotes group blanks into a word and are dropped. */
    private static List<String> words(String line)
    {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray())
        {
            if (c == '"')
            {
                quoted = !quoted;
                word = word == null ? new StringBuilder() : word;
            }
            else if (Character.isWhitespace(c) && !quoted)
            {
                if (word != null)
                {
                    words.add(word.toString());
                }
                word = null;
            }
            else
            {
                word = (word == null ? new StringBuilder() : word).append(c);
            }
        }
        if (word != null)
        {
            words.add(word.toString());
        }
        return words;
    }

    /** The record of this kind and name, or null. */
    public synchronized Record get(String kind, String name)
    {
        Map<String, Record> records = m_kinds.get(kind);
        return records == null || name == null ? null : records.get(name);
    }

    /** All records of this kind, in file order (a copy of the list). */
    public synchronized List<Record> all(String kind)
    {
        Map<String, Record> records = m_kinds.get(kind);
        return records == null ? new ArrayList<Record>() : new ArrayList<Record>(records.values());
    }

    /** Adds an empty record, replacing one of the same kind and name. */
    public synchronized Record add(String kind, String name)
    {
        Map<String, Record> records = m_kinds.get(kind);
        if (records == null)
        {
            records = new LinkedHashMap<String, Record>();
            m_kinds.put(kind, records);
        }
        Record record = new Record(name);
        records.put(name, record);
        return record;
    }

    /** Removes the record of this kind and name, if any. */
    public synchronized void remove(String kind, String name)
    {
        Map<String, Record> records = m_kinds.get(kind);
        if (records != null)
        {
            records.remove(name);
        }
    }
}
