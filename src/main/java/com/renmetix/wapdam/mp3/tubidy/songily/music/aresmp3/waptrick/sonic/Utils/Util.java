/*
 * Static helpers with no shared state. The storage checks go through StatFs and give free or total
 * space as a Double of kilobytes. convertSize and getTotleDuration turn numbers into display text,
 * removeFile deletes a file and then notifies the media scanner, and replaceSpecialCharacters
 * percent-encodes a URL string. getAllSongList scans the app's music folder, chosen by whether
 * external storage is mounted, and builds a Song with metadata for each .mp3 or .m4a file.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.AdUtil;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Storage, size, time and file helpers. Sizes are in kB, the unit convertSize shows.
 */
public class Util {

    /**
     * Only the fully mounted state counts; read-only media gives false.
     */
    public static boolean checkExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static Double checkExternalFreeSpaceStorage() {
        return freeSpace(Environment.getExternalStorageDirectory());
    }

    public static Double checkInternalFreeSpaceStorage() {
        return freeSpace(Environment.getDataDirectory());
    }

    public static Double getTotalExternalMemorySize() {
        return totalSpace(Environment.getExternalStorageDirectory());
    }

    public static Double getTotalInternalMemorySize() {
        return totalSpace(Environment.getDataDirectory());
    }

    /**
     * Available blocks times block size is the byte count open to the app. Dividing by 1024d gives
     * kilobytes as a double: 1000 blocks of 4096 bytes give 4000.0.
     */
    private static Double freeSpace(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024d;
    }

    /**
     * Counts every block of the file system, not just the free ones.
     */
    private static Double totalSpace(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong() / 1024d;
    }

    /**
     * Input is kB: above 1,024,000 it shows GB, above 1000 MB, otherwise kB. 1500 gives "1.5 MB".
     */
    public static String convertSize(double size) {
        // The thresholds mix 1000 and 1024: 1010 gives "1.0 MB" and 1,100,000 gives "1.0 GB". The
        // format uses the default locale, so the decimal separator can be a comma.
        return size / 1000 > 1024 ? String.format("%.1f", size / 1024 / 1024) + " GB"
                : (size > 1000 ? String.format("%.1f", size / 1024) + " MB" : String.format("%.1f", size) + " kB");
    }

    /**
     * Milliseconds as "mm:ss", with hours in front when there are any: 65000 gives "01:05" and
     * 3725000 gives "1:02:05".
     */
    public static String getTotleDuration(int milliseconds) {
        // Integer division drops leftover milliseconds, so 65999 also gives "01:05". Hours are not
        // padded.
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        String time = String.format(Locale.US, "%02d:%02d", seconds % 3600 / 60, seconds % 60);
        return hours > 0 ? hours + ":" + time : time;
    }

    /**
     * Deletes the file and tells the media scanner that it is gone.
     */
    public static boolean removeFile(String path, Context context) {
        File file = new File(path);
        boolean deleted = file.delete();
        // The broadcast goes out whether or not the delete succeeded.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return deleted;
    }

    /**
     * Percent-encodes the characters a URL may not hold as they are, such as spaces and "|".
     */
    public static String replaceSpecialCharacters(String url) {
        StringBuilder fixed = new StringBuilder();
        for (char c : url.toCharArray()) {
            // Matches everything up to and including the space, control characters among them,
            // plus the listed ASCII symbols. A space becomes "%20" and "|" becomes "%7C".
            // Characters above ASCII pass through unchanged.
            if (c <= ' ' || "\"<>\\^`{|}".indexOf(c) >= 0) {
                fixed.append(String.format("%%%02X", (int) c));
            } else {
                fixed.append(c);
            }
        }
        return fixed.toString();
    }

    public static String getCountry(Context context) {
        return AdUtil.getLanguage(context);
    }

    /**
     * The songs in the folder DownloadService saves to, by name, each with its size, and with
     * the duration and artist that the file's metadata gives.
     */
    public static List<Song> getAllSongList(Context context) {
        File folder = checkExternalStorage()
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), context.getString(R.string.app_name))
                : new File(Environment.getDataDirectory() + "/music/" + context.getString(R.string.app_name));
        List<Song> songs = new ArrayList<>();
        // listFiles gives null when the folder does not exist or cannot be read, and the result is
        // then an empty list.
        File[] files = folder.listFiles();
        if (files == null) {
            return songs;
        }
        // File order is by path name, which here is by file name because all the files share one
        // folder.
        Arrays.sort(files);
        for (File file : files) {
            // The name is lower-cased only for the extension test, so ".MP3" files count too.
            // Directories are skipped.
            String name = file.getName().toLowerCase(Locale.US);
            if (!file.isFile() || !(name.endsWith(".mp3") || name.endsWith(".m4a"))) {
                continue;
            }
            String duration = "0";
            String artist = null;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(file.getAbsolutePath());
                // extractMetadata returns null when the file has no such entry, so duration and
                // artist can be null here.
                duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The title keeps the extension, as in "song.mp3".
            Song song = new Song(file.getAbsolutePath(), file.getName(), duration, file.getAbsolutePath());
            song.setSize(file.length());
            song.artistName = artist;
            songs.add(song);
        }
        return songs;
    }
}
