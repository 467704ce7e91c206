/*
 * Reads a byte range of a file through a read-only memory map and computes MD5 digests of byte
 * arrays, either raw or as hex text via ConvertUtils. The two parts work independently: a caller
 * can read a file slice with readFileData and then hash it. Errors are printed rather than thrown.
 */
package io.dcloud.uniplugin.utils;

import android.util.Log;

import com.blankj.utilcode.util.ConvertUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteUtils {
    /**
     * Returns exactly length bytes starting at offset location. If opening or mapping fails, the
     * stack trace is printed and the array comes back all zeros, which a caller cannot tell apart
     * from real zero data. A negative length throws before the try block.
     */
    public static byte[] readFileData(File file, int length, int location) {
        Log.d("ByteUtils", "readFileData file: " + file + ",size :" + length + ",start :" + location);
        byte[] bytes = new byte[length];
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            MappedByteBuffer byteBuffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, location, length);
            byteBuffer.get(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    public static String getBytesMD5ToString(byte[] input) {
        return ConvertUtils.bytes2HexString(getBytesMD5(input));
    }

    /**
     * Streams the array through a DigestInputStream in 256 KiB reads until read returns -1; for
     * example, 600 KiB takes reads of 256, 256 and 88 KiB. Empty input still yields the 16-byte
     * MD5 of nothing, and null input returns null.
     */
    public static byte[] getBytesMD5(byte[] input) {
        if (input == null) return null;
        DigestInputStream digestInputStream = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(input);
            MessageDigest md = MessageDigest.getInstance("MD5");
            digestInputStream = new DigestInputStream(byteArrayInputStream, md);
            byte[] buffer = new byte[256 * 1024];
            while (true) {
                if (!(digestInputStream.read(buffer) > 0)) break;
            }
            md = digestInputStream.getMessageDigest();
            return md.digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            if (digestInputStream != null) {
                try {
                    digestInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
