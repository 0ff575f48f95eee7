/*
 * Wraps the Portuguese keyboard service so a WLServiceImpl can drive it directly. init attaches
 * the service's context, runs onCreate and onBind itself, retypes the input window as an overlay
 * and installs a KeyboardSwitcher built from the service. showKeyboard starts input on a given
 * InputConnection, and hideKeyboard drops it, dismisses the language popup and hides the window. A
 * non-null m_inputConnection is the shown state that the delayed text refresh also checks.
 * Starting the input view places the window offscreen at full width, informs the service and
 * refreshes extracted text after 50 ms on the main thread. getResources caches landscape-forced
 * metrics.
 */
package com.solrelio.weblinkmultilaser.keyboard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Resources;
import android.inputmethodservice.AbstractInputMethodService;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;

import com.solrelio.keyboard.portuguese.PortugueseKeyboardService;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;
import com.zalvanix.androidext.InputMethodService;

/*
* Customized Portuguese IME Service class, which extends the Portuguese IME Service class and
* implements the IWLKeyboard interface
* */
@SuppressLint("NewApi")
public class WLKeyboard_PortugueseIME extends PortugueseKeyboardService implements IWLKeyboard {
    private static final String TAG = "WLKeyboard_PortugueseIME";
    /**
     * Set in init; several callbacks dereference it, so they fail if they run before init.
     */
    private WLServiceImpl m_service;

    /**
     * Posts to the main looper, so the text refresh always runs on the main thread.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while the keyboard counts as shown, and null otherwise.
     */
    private InputConnection m_inputConnection;
    /**
     * Comes from onCreateInputMethodInterface and is cleared by terminate; while it is null,
     * showKeyboard is ignored.
     */
    private InputMethod m_inputMethod;
    /**
     * Lazily created by getResources and kept for the life of the object.
     */
    private Resources m_resources;

    @Override
    public boolean init(WLServiceImpl service) {
        m_service = service;
        // The context must be attached before the lifecycle calls and getWindow below.
        attachBaseContext(service.getContext());
        // False unless every step in the try completes; the later steps run regardless.
        boolean result = false;
        try {
            // initialize the keyboard service
            onCreate();
            onBind(null);

            // On version 26 or above - patch the window type
            int windowsType = 
                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) ? 
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : 
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // Uses the overlay type on API 26 and later, and the system-alert type before that.
            getWindow().getWindow().setType(windowsType);
            result = true;
        }
        catch (Exception e) {
            // Logged without rethrowing; the failure only shows up as a false return.
            MCSLogger.log(MCSLogger.eError, TAG, "Error initializing InputMethodService", e);
        }

        // set the custom Portuguese keyboard switcher
        setKeyboardSwithcer(new KeyboardSwitcher(m_service));

