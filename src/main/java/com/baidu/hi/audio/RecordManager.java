/*
 * Records microphone audio to a file while streaming each encoded chunk to a DataListener and
 * reporting volume, results and completion to the other listeners. AudioMessage.FORMAT picks the
 * path in start(). For ".amr", a dedicated thread runs an AudioRecord and AmrCoder loop. For any
 * other format, a thread-pool task drives a VoicePresenter recognizer whose PCM packets a Timer
 * batches into BV-encoded packets. A third path, run through two Handlers, records raw PCM through
 * the native AudioMessage term. The paths share the filePath, the recording, cancelled and
 * keepRecording flags, and a completeListener that is cleared once it has fired, so callers set it
 * again before each recording.
 */
package com.baidu.hi.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.WorkerThread;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.presenter.VoicePresenter;
import com.baidu.hi.utils.AmrCoder;
import com.baidu.hi.utils.BVCoderUtils;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voiceinput.VoiceEventListenerAdapter;
import com.baidu.hi.voiceinput.VoiceResultHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 录音机，采集音频数据并保存为文件
 */
public class RecordManager {

    /**
     * Minimum AudioRecord buffer for 8 kHz mono 16-bit PCM. The AMR thread rounds this shared
     * static value up in place before each recording.
     */
    static int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
    /**
     * The one shared instance, created lazily by getInstance().
     */
    private static volatile RecordManager instance = null;
    ResultListener resultListener;
    CompleteListener completeListener;
    private DataListener dataListener;

    /**
     * Output file for every path. The BV path also writes raw PCM to a sibling file with ".pcm"
     * appended.
     */
    String filePath = Environment.getExternalStorageDirectory().getPath() + "/RecordedWaveFileJ.wav";
    /**
     * Polled by the AMR loop, the packet callbacks and onAudioData. stopRecord() and cancel()
     * clear it to end a recording.
     */
    boolean recording = false;
    boolean cancelled = false;
    /**
     * Becomes the isContinue value of the finishing DataListener call. stopRecord(isContinue) sets
     * it and cancel() clears it.
     */
    boolean keepRecording = true;
    private Thread thread;
    Timer recordTimer;
    private final int channelCount = 2;
    /**
     * Volume accumulators for the AudioMessage packet path. The AMR loop declares its own locals
     * of the same names, so it leaves these fields untouched.
     */
    int frameCount = 0;
    double sampleSum = 0;
    long energySum = 0;
    /**
     * Next packet number given to DataListener. Header and start markers are sent with -1 instead.
     */
    long packetIndex = 0;
    /**
     * Lets only one of the two stop routes in handleStopMessage close pcmStream and send the
     * finishing packet. Only the non-AMR branch of start() sets it back to true.
     */
    final AtomicBoolean isOpen = new AtomicBoolean(true);

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the instance, so the
     * first getInstance() call must come from a thread that has one.
     */
    private final Handler recordHandler = new RecordHandler(this);
    private final Handler stopHandler = new StopHandler(this);

    /**
     * Takes the lock on every call, not only the first, so the constructor runs at most once.
     */
    public static RecordManager getInstance() {
        synchronized (MessageLogic.class) {
            if (instance == null) {
                instance = new RecordManager();
            }
        }
        return instance;
    }

