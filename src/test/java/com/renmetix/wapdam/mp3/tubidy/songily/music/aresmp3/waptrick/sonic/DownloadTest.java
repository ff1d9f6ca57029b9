package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private MainActivity activity;

    /** Searches the word and opens the song dialog on the first result. */
    private ViewSongDialog openSong(String word) throws Exception {
        activity = Host.startMain();
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_tab);
        ((EditText) search.getView().findViewById(R.id.search_input)).setText(word);
        search.getView().findViewById(R.id.search_btn).performClick();
        Host.waitFor(() -> search.getListAdapter().getCount() > 0);
        ListView list = search.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("view_song_dialog") != null);
        return (ViewSongDialog) activity.getSupportFragmentManager().findFragmentByTag("view_song_dialog");
    }

    private Song downloadRow() {
        DownloadFragment downloads = (DownloadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.downloads_tab);
        return (Song) downloads.getListAdapter().getItem(0);
    }

    private String rowMessage() {
        DownloadFragment downloads = (DownloadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.downloads_tab);
        ListView list = downloads.getListView();
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.download_msg)).getText().toString();
    }

    @Test
    public void downloadButtonSavesTheSongAndPutsItIntoTheLibrary() throws Exception {
        ViewSongDialog dialog = openSong("moon");
        View view = dialog.getView();
        Host.waitFor(() -> view.findViewById(R.id.audioLabelSize2).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.download_button).performClick();
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        assertFalse(view.findViewById(R.id.download_button).isEnabled());

        Host.waitFor(() -> downloadRow().getStatus() == 2);
        File saved = Host.musicFile("blue moon.mp3");
        assertEquals(saved.getPath(), downloadRow().getDownloadLink());
        assertArrayEquals(Files.readAllBytes(new File(Host.SAMPLES, "blue-moon.mp3").toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(activity.getString(R.string.download_complete), rowMessage());

        MusicLibFragment library = (MusicLibFragment) activity.getSupportFragmentManager().findFragmentById(R.id.music_library_tab);
        Song song = (Song) library.getListAdapter().getItem(0);
        assertEquals("blue moon", song.getTitle());
        assertEquals("2000", song.getDuration());
        assertEquals(8150, song.getSize(), 0);
    }

    @Test
    public void downloadFailsWhenTheServiceIsGone() throws Exception {
        ViewSongDialog dialog = openSong("sun");
        Host.stopService();
        dialog.getView().findViewById(R.id.download_button).performClick();
        Host.waitFor(() -> downloadRow().getStatus() == 5);
        assertEquals(activity.getString(R.string.download_failed), rowMessage());
        assertFalse(Host.musicFile("red sun.mp3").exists());
    }
}
