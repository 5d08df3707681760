/*
 * Shows language names as a single-choice list. The row whose index matches the stored
 * translation-language index gets a visible check image. That index is read once, when the adapter
 * is built.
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
import com.baidu.hi.common.PreferenceUtil;

import java.util.List;

public class LanguageAdapter extends BaseAdapter {

    private final List<String> languageData;
    private final Context context;
    /**
     * Set only in the constructor; nothing here changes it afterwards, so the mark stays on the
     * same index even when the stored preference changes.
     */
    private int selectedPosition;

    public LanguageAdapter(Context context, List<String> data) {
        this.context = context;
        this.languageData = data;
        selectedPosition = PreferenceUtil.getTranslateLanguageIndex();
    }

    @Override
    public int getCount() {
        // A null data list counts as zero rows.
        return languageData == null ? 0 : languageData.size();
    }

    @Override
    public Object getItem(int position) {
        return languageData == null ? null : languageData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A holder is made only when a new view is inflated; recycled views supply theirs through
        // the tag.
        LanguageItemHolder holder = null;
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.single_choice_list_item, null);
            holder = new LanguageItemHolder();
            holder.contentText = (TextView) convertView.findViewById(R.id.content_txt);
            holder.selectImage = (ImageView) convertView.findViewById(R.id.select_img);
            convertView.setTag(holder);
        } else {
            holder = (LanguageItemHolder) convertView.getTag();
        }
        if (languageData != null) {
            holder.contentText.setText(languageData.get(position));
        }
        // Non-selected rows hide the check image explicitly, so a recycled row does not keep a
        // check from its earlier position.
        if (selectedPosition == position) {
            holder.selectImage.setVisibility(View.VISIBLE);
        } else {
            holder.selectImage.setVisibility(View.GONE);
        }
        return convertView;
    }

    class LanguageItemHolder {

        TextView contentText;
        ImageView selectImage;
    }
}
