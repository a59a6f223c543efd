/*
 * Declares the Retrofit HTTP calls the app makes, each returning a Call that does nothing until it
 * is executed or enqueued. The four list fetches share one path relative to the base URL and
 * differ only in which query parameters they add: tab, search and index always, then tag, and then
 * either sortby or region. The hotword and item-log calls carry a full URL in their annotation, so
 * Retrofit sends them to that host regardless of the base URL. Every call takes the User-Agent
 * header as an argument.
 */
package com.meldara;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * Retrofit drops a query parameter whose argument is null, so callers can pass null for any filter
 * they do not use.
 */
public interface ApiService {
    // 注目ワード一覧の取得
    @GET("http://203.0.113.4/get_hotword.php")
    Call<HotwordResponse> fetchHotwords(@Header("User-Agent") String ua,
                                        @Query("app_id") String appId);

    // リストの取得
    @GET("/get_item_arashi.php")
    Call<ItemsResponse> fetchItems(@Header("User-Agent") String ua,
                                   @Query("tab") String tabName,
                                   @Query("search") String keyword,
                                   @Query("index") String index);

    // タグを指定したリストの取得
    @GET("/get_item_arashi.php")
    Call<ItemsResponse> fetchItemsByTag(@Header("User-Agent") String ua,
                                        @Query("tab") String tabName,
                                        @Query("search") String keyword,
                                        @Query("tag") String tag,
                                        @Query("index") String index);

    // ソートされたリストの取得
    @GET("/get_item_arashi.php")
    Call<ItemsResponse> fetchItemsSorted(@Header("User-Agent") String ua,
                                         @Query("tab") String tabName,
                                         @Query("search") String keyword,
                                         @Query("tag") String tag,
                                         @Query("index") String index,
                                         @Query("sortby") String sortBy);

    // item.phpへのリクエスト
    @GET("http://203.0.113.4/item.php")
    Call<Object> sendItemLog(@Header("User-Agent") String ua,
                             @Query("app_id") String appId,
                             @Query("item") String itemId,
                             @Query("pointId") String pointId);

    // 地域を指定したリストの取得
    @GET("/get_item_arashi.php")
    Call<ItemsResponse> fetchItemsByRegion(@Header("User-Agent") String ua,
                                          @Query("tab") String tabName,
                                          @Query("search") String keyword,
                                          @Query("tag") String tag,
                                          @Query("index") String index,
                                          @Query("region") String region);
}