    private RecordManager() {}

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    public void setCompleteListener(CompleteListener listener) {
        this.completeListener = listener;
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Central fan-out for encoded data. Each path calls it for its header or start marker, for
     * every packet, and once with isFinish true.
     */
    void notifyData(String filePath, byte[] data, long packetIndex, boolean isFinish, boolean isContinue) {
        if (dataListener != null) {
            dataListener.onData(filePath, data, packetIndex, isFinish, isContinue);
        }
    }

    /**
     * AMR recording body, run on the thread created by start(). It loops read, encode, write and
     * notify until recording is cleared, then closes the file and sends the last encoded chunk as
     * the finishing packet.
     */
    private final Runnable runnable = new Runnable() {
        public void run() {
            LogUtil.d("RecordManager", "thread -------- 1");
            // 录音的buffer大小向上取整为320字节的整数倍
            bufferSize = (bufferSize % 320 == 0 ? bufferSize / 320 : bufferSize / 320 + 1) * 320;

            // The rounding above changes the static value, so later runs keep the rounded size.
            // For example, a minimum of 1000 bytes gives 1000 / 320 = 3 remainder 40, so the size
            // becomes 4 * 320 = 1280. The flags are then reset for this session.
            recording = true;
            cancelled = false;
            keepRecording = true;
            packetIndex = 0;

            // The recorder uses the rounded bufferSize, and the read buffer below has the same
            // length.
            AudioRecord recorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);

            byte[] audioData = new byte[bufferSize];
            // Removes the previous recording so the new stream starts from an empty file.
            File file = new File(filePath);
            if (file.exists()) {
                if (!file.delete()) {
                    LogUtil.e("RecordManager", "delete file failed:" + file.getName());
                }
            }

            LogUtil.d("RecordManager", "thread -------- 2");
            // The encoder is initialised before the try block. Both the normal exit and the
            // failure exit (the inner finally) call encodeExit once.
            AmrCoder amr = AmrCoder.getInstance();
            amr.encodeInit();

            FileOutputStream amrStream = null;
            byte[] ps = null;
            try {
                FileUtil.ensureFileExists(filePath);
                amrStream = new FileOutputStream(filePath);
                // write amr header
                String header = "#!AMR" + '\n';
                byte[] hb = header.getBytes();
                amrStream.write(hb);
                // The AMR header goes to the listener with index -1, before any numbered packet.
                notifyData(filePath, hb, -1, false, true);

                recorder.startRecording(); // 开始录音

                // These locals shadow the fields of the same names, so this loop's volume math
                // stays separate from the handler path.
                int frameCount = 0;
                double sampleSumq = 0;
                long energySum = 0;
                while (true) {
                    // A read of zero or less skips the whole body, including the recording check,
                    // and the loop tries again.
                    int audioRead = recorder.read(audioData, 0, audioData.length); // 获取录音数据
                    if (audioRead > 0) {
                        LogUtil.d("RecordManager", "thread -------- 3");
                        // Only the bytes actually read are encoded, not the whole buffer.
                        byte[] pcmData = Arrays.copyOfRange(audioData, 0, audioRead);
                        ps = amr.encode(pcmData);
                        amrStream.write(ps, 0, ps.length);
                        // The chunk just read is still encoded and written to the file before the
                        // stop check. Its encoded bytes stay in ps and go out as the finishing
                        // packet after the loop.
                        if (!recording) {
                            LogUtil.d("RecordManager", "thread -------- 5");
                            // Setting recorder to null tells the finally block that the recorder
                            // is already released.
                            recorder.stop();
                            recorder.release();
                            recorder = null;
                            break;
                        } else {
                            LogUtil.d("RecordManager", "thread -------- 4");
                            notifyData(filePath, ps, packetIndex++, false, true);
                            // calculate volume
                            for (int i = 0; i < audioRead; i++) {
                                // Squares individual bytes rather than 16-bit samples, and the
                                // divisor below counts bytes too.
                                energySum += pcmData[i] * pcmData[i]; // 取平方
                            }
                            frameCount++;
                            sampleSumq += audioRead;

                            if (frameCount == 2 || !recording) {
                                // A level is computed every second read. E.g. energySum 2,000,000
                                // over two reads of 640 bytes gives 10 * log10(1562.5), about
                                // 31.9. Zero energy gives negative infinity.
                                final float volume = (float) (10.0 * Math.log10((double) energySum / sampleSumq));
                                if (resultListener != null) {
                                    // Volume is posted to the main thread. The BV and packet paths
                                    // call onVolume directly on their callback thread.
                                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            resultListener.onVolume(volume);
                                        }
                                    });
                                }
                                // All three accumulators restart, so each level covers only the
                                // last two reads.
                                frameCount = 0;
                                energySum = 0;
                                sampleSumq = 0;
                            }
                        }
                    }
                    amrStream.flush();
                }

