/*
 * Lists every key of AppSettings.areaIds as a plain text row and, on a tap, stores the chosen key
 * in the application's tvRegion field and in the "tvRegion" preferences file, sends the local
 * "initializeTableViewData" broadcast and closes. The keys are copied into a list once in
 * onCreate, and the click handler indexes that same list.
 */
package com.meldara;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * TV region picker: a tap stores the region and closes the screen.
 */
public class ListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("テレビ地域設定");

        final List<String> regions = new ArrayList<>(AppSettings.areaIds.keySet());
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, regions));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppSettings settings = (AppSettings) getApplication();
                // position indexes the list the adapter was built from, so the stored region is
                // always the tapped row's text.
                settings.tvRegion = regions.get(position);

                SharedPreferences.Editor editor = getSharedPreferences("tvRegion", MODE_PRIVATE).edit();
                editor.putString("tvRegion", settings.tvRegion);
                // apply writes to disk without blocking the click; settings.tvRegion already holds
                // the new value in memory.
                editor.apply();

                // 一覧を次の表示で読み直させる
                LocalBroadcastManager.getInstance(ListActivity.this).sendBroadcast(new Intent("initializeTableViewData"));
                finish();
            }
        });
        setContentView(listView);
    }
}
