/*
 * Lets the user pick phones from one group and start batch control of them. On creation it pages
 * through the phone list request, 30 items at a time and retrying on failure, then shows every
 * phone in a checkbox list with all of them selected. The selection is a map keyed by padcode,
 * shared by the adapter, the select-all toggle and the start button. Starting fetches connection
 * parameters for each selected id one after another into CacheManager, then opens
 * NativePageActivity with a cache flag set.
 */
package io.dcloud.uniplugin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.entity.PhoneList;
import io.dcloud.uniplugin.manager.CacheManager;
import io.dcloud.uniplugin.utils.InterfaceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uni.dcloud.io.uniplugin_module.R;

public class BatchCtrlActivity extends BaseActivity {

    /**
     * Intent extra holding the group id; when it is missing or empty, requests fall back to group
     * "0".
     */
    public static final String KEY_GROUP_ID = "KEY_GROUP_ID";

    /**
     * Collects every page of the current load; it is cleared when page 1 arrives and before a
     * retry.
     */
    private final List<PhoneList.PhoneInfo> phoneList = new ArrayList<>();

    /**
     * Selected phones keyed by padcode, so phones sharing a padcode count once; its size is what
     * the 25-phone limit checks.
     */
    private final Map<String,PhoneList.PhoneInfo> cacheSelectPhoneMap = new HashMap<>();

    private String phoneGroupId = "0";

    /**
     * Guards refreshPhoneList so that a second load cannot start while pages are still being
     * fetched.
     */
    private boolean isLoadingPhone = false;

    /**
     * Counts failed loads; it is reset only by tapping the no-data view.
     */
    private int retry = 0;

    /**
     * State of the select-all toggle; it starts true because showPhoneList selects every phone.
     */
    private boolean isAllSelect = true;

