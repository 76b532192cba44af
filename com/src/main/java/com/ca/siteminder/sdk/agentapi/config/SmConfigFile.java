package com.ca.siteminder.sdk.agentapi.config;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;
import com.talbevel.util.AesCryptoProviderString;
import com.talbevel.util.DeriveKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The host configuration file. One entry a line: a comment line starts with '#', any other line is
 * name="value" (the quotes may be left out when reading). A multi-valued attribute, such as the
 * policy server list, is one line per value. Names are kept in lower case. A value stored as
 * "{AES}" followed by encrypted text is read back in clear; attributes whose format is "{AES}",
 * and those read in that form, are written that way. Line order is kept. The file is read again when it changed on disk and
 * this object has no unsaved changes, so a secret written by another user is seen here.
 */
public class SmConfigFile implements SmAgentApiConstants
{
    private static final String CLASS_NAME = "SmConfigFile";

    /** Holds the time (seconds since the epoch) at which the shared secret was set. */
    private static final String SHARED_SECRET_TIME = "sharedsecrettime";

    /**
     * Key of the "{AES}" format. It is fixed, so it only keeps the secret from being read at a
     * glance; the file's access rights are what protect it.
     */
    private static final String FILE_KEY_SEED = "host configuration file";

    private final String m_filename;
    private final File m_file;
    /** String[] { name, value } per line; a comment line has a null name and the whole line as value. */
    private final List m_lines = new ArrayList();
    /** Names of the attributes that were read in the "{AES}" form. */
    private final Set m_encrypted = new HashSet();
    /** Time and length of the file when it was last read or written. */
    private long m_lastModified;
    private long m_length;
    /** True while there are changes that write() has not saved. */
    private boolean m_dirty;

    private SmConfigFile(String filename)
    {
        m_filename = filename;
        m_file = new File(filename);
    }

    /** Opens an existing configuration file. */
    public static SmConfigFile getInstance(String filename) throws SmConfigException
    {
        return getInstance(filename, false);
    }

    /**
     * Opens a configuration file; with create, a missing file gives an empty one, written by
     * write().
     */
    public static SmConfigFile getInstance(String filename, boolean create) throws SmConfigException
    {
        if (filename == null || filename.length() == 0)
        {
            throw new SmConfigException(-4, "No configuration file name");
        }
        SmConfigFile config = new SmConfigFile(filename);
        if (config.m_file.isFile())
        {
            config.read();
        }
        else if (!create)
        {
            throw new SmConfigException(-1, "Configuration file not found: " + filename);
        }
        return config;
    }

    public String getFilename()
    {
        return m_filename;
    }

    /** The (first) value of the attribute, in clear, or null. */
    public synchronized String getAttribute(SmConfigAttribute attr) throws SmConfigException
    {
        refresh();
        for (Iterator it = m_lines.iterator(); it.hasNext();)
        {
            String[] line = (String[]) it.next();
            if (attr.getName().equals(line[0]))
            {
                return line[1];
            }
        }
        return null;
    }

    /** All values of the attribute in file order (empty when there is none). */
    public synchronized List getAttributes(SmConfigAttribute attr) throws SmConfigException
    {
        refresh();
        List values = new ArrayList();
        for (Iterator it = m_lines.iterator(); it.hasNext();)
        {
            String[] line = (String[]) it.next();
            if (attr.getName().equals(line[0]))
            {
                values.add(line[1]);
            }
        }
        return values;
    }

    /** Replaces the attribute's values with one value (none when value is null). */
    public void setAttribute(SmConfigAttribute attr, String value)
    {
        List values = new ArrayList();
        if (value != null)
        {
            values.add(value);
        }
        set(attr.getName(), values);
    }

    /** Replaces the attribute's values with the given ones, one line each. */
    public void setAttribute(SmConfigAttribute attr, List values)
    {
        List strings = new ArrayList();
        for (Iterator it = values.iterator(); it.hasNext();)
        {
            strings.add(String.valueOf(it.next()));
        }
        set(attr.getName(), strings);
    }

    /**
     * Sets the shared secret and the time it was set, in seconds since the epoch. write() saves
     * them.
     */
    public synchronized void updateSharedSecret(String secret, long timeSeconds)
    {
        setAttribute(SM_CONF_SHARED_SECRET, secret);
        List time = new ArrayList();
        time.add(String.valueOf(timeSeconds));
        set(SHARED_SECRET_TIME, time);
    }

    public synchronized void removeAll()
    {
        m_lines.clear();
        m_encrypted.clear();
        m_dirty = true;
    }

