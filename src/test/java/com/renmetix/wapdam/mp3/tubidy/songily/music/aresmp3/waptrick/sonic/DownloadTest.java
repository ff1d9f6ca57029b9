package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {

    private MainActivity activity;

    private String rowMessage() {
        return ((TextView) User.downloadRowView(activity, 0).findViewById(R.id.download_msg)).getText().toString();
    }

    @Test
    public void downloadButtonSavesTheSongAndPutsItIntoTheLibrary() throws Exception {
        activity = Host.startMain();
        User.search(activity, "moon");
        View view = User.openFirstResult(activity).getView();
        // The size label turns visible once the dialog has shown the stream's size; the download
        // is started only after that.
        Host.waitFor(() -> view.findViewById(R.id.audioLabelSize2).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.download_button).performClick();
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        assertFalse(view.findViewById(R.id.download_button).isEnabled());

        Host.waitFor(() -> User.downloadRow(activity, 0).getStatus() == 2);
        File saved = Host.musicFile("blue moon.mp3");
        assertEquals(saved.getPath(), User.downloadRow(activity, 0).getDownloadLink());
        // The service's sample is named with a hyphen and the saved file with a space, the mapping
        // Host also uses.
        assertArrayEquals(Files.readAllBytes(new File(Host.SAMPLES, "blue-moon.mp3").toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(activity.getString(R.string.download_complete), rowMessage());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Notifications are posted asynchronously, so the wait is for any notification whose text
        // is the completion string.
        Host.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(notification ->
                activity.getString(R.string.download_complete).equals(notification.extras.getString(Notification.EXTRA_TEXT))));

        Song song = (Song) User.libraryTab(activity).getListAdapter().getItem(0);
        assertEquals("blue moon", song.getTitle());
        // Host registers duration metadata in milliseconds for the saved path, so the 2 s sample
        // gives "2000".
        assertEquals("2000", song.getDuration());
        assertEquals(8150, song.getSize(), 0);
    }
}
