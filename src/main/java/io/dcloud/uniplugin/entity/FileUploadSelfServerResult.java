/*
 * Read-only; the id arrives as a string, unlike the int ids of the other records, so compare it
 * with equals.
 */
package io.dcloud.uniplugin.entity;

/**
 * The app record the service stored for an upload: its id and the file's URL.
 */
public class FileUploadSelfServerResult {

    private String id;
    private String fileUrl;

    public String getId() {
        return id;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    @Override
    public String toString() {
        return "FileUploadSelfServerResult{" +
                "id='" + id + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                '}';
    }
}
