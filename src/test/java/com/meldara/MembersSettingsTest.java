/*
 * Covers the member tab (tab2), whose FilterAdapter rows carry on/off switches and optional links,
 * and the settings tab (tab5), with its page links and TV region picker. Member states live both
 * in AppSettings.memberStates and in the 担当 preferences file, as 0 or 1 per name. Each change is
 * therefore checked in both places, then through the request the blog list makes with the members
 * still on. The region is checked in the field, in its file and after a relaunch.
 */
package com.meldara;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.meldara.arashi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MembersSettingsTest extends AppHarness {
    /**
     * Set by openTab; the region test launches on its own and leaves them unset.
     */
    private MainActivity activity;
    private AppSettings app;

    /**
     * Launches, keeps the activity and its application for later asserts, and returns the root
     * view of the tab with that tag.
     */
    private View openTab(String tag) throws Exception {
        activity = launch().get();
        app = (AppSettings) activity.getApplication();
        return showTab(activity, tag).getView();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A finger lifted on the switch, as FilterAdapter sees it before the switch flips. */
    private static void touchUp(View view) {
        // A down and an up at the same instant and at (5, 5) in the switch's own coordinates make
        // one tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void memberSwitchesAndLinks() throws Exception {
        ListView list = (ListView) openTab("tab2").findViewById(R.id.listview);
        assertEquals(5, list.getAdapter().getCount());
        // Row 1 is 赤坂; row 0, used further down, is 青山.
        View row = list.getChildAt(1);
        assertEquals("赤坂", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("キャスター", ((TextView) row.findViewById(R.id.subTitle)).getText().toString());

        // Switching a member off is stored and the item lists reload with the others.
        Switch memberSwitch = (Switch) row.findViewById(R.id.memberSwitch);
        touchUp(memberSwitch);
        waitFor(() -> !memberSwitch.isChecked());
        // The off state is 0 both in memory and in the file; reading the file with a default of 1
        // would expose a missing write.
        assertEquals(0, (int) app.memberStates.get("赤坂"));
        assertEquals(0, prefs("担当").getInt("赤坂", 1));
        showTab(activity, "tab1");
        // The blog request names the four members still on, without 赤坂.
        waitFor(() -> 0 < count("tab=blog&search=青山 蒼太|緑川 翠|黄瀬 光|紫藤 紫苑&tag=101|103|105&"));

        // A member with a link opens it in the web screen; one without is not tappable.
        list = (ListView) showTab(activity, "tab2").getView().findViewById(R.id.listview);
        // 赤坂 has no link, so its row is disabled. Row 0, 青山, opens the web screen with a
        // filter-tab item that carries that member's link.
        assertFalse(list.getAdapter().isEnabled(1));
        list.performItemClick(null, 0, 0);
        ItemData item = (ItemData) nextStarted().getSerializableExtra("ITEM");
        assertEquals("filter", item.getTab());
        assertEquals(AppSettings.memberLinks.get("青山"), item.getUrl());
    }

    @Test
    public void switchRulesAndAllOnOff() throws Exception {
        View view = openTab("tab2");
        ListView list = (ListView) view.findViewById(R.id.listview);
        FilterAdapter adapter = (FilterAdapter) list.getAdapter();

        // An ACTION_UP that asks for the state already stored writes nothing.
        Switch first = (Switch) list.getChildAt(0).findViewById(R.id.memberSwitch);
        // While the switch is unchecked, the lift would turn 青山 on, which matches the default. So
        // the key stays absent, where a write would have added it.
        first.setChecked(false);
        adapter.onTouch(first, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(prefs("担当").contains("青山"));

        // The off and on buttons set every member in memory and in the file. The on loop reads the
        // file with a default of 0, so a missing key fails.
        view.findViewById(R.id.offbtn).performClick();
        for (String name : AppSettings.memberNames) {
            assertEquals(0, (int) app.memberStates.get(name));
            assertEquals(0, prefs("担当").getInt(name, 1));
        }
        view.findViewById(R.id.onbtn).performClick();
        for (String name : AppSettings.memberNames) {
            assertEquals(1, (int) app.memberStates.get(name));
            assertEquals(1, prefs("担当").getInt(name, 0));
        }
        // After the redraw, the first row's switch shows on again.
        waitFor(() -> true);
        assertTrue(((Switch) list.getChildAt(0).findViewById(R.id.memberSwitch)).isChecked());
    }

    @Test
    public void settingsRowsOpenTheirPages() throws Exception {
        View view = openTab("tab5");
        String[][] pages = {{"applist", "arashi_app_list_mt.html"}, {"update", "arashi_update_mt.html"},
                {"howto", "arashi_howto_mt.html"}, {"eula", "eula_a.html"}};
        for (String[] page : pages) {
            // Row ids are looked up by name in the app's package; each row opens the web screen in
            // info mode with its page.
            view.findViewById(view.getResources().getIdentifier(page[0], "id", "com.meldara.arashi")).performClick();
            Intent intent = nextStarted();
            assertEquals("infoView", intent.getStringExtra("WEB_TYPE"));
            assertEquals("http://www.appmaker.example/apps/" + page[1], intent.getStringExtra("URL"));
        }
        view.findViewById(R.id.review).performClick();
        assertEquals("market://details?id=com.meldara.arashi", nextStarted().getDataString());
        assertEquals("未設定", ((TextView) view.findViewById(R.id.tvregion_value)).getText().toString());
        view.findViewById(R.id.tvregion).performClick();
        assertEquals(ListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void regionPickerStoresTheRegion() throws Exception {
        ActivityController<MainActivity> main = launch();
        View view = showTab(main.get(), "tab5").getView();

        // Main is paused first, as Android does before another activity comes up.
        main.pause();
        ActivityController<ListActivity> picker = Robolectric.buildActivity(ListActivity.class).setup();
        // The picker's list is the first child of its content view, with one row per areaIds
        // entry.
        ListView regions = (ListView) ((ViewGroup) picker.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(AppSettings.areaIds.size(), regions.getAdapter().getCount());
        // Row 1 is 東京; it is stored in the field and in the file, and the picker finishes.
        regions.performItemClick(null, 1, 1);
        assertTrue(picker.get().isFinishing());
        AppSettings app = (AppSettings) main.get().getApplication();
        assertEquals("東京", app.tvRegion);
        assertEquals("東京", prefs("tvRegion").getString("tvRegion", ""));
        main.resume();
        assertEquals("東京", ((TextView) view.findViewById(R.id.tvregion_value)).getText().toString());

        // The region survives a restart of the app.
        app.tvRegion = "未設定";
        launch();
        assertEquals("東京", app.tvRegion);
    }
}
