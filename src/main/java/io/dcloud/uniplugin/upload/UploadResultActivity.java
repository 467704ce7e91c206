/*
 * Lists locally stored file-push tasks from the database and polls the server every 5 s for tasks
 * that are not yet finished. A task counts as finished at status 7 (success) or 8 (failure). The
 * LiveData observer is the hub: each result refills mData, compares it with uploadingList to spot
 * tasks reaching 7 or 8, redraws the list and starts refreshTaskIdStatus. refreshTaskIdStatus
 * groups unfinished task ids by pad-code prefix and queries each group through updateTaskInfo,
 * which saves changed statuses with insertBatch. The list and the toasts are driven only by what
 * the observed query delivers.
 */
package io.dcloud.uniplugin.upload;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;

import io.dcloud.uniplugin.BaseActivity;
import io.dcloud.uniplugin.database.DatabaseHolder;
import io.dcloud.uniplugin.database.PostFileInfo;
import io.dcloud.uniplugin.entity.TaskParams;
import io.dcloud.uniplugin.entity.TaskParamsResult;
import io.dcloud.uniplugin.log.LogManager;
import io.dcloud.uniplugin.utils.InterfaceFactory;
import io.dcloud.uniplugin.utils.OnResultListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uni.dcloud.io.uniplugin_module.R;

