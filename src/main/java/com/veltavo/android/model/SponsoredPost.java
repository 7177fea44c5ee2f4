/*
 * Models a sponsored post carrying comments, likes, a picture, an author, an expiry and several
 * ids, and plugs into the ApiModel contract. That contract covers its endpoint segment, JSON
 * decoding delegated to SponsoredPostParser, and comment and like accessors called through the
 * base type. To pass between Android components it is written to a Parcel and rebuilt by the
 * Parcel constructor, which must read the fields in the same order they were written. Both dates
 * travel as UTC text from DateUtils, and unparseable text is logged and replaced by the epoch.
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
 * Represents a sponsored post
 *
 */
public class SponsoredPost extends ApiModel implements Parcelable, Serializable {
	// Class members
	private static final long serialVersionUID = 1;

	private static final String LOG_TAG = SponsoredPost.class.getSimpleName();


	// Member variables
	private Long id;
	private List<Comment> comments;
	private Boolean commentsEnabled;
	private Date datetime;
	private String target;
	private String targetText;
	/**
	 * Comment total, held separately from the comments list and served by getCommentCount and
	 * setCommentCount.
	 */
	private int nbComments;
	private Long teamId;
	private Picture picture;
	private String message;
	private Long eventId;
	private User user;
	private Date expiry;
	private String eventIdTap;
	private int likeCount;
	private boolean hasLiked;
	private boolean isMembersOnly;

	/**
	 * Constructor
	 * @param id Id of the object
	 * @param comments List of comments
	 * @param commentsEnabled Are comments enabled?
	 * @param datetime Datetime of post
	 * @param target Target of this post
	 * @param targetText Text of target (entity)
	 * @param picture Picture
	 * @param message Message of post
	 * @param eventId Associated event ID
	 * @param user User associated with this post
	 * @param expiry Expiry date
	 * @param eventIdTap Event ID of tap
	 * @param isMembersOnly Whether this post is for members only
	 */
	public SponsoredPost(Long id, List<Comment> comments, Boolean commentsEnabled, Date datetime, String target, String targetText,
	                     int nbComments, Long teamId, Picture picture, String message, Long eventId, User user,
	                     Date expiry, String eventIdTap, int likeCount, boolean hasLiked, boolean isMembersOnly) {
		super();

		this.id = id;
		this.comments = comments;
		this.commentsEnabled = commentsEnabled;
		this.datetime = datetime;
		this.target = target;
		this.targetText = targetText;
		this.nbComments = nbComments;
		this.teamId = teamId;
		this.picture = picture;
		this.message = message;
		this.eventId = eventId;
		this.user = user;
		this.expiry = expiry;
		this.eventIdTap = eventIdTap;
		this.likeCount = likeCount;
		this.hasLiked = hasLiked;
		this.isMembersOnly = isMembersOnly;
	}

	@Override
	public ApiModel decodeJSON(JSONObject object) throws JSONException {
		// Parsing is left to SponsoredPostParser, and the object it returns is the result. This
		// instance's own fields are not changed here.
		return SponsoredPostParser.parseSponsoredPost(object);
	}

	@Override
	public boolean equals(ApiModel model) {
		boolean result = false;

		// Identity is by id alone. Another SponsoredPost with the same id counts as equal whatever
		// its other fields hold, while any other ApiModel subtype gives false even if its id
		// matches. getId returns a primitive long, so == compares values.
		if (model instanceof SponsoredPost) {
			result = (model.getId() == this.getId());
		}

		return result;
	}

	@Override
	public String getApiEndpoint() {
		// Fixed path segment for this model's API calls; the trailing slash is part of the value.
		return "sponsoredposts/";
	}

	@Override
	public int getCommentCount() {
		return nbComments;
	}

	@Override
	public List<Comment> getComments() {
		return comments;
	}

	public Boolean getCommentsEnabled() {
		return commentsEnabled;
	}

	public Date getDatetime() {
		return datetime;
	}

	public Long getEventId() {
		return eventId;
	}

	public String getEventIdTap() {
		return eventIdTap;
	}

