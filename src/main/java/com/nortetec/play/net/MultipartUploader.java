/*
 * Builds a multipart/form-data POST by hand and streams it over HttpURLConnection. Each map entry
 * becomes one part, a file part copies its file in 8 KB chunks, and the body ends with the closing
 * boundary. The response code is only logged, and any failure is logged and swallowed, so callers
 * learn nothing of the outcome.
 */
package com.nortetec.play.net;

import com.nortetec.play.SWLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts a multipart/form-data request. A "file" parameter naming an existing file is sent as that
 * file's content; every other parameter, and a null value as an empty one, is a plain field.
 */
public class MultipartUploader {
    /**
     * Must not appear in any field value or file content, since the parts are split on it.
     */
    private static final String BOUNDARY = "----MCIFormBoundary7MA4YWxkTrZu0gW";

    public static void upload(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connecting and reading each give up after 20 seconds, which surfaces as an exception
            // logged below.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = connection.getOutputStream();
            // Parts follow the map's iteration order, which a HashMap does not fix.
            for (Map.Entry<String, String> param : params.entrySet()) {
                String value = param.getValue() == null ? "" : param.getValue();
                // Only the key "file" is treated as a path; a path that is not a regular file
                // falls through and is sent as a text field holding the path.
                File file = "file".equals(param.getKey()) ? new File(value) : null;
                out.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
                if (file != null && file.isFile()) {
                    out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    InputStream in = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                } else {
                    // Example: code=7 is written as the boundary line, then the line
                    // Content-Disposition: form-data; name="code", a blank line and 7, followed by
                    // the CRLF below.
                    out.write(("Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n" + value).getBytes("UTF-8"));
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The "--" after the boundary marks the end of the body.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();
            // getResponseCode sends the request and waits for the reply; the reply body is never
            // read.
            SWLog.logInfo("MultipartUploader", "upload " + url + ", code: " + connection.getResponseCode());
        } catch (Exception e) {
            SWLog.logException(e, "upload failed: ");
        } finally {
            if (connection != null) {
                // The connection is released whether or not the upload worked.
                connection.disconnect();
            }
        }
    }
}
