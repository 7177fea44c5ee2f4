/*
 * Holds one tweet shown in the app: author name and username, text, profile image, timestamp,
 * entity data, like and retweet counts and GIF or video flags, plus a Twitter SDK object and
 * comment pairs set later through setters. Parcelable support writes and reads the fields in one
 * fixed order, with the date carried as a UTC string through DateUtils. JSON decoding is handed to
 * TweetDecoder, and equality goes by id alone. The copy constructor builds new Image, Date,
 * Entities and ExtendedEntities objects, but the copy shares the SDK object and the comment list
 * with its source.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.veltavo.android.model.twitter.Entities;
import com.veltavo.android.model.twitter.ExtendedEntities;
import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Tweet extends ApiModel implements Parcelable, Serializable {
    private static final long serialVersionUID = -1834913001605167744L;

    private static final String TAG = Tweet.class.getSimpleName();

    private long id;
    private String username;
    private String name;
    private String text;
    private Image profileImage;
    private Date datetime;
    private Entities entities;
    private List<ExtendedEntities> extendedEntities;
    private long numLikes;
    private long numRetweets;

    /**
     * The setters keep these two flags from both being true: setIsGif(true) clears isVideo and
     * setIsVideo(true) clears isGif, while passing false leaves the other flag as it was.
     */
    private boolean isVideo = false;
    private boolean isGif = false;

    /**
     * Only setTwitterTweet and the copy constructor give this a value, and writeToParcel does not
     * write it, so a Tweet rebuilt from a Parcel has it null.
     */
    private com.twitter.sdk.android.core.models.o twitterTweet = null;
    private boolean loadedFromTwitter = false;
    /**
     * Each pair goes into the Parcel as a two-element String array, first then second, and is
     * rebuilt in that order when read.
     */
    private List<Pair<String, String>> twitterComments = new ArrayList<>();

    public Tweet(long id, String username, String name, String text, Image profileImage,
                 Date datetime, Entities entities, List<ExtendedEntities> extendedEntities,
                 long numLikes, long numRetweets) {
        this.id = id;
        this.username = username;
        this.name = name;
        this.text = text;
        this.profileImage = profileImage;
        this.datetime = datetime;
        this.entities = entities;
        this.extendedEntities = extendedEntities;
        this.numLikes = numLikes;
        this.numRetweets = numRetweets;
    }

    @Override
    public ApiModel decodeJSON(JSONObject data) throws JSONException {
        // Uses none of this instance's fields; the result comes entirely from TweetDecoder working
        // on the given JSON.
        return TweetDecoder.decode(data);
    }

    @Override
    public boolean equals(ApiModel that) {
        // Two tweets with the same id are equal even if their text or counts differ; a non-Tweet
        // or null argument gives false because instanceof fails.
        return that instanceof Tweet && that.getId() == this.getId();
    }

    @Override
    public String getApiEndpoint() {
        // Every call throws, so nothing can build a request URL from a Tweet.
        throw new UnsupportedOperationException("Tweet does not have an endpoint");
    }

    public Date getDatetime() {
        return datetime;
    }

    public Entities getEntities() {
        return entities;
    }

    public List<ExtendedEntities> getExtendedEntities() {
        return extendedEntities;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getNumLikes() {
        return numLikes;
    }

    public long getNumRetweets() {
        return numRetweets;
    }

    public String getText() {
        return text;
    }

    public List<Pair<String, String>> getTwitterComments() {
        return twitterComments;
    }

    public com.twitter.sdk.android.core.models.o getTwitterTweet() {
        return twitterTweet;
    }

    public String getUsername() {
        return username;
    }

    public boolean isGif() {
        return isGif;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsGif(boolean isGif) {
        this.isGif = isGif;
        if (isGif) {
            isVideo = false;
        }
    }

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
        if (isVideo) {
            isGif = false;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumLikes(long numLikes) {
        this.numLikes = numLikes;
    }

    public void setNumRetweets(long numRetweets) {
        this.numRetweets = numRetweets;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTwitterComments(List<Pair<String, String>> twitterComments) {
        this.twitterComments = twitterComments;
    }

    public void setTwitterTweet(com.twitter.sdk.android.core.models.o twitterTweet) {
        this.twitterTweet = twitterTweet;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    // Parcelable communication

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Tweet> CREATOR
            = new Parcelable.Creator<Tweet>() {
        public Tweet createFromParcel(Parcel in) {
            return new Tweet(in);
        }

        public Tweet[] newArray(int size) {
            return new Tweet[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Tweet(Parcel) reads fields back in exactly this order, so adding or moving a write here
        // without the same change there shifts every later read.
        out.writeLong(id);
        out.writeString(username);
        out.writeString(name);
        out.writeString(text);
        out.writeParcelable(profileImage, flags);
        out.writeString(DateUtils.formatUtcDateTime(datetime));
        out.writeParcelable(entities, flags);
        out.writeTypedList(extendedEntities);
        out.writeLong(numLikes);
        out.writeLong(numRetweets);
        // Booleans go as single bytes, 1 for true and 0 for false.
        out.writeByte((byte) (isGif ? 1 : 0));
        out.writeByte((byte) (isVideo ? 1 : 0));

        // android.util.Pair is not Parcelable, so each comment is turned into a String array
        // {first, second}, and the list of arrays is written with writeList.
        ArrayList<String[]> commentList = new ArrayList<>();
        for (Pair<String, String> comment : twitterComments) {
            commentList.add(new String[]{comment.first, comment.second});
        }
        out.writeList(commentList);
    }

    public Tweet(Tweet other) {
        // A null source gives a Tweet with default values: zero id and counts, null strings, both
        // flags false and an empty comment list from the field initializer.
        if (other != null) {
            id = other.id;
            username = other.username;
            name = other.name;
            text = other.text;
            // The copy gets new Image and Entities objects instead of the source's references, or
            // null where the source had null.
            profileImage = other.profileImage != null ? new Image(other.profileImage) : null;
            // Requires other.datetime to be non-null; the Date is rebuilt from its millisecond
            // value, so changing one tweet's Date does not change the other's.
            datetime = new Date(other.datetime.getTime());
            entities = other.entities != null ? new Entities(other.entities) : null;

            // A null list in the source leaves extendedEntities null in the copy, not empty.
            if (other.extendedEntities != null) {
                extendedEntities = new ArrayList<>();

                for (ExtendedEntities anotherEntity : other.extendedEntities) {
                    extendedEntities.add(new ExtendedEntities(anotherEntity));
                }
            }

            numLikes = other.numLikes;
            numRetweets = other.numRetweets;
            isGif = other.isGif;
            isVideo = other.isVideo;
            // These two are assigned by reference: a comment added to the list through either
            // tweet shows up in both.
            twitterTweet = other.twitterTweet;
            twitterComments = other.twitterComments;
        }
    }

    public Tweet(Parcel in) {
        id = in.readLong();
        username = in.readString();
        name = in.readString();
        text = in.readString();
        // Image's class loader is passed so the Parcel can find the Image class when rebuilding
        // it.
        profileImage = in.readParcelable(Image.class.getClassLoader());

        String dateStr = in.readString();

        try {
            datetime = DateUtils.parseUtcDateTime(dateStr);
        } catch (ParseException parseError) {
            Log.e(TAG, "Couldn't parse date: " + dateStr);
            // A date string that fails to parse becomes epoch zero instead of ending the whole
            // read with an exception.
            datetime = new Date(0);
        }

        entities = in.readParcelable(Entities.class.getClassLoader());
        // The list is created here before readTypedList fills it using the ExtendedEntities
        // creator.
        extendedEntities = new ArrayList<>();
        in.readTypedList(extendedEntities, ExtendedEntities.CREATOR);
        numLikes = in.readLong();
        numRetweets = in.readLong();
        // Read in the same isGif-then-isVideo order that writeToParcel uses.
        isGif = in.readByte() != 0;
        isVideo = in.readByte() != 0;
        twitterComments = new ArrayList<>();

        ArrayList<String[]> commentList = new ArrayList<>();
        // Each entry is the two-element array built in writeToParcel; below, index 0 becomes
        // Pair.first and index 1 becomes Pair.second.
        in.readList(commentList, String[].class.getClassLoader());

        for (int i = 0; i < commentList.size(); i++) {
            twitterComments.add(new Pair<>(commentList.get(i)[0], commentList.get(i)[1]));
        }
    }
}
