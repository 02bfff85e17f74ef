// Replacement for the changed copy of the com.azhon.appupdate library that this app uses (no registry serves it): only the members the app calls.
package com.azhon.appupdate.config;

import com.azhon.appupdate.listener.OnButtonClickListener;
import com.azhon.appupdate.listener.OnDownloadListener;

public class UpdateConfiguration {
    int notifyId;
    boolean forcedUpgrade;
    OnButtonClickListener buttonClickListener;
    OnDownloadListener onDownloadListener;

    public UpdateConfiguration setNotifyId(int notifyId) { this.notifyId = notifyId; return this; }
    public UpdateConfiguration setForcedUpgrade(boolean forced) { this.forcedUpgrade = forced; return this; }
    public UpdateConfiguration setButtonClickListener(OnButtonClickListener l) { this.buttonClickListener = l; return this; }
    public UpdateConfiguration setOnDownloadListener(OnDownloadListener l) { this.onDownloadListener = l; return this; }

    public int getNotifyId() { return notifyId; }
    public boolean isForcedUpgrade() { return forcedUpgrade; }
    public OnButtonClickListener getButtonClickListener() { return buttonClickListener; }
    public OnDownloadListener getOnDownloadListener() { return onDownloadListener; }
}