	public Date getExpiry() {
		return expiry;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public int getLikeCount() {
		return likeCount;
	}

	public String getMessage() {
		return message;
	}

	public Picture getPicture() {
		return picture;
	}

	public String getTarget() {
		return target;
	}

	public String getTargetText() {
		return targetText;
	}

	public Long getTeamId() {
		return teamId;
	}

	public User getUser() {
		return user;
	}

	@Override
	public boolean isHasLiked() {
		return hasLiked;
	}

	public boolean isMembersOnly() {
		return isMembersOnly;
	}

	@Override
	public void setCommentCount(int commentCount) {
		this.nbComments = commentCount;
	}

	@Override
	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public void setCommentsEnabled(Boolean commentsEnabled) {
		this.commentsEnabled = commentsEnabled;
	}

	public void setDatetime(Date datetime) {
		this.datetime = datetime;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public void setExpiry(Date expiry) {
		this.expiry = expiry;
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

	public void setMembersOnly(boolean membersOnly) {
		isMembersOnly = membersOnly;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPicture(Picture picture) {
		this.picture = picture;
	}

	public void setTargetText(String targetText) {
		this.targetText = targetText;
	}

	public void setTeamId(Long teamId) {
		this.teamId = teamId;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public boolean supportsComments() {
		// Sponsored posts always report comment support; commentsEnabled is not consulted here.
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		// Comments go out as a typed list, and the Parcel constructor reads them back with
		// Comment.CREATOR into a fresh list.
		dest.writeTypedList(this.comments);
		// Each boolean is sent as one byte, 1 or 0.
		dest.writeByte((byte) (this.commentsEnabled ? 1 : 0));
		dest.writeString(DateUtils.formatUtcDateTime(this.datetime));
		dest.writeString(this.target);
		dest.writeString(this.targetText);
		dest.writeInt(this.nbComments);
		dest.writeLong(this.teamId);
		// writeParcelable records the nested object's class, which is why the reader passes the
		// Picture and User class loaders to rebuild it.
		dest.writeParcelable(this.picture, flags);
		dest.writeString(this.message);
		dest.writeLong(this.eventId);
		dest.writeParcelable(this.user, flags);
		dest.writeString(DateUtils.formatUtcDateTime(this.expiry));
		dest.writeString(this.eventIdTap);
		dest.writeInt(this.likeCount);
		dest.writeByte((byte) (this.hasLiked ? 1 : 0));
		dest.writeByte((byte) (this.isMembersOnly ? 1 : 0));
	}

	public SponsoredPost(SponsoredPost post) {
		super();
	}

	public SponsoredPost(Parcel in) {
		this.id = in.readLong();
		// readTypedList fills an existing list rather than returning one, so an empty ArrayList is
		// created first.
		this.comments = new ArrayList<Comment>();
		in.readTypedList(this.comments, Comment.CREATOR);
		// This flag is compared with 1, while the later flags are tested for nonzero. For the 0 or
		// 1 bytes that writeToParcel produces, the two tests agree.
		this.commentsEnabled = in.readByte() == 1;
		// Deal with dates
		String dateString = in.readString();

		try {
			this.datetime = DateUtils.parseUtcDateTime(dateString);
		}
		catch (ParseException e) {
			// Logging and substituting the epoch keeps a bad date from aborting the whole read.
			// The string has already been consumed, so the remaining fields still line up.
			Log.e(LOG_TAG, "Couldn't parse date: " + dateString);
			this.datetime = new Date(0);
		}
		this.target = in.readString();
		this.targetText = in.readString();
		this.nbComments = in.readInt();
		this.teamId = in.readLong();
		this.picture = in.readParcelable(Picture.class.getClassLoader());
		this.message = in.readString();
		this.eventId = in.readLong();
		this.user = in.readParcelable(User.class.getClassLoader());

		// The expiry string comes right after user, matching its thirteenth slot in writeToParcel.
		// It gets the same epoch fallback as datetime.
		dateString = in.readString();

		try {
			this.expiry = DateUtils.parseUtcDateTime(dateString);
		}
		catch (ParseException e) {
			Log.e(LOG_TAG, "Couldn't parse date: " + dateString);
			this.expiry = new Date(0);
		}
		this.eventIdTap = in.readString();
		this.likeCount = in.readInt();
		this.hasLiked = in.readByte() != 0;
		this.isMembersOnly = in.readByte() != 0;
	}

	public static final Parcelable.Creator<SponsoredPost> CREATOR = new Parcelable.Creator<SponsoredPost>() {
		@Override
		public SponsoredPost createFromParcel(Parcel source) {return new SponsoredPost(source);}

		@Override
		public SponsoredPost[] newArray(int size) {return new SponsoredPost[size];}
	};
}
