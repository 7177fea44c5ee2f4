/*
 * Classifies a link in resolveLink: empty first, then web, then the app's own scheme from
 * R.string.deep_link_domain, with any other scheme giving null. A deep link's path is tried
 * against ITEM_TYPES in array order, and the first prefix whose query parameter is present wins.
 * The label methods map a resulting type to a string resource named after it.
 */
package com.veltavo.android.util;

import android.content.Context;
import android.util.Pair;

import com.veltavo.gherbo.R;

import java.util.Map;

/**
 * The target of a carousel item, sponsored post or push is a link: a web URL, or a deep link that
 * MainActivity opens. A deep link with an id names one item of a target type; one without names a
 * page, whose type is its path.
 */
public class CarouselTargetUtils {

	// Deep-link path prefix and the item type it names, in the order MainActivity matches them.
	private static final String[][] ITEM_TYPES = {
			{"events/post", "post"}, {"eventpromotions", "event_promotion"}, {"events", "event_timeline"},
			{"saveimage", "save_image"}, {"albums", "albums"}, {"tracks", "tracks"},
			{"shopcollections", "shop_collection"}, {"shop", "shop_item"}, {"videos", "video_details"},
			{"marketplace", "marketplace_item"}, {"promotions", "promotion"}, {"auctions", "auction"},
			{"post", "user_post"}};

	/**
	 * The target type and its item id (the image URL for save_image), or the page type and null.
	 * A web link gives ("url", null), no link ("none", null), any other scheme null.
	 */
	public static Pair<String, String> resolveLink(String target, Context context) {
		if (target == null || target.equals("")) {
			return new Pair<>("none", null);
		}
		// Only the scheme checks use the lower-cased copy; path and parameters come from target,
		// so their case is kept.
		String lower = target.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			return new Pair<>("url", null);
		}
		if (!lower.startsWith(context.getString(R.string.deep_link_domain).toLowerCase() + "://")) {
			return null;
		}
		String path = StringUtils.stripSchemeAndQuery(target);
		Map<String, String> params = StringUtils.parseQueryParams(target);
		for (String[] itemType : ITEM_TYPES) {
			// save_image reads url, every other type reads id. Order matters: shopcollections/…
			// with an id gives shop_collection because it is tried before shop. A prefix that
			// lacks its parameter falls through to later entries or to the page case.
			String data = params.get(itemType[1].equals("save_image") ? "url" : "id");
			if (path.startsWith(itemType[0]) && data != null) {
				return new Pair<>(itemType[1], data);
			}
		}
		// A trailing slash is dropped, so music/ and music name the same page.
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return new Pair<>(path, null);
	}

	/**
	 * The name of an item target type, e.g. "Video" for video_details.
	 */
	public static String getTargetLabel(String type, Context context) {
		return label("target_" + type, type, context);
	}

	/**
	 * The name of a page target, e.g. "Music" for music.
	 */
	public static String getPageLabel(String type, Context context) {
		// Resource names can't hold slashes, so page type a/b looks up page_a_b.
		return label("page_" + type.replace('/', '_'), type, context);
	}

	private static String label(String name, String type, Context context) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// getIdentifier gives 0 for a missing resource, and the raw type is shown instead.
		return id == 0 ? type : context.getString(id);
	}
}
