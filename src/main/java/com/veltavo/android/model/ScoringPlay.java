/*
 * Represents one scoring play in a game, with its clock time, quarter, summary, team, comments,
 * likes and timestamp, as an ApiModel that also travels by Parcel or Java serialization. JSON
 * decoding is handed to ScoringPlayParser, and equality is decided by id alone. The Parcel writer
 * and reader keep one field order, and the timestamp crosses the parcel as a UTC string through
 * DateUtils. The team object is neither parcelled nor copied, so it is null after either route
 * until setTeam is called.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoringPlay extends ApiModel implements Parcelable, Serializable {
    private static final long serialVersionUID = 0;
    private static final String logTag = ScoringPlay.class.getSimpleName();

    private long id;
    private int minutes;
    private int seconds;
    private int quarter;
    private String summaryText;
    private long teamId;
    private Team team;
    /**
     * Stored separately from comments and returned as is by getCommentCount, so it need not equal
     * comments.size().
     */
    private int numComments;
    private List<Comment> comments;
    private int likeCount;
    private Date datetime;
    private boolean hasLiked;

    /**
     * Leaves every field at its default, with comments, datetime and team null. decodeJSON does
     * not read this instance, so an empty one is enough to call it.
     */
    public ScoringPlay() {}

    public ScoringPlay(long id, int minutes, int seconds, int quarter,
                       String summaryText, long teamId,
                       int numComments, List<Comment> comments, int likeCount, Date datetime,
                       boolean hasLiked) {
        this.id = id;
        this.minutes = minutes;
        this.seconds = seconds;
        this.quarter = quarter;
        this.summaryText = summaryText;
        this.teamId = teamId;
        this.numComments = numComments;
        this.comments = comments;
        this.likeCount = likeCount;
        this.datetime = datetime;
        this.hasLiked = hasLiked;
    }

    /**
     * Ignores this instance and returns the object that ScoringPlayParser builds from the JSON; a
     * JSONException from the parser propagates to the caller.
     */
    @Override
    public ApiModel decodeJSON(JSONObject jsonObject) throws JSONException {
        return ScoringPlayParser.parseScoringPlay(jsonObject);
    }

    /**
     * Matches only another ScoringPlay with the same id and ignores all other fields. A null
     * argument fails the instanceof test and gives false.
     */
    @Override
    public boolean equals(ApiModel baseModel) {
        if( baseModel instanceof ScoringPlay &&
                baseModel.getId() == getId() )
            return true;

        return false;
    }

    @Override
    public String getApiEndpoint() {
        return "scoring/";
    }

    @Override
    public int getCommentCount() {
        return numComments;
    }

    @Override
    public List<Comment> getComments() {
        return comments;
    }

    public Date getDatetime() {
        return datetime;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getLikeCount() {
        return likeCount;
    }

    public int getQuarter() {
        return quarter;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public Team getTeam() {
        return team;
    }

    public long getTeamId() {
        return teamId;
    }

    /**
     * Minutes are not padded, but seconds are padded to two digits: 7 minutes and 5 seconds give
     * "7:05", and 12 and 30 give "12:30".
     */
    public String getTime() {
        return minutes + ":" + String.format("%02d", seconds);
    }

    @Override
    public boolean isHasLiked() {
        return hasLiked;
    }

    @Override
    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }

    @Override
    public boolean supportsComments() {
        return true;
    }

    @Override
    public void setCommentCount(int numComments) {
        this.numComments = numComments;
    }

    @Override
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    @Override
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setQuarter(int quarter) {
        this.quarter = quarter;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * team is not written, and the reader must consume the values in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(minutes);
        dest.writeInt(seconds);
        dest.writeInt(quarter);
        dest.writeString(summaryText);
        dest.writeLong(teamId);
        dest.writeInt(numComments);
        dest.writeTypedList(comments);
        dest.writeInt(likeCount);
        // The Date is sent as a UTC string and parsed back on the other side. If parsing fails,
        // the reader substitutes time zero instead of throwing.
        dest.writeString(DateUtils.formatUtcDateTime(datetime));
        dest.writeByte((byte) (hasLiked ? 1 : 0));
    }

    public final static Creator<ScoringPlay> CREATOR = new Creator<ScoringPlay>() {
        @Override
        public ScoringPlay createFromParcel(Parcel source) {
            return new ScoringPlay(source);
        }

        @Override
        public ScoringPlay[] newArray(int size) {
            return new ScoringPlay[size];
        }
    };

    /**
     * A null source leaves every field at its default. Comments are deep-copied through the
     * Comment copy constructor, so the two lists can change independently. datetime still points
     * at the same Date object, and team is not copied.
     */
    public ScoringPlay(final ScoringPlay source) {
        if (source != null) {
            id = source.id;
            minutes = source.minutes;
            seconds = source.seconds;
            quarter = source.quarter;
            summaryText = source.summaryText;
            teamId = source.teamId;
            numComments = source.numComments;
            if (source.comments != null) {
                comments = new ArrayList<>();
                for (final Comment comment : source.comments)
                    comments.add(new Comment(comment));
            }
            likeCount = source.likeCount;
            datetime = source.datetime;
            hasLiked = source.hasLiked;
        }
    }

    public ScoringPlay(Parcel in) {
        id = in.readLong();
        minutes = in.readInt();
        seconds = in.readInt();
        quarter = in.readInt();
        summaryText = in.readString();
        teamId = in.readLong();
        numComments = in.readInt();
        // Starts from a fresh list, so comments is never null after unparcelling.
        comments = new ArrayList<>();
        in.readTypedList(comments, Comment.CREATOR);
        likeCount = in.readInt();
        String dateString = in.readString();
        try {
            datetime = DateUtils.parseUtcDateTime(dateString);
        } catch (ParseException e) {
            Log.e(logTag, "Couldn't parse date: " + dateString);
            // Falls back to time zero so callers always get a non-null Date; the failure is only
            // logged.
            datetime = new Date(0);
        }
        // Any non-zero byte reads as true.
        hasLiked = in.readByte() != 0;
    }
}
