/*
 * Turns a JSON session description into a play-info object holding a pad code, session and control
 * endpoint, stream settings and three video quality levels. parse returns null for unparsable JSON
 * or a missing or empty padCode. Otherwise it returns an object with status 0, or with status -1
 * and the exception text when a later required field fails. Fields read before such a failure keep
 * their parsed values, and the rest keep their defaults. Session, user and control data may sit
 * under resultInfo, but stream settings are always read from the top level.
 */
package com.nortetec.play;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SWPlayInfo {

    String padCode = "";
    String controlIp = "";
    int controlPort = 0;
    String sessionId = "";
    int userId = 0;
    int videoQuality = 1;

    /**
     * These defaults differ from the values parse applies when keys are absent (maxFPS 30, bitrate
     * 4096, encodeType 2, GOP 45); they remain only if parse stops before it reaches those keys.
     */
    int maxFps = 20;
    int minFps = 15;
    int bitrate = 1024;

    int resolutionLevel = 1;

    int encodeType = 1;
    int gop = 150;
    int audioEnabled = 1;

    /**
     * Stays -1 until parse sets it to 0, and parse sets it back to -1 on a field error.
     */
    int status = -1;
    String errorMessage = "";
    /**
     * Overwritten from resolutionRatio when that value splits into two numbers.
     */
    int width = 720;
    int height = 1280;

    /**
     * Slots 0, 1 and 2 hold the high, medium and low levels; entries may stay null.
     */
    VideoLevel[] videoLevels = new VideoLevel[3];

    /**
     * Maps the four known sizes to levels 1 to 4, ignoring case, so "480 x 864" gives 2; empty or
     * unknown text gives 3.
     */
    static int parseResolutionLevel(String str) {
        if (TextUtils.isEmpty(str)) {
            return 3;
        }

        if ("720 X 1280".equalsIgnoreCase(str)) {
            return 1;
        } else if ("480 X 864".equalsIgnoreCase(str)) {
            return 2;
        } else if ("368 X 656".equalsIgnoreCase(str)) {
            return 3;
        } else if ("288 X 512".equalsIgnoreCase(str)){
            return 4;
        }

        return 3;
    }

    public static SWPlayInfo parse(String json) {
        JSONObject jo = null;
        try {
            jo = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jo == null) {
            return null;
        }

        SWPlayInfo info = new SWPlayInfo();
        // Status is 0 from here on; only the outer catch below sets it back to -1.
        info.status = 0;
        String padCode = null;
        try {
            padCode = jo.getString("padCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing or empty pad code returns null even though the JSON itself parsed.
        if (TextUtils.isEmpty(padCode)) {
            return null;
        }

        info.padCode = padCode;

        if (jo.has("resolutionRatio")) {
            try {
                String resolution = jo.getString("resolutionRatio");
                if (!TextUtils.isEmpty(resolution)) {
                    // Needs the exact " X " separator with spaces: "480 X 864" gives 480 by 864,
                    // while "480x864" or "480 x 864" leaves the 720x1280 defaults. A bad number is
                    // caught just below, so it does not change status.
                    String[] tmp = resolution.split(" X ");
                    if (tmp != null && tmp.length == 2) {
                        info.width = Integer.valueOf(tmp[0]);
                        info.height = Integer.valueOf(tmp[1]);
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        JSONObject ji = null;
        try {
            // Session, user and control fields come from resultInfo when it is present, and from
            // the top level otherwise.
            if (jo.has("resultInfo")) {
                ji = jo.getJSONObject("resultInfo");
            } else {
                ji = jo;
            }

            // sessionId and controlList are required; if either is missing the exception goes to
            // the outer catch and sets status -1.
            info.sessionId = ji.getString("sessionId");
            if (ji.has("userId")) {
                info.userId = ji.getInt("userId");
            } else {
                // An absent userId is stored as -1, not as the field default 0.
                info.userId = -1;
            }

            JSONArray clist = ji.getJSONArray("controlList");
            if (clist != null && clist.length() > 0) {
                // Only the first control entry and its first info item are used; an empty list
                // leaves controlIp and controlPort at their defaults.
                JSONArray cinfo = clist.getJSONObject(0).getJSONArray("controlInfoList");
                if (cinfo != null && cinfo.length() > 0) {
                    JSONObject control = cinfo.getJSONObject(0);
                    info.controlIp = control.getString("controlIp");
                    info.controlPort = control.getInt("controlPort");
                }
            }

            if (jo.has("gameVideoQuality")) {
                info.videoQuality = jo.getInt("gameVideoQuality");
            }

            if (jo.has("gameTrialTime")) {
                try {
                    int gameTrialTime = Integer.parseInt(jo.getString("gameTrialTime"));
                } catch (Exception e) {
                }
            }

            if (jo.has("gameDownloadUrl")) {
                String url = jo.getString("gameDownloadUrl");
            }

            if (jo.has("maxFPS")) {
                info.maxFps = jo.getInt("maxFPS");
            } else {
                info.maxFps = 30;
            }

            if (jo.has("minFPS")) {
                info.minFps = jo.getInt("minFPS");
            } else {
                info.minFps = 15;
            }

            if (jo.has("bitrate")) {
                info.bitrate = jo.getInt("bitrate");
            } else {
                info.bitrate = 4096;
            }

            // The level comes from parseResolutionLevel, so an unrecognised ratio gives 3 even
            // when width and height were parsed; an absent key gives 1.
            if (jo.has("resolutionRatio")) {
                info.resolutionLevel = parseResolutionLevel(jo.getString("resolutionRatio"));
            } else {
                info.resolutionLevel = 1;
            }
            Log.d("SWPlayInfo", "info.resolutionLevel : " + info.resolutionLevel);
            if (jo.has("encodeType")) {
                info.encodeType = jo.getInt("encodeType");
            } else {
                info.encodeType = 2;
            }

            if (jo.has("GOP")) {
                info.gop = jo.getInt("GOP");
            } else {
                info.gop = 45;
            }

            if (jo.has("isAudio")) {
                info.audioEnabled = jo.getInt("isAudio");
            } else {
                info.audioEnabled = 1;
            }
            // Each config entry must hold all seven numbers and a level name; a missing one throws
            // and marks the whole parse as failed.
            if (jo.has("appConfigList")) {
                JSONArray array = jo.getJSONArray("appConfigList");
                int len = array.length();
                if (array != null && len > 0) {
                    info.videoLevels = new VideoLevel[3];
                    for (int i = 0; i < info.videoLevels.length; i++) {
                        info.videoLevels[0] = null;
                    }

                    for (int i = 0; i < len; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        VideoLevel level = new VideoLevel();
                        level.encodetype = obj.getInt("encodeType");
                        level.width = obj.getInt("width");
                        level.height = obj.getInt("height");
                        level.maxfps = obj.getInt("maxFPS");
                        level.minfps = obj.getInt("minFPS");
                        level.bitrate = obj.getInt("bitrate");
                        level.gop = obj.getInt("GOP");
                        // The trimmed names "high", "medium" and "low" go to slots 0, 1 and 2 with
                        // resolution levels 0 to 2 and quality 1 to 3. Other names are dropped, a
                        // repeated name replaces the earlier entry, and a name that never appears
                        // leaves its slot null.
                        String definition = obj.getString("level");
                        if (definition != null) {
                            if ("high".equals(definition.trim())) {
                                level.resolutionLevel = 0;
                                level.videoQuality = 1;
                                info.videoLevels[0] = level;
                            } else if ("medium".equals(definition.trim())) {
                                level.resolutionLevel = 1;
                                level.videoQuality = 2;
                                info.videoLevels[1] = level;
                            } else if ("low".equals(definition.trim())) {
                                level.resolutionLevel = 2;
                                level.videoQuality = 3;
                                info.videoLevels[2] = level;
                            }
                        }
                    }
                }
            } else {
                // Without a config list, all three levels are built from the top-level settings
                // and differ only in bitrate (4096, 2048, 1023) and in the same resolution level
                // and quality pairs as above.
                for (int i = 0; i < 3; i++) {
                    VideoLevel level = new VideoLevel();
                    level.encodetype = info.encodeType;
                    level.width = info.width;
                    level.height = info.height;
                    level.maxfps = info.maxFps;
                    level.minfps = info.minFps;
                    level.gop = info.gop;
                    switch (i) {
                        case 0:
                            level.resolutionLevel = 0;
                            level.bitrate = 4096;
                            level.videoQuality = 1;
                            break;
                        case 1:
                            level.resolutionLevel = 1;
                            level.bitrate = 2048;
                            level.videoQuality = 2;
                            break;
                        case 2:
                            level.resolutionLevel = 2;
                            level.bitrate = 1023;
                            level.videoQuality = 3;
                            break;
                    }
                    info.videoLevels[i] = level;
                }
            }
        } catch (Exception e) {
            // Any failure after padCode keeps the object but marks it -1 with the exception text.
            e.printStackTrace();
            info.status = -1;
            info.errorMessage = e.toString();
            SWLog.logDebug("SWPlayInfo", "parse, error:" + json);
            SWLog.logDebug("SWPlayInfo", "parse, reason:" + info.errorMessage);
        }

        return info;
    }

    public String getPadCode() {
        return padCode;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Settings for one quality tier; the no-argument form relies on the field defaults, which
     * parse overwrites except for the two delays.
     */
    public  static  class VideoLevel {
        public int encodetype = 2;
        public int width = 576;
        public int height = 1024;
        public int maxfps = 20;
        public int minfps = 15;
        public int bitrate = 2048;
        public int gop = 60;
        public int resolutionLevel = 0;
        public int videoQuality = 0;
        int maxDelay = 0;
        int minDelay = 0;

        public VideoLevel(){

        }
        /**
         * Sets quality equal to the resolution level, whereas parse pairs level n with quality n +
         * 1; the delays stay 0.
         */
        public VideoLevel( int encodetype,int width,int height,int maxfps,int minfps,int bitrate,int gop,int resolutionLevel) {
            this.encodetype=encodetype;
            this.width= width;
            this.height=height;
            this.maxfps=maxfps;
            this.minfps=minfps;
            this.bitrate=bitrate;
            this.gop=gop;
            this.resolutionLevel=resolutionLevel;
            this.videoQuality=resolutionLevel;
        }
        /**
         * The only constructor that sets the delays.
         */
        public VideoLevel(int encodetype, int width, int height, int maxfps, int minfps, int bitrate, int gop, int resolutionLevel, int videoQuality, int maxDelay, int minDelay) {
            this.encodetype = encodetype;
            this.width = width;
            this.height = height;
            this.maxfps = maxfps;
            this.minfps = minfps;
            this.bitrate = bitrate;
            this.gop = gop;
            this.resolutionLevel = resolutionLevel;
            this.videoQuality = videoQuality;
            this.maxDelay = maxDelay;
            this.minDelay = minDelay;
        }
    }
}
