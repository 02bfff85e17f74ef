// Replacement for the changed copy of the com.azhon.appupdate library that this app uses (no registry serves it): only the members the app calls.
package com.azhon.appupdate.manager;

import com.azhon.appupdate.config.UpdateConfiguration;

/** One download: this app's own update (self) or another app. */
public class DownloadWork {
    public int id;
    public int smallIcon;
    public String apkDescription;
    public String apkName;
    public String apkUrl;
    public int apkVersionCode;
    public boolean self;
    public String appName;
    public UpdateConfiguration configuration;
    public String downloadPath;
}
