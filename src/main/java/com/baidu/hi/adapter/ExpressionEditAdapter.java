/*
 * Lists emotion packages with a checkbox on each row. Each toggle updates the package's own
 * selected flag and a set of checked emotion ids, then hands the whole set to the
 * CheckStatusListener.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.EmotionPackage;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExpressionEditAdapter extends BaseAdapter {

    private List<EmotionPackage> mListData;
    private final LayoutInflater mInflater;
    /**
     * Ids of checked packages, stored as long. The checkbox listener keeps this set in step with
     * each package's selected flag, while clearChecked empties it without touching those flags.
     */
    final Set<Long> checkedIds;
    /**
     * It is called on every toggle without a null check, so it must be set before any checkbox can
     * change.
     */
    CheckStatusListener checkStatusListener;

    public void setCheckStatusListener(CheckStatusListener checkStatusListener) {
        this.checkStatusListener = checkStatusListener;
    }

    public ExpressionEditAdapter(Context context,
                                 List<EmotionPackage> list) {
        mListData = list;
        checkedIds = new HashSet<>();
        mInflater = LayoutInflater.from(context);
    }

    public void setListData(List<EmotionPackage> list) {
        mListData = list;
        // Swaps the list and refreshes the rows; a null list shows no rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        EditViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new EditViewHolder();
            // Inflated with no parent, so the layout root's own layout params are not applied; the
            // lint warning for that is suppressed above.
            convertView = mInflater.inflate(R.layout.drag_list_item, null);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.click_remove);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.express_thumbnail);
            viewHolder.name = (TextView) convertView.findViewById(R.id.express_name);
            viewHolder.description = (TextView) convertView.findViewById(R.id.express_description);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EditViewHolder) convertView.getTag();
        }
        EmotionPackage ep = mListData.get(i);

        // A null package leaves a recycled row showing whatever it last held.
        if (ep != null) {
            // The tag is set before setChecked. If setChecked fires the listener left from the
            // row's previous item, that listener then reads this package from the tag rather than
            // the old one.
            viewHolder.checkBox.setTag(ep);
            viewHolder.checkBox.setChecked(ep.isSelected());
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EmotionPackage packger = (EmotionPackage) buttonView.getTag();
                    if (null == packger) {
                        LogUtil.e("ExpressionEditAdapter", "Express::onCheckedChanged compound button get tag is null.");
                        return;
                    }
                    packger.setSelected(isChecked);
                    LogUtil.i("ExpressionEditAdapter", "Express::onCheckedChanged isChecked: " + isChecked + " id: " + packger.getEmotionId());
                    if (isChecked) {
                        // The int id is cast to long before boxing so it matches the Long entries;
                        // an Integer would never equal them, and remove would do nothing.
                        checkedIds.add((long) packger.getEmotionId());
                    } else {
                        checkedIds.remove((long) packger.getEmotionId());
                    }
                    checkStatusListener.onCheckStatusChanged(checkedIds);
                }
            });

            viewHolder.name.setText(ep.getName());
            viewHolder.description.setText(ep.getDescription());
            String thumnailMd5 = ep.getThumbnail();
            final int id = ep.getEmotionId();
            // A blank thumbnail shows the default icon.
            if (StringUtil.isNotBlank(thumnailMd5)) {
                // A non-blank thumbnail value is appended to a fixed base URL and loaded, with the
                // default icon as the fallback resource.
                String thumbnailUrl = "https://files.example/" + thumnailMd5;
                ExpressionLogic.getInstance().loadHeadIcon(id, thumbnailUrl, viewHolder.thumbnail, R.drawable.default_headicon_online);
            } else {
                viewHolder.thumbnail.setImageResource(R.drawable.default_headicon_online);
            }
        }

        return convertView;
    }

    public void clearChecked() {
        checkedIds.clear();
    }

    static class EditViewHolder {
        CheckBox checkBox;
        ImageView thumbnail;
        TextView name;
        TextView description;
    }

    public interface CheckStatusListener {
        void onCheckStatusChanged(Set<Long> ids);
    }
}
