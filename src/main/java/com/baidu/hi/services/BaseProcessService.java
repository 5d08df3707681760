/*
 * Base for services that clients reach by binding and sending Messages: onBind returns the binder
 * of the Messenger that each subclass supplies through getMessenger.
 */
package com.baidu.hi.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class BaseProcessService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return getMessenger().getBinder();
    }

    @NonNull
    protected abstract Messenger getMessenger();
}
