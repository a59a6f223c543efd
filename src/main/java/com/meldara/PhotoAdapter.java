/*
 * Backs a photo grid with a growable list of ItemData. Callers append pages with addItems or empty
 * it with clear, and getView binds each cell's image through Picasso. Each cell's image view
 * carries the URL it was last asked to show as its tag. A successful load records that URL on the
 * item, so a cell already showing its item's loaded image is not reloaded when redrawn.
 */
package com.meldara;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meldara.arashi.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<ItemData> items;

    public PhotoAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items = new ArrayList<>();
    }
    /*
     * Public
     */

    public ItemData itemAt(int position) {
        return items.get(position);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<ItemData> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }
    public void refresh() {
        notifyDataSetChanged();
    }
    /*
     * override funcs
     */

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids refer to slots, not to particular items.
        return position;
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {

        final ItemData item = itemAt(position);
        ViewHolder vh;
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.fragment_photo_item, parent, false);

            vh = new ViewHolder();
            vh.image = (SquareImageView)itemView.findViewById(R.id.img);
            // An empty starting tag keeps the cast and contentEquals below from ever seeing null
            // on a fresh cell.
            vh.image.setTag("");

            itemView.setTag(vh);
        } else {
            vh = (ViewHolder)itemView.getTag();
        }
        // Loads when the item has never finished loading or the cell is tagged with another URL,
        // as in a recycled cell; a cell tagged with this URL after a finished load is left as it
        // is.
        if (item.getImgLoaded() == null || !item.getImage().contentEquals((String)vh.image.getTag())) {
            final String url = item.getImage();
            // Tagging before the load starts means a later getView for the same cell sees this URL
            // even if the load is still running.
            vh.image.setTag(url);
            final ImageView image = vh.image;
            Picasso.with(context).load(url).noFade().into(image, new Callback() {
                @Override
                public void onSuccess() {
                    Animation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setInterpolator(new AccelerateInterpolator());
                    // noFade turns off Picasso's own fade, so this 400 ms fade-in runs only after
                    // a successful load.
                    fadeIn.setDuration(400);
                    image.startAnimation(fadeIn);
                    // The bounds check covers a clear that emptied the list before the load
                    // finished.
                    if (position < items.size()) {
                        ItemData d = items.get(position);
                        d.setImgLoaded(url);
                    }
                }

                @Override
                public void onError() {

                }
            });
        }

        return itemView;
    }

    static class ViewHolder {
        SquareImageView image;
    }

}
