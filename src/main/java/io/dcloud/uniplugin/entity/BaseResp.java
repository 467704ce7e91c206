/*
 * T is the type of data, so one envelope class serves any payload; read data only after checking
 * the code.
 */
package io.dcloud.uniplugin.entity;

/**
 * The service's envelope {"code":…,"msg":…,"data":…}; code 1 means success.
 */
public class BaseResp<T> {

    /**
     * Primitive int, so a response without a code reads as 0, which is not the success value 1.
     */
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BaseResp{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
