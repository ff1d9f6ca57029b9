/*
 * Shows the songs in the app's music folder as a list, with search, sorting and a menu of actions
 * for each song. onActivityCreated creates the list adapter, starts MusicRetreiver to load the
 * songs off the main thread and registers DownloadReceiver. The loaded list reaches the adapter in
 * onPostExecute, and later broadcasts add or remove single rows. A tap on a row saves that song
 * and its id in fields and opens the context menu; the menu handler reads those fields to play the
 * song, open it in another app, show file info or delete it. Both the search bar and the sort
 * dialog pass CURRENT_SORT to the adapter, so filtered results keep the chosen order.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Utils.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Set as the list's scroll listener in initMediaActivityView; both scroll callbacks are empty.
 */
public class MusicLibFragment extends ListFragment implements
        AbsListView.OnScrollListener {
    /**
     * Group id given to every item this fragment adds to the context menu; onContextItemSelected
     * ignores items from any other group.
     */
    int CONTEXT_GROUP_ID = 20;
    /**
     * Item ids for the four menu entries; the switch in onContextItemSelected dispatches on these
     * values.
     */
    final int CONTEXT_MENU_PLAY = 2;
    final int CONTEXT_MENU_OPEN_WITH = 4;
    final int CONTEXT_MENU_FILE_INFO = 5;
    final int CONTEXT_MENU_REMOVE = 1;


    /**
     * Written by MusicRetreiver.doInBackground on a worker thread and read in onPostExecute on the
     * main thread.
     */
    private List<Song> listSongs;
    private MusicLibListAdapter dlListAdapter;
    private ListView dlListView;
    private String savePath;
    private RelativeLayout loadingBar;
    private MusicLibFragment currentFragment;

    private DownloadReceiver downloadReceiver;
    /**
     * The song from the last row tap, saved by onListItemClick. The menu callbacks get no row
     * position, so they read this field and songId instead.
     */
    private Song song;
    private String songId;

    private ImageButton backSearchButton;
    private ImageButton clearSearchButton;
    private ImageButton searchButton;
    private EditText searchInput;
    private ImageButton sortButton;
    private ImageButton sortButtonLight;
    private RelativeLayout headLayout;
    private RelativeLayout searchLayout;

    private TextView srcPath;




    private int removeAdLimit = 4;
    private int removeAdCount = 1;


    /**
     * Registers the same receiver instance twice, once per action, so one DownloadReceiver handles
     * both broadcasts. RECEIVER_NOT_EXPORTED keeps other apps from delivering to it. The single
     * unregisterReceiver call in onDestroy removes both filters.
     */
    private void initReceiver() {
        downloadReceiver = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter("UPDATE_DB_AUDIO_MEDIALIBRARY_REMOVE");
        ContextCompat.registerReceiver(getActivity(), downloadReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        intentFilter = new IntentFilter("UPDATE_DB_AUDIO");
        ContextCompat.registerReceiver(getActivity(), downloadReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static MusicLibFragment newInstance() {
        MusicLibFragment fragment = new MusicLibFragment();
        final Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.musiclib_frag, container, false);

        // These views exist only in the inflated layout, so the lookups must run on v before it is
        // returned.
        loadingBar = v.findViewById(R.id.loadingBar);

        srcPath = v.findViewById(R.id.src_path);

        // Uses the public Music directory when Util.checkExternalStorage returns true, otherwise
        // the data directory. In both cases the app name is appended and the path gets a leading
        // space, giving " <dir>/<app_name>/". In the code shown, savePath is only displayed.
        if (Util.checkExternalStorage()) {
            savePath = " " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/"
                    + getString(R.string.app_name) + "/";
            srcPath.setText(savePath);
        } else {
            savePath = " " + Environment.getDataDirectory() + "/music/"
                    + getString(R.string.app_name) + "/";
            srcPath.setText( savePath);
        }

        // initSearch and initSort wire listeners onto views from v, so they run here, before the
        // view is handed back.
        currentFragment = this;
        initSearch(v);
        initSort(v);

        return v;
    }

    /**
     * Labels for the sort dialog. The chosen index itself is passed to the adapter as the sort
     * code, so the labels line up with SORT_NAME through SORT_DURATION by position. CURRENT_SORT
     * starts at 0, SORT_NAME.
     */
    CharSequence[] sortArray;
    int CURRENT_SORT = 0;
    final int SORT_NAME = 0;
    final int SORT_DATE = 1;
    final int SORT_SIZE = 2;
    final int SORT_DURATION = 3;
    private int current_sort_pos = -1;

    /**
     * Both sort buttons, the normal and the light variant, open the same dialog.
     */
    public void initSort(View v) {
        sortArray = getResources().getStringArray(R.array.sort_names);

        sortButton = (ImageButton) v.findViewById(R.id.sort_button);
        sortButtonLight = (ImageButton) v.findViewById(R.id.sort_button_light);

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               showSortDialog();
            }
        });
        sortButtonLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortDialog();
            }
        });
    }

    /**
     * Choosing a radio item sets CURRENT_SORT at once, before OK is pressed; OK then re-sorts
     * through the adapter. Cancel does not restore the earlier value, so the next search filter
     * uses the newly chosen order even though the list was not re-sorted.
     */
    public void showSortDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.sort_title));
        // CURRENT_SORT preselects the current choice, so the dialog opens on the order in use.
        builder.setSingleChoiceItems(sortArray, CURRENT_SORT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CURRENT_SORT = current_sort_pos = i;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dlListAdapter.sortList(CURRENT_SORT);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Reports whether searchLayout is VISIBLE; hideSearchBar sets it to INVISIBLE, not GONE.
     */
    public boolean isSearchVisible(){
        return searchLayout.getVisibility()== View.VISIBLE? true: false;
    }


    /**
     * Clears the filter while keeping the current sort, so the full list comes back. It then swaps
     * the search bar for the header and hides the keyboard. The keyboard is closed with the window
     * token of v if it is given, otherwise with the activity's focused view, and it is skipped
     * when nothing has focus.
     */
    public void hideSearchBar(View v, Activity activity) {
        if (dlListAdapter != null) {
            dlListAdapter.filter("", CURRENT_SORT);
        }
        headLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.INVISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        if(v!=null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } else if(activity!=null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(activity.getCurrentFocus()!=null){
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }


    /**
     * Wires the search button, back button, clear button and text field. Filtering happens as the
     * text changes, not when a search key is pressed.
     */
    public void initSearch(View v) {
        headLayout = (RelativeLayout) v.findViewById(R.id.head_layout);
        searchLayout = (RelativeLayout) v.findViewById(R.id.search_layout);
        searchButton = (ImageButton) v.findViewById(R.id.searchButton);
        clearSearchButton = (ImageButton) v.findViewById(R.id.remove_btn);
        backSearchButton = (ImageButton) v.findViewById(R.id.back_button);
        searchInput = (EditText) v.findViewById(R.id.search_input);

        // Back passes its own view, so hideSearchBar closes the keyboard with that view's window
        // token.
        backSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              hideSearchBar(view, getActivity());
            }
        });

        // Empties the text and keeps focus in the field so the user can type again. It also resets
        // the filter directly with the current sort.
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchInput != null) {
                    searchInput.setText("");
                    searchInput.requestFocus();
                    if (dlListAdapter != null) {
                        dlListAdapter.filter("", CURRENT_SORT);
                    }
                }
            }
        });

        // Clearing the text fires onTextChanged with empty text, which hides the clear button and
        // shows the whole list before the search bar appears. SHOW_IMPLICIT asks for the keyboard
        // only as a hint, so the system may decline.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
                searchInput.requestFocus();
                clearSearchButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.INVISIBLE);
                headLayout.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.VISIBLE);
                if(view!=null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Non-empty text runs the filter; text emptied with backspace brings back the whole
                // list.
                if (s.length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                    if (dlListAdapter != null) {
                        // The query is trimmed, so "  rock " filters on "rock". Text made only of
                        // spaces has a length above zero but reaches the adapter as an empty
                        // string.
                        dlListAdapter.filter(s.toString().trim(), CURRENT_SORT);
                    }
                } else {
                    clearSearchButton.setVisibility(View.GONE);
                    if (dlListAdapter != null)
                        dlListAdapter.filter("", CURRENT_SORT);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Key events come as a down and an up; returning early for anything but down
                // handles Enter once.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // A null event means the keyboard's action button was pressed, not a hardware key.
                // Since filtering already happened while typing, this branch only hides the
                // keyboard and returns true to consume the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || event == null
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (textView != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    } else {
                        if (getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(getActivity().getCurrentFocus()!=null) {
                                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removes both filters registered in initReceiver. It needs the fragment still attached,
        // since getActivity() is called on it.
        getActivity().unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view exists only after onCreateView, so getListView() works here.
        // initMediaActivityView runs before initReceiver, so the adapter is set before any
        // broadcast arrives.
        initMediaActivityView();
        initReceiver();
    }

    /**
     * The task is started before the adapter is built. This still works because onPostExecute is
     * posted to the main thread and cannot run until this method and its caller return, by which
     * time dlListAdapter is set.
     */
    public void initMediaActivityView() {
        MusicRetreiver musicRetreiver = new MusicRetreiver();
        // On API 11 and up, the thread-pool executor lets the load run in parallel rather than
        // queue behind other AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            musicRetreiver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            musicRetreiver.execute();
        }
        dlListView = this.getListView();
        dlListView.setOnScrollListener(this);
        dlListAdapter = new MusicLibListAdapter(getActivity(), R.layout.musiclib_list);
        this.setListAdapter(dlListAdapter);
    }




    /**
     * Saves the tapped song and its id, then opens the context menu on the list from code.
     * Registering again on each tap just sets the same menu listener.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
            song = (Song) getListAdapter().getItem(position);
            songId = song.getId();
            registerForContextMenu(getListView());
            getActivity().openContextMenu(l);
            super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);


        // Items are added only when a song with a non-empty id was saved; otherwise the menu opens
        // with no entries.
        if (song != null && songId != "" && !songId.isEmpty()) {
            menu.add(CONTEXT_GROUP_ID, CONTEXT_MENU_PLAY, 0, getResources().getString(R.string.play));
            menu.add(CONTEXT_GROUP_ID, CONTEXT_MENU_OPEN_WITH, 0, getResources().getString(R.string.open_with));
            menu.add(CONTEXT_GROUP_ID, CONTEXT_MENU_FILE_INFO, 0, getResources().getString(R.string.file_info));
            menu.add(CONTEXT_GROUP_ID, CONTEXT_MENU_REMOVE, 0, getResources().getString(R.string.remove));

        }
    }

    /**
     * Every path returns false, so the selection is not marked as handled and the system may offer
     * it to other fragments too.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.e("test", "ITEM GROUP MUSICFRAG: "+item.getGroupId());


        if (item.getGroupId() == CONTEXT_GROUP_ID) {



            if (song != null && songId != "" && !songId.isEmpty()) {
                // Fetches the song again by id from the adapter, since the list may have been
                // filtered, sorted or changed since the tap. If the id is gone, nothing happens.
                song = dlListAdapter.getItemById(songId);
                if(song!=null) {

                    // The position is captured when the menu item is chosen. The list can change
                    // while the confirm dialog is open, so that dialog finds the row again.
                    final int position = dlListAdapter.getPosition(song);
                    switch (item.getItemId()) {
                        case CONTEXT_MENU_REMOVE:
                            Log.e("test", "MusicLibFragment => CONTEXT_MENU_REMOVE => link: " + song.getDownloadLink());

                            // Deletion waits for confirmation. Nothing changes until Yes is
                            // pressed, and No only closes the dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getResources().getString(R.string.delete_message2));
                            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Reads the song and songId fields as they are when Yes is
                                    // pressed, which can differ from when the dialog opened if
                                    // another row was tapped meanwhile.
                                    if (song != null && songId != "" && !songId.isEmpty()) {
                                        // The row is looked up by the song's id, as getPosition
                                        // gives the count when it is gone. The file removal below
                                        // always uses this song's link, even if no row was removed.
                                        int current = dlListAdapter.getPosition(song);
                                        if (current<dlListAdapter.getCount()) {
                                            dlListAdapter.removeRow(current);
                                        }

                                        // Any exception from removing the file is only printed, so
                                        // the interstitial below still shows even if the file
                                        // could not be removed.
                                        try {
                                            Util.removeFile(song.getDownloadLink(), getContext());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        ((MainActivity) getActivity()).displayInterstitial();
                                    }
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            });
                            // Create the AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();



                            break;
                        case CONTEXT_MENU_PLAY:
                            if (song != null && songId != "" && !songId.isEmpty()) {
                                Log.e("debug", "MusicLibFragment => CONTEXT_MENU_PLAY ");
                                String displayDuration = "";
                                // The duration must be a numeric string of whole units, since
                                // Integer.parseInt reads it before Util.getTotleDuration formats
                                // it. A null duration gives an empty display string.
                                if (song.getDuration() != null) {
                                    int dur = Integer.parseInt(song.getDuration());
                                    displayDuration = Util.getTotleDuration(dur);
                                }
                                // Skipped once the activity is finishing. commitAllowingStateLoss
                                // lets the dialog be added even after the activity has saved its
                                // state, at the cost of that dialog not being restored.
                                if (!getActivity().isFinishing()) {
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.add(ViewSongDialog.newInstance(song.getId(), song.getTitle(), song.getDownloadLink(), displayDuration, false), "view_song_dialog_download_frag");
                                    ft.commitAllowingStateLoss();

                                    ((MainActivity) getActivity()).displayInterstitial();
                                }

                            }
                            break;
                        case CONTEXT_MENU_OPEN_WITH:
                            Log.e("debug", "MusicLibFragment => CONTEXT_MENU_OPEN_WITH ");
                            // The file is shared through FileProvider with the authority
                            // "<package>.fileprovider", which must match the provider declared for
                            // the app.
                            File file = new File(song.getDownloadLink());
                            try {
                                Intent mediaIntent = new Intent();
                                mediaIntent.setAction(Intent.ACTION_VIEW);
                                // getUriForFile throws if the file lies outside the paths the
                                // provider is configured for; the outer catch shows the same toast
                                // then.
                                Uri audioFileUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName()+".fileprovider", file);
                                mediaIntent.setDataAndType(audioFileUri, "audio/*");
                                // Without this flag the receiving app could not read the content
                                // URI.
                                mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                try {
                                    startActivity(mediaIntent);
                                }catch(ActivityNotFoundException e) {
                                    if(getActivity()!=null&&!getActivity().isFinishing()) {
                                        MainActivity activity = (MainActivity)(getActivity());
                                        activity.toastmake("No default player was found. Check if you have installed MP3 Music Player.", "BOTTOM", Toast.LENGTH_LONG);
                                    }
                                }

                            }catch (Exception e){
                                if(getActivity()!=null&&!getActivity().isFinishing()) {
                                    ((MainActivity) (getActivity())).toastmake("No default player was found. Check if you have installed MP3 Music Player.", "BOTTOM", Toast.LENGTH_LONG);
                                }
                            }

                            break;


                        // Shows a custom dialog with the file's absolute path and its
                        // last-modified date.
                        case CONTEXT_MENU_FILE_INFO:
                            Log.e("debug", "MusicLibFragment => CONTEXT_MENU_FILE_INFO => link: " + song.getDownloadLink());
                            final Dialog dialogFileInfo = new Dialog(getActivity());
                            dialogFileInfo.setContentView(R.layout.custom_dialog);
                            dialogFileInfo.setTitle(getResources().getString(R.string.file_info));


                            File fl = new File(song.getDownloadLink());

                            TextView musicFileInfo = (TextView) dialogFileInfo.findViewById(R.id.file_info);
                            musicFileInfo.setText(fl.getAbsolutePath());


                            TextView creationDate = (TextView) dialogFileInfo.findViewById(R.id.creation_date);

                            // lastModified() returns 0 when the file is missing, so the date then
                            // falls at the 1970 epoch instead of failing.
                            Date dateF = new Date(fl.lastModified());
                            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                            try {
                                // Date.parse reads the Date's own toString text back as
                                // milliseconds, and the formatter prints it as day-month-year, for
                                // example 05-03-2021. Any exception shows R.string.unknown
                                // instead.
                                String dateString = formatter.format(Date.parse(dateF.toString()));
                                creationDate.setText(dateString.toString());
                            } catch (Exception e) {
                                creationDate.setText(getResources().getString(R.string.unknown));
                                e.printStackTrace();
                            }
                            dialogFileInfo.show();


                            break;



                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    /**
     * Raw AsyncTask: onPreExecute shows the loading bar on the main thread, doInBackground loads
     * the list, and onPostExecute hands it to the adapter and hides the bar.
     */
    public class MusicRetreiver extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            try {
                // If Util.getAllSongList throws, listSongs keeps its earlier value, null on the
                // first load, and that value is what fillData receives.
                listSongs = Util.getAllSongList(getActivity());
                Log.e("debug", "MusicLibFragment => Music List => : " + listSongs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            dlListAdapter.fillData(listSongs);
            loadingBar.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }


    /**
     * Registered in initReceiver for two actions: "UPDATE_DB_AUDIO" adds one song built from the
     * intent's extras, and "UPDATE_DB_AUDIO_MEDIALIBRARY_REMOVE" removes the row with the given
     * file path.
     */
    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("UPDATE_DB_AUDIO")) {

                // The id falls back to 0 when the extra is missing; it becomes the song id as a
                // string, so "0".
                long id = intent.getLongExtra("id", 0);
                String filePath = intent.getStringExtra("filePath");
                String songName = intent.getStringExtra("songName");
                String duration = intent.getStringExtra("duration");

                // The duration extra is replaced by "0", so the value stored is either "0" or what
                // MediaMetadataRetriever reads from the file below.
                duration = "0";



                Log.e("debug", "MusicLibFragment => DownloadReceiver => onReceive: => filePath " + filePath);

                File file = new File(filePath);
                // The size stays 0 when the file does not exist; length() gives bytes, widened
                // here to double for setSize.
                double fileSize = 0;
                if (file.exists()) {
                    Log.e("debug", "MusicLibFragment => DownloadReceiver => onReceive: => file Exist" );

                    // Get file's size
                    try {
                        fileSize = file.length();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    Log.e("debug", "MusicLibFragment => DownloadReceiver => onReceive: => getURI " + Uri.parse(filePath).toString() + " => file Exists: " + file.exists());

                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(file.getAbsolutePath());
                        // extractMetadata returns the duration in milliseconds as a string, or
                        // null when the file has no such metadata; the PLAY action later parses
                        // this value.
                        duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        mmr.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("debug", "MusicLibFragment => DownloadReceiver => Duration: " + duration);
                }

                // The receiver can outlive the adapter's creation only after onActivityCreated,
                // but the null check keeps an add from running without an adapter.
                if (dlListAdapter != null) {
                    Song addSong =  new Song(String.valueOf(id), songName, duration, filePath);
                    addSong.setSize(fileSize);
                    dlListAdapter.addSong(addSong);
                }
            }

            if (intent.getAction().equals("UPDATE_DB_AUDIO_MEDIALIBRARY_REMOVE")) {
                String filePath = intent.getStringExtra("filePath");
                // The row is matched by file path, not id, since the remove broadcast carries only
                // "filePath".
                dlListAdapter.removeByFilePath(filePath);
            }
        }
    }
}
