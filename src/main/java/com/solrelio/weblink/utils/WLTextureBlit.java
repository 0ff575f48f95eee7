/*
 * Blitters share one static EGL display, config, context and shader program; the context is made
 * by the first constructor and the program by the first draw call, both under one lock. Each
 * public call goes through withContext, which takes the lock, makes the context current on the
 * blitter's own EGL surface, runs the GL work and unbinds before unlocking, so calls from
 * different threads run one after another. A frame is beginDraw, then any number of drawTexture
 * calls, then readPixels for an offscreen buffer or endDraw for a window surface. SurfaceTextures
 * are attached to the shared context on their first draw, and the names of textures that have
 * since been garbage collected are deleted before the next new name is made.
 */
package com.solrelio.weblink.utils;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Draws SurfaceTextures into a Surface with OpenGL ES 2. Every blitter uses one EGL context, so a
 * texture attached to it once can be drawn by any of them, from any thread: each call makes the
 * context current for its own surface and releases it again. Without a Surface the target is an
 * offscreen buffer, drawn upside down so that readPixels gives the top row first.
 */
public class WLTextureBlit
{
    /**
     * Attribute of the EGL_ANDROID_recordable extension; createContext sets it to 1 so the chosen
     * config can also render into surfaces that feed a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Positions pass straight through with y scaled by uFlipY (1 or -1), and the SurfaceTexture's
     * transform matrix is applied to the texture coordinates.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "uniform float uFlipY;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(aPosition.x, aPosition.y * uFlipY, 0.0, 1.0);\n" +
            "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * The external OES sampler is needed because SurfaceTexture frames are bound as
     * GL_TEXTURE_EXTERNAL_OES, not GL_TEXTURE_2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    /**
     * Guards every static field below; the context can be current on only one thread at a time, so
     * every GL call runs while this lock is held.
     */
    private static final ReentrantLock s_lock = new ReentrantLock();
    /**
     * Weak keys let a SurfaceTexture be garbage collected while still attached; its entry then
     * vanishes, and drawTexture notices this by comparing with s_allNames.
     */
    private static final Map<SurfaceTexture, Integer> s_textureNames = new WeakHashMap<SurfaceTexture, Integer>();
    /**
     * Every texture name ever generated, kept so that names whose SurfaceTexture is gone can still
     * be deleted.
     */
    private static final Set<Integer> s_allNames = new HashSet<Integer>();
    private static EGLDisplay s_display;
    private static EGLConfig s_config;
    private static EGLContext s_context;
    /**
     * Zero until the first withContext call links the program, because GL calls need a current
     * context.
     */
    private static int s_program;

    private final EGLSurface m_surface;
    private final int m_width;
    private final int m_height;
    private final boolean m_offscreen;

