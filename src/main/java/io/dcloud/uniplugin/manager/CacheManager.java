/*
 * Holds one snapshot of the phone list and a pad-code-to-root-state map, both replaced only when a
 * full multi-page load succeeds, plus three parallel lists of connect data for batch control.
 * Nothing is synchronized, so calls belong on the main thread, where loads finish. The single
 * listener is told after a full load and after each root-state update.
 */
package io.dcloud.uniplugin.manager;

import android.text.TextUtils;
import android.util.Log;

import io.dcloud.uniplugin.entity.PhoneList;
import io.dcloud.uniplugin.utils.InterfaceFactory;
import io.dcloud.uniplugin.utils.OnResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared cache of the user's cloud phones (every group, loaded page by page) and of the connect
 * data picked for batch control. Loads finish on the main thread, where the listener is told.
 */
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final CacheManager INSTANCE = new CacheManager();

    private final List<PhoneList.PhoneInfo> phoneList = new ArrayList<>();
    /** Root state by pad code, from the phone list and from later root/unroot results. */
    private final Map<String, String> rootStatus = new HashMap<>();
    /**
     * Stops a second refresh from starting while pages are still being fetched; it is reset
     * whenever a load ends, on success or failure.
     */
    private boolean isLoadingPhone = false;
    private OnPhoneInfoLoadedListener mListener;

    // 群控时依次缓存的连接数据，三个列表按 putConnectData 的顺序一一对应
    private final ArrayList<String> phoneIdList = new ArrayList<>();
    private final ArrayList<String> padCodeList = new ArrayList<>();
    private final ArrayList<String> connectParamsList = new ArrayList<>();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public void setOnPhoneInfoLoadedListener(OnPhoneInfoLoadedListener listener) {
        mListener = listener;
    }

    // 刷新云手机列表
    public void refreshPhoneList() {
        if (isLoadingPhone) {
            return;
        }
        isLoadingPhone = true;
        performLoadPhoneList(1, new ArrayList<>());
    }

    private void performLoadPhoneList(final int page, final List<PhoneList.PhoneInfo> loaded) {
        Map<String, String> map = new HashMap<>();
        // Each request asks for 30 phones; page counts from 1.
        map.put("group_id", "0");
        map.put("size", "30");
        map.put("page", "" + page);
        InterfaceFactory.getListPhone(map, new OnResultListener<PhoneList>() {
            @Override
            public void onResult(boolean isSuccess, String msg, PhoneList data) {
                Log.d(TAG, "getListPhone onResult isSuccess :" + isSuccess + ", msg :" + msg + ", page :" + page);
                // On failure or an empty body the load ends: the old cache and root states stay,
                // pages already fetched are dropped, and the listener is not called.
                if (!isSuccess || data == null || data.getList() == null) {
                    isLoadingPhone = false;
                    return;
                }
                loaded.addAll(data.getList());
                // Fetches the next page while fewer phones than count have arrived, and an empty
                // page ends the loop, so a count the pages never reach cannot loop forever. With
                // count 65 the totals run 30, 60, then 65: three requests.
                if (loaded.size() < data.getCount() && !data.getList().isEmpty()) {
                    performLoadPhoneList(page + 1, loaded);
                    return;
                }
                isLoadingPhone = false;
                phoneList.clear();
                phoneList.addAll(loaded);
                // Root states set by updatePhoneRootStatus are replaced here by the list's values.
                rootStatus.clear();
                for (PhoneList.PhoneInfo info : loaded) {
                    rootStatus.put(info.getPadcode(), info.getRoot_permission());
                }
                if (mListener != null) {
                    mListener.onPhoneListLoaded();
                }
            }
        });
    }

    /**
     * Returns the live list, not a copy, so callers see and can change the cache itself; the three
     * getters hold the same phone at the same index.
     */
    public ArrayList<String> getPadCodeList() {
        return padCodeList;
    }

    public ArrayList<String> getPhoneIdList() {
        return phoneIdList;
    }

    public ArrayList<String> getConnectParamsList() {
        return connectParamsList;
    }

    public void clearConnectData() {
        phoneIdList.clear();
        padCodeList.clear();
        connectParamsList.clear();
    }

    /**
     * No duplicate check, so putting a phone twice lists it twice; call clearConnectData before a
     * new batch.
     */
    public void putConnectData(String id, String padCode, String connectParams) {
        phoneIdList.add(id);
        padCodeList.add(padCode);
        connectParamsList.add(connectParams);
    }

    /**
     * The phone's name, or the pad code itself while the phone is not (yet) in the list.
     */
    public String findPhoneNameByPadCode(String padCode) {
        PhoneList.PhoneInfo info = findPhone(padCode);
        return info == null || TextUtils.isEmpty(info.getName()) ? padCode : info.getName();
    }

    /**
     * The phone's id, or null while the phone is not (yet) in the list.
     */
    public String findPhoneIdByPadCode(String padCode) {
        PhoneList.PhoneInfo info = findPhone(padCode);
        return info == null ? null : info.getId();
    }

    /**
     * False for a pad code missing from the map, or for any state other than ROOT.
     */
    public boolean isRootPhone(String padCode) {
        return InterfaceFactory.PERMISSION_ROOT.equals(rootStatus.get(padCode));
    }

    /**
     * Keeps the phone's new root state ("ROOT" / "UNROOT") and tells the listener, as after a load.
     */
    public void updatePhoneRootStatus(String padCode, String rootPermission) {
        rootStatus.put(padCode, rootPermission);
        if (mListener != null) {
            mListener.onPhoneListLoaded();
        }
    }

    /**
     * Linear scan; entries with a null pad code never match, and a null padCode finds nothing.
     */
    private PhoneList.PhoneInfo findPhone(String padCode) {
        for (PhoneList.PhoneInfo info : phoneList) {
            if (info.getPadcode() != null && info.getPadcode().equals(padCode)) {
                return info;
            }
        }
        return null;
    }

    public interface OnPhoneInfoLoadedListener {
        void onPhoneListLoaded();
    }
}
