/*
 * Fills a draggable grid of custom stickers, where each cell holds an image plus a mark that
 * appears only in edit mode and shows whether the sticker is selected. getView inflates or reuses
 * a cell, then the inner holder reads the adapter's edit flag and the CustomEmotion's own flags at
 * bind time. Toggling edit mode therefore changes cells only when they are next bound.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.entity.CustomEmotion;
import com.baidu.hi.utils.ImageLoader2;

import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

/**
 * Adapter for displaying custom express.
 */
public class CustomExpressAdapter extends BaseDynamicGridAdapter {

    /**
     * setEditMode does not redraw, so visible cells keep their old mark until they are rebound.
     */
    private boolean isEditMode;

    public CustomExpressAdapter(final Context context,
                                final List<?> items, final int columnCount) {
        super(context, items, columnCount);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ExpressViewHolder expressViewHolder;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.custom_express_items, null);
            expressViewHolder = new ExpressViewHolder(view);
            view.setTag(expressViewHolder);
        } else {
            expressViewHolder = (ExpressViewHolder) view.getTag();
        }
        // Items are cast to CustomEmotion, so the item list must hold only that type.
        CustomEmotion item = (CustomEmotion) getItem(position);
        expressViewHolder.bind(item);
        return view;
    }

    boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
    }

    /**
     * Declared as an inner (non-static) class so bind can read the adapter's edit flag.
     */
    private class ExpressViewHolder {
        private final ImageView itemImageView;
        private final ImageView removeImageView;

        ExpressViewHolder(View itemView) {
            itemImageView = (ImageView) itemView.findViewById(R.id.item);
            removeImageView = (ImageView) itemView.findViewById(R.id.click_remove);
        }

        void bind(CustomEmotion expression) {
            // Outside edit mode the mark is hidden, whatever the selected flag holds.
            if (isEditMode()) {
                removeImageView.setVisibility(View.VISIBLE);
                if (expression.isSelected) {
                    removeImageView.setImageResource(R.drawable.folder_photo_image_selected);
                } else {
                    removeImageView.setImageResource(R.drawable.folder_photo_image_unselected2);
                }
            } else {
                removeImageView.setVisibility(View.GONE);
            }

            // Display type 3 is drawn with the add-sticker selector under a fixed key. Every other
            // type loads the image named by its MD5 plus ".png", keyed by that MD5's hash code.
            if (expression.displayType != 3) {
                ImageLoader2.getInstance().loadHeadIconCached(expression.getMd5() + ".png",
                        itemImageView, expression.getMd5().hashCode(), R.drawable.girdview_item_sticker_default,
                        123456L, 0L, 0L, 0, 0, 0, false, "CustomExpressAdapter");
            } else {
                //add custom biaoqing icon.
                ImageLoader2.getInstance().loadHeadIconCached("00000000000001111111111111",
                        itemImageView, 0L, R.drawable.expression_add_cface_selector,
                        998877L, 0L, 0L, 0, 0, 0, false, "CustomExpressAdapter");
            }
        }
    }
}
