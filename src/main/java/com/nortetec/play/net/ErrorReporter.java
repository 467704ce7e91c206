/*
 * Records an error code in ErrorState and, once a source has been set, uploads a report on a new
 * thread through MultipartUploader. The upload carries the app id, a plain "fact" JSON with device
 * and network details, an AES-encrypted "body" JSON that wraps ErrorState's collected info, and
 * the file path set earlier. These settings live in static fields, so setSource must run before
 * report or nothing is sent. The class also finds the log directory and deletes log files older
 * than a day.
 */
package com.nortetec.play.net;

import android.text.TextUtils;

import com.nortetec.play.SWRuntime;
import com.nortetec.play.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ErrorReporter {
	private static String reportUrl = "https://collector.example/bd-collector/deme/collect.html";
	private static String appId = "YOUR_APP_ID";
	private static String source;
	private static String filePath;

	/**
	 * Builds the nested "data" object from ErrorState's info JSON (stored as a string), the device
	 * model (empty if unset), the SDK level, the network and carrier names and the current error
	 * code. imei and mac are sent as the text "null".
	 */
	private static JSONObject buildErrorData(long eventTime){
		String einf = ErrorState.buildInfoJson();
		String md = android.os.Build.MODEL;
		String rv = "";
		try {
			rv = String.valueOf(android.os.Build.VERSION.SDK_INT);
		} catch (Exception ex) {
		}

		if (TextUtils.isEmpty(md)) {
			md = "";
		}

		String nw = DeviceInfo.getNetworkName();
		String cop = DeviceInfo.getCarrierName(Util.sApplication);
		
		String sErrCode="0";
		try{
			sErrCode=String.valueOf(ErrorState.getErrCode());
			
		}catch(Exception ex){}
		
		JSONObject jMainData = new JSONObject();
		try {
			jMainData.put("ftyp", "ERROR");
			jMainData.put("etyp", "sdkErrCode");
			jMainData.put("einf", einf);
			jMainData.put("et", eventTime);
			jMainData.put("md", md);
			jMainData.put("rv", rv);
			jMainData.put("nw", nw);
			jMainData.put("cop", cop);
			jMainData.put("code", sErrCode);
			jMainData.put("imei", "null");
			jMainData.put("mac", "null");

		} catch (Exception ex) {

		}
		return jMainData;
	}

	public static void report(int errorCode) {
		report(errorCode, null);
	}

	public static void report(int errorCode, String errorInfo) {
		// The code is stored even when no upload follows, so a later report still carries it.
		ErrorState.setErrorCode(errorCode, errorInfo);

		if (!TextUtils.isEmpty(source)) {
			// Parameters are built on the calling thread, so they capture state at the moment of
			// the call. Only the network upload runs on the new thread.
			final Map<String, String> params = buildParams();

			new Thread(new Runnable() {
				@Override
				public void run() {
					MultipartUploader.upload(reportUrl, params);
				}
			}).start();
		}
	}

	public static void setFilePath(String filePath) {
		ErrorReporter.filePath = filePath;
	}

	private static Map<String, String> buildParams() {
		Map<String, String> params = new HashMap<String, String>(4);
		params.put("appId", appId);
		params.put("fact", buildFactJson());
		String body = buildErrorJson();
		params.put("body", AesUtil.encrypt(body));
		params.put("file", filePath);
		return params;
	}

	public static void setSource(String source) {
		ErrorReporter.source = source;
	}

	/**
	 * The user id falls back to 0 when SWRuntime's value is missing or not numeric. vcd uses the
	 * primary value unless it is 0, in which case the fallback is used. Returns null if JSON
	 * building throws.
	 */
	private static String buildErrorJson() {
		String resData = null;
		int uid = 0;
		try {
			uid = Integer.valueOf(SWRuntime.getInstance().getUserId());
		} catch (Exception ex) {
		}

		String cuid = DeviceInfo.getDeviceId(Util.sApplication);
		String ver = "3.0.18";
		int vcd = ErrorState.getPrimaryVcd() == 0 ? ErrorState.getFallbackVcd() : ErrorState.getPrimaryVcd();
		long sctime = System.currentTimeMillis();
		try {
			JSONObject jErrorJson = new JSONObject();
			jErrorJson.put("btyp", "APP_ERROR");
			jErrorJson.put("ptyp", "3");
			jErrorJson.put("uid", uid);
			jErrorJson.put("cuid", cuid);
			jErrorJson.put("ver", ver);
			jErrorJson.put("vcd", vcd);
			jErrorJson.put("src", source);
			jErrorJson.put("ct", sctime);
			// The same sctime is passed down, so ct here and et in the data object describe one
			// moment.
			JSONObject dataObject = buildErrorData(sctime);
			jErrorJson.put("data", dataObject);
			resData = jErrorJson.toString();
		} catch (Exception ex) {
		}
		return resData;
	}

	/**
	 * Builds a second, unencrypted summary with the same device, network and source fields. It
	 * returns null if building fails.
	 */
	private static String buildFactJson() {
		String resData = null;
		try {

			String md = android.os.Build.MODEL;
			String sv = "";
			try {
				sv = String.valueOf(android.os.Build.VERSION.SDK_INT);
			} catch (Exception ex) {
			}

			if (TextUtils.isEmpty(md)) {
				md = "";
			}

			String nw = DeviceInfo.getNetworkName();
			String cop = DeviceInfo.getCarrierName(Util.sApplication);

			JSONObject jFact = new JSONObject();
			jFact.put("btyp", "APP_ERROR");
			jFact.put("ptyp", "3");
			jFact.put("md", md);
			jFact.put("sv", sv);
			jFact.put("src", source);
			jFact.put("ver", "3.0.18");
			jFact.put("nw", nw);
			jFact.put("cop", cop);
			resData = jFact.toString();
		} catch (Exception ex) {

		}

		return resData;
	}

	/**
	 * Uses the app's external files directory. When that call fails or returns null, a path built
	 * from the package name is used instead. The result always ends in "log/".
	 */
	public static String getLogDir() {
		String logDir = null;
		try {
			logDir = Util.sApplication.getExternalFilesDir(null).getPath();
		} catch (Exception ex) {
			// getExternalFilesDir有可能出错
		}
		if (logDir == null && Util.sApplication != null) {
			logDir = "/sdcard/Android/data/" + Util.sApplication.getPackageName() + "/files/";
		}
		// Ensures a single slash before "log/". The fallback path already ends with one.
		if (logDir != null && !logDir.endsWith("/")) {
			logDir += "/";
		}
		logDir += "log/";
		return logDir;
	}

	public static String getSource() {
		return source;
	}

	/**
	 * Deletes entries in the log directory last modified at least 24 hours (86,400,000 ms) ago.
	 * Any exception ends the cleanup without being reported.
	 */
	public static void cleanOldLogs() {
		try {
			File dir = new File(getLogDir());
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				long current = System.currentTimeMillis();
				for (int i = 0; i < files.length; i++) {
					if (!files[i].exists()) {
						continue;
					}
					// 删除一天前的log文件
					if (current - files[i].lastModified() >= 24 * 3600
							* 1000) {
						files[i].delete();
					}
				}
			}
		} catch (Exception ex) {

		}
	}
}
