/*
 * Uploads an APK file through a chain of asynchronous steps. First a user id is resolved, from the
 * shared TestModule.userId cache or from the network. Then uploadFile reads the APK's info, saves
 * its icon to external storage, computes the file's MD5 and uploads the file. Finally
 * tryUploadAppIcon builds the result from the returned URL and uploads the icon before reporting
 * success. The fields userId and iconPath carry state from one step to the next. Each failure path
 * ends in callbackFail, so resultListener gets a single outcome from whichever branch runs.
 */
package io.dcloud.uniplugin.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;

import io.dcloud.uniplugin.TestModule;
import io.dcloud.uniplugin.entity.FileUploadResult;
import io.dcloud.uniplugin.entity.FileUploadSelfServerResult;
import io.dcloud.uniplugin.entity.UserInfo;

import java.io.File;
import java.net.URLDecoder;

public class UploadTask {
    private final File file;
    private final boolean uploadVDisk;
    private final OnProgressListener progressListener;
    private final OnResultListener<FileUploadResult> resultListener;

    private String userId; // 用户id
    private String iconPath; // app icon 本地保存路径

    public UploadTask(File file, boolean uploadVDisk, OnProgressListener progressListener, OnResultListener<FileUploadResult> resultListener) {
        this.file = file;
        this.uploadVDisk = uploadVDisk;
        this.progressListener = progressListener;
        this.resultListener = resultListener;
    }

    /**
     * Returns at once; the outcome arrives later through resultListener.
     */
    public void start() {
        getUserInfo();
    }

    // 获取用户信息
    private void getUserInfo() {
        // A cached id skips the user-info request; a successful fetch fills the same cache, so
        // later tasks also skip it.
        if (!TextUtils.isEmpty(TestModule.userId)) {
            userId = TestModule.userId;
            uploadFile();
        } else {
            InterfaceFactory.getUserInfo(new OnResultListener<UserInfo>() {
                @Override
                public void onResult(boolean isSuccess, String msg, UserInfo data) {
                    Log.d("UploadTask", "getUserInfo onResult  :" + data );
                    if (isSuccess) {
                        userId = String.valueOf(data.getId());
                        TestModule.userId = userId;
                        uploadFile();
                    } else {
                        callbackFail("用户信息获取失败，请稍后再试[" + msg + "]");
                    }
                }
            });
        }
    }

    // 开始上传文件
    private void uploadFile() {
        // getApkInfo gives null when the file cannot be read as an APK, which ends the task in the
        // else branch below.
        AppUtils.AppInfo apkInfo = AppUtils.getApkInfo(file);
        if (apkInfo != null) {
            // Failures while saving the icon are only logged, so the file upload still goes ahead.
            try {
                // 保存app_icon
                String iconName = "icon_" + apkInfo.getPackageName().replace(".", "_") + ".png";
                iconPath = Environment.getExternalStorageDirectory() + "/Android/data/" + AppUtils.getAppPackageName() + "/app_icon/" + iconName;
                // Any icon left from an earlier upload of the same package is removed before the
                // new one is written.
                if (FileUtils.isFileExists(iconPath)) {
                    FileUtils.delete(iconPath);
                }
                BitmapUtils.saveImage(BitmapUtils.getIconBitmap(apkInfo.getIcon()), iconPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same lowercase MD5 is sent with the file upload and later with the icon upload.
            final String md5 = FileUtils.getFileMD5ToString(file).toLowerCase();
            InterfaceFactory.uploadSelfServerFile(file, null, apkInfo, uploadVDisk, md5, progressListener, new OnResultListener<FileUploadSelfServerResult>() {
                @Override
                public void onResult(boolean isSuccess, String msg, FileUploadSelfServerResult data) {
                    Log.d("UploadTask", "uploadFile isSuccess: " + isSuccess + ",msg :" + msg + ",data :" + data);
                    // A success flag with null data is treated as a failure; an empty server
                    // message is replaced by a generic one.
                    if (isSuccess && data != null) {
                        tryUploadAppIcon(data, md5);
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
     * Decodes the returned file URL, builds the FileUploadResult, then uploads the icon saved
     * earlier and reports success.
     */
    private void tryUploadAppIcon(FileUploadSelfServerResult data, String md5) {
        String fileUrl;
        try {
            // If decoding throws, for example on a malformed percent sequence, the raw URL from
            // the server is used.
            fileUrl = URLDecoder.decode(data.getFileUrl(), "UTF-8");
        } catch (Exception e) {
            fileUrl = data.getFileUrl();
            e.printStackTrace();
        }
        final FileUploadResult resultData = new FileUploadResult();
        resultData.setFileUrl(fileUrl);
        resultData.setFileName(file.getName());

        // iconPath is still empty only if the icon block threw before assigning it; success is
        // then reported without an icon upload.
        if (TextUtils.isEmpty(iconPath)) {
            callbackSuccess(resultData);
            return;
        }
        // The icon upload runs on a new thread, and its own result is ignored: success is reported
        // whether or not the icon upload worked.
        new Thread() {
            @Override
            public void run() {
                InterfaceFactory.uploadSelfServerAppIcon("", md5, new File(iconPath), new OnResultListener<FileUploadSelfServerResult>() {
                    @Override
                    public void onResult(boolean isSuccess, String msg, FileUploadSelfServerResult data) {
                        callbackSuccess(resultData);
                    }
                });
            }
        }.start();
    }

    /**
     * With no listener set, the outcome is dropped.
     */
    private void callbackFail(String error) {
        if (resultListener != null) {
            resultListener.onResult(false, error, null);
        }
    }

    private void callbackSuccess(FileUploadResult filUploadResult) {
        if (resultListener != null) {
            resultListener.onResult(true, "", filUploadResult);
        }
    }
}
