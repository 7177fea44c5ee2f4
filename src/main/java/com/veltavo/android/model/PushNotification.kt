/*
 * Holds a push notification: its message, audience, action, target, an optional schedule date and
 * an optional nested PushCampaign. Every constructor goes through the no-argument one, which sets
 * id to 0 before any other assignment. The Parcel round trip stores absent values as sentinels, so
 * some nulls do not survive it unchanged.
 */
package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable
import com.veltavo.android.util.DateUtils
import java.io.Serializable
import java.text.ParseException
import java.util.Date

class PushNotification : Serializable, Parcelable {
    var id: Long? = null
    var message: String? = null
    var audience: String? = null
    var selectedAction: String? = null
    var audienceExtra: Long? = null
    var scheduledDate: Date? = null
    var pushCampaign: PushCampaign? = null
    var target: String? = null

    /**
     * Starting point for all other constructors: id becomes 0 and every other field stays null.
     */
    constructor() {
        id = 0L
    }

    /**
     * This constructor requires message, audience, selectedAction and audienceExtra to be
     * non-null. The fields themselves still accept null later.
     */
    constructor(
        id: Long,
        message: String,
        audience: String,
        selectedAction: String,
        audienceExtra: Long,
        scheduledDate: Date?,
        pushCampaign: PushCampaign?,
        target: String?
    ) : this() {
        this.id = id
        this.message = message
        this.audience = audience
        this.selectedAction = selectedAction
        this.audienceExtra = audienceExtra
        this.scheduledDate = scheduledDate
        this.pushCampaign = pushCampaign
        this.target = target
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Throws NullPointerException if id has been set to null after construction.
        dest.writeLong(id!!)
        dest.writeString(message)
        dest.writeString(audience)
        dest.writeString(selectedAction)
        // A null audienceExtra is written as -1, and the reader stores that -1 as-is. So null
        // becomes -1 after a round trip, while a value such as 42 comes back as 42.
        dest.writeLong(if (audienceExtra != null) audienceExtra!! else -1)
        // A null date is written as an empty string. The reader passes it to parseDate, so the
        // date is null afterwards only if DateUtils rejects that string with a ParseException.
        dest.writeString(if (scheduledDate != null) DateUtils.formatUtcDateTime(scheduledDate!!) else "")
        dest.writeParcelable(this.pushCampaign, flags)
        dest.writeString(this.target)
    }

    /**
     * Reads fields in the same order writeToParcel wrote them, after this() has first set id to 0.
     */
    constructor(`in`: Parcel) : this() {
        this.id = `in`.readLong()
        this.message = `in`.readString()
        this.audience = `in`.readString()
        this.selectedAction = `in`.readString()
        this.audienceExtra = `in`.readLong()
        this.scheduledDate = parseDate(`in`.readString())
        this.pushCampaign =
            `in`.readParcelable<PushCampaign>(PushCampaign::class.java.classLoader)
        this.target = `in`.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushNotification?> =
            object : Parcelable.Creator<PushNotification?> {
                override fun createFromParcel(source: Parcel): PushNotification? {
                    return PushNotification(
                        source
                    )
                }

                override fun newArray(size: Int): Array<PushNotification?> {
                    return arrayOfNulls<PushNotification>(size)
                }
            }

        /**
         * Returns null instead of propagating ParseException. Other exceptions from DateUtils are
         * not caught.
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
