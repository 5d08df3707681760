/*
 * Binds a wide suggested-app tile. It sizes the cell from the holder's wide child size and large
 * height and offsets the first tile further from the left edge. It shows a new badge for new apps
 * and fills in the name, description and logo.
 */
package com.baidu.hi.eapp.itemview;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.viewholder.ItemViewHolder;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.mail.utils.LogUtils;

public class SuggestedGridItem<T> extends BaseEappItemAdapter<T> {
    @Override
    public int getLayoutId() {
        return R.layout.eapp_suggested_item_grid;
    }

    @Override
    public void bind(ItemViewHolder holder, T t, int index, int viewType) {
        holder.itemView.setLayoutParams(new AbsListView.LayoutParams(holder.getChildSizeWide(), ItemViewHolder.getLargeHeight()));
        final TextView itemName = (TextView) holder.itemView.findViewById(R.id.item_name);
        final TextView itemDescribe = (TextView) holder.itemView.findViewById(R.id.item_describe);
        final ImageView itemLogo = (ImageView) holder.itemView.findViewById(R.id.item_logo);
        final ImageView eappNewIcon = (ImageView) holder.itemView.findViewById(R.id.item_new_icon);
        final RelativeLayout suggestedLayoutItem =
                (RelativeLayout) holder.itemView.findViewById(R.id.item_layout);
        // Fresh wrap-content params on each bind, so a margin set for one index does not carry
        // over to a reused view.
        RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        int leftMargin;
        // The first tile gets a twentieth of the wide child size, so a 400 px cell gives a 20 px
        // margin; later tiles get 2 dp converted to pixels.
        if (index == 0) {
            leftMargin = holder.getChildSizeWide() / 20;
        } else {
            leftMargin = CommonUtils.dpToPx(2f);
        }
        itemLayoutParams.setMargins(leftMargin, 0, 0, 0);
        suggestedLayoutItem.setLayoutParams(itemLayoutParams);
        final EappEntity suggestedEapp =
                (EappEntity) t;
        // Both branches set visibility because the view may be recycled from a tile that showed
        // the badge.
        if (suggestedEapp.isNew()) {
            eappNewIcon.setVisibility(View.VISIBLE);
        } else {
            eappNewIcon.setVisibility(View.GONE);
        }

        itemName.setText(suggestedEapp.getName());
        itemDescribe.setText(suggestedEapp.getDescription());
        // With no loader instance the logo is left as it was, and only an error is logged.
        ImageLoaderManager mImageLoaderManager = ImageLoaderManager.getInstance();
        if (mImageLoaderManager != null) {
            mImageLoaderManager.displayEappDefault2(suggestedEapp.getLogo(), itemLogo);
        } else {
            LogUtils.e("ItemViewSuggestedEapp", "create HttpImageLoader fail");
        }
    }
}
