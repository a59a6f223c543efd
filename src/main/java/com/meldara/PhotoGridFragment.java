/*
 * Shows one tab's items as an image grid with endless scrolling, fetched page by page from the
 * newest-by-tag endpoint into a PhotoAdapter. reload sets refreshing and page 0, so the next
 * successful reply clears the grid before adding. Reaching the grid's end calls loadMore, which
 * fetches the next page only while canLoadMore is set and page is below 15. An item reply
 * re-enables canLoadMore unless it marks the last items, and a failure re-enables whichever path
 * issued it. A local broadcast makes the next view creation load again.
 */
package com.meldara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.meldara.arashi.R;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PhotoGridFragment extends Fragment implements AbsListView.OnScrollListener {

    private ApiService api;

    private String tabKey = "";

    private PhotoAdapter adapter;

    private SwipeRefreshLayout swipeRefresh;
    private GridView gridView;

    /**
     * Zero-based page of the next request; reload sets it to 0 and each item reply increments it.
     */
    private int page = 0;

    private boolean lastPage = false;

    /**
     * True at first and set again by initReceiver; onCreateView reloads only while it is set.
     */
    private boolean initialLoad = true;

    /**
     * True from reload until its reply or failure. It blocks further reloads and tells onResponse
     * to clear the grid first.
     */
    private boolean refreshing = false;

    /**
     * False until the first item reply, so scroll events before then fetch nothing. loadMore
     * clears it before each request, so repeated scroll callbacks at the bottom issue a single
     * request.
     */
    private boolean canLoadMore = false;

    /*
     * Lifecycles
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register for the particular broadcast based on ACTION string
        IntentFilter filter = new IntentFilter("initializeTableViewData");
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(initReceiver, filter);

        api = new Retrofit.Builder()
                .baseUrl("http://203.0.113.1")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        adapter = new PhotoAdapter(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_photo_grid, container, false);

        tabKey = getArguments().getString("tabKey");

        gridView = (GridView) view.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        // The fragment itself receives scroll events, and onScroll drives the paging.
        gridView.setOnScrollListener(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Context context = getContext();

                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("WEB_TYPE", "webView");
                // The grid has no header, so the position indexes the adapter directly.
                intent.putExtra("ITEM", adapter.itemAt(position));
                context.startActivity(intent);
            }
        });


        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // A view recreated without a pending broadcast keeps the adapter's rows.
        if (initialLoad) {
            reload();
            initialLoad = false;
        }

        return view;
    }

    @Override
    public void onPause() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the cells on return.
        adapter.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregister since the fragment is about to be closed.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(initReceiver);
        super.onDestroy();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last item is visible: with 40 items, first visible 32 and 8 visible, 32 +
        // 8 equals 40. An empty grid also matches, since 0 equals 0 + 0, but loadMore then does
        // nothing until canLoadMore has been set.
        if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
            loadMore();
        }
    }

    /*
     * Privates
     */

    private void downloadItems() {
        final String TAG = "ContentValues";
        Log.d(TAG, "downloadItems" + String.valueOf(page));
        // Every request uses the newest-by-tag endpoint, with the member category names and ids
        // and the page as a string.
        Call<ItemsResponse> call = api.fetchItemsByTag("android.com.meldara.arashi", tabKey, selectedCategoryNames(), selectedCategoryIds(),
                String.valueOf(page));
        call.enqueue(new Callback<ItemsResponse>() {
            @Override
            public void onResponse(Call<ItemsResponse> call, Response<ItemsResponse> response) {
                if (getActivity() == null) {
                    // A reply that comes after the screen is gone is dropped.
                    return;
                }
                ItemsResponse res = response.body();
                if (res == null) {
                    // An error status has no body, so it is handled as a failed request.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // Clearing happens before the status check, so a reload that finds no items leaves
                // the grid empty.
                if (refreshing) {
                    adapter.clear();
                    refreshing = false;
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                Log.d("MATOME", res.getStatus());
                // A no-item reply leaves page and canLoadMore unchanged; after a loadMore request
                // the flag stays false, so scrolling stops asking.
                if (res.getStatus().equals("no_item")) {
                    Toast.makeText(getActivity(), "記事は見つかりませんでした", Toast.LENGTH_SHORT).show();
                } else {
                    List<ItemData> items = res.getItems();
                    adapter.addItems(items);

                    // After a reload's page 0 reply, page is 1 and the next scroll to the end asks
                    // for page 1.
                    page++;
                    // getLastItems returns a Boolean that is unboxed here, so every item reply
                    // must include the flag.
                    lastPage = res.getLastItems();

                    canLoadMore = true;
                    if (lastPage) {
                        canLoadMore = false;
                    }
                }
            }

            @Override
            public void onFailure(Call<ItemsResponse> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                Log.d("MATOME", "Failed to request");
                // A failed reload can be pulled again, and a failed page is asked for again on the
                // next scroll.
                if (refreshing) {
                    refreshing = false;
                } else {
                    canLoadMore = true;
                }
                // The spinner is stopped on both paths; the adapter keeps its rows because it is
                // cleared only on success.
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getActivity(), "通信に失敗しました", Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void loadMore() {
        Log.d("MATOME", "additionalReading");
        // page counts replied pages from 0, so scrolling fetches pages up to 14 and nothing once
        // page reaches 15. Clearing canLoadMore before the request keeps further onScroll calls
        // from sending duplicates while it is in flight.
        if (page < 15 && canLoadMore) {
            Log.d("MATOME", "additionalReading-downloadItems");
            canLoadMore = false;
            downloadItems();
        }
    }

    private void reload() {
        // page and refreshing are set before downloadItems, which reads page at once while its
        // callback reads refreshing later.
        if (!refreshing) {
            page = 0;
            refreshing = true;
            downloadItems();
        }
    }

    private BroadcastReceiver initReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("MATOME", "PhotoGridFragment : initializeTableViewData");
            // Only raises the flag; the fetch waits for the next onCreateView.
            initialLoad = true;
        }
    };

    /**
     * Joins, with "|", the category names of members whose state is 1, in AppSettings.memberNames
     * order, and reads the application object on every pass. i keeps separators between entries,
     * so A and C give "nameA|nameC".
     */
    private String selectedCategoryNames() {
        String categoriesString = "";

        int i = 0;
        for (String key : AppSettings.memberNames) {
            AppSettings settings = (AppSettings) getActivity().getApplication();
            if (settings.memberStates.get(key) == 1) {
                if (i != 0) {
                    categoriesString += "|";
                }
                String c = AppSettings.categoryNames.get(key);
                categoriesString += c;
                ++i;
            }
        }

        return categoriesString;
    }

    /**
     * Like the names join, but members with an empty id are skipped before the state check.
     * Selected A "10", B "" and C "30" give "10|30".
     */
    private String selectedCategoryIds() {
        String categoriesString = "";

        int i = 0;
        for (String key : AppSettings.memberNames) {
            AppSettings settings = (AppSettings) getActivity().getApplication();
            String c = AppSettings.categoryIds.get(key);
            if (c.isEmpty()) {
                continue;
            }
            if (settings.memberStates.get(key) == 1) {
                if (i != 0) {
                    categoriesString += "|";
                }
                categoriesString += c;
                ++i;
            }
        }

        return categoriesString;
    }

}
