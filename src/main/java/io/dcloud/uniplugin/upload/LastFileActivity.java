/*
 * Lists the files delivered by a FileBrowser and lets the user pick any number of them for the
 * inherited upload flow. onCreate registers this activity as the browser's listener, shows a
 * loading text, then starts the browser. onLastFileResult fills the shared fileList and installs a
 * fresh FileAdapter. Row taps toggle absolute paths in selectFileList, and checkSelectFileSize
 * redraws the upload button and total size after each change; onDestroy releases the browser.
 */
package io.dcloud.uniplugin.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileUtils;

import io.dcloud.uniplugin.entity.PhoneList;
import io.dcloud.uniplugin.entity.WaitUploadFileInfo;
import io.dcloud.uniplugin.manager.FileBrowser;
import io.dcloud.uniplugin.utils.LineDivider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

/**
 * 最近文件界面
 */
public class LastFileActivity extends AbsUploadActivity implements FileBrowser.OnLastFileListener {
    private RecyclerView recycler_view;
    private LinearLayout ll_noData;
    private TextView tv_noData;
    private final List<File> fileList = new ArrayList<>();
    /**
     * Source of the file list. It gets this activity as listener in onCreate and is destroyed in
     * onDestroy.
     */
    private final FileBrowser fileBrowser = new FileBrowser();
    private static final String KeyPhoneList = "KeyPhoneList";
    private TextView btnUpload;
    /**
     * Absolute paths of picked files in tap order, with no limit on count.
     */
    private final List<String> selectFileList = new ArrayList<>();
    private TextView tvSelectAppSize;

    /**
     * Starts this screen with the phone list stored under KeyPhoneList, which onCreate passes to
     * setupSelectPhoneList.
     */
    public static void show(Context context, ArrayList<PhoneList.PhoneInfo> phoneList) {
        Intent intent = new Intent(context, LastFileActivity.class);
        intent.putParcelableArrayListExtra(KeyPhoneList, phoneList);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_file);

        setupUploadCheckBox();
        setupSelectPhoneList(getIntent().getParcelableArrayListExtra(KeyPhoneList));

        recycler_view = findViewById(R.id.recycler_view);
        ll_noData = findViewById(R.id.ll_noData);
        tv_noData = findViewById(R.id.tv_noData);
        btnUpload = findViewById(R.id.btnUpload);
        tvSelectAppSize = findViewById(R.id.tvSelectAppSize);

        // The listener is set before startBrowser, so any result delivered after the start reaches
        // onLastFileResult.
        fileBrowser.setOnLastFileListener(this);

        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        // The empty panel's text serves as a loading message until a result replaces it.
        tv_noData.setText("加载中...");
        fileBrowser.startBrowser();

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectFileList.isEmpty()) {
                    toast("请选择需要上传的文件");
                    return;
                }
                // Each picked path becomes an entry named by its last path segment, e.g.
                // /sdcard/a.pdf gives a.pdf.
                List<WaitUploadFileInfo> waitUploadFileInfoList = new ArrayList<>();
                for (String selectPath : selectFileList) {
                    waitUploadFileInfoList.add(new WaitUploadFileInfo(selectPath, new File(selectPath).getName()));
                }
                startUploadFile(waitUploadFileInfoList);
            }
        });
        // Sets the button and size label for the empty selection before any tap.
        checkSelectFileSize();
    }

    @Override
    public void onLastFileResult(List<File> files) {
        // Copies the result into fileList, which the adapter reads by position, so the rows follow
        // this list rather than the one passed in.
        fileList.clear();
        fileList.addAll(files);
        // An empty result hides the list and shows the no-data panel with its final empty text.
        if (files.isEmpty()) {
            tv_noData.setText("暂无文件");
            recycler_view.setVisibility(View.GONE);
            ll_noData.setVisibility(View.VISIBLE);
        } else {
            recycler_view.setVisibility(View.VISIBLE);
            ll_noData.setVisibility(View.GONE);
            recycler_view.addItemDecoration(new LineDivider(0,getResources().getColor(R.color.v_gray_light), 2));
            // A new adapter is set for each non-empty result instead of notifying an old one.
            recycler_view.setAdapter(new FileAdapter());
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the browser before the activity itself is torn down.
        fileBrowser.destroy();
        super.onDestroy();
    }

    private class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FileViewHolder(getLayoutInflater().inflate(R.layout.layout_item_last_file, parent, false));
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            holder.bindData(fileList.get(position));
        }

        @Override
        public int getItemCount() {
            return fileList.size();
        }
    }

    private class FileViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_fileName;
        private final TextView tv_fileSize;
        private final ImageView iv_fileType;
        private final ImageView ivSelect;

        public FileViewHolder(View itemView) {
            super(itemView);
            tv_fileName = itemView.findViewById(R.id.tv_fileName);
            tv_fileSize = itemView.findViewById(R.id.tv_fileSize);
            iv_fileType = itemView.findViewById(R.id.iv_fileType);
            ivSelect = itemView.findViewById(R.id.ivSelect);
        }

        void bindData(File file) {
            String filePath = file.getAbsolutePath();
            // Size is shown with one decimal place, e.g. 1536 bytes as 1.5KB.
            tv_fileSize.setText(ConvertUtils.byte2FitMemorySize(FileUtils.getFileLength(filePath), 1));
            tv_fileName.setText(file.getName());
            iv_fileType.setImageResource(R.mipmap.ic_file);
            // Set again on every bind because holders are reused for other files. The listener
            // captures this row's path and tick view.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles the path; unlike the folder browser, no cap on the number
                    // of picks applies here.
                    if (selectFileList.contains(filePath)) {
                        selectFileList.remove(filePath);
                        ivSelect.setImageResource(R.mipmap.ic_not_selected);
                    } else {
                        selectFileList.add(filePath);
                        ivSelect.setImageResource(R.mipmap.ic_app_select);
                    }
                    checkSelectFileSize();
                }
            });
            // Restores the tick from selectFileList, so a row scrolled back into view shows its
            // earlier state.
            if (selectFileList.contains(filePath)) {
                ivSelect.setImageResource(R.mipmap.ic_app_select);
            } else {
                ivSelect.setImageResource(R.mipmap.ic_not_selected);
            }
        }
    }


    private void checkSelectFileSize() {
        // The button looks disabled when nothing is picked or the inherited disableUpload()
        // returns true. Otherwise its label shows the count, e.g. 上传(2).
        if (selectFileList.isEmpty() || disableUpload()) {
            btnUpload.setBackgroundResource(R.drawable.bg_btn_upload_disable);
            btnUpload.setText("上传");
        } else {
            btnUpload.setBackgroundResource(R.drawable.bg_btn_upload);
            btnUpload.setText(String.format("上传(%d)", selectFileList.size()));
        }
        // Total bytes of all picked files, read from disk on each call and shown with one decimal
        // place.
        long size = 0;
        for (int i = 0; i < selectFileList.size(); i++) {
            size += FileUtils.getFileLength(selectFileList.get(i));
        }
        String appSize = ConvertUtils.byte2FitMemorySize(size, 1);
        tvSelectAppSize.setText("已选" + appSize);
    }
}
