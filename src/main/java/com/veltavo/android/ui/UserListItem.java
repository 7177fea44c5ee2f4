/*
 * A User copy marked as a list header or an ordinary row, for lists of users. The constructor
 * passes every value of the given user to the superclass constructor and adds the header flag.
 * UserViewType names header and row kinds for pending-sent, pending and accepted friends.
 */
package com.veltavo.android.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.veltavo.android.model.User;

public class UserListItem extends User
{
    private static final long serialVersionUID = 1L;
    /**
     * The creator builds plain User objects, so an item read back from a Parcel is a User, not a
     * UserListItem, and has no header flag.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>()
    {
        @Override
        public User createFromParcel(Parcel source)
        {
            return new User(source);
        }

        @Override
        public User[] newArray(int size)
        {
            return new User[size];
        }
    };

    private boolean header;

    public enum UserViewType
    {
        FRIEND_PENDING_SENT_HEADER,
        FRIEND_PENDING_HEADER,
        FRIEND_HEADER,
        FRIEND_PENDING_SENT,
        FRIEND_PENDING,
        FRIEND;
    }

    public UserListItem(User user, boolean header)
    {
        // Arguments must follow the User constructor's parameter order; a field added to User is
        // copied only if it is also added here.
        super(user.getId(),
                user.getName(),
                user.getPicture(),
                user.getPhone(),
                user.isHasPassword(),
                user.getCity(),
                user.getEmail(),
                user.getFacebookId(),
                user.getFacebookAccessToken(),
                user.getFacebookAccessTokenExpiry(),
                user.getRelationship(),
                user.getFriendCount(),
                user.getNotificationsCount(),
                user.getPendingFriendsCount(),
                user.getPostalCode(),
                user.getCreated(),
                user.isVerified(),
                user.getTwitterId(),
                user.getTwitterUsername(),
                user.getTwitterAuthToken(),
                user.getTwitterAuthTokenSecret(),
                user.isMember(),
                user.getGcWaiver(),
                user.getHeadline(),
                user.getAboutYou());
        this.header = header;
    }

    public boolean isHeader()
    {
        return header;
    }

    public void setHeader(boolean header)
    {
        this.header = header;
    }

}
