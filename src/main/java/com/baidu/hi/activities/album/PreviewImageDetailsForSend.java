/*
 * Shows a full-screen, swipeable preview of a photo list before sending. The user can tick photos
 * in numbered order, switch full-size sending on or off, edit the current photo, and then send,
 * upload or hand back the ticked photos. Photos come in and go out through PhotoCache under an
 * integer id carried in the intent. Each Photo's isChecked and selectedPosition fields are the
 * shared selection state: the click listeners change them and the update* methods redraw from
 * them. ImagePagerAdapter reuses a few zoom views kept in viewTouchContainer, decodes each page on
 * a pool thread and applies the result through ForwardingHandler, while a thumbnail strip lists
 * the ticked photos and follows the current page.
 */
package com.baidu.hi.activities.album;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.PhotoAdapter;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.eapp.event.PicJsUploadEvent;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.FileTypeDetector;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MemoryUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.ValueCallback;
import com.baidu.hi.widget.NumberCheckBox;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 发送前预览图片
 */
@SuppressLint("InflateParams")
public class PreviewImageDetailsForSend extends BaseActivity implements
        ImageViewTouch.OnSingleTapListener, ViewPagerGestureCompat.OnPageEventListener {

    /**
     * Gap in pixels between pager pages; initParam fills it black through setPageMarginDrawable.
     */
    private static final int MARGIN_PIXELS = 80;

    /**
     * Tags kept in TouchHolder.priority. changePriorityNext moves holders between the first three
     * as pages are created, and destroyItem gives a holder PRIORITY_RECYCLE through
     * TouchHolder.recycle so a later page can reuse it.
     */
    private static final int PRIORITY_LEFT = 1;
    private static final int PRIORITY_CURRENT = 2;
    private static final int PRIORITY_RIGHT = 3;
    private static final int PRIORITY_RECYCLE = 4;

    private static final String TAG = "PreviewImageDetailsForSend";
    /**
     * Intent extra keys shared with the opening screen: the PhotoCache id of the photo array, the
     * start page and the full-image flag. goBack writes the id and flag keys back into its result.
     */
    public static final String KEY_IMAGES_ARRAY_ID = "key_images_array_id";
    public static final String KEY_IMAGE_POSITION = "key_image_position";
    public static final String KEY_IMAGES_ISFULLIMAGE = "key_images_isfullimage";
    public static final String FLAG_IMAGE_ALL = "flag_image_all";
    public static final String FLAG_IMAGE_SELECTED = "flag_image_selected";
    public static final String FLAG_IMAGE_SELECTED_ORDER = "flag_image_selected_order";
    /**
     * Bundle key used only on messages from the page-decoding task to handleMessage; it tells
     * handleMessage whether to show a GIF drawable or a bitmap.
     */
    private static final String KEY_IMAGE_IS_GIF = "key_image_is_gif";
    private RelativeLayout navibar_layout_above;
    private RelativeLayout navibar_layout_bottom;
    private TextView title_text;
    private Button back_btn;
    private Button bottom_send_btn;
    private CheckBox bottomOptionCheckbox;
    private NumberCheckBox image_checked;
    private LinearLayout image_checked_container;

    /**
     * Pager adapter; the edit flow also calls it to reload the current page after the image
     * changes.
     */
    ImagePagerAdapter adapter;

    TextView dataFreeTips;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;


    /**
     * Taken from PhotoCache in initParam. The array and its Photo objects are changed in place
     * (ticks, order numbers, edited paths), and goBack puts this same array back into PhotoCache.
     */
    Photo[] photoList;
    ViewPagerGestureCompat view_pager;
    /**
     * Index into photoList of the page on screen. onPageSelected and thumbnail clicks update it,
     * and every listener acts on photoList[currentPosition].
     */
    int currentPosition = 0;
    boolean isFullImage = false;
    private boolean showBottomMenu;
    /**
     * Number of ticked photos. Only updateImageSelectedNum changes it, and the tick listeners use
     * it to hand out the next order number, so it must be recounted after every tick change.
     */
    int selected_image_num;
    /**
     * Most photos that may be ticked, read from the intent with a default of 9.
     */
    int maxCount;
    /**
     * Count of custom faces passed in by the opening screen; checkContainerClickListener refuses a
     * tick once this plus the ticked count reaches 400.
     */
    int curCustomFaceCount = 0;
    /**
     * Static, so it holds the value from the most recent initParam. Types 2 and 3 change the
     * button labels and send targets, and only type 0 pre-uploads on tick.
     */
    static int selectImageType = 0;
    /**
     * Largest width and height decoded without subsampling, shared by all instances; initParam
     * sets them to 1920, or to 800 when the reported available memory is below 100.
     */
    static int image_max_width;
    static int image_max_height;


    /**
     * Set only when message 12344 arrives; onDestroy deletes an unsent lone camera photo only
     * while this is false.
     */
    boolean isSent;

    // key: image path; priority 1 -> left, 2 -> center, 3 -> right, 4 -> recycled
    ConcurrentHashMap<String, TouchHolder> viewTouchContainer = new ConcurrentHashMap<>();


    /**
     * Name of the opening screen, from the intent. When it contains "HiWebInputView", sendListener
     * returns the paths through a JavaScript call instead of sending messages.
     */
    String fromClassName;
    /**
     * Placeholder shown on each page until its decode arrives, and the fallback when a file's
     * bounds can't be read. handleMessage never stores it in a holder, so TouchHolder.recycle
     * can't free this shared bitmap.
     */
    Bitmap bitmapDefault;

    /**
     * Adapter for the horizontal thumbnail strip of ticked photos.
     */
    PreviewPhotoAdapter previewAdapter;

    /****************Handler******************/
    final Handler mHandler = new ForwardingHandler(this);

    /**
     * Returned from initHandler for UIEvent messages; pool-thread code also posts UI work through
     * it.
     */
    final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Holds the activity weakly, so a message still queued after the screen closes does not keep
     * it in memory; such messages are dropped once the reference is cleared.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<PreviewImageDetailsForSend> activityRef;

        ActivityHandler(PreviewImageDetailsForSend activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PreviewImageDetailsForSend activity = activityRef.get();
            if (activity != null) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Code 12398 carries a size text that updateImageOptionStatus puts into the
                    // full-image label.
                    case 12398:
                        activity.updateImageOptionStatus((String) msg.obj);
                        break;
                    // Code 12344 is the code sendListener broadcasts through UIEvent after a send.
                    // Here the handler stops listening, marks isSent so onDestroy keeps a camera
                    // photo, and closes the screen.
                    case 12344:
                        UIEvent.getInstance().unregisterHandler(activity.initHandler());
                        activity.isSent = true;
                        activity.finish();
                        break;
                    // Code 131128 carries a Boolean that shows or hides the data-free tip.
                    case 131128:
                        boolean isFreeStatus = (Boolean) msg.obj;
                        activity.dataFreeTips.setVisibility(isFreeStatus ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Passes decode results to the activity's handleMessage. The weak reference stops a slow
     * decode finishing after close from holding on to the activity.
     */
    private static class ForwardingHandler extends Handler {
        private final WeakReference<PreviewImageDetailsForSend> activityRef;

        ForwardingHandler(PreviewImageDetailsForSend activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PreviewImageDetailsForSend activity = this.activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Puts a finished decode onto its page. It is called on the main thread with a LoadResult and
     * a bundle carrying the page position and the GIF flag.
     */
    void handleMessage(Message msg){
        LoadResult loadResult = (LoadResult) msg.obj;
        TouchHolder holder = loadResult.holder;
        Bitmap bitmap = loadResult.bitmap;
        GifDrawable gifDrawable = loadResult.gifDrawable;
        Bundle bundle = msg.getData();
        boolean  isGif = bundle.getBoolean(KEY_IMAGE_IS_GIF, false);
        // The position check drops stale results. If the holder was recycled (position -1) or
        // reused for another page while the task ran, its position no longer equals the one the
        // task started with. A result with neither image leaves the placeholder showing.
        if(holder != null && holder.position == bundle.getInt(KEY_IMAGE_POSITION, -1) && (bitmap != null || gifDrawable != null)) {
            holder.imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            // The shared placeholder is never stored in the holder; otherwise TouchHolder.recycle
            // would free a bitmap that other pages still show.
            holder.setBitmap(bitmap == bitmapDefault ? null : bitmap);
            holder.gifDrawable = gifDrawable;
            if (!isGif) {
                holder.imageViewTouch.setImageBitmap(bitmap, null, 1, 4);
            } else {
                // The old bitmap is cleared first so the view holds only the GIF drawable.
                holder.imageViewTouch.setImageBitmap(null);
                holder.imageViewTouch.setImageDrawable(gifDrawable, null, 1, 4);
            }
        }
    }

    /**
     * Switches full-image sending on or off, and when it is turned on, may tick the current photo.
     */
    private final View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isFullImage = !isFullImage;
            if (isFullImage) {
                // Turning on full image pre-uploads the checked photos; preUploadImage skips
                // unchecked ones.
                for (Photo photo : photoList) {
                    ImageTransferManager.getInstance().preUploadImage(photo, true);
                }
            }
            /* 原图功能点击后进行1件勾选 begin */
            if (isFullImage && !photoList[currentPosition].isChecked && selected_image_num < maxCount) {
                photoList[currentPosition].isChecked = true;
                photoList[currentPosition].selectedPosition = selected_image_num + 1;
                updateImageSelectedStatus();
                updateImageSelectedNum();
            }
            /* 原图功能点击后进行1件勾选 end */
            updateImageOptionStatus(null);
            updateImageSize();
        }
    };

    /**
     * Opens the editor on the current photo. On a result it stores the old path in originalPath,
     * points photoPath at the edited file, reloads the page and adds the file to the media store.
     */
    private final View.OnClickListener imageEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Captured before the editor opens, so originalPath gets the path as it was before
            // this edit.
            final String imagePath = photoList[currentPosition].photoPath;
            CommonUtils.startImageEdit(PreviewImageDetailsForSend.this, imagePath, new ValueCallback<String>() {
                @Override
                public void onResult(String tmpPath) {
                    applyEditedImage(tmpPath);
                }

                private void applyEditedImage(final String newPath) {
                    // currentPosition is read when the editor returns, so the edit goes to
                    // whichever page is current at that moment.
                    photoList[currentPosition].originalPath = imagePath;
                    // 设置新的photoPath
                    photoList[currentPosition].photoPath = newPath;
                    // 重新加载图片显示到界面上
                    adapter.loadCurrentBitmap(new ValueCallback<Bitmap>() {
                        @Override
                        public void onResult(Bitmap data) {
                            insertImage(data);
                        }

                        // Called from loadCurrentBitmap's pool thread, which is why the strip
                        // refresh below is posted to the main thread.
                        private void insertImage(final Bitmap bmp) {
                            try {
                                // MediaStore.Images.Media.insertImage returns null when it fails;
                                // Uri.parse then throws, the catch logs it, and photoId stays as
                                // it was.
                                Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), newPath, "name", "desc"));
                                long newPhotoId = ContentUris.parseId(uri);
                                // ContentUris.parseId returns -1 when the URI has no last path
                                // segment, and in that case the ids are left alone.
                                if (newPhotoId != -1) {
                                    photoList[currentPosition].fileSize = photoList[currentPosition].photoId; //保留原ID
                                    photoList[currentPosition].photoId = newPhotoId;
                                }
                            } catch (Exception e1) {
                                LogUtil.e(TAG, e1.getMessage(), e1);
                            }
                            // The strip shows only ticked photos with photoId above 0 and loads
                            // thumbnails by that id, so it is redrawn after the id may have
                            // changed.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    previewAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            });

        }
    };

    /**
     * Sends the ticked photos, or a copy of the current one when none are ticked, to the target
     * chosen by selectImageType and fromClassName, then closes the screen through message 12344.
     */
    private final View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil.d(TAG, "MsgSender::send IMG");
            // Collected in list order; the sort below sets the final order.
            ArrayList<Photo> photosChecked = new ArrayList<>();
            for (Photo photo : photoList) {
                if (photo.isChecked) {
                    photosChecked.add(photo);
                }
            }
            Photo[] photos;
            int size = photosChecked.size();
            if (size > 0) {
                photos = new Photo[size];
                for (int i = 0; i < size; i++) {
                    photos[i] = photosChecked.get(i);
                    // The full-image choice is stamped on each Photo, so the receiver reads it
                    // from the photo itself.
                    photos[i].isFullImage = isFullImage;
                    // Camera photos are announced to the media scanner so the gallery indexes the
                    // new file.
                    if (photos[i].isFromCamera) {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                .parse("file://" + photos[i].photoPath)));
                    }
                }
            } else {
                // Example: with nothing ticked on page 4, a one-element array holding a ticked
                // copy of photoList[3] is sent.
                photos = new Photo[1];
                //当前选中的图 设置为 肯定是要被点击发送的。 不然发送列表中没有 它。同时自已也不能被回传回来
                Photo photo = new Photo(photoList[currentPosition]);
                photo.isChecked = true;
                photo.isFullImage = isFullImage;
                if (photo.isFromCamera) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                            .parse("file://" + photo.photoPath)));
                }
                photos[0] = photo;
            }
            // Sorted with PhotoAdapter.PhotoOrderComparator before routing, so every target gets
            // the same order.
            Arrays.sort(photos, new PhotoAdapter.PhotoOrderComparator());
            // Type 2 uploads as custom faces, type 3 posts a PicJsUploadEvent on the app bus, and
            // any other type either calls back into the web input or sends chat images.
            if (PreviewImageDetailsForSend.selectImageType == 2) {
                ExpressionLogic.getInstance().uploadPhotosAsCustomFaces(PreviewImageDetailsForSend.this, photos);
            } else if (PreviewImageDetailsForSend.selectImageType == 3) {
                HiApplication.getInstance().postBusEvent(new PicJsUploadEvent(photos));
            } else {
                if (fromClassName != null && fromClassName.contains("HiWebInputView")) {
                    // The JavaScript argument list starts with an empty string, followed by one
                    // path per photo in sorted order.
                    List<String> datas = new ArrayList<>();
                    datas.add("");
                    for (Photo photo : photos) {
                        LogUtil.d("HiWebInputView", "进入照片回调: " + photo.photoPath);
                        datas.add(photo.photoPath);
                    }
                    CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", datas);
                } else {
                    MessageLogic.getInstance().sendImages(photos);
                }
            }
            // The screen is not finished here: ActivityHandler finishes it when code 12344 comes
            // back, which also sets isSent.
            UIEvent.getInstance().sendWithObject(12344, true);
        }
    };

    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };


    /**
     * Ticks or unticks the current photo and keeps the order numbers of all ticked photos running
     * from 1 without gaps.
     */
    private final View.OnClickListener checkContainerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isChecked = photoList[currentPosition].isChecked;
            // Only ticking is limited, never unticking. Example: with maxCount 9 and 9 ticked, a
            // tenth tick shows the over-limit toast and changes nothing.
            if (!isChecked && selected_image_num >= maxCount) {
                CommonUtils.showFormattedToast(R.string.photo_select_overnum_toast, maxCount);
                return;
            } else if (!isChecked && curCustomFaceCount + selected_image_num >= 400) {
                CommonUtils.showToast(R.string.cface_max_add_limit);
                return;
            }
            photoList[currentPosition].isChecked = !isChecked;
            if (photoList[currentPosition].isChecked) {
                // selected_image_num still holds the count before this tick, so the new tick gets
                // the next number.
                photoList[currentPosition].selectedPosition = selected_image_num + 1;
            } else {
                // Example: ticked numbers 1, 2 and 3; unticking number 2 turns 3 into 2, and this
                // photo drops to 0 on the next line.
                for (Photo photo : photoList) { //小于当前的不处理，大于的统一减1
                    if (photo.selectedPosition > photoList[currentPosition].selectedPosition) {
                        photo.selectedPosition--;
                    }
                }
                photoList[currentPosition].selectedPosition = 0;
            }
            updateImageSelectedStatus();
            updateImageSelectedNum();  // this line is after updateImageSelectedStatus
            updateImageSize();
            // Only type 0 pre-uploads, using the current full-image flag; the call also runs when
            // a photo is unticked.
            if (PreviewImageDetailsForSend.selectImageType == 0) {
                ImageTransferManager.getInstance().preUploadImage(photoList[currentPosition], isFullImage);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle arg0) {
        // Called before super.onCreate because a window feature can only be requested before
        // content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(arg0);
        setSwipeBackEnable(false);
    }

    @Override
    protected void onDestroy() {
        // A single camera photo that was never sent is deleted, but only when it lies under
        // CAMERA_PHOTO_DIR. The scan broadcast then tells the media store the file is gone.
        if (!isSent && photoList != null && photoList.length == 1 && photoList[0].isFromCamera) {
            File file = new File(photoList[0].photoPath);
            if (file.exists() && file.getAbsolutePath().startsWith(Constant.CAMERA_PHOTO_DIR)) {
                if (!file.delete()) {
                    LogUtil.E("ImageEventHandler", "Delete camera photo failed");
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + photoList[0].photoPath)));
                }
            }
        }
        super.onDestroy();
        // The placeholder is freed before destroyBitmap runs, whose isRecycled check then skips
        // any view still showing it.
        if (null != bitmapDefault) {
            if (!bitmapDefault.isRecycled()) {
                bitmapDefault.recycle(); // 回收背景图
            }
            bitmapDefault = null;
        }
        // destroyBitmap walks the map's holders, so it has to run before the map is cleared and
        // dropped.
        if (null != viewTouchContainer) {
            destroyBitmap();
            viewTouchContainer.clear();
            viewTouchContainer = null;
        }
        CommonUtils.runGcIfOldVm();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.preview_image_details_send;
    }

    @Override
    protected void initView(Context context) {
        back_btn = (Button) findViewById(R.id.back_btn);
        image_checked = (NumberCheckBox) findViewById(R.id.image_checked);
        image_checked_container = (LinearLayout) findViewById(R.id.image_checked_container);
        bottom_send_btn = (Button) findViewById(R.id.bottom_send_btn);
        bottomOptionCheckbox = (CheckBox) findViewById(R.id.bottom_option_checkbox);
        dataFreeTips = (TextView) findViewById(R.id.data_free_tips_in_image_preview_send);
        dataFreeTips.setVisibility(HolyCardLogic.getInstance().isFreeStatus() ? View.VISIBLE : View.GONE);
        title_text = (TextView) findViewById(R.id.title_text);
        view_pager = (ViewPagerGestureCompat) findViewById(R.id.view_pager);
        navibar_layout_above = (RelativeLayout) findViewById(R.id.navibar_layout_above);
        navibar_layout_bottom = (RelativeLayout) findViewById(R.id.navibar_layout_bottom);
        recyclerView = (RecyclerView) findViewById(R.id.listView_preview);
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        previewAdapter = new PreviewPhotoAdapter(recyclerView);
    }

    @Override
    protected void initParam(Context context) {
        fromClassName = getIntent().getStringExtra("from_class_name");
        selectImageType = getIntent().getIntExtra("select_image_type", 0);
        curCustomFaceCount = getIntent().getIntExtra("select_custom_face_count", 0);
        Bundle bun = getIntent().getExtras();
        // Without extras there is no photo id or position, so the screen closes.
        if (null == bun) {
            finish();
            return;
        }
        currentPosition = bun.getInt(KEY_IMAGE_POSITION, 0);
        showBottomMenu = getIntent().getBooleanExtra("KEY_SHOW_ORIGINAL_MENU", true);
        maxCount = getIntent().getIntExtra("select_max_count", 9);
        // For a single pick in type 3, the tick box is hidden; sendListener then sends the current
        // photo because nothing is ticked.
        if (maxCount == 1 && selectImageType == 3) {
            image_checked_container.setVisibility(View.GONE);
        }
        isFullImage = bun.getBoolean(KEY_IMAGES_ISFULLIMAGE, false);

        // The photo array is looked up by the id from the intent. A missing or empty array closes
        // the screen, because every update method indexes photoList.
        photoList = PhotoCache.takePhotos(bun.getInt(KEY_IMAGES_ARRAY_ID, 0));
        if (null == photoList || photoList.length == 0) {
            finish();
            return;
        }

        image_max_width = 1920;
        image_max_height = 1920;
        // Low-memory devices decode at most 800 pixels per side before subsampling starts.
        if (MemoryUtil.getAvailableMemoryMb() < 100) {
            image_max_width = 800;
            image_max_height = 800;
        }
        // Cleared before the adapter is attached because the first-page setup in instantiateItem
        // tags pages by whether the map is empty.
        viewTouchContainer.clear();

        adapter = new ImagePagerAdapter();
        view_pager.setAdapter(adapter);
        // currentPosition already holds the start page here, so instantiateItem can tell which
        // page gets the current tag.
        view_pager.setCurrentItem(currentPosition);
        view_pager.setPageMarginDrawable(android.R.color.black);
        view_pager.setPageMargin(MARGIN_PIXELS);

        isSent = false;
        bitmapDefault = BitmapFactory.decodeResource(getResources(), R.drawable.black_bg);

        // Draws the starting state: title, ticked count and strip, tick box, full-image label and
        // a size request.
        updateImageCurrentPosition(currentPosition);
        updateImageSelectedNum();
        updateImageSelectedStatus();
        updateImageOptionStatus(null);
        updateImageSize();
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        // The pager reports page changes to onPageSelected and scroll-state changes to
        // onPageScrollStateChanged.
        view_pager.setOnPageSelectedListener(this);

        back_btn.setOnClickListener(backListener);
        bottom_send_btn.setOnClickListener(sendListener);
        bottomOptionCheckbox.setOnClickListener(optionClickListener);
        findViewById(R.id.btn_edit).setOnClickListener(imageEditListener);
        image_checked_container.setOnClickListener(checkContainerClickListener);
    }

    @Override
    protected void checkFling(int direct) {
    }

    // 图片位置情况
    @SuppressLint("SetTextI18n")
    private void updateImageCurrentPosition(int currentPos) {
        // Example: index 0 of 5 photos shows "1/5".
        title_text.setText((currentPos + 1) + "/" + photoList.length);
    }

    // 是否显示原图选项
    void updateImageOptionStatus(String size) {
        // With full image on, the label includes the size text when one is given; with it off, the
        // label is always the plain text.
        if (isFullImage) {
            bottomOptionCheckbox.setChecked(true);
            if (null != size && size.length() > 0) {
                bottomOptionCheckbox.setText(getString(R.string.button_xlarge_size, size));
            } else {
                bottomOptionCheckbox.setText(R.string.button_xlarge);
            }
        } else {
            bottomOptionCheckbox.setChecked(false);
            bottomOptionCheckbox.setText(R.string.button_xlarge);
        }
        // Hidden when the intent turned the menu off or when picking custom faces (type 2).
        if (!showBottomMenu) {
            bottomOptionCheckbox.setVisibility(View.GONE);
        } else if (selectImageType == 2) { //$custom_face
			bottomOptionCheckbox.setVisibility(View.GONE);
        } else {
            bottomOptionCheckbox.setVisibility(View.VISIBLE);
        }
    }

    // 更新原图大小
    void updateImageSize() {
        // Does nothing while full image is off.
        if (isFullImage) {
            ArrayList<Photo> photosChecked = new ArrayList<>();
            for (Photo photo : photoList) {
                if (photo.isChecked) {
                    photosChecked.add(photo);
                }
            }
            Photo[] files;
            int size = photosChecked.size();
            if (size > 0) {
                files = new Photo[size];
                for (int i = 0; i < size; i++) {
                    files[i] = photosChecked.get(i);
                    // Ticked photos are stamped with the full-image flag before their sizes are
                    // requested.
                    files[i].isFullImage = isFullImage;
                }
                MessageLogic.getInstance().requestImagesSize(files);
            } else {
                // Nothing is ticked, so there is no size to wait for and the label is reset
                // without one.
                updateImageOptionStatus(null);
            }
        }
    }

    // 当前图片的选择状态
    void updateImageSelectedStatus() {
        // Camera photos get no tick box; sendListener sends the current photo when nothing is
        // ticked.
        if (photoList[currentPosition].isFromCamera) {
            image_checked.setVisibility(View.GONE);
        } else {
            image_checked.setVisibility(View.VISIBLE);
        }
        // A number is shown only for ticked photos, whose selectedPosition is 1 or more; unticked
        // photos show empty text.
        if (photoList[currentPosition].selectedPosition >= 1) {
            image_checked.setNumber(photoList[currentPosition].selectedPosition);
        } else {
            image_checked.setText("");
        }
        if (photoList[currentPosition].isChecked) {
            image_checked.setChecked(true);
        } else {
            image_checked.setChecked(false);
        }
    }

    // 已经选择的图片的个数
    void updateImageSelectedNum() {
        // Recounts from the isChecked flags rather than adding or subtracting, so the count can't
        // drift from the list.
        int selectedCount = 0;
        for (Photo aPhotoList : photoList) {
            if (aPhotoList.isChecked) {
                selectedCount++;
            }
        }
        selected_image_num = selectedCount;
        if (selected_image_num > 0) {
            // Types 2 and 3 use the add labels, and other types use the send labels; each pair has
            // a form with the count and a form without it.
            if (selectImageType == 2 || selectImageType == 3) {
                bottom_send_btn.setText(getString(R.string.cface_folder_photos_add_nums, selected_image_num));
            } else {
                bottom_send_btn.setText(getString(R.string.folder_photos_send, selected_image_num));
            }
        } else {
            if (selectImageType == 2 || selectImageType == 3) {
                bottom_send_btn.setText(getString(R.string.cface_folder_photos_add));
            } else {
                bottom_send_btn.setText(getString(R.string.button_send));
            }
        }

        // The thumbnail strip is rebuilt on every count update, so it always matches the ticks.
        previewAdapter.updatePhotos(photoList);
    }

    // 返回操作
    void goBack() {
        // Returns the changed photo array through PhotoCache under the intent's hash code and
        // passes that id and the full-image flag in the result. RESULT_OK is used for a plain back
        // press too.
        Intent intent = new Intent();
        PhotoCache.putPhotos(intent.hashCode(), photoList);
        intent.putExtra(KEY_IMAGES_ARRAY_ID, intent.hashCode());
        intent.putExtra(KEY_IMAGES_ISFULLIMAGE, isFullImage);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 回收所有Bitmap内存
     */
    private void destroyBitmap() {
        // Frees the bitmap shown by every holder still in the map, including holders tagged as
        // recycled.
        Drawable drawable;
        Set<Map.Entry<String, TouchHolder>> imageViewList = viewTouchContainer.entrySet();
        for (Map.Entry<String, TouchHolder> entry : imageViewList) {
            ImageViewTouch imageViewTouch = entry.getValue().imageViewTouch;
            if (imageViewTouch != null) {
                drawable = imageViewTouch.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * 滑动事件接口
     */
    @Override
    public void onPageSelected(int postion) {
        // Called by the pager when a page is selected; it redraws the title and tick box and
        // highlights the page in the strip.
        currentPosition = postion;
        updateImageCurrentPosition(currentPosition);
        updateImageSelectedStatus();
        previewAdapter.notifyDataSetChanged();
        // The strip is searched by object identity; a photo that isn't ticked or has no id is not
        // in the strip, and then no scroll happens.
        for (int i = 0; i < previewAdapter.getPhotos().size(); i++) {
            if (previewAdapter.getPhotos().get(i) == photoList[currentPosition]) {
                linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), i);
                break;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(ImageViewTouch imageViewTouch, int state) {
        // Any scroll-state change resets the reported page's zoom to 1 over 300 ms.
        imageViewTouch.zoomTo(1, 300);
    }

    /**
     * ImageViewTouch点击切换UI接口
     */
    @Override
    public void onSingleTapConfirmed() {
        // The strip follows the bars: it is shown when hidden bars are about to fade in, and
        // hidden when they are about to fade out, provided it has items.
        if(previewAdapter.getItemCount() > 0 && !isNavibarVisiable){
            recyclerView.setVisibility(View.VISIBLE);
        }else{
            recyclerView.setVisibility(View.GONE);
        }
        // isNavibarVisiable changes only in onAnimationEnd, so a second tap during a fade starts
        // the same fade again.
        if (isNavibarVisiable) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(300);
            // Fill-after keeps the bars at the final alpha after the animation instead of snapping
            // back.
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setFillEnabled(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    isNavibarVisiable = false;
                }
            });
            navibar_layout_above.startAnimation(alphaAnimation);
            navibar_layout_bottom.startAnimation(alphaAnimation);

        } else {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(300);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setFillEnabled(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    isNavibarVisiable = true;
                }
            });
            navibar_layout_above.startAnimation(alphaAnimation);
            navibar_layout_bottom.startAnimation(alphaAnimation);

        }
    }

    /**
     * Holds the single ImageView of one thumbnail.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        ImageViewHolder(View view){
            super(view);
            imageView = (ImageView) view.findViewById(R.id.image);
        }

        ImageView getImageView(){
            return imageView;
        }
    }

    /**
     * Lists the ticked photos in photoList order; it is attached to its RecyclerView only once it
     * has something to show.
     */
    private class PreviewPhotoAdapter extends RecyclerView.Adapter{
        private final RecyclerView recyclerView;

        final List<Photo> photos;

        PreviewPhotoAdapter(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            photos = new ArrayList<>();
        }

        List<Photo> getPhotos() {
            return photos;
        }

        /**
         * A null array leaves the strip untouched; otherwise the strip is refilled and hidden when
         * empty.
         */
        @UiThread
        void updatePhotos(final Photo[] photos){
            if(photos!= null){
                this.photos.clear();
                for(Photo photo : photos){
                    // Only photos with a media store id above 0 are listed, because thumbnails
                    // load by photoId.
                    if(photo.isChecked && photo.photoId > 0){
                        this.photos.add(photo);
                    }
                }
                if(this.photos.isEmpty()){
                    recyclerView.setVisibility(View.GONE);
                }else{
                    recyclerView.setVisibility(View.VISIBLE);
                    // The adapter is attached on the first non-empty update; later updates only
                    // notify a change.
                    if(recyclerView.getAdapter() == null){
                        recyclerView.setAdapter(this);
                    }else {
                        notifyDataSetChanged();
                    }
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preview_image_item, null);
            return new ImageViewHolder(view);
        }

        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            final Photo photo = this.photos.get(position);
            final ImageViewHolder imageHolder = (ImageViewHolder) holder;
            // The thumbnail is loaded by photoId into this holder's ImageView.
            ImageLoader2.getInstance().loadDefaultImageByKey(photo.photoId,
                    1,
                    3,
                    96,
                    imageHolder.getImageView(), "PHOTOADAPTER");
            // The current page's photo is highlighted, matched by object identity.
            if(PreviewImageDetailsForSend.this.photoList[PreviewImageDetailsForSend.this.currentPosition] == photo){
                imageHolder.getImageView().setBackgroundColor(Color.parseColor("#59A6FF"));
            }else{
                imageHolder.getImageView().setBackgroundColor(Color.TRANSPARENT);
            }
            imageHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the one captured at bind time; a click on the photo already
                    // shown does nothing.
                    if(photoList[currentPosition] == photos.get(position)){
                        return;
                    }
                    // Finds the same Photo object in photoList, moves the pager there and redraws
                    // the highlight.
                    for(int i = 0;i<photoList.length; i++){
                        if(photoList[i] == photos.get(position)) {
                            currentPosition = i;
                            view_pager.setCurrentItem(currentPosition);
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.photos.size();
        }
    }

    /**
     ********************两隔缓存图片相关**********************
     */

    class ImagePagerAdapter extends PagerAdapter {

        /**
         * Builds or reuses a holder for the page, shows the placeholder, starts a background
         * decode and adds the view to the container.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            // Direction is worked out from the previous page: a position at or after last_position
            // counts as a move to the right.
            if(last_position != -1){
                nextRight = last_position <=position;
            }
            final Photo photo = photoList[position];
            final String imageKey = photo.photoPath;
            // Setup phase: the current page is tagged current, the first other page into an empty
            // map is tagged left, and later ones are tagged right.
            if(!hasInitTouchHolder){
                if(currentPosition == position){
                    Log.d("TMP_TEST", "add center");
                    viewTouchContainer.put(imageKey, createTouchHolder(position, imageKey, PRIORITY_CURRENT));
                }else if(viewTouchContainer.size() == 0){
                    Log.d("TMP_TEST", "add left");
                    viewTouchContainer.put(imageKey, createTouchHolder(position, imageKey, PRIORITY_LEFT));
                }else{
                    Log.d("TMP_TEST", "add right");
                    viewTouchContainer.put(imageKey, createTouchHolder(position, imageKey, PRIORITY_RIGHT));
                }
                // Setup ends when the set is complete: current plus right on the first photo,
                // current plus left on the last photo, or all three elsewhere. Example: opening on
                // the last of 5 photos ends it once a current and a left holder exist.
                if( (getTouchHolderByPriority(PRIORITY_CURRENT) != null && getTouchHolderByPriority(PRIORITY_RIGHT) != null && currentPosition == 0)
                        || (getTouchHolderByPriority(PRIORITY_CURRENT) != null && getTouchHolderByPriority(PRIORITY_LEFT) != null && currentPosition == (photoList.length - 1))
                        || (getTouchHolderByPriority(PRIORITY_CURRENT) != null && getTouchHolderByPriority(PRIORITY_LEFT) != null && getTouchHolderByPriority(PRIORITY_RIGHT) != null )){
                    hasInitTouchHolder = true;
                    last_position = position;
                }
            }else{
                // After setup, each new page rotates the tags and takes over the recycled holder,
                // or a new one.
                changePriorityNext(nextRight, position, imageKey);
                last_position = position;
            }
            // The holder is found by page position, which was just set above for this page.
            TouchHolder holder = getTouchHolderByPosition(position);
            ImageViewTouch imageViewTouch = holder.imageViewTouch;
            imageViewTouch.setSingleTapListener(PreviewImageDetailsForSend.this);
            imageViewTouch.setTag("image#" + position);
            // The placeholder shows at once, so the page isn't blank while decoding.
            imageViewTouch.setImageBitmap(bitmapDefault, null,1,4);
            imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            // Decoding runs on the pool thread; the result reaches handleMessage through mHandler
            // with the page position, so stale results can be dropped.
            ThreadPoolManager.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    GifDrawable gifDrawable = null;
                    Bitmap bitmap = null;
                    LoadResult loadResult = new LoadResult();
                    // GIF is decided by file extension only.
                    boolean isGif = FileTypeDetector.getExtension(photo.photoPath).equalsIgnoreCase("gif");
                    if (!isGif) {
                        int[] size = getBitmapSize(photo.photoPath);
                        // BitmapFactory reports -1 for the width when the bounds can't be read, so
                        // such files keep the placeholder.
                        if (size[0] <= 0) {
                            bitmap = bitmapDefault;
                        } else if (size[0] <= image_max_width && size[1] <= image_max_height) {
                            try {
                                int degree = ImageUtils.readExifRotation(photo.photoPath);
                                bitmap = BitmapFactory.decodeFile(photo.photoPath);
                                bitmap = ImageUtils.rotateBitmap(bitmap, degree);
                            } catch (OutOfMemoryError error) {
                                LogUtil.e(TAG, "decodeBitmapFromFile error: " + error.toString());
                                bitmap = null;
                            }
                        } else {
                            // Larger images are decoded subsampled, then rotated by their EXIF
                            // angle.
                            int degree = ImageUtils.readExifRotation(photo.photoPath);
                            bitmap = decodeBitmapFromFile(photo.photoPath, size[0], size[1], image_max_width, image_max_height);
                            bitmap = ImageUtils.rotateBitmap(bitmap, degree);
                        }
                    } else {
                        try {
                            // A GIF that fails to open leaves gifDrawable null, and the
                            // placeholder stays.
                            gifDrawable = new GifDrawable(photo.photoPath);
                        } catch (IOException | NullPointerException e) {
                            LogUtil.e(TAG, "new GifDrawable error" + e.toString());
                        }
                    }
                    Message msg = mHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(KEY_IMAGE_IS_GIF, isGif);
                    bundle.putInt(KEY_IMAGE_POSITION, position);
                    loadResult.holder = holder;
                    if (!isGif){
                        loadResult.bitmap = bitmap;
                    }else{
                        loadResult.gifDrawable = gifDrawable;
                    }
                    msg.obj = loadResult;
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            });
            // The returned holder is the key object the pager later passes to isViewFromObject and
            // destroyItem.
            container.addView(imageViewTouch);
            return holder;
        }

        @Override
        public int getCount() {
            return photoList.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its TouchHolder, matched to the view it wraps.
            return view == ((TouchHolder)object).imageViewTouch;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the page view and releases its images; recycle tags the holder
            // PRIORITY_RECYCLE so changePriorityNext can reuse it.
            TouchHolder holder = (TouchHolder) object;
            container.removeView(holder.imageViewTouch);
            holder.recycle();
        }

        /**
         * Decodes the current photo from its path at full size, without limits or rotation, and
         * shows it. The callback runs on the pool thread, while the view update is posted to the
         * main thread.
         */
        void loadCurrentBitmap(@Nullable final ValueCallback<Bitmap> callback) {
            try {
                final Photo photo = photoList[currentPosition];
                final TouchHolder holder = getTouchHolderByPosition(currentPosition);
                if (null != holder && null != holder.imageViewTouch && null != photo) {
                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(photo.photoPath);
                            if (file.exists()) {
                                // A missing file or a failed decode does nothing, and the callback
                                // is not called.
                                final Bitmap bitmap = BitmapFactory.decodeFile(photo.photoPath);
                                if (bitmap != null) {
                                    if (callback != null) {
                                        callback.onResult(bitmap);
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.imageViewTouch.setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            } catch (Throwable e2) {
                LogUtil.e(TAG, e2.getMessage(), e2);
            }
        }
    }

    /**
     * Returns the first holder with the tag, or null when none has it. ConcurrentHashMap iteration
     * order is not defined, so with several matches any one of them may come back.
     */
    TouchHolder getTouchHolderByPriority(int priority) {
        TouchHolder touchHolder = null;
        Set<Map.Entry<String, TouchHolder>> imageViewList = viewTouchContainer.entrySet();
        for (Map.Entry<String, TouchHolder> entry : imageViewList) {
            if (entry.getValue() != null && entry.getValue().priority == priority) {
                touchHolder = viewTouchContainer.get(entry.getKey());
                break;
            }
        }
        return touchHolder;
    }

    /**
     * Same search as getTouchHolderByPriority, but it also removes the entry. ConcurrentHashMap
     * allows removal while its entry set is iterated.
     */
    private TouchHolder popTouchHolderByPriority(int priority) {
        TouchHolder touchHolder = null;
        Set<Map.Entry<String, TouchHolder>> imageViewList = viewTouchContainer.entrySet();
        for (Map.Entry<String, TouchHolder> entry : imageViewList) {
            if (entry.getValue() != null && entry.getValue().priority == priority) {
                touchHolder = viewTouchContainer.remove(entry.getKey());
                break;
            }
        }
        return touchHolder;
    }

    /**
     * Linear search by page position; it returns null when no holder has that position, for
     * example after recycle set it to -1.
     */
    TouchHolder getTouchHolderByPosition(int position) {
        TouchHolder holder;
        Set<Map.Entry<String, TouchHolder>> imageViewList = viewTouchContainer.entrySet();
        for (Map.Entry<String, TouchHolder> entry : imageViewList) {
            holder = entry.getValue();
            if (holder != null && holder.position == position) {
                return holder;
            }
        }
        return null;
    }

    // 导航栏是否可见
    boolean isNavibarVisiable = true;

    // 用于存储上一次加载图片的滑动方向
    boolean nextRight = true;
    // 用于判断container中是否初始化好图片，如果没有，就创建好
    boolean hasInitTouchHolder = false;

    // 上一次加载图片的位置
    int last_position = -1;


    /**
     * Inflates a new zoom view with no parent; the pager adds it to its container in
     * instantiateItem.
     */
    TouchHolder createTouchHolder(int position, String imageKey, int priority) {
        TouchHolder touchHolder = new TouchHolder();
        touchHolder.imageViewTouch = (ImageViewTouch) LayoutInflater.from(PreviewImageDetailsForSend.this).inflate(R.layout.zoom_image_layout, null);
        touchHolder.imageKey = imageKey;
        touchHolder.priority = priority;
        touchHolder.position = position;
        return touchHolder;
    }

    /**
     * Example of a move to the right: with left=3, current=4 and right=5, creating page 6 makes 4
     * left, 5 current and 6 right, reusing a recycled holder if one exists.
     */
    void changePriorityNext(boolean nextRight, int position, String imageKey) {
        if (nextRight) {
            // 向右：回收的图片作为新的右侧图片，右侧变为当前，当前变为左侧，原左侧移出
            TouchHolder recycle = popTouchHolderByPriority(PRIORITY_RECYCLE);
            // The old left holder is dropped from the map and is no longer found by any lookup.
            popTouchHolderByPriority(PRIORITY_LEFT);
            TouchHolder center = popTouchHolderByPriority(PRIORITY_CURRENT);
            TouchHolder right = popTouchHolderByPriority(PRIORITY_RIGHT);
            // With no recycled holder to reuse, a new view is inflated.
            if (null == recycle) {
                viewTouchContainer.put(imageKey, createTouchHolder(position, imageKey, PRIORITY_RIGHT));
            } else {
                TouchHolder curTouchHoilder = recycle;
                curTouchHoilder.priority = PRIORITY_RIGHT;
                curTouchHoilder.position = position;
                curTouchHoilder.imageKey = imageKey;
                viewTouchContainer.put(imageKey, curTouchHoilder);
            }
            if (null != right) {
                TouchHolder rightHolder = right;
                rightHolder.priority = PRIORITY_CURRENT;
                viewTouchContainer.put(rightHolder.imageKey, rightHolder);
            }
            if (null != center) {
                TouchHolder centerHolder = center;
                centerHolder.priority = PRIORITY_LEFT;
                viewTouchContainer.put(centerHolder.imageKey, centerHolder);
            }
        } else {
            // 向左：回收的图片作为新的左侧图片，左侧变为当前，当前变为右侧，原右侧移出
            TouchHolder curTouchHoilder;
            TouchHolder recycle = popTouchHolderByPriority(PRIORITY_RECYCLE);
            TouchHolder left = popTouchHolderByPriority(PRIORITY_LEFT);
            TouchHolder center = popTouchHolderByPriority(PRIORITY_CURRENT);
            // The old right holder is dropped from the map, the mirror of the move to the right.
            popTouchHolderByPriority(PRIORITY_RIGHT);
            if (null == recycle) {
                viewTouchContainer.put(imageKey, createTouchHolder(position, imageKey, PRIORITY_LEFT));
            } else {
                curTouchHoilder = recycle;
                curTouchHoilder.priority = PRIORITY_LEFT;
                curTouchHoilder.position = position;
                curTouchHoilder.imageKey = imageKey;
                viewTouchContainer.put(imageKey, curTouchHoilder);
            }
            if (null != left) {
                TouchHolder leftHolder = left;
                leftHolder.priority = PRIORITY_CURRENT;
                viewTouchContainer.put(leftHolder.imageKey, leftHolder);
            }
            if (null != center) {
                TouchHolder centerHolder = center;
                centerHolder.priority = PRIORITY_RIGHT;
                viewTouchContainer.put(centerHolder.imageKey, centerHolder);
            }
        }
    }

    /**
     * One pager page: the zoom view, its decoded images, its map key (the photo path), its tag and
     * its page position.
     */
    static final class TouchHolder {
        ImageViewTouch imageViewTouch;
        Bitmap bitmap;
        GifDrawable gifDrawable;
        String imageKey;
        int priority;
        int position;

        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * The view is cleared before the bitmap and GIF are freed, so it never draws freed memory.
         */
        void recycle() {
            priority = PRIORITY_RECYCLE;
            position = -1;
            imageViewTouch.setImageBitmap(null);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            imageViewTouch.setImageDrawable(null);
            if (gifDrawable != null) {
                gifDrawable.recycle();
                gifDrawable = null;
            }
        }
    }

    /**
     * Carries a decode result from the pool thread to handleMessage: the target holder and either
     * a bitmap or a GIF drawable.
     */
    static final class LoadResult{
        TouchHolder holder;
        Bitmap bitmap;
        GifDrawable gifDrawable;
    }

    // 只解析边界，快速获取图片宽高信息
    int[] getBitmapSize(String filePath) {
        // With inJustDecodeBounds set, only the size is read; when the file can't be decoded, both
        // values come back as -1.
        int[] res = new int[2];
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;// 不解析到内存
        BitmapFactory.decodeFile(filePath, option);
        res[0] = option.outWidth;
        res[1] = option.outHeight;
        return res;
    }

    /**
     * Decodes a file scaled down by a whole-number sample size taken from the larger side ratio,
     * and returns null on OutOfMemoryError.
     */
    Bitmap decodeBitmapFromFile(final String filePath, final int bitmapWidth, final int bitmapHeigth,
                                final int maxWidth, final int maxHeigth) {
        Bitmap bitmap = null;

        // 计算 最大缩放倍数
        int outWidth = bitmapWidth;
        int outHeigth = bitmapHeigth;
        BitmapFactory.Options option = new BitmapFactory.Options();
        // Images within both limits are decoded at sample size 1.
        if (outWidth > maxHeigth || outHeigth > maxWidth) {
            final int withRatio = Math.round((float) outWidth / (float) maxWidth);
            final int heightRatio = Math.round((float) outHeigth / (float) maxHeigth);

            // The larger of the rounded ratios wins. Example: 4000x3000 with limits 1920 gives
            // round(2.08)=2 and round(1.56)=2, so 2000x1500 is decoded. Rounding can leave a side
            // a little above the limit, such as 2000 here.
            option.inSampleSize = heightRatio <= withRatio ? withRatio : heightRatio;
        } else {
            option.inSampleSize = 1;
        }
        option.inJustDecodeBounds = false; // 解析到内存
        try {
            // The caller rotates the result with ImageUtils.rotateBitmap, and a null return leaves
            // the placeholder showing.
            bitmap = BitmapFactory.decodeFile(filePath, option);
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, "decodeBitmapFromFile error: " + e.toString());
            bitmap = null;
        }
        return bitmap;
    }
}
