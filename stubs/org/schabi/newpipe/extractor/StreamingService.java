/* Stand-in for the NewPipe extractor library (not served by any registry here): only the members the app calls, talking to the stand-in media service (stubs/mediaservice) through the app's Downloader. */
package org.schabi.newpipe.extractor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class StreamingService {

    private final String baseUrl;

    StreamingService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public SearchQueryHandlerFactory getSearchQHFactory() {
        return new SearchQueryHandlerFactory();
    }

    /** Builds the address of a query's first results page. */
    public class SearchQueryHandlerFactory {
        public Page fromQuery(String query, List<String> contentFilter, String sortFilter) throws UnsupportedEncodingException {
            return new Page(baseUrl + "/search?q=" + URLEncoder.encode(query, "UTF-8") + "&page=0");
        }
    }

    public String getStreamUrl(String id) {
        return baseUrl + "/streams/" + id;
    }

    /**
     * One results page: {"items": [{"id", "title", "duration" in seconds, "thumbnail"}],
     * "nextpage": the address of the next page, while more are left}.
     */
    public ListExtractor.InfoItemsPage<InfoItem> fetchPage(Page page) throws IOException, ReCaptchaException, ParsingException {
        try {
            JSONObject json = new JSONObject(NewPipe.getDownloader().get(page.getUrl()));
            List<InfoItem> items = new ArrayList<>();
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new org.schabi.newpipe.extractor.stream.StreamInfoItem(baseUrl + "/watch?v=" + item.getString("id"),
                        item.getString("title"), item.optString("thumbnail", null), item.getLong("duration")));
            }
            Page next = json.has("nextpage") ? new Page(json.getString("nextpage")) : null;
            return new ListExtractor.InfoItemsPage<>(items, next);
        } catch (org.json.JSONException e) {
            throw new ParsingException("Bad results page: " + e.getMessage());
        }
    }
}
