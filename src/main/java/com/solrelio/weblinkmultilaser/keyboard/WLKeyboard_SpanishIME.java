/*
 * Embeds the inherited keyboard service in WLServiceImpl, which drives it through init and
 * terminate instead of a system bind. init replays onCreate and onBind and gives the keyboard
 * window an overlay type; the input method captured in onCreateInputMethodInterface then serves
 * showKeyboard, which starts input on the supplied InputConnection and shows the window. That
 * connection field is the shared state: it marks the keyboard as shown, gates extracted-text
 * refreshes, and is cleared by hideKeyboard. Window size comes from getResources, which keeps a
 * landscape copy of the display metrics.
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

import com.solrelio.keyboard.spanish.SpanishKeyboardService;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;
import com.zalvanix.androidext.InputMethodService;

public class WLKeyboard_SpanishIME extends SpanishKeyboardService implements IWLKeyboard
{
    private static final String TAG = "WLKeyboard_SpanishIME";

    /**
     * Filled by onCreateInputMethodInterface and cleared by terminate; showKeyboard returns early
     * while it is null.
     */
    private InputMethod m_inputMethod;
    private WLServiceImpl m_service;
    private Resources m_resources;
    private InputConnection m_inputConnection;
    /**
     * Uses the main looper so the delayed text refresh runs on the UI thread.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean init(WLServiceImpl service)
    {
        m_service = service;
        attachBaseContext(m_service.getContext());

        boolean result;
        try
        {
            // simulate onCreate of the service
            onCreate();

            // simulate onBind of the service
            onBind(null);

            // we must set the correct of type of window for the keyboard
            // for API 26+ the window type is TYPE_APPLICATION_OVERLAY
            int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            getWindow().getWindow().setType(windowType);

            result = true;
        }
        catch(Exception e)
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Error initializing InputMethodService", e);
            // Any exception from onCreate, onBind or the window type change lands here; init then
            // reports failure but still installs the switcher below.
            result = false;
        }

        setKeyboardSwithcer(new KeyboardSwitcher(m_service));

        // On Android 10 and later a new Binder becomes the input method's token, but only once
        // onCreateInputMethodInterface has stored the implementation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && m_inputMethod != null)
        {
            m_inputMethod.attachToken(new Binder());
        }

        return result;
    }

    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface()
    {
        AbstractInputMethodService.AbstractInputMethodImpl inputMethod = super.onCreateInputMethodInterface();
        m_inputMethod = inputMethod;
        MCSLogger.log(TAG, "onCreateInputMethodInterface: Input method is set");
        return inputMethod;
    }

    @Override
    public void terminate()
    {
        // Hiding first drops the connection and closes the window before onUnbind and onDestroy
        // run.
        hideKeyboard();

        // simulate onUnbind of the service
        onUnbind(null);

        // simulate onDestroy of the service
        onDestroy();

        m_inputMethod = null;
    }

    @Override
    public void showKeyboard(InputConnection ic, EditorInfo ei)
    {
        if (ic == null || ei == null || m_inputMethod == null)
        {
            return;
        }

        // When already shown, the previous session is torn down (popup dismissed, window hidden)
        // before the new connection takes over.
        if (m_inputConnection != null)
        {
            hideKeyboard();
        }

        m_inputConnection = ic;
        // The input method gets the new connection and editor info before showWindow(true)
        // displays the keyboard.
        m_inputMethod.startInput(ic, ei);

        showWindow(true);
    }

    @Override
    public void hideKeyboard()
    {
        if (m_inputConnection != null)
        {
            // Cleared before anything else, so isKeyboardShown turns false at once and a second
            // call is a no-op.
            m_inputConnection = null;
            dismissLanguagePopup();
            // The configuration re-applied below is the one held by the cached resources from
            // getResources.
            hideWindow();

            // re-apply the current configuration
            onConfigurationChanged(getResources().getConfiguration());

        }
    }

    @Override
    public boolean isKeyboardShown()
    {
        return m_inputConnection != null;
    }

    // android.inputmethodservice.InputMethodService
    @Override
    public android.inputmethodservice.InputMethodService getKeyboard()
    {
        return this;
    }

    // IWLKeyboard
    @Override
    public void requestUpdateText()
    {
        // update the extracted text after a short delay
        m_handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                // Executes 50 ms later on the main thread; a keyboard hidden in the meantime
                // leaves no connection, so nothing is fetched.
                updateExtractedText();
            }
        }, 50);
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting)
    {
        super.onStartInputView(info, restarting);

        // fix the size & position of the keyboard input view window
        Dialog dlg = getWindow();
        Window window = dlg.getWindow();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();

        params.copyFrom(window.getAttributes());
        params.gravity = Gravity.TOP | Gravity.START;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Both coordinates take IWLKeyboard.OFFSCREEN_POS relative to the top-left gravity, and
        // FLAG_LAYOUT_NO_LIMITS permits a position beyond the screen edges.
        params.x = IWLKeyboard.OFFSCREEN_POS;
        params.y = IWLKeyboard.OFFSCREEN_POS;
        params.width = dm.widthPixels;
        // With landscape metrics of 1920x1080 the window is 1920 wide, and 1080 high when
        // fullscreen mode is active (as decided by onEvaluateFullscreenMode) or wrap-content
        // otherwise.
        params.height = isFullscreenMode() ? dm.heightPixels : WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        m_service.onKeybordStateChanged(true);
        m_service.showKeyboard(true);

        requestUpdateText();

        dlg.show();
    }

    @Override
    public void onFinishInputView(boolean finishingInput)
    {
        super.onFinishInputView(finishingInput);

        // notify the service that the keyboard was closed
        m_service.onKeybordStateChanged(false);
        m_service.showKeyboard(false);
    }

    @Override
    public boolean onEvaluateFullscreenMode()
    {
        // enforce the selected fullscreen mode
        int mode = m_service.getKeyboardMode();

        switch(mode)
        {
            case WLServiceImpl.KBD_MODE_FULL_SCREEN:
                return true;

            case WLServiceImpl.KBD_MODE_CONDENSED:
                return false;

            default:
                // Modes other than the two above leave the choice to the base class.
                return super.onEvaluateFullscreenMode();
        }
    }

    @Override
    public int getMaxWidth()
    {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        // This is the landscape width, for example 1920 on a 1080x1920 portrait screen.
        return dm.widthPixels;
    }

    @Override
    public Resources getResources()
    {
        if (m_resources == null)
        {
            Resources res = super.getResources();
            DisplayMetrics defaultDM = res.getDisplayMetrics();
            DisplayMetrics dm = new DisplayMetrics();
            dm.setTo(defaultDM);

            // we are always using to landscape mode
            if (dm.widthPixels < dm.heightPixels)
            {
                changeOrientation(dm);
            }

            m_resources = new Resources(res.getAssets(), dm, res.getConfiguration());
        }

        return m_resources;
    }

    private void updateExtractedText()
    {
        if (m_inputConnection != null)
        {
            ExtractedTextRequest req = new ExtractedTextRequest();

            // Remains 0 unless the connection is an InputConnectionImpl whose last token can be
            // read.
            int token = 0;

            try
            {
                if (m_inputConnection instanceof InputConnectionImpl)
                {
                    // no need to use provided token, just use the last from the InputconnectionImpl
                    token = ((InputConnectionImpl)m_inputConnection).getLastExtractToken();

                    MCSLogger.log(TAG, "updateExtractedText: " + token);
                }
            }
            catch (Exception e)
            {
                // use default token
                MCSLogger.log(TAG, "getLastExtractToken failed: ", e);
            }

            req.hintMaxChars = 1024;
            req.hintMaxLines = 100;
            req.token = token;

            // Flags 0 requests a one-time snapshot with no monitoring; whatever comes back, null
            // included, goes to onUpdateExtractedText under the same token.
            ExtractedText extractedText = m_inputConnection.getExtractedText(req, 0);
            onUpdateExtractedText(token, extractedText);
        }
    }

    private static void changeOrientation(DisplayMetrics dm)
    {
        // Width and height trade places, as do xdpi and ydpi, so 1080x1920 becomes 1920x1080
        // before the metrics go to the library's changeOrientation.
        int width = dm.widthPixels;
        dm.widthPixels = dm.heightPixels;
        dm.heightPixels = width;

        float dpiX = dm.xdpi;
        dm.xdpi = dm.ydpi;
        dm.ydpi = dpiX;

        InputMethodService.changeOrientation(dm);
    }
}
