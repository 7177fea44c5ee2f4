// Stand-in for FishBun: one image of an album, as ImageRepository lists them.
package com.sangcomz.fishbun.util

class ImageItem
