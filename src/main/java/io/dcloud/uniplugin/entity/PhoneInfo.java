/*
 * Mutable holder of one phone's connect data; the setters let a caller build one by hand as well
 * as read a parsed one.
 */
package io.dcloud.uniplugin.entity;

/**
 * One phone's connection info. response is the connect JSON, as a string, that the play SDK's
 * setParams takes; root_permission is "ROOT" or "UNROOT".
 */
public class PhoneInfo {

    private int id;
    private String padcode;
    private String response;
    /**
     * Has no setter, unlike the other fields, so it is filled only when the object is parsed and
     * stays null on one built by hand.
     */
    private String root_permission;

    public void setId(int id) {
        this.id = id;
    }

    public String getPadcode() {
        return padcode;
    }

    public void setPadcode(String padcode) {
        this.padcode = padcode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getRoot_permission() {
        return root_permission;
    }

    @Override
    public String toString() {
        return "PhoneInfo{" +
                "id=" + id +
                ", padcode='" + padcode + '\'' +
                ", response='" + response + '\'' +
                ", root_permission='" + root_permission + '\'' +
                '}';
    }
}
