/*
 * Read-only answer to an upload request: either certificate is set, giving one URL or an uploadId
 * with a list of Part URLs, or appInfo is set and no upload is needed. Callers must test which of
 * the two is non-null before reading it.
 */
package io.dcloud.uniplugin.entity;

import java.util.List;

/**
 * Either a certificate to upload with (one URL, or an uploadId with one URL per part), or the
 * appInfo of a file the service already holds.
 */
public class MinioTokenResult {

    /**
     * Null when the service already holds the file; test it before calling
     * getCertificate().getUrl().
     */
    private Certificate certificate;
    private AppInfo appInfo;

    public Certificate getCertificate() {
        return certificate;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public String toString() {
        return "MinioTokenResult{" +
                "certificate=" + certificate +
                ", appInfo=" + appInfo +
                '}';
    }

    public static class Certificate {
        private String url;
        private String uploadId;
        /**
         * Null unless the response lists parts, as in the uploadId case; each Part carries only
         * its URL.
         */
        private List<Part> parts;

        public String getUrl() {
            return url;
        }

        public String getUploadId() {
            return uploadId;
        }

        public List<Part> getParts() {
            return parts;
        }

        @Override
        public String toString() {
            return "Certificate{" +
                    "url='" + url + '\'' +
                    ", uploadId='" + uploadId + '\'' +
                    ", parts=" + parts +
                    '}';
        }
    }

    public static class Part {
        private String url;

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "Part{" +
                    "url='" + url + '\'' +
                    '}';
        }
    }

    public static class AppInfo {
        private String name;
        /**
         * Download URL of the copy the service already holds; camelCase here, unlike down_url in
         * the app-store records, so each class must keep its own field name for parsing.
         */
        private String downUrl;

        public String getName() {
            return name;
        }

        public String getDownUrl() {
            return downUrl;
        }

        @Override
        public String toString() {
            return "AppInfo{" +
                    "name='" + name + '\'' +
                    ", downUrl='" + downUrl + '\'' +
                    '}';
        }
    }
}
