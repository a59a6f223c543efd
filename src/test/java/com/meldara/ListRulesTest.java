/*
 * Checks, with bare adapters and no screen, how ItemListAdapter and SearchListAdapter map rows to
 * items around a native ad row, and how AppUtils.timeAgo labels a timestamp. Adapter tests feed
 * numbered items, then read view types, titles and ids back by row, so an off-by-one shows up as a
 * wrong title. The TV case also reads tvRegion on the application object.
 */
package com.meldara;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the lists rest on: row-to-item mapping around the ad cell, and the date labels. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    /**
     * Built without running its lifecycle; it serves as the adapters' context and as the way to
     * the application object.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();

    /**
     * Items from inclusive to exclusive, all on the blog tab; items(3, 5) gives item3 and item4.
     */
    private static List<ItemData> items(int from, int to) {
        List<ItemData> items = new ArrayList<>();
        for (int i = from; i < to; i++) {
            ItemData item = new ItemData();
            item.setTab("blog");
            item.setTitle("item" + i);
            item.setImage("");
            items.add(item);
        }
        return items;
    }

    @Test
    public void itemAdapterSkipsTheAdRow() {
        ItemListAdapter adapter = new ItemListAdapter(activity);
        adapter.setTab("blog");
        adapter.addItems(items(0, 3));
        assertEquals(3, adapter.getCount());
        assertEquals(ItemListAdapter.CellType.TextItemCell.ordinal(), adapter.getItemViewType(2));

        // Five items bring one ad row at row 3, so row 4 holds item3 and row 5 has id 4, the item
        // index rather than the row.
        adapter.addItems(items(3, 5));
        assertEquals(6, adapter.getCount());
        assertEquals(ItemListAdapter.CellType.NativeAdCell.ordinal(), adapter.getItemViewType(3));
        assertEquals("item2", adapter.getItemAt(2).getTitle());
        assertEquals("item3", adapter.getItemAt(4).getTitle());
        assertEquals(4, adapter.getItemId(5));
    }

    @Test
    public void tvListWithoutRegionIsOneDisabledLoadMoreRow() {
        ItemListAdapter adapter = new ItemListAdapter(activity);
        adapter.setTab("tvprogram");
        adapter.addItems(items(0, 5));
        assertEquals(1, adapter.getCount());
        assertEquals(ItemListAdapter.CellType.LoadMoreCell.ordinal(), adapter.getItemViewType(0));
        assertTrue(!adapter.isEnabled(0));

        ((AppSettings) activity.getApplication()).tvRegion = "大阪";
        // The count follows the field at once, with no items added again: six rows for the five
        // items, and the first row is now enabled.
        assertEquals(6, adapter.getCount());
        assertTrue(adapter.isEnabled(0));
    }

    @Test
    public void searchAdapterSkipsTheAdCellInResults() {
        SearchListAdapter adapter = new SearchListAdapter(activity);
        ((AppSettings) activity.getApplication()).searchWords.add("新曲");
        // In history mode the rows are the one stored word, not the two items.
        adapter.addItems(items(0, 2));
        assertEquals(1, adapter.getCount());
        assertEquals(SearchListAdapter.CellType.TextCell.ordinal(), adapter.getItemViewType(0));

        adapter.setHistoryMode(false);
        assertEquals(2, adapter.getCount());
        // With five results the ad sits at row 2 here, so row 3 holds item2.
        adapter.addItems(items(2, 5));
        assertEquals(6, adapter.getCount());
        assertEquals(SearchListAdapter.CellType.NativeAdCell.ordinal(), adapter.getItemViewType(2));
        assertEquals("item1", adapter.getItemAt(1).getTitle());
        assertEquals("item2", adapter.getItemAt(3).getTitle());
        assertEquals(4, adapter.getItemId(5));
    }

    private static String ago(LocalDateTime time) {
        return AppUtils.timeAgo(time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    @Test
    public void timeAgoRanges() {
        LocalDateTime now = LocalDateTime.now();
        // Time passes before timeAgo reads the clock, so 5 to 7 seconds are allowed; 150 s floors
        // to 2 minutes and 7300 s to 2 hours.
        assertTrue(ago(now.minusSeconds(5)).matches("[5-7]秒前"));
        assertEquals("2分前", ago(now.minusSeconds(150)));
        assertEquals("2時間前", ago(now.minusSeconds(7300)));
        assertEquals("1日前", ago(now.minusHours(30)));
        LocalDateTime old = now.minusDays(3);
        String date = old.getMonthValue() + "月" + old.getDayOfMonth() + "日";
        // The year is prefixed only when it differs from the current one, which a run early in
        // January can hit.
        assertEquals(old.getYear() == now.getYear() ? date : old.getYear() + "年" + date, ago(old));
        assertEquals("2020年1月2日", AppUtils.timeAgo("2020-01-02 10:00:00"));
    }
}
