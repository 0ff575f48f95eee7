/*
 * Reflection helpers for android.widget.PopupWindow. getPopupWindow reads the enclosing
 * PopupWindow from a view's this$0 field, and getAnchorView reads the window's weakly held mAnchor
 * view. A missing field or denied access is rethrown to the caller unchanged.
 */
package com.zalvanix.androidext;

import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class PopupWindow {

    public static android.widget.PopupWindow getPopupWindow(View view) throws Exception {

        android.widget.PopupWindow popupWindow = null;

        try {
            // getDeclaredField looks only at the view's own runtime class, so the field must be
            // declared there and not on a superclass.
            final Field this0 = view.getClass().getDeclaredField("this$0");
            this0.setAccessible(true);
            popupWindow = (android.widget.PopupWindow) this0.get(view);
        } catch (NoSuchFieldException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        }

        return popupWindow;
    }

    public static View getAnchorView(android.widget.PopupWindow popupWindow) throws Exception {

        View anchor = null;
        try {
            final Field mAnchor = popupWindow.getClass().getDeclaredField("mAnchor");
            mAnchor.setAccessible(true);
            WeakReference<View> anchorRef = (WeakReference<View>) mAnchor.get(popupWindow);
            // Returns null once the anchor view has been garbage collected.
            anchor = anchorRef.get();
        } catch (NoSuchFieldException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        }

        return anchor;
    }
}
