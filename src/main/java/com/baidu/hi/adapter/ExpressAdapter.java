/*
 * Turns a list of ExpressItem into image cells for an AbsListView. getView reuses any recycled
 * ImageView or makes a new one scaled CENTER_INSIDE, sizes it to the parent's width and
 * itemHeight, and shows the item's drawable, else its resource id, else nothing.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.baidu.hi.entity.ExpressItem;

import java.util.List;

/**
 * The cells of one page of expressions: each shows its expression's image.
 */
public class ExpressAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference, not copied, so edits by the caller show once the list next redraws.
     */
    public final List<ExpressItem> items;
    /**
     * WRAP_CONTENT until setItemHeight gives a pixel height; the notify there makes every cell
     * read the new height.
     */
    private int itemHeight = AbsListView.LayoutParams.WRAP_CONTENT;

    public ExpressAdapter(Context context, List<ExpressItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * @param itemHeight the height (px) of each cell
     */
    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ExpressItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
        ExpressItem item = items.get(position);
        // drawable wins over drawableId, and an id of 0 means none; the final clear keeps a reused
        // view from showing its previous item.
        if (item.drawable != null) {
            imageView.setImageDrawable(item.drawable);
        } else if (item.drawableId != 0) {
            imageView.setImageResource(item.drawableId);
        } else {
            imageView.setImageDrawable(null);
        }
        return imageView;
    }
}
