/*
 * Nothing is read from the launching intent, whereas the DCloud class passes WeChat's payment
 * result on to the host before closing.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain stand-in of the DCloud host's WeChat payment callback (the WeChat service can't be had
 * here): it finishes at once.
 */
public class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
