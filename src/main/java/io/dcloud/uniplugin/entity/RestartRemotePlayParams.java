/*
 * Serializable holder for pad codes, kept in its own list that the setter refills rather than
 * replaces.
 */
package io.dcloud.uniplugin.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RestartRemotePlayParams implements Serializable {

    private List<String> padCodes = new ArrayList<>();

    public List<String> getPadCodes() {
        return padCodes;
    }

    public void setPadCodes(List<String> padCodes) {
        // Clears, then copies, so later edits to the caller's list don't leak in. A null argument
        // throws from addAll.
        this.padCodes.clear();
        this.padCodes.addAll(padCodes);
    }

    @Override
    public String toString() {
        return "RestartRemotePlayParams{" +
                "padCodes='" + padCodes + '\'' +
                '}';
    }
}
