/*
 * Holds a prize's title, conditions and picture strings. It offers an emptiness check and a Parcel
 * round trip that writes and reads the three fields in the same order.
 */
package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class Prize : Serializable, Parcelable {
    var title: String?
    var conditions: String?
    var pictures: List<String>

    constructor(title: String?, conditions: String?, pictures: List<String>) {
        this.title = title
        this.conditions = conditions
        this.pictures = pictures
    }

    /**
     * Returns true only when all three parts are blank: title and conditions are each null or "",
     * and there are no pictures. For example, null, "" and [] give true, while a title of " "
     * gives false because whitespace is not treated as empty.
     */
    fun isEmpty(): Boolean {
        return (title == null || title == "") && (conditions == null || conditions == "") && pictures.size == 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.title)
        dest.writeString(this.conditions)
        dest.writeList(this.pictures)
    }

    constructor(`in`: Parcel) {
        this.title = `in`.readString()
        this.conditions = `in`.readString()
        // Reads the list in the position where writeToParcel wrote it, third, and casts the result
        // to ArrayList<String>.
        this.pictures = `in`.readArrayList(String::class.java.classLoader) as ArrayList<String>
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Prize?> =
            object : Parcelable.Creator<Prize?> {
                override fun createFromParcel(source: Parcel): Prize? {
                    return Prize(source)
                }

                override fun newArray(size: Int): Array<Prize?> {
                    return arrayOfNulls<Prize>(size)
                }
            }
    }
}
