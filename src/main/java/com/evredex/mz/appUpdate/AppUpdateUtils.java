/*
 * Runs the in-app update flow on top of the azhon appupdate library and handles checks on other
 * installed packages. checkUpdate compares the installed version code with the offered one and
 * either goes on to WeChat login or calls download, which builds a DownloadWork and hands it to
 * the library's DownloadManager. The same singleton is registered as the button and download
 * listener. It forwards progress and failures to AppExt and resumes login when the user cancels.
 */
package com.evredex.mz.appUpdate;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.listener.OnButtonClickListener;
import com.azhon.appupdate.listener.OnDownloadListener;
import com.azhon.appupdate.manager.DownloadManager;
import com.azhon.appupdate.manager.DownloadWork;
import com.azhon.appupdate.utils.ApkUtil;
import com.evredex.mz.AppExt;
import com.evredex.mz.MainActivity;
import com.evredex.mz.R;
import com.evredex.mz.minigame.sdk.WXHelper;

import java.io.File;
import java.util.List;

public class AppUpdateUtils implements OnButtonClickListener, OnDownloadListener {

	/**
	 * Created lazily on first getInstance call and never cleared, so every download shares this
	 * one listener.
	 */
	static private AppUpdateUtils s_instance = null;
	public static AppUpdateUtils getInstance()
	{
		if (s_instance == null)
			s_instance = new AppUpdateUtils();
		return s_instance;
	}

	/**
	 * Returns the DownloadManager id given to this work item; the packageName argument is not
	 * read.
	 */
	public int download( int apkVersionCode, String apkUrl, String packageName, String apkDescription, int smallIcon,
			 boolean forcedUpgrade, boolean bSelf, String appName)
	{
		DownloadWork workBuild = new DownloadWork();
		workBuild.id = DownloadManager.getInstance(MainActivity.getInstance()).getDownLoadId();
		// A smallIcon of 0 falls back to the launcher icon.
		workBuild.smallIcon = smallIcon != 0 ? smallIcon : R.mipmap.ic_launcher;
		workBuild.apkDescription = apkDescription;

		// 这里演示自动获取安装包名字，并没有完全校验，有需求的可以自行修改
		apkUrl = apkUrl.replaceAll("\\\\", "/");
		// After backslashes become slashes, the APK name is the URL text from the last slash
		// onward; a URL with no slash gets a fixed name.
		final int index = apkUrl.lastIndexOf("/");
		if (index == -1) {
			workBuild.apkName = "test.apk";
		} else {
			workBuild.apkName = apkUrl.substring(index);
		}

		workBuild.apkUrl = apkUrl;
		workBuild.apkVersionCode = apkVersionCode;
		workBuild.self = bSelf;
		workBuild.appName = appName;

		UpdateConfiguration configurationBuild = new UpdateConfiguration();
		configurationBuild.setNotifyId(DownloadManager.getInstance().getNotifyId());
		configurationBuild.setForcedUpgrade(forcedUpgrade);
		configurationBuild.setButtonClickListener(this);
		configurationBuild.setOnDownloadListener(this);
		workBuild.configuration = configurationBuild;

		// Files go into an AppUpdate folder under external storage.
		workBuild.downloadPath = Environment.getExternalStorageDirectory() + "/AppUpdate";
		DownloadManager.getInstance(MainActivity.getInstance()).download(workBuild);

		return workBuild.id;
	}

	public void checkUpdate(final int nVersionCode, final String sUrl, final int nSize,
							final String sUpdateDesc, final String sAppName)
	{
		// Nothing newer is offered, so go straight to login.
		if (ApkUtil.getVersionCode(MainActivity.getInstance()) >= nVersionCode) {
			WXHelper.wxLogin();
			return;
		}

		// Forced only when the thousands part of the version code rises, e.g. installed 2005 to
		// 2010 gives 2 vs 2, optional; installed 2005 to 3001 gives 2 < 3, forced.
		final boolean bForced = ApkUtil.getVersionCode(MainActivity.getInstance())/1000 < nVersionCode/1000;
		final String sNotice = sUpdateDesc.equals("")?"发现新版本":sUpdateDesc;
		// The returned id is kept in the field read by getDownloadId.
		id = download(nVersionCode, sUrl, "com.evredex.mz", sNotice, 0, bForced, true, sAppName);
	}

	@Override
	public void onButtonClick(int id) {
		// Cancelling the update dialog continues to login as if no update were needed.
		if (id == CANCEL) {
			WXHelper.wxLogin();
		}
	}

	private int id = 0;
	public int getDownloadId()
	{
		return id;
	}

	@Override
	public void start(int id) {
	}

	/**
	 * Only progress is forwarded; max is dropped.
	 */
	@Override
	public void downloading(int id, int max, int progress) {
		AppExt.onDownloadProgress(id, true, progress);
	}

	@Override
	public void done(int id, File apk) {
	}

	@Override
	public void cancel(int id) {
	}

	@Override
	public void error(int id, Exception e) {
		// Failures are reported as a non-success with zero progress.
		AppExt.onDownloadProgress(id, false, 0);
	}

	public boolean isAppInstalled(String sApk) {
		PackageManager pm = MainActivity.getInstance().getPackageManager();
		// Flags 0 return basic package info; the match is an exact, case-sensitive package name
		// comparison.
		List<PackageInfo> pinfo = pm.getInstalledPackages(0);  // 获取所有已安装程序的包信息
		if (pinfo != null) {
			for(int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;  // 得到安装了的应用程序的包名
				if (sApk.equals(pn))
					return true;
			}
		}

		return false;
	}

	public void runApp(String sApk) {
		PackageManager pkManager = MainActivity.getInstance().getPackageManager();  // 包管理者对象
		Intent intent = pkManager.getLaunchIntentForPackage(sApk);  //获取包名的意图
		// Null when the package has no launchable activity or is not installed; the call then does
		// nothing.
		if (intent == null) {
			return;
		}
		MainActivity.getInstance().startActivity(intent);  //跳转界面
	}
}
