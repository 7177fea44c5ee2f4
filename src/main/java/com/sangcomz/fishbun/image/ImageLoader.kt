/*
 * Contract for drawing a full image or a thumbnail from a Uri into an ImageView.
 */
package com.sangcomz.fishbun.image

import android.net.Uri
import android.widget.ImageView

interface ImageLoader {
    fun loadImage(ivToDraw: ImageView, loadUrl: Uri)
    fun loadThumbnail(ivToDraw: ImageView, loadUrl: Uri)
}
