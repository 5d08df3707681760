/*
 * Shows one sticker file full-screen in a zoomable image view, can zoom it in from a starting
 * scale while fading the screen in, and closes on a single tap once that zoom-in has ended.
 * initView finds the views; initParam then reads the ChatInformation extra and loads the file from
 * ExpressionHelper.gifDir as an animated GifDrawable or a BitmapDrawable. If that load throws it
 * falls back to a sampled bitmap, and failing that to a default sticker image. For one display
 * type, a background DownloadCheckTask counts stored emotions for the file's base name and reports
 * to checkAlradeyDownLoadedComplete, which decides about the market button. onDestroy recycles
 * whichever drawable was loaded.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.ImageViewTouch;
import com.baidu.hi.activities.album.ImageViewTouchBase;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.ImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;

public class ExpressionPreview extends BaseActivity implements ImageViewTouch.OnSingleTapListener {

    private static final String TAG = ExpressionPreview.class.getSimpleName();

    /**
     * Intent extra key under which the caller passes the serialized ChatInformation that names the
     * sticker file.
     */
    public static final String KEY_CHAT_INFORMATION_OBJECT = "KEY_CHAT_INFORMATION_OBJECT";

    /**
     * Screen density, read in onCreate and used by initParam to size the drawable's scale matrix.
     */
    private float mDensity;

    private View mRootContainner;
    private ImageViewTouch mImageViewTouch;
    private static final int GIF_SAMPLE_SIZE = 1;

    /**
     * Holds either a GifDrawable or a BitmapDrawable; onDestroy checks which type it is before
     * releasing it.
     */
    private Drawable mGifDrawable = null;

    Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);

        mDensity = getResources().getDisplayMetrics().density;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // All four values default to -1, so the entry animation runs only when the caller
            // supplied every one of them.
            float offsetX = extras.getFloat("OFFSETX", -1);
            float offsetY = extras.getFloat("OFFSETY", -1);

            float fromX = extras.getFloat("FROMX", -1);
            float fromY = extras.getFloat("FROMY", -1);
            if (offsetX != -1 && offsetY != -1 && fromX != -1 && fromY != -1) {

                if (mImageViewTouch != null) {
                    // Scales from the caller's starting factors up to full size around the
                    // absolute pivot given by the offsets; for example, FROMX 0.2 grows the width
                    // from a fifth to full size over 300 ms.
                    Animation scaleAnim = new ScaleAnimation(fromX, 1.0f, fromY, 1.0f, Animation.ABSOLUTE, offsetX,
                            Animation.ABSOLUTE,
                            offsetY);
                    scaleAnim.setDuration(300);
                    scaleAnim.setFillAfter(true);
                    scaleAnim.setInterpolator(ExpressionPreview.this, android.R.anim.accelerate_interpolator);
                    scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Taps are ignored until this flag is set, so the preview cannot be
                            // dismissed in the middle of its entry zoom.
                            activityOnResumed = true;
                        }
                    });
                    mImageViewTouch.startAnimation(scaleAnim);
                }
                if (mRootContainner != null) {
                    Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnim.setDuration(300);
                    mRootContainner.startAnimation(alphaAnim);
                }
            }
        }
    }

    /**
     * Set only when the entry scale animation ends; onSingleTapConfirmed reads it to decide
     * whether a tap closes the screen.
     */
    boolean activityOnResumed = false;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.expression_preview_details;
    }

    @Override
    protected void initView(Context context) {
        mRootContainner = findViewById(R.id.root_container);
        mImageViewTouch = (ImageViewTouch) findViewById(R.id.zoom_image_view);
        mButton = (Button) findViewById(R.id.goto_market);
    }


    @Override
    protected void initParam(Context context) {
        mImageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
        mImageViewTouch.setScaleEnabled(true);
        mImageViewTouch.setDoubleTapEnabled(true);

        Bitmap drawBitmap = null;
        boolean useBitmap = false;
        ChatInformation chatInfo = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            chatInfo = (ChatInformation) extras.getSerializable(KEY_CHAT_INFORMATION_OBJECT);
        }

        String filePath = "";
        if (chatInfo != null && !TextUtils.isEmpty(chatInfo.getFileName())) {

            // The base name without its extension is what DownloadCheckTask passes to
            // countEmotionsByMd5; a file name with no dot yields an empty string.
            final int lastIndexOf = chatInfo.getFileName().lastIndexOf(".");
            String groupname = "";
            if (lastIndexOf != -1) {
                groupname = chatInfo.getFileName().substring(0, lastIndexOf);
            }

            //已下载过 以后显示不显示可点击对话框
            if (chatInfo.getDisplayImageType() == 6) {
                checkAlreadyDownloaded(groupname);
            }

            try {
                // Only the file under ExpressionHelper.gifDir is tried; a missing file throws
                // nothing and leaves mGifDrawable null, so the default sticker image is shown.
                filePath = ExpressionHelper.gifDir + chatInfo.getFileName();
                File f = new File(filePath);
                if (f.exists()) {
                    // The extension check is case-insensitive, so ".GIF" also becomes a
                    // GifDrawable; any other extension is loaded as a plain bitmap drawable.
                    if (filePath.toLowerCase(Locale.getDefault()).endsWith(".gif")) {
                        mGifDrawable = new GifDrawable(f);
                    } else {
                        mGifDrawable = new BitmapDrawable(filePath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The sampled-bitmap retry below runs only when loading threw, not when the file
                // was simply absent.
                useBitmap = true;
            }

            if (useBitmap && (mGifDrawable == null)) {

                try {
                    drawBitmap = ImageUtils.decodeSampledBitmap(filePath, GIF_SAMPLE_SIZE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Clears whatever the view showed before one of the three branches below sets the new
        // image.
        mImageViewTouch.setImageBitmap(null);

        if (mGifDrawable != null) {
            // Both axes get the same factor, 100 dp converted to pixels plus 0.5; for example,
            // density 2.0 gives 200.5.
            float scaleWidth = 100 * mDensity + 0.5f;
            float scaleHeight = 100 * mDensity + 0.5f;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            mImageViewTouch.setImageDrawable(mGifDrawable, matrix, -1, -1);
        } else if (useBitmap && (drawBitmap != null)) {
            mImageViewTouch.setImageBitmap(drawBitmap);
        } else {
            mImageViewTouch.setImageResource(R.drawable.chat_item_sticker_default);
        }
    }

    private void checkAlreadyDownloaded(String groupname) {
        // A new task is built on each call and holds the activity only through a weak reference,
        // so a finished screen is not kept alive by the query.
        final DownloadCheckTask task = new DownloadCheckTask(this);
        // 如果已经在运行，直接返回
        if (AsyncTask.Status.RUNNING == task.getStatus()) {
            return;
        }

        // THREAD_POOL_EXECUTOR lets this count query run in parallel with other AsyncTasks instead
        // of queuing behind them on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groupname);

    }

    /**
     * Counts matching emotions off the main thread, then delivers the count to the activity on the
     * main thread.
     */
    static class DownloadCheckTask extends AsyncTask<String, Integer, Integer> {

        private final WeakReference<ExpressionPreview> activityRef;

        DownloadCheckTask(ExpressionPreview activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return queryDownloadStatus(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            applyResult(result);
        }

        /**
         * Returns null without querying if the activity has already been collected; params[0] is
         * the group name passed to executeOnExecutor.
         */
        protected Integer queryDownloadStatus(String... params) {
            ExpressionPreview activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            return ExpressionLogic.getInstance().countEmotionsByMd5(params[0], false);
        }

        /**
         * Runs on the main thread by way of onPostExecute and skips the update when the activity
         * is gone.
         */
        protected void applyResult(Integer result) {
            ExpressionPreview activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.checkAlradeyDownLoadedComplete(result);
        }
    }

    /**
     * Receives the count from DownloadCheckTask; only a count of zero or less leads to the further
     * check on whether to show the market button.
     */
    void checkAlradeyDownLoadedComplete(Integer result) {
        if (result <= 0) {//未下载过
            if (!"com.baidu.hi.duenergy".contains("duenergy")) {
                mButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        mImageViewTouch.setSingleTapListener(this);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market screen is asked to refresh only when the stored
                // "me_list_item_emotion" notification value is exactly 1.
                boolean needUpdate = PreferenceUtil.getNotificationIntOrMinusOne("me_list_item_emotion") == 1;
                Intent intent = new Intent(ExpressionPreview.this, ExpressionMarket.class);
                intent.putExtra("needUpdate", needUpdate);
                ExpressionPreview.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void checkFling(int flingDistance) {

    }

    @Override
    public void onSingleTapConfirmed() {
        // Until the entry animation has ended, a tap does nothing; the flag stays false when no
        // entry animation was started.
        if (activityOnResumed) {
            goBack();
        }
    }

    private void goBack() {
        finish();
        // Replaces the default closing transition with no enter animation and the zoom_exit
        // animation for this screen.
        overridePendingTransition(0, R.anim.zoom_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Recycles the GIF, or the bitmap behind a BitmapDrawable, only if it is not already
        // recycled, then drops the reference.
        if (mGifDrawable instanceof GifDrawable) {
            if (!((GifDrawable) mGifDrawable).isRecycled()) {
                ((GifDrawable) mGifDrawable).recycle();
                mGifDrawable = null;
            }
        } else if (mGifDrawable instanceof BitmapDrawable) {
            if (((BitmapDrawable) mGifDrawable).getBitmap() != null) {
                if (!((BitmapDrawable) mGifDrawable).getBitmap().isRecycled()) {
                    ((BitmapDrawable) mGifDrawable).getBitmap().recycle();
                    mGifDrawable = null;
                }
            }
        }
        CommonUtils.runGcIfOldVm();
    }
}
