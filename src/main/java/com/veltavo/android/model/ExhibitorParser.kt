/*
 * Builds an Exhibitor from one JSON object, reading flat fields directly and handing nested
 * objects to PictureParser, UserParser, DealerCategoryParser and DealerTagParser. Required keys
 * (id, the three flags, categories and tags) throw JSONException when missing, while optional text
 * fields use isNull() checks so absent keys and JSON nulls both become null. MarketplaceItemParser
 * calls it for an item's exhibitor and turns any such exception into a null exhibitor.
 */
package com.veltavo.android.model

import org.json.JSONException
import org.json.JSONObject

class ExhibitorParser {
    companion object Parser {
        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): Exhibitor {
            // The user key is the one optional field read with try/catch: a missing, null or
            // non-object user, or any JSONException raised while UserParser reads it, yields null
            // instead of failing the exhibitor. The coordinates are read with getDouble only after
            // isNull, so a missing address_latitude gives null instead of throwing.
            return Exhibitor(
                id = jsonObject.getLong("id"),
                booth = if (!jsonObject.isNull("booth")) jsonObject.getString("booth") else null,
                headline = if (!jsonObject.isNull("headline")) jsonObject.getString("headline") else null,
                name = if (!jsonObject.isNull("name")) jsonObject.getString("name") else null,
                favourited = jsonObject.getBoolean("has_favorited"),
                isPremium = jsonObject.getBoolean("is_premium"),
                isSponsor = jsonObject.getBoolean("is_sponsor"),
                picture = if (!jsonObject.isNull("picture")) PictureParser.parsePicture(jsonObject.getJSONObject("picture")) else null,
                categories = ArrayList<DealerCategory>().also {
                    // An absent categories key throws; an empty array leaves an empty list, and
                    // entries keep their array order.
                    val categoriesArray = jsonObject.getJSONArray("categories")
                    for (i in 0 until categoriesArray.length()) {
                        it.add(DealerCategoryParser.Parser.parse(categoriesArray.getJSONObject(i)))
                    }
                },
                tags = ArrayList<DealerTag>().also {
                    // Tags follow the same rule: the array is required, and an element that is not
                    // an object throws.
                    val tagsArray = jsonObject.getJSONArray("tags")
                    for (i in 0 until tagsArray.length()) {
                        it.add(DealerTagParser.Parser.parse(tagsArray.getJSONObject(i)))
                    }
                },
                about = if (!jsonObject.isNull("about")) jsonObject.getString("about") else null,
                phone = if (!jsonObject.isNull("phone")) jsonObject.getString("phone") else null,
                website = if (!jsonObject.isNull("website")) jsonObject.getString("website") else null,
                email = if (!jsonObject.isNull("email")) jsonObject.getString("email") else null,
                eBayStore = if (!jsonObject.isNull("ebay_store")) jsonObject.getString("ebay_store") else null,
                hopinBooth = if (!jsonObject.isNull("hopin_booth")) jsonObject.getString("hopin_booth") else null,
                user = try { UserParser.parse(jsonObject.getJSONObject("user")) } catch (e: JSONException) { null },
                latitude = if (jsonObject.isNull("address_latitude")) null else jsonObject.getDouble("address_latitude"),
                longitude = if (jsonObject.isNull("address_longitude")) null else jsonObject.getDouble("address_longitude"),
                address = if (!jsonObject.isNull("address")) jsonObject.getString("address") else null,
                contactEmail = if (!jsonObject.isNull("contact_email")) jsonObject.getString("contact_email") else null,
                messengerUsername = if (!jsonObject.isNull("messenger_username")) jsonObject.getString("messenger_username") else null
            )
        }
    }
}
