/*
 * Runs up to three song downloads at once in numbered slots 1, 2 and 3, driven by a main-thread
 * Handler that polls the database through dlStatusChecker. For a pending row whose song id
 * contains "ytextreme", executeDownloadTask resolves an audio URL through ExtractorHelper, then
 * runTask starts a DownloadEngiene AsyncTask. That task checks free space, picks the output file
 * and fetches it in HTTP Range requests, resuming from the file's current length. Progress and
 * results leave as broadcasts and database status writes. finishDownload and cancelDownload free
 * the slot and re-arm the checker. The slot flags and ids, the disposables and the
 * foreground-notification fields are shared between the service and every engine.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Utils.Util;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.newpipe.ExtractorHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;

public class DownloadService extends Service {

    /**
     * Delay in ms before the next poll after startDownload has claimed a row; finishDownload,
     * cancelDownload and initDownloadChecker re-arm with 1000 ms instead.
     */
    private static final int DL_CHECKER = 2000;
    private Handler dlCheckerHandler;
    /**
     * Each slot N owns the engine, download flag and id, extractor flag and id, and Disposable
     * carrying its suffix; the unsuffixed fields belong to slot 1.
     */
    private DownloadEngiene dlTaskEngiene;
    private DownloadEngiene dlTaskEngiene2;
    private DownloadEngiene dlTaskEngiene3;
    /**
     * Database id of the row a slot is downloading, or 0 when idle; cancelDownload and
     * finishDownload compare incoming ids against these to find the slot.
     */
    private long downloadTaskId;
    private long downloadTaskId2;
    private long downloadTaskId3;
    private boolean downloadTask = false;
    private boolean downloadTask2 = false;
    private boolean downloadTask3 = false;
    /**
     * Set when URL extraction starts for a slot and left true through the download, so a slot
     * counts as free only when both its extractor flag and its download flag are false.
     */
    private boolean extractorTask = false;
    private boolean extractorTask2 = false;
    private boolean extractorTask3 = false;
    private long extractorTaskId;
    private long extractorTaskId2;
    private long extractorTaskId3;
    /**
     * Extraction retry ceiling: attempts run with downloadMethod 0, 1, 2 and 3, so a URL is
     * requested at most four times before the engine runs anyway.
     */
    private final int TRY_EXTRACT_URL_MAX_COUNT = 3;
    /**
     * Passed to every engine as its downloadMethod; onPreExecute, the FileSizeZero retry and
     * onPostExecute's re-extraction all test for this value.
     */
    final int DOWNLOAD_METHOD_EXTRACTOR = 1;
    /**
     * Shared by all engines because the service has one foreground notification; LAST_NOTIFICATION
     * records whose notifyId it is, and only that engine calls stopForeground when it ends.
     */
    private boolean FOREGROUND_STARTED = false;
    private int LAST_NOTIFICATION = 0;

    /**
     * Read by an engine when it is cancelled to decide whether its partial file is deleted;
     * cancelAllDownload overwrites it with its argument.
     */
    private boolean removeFiles = true;
    private int tmpTask;
    private long tmpId;
    private Song tmpSong;
    /**
     * Subscriptions of in-flight extractions per slot; each is disposed before being replaced or
     * when its slot is freed, so a late result cannot call the handlers.
     */
    private Disposable currentWorker;
    private Disposable currentWorker2;
    private Disposable currentWorker3;
    /**
     * Range length in bytes that getSegmentSize returns for every file; a 20,000,000-byte file is
     * fetched in ceil(20000000 / 9898989) = 3 requests.
     */
    private long segmentSizeNoLimit = 9898989;
    private long segmentSizeSmallFiles = (long) (0.4 * 1000 * 1000);
    private long segmentSize25_50MB = (long) (0.65 * 1000 * 1000);
    private long segmentSize50_MORE_MB = (long) (0.85 * 1000 * 1000);
    private long segmentSize100_MORE_MB = (long) (1 * 1000 * 1000);

    /**
     * Fills at most one slot per run, trying 1, then 2, then 3. It does not reschedule itself:
     * startDownload re-posts only after claiming a row, and finishDownload and cancelDownload
     * re-post, so polling pauses when the queue is empty.
     */
    Runnable dlStatusChecker = new Runnable() {
        @Override
        public void run() {
            if ((downloadTask == false) && (extractorTask == false)) {
                startDownload(1);
            } else {
                if ((downloadTask2 == false) && (extractorTask2 == false)) {
                    startDownload(2);
                } else {
                    if ((downloadTask3 == false) && (extractorTask3 == false)) {
                        startDownload(3);
                    }
                }
            }
            Log.e("test", "CHECKING");
        }
    };

    /**
     * Removing before posting keeps a single pending run, so repeated calls do not stack checkers.
     */
    public void initDownloadChecker() {

        dlCheckerHandler.removeCallbacks(dlStatusChecker);
        dlCheckerHandler.postDelayed(dlStatusChecker, 1000);


    }

    /**
     * Takes the next row from checkForDownload, turns it into a Song, marks the row with status
     * 100, and starts extraction on the given slot.
     */
    public void startDownload(int task) {

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        databaseHelper.open();

        Cursor c = databaseHelper.checkForDownload();
        if (c != null) {
            // The cursor is read in place, so it must already sit on the row; only a positive id
            // is started, otherwise everything is closed and no new poll is scheduled.
            if (c.getInt(c.getColumnIndex("id")) > 0) {
                Song song = new Song();
                song.setDbId(c.getInt(c.getColumnIndex("id")));
                song.setTitle(c.getString(c.getColumnIndex("title")));
                song.setId(c.getString(c.getColumnIndex("song_id")));
                song.setRawId(c.getString(c.getColumnIndex("song_raw_id")));
                song.setDownloadLink(c.getString(c.getColumnIndex("url")));
                song.setSize(c.getDouble(c.getColumnIndex("size")));
                song.setStatus(c.getInt(c.getColumnIndex("status")));
                song.setDate(c.getString(c.getColumnIndex("date")));
                song.setFilePath(c.getString(c.getColumnIndex("file_path")));
                Log.e("test", "FilePath: " + song.getFilePath());

                // The cursor and database are closed as soon as the Song is built, before the
                // status write and the extraction start.
                c.close();
                databaseHelper.close();

                long dbID = song.getDbId();

                DatabaseHelper tmpdb = DatabaseHelper.getInstance(getApplicationContext());
                tmpdb.updateStatus(song.getDbId(), 100);


                // tmpST 0, downloadMethod 0 for the first extraction attempt, and restart false so
                // the slot's free-check applies.
                executeDownloadTask(task, song, dbID, 0, 0, false);

                // Re-arming after a claim lets the next run fill the following free slot, provided
                // this call set the slot's extractor flag.
                dlCheckerHandler.postDelayed(dlStatusChecker, DL_CHECKER);
            } else {
                c.close();
                databaseHelper.close();
            }
        } else {
            databaseHelper.close();
        }
    }

    /**
     * Starts or restarts URL extraction for one slot. restart is true only for retries from the
     * extraction handlers, which lets the same slot go again while its flag is still set.
     */
    public void executeDownloadTask(int task, Song song, long dbID, int tmpST, int downloadMethod, boolean restart) {
        // Only ids containing "ytextreme" are handled; any other row leaves without setting a slot
        // flag.
        if (song.getId().contains("ytextreme")) {
            switch (task) {
                case 1:
                    // A row already held by another slot's extractor is refused; for example, if
                    // dbID 42 equals extractorTaskId2, slot 1 stays free and nothing runs.
                    if ((extractorTask == false || restart) && dbID != extractorTaskId2 && dbID != extractorTaskId3) {
                        extractorTask = true;
                        extractorTaskId = dbID;

                        Log.e("debug", "DownloadService => executeDownloadTask => Engine 1");

                        // Disposing the earlier subscription stops its callbacks, so a stale
                        // result cannot drive this slot with old arguments.
                        if (currentWorker != null) {
                            currentWorker.dispose();
                        }

                        // The request runs on the io scheduler and results are observed on the
                        // main thread, the same thread as the checker, so the handlers change slot
                        // fields there.
                        currentWorker = ExtractorHelper.getStreamInfo(0, "http://youtube.com/watch?v=" + song.getRawId(), true)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        info -> handleExtraction(info, task, song, dbID, tmpST, downloadMethod),
                                        e2 -> handleErrorExtraction(e2, task, song, dbID, tmpST, downloadMethod)
                                );
                    }
                    break;
                case 2:
                    if ((extractorTask2 == false || restart) && dbID != extractorTaskId && dbID != extractorTaskId3) {
                        extractorTask2 = true;
                        extractorTaskId2 = dbID;

                        Log.e("debug", "DownloadService => executeDownloadTask => Engine 2");

                        if (currentWorker2 != null) {
                            currentWorker2.dispose();
                        }
                        currentWorker2 = ExtractorHelper.getStreamInfo(0, "http://youtube.com/watch?v=" + song.getRawId(), true)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        info -> handleExtraction(info, task, song, dbID, tmpST, downloadMethod),
                                        e2 -> handleErrorExtraction(e2, task, song, dbID, tmpST, downloadMethod)
                                );
                    }
                    break;
                case 3:
                    if ((extractorTask3 == false || restart) && dbID != extractorTaskId && dbID != extractorTaskId2) {
                        extractorTask3 = true;
                        extractorTaskId3 = dbID;

                        Log.e("debug", "DownloadService => executeDownloadTask => Engine 3");

                        if (currentWorker3 != null) {
                            currentWorker3.dispose();
                        }

                        currentWorker3 = ExtractorHelper.getStreamInfo(0, "http://youtube.com/watch?v=" + song.getRawId(), true)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        info -> handleExtraction(info, task, song, dbID, tmpST, downloadMethod),
                                        e2 -> handleErrorExtraction(e2, task, song, dbID, tmpST, downloadMethod)
                                );
                    }
                    break;
            }

            Log.e("test", "BEDZIE POBIERANE: " + song.getRawId() + " -  id: " + dbID + ", " + extractorTask + " / " + extractorTask2 + " / " + extractorTask3);

            Log.e("test", "BEDZIE POBIERANE: " + song.getRawId() + " -  id: " + dbID + ", " + extractorTaskId + " / " + extractorTaskId2 + " / " + extractorTaskId3);
        }
    }

    /**
     * Chooses a URL from the extracted audio streams, retries extraction while attempts remain,
     * and otherwise hands the song to an engine.
     */
    public void handleExtraction(@NonNull StreamInfo info, int task, Song song, long dbID, int tmpST, int downloadMethod) {
        String downloadUrl = null;

        if (!info.getAudioStreams().isEmpty()) {
            downloadUrl = findBestAudioUrl(info);
        }

        // Both null (no audio streams) and "" (no preferred itag) count as missing; with
        // downloadMethod 0, 1 or 2 it retries with the count plus one, and at 3 it falls through
        // with the missing link.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            int count = downloadMethod + 1;
            if (downloadMethod < TRY_EXTRACT_URL_MAX_COUNT) {
                executeDownloadTask(task, song, dbID, 0, count, true);
                return;
            }
        }

        Log.e("test", "DownloadService => Extractor downloadUrl: " + downloadUrl);

        // Overwrites the database URL loaded in startDownload; this link is what the engine sizes
        // and downloads.
        song.setDownloadLink(downloadUrl);
        // Argument order matters: 0 becomes the engine's tmpST, and this handler's tmpST becomes
        // runTask's restarted, which is the engine's tryGetLink. From startDownload it is 0; from
        // onPostExecute's re-extraction it is 1, so that engine will not re-extract.
        runTask(task, song, dbID, 0, DOWNLOAD_METHOD_EXTRACTOR, tmpST);
    }

    /**
     * Counts an extraction error as one attempt, with the same ceiling as handleExtraction; after
     * the last attempt the engine still runs, with a null link.
     */
    public void handleErrorExtraction(Throwable e, int task, Song song, long dbID, int tmpST, int downloadMethod) {
        if (e != null) {
            Log.e("test", e.getStackTrace().toString());
            Log.e("test", String.valueOf(e.getMessage()));
        }

        // With downloadMethod 3 the count is 4 but 3 < 3 fails, so the else branch runs and no
        // fifth attempt is made.
        int count = downloadMethod + 1;
        if (downloadMethod < TRY_EXTRACT_URL_MAX_COUNT) {
            executeDownloadTask(task, song, dbID, 0, count, true);
        } else {
            Log.e("test", "DownloadService => Extraction on Error, downloadUrl is null");
            String downloadUrl = null;
            song.setDownloadLink(downloadUrl);
            runTask(task, song, dbID, 0, DOWNLOAD_METHOD_EXTRACTOR, tmpST);
        }
    }

    /**
     * Returns the URL of the first stream whose itag query value matches the preference list, or
     * "" when none match.
     */
    private String findBestAudioUrl(StreamInfo info) {
        List<AudioStream> audioStreamsList = info.getAudioStreams();
        String downloadUrl = "";

        // Preferences are compared as strings in this order; nothing here uses their meaning.
        String[] searchString = {"140", "141", "139", "171", "172", "249", "250", "251"};

        boolean isFound = false;
        // The preference list is the outer loop, so list order wins over stream order: streams
        // with itags 251 and 140 yield the 140 URL.
        for (String str : searchString) {
            for (AudioStream item : audioStreamsList) {
                Uri u = Uri.parse(item.getUrl());
                String itag = u.getQueryParameter("itag");
                if (itag.equals(str)) {
                    isFound = true;
                    Log.e("test", "found: " + itag);
                    downloadUrl = item.getUrl();
                    break;
                }
            }
            if (isFound) {
                break;
            }
        }

        return downloadUrl;
    }

    /**
     * Broadcasts START_DOWNLOAD with id and status, then writes the status; called from
     * doInBackground with status 1 just before the download loop.
     */
    public void updateDlStatusToDownload(Song song, int status) {
        Intent intent = new Intent();
        intent.putExtra("id", song.getDbId());
        intent.putExtra("status", status);
        intent.setAction("START_DOWNLOAD");
        sendBroadcast(intent);
        Log.e("test", song.getRawId());

        DatabaseHelper tmpdb = DatabaseHelper.getInstance(getApplicationContext());
        tmpdb.updateStatus(song.getDbId(), status);
    }

    /**
     * Same as updateDlStatusToDownload but with the UPDATE_STATUS action; onPreExecute uses it
     * with status 12 for extractor downloads.
     */
    public void updateDlStatusToProcessing(Song song, int status) {
        Intent intent = new Intent();
        intent.putExtra("id", song.getDbId());
        intent.putExtra("status", status);
        intent.setAction("UPDATE_STATUS");
        sendBroadcast(intent);
        Log.e("test", song.getRawId());

        DatabaseHelper tmpdb = DatabaseHelper.getInstance(getApplicationContext());
        tmpdb.updateStatus(song.getDbId(), status);
    }

    /**
     * Marks the slot's download as running and starts its engine; the extractor flag stays true
     * and is cleared later by finishDownload.
     */
    public void runTask(int task, Song song, long dbID, int tmpST, int downloadMethod, int restarted) {

        Log.e("test", "-------------> RUN TASK");

        switch (task) {
            case 1:
                downloadTask = true;
                downloadTaskId = dbID;

                // THREAD_POOL_EXECUTOR lets the three slots' engines run in parallel rather than
                // on AsyncTask's serial executor.
                dlTaskEngiene = new DownloadEngiene(song, tmpST, task, dbID, downloadMethod, restarted);
                dlTaskEngiene.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, song);
                break;
            case 2:
                downloadTask2 = true;
                downloadTaskId2 = dbID;

                dlTaskEngiene2 = new DownloadEngiene(song, tmpST, task, dbID, downloadMethod, restarted);
                dlTaskEngiene2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, song);
                break;
            case 3:
                downloadTask3 = true;
                downloadTaskId3 = dbID;

                dlTaskEngiene3 = new DownloadEngiene(song, tmpST, task, dbID, downloadMethod, restarted);
                dlTaskEngiene3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, song);
                break;
        }
    }

    /**
     * Stops every slot: engines are cancelled, their notifications are removed, extraction
     * subscriptions are disposed, and polling stops until something re-posts the checker.
     */
    public void cancelAllDownload(boolean removeFilesSUPER) {
        Log.e("debug", "DownloadService => cancelAllDownload Start");
        // Kept for the engines, which read it when cancelled to decide whether to delete their
        // partial files.
        removeFiles = removeFilesSUPER;

        // cancel(true) interrupts the worker, so AsyncTask calls onCancelled rather than
        // onPostExecute; cancelTask(-1) then removes the notification after its 200 ms delay.
        if (dlTaskEngiene != null) {
            dlTaskEngiene.cancel(true);
            dlTaskEngiene.cancelTask(-1);
        }
        downloadTask = false;
        downloadTaskId = 0;

        if (dlTaskEngiene2 != null) {
            dlTaskEngiene2.cancel(true);
            dlTaskEngiene2.cancelTask(-1);
        }
        downloadTask2 = false;
        downloadTaskId2 = 0;

        if (dlTaskEngiene3 != null) {
            dlTaskEngiene3.cancel(true);
            dlTaskEngiene3.cancelTask(-1);
        }
        downloadTask3 = false;
        downloadTaskId3 = 0;

        // Extraction state is reset separately from download state, because a slot may be
        // extracting with no engine yet.
        extractorTask = false;
        extractorTaskId = 0;
        if (currentWorker != null) {
            currentWorker.dispose();
        }
        currentWorker = null;

        extractorTask2 = false;
        extractorTaskId2 = 0;
        if (currentWorker2 != null) {
            currentWorker2.dispose();
        }
        currentWorker2 = null;

        extractorTask3 = false;
        extractorTaskId3 = 0;
        if (currentWorker3 != null) {
            currentWorker3.dispose();
        }
        currentWorker3 = null;

        // Without a later initDownloadChecker, cancelDownload or finishDownload, no new download
        // starts after this.
        dlCheckerHandler.removeCallbacks(dlStatusChecker);

        Log.e("debug", "DownloadService => cancelAllDownload End dlTasks: " + downloadTask + " / " + downloadTask2 + " / " + downloadTask3);

    }

    /**
     * True while any slot is extracting or downloading.
     */
    public boolean checkIfDownload() {
        return downloadTask || extractorTask || downloadTask2 || extractorTask2 || downloadTask3 || extractorTask3;
    }

    /**
     * Stops one row's extraction or download by database id and, for most statuses, records the
     * status first. The engine's own out-of-space or storage errors come through here, posted to
     * the main thread.
     */
    public void cancelDownload(long dbId, int status, String rawId) {
        Log.e("debug", "DownloadService => cancelDownload => (status: " + status + ", rawId: " + rawId + ", dbID: " + dbId + ")");
        Log.e("debug", "DownloadService => cancelDownload => (downloadTaskId: " + downloadTaskId + ", downloadTaskId2: " + downloadTaskId2 + ", downloadTaskId3: " + downloadTaskId3 + ")");

        // Statuses 1, 99 and 100 change neither the row nor send FINISH_DOWNLOAD; for example,
        // status 3 is written and broadcast before anything is cancelled.
        if (status != 1 && status != 99 && status != 100) {
            DatabaseHelper tmpdb = DatabaseHelper.getInstance(getApplicationContext());
            tmpdb.updateStatus(dbId, status);

            Intent intent = new Intent();
            intent.putExtra("id", dbId);
            intent.putExtra("status", status);
            intent.putExtra("rawId", rawId);
            intent.setAction("FINISH_DOWNLOAD");
            sendBroadcast(intent);
        }

        // Cancelling first makes the engine's loops see isCancelled; the notification update and
        // slot reset follow further down.
        if (dbId == downloadTaskId) {
            if (dlTaskEngiene != null) {
                dlTaskEngiene.cancel(true);
            }
        } else if (dbId == downloadTaskId2) {
            if (dlTaskEngiene2 != null) {
                dlTaskEngiene2.cancel(true);
            }
        } else if (dbId == downloadTaskId3) {
            if (dlTaskEngiene3 != null) {
                dlTaskEngiene3.cancel(true);
            }
        }

        // Frees the extraction side when the row is still being resolved, disposing the
        // subscription so its handlers never start an engine.
        if (dbId == extractorTaskId) {
            extractorTask = false;
            extractorTaskId = 0;
            if (currentWorker != null) {
                currentWorker.dispose();
            }
            currentWorker = null;
        } else if (dbId == extractorTaskId2) {
            extractorTask2 = false;
            extractorTaskId2 = 0;
            if (currentWorker2 != null) {
                currentWorker2.dispose();
            }
            currentWorker2 = null;
        } else if (dbId == extractorTaskId3) {
            extractorTask3 = false;
            extractorTaskId3 = 0;
            if (currentWorker3 != null) {
                currentWorker3.dispose();
            }
            currentWorker3 = null;
        }

        // cancelTask(status) picks the notification text: 1, 3 and 5 have messages, others such as
        // 7 keep the current text.
        if (dbId == downloadTaskId) {
            if (dlTaskEngiene != null) {
                Log.e("debug", "DownloadService => cancelDownload => (dlTaskEngiene: " + dlTaskEngiene + ")");
                dlTaskEngiene.cancelTask(status);
            }

            downloadTask = false;
            downloadTaskId = 0;
        }
        if (dbId == downloadTaskId2) {
            if (dlTaskEngiene2 != null) {
                Log.e("debug", "DownloadService => cancelDownload => (dlTaskEngiene: " + dlTaskEngiene2 + ")");
                dlTaskEngiene2.cancelTask(status);
            }

            downloadTask2 = false;
            downloadTaskId2 = 0;
        }
        if (dbId == downloadTaskId3) {
            if (dlTaskEngiene3 != null) {
                Log.e("debug", "DownloadService => cancelDownload => (dlTaskEngiene: " + dlTaskEngiene3 + ")");
                dlTaskEngiene3.cancelTask(status);
            }

            downloadTask3 = false;
            downloadTaskId3 = 0;
        }

        // Polls again one second later so the freed slot can take the next row.
        dlCheckerHandler.removeCallbacks(dlStatusChecker);
        dlCheckerHandler.postDelayed(dlStatusChecker, 1000);
    }

    /**
     * Records a finished row (status and, when known, file path), tells listeners, frees the
     * matching slot and re-arms the checker.
     */
    public void finishDownload(long id, int status, String filePath, String duration, String title, String rawId) {
        DatabaseHelper tmpdb = DatabaseHelper.getInstance(getApplicationContext());
        tmpdb.updateStatus(id, status);
        // A null path leaves the stored path alone; failures pass the song's link, which is still
        // the remote URL unless the download completed.
        if (filePath != null) {
            tmpdb.updateFileUrl(id, filePath);
        }

        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("status", status);
        intent.putExtra("filePath", filePath);
        intent.putExtra("title", title);
        intent.putExtra("rawId", rawId);
        intent.setAction("FINISH_DOWNLOAD");
        sendBroadcast(intent);

        // Only status 2 also sends UPDATE_DB_AUDIO, with the duration and local path.
        if (status == 2) {
            Intent intent1 = new Intent();
            intent1.putExtra("id", id);
            intent1.putExtra("duration", duration);
            intent1.putExtra("filePath", filePath);
            intent1.putExtra("songName", title);
            intent1.setAction("UPDATE_DB_AUDIO");
            sendBroadcast(intent1);
        }

        // The slot is found by download id; both extractor and download state are cleared, since
        // the extractor flag stayed set through the download.
        if (id == downloadTaskId) {
            downloadTask = false;
            downloadTaskId = 0;
            dlTaskEngiene = null;
            extractorTask = false;
            extractorTaskId = 0;
            if (currentWorker != null) {
                currentWorker.dispose();
            }
            currentWorker = null;
        } else if (id == downloadTaskId2) {
            downloadTask2 = false;
            downloadTaskId2 = 0;
            dlTaskEngiene2 = null;
            extractorTask2 = false;
            extractorTaskId2 = 0;
            if (currentWorker2 != null) {
                currentWorker2.dispose();
            }
            currentWorker2 = null;
        } else if (id == downloadTaskId3) {
            downloadTask3 = false;
            downloadTaskId3 = 0;
            dlTaskEngiene3 = null;
            extractorTask3 = false;
            extractorTaskId3 = 0;
            if (currentWorker3 != null) {
                currentWorker3.dispose();
            }
            currentWorker3 = null;
        }

        // Polling resumes one second later so the freed slot can take the next row.
        dlCheckerHandler.removeCallbacks(dlStatusChecker);
        dlCheckerHandler.postDelayed(dlStatusChecker, 1000);
    }

    /**
     * Bound clients call getService on this binder to reach the public methods.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * onCreate runs on the main thread, so the Handler and every checker run live there; the first
     * poll is posted immediately.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        downloadTask = false;
        downloadTask2 = false;
        downloadTask3 = false;
        extractorTask = false;
        extractorTask2 = false;
        extractorTask3 = false;
        // The Handler must exist before any of initDownloadChecker, cancelDownload or
        // finishDownload is called, as all of them use it.
        dlCheckerHandler = new Handler();
        dlCheckerHandler.post(dlStatusChecker);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dlCheckerHandler.removeCallbacks(dlStatusChecker);
    }

    /**
     * The system does not recreate the service after killing it; work comes from binding and the
     * checker, not from start intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Thrown by startDownloading when the reported length gives no whole kilobyte; its handler in
     * tryToDownload decides between one retry and failure.
     */
    public class FileSizeZero extends Exception {

        String message;
        double size;
        Throwable cause;

        public FileSizeZero() {
        }

        public FileSizeZero(String message, double size) {
            super(message);
            this.size = size;
            this.cause = cause;
        }
    }

    /**
     * Returns the running service instance, so a bound client in the same process can call it
     * directly.
     */
    public class LocalBinder extends Binder {
        DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * One download attempt for one slot. onPreExecute posts the notification and takes the
     * foreground, doInBackground chooses storage and runs the retry loop, and onProgressUpdate
     * throttles notification updates. onPostExecute turns downloadFail into a finishDownload
     * status or starts one re-extraction.
     */
    public class DownloadEngiene extends AsyncTask<Song, Integer, Song> {

        private Song song;
        /**
         * -1 so the first 0 percent update passes the progress-increased check in
         * onProgressUpdate.
         */
        private int currentProgress = -1;
        private String UserAgent = "";
        /**
         * Result code read in onPostExecute: 2 success, 3 no space, 5 failure, 9 zero-size, 11
         * reported as 5, 15 missing write permission.
         */
        private int downloadFail = 0;
        private String storage = null;
        private static final String EXTERNAL_STORAGE = "EXTERNAL";
        private static final String INTERNAL_STORAGE = "INTERNAL";
        /**
         * Starts from tmpST and is replaced by the storage checks; any value above 0 other than 11
         * cancels the task.
         */
        private int errorStatus = 0;
        private boolean yError = false;
        private boolean yError2 = false;
        private boolean yError3 = false;
        /**
         * Copied from the constructor's restarted; 0 allows the single re-extraction in
         * onPostExecute.
         */
        private int tryGetLink = 0;
        private int tmpST = 0;
        /**
         * Lets a zero-size response under the extractor method be retried once inside the download
         * loop.
         */
        private int sizeZeroCount = 0;
        private int sizeZeroCountGrabber = 0;
        private int task;
        private long dbID;
        private int downloadMethod;

        private NotificationCompat.Builder mBuilder;
        private Date lastNotificationUpdate;
        /**
         * Minimum ms between notification progress updates.
         */
        private int NOTIFICATION_UPDATE_DELAY = 350;
        private int notifyId;
        private NotificationManager mNotifyManager;
        private String mChannel;

        /**
         * Runs on the main thread before the worker starts: writes status 12 for extractor
         * downloads, builds an ongoing progress notification and makes it the service's foreground
         * notification.
         */
        @Override
        protected void onPreExecute() {

            if (downloadMethod == 1) {
                updateDlStatusToProcessing(song, 12);
                Log.e("test", "STATUS Preparing for Download");
            }

            // The row id doubles as notification id and channel suffix, so each download has its
            // own notification.
            notifyId = (int) song.getDbId();
            Log.e("notifydebug", "Notification start: " + notifyId);
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, 0);

            // Notification channels exist from API 26; older versions get an empty channel id,
            // which the builder accepts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = createChannel(notifyId);
            } else {
                mChannel = "";
            }

            mBuilder = new NotificationCompat.Builder(DownloadService.this, mChannel);

            mBuilder.setContentTitle(song.getTitle())
                    .setProgress(100, 0, false)
                    .setContentText(getResources().getString(R.string.download_in_progress))
                    .setSmallIcon(R.drawable.notification_download_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher))
                    .setContentIntent(pendingIntent);

            Notification notification = mBuilder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT;

            // The foreground notification follows the newest engine: the previous one is removed
            // and reappears at that engine's next progress notify.
            if (FOREGROUND_STARTED && LAST_NOTIFICATION > 0) {
                Log.e("notificationtest", "STOPPING: " + LAST_NOTIFICATION);
                stopForeground(true);
            }
            startForeground(notifyId, notification);
            Log.e("notificationtest", "STARTING: " + notifyId);

            FOREGROUND_STARTED = true;
            LAST_NOTIFICATION = notifyId;
            mNotifyManager.notify(notifyId, notification);
        }

        /**
         * Create a notification channel for the given task
         *
         * @return A string that representing the channel added to system's Notification Service
         */
        @TargetApi(26)
        @NonNull
        private synchronized String createChannel(int tasK) {
            NotificationManager mNotificationManager2 =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Channel id is the package name followed by the task number, so notifyId 42 gives one
            // channel per download.
            String name = MyApplication.getContext().getPackageName() + tasK;
            String description = "Downloading";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(name, description, importance);

            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);

            // With no manager the service stops itself, but the name is still returned and used by
            // the builder.
            if (mNotificationManager2 != null) {
                mNotificationManager2.createNotificationChannel(mChannel);
            } else {
                stopSelf();
            }

            return name;
        }

        public DownloadEngiene(Song song, int tmpST, int task, long dbID, int downloadMethod, int restarted) {
            this.song = song;
            this.tmpST = tmpST;
            this.downloadMethod = downloadMethod;
            this.task = task;
            this.dbID = dbID;
            // restarted is stored as tryGetLink, which limits re-extraction in onPostExecute.
            tryGetLink = restarted;
        }

        /**
         * Runs on a pool thread: sizes the remote file, chooses external storage or falls back to
         * internal storage, then either cancels through the main thread or runs up to ten download
         * attempts.
         */
        @Override
        protected Song doInBackground(Song... song) {

            this.song = song[0];

            // Engines here are always built with tmpST 0, so errorStatus starts at 0; 5 and 11 are
            // kept, and any other value maps to 5.
            switch (this.tmpST) {
                case 0:
                    errorStatus = 0;
                    break;
                case 5:
                    errorStatus = 5;
                    break;
                case 11:
                    errorStatus = 11;
                    break;
                default:
                    errorStatus = 5;
                    break;
            }
            Log.e("debug", "DownloadEngiene => doInBackground => status z convert: " + errorStatus);

            // Size in MB from a HEAD request; 0 means unknown and gets one more try. With 0 the
            // space checks pass whenever any space is free.
            double needSpace = tryGetSongSize(this.song.getDownloadLink());

            if (needSpace == 0) {
                Log.e("debug", "DownloadEngiene => doInBackground => Try again get SONG Size");
                needSpace = tryGetSongSize(this.song.getDownloadLink());
            }
            Log.e("debug", "DownloadEngiene => doInBackground => Song SIZE: " + needSpace);

            double free = 0.0d;
            DecimalFormat df = new DecimalFormat("0.00");
            // Free MB is rounded to two decimals by formatting and parsing back in the same
            // locale, so 1234.5678 becomes 1234.57.
            String str = df.format(checkExternalFreeSpaceStorage());

            try {
                free = df.parse(str).doubleValue();
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            if (Util.checkExternalStorage()) {
                // 10 percent headroom: a 5.00 MB song needs more than 5.5 MB free.
                if (free > (needSpace + (needSpace * 0.1))) {
                    storage = EXTERNAL_STORAGE;
                } else {
                    errorStatus = 3;
                    Log.e("debug", "DownloadService => DoInBackground => External Not enought Free Space");
                    Log.e("debug", "External Free Space => " + checkExternalFreeSpaceStorage());
                }
            } else {
                errorStatus = 6;
                Log.e("debug", "DownloadService => DoInBackground => ExternalStorage is not available => Status 6");
            }

            // Runs only when external storage was rejected (status 3 or 6). Internal storage with
            // room clears the status, so the song is saved there; a failing internal check
            // replaces the status with 7.
            if ((storage == null) && (errorStatus > 0)) {
                free = 0.0d;
                df = new DecimalFormat("0.00");
                str = df.format(checkInternalFreeSpaceStorage());

                try {
                    free = df.parse(str).doubleValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (free > (needSpace + (needSpace * 0.1))) {
                    storage = INTERNAL_STORAGE;
                    errorStatus = 0;
                } else {
                    errorStatus = 7;
                    Log.e("debug", "DownloadService => DoInBackground => InternalStorage is not available or no free space => Status 7");
                    Log.e("debug", "Internal Free Space => " + checkInternalFreeSpaceStorage());
                }
            }

            // Status 11 skips both the cancel and the download, leaving downloadFail 11, which
            // onPostExecute reports as 5.
            if (errorStatus > 0 && errorStatus != 11) {
                cancel(true);
                // The slots and the foreground state are the main thread's, so the cancel runs there
                dlCheckerHandler.post(() -> cancelDownload(this.song.getDbId(), errorStatus, this.song.getRawId()));
            } else {
                // storage is never null here: this branch needs errorStatus 0 or 11, which only
                // follows a successful external or internal check.
                File finalPath = prepareFile(this.song.getTitle(), storage, this.song.getDbId(), this.song.getFilePath());

                Log.e("test", "DownloadEngine => Starting Download");

                int tries = 0;
                if (errorStatus != 11) {
                    updateDlStatusToDownload(this.song, 1);
                    boolean rep = false;
                    // tryToDownload returns true only for retryable failures, so a success or
                    // final failure ends the loop; the cap is ten calls, tries 0 to 9.
                    do {
                        rep = tryToDownload(finalPath, needSpace, tries, 10);
                        tries++;
                        // After every third attempt (3, 6, 9) listeners are asked to show a
                        // connection message.
                        if (tries % 3 == 0) {
                            Intent intent = new Intent();
                            intent.setAction("CHECK_CONNECTION_TOAST");
                            sendBroadcast(intent);
                        }
                        Log.e("test", "COUNT " + tries + " / " + rep);
                    } while ((tries < 10) && (rep == true));
                } else {
                    downloadFail = 11;
                }
            }
            return null;
        }

        /**
         * Wraps one startDownloading call and maps each failure to a downloadFail code; returns
         * true only when the caller should try again.
         */
        private boolean tryToDownload(File finalPath, double needSpace, int tries, int max) {
            try {
                startDownloading(finalPath, 1);
            } catch (SocketTimeoutException | UnknownHostException e) {
                e.printStackTrace();
                if (tries < max - 1) {
                    return true;
                } else {
                    try {
                        Util.removeFile(finalPath.getAbsolutePath(), getApplicationContext());
                    } catch (Exception e1) {
                    }

                    downloadFail = 5;
                }
            } catch (OutOfMemoryError oE) {
                try {
                    Util.removeFile(finalPath.getAbsolutePath(), getApplicationContext());
                } catch (Exception e1) {
                }

                downloadFail = 3;
                oE.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Util.removeFile(finalPath.getAbsolutePath(), getApplicationContext());
                    } catch (Exception e1) {
                    }

                    downloadFail = 5;
                } else {
                    downloadFail = 15;
                }

                e.printStackTrace();
            } catch (FileSizeZero fileSizeZero) {
                fileSizeZero.printStackTrace();
                Log.e("test", "-------------> EXCEPTION FILE ZERO");

                if (this.downloadMethod == DOWNLOAD_METHOD_EXTRACTOR) {
                    if (sizeZeroCount == 0) {
                        sizeZeroCount = sizeZeroCount + 1;
                        Log.e("debug", "DownloadService => FileSizeZeroException => TryAgain => SizeZeroCount " + sizeZeroCount);
                        downloadFail = 9;
                        return true;
                    }
                }
                Log.e("debug", "DownloadService => DownloadFail => Status: 9 => FileSizeZero => Dont Try Again: tryExtractorCount: " + tryGetLink + ", sizeZeroCount: " + sizeZeroCount + ", sizeZeroCountGrabber: " + sizeZeroCountGrabber + " DOWNLOAD METHOD: " + this.downloadMethod + ")");
                downloadFail = 5;
            } catch (Exception e) {
                try {
                    Util.removeFile(finalPath.getAbsolutePath(), getApplicationContext());
                } catch (Exception e1) {
                }

                downloadFail = 5;

                Log.e("test", "-------------> SIEMA EXCEPTION");
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Returns the same segment length for every file; fileSize does not affect the result.
         */
        private long getSegmentSize(long fileSize) {
            return segmentSizeNoLimit;
        }

        /**
         * Probes the URL for its length, then downloads it chunk by chunk with Range requests,
         * appending to output. A normal end marks success with code 2 and switches the song's link
         * to the local path; no whole kilobyte throws FileSizeZero.
         */
        private void startDownloading(File output, int tries) throws IOException, FileSizeZero {
            String fixUrl = Util.replaceSpecialCharacters(this.song.getDownloadLink());
            Log.e("test", "NEW URL after escape URL:" + fixUrl);
            UserAgent = Config.generateUserAgent();
            URL url = new URL(fixUrl);
            HttpURLConnection conGET = (HttpURLConnection) url.openConnection();
            conGET.setRequestMethod("GET");
            conGET.setRequestProperty("User-Agent", UserAgent);
            conGET.setRequestProperty("Accept-Charset", "UTF-8");
            conGET.setRequestProperty("Cache-Control", "max-age=0");
            conGET.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
            conGET.setConnectTimeout(10000);
            conGET.setReadTimeout(10000);
            Log.e("test", "FILE CAN READ: " + output.canRead());
            Log.e("test", "FILE EXIST: " + output.exists());
            // An existing file's length is treated as bytes already fetched, which is how retries
            // resume.
            int downloaded = 0;
            if (output.exists()) {
                downloaded = (int) output.length();
            }

            conGET.setInstanceFollowRedirects(true);
            conGET.connect();

            // Reports -1 when the server gives no length.
            Long lenghtOfFile = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lenghtOfFile = conGET.getContentLengthLong();
            } else {
                lenghtOfFile = (long) conGET.getContentLength();
            }

            // getContentLength is divided as an int, so 1,500,000 bytes give 1464 KB, and anything
            // below 1024, including -1, gives 0.
            double fileSizeInKB = conGET.getContentLength() / 1024;

            if (fileSizeInKB > 0) {

                long bytesToRead = getSegmentSize(lenghtOfFile);
                // With 20,000,000 bytes: chunk 0 is 0 to 9898988, chunk 1 is 9898989 to 19797977,
                // and chunk 2 ends at 29696966, past the file end.
                int chunksCount = (int) Math.ceil(1.0d * lenghtOfFile / bytesToRead);

                int i = 0;
                boolean useMinus = false;

                // Picks the first chunk whose last byte index exceeds downloaded - 1; downloaded
                // 12,000,000 gives chunk 1, and useMinus makes it start at 12,000,000.
                if (downloaded > 0) {
                    for (int j = 0; j < chunksCount; j++) {
                        if (((j + 1) * bytesToRead) - 1 > (downloaded - 1)) {
                            i = j;
                            useMinus = true;
                            break;
                        }
                    }
                }

                // Size is stored and kept on the song in KB; getFormatSize and getFormatTime rely
                // on that unit.
                DatabaseHelper.getInstance(getApplicationContext()).updateDownloadSize(this.song.getDbId(), fileSizeInKB);
                this.song.setSize(fileSizeInKB);

                publishDownloadProgress(0, 0, 0);

                double tmpSpeed = 0;
                int tmpSize = 0;

                Log.e("test", "DownloadService => Background => Downloaded: " + downloaded + ", FILE EXIST: " + output.exists());
                // Appends only when resuming into an existing file; otherwise output is truncated
                // and written from byte 0.
                FileOutputStream stream = (downloaded > 0) && (output.exists()) ? new FileOutputStream(output, true) : new FileOutputStream(output);
                byte data[] = new byte[8192];

                // After the first bytes arrive, downloaded is above zero, so the scan below runs
                // every pass and each request starts at the current byte count, not at a fixed
                // chunk boundary.
                for (; i < chunksCount && !this.isCancelled(); i++) {
                    // resume from the chunk holding the first byte not yet written
                    if (downloaded > 0) {
                        for (int j = 0; j < chunksCount; j++) {
                            if (((j + 1) * bytesToRead) - 1 > (downloaded - 1)) {
                                i = j;
                                useMinus = true;
                                break;
                            }
                        }
                    }

                    long start = 0, end = 0;
                    // useMinus is cleared after use, so only a rescan sets the next start to
                    // downloaded.
                    if (useMinus) {
                        start = downloaded;
                        end = ((i + 1) * bytesToRead) - 1;
                        useMinus = false;
                    } else {
                        start = i * bytesToRead;
                        end = ((i + 1) * bytesToRead) - 1;
                    }

                    // if last then break
                    if (start == lenghtOfFile) break;

                    // Both ends of a Range are inclusive, for example bytes=12000000-19797977.
                    String bytes = "bytes=" + String.valueOf(start) + "-" + String.valueOf(end);

                    // Closes the previous connection before opening the next; on the first pass
                    // that is the length probe.
                    conGET.disconnect();

                    HttpURLConnection conGET2 = (HttpURLConnection) url.openConnection();
                    conGET2.setRequestMethod("GET");
                    conGET2.setRequestProperty("User-Agent", UserAgent);
                    // Overrides the connection's default Accept-Encoding, so the bytes written are
                    // counted directly against the Range offsets.
                    conGET2.setRequestProperty("Accept-Encoding", "");
                    conGET2.setRequestProperty("Accept-Charset", "UTF-8");
                    conGET2.setRequestProperty("Cache-Control", "max-age=0");
                    conGET2.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                    conGET2.setConnectTimeout(10000);
                    conGET2.setReadTimeout(10000);
                    conGET2.setInstanceFollowRedirects(true);
                    conGET2.setRequestProperty("Range", bytes);
                    conGET2.connect();

                    // T1 and T2 bracket each read, so only time spent waiting for data counts
                    // toward speed.
                    InputStream input = conGET2.getInputStream();
                    Long T1 = System.currentTimeMillis();
                    int n = input.read(data);
                    Long T2 = System.currentTimeMillis();
                    while ((n > 0) && !this.isCancelled()) {
                        // Read-wait seconds and bytes add up until over one second; then speed in
                        // kB/s is published, for example 300,000 bytes in 1.2 s gives 292 / 1.2 =
                        // 243.3.
                        double wTime = (double) ((double) (T2 - T1) / 1000d);
                        stream.write(data, 0, n);
                        tmpSize = tmpSize + n;
                        tmpSpeed = tmpSpeed + wTime;
                        downloaded = downloaded + n;

                        if ((tmpSpeed) > 1) {
                            double speed = tmpSize / 1024;
                            speed = (double) (speed / tmpSpeed);

                            publishDownloadProgress(speed, downloaded, tmpSize);
                            tmpSize = 0;
                            tmpSpeed = 0;
                        }

                        // Integer KB times 100 over total KB: 732,000 bytes of 1464 KB gives 714 ×
                        // 100 / 1464 = 48 percent.
                        double ss1 = (double) (downloaded / 1024) * 100;
                        ss1 = (double) (ss1 / fileSizeInKB);
                        publishProgress((int) (ss1));

                        T1 = System.currentTimeMillis();
                        n = input.read(data);
                        T2 = System.currentTimeMillis();
                    }

                    // If the last chunk ends short, i is set one below the chunk holding
                    // downloaded so the loop's i++ revisits it; 19,000,000 of 20,000,000 gives i =
                    // 0, then chunk 1.
                    if (downloaded < lenghtOfFile) {
                        if (i + 1 == chunksCount) {
                            for (int j = 0; j < chunksCount; j++) {
                                if (((j + 1) * bytesToRead) - 1 > (downloaded - 1)) {
                                    i = j - 1;
                                    useMinus = true;
                                    break;
                                }
                            }
                        }
                    }
                    input.close();
                    conGET2.disconnect();
                    // Breaking here skips the assignment below; the output stream is still closed
                    // after the loop.
                    if (this.isCancelled()) {
                        break;
                    }
                    // Keeps the latest connection so the next pass's disconnect targets it.
                    conGET = conGET2;
                }
                stream.close();


                // Ending the loop without cancellation counts as success: the media scanner is
                // told about the file and finishDownload later receives its local path.
                if (!this.isCancelled()) {
                    DownloadService.this.sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(output)));
                    this.song.setDownloadLink(output.getPath());
                    downloadFail = 2;
                } else {
                    // removeFiles is true unless cancelAllDownload(false) ran, in which case the
                    // partial file is kept.
                    if (isCancelled()) {
                        if (removeFiles == true) {
                            Util.removeFile(output.getAbsolutePath(), getApplicationContext());
                        }
                    }
                }
            } else {
                // Reached when the length gives no whole kilobyte; tryToDownload's FileSizeZero
                // handler replaces the 9 set here.
                if (downloadFail != 2) {
                    downloadFail = 9;
                    throw new FileSizeZero("Filesize is 0", fileSizeInKB);
                }
            }
        }

        /**
         * Runs on the main thread only when the task was not cancelled; cancelled tasks get
         * onCancelled instead.
         */
        @Override
        protected void onPostExecute(Song song) {
            // A zero-size result under the extractor method gets one fresh extraction when
            // tryGetLink is 0, with the notification left as it is.
            if (downloadFail == 9 && downloadMethod == 1) {
                if (tryGetLink == 0) {
                    // try extractor again

                    Log.e("debug", "DownloadService => OnPostExecute => Try Extractor Again (tryExtractorCount: " + tryGetLink + ")");

                    if (currentWorker != null) {
                        currentWorker.dispose();
                    }

                    // The handlers get tmpST 1 and downloadMethod 0, so extraction again gets up
                    // to four attempts and the next engine has tryGetLink 1.
                    final DownloadEngiene engiene = this;
                    currentWorker = ExtractorHelper.getStreamInfo(0, "http://youtube.com/watch?v=" + this.song.getRawId(), true)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    info -> handleExtraction(info, engiene.task, engiene.song, engiene.song.getDbId(), 1, 0),
                                    e2 -> handleErrorExtraction(e2, engiene.task, engiene.song, engiene.song.getDbId(), 1, 0)
                            );
                } else {
                    downloadFail = 5;
                }
            } else {
                // setProgress(0, 0, false) removes the progress bar from the final notification.
                mBuilder.setProgress(0, 0, false);

                // Code 11 means the download never ran, so it is reported as a failure.
                if (downloadFail == 11) {
                    downloadFail = 5;
                }

                // Any code other than 3, 5 and 15, including 0 and 9 under a non-extractor method,
                // is finished as status 2 with the complete text.
                switch (downloadFail) {
                    case 2:
                        mBuilder.setContentText(getResources().getString(R.string.download_complete));
                        finishDownload(this.song.getDbId(), 2, this.song.getDownloadLink(), this.song.getDuration(), this.song.getTitle(), this.song.getRawId());
                        break;
                    case 3:
                        mBuilder.setContentText(getResources().getString(R.string.download_no_left_space));
                        finishDownload(this.song.getDbId(), 3, this.song.getDownloadLink(), null, this.song.getTitle(), this.song.getRawId());
                        break;
                    case 5:
                        mBuilder.setContentText(getResources().getString(R.string.download_failed));
                        finishDownload(this.song.getDbId(), 5, this.song.getDownloadLink(), null, this.song.getTitle(), this.song.getRawId());
                        break;
                    case 15:
                        mBuilder.setContentText(getResources().getString(R.string.download_failed_permission));
                        finishDownload(this.song.getDbId(), 15, this.song.getDownloadLink(), null, this.song.getTitle(), this.song.getRawId());
                        break;
                    default:
                        mBuilder.setContentText(getResources().getString(R.string.download_complete));
                        finishDownload(this.song.getDbId(), 2, this.song.getDownloadLink(), this.song.getDuration(), this.song.getTitle(), this.song.getRawId());
                        break;
                }

                downloadFail = 0;

                Log.e("test", "BRAWO");

                // Only the engine that owns the foreground notification releases it;
                // stopForeground(true) also removes that notification.
                if (LAST_NOTIFICATION == notifyId && FOREGROUND_STARTED) {
                    Log.e("notificationtest", "STOPPING: " + LAST_NOTIFICATION + " FROM END");
                    stopForeground(true);
                    FOREGROUND_STARTED = false;
                }


                // The final notify runs 200 ms later on the Timer's thread, after the foreground
                // removal, and is dismissable through FLAG_AUTO_CANCEL rather than ongoing.
                Timer mTimer = new Timer();

                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Notification notification = mBuilder.build();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        mNotifyManager.notify(notifyId, notification);
                        Log.e("notificationtest", "SETTING NOTIFICATION FROM END: " + notifyId);
                    }
                }, 200);


            }
            super.onPostExecute(song);
        }

        // speed - prędkość, int downloaded - ilość pobranych bajtów, tmpSize pobrana
        // wielkość od poprzedniego sprawdzenia
        public void publishDownloadProgress(double speed, int downloaded, int tmpSize) {
            // Sends the same UPDATE_PROGRESS action as onProgressUpdate, but with size, time and
            // speed text instead of a percentage.
            Intent intent = new Intent();
            intent.putExtra("id", this.song.getDbId());
            intent.putExtra("size", getFormatSize(downloaded, this.song.getSize()));
            intent.putExtra("downloadedSize", downloaded);
            intent.putExtra("time", getFormatTime(tmpSize, downloaded, this.song.getSize()));
            intent.putExtra("speed", getFormatSpeed(speed));
            intent.setAction("UPDATE_PROGRESS");
            sendBroadcast(intent);
        }

        /**
         * Input is kB/s; above 1024 it is shown in MB/s, so 2048 gives "2.0 MB/s". The format
         * follows the default locale.
         */
        private String getFormatSpeed(double size) {
            String speed;

            if (size > 1024) {
                speed = String.format("%.1f", (double) (size / 1024)) + " MB/s";
            } else {
                speed = String.format("%.1f", size) + " kB/s";
            }

            return speed;
        }

        /**
         * downloaded is in bytes and size in KB; 732,000 of 1464 KB shows "714.0 kB / 1.4 MB".
         */
        private String getFormatSize(int downloaded, double size) {
            String status;
            status = convertSize(downloaded / 1024) + " / " + convertSize(size);
            return status;
        }

        /**
         * Estimates seconds left as remaining KB divided by KB received in the last interval of
         * just over one second of reads; no interval data gives a blank.
         */
        private String getFormatTime(int tmpSize, int downloaded, double size) {
            String timer = "";
            size = size - (downloaded / 1024);

            if (tmpSize > 0) {
                // 1464 KB total, 732,000 bytes done and 300,000 in the interval give (1464 - 714)
                // / 292 = 2, shown as "2s"; hours wrap at 99.
                int timerInt = (int) (size / (double) (tmpSize / 1024));
                int hours = (timerInt / 3600) % 99;
                int minutes = (timerInt / 60) % 60;
                int seconds = timerInt % 60;

                if (hours > 0) {
                    timer = hours + "h " + minutes + "m ";
                } else {
                    if (minutes > 0) {
                        timer = minutes + "m " + seconds + "s";
                    } else {
                        timer = seconds + "s";
                    }
                }
            } else {
                timer = " ";
            }
            return timer;
        }

        /**
         * Input is KB; MB starts above 1000 and GB above 1,024,000, while the division uses 1024
         * per step.
         */
        private String convertSize(double size) {
            String str;

            // For example 1,500,000 KB gives "1.4 GB", and 714 gives "714.0 kB".
            str = size / 1000 > 1024 ? String.format("%.1f", (double) (size / 1024 / 1024)) + " GB" : (size > 1000 ? String.format("%.1f", (double) (size / 1024)) + " MB" : String.format("%.1f", (double) (size)) + " kB");
            return str;
        }

        /**
         * Runs on the main thread for each publishProgress. It updates the notification and
         * broadcasts only when 350 ms have passed and the percentage has risen.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            Date d = new Date();

            // Starting one day in the past lets the first update pass the time check.
            if (lastNotificationUpdate == null) {
                lastNotificationUpdate = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
            }

            long diff = d.getTime() - lastNotificationUpdate.getTime();
            long diffMs = TimeUnit.MILLISECONDS.toMillis(diff);

            if ((diffMs >= NOTIFICATION_UPDATE_DELAY) && (progress[0] > currentProgress)) {
                lastNotificationUpdate = new Date();
                currentProgress = progress[0];

                mBuilder.setProgress(100, progress[0], false);
                Notification notification = mBuilder.build();
                notification.flags |= Notification.FLAG_ONGOING_EVENT;

                // Retakes the foreground notification if another engine's end released it, so a
                // running download keeps the service in the foreground.
                if (FOREGROUND_STARTED == false) {
                    startForeground(notifyId, notification);
                    FOREGROUND_STARTED = true;
                    LAST_NOTIFICATION = notifyId;
                    Log.e("test", "NEED TO RUN SEVICE");
                }

                mNotifyManager.notify(notifyId, notification);

                Intent intent = new Intent();
                intent.putExtra("id", this.song.getDbId());
                intent.putExtra("progress", currentProgress);
                intent.setAction("UPDATE_PROGRESS");
                sendBroadcast(intent);
            }

            super.onProgressUpdate(progress);
        }

        /**
         * Finishes this engine's notification for a cancel. Nothing happens if onPreExecute never
         * built the builder.
         */
        public void cancelTask(int errorStatus) {
            Log.e("debug", "DownloadService => cancelTask Notification => (errorStatus: " + errorStatus + ")");
            if (mBuilder != null) {
                mBuilder.setProgress(0, 0, false);

                // Codes 0 and those without a case leave the text unchanged, so the notification
                // shows the last progress text without its bar.
                switch (errorStatus) {
                    case 0:
                        break;
                    case 1:
                        mBuilder.setContentText(getResources().getString(R.string.download_canceled));
                        break;
                    case 3:
                        mBuilder.setContentText(getResources().getString(R.string.download_no_left_space));
                        break;
                    case 5:
                        mBuilder.setContentText(getResources().getString(R.string.download_failed));
                        break;
                    default:
                        break;
                }

                // As in onPostExecute, only the engine that owns the foreground notification
                // releases it.
                if (LAST_NOTIFICATION == notifyId && FOREGROUND_STARTED) {
                    Log.e("notificationtest", "STOPPING: " + LAST_NOTIFICATION + " FROM CANCEL");
                    stopForeground(true);
                    FOREGROUND_STARTED = false;
                }

                Timer mTimer = new Timer();

                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Notification notification = mBuilder.build();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        // -1 comes from cancelAllDownload and removes the notification; any other
                        // code posts the final, dismissable state.
                        if (errorStatus == -1) {
                            mNotifyManager.cancel(notifyId);
                        } else {
                            mNotifyManager.notify(notifyId, notification);
                        }


                        Log.e("notificationtest", "SETTING NOTIFICATION FROM CANCEL: " + notifyId);
                    }
                }, 200);

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Chooses the music folder for the storage, builds a file name from the title, and reuses
         * the stored path when the row already has one, so resumes write to the same file.
         */
        private File prepareFile(String sonName, String storage, long id, String filePath) {
            String pathNamePart = "";

            // storage must be one of the two constants; any other value leaves the directory part
            // empty.
            if (storage.equals(EXTERNAL_STORAGE)) {
                pathNamePart = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) +
                        "/" + getString(R.string.app_name) + "/";
                Log.e("test", "DownloadService => STORAGE PUBLIC DIR MUSIC => " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
            } else {
                if (storage.equals(INTERNAL_STORAGE)) {
                    pathNamePart = Environment.getDataDirectory() + "/music/" + getString(R.string.app_name) + "/";
                }
            }

            if (!(new File(pathNamePart).exists())) {
                (new File(pathNamePart)).mkdirs();
            }

            Log.e("test", "DownloadService => FILE NAME => " + sonName.replaceAll("[/:*?\"<\\\\>+\\[\\]|']", "").replace("  ", " ") + ".mp3");

            Log.e("test", "DownloadService => PATH NAME => " + pathNamePart + " STORAGE: " + storage);

            // Titles are cut to 127 characters before the disallowed characters are removed.
            if (sonName.length() > 127) {
                sonName = sonName.substring(0, 127);
            }

            int hmFiles = 1;
            String filename = sonName.replaceAll("[/:*?\"<\\\\>+\\[\\]|']", "").replace("  ", " ") + ".mp3";
            File finalPath = null;
            finalPath = new File(pathNamePart, filename);

            // A new row gets a unique name, for example "A/B" becomes "AB.mp3", then "AB-1.mp3" if
            // that exists, and the chosen path is saved to the row.
            if ((filePath == null) || (filePath.equals(""))) {
                while (finalPath.exists()) {
                    filename = sonName.replaceAll("[/:*?\"<\\\\>+\\[\\]|']", "").replace("  ", " ") + "-" + hmFiles + ".mp3";
                    finalPath = new File(pathNamePart, filename);
                    hmFiles = hmFiles + 1;
                }
                DatabaseHelper tmpdb = DatabaseHelper.getInstance(getApplicationContext());
                tmpdb.updateFilePath(id, finalPath.getAbsolutePath());
            } else {
                // A stored path is used even if the storage choice differs now, so an existing
                // partial file can be resumed.
                finalPath = new File(filePath);
            }

            Log.e("test", "FILE PATH" + finalPath.getAbsolutePath());
            Log.e("test", "file size: " + finalPath.length());

            return finalPath;
        }

        /**
         * Returns 0 if the size lookup fails.
         */
        private double tryGetSongSize(String url) {
            double size = 0d;
            try {
                size = getSongSize(url);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParseException ignored) {
            }

            return size;
        }

        /**
         * Issues a HEAD request and returns Content-Length in MB rounded to two decimals; any
         * exception inside yields 0.
         */
        private double getSongSize(String fileURL) throws IOException, ParseException {
            double size = 0d;

            try {
                URL url = new URL(fileURL);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String UserAgent = Config.generateUserAgent();
                conn.setRequestProperty("User-Agent", UserAgent);
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("Cache-Control", "max-age=0");
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("HEAD");
                conn.getHeaderField("Location");
                conn.setInstanceFollowRedirects(true);

                conn.connect();
                int fileSize = conn.getContentLength();
                // 5,242,880 bytes give 5.00 MB; the float divisor keeps the fraction.
                size = fileSize / (float) (1024 * 1024);

                DecimalFormat df = new DecimalFormat("0.00");
                String str = df.format(size);
                double tmpSize = df.parse(str).doubleValue();
                size = tmpSize;
            } catch (Exception ignored) {
            }

            return size;
        }

        /**
         * Available blocks times block size, in MB; 262,144 blocks of 4096 bytes give 1024.0.
         */
        private double checkExternalFreeSpaceStorage() {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            return bytesAvailable / (float) (1024 * 1024);
        }

        /**
         * Same calculation as checkExternalFreeSpaceStorage, for the data directory used by
         * INTERNAL_STORAGE.
         */
        private double checkInternalFreeSpaceStorage() {
            long bytesAvailable;
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

            return bytesAvailable / (float) (1024 * 1024);
        }
    }

}
