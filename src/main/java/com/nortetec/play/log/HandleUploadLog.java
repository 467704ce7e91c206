/*
 * Sends an error report. uploadErrorLog always logs the error first. When ErrorReporter has a
 * source, it builds the form fields, signs appId, code and timestamp with HMAC-SHA256 keyed by the
 * app secret, and posts them through MultipartUploader on a new thread. appId and appSecret come
 * from init and are shared by every report.
 */
package com.nortetec.play.log;

import android.text.TextUtils;

import com.nortetec.play.SWLog;
import com.nortetec.play.net.ErrorReporter;
import com.nortetec.play.net.MultipartUploader;
import com.nortetec.play.support.CryptoHelper;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uploads error logs to the log collector, signed with the app's id and secret. Like
 * ErrorReporter, it uploads only once a log source is set; otherwise the error is only logged.
 */
public final class HandleUploadLog {
    private static final String UPLOAD_URL = "https://collector.example/bd-collector/log/upload.html";
    private static final HandleUploadLog instance = new HandleUploadLog();

    private static String appId;
    private static String appSecret;

    public static void init(String appId, String appSecret) {
        HandleUploadLog.appId = appId;
        HandleUploadLog.appSecret = appSecret;
    }

    public static HandleUploadLog getInstance() {
        return instance;
    }

    /**
     * @param type     the kind of error, e.g. 1003 for a decoder failure
     * @param filePath a log file sent with the error, or null
     */
    public void uploadErrorLog(int type, String code, String message, String filePath) {
        SWLog.logMessage("uploadErrorLog type: " + type + ", code: " + code + ", msg: " + message);
        String source = ErrorReporter.getSource();
        if (TextUtils.isEmpty(source)) {
            return;
        }
        // Final so the upload thread can read it; nothing changes it after the thread starts.
        final Map<String, String> params = new HashMap<>();
        String time = String.valueOf(System.currentTimeMillis());
        params.put("appId", appId);
        params.put("src", source);
        params.put("type", String.valueOf(type));
        params.put("code", code);
        params.put("msg", message);
        params.put("ts", time);
        // The signed text is appId, code and ts joined together; for example, appId "7", code
        // "1003" and ts "500" sign "71003500".
        params.put("sign", sign(appId + code + time));
        // A null filePath becomes an empty field in MultipartUploader, while a path to an existing
        // file is sent as that file's content.
        params.put("file", filePath);
        // The upload runs on its own thread so the caller does not wait on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MultipartUploader.upload(UPLOAD_URL, params);
            }
        }).start();
    }

    private static String sign(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Keyed with the secret's UTF-8 bytes; the digest is returned as hex.
            mac.init(new SecretKeySpec(String.valueOf(appSecret).getBytes("UTF-8"), "HmacSHA256"));
            return CryptoHelper.toHex(mac.doFinal(content.getBytes("UTF-8")));
        } catch (Exception e) {
            // Any failure gives an empty signature rather than an exception.
            return "";
        }
    }
}
