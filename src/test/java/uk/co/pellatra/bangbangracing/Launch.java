package uk.co.pellatra.bangbangracing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the game as the launcher does, in Robolectric, and prints what the screen shows. The
 * README's start command runs it; Surefire's default pattern leaves it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test public void start()
    {
        bangbangracing activity = Robolectric.buildActivity(bangbangracing.class).setup().get();
        // Runs what was posted, so the licence dialog and status are in place before printing.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status_text)).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getButton needs a shown dialog, and no dialog is shown when the launch goes straight to
        // the market page.
        if (null != dialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("        " + shadowOf(dialog).getMessage());
            System.out.println("        [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }
}
