/*
 * Fixed ids for the app's SDKs and channel, plus the game server's base URL, which is read once
 * when the class loads, so mz.server must be set before CConstant is first used.
 */
package com.evredex.mz;

/**
 * The app's keys (placeholders) and the game server it talks to.
 */
public class CConstant {
    public static final String YouMengKey = "5f0000000000000000000001";
    public static final String WXAppID = "wx0000000000000001";
    public static final String ChannelID = "1001";
    public static final String TTAppID = "5000001";
    public static final String TTAppName = "MZ";

    /** The game server's base URL; the system property mz.server points a run at another one. */
    public static final String ServerURL = System.getProperty("mz.server", "https://game-update.example/");
}
