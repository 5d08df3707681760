/*
 * Blanks the screen during a call while the proximity sensor reports something nearby, by holding
 * a proximity wake lock. On a nearby event it also switches audio to MODE_IN_CALL when
 * CallAudioState is in mode 4. Events that arrive while InCallPresenter has a pending call change
 * neither the lock nor the stored nearby flag.
 */
package com.baidu.hi.voice.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.presenter.InCallPresenter;

public class ProximityScreenController implements ProximitySensorManager.NearbyListener {
    private PowerManager.WakeLock wakeLockProximity;
    private boolean isProximitySensorNearby;

    public ProximityScreenController() {
        // fallback value of PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
        int powerLock = 32;
        PowerManager powerManager = (PowerManager) HiApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            try {
                // Reads the constant by reflection; if the lookup throws, the fallback value
                // stays.
                powerLock = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
            } catch (Throwable e) {
                LogUtil.e("CallProximitySensor", "", e);
            }

            // When PowerManager is unavailable no lock is created, and every later use checks for
            // null.
            wakeLockProximity = powerManager.newWakeLock(powerLock, "SampleApp:CallProximitySensor");
        }
    }

    public boolean getProximitySensorNearby() {
        return isProximitySensorNearby;
    }

    @SuppressLint("WakelockTimeout") @Override
    public void onNearby(boolean bNearby) {
        LogUtil.voip("CallProximitySensor", "nearby: " + bNearby);
        // A pending call suppresses the event entirely, so getProximitySensorNearby keeps its
        // older value.
        if (!InCallPresenter.getInstance().hasPendingCall()) {
            isProximitySensorNearby = bNearby;
            if (bNearby) {
                if (wakeLockProximity != null && !wakeLockProximity.isHeld()) {
                    wakeLockProximity.acquire();
                }

                if (CallAudioState.getInstance().getMode() == 4) {
                    CallHandler.getInstance().setAudioMode(AudioManager.MODE_IN_CALL, CallAudioState.getInstance().isMuted());
                }
            } else {
                if (wakeLockProximity != null && wakeLockProximity.isHeld()) {
                    // With reference counting off, a single release frees the lock however many
                    // times it was acquired.
                    wakeLockProximity.setReferenceCounted(false);
                    wakeLockProximity.release();
                }
            }
        }
    }

    public void release() {
        if (wakeLockProximity != null) {
            wakeLockProximity.setReferenceCounted(false);
            wakeLockProximity.release();
        }
    }
}
