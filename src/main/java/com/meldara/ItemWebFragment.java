/*
 * Shows an item's page in a WebView, with toolbar buttons for back, forward, share, bookmark and
 * closing the activity, plus two ad banners. onCreateView wires everything: page-load callbacks
 * record the first and current URL and toggle the history buttons, and a request filter answers
 * matching URLs with empty responses. A long press saves the pressed image to the Pictures folder,
 * and a scroll gesture slides in the step-in view and reveals the second banner. The bookmark and
 * share handlers read the URLs the page callbacks record, and a bookmarked item with an id is
 * reported to the server. Items judged to be video hide both banners.
 */
package com.meldara;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.meldara.arashi.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zucks.view.AdBanner;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ItemWebFragment extends Fragment {

    /**
     * The item passed in under "ITEM". Its tab decides which buttons, ads and save messages apply,
     * and it is bookmarked as-is while the page is still at its first URL.
     */
    private ItemData item;
    private WebViewEx webView;
    private ProgressBar progressBar;
    private ApiService apiService;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private AdBanner adBanner;
    private AdBanner adBannerSecond;
    private View stepInView;
    private FrameLayout mainFrame;
    /**
     * URL of the first page to finish loading. It is set once and never reset, and it stays empty
     * until then.
     */
    private String firstUrl = "";
    /**
     * URL of the most recently finished page. Bookmark and share compare or use these two; before
     * any page finishes both are empty, so they match.
     */
    private String currentUrl = "";
    private ImageButton shareButton;
    /**
     * True from a touch-down until the first move that changes the scroll position, so the
     * slide-in animation starts at most once per gesture.
     */
    private boolean touchScrolling = false;
    /**
     * Vertical scroll offset recorded at touch-down, compared on each move.
     */
    private float scrollYAtTouch = 0f;
    // Picasso holds targets weakly, so the image being saved is kept here until it arrives.
    private PicassoImageTarget imageTarget;

    /**
     * Picasso target that writes a loaded image to the public Pictures directory as a JPEG, or
     * shows a refusal toast. The policy string is the item's tab and only picks which refusal
     * message appears.
     */
    private class PicassoImageTarget implements Target {

        private String policy;
        private Context context;

        public PicassoImageTarget(Context context, String policy) {
            this.policy = policy;
            this.context = context;
        }

        /**
         * Broadcasts a media-scan request for the new file so gallery apps list it without waiting
         * for a rescan.
         */
        private void scanFile(Context context, String picturePath) {
            Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScan.setData(Uri.fromFile(new File(picturePath)));
            context.sendBroadcast(mediaScan);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d("MATOME", bitmap.getWidth() + "x" + bitmap.getHeight());
            // Images of 10 px or less on either side are treated as blocked and not saved; e.g.
            // 800x10 goes to the refusal branch.
            if (10 < bitmap.getWidth() && 10 < bitmap.getHeight()) {
                String state = Environment.getExternalStorageState();
                // Writing happens only when external storage is mounted read-write; the read-only
                // state falls through with no message.
                if(state.equals(Environment.MEDIA_MOUNTED)){

                    // The file name is the result of this call with ".jpg" appended. It carries
                    // milliseconds, so two saves in the same second do not share a name.
                    String dateName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"));
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    String filePath = path.getAbsoluteFile() + "/" + dateName + ".jpg";
                    File file = new File(filePath);
                    try {
                        // createNewFile returns false when the file already exists; the stream
                        // below then overwrites it.
                        file.createNewFile();
                        FileOutputStream fileOutputStream;
                        fileOutputStream = new FileOutputStream(file);
                        // Quality 100 is the highest JPEG setting. The toast and media scan follow
                        // only once the stream is flushed and closed without an IOException.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        Toast.makeText(context, "アルバムに保存しました", Toast.LENGTH_SHORT).show();
                        scanFile(context, filePath);
                    } catch (IOException e) {
                        Log.e("IOException", e.getLocalizedMessage());
                        Toast.makeText(context, "アルバムに保存できませんでした", Toast.LENGTH_SHORT).show();
                    }
                } else if(state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
                    // 読み込みは出来るが、書き込みが出来ないことを示す記述
                }
            } else {
                // With tab "never" the refusal adds a hint to save from the image's link target;
                // every other tab gets the short message.
                if (policy.contentEquals("never")) {
                    Toast.makeText(context, "この画像は保存が禁止されています。画像リンク先からの保存をお試しください。", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "この画像は保存が禁止されています", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed load shows the same short refusal message as an undersized image.
            Toast.makeText(context, "この画像は保存が禁止されています", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Uses GONE; the second banner comes back only when the slide-in animation starts.
     */
    private void hideSecondAd() {
        adBannerSecond.setVisibility(View.GONE);
    }

    /**
     * Case-sensitive substring test of the title against the keywords; e.g. a title with "YouTube"
     * does not match "youtube", while one containing "PV" does.
     */
    private boolean isVideoContent(String title) {
        boolean isVideo = false;
        String[] videoKeywords = {"動画", "音あり", "MV", "PV", "youtube"};
        for (int i = 0; i < videoKeywords.length; i++) {
            if (title.contains(videoKeywords[i])) {
                isVideo = true;
                break;
            }
        }

        return isVideo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Retrofit client used only by sendLog, with Gson parsing the responses.
        apiService = new Retrofit.Builder()
                .baseUrl("http://203.0.113.10")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);

        View view = inflater.inflate(R.layout.fragment_web, container, false);

        // Precondition: the arguments bundle must hold a Serializable ItemData under "ITEM";
        // without arguments getArguments() returns null and this line throws.
        this.item = (ItemData) getArguments().getSerializable("ITEM");

        webView = (WebViewEx) view.findViewById(R.id.webview);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, HTTP content inside HTTPS pages is set to compatibility mode
            // instead of the stricter default.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setJavaScriptEnabled(true);

        // Because "arashi" does not contain "nogizaka", the first test is always true and
        // wide-viewport mode is enabled for every tab.
        if (!"arashi".contains("nogizaka") || (!item.getTab().contentEquals("filter"))) {
            webView.getSettings().setUseWideViewPort(true);
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        // Pinch zoom is enabled while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.setWebChromeClient(new WebChromeClient());
        }

        // The client callbacks use progressBar and the history buttons, which are assigned further
        // down in this method, so those assignments must stay in place before any page event
        // arrives.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Only the first finished page sets firstUrl, so it remains the reference for
                // "still on the original page" after later navigation.
                if (firstUrl.isEmpty()) {
                    firstUrl = url;
                }
                currentUrl = url;
                // Buttons are re-enabled from the history state after each load; onPageStarted
                // disables both so they cannot be tapped mid-load.
                backButton.setEnabled(webView.canGoBack());
                forwardButton.setEnabled(webView.canGoForward());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                backButton.setEnabled(false);
                forwardButton.setEnabled(false);
                // Each new page hides the second banner again, until the next scroll gesture
                // replays the slide-in.
                hideSecondAd();
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // From Lollipop on, this request-based overload filters. A response with null MIME
                // type, encoding and data gives the page an empty result instead of fetching the
                // resource.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri url = request.getUrl();
                    if (isAdUrl(url.toString())) {
                        Log.d("MATOME.LOLLIPOP", "Ad URL: " + url.toString());
                        return new WebResourceResponse(null, null, null);
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Before Lollipop only this string overload is called. On later versions the super
                // call above passes the URL on to this overload, so the version check keeps each
                // URL from being filtered twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (isAdUrl(url)) {
                        Log.d("MATOME.KITKAT", "Ad URL: " + url);
                        return new WebResourceResponse(null, null, null);
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }
        });

        webView.setTouchEventCallback(new WebViewEx.TouchEventCallback() {
            @Override
            public void onAction(int inputEvent) {
                // Down arms the gesture and hides the second banner, with INVISIBLE keeping its
                // space. The first move whose scroll offset differs from the recorded one disarms
                // it and starts the animation. A move with no scroll change, such as a tap, leaves
                // it armed.
                switch (inputEvent) {
                    case MotionEvent.ACTION_DOWN:
                        touchScrolling = true;
                        scrollYAtTouch = webView.getScrollY();
                        adBannerSecond.setVisibility(View.INVISIBLE);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (touchScrolling && webView.getScrollY() != scrollYAtTouch) {
                            touchScrolling = false;
                            showAdWithAnimation();
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // For images and links the hit-test extra holds a URL, and any non-empty extra is
                // handed to Picasso. When it is not a loadable image, onBitmapFailed runs and the
                // refusal toast appears.
                WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                String extra = result.getExtra();
                boolean handled = false;
                if (extra != null) {
                    if (extra.isEmpty()) {
                        Log.d("MATOME", "no_data");
                    } else {
                        Log.d("MATOME", extra);
                        // A new long press replaces the stored target. Returning true consumes the
                        // press, so no other long-click handling runs.
                        imageTarget = new PicassoImageTarget(getContext(), item.getTab());
                        Picasso.with(getContext()).load(extra).into(imageTarget);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // Loading starts here; the page callbacks above then fill firstUrl and currentUrl.
        webView.loadUrl(this.item.getUrl());

        Button backAppButton = (Button) view.findViewById(R.id.back);
        backAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });

        backButton = (ImageButton) view.findViewById(R.id.goback);
        // Both history buttons start disabled and are enabled only by onPageFinished.
        backButton.setEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    // Going back or forward hides the second banner at once, ahead of the
                    // onPageStarted that does the same.
                    hideSecondAd();
                }
            }
        });

        forwardButton = (ImageButton) view.findViewById(R.id.goforward);
        forwardButton.setEnabled(false);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) {
                    webView.goForward();
                    hideSecondAd();
                }
            }
        });

        ImageButton favoriteButton = (ImageButton) view.findViewById(R.id.favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null result is treated as having no saved bookmarks; the cast assumes the
                // stored object is a list of ItemData.
                List<ItemData> arrayList = (List<ItemData>) AppUtils.loadBookmarks(getActivity());
                // With no saved bookmarks, the list is seeded with the official links and saved
                // before the new entry is added. If officialBookmarks is empty, nothing is saved until
                // the append below.
                if (arrayList == null) {
                    arrayList = new ArrayList<>();
                    if (!AppSettings.officialBookmarks.isEmpty()) {
                        for (Map.Entry<String, String> entry : AppSettings.officialBookmarks.entrySet()) {
                            ItemData data = new ItemData();
                            data.setTab("official");
                            data.setTitle(entry.getKey());
                            data.setUrl(entry.getValue());
                            arrayList.add(data);
                        }
                        AppUtils.saveBookmarks(getActivity(), (Serializable) arrayList);
                    }
                }

                ItemData itemData;
                // Example: opened at URL A, the first finish sets both URLs to A, so the passed
                // item is bookmarked with its id and image. After following a link to B, a new
                // entry with tab and name copied from the item, the page title and URL B is saved
                // instead.
                if (currentUrl.contentEquals(firstUrl)) {
                    itemData = item;
                } else {
                    // The new entry gets an empty image, and no id is set here, so the sendLog
                    // check below depends on ItemData's default id.
                    itemData = new ItemData();
                    itemData.setTab(item.getTab());
                    itemData.setTitle(webView.getTitle());
                    itemData.setUrl(currentUrl);
                    itemData.setImage("");
                    itemData.setName(item.getName());
                }
                // Duplicates are not checked; tapping twice appends the same entry twice.
                arrayList.add(itemData);
                AppUtils.saveBookmarks(getActivity(), (Serializable) arrayList);
                Toast.makeText(getActivity(), "ブックマークに保存しました", Toast.LENGTH_SHORT).show();

                // ブックマークしたアイテムのIDを送信する
                if (itemData.getId() != null && !itemData.getId().isEmpty()) {
                    sendLog(itemData.getId());
                }
            }
        });
        // Bookmarking is hidden for the tvprogram and filter tabs; INVISIBLE keeps the button's
        // space in the layout.
        if (item.getTab().contentEquals("tvprogram") || item.getTab().contentEquals("filter")) {
            favoriteButton.setVisibility(View.INVISIBLE);
        }

        shareButton = (ImageButton) view.findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialog dialog = new ShareDialog();
                Bundle args = new Bundle();
                // An empty firstUrl means no page has finished loading, so the item's own URL is
                // shared instead of the still-empty currentUrl.
                if (firstUrl.isEmpty()) {
                    args.putString("share_site_url", item.getUrl());
                } else {
                    args.putString("share_site_url", currentUrl);
                }
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "dialog");
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        Boolean isVideo = false;
        // The first matching tab test decides; e.g. a tab containing both "youtube" and "blog"
        // counts as video without a title check. Tabs matching none of the tests are not video.
        if (item.getTab().contains("youtube")) {
            isVideo = true;
        } else if (item.getTab().contains("blog") || item.getTab().contains("never")) {
            if (isVideoContent(item.getTitle())) {
                isVideo = true;
            }
        } else if (item.getTab().contains("twitter")) {
            if ((item.getImage() != null) && (item.getImage().contains("video"))) {
                isVideo = true;
            }
        } else if (item.getTab().contains("official")) {
            if (item.getTitle().contains("YouTube")) {
                isVideo = true;
            }
        }

        adBanner = (AdBanner) view.findViewById(R.id.adView);

        // Video items skip loading and hide both banners and the step-in view.
        if (isVideo) {
            adBanner.setVisibility(View.GONE);
        } else {
            adBanner.load();
        }

        adBannerSecond = (AdBanner) view.findViewById(R.id.adView2);

        if (isVideo) {
            adBannerSecond.setVisibility(View.GONE);
        } else {
            adBannerSecond.load();
        }

        stepInView = view.findViewById(R.id.stepin);
        if (isVideo) {
            stepInView.setVisibility(View.GONE);
        }
        // The second banner starts hidden even after loading, so it appears only when a scroll
        // gesture starts the animation.
        hideSecondAd();

        mainFrame = (FrameLayout) view.findViewById(R.id.main);

        // Video, twitter, official and filter items keep the spacer, sized to 38 dp; for all other
        // items it is removed.
        if ((isVideo) || (item.getTab().contains("twitter")) || (item.getTab().contains("official")) || (item.getTab().contains("filter"))) {
            View stepInSpace = view.findViewById(R.id.stepinspace);
            ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) stepInSpace.getLayoutParams());
            params.height = (int) AppUtils.dpToPx(38, getContext());
            stepInSpace.setLayoutParams(params);
        } else {
            View stepInSpace = view.findViewById(R.id.stepinspace);
            stepInSpace.setVisibility(View.GONE);
        }

        return view;
    }


    private boolean isAdUrl(String url) {
        boolean isAd = false;

        String[] adExclusionKeywords = {"zucks", "nend", "amazon", "twimg", "twitter", "ameba", "load", "head", ".wiki", "blog.fc2.com", "extribe03addict", "sampleblogger", "www.youtube.com/watch", "www.dailymotion.com/video", "news.google.com", "paradise", "rr.img.naver.jp:80/mig", "gstatic.com/images", "bmparadise", "ytimg.com/vi", "livedoor.blogimg.jp", ".googleusercontent.com/", "blog-one.example", "diary-two.example", "diary-three.example", "zukadays.com", "engadget"};

        boolean isExclusion = false;
        // Since "arashi" contains neither "keyakizaka" nor "nogizaka", both tests fail and the
        // exclusion loop always runs.
        if ("arashi".contains("keyakizaka") && (url.contains("keyakizaka"))) {
            isExclusion = true;
        } else if ("arashi".contains("nogizaka") && (url.contains("nogizaka"))) {
            isExclusion = true;
        } else {
            for (int i = 0; i < adExclusionKeywords.length; i++) {
                if (url.contains(adExclusionKeywords[i])) {
                    isExclusion = true;
                    break;
                }
            }
        }
        if (isExclusion) {
            return isAd;
        }
        // After exclusions, a URL containing pagead2.googlesyndication.com is blocked, any other
        // URL containing "google" is allowed, and j.amoad.com is allowed by the empty branch. Only
        // the rest reach the keyword list.
        if (url.contains("pagead2.googlesyndication.com")) {
            isAd = true;
        } else if (url.contains("google")) {
            // google のその他の URL は広告として扱わない
        } else if (url.contains("j.amoad.com")) {

        } else {
            String[] adKeywords = {"ad", "popin.cc", "blogroll", "im.ov.yahoo.co.jp", "api.unthem.com", "affiliate"};
            for (int i = 0; i < adKeywords.length; i++) {
                if (url.contains(adKeywords[i])) {
                    isAd = true;
                    break;
                }
            }
        }
        return isAd;
    }

    /**
     * Reports a bookmarked item's id to the server asynchronously. Both callbacks are empty, so
     * success or failure has no visible effect and nothing is retried.
     */
    private void sendLog(String id) {
        apiService.sendItemLog("android.com.meldara.arashi", "arashi", id, "2").enqueue(new Callback<Object>() {

            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
            }
        });
    }

    /**
     * Static, so the framework can recreate it; its only input is the "share_site_url" argument
     * set by the share button.
     */
    public static class ShareDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(new CharSequence[]{"ブラウザで開く", "リンクをコピー", "キャンセル"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Read from the arguments on each tap; an empty URL makes both actions do
                    // nothing.
                    String siteUrl = getArguments().getString("share_site_url");
                    Log.d("MATOME", "clicked Share dialog." + siteUrl);

                    // The 'which' argument contains the index position
                    // of the selected item
                    switch (which) {
                        // Index 0 opens the URL in another app via ACTION_VIEW and index 1 copies
                        // it. Index 2 matches no case, and the dialog closes on any choice.
                        case 0:
                            if (!siteUrl.isEmpty()) {
                                Uri uri = Uri.parse(siteUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                            break;
                        case 1:
                            if (!siteUrl.isEmpty()) {
                                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("label", siteUrl);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getActivity(), "コピーしました。", Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            });
            return builder.create();
        }
    }

    /**
     * Slides the step-in view down while fading it in, and reveals the second banner as the
     * animation starts. It runs again on every later scroll gesture.
     */
    private void showAdWithAnimation() {
        WindowManager manager = getActivity().getWindowManager();
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        Log.d("ssss", "mMainFrameLayout=" + mainFrame.getHeight());
        Log.d("ssss", "ssss=" + point.y);

        // Banner height keeps a 50:320 ratio to the screen width in dp.
        float displayWidth = AppUtils.pxToDp(point.x, getContext());
        Log.d("ssss", "ssss=" + displayWidth);

        float reservedHeight = AppUtils.dpToPx(64f, getContext());

        // The int cast applies to displayWidth before multiplying, so fractional dp are dropped.
        // For example, 360.7 dp gives 360 * 50 / 320 = 56.
        int bannerHeightDp = (int) displayWidth * 50 / 320;

        float bannerHeightPx = AppUtils.dpToPx(bannerHeightDp, getContext());
        Log.d("ssss", "sss3s=" + bannerHeightPx);

        reservedHeight = reservedHeight + bannerHeightDp;
        Log.d("ssss", "ssss1=" + bannerHeightDp);
        Log.d("ssss", "sss2s=" + stepInView.getWidth());
        Log.d("ssss", "sss2s=" + stepInView.getHeight());

        // translationY runs from the frame height minus 582 to the frame height minus 282, a 300
        // px drop; e.g. a 1800 px frame gives 1218 to 1518.
        float yfrom = mainFrame.getHeight() - 282 - 300;
        float yto = mainFrame.getHeight() - 282;

        PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat("translationY", yfrom, yto);
        // Alpha rises from just above zero to full opacity over the same 2000 ms, after a 1000 ms
        // delay.
        PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("alpha", 0.02f, 1.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(stepInView, p1, p2);
        animator.setDuration(2000);
        animator.setStartDelay(1000);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationStart(Animator animator) {
                // The second banner becomes visible here, tying its appearance to the animation's
                // start.
                adBannerSecond.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        animator.start();
    }

    @Override
    public void onPause() {
        // The WebView is paused before the fragment's own pause handling runs.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hiding the second banner on resume means it returns only with the next scroll gesture.
        hideSecondAd();
        webView.onResume();
    }
}
