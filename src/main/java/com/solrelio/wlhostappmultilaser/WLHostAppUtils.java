/*
 * Builds a DeviceIdentity from a JSON object whose keys are numeric property ids and whose values
 * are strings, so {"3":"abc"} gives the map 3 → "abc". Null input or malformed JSON yields null,
 * while a key that is not a decimal number in short range throws NumberFormatException to the
 * caller.
 */
package com.solrelio.wlhostappmultilaser;

import com.solrelio.weblink.core.authentication.DeviceIdentity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WLHostAppUtils
{
	public static DeviceIdentity parseIdentityFromJson(String json)
	{
		DeviceIdentity identity = null;
		if(json != null)
		{
			try
			{
				JSONObject jsonObj = new JSONObject(json);
				Iterator<String> keys = jsonObj.keys();
				Map<Short, String> props = new HashMap<Short, String>();
				while(keys.hasNext())
				{
					String key = keys.next();
					props.put(Short.parseShort(key), jsonObj.getString(key));
				}
				identity = new DeviceIdentity(props);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		return identity;
	}

	
}
