/*
 * Links a game to the user's status for it, under a subscription id and a date-time. It travels
 * between components as a Parcel or through serialization. The date goes out as UTC text from
 * DateUtils and is parsed back when read, while the Game and Status travel as nested parcelables.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

/**
 * Represents a subscribed game
 *
 */
public class SubscribedGame implements Parcelable, Serializable {
	// Class members
	private static final long serialVersionUID = 1;


	// Member variables
	private long id;
	private Date datetime;
	private Game game;
	private Status userGameStatus;

	/**
	 * Constructor
	 */
	public SubscribedGame(long id, Date datetime, Game game, Status userGameStatus) {
		this.id = id;
		this.datetime = datetime;
		this.game = game;
		this.userGameStatus = userGameStatus;
	}

	public Date getDatetime() {
		return datetime;
	}

	public Game getGame() {
		return game;
	}

	public long getId() {
		return id;
	}

	public Status getUserGameStatus() {
		return userGameStatus;
	}

	public void setDatetime(Date datetime) {
		this.datetime = datetime;
	}

	public void setGame(Game game) {
		this.game = game;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setUserGameStatus(Status userGameStatus) {
		this.userGameStatus = userGameStatus;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(DateUtils.formatUtcDateTime(this.datetime));
		dest.writeParcelable(this.game, flags);
		dest.writeParcelable(this.userGameStatus, flags);
	}

	public SubscribedGame(Parcel in) {
		this.id = in.readLong();
		try {
			// The string is read and parsed in one step, so it is consumed even when parsing fails
			// and the following reads stay aligned.
			this.datetime = DateUtils.parseUtcDateTime(in.readString());
		}
		catch (ParseException e) {
			// A bad date falls back to the epoch here with no log entry.
			this.datetime = new Date(0);
		}
		this.game = in.readParcelable(Game.class.getClassLoader());
		// Status must be read after Game, as written, and each uses its own class's loader to
		// rebuild the nested object.
		this.userGameStatus = in.readParcelable(Status.class.getClassLoader());
	}

	public static final Parcelable.Creator<SubscribedGame> CREATOR = new Parcelable.Creator<SubscribedGame>() {
		@Override
		public SubscribedGame createFromParcel(Parcel source) {return new SubscribedGame(source);}

		@Override
		public SubscribedGame[] newArray(int size) {return new SubscribedGame[size];}
	};
}
