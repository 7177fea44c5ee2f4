/*
 * Supplies directory paths; only the pictures directory may be null.
 */
package com.sangcomz.fishbun.storage

interface PathProvider {
    fun getPicturesDir(): String?
    fun getCameraDir(): String
}
