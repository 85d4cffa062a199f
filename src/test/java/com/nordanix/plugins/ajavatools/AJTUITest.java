/*
 * Exercises AJTUI's alert, exit and notification prompts, toast and indeterminate progress on a
 * Robolectric activity. AJTUI gets the activity and an exit action as suppliers. The exit action
 * records into exits, and dialog callbacks record the clicked button constant into clicks. click
 * presses a button on the latest dialog, then idles the main looper so callbacks posted by the
 * click have run before the assertions.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AJTUITest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> exits = new ArrayList<>();
    /**
     * Fields are set up again for each test instance, so every test starts with empty exits and
     * clicks lists.
     */
    private final AJTUI ui = new AJTUI(() -> activity, () -> exits.add("exit"), 100, 100);
    private final List<Integer> clicks = new ArrayList<>();

    /**
     * Needs a dialog to have been shown already. It returns that dialog so callers can check its
     * message or title after the click.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void alertReportsTheButtonClicked() {
        // An empty label for the negative button hides it, which the GONE check confirms. The
        // callback receives the DialogInterface button constant.
        ui.showAlert(clicks::add, "Title", "Message", "Yes", "", "Later");

        AlertDialog dialog = click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(List.of(DialogInterface.BUTTON_NEUTRAL), clicks);
    }

    @Test
    public void exitPromptRunsTheExitActionAndNotificationPromptReportsTheAnswer() {
        ui.showExitPrompt(clicks::add);
        // Positive on the exit prompt runs the exit action and reports nothing to the callback.
        // Negative reports BUTTON_NEGATIVE, and the notification prompt reports its positive
        // answer.
        assertEquals("Do you want to leave the game?", shadowOf(click(DialogInterface.BUTTON_POSITIVE)).getMessage());
        ui.showExitPrompt(clicks::add);
        click(DialogInterface.BUTTON_NEGATIVE);
        ui.showNotificationPrompt(clicks::add);
        assertEquals("Notifications", shadowOf(click(DialogInterface.BUTTON_POSITIVE)).getTitle());

        assertEquals(List.of("exit"), exits);
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE), clicks);
    }

    @Test
    public void toastAndProgress() {
        ui.showToast("Saved");
        ui.startIndeterminateProgress(Gravity.CENTER);
        // Starting twice still leaves a single ProgressBar, so a second start while one is shown
        // adds no further bar.
        ui.startIndeterminateProgress(Gravity.CENTER);
        // Idled so that work posted by showToast and startIndeterminateProgress has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        List<ProgressBar> bars = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), bars);
        assertEquals(1, bars.size());
        // Checked without idling, so stopIndeterminateProgress takes the bar out of the view tree
        // before it returns.
        ui.stopIndeterminateProgress();
        bars.clear();
        collect(activity.getWindow().getDecorView(), bars);
        assertTrue(bars.isEmpty());
    }

    /**
     * Walks the view tree depth-first and collects every ProgressBar; children of a ProgressBar
     * are not visited.
     */
    private static void collect(View view, List<ProgressBar> bars) {
        if (view instanceof ProgressBar) {
            bars.add((ProgressBar) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), bars);
            }
        }
    }
}
