/*
 * Shows the app's download history as a list. The list is read from the database, and broadcast
 * events from the download side keep it up to date. onActivityCreated first drops unfinished rows
 * from the database, then loads the rest into a DownloadListAdapter, and only then registers
 * DownloadReceiver, so every broadcast finds a filled adapter. Tapping a row stores that song in
 * the song and songId fields and opens a context menu. The menu options depend on the row's status
 * code, and the chosen action changes the adapter, the database and sometimes the file on disk.
 * Deletes go through the host activity when it implements OnDeleteSongListener.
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
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Utils.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The fragment also registers itself as the list's scroll listener, but both scroll callbacks do
 * nothing.
 */
public class DownloadFragment extends ListFragment implements AbsListView.OnScrollListener
{
    /**
     * Created in initReceiver and unregistered in onDestroy, so it holds the one instance that is
     * currently registered for all five actions.
     */
    private DownloadReceiver downloadReceiver;
    private DownloadFragment currentFragment;
    private DownloadListAdapter dlListAdapter;
    private ListView dlListView;
    Runnable dlStatusChecker;

    /**
     * Database id of the row last tapped, set in onListItemClick and read by the context menu
     * callbacks; zero or less means no row is selected.
     */
    private long songId;
    /**
     * Row last tapped. onContextItemSelected replaces it with the adapter's current copy so that
     * status checks see the latest state.
     */
    private Song song;
    private TextView free_space;
    private TextView total_space;
    /**
     * Row count at the time the list was first filled; addSong and removals do not change it.
     */
    private int totalDownloads;
    /**
     * Cached on the first refreshFreeSpace call, so later calls keep reporting the same storage
     * even if external storage comes or goes.
     */
    private String storage;
    private RelativeLayout clearAllButton;

    /* ------------------------------------------------------------------------
     * Context menus
     * ------------------------------------------------------------------------ */
    final int CONTEXT_MENU_REMOVE = 11;
    /**
     * Item ids for the context menu, matched in the switch of onContextItemSelected; each must
     * differ from the others.
     */
    final int CONTEXT_MENU_PLAY = 22;
    final int CONTEXT_MENU_CANCEL = 33;
    final int CONTEXT_MENU_OPEN_WITH = 44;
    final int CONTEXT_MENU_FILE_INFO = 55;
    private String savePath;

    /**
     * Implemented by the host activity to hear about a removed row. Callers cast getActivity() and
     * ignore ClassCastException, so an activity without it gets no callback.
     */
    public interface OnDeleteSongListener {
        public abstract void onDeleteSong(long idLong, int status);
    }

