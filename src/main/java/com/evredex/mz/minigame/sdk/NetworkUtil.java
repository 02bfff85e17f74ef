/*
 * Runs HTTP requests on a new background thread per call and posts the result to the caller's
 * Handler. The Message's what is the request tag, and its Bundle carries the eventId and cbId so
 * the receiver can match replies. The GET_IMG tag fetches raw bytes under "imgdata" over a plain
 * HttpURLConnection. Every other tag fetches UTF-8 text under "result" and needs an HTTPS URL.
 * Failures are only logged, so the caller gets no message.
 */
package com.evredex.mz.minigame.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class NetworkUtil {
	private static String TAG = "MicroMsg.NetworkUtil";

	public static final int GET_CONFIG = 1;
	public static final int GET_USER_INFO = 2;
	public static final int GET_CASH_LIST = 100;
	public static final int GET_DIVIDEND = 101;
	public static final int GET_PUSH_INFO = 102;
	public static final int GET_IMG = 1000;
	public static final int FYHD_STAT = 1001;

	/**
	 * Each of these three calls starts its own thread; the tag, not the method used, decides
	 * between the byte and text paths.
	 */
	public static void httpGet(Handler handler, final String url, final int nTag, int nId, int cbId)
	{
		HttpsThread https = new HttpsThread(handler, url, nTag, "GET", nId, cbId);
		https.start();
	}

	public static void httpPost(Handler handler, final String url, final int nTag, int nId, int cbId)
	{
		HttpsThread https = new HttpsThread(handler, url, nTag, "POST", nId, cbId);
		https.start();
	}

	public static void getImage(Handler handler, final String url, final int nTag, int nId, int cbId)
	{
		HttpsThread https = new HttpsThread(handler, url, nTag, "GET", nId, cbId);
		https.start();
	}

	static class HttpsThread extends Thread {

		private Handler handler;
		private String httpsUrl;
		private int msgTag;
		private String method;
		private int eventId;
		private int cbId;

		public HttpsThread(Handler handler, final String url, final int nTag, String method, int nId, int cbId) {
			this.handler = handler;
			this.httpsUrl = url;
			this.msgTag = nTag;
			this.method = method;
			this.eventId = nId;
			this.cbId = cbId;
		}

		public void run() {
			if (this.msgTag == GET_IMG) {
				try {
					byte[] bytes = httpURLConnectionGet(this.httpsUrl);
					Message message = Message.obtain();
					message.what = this.msgTag;
					Bundle bundle = new Bundle();
					bundle.putByteArray("imgdata", bytes);
					bundle.putInt("eventId", this.eventId);
					bundle.putInt("cbId", this.cbId);
					message.setData(bundle);
					// The image is downloaded before the null-handler check, and bytes is null
					// when the status was 300 or above.
					if (this.handler == null) return;
					this.handler.sendMessage(message);
				} catch (Exception e) {
					Log.e(NetworkUtil.TAG, String.valueOf(e.getMessage()));
				}
			} else {
				try {
					URL url = new URL(this.httpsUrl);
					// A non-HTTPS URL fails this cast, which is caught and logged below.
					HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
					httpsURLConnection.setAllowUserInteraction(false);
					// Redirects are not followed, so a 3xx response sends no message at all.
					httpsURLConnection.setInstanceFollowRedirects(false);
					httpsURLConnection.setRequestMethod(this.method);
					httpsURLConnection.connect();
					// Only status 200 produces a message; any other status ends the thread
					// silently.
					if (httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
						// Checked before reading the body, so with no handler the response is
						// never read.
						if (this.handler == null) return;
						InputStream inputStream = httpsURLConnection.getInputStream();
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
						StringBuilder result = new StringBuilder();
						String line = null;
						while ((line = bufferedReader.readLine()) != null) {
							// Each line is re-joined with "\n", so the result always ends with a
							// newline when non-empty.
							result.append(line).append("\n");
						}
						inputStream.close();
						String res = result.toString();
						Log.i(NetworkUtil.TAG, res);
						Message message = Message.obtain();
						message.what = this.msgTag;
						Bundle bundle = new Bundle();
						bundle.putString("result", res);
						bundle.putInt("eventId", this.eventId);
						bundle.putInt("cbId", this.cbId);
						message.setData(bundle);
						this.handler.sendMessage(message);
					}
				} catch (Exception e) {
					Log.e(NetworkUtil.TAG, String.valueOf(e.getMessage()));
				}
			}
		}

		private static byte[] httpURLConnectionGet(String uri) throws Exception {
			URL url = new URL(uri);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (conn == null) {
				Log.i(NetworkUtil.TAG, "open connection failed.");
			}
			// Any status of 300 or more returns null instead of throwing.
			if (conn.getResponseCode() >= 300) {
				conn.disconnect();
				Log.w(NetworkUtil.TAG, "dz[httpURLConnectionGet 300]");
				return null;
			}
			InputStream is = conn.getInputStream();
			byte[] result = readStream(is);
			conn.disconnect();
			return result;
		}

		/**
		 * Copies in 1024-byte chunks until end of stream, then closes the input stream it was
		 * given.
		 */
		private static byte[] readStream(InputStream inputStream) throws IOException {
			byte[] buffer = new byte[1024];
			int len = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((len = inputStream.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			byte[] data = bos.toByteArray();
			bos.close();
			inputStream.close();
			return data;
		}
	}

}
