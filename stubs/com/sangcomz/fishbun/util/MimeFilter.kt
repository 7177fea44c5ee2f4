// Stand-in for FishBun: the media-type filter that PickerConfig hands out.
package com.sangcomz.fishbun.util

class MimeFilter
