/*
 * Drives the items tab's lists through AppHarness against the stub server. Each test launches
 * MainActivity, opens "tab1" and then a sub-tab by its key, and checks adapter counts, the decoded
 * request lines the stub server logged, toasts and started intents. waitFor runs the main looper
 * so that background replies land. Failure cases stop the server or swap in serveErrors partway
 * through, and leaveBeforeReplies checks that replies arriving after the activity is destroyed
 * show no toast.
 */
package com.meldara;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.meldara.arashi.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ItemListTest extends AppHarness {

    /** Opens the items tab's sub-tab and returns its fragment's view. */
    private View subTab(MainActivity activity, String tabKey) throws Exception {
        Fragment tabbed = showTab(activity, "tab1");
        ((TabHost) tabbed.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tabKey);
        // The lookup by key works because TabbedFragment tags each sub-tab with it; the fragment's
        // view exists only after the child manager has run the tab switch.
        waitFor(() -> tabbed.getChildFragmentManager().findFragmentByTag(tabKey).getView() != null);
        return tabbed.getChildFragmentManager().findFragmentByTag(tabKey).getView();
    }

    /** Pulls to refresh the swipe_refresh layout in (or at) the given view. */
    private static void refresh(View view) throws Exception {
        // Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh directly,
        // so the app's refresh handler runs without a simulated drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view.findViewById(R.id.swipe_refresh))).onRefresh();
    }

    private static ItemListAdapter adapterOf(ListView list) {
        // Header and footer views make ListView wrap the adapter. The wrapped ItemListAdapter
        // counts only its own rows, and list child 1 shows adapter item 0, as the check at the
        // time label relies on.
        return (ItemListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void itemListPagesSortsRefreshesAndOpensItems() throws Exception {
        MainActivity activity = launch().get();
        ListView list = (ListView) subTab(activity, "blog").findViewById(R.id.listview);
        ItemListAdapter adapter = adapterOf(list);
        // The 11 rows include ad cells, such as the NativeAdCell at position 3, so this count is
        // not the number of stub items.
        waitFor(() -> adapter.getCount() == 11);
        // requests() URL-decodes each line, so names and "|" appear literally. The trailing space
        // stops the match right after index=0, so a query with more parameters would not count.
        assertEquals(1, count("tab=blog&search=青山 蒼太|赤坂 紅|緑川 翠|黄瀬 光|紫藤 紫苑&tag=101|102|103|105&index=0 "));
        assertEquals(ItemListAdapter.CellType.NativeAdCell.ordinal(), adapter.getItemViewType(3));
        assertEquals(ItemListAdapter.CellType.ItemCell.ordinal(), adapter.getItemViewType(0));
        assertEquals(AppUtils.timeAgo(adapter.getItemAt(0).getCreatedAt()),
                visibleTexts(list.getChildAt(1)).get(2));

        // The footer button loads the last page and hides itself.
        View more = list.findViewById(R.id.rectangle_ad_footer_btn);
        more.performClick();
        waitFor(() -> adapter.getCount() == 15);
        assertFalse(more.isShown());

        // Pull-to-refresh reloads page 0.
        refresh((View) list.getParent());
        // Three blog requests are page 0, the footer's page and this reload. The count going back
        // to 11 shows that the reload replaces the rows rather than appending to them.
        waitFor(() -> count("tab=blog&") == 3 && adapter.getCount() == 11);

        // 人気 asks for the popular order, and a tap opens the item and reports it with pointId 3.
        list.findViewById(R.id.segmented_btn2).performClick();
        waitFor(() -> count("sortby=popular") == 1);
        // List position 1 is the first data row after the header.
        list.performItemClick(null, 1, 0);
        Intent web = nextStarted();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("webView", web.getStringExtra("WEB_TYPE"));
        String id = ((ItemData) web.getSerializableExtra("ITEM")).getId();
        // The id taken from the intent's ITEM ties the logged report request to the tapped row.
        waitFor(() -> count("item.php?app_id=arashi&item=" + id + "&pointId=3") == 1);
    }

    @Test
    public void listErrorsGiveToasts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With every member set to 0 in "担当" before launch, the first blog load ends in the
        // not-found toast with an empty adapter.
        for (String name : AppSettings.memberNames) {
            context.getSharedPreferences("担当", Context.MODE_PRIVATE).edit().putInt(name, 0).commit();
        }
        ActivityController<MainActivity> main = launch();
        ListView list = (ListView) subTab(main.get(), "blog").findViewById(R.id.listview);
        waitFor(() -> "記事は見つかりませんでした".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, adapterOf(list).getCount());

        stopServer();
        list.findViewById(R.id.segmented_btn2).performClick();
        waitFor(() -> "通信に失敗しました".equals(ShadowToast.getTextOfLatestToast()));

        // A failed reload lets the next one start, and an error status fails the same way.
        serveErrors();
        // Clears the earlier toast, so the wait below can only match one caused by the HTTP 500
        // reply.
        ShadowToast.reset();
        list.findViewById(R.id.segmented_btn1).performClick();
        waitFor(() -> "通信に失敗しました".equals(ShadowToast.getTextOfLatestToast()));

        // Replies that come after the screen is gone are dropped: a "no_item" one and a failure.
        stopServer();
        startServer();
        list.findViewById(R.id.segmented_btn2).performClick();
        // awaitAnswer does not run the looper, so the popular reply is held undelivered. The
        // footer request then fails against the stopped server, and leaveBeforeReplies delivers
        // both replies only after the activity is destroyed.
        awaitAnswer("sortby=popular");
        stopServer();
        list.findViewById(R.id.rectangle_ad_footer_btn).performClick();
        leaveBeforeReplies(main);
    }

    @Test
    public void photoGridRecoversFromFailures() throws Exception {
        // Errors from the start, so the grid's first load fails and the refresh below has to
        // recover from a failed state.
        serveErrors();
        ActivityController<MainActivity> main = launch();
        View view = subTab(main.get(), "photo");
        GridView grid = (GridView) view.findViewById(R.id.gridview);
        waitFor(() -> ShadowToast.shownToastCount() == 2);  // the blog list's and the grid's

        // Pull-to-refresh works again after a failed load, and a failed page is asked for again.
        stopServer();
        startServer();
        refresh(view);
        waitFor(() -> grid.getAdapter().getCount() == 20);
        stopServer();
        ShadowToast.reset();
        // Selecting the last of 20 cells triggers the next page, which fails while the server is
        // down.
        grid.setSelection(19);
        waitFor(() -> "通信に失敗しました".equals(ShadowToast.getTextOfLatestToast()));
        startServer();
        // Moving the selection gives a fresh scroll near the end, and 24 cells means the failed
        // page has now loaded.
        grid.setSelection(18);
        waitFor(() -> grid.getAdapter().getCount() == 24);

        // A reply that comes after the screen is gone is dropped.
        stopServer();
        // The refresh is left pending against the stopped server when the screen is destroyed.
        refresh(view);
        leaveBeforeReplies(main);
    }

    @Test
    public void tvProgramsForTheChosenRegion() throws Exception {
        // The stored region is read at launch and sent as the region parameter checked below.
        RuntimeEnvironment.getApplication().getSharedPreferences("tvRegion", Context.MODE_PRIVATE)
                .edit().putString("tvRegion", "東京").commit();
        MainActivity activity = launch().get();
        ListView list = (ListView) subTab(activity, "tvprogram").findViewById(R.id.listview);
        ItemListAdapter adapter = adapterOf(list);
        waitFor(() -> adapter.getCount() == 2);
        assertEquals(1, count("tab=tvprogram&search=青山 蒼太|赤坂 紅|緑川 翠|黄瀬 光|紫藤 紫苑&tag=101|102|103|105&index=0&region=2 "));
        assertEquals(ItemListAdapter.CellType.TvItemCell.ordinal(), adapter.getItemViewType(0));
        assertEquals("黄瀬 光 紫藤 紫苑", adapter.getItemAt(0).getTag());
        // The tag text is also what the TV cell shows.
        assertTrue(visibleTexts(list).contains("黄瀬 光 紫藤 紫苑"));

        list.performItemClick(null, 0, 0);
        assertEquals("tvprogram", ((ItemData) nextStarted().getSerializableExtra("ITEM")).getTab());
    }

    @Test
    public void tvProgramsWithoutRegionShowOnlyTheHint() throws Exception {
        MainActivity activity = launch().get();
        ListView list = (ListView) subTab(activity, "tvprogram").findViewById(R.id.listview);
        // With no stored region, the request carries region=0. The extra looper run lets the reply
        // be applied before the checks.
        waitFor(() -> count("region=0") == 1);
        waitFor(() -> true);
        ItemListAdapter adapter = adapterOf(list);
        // The only row is a disabled LoadMoreCell holding the hint, and no toast accompanies it.
        assertEquals(1, adapter.getCount());
        assertEquals(ItemListAdapter.CellType.LoadMoreCell.ordinal(), adapter.getItemViewType(0));
        assertFalse(adapter.isEnabled(0));
        assertTrue(visibleTexts(list).contains("設定タブでテレビ地域を設定してください"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoGridLoadsPagesAsItScrolls() throws Exception {
        MainActivity activity = launch().get();
        GridView grid = (GridView) subTab(activity, "photo").findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 20);
        View cell = grid.getChildAt(0).findViewById(R.id.img);
        // A nonzero width shows that layout ran, and the equal height shows that the image cell is
        // square.
        assertTrue(cell.getWidth() > 0);
        assertEquals(cell.getWidth(), cell.getHeight());

        grid.setSelection(19);
        waitFor(() -> grid.getAdapter().getCount() == 24);
        grid.setSelection(23);
        waitFor(() -> true);
        // Three photo requests: the first page, the page triggered at 19, and the one triggered at
        // 23, the last of 24 cells.
        assertEquals(3, count("tab=photo&"));

        grid.performItemClick(null, 23, 23);
        Intent web = nextStarted();
        // The intent's ITEM equals the adapter's item at the tapped position.
        assertEquals(((PhotoAdapter) grid.getAdapter()).itemAt(23), web.getSerializableExtra("ITEM"));
    }
}
