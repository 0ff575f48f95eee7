/*
 * Binder-side implementation of IWLApp for one client app, forwarding most calls to its
 * WLAppWrapper and activation requests to WLServiceImpl with that app's pid. It keeps the time of
 * the last activation request, which activation by app ID reuses. It also reassembles commands
 * that arrive in parts before passing them on as Command objects. The partial-command methods lock
 * the instance because the buffer and expected size are shared between the start and data calls.
 */
package com.solrelio.weblinkmultilaser.service;

import android.os.RemoteException;
import android.os.SystemClock;
import android.view.inputmethod.EditorInfo;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.service.interfaces.IWLApp;
import com.solrelio.weblink.service.interfaces.IWLInputConnection;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboardManager;

final class WLAppImpl extends IWLApp.Stub
{
    private static final String TAG = "WLAppImpl";

    // Interface revision of IWLApp
    private static final int IWLAPP_INTERFACE_REVISION = 4;

    private final WLServiceImpl m_service;
    private final WLAppWrapper m_app;
    
    /**
     * Stays -1 until this app requests activation. activateApplicationByAppID passes it unchanged,
     * so it can pass -1.
     */
    private long m_lastActivationTimeMs = -1;

	/**
	 * Used for receiving commands split into parts.
	 */
	private DataBuffer m_cmdBuffer = null;
	/**
	 * Used for receiving commands split into parts.
	 */
	private int m_cmdSize = 0;

    public WLAppImpl(WLServiceImpl service, WLAppWrapper app)
    {
        m_service = service;
        m_app = app;
    }
    
    @Override
    public void registerForCommand(int iCmd) throws RemoteException
    {
    	m_app.registerForCommand(iCmd);
    }

    @Override
    public void requestActivation() throws RemoteException
    {
        // Uptime in milliseconds since boot, not wall-clock time.
        m_lastActivationTimeMs = SystemClock.uptimeMillis();
        MCSLogger.log(MCSLogger.eInfo, TAG, "activateApplication " + m_app.getPid() + " @" + m_lastActivationTimeMs);
        m_service.activateApplication(m_app.getPid(), m_lastActivationTimeMs, WLService.MAX_APP_ACTIVATE_RETRY_COUNT);
    }

    @Override
    public void setKeyboardMode(int type) throws RemoteException
    {
        m_app.setKeyboardMode(type);
    }

    @Override
    public void showKeyboard(IWLInputConnection connection, EditorInfo editorInfo) throws RemoteException
    {
        m_app.showKeyboard(connection, editorInfo);
    }

    @Override
    public void hideKeyboard() throws RemoteException
    {
        m_app.hideKeyboard();
    }

    @Override
    public void setUpdatesEnabled(boolean value) throws RemoteException
    {
        m_app.setUpdatesEnabled(value);
    }
    
    @Override
    public boolean activateApplicationByAppID(String appID) throws RemoteException
    {
        int pid = m_service.getPidByAppId(appID);
        // A pid of 0 is treated as no such app, and false is returned without activating anything.
        if (pid != 0)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "activateApplicationByAppID " + pid + " @" + m_lastActivationTimeMs);
            m_service.activateApplication(pid, m_lastActivationTimeMs, WLService.MAX_APP_ACTIVATE_RETRY_COUNT);
            return true;
        }
        
        return false;
    }

    @Override
    public void requestActivationWithTime(long time) throws RemoteException
    {
        MCSLogger.log(MCSLogger.eDebug, TAG, "requestActivationWithTime " + m_app.getPid() + "@"+ time);
        // The caller's time replaces the stored one, so a later activateApplicationByAppID reuses
        // it.
        m_lastActivationTimeMs = time;
        m_service.activateApplication(m_app.getPid(), m_lastActivationTimeMs, WLService.MAX_APP_ACTIVATE_RETRY_COUNT);
    }

    @Override
    public void requestDeactivation() throws RemoteException
    {
        // The stored activation time is only logged here, not passed on.
        MCSLogger.log(MCSLogger.eDebug, TAG, "requestDeactivation " + m_app.getPid() + " with time@" + m_lastActivationTimeMs);
        m_service.deactivateApplication(m_app.getPid());
    }
    
    @Override
    public void requestWaitIndicator(final boolean show, final long msDelay) 
    {
    	MCSLogger.log(MCSLogger.eDebug, TAG, "requestWaitIndicator " + show + " with time " + msDelay);
    	m_service.requestWaitIndicator(m_app.getPid(), show, msDelay);
    }

    @Override
    public void markVideoTimestamp(final long presentationTimeUs)
    {
    	m_app.markVideoTimestamp(presentationTimeUs);
    }
    
    @Override
    public long getVideoPresentationTimeUs()
    {
    	return m_app.getVideoPresentationTimeUs();
    }

	@Override
	public void setEnablePersistentSurface(final boolean enable) throws RemoteException
	{
		m_app.setEnablePersistentSurface(enable);
	}
	
	@Override
    public boolean isClientSideKeyboard()
    {
        String currentKeyboard = WLKeyboardManager.getInstance().getCurrentKeyboard();
        // Either no keyboard selected or one equal to "defaultID" (compareTo returns 0 for equal
        // strings) counts as a client-side keyboard.
        return (currentKeyboard == null || 0 == currentKeyboard.compareTo("defaultID"));
    }
    
	@Override
	public void onCommandDataReceived(byte commandData[], int offset, int length)
	{
		// A command that arrives in one call is wrapped directly, without touching the partial
		// buffer.
		DataBuffer dataBuffer = new DataBuffer(commandData, offset, length);
		Command command = new Command(dataBuffer);

		m_app.onCommandReceived(command);
	}
	
	@Override
    public synchronized void onPartialCommandDataStart(int fullSize)
	{
	    // A new start discards any half-filled buffer from an earlier command.
	    m_cmdBuffer = new DataBuffer();
	    m_cmdBuffer.reset(fullSize);
	    m_cmdSize = fullSize;
	}
	
	@Override
    public synchronized void onPartialCommandDataReceived(byte[] data, int offset, int len)
	{
	    // Data arriving without a preceding start, or after the command completed, is dropped.
	    if (m_cmdBuffer != null)
	    {
	        m_cmdBuffer.addBytes(data, offset, len);
	        // Complete once the received bytes reach the declared size. For example, fullSize 100
	        // with parts of 60 and 40 completes on the second part.
	        if (m_cmdBuffer.getSize() >= m_cmdSize)
	        {
	            Command cmd = new Command(m_cmdBuffer);
	            // Cleared before dispatch, so later parts are ignored until the next start.
	            m_cmdBuffer = null;
	            m_app.onCommandReceived(cmd);
	        }
	    }
	}

    @Override
    public int getInterfaceRevision()
    {
        // Reported as the fixed constant 4.
        return IWLAPP_INTERFACE_REVISION;
    }
}
