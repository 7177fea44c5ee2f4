// Stand-in for FishBun: the picker's selection state that PickerConfig hands out.
package com.sangcomz.fishbun.util

class SelectionState
