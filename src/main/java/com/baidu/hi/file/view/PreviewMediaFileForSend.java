/*
 * Shows the photos and videos picked for sending in a swipeable full-screen pager, lets the user
 * check or uncheck each one, and sends the selection. Each page is a TouchHolder kept in
 * viewTouchContainer and tagged left, current, right or recycle. instantiateItem first assigns
 * these roles, then rotates them through changePriorityNext, and destroyItem marks holders for
 * reuse. Images are decoded on a ThreadPoolManager thread and come back through WeakHandler to
 * handleMessage, which drops any result whose holder has moved to another page. Selection is read
 * from FileSelectionCache and changed through the static activityHandle, so that host must be set
 * before the screen is used.
 */
package com.baidu.hi.file.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.text.format.Formatter;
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
import com.baidu.hi.R;
import com.baidu.hi.activities.album.ImageViewTouch;
import com.baidu.hi.activities.album.ImageViewTouchBase;
import com.baidu.hi.activities.album.PhotoCache;
import com.baidu.hi.activities.album.ViewPagerGestureCompat;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.local.FileSelectionCache;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileTypeDetector;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MemoryUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Receives single taps from each ImageViewTouch page, which fade the bars in or out. Receives page
 * events from ViewPagerGestureCompat, which track the current index and reset zoom.
 */
