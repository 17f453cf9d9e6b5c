/*
 * Records the microphone on a looper thread of its own, encodes the recording to Speex, and posts
 * the raw PCM to a recognizer over HTTP, reporting each stage to the OutsideCallListener that
 * CoreControl holds. run() prepares the looper and posts listen() as its first job, so recording,
 * encoding, saving and the blocking HTTP call all happen on that thread before any message is
 * handled. The final result or error is sent back to the same handler rather than handed to the
 * listener directly, so a cancel sent while listen() is still running sits ahead of it in the
 * queue and drops it. stopRecording sets a volatile flag that the read loop checks once per
 * buffer.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.xiph.speex.SpeexEncoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The listening task: records the player, encodes the clip, hands it to the listener, and has the
 * recognizer turn the recorded speech into text. It runs on a thread of its own, whose looper
 * serves getHandler(): message 3 drops what has not been delivered and quits quietly, message 8
 * releases everything and ends the thread.
 */
class ListeningTask implements Runnable {
    private static final String TAG = "speech";
    private static final String RECOGNIZER_URL = "http://recognizer.example/speech/recognize";
    /**
     * Used for both the connect and the read timeout, so an unresponsive recognizer can hold the
     * listening thread for 30 s at each stage before an error arrives.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    /**
     * Codes for the messages the task sends itself from listen and recognize, so the listener
     * hears the outcome only after listen() has returned.
     */
    private static final int MSG_RESULTS = 1;
    private static final int MSG_ERROR = 2;
    /** Sent by CoreControl.cancelListening. */
    private static final int MSG_CANCEL = CoreControl.ERROR_AUDIO;
    /** Sent by CoreControl.destroy. */
    private static final int MSG_DESTROY = CoreControl.ERROR_RECOGNIZER_BUSY;

    private final CoreControl core;
    private final String audioDirPath;
    /**
     * Longest recording in seconds; listen() turns it into a sample budget, e.g. 30 s at 16000 Hz
     * is 480000 samples.
     */
    private final int timeoutSeconds;
    /**
     * A clip is written to audioDirPath only when this is true and the folder path is non-empty.
     */
    private final boolean saveAudio;

    /**
     * Written on the task thread once the looper is prepared and read from other threads through
     * getHandler, hence volatile.
     */
    private volatile Handler handler;
    private volatile boolean looping;
    /**
     * Set by stopRecording from another thread and checked once per buffer, so recording ends at
     * most one buffer after the request.
     */
    private volatile boolean stopRequested;
    /**
     * Turns true when the recorder has stopped or failed to start, so a caller polling isStopped
     * is not left waiting after a failed start.
     */
    private volatile boolean stopped;
    /**
     * Created and used only on the task thread; only the destroy message releases it.
     */
    private AudioRecord recorder;

    ListeningTask(CoreControl core, int mode, int level, int flags, int threshold, int interval,
                  int retries, int delay, int count, int chunkSize, String tag, Context context,
                  TelephonyManager telephonyManager, ConnectivityManager connectivityManager,
                  boolean saveRecord, boolean saveLog, String audioDirPath, int timeoutSeconds,
                  boolean saveAudio, boolean fullResult) {
        this.core = core;
        this.audioDirPath = audioDirPath;
        this.timeoutSeconds = timeoutSeconds;
        this.saveAudio = saveAudio;
    }

    /** The task's handler; null until its looper is ready. */
    Handler getHandler() {
        return handler;
    }

    /** Whether the task's looper runs. */
    boolean isLooping() {
        return looping;
    }

    /** Stops the recording. */
    void stopRecording() {
        stopRequested = true;
    }

