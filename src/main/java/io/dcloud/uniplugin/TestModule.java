/*
 * Exposes native Android features to uni-app JavaScript: storing a base URL and auth code and
 * initializing an SDK, reading APK metadata, opening upload, feedback and batch-control screens,
 * and starting a one-key login flow. JS calls land in the annotated methods, which keep their
 * callbacks in static fields. Static entry points called from other native code (callbackOpe,
 * endPage, callbackOnePass, callbackOnePassFetch) then use those fields to report results later.
 * Opening the controller page is guarded by a shared static flag, which a main-thread handler
 * clears after two seconds unless lockControllRemovePending cancels that timer; onActivityResult
 * or unlockControll clears it then. The controller's final result reaches JS once, through
 * onActivityResult or endPage, whichever runs first, after any number of kept-alive updates from
 * callbackOpe.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.Utils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.fankui.FeedbackActivity;
import io.dcloud.uniplugin.manager.OneKeyLoginManager;
import io.dcloud.uniplugin.upload.UploadFileActivity;
import io.dcloud.uniplugin.utils.HttpValues;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.grandcentrix.tray.AppPreferences;

public class TestModule extends UniModule
{

    public static final String version = "3.7.0";
    /**
     * Set while a controller page is opening or open; gotoNativeController returns early while it
     * is true.
     */
    private static final AtomicBoolean atomicControll = new AtomicBoolean(false);
    /**
     * Bound to the main looper so the delayed unlock runs on the UI thread;
     * lockControllRemovePending and unlockControll clear all of its pending posts with
     * removeCallbacksAndMessages(null).
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Callback of the open controller page; cleared after its final invoke so a result is
     * delivered at most once.
     */
    private static UniJSCallback mCtrlCallback;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    public static int REQUEST_CODE = 1000;
    public static String userId = "";
    String TAG = "TestModule";
    /**
     * Created lazily on first use by getApiAuthCode or setupSDK.
     */
    private static AppPreferences appPreferences = null;
    private static UniJSCallback mOnePassFetchCallback;
    private static UniJSCallback mOnePassCallback;

    /**
     * Locks, then schedules an unlock 2000 ms later, so a failed or slow launch blocks further
     * opens for no more than two seconds.
     */
    private static void pendingAutoUnlock()
    {
        lockControll();
        if (mHandler != null)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    unlockControll();
                }
            }, 2000);
        }
    }

    private static void lockControll()
    {
        atomicControll.set(true);
    }

    /**
     * Keeps the lock on with no time limit: removing all pending handler posts cancels the
     * two-second unlock from pendingAutoUnlock, so the flag stays set until unlockControll runs.
     */
    public static void lockControllRemovePending()
    {
        lockControll();
        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Clears the flag and drops any pending auto-unlock, so a stale timer cannot fire later during
     * a newer open.
     */
    public static void unlockControll()
    {
        atomicControll.set(false);
        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    // 异步方法，callback是可选参数，由前端js调用者决定是否传入
    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback)
    {
        Log.e(TAG, "testAsyncFunc--" + options);
        if (callback != null)
        {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }

    }

    // 该方法是同步，直接返回结果
    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc()
    {
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }

    /**
     * Handles only results for REQUEST_CODE that carry an "ope" extra; anything else, including a
     * null intent, goes to the superclass.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("ope"))
        {//接受页面返回
            TestModule.unlockControll();
            Log.e("TestModule", "原生页面返回----" + data.getStringExtra("ope"));
            if (mCtrlCallback != null)
            {
                JSONObject jsonObject = new JSONObject();
                // A missing "errorCode" extra is reported as 0.
                int error = data.getIntExtra("errorCode", 0);
                jsonObject.put("ope", data.getStringExtra("ope"));
                jsonObject.put("errorCode", error);
                mCtrlCallback.invoke(jsonObject);
                // Nulling after invoke keeps a later endPage from invoking the same callback
                // again.
                mCtrlCallback = null;
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * 主动结束页面
     *
     */
    public static void endPage(int errorCode)
    {
        // Sends a final "finish" result with the given code; does nothing if no controller
        // callback is pending or onActivityResult already delivered one.
        if (mCtrlCallback != null)
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ope", "finish");
            jsonObject.put("errorCode", errorCode);//带结束成功和失败的码
            mCtrlCallback.invoke(jsonObject);
            mCtrlCallback = null;
        }
    }

    /**
     * Returns the code saved by setupSDK, or "" if none was ever saved.
     */
    public static String getApiAuthCode()
    {
        if (null == appPreferences)
        {
            appPreferences = new AppPreferences(Utils.getApp());
        }
        return appPreferences.getString("apiAuthCode", "");
    }

    //更新baseUrl
    @UniJSMethod(uiThread = true)
    public void setupSDKConfig(String baseUrl, UniJSCallback callback)
    {

        // The base URL is updated before the context check, so it takes effect even when no
        // callback is sent.
        HttpValues.updateBaseUrl(baseUrl);
        Log.e("TestModule", "setupSDKConfig----  baseUrl :" + baseUrl);
        JSONObject jsonObject = new JSONObject();
        try
        {
            // The callback gets "success" only when the instance context is an Activity; otherwise
            // it is not called at all.
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity)
            {
                if (callback != null)
                {
                    jsonObject.put("result", "success");
                    callback.invoke(jsonObject);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (callback != null)
            {
                jsonObject.put("result", "failed");
                callback.invoke(jsonObject);
            }
        }
    }

    //保存authCode并初始化sdk
    @UniJSMethod(uiThread = true)
    public void setupSDK(String baseUrl, String apiAuthCode, UniJSCallback callback)
    {

        HttpValues.updateBaseUrl(baseUrl);

        // An empty code leaves any previously stored value in place rather than clearing it.
        if (!TextUtils.isEmpty(apiAuthCode))
        {
            if (null == appPreferences)
            {
                appPreferences = new AppPreferences(Utils.getApp());
            }
            appPreferences.put("apiAuthCode", apiAuthCode);
        }
        // The auth code itself is never logged; only "***" or "" shows whether one was given.
        Log.e("TestModule", "setupSDK---- baseUrl :" + baseUrl + " ， authCode ： " + (TextUtils.isEmpty(apiAuthCode) ? "" : "***"));
        JSONObject jsonObject = new JSONObject();
        try
        {
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity)
            {
                // The SDK is initialized with the Application from the hosting Activity; any
                // exception here is reported to the callback as "failed".
                ModuleIniter.initMICSDK(((Activity) mUniSDKInstance.getContext()).getApplication());
                if (callback != null)
                {
                    jsonObject.put("result", "success");
                    callback.invoke(jsonObject);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (callback != null)
            {
                jsonObject.put("result", "failed");
                callback.invoke(jsonObject);
            }
        }
    }

    //获取Apk包信息
    @UniJSMethod(uiThread = true)
    public void getAppInfo(String apkPath, UniJSCallback callback)
    {
        if (callback != null)
        {
            // Without a callback the APK is not read at all.
            callback.invoke(getApkInfo(apkPath));
        }
    }

    private JSONObject getApkInfo(String apkPath)
    {
        JSONObject jsonObject = new JSONObject();
        // The check is case-sensitive, so a path ending in ".APK" is rejected as "failed".
        if (TextUtils.isEmpty(apkPath) || !apkPath.endsWith(".apk"))
        { //路径为空或不是apk
            jsonObject.put("result", "failed");
        }
        else
        {
            //路径有效
            try
            {
                PackageManager pm = mUniSDKInstance.getContext().getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                // When the archive cannot be parsed, info is null and the returned object has no
                // "result" key at all.
                if (null != info)
                {
                    jsonObject.put("packageName", info.packageName);
                    jsonObject.put("versionName", info.versionName);
                    jsonObject.put("versionCode", info.versionCode);
                    jsonObject.put("result", "success");
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "getApkInfo Exception:" + e.toString());
                jsonObject.put("result", "failed");
            }

        }
        return jsonObject;
    }

    @UniJSMethod(uiThread = true)
    public void gotoNativeUpload(String padCode, String groupId, UniJSCallback callback)
    {
        Log.e("TestModule", "gotoNativeUpload----" + " preSelect padCode: " + padCode + ",groupId :" + groupId + ", callback :" + callback);

        JSONObject data = new JSONObject();
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity)
        {
            Intent intent = new Intent(mUniSDKInstance.getContext(), UploadFileActivity.class);
            ArrayList<String> padCodeList = new ArrayList<>();
            // The single padCode is wrapped in a one-element list, since the upload screen is
            // given a list extra.
            padCodeList.add(padCode);
            intent.putStringArrayListExtra("KEY_PAD_CODE", padCodeList);
            intent.putExtra("KEY_GROUP_ID", groupId);
            mUniSDKInstance.getContext().startActivity(intent);
            // "success" means only that the activity was started, not that an upload finished.
            data.put("code", "success");
        }
        else
        {
            data.put("code", "failed");
        }

        if (callback != null)
        {
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void gotoFeedback(String userId, UniJSCallback callback)
    {
        Log.e("TestModule", "gotoFeedback---- " + " userId :" + userId + ", callback :" + callback);

        JSONObject data = new JSONObject();
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity)
        {
            Intent intent = new Intent(mUniSDKInstance.getContext(), FeedbackActivity.class);
            intent.putExtra("KEY_USER_ID", userId);
            mUniSDKInstance.getContext().startActivity(intent);
            // As with the upload screen, this reports only that the feedback activity was started.
            data.put("code", "success");
        }
        else
        {
            data.put("code", "failed");
        }

        if (callback != null)
        {
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void gotoBatchCtrl(String groupId, UniJSCallback callback)
    {
        Log.e("TestModule", "gotoBatchCtrl---- " + " groupId :" + groupId + ", callback :" + callback);

        JSONObject data = new JSONObject();
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity)
        {
            Intent intent = new Intent(mUniSDKInstance.getContext(), BatchCtrlActivity.class);
            intent.putExtra("KEY_GROUP_ID", groupId);
            mUniSDKInstance.getContext().startActivity(intent);
            data.put("code", "success");
        }
        else
        {
            data.put("code", "failed");
        }

        if (callback != null)
        {
            callback.invoke(data);
        }

    }

    // 以分组"0"打开批量控制页面
    @UniJSMethod(uiThread = true)
    public void gotoNativePage(UniJSCallback callback)
    {
        // Same as gotoBatchCtrl with group "0", including the callback.
        gotoBatchCtrl("0", callback);
    }

    @UniJSMethod(uiThread = true)
    public void gotoNativeController(List<String> phoneIdList, List<String> padCodeList, String groupId, List<String> connectParams,
                                     UniJSCallback callback)
    {
        Log.e("TestModule",
                "gotoNativeController----" + " preSelect padCodeList: " + String.valueOf(padCodeList) + ",atomicControll.get() :" +
                        atomicControll.get() + ",groupId :" + groupId + ", callback :" + callback + " , mUniSDKInstance:" + mUniSDKInstance);
        // Nothing is sent to the callback when the context is not an Activity.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity)
        {
            Log.e("TestModule",
                    "gotoNativeController----" + " preSelect mUniSDKInstance.getContext(): " +
                            mUniSDKInstance.getContext());
            // A second open within two seconds, or while the controller page is still open after
            // lockControllRemovePending, is ignored with no callback, and keeps the open page's
            // callback for its updates and result.
            if (atomicControll.get())
            {
                return;
            }
            // Stored before the launch; the lock is taken right after, so a quick second call hits
            // the early return above.
            mCtrlCallback = callback;
            pendingAutoUnlock();

            Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
            // The lists are copied into ArrayLists for the intent extras; a null list throws
            // NullPointerException here, after the lock and callback are already set.
            intent.putStringArrayListExtra("KEY_PHONE_ID", new ArrayList<>(phoneIdList));
            intent.putStringArrayListExtra("KEY_PAD_CODE", new ArrayList<>(padCodeList));
            intent.putExtra("KEY_GROUP_ID", groupId);
            intent.putStringArrayListExtra("KEY_CONNECT_PARAMS", new ArrayList<>(connectParams));
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Used for intermediate updates from the controller page: invokeAndKeepAlive lets the same
     * callback be invoked again, up to the final result.
     */
    public static void callbackOpe(JSONObject ope)
    {
        if (mCtrlCallback != null)
        {
            mCtrlCallback.invokeAndKeepAlive(ope);
        }
    }

    @UniJSMethod(uiThread = true)
    public void onePassFetch(UniJSCallback callback)
    {
        Log.e("TestModule", "onePassFetch---- ");

        try
        {
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity)
            {
                // The callback is kept for callbackOnePassFetch, which delivers the prefetch
                // result later; this method itself reports only a thrown exception.
                mOnePassFetchCallback = callback;
                OneKeyLoginManager.getInstance().prefetch();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (callback != null)
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", "failed");
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * Invokes the most recent fetch callback without clearing it; does nothing if onePassFetch has
     * not stored one.
     */
    public static void callbackOnePassFetch(JSONObject data)
    {
        if (mOnePassFetchCallback != null)
        {
            mOnePassFetchCallback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void onePass(UniJSCallback callback)
    {
        Log.e("TestModule", "onePass---- ");

        try
        {
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity)
            {
                // Stored for callbackOnePass, which delivers the login result after
                // OneKeyLoginManager finishes.
                mOnePassCallback = callback;
                OneKeyLoginManager.getInstance().onePass();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (callback != null)
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", "failed");
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * Invokes the stored login callback; the field is not cleared, and nothing happens if onePass
     * has not stored one.
     */
    public static void callbackOnePass(JSONObject data)
    {
        if (mOnePassCallback != null)
        {
            mOnePassCallback.invoke(data);
        }
    }
}
