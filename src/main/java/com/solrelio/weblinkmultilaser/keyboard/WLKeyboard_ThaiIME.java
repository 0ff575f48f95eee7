/*
 * Lets WLServiceImpl run the inherited keyboard service as an in-process component: init attaches
 * the host context and calls onCreate and onBind itself, and terminate later calls hideKeyboard,
 * onUnbind and onDestroy in that order. Between them, showKeyboard pairs the captured input method
 * with an InputConnection, onStartInputView fixes the window's size and position and reports the
 * shown state, and onFinishInputView reports it closed. A posted task pulls extracted text from
 * the connection into the keyboard, and getResources supplies the landscape metrics that the
 * window sizing reads.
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

import com.solrelio.keyboard.thai.ThaiKeyboardService;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;
import com.zalvanix.androidext.InputMethodService;

public class WLKeyboard_ThaiIME extends ThaiKeyboardService implements IWLKeyboard
{
    private final static String TAG = "WLKeyboard_ThaiIME";

    /**
     * Set by onCreateInputMethodInterface and cleared by terminate; while null, showKeyboard does
     * nothing.
     */
    private InputMethod m_inputMethod;
    private WLServiceImpl m_service;
    private Resources m_resources;
    /**
     * Non-null exactly while the keyboard counts as shown: set by showKeyboard, cleared by
     * hideKeyboard, read by updateExtractedText.
     */
    private InputConnection m_inputConnection;
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean init(WLServiceImpl service)
    {
        m_service = service;
        // Attached first because onCreate and the window calls below need a base context.
        attachBaseContext(m_service.getContext());

        boolean result = false;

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

            // If this or onCreate or onBind throws, result stays false, yet the switcher and token
            // steps below still run.
            getWindow().getWindow().setType(windowType);

            result = true;
        }
        catch(Exception e)
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Error initializing InputMethodService", e);
        }

        setKeyboardSwithcer(new KeyboardSwitcher(m_service));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && m_inputMethod != null)
        {
            // From Android 10 on, a fresh Binder is attached as the token, provided the input
            // method implementation has already been stored.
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
        hideKeyboard();

        // simulate onUnbind of the service
        onUnbind(null);

        // simulate onDestroy of the service
        onDestroy();

        // Once cleared, showKeyboard returns early until the input method interface is created
        // again.
        m_inputMethod = null;
    }

    @Override
    public void showKeyboard(InputConnection ic, EditorInfo ei)
    {
        // Nothing happens without a connection, editor info and a captured input method.
        if (ic == null || ei == null || m_inputMethod == null)
        {
            return;
        }

        if (m_inputConnection != null)
        {
            // Re-showing while shown first hides the old session, dismissing the popup and hiding
            // the window, before the new connection is stored.
            hideKeyboard();
        }

        m_inputConnection = ic;
        m_inputMethod.startInput(ic, ei);

        showWindow(true);
    }

    @Override
    public void hideKeyboard()
    {
        if (m_inputConnection != null)
        {
            // Cleared first, so isKeyboardShown reports false immediately and repeated calls do
            // nothing.
            m_inputConnection = null;
            dismissLanguagePopup();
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
            public void run()
            {
                // Runs 50 ms after the request on the main thread; if the keyboard was hidden in
                // between, updateExtractedText finds no connection and returns.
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
        // FLAG_LAYOUT_NO_LIMITS lets the window sit at IWLKeyboard.OFFSCREEN_POS beyond the screen
        // bounds, measured from the top-left gravity.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.x = IWLKeyboard.OFFSCREEN_POS;
        params.y = IWLKeyboard.OFFSCREEN_POS;
        params.width = dm.widthPixels;
        // For landscape metrics of 1920x1080 the window gets width 1920 and, in fullscreen mode
        // (steered by onEvaluateFullscreenMode), height 1080; otherwise it wraps its content.
        params.height = isFullscreenMode() ? dm.heightPixels : WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        // The service learns the keyboard is up before the text refresh is scheduled and the
        // dialog shown.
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
                return super.onEvaluateFullscreenMode();
        }
    }

    @Override
    public int getMaxWidth()
    {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        // Returns the landscape width, for instance 1920 on a 1080x1920 portrait screen.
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
                // Only portrait metrics are swapped, turning 1080x1920 into 1920x1080; metrics
                // already wider than tall are kept as they are.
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

            // Stays 0 when the connection is not an InputConnectionImpl or reading its last token
            // throws.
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

            // The hints cap the request at 1024 characters and 100 lines, and the same token is
            // later passed to onUpdateExtractedText.
            req.hintMaxChars = 1024;
            req.hintMaxLines = 100;
            req.token = token;

            // Flags 0 asks for a one-time snapshot without monitoring; the result, possibly null,
            // is handed on unchanged.
            ExtractedText extractedText = m_inputConnection.getExtractedText(req, 0);
            onUpdateExtractedText(token, extractedText);
        }
    }

    private static void changeOrientation(DisplayMetrics dm)
    {
        int width = dm.widthPixels;
        dm.widthPixels = dm.heightPixels;
        dm.heightPixels = width;

        float dpiX = dm.xdpi;
        dm.xdpi = dm.ydpi;
        dm.ydpi = dpiX;

        InputMethodService.changeOrientation(dm);
    }
}
