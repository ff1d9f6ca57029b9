/*
 * A plain holder of one song's values, with no logic of its own: each setter stores its argument
 * as given and each getter returns it. The six public fields can also be read and written
 * directly, so a value set through setTitle and one written to title land in the same field.
 * Util.getAllSongList fills one Song for each .mp3 or .m4a file it finds. The download fields,
 * progress and the three labels, only hold what callers put there.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model;

/**
 * One song: a search result, a row of the download list or a file of the music library. The
 * adapters read id, title, duration, thumb, status and artistName directly.
 */
public class Song {

    /**
     * For a library song getAllSongList sets this to the file's absolute path, the same value it
     * passes as downloadLink.
     */
    public String id;
    public String title;
    /**
     * Kept as text. getAllSongList puts in the metadata's duration in milliseconds, or "0" when
     * reading the file fails.
     */
    public String duration;
    public String thumb;
    public int status;
    public String artistName;

    /**
     * Zero until setDbId is called.
     */
    private long dbId;
    private String rawId;
    private String downloadLink;
    private String filePath;
    /**
     * getAllSongList stores file.length() here.
     */
    private double size;
    private String date;
    private int progress;
    private String speedLabel;
    private String sizeLabel;
    private String timeLabel;

    /**
     * Leaves every field null or zero.
     */
    public Song() {
    }

    /**
     * downloadLink is the video id for a search result and the file path for a library song.
     */
    public Song(String id, String title, String duration, String downloadLink) {
        // Only these four fields are set. status, progress, size and dbId stay zero, and the rest
        // stay null.
        this.id = id;
        this.title = title;
        this.duration = duration;
        this.downloadLink = downloadLink;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRawId() {
        return rawId;
    }

    public void setRawId(String rawId) {
        this.rawId = rawId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getSpeedLabel() {
        return speedLabel;
    }

    public void setSpeedLabel(String speedLabel) {
        this.speedLabel = speedLabel;
    }

    public String getSizeLabel() {
        return sizeLabel;
    }

    public void setSizeLabel(String sizeLabel) {
        this.sizeLabel = sizeLabel;
    }

    public String getTimeLabel() {
        return timeLabel;
    }

    public void setTimeLabel(String timeLabel) {
        this.timeLabel = timeLabel;
    }
}
