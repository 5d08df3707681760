/*
 * Shows local photos and videos in a grid with a selection checkbox on each cell, keeping the
 * host's selection, FileSelectionCache and each Photo's isChecked flag in step. newInstance stores
 * path, load type and data type as arguments; onCreate reads them back, registers on the event bus
 * and copies chat ids from the host. onCreateView builds the grid and calls loadData, which
 * chooses a FileDataLoader call from loadType, dataType and path. onGetFileData accepts only
 * results that match all three values, fills the adapter and rebuilds the selection cache; tapping
 * a cell opens PreviewMediaFileForSend with the whole list passed through PhotoCache.
 */
package com.baidu.hi.file.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.PhotoCache;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.data.FileDataLoader;
import com.baidu.hi.file.local.FileSelectionCache;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.file.view.FileChooserHost;
import com.baidu.hi.file.view.PreviewMediaFileForSend;
import com.baidu.hi.utils.ImageLoader2;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示照片的Fragment，本地图片选择
 *
 */
public class PhotoGridFragment extends Fragment implements AdapterView.OnItemClickListener, Refreshable {

    private GridView gridView;
    private PhotoAdapter photoAdapter;
    private ProgressBar progressbar;
    private RelativeLayout emptyView;
    /**
     * Null when the activity is not a FileChooserHost. updatePreview, getView and the checkbox
     * listener call it without a null check, so this fragment needs such a host.
     */
    FileChooserHost activityHandle;
    Activity activity;
    /**
     * path, loadType and dataType decide which FileDataLoader call loadData makes, and together
     * they identify which FileDataRetEvent belongs to this instance in onGetFileData.
     */
    private String path;
    /**
     * Copied from the host once in onCreate and passed as extras to the preview activity in
     * onItemClick.
     */
    private long mChatImid;
    private int mChatType;
    private int loadType;
    private int dataType;

    private boolean isWebApp = false;
    private boolean isInputBar = false;


    public void setWebApp(boolean isWebApp) {
        this.isWebApp = isWebApp;
    }

    public void setInputBar(boolean isInputBar) {
        this.isInputBar = isInputBar;
    }

    // 是否重新初始化，配合setHidden使用，用于fragment不会被destroy的情况下重用
    private boolean needsViewInit = true;
    // 是否重新加载数据，供fragment不会被destroy的重用使用
    private boolean needsDataLoad = true;

