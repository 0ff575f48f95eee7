/*
 * Draws an inflated lock-screen layout into a SurfaceTexture sized to the connected client, and
 * reports itself visible only while the phone is locked or was unlocked moments ago.
 * onClientConnected creates the texture, surface and laid-out view, and requestFrame then clears
 * the surface and draws that view whenever isVisible holds. Lock state comes from a broadcast
 * receiver registered through setContext, which tracks screen on/off and user-present events and
 * stamps the unlock time. onClientDisconnected drops the texture, surface and view, so a later
 * connect rebuilds them.
 */
package com.solrelio.weblinkmultilaser.service;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.InputEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.concurrent.TimeUnit;

public class LockScreenOverlay implements IOverlay {

    private static final String TAG = "LockScreenOverlay";
    /**
     * How long, in milliseconds after an unlock, the overlay stays visible; isVisible compares
     * this against the time since m_lastUnlockTime.
     */
    private static final long s_PauseAfterUnlockMS = 1500;

    private final IOverlayManager m_overlayManager;
    private final TextureCreator m_textureCreator;

    /**
     * isVisible tests only the lowest bit of these flags; when that bit is set, the overlay is
     * hidden unless m_userRequested is true.
     */
    private int m_appProjectionFlags; 
    private String m_lockScreenMessage = null;
    private int m_srcWidth = 0;
    private int m_srcHeight = 0;
    private SurfaceTexture m_texture;
    private Surface m_surface;
    private Rect m_srcRect;
    private Context m_context;
    private BroadcastReceiver m_screenOnOffReceiver = null;
    /**
     * Written from the broadcast receiver callback and read by isVisible, hence volatile.
     */
    private volatile boolean m_isPhoneLocked = false;
    /**
     * A System.nanoTime value, stamped when an unlock is detected.
     */
    private long m_lastUnlockTime = 0; 
    /*
     * If m_userRequested = true, the overlay may be shown even when the
     * app projection flags would otherwise suppress it.
     */
    private boolean m_userRequested = false; 
    /**
     * Lets unregisterBroadcastReceiver skip the call unless a registration actually happened.
     */
    private boolean m_BCReceiverRegistered = false;
    /**
     * The laid-out lock_screen view. It is null before the first connect and after a disconnect,
     * which keeps isVisible false.
     */
    private View m_view;

    public LockScreenOverlay(IOverlayManager overlayManager, Context context, TextureCreator textureCreator) {
        m_overlayManager = overlayManager;
        m_context = context;
        m_textureCreator = textureCreator;
    }

    /**
     * Stores the trimmed message, with null turned into an empty string. If the view exists, the
     * text goes into tvMessage at once; otherwise onClientConnected applies it when the view is
     * inflated.
     */
    public void setLockScreenMessage(String lockScreenMessage) {
        m_lockScreenMessage = lockScreenMessage != null ? lockScreenMessage
                .trim() : "";

        synchronized (this) {
            if (m_view != null) {
                // Update the message
                TextView tvMessage = (TextView) m_view
                        .findViewById(R.id.tvMessage);
                tvMessage.setText(m_lockScreenMessage);
                // And force a re-draw
                m_view.invalidate();
            }
        }
    }
    
    @Override
    public SurfaceTexture getTexture() {
        synchronized (this) {
            // Returns null while hidden, so callers get no texture unless isVisible holds.
            return isVisible() ? m_texture : null;
        }
    }

    @Override
    public Rect getBounds() {
        synchronized (this) {
            // The bounds stay set while a client is connected, even while hidden; only getTexture,
            // requestFrame and handleEvent depend on isVisible.
            return m_srcRect;
        }
    }

    @Override
    public Rect getClipRect() {
        return null;
    }

