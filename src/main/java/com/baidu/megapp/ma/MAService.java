package com.baidu.megapp.ma;

import android.content.Intent;
import android.os.IBinder;

/**
 * Base of a plugin's services, run inside a host proxy service.
 */
public abstract class MAService {

    /**
     * The binder the host proxy service hands to a client that binds to this service, or null
     * when it can't be bound.
     */
    public abstract IBinder onBind(Intent intent);

    /**
     * A start command the host proxy service received for this service (startService); answers
     * as Service.onStartCommand does, by default START_STICKY.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return android.app.Service.START_STICKY;
    }
}
