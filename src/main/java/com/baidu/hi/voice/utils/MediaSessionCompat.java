/*
 * Delivers headset and media-button presses to app callbacks on old and new SDK levels. A static
 * implementation, chosen once by SDK level, is shared by all instances. Below Lollipop it
 * registers the manifest receiver with AudioManager; from Lollipop it opens a MediaSession whose
 * button events are fed into that same receiver. Constructing an instance starts the shared
 * implementation with its callback, and release must follow to unregister it. MediaButtonReceiver
 * keeps a static set of callbacks and turns key-down events into onPlayPause, onPlay or onPause
 * calls.
 */
package com.baidu.hi.voice.utils;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.baidu.hi.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * MediaSession for Android L
 *
 */
public class MediaSessionCompat {

    /**
     * One implementation for the whole process, so creating a second MediaSessionCompat restarts
     * it and replaces the first one's callback.
     */
    private static MediaSessionImpl sessionImpl;

    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sessionImpl = new LegacySessionImpl();
        } else {
            sessionImpl = new LollipopSessionImpl();
        }
    }

    /**
     * Starting happens in the constructor, so an instance is live as soon as it exists.
     */
    public MediaSessionCompat(Context context, MediaControlCallback listener) {
        sessionImpl.start(context, listener);
    }

    public void release() {
        LogUtil.d("MediaSessionCompat", "release");
        sessionImpl.release();
    }

    public interface MediaControlCallback {
        void onPlay();

        void onPause();

        void onPlayPause();
    }

    interface MediaSessionImpl {
        void start(Context context, MediaControlCallback listener);

        void release();
    }

    static class LegacySessionImpl extends BaseSessionImpl {

        private AudioManager audioManager;
        private ComponentName componentName;

        @Override
        public void start(Context context, MediaControlCallback listener) {
            super.start(context, listener);

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // The component names MediaButtonReceiver in this app's package, which is why that
                // receiver has to be declared in the manifest for button broadcasts to reach it.
                componentName = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
                audioManager.registerMediaButtonEventReceiver(componentName);
            }
        }

        @Override
        public void release() {
            // Both stay null when the audio service was unavailable at start, and then there is
            // nothing to unregister.
            if (audioManager != null && componentName != null) {
                audioManager.unregisterMediaButtonEventReceiver(componentName);
            }
            super.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static class LollipopSessionImpl extends BaseSessionImpl {

        private MediaSession mediaSession;

        @Override
        public void start(Context context, MediaControlCallback listener) {
            super.start(context, listener);

            mediaSession = new MediaSession(context, "MediaSessionCompat");
            // These flags ask the system to send media buttons and transport controls to this
            // session.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(@NonNull Intent mediaButtonIntent) {
                    // Passing the event to MediaButtonReceiver gives both SDK paths the same key
                    // handling; returning true marks it as consumed.
                    new MediaButtonReceiver().onReceive(context, mediaButtonIntent);
                    return true;
                }
            }, new Handler(Looper.getMainLooper()));
            if (!mediaSession.isActive()) {
                mediaSession.setActive(true);
            }
        }

        @Override
        public void release() {
            // The callback is cleared first so no button event arrives while the session is being
            // shut down.
            mediaSession.setCallback(null);
            mediaSession.setActive(false);
            mediaSession.release();
            super.release();
        }
    }

    private static abstract class BaseSessionImpl implements MediaSessionImpl {

        /**
         * The callback currently registered with MediaButtonReceiver; null before start and after
         * release.
         */
        protected MediaControlCallback listener;

        @CallSuper
        @Override
        public void start(Context context, MediaControlCallback listener) {
            // The impl is shared: a session opened again replaces the listener it registered
            // before, so that one press reaches one listener.
            MediaButtonReceiver.removeListener(this.listener);
            this.listener = listener;
            MediaButtonReceiver.addListener(this.listener);
        }

        @CallSuper
        @Override
        public void release() {
            // Subclasses call this after undoing their own system registration.
            MediaButtonReceiver.removeListener(listener);
            listener = null;
        }
    }

    /**
     * MUST add MediaButtonReceiver to AndroidManifest.xml
     *
     */
    public static class MediaButtonReceiver extends BroadcastReceiver {

        /**
         * Static so the receiver the system creates and the ones created per Lollipop event reach
         * the same callbacks; a HashSet drops duplicates and gives no call order.
         */
        private static final Set<MediaControlCallback> listeners = new HashSet<>();

        public static void addListener(MediaControlCallback listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        public static void removeListener(MediaControlCallback listener) {
            if (listener != null) {
                listeners.remove(listener);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Broadcasts without a key event are ignored.
            if (event == null) {
                return;
            }

            // Only key-down counts, so one press produces one callback rather than one for down
            // and another for up.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            int keycode = event.getKeyCode();

            LogUtil.d("MediaSessionCompat", "keycode:" + keycode);

            switch (keycode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The headset hook button is handled the same as play/pause.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    for (MediaControlCallback listener : listeners) {
                        listener.onPlayPause();
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    for (MediaControlCallback listener : listeners) {
                        listener.onPlay();
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    for (MediaControlCallback listener : listeners) {
                        listener.onPause();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
