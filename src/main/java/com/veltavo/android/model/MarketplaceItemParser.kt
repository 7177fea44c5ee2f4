/*
 * Builds a MarketplaceItem from one JSON object, delegating the exhibitor to ExhibitorParser, the
 * user to UserParser, each picture to PictureParser and both timestamps to
 * DateUtils.parseUtcDateTime. Nested objects and dates are wrapped in try/catch so their failures
 * become null fields, while id, is_watched, pictures, type, description, is_exclusive and
 * phone_contact_method are required and their absence throws JSONException.
 */
package com.veltavo.android.model

import com.veltavo.android.util.DateUtils
import java.text.ParseException
import org.json.JSONException
import org.json.JSONObject

class MarketplaceItemParser {
    companion object Parser {

        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): MarketplaceItem {
            // Because the exhibitor call catches JSONException, an exhibitor lacking its
            // categories array yields a null exhibitor and the item is still built. The date
            // fields catch both exception types, so a missing created_datetime gives null just
            // like an unparsable one; pictures keep their array order.
            return MarketplaceItem(
                id = jsonObject.getLong("id"),
                exhibitor = try { ExhibitorParser.Parser.parse(jsonObject.getJSONObject("exhibitor")) } catch (e: JSONException) { null },
                title = if (!jsonObject.isNull("title")) jsonObject.getString("title") else null,
                user = try { UserParser.parse(jsonObject.getJSONObject("user")) } catch (e: JSONException) { null },
                price = if (!jsonObject.isNull("price")) jsonObject.getString("price") else null,
                priceType = if (!jsonObject.isNull("price_type")) jsonObject.getString("price_type") else null,
                isWatched = jsonObject.getBoolean("is_watched"),
                pictures = jsonObject.getJSONArray("pictures").let { picturesArray -> (0 until picturesArray.length()).map { PictureParser.parsePicture(picturesArray.getJSONObject(it)) } },
                type = jsonObject.getString("type"),
                description = jsonObject.getString("description"),
                phone = if (!jsonObject.isNull("phone")) jsonObject.getString("phone") else null,
                email = if (!jsonObject.isNull("email")) jsonObject.getString("email") else null,
                created = try { DateUtils.parseUtcDateTime(jsonObject.getString("created_datetime")) } catch (e: ParseException) { null } catch (e: JSONException) { null },
                exclusiveEndTime = try { DateUtils.parseUtcDateTime(jsonObject.getString("exclusive_end_time")) } catch (e: ParseException) { null } catch (e: JSONException) { null },
                isExclusive = jsonObject.getBoolean("is_exclusive"),
                phoneContactMethod = jsonObject.getInt("phone_contact_method")
            )
        }
    }
}
