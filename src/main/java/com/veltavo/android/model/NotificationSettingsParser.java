package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsParser {
    /**
     * Reads the fourteen per-category notification settings as ints. Every key is required, so a
     * response missing any one category throws JSONException.
     */
    public static NotificationSettings parseNotificationSettings(JSONObject jo) throws JSONException {
        int friendJoinGame = jo.getInt("friend_join_game");
        int friendAttendGame = jo.getInt("friend_attend_game");
        int facebookFriendSignup = jo.getInt("facebook_friend_signup");
        int postComment = jo.getInt("post_comment");
        int follow = jo.getInt("follow");
        int friendRequest = jo.getInt("friend_request");
        int promotion = jo.getInt("promotion");
        int auction = jo.getInt("auction");
        int newVideo = jo.getInt("new_video");
        int gameStart = jo.getInt("game_start");
        int gameEnd = jo.getInt("game_end");
        int scoringPlay = jo.getInt("scoring_play");
        int news = jo.getInt("news");
        int esksConnectStarted = jo.getInt("esks_connect_started");

        // The constructor takes these fourteen ints by position alone, so adding or reordering a
        // setting means keeping this argument order in line with NotificationSettings.
        return new NotificationSettings(friendJoinGame, friendAttendGame, facebookFriendSignup,
                postComment, follow, friendRequest, promotion, auction, newVideo, gameStart,
                gameEnd, scoringPlay, news, esksConnectStarted);
    }
}
