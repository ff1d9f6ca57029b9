/*
 * Opens the song dialog from a search result and follows the stream from resolution to playback.
 * The size label appears, and the play button starts a player on the service's itag 140 stream.
 * The seek bar moves that player and a second click pauses it. The volume key raises the music
 * stream, and a player error shows the loading-failure toast. The create listener keeps the last
 * player the app made in players.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SongDialogTest extends AppTest {

    @Test
    public void dialogResolvesTheStreamShowsItsSizeAndPlaysIt() throws Exception {
        MediaPlayer[] players = new MediaPlayer[1];
        // A call that a player's state does not allow fails the test, as it throws on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players[0] = player;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        MainActivity activity = Host.startMain();
        User.search(activity, "river");
        ViewSongDialog dialog = User.openFirstResult(activity);
        View view = dialog.getView();
        TextView size = view.findViewById(R.id.audioLabelSize2);
        // The size label is waited for, as it turns visible only after the dialog has the stream;
        // its text begins with a space.
        Host.waitFor(() -> size.getVisibility() == View.VISIBLE);
        assertEquals(" 11.8 kB", size.getText().toString());
        assertEquals("blue river", ((TextView) view.findViewById(R.id.dialog_song_name)).getText().toString());
        View play = view.findViewById(R.id.play_button);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        Host.waitFor(() -> players[0].isPlaying());
        // Host registered media info for both the itag 140 and 251 URLs; the player is expected on
        // 140.
        assertEquals(DataSource.toDataSource(Host.serviceUrl + "/audio/blue-river?itag=140"), shadowOf(players[0]).getDataSource());
        SeekBar progress = view.findViewById(R.id.song_progress_bar);
        // Setting progress and then reporting the drag's end is expected to move the player to
        // 1000 ms; the idle lets posted work run first.
        progress.setProgress(50);
        dialog.onStopTrackingTouch(progress);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, players[0].getCurrentPosition());
        play.performClick();
        assertFalse(players[0].isPlaying());

        // The volume button reveals the volume layout.
        view.findViewById(R.id.volume_button).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.volume_layout).getVisibility());
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A key down and up sent to the dialog's window raise STREAM_MUSIC by one step.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The player dies after the song had loaded: a new one takes its place, untouched
        shadowOf(players[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(activity.getString(R.string.music_loading_fail), ShadowToast.getTextOfLatestToast());
    }
}
