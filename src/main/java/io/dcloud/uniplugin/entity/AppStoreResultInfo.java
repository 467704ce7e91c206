/*
 * Read-only value with no getters, so its id, name and download URL can be reached only through
 * toString.
 */
package io.dcloud.uniplugin.entity;

/**
 * One app-store entry matching a package and version name; only logged by its caller.
 */
public class AppStoreResultInfo {

    private int id;
    private String name;
    private String down_url;

    @Override
    public String toString() {
        return "AppStoreResultInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", down_url='" + down_url + '\'' +
                '}';
    }
}
