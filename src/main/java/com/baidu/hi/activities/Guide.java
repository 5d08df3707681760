/*
 * Shows the first-run picture pages in a pager. Once the user leaves them, it records the app
 * version as seen and opens either the login page or the main page. The pictures come from a
 * Chinese or an English drawable list depending on the app language. The last page reveals the
 * button bar, and both scrolling past that page and tapping the use-now button call gotoLogin.
 * gotoLogin runs its checks on a pool thread and hands the outcome to GuideHandler, which
 * navigates on the main thread. finish and the two start methods delegate to the base class's
 * orignal-prefixed methods.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cache.ChatCache;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.JazzyViewPager;
import com.baidu.hi.widget.OutlineContainer;
import com.baidu.hi.widget.ScreenMetrics;
import com.baidu.hi.widget.ScrollOverViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 引导页，浏览完后跳转到{@link Login}或{@link MainActivity}
 *
 */
public class Guide extends BaseActivity {
    public static final String TAG = "Guide";

    /**
     * Message codes posted from the gotoLogin worker to GuideHandler.
     */
    private static final int GOTO_LOGIN = 1001;
    private static final int GOTO_MAIN = 1002;

    /**
     * Not final: initBackgrounds replaces it with PICS_EN when the language is not Chinese.
     * initDots and setCurDot read its length afterwards.
     */
    private static int[] PICS = {
        R.drawable.guide01,
        R.drawable.guide03
    };

    private static final int[] PICS_EN = {
            R.drawable.guide01_en,
            R.drawable.guide03_en
    };

    /**
     * Set to the running instance in onCreate and cleared in onDestroy.
     */
    public static BaseBridgeActivity sSelf;

    private JazzyViewPager.TransitionEffect mEffect = JazzyViewPager.TransitionEffect.ZoomIn;

    ScrollOverViewPager viewPager;

    List<View> views;

    private View guideButtons;

    /**
     * The handler holds the activity only through a weak reference, so a pending message does not
     * keep a finished guide reachable.
     */
    final GuideHandler uiHandler = new GuideHandler(this);

    void gotoLoginActivity(String account) {
        Intent loginIntent = new Intent(this, Login.class);
        loginIntent.putExtra("account_type", account);
        loginIntent.putExtra("login_from", "Guide");
        startActivity(loginIntent);
        finish();
    }