public class UploadResultActivity extends BaseActivity {
    private RecyclerView recycler_view;
    private LinearLayout ll_noData;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Latest rows from the observed query, read directly by the adapter.
     */
    private final List<PostFileInfo> mData = new ArrayList<>();
    /**
     * Tasks seen unfinished when tracking was seeded; a task leaves this list when its status
     * turns 7 or 8.
     */
    private final List<PostFileInfo> uploadingList = new ArrayList<>();
    private InfoAdapter mInfoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_result);
        recycler_view = findViewById(R.id.recycler_view);
        ll_noData = findViewById(R.id.ll_noData);
        View iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(UploadResultActivity.this)
                        .setTitle("清空数据")
                        .setMessage("确认清空数据？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 清空数据
                                DatabaseHolder.getDatabase().postFileInfoDao().cleanData();
                            }
                        })
                        .setNeutralButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        }).show();

            }
        });
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        // observe(this) binds delivery to the activity lifecycle, so no results arrive after it is
        // destroyed.
        LiveData<List<PostFileInfo>> liveDatas = DatabaseHolder.getDatabase().postFileInfoDao().queryInfo();
        liveDatas.observe(this, new Observer<List<PostFileInfo>>() {
            @Override
            public void onChanged(List<PostFileInfo> postFileInfos) {
                Log.d("UploadResultActivity", "postFileInfos :" + postFileInfos);
                mData.clear();
                if (postFileInfos != null) {
                    mData.addAll(postFileInfos);
                }

                int needToastMsg = 0; //  0 不显示， 1：安装成功， 2：安装失败
                // An empty list is treated as a first query. It is also empty once every tracked
                // task has finished, so the next update re-seeds from the current rows and shows
                // no toast. Tasks added while the list is non-empty are not tracked, so their
                // completion does not toast.
                if (uploadingList.isEmpty()) { // 第一次查询，保存上传中的任务
                    for (int i = 0; i < mData.size(); i ++) {
                        PostFileInfo postFileInfo = mData.get(i);
                        if (postFileInfo.getTaskStatus() != 7 && postFileInfo.getTaskStatus() != 8) {
                            uploadingList.add(postFileInfo);
                        }
                    }

                } else {
                    // 判断任务是否有完成的
                    for (int i = 0; i < mData.size(); i ++) {
                        PostFileInfo postFileInfo = mData.get(i);
                        for (int j = 0; j < uploadingList.size(); j++) {
                            PostFileInfo item = uploadingList.get(j);
                            if (item.getTaskId().equals(postFileInfo.getTaskId())) {
                                if (postFileInfo.getTaskStatus() == 7) {
                                    // 安装完成
                                    uploadingList.remove(item);
                                    // With several tasks finishing in one update, the last match
                                    // in mData order decides the single toast. For example, A
                                    // turns 7 and then B turns 8, so the value ends as 2 and only
                                    // the failure toast shows.
                                    needToastMsg = 1;
                                } else if (postFileInfo.getTaskStatus() == 8) {
                                    // 安装失败
                                    uploadingList.remove(item);
                                    needToastMsg = 2;
                                }
                                break;
                            }
                        }
                    }
                    // 完成toast 提示
                    if (needToastMsg == 1) {
                        ToastUtils.showLong("文件已推送到云手机");
                    } else if (needToastMsg == 2) {
                        ToastUtils.showLong("文件推送到云手机失败");
                    }
                }

                Log.d("UploadResultActivity", "uploadingList :" + uploadingList);

                if (mData.isEmpty()) {
                    ll_noData.setVisibility(View.VISIBLE);
                    recycler_view.setVisibility(View.GONE);
                } else {
                    ll_noData.setVisibility(View.GONE);
                    recycler_view.setVisibility(View.VISIBLE);
                    if (mInfoAdapter == null) {
                        mInfoAdapter = new InfoAdapter();
                        recycler_view.setAdapter(mInfoAdapter);
                    } else {
                        mInfoAdapter.notifyDataSetChanged();
                    }

                    // Runs on every non-empty update, in addition to its own delayed re-posts.
                    refreshTaskIdStatus();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Collects the ids of unfinished tasks. If any exist, it posts another run of itself 5 s later
     * and sends one query per non-empty group. Each call that finds unfinished tasks posts its own
     * follow-up.
     */
    private void refreshTaskIdStatus() {
        List<String> newTaskIds = new ArrayList<>(); // 新的接口
        List<String> oldTaskIds = new ArrayList<>(); // 老的接口
        List<String> newTaskIdsH = new ArrayList<>(); // 横屏机型新的接口
        // 获取 taskIds
        for (int i = 0; i < mData.size(); i ++) {
            PostFileInfo info = mData.get(i);
            // 判断是否已安装成功
            if (info.getTaskStatus() == 7 || info.getTaskStatus() == 8) {
                continue;
            }
            // The pad-code prefix picks the query type: "VMH..." goes to "newh", "VMS..." goes to
            // "new" and anything else goes to "old". For example, "VMS123" lands in newTaskIds.
            if (info.getPadCode().startsWith("VMH")) {
                newTaskIdsH.add(info.getTaskId());
            } else if (info.getPadCode().startsWith("VMS")) {
                newTaskIds.add(info.getTaskId());
            } else {
                oldTaskIds.add(info.getTaskId());
            }
        }
        // With no unfinished tasks the polling chain ends here. It restarts only when the observer
        // calls again.
        if (newTaskIds.isEmpty() && oldTaskIds.isEmpty() && newTaskIdsH.isEmpty()) {
            return;
        }
        // The run is posted on the main looper and removed in onDestroy.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshTaskIdStatus();
            }
        }, 5000);

        // 竖屏机型 用新版接口查询任务
        updateTaskInfo(newTaskIds, "new");
        // 横屏机型 用新版接口查询任务
        updateTaskInfo(newTaskIdsH, "newh");
        // 其他老版接口查询，没有带VMS的普通机型
        updateTaskInfo(oldTaskIds, "old");
    }

    // 查询状态
    private void updateTaskInfo(List<String> taskIds, String type) {
        // An empty group sends no request.
        if (taskIds.isEmpty()) {
            return;
        }
        // All ids of one group go into a single request.
        TaskParams taskParams = new TaskParams(taskIds);
        InterfaceFactory.queryTaskResult(taskParams, type, new OnResultListener<TaskParamsResult>() {
            @Override
            public void onResult(boolean isSuccess, String msg, TaskParamsResult taskParamsResult) {
                Log.d("UploadResultActivity", "queryTaskResult onResult isSuccess:" + isSuccess + ",msg :" + msg + ", data :" + taskParamsResult);
                LogManager.getInstance().pushLog("queryTaskResult onResult isSuccess:" + isSuccess + ",msg :" + msg + ", data :" + taskParamsResult);
                if (isSuccess && taskParamsResult != null) {
                    List<TaskParamsResult.TaskResult> results = taskParamsResult.getData();
                    if (results == null) {
                        return;
                    }
                    List<PostFileInfo> waitUpdateData = new ArrayList<>();
                    for (int i = 0; i < results.size(); i++) {
                        TaskParamsResult.TaskResult result = results.get(i);
                        for (int j = 0; j < mData.size(); j++) {
                            PostFileInfo info = mData.get(j);
                            // The server's task id is turned into a string to match the stored
                            // string id.
                            if (String.valueOf(result.getTaskId()).equals(info.getTaskId())) {
                                // The boxed Integers are compared as int values, because == on
                                // Integer objects would compare references.
                                if (result.getTaskStatus().intValue() != info.getTaskStatus().intValue()) {
                                    // This also changes the object held in mData, but the adapter
                                    // is not notified here. The row redraws when the observer
                                    // delivers the saved data.
                                    info.setTaskStatus(result.getTaskStatus());
                                    waitUpdateData.add(info);
                                }
                                break;
                            }
                        }
                    }
                    if (waitUpdateData.size() > 0) {
                        Log.d("UploadResultActivity", "insertBatch waitUpdateData :" + waitUpdateData);
                        // Only rows whose status changed are written, and only when at least one
                        // changed.
                        DatabaseHolder.getDatabase().postFileInfoDao().insertBatch(waitUpdateData);
                    }
                }
            }
        });
    }

    private class InfoAdapter extends RecyclerView.Adapter<InfoViewHolder> {

        @Override
        public InfoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new InfoViewHolder(LayoutInflater.from(UploadResultActivity.this).inflate(R.layout.layout_item_upload_result, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(InfoViewHolder infoViewHolder, int i) {
            PostFileInfo info = mData.get(i);
            infoViewHolder.bindData(info);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private static class InfoViewHolder extends RecyclerView.ViewHolder {

        /**
         * One formatter per holder, used only inside bindData.
         */
        private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

        private final TextView tv_name;
        private final TextView tv_time;
        private final TextView tv_fileName;
        private final TextView tv_padcode;
        private final TextView tv_taskId;
        private final TextView tv_filePath;
        private final TextView tv_autoInstall;
        private final TextView tv_taskStatus;

        public InfoViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_fileName = itemView.findViewById(R.id.tv_fileName);
            tv_padcode = itemView.findViewById(R.id.tv_padcode);
            tv_taskId = itemView.findViewById(R.id.tv_taskId);
            tv_filePath = itemView.findViewById(R.id.tv_filePath);
            tv_autoInstall = itemView.findViewById(R.id.tv_autoInstall);
            tv_taskStatus = itemView.findViewById(R.id.tv_taskStatus);
        }

        void bindData(PostFileInfo info) {
            tv_fileName.setText(info.getAppName());
            tv_filePath.setText(info.getFileUrl());
            tv_taskId.setText(info.getTaskId());
            tv_padcode.setText(info.getPadCode());
            tv_name.setText(info.getName());
            // getTime is passed to Date(long), so it is read as milliseconds since the epoch.
            tv_time.setText(format.format(new Date(info.getTime())));
            // 1 shows as yes; any other value shows as no.
            tv_autoInstall.setText(info.getAutoInstall() == 1 ? "是" : "否");
            // 8 shows as failed, 7 as succeeded, and any other status as in progress.
            if (info.getTaskStatus() == 8) {
                tv_taskStatus.setText("安装失败");
            } else if (info.getTaskStatus() == 7) {
                tv_taskStatus.setText("安装成功");
            } else {
                tv_taskStatus.setText("安装中");
            }
        }

    }
}
