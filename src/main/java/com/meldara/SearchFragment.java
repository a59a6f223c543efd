/*
 * Runs a search screen whose one list shows either the saved search history or paged results from
 * the server, next to a set of hotword buttons. A query from the search box, a hotword button or a
 * history row sets showingHotwords to false, then goes through resetResults and downloadItems,
 * which appends each page to SearchListAdapter and advances pageIndex; the footer button asks for
 * the next page. The history lives in settings.searchWords, which the adapter shares, and is
 * rewritten as a JSON array in SharedPreferences whenever it changes. onCreate must run before
 * onCreateView, because the list is bound to the adapter built there.
 */
package com.meldara;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldara.arashi.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zucks.view.AdBanner;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener {

    private AppSettings settings;
    private SearchListAdapter adapter;
    private ApiService apiService;
    /**
     * Sent as the type argument of every fetchItems call; nothing here changes it.
     */
    private String searchType = "search";
    /**
     * Page number for the next fetchItems call: resetResults sets it to 0, and each reply that
     * adds items raises it by one, so the footer button asks for page 1, 2 and so on.
     */
    private int pageIndex = 0;
    /**
     * Set from each results reply; when true the footer, and with it the load-more button, is
     * hidden.
     */
    private boolean lastPage = false;
    /**
     * Query reused by every later page request, so it must stay set while results are shown.
     */
    private String query = "";

    private ListView listView;
    private SearchView searchView;
    private RelativeLayout hotwordsView;
    private TextView sectionTitle;
    private Button editButton;
    private FrameLayout mainLayout;
    private AdBanner footerAd;
    private View footerView;

    // app state
    private boolean showingHotwords = true;
    /**
     * True while history rows delete on tap instead of searching; the adapter gets a copy through
     * setEditMode.
     */
    private boolean editing = false;
    /**
     * Replaced by the server's list in downloadHotwords; each button's tag is its index into this
     * list.
     */
    private List<String> hotwords = new ArrayList<>();
    /**
     * Set when an item opens WebActivity so that the next onResume does not refetch and redraw the
     * hotwords.
     */
    private boolean returnedFromWeb = false;

    public SearchFragment() {
    }

    private void clearHotwordViews() {
        if (hotwordsView.getChildCount() > 0) {
            hotwordsView.removeAllViews();
        }
    }

    /**
     * Passing true as the submit flag makes SearchView call onQueryTextSubmit, so a hotword tap
     * runs the same submitSearch path as a typed query.
     */
    private void searchHotword(int index) {
        String word = hotwords.get(index);
        searchView.setQuery(word, true);
    }

    /**
     * Fire-and-forget: both callbacks are empty, so a failed log request is ignored and never
     * reaches the user.
     */
    private void sendClickLog(String itemId) {
        apiService.sendItemLog(
                "android.com.meldara.arashi",
                "arashi",
                itemId,
                "1"
        ).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {

            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) { }
        });
    }

    /**
     * Reaches the platform SearchView's inner views by resource name; each step is skipped when
     * its view is not found. Disabling greys the plate and blocks typing, so the query cannot
     * change while history rows are being deleted.
     */
    private void setSearchBoxEnabled(boolean enable) {

        {
            int id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            View plate = searchView.findViewById(id);

            if (plate != null) {
                plate.setBackgroundColor(enable ? Color.WHITE : Color.parseColor("#BBBBBB"));
            }
        }

        {
            int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            EditText et = (EditText) searchView.findViewById(id);

            if (et != null) {
                et.setEnabled(enable);
            }
        }

    }

    /**
     * Lays the hotwords out as absolutely positioned buttons in rows that wrap, at most 3 rows,
     * dropping any words that do not fit. Example at density 2 on a 1080 px screen: margin 20,
     * right limit 1040; a 240 px button goes to x=20, posX becomes 260; a 300 px one fits
     * (260+20+300=580) at x=280, posX 580; a 500 px one overflows (580+20+500=1100 > 1040), so it
     * wraps to x=20, y=100.
     */
    private void layoutHotwords() {

        // Removes the previous buttons so that a refetch does not stack a second set on top.
        clearHotwordViews();

        // Scale factor from dp to pixels; every size below is written in dp and converted with it.
        float dip = this.getResources().getDisplayMetrics().density;

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        // Full display width in pixels, not the width of hotwordsView, is the bound the wrapping
        // checks against.
        int width = size.x;

        int gmargin = (int)(10 * dip);
        int hpadding = (int)(10 * dip);
        int maxLines = 3;

        int minButtonHeight = (int)(30 * dip);
        String buttonTitle;
        Button button;
        int posX = 0;
        int posY = 0;
        boolean oversized = false;
        int lines = 0;
        RelativeLayout.LayoutParams lp;

        for (int i = 0; i < hotwords.size(); i++) {

            buttonTitle = hotwords.get(i);
            button = (Button) View.inflate(getActivity(), R.layout.fragment_hotword_button, null);
            button.setText(buttonTitle);
            button.setAllCaps(false);
            // Text width measured with the button's own paint, plus padding on both sides; this
            // estimate drives the wrap test and the spacing between buttons.
            int buttonWidth = (int)Layout.getDesiredWidth(button.getText(), button.getPaint()) + (hpadding * 2);

            // fix wide button width

            // Clamped to width minus three margins: after the left margin, its right edge then keeps
            // to the limit below even on an empty row.
            if (width - gmargin * 3 < buttonWidth) {
                buttonWidth =  width - gmargin * 3;
                oversized = true;
            }

            // The button, after its left margin, would end past the screen width minus two
            // margins, so it starts a new row.
            if (width - gmargin * 2 < posX + gmargin + buttonWidth) {
                posX = 0;
                posY += gmargin + minButtonHeight;
                lines++;

                // lines counts wraps, so the third wrap stops the loop and the rows with index 0
                // to 2 remain.
                if (maxLines <= lines) {
                    break;
                }
            }

            int x = posX + gmargin;
            int y = posY + gmargin;

            // The listener reads the index back from the tag, so the same code serves every
            // button.
            button.setTag(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int index = (Integer)v.getTag();
                    searchHotword(index);
                }
            });

            // A clamped button gets that fixed width so that long text cannot widen it past the
            // screen; the others wrap their content, and buttonWidth only positions them.
            if (oversized) {
                lp = new RelativeLayout.LayoutParams(
                        buttonWidth,
                        minButtonHeight
                );
            } else {
                lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        minButtonHeight
                );
            }

            lp.setMargins(x, y, 0, 0);

            button.setLayoutParams(lp);
            hotwordsView.addView(button, lp);

            // Moves the cursor past this button and the gap before it, matching the sum used in
            // the wrap test.
            posX += gmargin + buttonWidth;
        }
    }

    /**
     * An empty query is ignored. Results mode is set in the adapter before showResultsView
     * refreshes the list, and resetResults then leaves the footer alone because showingHotwords is
     * already false.
     */
    private void submitSearch(String queryWord) {

        if (queryWord.isEmpty())
            return;

        showingHotwords = false;

        adapter.setHistoryMode(showingHotwords);
        showResultsView();

        query = queryWord;
        Log.d("mSearchKeys", query);

        // A new word is appended once; a repeated query leaves the history and its order
        // unchanged.
        if (! settings.searchWords.contains(query)) {
            settings.searchWords.add(query);

            // The whole list is written again as one JSON array string, the same format used when
            // a history row is deleted.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < settings.searchWords.size(); i++) {
                jsonArray.put(settings.searchWords.get(i));
            }

            SharedPreferences sp = this.getContext().getSharedPreferences("searchWords", MainActivity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("searchWords", jsonArray.toString());
            editor.apply();
        }

        resetResults();
        downloadItems();
    }

    /**
     * Requests page pageIndex for the current query and searchType. Only a reply that has items
     * appends them and moves pageIndex on, so after a failure the footer button asks for the same
     * page again.
     */
    private void downloadItems() {
        Log.d("ContentValues", "downloadItems" + String.valueOf(pageIndex));
        apiService.fetchItems(
                "android.com.meldara.arashi",
                searchType,
                query,
                String.valueOf(pageIndex)
        ).enqueue(new Callback<ItemsResponse>() {
            @Override
            public void onResponse(Call<ItemsResponse> call, Response<ItemsResponse> response) {

                if (getActivity() == null)
                    return;  /* left the screen before the reply */

                ItemsResponse ret = response.body();

                if (ret == null) {
                    // An error status has no body, so it is handled as a failed request.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }

                Log.d("MATOME", ret.getStatus());

                // A no_item reply leaves the list, pageIndex and the footer as they were and only
                // shows a short message with the query.
                if (ret.getStatus().equals("no_item")) {
                    String msg = "「" + query + "」は見つかりませんでした";
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    List<ItemData> items = ret.getItems();

                    adapter.addItems(items);
                    pageIndex += 1;

                    // The reply's flag decides whether a load-more footer is offered after this
                    // page.
                    lastPage = ret.getLastItems();
                    if (lastPage) {
                        footerView.setVisibility(View.GONE);
                    } else {
                        footerView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<ItemsResponse> call, Throwable t) {
                // A reply arriving after the fragment has left its activity is dropped, since a
                // Toast needs a context.
                if (getActivity() == null)
                    return;
                Log.d("MATOME", "Failed to request");
                String msg = "通信に失敗しました";
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Fetches the hotword list; only a ret value of 1 replaces the words and redraws the buttons,
     * while any other value or a failure keeps the current buttons.
     */
    private void downloadHotwords() {

        Log.d("ContentValues", "downloadHotwords");

        apiService.fetchHotwords(
                "android.com.meldara.arashi",
                "arashi"
        ).enqueue(new Callback<HotwordResponse>() {
            @Override
            public void onResponse(Call<HotwordResponse> call, Response<HotwordResponse> response) {

                if (getActivity() == null)
                    return;  /* left the screen before the reply */

                HotwordResponse ret = response.body();

                if (ret == null) {
                    // An error status has no body, so it is handled as a failed request.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }

                Log.d("MATOME", ret.getRet().toString());

                if (ret.getRet().equals(1)) {
                    hotwords.clear();

                    hotwords = ret.getHotwords();
                    layoutHotwords();
                }
            }

            @Override
            public void onFailure(Call<HotwordResponse> call, Throwable t) {
                Log.d("MATOME", "Failed to request");
            }
        });
    }

    /**
     * Passing false as the submit flag clears the box without starting a search; onQueryTextChange
     * still fires.
     */
    private void clearQuery() {
        query = "";
        searchView.setQuery(query, false);
    }

    /**
     * Starts the next download at the first page with an empty list.
     */
    private void resetResults() {
        pageIndex = 0;
        adapter.clearItems();

        if (showingHotwords) {
            // hide because of showing in historyMode
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the done label, switches the adapter to show delete icons and locks the search box so
     * typing cannot leave history mode mid-edit.
     */
    private void enterEditMode() {
        editing = true;
        editButton.setText("完了");
        editButton.setVisibility(View.VISIBLE);
        sectionTitle.setText("検索履歴");
        setSearchBoxEnabled(false);

        adapter.setEditMode(editing);
        adapter.refresh();
    }

    /**
     * Always makes the edit button visible again, so callers in results mode must hide it
     * afterwards, as showResultsView does.
     */
    private void exitEditMode() {
        editing = false;
        editButton.setText("削除");
        editButton.setVisibility(View.VISIBLE);
        sectionTitle.setText("検索履歴");
        setSearchBoxEnabled(true);

        adapter.setEditMode(editing);
        adapter.refresh();
    }

    /**
     * exitEditMode must run first: it resets the button to visible and the title to history, which
     * the next two lines then override for results.
     */
    private void showResultsView() {

        exitEditMode();
        editButton.setVisibility(View.INVISIBLE);
        sectionTitle.setText("検索結果");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Application object, cast to AppSettings, holds searchWords and is shared with the
        // adapter.
        settings = (AppSettings)getActivity().getApplication();

        apiService = new Retrofit.Builder()
                .baseUrl("http://203.0.113.4")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);

        // The adapter casts this context to MainActivity, so the fragment must be hosted by that
        // activity.
        adapter = new SearchListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_list, container, false);
        listView = (ListView) view.findViewById(R.id.listview);
        searchView = (SearchView) view.findViewById(R.id.searchview);

        // setup listview

        View headerView = View.inflate(getActivity(), R.layout.fragment_search_list_header, null);
        // Non-selectable header at position 0, which shifts every adapter position up by one in
        // click handling.
        listView.addHeaderView(headerView, null, false);
        // Footer holding the ad and the load-more button; hidden until a results page says more
        // remain.
        footerView = View.inflate(getActivity(), R.layout.fragment_item_list_footer, null);
        listView.addFooterView(footerView, null, false);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    return;  /* header cell */
                }

                // Turns the list position into an adapter position; history rows use it directly,
                // results go through getItemAt, which also skips the ad cell.
                int index = position - 1;

                if (showingHotwords) {

                    if (editing) {
                        // Deletes that history word, rewrites the stored JSON and refreshes so the
                        // row disappears.
                        settings.searchWords.remove(index);

                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < settings.searchWords.size(); i++) {
                            jsonArray.put(settings.searchWords.get(i));
                        }

                        SharedPreferences sp = SearchFragment.this.getContext().getSharedPreferences("searchWords", MainActivity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("searchWords", jsonArray.toString());
                        editor.apply();

                        adapter.refresh();
                    } else {
                        // search with history word

                        showingHotwords = false;

                        adapter.setHistoryMode(showingHotwords);
                        showResultsView();

                        // Search from history skips submitSearch, so the word is not added again;
                        // false as the submit flag avoids a second download through
                        // onQueryTextSubmit.
                        query = settings.searchWords.get(index);
                        searchView.setQuery(query, false);
                        Log.d("mSearchKeys", query);
                        resetResults();
                        downloadItems();
                    }

                } else {


                    Context context = SearchFragment.this.getContext();
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("WEB_TYPE", "webView");

                    ItemData item = adapter.getItemAt(index);
                    intent.putExtra("ITEM", item);

                    context.startActivity(intent);
                    // Makes the next onResume skip downloadHotwords, keeping the hotwords as they
                    // are on return.
                    returnedFromWeb = true;

                    sendClickLog(item.getId());

                }
            }
        });

        // setup search ui

        hotwordsView = (RelativeLayout) view.findViewById(R.id.hotwords_view);
        sectionTitle = (TextView) view.findViewById(R.id.section2_title);
        editButton = (Button) view.findViewById(R.id.editbtn);

        // customize search view
        searchView.setIconifiedByDefault(false);
        // No submit button is shown; the keyboard action still submits through onQueryTextSubmit.
        searchView.setSubmitButtonEnabled(false);

        {
            int id = searchView.getContext()
                    .getResources()
                    .getIdentifier("android:id/search_plate", null, null);
            View plate = searchView.findViewById(id);

            if (plate != null) {
                plate.setBackgroundColor(Color.WHITE);
            }
        }

        {
            int id = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView magImage = (ImageView) searchView.findViewById(id);

            if (magImage != null) {
                magImage.setImageResource(R.drawable.kensaku_s2_100);
            }
        }

        {
            int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            EditText et = (EditText) searchView.findViewById(id);

            if (et != null) {
                // The text size value is in scaled pixels, the unit setTextSize uses by default.
                et.setTextSize(14);
            }
        }

        {
            int id = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeButton = (ImageView) searchView.findViewById(id);

            if (closeButton != null) {
                // This listener replaces the close button's own one, so it clears the query
                // itself, goes back to history mode, empties the results and drops the focus.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showingHotwords = true;
                        adapter.setHistoryMode(showingHotwords);

                        // Leaves edit mode only when history rows exist to edit.
                        if (! settings.searchWords.isEmpty())
                            exitEditMode();

                        clearQuery();
                        resetResults();
                        searchView.clearFocus();
                    }
                });
            }
        }

        searchView.setOnQueryTextListener(this);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles delete mode for the history rows.
                if (! editing) {
                    enterEditMode();
                } else {
                    exitEditMode();
                }
            }
        });

        footerAd = (AdBanner) view.findViewById(R.id.rectangle_ad_footer_ad);
        footerAd.load();

        Button rectAdButton = (Button) view.findViewById(R.id.rectangle_ad_footer_btn);

        // Loads the next page with the current query and pageIndex, so it only makes sense after a
        // search has run.
        rectAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadItems();
            }
        });

        // Hidden until the first results page shows that more pages exist.
        footerView.setVisibility(View.GONE);
        mainLayout = (FrameLayout) view.findViewById(R.id.main);

        return view;
    }

    @Override
    public void onPause() {

        if (adapter.nativeAd != null) {
        }

        super.onPause();
    }

    /**
     * Typing while the history is shown cancels delete mode; returning false keeps SearchView's
     * own handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (showingHotwords && ! settings.searchWords.isEmpty())
            exitEditMode();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        submitSearch(query);
        searchView.clearFocus();
        return false;
    }

    /**
     * Refetches the hotwords on each resume except the one right after WebActivity, then clears
     * the flag so that the next resume fetches again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adapter.nativeAd != null) {
        }

        if (! this.returnedFromWeb)
            this.downloadHotwords();

        this.returnedFromWeb = false;
    }
}
