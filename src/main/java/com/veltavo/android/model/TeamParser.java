/*
 * Converts a team JSON object into a Team. The id, full_name, display_name, name_short,
 * twitter_username and instagram_business_account_id keys are required and throw JSONException out
 * of parse. The region, plain name, LinkedIn, Shopify and members-only keys default to empty or
 * false, and the stadium and logo may be null.
 */
package com.veltavo.android.model;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamParser {

    public static Team parse(JSONObject json) throws JSONException {

        long id = json.getLong("id");
        String fullName = json.getString("full_name");
        String displayName = json.getString("display_name");
        String nameShort = json.getString("name_short");
        String nameRegion = "";
        try {
            nameRegion = json.getString("name_region");
        } catch (JSONException e) { /* normal; do nothing */ }

        Stadium stadium = null;
        try {
            // Any JSONException leaves the stadium null, including one raised inside
            // StadiumParser.
            stadium = StadiumParser.parseStadium(json.getJSONObject("stadium"));
        } catch (JSONException e) { /* normal; do nothing */ }

        Image logo = null;
        try {
            // Only the URL exceptions are caught here, and a caught one leaves the logo null. A
            // missing logo_url key throws JSONException out of parse.
            logo = ImageParser.fromUrl(json.getString("logo_url"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String twitterUsername = json.getString("twitter_username");
        String name = "";
        try {
            name = json.getString("name");
        } catch (JSONException e) { /* normal; do nothing */ }

        String instagramBizAcctId = json.getString("instagram_business_account_id");
        String linkedinOrgId = "";
        try {
            // The empty or false defaults here and below stay in place whenever a key is missing
            // or cannot be read as the wanted type.
            linkedinOrgId = json.getString("linkedin_client_id");
        } catch (JSONException je) {
        }

        String shopName = "";
        try {
            shopName = json.getString("shopify_shop_name");
        } catch (JSONException je) {
        }

        String storefrontAccessToken = "";
        try {
            storefrontAccessToken = json.getString("shopify_storefront_access_token");
        } catch (JSONException je) {
        }

        boolean isShopMembersOnly = false;
        try {
            isShopMembersOnly = json.getBoolean("is_shop_members_only");
        } catch (JSONException je) {
        }
        return new Team(id, fullName, displayName, nameShort, stadium, logo, twitterUsername, nameRegion, name, instagramBizAcctId, linkedinOrgId, shopName, storefrontAccessToken, isShopMembersOnly);
    }
}
