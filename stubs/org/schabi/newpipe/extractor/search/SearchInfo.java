/* Stand-in for the NewPipe extractor library (not served by any registry here): only the members the app calls, talking to the stand-in media service (stubs/mediaservice) through the app's Downloader. */
package org.schabi.newpipe.extractor.search;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

import java.io.IOException;
import java.util.List;

/** The first results page of a query. */
public class SearchInfo {

    private final ListExtractor.InfoItemsPage<InfoItem> firstPage;

    private SearchInfo(ListExtractor.InfoItemsPage<InfoItem> firstPage) {
        this.firstPage = firstPage;
    }

    public static SearchInfo getInfo(StreamingService service, Page query) throws IOException, ReCaptchaException, ParsingException {
        return new SearchInfo(service.fetchPage(query));
    }

    public static ListExtractor.InfoItemsPage<InfoItem> getMoreItems(StreamingService service, Page query, Page page)
            throws IOException, ReCaptchaException, ParsingException {
        return service.fetchPage(page);
    }

    public List<InfoItem> getRelatedItems() {
        return firstPage.getItems();
    }

    public Page getNextPage() {
        return firstPage.getNextPage();
    }
}
