/*
 * Builds a title bar from an inflated layout and lets callers show, hide, label and wire its back,
 * second back, forward, second forward, notification, progress, center icon and center menu
 * children. The attribute constructors call applyAttributes. It inflates through initViews, reads
 * the res-auto attributes, applies them, and finishes with the page_type visibility preset. Every
 * setter null-checks its child, so a layout lacking an id just ignores that child. The public
 * visibility and title setters also queue a one-shot global-layout pass that recomputes the
 * title's max width from the visible widths on each side.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.ConversationMenuClickListener;

/**
 * 统一的 UI 组件 navibar
 */
public class NaviBar extends RelativeLayout {

    /**
     * Layout root found by navibar_layout_root; the navi_background attribute is applied to it.
     */
    View rootView = null;
    Button backButton = null;
    Button backButton2 = null;
    Button forwardButton = null;
    private ImageView notificationImage = null;
    Button forwardButton2 = null;
    /**
     * Count badge for the second forward button; setForwardBtn2Num hides it for counts of zero or
     * less.
     */
    private TextView forwardButton2Num = null;
    TextView titleText = null;
    View progressBar = null;
    /**
     * Radio menu that takes the title's place while visible; see setCenterMenuVisibility for how
     * the two swap.
     */
    private RadioGroup centerMenuGroup = null;
    private RadioButton centerLeftButton = null;
    private RadioButton centerRightButton = null;
    ImageView centerIconImage = null;

    /**
     * Display width in pixels, read once at inflation; the title-width pass subtracts twice the
     * wider side from it, and later rotation does not update it.
     */
    int screenWidth;
    /**
     * Max title width used when the side buttons leave no positive room; read from dimension m_7.
     */
    int minTitleWidth;

    /**
     * Inflates nothing, so every child field stays null: all setters do nothing and the getters
     * return null.
     */
    public NaviBar(Context context) {
        super(context);
    }

