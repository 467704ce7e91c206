/*
 * Wraps one lazily created Qiniu UploadManager configured for HTTPS, concurrent resumable upload
 * with three tasks, 90-second timeouts and automatic zone choice. uploadFile sends a file with the
 * caller's token and attaches user, MD5 and optional app details as upload parameters. It forwards
 * progress and the final result to the main thread through a shared handler. No object key is
 * given and the cancellation signal always answers false, so a started upload runs until it
 * completes or fails.
 */
package io.dcloud.uniplugin.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.qiniu.android.common.AutoZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 七牛云 上传
 */
public class QiNiuUploadManager {
    private static QiNiuUploadManager mInstance;
    private UploadManager mUploadManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private QiNiuUploadManager() {
        Configuration configuration = new Configuration.Builder()
                .connectTimeout(90)// 90秒
                .useHttps(true)
                .useConcurrentResumeUpload(true)
                .concurrentTaskCount(3)
                .responseTimeout(90)// 90秒
                // 自动选择上传区域
                .zone(new AutoZone())
                .build();
        mUploadManager = new UploadManager(configuration);

    }

    public static QiNiuUploadManager getInstance() {
        if (mInstance == null) {
            mInstance = new QiNiuUploadManager();
        }
        return mInstance;
    }

    public void uploadFile(String token, final File file, AppUtils.AppInfo mAppInfo, boolean uploadVDisk, final String userId, final String fileMD5, final OnProgressListener progressListener, final OnResultListener<JSONObject> resultListener){
        Log.d("QiNiuUploadManager","uploadFile uploadVDisk:" + uploadVDisk + ",userId : "+ userId + ",md5 : " + fileMD5 + ",file :" + file);
        Map<String,String> params = new HashMap<>();
        params.put("x:is_appstore","1");
        params.put("x:user_id",userId);
        params.put("x:md5",fileMD5);

        // App fields are added only when mAppInfo is given; the version code is sent as a string.
        if (mAppInfo != null){
            params.put("x:name",mAppInfo.getName());
            params.put("x:package",mAppInfo.getPackageName());
            params.put("x:version_name",mAppInfo.getVersionName());
            params.put("x:version_code", String.valueOf(mAppInfo.getVersionCode()));
        }
        Log.d("QiNiuUploadManager","uploadFile params: " + params);

        mUploadManager.put(file, null, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                Log.d("QiNiuUploadManager","uploadFile UpCompletionHandler key: " + key + ",info :" + info + ",response :" + response);
                if (resultListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // success comes from info.isOK(), msg is the SDK's error text and data
                            // is the server's JSON response.
                            resultListener.onResult(info.isOK(), info.error, response);
                        }
                    });
                }
            }
        }, new UploadOptions(params, "", false, new UpProgressHandler() {
            // Each call creates a new handler, so this state belongs to one upload; starting at -1
            // lets the first value, even 0, through.
            private int preProgress = -1;

            @Override
            public void progress(String key, double percent) {
                // Truncates the 0..1 fraction to a whole percent and drops repeats; for example,
                // 0.123 and 0.129 both give 12, so only the first is posted.
                final int progress = (int) (percent * 100);
                if (progress == preProgress) return;
                preProgress = progress;

                // Logs only at multiples of 5, so at most 21 times from 0 to 100.
                if (progress % 5 == 0){
                    Log.d("QiNiuUploadManager","uploadFile UpProgressHandler progress key: " + key + ",percent :" + percent );
                }

                if (progressListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressListener.onProgress(progress);
                        }
                    });
                }
            }
        }, new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                return false;
            }
        }));
    }
}
