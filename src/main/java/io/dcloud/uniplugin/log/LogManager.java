/*
 * pushLog logs the message to logcat at once, stamps it with the push time on the caller's thread,
 * and queues the file write on a single-thread executor, so lines land in push order. Each write
 * reopens the file in append mode, so nothing stays open between lines.
 */
package io.dcloud.uniplugin.log;

import android.util.Log;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The plug-in's request log: each line goes to logcat and, in order, to files/log/uniplugin.log
 * on one writer thread, so any thread may push. The file starts over past 2 MB.
 */
public class LogManager {
    private static final String TAG = "LogManager";
    private static final long MAX_SIZE = 2 * 1024 * 1024;
    private static final LogManager INSTANCE = new LogManager();

    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * SimpleDateFormat is not thread-safe, so the synchronized format method is the only access to
     * it.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public void pushLog(String msg) {
        Log.d(TAG, msg);
        final String line = format(new Date()) + " " + msg + "\n";
        writer.execute(new Runnable() {
            @Override
            public void run() {
                File file = getLogFile();
                // Checked before each write, so the file can pass 2,097,152 bytes by one line
                // before it is deleted and the next line starts a new file.
                if (file.length() > MAX_SIZE) {
                    file.delete();
                }
                try (Writer out = new FileWriter(file, true)) {
                    out.write(line);
                } catch (IOException e) {
                    Log.w(TAG, "pushLog write failed: " + e.getLocalizedMessage());
                }
            }
        });
    }

    private synchronized String format(Date date) {
        return format.format(date);
    }

    private File getLogFile() {
        File dir = new File(Utils.getApp().getFilesDir(), "log");
        // Run before each write, so a removed directory is made again.
        dir.mkdirs();
        return new File(dir, "uniplugin.log");
    }
}
