/*
 * Lets the user browse external storage folder by folder and pick up to five files to hand to the
 * inherited upload flow. walkDir rebuilds the shared fileList for one directory and refreshes a
 * single FileAdapter. That adapter's view holders read fileList and, on tap, either call walkDir
 * again (for folders and the back row) or toggle a path in selectFileList. selectFileList keeps
 * absolute paths and is not cleared when the directory changes, so picks from several folders add
 * up. checkSelectFileSize recomputes the button label and total size after each change, and the
 * upload button turns the picks into WaitUploadFileInfo entries.
 */
package io.dcloud.uniplugin.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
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
import io.dcloud.uniplugin.utils.LineDivider;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

/**
 * 文件浏览页面
 */
public class FileExploreActivity extends AbsUploadActivity {

    private RecyclerView recycler_view;
    private FileAdapter fileAdapter;
    private LinearLayout llNoFile;
    private TextView tvCurrentPath;
    private TextView btnUpload;
    /**
     * Absolute path of the storage root. walkDir hides the back row only when the shown
     * directory's absolute path equals this string, so the user cannot navigate above it.
     */
    private final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Directory currently listed. It starts at the storage root, is replaced on each walkDir call,
     * and the back row moves to its parent.
     */
    private File currentDir = Environment.getExternalStorageDirectory();
    /**
     * Rows for the adapter: a back placeholder first when below the root, then the visible folders
     * and files of currentDir.
     */
    private final List<File> fileList = new ArrayList<>();
    /**
     * Absolute paths of chosen files in tap order. The row click handler caps it at five, and it
     * survives moves between directories.
     */
    private final List<String> selectFileList = new ArrayList<>();
    /**
     * Name of the placeholder File used as the back row; bindData recognises that row by comparing
     * getName() with this text.
     */
    private static final String backUpText = "返回上层";
    private static final String KeyPhoneList = "KeyPhoneList";
    private TextView tvSelectAppSize;

    /**
     * Starts this screen and passes the phone list through the intent under KeyPhoneList, which
     * onCreate reads back for setupSelectPhoneList.
     */
    public static void show(Context context, ArrayList<PhoneList.PhoneInfo> phoneList) {
        Intent intent = new Intent(context, FileExploreActivity.class);
        intent.putParcelableArrayListExtra(KeyPhoneList, phoneList);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explore);

        setupUploadCheckBox();
        setupSelectPhoneList(getIntent().getParcelableArrayListExtra(KeyPhoneList));

        llNoFile = findViewById(R.id.ll_no_file);
        tvCurrentPath = findViewById(R.id.tvCurrentPath);
        btnUpload = findViewById(R.id.btnUpload);
        tvSelectAppSize = findViewById(R.id.tvSelectAppSize);


        recycler_view = findViewById(R.id.recycler_view);
        recycler_view.addItemDecoration(new LineDivider(0,getResources().getColor(R.color.v_gray_light), 2));
        recycler_view.setLayoutManager(new LinearLayoutManager(this));

