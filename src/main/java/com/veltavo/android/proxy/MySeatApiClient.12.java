package com.veltavo.android.proxy;

import android.content.Context;
import android.util.Pair;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.model.ACTeam;
import com.veltavo.android.model.ACTeamMember;
import com.veltavo.android.model.Appearance;
import com.veltavo.android.model.Concert;
import com.veltavo.android.model.GalleryMedia;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Merchant;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.User;
import com.veltavo.android.model.UserVideo;
import com.veltavo.android.model.Video;
import com.veltavo.android.model.ApiRequest;
import com.veltavo.android.model.GalleryMediaParser;
import com.veltavo.android.model.AppearanceParser;
import com.veltavo.android.model.ListBundle;
import com.veltavo.android.model.StatusParser;
import com.veltavo.android.model.BaseModel;
import com.veltavo.android.model.UserParser;
import com.veltavo.android.model.MemoryParser;
import com.veltavo.android.model.MerchantParser;
import com.veltavo.android.model.ACTeamMemberParser;
import com.veltavo.android.model.ACTeamParser;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the v1 REST API. While authMode is "nobody", read calls sign with clientId and
 * clientSecret. Otherwise they sign with oauthToken. Every call also sends the device id from
 * PrefsStore.
 */
public class MySeatApiClient {
	Context context;
	static String clientId;
	static String clientSecret;
	private String authMode = "nobody";
	private long userId = 0;
	private String oauthToken = "";

