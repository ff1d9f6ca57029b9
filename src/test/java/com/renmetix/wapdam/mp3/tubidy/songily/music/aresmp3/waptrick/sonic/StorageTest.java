/*
 * Checks where a download lands when storage is short. With external storage removed, the song
 * must reach internal storage byte for byte. With no free blocks on either storage, it must end in
 * status 7 and the row must show the matching message.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends AppTest {

    @Test
    public void withoutExternalStorageTheSongGoesToInternalStorage() throws Exception {
        MainActivity activity = Host.startMain();
        // The storage state is set after start-up but before the download, so only the save step
        // sees the removed storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        User.download(activity, "moon");
        // The wait ends on any status from 2 to 9, so a failing status fails the assertion below
        // instead of timing out.
        Host.waitFor(() -> User.downloadRow(activity, 0).getStatus() > 1 && User.downloadRow(activity, 0).getStatus() < 10);
        assertEquals(2, User.downloadRow(activity, 0).getStatus());
        File saved = Host.internalMusicFile("blue moon.mp3");
        // "moon" finds the sample blue-moon.mp3, whose dashes become spaces in the title and thus
        // in the saved name.
        assertArrayEquals(Files.readAllBytes(new File(Host.SAMPLES, "blue-moon.mp3").toPath()), Files.readAllBytes(saved.toPath()));
        assertFalse(Host.musicFile("blue moon.mp3").exists());
    }

    @Test
    public void withNoFreeSpaceAnywhereTheDownloadFailsAndSaysSo() throws Exception {
        MainActivity activity = Host.startMain();
        // Zero free and zero available blocks leave no room on the external directory, and the
        // next line does the same for the data directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), Host.TOTAL_BLOCKS, 0, 0);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), Host.TOTAL_BLOCKS, 0, 0);
        User.download(activity, "moon");
        Host.waitFor(() -> User.downloadRow(activity, 0).getStatus() == 7);
        // Renders the row through the adapter, so the check does not depend on the list having
        // laid the row out.
        TextView details = User.downloadRowView(activity, 0).findViewById(R.id.download_msg_details);
        assertEquals(activity.getString(R.string.external_starage_not_available_internal_not_free_space), details.getText().toString());
        assertFalse(Host.musicFile("blue moon.mp3").exists());
    }
}
