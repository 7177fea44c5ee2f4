/*
 * Models an exhibitor's profile, contact details, location, categories and tags, and carries it
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must walk
 * the fields in the same sequence, which differs from the declaration order (about comes after
 * tags), so any new field has to be inserted at the matching spot in both. The copy constructor
 * and the full constructor only assign references, and CREATOR is what the platform calls to
 * rebuild instances from a parcel.
 */
package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class Exhibitor : Serializable, Parcelable {
    var id             : Long = 0
    var about: String? = null
    var booth: String? = null
    var headline: String? = null
    var name: String? = null
    var favourited: Boolean = false
    var isPremium: Boolean = false
    var picture: Picture? = null
    var isSponsor: Boolean = false
    /**
     * Starts as an empty list, so a new instance never has null categories; the same holds for
     * tags.
     */
    var categories: ArrayList<DealerCategory> = ArrayList<DealerCategory>()
    var tags: ArrayList<DealerTag> = ArrayList<DealerTag>()
    var email: String? = null
    var phone: String? = null
    var website: String? = null
    var eBayStore: String? = null
    var hopinBooth: String? = null
    var user: User? = null
    /**
     * Null when no coordinates are known; written as Serializable so the null survives a parcel
     * round trip.
     */
    var latitude: Double?   = null
    var longitude: Double?   = null
    var address: String? = null
    var contactEmail: String? = null
    var messengerUsername: String? = null

    constructor(parcel: Parcel) {
        id = parcel.readLong()
        booth = parcel.readString()
        headline = parcel.readString()
        name = parcel.readString()
        // Booleans travel as bytes: any nonzero byte reads as true, matching the 1 or 0 written in
        // writeToParcel.
        favourited = parcel.readByte() != 0.toByte()
        isPremium = parcel.readByte() != 0.toByte()
        // Loaded with Picture's class loader so the nested Parcelable can be resolved; null if
        // null was written.
        picture = parcel.readParcelable(Picture::class.java.classLoader)
        isSponsor = parcel.readByte() != 0.toByte()

        // Unsafe cast to java.util ArrayList Class loader
        @Suppress("UNCHECKED_CAST")
        categories = parcel.readArrayList(DealerCategory::class.java.classLoader)
                as ArrayList<DealerCategory>

        // Unsafe cast to java.util ArrayList Class loader
        @Suppress("UNCHECKED_CAST")
        tags = parcel.readArrayList(DealerTag::class.java.classLoader)
                as ArrayList<DealerTag>
        about = parcel.readString()
        email = parcel.readString()
        phone = parcel.readString()
        website = parcel.readString()
        eBayStore = parcel.readString()
        hopinBooth = parcel.readString()
        user = parcel.readParcelable(User::class.java.classLoader)
        // readSerializable hands back the boxed Double written earlier, or null if null was
        // written, so the cast to Double? holds either way.
        latitude = parcel.readSerializable() as Double?
        longitude = parcel.readSerializable() as Double?
        address = parcel.readString()
        contactEmail = parcel.readString()
        messengerUsername = parcel.readString()
    }

    constructor(original: Exhibitor) {
        this.id = original.id
        this.booth = original.booth
        this.headline = original.headline
        this.name = original.name
        this.favourited = original.favourited
        this.isPremium = original.isPremium
        // Picture, user, categories and tags are assigned by reference, so the copy and the
        // original share those objects; adding to either list shows through both.
        this.picture = original.picture
        this.isSponsor = original.isSponsor
        this.categories = original.categories
        this.tags = original.tags
        this.about = original.about
        this.email = original.email
        this.phone = original.phone
        this.website = original.website
        this.eBayStore = original.eBayStore
        this.hopinBooth = original.hopinBooth
        this.user = original.user
        this.latitude = original.latitude
        this.longitude = original.longitude
        this.address = original.address
        this.contactEmail = original.contactEmail
        this.messengerUsername = original.messengerUsername
    }

    /**
     * Takes the fields in the order the parcel uses, not the declaration order, so callers passing
     * positional arguments must follow that sequence.
     */
    constructor(
        id: Long,
        booth: String?,
        headline: String?,
        name: String?,
        favourited: Boolean,
        isPremium: Boolean,
        picture: Picture?,
        isSponsor: Boolean,
        categories: ArrayList<DealerCategory>,
        tags: ArrayList<DealerTag>,
        about: String?,
        email: String?,
        phone: String?,
        website: String?,
        eBayStore: String?,
        hopinBooth: String?,
        user: User?,
        latitude: Double?,
        longitude: Double?,
        address: String?,
        contactEmail: String?,
        messengerUsername: String?
    ) {
        this.id = id
        this.booth = booth
        this.headline = headline
        this.name = name
        this.favourited = favourited
        this.isPremium = isPremium
        this.picture = picture
        this.isSponsor = isSponsor
        this.categories = categories
        this.tags = tags
        this.about = about
        this.email = email
        this.phone = phone
        this.website = website
        this.eBayStore = eBayStore
        this.hopinBooth = hopinBooth
        this.user = user
        this.latitude = latitude
        this.longitude = longitude
        this.address = address
        this.contactEmail = contactEmail
        this.messengerUsername = messengerUsername
    }

    /**
     * With a null parcel every write is skipped; otherwise fields go out in the order the Parcel
     * constructor reads them, and flags pass on to the nested picture and user.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeString(booth)
        parcel?.writeString(headline)
        parcel?.writeString(name)
        parcel?.writeByte(if (favourited) 1 else 0)
        parcel?.writeByte(if (isPremium) 1 else 0)
        parcel?.writeParcelable(picture, flags)
        parcel?.writeByte(if (isSponsor) 1 else 0)
        // writeList stores each element with its class, so readArrayList can rebuild
        // DealerCategory and DealerTag items through their CREATOR objects.
        parcel?.writeList(categories)
        parcel?.writeList(tags)
        parcel?.writeString(about)
        parcel?.writeString(email)
        parcel?.writeString(phone)
        parcel?.writeString(website)
        parcel?.writeString(eBayStore)
        parcel?.writeString(hopinBooth)
        parcel?.writeParcelable(user, flags)
        parcel?.writeSerializable(latitude)
        parcel?.writeSerializable(longitude)
        parcel?.writeString(address)
        parcel?.writeString(contactEmail)
        parcel?.writeString(messengerUsername)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Exhibitor> {
        override fun createFromParcel(parcel: Parcel): Exhibitor {
            return Exhibitor(parcel)
        }

        override fun newArray(size: Int): Array<Exhibitor?> {
            return arrayOfNulls(size)
        }
    }
}
