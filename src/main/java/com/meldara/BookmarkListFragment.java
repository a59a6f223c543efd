/*
 * Shows the saved bookmark list and lets the user open or delete entries. Each time the fragment
 * resumes, refreshBookmarks reloads the stored list into the adapter; when the store is empty it
 * falls back to the app's official bookmarks and saves them. A click either removes the row and
 * writes the shortened list back to storage, or opens WebActivity with the clicked item, depending
 * on the editMode flag that the edit button toggles.
 */
package com.meldara;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meldara.arashi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookmarkListFragment extends Fragment {
    private ItemAdapter adapter;
    private ListView listView;
    private Button editButton;
    private TextView titleView;
    /**
     * Decides what a list click does; enterEditMode and exitEditMode keep it in step with the
     * adapter and the button label.
     */
    private boolean editMode = false;
    private AppSettings settings;

    /**
     * Clears the adapter first, so items are not doubled when onResume runs again, then fills it
     * from storage.
     */
    private void refreshBookmarks() {
        adapter.clear();
        List<ItemData> aryItems = (List<ItemData>) AppUtils.loadBookmarks(getContext());

        // A missing or empty store both fall back to the defaults, so deleting every bookmark
        // brings the official set back on the next resume if the saved empty list loads back
        // empty.
        if (aryItems == null || aryItems.isEmpty()) {
            loadDefaultBookmarks();
        } else {
            adapter.addItems(aryItems);
            // A refresh that finds bookmarks therefore always starts in normal mode.
            exitEditMode();
        }
    }

    private void loadDefaultBookmarks() {
        // With no official bookmarks nothing is added, and the edit mode and button are left as
        // they were.
        if (!AppSettings.officialBookmarks.isEmpty()) {
            List<ItemData> aryItems = new ArrayList<>();
            for (Map.Entry<String, String> entry : AppSettings.officialBookmarks.entrySet()) {
                ItemData data = new ItemData();
                data.setTab("official");
                data.setTitle(entry.getKey());
                data.setUrl(entry.getValue());
                aryItems.add(data);
            }

            adapter.addItems(aryItems);
            exitEditMode();

            // Saving the defaults means later refreshes read them from storage instead of
            // rebuilding them.
            AppUtils.saveBookmarks(getActivity(), (Serializable) aryItems);
        }
    }

    private void enterEditMode() {
        editMode = true;
        editButton.setText("完了");
        editButton.setVisibility(View.VISIBLE);
        adapter.setEditMode(editMode);
        adapter.refresh();
    }

    private void exitEditMode() {
        editMode = false;
        editButton.setText("削除");
        editButton.setVisibility(View.VISIBLE);
        adapter.setEditMode(editMode);
        adapter.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ItemAdapter(this.getActivity());
        settings = ((AppSettings) getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rtn = inflater.inflate(R.layout.fragment_bookmark_list, container, false);
        listView = (ListView) rtn.findViewById(R.id.listview);
        editButton = (Button) rtn.findViewById(R.id.editbtn);
        titleView = (TextView) rtn.findViewById(R.id.title);

        // リストビューにアダプタを設定
        listView.setAdapter(adapter);

        // リストのクリックイベント
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode) {
                    // In edit mode a tap deletes at once, and the remaining items are saved right
                    // away, so the change survives even if the user leaves without pressing the
                    // done button.
                    adapter.removeItem(position);

                    List<ItemData> aryItems = adapter.getItems();

                    if (aryItems == null) {
                        aryItems = new ArrayList<>();
                    }

                    AppUtils.saveBookmarks(BookmarkListFragment.this.getActivity(), (Serializable) aryItems);
                } else {
                    Context context = BookmarkListFragment.this.getContext();
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("WEB_TYPE", "webView");
                    // 表示用アイテムを設定
                    intent.putExtra("ITEM", adapter.getItemAt(position));
                    context.startActivity(intent);
                }
            }
        });

        // 編集ボタンのクリックイベント
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (! editMode) {
                    enterEditMode();
                } else {
                    exitEditMode();
                }
            }
        });

        return rtn;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshBookmarks();
    }
}
