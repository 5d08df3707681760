/*
 * Shows a string-array resource as a list in which one row, the one at the index given at
 * construction, displays a selection image. The constructor copies the array into list, and the
 * count, items and views are all read from that list.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SingleChoiceAdapter extends BaseAdapter {

    private String[] items;

    private final Context context;

    private final List<String> list = new ArrayList<>();

    private final LayoutInflater inflater;

    /**
     * Set only in initItems, so an index outside 0 to count−1, such as −1, leaves every select
     * image hidden.
     */
    private int selectedIndex;

    public SingleChoiceAdapter(Context context, int arrayRes, int initIndex) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initItems(arrayRes, initIndex);
    }

    private void initItems(int arrayRes, int initIndex) {
        if (null == items) {
            this.items = context.getResources().getStringArray(arrayRes);
        }
        // Copies the strings in array order, so position i shows items[i].
        Collections.addAll(list, items);
        this.selectedIndex = initIndex;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    /**
     * With a null parent, the row root's layout attributes from XML are not applied against the
     * list.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(
                    R.layout.single_choice_list_item, null);
            holder = new ViewHolder();
            holder.contentText = (TextView) convertView
                    .findViewById(R.id.content_txt);
            holder.selectImage = (ImageView) convertView
                    .findViewById(R.id.select_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.contentText.setText(list.get(position));
        // Both branches are needed because recycled rows keep their last visibility. For example,
        // with selectedIndex 1, a view reused from row 1 for row 3 must be hidden again.
        if (selectedIndex == position) {
            holder.selectImage.setVisibility(View.VISIBLE);
        } else {
            holder.selectImage.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView contentText;
        ImageView selectImage;
    }
}
