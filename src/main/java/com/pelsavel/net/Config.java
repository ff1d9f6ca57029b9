package com.pelsavel.net;

import java.util.Date;

/** A snapshot of device and network information (DeviceInfoCollector.create). */
public class Config implements Cloneable {
    static boolean debugMode;

    public String logUid;
    public String phoneType;
    public String deviceName;
    public String osName;
    public String osVersion;
    public String userAgent;
    public String channel;
    public double density;
    public String zone;
    public String connectionId;
    public String sdkVersion;
    public String supportedVersion;
    public String packageName;
    public int appVersion;
    public int appVersionCode;
    public String connectionType;
    public String networkGeneration;
    public String networkClass;
    public Date date;
    public int timestamp;

    @Override
    public Config clone() {
        try {
            return (Config) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
