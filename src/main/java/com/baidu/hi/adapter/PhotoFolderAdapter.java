/*
 * Binds a list of CallInfo records to the rows of a photo folder list, where each row shows a
 * cover thumbnail, a name and an item count. A record's endTime is the key for the cover image,
 * sessionId supplies the name, and callType is the number formatted into the count text. isVideo
 * chooses how the cover is loaded. Rows are recycled through a FolderViewHolder kept in each
 * view's tag.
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
import com.baidu.hi.entity.CallInfo;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;

import java.util.List;

@SuppressLint("InflateParams") public class PhotoFolderAdapter extends BaseAdapter {
    private final Context context;
    private final List<CallInfo> folders;
    private LayoutInflater inflater;

    static class FolderViewHolder {
        ImageView cover;
        TextView name;
        TextView count;
    }

    /**
     * Intstance Constructor
     *
     * @param context the current context
     * @param list the folders
     */
    public PhotoFolderAdapter(Context context, List<CallInfo> list) {
        super();
        this.context = context;
        this.folders = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return folders == null ? 0 : folders.size();
    }

    @Override
    public Object getItem(int position) {
        // Negative positions and a null or empty list give null; a position past the end returns
        // the last folder, so with two folders position 4 yields folders.get(1).
        return (position < 0 || folders == null)
                ? null
                : (folders.size() > position
                    ? folders.get(position)
                    : folders.size() == 0 ? null : folders.get(folders.size() - 1));
    }

    @Override
    public long getItemId(int position) {
        // Uses callerId as the row id.
        return folders == null ? 0 : folders.get(position).callerId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        if (convertView == null) {
            holder = new FolderViewHolder();
            // Recreates the inflater from context if it is missing.
            if (null == inflater)
            {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            convertView = inflater.inflate(R.layout.photo_folder_item, null);
            //相册封面
            holder.cover = (ImageView) convertView.findViewById(R.id.photo_folder_cover);
            //相册名称
            holder.name = (TextView) convertView.findViewById(R.id.photo_folder_name);
            //相册中的照片个数
            holder.count = (TextView) convertView.findViewById(R.id.photo_folder_count);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }
        CallInfo folder = folders.get(position);
        if (folder != null){
            //占位图
            ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.no_media, holder.cover);
            if (folder.endTime != 0) {
                //展示该文件夹封面
                if (folder.isVideo) {
                    // Video folders pass 16 and image folders pass 1 as the second argument, with
                    // the other arguments unchanged.
                    ImageLoader2.getInstance().loadDefaultImageByKey(folder.endTime,
                            16,
                            3, 96, holder.cover,
                            "PhotoFolderAdapter");
                } else {
                    ImageLoader2.getInstance().loadDefaultImageByKey(folder.endTime,
                            1,
                            3, 96, holder.cover,
                            "PhotoFolderAdapter");
                }
            }
            //展示该文件夹显示名称
            if (StringUtil.isNotBlank(folder.sessionId)) {
                holder.name.setText(folder.sessionId);
            } else {
                // Clears the name for a blank sessionId so a recycled row does not keep the
                // previous folder's name.
                holder.name.setText("");
            }
            //展示该文件夹中的图片个数
            holder.count.setText(String.format(context.getString(R.string.photo_folders_num), folder.callType));
        }
        return convertView;
    }
}
