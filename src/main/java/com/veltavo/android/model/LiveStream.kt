/*
 * Describes a live stream's state (viewer count, live flag, go-live settings and the user allowed
 * to go live) as an ApiModel that decodes from JSON through LiveStreamParser and travels between
 * components as a Parcelable. The id is exposed only through getId, which is backed by a private
 * field. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * starting with the two flag bytes.
 */
package com.veltavo.android.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class LiveStream() : ApiModel(), Serializable, Parcelable {

    var isCommentsEnabled: Boolean = false
    var isMembersOnly: Boolean = false
    var viewerCount: Int = 0
    /**
     * Set only through the constructors within this class.
     */
    private var streamId: Long = 0
    /**
     * Overrides ApiModel's id accessor, so id in equals and writeToParcel reads streamId.
     */
    override fun getId(): Long = streamId
    var isLive: Boolean = false
    /**
     * Defaults to true for a stream built by the no-arg constructor; the Parcel constructor
     * overwrites it with the stored byte.
     */
    var goLiveRequestsEnabled: Boolean = true
    var goLiveCurrentUser: User? = null
    var bufferTime: Float? = null
    var publishName: String? = null
    var scope: String? = null

    constructor(
        isCommentsEnabled: Boolean,
        isMembersOnly: Boolean,
        viewerCount: Int,
        id: Long,
        isLive: Boolean,
        goLiveRequestsEnabled: Boolean,
        goLiveCurrentUser: User?,
        bufferTime: Float?,
        publishName: String?,
        scope: String) : this() {
        this.isCommentsEnabled = isCommentsEnabled
        this.isMembersOnly = isMembersOnly
        this.viewerCount = viewerCount
        this.streamId = id
        this.isLive = isLive
        this.goLiveRequestsEnabled = goLiveRequestsEnabled
        this.goLiveCurrentUser = goLiveCurrentUser
        this.bufferTime = bufferTime
        this.publishName = publishName
        this.scope = scope
    }

    @Throws(JSONException::class)
    override fun decodeJSON(json: JSONObject?): ApiModel {
        // Returns a fresh model built by LiveStreamParser instead of filling this instance, and a
        // null json throws NullPointerException before parsing.
        return LiveStreamParser.parse(json!!)
    }

    override fun equals(other: ApiModel?): Boolean {
        // other must be non-null, or this throws. A match also requires other to be a LiveStream,
        // not just any ApiModel with the same id.
        return (this.id == other!!.id && other is LiveStream)
    }

    /**
     * Runs the no-arg constructor first, so fields not read here keep their declared defaults.
     */
    constructor(parcel: Parcel) : this() {
        isCommentsEnabled   = parcel.readByte() != 0.toByte()
        isMembersOnly       = parcel.readByte() != 0.toByte()
        viewerCount         = parcel.readInt()
        streamId     = parcel.readLong()
        isLive              = parcel.readByte() != 0.toByte()
        goLiveRequestsEnabled       = parcel.readByte() != 0.toByte()
        goLiveCurrentUser   = parcel.readParcelable(User::class.java.classLoader)
        publishName         = parcel.readString()
        scope               = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (isCommentsEnabled) 1 else 0)
        parcel.writeByte(if (isMembersOnly) 1 else 0)
        parcel.writeInt(viewerCount)
        // Writes the id through getId, which the Parcel constructor reads straight back into
        // streamId.
        parcel.writeLong(id)
        parcel.writeByte(if (isLive) 1 else 0)
        parcel.writeByte(if (goLiveRequestsEnabled) 1 else 0)
        parcel.writeParcelable(goLiveCurrentUser, flags)
        parcel.writeString(publishName)
        parcel.writeString(scope)
    }


    companion object CREATOR : Parcelable.Creator<LiveStream> {
        override fun createFromParcel(parcel: Parcel): LiveStream {
            return LiveStream(parcel)
        }

        override fun newArray(size: Int): Array<LiveStream?> {
            return arrayOfNulls(size)
        }
    }
}
