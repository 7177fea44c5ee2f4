// Stand-in for FishBun: the media types the picker can be limited to (named by PickerConfig and ImageRepository).
package com.sangcomz.fishbun

/**
 * Has no constants, unlike FishBun's list of image types.
 */
enum class MimeType
