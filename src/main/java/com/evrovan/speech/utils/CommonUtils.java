/*
 * Holds the audio settings shared by recording, encoding and playback, the path for clips the
 * recognizer could not receive, and a player for Speex clips. The Speex values are those
 * ListeningTask encodes with, so playAudio can split its clips into fixed frames and decode them.
 */
package com.evrovan.speech.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class CommonUtils {
    /**
     * Used for recording, encoding, the recognizer request and playback.
     */
    public static final int SAMPLE_RATE = 16000;
    /** Clips are Speex wideband at quality 1: 320 samples (20 ms) to a frame of 15 bytes. */
    public static final int SPEEX_WIDEBAND = 1;
    public static final int SPEEX_QUALITY = 1;
    public static final int SPEEX_FRAME_SAMPLES = 320;
    public static final int SPEEX_FRAME_BYTES = 15;

    /** Where a clip goes when the recognizer can't be reached; null until a folder is set. */
    public static String sNetworkAudioErrFilePath;

    /**
     * A null or empty folder leaves the path as it was; otherwise the folder is created if needed
     * and the path becomes packageName + ".spx" inside it, unchanged if the folder can't be made.
     */
    public static void setDirPathForNetworkAudioErrFile(String dirPath, String packageName) {
        if (dirPath == null || dirPath.length() == 0) {
            return;
        }
        File dir = new File(dirPath);
        if (dir.isDirectory() || dir.mkdirs()) {
            sNetworkAudioErrFilePath = new File(dir, packageName + ".spx").getPath();
        }
    }

    /** Decodes a clip to 16 kHz mono PCM and plays it. */
    public static void playAudio(byte[] clip) throws IOException {
        SpeexDecoder decoder = new SpeexDecoder();
        decoder.init(SPEEX_WIDEBAND, SAMPLE_RATE, 1, false);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] frame = new byte[2 * SPEEX_FRAME_SAMPLES];
        // Steps over whole 15-byte frames and skips a trailing partial one; e.g. a 100-byte clip
        // decodes 6 frames and leaves 10 bytes.
        for (int offset = 0; offset + SPEEX_FRAME_BYTES <= clip.length; offset += SPEEX_FRAME_BYTES) {
            decoder.processData(clip, offset, SPEEX_FRAME_BYTES);
            pcm.write(frame, 0, decoder.getProcessedData(frame, 0));
        }
        byte[] samples = pcm.toByteArray();
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        track.play();
        // The whole PCM is written in one call in stream mode, and the track is released before
        // returning.
        track.write(samples, 0, samples.length);
        track.stop();
        track.release();
    }
}
