/*
 * Backs a photo or video picker grid in which each cell shows a thumbnail, an optional duration
 * and a numbered checkbox whose number is the photo's place in the pick order. Tapping a checkbox
 * runs PhotoClickListener, which enforces the count limit and a cap of 400 on uploadedCount plus
 * selections. It then updates selectedPhotos, renumbers through updateSelectionOrder, refreshes
 * the grid and broadcasts the new total through UIEvent. selectedPhotos, selectedCount and each
 * Photo's isChecked and selectedPosition form shared state that the listener, restorePhotos and
 * updatePhotos keep in step. getSortedPhotos hands the selection or the whole list back to
 * callers, sorted by photo id or by pick order.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.album.FolderPhotos;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.NumberCheckBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 图片选择中的图片列表
 */
public class PhotoAdapter extends BaseAdapter implements AbsListView.OnScrollListener, AbsListView.RecyclerListener {

    Context context;
    /*照片数据列表*/
    private List<Photo> photos;

    /**
     * Mirrors selectedPhotos.size(); the listener, restorePhotos and updatePhotos each reset it
     * and send it with event 12340.
     */
    int selectedCount;

    /*最大选择图片的数量*/
    int count=9;

    /**
     * Created in the constructor and recreated in getView if it is missing.
     */
    private LayoutInflater inflater;

    /*记录被选中的图片集合*/
    List<Photo> selectedPhotos;

    /*已经上传的图片数量*/
    int uploadedCount=0;

    /*记录选择项的view*/
    static class PhotoViewHolder {
        ImageView image;
        View selectedContainer;
        NumberCheckBox checkBox;
        /**
         * Only looked up when isVideo is true, so for photo grids these two fields stay null and
         * every use of them sits behind an isVideo check.
         */
        ImageView videoIcon;
        TextView durationText;
    }

    /**
     * Constructor
     */
    public PhotoAdapter() {
        // Leaves context, photos and inflater null, so getCount reports 0.
        super();
    }

    /**
     * Intstance Constructor
     *
     * @param context
     *            The current context
     * @param photos
     *            The photos list
     */
    public PhotoAdapter(Context context, List<Photo> photos, int count, int uploadedCount, boolean isVideo) {
        // Starts with an empty selection whatever isChecked flags the given photos carry;
        // restorePhotos or updatePhotos rebuild the selection from those flags. A count of 1 puts
        // the grid into single-pick mode, where getView hides the checkboxes.
        super();
        this.context = context;
        this.photos = photos;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedPhotos = new LinkedList<>();
        selectedCount = 0;
        this.count = count;
        this.uploadedCount = uploadedCount;
        this.isVideo = isVideo;
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public Object getItem(int position) {
        // Negative positions and a null or empty list give null, and a position past the end
        // returns the last photo; with three photos, position 5 yields photos.get(2).
        return (position < 0 || photos == null)
                ? null
                : (photos.size() > position
                    ? photos.get(position)
                    : (photos.size() == 0 ? null : photos.get(photos.size() - 1)));
    }

    @Override
    public long getItemId(int position) {
        return photos == null ? 0 : photos.get(position).photoId;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoViewHolder holder;
        if (convertView == null) {
            holder = new PhotoViewHolder();
            // Recreates the inflater from context if it is missing.
            if (null == inflater)
            {
                inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            convertView = inflater.inflate(R.layout.folder_photo_item_new, null);
            //照片
            holder.image = (ImageView) convertView.findViewById(R.id.folder_photo_image);
           //复选框的容器，方便增大点击区域
            holder.selectedContainer = convertView.findViewById(R.id.folder_photo_image_selected_container);
            //复选框，显示当前选择的序号
            holder.checkBox = (NumberCheckBox) convertView.findViewById(R.id.folder_photo_image_selected);
            if (isVideo) {
                //视频标识
                holder.videoIcon = (ImageView) convertView.findViewById(R.id.video_icon);
                //文字显示时长
                holder.durationText = (TextView) convertView.findViewById(R.id.duration_txt);
                holder.videoIcon.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.VISIBLE);
            }
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }
        Photo photo = photos.get(position);
        if (photo != null){
            // The placeholder goes in first so a recycled cell stops showing its previous image; a
            // photo id of 0 skips loading and leaves the placeholder in place.
            ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.no_media, holder.image);
            if (photo.photoId != 0) {
                // Video and still images use the same call with a different second argument: 16
                // for video and 1 for images.
                if (isVideo) {
                    ImageLoader2.getInstance().loadDefaultImageByKey(photo.photoId,
                            16,
                            3, 96, holder.image,
                            "PHOTOADAPTER");
                } else {
                    ImageLoader2.getInstance().loadDefaultImageByKey(photo.photoId,
                            1,
                            3, 96, holder.image,
                            "PHOTOADAPTER");
                }
            }
            if (isVideo) {
                if (!TextUtils.isEmpty(photo.photoPath)) {
                    // Divides photoDuration by 1000 before formatting, so 65000 becomes 65; a
                    // photo with an empty path shows no duration.
                    long durationMilli = photo.photoDuration / 1000;
                    holder.durationText.setText(VideoEntity.formatDuration(durationMilli));
                } else {
                    holder.durationText.setText("");
                }
            }
            //初始化复选框
            holder.checkBox.setChecked(photo.isChecked);
            //初始化复选框的数字标识
            if (photo.selectedPosition >= 1){
                // Positions start at 1, and 0 means unselected, which clears the number.
                holder.checkBox.setNumber(photo.selectedPosition);
            }else {
                holder.checkBox.setText("");
            }
            //设置复选框的点击事件
            holder.selectedContainer.setOnClickListener(new PhotoClickListener(photo, holder.checkBox));
            // The click listener is rebuilt on every bind, so a recycled cell acts on the photo it
            // now shows. With a limit of 1, the checkbox and its tap area are hidden and the
            // listener removed.
            if (count == 1){
                holder.checkBox.setVisibility(View.GONE);
                holder.selectedContainer.setVisibility(View.GONE);
                holder.selectedContainer.setOnClickListener(null);
            }
        }
        return convertView;
    }

