/*
 * Reads and replaces the private mRenderer field of android.opengl.GLSurfaceView through
 * reflection. initFieldRenderer must succeed first; until then the getter returns null, the setter
 * does nothing, and isFieldRendererNull reports true.
 */
package com.zalvanix.androidext;

import java.lang.reflect.Field;

public class GLSurfaceView {

    private static Field m_FieldRenderer = null;

    /**
     * Throws if the field is missing. The static is assigned only after setAccessible succeeds, so
     * a failure leaves it unchanged.
     */
    public static void initFieldRenderer() throws Exception {
        Field tmpField = android.opengl.GLSurfaceView.class
                .getDeclaredField("mRenderer");
        tmpField.setAccessible(true);
        m_FieldRenderer = tmpField;
    }

    public static android.opengl.GLSurfaceView.Renderer getGLSurfaceViewRender(
            android.opengl.GLSurfaceView surfaceView) throws Exception {
        if (m_FieldRenderer != null && surfaceView != null) {
            return (android.opengl.GLSurfaceView.Renderer) m_FieldRenderer.get(surfaceView);
        }
        return null;
    }

    public static void setGLSurfaceViewRender(
            android.opengl.GLSurfaceView surfaceView,
            android.opengl.GLSurfaceView.Renderer renderer) throws Exception {
        if (m_FieldRenderer != null && surfaceView != null) {
            m_FieldRenderer.set(surfaceView, renderer);
        }
    }

    public static boolean isFieldRendererNull() {
        return m_FieldRenderer == null;
    }

}
