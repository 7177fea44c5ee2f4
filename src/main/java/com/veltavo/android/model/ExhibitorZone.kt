/*
 * Extends the user cluster at x, y with a mutable exhibitor list.
 */
package com.veltavo.android.model

import java.util.ArrayList

class ExhibitorZone(x: Float, y: Float) : UserCluster(x, y) {
    val exhibitors: ArrayList<Exhibitor> = ArrayList<Exhibitor>()
}
