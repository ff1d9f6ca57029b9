package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;

/**
 * The main screen: the Search, Downloads and Music library tabs above the banner slot. It hands
 * the download list's calls on to DownloadService and DownloadFragment.
 */
public class MainActivity extends FragmentActivity implements DownloadListAdapter.OnDeleteRowListener,
        DownloadListAdapter.OnRedownloadListener, DownloadFragment.OnDeleteSongListener {

    public static MyApplication application;

    private static final int[] TAB_BUTTONS = {R.id.search_tab_button, R.id.downloads_tab_button, R.id.music_library_tab_button};
    private static final int[] TAB_CONTENTS = {R.id.search_tab, R.id.downloads_tab, R.id.music_library_tab};

    private AdController adController;
    private SearchFragment searchFragment;
    private DownloadFragment downloadFragment;
    private MusicLibFragment musicLibFragment;
    private DownloadService downloadService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            downloadService = ((DownloadService.LocalBinder) binder).getService();
            downloadService.initDownloadChecker();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }
    };

    /**
     * ViewSongDialog sends onSongStartDownload after it has stored the new row.
     */
    private final BroadcastReceiver startDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Song song = new Song(intent.getStringExtra("songId"), intent.getStringExtra("songTitle"),
                    intent.getStringExtra("songDuration"), intent.getStringExtra("songLink"));
            song.setDbId(intent.getLongExtra("songDbId", 0));
            song.setRawId(intent.getStringExtra("songRawId"));
            downloadFragment.addSong(song);
            startDownloads();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        application = (MyApplication) getApplication();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_tab, SearchFragment.newInstance())
                    .add(R.id.downloads_tab, DownloadFragment.newInstance())
                    .add(R.id.music_library_tab, MusicLibFragment.newInstance())
                    .commitNow();
        }
        searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_tab);
        downloadFragment = (DownloadFragment) getSupportFragmentManager().findFragmentById(R.id.downloads_tab);
        musicLibFragment = (MusicLibFragment) getSupportFragmentManager().findFragmentById(R.id.music_library_tab);

        adController = new AdController(this);
        adController.initAds();
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            final int tab = i;
            findViewById(TAB_BUTTONS[i]).setOnClickListener(v -> {
                showTab(tab);
                adController.refreshBanner();
            });
        }
        showTab(0);

        LocalBroadcastManager.getInstance(this).registerReceiver(startDownloadReceiver, new IntentFilter("onSongStartDownload"));
    }

    private void showTab(int tab) {
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            findViewById(TAB_BUTTONS[i]).setSelected(i == tab);
            findViewById(TAB_CONTENTS[i]).setVisibility(i == tab ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startDownloadReceiver);
        if (downloadService != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Starts and binds DownloadService, or, once it is bound, lets its checker look for waiting
     * rows.
     */
    private void startDownloads() {
        if (downloadService != null) {
            downloadService.initDownloadChecker();
        } else {
            Intent intent = new Intent(this, DownloadService.class);
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Request code 10 comes back from ReCaptchaActivity, which SearchEngine starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == RESULT_OK) {
            searchFragment.initSearch();
        }
    }

    /**
     * Back closes the Music library's search bar while it is open, as its own back button does.
     */
    @Override
    public void onBackPressed() {
        if (musicLibFragment.isSearchVisible()) {
            musicLibFragment.hideSearchBar(null, this);
        } else {
            super.onBackPressed();
        }
    }

    public void displayInterstitial() {
        adController.displayFullScreenAd();
    }

    /**
     * position is "TOP" or "BOTTOM".
     */
    public void toastmake(String text, String position, int duration) {
        Toast toast = Toast.makeText(this, text, duration);
        toast.setGravity(("TOP".equals(position) ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.show();
    }

    @Override
    public void OnDeleteRow(long id, int status) {
        if (downloadService != null) {
            downloadService.cancelDownload(id, status, null);
        }
        downloadFragment.OnDeleteRow(id, status);
    }

    @Override
    public void onDeleteSong(long idLong, int status) {
        OnDeleteRow(idLong, status);
    }

    @Override
    public void onReDownload(long id, String songRawId, String songTitle) {
        downloadFragment.updateStatus(id, 0);
        startDownloads();
    }
}
