/*
 * Mutable pair of URL and name with setters for both, so the code that finishes an upload can fill
 * it in and pass it on.
 */
package io.dcloud.uniplugin.entity;

/**
 * What an upload reports to its caller: the uploaded file's URL and name.
 */
public class FileUploadResult {

    private String fileUrl;
    private String fileName;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Both values are printed for log output.
     */
    @Override
    public String toString() {
        return "FileUploadResult{" +
                "fileUrl='" + fileUrl + '\'' +
                ", fileName='" + fileName + '\'' +
                '}';
    }
}
