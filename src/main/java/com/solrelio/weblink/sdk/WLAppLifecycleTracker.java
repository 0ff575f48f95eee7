/*
 * Keeps a record for each activity of the app through the Application lifecycle callbacks, stored
 * three ways: by activity, by decor view, and in creation order. While projection is active,
 * lifecycle and window-attach events of offscreen activities are forwarded to WLActivityUtils. In
 * UI mode 3 the tracker also forces portrait, shows a lock-screen dialog and keeps the screen on,
 * remembering what it changed so it can undo it on destroy or when projection stops. A count of
 * resumed activities drives a 100 ms delayed activation request and hides the keyboard once
 * nothing is resumed. Activities created before this tracker was registered have no record, so
 * their later callbacks are only logged.
 */
package com.solrelio.weblink.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.solrelio.mcs.logger.MCSLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/*package*/ class WLAppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    final static private String TAG = "WLAppLifecycleTracker";

	/**
	 * Weak keys let a collected activity drop out of the map; every lifecycle callback looks its
	 * record up here first.
	 */
	private final WeakHashMap<Activity, ActivityItem> m_activityMap = new WeakHashMap<Activity, ActivityItem>();
    /**
     * Same records keyed by each activity's decor view, so removeNonWLActivities can go from a
     * window's root view back to its activity record.
     */
    private final WeakHashMap<View, ActivityItem> m_decorViewMap = new WeakHashMap<View, ActivityItem>();
	/**
	 * This is in creation order; items are removed when their activity is destroyed. Iterations
	 * must still skip items whose activity has been collected.
	 */
	private final List<ActivityItem> m_activities = new ArrayList<ActivityItem>();
    /**
     * Incremented on every resume and decremented on pause, but never taken below zero; read
     * through getNumResumed.
     */
    private int m_numResumed = 0;

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the tracker.
     */
    private final Handler m_handler = new Handler();
    /**
     * Posted 100 ms after each resume and removed on any pause, so activation is only requested
     * when no pause follows within that window. Example: resume at t=0 and pause at t=50 gives no
     * request; two resumes at t=0 and t=60 give a single request at t=160.
     */
    private Runnable m_activation = new Runnable() {
        @Override
        public void run() {
			WEBLINK.getInstanceInternal().requestActivation();
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
		MCSLogger.log(TAG, "onActivityCreated: " + activity);

		// Fetched now because the decor view is the second key under which this record is stored.
		View decorView= activity.getWindow().getDecorView();
		// A record already present means the same activity instance was created again; it is moved
		// to the end of m_activities so the list order follows the latest creation, and the window
		// callback is not wrapped a second time.
		ActivityItem item = m_activityMap.get(activity);
		if (item == null)
		{
			item = new ActivityItem(activity);
			m_activityMap.put(activity, item);
			m_decorViewMap.put(decorView, item);
		}
		else
		{
			MCSLogger.log(TAG, "onActivityStarted - reusing item");
			m_activities.remove(item);
		}
		m_activities.add(item);
		// Saved before any forced portrait, so onProjectionStopped can restore it.
		item.m_requestedOrientation = activity.getRequestedOrientation();
		item.m_isCreated = true;

		// m_isCreateProcessed records whether creation happened with projection active; the same
		// pattern holds for the other *Processed flags.
		if (WEBLINK.getInstance().isProjectionActive())
		{
			item.m_isCreateProcessed = true;
			WLActivityUtils.adjustFontSize(activity);
			if (item.m_isOffscreenActivity)
			{
				WLActivityUtils.processOnCreate(activity);
			}
			int uiMode = WEBLINK.getInstance().getUiMode();			
			// ui mode 3 shows the lock screen popup
			if (item.m_isOffscreenActivity && uiMode == 3)
			{
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				item.createLockscreenPopup();
			}
			
			// m_applyAlwaysOn becomes true only if the window did not already have
			// FLAG_KEEP_SCREEN_ON, so teardown clears only a flag this code added. Example: if the
			// flag was already set, it stays false and the flag survives destroy.
			if (!item.m_applyAlwaysOn && (uiMode == 3 || uiMode == 1))
			{

				item.m_applyAlwaysOn = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 ? false : true;
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);				
			}				
		}
		else
		{
			item.m_isCreateProcessed = false;
		}
    }

    @Override
    public void onActivityStarted(Activity activity) {
		MCSLogger.log(TAG, "onActivityStarted: " + activity);
		ActivityItem item = m_activityMap.get(activity);
		if (item != null)
		{
			item.m_isStarted = true;
			// Start and stop events are forwarded only for offscreen activities, and only while
			// projection is active.
			if (WEBLINK.getInstance().isProjectionActive() && item.m_isOffscreenActivity)
			{
				item.m_isStartedProcessed = true;
				WLActivityUtils.processOnStart(activity);
			}
			else
				item.m_isStartedProcessed = false;
		}
		else
		{
			MCSLogger.log(TAG, "onActivityStarted - no item");
		}
    }

    @Override
    public void onActivityResumed(Activity activity) {
		MCSLogger.log(TAG, "onActivityResumed: " + activity);
		ActivityItem item = m_activityMap.get(activity);
		if (item!= null)
		{
			item.m_isResumed = true;
			if (WEBLINK.getInstance().isProjectionActive() && item.m_isOffscreenActivity)
			{
				item.m_isResumedProcessed = true;
				WLActivityUtils.processOnResume(activity);
			}
			else
				item.m_isResumedProcessed = false;			
			// A redraw timer runs only while the activity is resumed; onActivityPaused stops it.
			item.startTimer();
		}
		else
		{
			MCSLogger.log(TAG, "onActivityResumed - no item");
		}
		m_numResumed++;
		m_handler.removeCallbacks(m_activation);
		// Any pending activation is cancelled first, so back-to-back resumes still lead to a
		// single request.
		m_handler.postDelayed(m_activation, 100);
		WEBLINK.getInstance().resetMemoryLevel();
    }

    @Override
    public void onActivityPaused(Activity activity) {
	    // Done before anything else so a pause cancels an activation still pending from a recent
	    // resume.
	    m_handler.removeCallbacks(m_activation);
		MCSLogger.log(TAG, "onActivityPaused: " + activity);
		ActivityItem item = m_activityMap.get(activity);
		if (item!= null)
		{
			item.m_isResumed = false;
			if (WEBLINK.getInstance().isProjectionActive() && item.m_isOffscreenActivity)
			{
				item.m_isResumedProcessed = true;
				WLActivityUtils.processOnPause(activity);
			}
			else
				item.m_isResumedProcessed = false;			
			item.stopTimer();
		}
		else
		{
			MCSLogger.log(TAG, "onActivityPaused - no item");
		}
		// The guard keeps the count at zero when a pause arrives for an activity resumed before
		// registration. Example: count 1 then pause gives 0 and hides the keyboard; count 0 then
		// pause stays 0 and does nothing.
		if (m_numResumed > 0)
        {
            if (--m_numResumed == 0)
            {
                WEBLINK.getInstance().hideKeyboard();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        MCSLogger.log(TAG, "onActivityStopped: " + activity);
		ActivityItem item = m_activityMap.get(activity);
		if (item!= null)
		{
			item.m_isStarted = false;
			if (WEBLINK.getInstance().isProjectionActive() && item.m_isOffscreenActivity)
			{
				item.m_isStartedProcessed = true;
				WLActivityUtils.processOnStop(activity);
			}
			else
				item.m_isStartedProcessed = false;			
		}
		else
		{
			MCSLogger.log(TAG, "onActivityStopped - no item");
		}
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        MCSLogger.log(TAG, "onActivityDestroyed: " + activity);
		ActivityItem item = m_activityMap.get(activity);
		if (item!= null)
		{
			item.m_isCreated = false;
			if (WEBLINK.getInstance().isProjectionActive())
			{
				item.m_isCreateProcessed = true;
				// Any activity may own a lock screen dialog from onActivityCreated or
				// onProjectionStarted, which must be dismissed before the activity goes away.
				if (item.m_isOffscreenActivity)
				{
					WLActivityUtils.processOnDestroy(activity);
				}
				item.destroyLockscreenPopup();
				
					
				// Only a flag this tracker added is cleared, leaving the activity's own
				// keep-screen-on setting untouched.
				if (item.m_applyAlwaysOn)
				{
					item.m_applyAlwaysOn = false;
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);				
				}				
			}
			else
				item.m_isCreateProcessed = false;			
			// All three collections are cleared together so none keeps a record the others have
			// dropped.
			m_activityMap.remove(activity);
			m_decorViewMap.remove(activity.getWindow().getDecorView());
			m_activities.remove(item);
		}
		else
		{
			MCSLogger.log(TAG, "onActivityDestroyed - no item");
		}
    }

    /**
     * Per-activity state; the activity is held only weakly so the record never keeps it alive.
     * Each plain flag mirrors the last lifecycle event, and its *Processed partner records whether
     * that event was forwarded to WLActivityUtils.
     */
    static class ActivityItem{
        final WeakReference<Activity> m_activity;
		final boolean m_isOffscreenActivity;
		final boolean m_isNonWLActivity;
		/**
		 * The activity window's callback from before wrapping; every method of m_callback forwards
		 * to it when it is non-null.
		 */
		final Window.Callback m_origCallback;

        boolean m_isCreated;
        boolean m_isCreateProcessed;
        boolean m_isStarted;
        boolean m_isStartedProcessed;
        boolean m_isResumed;
        boolean m_isResumedProcessed;
        boolean m_isAttached;
        boolean m_isAttachedProcessed;
        /**
         * Non-null only while the lock-screen dialog is showing.
         */
        Dialog m_lockScreen;
		Timer m_timer;
		/**
		 * Orientation saved before projection forces portrait; restored on stop only if the
		 * activity is still in portrait.
		 */
		int m_requestedOrientation;
		boolean m_applyAlwaysOn = false;
		
        /**
         * Field initializers run before this body in Java, so m_callback already exists when it
         * replaces the window callback.
         */
        ActivityItem (final Activity activity)
        {
            m_activity = new WeakReference<>(activity);
			m_isNonWLActivity = activity instanceof INonWLActivity;
			m_isOffscreenActivity = activity instanceof IWLOffscreenActivity;
			m_origCallback = activity.getWindow().getCallback();
			activity.getWindow().setCallback(m_callback);
        }
		/**
		 * After 500 ms, and then every 200 ms, the task asks the decor view to redraw;
		 * postInvalidate queues the redraw on the UI thread, so it can be called from the timer
		 * thread. Example: resume at t=0 gives redraws at 500, 700, 900 ms and so on until pause.
		 */
		void startTimer()
		{
			m_timer = new Timer();
			m_timer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					Activity activity = m_activity.get();
					if (activity != null)
					{
						activity.getWindow().getDecorView().postInvalidate();
					}
					else
					{
						// Once the activity has been collected, the task cancels its own timer.
						stopTimer();
					}
				}
			}, 500, 200);
		}
		void stopTimer()
		{
			if (m_timer != null)
			{
				m_timer.cancel();
				m_timer = null;
			}
		}

        /**
         * Inflates the built-in layout with the SDK context and no parent view; used when no
         * handler supplies a view.
         */
        private android.view.View createDefaultLockScreenView() {
			return ((LayoutInflater)WEBLINK.getInstance().getContext().getSystemService(
					Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.offscreen_lockscreen, null);

        }
        /**
         * A registered handler may veto the dialog or supply its own view; a null view from the
         * handler, or no handler at all, falls back to the default layout.
         */
        void createLockscreenPopup()
        {
            final Activity activity = m_activity.get();
            if (activity != null)
            {
                // get a custom view for the lock screen
                IWLLockScreenHandler handler = WEBLINK.getInstance().getLockScreenHandler();
				View view = null;
				if (handler != null)
                {
					if (handler.shouldShowLockScreen())
                    {
						view = handler.createLockScreenView(activity, R.layout.offscreen_lockscreen);
                    }
					else
                    {
						MCSLogger.log(TAG, "onProjectionStarted: handler refused internal lock screen.");
						return; // Host requested NOT to show internal lock screen
					}
				}
                // pop up the lock screen dialog
                showLockScreen(activity, view != null ? view : createDefaultLockScreenView());
			}
        }
        
        /**
         * Can be called repeatedly; later calls find m_lockScreen null and do nothing.
         */
        void destroyLockscreenPopup()
        {
            if(m_lockScreen != null)
            {
                m_lockScreen.dismiss();
                m_lockScreen = null;
            }
        }
        private void showLockScreen(Activity activity, View view) {
            // The dialog belongs to the activity, so it must be dismissed before the activity is
            // destroyed.
            m_lockScreen = new Dialog(activity, R.style.LockScreenDialog);

            m_lockScreen.setContentView(view);
            // Not cancellable by back or outside touch, so only destroyLockscreenPopup removes it.
            m_lockScreen.setCancelable(false);
            m_lockScreen.setCanceledOnTouchOutside(false);
			Window window = m_lockScreen.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// This wraps the dialog's own callback. Every input and accessibility event first
			// calls onUserActivity on this window, then is forwarded unchanged.
			final Window.Callback callback = window.getCallback();
			window.setCallback(new Window.Callback() {
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					WLMirrorMode.getInstance().onUserActivity(window);
					return callback.dispatchKeyEvent(event);
				}

				@Override
				public boolean dispatchKeyShortcutEvent(KeyEvent event) {
					WLMirrorMode.getInstance().onUserActivity(window);
					return callback.dispatchKeyShortcutEvent(event);
				}

				@Override
				public boolean dispatchTouchEvent(MotionEvent ev) {
					WLMirrorMode.getInstance().onUserActivity(window);
					return callback.dispatchTouchEvent(ev);
				}

				@Override
				public boolean dispatchTrackballEvent(MotionEvent ev) {
					WLMirrorMode.getInstance().onUserActivity(window);
					return callback.dispatchTrackballEvent(ev);
				}

				@Override
				public boolean dispatchGenericMotionEvent(MotionEvent event) {
					WLMirrorMode.getInstance().onUserActivity(window);
					return callback.dispatchGenericMotionEvent(event);
				}

				@Override
				public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
					WLMirrorMode.getInstance().onUserActivity(window);
					return callback.dispatchPopulateAccessibilityEvent(event);
				}

				// Panel, menu, window and search calls go straight to the dialog's original
				// callback without reporting user activity.
				@Override
				public View onCreatePanelView(int featureId) {
					return callback.onCreatePanelView(featureId);
				}

				@Override
				public boolean onCreatePanelMenu(int featureId, Menu menu) {
					return callback.onCreatePanelMenu(featureId, menu);
				}

				@Override
				public boolean onPreparePanel(int featureId, View view, Menu menu) {
					return callback.onPreparePanel(featureId, view, menu);
				}

				@Override
				public boolean onMenuOpened(int featureId, Menu menu) {
					return callback.onMenuOpened(featureId, menu);
				}

				@Override
				public boolean onMenuItemSelected(int featureId, MenuItem item) {
					return callback.onMenuItemSelected(featureId, item);
				}

				@Override
				public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
					callback.onWindowAttributesChanged(attrs);
				}

				@Override
				public void onContentChanged() {
					callback.onContentChanged();
				}

				@Override
				public void onWindowFocusChanged(boolean hasFocus) {
					callback.onWindowFocusChanged(hasFocus);
				}

				@Override
				public void onAttachedToWindow() {
					callback.onAttachedToWindow();
				}

				@Override
				public void onDetachedFromWindow() {
					callback.onDetachedFromWindow();
				}

				@Override
				public void onPanelClosed(int featureId, Menu menu) {
					callback.onPanelClosed(featureId, menu);
				}

				@Override
				public boolean onSearchRequested() {
					return callback.onSearchRequested();
				}

				@TargetApi(Build.VERSION_CODES.M)
				@Override
				public boolean onSearchRequested(SearchEvent searchEvent) {
					return callback.onSearchRequested(searchEvent);
				}

				// The action-mode methods do not forward to the original callback; both start
				// methods return null and the started and finished notices are ignored.
				@Override
				public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
					return null;
				}

				@Override
				public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
					return null;
				}

				@Override
				public void onActionModeStarted(ActionMode mode) {
				}

				@Override
				public void onActionModeFinished(ActionMode mode) {
				}
			});
			m_lockScreen.show();
        }
        
        /**
         * Installed as the activity window's callback. Each call is passed to the original
         * callback, and false or null is returned when there is none. Touch events and the attach
         * and detach notices get extra handling first.
         */
        private final Window.Callback m_callback = new Window.Callback() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				return m_origCallback != null && m_origCallback.dispatchKeyEvent(event);
			}

			@Override
			public boolean dispatchKeyShortcutEvent(KeyEvent event) {
				return m_origCallback!= null && m_origCallback.dispatchKeyShortcutEvent(event);
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				// While projecting, WLActivityUtils.processTouchEvent may consume the touch; when
				// it returns true, the activity never sees the event.
				if (WEBLINK.getInstance().isProjectionActive())
				{
					if (WLActivityUtils.processTouchEvent(event, m_activity.get()))
						return true;
				}
				return m_origCallback != null && m_origCallback.dispatchTouchEvent(event);
			}

			@Override
			public boolean dispatchTrackballEvent(MotionEvent ev) {
				return m_origCallback != null && m_origCallback.dispatchTrackballEvent(ev);
			}

			@Override
			public boolean dispatchGenericMotionEvent(MotionEvent event) {
				return m_origCallback != null && m_origCallback.dispatchGenericMotionEvent(event);
			}

			@Override
			public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
				return m_origCallback != null&& m_origCallback.dispatchPopulateAccessibilityEvent(event);
			}

			@Override
			public View onCreatePanelView(int featureId) {
				return m_origCallback != null ? m_origCallback.onCreatePanelView(featureId) : null;
			}

			@Override
			public boolean onCreatePanelMenu(int featureId, Menu menu) {
				return m_origCallback != null && m_origCallback.onCreatePanelMenu(featureId, menu);
			}

			@Override
			public boolean onPreparePanel(int featureId, View v, Menu menu) {
				return m_origCallback != null && m_origCallback.onPreparePanel(featureId, v, menu);
			}

			@Override
			public boolean onMenuOpened(int featureId, Menu menu) {
				return m_origCallback != null && m_origCallback.onMenuOpened(featureId, menu);
			}

			@Override
			public boolean onMenuItemSelected(int featureId, MenuItem item) {
				return m_origCallback != null && m_origCallback.onMenuItemSelected(featureId, item);
			}

			@Override
			public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
				if (m_origCallback != null)
					m_origCallback.onWindowAttributesChanged(attrs);
			}

			@Override
			public void onContentChanged() {
				if (m_origCallback != null)
					m_origCallback.onContentChanged();
			}

			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				if (m_origCallback != null)
					m_origCallback.onWindowFocusChanged(hasFocus);
			}

			// The attach state is recorded and, for offscreen activities during projection,
			// forwarded before the original callback runs.
			@Override
			public void onAttachedToWindow() {
				MCSLogger.log(TAG, "activity[" + m_activity.get() + "] onAttachedToWindow: ");
				m_isAttached = true;
				if (WEBLINK.getInstance().isProjectionActive() && m_isOffscreenActivity)
				{
					m_isAttachedProcessed = true;
					WLActivityUtils.processOnAttachedToWindow(m_activity.get());
				}
				else
					m_isAttachedProcessed = false;			
				
				if (m_origCallback != null)
					m_origCallback.onAttachedToWindow();
				
			}

			@Override
			public void onDetachedFromWindow() {
				MCSLogger.log(TAG, "activity[" + m_activity.get() + "] onDetachedFromWindow: ");
				m_isAttached = false;
				// Unlike attach, detach is forwarded for offscreen activities whether or not
				// projection is active.
				if (m_isOffscreenActivity)
				{
					m_isAttachedProcessed = true;
					WLActivityUtils.processOnDetachedFromWindow(m_activity.get());
				}
				else
					m_isAttachedProcessed = false;			
				if (m_origCallback != null)
					m_origCallback.onDetachedFromWindow();
			}

			@Override
			public void onPanelClosed(int featureId, Menu menu) {
				if (m_origCallback != null)
					m_origCallback.onPanelClosed(featureId, menu);
			}

			@Override
			public boolean onSearchRequested() {
				return m_origCallback != null && m_origCallback.onSearchRequested();
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public boolean onSearchRequested(SearchEvent searchEvent) {
				return m_origCallback != null && m_origCallback.onSearchRequested(searchEvent);
			}

			@Override
			public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
				return m_origCallback != null ? m_origCallback.onWindowStartingActionMode(callback): null;
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
				return m_origCallback != null ? m_origCallback.onWindowStartingActionMode(callback, type): null;
			}

			@Override
			public void onActionModeStarted(ActionMode mode) {
				if (m_origCallback != null)
					m_origCallback.onActionModeStarted(mode);
			}

			@Override
			public void onActionModeFinished(ActionMode mode) {
				if (m_origCallback != null)
					m_origCallback.onActionModeFinished(mode);
			}
		};
    }

	/**
	 * Number of activities currently resumed, as counted from resume and pause callbacks.
	 */
	int getNumResumed() {
		return m_numResumed;
	}


	/**
	 * Filters the list in place, dropping decor views whose activity implements INonWLActivity;
	 * views with no record are kept. Matches are collected first and removed afterwards, so the
	 * list is not changed during the for-each loop. Example: [decorA (non-WL), decorB, untracked]
	 * becomes [decorB, untracked].
	 */
	void removeNonWLActivities(List<View> views)
	{
		List<View> toRemove = new ArrayList<>();
		for (View v: views)
		{
			ActivityItem item = m_decorViewMap.get(v);
			if (item != null && item.m_isNonWLActivity)
				toRemove.add(v);
		}
		views.removeAll(toRemove);
	}

	/**
	 * Does nothing unless uiMode is 3. Live offscreen activities are recreated, every live
	 * activity gets keep-screen-on, and the most recently created record gets portrait orientation
	 * and the lock-screen dialog.
	 */
	void onProjectionStarted(int uiMode)
	{
		if (uiMode == 3)
		{
			WLPopupWindow.getInstance().init();

			ListIterator<ActivityItem> it = m_activities.listIterator();
			while (it.hasNext())
			{
				ActivityItem item = it.next();
				Activity activity = item.m_activity.get();
				if (activity == null)
					continue;

				if (item.m_isOffscreenActivity)
				{
					if (!activity.isFinishing() )
					{
						// recreate() makes the system destroy this activity and build a new
						// instance, which passes through onActivityCreated again.
						activity.recreate();
						// The attach step is forwarded here only if it has not already been
						// processed for this record.
						if (!item.m_isAttachedProcessed)
						{
							item.m_isAttachedProcessed = true;
							WLActivityUtils.processOnAttachedToWindow(activity);
						}
					}
					else
					{
						MCSLogger.log(TAG, "onProjectionStarted: " + activity + " is finishing.");
					}
				}
				
				if (!item.m_applyAlwaysOn && (uiMode == 3 || uiMode == 1))
				{

					item.m_applyAlwaysOn = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 ? false : true;
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					
				}				
			}
			// make sure that the top activity has LockScreen
			if (!m_activities.isEmpty())
			{
				// The top activity is the last record in creation order; if that activity has been
				// collected, no dialog is shown at all.
				ActivityItem item = m_activities.get(m_activities.size() - 1);
				Activity activity = item.m_activity.get();
				if (activity != null)
				{
					// The orientation is saved again before portrait is forced, so the value
					// restored later is the one in effect just before projection.
					item.m_requestedOrientation = activity.getRequestedOrientation();
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					item.createLockscreenPopup();
				}
			}
		}
	}

	/**
	 * Reverses onProjectionStarted for uiMode 3: dialogs are dismissed, live offscreen activities
	 * are recreated, keep-screen-on is cleared where this code added it, and the saved orientation
	 * is restored.
	 */
	void onProjectionStopped(int uiMode)
	{
		if (uiMode == 3)
		{
			WLPopupWindow.getInstance().terminate();
			ListIterator<ActivityItem> it = m_activities.listIterator();
			while (it.hasNext())
			{
				ActivityItem item = it.next();
				Activity activity = item.m_activity.get();
				if (activity == null)
					continue;
				
				item.destroyLockscreenPopup();

				if (item.m_isOffscreenActivity)
				{
					if (!activity.isFinishing())
					{
						activity.recreate();
					}
					else
					{
						MCSLogger.log(TAG, "onProjectionStarted: " + activity + " is finishing.");
					}
				}
				if (item.m_applyAlwaysOn)
				{
					item.m_applyAlwaysOn = false;
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);				
				}				
				// Restored only if still portrait, so an orientation the app changed during
				// projection is left alone. Example: saved SENSOR and now PORTRAIT restores
				// SENSOR; now LANDSCAPE stays LANDSCAPE.
				if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					activity.setRequestedOrientation(item.m_requestedOrientation);
			}
		}
	}

	private static final int LOCKSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
}
