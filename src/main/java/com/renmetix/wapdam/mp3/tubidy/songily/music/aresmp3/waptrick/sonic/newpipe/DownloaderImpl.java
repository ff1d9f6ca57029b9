/*
 * Serves each NewPipe text request as one GET. It sets the optional User-Agent and the timeouts,
 * then either maps the status code to an exception or reads the whole body, and it disconnects on
 * every path.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.newpipe;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP side of NewPipe, over HttpURLConnection. An answer 429 is the service asking for a
 * captcha: it becomes a ReCaptchaException with the page to solve (the answer's Location).
 */
public class DownloaderImpl extends Downloader {

    private final String userAgent;

    /**
     * Private, so instances come only from init.
     */
    private DownloaderImpl(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * A null userAgent keeps the one HttpURLConnection sends by itself.
     */
    public static DownloaderImpl init(String userAgent) {
        return new DownloaderImpl(userAgent);
    }

    @Override
    public String get(String url) throws IOException, ReCaptchaException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // Allows 15 seconds for connecting and 15 seconds for each read; running out of either
            // throws an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // This call sends the request and waits for the status line.
            int code = connection.getResponseCode();
            if (code == 429) {
                String page = connection.getHeaderField("Location");
                throw new ReCaptchaException("reCaptcha challenge requested", page != null ? page : url);
            }
            // Every other 4xx and 5xx answer ends here, with the code and URL in the message.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Decoded as UTF-8, whatever charset the answer declares.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
