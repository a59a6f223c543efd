/*
 * Backs a list view with ItemData rows, choosing one of four row layouts per item and recycling
 * rows through holder objects stored as view tags. getItemViewType picks the layout from the
 * item's tab and image, getViewTypeCount tells the list how many recycling pools to keep, and
 * getView inflates or reuses a row, fills its texts, formats creation times with AppUtils.timeAgo
 * and loads thumbnails with Picasso. The list-changing methods call notifyDataSetChanged so the
 * list redraws; setEditMode does not, so callers call refresh afterwards. The context must be a
 * MainActivity, because the constructor casts it.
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

public class ItemAdapter  extends BaseAdapter {

    /**
     * The ordinals of these constants are the view type ids, and getViewTypeCount returns how many
     * there are; getItemViewType and getView compare ordinals, so the order must stay consistent
     * between them.
     */
    public  enum CellType {
        ItemCell, TextItemCell, MovieItemCell,TextCell
    }

    private Context context;
    private List<ItemData> items;
    private LayoutInflater inflater;
    /**
     * Controls whether the close button is visible in every row type.
     */
    private boolean editMode = false;
    private AppSettings settings;

    public ItemAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<ItemData>();
        // Throws ClassCastException unless the context is a MainActivity whose Application object
        // is an AppSettings.
        this.settings = (AppSettings)((MainActivity) this.context).getApplication();
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * The index must lie in 0 to getCount()-1, otherwise List.remove throws.
     */
    public void removeItem(int index) {
        this.items.remove(index);
        notifyDataSetChanged();
    }

    public void addItems(List<ItemData> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Rows already on screen keep their old close-button state until refresh triggers a redraw.
     */
    public void setEditMode(boolean edit) {
        editMode = edit;
    }

    public ItemData getItemAt(int index) {
        return this.items.get(index);
    }

    /**
     * Returns the live backing list, not a copy; changes made through it appear only after
     * refresh.
     */
    public List<ItemData> getItems() {
        return items;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an earlier item is removed.
        return position;
    }

    /**
     * The tab test comes first: any tab containing "official" gives TextCell even when an image is
     * set. Otherwise a non-empty image gives MovieItemCell for tabs containing "youtube" or
     * "dailymotion" and ItemCell for the rest, and an empty image gives TextItemCell. For example,
     * a tab containing "dailymotion" with an image gives MovieItemCell. A null image or tab would
     * throw here.
     */
    @Override
    public int getItemViewType(int position) {
        ItemData item = getItemAt(position);
        String img = item.getImage();

        if (item.getTab().contains("official")) {
            return CellType.TextCell.ordinal();
        } else if (!img.isEmpty()) {
            if ((item.getTab().contains("youtube") || item.getTab().contains("dailymotion"))) {
                return CellType.MovieItemCell.ordinal();
            } else {
                return CellType.ItemCell.ordinal();
            }
        } else {
            return CellType.TextItemCell.ordinal();
        }
    }

    // View holders for each cell type
    static class TextCellHolder {
        TextView title;
        ImageView closeButton;
    }
    /**
     * Like the other holders, this caches the child views of one layout so a recycled row is
     * refilled without calling findViewById again; the holder class must match the layout of the
     * row it is tagged on.
     */
    static class TextItemHolder {
        TextView title;
        TextView name;
        TextView datetime;
        ImageView closeButton;
    }

    static class MovieItemHolder {
        TextView title;
        TextView name;
        TextView datetime;
        ImageView image;
        ImageView closeButton;
    }

    static class ItemHolder {
        TextView title;
        TextView name;
        TextView datetime;
        ImageView image;
        ImageView closeButton;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every ordinal getItemViewType returns, so the list only hands getView a
        // convertView built for the same type and the holder cast succeeds.
        return CellType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type decides both the layout to inflate and the holder class to cast the tag to.
        int type = getItemViewType(position);
        final ItemData item = getItemAt(position);

        if(type == CellType.TextCell.ordinal()){
            // テキストセル
            TextCellHolder holder;

            if (convertView == null){
                // Inflated with the parent for layout parameters but not attached, because the
                // list adds the returned row itself.
                convertView = inflater.inflate(R.layout.fragment_bookmark, parent, false /* attachToRoot */);

                holder = new TextCellHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.closeButton = (ImageView) convertView.findViewById(R.id.closebtn);

                convertView.setTag(holder);
            }else {
                // Recycled row: the tag is the holder that was stored when the row was inflated.
                holder = (TextCellHolder) convertView.getTag();
            }

            holder.title.setText(item.getTitle());

            // Both branches set visibility because a recycled row keeps whatever state its
            // previous item left.
            if(editMode) {
                holder.closeButton.setVisibility(View.VISIBLE);
            } else {
                holder.closeButton.setVisibility(View.INVISIBLE);
            }
        }
        else if(type == CellType.ItemCell.ordinal()) {
            ItemHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_item, parent, false /* attachToRoot */);

                holder = new ItemHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.datetime = (TextView) convertView.findViewById(R.id.datetime);
                holder.image = (ImageView) convertView.findViewById(R.id.img);
                holder.closeButton = (ImageView) convertView.findViewById(R.id.closebtn);

                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            holder.title.setText(item.getTitle());
            holder.name.setText(item.getName());

            // A null creation time clears the date text a reused row may still hold.
            if(item.getCreatedAt() != null) {
                holder.datetime.setText(AppUtils.timeAgo(item.getCreatedAt()));
            } else {
                holder.datetime.setText("");
            }

            if(editMode) {
                holder.closeButton.setVisibility(View.VISIBLE);
            } else {
                holder.closeButton.setVisibility(View.INVISIBLE);
            }

            // A final local lets the callback reach the view to animate it.
            final ImageView imageView = holder.image;
            String url = item.getImage();
            // noFade turns off Picasso's own fade, so the only fade-in is the 400 ms accelerating
            // alpha animation in onSuccess; onError does nothing.
            Picasso.with(this.context)
                    .load(url)
                    .noFade()
                    .into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            Animation animation = new AlphaAnimation(0.0f, 1.0f);
                            animation.setInterpolator(new AccelerateInterpolator());
                            animation.setDuration(400);
                            imageView.startAnimation(animation);
                        }

                        @Override
                        public void onError() {

                        }
                    });
        } else if(type == CellType.MovieItemCell.ordinal()){

            // movie
            MovieItemHolder holder;

            // The movie row goes through the same steps as ItemCell but uses its own layout and
            // holder type.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_movie_item, parent, false /* attachToRoot */);

                holder = new MovieItemHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.datetime = (TextView) convertView.findViewById(R.id.datetime);
                holder.image = (ImageView) convertView.findViewById(R.id.img);
                holder.closeButton = (ImageView) convertView.findViewById(R.id.closebtn);

                convertView.setTag(holder);
            } else {
                holder = (MovieItemHolder) convertView.getTag();
            }

            holder.title.setText(item.getTitle());
            holder.name.setText(item.getName());
            // A null creation time clears any date text left on a recycled row, as in the other
            // row types.
            if(item.getCreatedAt() != null) {
                holder.datetime.setText(AppUtils.timeAgo(item.getCreatedAt()));
            } else {
                holder.datetime.setText("");
            }

            if(editMode) {
                holder.closeButton.setVisibility(View.VISIBLE);
            } else {
                holder.closeButton.setVisibility(View.INVISIBLE);
            }

            final ImageView imageView = holder.image;
            String url = item.getImage();
            Picasso.with(this.context)
                    .load(url)
                    .noFade()
                    .into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            Animation animation = new AlphaAnimation(0.0f, 1.0f);
                            animation.setInterpolator(new AccelerateInterpolator());
                            animation.setDuration(400);
                            imageView.startAnimation(animation);
                        }

                        @Override
                        public void onError() {

                        }
                    });
        } else {

            TextItemHolder holder;

            if (convertView == null) {
                // Text-only rows have no image view, so no image load is started for them.
                convertView = inflater.inflate(R.layout.fragment_text_item, parent, false /* attachToRoot */);

                holder = new TextItemHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.datetime = (TextView) convertView.findViewById(R.id.datetime);

                holder.closeButton = (ImageView) convertView.findViewById(R.id.closebtn);

                convertView.setTag(holder);
            } else {
                holder = (TextItemHolder) convertView.getTag();
            }
            holder.title.setText(item.getTitle());
            holder.name.setText(item.getName());
            if(item.getCreatedAt() != null) {
                holder.datetime.setText(AppUtils.timeAgo(item.getCreatedAt()));
            } else {
                holder.datetime.setText("");
            }

            if(editMode) {
                holder.closeButton.setVisibility(View.VISIBLE);
            } else {
                holder.closeButton.setVisibility(View.INVISIBLE);
            }
        }

        // The same view is returned whether it was newly inflated or recycled, now filled for this
        // position.
        return convertView;
    }
}
