/*
 * Read-only holder of the new feedback's id, seen only through toString.
 */
package io.dcloud.uniplugin.entity;

/**
 * The stored feedback's id.
 */
public class FeedbackResult {

    private int id;

    @Override
    public String toString() {
        return "FeedbackResult{" +
                "id=" + id +
                '}';
    }
}
