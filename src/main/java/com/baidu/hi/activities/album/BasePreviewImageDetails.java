/*
 * Abstract base for a full-screen image preview activity that zooms its content in from a start
 * scale given in the intent extras and closes with a zoom-out on back or single tap. Pages are
 * held as TouchHolder objects in a map keyed by string, each tagged with a priority: left
 * neighbour, current, right neighbour or recyclable. When the pager moves, changePriorityNext
 * shifts these tags and reuses a recyclable holder for the new neighbour or creates one. Two
 * handlers that hold the activity weakly pass QR scan results and free-data status changes back to
 * it on the main thread. onDestroy clears the map, recycles the placeholder bitmaps and releases
 * cached preview images.
 */
package com.baidu.hi.activities.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.openapis.entity.OpenApiEntity;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.QRScanThread;
import com.baidu.hi.widget.CustomDialogView;
import com.baidu.hi.widget.TextProgressBar;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 显示图片基类
 */
public abstract class BasePreviewImageDetails extends BaseActivity implements ImageViewTouch.OnSingleTapListener{

    /**动画时间*/
    public static final int ANIM_TIME = 300;
    /**
     * Role of a holder relative to the pager: left neighbour, current page and right neighbour.
     * PRIORITY_RECYCLE is set only by TouchHolder.recycle and marks a holder whose view can be
     * reused.
     */
    static final int PRIORITY_LEFT = 1;
    static final int PRIORITY_CURRENT = 2;
    static final int PRIORITY_RIGHT = 3;
    private static final int PRIORITY_RECYCLE = 4;
    /**保存图片至手机*/
    static final int SAVE = 1;
    /**前进*/
    static final int FORWARD = 0;
    /**编辑图片进贴图*/
    static final int IMAGE_EDIT = 2;
    /**保存图片至贴图*/
    static final int SAVE_TO_STICKER = 3;
    /**扫码结果*/
    static final int SCAN_QR_CODE = 4;
    /**启动源*/
    public static final String START_ACTIVITY_FROM = "start_activity_from";
    public static final String KEY_IMAGE_POSITION = "key_image_position";
    /**
     * FROMX and FROMY are the starting scale factors and OFFSETX and OFFSETY the absolute pivot in
     * pixels for the entry ScaleAnimation in onCreate. A value of -1, which is also the default
     * when an extra is missing, turns the zoom off.
     */
    public static final String FROMX = "FROMX";
    public static final String FROMY = "FROMY";
    public static final String OFFSETX = "OFFSETX";
    public static final String OFFSETY = "OFFSETY";
    /**间距，单位为PX*/
    static final int MARGIN_PIXELS = 80;

    /**当前状态管理器*/
    ConcurrentHashMap<String, TouchHolder> viewTouchContainer = new ConcurrentHashMap<>();
    /**进入动画结束后置为true*/
    boolean activityOnResumed = false;
    /**
     *   Custom dialog
     */
    CustomDialogView customDialog = null;
    /**
     *   QR Code result
     */
    OpenApiEntity qrResult;
    TextProgressBar progressBar;
    /**
     * Messages sent here reach handleMessage(Message) below, and only while the activity has not
     * been garbage collected.
     */
    final Handler qRScanHandler = new QrResultHandler(this);
    QRScanThread qrScanThread;
    ImageView pictureWallEntry;
    /**
     * 加载页面的页码
     */
    TextView textView;
    /**
     *   滚动控件
     */
    ViewPagerGestureCompat viewPager;
    /**
     * 背景图
     */
    Drawable drawableDefault;
    /**
     * Decoded in initParam and recycled in onDestroy, so they are valid only between those two
     * calls.
     */
    Bitmap bitmapDefault;
    private Bitmap bitmapError;
    Bitmap bitmapInvalid;
    private View rootContainer;
    private View contentContainer;
    TextView bottomFreeDataTips;
    /**
     * Handed to the base class through initHandler. It handles only the free-data status message.
     */
    private final Handler mHander = new FreeDataTipsHandler(this);
    TextView bottomOption;
    Button bottomOptionBtn;

