/*
 * Shows one tab's items as a paged list, fetched through Retrofit and fed into an ItemListAdapter.
 * onCreate builds the API client and adapter and registers a local-broadcast receiver.
 * onCreateView wires up the list, an optional newest/popular segmented header, a footer and
 * pull-to-refresh, and starts the first load while reloadNeeded is set. reload resets page to 0
 * and sets loading, so the next successful reply clears the adapter before adding rows.
 * downloadItems picks one of three endpoints by tab and segment; its callback appends items,
 * advances page and shows or hides the footer from the reply's last-items flag.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.meldara.arashi.R;

import java.io.IOException;
import java.util.List;

import net.zucks.view.AdBanner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ItemListFragment extends Fragment {

    /**
     * Retrofit client built in onCreate; every item fetch and click report goes through it.
     */
    private ApiService api;

    /**
     * Read from the fragment arguments in onCreateView. "tvprogram" removes the header, switches
     * to the region endpoint and skips click reports, and any value containing "youtube" hides the
     * ad.
     */
    private String tabKey = "";

    private SwipeRefreshLayout swipeRefresh;
    private FrameLayout mainFrame;

    private ListView listView;

    private View footerView;

    private ItemListAdapter adapter;

    private AdBanner adBanner;

    /**
     * Zero-based page sent with the next request. reload sets it to 0 and each item reply
     * increments it, so the footer button asks for the page after the last one shown.
     */
    private int page = 0;

    /**
     * Copied from the reply's last-items flag; here it only decides whether the footer is shown.
     */
    private boolean lastPage = false;

    /**
     * True at first and set again by initReceiver; onCreateView fetches only while it is set, so a
     * broadcast makes the next view creation reload from page 0.
     */
    private boolean reloadNeeded = true;

    /**
     * True from reload until a reply or failure arrives. It makes reload ignore repeated calls and
     * tells onResponse to clear the old rows first.
     */
    private boolean loading = false;
    /**
     * 0 for newest, 1 for popular. It picks the endpoint in downloadItems and the code sent by
     * reportClick, and it survives view recreation so the radio group can be restored from it.
     */
    private int segment = 0;

    /**
     * Application object cast to AppSettings; it supplies the TV region and the per-member
     * selection states used to build every request.
     */
    private AppSettings settings;

    /*
     * Lifecycles
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register for the particular broadcast based on ACTION string
        IntentFilter filter = new IntentFilter("initializeTableViewData");
        // Paired with unregisterReceiver in onDestroy, so the receiver lives as long as the
        // fragment rather than its view.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(initReceiver, filter);

        // The Gson converter maps each JSON reply onto ItemsResponse.
        api = new Retrofit.Builder()
                .baseUrl("http://203.0.113.1")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        adapter = new ItemListAdapter(this.getActivity());

        settings = ((AppSettings)this.getActivity().getApplication());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        // getString returns null when "tabKey" is absent, and the contentEquals call below would
        // then throw, so the arguments must carry it.
        tabKey = getArguments().getString("tabKey");

        adapter.setTab(tabKey);

        listView = (ListView) view.findViewById(R.id.listview);

        if (tabKey.contentEquals("tvprogram")) {
            // TV番組ではヘッダーを付けない
        } else {
            View headerView;
            headerView = View.inflate(getActivity(), R.layout.fragment_item_list_segmented, null);

            // Added as not selectable; it takes list position 0, which is why the click handler
            // shifts positions by one.
            listView.addHeaderView(headerView, null, false);
            Log.d("MATOME", "Segmented");

            final RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.segmented_control);
            // The saved segment is checked before the listener is attached, so restoring the
            // selection does not trigger a reload.
            radioGroup.check(segment == 0 ?  R.id.segmented_btn1 : R.id.segmented_btn2);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton checkedBtn = (RadioButton) group.findViewById(checkedId);
                    // Only a button labelled with the newest label yields 0; any other checked
                    // button yields 1.
                    segment = checkedBtn.getText().equals("最新") ? 0 : 1;

                    reload();
                }
            });


        }

        // The footer holds the ad banner and a next-page button; onResponse hides it once the
        // reply marks the last items.
        footerView = View.inflate(this.getActivity(), R.layout.fragment_item_list_footer, null);
        listView.addFooterView(footerView, null, false);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (tabKey.contentEquals("tvprogram")) {
                    // TV番組にはヘッダーがない
                } else {
                    if (position == 0) {
                        // ヘッダーの場合はなにもしない
                        return;
                    }

                    // ヘッダーが挟まれるのでposition-1に
                    position -= 1;
                }
                Context context = getContext();

                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("WEB_TYPE", "webView");
                // Index into the adapter after the header shift; with the header, tapping list row
                // 3 reads adapter item 2.
                ItemData data = adapter.getItemAt(position);
                intent.putExtra("ITEM", data);
                context.startActivity(intent);
                if (!tabKey.contentEquals("tvprogram")) {
                    // Only the clicked item's id is sent, with a code chosen by the current
                    // segment.
                    reportClick(data.getId());
                }
            }
        });



        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // A view recreated without a pending broadcast keeps the adapter's existing rows instead
        // of fetching again.
        if (reloadNeeded) {
            reload();
            reloadNeeded = false;
        }

        // ZucksAdsのバナー表示
        Boolean hideAd = false;
        if (tabKey.contains("youtube")) {
            hideAd = true;
        }
        adBanner = (AdBanner)view.findViewById(R.id.rectangle_ad_footer_ad);
        if (hideAd) {
            // INVISIBLE hides the banner but keeps its space in the footer layout.
            adBanner.setVisibility(View.INVISIBLE);
        } else {
            adBanner.load();
        }

        Button reloadButton = (Button)view.findViewById(R.id.rectangle_ad_footer_btn);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches the current page without resetting it; loading is false here, so the
                // rows are appended below the existing ones.
                downloadItems();
            }
        });

        mainFrame = (FrameLayout)view.findViewById(R.id.main);

        return view;
    }

    @Override
    public void onPause() {
        // Stops the spinner when leaving; a reply that arrives later still updates the adapter
        // while the activity is attached.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

        if (adapter.nativeAd != null) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter.nativeAd != null) {
        }
        // Redraws the rows so item state changed elsewhere shows on return.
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

    /*
     * Privates
     */

    private void downloadItems() {
        final String TAG = "ContentValues";
        Log.d(TAG, "downloadItems" + String.valueOf(page));

        // TV tab: fetch by region. Other tabs: sorted by popular when segment is 1, otherwise
        // newest by tag. All three send the same category names and ids and the page as a string.
        Call<ItemsResponse> call = null;
        if (tabKey.contentEquals("tvprogram")) {

            int areaId;
            // An unset region maps to area id 0. Any other region must be a key of
            // AppSettings.areaIds, because the lookup result is unboxed to int.
            if (settings.tvRegion.contentEquals("未設定")) {
                areaId = 0;
            } else {
                areaId = AppSettings.areaIds.get(settings.tvRegion);
            }

            call = api.fetchItemsByRegion("android.com.meldara.arashi", tabKey, selectedCategoryNames(), selectedCategoryIds(),
                    String.valueOf(page), String.valueOf(areaId));
        } else {
            if (segment == 1) {
                // 人気の場合
                call = api.fetchItemsSorted("android.com.meldara.arashi", tabKey, selectedCategoryNames(), selectedCategoryIds(),
                        String.valueOf(page), "popular");
            } else {
                // 新着
                call = api.fetchItemsByTag("android.com.meldara.arashi", tabKey, selectedCategoryNames(), selectedCategoryIds(),
                        String.valueOf(page));
            }
        }

        call.enqueue(new Callback<ItemsResponse>() {
            @Override
            public void onResponse(Call<ItemsResponse> call, Response<ItemsResponse> response) {
                if (getActivity() == null) {
                    // 画面を離れた後の応答は捨てる
                    return;
                }
                ItemsResponse res = response.body();
                if (res == null) {
                    // エラーステータスには本文がないので、通信失敗として扱う
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // True only when the reply answers a reload, so old rows are dropped and page 0 is
                // added fresh; footer-button replies are appended. Clearing happens before the
                // status check, so a reload that finds no items leaves the list empty.
                if (loading) {
                    adapter.clear();
                    loading = false;
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                Log.d("MATOME", res.getStatus());
                // A no-item reply leaves page and the footer unchanged.
                if (res.getStatus().equals("no_item")) {
                    if ((tabKey.contentEquals("tvprogram") && settings.tvRegion.contentEquals("未設定"))) {
                        // 地域未設定のテレビ番組ではトーストを出さない
                    } else {
                        Toast.makeText(getActivity(), "記事は見つかりませんでした", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<ItemData> items = res.getItems();
                    if (tabKey.contentEquals("tvprogram")) {
                        // TV items are marked with their tab, and their "|" tag separators become
                        // spaces; for example, "a|b|c" turns into "a b c".
                        for (int i = 0 ; i < items.size() ; ++i) {
                            items.get(i).setTab("tvprogram");
                            // TVデータの場合、ここでtagを整理する
                            String tagStr = items.get(i).getTag();

                            // 区切り文字"|"を空白に置き換える
                            tagStr = tagStr.replace("|", " ");
                            items.get(i).setTag(tagStr);
                        }
                    }

                    // 一般的な記事
                    adapter.addItems(items);

                    // After a reload's page 0 reply, page becomes 1, so the footer button next
                    // asks for page 1.
                    page++;
                    // getLastItems returns a Boolean that is unboxed here, so every item reply
                    // must include the flag.
                    lastPage = res.getLastItems();

                    if (lastPage) {
                        footerView.setVisibility(View.GONE);
                    } else {
                        footerView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<ItemsResponse> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                Log.d("MATOME", "Failed to request");
                // 次の再読み込みができるように戻す
                loading = false;
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getActivity(), "通信に失敗しました", Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void reportClick(String id) {
        Call<Object> call = null;
        // Popular sends code "3" and newest sends "1".
        if (segment == 1) {
            // 人気の場合
            call = api.sendItemLog("android.com.meldara.arashi", "arashi", id, "3");
        } else {
            // 新着
            call = api.sendItemLog("android.com.meldara.arashi", "arashi", id, "1");
        }
        // Both reply and failure are ignored; the report never affects the screen.
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {}

            @Override
            public void onFailure(Call<Object> call, Throwable t) {}
        });
    }

    /**
     * page and loading are set before downloadItems, which reads page at once while its callback
     * reads loading later.
     */
    private void reload() {
        if (!loading) {
            page = 0;
            loading = true;
            downloadItems();
        }
    }

    /**
     * Only raises the flag; no fetch happens until the next onCreateView.
     */
    private BroadcastReceiver initReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("MATOME", "ItemListFragment : initializeTableViewData");
            reloadNeeded = true;
        }
    };

    /**
     * Joins, with "|", the category names of members whose state is 1, in AppSettings.memberNames
     * order; i counts the appended entries so separators fall only between them. Members A and C
     * selected give "nameA|nameC"; none selected gives "".
     */
    private String selectedCategoryNames() {
        String categoriesString = "";

        int i = 0;
        for (String key : AppSettings.memberNames) {
            // The state is unboxed for the comparison, so every member name needs an entry in
            // memberStates.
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
     * The same join over category ids, except that members with an empty id are skipped before the
     * state check and add neither an id nor a separator. Selected A "10", B "" and C "30" give
     * "10|30".
     */
    private String selectedCategoryIds() {
        String categoriesString = "";

        int i = 0;
        for (String key : AppSettings.memberNames) {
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
