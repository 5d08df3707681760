/*
 * Binds a category header row in the app list. The settings link appears only for the first or the
 * common category; tapping it posts StartEditmodeEvent on the app bus and sends a log report. The
 * title is tinted with the c_2 color. When viewType is 1 the link is hidden, a drag-sort hint is
 * appended for the common category, and the background turns white.
 */
package com.baidu.hi.eapp.itemview;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.EappCategoryEntity;
import com.baidu.hi.eapp.event.StartEditmodeEvent;
import com.baidu.hi.eapp.viewholder.ItemViewHolder;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.utils.LogReporter;

public class CategoryTitleItem<T> extends BaseEappItemAdapter<T> {
    @Override
    public int getLayoutId() {
        return R.layout.eapp_category_title;
    }

    @Override
    public void bind(ItemViewHolder holder, T t, int index, int viewType) {
        RelativeLayout eappCategory = (RelativeLayout) holder.itemView.
                findViewById(R.id.eapp_category);
        TextView categoryTitle = (TextView) holder.itemView.findViewById(R.id.category_title);
        TextView categorySetting = (TextView) holder.itemView.findViewById(R.id.category_setting);
        EappCategoryEntity eappCategoryEntity = (EappCategoryEntity) t;
        // Both branches set visibility because holders are reused, so a row without the link must
        // hide what an earlier binding showed.
        if (eappCategoryEntity.isFirst() || eappCategoryEntity.isCommon()) {
            categorySetting.setText(R.string.staff_manage);
            categorySetting.setVisibility(View.VISIBLE);
            categorySetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HiApplication.getInstance().postBusEvent(new StartEditmodeEvent());
                    EappReport reportItem = new EappReport(3);
                    LogReporter.getInstance().reportLogDirect(reportItem);
                }
            });
        } else {
            categorySetting.setVisibility(View.GONE);
        }
        String title = eappCategoryEntity.getName();
        // A null name leaves the previous title text and background in place, since nothing below
        // runs.
        if (title != null) {
            Resources resources = HiApplication.context.getResources();
            Spannable spannable = new SpannableString(title);
            spannable.setSpan(new ForegroundColorSpan(resources.getColor(R.color.c_2)), 0,
                    title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            categoryTitle.setText(spannable);

            // viewType 1 overrides the visibility chosen above, so the link is hidden even for the
            // first or common category.
            if (viewType == 1) {
                categorySetting.setVisibility(View.GONE);
                // Non-common categories append an empty span, so only the tinted title shows.
                String summary = "";
                if (eappCategoryEntity.isCommon()) {
                    summary = resources.getString(R.string.sort_by_drag_common);
                }
                Spannable summarySpannable = new SpannableString(summary);
                summarySpannable.setSpan(new ForegroundColorSpan(resources.getColor(R.color.c_3)), 0,
                        summary.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                categoryTitle.append(summarySpannable);
                eappCategory.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                eappCategory.setBackgroundColor(resources.getColor(R.color.background_6_0));
            }
        }
    }
}
