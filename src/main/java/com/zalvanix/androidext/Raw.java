package com.zalvanix.androidext;

import java.lang.reflect.Field;

/**
 * Looks up raw resources and string constants by name through reflection, so callers need no
 * compile-time reference to the class that holds them.
 */
public class Raw
{
    /**
     * Returns the value of the static int field name of the class rClass (e.g.
     * "com.example.R$raw"), or 0 when the class or the field does not exist.
     */
    public static int findResourceID(String name, String rClass)
    {
        try
        {
            return Class.forName(rClass).getField(name).getInt(null);
        }
        catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e)
        {
            return 0;
        }
    }

    /**
     * Returns the static String field name of the class owner, or "" when it has none.
     */
    public static String resolveConstant(String name, Class<?> owner)
    {
        try
        {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            return value instanceof String ? (String) value : "";
        }
        catch (NoSuchFieldException | IllegalAccessException e)
        {
            return "";
        }
    }
}
