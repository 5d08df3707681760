/*
 * Feeds a GridView of agent entries laid out eight per row, padding the item count with blank
 * cells so the last row is full. Each real cell shows an icon, either a bundled resource or an
 * image loaded through ImageLoaderManager. Its label comes from a string resource or, when there
 * is none, from the item's name or url depending on the UI language. gridItems is public and read
 * on every call, so changes to it appear after notifyDataSetChanged.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.AgentItem;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ObjectUtils;

import java.util.List;

/**
 * 九宫格adapter
 */
public class GridAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    public final List<AgentItem> gridItems;

    /**
     * 构造函数
     * @param context 上下文
     * @param list 列表对象
     */
    public GridAdapter(Context context, GridView gridView, List<AgentItem> list) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gridItems = list;
    }

    @Override
    public int getCount() {
        if (gridItems == null) {
            return 0;
        } else {
            // Rounds up to a whole number of rows: 10 items give (10 + 7) / 8 * 8 = 16 cells, 8
            // give 8 and 0 give 0.
            final int gridColumn = 8;
            return (gridItems.size() + gridColumn - 1) / gridColumn * gridColumn;
        }
    }

    @Override
    public Object getItem(int position) {
        // Padding positions past the real items return null.
        if (position < gridItems.size()) {
            return gridItems.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.opt_griditem_imageview, null);
            holder = new GridViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.opt_griditem_imageview);
            holder.labelView = (TextView) convertView.findViewById(R.id.opt_griditem_txt);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        // Padding cells are made clickable and focusable so they consume touches themselves and
        // the grid's item click never fires for them. Real cells clear these flags so the GridView
        // handles their clicks; both branches set the flags because views are recycled.
        if (gridItems.size() <= position) {
            convertView.setFocusable(true);
            convertView.setClickable(true);
            convertView.setFocusableInTouchMode(true);
            holder.iconView.setImageDrawable(null);
            holder.labelView.setText("");
        } else {
            convertView.setFocusable(false);
            convertView.setClickable(false);
            convertView.setFocusableInTouchMode(false);

            AgentItem item = gridItems.get(position);
            // An id of 0 leaves the icon view's current id in place.
            if (item.getId() != 0) {
                holder.iconView.setId(item.getId());
            }

            // Items whose title equals the "-13" marker load their icon from description through
            // the image loader; all others use extra as a drawable resource id.
            if (!ObjectUtils.equals(item.getTitle(), "-13")) {
                holder.iconView.setImageResource(item.extra);
            } else {
                ImageLoaderManager.getInstance().displayPlain(item.description, holder.iconView);
            }

            // A nonzero appId is a string resource id; otherwise locales whose language ends in
            // "zh" show name and all others show url.
            if (item.appId != 0) {
                holder.labelView.setText(context.getResources().getString(item.appId));
            } else {
                if (context.getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                    holder.labelView.setText(item.name);
                } else {
                    holder.labelView.setText(item.url);
                }
            }
        }
        return convertView;
    }

    class GridViewHolder {

        ImageView iconView;
        TextView labelView;
    }

}
