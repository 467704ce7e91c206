/*
 * Holds the HTTP header names, the access-token value and the API endpoint paths, plus a base URL
 * that can change at runtime. OKHttpManager reads the public header constants for every request;
 * the protected paths are visible only inside this package and to subclasses.
 */
package io.dcloud.uniplugin.utils;

import android.text.TextUtils;

public class HttpValues {
    public static final String HEADER_ACCESS_TOKEN = "Access-Token";
    /**
     * Every OKHttpManager request sends this unchanged as the Access-Token header value.
     */
    public static final String HEADER_ACCESS_TOKEN_VALUE = "YOUR_ACCESS_TOKEN";

    public static final String HEADER_API_AUTH = "Api-Auth";
    protected static final String HEADER_API_CLIENT = "Api-Client";
    protected static final String HEADER_API_CLIENT_APP = "APP";

    /**
     * Not final: updateBaseUrl replaces it at runtime, so code that reads it later sees the newest
     * value.
     */
    protected static String BASE_URL = "http://service.example/api";
    protected static final String URL_YUN_PARAMS = "/Ycloud/yCloud";
    //获取用户信息
    protected static final String URL_GET_USER_INFO = "/Login/getUserInfo";
    //反馈
    protected static final String URL_FEEDBACK = "/common/addfFedback";
    //上传App文件时的 token - 七牛
    protected static final String URL_UPLOAD_QINIU_FILE_TOKEN = "/Upload/token";
    //上传App文件
    protected static final String URL_UPLOAD_APP_FILE_SELF_SERVER = "/Upload/appStore";
    //上传App icon
    protected static final String URL_UPLOAD_APP_ICON_SELF_SERVER = "/Upload/appIcon";

    //检查应用商店应用
    protected static final String URL_CHECK_APP_STORE = "/Index/pvAppStore";
    //删除应用商店上传的应用
    protected static final String URL_DEL_APP_STORE = "/Index/delAppStore";
    //获取上传图标 - 七牛
    protected static final String URL_GET_UPLOAD_QINIU_ICON = "/Upload/icon";
    //上传图片
    protected static final String URL_UPLOAD_IMAGE = "/Upload/voucher";
    //获取应用商店列表
    protected static final String URL_LIST_APP_STORE = "/Index/listAppStore";
    //获取用户的云手机列表
    protected static final String URL_LIST_PHONE = "/Index/listPhones";
    //获取一个单独的用户云手机信息。
    protected static final String URL_INFO_PHONE = "/Index/infoPhone";
    //刷新云手机
    protected static final String URL_REFRESH_PHONE = "/Index/refreshPhone";
    protected static final String URL_ROOT_PHONE = "/Index/rootPhone";
    //上传文件
    protected static final String URL_UPLOAD_FILE = "/Index/upload";

    /**
     * Null or empty input is ignored and the previous base stays. Any other string is stored as
     * given, without trimming a trailing slash or checking the scheme.
     */
    public static void updateBaseUrl(String url) {
        if (!TextUtils.isEmpty(url)){
            HttpValues.BASE_URL = url;
        }
    }
}
