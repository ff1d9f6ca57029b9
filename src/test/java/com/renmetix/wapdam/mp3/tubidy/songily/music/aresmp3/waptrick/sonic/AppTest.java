package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import org.junit.After;

/** A test of the app; the app ends after each test, as its process would. */
abstract class AppTest {
    @After
    public void endApp() {
        Host.endApp();
    }
}
