/*
 * Fakes progress on a background thread: every 800 ms it adds 1 and posts the new value to a
 * main-looper handler, stopping at 95, so a full run takes 76 seconds. cancel() may be called from
 * any thread; the volatile flag ends the loop at its next check, and clearing the listener stops
 * further posts.
 */
package io.dcloud.uniplugin.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 类描述：模拟进度条 间隔 0.8秒增加一下进度并显示，极限为95%
 */
public class CancelableProgressThread extends Thread{

    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private int progress;
    private volatile boolean isCancel = false;
    private OnProgressListener progressListener;

    public CancelableProgressThread(OnProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void run() {
        //间隔 0.8秒增加一下进度并显示，极限为95%
        while(progress < 95){
            if(isCancel) {
                break;
            }
            try{
                Thread.sleep(800);
                progress += 1;
                if(progressListener != null){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reads progress when the runnable executes, not when it is posted,
                            // and skips the update if cancel() came in between.
                            OnProgressListener listener = progressListener;
                            if (listener != null) listener.onProgress(progress);
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * A tick that is already sleeping still increments once more, but with the listener cleared it
     * posts nothing.
     */
    public void cancel() {
        isCancel = true;
        progressListener = null;
    }
}
