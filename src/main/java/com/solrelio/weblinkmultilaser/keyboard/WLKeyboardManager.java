/*
 * Serves the keyboard-manager binder interface. Keyboards are registered as classes with names,
 * IDs, ISO3 codes and settings intents, and one at a time is instantiated and made active.
 * setCurrentKeyboard creates and initializes the chosen implementation on the main thread;
 * showKeyboard and hideKeyboard forward to that active instance and wrap the caller's input
 * connection. The last connection, editor attributes and a requested flag are kept so a
 * driver-distraction level change can hide the keyboard or show it again. init must run to
 * register for those level notifications.
 */
package com.solrelio.weblinkmultilaser.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.driverdistraction.DriverDistractionManager_Private;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.sdk.driverdistraction.EWidgetType;
import com.solrelio.weblink.service.interfaces.IWLInputConnection;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionNotification;
import com.solrelio.weblink.service.interfaces.driverdistraction.UIRestrictionsParcelable;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;

import java.util.ArrayList;

public class WLKeyboardManager extends IWLKeyboardManager.Stub implements IDriverDistractionNotification
{
	/***************************************************************************************************
	 *   Private data    
	 **************************************************************************************************/
	private static final String TAG = "WLKeyboardManager";
	/***************************************************************************************************
	 *   Static data    
	 **************************************************************************************************/
	private static WLKeyboardManager ms_instance = null;

	private final WLServiceImpl m_service;
	private IWLKeyboard m_keyboard = null;
	/**
	 * Set together with m_keyboard on each successful activation. It can name a different entry
	 * than the class actually instantiated when activation fell back to the first keyboard.
	 */
	private String m_keyboardID;
	private IWLInputConnection m_inputConnection;
	private EditorInfo m_attribute;
	/**
	 * Set by showKeyboard and cleared by hideKeyboard. When a restriction change allows the
	 * keyboard again, it is reshown only while this is true.
	 */
	private boolean m_isKeyboardRequested = false;
	private boolean m_hasClientSideKeyboard = false;

	/**
	 * Registry entry. m_keyboardClass may be null, in which case activation uses the first entry
	 * that has a class.
	 */
	private static class KeyboardInfo
	{
		Class<? extends IWLKeyboard> m_keyboardClass;
		String m_keyboardName, m_keyboardID, m_keyboardISO3Code;
		Intent m_settingsIntent;		
	}
	
	private final ArrayList<KeyboardInfo> m_keyboards = new ArrayList<KeyboardInfo>();
	
	private int currentDDLevel = 0;	

	/**
	 * c'tor
	 */
	protected WLKeyboardManager(WLServiceImpl service)
	{
		// Each construction overwrites the shared instance, so getInstance returns the most
		// recently built one, or null before any.
		ms_instance = this;
		m_service = service;
	}
	
	/**
	 * Static accessor to this class
	 */
	public static WLKeyboardManager getInstance()
	{
		return ms_instance;
	}
	
	@Override
	public synchronized String[] getRegisteredKeyboardIDs()
	{		
		// Returns null rather than an empty array when nothing is registered; otherwise IDs come
		// in registration order.
		String[] keyboardIDs = null;
		
		if (!m_keyboards.isEmpty())
		{
			int index = 0;
			keyboardIDs = new String[m_keyboards.size()];
			for (KeyboardInfo info : m_keyboards)
			{
				keyboardIDs[index++] = info.m_keyboardID;
			}
		}

		return keyboardIDs;
	}

	@Override
	public synchronized String getKeyboardName(String keyboardID)
	{
		String keyboardName = null;
		KeyboardInfo info = getKeyboardInfo(keyboardID);
		if (info != null)
			keyboardName = info.m_keyboardName;
		return keyboardName;
	}
	
	@Override
	public synchronized String getKeyboardISO3Code(String keyboardID)
	{
		String keyboardISO3Code = null;
		KeyboardInfo info = getKeyboardInfo(keyboardID);
		if (info != null)
			keyboardISO3Code = info.m_keyboardISO3Code;
		return keyboardISO3Code;
	}
	
	@Override
	public synchronized Intent getKeyboardSettingsIntent(String keyboardID)
	{
		Intent intent = null;
		KeyboardInfo info = getKeyboardInfo(keyboardID);
		if (info != null)
			intent = info.m_settingsIntent;
		return intent;
	}
	
	@Override
	public String getCurrentKeyboard() 
	{
		return m_keyboardID;
	}

