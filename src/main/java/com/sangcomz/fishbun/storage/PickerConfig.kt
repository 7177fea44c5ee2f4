/*
 * Settings source for the image picker, covering image loading, count limits, texts, theme,
 * camera, and folder and MIME filters. It also holds the current selection: addImage, removeImage
 * and setSelectedUris change it, and getSelectedUris reads it back, so an implementation owns the
 * selected list that picker screens share.
 */
package com.sangcomz.fishbun.storage

import android.net.Uri
import com.sangcomz.fishbun.MimeType
import com.sangcomz.fishbun.util.MimeFilter
import com.sangcomz.fishbun.util.SelectionState
import com.sangcomz.fishbun.feature.camera.model.CameraConfig
import com.sangcomz.fishbun.image.ImageLoader
import com.sangcomz.fishbun.ui.picker.model.PickerStrings
import com.sangcomz.fishbun.ui.picker.model.PickerTheme

interface PickerConfig {
     fun getImageLoader():ImageLoader
     fun getToolbarTitle():String
     fun getAllUris():List<Uri>
     fun getMaxCount():Int
     fun getMinCount():Int
     fun getDoneText():String
     fun getAlbumTitle():String
     fun getSelectionState(): SelectionState
     fun getSelectedUris():List<Uri>
     fun removeImage(uri: Uri)
     fun addImage(uri: Uri)
     fun isGridAnimated(): Boolean
     fun getPickerTheme(): PickerTheme
     fun isSingleChoice(): Boolean
     fun isCountable(): Boolean
     fun getCameraConfig(): CameraConfig
     fun getAllowedFolders(): List<String>
     fun isCameraEnabled(): Boolean
     fun getMimeTypes(): List<MimeType>
     fun getMimeFilter(): MimeFilter

     fun getPickerStrings(): PickerStrings

     /**
      * Replaces the whole selection at once, unlike addImage and removeImage, which change one Uri
      * at a time.
      */
     fun setSelectedUris(uris: List<Uri>)
}
