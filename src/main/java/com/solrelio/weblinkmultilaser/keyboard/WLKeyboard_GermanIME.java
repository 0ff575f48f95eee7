/*
 * Hosts the German keyboard service in-process for WLServiceImpl. init attaches the host's
 * context, runs onCreate and onBind itself and makes the input window an overlay; after that,
 * showKeyboard starts input on a host-supplied connection and hideKeyboard ends it. The field
 * m_inputConnection doubles as the shown flag that hideKeyboard, isKeyboardShown and the delayed
 * extracted-text refresh consult. Window size follows getResources, which caches display metrics
 * swapped to landscape. onStartInputView and onFinishInputView tell the host when the keyboard
 * appears or goes.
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

import com.solrelio.keyboard.german.GermanKeyboardService;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;
import com.zalvanix.androidext.InputMethodService;

public class WLKeyboard_GermanIME extends GermanKeyboardService implements
        IWLKeyboard {
    private static final String TAG = "WLKeyboard_GermanIME";

    private InputMethod m_inputMethod;
    private WLServiceImpl m_service;
    /**
     * Set by showKeyboard and cleared by hideKeyboard; non-null means the keyboard counts as
     * shown.
     */
    private InputConnection m_inputConnection;
    private Resources m_resources;

    /**
     * Bound to the main looper, so the delayed refresh runs on the UI thread whichever thread asks
     * for it.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean init(WLServiceImpl service) {
        m_service = service;

        attachBaseContext(service.getContext());

        boolean bResult = true;

        // If anything here throws, init returns false, but the keyboard switcher is still
        // installed.
        try {
            onCreate();

            onBind(null);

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

        // Attaches a fresh Binder as the token on API 29 and up, and only once the input method
        // interface has been captured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && m_inputMethod != null) {

            m_inputMethod.attachToken(new Binder());
        }

        return bResult;
    }

    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface() {
        AbstractInputMethodService.AbstractInputMethodImpl impl = super.onCreateInputMethodInterface();
        // Kept so showKeyboard can call startInput directly.
        m_inputMethod = impl;
        MCSLogger.log(TAG, "onCreateInputMethodInterface: Input method is set");
        return impl;
    }

    @Override
    public void terminate() {
        // In case terminate is called without hiding the keyboard first
        // -> hide the keyboard now
        hideKeyboard();

        // Unbinding and destroying mirror the onBind and onCreate calls in init.
        onUnbind(null);
        onDestroy();
        m_inputMethod = null;
    }

    @Override
    public void showKeyboard(InputConnection inputConn, EditorInfo attribute) {
        // A null argument, or a missing input method before init or after terminate, makes the
        // call do nothing.
        if (inputConn != null && attribute != null && m_inputMethod != null) {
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
        if (m_inputConnection != null) {
            m_inputConnection = null;
            dismissLanguagePopup();
            this.hideWindow();
            // Feeds the cached Resources' configuration to onConfigurationChanged once the window
            // is hidden.
            onConfigurationChanged(getResources().getConfiguration());
        }
    }

    @Override
    public boolean isKeyboardShown() {
        return m_inputConnection != null;
    }

    @Override
    public void requestUpdateText() {
        // Calls are not merged: three requests in a row schedule three refreshes, each 50 ms after
        // its own call.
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

        // Starts from the window's current attributes and overrides only placement and size.
        lp.copyFrom(wnd.getAttributes());

        lp.gravity = Gravity.START | Gravity.TOP;
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        lp.x = IWLKeyboard.OFFSCREEN_POS;
        lp.y = IWLKeyboard.OFFSCREEN_POS;

        lp.width = metrics.widthPixels;
        // Fullscreen takes the whole landscape height; otherwise the window wraps its content.
        lp.height = isFullscreenMode() ? metrics.heightPixels : WindowManager.LayoutParams.WRAP_CONTENT;

        wnd.setAttributes(lp);

        // The host learns the keyboard is up before the text refresh is scheduled and the dialog
        // is shown.
        m_service.onKeybordStateChanged(true);
        m_service.showKeyboard(true);

        requestUpdateText();

        dialog.show();

    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);

        // Counterpart to onStartInputView: the host is told the keyboard is gone.
        m_service.onKeybordStateChanged(false);
        m_service.showKeyboard(false);
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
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
        // Uses the adjusted landscape width, not the device's current width.
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public Resources getResources() {
        if (m_resources == null) {
            Resources resources = super.getResources();
            DisplayMetrics actualMetrics = resources.getDisplayMetrics();
            DisplayMetrics adjustedMetrics = new DisplayMetrics();
            adjustedMetrics.setTo(actualMetrics);

            // Portrait only; a width equal to the height leaves the metrics as they are.
            if (adjustedMetrics.widthPixels < adjustedMetrics.heightPixels) {
                changeOrientation(adjustedMetrics);
            }

            // Shares the base assets and configuration but carries the adjusted metrics.
            m_resources = new Resources(resources.getAssets(), adjustedMetrics, resources.getConfiguration());
        }
        return m_resources;
    }

    private void updateExtractedText() {
        if (m_inputConnection != null) {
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
            // The hints ask for up to 1024 characters and 100 lines.
            request.hintMaxChars = 1024;
            request.hintMaxLines = 100;
            request.token = token;
            ExtractedText extractedText = m_inputConnection.getExtractedText(request, 0);
            // The token sent with the request, 0 by default, is reported along with the text.
            onUpdateExtractedText(request.token, extractedText);
        }
    }

    /**
     * Converts portrait metrics to landscape in place, swapping both the pixel sizes and
     * xdpi/ydpi.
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
