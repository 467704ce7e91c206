/*
 * Shows the signed-in user's cloud-drive files from the server, with pull-to-refresh, a tap that
 * copies a file's download URL and a long press that deletes the file. refreshAppStore first
 * resolves the user id, either from the cached TestModule.userId or by fetching user info and
 * caching it. loadListAppStore then refills mData, which the adapter reads by position. Deletion
 * runs from a confirmation dialog to performDelTask, and a successful delete calls refreshAppStore
 * again. The loading view and the swipe spinner are started in refreshAppStore and stopped in the
 * callback that ends the request chain.
 */
package io.dcloud.uniplugin.upload;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.ClipboardUtils;

import io.dcloud.uniplugin.BaseActivity;
import io.dcloud.uniplugin.SPUtils;
import io.dcloud.uniplugin.TestModule;
import io.dcloud.uniplugin.entity.AppStoreList;
import io.dcloud.uniplugin.entity.UserInfo;
import io.dcloud.uniplugin.utils.InterfaceFactory;
import io.dcloud.uniplugin.utils.OnResultListener;

import java.util.ArrayList;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

public class UploadAppStoreResultActivity extends BaseActivity {
    private RecyclerView recycler_view;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout ll_noData;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Backing list read by the adapter; it is refilled in place with clear and addAll, so the
     * adapter keeps the same reference across reloads.
     */
    private final List<AppStoreList.AppStoreInfo> mData = new ArrayList<>();
    private InfoAdapter mInfoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_app_store_result);
        recycler_view = findViewById(R.id.recycler_view);
        swipeLayout = findViewById(R.id.swipeLayout);
        ll_noData = findViewById(R.id.ll_noData);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAppStore();
            }
        });
        // The swipe layout is not refreshing yet, so this first load shows the separate loading
        // view.
        refreshAppStore();
    }

    private void refreshAppStore() {
        // During pull-to-refresh the swipe spinner already shows progress. The loading view is
        // therefore added only for loads started in code, such as on create and after a delete.
        if (!swipeLayout.isRefreshing()) {
            showLoading();
        }
        // 获取userId
        if (!TextUtils.isEmpty(TestModule.userId)) {
            // A cached id skips the user-info request entirely.
            loadListAppStore(TestModule.userId);
        } else {
            InterfaceFactory.getUserInfo(new OnResultListener<UserInfo>() {
                @Override
                public void onResult(boolean isSuccess, String msg, UserInfo userInfo) {
                    Log.d("UploadAppStoreResult", "getUserInfo onResult  :" + userInfo);
                    if (isSuccess) {
                        // The numeric id is turned into a string and stored in the static field,
                        // so later refreshes go straight to the list request.
                        String userId = String.valueOf(userInfo.getId());
                        TestModule.userId = userId;
                        loadListAppStore(userId);
                    } else {
                        // On failure no list request follows, so the loading view and the swipe
                        // spinner have to be stopped here.
                        swipeLayout.setRefreshing(false);
                        hideLoading();
                        Toast.makeText(UploadAppStoreResultActivity.this, "用户信息获取失败，请稍后再试[" + msg + "]", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void loadListAppStore(String userId) {
        InterfaceFactory.getListAppStore(userId, new OnResultListener<AppStoreList>() {
            @Override
            public void onResult(boolean isSuccess, String msg, AppStoreList appStoreList) {
                // The spinner is stopped whatever the outcome, before success and failure are
                // handled.
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
                hideLoading();
                if (isSuccess) {
                    Log.d("UploadAppStoreResult", "getListAppStore data :" + appStoreList);
                    mData.clear();
                    // A null payload counts as an empty list, which leads to the no-data view.
                    if (appStoreList != null) {
                        mData.addAll(appStoreList.getList());
                    }
                    if (mData.isEmpty()) {
                        ll_noData.setVisibility(View.VISIBLE);
                        recycler_view.setVisibility(View.GONE);
                    } else {
                        // The hint is about long-pressing records, so it is only considered when
                        // there is at least one record on screen.
                        tips();
                        ll_noData.setVisibility(View.GONE);
                        recycler_view.setVisibility(View.VISIBLE);
                        // The adapter is created on the first non-empty result. Later results only
                        // notify it, because it already reads the refilled mData.
                        if (mInfoAdapter == null) {
                            mInfoAdapter = new InfoAdapter();
                            recycler_view.setAdapter(mInfoAdapter);
                        } else {
                            mInfoAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // On failure mData is left untouched, so the previously shown list stays
                    // visible.
                    Toast.makeText(UploadAppStoreResultActivity.this, "获取任务列表失败，请稍后再试[" + msg + "]", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads a stored boolean and shows the long-press hint only while it is false, then stores
     * true. The hint therefore appears once, unless the stored value is lost.
     */
    private void tips() {
        SPUtils.initSp(getApplication());
        String key = "tips_appstore_del";
        boolean hasTips = SPUtils.readSP(key, false);
        if (!hasTips) {
            Toast.makeText(this, "长按文件记录可以删除云盘文件", Toast.LENGTH_LONG).show();
            SPUtils.saveSP(key, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any callbacks still queued on the main-thread handler before the activity goes
        // away.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private class InfoAdapter extends RecyclerView.Adapter<InfoViewHolder> {

        @Override
        public InfoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new InfoViewHolder(LayoutInflater.from(UploadAppStoreResultActivity.this).inflate(R.layout.layout_item_upload_appstore_result, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(InfoViewHolder infoViewHolder, int i) {
            // The listeners below capture this item and are set again on every bind. A recycled
            // row therefore always acts on the item it currently shows.
            AppStoreList.AppStoreInfo appStoreInfo = mData.get(i);
            infoViewHolder.bindData(appStoreInfo);
            infoViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    delTask(appStoreInfo);
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire and copy the URL.
                    return true;
                }
            });
            infoViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardUtils.copyText(appStoreInfo.getDown_url());
                    Toast.makeText(UploadAppStoreResultActivity.this, "文件下载地址已复制到剪贴板", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    /**
     * Static, so a holder keeps no reference to the activity; it only caches the row's views.
     */
    private static class InfoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iv_icon;

        private final TextView tv_name;
        private final TextView tv_taskId;
        private final TextView tv_filePath;
        private final TextView tv_time;

        public InfoViewHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_fileName);
            tv_taskId = itemView.findViewById(R.id.tv_taskId);
            tv_filePath = itemView.findViewById(R.id.tv_filePath);
            tv_time = itemView.findViewById(R.id.tv_time);
        }

        void bindData(AppStoreList.AppStoreInfo info) {
            // The numeric id is converted to text, since setText with an int would be read as a
            // resource id.
            tv_taskId.setText(String.valueOf(info.getId()));
            tv_name.setText(info.getName());
            tv_filePath.setText(info.getDown_url());
            tv_time.setText(info.getCreate_time());
        }

    }

    /**
     * Asks for confirmation first. Only the positive button starts the delete; the neutral button
     * just closes the dialog.
     */
    private void delTask(final AppStoreList.AppStoreInfo appStoreInfo) {
        new AlertDialog.Builder(this)
                .setTitle("删除云盘文件")
                .setMessage("确认删除云盘文件[" + appStoreInfo.getName() + "]？")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performDelTask(String.valueOf(appStoreInfo.getId()));
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                }).show();
    }

    /**
     * Shows the loading view for the delete request. On success it reloads through
     * refreshAppStore, which shows the loading view again because no swipe is active. On failure
     * the list stays as it was.
     */
    private void performDelTask(String appStoreId) {
        showLoading();
        InterfaceFactory.delAppStore(appStoreId, new OnResultListener<List<String>>() {
            @Override
            public void onResult(boolean isSuccess, String msg, List<String> taskIds) {
                hideLoading();
                if (isSuccess) {
                    Toast.makeText(UploadAppStoreResultActivity.this, "云盘文件删除成功", Toast.LENGTH_LONG).show();
                    refreshAppStore();
                } else {
                    Toast.makeText(UploadAppStoreResultActivity.this, "云盘文件删除失败,请稍后重试[" + msg + "]", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
