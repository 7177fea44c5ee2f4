/*
 * Wraps one scheduled item whose type string says which detail object applies: a game, special
 * event, meet, appearance, concert or festival event. Equality and hashing use only the id, while
 * ordering uses the datetime. getTitle and getShortDateString read the detail object named by the
 * type and fall back when it is null. writeToParcel and the Parcel constructor share one field
 * order, and the copy constructor rebuilds game, special event, meet and picture while sharing the
 * rest.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Event implements Serializable, Parcelable, Comparable<Event> {

	private static final long serialVersionUID = 0L;

	/**
	 * Values expected in type. getTitle compares against the same strings written as literals, so
	 * a change here must be mirrored there.
	 */
	public static final String TYPE_GAME = "game";
	public static final String TYPE_SPECIAL_EVENT = "special_event";
	public static final String TYPE_MEET = "meet";
	public static final String TYPE_APPEARANCE = "appearance";
	public static final String TYPE_CONCERT = "concert";
	public static final String TYPE_FESTIVAL_EVENT = "festival_event";

	private static final String LOG_TAG = Event.class.getSimpleName();

	private long id;
	/**
	 * Must be non-null before getTitle or getShortDateString is called, since both call equals on
	 * it.
	 */
	private String type;
	private Game game;
	private SpecialEvent specialEvent;
	private Meet meet;
	private Date datetime;
	private boolean hasPredictAndWin;
	private Picture carouselPicture;
	private Appearance appearance;
	private Concert concert;
	private FestivalEvent festivalEvent;
	private boolean hasFavourited;

	public Event() {
	}

	/**
	 * True for the same reference or for any Event, subclass included, with the same id; all other
	 * fields are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (o instanceof Event && ((Event) o).getId() == this.id) {
			return true;
		}
		if (Event.class != o.getClass()) return false;
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits to match equals: id 5 gives 5, and id 2^32 gives 1,
		// since its high word 1 is XORed into a low word of 0.
		return (int) (id ^ (id >>> 32));
	}

	// Lists of events sort by date, earliest first.
	@Override
	public int compareTo(Event other) {
		// Both datetimes must be non-null; two events at the same instant compare as 0 even when
		// their ids differ.
		return datetime.compareTo(other.datetime);
	}

	public Appearance getAppearance() {
		return appearance;
	}

	public Picture getCarouselPicture() {
		return carouselPicture;
	}

	public Concert getConcert() {
		return concert;
	}

	public Date getDatetime() {
		return datetime;
	}

	public FestivalEvent getFestivalEvent() {
		return festivalEvent;
	}

	public Game getGame() {
		return game;
	}

	public long getId() {
		return id;
	}

	public Meet getMeet() {
		return meet;
	}

	/**
	 * Appearances with details use Appearance's own formatter. Other types print month
	 * abbreviation, period, day, comma and year in the default locale and zone, taking the
	 * concert's datetime when a concert is attached.
	 */
	public String getShortDateString() {
		if (getType().equals(Event.TYPE_APPEARANCE) && getAppearance() != null) {
			return getAppearance().formatAppearanceDate(true, false);
		} else {
			SimpleDateFormat dateFormatter;
			dateFormatter = new SimpleDateFormat("MMM. d, yyyy");
			return getType().equals(Event.TYPE_CONCERT) &&
					getConcert() != null ? dateFormatter.format(getConcert().getDatetime())
					: dateFormatter.format(getDatetime());
		}
	}

	public SpecialEvent getSpecialEvent() {
		return specialEvent;
	}

	public String getTitle() {
		// Builds the title as away team, " @ ", home team, using display names; both teams must be
		// non-null.
		if (type.equals("game") && game != null) return game.getAwayTeam().getDisplayName() +
				" @ " + game.getHomeTeam().getDisplayName();
		if (type.equals("meet") && meet != null) return meet.getName();
		if (type.equals("special_event") && specialEvent != null) return specialEvent.getName();
		if (type.equals("appearance") && appearance != null) return appearance.getTitle();
		if (type.equals("concert") && concert != null) return concert.getTitle();
		if (type.equals("festival_event") && festivalEvent != null) return festivalEvent.getTitle();
		// Unknown types and missing detail objects give an empty title rather than null.
		return "";
	}

	public String getType() {
		return type;
	}

	public boolean hasPredictAndWin() {
		return hasPredictAndWin;
	}

	public boolean isHasFavourited() {
		return hasFavourited;
	}

	public void setAppearance(Appearance appearance) {
		this.appearance = appearance;
	}

	public void setCarouselPicture(Picture carouselPicture) {
		this.carouselPicture = carouselPicture;
	}

	public void setConcert(Concert concert) {
		this.concert = concert;
	}

	public void setGame(Game game) {
		this.game = game;
	}

	public void setHasFavourited(boolean hasFavourited) {
		this.hasFavourited = hasFavourited;
	}

	public void setHasPredictAndWin(boolean hasPredictAndWin) {
		this.hasPredictAndWin = hasPredictAndWin;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMeet(Meet meet) {
		this.meet = meet;
	}

	public void setSpecialEvent(SpecialEvent specialEvent) {
		this.specialEvent = specialEvent;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format shared with Event(Parcel). Each nested detail is written
		// with writeParcelable, so it must be Parcelable or null.
		dest.writeLong(this.id);
		dest.writeString(this.type);
		dest.writeParcelable(this.game, flags);
		dest.writeParcelable(this.specialEvent, flags);
		dest.writeParcelable(this.meet, flags);
		// Sent as a UTC string; the reader turns an unparseable one into the epoch.
		dest.writeString(DateUtils.formatUtcDateTime(this.datetime));
		dest.writeByte(this.hasPredictAndWin ? (byte) 1 : (byte) 0);
		dest.writeParcelable(this.carouselPicture, flags);
		dest.writeParcelable(this.appearance, flags);
		dest.writeParcelable(this.concert, flags);
		dest.writeParcelable(this.festivalEvent, flags);
		dest.writeByte(this.hasFavourited ? (byte) 1 : (byte) 0);
	}

	/**
	 * Stores every argument as given, with no check that type matches the non-null detail object.
	 */
	public Event(long id, String type, Game game, SpecialEvent specialEvent, Meet meet,
				 Date datetime, boolean hasPredictAndWin, Picture carouselPicture,
				 Appearance appearance, Concert concert, FestivalEvent festivalEvent,
				 boolean hasFavourited) {
		this.id = id;
		this.type = type;
		this.game = game;
		this.specialEvent = specialEvent;
		this.meet = meet;
		this.datetime = datetime;
		this.hasPredictAndWin = hasPredictAndWin;
		this.carouselPicture = carouselPicture;
		this.appearance = appearance;
		this.concert = concert;
		this.festivalEvent = festivalEvent;
		this.hasFavourited = hasFavourited;
	}

	/**
	 * Reads in writeToParcel's order, passing each nested class's loader so that its CREATOR can
	 * be found.
	 */
	public Event(Parcel in) {
		this.id = in.readLong();
		this.type = in.readString();
		this.game = in.readParcelable(Game.class.getClassLoader());
		this.specialEvent = in.readParcelable(SpecialEvent.class.getClassLoader());
		this.meet = in.readParcelable(Meet.class.getClassLoader());

		// parse date.
		String dateString = in.readString();
		try {
			this.datetime = DateUtils.parseUtcDateTime(dateString);
		} catch (ParseException e) {
			Log.e(LOG_TAG, "Couldn't parse date: " + dateString);
			// The epoch fallback keeps the date non-null when parsing throws, so compareTo and
			// date formatting still work.
			this.datetime = new Date(0);
		}
		this.hasPredictAndWin = in.readByte() != 0;
		this.carouselPicture = in.readParcelable(Picture.class.getClassLoader());
		this.appearance = in.readParcelable(Appearance.class.getClassLoader());
		this.concert = in.readParcelable(Concert.class.getClassLoader());
		this.festivalEvent = in.readParcelable(FestivalEvent.class.getClassLoader());
		this.hasFavourited = in.readByte() != 0;
	}

	public Event(Event event) {
		this.id = event.id;
		this.type = event.type;

		// Like the picture below, a null part stays null.
		this.game = event.game == null ? null : new Game(event.game);
		this.specialEvent = event.specialEvent == null ? null : new SpecialEvent(event.specialEvent);
		this.meet = event.meet == null ? null : new Meet(event.meet);
		this.datetime = event.datetime;
		this.hasPredictAndWin = event.hasPredictAndWin;
		this.carouselPicture = event.carouselPicture == null ? null : new Picture(event
				.carouselPicture);
		// Appearance, concert, festival event and the Date are shared with the source, unlike the
		// four parts rebuilt above by their copy constructors.
		this.appearance = event.appearance;
		this.concert = event.concert;
		this.festivalEvent = event.festivalEvent;
		this.hasFavourited = event.hasFavourited;
	}

	/**
	 * Android's Parcelable contract looks up this field to rebuild events and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel source) {
			return new Event(source);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};
}
