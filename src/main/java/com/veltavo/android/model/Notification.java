/*
 * Represents one notification shown to the user: a type string, a message, the sending user, a
 * target id, a timestamp, a read flag, an optional NotificationExtra carrying a related object,
 * and a deep link. Instances come from setters, the all-field constructor, a copy constructor that
 * duplicates the nested user and extra, or a Parcel written by writeToParcel in the same field
 * order. The deep link has no setter and is only filled through the constructors.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import com.veltavo.android.util.DateUtils;

public class Notification implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TAG = Notification.class.getSimpleName();

	/**
	 * Known values for the type field; type itself is a plain String, so setType accepts any
	 * value, not just these.
	 */
	public static final String TYPE_DEEP_LINK = "deep_link";
	public static final String TYPE_EVENT_PROMOTION = "event_promotion";
	public static final String TYPE_FOLLOW = "follow";
	public static final String TYPE_FRIEND_REQUEST = "friend_request";
	public static final String TYPE_FRIEND_REQUEST_APPROVED = "friend_request_approved";
	public static final String TYPE_FRIEND_JOIN_GAME = "friend_join_game";
	public static final String TYPE_FRIEND_ATTEND_GAME = "friend_attend_game";
	public static final String TYPE_AUCTION = "auction";
    public static final String TYPE_ESKS_CONNECT_STARTED = "esks_connect_started";
	public static final String TYPE_FACEBOOK_FRIEND_SIGNUP = "facebook_friend_signup";
	public static final String TYPE_GAME_START = "game_start";
	public static final String TYPE_GAME_END = "game_end";
	public static final String TYPE_NEWS = "news";
	public static final String TYPE_VIDEO = "new_video";
	public static final String TYPE_POST_COMMENT = "post_comment";
	public static final String TYPE_SCORING_PLAY = "scoring_play";
	public static final String TYPE_PROMOTION = "promotion";
	public static final String TYPE_PREDICTION_WON = "prediction_won";
	public static final String TYPE_PREDICTION_POINTS = "prediction_points";
	public static final String TYPE_SPONSORED_POST = "sponsored_post";
	public static final String TYPE_TRACK = "track";
	public static final String TYPE_MARKETPLACE_ITEM = "marketplace_item";
	public static final String TYPE_EXPO_EXHIBITOR = "expo_exhibitor";

	private long id;
	private long targetId;
	private Date datetime;
	private User fromUser;
	private String message;
	private String type;
    private boolean read;
	/**
	 * Holds the payload tied to this notification; it may be null, and the copy constructor checks
	 * for that.
	 */
	private NotificationExtra extra;
	private String deepLink;

	public Notification() {
	}

	public Date getDatetime() {
		return datetime;
	}

	public String getDeepLink() {
		return deepLink;
	}

	public NotificationExtra getExtra() {
		return extra;
	}

	public User getFromUser() {
		return fromUser;
	}

	public long getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public long getTargetId() {
		return targetId;
	}

	public String getType() {
		return type;
	}

    public boolean isRead() {
        return read;
    }

	public void setDatetime(Date datetime) {
		this.datetime = datetime;
	}

	public void setFromUser(User fromUser) {
		this.fromUser = fromUser;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNotificationExtra(NotificationExtra extra) {
		this.extra = extra;
	}

    public void setRead(boolean read) {
        this.read = read;
    }

	public void setTargetId(long targetId) {
		this.targetId = targetId;
	}

	public void setType(String type) {
		this.type = type;
	}

	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeLong(targetId);
		// The timestamp is sent as a UTC string from DateUtils; the Parcel constructor parses it
		// back.
		out.writeString(DateUtils.formatUtcDateTime(datetime));
		out.writeParcelable(fromUser, flags);
		out.writeString(message);
		out.writeString(type);
        // The read flag becomes a byte 1 or 0; the reader maps only a byte equal to 1 back to
        // true.
        out.writeByte((byte) (this.read ? 1 : 0));
		out.writeParcelable(extra, flags);
		out.writeString(deepLink);
	}

	public static final Parcelable.Creator<Notification> CREATOR =
		new Parcelable.Creator<Notification>() {
			public Notification createFromParcel(Parcel in) {
				return new Notification(in);
			}

			public Notification[] newArray(int size) {
				return new Notification[size];
			}
	};

	public Notification(long id, long targetId, Date datetime, User fromUser,
			String message, String type, boolean read, NotificationExtra extra,
			String deepLink) {
		this.id = id;
		this.targetId = targetId;
		this.datetime = datetime;
		this.fromUser = fromUser;
		this.message = message;
		this.type = type;
        this.read = read;
		this.extra = extra;
		this.deepLink = deepLink;
	}

	public Notification(Notification source) {
		this.id =  source.id;
		this.targetId = source.targetId;
		// Copies the Date into a new instance so the two notifications don't share a mutable
		// timestamp; source.datetime must be non-null here or getTime throws.
		this.datetime = new Date(source.datetime.getTime());
		// The sender and the extra are deep-copied through their own copy constructors when
		// present; a null in the source stays null.
		this.fromUser = source.fromUser != null ? new User(source.fromUser) :
				null;
		this.message = source.message;
		this.type = source.type;
        this.read = source.read;
		this.extra = source.extra != null ? new NotificationExtra(source.extra) : null;
		this.deepLink = source.deepLink;
	}

	public Notification(Parcel in) {
		id = in.readLong();
		targetId = in.readLong();
		String dateString = in.readString();
		try {
			datetime = DateUtils.parseUtcDateTime(dateString);
		} catch (ParseException e) {
			// A timestamp that fails to parse is logged and replaced with the epoch, Date(0), so
			// the rest of the parcel still gets read.
			Log.e(TAG, "Couldn't parse date: " + dateString);
			datetime = new Date(0);
		}
		// Nested parcelables are read with their own class's loader, in the order writeToParcel
		// wrote them.
		fromUser = in.readParcelable(User.class.getClassLoader());
		message = in.readString();
		type = in.readString();
        read = in.readByte() == 1;
		extra = in.readParcelable(NotificationExtra.class.getClassLoader());
		deepLink = in.readString();
	}
}
