/*
 * Wraps a single optional execution timestamp. It moves through a Parcel as UTC text via DateUtils
 * and is parsed back into a Date, becoming null when parsing fails.
 */
package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable
import com.veltavo.android.util.DateUtils
import java.io.Serializable
import java.text.ParseException
import java.util.Date

class PushCampaign : Serializable, Parcelable {
    var executedDatetime: Date?

    constructor() {
        executedDatetime = null
    }

    /**
     * First runs the no-argument constructor, which sets the timestamp to null, then replaces it
     * with the given value.
     */
    constructor(executedDatetime: Date?) : this() {
        this.executedDatetime = executedDatetime
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The whole object is this one string. The Parcel constructor reads it back and passes it
        // to parseDate.
        dest.writeString(DateUtils.formatUtcDateTime(executedDatetime))
    }

    constructor(`in`: Parcel) {
        this.executedDatetime = parseDate(`in`.readString())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushCampaign?> =
            object : Parcelable.Creator<PushCampaign?> {
                override fun createFromParcel(source: Parcel): PushCampaign? {
                    return PushCampaign(source)
                }

                override fun newArray(size: Int): Array<PushCampaign?> {
                    return arrayOfNulls<PushCampaign>(size)
                }
            }

        /**
         * Swallows ParseException and returns null, so a bad timestamp never stops the object from
         * being rebuilt.
         */
        private fun parseDate(date: String?): Date? {
            try {
                return DateUtils.parseUtcDateTime(date)
            } catch (ex: ParseException) {
            }
            return null
        }
    }
}
