/*
 * Runs the Ukrainian input method service inside this app's own service instead of letting the
 * system bind it. init starts the service by hand with the WLServiceImpl context, onCreate and
 * onBind, and the interface the base class builds is kept in m_inputMethod. showKeyboard then
 * starts input on a connection the caller supplies. When the input view starts, the keyboard
 * window is moved off-screen and WLServiceImpl is told the keyboard is shown. getResources reports
 * landscape metrics, so the width is always the longer screen side. Call init before showKeyboard;
 * terminate hides the keyboard, then unbinds and destroys the service.
 */
package com.solrelio.weblinkmultilaser.keyboard;

import android.app.Dialog;
import android.content.res.Resources;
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

import com.solrelio.keyboard.ukrainian.UkrainianKeyboardService;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;

/// IME version of the keyboard
public class WLKeyboard_UkrainianIME extends UkrainianKeyboardService implements IWLKeyboard
{
    private static final String TAG = "WLKeyboard_UkrainianIME";
    private WLServiceImpl m_service;
    /**
     * Posts delayed extracted-text refreshes on the main thread.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while the keyboard is shown; isKeyboardShown reads only this field.
     */
    private InputConnection m_inputConnection;
    /**
     * Stays null until the base class calls onCreateInputMethodInterface; showKeyboard does
     * nothing while it is null.
     */
    private InputMethod m_inputMethod;
    /**
     * Cache filled on the first getResources call; later rotations are not reflected.
     */
    private Resources m_resources;

    public WLKeyboard_UkrainianIME() {
    }

    @Override
    public boolean init(WLServiceImpl service) {

        m_service = service;
        attachBaseContext(m_service.getContext());
        boolean success = true;

        try {
            onCreate();

            onBind(null);

            // The system gives this window no input method token, so it needs an overlay window
            // type: TYPE_APPLICATION_OVERLAY from Android O, TYPE_SYSTEM_ALERT before.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            getWindow().getWindow().setType(type);
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eError, TAG, "Error initializing InputMethodService", e);
            success = false;
        }

        // Runs even if the try block failed, so a switcher is present whenever init returns.
        setKeyboardSwithcer(new KeyboardSwitcher(m_service));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && m_inputMethod != null) {
            // On Android Q and later, a fresh Binder serves as the token, because no system token
            // is ever delivered.
            m_inputMethod.attachToken(new Binder());
        }
        return success;
    }

    @Override
    public AbstractInputMethodImpl onCreateInputMethodInterface() {
        AbstractInputMethodImpl res = super.onCreateInputMethodInterface();
        m_inputMethod = res;
        return res;
    }


    @Override
    public void terminate() {
        // Hide first while the connection is still set, then undo init in reverse order. Clearing
        // m_inputMethod makes later showKeyboard calls return early.
        hideKeyboard();
        onUnbind(null);
        onDestroy();
        m_inputMethod = null;
    }

    @Override
    public void showKeyboard(InputConnection inputConnection, EditorInfo editorInfo) {
        if (inputConnection == null || editorInfo == null || m_inputMethod == null)
            return;

        if (m_inputConnection != null) {
            // Switching to a new field closes the old session first, which also resets
            // m_inputConnection.
            hideKeyboard();
        }
        m_inputConnection = inputConnection;

        m_inputMethod.startInput(m_inputConnection, editorInfo);
        showWindow(true);
    }

    @Override
    public void hideKeyboard() {

        if (m_inputConnection == null)
            return;

        // Cleared before the window work, so a second call returns early and a pending
        // requestUpdateText runnable becomes a no-op.
        m_inputConnection = null;
        dismissLanguagePopup();
        hideWindow();
        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public boolean isKeyboardShown() {
        return m_inputConnection != null;
    }

    @Override
    public void requestUpdateText() {
        Runnable updateRunnable = new Runnable() {
            public void run() {
                updateExtractedText();
            }
        };
        // A 50 ms delay on the main looper; the runnable checks m_inputConnection only when it
        // runs.
        m_handler.postDelayed(updateRunnable, 50);
    }
    @Override
    public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        super.onStartInputView(editorInfo, restarting);

        Dialog dialog = getWindow();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        params.copyFrom(window.getAttributes());
        params.gravity = Gravity.TOP | Gravity.START;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.x = IWLKeyboard.OFFSCREEN_POS; // Place the window off-screen.
        params.y = IWLKeyboard.OFFSCREEN_POS;
        // The width comes from the landscape-adjusted resources, so a 1080x2340 display gives
        // 2340.
        params.width = metrics.widthPixels;
        if (isFullscreenMode()) {
            params.height = metrics.heightPixels;
        }
        else {
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        window.setAttributes(params);

        // The service is told the keyboard is shown before the text refresh and dialog.show.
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
        // Only the full-screen and condensed modes override the framework's decision.
        int keyboardMode = m_service.getKeyboardMode();
        switch (keyboardMode) {
            // fullscreen
            case WLServiceImpl.KBD_MODE_FULL_SCREEN:
                return true;

            // windowed
            case WLServiceImpl.KBD_MODE_CONDENSED:
                return false;

            default:
                return super.onEvaluateFullscreenMode();
        }
    }

    @Override
    public int getMaxWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses the overridden getResources, so this is the longer display side.
        return metrics.widthPixels;
    }

    @Override
    public Resources getResources() {
        if (m_resources == null) {
            Resources original = super.getResources();
            DisplayMetrics originalMetrics = original.getDisplayMetrics();
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setTo(originalMetrics);
            // Portrait metrics are swapped; for example, 1080x2340 becomes 2340x1080. The
            // configuration object is passed through unchanged.
            if (metrics.widthPixels < metrics.heightPixels) {
                changeOrientation(metrics);
            }
            m_resources = new Resources(original.getAssets(), metrics, original.getConfiguration());
        }
        return m_resources;
    }

    private void updateExtractedText() {

        if (m_inputConnection == null)
            return;

        // Stays 0 when the connection is not an InputConnectionImpl or when reading the token
        // throws.
        int token = 0;

        try {
            if (m_inputConnection instanceof InputConnectionImpl) {
                token = ((InputConnectionImpl) m_inputConnection).getLastExtractToken();
                MCSLogger.log(TAG, "updateExtractedText: " + token);
            }
        }
        catch (Exception ex) {
            MCSLogger.log(TAG, "getLastExtractToken failed: ", ex);
        }

        final ExtractedTextRequest request = new ExtractedTextRequest();
        request.hintMaxChars = 1024;
        request.hintMaxLines = 100;
        request.token = token;

        // Flags 0 make this a one-time read with no monitoring. The result goes to the base class
        // through onUpdateExtractedText with the same token.
        ExtractedText text = m_inputConnection.getExtractedText(request, 0);
        onUpdateExtractedText(token, text);

    }

    /**
     * Swaps the pixel sizes and the dpi values on the given copy, then passes it to the external
     * helper.
     */
    private static void changeOrientation(DisplayMetrics metrics) {

        int tempSwap = metrics.widthPixels;
        metrics.widthPixels = metrics.heightPixels;
        metrics.heightPixels = tempSwap;

        float tempSwapF = metrics.xdpi;
        metrics.xdpi = metrics.ydpi;
        metrics.ydpi = tempSwapF;

        com.zalvanix.androidext.InputMethodService.changeOrientation(metrics);
    }

    @Override
    public android.inputmethodservice.InputMethodService getKeyboard()
    {
        // The service itself is the keyboard that callers receive.
        return this;
    }

}
