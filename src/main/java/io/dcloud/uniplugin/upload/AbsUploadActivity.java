/*
 * Uploads a list of local app files one at a time and then either pushes each uploaded file to the
 * selected cloud phones or leaves it on the cloud disk, recording each push in the local database.
 * startUploadFile checks the input, then readyUploadFile and preCheck run in turn, and
 * performUploadFile takes the file at waitingUploadIdx through upload. A successful upload either
 * goes straight to postFileDone (cloud disk) or becomes a queue of batched push tasks that
 * startPostToVMTasks runs strictly one after another before calling postFileDone. postFileDone
 * moves on to the next file, or hides the progress views and posts true to pushLiveData, whose
 * observer opens the matching result screen. The selection lists, the two queue indexes and the
 * autoInstall snapshot are shared state that these steps read and advance in that order.
 */
package io.dcloud.uniplugin.upload;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.blankj.utilcode.util.FileUtils;

import io.dcloud.uniplugin.BaseActivity;
import io.dcloud.uniplugin.SPUtils;
import io.dcloud.uniplugin.database.DatabaseHolder;
import io.dcloud.uniplugin.database.PostFileInfo;
import io.dcloud.uniplugin.entity.DeviceParamResult;
import io.dcloud.uniplugin.entity.DeviceParams;
import io.dcloud.uniplugin.entity.FileUploadResult;
import io.dcloud.uniplugin.entity.PhoneList;
import io.dcloud.uniplugin.entity.WaitUploadFileInfo;
import io.dcloud.uniplugin.utils.InterfaceFactory;
import io.dcloud.uniplugin.utils.OnProgressListener;
import io.dcloud.uniplugin.utils.OnResultListener;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import uni.dcloud.io.uniplugin_module.R;

