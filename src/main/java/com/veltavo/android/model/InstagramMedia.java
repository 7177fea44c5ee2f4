/*
 * Models one Instagram post: author, caption, timestamp, link, type, image renditions, optional
 * video, like and comment counts, and a list of comment string pairs. It plugs into ApiModel by
 * reporting its id, comparing by id and handing JSON decoding to InstagramMediaDecoder, and it can
 * cross Android component boundaries as a Parcelable. writeToParcel and the Parcel constructor
 * form a pair that must list fields in the same order, turning the Date into a UTC string and the
 * comment pairs into two-element string arrays on the way out, and back again on the way in.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that represents Instagram media.
 */
@SuppressWarnings("serial")
public class InstagramMedia extends ApiModel implements Parcelable, Serializable {
    public final static String TAG = InstagramMedia.class.getSimpleName();
	/**
	 * Numeric id returned by getId and so used by equals; instagramId is a separate string
	 * identifier.
	 */
	private long id;
    private String instagramId;
	private String username;
	private String fullName;
	private String captionText;	
	private Date datetime;
	private String link;
	private String type;
    private List<InstagramImage> images;
    private String videoUrl;
    private int videoWidth;
    private int videoHeight;
    private int numLikes;
    private int numComments;
    /**
     * Starts empty so writeToParcel can iterate it even when only the main constructor was used,
     * since that constructor does not set it.
     */
    private List<Pair<String, String>> instagramComments = new ArrayList<Pair<String, String>>();

    public InstagramMedia(long id, String instagramId, String username, String fullName, String captionText, Date datetime, String link, String type, List<InstagramImage> images, String videoUrl, int videoWidth, int videoHeight, int numLikes, int numComments) {
        this.id = id;
        this.instagramId = instagramId;
        this.username = username;
        this.fullName = fullName;
        this.captionText = captionText;
        this.datetime = datetime;
        this.link = link;
        this.type = type;
        this.images = images;
        this.videoUrl = videoUrl;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.numLikes = numLikes;
        this.numComments = numComments;
    }

    public String getCaptionText() {
		return captionText;
	}

	public Date getDatetime() {
		return datetime;
	}

	public String getFullName() {
		return fullName;
	}

	@Override
	public long getId() {
		return id;
	}

    public List<InstagramImage> getImages() {
        return images;
    }

    public List<Pair<String, String>> getInstagramComments() {
        return instagramComments;
    }

    public String getInstagramId() {
        return instagramId;
    }

    public String getLink() {
		return link;
	}

	public int getNumComments() {
		return numComments;
	}

	public int getNumLikes() {
		return numLikes;
	}

	public String getType() {
		return type;
	}

	public String getUsername() {
		return username;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public int getVideoWidth() {
		return videoWidth;
	}


    public void setCaptionText(String captionText) {
		this.captionText = captionText;
	}

	public void setDatetime(Date datetime) {
		this.datetime = datetime;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setId(long id) {
		this.id = id;
	}

    public void setInstagramComments(List<Pair<String, String>> instagramComments) {
        this.instagramComments = instagramComments;
    }

    public void setInstagramId(String instagramId) {
        this.instagramId = instagramId;
    }

    public void setLink(String link) {
		this.link = link;
	}

	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}

	public void setNumLikes(int numLikes) {
		this.numLikes = numLikes;
	}


	public void setType(String type) {
		this.type = type;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	/**
	 * The date is cloned so changing one copy's Date does not affect the other, but the images
	 * list is shared by reference and the comment pairs are not copied, leaving this copy with the
	 * initial empty list. The source's datetime must be non-null.
	 */
	public InstagramMedia(InstagramMedia media) {
        this.id = media.id;
        this.instagramId = media.instagramId;
		this.username = media.username;
		this.fullName = media.fullName;
		this.captionText = media.captionText;	
		this.datetime = new Date(media.datetime.getTime());
		this.link = media.link;
		this.type = media.type;
		this.images = media.images;
		this.videoUrl = media.videoUrl;
		this.videoWidth = media.videoWidth;
		this.videoHeight = media.videoHeight;
        this.numLikes = media.numLikes;
        this.numComments = media.numComments;
	}

	@Override
	public ApiModel decodeJSON(JSONObject json) throws JSONException {
		// The decoded model comes from InstagramMediaDecoder; none of this instance's fields are
		// used.
		return InstagramMediaDecoder.decode(json);
	}

	@Override
	public boolean equals(ApiModel other) {
		// Two media are equal when the other is also an InstagramMedia with the same numeric id;
		// every other field, including instagramId, is ignored.
		return (other instanceof InstagramMedia) && (other.getId() == this.getId());
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(instagramId);
        dest.writeString(username);
        dest.writeString(fullName);
        dest.writeString(captionText);

        // The date travels as a UTC string, and the reading constructor parses the same format
        // back with DateUtils.
        String dateString = DateUtils.formatUtcDateTime(datetime);
        dest.writeString(dateString);
        dest.writeString(link);
        dest.writeString(type);
        // Each InstagramImage is written through its own Parcelable writer and read back with that
        // class's loader.
        dest.writeList(images);
        dest.writeString(videoUrl);
        dest.writeInt(videoWidth);
        dest.writeInt(videoHeight);
        dest.writeInt(numLikes);
        dest.writeInt(numComments);

        // Each Pair is flattened to a two-element array so writeList can store it; a pair ("a",
        // "b") becomes {"a", "b"}.
        List<String[]> instagramCommentStrings = new ArrayList<String[]>();
        for (Pair<String,String> comment : instagramComments) {
            instagramCommentStrings.add(new String[] {comment.first, comment.second});
        }
        dest.writeList(instagramCommentStrings);
    }

    protected InstagramMedia(Parcel in) {
        id = in.readLong();
        instagramId = in.readString();
        username = in.readString();
        fullName = in.readString();
        captionText = in.readString();

        // A date string that fails to parse does not abort unparcelling: the error is logged and
        // datetime falls back to the epoch, Date(0).
        String dateString = in.readString();
        try {
            datetime = DateUtils.parseUtcDateTime(dateString);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + dateString);
            datetime = new Date(0);
        }
        link = in.readString();
        type = in.readString();

        // Created fresh here so the result is a new ArrayList filled by readList, not the writer's
        // list.
        images = new ArrayList<InstagramImage>();
        in.readList(images, InstagramImage.class.getClassLoader());

        videoUrl = in.readString();
        videoWidth = in.readInt();
        videoHeight = in.readInt();
        numLikes = in.readInt();
        numComments = in.readInt();

        instagramComments = new ArrayList<Pair<String, String>>();
        List<String[]> instagramCommentStrings = new ArrayList<String[]>();
        in.readList(instagramCommentStrings, String[].class.getClassLoader());
        // Rebuilds each pair from index 0 and 1 of the stored array, keeping the comments in their
        // written order.
        for (int i = 0; i < instagramCommentStrings.size(); i++) {
            instagramComments.add(new Pair(instagramCommentStrings.get(i)[0], instagramCommentStrings.get(i)[1]));
        }
    }

    /**
     * Android uses this to rebuild media from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<InstagramMedia> CREATOR = new Parcelable.Creator<InstagramMedia>() {
        @Override
        public InstagramMedia createFromParcel(Parcel source) {
            return new InstagramMedia(source);
        }

        @Override
        public InstagramMedia[] newArray(int size) {
            return new InstagramMedia[size];
        }
    };

}