        // On API 29 and later, a new Binder is attached as the token when the input method has
        // been created.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && m_inputMethod != null) {
            m_inputMethod.attachToken(new Binder());
        }

        return result;
    }

    @Override
    public AbstractInputMethodImpl onCreateInputMethodInterface() {
        AbstractInputMethodService.AbstractInputMethodImpl inputMethod = super.onCreateInputMethodInterface();
        // Stored for showKeyboard, which calls startInput on it directly.
        m_inputMethod = inputMethod;
        MCSLogger.log(TAG, "onCreateInputMethodInterface: Input method is set");
        return inputMethod;
    }

    @Override
    public void terminate() {
        // Returns immediately when nothing is shown.
        hideKeyboard();

        // terminate the keyboard service
        onUnbind(null);
        onDestroy();

        // Nulled once the service is destroyed, which disables showKeyboard.
        m_inputMethod = null;
    }

    @Override
    public void showKeyboard(InputConnection inputConnection, EditorInfo info) {
        // The request is dropped unless the connection, the editor info and the input method are
        // all present.
        if(inputConnection != null && info != null && m_inputMethod != null) {
            if(m_inputConnection != null) {
                // Resets the window and popup before switching to the new connection.
                hideKeyboard();
            }

            m_inputConnection = inputConnection;
            // Input starts before showWindow, so the window appears for this editor.
            m_inputMethod.startInput(inputConnection, info);
            showWindow(true);
        }
    }

    @Override
    public void hideKeyboard() {
        if(m_inputConnection != null) {
            // Cleared first, so isKeyboardShown turns false and any queued refresh skips.
            m_inputConnection = null;

            dismissLanguagePopup();
            hideWindow();
            // Reapplies the configuration of the cached resources.
            onConfigurationChanged(getResources().getConfiguration());
        }
    }

    @Override
    public boolean isKeyboardShown() {
        return m_inputConnection != null;
    }

    @Override
    public void requestUpdateText() {
        // After 50 ms the refresh runs on the main thread, and only if a connection still exists.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateExtractedText();
            }
        }, 50);
    }

    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);

        // make the input window span the screen width
        Dialog dialog = getWindow();
        Window window = dialog.getWindow();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Keeps the existing attributes apart from the fields changed below.
        params.copyFrom(window.getAttributes());
        params.gravity = Gravity.START | Gravity.TOP;
        // Allows the window to sit off the screen at OFFSCREEN_POS.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.x = IWLKeyboard.OFFSCREEN_POS;           // set it offscreen to "hide" the window
        params.y = IWLKeyboard.OFFSCREEN_POS;
        // Width comes from the landscape-forced metrics, so a 1080x2340 portrait screen gives
        // 2340.
        params.width = metrics.widthPixels;
        // Fullscreen uses the metrics height, 1080 in that example; otherwise the window wraps its
        // content.
        params.height = isFullscreenMode() ? metrics.heightPixels : ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        m_service.onKeybordStateChanged(true);
        m_service.showKeyboard(true);
        // The refresh is scheduled after the service has been told the keyboard is up.
        requestUpdateText();

        // initially keep the keyboard offscreen until the first copy of the edit box
        // is received
        dialog.show();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);

        // Undoes the two notifications sent in onStartInputView.
        m_service.onKeybordStateChanged(false);
        m_service.showKeyboard(false);
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        int keyboardMode = m_service.getKeyboardMode();
        boolean result;
        // The keyboard mode requested by the service decides fullscreen; unknown values defer to
        // the base class.
        switch (keyboardMode) {
            case WLServiceImpl.KBD_MODE_FULL_SCREEN:     // always fullscreen
                result = true;
                break;
            case WLServiceImpl.KBD_MODE_CONDENSED:     // inline keyboard
                result = false;
                break;
            case WLServiceImpl.KBD_MODE_DEFAULT:     // default fullscreen keyboard implementation
            default:
                result = super.onEvaluateFullscreenMode();
                break;
        }
        return result;
    }

    @Override
    public int getMaxWidth() {
        // Reports the longer side of the display, because the cached metrics are landscape.
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public android.inputmethodservice.InputMethodService getKeyboard() {
        return this;
    }

    @Override
    public Resources getResources() {
        // Computed only once, so later display changes are not reflected.
        if(m_resources == null) {
            Resources res = super.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            DisplayMetrics newMetrics = new DisplayMetrics();
            // The swap below works on a copy, never on the base metrics.
            newMetrics.setTo(metrics);

            // Only portrait metrics are swapped; landscape or square metrics stay as they are.
            if(newMetrics.widthPixels < newMetrics.heightPixels) {
                changeOrientation(newMetrics);
            }

            m_resources = new Resources(res.getAssets(), newMetrics, res.getConfiguration());
        }
        return m_resources;
    }

    private void updateExtractedText() {
        if(m_inputConnection != null) {
            // Remains 0 if the connection is another type or if the token call throws.
            int token = 0;
            try {
                if(m_inputConnection instanceof InputConnectionImpl) {
                    token = ((InputConnectionImpl) m_inputConnection).getLastExtractToken();
                    MCSLogger.log(TAG, "updateExtractedText: " + token);
                }
            }
            catch (Exception e) {
                MCSLogger.log(TAG, "getLastExtractToken failed: ", e);
            }

            ExtractedTextRequest etr = new ExtractedTextRequest();
            // Hints that limit the snapshot to 1024 characters and 100 lines.
            etr.hintMaxChars = 1024;
            etr.hintMaxLines = 100;
            etr.token = token;
            // Flags 0 requests a one-time snapshot; the result, even if null, is passed on
            // unchanged.
            ExtractedText et = m_inputConnection.getExtractedText(etr, 0);

            // Hands the snapshot to the service's update handler with the matching token.
            onUpdateExtractedText(token,et);
        }
    }


    /**
     * Exchanges width with height and xdpi with ydpi in place, then passes the metrics to
     * InputMethodService.changeOrientation.
     */
    private static void changeOrientation(DisplayMetrics metrics) {
        int temp = metrics.widthPixels;
        metrics.widthPixels = metrics.heightPixels;
        metrics.heightPixels = temp;

        float tempF = metrics.xdpi;
        metrics.xdpi = metrics.ydpi;
        metrics.ydpi = tempF;

        InputMethodService.changeOrientation(metrics);
    }
}
