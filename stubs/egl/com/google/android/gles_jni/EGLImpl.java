/*
 * Stand-in for the EGL driver, on the test class path only: answers the calls that PbActivity
 * makes from a small fixed list of configs, as a device has, with no renderer behind it. It can't
 * see the sandbox's Android classes, so every window surface has the size of a fixed screen.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class EGLImpl implements EGL10
{
    private static final int SCREEN_WIDTH = 1920;
    private static final int SCREEN_HEIGHT = 1080;
    // EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT
    private static final int ES1_AND_ES2 = 0x0001 | 0x0004;

    private static final class Config extends EGLConfig
    {
        final int[] attribs;

        Config(int red, int green, int blue, int alpha, int depth, int stencil)
        {
            attribs = new int[] { EGL_RED_SIZE, red, EGL_GREEN_SIZE, green, EGL_BLUE_SIZE, blue,
                    EGL_ALPHA_SIZE, alpha, EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, stencil,
                    EGL_RENDERABLE_TYPE, ES1_AND_ES2 };
        }

        int get(int attribute)
        {
            for (int i = 0; i < attribs.length; i += 2) {
                if (attribs[i] == attribute) {
                    return attribs[i + 1];
                }
            }
            return 0;
        }
    }

    // A context with no GL behind it; android-all's own would hand out the GLImpl stand-in.
    private static final class Context extends EGLContext
    {
        @Override public GL getGL()
        {
            return null;
        }
    }

    private static final Config[] CONFIGS = {
        new Config(5, 6, 5, 0, 16, 0),
        new Config(8, 8, 8, 0, 24, 8),
        new Config(8, 8, 8, 8, 24, 8),
    };

    /**
     * Matches are returned in the fixed order of CONFIGS and are never sorted, unlike EGL, which
     * orders its matches; when configs is null the count is still capped at configSize, where EGL
     * reports every match.
     */
    @Override public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig)
    {
        int n = 0;
        for (Config config : CONFIGS) {
            boolean meets = true;
            for (int i = 0; attribList[i] != EGL_NONE; i += 2) {
                int has = config.get(attribList[i]);
                int wants = attribList[i + 1];
                // sizes are minimums, the renderable type a mask
                meets &= (EGL_RENDERABLE_TYPE == attribList[i]) ? (has & wants) == wants : has >= wants;
            }
            if (meets) {
                if (n < configSize) {
                    configs[n] = config;
                }
                n++;
            }
        }
        numConfig[0] = Math.min(n, configSize);
        return true;
    }

    /**
     * An attribute that a config doesn't list gives 0 and true here, where EGL returns false with
     * EGL_BAD_ATTRIBUTE.
     */
    @Override public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
    {
        value[0] = ((Config) config).get(attribute);
        return true;
    }

    @Override public EGLDisplay eglGetDisplay(Object nativeDisplay)
    {
        return new EGLDisplayImpl(1);
    }

    @Override public boolean eglInitialize(EGLDisplay display, int[] majorMinor)
    {
        majorMinor[0] = 1;
        majorMinor[1] = 4;
        return true;
    }

    /**
     * Always EGL_SUCCESS, unlike EGL, which reports the error of the last failed call.
     */
    @Override public int eglGetError()
    {
        return EGL_SUCCESS;
    }

    @Override public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList)
    {
        return new Context();
    }

    @Override public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList)
    {
        return new EGLSurfaceImpl(1);
    }

    /**
     * Every surface reports 1920 by 1080 whatever window it was made for, where EGL reports the
     * surface's own size.
     */
    @Override public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value)
    {
        if (EGL_WIDTH == attribute) {
            value[0] = SCREEN_WIDTH;
        }
        else if (EGL_HEIGHT == attribute) {
            value[0] = SCREEN_HEIGHT;
        }
        return true;
    }

    @Override public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
    {
        return true;
    }

    @Override public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
    {
        return true;
    }

    @Override public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
    {
        return true;
    }

    @Override public boolean eglDestroyContext(EGLDisplay display, EGLContext context)
    {
        return true;
    }

    @Override public boolean eglTerminate(EGLDisplay display)
    {
        return true;
    }

    // PbActivity never calls the rest.
    @Override public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { return false; }
    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) { return null; }
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) { return null; }
    @Override public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) { return false; }
    @Override public EGLContext eglGetCurrentContext() { return null; }
    @Override public EGLDisplay eglGetCurrentDisplay() { return null; }
    @Override public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
    @Override public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
    @Override public String eglQueryString(EGLDisplay display, int name) { return null; }
    @Override public boolean eglReleaseThread() { return false; }
    @Override public boolean eglWaitGL() { return false; }
    @Override public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
}
