/*
 * Holds process-wide session and error details in static fields, so every caller shares one copy.
 * Setters fill these fields as a session proceeds, and reset clears them. buildInfoJson turns them
 * into one JSON string, adding only non-empty strings and positive numbers, plus a phoneInfo
 * object of Build values. ErrorReporter embeds that string in its report and reads errCode and the
 * two vcd values directly.
 */
package com.nortetec.play.net;

import android.text.TextUtils;

import org.json.JSONObject;

public class ErrorState {

	private static String padCode;
	private static String sessionId;
	private static String controlIp;
	private static String requestResolution;
	private static String responseResolution;
	private static String omxMode;
	private static String sdkVersion1;
	private static String sdkVersion2;
	private static String pckName;
	private static String errInfo;
	private static int port;
	private static int errCode;
	private static int userId;
	private static int onlineTime;
	/**
	 * ErrorReporter sends primaryVcd unless it is 0, and fallbackVcd in that case.
	 */
	private static int primaryVcd;
	private static int fallbackVcd;

	/**
	 * errInfo is not cleared here, so the last error text remains until setErrorCode replaces it.
	 */
	public static void reset() {
		padCode = null;
		sessionId = null;
		controlIp = null;
		requestResolution = null;
		responseResolution = null;
		omxMode = null;
		sdkVersion1 = null;
		sdkVersion2 = null;
		pckName = null;
		port = 0;
		errCode = 0;
		userId = 0;
		onlineTime = 0;
		primaryVcd = 0;
		fallbackVcd = 0;
	}

	public static void setPrimaryVcd(int primaryVcd) {
		ErrorState.primaryVcd = primaryVcd;
	}

	/**
	 * Code and text are replaced together. The one-argument ErrorReporter.report passes null,
	 * which clears any earlier text.
	 */
	public static void setErrorCode(int errorCode, String errorInfo) {
		ErrorState.errCode = errorCode;
		ErrorState.errInfo = errorInfo;
	}

	public static void setOmxMode(String omxMode) {
		ErrorState.omxMode = omxMode;
	}

	/**
	 * Sets all session fields in one call. A port, userId or onlineTime of zero or less is left
	 * out of buildInfoJson.
	 */
	public static void setSessionInfo(String padCode, String sessionId,
			String controlIp, int port, int userId, int onlineTime) {
		ErrorState.padCode = padCode;
		ErrorState.sessionId = sessionId;
		ErrorState.controlIp = controlIp;
		ErrorState.port = port;
		ErrorState.userId = userId;
		ErrorState.onlineTime = onlineTime;
	}

	public static int getErrCode() {
		return errCode;
	}

	public static void setFallbackVcd(int fallbackVcd) {
		ErrorState.fallbackVcd = fallbackVcd;
	}

	public static void setPckName(String pckName) {
		ErrorState.pckName = pckName;
	}

	/**
	 * Returns a fixed placeholder string when building throws, and the object's string form
	 * otherwise. For example, with only padCode set and errCode 5, the keys are padCode, errCode
	 * and phoneInfo.
	 */
	public static String buildInfoJson() {
		String infoJson = "无数据";
		JSONObject jsonObject = new JSONObject();
		try {

			if (!TextUtils.isEmpty(padCode)) {
				jsonObject.put("padCode", padCode);
			}

			if (!TextUtils.isEmpty(controlIp)) {
				jsonObject.put("controlIp", controlIp);
			}

			if (!TextUtils.isEmpty(requestResolution)) {
				jsonObject.put("requestResolution", requestResolution);
			}

			if (!TextUtils.isEmpty(responseResolution)) {
				jsonObject.put("responseResolution", responseResolution);
			}

			if (!TextUtils.isEmpty(omxMode)) {
				jsonObject.put("omxMode", omxMode);
			}

			if (!TextUtils.isEmpty(omxMode)) {
				jsonObject.put("omxMode", omxMode);
			}

			if (!TextUtils.isEmpty(sessionId)) {
				jsonObject.put("sessionId", sessionId);
			}

			if (!TextUtils.isEmpty(sdkVersion1)) {
				jsonObject.put("sdkVersion1", sdkVersion1);
			}

			if (!TextUtils.isEmpty(sdkVersion2)) {
				jsonObject.put("sdkVersion2", sdkVersion2);
			}

			if (!TextUtils.isEmpty(pckName)) {
				jsonObject.put("pckName", pckName);
			}

			if (!TextUtils.isEmpty(errInfo)) {
				jsonObject.put("errInfo", errInfo);
			}

			if (port > 0) {
				jsonObject.put("port", port);
			}

			if (errCode > 0) {
				jsonObject.put("errCode", errCode);
			}

			if (userId > 0) {
				jsonObject.put("userId", userId);
			}

			if (onlineTime > 0) {
				jsonObject.put("onlineTime", onlineTime);
			}

			// phoneInfo is always added, so the result is never a bare empty object.
			JSONObject device = buildDeviceJson();
			jsonObject.put("phoneInfo", device);

			infoJson = jsonObject.toString();
		} catch (Exception ex) {
		}

		return infoJson;
	}

	public static void setResponseResolution(String responseResolution) {
		ErrorState.responseResolution = responseResolution;
	}

	/**
	 * Collects Build fields that describe the device. A failure partway keeps the keys already
	 * added.
	 */
	private static JSONObject buildDeviceJson() {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sdkInt", android.os.Build.VERSION.SDK_INT);
			jsonObject.put("brand", android.os.Build.BRAND);
			jsonObject.put("model", android.os.Build.MODEL);
			jsonObject.put("cpuAbi", android.os.Build.CPU_ABI);
			jsonObject.put("cpuAbi2", android.os.Build.CPU_ABI2);
			jsonObject.put("board", android.os.Build.BOARD);
			jsonObject.put("fingerprint", android.os.Build.FINGERPRINT);
			jsonObject.put("host", android.os.Build.HOST);
			jsonObject.put("id", android.os.Build.ID);
			jsonObject.put("product", android.os.Build.PRODUCT);
		} catch (Exception ex) {
		}

		return jsonObject;
	}

	public static void setSdkVersion1(String sdkVersion1) {
		ErrorState.sdkVersion1 = sdkVersion1;
	}

	public static int getPrimaryVcd() {
		return primaryVcd;
	}

	public static void setSdkVersion2(String sdkVersion2) {
		ErrorState.sdkVersion2 = sdkVersion2;
	}

	public static int getFallbackVcd() {
		return fallbackVcd;
	}

}
