/*
 * Turns a notification's extra payload into a NotificationExtra that holds the related content
 * objects and a game id. Each object is read from its own key and handed to its own parser or
 * decoder. Every key is optional because each lookup sits in its own try block. A missing key, a
 * value of the wrong type or a JSONException from a nested parser leaves only that slot null, or
 * gameId 0, and the other keys are still read.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationExtraParser {
    
    public static NotificationExtra parseNotificationExtra(JSONObject jsonObject) throws JSONException {
        Auction auction = null;
        Promotion promotion = null;
        Event event = null;
        Video video = null;
        SponsoredPost sponsoredPost = null;
        News news = null;
        Prediction prediction = null;
        PredictionPrize predictionPrize = null;
        Track track = null;
        MarketplaceItem marketplaceItem = null;
        Exhibitor exhibitor = null;
        // 0 means no game id. It is the result both for a null input and for a missing or
        // non-numeric "game_id".
        long gameId = 0;
        
        // A null input is accepted and yields a NotificationExtra with every object null and
        // gameId 0, not a NullPointerException.
        if (jsonObject != null) {
            try {
                auction = AuctionParser.parse(jsonObject.getJSONObject("auction"));
            } catch (JSONException ignore) {}
            
            try {
                promotion = PromotionDecoder.decode(jsonObject.getJSONObject("promotion"));
            } catch (JSONException ignore) {}
            
            try {
                event = EventDecoder.decode(jsonObject.getJSONObject("event"));
            } catch (JSONException ignore) {}
            
            try {
                video = VideoParser.parseVideo(jsonObject.getJSONObject("video"));
            } catch (JSONException ignore) {}
            
            try {
                sponsoredPost = SponsoredPostParser.parseSponsoredPost(jsonObject.getJSONObject("sponsored_post"));
            } catch (JSONException ignore) {}
            
            try {
                news = NewsParser.parse(jsonObject.getJSONObject("news"));
            } catch (JSONException ignore) {}
            
            try {
                prediction = PredictionParser.parse(jsonObject.getJSONObject("prediction"));
            } catch (JSONException ignore) {}
            
            try {
                predictionPrize = PredictionPrizeDecoder.decode(jsonObject.getJSONObject("prediction_prize"));
            } catch (JSONException ignore) {}
            
            try {
                track = TrackDecoder.decode(jsonObject.getJSONObject("track"));
            } catch (JSONException ignore) {}
            
            try {
                marketplaceItem = MarketplaceItemParser.Parser.parse(jsonObject.getJSONObject("marketplace_item"));
            } catch (JSONException ignore) {}
            
            try {
                exhibitor = ExhibitorParser.Parser.parse(jsonObject.getJSONObject("exhibitor"));
            } catch (JSONException ignore) {}
            
            try {
                gameId = jsonObject.getLong("game_id");
            } catch (JSONException ignore) {}
        }
        
        // promotion comes before auction in the constructor's argument list, unlike the read order
        // above, so keep this order in step with the NotificationExtra constructor.
        return new NotificationExtra(promotion, auction, event, video, sponsoredPost, news, prediction, predictionPrize, track, marketplaceItem, exhibitor, gameId);
    }
    
}
