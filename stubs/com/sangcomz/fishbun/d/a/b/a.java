// Stand-in for FishBun: the Glide image adapter under its minified name d.a.b.a; it draws through
// the repo's GlideImageLoader.
package com.sangcomz.fishbun.d.a.b;

import android.net.Uri;
import android.widget.ImageView;

import com.sangcomz.fishbun.image.ImageLoader;
import com.sangcomz.fishbun.image.glide.GlideImageLoader;

public class a implements ImageLoader {
    private final GlideImageLoader loader = new GlideImageLoader();

    @Override
    public void loadImage(ImageView ivToDraw, Uri loadUrl) {
        loader.loadImage(ivToDraw, loadUrl);
    }

    @Override
    public void loadThumbnail(ImageView ivToDraw, Uri loadUrl) {
        loader.loadThumbnail(ivToDraw, loadUrl);
    }
}
