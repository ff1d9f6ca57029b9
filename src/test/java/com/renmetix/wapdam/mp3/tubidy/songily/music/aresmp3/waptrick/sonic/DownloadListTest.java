package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest extends AppTest {

    private MainActivity activity;

    /**
     * Clicks OK on the most recent dialog, which must be an AlertDialog, then idles the main
     * looper so work posted by the click has run before the caller asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Text of the view with the given id in the given row of the downloads list; the activity
     * field must be set first.
     */
    private String rowText(int row, int id) {
        return ((TextView) User.downloadRowView(activity, row).findViewById(id)).getText().toString();
    }

    @Test
    public void finishedDownloadIsPlayedOpenedShownAndRemoved() throws Exception {
        // One-slot array, so the listener lambda can store the player the app creates and the
        // waits below can read it.
        MediaPlayer[] players = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0] = player);
        activity = Host.startMain();
        // Host registers 100,000 free and 1,000,000 total blocks of 4 kB: 409,600,000 bytes is
        // 390.6 MB and 4,096,000,000 bytes is 3.8 GB, at 1024 per step.
        assertEquals("390.6 MB", ((TextView) activity.findViewById(R.id.free_space)).getText().toString());
        assertEquals("3.8 GB", ((TextView) activity.findViewById(R.id.total_space)).getText().toString());
        User.download(activity, "moon");
        // Status 2 goes with a finished download, the state the menu actions below work on.
        Host.waitFor(() -> User.downloadRow(activity, 0).getStatus() == 2);
        File saved = Host.musicFile("blue moon.mp3");

        User.chooseFromMenu(User.downloadsTab(activity).getListView(), 0, "File info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(saved.getAbsolutePath(), ((TextView) info.findViewById(R.id.file_info)).getText().toString());
        info.dismiss();

        User.chooseFromMenu(User.downloadsTab(activity).getListView(), 0, "Open with");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The space in the file name appears percent-encoded in the content URI.
        assertEquals("content://" + activity.getPackageName() + ".fileprovider/external_music/Sonic/blue%20moon.mp3", open.getData().toString());
        assertEquals("audio/*", open.getType());

        User.chooseFromMenu(User.downloadsTab(activity).getListView(), 0, "Play");
        ViewSongDialog play = (ViewSongDialog) activity.getSupportFragmentManager().findFragmentByTag("view_song_dialog_download_frag");
        play.getView().findViewById(R.id.play_button).performClick();
        Host.waitFor(() -> players[0].isPlaying());
        play.dismiss();

        User.chooseFromMenu(User.downloadsTab(activity).getListView(), 0, "Remove");
        confirm();
        assertEquals(0, User.downloadsTab(activity).getListAdapter().getCount());
        assertEquals(activity.getString(R.string.download_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());
        // The library is empty as well, since the removed download's file was its only song.
        assertEquals(0, User.libraryTab(activity).getListAdapter().getCount());
    }

    @Test
    public void runningDownloadIsCancelled() throws Exception {
        activity = Host.startMain();
        Host.server.setRate(2000);
        try {
            User.download(activity, "moon");
            Host.waitFor(() -> User.downloadRow(activity, 0).getStatus() == 1);
            User.downloadRowView(activity, 0).findViewById(R.id.cancel_icon).performClick();
            confirm();
            assertEquals(4, User.downloadRow(activity, 0).getStatus());
            assertEquals(activity.getString(R.string.download_canceled), rowText(0, R.id.download_msg));
            // The file's absence is waited for rather than checked at once, as the delete may come
            // after the status change.
            Host.waitFor(() -> !Host.musicFile("blue moon.mp3").exists());
        } finally {
            Host.server.setRate(0);
        }
    }

    @Test
    public void downloadFailingWhileTheServiceIsGoneIsDownloadedAgainAndCleared() throws Exception {
        activity = Host.startMain();
        User.search(activity, "sun");
        android.view.View dialog = User.openFirstResult(activity).getView();
        // The dialog's view is kept and the service stopped after the dialog opened, so the
        // download click meets no server and ends in status 5 with the failed message and no file.
        Host.stopService();
        dialog.findViewById(R.id.download_button).performClick();
        Host.waitFor(() -> User.downloadRow(activity, 0).getStatus() == 5);
        assertEquals(activity.getString(R.string.download_failed), rowText(0, R.id.download_msg));
        assertFalse(Host.musicFile("red sun.mp3").exists());

        // startService builds a new server on a new port and sets media.service.url again, after
        // which the redownload button reaches status 2.
        Host.startService();
        User.downloadRowView(activity, 0).findViewById(R.id.redownload_button).performClick();
        Host.waitFor(() -> User.downloadRow(activity, 0).getStatus() == 2);
        assertTrue(Host.musicFile("red sun.mp3").exists());

        activity.findViewById(R.id.clearingAll).performClick();
        assertEquals(0, User.downloadsTab(activity).getListAdapter().getCount());
        assertEquals(activity.getString(R.string.downloads_clear), ShadowToast.getTextOfLatestToast());
    }
}