    @Override
    public void requestFrame() {
        synchronized (this) {
            try {
                // While hidden, the surface is left untouched.
                if (isVisible()) {
                    View view = m_view;
                    if (view != null) {
                        // Clearing to transparent first keeps any area the view does not paint
                        // see-through, instead of showing the previous frame.
                        Canvas canvas = m_surface.lockCanvas(null);
                        canvas.drawColor(Color.TRANSPARENT,
                                PorterDuff.Mode.CLEAR);
                        view.draw(canvas);
                        m_surface.unlockCanvasAndPost(canvas);
                    }
                }
            } catch (Exception e) {
                // This could occur if the surface texture was released.
                MCSLogger
                        .log(MCSLogger.eError, TAG,
                                "Exception in LockScreenOverlay.requestFrame()",
                                e);
            }
        }
    }

    @Override
    public boolean handleEvent(InputEvent event) {
        synchronized (this) {
            // Claims every input event, whatever its type or position, while visible; while hidden
            // it returns false.
            return isVisible();
        }
    }

    @Override
    public boolean isFullScreenOpaque() {
        return false;
    }

    @Override
    public int getParentPid() {
        // This overlay is not bound to a specific application session
        // so return -1
        return -1;
    }

    @Override
    public VideoSyncManager getVideoSyncManager() {
        return null;
    }

    @Override
    public int getZOrder() {
        return WLServiceImpl.Z_ORDER_LOCK_SCREEN_MSG;
    }

    /**
     * Visible only if a view exists, the projection flags allow it, and the phone is either locked
     * or was unlocked less than s_PauseAfterUnlockMS ago. Example: an unlock 1.2 s ago gives a
     * delta of 1200, which is under 1500, so the overlay still shows; at 1.6 s it hides.
     */
    public synchronized boolean isVisible() {

        long now = System.nanoTime();
        // Converts the nanosecond gap to whole milliseconds, truncating any remainder.
        long delta = TimeUnit.MILLISECONDS.convert(now - m_lastUnlockTime,
                TimeUnit.NANOSECONDS);

        boolean canShowOverlayDuringProjection = m_userRequested
                || (m_appProjectionFlags & 1) == 0;

        return (m_view != null)
                && (m_view.getVisibility() & View.VISIBLE) == 0
                && canShowOverlayDuringProjection
                && (m_isPhoneLocked || delta < s_PauseAfterUnlockMS);
    }