    /**
     * The result is used only while a dialog is showing. qrResult is overwritten even with null,
     * which clears an older result, and an item is appended only for a non-null result. msg.obj
     * must be an OpenApiEntity or null, or the cast throws.
     */
    void handleMessage(Message msg){
        if(customDialog != null) {
            qrResult = (OpenApiEntity) msg.obj;
            if (qrResult != null) {
                customDialog.appendItem();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate because requestWindowFeature throws once content has been
        // added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            float offsetX = bundle.getFloat(OFFSETX, -1);
            float offsetY = bundle.getFloat(OFFSETY, -1);
            float fromX = bundle.getFloat(FROMX, -1);
            float fromY = bundle.getFloat(FROMY, -1);
            // The zoom runs only when all four extras are present. For example, fromX=0.3,
            // fromY=0.3, offsetX=120, offsetY=400 scales the content from 30% to full size around
            // pixel (120,400) over 300 ms. With no extras bundle at all, neither branch runs and
            // activityOnResumed stays false, so a single tap never closes the page.
            if (offsetX != -1 && offsetY != -1 && fromX != -1 && fromY != -1){
                // contentContainer and rootContainer are set only in initView, and these null
                // checks skip each animation while they are unset.
                if (contentContainer != null) {
                    Animation animation = new ScaleAnimation(fromX, 1.0f, fromY, 1.0f, Animation.ABSOLUTE, offsetX, Animation.ABSOLUTE, offsetY);
                    animation.setDuration(ANIM_TIME);
                    animation.setFillAfter(true);
                    animation.setInterpolator(this, android.R.anim.accelerate_interpolator);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The page number appears and taps start to close the activity only
                            // when the zoom has finished, so a tap during the zoom-in is ignored.
                            if (showPageNum()) {
                                textView.setVisibility(View.VISIBLE);
                            }
                            activityOnResumed = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    contentContainer.startAnimation(animation);
                }
                if (rootContainer != null) {
                    // The black background is set first so that the fade-in goes from transparent
                    // to black.
                    rootContainer.setBackgroundColor(getResources().getColor(R.color.color_black_normal));
                    Animation alphaAnimation = new AlphaAnimation(0, 1.0f);
                    alphaAnimation.setDuration(ANIM_TIME);
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setFillEnabled(true);
                    rootContainer.startAnimation(alphaAnimation);
                }
            }else {
                // With no zoom, the activity is ready at once. The fade here has no fillAfter, so
                // the view falls back to its own alpha when the fade ends.
                if (showPageNum()) {
                    textView.setVisibility(View.VISIBLE);
                }
                activityOnResumed = true;
                if (rootContainer != null) {
                    rootContainer.setBackgroundColor(getResources().getColor(R.color.color_black_normal));
                    Animation alphaAnimation = new AlphaAnimation(0, 1.0f);
                    alphaAnimation.setDuration(ANIM_TIME);
                    rootContainer.startAnimation(alphaAnimation);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.preview_image_details;
    }

    @Override
    protected void initView(Context context) {
        rootContainer = findViewById(R.id.root_container);
        contentContainer = findViewById(R.id.content_container);
        bottomOption = (TextView) findViewById(R.id.bottom_option);
        bottomFreeDataTips = (TextView) findViewById(R.id.free_data_tips_in_preview_image);
        // Sets the first visibility from the current free-data state. FreeDataTipsHandler updates
        // it later.
        bottomFreeDataTips.setVisibility(HolyCardLogic.getInstance().isFreeStatus() ? View.VISIBLE : View.GONE);
        bottomOptionBtn = (Button) findViewById(R.id.bottom_option_btn);
        textView = (TextView) findViewById(R.id.title_text);
        viewPager = (ViewPagerGestureCompat) findViewById(R.id.view_pager);
        progressBar = (TextProgressBar) findViewById(R.id.progressbar);
        pictureWallEntry = (ImageView) (findViewById(R.id.pictureWallEntry));
    }

    @Override
    protected void initParam(Context context) {
        // Empties the map so that each start begins with no holders and the first pages create new
        // ones.
        viewTouchContainer.clear();
        bitmapDefault = BitmapFactory.decodeResource(getResources(), R.drawable.black_bg);
        bitmapError = BitmapFactory.decodeResource(getResources(), R.drawable.image_download_error);
        bitmapInvalid = BitmapFactory.decodeResource(getResources(), R.drawable.image_invalid);
        // The two-argument getDrawable with a Theme exists only from API 21. Older versions use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            drawableDefault = getResources().getDrawable(R.drawable.black_bg, getTheme());
        }else {
            drawableDefault = getResources().getDrawable(R.drawable.black_bg);
        }
        // Hidden here when a subclass turns off page numbers. onCreate makes it visible only when
        // showPageNum() is true.
        if (!showPageNum()){
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    protected Handler initHandler() {
        return mHander;
    }

    @Override
    protected void initListener(Context context) {

    }

    @Override
    protected void checkFling(int checkStatue) {

    }

    private void goBack(){
        // overridePendingTransition must follow finish() right away to replace the exit
        // transition: no enter animation, and zoom_exit for the leaving activity.
        finish();
        overridePendingTransition(0, R.anim.zoom_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is set to null after it is cleared. The priority and position lookups iterate it
        // directly, so they must not run after onDestroy, while getTouchHolderByKey checks for
        // null.
        if (viewTouchContainer != null){
            viewTouchContainer.clear();
            viewTouchContainer = null;
        }
        // Each bitmap is recycled only if it is not already recycled, then the field is nulled so
        // later code sees no bitmap rather than a recycled one.
        if (bitmapDefault != null && !bitmapDefault.isRecycled()){
            bitmapDefault.recycle();
            bitmapDefault = null;
        }
        if (bitmapError != null && !bitmapError.isRecycled()){
            bitmapError.recycle();
            bitmapError = null;
        }
        if (bitmapInvalid != null && !bitmapInvalid.isRecycled()){
            bitmapInvalid.recycle();
            bitmapInvalid = null;
        }
        ImageTransferManager.getInstance().clearPreviewImage();
        CommonUtils.runGcIfOldVm();
    }

    /**
     *
     * 根据标志位获取滚动控件容器
     * @param priority int
     * @return TouchHolder
     */
    TouchHolder getTouchHolderByPriority(int priority){
        // Linear scan that returns the first match. ConcurrentHashMap iteration order is
        // unspecified, so when several holders share a priority, such as more than one recycled
        // holder, which one is returned is arbitrary. The value is fetched again by key, which
        // gives null if that entry was removed meanwhile.
        for (Map.Entry<String, TouchHolder> entry: viewTouchContainer.entrySet()){
            TouchHolder touchHolder = entry.getValue();
            if (touchHolder != null && touchHolder.priority == priority){
                return viewTouchContainer.get(entry.getKey());
            }
        }
        return null;
    }

    /**
     *
     * 根据标志位移除并返回滚动控件容器
     * @param priority int
     * @return TouchHolder
     */
    private TouchHolder popTouchHolderByPriority(int priority){
        // Removes at most one holder per call, the first one found with this priority, and returns
        // it, or null if none has it.
        for (Map.Entry<String, TouchHolder> entry: viewTouchContainer.entrySet()){
            TouchHolder touchHolder = entry.getValue();
            if (touchHolder != null && touchHolder.priority == priority){
                return viewTouchContainer.remove(entry.getKey());
            }
        }
        return null;
    }

    /**
     *
     * 根据坐标位置获取滚动控件容器
     * @param position int
     * @return TouchHolder
     */
    TouchHolder getTouchHolderByPosition(int position){
        for (Map.Entry<String, TouchHolder> entry: viewTouchContainer.entrySet()){
            TouchHolder touchHolder = entry.getValue();
            // Recycled holders have position -1, so a lookup with -1 can return any recycled
            // holder.
            if (touchHolder != null && touchHolder.position == position){
                return touchHolder;
            }
        }
        return null;
    }

    /**
     *
     * 根据key获取当前滚动容器
     * @param key String
     * @return TouchHolder
     */
    TouchHolder getTouchHolderByKey(String key){
        if (viewTouchContainer != null && viewTouchContainer.size() > 0) {
            Iterator<Map.Entry<String, TouchHolder>> iterator = viewTouchContainer.entrySet().iterator();
            while (iterator.hasNext()) {
                TouchHolder touchHolder = iterator.next().getValue();
                // Keys are compared ignoring case, unlike the map's own lookup. For example,
                // "A.jpg" and "a.JPG" match here but are separate map entries. A holder with a
                // null key would throw here.
                if (touchHolder != null && touchHolder.key.equalsIgnoreCase(key)) {
                    return touchHolder;
                }
            }
        }
        return null;
    }

    /**
     *
     * 创建新的View
     * @param position int
     * @param key String
     * @param photo Photo
     * @param priority int
     * @return TouchHolder
     */
    @SuppressLint("InflateParams")
    TouchHolder createTouchHolder(int position, String key, Photo photo, int priority){
        TouchHolder holder = new TouchHolder();
        // Inflated with no parent, so the root of zoom_image_layout must itself be an
        // ImageViewTouch or the cast fails.
        holder.touchView = (ImageViewTouch) LayoutInflater.from(this).inflate(
                R.layout.zoom_image_layout, null);
        holder.key = key;
        holder.priority = priority;
        holder.position = position;
        holder.photo = photo;
        return holder;
    }

    /**
     * 滚动动画变更
     * 无可回收的容器时创建对象，否则复用回收的容器
     * 其余容器依次交换位置
     * @param isRight boolean
     * @param position int
     * @param key String
     * @param photo Photo
     */
    void changePriorityNext(boolean isRight, int position, String key, Photo photo){
        // Moving right shifts every role one step left. For example, with positions 4 (left), 5
        // (current) and 6 (right), a call for position 7 gives 5 left, 6 current and 7 right, and
        // 4 is removed. All pops run before any put, so the new key cannot collide with a holder
        // that is still to be moved. Only a PRIORITY_RECYCLE holder is reused, and the removed
        // left holder is dropped, not recycled.
        if (isRight){
            TouchHolder currentHolder = popTouchHolderByPriority(PRIORITY_RECYCLE);
            popTouchHolderByPriority(PRIORITY_LEFT);
            TouchHolder currentHolderLast = popTouchHolderByPriority(PRIORITY_CURRENT);
            TouchHolder nextHolder = popTouchHolderByPriority(PRIORITY_RIGHT);
            if (currentHolder == null){
                viewTouchContainer.put(key, createTouchHolder(position, key, photo, PRIORITY_RIGHT));
            }else {
                // A reused holder keeps its touchView. Priority, position, key and photo
                // are reassigned here.
                currentHolder.priority = PRIORITY_RIGHT;
                currentHolder.position = position;
                currentHolder.key = key;
                currentHolder.photo = photo;
                viewTouchContainer.put(key, currentHolder);
            }
            if (nextHolder != null) {
                nextHolder.priority = PRIORITY_CURRENT;
                viewTouchContainer.put(nextHolder.key, nextHolder);
            }
            if (currentHolderLast != null) {
                currentHolderLast.priority = PRIORITY_LEFT;
                viewTouchContainer.put(currentHolderLast.key, currentHolderLast);
            }
        }else {
            // Mirror of the right move. The old left becomes current, the old current becomes
            // right, the old right is removed, and the new page takes the left slot.
            TouchHolder currentHolder = popTouchHolderByPriority(PRIORITY_RECYCLE);
            TouchHolder lastHolder = popTouchHolderByPriority(PRIORITY_LEFT);
            TouchHolder currentHolderNext = popTouchHolderByPriority(PRIORITY_CURRENT);
            popTouchHolderByPriority(PRIORITY_RIGHT);
            if (currentHolder == null){
                viewTouchContainer.put(key, createTouchHolder(position, key, photo, PRIORITY_LEFT));
            }else {
                currentHolder.priority = PRIORITY_LEFT;
                currentHolder.position = position;
                currentHolder.key = key;
                currentHolder.photo = photo;
                viewTouchContainer.put(key, currentHolder);
            }

            if (lastHolder != null) {
                lastHolder.priority = PRIORITY_CURRENT;
                viewTouchContainer.put(lastHolder.key, lastHolder);
            }

            if (currentHolderNext != null) {
                currentHolderNext.priority = PRIORITY_RIGHT;
                viewTouchContainer.put(currentHolderNext.key, currentHolderNext);
            }
        }
    }

    /**
     * One pager page: its view, the photo shown in it, its page position and its role. The key is
     * also its key in viewTouchContainer. recycle() keeps the key, so a recycled holder stays in
     * the map under that key until changePriorityNext pops it for reuse.
     */
    static final class TouchHolder {
        int priority;
        int position;
        String key;
        ImageViewTouch touchView;
        Photo photo;

        public void recycle(){
            this.priority = PRIORITY_RECYCLE;
            this.position = -1;
        }
    }

    /**
     * Holds the activity only weakly, so a message still queued does not keep a finished activity
     * in memory. Once the activity is collected, messages are dropped.
     */
    private static class QrResultHandler extends Handler {
        private final WeakReference<BasePreviewImageDetails> detailsRef;

        QrResultHandler(BasePreviewImageDetails detail) {
            detailsRef = new WeakReference<>(detail);
        }

        @Override
        public void handleMessage(Message msg) {
            BasePreviewImageDetails details = detailsRef.get();
            if (details != null) {
                super.handleMessage(msg);
                details.handleMessage(msg);
            }
        }
    }

    private static class FreeDataTipsHandler extends Handler{
        private final WeakReference<BasePreviewImageDetails> detailsRef;

        FreeDataTipsHandler(BasePreviewImageDetails detail) {
            detailsRef = new WeakReference<>(detail);
        }

        @Override
        public void handleMessage(Message msg) {
            BasePreviewImageDetails details = detailsRef.get();
            if (details != null) {
                int messageId = msg.what;
                switch(messageId){
                    // 免流量状态变更
                    case 131128:
                        // msg.obj must be a non-null Boolean. A null would throw when it is
                        // unboxed, and any other type fails the cast.
                        details.bottomFreeDataTips.setVisibility(((Boolean) msg.obj).booleanValue() ? View.VISIBLE : View.GONE);
                        break;
                    default:break;
                }
            }
        }
    }

    @Override
    public void onSingleTapConfirmed() {
        // Taps are ignored until activityOnResumed is set, at the end of the zoom-in or at once
        // when there is no zoom.
        if (activityOnResumed) {
            goBack();
        }
    }

    @Override
    public void onBackPressed() {
        // Skips super.onBackPressed and uses goBack, so Back always finishes with the zoom exit,
        // even during the entry animation.
        goBack();
    }

    /**
     * Default shows the page number. Subclasses return false to keep the title text hidden, which
     * both initParam and onCreate respect.
     */
    boolean showPageNum(){
        return true;
    }
}
