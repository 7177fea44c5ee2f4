/*
 * Holds one player's roster profile (name, jersey number, position, physical data, birthplace,
 * school, bio, image links and outside ids) and moves it between Android components as a
 * Parcelable, with Java serialization as a second route. The field constructor, the copy
 * constructor and the Parcel constructor each fill the same eighteen fields. writeToParcel and the
 * Parcel constructor must stay in step: the reader takes values back in exactly the order the
 * writer put them in, and there are no tags or lengths to realign a mismatch.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class RosterPlayer implements Parcelable, Serializable {
    /**
     * Java serialization checks this value when reading an object back, so changing it makes bytes
     * written with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 7;

    private long id;
    private String firstName;
    private String lastName;
    private String number;
    private String position;
    private String positionFull;
    /**
     * Height and weight are boxed, so a setter can store null. writeToParcel unboxes them with
     * writeLong, and unboxing a null Long throws NullPointerException, so both must be non-null
     * before parcelling.
     */
    private Long height;
    private Long weight;
    private String birthCity;
    private String birthStateShort;
    private String birthDate;
    private boolean isImport;
    private String school;
    private String bio;
    private String imageUrl;
    private long cflCentralId;
    private long statsId;
    private String imageUrlCirc;

    /**
     * Takes height and weight as primitives and autoboxes them, so an instance built here starts
     * with non-null values for both. player_id is stored in id.
     */
    public RosterPlayer(long player_id, String firstName, String lastName, String number, String position, String positionFull,
                        long height, long weight, String birthCity, String birthStateShort, String birthDate, boolean isImport,
                        String school, String bio, String imageUrl, long cflCentralId, long statsId, String imageUrlCirc) {
        this.id = player_id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.number = number;
        this.position = position;
        this.positionFull = positionFull;
        this.height = height;
        this.weight = weight;
        this.birthCity = birthCity;
        this.birthStateShort = birthStateShort;
        this.birthDate = birthDate;
        this.isImport = isImport;
        this.school = school;
        this.bio = bio;
        this.imageUrl = imageUrl;
        this.cflCentralId = cflCentralId;
        this.statsId = statsId;
        this.imageUrlCirc = imageUrlCirc;
    }

    public String getBio() {
        return bio;
    }

    public String getBirthCity() {
        return birthCity;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getBirthStateShort() {
        return birthStateShort;
    }

    public long getCflCentralId() {
        return cflCentralId;
    }

    public String getFirstName() {
        return firstName;
    }

    public Long getHeight() {
        return height;
    }

    public long getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageUrlCirc() {
        return imageUrlCirc;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNumber() {
        return number;
    }

    public String getPosition() {
        return position;
    }

    public String getPositionFull() {
        return positionFull;
    }

    public String getSchool() {
        return school;
    }

    public long getStatsId() {
        return statsId;
    }

    public Long getWeight() {
        return weight;
    }

    public boolean isImport() {
        return isImport;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setBirthCity(String birthCity) {
        this.birthCity = birthCity;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setBirthStateShort(String birthStateShort) {
        this.birthStateShort = birthStateShort;
    }

    public void setCflCentralId(long cflCentralId) {
        this.cflCentralId = cflCentralId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setHeight(Long height) {
        this.height = height;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageUrlCirc(String imageUrlCirc) {
        this.imageUrlCirc = imageUrlCirc;
    }

    /**
     * Writes the same flag as setIsImport below, so callers may use either name.
     */
    public void setImport(boolean anImport) {
        isImport = anImport;
    }

    public void setIsImport(boolean anImport) { isImport = anImport; }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setPositionFull(String positionFull) {
        this.positionFull = positionFull;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public void setStatsId(long statsId) {
        this.statsId = statsId;
    }

    public void setWeight(Long weight) {
        this.weight = weight;
    }

    /**
     * Zero means the parcel carries no file descriptors; every field here is a number, a string or
     * a flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor mirrors. Adding, removing or
     * reordering a write without the matching read shifts every later value, so that, for example,
     * a string is read where a long was written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(number);
        dest.writeString(position);
        dest.writeString(positionFull);
        dest.writeLong(height);
        dest.writeLong(weight);
        dest.writeString(birthCity);
        dest.writeString(birthStateShort);
        dest.writeString(birthDate);
        // The flag travels as an int, 1 for true and 0 for false, because it is read back with
        // readInt.
        dest.writeInt(isImport ? 1 : 0);
        dest.writeString(school);
        dest.writeString(bio);
        dest.writeString(imageUrl);
        dest.writeLong(cflCentralId);
        dest.writeLong(statsId);
        dest.writeString(imageUrlCirc);
    }

    /**
     * Android looks up this static CREATOR to rebuild single instances and arrays from a Parcel;
     * it hands the Parcel to the Parcel constructor.
     */
    public final static Creator<RosterPlayer> CREATOR = new Creator<RosterPlayer>() {
        @Override
        public RosterPlayer createFromParcel(Parcel source) {
            return new RosterPlayer(source);
        }

        @Override
        public RosterPlayer[] newArray(int size) {
            return new RosterPlayer[size];
        }
    };

    /**
     * Copies field by field. Every field is a primitive, a String or a Long, all of which are
     * immutable, so a later change to either object cannot affect the other. A null argument
     * throws NullPointerException on the first read.
     */
    public RosterPlayer(final RosterPlayer rosterPlayer) {
        id = rosterPlayer.id;
        firstName = rosterPlayer.firstName;
        lastName = rosterPlayer.lastName;
        number = rosterPlayer.number;
        position = rosterPlayer.position;
        positionFull = rosterPlayer.positionFull;
        height = rosterPlayer.height;
        weight = rosterPlayer.weight;
        birthCity = rosterPlayer.birthCity;
        birthStateShort = rosterPlayer.birthStateShort;
        birthDate = rosterPlayer.birthDate;
        isImport = rosterPlayer.isImport;
        school = rosterPlayer.school;
        bio = rosterPlayer.bio;
        imageUrl = rosterPlayer.imageUrl;
        cflCentralId = rosterPlayer.cflCentralId;
        statsId = rosterPlayer.statsId;
        imageUrlCirc = rosterPlayer.imageUrlCirc;
    }

    public RosterPlayer(Parcel in) {
        id = in.readLong();
        firstName = in.readString();
        lastName = in.readString();
        number = in.readString();
        position = in.readString();
        positionFull = in.readString();
        // readLong returns a primitive that is then autoboxed, so height and weight are never null
        // on an unparcelled instance.
        height = in.readLong();
        weight = in.readLong();
        birthCity = in.readString();
        birthStateShort = in.readString();
        birthDate = in.readString();
        // Only the value 1 counts as true; any other int, including 0, gives false.
        isImport = in.readInt() == 1;
        school = in.readString();
        bio = in.readString();
        imageUrl = in.readString();
        cflCentralId = in.readLong();
        statsId = in.readLong();
        imageUrlCirc = in.readString();
    }
}
