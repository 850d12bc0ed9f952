/*
 * Tests, under Robolectric, a plug-in that keeps five dialog texts, a version name, a wait start
 * time and a reviewed flag in the "SETTING" preferences, and shows a rate prompt. Each test builds
 * a fresh activity whose version name is "1.0" and sets it as UnityPlayer.currentActivity. A test
 * may seed the preferences with store(), then calls init(), remind() or review(). It then checks
 * the preferences, the latest alert dialog and the next started activity. By these tests, the
 * first init or a changed version restarts the wait without a prompt, and init prompts only when
 * more than three days have passed and no review is recorded.
 */
package com.obvivia.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReviewPluginTest
{
    /**
     * The seeded times sit one MINUTE either side of this wait, so the result does not depend on
     * the milliseconds between store() and init(). For example, now minus three days minus a
     * minute prompts, while now minus three days plus a minute does not.
     */
    private static final long THREE_DAYS = 3L * 24L * 60L * 60L * 1000L;
    private static final long MINUTE = 60L * 1000L;

    private final ReviewPlugin plugin = new ReviewPlugin();
    private Activity activity;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric sets no version name, and the tests compare the stored LAST_VERSION against
        // this "1.0".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0";
        // The plug-in takes its activity from this static field, so the field must be set before
        // init runs.
        UnityPlayer.currentActivity = activity;
    }

    private SharedPreferences prefs()
    {
        return activity.getSharedPreferences("SETTING", Activity.MODE_PRIVATE);
    }

    private void store(String lastVersion, long versionTime, boolean isReviewed)
    {
        // commit() writes synchronously, so the seeded values are in place before the next init
        // reads them.
        prefs().edit().putString("LAST_VERSION", lastVersion).putLong("VERSION_TIME", versionTime).putBoolean("IS_REVIEWED", isReviewed).commit();
    }

    private void init() throws Exception
    {
        plugin.init("Title", "Message", "Rate", "No", "Later");
    }

    private AlertDialog remind() throws Exception
    {
        // init comes first so that the texts shown by remind() are already stored.
        init();
        plugin.remind();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        // Idling the main looper runs any work queued by the click before the test makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStorePageOpened()
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), intent.getDataString());
    }

    /**
     * The defaults are the opposite of the expected values, so a missing key fails the check.
     * VERSION_TIME >= before shows that a new time was written after the caller took before.
     */
    private void assertWaitStartedWithoutPrompt(long before)
    {
        assertEquals("1.0", prefs().getString("LAST_VERSION", null));
        assertTrue(prefs().getLong("VERSION_TIME", 0) >= before);
        assertFalse(prefs().getBoolean("IS_REVIEWED", true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstInitStoresTextsAndStartsWaitWithoutPrompt() throws Exception
    {
        long before = System.currentTimeMillis();
        init();
        assertEquals("Title", prefs().getString("REVIEW_TITLE", null));
        assertEquals("Message", prefs().getString("REVIEW_MESSAGE", null));
        assertEquals("Rate", prefs().getString("REVIEW_POSITIVE_BUTTON", null));
        assertEquals("No", prefs().getString("REVIEW_NEGATIVE_BUTTON", null));
        assertEquals("Later", prefs().getString("REVIEW_NEUTRAL_BUTTON", null));
        assertWaitStartedWithoutPrompt(before);
    }

    @Test
    public void initPromptsWhenWaitIsOver() throws Exception
    {
        store("1.0", System.currentTimeMillis() - THREE_DAYS - MINUTE, false);
        init();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle());
    }

    @Test
    public void noPromptWithinWaitOrOnceReviewed() throws Exception
    {
        store("1.0", System.currentTimeMillis() - THREE_DAYS + MINUTE, false);
        init();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With a VERSION_TIME of 0 the wait is long over, so the missing prompt shows that the
        // reviewed flag outranks elapsed time.
        store("1.0", 0, true);
        init();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void changedVersionRestartsWaitWithoutPrompt() throws Exception
    {
        long before = System.currentTimeMillis();
        // "0.9" differs from "1.0", so even a reviewed flag of true and an old time are expected
        // to be reset.
        store("0.9", 0, true);
        init();
        assertWaitStartedWithoutPrompt(before);
    }

    @Test
    public void remindShowsDialogWithStoredTexts() throws Exception
    {
        AlertDialog dialog = remind();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("Rate", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void rateMarksReviewedAndOpensStorePage() throws Exception
    {
        click(remind(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("IS_REVIEWED", false));
        assertStorePageOpened();
    }

    @Test
    public void declineMarksReviewedAndOpensNothing() throws Exception
    {
        click(remind(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("IS_REVIEWED", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterRestartsWaitAndOpensNothing() throws Exception
    {
        AlertDialog dialog = remind();
        // Zeroing VERSION_TIME after the dialog is built means the later >= before check passes
        // only if the neutral click writes a fresh time.
        store("1.0", 0, false);
        long before = System.currentTimeMillis();
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs().getLong("VERSION_TIME", 0) >= before);
        assertFalse(prefs().getBoolean("IS_REVIEWED", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void reviewMarksReviewedAndOpensStorePage() throws Exception
    {
        init();
        plugin.review();
        assertTrue(prefs().getBoolean("IS_REVIEWED", false));
        // review() is expected to open the store page directly, with no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertStorePageOpened();
    }
}
