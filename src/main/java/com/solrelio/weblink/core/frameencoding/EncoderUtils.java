/*
 * Parses a comma-separated list of name=value pairs into a map, then reads single values back as
 * int or String and falls back to a default when a value is absent.
 */
package com.solrelio.weblink.core.frameencoding;

import java.util.HashMap;
import java.util.Map;

public final class EncoderUtils
{
    public static Map<String, String> parseEncoderParams(String encoderProps) 
    {
        Map<String, String> params = new HashMap<String, String>();
        
        if(encoderProps != null)
        {
            String[] paramList = encoderProps.split(",");
            for(String param : paramList)
            {
                // An entry is kept only if it splits into exactly two parts, so "a=1,b,c=2=3"
                // yields just a→1. A repeated name keeps its last value.
                String[] pair = param.split("=");
                if(pair.length == 2)
                {
                    params.put(pair[0].trim(), pair[1].trim());
                }
            }
        }
        return params;
    }
    
    public static int getParam(Map<String, String> params, String name, int defaultValue)
    {
        int value = defaultValue;
        String str = params.get(name);
        if(str != null)
        {
            try
            {
                // Text that is not an int, or is out of int range, leaves the default in place.
                // For example, "12x" returns defaultValue.
                value = Integer.parseInt(str);
            }
            catch(NumberFormatException e)
            {}
        }
        return value;
    }

    public static String getParam(Map<String, String> params, final String name, final String defaultValue)
    {
        final String str = params.get(name);
        // Unlike the int overload, any stored text is returned as it is, without parsing or
        // trimming beyond what parseEncoderParams did.
        return str == null ? defaultValue : str;
    }
}
