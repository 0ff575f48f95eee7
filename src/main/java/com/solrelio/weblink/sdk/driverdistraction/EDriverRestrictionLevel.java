/*
 * Defines four driver restriction levels, from none to full, each holding a fixed integer code.
 */
package com.solrelio.weblink.sdk.driverdistraction;

public enum EDriverRestrictionLevel
{
	DRL_NONE(0),		///<no restrictions
    DRL_MINOR(1),
    DRL_MAJOR(2),
    DRL_FULL(3)
    ;

    /**
     * Each code matches the constant's ordinal, so indexing values() by a code yields the same
     * level.
     */
    private final int m_value;

    EDriverRestrictionLevel(int value)
    {
        m_value = value;
    }

    public int getValue()
    {
        return m_value;
    }
}