    void gotoMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        sSelf = this;
        setupJazziest(JazzyViewPager.TransitionEffect.ZoomIn);
        initBackgrounds();
        initDots();
        initButtons();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.guide;
    }

    @Override
    protected void initView(Context context) {

    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {

    }

    @Override
    protected void checkFling(int direction) {
    }

    @Override
    protected void onDestroy() {
        // Releases the picture drawables by clearing the first child of each page, which is
        // expected to be a LinearLayout holding the ImageView. Any failure, including views being
        // null, is only logged.
        super.onDestroy();
        sSelf = null;
        try {
            for (int i = 0; i < views.size(); i++) {
                View linearLayout = views.get(i);
                ImageView imageView = (ImageView) ((LinearLayout) linearLayout).getChildAt(0);
                imageView.setImageDrawable(null);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Guide onDestroy Exception!\n" + e.getMessage());
        }
    }

    private static class GuideHandler extends Handler {
        private final WeakReference<Guide> activityRef;

        GuideHandler(Guide activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected; in that case the message is dropped.
            Guide activity = activityRef.get();
            switch (msg.what) {
                case GOTO_MAIN:
                    if (activity != null) {
                        activity.gotoMainActivity();
                    }
                    break;
                case GOTO_LOGIN: {
                    if (activity != null) {
                        // msg.obj carries the account string that was passed to gotoLogin.
                        activity.gotoLoginActivity((String) msg.obj);
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @SuppressLint("InflateParams")
    private void setupJazziest(JazzyViewPager.TransitionEffect mEffect) {
        // Only stores the effect; initBackgrounds applies it to the pager.
        this.mEffect = mEffect;
    }

    private void initBackgrounds() {
        views = new ArrayList<>();
        if (!HiApplication.isChineseLanguage()) {
            PICS = PICS_EN;
        }
        for (int element : PICS) {
            // Each picture gets its own inflated page layout. The list index is the pager position
            // that PicturePagerAdapter reads.
            View view = LayoutInflater.from(this).inflate(R.layout.guide_layout_1, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageDrawable(ImageUtils.getDrawable(this, element));
            views.add(view);
        }
        viewPager = (ScrollOverViewPager) findViewById(R.id.viewpager);
        // Scrolling past the last page has the same effect as the use-now button.
        viewPager.setScrollOverListener(new ScrollOverViewPager.OnScrollOverListener() {
            @Override
            public void onScrollOver() {
                LogUtil.d(TAG, "onScrollOver");
                gotoLogin("unknown_account");
            }
        });
        viewPager.setTransitionEffect(mEffect);
        // Leaves a 30-pixel gap between neighbouring pages.
        viewPager.setPageMargin(30);
        viewPager.setAdapter(new PicturePagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setCurDot(position);
            }
        });
    }

    private void initDots() {
        LinearLayout mDotsHolder = (LinearLayout) findViewById(R.id.guide_selection);
        // With a single picture there is nothing to page through, so the selection indicator is
        // hidden.
        if (PICS.length == 1) {
            mDotsHolder.setVisibility(View.GONE);
        }
    }

    void setCurDot(int position) {
        // Example with two pictures: count is 2, so positions 0 and 1 are valid. count then drops
        // to 1, so page 1 shows the buttons and page 0 hides them; INVISIBLE keeps their space in
        // the layout. An out-of-range position changes nothing.
        int count = PICS.length;
        if (position < 0 || position > count - 1) {
            return;
        }
        --count;
        if (position == count) {
            guideButtons.setVisibility(View.VISIBLE);
        } else {
            guideButtons.setVisibility(View.INVISIBLE);
        }
    }

    class PicturePagerAdapter extends PagerAdapter {
        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Adds the prebuilt view for this position and registers it with the pager, so that
            // destroyItem can find it again by position.
            container.addView(views.get(position), ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            viewPager.addPageView(views.get(position), position);
            return views.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(viewPager.getPageView(position));
        }

        @Override
        public int getCount() {
            // Returns 0 while views has not yet been built.
            return views != null ? views.size() : 0;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            boolean result = false;
            // When the view is an OutlineContainer, the page object is compared with its first
            // child; otherwise it is compared with the view itself.
            if (view instanceof OutlineContainer) {
                result = ((OutlineContainer) view).getChildAt(0) == object;
            } else {
                result = view == object;
            }
            return result;
        }
    }

    private void initButtons() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        guideButtons = findViewById(R.id.guide_button);
        Button loginButton = (Button) findViewById(R.id.btn_login);
        Button registButton = (Button) findViewById(R.id.btn_register);
        Button useLaterButton = (Button) findViewById(R.id.btn_usernow);
        TextView loginWithCmButton = (TextView) findViewById(R.id.loginWithCM);
        useLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoLogin("unknown_account");
            }
        });
        // The login, register and CM controls are hidden and made unclickable, which leaves
        // use-now as the only active button.
        loginButton.setVisibility(View.GONE);
        loginButton.setClickable(false);
        registButton.setVisibility(View.GONE);
        registButton.setClickable(false);
        loginWithCmButton.setVisibility(View.INVISIBLE);
        loginWithCmButton.setClickable(false);
    }

    void gotoLogin(String account) {
        // The checks run on a pool thread, and navigation is posted to uiHandler so that
        // activities are started from the main thread.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // The version is saved before the login check, so the guide counts as seen
                // whichever page opens next.
                setGuided();
                boolean needLogin = LoginLogic.getInstance().needLogin(true);
                if (!needLogin) {
                    LogUtil.i(TAG, "开启::MainActivity");
                    // 未存在任何缓存时，flag为1
                    if (ChatCache.getInstance().isEmpty()) {
                        ScreenMetrics.displayFlag = 1;
                    } else {
                        ScreenMetrics.displayFlag = 0;
                    }
                    uiHandler.sendEmptyMessage(GOTO_MAIN);
                } else {
                    LogUtil.i(TAG, "开启::Login");
                    // The account string travels as msg.obj to the GOTO_LOGIN case.
                    Message msg = uiHandler.obtainMessage(GOTO_LOGIN, account);
                    uiHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 设置浏览过的版本
     */
    void setGuided() {
        try {
            // Stores this package's versionName under first_usever in the private first_pref
            // preferences; apply writes asynchronously. On any failure, the error is logged and
            // the stored value stays as it was.
            PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            String versionName = pi.versionName;
            SharedPreferences first = getSharedPreferences("first_pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = first.edit();
            editor.putString("first_usever", versionName);
            editor.apply();
        } catch (Exception e) {
            LogUtil.e(TAG, "保存首次使用版本参数失败");
        }
    }

    @Override
    public void finish() {
        super.orignalFinish();
    }

    @Override
    public void startActivity(Intent intent) {
        super.orignalStartActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.orignalStartActivityForResult(intent, requestCode);
    }
}