	@Override
	public boolean hasClientSideKeyboard() 
	{
		return m_hasClientSideKeyboard;
	}
	
	@Override
	public boolean setCurrentKeyboard(final String keyboardID)
	{
		boolean result = false;
		final KeyboardInfo info = getKeyboardInfo(keyboardID);
		
		if (info != null)
		{
			// Activation is skipped only when the active instance already belongs to this entry's
			// class and was activated under the same ID. Re-selecting the current keyboard
			// therefore does nothing and still returns true.
			if (m_keyboard == null ||  
				info.m_keyboardClass == null ||
				!info.m_keyboardClass.isInstance(m_keyboard) ||
				m_keyboardID.compareTo(keyboardID) != 0)
			{
				// Activation runs on the main thread. Off it, the work is posted to the service
				// handler and this thread blocks until it finishes, without holding the manager's
				// lock.
				if (Looper.getMainLooper().getThread() == Thread.currentThread())
				{
					synchronized (this)
					{
						// On the main thread the activation result itself is returned.
						return activateKeyboard(info);
					}
				}
				else
				{						
					Runnable run = new Runnable()
					{
						@Override
						public void run()
						{
							synchronized (WLKeyboardManager.this)
							{
								activateKeyboard(info);
							}
							synchronized (this)
							{
								notify();
							}
						}
					};
					
					// The caller holds run's monitor from posting until wait releases it. The
					// runnable's notify, taken inside synchronized(this) where this is the
					// Runnable, therefore cannot happen before the wait starts.
					synchronized (run)
					{
						m_service.getHandler().post(run);
						try
						{
							// Wait for the keyboard to activate
							run.wait();
						}
						catch (Exception e) {}
					}
				}
			}
			
			// Off the main thread, true is reported for any registered ID whether or not
			// activation succeeded.
			result = true;
		}
		
		return result;
	}

