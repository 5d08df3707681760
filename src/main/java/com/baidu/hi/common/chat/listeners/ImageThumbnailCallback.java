/*
 * Applies image load results to the chat list. Each response is posted to the main thread, and the
 * target views are then found in the list by tag, so only rows currently in the list are updated.
 * Display type 5 caches a thumbnail bitmap and sets it on a matching image view. Every other type
 * moves a thumbnail row through failure, progress and success states and records the outcome in
 * the adapter. Those rows use the image view tagged with the file name, plus the progress bar and
 * status tip tagged with the two prefixes.
 */
package com.baidu.hi.common.chat.listeners;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.ChatListView;

/**
 * 图片消息缩略图获取回调业务
 */
public class ImageThumbnailCallback implements ImageCallback {
    final ChatMessageAdapter messageAdapter;
    final ChatListView chatListView;
    final String progressTagPrefix;
    final String statusTagPrefix;

    /**
     * ImageCallback实现方法
     * @param messageAdapter     ChatMessageAdapter
     * @param chatListView       ListView
     * @param progressTagPrefix  ProgressBarTag前缀
     * @param statusTagPrefix    StatusTipTag前缀
     */
    public ImageThumbnailCallback(
            final ChatMessageAdapter messageAdapter, final ChatListView chatListView,
            final String progressTagPrefix, final String statusTagPrefix) {
        this.messageAdapter = messageAdapter;
        this.chatListView = chatListView;
        this.progressTagPrefix = progressTagPrefix;
        this.statusTagPrefix = statusTagPrefix;
    }

    @Override
    public void onImageResponse(final ImageResult imageResult) {
        // Views may only be touched on the main thread, so all handling is posted there.
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                /**
                 * 根据请求类型
                 * （imageResult.getImageRequest().requestType）
                 * 做不同的处理
                 */
                switch (imageResult.getImageRequest().displayImageType) {
                    case 5:
                        if (imageResult.isSucceeded()
                                && null != imageResult.getBitmap()) {
                            // Both a nonzero target id and a non-empty file name are required. The
                            // bitmap is then cached under the file name plus @4 whether or not a
                            // view is found.
                            int targetId = (int) imageResult.getImageRequest().targetId;
                            String tag = imageResult.getImageRequest().fileFullName;
                            if (targetId != 0 && !StringUtil.isNull(tag)) {
                                ImageLoader2.getInstance().cacheBitmap(tag + "@4", imageResult.getBitmap());

                                // The image view's tag joins file name, size, message id, source
                                // type and cut count with no separators. For example, a.jpg with
                                // size 10, message id 7, source type 1 and cut count 0 gives
                                // a.jpg10710.
                                String imageviewTag = tag + imageResult.getImageRequest().fileSize + imageResult.getImageRequest().msgId
                                        + imageResult.getImageRequest().sourceType + imageResult.getImageRequest().cutCount;
                                ImageView imageview = (ImageView) chatListView.findViewWithTag(imageviewTag);
                                if (imageview != null) {
                                    imageview.setImageBitmap(imageResult.getBitmap());
                                    LogUtil.d("set_thumb_key", "imageview not null");
                                } else {
                                    LogUtil.d("set_thumb_key", "imageview null key->" + imageviewTag);
                                }
                            }
                        }
                        break;
                    default:
                        final String imageUrl = imageResult.getImageRequest().fileFullName;
                        ImageView view = (ImageView) chatListView.findViewWithTag(imageUrl);
                        final ProgressBar progressBar = (ProgressBar) chatListView.findViewWithTag(progressTagPrefix + imageUrl);
                        final View statusTipView = chatListView.findViewWithTag(statusTagPrefix + imageUrl);

                        //如果因为当时Bitmap请求不到，即失败，更新状态
                        if (imageResult.getResultCode() == -1) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                                if (view != null) {
                                    view.setImageResource(R.drawable.image_download_error);
                                }
                                messageAdapter.updateThumbnailStatus(imageUrl, 0, imageResult.getImageRequest().msgType, false);
                            }
                            if (statusTipView != null) {
                                statusTipView.setVisibility(View.VISIBLE);
                            }
                            messageAdapter.notifyDataSetChanged();
                            break;
                        }

                        switch (imageResult.getResultCode()) {
                            case 1:
                                // Success needs both a bitmap and the image view. Otherwise the
                                // result is dropped without touching the progress bar or status.
                                if (imageResult.getBitmap() != null && view != null) {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    if (statusTipView != null) {
                                        statusTipView.setVisibility(View.GONE);
                                    }
                                    messageAdapter.updateThumbnailStatus(imageUrl, 1, imageResult.getImageRequest().msgType, true);
                                    view.setImageBitmap(imageResult.getBitmap());
                                    // The result's reference to the bitmap is cleared once the
                                    // view holds it.
                                    imageResult.setBitmap(null);
                                    messageAdapter.notifyDataSetChanged();
                                }
                                break;
                            // Code 2 reports progress: the bar is shown with the current value and
                            // the status tip is hidden, with no adapter refresh.
                            case 2:
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setProgress(imageResult.getProgress());
                                }
                                if (statusTipView != null) {
                                    statusTipView.setVisibility(View.GONE);
                                }
                                break;
                            // Other result codes change nothing.
                            default:
                                break;
                        }
                        break;
                }
            }
        });
    }
}
