/*
 * Fetches, checks, unpacks and loads a native library, and reports the result through a
 * PlayInitListener. init sets up the files and a HandlerThread, and requestCheckLib builds
 * encrypted query parameters and posts message 1. On that thread postRequest asks the check URL,
 * trying up to three times. handleCheckResult then compares the server's hash with the one saved
 * in SharedPreferences: it loads the existing library or posts message 2 to download. downloadLib
 * writes the zip, prepareLibrary checks its hash and unzips it, and loadSo calls System.load.
 * After a 64-bit load failure the check is restarted once for the other variant. The static
 * libLoaded flag makes later init calls succeed at once, and release stops the thread.
 */
package com.nortetec.play.nativeload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.nortetec.play.PlayInitListener;
import com.nortetec.play.log.ErrorInfo;
import com.nortetec.play.log.MCILog;
import com.nortetec.play.support.CryptoHelper;
import com.nortetec.play.support.MessageHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeLibLoader {
    /**
     * Static, so it is shared by every instance; it is set only after System.load succeeds.
     */
    private static boolean libLoaded = false;

    /**
     * Built in init; checkParams is written by requestCheckLib and read when the handler handles
     * message 1.
     */
    private String checkUrl;
    private String checkParams;
    private Context context;
    private PlayInitListener initListener;
    private Handler handler;

    /**
     * zipFile holds the downloaded archive and soFile the extracted library; both live under the
     * app's private directory.
     */
    private File zipFile;
    private File soFile;
    /**
     * Taken from the check response and read by the handler for message 2.
     */
    private String zipUrl;
    /**
     * The hash the server reported in resultInfo, which prepareLibrary compares against the hash
     * of the downloaded zip.
     */
    private String expectedLibMd5;
    /**
     * Starts as init's argument; loadSo turns it to false after a failed load, so the fallback
     * happens at most once per init.
     */
    private Boolean prefer64Bit;
    /**
     * Every network and file step after the first request runs on this thread.
     */
    private HandlerThread loadThread;

    /**
     * Opens the archive and skips directory entries. It writes the first entry that passes the
     * name check into outputDir and returns true right away, so later entries are never extracted.
     * It returns false if the archive or a stream cannot be opened, a copy fails, or no entry is
     * written.
     */
    private Boolean unzipFile(File zipFile, final String outputDir) {
        MCILog.d(15, "" + zipFile.getAbsolutePath());
        MCILog.d(15, "" + outputDir);

        int BUFF_SIZE = 1024;
        InputStream is;
        OutputStream os;
        ZipFile zipfile;
        try {
            zipfile = new ZipFile(zipFile);
        } catch (IOException e) {
            e.printStackTrace();
            MCILog.d(15, "upZipFile.ZipFile:" + e.getMessage());
            return false;
        }
        for (Enumeration entries = zipfile.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            byte[] buffer = new byte[BUFF_SIZE];
            if (entry.getName().contains("")) {
                File outputFile = new File(outputDir, "");
                // A failed delete is only logged: FileOutputStream truncates an existing file
                // anyway.
                if (outputFile.exists() && !outputFile.delete()) {
                    MCILog.d(15, "delete file fail:" + outputFile.getAbsolutePath());
                }
                try {
                    outputFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    is = new BufferedInputStream(zipfile.getInputStream(entry));
                } catch (IOException e) {
                    MCILog.d(15, "upZipFile.BufferedInputStream:" + e.getMessage());
                    return false;
                }
                try {
                    os = new BufferedOutputStream(new FileOutputStream(outputFile));
                } catch (FileNotFoundException e) {
                    MCILog.d(15, "upZipFile.BufferedOutputStream:" + e.getMessage());
                    return false;
                }
                try {
                    int readLen;
                    // Copies in 1 KB chunks until read returns -1.
                    while ((readLen = is.read(buffer, 0, BUFF_SIZE)) != -1) {
                        os.write(buffer, 0, readLen);
                    }
                } catch (IOException e) {
                    MCILog.d(15, "upZipFile.write:" + e.getMessage());
                    return false;
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        zipfile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                MCILog.d(15, "zip2:" + outputFile.exists() + "" + outputFile.isFile() + "~~~" + outputFile.getAbsolutePath());
                return true;
            }
        }
        // Reached only when no entry was written.
        try {
            zipfile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Joins all lines without separators and uses the default charset. A null stream gives null,
     * and a read error returns the text gathered so far.
     */
    private static String readStream(InputStream is) {
        if (is == null) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException E) {
            E.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException E) {
                E.printStackTrace();
            }
        }

        return builder.toString();
    }

    /**
     * TreeMap iterates in key order, so the query is deterministic; values are not URL-encoded.
     * For example {nonce=123, appkey=k} becomes "appkey=k&nonce=123". A null map gives null.
     */
    private String buildQuery(TreeMap<String, String> params) {
        if (params == null) {
            return null;
        }

        StringBuilder query = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> param = it.next();
            query.append(param.getKey()).append("=").append(param.getValue());
            // '&' goes only between pairs, so there is no trailing separator.
            if (it.hasNext()) {
                query.append("&");
            }
        }

        return query.toString();
    }

    /**
     * Returns null when "zipAddress" is missing or unreadable; the handler then reports code -10
     * for message 2.
     */
    private String getZipUrl(JSONObject jsonObject) {
        if (jsonObject.has("zipAddress")) {
            try {
                return jsonObject.getString("zipAddress");
            } catch (JSONException e) {
                e.printStackTrace();
                MCILog.d(15, "getZipUrl parse url failed!");
            }
        }
        return null;
    }

    /**
     * Runs on the load thread after a download. A hash that differs from expectedLibMd5, or a
     * missing expected hash, deletes the zip and reports -9.
     */
    private void prepareLibrary() {
        SharedPreferences prefs = context.getSharedPreferences("com.nortetec.play.so.HandlerNetworkRequest.params", Context.MODE_PRIVATE);
        String zipMd5 = CryptoHelper.hashFile(zipFile, "");
        if (expectedLibMd5 == null || !expectedLibMd5.equals(zipMd5)) {
            zipFile.delete();
            if (null != initListener) {
                initListener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, "errCode：-9, info: md5 mismatch");
            }
            return;
        }
        // Saved before unzipping, so a later check can reuse soFile; loadSo overwrites this value
        // if loading fails.
        prefs.edit().putString("libMD5", zipMd5).apply();
        // Extracts into the directory that holds soFile.
        if (unzipFile(zipFile, soFile.getParent())) {
            loadSo();
        } else {
            if (null != initListener) {
                initListener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, "");
            }
        }
    }

    /**
     * On resultCode 0, resultInfo is taken as the expected hash. If it matches the saved hash and
     * soFile is present, the library loads without a download; otherwise the zip URL and hash are
     * stored and message 2 is posted. A missing or nonzero resultCode reports -12, and a parse
     * error reports -5.
     */
    private void handleCheckResult(String contents) {
        MCILog.d(15, "handercheckLibResult contents: " + contents);
        try {
            JSONObject result = new JSONObject(contents);
            if (result.has("resultCode") && result.getInt("resultCode") == 0) {
                String libMd5 = result.getString("resultInfo");
                SharedPreferences prefs = context.getSharedPreferences("com.nortetec.play.so.HandlerNetworkRequest.params", Context.MODE_PRIVATE);
                // The default is used when no hash has been saved yet.
                String checkMd5 = prefs.getString("libMD5", "");
                MCILog.d(15, "handlerCheckLibResult md5:" + libMd5 + ", libMd5: " + checkMd5);
                if (checkMd5.equals(libMd5) && soFile.exists() && soFile.isFile()) {
                    loadSo();
                } else {
                    // Both fields are set before posting, so the handler thread sees them when it
                    // handles message 2.
                    zipUrl = getZipUrl(result);
                    expectedLibMd5 = libMd5;
                    MessageHelper.sendEmptyMessage(handler, 2);
                }
            } else {
                String errCode = "errCode：-12, info: " + contents;
                if (null != initListener) {
                    initListener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, errCode);
                }
            }
        } catch (JSONException e) {
            String errCode = "errCode：-5, info: " + e.getMessage();
            e.printStackTrace();
            if (null != initListener) {
                initListener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, errCode);
            }
        }
    }

    /**
     * Each pass decrements first: 3→2, 2→1, 1→0, after which the loop exits. That makes three
     * attempts at most. A 200 response hands the body to handleCheckResult and returns. Other
     * codes and exceptions keep the latest errCode, which is reported after the last attempt.
     */
    private void postRequest(String hostUrl, String postContent) {
        String errCode = null;
        int RETRY_TIMES = 3;

        do {
            RETRY_TIMES--;
            MCILog.d(15, "httpRequest hostUrl: " + hostUrl);

            try {
                URL url = new URL(hostUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream outputStream = urlConnection.getOutputStream();
                // The body is the query string from buildQuery, sent as UTF-8.
                outputStream.write(postContent.getBytes("UTF-8"));
                outputStream.flush();
                outputStream.close();
                int code = urlConnection.getResponseCode();
                // HttpURLConnection throws here for error statuses, so those attempts end in the
                // catch with code -4 rather than the status branch.
                InputStream inputStream = urlConnection.getInputStream();
                String contents = readStream(inputStream);
                if (200 == code) {
                    handleCheckResult(contents);
                    return;
                } else {
                    errCode = "errCode：" + code + ", info: " + contents;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errCode = "errCode：-4, info: " + e.getMessage();
            }
        } while (RETRY_TIMES > 0);

        if (null != initListener) {
            initListener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, errCode);
        }
    }

    /**
     * Runs on the caller's thread from init, and on the load thread from loadSo's fallback. A
     * failure building or encrypting the body reports -1 or -2 and sends no request.
     */
    private void requestCheckLib(boolean prefer64Bit) {
        TreeMap<String, String> bodyParams = new TreeMap<>();

        bodyParams.put("appkey", "");
        bodyParams.put("nonce", "123");
        bodyParams.put("", "2");
        bodyParams.put("", "");

        JSONObject bodyInfoObj = new JSONObject();
        try {
            // The flag picks the library variant the server is asked about.
            bodyInfoObj.put("originType", prefer64Bit ? "164" : "132");
            bodyInfoObj.put("sdkVersion", "3.0.9");
        } catch (JSONException e) {
            e.printStackTrace();
            String errCode = "errCode：-1, info: " + e.getMessage();
            if (null != initListener) {
                initListener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, errCode);
            }
            return;
        }

        try {
            CryptoHelper crypto = new CryptoHelper();
            // The JSON body is encrypted to hex and travels as one more query parameter.
            String encryptHex = crypto.encryptToHex(bodyInfoObj.toString());
            bodyParams.put("bodyParams", encryptHex);
        } catch (Exception e) {
            e.printStackTrace();
            String errCode = "errCode：-2, info: " + e.getMessage();
            if (null != initListener) {
                initListener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, errCode);
            }
            return;
        }

        checkParams = buildQuery(bodyParams);
        // The request itself is made on the load thread when message 1 arrives.
        MessageHelper.sendEmptyMessage(handler, 1);
    }

    /**
     * Downloads with a GET and 20-second timeouts. A 200 response replaces the zip, creates
     * missing parent directories, streams the body in 20 KB chunks and then calls prepareLibrary.
     * A non-200 code reports -6, a bad URL -7, and other I/O errors -8.
     */
    private void downloadLib(String hostUrl) {
        String errCode = null;
        InputStream fis = null;
        FileOutputStream fos = null;

        try {
            URL url = new URL(hostUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // 获取响应码 200=成功
            int code = connection.getResponseCode();
            if (200 == code) { // 正常响应
                if (zipFile.exists()) {
                    zipFile.delete();
                }

                File fileDir = zipFile.getParentFile();
                if (null != fileDir && !fileDir.exists()) {
                    fileDir.mkdirs();
                }
                fos = new FileOutputStream(zipFile);
                fis = connection.getInputStream();
                byte[] buffer = new byte[20480];
                while (true) {
                    int bytesRead = fis.read(buffer, 0, buffer.length);
                    if (bytesRead == -1)
                        break;
                    fos.write(buffer, 0, bytesRead);
                }
                // The return skips the error callback below; the finally block still closes both
                // streams.
                prepareLibrary();
                return;
            } else { // 失败
                errCode = "errCode：-6, info: download error, responseCode: " + code;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errCode = "errCode：-7, info: " + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            errCode = "errCode：-8, info: " + e.getMessage();
        } finally {
            if (null != fis)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (null != fos)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // Reached only after a non-200 code or an exception.
        if (null != initListener) {
            initListener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, errCode);
        }
    }

    /**
     * Any Throwable from System.load deletes both files. If the 64-bit variant was preferred, the
     * code waits 200 ms, switches the flag to false and restarts the check. Otherwise it reports
     * -11. On success libLoaded is set and the listener gets code 0.
     */
    private void loadSo() {
        MCILog.d(15, "");
        // 加载
        try {
            System.load(soFile.getAbsolutePath());
        } catch (Throwable e) {
            e.printStackTrace();
            soFile.delete();
            zipFile.delete();
            MCILog.d(15, "" + prefer64Bit);
            if (prefer64Bit) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                prefer64Bit = false;
                MCILog.d(15, "reload 32bit so");
                requestCheckLib(prefer64Bit);
                return;
            }

            String errCode = "errCode：-11, info: " + e.getMessage();
            SharedPreferences prefs = context.getSharedPreferences("com.nortetec.play.so.HandlerNetworkRequest.params", Context.MODE_PRIVATE);
            // Replaces the saved hash, so the next check does not pass the saved-hash test.
            prefs.edit().putString("libMD5", "error md5").apply();
            if (null != initListener) {
                initListener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, errCode);
            }
            return;
        }

        MCILog.d(15, "init play start");
        libLoaded = true;
        if (null != initListener) {
            initListener.initCallBack(0, "");
        }
    }

    /**
     * Returns early with success if the library is already loaded, or with -3 if hostUrl is empty.
     * Results arrive through initListener, mostly from the load thread. Each call that gets past
     * these checks starts a new HandlerThread.
     */
    public void init(String hostUrl, String playToken, String identification, boolean prefer64Bit, Context context, PlayInitListener initListener){
        if (libLoaded) {
            MCILog.d(15, "checkLib so is loaded");
            if (null != initListener) {
                initListener.initCallBack(0, "Already initialized!");
            }
            return;
        }

        if (TextUtils.isEmpty(hostUrl)) {
            if(null != initListener){
                initListener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED,"errCode：-3, info: hostUrl is null");
            }
            return;
        }

        this.context = context;
        this.prefer64Bit = prefer64Bit;
        // playToken and identification are appended to the URL without encoding.
        this.checkUrl = hostUrl + "/command/control/checkControlSo.html?dc=" + playToken + ""+identification;
        this.initListener = initListener;
        this.zipFile = new File(this.context.getDir("", Context.MODE_PRIVATE).getAbsoluteFile(), "");
        this.soFile = new File(this.context.getDir("", Context.MODE_PRIVATE).getAbsoluteFile(), "");
        this.loadThread = new HandlerThread("load so thread");
        this.loadThread.start();
        // The Handler is bound to loadThread's looper, so message 1 (check request) and message 2
        // (download) run off the caller's thread.
        this.handler = new Handler(this.loadThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        postRequest(checkUrl, checkParams);
                        break;
                    case 2:
                        // zipUrl is null when the check response had no readable zip address.
                        if(!TextUtils.isEmpty(zipUrl)){
                            downloadLib(zipUrl);
                        }else{
                            if(null != NativeLibLoader.this.initListener){
                                NativeLibLoader.this.initListener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED,"errCode：-10, info: mDlUrl is null");
                            }
                        }
                        break;
                }
            }
        };

        requestCheckLib(this.prefer64Bit);
    }

    /**
     * Drops pending messages and quits the looper; a message already running finishes. Clearing
     * initListener makes callbacks checked after this point be skipped. Because libLoaded is
     * static, it keeps its value.
     */
    public void release() {
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (null != loadThread) {
            loadThread.quit();
            loadThread = null;
        }
        initListener = null;
    }
}
