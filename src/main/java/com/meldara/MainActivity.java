/*
 * Hosts five tabs in a FragmentTabHost and, before building them, copies saved preferences into
 * the AppSettings application object: member states, a JSON array of search words and a TV region.
 * Each start checks whether a review prompt is due, using one string in the "appReviewCount"
 * preferences that holds either a due time in "yyyy-MM-dd HH:mm:ss" form or the marker "no_more".
 * ReviewDialog writes that string and checkReviewPrompt reads it, so both must keep the same key
 * and format. When the application reports RETURNED_TO_FOREGROUND, start also loads an
 * interstitial ad, which is shown once it is received.
 */
package com.meldara;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.meldara.arashi.R;

import net.zucks.listener.AdInterstitialListener;
import net.zucks.view.AdInterstitial;

import org.json.JSONArray;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class MainActivity extends AppCompatActivity {
    private AdInterstitial interstitialAd;
    /**
     * A DialogFragment may be re-created by the framework, which needs a public static class with
     * a no-argument constructor.
     */
    public static class ReviewDialog extends DialogFragment {

        /**
         * Stores either "no_more" or a due timestamp under the key checkReviewPrompt reads; apply
         * writes the change in the background.
         */
        private void saveReviewCount(String date){
            SharedPreferences pref = getActivity().getSharedPreferences("appReviewCount", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("appReviewCount", date);
            editor.apply();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("レビューのお願い")
                    .setMessage("当アプリをご利用いただきありがとうございます。\n引き続き無料アプリとして機能改善・アップデートを重ねていくため、★５で応援頂けると助かります！")
                    .setPositiveButton("応援する", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {

                            // Prompts are stopped before the store is opened, so they end even
                            // when no store app can handle the intent.
                            saveReviewCount("no_more");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + "com.meldara.arashi"));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // No store app on this device: nothing opens.
                            }
                        }
                    })
                    .setNeutralButton("あとで",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Postpones the next prompt by two days; the pattern must match the
                            // parser in checkReviewPrompt.
                            LocalDateTime date = LocalDateTime.now().plusDays(2L);
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                            String dateStr = date.format(formatter);
                            saveReviewCount(dateStr);
                        }
                    })
                    .setNegativeButton("絶対にしない",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveReviewCount("no_more");
                        }
                    })
                    .create();
        }
    }
    /**
     * Builds a tab indicator: the icon centred inside a vertical LinearLayout.
     */
    private LinearLayout createTabIcon(int iconId){
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        ImageView img = new ImageView(this);
        img.setImageResource(iconId);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        layout.addView(img);
        return layout;
    }

    private void loadInterstitialAd() {
        // The listener shows the ad as soon as it arrives, so starting a load is also the request
        // to display it.
        interstitialAd = new AdInterstitial(this, getString(R.string.interstitial_ad_unit_id), new AdInterstitialListener() {
            @Override
            public void onReceiveAd() {

                if(interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onLoadFailure(Exception e) {
                return;
            }

            @Override
            public void onShowAd() {
                return;
            }

            // Each call to loadInterstitialAd creates a new listener, so this flag and its single
            // retry start fresh with each call.
            private boolean reloaded = false;

            @Override
            public void onShowFailure(Exception e) {
                // A failed show triggers one more load, and its onReceiveAd tries to show again;
                // a second failure ends there.
                if (!reloaded) {
                    reloaded = true;
                    interstitialAd.load();
                }
            }

            @Override
            public void onTapAd() {
                return;
            }

            @Override
            public void onCloseAd() {

            }

            @Override
            public void onCancelDisplayRate() {

            }


        });
        // Only starts loading; the ad is displayed later from onReceiveAd.
        interstitialAd.load();
    }

    /**
     * Runs in onCreate before the tabs are added, so tab fragments see the restored values. For
     * each member name, the int saved under that name in the "担当" preferences replaces the default
     * already held in memberStates; when nothing is saved, the default is kept.
     */
    private void restoreSettings(){
        AppSettings app = (AppSettings)getApplication();
        SharedPreferences settings = getSharedPreferences("担当", MODE_PRIVATE);
        for (int i=0;i<AppSettings.memberNames.length;i++){
            String siteName = AppSettings.memberNames[i];
            // Every name in memberNames must already have an entry in memberStates, because the
            // stored Integer is unboxed to int here.
            int defaultState = app.memberStates.get(siteName);
            int state = settings.getInt(siteName, defaultState);
            app.memberStates.put(siteName,state);
        }

        // Cleared first so the list holds only the saved words; when the stored string is not a
        // valid JSON array, the error is logged and the list stays empty.
        app.searchWords.clear();
        SharedPreferences setting = getSharedPreferences("searchWords", MODE_PRIVATE);
        String words = setting.getString("searchWords","");
        // An empty string means no words have been saved.
        if(!words.equals("")){
            try{
                final JSONArray jsonRoot = new JSONArray(words);
                for(int i =0; i < jsonRoot.length(); ++i) {
                    app.searchWords.add(jsonRoot.getString(i));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        SharedPreferences tvregion = getSharedPreferences("tvRegion", MODE_PRIVATE);
        // The current value is the default, so it stays unchanged when nothing is saved.
        app.tvRegion = tvregion.getString("tvRegion",app.tvRegion);
    }

    /**
     * On first run no value is stored, so a due time one day ahead is saved and then parsed below,
     * which delays the first prompt by a day. After "あとで" the stored time is two days ahead, and
     * until it passes isAfter is false and nothing is shown.
     */
    private void checkReviewPrompt(){

        SharedPreferences s = getSharedPreferences("appReviewCount", MODE_PRIVATE);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String dateStr = s.getString("appReviewCount","none");
        if(dateStr.contentEquals("none")){
            LocalDateTime date = LocalDateTime.now().plusDays(1L);
            dateStr =  date.format(formatter);

            SharedPreferences.Editor editor = s.edit();
            editor.putString("appReviewCount", dateStr);
            editor.apply();
        }
        else if(dateStr.contentEquals("no_more")){
            return;
        }

        // Any stored string other than "no_more" must match the pattern, or parse throws.
        LocalDateTime lastDate = LocalDateTime.parse(dateStr,formatter);
        // The prompt appears only when this check passes; "no_more" never reaches it.
        // A prompt that is still open (kept across rotation or a return) is not shown twice.
        if(LocalDateTime.now().isAfter(lastDate) && getSupportFragmentManager().findFragmentByTag("test") == null){
            DialogFragment dialog = new ReviewDialog();
            dialog.show(getSupportFragmentManager(),"test");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        restoreSettings();

        // setup must run before addTab; each tab's fragment is placed in R.id.container.
        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.container);

        TabHost.TabSpec spec1 = tabHost.newTabSpec("tab1");
        spec1.setIndicator(createTabIcon(R.drawable.tab_item));
        tabHost.addTab(spec1, TabbedFragment.class, null);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("tab2");
        spec2.setIndicator(createTabIcon(R.drawable.tab_filter));
        tabHost.addTab(spec2, FilterListFragment.class, null);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("tab3");
        spec3.setIndicator(createTabIcon(R.drawable.tab_search));
        tabHost.addTab(spec3, SearchFragment.class, null);

        TabHost.TabSpec spec4 = tabHost.newTabSpec("tab4");
        spec4.setIndicator(createTabIcon(R.drawable.tab_bookmark));
        tabHost.addTab(spec4, BookmarkListFragment.class, null);

        TabHost.TabSpec spec5 = tabHost.newTabSpec("tab5");
        spec5.setIndicator(createTabIcon(R.drawable.tab_setting));
        tabHost.addTab(spec5, SettingsFragment.class, null);

        // The tab tagged "tab1", which holds TabbedFragment, is selected first.
        tabHost.setCurrentTabByTag("tab1");

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every start, including returns from other activities, so a due prompt
        // can appear at those times as well.
        checkReviewPrompt();
        if(((AppSettings)getApplication()).getAppState()== AppSettings.AppState.RETURNED_TO_FOREGROUND) {
            loadInterstitialAd();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
