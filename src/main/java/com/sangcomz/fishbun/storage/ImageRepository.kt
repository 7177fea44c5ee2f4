/*
 * Contract for querying media by bucket or folder, filtered by MIME types and allowed folders. It
 * also holds a list of Uris that callers add to, remove from and read back.
 */
package com.sangcomz.fishbun.storage

import android.net.Uri
import com.sangcomz.fishbun.MimeType
import com.sangcomz.fishbun.util.ImageItem
import com.sangcomz.fishbun.util.result.LoadResult

interface ImageRepository {
    fun loadAlbumUris(
        bucketId: Long,
        mimeTypes: List<MimeType>,
        allowedFolders: List<String>
    ): LoadResult<List<Uri>>

    fun getFolderName(bucketId: Long): LoadResult<String>
    fun removeUri(uri: Uri)
    fun addUris(uris: List<Uri>)
    fun getUris(): List<Uri>
    fun loadBucketItems(
        folder: String,
        mimeTypes: List<MimeType>,
        allowedFolders: List<String>
    ): LoadResult<List<ImageItem>>
}
