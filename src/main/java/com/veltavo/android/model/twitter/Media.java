/*
 * Describes one media entity: its Url entity, its media URL, its type string and four image sizes
 * from thumb to large. Every field can be changed after construction through a setter. It is
 * Parcelable and Serializable. The copy constructor deep-copies the Url and each Image through
 * their own copy constructors, so a copy gets its own Url and Image objects.
 */
package com.veltavo.android.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.veltavo.android.model.Image;

import java.io.Serializable;

public class Media implements Parcelable, Serializable {
    public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel source) {
            return new Media(source);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
    /**
     * Version id for Java serialization; changing it makes previously serialized Media fail to
     * deserialize.
     */
    private static final long serialVersionUID = -8634106557821658339L;
    private Url url;
    private String mediaUrl;
    private String type;
    /**
     * Four independent Image slots, any of which may be null. The copy path keeps nulls as null,
     * and readParcelable returns a null written by writeParcelable as null.
     */
    private Image thumbImage;
    private Image smallImage;
    private Image mediumImage;
    private Image largeImage;

    public Media(Url url, String mediaUrl, String type, Image thumbImage, Image smallImage,
            Image mediumImage, Image largeImage) {
        this.url = url;
        this.mediaUrl = mediaUrl;
        this.type = type;
        this.thumbImage = thumbImage;
        this.smallImage = smallImage;
        this.mediumImage = mediumImage;
        this.largeImage = largeImage;
    }

    public Image getLargeImage() {
        return largeImage;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public Image getMediumImage() {
        return mediumImage;
    }

    public Image getSmallImage() {
        return smallImage;
    }

    public Image getThumbImage() {
        return thumbImage;
    }

    public String getType() {
        return type;
    }

    public Url getUrl() {
        return url;
    }

    public void setLargeImage(Image largeImage) {
        this.largeImage = largeImage;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setMediumImage(Image mediumImage) {
        this.mediumImage = mediumImage;
    }

    public void setSmallImage(Image smallImage) {
        this.smallImage = smallImage;
    }

    public void setThumbImage(Image thumbImage) {
        this.thumbImage = thumbImage;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(Url url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is url, mediaUrl, type, then the thumb, small, medium and large images. The
        // Parcel constructor must read in this same order, or images land in the wrong size slots.
        dest.writeParcelable(url, flags);
        dest.writeString(mediaUrl);
        dest.writeString(type);
        dest.writeParcelable(thumbImage, flags);
        dest.writeParcelable(smallImage, flags);
        dest.writeParcelable(mediumImage, flags);
        dest.writeParcelable(largeImage, flags);
    }

    public Media(Media source) {
        // A null source leaves every field null.
        if (source != null) {
            // Each nullable reference is checked before copying, so a null in the source stays
            // null in the copy instead of reaching a copy constructor.
            this.url = source.url != null ? new Url(source.url) : null;
            this.mediaUrl = source.mediaUrl;
            this.type = source.type;
            this.thumbImage = source.thumbImage != null ? new Image(source.thumbImage) : null;
            this.smallImage = source.smallImage != null ? new Image(source.smallImage) : null;
            this.mediumImage = source.mediumImage != null ? new Image(source.mediumImage) : null;
            this.largeImage = source.largeImage != null ? new Image(source.largeImage) : null;
        }
    }

    public Media(Parcel source) {
        // The class loaders let Parcel find the Url and Image classes when reading the nested
        // objects.
        url = source.readParcelable(Url.class.getClassLoader());
        mediaUrl = source.readString();
        type = source.readString();
        thumbImage = source.readParcelable(Image.class.getClassLoader());
        smallImage = source.readParcelable(Image.class.getClassLoader());
        mediumImage = source.readParcelable(Image.class.getClassLoader());
        largeImage = source.readParcelable(Image.class.getClassLoader());
    }
}
