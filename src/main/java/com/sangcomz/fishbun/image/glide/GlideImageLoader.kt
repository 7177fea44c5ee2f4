/*
 * Implements ImageLoader with Glide, where each call starts a request bound to the ImageView's
 * context.
 */
package com.sangcomz.fishbun.image.glide

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.sangcomz.fishbun.image.ImageLoader

class GlideImageLoader: ImageLoader {

    /**
     * The full image is scaled with fitCenter so it fits inside the view and keeps its aspect
     * ratio.
     */
    override fun loadImage(target: ImageView, loadUrl: Uri) {
        val options = RequestOptions()
            .fitCenter()

        Glide
            .with(target.context)
            .load(loadUrl)
            .apply(options)
            .into(target)
    }

    /**
     * Thumbnails skip animation, prefer RGB_565 (half the bytes per pixel of ARGB_8888), are sized
     * to the view's current width and height, and show a 10% size preview first.
     */
    override fun loadThumbnail(target: ImageView, loadUrl: Uri) {
        val options = RequestOptions()
            .dontAnimate()
            .format(DecodeFormat.PREFER_RGB_565)

        Glide
            .with(target.context)
            .load(loadUrl)
            .apply(options)
            .override(target.width, target.height)
            .thumbnail(0.1F)
            .into(target)
    }
}
