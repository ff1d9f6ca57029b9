/*
 * Holds app-wide settings built once in a static block: the app's package name, a name cut out of
 * that package name, and four view intents for rating the app and for listing more apps. It also
 * offers a helper that assembles a random desktop browser user-agent string from a random OS part
 * and one of four browser suffixes. The static block runs when the class is first used, so
 * MyApplication.getContext() must already return a context at that point.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.content.Intent;
import android.net.Uri;

import java.util.Random;

public class Config {
    public static String MORE_APP_NAME;
    public static String APP_PNAME;
    public static Intent marketIntentRate, marketIntentMoreApp;
    public static Intent wwwIntentMoreApp, wwwIntentRate;
    public static boolean DEBUG;

    static {

        // CONFIGS
        APP_PNAME = MyApplication.getContext().getPackageName();
        // The inner substring runs from the first dot to three characters past the next dot found
        // from index 5, and its length becomes the end index of the outer substring that starts at
        // 4; for "com.example.app" the inner part spans 3 to 14, length 11, so the result is
        // substring(4, 11) = "example".
        MORE_APP_NAME = MyApplication.getContext().getPackageName().toString().substring(4, MyApplication.getContext().getPackageName().toString().substring(MyApplication.getContext().getPackageName().toString().indexOf("."), MyApplication.getContext().getPackageName().toString().indexOf(".", 5)+3).length());


        // Both rate intents point at the same web page, so either one opens that page.
        marketIntentRate = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://baixar-musicas-gratis-mp3.en.uptodown.com/android"));

        wwwIntentRate = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://baixar-musicas-gratis-mp3.en.uptodown.com/android"));

        // The market: scheme targets an installed store app, and the https intent below carries
        // the same developer id as a web page.
        marketIntentMoreApp = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://developer?id="+MORE_APP_NAME));
        wwwIntentMoreApp = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id="+MORE_APP_NAME));

    }
    /**
     * Builds one string per call from a fresh Random: a "Mozilla/4.x" or "Mozilla/5.x" prefix with
     * a Windows or Mac platform, then exactly one suffix, because rBrowser is 0 to 3 and each
     * value has its own branch.
     */
    public static String generateUserAgent() {
        Random rand = new Random();
        String[] platforms = {"Windows NT ", "Macintosh; Intel Mac OS X "};

        String agent = "";

        // Generate Windows Version
        int major = rand.nextInt(3)+4;
        int minor = rand.nextInt(6);
        String windows = major + "." + minor;

        // Generate Mac Version
        int macMajor = rand.nextInt(5)+6;
        int macMid = rand.nextInt(10);
        int macMinor = rand.nextInt(10);
        String mac = macMajor + "_" + macMid + "_" + macMinor;

        // Randomly select and combine OS
        int rOS = rand.nextInt(2);
        int rBrowser = rand.nextInt(4);
        // rOS doubles as the index into platforms, so 0 gives the Windows form with "; WOW64" and
        // 1 gives the Mac form.
        if (rOS == 0) {
            int bMajor = rand.nextInt(2)+4;
            int bMinor = rand.nextInt(2);
            agent = "Mozilla/" + bMajor + "." + bMinor + " (" + platforms[rOS] + windows + "; WOW64)";
        }
        else {
            int bMajor = rand.nextInt(2)+4;
            int bMinor = rand.nextInt(2);
            agent = "Mozilla/" + bMajor + "." + bMinor + " (" + platforms[rOS] + mac + ")";
        }

        // Randomly select and combine firefox, chrome, safari, opera
        if (rBrowser == 0) {
            // gRand is appended after the literal "20", so 100101 yields "Gecko/20100101"; the
            // Firefox version is 41 to 50, then .0 to .2.
            int gRand = rand.nextInt(100102);
            int fRand = rand.nextInt(10)+41;
            int fbRand = rand.nextInt(3);
            agent += " Gecko/20" + gRand + " Firefox/" + fRand + "." + fbRand;
        }
        else if (rBrowser == 1) {
            // WebKit 530 to 537, Chrome 40 to 43 with build 1403 to 2402, and Safari 500 to 536.
            int aMajor = rand.nextInt(8)+530;
            int aMinor = rand.nextInt(27)+10;
            int cMajor = rand.nextInt(4)+40;
            int cMinor = rand.nextInt(2);
            int cBuild = rand.nextInt(1000)+1403;
            int cBuildMinor = rand.nextInt(55)+100;
            int sMajor = rand.nextInt(37)+500;
            int sMinor = rand.nextInt(7)+30;
            agent += " AppleWebKit/" + aMajor + "." + aMinor + " (KHTML, like Gecko) Chrome/" + cMajor + "." + cMinor +
                    "." + cBuild + "." + cBuildMinor + " Safari/" + sMajor + "." + sMinor;
        }
        else if (rBrowser == 2) {
            // Safari-only branch: "Version/" takes three parts from sMajor, sMinor and sBuild, and
            // the Safari number reuses the 500 to 536 and 30 to 36 ranges.
            int aMajor = rand.nextInt(8)+530;
            int aMinor = rand.nextInt(27)+10;
            int sMajor = rand.nextInt(3)+4;
            int sMinor = rand.nextInt(2);
            int sBuild = rand.nextInt(3)+4;
            int sBuildMinor = rand.nextInt(37)+500;
            int sBuildMinorr = rand.nextInt(7)+30;
            agent += " AppleWebKit/" + aMajor + "." + aMinor + " (KHTML, like Gecko) Version/" + sMajor + "." + sMinor +
                    "." + sBuild + " Safari/" + sBuildMinor + "." + sBuildMinorr;
        }
        else if (rBrowser == 3) {
            int aMajor = rand.nextInt(8)+530;
            int aMinor = rand.nextInt(27)+10;
            int cMajor = rand.nextInt(4)+40;
            int cMinor = rand.nextInt(2);
            int cBuild = rand.nextInt(1000)+1403;
            int cBuildMinor = rand.nextInt(55)+100;
            int sMajor = rand.nextInt(37)+500;
            int sMinor = rand.nextInt(7)+30;
            // Same ranges as the Chrome branch, with an "OPR/" part added: major 26 to 31, build
            // 1389 to 1888.
            int oMajor = rand.nextInt(6)+26;
            int oMinor = rand.nextInt(2);
            int oBuild = rand.nextInt(500)+1389;
            int oBuildMinor = rand.nextInt(79)+100;
            agent += " AppleWebKit/" + aMajor + "." + aMinor + " (KHTML, like Gecko) Chrome/" + cMajor + "." + cMinor +
                    "." + cBuild + "." + cBuildMinor + " Safari/" + sMajor + "." + sMinor + " OPR/" + oMajor + "." +
                    oMinor + "." + oBuild + "." + oBuildMinor;
        }

        return agent;

    }
}
