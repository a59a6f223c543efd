/*
 * Backs the member filter list: one row per name in AppSettings.memberNames, each showing the
 * name, a subtitle, a drawable looked up by name, and a switch reflecting the shared memberStates
 * map, where 1 means on. Names with a link are drawn underlined in blue and are the only enabled
 * rows. Flipping a switch goes through onTouch, which updates memberStates, stores the value in
 * the "担当" preferences and broadcasts initializeTableViewData so other screens can rebuild their
 * data.
 */
package com.meldara;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.meldara.arashi.R;

public class FilterAdapter extends BaseAdapter implements View.OnTouchListener {
    private Context context;
    private LayoutInflater inflater;
    private AppSettings settings;

    // コンストラクタ
    public FilterAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context must be a MainActivity; any other context makes this cast throw.
        this.settings = (AppSettings)((MainActivity)this.context).getApplication();
    }

    // アイテムを取得
    public Boolean getState(int position) {
        // Compares the unboxed Integer to 1, so a name missing from memberStates throws instead of
        // reading as off.
        return settings.memberStates.get(AppSettings.memberNames[position]) == 1;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    // アイテム数を取得
    @Override
    public int getCount() {
        return AppSettings.memberNames.length;
    }

    // アイテムを取得
    @Override
    public Object getItem(int position) {
        return getState(position);
    }

    // IDを取得
    @Override
    public long getItemId(int position) {
        return position;
    }

    static class FilterViewHolder {
        TextView titleView;
        TextView subtitleView;
        RoundedImageView imageView;
        Switch memberSwitch;
    }

    // Viewを取得
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        FilterViewHolder holder;

        if (convertView == null) {
            // Viewを新規作成
            rowView = inflater.inflate(R.layout.fragment_filter, parent, false);

            // ViewHolderを設定
            holder = new FilterViewHolder();

            // UIオブジェクトを設定
            holder.titleView = (TextView) rowView.findViewById(R.id.title);
            holder.subtitleView = (TextView) rowView.findViewById(R.id.subTitle);
            holder.imageView = (RoundedImageView) rowView.findViewById(R.id.img);
            holder.memberSwitch = (Switch) rowView.findViewById(R.id.memberSwitch);

            // The listener is attached once per new row, while the tag is reset below on every
            // bind, so a recycled switch reports the position it currently shows.
            holder.memberSwitch.setTag(position);
            holder.memberSwitch.setOnTouchListener(this);

            rowView.setTag(holder);
        } else {
            // 再利用
            rowView = convertView;
            holder = (FilterViewHolder) rowView.getTag();
        }

        // テキストを設定
        String name = AppSettings.memberNames[position];
        holder.titleView.setText(name);

        // Both branches set the flags and colour explicitly because a recycled row may still carry
        // the other style.
        if (AppSettings.memberLinks.get(name).length() > 0) {
            holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder.titleView.setTextColor(Color.BLUE);
        } else {
            holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            holder.titleView.setTextColor(Color.BLACK);
        }

        holder.subtitleView.setText(AppSettings.memberSubtitles.get(name));

        // 画像を設定
        int resId = context.getResources().getIdentifier(AppSettings.memberImages.get(name), "drawable", context.getPackageName());
        holder.imageView.setImageResource(resId);

        holder.memberSwitch.setChecked((settings.memberStates.get(name) == 1));
        holder.memberSwitch.setTag(position);

        return rowView;
    }

    /**
     * Rows without a link are disabled, so the list's item click only fires for members that have
     * a page to open.
     */
    @Override
    public boolean isEnabled(int position) {
        String name = AppSettings.memberNames[position];
        return AppSettings.memberLinks.get(name).length() > 0;
    }

    // タッチリスナー
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts on ACTION_UP, before the switch handles the touch and toggles, so the new state is
        // the opposite of isChecked; for a checked switch stored as 1, state becomes false, the
        // stored 1 means on, which differs from false, and 0 is written.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean state = !(((Switch)v).isChecked());
            int position = (int)v.getTag();
            Log.d("MATOME", String.valueOf(position) + String.valueOf(state));

            String key = AppSettings.memberNames[position];

            if ((settings.memberStates.get(key) == 1) != state) {
                Log.d("MATOME", key + " changed");

                settings.memberStates.put(key, state ? 1 : 0);

                SharedPreferences pref = this.context.getSharedPreferences("担当", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt(key, state ? 1 : 0);
                editor.apply();

                LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("initializeTableViewData"));
            }
        }

        // Returning false leaves the touch to the switch itself, so it still toggles on screen.
        return false;
    }
}
