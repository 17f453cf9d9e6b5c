/*
 * Holds a fixed set of recognition settings and starts, stops, cancels and tears down one
 * background ListeningTask that uses them. The constructor stores the settings, fetches the
 * telephony and connectivity services, and fills the process-wide network-error audio path if it
 * is not yet set. startListening checks connectivity, then builds a new ListeningTask from this
 * controller and every stored setting and runs it on its own thread. Later calls act only on the
 * most recent task: they ask it to stop recording, or post error codes to the handler it exposes
 * while it is looping. A listener must be set before startListening, because an offline start
 * reports through it at once.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.utils.NetworkUtils;

public class CoreControl {
    private Context context;
    private int mode;
    private int flags;
    private int level;
    private int threshold;
    private int interval;
    private int retries;
    private int delay;
    /**
     * Receives errors and results. startListening calls it directly when offline, so it must be
     * set before that call.
     */
    private OutsideCallListener recognizingListener;
    private Handler mainProcessHandler;
    /**
     * Only the most recent task is kept. Each successful startListening replaces it, and destroy
     * clears it.
     */
    private ListeningTask listeningTask;
    private int count;
    private int chunkSize;
    private String tag;
    private String audioDirPath = "";
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private int timeoutSeconds;
    private boolean saveAudio = false;
    private boolean fullResult = true;

    private boolean saveRecord;
    private boolean saveLog;

    /**
     * These codes go to the listener's onError. cancelListening and destroy also post them as
     * message codes to the task's handler.
     */
    public static final int ERROR_NETWORK_TIMEOUT = 1;//超时
    public static final int ERROR_NETWORK_STATUS_CODE = 2;//http错误
    public static final int ERROR_AUDIO = 3;
    public static final int ERROR_SERVER = 4;//后台返回错误
    public static final int ERROR_CLIENT = 5;//出现client发现的错误
    public static final int ERROR_SPEECH_TIMEOUT = 6;
    public static final int ERROR_NO_MATCH = 7;
    public static final int ERROR_RECOGNIZER_BUSY = 8;
    public static final int ERROR_INSUFFICIENT_PERMISSIONS = 9;
    public static final int ERROR_PREPROCESS = 10;
    public static final int ERROR_NETWORK_UNAVAILABLE = 11;
    public static final int ERROR_NETWORK_PROTOCOL = 12;
    public static final int ERROR_NETWORK_IO = 13;
    public static final int ERROR_NETWORK_CONN = 14;
    public static final int ERROR_AUDIO_FORBIDDEN = 15;

    public CoreControl(
            int mode, int level, int flags, int threshold, int interval, int retries, int delay, int count,
            int chunkSize, String tag, Context context, boolean saveRecord, String audioErrDir, boolean saveLog,
            String audioDirPath, int timeoutSeconds, boolean saveAudio, boolean fullResult) {
        this.mode = mode;
        this.level = level;
        this.flags = flags;
        this.threshold = threshold;
        this.interval = interval;
        this.retries = retries;
        this.delay = delay;
        this.count = count;
        this.chunkSize = chunkSize;
        this.tag = tag;
        this.context = context;

        this.timeoutSeconds = timeoutSeconds;
        this.saveAudio = saveAudio;
        this.fullResult = fullResult;

        this.audioDirPath = audioDirPath;

        // A null or empty directory only shows a short warning. Construction continues, and the
        // value is still passed to each task.
        if (audioDirPath == null || audioDirPath.length() == 0) {
            Toast.makeText(this.context, "Please set dirPathOfAudio", Toast.LENGTH_SHORT).show();
        }

        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The error-file path is static and shared by all instances. Only an instance that finds
        // it unset supplies audioErrDir; once the path is set, a later instance's audioErrDir is
        // ignored.
        if (CommonUtils.sNetworkAudioErrFilePath == null)
            CommonUtils.setDirPathForNetworkAudioErrFile(audioErrDir, this.context.getPackageName()); //设置错误文件路径从输入参数
        if (CommonUtils.sNetworkAudioErrFilePath == null) //若仍不可用则提示重新设置
            Toast.makeText(this.context, "Please set network_audio_err_file_dir", Toast.LENGTH_SHORT).show();

        this.saveRecord = saveRecord;
        this.saveLog = saveLog;
    }

    public void cancelListening() {
        // Acts only while the task exists, has a handler and reports that it is looping; otherwise
        // the call does nothing.
        if (this.listeningTask != null && this.listeningTask.getHandler() != null && this.listeningTask.isLooping()) {
            if (!this.listeningTask.isStopped()) {
                this.listeningTask.stopRecording();

                try {
                    // If the task had not stopped yet, the calling thread is blocked for one
                    // second after the stop request, before the cancel message is posted.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The same check is repeated because the task may have left its loop during the wait.
            // ERROR_AUDIO then goes as the message code to the task's own handler.
            if (this.listeningTask != null && this.listeningTask.getHandler() != null && this.listeningTask.isLooping())
                this.listeningTask.getHandler().obtainMessage(ERROR_AUDIO).sendToTarget();
        }
    }

    public void destroy() {
        if (this.listeningTask != null && this.listeningTask.getHandler() != null && this.listeningTask.isLooping()) {
            // Pending messages and callbacks are removed first, so ERROR_RECOGNIZER_BUSY is the
            // only message left queued for the task.
            this.listeningTask.getHandler().removeCallbacksAndMessages(null);
            this.listeningTask.getHandler().obtainMessage(ERROR_RECOGNIZER_BUSY).sendToTarget();
        }

        // These references are dropped whether or not a task was looping.
        this.listeningTask = null;
        this.mainProcessHandler = null;
        this.telephonyManager = null;
    }

    public OutsideCallListener getRecognizingListener() {
        return this.recognizingListener;
    }

    public void setMainProcessHandler(Handler mainProcessHandler) {
        this.mainProcessHandler = mainProcessHandler;
    }

    public void setRecognizingListener(OutsideCallListener recognizingListener) {
        this.recognizingListener = recognizingListener;
    }

    public void startListening() {
        // With no connection, the listener gets ERROR_NETWORK_UNAVAILABLE synchronously on the
        // caller's thread. No task is created and the previous task reference is kept.
        if (!NetworkUtils.isConnected(this.connectivityManager)) {
            this.recognizingListener.onError(ERROR_NETWORK_UNAVAILABLE);
        } else {
            // A fresh task is built from the stored settings on each call; an existing task object
            // is not reused.
            this.listeningTask =
                    new ListeningTask(
                            this, this.mode, this.level, this.flags, this.threshold, this.interval,
                            this.retries, this.delay, this.count, this.chunkSize, this.tag, this.context,
                            this.telephonyManager, this.connectivityManager, this.saveRecord, this.saveLog,
                            this.audioDirPath, this.timeoutSeconds, this.saveAudio, this.fullResult);

            try {
                new Thread(this.listeningTask).start();
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopListening() {
        // Does nothing if no task was ever started or destroy has cleared it.
        if (this.listeningTask != null) {
            this.listeningTask.stopRecording();
        }
    }
}
