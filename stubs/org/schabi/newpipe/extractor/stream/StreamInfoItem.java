/* Stand-in for the NewPipe extractor library (not served by any registry here): only the members the app calls, talking to the stand-in media service (stubs/mediaservice) through the app's Downloader. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private final long duration;

    public StreamInfoItem(String url, String name, String thumbnailUrl, long duration) {
        super(InfoType.STREAM, url, name, thumbnailUrl);
        this.duration = duration;
    }

    /** In seconds. */
    public long getDuration() {
        return duration;
    }
}
