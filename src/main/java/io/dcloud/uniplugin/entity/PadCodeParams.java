/*
 * Mutable holder for a single padCode string with a getter and a setter.
 */
package io.dcloud.uniplugin.entity;

public class PadCodeParams {

    private String padCode;

    public String getPadCode() {
        return padCode;
    }

    public void setPadCode(String padCode) {
        this.padCode = padCode;
    }
}
