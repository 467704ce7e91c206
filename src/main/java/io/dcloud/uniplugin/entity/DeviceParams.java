/*
 * Serializable holder for a list of pad codes, a file URL, a file name and an int autoInstall
 * value, with plain accessors and a debug toString.
 */
package io.dcloud.uniplugin.entity;

import java.io.Serializable;
import java.util.List;

public class DeviceParams implements Serializable {

    private List<String> padCodes;
    private String fileUrl;
    private String fileName;
    /**
     * This is a primitive int, so an unset value reads as 0, unlike the nullable Integer
     * autoInstall kept by PostFileInfo.
     */
    private int autoInstall;

    public List<String> getPadCodes() {
        return padCodes;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getPadCodes.
     */
    public void setPadCodes(List<String> padCodes) {
        this.padCodes = padCodes;
    }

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

    public int getAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(int autoInstall) {
        this.autoInstall = autoInstall;
    }

    @Override
    public String toString() {
        // padCodes prints through List.toString inside quotes, for example padCodes='[A, B]'.
        return "DeviceParams{" +
                "padCodes='" + padCodes + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", fileName='" + fileName + '\'' +
                ", autoInstall=" + autoInstall +
                '}';
    }
}
