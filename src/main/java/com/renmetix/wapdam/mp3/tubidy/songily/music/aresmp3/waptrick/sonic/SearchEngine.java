/*
 * Runs song searches through two paths that share the fragment, the busy flag and nextPage. As an
 * AsyncTask it calls start_search for rising engine numbers in the background, hands the combined
 * list to fragment.fillData on completion, and on cancellation tears the search down and may start
 * a normal or scroll search. Through RxJava, searchNewYT asks the NewPipe extractor for a first or
 * following page off the main thread; results return on the main thread to handleResult or
 * handleNextResults, which turn stream items into Songs and pass them with nextPage and a status
 * code to the fragment, while failures go through onError.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.newpipe.ReCaptchaActivity;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class SearchEngine extends AsyncTask {

    private List<Song> songs;
    private SearchFragment fragment;

    /**
     * Search text; searchNewYT rewrites it in place, so later calls see the converted form.
     */
    private String word;
    private int searchEngineNumber;
    /**
     * Next page reported by the last response, sent to the fragment with each result batch so it
     * can ask for more.
     */
    private Page nextPage;
    /**
     * Highest engine number doInBackground will advance to.
     */
    public static int SEARCH_COUNT = 15;
    private boolean startNormalSearch = false;
    private boolean startScrollSearch = false;
    /**
     * Set only in onPreExecute and cleared by onPostExecute, onCancelled, onError and both result
     * handlers.
     */
    private boolean busy = false;
    private Disposable searchDisposable;

    /**
     * doInBackground keeps asking further engines until at least this many songs are collected.
     */
    private static final int MIN_SEARCH_RESULT = 50;


    private String nextPageToken;
    /**
     * Cleared by disposeDisposable and before each first-page search.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    public SearchEngine(@NonNull SearchFragment fragment, Activity activity, String word, int engineNo) {
        this.fragment = fragment;
        this.word = word;
        searchEngineNumber = engineNo;
    }


    @Override
    protected void onPreExecute() {

        busy = true;
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        songs = new ArrayList<>();

        songs = start_search(searchEngineNumber);
        Log.e("test", "SearchEngine => Start_search: " + searchEngineNumber);

        List<Song> tempSong = new ArrayList<>();

        // Stops at MIN_SEARCH_RESULT songs, at engine SEARCH_COUNT, or on cancel. Starting from
        // engine 3 with empty batches, engines 4 to 15 are tried, 12 more calls.
        while (songs.size() < MIN_SEARCH_RESULT && searchEngineNumber < SEARCH_COUNT && !isCancelled()) {
            searchEngineNumber++;

            tempSong = start_search(searchEngineNumber);

            // Checked again after the call so a batch that finished after cancel is not added.
            if (isCancelled())
                break;

            songs.addAll(tempSong);

            // The engine number is reported only while the fragment's activity exists and is not
            // finishing.
            if (null != fragment.getActivity() && !fragment.getActivity().isFinishing()) {
                fragment.setSearchEngineNumber(searchEngineNumber);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {

        // Results are dropped if the fragment has lost its activity, but busy is cleared anyway.
        if (null != fragment.getActivity() && !fragment.getActivity().isFinishing()) {
            fragment.fillData(songs);
        }
        busy = false;
        super.onPostExecute(o);
    }

    /**
     * The fragment is told first, then the pending request is dropped so its results cannot arrive
     * afterwards. After cancel(true), onCancelled runs instead of onPostExecute.
     */
    public void cancelTask(boolean canceledByUser) {
        fragment.cancelSearch(canceledByUser);
        disposeDisposable();
        this.cancel(true);
    }

    public void setInitNormalSearch(boolean normalSearch) {
        startNormalSearch = normalSearch;
    }

    public void setInitScrollSearch(boolean scrollSearch) {
        startScrollSearch = scrollSearch;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Runs instead of onPostExecute after cancel. The old search is destroyed first; a pending
     * normal search wins over a scroll search, and the flag is reset so each restart happens once.
     */
    @Override
    protected void onCancelled() {
        fragment.destroySearch();

        if (startNormalSearch) {
            fragment.initSearch();
            startNormalSearch = false;
        } else if (startScrollSearch) {
            fragment.initScrollSearch();
            startScrollSearch = false;
        }

        busy = false;

        super.onCancelled();
    }

    /**
     * Returns a new empty list for every n, so each batch adds nothing.
     */
    private List<Song> start_search(int n) {
        List<Song> songs = new ArrayList<>();
        SearchApi api = new SearchApi();

        return songs;
    }


    /*//////////////////////////////////////////////////////////////////////////
    // Searching
    //////////////////////////////////////////////////////////////////////////*/

    public static Single<SearchInfo> searchFor(final int serviceId,
                                               final String query,
                                               final List<String> contentFilter,
                                               final String sortFilter) {
        // fromCallable defers the blocking SearchInfo.getInfo call until subscription, so it runs
        // on the scheduler given to subscribeOn and any exception it throws becomes an onError
        // signal.
        return Single.fromCallable(() -> SearchInfo.getInfo(NewPipe.getService(serviceId), NewPipe
                .getService(serviceId)
                .getSearchQHFactory()
                .fromQuery(query, contentFilter, sortFilter)));
    }

    public static Single<ListExtractor.InfoItemsPage> getMoreSearchItems(final int serviceId,
                                                                         final String query,
                                                                         final List<String> contentFilter,
                                                                         final String sortFilter,
                                                                         final Page page) {
        // Same deferral for a later page, fetched from the Page handed in.
        return Single.fromCallable(() -> SearchInfo.getMoreItems(NewPipe.getService(serviceId), NewPipe
                .getService(serviceId)
                .getSearchQHFactory()
                .fromQuery(query, contentFilter, sortFilter), page));
    }


    /**
     * dispose stops the current request so its callbacks never run; clear disposes everything in
     * the composite but leaves it usable.
     */
    public void disposeDisposable() {
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        if (disposables != null) {
            disposables.clear();
        }
    }

    /*
    N E W   Y T   S E A R C H
     */
    public void searchNewYT(Page page) {

        // Turns "%20" into "+", so "love%20song" becomes "love+song", and stores it back in word.
        word = word.replace("%20", "+");

        final int serviceId = 0;
        String searchString = word;
        String[] contentFilter = {"videos"};

        // A non-null page continues the previous search and is handled by handleNextResults; null
        // starts a new one handled by handleResult. Either way the earlier request is disposed
        // first, so only the latest one can deliver.
        if (page != null) {
            if (searchDisposable != null) searchDisposable.dispose();
            searchDisposable = getMoreSearchItems(serviceId, searchString, Arrays.asList(contentFilter), "", page)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleNextResults, this::onError);
        } else {
            if (disposables != null) disposables.clear();
            if (searchDisposable != null) searchDisposable.dispose();
            searchDisposable = searchFor(serviceId, searchString, Arrays.asList(contentFilter), "")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleResult, this::onError);

        }

    }


    /**
     * Maps the failure to the status passed on: 1 after a captcha, which also opens the challenge
     * screen, -1 when nothing was found, and 1 for any other error. Each path clears busy and
     * hands the fragment an empty list.
     */
    public void onError(final Throwable exception) {

        if (exception instanceof ReCaptchaException) {
            onReCaptchaException((ReCaptchaException) exception);
            busy = false;


            List<Song> songs = new ArrayList<>();


            finishYTSearch(songs, 1);

        } else if (exception instanceof SearchExtractor.NothingFoundException) {
            busy = false;
            List<Song> songs = new ArrayList<>();
            finishYTSearch(songs, -1);
        } else {
            Log.e("test", exception instanceof ParsingException ? "parse exception" : "general exception");

            busy = false;
            List<Song> songs = new ArrayList<>();
            finishYTSearch(songs, 1);
        }


    }


    /**
     * Needs the fragment to be attached, as getActivity is used directly. The challenge URL goes
     * in the "recaptcha_url_extra" extra, and the fragment's activity gets the result under
     * request code 10.
     */
    public void onReCaptchaException(ReCaptchaException exception) {
        Log.d("test", "onReCaptchaException() called");
        Intent result = new Intent(fragment.getActivity(), ReCaptchaActivity.class);
        result.putExtra("recaptcha_url_extra", exception.getUrl());
        fragment.getActivity().startActivityForResult(result, 10);
    }


    public void handleResult(@NonNull SearchInfo result) {

        List<Song> temp = new ArrayList<>();

        // Stored before the checks so the page is kept even when this batch is empty.
        nextPage = result.getNextPage();
        if (!result.getRelatedItems().isEmpty()) {
            // A conversion failure yields an empty list that is still reported with status 0.
            try {
                temp = fillResults(result.getRelatedItems());
            } catch (Exception e) {
                temp = new ArrayList<>();
            }


        } else {
            // An empty page is routed through onError, so the fragment gets status -1.
            onError(new SearchExtractor.NothingFoundException(""));
            return;
        }

        busy = false;
        finishYTSearch(temp, 0);
    }


    /**
     * Keeps only stream items. The id is the text after "?v=" in the item URL: a URL ending in
     * "?v=abc123" gives val "abc123" and id "ytextreme-abc123". Items with no "?v=", or with an
     * empty title, are skipped.
     */
    private List<Song> fillResults(List<InfoItem> items) {


        List<Song> songs = new ArrayList<>();

        if (items.size() > 0) {

            for (InfoItem item : items) {
                if (item.getInfoType() == InfoItem.InfoType.STREAM) {
                    StreamInfoItem streamInfoItem = (StreamInfoItem) item;
                    String beforeit = "";
                    String val = "";
                    // The greedy group runs to the end of the URL, so "?v=abc&t=5" captures
                    // "abc&t=5".
                    Pattern pattern2 = Pattern.compile("\\?v=(.*)");
                    Matcher matcher2 = pattern2.matcher(streamInfoItem.getUrl());
                    if (matcher2.find()) {
                        beforeit = matcher2.group(1);
                    }

                    val = beforeit;

                    if (val == null || TextUtils.isEmpty(val)) continue;


                    String sourceName = "ytextreme";

                    String id = sourceName + "-" + val;
                    String title = streamInfoItem.getName();
                    // Formatted as clock text by parseDuration2; a zero or negative length becomes
                    // an empty string.
                    String duration = parseDuration2(streamInfoItem.getDuration());
                    String thumb = null;

                    if (streamInfoItem.getThumbnailUrl() != null) {
                        thumb = streamInfoItem.getThumbnailUrl();
                    }

                    if (id != null && !id.isEmpty() && !title.isEmpty()) {
                        Song m = new Song(id, title, duration, val);
                        if (thumb != null)
                            m.setThumb(thumb);
                        songs.add(m);
                    }

                }
            }
        }


        return songs;
    }


    /**
     * Mirrors handleResult for later pages: nextPage is updated first, and an empty page goes to
     * onError.
     */
    public void handleNextResults(@NonNull ListExtractor.InfoItemsPage result) {
        List<Song> temp = new ArrayList<>();
        nextPage = result.getNextPage();
        if (!result.getItems().isEmpty()) {
            try {
                temp = fillResults(result.getItems());
            } catch (Exception e) {
                temp = new ArrayList<>();
            }
        }else {
            onError(new SearchExtractor.NothingFoundException(""));
            return;
        }
        busy = false;
        finishYTSearch(temp, 0);
    }


    /**
     * Seconds to clock text: 3725 gives "01:02:05", 125 gives "02:05", and 0 or less gives "".
     */
    public String parseDuration2(long secs) {
        if (secs > 0) {
            if (secs / 3600 > 0) {
                return String.format("%02d:%02d:%02d", secs / 3600, secs % 3600 / 60, secs % 60);
            } else {
                return String.format("%02d:%02d", secs % 3600 / 60, secs % 60);
            }
        }
        return "";
    }


    /**
     * diff is the status code: 0 for results, -1 for nothing found, 1 for a captcha or other
     * error. Nothing is sent if the fragment's activity is gone or finishing.
     */
    public void finishYTSearch(List<Song> songs, int diff) {
        if (null != fragment.getActivity() && ! fragment.getActivity().isFinishing()) {
            fragment.finishYTSearch(songs, nextPage, diff);
        }
    }
}
