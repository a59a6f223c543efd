/*
 * Application-wide state for the app, in two parts. A static initializer builds lookup tables
 * keyed by the entries of memberNames, plus the TV region and bookmark tables. Each instance
 * carries the per-member on/off switches, the search history and the chosen TV region. onCreate
 * seeds every member to 1 and registers lifecycle callbacks. Those callbacks count started
 * activities and derive the AppState that getAppState reports.
 */
package com.meldara;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Application object holding the member switches, the search history, the TV region and the fixed
 * member, region and bookmark data. It also follows the started activities to tell when the app
 * comes back to the foreground.
 */
public class AppSettings extends Application {

    /**
     * RETURNED_TO_FOREGROUND lasts only until the next activity start, which sets FOREGROUND, or
     * until the started count drops to 0 again, which sets BACKGROUND.
     */
    public enum AppState {
        FOREGROUND,
        BACKGROUND,
        RETURNED_TO_FOREGROUND
    }

    // メンバー（表示順）
    public static final String[] memberNames = {"青山", "赤坂", "緑川", "黄瀬", "紫藤"};

    /**
     * Keyed by each entry of memberNames and filled in the static block below. In memberLinks,
     * some values are empty strings.
     */
    public static final Map<String, String> memberSubtitles = new HashMap<>();
    public static final Map<String, String> memberLinks = new HashMap<>();
    public static final Map<String, String> memberImages = new HashMap<>();
    // 検索に使う名前とタグID（タグIDは空のこともある）
    public static final Map<String, String> categoryNames = new HashMap<>();
    public static final Map<String, String> categoryIds = new HashMap<>();

    // テレビ地域名とそのID
    public static final Map<String, Integer> areaIds = new LinkedHashMap<>();

    // 公式ブックマーク（タイトルとURL）
    public static final Map<String, String> officialBookmarks = new LinkedHashMap<>();

    static {
        // The loop reads each of these parallel arrays at index i for every member. Each array
        // therefore needs at least memberNames.length entries, or class initialization fails with
        // ArrayIndexOutOfBoundsException.
        String[] subtitles = {"リーダー", "キャスター", "バラエティ", "ドラマ", "演出"};
        String[] links = {"http://www.appmaker.example/members/aoyama.html", "", "http://www.appmaker.example/members/midorikawa.html", "", "http://www.appmaker.example/members/shido.html"};
        String[] images = {"member_blue", "member_red", "member_green", "member_yellow", "member_purple"};
        String[] searchNames = {"青山 蒼太", "赤坂 紅", "緑川 翠", "黄瀬 光", "紫藤 紫苑"};
        String[] tagIds = {"101", "102", "103", "", "105"};
        for (int i = 0; i < memberNames.length; i++) {
            memberSubtitles.put(memberNames[i], subtitles[i]);
            memberLinks.put(memberNames[i], links[i]);
            memberImages.put(memberNames[i], images[i]);
            categoryNames.put(memberNames[i], searchNames[i]);
            categoryIds.put(memberNames[i], tagIds[i]);
        }

        // areaIds is a LinkedHashMap, so iteration returns the regions in the order they are put
        // here.
        areaIds.put("北海道", 1);
        areaIds.put("東京", 2);
        areaIds.put("名古屋", 3);
        areaIds.put("大阪", 4);
        areaIds.put("福岡", 5);

        // ItemWebFragment copies these entries, in this order, into the bookmark list the first
        // time a bookmark is saved while none are stored.
        officialBookmarks.put("公式サイト", "http://www.appmaker.example/official/index.html");
        officialBookmarks.put("公式YouTubeチャンネル", "http://www.appmaker.example/official/youtube.html");
        officialBookmarks.put("ファンクラブ", "http://www.appmaker.example/official/fanclub.html");
    }

    // 担当のON(1)/OFF(0)。初期値はすべてON
    public Map<String, Integer> memberStates = new HashMap<>();
    public List<String> searchWords = new ArrayList<>();
    /**
     * ItemListAdapter compares this exact value; while it holds "未設定", a "tvprogram" list shows
     * only its single load-more row.
     */
    public String tvRegion = "未設定";

    /**
     * The first start sees FOREGROUND, not BACKGROUND, so the initial launch is not reported as a
     * return.
     */
    private AppState appState = AppState.FOREGROUND;
    private int startedActivities = 0;

    public AppState getAppState() {
        return appState;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        for (String name : memberNames) {
            memberStates.put(name, 1);
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Only a start after every activity had stopped is a return; the first launch
                // and moves between the app's own screens are not.
                if (startedActivities == 0 && appState == AppState.BACKGROUND) {
                    appState = AppState.RETURNED_TO_FOREGROUND;
                } else {
                    appState = AppState.FOREGROUND;
                }
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Example: A starts (1), B starts (2), A stops (1, still FOREGROUND), B stops (0,
                // BACKGROUND), then B starts again and the state becomes RETURNED_TO_FOREGROUND.
                startedActivities--;
                if (startedActivities == 0) {
                    appState = AppState.BACKGROUND;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
