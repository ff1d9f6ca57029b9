/* Stand-in for the video service the app searches (it can't be had here): a small HTTP server on loopback over a folder of MP3 files. */
package mediaservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each file of the folder is an item: its id is the file name without ".mp3", its title the id
 * with spaces for dashes. The service answers, over HTTP/1.1 with one request a connection and
 * header names in lower case as HTTP/2 services send them:
 * <ul>
 * <li>/search?q=words&amp;page=n: the items whose title holds every word, PAGE_SIZE a page, as
 * {"items": [{"id", "title", "duration" in seconds, "thumbnail"}], "nextpage"} where nextpage is
 * there while more items are left;</li>
 * <li>/streams/id: {"audio": [{"url"}]}, the item's audio in two formats told apart by itag;</li>
 * <li>/audio/id?itag=n: the file, with HEAD, content-length and byte ranges;</li>
 * <li>/thumb/id: the folder's thumb.png;</li>
 * <li>/captcha: the page to solve after askCaptchaOnce has made one search answer 429.</li>
 * </ul>
 * setRate slows the audio down, as a slow network would.
 */
public class MediaServer {

    public static final int PAGE_SIZE = 2;
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final File folder;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private ServerSocket server;
    private String baseUrl;
    private volatile boolean captchaPending;
    private volatile int rate;

    public MediaServer(File folder) {
        this.folder = folder;
    }

    /** Starts on a free loopback port and returns the service's address. */
    public String start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = new ServerSocket(0, 50, loopback);
        baseUrl = "http://" + loopback.getHostAddress() + ":" + server.getLocalPort();
        workers.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return baseUrl;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The next search answers 429, pointing at the captcha page. */
    public void askCaptchaOnce() {
        captchaPending = true;
    }

    /** Sends audio at most this many bytes a second, as a slow network would; 0 for no limit. */
    public void setRate(int bytesPerSecond) {
        rate = bytesPerSecond;
    }

    /** Whole seconds of a constant bit rate MPEG-1 Layer III file. */
    public static long durationSeconds(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int offset = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            offset = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
        }
        int kbps = MPEG1_LAYER3_KBPS[(data[offset + 2] >> 4) & 0x0F];
        return Math.round((data.length - offset) * 8.0 / (kbps * 1000));
    }

    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = in.readLine().split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            URI uri = URI.create(requestLine[1]);
            handle(out, requestLine[0].equals("HEAD"), uri.getPath(), parseQuery(uri.getRawQuery()), headers.get("range"));
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no request
        }
    }

    private void handle(OutputStream out, boolean head, String path, Map<String, String> query, String range) throws IOException {
        if (path.equals("/search")) {
            search(out, query.getOrDefault("q", ""), Integer.parseInt(query.getOrDefault("page", "0")));
        } else if (path.startsWith("/streams/") && song(path.substring(9)).isFile()) {
            String id = path.substring(9);
            send(out, 200, "application/json", "", "{\"audio\":[{\"url\":\"" + baseUrl + "/audio/" + id + "?itag=251\"},{\"url\":\""
                    + baseUrl + "/audio/" + id + "?itag=140\"}]}");
        } else if (path.startsWith("/audio/") && song(path.substring(7)).isFile()) {
            audio(out, head, song(path.substring(7)), range);
        } else if (path.startsWith("/thumb/")) {
            byte[] png = Files.readAllBytes(new File(folder, "thumb.png").toPath());
            respond(out, 200, "content-type: image/png\r\ncontent-length: " + png.length + "\r\n", png);
        } else if (path.equals("/captcha")) {
            send(out, 200, "text/html", "", "<html><body><form action=\"/solved\"><button>I am not a robot</button></form></body></html>");
        } else if (path.equals("/solved")) {
            send(out, 200, "text/html", "", "<html><body>Thank you</body></html>");
        } else {
            send(out, 404, "text/plain", "", "Not found");
        }
    }

    private void search(OutputStream out, String words, int page) throws IOException {
        if (captchaPending) {
            captchaPending = false;
            send(out, 429, "text/html", "location: " + baseUrl + "/captcha\r\n", "<html><body><a href=\"/captcha\">Solve the captcha</a></body></html>");
            return;
        }
        List<File> found = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        Arrays.sort(files);
        for (File file : files) {
            String title = title(file).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : words.toLowerCase(Locale.US).trim().split("\\s+")) {
                all &= title.contains(word);
            }
            if (all) {
                found.add(file);
            }
        }
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (int i = page * PAGE_SIZE; i < Math.min(found.size(), (page + 1) * PAGE_SIZE); i++) {
            String id = id(found.get(i));
            json.append(i > page * PAGE_SIZE ? "," : "").append("{\"id\":\"").append(id).append("\",\"title\":\"")
                    .append(title(found.get(i))).append("\",\"duration\":").append(durationSeconds(found.get(i)))
                    .append(",\"thumbnail\":\"").append(baseUrl).append("/thumb/").append(id).append("\"}");
        }
        json.append("]");
        if (found.size() > (page + 1) * PAGE_SIZE) {
            json.append(",\"nextpage\":\"").append(baseUrl).append("/search?q=").append(URLEncoder.encode(words, "UTF-8"))
                    .append("&page=").append(page + 1).append("\"");
        }
        send(out, 200, "application/json", "", json.append("}").toString());
    }

    /** The file, or the bytes of a "range: bytes=start-end" request with 206. HEAD sends the headers only. */
    private void audio(OutputStream out, boolean head, File file, String range) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String headers = "content-type: audio/mpeg\r\naccept-ranges: bytes\r\n";
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Long.parseLong(bounds[0]);
            end = bounds[1].isEmpty() ? end : Math.min(end, Long.parseLong(bounds[1]));
            if (start > end) {
                respond(out, 416, "content-range: bytes */" + length + "\r\ncontent-length: 0\r\n", new byte[0]);
                return;
            }
            code = 206;
            headers += "content-range: bytes " + start + "-" + end + "/" + length + "\r\n";
        }
        byte[] bytes = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(bytes);
        }
        respond(out, code, headers + "content-length: " + bytes.length + "\r\n", new byte[0]);
        for (int sent = 0, step = rate > 0 ? Math.max(1, rate / 10) : bytes.length; !head && sent < bytes.length; sent += step) {
            out.write(bytes, sent, Math.min(step, bytes.length - sent));
            out.flush();
            if (rate > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private File song(String id) {
        return new File(folder, id + ".mp3");
    }

    private static String id(File file) {
        return file.getName().substring(0, file.getName().length() - 4);
    }

    private static String title(File file) {
        return id(file).replace('-', ' ').replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void send(OutputStream out, int code, String type, String headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        respond(out, code, headers + "content-type: " + type + "; charset=utf-8\r\ncontent-length: " + bytes.length + "\r\n", bytes);
    }

    private static void respond(OutputStream out, int code, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + " " + (code < 300 ? "OK" : "Error") + "\r\n" + headers + "connection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
