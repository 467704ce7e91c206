/*
 * AlbumLoader that draws picker images with Glide. The AlbumFile overload passes its path to the
 * String overload, which shows the placeholder drawable while loading and on error.
 */
package io.dcloud.uniplugin.fankui;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.AlbumLoader;

import uni.dcloud.io.uniplugin_module.R;

public class MediaLoader implements AlbumLoader {
    @Override
    public void load(ImageView imageView, AlbumFile albumFile) {
        // Uses only the file's path, so files and plain URLs take the same loading route.
        load(imageView, albumFile.getPath());
    }

    @Override
    public void load(ImageView imageView, String url) {
        Glide.with(imageView.getContext())
                .load(url)
                .error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder)
                .into(imageView);
    }
}
