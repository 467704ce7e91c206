package io.dcloud.common.util;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in of the DCloud host's image loader set-up (the host's loaders aren't here; the
 * plug-in loads its images through Glide).
 */
public class ImageLoaderUtil {

    public static void initImageLoader(Context context) {
        Log.d("ImageLoaderUtil", "initImageLoader");
    }

    public static void initImageLoaderL(Context context) {
        Log.d("ImageLoaderUtil", "initImageLoaderL");
    }
}
