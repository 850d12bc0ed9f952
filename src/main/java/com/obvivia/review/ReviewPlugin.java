/*
 * Shows a rate-this-app dialog inside a Unity Android player, timed by the installed app version.
 * init stores the dialog texts in the "SETTING" preferences and compares the current versionName
 * with the stored one. If the same version has stayed unreviewed for more than three days, init
 * calls remind, which builds an AlertDialog on the UI thread from those stored texts. The positive
 * and negative buttons set IS_REVIEWED, and the neutral button restarts the three-day wait. review
 * opens the store page directly. All state lives in the shared "SETTING" file, so init must store
 * the texts before remind can show them.
 */
package com.obvivia.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ReviewPlugin 
{
    /**
     * Run on each launch; it throws because getPackageInfo can raise NameNotFoundException for the
     * package name.
     */
    public void init(String aReviewTitle, String aReviewMessage, String aReviewPositiveButton, String aReviewNegativeButton, String aReviewNeutralButton) throws Exception
    {
        Activity activity = UnityPlayer.currentActivity;
        // The texts are committed before any remind call, so the dialog always reads the values
        // passed in this call.
        SharedPreferences.Editor sharedPreferences_editor = activity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).edit();
        sharedPreferences_editor.putString("REVIEW_TITLE", aReviewTitle);
        sharedPreferences_editor.putString("REVIEW_MESSAGE", aReviewMessage);
        sharedPreferences_editor.putString("REVIEW_POSITIVE_BUTTON", aReviewPositiveButton);
        sharedPreferences_editor.putString("REVIEW_NEGATIVE_BUTTON", aReviewNegativeButton);
        sharedPreferences_editor.putString("REVIEW_NEUTRAL_BUTTON", aReviewNeutralButton);
        sharedPreferences_editor.commit();

        // Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
        long remindTime = 3L * 24L * 60L * 60L * 1000L;

        PackageManager packageManager = activity.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
        String version = packInfo.versionName;
        Log.d("ReviewPlugin", "version="+version);
        // This is null on the first run, which sends control to the outer else branch, so the
        // first launch of a fresh install never prompts.
        String lastVersion = activity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).getString("LAST_VERSION", null);	

        long systemTime = System.currentTimeMillis();
        Log.d("ReviewPlugin", "systemTime="+systemTime);

        if (lastVersion != null)
        {
            if (version.equals(lastVersion))
            {
                Log.d("ReviewPlugin", "Same Version");
                // IS_REVIEWED is per version, because every version change below resets it to
                // false.
                boolean isReviewed = activity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).getBoolean("IS_REVIEWED", false);
                if (isReviewed == false)
                {
                    // VERSION_TIME is written together with LAST_VERSION in both new-version
                    // branches, so the default 0 only applies if the file was edited elsewhere.
                    long versionTime = activity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).getLong("VERSION_TIME", 0);
                    Log.d("ReviewPlugin", "versionTime="+versionTime);
                    long timeDiff = systemTime - versionTime;
                    // The test is strict: with VERSION_TIME = T, a launch at T + 259,200,000 does
                    // not prompt, while one at T + 259,200,001 does.
                    if (timeDiff > remindTime)
                    {
                        Log.d("ReviewPlugin", "Remind");
                        // Nothing records that the dialog was shown, so each later init call shows
                        // it again until a button updates the flags.
                        remind();
                    }
                }
            }
            else
            {
                Log.d("ReviewPlugin", "New Version");
                // A different versionName restarts the clock and clears IS_REVIEWED, so each new
                // version gets its own three-day wait.
                sharedPreferences_editor = activity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).edit();
                sharedPreferences_editor.putLong("VERSION_TIME", systemTime);
                sharedPreferences_editor.putString("LAST_VERSION", version);
                sharedPreferences_editor.putBoolean("IS_REVIEWED", false);
                sharedPreferences_editor.commit();
            }
        }
        else
        {
            Log.d("ReviewPlugin", "New Version");
            sharedPreferences_editor = activity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).edit();
            sharedPreferences_editor.putLong("VERSION_TIME", systemTime);
            sharedPreferences_editor.putString("LAST_VERSION", version);
            sharedPreferences_editor.putBoolean("IS_REVIEWED", false);
            sharedPreferences_editor.commit();
        }
    }

    public void remind()
    {
        // The dialog is built and shown through runOnUiThread, because init may be called from a
        // thread other than the activity's UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        public void run() {
            // The texts are read when the dialog is shown; any text init never stored comes back
            // null.
            String reviewTitle = UnityPlayer.currentActivity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).getString("REVIEW_TITLE", null);
            String reviewMessage = UnityPlayer.currentActivity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).getString("REVIEW_MESSAGE", null);
            String reviewPositiveButton = UnityPlayer.currentActivity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).getString("REVIEW_POSITIVE_BUTTON", null);
            String reviewNegativeButton = UnityPlayer.currentActivity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).getString("REVIEW_NEGATIVE_BUTTON", null);
            String reviewNeutralButton = UnityPlayer.currentActivity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).getString("REVIEW_NEUTRAL_BUTTON", null);
            Dialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setTitle(reviewTitle)
                .setMessage(reviewMessage)
                .setPositiveButton(reviewPositiveButton, new DialogInterface.OnClickListener()
                    {
                        @Override    
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The flag is committed before the store opens, so the prompt stays
                            // off for this version even if the user leaves without rating.
                            SharedPreferences.Editor sharedPreferences_editor = UnityPlayer.currentActivity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).edit();
                            sharedPreferences_editor.putBoolean("IS_REVIEWED", true);
                            sharedPreferences_editor.commit();

                            String packageName = UnityPlayer.currentActivity.getPackageName();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The store details URL is keyed by this app's package name and opened
                            // as an ACTION_VIEW intent.
                            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id="+packageName));
                            UnityPlayer.currentActivity.startActivity(intent);
                        }
                    })
                .setNegativeButton(reviewNegativeButton, new DialogInterface.OnClickListener()
                    {
                        @Override    
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Declining sets the same flag as accepting, so this version is never
                            // prompted again.
                            SharedPreferences.Editor sharedPreferences_editor = UnityPlayer.currentActivity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).edit();
                            sharedPreferences_editor.putBoolean("IS_REVIEWED", true);
                            sharedPreferences_editor.commit();
                        }
                    })
                .setNeutralButton(reviewNeutralButton, new DialogInterface.OnClickListener()
                    {
                        @Override    
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // "Later" resets VERSION_TIME to now, so the next prompt comes on the
                            // first init call more than three days from this click.
                            long systemTime = System.currentTimeMillis();
                            SharedPreferences.Editor sharedPreferences_editor = UnityPlayer.currentActivity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).edit();
                            sharedPreferences_editor.putLong("VERSION_TIME", systemTime);
                            sharedPreferences_editor.putBoolean("IS_REVIEWED", false);
                            sharedPreferences_editor.commit();
                        }
                    }).create();
            // Dismissing the dialog without pressing a button writes nothing, so the prompt
            // returns on the next init call.
            dialog.show();
        }});
    }

    /**
     * Opens the store page without the dialog and marks this version as reviewed, whether or not
     * the user rates it.
     */
    public void review() throws Exception
    {
        SharedPreferences.Editor sharedPreferences_editor = UnityPlayer.currentActivity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).edit();
        sharedPreferences_editor.putBoolean("IS_REVIEWED", true);
        sharedPreferences_editor.commit();

        String packageName = UnityPlayer.currentActivity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id="+packageName));
        UnityPlayer.currentActivity.startActivity(intent);
    }
}
