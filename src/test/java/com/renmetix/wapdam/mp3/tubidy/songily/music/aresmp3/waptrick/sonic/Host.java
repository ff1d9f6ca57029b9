package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaservice.MediaServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running the app under Robolectric, for the start and the tests: the
 * stand-in media service on a loopback port, mounted external storage with free space, media
 * info for the stand-in's audio, and DownloadService created and bound as the system would.
 */
final class Host {

    static final File SAMPLES = new File("stubs/mediaservice/samples");
    /** Free and total blocks of 4 kB: 400 MB free of 4 GB. */
    static final int FREE_BLOCKS = 100_000;
    static final int TOTAL_BLOCKS = 1_000_000;

    static MediaServer server;
    static String serviceUrl;
    private static DownloadService lastService;
    private static ActivityController<MainActivity> lastApp;

    private Host() {
    }

    /** Starts the stand-in media service once and points the app at it (media.service.url). */
    static synchronized String startService() throws IOException {
        if (server == null) {
            server = new MediaServer(SAMPLES);
            serviceUrl = server.start();
            System.setProperty("media.service.url", serviceUrl);
        }
        return serviceUrl;
    }

    /** Stops the stand-in media service; the next startService starts it again on a new port. */
    static synchronized void stopService() throws IOException {
        server.stop();
        server = null;
    }

    /**
     * Inside a Robolectric test, before MainActivity is built: the device the app runs on, in a
     * new process of the app: its static singletons start empty, as they do on a device.
     */
    static void prepareDevice() throws Exception {
        startService();
        for (String singleton : new String[]{"dbHelper", "db"}) {
            Field field = DatabaseHelper.class.getDeclaredField(singleton);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        AdController.NETWORK_FLOW = null;
        AdController.BANNERS_NETWORK_FLOW = null;
        AdController.lastTimeInterstitial = null;
        AdController.lastTimeBannerRefresh = null;
        Application app = RuntimeEnvironment.getApplication();
        deleteAll(internalMusicFile(""));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a device the public folders (Music/) lie in the external storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), TOTAL_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), TOTAL_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        for (File sample : SAMPLES.listFiles((dir, name) -> name.endsWith(".mp3"))) {
            String id = sample.getName().substring(0, sample.getName().length() - 4);
            int millis = (int) MediaServer.durationSeconds(sample) * 1000;
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(millis, 0);
            for (String itag : new String[]{"140", "251"}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(serviceUrl + "/audio/" + id + "?itag=" + itag), info);
            }
            String path = musicFile(id.replace('-', ' ') + ".mp3").getPath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        }
        DownloadService service = lastService = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
    }

    /** Ends the app that startMain started, as the end of its process would, at the end of a test. */
    static void endApp() {
        if (lastApp != null) {
            lastApp.pause().stop().destroy();
            lastApp = null;
        }
        if (lastService != null) {
            lastService.cancelAllDownload(false);
            lastService.onDestroy();
            lastService = null;
        }
    }

    /** The device prepared, MainActivity built and idled. */
    static MainActivity startMain() throws Exception {
        prepareDevice();
        return launch();
    }

    /** MainActivity built and idled on the device prepared. */
    static MainActivity launch() {
        lastApp = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = lastApp.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A file of the app's folder in Music/ on external storage. */
    static File musicFile(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), app.getString(R.string.app_name)), name);
    }

    /** A file of the app's folder in music/ of the data directory (internal storage). */
    static File internalMusicFile(String name) {
        return new File(new File(Environment.getDataDirectory(), "music/" + RuntimeEnvironment.getApplication().getString(R.string.app_name)), name);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /**
     * Runs the main looper, its clock going 100 ms a turn, until the condition holds, while
     * background threads work; fails after 15 s.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