    /**
     * Chooses the video layout parts, the image loading argument and the duration text; only the
     * constructor sets it.
     */
    private boolean isVideo;
    /*组装图片的展示列表*/
    public Photo[] getSortedPhotos(String flag)
    {
        // The two flags return the selection sorted by photo id or by pick order; any other flag
        // returns a copy of all photos in list order.
        Photo[] ret = null;
        switch (flag)
        {
            case "flag_image_selected": {
                ret = new Photo[selectedPhotos.size()];
                selectedPhotos.toArray(ret);
                Arrays.sort(ret, new PhotoIdComparator());
                break;
            }
            case "flag_image_selected_order": {
                ret = new Photo[selectedPhotos.size()];
                selectedPhotos.toArray(ret);
                Arrays.sort(ret, new PhotoOrderComparator());
                break;
            }
            default: {
                /*组装子文件夹中的图片*/
                ret = new Photo[photos.size()];
                int size = photos.size();
                for (int i = 0; i < size; i++) {
                    ret[i] = photos.get(i);
                }
                break;
            }
        }
        return ret;
    }

    /**
     * 复选框的点击监听
     */
    private class PhotoClickListener implements View.OnClickListener {
        /*每个child view自带的复选框*/
        private final NumberCheckBox checkBox;
        /*照片数据*/
        private final Photo photo;

        /**
         * 构造函数
         *
         * @param photo
         *            每个照片数据对象
         * @param checkBox
         *            每个child view自带的复选框
         */
        PhotoClickListener(Photo photo, NumberCheckBox checkBox) {
            // Holds the photo and the checkbox of one bind, so the click acts on that photo's
            // flags.
            this.photo = photo;
            this.checkBox = checkBox;
        }

        @Override
        public void onClick(View view) {
            // 反向，勾选变取消，取消变勾选
            photo.isChecked = !photo.isChecked;
            // The flag flips before the limit checks, and each rejected case flips it back and
            // returns without touching the selection or sending an event.
            checkBox.setChecked(photo.isChecked);
            if (photo.isChecked) {  // 勾选，当前图片添加至已选中的图片集合中
                // With a limit of 9 and 9 already picked, a tenth tap shows the over-limit toast
                // and undoes the check. Both limit checks are skipped when count is 1 or less.
                if (count > 1 && selectedPhotos.size() >= count) {
                    CommonUtils.showFormattedToast(R.string.photo_select_overnum_toast, count) ;
                    photo.isChecked = false;
                    checkBox.setChecked(photo.isChecked);
                    return;
                }

                // For example, with 395 already uploaded and 5 picked, a further tap is refused
                // because 395 + 5 reaches 400.
                if (count > 1 && uploadedCount + selectedPhotos.size() >= 400) {
                    CommonUtils.showToast(R.string.cface_max_add_limit);
                    photo.isChecked = false;
                    checkBox.setChecked(photo.isChecked);
                    return;
                }

                // Numbering runs before the add, so the new photo gets the old size plus one; the
                // first pick becomes 1.
                updateSelectionOrder(false, photo);
                selectedPhotos.add(photo);
                LogUtil.I("ImageProgressUtil", "add " + photo.photoId);
                selectedCount++;

            } else {
                // Removal comes before renumbering so the removed photo is not counted among the
                // ones that shift down.
                selectedPhotos.remove(photo);
                updateSelectionOrder(true, photo);
                LogUtil.I("ImageProgressUtil", "remove " + photo.photoId);
                selectedCount--;
            }
            // A full refresh is needed because unselecting can change the numbers shown on other
            // cells.
            notifyDataSetChanged();
            //通知已选图片的数量
            UIEvent.getInstance().sendWithArg(12340, selectedCount);
            // The hosting activity is told about the change only when it is a FolderPhotos.
            if (context instanceof FolderPhotos){
                ((FolderPhotos) context).photoItemSelected(photo);
            }
        }
    }

