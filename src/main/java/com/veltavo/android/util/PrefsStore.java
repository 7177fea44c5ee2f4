/*
 * Keeps app state in one private SharedPreferences file: flags, counters, timestamps, livestream
 * settings, favorites, cached terms, a device id, and JSON lists of edited events and timeline
 * models. Accessors reach the file through getPreferences; the typed getters return their default
 * and the put helpers skip the write when it yields null. The put helpers write with commit, while
 * removeKey uses apply. Lists are stored as Gson JSON strings, and timeline models are wrapped by
 * InterfaceAdapter with their runtime class name so the declared ApiModel type can be read back as
 * that class. Staleness checks compare stored millisecond timestamps with the current clock.
 */
package com.veltavo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.veltavo.android.MySeatApplication;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.UserEntry;
import com.veltavo.android.music.SpotifyCredentials;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsStore {

	/**
	 * Key names in the shared file; changing one leaves values stored under the old name
	 * unreachable.
	 */
	private static final String CONNECT_URL = "esks_connect_url";
	private static final String NUM_NOTIFICATIONS = "num_notifications";
	private static final String IS_MEMBER = "is_member";
	private static final String DID_PREORDER = "did_preorder";
	private static final String MEMBER_PRODUCT_ID = "member_product_id";
	private static final String ARTIST_INTRO = "artist_intro";

	/**
	 * Returns 0 until setNotificationCount has stored a value.
	 */
	public static int getNotificationCount(Context context) {
		return getInt(context, NUM_NOTIFICATIONS, 0);
	}

	/**
	 * Opens the file named "myseat" in private mode. A null context makes the call throw
	 * NullPointerException, which is caught so callers get null and fall back to defaults or skip
	 * writes.
	 */
	private static SharedPreferences getPreferences(Context c) {
		SharedPreferences prefs;
		try {
			prefs = c.getSharedPreferences("myseat", Context.MODE_PRIVATE);
		} catch (NullPointerException e) {
			prefs = null;
		}
		return prefs;
	}

	/**
	 * Reads the JSON written by saveSpotifyCredentials. Returns null when nothing is stored or
	 * either token key is missing. org.json drops keys put with a null value, so after saving null
	 * credentials the lookup throws and this returns null.
	 */
	public static SpotifyCredentials getSpotifyCredentials(Context context) {
		String tokenString = getString(context, "spotify_token", null);
		if (tokenString == null) {
			return null;
		}
		try {
			JSONObject jsonTokens = new JSONObject(tokenString);
			String accessToken = jsonTokens.getString("access_token");
			String refreshToken = jsonTokens.getString("refresh_token");
			return new SpotifyCredentials(accessToken, refreshToken);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The default is also returned when the preferences file could not be opened.
	 */
	public static String getString(Context context, String key,
			String defaultValue) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			return sp.getString(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Returns the pair cached by saveTerms, with shipping terms first and auction terms second, or
	 * null when it was never saved or is too old.
	 */
	public static Pair<String, String> getTerms(final Context context) {
		long termsLastUpdated = getLong(context, "terms_last_updated_v2", 0);
		// Zero is the getLong default, meaning saveTerms has never run.
		if (termsLastUpdated == 0) {
			return null;
		}
		// Terms older than one day are treated as missing
		if (termsLastUpdated - new Date().getTime() < -86400000L) {
			return null;
		}
		return Pair.create(getString(context, "shipping_terms", null), getString(context, "auction_terms", null));
	}

	/**
	 * Returns a new empty list when nothing is stored under the key, so callers can iterate
	 * without a null check.
	 */
	private static List<ApiModel> loadTimelineModels(Context context, String key) {
		SharedPreferences sp = getPreferences(context);
		List<ApiModel> models = new ArrayList<>();
		if (sp != null) {
			String modelsJson = sp.getString(key, null);
			if (modelsJson != null) {
				GsonBuilder gsonBuilder = new GsonBuilder();
				// Stored entries are wrappers with "type" and "data" members; without this adapter
				// Gson could not build elements of the declared ApiModel type.
				gsonBuilder.registerTypeAdapter(ApiModel.class,
						new InterfaceAdapter<ApiModel>());
				Gson gson = gsonBuilder.create();
				List<ApiModel> list = gson.fromJson(modelsJson,
						new TypeToken<List<ApiModel>>() {
						}.getType());
				models = list;
			}
		}
		return models;
	}

	/**
	 * Returns the list built up by saveUpdatedTimelineModel and emptied by
	 * clearUpdatedTimelineModels.
	 */
	public static List<ApiModel> getUpdatedTimelineModels(Context context) {
		return loadTimelineModels(context, "updated_timeline_models");
	}

	public static boolean hasShownConnectAlert(Context context) {
		return getBoolean(context, "has_shown_esks_connect_alert", false);
	}

	public static boolean hasSeenArtistIntro(Context context) {
		return getBoolean(context, ARTIST_INTRO, false);
	}

	public static boolean hasSplashAnimated(Context c) {
		return getBoolean(c, "HasSplashAnimated", false);
	}

	/**
	 * Only a timestamp written by saveFavoriteIds can make favorites stale. With no stamp this
	 * returns false. For example, a save 30 hours ago is 108,000,000 ms old, at least 86,400,000,
	 * so favorites are stale.
	 */
	public static boolean isFavoritesStale(Context context) {
		boolean stale = false;
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			long time = sp.getLong("f_time", 0);
			if (time > 0) {
				long now = System.currentTimeMillis();
				// Stale after one day
				if ((now - time) >= 86400000L) {
					stale = true;
				}
			}
		}
		return stale;
	}

	/**
	 * Uses the application context rather than a caller's, so it can be called without a Context
	 * at hand; the livestream accessors below do the same.
	 */
	public static boolean isLivestreamDebugMode() {
		final Context context = MySeatApplication.getAppContext();
		return getBoolean(context, "livestream_debug_mode", false);
	}

	public static boolean isLivestreamTestMode() {
		final Context context = MySeatApplication.getAppContext();
		return getBoolean(context, "livestream_test_mode", false);
	}

	/**
	 * Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 in the default time zone. January to
	 * May and December count as off season, June to November do not.
	 */
	public static boolean isOffSeason() {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		int month = (c.get(Calendar.MONTH) + 1);
		return month < 6 || month > 11;
	}

	/**
	 * commit writes synchronously and blocks the calling thread until the value is stored; the
	 * other put helpers below follow the same pattern.
	 */
	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean(key, value);
			edit.commit();
		}
	}

	/**
	 * Joins the ids with commas, for example ["a","b"] becomes "a,b", and stamps f_time for
	 * isFavoritesStale. A null or empty list clears both keys instead. getFavoriteIds splits on
	 * commas, so an id containing a comma reads back as several ids.
	 */
	public static void saveFavoriteIds(Context context, List<String> ids) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			if (ids == null || ids.isEmpty()) {
				clearFavorites(context);
			} else {
				SharedPreferences.Editor edit = sp.edit();
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (String id : ids) {
					if (!first) {
						sb.append(",");
					}
					sb.append(id);
					first = false;
				}
				edit.putString("f_id", sb.toString());
				edit.putLong("f_time", System.currentTimeMillis());
				edit.commit();
			}
		}
	}

	public static void putFloat(Context context, String key, float value) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putFloat(key, value);
			edit.commit();
		}
	}

	public static void putInt(Context context, String key, int value) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt(key, value);
			edit.commit();
		}
	}

	public static void putLong(Context context, String key, long value) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putLong(key, value);
			edit.commit();
		}
	}

	public static void putString(Context context, String key, String value) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putString(key, value);
			edit.commit();
		}
	}

	/**
	 * Removing f_time as well makes isFavoritesStale return false, and getFavoriteIds returns
	 * null.
	 */
	public static void clearFavorites(Context context) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			edit.remove("f_id");
			edit.remove("f_time");
			edit.commit();
		}
	}

	/**
	 * Stores the same default URL that getConnectUrl falls back to.
	 */
	public static void resetConnectUrl(Context context) {
		setConnectUrl(context, "https://live.example/connect/index.html");
	}

	/**
	 * Goes through the upsert, so deleting the same model twice keeps a single entry in the
	 * deleted list.
	 */
	public static void deleteTimelineModel(Context context, ApiModel model) {
		upsertTimelineModel(context, model, "deleted_timeline_models");
	}

	public static void setDidPreorder(Context context, boolean isMember) {
		SharedPreferences sp = getPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(DID_PREORDER, isMember);
		editor.commit();
	}

	public static void setConnectUrl(Context context, String connectUrl) {
		putString(context, CONNECT_URL, connectUrl);
	}

	/**
	 * Loads the JSON list under the key, replaces the first entry equal to the event or appends
	 * it, then writes the whole list back. Matching relies on Event.equals, so what counts as the
	 * same event is decided there.
	 */
	private static void upsertEvent(Context context, Event event, String key) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			Gson gson = new GsonBuilder().create();

			String eventsJson = sp.getString(key, null);
			List<Event> events = new ArrayList<>();

			// The same token is used to read and write, so the element type stays List<Event> both
			// ways.
			TypeToken<List<Event>> token = new TypeToken<List<Event>>() {};
			if (eventsJson != null) {
				events = gson.fromJson(eventsJson, token.getType());
			}

			boolean found = false;
			for (int i = 0; i < events.size(); i++) {
				Event candidate = events.get(i);
				if (event.equals(candidate)) {
					events.set(i, event);
					found = true;
					break;
				}
			}
			if (!found) {
				events.add(event);
			}

			// Written through putString, so the full list is re-serialized and committed on every
			// upsert.
			putString(context, key, gson.toJson(events, token.getType()));
		}
	}

	public static void clearDeletedTimelineModels(Context context) {
		removeKey(context, "deleted_timeline_models");
	}

	public static void saveUpdatedScheduleEvent(Context context, Event event) {
		upsertEvent(context, event, "updated_schedule_events");
	}

	public static void clearUpdatedScheduleEvents(Context context) {
		removeKey(context, "updated_schedule_events");
	}

	public static void saveUpdatedVenueEvent(Context context, Event event) {
		upsertEvent(context, event, "updated_venue_events");
	}

	public static void clearUpdatedVenueEvents(Context context) {
		removeKey(context, "updated_venue_events");
	}

	public static void setGotoTime(Context ctx, long gotoTime) {
		PrefsStore.putLong(ctx, "goto", gotoTime);
	}

	/**
	 * Uses apply, which writes to disk asynchronously, unlike the commit in the put helpers. Later
	 * reads in the same process see the removal at once.
	 */
	private static void removeKey(Context context, String key) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			edit.remove(key);
			edit.apply();
		}
	}

	public static void setHasShownConnectAlert(Context context,
			boolean hasShown) {
		putBoolean(context, "has_shown_esks_connect_alert", hasShown);
	}

	public static void clearLiveRequest(Context context) {
		removeKey(context, "live_request");
	}

	public static void setArtistIntroSeen(Context context) {
		putBoolean(context, ARTIST_INTRO, true);
	}

	/**
	 * Gson adapter that serializes each value as an object {"type": runtime class name, "data":
	 * the value's own JSON}, and reverses this on read by loading that class by name.
	 */
	private static final class InterfaceAdapter<T> implements
			JsonSerializer<T>, JsonDeserializer<T> {

		/**
		 * Throws JsonParseException when the member is absent, so a stored element without the
		 * wrapper shape fails the whole read.
		 */
		private JsonElement getRequiredMember(JsonObject wrapper,
				String memberName) {
			JsonElement member = wrapper.get(memberName);
			if (member == null) {
				throw new JsonParseException("no '" + memberName
						+ "' member found in what was expected to be " +
						"an interface wrapper");
			}
			return member;
		}

		/**
		 * If the stored class name no longer resolves, for example after a rename, the
		 * ClassNotFoundException becomes a JsonParseException.
		 */
		private Type resolveType(JsonElement typeElement) {
			try {
				String className = typeElement.getAsString();
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new JsonParseException(e);
			}
		}

		@Override
		public T deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {

			// Assumes each element is a JSON object; any other JSON shape fails this cast.
			JsonObject wrapper = (JsonObject) json;
			JsonElement typeElement = getRequiredMember(wrapper, "type");
			JsonElement data = getRequiredMember(wrapper, "data");
			Type actualType = resolveType(typeElement);

			// The adapter is registered for ApiModel exactly, so deserializing as the concrete
			// class uses Gson's normal handling instead of calling back into this method.
			return context.deserialize(data, actualType);
		}

		@Override
		public JsonElement serialize(T src, Type typeOfSrc,
				JsonSerializationContext context) {

			JsonObject wrapper = new JsonObject();
			wrapper.addProperty("type", src.getClass().getName());
			// Serializing without a type uses the value's runtime class, so this does not re-enter
			// the adapter and the data keeps that class's fields.
			wrapper.add("data", context.serialize(src));
			return wrapper;
		}
	}

	public static void setLivestreamAudioBitrate(int audioBitrate) {
		final Context context = MySeatApplication.getAppContext();
		putInt(context, "livestream_audio_bitrate", audioBitrate);
	}

	/**
	 * Returns the stored id when present. Otherwise it derives a name-based UUID from ANDROID_ID,
	 * so the same ANDROID_ID always yields the same UUID, then stores it. A null context gives a
	 * fresh random UUID on every call, and that UUID is not stored.
	 */
	public static UUID getDeviceId(Context context) {
		String id = getString(context, "device_id", null);
		if (id != null) {
			return UUID.fromString(id);
		}

		if (context == null) {
			return UUID.randomUUID();
		}

		id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		UUID newId;
		// One specific ANDROID_ID value is not hashed; a random UUID is used in its place.
		if ("9774d56d682e549c".equals(id)) {
			newId = UUID.randomUUID();
		} else {
			newId = UUID.nameUUIDFromBytes(
					id.getBytes(StandardCharsets.UTF_8));
		}

		// Storing the result makes later calls return the same id, including a random one.
		putString(context, "device_id", newId.toString());

		return newId;
	}

	public static void setLivestreamPublishSampleRate(int sampleRate) {
		final Context context = MySeatApplication.getAppContext();
		putInt(context, "livestream_publish_sample_rate", sampleRate);
	}

	/**
	 * Falls back to the same URL that resetConnectUrl stores.
	 */
	public static String getConnectUrl(Context context) {
		String url = getString(context, CONNECT_URL, "https://live.example/connect/index.html");
		return url;
	}

	public static void setLivestreamBufferTime(float bufferTime) {
		final Context context = MySeatApplication.getAppContext();
		putFloat(context, "livestream_buffer_time", bufferTime);
	}

	public static void clearUpdatedTimelineModels(Context context) {
		removeKey(context, "updated_timeline_models");
	}

	/**
	 * Plain Gson is enough here because Event is a concrete type. Like loadTimelineModels, it
	 * returns an empty list when the key is absent.
	 */
	private static List<Event> loadEvents(Context context, String key) {
		SharedPreferences sp = getPreferences(context);
		List<Event> events = new ArrayList<>();
		if (sp != null) {
			String eventsJson = sp.getString(key, null);
			if (eventsJson != null) {
				Gson gson = new GsonBuilder().create();
				List<Event> list = gson.fromJson(eventsJson,
						new TypeToken<List<Event>>() {
						}.getType());
				events = list;
			}
		}
		return events;
	}

	public static List<Event> getUpdatedScheduleEvents(Context context) {
		return loadEvents(context, "updated_schedule_events");
	}

	public static List<Event> getUpdatedVenueEvents(Context context) {
		return loadEvents(context, "updated_venue_events");
	}

	public static void setLivestreamDebugMode(boolean debugMode) {
		final Context context = MySeatApplication.getAppContext();
		putBoolean(context, "livestream_debug_mode", debugMode);
	}

	/**
	 * Reverses saveFavoriteIds by splitting on commas, for example "a,b" gives [a, b]. Returns
	 * null rather than an empty list when nothing is stored. The result is a mutable ArrayList.
	 */
	public static List<String> getFavoriteIds(Context context) {
		SharedPreferences sp = getPreferences(context);
		List<String> result = null;
		if (sp != null) {
			String favs = sp.getString("f_id", null);
			if (favs != null) {
				result = new ArrayList<String>(Arrays.asList(favs.split(",")));
			}
		}
		return result;
	}

	public static float getFloat(Context context, String key, float defaultValue) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			return sp.getFloat(key, defaultValue);
		}
		return defaultValue;
	}

	public static void setLivestreamTestMode(boolean testMode) {
		final Context context = MySeatApplication.getAppContext();
		putBoolean(context, "livestream_test_mode", testMode);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			return sp.getInt(key, defaultValue);
		}
		return defaultValue;
	}

	public static void setLivestreamVideoBitrate(int videoBitrate) {
		final Context context = MySeatApplication.getAppContext();
		putInt(context, "livestream_video_bitrate", videoBitrate);
	}

	public static void setHasSplashAnimated(Context c, boolean hasSeenSplash) {
		putBoolean(c, "HasSplashAnimated", hasSeenSplash);
	}

	/**
	 * Same read, replace-or-append and write-back cycle as upsertEvent, but with InterfaceAdapter
	 * so each model keeps its runtime class in the stored JSON.
	 */
	private static void upsertTimelineModel(Context context, ApiModel model,
			String key) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(ApiModel.class,
					new InterfaceAdapter<ApiModel>());
			Gson gson = gsonBuilder.create();

			String modelsJson = sp.getString(key, null);
			List<ApiModel> models = new ArrayList<>();

			TypeToken<List<ApiModel>> token = new TypeToken<List<ApiModel>>() {
			};
			if (modelsJson != null) {
				models = gson.fromJson(modelsJson, token.getType());
			}

			boolean found = false;
			for (int i = 0; i < models.size(); i++) {
				ApiModel candidate = models.get(i);
				// Matching relies on the model's equals, so the first stored entry it accepts is
				// overwritten.
				if (model.equals(candidate)) {
					models.set(i, model);
					found = true;
					break;
				}
			}
			if (!found) {
				models.add(model);
			}

			putString(context, key, gson.toJson(models, token.getType()));
		}
	}

	/**
	 * Returns null when the file is unavailable or clearLiveRequest has removed the entry.
	 */
	public static UserEntry getLiveRequest(Context context) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			String json = sp.getString("live_request", null);
			if (json != null) {
				Gson gson = new GsonBuilder().create();
				UserEntry userResult = gson.fromJson(json,
						new TypeToken<UserEntry>() {
						}.getType());
				return userResult;
			}
		}
		return null;
	}

	public static void setNotificationCount(Context context, int number) {
		putInt(context, NUM_NOTIFICATIONS, number);
	}

	/**
	 * The livestream getters below return their hard-coded default until the matching setter has
	 * stored a value.
	 */
	public static int getLivestreamAudioBitrate() {
		final Context context = MySeatApplication.getAppContext();
		return getInt(context, "livestream_audio_bitrate", 128);
	}

	/**
	 * With null credentials both tokens are put as null, which org.json drops, so "{}" is stored
	 * and getSpotifyCredentials later returns null. A JSONException is swallowed, and nothing is
	 * saved in that case.
	 */
	public static void saveSpotifyCredentials(SpotifyCredentials credentials, Context context) {
		JSONObject credentialsTokens = new JSONObject();
		String accessToken = null;
		String refreshToken = null;
		if (credentials != null) {
			accessToken = credentials.getAccessToken();
			refreshToken = credentials.getRefreshToken();
		}
		try {
			credentialsTokens.put("access_token", accessToken);
			credentialsTokens.put("refresh_token", refreshToken);

			putString(context, "spotify_token", credentialsTokens.toString());
		} catch (JSONException e) {
		}
	}

	public static int getLivestreamPublishSampleRate() {
		final Context context = MySeatApplication.getAppContext();
		return getInt(context, "livestream_publish_sample_rate", 44100);
	}

	/**
	 * terms must be non-null. The timestamp written last is what getTerms uses to judge freshness.
	 */
	public static void saveTerms(Context context,
			Pair<String, String> terms) {
		putString(context, "shipping_terms", terms.first);
		putString(context, "auction_terms", terms.second);
		putLong(context, "terms_last_updated_v2", new Date().getTime());
	}

	public static float getLivestreamBufferTime() {
		final Context context = MySeatApplication.getAppContext();
		return getFloat(context, "livestream_buffer_time", 1.0f);
	}

	public static int getLivestreamPublishFramerate() {
		final Context context = MySeatApplication.getAppContext();
		return getInt(context, "livestream_publish_framerate", 30);
	}

	public static void saveUpdatedTimelineModel(Context context, ApiModel model) {
		upsertTimelineModel(context, model, "updated_timeline_models");
	}

	public static List<ApiModel> getDeletedTimelineModels(Context context) {
		return loadTimelineModels(context, "deleted_timeline_models");
	}

	public static int getLivestreamSubscribeFramerate() {
		final Context context = MySeatApplication.getAppContext();
		return getInt(context, "livestream_subscribe_framerate", 30);
	}

	public static int getLivestreamSubscribeSampleRate() {
		final Context context = MySeatApplication.getAppContext();
		return getInt(context, "livestream_subscribe_sample_rate", 44100);
	}

	public static int getLivestreamVideoBitrate() {
		final Context context = MySeatApplication.getAppContext();
		return getInt(context, "livestream_video_bitrate", 2500);
	}

	public static long getLong(Context context, String key, long defaultValue) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			return sp.getLong(key, defaultValue);
		}
		return defaultValue;
	}

	public static void setLivestreamPublishFramerate(int publishFramerate) {
		final Context context = MySeatApplication.getAppContext();
		putInt(context, "livestream_publish_framerate", publishFramerate);
	}

	public static void setLivestreamSubscribeFramerate(int subscribeFramerate) {
		final Context context = MySeatApplication.getAppContext();
		putInt(context, "livestream_subscribe_framerate", subscribeFramerate);
	}

	public static void setLivestreamSubscribeSampleRate(int sampleRate) {
		final Context context = MySeatApplication.getAppContext();
		putInt(context, "livestream_subscribe_sample_rate", sampleRate);
	}

	/**
	 * Stored as Gson JSON and read back by getLiveRequest with the same UserEntry type.
	 */
	public static void saveLiveRequest(Context context,
			UserEntry info) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			Gson gson = new GsonBuilder().create();
			String json = gson.toJson(info,
					new TypeToken<UserEntry>() {
					}.getType());
			putString(context, "live_request", json);
		}
	}

	public static boolean getBoolean(Context context, String key,
			boolean defaultValue) {
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			return sp.getBoolean(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Three separate commits. The timestamp is what isMembershipStale measures from.
	 */
	public static void saveMembership(Context context, boolean isMember, String productId) {
		putBoolean(context, IS_MEMBER, isMember);
		putString(context, MEMBER_PRODUCT_ID, productId);
		putLong(context, "membership_last_validated_timestamp", System.currentTimeMillis());
	}

	/**
	 * Only a timestamp written by saveMembership can make membership stale. Without one this
	 * returns false. For example, a validation 90 minutes ago is 5,400,000 ms old, at least
	 * 3,600,000, so membership is stale.
	 */
	public static boolean isMembershipStale(Context context) {
		boolean stale = false;
		SharedPreferences sp = getPreferences(context);
		if (sp != null) {
			long time = sp.getLong("membership_last_validated_timestamp", 0);
			if (time > 0) {
				long now = System.currentTimeMillis();
				// Stale after one hour
				if ((now - time) >= 3600000L) {
					stale = true;
				}
			}
		}
		return stale;
	}

}
