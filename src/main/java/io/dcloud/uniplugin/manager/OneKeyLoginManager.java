package io.dcloud.uniplugin.manager;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.TestModule;

import stub.onekey.OneKeyLogin;

/**
 * One-key sign-in through the carrier's service. Each answer goes to the mini-program as JSON:
 * {"result":"success","token":…} or {"result":"failed","code":…,"msg":…}.
 */
public class OneKeyLoginManager {
    private static final String TAG = "OneKeyLoginManager";
    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    // 预取号，结果经 TestModule.callbackOnePassFetch 返回
    public void prefetch() {
        OneKeyLogin.prefetch(new OneKeyLogin.Listener() {
            @Override
            public void onSuccess(String token) {
                Log.d(TAG, "prefetch success");
                TestModule.callbackOnePassFetch(success(token));
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "prefetch failed code :" + code + ", msg :" + msg);
                TestModule.callbackOnePassFetch(failed(code, msg));
            }
        });
    }

    // 一键登录，结果经 TestModule.callbackOnePass 返回
    public void onePass() {
        OneKeyLogin.onePass(new OneKeyLogin.Listener() {
            @Override
            public void onSuccess(String token) {
                Log.d(TAG, "onePass success");
                TestModule.callbackOnePass(success(token));
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "onePass failed code :" + code + ", msg :" + msg);
                TestModule.callbackOnePass(failed(code, msg));
            }
        });
    }

    private static JSONObject success(String token) {
        JSONObject data = new JSONObject();
        data.put("result", "success");
        data.put("token", token);
        return data;
    }

    private static JSONObject failed(int code, String msg) {
        JSONObject data = new JSONObject();
        data.put("result", "failed");
        data.put("code", code);
        data.put("msg", msg);
        return data;
    }
}
