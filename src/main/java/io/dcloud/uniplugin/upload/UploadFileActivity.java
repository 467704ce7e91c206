/*
 * Lets the user pick app packages and send them to chosen cloud phones or, in cloud-disk mode,
 * without any phone. The packages are either installed apps read on a background thread or the
 * not-installed list that FileBrowser delivers, and the user can instead type a network address.
 * The cloud-phone list is fetched page by page from InterfaceFactory and shown in a bottom dialog.
 * Ticks in that dialog stay in a scratch list until confirmed, and are then copied into the
 * inherited pad-code and phone-info lists. One app-selection list is shared by both app adapters,
 * and checkCanUpload reruns after every change to apps, phones, URL mode or the cloud-disk radio,
 * which keeps the upload button and size label current. onCreate binds every view before the first
 * loads start, because their callbacks write straight into those views.
 */
package io.dcloud.uniplugin.upload;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ThreadUtils;

import io.dcloud.uniplugin.ModuleIniter;
import io.dcloud.uniplugin.entity.AppInfoEntity;
import io.dcloud.uniplugin.entity.AppStoreResultInfo;
import io.dcloud.uniplugin.entity.PhoneList;
import io.dcloud.uniplugin.entity.WaitUploadFileInfo;
import io.dcloud.uniplugin.manager.FileBrowser;
import io.dcloud.uniplugin.utils.InterfaceFactory;
import io.dcloud.uniplugin.utils.OnResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Receives the not-installed app list through onResult as FileBrowser's listener. The upload
 * flags, phone selection lists and upload helpers used below come from AbsUploadActivity.
 */
public class UploadFileActivity extends AbsUploadActivity implements FileBrowser.OnFileResultListener {
    /**
     * 打开当前页面所需要的参数：选中的云手机列表
     */
    public static final String KEY_PAD_CODE = "KEY_PAD_CODE";
    /**
     * Intent extra holding the phone group id. A missing extra yields null, which
     * performLoadPhoneList replaces with "0" when it builds the request.
     */
    public static final String KEY_GROUP_ID = "KEY_GROUP_ID";

    /**
     * Two checkbox pairs (the Sec boxes twin the first two) drive the same two inherited flags,
     * and syncCheckBoxStatus keeps each pair showing one state.
     */
    protected AppCompatCheckBox cbAppStoreFirst;
    protected AppCompatCheckBox cbAppStoreFirstSec;
    protected AppCompatCheckBox cbCheckAppStore;
    protected AppCompatCheckBox cbCheckAppStoreSec;

    private TextView tvSelectAppSize;

    /**
     * Holds llApp and llFile as its two children. Which one is next decides whether a tab tap
     * animates at all.
     */
    private ViewSwitcher viewSwitcher;

    private LinearLayout llApp;
    private LinearLayout llFile;
    private LinearLayout llRecommend;

    private Animation leftInAnim;
    private Animation leftOutAnim;
    private Animation rightInAnim;
    private Animation rightOutAnim;

    private TextView tvViewApp;
    private TextView tvViewFile;
    private View lineViewApp;
    private View lineViewFile;

    private TextView tvSelectPhoneName;
    private TextView tvSelectPhoneNum;

    private View layoutFileUrl;
    private View layoutFileBtn;
    private EditText etFileUrl;
    private ImageView ivUrlArrow;

    private TextView btnUpload;

    private RecyclerView notInstallRv;
    private TextView tvNotInstallTitle;
    private RecyclerView installRv;
    private TextView tvInstallTitle;

    private AppAdapter installAdapter;
    private AppAdapter notInstallAdapter;
    /**
     * Apps picked for upload, shared by both adapters so a pick in either list counts toward one
     * button total. Membership checks rely on AppInfoEntity equality.
     */
    private final List<AppInfoEntity> selectUploadAppList = new ArrayList<>();
    /**
     * Rows handed to the adapters, which copy them again in updateData.
     */
    private final List<AppInfoEntity> installData = new ArrayList<>();
    private final List<AppInfoEntity> notInstallData = new ArrayList<>();

    /**
     * Reports not-installed packages to onResult once started in loadNotInstallApp, and is
     * destroyed in onDestroy.
     */
    private final FileBrowser fileBrowser = new FileBrowser();

