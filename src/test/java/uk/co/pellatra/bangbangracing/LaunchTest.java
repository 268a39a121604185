/*
 * Covers what the activity does when the licence check refuses it: the status text, the unlicensed
 * dialog, and where each dialog button leads. Buttons are pressed on the latest alert dialog, and
 * the main looper is then idled so that their handlers run before the assertions. It also checks
 * that a debuggable build skips the dialog, and that a stored access key that is missing or fails
 * to read back is not accepted.
 */
package uk.co.pellatra.bangbangracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    private static bangbangracing launch()
    {
        return Robolectric.buildActivity(bangbangracing.class).setup().get();
    }

    // the dialog's buttons answer through the main looper
    private static void press(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertMarketPageOpenedAndFinished(bangbangracing activity)
    {
        // Only the next started activity is read, so it must be the first one started since the
        // launch.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://market.android.com/details?id=uk.co.pellatra.bangbangracing", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test public void refusedLicenceShowsStatusAndUnlicensedDialog()
    {
        bangbangracing activity = launch();

        assertEquals(activity.getString(R.string.dont_allow),
                ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle());
        assertFalse(activity.isFinishing());
    }

    @Test public void buyOpensTheMarketPageAndFinishes()
    {
        bangbangracing activity = launch();
        // The positive button leads to the store page.
        press(AlertDialog.BUTTON_POSITIVE);
        assertMarketPageOpenedAndFinished(activity);
    }

    @Test public void quitFinishes()
    {
        bangbangracing activity = launch();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void debuggableBuildOpensTheMarketPageAtOnce()
    {
        // With FLAG_DEBUGGABLE set before create, the activity opens the store page during create
        // alone and shows no dialog.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        bangbangracing activity = Robolectric.buildActivity(bangbangracing.class).create().get();
        assertMarketPageOpenedAndFinished(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void missingOrTamperedStoredAccessKeyIsRefused()
    {
        // With nothing stored, the key is not accepted.
        assertFalse(launch().hasStoredAccessKey());

        // a pair whose obfuscated half the obfuscator did not make
        RuntimeEnvironment.getApplication().getSharedPreferences("BBRLicenseCheck", Context.MODE_PRIVATE).edit()
                .putString("PbAccessKey", "key").putString("PbObFuAccessKey", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        bangbangracing activity = launch();
        assertFalse(activity.hasStoredAccessKey());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
