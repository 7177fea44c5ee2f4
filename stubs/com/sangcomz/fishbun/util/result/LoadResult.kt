// Stand-in for FishBun: the result of an ImageRepository load.
package com.sangcomz.fishbun.util.result

class LoadResult<T>
