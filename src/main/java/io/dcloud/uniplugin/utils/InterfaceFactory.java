/*
 * Wraps the app's HTTP endpoints as static asynchronous calls. Each public method builds a
 * parameter map or body, asks OKHttpManager for a GET, POST, multipart file or PUT call, and
 * enqueues it. Most replies flow through parseResponse, which checks the JSON "code" field and
 * then hands the body to a per-endpoint OnParser, usually Gson with a TypeToken. Results and
 * failures are posted to the main thread through one shared Handler, so listeners run on the UI
 * thread; the result of uploadMinioBytes is the exception. The Minio methods form a sequence that
 * callers drive: fetch a token, PUT each part with uploadMinioBytes while collecting ETags, then
 * send those ETags in order to completeMinioUpload.
 */
package io.dcloud.uniplugin.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.dcloud.uniplugin.entity.AppStoreList;
import io.dcloud.uniplugin.entity.AppStoreResultInfo;
import io.dcloud.uniplugin.entity.BaseResp;
import io.dcloud.uniplugin.entity.CommandResult;
import io.dcloud.uniplugin.entity.DeviceParamResult;
import io.dcloud.uniplugin.entity.DeviceParams;
import io.dcloud.uniplugin.entity.FeedbackParams;
import io.dcloud.uniplugin.entity.FeedbackResult;
import io.dcloud.uniplugin.entity.FileUploadResult;
import io.dcloud.uniplugin.entity.FileUploadSelfServerResult;
import io.dcloud.uniplugin.entity.ImageUploadResult;
import io.dcloud.uniplugin.entity.MinioTokenResult;
import io.dcloud.uniplugin.entity.PadCodeParams;
import io.dcloud.uniplugin.entity.PhoneInfo;
import io.dcloud.uniplugin.entity.PhoneList;
import io.dcloud.uniplugin.entity.QiNiuTokenResult;
import io.dcloud.uniplugin.entity.RestartRemotePlayParams;
import io.dcloud.uniplugin.entity.RestartRemotePlayResult;
import io.dcloud.uniplugin.entity.TaskParams;
import io.dcloud.uniplugin.entity.TaskParamsResult;
import io.dcloud.uniplugin.entity.UserInfo;
import io.dcloud.uniplugin.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, and all methods share the handler and Gson
 * instance below.
 */
public class InterfaceFactory {
    private static final String TAG = "InterfaceFactory";

    /**
     * Public string constants exposed to callers; no method in this class reads them.
     */
    public static final String PERMISSION_ROOT = "ROOT";
    public static final String PERMISSION_UNROOT = "UNROOT";

    /**
     * Bound to the main looper. OkHttp invokes Callback methods on its own worker threads, so
     * every listener call routed through this handler runs on the UI thread instead.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

    /**
     * Appends the endpoint path to HttpValues.BASE_URL with no separator, so the path constant
     * must supply any slash itself. uploadMinioBytes and completeMinioUpload bypass this and take
     * full URLs.
     */
    private static String getUrl(String sub) {
        return HttpValues.BASE_URL + sub;
    }

