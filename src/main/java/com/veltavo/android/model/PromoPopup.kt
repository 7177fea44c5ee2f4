/*
 * Holds a promotional popup: its id, its texts, an optional picture and a list of targets. It is
 * written to a Parcel and rebuilt from one in a single fixed field order. The targets are
 * themselves Parcelable, so they are nested inside this object's Parcel.
 */
package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class PromoPopup : Serializable, Parcelable {
    var id: String?
    var title: String?
    var subtitle: String?
    var picture: Picture?
    var targets: List<PromoPopupTarget>

    constructor(
        id: String?,
        title: String?,
        subtitle: String?,
        picture: Picture?,
        targets: List<PromoPopupTarget>
    ) {
        this.id = id
        this.title = title
        this.subtitle = subtitle
        this.picture = picture
        this.targets = targets
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order id, title, subtitle, picture, targets must match the reads in the Parcel
     * constructor. Changing one side alone shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(subtitle)
        // The picture may be null. writeParcelable accepts that, and readParcelable then returns
        // null.
        dest.writeParcelable(picture, flags)
        dest.writeList(targets)
    }

    constructor(`in`: Parcel) {
        id = `in`.readString()
        title = `in`.readString()
        subtitle = `in`.readString()
        picture = `in`.readParcelable(Picture::class.java.classLoader)
        // Each target is read with PromoPopupTarget's class loader. The untyped list is then cast
        // to ArrayList, so an element of another type would only fail when it is used.
        targets =
            `in`.readArrayList(PromoPopupTarget::class.java.classLoader) as ArrayList<PromoPopupTarget>
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PromoPopup?> =
            object : Parcelable.Creator<PromoPopup?> {
                override fun createFromParcel(source: Parcel): PromoPopup? {
                    return PromoPopup(source)
                }

                override fun newArray(size: Int): Array<PromoPopup?> {
                    return arrayOfNulls<PromoPopup>(size)
                }
            }
    }
}
