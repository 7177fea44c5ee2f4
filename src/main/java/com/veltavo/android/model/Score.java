/*
 * Carries the current score of one game (clock text, two integer status codes, both teams' points,
 * the period as text and the id of the team in possession) between Android components by
 * Parcelable or Java serialization. The class stores state and status_id as plain ints and never
 * compares them with the constants it declares, so callers decide which codes they set.
 * getPeriodText is the only derived value. The rest are plain accessors plus a Parcel writer and
 * reader that must keep the same seven-field order.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Score implements Parcelable, Serializable {
    private static final long serialVersionUID = 0;

    public final static int GAME_NOT_STARTED = 0;
    public final static int GAME_IN_PROGRESS = 1;
    public final static int GAME_COMPLETED = 2;

    public final static int STATUS_ID_PREGAME = 1;
    public final static int STATUS_ID_IN_PROGRESS = 2;
    /**
     * These ids do not form a contiguous range, so test them one by one for equality rather than
     * by range.
     */
    public final static int STATUS_ID_FINAL = 4;
    public final static int STATUS_ID_POSTPONED = 5;
    public final static int STATUS_ID_CANCELLED = 9;

    private String remaining;
    private int state;
    private int status_id;
    private int awayScore;
    private int homeScore;
    /**
     * Kept as text. getPeriodText parses it and shows any non-numeric value as "--".
     */
    private String period;
    private long possessionTeamId;

    public Score(String remaining, int state, int status_id, int awayScore, int homeScore,
                 String period, long possessionTeamId) {
        this.remaining = remaining;
        this.state = state;
        this.status_id = status_id;
        this.awayScore = awayScore;
        this.homeScore = homeScore;
        this.period = period;
        this.possessionTeamId = possessionTeamId;
    }

    public int getAwayScore() {
        return awayScore;
    }

    public int getHomeScore() {
        return homeScore;
    }

    public String getPeriod() {
        return period;
    }

    /**
     * Parses period as an int and maps it to a label: "3" gives "3RD QTR", "5" or any larger
     * number gives "OT", and "0", negatives, null or text such as "abc" give "--".
     * Integer.parseInt throws NumberFormatException for null or non-numeric input. That exception
     * is swallowed, so periodInt stays 0 and the last branch applies.
     */
    public String getPeriodText() {
        Integer periodInt = 0;
        try {
            periodInt = Integer.parseInt(period);
        }
        catch (NumberFormatException ignored) {  }
        return periodInt == 1 ? "1ST QTR" :
                periodInt == 2 ? "2ND QTR" :
                periodInt == 3 ? "3RD QTR" :
                periodInt == 4 ? "4TH QTR" :
                periodInt > 4 ? "OT" : "--";
    }

    public long getPossessionTeamId() {
        return possessionTeamId;
    }

    public String getRemaining() {
        return remaining;
    }

    public int getState() {
        return state;
    }

    public int getStatusId() {
        return status_id;
    }

    public void setAwayScore(int awayScore) {
        this.awayScore = awayScore;
    }

    public void setHomeScore(int homeScore) {
        this.homeScore = homeScore;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setPossessionTeamId(long possessionTeamId) {
        this.possessionTeamId = possessionTeamId;
    }

    public void setRemaining(String remaining) {
        this.remaining = remaining;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStatusId(int status_id) {
        this.status_id = status_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(remaining);
        dest.writeInt(state);
        dest.writeInt(status_id);
        dest.writeInt(awayScore);
        dest.writeInt(homeScore);
        dest.writeString(period);
        dest.writeLong(possessionTeamId);
    }

    public final static Creator<Score> CREATOR = new Creator<Score>() {
        @Override
        public Score createFromParcel(Parcel source) {
            return new Score(source);
        }

        @Override
        public Score[] newArray(int size) {
            return new Score[size];
        }
    };

    public Score(Parcel in) {
        remaining = in.readString();
        state = in.readInt();
        status_id = in.readInt();
        awayScore = in.readInt();
        homeScore = in.readInt();
        period = in.readString();
        possessionTeamId = in.readLong();
    }


}
