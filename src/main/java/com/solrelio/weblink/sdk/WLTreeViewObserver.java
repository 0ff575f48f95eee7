package com.solrelio.weblink.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.solrelio.mcs.logger.MCSLogger;
import com.zalvanix.androidext.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds the root views of this process's windows (activities, dialogs, popups) and tells
 * hierarchy listeners about windows that come and go: a new window is reported as its children
 * being added to its root view, checked every POLL_MS while anyone listens.
 */
public class WLTreeViewObserver {
    private static final String TAG = "WLTreeViewObserver";
    private static final long POLL_MS = 100;
    private static final WLTreeViewObserver s_instance = new WLTreeViewObserver();

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final List<ViewGroup.OnHierarchyChangeListener> m_listeners =
            new CopyOnWriteArrayList<ViewGroup.OnHierarchyChangeListener>();
    private final Set<View> m_knownRoots = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private final Runnable m_poll = new Runnable() {
        @Override
        public void run() {
            checkRootViews();
            if (!m_listeners.isEmpty()) {
                m_handler.postDelayed(this, POLL_MS);
            }
        }
    };

    public static WLTreeViewObserver getInstance() {
        return s_instance;
    }

    /**
     * The visible root views on displayId (-1: every display), oldest window first.
     */
    public synchronized ArrayList<View> getRootViews(int displayId) {
        try {
            // Looked up on every call, so a window manager that was replaced is never read stale.
            WindowManager.initializeApiLevel18AndUp();
            return WindowManager.getRootViewsApiLevel18AndUp(displayId,
                    (Boolean) EWLUIParam.UIP_ENABLE_TREEOBSERVER_LOGGING.getCurrentValue());
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eError, TAG, "getRootViews", e);
            return new ArrayList<View>();
        }
    }

    public void registerOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
        synchronized (m_knownRoots) {
            // Windows that exist now are not news to the new listener.
            m_knownRoots.addAll(getRootViews(-1));
        }
        m_handler.removeCallbacks(m_poll);
        m_handler.postDelayed(m_poll, POLL_MS);
    }

    public void unregisterOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        m_listeners.remove(listener);
    }

    private void checkRootViews() {
        ArrayList<View> roots = getRootViews(-1);
        List<View> added = new ArrayList<View>();
        List<View> removed;
        synchronized (m_knownRoots) {
            for (View root : roots) {
                if (m_knownRoots.add(root)) {
                    added.add(root);
                }
            }
            removed = new ArrayList<View>(m_knownRoots);
            removed.removeAll(roots);
            m_knownRoots.removeAll(removed);
        }
        for (ViewGroup.OnHierarchyChangeListener listener : m_listeners) {
            for (View root : added) {
                if (root instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) root;
                    for (int i = 0; i < group.getChildCount(); ++i) {
                        listener.onChildViewAdded(group, group.getChildAt(i));
                    }
                }
            }
            for (View root : removed) {
                listener.onChildViewRemoved(root, null);
            }
        }
    }
}
