/*
 * Uploads a local file with a QiNiu upload token and reports its download URL. start resolves the
 * user id, which is cached in TestModule, then fetches the token and saves the APK icon when the
 * file is an APK. The file MD5 is computed on an IO thread, and everything is handed to
 * QiNiuUploadManager. A reply with code 1 and a data object yields the result, after which the
 * saved icon, if any, is sent before success is reported; any other reply fails.
 */
package io.dcloud.uniplugin.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ThreadUtils;

import io.dcloud.uniplugin.TestModule;
import io.dcloud.uniplugin.entity.FileUploadResult;

import java.io.File;

import org.json.JSONObject;

public class UploadQiNiuTask {
    private static final String TAG = "UploadTask";

    private final File file;
    private final boolean uploadVDisk;
    private final OnProgressListener progressListener;
    private final OnResultListener<FileUploadResult> resultListener;
    private String userId;
    private String iconPath;

    public UploadQiNiuTask(File file, boolean uploadVDisk, OnProgressListener progressListener, OnResultListener<FileUploadResult> resultListener) {
        this.file = file;
        this.uploadVDisk = uploadVDisk;
        this.progressListener = progressListener;
        this.resultListener = resultListener;
    }

    public void start() {
        getUserInfo();
    }

    private void getUserInfo() {
        // A cached id skips the lookup; a fetched one is cached in TestModule for later tasks.
        if (!TextUtils.isEmpty(TestModule.userId)) {
            userId = TestModule.userId;
            getUploadToken();
        } else {
            InterfaceFactory.getUserInfo((isSuccess, msg, info) -> {
                Log.d(TAG, "getUserInfo onResult  :" + info);
                if (isSuccess) {
                    userId = String.valueOf(info.getId());
                    TestModule.userId = userId;
                    getUploadToken();
                } else {
                    callbackFail("用户信息获取失败，请稍后再试[" + msg + "]");
                }
            });
        }
    }

    private void getUploadToken() {
        InterfaceFactory.getQiNiuUploadToken((isSuccess, msg, data) -> {
            Log.d(TAG, "getQiNiuUploadToken isSuccess: " + isSuccess + ",msg :" + msg + ",data :" + data);
            // A missing or empty token counts as failure.
            if (isSuccess && data != null && !TextUtils.isEmpty(data.getUpToken())) {
                uploadFile(data.getUpToken());
            } else {
                callbackFail(TextUtils.isEmpty(msg) ? "文件上传失败，请稍后重试[上传凭证获取失败]" : msg);
            }
        });
    }

    private void uploadFile(String upToken) {
        //此处可以拿到包名等等信息.
        AppUtils.AppInfo appInfo = AppUtils.getApkInfo(file);
        // A non-APK file is still uploaded, with null appInfo and no icon; iconPath then stays
        // null.
        if (appInfo != null) {
            String packageName = appInfo.getPackageName();
            try {
                String iconName = "icon_" + packageName.replace(".", "_") + ".png";
                String appPackageDir = Environment.getExternalStorageDirectory() + "/Android/data/" + AppUtils.getAppPackageName() + "/" + "app_icon";
                // The path is set before the save, so a failed save still leaves it non-empty and
                // the icon upload is still tried.
                iconPath = appPackageDir + "/" + iconName;
                if (FileUtils.isFileExists(iconPath)) {
                    FileUtils.delete(iconPath);
                }
                Bitmap icon = BitmapUtils.getIconBitmap(appInfo.getIcon());
                BitmapUtils.saveImage(icon, iconPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The MD5 of the whole file is computed off the calling thread; the upload starts from
        // onSuccess with its lowercase hex.
        ThreadUtils.executeByIo(new ThreadUtils.SimpleTask<String>() {
            @Override
            public String doInBackground() throws Throwable {
                return FileUtils.getFileMD5ToString(file).toLowerCase();
            }

            @Override
            public void onSuccess(String appMD5) {
                QiNiuUploadManager.getInstance().uploadFile(upToken, file, appInfo, uploadVDisk, userId, appMD5, progressListener, (isSuccess, msg, data) -> {
                    Log.d(TAG, "uploadFile isSuccess: " + isSuccess + ",msg :" + msg + ",data :" + data);
                    if (isSuccess && data != null) {
                        int code = data.optInt("code", -1);
                        // Only code 1 with a data object counts as success; a missing code reads
                        // as -1, and the server's msg goes into the failure text.
                        if (code == 1) {
                            JSONObject jsonObject = data.optJSONObject("data");
                            if (jsonObject != null) {
                                tryUploadAppIcon(jsonObject);
                                return;
                            }
                        }
                        callbackFail("文件上传失败，请稍后重试[" + data.optString("msg", "") + "]");
                    } else {
                        callbackFail(TextUtils.isEmpty(msg) ? "文件上传失败，请稍后重试[上传失败]" : msg);
                    }
                });
            }
        });
    }

    /**
     * The result uses down_url from the reply, empty if absent, and the local file name rather
     * than an APK-derived one.
     */
    private void tryUploadAppIcon(JSONObject data) {
        String fileUrl = data.optString("down_url", "");
        FileUploadResult resultData = new FileUploadResult();
        resultData.setFileUrl(fileUrl);
        resultData.setFileName(file.getName());
        if (TextUtils.isEmpty(iconPath)) {
            callbackSuccess(resultData);
        } else {
            String appId = data.optString("id", "");
            // The icon upload runs on a new thread that computes the MD5 again; success is
            // reported when that call answers, whatever its outcome.
            new Thread(() -> {
                String appMD5 = FileUtils.getFileMD5ToString(file).toLowerCase();
                InterfaceFactory.uploadQiNiuAppIcon(appId, appMD5, new File(iconPath), (isSuccess, msg, json) -> callbackSuccess(resultData));
            }).start();
        }
    }

    private void callbackFail(String errorMsg) {
        if (resultListener != null) {
            resultListener.onResult(false, errorMsg, null);
        }
    }

    private void callbackSuccess(FileUploadResult data) {
        if (resultListener != null) {
            resultListener.onResult(true, "", data);
        }
    }
}
