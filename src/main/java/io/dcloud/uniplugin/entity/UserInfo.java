/*
 * Read-only holder of the user's numeric id; a missing id reads as 0.
 */
package io.dcloud.uniplugin.entity;

public class UserInfo {

    private int id;

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "id=" + id +
                '}';
    }
}
