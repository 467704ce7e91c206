/*
 * Uploads a local file, normally an APK, to object storage through presigned URLs and then
 * registers it with the app's own server. start resolves the user id, then asks the server for an
 * upload certificate keyed by name, MD5 and size. Depending on the answer it reports an existing
 * copy, sends the file in one request, or splits it into 20 MiB parts sent at most three at a
 * time. Parts share eTagMap, the slot counter and the lock; when every part is Done their eTags
 * are merged in part order. The APK's details and icon are then posted and the outcome goes to
 * resultListener.
 */
package io.dcloud.uniplugin.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;

import io.dcloud.uniplugin.TestModule;
import io.dcloud.uniplugin.entity.FileUploadResult;
import io.dcloud.uniplugin.entity.FileUploadSelfServerResult;
import io.dcloud.uniplugin.entity.MinioTokenResult;
import io.dcloud.uniplugin.entity.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadMinioTask {
    private static final String TAG = "UploadTask";
    // 分片大小，除最后一个片段外，其它片段大小相同
    private final int CHUNK_SIZE = 20 * 1024 * 1024;// 20 m;
    private final File file;
    private final boolean uploadVDisk;
    private final OnProgressListener progressListener;
    private final OnResultListener<FileUploadResult> resultListener;

    /**
     * Per-part state keyed part_1, part_2, and so on (see buildPartKey), so part index i lives
     * under key i+1; scans walk the keys by index to keep part order.
     */
    private Map<String, ETagInfo> eTagMap = new ConcurrentHashMap<>();
    /**
     * Number of part slots claimed; checkPartTask claims one by compare-and-set and each part that
     * finishes returns one.
     */
    private AtomicInteger uploadTaskNum = new AtomicInteger(0);
    /**
     * Upper bound on parts in flight at once.
     */
    private int uploadTaskLimit = 3;
    /**
     * Lets only one caller start the merge; it is reset when the merge request answers.
     */
    private AtomicBoolean isMerge = new AtomicBoolean(false);
    /**
     * Set by the first failed part; no part starts and no merge follows after it.
     */
    private AtomicBoolean isFailed = new AtomicBoolean(false);
    /**
     * Serialises the scans of eTagMap in checkPartTask and postProgress; the per-part fields
     * themselves are written without it.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Filled with the final file URL and name along the way and handed to callbackSuccess.
     */
    private FileUploadResult resultData = new FileUploadResult();
    private String userId;
    private String appName;
    private String appMD5;
    private String iconPath;

    public UploadMinioTask(File file, boolean uploadVDisk, OnProgressListener progressListener, OnResultListener<FileUploadResult> resultListener) {
        this.file = file;
        this.uploadVDisk = uploadVDisk;
        this.progressListener = progressListener;
        this.resultListener = resultListener;
    }

    public void start() {
        getUserInfo();
    }

    private void getUserInfo() {
        // A user id cached in TestModule skips the network lookup; a fetched id is cached there
        // for later tasks.
        if (!TextUtils.isEmpty(TestModule.userId)) {
            userId = TestModule.userId;
            getUploadToken();
        } else {
            InterfaceFactory.getUserInfo(new OnResultListener<UserInfo>() {
                @Override
                public void onResult(boolean isSuccess, String msg, UserInfo data) {
                    Log.d(TAG, "getUserInfo onResult  :" + data);
                    if (isSuccess) {
                        userId = String.valueOf(data.getId());
                        TestModule.userId = userId;
                        getUploadToken();
                    } else {
                        callbackFail("用户信息获取失败，请稍后再试[" + msg + "]");
                    }
                }
            });
        }
    }

    private void getUploadToken() {
        AppUtils.AppInfo appInfo = null;
        // A file that is not a readable APK only logs here; appInfo stays null and the plain file
        // name is used.
        try {
            appInfo = AppUtils.getApkInfo(file);
        } catch (Exception e) {
            Log.d(TAG, "getApkInfo --------------- error :" + e.getLocalizedMessage());
        }
        appName = file.getName();
        if (appInfo != null) {
            // E.g. package com.a.b, version 1.2, code 12 gives com.a.b_1.2_12.apk.
            appName = appInfo.getPackageName() + "_" + appInfo.getVersionName() + "_" + appInfo.getVersionCode() + ".apk";
        }
        appMD5 = FileUtils.getFileMD5ToString(file).toLowerCase();
        // Size in whole KiB, truncated: a 1536-byte file is sent as 1.
        long length = FileUtils.getFileLength(file.getAbsolutePath()) / 1024;
        InterfaceFactory.getMinioUploadToken(length, appName, appMD5, new OnResultListener<MinioTokenResult>() {
            @Override
            public void onResult(boolean isSuccess, String msg, MinioTokenResult data) {
                Log.d(TAG, "getQiNiuUploadToken isSuccess: " + isSuccess + ",msg :" + msg + ",data :" + data);
                if (isSuccess && data != null) {
                    // A certificate with a URL or an upload id means the file still has to be
                    // sent; otherwise an appInfo in the answer means the server already holds this
                    // file, and its stored name and download URL are returned without uploading.
                    if (data.getCertificate() != null && (!TextUtils.isEmpty(data.getCertificate().getUrl()) || !TextUtils.isEmpty(data.getCertificate().getUploadId()))) {
                        uploadFile(data.getCertificate());
                    } else if (data.getAppInfo() != null) {// 服务器已有文件
                        resultData.setFileName(data.getAppInfo().getName());
                        resultData.setFileUrl(data.getAppInfo().getDownUrl());
                        callbackSuccess(resultData);
                    } else {
                        callbackFail("文件上传失败，请稍后重试[上传凭证获取失败, 无App信息和上传信息]");
                    }
                } else {
                    callbackFail(TextUtils.isEmpty(msg) ? "文件上传失败，请稍后重试[上传凭证获取失败]" : msg);
                }
            }
        });
    }

    private void uploadFile(MinioTokenResult.Certificate data) {
        //是否分片上传
        if (TextUtils.isEmpty(data.getUploadId()) || data.getParts() == null || data.getParts().isEmpty()) {// 不需要分片(小文件直接上传)
            uploadSingleFile(data);
        } else {// 需要分片上传
            // Every part starts as Waiting, so the scans in checkPartTask see the full list before
            // any part is started.
            eTagMap.clear();
            List<MinioTokenResult.Part> parts = data.getParts();
            for (int i = 0; i < parts.size(); i++) {
                ETagInfo eTagInfo = new ETagInfo(i, "", TaskStatus.Waiting);
                eTagMap.put(buildPartKey(i), eTagInfo);
            }
            // One call per part, but each call starts at most one Waiting part and returns at the
            // limit; later parts start as earlier ones finish. E.g. with 5 parts and none finished
            // yet, calls 1 to 3 start parts 0 to 2 and calls 4 and 5 return at once.
            for (int i = 0; i < parts.size(); i++) {
                checkPartTask(data);
            }
        }
    }

    private String buildPartKey(int i) {
        // One-based: index 0 maps to part_1.
        return "part_" + (i + 1);
    }

    private void uploadSingleFile(MinioTokenResult.Certificate data) {
        String url = data.getUrl();
        long fileLength = FileUtils.getFileLength(file.getAbsolutePath());
        // The whole file is read into memory in one array.
        byte[] bytes = ByteUtils.readFileData(file, (int) fileLength, 0);
        Map<String, String> headers = new HashMap<>();
        headers.put("content-md5", MD5Utils.calculateMinioMD5(bytes));
        headers.put("content-type", "application/octet-stream");
        InterfaceFactory.uploadMinioBytes(url, headers, bytes, new OnProgressListener() {
            @Override
            public void onProgress(int progress) {
                Log.d(TAG, " -------------- onProgress: " + progress);
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            }
        }, new OnResultListener<String>() {
            @Override
            public void onResult(boolean isSuccess, String msg, String data) {
                Log.d(TAG, "uploadMinioBytes isSuccess: " + isSuccess + ",msg :" + msg + ",data :" + data);
                if (isSuccess && data != null) {
                    // The stored URL drops the query string, e.g. a/b.apk?sig=1 becomes a/b.apk;
                    // without a '?' the URL is kept whole.
                    int indexOf = url.indexOf("?");
                    if (indexOf != -1) {
                        resultData.setFileUrl(url.substring(0, indexOf));
                    } else {
                        resultData.setFileUrl(url);
                    }
                    resultData.setFileName(appName);
                    uploadAppInfo();
                } else {
                    callbackFail(TextUtils.isEmpty(msg) ? "文件上传失败，请稍后重试[上传失败]" : msg);
                }
            }
        });
    }

    private void uploadPartFile(ETagInfo eTagInfo, MinioTokenResult.Certificate certificate) {
        // Skips an entry another call already moved to Uploading, so the same part is not sent
        // twice from here.
        if (eTagInfo.taskStatus == TaskStatus.Uploading) return;
        eTagInfo.taskStatus = TaskStatus.Uploading;
        int partIdx = eTagInfo.partIdx;
        long fileLength = FileUtils.getFileLength(file.getAbsolutePath());
        // Byte range of the part: e.g. a 50 MiB file in 3 parts gives part 0 at 0 to 20 MiB, part
        // 1 at 20 to 40 MiB, and part 2, the last, from 40 MiB to the file end, 10 MiB.
        long start = (long) partIdx * CHUNK_SIZE;
        long end = partIdx == (certificate.getParts().size() - 1) ? fileLength : start + CHUNK_SIZE;
        int size = (int) (end - start);
        byte[] bytes = ByteUtils.readFileData(file, size, (int) start);
        Map<String, String> headers = new HashMap<>();
        headers.put("content-md5", MD5Utils.calculateMinioMD5(bytes));
        headers.put("content-type", "application/octet-stream");
        // Each part is sent to its own presigned URL, taken from the certificate at the same
        // index.
        String url = certificate.getParts().get(partIdx).getUrl();
        InterfaceFactory.uploadMinioBytes(url, headers, bytes, new OnProgressListener() {
            @Override
            public void onProgress(int progress) {
                // Stores this part's progress and recomputes the overall average.
                eTagInfo.progress = progress;
                postProgress();
            }
        }, new OnResultListener<String>() {
            @Override
            public void onResult(boolean isSuccess, String msg, String data) {
                Log.d(TAG, "uploadMinioBytes isSuccess: " + isSuccess + ",msg :" + msg + ",data :" + data);
                // The part is marked Done and its slot released whatever the outcome. Only a
                // successful part goes on to start the next one; the first failure ends the upload.
                eTagInfo.taskStatus = TaskStatus.Done;
                uploadTaskNum.decrementAndGet();
                if (isSuccess && data != null) {
                    // The response body is kept as this part's eTag for the merge.
                    eTagInfo.eTag = data;
                    // The freed slot lets the next Waiting part start or, once every part is Done,
                    // triggers the merge.
                    checkPartTask(certificate);
                } else if (isFailed.compareAndSet(false, true)) {
                    callbackFail(TextUtils.isEmpty(msg) ? "文件上传失败，请稍后重试[上传失败]" : msg);
                }
            }
        });
    }

    /**
     * Overall progress is the integer mean of the per-part values, e.g. parts at 100, 50 and 0
     * give 150 / 3 = 50; each part has equal weight whatever its size, so a short last part counts
     * as much as a full one.
     */
    private void postProgress() {
        if (progressListener != null) {
            lock.lock();
            try {
                int size = eTagMap.keySet().size();
                int allProgress = 0;
                for (int i = 0; i < size; i++) {
                    String partKey = buildPartKey(i);
                    ETagInfo eTagInfo = eTagMap.get(partKey);
                    allProgress += eTagInfo.progress;
                }
                int progress = allProgress / size;
                Log.d(TAG, " -------------- onProgress: " + progress);
                progressListener.onProgress(progress);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Starts the first Waiting part in index order, or merges when no part is Waiting or
     * Uploading. The slot count is read first and claimed by compare-and-set only after the scan;
     * if another thread changed the count in between, the call retries while below the limit
     * instead of going past it.
     */
    private void checkPartTask(MinioTokenResult.Certificate certificate) {
        int currentTaskNum = uploadTaskNum.get();
        // Nothing new starts at the limit or after a failure.
        if (currentTaskNum >= uploadTaskLimit || isFailed.get()) return;
        boolean canStart = false;
        boolean canMerge = true;
        ETagInfo canStartTask = null;
        lock.lock();
        try {
            Set<String> keys = eTagMap.keySet();
            for (int i = 0; i < keys.size(); i++) {
                String partKey = buildPartKey(i);
                ETagInfo eTagInfo = eTagMap.get(partKey);
                // Done parts are passed over; any Waiting or Uploading part rules out the merge,
                // and the scan stops at the first Waiting one.
                if (eTagInfo != null && (eTagInfo.taskStatus == TaskStatus.Waiting || eTagInfo.taskStatus == TaskStatus.Uploading)) {
                    if (eTagInfo.taskStatus == TaskStatus.Waiting) {
                        canStartTask = eTagInfo;
                        canStart = true;
                        canMerge = false;
                        break;
                    }
                    canMerge = false;
                }
            }
        } finally {
            lock.unlock();
        }
        if (uploadTaskNum.compareAndSet(currentTaskNum, currentTaskNum + 1)) {
            if (canMerge) {
                // Only the first caller that sees all parts Done starts the merge.
                if (isMerge.compareAndSet(false, true)) {
                    List<String> eTags = new ArrayList<>();
                    Set<String> keys = eTagMap.keySet();
                    // eTags are listed in part order, part_1 first.
                    for (int i = 0; i < keys.size(); i++) {
                        String partKey = buildPartKey(i);
                        ETagInfo eTagInfo = eTagMap.get(partKey);
                        eTags.add(eTagInfo.eTag);
                    }
                    startMergeFile(certificate, eTags);
                }
            } else if (canStart) {
                uploadPartFile(canStartTask, certificate);
            }
        } else if (uploadTaskNum.get() < uploadTaskLimit) {
            checkPartTask(certificate);
        }
    }

    private void startMergeFile(MinioTokenResult.Certificate certificate, List<String> eTags) {
        Log.d(TAG, "startMergeFile certificate: " + certificate + " ,eTags :" + eTags);
        // The merge URL is the first part's URL cut at the first '&'; everything after it is
        // dropped.
        String[] split = certificate.getParts().get(0).getUrl().split("&");
        InterfaceFactory.completeMinioUpload(split[0], eTags, new OnResultListener<String>() {
            @Override
            public void onResult(boolean isSuccess, String msg, String data) {
                Log.d(TAG, "startMergeFile completeMinioUpload isSuccess: " + isSuccess + " ,data : " + data);
                isMerge.set(false);
                if (isSuccess) {
                    String value = findLocation(data);
                    Log.d(TAG, "startMergeFile completeMinioUpload success location : " + value);
                    resultData.setFileUrl(value);
                    resultData.setFileName(appName);
                    uploadAppInfo();
                } else {
                    callbackFail(TextUtils.isEmpty(msg) ? "文件上传失败，请稍后重试[上传合并失败]" : msg);
                }
            }
        });
    }

    /**
     * Returns the text of the first Location element in the merge response, or an empty string if
     * there is none; the match is non-greedy and does not cross line breaks.
     */
    private String findLocation(String xml) {
        Pattern pattern = Pattern.compile("<Location>(.*?)</Location>");
        Matcher matcher = pattern.matcher(xml);
        String value = "";
        if (matcher.find()) {
            value = matcher.group(1);
        }
        return value;
    }

    /**
     * Unlike the token step, a file that is not an APK fails here. The icon is written to app_icon
     * under this app's external data folder, replacing an earlier copy; a failure there is only
     * printed, and the server call still goes ahead.
     */
    private void uploadAppInfo() {
        //此处可以拿到包名等等信息.
        AppUtils.AppInfo appInfo = AppUtils.getApkInfo(file);
        if (appInfo != null) {
            String packageName = appInfo.getPackageName();
            try {
                String iconName = "icon_" + packageName.replace(".", "_") + ".png";
                String appPackageDir = Environment.getExternalStorageDirectory() + "/Android/data/" + AppUtils.getAppPackageName() + "/" + "app_icon";
                // iconPath is set before the bitmap is saved, so it is non-empty even if saving
                // then fails, and tryUploadAppIcon will still try to send it.
                iconPath = appPackageDir + "/" + iconName;
                if (FileUtils.isFileExists(iconPath)) {
                    FileUtils.delete(iconPath);
                }
                Bitmap icon = BitmapUtils.getIconBitmap(appInfo.getIcon());
                BitmapUtils.saveImage(icon, iconPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Registers the uploaded file URL and the APK details with the app's server; the id it
            // returns ties the icon to that record.
            InterfaceFactory.uploadSelfServerFile(null, resultData.getFileUrl(), appInfo, uploadVDisk, appMD5, progressListener, new OnResultListener<FileUploadSelfServerResult>() {
                @Override
                public void onResult(boolean isSuccess, String msg, FileUploadSelfServerResult data) {
                    Log.d(TAG, "uploadFile isSuccess: " + isSuccess + ",msg :" + msg + ",data :" + data);
                    if (isSuccess && data != null) {
                        tryUploadAppIcon(data.getId());
                    } else {
                        callbackFail(TextUtils.isEmpty(msg) ? "文件上传失败，请稍后重试[上传失败]" : msg);
                    }
                }
            });
        } else {
            callbackFail("文件上传失败，未获取到APK信息");
        }
    }

    /**
     * Success is reported once the icon call answers, whatever its outcome; with no icon path it
     * is reported at once.
     */
    private void tryUploadAppIcon(String appId) {
        if (TextUtils.isEmpty(iconPath)) {
            callbackSuccess(resultData);
        } else {
            InterfaceFactory.uploadQiNiuAppIcon(appId, appMD5, new File(iconPath), new OnResultListener<FileUploadResult>() {
                @Override
                public void onResult(boolean isSuccess, String msg, FileUploadResult data) {
                    callbackSuccess(resultData);
                }
            });
        }
    }

    private void callbackFail(String errorMsg) {
        if (resultListener != null) {
            resultListener.onResult(false, errorMsg, null);
        }
    }

    /**
     * Success always carries an empty message.
     */
    private void callbackSuccess(FileUploadResult data) {
        if (resultListener != null) {
            resultListener.onResult(true, "", data);
        }
    }

    /**
     * State of one part: its zero-based index, last reported progress, the eTag returned by its
     * upload (empty until then) and its status.
     */
    public static class ETagInfo {
        private int partIdx;
        public int progress;
        public String eTag;
        public TaskStatus taskStatus;

        public ETagInfo(int partIdx, String eTag, TaskStatus taskStatus) {
            this.partIdx = partIdx;
            this.eTag = eTag;
            this.taskStatus = taskStatus;
        }

        @Override
        public String toString() {
            return "ETagInfo{" +
                    "partIdx=" + partIdx +
                    ", eTag='" + eTag + '\'' +
                    ", taskStatus=" + taskStatus +
                    '}';
        }
    }

    /**
     * Lifecycle of a part: Waiting, then Uploading, then Done once its upload answers, on success
     * or failure.
     */
    public enum TaskStatus {
        Waiting,
        Uploading,
        Done,
    }
}