    public NaviBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview the bar is left empty.
        if (!isInEditMode()) {
            applyAttributes(attrs, context);
        }
    }

    public NaviBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            applyAttributes(attrs, context);
        }
    }

    public TextView getTextView() {
        return titleText;
    }

    public View getProgressBar() {
        return progressBar;
    }

    /**
     * Inflates one of two layout variants into this view and starts every optional child hidden,
     * with the title visible, except that centerMenu shows the center menu in the title's place.
     * An id absent from the inflated layout only turns its setters into no-ops.
     */
    private void initViews(final Context context, boolean blackNaviBar, boolean centerMenu) {
        // Both layouts are attached directly to this RelativeLayout, so the findViewById calls
        // below search the inflated children.
        if (blackNaviBar) {
            LayoutInflater.from(context).inflate(R.layout.black_common_navibar, this, true);
        } else {
            LayoutInflater.from(context).inflate(R.layout.common_navibar, this, true);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        minTitleWidth = getResources().getDimensionPixelSize(R.dimen.m_7);

        // Each child is hidden through its public setter, which would also queue a title-width
        // pass for that child.
        progressBar = findViewById(R.id.navibar_progressbar);
        // On this first inflation titleText is still null here, so these hide calls register no
        // title-width listener.
        setProgressBarVisibility(GONE);

        centerIconImage = (ImageView) findViewById(R.id.navibar_center_icon);
        setCenterIconVisibility(GONE);

        backButton = (Button) findViewById(R.id.back_btn);
        setBackVisibility(GONE);
        backButton2 = (Button) findViewById(R.id.back_btn2);
        setBackButton2Visibility(GONE);
        forwardButton = (Button) findViewById(R.id.forward_btn);
        setForwardVisibility(GONE);
        notificationImage = (ImageView) findViewById(R.id.notification_img);
        setNotificationVisibility(GONE);

        forwardButton2 = (Button) findViewById(R.id.forward_btn2);
        setForwardBtn2Visibility(GONE);
        forwardButton2Num = (TextView) findViewById(R.id.forward_btn2_num);
        // Zero hides the badge and clears its text.
        setForwardBtn2Num(0);

        // The title is looked up only after the hide calls above; the single width pass for it is
        // queued at the end of applyAttributes.
        titleText = (TextView) findViewById(R.id.title_text);
        centerMenuGroup = (RadioGroup) findViewById(R.id.center_menu);
        centerLeftButton = (RadioButton) findViewById(R.id.center_left_btn);
        centerRightButton = (RadioButton) findViewById(R.id.center_right_btn);
        // Without the center menu the title is visible, since the center menu and the title are
        // shown alternately.
        setCenterMenuVisibility(centerMenu ? VISIBLE : GONE);

        // rootView is set last, so setRootBackground must only be called after initViews returns.
        rootView = findViewById(R.id.navibar_layout_root);
    }

    /**
     * Checks one radio button and unchecks the other by setting each directly; a missing button is
     * skipped and the other is still set.
     */
    public void setCenterMenuChecked(boolean isLeft) {
        if (isLeft) {
            if (centerLeftButton != null) {
                centerLeftButton.setChecked(true);
            }

            if (centerRightButton != null) {
                centerRightButton.setChecked(false);
            }
        } else {
            if (centerLeftButton != null) {
                centerLeftButton.setChecked(false);
            }

            if (centerRightButton != null) {
                centerRightButton.setChecked(true);
            }
        }
    }

    /**
     * Reads custom attributes by raw name from the res-auto namespace, except the back text color
     * and size, which come from the NaviBar styleable. A zero resource id or a false flag means
     * unset and keeps the state initViews left. initViews must run first because every later
     * setter targets the views it finds. applyPageType runs after the text and image setters, so
     * back and forward visibility come from page_type even when text or images were given.
     */
    private void applyAttributes(AttributeSet attrs, Context context) {
        int rootBackgroundResId = 0;
        int titleResId = 0;
        int backTitleResId = 0;
        int forwardTitleResId = 0;
        int backImgResId = 0;
        int forwardImgResId = 0;
        int forward2BtnImgResId = 0;
        int centerIconResId = 0;

        boolean backButtonDefaultFinish = false;
        boolean forwardButtonDefaultFinish = false;

        // With no page_type attribute this stays 0, which shows back and hides forward.
        int pageType = 0;
        Resources resource = getResources();
        if (null != attrs) {
            //第一布： 初始化父控件，赋值默认/自定义大小、颜色、背景等
            initViews(context,
                    attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "black_navibar", false),
                    attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "center_menu", false));
            //第二步： 对自定义属性赋值
            rootBackgroundResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                    "navi_background", 0);
            titleResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                    "text", 0);
            backTitleResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                    "back_text", 0);
            forwardTitleResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                    "forward_text", 0);
            backImgResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                    "back_img", 0);
            forwardImgResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                    "forward_img", 0);
            forward2BtnImgResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                    "forward2_img", 0);
            centerIconResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                    "center_icon_img", 0);
            pageType = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "page_type", 0);
            backButtonDefaultFinish = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto",
                    "back_default", false);
            forwardButtonDefaultFinish = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto",
                    "forward_default", false);
            //返回按钮的字体颜色和大小
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NaviBar);
            if (typedArray != null) {
                // Index 3 is read as a color state list and index 4 as a pixel size, and both are
                // applied only to the back button; a size of 0 counts as unset.
                if (typedArray.hasValue(3)) {
                    ColorStateList colorStateList = typedArray.getColorStateList(3);
                    if (colorStateList != null) {
                        setBackTitleColor(colorStateList);
                    }
                }

                if (typedArray.hasValue(4)) {
                    int backSize = typedArray.getDimensionPixelSize(4, 0);
                    if (backSize != 0) {
                        setBackTitleSize(backSize);
                    }
                }

                // Recycled once both values are read; the array must not be used after this.
                typedArray.recycle();
            }
            //第三步：NaviBar赋值、显示并处理相关逻辑
            //设置背景
            if (rootBackgroundResId != 0) {
                setRootBackground(rootBackgroundResId);
            }

            //设置标题
            if (titleResId != 0) {
                setTitle(resource.getString(titleResId));
            }

            if (backTitleResId != 0) {
                // The Int variants queue no per-button width pass; the one pass queued on
                // titleText at the end covers them.
                setBackTitleInt(resource.getString(backTitleResId));
            }

            if (forwardTitleResId != 0) {
                setForwardTitleInt(resource.getString(forwardTitleResId));
            }

            if (backImgResId != 0) {
                setBackImg(backImgResId);
            }

            if (forwardImgResId != 0) {
                setForwardImg(forwardImgResId);
            }

            if (forward2BtnImgResId != 0) {
                setForward2BtnImg(forward2BtnImgResId);
            }

            if (centerIconResId != 0) {
                setCenterIconDrawable(centerIconResId);
            }

            // back_default installs a finish-on-click listener; page_type 2 installs another
            // identical one in its place.
            if (backButtonDefaultFinish) {
                setBackFinishListener();
            }

            if (forwardButtonDefaultFinish) {
                setForwardFinishListener();
            }

            applyPageType(pageType);
        } else {
            // Without attributes the light layout is used with no center menu, applyPageType is
            // not called, and every child except the title stays hidden.
            initViews(context, false, false);
        }

        //调整长度，需要在所有控件初始化后，放在面板最后
        setTitleMaxWidth(titleText);
    }

    // pageType 为 page_type 属性的取值
    private void applyPageType(int pageType) {
        // 1 hides both buttons, 3 and 4 show both, 5 and 6 show only forward, and 2 shows only
        // back and makes it finish the activity. 7 shows both plus the second forward button and
        // the center icon. 0 or any other value shows only back. Only case 7 uses public setters,
        // which queue width passes.
        switch (pageType) {
            case 0:
                setBackVisibilityInt(View.VISIBLE);
                setForwardVisibilityInt(View.GONE);
                break;

            case 1:
                setBackVisibilityInt(View.GONE);
                setForwardVisibilityInt(View.GONE);
                break;

            case 2:
                setBackVisibilityInt(View.VISIBLE);
                setForwardVisibilityInt(View.GONE);
                setBackFinishListener();
                break;

            case 3:
                setBackVisibilityInt(View.VISIBLE);
                setForwardVisibilityInt(View.VISIBLE);
                break;

            case 4:
                setBackVisibilityInt(View.VISIBLE);
                setForwardVisibilityInt(View.VISIBLE);
                break;

            case 5:
                setBackVisibilityInt(View.GONE);
                setForwardVisibilityInt(View.VISIBLE);
                break;

            case 6:
                setBackVisibilityInt(View.GONE);
                setForwardVisibilityInt(View.VISIBLE);
                break;
            case 7:
                setBackVisibilityInt(View.VISIBLE);
                setForwardVisibilityInt(View.VISIBLE);
                setForwardBtn2Visibility(View.VISIBLE);
                setCenterIconVisibility(View.VISIBLE);
                break;
            default:
                setBackVisibilityInt(View.VISIBLE);
                setForwardVisibilityInt(View.GONE);
                break;
        }
    }

    /**
     * Replaces any click listener on the back button with one that finishes the hosting Activity;
     * if the view's context is not an Activity itself, the click does nothing.
     */
    private void setBackFinishListener() {
        if (null != backButton) {
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
        }
    }

    /**
     * Replaces whatever listener is set, including the finish listener from back_default or
     * page_type 2.
     */
    public void setBackListener(OnClickListener listener) {
        if (null != backButton) {
            backButton.setOnClickListener(listener);
        }
    }

    /**
     * Setting text also replaces the background with general_tx_selector, dropping any image set
     * by setBackImg; no width pass is queued.
     */
    private void setBackTitleInt(String title) {
        if (null != backButton) {
            backButton.setText(title);
            backButton.setBackgroundResource(R.drawable.general_tx_selector);
        }
    }

    /**
     * Queues a pass so the title max width follows the back button's new width after the next
     * layout.
     */
    public void setBackTitle(String title) {
        setBackTitleInt(title);
        setTitleMaxWidth(backButton);
    }

    private void setBackTitleColor(ColorStateList colorList) {
        if (null != backButton) {
            backButton.setTextColor(colorList);
        }
    }

    /**
     * The size is taken as pixels, so the dimension from the styleable is applied without
     * rescaling.
     */
    private void setBackTitleSize(float size) {
        if (null != backButton) {
            backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * A resource id of 0 is ignored and the current background stays.
     */
    public void setBackImg(int backImgResId) {
        setViewBackgroundRes(backButton, backImgResId);
    }

    /**
     * After this, findViewById(R.id.back_btn) no longer finds the button, but the cached field and
     * every setter still reach it.
     */
    public void setBackButtonId(@IdRes int btnId) {
        if (null != backButton) {
            backButton.setId(btnId);
        }
    }

    /**
     * Changes visibility without queuing a width pass; setBackVisibility also has the title refit.
     */
    public void setBackVisibilityInt(int visibility) {
        if (null != backButton) {
            backButton.setVisibility(visibility);
        }
    }

    public void setBackVisibility(int visibility) {
        setBackVisibilityInt(visibility);
        setTitleMaxWidth(backButton);
    }

    public void setBackEnable(boolean enable) {
        if (null != backButton) {
            backButton.setEnabled(enable);
        }
    }

    /**
     * 移除背景，使字体可见
     *
     * @param stringResId 字符串id
     */
    @SuppressLint("ObsoleteSdkInt")
    public void setBackTextAndClearBackground(int stringResId) {
        if (null != backButton) {
            // setBackground exists from API 16; older releases use setBackgroundDrawable for the
            // same effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                backButton.setBackground(null);
            } else {
                backButton.setBackgroundDrawable(null);
            }

            // Takes a string resource id, unlike setBackTitle, which takes a String and installs
            // the selector background.
            backButton.setText(stringResId);
        }
    }

    /**
     * 清除字体，设置背景图片
     *
     * @param drawableResId 图片资源ID
     */
    @SuppressLint("ObsoleteSdkInt")
    public void setBackBackgroundRes(int drawableResId) {
        if (null != backButton) {
            //清除backButton的字体
            backButton.setText("");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                backButton
                        .setBackground(ResourcesCompat.getDrawable(getResources(), drawableResId, null));
            } else {
                backButton.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), drawableResId, null));
            }
        }
    }

    private void setBackButton2VisibilityInt(int visibility) {
        if (null != backButton2) {
            backButton2.setVisibility(visibility);
        }
    }

    public void setBackButton2Visibility(int visibility) {
        setBackButton2VisibilityInt(visibility);
        setTitleMaxWidth(backButton2);
    }

    public void setBackButton2Img(@DrawableRes final int imgResId) {
        if (null != backButton2) {
            setViewBackgroundRes(backButton2, imgResId);
        }
    }

    public void setBackButton2Listener(OnClickListener listener) {
        if (null != backButton2) {
            backButton2.setOnClickListener(listener);
        }
    }

    /**
     * Like setBackTitleInt, this replaces the background with the text selector and queues no
     * width pass.
     */
    public void setBackButton2Title(String title) {
        if (null != backButton2) {
            backButton2.setText(title);
            backButton2.setBackgroundResource(R.drawable.general_tx_selector);
        }
    }

    /**
     * Same finish-on-click behavior as setBackFinishListener, applied to the forward button.
     */
    private void setForwardFinishListener() {
        if (null != forwardButton) {
            forwardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
        }
    }

    public void setForwardListener(OnClickListener listener) {
        if (null != forwardButton) {
            // A ConversationMenuClickListener is first handed notificationImage through
            // setMenuIconView. Either way, the given listener ends up as the forward button's
            // click listener.
            if (listener instanceof ConversationMenuClickListener) {
                ConversationMenuClickListener menuClickListener = (ConversationMenuClickListener) listener;
                menuClickListener.setMenuIconView(notificationImage);
                forwardButton.setOnClickListener(menuClickListener);
            }
            forwardButton.setOnClickListener(listener);
        }
    }

    private void setForwardTitleInt(String title) {
        if (null != forwardButton) {
            forwardButton.setText(title);
            forwardButton.setBackgroundResource(R.drawable.general_tx_selector);
        }
    }

    public void setForwardTitle(String title) {
        setForwardTitleInt(title);
        setTitleMaxWidth(forwardButton);
    }

    public void setForwardImg(int forwardImgResId) {
        setViewBackgroundRes(forwardButton, forwardImgResId);
    }

    public void setForwardButtonId(@IdRes int btnId) {
        if (null != forwardButton) {
            forwardButton.setId(btnId);
        }
    }

    /**
     * Also recolors the forward text, c_7 when enabled and c_12 when disabled; a single color int
     * replaces any state-list text color the button had.
     */
    public void setForwardEnable(boolean enable) {
        if (null != forwardButton) {
            forwardButton.setEnabled(enable);
        }

        if (enable) {
            setForwardTextColor(getResources().getColor(R.color.c_7));
        } else {
            setForwardTextColor(getResources().getColor(R.color.c_12));
        }
    }

    private void setForwardTextColor(@ColorInt int colorId) {
        if (forwardButton != null) {
            forwardButton.setTextColor(colorId);
        }
    }

    private void setForwardVisibilityInt(int visibility) {
        if (null != forwardButton) {
            forwardButton.setVisibility(visibility);
        }
    }

    /**
     * Queues a width pass, unlike setForwardVisibilityInt, which applyPageType uses.
     */
    public void setForwardVisibility(int visibility) {
        setForwardVisibilityInt(visibility);
        setTitleMaxWidth(forwardButton);
    }

    /**
     * 移除背景，使字体可见
     *
     * @param stringResId 字符串id
     */
    @SuppressLint("ObsoleteSdkInt")
    public void setForwardTextAndClearBackground(int stringResId) {
        // Same API-level split as setBackTextAndClearBackground.
        if (null != forwardButton) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                forwardButton.setBackground(null);
            } else {
                forwardButton.setBackgroundDrawable(null);
            }
            forwardButton.setText(stringResId);
        }
    }

    /**
     * Not part of either side sum, so it queues no width pass.
     */
    public void setNotificationVisibility(int visibility) {
        if (notificationImage != null) {
            notificationImage.setVisibility(visibility);
        }
    }

    public void setForwardBtn2Listener(OnClickListener listener) {
        if (null != forwardButton2) {
            forwardButton2.setOnClickListener(listener);
        }
    }

    private void setForwardBtn2VisibilityInt(int visibility) {
        if (null != forwardButton2) {
            forwardButton2.setVisibility(visibility);
        }
    }

    public void setForwardBtn2Visibility(int visibility) {
        setForwardBtn2VisibilityInt(visibility);
        setTitleMaxWidth(forwardButton2);
    }

    public void setForward2BtnImg(int forwardImgResId) {
        if (null != forwardButton2) {
            setViewBackgroundRes(forwardButton2, forwardImgResId);
        }
    }

    public View getForwardBtn2() {
        return forwardButton2;
    }

    /**
     * Counts above 99 show as 99+; for example, 150 shows 99+ and 7 shows 7. Zero or a negative
     * count hides the badge and clears its text.
     */
    public void setForwardBtn2Num(int num) {
        if (forwardButton2Num != null) {
            if (num > 0) {
                forwardButton2Num.setVisibility(VISIBLE);
                forwardButton2Num.setText(num > 99 ? "99+" : String.valueOf(num));
            } else {
                forwardButton2Num.setVisibility(GONE);
                forwardButton2Num.setText(null);
            }
        }
    }

    public View getForwardBtn2Txt() {
        return forwardButton2Num;
    }

    /**
     * Only sets the text; the max width from the last pass still applies and no new pass is
     * queued.
     */
    public void setTitle(final String title) {
        if (null != titleText) {
            titleText.setText(title);
        }
    }

    /**
     * Measurement waits for the next global layout of the target's tree, because widths are 0
     * before layout. The listener removes itself on its first call, so each call measures once.
     * The max width is the screen width minus twice the wider side. For example, a 1080 px screen
     * with a 200 px right side and a 150 px left side gives 1080 - 400 = 680. When the sides take
     * half the screen or more, the result falls back to minTitleWidth.
     */
    private void setTitleMaxWidth(final View target) {
        if (titleText != null && target != null) {
            target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("ObsoleteSdkInt")
                @Override
                public void onGlobalLayout() {
                    // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // The right side counts forward, second forward and the center icon; the left
                    // side counts back, second back and the progress bar.
                    int width1 = sumVisibleWidths(forwardButton, forwardButton2, centerIconImage);
                    int width2 = sumVisibleWidths(backButton, backButton2, progressBar);
                    // Doubling the wider side reserves equal room on both edges, so the title
                    // never runs under either side.
                    width1 = width1 > width2 ? width1 : width2;
                    int realRemain = screenWidth - width1 * 2;
                    // A remainder of zero or less uses minTitleWidth.
                    titleText.setMaxWidth(realRemain > 0 ? realRemain : minTitleWidth);
                }
            });
        }
    }

    //计算可见控件的总宽度，用于确定标题可占宽度
    int sumVisibleWidths(View v1, View v2, View v3) {
        return getVisibleWidth(v1) + getVisibleWidth(v2) + getVisibleWidth(v3);
    }

    /**
     * Treating null as GONE lets getVisibleWidth skip v.getWidth() on a missing view.
     */
    private int getVisibilityOrGone(View v) {
        int visibility = View.GONE;
        if (v != null) {
            visibility = v.getVisibility();
        }
        return visibility;
    }

    private int getVisibleWidth(View v) {
        return (getVisibilityOrGone(v) == View.GONE ? 0 : v.getWidth());
    }

    private void setProgressBarVisibilityInt(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    public void setProgressBarVisibility(int visibility) {
        setProgressBarVisibilityInt(visibility);
        setTitleMaxWidth(progressBar);
    }

    private void setCenterIconVisibilityInt(int visibility) {
        if (centerIconImage != null) {
            centerIconImage.setVisibility(visibility);
        }
    }

    public void setCenterIconVisibility(int visibility) {
        setCenterIconVisibilityInt(visibility);
        setTitleMaxWidth(centerIconImage);
    }

    public void setCenterIconDrawable(int drawableId) {
        if (centerIconImage != null) {
            centerIconImage.setImageResource(drawableId);
        }
    }

    public void setCenterIconDrawable(Drawable drawable) {
        if (centerIconImage != null) {
            centerIconImage.setImageDrawable(drawable);
        }
    }

    public void setCenterIconListener(OnClickListener clickListener) {
        if (centerIconImage != null) {
            centerIconImage.setOnClickListener(clickListener);
        }
    }

    /**
     * Any value other than GONE, including INVISIBLE, makes the menu VISIBLE and hides the title;
     * GONE does the reverse.
     */
    public void setCenterMenuVisibility(int visibility) {
        if (visibility == GONE) {
            if (centerMenuGroup != null) {
                centerMenuGroup.setVisibility(View.GONE);
            }

            if (titleText != null) {
                titleText.setVisibility(VISIBLE);
            }
        } else {
            if (centerMenuGroup != null) {
                centerMenuGroup.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
                titleText.setVisibility(GONE);
            }
        }
    }

    public void setCenterLeftBtnText(String title) {
        if (centerLeftButton != null) {
            centerLeftButton.setText(title);
        }
    }

    public void setCenterRightBtnText(String title) {
        if (centerRightButton != null) {
            centerRightButton.setText(title);
        }
    }

    public void setCenterBtnsCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        if (centerMenuGroup != null) {
            centerMenuGroup.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * A null view or a resource id of 0 leaves the background unchanged.
     */
    private void setViewBackgroundRes(View view, int drawableResId) {
        if (null != view && drawableResId != 0) {
            view.setBackgroundResource(drawableResId);
        }
    }

    /**
     * rootView is null until initViews finishes, which makes this a no-op before then.
     */
    private void setRootBackground(int drawableResId) {
        setViewBackgroundRes(rootView, drawableResId);
    }
}
