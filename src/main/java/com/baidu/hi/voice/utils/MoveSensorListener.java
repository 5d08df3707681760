/*
 * Watches the accelerometer and, at most every 100 ms, tells a listener whether the device is
 * moving by comparing each reading with the last accepted one. startListening registers with the
 * system sensor service and stopListening unregisters; readings arrive only between the two calls.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MoveSensorListener implements SensorEventListener {

    private final Context mContext;
    private SensorManager sensorManager;
    private Sensor sensor;
    private MoveStatusListener moveStatusListener;

    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastUpdateTime;

    public MoveSensorListener(Context context){
        mContext = context;
    }

    public void setMoveStatusListener(MoveStatusListener listener) {
        moveStatusListener = listener;
    }

    public void startListening() {
        sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // Without a sensor service or an accelerometer nothing is registered, and the listener is
        // never called.
        if (sensor != null && sensorManager != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopListening() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public interface MoveStatusListener{
        public void notifyMoveStatus(boolean moving);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        long timeInterval = currentTime - lastUpdateTime;
        // lastUpdateTime starts at 0, so the first reading passes with a huge interval and a speed
        // near zero.
        if (timeInterval< 100) {
            return;
        }
        lastUpdateTime = currentTime;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;

        // A change of 0.5 over 200 ms gives 0.5 / 200 * 10000 = 25, at least 10, so moving; 0.1
        // over 200 ms gives 5, not moving.
        double moveSpeed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
                / timeInterval * 10000;

        if (moveStatusListener!=null){
            // The listener hears every accepted reading, not only switches between moving and
            // still.
            if(moveSpeed >= 10){
                moveStatusListener.notifyMoveStatus(true);
            }else {
                moveStatusListener.notifyMoveStatus(false);
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
