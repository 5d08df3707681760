/*
 * Fills a sticker grid with CustomEmotion items, choosing one of three cell layouts per item: a
 * basic image, a remote sticker with a name label, or a custom face. The count is padded to whole
 * pages, and positions past the end of items become empty placeholder cells. setItemSize makes
 * each real cell a square of that many pixels and invalidates the grid so the new size is applied.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.CustomEmotion;
import com.baidu.hi.utils.ImageLoader2;

import java.util.List;

public class StickerGridAdapter extends BaseAdapter {

    private static final String TAG = StickerGridAdapter.class.getSimpleName();

    /**
     * Zero means cells keep their layout's own size.
     */
    private int itemSize = 0;
    private final LayoutInflater inflater;

    public final List<CustomEmotion> items;

    public StickerGridAdapter(Context context, List<CustomEmotion> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    public void setItemSize(int size) {
        this.itemSize = size;
        notifyDataSetInvalidated();
    }

    /**
     * The first item decides the page size for the whole list. With 10 remote items the count is
     * (10 + 7) / 8 * 8 = 16, so six empty cells follow; with 20 emoji items it is (20 + 17) / 18 *
     * 18 = 36. Any other kind is not padded.
     */
    @Override
    public int getCount() {
        // pad the count up to whole pages: 8 cells for remote/custom stickers, 18 for the other grid kinds
        return items == null || items.size() == 0 ? 0 :
                items.get(0).isRemote || items.get(0).isCface ?
                        (items.size() + 8 - 1) / 8 * 8 :
                        (items.get(0).isEmoji || items.get(0).isExtraEmotion || items.get(0).displayType == 1) ?
                                (items.size() + 18 - 1) / 18 * 18 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Padding positions past the end of items return null.
        return items.size() > position ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values getItemViewType returns, so a recycled view is only reused
        // for a position with the same layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // One type per layout chosen in getView: basic, remote sticker, custom face.
        final CustomEmotion item = items.size() > position ? items.get(position) : null;
        if (item == null) {
            return 0;
        }
        return item.isRemote ? 1 : item.isCface ? 2 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StickerViewHolder holder;

        final CustomEmotion tmpItem = items.size() > position ? items.get(position) : null;
        // The layout is picked only at inflation, and reuse works because view types keep the
        // three layouts apart. The name label is looked up only for the remote layout, so textView
        // stays null in the other two.
        if (convertView == null) {
            int resource = R.layout.chat_griditem_imageview;
            if (tmpItem == null) {
                resource = R.layout.chat_griditem_imageview;
            } else if (tmpItem.isRemote) {
                resource = R.layout.chat_griditem_imageview_for_remote;
            } else if (tmpItem.isCface) {
                resource = R.layout.chat_griditem_imageview_for_cface;
            }

            convertView = inflater.inflate(resource, null);
            holder = new StickerViewHolder();
            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.chat_griditem_imageview);
            if ((tmpItem != null) && tmpItem.isRemote) {
                holder.textView = (TextView) convertView.findViewById(R.id.chat_griditem_textview);
            }
            convertView.setTag(holder);
        } else {
            holder = (StickerViewHolder) convertView.getTag();
        }

        // A padding cell is made focusable and clickable, its image and label are cleared, and it
        // returns before itemSize is applied.
        if (items.size() <= position) {
            convertView.setFocusable(true);
            convertView.setClickable(true);
            convertView.setFocusableInTouchMode(true);
            holder.imageView.setImageDrawable(null);
            if (holder.textView != null) {
                holder.textView.setText("");
            }
            return convertView;
        }

        if (itemSize != 0) {
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = itemSize;
                layoutParams.height = itemSize;
                convertView.setLayoutParams(layoutParams);

            } else {
                convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            }
        }
        // Real cells undo the padding settings, because a padding view can be recycled into a real
        // item.
        convertView.setFocusable(false);
        convertView.setClickable(false);
        convertView.setFocusableInTouchMode(false);
        // displayType 2 returns after sizing without setting an image. A custom face with
        // displayType 3 falls through to drawableId like a basic item.
        if (tmpItem == null || tmpItem.displayType == 2) {
            return convertView;
        } else if (tmpItem.isRemote) {
            holder.textView.setText(tmpItem.getName());
            // Remote stickers and custom faces are loaded by md5 plus ".png", keyed by the md5's
            // hashCode, with a default sticker drawable as the fallback.
            ImageLoader2.getInstance().loadPhotoCached(tmpItem.getMd5() + ".png", holder.imageView,
                    tmpItem.getMd5().hashCode(), R.drawable.girdview_item_sticker_default, 123456L,
                    0L, 0L, 0, 0, 0, false, TAG);
        } else if (tmpItem.isCface && tmpItem.displayType != 3) {
            ImageLoader2.getInstance().loadHeadIconCached(tmpItem.getMd5() + ".png", holder.imageView,
                    tmpItem.getMd5().hashCode(), R.drawable.girdview_item_sticker_default, 123456L,
                    0L, 0L, 0, 0, 0, true, TAG);
        } else {
            holder.imageView.setImageResource(tmpItem.drawableId);

        }

        return convertView;
    }

    /**
     * textView is set only for the remote layout.
     */
    class StickerViewHolder {

        ImageView imageView;
        TextView textView;
    }

}