    /**
     * @param surface the target, or null for an offscreen buffer of width x height
     * @throws RuntimeException when no EGL surface can be made
     */
    public WLTextureBlit(Surface surface, int width, int height)
    {
        m_width = width;
        m_height = height;
        m_offscreen = surface == null;
        // The lock makes the lazy context creation happen only once, even when blitters are built
        // on several threads at the same time.
        s_lock.lock();
        try
        {
            if (s_context == null)
            {
                createContext();
            }
            // The pbuffer takes its size from width and height; a window surface is sized by its
            // Surface, and there width and height only set the viewports and the read area.
            m_surface = m_offscreen
                    ? EGL14.eglCreatePbufferSurface(s_display, s_config,
                            new int[] {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0)
                    : EGL14.eglCreateWindowSurface(s_display, s_config, surface, new int[] {EGL14.EGL_NONE}, 0);
        }
        finally
        {
            s_lock.unlock();
        }
        // Checked after unlocking; a failed surface leaves the shared context in place for the
        // other blitters.
        if (m_surface == null || m_surface.equals(EGL14.EGL_NO_SURFACE))
        {
            throw new RuntimeException("eglCreateSurface failed: " + EGL14.eglGetError());
        }
    }

    private static void createContext()
    {
        s_display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major and minor version go into the two slots of one array and are not used afterwards.
        EGL14.eglInitialize(s_display, version, 0, version, 1);
        // The config must support both window and pbuffer surfaces, since one context serves
        // blitters of either kind.
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(s_display, attributes, 0, configs, 0, 1, new int[1], 0);
        s_config = configs[0];
        // No share context is given, so textures live only in this context, which is why every
        // blitter uses it.
        s_context = EGL14.eglCreateContext(s_display, s_config, EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    /** Runs work with the context current on this surface; false when it cannot be made current. */
    private boolean withContext(Runnable work)
    {
        s_lock.lock();
        try
        {
            // Fails once m_surface has been destroyed by release or its Surface is gone; the work
            // then does not run.
            if (!EGL14.eglMakeCurrent(s_display, m_surface, m_surface, s_context))
            {
                return false;
            }
            try
            {
                if (s_program == 0)
                {
                    s_program = createProgram();
                }
                work.run();
            }
            finally
            {
                // Unbinding in finally, even when the work throws, lets another thread make the
                // context current on its own surface next.
                EGL14.eglMakeCurrent(s_display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            return true;
        }
        finally
        {
            s_lock.unlock();
        }
    }

    private static int createProgram()
    {
        int program = GLES20.glCreateProgram();
        int[] types = {GLES20.GL_VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER};
        String[] sources = {VERTEX_SHADER, FRAGMENT_SHADER};
        for (int i = 0; i < types.length; i++)
        {
            int shader = GLES20.glCreateShader(types[i]);
            GLES20.glShaderSource(shader, sources[i]);
            GLES20.glCompileShader(shader);
            GLES20.glAttachShader(program, shader);
        }
        GLES20.glLinkProgram(program);
        return program;
    }

    /** Starts a frame: clears the surface to opaque black. */
    public boolean beginDraw()
    {
        return withContext(new Runnable() {
            @Override
            public void run()
            {
                GLES20.glViewport(0, 0, m_width, m_height);
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
    }

    public void drawTexture(SurfaceTexture texture, Rect dstRect)
    {
        // The source rectangle covers the whole destination size, so the whole texture frame fills
        // dstRect.
        drawTexture(texture, new Rect(0, 0, dstRect.width(), dstRect.height()), dstRect);
    }

    /**
     * Draws the srcRect part of the texture stretched over dstRect, blending it over what is
     * there. srcRect is in the coordinates of dstRect's size, with 0,0 at its top left.
     */
    public void drawTexture(final SurfaceTexture texture, final Rect srcRect, final Rect dstRect)
    {
        withContext(new Runnable() {
            @Override
            public void run()
            {
                Integer name = s_textureNames.get(texture);
                if (name == null)
                {
                    // Names that are in s_allNames but are no longer a value in s_textureNames
                    // belong to collected textures and are deleted here.
                    for (Iterator<Integer> it = s_allNames.iterator(); it.hasNext(); )
                    {
                        int old = it.next();
                        if (!s_textureNames.containsValue(old))
                        {
                            GLES20.glDeleteTextures(1, new int[] {old}, 0);
                            it.remove();
                        }
                    }
                    int[] names = new int[1];
                    GLES20.glGenTextures(1, names, 0);
                    texture.attachToGLContext(names[0]);
                    name = names[0];
                    s_textureNames.put(texture, name);
                    s_allNames.add(name);
                }
                // Latches the newest frame into the texture; this needs the context to be current,
                // which withContext ensures.
                texture.updateTexImage();
                float[] matrix = new float[16];
                texture.getTransformMatrix(matrix);

                // Texture coordinates are fractions of dstRect, with t flipped because it grows
                // upward; for dstRect 200x100 and srcRect (50, 0, 150, 100) this gives left 0.25,
                // right 0.75, top 1, bottom 0.
                float left = (float) srcRect.left / dstRect.width();
                float right = (float) srcRect.right / dstRect.width();
                float top = 1f - (float) srcRect.top / dstRect.height();
                float bottom = 1f - (float) srcRect.bottom / dstRect.height();
                // Four vertices of x, y, s, t in strip order bottom-left, bottom-right, top-left,
                // top-right: 16 floats, 64 bytes, with a stride of 16 bytes.
                FloatBuffer vertices = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
                vertices.put(new float[] {-1, -1, left, bottom, 1, -1, right, bottom, -1, 1, left, top, 1, 1, right, top});

                // Window surfaces count y from the bottom, so on a 480-high surface dstRect (0,
                // 380, 100, 480) gets viewport y 0; offscreen, y is dstRect.top and the shader
                // flips y, so the image's top row lands in buffer row 0.
                GLES20.glViewport(dstRect.left, m_offscreen ? dstRect.top : m_height - dstRect.bottom,
                        dstRect.width(), dstRect.height());
                GLES20.glEnable(GLES20.GL_BLEND);
                // Source colours are treated as premultiplied alpha and laid over the destination.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glUseProgram(s_program);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, name);
                GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(s_program, "uTexMatrix"), 1, false, matrix, 0);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(s_program, "uFlipY"), m_offscreen ? -1f : 1f);
                String[] attributes = {"aPosition", "aTexCoord"};
                for (int i = 0; i < attributes.length; i++)
                {
                    int location = GLES20.glGetAttribLocation(s_program, attributes[i]);
                    // Offsets are in floats: aPosition reads from float 0 and aTexCoord from float
                    // 2 of each vertex.
                    vertices.position(2 * i);
                    GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, vertices);
                    GLES20.glEnableVertexAttribArray(location);
                }
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        });
    }

    /** Copies the frame drawn so far as RGBA bytes, top row first for an offscreen buffer. */
    public void readPixels(final ByteBuffer pixels)
    {
        withContext(new Runnable() {
            @Override
            public void run()
            {
                // pixels must hold at least width * height * 4 bytes; the read starts at its
                // beginning whatever its position was.
                pixels.position(0);
                GLES20.glReadPixels(0, 0, m_width, m_height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            }
        });
    }

    /** Ends the frame: posts it to the Surface. */
    public void endDraw()
    {
        // A pbuffer has nothing to post; its frame is taken with readPixels instead.
        if (!m_offscreen)
        {
            withContext(new Runnable() {
                @Override
                public void run()
                {
                    EGL14.eglSwapBuffers(s_display, m_surface);
                }
            });
        }
    }

    /** Frees the EGL surface; a frame still being drawn on it fails quietly from then on. */
    public void release()
    {
        EGL14.eglDestroySurface(s_display, m_surface);
    }
}
