/*
 * Models a scheduled appearance: title, start and end times, venue details and coordinates, a
 * ticket link, and social state such as like and comment counts, whether the user liked it, and
 * the loaded comments. It fits the ApiModel contract. JSON decoding is handed to AppearanceParser,
 * identity rests on id alone, and the comment and like hooks read and write the counters held
 * here. formatAppearanceDate turns the start and end pair into a compact uppercase label.
 * writeToParcel and the Parcel constructor carry the object between Android components.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Appearance extends ApiModel implements Parcelable, Serializable {
	private static final String LOG_TAG = Appearance.class.getSimpleName();

	private long id;
	private String title;
	private Date startDate;
	private Date endDate;
	private boolean allDay;
    private Picture picture;
	private String venueId;
	private String venueName;
	private String venueAddress;
	private String venueCity;
	private String venueState;
	private float latitude;
	private float longitude;
	private String note;
	private int numLikes;
	private int numComments;
	private boolean hasLiked;
	private String ticketsURL;

	private List<Comment> comments;

	public Appearance(long id, String title, Date startDate, Date endDate,
			boolean allDay, Picture picture, String venueId, String venueName,
			String venueAddress, String venueCity, String venueState,
			float latitude, float longitude, String note, int numLikes,
			int numComments, boolean hasLiked, String ticketsURL) {
		this.id = id;
		this.title = title;
		this.startDate = startDate;
		this.endDate = endDate;
		this.allDay = allDay;
		this.picture = picture;
		this.venueId = venueId;
		this.venueName = venueName;
		this.venueAddress = venueAddress;
		this.venueCity = venueCity;
		this.venueState = venueState;
		this.latitude = latitude;
		this.longitude = longitude;
		this.note = note;
		this.numLikes = numLikes;
		this.numComments = numComments;
		this.hasLiked = hasLiked;
		this.ticketsURL = ticketsURL;
	}

	@Override
	public ApiModel decodeJSON(JSONObject json) throws JSONException {
		// Returns a new Appearance built by AppearanceParser rather than filling in this instance,
		// so callers must use the returned object.
		Appearance appearance = AppearanceParser.parse(json);
		return appearance;
	}

	@Override
	public boolean equals(ApiModel q) {
		// Any model that is not an Appearance never matches. Otherwise only ids are compared, so
		// two appearances with the same id are equal even when their titles, dates or counts
		// differ.
		if(!(q instanceof Appearance)) {
			return false;
		}
		return q.getId() == getId();
	}

	public String formatAppearanceDate(boolean includeYear) {
		// All-day events get a date-only label and timed events one with times; allDay true gives
		// the same result as formatAppearanceDate(includeYear, false).
		return formatAppearanceDate(includeYear, !isAllDay());
	}

	public String formatAppearanceDate(boolean includeYear, boolean includeTimes) {
		// Builds the label in steps: decide whether start and end fall on the same local day, pick
		// patterns for that case, join the ends with a hyphen, optionally append the start's year,
		// then uppercase the result.
		Date start = getStartDate();
		Date end = getEndDate();
		isAllDay();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		formatter.applyPattern("yyy-MM-dd");
		// From here the formatter works in the device's default time zone, so the same-day test
		// and every later pattern on this formatter use local time.
		formatter.setTimeZone(TimeZone.getDefault());

		String startDateString = "";
		String endDateString = "";
		String yearString = "";
		String sppearanceDateString = "";
		boolean sameDay;

		// sameDay compares the date text of both ends, so an event from 8 in the evening until 1
		// the next morning counts as two days.
		sameDay = formatter.format(start).equals(formatter.format(end));

		if (!includeTimes) {
			// Date-only, same day: a single MMM d date, with ", yyyy" added inside the pattern
			// when the year is wanted.
			if (sameDay) {
				if (includeYear) {
					formatter.applyPattern("MMM d, yyyy");
				} else {
					formatter.applyPattern("MMM d");
				}
				sppearanceDateString = formatter.format(start);
			} else {
				// Date-only, several days: the year comes only from the start date and is appended
				// after the whole range.
				if (includeYear) {
					formatter.applyPattern("yyyy");
					yearString = ", " + formatter.format(start);
				}
				formatter.applyPattern("MMM d");
				Calendar startCalendar = Calendar.getInstance();
				startCalendar.setTime(start);
				int startMonth = startCalendar.get(Calendar.MONTH);
				Calendar endCalendar = Calendar.getInstance();
				endCalendar.setTime(end);
				int endMonth = endCalendar.get(Calendar.MONTH);
				SimpleDateFormat endFormatter;
				// Months are compared through Calendar in the default zone. The 3rd to the 5th of
				// one month prints as MMM d followed by -5, while a range that crosses into the
				// next month repeats the month on the end.
				if (startMonth == endMonth) {
					endFormatter = new SimpleDateFormat("d", Locale.CANADA);
				} else {
					endFormatter = new SimpleDateFormat("MMM d", Locale.CANADA);
				}
				sppearanceDateString = String.format("%s-%s%s",
						formatter.format(start), endFormatter.format(end),
						yearString);
			}
		} else {
			// Pattern mm yields the minutes, and 00 is blanked so whole hours drop them: 7:00 in
			// the evening uses ha and shows only the hour and marker, while 7:30 uses h:mma and
			// keeps :30.
			formatter.applyPattern("mm");
			String startMinutes = formatter.format(start);
			if (startMinutes.equals("00")) {
				startMinutes = "";
			}
			String endMinutes = formatter.format(end);
			if (endMinutes.equals("00")) {
				endMinutes = "";
			}
			// Same day: only the start carries month and day, and the end shows just its time, as
			// in MMM d ha-h:mma.
			if (sameDay) {
				if (!startMinutes.equals("")) {
					formatter.applyPattern("MMM d h:mma");
				} else {
					formatter.applyPattern("MMM d ha");
				}
				startDateString = formatter.format(start);
				if (!endMinutes.equals("")) {
					formatter.applyPattern("h:mma");
				} else {
					formatter.applyPattern("ha");
				}
				endDateString = formatter.format(end);
				sppearanceDateString = String.format("%s-%s", startDateString,
						endDateString);
				if (includeYear) {
					formatter.applyPattern("yyyy");
					yearString = ", " + formatter.format(start);
					sppearanceDateString += yearString;
				}
			} else {
				// Different days: both ends carry month and day, then the start's year is appended
				// if requested.
				if (!startMinutes.equals("")) {
					formatter.applyPattern("MMM d h:mma");
				} else {
					formatter.applyPattern("MMM d ha");
				}
				startDateString = formatter.format(start);
				if (!endMinutes.equals("")) {
					formatter.applyPattern("MMM d h:mma");
				} else {
					formatter.applyPattern("MMM d ha");
				}
				endDateString = formatter.format(end);
				sppearanceDateString = String.format("%s-%s", startDateString,
						endDateString);
				if (includeYear) {
					formatter.applyPattern("yyyy");
					yearString = ", " + formatter.format(start);
					sppearanceDateString += yearString;
				}
			}
		}

		// Uppercasing puts month names and the am/pm marker from every branch into one style.
		sppearanceDateString = sppearanceDateString.toUpperCase();
		return sppearanceDateString;
	}

	@Override
	public int getCommentCount() {
		return numComments;
	}

	// ///////////////////////////////////////////////////////////////
	// Comment Related Methods
	// ///////////////////////////////////////////////////////////////

	@Override
	public List<Comment> getComments() {
		// Null until setComments supplies a list; the constructors, the parcel code and the copy
		// constructor never fill it.
		return comments;
	}

	public Date getEndDate() {
		return endDate;
	}

	@Override
	public long getId() {
		return id;
	}

	public float getLatitude() {
		return latitude;
	}

	@Override
	public int getLikeCount() {
		return numLikes;
	}

	public float getLongitude() {
		return longitude;
	}

	public String getNote() {
		return note;
	}

	@Override
	public String getApiEndpoint() {
		// Relative path segment used for API requests on appearance models.
		return "appearances/";
	}

	public int getNumLikes() {
		// getNumLikes and getLikeCount read the same numLikes field, and setNumLikes and
		// setLikeCount both write it.
		return numLikes;
	}

    public Picture getPicture() {
        return picture;
    }

    public Date getStartDate() {
		return startDate;
	}

	public String getTicketsURL() {
		return ticketsURL;
	}

	public String getTitle() {
		return title;
	}

	public String getVenueAddress() {
		return venueAddress;
	}

	public String getVenueCity() {
		return venueCity;
	}

	public String getVenueId() {
		return venueId;
	}

	public String getVenueName() {
		return venueName;
	}

	public String getVenueState() {
		return venueState;
	}

	public boolean isAllDay() {
		return allDay;
	}

	@Override
	public boolean isHasLiked() {
		return hasLiked;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	@Override
	public void setCommentCount(int numComments) {
		this.numComments = numComments;

	}

	@Override
	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@Override
	public void setHasLiked(boolean hasLiked) {
		this.hasLiked = hasLiked;
	}

	public void setId(Long l) {
		// The boxed Long is unboxed on assignment, so passing null throws NullPointerException.
		this.id = l;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	@Override
	public void setLikeCount(int numLikes) {
		this.numLikes = numLikes;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setNumLikes(int numLikes) {
		this.numLikes = numLikes;
	}

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setTicketsURL(String ticketsURL) {
		this.ticketsURL = ticketsURL;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVenueAddress(String venueAddress) {
		this.venueAddress = venueAddress;
	}

	public void setVenueCity(String venueCity) {
		this.venueCity = venueCity;
	}

	public void setVenueId(String venueId) {
		this.venueId = venueId;
	}

	public void setVenueName(String venueName) {
		this.venueName = venueName;
	}

	@Override
	public boolean supportsComments() {
		return true;
	}

	// ///////////////////////////////////////////////////////////////
	// Parcelable Methods
	// ///////////////////////////////////////////////////////////////

	public static final Parcelable.Creator<Appearance> CREATOR = new Parcelable.Creator<Appearance>() {
		@Override
		public Appearance createFromParcel(Parcel in) {
			return new Appearance(in);
		}

		@Override
		public Appearance[] newArray(int size) {
			return new Appearance[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;

	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Sequence must match the Parcel constructor field by field: dates travel as UTC strings
		// via DateUtils and booleans as single bytes. The comments list is not parceled, so a
		// rebuilt appearance has null comments.
		out.writeLong(id);
		out.writeString(title);
		out.writeString(DateUtils.formatUtcDateTime(startDate));
		out.writeString(DateUtils.formatUtcDateTime(endDate));
		out.writeByte((byte) (allDay ? 1 : 0));
		out.writeParcelable(picture, flags);
		out.writeString(venueId);
		out.writeString(venueName);
		out.writeString(venueAddress);
		out.writeString(venueCity);
		out.writeString(venueState);
		out.writeFloat(latitude);
		out.writeFloat(longitude);
		out.writeString(note);
		out.writeInt(numLikes);
		out.writeInt(numComments);
		out.writeByte((byte) (hasLiked ? 1 : 0));
		out.writeString(ticketsURL);
	}

	// Restores an appearance from a parcel written by writeToParcel
	protected Appearance(Parcel in) {
		this.id = in.readLong();
		this.title = in.readString();
		String startDateString = in.readString();
		try {
			// A stored date that cannot be read becomes the epoch, Date(0), instead of failing the
			// whole read; the end date below is handled the same way.
			this.startDate = DateUtils.parseUtcDateTime(startDateString);
		} catch (ParseException e) {
			Log.e(LOG_TAG, "Couldn't parse date: " + startDateString);
			this.startDate = new Date(0);
		}
		String endDateString = in.readString();
		try {
			this.endDate = DateUtils.parseUtcDateTime(endDateString);
		} catch (ParseException e) {
			Log.e(LOG_TAG, "Couldn't parse date: " + endDateString);
			this.endDate = new Date(0);
		}
		this.allDay = in.readByte() != 0;
        this.picture = in.readParcelable(Picture.class.getClassLoader());
		this.venueId = in.readString();
		this.venueName = in.readString();
		this.venueAddress = in.readString();
		this.venueCity = in.readString();
		this.venueState = in.readString();
		this.latitude = in.readFloat();
		this.longitude = in.readFloat();
		this.note = in.readString();
		this.numLikes = in.readInt();
		this.numComments = in.readInt();
		this.hasLiked = in.readByte() != 0;
		this.ticketsURL = in.readString();
	}

	public Appearance(long id, String apperanceTitle, Date start, Date end) {
		// Minimal constructor: every field except id, title and the dates keeps the Java default,
		// so picture and venue strings are null, counts are zero and allDay is false.
		this.id = id;
		this.title = apperanceTitle;
		this.startDate = start;
		this.endDate = end;
	}

	public Appearance(Appearance another) {
		// Copies field by field. The picture is duplicated through Picture's copy constructor, the
		// Date objects are shared with the source, and comments stay null.
		this.id = another.id;
		this.title = another.title;
		this.startDate = another.startDate;
		this.endDate = another.endDate;
		this.allDay = another.allDay;
        this.picture = new Picture(another.picture);
		this.venueId = another.venueId;
		this.venueName = another.venueName;
		this.venueAddress = another.venueAddress;
		this.venueState = another.venueState;
		this.venueCity = another.venueCity;
		this.latitude = another.latitude;
		this.longitude = another.longitude;
		this.note = another.note;
		this.numLikes = another.numLikes;
		this.numComments = another.numComments;
		this.hasLiked = another.hasLiked;
		this.ticketsURL = another.ticketsURL;
	}

}
