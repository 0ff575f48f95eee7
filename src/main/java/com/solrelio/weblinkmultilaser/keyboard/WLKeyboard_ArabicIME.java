/*
 * Runs ArabicKeyboardService as an in-process input method driven by WLServiceImpl rather than by
 * the system. init attaches the service's context, runs the create and bind steps by hand, and
 * gives the window an overlay type. showKeyboard and hideKeyboard start and end input through the
 * InputMethod captured in onCreateInputMethodInterface, and onStartInputView places the window
 * offscreen and notifies the service. Resources are replaced by copies with width and height
 * swapped when the display is portrait, so layout always treats the wider side as width. init must
 * run before showKeyboard, and terminate undoes it.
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

import com.solrelio.keyboard.arabic.ArabicKeyboardService;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;
import com.zalvanix.androidext.InputMethodService;

/**
 * Implementation of IWLKeyboard interface for Arabic keyboard
 */
public class WLKeyboard_ArabicIME extends ArabicKeyboardService implements IWLKeyboard {

    private static final String TAG = "WLKeyboard_ArabicIME";

    private WLServiceImpl m_service;
    /**
     * Non-null exactly while the keyboard is shown; isKeyboardShown reports this.
     */
    private InputConnection m_inputConnection;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private Resources m_resources;
    /**
     * Set by onCreateInputMethodInterface and cleared by terminate; showKeyboard does nothing
     * while it is null.
     */
    private InputMethod m_inputMethod;

    @Override
    public boolean init(WLServiceImpl service) {

        boolean result = true;
        m_service = service;
        // The context has to be attached before onCreate, because these lifecycle calls are made
        // by hand here.
        attachBaseContext(service.getContext());
        try {
            onCreate();
            onBind(null);

            // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on; older releases use
            // TYPE_SYSTEM_ALERT.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            getWindow().getWindow().setType(type);
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eError, TAG, "Error initializing InputMethodService", e);
            // On failure the switcher is still installed, but init returns false.
            result = false;
        }

        setKeyboardSwithcer(new KeyboardSwitcher(m_service));

