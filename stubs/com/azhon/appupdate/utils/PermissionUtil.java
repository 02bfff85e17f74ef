// Replacement for the changed copy of the com.azhon.appupdate library that this app uses (no registry serves it): only the members the app calls.
package com.azhon.appupdate.utils;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

public final class PermissionUtil {
    /** Asks READ_PHONE_STATE first, then the storage that a download needs, under requestCode. */
    public static void requestStartGamePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
