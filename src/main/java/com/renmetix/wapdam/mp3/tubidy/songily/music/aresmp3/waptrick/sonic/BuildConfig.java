package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "2.10";
  public static final String key1 = "YOUR_KEY1";
  public static final String key2 = "YOUR_KEY2";
}
