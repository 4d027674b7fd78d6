/*
 * An immutable name and id pair that NvHTTP builds from a host's app list.
 */
package com.limelight.nvstream.http;

/** One app of a host's app list. */
public class NvApp {

    private final String appName;
    private final int appId;

    public NvApp(String appName, int appId) {
        this.appName = appName;
        this.appId = appId;
    }

    public String getAppName() { return appName; }

    public int getAppId() { return appId; }
}
