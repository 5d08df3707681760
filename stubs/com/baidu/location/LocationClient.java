// Stand-in for com.baidu.location.LocationClient, the maker's location SDK. With no location
// service of its own, it answers start() and requestLocation() from Android's LocationManager:
// the newest last-known fix of its providers goes to every registered listener. Without one, the
// listeners hear nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final List<BDAbstractLocationListener> abstractListeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !abstractListeners.contains(listener)) {
            abstractListeners.add(listener);
        }
    }

    public synchronized void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public synchronized void unRegisterLocationListener(BDAbstractLocationListener listener) {
        abstractListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option == null ? new LocationClientOption() : option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    /**
     * Gives one fix at most, since the scan span is never read, so no repeated fixes follow as
     * they do in the real SDK.
     */
    public void start() {
        started = true;
        requestLocation();
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public String getVersion() {
        return "stand-in";
    }

    /** Delivers the newest last-known fix; 1 when there was none to deliver, 0 when delivered. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        // Answers at once on the caller's thread from Android's newest last-known fix, however old
        // it is, where the real SDK locates through its own service and calls back later.
        BDLocation fix = lastKnown();
        if (fix == null) {
            return 1;
        }
        List<BDLocationListener> plain;
        List<BDAbstractLocationListener> abstracts;
        synchronized (this) {
            plain = new ArrayList<>(listeners);
            abstracts = new ArrayList<>(abstractListeners);
        }
        for (BDLocationListener l : plain) {
            l.onReceiveLocation(fix);
        }
        for (BDAbstractLocationListener l : abstracts) {
            l.onReceiveLocation(fix);
        }
        return 0;
    }

    private BDLocation lastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        if (best == null) {
            return null;
        }
        BDLocation fix = new BDLocation();
        fix.setLocType(LocationManager.GPS_PROVIDER.equals(best.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        fix.setLatitude(best.getLatitude());
        fix.setLongitude(best.getLongitude());
        fix.setRadius(best.getAccuracy());
        fix.setDirection(best.getBearing());
        fix.setSpeed(best.getSpeed());
        // Only labels the fix: Android's WGS84 coordinates pass through unconverted, while the
        // real SDK returns them in the requested type.
        fix.setCoorType(option.getCoorType());
        fix.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(best.getTime())));
        return fix;
    }
}
