/*
 * Test screen that requests storage and phone-state permissions. Once they are granted it
 * prefetches one-key login and reveals the one-pass button, whose tap starts that login. Two
 * helpers build intents: one opens the upload screen with an empty pad-code list and group id "1",
 * the other opens batch control with group id "0".
 */
package io.dcloud.uniplugin.upload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.blankj.utilcode.util.PermissionUtils;

import io.dcloud.uniplugin.BaseActivity;
import io.dcloud.uniplugin.BatchCtrlActivity;
import io.dcloud.uniplugin.manager.OneKeyLoginManager;

import java.util.ArrayList;

import uni.dcloud.io.uniplugin_module.R;

public class UploadTestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        PermissionUtils.permission("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE").callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                OneKeyLoginManager.getInstance().prefetch();
                // The button is revealed only after both permissions are granted.
                findViewById(R.id.btnOnePass).setVisibility(View.VISIBLE);
            }

            @Override
            public void onDenied() {

            }
        }).request();
        findViewById(R.id.btnOnePass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OneKeyLoginManager.getInstance().onePass();
            }
        });
    }

    private void gotoUploadFile() {
        Intent intent = new Intent(this, UploadFileActivity.class);
        ArrayList<String> padCodes = new ArrayList<>();
        // An empty list is passed, so the upload screen gets no pad codes.
        intent.putStringArrayListExtra("KEY_PAD_CODE", padCodes);
        intent.putExtra("KEY_GROUP_ID", "1");
        startActivity(intent);
    }

    private void goBatchCtrl() {
        Intent intent = new Intent(this, BatchCtrlActivity.class);
        intent.putExtra("KEY_GROUP_ID", "0");
        startActivity(intent);
    }
}
