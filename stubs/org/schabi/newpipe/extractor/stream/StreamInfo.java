/* Stand-in for the NewPipe extractor library (not served by any registry here): only the members the app calls, talking to the stand-in media service (stubs/mediaservice) through the app's Downloader. */
package org.schabi.newpipe.extractor.stream;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The audio streams of one item: {"audio": [{"url"}]}, each url carrying its itag. */
public class StreamInfo {

    private final List<AudioStream> audioStreams;

    private StreamInfo(List<AudioStream> audioStreams) {
        this.audioStreams = audioStreams;
    }

    /** url is a watch address whose v parameter holds the item's id. */
    public static StreamInfo getInfo(StreamingService service, String url)
            throws IOException, ReCaptchaException, ParsingException {
        String id = Uri.parse(url).getQueryParameter("v");
        if (id == null || id.isEmpty()) {
            throw new ParsingException("No item id in " + url);
        }
        try {
            JSONArray audio = new JSONObject(NewPipe.getDownloader().get(service.getStreamUrl(id))).getJSONArray("audio");
            List<AudioStream> streams = new ArrayList<>();
            for (int i = 0; i < audio.length(); i++) {
                streams.add(new AudioStream(audio.getJSONObject(i).getString("url")));
            }
            return new StreamInfo(streams);
        } catch (JSONException e) {
            throw new ParsingException("Bad stream info: " + e.getMessage());
        }
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