	/**
	 * Initializes the object.
	 */
	public synchronized void init() 
	{
		Context context = m_service.getContext();

		WEBLINK.getInstanceInternal().changeConfiguration(context);
		
		// init the driver distraction manager
		try
		{
			// Registers this object for restriction-level callbacks. A RemoteException is only
			// printed, and the manager then gets no level updates.
			DriverDistractionManager_Private.getInstance().registerNotification(this);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Terminates the object.
	 */
	public synchronized void terminate() 
	{		
		// Only the instance is dropped; m_keyboardID keeps the last activated ID.
		if (m_keyboard != null)
		{
			// Pass the termination command to the active keyboard implementation
			m_keyboard.terminate();
		}		
			
		m_keyboard = null;
	}	
	
	/**
	 * Shows the keyboard
	 * @param inputConnection - an input connection which will be called by the keyboard.
	 * @param attribute - parameters for the opened keyboard
	 * @return true if the keyboard can be shown
	 */
	@SuppressLint("NewApi")
	public synchronized boolean showKeyboard(IWLInputConnection inputConnection, EditorInfo attribute)
	{
		// The request is recorded before any check, so a later restriction change can still show
		// the keyboard once it is allowed.
		m_isKeyboardRequested = true;
		m_inputConnection = inputConnection;
		m_attribute = attribute;

		if (!isKeyboardAllowed())
		{
			// Show keyboard is not allowed current Driver distraction level
			return false;
		}

		if (m_keyboard != null) 
		{
            boolean okToProceed = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			    // M permission check
				Context context = m_service.getContext();
				// From Android M on, drawing the keyboard needs the overlay permission. A missing
				// context is treated like a denied permission and returns false.
				if(context == null || !Settings.canDrawOverlays(context))
				{
                    MCSLogger.log(MCSLogger.eWarning, TAG, "Can't draw keyboard Overlays due to permissions!");
					okToProceed = false;
				}
			}
			
			if (okToProceed) {
				m_keyboard.showKeyboard(new InputConnectionImpl(inputConnection, m_keyboard), attribute);
			}
			else
			{
				return false;
			}
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean showKeyboardCurrent()
	{
		boolean isSuccess = false;
		// Reuses the connection and attributes from the last showKeyboard call and returns false
		// if none were ever given.
		if ((null != m_inputConnection)&&(null != m_attribute)){
			isSuccess = showKeyboard(m_inputConnection, m_attribute);
		}		
		return isSuccess;
	}

	/**
	 * Hides the keyboard.
	 */
	public synchronized void hideKeyboard()
	{
		// Clearing the flag stops onRestrictionLevelChanged from reshowing the keyboard.
		m_isKeyboardRequested = false;
		if (m_keyboard != null) 
		{
			m_keyboard.hideKeyboard();
		}
	}
	
	public synchronized  InputMethodService getInputMethodService()
	{
		// Null when no keyboard is active.
		return m_keyboard!=null ? m_keyboard.getKeyboard() : null;
	}
	
	/**
	 * Registers the provided keyboard type.
	 */
	public synchronized void registerKeyboard(Class<? extends IWLKeyboard> keyboardClass, String keyboardName, String keyboardID, String keyboardISO3Code, Intent settingsIntent)
	{	
		// A null name or ID, or an already registered ID, is ignored without error; the class,
		// ISO3 code and intent may be null.
		if (keyboardName != null && keyboardID != null && getKeyboardInfo(keyboardID) == null)
		{
			KeyboardInfo info = new KeyboardInfo();
			info.m_keyboardClass = keyboardClass;
			info.m_keyboardName = keyboardName;
			info.m_keyboardID = keyboardID;
			info.m_settingsIntent = settingsIntent;
			info.m_keyboardISO3Code = keyboardISO3Code;
			m_keyboards.add(info);
		}
	}
	
	private synchronized KeyboardInfo getKeyboardInfo(String keyboardID)
	{
		for (KeyboardInfo info : m_keyboards)
		{
			// Registered IDs are never null, so a null keyboardID matches nothing and yields null.
			if (info.m_keyboardID.equals(keyboardID))
				return info;
		}
		
		return null;
	}
				
	private boolean activateKeyboard(KeyboardInfo info)
	{
		String keyboardID = info.m_keyboardID;

		// Falls back to the first registered entry that has a class but keeps the requested ID.
		// For example, selecting an ID with no class while entry A has one instantiates A's class
		// under the requested ID.
		if (info.m_keyboardClass == null)
			info = getFirstKeyboard();

		boolean result = false;
		if (info != null && info.m_keyboardClass != null)
		{
			try 
			{
				// Needs an accessible no-argument constructor. Any exception here or in init is
				// logged and leaves the current keyboard in place.
				IWLKeyboard kbd = info.m_keyboardClass.newInstance();
				
				if (kbd.init(m_service))
				{
					// The old keyboard is terminated only after the new one initializes, so a
					// failed init keeps the old one active.
					if (m_keyboard != null) 
						m_keyboard.terminate();
					
					m_keyboard = kbd;
					m_keyboardID = keyboardID;
					m_service.onKeyboardTypeChanged(keyboardID);
					
					result = true;
				}
			} 
			catch (Exception e) 
			{
				MCSLogger.log(MCSLogger.eError, TAG, "Can't create keyboard", e);
			}
		}
		
		return result;
	}

	private KeyboardInfo getFirstKeyboard()
	{
		for (KeyboardInfo info : m_keyboards)
		{
			if (info != null && info.m_keyboardClass != null)
			{
				return info;
			}
		}
		
		return null;
	}

	@Override
	public void onRestrictionLevelChanged(int ddLevel) throws RemoteException {
		
		currentDDLevel = ddLevel;

		if(!isKeyboardAllowed()){
			// Hiding is posted to the main looper. Reshowing below runs on the notifying thread
			// through the synchronized showKeyboard.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (m_keyboard != null){
						m_keyboard.hideKeyboard();
					}			
				}
			});
		}
		else if(m_isKeyboardRequested)
		{
			showKeyboard(m_inputConnection, m_attribute);
		}
	}

	/**
	 * @return Current Keyboard availability based on driver distraction level
	 */
	private boolean isKeyboardAllowed()
	{
		UIRestrictionsParcelable uiResParc = null;
		try {
			uiResParc = DriverDistractionManager_Private.getInstance().getWidgetRestrictions(null, EWidgetType.WT_EDIT.ordinal(), null);
		} catch (RemoteException e) {
		}

		// The keyboard is allowed unless bit 0x100 is set in the edit-widget flags. Flags 0x1FF
		// give 0x100 (256) and block it; 0x0FF gives 0 and allows it. A RemoteException leaves the
		// result null and so counts as allowed.
		if(uiResParc == null || 
		   (uiResParc.getRestrictionFlags() & 0x100) != 256)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/** 
	 * @param hasClientSideKeyboard - true if client has native keyboard
	 */
	public void setHasClientSideKeyboard(boolean hasClientSideKeyboard) 
	{
		// Stored only for hasClientSideKeyboard to report; nothing else here reads it.
		m_hasClientSideKeyboard = hasClientSideKeyboard;
	}
}
