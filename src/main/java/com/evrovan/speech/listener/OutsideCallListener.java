package com.evrovan.speech.listener;

import android.os.Bundle;

import java.util.List;

/**
 * What the listening task tells its caller, in this order: ready, beginning, each buffer with its
 * level, the end of speech with the encoded clip, then the results or an error.
 */
public interface OutsideCallListener {
    void onReadyForSpeech(Bundle params);

    void onBeginningOfSpeech();

    void onBufferReceived(short[] buffer);

    void onRmsChanged(float rmsdB);

    void onEndOfSpeech(String id);

    void onEndOfSpeech(byte[] audioData);

    void onPartResults(List<List<String>> results);

    void onResults(List<List<String>> results);

    void onError(int error);

    void onQuitQuietly(int error);
}
