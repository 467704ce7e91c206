/*
 * Collects a feedback form and up to three pictures, then submits them. The add tile first secures
 * camera and storage permissions, then opens the Album picker, whose result fills selectImgList
 * and the preview slots. On submit the form is validated and each picked image is uploaded in turn
 * through a callback chain that advances uploadImgIdx and stores the returned URLs. Once all
 * uploads finish, the feedback request is sent with those URLs attached. Any upload failure stops
 * the chain and leaves the form ready for another submit.
 */
package io.dcloud.uniplugin.fankui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumConfig;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.Filter;

import io.dcloud.uniplugin.BaseActivity;
import io.dcloud.uniplugin.TestModule;
import io.dcloud.uniplugin.entity.FeedbackExtendItem;
import io.dcloud.uniplugin.entity.FeedbackParams;
import io.dcloud.uniplugin.entity.FeedbackResult;
import io.dcloud.uniplugin.entity.ImageUploadResult;
import io.dcloud.uniplugin.utils.InterfaceFactory;
import io.dcloud.uniplugin.utils.OnResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

public class FeedbackActivity extends BaseActivity {

    /**
     * One request code is shared by all three permission branches and is matched again in
     * onRequestPermissionsResult.
     */
    private int CAMERA_PERMISSION_REQUEST_CODE = 1001;
    private String userId = "";

