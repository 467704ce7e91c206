/*
 * Write-only request body: the caller sets each field and the object is then serialised, so only
 * setters exist.
 */
package io.dcloud.uniplugin.entity;

import java.util.List;

/**
 * Request body of the feedback call, sent as JSON. extendsList stays null when no image was
 * attached.
 */
public class FeedbackParams {

    private String type;
    /**
     * Contact fields are plain strings with no format check here.
     */
    private String phone;
    private String wx;
    private String content;
    private String userId;
    /**
     * Holds the caller's list as given, not a copy, so changes the caller makes later show up in
     * the body.
     */
    private List<FeedbackExtendItem> extendsList;

    public void setType(String type) {
        this.type = type;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setWx(String wx) {
        this.wx = wx;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setExtendsList(List<FeedbackExtendItem> extendsList) {
        this.extendsList = extendsList;
    }

    @Override
    public String toString() {
        return "FeedbackParams{" +
                "type='" + type + '\'' +
                ", phone='" + phone + '\'' +
                ", wx='" + wx + '\'' +
                ", content='" + content + '\'' +
                ", userId='" + userId + '\'' +
                ", extendsList=" + extendsList +
                '}';
    }
}
