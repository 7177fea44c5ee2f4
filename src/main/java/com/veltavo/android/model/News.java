/*
 * Models a news item for the API layer: getApiEndpoint supplies the "news/" path, decodeJSON hands
 * the JSON to NewsParser, and equals matches items by id alone. Besides title, description, links
 * and category, it keeps a comment count, an optional list of comments, and like state exposed
 * through overridden like accessors. An item can be built from all fields, as a copy of another
 * News, or from a Parcel written by writeToParcel, which must use the same field order. The
 * timestamp crosses the parcel as a UTC string produced by DateUtils.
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

import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class News extends ApiModel implements Parcelable, Serializable {

    private static final long serialVersionUID = -3541746977957408751L;
    private static final String TAG = News.class.getSimpleName();

    /**
     * Android calls this to rebuild a News from a parcel; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<News> CREATOR =
            new Parcelable.Creator<News>() {
                public News createFromParcel(Parcel in) {
                    return new News(in);
                }

                public News[] newArray(int size) {
                    return new News[size];
                }
            };

    private long id;
    /**
     * nbComments is stored apart from comments, so the count can differ from the size of the
     * loaded list.
     */
    private int nbComments;
    private List<Comment> comments;
    private String category;
    private Date datetime;
    private String description;
    private Long teamId;
    private String guid;
    private String url;
    private String thumbnailUrl;
    private String title;
    private int likeCount;
    private boolean hasLiked;

    @Override
    public String getApiEndpoint() {
        return "news/";
    }

    @Override
    public ApiModel decodeJSON(JSONObject json) throws JSONException {
        return NewsParser.parse(json);
    }

    /**
     * Only the id is compared: two News objects with the same id but different titles or like
     * counts are equal, and any non-News model is unequal.
     */
    @Override
    public boolean equals(ApiModel other) {
        if (!(other instanceof News))
            return false;

        return other.getId() == this.getId();
    }

    public String getCategory() {
        return category;
    }

    public int getCommentCount() {
        return nbComments;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public Date getDatetime() {
        return datetime;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean supportsComments() {
        return true;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCommentCount(int nbComments) {
        this.nbComments = nbComments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTeamId() {
        return teamId;
    }

    public void setTeamId(Long teamId) {
        this.teamId = teamId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public int getLikeCount() {
        return likeCount;
    }

    @Override
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(nbComments);
        // writeTypedList writes the list length followed by each Comment; the Parcel constructor
        // reads it back with Comment.CREATOR.
        dest.writeTypedList(comments);
        dest.writeString(category);
        // The Date travels as a UTC string formatted by DateUtils and is parsed back on the
        // reading side.
        dest.writeString(DateUtils.formatUtcDateTime(datetime));
        dest.writeString(description);
        dest.writeLong(teamId);
        dest.writeString(guid);
        dest.writeString(url);
        dest.writeString(thumbnailUrl);
        dest.writeString(title);
        dest.writeInt(likeCount);
        // The boolean is encoded as a byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (hasLiked ? 1 : 0));
    }

    public News(long id, int nbComments, List<Comment> comments, String category, Date datetime,
                String description, Long teamId, String guid, String url, String thumbnailUrl,
                String title, int likeCount, boolean hasLiked) {
        this.id = id;
        this.nbComments = nbComments;
        this.comments = comments;
        this.category = category;
        this.datetime = datetime;
        this.description = description;
        this.teamId = teamId;
        this.guid = guid;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.likeCount = likeCount;
        this.hasLiked = hasLiked;
    }

    /**
     * Deep-copies the comments: each Comment is rebuilt with its copy constructor into a fresh
     * list, and a null list stays null. The datetime Date is shared with source, so mutating it
     * affects both objects.
     */
    public News(News source) {
        this.id = source.id;
        this.nbComments = source.nbComments;
        if (source.comments != null) {
            this.comments = new ArrayList<>();
            for (Comment comment : source.comments) {
                this.comments.add(new Comment(comment));
            }
        }
        this.category = source.category;
        this.datetime = source.datetime;
        this.description = source.description;
        this.teamId = source.teamId;
        this.guid = source.guid;
        this.url = source.url;
        this.thumbnailUrl = source.thumbnailUrl;
        this.title = source.title;
        this.likeCount = source.likeCount;
        this.hasLiked = source.hasLiked;
    }

    public News(Parcel in) {
        id = in.readLong();
        nbComments = in.readInt();
        // A fresh list is created before readTypedList fills it, so the rebuilt item owns its own
        // comment list.
        comments = new ArrayList<>();
        in.readTypedList(comments, Comment.CREATOR);
        category = in.readString();
        String dateString = in.readString();
        try {
            datetime = DateUtils.parseUtcDateTime(dateString);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + dateString);
            datetime = new Date(0);
        }
        description = in.readString();
        teamId = in.readLong();
        guid = in.readString();
        url = in.readString();
        thumbnailUrl = in.readString();
        title = in.readString();
        likeCount = in.readInt();
        hasLiked = in.readByte() != 0;
    }
}
