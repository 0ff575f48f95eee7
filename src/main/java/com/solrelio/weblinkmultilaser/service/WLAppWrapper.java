/*
 * Represents one client application process attached to the service. It asks the app for its
 * callback interface revision at activation, and that cached value picks between older and newer
 * paths: onRenderStart versus onRenderBegin, raw versus parcelable input events, and a loopback
 * socket (CommThread) versus AIDL calls for command data. When the frame encoder runs, it creates
 * a SurfaceTexture and Surface for the app to draw into and registers m_overlay so the service can
 * read that texture, bounds and input. The texture, surface, source size and back-texture fields
 * are shared with the overlay callbacks under the wrapper's monitor.
 */
package com.solrelio.weblinkmultilaser.service;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.Surface;
import android.view.inputmethod.EditorInfo;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.commandhandling.BrowserCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.service.interfaces.IWLAppNotification;
import com.solrelio.weblink.service.interfaces.IWLInputConnection;
import com.solrelio.weblink.service.interfaces.WLInputEventParcelable;
import com.solrelio.weblink.utils.AIDLUtils;
import com.solrelio.weblink.utils.WLTextureBlit;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class WLAppWrapper
{
	 private static final String TAG = "WLAppWrapper";
	 /**
	  * Static, so command sends from every wrapper run one at a time, in the order they were
	  * submitted, on one background thread.
	  */
	 private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	 private final String m_name;
	 private final int m_pid;
	 private final String m_appBundleId;
	 private final String m_appBundleVer;
	 private final String m_url;
	 private final IWLAppNotification m_notification;
	 private final HashSet<Integer> m_commands;
	 private final WLServiceImpl m_service;
	 private String m_appID;
	 /**
	  * Seeded with uptime at construction. Each new surface in the revision 2+ path gets a fresh
	  * ID, which is passed to onRenderBegin and later to onRenderEnd.
	  */
	 private Random m_surfaceIDGenerator;
	 private int m_surfaceID;
	 /**
	  * When true, a revision 2+ encoder restart at the same size reuses the existing surface
	  * instead of creating a new one.
	  */
	 private boolean m_persistentSurface = true; 
	 private int m_keyboardMode = WLServiceImpl.KBD_MODE_DEFAULT;
	 /**
	  * Stays -1 until activate(), so every revision check before then takes the oldest path.
	  */
	 private int m_notificationInterfaceRevision = -1;
	 /**
	  * Sent to the app on activation when its revision is 4 or higher.
	  */
	 private String m_featureOverrides = "";

	private Surface m_surface;
    private SurfaceTexture m_texture;
    private int m_srcWidth;
	private int m_srcHeight;
	private Rect m_srcRect;
    /**
     * While true and a back texture exists, the overlay shows the frozen snapshot in m_backTexture
     * instead of the live texture.
     */
    private boolean m_updatesDisabled;
    private SurfaceTexture m_backTexture;
    /**
     * Set on pre-KitKat devices so the snapshot is taken later, inside the overlay's getTexture
     * call, rather than inside setUpdatesEnabled.
     */
    private boolean m_performDelayedBackTexture;
	
    /**
     * Thread that performs communication with the application
     */
    private CommThread m_commThread;
	private final TextureCreator m_textureCreator = new TextureCreator();
	private VideoSyncManager m_overlayVideoSync = new VideoSyncManager();

	public WLAppWrapper(WLServiceImpl service, IWLAppNotification notification, String name, int pid, 
						String appID, String url, String appBundleId, String appBundleVer)
     {
		m_service = service;
		m_notification = notification;
		m_name = name;
		m_pid = pid;
		m_url = url;
		m_appBundleId = appBundleId;
		m_appBundleVer = appBundleVer;
		m_commands = new HashSet<Integer>();
		m_appID = appID;
		m_surfaceIDGenerator = new Random(SystemClock.uptimeMillis());
		// The initial ID is only used until a revision 2+ surface is created, which draws a new
		// one.
		m_surfaceID = m_surfaceIDGenerator.nextInt(Integer.MAX_VALUE);
     }

	 public int getPid()
	 {
		return m_pid;
	 }
	 
	 public String getName()
	 {
	 	return m_name;
	 }
	 
	 public String getAppID()
	 {
	 	return m_appID;
	 }
	 
	 public IWLAppNotification getNotification()
	 {
	 	return m_notification;
	 }
	
	 /**
	  * The revision must be fetched first, because every later branch depends on it. Any previous
	  * CommThread is terminated so that two socket listeners never run for the same app. Revision
	  * 6+ is told it is active with port -1, meaning no socket. Older apps get a CommThread, which
	  * reports its real port itself. If the encoder already has a positive source size, rendering
	  * starts at once. The method returns true regardless of remote errors.
	  */
	 public boolean activate()
	 {
		String varName = "wlapp_" + m_pid;
		MCSLogger.log(TAG, "activate: " + varName);
		m_notificationInterfaceRevision = requestInterfaceRevision();
		
		if(m_commThread != null)
		{
			m_commThread.terminate();
			m_commThread = null;
		}
		if (m_notificationInterfaceRevision >= 6) {

			try {
				m_notification.onActivated(-1);
			} catch (RemoteException e) {
				MCSLogger.log(
						MCSLogger.eError,
						TAG,
						"Error activating application, pid=" + m_pid,
						e);
			}

		} else {
			m_commThread = new CommThread(varName);
			m_commThread.start();
		}
		
		if (m_notificationInterfaceRevision >= 4) {
			
			try {
				MCSLogger.log(TAG, "active: sending features override:"+ m_featureOverrides);
				m_notification.onFeatureOverridesChanged(m_featureOverrides);
			} catch (RemoteException e) {
			}
		}
		
		int srcWidth = m_service.getSourceWidth();
		int srcHeight = m_service.getSourceHeight();
		
		if(srcWidth > 0 && srcHeight > 0)
		{
			onFrameEncoderStarted(srcWidth, srcHeight);
		}
		
		return true;
     }
	 
     /**
      * Runs shutDown even when the onDeactivated call fails.
      */
     public void deactivate()
     {
		MCSLogger.log(TAG, "deactivate: wlapp_" + m_pid);

		try
		{
		    m_notification.onDeactivated();
		}
		catch (RemoteException e) {
			MCSLogger.log(MCSLogger.eError, TAG, "Error deactivating application, pid=" + m_pid,e);
		}

		shutDown();
    }
	
	/**
	 * Removes the overlay only when a texture existed. The surface is released separately because
	 * it wraps the texture.
	 */
	private void releaseTexture()
	{
		if(m_texture != null)
		{
	    	m_texture.release();
	    	m_texture = null;
        	m_service.removeOverlay(m_overlay);
		}
		
		if(m_surface != null)
		{
			m_surface.release();
			m_surface = null;
		}
	}

    /**
     * With the same size and a valid surface, the app is told again about the existing surface. On
     * revision 2+ this also needs m_persistentSurface and reuses m_surfaceID. Otherwise the old
     * texture is released and a new texture, surface and (on 2+) ID are created. Example: starting
     * at 1280x720 twice reuses the surface, while 1280x720 followed by 1920x1080 replaces it.
     */
    public synchronized void onFrameEncoderStarted(int srcWidth, int srcHeight) {
        if (srcWidth > 0 && srcHeight > 0) {
            if (m_notificationInterfaceRevision >= 2) {
                if (m_persistentSurface && m_srcWidth == srcWidth && m_srcHeight == srcHeight && m_surface != null && m_surface.isValid()) {
                    if (m_surface != null && m_surface.isValid()) {
                        try {
                            m_notification.onRenderBegin(m_surface, m_surfaceID, srcWidth, srcHeight);
                            // Removing before adding keeps the overlay registered once when the
                            // service already holds it from an earlier start.
                            m_service.removeOverlay(m_overlay);
                            m_service.addOverlay(m_overlay);
                            MCSLogger.log(MCSLogger.eDebug, TAG, "onRenderBegin! same surface");
                        } catch (Exception e) {
                            MCSLogger.log(MCSLogger.eError, TAG, "Error creating view hierarchy", e);
                        }
                    } else {
                        MCSLogger.log(MCSLogger.eError, TAG, "unknown state - texture not created");
                    }
                } else {
                    releaseTexture();
                    m_texture = m_textureCreator.createTexture(srcWidth, srcHeight);
                    if (m_texture != null) {
                        m_surface = new Surface(m_texture);
                        m_surfaceID = m_surfaceIDGenerator.nextInt(Integer.MAX_VALUE);
                        try {
                            m_notification.onRenderBegin(m_surface, m_surfaceID, srcWidth, srcHeight);
                            // Size and bounds are recorded only after the app accepted the
                            // surface. If the callback throws, the next call at the same size
                            // builds a new surface again.
                            m_srcWidth = srcWidth;
                            m_srcHeight = srcHeight;
                            m_srcRect = new Rect(0, 0, srcWidth, srcHeight);
                            m_service.addOverlay(m_overlay);
                            MCSLogger.log(MCSLogger.eDebug, TAG, "onRenderBegin! new surface");
                        } catch (Exception e) {
                            MCSLogger.log(MCSLogger.eError, TAG, "Error creating view hierarchy", e);
                        }
                    } else {
                        MCSLogger.log(MCSLogger.eDebug, TAG, "texture not created");
                    }
                }
            } else {
                // Older apps get no surface ID and no persistent-surface option, so only size and
                // validity decide whether the surface is reused.
                if (m_srcWidth == srcWidth && m_srcHeight == srcHeight && m_surface != null && m_surface.isValid()) {
                    if (m_surface != null && m_surface.isValid()) {
                        try {
                            m_notification.onRenderStart(m_surface, srcWidth, srcHeight);
                            m_service.removeOverlay(m_overlay);
                            m_service.addOverlay(m_overlay);
                            MCSLogger.log(MCSLogger.eDebug, TAG, "onRenderStart! same surface.");
                        } catch (Exception e) {
                            MCSLogger.log(MCSLogger.eError, TAG, "Error creating view hierarchy", e);
                        }
                    } else {
                        MCSLogger.log(MCSLogger.eError, TAG, "unknown state - texture not created");
                    }
                } else {
                    releaseTexture();
                    m_texture = m_textureCreator.createTexture(srcWidth, srcHeight);
                    if (m_texture != null) {
                        m_surface = new Surface(m_texture);
                        try {
                            m_notification.onRenderStart(m_surface, srcWidth, srcHeight);
                            m_srcWidth = srcWidth;
                            m_srcHeight = srcHeight;
                            m_srcRect = new Rect(0, 0, srcWidth, srcHeight);
                            m_service.addOverlay(m_overlay);
                            MCSLogger.log(MCSLogger.eDebug, TAG, "onRenderStart! new surface.");
                        } catch (Exception e) {
                            MCSLogger.log(MCSLogger.eError, TAG, "Error creating view hierarchy", e);
                        }
                    } else {
                        MCSLogger.log(MCSLogger.eDebug, TAG, "texture not created");
                    }
                }
            }
        } else {
            MCSLogger.log(MCSLogger.eError, TAG, "invalid dimensions - texture not created");
        }
    }


    /**
     * Unregisters the overlay and tells the app rendering ended, but keeps the texture and surface
     * so a restart at the same size can reuse them. Nothing happens when no texture was ever
     * created.
     */
    public void onFrameEncoderStopped() {
        if (m_notificationInterfaceRevision >= 2) {
            if (m_texture != null) {
                m_service.removeOverlay(m_overlay);

                try {
                    m_notification.onRenderEnd(m_surfaceID);
                    MCSLogger.log(MCSLogger.eDebug, TAG, "onRenderEnd!");
                } catch (RemoteException e) {
                    
                }
            }
        } else {
            if (m_texture != null) {
                m_service.removeOverlay(m_overlay);

                try {
                    m_notification.onRenderStop();
                    MCSLogger.log(MCSLogger.eDebug, TAG, "onRenderStop!");
                } catch (RemoteException e) {
                    
                }
            }
        }
    }
	
	/**
	 * Rendering is stopped before the socket thread is terminated.
	 */
	public void shutDown()
	{
     	onFrameEncoderStopped();
     	stopCommunucation();
	}
	
	/**
	 * Callbacks the service uses to composite this app's output and route input to it. Texture and
	 * bounds reads lock the wrapper so they see a consistent state with onFrameEncoderStarted and
	 * setUpdatesEnabled.
	 */
	private final IOverlay m_overlay = new IOverlay()
	{
		public int getParentPid()
		{
			return m_pid;
		}
		
        public SurfaceTexture getTexture()
        {
    		synchronized(WLAppWrapper.this)
    		{
    			if(m_performDelayedBackTexture)
    			{
    				// Clearing the flag first means a failed snapshot is not retried on every
    				// frame.
    				m_performDelayedBackTexture = false;
    				fillBackTexture();
    			}
    			
    			return (m_updatesDisabled && m_backTexture != null) ? m_backTexture : m_texture;
    		}
        }

        public Rect getBounds()
        {
		    synchronized(WLAppWrapper.this)
    		{
            	// Null until the first surface is accepted by the app.
            	return m_srcRect; 
    		}
        }
        
        public boolean isFullScreenOpaque()
        {
            return true;
        }

        public int getZOrder()
        {
            return WLServiceImpl.Z_ORDER_APP;
        }

        public boolean handleEvent(InputEvent event)
        {
        	// Every event is reported as consumed, even if sending it to the app fails.
        	sendEvent(event);
            return true;
        }

        public void requestFrame()
        {
            synchronized(WLAppWrapper.this)
    		{
				try 
				{
					// Remote failures are ignored, so a dead app just produces no new frame.
					m_notification.onRenderFrame();
				} 
				catch (RemoteException e) 
				{
				}
    		}
        }

        public Rect getClipRect()
        {
            return null;
        }

		@Override
		public VideoSyncManager getVideoSyncManager() 
		{
			return m_overlayVideoSync;
		}
	};

    /**
     * Returns early when the requested state already holds and no deferred snapshot is pending.
     * Example: enable=true while updates are enabled returns at once, but enable=true with a
     * pending snapshot clears it. Disabling only takes effect with a live texture of positive
     * size. Otherwise updates stay enabled.
     */
    public synchronized void setUpdatesEnabled(boolean enable)
    {
        if(!enable == m_updatesDisabled && !m_performDelayedBackTexture)
            return;
            
        if(enable)
        {
            if(m_backTexture != null)
            {
                m_backTexture.release();
                m_backTexture = null;
            }
            m_updatesDisabled = false;
        	m_performDelayedBackTexture = false;
        }
    	else if(m_texture != null && m_srcWidth > 0 && m_srcHeight > 0)
    	{
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
    		{
    			// On KitKat and later the snapshot is drawn immediately. Older releases defer it
    			// to the overlay's getTexture.
    			fillBackTexture();
    		}
    		else
    		{
    			m_performDelayedBackTexture = true;
    		}
        }
     }
    
	public void registerForCommand(int commandID)
	{
		m_commands.add(commandID);
	}

	/**
	 * Returns the live set, not a copy, so callers see later registrations.
	 */
	public HashSet<Integer> getRegisteredCommands()
	{
		return m_commands;
	}

	/**
	 * Returns true only when the command was handed to the app's transport. Unregistered IDs, and
	 * blocked browser commands, return false.
	 */
	public boolean handleCommandFromClient(Command c)
	{
		boolean stopProcessingCommand = false;
		
		// special case - check for inputType and if old API - stop processing the command
		if(c.getCommandID() == BrowserCommand.ID)
		{
			BrowserCommand bc = new BrowserCommand(c.getRawCommandData());

			// For action 1, the revision is queried from the app again rather than read from the
			// cached value. Apps below revision 3 do not get the command.
			if(bc.getAction() == 1)
			{
				int interfaceRevision = this.requestInterfaceRevision();
				if(interfaceRevision < 3)
					stopProcessingCommand = true;
			}
		}
		
		if(stopProcessingCommand)
			return false;
		else if(m_commands.contains((int) c.getCommandID()))
		{
			return sendCommandToApplication(c);
		}
		
		return false;
	}
	
	/**
	 * A failed remote call gives -1, which sends activate() and later sends down the oldest code
	 * paths.
	 */
	public int requestInterfaceRevision()
	{
		int revision = -1;
		try
		{
		    revision = m_notification.getInterfaceRevision();
		} 
		catch (RemoteException e) 
		{
			MCSLogger.log(MCSLogger.eError, "WLAppWrapper", "Error sending getInterfaceRevision, pid=" + m_pid, e);
		}
		return revision;
	}
	
	/**
	 * Revision 1+ apps get the event wrapped in WLInputEventParcelable. Older apps get the raw
	 * InputEvent.
	 */
	public void sendEvent(InputEvent event)
	{
		try
		{
			if (m_notificationInterfaceRevision >= 1) 
			{
				m_notification.onWLInputEvent(new WLInputEventParcelable(event));
			} else {
				m_notification.onEvent(event);
			}
		}
		catch (RemoteException e) 
		{
			MCSLogger.log(MCSLogger.eError, "WLAppWrapper", "Error sending event, pid=" + m_pid, e);
		}
	}

	/**
	 * Socket transport for apps below revision 6. It receives framed commands from the app and
	 * writes command bytes back to it.
	 */
	@Deprecated
	private class CommThread extends Thread
	{
		private Socket m_socket;
		private ServerSocket m_server;
		private volatile boolean m_terminated;
		
		public CommThread(String varName)
		{
		}
		
		/**
		 * Sets m_terminated before closing, so run() does not report an expected close to the
		 * service. Closing the server unblocks accept() and closing the socket unblocks read(). It
		 * is synchronized with run()'s server close.
		 */
		public synchronized void terminate()
		{
			m_terminated = true;
			if(m_server != null && !m_server.isClosed())
			{
				try {m_server.close();} catch(Exception ex) {}
			}
			
			if(m_socket != null && !m_socket.isClosed())
			{
				try {m_socket.close();} catch(Exception ex) {}
			}
			
			interrupt();
		}
		
		@Override
		public void run()
		{
			try
			{
				// Port 0 picks a free ephemeral port, and the backlog of 1 allows a single pending
				// connection.
				m_server = new ServerSocket(0, 1);
				
				int port = m_server.getLocalPort();

				// The app learns the port through onActivated and connects back to it.
				m_notification.onActivated(port);
				m_socket = m_server.accept();
				// Non-loopback peers are closed and accept() is retried until a local connection
				// arrives.
				while(!m_socket.getInetAddress().isLoopbackAddress())
				{
					try {m_socket.close();} catch(Exception ex) {}
					m_socket = m_server.accept();
				}
				synchronized(this)
				{
					// After the first accepted connection, no further clients can connect.
					try {m_server.close();} catch(Exception ex) {}
					m_server = null;
				}

				if(!interrupted())
				{
					final InputStream inputStream = m_socket.getInputStream();
					final DataBuffer commandBuffer = new DataBuffer(2048);
					
					boolean done = false;
					while(!done && !interrupted())
					{
						// Each frame is an 8-byte header, with a 2-byte magic at offset 0 and an
						// int payload size at offset 4, followed by the payload.
						byte[] buffer = commandBuffer.getData();
						final int headerSize = 8;
						byte wellKnownCheck1 = 0;
						byte wellKnownCheck2 = 0;

						int headerRead = inputStream.read(buffer, 0, headerSize);
						// Short reads are completed in a loop. End of stream mid-header becomes
						// -1, which ends the session below.
						while(headerRead > 0 && headerRead < headerSize)
						{
							int moreRead = inputStream.read(buffer, headerRead, headerSize - headerRead);
							if(moreRead < 0)
							{
								headerRead = -1;
								break;
							}
							headerRead += moreRead;
						}
						if(headerRead == headerSize)
						{
							wellKnownCheck1 = commandBuffer.getByte(0);
							wellKnownCheck2 = commandBuffer.getByte(1);
							int payloadSize = commandBuffer.getInt(4);
							
							// header must start with 'W', 'L'
							if(wellKnownCheck1 == 87 && wellKnownCheck2 == 76 && payloadSize >= 0 && payloadSize <= Command.MAX_SIZE - headerSize)
							{
								// Example: payloadSize 100 grows the buffer to 108, and the
								// payload lands at offsets 8 to 107 behind the header.
								commandBuffer.resize(payloadSize + headerSize);
								buffer = commandBuffer.getData();
							
								int dataRead = 0;
								int totalRead = 0;
								int bytesToRead = payloadSize;
								while(bytesToRead > 0)
								{
									dataRead = inputStream.read(buffer, headerSize + totalRead, bytesToRead);
									if(dataRead >= 0)
									{
										totalRead += dataRead;
										bytesToRead -= dataRead;
										// Pauses 20 ms when a read returned less than was still
										// outstanding. Example: with 100 bytes left and 40 read,
										// 60 remain and 40 < 60 triggers the sleep.
										if(dataRead < bytesToRead)
										{
											Thread.sleep(20);
										}
									}
									else
									{
										break;
									}
								}
								
								if(bytesToRead == 0)
								{
									// The command is built from commandBuffer.copy() before the
									// buffer is reused for the next frame.
									Command command = new Command(commandBuffer.copy());
									m_service.sendCommand(command);
								}
								else
								{
									// End of stream in the middle of a payload ends the session.
									done = true;
								}
							}
						}
						else if(headerRead < 0)
						{
							done = true;
						}
					}
				}
			}
			catch (IOException ex)
			{
				MCSLogger.log(MCSLogger.eDebug, "WLAppWrapper", "CommThread", ex);
			}
			catch (InterruptedException ex)
			{
				MCSLogger.log(MCSLogger.eDebug, "WLAppWrapper", "CommThread", ex);
			}
			catch (RemoteException ex)
			{
				MCSLogger.log(MCSLogger.eError, "WLAppWrapper", "CommThread", ex);
			}
			finally
			{
				if(m_server != null && !m_server.isClosed())
				{
					try {m_server.close();} catch(Exception ex) {}
				}
				
				if(m_socket != null && !m_socket.isClosed())
				{
					try {m_socket.close();} catch(Exception ex) {}
				}

				// Only an unexpected close, one without terminate(), is reported to the service.
				if(!m_terminated)
					m_service.onCommThreadConnectionClosed(WLAppWrapper.this);
			}
			MCSLogger.log(MCSLogger.eDebug, "WLAppWrapper", "Connection thread exited");
		}
		
		/**
		 * Runs on EXECUTOR. Returns false when there is no open socket or the write fails.
		 */
		public boolean sendData(byte[] buffer, int pos, int size)
		{
			if(m_socket != null && !m_socket.isClosed())
			{
				try 
				{
					m_socket.getOutputStream().write(buffer, pos, size);
					return true;
				} 
				catch (IOException e) 
				{
				}
			}
			
			return false;
		}
	}
	
	public void onCommandReceived(Command command) 
	{
		m_service.sendCommand(command);
    }
	
	/**
	 * Revision 6+ goes over AIDL. Otherwise the raw data is copied on the calling thread and
	 * queued for CommThread. True means queued, not delivered, and it is false when there is no
	 * CommThread (before activate, or after shutDown).
	 */
	public boolean sendCommandToApplication(Command command)
	{
		if (m_notificationInterfaceRevision >= 6) {

			return sendCommandAIDLAsync(command);
		}

		boolean result = false;
		CommThread commThread = m_commThread;
		if (command!=null && commThread != null) {
			final DataBuffer buffer = command.getRawCommandData().copy();
			EXECUTOR.submit(new Runnable() {
				@Override
				public void run() {
					commThread.sendData(buffer.getData(), buffer.getPos(), buffer.getSize());
				}
			});
			result = true;
		}
		return result;
	}

	protected boolean sendCommandAIDLAsync(Command command) {
		
		final IWLAppNotification notification = m_notification;
		if (notification != null) {
			// Returns whatever the splitter returns. A null notification returns false.
			return AIDLUtils.splitDataBufferForAIDL(new AIDLUtils.AIDLTransferHandler() {

				@Override
				public void onSingleTransfer(final byte[] buffer, final int pos,
						final int size) {
					// One executor task per single transfer keeps the order of sends from this
					// wrapper.
					EXECUTOR.submit(new Runnable() {
						
						@Override
						public void run() {
							try {
								notification.onCommandDataReceived(buffer, pos, size);
							} catch (RemoteException e) {
								MCSLogger.log(TAG, "sendCommandAIDLAsync:", e);
							}
						}
					});
					
				}

				@Override
				public void onMultiTransfer(final byte[][] buffers,
						final int[] bufferSizes, final int numBuffers,
						final int totalSize) {
					// The start call and all chunks run in one task, so the parts of one command
					// stay contiguous. Each chunk is sent from offset 0 with its own size.
					EXECUTOR.submit(new Runnable() {
						
				           @Override
							public void run() {
				        	   
				        		try{
				            		notification.onPartialCommandDataStart(totalSize);
				    				for(int i=0;i<numBuffers;i++) {
				    					notification.onPartialCommandDataReceived(buffers[i], 0, bufferSizes[i]);
				    				}
				    			
				    			} catch (RemoteException e) {
				    				MCSLogger.log(TAG, "sendCommandAIDLAsync:", e);
				    			}
				           }
					});
				}
				
				
			}, command.getRawCommandData());

		}
		return false;
	}
	
	/**
	 * Only stored here. Other code reads it back through getKeyboardMode.
	 */
	public void setKeyboardMode(int mode) 
	{
		m_keyboardMode = mode;
	}
	
	public int getKeyboardMode() 
	{
		return m_keyboardMode;
	}
	
	public void onKeybordStateChanged(boolean visible)
	{
		try {
			// Remote failures are ignored.
			m_notification.onKeybordStateChanged(visible);
		} catch (RemoteException e) {
		}
	}

	public void onKeybordTypeChanged(String type)
	{
		try {
			m_notification.onKeyboardTypeChanged(type);
		} catch (RemoteException e) {
		}
	}
	
	public void showKeyboard(IWLInputConnection clientIC, EditorInfo editorInfo)
	{
		// Keyboard requests from the app are passed to the service, which owns the input method.
		m_service.showKeyboard(clientIC, editorInfo);	
	}

	public void hideKeyboard()
	{
		m_service.hideKeyboard();
	}
	
	/**
	 * Callers hold the wrapper monitor, either through setUpdatesEnabled or through getTexture's
	 * lock. Creates a texture of the source size and blits the live texture into it.
	 * m_updatesDisabled becomes true only when beginDraw succeeds. The finally block always frees
	 * the blitter and temporary surface, and drops the back texture if the snapshot failed.
	 */
	private void fillBackTexture()
    {
		if(m_texture != null && m_srcWidth > 0 && m_srcHeight > 0)
		{
	        m_backTexture = m_textureCreator.createTexture(m_srcWidth, m_srcHeight);
	        if(m_backTexture != null)
	        {
	        	Surface backSurface = null;
	        	WLTextureBlit texBlit = null;
	        	try
	        	{
	        		backSurface = new Surface(m_backTexture);
	        		texBlit = new WLTextureBlit(backSurface, m_srcWidth, m_srcHeight);
		        	if(texBlit.beginDraw()) 
		        	{
		        		texBlit.drawTexture(m_texture, new Rect(0,0,m_srcWidth,m_srcHeight));
		        		texBlit.endDraw();
		        		m_updatesDisabled = true;
		        	}
	        	}
	        	catch(Exception ex)
	        	{
	        		if(m_backTexture != null)
	        		{
	        			m_backTexture.release();
	        			m_backTexture = null;
	        		}
	        	}
	        	finally
	        	{
	        		if(texBlit != null)
	        			texBlit.release();
	        		
	        		if(backSurface != null)
	        			backSurface.release();
	        		
	        		if(!m_updatesDisabled && m_backTexture != null)
	        		{
	        			m_backTexture.release();
	        			m_backTexture = null;
	        		}
	        	}
	        }
        }
    }

	/**
	 * Clears the field after terminating, so a later activate() starts a fresh thread.
	 */
	private synchronized void stopCommunucation()
	{
		if(m_commThread != null)
		{
			m_commThread.terminate();
			m_commThread = null;
		}
	}

	public void markVideoTimestamp(long timeStampUs)
	{
		// Pairs the encoder's microsecond timestamp with the current uptime in milliseconds for
		// presentation sync.
		long systemTimeMs = SystemClock.uptimeMillis();
		m_overlayVideoSync.getVideoSurfaceTimestampQueue().setVideoTimestamp(timeStampUs, systemTimeMs);
	}

	public long getVideoPresentationTimeUs() {
		return m_overlayVideoSync.getPresentationTimestamp();
	}

	/**
	 * Only the revision 2+ start path reads this flag.
	 */
	public void setEnablePersistentSurface(boolean enable)
	{
		m_persistentSurface = enable;
	}
}
