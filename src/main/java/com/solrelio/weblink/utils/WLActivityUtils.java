/*
 * A single lifecycle listener, registered by init, follows the resumed activity. On resume it
 * applies the keep-screen-on flag, wraps the window callback to see input, and records the window
 * as the current one. Each input calls onUserActivity, which restores system brightness and, with
 * the dimmer on, reschedules the dim runnable on the main thread. The window is held weakly so a
 * destroyed activity's window is not kept alive. Pausing the current activity cancels a pending
 * dim and undoes one already applied.
 */
package com.solrelio.weblink.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Keeps the phone screen on and dims it while the head unit is in use: the resumed activity's
 * window keeps the screen on when that is enabled, and with the auto dimmer on it drops to a low
 * brightness after DIM_DELAY_MS without a touch or key; any input brings the brightness back.
 */
public class WLActivityUtils implements Application.ActivityLifecycleCallbacks {

    static final long DIM_DELAY_MS = 30000;
    /**
     * screenBrightness runs from 0 to 1, so this is 5% of full brightness.
     */
    static final float DIM_BRIGHTNESS = 0.05f;

    private static final WLActivityUtils s_instance = new WLActivityUtils();

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Starts empty, so the setters change no window until an activity has resumed.
     */
    private WeakReference<Window> m_window = new WeakReference<Window>(null);
    private boolean m_screenAlwaysOn;
    private boolean m_autoDimmer;

    private final Runnable m_dim = new Runnable() {
        @Override
        public void run() {
            setBrightness(m_window.get(), DIM_BRIGHTNESS);
        }
    };

    public static WLActivityUtils getInstance() {
        return s_instance;
    }

    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void setEnableScreenAlwaysOn(boolean enable) {
        m_screenAlwaysOn = enable;
        applyScreenOn(m_window.get());
    }

    public void setEnableAutoDimmer(boolean enable) {
        m_autoDimmer = enable;
        // Going through onUserActivity means that turning the dimmer off cancels a pending dim and
        // restores brightness, and turning it on starts the 30 s timer.
        onUserActivity(m_window.get());
    }

    /**
     * Input on window: full brightness again, and the dim timer restarts when the dimmer is on.
     */
    public void onUserActivity(Window window) {
        // The timer counts from the latest input, so input at 0 s and again at 20 s dims the
        // screen at 50 s.
        m_handler.removeCallbacks(m_dim);
        if (window != null) {
            m_window = new WeakReference<Window>(window);
            // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
            setBrightness(window, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
            if (m_autoDimmer) {
                m_handler.postDelayed(m_dim, DIM_DELAY_MS);
            }
        }
    }

    private void applyScreenOn(Window window) {
        if (window != null) {
            if (m_screenAlwaysOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private static void setBrightness(Window window, float brightness) {
        // Skips setAttributes when the value is already set, since this runs on every input event.
        if (window != null && window.getAttributes().screenBrightness != brightness) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = brightness;
            window.setAttributes(params);
        }
    }

    /**
     * Wraps the window's callback once so every dispatched touch, key or motion event counts as
     * user activity.
     */
    private void watchInput(final Window window) {
        final Window.Callback callback = window.getCallback();
        // An already-proxied callback is left alone, so resuming the same activity again doesn't
        // stack wrappers.
        if (callback == null || Proxy.isProxyClass(callback.getClass())) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Any Window.Callback method named dispatch...Event, such as
                        // dispatchTouchEvent or dispatchKeyEvent, counts as activity; other calls
                        // pass straight through.
                        if (method.getName().startsWith("dispatch") && method.getName().endsWith("Event")) {
                            onUserActivity(window);
                        }
                        try {
                            return method.invoke(callback, args);
                        } catch (InvocationTargetException e) {
                            // Rethrows the callback's own exception rather than the reflection
                            // wrapper.
                            throw e.getCause();
                        }
                    }
                }));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Window window = activity.getWindow();
        applyScreenOn(window);
        watchInput(window);
        onUserActivity(window);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the tracked window is reset; pausing any other activity changes nothing.
        if (m_window.get() == activity.getWindow()) {
            m_handler.removeCallbacks(m_dim);
            setBrightness(activity.getWindow(), WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
