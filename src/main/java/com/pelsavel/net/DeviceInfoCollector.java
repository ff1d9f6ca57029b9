package com.pelsavel.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Device information collector. Static device data is read once during construction and the
 * current network data is added each time a new device information object is created.
 */
public class DeviceInfoCollector implements ObjectFactory {

    /**
     * Context is required to load device data
     */
    private Context context;

    /**
     * Device information object configured during instance construction and cloned on each build
     * of new device information object.
     */
    private Config info = new Config();

    /**
     * Creates collector with log unique identifier and context of app.
     *
     * @param context Application context
     * @param logUid Log unique identifier
     * @param zone Zone ID to set
     * @param connectionId Connection ID to set
     * @param sdkVersion SDK version to set
     * @param density Display density to set
     * @param appVersion Application version to set
     * @param appVersionCode Application version code to set
     */
    DeviceInfoCollector(Context context, String logUid, String zone, String connectionId, String sdkVersion, double density, int appVersion, int appVersionCode) {

        // Set log identifier and context
        info.logUid = logUid;
        this.context = context;

        // Load phone type
        TelephonyManager tm = (TelephonyManager) context.getSystemService(strings[15]);
        info.phoneType = tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? strings[28] : strings[35];

        // Load device brand, model and manufacturer
        try {
            info.deviceName = URLEncoder.encode(Build.BRAND, strings[29]) + "" + URLEncoder.encode(Build.MODEL, strings[7]) + "" + URLEncoder.encode(Build.MANUFACTURER, strings[7]);
        } catch (Exception e) {
            // Do nothing
        }

        // Load device operating system name and version
        info.osName = strings[4];
        info.osVersion = Build.VERSION.SDK_INT + "" + (Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "") + "" + (System.getProperty(strings[21]) != null ? System.getProperty(strings[27]) : "");

        // Load user agent
        this.info.userAgent = getUserAgent(new Object[] { context });

        // Set channel
        this.info.channel = strings[2];

        // Set display density, identifiers, supported version and package name
        info.density = density;
        info.zone = zone != null ? zone : "";
        info.connectionId = connectionId != null ? connectionId : "";
        info.sdkVersion = sdkVersion != null ? sdkVersion : "";
        info.supportedVersion = strings[19];
        info.packageName = context.getPackageName();

        // Set application version
        info.appVersion = appVersion;
        info.appVersionCode = appVersionCode;
        if (ChannelWriter.debug) HighlightLinkMovementMethod.debugMode = !HighlightLinkMovementMethod.debugMode;
    }

