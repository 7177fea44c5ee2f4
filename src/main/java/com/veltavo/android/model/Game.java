/*
 * Holds one game, its two teams, season labels and score, and moves between screens as a Parcel or
 * through Java serialization; the Parcel constructor reads the fields back in the order
 * writeToParcel writes them.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * A game between two teams, with its season labels and, once known, its score.
 */
public class Game implements Parcelable, Serializable {
	private static final long serialVersionUID = 0;

	private long id;
	private Date datetime;
	private Team homeTeam;
	private Team awayTeam;
	private String season;
	private Score score;
	private String seasonSimple;

	public Game(long id, Date datetime, Team homeTeam, Team awayTeam, String season, Score score,
				String seasonSimple) {
		this.id = id;
		this.datetime = datetime;
		this.homeTeam = homeTeam;
		this.awayTeam = awayTeam;
		this.season = season;
		this.score = score;
		this.seasonSimple = seasonSimple;
	}

	/**
	 * Copy constructor: the teams are copied, the Date and the Score are shared.
	 */
	public Game(Game game) {
		this.id = game.id;
		this.datetime = game.datetime;
		this.homeTeam = new Team(game.homeTeam);
		this.awayTeam = new Team(game.awayTeam);
		this.season = game.season;
		this.score = game.score;
		this.seasonSimple = game.seasonSimple;
	}

	public Team getAwayTeam() {
		return awayTeam;
	}

	public Date getDatetime() {
		return datetime;
	}

	public Team getHomeTeam() {
		return homeTeam;
	}

	public long getId() {
		return id;
	}

	public Score getScore() {
		return score;
	}

	public String getSeason() {
		return season;
	}

	public String getSeasonSimple() {
		return seasonSimple;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		// The date is written as its milliseconds, so datetime must not be null when writing; the
		// reader rebuilds an equal but separate Date from those milliseconds.
		dest.writeLong(this.datetime.getTime());
		// Teams and score are nested Parcelables, read back with their own class loaders in the
		// same order, home before away.
		dest.writeParcelable(this.homeTeam, flags);
		dest.writeParcelable(this.awayTeam, flags);
		dest.writeString(this.season);
		dest.writeParcelable(this.score, flags);
		dest.writeString(this.seasonSimple);
	}

	public Game(Parcel in) {
		this.id = in.readLong();
		this.datetime = new Date(in.readLong());
		this.homeTeam = in.readParcelable(Team.class.getClassLoader());
		this.awayTeam = in.readParcelable(Team.class.getClassLoader());
		this.season = in.readString();
		this.score = in.readParcelable(Score.class.getClassLoader());
		this.seasonSimple = in.readString();
	}

	/**
	 * Rebuilds a Game from a Parcel through the Parcel constructor, or makes an empty array of the
	 * given size.
	 */
	public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
		@Override
		public Game createFromParcel(Parcel source) {return new Game(source);}

		@Override
		public Game[] newArray(int size) {return new Game[size];}
	};
}
