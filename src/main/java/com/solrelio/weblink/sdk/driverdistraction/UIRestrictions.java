package com.solrelio.weblink.sdk.driverdistraction;

import java.util.HashMap;
import java.util.Map;

/**
 * Restrictions that apply to a widget or screen: flag bits (1 and 2 stop video, 0x100 blocks text
 * input) and a blocking message per language.
 */
public class UIRestrictions
{
	private int m_restrictionFlags;
	private final Map<String, String> m_blockingMessages = new HashMap<String, String>();

	public int getRestrictionFlags()
	{
		return m_restrictionFlags;
	}

	public void setRestrictionFlags(int restrictionFlags)
	{
		m_restrictionFlags = restrictionFlags;
	}

	/**
	 * True when any of the bits of mask is set.
	 */
	public boolean hasRestrictionFlags(int mask)
	{
		return (m_restrictionFlags & mask) != 0;
	}

	/**
	 * The message comes first and its language key second, as in UIRestrictionsParcelable.
	 */
	public void setBlockingMessage(String message, String key)
	{
		m_blockingMessages.put(key, message);
	}

	public Map<String, String> getBlockingMessageDict()
	{
		return m_blockingMessages;
	}
}