@SuppressLint("InflateParams")
public class PreviewMediaFileForSend extends BaseActivity implements ImageViewTouch.OnSingleTapListener,
        ViewPagerGestureCompat.OnPageEventListener {

    private static final String TAG = "PreviewImageDetailsForSend";

    /**
     * Key for the starting page index in the launch extras. Inside load messages it also holds the
     * page a decode was started for.
     */
    private static final String KEY_IMAGE_POSITION = "key_image_position";

    /**
     * With an "_id" suffix it names the PhotoCache id in the launch extras; on its own it names
     * the Photo array returned by goBack.
     */
    private static final String KEY_IMAGES_ARRAY = "key_images_array";

    private static final String KEY_IMAGES_ISFULLIMAGE = "key_images_isfullimage";

    /**
     * Message data flag that tells handleMessage whether to show a GifDrawable or a Bitmap.
     */
    private static final String KEY_IMAGE_IS_GIF = "key_image_is_gif";

    private static final int MARGIN_PIXELS = 80; // 显示的图片间隔

    private static final int PRIORITY_LEFT = 1; // 左到右第一个

    private static final int PRIORITY_CURRENT = 2; // 左到右中间

    private static final int PRIORITY_RIGHT = 3; // 左到右最后一个

    /**
     * Set by TouchHolder.recycle; changePriorityNext reuses a holder with this role before it
     * inflates a new one.
     */
    private static final int PRIORITY_RECYCLE = 4; // 销毁掉。

    /**
     * Page holders keyed by photoPath. Two photos with the same path share one key, so a later put
     * replaces the earlier holder.
     */
    ConcurrentHashMap<String, TouchHolder> viewTouchContainer = new ConcurrentHashMap<>();

    private ViewPagerGestureCompat viewPager;

    /**
     * Placeholder drawn on each image page until its decode arrives; recycled in onDestroy.
     */
    Bitmap bitmapDefault;

    /**
     * Index of the page on screen. It is set from the extras and from onPageSelected, and the
     * check and option handlers index photoList with it.
     */
    int currentPosition = 0;

    /**
     * Taken from PhotoCache in initParam. The screen finishes if this is null or empty, so later
     * code assumes at least one entry.
     */
    Photo[] photoList;

    /**
     * Copied from FileSelectionCache by updateImageSelectedNum; optionClickListener auto-selects
     * only while it is below 9.
     */
    int selectedImageNum; // 选择数目

    private Button backBtn;

    private CheckBox imageChecked; // 当前文件选中状态

    private LinearLayout imageCheckedContainer;

    private Button bottomSendBtn;

    private CheckBox bottomOptionCheckbox;

    private TextView titleText;

    /**
     * Whether the full-size option is on. It is toggled by the bottom checkbox and handed back in
     * goBack.
     */
    boolean isFullImage = false;

    private RelativeLayout navibarLayoutAbove;

    private RelativeLayout navibarLayoutBottom;

    private TextView selectedFileSize;

    /**
     * Chooses the route in sendFile. isWebApp is tested before isInputBar; with neither set, the
     * files go to the chat given by mChatImid and mChatType.
     */
    boolean isWebApp = false;

    boolean isInputBar = false;

    /**
     * Host that owns the selection. Add and remove go through it, and its return code decides
     * whether the local flag and FileSelectionCache change. The check handlers call it directly;
     * only updateImageSize returns early when it is null.
     */
    public static FileChooserHost activityHandle;

    /**
     * Built while the activity is constructed, so results posted from pool threads run on that
     * thread's looper. The weak reference lets the activity be collected while messages are still
     * pending.
     */
    final Handler mHandler = new WeakHandler(this);

    /**
     * Forwards each message to the activity if it can still be reached, and drops it otherwise.
     */
    private static class WeakHandler extends Handler {

        private final WeakReference<PreviewMediaFileForSend> sendRef;

        WeakHandler(PreviewMediaFileForSend activity) {
            this.sendRef = new WeakReference<PreviewMediaFileForSend>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            PreviewMediaFileForSend send = sendRef.get();
            if (send != null) {
                super.handleMessage(msg);
                send.handleMessage(msg);
            }
        }
    }

    // 发送图片到聊天窗口
    long mChatImid;

    // 单聊OR群聊
    int mChatType;

    /**
     * Applies one decode result. If the holder's position no longer matches the page the decode
     * was for, the holder was recycled (position -1) or reused, so the result is freed instead of
     * shown. Example: page 5 decodes slowly, the user swipes away, and its holder is recycled and
     * then reused for page 8. When the page-5 bitmap arrives, 8 != 5, so it is recycled. A null
     * bitmap and drawable leave the placeholder showing.
     */
    void handleMessage(final Message msg) {
        LoadResult loadResult = (LoadResult) msg.obj;
        final TouchHolder holder = loadResult.touchHolder;
        Bitmap bitmap = loadResult.bitmap;
        GifDrawable gifDrawable = loadResult.gifDrawable;
        final boolean isGif = msg.getData().getBoolean(KEY_IMAGE_IS_GIF, false);
        if (holder != null && holder.position != msg.getData().getInt(KEY_IMAGE_POSITION, -1)) {
            // The holder now belongs to another page, so this result is dropped.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (gifDrawable != null) {
                gifDrawable.recycle();
            }
            return;
        }
        if (bitmap != null || gifDrawable != null) {
            if (holder != null) {
                holder.imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                // Kept on the holder so that TouchHolder.recycle frees it when the page is
                // destroyed.
                holder.setBitmap(bitmap);
                holder.gifDrawable = gifDrawable;
                if (!isGif) {
                    holder.imageView.setImageBitmap(bitmap, null, 1.0f, 4.0f);
                } else {
                    // The bitmap is cleared before the GIF drawable is set, so only the animation
                    // is drawn.
                    holder.imageView.setImageBitmap(null);
                    holder.imageView.setImageDrawable(gifDrawable, null, 1.0f, 4.0f);
                }
            }
        }
    }

    /**
     * Whether the top and bottom bars are shown. It changes only when a fade animation ends.
     */
    boolean isNavibarVisiable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before the content view is set, so it runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.preview_media_file_send;
    }

    @Override
    protected void initView(Context context) {

        backBtn = (Button) findViewById(R.id.back_btn);
        imageChecked = (CheckBox) findViewById(R.id.image_checked);
        imageCheckedContainer = (LinearLayout) findViewById(R.id.image_checked_container);
        bottomSendBtn = (Button) findViewById(R.id.bottom_send_btn);
        bottomOptionCheckbox = (CheckBox) findViewById(R.id.bottom_option_checkbox);
        titleText = (TextView) findViewById(R.id.title_text);
        viewPager = (ViewPagerGestureCompat) findViewById(R.id.view_pager);
        navibarLayoutAbove = (RelativeLayout) findViewById(R.id.navibar_layout_above);
        navibarLayoutBottom = (RelativeLayout) findViewById(R.id.navibar_layout_bottom);
        selectedFileSize = (TextView) findViewById(R.id.selected_size);
    }

    @Override
    protected Handler initHandler() {
        // No base-class handler is used; decode results travel through mHandler instead.
        return null;
    }

    @Override
    protected void initParam(Context context) {
        // If there are no extras or no photos, the activity finishes and none of the setup below
        // runs.
        final Intent intent = getIntent();
        isWebApp = intent.getBooleanExtra("isWebApp", false);
        isInputBar = intent.getBooleanExtra("isInputBar", false);
        // Chat target for the plain send route; it is 0 when the extras carry none.
        mChatImid = intent.getLongExtra("com.baidu.hi.file.view.FileFolder.chatImid", 0L);
        mChatType = intent.getIntExtra("com.baidu.hi.file.view.FileFolder.chatType", 0);
        final Bundle args = intent.getExtras();
        if (args == null) {
            finish();
            return;
        } else {
            currentPosition = args.getInt(KEY_IMAGE_POSITION, 0);
            int photoId = args.getInt(KEY_IMAGES_ARRAY + "_id", 0);
            // Photos come from PhotoCache by id, not inside the Intent itself.
            photoList = PhotoCache.takePhotos(photoId);

            isFullImage = args.getBoolean(KEY_IMAGES_ISFULLIMAGE, false);
            if ((photoList == null) || (photoList.length == 0)) {
                finish();
                return;
            }

            // The decode limits are static and read by pool threads, so they are set before the
            // adapter exists. When getAvailableMemoryMb reports less than 100, images are capped
            // at 800 instead of 1920 pixels per side.
            imageMaxWidth = 1920;
            imageMaxHeight = 1920;
            if (MemoryUtil.getAvailableMemoryMb() < 100) {
                imageMaxWidth = 800;
                imageMaxHeight = 800;
            }
            // Starts with an empty map, which the role assignment in instantiateItem relies on:
            // the first non-current page seen on an empty map becomes LEFT.
            viewTouchContainer.clear();
            PhotoPagerAdapter adapter = new PhotoPagerAdapter();
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(currentPosition);
            viewPager.setPageMarginDrawable(android.R.color.black);
            viewPager.setPageMargin(MARGIN_PIXELS);
            bitmapDefault = BitmapFactory.decodeResource(getResources(), R.drawable.black_bg);

            // Fills the title, send button, checkbox and size text for the starting page.
            updateImageCurrentPosition(currentPosition);
            updateImageSelectedNum();
            updateImageSelectedStatus();
            updateImageSize();
        }
    }

    @Override
    protected void initListener(Context context) {
        viewPager.setOnPageSelectedListener(this);
        backBtn.setOnClickListener(backListener);
        bottomSendBtn.setOnClickListener(sendListener);
        bottomOptionCheckbox.setOnClickListener(optionClickListener);
        imageCheckedContainer.setOnClickListener(checkContainerClickListener);
    }

    @Override
    protected void checkFling(int position) {

    }

    private final View.OnClickListener optionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Turning the option on also selects the current photo if it is unchecked and fewer
            // than nine are selected. Turning it off never deselects anything.
            isFullImage = !isFullImage;
            //若文件没有选中，则选中文件,并更新数量
            if (isFullImage && !photoList[currentPosition].isChecked && selectedImageNum < 9) {
                selectCurrentPhoto();
                updateImageSelectedStatus();
                updateImageSelectedNum();
            }
            updateImageSize();
        }

    };

    private final View.OnClickListener sendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only paths held in FileSelectionCache are sent. An empty selection does nothing, and
            // updateImageSelectedNum already disables the button at zero.
            List<String> paths = FileSelectionCache.getInstance().getSelectedPaths();
            if (paths == null || paths.size() == 0) {
                return;
            }
            sendFile(paths);
        }

    };

    private final View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            goBack();
        }

    };

    private final View.OnClickListener checkContainerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A photo counts as selected if its own flag is set or the host reports its path, so
            // either source leads to removal.
            if (photoList[currentPosition].isChecked
                    || activityHandle.isFileElementSelected(photoList[currentPosition].photoPath)) {
                // Only a host return of 31 clears the flag and the cache. With any other value the
                // selection stays as it was, though the refresh below still runs.
                int ret = activityHandle.removeFileElement(photoList[currentPosition].photoPath);
                if (ret == 31) {
                    photoList[currentPosition].isChecked = false;
                    FileSelectionCache.getInstance().removeSelectedPhoto(photoList[currentPosition]);
                    //发送移除事件，更新文件组选中状态
                    UIEvent.getInstance().sendWithObject(16389, true);
                }
            } else {
                selectCurrentPhoto();
            }
            // These refresh from FileSelectionCache, so the checkbox, count and size show what the
            // host actually accepted.
            updateImageSelectedStatus();
            updateImageSelectedNum();
            updateImageSize();
        }
    };

    /**
     * Adds the current photo through the host. As for removing, only the host's success code
     * updates the flag and the cache.
     */
    private void selectCurrentPhoto() {
        // If the host returns anything but 21, the checkbox refreshed afterwards stays unchecked.
        int ret = activityHandle.addFileElement(photoList[currentPosition].photoPath);
        if (ret == 21) {
            photoList[currentPosition].isChecked = true;
            FileSelectionCache.getInstance().addSelectedPhoto(photoList[currentPosition]);
            //发送添加事件，更新文件组选中状态
            UIEvent.getInstance().sendWithObject(16389, true);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateImageCurrentPosition(int currentPosition) {
        // Shows a one-based index: page 0 of 12 reads 1/12.
        titleText.setText((currentPosition + 1) + "/" + photoList.length);
    }

    void updateImageSize() {
        if (activityHandle == null) {
            return;
        }
        // Shows the cache's total size formatted by Formatter.formatShortFileSize inside the size
        // string.
        selectedFileSize.setText(String.format(getString(R.string.file_send_choose_size_txt),
                Formatter.formatShortFileSize(this, FileSelectionCache.getInstance().getTotalSize())));
    }

    /**
     * Reads the selection by path from FileSelectionCache, not from Photo.isChecked. The bounds
     * check stops an index past the list from throwing.
     */
    void updateImageSelectedStatus() {
        if (currentPosition < photoList.length) {
            if (FileSelectionCache.getInstance().isPathSelected(photoList[currentPosition].photoPath)) {
                imageChecked.setChecked(true);
            } else {
                imageChecked.setChecked(false);
            }
        }
    }

    void updateImageSelectedNum() {
        // Zero disables the send button and restores its plain label; otherwise the label carries
        // the count.
        selectedImageNum = FileSelectionCache.getInstance().getSelectedPathCount();
        if (selectedImageNum > 0) {
            bottomSendBtn.setEnabled(true);
            bottomSendBtn.setText(getString(R.string.folder_photos_send, selectedImageNum));
        } else {
            bottomSendBtn.setEnabled(false);
            bottomSendBtn.setText(getString(R.string.button_send));
        }
    }

    /**
     * Returns the photo array, with check flags as changed here, plus the full-size flag. Both the
     * back button and system back use it.
     */
    void goBack() {
        final Intent intent = new Intent();
        intent.putExtra(KEY_IMAGES_ARRAY, photoList);
        intent.putExtra(KEY_IMAGES_ISFULLIMAGE, isFullImage);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Frees the placeholder first, then any bitmaps still drawn by page views, then drops the
        // map. The map is nulled only after destroyBitmap has walked it.
        super.onDestroy();
        if (bitmapDefault != null) {
            if (!bitmapDefault.isRecycled()) {
                bitmapDefault.recycle();
            }
            bitmapDefault = null;
        }
        if (viewTouchContainer != null) {
            destroyBitmap();
            viewTouchContainer.clear();
            viewTouchContainer = null;
        }
        CommonUtils.runGcIfOldVm();
    }

    /**
     * Recycles bitmaps behind BitmapDrawables shown by image pages. Video holders have no image
     * view and are skipped, GIF drawables are not BitmapDrawable, and bitmaps already recycled are
     * left alone.
     */
    private void destroyBitmap() {
        Iterator<Entry<String, TouchHolder>> it = viewTouchContainer.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TouchHolder> entry = it.next();
            ImageViewTouch imageView = entry.getValue().imageView;
            if (imageView == null) {
                continue;
            }
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * False until instantiateItem has seen the pages around the start index; while false, pages
     * get fixed roles instead of rotating them.
     */
    boolean hasInitTouchHolder = false;

    /**
     * Adapter whose page objects are TouchHolders, not views; isViewFromObject matches either view
     * of a holder.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            // Records the swipe direction from the previous instantiated position: a position at
            // or after it means the new page is to the right.
            if (lastPosition != -1) {
                // 为下一步动作的初始化，1.left-right 2.right-left
                nextRight = (lastPosition <= position) ? true : false;
            }
            Photo photo = photoList[position];
            RelativeLayout videoLayout = null;
            ImageViewTouch imageView = null;
            String photoKey = photo.photoPath;

            // During setup the start page becomes CURRENT, the first other page seen on an empty
            // map becomes LEFT, and any later one becomes RIGHT.
            if (!hasInitTouchHolder) {
                if (currentPosition == position) {
                    Log.d("TMP_TEST", "add center");
                    viewTouchContainer.put(photoKey, createTouchHolder(position, photoKey, PRIORITY_CURRENT));
                } else if (viewTouchContainer.size() == 0) {
                    Log.d("TMP_TEST", "add left");
                    viewTouchContainer.put(photoKey, createTouchHolder(position, photoKey, PRIORITY_LEFT));
                } else {
                    Log.d("TMP_TEST", "add right");
                    viewTouchContainer.put(photoKey, createTouchHolder(position, photoKey, PRIORITY_RIGHT));
                }
                // Setup ends once the roles that can exist are filled: CURRENT and RIGHT at the
                // first page, CURRENT and LEFT at the last, or all three in between. Example:
                // starting at 0 of 5, with page 0 instantiated before page 1, they become CURRENT
                // and RIGHT and setup ends.
                if (((getTouchHolderByPriority(PRIORITY_CURRENT) != null) && (getTouchHolderByPriority(PRIORITY_RIGHT) != null) && (currentPosition == 0))
                        || ((getTouchHolderByPriority(PRIORITY_CURRENT) != null) && (getTouchHolderByPriority(PRIORITY_LEFT) != null) && (currentPosition == photoList.length - 1))
                        || ((getTouchHolderByPriority(PRIORITY_CURRENT) != null) && (getTouchHolderByPriority(PRIORITY_LEFT) != null) && (getTouchHolderByPriority(PRIORITY_RIGHT) != null))) {
                    // 初始化结束
                    hasInitTouchHolder = true;
                    lastPosition = position;
                }
            } else {
                // After setup, each new page shifts the roles in the swipe direction and takes the
                // role freed at the leading edge.
                changePriorityNext(nextRight, position, photoKey);
                lastPosition = position;
            }

            // Looks up the holder that the branch above just gave this position.
            final TouchHolder holder = getTouchHolderByPosition(position);
            if (photo.isVideo) {
                videoLayout = holder.videoLayout;
                if (videoLayout != null) {
                    ImageView img = (ImageView) videoLayout.findViewById(R.id.image_img);
                    // Video pages show a thumbnail loaded by photoId; the controller passes the
                    // file on to an outside viewer.
                    ImageLoader2.getInstance().loadDefaultImageByKey(photo.photoId, 16, 3, 96, img, TAG);
                    ImageView controller = (ImageView) videoLayout.findViewById(R.id.control_img);
                    controller.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(photo.photoPath)) {
                                File videoFile = new File(photo.photoPath);
                                if (videoFile.exists()) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    // The file is shared as a content URI from the app's
                                    // FileProvider with read permission granted, because the
                                    // handling activity may belong to another app.
                                    intent.setDataAndType(FileProvider.getUriForFile(
                                            PreviewMediaFileForSend.this,
                                            getPackageName() + ".fileprovider",
                                            new File(photo.photoPath)), "video/*");
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }
                container.addView(videoLayout);
            } else {
                imageView = holder.imageView;
                imageView.setSingleTapListener(PreviewMediaFileForSend.this);
                imageView.setTag("image#" + position);
                // The placeholder shows at once; handleMessage swaps in the real image when the
                // pool task finishes.
                imageView.setImageBitmap(bitmapDefault, null, 1.0f, 4.0f);
                imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                // Decoding runs on a pool thread. The holder and position are captured so
                // handleMessage can tell whether the page still owns the holder.
                ThreadPoolManager.getInstance().addTask(new Runnable() {

                    @Override
                    public void run() {
                        int photoWidth;
                        int photoHeight;
                        LoadResult loadResult = new LoadResult();
                        Bitmap bitmap = null;
                        GifDrawable gifDrawable = null;
                        String extension = FileTypeDetector.getExtension(photo.photoPath);
                        // GIFs are recognised by file extension only; every other extension goes
                        // through BitmapFactory.
                        boolean isGif = extension.equalsIgnoreCase("gif");
                        if (!isGif) {
                            int[] size = getBitmapSize(photo.photoPath);
                            photoWidth = size[0];
                            photoHeight = size[1];
                            // getBitmapSize gives -1 for an unreadable file, which yields no
                            // bitmap and leaves the placeholder.
                            if (photoWidth <= 0) {
                                bitmap = null;
                            } else if (photoWidth <= imageMaxWidth && photoHeight <= imageMaxHeight) {
                                try {
                                    int rotation = ImageUtils.readExifRotation(photo.photoPath);
                                    bitmap = BitmapFactory.decodeFile(photo.photoPath);
                                    bitmap = ImageUtils.rotateBitmap(bitmap, rotation);
                                } catch (OutOfMemoryError e) {
                                    LogUtil.e(TAG, "decodeBitmapFromFile error: " + e.toString());
                                    bitmap = null;
                                }
                            } else {
                                // Larger images are decoded at a sample size from
                                // decodeBitmapFromFile and then rotated.
                                int rotation = ImageUtils.readExifRotation(photo.photoPath);
                                bitmap = decodeBitmapFromFile(photo.photoPath, photoWidth, photoHeight, imageMaxWidth, imageMaxHeight);
                                bitmap = ImageUtils.rotateBitmap(bitmap, rotation);
                            }
                        } else {
                            try {
                                gifDrawable = new GifDrawable(photo.photoPath);
                            } catch (IOException | NullPointerException e) {
                                LogUtil.e(TAG, "new GifDrawable error" + e.toString());
                            }
                        }
                        // The message carries the result object, the gif flag and the page index
                        // it was made for.
                        Message msg = mHandler.obtainMessage();
                        Bundle data = new Bundle();
                        data.putBoolean(KEY_IMAGE_IS_GIF, isGif);
                        data.putInt(KEY_IMAGE_POSITION, position);
                        loadResult.touchHolder = holder;
                        if (!isGif) {
                            loadResult.bitmap = bitmap;
                        } else {
                            loadResult.gifDrawable = gifDrawable;
                        }
                        msg.obj = loadResult;
                        msg.setData(data);
                        mHandler.sendMessage(msg);
                    }
                });
                container.addView(imageView);
            }
            return holder;
        }

        @Override
        public int getCount() {
            return photoList.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // A page object matches its holder's image view or video layout, whichever it has.
            return (view == ((TouchHolder) object).imageView || view == ((TouchHolder) object).videoLayout);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The holder is recycled, not discarded. It stays in the map with PRIORITY_RECYCLE and
            // position -1 until changePriorityNext reuses it.
            Photo photo = photoList[position];
            if (photo != null) {
                TouchHolder holder = (TouchHolder) object;
                if (photo.isVideo) {
                    container.removeView(holder.videoLayout);
                } else {
                    container.removeView(holder.imageView);
                }
                // 把该条目下的资源回收掉
                holder.recycle();
            }
        }
    }

    /**
     * Removes and returns the first holder found with the given role, or null if there is none.
     * Removing from a ConcurrentHashMap while iterating it does not throw. If several holders
     * share a role, map order decides which one is taken.
     */
    private TouchHolder popTouchHolderByPriority(int priority) {
        TouchHolder retHolder = null;
        Iterator<Entry<String, TouchHolder>> it = viewTouchContainer.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TouchHolder> entry = it.next();
            TouchHolder holder = entry.getValue();
            if ((holder != null) && (holder.priority == priority)) {
                retHolder = viewTouchContainer.remove(entry.getKey());
                break;
            }
        }
        return retHolder;
    }

    /**
     * Same search as popTouchHolderByPriority, but the holder stays in the map.
     */
    TouchHolder getTouchHolderByPriority(int priority) {
        TouchHolder retHolder = null;
        Iterator<Entry<String, TouchHolder>> it = viewTouchContainer.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TouchHolder> entry = it.next();
            TouchHolder holder = entry.getValue();
            if ((holder != null) && (holder.priority == priority)) {
                retHolder = viewTouchContainer.get(entry.getKey());
                break;
            }
        }
        return retHolder;
    }

    /**
     * Finds a holder by page index; recycled holders have position -1 and never match a real page.
     */
    TouchHolder getTouchHolderByPosition(int position) {
        TouchHolder retHolder = null;
        Iterator<Entry<String, TouchHolder>> it = viewTouchContainer.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TouchHolder> entry = it.next();
            TouchHolder holder = entry.getValue();
            if ((holder != null) && (holder.position == position)) {
                retHolder = holder;
                break;
            }
        }
        return retHolder;
    }

    /**
     * Inflates the view for the photo's kind with no parent, so only one of videoLayout and
     * imageView is set; instantiateItem adds it to the pager.
     */
    TouchHolder createTouchHolder(int position, String photoKey, int priority) {
        Photo photo = photoList[position];
        TouchHolder holder = new TouchHolder();
        if (photo.isVideo) {
            holder.videoLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.video_file_preview,
                    null);
        } else {
            holder.imageView = (ImageViewTouch) LayoutInflater.from(
                    this).inflate(R.layout.zoom_image_layout, null);
        }
        holder.photoKey = photoKey;
        holder.priority = priority;
        holder.position = position;
        return holder;
    }

    /**
     * Set when setup ends and after each rotation. While it is -1, nextRight keeps its default of
     * true.
     */
    int lastPosition = -1;

    boolean nextRight = true;

    /**
     * Shifts roles one step. Moving right, the new page takes RIGHT, reusing a recycled holder if
     * there is one; old RIGHT becomes CURRENT and old CURRENT becomes LEFT. The popped LEFT holder
     * is not put back. Example: CURRENT 3, RIGHT 4, and page 2's holder recycled; instantiating 5
     * re-keys page 2's holder to 5 as RIGHT, 4 becomes CURRENT and 3 LEFT. Moving left mirrors
     * this.
     */
    void changePriorityNext(boolean isRight, int position, String photoKey) {
        if (isRight) {
            TouchHolder recycleHolder = popTouchHolderByPriority(PRIORITY_RECYCLE);
            TouchHolder left = popTouchHolderByPriority(PRIORITY_LEFT);
            TouchHolder current = popTouchHolderByPriority(PRIORITY_CURRENT);
            TouchHolder right = popTouchHolderByPriority(PRIORITY_RIGHT);

            if (recycleHolder == null) {
                viewTouchContainer.put(photoKey, createTouchHolder(position, photoKey, PRIORITY_RIGHT));
            } else {
                // The recycled holder keeps its inflated view, so only its role, index and key
                // change before it is filed under the new path.
                recycleHolder.priority = PRIORITY_RIGHT;
                recycleHolder.position = position;
                recycleHolder.photoKey = photoKey;
                viewTouchContainer.put(photoKey, recycleHolder);
            }

            if (right != null) {
                right.priority = PRIORITY_CURRENT;
                viewTouchContainer.put(right.photoKey, right);
            }

            if (current != null) {
                current.priority = PRIORITY_LEFT;
                viewTouchContainer.put(current.photoKey, current);
            }
        } else {
            TouchHolder recycleHolder = popTouchHolderByPriority(PRIORITY_RECYCLE);
            TouchHolder left = popTouchHolderByPriority(PRIORITY_LEFT);
            TouchHolder current = popTouchHolderByPriority(PRIORITY_CURRENT);
            TouchHolder right = popTouchHolderByPriority(PRIORITY_RIGHT);

            if (recycleHolder == null) {
                viewTouchContainer.put(photoKey, createTouchHolder(position, photoKey, PRIORITY_LEFT));
            } else {
                recycleHolder.priority = PRIORITY_LEFT;
                recycleHolder.position = position;
                recycleHolder.photoKey = photoKey;
                viewTouchContainer.put(photoKey, recycleHolder);
            }

            if (left != null) {
                left.priority = PRIORITY_CURRENT;
                viewTouchContainer.put(left.photoKey, left);
            }

            if (current != null) {
                current.priority = PRIORITY_RIGHT;
                viewTouchContainer.put(current.photoKey, current);
            }
        }
    }

    /**
     * Decode limits in pixels, set in initParam before any page loads and read from pool threads.
     */
    static int imageMaxWidth;

    static int imageMaxHeight;

    @Override
    public void onPageScrollStateChanged(ImageViewTouch imageViewTouch, int state) {
        // Any change in scroll state zooms the page back to scale 1.0.
        imageViewTouch.zoomTo(1.0f, 300);

    }

    @Override
    public void onSingleTapConfirmed() {

        // The flag changes only when the 300 ms fade ends, so a tap during the fade starts the
        // same fade again. setFillAfter keeps the bars at their end alpha.
        if (isNavibarVisiable) {
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isNavibarVisiable = false;
                }
            });
            navibarLayoutAbove.startAnimation(animation);
            navibarLayoutBottom.startAnimation(animation);
        } else {
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isNavibarVisiable = true;
                }
            });
            navibarLayoutAbove.startAnimation(animation);
            navibarLayoutBottom.startAnimation(animation);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Updates only the title and checkbox, since the count and size do not depend on the page.
        currentPosition = position;
        updateImageCurrentPosition(currentPosition);
        updateImageSelectedStatus();
    }

    void sendFile(final List<String> paths) {
        // On Wi-Fi the files are sent at once. On another connected network a dialog asks first
        // and sends only from rightLogic. With no network a notice is shown and nothing is sent.
        if (BOSNetworkTypeUtil.isNetworkConnected(this)) {
            if (BOSNetworkTypeUtil.NETWORK_TYPE.TYPE_WIFI == BOSNetworkTypeUtil.getNetworkType(this)) {

                // Each route clears FileSelectionCache and finishes. The web-app route hands the
                // given paths to the JavaScript listener.
                if (isWebApp) {
                    CallJsFunctionEvent.callFunction("LISTENR_FILE_CHOOSER", paths);
                    FileSelectionCache.getInstance().clear();
                    finish();
                } else if (isInputBar) {
                    List<String> inputArr = new ArrayList<>();
                    // The input-bar route sends a list whose first element is empty, followed by
                    // every selected path from the cache rather than the paths argument.
                    inputArr.add("");
                    inputArr.addAll(FileSelectionCache.getInstance().getSelectedPaths());
                    CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", inputArr);
                    FileSelectionCache.getInstance().clear();
                    finish();
                } else {
                    // The chat route sends the paths to mChatImid with mChatType.
                    MessageLogic.getInstance().sendFiles(paths, mChatImid, mChatType);
                    FileSelectionCache.getInstance().clear();
                    // 关闭文件预览界面
                    UIEvent.getInstance().sendWithObject(16388, true);
                    finish();
                }
            } else {
                // The confirm callback repeats the three routes above unchanged and returns true.
                DialogLogic.getInstance().showFourFieldDialog(this,
                        getString(R.string.fshare_title_toast), getString(R.string.fshare_networktoast_upload),
                        getString(R.string.fshare_button_cancel), getString(R.string.fshare_button_send),
                        new DialogLogic.DialogCallback() {

                            @Override
                            public boolean rightLogic() {
                                if (isWebApp) {
                                    CallJsFunctionEvent.callFunction("LISTENR_FILE_CHOOSER", paths);
                                    FileSelectionCache.getInstance().clear();
                                    finish();
                                } else if (isInputBar) {
                                    List<String> inputArr = new ArrayList<>();
                                    inputArr.add("");
                                    inputArr.addAll(FileSelectionCache.getInstance().getSelectedPaths());
                                    CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", inputArr);
                                    FileSelectionCache.getInstance().clear();
                                    finish();
                                } else {
                                    MessageLogic.getInstance().sendFiles(paths, mChatImid, mChatType);
                                    FileSelectionCache.getInstance().clear();
                                    // 关闭文件预览界面
                                    UIEvent.getInstance().sendWithObject(16388, true);
                                    finish();
                                }
                                return true;
                            }

                            @Override
                            public boolean leftLogic() {
                                return true;
                            }
                        });
            }

        } else {
            // Both buttons only close the notice.
            DialogLogic.getInstance().showContextDialog(this, getString(R.string.fshare_title_network_toast),
                    getString(R.string.fshare_no_network_toast), getString(R.string.fshare_no_network_button),
                    new DialogLogic.DialogCallback() {

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            return true;
                        }
                    });
        }
    }

    /**
     * Carries one decode from a pool thread to handleMessage; only one of bitmap and gifDrawable
     * is filled, depending on the gif flag.
     */
    static final class LoadResult {
        Bitmap bitmap;

        GifDrawable gifDrawable;

        TouchHolder touchHolder;
    }

    /**
     * One pager page: its view, its role among the live pages, the index it shows and the decoded
     * image it owns.
     */
    static final class TouchHolder {

        int priority; // 位置标记：左、中、右或待回收

        int position; // 位置索引

        RelativeLayout videoLayout;

        ImageViewTouch imageView;

        Bitmap bitmap;

        GifDrawable gifDrawable;

        void setBitmap(Bitmap newBitmap) {
            this.bitmap = newBitmap;
        }

        String photoKey; // 图片路径photo.photoPath,用来索引。

        /**
         * Marks the holder for reuse and frees its image. The view is cleared before the bitmap is
         * recycled so it never draws a recycled bitmap. The view itself is kept for the next page.
         */
        void recycle() {
            this.priority = PRIORITY_RECYCLE;
            this.position = -1;
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            if (imageView != null) {
                imageView.setImageDrawable(null);
            }
            if (gifDrawable != null) {
                gifDrawable.recycle();
                gifDrawable = null;
            }
        }
    }

    /**
     * Reads only the header, so width and height are filled without allocating pixels; both are -1
     * if BitmapFactory cannot decode the file.
     */
    int[] getBitmapSize(String path) {
        int[] size = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        size[0] = options.outWidth;
        size[1] = options.outHeight;
        return size;
    }

    /**
     * The sample size is the larger of the rounded width and height ratios. Example: 4000x3000
     * against 1920x1920 gives round(2.08)=2 and round(1.56)=2, so inSampleSize is 2 and the bitmap
     * comes out about 2000x1500. Running out of memory returns null.
     */
    Bitmap decodeBitmapFromFile(String path, int photoWidth, int photoHeight, int imageWidth, int imageHeight) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int inSampleSize = 1;

        if (photoWidth > imageHeight || photoHeight > imageWidth) {
            final int widthRatio = Math.round((float) photoWidth / (float) imageWidth);
            final int heightRatio = Math.round((float) photoHeight / (float) imageHeight);

            inSampleSize = (heightRatio > widthRatio) ? heightRatio : widthRatio;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, "decodeBitmapFromFile error: " + e.toString());
            bitmap = null;
        }
        return bitmap;
    }
}
