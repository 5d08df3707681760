/*
 * Singleton stopwatch that counts elapsed seconds and sends a formatted time string to registered
 * listeners. startRecording schedules a java.util.Timer whose background task only posts this
 * Runnable to a main-looper handler. As a result the counter increment, the formatting and every
 * listener call run on the main thread. stopRecording resets the count and text and cancels both
 * the timer and any tick already posted.
 */
package com.baidu.hi.hpOfficeScreen.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingTimer implements Runnable {
    private static volatile RecordingTimer instance = null;
    private boolean running;
    private List<TimeListener> listeners = new ArrayList<TimeListener>();
    private String elapsedText = "00:00";
    private Timer timer;
    private int seconds;
    private Handler handler;

    public static RecordingTimer getInstance() {
        if (instance == null) {
            synchronized (RecordingTimer.class) {
                if (instance == null) {
                    instance = new RecordingTimer();
                }
            }
        }
        return instance;
    }

    private RecordingTimer() {
        // The handler is bound to the main looper, so ticks reach listeners on the UI thread
        // whichever thread starts recording.
        handler = new Handler(Looper.getMainLooper());
    }

    public void addListener(TimeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TimeListener listener) {
        listeners.remove(listener);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean startRecording() {
        Log.d("TimeLogic", "---startRecordingTime---");
        // A call made while already running returns false and keeps the existing timer and count.
        if (!running) {
            running = true;
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(RecordingTimer.this);
                }
            };

            // The first tick comes one second after start, so listeners first see 00:01, not
            // 00:00.
            timer.schedule(timerTask, 1000, 1000);
            return true;
        }
        return false;
    }

    public void stopRecording() {
        Log.d("TimeLogic", "---stopRecordingTime---");
        running = false;
        elapsedText = "00:00";
        seconds = 0;
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Elapsed seconds are formatted as a time of day starting at midnight
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls seconds past 59 into minutes and hours, so a count of 75 gives 00:01:15.
        calendar.set(2000, 1, 1, 0, 0, ++seconds);
        Date date = calendar.getTime();

        // From 3599 seconds on, the text includes hours: 3599 shows 00:59:59 and 3600 shows
        // 01:00:00, while 3598 still shows 59:58.
        if (seconds >= 60 * 60 - 1) {
            SimpleDateFormat hms2 = new SimpleDateFormat("HH:mm:ss");
            elapsedText = hms2.format(date);
        } else {
            SimpleDateFormat hms = new SimpleDateFormat("mm:ss");
            elapsedText = hms.format(date);
        }

        notifyTick(elapsedText);
    }

    public void notifyTick(String elapsedText) {
        for (TimeListener listener : listeners) {
            listener.onTimeChanged(elapsedText);
        }
    }

    public interface TimeListener {
        void onTimeChanged(String elapsed);
    }
}
