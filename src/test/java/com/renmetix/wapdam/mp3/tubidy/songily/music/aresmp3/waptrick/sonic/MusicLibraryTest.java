/*
 * Exercises the Music library tab with three sample songs copied into the app's Music folder
 * before the activity is launched, so the library finds them when it loads. Tests read the list
 * through the fragment's adapter: titles joins the file names in list order, and rowText builds a
 * row view to read one field. They cover the text filter, the back key closing the search bar
 * before the activity, the four sort keys chosen in the sort dialog, and the row menu's play,
 * open, info and remove actions.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest extends AppTest {

    private MainActivity activity;
    private MusicLibFragment library;

    /** The songs blue moon (2 s, 8150 bytes), blue sky (4 s, 16196 bytes) and red sun (3 s, 12121 bytes) in the app's folder. */
    private void start() throws Exception {
        // prepareDevice and launch are called apart, so the files exist after the device is set up
        // and before MainActivity is built.
        Host.prepareDevice();
        for (String id : new String[]{"blue-moon", "blue-sky", "red-sun"}) {
            File file = Host.musicFile(id.replace('-', ' ') + ".mp3");
            // The folder may not exist yet on a fresh device, and Files.copy fails when the
            // target's parent is missing.
            file.getParentFile().mkdirs();
            Files.copy(new File(Host.SAMPLES, id + ".mp3").toPath(), file.toPath());
        }
        // Only blue sky gets an artist, so row 1 can be checked for it.
        ShadowMediaMetadataRetriever.addMetadata(Host.musicFile("blue sky.mp3").getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Skies");
        activity = Host.launch();
        library = User.libraryTab(activity);
        activity.findViewById(R.id.music_library_tab_button).performClick();
        // The list fills in the background, hence the wait for all three songs.
        Host.waitFor(() -> library.getListAdapter().getCount() == 3);
    }

    private String titles() {
        StringBuilder titles = new StringBuilder();
        ListAdapter songs = library.getListAdapter();
        for (int i = 0; i < songs.getCount(); i++) {
            // Titles include the .mp3 extension, while a row's song_title view shows the name
            // without it.
            titles.append(i > 0 ? ", " : "").append(((Song) songs.getItem(i)).getTitle());
        }
        return titles.toString();
    }

    private String rowText(int row, int id) {
        ListView list = library.getListView();
        // Builds a fresh row view from the adapter instead of reading the list's children, so no
        // layout pass is needed.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /**
     * The key is the position of the choice in the sort dialog's list; OK applies it, and the idle
     * lets the reordering run before titles is read.
     */
    private void sortBy(int key) {
        library.getView().findViewById(R.id.sort_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void libraryListsFiltersAndSortsTheSongs() throws Exception {
        start();
        assertEquals("blue moon.mp3, blue sky.mp3, red sun.mp3", titles());
        assertEquals("blue sky", rowText(1, R.id.song_title));
        assertEquals("00:04", rowText(1, R.id.duration));
        // 16196 / 1024 is 15.816..., shown with two decimals as 15.82 kB; it is formatted the same
        // way here so the decimal sign matches the default locale.
        assertEquals(String.format("%.2f", 16196 / 1024d) + " kB", rowText(1, R.id.file_size));
        assertEquals("The Skies", rowText(1, R.id.artist_name));

        library.getView().findViewById(R.id.searchButton).performClick();
        assertEquals(View.VISIBLE, library.getView().findViewById(R.id.search_layout).getVisibility());
        ((EditText) library.getView().findViewById(R.id.search_input)).setText("BLUE");
        assertEquals("blue moon.mp3, blue sky.mp3", titles());
        library.getView().findViewById(R.id.back_button).performClick();
        assertEquals("blue moon.mp3, blue sky.mp3, red sun.mp3", titles());

        // Key 2 is expected to order by size, largest first: 16196, then 12121, then 8150 bytes.
        sortBy(2);
        assertEquals("blue sky.mp3, red sun.mp3, blue moon.mp3", titles());
    }

    /**
     * A full press, down then up, as a device sends it; the idle runs whatever the press posted.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backClosesTheSearchBarBeforeItLeaves() throws Exception {
        start();
        library.getView().findViewById(R.id.searchButton).performClick();
        ((EditText) library.getView().findViewById(R.id.search_input)).setText("red");
        assertEquals("red sun.mp3", titles());
        pressBack();
        // The first back only hides the search bar and restores the full list; the activity starts
        // finishing only at the second.
        assertEquals(View.INVISIBLE, library.getView().findViewById(R.id.search_layout).getVisibility());
        assertEquals("blue moon.mp3, blue sky.mp3, red sun.mp3", titles());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachSortKeyOrdersTheListItsWay() throws Exception {
        start();
        // Times are set after launch and before sorting, with red sun the newest, so key 1 is
        // expected to list the newest first.
        Host.musicFile("red sun.mp3").setLastModified(3_000_000_000_000L);
        Host.musicFile("blue moon.mp3").setLastModified(2_000_000_000_000L);
        Host.musicFile("blue sky.mp3").setLastModified(1_000_000_000_000L);
        sortBy(1);
        assertEquals("red sun.mp3, blue moon.mp3, blue sky.mp3", titles());
        // Key 3 expects the shortest first, at 2 s, 3 s and 4 s; key 0 then restores name order.
        sortBy(3);
        assertEquals("blue moon.mp3, red sun.mp3, blue sky.mp3", titles());
        sortBy(0);
        assertEquals("blue moon.mp3, blue sky.mp3, red sun.mp3", titles());
    }

    @Test
    public void songIsPlayedOpenedShownAndRemoved() throws Exception {
        MediaPlayer[] players = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0] = player);
        start();
        File song = Host.musicFile("red sun.mp3");

        // Row 2 is red sun in the default name order.
        User.chooseFromMenu(library.getListView(), 2, "Play");
        ViewSongDialog play = (ViewSongDialog) activity.getSupportFragmentManager().findFragmentByTag("view_song_dialog_download_frag");
        // The 3 s sample is shown as 00:03.
        assertEquals("00:03", ((TextView) play.getView().findViewById(R.id.total_duration)).getText().toString());
        play.getView().findViewById(R.id.play_button).performClick();
        Host.waitFor(() -> players[0].isPlaying());
        play.dismiss();

        User.chooseFromMenu(library.getListView(), 2, "Open with");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://" + activity.getPackageName() + ".fileprovider/external_music/Sonic/red%20sun.mp3", open.getData().toString());

        User.chooseFromMenu(library.getListView(), 2, "File info");
        assertEquals(song.getAbsolutePath(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.file_info)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        User.chooseFromMenu(library.getListView(), 2, "Remove");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the removal run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("blue moon.mp3, blue sky.mp3", titles());
        assertFalse(song.exists());
    }
}
