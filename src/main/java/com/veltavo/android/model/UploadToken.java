/*
 * Holds the details for uploading one media file (an upload URL, a media id, a file name, a token
 * and the token's expiry) and passes between Android components as a Parcelable. isExpiringSoon
 * compares the expiry against the current clock.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

public class UploadToken implements Parcelable {

    private static final String TAG = UploadToken.class.getSimpleName();

    private String uploadUrl;
    private String mediaId;
    private String fileName;
    private String token;
    private Date expiry;

    public UploadToken(String uploadUrl, String mediaId, String fileName, String token, Date expiry) {
        this.uploadUrl = uploadUrl;
        this.mediaId = mediaId;
        this.fileName = fileName;
        this.token = token;
        this.expiry = expiry;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns true if the token is missing, or if it expires in the next 15 minutes
     */
    public boolean isExpiringSoon() {
        // A null expiry gives true without reading the clock.
        if (expiry == null) return true;

        // 900000 ms = 15 minutes
        return expiry.getTime() < System.currentTimeMillis() + 900000L;
    }

    // Parcelable communication

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UploadToken> CREATOR
            = new Parcelable.Creator<UploadToken>() {
        public UploadToken createFromParcel(Parcel in) {
            return new UploadToken(in);
        }

        public UploadToken[] newArray(int size) {
            return new UploadToken[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // UploadToken(Parcel) reads these five strings in the same order.
        out.writeString(uploadUrl);
        out.writeString(mediaId);
        out.writeString(fileName);
        out.writeString(token);
        out.writeString(DateUtils.formatUtcDateTime(expiry));
    }

    public UploadToken(Parcel in) {
        uploadUrl = in.readString();
        mediaId = in.readString();
        fileName = in.readString();
        token = in.readString();

        String expiryStr = in.readString();

        try {
            // If the expiry string fails to parse, epoch zero is stored, and isExpiringSoon then
            // returns true.
            expiry = DateUtils.parseUtcDateTime(expiryStr);
        } catch (ParseException parseError) {
            Log.e(TAG, "Couldn't parse date: " + expiryStr);
            expiry = new Date(0);
        }
    }
}
