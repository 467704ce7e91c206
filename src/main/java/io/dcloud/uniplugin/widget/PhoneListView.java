/*
 * A 200dp-wide side panel that lists the cloud phones of a group. When it becomes visible with an
 * empty list, it loads pages of 30 one after another into phoneList, then notifies the listener
 * and attaches the adapter. Failed loads retry on their own a few times, then show a tap-to-retry
 * message. Choosing a phone fetches its connect parameters, stores its pad code as selectPadCode
 * to highlight it, and hands the result to OnPhoneChangedListener. Two flags, isLoadingPhone and
 * isLoadingConnectParam, stop overlapping list loads and overlapping phone switches.
 */
package io.dcloud.uniplugin.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ConvertUtils;

import io.dcloud.uniplugin.entity.PhoneInfo;
import io.dcloud.uniplugin.entity.PhoneList;
import io.dcloud.uniplugin.utils.InterfaceFactory;
import io.dcloud.uniplugin.utils.OnResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uni.dcloud.io.uniplugin_module.R;

public class PhoneListView extends FrameLayout {
    private TextView tvLoading;
    private RecyclerView rvPhoneList;
    private OnPhoneChangedListener mListener;
    private final List<PhoneList.PhoneInfo> phoneList = new ArrayList<>();
    private String phoneGroupId;
    private boolean isLoadingPhone = false;
    /**
     * Counts consecutive failed list loads; it is reset on a full success or a tap on retry.
     */
    private int retry = 0;
    private final PhoneAdapter phoneAdapter = new PhoneAdapter();
    /**
     * Pad code of the highlighted phone; getCurrentIndex and row highlighting are both based on
     * it.
     */
    private String selectPadCode;
    private boolean isLoadingConnectParam = false;

    public PhoneListView(Context context) {
        super(context);
        init(context);
    }

