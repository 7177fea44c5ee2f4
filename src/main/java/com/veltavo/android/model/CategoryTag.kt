package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An id and a name shown as a tag; subclasses bring their own CREATOR.
 */
open class CategoryTag(val id: Long, val name: String?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }
}
