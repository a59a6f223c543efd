/*
 * Supplies ListView rows from an item list that grows through addItems and empties through clear.
 * Each row position is mapped to an item index by skipping the ad slot. getItemViewType picks a
 * CellType ordinal for the row. getView then inflates or reuses the matching layout, keeping a
 * holder of its subviews in the row's tag. Image rows load through Picasso and record the loaded
 * URL on the ItemData, so rebinding the same item skips the reload. The tab field together with
 * AppSettings.tvRegion can switch the whole list into a single load-more row.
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

/**
 * Adapter for item lists. When there are more than 3 items, row 3 is a native ad and every later
 * row is shifted by one. For example, 10 items give 11 rows, and row 7 shows items[6].
 */
public class ItemListAdapter extends BaseAdapter {

    /**
     * The ordinals serve as ListView view-type ids. getViewTypeCount returns the number of
     * constants, so adding or reordering constants changes those ids.
     */
    public enum CellType {
        ItemCell,
        TextItemCell,
        MovieItemCell,
        TvItemCell,
        LoadMoreCell,
        NativeAdCell
    }
    private Context context;
    private List<ItemData> items;
    private LayoutInflater inflater;
    /**
     * Compared against "tvprogram" in getCount, getItemViewType and isEnabled, and checked for
     * "youtube" when an ad row is first inflated. It must not be null, because contentEquals is
     * called on it.
     */
    public String tab = "";
    /**
     * Reassigned each time an ad row is inflated, so it refers only to the latest ad view.
     */
    public AdBanner nativeAd = null;
    /**
     * tvRegion is read on every call rather than cached. A region change therefore takes effect at
     * the next refresh.
     */
    private AppSettings settings;

