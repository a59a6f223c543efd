/*
 * Hosts the member filter list with buttons that switch every member on or off. Single switches
 * are handled by FilterAdapter; setAllEnabled does the same work for all members at once, writing
 * memberStates and the "担当" preferences, broadcasting initializeTableViewData once, and redrawing
 * the list. Tapping a row whose member has a link opens that link in WebActivity.
 */
package com.meldara;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meldara.arashi.R;

public class FilterListFragment extends Fragment {

    private FilterAdapter adapter;
    private ListView listView;
    private AppSettings settings;

    /**
     * All names go through one editor and one apply, so the store is written once and listeners
     * get a single broadcast instead of one per member.
     */
    private void setAllEnabled(Boolean state) {
        SharedPreferences pref = getActivity().getSharedPreferences("担当", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        for (int i = 0; i < AppSettings.memberNames.length; i++) {
            String name = AppSettings.memberNames[i];
            settings.memberStates.put(name, state ? 1 : 0);
            editor.putInt(name, state ? 1 : 0);
        }

        editor.apply();
        LocalBroadcastManager.getInstance(FilterListFragment.this.getActivity()).sendBroadcast(new Intent("initializeTableViewData"));

        // The switches are drawn from memberStates, so the list must be redrawn to show the new
        // values.
        adapter.refresh();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned here rather than in onCreate; the buttons that call setAllEnabled only exist
        // after this method runs, so settings is set before any use.
        settings = ((AppSettings) getActivity().getApplication());
        View rtn = inflater.inflate(R.layout.fragment_filter_list, container, false);

        // ヘッダー部分の作成
        TextView headerView = (TextView) rtn.findViewById(R.id.title);
        headerView.setText("担当設定");

        // ListViewに設定
        listView = (ListView) rtn.findViewById(R.id.listview);
        adapter = new FilterAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = AppSettings.memberNames[position];
                String link = AppSettings.memberLinks.get(name);
                Log.d("MATOME", "Link=" + link);
                // FilterAdapter already disables rows without a link; this check repeats that rule
                // so an empty link never starts WebActivity.
                if (link.length() > 0) {
                    Context context = FilterListFragment.this.getContext();
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("WEB_TYPE", "webView");
                    ItemData item = new ItemData();
                    // The item is built on the spot with only tab and URL set, tagged "filter".
                    item.setTab("filter");
                    item.setUrl(link);
                    intent.putExtra("ITEM", item);
                    context.startActivity(intent);
                }
            }
        });

        // 「すべてON」ボタンの作成
        Button onButton = (Button) rtn.findViewById(R.id.onbtn);
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllEnabled(true);
            }
        });

        // 「すべてOFF」ボタンの作成
        Button offButton = (Button) rtn.findViewById(R.id.offbtn);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllEnabled(false);
            }
        });

        return rtn;
    }
}
