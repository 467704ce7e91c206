/*
 * Immutable pair of an attachment type and value fixed by the constructor; it has no getters, so
 * it is only read when serialised or logged.
 */
package io.dcloud.uniplugin.entity;

/**
 * One attachment of a feedback, e.g. type "image" with the uploaded image's URL as value.
 */
public class FeedbackExtendItem {

    private String type;
    private String value;

    public FeedbackExtendItem(String type, String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return "FeedbackExtendItem{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
