/*
 * Holds one video: its metadata, counts, playback URLs, thumbnail settings, comments and an
 * optional nested UserVideo. As an ApiModel it names its endpoint, decodes JSON by delegating to
 * VideoParser, and provides the comment, like and liked-state accessors that the base type
 * declares. It can be passed through a Parcel. writeToParcel and the Parcel constructor must keep
 * exactly the same field order, and both dates travel as UTC strings formatted and parsed by
 * DateUtils. Two YouTube thumbnail URLs are built on demand from the stored YouTube id.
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

public class Video extends ApiModel implements Parcelable, Serializable {

    private static final String TAG = Video.class.getSimpleName();

    private static final long serialVersionUID = 1L;

    private long id;
    private String categories;
    private List<Comment> comments;
    private Date datetime;
    private String description;
    /**
     * Comment count from the JSON. It is kept independently of the size of comments and is what
     * getCommentCount returns.
     */
    private int nbComments;
    /**
     * Boxed, but writeToParcel writes it with writeLong, which unboxes it, so it must be non-null
     * before the object is parcelled.
     */
    private Long teamId;
    private String thumbnailUrl;
    private String title;
    private String urlHigh;
    private String urlLow;
    private String urlHls;
    private int likeCount;
    private long viewCount;
    /**
     * Formatted duration text taken as-is from the "duration" key; durationSeconds holds the
     * numeric length.
     */
    private String duration;
    private boolean hasLiked;
    private boolean isMembersOnly;
    private String guid;
    private boolean isProcessing;
    /**
     * Filled from the JSON key "visible" in VideoParser.
     */
    private boolean isPublished;
    private int durationSeconds;
    private int thumbnailInterval;
    private String thumbnailBaseUrl;
    private String thumbnailPattern;
    private Picture thumbnailPicture;
    /**
     * Null when the JSON has no push date. The Parcel form preserves that null by writing a null
     * string.
     */
    private Date pushNotificationDateTime;
    private int width;
    private int height;
    private UserVideo userVideo;
    /**
     * Null when the JSON lacks "youtube_video_id"; the two YouTube thumbnail getters concatenate
     * it into their URLs.
     */
    private String youTubeId;

    /**
     * The parameter order differs from the field order: teamId comes early, and guid and
     * categories come after hasLiked. VideoParser passes its arguments in this order, so reorder
     * both together, because several neighbouring parameters share a type and a swap would still
     * compile. A null id throws NullPointerException when it is unboxed into the long field.
     */
    public Video(Long id, List<Comment> comments, Date datetime, String description, int nbComments, Long teamId, String thumbnailUrl, String title, String urlHigh, String urlLow, String urlHls, int likeCount, long viewCount, String duration, boolean hasLiked, String guid, String categories, boolean isProcessing, boolean isMembersOnly, boolean isPublished, int durationSeconds, int thumbnailInterval, String thumbnailBaseUrl, String thumbnailPattern, Picture thumbnailPicture, Date pushNotificationDateTime, int width, int height, UserVideo userVideo, String youTubeId) {
        this.id = id;
        this.categories = categories;
        this.comments = comments;
        this.datetime = datetime;
        this.description = description;
        this.nbComments = nbComments;
        this.teamId = teamId;
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.urlHigh = urlHigh;
        this.urlLow = urlLow;
        this.likeCount = likeCount;
        this.viewCount = viewCount;
        this.duration = duration;
        this.urlHls = urlHls;
        this.hasLiked = hasLiked;
        this.isMembersOnly = isMembersOnly;
        this.guid = guid;
        this.isProcessing = isProcessing;
        this.isPublished = isPublished;
        this.durationSeconds = durationSeconds;
        this.thumbnailInterval = thumbnailInterval;
        this.thumbnailBaseUrl = thumbnailBaseUrl;
        this.thumbnailPattern = thumbnailPattern;
        this.thumbnailPicture = thumbnailPicture;
        this.pushNotificationDateTime = pushNotificationDateTime;
        this.width = width;
        this.height = height;
        this.userVideo = userVideo;
        this.youTubeId = youTubeId;
    }

    //region Api Endpoint

    @Override
    public String getApiEndpoint() {
        return "videos/";
    }

    @Override
    public ApiModel decodeJSON(JSONObject object) throws JSONException {
        return VideoParser.parseVideo(object);
    }

    //endregion

    @Override
    public boolean equals(ApiModel o) {
        // Two models match when the other one is also a Video and the two long ids are equal;
        // every other field is ignored.
        return o instanceof Video && o.getId() == this.getId();
    }

    public String getCategories() {
        return categories;
    }

    @Override
    public int getCommentCount() {
        return nbComments;
    }

    @Override
    public List<Comment> getComments() {
        return comments;
    }

    public Date getDatetime() {
        return datetime;
    }

    public String getDescription() {
        return description;
    }

    public String getDuration() {
        return duration;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public String getGuid() {
        return guid;
    }

    @Override
    public boolean isHasLiked() {
        return hasLiked;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Builds the maxresdefault image URL for youTubeId. The secondary getter differs only in
     * asking for the hqdefault image.
     */
    public String getPrimaryYouTubeThumbnailUrl() {
        return "https://img.youtube.com/vi/" + youTubeId + "/maxresdefault.jpg";
    }

    public Date getPushNotificationDateTime() {
        return pushNotificationDateTime;
    }

    public String getSecondaryYouTubeThumbnailUrl() {
        return "https://img.youtube.com/vi/" + youTubeId + "/hqdefault.jpg";
    }

    public Long getTeamId() {
        return teamId;
    }

    public String getThumbnailBaseUrl() {
        return thumbnailBaseUrl;
    }

    public int getThumbnailInterval() {
        return thumbnailInterval;
    }

    public String getThumbnailPattern() {
        return thumbnailPattern;
    }

    public Picture getThumbnailPicture() {
        return thumbnailPicture;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrlHigh() {
        return urlHigh;
    }

    public String getUrlHls() {
        return urlHls;
    }

    public UserVideo getUserVideo() {
        return userVideo;
    }

    public long getViewCount() {
        return viewCount;
    }

    public int getWidth() {
        return width;
    }

    public String getYouTubeId() {
        return youTubeId;
    }

    public boolean isMembersOnly() {
        return isMembersOnly;
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public boolean isPublished() {
        return isPublished;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    @Override
    public void setCommentCount(int commentCount) {
        this.nbComments = commentCount;
    }

    @Override
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsPublished(boolean published) {
        this.isPublished = published;
    }

    @Override
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setMembersOnly(boolean membersOnly) {
        this.isMembersOnly = membersOnly;
    }

    public void setTeamId(Long teamId) {
        this.teamId = teamId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setYouTubeId(String youTubeId) {
        this.youTubeId = youTubeId;
    }

    /**
     * Always true for videos, so the comment accessors above are part of this model's contract.
     */
    @Override
    public boolean supportsComments() {
        return true;
    }

    //region Parcelable Implementation

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        // Rebuilds a Video through the Parcel constructor below.
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each write here is matched by a read of the same type at the same position in
        // Video(Parcel), so a field added or moved in one method must be changed the same way in
        // the other.
        out.writeLong(id);

        out.writeString(categories);

        // The reader fills a fresh ArrayList from this data, so comments is never null after a
        // round trip.
        out.writeTypedList(comments);

        // datetime is formatted without a null check, unlike pushNotificationDateTime below.
        out.writeString(DateUtils.formatUtcDateTime(datetime));

        out.writeString(description);

        out.writeInt(nbComments);

        out.writeLong(teamId);

        out.writeString(thumbnailUrl);

        out.writeString(title);
        out.writeString(urlHigh);
        out.writeString(urlLow);
        out.writeString(urlHls);

        out.writeInt(likeCount);

        out.writeLong(viewCount);

        out.writeString(duration);

        out.writeByte((byte) (hasLiked ? 1 : 0));
        out.writeByte((byte) (isMembersOnly ? 1 : 0));
        out.writeString(guid);
        out.writeByte((byte) (isProcessing ? 1 : 0));
        out.writeByte((byte) (isPublished ? 1 : 0));
        out.writeInt(durationSeconds);
        out.writeInt(thumbnailInterval);
        out.writeString(thumbnailBaseUrl);
        out.writeString(thumbnailPattern);
        // writeParcelable records the object's class along with its data and accepts null, so the
        // reader can find Picture's CREATOR through the class loader it passes.
        out.writeParcelable(thumbnailPicture, flags);
        // A null push date is written as a null string, which lets the reader tell "no date" apart
        // from a date that fails to parse.
        if (pushNotificationDateTime == null) {
            out.writeString(null);
        } else {
            out.writeString(DateUtils.formatUtcDateTime(pushNotificationDateTime));
        }
        out.writeInt(width);
        out.writeInt(height);
        out.writeParcelable(userVideo, flags);
        out.writeString(youTubeId);
    }

    /**
     * Leaves every field at its Java default: 0, false or null.
     */
    public Video() {
    }

    public Video(Video video) {
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them.
     */
    public Video(Parcel in) {
        id = in.readLong();

        categories = in.readString();

        comments = new ArrayList<>();
        in.readTypedList(comments, Comment.CREATOR);

        // If DateUtils cannot parse the string, the error is logged and datetime becomes the
        // epoch, Date(0).
        String datetimeString = in.readString();
        try {
            datetime = DateUtils.parseUtcDateTime(datetimeString);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + datetimeString);
            datetime = new Date(0);
        }

        description = in.readString();

        nbComments = in.readInt();

        // Comes back as a non-null boxed Long because the Parcel carries it as a primitive long.
        teamId = in.readLong();

        thumbnailUrl = in.readString();
        title = in.readString();
        urlHigh = in.readString();
        urlLow = in.readString();
        urlHls = in.readString();

        likeCount = in.readInt();

        viewCount = in.readLong();

        duration = in.readString();

        hasLiked = in.readByte() != 0;
        isMembersOnly = in.readByte() != 0;
        guid = in.readString();
        isProcessing = in.readByte() != 0;
        isPublished = in.readByte() != 0;
        durationSeconds = in.readInt();
        thumbnailInterval = in.readInt();
        thumbnailBaseUrl = in.readString();
        thumbnailPattern = in.readString();
        thumbnailPicture = in.readParcelable(Picture.class.getClassLoader());
        String pushNotificationDateTimeString = in.readString();
        // Only a non-null string is parsed. If it cannot be parsed, pushNotificationDateTime
        // becomes the epoch without logging, unlike datetime above.
        if (pushNotificationDateTimeString != null) {
            try {
                pushNotificationDateTime = DateUtils.parseUtcDateTime(pushNotificationDateTimeString);
            } catch (ParseException e) {
                pushNotificationDateTime = new Date(0);
            }
        } else {
            pushNotificationDateTime = null;
        }
        width = in.readInt();
        height = in.readInt();
        // The UserVideo class loader lets readParcelable resolve the class recorded by
        // writeParcelable, and a null written there comes back as null.
        userVideo = in.readParcelable(UserVideo.class.getClassLoader());
        youTubeId = in.readString();
    }

    //endregion
}