    /**
     * Ids of the selected phones in map iteration order, indexed by downloadConnectParams.
     */
    private final List<String> selectIdList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_ctrl_select);
        phoneGroupId = getIntent().getStringExtra(KEY_GROUP_ID);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCtrlPhone();
            }
        });
        // The list load starts before the SDK init call; both run on every creation, but
        // initMICSDK does its setup only once per process.
        refreshPhoneList();
        ModuleIniter.initMICSDK(getApplication());
    }


    private void refreshPhoneList(){
        if(isLoadingPhone){
            return;
        }
        isLoadingPhone = true;
        showLoading();
        performLoadPhoneList(1);
    }

    /**
     * Requests one page and, on success, calls itself with page+1 until the collected count
     * reaches data.getCount() or a page comes back empty. Example: a count of 65 gives pages 1, 2
     * and 3 with 30, 30 and 5 items, and then the list is shown.
     */
    private void performLoadPhoneList(int page){
        Map<String,String> map = new HashMap<>();
        map.put("group_id", TextUtils.isEmpty(phoneGroupId) ? "0" : phoneGroupId);
        map.put("size","30");
        map.put("page",""+page);

        InterfaceFactory.getListPhone(map, (isSuccess, msg, data) -> {
            Log.d("UploadFileActivity","getListPhone onResult isSuccess  :"+isSuccess +", msg :"+msg+",data :"+data);
            if(isSuccess){
                // Page 1 starts a fresh list, so a reload does not append to old results.
                if(page == 1){
                    phoneList.clear();
                }
                phoneList.addAll(data.getList());
                // The empty-page check ends the loop if the reported count is larger than the
                // number of items the server returns.
                if(phoneList.size() < data.getCount() && !data.getList().isEmpty()){
                    performLoadPhoneList(page+1);//继续请求下一页数据
                }else{
                    isLoadingPhone = false;
                    hideLoading();
                    showPhoneList();
                }
            }else{
                checkRetryPhoneList();
            }
        });
    }

    /**
     * Retries while retry is 0 through 3, so four retries follow the first failure before the
     * no-data view appears; each retry starts again from page 1.
     */
    private void checkRetryPhoneList(){
        // Cleared first so that the guard in refreshPhoneList lets the retry through.
        isLoadingPhone = false;
        if(retry <= 3){
            retry++;
            phoneList.clear();
            refreshPhoneList();
        }else {
            hideLoading();
            findViewById(R.id.tv_noData).setVisibility(View.VISIBLE);
            // Tapping the no-data view resets the counter and starts a new load with a full retry
            // budget.
            findViewById(R.id.tv_noData).setOnClickListener(view -> {
                retry = 0;
                refreshPhoneList();
            });
        }
    }

    /**
     * Selects every loaded phone again and attaches a new adapter and select-all handler each time
     * it runs.
     */
    private void showPhoneList(){
        cacheSelectPhoneMap.clear();
        for (PhoneList.PhoneInfo info : phoneList) {
            if(!cacheSelectPhoneMap.containsKey(info.getPadcode())){
                cacheSelectPhoneMap.put(info.getPadcode(),info);
            }
        }
        findViewById(R.id.tv_noData).setVisibility(View.GONE);
        RecyclerView rv_phone_list = findViewById(R.id.phoneRv);
        rv_phone_list.setLayoutManager(new LinearLayoutManager(this));
        PhoneAdapter adapter = new PhoneAdapter();
        rv_phone_list.setAdapter(adapter);
        TextView tv_selectAll = findViewById(R.id.tv_selectAll);
        tv_selectAll.setText(isAllSelect ? "取消全选" : "全选设备");
        tv_selectAll.setOnClickListener(v -> {
            // Deselecting empties the map, while selecting adds every phone back and keeps
            // existing entries; the label then names the next action.
            if(isAllSelect){
                cacheSelectPhoneMap.clear();
                adapter.notifyDataSetChanged();
            }else{
                for (PhoneList.PhoneInfo info : phoneList) {
                    if(!cacheSelectPhoneMap.containsKey(info.getPadcode())){
                        cacheSelectPhoneMap.put(info.getPadcode(),info);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
            isAllSelect = !isAllSelect;
            tv_selectAll.setText(isAllSelect ? "取消全选" : "全选设备");
        });
    }

    /**
     * Rejects an empty selection or more than 25 phones before any request is made.
     */
    private void startCtrlPhone() {
        if(cacheSelectPhoneMap.isEmpty()){
            Toast.makeText(this, "请选择需要控制的云手机", Toast.LENGTH_LONG).show();
            return;
        }
        if(cacheSelectPhoneMap.size() > 25){
            Toast.makeText(this, "手机端一次性最多群控25台，请分批群控或使用电脑版", Toast.LENGTH_LONG).show();
            return;
        }
        showLoading();
        selectIdList.clear();
        for (String key : cacheSelectPhoneMap.keySet()) {
            PhoneList.PhoneInfo info = cacheSelectPhoneMap.get(key);
            selectIdList.add(info.getId());
        }
        // Old connection data is cleared so that the cache holds only this selection's entries.
        CacheManager.getInstance().clearConnectData();
        downloadConnectParams(0);
    }

    /**
     * 逐个下载所选云手机的连接参数，全部完成后开始群控
     */
    private void downloadConnectParams(int index){
        // Index equal to size is the stop case; an empty id list never gets here because
        // startCtrlPhone rejects an empty selection.
        if(index == selectIdList.size()){
            hideLoading();
            performCtrl();
            return;
        }
        log("startCtrlPhone  downloadConnectParams index :"+index);
        String id = selectIdList.get(index);
        InterfaceFactory.getInfoPhone(id, (isSuccess, msg, data) -> {
            log("startCtrlPhone downloadConnectParams getInfoPhone isSuccess :"+isSuccess+",msg :"+msg+",data :"+data);
            // Each request starts only after the previous one succeeds. No further id is requested
            // after a failure, which closes the loading dialog and tells the user.
            if(isSuccess){
                CacheManager.getInstance().putConnectData(id,data.getPadcode(),data.getResponse());
                downloadConnectParams(index+1);
            }else{
                hideLoading();
                Toast.makeText(this, "云手机连接参数获取失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void performCtrl(){
        Intent it = new Intent(this, NativePageActivity.class);
        // Passes the group id and KEY_USE_CACHE set to true; the connection data in CacheManager
        // is what downloadConnectParams stored.
        it.putExtra("KEY_GROUP_ID", phoneGroupId);
        it.putExtra("KEY_USE_CACHE", true);
        startActivity(it);
    }

    private void log(String msg){
        Log.d("BatchCtrlActivity",msg);
    }

    private static class PhoneViewHolder extends RecyclerView.ViewHolder{
        private final AppCompatCheckBox cb_phone;

        public PhoneViewHolder(View itemView) {
            super(itemView);
            cb_phone = itemView.findViewById(R.id.cb_phone);
        }

        void bindData(PhoneList.PhoneInfo data,boolean checked){
            // The label is the name followed by the padcode in brackets.
            cb_phone.setText(data.getName()+"["+data.getPadcode()+"]");
            cb_phone.setChecked(checked);
        }
    }

    private class PhoneAdapter extends RecyclerView.Adapter<PhoneViewHolder>{
        @NonNull
        @Override
        public PhoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhoneViewHolder(getLayoutInflater().inflate(R.layout.layout_item_phone_info,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhoneViewHolder holder, int position) {
            PhoneList.PhoneInfo info = phoneList.get(position);
            // The listener is removed before setChecked; otherwise binding a recycled holder would
            // fire the previous item's listener and change the selection map.
            holder.cb_phone.setOnCheckedChangeListener(null);
            holder.bindData(info,cacheSelectPhoneMap.containsKey(info.getPadcode()));
            holder.cb_phone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking adds the phone by padcode and unchecking removes it, keeping the
                    // map in step with the ticks.
                    if(isChecked){
                        if(!cacheSelectPhoneMap.containsKey(info.getPadcode())){
                            cacheSelectPhoneMap.put(info.getPadcode(),info);
                        }
                    }else{
                        cacheSelectPhoneMap.remove(info.getPadcode());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return phoneList.size();
        }
    }
}
