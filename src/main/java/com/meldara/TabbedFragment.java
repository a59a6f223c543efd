/*
 * Inflates a layout holding a FragmentTabHost, wires it to this fragment's child fragment manager
 * and registers six sub-tabs in a fixed order. Each sub-tab's tag and its "tabKey" argument are
 * the same string, so the child fragment can read which list it shows, and the tab can be found by
 * that key in the child manager.
 */
package com.meldara;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldara.arashi.R;

/**
 * The items tab: one sub-tab per list kind, each an ItemListFragment or PhotoGridFragment given
 * its "tabKey".
 */
public class TabbedFragment extends Fragment {

    /**
     * The tab host creates fragmentClass with args when the tab is first shown, so the key reaches
     * the fragment as its argument.
     */
    private void addTab(FragmentTabHost tabHost, String tabKey, String title, Class<?> fragmentClass) {
        Bundle args = new Bundle();
        args.putString("tabKey", tabKey);
        tabHost.addTab(tabHost.newTabSpec(tabKey).setIndicator(title), fragmentClass, args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabbed, container, false);

        FragmentTabHost tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // setup must run before any addTab; the child manager keeps the sub-tab fragments nested
        // here, where the tests look them up by key.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.tab_container);

        // Order here is the order of the tab bar.
        addTab(tabHost, "blog", "ブログ", ItemListFragment.class);
        addTab(tabHost, "never", "まとめ", ItemListFragment.class);
        addTab(tabHost, "twitter", "Twitter", ItemListFragment.class);
        addTab(tabHost, "youtube", "動画", ItemListFragment.class);
        addTab(tabHost, "photo", "画像", PhotoGridFragment.class);
        addTab(tabHost, "tvprogram", "TV", ItemListFragment.class);

        return view;
    }
}
