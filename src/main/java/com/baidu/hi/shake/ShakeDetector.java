package com.baidu.hi.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.baidu.hi.utils.LogUtil;

/**
 * Listens to the accelerometer from construction until {@link #stop()} and reports a shake: a
 * change of acceleration above the threshold between two readings at least the interval apart.
 */
public class ShakeDetector implements SensorEventListener {
    private static final String TAG = "ShakeDetector";

    /**
     * Change of acceleration (m/s^2 summed over the three axes) that counts as a shake.
     */
    static final float SHAKE_THRESHOLD = 30f;
    /**
     * Readings closer together than this (ms) are skipped.
     */
    static final long UPDATE_INTERVAL = 70L;

    public interface OnShakeListener {
        void onShake();
    }

    private final SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private long lastUpdateTime;
    private float lastX;
    private float lastY;
    private float lastZ;
    private boolean hasLast;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        start();
    }

    public void start() {
        if (sensorManager == null) {
            LogUtil.w(TAG, "no sensor service");
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        hasLast = false;
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        onAcceleration(System.currentTimeMillis(), event.values[0], event.values[1], event.values[2]);
    }

    /**
     * One accelerometer reading taken at the given time.
     */
    void onAcceleration(long now, float x, float y, float z) {
        if (hasLast && now - lastUpdateTime < UPDATE_INTERVAL) {
            return;
        }
        float delta = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
        boolean shaken = hasLast && delta > SHAKE_THRESHOLD;
        lastUpdateTime = now;
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
        if (shaken && onShakeListener != null) {
            onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
