/* Stand-in for the NewPipe extractor library (not served by any registry here): only the members the app calls, talking to the stand-in media service (stubs/mediaservice) through the app's Downloader. */
package org.schabi.newpipe.extractor;

public abstract class InfoItem {

    public enum InfoType {
        STREAM
    }

    private final InfoType infoType;
    private final String url;
    private final String name;
    private final String thumbnailUrl;

    protected InfoItem(InfoType infoType, String url, String name, String thumbnailUrl) {
        this.infoType = infoType;
        this.url = url;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
    }

    public InfoType getInfoType() {
        return infoType;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
