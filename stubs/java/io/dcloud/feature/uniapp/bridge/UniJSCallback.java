package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in of the DCloud uni-app host (not served): a JavaScript callback handed to a module
 * method. invoke answers once; invokeAndKeepAlive answers and keeps the callback for more.
 */
public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
