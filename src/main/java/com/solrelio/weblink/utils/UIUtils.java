package com.solrelio.weblink.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Turns a tap on a view tree that has no window of its own (it is drawn elsewhere) into a click on
 * the view under the point.
 */
public class UIUtils {

    /**
     * Clicks the deepest visible clickable view under (x, y), given in the root's coordinates.
     * Returns false when there is none.
     */
    public static boolean performClickOnView(View root, int x, int y) {
        View view = findViewAt(root, x, y, false);
        return view != null && view.performClick();
    }

    /**
     * Long-clicks the deepest visible long-clickable view under (x, y).
     */
    public static boolean performLongClickOnView(View root, int x, int y) {
        View view = findViewAt(root, x, y, true);
        return view != null && view.performLongClick();
    }

    /**
     * Children are searched from the top-most (last drawn) down; a clickable child beats its
     * clickable parent.
     */
    private static View findViewAt(View view, int x, int y, boolean longClick) {
        if (view == null || view.getVisibility() != View.VISIBLE
                || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; --i) {
                View child = group.getChildAt(i);
                View found = findViewAt(child,
                        x + group.getScrollX() - child.getLeft() - (int) child.getTranslationX(),
                        y + group.getScrollY() - child.getTop() - (int) child.getTranslationY(),
                        longClick);
                if (found != null) {
                    return found;
                }
            }
        }
        boolean clickable = longClick ? view.isLongClickable() : view.isClickable();
        return clickable && view.isEnabled() ? view : null;
    }
}
