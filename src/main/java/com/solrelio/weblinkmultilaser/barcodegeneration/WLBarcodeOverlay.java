/*
 * Renders a BarcodeOverlayView into an offscreen surface texture that the service composites above
 * other content at the barcode z-order. getTexture tracks the service's source size and rebuilds
 * the view and buffer whenever that size changes. requestFrame posts a draw to the main thread,
 * and handleEvent sends taps to the calibrate button or to the DrawView's counter.
 */
package com.solrelio.weblinkmultilaser.barcodegeneration;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.Button;

import com.solrelio.weblinkmultilaser.service.IOverlay;
import com.solrelio.weblinkmultilaser.service.TextureCreator;
import com.solrelio.weblinkmultilaser.service.VideoSyncManager;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;

public class WLBarcodeOverlay implements IOverlay
{
    /**
     * View drawing happens on the main thread, so frames are posted here whatever thread requests
     * them.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final TextureCreator m_textureCreator = new TextureCreator();
    private final WLServiceImpl m_service;
    
    private final SurfaceTexture m_texture;
    private final Surface m_surface;
    
    private Rect m_rect;
    private int m_width;
    private int m_height;

    private BarcodeOverlayView m_barcodeOverlayView; 

    private volatile boolean m_drawing;
    
    public WLBarcodeOverlay (WLServiceImpl service)
    {
        m_service = service;
        // A 16 by 16 placeholder; getTexture resizes the buffer to the source size.
        m_texture = m_textureCreator.createTexture(16, 16);
        m_surface = new Surface(m_texture);
    }
    
    @Override
    public int getZOrder()
    {
        return WLServiceImpl.Z_ORDER_BARCODE;
    }

    @Override
    public boolean isFullScreenOpaque()
    {
        return false;
    }

    @Override
    public int getParentPid()
    {
        return -1;
    }

    @Override
    public SurfaceTexture getTexture()
    {
        // If the dimensions changed, recreate the UI layouts
        int width = m_service.getSourceWidth();
        int height = m_service.getSourceHeight();
        
        // The fields start at 0, so the first call with a non-zero source size builds the view.
        if(width != m_width || height != m_height)
        {
            // Resizes the buffer so the canvas from lockCanvas matches the source size.
            m_texture.setDefaultBufferSize(width, height);
            m_width = width;
            m_height = height;
            
            // A new view starts with the counter at 0 and in run mode, so a resize resets both.
            m_barcodeOverlayView = new BarcodeOverlayView(m_service.getContext(), m_width, m_height);
        }

        return m_texture;
    }


    @Override
    public Rect getBounds()
    {
        int width = m_service.getSourceWidth();
        int height = m_service.getSourceHeight();
        
        // Keeps returning the same Rect instance until the source size changes.
        if(m_rect == null || m_rect.width() != width || m_rect.height() != height)
        {
            m_rect = new Rect(0, 0, width, height);
        }
        
        return m_rect;
    }


    @Override
    public Rect getClipRect()
    {
        return null;
    }

    @Override
    public VideoSyncManager getVideoSyncManager()
    {
        return null;
    }

    @Override
    public synchronized void requestFrame()
    {
        // The flag allows only one pending draw at a time; it is cleared inside the same lock once
        // the frame is posted. Calling getTexture here also picks up any size change before
        // drawing.
        if (getTexture() != null && !m_drawing)
        {
            m_drawing = true;
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(WLBarcodeOverlay.this)
                    {
                        // A null dirty rect locks the whole surface.
                        Canvas canvas = m_surface.lockCanvas(null);
                        drawViews(canvas);
                        m_surface.unlockCanvasAndPost(canvas);
                        m_drawing = false;
                    }
                }
            });
        }
    }
    
    @Override
    public synchronized boolean handleEvent(InputEvent event)
    {
        boolean result = false;
        
        // Only the initial touch counts; moves and releases return false. The event is assumed to
        // be a MotionEvent.
        if (((MotionEvent) event).getAction() == MotionEvent.ACTION_DOWN)
        {
            float x = ((MotionEvent) event).getX();
            float y = ((MotionEvent) event).getY();

            // Toggle calibrate mode when the button is pressed
            Button button = m_barcodeOverlayView.getButton();
            // Compares against the button's layout bounds with strict bounds, so a touch exactly
            // on an edge falls through to jump().
            if (x > button.getLeft() && 
                x < button.getRight() &&
                y > button.getTop() && 
                y < button.getBottom())
            {
                // Only a button press reports the event as handled; a jump() tap returns false.
                m_barcodeOverlayView.setCalibrateMode(!m_barcodeOverlayView.getCalibrateMode());
                result = true;
            }
            
            // Otherwise, notify the DrawView
            else
                m_barcodeOverlayView.getDrawView().jump();
        }

        return result;
    }
    
    private void drawViews(Canvas canvas)
    {
        // CLEAR mode wipes the previous frame to fully transparent, because the overlay is not
        // opaque and old pixels would otherwise remain.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        m_barcodeOverlayView.draw(canvas);
    }
}
