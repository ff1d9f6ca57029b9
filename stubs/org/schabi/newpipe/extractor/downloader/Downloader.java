/* Stand-in for the NewPipe extractor library (not served by any registry here): only the members the app calls, talking to the stand-in media service (stubs/mediaservice) through the app's Downloader. */
package org.schabi.newpipe.extractor.downloader;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

import java.io.IOException;

/** Fetches pages of the service; the app hands its own to NewPipe.init. */
public abstract class Downloader {
    /** The body of the page at url; a captcha challenge throws ReCaptchaException. */
    public abstract String get(String url) throws IOException, ReCaptchaException;
}
