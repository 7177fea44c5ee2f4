// Stand-in for FishBun: the picker's theme that PickerConfig hands out.
package com.sangcomz.fishbun.ui.picker.model

class PickerTheme
