package io.dcloud.uniplugin.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One file sent to one cloud phone: the transfer list's row. taskStatus is the service's task
 * state (7 installed, 8 failed, others still running); autoInstall is 1 when the APK installs
 * itself; time is when it was sent, in epoch milliseconds.
 */
@Entity
public class PostFileInfo {
    /**
     * Boxed Integer so a new row can carry null; with autoGenerate, Room then assigns the id on
     * insert, and Room's update and delete match rows by this key.
     */
    @PrimaryKey(autoGenerate = true)
    private Integer id;
    private String taskId;
    private String name;
    private String appName;
    private String padCode;
    private String fileUrl;
    private Integer autoInstall;
    /**
     * Boxed, so it may be null; unbox it to long only after a null check.
     */
    private Long time;
    /**
     * Boxed, so a row whose status is not yet known holds null; compare with equals, or null-check
     * before unboxing, since unboxing null throws.
     */
    private Integer taskStatus;
    private String userId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPadCode() {
        return padCode;
    }

    public void setPadCode(String padCode) {
        this.padCode = padCode;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Integer getAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(Integer autoInstall) {
        this.autoInstall = autoInstall;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Integer getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(Integer taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Prints every column, fileUrl and userId included, for log output.
        return "PostFileInfo{" +
                "id=" + id +
                ", taskId='" + taskId + '\'' +
                ", name='" + name + '\'' +
                ", appName='" + appName + '\'' +
                ", padCode='" + padCode + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", autoInstall=" + autoInstall +
                ", time=" + time +
                ", taskStatus=" + taskStatus +
                ", userId='" + userId + '\'' +
                '}';
    }
}
