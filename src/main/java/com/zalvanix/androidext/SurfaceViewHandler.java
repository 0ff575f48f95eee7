/*
 * Caches reflective handles to private fields of android.view.SurfaceView and exposes getters and
 * setters over them: the callback list, the surface holder, the format and, depending on API
 * level, a pair of size fields. initializeSurfaceViewHandlerFields must run first. Each accessor
 * dereferences its cached Field without a null check, so calling one before a successful init, or
 * using a size accessor whose pair the running API level did not resolve, throws
 * NullPointerException. The is...Null methods let callers test which handles are available.
 */
package com.zalvanix.androidext;

import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SurfaceViewHandler {

    private static Field ms_fieldCallbacks = null;

    private static Field ms_fieldSurfaceHolder = null;

    private static Field ms_fieldFormat = null;

    private static Field ms_fieldWidth = null;

    private static Field ms_fieldHeight = null;

    private static Field ms_fieldRequestedWidth = null;

    private static Field ms_fieldRequestedHeight = null;

    /**
     * Resolves every handle into locals first and publishes them together in finally, so after an
     * Exception every static is null and the exception still reaches the caller.
     */
    public static void initializeSurfaceViewHandlerFields() throws Exception
    {
        Field fieldCallbacks = null;
        Field fieldSurfaceHolder = null;
        Field fieldFormat = null;
        Field fieldWidth = null;
        Field fieldHeight = null;
        Field fieldRequestedWidth = null;
        Field fieldRequestedHeight = null;
        try
        {
            Class c = Class.forName("android.view.SurfaceView");
            fieldCallbacks = c.getDeclaredField("mCallbacks");
            fieldSurfaceHolder = c.getDeclaredField("mSurfaceHolder");
            fieldFormat = c.getDeclaredField("mFormat");

            // the size fields differ between platform versions; above API 26 none are used
            if (Build.VERSION.SDK_INT < 24) {
                // This branch runs below API 24, for example on API 23, where the size lives in
                // mWidth and mHeight.
                fieldWidth = c.getDeclaredField("mWidth");
                fieldHeight = c.getDeclaredField("mHeight");
                fieldWidth.setAccessible(true);
                fieldHeight.setAccessible(true);
            } else if (Build.VERSION.SDK_INT <= 26) {
                fieldRequestedWidth = c.getDeclaredField("mRequestedWidth");
                fieldRequestedHeight = c.getDeclaredField("mRequestedHeight");
                fieldRequestedWidth.setAccessible(true);
                fieldRequestedHeight.setAccessible(true);
            }
            // Private fields need setAccessible before get or set, or those calls throw
            // IllegalAccessException.
            fieldCallbacks.setAccessible(true);
            fieldSurfaceHolder.setAccessible(true);
            fieldFormat.setAccessible(true);
        } catch (Exception ex)
        {
            // on failure no field is kept
            fieldCallbacks = null;
            fieldSurfaceHolder = null;
            fieldFormat = null;
            fieldWidth = null;
            fieldHeight = null;
            fieldRequestedWidth = null;
            fieldRequestedHeight = null;
            throw ex;
        } finally
        {
            // Runs on both the success and the failure path; on failure the locals were nulled
            // just above.
            ms_fieldCallbacks = fieldCallbacks;
            ms_fieldSurfaceHolder = fieldSurfaceHolder;
            ms_fieldFormat = fieldFormat;
            ms_fieldWidth = fieldWidth;
            ms_fieldHeight = fieldHeight;
            ms_fieldRequestedWidth = fieldRequestedWidth;
            ms_fieldRequestedHeight = fieldRequestedHeight;
        }
    }

    public static boolean isFieldCallbacksNull() {

        return (ms_fieldCallbacks == null) ? true : false;
    }

    public static boolean isFieldSurfaceHolderNull() {

        return (ms_fieldSurfaceHolder == null) ? true : false;
    }

    public static boolean isFieldFormatNull() {

        return (ms_fieldFormat == null) ? true : false;
    }


    /**
     * True below API 24 and from API 27 on, since only APIs 24 to 26 resolve these handles.
     */
    public static boolean isFieldRequestedWidthNull() {

        return (ms_fieldRequestedWidth == null) ? true : false;
    }

    public static boolean isFieldRequestedHeightNull() {

        return (ms_fieldRequestedHeight == null) ? true : false;
    }


    /**
     * Returns the view's own list object, not a copy, so changes to it change the callbacks the
     * view holds.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<SurfaceHolder.Callback> getOriginalCallbacks(SurfaceView surfaceView) throws Exception {

        return (ArrayList<SurfaceHolder.Callback>) ms_fieldCallbacks.get(surfaceView);
    }


    public static SurfaceHolder getOriginalHolder(SurfaceView surfaceView) throws Exception{

        return (SurfaceHolder)ms_fieldSurfaceHolder.get(surfaceView);
    }


    public static int getOriginalFormat(SurfaceView surfaceView) throws Exception{

        return ms_fieldFormat.getInt(surfaceView);
    }


    public static int getFieldRequestedWidth(SurfaceView surfaceView) throws Exception{

        return ms_fieldRequestedWidth.getInt(surfaceView);
    }

    public static int getFieldRequestedHeight(SurfaceView surfaceView) throws Exception{

        return ms_fieldRequestedHeight.getInt(surfaceView);
    }


    /**
     * Resolved only below API 24; on later levels ms_fieldWidth is null and this throws.
     */
    public static int getFieldWidth(SurfaceView surfaceView) throws Exception{

        return ms_fieldWidth.getInt(surfaceView);
    }

    public static int getFieldHeight(SurfaceView surfaceView) throws Exception{

        return ms_fieldHeight.getInt(surfaceView);
    }

    /**
     * Replaces the view's list object, so the view then holds listCallbacks itself.
     */
    public static void setFieldCallbacks(SurfaceView surfaceView, ArrayList<SurfaceHolder.Callback> listCallbacks) throws Exception {

        ms_fieldCallbacks.set(surfaceView, listCallbacks);
    }

    public static void setFieldSurfaceHolder(SurfaceView surfaceView, SurfaceHolder surfaceHolder) throws Exception {

        ms_fieldSurfaceHolder.set(surfaceView, surfaceHolder);
    }


}
