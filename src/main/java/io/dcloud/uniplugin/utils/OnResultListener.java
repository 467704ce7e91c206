package io.dcloud.uniplugin.utils;

/**
 * QiNiuUploadManager passes the upload error text as msg and the server JSON as data.
 */
public interface OnResultListener<T> {
    void onResult(boolean success,String msg,T data);
}