        // Must run after the views are looked up, because walkDir writes to tvCurrentPath,
        // llNoFile and recycler_view.
        walkDir(currentDir);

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
                // Each picked path becomes an entry whose display name is the last path segment,
                // e.g. /sdcard/Download/a.pdf gives a.pdf.
                List<WaitUploadFileInfo> waitUploadFileInfoList = new ArrayList<>();
                for (String selectPath : selectFileList) {
                    waitUploadFileInfoList.add(new WaitUploadFileInfo(selectPath, new File(selectPath).getName()));
                }
                startUploadFile(waitUploadFileInfoList);
            }
        });
        // Sets the button and size label for the still-empty selection before any tap.
        checkSelectFileSize();
    }

    private void walkDir(File dirPath) {
        // A separator is appended so the label reads as a folder path, e.g.
        // "/storage/emulated/0/".
        tvCurrentPath.setText("当前路径:" + dirPath.getAbsolutePath() + File.separator);
        currentDir = dirPath;
        fileList.clear();
        // At the storage root no back row is added, so the back handler's getParentFile() is only
        // reached below the root.
        if (!isSDCardRootPath(dirPath)) {
            // A File built from the bare label; it names nothing on disk and only marks the back
            // row.
            File backUp = new File(backUpText);
            fileList.add(backUp);
        }
        Log.d("FileExploreActivity", "walkDir listFilesInDir .... ");
        // Folders sort before files. Two entries of the same kind sort by String.compareTo on
        // their names, which is case-sensitive: a folder "Zip" comes before "apps", and both come
        // before any file.
        List<File> allfile = FileUtils.listFilesInDir(currentDir, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                Log.d("FileExploreActivity", "file o1 :" + o1 + ", file2 o2:" + o2);
                if (o1.isDirectory() && o2.isFile()) {
                    return -1;
                } else if (o1.isFile() && o2.isDirectory()) {
                    return 1;
                } else {
                    return o1.getName().compareTo(o2.getName());
                }
            }
        });
        Log.d("FileExploreActivity", "walkDir allfile size: " + allfile.size());
        // Counts only real entries, not the back row. An empty subfolder therefore shows the
        // no-file panel while the back row stays listed.
        int fileSize = 0;
        for (File file : allfile) {
            Log.d("FileExploreActivity", "walkDir file file:" + file);
            if (file.isHidden()) {
                continue;
            }
            // Keeps only entries that are a folder or a regular file; hidden ones were dropped
            // just above.
            if (!(file.isDirectory() || file.isFile())) {
                continue;
            }
            fileSize++;
            fileList.add(file);
        }
        // The adapter is created once and later only told to redraw, since it reads fileList
        // directly by position.
        if (null == fileAdapter) {
            fileAdapter = new FileAdapter();
            recycler_view.setAdapter(fileAdapter);
        } else {
            fileAdapter.notifyDataSetChanged();
        }
        llNoFile.setVisibility(fileSize == 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isSDCardRootPath(File file) {
        return file.getAbsolutePath().equals(rootPath);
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
            tv_fileName.setText(file.getName());
            // Holders are reused across rows, so the tick is hidden first and each branch sets its
            // own icon, size visibility and listener. Without this, a folder row reused from a
            // file row would keep the old tick and click action.
            ivSelect.setVisibility(View.INVISIBLE);
            if (backUpText.equals(file.getName())) {
                tv_fileSize.setVisibility(View.GONE);
                iv_fileType.setImageResource(R.mipmap.ic_back_up);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves up one level; this row exists only below the storage root.
                        walkDir(currentDir.getParentFile());
                    }
                });
            } else {
                if (file.isDirectory()) {
                    tv_fileSize.setVisibility(View.GONE);
                    iv_fileType.setImageResource(R.mipmap.ic_dir);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            walkDir(file);
                        }
                    });
                } else {
                    iv_fileType.setImageResource(R.mipmap.ic_file);
                    tv_fileSize.setVisibility(View.VISIBLE);
                    // Size is shown with one decimal place, e.g. 1536 bytes as 1.5KB.
                    tv_fileSize.setText(ConvertUtils.byte2FitMemorySize(FileUtils.getFileLength(filePath), 1));
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectFileList.contains(filePath)) {
                                selectFileList.remove(filePath);
                                ivSelect.setImageResource(R.mipmap.ic_not_selected);
                            } else {
                                // Adding is refused once five paths are chosen, while removing is
                                // always allowed.
                                if (selectFileList.size() < 5) {
                                    selectFileList.add(filePath);
                                    ivSelect.setImageResource(R.mipmap.ic_app_select);
                                } else {
                                    toast("最多可选择5个文件");
                                }
                            }
                            checkSelectFileSize();
                        }
                    });
                    ivSelect.setVisibility(View.VISIBLE);
                    // Restores the tick from selectFileList, so a row scrolled back into view or a
                    // revisited folder shows earlier picks.
                    if (selectFileList.contains(filePath)) {
                        ivSelect.setImageResource(R.mipmap.ic_app_select);
                    } else {
                        ivSelect.setImageResource(R.mipmap.ic_not_selected);
                    }
                }
            }
        }
    }


    private void checkSelectFileSize() {
        // The button looks disabled when nothing is picked or the inherited disableUpload()
        // returns true. Otherwise its label shows the count, e.g. 上传(3) for three picks.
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
