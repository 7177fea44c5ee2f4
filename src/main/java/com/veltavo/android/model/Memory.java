/*
 * Holds one item that the API serves under the memories/ endpoint, with its author, game, event,
 * venue, coordinates, comments, likes, pictures and a set of pending media entries, each carrying
 * a status and a local path. JSON decoding is handed to MemoryParser, while this class handles
 * identity by id, copying and Android Parcel transport. The pending-media helpers work on
 * pendingMediaList only: one finds the first FAILED entry, one sets a status on every entry, and
 * one compares two memories by local file path. writeToParcel and the Parcel constructor share a
 * strict field order.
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

/**
 * Extends ApiModel and overrides its identity, comment and like hooks, so shared API code can
 * treat it like other models. It also implements Parcelable and Serializable, which work
 * independently of each other.
 */
public class Memory extends ApiModel implements Parcelable, Serializable {
    /**
     * Fixed explicitly, so Java serialization uses this value instead of computing a version id
     * from the class shape.
     */
    private static final long serialVersionUID = 0L;
    /**
     * Tag for the log line written when a parcelled date cannot be parsed.
     */
    private static final String LOG_TAG = Memory.class.getSimpleName();

    private long id;
    private String shareURL;
    private Date datetime;
    private Game game;
    private Event event;
    private User user;
    private String message;
    private int commentCount;
    private Venue venue;
    private double latitude;
    private double longitude;
    private List<Comment> comments;
    private Status userGameStatus;
    private PendingMedia pendingMedia;
    private List<PendingMedia> pendingMediaList;
    /**
     * facebookShare is not a constructor parameter. It starts false and changes only through its
     * setter, the copy constructor or the Parcel.
     */
    private boolean facebookShare;
    private String visibility;
    private int likeCount;
    private boolean hasLiked;
    private List<Picture> pictures;
    private boolean isMembersOnly;

    /**
     * Starts at -1 and keeps that value until setPendingUserId, the copy constructor or the Parcel
     * supplies another.
     */
    private long pendingUserId = -1;

    /**
     * Assigns the fields from their matching arguments. When pictures is null it becomes a fresh
     * empty list, so getPictures does not return null right after this constructor. pendingMedia,
     * pendingMediaList and facebookShare are not parameters and keep their defaults of null, null
     * and false.
     */
    public Memory(long id, String shareURL, Date datetime, Game game,
                  Event event, User user, String message, int commentCount,
                  Venue venue, List<Comment> comments, double latitude,
                  double longitude, Status userGameStatus, String visibility,
                  int likeCount, List<User> likes, boolean hasLiked,
                  boolean membersOnly, List<Picture> pictures) {
        this.id = id;
        this.shareURL = shareURL;
        this.datetime = datetime;
        this.game = game;
        this.event = event;
        this.user = user;
        this.message = message;
        this.commentCount = commentCount;
        this.venue = venue;
        this.comments = comments;
        this.latitude = latitude;
        this.longitude = longitude;
        this.userGameStatus = userGameStatus;
        this.visibility = visibility;
        this.likeCount = likeCount;
        this.hasLiked = hasLiked;
        this.isMembersOnly = membersOnly;

        if (pictures == null) {
            this.pictures = new ArrayList<Picture>();
        } else {
            this.pictures = pictures;
        }
    }

    @Override
    public String getApiEndpoint() {
        return "memories/";
    }

    /**
     * Returns a new model built by MemoryParser from the JSON and leaves this instance unchanged.
     * The catch only rethrows, so any JSONException reaches the caller as it was thrown.
     */
    @Override
    public ApiModel decodeJSON(JSONObject jsonObject) throws JSONException {
        ApiModel model = null;
        try {
            model = MemoryParser.parse(jsonObject);
        } catch (JSONException e) {
            throw e;
        }
        return model;
    }

