/*
 * Runs the English keyboard service inside the host WLServiceImpl instead of as a system-bound
 * input method. init drives its lifecycle by hand and turns its window into an overlay;
 * showKeyboard and hideKeyboard then start and end input on a connection the host supplies, and
 * the input-view callbacks report visibility back to the host. m_inputConnection is the shared
 * shown state, checked by hideKeyboard, isKeyboardShown and the delayed text refresh. Sizing uses
 * getResources, which caches metrics forced to landscape. init must run before showKeyboard, and
 * terminate ends the lifecycle.
 */
package com.solrelio.weblinkmultilaser.keyboard;

import android.app.Dialog;
import android.content.res.Resources;
import android.inputmethodservice.AbstractInputMethodService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;

import com.solrelio.keyboard.english.EnglishKeyboardService;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;
import com.zalvanix.androidext.InputMethodService;

public class WLKeyboard_EnglishIME extends EnglishKeyboardService implements
        IWLKeyboard {
    private static final String TAG = "WLKeyboard_EnglishIME";

    /**
     * Captured in onCreateInputMethodInterface; showKeyboard does nothing while it is null, and
     * terminate clears it.
     */
    private InputMethod m_inputMethod;
    private WLServiceImpl m_service;
    private InputConnection m_inputConnection;
    /**
     * Assigned only in getResources and never reset, so the first metrics seen hold for the
     * object's lifetime.
     */
    private Resources m_resources;

    private final Handler m_handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean init(WLServiceImpl service) {
        MCSLogger.log(TAG, "WLKeyboard_EnglishIME:init: ");
        m_service = service;

        // Supplies the host's Context by hand; onCreate and getWindow below need a base context.
        attachBaseContext(service.getContext());

        boolean bResult = true;

        try {
            // An exception in these steps makes init return false, yet the switcher and token
            // below are still set.
            onCreate();

            onBind(null);

            // TYPE_APPLICATION_OVERLAY exists only from API 26; older releases use
            // TYPE_SYSTEM_ALERT.
            int overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                overlayType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            getWindow().getWindow().setType(overlayType);
        } catch (Exception e) {
            bResult = false;
            MCSLogger.log(MCSLogger.eError, TAG, "Error initializing InputMethodService", e);
        }

        setKeyboardSwithcer(new KeyboardSwitcher(m_service));

        // Reached only if onCreateInputMethodInterface already ran during the lifecycle calls
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && m_inputMethod != null) {

            m_inputMethod.attachToken(new Binder());

        }
        return bResult;
    }

    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface() {
        AbstractInputMethodService.AbstractInputMethodImpl impl = super.onCreateInputMethodInterface();
        m_inputMethod = impl;
        MCSLogger.log(TAG, "onCreateInputMethodInterface: Input method is set");
        return impl;
    }

    @Override
    public void terminate() {
        MCSLogger.log(TAG, "WLKeyboard_EnglishIME:terminate: ");
        // In case terminate is called without hiding the keyboard first
        // -> hide the keyboard now
        hideKeyboard();

        onUnbind(null);
        onDestroy();

        // Later showKeyboard calls become no-ops until onCreateInputMethodInterface runs again.
        m_inputMethod = null;
    }

    @Override
    public void showKeyboard(InputConnection inputConn, EditorInfo attribute) {
        MCSLogger.log(TAG, "WLKeyboard_EnglishIME:showKeyboard: ");

        if (inputConn != null && attribute != null && m_inputMethod != null) {
            // A previous session is hidden first, so its cleanup runs before the new connection
            // replaces it.
            if (m_inputConnection != null) {
                hideKeyboard();
            }

            m_inputConnection = inputConn;
            m_inputMethod.startInput(inputConn, attribute);
            this.showWindow(true);
        }
    }

    @Override
    public void hideKeyboard() {
        MCSLogger.log(TAG, "WLKeyboard_EnglishIME:hideKeyboard: ");

        // Repeat calls are harmless: only the first clears the connection and hides the window.
        if (m_inputConnection != null) {
            m_inputConnection = null;
            dismissLanguagePopup();
            this.hideWindow();
            onConfigurationChanged(getResources().getConfiguration());
        }
    }

    @Override
    public boolean isKeyboardShown() {
        // Reflects the connection state, not the actual window visibility.
        return m_inputConnection != null;
    }

    @Override
    public void requestUpdateText() {
        // Each call posts its own runnable; if hideKeyboard runs within the 50 ms, the refresh
        // finds no connection and does nothing.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateExtractedText();
            }
        }, 50);
    }

    @Override
    public android.inputmethodservice.InputMethodService getKeyboard() {
        return this;
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);

        Dialog dialog = getWindow();
        Window wnd = dialog.getWindow();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        lp.copyFrom(wnd.getAttributes());

        lp.gravity = Gravity.START | Gravity.TOP;
        // NO_LIMITS lets the window sit at OFFSCREEN_POS even outside the screen bounds.
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        lp.x = IWLKeyboard.OFFSCREEN_POS;
        lp.y = IWLKeyboard.OFFSCREEN_POS;

        // Landscape width: a 1080x2340 portrait display gives 2340 here; the height is full only
        // in fullscreen mode.
        lp.width = metrics.widthPixels;
        lp.height = isFullscreenMode() ? metrics.heightPixels : WindowManager.LayoutParams.WRAP_CONTENT;

        wnd.setAttributes(lp);

        m_service.onKeybordStateChanged(true);
        m_service.showKeyboard(true);

        requestUpdateText();

        dialog.show();

    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);

        m_service.onKeybordStateChanged(false);
        m_service.showKeyboard(false);
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // The host's mode forces fullscreen or condensed; any other mode falls back to the base
        // class.
        switch (m_service.getKeyboardMode()) {
            case WLServiceImpl.KBD_MODE_FULL_SCREEN:
                return true;
            case WLServiceImpl.KBD_MODE_CONDENSED:
                return false;
            default:
                return super.onEvaluateFullscreenMode();
        }
    }

    @Override
    public int getMaxWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public Resources getResources() {
        // Works on a copy so the base Resources' metrics stay untouched; a portrait 1080x2340
        // becomes 2340x1080, while square or landscape metrics are kept.
        if (m_resources == null) {
            Resources resources = super.getResources();
            DisplayMetrics actualMetrics = resources.getDisplayMetrics();
            DisplayMetrics adjustedMetrics = new DisplayMetrics();
            adjustedMetrics.setTo(actualMetrics);

            if (adjustedMetrics.widthPixels < adjustedMetrics.heightPixels) {
                changeOrientation(adjustedMetrics);
            }

            m_resources = new Resources(resources.getAssets(), adjustedMetrics, resources.getConfiguration());
        }
        return m_resources;
    }

    private void updateExtractedText() {
        if (m_inputConnection != null) {
            // Stays 0 when the connection is not an InputConnectionImpl or reading its token
            // throws.
            int token = 0;
            try {
                if (m_inputConnection instanceof InputConnectionImpl) {
                    InputConnectionImpl inputConnectionImpl = (InputConnectionImpl)m_inputConnection;
                    token = inputConnectionImpl.getLastExtractToken();
                    MCSLogger.log(TAG, "updateExtractedText: " + token);
                }
            } catch (Exception e) {
                MCSLogger.log(TAG, "getLastExtractToken failed: ", e);
            }

            ExtractedTextRequest request = new ExtractedTextRequest();
            // Flags 0 asks for a one-off snapshot without GET_EXTRACTED_TEXT_MONITOR; a null
            // result is passed on as it is.
            request.hintMaxChars = 1024;
            request.hintMaxLines = 100;
            request.token = token;
            ExtractedText extractedText = m_inputConnection.getExtractedText(request, 0);
            onUpdateExtractedText(request.token, extractedText);
        }
    }

    /**
     * Swaps pixel sizes and per-axis densities in place, then hands the metrics to the androidext
     * InputMethodService helper.
     */
    private static void changeOrientation(DisplayMetrics metrics) {
        int temp = metrics.widthPixels;
        metrics.widthPixels = metrics.heightPixels;
        metrics.heightPixels = temp;

        float tempDpi = metrics.xdpi;
        metrics.xdpi = metrics.ydpi;
        metrics.ydpi = tempDpi;

        InputMethodService.changeOrientation(metrics);
    }
}
