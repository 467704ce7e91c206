/*
 * Holds the list part of a cloud-disk listing, each AppStoreInfo giving a file's id, display name,
 * download URL and creation time as text.
 */
package io.dcloud.uniplugin.entity;

import java.util.List;

/**
 * The files kept on the user's cloud disk.
 */
public class AppStoreList {

    /**
     * No setter or initialiser, so this stays null unless the parsed response sets it; check
     * before iterating.
     */
    private List<AppStoreInfo> list;

    public List<AppStoreInfo> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "AppStoreList{" +
                "list=" + list +
                '}';
    }

    public static class AppStoreInfo {
        private int id;
        private String name;
        private String down_url;
        /**
         * Kept as the raw string; no date parsing is done here.
         */
        private String create_time;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDown_url() {
            return down_url;
        }

        public String getCreate_time() {
            return create_time;
        }

        @Override
        public String toString() {
            return "AppStoreInfo{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", down_url='" + down_url + '\'' +
                    ", create_time='" + create_time + '\'' +
                    '}';
        }
    }
}
