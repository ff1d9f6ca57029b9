/*
 * Plays one song inside a dialog, either streamed from a remote address looked up through
 * ExtractorHelper or read from a local file path. It offers a seek bar, elapsed and total time
 * labels, a pop-up volume slider and a download button. Arguments packed by newInstance are read
 * back in onCreateDialog. onCreateView builds the views and creates the single MediaPlayer; in
 * streaming mode (dlButton) it also starts ConnectionCheck, whose lookup resolves songLink and
 * leads through runSong to CheckYYSize, which stores playLink and reveals the play button. A play
 * tap then calls runSongTask and prepareAsync, and onPrepared starts the sound; the player, the
 * link fields, the paused, songLoaded and dismissed flags and the repeating progress task on
 * mHandler are shared by all these callbacks, including the call-state, headphone-unplug and
 * audio-focus handlers that pause, stop or quiet the same player, and onDestroy stops the timer,
 * cancels the tasks, releases the player and unregisters the receiver.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Utils.Util;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.newpipe.ExtractorHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;

/**
 * The fragment is itself the listener for the song seek bar, for the four MediaPlayer callbacks
 * that initMediaPlayer registers and for the audio focus interface, so all of them read and write
 * the fields below.
 */
public class ViewSongDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener ,
        MediaPlayer.OnCompletionListener , MediaPlayer.OnPreparedListener ,
        MediaPlayer.OnErrorListener , MediaPlayer.OnBufferingUpdateListener , AudioManager.OnAudioFocusChangeListener {

    private ImageButton volumeButton;
    private String songTitle;
    /**
     * Starts as the "url" argument; in streaming mode handleResult overwrites it with the chosen
     * audio stream address, while rawSongLink keeps the original value for the watch-page lookup,
     * the retries and the download record.
     */
    private String songLink;
    private String rawSongLink;
    private String songId;
    private String songDuration;
    /**
     * Set only by CheckYYSize.onPostExecute; once it is non-null in streaming mode, the play
     * button calls runSongTask with it directly instead of going through runSong again.
     */
    private String playLink;
    private TextView dialog_song_name;
    private ImageButton closeButton , playButton;
    private Button downloadButton;
    private TextView songDurationLabel;
    private TextView currentDurationLablel;
    private SeekBar songProgressBar;
    /**
     * connectionCheck holds the newest lookup so onDestroy can cancel it; retryConnectionCheck
     * holds the one extra lookup started from ConnectionCheck.onError.
     */
    private ConnectionCheck connectionCheck, retryConnectionCheck;
    private TelephonyManager tpm;
    private MyPhoneStateListener phoneStateListener;

    /**
     * Each flag allows one more lookup after a player error for ids containing "ytextreme": the
     * first error starts a check with yWay 2 and sets yError, the second starts one with yWay 3
     * and sets yError2, and a third only shows the failure message.
     */
    private boolean yError = false;
    private boolean yError2 = false;
    private boolean dialogPaused;
    private boolean dlButton;
    private TextView audioLabelSize1, audioLabelSize2;
    private ProgressBar audioLabelSpinner;
    private RelativeLayout volumePanel;
    private VerticalSeekBar volumeControl;
    private boolean volumeSeekBarInitialized = false;
    /** Handler to update UI timer, progress bar etc,. **/
    private Handler mHandler = new Handler();
    /**
     * Used only to schedule and cancel volumeTask, the volume panel's auto-hide.
     */
    private Handler vHandler = new Handler();
    /**
     * The one player shared by every callback; onError and the audio-focus handler may release it
     * and create a new one through initMediaPlayer, so code must read this field each time instead
     * of keeping its own reference.
     */
    private MediaPlayer mp;
    private boolean paused = false;
    /**
     * True only between onPrepared and the next initMediaPlayer; seeking and the completion rewind
     * are ignored while it is false, since getDuration and seekTo need a prepared player.
     */
    private boolean songLoaded = false;
    private AudioManager audioManager = null;
    private boolean muted = false;
    /**
     * Set in onDestroy; runSong and the play button check it, so no new playback is started on the
     * released player.
     */
    private boolean dismissed = false;
    /**
     * Counts stream-lookup failures handled by ConnectionCheck.onError; because it lives on the
     * dialog and not on each check, the lookup is retried at most once per dialog.
     */
    public int tryCount = 0;
    /**
     * Subscription of the current stream lookup; disposing it before a new lookup and in onDestroy
     * keeps a late result from reaching handleResult and runSong.
     */
    private Disposable currentWorker;

    private ImageView noteIcon;

    /**
     * The argument keys written here must match the ones read in onCreateDialog; dlButton true
     * selects streaming mode with a download button, false selects playing the local file named by
     * songLink.
     */
    public static ViewSongDialog newInstance(String songId, String songTitle, String songLink, String songDuration, boolean dlButton){
        ViewSongDialog f = new ViewSongDialog();

        // Supply the song data as arguments.
        Bundle args = new Bundle();
        args.putString("id", songId);
        args.putString("title", songTitle);
        args.putString("url", songLink);
        args.putString("duration", songDuration);
        args.putBoolean("dlButton", dlButton);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Dialog;
        // STYLE_NO_TITLE removes the dialog's title area, so the layout's own song name and close
        // button form the only header.
        setStyle(style, theme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Paired with the unregisterReceiver call in onDestroy; the receiver and filter are field
        // initializers, so they already exist when this runs.
        getActivity().registerReceiver(myNoisyAudioStreamReceiver, intentFilter);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogI, int keyCode, KeyEvent keyEvent) {
                Log.e("test", "ON KEY DOWN: " + keyCode);
                // 24 and 25 are KeyEvent.KEYCODE_VOLUME_UP and KEYCODE_VOLUME_DOWN. Returning true
                // consumes the key, so the system does not change the volume a second time. Only
                // the key-down steps the volume. While the panel is open, the slider is moved along
                // with the stream volume.
                if ((keyCode == 25 ) && volumeControl != null) {
                    int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // On key-up current is left unchanged and written back as it is, so both
                    // events of a press are consumed but the volume moves one step per press.
                    // Example: at 7, a volume-down press gives 6 on key-down and writes 6 again on
                    // key-up.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                        current--;

                    // Only this branch goes through setVolume, which also updates the mute flag
                    // and icon; with the panel hidden just the stream volume changes.
                    if (volumePanel.getVisibility() == View.VISIBLE) {
                        setVolume(current);
                        volumeControl.setProgress(current);
                        volumeControl.updateThumb();
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
                    }

                    Log.e("test", "VOLUME DOWN END");
                    return true;
                } else if ((keyCode == 24)) {
                    int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                        current++;

                    if (volumePanel.getVisibility() == View.VISIBLE) {
                        setVolume(current);
                        volumeControl.setProgress(current);
                        volumeControl.updateThumb();
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // These fields are filled here, before onCreateView reads them to choose the layout mode
        // and start the lookup, because DialogFragment calls onCreateDialog ahead of onCreateView.
        songId = getArguments().getString("id");
        songTitle = getArguments().getString("title");
        songLink = getArguments().getString("url");
        rawSongLink = getArguments().getString("url");
        songDuration = getArguments().getString("duration");
        // A missing flag falls back to streaming mode.
        dlButton = getArguments().getBoolean("dlButton", true);
        Log.e("test", "URL: " + songLink);
        Log.e("test", "DL BUTTON: " + dlButton);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // Shows the interstitial whenever the dialog goes away; the empty catch also covers an
            // activity that is not a MainActivity, where the cast would throw.
            if (getActivity() != null && !getActivity().isFinishing()) {
                ((MainActivity)getActivity()).displayInterstitial();
            }
        }catch (Exception e){}
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.song_detail_dialog, container);
        try {
            // Hardware volume keys pressed over the activity then change the music stream, the
            // same stream the player and slider use.
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }catch (Exception ignored){}
        closeButton = v.findViewById(R.id.close_song_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((MainActivity)getActivity()).displayInterstitial();
                    ViewSongDialog.this.dismiss();
                }catch (Exception e){}
            }
        });
        downloadButton = v.findViewById(R.id.download_button);
        downloadButton.setEnabled(true);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the insert so repeated taps cannot queue the same
                // download twice.
                downloadButton.setEnabled(false);
                updateDbDownload(songId, songTitle, songLink, songDuration, rawSongLink);
                startDownload();

            }
        });
        noteIcon = v.findViewById(R.id.note_icon);
        playButton = v.findViewById(R.id.play_button);
        audioLabelSpinner = v.findViewById(R.id.audioLabelSpinner);
        audioLabelSize1 = v.findViewById(R.id.audioLabelSize1);
        audioLabelSize2 = v.findViewById(R.id.audioLabelSize2);
        loadSpinner = v.findViewById(R.id.progressSpinner);

        // Streaming mode hides the play button behind spinners until CheckYYSize or onPrepared
        // reveals it; local mode can play at once, so the button is shown immediately.
        if (dlButton) {
            downloadButton.setVisibility(View.VISIBLE);
            noteIcon.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            audioLabelSpinner.setVisibility(View.VISIBLE);
            loadSpinner.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
            noteIcon.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            audioLabelSpinner.setVisibility(View.GONE);
            loadSpinner.setVisibility(View.GONE);
        }


        dialog_song_name = v.findViewById(R.id.dialog_song_name);
        volumeButton = v.findViewById(R.id.volume_button);
        songProgressBar = v.findViewById(R.id.song_progress_bar);
        songDurationLabel = v.findViewById(R.id.total_duration);
        currentDurationLablel = v.findViewById(R.id.current_duration);
        loadSpinner = v.findViewById(R.id.progressSpinner);
        volumePanel = v.findViewById(R.id.volume_layout);
        volumeControl = v.findViewById(R.id.volume_bar);



        initVolumeControll();
        // The player must exist before the play listener below can do anything, since that
        // listener only acts when mp is non-null.
        initMediaPlayer();

        songProgressBar.setOnSeekBarChangeListener(this);
        songProgressBar.setProgress(0);
        songProgressBar.setSecondaryProgress(0);
        // Progress is on a 0 to 100 scale; getProgressPercentage and progressToTimer convert using
        // the same scale.
        songProgressBar.setMax(100);

        songDurationLabel.setText(songDuration);
        dialog_song_name.setText(songTitle);
        currentDurationLablel.setText(milliSecondsToTimer(0));


        playButton.setClickable(true);
        playButton.setBackgroundResource(R.drawable.play_background);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check for already playing
                if(mp != null) {
                    // Three cases: playing pauses and stops the timer; not playing but paused
                    // resumes with start(); neither is a first play, which in streaming mode with
                    // playLink known runs runSongTask directly and otherwise goes through runSong.
                    if (mp.isPlaying()) {
                        mp.pause();
                        // Changing button image to play button
                        paused = true;
                        playButton.setBackgroundResource(R.drawable.play_background);
                        mHandler.removeCallbacks(mUpdateTimeTask);

                    } else {
                        // Resume song
                        if (paused) {
                            mp.start();
                            // Changing button image to pause button
                            updateProgressBar();
                            playButton.setBackgroundResource(R.drawable.pause_background);
                        } else {
                            // Play song
                            if (!dismissed && (playLink != null) && dlButton) {
                                runSongTask(playLink);
                            } else {
                                runSong();
                            }
                            playButton.setBackgroundResource(R.drawable.pause_background);
                            // The button stays unclickable until onPrepared or onError re-enables
                            // it, so a second tap cannot start another prepare on the same player.
                            playButton.setClickable(false);
                        }
                    }
                }
            }
        });

        // Only streaming mode starts a lookup when the dialog opens; local mode waits for the play
        // tap, which goes through runSong and runSongTask.
        if (dlButton) {
            connectionCheck = new ConnectionCheck(songLink);
            connectionCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so a ringing phone pauses playback only while the
        // dialog is started.
        tpm =(TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if(tpm !=null) {
            phoneStateListener = new MyPhoneStateListener();
            tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(tpm !=null) {
            // The same listener instance has to be passed to unregister it
            tpm.listen(phoneStateListener != null ? phoneStateListener : new MyPhoneStateListener(), PhoneStateListener.LISTEN_NONE );
        }
    }



    private void setVolume(int progress) {
        // Flag 0 changes the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progress,0);

        // The volume is read back instead of trusting progress, so the mute icon follows the value
        // the system actually kept; a result of 0 counts as muted.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            volumeButton.setBackgroundResource(R.drawable.volume_button_pressed);
            muted = false;
        } else {
            volumeButton.setBackgroundResource(R.drawable.volume_button_muted_pressed);
            muted = true;
        }
    }

    private void initVolumeControll() {


        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            volumeButton.setBackgroundResource(R.drawable.volume_background);
            muted = false;
        } else {
            volumeButton.setBackgroundResource(R.drawable.volume_muted_background);
            muted = true;
        }

        // The slider range is the stream's own maximum, so slider positions are stream volume
        // steps with no scaling. Example: with a maximum of 15, position 7 sets volume 7.
        volumeControl.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setVolume(progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging keeps the panel open by cancelling the auto-hide; releasing restarts
                // the two-second countdown.
                vHandler.removeCallbacks(volumeTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                vHandler.postDelayed(volumeTask,2000);
            }
        });

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening the panel first syncs the slider with the current stream volume, which
                // hardware keys may have changed while it was hidden, then schedules the hide
                // after 2000 ms; closing cancels that pending hide.
                if (volumePanel.getVisibility() == View.GONE) {
                    volumeControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    volumeControl.updateThumb();
                    volumePanel.setVisibility(View.VISIBLE);

                    if (muted) {
                        volumeButton.setBackgroundResource(R.drawable.volume_button_muted_pressed);
                    } else {
                        volumeButton.setBackgroundResource(R.drawable.volume_button_pressed);
                    }

                    vHandler.postDelayed(volumeTask,2000);
                } else {
                    vHandler.removeCallbacks(volumeTask);
                    if (muted) {
                        volumeButton.setBackgroundResource(R.drawable.volume_muted_background);
                    } else {
                        volumeButton.setBackgroundResource(R.drawable.volume_background);
                    }
                    volumePanel.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Initialize a new media player instance
     */
    public void initMediaPlayer() {
        // Mediaplayer
        mp = new MediaPlayer();
        // A new player has loaded nothing yet
        songLoaded = false;
        // Runs again after player errors and after a failed volume restore, so each replacement
        // player gets the same listeners as the first one.
        mp.setOnCompletionListener(this); // Important
        mp.setOnBufferingUpdateListener(this);
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);
        mp.setVolume(100,100);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }



    /**
     * Function to play the current song link
     * */
    public void runSong(){
        // For "ytextreme" ids in streaming mode, playback is not started here: CheckYYSize reads
        // the size, stores playLink and shows the play button, and the next play tap starts the
        // stream. Every other case goes straight to runSongTask.
        if ((songLink != null)  && !dismissed){
            try {
                Log.e("test","songId: " + songId);
                String songLink = this.songLink;
                if (songId.contains("ytextreme") && dlButton) {

                    checkSizeTask = new CheckYYSize(this.songLink);
                    checkSizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                } else {
                    runSongTask(songLink);
                }
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        else {
            if (getActivity() != null && !getActivity().isFinishing()) {
                ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.music_loading_fail), "BOTTOM", 1);
            }
        }
    }

    /**
     * Calling reset first makes setDataSource valid whatever state the player was in, including
     * after an earlier prepare, stop or error.
     */
    public void runSongTask(String link) {
        // Play song
        mp.reset();
        Log.e("test", "BEST LINK " + link);
        if (link != null) {
            try {
                if (dlButton) {
                    // Only spaces are escaped, for example "a b.mp3" becomes "a%20b.mp3"; other
                    // characters are passed through as they are.
                    String songLink = link.replace(" ", "%20");
                    mp.setDataSource(songLink);
                    mp.prepareAsync();
                    songProgressBar.setProgress(0);
                    // The timer starts before preparation finishes; the task checks isPlaying, so
                    // until onPrepared starts the player it only reschedules itself.
                    updateProgressBar();
                } else {
                    // Local mode treats the link as a file path and shows the missing-file message
                    // instead of preparing when the file is gone.
                    File file = new File(link);
                    if (file.exists()) {
                        mp.setDataSource(link);
                        mp.prepareAsync();
                        songProgressBar.setProgress(0);
                        updateProgressBar();
                    } else {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ((MainActivity) getActivity()).toastmake(
                                    getActivity().getResources().getString(R.string.file_no_longer_exists), "BOTTOM", 1);
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (getActivity() != null && !getActivity().isFinishing()) {
                ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.music_loading_fail), "BOTTOM", 1);
            }
        }
    }


    /**
     * Posts a single run of mUpdateTimeTask; the task reposts itself every 500 ms, so only
     * removeCallbacks, which drops every pending post of it, stops the cycle.
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 500);
        Log.e("test","UPDATE PROGRES");
    }

    /**
     * Background Runnable thread
     * */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Ticks while paused or before preparation skip the label and bar updates but still
            // reschedule.
            if ((mp != null) && mp.isPlaying()) {
                long totalDuration = mp.getDuration();
                long currentDuration = mp.getCurrentPosition();

                // Displaying total duration
                if (totalDuration > 0) {
                    songDurationLabel.setText("" + milliSecondsToTimer(totalDuration));
                }

                // Displaying time completed playing
                currentDurationLablel.setText("" + milliSecondsToTimer(currentDuration));


                // Example: position 45,900 ms of 180,000 ms becomes 45 of 180 whole seconds, so
                // the progress is 25.
                int progress = (int) (getProgressPercentage(currentDuration, totalDuration));
                songProgressBar.setProgress(progress);
            }
            // Running this thread after 500 milliseconds
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The timer is stopped during a drag so its ticks do not move the thumb away from the
        // finger.
        if (songLoaded) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (songLoaded) {
            // The seek happens only on a prepared player; if getDuration throws, the seek is
            // skipped and the timer stays stopped.
            mHandler.removeCallbacks(mUpdateTimeTask);
            int totalDuration = 0;

            boolean noError = true;
            try {
                totalDuration = mp.getDuration();
            } catch (Exception e) {
                noError = false;
            }

            if (noError) {

                // Example: progress 25 on a 180,500 ms song gives 180 s, then 45 s, so the player
                // seeks to 45,000 ms.
                int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);

                // forward or backward to certain seconds
                mp.seekTo(currentPosition);

                // update timer progress again
                updateProgressBar();
            }

        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // After onError replaces the player, songLoaded is false, so the completion call that
        // follows onError returning false does nothing.
        if (songLoaded) {
            // rewind to the start and wait for the user
            playButton.setBackgroundResource(R.drawable.play_background);
            // Seeks to 1 ms and pauses instead of stopping, so the player stays prepared; paused
            // is not set here, so the next tap reloads through the first-play path unless an
            // earlier pause left it set, in which case start() replays from the beginning.
            mp.seekTo(1);
            mp.pause();
            songProgressBar.setProgress(0);
            currentDurationLablel.setText(milliSecondsToTimer(0));
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins as soon as preparation finishes, without a second tap.
        mp.start();
        songLoaded = true;
        if (dlButton) {
            loadSpinner.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
        // Re-enables the button that the play tap disabled and shows the pause icon to match.
        playButton.setClickable(true);
        playButton.setBackgroundResource(R.drawable.pause_background);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (dlButton) {
            loadSpinner.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }

        // An I/O error only shows a slow-connection message and keeps the player; a server-died
        // error replaces the player and shows a failure; any other error replaces the player,
        // clears paused and, for "ytextreme" ids, starts up to two fresh lookups before giving up.
        if (extra != MediaPlayer.MEDIA_ERROR_IO) {
            if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                // create a new player and retry the stream lookup
                mp.release();
                initMediaPlayer();
                paused = false;
                playButton.setBackgroundResource(R.drawable.play_background);
                playButton.setClickable(true);

                // rawSongLink is passed instead of songLink because songLink may already hold the
                // stream address that just failed.
                if (songId.contains("ytextreme") && !yError) {
                    connectionCheck = new ConnectionCheck(rawSongLink, 2);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        connectionCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        connectionCheck.execute();
                    }
                    yError = true;
                } else if (songId.contains("ytextreme") && !yError2) {
                    connectionCheck = new ConnectionCheck(rawSongLink, 3);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        connectionCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        connectionCheck.execute();
                    }
                    yError2 = true;

                } else {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.music_loading_fail), "BOTTOM", 1);
                    }

                }
            } else {
                // media player died; create a new one
                mp.release();
                initMediaPlayer();

                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.music_loading_fail), "BOTTOM", 1);
                }
            }
        } else {
            if (getActivity() != null && !getActivity().isFinishing()) {
                ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.music_loading_fail_or_connection_slow), "BOTTOM", 1);
            }
        }

        // Returning false makes the platform call onCompletion next on the failed player; see
        // onCompletion for why that call has no effect after a replacement.
        return false;
    }

    @Override
    public void onDestroy() {
        // The timer is stopped and dismissed set first so no tick or play path reaches the player;
        // then the size task is cancelled, the player stopped and released, the receiver
        // unregistered and the lookup disposed, so handleResult cannot call runSong afterwards.
        mHandler.removeCallbacks(mUpdateTimeTask);
        dismissed = true;

        if (checkSizeTask != null) {
            checkSizeTask.cancel(true);
        }

        if (mp.isPlaying()) {
            mp.stop();
        }

        mp.release();
        getActivity().unregisterReceiver(myNoisyAudioStreamReceiver);
        if (currentWorker != null) {
            currentWorker.dispose();
        }
        currentWorker = null;
        if (connectionCheck != null) {
            connectionCheck.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     * */
    private String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // Example: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, "1:02:05"; 65,000 ms gives
        // "01:05". Minutes always have two digits and hours appear only when non-zero.
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + (minutes<10 ? "0"+minutes : ""+minutes) + ":" + secondsString;


        // return timer string
        return finalTimerString;
    }

    /**
     * Function to get Progress percentage
     * */
    private int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = (double) 0;

        // Both values are cut to whole seconds before dividing, so the bar moves in one-second
        // steps.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage =(((double)currentSeconds / totalSeconds) * 100);

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     * returns current duration in milliseconds
     * */
    private int progressToTimer(int progress, int totalDuration) {
        // Works in whole seconds, so the result is always a multiple of 1000 ms.
        totalDuration = totalDuration/1000;
        int currentDuration;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);
        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent is the buffered share reported by the player, shown as the secondary bar on the
        // same 0 to 100 scale.
        songProgressBar.setSecondaryProgress(percent);
    }

    private void updateDbDownload(String id, String title, String url, String duration, String rawUrl) {
        // The value returned by insertDownload is used as the new row id; only a positive id sends
        // "onSongStartDownload" through LocalBroadcastManager, which keeps the intent inside the
        // app, carrying the row id and both the resolved and the raw link.
        long tempRet = DatabaseHelper.getInstance(getActivity().getApplicationContext())
                .insertDownload(id, title, url, duration, rawUrl);
        if (tempRet > 0) {
            Intent dlIntent = new Intent("onSongStartDownload");
            dlIntent.putExtra("songId", id);
            dlIntent.putExtra("songTitle", title);
            dlIntent.putExtra("songLink", url);
            dlIntent.putExtra("songDuration", duration);
            dlIntent.putExtra("songDbId", tempRet);
            dlIntent.putExtra("songRawId", rawUrl);

            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dlIntent);
        }

    }

    private void startDownload() {
        ((MainActivity)getActivity()).displayInterstitial();
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.download_started), "BOTTOM", 1);
        }
    }

    public void forceCrash() {
        throw new RuntimeException("This is a crash");
    }

    /**
     * checkSizeTask holds the latest size check so onDestroy can cancel it; loadSpinner is the
     * spinner shown in place of the play button in streaming mode.
     */
    CheckYYSize checkSizeTask;
    ProgressBar loadSpinner;
    /**
     * Background Async Task that reads the size of the song with a HEAD request
     * */
    class CheckYYSize extends AsyncTask<String, String, String> {

        /**
         * Stays 0 when the request fails or the response has no content-length, and the label then
         * shows the converted size of 0.
         */
        private long musicSize = 0;
        private String songURL = "";

        public CheckYYSize(String songURL){
            this.songURL = songURL;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                musicSize = getVideoSize(songURL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            Log.e("test","ONPOSTEXECUTE " + songURL);
            audioLabelSpinner.setVisibility(View.GONE);
            audioLabelSize1.setVisibility(View.VISIBLE);
            audioLabelSize2.setVisibility(View.VISIBLE);
            // The byte count is divided by 1024 before Util.convertSize, for example 5,242,880
            // bytes is passed as 5120.0; commas in the formatted text are then replaced by dots.
            double size = musicSize;
            size = size / 1024;
            audioLabelSize2.setText(" " + Util.convertSize(size).replace(",","."));

            // Storing the URL here is what lets the next play tap call runSongTask(playLink)
            // directly; the spinner is swapped for the play button whether or not a size was
            // found.
            playLink = songURL;

            loadSpinner.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            
            super.onPostExecute(file_url);
        }

        private long getVideoSize(String urlString) {
            long videoSize = 0;

            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", Config.generateUserAgent());
                // A HEAD request returns the headers without the body, so the size is read without
                // downloading the song.
                connection.setRequestMethod("HEAD");
                List<String> values = connection.getHeaderFields().get("content-length");
                // Only the first content-length value is parsed; a missing header leaves the size
                // at 0, and a value that is not a number throws into the catch below.
                if (values != null && !values.isEmpty()) {
                    videoSize = Long.parseLong(values.get(0));
                    Log.e("debug", "ViewSongDialog = > getVideoSize  => videoSize: " + videoSize);
                }
                connection.disconnect();
            } catch (Exception e) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.music_loading_fail_or_connection_slow),
                            "BOTTOM", 1);
                }
            }
            return videoSize;
        }
    }

    /**
     * Its one instance is registered in onCreateDialog with the becoming-noisy filter.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Headphones unplugged: lower the volume to half of the maximum
            if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.e("test","BECOME NOISY");
                // Example: a maximum of 15 gives 15/2 = 7 by integer division, set on both the
                // slider and the stream; nothing changes when no song is playing.
                if (mp != null && mp.isPlaying() && audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) > 0) {
                    volumeControl.setProgress(Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2));
                    volumeControl.updateThumb();
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2), 0);
                }
            }
        }
    }

    /************************************************************************************************/
    /*************************************** Error music loading check ******************************/
    class ConnectionCheck extends AsyncTask<Object, Void, Object> {

        private String url;
        private boolean error = false;
        private int errorType = 0;
        private int yWay = 1;

        public ConnectionCheck(String url) {
            this.url = url;
        }

        /**
         * yWay records which error retry started this check, 2 or 3 from onError, and is 1 when
         * the other constructor is used.
         */
        public ConnectionCheck(String url, int yWay) {
            this.url = url;
            this.yWay = yWay;
        }

        /**
         * In streaming mode with a "ytextreme" id, the work here only subscribes:
         * ExtractorHelper.getStreamInfo runs on the io scheduler and its result or error arrives
         * on the main thread in handleResult or onError, possibly after onPostExecute has already
         * run. Other streaming ids do nothing here and reach runSong from onPostExecute.
         */
        protected Object doInBackground(Object[] parm) {
            if (dlButton) {
                try {
                    if (songId.contains("ytextreme")) {


                        // rawSongLink is appended as the v parameter of the watch-page address.
                        String videoLink = "http://youtube.com/watch?v=" + rawSongLink;
                        if (currentWorker != null) {
                            currentWorker.dispose();
                        }
                        // Disposing the previous subscription first leaves only one lookup able to
                        // call handleResult.
                        currentWorker = ExtractorHelper.getStreamInfo(0, videoLink, true)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(this::handleResult, error -> ViewSongDialog.ConnectionCheck.this.onError(error));

                        StringBuffer video = new StringBuffer();
                    }

                } catch (ArrayIndexOutOfBoundsException e) {
                    error = true;
                    errorType = 1;
                } catch (IndexOutOfBoundsException e) {
                    error = true;
                    errorType = 1;
                } catch (Exception e) {
                    error = true;
                    errorType = 1;
                    e.printStackTrace();
                }
            } else {
                // Local mode: a missing file at url sets errorType 1, a missing file at songLink
                // sets errorType 3 for the "file no longer exists" message, and an existing file
                // goes on to runSong.
                Log.e("test", "URL: " + url);
                File file = new File(url);
                if (!file.exists()) {
                    error = true;
                    errorType = 1;
                }

                if (!dlButton) {
                    File file1 = new File(songLink);
                    if (file1.exists()) {
                        runSong();

                    } else {
                        error = true;
                        errorType = 3;
                    }
                } else {
                    runSong();
                }
            }


            return null;
        }

        protected void onPostExecute(Object responseCode) {

            // Without an error, ids without "ytextreme" start playback here; for "ytextreme" ids
            // playback waits for handleResult, so only a loading message is shown, worded by mode.
            if (!error && !songId.contains("ytextreme")) {
                runSong();
            } else if (!error && songId.contains("ytextreme")) {

                if (dlButton) {
                    if (getContext() != null && getActivity() != null && !getActivity().isFinishing()) {
                        ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.music_loading), "BOTTOM", 1);
                    }
                } else {
                    if (getContext() != null && getActivity() != null && !getActivity().isFinishing()) {
                        ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.music_loading_from_device), "BOTTOM", 1);
                    }
                }
            } else {
                // A message that fails to show falls through to the next one
                switch (errorType) {
                    case 2:
                        try {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.music_loading_timeout), "BOTTOM", 1);
                            }
                            break;
                        } catch (Exception e) {
                        }
                    case 3:
                        try {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.file_no_longer_exists), "BOTTOM", 1);
                            }
                            break;
                        } catch (Exception e) {
                        }
                    default:
                        try {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.music_loading_fail), "BOTTOM", 1);
                            }

                        } catch (Exception e) {
                        }
                }
            }
            super.onPostExecute(responseCode);
        }

        /**
         * Picks by preference order, not stream order: the outer loop walks the codes and the
         * inner loop the streams, so streams tagged 251 and 140 give the one tagged 140. If none
         * match, songLink stays as it was and runSong runs anyway; an empty stream list does
         * nothing.
         */
        private void handleResult(@NonNull StreamInfo result) {
            if (!result.getAudioStreams().isEmpty()) {
                List<AudioStream> audios = result.getAudioStreams();
                // Preferred audio itags, tried in this order
                String[] codes = new String[] {"140", "141", "139", "171", "172", "249", "250", "251"};
                boolean streamFound = false;

                for (String k : codes) {
                    for (AudioStream audio : audios) {
                        String url = audio.getUrl();
                        Uri uri = Uri.parse(url);
                        String itag = uri.getQueryParameter("itag");
                        if (itag.equals(k)) {
                            Log.e("test", "found: " + itag);
                            songLink =  audio.getUrl();
                            streamFound = true;
                            break;
                        }
                    }

                    if (streamFound) {
                        break;
                    }


                }

                runSong();
            }
        }

        /**
         * The first failure on this dialog marks this check failed and starts one more check with
         * the current songLink; later failures only show the loading-failure message. The returned
         * value is ignored by the subscribe lambda.
         */
        private boolean onError(Throwable error) {
            boolean handled = true;

            if (tryCount < 1) {
                Log.e("test","JESZCZE RAZ");
                ViewSongDialog.ConnectionCheck.this.error = true;
                ViewSongDialog.ConnectionCheck.this.errorType = 1;
                tryCount++;
                retryConnectionCheck = new ViewSongDialog.ConnectionCheck(songLink);
                retryConnectionCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((MainActivity)getActivity()).toastmake(getActivity().getResources().getString(R.string.music_loading_fail), "BOTTOM", 1);
                }
            }

            return handled;
        }
    }

    /**
     * Seeking is applied only when the drag ends, in onStopTrackingTouch, so changes during a drag
     * do nothing here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state){
                // Only the ringing state acts; off-hook and idle do nothing, so playback is not
                // resumed when the call ends.
                case TelephonyManager.CALL_STATE_RINGING:
                    // Phone is ringing: pause playback
                    if(mp != null){
                        try {
                            if (mp.isPlaying()) {
                                mp.pause();
                                // Setting paused makes the next play tap resume with start()
                                // instead of reloading the song.
                                paused = true;
                                playButton.setBackgroundResource(R.drawable.play_background);
                                mHandler.removeCallbacks(mUpdateTimeTask);
                            }
                        }catch (Exception e){
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusState) {
        //Invoked when the audio focus of the system is updated.
        Log.e("test","AUDIOFOCUSE CHANGE " + focusState);

        switch (focusState) {
            case AudioManager.AUDIOFOCUS_GAIN:

                // restore the volume after ducking
                Log.e("test","AUDIOFOCUS_GAIN");
                // The volume is restored only when ducking lowered it; a gain after a full or
                // transient loss does not restart playback. If setVolume throws, the player is
                // replaced.
                if (mResumeOnLostTransCanDuck) {
                    if (mp != null) {
                        try {
                            mResumeOnLostTransCanDuck = false;
                            mp.setVolume(1.0f,1.0f);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mp.release();
                            initMediaPlayer();
                        }
                    }
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback
                Log.e("test","AUDIOFOCUS_LOSS");
                if (mp != null) {
                    try {
                        if (mp.isPlaying()) {
                            // After stop the player must be prepared again; a later play tap with
                            // paused false goes through runSong or runSongTask, which reset and
                            // prepare it.
                            mp.stop();
                            mResumeOnFocusGain = false;
                            playButton.setBackgroundResource(R.drawable.play_background);
                            mHandler.removeCallbacks(mUpdateTimeTask);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the mp because playback
                // is likely to resume
                Log.e("test","AUDIOFOCUS_LOSS_TRANSIENT");


                if (mp != null) {
                    try {
                        if (mp.isPlaying()) {

                            mResumeOnFocusGain = true;
                            mp.stop();
                            playButton.setBackgroundResource(R.drawable.play_background);
                            mHandler.removeCallbacks(mUpdateTimeTask);

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, playback may continue
                // at a lowered volume
                Log.e("test","AudioFocus Loss - Can Duck");


                if (mp != null) {
                    try {
                        if (mp.isPlaying()) {

                            // 0.2 is one fifth of full volume; the flag lets the AUDIOFOCUS_GAIN
                            // branch bring it back to 1.0.
                            mResumeOnLostTransCanDuck = true;
                            mp.setVolume(0.2f,0.2f);


                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                break;
        }
    }

    /**
     * Registered in onCreateDialog and unregistered in onDestroy with this same object; the filter
     * admits only the becoming-noisy action.
     */
    private BecomingNoisyReceiver myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Hides the panel and restores the non-pressed icon for the current mute state; it runs 2000
     * ms after the panel opens or a slider drag ends, unless cancelled first.
     */
    private Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            volumePanel.setVisibility(View.GONE);
            if (muted) {
                volumeButton.setBackgroundResource(R.drawable.volume_muted_background);
            } else {
                volumeButton.setBackgroundResource(R.drawable.volume_background);
            }
            vHandler.removeCallbacks(volumeTask);
        }
    };

    private boolean mResumeOnFocusGain = false;
    /**
     * Set while ducked and cleared when AUDIOFOCUS_GAIN restores full volume.
     */
    private boolean mResumeOnLostTransCanDuck = false;
}