    /**
     * Intent extra name under which callers pass the user id that onCreate reads.
     */
    public final static String KEY_USER_ID = "KEY_USER_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Registers MediaLoader with Album before any picker can open, so picker thumbnails load
        // through Glide.
        initAlbum();
        // This may be null when the extra is absent; getFeedbackUserId then falls back to
        // TestModule.userId.
        userId = getIntent().getStringExtra(KEY_USER_ID);
        initView();
    }

    private void initAlbum() {
        AlbumConfig albumConfig = AlbumConfig.newBuilder(this).setAlbumLoader(new MediaLoader()).build();
        // Album.initialize sets a process-wide configuration, and it is set again on every
        // onCreate.
        Album.initialize(albumConfig);
    }

    /**
     * Three preview slots plus the add icon; loadImg decides which of them are visible.
     */
    private ImageView iv_img1, iv_img2, iv_img3, iv_img_add;

    private void initView() {
        iv_img1 = findViewById(R.id.iv_img1);
        iv_img2 = findViewById(R.id.iv_img2);
        iv_img3 = findViewById(R.id.iv_img3);
        iv_img_add = findViewById(R.id.iv_img_add);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping add goes through checkPermission, which opens the picker only once the
        // permissions are held.
        findViewById(R.id.fl_img_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermission();
            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }


    private void startPick() {
        // Allows multiple choice up to three with no camera entry. It preselects the current
        // selectImgList, so reopening the picker shows the earlier picks already checked.
        Album.album(this)
                .multipleChoice()
                .camera(false)
                .checkedList(selectImgList)
                .selectCount(3)
                .filterMimeType(new Filter<String>() {
                    // Returning true excludes a file. For example, "image/jpeg" ends with jpeg,
                    // returns false and stays listed, while "image/gif" returns true and is
                    // dropped. afterFilterVisibility(false) keeps excluded files out of view.
                    @Override
                    public boolean filter(String attributes) {
                        Log.d(FeedbackActivity.class.getSimpleName(), "filter :  " + attributes);
                        //允许的类型：.png .jpg .jpeg
                        return !(attributes.toLowerCase().endsWith("png")
                                || attributes.toLowerCase().endsWith("jpg")
                                || attributes.toLowerCase().endsWith("jpeg"));
                    }
                })
                .afterFilterVisibility(false)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(@NonNull ArrayList<AlbumFile> result) {
                        Log.d(FeedbackActivity.class.getSimpleName(), "pick :  " + result);
                        // The picker's result replaces the whole selection, not just adds to it.
                        loadImg(result);
                    }
                })
                .start();
    }

    private void checkPermission() {
        // Both flags are true when the permission is missing. Only missing
        // permissions are requested, and the picker opens directly only when both are already
        // granted.
        boolean needCameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;
        boolean needExternalStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
        // All three branches use one request code, so the result handler cannot tell which set was
        // asked for and just requires every returned grant.
        if (needCameraPermission && needExternalStoragePermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    CAMERA_PERMISSION_REQUEST_CODE);
        } else if (needCameraPermission) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST_CODE);
        } else if (needExternalStoragePermission) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    CAMERA_PERMISSION_REQUEST_CODE);
        } else
            startPick();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Example: camera granted and storage denied gives grantResults [GRANTED, DENIED]. The
        // first entry passes, but the loop below sets pass to false, so the picker stays closed
        // until the add tile is tapped again.
        if (CAMERA_PERMISSION_REQUEST_CODE == requestCode) {
            // 查看首个请求的权限是否获取
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //判断权限请求是否通过
                    boolean pass = true;
                    // Any single denial blocks the picker, however many permissions were
                    // requested.
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED)
                            pass = false;
                    }
                    if (pass) {
                        startPick();
                    }
                }
            }
        }

    /**
     * The current picks. They are passed back to the picker as its checked list and read by index
     * during upload.
     */
    private final ArrayList<AlbumFile> selectImgList = new ArrayList<>();

    private void loadImg(ArrayList<AlbumFile> result) {
        // Clears before refilling, so a smaller new selection leaves no stale entries behind.
        selectImgList.clear();
        ImageView[] imgs = new ImageView[]{iv_img1, iv_img2, iv_img3};
        selectImgList.addAll(result);
        // A single pick is shown in the third slot, iv_img3, with the other two hidden.
        if (result.size() == 1) {
            for (int i = 0; i < 3; i++) {
                imgs[i].setVisibility(View.GONE);
            }
            imgs[2].setVisibility(View.VISIBLE);
            Glide.with(FeedbackActivity.this).load(result.get(0).getPath()).into(imgs[2]);
        } else {
            // With two picks, slot 2 is hidden and slots 1 and 0 show picks 1 and 0. With zero
            // picks, all three are hidden.
            for (int i = 2; i >= 0; i--) {
                if (i >= result.size()) {
                    imgs[i].setVisibility(View.GONE);
                } else {
                    imgs[i].setVisibility(View.VISIBLE);
                    Glide.with(FeedbackActivity.this).load(result.get(i).getPath()).into(imgs[i]);
                }
            }
        }

        // The add icon is hidden once at least one image is picked and shown again when the
        // selection is empty.
        if (!result.isEmpty()) {
            iv_img_add.setVisibility(View.GONE);
        } else {
            iv_img_add.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a phone or wx value plus a non-empty description. It then resets the upload state
     * and starts the upload chain.
     */
    private void submit() {
        EditText etPhone = findViewById(R.id.etPhone);
        EditText wx = findViewById(R.id.et_wx);
        EditText des = findViewById(R.id.et_des);
        String phone = etPhone.getEditableText().toString();
        String wxStr = wx.getEditableText().toString();
        String desStr = des.getEditableText().toString();
        if (phone.isEmpty() && wxStr.isEmpty()) {
            ToastUtils.showLong("手机号或微信必须填写一个");
            return;
        }
        if (desStr.isEmpty()) {
            ToastUtils.showLong("请填写问题描述");
            return;
        }
        Log.d("FeedBackActivity", "phone : " + phone + ", wx :" + wxStr + ", des: " + desStr + ", files: " + selectImgList);
        // Resetting lets a submit after a failed upload start again from the first image without
        // duplicating URLs collected earlier.
        uploadImgIdx = 0;
        uploadUrlList.clear();
        startUploadImg();
    }

    /**
     * Index of the next image to upload; it advances only on a successful upload.
     */
    private int uploadImgIdx = 0;

    /**
     * A null or empty intent extra falls back to TestModule.userId.
     */
    private String getFeedbackUserId() {
        if (userId == null || userId.isEmpty()) {
            return TestModule.userId;
        } else {
            return userId;
        }
    }

    /**
     * Each success callback re-enters this method for the next image. When the index reaches the
     * list size, which is immediate if no images were picked, the feedback is sent. Example: two
     * images means upload 0, upload 1, then send with two URLs.
     */
    private void startUploadImg() {
        if (selectImgList.size() > uploadImgIdx) {
            // showLoading runs before each upload; the loader is hidden on an upload failure or
            // when the feedback call returns.
            showLoading();
            InterfaceFactory.uploadImg(new File(selectImgList.get(uploadImgIdx).getPath()), new OnResultListener<ImageUploadResult>() {
                @Override
                public void onResult(boolean success, String msg, ImageUploadResult entity) {
                    if (success) {
                        uploadImgIdx++;
                        uploadUrlList.add(entity.getUrl());
                        startUploadImg();
                    } else {
                        hideLoading();
                        // The message uses a 1-based position, so a failure on the first image
                        // reports 1. The index and URLs stay as they are until the next submit
                        // resets them.
                        ToastUtils.showLong(("第" + (uploadImgIdx + 1) + "图片上传失败，请稍后重试"));
                    }
                }
            });
        } else {
            // Fields are read again at send time, so edits made while the uploads ran are what
            // gets sent.
            final AppCompatSpinner type = findViewById(R.id.spinner);
            EditText etPhone = findViewById(R.id.etPhone);
            EditText wx = findViewById(R.id.et_wx);
            EditText des = findViewById(R.id.et_des);
            String phone = etPhone.getEditableText().toString();
            String wxStr = wx.getEditableText().toString();
            String desStr = des.getEditableText().toString();
            Log.d("FeedBackActivity", "phone : " + phone + ", wx :" + wxStr + ", des: " + desStr + ", files: " + selectImgList + ", uploadUrlList :" + uploadUrlList);
            FeedbackParams params = new FeedbackParams();
            // The spinner's selected entry text is sent as the feedback type.
            params.setType(type.getSelectedItem().toString());
            params.setPhone(phone);
            params.setWx(wxStr);
            params.setContent(desStr);
            params.setUserId(getFeedbackUserId());
            // The extends list is set only when at least one URL exists; with no images it is left
            // unset.
            if (!uploadUrlList.isEmpty()) {
                List<FeedbackExtendItem> extendItemList = new ArrayList<>();
                for (int i = 0; i < uploadUrlList.size(); i++) {
                    // Each URL is wrapped with the kind "image", in the same order as the
                    // selection.
                    extendItemList.add(new FeedbackExtendItem("image", uploadUrlList.get(i)));
                }
                params.setExtendsList(extendItemList);
            }
            InterfaceFactory.feedback(params, new OnResultListener<FeedbackResult>() {
                @Override
                public void onResult(boolean success, String msg, FeedbackResult entity) {
                    // The loader is hidden whatever the outcome. The failure toast appends the
                    // returned msg in brackets.
                    hideLoading();
                    if (success) {
                        ToastUtils.showLong("谢谢您的反馈，我们将会处理您的问题，并在三天内给您答复，谢谢！");
                    } else {
                        ToastUtils.showLong("反馈请求失败，请稍后重试[" + msg + "]");
                    }
                }
            });
        }
    }

    /**
     * Holds one URL per successful upload, in upload order.
     */
    private final List<String> uploadUrlList = new ArrayList<>();
}
