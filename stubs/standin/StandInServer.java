// Stand-in for the game's chat file server (http://upload.example/chat/...) and for the speech
// recognizer that the speech SDK posts to. One JDK HttpServer on this machine answers both; the
// code's fixed URLs reach it through the JVM settings http.proxyHost=127.0.0.1 and
// http.proxyPort=port(), and it answers those proxy-form requests by their path. Uploads are kept
// in memory; speech (16 kHz mono 16-bit PCM) is handed to Debian's pocketsphinx_continuous.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final String FILES = "/chat/files/";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger uploads = new AtomicInteger();

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chat/uploadfile", this::upload);
        server.createContext(FILES, this::serve);
        server.createContext("/speech/recognize", this::recognize);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stores the body and answers where to GET it. */
    private void upload(HttpExchange exchange) throws IOException {
        String name = uploads.incrementAndGet() + ".spx";
        files.put(name, exchange.getRequestBody().readAllBytes());
        answer(exchange, 200, "{\"url\": \"http://upload.example" + FILES + name + "\"}");
    }

    /** Serves a stored file, or the slice that a "Range: bytes=a-b" header asks for. */
    private void serve(HttpExchange exchange) throws IOException {
        byte[] file = files.get(exchange.getRequestURI().getPath().substring(FILES.length()));
        if (file == null) {
            answer(exchange, 404, "no such file");
            return;
        }
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (!range.matches()) {
            answer(exchange, 200, file);
            return;
        }
        int from = Integer.parseInt(range.group(1));
        int to = Math.min(Integer.parseInt(range.group(2)), file.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        answer(exchange, 206, Arrays.copyOfRange(file, from, to + 1));
    }

    /** Answers a JSON array with one segment, [text], for each line of text the recognizer prints. */
    private void recognize(HttpExchange exchange) throws IOException {
        Path pcm = Files.createTempFile("speech", ".raw");
        try {
            Files.write(pcm, exchange.getRequestBody().readAllBytes());
            Process recognizer = new ProcessBuilder("pocketsphinx_continuous", "-infile", pcm.toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            JSONArray segments = new JSONArray();
            try (BufferedReader lines = new BufferedReader(
                    new InputStreamReader(recognizer.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    if (!line.isBlank()) {
                        segments.put(new JSONArray().put(line.trim()));
                    }
                }
            }
            answer(exchange, 200, segments.toString());
        } finally {
            Files.delete(pcm);
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        answer(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
