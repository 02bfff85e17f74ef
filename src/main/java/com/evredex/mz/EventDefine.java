/*
 * Numbers the messages between page and app. Ids below 100 are sent by the app on its own; ids
 * from 100 up are the page's calls, routed by AppExt.dispatch, which answers any other id false.
 */
package com.evredex.mz;

/**
 * Event ids shared with the game page: the page calls AppExt.callNative(eventId, cbId, params) and
 * is answered through MainActivity.callJsFunc with the same eventId and cbId.
 */
public class EventDefine {
    // native to page
    public static final int FOCUS_CHANGE = 1;
    /**
     * Sent by AppExt.onDownloadProgress with cbId -1; ext holds the download id and its progress.
     */
    public static final int DOWNLOAD_PROGRESS = 2;

    // page to native
    public static final int GAME_READY = 100;
    public static final int SHOW_VIDEO_AD = 101;
    public static final int SHOW_INSERT_AD = 102;
    public static final int SHOW_BANNER_AD = 103;
    public static final int SHOW_STREAM_AD = 104;
    public static final int CLOSE_EXPRESS_AD = 105;
    public static final int SHARE_WEB_PAGE = 106;
    public static final int SHARE_MINI_GAME = 107;
    public static final int READ_LOCAL_DATA = 108;
    public static final int SAVE_LOCAL_DATA = 109;
    public static final int CHECK_LOCAL_RESOURCE = 110;
    public static final int HTTP_GET = 111;
    public static final int HTTP_POST = 112;
    public static final int GET_IMAGE = 113;
    public static final int DOWNLOAD_APP = 114;
    public static final int IS_APP_INSTALLED = 115;
    public static final int RUN_APP = 116;
    /**
     * Counted through AppExt.fyhdStatEvent as a stat of type event.
     */
    public static final int STAT_EVENT = 117;
}
