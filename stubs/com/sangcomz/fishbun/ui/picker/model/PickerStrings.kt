// Stand-in for FishBun: the picker's texts that PickerConfig hands out.
package com.sangcomz.fishbun.ui.picker.model

class PickerStrings
