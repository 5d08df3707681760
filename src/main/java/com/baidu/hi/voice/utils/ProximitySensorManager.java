/*
 * Turns proximity sensor readings into one near/far flag and passes it to a set of listeners. The
 * platform sensor is registered only when the first listener is added and unregistered when the
 * last one is removed, which also resets the flag to false. Each accepted sensor event recomputes
 * the shared flag and notifies every listener. A listener added while the flag is already true
 * gets an immediate true callback. Adding and removing are synchronized on this object.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.baidu.hi.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

public class ProximitySensorManager {

    private final Context mContext;
    private final Set<NearbyListener> listeners = new HashSet<>();
    /**
     * Last computed state, shared by sensor callbacks and addListener; it starts false and returns
     * to false when the listener set becomes empty.
     */
    boolean nearby;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events with a zero timestamp are ignored, so neither the flag nor the listeners
            // change for them.
            if (event.timestamp != 0) {
                nearby = isNearby(event);
                notifyListeners();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Listener registered through
     * {@link ProximitySensorManager#addListener(NearbyListener)}.
     */
    public interface NearbyListener {
        /** Called with whether an object is near the proximity sensor. */
        public void onNearby(boolean nearby);
    }

    public ProximitySensorManager(Context context, CallAudioState callAudioState) {
        mContext = context;
    }

    /**
     * Compares the reading with the sensor's range capped at 4.001. With max range 5.0 the cap
     * gives 4.001, so 3.0 is near and 5.0 is far. With max range 1.0 the limit stays 1.0, so 0.0
     * is near and 1.0 is far.
     */
    Boolean isNearby(SensorEvent event) {
        float distance = event.values[0];
        float maxDistance = event.sensor.getMaximumRange();
        LogUtil.voip("ProximitySensor", "Proximity sensor report [" + distance +
                "] , for max range [" + maxDistance + "]");

        // Readings below the sensor's max range, capped at 4.001f, count as near.
        maxDistance = (maxDistance > 4.001f) ? 4.001f : maxDistance;

        return distance < maxDistance;
    }

    private void notifyListener(final NearbyListener listener, final boolean nearby) {
        listener.onNearby(nearby);
    }

    void notifyListeners() {
        // Copied once so that every listener in this pass receives the same value.
        final boolean nearby = this.nearby;
        for (NearbyListener listener : listeners) {
            notifyListener(listener, nearby);
        }
    }

    public synchronized void addListener(NearbyListener listener) {
        // Adding the same listener again only logs; it sends no callback and does not register the
        // sensor twice.
        if (listeners.contains(listener)) {
            LogUtil.voip("ProximitySensor", "proximity sensor already active for this");
            return;
        }

        // Only the first listener registers the sensor. If there is no sensor service or no
        // proximity sensor, the listener is still stored but gets no sensor-driven updates.
        if (listeners.isEmpty()) {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (sensor != null) {
                    sensorManager.registerListener(sensorListener, sensor,
                            SensorManager.SENSOR_DELAY_UI);
                    LogUtil.voip("ProximitySensor", "Proximity sensor detected, registering");
                }
            }
        } else if (nearby) {
            notifyListener(listener, true);
        }
        listeners.add(listener);
    }

    public synchronized void removeListener(NearbyListener listener) {
        removeListenerSilently(listener, false);
    }

    /**
     * Removes the listener and, when needsCallback is false, sends it a final false. This also
     * happens when the listener was not in the set. removeListener always takes that path.
     */
    public synchronized void removeListenerSilently(NearbyListener listener,boolean needsCallback) {
        listeners.remove(listener);
        if(!needsCallback){
            notifyListener(listener, false);
        }

        // Once the set is empty the sensor is unregistered and the flag is cleared, so the next
        // first listener starts from far.
        if (listeners.isEmpty()) {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
            nearby = false;
        }
    }
}
