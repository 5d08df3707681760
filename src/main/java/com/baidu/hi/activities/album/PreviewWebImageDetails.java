/*
 * Shows a swipeable, zoomable gallery of web images whose URLs, optional base64 thumbnails and
 * start index come from the launching intent. refreshPhotoAdapter installs an ImagePagerAdapter,
 * which gives each page a TouchHolder showing the thumbnail first. It loads the full image only
 * when that page becomes primary, reporting progress through AdapterHandler to the progress bar.
 * currentPosition, updated by onPageSelected, is the shared state that the page counter and every
 * menu action read. The menu (menu key, long press or bottom button) offers send, save, edit, add
 * as custom face and QR scan on the disk-cached copy of the current image.
 */
package com.baidu.hi.activities.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.QrCodeLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.FileTypeDetector;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.QRScanThread;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Web页面中播放网络图片的预览
 */
@SuppressLint("InflateParams")
public class PreviewWebImageDetails extends BasePreviewImageDetails
        implements ViewPagerGestureCompat.OnPageEventListener {
    public static final String START_ACTIVITY_FROM_WEB = "start_activity_from_webview";
    /**
     * Intent extra key for the array of full-size image URLs; its length is the page count.
     */
    public static final String KEY_IMAGE_URL = "key_image_url";
    /**
     * Intent extra key for base64 thumbnail strings, read at the same index as the URL of each
     * page.
     */
    public static final String KEY_IMAGE_THUMBS = "key_image_thumbs";
    /**
     * 日志标识
     */
    private static final String TAG = "PreviewWebImageDetails";

    /**
     * Index of the visible page, kept in step by onPageSelected so the counter and menu act on the
     * image on screen.
     */
    int currentPosition = 0;
    /**
     * Position of the previous instantiateItem call, or -1 right after refreshPhotoAdapter when no
     * direction can be known yet.
     */
    int lastPosition = -1;

    String[] imageUrls;
    String[] thumbs;

    /**
     * True when the latest instantiated page is at or right of the previous one; passed to
     * changePriorityNext.
     */
    boolean nextRight = true;

    /**
     * Becomes true once holders with the needed priorities exist; until then instantiateItem
     * creates holders instead of reassigning them.
     */
    boolean hasInitTouchHolder = false;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the same image menu and consumes the event, so the base class never
        // sees it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void initParam(final Context ctx) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras the defaults stay: position 0 and null arrays.
            currentPosition = extras.getInt("key_image_position", 0);
            imageUrls = extras.getStringArray(KEY_IMAGE_URL);
            thumbs = extras.getStringArray(KEY_IMAGE_THUMBS);
        }
        super.initParam(ctx);
        // Runs after the extras are read, because the adapter and the page counter both use
        // imageUrls and currentPosition.
        refreshPhotoAdapter();
    }

    /**
     * 更新ViewPager适配器
     */
    private void refreshPhotoAdapter() {
        // Resetting both flags makes the new adapter repeat the priority setup in instantiateItem
        // from scratch.
        lastPosition = -1;
        hasInitTouchHolder = false;
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // Selecting the start page before updating the label keeps the counter matching the page
        // first shown.
        viewPager.setCurrentItem(currentPosition);
        viewPager.setPageMarginDrawable(android.R.color.black);
        // Pages are separated by an 80 pixel gap drawn in black.
        viewPager.setPageMargin(80);
        LogUtil.d(TAG, "PreviewWebImageDebug::refreshPhotoAdapter: " + currentPosition);
        updateImageCurrentPosition(currentPosition);
    }

    @Override
    protected void initListener(Context ctx) {
        viewPager.setOnPageSelectedListener(this);
        bottomOptionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void updateImageCurrentPosition(int currentPosition) {
        // Shows a one-based counter, e.g. position 2 of 5 URLs gives "3/5".
        textView.setText((currentPosition + 1) + "/" + imageUrls.length);
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        updateImageCurrentPosition(currentPosition);
    }

    @Override
    public void onPageScrollStateChanged(ImageViewTouch imageViewTouch, int state) {
    }

    /**
     * 适配器
     */
    class ImagePagerAdapter extends PagerAdapter {
        /**
         * Progress messages from the image loader callbacks go through this handler, so progress
         * bar updates happen on the handler's thread.
         */
        final Handler messageHandler = new AdapterHandler(this);
        /**
         * Primary position that last started a full-size load; -1 lets the first call always load.
         */
        int lastPrimaryPosition = -1;

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            int count = getCount();
            // The pager calls setPrimaryItem repeatedly, and this check starts a load only when
            // the primary page changes and the position is in range.
            if (0 < count && lastPrimaryPosition != position && count > position) {
                lastPrimaryPosition = position;
                final TouchHolder itemHolder = (TouchHolder) object;
                // 设置为最高优先级
                itemHolder.priority = 2;
                // 加载相应的图片
                final String url = imageUrls[position];
                // Each loader message uses what 0, the progress in arg1 and 1 in arg2 on cancel or
                // failure; 100 hides the bar.
                ImageLoaderManager.getInstance().displayChatImage(
                        url, itemHolder.touchView, new ImageLoadingListener() {
                            /**
                             * 加载取消
                             */
                            @Override
                            public void onLoadingCancelled(String url, View view) {
                                messageHandler.obtainMessage(0, 100, 1).sendToTarget();
                            }

                            /**
                             * 加载完成
                             */
                            @Override
                            public void onLoadingComplete(String url, View view,
                                                          Bitmap loadedImage) {
                                messageHandler.obtainMessage(0,
                                        100, 0).sendToTarget();
                            }

                            /**
                             * 加载失败
                             */
                            @Override
                            public void onLoadingFailed(String url,
                                                        View view, FailReason failReason) {
                                messageHandler.obtainMessage(0,
                                        100, 1).sendToTarget();
                            }

                            /**
                             * 开始加载
                             */
                            @Override
                            public void onLoadingStarted(String url, View view) {
                                // Starting sends 0, which shows the bar empty.
                                messageHandler.obtainMessage(0, 0, 0).sendToTarget();
                            }
                        }, new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                // If the total size is unknown (0), a fixed 50 percent is shown.
                                int percent = 50;
                                if (total != 0) {
                                    // E.g. 512 of 2048 bytes gives 25.
                                    percent = (int) (current * 100.0f / total);
                                }
                                // Progress is capped at 99 so the bar stays visible until
                                // completion sends 100.
                                percent = percent >= 100 ? 99 : percent;
                                messageHandler.obtainMessage(0,
                                        percent, 0).sendToTarget();
                            }
                        });
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
            // 处理手势左右滑动的优先级.
            // 每次滑动的时候动态修改优先级.
            if (lastPosition != -1) {
                // Equal or higher positions count as moving right; the first page built after a
                // reset leaves the direction as it was.
                nextRight = lastPosition <= position;
            }
            // Key of the holder in viewTouchContainer: the position text followed by the URL, e.g.
            // position 3 gives "3" plus the URL.
            final String id = position + imageUrls[position];
            if (!hasInitTouchHolder) {
                if (currentPosition == position) {
                    // 初始化中间的
                    viewTouchContainer.put(id, createTouchHolder(position, id, null, 2));
                } else {
                    // A non-current page created while the container is still empty gets priority
                    // 1; later ones get 3.
                    if (viewTouchContainer.size() == 0) {
                        // 容器为空时创建的：优先级1
                        viewTouchContainer.put(id, createTouchHolder(position, id, null, 1));
                    } else {
                        // 其余的：优先级3
                        viewTouchContainer.put(id, createTouchHolder(position, id, null, 3));
                    }
                }
                // Setup is done when the current page (2) exists with its right neighbour (3) on
                // the first image, its left one (1) on the last image, or both neighbours
                // anywhere.
                if (
                // 第一张
                        (getTouchHolderByPriority(2) != null && getTouchHolderByPriority(3) != null
                                && currentPosition == 0)
                                ||
                                // 最后一张
                                (getTouchHolderByPriority(2) != null && getTouchHolderByPriority(1) != null
                                        && currentPosition == imageUrls.length - 1)
                                ||
                                // 中间
                                (getTouchHolderByPriority(2) != null && getTouchHolderByPriority(1) != null
                                        && getTouchHolderByPriority(3) != null)) {
                    // 所有的值被初始化了，不再需要更新了
                    hasInitTouchHolder = true;
                    // lastPosition is only set once setup finishes, so direction tracking starts
                    // with the next page built.
                    lastPosition = position;
                }
            } else {
                //修改优先级
                changePriorityNext(nextRight, position, id, null);
                // Recorded after changePriorityNext so the next call compares against this page.
                lastPosition = position;
            }
            // Assumes a holder for this position was created or reassigned by the steps above.
            final TouchHolder itemHolder = getTouchHolderByPosition(position);
            final ImageViewTouch imageViewTouch = itemHolder.touchView;
            if (imageViewTouch == null) {
                LogUtil.e(TAG, "PreviewDebug" + "::ViewPagerAdapter::instantiateItem imageViewTouch is null.");
            } else {
                imageViewTouch.setOnLongClickListener(new LongClickListener());
                imageViewTouch.setSingleTapListener(PreviewWebImageDetails.this);
                imageViewTouch.setTag("image" + "#" + position);
                // The thumbnail is used only when thumbs is non-empty and its entry decodes;
                // otherwise bitmapDefault is shown until setPrimaryItem loads the full image.
                Bitmap bitmap = (thumbs != null && thumbs.length != 0
                        && base64ToBitmap(thumbs[position]) != null)
                        ? base64ToBitmap(thumbs[position])
                        : bitmapDefault;
                imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                // Passes a null matrix and the scale bounds 1f and 4f along with the bitmap.
                imageViewTouch.setImageBitmap(bitmap, null, 1f, 4f);
                container.addView(imageViewTouch);
            }
            // The holder itself is the page key the pager hands back to setPrimaryItem,
            // destroyItem and isViewFromObject.
            return itemHolder;
        }

        /**
         * 获取当前item底部的itemholder对象，用于回收资源
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            TouchHolder itemHolder = (TouchHolder) object;
            // The view is detached before recycle so the container no longer holds the holder's
            // view.
            container.removeView(itemHolder.touchView);
            itemHolder.recycle();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Matches a child view to its page by the holder's touchView, as instantiateItem added
            // exactly that view.
            return view == ((TouchHolder) object).touchView;
        }

        void handleMessage(Message msg) {
            // Only arg1 is read; the failure flag in arg2 does not change what is shown.
            int progress = msg.arg1;
            // At 100 the bar is hidden, which is how completion, cancel and failure end the
            // display.
            if (progress >= 100) {
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private static class AdapterHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the adapter, and with it the
         * activity, alive.
         */
        private final WeakReference<ImagePagerAdapter> adapterRef;

        AdapterHandler(ImagePagerAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(final Message msg) {
            ImagePagerAdapter adapter = adapterRef.get();
            // Messages that arrive after the adapter has been collected are dropped.
            if (adapter != null) {
                super.handleMessage(msg);
                adapter.handleMessage(msg);
            }
        }
    }

    class LongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(final View v) {
            showMenu();
            // Returning false leaves the long click unconsumed while still opening the menu.
            return false;
        }
    }


    void showMenu() {
        LogUtil.i(TAG, "showMenu");
        // No menu while one is already showing, when the index is past the list, or when the
        // current URL is empty.
        if ((customDialog != null && customDialog.dialog.isShowing()) || currentPosition >= imageUrls.length ||
                TextUtils.isEmpty(imageUrls[currentPosition])) {
            return;
        }
        final String srcPath = getImagePath();
        // getImagePath returns "" until the full image is in the disk cache, so nothing is offered
        // before it has downloaded.
        if (TextUtils.isEmpty(srcPath)) {
            return;
        }
        //启动QR扫描线程
        qrScanThread = new QRScanThread(qRScanHandler, srcPath);
        qrScanThread.start();

        ImageCompressor.CompressCallback callback = new ImageCompressor.CompressCallback() {
            @Override
            public void onResult(int code, ImageCompressedResult icr) {
                // Only result code 1 sends a message; any other code is ignored.
                switch (code) {
                    case 1:
                        // The bitmap is only used to check success; it is recycled right away, and
                        // the message carries the md5 values instead.
                        if (null != icr && icr.bitmap != null && StringUtil.isNotBlank(icr.md5)) {
                            //回收bitmap
                            icr.bitmap.recycle();
                            ChatInformation chatInfo = new ChatInformation();
                            chatInfo.setDisplayMsgType(3);
                            chatInfo.setThumbnailUrl(icr.md5);
                            // For a full image the large version's md5 and size are also stored,
                            // in the sharedTitle and serverTime fields.
                            if (icr.isFullImage) {
                                chatInfo.setSharedTitle(icr.xlargeMd5);
                                chatInfo.setServerTime(icr.xlargeSize);
                            }
                            List<ChatInformation> msgList = new ArrayList<>();
                            msgList.add(chatInfo);
                            // Sent as a single-item list of display type 3.
                            MessageLogic.getInstance().sendMessages(PreviewWebImageDetails.this, msgList, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        String title = getString(R.string.chat_image_menu_title);
        String[] items = getResources().getStringArray(R.array.chat_preview_image_menu_items_cface);
        customDialog = DialogLogic.getInstance().showListDialogBuilder(
                PreviewWebImageDetails.this, title, items, true, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Item indexes follow the order of the chat_preview_image_menu_items_cface
                        // string array.
                        switch (position) {
                            case 0:
                                //压缩图片后作为图片消息发出
                                final String imageUrl = imageUrls[currentPosition];
                                File file = ImageLoaderManager.getInstance().getDiskCachedFile(imageUrl);
                                if (file != null && file.exists()) {
                                    // Type detection, hashing and compression run on the thread
                                    // pool, not on the click thread.
                                    ThreadPoolManager.getInstance().submitTask(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    String type = FileTypeDetector.getFileType(file);
                                                    if (type == null) {
                                                        type = "";
                                                    }
                                                    // The output name is the file's md5 plus ".gif" when
                                                    // detected as GIF, else ".png"; an undetectable type
                                                    // counts as not GIF.
                                                    String outputImageName = "gif".equalsIgnoreCase(type) ?
                                                            FileUtil.getFileMd5(file.getAbsolutePath()) + ".gif" :
                                                            FileUtil.getFileMd5(file.getAbsolutePath()) + ".png";
                                                    ImageCompressor.compressWithCallback(true, file.length(),
                                                            false, file.getAbsolutePath(), outputImageName,
                                                            callback);
                                                }
                                            }
                                    );
                                }
                                break;
                            case 1:
                                //保存到相册
                                File saveFile = ImageLoaderManager.getInstance()
                                        .getDiskCachedFile(imageUrls[currentPosition]);
                                // Save, edit and custom face act only when the disk-cached file
                                // still exists; otherwise the click does nothing.
                                if (saveFile != null && saveFile.exists()) {
                                    ImageUtils.saveImageToAlbum(saveFile.getAbsolutePath());
                                }
                                break;
                            case 2:
                                File editFile = ImageLoaderManager.getInstance()
                                        .getDiskCachedFile(imageUrls[currentPosition]);
                                if (editFile != null && editFile.exists()) {
                                    CommonUtils.startImageEdit(PreviewWebImageDetails.this,
                                            editFile.getAbsolutePath(), null,
                                            new Object[]{
                                                    1
                                            });
                                }
                                break;
                            case 3:
                                //从WEB添加自定义表情
                                File cfaceFile = ImageLoaderManager.getInstance()
                                        .getDiskCachedFile(imageUrls[currentPosition]);
                                if (cfaceFile != null && cfaceFile.exists()) {
                                    String filePath = cfaceFile.getAbsolutePath();
                                    createImageFileToCustomFaceAsync(PreviewWebImageDetails.this, filePath);
                                }
                                break;
                            case 4:
                                //扫描二维码
                                BeepOrigin.getInstance().markFromQrImageAndScan();
                                // Uses the qrResult field as it stands at click time.
                                QrCodeLogic.getInstance().handleQrResult(PreviewWebImageDetails.this, qrResult);
                                break;
                            default:
                                break;
                        }

                    }
                }
        );
    }

    /**
     * Adds the image file as a custom face and reports the outcome by toast; returns after logging
     * if the path does not exist.
     */
    public static void createImageFileToCustomFaceAsync(final Context context, final String imageFilePath) {
        File imageFile = new File(imageFilePath);
        if (!imageFile.exists()) {
            LogUtil.e(TAG, "CFACE::add custom from WEB fail because file is not exists.");
            return;
        }

        ExpressionLogic.getInstance().createCustomFace(imageFilePath, imageFile.length(),
                new ExpressionLogic.CustomFaceCallback() {
                    @Override
                    public void onSuccess() {
                        CommonUtils.showToast(R.string.cface_add_loading_suc);
                    }

                    @Override
                    public void onFailure(int errorcode) {
                        LogUtil.e(TAG, "CFACE::add custom from WEB fail beacuse errorCode: " + errorcode);
                        // Error 200 means a duplicate, 201 the face limit, 707 a network error;
                        // any other code shows the generic failure text.
                        CommonUtils.showToast(
                                (errorcode == 200) ?
                                        context.getString(R.string.cface_add_duplicate)
                                        : (errorcode == 201) ?
                                        context.getString(R.string.cface_max_add_limit)
                                        : (errorcode == 707) ?
                                        context.getString(R.string.alert_network_error)
                                        : context.getString(R.string.cface_add_loading_fail));
                    }
                }
        );
    }

    private String getImagePath() {
        File file = ImageLoaderManager.getInstance().getDiskCachedFile(imageUrls[currentPosition]);
        // Returns "" rather than null when the image is not cached, which callers test with
        // TextUtils.isEmpty.
        return (file != null && file.exists()) ? file.getAbsolutePath() : "";
    }

    /**
     * Returns null when the text is not valid base64 or the bytes do not decode to an image.
     */
    static Bitmap base64ToBitmap(String base64Data) {
        Bitmap obm = null;
        try {

            // Base64.decode throws IllegalArgumentException on bad padding, which the catch below
            // turns into a logged null result.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            obm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        } catch (IllegalArgumentException iae) {
            LogUtil.e(TAG, "bad base-64" + iae.toString());
        }
        return obm;
    }
}
