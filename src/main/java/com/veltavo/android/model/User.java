/*
 * Represents a user profile: contact details, linked Facebook and Twitter ids and tokens, friend
 * and notification counts, membership and verification flags, profile text and a game status.
 * Instances come from a full-argument constructor, a Parcel, a copy of another User, clone(), an
 * id alone, or a no-argument constructor that fills fixed default values. getPicture builds a
 * profile picture from the linked Facebook id or Twitter username when none is set and stores it
 * in the picture field. Writing to and reading from a Parcel follow one fixed field order, with
 * the created date carried as a UTC string.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User implements Parcelable, Serializable, Cloneable {
    private static final long serialVersionUID = 6L;

    private static final String TAG = User.class.getSimpleName();

    public static final String FIELD_HEADLINE = "headline";
    public static final String FIELD_ABOUT_YOU = "about";

    public static final String WAIVER_EXTRA_KEY = "gc_waiver";

    public static final String RELATIONSHIP_SELF = "self";
    public static final String RELATIONSHIP_FRIEND = "friend";
    public static final String RELATIONSHIP_PENDING_FRIEND = "pending_friend";
    public static final String RELATIONSHIP_PENDING_FRIEND_SENT = "pending_friend_sent";

    private long id;
    private String name;
    private Picture picture;
    private String phone;
    /**
     * Boxed so it can be null; the Parcel methods carry it with writeSerializable and
     * readSerializable, which keep null as null.
     */
    private Boolean hasPassword;
    private String city;
    private String email;
    /**
     * getPicture treats zero as having no Facebook account to take a picture from.
     */
    private long facebookId;
    private String facebookAccessToken;
    private long facebookAccessTokenExpiry;
    private String relationship;
    private int friendCount;
    private int notificationsCount;
    private int pendingFriendsCount;
    private String postalCode;
    private Date created;
    /**
     * The full-argument and copy constructors leave this null; only the setter, clone(), the
     * Parcel constructor and the no-argument constructor give it a value.
     */
    private Status userGameStatus;
    private boolean verified;
    private long twitterId;
    private String twitterUsername;
    private String twitterAuthToken;
    private String twitterAuthTokenSecret;
    private boolean isMember;
    private String gcWaiver;
    private String headline;
    private String aboutYou;

    public User(long id, String name, Picture picture, String phone, Boolean hasPassword,
                String city, String email, long facebookId, String facebookAccessToken,
                long facebookAccessTokenExpiry, String relationship, int friendCount,
                int notificationsCount, int pendingFriendsCount, String postalCode, Date created,
                boolean verified, long twitterId, String twitterUsername, String twitterAuthToken,
                String twitterAuthTokenSecret, boolean isMember, String gcWaiver, String headline,
                String aboutYou) {
        this.id = id;
        this.name = name;
        this.picture = picture;
        this.phone = phone;
        this.hasPassword = hasPassword;
        this.city = city;
        this.email = email;
        this.facebookId = facebookId;
        this.facebookAccessToken = facebookAccessToken;
        this.facebookAccessTokenExpiry = facebookAccessTokenExpiry;
        this.relationship = relationship;
        this.friendCount = friendCount;
        this.notificationsCount = notificationsCount;
        this.pendingFriendsCount = pendingFriendsCount;
        this.postalCode = postalCode;
        this.created = created;
        this.verified = verified;
        this.twitterId = twitterId;
        this.twitterUsername = twitterUsername;
        this.twitterAuthToken = twitterAuthToken;
        this.twitterAuthTokenSecret = twitterAuthTokenSecret;
        this.isMember = isMember;
        this.gcWaiver = gcWaiver;
        this.headline = headline;
        this.aboutYou = aboutYou;

        // The status is not a constructor argument, so it starts null here and clone() sets it
        // afterwards.
        this.userGameStatus = null;
    }

    public String getAboutYou() {
        return aboutYou;
    }

    public String getCity() {
        return city;
    }

    public Date getCreated() {
        return created;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    public long getFacebookAccessTokenExpiry() {
        return facebookAccessTokenExpiry;
    }

    public long getFacebookId() {
        return facebookId;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public String getGcWaiver() {
        return gcWaiver;
    }

    public String getHeadline() {
        return headline;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNotificationsCount() {
        return notificationsCount;
    }

    public int getPendingFriendsCount() {
        return pendingFriendsCount;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Note: If no picture is set and this is a Facebook or Twitter user, returns a Picture
     *       object with that account's profile picture
     */
    public Picture getPicture() {
        // The built picture is stored in the field, so later calls return that same object, and a
        // later change to facebookId or twitterUsername does not rebuild it. Facebook is checked
        // first, so a user with both a Facebook id and a Twitter username gets the Facebook
        // images.
        if ( picture == null ) {
            if (facebookId != 0) {
                List<Image> imageList = new ArrayList<>();

                // Three sizes of the public Facebook Graph picture for this id, each Image given a
                // null first argument and a width and height that match the size in its query.
                imageList.add(new Image(
                        null, "https://graph.facebook.com/" + facebookId + "/picture?width=50&height=50", 50, 50));
                imageList.add(new Image(
                        null, "https://graph.facebook.com/" + facebookId + "/picture?width=300&height=300", 300, 300));
                imageList.add(new Image(
                        null, "https://graph.facebook.com/" + facebookId + "/picture?width=600&height=600", 600, 600));

                // Both generated pictures use id 0.
                picture = new Picture(0, imageList);
            }  else if ( twitterUsername != null && !twitterUsername.equals("") ) {
                List<Image> imageList = new ArrayList<>();

                // Twitter's normal, bigger and original profile image sizes are given 48, 73 and
                // 400 pixels as their dimensions here.
                imageList.add(new Image(
                        null, "https://twitter.com/" + twitterUsername + "/profile_image?size=normal", 48, 48));
                imageList.add(new Image(
                        null, "https://twitter.com/" + twitterUsername + "/profile_image?size=bigger", 73, 73));
                imageList.add(new Image(
                        null, "https://twitter.com/" + twitterUsername + "/profile_image?size=original", 400, 400));

                picture = new Picture(0, imageList);
            }
        }

        return picture;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getRelationship() {
        return relationship;
    }

    public String getTwitterAuthToken() {
        return twitterAuthToken;
    }

    public String getTwitterAuthTokenSecret() {
        return twitterAuthTokenSecret;
    }

    public long getTwitterId() {
        return twitterId;
    }

    public String getTwitterUsername() {
        return twitterUsername;
    }

    public Status getUserGameStatus() {
        return userGameStatus;
    }

    public Boolean isHasPassword() {
        return hasPassword;
    }

    public boolean isMember() {
        return isMember;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebookAccessToken(String facebookAccessToken) {
        this.facebookAccessToken = facebookAccessToken;
    }

    public void setFacebookAccessTokenExpiry(long facebookAccessTokenExpiry) {
        this.facebookAccessTokenExpiry = facebookAccessTokenExpiry;
    }

    public void setFacebookId(long facebookId) {
        this.facebookId = facebookId;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    /**
     * The primitive argument is autoboxed, so this setter cannot put hasPassword back to null.
     */
    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsMember(boolean isMember) {
        this.isMember = isMember;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotificationsCount(int notificationsCount) {
        this.notificationsCount = notificationsCount;
    }

    public void setPendingFriendsCount(int pendingFriendsCount) {
        this.pendingFriendsCount = pendingFriendsCount;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public void setTwitterAuthToken(String twitterAuthToken) {
        this.twitterAuthToken = twitterAuthToken;
    }

    public void setTwitterAuthTokenSecret(String twitterAuthTokenSecret) {
        this.twitterAuthTokenSecret = twitterAuthTokenSecret;
    }

    public void setTwitterId(long twitterId) {
        this.twitterId = twitterId;
    }

    public void setTwitterUsername(String twitterUsername) {
        this.twitterUsername = twitterUsername;
    }

    public void setUserGameStatus(Status userGameStatus) {
        this.userGameStatus = userGameStatus;
    }

    // Parcelable communication

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // User(Parcel) reads fields in exactly this order; userGameStatus sits between
        // pendingFriendsCount and postalCode in both, and any change here needs the matching
        // change there.
        out.writeLong(id);
        out.writeString(name);
        out.writeParcelable(picture, flags);
        out.writeString(phone);
        // writeSerializable keeps a null hasPassword as null, which an int encoding could not do.
        out.writeSerializable(hasPassword);
        out.writeString(city);
        out.writeString(email);
        out.writeLong(facebookId);
        out.writeString(facebookAccessToken);
        out.writeLong(facebookAccessTokenExpiry);
        out.writeString(relationship);
        out.writeInt(friendCount);
        out.writeInt(notificationsCount);
        out.writeInt(pendingFriendsCount);
        // A null status can be written; readParcelable then returns null for it.
        out.writeParcelable(userGameStatus, flags);
        out.writeString(postalCode);
        // created goes as a UTC string, and the Parcel constructor parses it back, storing epoch
        // zero if parsing fails.
        out.writeString(DateUtils.formatUtcDateTime(created));
        // Booleans go as ints, 1 for true and 0 for false.
        out.writeInt(verified ? 1 : 0);
        out.writeLong(twitterId);
        out.writeString(twitterUsername);
        out.writeString(twitterAuthToken);
        out.writeString(twitterAuthTokenSecret);
        out.writeInt(isMember ? 1 : 0);
        out.writeString(gcWaiver);
        out.writeString(headline);
        out.writeString(aboutYou);
    }

    @Override
    public User clone() {
        // A shallow copy: the new User shares the same Picture, Date and Status objects with this
        // one. The copy constructor, by contrast, makes new Picture and Date objects and drops the
        // status.
        User cloned = new User(id, name, picture, phone, hasPassword, city, email, facebookId, facebookAccessToken,
                facebookAccessTokenExpiry, relationship, friendCount, notificationsCount, pendingFriendsCount,
                postalCode, created, verified, twitterId, twitterUsername, twitterAuthToken, twitterAuthTokenSecret,
                isMember, gcWaiver, headline, aboutYou);

        // Needed because the full-argument constructor sets userGameStatus to null.
        cloned.setUserGameStatus(userGameStatus);

        return cloned;
    }

    /**
     * Only id is set; every other field keeps its Java default, so name, picture and
     * userGameStatus are null and the counts are zero.
     */
    public User(long id) {
        this.id = id;
    }

    public User(User other) {
        // A null source leaves every field at its Java default.
        if (other != null) {
            id = other.id;
            name = other.name;
            // New Picture and Date objects are made so the copy does not share them with the
            // source; a null picture or created date stays null.
            picture = other.picture != null ? new Picture(other.picture) : null;
            phone = other.phone;
            hasPassword = other.hasPassword;
            city = other.city;
            email = other.email;
            facebookId = other.facebookId;
            facebookAccessToken = other.facebookAccessToken;
            facebookAccessTokenExpiry = other.facebookAccessTokenExpiry;
            relationship = other.relationship;
            friendCount = other.friendCount;
            notificationsCount = other.notificationsCount;
            pendingFriendsCount = other.pendingFriendsCount;
            postalCode = other.postalCode;
            created = other.created != null ? new Date(other.created.getTime()) : null;
            verified = other.verified;
            twitterId = other.twitterId;
            twitterUsername = other.twitterUsername;
            twitterAuthToken = other.twitterAuthToken;
            twitterAuthTokenSecret = other.twitterAuthTokenSecret;
            isMember = other.isMember();
            gcWaiver = other.gcWaiver;
            headline = other.headline;
            aboutYou = other.aboutYou;

            // The copy never carries the game status; set it with setUserGameStatus if the copy
            // needs one.
            this.userGameStatus = null;
        }
    }

    public User() {
        id = 0;
        // Every field gets a fixed value: this display name, zero ids and counts, false flags, an
        // epoch-zero created date, and empty strings for waiver, headline and about text.
        name = "Private User";
        picture = null;
        phone = null;
        hasPassword = false;
        city = null;
        email = null;
        facebookId = 0;
        facebookAccessToken = null;
        facebookAccessTokenExpiry = 0;
        relationship = null;
        friendCount = 0;
        notificationsCount = 0;
        pendingFriendsCount = 0;
        postalCode = null;
        created = new Date(0);
        // Unlike the other constructors, this one gives userGameStatus a non-null Status of zero
        // and empty strings.
        userGameStatus = new Status(0, "", "", "", "");
        verified = false;
        twitterId = 0;
        twitterUsername = null;
        twitterAuthToken = null;
        twitterAuthTokenSecret = null;
        isMember = false;
        gcWaiver = "";
        headline = "";
        aboutYou = "";
    }

    public User(Parcel in) {
        id = in.readLong();
        name = in.readString();
        // The Picture and Status class loaders are passed so readParcelable can rebuild those
        // types.
        picture = in.readParcelable(Picture.class.getClassLoader());
        phone = in.readString();
        // The cast restores the Boolean written by writeSerializable, including null.
        hasPassword = (Boolean)in.readSerializable();
        city = in.readString();
        email = in.readString();
        facebookId = in.readLong();
        facebookAccessToken = in.readString();
        facebookAccessTokenExpiry = in.readLong();
        relationship = in.readString();
        friendCount = in.readInt();
        notificationsCount = in.readInt();
        pendingFriendsCount = in.readInt();
        userGameStatus = in.readParcelable(Status.class.getClassLoader());
        postalCode = in.readString();

        String createdStr = in.readString();

        try {
            created = DateUtils.parseUtcDateTime(createdStr);
        } catch (ParseException parseError) {
            Log.e(TAG, "Couldn't parse date: " + createdStr);
            // A created string that fails to parse becomes epoch zero, the same value the
            // no-argument constructor uses.
            created = new Date(0);
        }

        verified = in.readInt() != 0;
        twitterId = in.readLong();
        twitterUsername = in.readString();
        twitterAuthToken = in.readString();
        twitterAuthTokenSecret = in.readString();
        // Any non-zero int reads as true, matching the 1 or 0 written for verified and isMember.
        isMember = in.readInt() != 0;
        gcWaiver = in.readString();
        headline = in.readString();
        aboutYou = in.readString();
    }
}
