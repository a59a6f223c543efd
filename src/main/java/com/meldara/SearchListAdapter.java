/*
 * Feeds the search list in two modes chosen by the fragment: history mode shows
 * settings.searchWords as text rows whose delete icons appear in edit mode, and results mode shows
 * downloaded ItemData. Once results number more than 2, one ad cell is placed at position 2, so
 * positions after it map to item position minus one. Each result row takes one of three layouts
 * picked from its image and tab; getView reuses rows through holders kept in view tags. The
 * fragment sets the mode flags and then calls refresh.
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
import android.widget.TextView;

import com.meldara.arashi.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.zucks.view.AdBanner;

public class SearchListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private AppSettings settings;
    private List<ItemData> items;
    private boolean showHistory = true;
    private boolean editMode = false;
    /**
     * Set when the ad cell is first inflated; public so that the fragment can read it.
     */
    public AdBanner nativeAd = null;

    public SearchListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
        // The context must be a MainActivity, or this cast throws.
        settings = (AppSettings)((MainActivity)this.context).getApplication();
    }

    /**
     * Maps a results position to an item index by skipping the ad cell: 0 and 1 map to themselves,
     * 3 to 2, 4 to 3.
     */
    public ItemData getItemAt(int position) {
        int i = position;
        if (2 < i)
            i = i - 1;
        return items.get(i);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<ItemData> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setHistoryMode(boolean enable) {
        showHistory = enable;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setEditMode(boolean enable) {
        editMode = enable;
    }

    /**
     * History mode counts history words; results mode counts items plus one ad cell once there are
     * more than 2, so 5 items give 6 rows and 2 items give 2.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (showHistory) {
            count = settings.searchWords.size();
        } else {
            count = items.size();
            if (2 < items.size())
                count ++;  /* add ad cell */
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        int i = position;
        if (2 < i)
            i = i - 1;
        return i;
    }

    /**
     * Ordinals double as view type numbers, and getViewTypeCount counts the constants, so a new
     * constant is covered automatically.
     */
    public enum CellType {
        ItemCell,
        TextItemCell,
        MovieItemCell,  /* this is for movie type cell like youtube and dailymotion */
        TextCell,
        NativeAdCell,  /* this is for nativeAd cell */
    }


    /**
     * Holders keep the found child views in the row's tag so that a recycled row skips
     * findViewById.
     */
    static class ItemHolder {
        TextView title;
        TextView name;
        TextView datetime;
        ImageView thumbnail;
    }

    static class MovieItemHolder {
        TextView title;
        TextView name;
        TextView datetime;
        ImageView thumbnail;
    }

    static class TextItemHolder {
        TextView title;
        TextView name;
        TextView datetime;
    }

    static class TextCellHolder {
        TextView title;
        ImageView closeButton;
    }

    /**
     * History rows are always text rows; in results, position 2 is the ad. Otherwise an item with
     * an empty image is a text item, an item whose tab contains youtube or dailymotion is a movie
     * item, and the rest are image items.
     */
    @Override
    public int getItemViewType(int position) {

        CellType rt = CellType.ItemCell;

        if (this.showHistory) {
            rt = CellType.TextCell;
        } else {
            if (position == 2) {
                rt = CellType.NativeAdCell;
            } else {
                ItemData item = getItemAt(position);

                if (item.getImage().isEmpty()) {
                    rt = CellType.TextItemCell;
                } else {
                    if (item.getTab().contains("youtube") || item.getTab().contains("dailymotion")) {
                        rt = CellType.MovieItemCell;
                    } else {
                        rt = CellType.ItemCell;
                    }
                }
            }
        }

        return rt.ordinal();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // The list view only hands back a recycled row of the same view type, so each branch can
        // cast the tag to its own holder.
        if (getItemViewType(position) == CellType.TextCell.ordinal()) {
            // search history mode

            TextCellHolder holder;

            if (convertView == null) {
                v = inflater.inflate(R.layout.fragment_text, parent, false);
                holder = new TextCellHolder();
                holder.title = (TextView)v.findViewById(R.id.title);
                holder.closeButton = (ImageView)v.findViewById(R.id.closebtn);
                v.setTag(holder);
            } else {
                holder = (TextCellHolder) convertView.getTag();
            }

            // History rows take the word at the raw position, since history mode has no ad cell.
            holder.title.setText(settings.searchWords.get(position));

            if (this.editMode) {
                holder.closeButton.setVisibility(View.VISIBLE);
            } else {
                holder.closeButton.setVisibility(View.INVISIBLE);
            }
        } else if (getItemViewType(position) == CellType.NativeAdCell.ordinal()) {

            // A new ad row is inflated and its banner loaded; a recycled ad row keeps the banner
            // it already has.
            if (convertView == null) {
                v = inflater.inflate(R.layout.fragment_native_ad_item, parent, false);
                this.nativeAd = (AdBanner) v.findViewById(R.id.native_ad);
                this.nativeAd.load();
            }
        } else if (getItemViewType(position) == CellType.ItemCell.ordinal()) {

            ItemData item = this.getItemAt(position);

            ItemHolder holder;

            if (convertView == null) {
                v = inflater.inflate(R.layout.fragment_item, parent, false);
                holder = new ItemHolder();
                holder.title = (TextView)v.findViewById(R.id.title);
                holder.name = (TextView)v.findViewById(R.id.name);
                holder.datetime = (TextView)v.findViewById(R.id.datetime);
                holder.thumbnail = (ImageView)v.findViewById(R.id.img);
                // Starts the tag as an empty string so that the later comparison always has a
                // String to read.
                holder.thumbnail.setTag("");

                v.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            holder.title.setText(item.getTitle());
            holder.name.setText(item.getName());
            holder.datetime.setText(AppUtils.timeAgo(item.getCreatedAt()));

            final String img = item.getImage();

            // Reloads when this item has no recorded successful load, or when the recycled row
            // last requested another image; a row moving from item A to item B always reloads.
            if (item.getImgLoaded() == null || ! img.contentEquals((String)holder.thumbnail.getTag())) {

                // Records the requested image on the view before loading, so that the next reuse
                // compares against it.
                holder.thumbnail.setTag(img);

                final ImageView thumbnail = holder.thumbnail;

                // Picasso's own fade is turned off; onSuccess plays a 400 ms alpha fade instead.
                Picasso.with(this.context).load(img).noFade().into(thumbnail, new Callback() {

                    @Override
                    public void onSuccess() {

                        Animation anim = new AlphaAnimation(0f, 1f);
                        anim.setInterpolator(new AccelerateInterpolator());
                        anim.setDuration(400);
                        thumbnail.startAnimation(anim);

                        // skip the ad cell when mapping the position to the item
                        int index = 2 < position ? position - 1 : position;
                        // Guards against the list shrinking, for example a new search clearing it,
                        // before the image arrived.
                        if (index < items.size()) {
                            items.get(index).setImgLoaded(img);
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
            }

        } else if (getItemViewType(position) == CellType.MovieItemCell.ordinal()) {

            ItemData item = this.getItemAt(position);

            MovieItemHolder holder;

            if (convertView == null) {
                v = inflater.inflate(R.layout.fragment_movie_item, parent, false);
                holder = new MovieItemHolder();
                holder.title = (TextView)v.findViewById(R.id.title);
                holder.name = (TextView)v.findViewById(R.id.name);
                holder.datetime = (TextView)v.findViewById(R.id.datetime);
                holder.thumbnail = (ImageView)v.findViewById(R.id.img);
                holder.thumbnail.setTag("");

                v.setTag(holder);
            } else {
                holder = (MovieItemHolder) convertView.getTag();
            }

            holder.title.setText(item.getTitle());
            holder.name.setText(item.getName());
            holder.datetime.setText(AppUtils.timeAgo(item.getCreatedAt()));

            final String img = item.getImage();

            // Same reload rule as image items, applied to the movie layout.
            if (item.getImgLoaded() == null || ! img.contentEquals((String)holder.thumbnail.getTag())) {

                holder.thumbnail.setTag(img);

                final ImageView thumbnail = holder.thumbnail;

                Picasso.with(this.context).load(img).noFade().into(thumbnail, new Callback() {

                    @Override
                    public void onSuccess() {

                        Animation anim = new AlphaAnimation(0f, 1f);
                        anim.setInterpolator(new AccelerateInterpolator());
                        anim.setDuration(400);
                        thumbnail.startAnimation(anim);

                        // skip the ad cell when mapping the position to the item
                        int index = 2 < position ? position - 1 : position;
                        if (index < items.size()) {
                            items.get(index).setImgLoaded(img);
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
            }

        } else {

            // Remaining type: text item rows with title, name and age but no thumbnail.
            ItemData item = this.getItemAt(position);

            TextItemHolder holder;

            if (convertView == null) {
                v = inflater.inflate(R.layout.fragment_text_item, parent, false);
                holder = new TextItemHolder();
                holder.title = (TextView)v.findViewById(R.id.title);
                holder.name = (TextView)v.findViewById(R.id.name);
                holder.datetime = (TextView)v.findViewById(R.id.datetime);
                v.setTag(holder);
            } else {
                holder = (TextItemHolder) convertView.getTag();
            }

            holder.title.setText(item.getTitle());
            holder.name.setText(item.getName());
            holder.datetime.setText(AppUtils.timeAgo(item.getCreatedAt()));
        }

        return v;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per CellType constant, matching the ordinals returned by getItemViewType.
        return CellType.values().length;
    }
}
