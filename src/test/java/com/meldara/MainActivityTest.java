/*
 * Launches MainActivity through the AppHarness helpers and checks what it restores from
 * SharedPreferences, its five-tab host, the review prompt and the app state AppSettings tracks as
 * screens come and go. The prompt hangs on one string preference, appReviewCount, which holds
 * either a date in FORMAT for when the prompt is next due, or no_more. Tests seed that value,
 * launch, answer the dialog and read it back. Interstitial checks pause and restart activities
 * through their controllers, then ask adShown.
 */
package com.meldara;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppHarness {
    /**
     * The pattern the stored review date is written in.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String reviewState() {
        // The none default tells a missing key apart from any stored state.
        return prefs("appReviewCount").getString("appReviewCount", "none");
    }

    private long hoursFromNow(String date) {
        // Positive when the date lies ahead. toHours truncates, so 23 h 59 min reads 23, which is
        // why the asserts allow a delta of 1.
        return Duration.between(LocalDateTime.now(), LocalDateTime.parse(date, FORMAT)).toHours();
    }

    /** Starts the app with the review due and answers the prompt with the given button. */
    private void answerDueReview(int button) throws Exception {
        // A past date, so the prompt is due at this launch.
        prefs("appReviewCount").edit().putString("appReviewCount", "2020-01-01 00:00:00").commit();
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitFor(() -> true);
    }

    @Test
    public void startShowsFiveTabsAndRestoresSettings() throws Exception {
        // 赤坂 is seeded off. 青山 is not seeded and must read back as 1, so members default to on.
        // The history is a JSON array, kept in order.
        prefs("担当").edit().putInt("赤坂", 0).commit();
        prefs("searchWords").edit().putString("searchWords", "[\"新曲\",\"ライブ\"]").commit();
        prefs("tvRegion").edit().putString("tvRegion", "大阪").commit();

        MainActivity activity = launch().get();
        AppSettings app = (AppSettings) activity.getApplication();
        assertEquals(0, (int) app.memberStates.get("赤坂"));
        assertEquals(1, (int) app.memberStates.get("青山"));
        assertEquals(Arrays.asList("新曲", "ライブ"), app.searchWords);
        assertEquals("大阪", app.tvRegion);

        assertFalse(activity.getSupportActionBar().isShowing());
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals(5, tabHost.getTabWidget().getTabCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tab1") instanceof TabbedFragment);
        // Child view 2 is the third tab, whose fragment tag is tab3.
        tabHost.getTabWidget().getChildTabViewAt(2).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tab3") instanceof SearchFragment);
    }

    @Test
    public void dueReviewPromptSupportOpensStore() throws Exception {
        answerDueReview(DialogInterface.BUTTON_POSITIVE);
        assertEquals("no_more", reviewState());
        Intent store = nextStarted();
        assertEquals("market://details?id=com.meldara.arashi", store.getDataString());
    }

    @Test
    public void reviewPromptStates() throws Exception {
        launch();
        // With no stored state, the first launch shows nothing and sets the prompt about 24 hours
        // ahead; the neutral button later moves it to about 48 hours ahead.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(24, hoursFromNow(reviewState()), 1);

        answerDueReview(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(48, hoursFromNow(reviewState()), 1);

        answerDueReview(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("no_more", reviewState());

        // Once no_more is stored, a further launch shows no new dialog and leaves the state as it
        // is.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        waitFor(() -> true);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals("no_more", reviewState());
    }

    @Test
    public void interstitialShowsOnReturnToForeground() throws Exception {
        ActivityController<MainActivity> main = launch();
        waitFor(() -> true);
        assertFalse(adShown());

        // Stopping and then restarting is a return from the background, which must bring the
        // interstitial.
        main.pause().stop();
        main.restart().resume();
        AppSettings app = (AppSettings) main.get().getApplication();
        assertEquals(AppSettings.AppState.RETURNED_TO_FOREGROUND, app.getAppState());
        waitFor(AppHarness::adShown);
    }

    @Test
    public void appStateAcrossScreens() throws Exception {
        ActivityController<MainActivity> main = launch();
        AppSettings app = (AppSettings) main.get().getApplication();
        assertEquals(AppSettings.AppState.FOREGROUND, app.getAppState());

        // Main opens an info page and comes back: no return from the background.
        main.pause();
        Intent intent = new Intent(app, WebActivity.class).putExtra("WEB_TYPE", "infoView").putExtra("URL", "http://example.com/");
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, intent).setup();
        // The calls follow Android's order when one activity opens another and comes back. Main
        // stops while WebActivity is still started, and WebActivity stops only after main resumes.
        // The expected FOREGROUND state rests on that overlap.
        main.stop();
        web.pause();
        main.restart().resume();
        web.stop().destroy();
        assertEquals(AppSettings.AppState.FOREGROUND, app.getAppState());
        waitFor(() -> true);
        assertFalse(adShown());

        // With no other screen started, stopping main is the move to the background.
        main.pause().stop();
        assertEquals(AppSettings.AppState.BACKGROUND, app.getAppState());
    }
}
