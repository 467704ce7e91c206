/*
 * Keeps process-wide player settings and flags in static fields, read and written through plain
 * getters and setters. Only the first-frame, error-report, video-changed and simulated-error flags
 * are volatile. The video width and height setters raise videoChanged whenever a value actually
 * changes. Helpers prefix frames with the four bytes of H264_Heads, delete dated .log files older
 * than a given number of days, and look for an AVC decoder whose name lacks google.
 */
package com.nortetec.play;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

public final class Util {

	private static final String TAG = "Util";

	private static boolean sForcePortrait = false;

	private static volatile boolean isFirstVideoReceive = false;

	public static boolean ignoreTouchResolution = false;

	public static int ADJUST_MOUSE_MIN = 3;

	private static int adjustMouseCursorTime = 15 * 1000;
	private static int adjustMouseHover = 0;

	public static long noVideoDataTimeout = 15 * 1000;

	private static int rollerNum = 3;
	private static int rollerSleepTime = 25;
	private static int rollerStep = 50;

	/**
	 * 全局Application
	 */
	static public Application sApplication;

	private static boolean sAudioResume = true;

	private static boolean useMouse = false;

	private static volatile boolean isReportErrCode = false;

	private static boolean hardDecodeError = false;

	/**
	 * -1 means no simulated failure. BaseDecoder resets it to -1 when it fires, so each assignment
	 * triggers one failure, and only on a type 1 decoder.
	 */
	public static volatile int sTestDecodeError = -1;

	/**
	 * 是否发生硬解码错误
	 */
	public static boolean isHardDecodeError() {
		return hardDecodeError;
	}

	/**
	 * 是否上报错误码
	 */
	public static boolean isReportErrCode() {
		return isReportErrCode;
	}

	private static volatile boolean videoChanged = false;

	public static boolean getForcePortrait() {
		return sForcePortrait;
	}

	public static void setForcePortrait(boolean forcePortrait) {
		sForcePortrait = forcePortrait;
	}

	public static int getAdjustMouseCursorTime() {
		return adjustMouseCursorTime;
	}

	/**
	 * Takes seconds and stores milliseconds, which the getter returns: passing 20 stores 20000.
	 */
	public static void setAdjustMouseCursorTime(int adjustMouseCursorTime) {
		Util.adjustMouseCursorTime = adjustMouseCursorTime * 1000;
	}

	public static int getAdjustMouseHover() {
		return adjustMouseHover;
	}

	public static void setAdjustMouseHover(int adjustMouseHover) {
		Util.adjustMouseHover = adjustMouseHover;
	}

	public static void setNoVideoDataTimeout(long ms) {

		noVideoDataTimeout = ms;
	}

	public static long getNoVideoDataTimeout() {

		return noVideoDataTimeout;
	}

	public static void setRollerNum(int rollerNum) {
		Util.rollerNum = rollerNum;
	}

	public static int getRollerNum() {
		return rollerNum;
	}

	public static int getRollerSleepTime() {
		return rollerSleepTime;
	}

	public static void setRollerSleepTime(int rollerSleepTime) {
		Util.rollerSleepTime = rollerSleepTime;
	}

	public static int getRollerStep() {
		return rollerStep;
	}

	public static void setRollerStep(int rollerStep) {
		Util.rollerStep = rollerStep;
	}

	public static void setAudioResume(boolean resume) {
		sAudioResume = resume;
	}

	public static boolean isAudioResume() {

		return sAudioResume;
	}

	/**
	 * 设置鼠标标志
	 */
	public static void setUseMouse(boolean useMouse) {
		Util.useMouse = useMouse;
		Log.d(TAG, "setUseMouse useMouse = " + useMouse);
	}

	/**
	 * 返回鼠标标志
	 */
	public static boolean isUseMouse() {
		return useMouse;
	}

	/**
	 * 视频数据变化标志
	 */
	public static boolean isVideoChanged() {
		return videoChanged;
	}

	public static void setVideoChanged(boolean videoChanged) {
		Util.videoChanged = videoChanged;
	}

	/**
	 * 首次接收到视频数据标志
	 */
	public static boolean isFirstVideoReceive() {

		return isFirstVideoReceive;
	}

	public static void setIsFirstVideoReceive(boolean value) {

		isFirstVideoReceive = value;
	}

	/**
	 * 设置上报错误码的标志
	 */
	public static void setIsReportErrCode(boolean value) {

		isReportErrCode = value;
	}

	/**
	 * 设置硬解码错误标志
	 */
	public static void setHardDecodeError(boolean value) {
		hardDecodeError = value;
	}

	public static boolean isIgnoreTouchResolution() {
		return ignoreTouchResolution;
	}

	public static void setIgnoreTouchResolution(boolean value) {
		ignoreTouchResolution = value;
	}

	/**
	 * Integer ceiling of a / b for positive operands: ceilDivide(10, 4) computes 13 / 4 = 3. A b
	 * of 0 throws ArithmeticException, and a + b - 1 wraps past Integer.MAX_VALUE.
	 */
	public static int ceilDivide(int a, int b) {

		return (a + b - 1) / b;
	}

