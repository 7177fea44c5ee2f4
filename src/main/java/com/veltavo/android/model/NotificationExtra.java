/*
 * Carries the objects a notification may point at: promotion, auction, event, video, sponsored
 * post, news, prediction, prediction prize, track, marketplace item and exhibitor, plus a game id.
 * Any of the object fields may be null. Instances come from setters, the all-field constructor, a
 * copy constructor, or a Parcel written by writeToParcel; the parcel holds eleven nested
 * parcelables followed by the game id, and the reader must follow the same order.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class NotificationExtra implements Parcelable, Serializable {

	private static final long serialVersionUID = 0L;

	private Promotion promotion;
	private Auction auction;
	private Event event;
	private Video video;
	private SponsoredPost sponsoredPost;
	private News news;
	private Prediction prediction;
	private PredictionPrize predictionPrize;
	/**
	 * track, marketplaceItem and exhibitor have getters but no setters, so they are only filled
	 * through the constructors or a parcel.
	 */
	private Track track;
	private MarketplaceItem marketplaceItem;
    private Exhibitor exhibitor;
	/**
	 * As a primitive long, gameId defaults to 0 when never set, unlike the object fields, which
	 * default to null.
	 */
	private long gameId;

	public NotificationExtra() {
	}

	public Auction getAuction() {
		return auction;
	}

	public Event getEvent() {
		return event;
	}

    public Exhibitor getExhibitor() {
        return exhibitor;
    }

	public long getGameId() {
		return gameId;
	}

	public MarketplaceItem getMarketplaceItem() {
		return marketplaceItem;
	}

	public News getNews() {
		return news;
	}

	public Prediction getPrediction() {
		return prediction;
	}

	public PredictionPrize getPredictionPrize() {
		return predictionPrize;
	}

	public Promotion getPromotion() {
		return promotion;
	}

	public SponsoredPost getSponsoredPost() {
		return sponsoredPost;
	}

	public Track getTrack() {
		return track;
	}

	public Video getVideo() {
		return video;
	}

	public void setAuction(Auction auction) {
		this.auction = auction;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public void setGameId(long gameId) {
		this.gameId = gameId;
	}

	public void setNews(News news) {
		this.news = news;
	}

	public void setPrediction(Prediction prediction) {
		this.prediction = prediction;
	}

	public void setPredictionPrize(PredictionPrize predictionPrize) {
		this.predictionPrize = predictionPrize;
	}

	public void setPromotion(Promotion promotion) {
		this.promotion = promotion;
	}

	public void setSponsoredPost(SponsoredPost sponsoredPost) {
		this.sponsoredPost = sponsoredPost;
	}

	public void setVideo(Video video) {
		this.video = video;
	}

	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeParcelable records each object's class name, or a null marker, so null fields
		// round-trip as null.
		out.writeParcelable(promotion, flags);
		out.writeParcelable(auction, flags);
		out.writeParcelable(event, flags);
		out.writeParcelable(video, flags);
		out.writeParcelable(sponsoredPost, flags);
		out.writeParcelable(news, flags);
		out.writeParcelable(prediction, flags);
		out.writeParcelable(predictionPrize, flags);
		out.writeParcelable(track, flags);
		out.writeParcelable(marketplaceItem, flags);
        out.writeParcelable(exhibitor, flags);
		// gameId is written after all nested parcelables, so the Parcel constructor must read it
		// last.
		out.writeLong(gameId);
	}

	/**
	 * Android calls this to rebuild an extra from a parcel, delegating to the Parcel constructor;
	 * Notification reaches it through readParcelable.
	 */
	public static final Parcelable.Creator<NotificationExtra> CREATOR =
			new Parcelable.Creator<NotificationExtra>() {
		public NotificationExtra createFromParcel(Parcel in) {
			return new NotificationExtra(in);
		}

		public NotificationExtra[] newArray(int size) {
			return new NotificationExtra[size];
		}
	};

	public NotificationExtra(Promotion promotion, Auction auction,
							 Event event,
							 Video video,
							 SponsoredPost sponsoredPost,
							 News news,
							 Prediction prediction,
							 PredictionPrize predictionPrize,
							 Track track,
							 MarketplaceItem marketplaceItem,
                             Exhibitor exhibitor,
							 long gameId) {
		// Fields are assigned in a different order from the parameters, but every parameter is
		// stored in its matching field.
		this.promotion = promotion;
		this.auction = auction;
		this.event = event;
		this.video = video;
		this.gameId = gameId;
		this.news = news;
		this.prediction = prediction;
		this.predictionPrize = predictionPrize;
		this.sponsoredPost = sponsoredPost;
		this.track = track;
		this.marketplaceItem = marketplaceItem;
        this.exhibitor = exhibitor;
	}

	public NotificationExtra(NotificationExtra source) {
		// Builds each nested object through its type's copy constructor instead of copying
		// references; for news that is News(News), which also rebuilds the comment list.
		this.promotion = new Promotion(source.promotion);
		this.auction = new Auction(source.auction);
		this.event = new Event(source.event);
		this.video = new Video(source.video);
		this.sponsoredPost = new SponsoredPost(source.sponsoredPost);
		this.news = new News(source.news);
		this.prediction = new Prediction(source.prediction);
		this.predictionPrize = new PredictionPrize(source.predictionPrize);
		this.track = new Track(source.track);
		this.marketplaceItem = new MarketplaceItem(source.marketplaceItem);
        this.exhibitor = new Exhibitor(source.exhibitor);
		this.gameId = source.gameId;
	}

	public NotificationExtra(Parcel in) {
		// Each field is read with its own class's loader so the nested Creator can be found, in
		// the same order writeToParcel used.
		this.promotion = in.readParcelable(Promotion.class.getClassLoader());
		this.auction = in.readParcelable(Auction.class.getClassLoader());
		this.event = in.readParcelable(Event.class.getClassLoader());
		this.video = in.readParcelable(Video.class.getClassLoader());
		this.sponsoredPost = in.readParcelable(SponsoredPost.class.getClassLoader());
		this.news = in.readParcelable(News.class.getClassLoader());
		this.prediction = in.readParcelable(Prediction.class.getClassLoader());
		this.predictionPrize = in.readParcelable(PredictionPrize.class.getClassLoader());
		this.track = in.readParcelable(Track.class.getClassLoader());
		this.marketplaceItem = in.readParcelable(MarketplaceItem.class.getClassLoader());
        this.exhibitor = in.readParcelable(Exhibitor.class.getClassLoader());
		this.gameId = in.readLong();
	}
}
