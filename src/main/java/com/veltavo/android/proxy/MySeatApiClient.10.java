package com.veltavo.android.proxy;

import android.content.Context;
import android.util.Pair;

import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.model.Appearance;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.CommentParser;
import com.veltavo.android.model.CreditCard;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.GameEvent;
import com.veltavo.android.model.Lyrics;
import com.veltavo.android.model.MarketplaceItem;
import com.veltavo.android.model.Purchase;
import com.veltavo.android.model.ScoringPlay;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.Track;
import com.veltavo.android.model.User;
import com.veltavo.android.model.Video;
import com.veltavo.android.model.ScoringPlayParser;
import com.veltavo.android.model.VideoParser;
import com.veltavo.android.model.GameEventParser;
import com.veltavo.android.model.CreditCardDecoder;
import com.veltavo.android.model.TrackDecoder;
import com.veltavo.android.model.LyricsDecoder;
import com.veltavo.android.model.MarketplaceItemParser;
import com.veltavo.android.model.PurchaseDecoder;
import com.veltavo.android.model.UserParser;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySeatApiClient {

	/**
	 * Static, so every client instance shares one set of app credentials; they must be set before
	 * any call made in "nobody" mode encodes them.
	 */
	static String clientId;
	static String clientSecret;

	private User currentUser;
	
	Context context;
	
	/**
	 * authMode starts as "nobody", so before login every branching call uses client credentials;
	 * userId 0 and the empty token are placeholders until a session is set.
	 */
	private String authMode = "nobody";
	private long userId = 0;
	private String oauthToken = "";
	
	// get credit cards 
	public ArrayList<CreditCard> getCreditCards(User user) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		
		builder.append("users/");
		builder.append(user.getId());
		builder.append("/creditcards/");
		
		try {
			// authMode "nobody" means no user session: the request is authenticated with the app's
			// client id and secret. Any other mode sends the user's oauth token instead. Both
			// branches add device_id.
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
		
		
		ArrayList<CreditCard> creditCards = new ArrayList<CreditCard>();
		
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			JSONObject jresponse = new JSONObject(response);			
			JSONArray jCreditCards = jresponse.getJSONArray("credit_cards");
			for (int i = 0; i < jCreditCards.length(); i++) {
				JSONObject jCreditCard = jCreditCards.getJSONObject(i);
				CreditCard creditCard = CreditCardDecoder.decode(jCreditCard);				
				creditCards.add(creditCard);
			}			
		} catch (JSONException e) {			
			e.printStackTrace();
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
		
		return creditCards;
	}
	
	
	// deletes appearance at id given by Long appearanceId 
	public void deleteAppearance(Long appearanceId) throws MySeatApiException {
		// Deleting needs a user session because only the oauth token is put in the URL, with no
		// client credentials.
		ensureLoggedIn();

		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		try {
			builder.append("appearances/"+appearanceId+"?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		try {
			URL url = new URL(builder.toString());
			// Only 204 is passed as the accepted status, since a successful delete returns no
			// body; nothing is parsed.
			request(url, null, 204, "DELETE");
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}

	}
	
	public List<Lyrics> getLyrics(String type, String album_id) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		builder.append("music/lyrics/");
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
		// These values are appended without URL encoding, so a type or album id containing '&',
		// '=' or spaces changes the query string. Both always follow a query already opened with
		// '?', so '&' is correct here.
		builder.append("&type=").append(type)
		.append("&album_id=").append(album_id);
		
		List<Lyrics> lyrics;
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			JSONObject jresponse = new JSONObject(response);
			
			JSONArray jlyrics = jresponse.getJSONArray("lyrics");
			Lyrics lyric = null;
			lyrics = new ArrayList<Lyrics>();
			for (int i = 0; i < jlyrics.length(); i++) {
				JSONObject jLyric = jlyrics.getJSONObject(i);
				lyric = LyricsDecoder.decode(jLyric);
				lyrics.add(lyric);
			}
			
			return lyrics;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
		
		
	}

	
	public Pair<List<TimelineItem>, Integer> getTimelineItems(Event event, Long type_id, Long id,
			String type, String location_name, String extra, Integer radius, double lat, double lng, boolean
			cron, boolean down, final Long team_id, final boolean download_all, final boolean just_download) throws MySeatApiException {
		
		// same request without a max id
		return loadTimelineItems(event,type_id,id,type,location_name,extra,radius,lat,lng,cron,down,team_id,null,download_all,just_download);
		
	}



	public ScoringPlay postScoringComment(ScoringPlay scoringPlay, Comment comment) throws MySeatApiException {
		// Posting needs a user session because only oauthToken is sent; the device id goes in the
		// form body and not in the URL.
		ensureLoggedIn();

		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		try {
			builder.append("scoring/").append(scoringPlay.getId()).append("/comments/")
			.append("?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		
		try {
			URL url = new URL (builder.toString());
			// 201 is the status passed as success for a create; the response is parsed as the
			// updated scoring play, not the new comment.
			String response = request(url, params, 201, "POST");
			return ScoringPlayParser.parseScoringPlay(new JSONObject(response));
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public List<Purchase> getPurchases(User user) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		// No auth mode check and no ensureLoggedIn here: the oauth token is always sent, even
		// while authMode is "nobody" and the token is still its initial empty value.
		try {			
			String endpointURL = builder.append("users/").append(user.getId()).append("/purchases/")
					.append("?oauth_token=") 
					.append(URLEncoder.encode(oauthToken, "UTF-8"))
					.append("&device_id=")
					.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),
							"UTF-8")).toString();
			
			URL url = new URL(endpointURL);
			String response = request(url, null, 200, "GET");
			JSONObject json = new JSONObject(response);
			List<Purchase> purchases = new ArrayList<Purchase>();
			JSONArray jPurchases = json.getJSONArray("purchases");			
			for (int i = 0; i < jPurchases.length(); i++) {
				JSONObject jPurchase = jPurchases.getJSONObject(i);
				Purchase purchase = PurchaseDecoder.decode(jPurchase);
				purchases.add(purchase);
			}
			return purchases;

		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
	}
	
	public JSONObject updateAppearance(Appearance appearance, Long team_id, Long id) throws MySeatApiException {

		
		// The update needs a user session because only the oauth token authenticates it.
		ensureLoggedIn();

		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		// The server takes all_day as 1 or 0, not as true or false.
		int all_day = (appearance.isAllDay())?1:0;
		try {
			builder.append("appearances/"+id+"?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("title", appearance.getTitle()));
		
		// Dates go out as "yyyy-MM-dd HH:mm:ss" in GMT. For example, 14:30 in UTC-5 is sent as
		// "... 19:30:00". The fixed locale keeps the digits and separators the same whatever the
		// device locale is.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		
		// The id is sent both in the path and as a form field.
		params.add(new Pair<String, String>("id", String.valueOf(id)));
		
		params.add(new Pair<String, String>("start_date", dateFormat.format(appearance.getStartDate())));
		params.add(new Pair<String, String>("end_date", dateFormat.format(appearance.getEndDate())));
		// String.valueOf on a null Long gives the text "null", so a missing team_id is sent as
		// that word.
		params.add(new Pair<String, String>("team_id", String.valueOf(team_id)));
		params.add(new Pair<String, String>("all_day", String.valueOf(all_day)));
		params.add(new Pair<String, String>("venue_id", appearance.getVenueId()));
		params.add(new Pair<String, String>("venue_name", appearance.getVenueName()));
		params.add(new Pair<String, String>("venue_address", appearance.getVenueAddress()));
		params.add(new Pair<String, String>("venue_city", appearance.getVenueCity()));
		params.add(new Pair<String, String>("note", appearance.getNote()));
		params.add(new Pair<String, String>("tickets_url", appearance.getTicketsURL()));
		// picture_id is sent only when a picture is set; without one the field is left out
		// entirely, not sent empty.
		if (appearance.getPicture() != null) {

			String pictureId = String.valueOf(appearance.getPicture()	.getId());
		params.add(new Pair<String, String>("picture_id", pictureId));
		}
		
		try {
			URL url = new URL (builder.toString());
			// Success for PUT is 200, and the raw JSON body is returned to the caller unparsed.
			String response = request(url, params, 200, "PUT");
			
			JSONObject ITEM = new JSONObject(response);
			return ITEM;
		
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);

		} catch (JSONException e) {	
			throw new MySeatApiException("Bad JSON", e);
		}
	}


	
	
	public MarketplaceItem getMarketplaceItem(long marketplaceItemId) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		builder.append("marketplaceitems/");
		builder.append(marketplaceItemId);
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			JSONObject jmarketplace = new JSONObject(response);
			
			
			return MarketplaceItemParser.Parser.parse(jmarketplace);
			
			
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		}
		
		
	}
	
	
	public Track getTrack(long trackId) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		builder.append("tracks/");
		builder.append(trackId);
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
		// Asks the server to embed up to 25 comments in the track.
		builder.append("&num_comments=25");
		
		Track track = null;
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			JSONObject jTrack = new JSONObject(response);			
			track = TrackDecoder.decode(jTrack);
		
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
		return track;
	}
	
	
	public Video postVideoComment(Video video, Comment comment) throws MySeatApiException {
		ensureLoggedIn();

		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		try {
			builder.append("videos/").append(video.getId()).append("/comments/")
			.append("?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		
		try {
			URL url = new URL (builder.toString());
			String response = request(url, params, 201, "POST");
			return VideoParser.parseVideo(new JSONObject(response));
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}	
	
	
	/**
	 * Unlike the other user calls, this one takes the id from the client's own userId field, not
	 * from a User argument, and it always uses the oauth token with no ensureLoggedIn check.
	 */
	public User updateUserExtras(Map<String, String> paramMap) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		try {
			builder.append("users/").append(userId)
			.append("/extras/")
			.append("?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"))
			.append("&device_id=")
			.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

			URL url = new URL(builder.toString());
			
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			
			// Each map entry becomes one form field; the map's iteration order sets the field
			// order.
			for (String key : paramMap.keySet()) {
				params.add(new Pair<String, String>(key, paramMap.get(key)));
			}
			
			// request() is given the URL and the form pairs separately, so the pairs travel as the
			// body of the PUT, not in the query.
			String response = request(url, params, 200, "PUT");
			JSONObject responseObject = new JSONObject(response);
			
			// The parsed user replaces the cached currentUser, so later reads see the fields the
			// server returned and not the ones sent.
			currentUser = UserParser.parse(responseObject);
			return currentUser;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		} catch (JSONException e) {
			e.printStackTrace();
			
			return null;
		}
	}

	public List<Comment> getComments(String type, long id, long startId) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		// The type is joined directly to the id, so it must carry its own trailing slash; for
		// example "videos/" and 12 give "videos/12/comments/".
		builder.append(type);
		builder.append(id);
		// The '?' is written here, which is why the auth branches below start without one and the
		// later parameters start with '&'.
		builder.append("/comments/?");

		try {
			// Unlike the other read calls, this query never adds device_id in either mode.
			if (authMode.equals("nobody")) {
				builder.append("client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
			} else {
				builder.append("oauth_token=");
				builder.append(URLEncoder.encode(oauthToken, "UTF-8"));	
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		// A page is at most 25 comments, starting from max_id; to read older pages, pass the id to
		// continue from as startId.
		builder.append("&limit=25");
		// startId is a primitive long, so a max_id is always sent; there is no way to ask for the
		// newest page without one.
		builder.append("&max_id=").append(startId);
		
		try {
			URL url = new URL (builder.toString());
			String response = request(url, null, 200, "GET");
			JSONObject jresponse = new JSONObject(response);
			JSONArray jComments = jresponse.getJSONArray("comments");
			List<Comment> comments = new ArrayList<Comment>();
			for (int i = 0; i < jComments.length(); i++) {
				Comment comment = CommentParser.parse(jComments.getJSONObject(i));
				comments.add(comment);
			}
			return comments;
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}
	
	public GameEvent getGameEvent(long gameEventId) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		builder.append("gameevents/");
		builder.append(gameEventId);
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			// A null response returns null instead of parsing, so callers of this method get null
			// when request() gives back no body, rather than a JSON error.
			if (response == null) {
				return null;
			}
			return GameEventParser.parseGameEvent(new JSONObject(response));
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	 	
	}
	
	
	public List<MarketplaceItem> getMarketplaceItems(List<Pair<String, String>> paramList) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		builder.append("marketplaceitems/");
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		// Names and values are appended raw, without URLEncoder, so callers must pass query-safe
		// strings. Each pair goes after the auth parameters, which always open the query with '?',
		// so every pair starts with '&'.
		for (Pair<String, String> param : paramList) {
			builder.append("&");
			builder.append(param.first);
			builder.append("=");
			builder.append(param.second);
		}
		
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			// This endpoint answers with a bare JSON array, not an object wrapping a named array
			// as the other list calls expect.
			JSONArray jmarketplaceitems = new JSONArray(response);
			
			List<MarketplaceItem> marketplaceitems = new ArrayList<MarketplaceItem>();
			for (int i = 0; i < jmarketplaceitems.length(); i++) {
				JSONObject jItem = jmarketplaceitems.getJSONObject(i);
				MarketplaceItem item = MarketplaceItemParser.Parser.parse(jItem);
				marketplaceitems.add(item);
			}
			
			return marketplaceitems;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		}
	}
	
		
	public List<Track> getTracks(long id) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		builder.append("tracks/");
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
		// The id is the team filter, appended after the auth parameters; without it the track list
		// is not narrowed to one team.
		builder.append("&team_id=");
		builder.append(id);
		
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			JSONObject jresponse = new JSONObject(response);			
			JSONArray jTracks = jresponse.getJSONArray("tracks");
			List<Track> tracks = new ArrayList<Track>();
			for (int i = 0; i < jTracks.length(); i++) {
				JSONObject jTrack = jTracks.getJSONObject(i);
				Track track = TrackDecoder.decode(jTrack);				
				tracks.add(track);
			}
			
			return tracks;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}
	   
	/**
	 * The response is the comment list of the appearance, not just the new comment, so callers can
	 * redraw the whole thread from it.
	 */
	public List<Comment> postAppearanceComment(Appearance appearance, Comment comment) throws MySeatApiException {
		ensureLoggedIn();

		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		try {
			builder.append("appearances/").append(appearance.getId()).append("/comments/")
			.append("?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

		try {
			URL url = new URL (builder.toString());
			String response = request(url, params, 201, "POST");
			
			// Here a null response is treated as the appearance not existing and raised as an
			// exception, unlike getGameEvent, which returns null in the same case.
			if (response == null) {
				throw new MySeatApiException("Appearance does not exist!");
			}
			
			JSONObject jresponse = new JSONObject(response);
			JSONArray jComments = jresponse.getJSONArray("comments");
			List<Comment> comments = new ArrayList<Comment>();
			
			for (int i = 0; i < jComments.length(); i++) {
				Comment newComment = CommentParser.parse(jComments.getJSONObject(i));
				comments.add(newComment);
			}
			return comments;
			
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	
}
