package com.obvivia.review;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does what a Unity game does: sets its running activity as UnityPlayer.currentActivity, calls
 * init with the five texts, then remind() as a "rate us" button would, and prints what shows.
 * Run: mvn -q test -Dtest=ReviewExample [-Dtitle=… -Dmessage=… -Dpositive=… -Dnegative=… -Dneutral=… -Dversion=…]
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewExample
{
    @Test
    public void run() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A game's manifest gives the version name; Robolectric gives none.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = System.getProperty("version", "1.0");
        UnityPlayer.currentActivity = activity;

        ReviewPlugin plugin = new ReviewPlugin();
        plugin.init(System.getProperty("title", "Enjoying the game?"), System.getProperty("message", "Please rate it."),
            System.getProperty("positive", "Rate"), System.getProperty("negative", "No"), System.getProperty("neutral", "Later"));
        plugin.remind();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("title: " + shadowOf(dialog).getTitle());
        System.out.println("message: " + shadowOf(dialog).getMessage());
        System.out.println("positive: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        System.out.println("negative: " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        System.out.println("neutral: " + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        System.out.println("SETTING: " + activity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE).getAll());
    }
}
