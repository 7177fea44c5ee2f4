/*
 * Describes an ad: a title and subtitle, a target string, two event id strings and a list of
 * banner assets at different widths. getBestBannerSize picks the banner URL whose width is nearest
 * to a requested width, and handleBannerClick turns the target into a view intent. An Ad can be
 * sent through a Parcel or serialized; the Parcel order is fixed by writeToParcel and the private
 * Parcel constructor.
 */
package com.veltavo.android.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Ad implements Parcelable, Serializable {

    // Placement targets
    public static final String TARGET_LEFT_MENU = "left_menu";
    public static final String TARGET_TIMELINE = "timeline";
    public static final String TARGET_PROMOTIONS_LIST = "promotions_list";
    public static final String TARGET_ROSTER = "roster";

    /**
     * Fixes the Java serialization version, so saved Ads stay readable as long as this value is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String eventIdDisplay;

    private String eventIdTap;

    private String bannerTitle;

    private String bannerSubtitle;

    private String target;

    private List<AdBanner> banners;

    private long id;

    public String getBannerSubtitle() {
        return bannerSubtitle;
    }

    public String getBannerTitle() {
        return bannerTitle;
    }

    /**
     * Gets best available banner resolution for the given requested width.
     *
     * @param width Requested width
     * @return URL of the banner asset that best matches the given width, or null when there are no banners.
     */
    public String getBestBannerSize(int width) {
        AdBanner bestFit = null;
        // closestDiff only counts once bestFit is set, so its starting value of 0 never wins a
        // comparison.
        int closestDiff = 0;
        if (banners == null) {
            return null;
        }
        for (AdBanner banner : banners) {
            int diffWidth = Math.abs(banner.getWidth() - width);

            // The test is strictly less than, so the first of two equally close banners wins.
            // Example: widths 320, 640 and 1080 with a requested width of 700 give differences
            // 380, 60 and 380, so the 640 banner's URL is returned. An empty list leaves bestFit
            // null and returns null.
            if (bestFit == null || diffWidth < closestDiff) {
                bestFit = banner;
                closestDiff = diffWidth;
            }
        }
        return bestFit == null ? null : bestFit.getUrl();
    }

    public String getEventIdDisplay() {
        return eventIdDisplay;
    }

    public String getEventIdTap() {
        return eventIdTap;
    }

    public long getId() {
        return id;
    }

    public String getTarget() {
        return target;
    }

    /**
     * Builds the intent to run when the banner is clicked.
     *
     * @return A view intent for the target, or null when there is no target
     */
    public Intent handleBannerClick() {
        Intent intent = null;
        // An empty target also gives null, so callers must check the result before starting an
        // activity; otherwise the target is parsed as a URI for ACTION_VIEW.
        if (getTarget() != null && !getTarget().isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getTarget()));
        }
        return intent;
    }

    public boolean isTypeEventPromotions() {
        // Matches the text anywhere in the target string.
        return target.contains("eventpromotions");
    }

    public void setId(long id) {
        this.id = id;
    }

    /*
     ** Parcelable methods
     ** Used to store and retrieve Ads from Parcels.
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.eventIdDisplay);
        dest.writeString(this.eventIdTap);
        dest.writeString(this.bannerTitle);
        dest.writeString(this.bannerSubtitle);
        dest.writeString(this.target);
        // writeList stores the banners after the scalar fields, and the Parcel constructor reads
        // them back in the same order.
        dest.writeList(this.banners);
    }

    /**
     * Package-private, so only code in this package can build an Ad directly.
     */
    Ad(long id, String eventIdDisplay, String eventIdTap, String bannerTitle,
       String bannerSubtitle, String target, List<AdBanner> banners) {
        this.id = id;
        this.eventIdDisplay = eventIdDisplay;
        this.eventIdTap = eventIdTap;
        this.bannerTitle = bannerTitle;
        this.bannerSubtitle = bannerSubtitle;
        this.target = target;
        this.banners = banners;
    }

    private Ad(Parcel in) {
        this.id = in.readLong();
        this.eventIdDisplay = in.readString();
        this.eventIdTap = in.readString();
        this.bannerTitle = in.readString();
        this.bannerSubtitle = in.readString();
        this.target = in.readString();
        // readList appends into an existing list, so a fresh ArrayList is made first; AdBanner's
        // class loader lets the Parcel find the banner class.
        this.banners = new ArrayList<>();
        in.readList(this.banners, AdBanner.class.getClassLoader());
    }

    /**
     * Android calls CREATOR to rebuild Ad objects and arrays from a Parcel; because CREATOR is
     * nested in Ad, it can reach the private constructor.
     */
    public static final Creator<Ad> CREATOR = new Creator<Ad>() {

        @Override
        public Ad createFromParcel(Parcel source) {
            return new Ad(source);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };

}
