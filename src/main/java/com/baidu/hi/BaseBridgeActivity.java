package com.baidu.hi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.baidu.hi.activities.OnFinishCallback;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.utils.permission.PermissionRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Root of the app's screens. It keeps the stack of open screens, so that logic can reach the one on
 * top (and the one below it) and close several at once, and it offers the ways a screen is opened
 * and closed: with the app's slide animation (finish), the system one ("orignal") or none
 * ("clean").
 */
public class BaseBridgeActivity extends SelectActivity implements OnFinishCallback {
    static final String SHARE_SCREEN = "com.baidu.hi.activities.Share";
    static final String SELF_DATA_SCREEN = "com.baidu.hi.activities.SelfData";

    /**
     * Open screens, oldest first. Iterating it sees a snapshot, so screens may be finished (and so
     * removed) while the loop runs.
     */
    public static final List<BaseBridgeActivity> activities = new CopyOnWriteArrayList<>();

    private boolean resumed;

    public static BaseBridgeActivity getTopActivity() {
        synchronized (activities) {
            return activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }

    public static BaseBridgeActivity getSecondActivity() {
        synchronized (activities) {
            return activities.size() < 2 ? null : activities.get(activities.size() - 2);
        }
    }

    public static void removeActivity(BaseBridgeActivity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    private static List<BaseBridgeActivity> openActivities() {
        synchronized (activities) {
            return new ArrayList<>(activities);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (activities) {
            activities.add(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        removeActivity(this);
        super.onDestroy();
    }

    public boolean isResume() {
        return resumed;
    }

    /**
     * The system's answer to a permission request goes on to the requester that asked for it, so
     * that the screen's callback hears it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequester.dispatchResult(requestCode, permissions, grantResults);
    }

    /**
     * Closes with the app's animation: the screen below comes back from the left.
     */
    @Override
    public void finish() {
        removeActivity(this);
        super.finish();
        overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
    }

    /**
     * Closes with the system animation.
     */
    public void orignalFinish() {
        removeActivity(this);
        super.finish();
    }

    /**
     * Closes without any animation.
     */
    public void cleanFinish() {
        removeActivity(this);
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Closes the screen the system way, without animation, for callers that close screens other
     * than their own.
     */
    public void cleanOrignalFinish() {
        removeActivity(this);
        super.finish();
        overridePendingTransition(0, 0);
    }

    public void orignalStartActivity(Intent intent) {
        super.startActivity(intent);
    }

    public void orignalStartActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens a screen the system way, without animation.
     */
    public void orignalStartActivityWithoutAnimation(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(0, 0);
    }

    public void orignalStartActivityWithoutBackground(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * Opens a screen without any animation.
     */
    public void cleanStartActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Opens a screen that fades in while this one zooms out.
     */
    public void scaleOutStartActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.zoom_exit);
    }

    /**
     * Opens a screen that can't be swiped back.
     */
    public void startActivityWithoutSwipe(Intent intent) {
        intent.putExtra(EXTRA_SWIPE_BACK_DISABLED, true);
        startActivity(intent);
    }

    /**
     * Closes every open screen.
     */
    public void closeApplication() {
        for (BaseBridgeActivity activity : openActivities()) {
            activity.cleanFinish();
        }
    }

    /**
     * Closes every open screen but the Share screens.
     */
    public void closeApplicationExceptShare() {
        closeApplicationExcept(SHARE_SCREEN);
    }

    /**
     * Closes every open screen but the SelfData screens.
     */
    public void closeApplicationExceptSelfData() {
        closeApplicationExcept(SELF_DATA_SCREEN);
    }

    /**
     * Closes every open screen but those of the named class. Screens are named rather than
     * referenced, so that this base doesn't depend on the screens built on it.
     */
    void closeApplicationExcept(String keptClassName) {
        for (BaseBridgeActivity activity : openActivities()) {
            if (!activity.getClass().getName().equals(keptClassName)) {
                activity.cleanFinish();
            }
        }
    }

    /**
     * Closes this screen and every screen opened on top of it; those opened before it stay.
     */
    public void closeActivitysBeforeHiAppActivity() {
        boolean reached = false;
        for (BaseBridgeActivity activity : openActivities()) {
            reached |= activity == this;
            if (reached) {
                activity.cleanFinish();
            }
        }
    }
}