	/**
	 * 返回视频宽度
	 */
	public static int getVideoWidth() {

		return videoWidth;
	}

	/**
	 * 返回视频高度
	 */
	public static int getVideoHeight() {

		return videoHeight;
	}

	/**
	 * 云手机设备屏幕方向
	 */
	public static int getVideoScreenRotation() {

		return videoScreenRotation;
	}

	public static void setVideoWidth(int width) {
		// Only a differing value sets videoChanged, and only setVideoChanged(false) clears it;
		// setting the same width twice leaves the flag as it was.
		if (videoWidth != width) videoChanged = true;
		videoWidth = width;
	}

	public static void setVideoHeight(int height) {
		if (videoHeight != height) videoChanged = true;
		videoHeight = height;
	}

	public static void setVideoScreenRotation(int rotation) {
		videoScreenRotation = rotation;
	}

	/**
	 * An interrupt ends the sleep early and is only printed; catching InterruptedException leaves
	 * the thread's interrupt status cleared.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static int videoWidth = 0;
	private static int videoHeight = 0;
	private static int videoScreenRotation = 0;

	public final static byte[] H264_Heads = new byte[]{0, 0, 0, 1};

	/**
	 * Needs at least four bytes and matches only the full four-byte prefix in H264_Heads; any
	 * shorter or different start returns false.
	 */
	public static boolean hasH264Heads(byte[] frame) {

		boolean ret = false;

		if (null != frame && frame.length > 3) {
			ret = frame[0] == 0 && frame[1] == 0 && frame[2] == 0 &&
					frame[3] == 1;
		}

		return ret;
	}

	/**
	 * Null and empty frames come back unchanged. Otherwise a frame lacking the prefix is copied
	 * into a new array four bytes longer, so 10 bytes in gives 14 out with the prefix first, and
	 * callers must use the returned array.
	 */
	public static byte[] addH264Heads(byte[] frame) {

		if (null != frame && frame.length > 0 && !hasH264Heads(frame)) {

			Log.e("mci", "h264 data has't heads!");

			SWLog.logWarning("mci", "h264 data has't heads!");

			byte[] newFrame = new byte[frame.length + 4];

			System.arraycopy(H264_Heads, 0, newFrame, 0, 4);

			System.arraycopy(frame, 0, newFrame, 4, frame.length);

			frame = newFrame;
		}

		return frame;
	}

	public static void handlerFileOutOfDate(File dir, int days) {
		if (null != dir && dir.isDirectory() && days > 0) {
			File[] files = dir.listFiles();
			if (null != files && files.length > 0) {
				long curTime = System.currentTimeMillis();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						String fileName = files[i].getName();
						if (null != fileName && fileName.endsWith(".log")) {
							// Parses the name by dropping its first three characters, splitting
							// the rest on '-' into year, month and day, and cutting the last four
							// characters, the .log suffix, from the day part. Names that do not
							// split into three parts are skipped, but a non-numeric part throws
							// NumberFormatException out of the method and leaves later files
							// unchecked.
							String dateStr = fileName.substring(3);
							String[] splits = dateStr.split("-");
							if (null != splits && splits.length == 3) {
								int year = Integer.valueOf(splits[0]);
								// Calendar months count from 0, hence the minus one.
								int month = Integer.valueOf(splits[1]) - 1;
								int date = Integer.valueOf(splits[2].substring(0, splits[2].length() - 4));
								Calendar modify = Calendar.getInstance();
								modify.set(year, month, date, 0, 0, 0);
								long time = modify.getTimeInMillis();
								// Compares against local midnight of the parsed date: with days 7
								// the limit is 7 × 86,400,000 = 604,800,000 ms, computed in long
								// so large day counts do not overflow int.
								if ((curTime - time) > (days * 3600L * 24 * 1000)) {
									files[i].delete();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 是否支持硬解
	 */
	public static boolean isUseHard() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return isSupportMediaCodecHardDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);

		} else {

			// Before Lollipop this reports false without querying the codec list.
			return false;
		}
	}

    /**
     * Returns true at the first decoder, skipping encoders, whose name lacks google and whose
     * supported types include mimeType exactly; any exception during the scan is logged and yields
     * false.
     */
    private static boolean isSupportMediaCodecHardDecoder(final String mimeType) {
		try {
			int numCodecs = MediaCodecList.getCodecCount();
			for (int i = 0; i < numCodecs; ++i) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
				if (codecInfo.isEncoder())
					continue;
				String name = codecInfo.getName();
				if (name.contains("google"))
					continue;
				String[] types = codecInfo.getSupportedTypes();
				for (String type : types) {
					if (type.equals(mimeType)) {
						return true;
					}
				}
			}
		}catch (Exception e){
			Log.d("checkomx", "isSupportMediaCodecHardDecoder error");
		}
		return false;
	}

}