                amr.encodeExit();
                try {
                    amrStream.flush();
                    amrStream.close();
                    amrStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                LogUtil.d("RecordManager", "thread -------- 6");
                // ps is the chunk read in the final loop pass. It is sent with the current
                // packetIndex, isFinish true, and keepRecording as isContinue. If no read ever
                // returned data, ps is still null here.
                notifyData(filePath, ps, packetIndex, true, keepRecording);
                LogUtil.d("RecordManager", "thread -------- 7");
                // Reports the outcome, cancelled included, then clears the listener so the finally
                // block does not report again.
                if (completeListener != null) {
                    completeListener.onComplete(filePath, cancelled);
                    completeListener = null;
                }
                LogUtil.d("RecordManager", "thread -------- 8");
                // After a normal exit, the finally block finds the recorder, completeListener and
                // amrStream all null and does nothing more.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                LogUtil.d("RecordManager", "thread -------- 9");
                // A non-null recorder here means the loop did not finish normally, so the recorder
                // is stopped and released, and the encoder is shut down even if stopping throws.
                if (recorder != null) {
                    try {
                        recorder.stop();
                        recorder.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        amr.encodeExit();
                    }
                }
                LogUtil.d("RecordManager", "thread -------- 10");
                // On the failure route this is the only completion report, and it passes the
                // current cancelled flag.
                if (completeListener != null) {
                    completeListener.onComplete(filePath, cancelled);
                    completeListener = null;
                }
                LogUtil.d("RecordManager", "thread -------- 11");
                if (amrStream != null) {
                    try {
                        amrStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            LogUtil.d("RecordManager", "thread -------- 12");
        }
    };

    FileOutputStream pcmStream;

    /**
     * Holds the manager weakly, so a queued message does not keep it alive. Messages arriving
     * after it is collected are ignored.
     */
    private static class RecordHandler extends Handler {
        private final WeakReference<RecordManager> recordManager;

        RecordHandler(RecordManager recordManager) {
            this.recordManager = new WeakReference<>(recordManager);
        }

        @Override
        public void handleMessage(Message msg) {
            // Forwards to handleRecordMessage only while the manager is still reachable.
            RecordManager manager = recordManager.get();
            if (manager != null) {
                super.handleMessage(msg);
                manager.handleRecordMessage(msg);
            }
        }
    }

    private static class StopHandler extends Handler {
        private final WeakReference<RecordManager> recordManager;

        StopHandler(RecordManager recordManager) {
            this.recordManager = new WeakReference<>(recordManager);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordManager manager = recordManager.get();
            if (manager != null) {
                super.handleMessage(msg);
                manager.handleStopMessage(msg);
            }
        }
    }

    /**
     * Starts a raw-PCM recording through the native AudioMessage term. Each packet is written to
     * filePath, forwarded to DataListener and added to the volume math. If creating the term or
     * opening the device fails, the method returns without writing a file or calling any listener.
     */
    void handleRecordMessage(Message msg) {
        AudioMessage.getInstance().SetJniEnvForCallBack();
        LogUtil.d("RecordManager", "recordHandler -------- 1");
        packetIndex = 0;
        energySum = 0;
        sampleSum = 0;
        frameCount = 0;
        // The audio term must exist before the processing options and device open below are
        // applied to it.
        boolean result = AudioMessage.CreateAudioTerm();
        if (result) {
            LogUtil.d("RecordManager", "recordHandler -------- 2");
            AudioMessage.EnableAPMAudioTerm(true);
            AudioMessage.EnableNSinAPMAudioTerm(true);
            AudioMessage.EnableHPFinAPMAudioTerm(true);
            AudioMessage.SetSndAudioTypeAudioTerm(3);
            int inputDevice;
            // The device arguments depend on the platform level: Lollipop and later pass (16000,
            // 1), older releases pass (0, 0).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                inputDevice = 16000;
                result = AudioMessage.OpenDeviceAudioTerm(inputDevice, 1);
            } else {
                inputDevice = 0;
                result = AudioMessage.OpenDeviceAudioTerm(inputDevice, inputDevice);
            }
            LogUtil.d("RecordManager", "recordHandler -------- 4");
            if (result) {
                try {
                    LogUtil.d("RecordManager", "recordHandler -------- 5");
                    // The same delete-then-recreate step as the AMR path, so packets append to a
                    // fresh file.
                    File file = new File(filePath);
                    if (file.exists()) {
                        if (!file.delete()) {
                            LogUtil.e("RecordManager", "delete file failed:" + file.getName());
                        }
                    }
                    LogUtil.d("RecordManager", "recordHandler -------- 6");
                    FileUtil.ensureFileExists(filePath);
                    pcmStream = new FileOutputStream(filePath);
                    // An empty packet with index -1 marks the start of the stream for
                    // DataListener.
                    notifyData(filePath, new byte[0], -1, false, true);
                    AudioMessage.setAudioRecordHandler(new AudioMessage.AudioRecordListener() {
                        @Override
                        public void onPacket(byte[] d, int bufferSize) {
                            // Packets with a non-positive size are ignored entirely, with no file
                            // write, notification or volume update.
                            if (bufferSize > 0) {
                                LogUtil.d("RecordManager", "recordHandler -------- 7");
                                try {
                                    if (pcmStream != null) {
                                        pcmStream.write(d, 0, bufferSize);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Every packet is forwarded and numbered, even if the file write
                                // above failed.
                                notifyData(filePath, d, packetIndex++, false, true);
                                // calculate volume
                                for (int i = 0; i < bufferSize; i++) {
                                    energySum += d[i] * d[i]; // 取平方
                                }
                                frameCount++;
                                sampleSum += bufferSize;
                                if (frameCount == 2 || !recording) {
                                    // The long energySum is divided by the double sampleSum, so
                                    // the quotient is fractional before sqrt. For example, energy
                                    // 40960 over two 320-byte packets gives 40960 / 640 = 64, and
                                    // the level is 8.
                                    long volume = (long) Math.sqrt(energySum / sampleSum);
                                    if (resultListener != null) {
                                        resultListener.onVolume((int) volume);
                                    }
                                    frameCount = 0;
                                    sampleSum = 0;
                                    energySum = 0;
                                }
                            }
                        }
                    });
                    // Capture begins only after the packet listener is registered, so no early
                    // packet arrives without a handler.
                    AudioMessage.OpenAudioInAudioTerm();
                    LogUtil.d("RecordManager", "recordHandler -------- 8");
                } catch (Exception e) {
                    LogUtil.d("RecordManager", "recordHandler -------- 9 Exception");
                    e.printStackTrace();
                }
            }
        } // if(result)
    }

    /**
     * Stops the AudioMessage recording. A message with arg1 equal to 1 marks the stop as
     * continuing, and that flag is passed to the finishing DataListener call.
     */
    void handleStopMessage(Message msg) {
        boolean continueFlag = false;
        // A null message or any other arg1 value counts as a plain, non-continuing stop.
        if (msg != null && msg.arg1 == 1) {
            continueFlag = true;
        }
        LogUtil.d("RecordManager", "stopRecordHandler -------- 1");
        final boolean isContinue = continueFlag;
        try {
            // The native stop callback and the direct close below both try to finish the file. The
            // compareAndSet on isOpen lets only the first one flush, close and send the final
            // packet.
            AudioMessage.setAudioRecordStopHandler(new AudioMessage.AudioRecordStopListener() {
                @Override
                public void onStop() {
                    LogUtil.d("RecordManager", "stopRecordHandler -------- 2 onStop out");
                    if (isOpen.compareAndSet(true, false)) {
                        LogUtil.d("RecordManager", "stopRecordHandler -------- 3 onStop in");

                        // 释放要在下面这个句子之前
                        if (pcmStream != null) {
                            // The stream is flushed and closed before the finishing notification,
                            // so the file already holds every packet when listeners learn it is
                            // complete.
                            try {
                                pcmStream.flush();
                                pcmStream.close();
                                pcmStream = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // The finishing packet is empty but still takes the next index.
                        notifyData(filePath, new byte[0], packetIndex++, true, isContinue);
                    }
                }
            });
            // The direct route, for when the native stop callback has not run yet.
            if (isOpen.compareAndSet(true, false)) {
                LogUtil.d("RecordManager", "stopRecordHandler -------- 4 close");

                // 释放要在下面这个句子之前
                if (pcmStream != null) {
                    try {
                        pcmStream.flush();
                        pcmStream.close();
                        pcmStream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                notifyData(filePath, new byte[0], packetIndex++, true, continueFlag);
            }

            LogUtil.d("RecordManager", "stopRecordHandler -------- 5");
            // The device is closed and the term released after the final packet has been sent. An
            // exception here is only logged, and the completion callback below still runs.
            AudioMessage.CloseDeviceAudioTerm();
            AudioMessage.ReleaseAudioTerm();
        } catch (Exception e) {
            LogUtil.d("RecordManager", "stopRecordHandler -------- 6 exception");
        }

        // Always runs after the stop attempt, whether or not the native calls threw.
        if (completeListener != null) {
            LogUtil.d("RecordManager", "stopRecordHandler -------- 7 recordCompleteListener");
            LogUtil.i("RecordManager", "......isCancel start 4 = "+cancelled);
            completeListener.onComplete(filePath, cancelled);
            completeListener = null;
        }
    }


    // ---------------------------------add bv compress--------------------------
    FileOutputStream pcmOutput = null;
    /**
     * BV output stream for the current session. Writes are skipped while it is null.
     */
    FileOutputStream bvOutput = null;
    /**
     * Guards bufferList between the recognizer's audio callback, which adds to it, and
     * encodeBuffer, which drains it.
     */
    final Object lock = new Object();

    /**
     * Sets up one BV session: fresh output files, a batching Timer, and a recognizer listener
     * whose callbacks feed audio, results and errors back here. The session ends in onAsrExit.
     */
    @WorkerThread
    synchronized void startBvRecording() {
        // Returns early when stopRecord() or cancel() ran before this pool task got to execute.
        if (!recording || cancelled) {
            return;
        }

        // The BV stream goes to filePath and the raw PCM goes to filePath plus ".pcm". Both are
        // deleted and recreated empty.
        File bvFile = new File(filePath);
        File pcmFile = new File(filePath + ".pcm");
        FileUtil.deleteRecursively(bvFile, false);
        FileUtil.deleteRecursively(pcmFile, false);
        FileUtil.ensureFileExists(bvFile.getAbsolutePath());
        FileUtil.ensureFileExists(pcmFile.getAbsolutePath());

        try {
            pcmOutput = new FileOutputStream(pcmFile);
            bvOutput = new FileOutputStream(bvFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        VoicePresenter presenter = VoicePresenter.getInstance(HiApplication.context);
        // Per-session state captured by the callbacks below. Each call gets new objects, so an
        // earlier session's callbacks do not share these counters.
        AtomicInteger packetCount = new AtomicInteger(0);
        AtomicBoolean isFirstCallCancel = new AtomicBoolean(true);
        AtomicBoolean isFirstCallStop = new AtomicBoolean(true);
        AtomicBoolean timerStopped = new AtomicBoolean(false);
        BVCoderUtils.initialize();
        List<byte[]> bufferList = new ArrayList<>(20);
        // Only one batching timer runs at a time. Any earlier one is cancelled before the new one
        // is scheduled.
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        recordTimer = new Timer();
        // The first batch is encoded 800 ms after start, then one batch each second.
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // timerStopped doubles as a monitor. Once onAsrExit sets it under this lock, any
                // timer run already in progress has finished and no later run encodes, so the
                // final batch is encoded exactly once.
                synchronized (timerStopped) {
                    if (!timerStopped.get()) {
                        encodeBuffer(bufferList, packetCount);
                    }
                }
            }
        }, 800, 1000);
        // Maps recognizer events onto this manager's listeners and drives the end of the session.
        presenter.setListener(new VoiceResultHandler(new VoiceEventListenerAdapter() {
            @Override
            public void onPartialResult(CharSequence text) {
                super.onPartialResult(text);
                if (resultListener != null) {
                    resultListener.onPartialResult(text);
                }
            }

            @Override
            public void onFinalResult(CharSequence finalText, String voiceData) {
                super.onFinalResult(finalText, voiceData);
                if (resultListener != null) {
                    resultListener.onResult(finalText);
                }
            }

            @Override
            public void onAsrFinishSuccess() {
                super.onAsrFinishSuccess();
                if (resultListener != null) {
                    resultListener.onVoiceEnd();
                }
                // The recognizer's success produces an empty marker with index -1 for the BV file,
                // not a finishing packet.
                notifyData(bvFile.getAbsolutePath(), new byte[0], -1, false, true);
            }

            @Override
            public void onAsrExit() {
                super.onAsrExit();
                // Teardown runs on a pool thread. It stops the timer, encodes whatever audio is
                // left, closes both files, then sends the finishing packet and the completion
                // callback.
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        if (recordTimer != null) {
                            recordTimer.cancel();
                        }
                        synchronized (timerStopped) {
                            timerStopped.set(true);
                        }
                        encodeBuffer(bufferList, packetCount);
                        try {
                            if (pcmOutput != null) {
                                pcmOutput.flush();
                                pcmOutput.close();
                            }
                            if (bvOutput != null) {
                                bvOutput.flush();
                                bvOutput.close();
                            }
                        } catch (IOException e) {
                            LogUtil.e("RecordManager", e.getMessage(), e);
                        }

                        // A cancelled session gets no finishing DataListener call, only the
                        // completion callback with cancelled true. packetCount at this point is
                        // the index after the last packet sent.
                        if (!cancelled) {
                            notifyData(filePath, new byte[0], packetCount.get(), true, keepRecording);
                        }

                        if (completeListener != null) {
                            completeListener.onComplete(filePath, cancelled);
                            completeListener = null;
                        }

                        // The coder is released last, after the final encodeBuffer call has used
                        // it.
                        BVCoderUtils.release();
                    }
                });
            }

            @Override
            public void onReady() {
                super.onReady();
                // If the user stopped, but did not cancel, before the recognizer became ready, the
                // recognizer is cancelled as soon as it is ready.
                if (!cancelled && !recording) {
                    presenter.cancel();
                    LogUtil.w("RecordManager", "system cancelVoice");
                }
            }

            @Override
            public void onAsrFinishError(int errorCode, String errorMsg) {
                // The recording flags are cleared before the toast is chosen.
                stopRecord(false);
                super.onAsrFinishError(errorCode, errorMsg);
                // Only the first digit of the code picks the message. For example, 3101 gives "3",
                // "recording not available"; codes starting with 1 or 2 give the network hint, 9
                // means permission denied, and any other digit gives the generic service error.
                String errorCodeHead = String.valueOf(errorCode).substring(0, 1);
                int errorRes;
                switch (Integer.parseInt(errorCodeHead)) {
                    case 9: {
                        errorRes = R.string.audio_record_permission_deny;
                        break;
                    }
                    case 3: {
                        errorRes = R.string.audio_recording_not_available;
                        break;
                    }
                    case 1: case 2: {
                        errorRes = R.string.audio_network_hint;
                        break;
                    }
                    default: {
                        errorRes = R.string.audio_service_exception;
                    }
                }
                CommonUtils.showCustomToastShortRes(errorRes);
            }

            @Override
            public void onAudioData(byte[] packetData) {
                if (packetData != null && packetData.length != 0) {
                    // A cancel or stop is handed to the recognizer from inside the audio callback.
                    // The getAndSet calls make each request fire once per session, even though
                    // packets keep arriving.
                    if (cancelled && isFirstCallCancel.getAndSet(false)) {
                        presenter.cancel();
                        LogUtil.w("RecordManager", "user cancelVoice");
                    } else if (!recording && isFirstCallStop.getAndSet(false)) {
                        presenter.stop();
                        LogUtil.w("RecordManager", "user stopVoice");
                    }

                    // Packets are only queued here. The timer or onAsrExit encodes them later in
                    // batches.
                    synchronized (lock) {
                        bufferList.add(packetData);
                    }
                } else {
                    LogUtil.d("RecordManager", "readAudioData none");
                }
            }

            @Override
            public void onVolumeChanged(int volume) {
                if (resultListener != null) {
                    resultListener.onVolume(volume);
                }
            }
        }));

        presenter.setContinuous(false);
        presenter.start(null, true, "", "" , "", "");
    }

    /**
     * Drains every queued PCM packet into one array, appends it raw to the .pcm file, pads it,
     * BV-encodes it, and writes and notifies the encoded bytes as the next numbered packet.
     */
    void encodeBuffer(List<byte[]> bufferList, AtomicInteger packetCount) {
        // Leaving the ready-login state stops the recording, but the batch already queued is still
        // encoded below.
        if (HiApplication.getAppStatus2() != HiApplication.AppStatus.LOGIN_READLY) {
            stopRecord(false);
            LogUtil.w("RecordManager", "stop record: "+ HiApplication.getAppStatus2());
        }
        // 合并缓存的PCM数据，补齐到160字节的整数倍后进行BV编码
        byte[] dataArray = new byte[0];
        // Concatenation and clearing happen under the same lock used by onAudioData, so no packet
        // added in between is lost.
        synchronized (lock) {
            for (byte[] aBufferList : bufferList) {
                dataArray = CommonUtils.concatBytes(dataArray, aBufferList);
            }
            bufferList.clear();
        }

        // The unpadded PCM goes to the .pcm file. Padding is only added for the encoder.
        if (pcmOutput != null) {
            try {
                pcmOutput.write(dataArray);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // For example, 500 bytes give 500 % 160 = 20, so 140 zero bytes bring the batch to 640. An
        // exact multiple, including an empty batch, gives 160 here and no padding is added.
        int paddingCount = 160 - dataArray.length % 160;
        if (paddingCount != 160) {
            byte[] paddingData = new byte[paddingCount];
            Arrays.fill(paddingData, (byte) 0);
            dataArray = CommonUtils.concatBytes(dataArray, paddingData);
        }

        // The output buffer is four bytes longer than the padded input. Only the first bvResult
        // bytes are kept.
        byte[] output = new byte[dataArray.length + 4];
        int bvResult = BVCoderUtils.encode(dataArray, dataArray.length, output, dataArray.length);
        // When the result is zero or less, the raw PCM has already been written, but no BV bytes
        // are written or sent and packetCount does not advance.
        if (bvResult <= 0) {
            LogUtil.w("RecordManager", "convertBV error: bvResult="+ bvResult);
            return;
        }

        byte[] bytes = new byte[bvResult];
        System.arraycopy(output, 0, bytes, 0, bvResult);
        if (bvOutput != null) {
            try {
                bvOutput.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The packet is sent with the current count before it is incremented, so the log line
        // below shows the next index.
        notifyData(filePath, bytes, packetCount.getAndIncrement(), false, true);
        LogUtil.d("RecordManager", "index=" + packetCount.get() + ", output=" + bytes.length + ", bvResult="
                + bvResult + ", dataArray=" + dataArray.length);
    }

    private final boolean enabled = true;


    /**
     * The AMR format starts a fresh dedicated thread. Any other format sets the shared flags here
     * and runs startBvRecording on the thread pool.
     */
    public void start() {
        LogUtil.d("RecordManager", "start -------- 1");
        // On the AMR branch, the flags are reset by the recording thread itself, not here.
        if (!".amr".equals(AudioMessage.FORMAT)) {
            LogUtil.d("RecordManager", "start -------- 3");
            recording = true;
            keepRecording = true;
            cancelled = false;
            isOpen.set(true);
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    startBvRecording();
                }
            });
        } else {
            LogUtil.d("RecordManager", "start --------21");
            // A still-running AMR thread is interrupted and replaced by a new thread.
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
                thread = null;
            }
            thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Only clears the flags. The AMR loop ends after its next successful read, and the BV path
     * stops the recognizer on its next audio packet. isContinue becomes the finishing packet's
     * continue flag.
     */
    public void stopRecord(boolean isContinue) {
        LogUtil.I("RecordManager", "stop:: 结束 isContinue->" + isContinue);
        recording = false;
        keepRecording = isContinue;

        if (!".amr".equals(AudioMessage.FORMAT)) {
            LogUtil.d("RecordManager", "recording stop by BV");
        } else {
            LogUtil.d("RecordManager", "stop -------- 1");
        }
    }

    /**
     * Like stopRecord, but cancelled is set, so the BV path cancels the recognizer and skips the
     * finishing packet, and completion reports cancelled as true.
     */
    public void cancel() {
        cancelled = true;
        recording = false;
        keepRecording = false;
        if (!".amr".equals(AudioMessage.FORMAT)) {
            LogUtil.d("RecordManager", "recording cancel by BV");
        } else {
            LogUtil.d("RecordManager", "cancel -------- 1");
        }
    }


    /**
     * Called at most once per set: every path clears the listener after calling it. cancelled
     * reports whether cancel() ended the recording.
     */
    public interface CompleteListener {
        void onComplete(String filePath, boolean cancelled);
    }
    /**
     * The scale of onVolume depends on the path. The AMR thread sends a logarithmic level on the
     * main thread, the packet path sends a square-root level, and the BV path passes on the
     * recognizer's value.
     */
    public interface ResultListener {
        void onVolume(float volume);

        @AnyThread
        void onPartialResult(CharSequence text);

        @AnyThread
        void onResult(CharSequence text);

        @AnyThread
        void onVoiceEnd();
    }
    /**
     * packetIndex is -1 for the AMR header and for start markers. Each path sends exactly one call
     * with isFinish true on its normal finish, except a cancelled BV session, which sends none.
     */
    public interface DataListener {
        void onData(String filePath, byte[] data, long packetIndex, boolean isFinish, boolean isContinue);
    }
}
