/*
 * Produces the Base64 form of an MD5 digest, either from raw data or from an existing hex digest,
 * using private converters in both directions. calculateMinioMD5 catches every exception and
 * returns null, while md5HexToBase64 lets conversion errors reach the caller.
 */
package io.dcloud.uniplugin.utils;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 类描述：MD5工具类 - 支持minio
 */
public class MD5Utils {
    private static final String TAG = "MD5Utils";

    /**
     * 计算数据的MD5并转换为Minio格式的Base64
     *
     * @param data 需要计算MD5的数据
     * @return Minio格式的MD5 Base64编码字符串
     */
    public static String calculateMinioMD5(byte[] data) {
        // The hex round trip gives back the same 16 bytes, so the result equals Base64 of the
        // digest itself. That is a 24-character string ending in '==', with no line break because
        // of NO_WRAP; the hex form only appears in the log.
        try {
            // 1. 计算MD5哈希值（得到128位/16字节的二进制数据）
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            byte[] digest = md.digest();

            // 2. 将字节数组转换为十六进制字符串
            String hexString = bytesToHex(digest);

            // 3. 将十六进制字符串转换回字节数组
            byte[] md5Bytes = hexToBytes(hexString);

            // 4. 使用标准Base64编码
            String base64Md5 = Base64.encodeToString(md5Bytes, Base64.NO_WRAP);
            Log.d(TAG, "MD5计算成功: " + hexString + " -> " + base64Md5);
            return base64Md5;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "MD5算法不可用", e);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "MD5计算异常", e);
            return null;
        }
    }

    /**
     * 将十六进制的MD5字符串转换为Minio格式的Base64
     *
     * @param md5Hex 十六进制的MD5字符串（大写）
     * @return Minio格式的MD5 Base64编码字符串
     */
    public static String md5HexToBase64(String md5Hex) {
        // 将十六进制字符串转换回字节数组
        byte[] md5Bytes = hexToBytes(md5Hex);

        // 进行Base64编码（处理32位十六进制字符串）
        String base64Md5 = Base64.encodeToString(md5Bytes, Base64.NO_WRAP);
        // Reaching here means hexToBytes accepted the input. Any even-length hex string is
        // accepted, not only 32 characters; odd length or non-hex text throws
        // IllegalArgumentException before this point.
        Log.d(TAG, "md5HexToBase64 计算成功: " + md5Hex + " -> " + base64Md5);
        return base64Md5;
    }

    /**
     * 将字节数组转换为十六进制字符串
     *
     * @param bytes 字节数组
     * @return 十六进制字符串（大写）
     */
    private static String bytesToHex(byte[] bytes) {
        // Each byte is masked to 0..255 and padded to two digits, so 0x05 becomes 05 and the byte
        // -1 becomes ff, then FF after upper-casing; 16 bytes give 32 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // 1. 按无符号方式扩展
            int unsignedValue = b & 0xff;
            // 2. 转换为十六进制
            String hexValue = Integer.toHexString(unsignedValue);
            // 3. 补0到两位（例如 0x5 -> 0x05）
            if (hexValue.length() == 1) {
                hex.append('0');
            }
            hex.append(hexValue);
        }
        // 4. 转换为大写
        return hex.toString().toUpperCase();
    }

    /**
     * 将十六进制字符串转换为字节数组（支持大小写混合）
     *
     * @param hex 十六进制字符串（可以是大写或小写）
     * @return 字节数组
     */
    private static byte[] hexToBytes(String hex) {
        // 检查长度是否合法
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("无效的十六进制长度");
        }

        // 创建字节数组（每两个十六进制字符对应一个字节）
        byte[] bytes = new byte[hex.length() / 2];

        // Steps two characters at a time. For example, "0aFF" gives bytes 0x0a and 0xff, the
        // latter stored as -1; parseInt accepts either letter case.
        for (int i = 0; i < hex.length(); i += 2) {
            // 提取两个十六进制字符
            String byteString = hex.substring(i, i + 2);
            // 转换为整数（无符号）
            int value = Integer.parseInt(byteString, 16);
            // 检查值是否有效（0-255）
            if (value > 255) {
                throw new IllegalArgumentException("十六进制值越界: " + byteString);
            }
            // 转换为字节并存储
            bytes[i / 2] = (byte) value;
        }

        return bytes;
    }
}
