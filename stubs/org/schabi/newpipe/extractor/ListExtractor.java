/* Stand-in for the NewPipe extractor library (not served by any registry here): only the members the app calls, talking to the stand-in media service (stubs/mediaservice) through the app's Downloader. */
package org.schabi.newpipe.extractor;

import java.util.List;

public class ListExtractor {

    public static class InfoItemsPage<T extends InfoItem> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() {
            return items;
        }

        /** null on the last page. */
        public Page getNextPage() {
            return nextPage;
        }
    }
}
