/*
 * Holds one marketplace listing as a bag of mutable fields. It can be built from explicit values,
 * copied from another item, or rebuilt from a Parcel. writeToParcel and the Parcel constructor
 * form a pair that must stay in step field by field. The two dates travel as UTC text through
 * DateUtils, and text that fails to parse becomes null instead of aborting the read.
 */
package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable
import com.veltavo.android.util.DateUtils
import java.io.Serializable
import java.text.ParseException
import java.util.Date

class MarketplaceItem : Serializable, Parcelable {
    var id: Long
    var exhibitor: Exhibitor?
    var title: String?
    var user: User?
    var price: String?
    var isWatched: Boolean = false
    var priceType: String?
    var pictures: List<Picture>
    var type: String
    /**
     * The false initializer is always overwritten, because every constructor assigns this field.
     */
    var isExclusive: Boolean = false
    var description: String
    var phone: String?
    var email: String?
    var phoneContactMethod: Int = 0
    var created: Date?
    var exclusiveEndTime: Date?

    constructor(
        id: Long,
        exhibitor: Exhibitor?,
        title: String?,
        user: User?,
        price: String?,
        isWatched: Boolean,
        priceType: String?,
        pictures: List<Picture>,
        type: String,
        isExclusive: Boolean,
        description: String,
        phone: String?,
        email: String?,
        phoneContactMethod: Int,
        created: Date?,
        exclusiveEndTime: Date?
    ) {
        this.id = id
        this.exhibitor = exhibitor
        this.title = title
        this.user = user
        this.price = price
        this.isWatched = isWatched
        this.priceType = priceType
        this.pictures = pictures
        this.type = type
        this.isExclusive = isExclusive
        this.description = description
        this.phone = phone
        this.email = email
        this.phoneContactMethod = phoneContactMethod
        this.created = created
        this.exclusiveEndTime = exclusiveEndTime
    }

    /**
     * The copy is shallow, because each field is assigned by reference. The copy therefore shares
     * its pictures list, exhibitor, user and the mutable Date objects with the original, so
     * changing any of those through one item is visible through the other.
     */
    constructor(original: MarketplaceItem) {
        id = original.id
        exhibitor = original.exhibitor
        title = original.title
        user = original.user
        price = original.price
        isWatched = original.isWatched
        priceType = original.priceType
        pictures = original.pictures
        type = original.type
        isExclusive = original.isExclusive
        description = original.description
        phone = original.phone
        email = original.email
        phoneContactMethod = original.phoneContactMethod
        created = original.created
        exclusiveEndTime = original.exclusiveEndTime
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in a fixed order that the Parcel constructor reads back in exactly the
     * same sequence. A field added, removed or moved here must change at the same position there,
     * or every later read gets the wrong value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeParcelable(exhibitor, flags)
        dest.writeString(title)
        dest.writeParcelable(user, flags)
        dest.writeString(price)
        // A Boolean is stored as one byte, 1 or 0. The reader treats any nonzero byte as true.
        dest.writeByte((if (isWatched) 1 else 0).toByte())
        dest.writeString(priceType)
        // writeList records each Picture together with its type. The reader rebuilds them with
        // Picture's class loader and casts the result to ArrayList.
        dest.writeList(pictures)
        dest.writeString(type)
        dest.writeByte((if (isExclusive) 1 else 0).toByte())
        dest.writeString(description)
        dest.writeString(phone)
        dest.writeString(email)
        dest.writeInt(phoneContactMethod)
        // Both dates are written as formatted UTC strings. On the way back, parseDate turns them
        // into Date again, or into null when DateUtils throws ParseException.
        dest.writeString(DateUtils.formatUtcDateTime(created))
        dest.writeString(DateUtils.formatUtcDateTime(exclusiveEndTime))
    }

    @Throws(ParseException::class)
    constructor(parcel: Parcel) {
        id = parcel.readLong()
        exhibitor = parcel.readParcelable(Exhibitor::class.java.classLoader)
        title = parcel.readString()
        user = parcel.readParcelable(User::class.java.classLoader)
        price = parcel.readString()
        isWatched = parcel.readByte().toInt() != 0
        priceType = parcel.readString()
        pictures = parcel.readArrayList(Picture::class.java.classLoader) as ArrayList<Picture>
        // Non-null assertions hold because writeToParcel always writes the non-null type and
        // description fields here. A Parcel written any other way would throw NullPointerException
        // at these two reads.
        type = parcel.readString()!!
        isExclusive = parcel.readByte().toInt() != 0
        description = parcel.readString()!!
        phone = parcel.readString()
        email = parcel.readString()
        phoneContactMethod = parcel.readInt()
        created = parseDate(parcel.readString())
        exclusiveEndTime = parseDate(parcel.readString())
    }

    companion object {
        const val TYPE_BUY: String = "buy"
        const val TYPE_SELL: String = "sell"
        const val PRICE_TYPE_CONTACT: String = "contact"
        const val PRICE_TYPE_FIXED: String = "fixed"
        const val CONTACT_BOTH: Int = 0
        const val CONTACT_TEXT: Int = 1
        const val CONTACT_CALL: Int = 2

        @JvmField
        val CREATOR: Parcelable.Creator<MarketplaceItem?> =
            object : Parcelable.Creator<MarketplaceItem?> {
                override fun createFromParcel(source: Parcel): MarketplaceItem? {
                    return MarketplaceItem(source)
                }

                // Returns an array of the requested size filled with nulls, for the caller to
                // populate.
                override fun newArray(size: Int): Array<MarketplaceItem?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Only ParseException is turned into null. Any other exception from DateUtils still
         * propagates out of the Parcel constructor.
         */
        private fun parseDate(value: String?): Date? {
            try {
                return DateUtils.parseUtcDateTime(value)
            } catch (e: ParseException) {
                return null
            }
        }
    }
}
