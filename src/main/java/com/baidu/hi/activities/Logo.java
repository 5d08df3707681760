/*
 * Splash screen that waits for the storage and phone-state permissions, then picks the next screen
 * on a worker thread and drives the UI through a handler that holds the activity only weakly.
 * onCreate and onRestart both request the permissions, and onPermissionGranted starts navigation
 * once, guarded by isNavigationStarted. gotoNextActivity runs startInitDataThread off the main
 * thread, and that method posts GOTO_GUIDE, GOTO_LOGIN_DELAY, WEB_PAGE_SHOW or GOTO_CONTACT_DELAY
 * to mUiHandler. handleMessages then starts the next activity or shows the splash ad.
 * isCallIntercept, set by SKIP_ADVIEW, stops both the ad and the move to MainActivity, while
 * initParam starts WebView setup on a separate thread.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.logic.AdLogic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.SplashLogic;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.HostReplacer;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.webapp.core.webview.WebViewInitializer;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.ad.AdLayout;
import com.baidu.hi.widget.ad.AdListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class Logo extends BaseActivity implements PermissionCallback {
    private static final String TAG = "Logo";

    /**
     * Message codes for handleMessages; SKIP_ADVIEW is the only public one, so it is the only code
     * that other classes can name when posting.
     */
    private static final int GOTO_GUIDE = 100;
    private static final int GOTO_LOGIN_DELAY = 101;
    private static final int GOTO_CONTACT_DELAY = 102;
    private static final int HIDE_LOGO_VIEW = 103;
    private static final int WEB_PAGE_SHOW = 104;
    public static final int SKIP_ADVIEW = 105;

    /**
     * Minimum logo time and the delay used for the login and ad messages, in milliseconds. For
     * example, if startup checks took 180 ms, GOTO_CONTACT_DELAY is posted after 500 - 180 = 320
     * ms.
     */
    private static final long WAIT_TIME = 500L;

    private ImageView logoImageView;

    private AdLayout mAdView;

    /**
     * Static, so other classes can read the density that initLogoView records; it stays 0 when the
     * connection was not ready in initParam, because initLogoView is then skipped.
     */
    public static int DPI = 0;

    // 收到SKIP_ADVIEW后为true，之后不再显示广告页，也不再进入主界面
    boolean isCallIntercept;

    // Set once navigation has been started after the permissions were granted
    private boolean isNavigationStarted;

    // 静态handler对象，解决handler导致的内存泄漏
    private final UiHandler mUiHandler = new UiHandler(this);

    /**
     * Keeps only a weak reference, so a pending delayed message does not keep a finished Logo in
     * memory.
     */
    static class UiHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        UiHandler(final Activity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity a = activityRef.get();
            // A cleared reference is null and fails instanceof, so messages that arrive after the
            // activity is collected are dropped.
            if (a instanceof Logo) {
                ((Logo) a).handleMessages(msg);
            }
        }
    }

    /**
     * Handle the UI events.
     * @param msg message
     */
    void handleMessages(Message msg) {
        if (msg == null) {
            LogUtil.e(TAG, "Logo handle null msg! ");
        } else {
            switch (msg.what) {
            case 1:
                LogUtil.e(TAG, "CipherDB::LOGIN_FAIL");
                // Cancels delayed navigation posted by an earlier run before recomputing the
                // destination; otherwise both runs could start an activity.
                mUiHandler.removeMessages(GOTO_LOGIN_DELAY);
                mUiHandler.removeMessages(GOTO_CONTACT_DELAY);
                gotoNextActivity();
                break;
            case 8:
                LogUtil.e(TAG, "CipherDB::LOGIN_KICKOUT");
                mUiHandler.removeMessages(GOTO_LOGIN_DELAY);
                mUiHandler.removeMessages(GOTO_CONTACT_DELAY);
                gotoNextActivity();
                break;
            case GOTO_GUIDE:
                gotoGuide();
                break;
            case GOTO_LOGIN_DELAY:
                startActivity(new Intent(Logo.this, Login.class));
                finish();
                LogUtil.i(TAG, "CipherDB::go to Login");
                break;
            case GOTO_CONTACT_DELAY:
                // After SKIP_ADVIEW the move to MainActivity is suppressed, although the log line
                // below still runs.
                if (!isCallIntercept) {
                    startActivity(new Intent(Logo.this, MainActivity.class));
                    finish();
                }
                LogUtil.i(TAG, "CipherDB::go to Main");
                break;
            case HIDE_LOGO_VIEW:
                // Posted when the connection is not ready; GOTO_CONTACT_DELAY then follows with a
                // delay of 0.
                logoImageView.setVisibility(View.GONE);
                break;
            case WEB_PAGE_SHOW:
                if (!isCallIntercept) {
                    showAdView();
                }
                break;
            case SKIP_ADVIEW:
                // The flag is set before the dismiss, so onAdClosed, if the dismiss triggers it,
                // sees the skip and does not call SplashLogic.finishSplash.
                isCallIntercept = true;
                if (null != mAdView) {
                    mAdView.dismissAd();
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.disableRestartHeartbeat();
        super.onCreate(savedInstanceState);

        LogUtil.d(TAG, "SplashLogic::NOW_USER::CipherDB::onCreate");
        // 设置退出状态为0
        PreferenceUtil.setAppQuitStatus(0);

        //不能向右滑动返回上级
        setSwipeBackEnable(false);
        //权限检测
        PermissionRequester.RequestBuilder.with(this)
                .permissions(PermissionGroups.storagePermissions, PermissionGroups.phoneStatePermissions)
                .withCallback(this)
                .setCallbackOnMain(true)
                .check();
    }

    /**
     * Initialize the webview on a background thread.
     */
    private void startInitializeWebViewThread() {
        // Errors are only logged, so the splash flow goes on even if WebView setup fails.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    WebViewInitializer.initialize(Logo.this);
                } catch (Exception e) {
                    LogUtil.e(TAG, "Webview init exception. ", e);
                }
            }
        };
        thread.start();
    }

    private void initLogoView() {
        LogUtil.d(TAG, "CipherDB::initLogoView");
        // Stores the screen density in the static DPI before the logo is drawn.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        DPI = dm.densityDpi;
        SplashLogic.showLogo(SplashLogic.getLogoDrawable(this), logoImageView);
    }

    @Override
    protected void onResume() {
        super.disableRefreshCaches();
        super.onResume();
    }

    // 删除webview缓存
    private void clearWebViewCache() {
        // A failed database delete is printed and ignored, so the directory cleanup below still
        // runs.
        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Three directories are removed: files/webcache, cache/webviewCache and cache/app_webview,
        // each only if it exists.
        File appCacheDir = new File(getFilesDir().getAbsolutePath()
                + "/webcache");
        LogUtil.w(TAG, "appCacheDir path=" + appCacheDir.getAbsolutePath());
        File webviewCacheDir = new File(getCacheDir().getAbsolutePath()
                + "/webviewCache");
        LogUtil.w(TAG,
                "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());
        // 删除webview 缓存目录
        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        // 删除webview 缓存 缓存目录
        File webviewAppDir = new File(getCacheDir().getAbsolutePath()
                + "/app_webview");
        if (webviewAppDir.exists()) {
            deleteFile(webviewAppDir);
        }
        // 删除webview 缓存 缓存目录
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }

    /**
     * Deletes depth-first: children are removed before their directory, because File.delete fails
     * on a non-empty directory. Each failure is logged and the walk continues.
     */
    private void deleteFile(File file) {
        LogUtil.d(TAG, "delete file path=" + file.getAbsolutePath());
        if (file.exists()) {
            if (file.isFile()) {
                boolean deleteSucc = file.delete();
                if (!deleteSucc) {
                    LogUtil.e(TAG,
                            "delete file failed:" + file.getName());
                }
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                // listFiles returns null on an I/O error; in that case only the delete of the
                // directory itself is tried.
                if (null != files) {
                    for (File f : files) {
                        this.deleteFile(f);
                    }
                }
                boolean deleteSucc = file.delete();
                if (!deleteSucc) {
                    LogUtil.e(TAG,
                            "delete file failed:" + file.getName());
                }
            }
        } else {
            LogUtil.e(TAG,
                    "delete file no exists " + file.getAbsolutePath());
        }
    }

    /**
     * This can run more than once, after the first permission grant and for codes 1 and 8. Each run
     * posts its own navigation message, which is why codes 1 and 8 clear the pending ones first.
     */
    private void gotoNextActivity() {
        // Keeps the account, login and database checks of startInitDataThread off the UI thread;
        // their results come back only as mUiHandler messages.
        Thread thread = new Thread() {
            public void run() {
                LogUtil.d(TAG, "CipherDB::gotoNextActivity");
                startInitDataThread();
            }
        };
        thread.start();
    } // end gotoNextActivity

    void startInitDataThread() {
        LogUtil.d(TAG, "CipherDB::startInitDataThread.");

        // Start time, used below to keep the logo visible for at least WAIT_TIME.
        long thisTime = System.currentTimeMillis();

        HostReplacer.getInstance().start();

        long goTime = 0L;
        // Three branches. An unsupported device clears the WebView cache and goes to Guide; a
        // required login goes to Login; otherwise a valid account goes to MainActivity or the
        // splash ad.
        if (CommonUtils.isNotSupported(this)) {
            //首先清空webview的缓存
            clearWebViewCache();
            mUiHandler.sendEmptyMessage(GOTO_GUIDE);
        } else if (LoginLogic.getInstance().needGotoLogin(true)) {
            LogUtil.d(TAG, "CipherDB::need go to Login");
            // Login opens after WAIT_TIME only when tryMarkInitialized returns true; otherwise it
            // opens at once.
            if (HiApplication.getInstance().tryMarkInitialized()) {
                goTime = WAIT_TIME;
            } else {
                goTime = 0L;
            }
            mUiHandler.sendEmptyMessageDelayed(GOTO_LOGIN_DELAY, goTime);
        } else {
            UserAccount ua = AccountUtil.getInstance().getNowUser();
            // A null user, or an imid of 0 or less, posts no navigation message at all.
            if (null == ua) {
                LogUtil.e(TAG, "CipherDB::NEW_USER IS NULL WHEN GO TO MAIN!");
            }

            if (null != ua && ua.imid > 0) {
                // An invalid key finishes Logo without starting any other activity.
                if (!CipherDbLogic.getInstance().checkUserDbKeyValidity(this,
                        String.valueOf(ua.imid))) {
                    finish();
                    return;
                }
                // && short-circuits, so shouldShowSplash is asked only when tryMarkInitialized
                // returns true.
                boolean showSplashAd = HiApplication.getInstance().tryMarkInitialized() && AdLogic.getInstance().shouldShowSplash();
                if (showSplashAd) {
                    Message msg = mUiHandler.obtainMessage(WEB_PAGE_SHOW);
                    mUiHandler.sendMessageDelayed(msg, WAIT_TIME);
                } else {
                    if (HiApplication.getInstance().isConnectionReady()) {
                        // 保证logo至少显示WAIT_TIME
                        long costTime = System.currentTimeMillis() - thisTime;
                        // For example, a cost of 620 ms gives a goTime of 0, and a cost of 120 ms
                        // gives 380 ms.
                        if (costTime < WAIT_TIME) {
                            goTime = WAIT_TIME - costTime;
                        } else {
                            goTime = 0L;
                        }
                        LogUtil.d(TAG, "SplashLogicGOTO_CONTACT_DELAY " + goTime + " "
                                + costTime);
                    } else {
                        // With no connection goTime stays 0, so MainActivity opens right after the
                        // logo is hidden.
                        mUiHandler.sendEmptyMessage(HIDE_LOGO_VIEW);
                    }
                    mUiHandler.sendEmptyMessageDelayed(GOTO_CONTACT_DELAY, goTime);
                }
                // 确保会话界面的adapter已初始化
                ConversationLogic.getInstance().ensureAdapter();
            }
        }
    }

    private void gotoGuide() {
        LogUtil.i(TAG, "gotoGuide");
        startActivity(new Intent(Logo.this, Guide.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // logoImageView is assigned in initView; clearing its drawable releases the logo image.
        logoImageView.setImageDrawable(null);
        HiApplication.getInstance().unregisterBus(this);
        LogUtil.d(TAG, "SplashLogic::CipherDB::onDestroy");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.logo;
    }

    @Override
    protected void initView(Context context) {
        logoImageView = (ImageView) this.findViewById(R.id.logo_image);
        mAdView = (AdLayout) findViewById(R.id.adview);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.setCustomizeNaviBar(R.id.logo_image);
        super.setCustomizeColor(0, false);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void initParam(Context context) {
        // The logo, and the DPI value, are set up only when the connection is ready.
        if (HiApplication.getInstance().isConnectionReady()) {
            initLogoView();
        }

        // 异步初始化webview
        startInitializeWebViewThread();
    }

    @Override
    protected Handler initHandler() {
        return mUiHandler;
    }

    @Override
    protected void initListener(Context context) {
    }

    @Override
    protected void checkFling(int checkOnFling) {
        //do nothing
    }

    @Override
    public void finish() {
        LogUtil.i(TAG, "SplashLogic::finish " + this.getClass().getName());
        super.cleanFinish();
    }

    @Override
    public void startActivity(Intent intent) {
        super.cleanStartActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.orignalStartActivityForResult(intent, requestCode);
    }

    @Override
    protected void onRestart() {
        // Permissions are checked again on return; isNavigationStarted stops a second grant from
        // starting navigation again.
        super.onRestart();
        LogUtil.d(TAG, "NOW_USER::CipherDB::onRestart");

        //权限检测
        PermissionRequester.RequestBuilder.with(this)
                .permissions(PermissionGroups.storagePermissions, PermissionGroups.phoneStatePermissions)
                .withCallback(this)
                .setCallbackOnMain(true)
                .check();
    }

    @Override
    protected void checkBootPermission() {
        //do nothing
    }

    @Override
    public void onPermissionGranted(int requestCode, @NonNull List<String> permissionNames, @Nullable Object[] extras) {
        // 权限满足条件：1。读写存储卡权限  2。读手机状态
        boolean isPermissionOk = PermissionGroups.containsAll(permissionNames, PermissionGroups.storagePermissions)
                && PermissionGroups.containsAll(permissionNames, PermissionGroups.phoneStatePermissions);
        // Both groups must be granted. A partial grant, a repeat grant or a denial does nothing,
        // so the splash stays until a later check passes.
        if (isPermissionOk && !isNavigationStarted) {
            isNavigationStarted = true;
            // 权限允许时，创建应用文件夹
            HiApplication.createAppFolders();

            gotoNextActivity();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, @NonNull List<String> permissionNames, @Nullable Object[] extra, boolean[] hasPermanentlyDenied) {
        //do nothing
    }

    private void showAdView() {
        long s = System.currentTimeMillis();
        // Starts MainActivity and finishes Logo first, then opens the link in HiAppActivity_
        // marked as root, so the web page sits above MainActivity.
        mAdView.showAdView(AdLogic.getInstance().getSplashEntity(), new AdListener() {
            @Override
            public void openLink(@NonNull String url) {
                Logo.this.startActivity(new Intent(Logo.this, MainActivity.class));
                Logo.this.finish();
                Intent intent = new Intent(Logo.this, HiAppActivity_.class);
                intent.putExtra("hi_app_url", url);
                intent.putExtra("is_root", true);
                intent.putExtra("type", 0);
                Logo.this.startActivity(intent);
            }

            @Override
            public void onAdClosed() {
                // After a skip, closing the ad does not finish the splash through SplashLogic.
                if (!Logo.this.isCallIntercept) {
                    SplashLogic.finishSplash(Logo.this);
                }
            }
        });
        LogUtil.d(TAG, "AdFactory Ad view init " + (System.currentTimeMillis() - s));
        // The logo fades out and the show time is saved only when showAd reports that the ad was
        // shown.
        if (mAdView.showAd()) {
            logoImageView.startAnimation(SplashLogic.createFadeOutAnimation());
            AdLogic.getInstance().saveShowTime();
        }
        LogUtil.d(TAG, "AdFactory Ad view show " + (System.currentTimeMillis() - s));
    }

}
