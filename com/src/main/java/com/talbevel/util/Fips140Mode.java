package com.talbevel.util;

/**
 * The process-wide crypto (FIPS 140) mode: 0 unset, 1 COMPAT (classic ciphers), 2 MIGRATE and
 * 3 ONLY (FIPS ciphers).
 */
public class Fips140Mode
{
    public static final int UNSET = 0;
    public static final int COMPAT = 1;
    public static final int MIGRATE = 2;
    public static final int ONLY = 3;

    private static final Fips140Mode c_instance = new Fips140Mode();

    private volatile int m_mode = UNSET;

    private Fips140Mode()
    {
    }

    public static Fips140Mode getFips140ModeObject()
    {
        return c_instance;
    }

    public int getMode()
    {
        return m_mode;
    }

    public void setMode(int mode)
    {
        m_mode = mode;
    }

    public boolean isUnset()
    {
        return m_mode == UNSET;
    }

    /** True in MIGRATE and ONLY mode: FIPS ciphers (AES) are used instead of the classic ones. */
    public boolean wantFips()
    {
        return m_mode == MIGRATE || m_mode == ONLY;
    }

    public boolean isMigrateMode()
    {
        return m_mode == MIGRATE;
    }

    public boolean isFipsOnlyMode()
    {
        return m_mode == ONLY;
    }
}
