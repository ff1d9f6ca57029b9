/* Stand-in for the NewPipe extractor library (not served by any registry here): only the members the app calls, talking to the stand-in media service (stubs/mediaservice) through the app's Downloader. */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public class NewPipe {

    private static Downloader downloader;

    public static void init(Downloader d, Localization localization, ContentCountry contentCountry) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    /**
     * Service 0 is the media service whose address the system property media.service.url gives.
     */
    public static StreamingService getService(int serviceId) throws ParsingException {
        if (serviceId != 0) {
            throw new ParsingException("No service " + serviceId);
        }
        return new StreamingService(System.getProperty("media.service.url", "http://localhost:8480"));
    }
}
