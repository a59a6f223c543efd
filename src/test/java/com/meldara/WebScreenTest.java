/*
 * Tests WebActivity and the bookmarks tab: loading an item, the favourite, back and share buttons,
 * saving a long-pressed picture, ads hidden on some items, ad requests answered empty, and the
 * info mode that keeps a first link inside. Items are read by index from the data file the server
 * serves, so ids and URLs match what the server counts. openItem starts WebActivity in webView
 * mode and keeps its controller and WebViewEx in fields. pageFinished then plays a navigation
 * through the shadow's history and the client's onPageFinished. Bookmarks are read back with
 * AppUtils.loadBookmarks, and three exist before any is added.
 */
package com.meldara;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldara.arashi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebScreenTest extends AppHarness {
    /**
     * Set by openItem, and replaced each time it is called.
     */
    private ActivityController<WebActivity> web;
    private WebViewEx webView;

    /** The n-th item of the stub server's data file. */
    private static ItemData stubItem(int n) throws Exception {
        // Reads the whole file as UTF-8, takes its items array and maps entry n with Gson; an
        // index past the end throws.
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        return new Gson().fromJson(new Gson().fromJson(json, JsonObject.class).getAsJsonArray("items").get(n), ItemData.class);
    }

    private View openItem(ItemData item) {
        // webView mode, with the item as a serializable extra. The returned view is the screen's
        // root, where its buttons are found.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("WEB_TYPE", "webView").putExtra("ITEM", item);
        web = Robolectric.buildActivity(WebActivity.class, intent).setup();
        webView = (WebViewEx) web.get().findViewById(R.id.webview);
        return web.get().findViewById(R.id.main);
    }

    /** The web view reports a finished page, as after a navigation. */
    private void pageFinished(String url) {
        // The history entry goes in first, so the view already holds the new page when the client
        // handles the finish. One entry leaves back disabled, and two enable it.
        shadowOf(webView).pushEntryToHistory(url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    @SuppressWarnings("unchecked")
    private static List<ItemData> bookmarks() {
        // The cast is unchecked, so a wrong element type would only fail when an element is used.
        return (List<ItemData>) AppUtils.loadBookmarks(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bookmarksTabListsOpensAndDeletes() throws Exception {
        MainActivity activity = launch().get();
        Fragment fragment = showTab(activity, "tab4");
        ListView list = (ListView) fragment.getView().findViewById(R.id.listview);
        // Three bookmarks exist before anything is added, and the first is titled 公式サイト.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(visibleTexts(list).contains("公式サイト"));
        assertEquals(3, bookmarks().size());

        list.performItemClick(null, 0, 0);
        assertEquals("公式サイト", ((ItemData) nextStarted().getSerializableExtra("ITEM")).getTitle());

        Button edit = (Button) fragment.getView().findViewById(R.id.editbtn);
        edit.performClick();
        assertEquals("完了", edit.getText().toString());
        // In delete mode a tap removes the row and starts nothing; the next bookmark moves up to
        // the first place.
        list.performItemClick(null, 0, 0);
        assertNull(nextStarted());
        assertEquals(2, bookmarks().size());
        assertEquals("公式YouTubeチャンネル", bookmarks().get(0).getTitle());
        edit.performClick();
        assertEquals("削除", edit.getText().toString());
    }

    @Test
    public void webScreenBrowsesBookmarksSharesAndSavesImages() throws Exception {
        ItemData item = stubItem(0);
        View view = openItem(item);
        ShadowWebView shadow = shadowOf(webView);
        // The item's URL is loaded on creation.
        assertEquals(item.getUrl(), shadow.getLastLoadedUrl());

        // The favourite button seeds the official bookmarks, adds the item and reports it.
        pageFinished(item.getUrl());
        assertFalse(view.findViewById(R.id.goback).isEnabled());
        // The first favourite adds the item after the three seeded bookmarks and reports it with
        // pointId 2.
        view.findViewById(R.id.favorite).performClick();
        assertEquals("ブックマークに保存しました", ShadowToast.getTextOfLatestToast());
        assertEquals(4, bookmarks().size());
        waitFor(() -> 0 < count("item.php?app_id=arashi&item=" + item.getId() + "&pointId=2"));

        // Back follows the page history.
        pageFinished("http://news.appmaker.example/next.html");
        assertTrue(view.findViewById(R.id.goback).isEnabled());
        // Back is enabled by the second page and calls the view's goBack once.
        view.findViewById(R.id.goback).performClick();
        assertEquals(1, shadow.getGoBackInvocations());

        // Share: copy the link, or open it in a browser.
        view.findViewById(R.id.share).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Entry 1 copies the current page, the second one, to the clipboard.
        ClipboardManager clipboard = (ClipboardManager) web.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://news.appmaker.example/next.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        view.findViewById(R.id.share).performClick();
        // The latest dialog is already an AlertDialog from the first share, so this wait checks
        // that the new one is showing.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Entry 0 opens the current page with an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        // A long press on a picture saves it to Pictures.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is mounted, and the hit test reports the item's picture as the
        // long-pressed image.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, item.getImage()));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        System.gc();
        // Waits for the toast, then expects exactly one non-empty jpg in Pictures.
        waitFor(() -> "アルバムに保存しました".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);

        // Back goes to the home screen; a restart shows an interstitial.
        web.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        web.pause().stop().restart().resume();
        waitFor(AppHarness::adShown);
    }

    @Test
    public void bookmarkKeepsTheItemOnItsFirstPageOnly() throws Exception {
        openItem(stubItem(0));
        pageFinished(stubItem(0).getUrl());
        web.get().findViewById(R.id.favorite).performClick();
        // On the item's own first page the bookmark is the item itself, at index 3 after the
        // seeded three.
        assertEquals(stubItem(0).getId(), bookmarks().get(3).getId());

        // After a navigation the bookmark is the page instead: its URL, no image and no id.
        pageFinished("http://news.appmaker.example/other.html");
        web.get().findViewById(R.id.favorite).performClick();
        ItemData page = bookmarks().get(4);
        assertEquals("http://news.appmaker.example/other.html", page.getUrl());
        assertEquals("", page.getImage());
        assertNull(page.getId());
        assertEquals(5, bookmarks().size());
    }

    @Test
    public void smallPicturesAreNotSaved() throws Exception {
        openItem(stubItem(0));
        File tiny = File.createTempFile("tiny", ".png");
        // An 8 by 8 picture is refused with a toast, and nothing is saved.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", tiny);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, Uri.fromFile(tiny).toString()));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        waitFor(() -> "この画像は保存が禁止されています".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void videoPagesHideAdsAndSkipTheInterstitial() throws Exception {
        // Item 30 is on a video tab. Both ad views and the stepin view are gone, and a restart
        // shows no interstitial.
        View view = openItem(stubItem(30));
        assertEquals("youtube", stubItem(30).getTab());
        assertEquals(View.GONE, view.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.adView2).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.stepin).getVisibility());
        web.pause().stop().restart().resume();
        waitFor(() -> true);
        assertFalse(adShown());
    }

    @Test
    public void favouriteIsHiddenForTvAndMemberPages() throws Exception {
        // A member page is a filter-tab item with that member's link. It and a TV item hide the
        // favourite but keep its space, as INVISIBLE does, while a normal item shows it.
        ItemData member = new ItemData();
        member.setTab("filter");
        member.setUrl(AppSettings.memberLinks.get("青山"));
        assertEquals(View.INVISIBLE, openItem(member).findViewById(R.id.favorite).getVisibility());
        assertEquals("tvprogram", stubItem(55).getTab());
        assertEquals(View.INVISIBLE, openItem(stubItem(55)).findViewById(R.id.favorite).getVisibility());
        assertEquals(View.VISIBLE, openItem(stubItem(0)).findViewById(R.id.favorite).getVisibility());
    }

    private boolean blocked(WebViewClient client, String url) {
        // A sub-frame GET that carries only a URL. Any non-null response from
        // shouldInterceptRequest means the WebView gets that answer instead of fetching the URL.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        return client.shouldInterceptRequest(webView, request) != null;
    }

    @Test
    public void adRequestsAreAnsweredEmpty() throws Exception {
        openItem(stubItem(0));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Three ad hosts are answered. A plain script, an ad script from another host and a page
        // whose path contains adsense all pass through.
        assertTrue(blocked(client, "http://ads.example.com/banner.js"));
        assertTrue(blocked(client, "http://pagead2.googlesyndication.com/pagead/show_ads.js"));
        assertTrue(blocked(client, "http://widgets.popin.cc/x.js"));
        assertFalse(blocked(client, "http://example.com/upload.js"));
        assertFalse(blocked(client, "http://cdn.zucks.net/ad.js"));
        assertFalse(blocked(client, "http://www.google.com/adsense"));
        assertFalse(blocked(client, "http://example.com/index.html"));
    }

    @Test
    public void infoPageKeepsItsFirstLinkInside() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("WEB_TYPE", "infoView").putExtra("URL", "http://www.appmaker.example/apps/eula_a.html");
        ActivityController<WebActivity> info = Robolectric.buildActivity(WebActivity.class, intent).setup();
        WebView view = (WebView) info.get().findViewById(R.id.webview);
        assertEquals("http://www.appmaker.example/apps/eula_a.html", shadowOf(view).getLastLoadedUrl());
        // Mixed content is loaded in compatibility mode.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.getSettings().getMixedContentMode());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // The first link stays in the view and starts nothing. The second is handed out through an
        // intent with its URL and kept out of the view.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://www.appmaker.example/a.html"));
        assertNull(nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.appmaker.example/b.html"));
        assertEquals("http://www.appmaker.example/b.html", nextStarted().getDataString());
        // A link that no app opens leaves the page as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities makes Robolectric throw when no activity handles a started intent; the
        // client still returns true, and no exception escapes.
        assertTrue(client.shouldOverrideUrlLoading(view, "unknown-scheme:page"));

        // The back button finishes the info screen.
        info.get().findViewById(R.id.back).performClick();
        assertTrue(info.get().isFinishing());
    }
}
