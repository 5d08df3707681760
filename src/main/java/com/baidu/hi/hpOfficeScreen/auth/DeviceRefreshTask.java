/*
 * Refreshes the live cast data of a set of HiDevice objects in the background. Each device starts
 * a CastManager search by its code. A latch collects the asynchronous answers until every search
 * has replied or the time limit runs out. The optional callback then runs in onPostExecute. The
 * Activity is held weakly so a pending task does not keep it alive.
 */
package com.baidu.hi.hpOfficeScreen.auth;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.baidu.hi.hpOfficeScreen.cast.CastManager;
import com.baidu.hi.hpOfficeScreen.listener.CastEventListener;
import com.baidu.hi.hpOfficeScreen.model.HiDevice;
import com.baidu.hi.utils.LogUtil;
import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DeviceRefreshTask extends AsyncTask<HiDevice, Void, Boolean> {
    private final WeakReference<Activity> activityRef;
    private final Runnable callback;

    public DeviceRefreshTask(Activity activity, @Nullable Runnable callback) {
        activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    protected Boolean refreshDevices(HiDevice... codes) {
        // 网络没有连接时不去更新设备信息
        if (!NetworkUtil.isConnected() || null == activityRef.get()) {
            return Boolean.FALSE;
        }

        // 网络连接的情况下执行下述逻辑
        if (null != codes && codes.length > 0) {
            // There is one count per device, and each listener counts down exactly once, whether
            // or not it matched.
            final CountDownLatch latch = new CountDownLatch(codes.length);
            for (final HiDevice device : codes) {
                CastManager.getInstance().searchDevice(
                        activityRef.get(),
                        device.getCode(),
                        new CastEventListener() {
                            @Override
                            public void onUpdateRemoteDeviceList(List<HappyCastDevice> list) {
                                // Only the first result is checked. matchesCode also rejects an
                                // empty pin code, so a device is replaced only by a result
                                // carrying its own code.
                                if (null != list && !list.isEmpty() && device.matchesCode(list.get(0).getPinCode())) {
                                    device.setDevice(list.get(0));
                                    LogUtil.w("wireless|updateInfo", "updateDevice: " + device);
                                }
                                latch.countDown();
                            }
                        });
            }
            try {
                // Waits at most one second per device, so three devices wait up to 3 s. A timeout
                // or an interrupt still leads to TRUE.
                latch.await(codes.length, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return Boolean.TRUE;
        }

        // A null or empty argument list also gives FALSE.
        return Boolean.FALSE;
    }

    protected void notifyFinished(Boolean success) {
        super.onPostExecute(success);
        // The callback runs whatever the result, including FALSE.
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    protected Boolean doInBackground(HiDevice... deviceCodes) {
        return refreshDevices(deviceCodes);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        notifyFinished(success);
    }
}