    /**
     * Posts the file as multipart together with an is_appstore form field. It reports upload
     * progress and the parsed FileUploadResult, and both callbacks are delivered on the main
     * thread.
     */
    public static void uploadFile(File file, boolean isAppStore, OnProgressListener progressListener, OnResultListener<FileUploadResult> resultListener) {
        Log.d(TAG, "uploadFile start....");
        Map<String, String> params = new HashMap<>();
        // The flag is sent as the text "1" or "0" rather than as a boolean.
        params.put("is_appstore", "" + (isAppStore ? 1 : 0));
        OKHttpManager.getInstance().buildPostFileCall(getUrl(HttpValues.URL_UPLOAD_FILE), file, params, new ProgressRequestListener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                // Each progress event posts its own runnable, so events reach the UI thread in the
                // order they were written. The null check sits inside the runnable, which is why a
                // null progressListener is tolerated.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressListener != null) {
                            // Multiplying before dividing keeps precision in long arithmetic: 512
                            // of 2048 bytes gives 100*512/2048 = 25, whereas 512/2048 alone would
                            // truncate to 0. A zero contentLength is mapped to 0 so there is no
                            // division by zero.
                            progressListener.onProgress((int) (contentLength == 0 ? 0 : 100 * bytesWritten / contentLength));
                        }
                    }
                });
            }
        }).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "uploadFile onFailure .... " + e.getLocalizedMessage());
                // Transport failures such as no connection, a timeout or a cancelled call reach
                // the listener as a failure with null data.
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                // The endpoint constant is passed only as a label for the log lines written by
                // parseResponse.
                parseResponse(HttpValues.URL_UPLOAD_FILE, response, new OnParser<FileUploadResult>() {
                    @Override
                    public BaseResp<FileUploadResult> doParse(String data) {
                        // The anonymous TypeToken subclass captures the full generic type
                        // BaseResp<FileUploadResult>, which erasure would lose from a plain class
                        // literal. This lets Gson fill data with the correct type.
                        return gson.fromJson(data, new TypeToken<BaseResp<FileUploadResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    /**
     * Hands the arguments to an UploadQiNiuTask and starts it. How the upload proceeds and when
     * the listeners fire is decided by that task, not by this method.
     */
    public static void uploadFileToQiNiu(File file, boolean isAppStore, OnProgressListener progressListener, OnResultListener<FileUploadResult> resultListener) {
        UploadQiNiuTask uploadTask = new UploadQiNiuTask(file, isAppStore, progressListener, resultListener);
        uploadTask.start();
    }

    //七牛上传 获取token
    public static void getQiNiuUploadToken(OnResultListener<QiNiuTokenResult> resultListener) {
        // The token request carries no query parameters. Compare getMinioUploadToken, which calls
        // the same path with type, size, filename and md5.
        Map<String, String> params = new HashMap<>();
        Log.d(TAG, "getQiNiuUploadToken params .... params : " + params);
        OKHttpManager.getInstance().buildGetCall(getUrl(HttpValues.URL_UPLOAD_QINIU_FILE_TOKEN), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "getQiNiuUploadToken onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                // The reply body is read as a QiNiuTokenResult once parseResponse has seen code 1.
                parseResponse(HttpValues.URL_UPLOAD_QINIU_FILE_TOKEN, response, new OnParser<QiNiuTokenResult>() {
                    @Override
                    public BaseResp<QiNiuTokenResult> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<QiNiuTokenResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    /**
     * Sends an icon file with the record id and md5 as form fields. The progress listener is an
     * empty stub, so no progress is reported for icons.
     */
    public static void uploadQiNiuAppIcon(String id, String md5, File file, OnResultListener<FileUploadResult> resultListener) {
        Log.d(TAG, "uploadFile start.... id :" + id + ", md5 :" + md5);
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("md5", md5);
        OKHttpManager.getInstance().buildPostFileCall(getUrl(HttpValues.URL_GET_UPLOAD_QINIU_ICON), file, params, new ProgressRequestListener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {


            }
        }).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "uploadFile onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_GET_UPLOAD_QINIU_ICON, response, new OnParser<FileUploadResult>() {
                    @Override
                    public BaseResp<FileUploadResult> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<FileUploadResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    /**
     * Delegates to UploadMinioTask in the same way uploadFileToQiNiu delegates to its own task.
     */
    public static void uploadFileToMino(File file, boolean isAppStore, OnProgressListener progressListener, OnResultListener<FileUploadResult> resultListener) {
        UploadMinioTask uploadTask = new UploadMinioTask(file, isAppStore, progressListener, resultListener);
        uploadTask.start();
    }

    /**
     * Delegates to UploadTask. Contrast uploadFile, which performs a single multipart request
     * itself.
     */
    public static void uploadFileToSelfServer(File file, boolean isAppStore, OnProgressListener progressListener, OnResultListener<FileUploadResult> resultListener) {
        UploadTask uploadTask = new UploadTask(file, isAppStore, progressListener, resultListener);
        uploadTask.start();
    }

    //自有服务器 上传应用图标
    public static void uploadSelfServerAppIcon(String id, String md5, File file, OnResultListener<FileUploadSelfServerResult> resultListener) {
        // Same request shape as uploadQiNiuAppIcon, but sent to the self-server icon path and
        // parsed into FileUploadSelfServerResult.
        Log.d(TAG, "uploadFile start.... id :" + id + ", md5 :" + md5);
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("md5", md5);
        OKHttpManager.getInstance().buildPostFileCall(getUrl(HttpValues.URL_UPLOAD_APP_ICON_SELF_SERVER), file, params, new ProgressRequestListener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {


            }
        }).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "uploadFile onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_UPLOAD_APP_ICON_SELF_SERVER, response, new OnParser<FileUploadSelfServerResult>() {
                    @Override
                    public BaseResp<FileUploadSelfServerResult> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<FileUploadSelfServerResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    /**
     * 上传apk到自己服务器
     *
     * @param file
     * @param appInfo
     * @param progressListener
     * @param resultListener
     */
    public static void uploadSelfServerFile(File file, String downUrl, AppUtils.AppInfo appInfo, boolean is_appstore, String md5, OnProgressListener progressListener, OnResultListener<FileUploadSelfServerResult> resultListener) {
        // appInfo must be non-null, because its name, package, version name and version code are
        // read straight into the form.
        Log.d(TAG, "uploadSelfServerFile   appInfo :" + appInfo + ", uploadVDisk :" + is_appstore);
        Map<String, String> params = new HashMap<>();
        params.put("name", appInfo.getName());
        params.put("package", appInfo.getPackageName());
        // appstore_first is always sent as "0" by this method.
        params.put("appstore_first", "0");
        params.put("version_name", appInfo.getVersionName());
        // Appending an empty string turns the numeric version code into its decimal text; for
        // example, 42 becomes "42".
        params.put("version_code", appInfo.getVersionCode() + "");
        params.put("md5", md5);
        // down_url is added only when a non-empty link is given. A null or empty downUrl therefore
        // leaves the field out of the request entirely rather than sending an empty value.
        if (!TextUtils.isEmpty(downUrl)){
            params.put("down_url",downUrl);
        }
        OKHttpManager.getInstance().buildPostFileCall(getUrl(HttpValues.URL_UPLOAD_APP_FILE_SELF_SERVER), file, params, new ProgressRequestListener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                // Progress is computed on the OkHttp writer thread and held in a local, so each
                // posted runnable reports the value of its own event rather than a later one.
                int progress = (int) (100 * bytesWritten / contentLength);
                // Unlike uploadFile, the listener is checked before posting, so nothing is queued
                // on the main thread when no listener is given.
                if (progressListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressListener.onProgress(progress);
                        }
                    });
                }
            }
        }).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "uploadFile onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_UPLOAD_APP_FILE_SELF_SERVER, response, new OnParser<FileUploadSelfServerResult>() {
                    @Override
                    public BaseResp<FileUploadSelfServerResult> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<FileUploadSelfServerResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    //minio 获取上传token
    public static void getMinioUploadToken(long size, String filename, String md5, OnResultListener<MinioTokenResult> resultListener) {
        Map<String, String> params = new HashMap<>();
        // Sends type "1" plus the file's size, name and md5 as query parameters to the same token
        // path that getQiNiuUploadToken calls with none. The reply is read as a MinioTokenResult.
        params.put("type", "1");
        // The size is sent as its decimal text; for example, 5242880 becomes "5242880".
        params.put("size", "" + size);
        params.put("filename", filename);
        params.put("md5", md5);
        Log.d(TAG, "getMinioUploadToken params .... params : " + params);
        OKHttpManager.getInstance().buildGetCall(getUrl(HttpValues.URL_UPLOAD_QINIU_FILE_TOKEN), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "getQiNiuUploadToken onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                // The log label is the QiNiu token path because this request goes to that same
                // URL.
                parseResponse(HttpValues.URL_UPLOAD_QINIU_FILE_TOKEN, response, new OnParser<MinioTokenResult>() {
                    @Override
                    public BaseResp<MinioTokenResult> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<MinioTokenResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    //minio
    public static void uploadMinioBytes(String url, Map<String, String> map, byte[] bytes, OnProgressListener progressListener, OnResultListener<String> resultListener) {
        // PUTs one chunk of bytes to a full URL with the given headers. On success it reports that
        // chunk's ETag header as the result string.
        Log.d(TAG, "uploadMinioBytes headers:  " + map + " , bytes :" + bytes.length);
        // The CancelableProgressThread receives the same progressListener and is started before
        // the request. Every exit path below cancels it: progress reaching 100, a transport
        // failure, or a received response.
        CancelableProgressThread thread = new CancelableProgressThread(progressListener);
        thread.start();
        OKHttpManager.getInstance().buildPutBytesCall(url, map, bytes, new ProgressRequestListener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                // Progress is an integer percentage; for example, 3 MiB written of 4 MiB gives
                // 100*3145728/4194304 = 75. Only an event that reaches exactly 100 cancels the
                // helper thread early.
                int progress = (int) (100 * bytesWritten / contentLength);
                Log.d(TAG, "uploadMinioBytes bytesWritten  " + bytesWritten + " , contentLength :" + contentLength + " , progress :" + progress);
                if (progress == 100) {
                    // Cancelling here stops the helper thread once the whole body has been
                    // written, even though the server reply is still pending.
                    thread.cancel();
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
        }).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "uploadFile onFailure .... " + e.getLocalizedMessage());
                // The helper thread is cancelled before reporting, so it stops even when the call
                // never produced a response.
                thread.cancel();
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                // Only status 200 counts as success here. Any other code, including other 2xx
                // codes, reports response.message() with an empty string as data.
                if (response.code() == 200) {
                    // Under the multipart-upload protocol, the ETag header identifies the stored
                    // part. completeMinioUpload needs these values, in upload order, to assemble
                    // the object.
                    String etag = response.header("Etag");
                    // This result is delivered directly on the OkHttp callback thread, not posted
                    // through mHandler. A listener that touches the UI must switch threads itself.
                    resultListener.onResult(true, "success", etag);
                } else {
                    resultListener.onResult(false, response.message(), "");
                }
                // The body is never read on this path, so the response is closed explicitly to
                // release the connection.
                response.close();
                thread.cancel();
            }
        });
    }


    /**
     * Sends the multipart-completion XML built from the collected ETags to a full URL. On success
     * it returns the raw response body text, posted to the main thread.
     */
    public static void completeMinioUpload(String url, List<String> etags, OnResultListener<String> resultListener) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<CompleteMultipartUpload>");
        // Part numbers are 1-based positions in the list, so etags must be in the order the parts
        // were uploaded. For ["a","b"] the body is
        // <CompleteMultipartUpload><Part><PartNumber>1</PartNumber><ETag>a</ETag></Part><Part><PartNumber>2</PartNumber><ETag>b</ETag></Part></CompleteMultipartUpload>,
        // and an empty list yields only the outer element.
        for (int i = 0; i < etags.size(); i++) {
            stringBuilder.append("<Part>");
            stringBuilder.append("<PartNumber>");
            stringBuilder.append(i + 1);
            stringBuilder.append("</PartNumber>");
            stringBuilder.append("<ETag>");
            stringBuilder.append(etags.get(i));
            stringBuilder.append("</ETag>");
            stringBuilder.append("</Part>");
        }
        stringBuilder.append("</CompleteMultipartUpload>");
        Log.d(TAG, "completeMinioUpload params .... etags : " + etags);
        OKHttpManager.getInstance().buildPostXMLCall(url, stringBuilder.toString()).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "getQiNiuUploadToken onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                // errorMsg stays empty when the status was 2xx but the body was missing or could
                // not be read. In that case the failure reported at the end carries an empty
                // message.
                String errorMsg = "";
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        try {
                            // Reading the body with string() consumes and closes it, so this path
                            // needs no explicit close.
                            String respStr = response.body().string();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (resultListener != null) {
                                        resultListener.onResult(true, "success", respStr);
                                    }
                                }
                            });
                            // Returning here skips the shared failure callback below; every other
                            // path falls through to it exactly once.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A non-2xx status reports its numeric code, for example "error code:404", and
                    // the unread body is closed.
                    errorMsg = "error code:" + response.code();
                    response.close();
                }
                callbackFailed(errorMsg, resultListener);
            }
        });
    }

    /**
     * Wraps the exception's localized message in a fixed error prefix and brackets, then posts the
     * failure to the main thread with null data. A null listener is skipped.
     */
    private static <T> void callbackFailed(Exception e, OnResultListener<T> resultListener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onResult(false, "网络或服务器错误[" + e.getLocalizedMessage() + "]", null);
                }
            }
        });
    }

    /**
     * Same as the overload above, but passes the caller's message through unchanged instead of
     * wrapping an exception.
     */
    private static <T> void callbackFailed(String errorMsg, OnResultListener<T> resultListener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onResult(false, errorMsg, null);
                }
            }
        });
    }

    /**
     * Lets each endpoint decide how a successful body becomes a BaseResp. Most endpoints use Gson
     * with a TypeToken, while getInfoPhone and refreshPhoneInfo build the object by hand.
     */
    private interface OnParser<T> {
        BaseResp<T> doParse(String data);
    }

    /**
     * Shared response handling: it checks the HTTP status, then the JSON code field, and only then
     * runs the endpoint's parser. Parsers therefore see only bodies whose code is 1.
     */
    private static <T> void parseResponse(String url, Response response, OnParser<T> parser, OnResultListener<T> resultListener) {
        if (response.isSuccessful()) {
            try {
                if (response.body() != null) {
                    // string() reads the whole body into memory and closes it. The raw text is
                    // then reused for the code check, the parser and the success message.
                    String respStr = response.body().string();
                    Log.d(TAG, "url :" + url + " onResponse isSuccessful .... respStr : " + respStr);
                    // Every successful body is logged in full both to Logcat and to LogManager,
                    // and the parsed result is logged the same way below.
                    LogManager.getInstance().pushLog("url :" + url + " onResponse isSuccessful .... respStr : " + respStr);
                    JSONObject jsonObject = new JSONObject(respStr);
                    // A missing or non-numeric code defaults to -1, which sends the reply down the
                    // failure branch; only the exact value 1 counts as success.
                    int code = jsonObject.optInt("code", -1);
                    String msg = jsonObject.optString("msg", "");
                    if (code == 1) {
                        BaseResp<T> result = parser.doParse(respStr);
                        Log.d(TAG, "url :" + url + " onResponse isSuccessful .... result : " + result);
                        LogManager.getInstance().pushLog("url :" + url + " onResponse isSuccessful .... result : " + result);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resultListener != null) {
                                    // Success is re-derived from the parsed object's code. The
                                    // message appends the raw body to msg; for example, msg "ok"
                                    // gives "ok ,respStr :{...}".
                                    resultListener.onResult(result.getCode() == 1, result.getMsg() + " ,respStr :" + respStr, result.getData());
                                }
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resultListener != null) {
                                    // When the server sent no msg, the message falls back to a
                                    // fixed prefix wrapping the raw body in brackets, so the
                                    // caller still sees what came back.
                                    resultListener.onResult(false, TextUtils.isEmpty(msg) ? "接口错误,[" + respStr + "]" : msg, null);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Invalid JSON, a failing parser or a read error all end here and are reported
                // through the exception overload of callbackFailed.
                e.printStackTrace();
                Log.d(TAG, "url :" + url + " onResponse isSuccessful .... Exception : " + e.getLocalizedMessage());
                LogManager.getInstance().pushLog("url :" + url + " onResponse isSuccessful .... Exception : " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }
        } else {
            Log.d(TAG, "url :" + url + " onResponse !isSuccessful .... response : " + response);
            LogManager.getInstance().pushLog("url :" + url + " onResponse !isSuccessful .... response : " + response);
            // Non-2xx HTTP status: the message carries the HTTP reason phrase, not anything from
            // the body, which is closed unread.
            response.close();
            callbackFailed("网络或服务器错误[" + response.message() + "]", resultListener);
        }
    }


    /**
     * Uploads a single image file with no extra form fields and reads the reply as
     * ImageUploadResult. Its empty progress stub means no progress is reported.
     */
    public static void uploadImg(File voucherFile, OnResultListener<ImageUploadResult> resultListener) {
        Log.d(TAG, "uploadImg   file :" + voucherFile);
        Map<String, String> params = new HashMap<>();
        OKHttpManager.getInstance().buildPostFileCall(getUrl(HttpValues.URL_UPLOAD_IMAGE), voucherFile, params, new ProgressRequestListener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {


            }
        }).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "uploadFile onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_UPLOAD_IMAGE, response, new OnParser<ImageUploadResult>() {
                    @Override
                    public BaseResp<ImageUploadResult> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<ImageUploadResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    /**
     * Lists app-store entries for the given user_id, sent as the only query parameter, and reads
     * data as AppStoreList.
     */
    public static void getListAppStore(String userId, OnResultListener<AppStoreList> resultListener) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        OKHttpManager.getInstance().buildGetCall(getUrl(HttpValues.URL_LIST_APP_STORE), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "getListAppStore onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_LIST_APP_STORE, response, new OnParser<AppStoreList>() {
                    @Override
                    public BaseResp<AppStoreList> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<AppStoreList>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    /**
     * Deletes one app-store entry by id through a GET request. The reply's data is read as a list
     * of strings.
     */
    public static void delAppStore(String id, OnResultListener<List<String>> resultListener) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        Log.d(TAG, "delAppStore params .... params : " + params);
        OKHttpManager.getInstance().buildGetCall(getUrl(HttpValues.URL_DEL_APP_STORE), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "delAppStore onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_DEL_APP_STORE, response, new OnParser<List<String>>() {
                    @Override
                    public BaseResp<List<String>> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<List<String>>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    /**
     * The caller's map is sent unchanged as the query parameters, so the caller chooses every key.
     */
    public static void getListPhone(Map<String, String> params, OnResultListener<PhoneList> resultListener) {
        OKHttpManager.getInstance().buildGetCall(getUrl(HttpValues.URL_LIST_PHONE), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "getListPhone onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_LIST_PHONE, response, new OnParser<PhoneList>() {
                    @Override
                    public BaseResp<PhoneList> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<PhoneList>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    /**
     * Requests with an empty parameter map and reads data as UserInfo.
     */
    public static void getUserInfo(OnResultListener<UserInfo> resultListener) {
        Map<String, String> params = new HashMap<>();
        OKHttpManager.getInstance().buildGetCall(getUrl(HttpValues.URL_GET_USER_INFO), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "getUserInfo onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_GET_USER_INFO, response, new OnParser<UserInfo>() {
                    @Override
                    public BaseResp<UserInfo> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<UserInfo>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    /**
     * Fetches one phone by id. Its parser takes only id, padcode and response from data instead of
     * mapping the whole object with Gson.
     */
    public static void getInfoPhone(String id, OnResultListener<PhoneInfo> resultListener) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        OKHttpManager.getInstance().buildGetCall(getUrl(HttpValues.URL_INFO_PHONE), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "getListPhone onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_INFO_PHONE, response, new OnParser<PhoneInfo>() {
                    @Override
                    public BaseResp<PhoneInfo> doParse(String data) {
                        BaseResp<PhoneInfo> baseResp = new BaseResp<>();
                        baseResp.setCode(0);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            baseResp.setCode(jsonObject.optInt("code", 0));
                            baseResp.setMsg(jsonObject.optString("msg"));
                            // getJSONObject and the get* calls below throw when a key is missing
                            // or has the wrong type. The catch then returns code and msg as
                            // already read, with no PhoneInfo set as data.
                            JSONObject dataJson = jsonObject.getJSONObject("data");
                            String responseStr = dataJson.getString("response");
                            int phoneId = dataJson.getInt("id");
                            String padcode = dataJson.getString("padcode");


                            PhoneInfo phoneInfo = new PhoneInfo();
                            phoneInfo.setId(phoneId);
                            phoneInfo.setPadcode(padcode);
                            phoneInfo.setResponse(responseStr);
                            baseResp.setData(phoneInfo);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return baseResp;

                    }
                }, resultListener);
            }
        });
    }


    /**
     * Refreshes a phone by phone_id through a POST. The parser keeps only the data value, stored
     * as the PhoneInfo's response, so id and padcode stay unset.
     */
    public static void refreshPhoneInfo(String phoneId, OnResultListener<PhoneInfo> resultListener) {
        Map<String, String> params = new HashMap<>();
        params.put("phone_id", phoneId);
        OKHttpManager.getInstance().buildPostCall(getUrl(HttpValues.URL_REFRESH_PHONE), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "refreshPhoneInfo onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_REFRESH_PHONE, response, new OnParser<PhoneInfo>() {
                    @Override
                    public BaseResp<PhoneInfo> doParse(String data) {
                        BaseResp<PhoneInfo> baseResp = new BaseResp<>();
                        baseResp.setCode(0);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            baseResp.setCode(jsonObject.optInt("code", 0));
                            baseResp.setMsg(jsonObject.optString("msg"));
                            // getString requires the data key to be present. If it is missing,
                            // control ends in the catch and data stays unset.
                            String responseStr = jsonObject.getString("data");

                            PhoneInfo phoneInfo = new PhoneInfo();
                            phoneInfo.setResponse(responseStr);
                            baseResp.setData(phoneInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return baseResp;
                    }
                }, resultListener);
            }
        });
    }


    /**
     * Commands to the remote pad service share one endpoint. act names the command, auth_ver is
     * fixed at "3", and params carries the request object serialized to JSON by the shared Gson.
     */
    public static void restartRemotePlay(RestartRemotePlayParams restartRemotePlayParams, OnResultListener<RestartRemotePlayResult> resultListener) {
        Map<String, String> params = new HashMap<>();
        params.put("act", "command/pad/restart-remote-play");
        params.put("auth_ver", "3");
        params.put("params", gson.toJson(restartRemotePlayParams));
        Log.d(TAG, "restartRemotePlay params .... params : " + params);
        OKHttpManager.getInstance().buildPostCall(getUrl(HttpValues.URL_YUN_PARAMS), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "restartRemotePlay onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_YUN_PARAMS, response, new OnParser<RestartRemotePlayResult>() {
                    @Override
                    public BaseResp<RestartRemotePlayResult> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<RestartRemotePlayResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }


    /**
     * Same envelope as restartRemotePlay, using act command/pad/fileupload and passing the
     * caller's api_type through unchanged.
     */
    public static void postFileTOVMPhone(DeviceParams deviceParams, String apiType, OnResultListener<DeviceParamResult> resultListener) {
        Map<String, String> params = new HashMap<>();
        params.put("act", "command/pad/fileupload");
        params.put("auth_ver", "3");
        params.put("api_type", apiType);
        params.put("params", gson.toJson(deviceParams));

        Log.d(TAG, "postFileTOVMPhone params .... params : " + params);
        OKHttpManager.getInstance().buildPostCall(getUrl(HttpValues.URL_YUN_PARAMS), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "postFileTOVMPhone onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_YUN_PARAMS, response, new OnParser<DeviceParamResult>() {
                    @Override
                    public BaseResp<DeviceParamResult> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<DeviceParamResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }


    /**
     * Shared by rebootPhone and resetPhone. padCode must be non-null because startsWith is called
     * on it.
     */
    private static void exePhoneCmd(String action, String padCode, OnResultListener<CommandResult> resultListener) {
        Map<String, String> params = new HashMap<>();
        params.put("act", action);
        params.put("auth_ver", "3");
        // api_type is derived from the pad code prefix: "VMS01" gives "new" and "AB01" gives
        // "old". The check is case-sensitive, so "vms01" also gives "old".
        params.put("api_type", padCode.startsWith("VMS") ? "new" : "old");
        // The pad code is wrapped in PadCodeParams so that, like the other commands, it is
        // serialized as a JSON object in params.
        PadCodeParams padCodeParams = new PadCodeParams();
        padCodeParams.setPadCode(padCode);
        params.put("params", gson.toJson(padCodeParams));
        Log.d(TAG, "exePhoneCmd action : " + action + ", params .... params : " + params);
        OKHttpManager.getInstance().buildPostCall(getUrl(HttpValues.URL_YUN_PARAMS), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "exePhoneCmd onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_YUN_PARAMS, response, new OnParser<CommandResult>() {
                    @Override
                    public BaseResp<CommandResult> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<CommandResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

    public static void rebootPhone(String padCode, OnResultListener<CommandResult> resultListener) {
        exePhoneCmd("distribute/device/reboot", padCode, resultListener);
    }

    public static void resetPhone(String padCode, OnResultListener<CommandResult> resultListener) {
        exePhoneCmd("distribute/device/reset", padCode, resultListener);
    }

    /**
     * Same envelope with act command/pad/fileupload-info. The target URL and the params are also
     * pushed to LogManager before sending.
     */
    public static void queryTaskResult(TaskParams taskParams, String apiType, OnResultListener<TaskParamsResult> resultListener) {
        Map<String, String> params = new HashMap<>();
        params.put("act", "command/pad/fileupload-info");
        params.put("auth_ver", "3");
        params.put("api_type", apiType);
        params.put("params", gson.toJson(taskParams));
        Log.d(TAG, "queryTaskResult params .... params : " + params);
        LogManager.getInstance().pushLog("url  : " + getUrl(HttpValues.URL_YUN_PARAMS));
        LogManager.getInstance().pushLog("queryTaskResult params .... params : " + params);
        OKHttpManager.getInstance().buildPostCall(getUrl(HttpValues.URL_YUN_PARAMS), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "queryTaskResult onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_YUN_PARAMS, response, new OnParser<TaskParamsResult>() {
                    @Override
                    public BaseResp<TaskParamsResult> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<TaskParamsResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });

    }

    /**
     * POSTs package and version_name, and reads data as a list of AppStoreResultInfo entries.
     */
    public static void checkAppStore(String pkg, String versionName, OnResultListener<List<AppStoreResultInfo>> resultListener) {
        Map<String, String> params = new HashMap<>();
        params.put("package", pkg);
        params.put("version_name", versionName);
        Log.d(TAG, "checkAppStore params .... params : " + params);
        OKHttpManager.getInstance().buildPostCall(getUrl(HttpValues.URL_CHECK_APP_STORE), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "checkAppStore onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_CHECK_APP_STORE, response, new OnParser<List<AppStoreResultInfo>>() {
                    @Override
                    public BaseResp<List<AppStoreResultInfo>> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<List<AppStoreResultInfo>>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }


    /**
     * POSTs id and root_permission exactly as given and reads data as PhoneInfo with Gson, unlike
     * the hand-built parser in getInfoPhone.
     */
    public static void rootPhone(String id, String rootPermission, OnResultListener<PhoneInfo> resultListener) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("root_permission", rootPermission);
        Log.d(TAG, "rootPhone params .... params : " + params);
        OKHttpManager.getInstance().buildPostCall(getUrl(HttpValues.URL_ROOT_PHONE), params).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "rootPhone onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_ROOT_PHONE, response, new OnParser<PhoneInfo>() {
                    @Override
                    public BaseResp<PhoneInfo> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<PhoneInfo>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }


    /**
     * Unlike the other POSTs, this uses the String overload of buildPostCall and sends the
     * serialized FeedbackParams JSON itself rather than a form map.
     */
    public static void feedback(FeedbackParams fedbackParam, OnResultListener<FeedbackResult> resultListener) {
        String json = gson.toJson(fedbackParam);
        Log.d(TAG, "feedback   .... params : " + fedbackParam + ", json :" + json);
        OKHttpManager.getInstance().buildPostCall(getUrl(HttpValues.URL_FEEDBACK), json).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "feedback onFailure .... " + e.getLocalizedMessage());
                callbackFailed(e, resultListener);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                parseResponse(HttpValues.URL_FEEDBACK, response, new OnParser<FeedbackResult>() {
                    @Override
                    public BaseResp<FeedbackResult> doParse(String data) {
                        return gson.fromJson(data, new TypeToken<BaseResp<FeedbackResult>>() {
                        }.getType());
                    }
                }, resultListener);
            }
        });
    }

}
