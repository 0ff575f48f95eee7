/*
 * Puts itself in as a GLSurfaceView's renderer through a helper class, passes each GL callback on
 * to the view's original renderer, and then reads the finished frame into a bitmap. draw() later
 * paints that bitmap onto a caller's Canvas at the view's screen position, scaled by the given
 * factors, so GL content appears in canvas-based output. When the renderer swap has not happened
 * yet, draw() tries it again. destroy() puts the original renderer back. draw, onDrawFrame and
 * destroy are synchronized on the instance, so the back buffer and the shared scratch array are
 * never used by two of them at once.
 */
package com.solrelio.weblink.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.utils.WLImageUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLSurfaceViewHandler implements WEBLINK.IViewHandler, GLSurfaceView.Renderer
{
    private final String TAG;
    
    /**
     * Limits logging on frequent paths: draw and onDrawFrame each log only on the first of every
     * 100 calls.
     */
    private static final int MAX_COUNTER = 100;
    private static int m_index;
    
    private static boolean m_logEnabled = false;
    
    static
    {
        // A failure in the helper's setup is only logged, so the class still loads.
        try 
        {
            com.zalvanix.androidext.GLSurfaceView.initFieldRenderer();
        }
        catch (Exception e)
        {
            MCSLogger.log(MCSLogger.eError, "GLSurfaceViewHandler - static initializer", "init()", e);
        }
    }
    
    private static String getTag()
    {
        // Locking on the class gives concurrent constructors distinct numbers, such as
        // "GLSurfaceViewHandler 1" and then "GLSurfaceViewHandler 2".
        synchronized(GLSurfaceViewHandler.class)
        {
            ++m_index;
            return "GLSurfaceViewHandler " + m_index;
        }
    }
    
    public GLSurfaceViewHandler(GLSurfaceView view)
    {
        TAG = getTag();
        log("GLSurfaceViewHandler()", true);
        m_view = view;
        // The renderer field may not exist yet at construction time. In that case draw() retries
        // the swap later.
        interceptView();
    }
    
    /**
     * Scratch array shared by two methods. onDrawFrame fills it with the viewport (x, y, width,
     * height), and draw fills its first two slots with the view's screen position.
     */
    private final int[] m_storage = new int[4];
    
    private GLSurfaceView m_view;
    private GLSurfaceView.Renderer m_renderer;
    private Bitmap m_backBuffer;
    
    private int m_onDrawFrameCounter = 0;
    private int m_drawCounter = 0;

    @Override
    public void attach()
    {
    }

    @Override
    public synchronized void draw(Canvas canvas, float scaleX, float scaleY, 
                                  int offsetX, int offsetY, float viewHierarchyScaleX, float viewHierarchyScaleY){
        
        
        final int width  = m_view.getWidth();
        final int height = m_view.getHeight();

        m_drawCounter++;
        if (m_drawCounter > MAX_COUNTER)
            m_drawCounter = 1;
        // The counter runs from 1 to 100 and then wraps back to 1, so doLog is true on the first
        // call and on every 100th call after it.
        final boolean doLog = 1 == m_drawCounter;
        
        log("draw(), m_onDrawFrameCounter: " + m_onDrawFrameCounter, doLog);
        
        // Converts the view size into output units and rounds to nearest. For example, width 1080
        // with scaleX 2 gives (int)(540 + 0.5), which is 540.
        int scaledWidth = (int)(width / scaleX + 0.5f);
        int scaledHeight = (int)(height / scaleY + 0.5f);
        
        // Paints only while this handler is the view's active renderer. Otherwise the back buffer
        // would not be refreshed.
        if(getViewRenderer() == this)
        {
            log("draw(), scaleX = " + scaleX + ", scaleY = " + scaleY +
                ", offsetX = " + offsetX + ", offsetY = " + offsetY + 
                ", viewHierarchyScaleX = " + viewHierarchyScaleX + 
                ", viewHierarchyScaleY = " + viewHierarchyScaleY, doLog);
            
            if(m_backBuffer != null)
            {
                m_view.getLocationOnScreen(m_storage);
                // Example: screen x 100, offsetX 20 and scaleX 2 give (int)(60 + 0.5), which is
                // 60.
                int destLeft = (int)((m_storage[0] + offsetX)/scaleX + 0.5f);
                int destTop = (int)((m_storage[1] + offsetY)/scaleY + 0.5f);
                
                // Draw the captured frame in screen coordinates, ignoring the canvas transformation
                canvas.save();
                // Resetting the matrix to identity means the destination rect is not affected by
                // the caller's transform. The earlier save() and the later restore() bring that
                // transform back.
                canvas.setMatrix(null);
                canvas.drawBitmap(m_backBuffer, 
                        new Rect(0, 0, m_backBuffer.getWidth(), m_backBuffer.getHeight()),
                        new RectF(destLeft, 
                                  destTop, 
                                  destLeft + scaledWidth, 
                                  destTop + scaledHeight), null);
                log("draw(), destLeft = " + destLeft + ", destTop = " + destTop + 
                    ", destLeft + width = " + (destLeft + scaledWidth) + ", destTop + height = " + (destTop + scaledHeight), doLog);
                
                canvas.restore();
            }
            else
            {
                log("draw() - ERROR: the back buffer is not initialized yet!", doLog);
            }
            
        }
        else
        {
            log("draw(), view not intercapted yet!", true);
            // Retries the swap here, since the view's renderer field may only appear after
            // construction.
            interceptView();
        }
    }

    @Override
    public void detach()
    {
        // Fully releases the view. After this m_view is null, so draw() must not be called again.
        destroy();
    }
    
    @Override
    public synchronized void destroy()
    {
        log("destroy", true);
        if(m_view != null)
        {
            log("destroy - m_view != null", true);
            // Restores the original renderer only if this handler is still installed, so a
            // renderer set later by other code is left in place.
            if(getViewRenderer() == this)
            {
                setViewRenderer(m_renderer);
            }
            m_renderer = null;
            m_view = null;
        }
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        if (m_renderer != null)
        {
            // Every GL callback is handed to the renderer saved by interceptView. Without one, the
            // callback only logs.
            m_renderer.onSurfaceCreated(gl, config);
            log("onSurfaceCreated", true);
        }
        else
        {
            log("onSurfaceCreated - NO renderer!", true);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        log("onSurfaceChanged", true);
        if (m_renderer != null)
        {
            m_renderer.onSurfaceChanged(gl, width, height);
            log("onSurfaceChanged", true);
        }
        else
            log("onSurfaceChanged - NO renderer!", true);
    }


    @Override
    public synchronized void onDrawFrame(GL10 gl)
    {
        
        m_onDrawFrameCounter++;
        if (m_onDrawFrameCounter > MAX_COUNTER)
            m_onDrawFrameCounter = 1;
        
        final boolean doLog = 1 == m_onDrawFrameCounter;
        
        log("onDrawFrame", doLog);
        if (m_renderer != null)
        {
            log("onDrawFrame - calling m_renderer", doLog);
            m_renderer.onDrawFrame(gl);
            log("onDrawFrame - m_renderer called", doLog);
            // Reads the viewport left by the wrapped renderer. Slots [2] and [3] hold its width
            // and height.
            gl.glGetIntegerv(GLES20.GL_VIEWPORT, m_storage, 0);
            // The back buffer is reallocated only when it is missing or its size differs from the
            // viewport. The old bitmap is recycled first.
            if(m_backBuffer == null || m_backBuffer.getWidth() != m_storage[2] || 
               m_backBuffer.getHeight() != m_storage[3])
            {
                log("onDrawFrame - will create back buffer", true);
                if (m_backBuffer != null)
                {
                    m_backBuffer.recycle();
                    m_backBuffer = null;
                }
                m_backBuffer = Bitmap.createBitmap(m_storage[2], m_storage[3], Bitmap.Config.ARGB_8888);
                log("onDrawFrame - back buffer created", true);
            }
            
            if(m_backBuffer != null)
            {
                log("onDrawFrame - glReadPixels", doLog);
                // Reads right after the wrapped renderer draws, so the back buffer holds the
                // latest rendered frame for draw() to paint.
                WLImageUtils.glReadPixels(m_backBuffer, true);
                log("onDrawFrame- after glReadPixels", doLog);
            }
           else
            {
                log("onDrawFrame - failed to create backbuffer", true);
            }
        }
        else
        {
            log("onDrawFrame - NO Renderer!", true);
        }
    }
    
    /**
     * Returns null if the helper throws. Callers compare the result with this, so a failure is
     * treated as not intercepted.
     */
    private GLSurfaceView.Renderer getViewRenderer()
    {
        GLSurfaceView.Renderer renderer = null;
        try
        {
            renderer = com.zalvanix.androidext.GLSurfaceView.getGLSurfaceViewRender(m_view);
        }
        catch (Exception e)
        {
            MCSLogger.log(MCSLogger.eError, TAG, "getViewRenderer()", e);
        }
        return renderer;
    }
    
    private void setViewRenderer(GLSurfaceView.Renderer renderer)
    {
        try
        {
            com.zalvanix.androidext.GLSurfaceView.setGLSurfaceViewRender(m_view, renderer);
            log("setViewRenderer", true);
        }
        catch (Exception e)
        {
            MCSLogger.log(MCSLogger.eError, TAG, "setViewRenderer()", e);
        }
    }
    
    private void interceptView()
    {
        log("interceptView", true);
        // The swap is attempted only after the helper reports that the view's renderer field is
        // available.
        if(!com.zalvanix.androidext.GLSurfaceView.isFieldRendererNull())
        {   
            GLSurfaceView.Renderer renderer = getViewRenderer();
            // This guard stops the handler from saving itself as m_renderer, which would make
            // every forwarded callback call back into itself.
            if(renderer != this)
            {
                setViewRenderer(this);
                m_renderer = renderer;
                log("renderer changed", true);
            }
            else
            {
                log("renderer unchanged", true);
            }
        }
        else
            log("no mFieldRenderer yet...", true);
    }
    
    private void log(String msg, boolean doLog)
    {
        // Logs only when both the class-wide m_logEnabled switch and the per-call flag are true.
        if (m_logEnabled && doLog)
            MCSLogger.log(MCSLogger.eDebug, TAG, msg);
    }
}
