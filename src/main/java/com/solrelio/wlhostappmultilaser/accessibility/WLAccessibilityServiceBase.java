package com.solrelio.wlhostappmultilaser.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import com.solrelio.weblink.service.interfaces.IAccessibilityServiceEventReceiver;
import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;

import java.util.HashMap;
import java.util.Map;

/**
 * What the two accessibility services share: the IWLAccessibilityService binder that the WL service uses while a phone
 * app is mirrored (global actions, the soft keyboard, accessibility events), and the connection listener that HostApp
 * registers. Instances and listeners are kept per service class.
 */
public abstract class WLAccessibilityServiceBase extends AccessibilityService {

    public interface IServiceConnectedNotification {
        void onServiceConnected();
        void onServiceDisconnected();
    }

    private static final Map<Class<?>, WLAccessibilityServiceBase> s_instances = new HashMap<Class<?>, WLAccessibilityServiceBase>();
    private static final Map<Class<?>, IServiceConnectedNotification> s_listeners = new HashMap<Class<?>, IServiceConnectedNotification>();

    private final RemoteCallbackList<IAccessibilityServiceEventReceiver> m_receivers = new RemoteCallbackList<IAccessibilityServiceEventReceiver>();

    private final IWLAccessibilityService.Stub m_binder = new IWLAccessibilityService.Stub() {
        @Override
        public void registerAccessibilityEventReceiver(IAccessibilityServiceEventReceiver receiver) {
            m_receivers.register(receiver);
        }

        @Override
        public String getAccessibilityServiceID() {
            return WLAccessibilityServiceBase.this.getClass().getSimpleName();
        }

        @Override
        public void blockKeyboard() {
            setKeyboardShowMode(SHOW_MODE_HIDDEN);
        }

        @Override
        public void allowKeyboard() {
            setKeyboardShowMode(SHOW_MODE_AUTO);
        }

        @Override
        public boolean performGlobalAction(int action) {
            return WLAccessibilityServiceBase.this.performGlobalAction(action);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            onRemoteTouchEvent(event);
        }
    };

    /**
     * A touch from the head unit, in phone screen coordinates. Only the touch service acts on it.
     */
    protected void onRemoteTouchEvent(MotionEvent event) {
    }

    private void setKeyboardShowMode(int showMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getSoftKeyboardController().setShowMode(showMode);
        }
    }

    /**
     * The listener hears at once when the service is already connected, since the system may connect it before HostApp
     * is bound to the WL service.
     */
    static void registerConnectionListener(Class<?> serviceClass, IServiceConnectedNotification listener) {
        boolean isConnected;
        synchronized (WLAccessibilityServiceBase.class) {
            s_listeners.put(serviceClass, listener);
            isConnected = s_instances.containsKey(serviceClass);
        }
        if (isConnected && listener != null) {
            listener.onServiceConnected();
        }
    }

    static synchronized IWLAccessibilityService getInstance(Class<?> serviceClass) {
        WLAccessibilityServiceBase service = s_instances.get(serviceClass);
        return service != null ? service.m_binder : null;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        IServiceConnectedNotification listener;
        synchronized (WLAccessibilityServiceBase.class) {
            s_instances.put(getClass(), this);
            listener = s_listeners.get(getClass());
        }
        if (listener != null) {
            listener.onServiceConnected();
        }
    }

    @Override
    public void onDestroy() {
        IServiceConnectedNotification listener;
        synchronized (WLAccessibilityServiceBase.class) {
            s_instances.remove(getClass());
            listener = s_listeners.get(getClass());
        }
        m_receivers.kill();
        if (listener != null) {
            listener.onServiceDisconnected();
        }
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int i = m_receivers.beginBroadcast();
        while (i > 0) {
            i--;
            try {
                m_receivers.getBroadcastItem(i).onAccessibilityEvent(event);
            } catch (RemoteException e) {
                // a dead receiver is dropped by the list
            }
        }
        m_receivers.finishBroadcast();
    }

    @Override
    public void onInterrupt() {
    }
}
