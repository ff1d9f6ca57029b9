package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on the main screen, for the tests. */
final class User {

    private User() {
    }

    static SearchFragment searchTab(MainActivity activity) {
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_tab);
    }

    static DownloadFragment downloadsTab(MainActivity activity) {
        return (DownloadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.downloads_tab);
    }

    static MusicLibFragment libraryTab(MainActivity activity) {
        return (MusicLibFragment) activity.getSupportFragmentManager().findFragmentById(R.id.music_library_tab);
    }

    /** Types the word, presses Search and waits for results. */
    static void search(MainActivity activity, String word) {
        SearchFragment search = searchTab(activity);
        ((EditText) search.getView().findViewById(R.id.search_input)).setText(word);
        search.getView().findViewById(R.id.search_btn).performClick();
        Host.waitFor(() -> search.getListAdapter().getCount() > 0);
    }

    /** Opens the song dialog on the first search result. */
    static ViewSongDialog openFirstResult(MainActivity activity) {
        ListView list = searchTab(activity).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("view_song_dialog") != null);
        return (ViewSongDialog) activity.getSupportFragmentManager().findFragmentByTag("view_song_dialog");
    }

    /** Searches the word, opens its first result and presses Download once the stream is known. */
    static void download(MainActivity activity, String word) {
        search(activity, word);
        View dialog = openFirstResult(activity).getView();
        Host.waitFor(() -> dialog.findViewById(R.id.audioLabelSize2).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.download_button).performClick();
    }

    /** Taps the row of the list and picks the item of the context menu that opens. */
    static void chooseFromMenu(ListView list, int row, String item) {
        list.performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(item)) {
                shadowOf(menu).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    static Song downloadRow(MainActivity activity, int position) {
        return (Song) downloadsTab(activity).getListAdapter().getItem(position);
    }

    /** The row of the download list as the list shows it. */
    static View downloadRowView(MainActivity activity, int position) {
        ListView list = downloadsTab(activity).getListView();
        return list.getAdapter().getView(position, null, list);
    }
}