    /** Whether the recording has stopped. */
    boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        Looper.prepare();
        // The handler is created and listen posted before Looper.loop, so listen is the first job
        // the loop runs.
        Handler taskHandler = new Handler(Looper.myLooper(), this::handleMessage);
        taskHandler.post(this::listen);
        looping = true;
        // Published after listen is posted, so any message another thread sends through getHandler
        // is queued behind listen.
        handler = taskHandler;
        Looper.loop();
        // Reached only after the destroy message quits the looper, which ends the thread.
        looping = false;
    }

    @SuppressWarnings("unchecked")
    private boolean handleMessage(Message msg) {
        // The listener is fetched for each message, so whichever listener CoreControl holds at
        // delivery time hears the outcome.
        OutsideCallListener listener = core.getRecognizingListener();
        switch (msg.what) {
            case MSG_RESULTS:
                // deliver sends MSG_RESULTS only with the List<List<String>> built in recognize,
                // which makes this cast hold.
                listener.onResults((List<List<String>>) msg.obj);
                break;
            case MSG_ERROR:
                listener.onError(msg.arg1);
                break;
            case MSG_CANCEL:
                // Removes every pending message and posted runnable on this handler, including a
                // result or error not yet handled, then tells the listener with code 0.
                handler.removeCallbacksAndMessages(null);
                listener.onQuitQuietly(0);
                break;
            case MSG_DESTROY:
                // recorder is null when constructing the AudioRecord threw in listen.
                if (recorder != null) {
                    recorder.release();
                }
                Looper.myLooper().quit();
                break;
        }
        return true;
    }

    private void deliver(int what, int error, Object obj) {
        // The error code travels in arg1 and the results in obj; handleMessage reads them back
        // from there.
        handler.obtainMessage(what, error, 0, obj).sendToTarget();
    }

    private void listen() {
        OutsideCallListener listener = core.getRecognizingListener();
        // Minimum buffer in bytes for 16-bit mono at SAMPLE_RATE; the read buffer below holds half
        // as many shorts, the same number of bytes.
        int bufferSize = AudioRecord.getMinBufferSize(CommonUtils.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, CommonUtils.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recorder.startRecording();
            // startRecording can return without the recorder recording, so the state is checked
            // and sent down the same error path as a constructor failure.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("recording did not start");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "the recorder can't start", e);
            // Marked stopped before returning so isStopped is true even though nothing was
            // recorded.
            stopped = true;
            deliver(MSG_ERROR, CoreControl.ERROR_AUDIO, null);
            return;
        }
        listener.onReadyForSpeech(new Bundle());
        listener.onBeginningOfSpeech();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        short[] buffer = new short[bufferSize / 2];
        // Sample budget for the loop; e.g. timeoutSeconds 1 gives 16000, and since each read is
        // capped at what is left, the total never exceeds it.
        int samplesLeft = timeoutSeconds * CommonUtils.SAMPLE_RATE;
        while (!stopRequested && samplesLeft > 0) {
            int read = recorder.read(buffer, 0, Math.min(buffer.length, samplesLeft));
            // A negative count is an AudioRecord error code; the loop ends and what was read so
            // far is still encoded and sent.
            if (read < 0) {
                break;
            }
            // Copied so the listener gets exactly the samples read, not the whole reusable buffer.
            short[] samples = Arrays.copyOf(buffer, read);
            listener.onBufferReceived(samples);
            listener.onRmsChanged(rmsdB(samples));
            // Each sample is written low byte first, then high byte, giving the 16-bit
            // little-endian PCM that encode expects.
            for (short sample : samples) {
                pcm.write(sample);
                pcm.write(sample >> 8);
            }
            samplesLeft -= read;
        }
        // Stopped before encoding and the HTTP call so the microphone is not held during the
        // slower work; the recorder itself is released only by the destroy message.
        recorder.stop();
        stopped = true;

        byte[] recorded = pcm.toByteArray();
        byte[] clip = encode(recorded);
        // Each saved clip is named by the current time in milliseconds with the .spx ending.
        if (saveAudio && audioDirPath != null && audioDirPath.length() > 0) {
            save(clip, new File(audioDirPath, System.currentTimeMillis() + ".spx"));
        }
        // The clip reaches the listener before recognize starts, so onEndOfSpeech always comes
        // before the results or the error.
        listener.onEndOfSpeech(clip);
        // The recognizer gets the raw PCM; the Speex clip is passed along only to be kept on disk
        // if the recognizer can't be reached.
        recognize(recorded, clip);
    }

    private static float rmsdB(short[] samples) {
        double sum = 0;
        for (short sample : samples) {
            sum += (double) sample * sample;
        }
        // 10*log10(1 + mean square): adding 1 keeps silence at 0 instead of negative infinity, and
        // max(1, length) avoids dividing by zero on an empty read; e.g. four samples of 100 give a
        // mean of 10000 and about 40.0.
        return (float) (10 * Math.log10(1 + sum / Math.max(1, samples.length)));
    }

    /** 16-bit little-endian PCM to Speex wideband frames, the last frame padded with silence. */
    private static byte[] encode(byte[] pcm) {
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(CommonUtils.SPEEX_WIDEBAND, CommonUtils.SPEEX_QUALITY, CommonUtils.SAMPLE_RATE, 1);
        int frameBytes = 2 * CommonUtils.SPEEX_FRAME_SAMPLES;
        // Rounds the length up to whole frames of 2*SPEEX_FRAME_SAMPLES bytes, zero-filling the
        // tail; e.g. with 640-byte frames, 1000 bytes become 1280, two frames, and an empty
        // recording gives no frames at all.
        byte[] padded = Arrays.copyOf(pcm, (pcm.length + frameBytes - 1) / frameBytes * frameBytes);
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        byte[] frame = new byte[frameBytes];
        for (int offset = 0; offset < padded.length; offset += frameBytes) {
            encoder.processData(padded, offset, frameBytes);
            // getProcessedData returns how many bytes it put into frame, so only that many are
            // appended.
            clip.write(frame, 0, encoder.getProcessedData(frame, 0));
        }
        return clip.toByteArray();
    }

    private static void save(byte[] clip, File file) {
        // If the folder can't be made, opening the file fails and the IOException is only logged;
        // the caller is not told.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(clip);
        } catch (IOException e) {
            Log.w(TAG, "can't write " + file, e);
        }
    }

    /** Posts the PCM to the recognizer; its answer is a JSON array of segments of candidates. */
    private void recognize(byte[] pcm, byte[] clip) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(RECOGNIZER_URL).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setDoOutput(true);
            // Sends a Content-Length of the PCM size and streams the body instead of buffering it.
            conn.setFixedLengthStreamingMode(pcm.length);
            conn.setRequestProperty("Content-Type", "audio/L16; rate=16000; channels=1");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(pcm);
            }
            // Any status but 200 ends with a network status error, and the body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                deliver(MSG_ERROR, CoreControl.ERROR_NETWORK_STATUS_CODE, null);
                return;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                // Lines are joined without their breaks, which JSON parsing does not need.
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line);
                }
            }
            // The answer must be an array of arrays of strings; e.g. [["hello world","hello
            // word"]] becomes one segment with two candidates, and any other shape throws
            // JSONException.
            JSONArray segments = new JSONArray(body.toString());
            List<List<String>> results = new ArrayList<List<String>>();
            for (int i = 0; i < segments.length(); i++) {
                JSONArray candidates = segments.getJSONArray(i);
                List<String> texts = new ArrayList<String>();
                for (int j = 0; j < candidates.length(); j++) {
                    texts.add(candidates.getString(j));
                }
                results.add(texts);
            }
            // An empty top-level array means nothing was recognized.
            if (results.isEmpty()) {
                deliver(MSG_ERROR, CoreControl.ERROR_NO_MATCH, null);
            } else {
                deliver(MSG_RESULTS, 0, results);
            }
        } catch (SocketTimeoutException e) {
            keepForLater(clip, e);
            deliver(MSG_ERROR, CoreControl.ERROR_NETWORK_TIMEOUT, null);
        } catch (IOException e) {
            keepForLater(clip, e);
            deliver(MSG_ERROR, CoreControl.ERROR_NETWORK_IO, null);
        } catch (JSONException e) {
            Log.e(TAG, "the recognizer's answer can't be read", e);
            deliver(MSG_ERROR, CoreControl.ERROR_SERVER, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The recognizer can't be reached: the clip goes to the network error file. */
    private static void keepForLater(byte[] clip, IOException e) {
        Log.e(TAG, "the recognizer can't be reached", e);
        // Every save writes the same file, so it holds only the latest clip that could not be
        // sent.
        if (CommonUtils.sNetworkAudioErrFilePath != null) {
            save(clip, new File(CommonUtils.sNetworkAudioErrFilePath));
        }
    }
}
