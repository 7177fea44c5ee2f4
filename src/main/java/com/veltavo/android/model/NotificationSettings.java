/*
 * Holds one integer setting per notification category and offers them as typed getters and as a
 * lookup by string key. The key map is built from the fields the first time get, getKeys or a
 * setter runs. After that, fields and map stay in step only because each setter writes the field
 * and then puts the same value into the map. Instances move between Android components as a Parcel
 * of fourteen ints in a fixed order. The map is not part of that Parcel, so a recreated object
 * rebuilds it from the fields on first keyed access.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NotificationSettings implements Parcelable, Serializable {
	private static final long serialVersionUID = 4460930976494666449L;
	
	/**
	 * Setting codes 0, 1 and 2. Nothing in this class checks that a field holds one of them, so
	 * any int is stored and returned as given.
	 */
	public static final int NO_NOTIFICATION = 0x0000;
	public static final int EMAIL_NOTIFICATION = 0x0001;
	public static final int PUSH_NOTIFICATION = 0x0002;
	
	public static final Parcelable.Creator<NotificationSettings> CREATOR =
	new Parcelable.Creator<NotificationSettings>() {
		// Delegates to the Parcel constructor, which reads the ints in the same order
		// writeToParcel wrote them.
		public NotificationSettings createFromParcel(Parcel in) {
			return new NotificationSettings(in);
	}
	
		public NotificationSettings[] newArray(int size) {
			return new NotificationSettings[size];
		}
	};
	
	private int friendsJoining;
	private int friendsAttending;
	private int fbFriendsSignup;
	private int postComments;
	private int peopleFollowing;
	private int friendRequests;
	private int promotions;
	private int auctions;
	private int videos;
	private int gameStart;
	private int gameEnd;
	private int scoringPlays;
	private int news;
	private int esksConnectStarted;
	
	/**
	 * Key-to-value view of the fields, built on demand. It is null until the first keyed access,
	 * and also null after the copy or Parcel constructors, which copy only the fields.
	 */
	private Map<String, Integer> map;
	
	/**
	 * Leaves every setting at 0 and the map null.
	 */
	public NotificationSettings() {
	}
	
	public NotificationSettings(int friendsJoining, int friendsAttending,
			int fbFriendsSignup, int postComments, int peopleFollowing,
			int friendRequests, int promotions, int auctions, int videos,
			int gameStart, int gameEnd, int scoringPlays, int news, int esksConnectStarted) {
		this.friendsJoining = friendsJoining;
		this.friendsAttending = friendsAttending;
		this.fbFriendsSignup = fbFriendsSignup;
		this.postComments = postComments;
		this.peopleFollowing = peopleFollowing;
		this.friendRequests = friendRequests;
		this.promotions = promotions;
		this.auctions = auctions;
		this.videos = videos;
		this.gameStart = gameStart;
		this.gameEnd = gameEnd;
		this.scoringPlays = scoringPlays;
		this.news = news;
		this.esksConnectStarted = esksConnectStarted;
	}
	
	/**
	 * Copies the fourteen setting fields only. The copy's map starts null and is rebuilt from
	 * these values on demand, so the two objects never share a map. other must be non-null.
	 */
	public NotificationSettings(NotificationSettings other) {
		friendsJoining = other.friendsJoining;
		friendsAttending = other.friendsAttending;
		fbFriendsSignup = other.fbFriendsSignup;
		postComments = other.postComments;
		peopleFollowing = other.peopleFollowing;
		friendRequests = other.friendRequests;
		promotions = other.promotions;
		auctions = other.auctions;
		videos = other.videos;
		gameStart = other.gameStart;
		gameEnd = other.gameEnd;
		scoringPlays = other.scoringPlays;
		news = other.news;
		esksConnectStarted = other.esksConnectStarted;
	}
	
	/**
	 * Reads fourteen ints in exactly the order writeToParcel writes them. Parcel values carry no
	 * names, so a swap would silently give values to the wrong categories.
	 */
	public NotificationSettings(Parcel in) {
		friendsJoining = in.readInt();
		friendsAttending = in.readInt();
		fbFriendsSignup = in.readInt();
		postComments = in.readInt();
		peopleFollowing = in.readInt();
		friendRequests = in.readInt();
		promotions = in.readInt();
		auctions = in.readInt();
		videos = in.readInt();
		gameStart = in.readInt();
		gameEnd = in.readInt();
		scoringPlays = in.readInt();
		news = in.readInt();
		esksConnectStarted = in.readInt();
	}
	
	/**
	 * Creates or empties the map, then loads one entry per field, leaving exactly fourteen keys
	 * whose values equal the current fields.
	 */
	private void buildMap() {
		if (map == null)
			map = new HashMap<String, Integer>();
		else
			map.clear();
		
		// These key strings are the ones get and getKeys expose. If a key here is renamed, the
		// matching setter's putValue call must change too, or that setter adds a second entry
		// instead of updating this one.
		map.put("friend_join_game", friendsJoining);
		map.put("friend_attend_game", friendsAttending);
		map.put("facebook_friend_signup", fbFriendsSignup);
		map.put("post_comment", postComments);
		map.put("follow", peopleFollowing);
		map.put("friend_request", friendRequests);
		map.put("promotion", promotions);
		map.put("auction", auctions);
		map.put("new_video", videos);
		map.put("game_start", gameStart);
		map.put("game_end", gameEnd);
		map.put("scoring_play", scoringPlays);
		map.put("news", news);
		map.put("esks_connect_started", esksConnectStarted);
	}
	
	/**
	 * If the map does not exist yet, buildMap reads the fields, which the calling setter has
	 * already updated. The put that follows then only rewrites the same value.
	 */
	private void putValue(String key, int value) {
		if (map == null)
			buildMap();
		
		map.put(key, value);
	}
	
	/**
	 * Builds the map on first use. The key must be one already in the map; for any other key,
	 * map.get returns null and unboxing it to int throws NullPointerException.
	 */
	public int get(String key) {
		if (map == null)
			buildMap();
		
		return map.get(key);
	}
	
	public int getAuctions() {
		return auctions;
	}

	public int getEsksConnectStarted() {
		return esksConnectStarted;
	}

	public int getFbFriendsSignup() {
		return fbFriendsSignup;
	}

	public int getFriendRequests() {
		return friendRequests;
	}

	public int getFriendsAttending() {
		return friendsAttending;
	}

	public int getFriendsJoining() {
		return friendsJoining;
	}

	public int getGameEnd() {
		return gameEnd;
	}
	
	public int getGameStart() {
		return gameStart;
	}
	
	/**
	 * Returns the HashMap's own key set, a live view, so removing a key through it also removes
	 * that entry from the map.
	 */
	public Set<String> getKeys() {
		if (map == null)
			buildMap();
		
		return map.keySet();
	}
	
	public int getNews() {
		return news;
	}
	
	public int getPeopleFollowing() {
		return peopleFollowing;
	}
	
	public int getPostComments() {
		return postComments;
	}
	
	public int getPromotions() {
		return promotions;
	}
	
	public int getScoringPlays() {
		return scoringPlays;
	}

	public int getVideos() {
		return videos;
	}

	/**
	 * Each setter updates the field first and the map second. Whether or not the map exists yet,
	 * get("auction") afterwards returns the new value.
	 */
	public void setAuctions(int auctions) {
		this.auctions = auctions;
		putValue("auction", auctions);
	}
	
	public void setFbFriendsSignup(int fbFriendsSignup) {
		this.fbFriendsSignup = fbFriendsSignup;
		putValue("facebook_friend_signup", fbFriendsSignup);
	}
	
	public void setFriendRequests(int friendRequests) {
		this.friendRequests = friendRequests;
		putValue("friend_request", friendRequests);
	}
	
	public void setFriendsAttending(int friendsAttending) {
		this.friendsAttending = friendsAttending;
		putValue("friend_attend_game", friendsAttending);
	}
	
	public void setFriendsJoining(int friendsJoining) {
		this.friendsJoining = friendsJoining;
		putValue("friend_join_game", friendsJoining);
	}
	
	public void setPeopleFollowing(int peopleFollowing) {
		this.peopleFollowing = peopleFollowing;
		putValue("follow", peopleFollowing);
	}

	public void setPostComments(int postComments) {
		this.postComments = postComments;
		putValue("post_comment", postComments);
	}

	public void setPromotions(int promotions) {
		this.promotions = promotions;
		putValue("promotion", promotions);
	}

	public void setVideos(int videos) {
		this.videos = videos;
		putValue("new_video", videos);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes the fields in the order the Parcel constructor reads them; the map is not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(friendsJoining);
		dest.writeInt(friendsAttending);
		dest.writeInt(fbFriendsSignup);
		dest.writeInt(postComments);
		dest.writeInt(peopleFollowing);
		dest.writeInt(friendRequests);
		dest.writeInt(promotions);
		dest.writeInt(auctions);
		dest.writeInt(videos);
		dest.writeInt(gameStart);
		dest.writeInt(gameEnd);
		dest.writeInt(scoringPlays);
		dest.writeInt(news);
		dest.writeInt(esksConnectStarted);
	}
}
