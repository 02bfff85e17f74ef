/*
 * Holds ad unit ids parsed from a JSON config in a static map, keyed by slot size or by a fixed
 * video key. init fills the map through setAdCode, then shuffles each list once. getAdCode/getCode
 * hand the ids out round-robin, and preload asks TTAdHelper to load one ad per map entry. All
 * state is static and unsynchronized, so every call assumes the same thread.
 */
package com.evredex.mz.minigame.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdCodes {
	public static String KEY_VIDEO = "KEY_VIDEO";
	/**
	 * Maps a key ("width_height", or KEY_VIDEO for rewarded video) to the id list for that slot.
	 */
	public static Map<String, AdCodes> s_mapAdCodeLst = new HashMap<>();
	private List<String> lstCode = new ArrayList<>();
	public int width = 0;
	public int height = 0;

	/**
	 * Next position for round-robin in getCode.
	 */
	private int m_idx = 0;

	static public int TYPE_INSERT_AD = 1;
	static public int TYPE_STREAM_AD = 2;
	static public int TYPE_BANNER_AD = 3;
	static public int TYPE_VIDEO = 0;
	public int type = 0;

	static public void init(JSONObject ret)
	{
		// The JSON array names "video", "screen", "info_stream" and "banner" select the ad type.
		setJsonAd(ret, TYPE_VIDEO, "video");
		setJsonAd(ret, TYPE_INSERT_AD, "screen");
		setJsonAd(ret, TYPE_STREAM_AD, "info_stream");
		setJsonAd(ret, TYPE_BANNER_AD, "banner");

		randomList();
	}

	static private void setJsonAd(JSONObject ret, int nADType, String sName)
	{
		// A missing array is skipped silently; the inner catch drops only a malformed entry and
		// keeps reading the rest.
		try {
			JSONArray arrAds = ret.getJSONArray(sName);
			if (arrAds != null) {
				for (int i = 0; i < arrAds.length(); ++i) {
					try {
						JSONObject ad = arrAds.getJSONObject(i);
						if (ad != null) {
							String id = ad.getString("id");
							if (nADType == TYPE_VIDEO)
								setAdCode(KEY_VIDEO, id);
							else {
								int w = ad.getInt("width");
								int h = ad.getInt("height");
								setAdCode(w, h, id, nADType);
							}
						}
					} catch (Exception e) {

					}
				}
			}
		} catch (Exception e) {

		}
	}

	// 预加载广告
	static public void preload()
	{
		Set<String> keys = s_mapAdCodeLst.keySet();
		for(String key:keys) {
			if (key.equals(KEY_VIDEO)) {
				// Calling getAdCode here advances the video rotation by one.
				TTAdHelper.preloadRewardVideo(getAdCode(key));
			}
			else {
				AdCodes codeList = s_mapAdCodeLst.get(key);
				if (codeList != null) {
					if (codeList.type == TYPE_BANNER_AD) {
						TTAdHelper.loadBannerAd(codeList.width, codeList.height);
					} else if (codeList.type == TYPE_STREAM_AD) {
						TTAdHelper.loadStreamAd(codeList.width, codeList.height);
					} else if (codeList.type == TYPE_INSERT_AD) {
						TTAdHelper.preloadInsertAd(codeList.width, codeList.height);
					}
				}
			}
		}
	}
	static public String getAdKey(int w, int h)
	{
		// For example 600 by 300 gives "600_300".
		return String.valueOf(w) + "_" + String.valueOf(h);
	}
	// 设置广告映射
	static public void setAdCode(int w, int h, String sAdCode, int nType)
	{
		// Ads of different types with equal size share one entry, whose type is set by the latest
		// call.
		String sKey = AdCodes.getAdKey(w, h);
		if (!s_mapAdCodeLst.containsKey(sKey) || s_mapAdCodeLst.get(sKey) == null) {
			AdCodes list = new AdCodes();
			s_mapAdCodeLst.put(sKey, list);
		}

		AdCodes adCodes = s_mapAdCodeLst.get(sKey);
		adCodes.width = w;
		adCodes.height = h;
		adCodes.type = nType;
		adCodes.addCode(sAdCode);
	}

	static public void setAdCode(String sKey, String sAdCode)
	{
		if (!s_mapAdCodeLst.containsKey(sKey) || s_mapAdCodeLst.get(sKey) == null) {
			AdCodes list = new AdCodes();
			s_mapAdCodeLst.put(sKey, list);
		}

		AdCodes adCodes = s_mapAdCodeLst.get(sKey);
		adCodes.addCode(sAdCode);
	}
	static public void randomList()
	{
		for(AdCodes list:s_mapAdCodeLst.values()) {
			if (list != null)
				list.shuffle();
		}
	}
	static public String getAdCode(String sKey)
	{
		// An unknown key gets an empty entry added, so it then returns "" and also shows up in
		// later preload loops.
		if (!s_mapAdCodeLst.containsKey(sKey) || s_mapAdCodeLst.get(sKey) == null) {
			AdCodes codeList = new AdCodes();
			s_mapAdCodeLst.put(sKey, codeList);
		}
		return s_mapAdCodeLst.get(sKey).getCode();
	}

	public void addCode(String sAdCode)
	{
		lstCode.add(sAdCode);
	}

	public String getCode()
	{
		if (lstCode.isEmpty())
			return "";
		// Wraps to the start, e.g. with ids [a,b,c] calls return a, b, c, a, ...
		if (m_idx >= lstCode.size())
			m_idx = 0;
		String s = lstCode.get(m_idx);
		++m_idx;
		return s;
	}

	public void shuffle()
	{
		Collections.shuffle(lstCode);
	}
}
