/*
 * Runs a native program's rendering and input on Android. It builds its own EGL display, context
 * and window surface on a SurfaceView, and forwards lifecycle, focus, key, touch and accelerometer
 * events to native methods. Most native calls are skipped while nativeReady is false, so early
 * events go only to the platform. createSurface() must run after onCreate(), because the surface
 * callbacks and the error dialogs use handler. The EGL context outlives a destroyed surface, so
 * surfaceCreated() rebuilds only the window surface and resumes native code once initDone is set;
 * onDestroy() tears everything down.
 */
package com.belrilor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.EGL14;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

public abstract class PbActivity extends Activity implements SensorEventListener
{
    /**
     * View that receives the EGL window surface. Its focus handling repeats the activity's own
     * onWindowFocusChanged(), so focus changes seen by the view also update native focus, audio
     * and the window size.
     */
    public final class RenderView extends SurfaceView
    {
        public RenderView(Context context)
        {
            super(context);
        }

        @Override public final void onWindowFocusChanged(boolean hasFocus)
        {
            if (true == nativeReady) {
                PbAndroidOnFocusChange(hasFocus);
            }

            // Audio resumes and the size is re-sent only when focus returns while the activity is
            // not paused; onResume() handles the case where focus came back first.
            if ((true == hasFocus) && (!paused)) {
                if (null != audio) {
                    audio.resumeAudio();
                }
                if (true == nativeReady) {
                    setWindowSize(surfaceWidth, surfaceHeight, defaultWidth, defaultHeight);
                }
            }

            super.onWindowFocusChanged(hasFocus);
        }
    }

    public native void PbAndroidOnSurfaceChange();
    public native void PbAndroidOnRestart();
    public native void PbAndroidOnStop();
    public native void PbAndroidOnPause();
    public native void PbAndroidOnResume();
    public native void PbAndroidOnFocusChange(boolean hasFocus);
    /**
     * Returns whether native code used the reading; onSensorChanged() ignores the result.
     */
    public native boolean accelerometerEvent(float x, float y, float z);
    /**
     * Receives the current surface size plus the base size, which is the first surface size unless
     * a subclass set defaultWidth/defaultHeight beforehand.
     */
    public native void setWindowSize(int width, int height, int defaultWidth, int defaultHeight);


    /**
     * Called last in onDestroy(), after the EGL objects have been torn down.
     */
    public native void quitAndWait();

    /**
     * Static, so one PbAudio is shared by every instance of this activity in the process;
     * createSurface() creates it only while it is null.
     */
    private static PbAudio audio = null;
    protected Handler handler = null;
    /**
     * While false, handlers skip their native calls and input events fall through to the
     * platform's default handling.
     */
    protected boolean nativeReady = false;
    /**
     * True between onPause() and onResume(). PbAudio.writeBuffer() reads it to stop feeding the
     * track, and the focus handlers read it to defer resuming audio.
     */
    protected boolean paused = false;
    protected boolean multiTouchEnabled = false;
    /**
     * A subclass must set this before calling super.onCreate(), since onCreate() reads it once to
     * obtain the SensorManager.
     */
    protected boolean accelerometerEnabled = false;
    /**
     * Selects the renderable-type bit and the client version (2 or 1) in initEgl().
     */
    protected boolean gles2Enabled = false;
    /**
     * Zero means unset; createEglSurface() then takes the first surface size as the default.
     */
    protected int defaultWidth = 0;
    protected int defaultHeight = 0;
    /**
     * When positive and the surface is wider, createEglSurface() fixes the holder to fixedWidth x
     * fixedHeight.
     */
    protected int fixedWidth = 0;
    protected int fixedHeight = 0;
    /**
     * Rate passed to registerListener in onResume().
     */
    protected int sensorDelay = SensorManager.SENSOR_DELAY_GAME;
    protected SensorManager sensorManager;

    public native void cleanup();
    public native boolean init();

    public native boolean keyEvent(int edge, int keyCode, int unicodeChar, KeyEvent event);
    public native boolean multiTouchEvent(int edge, int x, int y, int id, MotionEvent event);
    public native boolean touchEvent(int edge, int x, int y, MotionEvent event);


