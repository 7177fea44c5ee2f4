/*
 * Resolves the picture and camera directories from Android storage.
 */
package com.sangcomz.fishbun.storage

import android.content.Context
import android.os.Environment

class DefaultPathProvider(
    private val context: Context
) : PathProvider {

    /**
     * Returns null when app-specific external storage is unavailable, because getExternalFilesDir
     * can return null.
     */
    override fun getPicturesDir(): String? =
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath

    override fun getCameraDir(): String =
        Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM + "/Camera"
        ).absolutePath
}