    /**
     * This is an overload taking ApiModel, not an override of Object.equals. Two Memory objects
     * match whenever their ids match, however their other fields differ. Any non-Memory argument,
     * including null, fails the instanceof test and gives false.
     */
    @Override
    public boolean equals(ApiModel baseModel) {
        if (baseModel instanceof Memory) {
            if (baseModel.getId() == this.getId()) {
                return true;
            }
        }

        return false;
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

    public Event getEvent() {
        return event;
    }

    /**
     * Scans pendingMediaList in order and returns the position of the first entry whose status is
     * FAILED. It returns -1 when the list is null, empty or has no failed entry. For example, with
     * three entries where only the third is FAILED, the loop reaches it on the third pass and
     * indexOf reports 2.
     */
    public int getFailedPendingMediaIndex() {
        int result = -1;

        if (pendingMediaList != null) {
            for (PendingMedia pendingMedia: pendingMediaList) {
                if (pendingMedia.getStatus() == PendingMedia.Status.FAILED) {
                    result = pendingMediaList.indexOf(pendingMedia);
                    break;
                }
            }
        }

        return result;
    }

    public Game getGame() {
        return game;
    }

    @Override
    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    @Override
    public int getLikeCount() {
        return likeCount;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMessage() {
        return message;
    }

    public PendingMedia getPendingMedia() {
        return pendingMedia;
    }

    public List<PendingMedia> getPendingMediaList() {
        return pendingMediaList;
    }

    public long getPendingUserId() {
        return pendingUserId;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public String getShareURL() {
        return shareURL;
    }

    public User getUser() {
        return user;
    }

    public Status getUserGameStatus() {
        return userGameStatus;
    }

    public Venue getVenue() {
        return venue;
    }

    public String getVisibility() {
        return visibility;
    }

    public boolean isFacebookShare() {
        return facebookShare;
    }

    @Override
    public boolean isHasLiked() {
        return hasLiked;
    }

    public boolean isMembersOnly() {
        return isMembersOnly;
    }

    // Same size and every local path of this list found in the other one, regardless of order.
    public boolean isPendingMediaEqual(Memory memory) {
        List<PendingMedia> otherPendingMediaList = memory.getPendingMediaList();

        // Returns false when either list is null, even when both are null.
        if (pendingMediaList == null || otherPendingMediaList == null) {
            return false;
        }

        int size = pendingMediaList.size();
        int otherSize = otherPendingMediaList.size();

        if (size != otherSize) {
            return false;
        }

        // The check runs in one direction only, so duplicates can pass. This list [a, a] against
        // another list [a, b] has equal sizes and finds a both times, so the method returns true.
        // Null entries in this list are skipped.
        for (int i = 0; i < size; ++i) {
            PendingMedia pendingMedia = pendingMediaList.get(i);

            if (pendingMedia != null) {
                String localPath = pendingMedia.getLocalPath();
                boolean exists = false;

                // An entry with a null local path never runs the inner loop, so exists stays false
                // and the method returns false.
                for (int j = 0; localPath != null && j < otherSize; ++j) {
                    PendingMedia otherPendingMedia = otherPendingMediaList.get(j);

                    if (localPath.equals(otherPendingMedia.getLocalPath())) {
                        exists = true;
                    }
                }

                if (!exists) {
                    return false;
                }
            }
        }

        return true;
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

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setFacebookShare(boolean facebookShare) {
        this.facebookShare = facebookShare;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    @Override
    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsMembersOnly(boolean isMembersOnly) {
        this.isMembersOnly = isMembersOnly;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPendingMedia(PendingMedia pendingMedia) {
        this.pendingMedia = pendingMedia;
    }

    public void setPendingMediaList(List<PendingMedia> pendingMediaList) {
        this.pendingMediaList = pendingMediaList;
    }

    /**
     * Sets the given status on every non-null entry of pendingMediaList. The single pendingMedia
     * field is left untouched, and a null list makes this a no-op.
     */
    public void setPendingMediaStatus(PendingMedia.Status status) {
        if (pendingMediaList != null) {
            int size = pendingMediaList.size();

            for (int i = 0; i < size; ++i) {
                PendingMedia pendingMedia = pendingMediaList.get(i);

                if (pendingMedia != null) {
                    pendingMedia.setStatus(status);
                }
            }
        }
    }

    public void setPendingUserId(long pendingUserId) {
        this.pendingUserId = pendingUserId;
    }

    public void setPictures(List<Picture> pictures) {
        this.pictures = pictures;
    }

    public void setShareURL(String shareURL) {
        this.shareURL = shareURL;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setUserGameStatus(Status userGameStatus) {
        this.userGameStatus = userGameStatus;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    /**
     * Writes the fields in a fixed order that Memory(Parcel) reads back one for one. Any change
     * here needs the same change there, or every later value is read into the wrong field. flags
     * is passed on to each nested Parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.shareURL);
        // The date travels as a String from DateUtils.formatIsoDate and is rebuilt with
        // DateUtils.parseDate on the reading side.
        dest.writeString(DateUtils.formatIsoDate(this.datetime));
        dest.writeParcelable(this.game, flags);
        dest.writeParcelable(this.event, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeString(this.message);
        dest.writeInt(this.commentCount);
        dest.writeParcelable(this.venue, flags);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeTypedList(this.comments);
        dest.writeParcelable(this.userGameStatus, flags);
        dest.writeParcelable(this.pendingMedia, flags);
        dest.writeTypedList(this.pendingMediaList);
        // Each boolean is written as one byte, 1 or 0, and is read back by comparing it with 1.
        dest.writeByte((byte) (this.facebookShare ? 1 : 0));
        dest.writeString(this.visibility);
        dest.writeInt(this.likeCount);
        dest.writeByte((byte) (this.hasLiked ? 1 : 0));
        dest.writeByte((byte) (this.isMembersOnly ? 1 : 0));
        dest.writeTypedList(this.pictures);
        dest.writeLong(this.pendingUserId);
    }

    /**
     * A deep copy for most references, but pictures is shared with the source list. A null source
     * leaves every field at its default, with pendingUserId at -1.
     */
    public Memory(Memory memory) {
        // The date is recreated from its millisecond value, and game, event, user, venue,
        // userGameStatus and pendingMedia each get a new instance from their own copy
        // constructors. A null in any of them stays null.
        if (memory != null) {
            this.id = memory.id;
            this.shareURL = memory.shareURL;
            this.datetime = memory.datetime != null ? new Date(memory.datetime.getTime()) : null;
            this.game = memory.game != null ? new Game(memory.game) : null;
            this.event = memory.event != null ? new Event(memory.event) : null;
            this.user = memory.user != null ? new User(memory.user) : null;
            this.message = memory.message;
            this.commentCount = memory.commentCount;
            this.venue = memory.venue != null ? new Venue(memory.venue) : null;

            // A null comments list stays null in the copy. Otherwise each comment is copied into a
            // new list in the same order; pendingMediaList follows the same rule below.
            if (memory.comments != null) {
                this.comments = new ArrayList<Comment>();
                for (Comment comment : memory.comments) {
                    this.comments.add(new Comment(comment));
                }
            }

            this.latitude = memory.latitude;
            this.longitude = memory.longitude;
            this.userGameStatus = memory.userGameStatus != null ? new Status(memory.userGameStatus) : null;
            this.likeCount = memory.likeCount;
            this.hasLiked = memory.hasLiked;
            this.isMembersOnly = memory.isMembersOnly();

            if (memory.pendingMediaList != null) {
                this.pendingMediaList = new ArrayList<PendingMedia>();
                for (PendingMedia pendingMedia : memory.pendingMediaList) {
                    this.pendingMediaList.add(new PendingMedia(pendingMedia));
                }
            }

            this.pictures = memory.pictures;
            this.facebookShare = memory.facebookShare;
            this.visibility = memory.visibility;
            this.pendingMedia = memory.pendingMedia != null ? new PendingMedia(memory.pendingMedia) : null;
            this.pendingUserId = memory.pendingUserId;
        }
    }

    /**
     * Reads the values in writeToParcel's order. Parcel.readTypedList adds into a list the caller
     * supplies, so comments, pendingMediaList and pictures are each allocated here first.
     */
    public Memory(Parcel in) {
        this.id = in.readLong();
        this.shareURL = in.readString();

        String dateString = in.readString();
        try {
            this.datetime = DateUtils.parseDate(dateString);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse date: " + dateString);
            this.datetime = new Date(0L);
        }

        // Each nested Parcelable is read with its own class's loader, so the framework can
        // instantiate the right type.
        this.game = in.readParcelable(Game.class.getClassLoader());
        this.event = in.readParcelable(Event.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());
        this.message = in.readString();
        this.commentCount = in.readInt();
        this.venue = in.readParcelable(Venue.class.getClassLoader());
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.comments = new ArrayList<Comment>();
        in.readTypedList(this.comments, Comment.CREATOR);
        this.userGameStatus = in.readParcelable(Status.class.getClassLoader());
        this.pendingMedia = in.readParcelable(PendingMedia.class.getClassLoader());
        this.pendingMediaList = new ArrayList<PendingMedia>();
        in.readTypedList(this.pendingMediaList, PendingMedia.CREATOR);
        this.facebookShare = in.readByte() == 1;
        this.visibility = in.readString();
        this.likeCount = in.readInt();
        this.hasLiked = in.readByte() == 1;
        this.isMembersOnly = in.readByte() == 1;
        this.pictures = new ArrayList<Picture>();
        in.readTypedList(this.pictures, Picture.CREATOR);
        this.pendingUserId = in.readLong();
    }

    /**
     * Leaves every field at its default: null references and lists, zero numbers, false flags and
     * pendingUserId -1. Unlike the full constructor, this one leaves pictures null.
     */
    public Memory() {
    }

    /**
     * Returns 0, reporting no special content flags.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Tells ApiModel-level code that this type accepts comments, which matches the comment count
     * and comment list accessors it overrides.
     */
    @Override
    public boolean supportsComments() {
        return true;
    }

    /**
     * The Parcelable contract requires this public static CREATOR field, and the framework uses it
     * to rebuild Memory objects, including those nested in other Parcels.
     */
    public static final Parcelable.Creator<Memory> CREATOR = new Parcelable.Creator<Memory>() {
        @Override
        public Memory createFromParcel(Parcel source) {
            return new Memory(source);
        }

        @Override
        public Memory[] newArray(int size) {
            // Allocates an array of the requested size with every slot null.
            return new Memory[size];
        }
    };
}
