/*
 * Represents one timeline entry whose type string decides which of its payload fields holds the
 * content, such as a tweet, memory, scoring play, video, sponsored post, news, prediction, media
 * post or track. getItem and setItem route through that type to read or store the payload as a
 * plain ApiModel. The constructors also link a scoring play to the home or away team of the
 * event's game. Items travel as Parcels, with the date sent as a UTC string through DateUtils, and
 * also support Java serialization, where the view fields are transient. Equality normally follows
 * the id, but pending memory media can override it.
 */
package com.veltavo.android.model;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.holders.TimelineItemViewHolder;
import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class TimelineItem implements Parcelable, Serializable {
    // Possible values for the 'type' variable
    public static final String TYPE_HOME_TEAM_TWEET = "home_team_tweet";
    public static final String TYPE_AWAY_TEAM_TWEET = "away_team_tweet";
    public static final String TYPE_MEMORY = "memory";
    /**
     * For scoring plays only this home value picks the home team; a scoring play stored under any
     * other type is linked to the away team.
     */
    public static final String TYPE_HOME_SCORING_PLAY = "home_scoring_play";
    public static final String TYPE_AWAY_SCORING_PLAY = "away_scoring_play";
    public static final String TYPE_HOME_TEAM_VIDEO = "home_team_video";
    public static final String TYPE_AWAY_TEAM_VIDEO = "away_team_video";
    public static final String TYPE_SPONSORED_POST = "sponsored_post";
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_PREDICTION = "prediction";
    public static final String TYPE_HOME_TEAM_INSTAGRAM = "home_team_instagram";
    public static final String TYPE_AWAY_TEAM_INSTAGRAM = "away_team_instagram";
    public static final String TYPE_TRACK = "track";


    /**
     * Identity used by hashCode and, in most cases, by equals.
     */
    private long id;
    private String type;
    private Tweet tweet;
    private Memory memory;
    private ScoringPlay scoringPlay;
    /**
     * Must be present, with a game, whenever a scoring play is set, because every constructor
     * reads the game from it to pick the scoring team.
     */
    private Event event;
    private Date datetime;
    private Video video;
    private SponsoredPost sponsored;
    private News news;
    private Prediction prediction;
    private InstagramMedia instagram;
    private Track track;

    // Views and UI state
    private transient Rect mCurrentViewRect = new Rect();
    /**
     * Like the view rectangle above, this is transient and never parcelled, so it is null after
     * deserialization or unparcelling and plays no part in equals or hashCode.
     */
    private transient TimelineItemViewHolder viewHolder;

    /**
     * Fixed serialization version; changing it breaks loading of data serialized under the old
     * value.
     */
    private static final long serialVersionUID = -1901314970616874434L;
    private static final String TAG = TimelineItem.class.getSimpleName();

    /**
     * Constructor.
     *
     * @param obj, a timelineItem object.
     */
    public TimelineItem(TimelineItem obj) {
        // A null source leaves every field at its default: id 0, null type, date and payloads.
        if (obj != null) {
            this.id = obj.id;
            // Each non-null payload is replaced by a new instance from its copy constructor, so
            // the copy does not hold the source's payload objects.
            this.tweet = obj.tweet != null ? new Tweet(obj.tweet) : null;
            this.memory = obj.memory != null ? new Memory(obj.memory) : null;
            this.scoringPlay = obj.scoringPlay != null ? new ScoringPlay(obj.scoringPlay) : null;
            this.event = obj.event != null ? new Event(obj.event) : null;
            this.type = obj.type;
            // The date goes into a new Date because Date is mutable, and a shared instance would
            // let a change on one item show on the other.
            this.datetime = new Date(obj.datetime.getTime());
            this.video = obj.video != null ? new Video(obj.video) : null;
            this.sponsored = obj.sponsored != null ? new SponsoredPost(obj.sponsored) : null;
            this.news = obj.news != null ? new News(obj.news) : null;
            this.prediction = obj.prediction != null ? new Prediction(obj.prediction) : null;
            this.instagram = obj.instagram != null ? new InstagramMedia(obj.instagram) : null;
            this.track = obj.track != null ? new Track(obj.track) : null;

            // Re-links the copied scoring play to a team from the copied event's game. The type is
            // compared ignoring case, so "HOME_SCORING_PLAY" still picks the home team, while any
            // other type picks the away team.
            if (scoringPlay != null) {
                if (type.equalsIgnoreCase(TYPE_HOME_SCORING_PLAY)) {
                    scoringPlay.setTeam(event.getGame().getHomeTeam());
                } else {
                    scoringPlay.setTeam(event.getGame().getAwayTeam());
                }
            }
        }
    }


    /**
     * Constructor for parcelable
     *
     * @param in
     */
    public TimelineItem(Parcel in) {
        // Reads follow the write order of writeToParcel exactly; each readParcelable consumes what
        // the matching writeParcelable wrote, null included.
        this.id = in.readLong();
        this.type = in.readString();
        this.tweet = in.readParcelable(Tweet.class.getClassLoader());
        this.memory = in.readParcelable(Memory.class.getClassLoader());
        this.scoringPlay = in.readParcelable(ScoringPlay.class.getClassLoader());
        this.event = in.readParcelable(Event.class.getClassLoader());
        // The date arrives as a UTC string; if parsing fails the error is logged and the item
        // falls back to Date(0), the epoch, instead of failing to unparcel.
        String dateStr = in.readString();
        try {
            this.datetime = DateUtils.parseUtcDateTime(dateStr);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + dateStr);
            this.datetime = new Date(0);
        }

        // Team linking sits here because it needs event, which has just been read; it reads
        // nothing from the Parcel, so the later reads keep their order.
        if (scoringPlay != null) {
            if (type.equalsIgnoreCase(TYPE_HOME_SCORING_PLAY)) {
                scoringPlay.setTeam(event.getGame().getHomeTeam());
            } else {
                scoringPlay.setTeam(event.getGame().getAwayTeam());
            }
        }
        this.video = in.readParcelable(Video.class.getClassLoader());
        this.sponsored = in.readParcelable(SponsoredPost.class.getClassLoader());
        this.news = in.readParcelable(News.class.getClassLoader());
        this.prediction = in.readParcelable(Prediction.class.getClassLoader());
        this.instagram = in.readParcelable(InstagramMedia.class.getClassLoader());
        this.track = in.readParcelable(Track.class.getClassLoader());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance is never equal to a TimelineItem.
        if (!(TimelineItem.class == obj.getClass()))
            return false;

        TimelineItem other = (TimelineItem) obj;
        // When both items hold a memory and at least one of them has a pending media list, the
        // memories' pending media alone decide equality. Two items with the same id are then
        // unequal if isPendingMediaEqual returns false.
        if ((memory != null) && (other.memory != null) && (this.memory.getPendingMediaList() != null || other.memory.getPendingMediaList() != null)) {
            return memory.isPendingMediaEqual(other.memory);
        }
        // Otherwise identity is the id alone, whatever the type or payload.
        return id == other.id;
    }

    public Date getDatetime() {
        return datetime;
    }

    public Event getEvent() {
        return event;
    }

    public long getId() {
        return id;
    }

    public InstagramMedia getInstagramMedia() {
        return instagram;
    }

    /**
     * Home and away variants share one payload field. A type outside the TYPE_ constants throws
     * RuntimeException, and a null type throws NullPointerException from the string switch.
     */
    public ApiModel getItem() {
        switch (type) {
            case TYPE_HOME_TEAM_TWEET:
            case TYPE_AWAY_TEAM_TWEET:
                return getTweet();
            case TYPE_MEMORY:
                return getMemory();
            case TYPE_HOME_SCORING_PLAY:
            case TYPE_AWAY_SCORING_PLAY:
                return getScoringPlay();
            case TYPE_HOME_TEAM_VIDEO:
            case TYPE_AWAY_TEAM_VIDEO:
                return getVideo();
            case TYPE_SPONSORED_POST:
                return getSponsored();
            case TYPE_NEWS:
                return getNews();
            case TYPE_PREDICTION:
                return getPrediction();
            case TYPE_HOME_TEAM_INSTAGRAM:
            case TYPE_AWAY_TEAM_INSTAGRAM:
                return getInstagramMedia();
            case TYPE_TRACK:
                return getTrack();
            default:
                throw new RuntimeException("Unknown timeline item type: " + type);
        }
    }

    public Memory getMemory() {
        return memory;
    }

    public News getNews() {
        return news;
    }

    public Prediction getPrediction() {
        return prediction;
    }

    public ScoringPlay getScoringPlay() {
        return scoringPlay;
    }

    public SponsoredPost getSponsored() {
        return sponsored;
    }

    public Track getTrack() {
        return track;
    }

    public Tweet getTweet() {
        return tweet;
    }

    public String getType() {
        return type;
    }

    public Video getVideo() {
        return video;
    }

    public TimelineItemViewHolder getViewHolder() {
        return viewHolder;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves, as Long.hashCode
        // does; for id 5 this gives 31 * 1 + 5 = 36.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInstagramMedia(InstagramMedia instagram) {
        this.instagram = instagram;
    }

    /**
     * Stores obj in the field chosen by the current type, so setType must come first. An object of
     * the wrong class throws ClassCastException. Unlike the constructors, this does not link a
     * scoring play to a team.
     */
    public void setItem(ApiModel obj) {
        switch (type) {
            case TYPE_HOME_TEAM_TWEET:
            case TYPE_AWAY_TEAM_TWEET:
                setTweet((Tweet) obj);
                break;
            case TYPE_MEMORY:
                setMemory((Memory) obj);
                break;
            case TYPE_HOME_SCORING_PLAY:
            case TYPE_AWAY_SCORING_PLAY:
                setScoringPlay((ScoringPlay) obj);
                break;
            case TYPE_HOME_TEAM_VIDEO:
            case TYPE_AWAY_TEAM_VIDEO:
                setVideo((Video) obj);
                break;
            case TYPE_SPONSORED_POST:
                setSponsored((SponsoredPost) obj);
                break;
            case TYPE_NEWS:
                setNews((News) obj);
                break;
            case TYPE_PREDICTION:
                setPrediction((Prediction) obj);
                break;
            case TYPE_HOME_TEAM_INSTAGRAM:
            case TYPE_AWAY_TEAM_INSTAGRAM:
                setInstagramMedia((InstagramMedia) obj);
                break;
            case TYPE_TRACK:
                setTrack((Track) obj);
                break;
            default:
                throw new RuntimeException("Unknown timeline item type: " + type);
        }
    }

    public void setMemory(Memory memory) {
        this.memory = memory;
    }

    public void setNews(News news) {
        this.news = news;
    }

    public void setPrediction(Prediction prediction) {
        this.prediction = prediction;
    }

    public void setScoringPlay(ScoringPlay scoringPlay) {
        this.scoringPlay = scoringPlay;
    }

    public void setSponsored(SponsoredPost sponsored) {
        this.sponsored = sponsored;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public void setTweet(Tweet tweet) {
        this.tweet = tweet;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public void setViewHolder(TimelineItemViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    /**
     * Parcelable creator
     */
    public static final Parcelable.Creator<TimelineItem> CREATOR = new Creator<TimelineItem>() {

        @Override
        public TimelineItem createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which expects the layout written by
            // writeToParcel.
            return new TimelineItem(source);
        }

        @Override
        public TimelineItem[] newArray(int size) {
            // Used by the framework for TimelineItem arrays; the slots start out null.
            return new TimelineItem[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire layout and must match the Parcel constructor read for read.
        dest.writeLong(id);
        dest.writeString(type);
        dest.writeParcelable(tweet, flags);
        dest.writeParcelable(memory, flags);
        dest.writeParcelable(scoringPlay, flags);
        dest.writeParcelable(event, flags);
        // Sends the date as a UTC string through DateUtils, which the Parcel constructor parses
        // back.
        dest.writeString(DateUtils.formatUtcDateTime(datetime));
        dest.writeParcelable(video, flags);
        dest.writeParcelable(sponsored, flags);
        dest.writeParcelable(news, flags);
        dest.writeParcelable(prediction, flags);
        dest.writeParcelable(instagram, flags);
        dest.writeParcelable(track, flags);
    }

    /**
     * Stores the given references without copying, then links a non-null scoring play to the home
     * or away team of the event's game in the same way as the other constructors.
     */
    public TimelineItem(long id, String type, Tweet tweet, Memory memory,
                        ScoringPlay scoringPlay, Date datetime, Event event, Video video,
                        SponsoredPost sponsored, News news, Prediction prediction, InstagramMedia instagram, Track track) {
        this.id = id;
        this.tweet = tweet;
        this.memory = memory;
        this.scoringPlay = scoringPlay;
        this.event = event;
        this.type = type;
        this.datetime = datetime;
        this.video = video;
        this.sponsored = sponsored;
        this.news = news;
        this.prediction = prediction;
        this.instagram = instagram;
        this.track = track;

        if (scoringPlay != null) {
            if (type.equalsIgnoreCase(TYPE_HOME_SCORING_PLAY)) {
                this.scoringPlay.setTeam(this.event.getGame().getHomeTeam());
            } else {
                this.scoringPlay.setTeam(this.event.getGame().getAwayTeam());
            }
        }
    }
}
