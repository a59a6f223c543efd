/*
 * Holds one list entry; the SerializedName annotations let Gson fill each field from its JSON key.
 * The same class is the stored bookmark record and the ITEM extra handed to WebActivity.
 */
package com.meldara;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable so it can travel as an Intent extra and so lists of it can be saved by
 * AppUtils.saveBookmarks.
 */
public class ItemData implements Serializable {
    @SerializedName("tab")
    @Expose
    private String tab;
    /**
     * Has no setter, like createdAt, data1 and data2, so it is only filled when Gson builds the
     * object; items built locally leave these null.
     */
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("tag")
    @Expose
    private String tag;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("data1")
    @Expose
    private String data1;
    @SerializedName("data2")
    @Expose
    private String data2;
    /**
     * Kept as a string rather than a boolean and, unlike several fields, can be changed after
     * parsing.
     */
    @SerializedName("imgLoaded")
    @Expose
    private String imgLoaded;

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData1() {
        return data1;
    }

    public String getData2() {
        return data2;
    }

    public String getImgLoaded() {
        return imgLoaded;
    }

    public void setImgLoaded(String imgLoaded) {
        this.imgLoaded = imgLoaded;
    }
}
