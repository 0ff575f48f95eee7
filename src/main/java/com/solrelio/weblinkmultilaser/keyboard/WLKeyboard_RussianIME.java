/*
 * Runs the inherited keyboard service inside WLServiceImpl by calling its lifecycle methods
 * directly. init attaches the context and runs onCreate and onBind, and
 * onCreateInputMethodInterface captures the input method that showKeyboard uses to start input on
 * a caller's InputConnection. While a connection is held the keyboard counts as shown:
 * onStartInputView positions the window and notifies the service, and a delayed extracted-text
 * query feeds the editor's text back into the keyboard. getResources supplies cached landscape
 * metrics that the window sizing reads.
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
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;

import com.solrelio.keyboard.russian.RussianKeyboardService;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;
import com.zalvanix.androidext.InputMethodService;

public class WLKeyboard_RussianIME extends RussianKeyboardService implements IWLKeyboard
{
    private final static String TAG = "WLKeyboard_RussianIME";

    private InputMethod m_inputMethod;
    private WLServiceImpl m_service;
    private Resources m_resources;
    /**
     * Non-null exactly while the keyboard counts as shown: showKeyboard sets it, hideKeyboard
     * clears it, and updateExtractedText reads it.
     */
    private InputConnection m_inputConnection;
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean init(WLServiceImpl service)
    {
        m_service = service;
    	// The base context must be attached before onCreate, since the lifecycle calls below need
    	// a working context.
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
			
			// An exception here or in onCreate or onBind skips the assignment below, so init
			// returns false, while the switcher and token steps after the catch still run.
			getWindow().getWindow().setType(windowType);
	
	        result = true;
    	}
    	catch(Exception e)
    	{
    		MCSLogger.log(MCSLogger.eError, TAG, "Error initializing InputMethodService", e);
    	}

        setKeyboardSwithcer(new KeyboardSwitcher(m_service));

        // On Android 10 and later a fresh Binder is attached as the input method's token; this is
        // skipped when onCreateInputMethodInterface has not yet supplied the implementation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && m_inputMethod != null) {
            m_inputMethod.attachToken(new Binder());
        }

        return result;
    }

    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface() {
        AbstractInputMethodService.AbstractInputMethodImpl inputMethod = super.onCreateInputMethodInterface();
        m_inputMethod = inputMethod;
        Log.i("====>", "Input method is set");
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

        // Clearing this makes later showKeyboard calls return early until the input method is
        // created again.
        m_inputMethod = null;
    }
    
	@Override
	public void showKeyboard(InputConnection ic, EditorInfo ei)
	{
		if (ic == null || ei == null || m_inputMethod == null)
		{
			return;
		}
		
		// A second call while shown first tears down the old session, dismissing the popup and
		// hiding the window, before the new connection replaces it.
		if (m_inputConnection != null)
		{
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
			// Cleared first, so isKeyboardShown already reports false and repeated calls do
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
				// Runs 50 ms after the request on the main thread; if the keyboard was hidden
				// meanwhile, updateExtractedText finds no connection and does nothing.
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
		// Both coordinates use IWLKeyboard.OFFSCREEN_POS from the top-left gravity, and
		// FLAG_LAYOUT_NO_LIMITS lets the window sit beyond the screen bounds.
		params.x = IWLKeyboard.OFFSCREEN_POS;
		params.y = IWLKeyboard.OFFSCREEN_POS;
		params.width = dm.widthPixels;
		// With landscape metrics of 1920x1080 the window is 1920 wide, and 1080 high in fullscreen
		// mode (which onEvaluateFullscreenMode steers) or wrap-content otherwise.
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
				return super.onEvaluateFullscreenMode();
		}
	}
	
	@Override
	public int getMaxWidth()
	{
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		
		// Reports the landscape width, so a 1080x1920 portrait display yields 1920.
		return dm.widthPixels;
	}

	@Override
	public Resources getResources()
	{
		// Built on the first call and reused; every later call returns the same object.
		if (m_resources == null)
		{
	        Resources res = super.getResources();
			DisplayMetrics defaultDM = res.getDisplayMetrics();
			DisplayMetrics dm = new DisplayMetrics();
			dm.setTo(defaultDM);
			
			// we are always using to landscape mode
			if (dm.widthPixels < dm.heightPixels)
			{
				// Only portrait metrics are swapped, so 1080x1920 becomes 1920x1080 while metrics
				// already wider than tall stay as they are.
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
			
			int token = 0;
			
			try
	    	{
				if (m_inputConnection instanceof InputConnectionImpl)
				{
					// no need to use provided token, just use the last from the InputconnectionImpl
					token = ((InputConnectionImpl)m_inputConnection).getLastExtractToken();

					Log.i("====>", "getLastExtractToken: " + token);
				}
	        }
			catch (Exception e)
	        {
	        	// use default token
	        }

			req.hintMaxChars = 1024;
			req.hintMaxLines = 100;
			req.token = token;
			
			// Flags 0 asks for a one-time snapshot without monitoring; the result, possibly null,
			// is passed to onUpdateExtractedText under the same token.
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