    /**
     * 创建一个Fragment
     *
     * @param path     查询路径
     * @param loadType 加载方式
     * @param dataType 查询参数，针对路径为“手机存储”的情况
     */
    public static PhotoGridFragment newInstance(String path, int loadType, int dataType) {
        PhotoGridFragment photoGridFragment = new PhotoGridFragment();
        // The capacity matches the three keys stored here, and onCreate reads them back under the
        // same names.
        Bundle bundle = new Bundle(3);
        bundle.putString("path", path);
        bundle.putInt("load_type", loadType);
        bundle.putInt("data_type", dataType);
        photoGridFragment.setArguments(bundle);
        return photoGridFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HiApplication.getInstance().registerBus(this);
        Bundle args = getArguments();
        // A missing or empty path throws, because loadData, configure and onGetFileData all use
        // path.
        path = args.getString("path");
        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("paramter path should not be null");
        }
        loadType = args.getInt("load_type", -1);
        // The passed dataType is kept only for loadType 102. For any other load type it comes from
        // the path: "0" gives 201 and anything else gives 202, so for example newInstance("5",
        // 101, 201) ends up with dataType 202.
        if (loadType == 102) {
            dataType = args.getInt("data_type", -1);
        } else {
            dataType = path.equals("0") ? 201
                    : 202;
        }
        this.activity = getActivity();
        if (activity instanceof FileChooserHost) {
            activityHandle = (FileChooserHost) activity;
        }
        if (activityHandle != null) {
            activityHandle.setFragmentHandle(this);
            mChatImid = activityHandle.getChatImid();
            mChatType = activityHandle.getChatType();
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_pic_layout, container, false);
        gridView = (GridView) v.findViewById(R.id.grid);
        emptyView = (RelativeLayout) v.findViewById(R.id.empty_list_view);
        progressbar = (ProgressBar) v.findViewById(R.id.loading);
        if (ImageLoader2.getInstance().getSizeLevel() <= 1) {
            gridView.setNumColumns(3);
        } else {
            gridView.setNumColumns(4);
        }
        // The adapter starts with an empty list rather than null, so updatePreview can iterate it
        // even before the first result arrives.
        photoAdapter = new PhotoAdapter(activity, new ArrayList<Photo>());
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(this);
        initViews();
        // Shows the loading state and starts the request; the grid is filled only when
        // onGetFileData receives the matching event.
        loadData();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && activityHandle != null) {
            // Unlike the sibling fragments, a show does not call updatePreviewView here; the
            // preview is refreshed by updatePreview when data arrives.
            activityHandle.setFragmentHandle(this);
        }
        // Each flag triggers its step once and is then cleared, so another reset or reload on a
        // later show needs a new configure call.
        if (!hidden && needsViewInit) {
            initViews();
            needsViewInit = false;
        }
        if (!hidden && needsDataLoad) {
            loadData();
            needsDataLoad = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    /**
     * 设置参数，用于fragment不会被destroy的情况下重用
     *
     * @param needsViewInit 设置成true，重新设置页面为刷新状态
     * @param needsDataLoad 设置成true，重新进行数据拉取
     */
    public void configure(String path, int loadType, int dataType, boolean needsViewInit, boolean needsDataLoad) {
        // Applies the same dataType rule as onCreate: with loadType 102 the given dataType is
        // kept, and otherwise it is derived from the path. That branch calls path.equals, so path
        // must not be null there. Nothing reloads until the next onHiddenChanged(false).
        this.path = path;
        this.needsViewInit = needsViewInit;
        this.needsDataLoad = needsDataLoad;
        this.loadType = loadType;
        if (loadType == 102) {
            this.dataType = dataType;
        } else {
            this.dataType = path.equals("0") ? 201
                    : 202;
        }
    }

    /**
     * 刷新界面
     */
    @Override
    public void refresh() {
        // Only redraws the cells; getView asks the host for each checkbox state, so the grid
        // follows the current selection without reloading data.
        if (photoAdapter != null) {
            photoAdapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        hideAllViews();
        progressbar.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);
    }

    // 读取图片列表
    private void loadData() {
        // loadType 101 reads path as a numeric album id: 0 loads all photos, any other number
        // loads that album, and a path that is not a valid long starts no request, so the progress
        // bar stays up. Other load types use the path directly: dataType 202 calls
        // loadAlbumPhotosByPath and any other value calls loadPhotosByPath.
        if (loadType == 101) {
            long albumId = 0;
            try {
                albumId = Long.parseLong(path);
            } catch (Exception ignored) {
                return;
            }
            if (albumId == 0) {
                new FileDataLoader().loadAllPhotos(activity);
            } else {
                new FileDataLoader().loadAlbumPhotos(activity, albumId);
            }
        } else {
            if (dataType == 202) {
                new FileDataLoader().loadAlbumPhotosByPath(activity, path);
            } else {
                new FileDataLoader().loadPhotosByPath(activity, path);
            }
        }
    }

    private void hideAllViews() {
        gridView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressbar.setVisibility(View.GONE);
    }

    private void updatePreview() {
        // Rebuilds the selection after a load: each photo the host already has selected is marked
        // checked and added back to FileSelectionCache, which onGetFileData has just cleared.
        // Photos that are not selected keep their current isChecked value.
        for (Photo photo : photoAdapter.photoList) {
            if (activityHandle.isFileElementSelected(photo.photoPath)) {
                photo.isChecked = true;
                FileSelectionCache.getInstance().addSelectedPhoto(photo);
            }
        }
        activityHandle.updatePreviewView();
    }

    /**
     * 接收到获取图片列表的通知
     *
     * @param retEvent 返回事件
     */
    @Subscribe
    public void onGetFileData(FileDataRetEvent retEvent) {
        // Each registered subscriber receives every FileDataRetEvent, so events are compared with
        // this instance's loadType, dataType and path. An event for another tab or folder is
        // ignored even if it carries photos.
        if (retEvent == null || retEvent.photoList == null) {
            return;
        }
        if (loadType != retEvent.loadType) {
            return;
        }
        if (dataType != retEvent.dataType) {
            return;
        }
        if (!path.equals(retEvent.path)) {
            return;
        }
        hideAllViews();
        // An empty result shows the empty view and keeps the old adapter list. The selection cache
        // is cleared and rebuilt in both cases.
        if (retEvent.photoList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            photoAdapter.photoList = retEvent.photoList;
            photoAdapter.notifyDataSetChanged();
        }
        FileSelectionCache.getInstance().clearSelectedPhotos();
        updatePreview();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The whole list is copied into an array and stored in PhotoCache under the intent's
        // hashCode; the same hashCode is sent as key_images_array_id, and key_image_position
        // carries the tapped index.
        Photo photo = photoAdapter.photoList == null ? null : photoAdapter.photoList.get(position);
        if (photo != null) {
            Photo[] photos = new Photo[photoAdapter.photoList.size()];
            photoAdapter.photoList.toArray(photos);
            // The host is passed to the preview activity through a static field that is set before
            // the activity starts.
            PreviewMediaFileForSend.activityHandle = activityHandle;
            Intent skip = new Intent(activity, PreviewMediaFileForSend.class);
            skip.putExtra("com.baidu.hi.file.view.FileFolder.chatImid", mChatImid);
            skip.putExtra("com.baidu.hi.file.view.FileFolder.chatType", mChatType);
            PhotoCache.putPhotos(skip.hashCode(), photos);
            skip.putExtra("key_images_array_id", skip.hashCode());
            skip.putExtra("key_image_position", position);
            skip.putExtra("isWebApp", isWebApp);
            skip.putExtra("isInputBar", isInputBar);
            startActivity(skip);
        }
    }

    /**
     * getItemId returns the position. onGetFileData replaces the list reference as a whole, and
     * this adapter never changes the list's contents.
     */
    private class PhotoAdapter extends BaseAdapter {
        final Context context;
        List<Photo> photoList;
        LayoutInflater inflater;

        PhotoAdapter(Context context, List<Photo> photoList) {
            this.context = context;
            this.photoList = photoList;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return photoList == null ? 0 : photoList.size();
        }

        @Override
        public Object getItem(int position) {
            return photoList == null ? null : photoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The click listener below captures this photo and is set again on every bind, so a
            // recycled cell always acts on the photo it currently shows.
            Photo photo = photoList.get(position);
            PhotoViewHolder holder;
            if (convertView == null) {
                holder = new PhotoViewHolder();
                if (inflater == null) {
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                convertView = inflater.inflate(R.layout.folder_photo_item, parent, false);
                holder.photoView = (ImageView) convertView.findViewById(R.id.folder_photo_image);
                holder.selectedContainer = convertView.findViewById(R.id.folder_photo_image_selected_container);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.folder_photo_image_selected);
                holder.videoIconView = (ImageView) convertView.findViewById(R.id.video_icon);
                holder.durationView = (TextView) convertView.findViewById(R.id.duration_txt);
                convertView.setTag(holder);
            } else {
                holder = (PhotoViewHolder) convertView.getTag();
            }
            if (photo.isVideo) {
                holder.videoIconView.setVisibility(View.VISIBLE);
                holder.durationView.setVisibility(View.VISIBLE);
            } else {
                holder.videoIconView.setVisibility(View.GONE);
                holder.durationView.setVisibility(View.GONE);
            }
            // The no_media placeholder is set first, so a recycled cell starts from it; a photoId
            // of 0 leaves only the placeholder. Videos pass 16 and images pass 1 as the second
            // argument, and the other arguments are the same.
            ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.no_media, holder.photoView);
            if (photo.photoId != 0) {
                if (photo.isVideo) {
                    ImageLoader2.getInstance().loadDefaultImageByKey(photo.photoId, 16, 3, 96, holder.photoView, "FileSendChoosePicFragment");
                } else {
                    ImageLoader2.getInstance().loadDefaultImageByKey(photo.photoId, 1, 3, 96, holder.photoView, "FileSendChoosePicFragment");
                }
            }
            if (photo.isVideo && !TextUtils.isEmpty(photo.photoPath)) {
                // photoDuration is divided by 1000 before formatting, so for example 65000 becomes
                // 65. For a video with an empty path, the duration text of the recycled cell is
                // left unchanged.
                holder.durationView.setText(VideoEntity.formatDuration(photo.photoDuration / 1000));
            }
            // The checkbox state comes from the host on every bind, not from photo.isChecked.
            if (activityHandle.isFileElementSelected(photo.photoPath)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            final CheckBox itemCheckBox = holder.checkBox;
            holder.selectedContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the selection through the host. The checkbox, isChecked,
                    // FileSelectionCache and the preview change only when removeFileElement
                    // returns 31 or addFileElement returns 21; any other return value leaves all
                    // of them as they were.
                    if (activityHandle.isFileElementSelected(photo.photoPath)) {
                        int ret = activityHandle.removeFileElement(photo.photoPath);
                        if (ret == 31) {
                            itemCheckBox.setChecked(false);
                            photo.isChecked = false;
                            FileSelectionCache.getInstance().removeSelectedPhoto(photo);
                            activityHandle.updatePreviewView();
                        }
                    } else {
                        int ret = activityHandle.addFileElement(photo.photoPath);
                        if (ret == 21) {
                            itemCheckBox.setChecked(true);
                            photo.isChecked = true;
                            FileSelectionCache.getInstance().addSelectedPhoto(photo);
                            activityHandle.updatePreviewView();
                        }
                    }
                }
            });
            return convertView;
        }

        class PhotoViewHolder {
            ImageView photoView;
            CheckBox checkBox;
            View selectedContainer;
            ImageView videoIconView;
            TextView durationView;
        }
    }
}
