/*
 * One background pass builds a flat list of files, both the APK list and the recent list are
 * filtered from it, and both listeners are told together in onSuccess. The task field is both the
 * busy flag for startBrowser and the cancel flag polled by walk.
 */
package io.dcloud.uniplugin.manager;

import android.os.Environment;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ThreadUtils;

import io.dcloud.uniplugin.entity.AppInfoEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Walks the shared storage once on an IO thread (hidden entries and Android/data, Android/obb
 * skipped) and hands the results to the listeners on the main thread: the APK files found, as
 * AppInfoEntity, and the most recently changed files, newest first.
 */
public class FileBrowser {
    private static final String TAG = "FileBrowser";
    /** Recent files: changed within this many days, at most MAX_LAST_FILES of them. */
    private static final long LAST_FILE_DAYS = 30;
    private static final int MAX_LAST_FILES = 100;
    private static final int MAX_DEPTH = 8;

    private OnFileResultListener onFileResultListener;
    private OnLastFileListener onLastFileListener;
    private ThreadUtils.Task<List<File>> task;

    public void setOnFileResultListener(OnFileResultListener listener) {
        onFileResultListener = listener;
    }

    public void setOnLastFileListener(OnLastFileListener listener) {
        onLastFileListener = listener;
    }

    public void startBrowser() {
        // A second call while the previous task is not done does nothing, so two walks never fill
        // lists at once.
        if (task != null && !task.isDone()) {
            return;
        }
        final File root = Environment.getExternalStorageDirectory();
        // Filled on the IO thread and read in onSuccess, which runs after doInBackground returns.
        final List<AppInfoEntity> apkList = new ArrayList<>();
        task = new ThreadUtils.SimpleTask<List<File>>() {
            @Override
            public List<File> doInBackground() {
                List<File> files = new ArrayList<>();
                walk(root, 0, files);
                for (File file : files) {
                    if (file.getName().toLowerCase().endsWith(".apk")) {
                        AppUtils.AppInfo appInfo = AppUtils.getApkInfo(file);
                        // getApkInfo gives null for a file it cannot parse; such files are left
                        // out.
                        if (appInfo != null) {
                            apkList.add(new AppInfoEntity(appInfo, file.length(), ConvertUtils.byte2FitMemorySize(file.length(), 2)));
                        }
                    }
                }
                // LAST_FILE_DAYS is a long, so the product is computed in long: 30 days is
                // 2,592,000,000 ms, more than an int can hold.
                long since = System.currentTimeMillis() - LAST_FILE_DAYS * 24 * 60 * 60 * 1000;
                List<File> lastFiles = new ArrayList<>();
                for (File file : files) {
                    if (file.lastModified() >= since) {
                        lastFiles.add(file);
                    }
                }
                Collections.sort(lastFiles, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        // Arguments reversed so larger timestamps sort first.
                        return Long.compare(o2.lastModified(), o1.lastModified());
                    }
                });
                // Copies the first 100 rather than returning a subList view of the larger list.
                return lastFiles.size() > MAX_LAST_FILES ? new ArrayList<>(lastFiles.subList(0, MAX_LAST_FILES)) : lastFiles;
            }

            @Override
            public void onSuccess(List<File> lastFiles) {
                Log.d(TAG, "startBrowser apk :" + apkList.size() + ", last files :" + lastFiles.size());
                if (onFileResultListener != null) {
                    onFileResultListener.onResult(apkList);
                }
                if (onLastFileListener != null) {
                    onLastFileListener.onLastFileResult(lastFiles);
                }
            }
        };
        ThreadUtils.executeByIo(task);
    }

    private void walk(File dir, int depth, List<File> out) {
        File[] children = dir.listFiles();
        // listFiles gives null for a directory it cannot read; the cancel check here stops the
        // walk at the next directory once destroy runs.
        if (children == null || task.isCanceled()) {
            return;
        }
        for (File child : children) {
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                String path = child.getAbsolutePath();
                // A walk at depth 8 still lists files but enters no directory, so files up to nine
                // levels below the root are collected. The Android/data and Android/obb test
                // matches at any depth.
                if (depth < MAX_DEPTH && !path.endsWith("/Android/data") && !path.endsWith("/Android/obb")) {
                    walk(child, depth + 1, out);
                }
            } else {
                // Only files go into the list; directories never appear in either result.
                out.add(child);
            }
        }
    }

    /**
     * Stops a running walk; no result is handed out after this.
     */
    public void destroy() {
        onFileResultListener = null;
        onLastFileListener = null;
        if (task != null) {
            task.cancel();
        }
    }

    public interface OnFileResultListener {
        void onResult(List<AppInfoEntity> result);
    }

    public interface OnLastFileListener {
        void onLastFileResult(List<File> files);
    }
}
