/*
 * Holds one fulfillment option's id, type, name and default instructions, and can be serialized,
 * copied field by field, or moved between components as a Parcelable whose field order is id,
 * type, name, then instructions.
 */
package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class DefaultFulfillment : Serializable, Parcelable {

    var id: Long = 0
    var type: String
    var name: String
    var defaultInstructions: String

    constructor(parcel: Parcel) {
        id = parcel.readLong()
        // Each string read is forced non-null, so a parcel holding null here throws a
        // NullPointerException.
        type = parcel.readString()!!
        name = parcel.readString()!!
        defaultInstructions = parcel.readString()!!
    }

    constructor(id:Long, type: String, name:String, defaultInstructions: String) {
        this.id = id
        this.type = type
        this.name = name
        this.defaultInstructions = defaultInstructions
    }

    constructor(original: DefaultFulfillment){
        this.id = original.id
        this.type = original.type
        this.name = original.name
        this.defaultInstructions = original.defaultInstructions
    }

    /**
     * A null parcel turns every write into a no-op, so nothing is written.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeString(type)
        parcel?.writeString(name)
        parcel?.writeString(defaultInstructions)

    }

    override fun describeContents(): Int {
        return 0

    }
    companion object CREATOR : Parcelable.Creator<DefaultFulfillment> {
        override fun createFromParcel(parcel: Parcel): DefaultFulfillment {
            return DefaultFulfillment(parcel)
        }

        override fun newArray(size: Int): Array<DefaultFulfillment?> {
            return arrayOfNulls(size)
        }
    }
}
