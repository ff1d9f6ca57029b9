package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.newpipe;

import io.reactivex.Single;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.stream.StreamInfo;

public final class ExtractorHelper {

    private ExtractorHelper() {
    }

    /**
     * Looks the stream up when subscribed to. Nothing is cached, so every lookup is a fresh load
     * whatever forceLoad says.
     */
    public static Single<StreamInfo> getStreamInfo(final int serviceId, final String url, boolean forceLoad) {
        return Single.fromCallable(() -> StreamInfo.getInfo(NewPipe.getService(serviceId), url));
    }
}
