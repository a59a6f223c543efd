/*
 * For "webView" it hides the system bars on KitKat and later and passes the serialized ITEM to
 * ItemWebFragment; otherwise it passes the URL extra to WebFragment, and both go into
 * R.id.container. Back sends the user to the home screen instead of finishing, and each restart
 * loads an interstitial ad, shown once received, unless the item's tab contains "youtube".
 */
package com.meldara;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.meldara.arashi.R;

import net.zucks.listener.AdInterstitialListener;
import net.zucks.view.AdInterstitial;

/**
 * Shows one item either in ItemWebFragment or in WebFragment, as picked by the "WEB_TYPE" extra.
 */
public class WebActivity extends AppCompatActivity {
    private AdInterstitial interstitialAd;
    /**
     * Set only in onCreate, for webView items whose tab contains "youtube"; while true, onRestart
     * loads no ad.
     */
    private boolean isVideoPage = false;


    private void loadInterstitialAd() {
        // The ad is shown as soon as it is received, so loading is also the request to display it.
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

            @Override
            public void onShowFailure(Exception e) {
                // Each failed show starts a new load, whose onReceiveAd tries to show again.
                interstitialAd.load();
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
        interstitialAd.load();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        getSupportActionBar().hide();

        Intent it = getIntent();
        String type = it.getStringExtra("WEB_TYPE");

        // WEB_TYPE must be present; a null extra throws here.
        if (type.contentEquals("webView")) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                View decorView = getWindow().getDecorView();
                // Hide the status and navigation bars.
                int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(uiOptions);
            }

            ItemWebFragment fragment = new ItemWebFragment();
            Bundle args = new Bundle();
            // The item is put into the fragment's arguments under the same "ITEM" key.
            ItemData data = (ItemData)it.getSerializableExtra("ITEM");
            args.putSerializable("ITEM", data);
            if(data.getTab().contains("youtube")){
                isVideoPage = true;
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
        else {
            WebFragment fragment = new WebFragment();
            Bundle args = new Bundle();
            args.putString("URL", it.getStringExtra("URL"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back opens the home screen in a new task, which leaves this activity in the back stack
        // rather than closing it; other keys return false without being handled.
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            ret = true;

        }

        return ret;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only after the activity was stopped, so ads appear when the user comes
        // back, not when the page first opens.
        if(!isVideoPage) {
            loadInterstitialAd();
        }
        Log.d("MATOME", "onRestart!");
    }
}
