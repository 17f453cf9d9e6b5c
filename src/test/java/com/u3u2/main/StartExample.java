/*
 * Runs the whole flow under Robolectric and prints each step instead of asserting: analytics
 * calls, a voice chat with the WAV given by the wav system property, playback of the uploaded
 * clip, then a download of it with MultiDownLoadManager. Each step takes its input from the one
 * before: the clip URL is cut from Unity's onChat log line and used both for PlaySound and for the
 * download. The final loop keeps running the main looper until the download reports that it has
 * finished.
 */
package com.u3u2.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.u3u2.main.util.MultiDownLoadManager;
import com.u3u2.main.util.ProgressCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: does what the Unity scripts do with UnityActivity, under Robolectric, with the
 * stand-in server of stubs/ behind the JVM's HTTP proxy settings. The player's voice is the
 * 16 kHz mono WAV named by -Dwav. Not run by a plain "mvn test"; README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Logs go to standard output so every tag's messages appear with the printed steps.
        ShadowLog.stream = System.out;
        TestHosts.server();
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        UnityActivity.ReYun_Game_Login("player1", 1, "server1");
        UnityActivity.ReYun_Game_Event("chat", "channel", "world");
        System.out.println("== device id: " + UnityActivity.ReYun_Game_GetDeviceId());

        TestHosts.chat(activity, TestHosts.readWav(new File(System.getProperty("wav"))));
        // The first Unity log line is the onChat call that TestHosts.chat waited for.
        String chat = ShadowLog.getLogsForTag("Unity").get(0).msg;
        System.out.println("== Unity got " + chat);
        // Takes the text between the opening parenthesis and the first bar, the URL part of
        // onChat's URL|text|seconds form.
        String url = chat.substring(chat.indexOf('(') + 1, chat.indexOf('|'));

        AtomicInteger played = TestHosts.speaker();
        activity.PlaySound(url);
        // PlaySound works in an AsyncTask, so this waits for it before counting the samples
        // played.
        TestHosts.awaitAsyncTasks();
        System.out.println("== samples played: " + played.get());

        File storage = Environment.getExternalStorageDirectory();
        // Gives the storage folder's file system 1000 blocks, all free and available, for StatFs
        // queries during the download.
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
        File path = new File(storage, "download/clip.spx");
        CountDownLatch downloaded = new CountDownLatch(1);
        int started = new MultiDownLoadManager().downFile(url, path.getPath(), new ProgressCallBack() {
            public void updateSpeed(float speed) { System.out.println("== speed " + speed + " KB/s"); }
            public void updateProgress(float progress) { System.out.println("== progress " + progress + "%"); }
            public void downFinished(int result) {
                System.out.println("== download finished: " + result);
                downloaded.countDown();
            }
        }, 3);
        System.out.println("== downFile answered " + started);
        // Runs the main looper a second of its clock at a time so callbacks posted there run,
        // until downFinished releases the latch.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } while (!downloaded.await(10, TimeUnit.MILLISECONDS));
        System.out.println("== " + path + ": " + path.length() + " bytes");
    }
}
