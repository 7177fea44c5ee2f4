package com.veltavo.android.proxy;

import android.content.Context;
import android.util.Pair;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.model.Appearance;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.CommentParser;
import com.veltavo.android.model.CreditCard;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.LiveStream;
import com.veltavo.android.model.LiveStreamParser;
import com.veltavo.android.model.News;
import com.veltavo.android.model.NewsParser;
import com.veltavo.android.model.Prediction;
import com.veltavo.android.model.PredictionParser;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.PromotionDecoder;
import com.veltavo.android.model.RosterPlayer;
import com.veltavo.android.model.RosterPlayerParser;
import com.veltavo.android.model.SponsoredPost;
import com.veltavo.android.model.Standing;
import com.veltavo.android.model.StandingParser;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.TimelineItemDecoder;
import com.veltavo.android.model.Track;
import com.veltavo.android.model.User;
import com.veltavo.android.model.UserEntry;
import com.veltavo.android.model.UserEntryFactory;
import com.veltavo.android.model.UserParser;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySeatApiClient {
	
	static String clientId;
	static String clientSecret;

	Context context;
	
	private User currentUser;
	private String authMode = "nobody";
	private String oauthToken = "";
	
	
	/**
	 * Needs a logged-in session, which ensureLoggedIn enforces before anything is built. device_id
	 * travels in the POST body, not in the URL, and success means status 201.
	 */
	public Comment addTrackComment(Track track, Comment comment) throws MySeatApiException {
		this.ensureLoggedIn();
		String urlString = "https://api.veltavo.com/api/v1/";

		StringBuilder apiCall = new StringBuilder(urlString);			
		try {
			apiCall.append("tracks/")
			.append(track.getId())
			.append("/comments/?oauth_token=")
			.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			throw new MySeatApiException(e1);
		}
		final String url = apiCall.toString();
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		// This flag asks the server to return only the new comment. That is why the body is parsed
		// as a Comment, unlike the other add*Comment methods, which parse the parent object.
		params.add(new Pair<String, String>("only_return_comment", "1"));
		String body;
		try {			
			body = request(new URL(url), params, 201, "POST");
			JSONObject root = new JSONObject(body);		    
		    return CommentParser.parse(root);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	
	/**
	 * Calls saveSponsoredPost with a null Long argument.
	 */
	public JSONObject fetchSponsoredPost(SponsoredPost post, String fieldName, String fieldValue) throws MySeatApiException {	    
	    // A null second argument selects fetch behaviour instead of save.
	    return saveSponsoredPost(post, null, fieldName, fieldValue);
	  }
	  
	  /**
	   * device_id goes in the query string here, and addresses are sent as the instructions field.
	   * Success here means status 200, not 201.
	   */
	  public void fulfillPromotion(long beFullfillmentId, long promotionId, String addresses)
	      throws MySeatApiException
	  {
	    StringBuilder url = new StringBuilder("https://api.veltavo.com/api/v1/").append("promotions/").append(promotionId).append("/fulfillments/");
	    try
	    {
	      url.append("?oauth_token=")
	        .append(URLEncoder.encode(this.oauthToken, "UTF-8"))
	        .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
	    }
	    catch (UnsupportedEncodingException e)
	    {
	      throw new MySeatApiException("Unsupported encoding", e);
	    }
	    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
	    params.add(new Pair<String, String>("fulfillment_id", String.valueOf(beFullfillmentId)));
	    params.add(new Pair<String, String>("instructions", addresses));
	    try
	    {
	      String urlString = url.toString();
	      request(new URL(urlString), params, 200, "POST");
	    }
	    catch (MalformedURLException e) {
	      throw new MySeatApiException("Bad URL", e);
	    }
	  }
	  
	  /**
	   * Uses PUT to set the quantity to an absolute value. It does not add to the current
	   * quantity.
	   */
	  public void setPromotionAddonQuantity(long promotionId, long addonId, int quantity)
	      throws MySeatApiException
	  {
	    StringBuilder url = new StringBuilder("https://api.veltavo.com/api/v1/").append("promotions/").append(promotionId).append("/addons/").append(addonId);
	    try
	    {  url.append("?oauth_token=")
	        .append(URLEncoder.encode(this.oauthToken, "UTF-8"))
	        .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
	    }
	    catch (UnsupportedEncodingException e)
	    {
	      throw new MySeatApiException("Unsupported encoding", e);
	    }
	    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
	    params.add(new Pair<String, String>("quantity", String.valueOf(quantity)));
	    try
	    {
	      String urlString = url.toString();
	      request(new URL(urlString), params, 200, "PUT");
	    }
	    catch (MalformedURLException e) {
	      throw new MySeatApiException("Bad URL", e);
	    }
	  } 
  
  /**
   * Returns the available seasons first and the standings second. Anonymous sessions authenticate
   * with the client id and secret, while logged-in sessions use the OAuth token. The season is
   * URL-encoded, so it must not be null.
   */
  public Pair<List<String>, List<Standing>> getLeagueStandings(long leagueId, String season)
      throws MySeatApiException
  {
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    try
    {
      apiCall.append("leagues/").append(leagueId).append("/standings/");
      apiCall.append("?season=");
      apiCall.append(URLEncoder.encode(season, "UTF-8"));
      if (this.authMode.equals("nobody"))
      {
        apiCall.append("&client_id=");
        apiCall.append(URLEncoder.encode(clientId, "UTF-8"));
        apiCall.append("&client_secret=");
        apiCall.append(URLEncoder.encode(clientSecret, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
      else
      {
        apiCall.append("&oauth_token=");
        apiCall.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e1) {
      throw new MySeatApiException("Unsupported encoding", e1);
    }
    final String url = apiCall.toString();
    // Raw lists are filled and returned unchecked inside the Pair, relying on the parsers
    // producing the declared element types.
    List standings = new ArrayList();
    List availableSeasons = new ArrayList();
    try
    {
      String body = request(new URL(url), null, 200, "GET");
      try {
        // Seasons are parsed from the body in their own try block, so a missing or bad "seasons"
        // array only logs a trace and leaves the seasons list empty while standings still load.
        JSONArray seasons = new JSONObject(body).getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++)
          availableSeasons.add(seasons.getString(i));
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
      // A JSON error here is only logged. The method then returns whatever standings were added
      // before the error, possibly none, and does not throw.
      JSONObject root = new JSONObject(body);
      JSONArray liveStreamsJSON = root.getJSONArray("standings");
      for (int i = 0; i < liveStreamsJSON.length(); i++) {
        JSONObject standingJson = liveStreamsJSON.getJSONObject(i);
        Standing standing = StandingParser.parse(standingJson);
        standings.add(standing);
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
    return new Pair(availableSeasons, standings);
  }
  
  public List<Promotion> getTeamPromotions(long teamId)
      throws MySeatApiException
  {
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    // The "?" is appended up front, so each auth branch below starts its first parameter without a
    // separator.
    apiCall.append("team/").append(teamId).append("/promotions/?");
    try
    {
      // authMode is "nobody" until a login changes it. In that state the client credentials are
      // sent instead of a token.
      if (this.authMode.equals("nobody"))
      {
        apiCall.append("client_id=");
        apiCall.append(URLEncoder.encode(clientId, "UTF-8"));
        apiCall.append("&client_secret=");
        apiCall.append(URLEncoder.encode(clientSecret, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
      else
      {
        apiCall.append("oauth_token=");
        apiCall.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
    }
    catch (UnsupportedEncodingException e) {
      throw new MySeatApiException(e);
    }
    try {
      String urlString = apiCall.toString();
      String body = request(new URL(urlString), null, 200, "GET");
      JSONObject root = new JSONObject(body);
      JSONArray promos = root.getJSONArray("event_promotions");
      List ret = new ArrayList();
      for (int i = 0; i < promos.length(); i++)
        ret.add(PromotionDecoder.decode(promos.getJSONObject(i)));
      return ret;
    } catch (JSONException e) {
      throw new MySeatApiException("Bad JSON", e);
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
  }
  
  /**
   * The reply is the whole updated live stream, not just the comment.
   */
  public LiveStream addLiveStreamComment(LiveStream liveStream, Comment comment)
      throws MySeatApiException
  {
    ensureLoggedIn();
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    try {
      apiCall.append("livestreams/").append(liveStream.getId()).append("/comments/?oauth_token=")
        .append(URLEncoder.encode(this.oauthToken, "UTF-8"));
    } catch (UnsupportedEncodingException e1) {
      throw new MySeatApiException(e1);
    }
    String urlString = apiCall.toString();
    List params = new ArrayList();
    params.add(new Pair("message", comment.getMessage()));
    params.add(new Pair("device_id", PrefsStore.getDeviceId(this.context).toString()));
    try
    {
      String body = request(new URL(urlString), params, 201, "POST");
      JSONObject root = new JSONObject(body);
      return LiveStreamParser.Companion.parse(root);
    } catch (JSONException e) {
      throw new MySeatApiException("Bad JSON", e);
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
  }
  
  public User updateUser(User user, List<Pair<String, String>> params)
      throws MySeatApiException
  {
    ensureLoggedIn();
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    try {
      apiCall.append("users/").append(user.getId()).append("?oauth_token=")
        .append(URLEncoder.encode(this.oauthToken, "UTF-8"));
    } catch (UnsupportedEncodingException e1) {
      throw new MySeatApiException(e1);
    }
    String urlString = apiCall.toString();
    // This adds device_id to the caller's list, so the list must be mutable, and a reused list
    // will carry a duplicate device_id on the next call.
    params.add(new Pair("device_id", PrefsStore.getDeviceId(this.context).toString()));
    try {
      String body = request(new URL(urlString), params, 200, "PUT");
      JSONObject root = new JSONObject(body);
      // The parsed reply replaces the cached current user, so later calls see the server's version
      // of the user.
      this.currentUser = UserParser.parse(root);
      return this.currentUser;
    } catch (JSONException e) {
      throw new MySeatApiException("Bad JSON", e);
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
  }
  
  /**
   * Success means status 201. No ensureLoggedIn check is made, so an empty token is sent as-is.
   */
  public void addPromotionPicture(long promotionId, long pictureId)
      throws MySeatApiException
  {
    StringBuilder url = new StringBuilder("https://api.veltavo.com/api/v1/").append("promotions/").append(promotionId).append("/pictures/");
    try
    {
      url.append("?oauth_token=")
        .append(URLEncoder.encode(this.oauthToken, "UTF-8"))
        .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new MySeatApiException("Unsupported encoding", e);
    }
    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
    params.add(new Pair<String, String>("picture_id", String.valueOf(pictureId)));
    try
    {
      String urlString = url.toString();
      request(new URL(urlString), params, 201, "POST");
    }
    catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
  }
  
  /**
   * Only the OAuth token is sent, with no device_id. Each entry is also tagged with liveStreamId.
   */
  public List<UserEntry> getLiveRequests(long liveStreamId)
      throws MySeatApiException
  {
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    try {
      apiCall.append("livestreams/").append(liveStreamId).append("/liverequests/")
        .append("?oauth_token=")
        .append(URLEncoder.encode(this.oauthToken, "UTF-8"));
    } catch (UnsupportedEncodingException e1) {
      throw new MySeatApiException(e1);
    }
    final String url = apiCall.toString();
    try {
      String body = request(new URL(url), null, 200, "GET");
      JSONObject root = new JSONObject(body);
      JSONArray itemsJSON = root.getJSONArray("live_requests");
      List userEntries = new ArrayList();
      for (int i = 0; i < itemsJSON.length(); i++) {
        JSONObject userEntryJSON = itemsJSON.getJSONObject(i);
        UserEntry userEntry = UserEntryFactory.Companion.create(userEntryJSON, liveStreamId);
        userEntries.add(userEntry);
      }
      return userEntries;
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    } catch (JSONException e) {
      throw new MySeatApiException("Bad JSON", e);
    }
  }
  
  /**
   * Team ids go under "teams/" here but under "team/" in getTeamPromotions; the paths differ and
   * must not be unified blindly.
   */
  public List<RosterPlayer> getTeamRoster(long teamId)
      throws MySeatApiException
  {
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    apiCall.append("teams/").append(teamId).append("/roster/");
    try
    {
      if (this.authMode.equals("nobody")) {
        apiCall.append("?client_id=");
        apiCall.append(URLEncoder.encode(clientId, "UTF-8"));
        apiCall.append("&client_secret=");
        apiCall.append(URLEncoder.encode(clientSecret, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
      else {
        apiCall.append("?oauth_token=");
        apiCall.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
    }
    catch (UnsupportedEncodingException e) {
      throw new MySeatApiException("Unsupported encoding", e);
    }
    // A JSON error below only logs a trace, so the caller gets a partial or empty roster instead
    // of an exception.
    List players = new ArrayList();
    try {
      String urlString = apiCall.toString();
      String body = request(new URL(urlString), null, 200, "GET");
      JSONObject root = new JSONObject(body);
      JSONArray rosterArray = root.getJSONArray("roster");
      for (int i = 0; i < rosterArray.length(); i++) {
        JSONObject roster = rosterArray.getJSONObject(i);
        RosterPlayer rosterPlayer = RosterPlayerParser.parse(roster);
        players.add(rosterPlayer);
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
    return players;
  }
  

	/**
	 * The reply is parsed as the updated news item.
	 */
	public News addNewsComment(News news, Comment comment) throws MySeatApiException {
		this.ensureLoggedIn();
		String urlString = "https://api.veltavo.com/api/v1/";
		
		StringBuilder apiCall = new StringBuilder(urlString);			
		try {
			apiCall.append("news/")
			.append(news.getId())
			.append("/comments/?oauth_token=")
			.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {			
			throw new MySeatApiException(e1);
		}
		final String url = apiCall.toString();
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		String body;
		try {			
			body = request(new URL(url), params, 201, "POST");
			JSONObject root = new JSONObject(body);		    
		    return NewsParser.parse(root);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}
	
	public void deleteCreditCard(CreditCard card) throws MySeatApiException {	
		// The user is not null-checked here, so calling this without a current user throws
		// NullPointerException before any request is made.
		User user = getUserOrNull();
		try {	
			// The card path is scoped under the current user's id, not the card owner's, so only
			// the current user's own cards can be addressed.
			final String url = "https://api.veltavo.com/api/v1/users/"+user.getId()+"/creditcards/"+card.getId()+"?oauth_token="+URLEncoder.encode(this.oauthToken, "UTF-8")+"&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8");			
			request(new URL(url), null, 200, "DELETE");		    
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (UnsupportedEncodingException e1) {
			throw new MySeatApiException("Unsupported encoding", e1);
		}
	}

	/**
	 * Creates an appearance for the logged-in user. Only the token goes in the query string and
	 * device_id is not sent at all.
	 */
	public JSONObject createAppearance(Appearance appearance, Long teamId) throws MySeatApiException {
		this.ensureLoggedIn();
		String urlString = "https://api.veltavo.com/api/v1/";
		
		StringBuilder apiCall = new StringBuilder(urlString);			
		try {
			apiCall.append("appearances/?oauth_token=")				
				.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {			
			throw new MySeatApiException(e1);
		}
		final String url = apiCall.toString();
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		
		params.add(new Pair<String, String>("title", appearance.getTitle()));
		
		// Dates are sent as "yyyy-MM-dd HH:mm:ss" in GMT, whatever the device's time zone. For
		// example, 14:30 in UTC+2 is sent as 12:30.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			    Locale.CANADA);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		String startDate = sdf.format(appearance.getStartDate());
		params.add(new Pair<String, String>("start_date", startDate));
		
		String endDate = sdf.format(appearance.getEndDate());
		params.add(new Pair<String, String>("end_date", endDate));
		// A null teamId is sent as the string "null", because String.valueOf on a null Long
		// returns "null".
		params.add(new Pair<String, String>("team_id", String.valueOf(teamId)));
		
		String venueId = appearance.getVenueId();
		params.add(new Pair<String, String>("venue_id", venueId));
		
		String venueName = appearance.getVenueName();
		params.add(new Pair<String, String>("venue_name", venueName));

		String venueAddress = appearance.getVenueAddress();
		params.add(new Pair<String, String>("venue_address", venueAddress));
		
		String venueCity = appearance.getVenueCity();
		params.add(new Pair<String, String>("venue_city", venueCity));
		
		String note = appearance.getNote();
		params.add(new Pair<String, String>("note", note));
		
		String ticketsURL = appearance.getTicketsURL();
		params.add(new Pair<String, String>("tickets_url", ticketsURL));
		
		String allDay = appearance.isAllDay() ? "1" : "0";
		params.add(new Pair<String, String>("all_day", allDay));
				
		// picture_id is only added when a picture exists; the other fields are always added, even
		// when their values are null.
		if (appearance.getPicture() != null){
			String pictureIdString = String.valueOf(appearance.getPicture().getId());
			params.add(new Pair<String, String>("picture_id", pictureIdString));
		}
		
		String body;
		try {			
			// The raw JSON reply is returned unparsed. A 201 status is the only accepted success
			// code.
			body = request(new URL(url), params, 201, "POST");
			JSONObject root = new JSONObject(body);		    
		    return root;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		}
	}


	/**
	 * This returns the auth mode, such as "nobody", not a session token.
	 */
	public String getSession() {
		return this.authMode;
	}

	
	/**
	 * Builds a GET query for timeline items and returns the kept items paired with the server's
	 * total_items. Null Long and String filters and false flags leave their query parameters out
	 * entirely. The filter strings are appended without URL encoding, so callers must pass values
	 * that are already safe in a query string.
	 */
	public Pair<List<TimelineItem>, Integer> getTimelineItems(Event forEvent, Long beforeItem, Long sinceItem, String filterOutItemTypes, String filterInItemTypes, String filterInItems, Integer limit, double lat, double lng, boolean skipGame, boolean skipEvent, Long includeItemsForUser, Long excludeAuthor, boolean membersOnly, boolean includeComments) throws MySeatApiException {
		
		// The null check happens before the URL is built, so forEvent can be dereferenced below
		// without further checks.
		if(forEvent == null){
			throw new MySeatApiException("At least one of user or game filters need to be specified when requesting memories.");
		}
		
		StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
		apiCall.append("timelineitems/?");
		try {			
			if (authMode.equals("nobody")) {
				apiCall.append("client_id=");
				apiCall.append(URLEncoder.encode(clientId, "UTF-8"));
				apiCall.append("&client_secret=");
				apiCall.append(URLEncoder.encode(clientSecret, "UTF-8"));
				apiCall.append("&device_id=");
				apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				apiCall.append("oauth_token=");
				apiCall.append(URLEncoder.encode(oauthToken, "UTF-8"));
				apiCall.append("&device_id=");
				apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}			
		} catch (UnsupportedEncodingException e1) {			
			throw new MySeatApiException(e1);
		}
		
		// An event id above zero takes priority over the game id. The game id is used only when
		// the event id is zero or negative, and a request with neither is rejected before any
		// network call.
		if(forEvent.getId() > 0){
			apiCall.append("&event_id=").append(forEvent.getId());			
		}
		else if(forEvent.getGame() != null && forEvent.getGame().getId() > 0){
			apiCall.append("&game_id=").append(forEvent.getGame().getId());
		}
		else{
			throw new MySeatApiException("Must supply and event or a game");
		}
		
		
		if(beforeItem != null){
			apiCall.append("&max_id=").append(beforeItem.toString());
		}
		
		if(sinceItem != null){
			apiCall.append("&since_id=").append(sinceItem.toString());
		}

		if(filterOutItemTypes != null){
			apiCall.append("&exclude_type=").append(filterOutItemTypes);
		}
		
		if(filterInItemTypes != null){
			apiCall.append("&include_type=").append(filterInItemTypes);
		}
		
		if(filterInItems != null){
			apiCall.append("&filter=").append(filterInItems);
		}
		
		// If no limit is given, the request asks for 20 items.
		if(limit != null){
			apiCall.append("&limit=").append(limit);
		}
		else{
			apiCall.append("&limit="+20);
		}		
		
		if(skipGame == true){
			apiCall.append("&trim_game="+1);
		}

		if(skipEvent == true){
			apiCall.append("&trim_event="+1);
		}
		
		if(includeItemsForUser != null){
			apiCall.append("&include_posts_by_users=").append(includeItemsForUser.toString());
		}
		
		if(excludeAuthor != null){
			apiCall.append("&exclude_posts_by_users=").append(excludeAuthor.toString());
		}
		
		if(membersOnly ==true){
			apiCall.append("&members_only="+1);
		}
		
		// Location is sent only when both coordinates are nonzero. A point on the equator or the
		// prime meridian is therefore never sent.
		if(lat!=0 && lng!=0){
			String lat_string = String.valueOf(lat);
			String lng_string = String.valueOf(lng);
			apiCall.append("&lat=").append(lat_string).append("&lng=").append(lng_string);
		}
		
		if(includeComments == true){
			// Comments are only requested when includeComments is true; the count is then 25 per
			// item.
			apiCall.append("&num_comments="+25);
		}
		
		final String url = apiCall.toString();
		
		String body; 
		try {			
			body = request(new URL(url), null, 200, "GET");					
			JSONObject root = new JSONObject(body);	
		    JSONArray itemsJSON = root.getJSONArray("timelineitems");		    
		    // items with an unpublished video are skipped
		    List<TimelineItem> items = new ArrayList<TimelineItem>();
		    for(int i=0; i<itemsJSON.length(); i++){
		    	JSONObject s = itemsJSON.getJSONObject(i);
		    	TimelineItem item = TimelineItemDecoder.decode(s, forEvent);
		    	// Decoding runs twice per item; the second decode is the one kept. An item is kept
		    	// when it has no video or its video is published, so unpublished videos never
		    	// appear in the result.
		    	if(item.getVideo() == null || (item.getVideo() != null && item.getVideo().isPublished())) {
		    		items.add(TimelineItemDecoder.decode(s, forEvent));
		    	}
		    }


		    // total_items comes from the server and can be larger than the list returned, since
		    // the list holds at most one page and unpublished videos are dropped from it.
		    return new Pair<List<TimelineItem>, Integer>(items, root.getInt("total_items"));			
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	/**
	 * The reply is parsed as the updated prediction.
	 */
	public Prediction addPredictionComment(Prediction prediction,
			Comment comment) throws MySeatApiException {
		this.ensureLoggedIn();
		String urlString = "https://api.veltavo.com/api/v1/";
		
		StringBuilder apiCall = new StringBuilder(urlString);			
		try {
			apiCall.append("predictions/")
			.append(prediction.getId())
			.append("/comments/?oauth_token=")
			.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {			
			throw new MySeatApiException(e1);
		}
		final String url = apiCall.toString();
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		String body;
		try {			
			body = request(new URL(url), params, 201, "POST");
			JSONObject root = new JSONObject(body);		    
		    return PredictionParser.parse(root);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}
	
}