        // On Android Q and later, a fresh Binder is attached as the input method's token.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && m_inputMethod != null) {
            m_inputMethod.attachToken(new Binder());
        }

        return result;
    }

    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface() {
        AbstractInputMethodService.AbstractInputMethodImpl inputMethod = super.onCreateInputMethodInterface();
        m_inputMethod = inputMethod;
        MCSLogger.log(TAG, "onCreateInputMethodInterface: Input method is set");
        return inputMethod;
    }

    @Override
    public void terminate() {
        // Hiding runs first, while the connection and window still exist, before unbind and
        // destroy.
        hideKeyboard();
        onUnbind(null);
        onDestroy();

        m_inputMethod = null;
    }

    @Override
    public void showKeyboard(InputConnection ic, EditorInfo editorInfo) {
        // Missing arguments, or a call before the input method exists, are ignored silently.
        if (ic == null || editorInfo == null || m_inputMethod == null) {
            return;
        }
        // Any earlier session is hidden first so its state is reset before the new connection is
        // stored.
        if(m_inputConnection != null) {
            hideKeyboard();
        }

        m_inputConnection = ic;
        m_inputMethod.startInput(ic, editorInfo);
        showWindow(true);
    }

    @Override
    public void hideKeyboard() {
        // The guard makes repeated calls no-ops. After hiding, the current configuration is passed
        // back through onConfigurationChanged.
        if(m_inputConnection != null) {
            m_inputConnection = null;
            this.dismissLanguagePopup();
            hideWindow();
            this.onConfigurationChanged(this.getResources().getConfiguration());
        }
    }

    @Override
    public boolean isKeyboardShown() {
        return m_inputConnection != null;
    }

    @Override
    public void requestUpdateText() {
        // Runs on the main looper after 50 ms.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateExtractedText();
            }
        }, 50);
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {

        super.onStartInputView(info, restarting);

        Dialog dialog = getWindow();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams  params = new WindowManager.LayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The existing attributes are copied first, then gravity, flags, position and size are
        // overridden.
        params.copyFrom(window.getAttributes());
        params.gravity = Gravity.START | Gravity.TOP;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // FLAG_LAYOUT_NO_LIMITS lets the window be placed at OFFSCREEN_POS outside the screen
        // bounds.
        params.x = IWLKeyboard.OFFSCREEN_POS;
        params.y = IWLKeyboard.OFFSCREEN_POS;

        params.width = dm.widthPixels;
        // Full display height in fullscreen mode, otherwise the content height.
        params.height = isFullscreenMode() ? dm.heightPixels : WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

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

        boolean result;

        // 0 - full screen, 1 - windowed, otherwise automatic
        switch(m_service.getKeyboardMode()) {
            case WLServiceImpl.KBD_MODE_FULL_SCREEN:
                result = true;
                break;
            case WLServiceImpl.KBD_MODE_CONDENSED:
                result = false;
                break;
            default:
                // Any other mode falls back to the superclass's automatic choice.
                result = super.onEvaluateFullscreenMode();
                break;
        }

        return result;
    }

    @Override
    public int getMaxWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public Resources getResources() {
        // Built once and cached, so later display changes are not reflected. The metrics are
        // copied so the originals stay unchanged.
        if(m_resources == null) {
            Resources originalResources = super.getResources();
            DisplayMetrics displayMetrics = originalResources.getDisplayMetrics();
            DisplayMetrics displayMetrics2 = new DisplayMetrics();
            displayMetrics2.setTo(displayMetrics);
            // Example: 1080x1920 portrait metrics become 1920x1080, with xdpi and ydpi swapped
            // too.
            if(displayMetrics2.widthPixels < displayMetrics2.heightPixels) {
                changeOrientation(displayMetrics2);
            }

            m_resources = new Resources(originalResources.getAssets(), displayMetrics2, originalResources.getConfiguration());
        }

        return m_resources;
    }

    /**
     * Uses the token from InputConnectionImpl, or 0 for other connections or if reading it fails.
     * It requests up to 1024 characters and 100 lines, then passes the result to
     * onUpdateExtractedText.
     */
    private void updateExtractedText() {
        if(m_inputConnection != null) {

            int token = 0;

            try {
                if(m_inputConnection instanceof InputConnectionImpl) {
                    InputConnectionImpl impl = (InputConnectionImpl) m_inputConnection;
                    token = impl.getLastExtractToken();
                    MCSLogger.log(TAG, "updateExtractedText: " + token);

                }
            } catch (Exception e) {
                MCSLogger.log(TAG, "getLastExtractToken failed: ", e);
            }

            ExtractedTextRequest req = new ExtractedTextRequest();
            req.hintMaxChars = 1024;
            req.hintMaxLines = 100;
            req.token = token;
            InputConnection ic = m_inputConnection;
            ExtractedText et =  ic.getExtractedText(req, 0);
            onUpdateExtractedText(token, et);
        }
    }

    /**
     * Swaps the size and dpi fields in place, then passes the metrics to
     * InputMethodService.changeOrientation.
     */
    private static void changeOrientation(DisplayMetrics displayMetrics) {
        int realOrientationWidth = displayMetrics.widthPixels;
        displayMetrics.widthPixels = displayMetrics.heightPixels;
        displayMetrics.heightPixels = realOrientationWidth;
        float realOrientationXDPI = displayMetrics.xdpi;
        displayMetrics.xdpi = displayMetrics.ydpi;
        displayMetrics.ydpi = realOrientationXDPI;
        InputMethodService.changeOrientation(displayMetrics);
    }

    @Override
    public android.inputmethodservice.InputMethodService getKeyboard() {
        return this;
    }
}