    /** Adds a comment; each line of the text becomes one '#' line. */
    public synchronized void addComment(String text)
    {
        String[] parts = text.split("\r?\n");
        for (int i = 0; i < parts.length; i++)
        {
            m_lines.add(new String[] { null, "# " + parts[i] });
        }
        m_dirty = true;
    }

    /** Writes all lines to the file, replacing its contents. */
    public synchronized void write() throws SmConfigException
    {
        BufferedWriter out = null;
        try
        {
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(m_file), "UTF-8"));
            for (Iterator it = m_lines.iterator(); it.hasNext();)
            {
                String[] line = (String[]) it.next();
                if (line[0] == null)
                {
                    out.write(line[1]);
                }
                else
                {
                    out.write(line[0] + "=\"" + store(line[0], line[1]) + "\"");
                }
                out.newLine();
            }
            out.close();
            out = null;
            m_dirty = false;
            m_lastModified = m_file.lastModified();
            m_length = m_file.length();
        }
        catch (IOException e)
        {
            throw new SmConfigException(-1, "Cannot write configuration file " + m_filename, e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // already failing
                }
            }
        }
    }

    /** Nothing stays open between calls, so there is nothing to release. */
    public void close() throws SmConfigException
    {
    }

    private synchronized void set(String name, List values)
    {
        int index = -1;
        for (int i = m_lines.size() - 1; i >= 0; i--)
        {
            if (name.equals(((String[]) m_lines.get(i))[0]))
            {
                m_lines.remove(i);
                index = i;
            }
        }
        if (index < 0)
        {
            index = m_lines.size();
        }
        for (int i = 0; i < values.size(); i++)
        {
            m_lines.add(index + i, new String[] { name, (String) values.get(i) });
        }
        m_dirty = true;
    }

    /** Reads the file again if it changed on disk and nothing here is unsaved. */
    private void refresh() throws SmConfigException
    {
        if (!m_dirty && m_file.isFile()
                && (m_file.lastModified() != m_lastModified || m_file.length() != m_length))
        {
            read();
        }
    }

    private void read() throws SmConfigException
    {
        BufferedReader in = null;
        long lastModified = m_file.lastModified();
        long length = m_file.length();
        m_lines.clear();
        m_encrypted.clear();
        try
        {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(m_file), "UTF-8"));
            String text;
            while ((text = in.readLine()) != null)
            {
                text = text.trim();
                if (text.length() == 0)
                {
                    continue;
                }
                if (text.startsWith("#"))
                {
                    m_lines.add(new String[] { null, text });
                    continue;
                }
                int index = text.indexOf('=');
                if (index <= 0)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display(3, CLASS_NAME, "read", "Skipping line without name in " + m_filename);
                    }
                    continue;
                }
                String name = text.substring(0, index).trim().toLowerCase();
                m_lines.add(new String[] { name, load(name, unquote(text.substring(index + 1).trim())) });
            }
            m_lastModified = lastModified;
            m_length = length;
        }
        catch (IOException e)
        {
            throw new SmConfigException(-1, "Cannot read configuration file " + m_filename, e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // nothing was lost
                }
            }
        }
    }

    private static String unquote(String value)
    {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
        {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /** The value as read from the file: "{AES}" text is decrypted. */
    private String load(String name, String value) throws SmConfigException
    {
        if (!value.startsWith(SmConfigAttribute.FORMAT_AES))
        {
            return value;
        }
        m_encrypted.add(name);
        try
        {
            byte[] text = value.substring(SmConfigAttribute.FORMAT_AES.length()).getBytes("UTF-8");
            return new String(cipher(name).Decrypt(text, 0, text.length), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SmConfigException(-1, "Cannot decrypt attribute " + name + " in " + m_filename, e);
        }
    }

    /** The value as written to the file, in the attribute's format. */
    private String store(String name, String value) throws UnsupportedEncodingException
    {
        SmConfigAttribute attr = SmConfigAttribute.find(name);
        if (!m_encrypted.contains(name)
                && (attr == null || !SmConfigAttribute.FORMAT_AES.equals(attr.getFormat())))
        {
            return value;
        }
        byte[] clear = value.getBytes("UTF-8");
        return SmConfigAttribute.FORMAT_AES + new String(cipher(name).Encrypt(clear, 0, clear.length), "UTF-8");
    }

    /** Each attribute has its own key, derived from the fixed seed and its name. */
    private static AesCryptoProviderString cipher(String name) throws UnsupportedEncodingException
    {
        byte[] seed = FILE_KEY_SEED.getBytes("UTF-8");
        byte[] context = name.getBytes("UTF-8");
        return new AesCryptoProviderString(DeriveKey.Fips140(DeriveKey.DerivationType.FIPS140_AGENTKEYS, 48,
                seed, seed.length, context, context.length, null, 0, null, 0));
    }
}
