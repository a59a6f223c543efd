/*
 * Gson model for the hotword reply: the ret field and the list of hotword strings, which stays
 * null when the reply omits it.
 */
package com.meldara;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HotwordResponse {

    @SerializedName("ret")
    @Expose
    private Integer ret;
    @SerializedName("hotwords")
    @Expose
    private List<String> hotwords = null;

    public List<String> getHotwords() {
        return hotwords;
    }

    public Integer getRet() {
        return ret;
    }
}
