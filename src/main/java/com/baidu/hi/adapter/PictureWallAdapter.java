/*
 * Feeds a RecyclerView grid of chat pictures, videos and files from one list of PictureWallEntity
 * items, drawing each cell as a square whose side is the screen width divided by the span count.
 * The @UiThread add and remove methods change that list, resize the section decoration and notify
 * the RecyclerView, so labels and rows stay in step. Binding paints a colored tile for file-style
 * entries, a default drawable for placeholders, or starts a thumbnail load whose callback checks a
 * view tag before drawing. In check mode, checkboxes appear and at most nine items can be checked.
 * A tap opens a video, a file, or an image pager built from the non-Bos items.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.PreviewImageDetails;
import com.baidu.hi.activities.album.PreviewVideoDetails;
import com.baidu.hi.common.chat.click.FileShareClickListener;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.PictureWallEntity;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.widget.HiCheckBox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PictureWallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by every cell: file-style image entries get the first fill and file-style videos the
     * second, in place of a thumbnail.
     */
    private static final ColorDrawable imageBackground = new ColorDrawable(Color.parseColor("#04A8FF"));
    private static final ColorDrawable videoBackground = new ColorDrawable(Color.parseColor("#7C7BF7"));
    /**
     * Single backing list; its index order is the adapter position, and the section decoration,
     * the checked state and openEntity all read it directly.
     */
    final List<PictureWallEntity> items = new ArrayList<>();
    private final com.baidu.hi.widget.GridSectionDecoration labelIndexer;
    private final RelativeLayout.LayoutParams itemLayoutParams;

    private final long chatId;
    private final int chatType;
    private boolean checkMode = false;

    public PictureWallAdapter(int spanCount, long chatId, int chatType) {
        // The decoration is created with the size the list has now (zero) and is kept current by
        // calling update after every change to items; its tag lookup returns an empty label for a
        // negative position and the entity's label otherwise.
        labelIndexer = new com.baidu.hi.widget.GridSectionDecoration(items.size(), spanCount) {
            @Override
            public String getSectionTag(int position) {
                if (position < 0) {
                    return "";
                }
                return items.get(position).getLabel();
            }
        };
        // Each cell is square with side equal to screen width over spanCount, for example 1080 px
        // over 4 spans gives 270 by 270; if no WindowManager is returned the point stays at 0,0
        // and cells get zero size.
        Point point = new Point();
        WindowManager wm = (WindowManager) HiApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getSize(point);
        }
        itemLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.width = point.x / spanCount;
        itemLayoutParams.height = point.x / spanCount;
        this.chatId = chatId;
        this.chatType = chatType;
    }

    @UiThread
    public boolean toggleCheckMode() {
        // Entering or leaving check mode always starts with nothing checked, and the full refresh
        // shows or hides every checkbox.
        checkMode = !checkMode;
        clearChecked(true);
        return checkMode;
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    @UiThread
    public void clearChecked(boolean update) {
        for (PictureWallEntity entity : items) {
            entity.setChecked(false);
        }

        // Passing false clears the flags without a redraw, so visible checkboxes keep their old
        // look until they are bound again.
        if (update) {
            notifyDataSetChanged();
        }
    }

    public boolean contains(PictureWallEntity entity) {
        return items.contains(entity);
    }

    @UiThread
    public void prependItems(List<PictureWallEntity> newItems) {
        // New items go before the existing ones, so every old position shifts by newItems.size();
        // the range insert at 0 tells the RecyclerView exactly that.
        items.addAll(0, newItems);
        labelIndexer.update(getItemCount());
        notifyItemRangeInserted(0, newItems.size());
    }

    @UiThread
    public void appendItems(List<PictureWallEntity> newItems) {
        int start = items.size();
        items.addAll(newItems);
        labelIndexer.update(getItemCount());
        notifyItemRangeInserted(start, newItems.size());
    }

    @UiThread
    public void removeItems(List<PictureWallEntity> newItems) {
        // removeAll matches by equals and the removed entries may be scattered, so a full refresh
        // is used instead of a range notice.
        items.removeAll(newItems);
        labelIndexer.update(getItemCount());
        notifyDataSetChanged();
    }

    @UiThread
    public boolean removeByMsgId(long bMsgId, long sMsgId) {
        boolean hasRemove = false;
        // Entries are matched on getsBaseMsgId equal to bMsgId; every match is removed through the
        // iterator, which allows removal during the loop, and the refresh runs only when something
        // was removed.
        for (Iterator<PictureWallEntity> it = items.iterator(); it.hasNext(); ) {
            if (it.next().getsBaseMsgId() == bMsgId) {
                hasRemove = true;
                it.remove();
            }
        }
        if (hasRemove) {
            labelIndexer.update(getItemCount());
            notifyDataSetChanged();
        }

        return hasRemove;
    }

    @Nullable
    public PictureWallEntity firstRealEntity() {
        if (!isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isPlaceholder()) {
                    return items.get(i);
                }
            }
        } else {
            return null;
        }
        return null;
    }

    @Nullable
    public PictureWallEntity lastEntity() {
        return isEmpty() ? null : items.get(items.size() - 1);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public com.baidu.hi.widget.GridSectionDecoration getLabelIndexer() {
        return labelIndexer;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PictureViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_picturewall,
                parent, false));
    }

    /**
     * The callback may fire after the holder has been rebound to another entity, so the draw is
     * posted to the main thread and made only if the thumb view's tag, set to the entity's file
     * name at bind time, is contained in the loaded URL; a cleared tag skips the draw.
     */
    private ImageCallback createImageCallback(final PictureViewHolder holder) {
        ImageCallback callback = new ImageCallback() {
            @Override
            public void onImageResponse(ImageResult res) {
                if (res.isSucceeded() && res.getBitmap() != null) {
                    final String url = res.getImageRequest().fileFullName;
                    if (holder.thumbView != null) {
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Object tag = holder.thumbView.getTag(holder.thumbView.getId());
                                if (tag != null && url.contains(tag.toString())) {
                                    holder.thumbView.setImageBitmap(res.getBitmap());
                                }
                            }
                        });
                    }
                    // A nonzero targetId on the request marks the bitmap as a large image, which
                    // is also stored in the loader's cache under the URL plus an "@4" suffix.
                    boolean isBigImage = (int) res.getImageRequest().targetId != 0;
                    if (isBigImage && !StringUtil.isNull(url)) {
                        ImageLoader2.getInstance().cacheBitmap(url + "@4", res.getBitmap());
                    }
                }
            }
        };
        return callback;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        viewHolder.itemView.setTag(i);
        // getItemViewType always returns 1, so this branch runs for every row.
        if (viewHolder.getItemViewType() == 1) {
            final PictureWallEntity entity = items.get(i);
            final PictureViewHolder holder = (PictureViewHolder) viewHolder;

            // 图片宽高一致
            holder.itemView.setLayoutParams(itemLayoutParams);
            // 多选框
            holder.checkBox.setVisibility(checkMode && !entity.isPlaceholder() ? View.VISIBLE : View.GONE);
            // The previous listener is detached, and the checked state is applied before this bind
            // attaches its own listener.
            holder.checkBox.setOnCheckedChangeListenerExt(null);
            holder.checkBox.setChecked(entity.isChecked());

            if (entity.isExpired()) {
                holder.invalidFlag.setVisibility(View.VISIBLE);
            } else {
                holder.invalidFlag.setVisibility(View.GONE);
            }

            // The tag is cleared first so a thumbnail still loading for this view's previous
            // entity fails the callback's tag check; it is set again only for a real thumbnail
            // load below.
            holder.thumbView.setTag(holder.thumbView.getId(), null);
            // File-style entries show their name over a flat colored tile with an image or video
            // icon, and never the mask layer.
            if (entity.showByFile()) {
                holder.fileNameView.setText(entity.getRealFileName());

                holder.videoIcon.setVisibility(View.VISIBLE);
                holder.maskLayer.setVisibility(View.GONE);
                if (entity.isImage()) {
                    holder.thumbView.setImageDrawable(imageBackground);
                    holder.videoIcon.setImageResource(R.drawable.ic_picwall_img);
                } else if (entity.isVideo()) {
                    holder.thumbView.setImageDrawable(videoBackground);
                    holder.videoIcon.setImageResource(R.drawable.ic_picwall_video);
                }
            } else {
                holder.fileNameView.setText("");

                // Outside file-style display, the video icon and mask layer appear only for
                // videos.
                holder.videoIcon.setVisibility(entity.isVideo() ? View.VISIBLE : View.GONE);
                holder.maskLayer.setVisibility(entity.isVideo() ? View.VISIBLE : View.GONE);
                if (entity.isPlaceholder()) {
                    // 占位文件
                    holder.thumbView.setImageResource(R.drawable.adapter_picture_wall_item_default);
                } else {
                    // 图片
                    holder.thumbView.setTag(holder.thumbView.getId(), entity.getFileName());
                    // The loader gets message ids, cut count and chat type along with a default
                    // drawable, and reports back through createImageCallback.
                    ImageLoader2.getInstance().loadThumbnail(entity.getFileName(),
                            holder.thumbView, entity.getFromUser(),
                            createImageCallback(holder), entity.getsBaseMsgId(), entity.getsMsgId2(),
                            0, entity.getCutCount(), entity.getChatType(),
                            R.drawable.adapter_picture_wall_item_default);
                }
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!entity.isPlaceholder()) {
                        openEntity(holder, entity, holder.itemView);
                    }
                }
            });

            holder.checkBox.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A placeholder can never stay checked; the box is forced back off.
                    if (entity.isPlaceholder()) {
                        buttonView.setChecked(false);
                    } else {
                        // getCheckedEntities scans all items, so with nine already checked a tenth
                        // tick is reverted and a toast shows the limit; unchecking is always
                        // allowed.
                        if (isChecked && getCheckedEntities().size() >= 9) {
                            buttonView.setChecked(false);
                            CommonUtils.showToast(HiApplication.context
                                    .getString(R.string.photo_select_overnum_toast, 9));
                        } else {
                            // 按当前位置更新选中状态
                            int pos = holder.getAdapterPosition();
                            items.get(pos).setChecked(isChecked);
                        }
                    }
                }
            });
        }
    }

    void openEntity(@NonNull PictureViewHolder holder,
                    @NonNull PictureWallEntity entity, @NonNull View v) {
        // Bos entries open on their own: a non-file entry reaches the video preview through the
        // static ClusterRegistry.chatInfo, which must be set before the activity starts, and a
        // file-style entry goes to the file share click handler; a null ChatInformation does
        // nothing.
        if (entity.isFromBos()) {
            // 如果是Bos数据，则直接显示
            ChatInformation chatInfo = entity.toChatInformation();
            if (chatInfo != null) {
                if (!entity.showByFile()) {
                    ClusterRegistry.chatInfo = chatInfo;
                    Intent intent = new Intent(holder.getContext(), PreviewVideoDetails.class);
                    intent.putExtra("self", false);
                    holder.getContext().startActivity(intent);
                } else {
                    new FileShareClickListener(holder.getContext(), chatInfo).onClick(v);
                }
            }
        } else {
            // The image pager gets only non-Bos items, so the tapped adapter position is remapped
            // into that filtered list; for items A(Bos), B, C(Bos), D and a tap on D at 3, the
            // list is B, D and the position becomes 1.
            int pos = holder.getAdapterPosition();
            final Intent intent = new Intent(holder.getContext(), PreviewImageDetails.class);
            intent.putExtra("start_activity_from", "start_activity_from_picture_wall");
            List<PictureWallEntity> list = new ArrayList<>();
            for (int k = 0; k < items.size(); k++) {
                PictureWallEntity singleEntity = items.get(k);
                if (!singleEntity.isFromBos()) {
                    list.add(singleEntity);
                    if (k == pos) {
                        pos = list.size() - 1;
                    }
                }
            }
            intent.putExtra("key_image_position", pos);
            // The list goes to the preview through a static setter rather than the intent, so it
            // has to be set before startActivity.
            PreviewImageDetails.setPictureWallEntity(list);
            intent.putExtra("chat_intent_chatId", chatId);
            intent.putExtra("key_images_is_group", chatType);
            holder.getContext().startActivity(intent);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    public List<PictureWallEntity> getCheckedEntities() {
        List<PictureWallEntity> entities = new ArrayList<>();
        for (PictureWallEntity entity : items) {
            if (entity.isChecked()) {
                entities.add(entity);
            }
        }

        return entities;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    private static class PictureViewHolder extends RecyclerView.ViewHolder {

        final ImageView thumbView;
        final HiCheckBox checkBox;
        final ImageView videoIcon;
        final TextView invalidFlag;
        final View maskLayer;
        final TextView fileNameView;

        PictureViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_thumb);
            checkBox = (HiCheckBox) itemView.findViewById(R.id.image_selected_checkbox);
            videoIcon = (ImageView) itemView.findViewById(R.id.iv_video);
            invalidFlag = (TextView) itemView.findViewById(R.id.invalid_flag);
            fileNameView = (TextView) itemView.findViewById(R.id.fileName);
            maskLayer = itemView.findViewById(R.id.mask_layer);
        }

        Context getContext() {
            return itemView.getContext();
        }
    }
}
