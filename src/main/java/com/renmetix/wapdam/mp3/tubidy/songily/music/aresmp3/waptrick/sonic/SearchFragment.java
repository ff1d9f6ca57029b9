/*
 * Runs a paged song search from a text box and shows the results in a list with a loading footer.
 * A search press goes through initSearch, which saves the current state into the prev* fields,
 * reads the new word and resets the page counter to 1. startSearch then builds a SearchEngine and
 * asks it for a page, and the result comes back through finishYTSearch into fillData and the
 * adapter. Reaching the end of the list calls initScrollSearch, which raises searchEngineNumber
 * and requests the page held in nextPage. cancelSearch puts the saved prev* values back, so the
 * saving step in clearSearchFields or doScrollSearch has to run before any search that may be
 * cancelled.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;

import java.util.List;

import org.schabi.newpipe.extractor.Page;

public class SearchFragment extends ListFragment implements AbsListView.OnScrollListener {

    /**
     * Query of the current search; it stays empty until the first search reads the text box.
     */
    private String                  word                    = "";
    /**
     * Query from before the latest clearSearchFields; cancelSearch restores it unless it is the
     * empty string.
     */
    private String                  prevWord;
    /**
     * One-based page counter of the current query: clearSearchFields resets it to 1,
     * doScrollSearch raises it, and onScroll stops paging when it reaches
     * SearchEngine.SEARCH_COUNT.
     */
    private int                     searchEngineNumber      = 1;
    /**
     * True until a query's first page is shown; while true, the adapter replaces its rows instead
     * of appending them and the list jumps to the top.
     */
    private boolean                 firstSearch             = true;
    private boolean                 prevFirstSearch         = true;
    private int                     prevSearchEngineNumber  = 1;
    /**
     * Page number of the last page that fillData showed; onScroll stops paging once this reaches
     * SEARCH_COUNT.
     */
    private int                     finishScroll            = 1;
    /**
     * Blocks scroll paging while a page loads; it starts as true, so no scroll search can fire
     * until fillData or cancelSearch first clears it.
     */
    private boolean                 searching               = true;
    /**
     * Set only by doScrollSearch, so fillData never treats a scroll page as the first page of a
     * query.
     */
    private boolean                 searching2              = false;
    /**
     * Set by a touch drag and cleared by onScroll after it starts a load, so each drag to the end
     * requests at most one page.
     */
    private boolean                 userScrolled            = false;
    private EditText                inputSearch;
    /**
     * Page token from the last result, handed to searchNewYT; initSearch sets it to null so a new
     * query starts at its first page.
     */
    private Page                    nextPage;
    private Page                    prevNextPage;
    /**
     * While true, startSearch builds no engine.
     */
    private boolean                 fragmentPaused          = false;
    private SearchListAdapter       searchListAdapter;
    private ListView                searchListView;
    private ImageButton             searchButton;
    private ImageButton             removeClearButton;
    /**
     * Engine of the latest request; fillData and destroySearch set it to null, and the button
     * handlers check isBusy on it before starting anything new.
     */
    private SearchEngine            searchEngine;
    private ProgressDialog          searchDialog;
    private FrameLayout             footerFLayout;
    private View                    footer_view;
    private ViewSongDialog          songDetailView;
    private Activity                activity;
    /**
     * Status passed to the last finishYTSearch, reset to 0 for each new request; onScroll pages
     * only while it is zero or more.
     */
    private int                     searchStatus            = 0;

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list and its footer are set up later in onActivityCreated; only the search bar is
        // wired here.
        final View    view         = inflater.inflate(R.layout.search_frag, container, false);
        inputSearch               = (EditText) view.findViewById(R.id.search_input);
        searchButton              = (ImageButton)view.findViewById(R.id.search_btn);
        removeClearButton         = (ImageButton)view.findViewById(R.id.remove_btn);
        removeClearButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (inputSearch != null) {
                    inputSearch.setText("");
                    inputSearch.requestFocus();
                }
            }
        });
        
        // The dialog is built here so that the listeners set up next can show it.
        initProgressDialog();
        initSearchButton();

        return view;
    }

    @Override
    public void onDestroy() {
        // Stops the engine's pending work and closes a visible dialog, which would otherwise
        // outlive the fragment's window.
        if (searchEngine != null)
            searchEngine.disposeDisposable();
        if (searchDialog != null && searchDialog.isShowing())
            searchDialog.dismiss();
        super.onDestroy();
    }

    /**
     * init progress dialog
     */
    private void initProgressDialog() {
        searchDialog = new ProgressDialog(getActivity());
        searchDialog.setMessage(getResources().getString(R.string.searching));
        searchDialog.setTitle(getResources().getString(R.string.search));
        // The Cancel button and a back-press cancel both call cancelTask(true), whereas the search
        // handlers call cancelTask(false) after setting a pending-search flag on the engine.
        searchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (searchEngine != null)
                    searchEngine.cancelTask(true);
            }
        });
        searchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (searchEngine != null)
                    searchEngine.cancelTask(true);
            }
        });
    }

    // Set up the search input and search button listeners.
    private void initSearchButton() {
        // The listener returns true, which consumes the touch, so focus and the soft keyboard are
        // requested by hand; the NullPointerException catch covers getActivity returning null once
        // the fragment is detached.
        inputSearch.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    inputSearch.requestFocusFromTouch();
                    InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                    lManager.showSoftInput(inputSearch, 1);
                }
                catch (NullPointerException ne) {}
                return true;
            }
        });
        inputSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter sends both a down event and an up event; only the down event
                // goes on, so one key press starts one search.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // A null event comes from a soft-keyboard action, which is treated like Enter.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (searchEngine != null) {
                        // A running engine is not replaced here: it is flagged for a normal search
                        // and cancelled with false, and the dialog stays up until a result or a
                        // cancel closes it.
                        if (searchEngine.isBusy()) {
                            searchEngine.setInitNormalSearch(true);
                            searchEngine.cancelTask(false);
                            if (!searchDialog.isShowing())
                                searchDialog.show();
                        }
                        else {
                            initSearch();
                        }
                    }
                    else {
                        initSearch();
                    }
                    return true;
                }
                return false;
            }
        });
        inputSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while the box holds text.
                if (s.length() > 0) {
                    removeClearButton.setVisibility(View.VISIBLE);
                }
                else {
                    removeClearButton.setVisibility(View.GONE);
                }
            }
        });
        // Same routing as the keyboard action, so both triggers act the same on a busy engine.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchEngine != null) {
                    if (searchEngine.isBusy()) {
                        searchEngine.setInitNormalSearch(true);
                        searchEngine.cancelTask(false);
                        if (!searchDialog.isShowing())
                            searchDialog.show();
                    }
                    else {
                        initSearch();
                    }
                }
                else {
                    initSearch();
                }
            }
        });
    }

    /**
     * The order matters: clearSearchFields saves the old state before reading the new word, and
     * nextPage is nulled so that page 1 is fetched, while prevNextPage still holds the old query's
     * token for cancelSearch.
     */
    public void initSearch() {
        clearSearchFields();
        nextPage = null;
        startSearch(searchEngineNumber);
    }

    /**
     * init variable before search
     */
    private void clearSearchFields() {
        // These saved values are exactly what cancelSearch writes back.
        prevWord                    = word;
        prevFirstSearch             = firstSearch;
        firstSearch                 = true;
        word                        = inputSearch.getText().toString();
        prevSearchEngineNumber      = searchEngineNumber;
        searchEngineNumber          = 1;

        //hide keyboard
        try {
            // Hiding the keyboard is best effort; a detached fragment or a missing window token is
            // ignored.
            if(getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), 0);
            }
        }
        catch(Exception e){}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The footer is an empty FrameLayout that stays on the list; doScrollSearch puts the
        // loading view inside it, and fillData and cancelSearch empty it, so the footer itself is
        // never added or removed again.
        footer_view         = getLayoutInflater().inflate(R.layout.searching_loading, null, false);
        footerFLayout       = new FrameLayout(getActivity());
        searchListView      = getListView();
        searchListView.addFooterView(footerFLayout);
        searchListView.setOnScrollListener(this);
        // One adapter for the fragment's life; it collects rows across pages of a query.
        searchListAdapter   = new SearchListAdapter(getActivity(), R.layout.search_list);
        setListAdapter(searchListAdapter);
    }

    public interface OnDialogClickedListener {
        void onDialogClicked(int which);
    }

    /**
     * cancel search from search interface
     */
    public void cancelSearch(boolean print) {
        // Restores the state saved before the failed or cancelled request. For example, a scroll
        // from page 2 saves 2 in prevSearchEngineNumber and moves to 3; cancelling puts the
        // counter back to 2, so the next scroll asks for page 3 again.
        if(searchDialog.isShowing())
            searchDialog.dismiss();
        if(print && getActivity() != null && !getActivity().isFinishing())
            ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.cancel_search_msg), "BOTTOM", 0);
        // If prevWord is empty, as it is on the very first search, the rejected word stays in
        // word.
        if(!"".equals(prevWord))
            word                      = prevWord;
        searchEngineNumber          = prevSearchEngineNumber;
        nextPage                    = prevNextPage;
        firstSearch                 = prevFirstSearch;
        // Removes the loading view and clears both flags, so scroll paging works again.
        footerFLayout.removeAllViews();
        searching                   = false;
        searching2                  = false;
    }

    public void destroySearch() {
        // Only drops the reference; unlike onDestroy, it does not dispose the engine's work.
        searchEngine                = null;
    }

    @TargetApi(11)
    private void startSearch(final int pageNumber) {
        // Empty and one-character words get the same toast, and no search starts: the state
        // from before it comes back and the loading footer goes.
        if(word != null && word.equals("")) {
            if(getActivity() != null && !getActivity().isFinishing())
                ((MainActivity) getActivity()).toastmake(getActivity().getResources().getString(R.string.word_to_short_msg), "TOP", 0);
            cancelSearch(false);
        }
        else if(word.length() <= 1) {
            if(getActivity() != null && !getActivity().isFinishing())
                ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.word_to_short_msg), "TOP", 0);
            cancelSearch(false);
        } else {
            // Nothing is requested while paused or when the activity is gone or finishing; only
            // page 1 shows the dialog, because later pages use the list footer instead.
            if(!fragmentPaused && getActivity() != null && !getActivity().isFinishing()) {
                if(pageNumber == 1) {
                    if(!searchDialog.isShowing())
                        searchDialog.show();
                }
                Log.e("test", "Engine Number: "+ pageNumber);
                // A new engine is built for every page and receives this fragment along with the
                // word and page number.
                searchEngine = new SearchEngine(this,
                        getActivity(),
                        word,
                        pageNumber);

                // Pages past SEARCH_COUNT are not requested.
                if(searchEngineNumber <= SearchEngine.SEARCH_COUNT)
                    {
                        searchStatus = 0;
                        searchEngine.searchNewYT(nextPage);
                    }
            }
        }
    }

    /**
     * Receives a finished page: the songs, the token for the page after it, and a status that
     * onScroll checks before paging again.
     */
    public void finishYTSearch(List<Song> testItems, Page nextPage, int status) {
        Log.e("test", "FINISH search YT");
        searchStatus = status;
        Log.e("test", "Search STATUS: "+searchStatus);
        this.nextPage       = nextPage;
        // Remember the last known next page so a cancelled search can restore it.
        prevNextPage             = nextPage;
        // Both branches fill the list, so an empty page still clears the footer, the flags and the
        // dialog.
        if (testItems.size() > 0) {
            fillData(testItems);
        } else {
            fillData(testItems);
            // With status 1 and no songs, the list moves up one row. For example, first visible
            // row 10 goes to 9, while row 1 goes to 0, because 1 - 1 is not above 0.
            if (status == 1) {
                searchListView.post(new Runnable() {
                    public void run() {
                        // Scroll back one row from the first visible position.
                        int _next = 0;
                        if (searchListView.getFirstVisiblePosition() - 1 > 0) {
                            _next = searchListView.getFirstVisiblePosition() - 1;
                        }
                        else {
                            _next = 0;
                        }
                        searchListView.smoothScrollToPosition(_next);
                    }
                });
            }
        }
    }

    /**
     * display search result data to frgament
     */
    public void fillData(List<Song> tmpSongs) {
        // The adapter replaces its rows when firstSearch is true and appends them otherwise.
        Song tmpSongsArr[]      = tmpSongs.toArray(new Song[tmpSongs.size()]);
        searchListAdapter.fillData(tmpSongsArr, firstSearch);
        footerFLayout.removeAllViews();
        prevSearchEngineNumber      = searchEngineNumber;

        // The not-found toast appears only for an empty first page, not for an empty later page.
        if(tmpSongs.isEmpty() && firstSearch) {
            if (isAdded() && getActivity()!= null && !getActivity().isFinishing())
                ((MainActivity) getActivity()).toastmake(getActivity().getResources().getString(R.string.songs_not_found), "BOTTOM", 0);
        }

        // On a query's first page the list goes to the top and firstSearch is cleared, so later
        // pages append; the interstitial is shown only here.
        if(firstSearch && !searching2) {
            searchListView.setSelection(0);
            firstSearch                 = false;
            prevFirstSearch             = false;
            // Interstitial ad when searching first time.
            ((MainActivity) getActivity()).displayInterstitial();
        }
        searching                   = false;
        searching2                  = false;
        // Once page SEARCH_COUNT has been shown, both limits in onScroll fail and no more pages
        // are requested.
        finishScroll                = searchEngineNumber;
        searchEngine                = null;
        // If dismissing throws, the dialog is dropped rather than the error being passed on.
        try {
            if (searchDialog.isShowing())
                searchDialog.dismiss();
        }
        catch(Exception e) {
            searchDialog = null;
        }
    }

    public void setSearchEngineNumber(int num) {
        searchEngineNumber  = num;
    }

    /**
     * Only a finger drag sets the flag, not a fling or a programmatic scroll.
     */
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        if(scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            userScrolled = true;
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (searchStatus >= 0) {
            // The check passes when the last row, including the footer, is on screen: with 20
            // rows, 8 visible and the first visible at 12, 20 - 8 = 12 <= 12.
            if(userScrolled && !searching && (totalItemCount - visibleItemCount) <= firstVisibleItem && searchEngineNumber <  SearchEngine.SEARCH_COUNT && finishScroll < SearchEngine.SEARCH_COUNT) {
                // Load the next page when the end of the list is reached.
                initScrollSearch();
                userScrolled            = false;
            }
        }
    }

    public void initScrollSearch() {
        // A busy engine is flagged for a scroll search and cancelled instead of being started
        // over.
        if (searchEngine != null) {
            if (searchEngine.isBusy()) {
                searchEngine.setInitScrollSearch(true);
                searchEngine.cancelTask(false);
            }
            else {
                doScrollSearch();
            }
        }
        else {
            doScrollSearch();
        }
    }

    private void doScrollSearch() {
        // The loading view appears in the footer, and the flags block further paging and keep this
        // page from counting as a first page.
        footerFLayout.addView(footer_view);
        searching               = true;
        searching2              = true;
        // For example, going from page 1 saves 1 and requests page 2 with the stored nextPage
        // token.
        prevSearchEngineNumber  = searchEngineNumber;
        searchEngineNumber ++;
        startSearch(searchEngineNumber);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The footer row's position equals getCount(), so this check keeps footer taps from being
        // read as songs.
        if (position < getListAdapter().getCount()) {
            Song _song        = (Song)getListAdapter().getItem(position);

            if(!getActivity().isFinishing()) {
                // A blank or whitespace-only duration is shown as the unknown string.
                String duration = (!_song.getDuration().trim().isEmpty())?_song.getDuration():getResources().getString(R.string.unknown);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                final DialogFragment newFrg = ViewSongDialog.newInstance(
                        _song.getId(),
                        _song.getTitle(),
                        _song.getDownloadLink(),
                        duration,
                        true);
                fragmentTransaction.add(newFrg, "view_song_dialog");
                // commitAllowingStateLoss lets a tap made after the activity saved its state open
                // the dialog without throwing, though the dialog is not restored if the activity
                // is recreated.
                fragmentTransaction.commitAllowingStateLoss();
                ((MainActivity) getActivity()).displayInterstitial();
            }
        }
        super.onListItemClick(l, v, position, id);

    }
}
