/*
 * Robolectric tests that drive CoreControl's listening through a scripted microphone and the HTTP
 * server TestHosts.server routes requests to, checking which listener calls arrive and in what
 * order. Each test builds a CoreControl with its error and audio folders under a temporary folder.
 * The listener records its calls in a copy-on-write list and volatile fields, because callbacks
 * come from the listening thread while the test polls on the main thread.
 */
package com.evrovan.speech.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.utils.CommonUtils;
import com.u3u2.main.TestHosts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CoreControlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /** What the listener heard, one word a call; the buffers are counted in samples. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Sum of the lengths of all buffers received, i.e. the samples read from the microphone.
     */
    private volatile int samples;
    private volatile byte[] clip;

    private final OutsideCallListener listener = new OutsideCallListener() {
        public void onReadyForSpeech(Bundle params) { heard.add("ready"); }
        public void onBeginningOfSpeech() { heard.add("beginning"); }
        public void onBufferReceived(short[] buffer) { samples += buffer.length; }
        public void onRmsChanged(float rmsdB) { }
        public void onEndOfSpeech(String id) { heard.add("end " + id); }
        public void onEndOfSpeech(byte[] audioData) { clip = audioData; heard.add("end"); }
        public void onPartResults(List<List<String>> results) { heard.add("part " + results); }
        public void onResults(List<List<String>> results) { heard.add("results " + results); }
        public void onError(int error) { heard.add("error " + error); }
        public void onQuitQuietly(int error) { heard.add("quit " + error); }
    };

    /**
     * The two paths put error clips under error and saved clips under audio, and timeoutSeconds
     * caps each recording.
     */
    private CoreControl core(int timeoutSeconds) {
        CoreControl core = new CoreControl(0, 1, 0, 1, 0, 0, 0, 0, 2, "", context, false,
                folder.getRoot().getPath() + "/error", false, folder.getRoot().getPath() + "/audio",
                timeoutSeconds, true, true);
        core.setRecognizingListener(listener);
        return core;
    }

    private void waitForAnswer() throws InterruptedException {
        // Waits for the final outcome, a results or error entry, running main-looper messages
        // meanwhile.
        TestHosts.waitFor(() -> heard.stream().anyMatch(call -> call.startsWith("results") || call.startsWith("error")));
    }

    @Test
    public void listenerHearsTheRecordingThenTheRecognisedText() throws Exception {
        TestHosts.server();
        short[] speech = TestHosts.speak("hello world");
        CoreControl core = core(30);
        BooleanSupplier spoken = TestHosts.microphone(speech);
        core.startListening();
        // Stops only after the microphone has given all the speech, so the recognizer gets the
        // whole phrase.
        TestHosts.waitFor(spoken);
        core.stopListening();
        waitForAnswer();

        // ready, beginning and end must come first and in that order; the fourth entry must be
        // results with at least one non-empty candidate.
        assertEquals(List.of("ready", "beginning", "end"), heard.subList(0, 3));
        assertTrue(heard.toString(), heard.get(3).matches("results \\[\\[\\S.*\\]\\]"));
        // At least every speech sample was read, plus any silence read before the stop took
        // effect.
        assertTrue(samples >= speech.length);
        File[] saved = new File(folder.getRoot(), "audio").listFiles();
        // The saved file must hold the exact clip the listener got.
        assertArrayEquals(clip, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void withoutNetworkOnlyTheErrorIsHeard() {
        // With no active network, the error must be the only call and must already be there when
        // startListening returns, before any recording callback.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        core(30).startListening();
        assertEquals(List.of("error " + CoreControl.ERROR_NETWORK_UNAVAILABLE), heard);
    }

    @Test
    public void anEmptyAudioFolderIsToasted() {
        new CoreControl(0, 1, 0, 1, 0, 0, 0, 0, 2, "", context, false, folder.getRoot().getPath(),
                false, "", 30, true, true);
        // An empty audio folder with saving on must raise this toast when CoreControl is built.
        assertEquals("Please set dirPathOfAudio", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void silenceEndsAtTheTimeoutWithNoMatch() throws Exception {
        TestHosts.server();
        // An empty source gives only zeros at real pace, so the 1-second timeout ends the
        // recording after exactly 16000 samples and the recognizer finds nothing.
        TestHosts.microphone(new short[0]);
        core(1).startListening();
        waitForAnswer();
        assertEquals(List.of("ready", "beginning", "end", "error " + CoreControl.ERROR_NO_MATCH), heard);
        assertEquals(16000, samples);
    }

    @Test
    public void anUnreachableRecognizerKeepsTheClipInTheErrorFile() throws Exception {
        TestHosts.server();
        // Points the HTTP proxy at a port nothing listens on, so the connection is refused and the
        // IOException path saves the clip.
        System.setProperty("http.proxyPort", String.valueOf(TestHosts.closedPort()));
        TestHosts.microphone(new short[0]);
        core(1).startListening();
        waitForAnswer();
        assertEquals("error " + CoreControl.ERROR_NETWORK_IO, heard.get(heard.size() - 1));
        // The error file must hold exactly the clip the listener got.
        assertArrayEquals(clip, Files.readAllBytes(new File(CommonUtils.sNetworkAudioErrFilePath).toPath()));
    }
}
