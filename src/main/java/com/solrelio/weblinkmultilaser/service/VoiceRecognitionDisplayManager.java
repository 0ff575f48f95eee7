/*
 * Renders an inflated voice-recognition view into an off-screen SurfaceTexture and exposes it to
 * the service as an overlay. init must run first because it inflates m_rootView. onClientConnected
 * lays the view out at the client size, creates the texture and surface and registers m_overlay,
 * and onClientDisconnected releases them and unregisters it. Each requestFrame clears the surface
 * and draws the view only while the displayed flag is set. Connect, disconnect and the overlay
 * callbacks all lock this same instance, so texture, surface and bounds change together.
 */
package com.solrelio.weblinkmultilaser.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.InputEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;

import com.solrelio.mcs.logger.MCSLogger;

class VoiceRecognitionDisplayManager
{
    private static final String TAG = "VoiceRecognitionDisplayManager";
    
	/**
	 * Created lazily by getInstance.
	 */
	private static VoiceRecognitionDisplayManager ms_instance = null;
	
	private WLServiceImpl m_service;
	private View m_rootView;
	private Context m_context;
	
	private int m_srcWidth;
	private int m_srcHeight;
	private Rect m_srcRect;
	private boolean m_isDisplayed = false;
	private SurfaceTexture m_texture;
	private Surface m_surface;
	private final TextureCreator m_textureCreator = new TextureCreator();

	/**
	 * Draws nothing while hidden; requestFrame has already cleared the canvas, so a hidden state
	 * yields a fully transparent frame.
	 */
	protected void drawVR(Canvas canvas)
	{
        if (getIsDisplayed())
        {
        	m_rootView.draw(canvas);
        }
    }

	private VoiceRecognitionDisplayManager()
	{
	}

	/**
	 * Locking the class means concurrent first calls still create a single instance.
	 */
	static synchronized VoiceRecognitionDisplayManager getInstance()
	{
		if (ms_instance == null)
		{
			ms_instance = new VoiceRecognitionDisplayManager();
		}
		return ms_instance;
	}

	@SuppressLint("InflateParams")
	public void init(WLServiceImpl service, Context context)
	{
	    m_context = context;
	    m_service = service;
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        // Inflated without a parent, so the view is measured and laid out by hand in
        // onClientConnected.
        m_rootView = inflater.inflate(R.layout.view_voice_recognition, null);
	}
    
	synchronized void onClientConnected(int width, int height)
	{
	    // Rebuilds when the width or the height differs from the current size.
	    if (width > 0 && height > 0 && (m_srcWidth != width || m_srcHeight != height))
	    {
	        // The old surface and texture are released and the overlay removed before new ones are
	        // made, so m_overlay is re-added below with the new bounds.
	        if (m_texture != null)
	        {
	            m_surface.release();
	            m_surface = null;
	            m_texture.release();
	            m_texture = null;
	            
	            m_service.removeOverlay(m_overlay);
	        }
	        
            // EXACTLY forces the view to the client size. For example, 800 by 480 measures the
            // root at 800 by 480 and lays it out from the origin.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    	    int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
    	    m_rootView.measure(widthSpec, heightSpec);
    	    m_rootView.layout(0, 0, m_rootView.getMeasuredWidth(), m_rootView.getMeasuredHeight());

    	    m_texture = m_textureCreator.createTexture(width, height);
            
            // If createTexture returns null, no surface is made, no overlay is added and only a
            // debug line is logged.
            if (m_texture != null)
            {
                m_surface = new Surface(m_texture);
                try
                {
                    // Size and bounds are stored only once a texture exists.
                    m_srcWidth = width;
                    m_srcHeight = height;
                    m_srcRect = new Rect(0, 0, width, height);
                    m_service.addOverlay(m_overlay);
                }
                catch (Exception e)
                {           
                    MCSLogger.log(MCSLogger.eError, TAG, "Error creating view hierarchy", e);
                }
            }
            else
            {
                MCSLogger.log(MCSLogger.eDebug, TAG, "texture not created");
            }
	    }
	}
	
	/**
	 * With no texture, only the size fields are reset.
	 */
	synchronized void onClientDisconnected()
	{
        if (m_texture != null)
        {
            m_surface.release();
            m_surface = null;
            m_texture.release();
            m_texture = null;
            
            m_service.removeOverlay(m_overlay);
        }
        
        // Zeroed sizes make the next onClientConnected with any positive size rebuild.
        m_srcWidth = 0;
        m_srcHeight = 0;
        m_srcRect = null;
	}

    synchronized boolean getIsDisplayed()
    {
        return m_isDisplayed;
    }
    
    synchronized void setIsDisplayed(boolean isDisplayed)
    {
        m_isDisplayed = isDisplayed;
    }

    /**
     * The overlay handed to the service. Each callback that reads texture, surface or bounds does
     * so under the manager lock.
     */
    private IOverlay m_overlay = new IOverlay()
    {
        @Override
        public boolean handleEvent(InputEvent event)
        {
            // Input is claimed only while the view is shown.
            return getIsDisplayed();
        }
        
        @Override
        public SurfaceTexture getTexture()
        {
            synchronized(VoiceRecognitionDisplayManager.this)
            {
                return m_texture;
            }
        }
        
        @Override
        public void requestFrame()
        {
            synchronized(VoiceRecognitionDisplayManager.this)
            {
                // Between disconnect and the next connect there is no surface, so frames are
                // skipped.
                if (m_surface == null)
                {
                    return;
                }
                try
                {
                    Canvas canvas = m_surface.lockCanvas(null);
                    try
                    {
                        // Clearing to transparent each frame keeps stale pixels from showing after
                        // the view is hidden.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        drawVR(canvas);
                    }
                    finally
                    {
                        // Posting in finally releases the canvas lock even if drawing throws.
                        m_surface.unlockCanvasAndPost(canvas);
                    }
                }
                catch(Exception e)
                {
                    MCSLogger.log(MCSLogger.eError, TAG, "Error drawing frame", e);
                }
            }
        }
        
        @Override
        public Rect getBounds()
        {
            synchronized(VoiceRecognitionDisplayManager.this)
            {
                // Null while no client is connected.
                return m_srcRect;
            }
        }

        @Override
        public boolean isFullScreenOpaque()
        {
            // Not opaque, so whatever lies beneath the overlay can show through.
            return false;
        }

        @Override
        public int getParentPid()
        {
            return -1;
        }

        @Override
        public int getZOrder()
        {
            return WLServiceImpl.Z_ORDER_VOICE_RECOGNITION;
        }
        
        @Override
        public Rect getClipRect()
        {
            return null;
        }

		@Override
		public VideoSyncManager getVideoSyncManager() {
			return null;
		}
    };
}
