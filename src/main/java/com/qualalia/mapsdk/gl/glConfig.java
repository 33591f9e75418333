/*
 * Chooses the EGL config for the GL view: at least 8 bits for each colour channel and alpha, a
 * 16-bit depth buffer and OpenGL ES 2 support, throwing when the display offers none.
 */
package com.qualalia.mapsdk.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the EGL config for MapRender: RGBA 8888 with a depth buffer, renderable as OpenGL ES 2.
 */
public class glConfig implements GLSurfaceView.EGLConfigChooser {
    /**
     * EGL 1.4 renderable-type bit for OpenGL ES 2, which EGL10 does not define.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Key and value pairs ended by EGL_NONE; eglChooseConfig treats the sizes as minimums.
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is asked for; a false return or zero matches throws.
        if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0) {
            throw new IllegalArgumentException("no EGL config for RGBA 8888 with depth and OpenGL ES 2");
        }
        return configs[0];
    }
}