	public Memory getMemory(long memoryId, boolean getComments) throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("memories/");
		url.append(memoryId);
		url.append("?");
		try {
			// Every read method repeats this branch. Both branches add device_id, so the server
			// can tie anonymous and logged-in calls to the same device.
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		// This is only appended after the auth parameters, so the query string already has its
		// first parameter and "&" is correct here.
		if (getComments) {
			url.append("&num_comments=25");
		}
		// A NullPointerException anywhere in parsing, for example from a missing nested field
		// inside MemoryParser, is reported as "Empty memory" instead of crashing the caller.
		try {
			URL u = new URL(url.toString());

			String rawData = this.request(u, null, 200, "GET");

			JSONObject json;
			Memory memory;
			try {
				json = new JSONObject(rawData);
				memory = MemoryParser.parse(json);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}
			return memory;
		} catch (NullPointerException e) {
			throw new MySeatApiException("Empty memory", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	/**
	 * Get the status of this user for the given game. Returns null when the server
	 * answers 404 or the response can't be parsed.
	 */
	public com.veltavo.android.model.Status getUserGameStatus(long userId, Game g) throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("users/");
		url.append(userId);
		url.append("/games/");
		url.append(g.getId());
		url.append("/usergamestatus/");

		try {
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("?client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("?oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		try {
			URL u = new URL(url.toString());
			String rawData;
			try {
				rawData = this.request(u, null, 200, "GET");
			} catch (MySeatApiException e) {
				// A 404 here means the user has no status for this game, so it is returned as null
				// rather than raised. Any other status from request() still reaches the caller as
				// an exception.
				if (e.getStatusCode() == 404) {
					// no status for this user and game
					return null;
				} else {
					throw e;
				}
			}

			// Unparseable JSON is printed and turned into null instead of an exception, so callers
			// get null for both "no status" and "bad body".
			if (rawData != null) {
				JSONObject json;
				try {
					json = new JSONObject(rawData);
					return StatusParser.parse(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}

	}

	public GalleryMedia uploadGalleryMedia(GalleryMedia media) throws MySeatApiException {
		// api-core v1/teams/:version_code/gallery/?

		ensureLoggedIn();

		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			url.append("teams/");
			// The version code is appended as it is, without encoding.
			url.append(GameConfig.getVersionCode(this.context));
			url.append("/gallery/?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String uploadUrl = url.toString();

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

		Picture picture = media.getPicture();
		// Optional fields are only added when set, so the server never sees empty values for them.
		// device_id is always sent.
		if (picture != null) {
			String pictureIdString = String.valueOf(picture.getId());
			params.add(new Pair<String, String>("picture_id", pictureIdString)); 
		}

		Date date = media.getDatetime();
		if (date != null) {
			// Unlike createConcert, this sends Date.toString(), which is in the device's default
			// zone and English day and month names, not the "yyyy-MM-dd HH:mm:ss" form.
			String dateString = date.toString();
			params.add(new Pair<String, String>("datetime", dateString));
		}
		
		String type = media.getType();
		if(type != null) {
			params.add(new Pair<String, String>("type", type));
		}
		
		String caption = media.getCaption();
		if(caption != null) {
			params.add(new Pair<String, String>("caption", caption));
		}

		// -1 marks media that is not tied to an event, and then event_id is left out of the form.
		long eventId = media.getEventId();
		if (eventId != -1) {
			params.add(new Pair<String, String>("event_id", String.valueOf(eventId)));
		}

		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

		try {
			URL urlObject = new URL(uploadUrl);
			String rawData = this.request(urlObject, params, 201, "POST");

			JSONObject jsonRoot;
			GalleryMedia newGalleryMedia;
			try {
				jsonRoot = new JSONObject(rawData);
				newGalleryMedia = GalleryMediaParser.parseGalleryMedia(jsonRoot);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return newGalleryMedia;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	/**
	 * This returns the raw created object, not a parsed Video, so callers read fields from the
	 * JSON themselves.
	 */
	public JSONObject saveVideo(Video video, UserVideo userVideo, Long eventId) throws MySeatApiException {
		ensureLoggedIn();

		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			url.append("videos/?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String uploadUrl = url.toString();

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

		if (userVideo != null) {
			params.add(new Pair<String, String>("user_video_id", String.valueOf(userVideo.getId())));
		}
		params.add(new Pair<String, String>("title", video.getTitle()));
		// eventId is sent as the team_id field. A null Long becomes the text "null".
		params.add(new Pair<String, String>("team_id", String.valueOf(eventId)));
		params.add(new Pair<String, String>("guid", video.getGuid()));
		// title, guid and categories are added even when null. Only description and YouTube id are
		// optional.
		params.add(new Pair<String, String>("categories", video.getCategories()));

		// The flag is always sent, as "1" or "0", so the server never has to assume a default.
		if(video.isMembersOnly()) {
			params.add(new Pair<String, String>("is_members_only", "1"));
		}
		else {
			params.add(new Pair<String, String>("is_members_only", "0"));

		}

		if (video.getDescription() != null) {
			params.add(new Pair<String, String>("description", video.getDescription()));
		}
		if (video.getYouTubeId() != null) {
			params.add(new Pair<String, String>("youtube_video_id", video.getYouTubeId()));
		}

		try {
			URL urlObject = new URL(uploadUrl);
			String rawData = this.request(urlObject, params, 201, "POST");

			JSONObject jsonRoot;
			try {
				jsonRoot = new JSONObject(rawData);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return jsonRoot;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}


	}
	
	/**
	 * This is fire-and-forget. Failures, including a non-201 status or a bad URL in the request,
	 * are only printed. The caller cannot tell whether the post succeeded.
	 */
	public void submitRequest(ApiRequest apiRequest, Map<String, String> params) { 
		List<Pair<String, String>> requestParams = new ArrayList<Pair<String, String>>();
		// A null value in the map is passed through into the pair unchanged.
		for(String key : params.keySet()) {
			requestParams.add(new Pair<String, String>(key, params.get(key)));
		}

		try {
			URL urlObject = new URL(apiRequest.getUrl());
			this.sendRequest(urlObject, requestParams, 201, "POST", false);
		} catch (MySeatApiException e1) {
			e1.printStackTrace();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
	}

	public List<GalleryMedia> getAppearancePictures(Appearance appearance) throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("appearances/");
		url.append(appearance.getId());
		url.append("/pictures/?" );

		try {
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("&client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("&oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		try {
			URL u = new URL(url.toString());

			String rawData = this.request(u, null, 200, "GET");

			JSONObject jsonRoot;
			List<GalleryMedia> medias = new ArrayList<GalleryMedia>();
			try {
				jsonRoot = new JSONObject(rawData);

				// A missing "pictures" key fails the whole call. An empty array gives an empty
				// list.
				JSONArray pictures = jsonRoot.getJSONArray("pictures");
				int num = pictures.length();
				for (int i = 0; i < num; i++) {
					JSONObject picture = pictures.getJSONObject(i);
					GalleryMedia galleryMedia = GalleryMediaParser.parseGalleryMedia(picture);
					medias.add(galleryMedia);
				}

			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return medias;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public List<Merchant> getMerchants(Team team, String category) throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");

		try {
			url.append("merchants/");
			url.append("?team_id=");
			url.append(team.getId());
			url.append("&category=");
			// category must not be null, because URLEncoder.encode rejects null.
			url.append(URLEncoder.encode(category, "UTF-8"));

			if(authMode.equals("nobody")) {
				// non-login user
				url.append("&client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("&oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		try {
			URL resultsUrl = new URL(url.toString());
			String rawData = this.request(resultsUrl, null, 200, "GET");

			JSONObject jsonRoot;
			List<Merchant> merchants = new ArrayList<Merchant>();
			try {
				jsonRoot = new JSONObject(rawData);

				JSONArray merchantArray = jsonRoot.getJSONArray("merchants");
				int num = merchantArray.length();
				for (int i = 0; i < num; i++) {
					JSONObject merchantObject = merchantArray.getJSONObject(i);
					Merchant merchant;

					// One bad merchant entry does not fail the whole list. It is logged and
					// replaced by a default Merchant, so the list keeps the same length and order
					// as the JSON array. A missing "merchants" array still fails the whole call
					// below.
					try {
						merchant = MerchantParser.parse(merchantObject);
					} catch (JSONException e) {
						e.printStackTrace();
						// a merchant with bad JSON is replaced by an empty one
						merchant = new Merchant();
					}
					merchants.add(merchant);
				}

			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return merchants;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public long getUserId() {
		return userId;
	}

	public BaseModel likeModel(BaseModel model) throws MySeatApiException {        
		return setLike(model, false);
	}

	public JSONObject sendPushCampaign(Long concertId, String message, String target, String users)
			throws MySeatApiException {
		ensureLoggedIn();
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			// Push campaigns hang off the videos path, keyed by concertId.
			url.append("videos/");
			url.append(concertId);
			url.append("/pushcampaigns/");
			url.append("?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// impossibru
			throw new MySeatApiException(e);
		}
		String stringURL = url.toString();
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("target", target));
		params.add(new Pair<String, String>("message", message));

		// The "users" list is only sent for targeted pushes. When target is "all" the users
		// argument is ignored, and it may be null. target itself must not be null.
		if (target.equals("all") == false)
			params.add(new Pair<String, String>("users", users));

		try {
			URL postURL = new URL(stringURL);
			String rawData = this.request(postURL, params, 201, "POST");

			JSONObject jsonRoot;
			try {
				jsonRoot = new JSONObject(rawData);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}
			return jsonRoot;

		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public JSONObject createConcert(Concert concert, Long teamId) throws MySeatApiException {
		ensureLoggedIn();

		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			url.append("concerts/?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String uploadUrl = url.toString();

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("title", concert.getTitle()));
		
		// The server gets UTC wall-clock time with no zone suffix. For example, 2014-05-01 20:00
		// in UTC-4 is sent as "2014-05-02 00:00:00". Locale.CANADA keeps the digits and separators
		// fixed whatever the device locale is.
		SimpleDateFormat dateStringFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
		dateStringFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		// concert.getDatetime() must not be null, because format() cannot take a null date.
		String dateString = dateStringFormatter.format(concert.getDatetime());
		params.add(new Pair<String, String>("datetime", dateString));
		
		params.add(new Pair<String, String>("team_id", String.valueOf(teamId)));
		params.add(new Pair<String, String>("venue_name", concert.getVenueName()));
		params.add(new Pair<String, String>("venue_address", concert.getVenueAddress()));
		params.add(new Pair<String, String>("venue_city", concert.getVenueCity()));
		params.add(new Pair<String, String>("venue_state", concert.getVenueCity()));
		params.add(new Pair<String, String>("note", concert.getNote()));
		params.add(new Pair<String, String>("tickets_url", concert.getTicketsUrl()));
		if (concert.getPicture() != null) {
			Picture picture = concert.getPicture();
			String pictureIdString = String.valueOf(picture.getId());
			params.add(new Pair<String, String>("picture_id", pictureIdString)); 
		}
		
		
		try {
			URL urlObject = new URL(uploadUrl);
			String rawData = this.request(urlObject, params, 201, "POST");

			JSONObject jsonRoot;
			try {
				jsonRoot = new JSONObject(rawData);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return jsonRoot;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}
	
	public List<Appearance> getAppearances(long teamId) throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("appearances/?team_id=");
		url.append(teamId);

		try {
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("&client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("&oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		try {
			URL u = new URL(url.toString());

			String rawData = this.request(u, null, 200, "GET");

			JSONObject jsonRoot;
			List<Appearance> appearances = new ArrayList<Appearance>();
			try {
				jsonRoot = new JSONObject(rawData);

				// Entries are parsed in server order, and one bad entry fails the whole list,
				// unlike getMerchants.
				JSONArray appearancesJSONArray = jsonRoot.getJSONArray("appearances");
				int num = appearancesJSONArray.length();
				for (int i = 0; i < num; i++) {
					JSONObject appearanceJSON = appearancesJSONArray.getJSONObject(i);
					Appearance appearance = AppearanceParser.parse(appearanceJSON);
					appearances.add(appearance);
				}
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return appearances;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	/**
	 * Get the current roster.
	 * @param teamId
	 * @return	A pair where the first value is the current roster's list of ACTeamMembers, and the 
	 * 			second value is a list of all available rosters.
	 * @throws MySeatApiException
	 */
	public Pair<List<ACTeamMember>, List<ACTeam>> getRoster(long teamId) throws MySeatApiException {
		// "current" is sent as roster_id, asking for the roster now in use. The response also
		// lists every roster the team has.
		return getRosterPair(teamId, "current");
	}

	public User getUser(long userId) throws MySeatApiException {
		// -1 means "the current user". Without a login, userId stays 0, and then null is returned
		// without any request being made.
		if (userId == -1) {
			if(this.getUserId() == 0) {
				return null;
			}

			userId = this.getUserId();
		}
		
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("users/");
		url.append(userId);
		url.append("?");

		try {
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		try {
			URL u = new URL(url.toString());
			String rawData = this.request(u, null, 200, "GET");

			JSONObject json;
			User user;
			try {
				json = new JSONObject(rawData);
				user = UserParser.parse(json);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}
			return user;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public BaseModel setLike(BaseModel likedModel, boolean deleteLike) throws MySeatApiException {
		// params: device_id, empty_response (optional)
		// if empty_response is 1 then this function returns null and doesn't do anything with jsonRoot

		ensureLoggedIn();
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			url.append(likedModel.getApiEndpoint());
			url.append(likedModel.getId());
			url.append("/likes/?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String uploadUrl = url.toString();

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		if(deleteLike) {
			params.add(new Pair<String, String>("empty_response", "1"));
		}

		try {
			URL urlObject = new URL(uploadUrl);

			String rawData;
			int expectedStatusCode;
			expectedStatusCode = 201;
			rawData = this.request(urlObject, params, expectedStatusCode, "POST");

			JSONObject jsonRoot;
			// With empty_response=1 the server is asked for no body, so rawData is not parsed at
			// all. Callers of setLike(model, true) must expect null. The request still goes out as
			// a POST expecting 201.
			if(deleteLike) {
				// an empty response was asked for, so there is nothing to decode
				return null;
			}
			else {
				try {
					jsonRoot = new JSONObject(rawData);
				} catch (JSONException e) {
					throw new MySeatApiException("Bad JSON", e);
				}
				// The liked model decodes the server's answer itself, so the concrete BaseModel
				// subclass decides what is returned.
				return likedModel.decodeJSON(jsonRoot);
			}
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}

	}

	public void deleteVideo(Video video) throws MySeatApiException {
		ensureLoggedIn();
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			// DELETE succeeds only on 204. Any other status surfaces from request() as an
			// exception, and no body is read.
			url.append("videos/" + video.getId() + "?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String deleteUrl = url.toString();

		try {
			URL urlObject = new URL(deleteUrl);
			this.request(urlObject, null, 204, "DELETE");
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public void deleteConcert(Long concertId) throws MySeatApiException {
		ensureLoggedIn();
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			// A null concertId gives the path "concerts/null".
			url.append("concerts/" + concertId + "?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String deleteUrl = url.toString();

		try {
			URL urlObject = new URL(deleteUrl);
			this.request(urlObject, null, 204, "DELETE");
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public ListBundle fetchResults(long eventId, long lastUpdateTime) 
			throws MySeatApiException {
		// -1 selects the overload's default for its third argument.
		return fetchResults(eventId, lastUpdateTime, -1);
	}

	public Pair<List<ACTeamMember>, List<ACTeam>> getRosterPair(long teamId, String rosterName) 
			throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("teams/");
		url.append(teamId);
		url.append("/roster/?");

		try {
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		// The roster name goes in after the auth parameters without URL encoding, so it must
		// already be safe to use in a query string.
		url.append("&roster_id=");
		url.append(rosterName);

		try {
			URL u = new URL(url.toString());

			String rawData = this.request(u, null, 200, "GET");

			JSONObject jsonRoot;
			List<ACTeamMember> currentRoster = new ArrayList<ACTeamMember>();
			List<ACTeam> availableRosters = new ArrayList<ACTeam>();
			try {
				jsonRoot = new JSONObject(rawData);

				// Both "roster" and "available_rosters" must be present. If either is missing, the
				// whole call fails as "Bad JSON" instead of returning a partial pair.
				JSONArray currentRosterJSONArray = jsonRoot.getJSONArray("roster");
				int num = currentRosterJSONArray.length();
				for (int i = 0; i < num; i++) {
					JSONObject player = currentRosterJSONArray.getJSONObject(i);
					ACTeamMember member = ACTeamMemberParser.parseACTeamMember(player);
					currentRoster.add(member);
				}

				JSONArray availableRostersJSONArray = jsonRoot.getJSONArray("available_rosters");
				num = availableRostersJSONArray.length();
				for (int i = 0; i < num; i++) {
					JSONObject rosterJSON = availableRostersJSONArray.getJSONObject(i);
					ACTeam team = ACTeamParser.parseACTeam(rosterJSON);
					availableRosters.add(team);
				}

			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return new Pair<List<ACTeamMember>, List<ACTeam>>(currentRoster, availableRosters);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}
}