    /**
     * On unselect, every remaining selection numbered above p moves down by one and p goes to 0;
     * with A=1, B=2 and C=3, removing B leaves A=1 and C=2. On select, p gets one more than the
     * current selection size. A null photo changes nothing.
     */
    void updateSelectionOrder(boolean unselect, Photo p) {
        if (p != null) {
            if (unselect) {
                for (Photo singlePhoto : selectedPhotos) {
                    if (singlePhoto.selectedPosition > p.selectedPosition) {
                        --singlePhoto.selectedPosition;
                    }
                }
                p.selectedPosition = 0;
            } else {
                p.selectedPosition = selectedPhotos.size() + 1;
            }
        }
    }

    /**
     * Rebuilds the list and the selection from parcelled photos, keeping array order and each
     * photo's isChecked and selectedPosition. Every element must be a Photo or the cast fails.
     */
    public void restorePhotos(Parcelable[] pictures) {
        List <Photo> newPhotos = new ArrayList<Photo>();
        List<Photo> newSelected = new LinkedList<Photo>();
        for (Parcelable p : pictures) {
            Photo singlePhoto = (Photo) p;
            newPhotos.add(singlePhoto);

            if (singlePhoto.isChecked) {
                newSelected.add(singlePhoto);
            }
        }

        this.photos = newPhotos;
        selectedPhotos = newSelected;
        selectedCount = selectedPhotos.size();
        UIEvent.getInstance().sendWithArg(12340, selectedCount);

        this.notifyDataSetChanged();
    }

    /**
     * Sorts the caller's array in place by photo id. It then rebuilds the selection from the
     * isChecked flags of the current list and rebroadcasts the selection size.
     */
    public void updatePhotos(Photo[] newPhotos) {
        PhotoIdComparator c = new PhotoIdComparator();
        Arrays.sort(newPhotos, c);
        Photo[] sortedByPhotoId = new Photo[photos.size()];
        photos.toArray(sortedByPhotoId);
        Arrays.sort(sortedByPhotoId, c);
        //刷新
        this.notifyDataSetChanged();
        //清空选中项
        selectedPhotos.clear();
        //添加新的选中项
        for (Photo singlePhoto : photos) {
            if (singlePhoto.isChecked) {
                selectedPhotos.add(singlePhoto);
            }
        }
        selectedCount = selectedPhotos.size();
        UIEvent.getInstance().sendWithArg(12340, selectedCount);
    }

    /*
     * 按photo_id降序排列的比较器
     */
    class PhotoIdComparator implements Comparator{
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareById((Photo) obj1, (Photo) obj2);
        }

        /**
         * Passes p2 before p1, reversing the order CommonUtils.compare gives, so larger photo ids
         * sort first.
         */
        public int compareById(Photo p1, Photo p2) {
            return CommonUtils.compare(p2.photoId, p1.photoId);
        }
    }

    /*
     * 选择复选框时，选择新的item后，排序依次靠后
     */
    public static class PhotoOrderComparator implements Comparator{
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareByOrder((Photo) obj1, (Photo) obj2);
        }

        /**
         * Picked photos sort by ascending selectedPosition, and two unpicked photos fall back to
         * larger id first. An unpicked photo has position 0, so it sorts before any picked one.
         */
        public int compareByOrder(Photo p1, Photo p2) {
            return (p1.selectedPosition == 0 && p2.selectedPosition == 0)
                    ? CommonUtils.compare(p2.photoId, p1.photoId)
                    : CommonUtils.compare(p1.selectedPosition, p2.selectedPosition);
        }
    }

    /**
     * Empty; scroll and recycle callbacks are accepted but ignored.
     */
    @Override
    public void onMovedToScrapHeap(View arg0) {
    }

    @Override
    public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
    }
}