    /**
     * Returns the default user agent string across different Android API levels.
     *
     * @param args Context at index 0
     * @return User agent across different Android API levels
     */
    public static String getUserAgent(Object[] args) {
        Context context = (Context) args[0];
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return WebSettings.getDefaultUserAgent(context);
            }
        } catch (Exception e) {
            // NOOP
        }
        try {
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                return constructor.newInstance(context, null).getUserAgentString();
            } finally {
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            return new WebView(context).getSettings().getUserAgentString();
        }
    }

    /**
     * Check whether the active network is a connected mobile network
     * @param args Context at index 0
     * @return True if connected to a mobile network
     */
    private static boolean isMobileConnected(Object[] args) {
        Context context = (Context) args[0];
        NetworkInfo activeNetwork = getActiveNetworkInfo(new Object[] { context });
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Get the network info
     *
     * @param args Context at index 0
     * @return Returns connection info or null
     */
    @SuppressLint({"MissingPermission"})
    private static NetworkInfo getActiveNetworkInfo(Object[] args) {
        Context context = (Context) args[0];
        if (context.checkCallingOrSelfPermission(strings[10]) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(strings[16]);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * Get network generation
     *
     * @param args Context at index 0
     * @return A string value for the mobile network subtype, or empty if no known network is detected
     */
    private static String getNetworkGeneration(Object[] args) {
        Context context = (Context) args[0];
        int networkType = getNetworkSubtype(new Object[] { context });
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return strings[9];
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return strings[26];
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return strings[0];
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return strings[5];
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return strings[6];
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return strings[30];
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return strings[13];
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return strings[11];
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return strings[8];
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return strings[37];
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return strings[24];
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return strings[23];
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return strings[31];
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            return strings[22];
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                    return strings[38];
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            return strings[3];
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            return strings[14];
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                            return strings[1];
                        case 19:
                            return strings[17];
                    }
                }
                return "";
        }
    }

    /**
     * Get connection type
     *
     * @param args Context at index 0
     * @return Returns connection type string for mobile or Wi-Fi connection, or empty otherwise
     */
    private static String getConnectionType(Object[] args) {
        Context context = (Context) args[0];
        return isMobileConnected(new Object[] { context }) ? strings[20] : (isWifiConnected(new Object[] { context }) ? strings[32] : "");
    }

    /**
     * Get subtype of the active mobile network
     *
     * @param args Context at index 0
     * @return Network subtype, or 0 when not connected to a mobile network
     */
    private static int getNetworkSubtype(Object[] args) {
        Context context = (Context) args[0];
        if (!isMobileConnected(new Object[] { context })) {
            return 0;
        }
        NetworkInfo networkInfo = getActiveNetworkInfo(new Object[] { context });
        return networkInfo == null ? 0 : networkInfo.getSubtype();
    }

    /**
     * Get current network class
     *
     * @param args Context at index 0
     * @return A string value for the group of the mobile network subtype, or empty if no known network is detected
     */
    private static String getNetworkClass(Object[] args) {
        int networkType = getNetworkSubtype(new Object[] { args[0] });
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return strings[25];
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return strings[36];
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return strings[34];
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            return strings[33];
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    if (networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                        return strings[33];
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            return strings[12];
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            return strings[33];
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case 19:
                            return strings[18];
                    }
                }
                return "";
        }
    }

    /**
     * Check whether the connected network is WiFi
     *
     * @param args Context at index 0
     * @return Returns true if connected to Wi-Fi and false otherwise
     */
    private static boolean isWifiConnected(Object[] args) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(new Object[] { args[0] });
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Creates device information object with current information about device.
     *
     * @param args Unused
     * @return Constructed device information object
     */
    @Override
    public synchronized Config create(Object[] args)
    {
        // Clone configured device information object
        Config info = this.info.clone();

        // Add current connection information
        if (context != null) {
            info.connectionType = getConnectionType(new Object[] { context });
            info.networkGeneration = getNetworkGeneration(new Object[] { context });
            info.networkClass = getNetworkClass(new Object[] { context });
        }

        // Apply dynamic device information object components
        info.date = new Date();
        info.timestamp = (int) (System.currentTimeMillis() / 1000);

        // Return collected
        return info;
    }

    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        String[] strings_ = new String[39];
        int length = "".length();
        char n = '\u0004';
        int stringIndex = 0;
        String encodedData = "";
        int offset = -1;
        decoding:
        while (true) {
            offset++;
            String data = encodedData.substring(offset, offset + n);
            int codeIndex = -1;
            while (true) {
                char[] dataChars = data.toCharArray();
                int count = dataChars.length;
                for (int dataIndex = 0; count > dataIndex; dataIndex++) {
                    char dataChar = dataChars[dataIndex];
                    int code;
                    switch (dataIndex % 7) {
                        case 0:
                            code = 0x27;
                            break;
                        case 1:
                        case 5:
                            code = 0x28;
                            break;
                        case 2:
                            code = 0x4C;
                            break;
                        case 3:
                            code = 0x79;
                            break;
                        case 4:
                            code = 0x67;
                            break;
                        default:
                            code = 0x55;
                            break;
                    }
                    dataChars[dataIndex] = (char) (dataChar ^ code);
                }
                String decodedData = new String(dataChars).intern();
                if (codeIndex != 0) {
                    int nextIndex = stringIndex + 1;
                    strings_[stringIndex] = decodedData;
                    offset += n;
                    if (offset < length) {
                        n = encodedData.charAt(offset);
                        stringIndex = nextIndex;
                        break;
                    }
                    encodedData = "";
                    length = "".length();
                    stringIndex = nextIndex;
                    offset = -1;
                    n = '\u0004';
                } else {
                    int nextIndex = stringIndex + 1;
                    strings_[stringIndex] = decodedData;
                    offset += n;
                    if (offset >= length) {
                        strings = strings_;
                        break decoding;
                    }
                    n = encodedData.charAt(offset);
                    stringIndex = nextIndex;
                }
                offset++;
                data = encodedData.substring(offset, offset + n);
                codeIndex = 0;
            }
        }
    }
}
