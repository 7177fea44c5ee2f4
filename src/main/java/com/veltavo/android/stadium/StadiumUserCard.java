/*
 * Fills a stadium card's views with either one user or a group of users. The constructor looks up
 * the avatar, name and seating views and an optional avatar container once, and keeps the context
 * for resources and image loading. bindUser shows the user's picture or a default avatar, the
 * name, and a seating line built from the section, row and seat of the user's game status.
 * bindUsers hands a list of one to bindUser; a larger group gets a group icon, the first user's
 * section, and a count that reads "You and N other(s)" when the signed-in client's user id is in
 * the list.
 */
package com.veltavo.android.stadium;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavo.android.model.Status;
import com.veltavo.android.model.User;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;

import java.util.List;

public class StadiumUserCard {

    private ImageView avatarView;
    private TextView nameView;
    private TextView seatingView;
    /**
     * May be null because findViewById returns null when the root view has no
     * user_avatar_container, so both bind methods check it before setting the background.
     */
    private View avatarContainer;
    private Context context;

    public StadiumUserCard(Context context, View rootView) {
        this.context = context;
        avatarView = (ImageView) rootView.findViewById(R.id.stadium_user_avatar);
        nameView = (TextView) rootView.findViewById(R.id.stadium_user_name);
        seatingView = (TextView) rootView.findViewById(R.id.stadium_user_seating);
        avatarContainer = rootView.findViewById(R.id.user_avatar_container);
    }

    public void bindUser(User user) {
        // Set the background of the icon container
        if(avatarContainer != null ) {
            avatarContainer.setBackgroundDrawable(context.getResources().getDrawable( R.drawable.rounded_corners_stadium_friends ));
        }
        LogoImageLoader loader;

        // With a picture, the best image for 180x180 is loaded from its URL; without one, the
        // default avatar resource is used. Both branches make the avatar visible.
        if(user.getPicture() != null ) {
            loader = LogoImageLoader.withUrl(context, user.getPicture().getBestImage(180,180).getSourceURL());
            avatarView.setVisibility(View.VISIBLE);
        } else {
            loader = LogoImageLoader.withResource(context, R.drawable.default_avatar);
            avatarView.setVisibility(View.VISIBLE);
        }

        loader.loadIntoSized(avatarView, Color.BLACK, 1);

        nameView.setText(user.getName());
        Status status = user.getUserGameStatus();



        // A null status clears the seating text, so a card rebound from another user keeps no old
        // seating line.
        if(status != null ) {
            // Set the seating info
            String seating = "";

            String section = status.getSection();
            String row = status.getRow();
            String seat = status.getSeat();

            // Only non-empty parts are added, with " / " between them. For example section "12",
            // row "" and seat "7" give "Section 12 / Seat 7"; all three empty give "".
            if (section != null && section.length() != 0) {
                seating += "Section " + section;
            }

            if (row != null && row.length() != 0) {
                if (seating.length() != 0) {
                    seating += " / ";
                }
                seating += "Row " + row;
            }

            if (seat != null && seat.length() != 0) {
                if (seating.length() != 0) {
                    seating += " / ";
                }
                seating += "Seat " + seat;
            }
            seatingView.setText(seating);
        } else {
            seatingView.setText("");
        }
    }

    /**
     * Expects at least one user: an empty list goes to the else branch, where users.get(0) throws.
     */
    public void bindUsers(List<User> users) {
        if( users.size() > 1 ) {
            if(avatarContainer != null ) {
                avatarContainer.setBackgroundDrawable(context.getResources().getDrawable( R.drawable.rounded_corners_stadium_users ));
            }
            boolean hasUser = false;
            for( int i = 0; i < users.size(); ++i ) {
                // A stored user id of zero or below never counts as a match, even if a user in the
                // list has that id. The loop stops at the first match.
                if( MySeatApiClient.getInstance(context).getUserId() > 0 && users.get(i).getId() == MySeatApiClient.getInstance(context).getUserId() ) {
                    hasUser = true;
                    break;
                }
            }
            if(hasUser) {
                // The section comes from the first user only, so that user must have a non-null
                // game status or this line throws.
                nameView.setText("Section " + users.get(0).getUserGameStatus().getSection());
                // The count leaves out the signed-in user: 2 users give "You and 1 other", 4 users
                // give "You and 3 others".
                if( users.size() > 2 ) {
                    seatingView.setText("You and " + (users.size() - 1) + " others");
                } else {
                    seatingView.setText("You and " + (users.size() - 1) + " other");
                }
            } else {
                nameView.setText("Section " + users.get(0).getUserGameStatus().getSection());
                // Without the signed-in user the whole list is counted, e.g. 3 users give "3
                // Users".
                seatingView.setText(users.size() + " Users");
            }
            LogoImageLoader loader;
            // The group icon replaces any avatar left in the view by an earlier bindUser.
            loader = LogoImageLoader.withResource(context, R.drawable.users_2x);
            loader.loadIntoSized(avatarView, 0, 1);
        } else {
            bindUser(users.get(0));
        }



    }
}
