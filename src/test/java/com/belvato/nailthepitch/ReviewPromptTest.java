/*
 * Checks the review prompt that MainActivity shows on creation, driven by the install time stored
 * in shared preferences. installedHoursAgo writes that time before each activity is built. answer
 * clicks a dialog button, runs the main looper and reads the message of whichever dialog is
 * newest. The tests follow both branches, rating in the store and feedback by mail, and check that
 * a prompt already shown does not appear again.
 */
package com.belvato.nailthepitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen asks for a review 12 hours after the first start, once.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /**
     * commit() writes synchronously, so the value is stored before the next activity reads it.
     */
    private static void installedHoursAgo(long hours) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.belvato.nailthepitch", Context.MODE_PRIVATE).edit()
                .putLong("installation_timestamp", System.currentTimeMillis() - hours * DateUtils.HOUR_IN_MILLIS).commit();
    }

    private static String answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The next dialog is shown through the looper, so the looper runs before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) next.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void askedOnceAfterTwelveHoursThenLeadsToTheStoreOrFeedback() {
        // At 11 hours no dialog appears.
        installedHoursAgo(11);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        installedHoursAgo(13);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enjoying Nail the Pitch?", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Yes leads to the rating question.
        assertEquals("Awesome! Would you mind rating Nail the Pitch on Play Store?", answer(prompt, DialogInterface.BUTTON_POSITIVE));
        answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Agreeing to rate starts an activity for this package's store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertNotNull(store);
        assertTrue(store.getDataString().endsWith("details?id=com.belvato.nailthepitch"));

        // Never again, whatever the answer was.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The third activity adds no dialog: the shown list still holds only the prompt and the
        // rating question.
        assertSame(prompt, ShadowDialog.getShownDialogs().get(0));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void anUnhappyUserIsOfferedAFeedbackMail() {
        installedHoursAgo(13);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sorry to hear that. Would you mind giving us some feedback?",
                answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE));
        answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // Agreeing opens a mailto: intent with the feedback subject.
        assertTrue(mail.getDataString().startsWith("mailto:"));
        assertEquals("Feedback for Nail the Pitch", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void withNoMailAppOrBrowserTheLastAnswerJustClosesTheDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity can handle, so this test passes only if the app copes with that itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installedHoursAgo(13);
        Robolectric.buildActivity(MainActivity.class).setup();
        answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        // Clearing the asked flag lets the prompt show again, this time to try the store branch
        // with nothing to open it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.belvato.nailthepitch", Context.MODE_PRIVATE).edit()
                .putBoolean("already_asked_for_review", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }
}