    /* ------------------------------------------------------------------------
     * Download frag init UI
     * ------------------------------------------------------------------------ */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fills the free and total space labels right away, so those two fields must be found
        // before refreshFreeSpace runs.
        View view = inflater.inflate(R.layout.download_frag, container, false);
        clearAllButton = (RelativeLayout) view.findViewById(R.id.clearingAll);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAllButton();
            }
        });
        free_space = (TextView) view.findViewById(R.id.free_space);
        total_space = (TextView) view.findViewById(R.id.total_space);
        refreshFreeSpace();
        if(MainActivity.application == null)
            currentFragment = this;
        return view;
    }

    /**
     * Picks external or internal figures and writes both sizes through Util.convertSize into the
     * two labels.
     */
    public void refreshFreeSpace() {
        if(storage == null)
            storage = Util.checkExternalStorage() ? "EXTERNAL" : "INTERNAL";

        // Both branches have the same shape and differ only in which Util size queries they call.
        if(storage.equals("EXTERNAL")) {
            Double freeSpace =  Util.checkExternalFreeSpaceStorage();
            Double totaltSpace =  Util.getTotalExternalMemorySize();
            if(freeSpace != null)
                free_space.setText(Util.convertSize(freeSpace.doubleValue()));
            if(total_space != null)
                total_space.setText(Util.convertSize(totaltSpace.doubleValue()));
        } else {
            Double freeSpace =  Util.checkInternalFreeSpaceStorage();
            Double totaltSpace =  Util.getTotalInternalMemorySize();
            if(freeSpace != null)
                free_space.setText(Util.convertSize(freeSpace.doubleValue()));
            if(total_space != null)
                total_space.setText(Util.convertSize(totaltSpace.doubleValue()));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Arguments are an empty Bundle, so the fragment needs no parameters when the system recreates
     * it.
     */
    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The order matters here: stale unfinished rows are cleared before reading, the adapter is
        // attached and filled, and the receiver is registered last so that progress broadcasts
        // never reach an empty list.
        super.onActivityCreated(savedInstanceState);

        /* ------------------------------------------------------------------------
         * Updates downloads before listing them
         * ------------------------------------------------------------------------ */
        DatabaseHelper.getInstance(getContext()).clearNotFinishedDownloads();

        /* ------------------------------------------------------------------------
         * Fill the download list
         * ------------------------------------------------------------------------ */
        List<Song> dl_data = this.getDownloadList();

        // The list size also sets the length of the array that fillData receives.
        this.totalDownloads = dl_data.size();

        Song[] dl_songs = dl_data.toArray(new Song[this.totalDownloads]);
        this.dlListView = (ListView) this.getListView();

        // Registers this fragment for scroll events on the list.
        this.dlListView.setOnScrollListener(this);

        // The adapter is attached with setListAdapter before fillData, so the ListView shows the
        // rows as soon as they are filled.
        this.dlListAdapter = new DownloadListAdapter(getActivity(), R.layout.download_list);
        this.setListAdapter(this.dlListAdapter);
        this.dlListAdapter.fillData(dl_songs);

        /* ------------------------------------------------------------------------
         * Init download receiver
         * ------------------------------------------------------------------------ */
        this.initReceiver();
    }

    @Override
    public void onDestroy(){
         // Pairs with initReceiver, which registers on the activity, so unregistering also uses
         // the activity.
         getActivity().unregisterReceiver(downloadReceiver);
         super.onDestroy();
    }

    /* ------------------------------------------------------------------------
     * Get database download list
     * ------------------------------------------------------------------------ */
    private List<Song> getDownloadList() {
        // Rows with status 0 go in dlList in cursor order, and all other rows go in dlList2, which
        // is then reversed and added after them. For cursor rows A(0), B(2), C(0), D(4) the result
        // is A, C, D, B.
        List<Song> dlList = new ArrayList<Song>();
        List<Song> dlList2 = new ArrayList<Song>();
        DatabaseHelper dbHandler = DatabaseHelper.getInstance(getContext());

        // The helper is opened here and closed after the cursor is read, so each call is
        // self-contained.
        dbHandler.open();
        Cursor cursor = dbHandler.getDownloadList();

        // The do-while reads the row the cursor is on before calling moveToNext, so the cursor
        // must come back already on its first row.
        if (cursor != null) {
            do {
                Song song = new Song();

                song.setDbId(cursor.getInt(cursor.getColumnIndex("id")));
                song.setId(cursor.getString(cursor.getColumnIndex("song_id")));
                song.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                song.setDownloadLink(cursor.getString(cursor.getColumnIndex("url")));
                song.setSize(cursor.getDouble(cursor.getColumnIndex("size")));
                song.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                Log.e("test","-------------->"+cursor.getInt(cursor.getColumnIndex("status")));
                song.setDate(cursor.getString(cursor.getColumnIndex("date")));
                song.setDuration(cursor.getString(cursor.getColumnIndex("duration")));

                // Progress and labels are not stored in the database, so every loaded row starts
                // at zero progress with placeholder labels until UPDATE_PROGRESS broadcasts
                // arrive.
                song.setProgress(0);
                song.setSpeedLabel("0.0 kB/s");
                song.setSizeLabel("0.0 kB / ");
                song.setTimeLabel(" ");

                // Status 0 rows are kept apart so they stay at the top of the list.
                if (song.getStatus() == 0)
                    dlList.add(song);
                else
                    dlList2.add(song);
            } while (cursor.moveToNext());
            cursor.close();
        }
        dbHandler.close();

        // Reversing shows the rest newest-first, assuming the cursor returns them in insertion
        // order.
        Collections.reverse(dlList2);

        dlList.addAll(dlList2);

        return dlList;
    }

    /* ------------------------------------------------------------------------
     * Add new song to download list
     * ------------------------------------------------------------------------ */
    public void addSong(Song song) {
        // Uses the same placeholder labels as getDownloadList, so new and loaded rows look alike
        // until progress arrives.
        song.setSpeedLabel("0.0 kB/s");
        song.setSizeLabel("0.0 kB / ");
        song.setTimeLabel(" ");

        // A song without a positive database id is never shown, because later updates and removals
        // find rows by that id.
        if (song.getDbId() > 0) {
            this.dlListAdapter.addSong(song);
        }
    }

    /* ------------------------------------------------------------------------
     * Clear all finished downloads
     * ------------------------------------------------------------------------ */
    public void clearAllButton () {
        // The list is changed only when the database delete reports success, so the screen and the
        // database do not drift apart.
        DatabaseHelper dbHandler = DatabaseHelper.getInstance(getContext());

        // clearFinished on the adapter decides which rows count as finished in the list;
        // deleteAllFinished decides which rows are removed from the database.
        if (dbHandler.deleteAllFinished()) {
            this.dlListAdapter.clearFinished();

            if(getActivity() != null && !getActivity().isFinishing())
                ((MainActivity) getActivity()).toastmake(getActivity().getResources().getString(R.string.downloads_clear), "BOTTOM", Toast.LENGTH_LONG);
        }
    }

    /* ------------------------------------------------------------------------
     * Cancel or delete row
     * ------------------------------------------------------------------------ */
    public void OnDeleteRow(long id, int status) {
        Log.e("debug", "DownloadFragment OnDeleteRow");

        // Statuses below 2 are the ones the context menu labels "cancel download", so only they
        // get the cancel toast.
        if (status < 2 && getActivity() != null && !getActivity().isFinishing()) {
            ((MainActivity) getActivity()).toastmake(getActivity().getResources().getString(R.string.cancel_download_msg), "BOTTOM", Toast.LENGTH_LONG);
        }

        // Status 1 and 99 rows are kept but marked 4 in both adapter and database. Any other
        // status deletes the database row, while the list row is left to the caller.
        if (status == 1 || status == 99) {
            this.dlListAdapter.updateDownload(id, 4, null);
            DatabaseHelper.getInstance(getContext()).updateStatus(id, 4);
        } else {
            // Only the database row goes here; the context menu removes the list row before
            // calling the listener.
            DatabaseHelper.getInstance(getContext()).deleteDownload(id);
        }
    }

    public void updateStatus(long id, int status) {
        Log.e("debug", "DownloadFragment UPDATE STATUS for RD");

        // Whatever status is passed in, the row is always reset to 0 in both places; the argument
        // only decides whether the "starting download" toast appears.
        if (status == 0 && getActivity() != null && !getActivity().isFinishing()) {
            ((MainActivity) getActivity()).toastmake(getActivity().getResources().getString(R.string.starting_download), "BOTTOM", Toast.LENGTH_LONG);
        }

        // Adapter first, then database, the same order OnDeleteRow uses.
        this.dlListAdapter.updateReDownload(id, 0, null);
        DatabaseHelper.getInstance(getContext()).updateStatus(id, 0);
    }

    /* ------------------------------------------------------------------------
     * Download receiver class
     * ------------------------------------------------------------------------ */
    public class DownloadReceiver extends BroadcastReceiver
    {
        /**
         * Handles the five actions registered in initReceiver. Every handler except the connection
         * toast needs a positive id, so a broadcast without the "id" extra, which defaults to 0,
         * is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            /* ------------------------------------------------------------------------
             * On start download
             * ------------------------------------------------------------------------ */

            if (intent.getAction().equals("START_DOWNLOAD")) {
                long id = intent.getLongExtra("id", 0);
                // A start broadcast without a status is treated as status 1.
                int status = intent.getIntExtra("status", 1);

                Log.e("test", "Download Receiver => START_DOWNLOAD => id: " + id + ", status: " + status);

                if (id > 0)
                    dlListAdapter.updateDownload(id, status);
            }
            /* ------------------------------------------------------------------------
             * When is bad connection
             * ------------------------------------------------------------------------ */
            else if (intent.getAction().equals("CHECK_CONNECTION_TOAST")) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((MainActivity) getActivity()).toastmake(getActivity().getResources().getString(R.string.poorConnection), "BOTTOM", Toast.LENGTH_LONG);
                }
            }
            /* ------------------------------------------------------------------------
             * On finish download
             * ------------------------------------------------------------------------ */
            else if (intent.getAction().equals("FINISH_DOWNLOAD")) {
                long id = intent.getLongExtra("id", 0);
                // A finish broadcast without a status defaults to 5. The file path goes to the
                // adapter together with the status.
                int status = intent.getIntExtra("status", 5);
                String rawId = intent.getStringExtra("rawId");
                String filePath = intent.getStringExtra("filePath");
                intent.getStringExtra("title");

                Log.e("test", "Download Receiver => FINISH_DOWNLOAD => dbID: " + id + ", RAW ID: " + rawId + ", status: " + status + ", filePath: " + filePath);

                if (id > 0) {
                    dlListAdapter.updateDownload(id, status, filePath);
                }
            }
            /* ------------------------------------------------------------------------
             * On update progression
             * ------------------------------------------------------------------------ */
            else if (intent.getAction().equals("UPDATE_PROGRESS")) {
                long id = intent.getLongExtra("id", 0);
                // A missing progress extra gives -1, and the check below also skips 0, so only
                // values of 1 and up redraw the wheel.
                int progress = intent.getIntExtra("progress", -1);
                String speed = intent.getStringExtra("speed");
                String size = intent.getStringExtra("size");
                String time = intent.getStringExtra("time");

                // updateProgress returns the adapter position of the row, or a negative value when
                // the id is not found, in which case no view is touched.
                if (id > 0 && progress > 0) {
                    int position = dlListAdapter.updateProgress(id, progress);

                    if (position >= 0) {
                        ProgressWheel pw = ((ProgressWheel) getViewByPosition(position, dlListView).findViewById(R.id.pw_spinner));
                        // Scales the 0–100 percentage to 0–360 for the wheel. For example, 50
                        // becomes 180 and 25 becomes 90.
                        pw.setProgress((int) (progress * 3.6));
                        pw.setText(progress + "%");
                    }
                }

                // Speed, size and time are written to the adapter together, but each label on
                // screen is set only when its own string is non-empty, so a blank field keeps the
                // previous text.
                if (id > 0 && speed != null) {
                    int position = dlListAdapter.updateDownloadSpeed(id, speed, size, time);

                    if (position >= 0) {
                        if (speed != null && !speed.equals(""))
                            ((TextView) getViewByPosition(position, dlListView).findViewById(R.id.current_speed)).setText(speed);

                        if (size != null && !size.equals(""))
                            ((TextView) getViewByPosition(position, dlListView).findViewById(R.id.size_label)).setText(size);

                        if (time != null && !time.equals(""))
                            ((TextView) getViewByPosition(position, dlListView).findViewById(R.id.download_time)).setText(time);
                    }
                }
            }
            /* ------------------------------------------------------------------------
             * On update status
             * ------------------------------------------------------------------------ */
            else if (intent.getAction().equals("UPDATE_STATUS")) {
                long id = intent.getLongExtra("id", 0);
                // A status broadcast without a status value defaults to 5, like FINISH_DOWNLOAD.
                int status = intent.getIntExtra("status", 5);

                if (id > 0) {
                    dlListAdapter.updateStatus(id, status);
                }
            }
        }
    }

    public void sendLogStatus(int status) {
    }

    public View getViewByPosition(int pos, ListView listView) {
        // Returns the live row view when the position is on screen; otherwise it asks the adapter
        // for a new view that is not part of the list. For first visible 10 and 5 children, the
        // last is 14: position 12 gives child 2, and position 20 builds a detached view.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        // Positions outside the visible range have no child view, so getChildAt cannot be used for
        // them.
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            // Child indexes count from the first visible row, not from the start of the adapter.
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void initReceiver() {
        // A view made again registers anew, so the receiver of the earlier view goes first
        if (downloadReceiver != null)
            getActivity().unregisterReceiver(downloadReceiver);
        // One receiver instance is registered once per action, each with its own single-action
        // filter, so onReceive tells them apart by the intent action.
        downloadReceiver = new DownloadReceiver();
        IntentFilter downloadFilterStart = new IntentFilter("START_DOWNLOAD");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which is where the
        // download side sends them.
        ContextCompat.registerReceiver(getActivity(), downloadReceiver, downloadFilterStart, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter downloadFilterFinish = new IntentFilter("FINISH_DOWNLOAD");
        ContextCompat.registerReceiver(getActivity(), downloadReceiver, downloadFilterFinish, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter downloadFilterProgess = new IntentFilter("UPDATE_PROGRESS");
        ContextCompat.registerReceiver(getActivity(), downloadReceiver, downloadFilterProgess, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter downloadFilterUpdate = new IntentFilter("UPDATE_STATUS");
        ContextCompat.registerReceiver(getActivity(), downloadReceiver, downloadFilterUpdate, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter downloadFilterConnection = new IntentFilter("CHECK_CONNECTION_TOAST");
        ContextCompat.registerReceiver(getActivity(), downloadReceiver, downloadFilterConnection, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Stores the tapped song and its id for onCreateContextMenu and onContextItemSelected,
        // which get no position of their own.
        song = (Song) getListAdapter().getItem(position);
        this.songId = song.getDbId();

        /* --------------------------------------------------------------------------------
         * Context menu
         * -------------------------------------------------------------------------------- */
        registerForContextMenu(getListView());
        // The list is registered for a context menu on every tap, and the menu is then opened on
        // the tapped list.
        getActivity().openContextMenu(l);
        super.onListItemClick(l, v, position, id);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // No menu items are added unless a row with a positive database id was tapped.
        if (this.song != null && this.songId > 0) {
            // Only status 2 rows have a playable file at their download link, so only they get
            // play, open-with and file info.
            if(song.getStatus() == 2) {
                menu.add(0, CONTEXT_MENU_PLAY, 0, getResources().getString(R.string.play));
                menu.add(0, CONTEXT_MENU_OPEN_WITH, 0, getResources().getString(R.string.open_with));
                menu.add(0, CONTEXT_MENU_FILE_INFO, 0, getResources().getString(R.string.file_info));
            }
            // Both labels map to the same REMOVE id; the removal path in onContextItemSelected
            // checks the status again.
            if (song.getStatus() < 2)
                menu.add(0, CONTEXT_MENU_REMOVE, 0, getResources().getString(R.string.cancel_download));
            else
                menu.add(0, CONTEXT_MENU_REMOVE, 0, getResources().getString(R.string.remove));
        }
    }

    public boolean onContextItemSelected(MenuItem item) {

        if (song != null && this.songId > 0) {
            // Looks the song up again by id so the action uses the adapter's current status; a row
            // that has since been removed gives null and nothing happens.
            song = dlListAdapter.getItemById(songId);
            // The position is saved here and used inside the confirm dialog's click handler, so
            // the check against getCount there guards against rows removed in between.
            final int position = dlListAdapter.getPosition(song);
            if(song != null) {
                switch(item.getItemId()) {
                    //Play
                    case CONTEXT_MENU_PLAY:
                        if (song != null && this.songId > 0 && !getActivity().isFinishing()) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            // The dialog is added under a fixed tag. commitAllowingStateLoss lets
                            // the transaction go through even after the activity has saved its
                            // state.
                            ft.add(ViewSongDialog.newInstance(song.getId(), song.getTitle(), song.getDownloadLink(), song.getDuration(), false), "view_song_dialog_download_frag");
                            ft.commitAllowingStateLoss();
                            ((MainActivity) getActivity()).displayInterstitial();
                        }
                        break;

                    //Remove
                    case CONTEXT_MENU_REMOVE:
                        Log.e("test", "DownloadFragment => CONTEXT_MENU_REMOVE => link: " + song.getDownloadLink());

                        // Statuses below 3 need a confirmation dialog, with one message for
                        // unfinished rows and another for status 2. Higher statuses are removed at
                        // once in the else branch.
                        if (song.getStatus() < 3) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            if (song.getStatus() < 2)
                                alertDialogBuilder.setMessage(getResources().getString(R.string.delete_message));
                            else
                                alertDialogBuilder.setMessage(getResources().getString(R.string.delete_message2));

                            // The handler reads the song and songId fields when the button is
                            // tapped, not when the dialog was built, so it acts on the current
                            // selection.
                            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (song != null && songId > 0) {
                                        // Status 1 rows stay in the list; the listener and
                                        // OnDeleteRow turn them into status 4 instead of removing
                                        // them.
                                        if (song.getStatus() != 1 && position < dlListAdapter.getCount()) {
                                            dlListAdapter.removeRow(position);
                                        }

                                        if (song.getStatus() > 1) {
                                            if (getActivity() != null && !getActivity().isFinishing())
                                                ((MainActivity) getActivity()).toastmake(getActivity().getResources().getString(R.string.download_removed), "BOTTOM", Toast.LENGTH_LONG);
                                        }

                                        // The host is told about the deletion with the song's
                                        // database id and status, and the database change happens
                                        // in that listener.
                                        try {
                                            ((OnDeleteSongListener) getActivity()).onDeleteSong(song.getDbId(), song.getStatus());
                                        } catch (java.lang.ClassCastException exception) {
                                            // Cast exception
                                        }

                                        // Only status 2 rows have a file to delete. After deleting
                                        // it, the path is broadcast so whatever keeps the media
                                        // library can drop it.
                                        if (song.getStatus() == 2) {
                                            Util.removeFile(song.getDownloadLink(), getContext());

                                            Intent intent = new Intent();
                                            intent.putExtra("filePath", song.getDownloadLink());
                                            intent.setAction("UPDATE_DB_AUDIO_MEDIALIBRARY_REMOVE");
                                            getActivity().sendBroadcast(intent);
                                        }
                                    }
                                }
                            });

                            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) { }
                            });

                            alertDialogBuilder.create().show();
                        } else {
                            // For status 3 and above the row is removed with no dialog, but only
                            // if the stored position is still within the list.
                            if (position < dlListAdapter.getCount()) {
                                dlListAdapter.removeRow(position);

                                if(getActivity() != null && !getActivity().isFinishing())
                                    ((MainActivity) getActivity()).toastmake(getActivity().getResources().getString(R.string.download_removed), "BOTTOM", Toast.LENGTH_LONG);

                                try {
                                    ((OnDeleteSongListener) getActivity()).onDeleteSong(song.getDbId(), song.getStatus());
                                } catch (java.lang.ClassCastException exception) {
                                    // Cast exception
                                }
                            }
                        }
                        break;

                    //Open with
                    case CONTEXT_MENU_OPEN_WITH:
                        Log.e("test", "DownloadFragment => CONTEXT_MENU_OPEN_WITH => link: " + song.getDownloadLink());
                        File sound = new File(song.getDownloadLink());

                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // The file is shared through the app's FileProvider under the
                            // authority package name plus ".fileprovider"; getUriForFile throws
                            // for paths outside its configured roots, which the outer catch turns
                            // into the same toast.
                            intent.setDataAndType(FileProvider.getUriForFile(
                                        getContext(),
                                        getContext().getApplicationContext()
                                                .getPackageName() + ".fileprovider", sound), "audio/*");
                            // The read grant lets the receiving player open the content URI
                            // without storage permission of its own.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                if (getActivity() != null && !getActivity().isFinishing())
                                    ((MainActivity) getActivity()).toastmake("No default player was found. Check if you have installed MP3 Music Player.", "BOTTOM", Toast.LENGTH_LONG);
                            }
                        } catch (Exception e) {
                            // Any failure while building the intent, such as a path the provider
                            // does not cover, shows the same "no player" message as a missing
                            // activity.
                            if (getActivity() != null && !getActivity().isFinishing())
                                ((MainActivity) getActivity()).toastmake("No default player was found. Check if you have installed MP3 Music Player.", "BOTTOM", Toast.LENGTH_LONG);
                        }
                        break;

                    //File info
                    case CONTEXT_MENU_FILE_INFO:
                        Log.e("test", "DownloadFragment => CONTEXT_MENU_FILE_INFO => link: " + song.getDownloadLink());
                        Dialog dialog = new Dialog(getActivity());

                        dialog.setContentView(R.layout.custom_dialog);
                        dialog.setTitle(getResources().getString(R.string.file_info));

                        File file = new File(song.getDownloadLink());

                        TextView folder = (TextView) dialog.findViewById(R.id.file_info);
                        folder.setText(file.getAbsolutePath());

                        TextView date = (TextView) dialog.findViewById(R.id.creation_date);

                        // The date shown is the file's last-modified time; File.lastModified
                        // returns 0 when the file is missing, which still formats to a date.
                        Date lastModDate = new Date(file.lastModified());
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

                        // The text is day-month-year joined by dashes; if formatting throws, the
                        // label shows the "unknown" string instead.
                        try {
                            String creationDate = dateFormat.format(Date.parse(lastModDate.toString())).toString();
                            date.setText(creationDate);
                        } catch (Exception e) {
                            date.setText(getResources().getString(R.string.unknown));
                            e.printStackTrace();
                        }

                        dialog.show();
                        break;

                    default:
                        break;
                }
            }
        }

        // Always calls through to the superclass, so the event is passed on even when a case above
        // handled it.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) { }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
    }
}
