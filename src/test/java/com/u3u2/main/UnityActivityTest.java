/*
 * Robolectric tests of UnityActivity's analytics calls, voice chat and clip playback, checked
 * through the log tags that the analytics SDK and the Unity messages write to. The voice chat
 * tests speak generated audio through TestHosts.chat and parse the single onChat line of the form
 * URL|text|seconds. A custom ProxySelector sends only the upload host to a closed port so the
 * upload alone fails, and it is restored afterwards.
 */
package com.u3u2.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.u3u2.main.util.HttpHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    private static String log(String tag) {
        // Joins a tag's messages with newlines so a whole sequence of calls can be compared as one
        // string.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void launchInitialisesAnalyticsAndStartsItsHeartbeat() {
        Robolectric.buildActivity(UnityActivity.class).setup();
        String analytics = log("ReYun");
        // Initialisation must come first with the package name and an empty second value.
        assertTrue(analytics, analytics.startsWith("initWithKeyAndChannelId [com.u3u2.main, , "));
        assertTrue(analytics, analytics.contains("\nstartHeartBeat [com.u3u2.main.UnityActivity]"));
    }

    @Test
    public void analyticsCallsReachTheSdkWithTheirValues() {
        Robolectric.buildActivity(UnityActivity.class).setup();
        UnityActivity.ReYun_Game_Login("player1", 12, "s3");
        UnityActivity.ReYun_Game_Register("player1", "guest", 30, "s3");
        UnityActivity.ReYun_Game_SetPayMent("t9", "card", "CNY", 6.5f, 60f, "gems", 2, 12);
        UnityActivity.ReYun_Game_SetEconomy("sword", 1, 9.5f, 12);
        UnityActivity.ReYun_Game_Event("quest", "id", "7");
        UnityActivity.ReYun_Game_SetEvent("boss", "hp", "0");
        String deviceId = UnityActivity.ReYun_Game_GetDeviceId();
        // Exact order and values of every SDK call; the register call has UNKNOWN as a third value
        // the caller did not pass, and floats print as 6.5 and 60.0.
        assertEquals("initWithKeyAndChannelId [com.u3u2.main, , " + deviceId + "]\n"
                + "startHeartBeat [com.u3u2.main.UnityActivity]\n"
                + "setLoginWithAccountID [player1, 12, s3]\n"
                + "setRegisterWithAccountID [player1, guest, UNKNOWN, 30, s3]\n"
                + "setPayment [t9, card, CNY, 6.5, 60.0, gems, 2, 12]\n"
                + "setEconomy [sword, 1, 9.5, 12]\n"
                + "setNEvent [quest, id, 7]\n"
                + "setNEvent [boss, hp, 0]", log("ReYun"));
    }

    @Test
    public void voiceChatSendsTheClipUrlTextAndSecondsToUnity() throws Exception {
        TestHosts.server();
        short[] speech = TestHosts.speak("hello world this is a test");
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        TestHosts.chat(activity, speech);
        // Groups: the clip URL without spaces, the recognized text, and seconds with one decimal,
        // with either a dot or a comma as the locale may print it.
        Matcher chat = Pattern.compile("ScriptsRoot\\.onChat\\((\\S+)\\|(.+)\\|(\\d+[.,]\\d)\\)").matcher(log("Unity"));
        assertTrue(log("Unity"), chat.matches());
        // The URL must download a non-empty clip, which shows the upload took place.
        byte[] clip = HttpHelp.getInstance(activity).DownLoad(chat.group(1));
        assertTrue(clip.length > 0);
        assertFalse(chat.group(2).isBlank());
        double seconds = Double.parseDouble(chat.group(3).replace(',', '.'));
        // Seconds must be within 1 of the speech length; e.g. 40000 samples are 2.5 s.
        assertEquals(speech.length / 16000.0, seconds, 1.0);
    }

    @Test
    public void voiceChatSendsTheTextToUnityWhenTheUploadFails() throws Exception {
        TestHosts.server();
        short[] speech = TestHosts.speak("hello world this is a test");
        int closedPort = TestHosts.closedPort();
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only upload.example goes to the closed port; every other host still uses the
                // earlier selector.
                return uri.getHost().equals("upload.example")
                        ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)))
                        : proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            TestHosts.chat(Robolectric.buildActivity(UnityActivity.class).setup().get(), speech);
        } finally {
            // Restored even when the chat fails, so later tests see the usual proxies.
            ProxySelector.setDefault(proxies);
        }
        // A failed upload must still send the text, with an empty URL and 0 seconds.
        assertTrue(log("Unity"), log("Unity").matches("ScriptsRoot\\.onChat\\(\\|[^|]+\\|0\\)"));
    }

    @Test
    public void voiceChatSendsTheClipToUnityWhenNothingIsRecognized() throws Exception {
        TestHosts.server();
        // One second of silence: nothing is recognized, so the text is empty, yet the clip is
        // still uploaded and its URL and seconds are sent.
        TestHosts.chat(Robolectric.buildActivity(UnityActivity.class).setup().get(), new short[16000]);
        assertTrue(log("Unity"), log("Unity").matches(
                "ScriptsRoot\\.onChat\\(http://upload\\.example/chat/files/\\d+\\.spx\\|\\|\\d+[.,]\\d\\)"));
    }

    @Test
    public void playSoundPlaysTheClipAtItsUrl() throws Exception {
        TestHosts.server();
        SpeexEncoder encoder = new SpeexEncoder();
        // Wideband at quality 1 and 16 kHz mono, the values in CommonUtils, so PlaySound can
        // decode the clip; 50 frames of 320 silent samples make one second.
        encoder.init(1, 1, 16000, 1);
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        byte[] frame = new byte[640];
        for (int i = 0; i < 50; i++) {
            encoder.processData(new short[320], 0, 320);
            clip.write(frame, 0, encoder.getProcessedData(frame, 0));
        }
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        String url = HttpHelp.getInstance(activity)
                .uploadPostUrlRequest("http://upload.example/chat/uploadfile", clip.toByteArray()).getString("url");
        AtomicInteger played = TestHosts.speaker();
        activity.PlaySound(url);
        TestHosts.waitFor(() -> played.get() >= 16000);
        // Exactly the 50 frames of 320 samples, 16000, must be played, no more.
        assertEquals(16000, played.get());
    }

    @Test
    public void playSoundOfAnUnknownUrlPlaysNothing() throws Exception {
        TestHosts.server();
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        AtomicInteger played = TestHosts.speaker();
        activity.PlaySound("http://upload.example/chat/files/unknown.spx");
        // Nothing is played here, so this waits for PlaySound's background task to finish instead.
        TestHosts.awaitAsyncTasks();
        assertEquals(0, played.get());
        // The download message must not be logged under nceo, which shows the unknown URL did not
        // get as far as playback.
        assertFalse(log("nceo").contains("now had download"));
    }
}
