// Replacement for the changed copy of the com.azhon.appupdate library that this app uses (no registry serves it): only the members the app calls.
package com.azhon.appupdate.listener;

import java.io.File;

public interface OnDownloadListener {
    void start(int id);

    /** progress out of max; this copy reports percent, max 100. */
    void downloading(int id, int max, int progress);

    void done(int id, File apk);

    void cancel(int id);

    void error(int id, Exception e);
}