    /**
     * Rebuilds only for positive sizes that differ from the current ones, so a repeated size or a
     * zero leaves everything as it is. The old surface and texture are released before a new
     * texture is made, and the overlay is removed from the manager if a texture existed.
     */
    public synchronized void onClientConnected(int width, int height) {
        if (width > 0 && height > 0 && (m_srcWidth != width
                || m_srcHeight != height)) {
            if (m_surface != null) {
                m_surface.release();
                m_surface = null;
            }
            if (m_texture != null) {
                m_texture.release();
                m_texture = null;
                m_overlayManager.removeOverlay(this);
            }

            m_texture = m_textureCreator.createTexture(width, height);

            // If creation fails, m_texture stays null and the stored size is not updated, so a
            // later call with the same size tries again.
            if (m_texture != null) {
                try {
                    m_surface = new Surface(m_texture);
                    m_srcWidth = width;
                    m_srcHeight = height;
                    m_srcRect = new Rect(0, 0, width, height);

                    LayoutInflater inflater = (LayoutInflater) m_context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    m_view = inflater.inflate(R.layout.lock_screen, null);
                    // The view is never attached to a window, so it is measured and laid out at
                    // exactly the client size to have a size to draw at.
                    m_view.measure(
                            View.MeasureSpec.makeMeasureSpec(width,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(height,
                                    View.MeasureSpec.EXACTLY));
                    m_view.layout(0, 0, m_view.getMeasuredWidth(),
                            m_view.getMeasuredHeight());

                    // Applies a message that was set before the view existed; null means
                    // setLockScreenMessage has not been called.
                    if (m_lockScreenMessage != null) {
                        TextView tvMessage = (TextView) m_view
                                .findViewById(R.id.tvMessage);
                        tvMessage.setText(m_lockScreenMessage);

                        // Since the message could be of different length, the
                        // best way to handle it is to request a Layout first
                        m_view.requestLayout();
                    }
                } catch (Exception e) {
                    // Failures are only logged; fields assigned before the failure keep their new
                    // values.
                    MCSLogger.log(MCSLogger.eError, TAG,
                            "Error creating texture", e);
                }
            } else {
                MCSLogger.log(MCSLogger.eDebug, TAG, "texture not created");
            }
        }
    }

    /**
     * Clears the stored size so the next onClientConnected rebuilds even at the same size. Nulling
     * m_view keeps isVisible false until then.
     */
    synchronized void onClientDisconnected() {
        if (m_surface != null) {
            m_surface.release();
            m_surface = null;
        }
        if (m_texture != null) {
            m_texture.release();
            m_texture = null;
            m_overlayManager.removeOverlay(this);
        }
        m_srcWidth = 0;
        m_srcHeight = 0;
        m_srcRect = null;
        m_view = null;
    }

    /**
     * Unregisters from the old context before registering with the new one, so the receiver is not
     * left registered on both.
     */
    public void setContext(Context context) {
        unregisterBroadcastReceiver();
        m_context = context;
        registerBroadcastReceiver();
    }
    
    /**
     * Listens for screen on, screen off and user present. It then seeds m_isPhoneLocked from the
     * keyguard's current state, so the lock state is right before the first broadcast arrives. The
     * receiver object is created once and reused across contexts.
     */
    private void registerBroadcastReceiver() {
        // make sure you register BROADCAST ACTION for USER_PRESENT
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        if (m_screenOnOffReceiver == null) {
            m_screenOnOffReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action == null) {
                        return;
                    }

                    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        m_isPhoneLocked = true;
                    } else if (action.equals(Intent.ACTION_USER_PRESENT)
                            || action.equals(Intent.ACTION_SCREEN_ON)) {

                        // Screen-on can arrive while the keyguard is still up, so the keyguard is
                        // checked. Only when it is not in restricted input mode is the phone
                        // treated as unlocked and the unlock time stamped.
                        KeyguardManager keyguardManager = (KeyguardManager) context
                                .getSystemService(Context.KEYGUARD_SERVICE);
                        if (keyguardManager != null
                                && keyguardManager.inKeyguardRestrictedInputMode()) {
                            m_isPhoneLocked = true;
                        } else {
                            m_lastUnlockTime = System.nanoTime();
                            m_isPhoneLocked = false;
                        }
                    }
                }
            };
        }

        // With a null context, nothing is registered and m_BCReceiverRegistered stays false.
        if (m_context != null) {
            m_context.registerReceiver(m_screenOnOffReceiver, filter);
            m_BCReceiverRegistered = true;
            KeyguardManager keyguardManager = (KeyguardManager) m_context
                    .getSystemService(Context.KEYGUARD_SERVICE);
            m_isPhoneLocked = keyguardManager
                    .inKeyguardRestrictedInputMode();
        }
    }
    
    public void unregisterBroadcastReceiver() {
        // Unregister failures are logged as a warning, and the flag is cleared either way, so a
        // later register starts fresh.
        if (m_context != null && m_BCReceiverRegistered) {
            try {
                m_context.unregisterReceiver(m_screenOnOffReceiver);
            } catch (Exception e) {
                MCSLogger.log(MCSLogger.ELogType.eWarning, TAG,
                        "Broadcast receiver could not be unregistered for some reason(maybe it's already unregistered)");
            }
            
            m_BCReceiverRegistered = false;
        }
    }

    /**
     * Changes only the cardView child inside the layout, not the state isVisible reads; before the
     * view is inflated, it does nothing.
     */
    public void showOverlay(boolean show) {
        if (m_view != null) {
            View cardView = m_view.findViewById(R.id.cardView);
            if (cardView != null) {
                cardView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Lets isVisible ignore the projection flag bit.
     */
    public void setShouldAlwaysShow(boolean shouldAlwaysShow) {
        m_userRequested = shouldAlwaysShow;
    }

    /**
     * The new flags take effect on the next isVisible call.
     */
    public void setAppProjectionFlags(int appProjectionFlags) {
        this.m_appProjectionFlags = appProjectionFlags;
    }

    private void draw() {
    }
}
