/*
 * Builds the DealerCategory kind of CategoryTag from an id and name or from a Parcel via CREATOR,
 * and treats two instances as equal only when both are DealerCategory with the same id.
 */
package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable

class DealerCategory(id: Long, name: String?) : CategoryTag(id, name) {

    /**
     * Reads the id, then the name, so the parcel must hold them in that order; the name may come
     * back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()
    )

    override fun equals(other: Any?): Boolean {
        return other is DealerCategory && other.id == this.id
    }

    override fun hashCode(): Int {
        // Every instance gets the same hash, which keeps hashCode consistent with equals on id
        // alone.
        return DealerCategory::class.java.hashCode()
    }

    companion object CREATOR : Parcelable.Creator<DealerCategory> {
        override fun createFromParcel(parcel: Parcel): DealerCategory {
            return DealerCategory(parcel)
        }

        override fun newArray(size: Int): Array<DealerCategory?> {
            return arrayOfNulls(size)
        }
    }
}
