/*
 * Sets up process-wide state when the app starts: onCreate stores the static instance, then
 * initializes the NewPipe extractor with its downloader, an English localization and the country
 * from Util.getCountry, and installs a global RxJava error handler. attachBaseContext installs
 * MultiDex before onCreate runs. getInstance and getContext return null until onCreate has run.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Utils.Util;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.newpipe.DownloaderImpl;

import io.reactivex.plugins.RxJavaPlugins;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public class MyApplication extends MultiDexApplication {


    public static String USER_AGENT;

    private static MyApplication instance;
    public static String ytApi;



    public static String[] myCompositeKey;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String country =  Util.getCountry(this);
        Localization localization =  new Localization("en");
        ContentCountry contentCountry = new ContentCountry(country);
        NewPipe.init(getDownloader(), localization, contentCountry);


        // The empty handler drops errors that RxJava cannot deliver, such as from a disposed
        // search, instead of passing them to the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(throwable -> { });

    }

    protected Downloader getDownloader() {
        final DownloaderImpl downloader = DownloaderImpl.init(null);
        return downloader;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }



}
