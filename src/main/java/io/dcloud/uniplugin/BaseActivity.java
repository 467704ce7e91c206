/*
 * Gives subclass activities one lazily built loading dialog that the user cannot cancel, which can
 * be shown and hidden repeatedly and is closed when the activity is destroyed.
 */
package io.dcloud.uniplugin;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    private ProgressDialog mLoadingDialog;

    /**
     * Builds the dialog on first use and reuses it afterwards; the isShowing check makes repeated
     * calls harmless.
     */
    protected void showLoading(){
        if(mLoadingDialog == null){
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setIndeterminate(true);
            mLoadingDialog.setMessage("正在加载中");
        }
        if(!mLoadingDialog.isShowing()){
            mLoadingDialog.show();
        }
    }

    protected void hideLoading(){
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }
}
