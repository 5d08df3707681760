package com.baidu.hi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.permission.PermissionGroups;

/**
 * Base of the app's screens. onCreate sets the layout of {@link #getLayoutId()} and then runs
 * {@link #initHandler()}, {@link #initView(Context)}, {@link #initParam(Context)} and
 * {@link #initListener(Context)} in that order. It sends a heartbeat when it opens and has the
 * caches refreshed when it shows (unless the screen turns these off), and sends the app back to
 * the launcher if the storage permission was taken away.
 */
public abstract class BaseActivity extends BaseBridgeActivity {
    private static final String TAG = "BaseActivity";

    private boolean restartHeartbeat = true;
    private boolean refreshCaches = true;

    private Handler handler;

    protected abstract int getLayoutId();

    protected abstract Handler initHandler();

    protected abstract void initView(Context context);

    protected abstract void initParam(Context context);

    protected abstract void initListener(Context context);

    /**
     * Each screen but the launcher makes sure that the app still holds its storage permission; if
     * not, the app starts over from the launcher, which asks for it.
     */
    protected void checkBootPermission() {
        boolean granted = true;
        for (String permission : PermissionGroups.storagePermissions) {
            granted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            LogUtil.w(TAG, "checkBootPermission: storage permission missing, back to the launcher");
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent == null) {
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            closeApplication();
            cleanStartActivity(intent);
        }
    }

    /**
     * Call before super.onCreate: this screen sends no heartbeat when it opens.
     */
    protected void disableRestartHeartbeat() {
        restartHeartbeat = false;
    }

    /**
     * Call before super.onResume: this screen doesn't refresh the caches when it shows.
     */
    protected void disableRefreshCaches() {
        refreshCaches = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = initHandler();
        // the screen's handler hears the app's UI events (UIEvent) while the screen lives
        UIEvent.getInstance().registerHandler(handler);
        int layoutId = getLayoutId();
        // a screen that finished while it chose its layout (e.g. a QR link without url) sets no
        // content and builds no views
        if (isFinishing()) {
            return;
        }
        if (layoutId != 0) {
            setContentView(layoutId);
        }
        initView(this);
        initParam(this);
        initListener(this);
        checkBootPermission();
        if (restartHeartbeat && HiApplication.getAppStatus2() == HiApplication.AppStatus.LOGIN_READLY) {
            NetManager.getInstance().sendHeartbeat(HiApplication.getAppStatus2().name());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (refreshCaches) {
            CacheManager.getInstance().refreshAllCaches(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            UIEvent.getInstance().unregisterHandler(handler);
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public Handler getHandler() {
        return handler;
    }
}
