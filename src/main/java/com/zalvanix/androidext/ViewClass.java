/*
 * Reflection helpers over android.view.View. They read a view's OnTouchListener from its
 * ListenerInfo, read and write the private mPrivateFlags int, and replace a view's mContext. The
 * mPrivateFlags handle is resolved once in a static block and is null if that lookup fails. The
 * touch-listener handles need initTextViewObserverFields to be called, and until then the reader
 * returns null.
 */
package com.zalvanix.androidext;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewClass {
    private static Method m_getListenerInfoMethodTxtViewObsrv = null;
    private static Field m_listenerInfoFieldTxtViewObsrv = null;

    private static final Field ms_fieldPrivateFlagsWLMirrorMode;


    static {
        Field field = null;
        // Any failure is swallowed and leaves the handle null, which
        // isFieldPrivateFlagsNullWLMirrorMode reports. The local exists because the final static
        // may be assigned only once.
        try {
            field = Class.forName("android.view.View").getDeclaredField("mPrivateFlags");
            field.setAccessible(true);
        } catch (Exception ex) {
            field = null;
        }

        ms_fieldPrivateFlagsWLMirrorMode = field;
    }
    /**
     * Throws on any missing member. The method handle is stored before the field lookup, so a
     * failure there can leave one handle set and the other null; the reader checks both.
     */
    public static void initTextViewObserverFields() throws Exception {
        Class c = Class.forName("android.view.View");
        m_getListenerInfoMethodTxtViewObsrv =  c.getDeclaredMethod("getListenerInfo", (Class[]) null);
        m_getListenerInfoMethodTxtViewObsrv.setAccessible(true);

        Class listenerInfo = Class.forName("android.view.View$ListenerInfo");
        m_listenerInfoFieldTxtViewObsrv = listenerInfo.getDeclaredField("mOnTouchListener");
        m_listenerInfoFieldTxtViewObsrv.setAccessible(true);
    }

    public static View.OnTouchListener invokeTouchListenerTextViewObserver(View view) throws Exception {
        View.OnTouchListener touchListener = null;
        if (m_getListenerInfoMethodTxtViewObsrv == null
                || m_listenerInfoFieldTxtViewObsrv == null) {
            return touchListener;
        }

        Object listenerInfoObj = m_getListenerInfoMethodTxtViewObsrv.invoke(view,
                (Object[]) null);
        // If no touch listener is set this is null, instanceof fails, and null is returned.
        Object listener = m_listenerInfoFieldTxtViewObsrv.get(listenerInfoObj);

        if (listener instanceof View.OnTouchListener) {
            touchListener = (View.OnTouchListener) listener;
        }

        return touchListener;
    }

    /**
     * Unboxes the Integer and throws NullPointerException when the handle was not resolved, so
     * callers check isFieldPrivateFlagsNullWLMirrorMode first.
     */
    public static int getOriginalFlagValueWLMirrorMode(View view) throws Exception {
        return (Integer)ms_fieldPrivateFlagsWLMirrorMode.get(view);
    }

    public static boolean isFieldPrivateFlagsNullWLMirrorMode() {
        return (ms_fieldPrivateFlagsWLMirrorMode == null) ? true : false;
    }

    public static void setFieldPrivateFlagsWLMirrorMode(View view, int newValueFlags) throws Exception {
        ms_fieldPrivateFlagsWLMirrorMode.set(view, newValueFlags);
    }

    /**
     * Looks the field up on every call instead of caching it. Each failure is printed and then
     * rethrown unchanged.
     */
    public static void setViewContextWLContextUtil(View view, Context context) throws Exception {
        try {
            final Field mContext = View.class.getDeclaredField("mContext");
            mContext.setAccessible(true);
            mContext.set(view, context);
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw e;
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
            throw e;
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
