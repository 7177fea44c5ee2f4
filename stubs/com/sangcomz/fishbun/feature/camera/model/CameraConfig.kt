// Stand-in for FishBun: the camera settings that PickerConfig hands out.
package com.sangcomz.fishbun.feature.camera.model

class CameraConfig
