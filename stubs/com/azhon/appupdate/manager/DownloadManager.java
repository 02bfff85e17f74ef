// Replacement for the changed copy of the com.azhon.appupdate library that this app uses (no registry serves it): only the members the app calls.
package com.azhon.appupdate.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.listener.OnButtonClickListener;
import com.azhon.appupdate.listener.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers this app's update in a dialog, downloads an APK over HTTP on a worker thread with its
 * progress in a notification, and hands the file to the system installer.
 */
public class DownloadManager {
    private static final String CHANNEL = "appUpdate";
    private static DownloadManager s_instance;

    private Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int lastDownloadId = 0;
    private int lastNotifyId = 1000;

    private DownloadManager(Context context) {
        this.context = context;
    }

    /** Keeps the context of the latest call; the dialog needs it to be an Activity. */
    public static DownloadManager getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new DownloadManager(context);
        }
        s_instance.context = context;
        return s_instance;
    }

    public static DownloadManager getInstance() {
        return s_instance;
    }

    public int getDownLoadId() {
        return ++lastDownloadId;
    }

    public int getNotifyId() {
        return ++lastNotifyId;
    }

    /** This app's own update asks first; any other download starts at once. */
    public void download(final DownloadWork work) {
        if (!work.self) {
            start(work);
            return;
        }
        final UpdateConfiguration conf = work.configuration;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(work.appName)
                .setMessage(work.apkDescription)
                .setCancelable(false)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        click(conf, OnButtonClickListener.UPDATE);
                        start(work);
                    }
                });
        if (!conf.isForcedUpgrade()) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    click(conf, OnButtonClickListener.CANCEL);
                }
            });
        }
        builder.show();
    }

    private static void click(UpdateConfiguration conf, int id) {
        if (conf.getButtonClickListener() != null) {
            conf.getButtonClickListener().onButtonClick(id);
        }
    }

    private void start(final DownloadWork work) {
        final OnDownloadListener listener = work.configuration.getOnDownloadListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "App update", NotificationManager.IMPORTANCE_LOW));
        }
        listener.start(work.id);
        new Thread("download-" + work.id) {
            @Override
            public void run() {
                try {
                    File apk = fetch(work, listener);
                    post(listener, work, 100, apk, null);
                } catch (Exception e) {
                    post(listener, work, -1, null, e);
                }
            }
        }.start();
    }

    private File fetch(DownloadWork work, OnDownloadListener listener) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(work.apkUrl).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + conn.getResponseCode() + " for " + work.apkUrl);
            }
            long length = conn.getContentLengthLong();
            File dir = new File(work.downloadPath);
            dir.mkdirs();
            File apk = new File(dir, work.apkName);
            int percent = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int now = length > 0 ? (int) (done * 100 / length) : 0;
                    if (now != percent && now < 100) {
                        percent = now;
                        post(listener, work, percent, null, null);
                    }
                }
            }
            return apk;
        } finally {
            conn.disconnect();
        }
    }

    /** Answers on the main looper: progress (0-99), done (100 with the file) or error. */
    private void post(final OnDownloadListener listener, final DownloadWork work, final int percent,
                      final File apk, final Exception error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    notifyProgress(work, -1);
                    listener.error(work.id, error);
                } else {
                    notifyProgress(work, percent);
                    listener.downloading(work.id, 100, percent);
                    if (apk != null) {
                        listener.done(work.id, apk);
                        install(apk);
                    }
                }
            }
        });
    }

    private void notifyProgress(DownloadWork work, int percent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(work.smallIcon).setContentTitle(work.appName);
        if (percent < 0) {
            builder.setContentText("下载失败");
        } else {
            builder.setContentText(percent + "%").setProgress(100, percent, false);
        }
        nm.notify(work.configuration.getNotifyId(), builder.build());
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
