/*
 * Builds the DealerTag kind of CategoryTag from an id and name or from a Parcel via CREATOR, and
 * treats it as equal to another DealerTag only when the ids match.
 */
package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable

class DealerTag(id: Long, name: String?) : CategoryTag(id, name) {

    /**
     * Expects a long id followed by a possibly null name.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()
    )

    override fun equals(other: Any?): Boolean {
        return other is DealerTag && other.id == this.id
    }

    override fun hashCode(): Int {
        return DealerTag::class.java.hashCode()
    }

    companion object CREATOR : Parcelable.Creator<DealerTag> {
        override fun createFromParcel(parcel: Parcel): DealerTag {
            return DealerTag(parcel)
        }

        override fun newArray(size: Int): Array<DealerTag?> {
            return arrayOfNulls(size)
        }
    }
}
