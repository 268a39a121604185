/*
 * Drives one bangbangracing activity per test through Robolectric and reads the engine's reactions
 * from the text that the Printed rule captures. Before each step the test takes and discards the
 * earlier output, so each assertion sees only what that step printed. The order is launch, then
 * startGame, then the surface callbacks. startGame clears the static audio field and accepts the
 * EULA. Only after that do surfaceCreated and surfaceDestroyed pass the one Screen holder to every
 * callback registered on the render view's holder. EGL state is read back through chosen, which
 * asks the activity's own egl object, so replacing activity.egl changes what the activity itself
 * sees.
 */
package com.belrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import uk.co.pellatra.bangbangracing.R;
import uk.co.pellatra.bangbangracing.bangbangracing;

/**
 * The engine's side of the game: surface and EGL, input, lifecycle and audio, each begun behind
 * the licence check by accepting the EULA. Robolectric creates no surfaces, so the tests fire the
 * surface callbacks as the window system would.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
    /** A screen that keeps the fixed size the activity asks for. */
    private static final class Screen extends ShadowSurfaceView.FakeSurfaceHolder
    {
        /**
         * The size last passed to setFixedSize; it stays 0 until the activity asks for one.
         */
        int fixedWidth;
        int fixedHeight;

        /**
         * Records the request instead of resizing anything, so the test can compare it with the
         * size that setWindowSize receives.
         */
        @Override public void setFixedSize(int width, int height)
        {
            fixedWidth = width;
            fixedHeight = height;
        }
    }

    /**
     * It must be a rule so that System.out is redirected before each test and restored after it.
     */
    @Rule public final Printed printed = new Printed();
    /**
     * One holder is shared by every callback fired in a test, so the created, changed and
     * destroyed events all refer to the same surface object.
     */
    private final Screen screen = new Screen();
    private ActivityController<bangbangracing> controller;
    private bangbangracing activity;

    private void launch()
    {
        // setup takes the activity through create, start and resume, so its startup and licence
        // check have already run when the test body begins.
        controller = Robolectric.buildActivity(bangbangracing.class).setup();
        activity = controller.get();
    }

    private void startGame() throws Exception
    {
        // The audio object is static; a new one is made for this test's activity.
        field(PbActivity.class, "audio").set(null, null);
        // checkEula shows the EULA, and clicking accept is what starts the game; the later surface
        // steps depend on this click having happened.
        activity.checkEula();
        activity.findViewById(R.id.accept_EULA_button).performClick();
    }

    private static Field field(Class<?> owner, String name) throws Exception
    {
        // setAccessible is needed because the field is read and written from outside its class.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Set<SurfaceHolder.Callback> surface()
    {
        // Robolectric's SurfaceView gives a FakeSurfaceHolder that records added callbacks without
        // ever calling them, which is why the helpers below fire them by hand.
        return ((ShadowSurfaceView.FakeSurfaceHolder) activity.renderView.getHolder()).getCallbacks();
    }

    private void surfaceCreated()
    {
        for (SurfaceHolder.Callback callback : surface()) {
            callback.surfaceCreated(screen);
        }
    }

    private void surfaceDestroyed()
    {
        for (SurfaceHolder.Callback callback : surface()) {
            callback.surfaceDestroyed(screen);
        }
    }

    private static SensorEvent tilt()
    {
        return SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 1, 2, 9.5f }).build();
    }

    private String dialog()
    {
        // Idling the main looper first lets a dialog posted to it appear; the reset afterwards
        // keeps the next call from seeing the same dialog again.
        shadowOf(Looper.getMainLooper()).idle();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.reset();
        return message;
    }

    private int chosen(int attribute)
    {
        int[] value = new int[1];
        PbActivity game = activity;
        game.egl.eglGetConfigAttrib(game.eglDisplay, game.eglConfig, attribute, value);
        return value[0];
    }

    @Test public void surfaceGetsTheClosestConfigAndInitsTheEngineOnce() throws Exception
    {
        launch();
        startGame();
        // Asks for 8-bit red, green and blue and 24-bit depth. Sizes are minimums, so both the
        // 8,8,8,0 and the 8,8,8,8 configs qualify, and the assertions below expect the one without
        // alpha.
        activity.redSize = activity.greenSize = activity.blueSize = 8;
        activity.depthSize = 24;
        // Discards the startup output so the next take holds only what the surface callbacks
        // print.
        printed.take();
        surfaceCreated();

        // RGB888 rather than RGBA8888, which also has the sizes asked for
        assertEquals(8, chosen(EGL10.EGL_RED_SIZE));
        assertEquals(0, chosen(EGL10.EGL_ALPHA_SIZE));
        // The activity requests a fixed 1280 by 720 from the holder, while setWindowSize first
        // receives the surface's reported 1920 by 1080.
        assertEquals(1280, screen.fixedWidth);
        assertEquals(720, screen.fixedHeight);
        assertTrue(printed.take().contains("init()\nsetWindowSize(1920, 1080, 1920, 1080)"));
        assertTrue(activity.makeCurrent());
        assertTrue(activity.swapBuffers());
        assertTrue(activity.unMakeCurrent());

        // Once the surface is destroyed the activity must refuse to make it current or swap it.
        surfaceDestroyed();
        assertFalse(activity.makeCurrent());
        assertFalse(activity.swapBuffers());

        // A second creation resumes the engine rather than initialising it again.
        surfaceCreated();
        String resumed = printed.take();
        assertFalse(resumed.contains("init()"));
        assertTrue(resumed.contains("PbAndroidOnResume()\nsetWindowSize(1920, 1080, 1920, 1080)"));
        assertTrue(activity.makeCurrent());
        for (SurfaceHolder.Callback callback : surface()) {
            // The first pair in setWindowSize follows the changed width and height, and the second
            // pair keeps the reported surface size.
            callback.surfaceChanged(screen, 0, 1280, 720);
        }
        assertTrue(printed.take().contains("setWindowSize(1280, 720, 1920, 1080)"));
    }

    @Test public void eglFailuresEndAtTheDialogWithoutTheEngine() throws Exception
    {
        launch();
        startGame();
        // no config has multisampling
        activity.configAttribs = new int[] { EGL10.EGL_SAMPLES, 4, EGL10.EGL_NONE };
        // EGL_SAMPLES is in no config's list, so its value reads as 0, and 0 >= 4 fails for all
        // three configs, leaving none to choose.
        printed.take();
        surfaceCreated();
        assertFalse(printed.take().contains("init()"));
        assertEquals("EGL Initialization failed, the application will exit.", dialog());

        // Clears the failing attributes and cycles the surface once, so the next creation takes
        // the resume path.
        activity.configAttribs = null;
        surfaceCreated();
        surfaceDestroyed();
        // a window that gets no EGL surface
        EGL10 egl = ((PbActivity) activity).egl;
        ((PbActivity) activity).egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class },
                (proxy, method, args) -> method.getName().equals("eglCreateWindowSurface") ? EGL10.EGL_NO_SURFACE : method.invoke(egl, args));
        printed.take();
        surfaceCreated();
        // The proxy forwards every method except eglCreateWindowSurface to the saved egl, so only
        // surface creation fails, and the resume never reaches the engine.
        assertFalse(printed.take().contains("PbAndroidOnResume()"));
        assertEquals("EGL Initialization failed, the application will exit.", dialog());
        assertFalse(activity.makeCurrent());
    }

    @Test public void inputReachesTheEngine() throws Exception
    {
        launch();
        startGame();
        printed.take();

        // With multi-touch off, one touch reaches the engine as touchEvent carrying the action
        // (ACTION_DOWN is 0) and its coordinates.
        activity.multiTouchEnabled = false;
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertTrue(printed.take().contains("touchEvent(0, 10, 20)"));

        // pointer ids differ from their indexes
        activity.multiTouchEnabled = true;
        MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        pointers[0].id = 3;
        pointers[1].id = 7;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 30;
        coords[1].y = 40;
        // ACTION_MOVE is 2 and is reported once per pointer, each with its own coordinates and its
        // id, 3 and 7, rather than its index, 0 and 1.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(printed.take().contains("multiTouchEvent(2, 10, 20, 3)\nmultiTouchEvent(2, 30, 40, 7)"));
        // ACTION_POINTER_DOWN is 5, and index 1 sits above the shift of 8, so the action is 5 |
        // 256 = 261; the engine gets 5 with the second pointer's coordinates and id 7.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        activity.onTouchEvent(MotionEvent.obtain(0, 0, secondDown, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(printed.take().contains("multiTouchEvent(5, 30, 40, 7)"));

        // DPAD_LEFT is key code 21, and the activity reports it as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(printed.take().contains("keyEvent(0, 21, 0)"));
        // taken by the engine, and still left to the system, which changes the volume
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(printed.take().contains("keyEvent(0, 24, 0)"));

        // tilt's values 1, 2 and 9.5 reach the engine unchanged.
        activity.onSensorChanged(tilt());
        assertTrue(printed.take().contains("accelerometerEvent(1, 2, 9.5)"));
    }

    @Test public void lifecycleReachesTheEngineOnlyOnceItIsReady() throws Exception
    {
        launch();
        // The lifecycle is cycled before the EULA is accepted, so none of these steps, nor focus
        // or a sensor event, may reach the engine yet.
        controller.pause().stop().restart().resume();
        activity.onWindowFocusChanged(true);
        activity.onSensorChanged(tilt());
        String early = printed.take();
        assertFalse(early.contains("PbAndroid"));
        assertFalse(early.contains("accelerometerEvent"));

        // With the game started and a surface made, each lifecycle step below is expected to print
        // its matching engine call.
        startGame();
        surfaceCreated();
        printed.take();
        controller.pause();
        assertTrue(printed.take().contains("PbAndroidOnPause()"));
        controller.resume();
        // Resuming after a pause is expected to send the window size again.
        assertTrue(printed.take().contains("setWindowSize(1920, 1080, 1920, 1080)"));
        controller.pause().stop();
        assertTrue(printed.take().contains("PbAndroidOnStop()"));
        controller.restart();
        assertTrue(printed.take().contains("PbAndroidOnRestart()"));
        controller.resume();
        activity.onWindowFocusChanged(false);
        assertTrue(printed.take().contains("PbAndroidOnFocusChange(false)"));

        // Destruction cleans up and then waits for the engine to quit, in that order, and leaves
        // no context to make current.
        controller.pause().stop().destroy();
        assertTrue(printed.take().contains("cleanup()\nquitAndWait()"));
        assertFalse(activity.makeCurrent());
    }

    @Test public void audioStreamsAndPlaysMusicFromTheAssets() throws Exception
    {
        // Every media source reports a 1000 ms duration with no preparation delay, so a prepare
        // finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] music = new ShadowMediaPlayer[1];
        // Keeps the shadow of the last MediaPlayer created, which is the music player that the
        // assertions read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music[0] = shadow);
        launch();
        startGame();
        PbAudio audio = (PbAudio) field(PbActivity.class, "audio").get(null);

        // The first call fixes the settings and returns 4096; the second asks for 256 and still
        // gets 4096.
        assertEquals(4096, audio.initAudio(44100, 2, 1, 4096));
        // a second call keeps the first settings
        assertEquals(4096, audio.initAudio(22050, 1, 0, 256));

        // what the writer thread writes
        Field pending = field(PbAudio.class, "pendingBuffer");
        // assertSame shows the pending buffer is the array that was passed in; while the activity
        // is paused a new buffer is not taken, so the earlier one stays pending.
        short[] pcm = new short[4096];
        audio.writeBuffer(pcm);
        assertSame(pcm, pending.get(null));
        controller.pause();
        audio.writeBuffer(new short[4096]);
        assertSame(pcm, pending.get(null));
        controller.resume();

        // Loading prepares the player and sets its volume to the 0.5 given.
        audio.loadMusic("bangbangracing.midi", 0.5f);
        assertEquals(ShadowMediaPlayer.State.PREPARED, music[0].getState());
        assertEquals(0.5f, music[0].getLeftVolume(), 0f);
        audio.playMusic();
        assertEquals(ShadowMediaPlayer.State.STARTED, music[0].getState());
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, music[0].getState());
        // focus comes back before the activity resumes
        controller.windowFocusChanged(false).windowFocusChanged(true).resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, music[0].getState());
        // Stopping leaves the player in END, the state a released player has.
        audio.stopMusic();
        assertEquals(ShadowMediaPlayer.State.END, music[0].getState());

        // After deinitAudio, writes are ignored as they are during a pause.
        audio.deinitAudio();
        audio.writeBuffer(new short[4096]);
        assertSame(pcm, pending.get(null));
    }
}
