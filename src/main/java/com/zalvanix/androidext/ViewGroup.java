/*
 * Looks up the hidden mChildrenCount field of android.view.ViewGroup once, in a static
 * initializer, so that setFieldValueWLMirrorMode can write an int into it on a given view group.
 * If any lookup step throws, the field stays null and the query method reports that.
 */
package com.zalvanix.androidext;

import java.lang.reflect.Field;

public class ViewGroup
{
    static private Field ms_fieldChildrenCountWLMirrorMode = null;

    static
    {
        try
        {
            Class<?> classViewGroup = Class.forName("android.view.ViewGroup");
            Field fieldChildren = classViewGroup.getDeclaredField("mChildren");
            ms_fieldChildrenCountWLMirrorMode = classViewGroup.getDeclaredField("mChildrenCount");

            fieldChildren.setAccessible(true);
            ms_fieldChildrenCountWLMirrorMode.setAccessible(true);
        }
        catch (Exception e)
        {
            ms_fieldChildrenCountWLMirrorMode = null;
        }
    }

    static public final boolean setFieldValueWLMirrorMode(android.view.ViewGroup root, int i, int value) throws Exception
    {
        // The write happens only for a positive i and a found field; for example, i = 0 returns
        // false and writes nothing.
        if ( i > 0 && ms_fieldChildrenCountWLMirrorMode != null )
        {
            ms_fieldChildrenCountWLMirrorMode.setInt(root, value);
            return true;
        }
        return false;
    }

    static public boolean isFieldChildrenCountNullWLMirrorMode()
    {
        return (null == ms_fieldChildrenCountWLMirrorMode);
    }
}
