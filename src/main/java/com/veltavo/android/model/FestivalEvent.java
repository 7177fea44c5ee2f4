/*
 * Holds one festival event's details and turns them into display text: the title and location name
 * are stripped of HTML, and dates and time slots are formatted in the America/Edmonton zone with
 * Canadian English names. JSON decoding is handed to FestivalEventDecoder. Parcel transport writes
 * every field in a fixed order, with the two dates turned into UTC text by DateUtils, and the
 * Parcel constructor reads them back in that same order.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FestivalEvent extends ApiModel implements Parcelable, Serializable {

    private static final String TAG = FestivalEvent.class.getSimpleName();

    /**
     * Boxed so the constructor accepts a Long, but getId and writeToParcel unbox it, so it must be
     * non-null by the time either runs.
     */
    private Long id;
    private String description;
    private Date startDate;
    private Date endDate;
    private String imageFeatured;
    private String imageSquare;
    private String locationName;
    private String locationAddress;
    private float longitude;
    private float latitude;
    private String ticketsURL;
    private String title;
    private String websiteURL;
    private String locationImage;

    /**
     * Latitude comes before longitude here, the same order writeToParcel and the Parcel
     * constructor use for the two floats.
     */
    public FestivalEvent(Long id, String description, Date startDate, Date endDate, String imageFeatured, String imageSquare, String locationName, String locationAddress, float latitude, float longitude, String ticketsURL, String title, String websiteURL, String locationImage) {
        super();
        this.id = id;
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
        this.imageFeatured = imageFeatured;
        this.imageSquare = imageSquare;
        this.locationName = locationName;
        this.locationAddress = locationAddress;
        this.longitude = longitude;
        this.latitude = latitude;
        this.ticketsURL = ticketsURL;
        this.title = title;
        this.websiteURL = websiteURL;
        this.locationImage = locationImage;
    }

    @Override
    public ApiModel decodeJSON(JSONObject JSON) throws JSONException {
        return FestivalEventDecoder.decode(JSON);
    }

    public String getDescription() {
        return description;
    }

    public Date getEndDate() {
        return endDate;
    }


    /**
     * Puts a leading space before the day so it can follow the weekday and month directly. 1, 21
     * and 31 take "st", 2 and 22 take "nd", 3 and 23 take "rd", and every other day, including 11
     * to 13, falls to "th". So 22 gives " 22nd" and 12 gives " 12th".
     */
    private String appendOrdinalSuffix(int day) {
        String suffix;
        switch (day) {
            case 1:
            case 21:
            case 31:
                suffix = "st";
                break;
            case 2:
            case 22:
                suffix = "nd";
                break;
            case 3:
            case 23:
                suffix = "rd";
                break;
            default:
                suffix = "th";
                break;
        }
        return " " + day + suffix;
    }

    /**
     * Example: Friday Sep 9th
     */
    public String getFormattedDate() {
        // The formatter and the calendar share the America/Edmonton zone so the day number agrees
        // with the weekday and month. An event starting Friday 9 September local time gives
        // "Friday Sep" plus " 9th".
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE MMM", java.util.Locale.CANADA);
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/Edmonton"));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Edmonton"));
        cal.setTime(startDate);
        return dateFormat.format(startDate) + appendOrdinalSuffix(cal.get(cal.DAY_OF_MONTH));
    }

    /**
     * Example: Friday September 9th
     */
    public String getFormattedDateLong() {
        // Same steps as getFormattedDate, but "MMMM" spells the month out in full.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE MMMM", java.util.Locale.CANADA);
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/Edmonton"));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Edmonton"));
        cal.setTime(startDate);
        return dateFormat.format(startDate) + appendOrdinalSuffix(cal.get(cal.DAY_OF_MONTH));
    }

    @Override
    public long getId() {
        return this.id;
    }

    public String getImageFeatured() {
        return imageFeatured;
    }

    public String getImageSquare() {
        return imageSquare;
    }

    public float getLatitude() {
        return latitude;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public String getLocationImage() {
        return locationImage;
    }

    public String getLocationName() {
        // Html.fromHtml decodes entities and drops any markup in the stored name, returning plain
        // text.
        return Html.fromHtml(locationName).toString();
    }

    public String getLocationNameShort() {
        // Keeps only the text before the first " - ", so "Main Stage - City Park" gives "Main
        // Stage". A name without the separator comes back whole, and when the split yields no
        // pieces the full decoded name is returned.
        if (TextUtils.split(getLocationName(), " - ").length > 0 )
            return TextUtils.split(getLocationName(), " - ")[0];

        return getLocationName();
    }

    public float getLongitude() {
        return longitude;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getTicketsURL() {
        return ticketsURL;
    }

    /**
     * Example: 1:00 AM - 1:30 AM
     */
    public String getTimeSlot() {
        // Both ends use the same Edmonton-zoned formatter and show only clock times, e.g. "11:30
        // PM - 12:15 AM" for a slot that crosses midnight.
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", java.util.Locale.CANADA);
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/Edmonton"));
        return dateFormat.format(startDate) + " - " + dateFormat.format(endDate);
    }

    public String getTitle() {
        return Html.fromHtml(title).toString();
    }

    public String getWebsiteURL() {
        return websiteURL;
    }

    public static final Parcelable.Creator<FestivalEvent> CREATOR = new Parcelable.Creator<FestivalEvent>() {
        public FestivalEvent createFromParcel(Parcel in) {
            return new FestivalEvent(in);
        }

        public FestivalEvent[] newArray(int size) {
            return new FestivalEvent[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(ApiModel object) {
        return false;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the Parcel constructor exactly; adding or moving a field means
        // changing both.
        out.writeLong(id);
        out.writeString(description);
        out.writeString(DateUtils.formatUtcDateTime(startDate));
        out.writeString(DateUtils.formatUtcDateTime(endDate));
        out.writeString(imageFeatured);
        out.writeString(imageSquare);
        out.writeString(locationName);
        out.writeString(locationAddress);
        out.writeFloat(latitude);
        out.writeFloat(longitude);
        out.writeString(ticketsURL);
        out.writeString(title);
        out.writeString(websiteURL);
        out.writeString(locationImage);
    }

    protected FestivalEvent(Parcel in) {
        this.id = in.readLong();
        this.description = in.readString();

        String startStr = in.readString();
        try {
            // A start string that fails to parse is logged and replaced by the epoch, new Date(0),
            // so unparcelling still yields an object instead of throwing.
            this.startDate = DateUtils.parseUtcDateTime(startStr);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + startStr);
            this.startDate = new Date(0);
        }

        String endStr = in.readString();
        try {
            // The end date has its own fallback, so a bad end string leaves a correctly parsed
            // start intact.
            this.endDate = DateUtils.parseUtcDateTime(endStr);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + endStr);
            this.endDate = new Date(0);
        }

        this.imageFeatured = in.readString();
        this.imageSquare = in.readString();

        this.locationName = in.readString();
        this.locationAddress = in.readString();
        this.latitude = in.readFloat();
        this.longitude = in.readFloat();

        this.ticketsURL = in.readString();

        this.title = in.readString();

        this.websiteURL = in.readString();
        this.locationImage = in.readString();
    }
}
