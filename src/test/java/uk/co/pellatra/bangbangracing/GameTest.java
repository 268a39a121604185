/*
 * Launches the game activity through Robolectric and checks what it does once the licence check is
 * behind it. That covers the EULA gate, passing the pak file to the engine, save data, the store
 * page, the two shutdown modes and analytics. Results are read from the view tree, the started
 * intents, the process shadow, and the engine and analytics calls that the Printed rule captures
 * as text.
 */
package uk.co.pellatra.bangbangracing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrilor.android.PbActivity;
import com.belrilor.android.Printed;

import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/**
 * What the game does behind the licence check, reached through the EULA and the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    @Rule public final Printed printed = new Printed();

    private static bangbangracing launch()
    {
        return Robolectric.buildActivity(bangbangracing.class).setup().get();
    }

    private static boolean showsTheGame(bangbangracing activity)
    {
        // The game is showing when the content view's first child is the engine's RenderView.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(0) instanceof PbActivity.RenderView;
    }

    @Test public void eulaAcceptStartsTheGameAndIsRemembered()
    {
        bangbangracing activity = launch();
        activity.checkEula();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.EULA_title),
                ((TextView) activity.findViewById(R.id.status_text)).getText().toString());

        activity.findViewById(R.id.accept_EULA_button).performClick();
        assertTrue(showsTheGame(activity));

        // A fresh activity after acceptance goes straight to the game from checkEula, so
        // acceptance outlasts the activity that received it.
        bangbangracing again = launch();
        again.checkEula();
        assertTrue(showsTheGame(again));
    }

    @Test public void eulaDeclineFinishes()
    {
        bangbangracing activity = launch();
        activity.checkEula();
        activity.findViewById(R.id.decline_EULA_button).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(showsTheGame(activity));
    }

    @Test public void startGameHandsThePakFileToTheEngine() throws Exception
    {
        ActivityController<bangbangracing> controller = Robolectric.buildActivity(bangbangracing.class).setup();
        bangbangracing activity = controller.get();
        // Discards the launch output so that only startGame's calls are matched.
        printed.take();
        activity.startGame();

        assertTrue(showsTheGame(activity));
        // The expected arguments are the pak's name, the start offset and length of the
        // bangbangracing.midi asset within the package, and the CRC32 of the package's
        // classes.dex.
        ZipFile apk = new ZipFile(activity.getPackageCodePath());
        CRC32 crc = new CRC32();
        crc.update(apk.getInputStream(apk.getEntry("classes.dex")).readAllBytes());
        apk.close();
        AssetFileDescriptor pak = activity.getAssets().openFd("bangbangracing.midi");
        assertTrue(printed.take().contains("setPakFile(bangbangracing.pak, " + pak.getStartOffset() + ", "
                + pak.getLength() + ", " + crc.getValue() + ")"));

        // the engine is ready: the lifecycle reaches it
        controller.pause();
        assertTrue(printed.take().contains("PbAndroidOnPause()"));
    }

    @Test public void savesAreWrittenAndReadBack()
    {
        bangbangracing activity = launch();
        // Before any save, checkSaveData is false and loads return zero-filled arrays of the
        // requested length.
        assertFalse(activity.checkSaveData());
        assertArrayEquals(new byte[3], activity.loadGameData(3));
        assertArrayEquals(new byte[2], activity.loadConfigurationData(2));

        activity.saveConfigurationData(new byte[] { 4, 5 });
        // Configuration data alone does not count as a save; only game data makes checkSaveData
        // true.
        assertFalse(activity.checkSaveData());
        activity.saveGameData(new byte[] { 1, 2, 3 });
        assertTrue(activity.checkSaveData());
        assertArrayEquals(new byte[] { 1, 2, 3 }, activity.loadGameData(3));
        assertArrayEquals(new byte[] { 4, 5 }, activity.loadConfigurationData(2));
    }

    @Test public void marketPageAndFastShutdown()
    {
        bangbangracing activity = launch();
        // openMarketPage starts a view intent whose data is the store page address.
        activity.openMarketPage();
        assertEquals("http://m.tstore.co.kr/mp.jsp?pid=0000253255",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // A fast shutdown only finishes the activity; the slow one in the next test also kills the
        // process.
        activity.beginShutdown(true);
        assertTrue(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test public void slowShutdownKillsTheProcess()
    {
        bangbangracing activity = launch();
        activity.beginShutdown(false);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(activity.isFinishing());
    }

    @Test public void analyticsSessionAndEventOfTheFirstPairs()
    {
        // Running setup and then stop opens and closes one analytics session.
        bangbangracing activity = Robolectric.buildActivity(bangbangracing.class).setup().stop().get();
        String session = printed.take();
        assertTrue(session.contains("FlurryAgent: session started"));
        assertTrue(session.contains("FlurryAgent: session ended"));

        // The last argument, 2, keeps only the first two key-value pairs, so time=61 is left out
        // of the event.
        activity.sendFlurryEvent("lap", new String[] { "track", "car", "time" },
                new String[] { "docks", "red", "61" }, 2);
        String event = printed.take();
        assertTrue(event.contains("FlurryAgent: event lap {"));
        assertTrue(event.contains("track=docks"));
        assertTrue(event.contains("car=red"));
        assertFalse(event.contains("time"));
    }
}