    /**
     * Events reach native code only if the base Activity did not consume them. With multi-touch, a
     * move reports every pointer and returns the last pointer's result; any other action reports
     * only the pointer encoded in the action bits.
     */
    @Override public synchronized boolean onTouchEvent(MotionEvent event)
    {
        boolean consumed = super.onTouchEvent(event);

        if (false == consumed)
        {
            if (multiTouchEnabled) {
                if (MotionEvent.ACTION_MOVE == event.getAction()) {
                    for (int idx = 0; idx < event.getPointerCount(); idx++) {
                        int id = event.getPointerId(idx);
                        int x  = (int) event.getX(idx);
                        int y  = (int) event.getY(idx);
                            
                        // if ao is not ready then native functions should not be called
                        if (true == nativeReady) {
                            consumed = multiTouchEvent(event.getAction() & MotionEvent.ACTION_MASK, x, y, id, event);
                        }
                    }
                }
                else {
                    // Example: action 0x0105 (pointer down, index 1) gives idx (0x0105 & 0xff00)
                    // >> 8 = 1, and the masked action passed on is 0x05.
                    int idx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int id = event.getPointerId(idx);
                    int x  = (int) event.getX(idx);
                    int y  = (int) event.getY(idx);
                    
                    // if ao is not ready then native functions should not be called
                    if (true == nativeReady) {
                        consumed = multiTouchEvent(event.getAction() & MotionEvent.ACTION_MASK, x, y, id, event);
                    }
                }
            } else {
                // if ao is not ready then native functions should not be called
                if (true == nativeReady) {
                    // Single-touch mode passes the raw action, pointer-index bits included, with
                    // the first pointer's coordinates.
                    consumed = touchEvent(event.getAction(), (int) event.getX(), (int) event.getY(), event);
                }
            }
        }
        return consumed;
    }

    protected RenderView renderView = null;

    /**
     * Requested channel, stencil and depth bit sizes. initEgl() asks EGL for them and ranks
     * configs by their distance from them, so subclasses must change them before initEgl() runs.
     */
    protected int redSize = 5;
    protected int greenSize = 6;
    protected int blueSize = 5;
    protected int alphaSize = 0;
    protected int stencilSize = 0;
    protected int depthSize = 16;
    /**
     * Optional caller-supplied attribute/value pairs ending in EGL_NONE. Each value must be fully
     * present as a bit mask in the chosen config. initEgl() replaces this array with the extended
     * list.
     */
    protected int configAttribs[] = null;
    /**
     * Rebuilt by initEgl() from gles2Enabled; any earlier value is overwritten.
     */
    protected int contextAttribs[] = null;

    /**
     * Native code receives the action, key code and Unicode character; if it does not consume the
     * key, the platform's default handling runs.
     */
    @Override public synchronized boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed = false;

        // if ao is not ready then native functions should not be called
        if (true == nativeReady) {
            consumed = keyEvent(event.getAction(), keyCode, event.getUnicodeChar(), event);
        }

        // volume keys are always passed on to be processed normally
        if (true == consumed && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return consumed;
        }
        // Volume keys reach this line even when native code consumed them; setVolumeControlStream
        // in createSurface() makes them adjust the music stream.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Unlike onKeyDown(), a consumed key-up is never passed on, volume keys included.
     */
    @Override public synchronized boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean consumed = false;

        // if ao is not ready then native functions should not be called
        if (true == nativeReady) {
            consumed = keyEvent(event.getAction(), keyCode, event.getUnicodeChar(), event);
        }

