/*
 * Exercises the search tab (tab3): hotword buttons, typed queries, the saved history with its
 * delete mode, paging with the footer button, and error toasts. openSearchTab keeps the tab's root
 * view, its ListView and the SearchListAdapter unwrapped from the list's wrapper. Counts come from
 * the adapter alone, while clicks go through list positions, in which the first row of data sits
 * at 1. History is checked as the JSON array in the searchWords preference, and traffic by
 * counting matching requests.
 */
package com.meldara;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.meldara.arashi.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends AppHarness {
    private View view;
    private ListView list;
    private SearchListAdapter adapter;

    private ActivityController<MainActivity> openSearchTab() throws Exception {
        ActivityController<MainActivity> main = launch();
        view = showTab(main.get(), "tab3").getView();
        list = (ListView) view.findViewById(R.id.listview);
        // The list wraps the adapter because it has extra views of its own, such as the edit and
        // footer buttons found through it below.
        adapter = (SearchListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        return main;
    }

    private String savedHistory() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("searchWords", Context.MODE_PRIVATE)
                .getString("searchWords", "");
    }

    private View searchViewPart(String name) {
        // The SearchView's inner parts have ids in the android package, found here by name.
        return view.findViewById(view.getResources().getIdentifier("android:id/" + name, null, null));
    }

    @Test
    public void searchFromHotwordsHistoryAndQuery() throws Exception {
        ActivityController<MainActivity> main = openSearchTab();
        RelativeLayout hotwords = (RelativeLayout) view.findViewById(R.id.hotwords_view);
        waitFor(() -> hotwords.getChildCount() > 0);
        Set<Integer> rows = new HashSet<>();
        // Buttons on one line share a top margin, so distinct margins count lines: at most three,
        // with fewer than 14 buttons.
        for (int i = 0; i < hotwords.getChildCount(); i++) {
            rows.add(((RelativeLayout.LayoutParams) hotwords.getChildAt(i).getLayoutParams()).topMargin);
        }
        assertTrue(rows.size() <= 3 && hotwords.getChildCount() < 14);

        // A hotword searches and pages with the footer button.
        Button first = (Button) hotwords.getChildAt(0);
        assertEquals("青山 蒼太", first.getText().toString());
        first.performClick();
        // The first hotword's search fills 11 rows and is saved; the footer button brings the
        // count to 14 and then hides.
        waitFor(() -> adapter.getCount() == 11);
        assertEquals("[\"青山 蒼太\"]", savedHistory());
        View more = list.findViewById(R.id.rectangle_ad_footer_btn);
        more.performClick();
        waitFor(() -> adapter.getCount() == 14);
        assertFalse(more.isShown());

        // A typed query that finds nothing.
        ((SearchView) view.findViewById(R.id.searchview)).setQuery("存在しない言葉", true);
        // A query that finds nothing still joins the history, at the end.
        waitFor(() -> "「存在しない言葉」は見つかりませんでした".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[\"青山 蒼太\",\"存在しない言葉\"]", savedHistory());

        // Close returns to the history; a history row searches again without adding it twice.
        searchViewPart("search_close_btn").performClick();
        // Back in history, there is one row per saved word. Position 1, the first word, searches
        // again with index 0, and the history keeps its two entries.
        assertEquals(2, adapter.getCount());
        list.performItemClick(null, 1, 0);
        waitFor(() -> count("tab=search&search=青山 蒼太&index=0 ") == 2 && adapter.getCount() == 11);
        assertEquals("[\"青山 蒼太\",\"存在しない言葉\"]", savedHistory());

        // A result opens the web screen and is reported; coming back keeps the hotwords.
        list.performItemClick(null, 1, 0);
        // In the results, position 1 is adapter item 0. Opening it reports the item with pointId
        // 1, and resuming does not fetch hotwords a second time.
        Intent web = nextStarted();
        String id = ((ItemData) web.getSerializableExtra("ITEM")).getId();
        assertEquals(adapter.getItemAt(0).getId(), id);
        waitFor(() -> count("item.php?app_id=arashi&item=" + id + "&pointId=1") == 1);
        main.pause().resume();
        waitFor(() -> true);
        assertEquals(1, count("get_hotword.php"));
    }

    @Test
    public void searchErrorsGiveToasts() throws Exception {
        // With serveErrors in force, a search gives the failure toast and no hotword buttons
        // appear.
        serveErrors();
        ActivityController<MainActivity> main = openSearchTab();
        SearchView searchView = (SearchView) view.findViewById(R.id.searchview);
        searchView.setQuery("青山", true);
        waitFor(() -> "通信に失敗しました".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RelativeLayout) view.findViewById(R.id.hotwords_view)).getChildCount());

        // Replies that come after the screen is gone are dropped: hotwords, "no_item" and a failure.
        stopServer();
        startServer();
        main.pause().resume();
        searchView.setQuery("存在しない言葉", true);
        awaitAnswer("get_hotword.php");
        awaitAnswer("search=存在しない言葉");
        stopServer();
        // The paging click is made with the server stopped, so its reply is a failure.
        list.findViewById(R.id.rectangle_ad_footer_btn).performClick();
        leaveBeforeReplies(main);
    }

    @Test
    public void deleteModeRemovesTappedWords() throws Exception {
        // Three seeded words, a, b and c, give the history rows.
        RuntimeEnvironment.getApplication().getSharedPreferences("searchWords", Context.MODE_PRIVATE)
                .edit().putString("searchWords", "[\"a\",\"b\",\"c\"]").commit();
        MainActivity activity = openSearchTab().get();
        Button edit = (Button) list.findViewById(R.id.editbtn);
        // Delete mode relabels the button and disables the text field, so no query can be typed.
        edit.performClick();
        assertEquals("完了", edit.getText().toString());
        assertFalse(searchViewPart("search_src_text").isEnabled());

        // Position 2 is the second word, b. It is removed in memory and in storage and is not
        // searched, as the zero request count at the end shows.
        list.performItemClick(null, 2, 0);
        assertEquals(Arrays.asList("a", "c"), ((AppSettings) activity.getApplication()).searchWords);
        assertEquals("[\"a\",\"c\"]", savedHistory());
        assertEquals(2, adapter.getCount());

        edit.performClick();
        assertEquals("削除", edit.getText().toString());
        assertTrue(searchViewPart("search_src_text").isEnabled());
        assertEquals(0, count("tab=search"));
    }
}