    // コンストラクタ
    public ItemListAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<>();
        // The context must be the MainActivity, and its Application must be an AppSettings;
        // otherwise the cast throws ClassCastException.
        this.settings = (AppSettings)((MainActivity)this.context).getApplication();
    }

    // アイテムを取得
    public ItemData getItemAt(int position) {
        // Position 3 is the ad slot whenever the ad exists. Callers check getItemViewType before
        // asking for an item there.
        if (3 < position) {
            // 位置3のネイティブ広告セルの分をずらす
            position--;
        }

        // Example: position 4 maps to items[3]. An index beyond the list throws
        // IndexOutOfBoundsException.
        return items.get(position);
    }

    public void clear() {
        items.clear();
        // Image callbacks still pending after a clear are caught by the bounds check in onSuccess.
        this.notifyDataSetChanged();
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public void addItems(List<ItemData> aryItems) {
        // Appends in the given order without removing duplicates, then notifies so the ListView
        // asks for the count again.
        this.items.addAll(aryItems);
        this.notifyDataSetChanged();
    }

    public void refresh() {
        // Changes to tab or to settings.tvRegion are not observed by the adapter, so this is how
        // the list re-reads them.
        this.notifyDataSetChanged();
    }

    // アイテム数を取得
    @Override
    public int getCount() {
        // 「もっとみる」セルのみの場合
        if (this.tab.contentEquals("tvprogram") &&
            this.settings.tvRegion.contentEquals("未設定")) {
            // One row regardless of how many items are held.
            return 1;
        }

        int count = this.items.size();

        // A list of 3 or fewer items has no ad row.
        if (3 < this.items.size()) {
            // Example: 3 items give 3 rows, and 4 items give 5 rows, with row 3 the ad and row 4
            // showing items[3].
            count++;
        }

        return count;
    }

    // アイテムを取得
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    // IDを取得
    @Override
    public long getItemId (int position) {
        // Returns the index into items, not the row position. The image callbacks rely on this.
        if (3 < position) {
            // Example: position 5 returns 4.
            position--;
        }

        return position;
    }

    // 表示するcellの種別を判断
    @Override
    public int getItemViewType(int position) {
        // 「もっとみる」セルのみの場合
        if (this.tab.contentEquals("tvprogram") &&
            this.settings.tvRegion.contentEquals("未設定")) {
            // This check precedes the ad check, so the single row 0 is the load-more cell.
            return CellType.LoadMoreCell.ordinal();
        }

        // The ad row is checked before getItemAt so the ad slot is never read as an item.
        if (position == 3) {
            return CellType.NativeAdCell.ordinal();
        }

        ItemData item = getItemAt(position);
        String image = item.getImage();

        // The item's own tab decides the cell type, not the adapter's tab. image must not be null.
        // An empty image gives a text cell.
        if (item.getTab().contentEquals("tvprogram")) {
            return CellType.TvItemCell.ordinal();
        } else {
            if (! image.isEmpty()) {
                // The image test comes first. A "youtube" item with an empty image is therefore a
                // text cell, and the same item with an image is a movie cell.
                if (item.getTab().contains("youtube") || item.getTab().contains("dailymotion") ) {
                    return CellType.MovieItemCell.ordinal();
                } else {
                    return CellType.ItemCell.ordinal();
                }
            } else {
                return CellType.TextItemCell.ordinal();
            }
        }
    }

    /**
     * Each holder caches its row's subviews and is stored with setTag. ItemHolder and
     * MovieItemHolder have the same fields but are separate classes, so each cast matches only its
     * own row type.
     */
    static class TvItemHolder {
        TextView titleView;
        TextView subtitleView;
        TextView nameView;
        TextView datetimeView;
    }

    static class TextItemHolder {
        TextView titleView;
        TextView nameView;
        TextView datetimeView;
    }

    static class MovieItemHolder {
        TextView titleView;
        TextView nameView;
        TextView datetimeView;
        ImageView imageView;
    }

    static class ItemHolder {
        TextView titleView;
        TextView nameView;
        TextView datetimeView;
        ImageView imageView;
    }

    // Viewを取得
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;

        // getViewTypeCount counts every CellType, so convertView always comes from a row of the
        // same type. That keeps each holder cast valid.
        if (getItemViewType(position) == CellType.LoadMoreCell.ordinal()) {
            // The load-more row has no holder and binds no data.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.fragment_load_more, parent, false);
            } else {
                rowView = convertView;
            }
        } else {
            ItemData item = getItemAt(position);

            if (getItemViewType(position) == CellType.TvItemCell.ordinal()) {
                TvItemHolder holder;

                if (convertView == null) {
                    // Viewを新規作成
                    rowView = inflater.inflate(R.layout.fragment_tv_item, parent, false);

                    // ViewHolderを設定
                    holder = new TvItemHolder();

                    // UIオブジェクトを設定
                    holder.titleView = (TextView) rowView.findViewById(R.id.title);
                    holder.subtitleView = (TextView) rowView.findViewById(R.id.subtitle);
                    holder.nameView = (TextView) rowView.findViewById(R.id.name);
                    holder.datetimeView = (TextView) rowView.findViewById(R.id.datetime);

                    rowView.setTag(holder);
                } else {
                    // 再利用
                    rowView = convertView;
                    // This cast is valid only because reused views come from rows of the same view
                    // type.
                    holder = (TvItemHolder)rowView.getTag();
                }

                // テキストを設定
                holder.titleView.setText(item.getTitle());
                // TV rows show data2 as the subtitle, the tag as the name and data1 as the time,
                // instead of the name and createdAt.
                holder.subtitleView.setText(item.getData2());
                holder.nameView.setText(item.getTag());
                holder.datetimeView.setText(item.getData1());
            } else if (getItemViewType(position) == CellType.NativeAdCell.ordinal()) {
                if (convertView == null) {
                    rowView = inflater.inflate(R.layout.fragment_native_ad_item, parent, false);
                    // nativeAd points to the most recently inflated ad view. It loads only when
                    // first created, not on reuse, and on "youtube" tabs it is hidden instead.
                    this.nativeAd = (AdBanner)rowView.findViewById(R.id.native_ad);

                    if (this.tab.contains("youtube")) {
                        this.nativeAd.setVisibility(View.GONE);
                    } else {
                        this.nativeAd.load();
                    }
                } else {
                    // A reused ad row keeps its earlier banner; it is not loaded again, and
                    // nativeAd is not reassigned.
                    rowView = convertView;
                }
            } else if (getItemViewType(position) == CellType.ItemCell.ordinal()) {
                ItemHolder holder;

                if (convertView == null) {
                    // Viewを新規作成
                    rowView = inflater.inflate(R.layout.fragment_item, parent, false);

                    // ViewHolderを設定
                    holder = new ItemHolder();

                    // UIオブジェクトを設定
                    holder.titleView = (TextView) rowView.findViewById(R.id.title);
                    holder.nameView = (TextView) rowView.findViewById(R.id.name);
                    holder.datetimeView = (TextView) rowView.findViewById(R.id.datetime);
                    holder.imageView = (ImageView) rowView.findViewById(R.id.img);
                    // The tag starts as "" so the comparison below reads a String; contentEquals
                    // would throw on a null tag.
                    holder.imageView.setTag("");

                    rowView.setTag(holder);
                } else {
                    // 再利用
                    rowView = convertView;
                    holder = (ItemHolder)rowView.getTag();
                }

                // テキストを設定
                holder.titleView.setText(item.getTitle());
                holder.nameView.setText(item.getName());
                holder.datetimeView.setText(AppUtils.timeAgo(item.getCreatedAt()));

                // 画像を設定
                if ((item.getImgLoaded() == null) || (! item.getImage().contentEquals((String)holder.imageView.getTag()))) {
                    final int itemId = (int) getItemId(position);
                    final String imageUrl = item.getImage();
                    // The tag is set before the request, so later binds compare against this URL.
                    holder.imageView.setTag(imageUrl);
                    final ImageView imageView = holder.imageView;

                    Picasso.with(context)
                            .load(imageUrl)
                            .noFade()
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // A 400 ms fade-in is used in place of Picasso's own fade,
                                    // which noFade turns off.
                                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                                    animation.setInterpolator(new AccelerateInterpolator());
                                    animation.setDuration(400);
                                    imageView.startAnimation(animation);

                                    // itemId is captured when the row is bound. The bounds check
                                    // guards against the list being cleared or shrunk before the
                                    // load finishes.
                                    if (itemId < items.size()) {
                                        // Setting imgLoaded lets later binds of this item skip the
                                        // reload.
                                        items.get(itemId).setImgLoaded(imageUrl);
                                    }
                                }

                                @Override
                                public void onError() {
                                }
                            });
                }
            } else if (getItemViewType(position) == CellType.MovieItemCell.ordinal()) {
                MovieItemHolder holder;

                if (convertView == null) {
                    // Viewを新規作成
                    rowView = inflater.inflate(R.layout.fragment_movie_item, parent, false);

                    // ViewHolderを設定
                    holder = new MovieItemHolder();

                    // UIオブジェクトを設定
                    holder.titleView = (TextView) rowView.findViewById(R.id.title);
                    holder.nameView = (TextView) rowView.findViewById(R.id.name);
                    holder.datetimeView = (TextView) rowView.findViewById(R.id.datetime);
                    holder.imageView = (ImageView) rowView.findViewById(R.id.img);
                    holder.imageView.setTag("");

                    rowView.setTag(holder);
                } else {
                    // 再利用
                    rowView = convertView;
                    holder = (MovieItemHolder)rowView.getTag();
                }

                // テキストを設定
                holder.titleView.setText(item.getTitle());
                holder.nameView.setText(item.getName());
                holder.datetimeView.setText(AppUtils.timeAgo(item.getCreatedAt()));

                // 画像を設定
                if ((item.getImgLoaded() == null) || (! item.getImage().contentEquals((String)holder.imageView.getTag()))) {
                    final int itemId = (int) getItemId(position);
                    final String imageUrl = item.getImage();
                    holder.imageView.setTag(imageUrl);
                    final ImageView imageView = holder.imageView;

                    Picasso.with(context)
                            .load(imageUrl)
                            .noFade()
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                                    animation.setInterpolator(new AccelerateInterpolator());
                                    animation.setDuration(400);
                                    imageView.startAnimation(animation);

                                    if (itemId < items.size()) {
                                        items.get(itemId).setImgLoaded(imageUrl);
                                    }
                                }

                                @Override
                                public void onError() {
                                }
                            });
                }
            } else {
                TextItemHolder holder;

                if (convertView == null) {
                    // Viewを新規作成
                    rowView = inflater.inflate(R.layout.fragment_text_item, parent, false);

                    // ViewHolderを設定
                    holder = new TextItemHolder();

                    // UIオブジェクトを設定
                    holder.titleView = (TextView) rowView.findViewById(R.id.title);
                    holder.nameView = (TextView) rowView.findViewById(R.id.name);
                    holder.datetimeView = (TextView) rowView.findViewById(R.id.datetime);

                    // Text rows have no ImageView, so no image load is started.
                    rowView.setTag(holder);
                } else {
                    // 再利用
                    rowView = convertView;
                    holder = (TextItemHolder)rowView.getTag();
                }

                // テキストを設定
                holder.titleView.setText(item.getTitle());
                holder.nameView.setText(item.getName());
                holder.datetimeView.setText(AppUtils.timeAgo(item.getCreatedAt()));
            }
        }

        return rowView;
    }

    // Cellの種別数を取得
    @Override
    public int getViewTypeCount() {
        // Six types, matching the CellType ordinals 0–5 that getItemViewType returns.
        return CellType.values().length;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are disabled only in the unset-TV-program state, where the single row is the
        // load-more cell.
        return ! this.tab.contentEquals("tvprogram") ||
                ! this.settings.tvRegion.contentEquals("未設定");
    }
}
