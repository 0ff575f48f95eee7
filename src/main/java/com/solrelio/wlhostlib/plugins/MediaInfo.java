/*
 * Declares one method, getName, which returns a media item's name.
 */
package com.solrelio.wlhostlib.plugins;

public interface MediaInfo
{
	String getName();
}
