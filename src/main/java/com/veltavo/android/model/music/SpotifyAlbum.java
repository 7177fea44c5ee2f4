/*
 * Holds one album's id, name, artist, image list and release date. SpotifyAlbumParser builds it
 * from JSON, and CREATOR rebuilds it from a Parcel. getBestImage picks the image whose size is
 * nearest to a square of the requested width, using the private squaredDistance helper.
 * writeToParcel and the Parcel constructor must keep the same field order, because a Parcel is
 * read back by position.
 */
package com.veltavo.android.model.music;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.music.DatedMusicItem;

import java.util.Date;
import java.util.List;

public class SpotifyAlbum extends DatedMusicItem implements Parcelable {
    /**
     * Android uses this to rebuild albums from a Parcel; it hands each Parcel to the Parcel
     * constructor below.
     */
    public static final Parcelable.Creator<SpotifyAlbum> CREATOR = new Parcelable.Creator<SpotifyAlbum>() {
        @Override
        public SpotifyAlbum createFromParcel(Parcel source) {
            return new SpotifyAlbum(source);
        }

        @Override
        public SpotifyAlbum[] newArray(int size) {
            return new SpotifyAlbum[size];
        }
    };
    public static final String TAG = SpotifyAlbum.class.getSimpleName();
    private String albumId;
    private String name;
    private String artistName;
    private List<SpotifyImage> images;

    public SpotifyAlbum(String albumId, String name, String artistName, List<SpotifyImage> spotifyImages, Date released) {
        this.albumId = albumId;
        this.name = name;
        this.artistName = artistName;
        this.images = spotifyImages;
        // released is inherited from DatedMusicItem, so it is set here rather than declared in
        // this class.
        this.released = released;
    }

    public String getArtistName() {
        return artistName;
    }

    /**
     * Compares each image with a square target of preferredWidth by preferredWidth and returns the
     * closest one. A tie keeps the earlier image because the comparison is strict. Example:
     * preferredWidth 300 with images 640x640 and 300x300 gives distances 230400 and 0, so the
     * 300x300 image wins. Returns null for a null or empty list, and a width or height that is not
     * a decimal integer makes Integer.parseInt throw NumberFormatException.
     */
    public SpotifyImage getBestImage(int preferredWidth) {
        if (this.images == null || this.images.size() == 0) {
            Log.w(TAG, "Can't get best available because no images in picture.");
            return null;
        }

        SpotifyImage bestImage = this.images.get(0);
        int closestValue = squaredDistance(preferredWidth, preferredWidth, Integer.parseInt(bestImage.getWidth()), Integer.parseInt(bestImage.getHeight()));
        for (SpotifyImage image : this.images) {
            int distance = squaredDistance(preferredWidth, preferredWidth, Integer.parseInt(image.getWidth()), Integer.parseInt(image.getHeight()));

            if (distance < closestValue) {
                closestValue = distance;
                bestImage = image;
            }
        }

        return bestImage;
    }

    public String getAlbumId() {
        return albumId;
    }

    public List<SpotifyImage> getImages() {
        return images;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(albumId);
        dest.writeString(name);
        dest.writeString(artistName);
    }

    /**
     * Reads the three strings in exactly the order writeToParcel wrote them.
     */
    public SpotifyAlbum(Parcel source) {
        albumId = source.readString();
        name = source.readString();
        artistName = source.readString();
    }

    /**
     * Squared Euclidean distance between (x_1, y_1) and (x_2, y_2). The square root is skipped
     * because only the ordering of distances matters.
     */
    private static int squaredDistance(int x_1, int y_1, int x_2, int y_2) {
        return (x_1 - x_2) * (x_1 - x_2) + (y_1 - y_2) * (y_1 - y_2);
    }
}
