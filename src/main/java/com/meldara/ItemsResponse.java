/*
 * Gson fills this from a list reply: "ret" becomes the status, "last_items" the end-of-list flag,
 * and "items" the item list, which starts as an empty list before any parsing.
 */
package com.meldara;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ItemsResponse {

    @SerializedName("ret")
    @Expose
    private String status;

    @SerializedName("last_items")
    @Expose
    private Boolean lastItems;

    @SerializedName("items")
    @Expose
    private List<ItemData> items = new ArrayList<ItemData>();

    /**
     * 
     * @return
     *     The status
     */
    public String getStatus() {
        return status;
    }

    /**
     * 
     * @return
     *     The lastItems
     */
    public Boolean getLastItems() {
        return lastItems;
    }

    /**
     * 
     * @return
     *     The items
     */
    public List<ItemData> getItems() {
        return items;
    }

}
