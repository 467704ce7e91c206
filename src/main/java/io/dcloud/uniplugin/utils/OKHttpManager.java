/*
 * Lazily creates one OkHttpClient (30 s connect, 120 s read and write, with HttpsUtils applied to
 * its builder) and builds requests on it. Each build method adds the Access-Token header and an
 * Api-Auth header fetched from TestModule at build time. It then returns an unexecuted Call that
 * the caller must execute or enqueue. The methods cover JSON, XML and multipart form posts, a
 * multipart post with a progress-tracked file part, a GET with query parameters and a PUT of raw
 * bytes.
 */
package io.dcloud.uniplugin.utils;

import android.util.Log;

import io.dcloud.uniplugin.TestModule;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OKHttpManager    {
    private static OKHttpManager mInstance;
    private OkHttpClient client;
    private MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private MediaType XML = MediaType.parse("application/xml;charset=utf-8");
    private MediaType MEDIA_STREM = MediaType.parse("application/octet-stream");

    private OKHttpManager(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS);
        // Must run before build(), since anything HttpsUtils sets on the builder only reaches a
        // client built afterwards.
        HttpsUtils.buildHttps(builder);
        client = builder.build();
    }

    /**
     * Created on first use and then reused, so every Call shares one connection pool and these
     * timeouts.
     */
    public static OKHttpManager getInstance(){
        if (mInstance == null){
            mInstance = new OKHttpManager();
        }
        return mInstance;
    }

    public Call buildPostCall(String svc,String json){
        RequestBody body = RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .addHeader(HttpValues.HEADER_ACCESS_TOKEN, HttpValues.HEADER_ACCESS_TOKEN_VALUE)
                .addHeader(HttpValues.HEADER_API_AUTH, TestModule.getApiAuthCode())
                .url(svc)
                .post(body)
                .build();
        Call call = client.newCall(request);
        return call;
    }

    public Call buildPostXMLCall(String svc,String xml){
        Log.d("OKHttpManager", "buildPostXMLCall   url ： " + svc + ", xml " + xml );
        RequestBody body = RequestBody.create(xml, XML);
        Request request = new Request.Builder()
                .addHeader(HttpValues.HEADER_ACCESS_TOKEN, HttpValues.HEADER_ACCESS_TOKEN_VALUE)
                .addHeader(HttpValues.HEADER_API_AUTH, TestModule.getApiAuthCode())
                .url(svc)
                .post(body)
                .build();
        Call call = client.newCall(request);
        return call;
    }


    /**
     * Adds one text part per map entry, in the map's iteration order. An empty map makes build()
     * throw IllegalStateException, because OkHttp rejects a multipart body with no parts.
     */
    public Call buildPostCall(String svc,Map<String ,String> params){
        Log.d("OKHttpManager", "buildPostCall url : " + svc + " , params : " + params );
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (String key : params.keySet()){
            builder.addFormDataPart(key,params.get(key));
        }
        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .addHeader(HttpValues.HEADER_ACCESS_TOKEN, HttpValues.HEADER_ACCESS_TOKEN_VALUE)
                .addHeader(HttpValues.HEADER_API_AUTH, TestModule.getApiAuthCode())
                .url(svc)
                .post(body)
                .build();
        Log.d("OKHttpManager", "buildPostCall request : " + request.url() );
        Call call = client.newCall(request);
        return call;
    }

    /**
     * Only the file part is wrapped in ProgressRequestBody, so the listener sees the file bytes
     * and not the form fields. With a null file and an empty map, the multipart build throws as in
     * the form-only post.
     */
    public Call buildPostFileCall(String svc, File file,Map<String, String> params, ProgressRequestListener listener){
        Log.d("OKHttpManager", "buildPostFileCall url .... " + svc + " , params : " + params + ", file :" + file);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (String key : params.keySet()){
            builder.addFormDataPart(key,params.get(key));
        }
        if (file != null){
            RequestBody fileBody = RequestBody.create(MEDIA_STREM,file);
            builder.addFormDataPart("file",file.getName(),new ProgressRequestBody(fileBody,listener));
        }
        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .addHeader(HttpValues.HEADER_ACCESS_TOKEN, HttpValues.HEADER_ACCESS_TOKEN_VALUE)
                .addHeader(HttpValues.HEADER_API_AUTH, TestModule.getApiAuthCode())
                .url(svc)
                .post(body)
                .build();
        Call call = client.newCall(request);
        return call;
    }

    public Call buildGetCall(String url, Map<String, String> params){
        // url must be an absolute http or https URL. The parameters are appended to any query it
        // already has, and HttpUrl percent-encodes them.
        HttpUrl.Builder builder = HttpUrl.get(URI.create(url)).newBuilder();
        for (String key : params.keySet()){
            builder.addQueryParameter(key,params.get(key));
        }
        HttpUrl httpUrl = builder.build();
        Log.d("OKHttpManager", "buildGetCall httpUrl .... " + httpUrl);
        Request request = new Request.Builder()
                .addHeader(HttpValues.HEADER_ACCESS_TOKEN, HttpValues.HEADER_ACCESS_TOKEN_VALUE)
                .addHeader(HttpValues.HEADER_API_AUTH, TestModule.getApiAuthCode())
                .url(httpUrl)
                .build();
        Call call = client.newCall(request);
        return call;
    }

    public Call buildPutBytesCall(String url, Map<String, String> headerParams, byte[] bytes, ProgressRequestListener progressListener){
        // bytes must not be null, because this log line reads its length first.
        Log.d("OKHttpManager", "buildPutBytesCall url .... " + url + ", bytes.length :" + bytes.length + ", headers : " + headerParams);
        RequestBody body = new ProgressRequestBody(RequestBody.create(MEDIA_STREM,bytes),progressListener);
        Request.Builder builder = new Request.Builder()
                .addHeader(HttpValues.HEADER_ACCESS_TOKEN,HttpValues.HEADER_ACCESS_TOKEN_VALUE)
                .addHeader(HttpValues.HEADER_API_AUTH, TestModule.getApiAuthCode() );

        // Caller headers are appended with addHeader, so a name already set above gets a second
        // value rather than being replaced. A null value fails requireNonNull with a
        // NullPointerException.
        for (String key : headerParams.keySet()){
            builder.addHeader(key, Objects.requireNonNull(headerParams.get(key)));
        }

        // header() replaces any Connection entry from headerParams, and close asks OkHttp not to
        // keep the connection for reuse after this PUT.
        Request request = builder.url(url)
                .put(body)
                .header("Connection", "close")
                .build();
        Call call = client.newCall(request);
        return call;
    }
}