public class AbsUploadActivity extends BaseActivity {
    /**
     * True means files only go to the cloud disk and are not pushed to phones.
     * setupSelectPhoneList sets it, and it decides both whether upload pushes after success and
     * which result screen goResult opens.
     */
    protected boolean uploadVDisk = false;
    /**
     * Index into waitingUploadFileList of the file now being uploaded. readyUploadFile resets it
     * to 0 and postFileDone advances it.
     */
    private int waitingUploadIdx = 0;
    private final List<WaitUploadFileInfo> waitingUploadFileList = new ArrayList<>();
    /**
     * Snapshot of the checkbox taken when a run starts, so toggling the box mid-run does not
     * change later push requests. It is sent as 1 or 0.
     */
    private boolean autoInstall = false;
    /**
     * Static, so the value is shared by every instance of this activity and its subclasses. Here
     * it is only logged.
     */
    protected static boolean checkAppStore = false;
    protected static boolean appStoreFirst = false;
    /**
     * postFileDone sets it with postValue, which may be called from any thread. The
     * lifecycle-bound observer only receives it while this activity is started.
     */
    protected final MutableLiveData<Boolean> pushLiveData = new MutableLiveData<>();
    /**
     * Kept in step with selectPhoneInfoList by setupSelectPhoneList. The pad codes are what pushes
     * send, and the info list supplies names and phone types.
     */
    protected final List<String> selectPhonePadCodeList = new ArrayList<>();
    protected final ArrayList<PhoneList.PhoneInfo> selectPhoneInfoList = new ArrayList<>();
    /**
     * Stays null until setupUploadCheckBox runs. readyUploadFile reads it without a null check, so
     * the layout must be set up before an upload starts.
     */
    protected AppCompatCheckBox cbAutoInstall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a true value opens the result screen. A false or null value does nothing.
        pushLiveData.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                if (result) {
                    goResult();
                }
            }
        });
    }

    /**
     * Device mode and cloud-disk mode open different result screens.
     */
    protected void goResult() {
        if (!uploadVDisk) {
            startActivity(new Intent(this, UploadResultActivity.class));
        } else {
            startActivity(new Intent(this, UploadAppStoreResultActivity.class));
        }
    }

    protected void setupUploadCheckBox() {
        cbAutoInstall = findViewById(R.id.cbAutoInstall);
    }


    private ProgressDialog mProgressDialog;

    protected void updateProgress(String appName, int progress) {
        // The dialog is created once and reused. Its max of 100 means progress is a percentage
        // from 0 to 100. Progress that arrives after the screen has gone shows nothing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(100);
        }
        mProgressDialog.setMessage("正在上传[" + appName + "]");
        mProgressDialog.setProgress(progress);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * The progress dialog is only dismissed, not released, so updateProgress can show it again for
     * the next file.
     */
    @Override
    protected void hideLoading() {
        super.hideLoading();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected void toast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
    }

    protected void setupSelectPhoneList(List<PhoneList.PhoneInfo> phoneInfoList) {
        // An empty selection switches to cloud-disk mode and hides the auto-install box. The
        // previous device selection is left unchanged. A non-empty one switches back to device
        // mode and shows the box again.
        if (phoneInfoList.isEmpty()) {  //就上到云盘了
            uploadVDisk = true;
            if (cbAutoInstall != null) {
                cbAutoInstall.setVisibility(View.INVISIBLE);
            }
            return;
        }
        uploadVDisk = false;
        if (cbAutoInstall != null) {
            cbAutoInstall.setVisibility(View.VISIBLE);
        }
        selectPhoneInfoList.clear();
        selectPhonePadCodeList.clear();
        selectPhoneInfoList.addAll(phoneInfoList);
        for (PhoneList.PhoneInfo phoneInfo : phoneInfoList) {
            selectPhonePadCodeList.add(phoneInfo.getPadcode());
        }
    }


    /**
     * True only in device mode with no phone selected. Cloud-disk mode never disables uploading.
     */
    protected boolean disableUpload() {
        return !uploadVDisk && getSelectPhoneSize() == 0;
    }

    protected int getSelectPhoneSize() {
        return selectPhoneInfoList.size();
    }

    protected boolean hasContainsPadCode(String padCode) {
        return selectPhonePadCodeList.contains(padCode);
    }


    /**
     * With no phone selected in device mode, or with no files, a toast is shown and nothing
     * starts. The first cloud-disk upload asks for confirmation once. Only pressing the confirm
     * button stores the flag and continues, so dismissing the dialog another way starts nothing
     * and asks again next time.
     */
    protected void startUploadFile(List<WaitUploadFileInfo> uploadFileList) {
        if (!uploadVDisk && selectPhoneInfoList.isEmpty()) {
            toast("请选择上传的云手机");
            return;
        } else if (uploadFileList.isEmpty()) {
            toast("请选择需要上传的应用");
            return;
        }
        SPUtils.initSp(getApplication());
        if (uploadVDisk && !SPUtils.readSP("upload_vdisk_tips", false)) {
            new AlertDialog.Builder(this)
                    .setTitle("上传到云盘")
                    .setMessage("上传到星河云盘的应用可以在使用完以后删除")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SPUtils.saveSP("upload_vdisk_tips", true);
                            readyUploadFile(uploadFileList);
                        }
                    })
                    .show();
        } else {
            readyUploadFile(uploadFileList);
        }

    }


    //上传的第一步，准备下
    private void readyUploadFile(List<WaitUploadFileInfo> readyUploadFileList) {
        // From here the run uses copies: the file list is copied into waitingUploadFileList, so
        // later changes to the caller's list do not affect it.
        this.autoInstall = cbAutoInstall.isChecked();
        this.waitingUploadIdx = 0;
        this.waitingUploadFileList.clear();
        this.waitingUploadFileList.addAll(readyUploadFileList);
        // When storage permission is missing, the request uses code 1000 and this method goes no
        // further.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            preCheck();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
        }
    }


    /**
     * Finds the first selected phone whose type id is 4, taken from the combo when one is present
     * and otherwise from the phone type. If such a phone exists, any file ending in "apk" that
     * fails isSupport32Bit aborts the whole run with a toast naming that phone. Other files are
     * not checked.
     */
    private void preCheck() {
        String only32BitPhoneName = "";
        boolean hasOnly32BitPhone = false;
        for (int i = 0; i < selectPhoneInfoList.size(); i++) {
            PhoneList.PhoneInfo phoneInfo = selectPhoneInfoList.get(i);
            Log.d("UploadFileActivity", "preCheck .............. phoneInfo  :" + phoneInfo);
            if (phoneInfo.getCombo() != null) {
                if (phoneInfo.getCombo().getPhoneTypeId() == 4) {
                    only32BitPhoneName = phoneInfo.getName();
                    hasOnly32BitPhone = true;
                    break;
                }
            } else if (phoneInfo.getPhoneType() != null && phoneInfo.getPhoneType().getId() == 4) {
                only32BitPhoneName = phoneInfo.getName();
                hasOnly32BitPhone = true;
                break;
            }
        }
        if (hasOnly32BitPhone) {
            for (int i = 0; i < waitingUploadFileList.size(); i++) {
                WaitUploadFileInfo uploadFileInfo = waitingUploadFileList.get(i);
                if (uploadFileInfo.getLocalPath().endsWith("apk") && !isSupport32Bit(uploadFileInfo.getLocalPath())) {
                    toast("[" + only32BitPhoneName + "]机型不支持64位apk上传,请选用星河其他机型，或更换32位安装包");
                    return;
                }
            }
        }

        // The loading view is shown once for the whole run. Each failure path and the final
        // postFileDone hide it.
        showLoading();
        performUploadFile();
    }


    /**
     * Returns true as soon as an entry sits under an armeabi-v7a or armeabi lib folder, or when
     * the APK has no lib folder at all (pure Java). An APK with native libraries only for other
     * ABIs, or one that cannot be read, returns false.
     */
    public boolean isSupport32Bit(String apkFilePath) {
        // try-with-resources closes the archive on every return path, including the early return
        // inside the loop.
        try (ZipFile zip = new ZipFile(apkFilePath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            ZipEntry entry;
            boolean hasLib = false;
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                if (entry.getName().startsWith("lib/armeabi-v7a/") || entry.getName().startsWith("lib/armeabi/")) {
                    return true;
                }
                // Any other lib/ entry marks the APK as native. For example, one holding only
                // lib/arm64-v8a/ ends with hasLib true and returns false.
                hasLib |= entry.getName().startsWith("lib/");
            }
            return !hasLib;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    private void performUploadFile() {
        // Needs a non-empty list, which startUploadFile guarantees, and an index below its size,
        // which postFileDone checks before calling back in.
        WaitUploadFileInfo waitUploadFileInfo = waitingUploadFileList.get(waitingUploadIdx);
        Log.d("UploadFileActivity", "performUploadFile waitingUploadIdx : " + (waitingUploadIdx) + " , waitUploadFileInfo  :" + waitUploadFileInfo);
        String localFilePath = waitUploadFileInfo.getLocalPath();
        String appName = waitUploadFileInfo.getAppName();
        // A missing file ends the run like a failed upload: a toast, and the loading view and the
        // progress dialog are hidden. Later files are not attempted.
        if (FileUtils.isFileExists(localFilePath)) {
            Log.d("UploadFileActivity", "checkAppStore 是否检查市场 :" + checkAppStore);
            upload(localFilePath, appName);
        } else {
            toast("文件" + localFilePath + "不存在");
            hideLoading();
        }
    }

    /**
     * Animates a fake progress from 0 to 100 over 600 ms and then pushes the file to a copy of the
     * selected pad codes.
     */
    private void startMonitorUpload(String localFilePath, String appName, String fileUrl) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setDuration(600);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                // 获取动画的当前值
                int progress = (int) animation.getAnimatedValue();
                updateProgress(appName, progress);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                File file = new File(localFilePath);
                postFileTOVMPhone(new ArrayList<>(selectPhonePadCodeList),
                        appName,
                        file.getName(),
                        localFilePath,
                        fileUrl);
            }
        });
        valueAnimator.start();
    }

    /**
     * Showing progress 0 first opens the dialog before the first network callback arrives. Only
     * every fifth percent is logged, but each progress value updates the dialog.
     */
    private void upload(String localFilePath, String appName) {
        updateProgress(appName, 0);
        InterfaceFactory.uploadFileToQiNiu(new File(localFilePath), uploadVDisk, new OnProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (progress % 5 == 0) {
                    Log.d("UploadFileActivity", "uploadFile onProgress progress  :" + progress);
                }
                updateProgress(appName, progress);
            }
        }, new OnResultListener<FileUploadResult>() {
            @Override
            public void onResult(boolean isSuccess, String msg, FileUploadResult data) {
                Log.d("UploadFileActivity", "uploadFile onResult isSuccess  :" + isSuccess + ",msg :" + msg + ",data :" + data);
                if (isSuccess) {
                    if (!uploadVDisk) {
                        // A copy is passed because postFileTOVMPhone removes codes from the list
                        // it receives, which would otherwise empty the selection.
                        postFileTOVMPhone(new ArrayList<>(selectPhonePadCodeList),
                                appName,
                                data.getFileName(),
                                localFilePath,
                                data.getFileUrl());
                    } else {
                        postFileDone();
                    }
                } else {
                    // A failed upload stops the whole run. An empty message is replaced by a
                    // generic unknown-error text.
                    toast("上传文件失败（" + (TextUtils.isEmpty(msg) ? "未知错误" : msg) + "）");
                    hideLoading();
                }
            }
        });
    }

    /**
     * Falls back to the pad code itself when no selected phone has that code, so a record always
     * gets a non-null name.
     */
    private String findPhoneName(String padcode) {
        for (int i = 0; i < selectPhoneInfoList.size(); i++) {
            if (selectPhoneInfoList.get(i).getPadcode().equals(padcode)) {
                return selectPhoneInfoList.get(i).getName();
            }
        }
        return padcode;
    }

    /**
     * Upper limit on the pad codes sent in one push request.
     */
    private final int SINGLE_BATCH_POST_SIZE = 50;
    /**
     * Position of the next task in waitingPostToVMTasks. postFileTOVMPhone resets it and
     * startPostToVMTasks advances it.
     */
    private int waitingPostTaskIdx = 0;

    private final List<WaitingPostToVMTask> waitingPostToVMTasks = new ArrayList<>();

    /**
     * One push request: a batch of pad codes plus the api type ("new" or "old") and the file
     * details that every record made from it shares.
     */
    private static class WaitingPostToVMTask {
        List<String> padCodes;
        String apiType;
        String appName;
        String fileName;
        String localPath;
        String fileUrl;

        public WaitingPostToVMTask(List<String> padCodes, String apiType, String appName, String fileName, String localPath, String fileUrl) {
            this.padCodes = padCodes;
            this.apiType = apiType;
            this.appName = appName;
            this.fileName = fileName;
            this.localPath = localPath;
            try {
                // Decodes percent escapes once, so "+" also becomes a space. A malformed escape
                // makes the decode throw, and the raw URL is kept instead.
                this.fileUrl = URLDecoder.decode(fileUrl, "UTF-8");
            } catch (Exception e) {
                this.fileUrl = fileUrl;
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return "WaitingPostToVMTask{" +
                    ", apiType='" + apiType + '\'' +
                    ", appName='" + appName + '\'' +
                    ", fileName='" + fileName + '\'' +
                    ", localPath='" + localPath + '\'' +
                    ", fileUrl='" + fileUrl + '\'' +
                    '}';
        }
    }


    /**
     * Builds a fresh task queue for one file, dropping any tasks still queued, so it must not be
     * called while a previous queue is running. The given list is changed in place.
     */
    protected void postFileTOVMPhone(List<String> devicePadCodes,
                                     String appName,
                                     String fileName,
                                     String localPath,
                                     String fileUrl) {
        List<String> newDevicePadCodes = new ArrayList<>();
        for (int i = 0; i < devicePadCodes.size(); i++) {
            String s = devicePadCodes.get(i);
            // Pad codes starting with "VMS" go to the "new" api. All others stay in the argument
            // list for the "old" api.
            if (s.startsWith("VMS")) {
                newDevicePadCodes.add(s);
            }
        }
        waitingPostTaskIdx = 0;
        waitingPostToVMTasks.clear();
        //VMS 开头的设备用 new 接口，其余用 old 接口，每批最多 SINGLE_BATCH_POST_SIZE 台
        if (!newDevicePadCodes.isEmpty()) {
            devicePadCodes.removeAll(newDevicePadCodes);
            // Ceiling division. For example, 120 codes give 120/50 = 2 plus 1 for the remainder of
            // 20, so 3 batches: [0,50), [50,100) and [100,120).
            int batchNewUploadSizeTimes = newDevicePadCodes.size() / SINGLE_BATCH_POST_SIZE + (newDevicePadCodes.size() % SINGLE_BATCH_POST_SIZE == 0 ? 0 : 1);
            int batchIdx = 0;
            while (batchIdx < batchNewUploadSizeTimes) {
                // Java evaluates arguments left to right, so the start index uses batchIdx before
                // ++batchIdx raises it for the end index and for the loop test. The batch is a
                // subList view of newDevicePadCodes, which is not changed afterwards.
                WaitingPostToVMTask task = new WaitingPostToVMTask(newDevicePadCodes.subList(batchIdx * SINGLE_BATCH_POST_SIZE, Math.min(newDevicePadCodes.size(), SINGLE_BATCH_POST_SIZE * (++batchIdx))), "new", appName, fileName, localPath, fileUrl);
                waitingPostToVMTasks.add(task);
            }
        }
        Log.d("UploadFileActivity", "postFileTOVMPhone new empty newDevicePadCodes  :" + newDevicePadCodes);
        Log.d("UploadFileActivity", "postFileTOVMPhone old up DevicePadCodes  :" + devicePadCodes);
        // The "old" batches are queued after all "new" ones. If both lists are empty, the queue is
        // empty and startPostToVMTasks goes straight to postFileDone.
        int batchSizeTimes = devicePadCodes.size() / SINGLE_BATCH_POST_SIZE + (devicePadCodes.size() % SINGLE_BATCH_POST_SIZE == 0 ? 0 : 1);
        int batchIdx = 0;
        while (batchIdx < batchSizeTimes) {
            WaitingPostToVMTask task = new WaitingPostToVMTask(devicePadCodes.subList(batchIdx * SINGLE_BATCH_POST_SIZE, Math.min(devicePadCodes.size(), SINGLE_BATCH_POST_SIZE * (++batchIdx))), "old", appName, fileName, localPath, fileUrl);
            waitingPostToVMTasks.add(task);
        }
        startPostToVMTasks();
    }

    /**
     * Ends one file. Either the next file starts with the same selection and autoInstall, or the
     * run finishes.
     */
    private void postFileDone() {
        waitingUploadIdx++;
        if (waitingUploadIdx < waitingUploadFileList.size()) {
            performUploadFile();
        } else {
            hideLoading();
            pushLiveData.postValue(true);
        }
    }

    /**
     * Sends one batch and records the outcome in the database before passing the result on to the
     * caller.
     */
    private void performPostFileTOVMPhone(WaitingPostToVMTask waitingPostToVMTask, OnResultListener<DeviceParamResult> resultOnResultListener) {
        List<String> devicePadCodes = waitingPostToVMTask.padCodes;
        String apiType = waitingPostToVMTask.apiType;
        String appName = waitingPostToVMTask.appName;
        String fileName = waitingPostToVMTask.fileName;
        String localPath = waitingPostToVMTask.localPath;
        // The task already holds the decoded URL.
        String fileUrl = waitingPostToVMTask.fileUrl;
        DeviceParams deviceParams = new DeviceParams();
        //是否自动安装
        deviceParams.setAutoInstall(autoInstall ? 1 : 0);
        //推送文件名称
        deviceParams.setFileName(fileName);
        //推送文件链接 fileUrl
        deviceParams.setFileUrl(fileUrl);
        //需要操作的设备列表
        deviceParams.setPadCodes(devicePadCodes);
        Log.d("UploadFileActivity", "postFileTOVMPhone start params :" + deviceParams + " , apiType :" + apiType);

        InterfaceFactory.postFileTOVMPhone(deviceParams, apiType, new OnResultListener<DeviceParamResult>() {
            @Override
            public void onResult(boolean isSuccess, String msg, DeviceParamResult data) {
                Log.d("UploadFileActivity", "postFileTOVMPhone onResult isSuccess  :" + isSuccess + ",msg :" + msg + ",data :" + data);
                // On failure or an empty reply, one row is written for each requested pad code,
                // with task id "---" and status 8. On success, one row is written for each
                // returned task with status 5, so a pad code missing from the reply gets no row.
                if (!isSuccess || data == null || data.getData() == null) {
                    for (String padCode : devicePadCodes) {
                        PostFileInfo postFileInfo = new PostFileInfo();
                        postFileInfo.setName(findPhoneName(padCode));
                        // Rows fall back to the file name when the app name is empty, and they
                        // prefer the local path over the URL.
                        postFileInfo.setAppName(TextUtils.isEmpty(appName) ? fileName : appName);
                        postFileInfo.setTaskId("---");
                        postFileInfo.setAutoInstall(deviceParams.getAutoInstall());
                        postFileInfo.setFileUrl(TextUtils.isEmpty(localPath) ? fileUrl : localPath);
                        postFileInfo.setPadCode(padCode);
                        postFileInfo.setTime(System.currentTimeMillis());
                        postFileInfo.setUserId("UserId1");
                        postFileInfo.setTaskStatus(8);
                        DatabaseHolder.getDatabase().postFileInfoDao().insert(postFileInfo);
                    }
                } else {
                    for (DeviceParamResult.TaskInfo taskInfo : data.getData()) {
                        PostFileInfo postFileInfo = new PostFileInfo();
                        postFileInfo.setName(findPhoneName(taskInfo.getPadCode()));
                        postFileInfo.setAppName(TextUtils.isEmpty(appName) ? fileName : appName);
                        postFileInfo.setTaskId(taskInfo.getTaskId());
                        postFileInfo.setAutoInstall(deviceParams.getAutoInstall());
                        postFileInfo.setFileUrl(TextUtils.isEmpty(localPath) ? fileUrl : localPath);
                        postFileInfo.setPadCode(taskInfo.getPadCode());
                        postFileInfo.setTime(System.currentTimeMillis());
                        postFileInfo.setUserId("UserId1");
                        postFileInfo.setTaskStatus(5);
                        DatabaseHolder.getDatabase().postFileInfoDao().insert(postFileInfo);
                    }
                }
                // The listener gets every outcome, failures included, so one failed batch does not
                // stop the later ones.
                if (resultOnResultListener != null) {
                    resultOnResultListener.onResult(isSuccess, msg, data);
                }
            }
        });
    }


    /**
     * Dismisses both the loading view and the progress dialog before the window goes away.
     */
    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }

    /**
     * Runs the queue one request at a time. Each callback advances the index and calls back in, so
     * the next batch only starts after the previous reply. When the queue is used up, it is
     * cleared and the run moves to the next file.
     */
    private void startPostToVMTasks() {
        Log.d("UploadFileActivity", "startPostToVMTasks waitingPostTaskIdx  :" + waitingPostTaskIdx + ",waitingPostToVMTasks :" + waitingPostToVMTasks);
        if (waitingPostTaskIdx < waitingPostToVMTasks.size()) {
            performPostFileTOVMPhone(waitingPostToVMTasks.get(waitingPostTaskIdx), new OnResultListener<DeviceParamResult>() {
                @Override
                public void onResult(boolean isSuccess, String msg, DeviceParamResult data) {
                    waitingPostTaskIdx++;
                    startPostToVMTasks();
                }
            });
        } else {
            waitingPostToVMTasks.clear();
            postFileDone();
        }
    }
}
