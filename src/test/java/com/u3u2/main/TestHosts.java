package com.u3u2.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;

import standin.StandInServer;

/**
 * What the tests and the start example need around the program: the stand-in server behind the
 * JVM's HTTP proxy settings, and a microphone that speaks a WAV at its real pace.
 */
public final class TestHosts {
    private static StandInServer server;

    /** Starts the stand-in server once, and points the code's fixed hosts at it. */
    public static synchronized void server() throws Exception {
        if (server == null) {
            server = new StandInServer();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** The 16 kHz mono samples of text spoken by espeak-ng, made with sox. */
    public static short[] speak(String text) throws Exception {
        File spoken = File.createTempFile("spoken", ".wav");
        File wav = File.createTempFile("speech", ".wav");
        run("espeak-ng", "-w", spoken.getPath(), text);
        run("sox", spoken.getPath(), "-r", "16000", "-c", "1", "-b", "16", wav.getPath());
        return readWav(wav);
    }

    /** The samples of a 16-bit little-endian mono WAV. */
    public static short[] readWav(File wav) throws Exception {
        byte[] bytes = AudioSystem.getAudioInputStream(wav).readAllBytes();
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Has the microphone give these samples, then silence, sleeping for each buffer's length as a
     * real one would; the answer tells when all of the samples have been read.
     */
    public static BooleanSupplier microphone(short[] samples) {
        AtomicInteger position = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                int from = position.get();
                int n = Math.max(0, Math.min(size, samples.length - from));
                System.arraycopy(samples, from, data, offset, n);
                Arrays.fill(data, offset + n, offset + size, (short) 0);
                position.addAndGet(n);
                return size;
            }
        });
        return () -> position.get() >= samples.length;
    }

    /** The player says these samples between StartListener and StopListener; waits for Unity's onChat. */
    public static void chat(UnityActivity activity, short[] samples) throws InterruptedException {
        BooleanSupplier spoken = microphone(samples);
        activity.StartListener();
        waitFor(spoken);
        activity.StopListener();
        waitFor(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    /** A local port that nothing listens on. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Counts the 16-bit samples that AudioTrack plays. */
    public static AtomicInteger speaker() {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length / 2));
        return played;
    }

    /** Waits until the AsyncTasks started so far, such as PlaySound's, have run. */
    public static void awaitAsyncTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("timed out", done.await(60, TimeUnit.SECONDS));
    }

    /** Runs the main looper's messages until done, for at most a minute. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertTrue(String.join(" ", command), process.waitFor() == 0);
    }
}
