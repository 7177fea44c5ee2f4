/*
 * Describes one popup target with three optional strings and an integer position. It is written to
 * a Parcel and read back in the declared parameter order.
 */
package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class PromoPopupTarget(var id: String?, var title: String?, var target: String?, var position: Int) :
    Serializable, Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(target)
        dest.writeInt(position)
    }

    /**
     * Kotlin evaluates the arguments left to right, so the reads run in the order id, title,
     * target, position. That is exactly the order writeToParcel uses.
     */
    constructor(`in`: Parcel) : this(`in`.readString(), `in`.readString(), `in`.readString(), `in`.readInt())

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PromoPopupTarget?> =
            object : Parcelable.Creator<PromoPopupTarget?> {
                override fun createFromParcel(source: Parcel): PromoPopupTarget {
                    return PromoPopupTarget(source)
                }

                override fun newArray(size: Int): Array<PromoPopupTarget?> {
                    return arrayOfNulls<PromoPopupTarget>(size)
                }
            }
    }
}