    private AppCompatDialog phoneListDialog;
    /**
     * All phones fetched for the current group across every loaded page. A non-empty list makes
     * refreshPhoneList open the dialog without fetching again.
     */
    private final List<PhoneList.PhoneInfo> phoneList = new ArrayList<>();
    /**
     * 弹窗中临时勾选的云手机列表，确认后才生效
     */
    private final List<String> cacheSelectPhoneList = new ArrayList<>();
    /**
     * 加载手机列表之前，已选中的云手机列表
     */
    private final ArrayList<String> preSelectPadCodeList = new ArrayList<>();
    /**
     * 手机分组id
     */
    private String phoneGroupId = "0";
    /**
     * 是否正在加载手机列表
     */
    private boolean isLoadingPhone = false;
    /**
     * 加载云手机列表重试次数
     */
    private int retry = 0;

    /**
     * True while the dialog's select-all label reads as "clear all". It is computed when the
     * dialog opens and flipped on each tap.
     */
    private boolean isAllSelect = false;

    private RadioGroup rg_upload;
    private RadioButton rb_upload_vp;
    private RadioButton rb_upload_vd;

    private LinearLayout ll_vp_list;

    private TextView tv_upload_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupUploadCheckBox and every findViewById below.
        setContentView(R.layout.activity_file_upload);
        setupUploadCheckBox();

        ModuleIniter.initApplication(getApplication());
        // Pad codes passed by the caller are only matched against phones once the list has loaded,
        // in checkPrePadCode.
        ArrayList<String> preSelectPadCode = getIntent().getStringArrayListExtra(KEY_PAD_CODE);
        if (preSelectPadCode != null) {
            preSelectPadCodeList.addAll(preSelectPadCode);
        }
        // Overwrites the "0" default, possibly with null when the extra is absent.
        phoneGroupId = getIntent().getStringExtra(KEY_GROUP_ID);

        leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out);
        rightInAnim = AnimationUtils.loadAnimation(this, R.anim.right_in);
        leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in);
        rightOutAnim = AnimationUtils.loadAnimation(this, R.anim.right_out);

        viewSwitcher = findViewById(R.id.viewSwitcher);

        llApp = findViewById(R.id.llApp);
        llFile = findViewById(R.id.llFile);
        llRecommend = findViewById(R.id.llRecommend);

        btnUpload = findViewById(R.id.btnUpload);

        tvSelectAppSize = findViewById(R.id.tvSelectAppSize);

        tvViewApp = findViewById(R.id.tvViewApp);
        tvViewFile = findViewById(R.id.tvViewFile);
        lineViewApp = findViewById(R.id.lineViewApp);
        lineViewFile = findViewById(R.id.lineViewFile);

        tvSelectPhoneNum = findViewById(R.id.tvSelectPhoneNum);
        tvSelectPhoneName = findViewById(R.id.tvSelectPhoneName);

        cbCheckAppStore = findViewById(R.id.cbCheckAppStore);
        cbAppStoreFirst = findViewById(R.id.cbAppStoreFirst);
        cbCheckAppStoreSec = findViewById(R.id.cbCheckAppStoreSec);
        cbAppStoreFirstSec = findViewById(R.id.cbAppStoreFirstSec);

        notInstallRv = findViewById(R.id.notInstallRv);
        tvNotInstallTitle = findViewById(R.id.tvNotInstallTitle);

        installRv = findViewById(R.id.installRv);
        tvInstallTitle = findViewById(R.id.tvInstallTitle);

        // The flags take the layout's initial check state before any listener attaches, so they
        // match the boxes from the start.
        checkAppStore = cbCheckAppStore.isChecked();
        appStoreFirst = cbAppStoreFirst.isChecked();
        addCheckBoxAction();

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_upload_list = findViewById(R.id.tv_upload_list);
        tv_upload_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goResult();
            }
        });

        findViewById(R.id.ll_fileExplore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file pages need a selected phone unless cloud-disk mode is on. Without one,
                // the phone list is loaded or shown instead. In cloud-disk mode they get no
                // phones, which keeps them in that mode.
                if (!uploadVDisk && selectPhoneInfoList.isEmpty()) {
                    toast("请先选择需要上传的云手机");
                    refreshPhoneList(true, true);
                    return;
                }

                // Storage permission is requested when missing. The browser opens either way,
                // after a toast if permission was denied.
                if (!PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionUtils.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .callback(new PermissionUtils.SingleCallback() {
                                @Override
                                public void callback(boolean isAllGranted, List<String> granted, List<String> deniedForever, List<String> denied) {
                                    if (!isAllGranted) {
                                        Toast.makeText(UploadFileActivity.this, "文件浏览需要存储权限", Toast.LENGTH_SHORT).show();
                                    }
                                    FileExploreActivity.show(UploadFileActivity.this, uploadVDisk ? new ArrayList<>() : selectPhoneInfoList);
                                }
                            }).request();
                } else {
                    FileExploreActivity.show(UploadFileActivity.this, uploadVDisk ? new ArrayList<>() : selectPhoneInfoList);
                }
            }
        });

        findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InterfaceFactory.checkAppStore("com.brilaza.vpmall", "1.1.2", new OnResultListener<List<AppStoreResultInfo>>() {
                    @Override
                    public void onResult(boolean isSuccess, String msg, List<AppStoreResultInfo> data) {
                        Log.d("UploadFileActivity", "checkAppStore onResult isSuccess  :" + isSuccess + ", msg :" + msg + ",data :" + data);
                    }
                });
            }
        });
        findViewById(R.id.ll_lastFiles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same phone guard and permission flow as the file-explorer entry, but it opens
                // the recent-files screen instead.
                if (!uploadVDisk && selectPhoneInfoList.isEmpty()) {
                    toast("请先选择需要上传的云手机");
                    refreshPhoneList(true, true);
                    return;
                }

                if (!PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionUtils.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .callback(new PermissionUtils.SingleCallback() {
                                @Override
                                public void callback(boolean isAllGranted, List<String> granted, List<String> deniedForever, List<String> denied) {
                                    if (!isAllGranted) {
                                        Toast.makeText(UploadFileActivity.this, "文件浏览需要存储权限", Toast.LENGTH_SHORT).show();
                                    }
                                    LastFileActivity.show(UploadFileActivity.this, uploadVDisk ? new ArrayList<>() : selectPhoneInfoList);
                                }
                            }).request();
                } else {
                    LastFileActivity.show(UploadFileActivity.this, uploadVDisk ? new ArrayList<>() : selectPhoneInfoList);
                }
            }
        });

        findViewById(R.id.viewApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getNextView is the hidden child, so it equals llApp only while the file page
                // shows. Tapping the tab that is already shown does nothing.
                if (viewSwitcher.getNextView() == llApp) {
                    viewSwitcher.setInAnimation(leftInAnim);
                    viewSwitcher.setOutAnimation(rightOutAnim);
                    viewSwitcher.showNext();
                    selectView(true);
                }
            }
        });
        findViewById(R.id.viewFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewSwitcher.getNextView() == llFile) {
                    // The file page slides in from the right while the app page leaves to the
                    // left, mirroring the app tab's animations.
                    viewSwitcher.setInAnimation(rightInAnim);
                    viewSwitcher.setOutAnimation(leftOutAnim);
                    viewSwitcher.showNext();
                    selectView(false);
                }
            }
        });

        layoutFileUrl = findViewById(R.id.layoutFileUrl);
        layoutFileBtn = findViewById(R.id.layoutFileBtn);
        ivUrlArrow = findViewById(R.id.ivUrlArrow);
        etFileUrl = findViewById(R.id.etFileUrl);
        findViewById(R.id.ll_fileSwitch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL panel's visibility is the mode itself (see isUploadUrl), so toggling it
                // switches between URL upload and package upload.
                if (layoutFileUrl.getVisibility() == View.VISIBLE) {
                    resetUrlUpload();
                } else {
                    openUrlUpload();
                }
                // The button text and state depend on the mode, so they are recomputed after each
                // toggle.
                checkCanUpload();
            }
        });

        findViewById(R.id.llInstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses or expands the installed list together with its divider line.
                if (installRv.getVisibility() == View.VISIBLE) {
                    installRv.setVisibility(View.GONE);
                    findViewById(R.id.lineInstallApp).setVisibility(View.GONE);
                } else {
                    installRv.setVisibility(View.VISIBLE);
                    findViewById(R.id.lineInstallApp).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.llNotInstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notInstallRv.getVisibility() == View.VISIBLE) {
                    notInstallRv.setVisibility(View.GONE);
                    findViewById(R.id.lineNotInstallApp).setVisibility(View.GONE);
                } else {
                    notInstallRv.setVisibility(View.VISIBLE);
                    findViewById(R.id.lineNotInstallApp).setVisibility(View.VISIBLE);
                }
            }
        });

        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at tap time, so an open URL panel routes the tap to uploadUrl
                // even while apps are selected.
                if (isUploadUrl()) {
                    uploadUrl();
                } else {
                    uploadFiles();
                }
            }
        });

        findViewById(R.id.tv_look_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPhoneList(true, true);
            }
        });

        // Both app loads finish asynchronously. checkRetryPhoneList then starts the first phone
        // fetch, which counts as attempt one. With no pre-selected codes, that fetch shows the
        // loading view and, on success, the dialog.
        loadInstallApp();
        loadNotInstallApp();
        checkRetryPhoneList();
        checkCanUpload();
        // Runs last. Its resetVDiskUI call applies the inherited uploadVDisk value to the phone
        // row, auto-install box and list label.
        initVpRadiaGroup();
    }

    /**
     * URL mode is defined only by the panel being visible; no separate flag is kept.
     */
    private boolean isUploadUrl() {
        return layoutFileUrl.getVisibility() == View.VISIBLE;
    }

    private void openUrlUpload() {
        layoutFileUrl.setVisibility(View.VISIBLE);
        layoutFileBtn.setVisibility(View.GONE);
        ivUrlArrow.setImageResource(R.mipmap.ic_arrow_up);
        // INVISIBLE rather than GONE keeps the bottom row's layout fixed while the size label and
        // auto-install box are hidden.
        tvSelectAppSize.setVisibility(View.INVISIBLE);
        cbAutoInstall.setVisibility(View.INVISIBLE);
    }

    private void resetUrlUpload() {
        layoutFileUrl.setVisibility(View.GONE);
        layoutFileBtn.setVisibility(View.VISIBLE);
        ivUrlArrow.setImageResource(R.mipmap.ic_arrow_down);
        tvSelectAppSize.setVisibility(View.VISIBLE);
        cbAutoInstall.setVisibility(View.VISIBLE);
    }

    private void uploadUrl() {
        String fileUrl = etFileUrl.getText().toString();

        // Unlike uploadFiles, this check ignores cloud-disk mode, so a URL upload always needs at
        // least one phone.
        if (selectPhoneInfoList.isEmpty()) {
            toast("请选择上传的云手机");
            refreshPhoneList(true, true);
            return;
        }

        if (TextUtils.isEmpty(fileUrl)) {
            toast("请输入上传文件地址");
            etFileUrl.requestFocus();
            return;
        }

        if (!fileUrl.startsWith("http")) {
            fileUrl = "http://" + fileUrl;
        }
        // A new list is built from the pad codes, so later selection changes do not alter the list
        // passed for this upload.
        postFileTOVMPhone(new ArrayList<>(selectPhonePadCodeList),
                "网络地址文件",
                "网络地址文件",
                fileUrl,
                fileUrl);
    }

    private void uploadFiles() {
        // Cloud-disk mode needs no phone. Otherwise, with none chosen, the dialog opens (loading
        // the list first if needed) instead of uploading.
        if (!uploadVDisk && selectPhoneInfoList.isEmpty()) {
            toast("请选择上传的云手机");
            refreshPhoneList(true, true);
            return;
        }

        if (selectUploadAppList.isEmpty()) {
            toast("请选择需要上传的应用");
            return;
        }

        List<WaitUploadFileInfo> uploadFileList = new ArrayList<>();
        // Each selected app becomes one entry of its package file path and display name, in the
        // order the apps were picked.
        for (AppInfoEntity entity : selectUploadAppList) {
            String filePath = entity.appInfo.getPackagePath();
            String fileName = entity.appInfo.getName();
            WaitUploadFileInfo info = new WaitUploadFileInfo(filePath, fileName);
            uploadFileList.add(info);
        }

        startUploadFile(uploadFileList);
    }

    private void initVpRadiaGroup() {
        rg_upload = findViewById(R.id.rg_upload);
        rb_upload_vp = findViewById(R.id.rb_upload_vp);
        rb_upload_vd = findViewById(R.id.rb_upload_vd);
        ll_vp_list = findViewById(R.id.ll_vp_list);
        resetVDiskUI();

        rg_upload.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // Any checked id other than the cloud-phone button turns cloud-disk mode on,
                // including -1 after a cleared check.
                uploadVDisk = !(id == R.id.rb_upload_vp);
                resetVDiskUI();
                checkCanUpload();
            }
        });
    }

    private void resetVDiskUI() {
        // Cloud-disk mode hides the phone picker and auto-install box, and renames the list button
        // from transfer list to cloud-disk records.
        ll_vp_list.setVisibility(uploadVDisk ? View.GONE : View.VISIBLE);
        cbAutoInstall.setVisibility(uploadVDisk ? View.INVISIBLE : View.VISIBLE);
        tv_upload_list.setText(uploadVDisk ? "云盘记录" : "传输列表");
    }

    /**
     * Each box writes its flag, then calls syncCheckBoxStatus so its twin follows.
     */
    private void addCheckBoxAction() {
        cbCheckAppStore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkAppStore = isChecked;
                syncCheckBoxStatus();
            }
        });
        cbAppStoreFirst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appStoreFirst = isChecked;
                syncCheckBoxStatus();
            }
        });

        cbCheckAppStoreSec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkAppStore = isChecked;
                syncCheckBoxStatus();
            }
        });
        cbAppStoreFirstSec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appStoreFirst = isChecked;
                syncCheckBoxStatus();
            }
        });
    }

    private void syncCheckBoxStatus() {
        // Listeners are detached first because setChecked would fire them, and each would re-enter
        // this method from inside itself.
        cbCheckAppStore.setOnCheckedChangeListener(null);
        cbAppStoreFirst.setOnCheckedChangeListener(null);
        cbCheckAppStoreSec.setOnCheckedChangeListener(null);
        cbAppStoreFirstSec.setOnCheckedChangeListener(null);

        cbCheckAppStore.setChecked(checkAppStore);
        cbCheckAppStoreSec.setChecked(checkAppStore);
        cbAppStoreFirst.setChecked(appStoreFirst);
        cbAppStoreFirstSec.setChecked(appStoreFirst);

        // Listeners are reattached only after all four boxes hold the new values.
        addCheckBoxAction();
    }

    /**
     * Reuses a loaded list and shows the dialog at once. Otherwise it starts a fetch from page 1
     * unless one is already running. isShow controls the loading view and the dialog at the end,
     * and isShowError chooses a toast over an automatic retry on failure.
     */
    private void refreshPhoneList(boolean isShow, boolean isShowError) {
        if (!phoneList.isEmpty()) {
            // This branch shows the dialog even when isShow is false. checkRetryPhoneList clears
            // the list before calling, so its calls never take it.
            showPhoneList();
            return;
        }

        // A request made while paging is in progress is dropped, and the running fetch keeps its
        // own isShow and isShowError.
        if (isLoadingPhone) {
            return;
        }

        isLoadingPhone = true;
        if (isShow) {
            showLoading();
        }

        performLoadPhoneList(isShow, 1, isShowError);
    }

    /**
     * Requests one page of 30 phones for the group. On success it calls itself for the next page
     * until enough phones arrive or a page comes back empty.
     */
    private void performLoadPhoneList(boolean isShow, int pageIndex, boolean isShowError) {
        Map<String, String> params = new HashMap<>();
        // A null or empty group id falls back to "0".
        params.put("group_id", TextUtils.isEmpty(phoneGroupId) ? "0" : phoneGroupId);
        params.put("size", "30");
        params.put("page", pageIndex + "");

        InterfaceFactory.getListPhone(params, new OnResultListener<PhoneList>() {
            @Override
            public void onResult(boolean isSuccess, String msg, PhoneList data) {
                Log.d("UploadFileActivity", "getListPhone onResult isSuccess  :" + isSuccess + ", msg :" + msg + ",data :" + data);
                // A screen that has been left shows no list, loading view or retry.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (isSuccess) {
                    // Page 1 restarts the list, so a reload replaces old entries instead of
                    // appending to them.
                    if (pageIndex == 1) {
                        phoneList.clear();
                    }
                    phoneList.addAll(data.getList());

                    // With count 65, pages 1, 2 and 3 bring 30, 30 and 5 phones, and paging stops
                    // when the list reaches 65. An empty page stops paging even while the count is
                    // not reached, so it cannot loop forever.
                    if (phoneList.size() < data.getCount() && !data.getList().isEmpty()) {
                        performLoadPhoneList(isShow, pageIndex + 1, isShowError);
                    } else {
                        hideLoading();
                        // Pre-selected codes are applied once the full list is known and before
                        // the dialog opens, so the dialog shows them ticked.
                        checkPrePadCode();
                        if (isShow) {
                            showPhoneList();
                        }
                        // The busy flag clears only after the last page, which stops
                        // refreshPhoneList from starting a parallel fetch between pages.
                        isLoadingPhone = false;
                    }
                } else {
                    // A failure on any page clears the busy flag and loading view, so a later call
                    // can start a new fetch.
                    isLoadingPhone = false;
                    hideLoading();
                    if (isShowError) {
                        toast("手机列表获取失败");
                    } else {
                        // Silent loads retry instead of showing a toast, while user-triggered
                        // loads report the failure and stop.
                        checkRetryPhoneList();
                    }
                }
            }
        });
    }

    /**
     * Trace: the onCreate call raises retry from 0 to 1, and three failed silent loads raise it to
     * 2, 3 and 4. The next call sees 4 > 3 and returns, so at most four fetches start on their
     * own.
     */
    private void checkRetryPhoneList() {
        // 重试 3 次
        if (retry > 3) {
            return;
        }
        retry++;
        // Cleared so refreshPhoneList fetches rather than reuses a list. isShow follows whether
        // the caller passed pad codes, so a screen opened with pre-selected phones loads quietly.
        phoneList.clear();
        refreshPhoneList(preSelectPadCodeList.isEmpty(), false);
    }

    /**
     * Adds each loaded phone whose pad code the caller passed, in phone-list order, and ignores
     * codes not found in the list. displaySelect redraws after each match.
     */
    private void checkPrePadCode() {
        if (preSelectPadCodeList.isEmpty()) {
            return;
        }
        for (PhoneList.PhoneInfo info : phoneList) {
            if (preSelectPadCodeList.contains(info.getPadcode())) {
                selectPhonePadCodeList.add(info.getPadcode());
                displaySelect();
            }
        }
    }

    private void showPhoneList() {
        // The dialog edits a copy of the confirmed selection. Cancel drops it and OK copies it
        // back, so closing without OK leaves the selection unchanged.
        cacheSelectPhoneList.clear();
        cacheSelectPhoneList.addAll(selectPhonePadCodeList);

        // Only the counts are compared. For example, 5 selected of 5 loaded makes the label start
        // as "取消全选".
        isAllSelect = cacheSelectPhoneList.size() == phoneList.size();


        phoneListDialog = new AppCompatDialog(this);
        // The dialog ignores back presses and outside taps, so only its two buttons close it.
        phoneListDialog.setCancelable(false);
        phoneListDialog.setCanceledOnTouchOutside(false);
        phoneListDialog.setContentView(R.layout.dialog_device_list);
        WindowManager.LayoutParams attributes = phoneListDialog.getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // A bottom sheet two thirds of the screen tall: a 2400 px screen gives 1600 px.
        attributes.height = ScreenUtils.getScreenHeight() * 2 / 3;
        attributes.gravity = Gravity.BOTTOM;
        attributes.dimAmount = 0.2f;
        phoneListDialog.getWindow().setAttributes(attributes);

        TextView tvCancel = phoneListDialog.findViewById(R.id.tv_cancel);
        TextView tvOk = phoneListDialog.findViewById(R.id.tv_ok);

        RecyclerView phoneRv = phoneListDialog.findViewById(R.id.phoneRv);
        phoneRv.setLayoutManager(new LinearLayoutManager(this));
        // PhoneAdapter reads phoneList and the cache straight from the activity, so it holds no
        // rows of its own.
        PhoneAdapter phoneAdapter = new PhoneAdapter();

        phoneRv.setAdapter(phoneAdapter);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneListDialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the confirmed selection with the dialog's ticks. displaySelect then
                // redraws the summary and rechecks the upload button.
                selectPhonePadCodeList.clear();
                selectPhonePadCodeList.addAll(cacheSelectPhoneList);
                displaySelect();
                phoneListDialog.dismiss();
            }
        });
        TextView tv_selectAll = phoneListDialog.findViewById(R.id.tv_selectAll);
        tv_selectAll.setText(isAllSelect ? "取消全选" : "全选");
        tv_selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears or fills the cache, skipping codes already present so no pad code appears
                // twice, then flips the flag and label.
                if (isAllSelect) {
                    cacheSelectPhoneList.clear();
                    phoneAdapter.notifyDataSetChanged();
                } else {
                    for (PhoneList.PhoneInfo info : phoneList) {
                        if (!cacheSelectPhoneList.contains(info.getPadcode())) {
                            cacheSelectPhoneList.add(info.getPadcode());
                        }
                        phoneAdapter.notifyDataSetChanged();
                    }
                }
                isAllSelect = !isAllSelect;
                tv_selectAll.setText(isAllSelect ? "取消全选" : "全选");

            }
        });


        phoneListDialog.show();
    }

    /**
     * Rebuilds the selected phone objects and the summary text from selectPhonePadCodeList by
     * looking up each code in phoneList. Codes with no loaded phone are left out. For example,
     * codes [A, B] naming phones P1 and P2 show "P1,P2".
     */
    private void displaySelect() {
        selectPhoneInfoList.clear();
        StringBuilder phoneName = new StringBuilder();

        for (int i = 0; i < selectPhonePadCodeList.size(); i++) {
            String padCode = selectPhonePadCodeList.get(i);
            for (int j = 0; j < phoneList.size(); j++) {
                PhoneList.PhoneInfo info = phoneList.get(j);
                if (info.getPadcode().equals(padCode)) {
                    selectPhoneInfoList.add(info);
                    phoneName.append(info.getName());
                    // The separator is chosen by index, so a comma follows every code but the
                    // last.
                    if (i != selectPhonePadCodeList.size() - 1) {
                        phoneName.append(",");
                    }
                    break;
                }
            }
        }
        tvSelectPhoneNum.setText(String.format("已选择的云手机(%d)", getSelectPhoneSize()));
        // An empty name means no code matched, so the prompt text is shown again.
        if (phoneName.length() == 0) {
            tvSelectPhoneName.setText("选择需要上传文件的云手机");
        } else {
            tvSelectPhoneName.setText(phoneName.toString());
        }
        checkCanUpload();
    }

    /**
     * Switching tabs always leaves URL mode, then highlights the chosen tab's text and underline.
     */
    private void selectView(boolean isApp) {
        resetUrlUpload();

        tvViewApp.setTextColor(getResources().getColor(isApp ? R.color.v_black : R.color.v_gray));
        tvViewFile.setTextColor(getResources().getColor(isApp ? R.color.v_gray : R.color.v_black));

        lineViewApp.setVisibility(isApp ? View.VISIBLE : View.INVISIBLE);
        lineViewFile.setVisibility(isApp ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * 加载已经安装的应用列表
     */
    private void loadInstallApp() {
        tvInstallTitle.setText("已安装(加载中...)");
        // The package scan and file sizes run on a CPU pool thread. onSuccess gets the list back
        // on the main thread, where the views can be touched.
        ThreadUtils.executeByCpu(new ThreadUtils.Task<List<AppInfoEntity>>() {
            @Override
            public List<AppInfoEntity> doInBackground() throws Throwable {
                List<AppInfoEntity> appList = new ArrayList<>();

                List<AppUtils.AppInfo> list = AppUtils.getAppsInfo();
                for (int i = 0; i < list.size(); i++) {
                    AppUtils.AppInfo appInfo = list.get(i);
                    // System apps are skipped, so only user-installed apps are offered.
                    if (appInfo.isSystem()) {
                        continue;
                    }

                    // The size is the length of the app's package file, formatted with two
                    // decimals for its row.
                    long fileSize = FileUtils.getFileLength(appInfo.getPackagePath());
                    appList.add(new AppInfoEntity(appInfo, fileSize, ConvertUtils.byte2FitMemorySize(fileSize, 2)));
                }

                return appList;
            }

            @Override
            public void onSuccess(List<AppInfoEntity> result) {
                loadInstallRv(result);
            }

            // On cancel or failure the title keeps its loading text and no list is set.
            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(Throwable t) {

            }
        });
    }

    /**
     * Shows the count in the title. The adapter is created and attached on the first result and
     * refreshed in place on later ones.
     */
    private void loadInstallRv(List<AppInfoEntity> data) {
        tvInstallTitle.setText(String.format("已安装(%d)", data.size()));

        installData.clear();
        installData.addAll(data);

        if (installAdapter == null) {
            installAdapter = new AppAdapter();
            installAdapter.updateData(installData);
            installRv.setAdapter(installAdapter);
        } else {
            installAdapter.updateData(installData);
            installAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载未安装的应用列表
     */
    private void loadNotInstallApp() {
        tvNotInstallTitle.setText("未安装(加载中...)");
        // The listener is set before startBrowser so the result reaches onResult.
        fileBrowser.setOnFileResultListener(this);
        fileBrowser.startBrowser();
    }

    @Override
    public void onResult(List<AppInfoEntity> result) {
        loadNotInstallRv(result);
    }

    private void loadNotInstallRv(List<AppInfoEntity> data) {
        tvNotInstallTitle.setText(String.format("未安装(%d)", data.size()));

        notInstallData.clear();
        notInstallData.addAll(data);

        if (notInstallAdapter == null) {
            notInstallAdapter = new AppAdapter();
            notInstallAdapter.updateData(notInstallData);
            notInstallRv.setAdapter(notInstallAdapter);
        } else {
            notInstallAdapter.updateData(notInstallData);
            notInstallAdapter.notifyDataSetChanged();
        }
    }

    private void checkCanUpload() {
        // 浏览网络文件时一直可以点击上传；否则已选文件列表为空或者是不可上传状态时禁用
        if (!isUploadUrl() && (selectUploadAppList.isEmpty() || disableUpload())) {
            btnUpload.setBackgroundResource(R.drawable.bg_btn_upload_disable);
            btnUpload.setText("上传");
        } else {
            btnUpload.setBackgroundResource(R.drawable.bg_btn_upload);
            if (isUploadUrl()) {
                btnUpload.setText("上传");
            } else {
                btnUpload.setText(String.format("上传(%d)", selectUploadAppList.size()));
            }
        }

        // Adds the selected apps' sizes in bytes and shows the total with one decimal. This runs
        // in URL mode too, where the label is hidden.
        long fileSizeTotal = 0;
        for (int i = 0; i < selectUploadAppList.size(); i++) {
            fileSizeTotal += selectUploadAppList.get(i).appSize;
        }
        tvSelectAppSize.setText("已选" + ConvertUtils.byte2FitMemorySize(fileSizeTotal, 1));
    }

    @Override
    protected void onDestroy() {
        // The browser started in loadNotInstallApp is destroyed before the activity's own
        // teardown.
        fileBrowser.destroy();
        super.onDestroy();
    }

    /**
     * Holds one app row's views. bindData fills the icon, name and formatted size, while
     * AppAdapter sets the selection tick.
     */
    private static class AppViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivAppIcon;
        private final TextView tvAppName;
        private final TextView tvAppSize;
        private final ImageView ivSelect;

        public AppViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAppIcon = itemView.findViewById(R.id.ivAppIcon);
            tvAppName = itemView.findViewById(R.id.tvAppName);
            tvAppSize = itemView.findViewById(R.id.tvAppSize);
            ivSelect = itemView.findViewById(R.id.ivSelect);
        }

        public void bindData(AppInfoEntity appInfo) {
            ivAppIcon.setImageDrawable(appInfo.appInfo.getIcon());
            tvAppName.setText(appInfo.appInfo.getName());
            tvAppSize.setText(appInfo.appSizeFormat);
        }
    }

    /**
     * Keeps its own copy of the rows, filled by updateData. An adapter already attached also needs
     * notifyDataSetChanged afterwards, as the load methods do.
     */
    private class AppAdapter extends RecyclerView.Adapter<AppViewHolder> {
        private final List<AppInfoEntity> appData = new ArrayList<>();

        public AppAdapter() {
        }

        public void updateData(List<AppInfoEntity> data) {
            appData.clear();
            appData.addAll(data);
        }

        @NonNull
        @Override
        public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_app_info, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final AppViewHolder holder, int position) {
            final AppInfoEntity appInfoEntity = appData.get(position);
            holder.bindData(appInfoEntity);

            // The tick is read from the shared selection, so a recycled row shows the state of its
            // new app.
            holder.ivSelect.setVisibility(selectUploadAppList.contains(appInfoEntity) ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the app in the shared list and updates only this row's tick rather
                    // than notifying the adapter, then rechecks the button and size total.
                    if (selectUploadAppList.contains(appInfoEntity)) {
                        selectUploadAppList.remove(appInfoEntity);
                        holder.ivSelect.setVisibility(View.INVISIBLE);
                    } else {
                        selectUploadAppList.add(appInfoEntity);
                        holder.ivSelect.setVisibility(View.VISIBLE);
                    }
                    checkCanUpload();
                }
            });
        }

        @Override
        public int getItemCount() {
            return appData.size();
        }
    }

    /**
     * One checkbox per phone, labelled with the name followed by the pad code in brackets.
     */
    private static class PhoneViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatCheckBox cb_phone;

        public PhoneViewHolder(@NonNull View itemView) {
            super(itemView);
            cb_phone = itemView.findViewById(R.id.cb_phone);
        }

        void bindData(PhoneList.PhoneInfo phoneInfo, boolean isCheck) {
            cb_phone.setText(phoneInfo.getName() + "[" + phoneInfo.getPadcode() + "]");
            cb_phone.setChecked(isCheck);
        }
    }

    private class PhoneAdapter extends RecyclerView.Adapter<PhoneViewHolder> {
        @NonNull
        @Override
        public PhoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhoneViewHolder(getLayoutInflater().inflate(R.layout.layout_item_phone_info, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhoneViewHolder holder, int position) {
            PhoneList.PhoneInfo phoneInfo = phoneList.get(position);
            // A recycled row still holds the listener of the phone it showed before, which must
            // not fire when setChecked binds this phone.
            holder.cb_phone.setOnCheckedChangeListener(null);
            holder.bindData(phoneInfo, cacheSelectPhoneList.contains(phoneInfo.getPadcode()));
            holder.cb_phone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticks change only the dialog cache, and the contains check keeps each pad
                    // code in it once.
                    if (isChecked) {
                        if (!cacheSelectPhoneList.contains(phoneInfo.getPadcode())) {
                            cacheSelectPhoneList.add(phoneInfo.getPadcode());
                        }
                    } else {
                        cacheSelectPhoneList.remove(phoneInfo.getPadcode());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count follows phoneList, which paging fills completely before the dialog is
            // built.
            return phoneList.size();
        }
    }
}
