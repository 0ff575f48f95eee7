package com.solrelio.weblink.sdk.driverdistraction;

import com.solrelio.weblink.service.interfaces.driverdistraction.UIRestrictionsParcelable;

/**
 * Restrictions that apply to a widget or screen: flag bits (1 and 2 stop video, 0x100 blocks text
 * input) and a blocking message per language.
 */
public class UIRestrictions extends UIRestrictionsParcelable
{
	/**
	 * True when any of the bits of mask is set.
	 */
	public boolean hasRestrictionFlags(int mask)
	{
		return (getRestrictionFlags() & mask) != 0;
	}
}
