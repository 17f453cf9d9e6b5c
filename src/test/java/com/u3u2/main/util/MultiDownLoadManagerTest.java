/*
 * Checks MultiDownLoadManager.downFile against a local server, using a seeded 10007-byte file that
 * upload() posts through HttpHelp and whose returned URL is then downloaded under external
 * storage. The return code is 0 for a good download, 1 when ShadowStatFs reports no free space and
 * 2 when the server sends no length. The callback writes into copy-on-write lists so the test can
 * read them safely even if results arrive on other threads.
 */
package com.u3u2.main.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.u3u2.main.TestHosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MultiDownLoadManagerTest {
    /**
     * Holds each downFinished result, so the success test can require exactly one finish.
     */
    private final List<Integer> finished = new CopyOnWriteArrayList<>();
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    private final ProgressCallBack callBack = new ProgressCallBack() {
        public void updateSpeed(float speed) { }
        public void updateProgress(float percent) { progress.add(percent); }
        public void downFinished(int result) { finished.add(result); }
    };
    /**
     * The storage root serves both as the StatFs path given free space in storedFile and as the
     * parent of the download target.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private final String path = new File(storage, "download/clip.spx").getPath();
    private final byte[] file = new byte[10007];

    @Before
    public void storedFile() {
        // Seed 7 makes every run upload the same bytes, which are compared byte for byte after
        // download.
        new Random(7).nextBytes(file);
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
    }

    private String upload() throws Exception {
        TestHosts.server();
        // Answers the "url" field from the upload reply, which downFile then fetches.
        return HttpHelp.getInstance(RuntimeEnvironment.getApplication())
                .uploadPostUrlRequest("http://upload.example/chat/uploadfile", file).getString("url");
    }

    @Test
    public void partsArriveByteForByteAndFinishOnce() throws Exception {
        MultiDownLoadManager manager = new MultiDownLoadManager();
        assertEquals(0, manager.downFile(upload(), path, callBack));
        TestHosts.waitFor(() -> !finished.isEmpty());
        Thread.sleep(200); // time for another part to report a second finish, if one would
        // Ticks the speed timer once by hand instead of waiting on it, before the last progress
        // value is checked.
        manager.speedTimer.onTick(0);

        assertEquals(List.of(MultiDownLoadManager.DOWN_LOAD_SUCCESS), finished);
        assertArrayEquals(file, Files.readAllBytes(new File(path).toPath()));
        assertEquals(100f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void noRoomOnTheStorageAnswersOne() throws Exception {
        // Zero free and available blocks on the same storage root give the no-space answer, 1.
        ShadowStatFs.registerStats(storage, 1000, 0, 0);
        assertEquals(1, new MultiDownLoadManager().downFile(upload(), path, callBack));
    }

    @Test
    public void aServerGivingNoLengthAnswersTwo() throws Exception {
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // In the JDK HttpServer a length of 0 means chunked encoding, so the reply has no
            // Content-Length, which gives code 2.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        chunked.start();
        try {
            String url = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/clip.spx";
            assertEquals(2, new MultiDownLoadManager().downFile(url, path, callBack));
        } finally {
            chunked.stop(0);
        }
    }
}
