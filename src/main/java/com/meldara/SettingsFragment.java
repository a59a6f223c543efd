/*
 * Shows the settings screen, where each row opens something: web pages in WebActivity with the
 * infoView type and a fixed page address, the app's store listing, or ListActivity for choosing a
 * TV region. The chosen region comes from AppSettings and is shown again on each resume, so a
 * choice made in ListActivity appears on return. The region rows stay visible because the theme is
 * fixed to matome.
 */
package com.meldara;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldara.arashi.R;

public class SettingsFragment extends Fragment {

    private AppSettings settings;
    /**
     * Set in onCreateView and read in onResume, which the fragment lifecycle always calls after
     * it.
     */
    TextView regionValue;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The Application object, cast to AppSettings, supplies tvRegion.
        settings = (AppSettings)getActivity().getApplication();

        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // Opens the app list page inside WebActivity.
        view.findViewById(R.id.applist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = SettingsFragment.this.getContext();
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("WEB_TYPE", "infoView");
                intent.putExtra("URL", "http://www.appmaker.example/apps/arashi_app_list_mt.html");
                context.startActivity(intent);
            }
        });

        // Opens ListActivity; the region picked there shows through onResume on return.
        view.findViewById(R.id.tvregion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(context, ListActivity.class);
                context.startActivity(intent);
            }
        });

        regionValue = (TextView) view.findViewById(R.id.tvregion_value);

        String theme = "matome";

        // Any other theme hides the region row, its section header and both separators.
        if (! theme.contentEquals("matome")) {
            view.findViewById(R.id.tvregion_section_separator).setVisibility(View.GONE);
            view.findViewById(R.id.tvregion_section).setVisibility(View.GONE);
            view.findViewById(R.id.tvregion_separator).setVisibility(View.GONE);
            view.findViewById(R.id.tvregion).setVisibility(View.GONE);
        }

        view.findViewById(R.id.review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing for this package through the market scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + "com.meldara.arashi"));
                startActivity(intent);
            }
        });

        // Opens the update notes page inside WebActivity.
        view.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = SettingsFragment.this.getContext();
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("WEB_TYPE", "infoView");
                intent.putExtra("URL", "http://www.appmaker.example/apps/arashi_update_mt.html");
                context.startActivity(intent);
            }
        });

        // Opens the how-to page inside WebActivity.
        view.findViewById(R.id.howto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = SettingsFragment.this.getContext();
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("WEB_TYPE", "infoView");
                intent.putExtra("URL", "http://www.appmaker.example/apps/arashi_howto_mt.html");
                context.startActivity(intent);
            }
        });

        // Opens the licence agreement page inside WebActivity.
        view.findViewById(R.id.eula).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = SettingsFragment.this.getContext();
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("WEB_TYPE", "infoView");
                intent.putExtra("URL", "http://www.appmaker.example/apps/eula_a.html");
                context.startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads tvRegion again on every resume, so the label tracks changes made on other screens.
        regionValue.setText(settings.tvRegion);
    }
}