    public PhoneListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhoneListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_phone_list, this, false);
        addView(view, new FrameLayout.LayoutParams(ConvertUtils.dp2px(200), ViewGroup.LayoutParams.MATCH_PARENT));
        tvLoading = view.findViewById(R.id.tvLoading);
        rvPhoneList = view.findViewById(R.id.rvPhoneList);
        // A tap that reaches this layout itself, such as on the area beside the 200dp panel, hides
        // the whole view.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });
    }

    public int getPhoneSize() {
        return phoneList.size();
    }

    // 刷新云手机列表
    public void refreshPhoneList() {
        // A tap or visibility change during a load is ignored; the running load continues.
        if (isLoadingPhone) {
            return;
        }
        isLoadingPhone = true;
        tvLoading.setVisibility(VISIBLE);
        tvLoading.setText("云手机加载中...");
        performLoadPhoneList(1);
    }

    public void setPhoneGroupId(String phoneGroupId, String selectPadCode) {
        this.phoneGroupId = phoneGroupId;
        this.selectPadCode = selectPadCode;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Reloading happens only while the list is empty; reopening a filled panel reuses the
        // loaded phones.
        if (visibility == VISIBLE && phoneList.isEmpty()) {
            refreshPhoneList();
        }
    }

    private void performLoadPhoneList(final int pageIdx) {
        Map<String, String> map = new HashMap<>();
        // No group id is sent as "0".
        map.put("group_id", TextUtils.isEmpty(phoneGroupId) ? "0" : phoneGroupId);
        map.put("size", "30"); // 每页大小
        map.put("page", "" + pageIdx); // 当前页码
        InterfaceFactory.getListPhone(map, new OnResultListener<PhoneList>() {
            @Override
            public void onResult(boolean isSuccess, String msg, PhoneList data) {
                Log.d("UploadFileActivity", "getListPhone onResult isSuccess  :" + isSuccess + ", msg :" + msg + ",data :" + data);
                if (isSuccess) {
                    // Page 1 replaces the old list; later pages append to it.
                    if (pageIdx == 1) {
                        phoneList.clear();
                    }
                    phoneList.addAll(data.getList());
                    // Paging stops once the count the server reports is reached or a page comes
                    // back empty. For example, a count of 65 loads pages of 30, 30 and 5, then
                    // stops at 65. The empty-page check ends the loop if the count is larger than
                    // what the server returns.
                    if (phoneList.size() < data.getCount() && !data.getList().isEmpty()) {
                        performLoadPhoneList(pageIdx + 1);
                    } else {
                        // 所有云手机加载完成
                        isLoadingPhone = false;
                        retry = 0;
                        tvLoading.setVisibility(GONE);
                        callPhoneListReady();
                        showPhoneList();
                    }
                } else {
                    checkRetryPhoneList();
                }
            }
        });
    }

    private void callPhoneListReady() {
        if (mListener != null) {
            mListener.onPhoneListReady(getCurrentIndex(), getPhoneSize());
        }
    }

    // 多次失败后，提示点击重试
    private void checkRetryPhoneList() {
        // The flag must be cleared first, or the guard in refreshPhoneList would block the reload.
        // A failure on any page restarts from page 1. With retry <= 3, four automatic reloads
        // happen (retry goes 0 to 4), and the fifth failure in a row shows the tap-to-retry
        // message.
        isLoadingPhone = false;
        if (retry <= 3) {
            retry++;
            phoneList.clear();
            refreshPhoneList();
        } else {
            tvLoading.setVisibility(VISIBLE);
            tvLoading.setText("加载失败，点击重试");
            tvLoading.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    retry = 0;
                    refreshPhoneList();
                }
            });
        }
    }

    private void showPhoneList() {
        // The divider is added on the first load only; later loads reuse it.
        if (rvPhoneList.getItemDecorationCount() == 0) {
            rvPhoneList.addItemDecoration(new LineDivider(0, Color.GRAY, 3));
        }
        // The adapter is set again after every load, so all rows rebind with the new list.
        rvPhoneList.setAdapter(phoneAdapter);
    }

    private void loadConnectParams(int position, PhoneList.PhoneInfo item) {
        // Taps made while a switch is still loading are ignored.
        if (isLoadingConnectParam) {
            return;
        }
        isLoadingConnectParam = true;
        InterfaceFactory.getInfoPhone(item.getId(), new OnResultListener<PhoneInfo>() {
            @Override
            public void onResult(boolean isSuccess, String msg, PhoneInfo data) {
                isLoadingConnectParam = false;
                if (isSuccess) {
                    // The highlight follows the pad code from the response, and the rows are
                    // redrawn to move it.
                    selectPadCode = data.getPadcode();
                    phoneAdapter.notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onPhoneChanged(position, data.getPadcode(), data.getResponse());
                    }
                } else {
                    Toast.makeText(getContext(), "云手机切换失败", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private class PhoneAdapter extends RecyclerView.Adapter<PhoneViewHolder> {

        @Override
        public PhoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhoneViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.layout_item_phone_name, parent, false));
        }

        @Override
        public void onBindViewHolder(PhoneViewHolder holder, int position) {
            final PhoneList.PhoneInfo item = phoneList.get(position);
            // isCheck is captured when the row is bound, so tapping the highlighted row does
            // nothing until the rows rebind.
            final boolean isCheck = item.getPadcode().equals(selectPadCode);
            holder.bindData(item, isCheck);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isCheck) {
                        loadConnectParams(position, item);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return phoneList.size();
        }
    }

    private static class PhoneViewHolder extends RecyclerView.ViewHolder {
        private final TextView cb_phone;

        public PhoneViewHolder(View itemView) {
            super(itemView);
            cb_phone = itemView.findViewById(R.id.cb_phone);
        }

        void bindData(PhoneList.PhoneInfo item, boolean isCheck) {
            cb_phone.setText(item.getName() + "\n[" + item.getPadcode() + "]");
            cb_phone.setTextColor(itemView.getContext().getResources().getColor(isCheck ? R.color.yellow : R.color.v_gray_light));
        }
    }

    public interface OnPhoneChangedListener {
        void onPhoneChanged(int position, String padCode, String connectParams);

        /**
         * position is -1 when no loaded phone matches selectPadCode.
         */
        void onPhoneListReady(int position, int count);
    }

    // 获取当前的播放的index
    private int getCurrentIndex() {
        for (int i = 0; i < phoneList.size(); i++) {
            if (phoneList.get(i).getPadcode().equals(selectPadCode)) {
                return i;
            }
        }
        // -1 when selectPadCode is null or not in the list.
        return -1;
    }

    // 播放上一个
    public void loadPreView() {
        int index = getCurrentIndex();
        // index > 0 rules out both -1 and the first item, so with nothing selected loadPreView
        // does nothing.
        if (index > 0 && !phoneList.isEmpty() && index - 1 < phoneList.size()) {
            index = index - 1;
            loadConnectParams(index, phoneList.get(index));
        }
    }

    // 播放下一个
    public void loadNextView() {
        int index = getCurrentIndex();
        // With nothing selected (index -1), this moves to the first phone.
        if (!phoneList.isEmpty() && index + 1 < phoneList.size()) {
            index = index + 1;
            loadConnectParams(index, phoneList.get(index));
        }
    }

    public void setOnPhoneChangedListener(OnPhoneChangedListener listener) {
        mListener = listener;
    }
}
