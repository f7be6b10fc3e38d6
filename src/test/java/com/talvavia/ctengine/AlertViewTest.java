/*
 * Tests AlertView.showAlertWithId in Robolectric. Each case shows a dialog, taps a button through
 * UnityHostExample.tap and checks the newest line that the stub UnityPlayer logged under tag
 * Unity, which is what the game object would receive. Together the cases fix that the three button
 * texts go to the positive, neutral and negative buttons and send 0, 1 and 2 to
 * onNativeAlertMessage, whichever other texts are null. They also fix that no dialog appears when
 * all three texts are null.
 */
package com.talvavia.ctengine;

import static com.talvavia.ctengine.UnityHostExample.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AlertViewTest
{
    @Before
    public void setUp()
    {
        // Sets what UnityBridge.getActivity returns, so each test starts with a live activity.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    private static String lastMessage()
    {
        // Throws IndexOutOfBoundsException when nothing was logged, so a tap that sends no message
        // fails with an exception instead of an assertion.
        return ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg;
    }

    @Test
    public void eachButtonSendsItsAction()
    {
        int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
        // Each pass shows a new dialog, and i is both the button's place in the array and the
        // number expected, e.g. i = 1 taps BUTTON_NEUTRAL, labelled Stay, and expects
        // onNativeAlertMessage(1).
        for (int i = 0; i < buttons.length; i++) {
            AlertView.showAlertWithId("Dialogs", "Quit?", "Sure?", "Quit", "Stay", "Rate us");
            tap(buttons[i]);
            assertEquals("Dialogs.onNativeAlertMessage(" + i + ")", lastMessage());
        }
    }

    @Test
    public void aSingleButtonSendsItsOwnAction()
    {
        AlertView.showAlertWithId("Dialogs", "Saved", null, "OK", null, null);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Dialogs.onNativeAlertMessage(0)", lastMessage());

        AlertView.showAlertWithId("Dialogs", "Offline", null, null, "Close", null);
        tap(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Dialogs.onNativeAlertMessage(1)", lastMessage());
    }

    @Test
    public void theAltButtonShowsWithoutTheOthers()
    {
        AlertView.showAlertWithId("Dialogs", "Update?", null, null, "Later", "Rate us");
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Dialogs.onNativeAlertMessage(2)", lastMessage());

        AlertView.showAlertWithId("Rating", "Thanks", null, null, null, "Rate us");
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Rating.onNativeAlertMessage(2)", lastMessage());
    }

    @Test
    public void noButtonsShowNoDialog()
    {
        AlertView.showAlertWithId("Dialogs", "Quit?", "Sure?", null, null, null);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