        if (true == consumed) {
            return consumed;
        }
        return super.onKeyUp(keyCode, event);
    }

    // override to provide alternate initialization functions required by an app
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The Handler binds to the thread running onCreate(), so the error dialogs posted from the
        // surface callbacks run there.
        handler = new Handler();

        // use accelerometer
        if (accelerometerEnabled && null == sensorManager) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }
    }

    /**
     * Native cleanup and EGL teardown come before the music stops and before quitAndWait(), so the
     * EGL objects are already gone when native code is told to quit.
     */
    @Override public void onDestroy()
    {
        super.onDestroy();
        teardown();
        if (null != audio) {
            audio.stopMusic();
        }
        // if ao is not ready then native functions should not be called
        if (true == nativeReady) {
            quitAndWait();
        }
    }

    /**
     * Audio pauses before native code is told; paused is set last, so writeBuffer() keeps writing
     * until this point.
     */
    @Override protected void onPause()
    {
        super.onPause();

        if (null != audio) {
            audio.pauseAudio();
        }

        // if ao is not ready then native functions should not be called
        if (true == nativeReady) {
            PbAndroidOnPause();
        }
        paused = true;
    }

    @Override protected void onResume()
    {
        super.onResume();

        // sensorManager exists only if onCreate() saw accelerometerEnabled; the listener is
        // removed again in onStop().
        if (sensorManager != null) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sensorDelay);
        }

        // Only a resume that follows a pause resumes audio and re-sends the size; the first
        // onResume() just clears the flag.
        if (paused) {
            // Focus that came back before onResume did not resume audio, so it is resumed here.
            if ((null != audio) && (true == hasWindowFocus())) {
                audio.resumeAudio();
            }
            if (true == nativeReady) {
                setWindowSize(surfaceWidth, surfaceHeight, defaultWidth, defaultHeight);
            }
        }
        paused = false;
    }

    @Override protected void onStop()
    {
        super.onStop();

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        // if ao is not ready then native functions should not be called
        if (true == nativeReady) {
            PbAndroidOnStop();
        }
    }

    /**
     * Sensor types other than the accelerometer are ignored.
     */
    @Override public synchronized void onSensorChanged(SensorEvent event)
    {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // values[0..2] are the acceleration along the x, y and z axes in m/s^2, including
                // gravity.
                // if ao is not ready then native functions should not be called
                if (true == nativeReady) {
                    accelerometerEvent(event.values[0], event.values[1], event.values[2]);
                }
                break;
        }
    }

    @Override protected void onRestart()
    {
        super.onRestart();
        // if ao is not ready then native functions should not be called
        if (true == nativeReady) {
            PbAndroidOnRestart();
        }
    }

    @Override public synchronized void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Any configuration change re-requests landscape, the same lock that createSurface() and
     * createEglSurface() set.
     */
    @Override public synchronized void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // orientation changed - lock screen back to landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Runs for the activity window; RenderView repeats the same steps for its own focus changes.
     * Audio resumes only when focus returns while not paused; if focus arrives before onResume(),
     * onResume() resumes it instead.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        if (true == nativeReady) {
            PbAndroidOnFocusChange(hasFocus);
        }

        if ((true == hasFocus) && (!paused)) {
            if (null != audio) {
                audio.resumeAudio();
            }
            if (true == nativeReady) {
                setWindowSize(surfaceWidth, surfaceHeight, defaultWidth, defaultHeight);
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }



    
    /**
     * Builds the SurfaceView and its holder callbacks. surfaceCreated() handles EGL and native
     * start-up, surfaceChanged() tracks the size, and surfaceDestroyed() drops only the window
     * surface.
     */
    protected final synchronized void createSurface()
    {
        if (null == audio) {
            audio = new PbAudio(this, handler);
        }

        // lock screen to landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // create the render view
        renderView = new RenderView(this);

        // add state callbacks
        SurfaceHolder holder = renderView.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        final PbActivity activity = this;
        holder.addCallback(new SurfaceHolder.Callback()
        {
            @Override public final synchronized void surfaceDestroyed(SurfaceHolder holder)
            {
                destroySurface();
            }

            @Override public final synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                // The size is stored before the native check, so a later resume or focus change
                // sends the current size.
                surfaceWidth = width;
                surfaceHeight = height;

                // if ao is not ready then native functions should not be called
                if (true == nativeReady) {
                    setWindowSize(surfaceWidth, surfaceHeight, defaultWidth, defaultHeight);
                }
            }

            @Override public final synchronized void surfaceCreated(SurfaceHolder holder)
            {
                boolean success = true;

                // The context survives surfaceDestroyed(), so EGL is initialised only on the first
                // creation or after teardown has nulled it.
                if (null == eglContext) {
                    success = initEgl();
                }
                if (true == success) {
                    success = createEglSurface(holder);
                }
                if (true == success) {
                    // initDone separates a returning surface from the first one; only the first
                    // surface calls init().
                    if (true == initDone) {

                        // ao initialization is complete and we are resuming
                        if (true == nativeReady) {
                            PbAndroidOnResume();
                            setWindowSize(surfaceWidth, surfaceHeight, defaultWidth, defaultHeight);
                        }

                    } else {

                        // activity has been created with a new shiny fresh surface
                        final boolean init = init();
                        // On failure the dialog is posted to handler instead of being shown inside
                        // the holder callback. It cannot be cancelled, and Ok finishes the
                        // activity.
                        if (false == init) { // ao initialization failed
                            // clean up and kill the app
                            handler.post(new Runnable() {
                                @Override public void run() {
                                    new AlertDialog.Builder(activity).setMessage(
                                            "Application initialization failed. The application will exit." ).setPositiveButton( "Ok",
                                            new AlertDialog.OnClickListener() { public void onClick( DialogInterface di, int whichButton ) { 
                                                PbActivity.this.finish(); } } ).setCancelable( false ).show(); }
                        });
                        }
                        else {
                            if (true == nativeReady) {
                                setWindowSize(surfaceWidth, surfaceHeight, defaultWidth, defaultHeight);
                            }
                        }
                        // Set even when init() fails, so init() is not retried on a later surface
                        // and teardown() still calls cleanup().
                        initDone = true;
                    }
                }
                else {
                    // Reached when initEgl() or createEglSurface() fails.
                    handler.post(new Runnable() {
                        @Override public void run() {
                            new AlertDialog.Builder(activity).setMessage(
                                    "EGL Initialization failed, the application will exit." ).setPositiveButton( "Ok",
                                    new AlertDialog.OnClickListener() { public void onClick( DialogInterface di, int whichButton ) {
                                        PbActivity.this.finish(); } } ).setCancelable( false ).show(); }
                    });
                }
            }
        });

        // setContentView runs on the UI thread, so createSurface() may be called from another
        // thread; the surface callbacks fire only after the view is attached.
        runOnUiThread(new Runnable() {
                @Override public final void run() {
                    setContentView(renderView);
                }
            });

        // if ao is not ready then native functions should not be called
        if (true == nativeReady) {
            setWindowSize(surfaceWidth, surfaceHeight, defaultWidth, defaultHeight);
        }

	// Lets the volume keys that onKeyDown() passes on adjust the music stream that PbAudio plays
	// on.
	setVolumeControlStream( AudioManager.STREAM_MUSIC );
    }

    /**
     * Releases the context from the calling thread so that another thread can make it current.
     */
    public synchronized boolean unMakeCurrent()
    {
        return egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    }
    
    /**
     * Returns false without calling EGL when the context or the surface is missing, for example
     * between surfaceDestroyed() and the next surfaceCreated().
     */
    public synchronized boolean makeCurrent()
    {
        return ((null != eglContext) && (null != eglSurface) &&
                egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext));
    }

    /**
     * Returns false while no window surface exists.
     */
    public synchronized boolean swapBuffers()
    {
        return ((null != eglSurface) && (egl.eglSwapBuffers(eglDisplay, eglSurface)));
    }

    protected final synchronized boolean createEglSurface(SurfaceHolder holder)
    {
        // lock screen to landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // Null attributes request the config's default window surface.
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null);
        if (EGL10.EGL_NO_SURFACE == eglSurface) {
            eglSurface = null;
            return false;
        }

        // The size is read back from EGL rather than taken from the holder.
        int[] width = { 0 };
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_WIDTH, width);
        surfaceWidth = width[0];

        int[] height = { 0 };      
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_HEIGHT, height);
        surfaceHeight = height[0];

        // set default if config isn't being done elswhere
        if (0 == defaultWidth) {
            // Only the first surface sets the default, and only if defaultWidth is still 0;
            // defaultHeight is overwritten along with it.
            defaultWidth = surfaceWidth;
            defaultHeight = surfaceHeight;
        }

        // if surface size is larger than fixed size then fix the surface to the fixed size
        if (0 < fixedWidth && surfaceWidth > fixedWidth) {
            // Example: with fixedWidth 800, a 1280-wide surface is fixed to 800 x fixedHeight,
            // while a 640-wide one is left alone. Only the width is compared.
            holder.setFixedSize(fixedWidth, fixedHeight);
        }

        return true;
    }
   
    /**
     * Unbinds the surface while naming the same context, then destroys only the surface;
     * eglContext and eglDisplay remain for the next surfaceCreated().
     */
    protected final synchronized void destroySurface()
    {
        if ((null != eglDisplay) && (null != eglSurface)) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, eglContext);
        }
        if (null != eglSurface) {
            egl.eglDestroySurface(eglDisplay, eglSurface);
        }
        eglSurface = null;
    }


    // EGL stuff
    protected EGLSurface eglSurface = null;
    protected EGLDisplay eglDisplay = null;
    protected EGLContext eglContext = null;
    protected EGLConfig eglConfig = null;
    EGL10 egl = null;
    GL11 gl = null;
    /**
     * Set once the first surface has attempted init(). It decides whether surfaceCreated() resumes
     * native code instead of initialising it, and whether teardown() calls cleanup().
     */
    private boolean initDone = false;
    /**
     * Latest surface size, read from EGL on creation and from surfaceChanged() afterwards; it is
     * sent with every setWindowSize call.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * Builds the config and context attribute lists, initialises the default display, picks the
     * closest acceptable config from up to 20 candidates and creates the context. Returns false at
     * the first step that fails.
     */
    protected final synchronized boolean initEgl()
    {
        // configure the attributes we will use to initialize egl
        if (null == configAttribs) {
            // A missing list becomes the empty list {EGL_NONE}.
            configAttribs = new int[] { EGL10.EGL_NONE };
        }
        // requiredAttribs keeps the caller's pairs. The config loop later checks only
        // requiredAttribs.length/2 pairs, so the appended entries are not tested as masks.
        int[] requiredAttribs = configAttribs;
        // Drops the caller's trailing EGL_NONE and appends one pair plus a new terminator, so
        // length n becomes n + 2. With no caller list, {EGL_NONE} becomes {EGL_RENDERABLE_TYPE,
        // bit, EGL_NONE}.
        configAttribs = new int[requiredAttribs.length + 3 - 1];
        int i = 0;
        for (i = 0; i < requiredAttribs.length - 1; i++) {
            configAttribs[i] = requiredAttribs[i];
        }
        configAttribs[i++] = EGL10.EGL_RENDERABLE_TYPE;
        if (gles2Enabled) {
                    configAttribs[i++] = EGL14.EGL_OPENGL_ES2_BIT;
        }
        else {
            configAttribs[i++] = EGL14.EGL_OPENGL_ES_BIT;
        }
        configAttribs[i++] = EGL10.EGL_NONE;
            
        // The client version requested (2 or 1) matches the renderable bit chosen above.
        if (gles2Enabled) {
            contextAttribs = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        }
        else {
            contextAttribs = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL14.EGL_NONE };
        }

        if (null == configAttribs) {
            configAttribs = new int[] { EGL10.EGL_NONE };
        }
        int[] extended = configAttribs;
        // Appends six size pairs and a new terminator, so length n becomes n + 12; the 3-entry
        // list from above grows to 15.
        configAttribs = new int[extended.length + 13 - 1];
        for (i = 0; i < extended.length - 1; i++) {
            configAttribs[i] = extended[i];
        }
        configAttribs[i++] = EGL10.EGL_RED_SIZE;
        configAttribs[i++] = redSize;
        configAttribs[i++] = EGL10.EGL_GREEN_SIZE;
        configAttribs[i++] = greenSize;
        configAttribs[i++] = EGL10.EGL_BLUE_SIZE;
        configAttribs[i++] = blueSize;
        configAttribs[i++] = EGL10.EGL_ALPHA_SIZE;
        configAttribs[i++] = alphaSize;
        configAttribs[i++] = EGL10.EGL_STENCIL_SIZE;
        configAttribs[i++] = stencilSize;
        configAttribs[i++] = EGL10.EGL_DEPTH_SIZE;
        configAttribs[i++] = depthSize;
        configAttribs[i++] = EGL10.EGL_NONE;

        // Clears any pending EGL error, so the check after eglInitialize sees only that call's
        // result.
        egl = (EGL10) EGLContext.getEGL();
        egl.eglGetError();

        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        
        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version)) {
            return false;
        }
        if (egl.eglGetError() != EGL10.EGL_SUCCESS) {
            return false;
        }

        // eglChooseConfig fills at most 20 slots and writes the real count into num[0]; only that
        // many are scanned.
        EGLConfig[] configs = new EGLConfig[20];
        int[] num = new int[1];
        egl.eglChooseConfig(eglDisplay, configAttribs, configs, configs.length, num);
        // Starting at 1 << 24 means a config is accepted only if its score is below 16777216, that
        // is, its colour and alpha bits differ from the request by less than 256 in total.
        int bestMatch = 1 << 24;
        for (int j = 0; j < num[0]; ++j) { 
            
            // check if required attributes are present; only the attributes that were
            // supplied before initEgl() was called are checked as bit masks
            boolean isBad = false;
            // Only the caller-supplied pairs sit at the start of configAttribs, in the same order
            // as in requiredAttribs, so indexes 0..requiredAttribs.length-2 address them.
            for (int ia = 0; ia < (requiredAttribs.length - 1) >> 1; ++ia) {
                int[] toMatch = new int[1];
                egl.eglGetConfigAttrib(eglDisplay, configs[j], configAttribs[ia*2], toMatch);
                if ((toMatch[0] & configAttribs[ia*2+1]) != configAttribs[ia*2+1]) {
                    isBad = true;
                    break;
                }
            }
            if (isBad) {
                continue; // some config desired attribute missing
            }
            
            // now check sizes in various config buckets
            int[] samples = new int[1];
            egl.eglGetConfigAttrib(eglDisplay, configs[j], EGL10.EGL_RED_SIZE, samples);
            int red = samples[0];
            egl.eglGetConfigAttrib(eglDisplay, configs[j], EGL10.EGL_GREEN_SIZE, samples);
            int green = samples[0];
            egl.eglGetConfigAttrib(eglDisplay, configs[j], EGL10.EGL_BLUE_SIZE, samples);
            int blue = samples[0];
            egl.eglGetConfigAttrib(eglDisplay, configs[j], EGL10.EGL_ALPHA_SIZE, samples);
            int alpha = samples[0];
            egl.eglGetConfigAttrib(eglDisplay, configs[j], EGL10.EGL_DEPTH_SIZE, samples);
            int depth = samples[0];
            egl.eglGetConfigAttrib(eglDisplay, configs[j], EGL10.EGL_STENCIL_SIZE, samples);
            int stencil = samples[0];
            // distance from the requested sizes: color weighs most, then depth, then stencil
            int match = ((Math.abs(red - redSize) + Math.abs(green - greenSize) + Math.abs(blue - blueSize)
                    + Math.abs(alpha - alphaSize)) << 16)
                    + (Math.abs(depth - depthSize) << 8) + Math.abs(stencil - stencilSize);
            // we've found the best match so far
            if(match < bestMatch) {

                for (int ia = 0; ia < (configAttribs.length - 1) >> 1; ++ia) {
                    int[] toMatch = new int[1];
                    egl.eglGetConfigAttrib(eglDisplay, configs[j], configAttribs[ia*2], toMatch);
                }
                
                // Example with a request of 5/6/5/0, depth 16, stencil 0: an 8/8/8/8 config with
                // depth 24 and stencil 8 scores (3+2+3+8)<<16 + 8<<8 + 8 = 1050632, while an exact
                // match scores 0. Ties keep the earlier config because the test is strict.
                bestMatch = match;
                eglConfig = configs[j];
            }
        }
        // If no candidate was accepted, eglConfig keeps its previous value; on a first
        // initialisation that value is null, and this check fails.
        if (null == eglConfig) {
            return false;
        }
        // No shared context; contextAttribs selects the client version.
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
        if (EGL10.EGL_NO_CONTEXT == eglContext) {
            eglContext = null;
            return false;
        }
        gl = (GL11) eglContext.getGL();

        return true;
    }
    
    /**
     * cleanup() runs only if native init() was attempted, and it always runs before the EGL
     * objects are destroyed.
     */
    private synchronized void teardown()
    {
        if (true == initDone) {
            cleanup();
        }
	destroyEgl();
    }

    /**
     * The order matters: the surface goes first, then nothing is left current, then the context is
     * destroyed, then the display is terminated.
     */
    private synchronized void destroyEgl()
    {
        destroySurface();

        if (null != eglDisplay) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }

	if (null != eglContext) {
            egl.eglDestroyContext(eglDisplay, eglContext);
        }
	if (null != eglDisplay) {
            egl.eglTerminate(eglDisplay);
        }

	// With eglContext null, the next surfaceCreated() runs initEgl() again.
	eglDisplay = null;
	eglContext = null;
	eglSurface = null;
    }
}
