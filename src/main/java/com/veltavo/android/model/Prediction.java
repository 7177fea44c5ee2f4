/*
 * Models a prediction item that holds event and team ids, a title, a type, a picture, four dates,
 * a list of result ids, counts, potential points, comments, a number of choices and a liked flag.
 * As an ApiModel it names its endpoint, hands JSON decoding to PredictionParser and reports that
 * it supports comments. The copy constructor deep-copies the picture, the dates and each comment.
 * The Parcel pair moves every field, turning each date into a string through DateUtils on write
 * and parsing it back on read.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.veltavo.android.util.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Prediction extends ApiModel implements Parcelable, Serializable {
    public static final String TAG = Prediction.class.getSimpleName();
    /**
     * Values the type field may hold. The class stores type as any string and never compares it to
     * these.
     */
    public static final String TYPE_MULTIPLE_CHOICE = "multiple_choice";
    public static final String TYPE_PICKS = "picks";
    public static final String TYPE_UNORDERED_PICKS = "unordered_picks";
	
    public static final Parcelable.Creator<Prediction> CREATOR = new Parcelable.Creator<Prediction>() {
        public Prediction createFromParcel(Parcel in) {
            return new Prediction(in);
        }

        public Prediction[] newArray(int size) {
            return new Prediction[size];
        }
    };

    private long id;

    private long eventId;

    private long teamId;

    private String title;

    private String type;

    private Picture picture;

    private Date datetime;

    private Date predictionEndDate;

    private Date resultsExpectedDate;

    private Date resultsPostedDate;

    private List<Long> results;

    private int playerCount;

    private int likeCount;

    private int commentCount;

    private long potentialPoints;

    /**
     * The Parcel constructor always creates this list, possibly empty. The other constructors keep
     * whatever they are given, including null.
     */
    private List<Comment> comments;

    private int numChoices;

    private boolean hasLiked;


    /**
     * Constructor with arguments for all fields.
     */
    public Prediction(long id, long eventId, long teamId, String title, String type, Picture picture, Date datetime,
                      Date predictionEndDate, Date resultsExpectedDate, Date resultsPostedDate, List<Long> results,
                      int playerCount, int likeCount, int commentCount, long potentialPoints, List<Comment> comments,
                      int numChoices, boolean hasLiked) {
        super();

        this.id = id;
        this.eventId = eventId;
        this.teamId = teamId;
        this.title = title;
        this.type = type;
        this.picture = picture;
        this.datetime = datetime;
        this.predictionEndDate = predictionEndDate;
        this.resultsExpectedDate = resultsExpectedDate;
        this.resultsPostedDate = resultsPostedDate;
        this.results = results;
        this.playerCount = playerCount;
        this.likeCount = likeCount;
        this.commentCount = commentCount;
        this.potentialPoints = potentialPoints;
        this.comments = comments;
        this.numChoices = numChoices;
        this.hasLiked = hasLiked;
    }

    /**
     * Copy constructor.
     */
    public Prediction(Prediction obj) {
        super();

        this.id = obj.id;
        this.eventId = obj.eventId;
        this.teamId = obj.teamId;
        this.title = obj.title;
        this.type = obj.type;
        // The picture is copied through Picture's copy constructor, so the two predictions do not
        // share image lists.
        this.picture = obj.picture != null ? new Picture(obj.picture) : null;
        // All four source dates must be non-null, or getTime throws NullPointerException. Each
        // becomes a new Date, so changing one object's dates leaves the other's unchanged.
        this.datetime = new Date(obj.datetime.getTime());
        this.predictionEndDate = new Date(obj.predictionEndDate.getTime());
        this.resultsExpectedDate = new Date(obj.resultsExpectedDate.getTime());
        this.resultsPostedDate = new Date(obj.resultsPostedDate.getTime());
        // The results list is shared by reference, unlike picture and comments, so changes to it
        // show in both objects.
        this.results = obj.results;
        this.playerCount = obj.playerCount;
        this.likeCount = obj.likeCount;
        this.commentCount = obj.commentCount;
        this.potentialPoints = obj.potentialPoints;
        // Each comment is copied through Comment's copy constructor. A null source list leaves
        // comments null.
        if (obj.comments != null) {
            comments = new ArrayList<Comment>();
            for (Comment comment : obj.comments) {
                comments.add(new Comment(comment));
            }
        }
        this.numChoices = obj.numChoices;
        this.hasLiked = obj.hasLiked;
    }

    /**
     * Used for Parcelable.
     */
    protected Prediction(Parcel in) {
        // Reads in exactly the order writeToParcel writes, so any change to one side must be
        // mirrored on the other.
        id = in.readLong();
        eventId = in.readLong();
        teamId = in.readLong();
        title = in.readString();
        type = in.readString();
        picture = in.readParcelable(Picture.class.getClassLoader());

        String dateTime = in.readString();
        // A date string that fails to parse is logged and replaced by the epoch, new Date(0), so
        // construction still completes.
        try {
            datetime = DateUtils.parseUtcDateTime(dateTime);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + dateTime);
            datetime = new Date(0);
        }

        dateTime = in.readString();
        try {
            predictionEndDate = DateUtils.parseUtcDateTime(dateTime);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + dateTime);
            predictionEndDate = new Date(0);
        }

        dateTime = in.readString();
        try {
            // This date is read with DateUtils.parseDate to match formatIsoDate on the write side.
            // The other three dates use the UTC date-time pair.
            resultsExpectedDate = DateUtils.parseDate(dateTime);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + dateTime);
            resultsExpectedDate = new Date(0);
        }

        dateTime = in.readString();
        try {
            resultsPostedDate = DateUtils.parseUtcDateTime(dateTime);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + dateTime);
            resultsPostedDate = new Date(0);
        }

        results = new ArrayList<Long>();
        // The Long values written by writeList need no class loader, so null is passed.
        in.readList(results, null);

        playerCount = in.readInt();
        likeCount = in.readInt();
        commentCount = in.readInt();
        potentialPoints = in.readLong();

        comments = new ArrayList<Comment>();
        // Pairs with writeTypedList, which writes each Comment without its class name, so
        // Comment.CREATOR must be supplied to rebuild them.
        in.readTypedList(comments, Comment.CREATOR);
        numChoices = in.readInt();
        // The flag travels as one byte, 1 for true and 0 for false. Any nonzero byte reads back as
        // true.
        hasLiked = in.readByte() != 0;
    }

    @Override
    public String getApiEndpoint() {
        return "predictions/";
    }

    @Override
    public ApiModel decodeJSON(JSONObject obj) throws JSONException {
        // Does not read or change this instance's fields. The returned model is whatever
        // PredictionParser builds from obj.
        return PredictionParser.parse(obj);
    }

    @Override
    public boolean equals(ApiModel obj) {
        // Overrides ApiModel's equals(ApiModel), not Object.equals. Two predictions match when
        // their ids are equal, and anything that is not a Prediction, null included, does not
        // match.
        return obj instanceof Prediction && ((Prediction) obj).getId() == this.getId();
    }

    @Override
    public boolean supportsComments() {
        return true;
    }

    @Override
    public int getCommentCount() {
        return commentCount;
    }

    @Override
    public List<Comment> getComments() {
        return comments;
    }

    public Date getDatetime() {
        return datetime;
    }

    public long getEventId() {
        return eventId;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getLikeCount() {
        return likeCount;
    }

    public int getNumChoices() {
        return numChoices;
    }

    public Picture getPicture() {
        return picture;
    }

    /**
     * Widens the stored int count to long.
     */
    public long getPlayerCount() {
        return playerCount;
    }

    public long getPotentialPoints() {
        return potentialPoints;
    }

    public Date getPredictionEndDate() {
        return predictionEndDate;
    }

    public List<Long> getResults() {
        return results;
    }

    public Date getResultsExpectedDate() {
        return resultsExpectedDate;
    }

    public Date getResultsPostedDate() {
        return resultsPostedDate;
    }

    public long getTeamId() {
        return teamId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean isHasLiked() {
        return hasLiked;
    }

    @Override
    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    @Override
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    @Override
    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public void setResults(List<Long> results) {
        this.results = results;
    }


    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public void setTitle(String title) {
        this.title = title;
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
        dest.writeLong(id);
        dest.writeLong(eventId);
        dest.writeLong(teamId);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeParcelable(picture, flags);
        // Dates are written as strings. resultsExpectedDate alone uses formatIsoDate, paired with
        // parseDate in the Parcel constructor. A string that then fails to parse becomes the epoch
        // on the reading side.
        dest.writeString(DateUtils.formatUtcDateTime(datetime));
        dest.writeString(DateUtils.formatUtcDateTime(predictionEndDate));
        dest.writeString(DateUtils.formatIsoDate(resultsExpectedDate));
        dest.writeString(DateUtils.formatUtcDateTime(resultsPostedDate));

        // writeList tags each element with its type, which lets readList rebuild the Long values.
        dest.writeList(results);
        dest.writeInt(playerCount);
        dest.writeInt(likeCount);
        dest.writeInt(commentCount);
        dest.writeLong(potentialPoints);

        dest.writeTypedList(comments);
        dest.writeInt(numChoices);
        // Written last, matching the final readByte in the Parcel constructor.
        dest.writeByte((byte) (hasLiked ? 1 : 0));
    }
}
