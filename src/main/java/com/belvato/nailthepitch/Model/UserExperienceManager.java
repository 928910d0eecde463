/*
 * Decides when to ask the user, once, for a review, and drives the follow-up dialogs; it also
 * holds a cached pro flag, all in the same package-named preferences file the settings use.
 * Constructing it records a first-seen timestamp. requestForReviewIfConditionsAreMet checks that
 * more than 12 hours have passed and that no ask happened before, then shows a yes/no dialog. A
 * yes leads to a rating prompt that opens the store listing; a no leads to a prompt that opens a
 * mail compose screen. Every dialog is built on the context given at construction, so that context
 * must be one that can show dialogs.
 */
package com.belvato.nailthepitch.Model;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public class UserExperienceManager {

    private static String INSTALLATION_TIMESTAMP = "installation_timestamp";
    private static String ALREADY_ASKED_FOR_REVIEW = "already_asked_for_review";
    /**
     * 12 hours in milliseconds, compared strictly: exactly 12 hours after the first-seen time is
     * still too early.
     */
    private static long WAIT_TIME_BEFORE_ASKING_FOR_REVIEW = DateUtils.HOUR_IN_MILLIS * 12;

    private Context context;
    private SharedPreferences prefs;

    public static UserExperienceManager getInstance(Context context) {
        // A new manager each time, so its dialogs use the caller's own activity.
        return new UserExperienceManager(context);
    }

    public UserExperienceManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Runs on every construction but writes the timestamp only the first time, so the wait
        // counts from when any manager was first built, not from later launches.
        initBaseRecords();
    }

    /**
     * Returns without doing anything when isTimeToAskForReview is false, so callers can invoke it
     * repeatedly and at most one ask is ever shown.
     */
    public void requestForReviewIfConditionsAreMet() {
        if (!isTimeToAskForReview()) {
            return;
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        showPositiveWindow(); // the user is happy with the app
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        showNegativeWindow(); // the user isn't happy
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Enjoying Nail the Pitch?")
                .setPositiveButton("Yes, I like it!", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();

        // Set right after show(), before the user answers, so dismissing the dialog or picking
        // either button still counts as the one ask, and the prompt never shows again.
        indicateUserHasAlreadyBeenAskedForReview();
    }

    private void showPositiveWindow() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        UserExperienceManager.this.openAppRating(UserExperienceManager.this.context);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage("Awesome! Would you mind rating Nail the Pitch on Play Store?")
                .setPositiveButton("Ok, sure", dialogClickListener)
                .setNegativeButton("No, thanks", dialogClickListener).show();
    }

    private void showNegativeWindow() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        // A mailto ACTION_VIEW intent carrying subject and empty body extras,
                        // meant for the user's mail app.
                        Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + "feedback@app-support.example"));
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Nail the Pitch");
                        mailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        try {
                            context.startActivity(mailIntent);
                        } catch (ActivityNotFoundException e) {
                            // No mail app is installed: the dialog just closes.
                        }

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage("Sorry to hear that. Would you mind giving us some feedback?")
                .setPositiveButton("Ok, sure", dialogClickListener)
                .setNegativeButton("No, thanks", dialogClickListener).show();
    }

    private void initBaseRecords() {

        // Uses contains() rather than a default value, so an existing timestamp is never
        // overwritten.
        if (!this.prefs.contains(INSTALLATION_TIMESTAMP)) {
            long currentTimestamp = System.currentTimeMillis();
            this.prefs.edit().putLong(INSTALLATION_TIMESTAMP, currentTimestamp).apply();
        }
    }

    private void indicateUserHasAlreadyBeenAskedForReview() {
        this.prefs.edit().putBoolean(ALREADY_ASKED_FOR_REVIEW, true).apply();
    }

    public boolean isTimeToAskForReview() {
        long installationTimestamp = this.prefs.getLong(INSTALLATION_TIMESTAMP, -1);
        boolean alreadyAskedForReview = this.prefs.getBoolean(ALREADY_ASKED_FOR_REVIEW, false);

        // The -1 default from getLong marks a missing timestamp, so this path returns false only
        // when the key is absent.
        if (installationTimestamp <= -1) {
            // Didn't init properly.
            return false;
        }

        if (alreadyAskedForReview) {
            // Alreay asked for review
            return false;
        }

        // The two conditions are met.

        long currentTimestamp = System.currentTimeMillis();

        // Example: first seen at 1000 ms and now at 43,200,001 ms gives 43,199,001 ms, which is
        // below 43,200,000, so the answer is still false.
        long timeElapsedSinceInstallation = currentTimestamp - installationTimestamp;

        return (timeElapsedSinceInstallation > WAIT_TIME_BEFORE_ASKING_FOR_REVIEW);
    }

    /**
     * Reads the same preferences file as this.prefs again; the flag defaults to false, only
     * turnOnProVersionFlag sets it, and nothing here clears it.
     */
    public boolean getIfProVersion() {
        // Check the cached flag for the Pro version.
        SharedPreferences prefs = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
        boolean cachedIsPremiumFlag = prefs.getBoolean("pro_version", false);

        return cachedIsPremiumFlag;
    }

    public void turnOnProVersionFlag() {
        this.prefs.edit().putBoolean("pro_version", true).apply();
    }

    private void openAppRating(Context context) {
        String appId = context.getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appId));
        // Stays false when no resolved activity belongs to the store package, which sends control
        // to the browser fallback below.
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = context.getPackageManager()
                .queryIntentActivities(rateIntent, 0);
        // Only the first match is used; break ends the loop once that store activity has been
        // started.
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // make sure it does NOT open in the stack of your activity
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // task reparenting if needed
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // if the Google Play was already open in a search result
                //  this make sure it still go to the app page you requested
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                marketFound = true;
                break;

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            // The https form of the same listing, built from the same package id, for a browser to
            // open.
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+appId));
            try {
                context.startActivity(webIntent);
            } catch (ActivityNotFoundException e) {
                // No browser is installed either: nothing opens.
            }
        }
    }
}
