/*
 * Shows one page in a WebView, with the URL taken from the "URL" argument, and a back button that
 * finishes the activity. The WebViewClient lets the first navigation it is asked about load in
 * place and hands every later one to an external app; the firstPageLoaded flag that tracks this is
 * cleared in onResume, so the rule restarts each time the screen comes back. Pause and resume are
 * passed on to the WebView.
 */
package com.meldara;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.meldara.arashi.R;

public class WebFragment extends Fragment {
    WebView webView;
    private boolean firstPageLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rtn = inflater.inflate(R.layout.fragment_info, container, false);

        webView = (WebView)rtn.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 最初のページ以降の遷移は外部ブラウザで開く
                if (firstPageLoaded) {
                    Context context = view.getContext();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // 開けるアプリがなければ何もしない
                    }
                    // Returning true stops the WebView from loading the URL even when no app could
                    // open it, so the tap then does nothing.
                    return true;
                }

                firstPageLoaded = true;

                return false;
            }
        });

        // Mixed content modes only exist from Lollipop on. Compatibility mode blocks insecure
        // scripts on secure pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.setWebChromeClient(new WebChromeClient());
        }

        // The fragment must be created with an arguments bundle holding "URL"; without a bundle
        // getArguments returns null and this throws.
        String url = getArguments().getString("URL");
        // WebViewで開く
        webView.loadUrl(url);

        // 「戻る」ボタン
        ((Button) rtn.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 画面を閉じる
                WebFragment.this.getActivity().finish();
            }
        });

        return rtn;
    }

    @Override
    public void onPause() {
        this.webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset so that after coming back from the external app the next navigation loads in the
        // WebView again.
        this.firstPageLoaded = false;
        this.webView.onResume();
    }
}
