/*
 * Read-only holder of one uploaded image's URL, null if the response has none.
 */
package io.dcloud.uniplugin.entity;

public class ImageUploadResult {

    private String url;

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "ImageUploadResult{" +
                "url='" + url + '\'' +
                '}';
    }
}
