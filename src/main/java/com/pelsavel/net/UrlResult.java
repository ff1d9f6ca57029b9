package com.pelsavel.net;

import java.net.URL;
import java.util.Map;

/** An address that lists hosts, with the request headers (String to String) to send to it. */
public class UrlResult {
    public final URL url;
    public final Map headers;

    public UrlResult(URL url, Map headers) {
        this.url = url;
        this.headers = headers;
    }
}
