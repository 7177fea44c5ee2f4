/*
 * Holds one venue's details as plain mutable values, mostly Strings even where the content might
 * be numeric, so nothing is parsed or validated on the way in or out. Instances come from the
 * full-argument constructor, from the copy constructor, or from an Android Parcel through CREATOR.
 * writeToParcel and the Parcel constructor must walk the fields in one shared order, and that
 * order follows the full constructor's parameter list rather than the field declarations. Getters
 * and setters only return and assign, so any null passed in is stored and handed back unchanged.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Implements both Serializable and Parcelable, so an instance can travel through Java
 * serialization or through an Android Parcel. The two mechanisms are independent: only the Parcel
 * path depends on the hand-written field ordering further down.
 */
public class MeetVenue implements Serializable, Parcelable {
    private long id;
    private String name;
    private String city;
    private String province;
    private String country;
    private String suitable;
    private String notes;
    private String trackBank;
    private String trackDistance;
    private String tieDown;
    private String surface;
    private String curbing;
    private String waterpit;
    /**
     * Held as a String, like altitude, elevationDrop and trackDistance, so a caller that wants a
     * number must parse it and handle null or non-numeric text itself.
     */
    private String capacity;
    private String capacityStanding;
    private String warmupTrack;
    private String throwsVar;
    private String campus;
    private String campusName;
    private String unsuitableTrack;
    private String unsuitableField;
    private String unsuitableJump;
    private String changingFac;
    private String oversizedTrack;
    /**
     * categoryId, the two pit counts and id are the only fields that are not Strings. As
     * primitives they can never be null, so an absent value must still arrive as some number.
     */
    private long categoryId;
    private int horizontalJumpPits;
    private int verticalJumpPits;
    private String altitude;
    private String elevationDrop;
    private String startFinishSep;
    private String courseCertNum;

    /**
     * Assigns every field straight from its argument with no checks or defaults. Watch the
     * argument order: oversizedTrack, categoryId and changingFac arrive in that sequence, which
     * differs from the field declarations. Two adjacent String arguments swapped at a call site
     * still compile and silently land in the wrong fields.
     */
    public MeetVenue(long id, String name, String city, String province, String country, String suitable,
                      String notes,
                     String trackBank, String trackDistance,  String tieDown,
                     String surface,
                     String curbing,
                     String waterpit, String capacity, String capacityStanding,
                     String warmupTrack,
                     String throwsVar, String campus, String campusName, String unsuitableTrack,
                     String unsuitableField, String unsuitableJump, String oversizedTrack, long categoryId,
                     String changingFac, int horizontalJumpPits, int verticalJumpPits, String altitude,
                     String elevationDrop, String startFinishSep, String courseCertNum) {
        this.id = id;
        this.name = name;
        this.city = city;
        this.province = province;
        this.country = country;
        this.suitable = suitable;
        this.notes = notes;
        this.trackBank = trackBank;
        this.trackDistance = trackDistance;
        this.tieDown = tieDown;
        this.surface = surface;
        this.curbing = curbing;
        this.waterpit = waterpit;
        this.capacity = capacity;
        this.capacityStanding = capacityStanding;
        this.warmupTrack = warmupTrack;
        this.throwsVar = throwsVar;
        this.campus = campus;
        this.campusName = campusName;
        this.unsuitableTrack = unsuitableTrack;
        this.unsuitableField = unsuitableField;
        this.unsuitableJump = unsuitableJump;
        // The order of the assignments in this body does not matter; only the parameter positions
        // decide which value lands in which field.
        this.changingFac = changingFac;
        this.oversizedTrack = oversizedTrack;
        this.categoryId = categoryId;
        this.horizontalJumpPits = horizontalJumpPits;
        this.verticalJumpPits = verticalJumpPits;
        this.altitude = altitude;
        this.elevationDrop = elevationDrop;
        this.startFinishSep = startFinishSep;
        this.courseCertNum = courseCertNum;
    }
    /**
     * Each getter returns the stored reference or primitive as it is. A String left null by the
     * constructor, a setter or the Parcel comes back as null.
     */
    public String getAltitude() {
        return altitude;
    }

    public String getCampus() {
        return campus;
    }

    public String getCampusName() {
        return campusName;
    }

    public String getCapacity() {
        return capacity;
    }

    public String getCapacityStanding() {
        return capacityStanding;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getChangingFac() {
        return changingFac;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getCourseCertNum() {
        return courseCertNum;
    }

    public String getCurbing() {
        return curbing;
    }

    public String getElevationDrop() {
        return elevationDrop;
    }

    public int getHorizontalJumpPits() {
        return horizontalJumpPits;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getOversizedTrack() {
        return oversizedTrack;
    }

    public String getProvince() {
        return province;
    }

    public String getStartFinishSep() {
        return startFinishSep;
    }

    public String getSuitable() {
        return suitable;
    }

    public String getSurface() {
        return surface;
    }

    public String getThrowsVar() {
        return throwsVar;
    }

    public String getTieDown() {
        return tieDown;
    }

    public String getTrackBank() {
        return trackBank;
    }

    public String getTrackDistance() {
        return trackDistance;
    }

    public String getUnsuitableField() {
        return unsuitableField;
    }

    public String getUnsuitableJump() {
        return unsuitableJump;
    }

    public String getUnsuitableTrack() {
        return unsuitableTrack;
    }

    public int getVerticalJumpPits() {
        return verticalJumpPits;
    }

    public String getWarmupTrack() {
        return warmupTrack;
    }

    public String getWaterpit() {
        return waterpit;
    }

    /**
     * Each setter replaces one field with no validation and no notification. A copy made with the
     * copy constructor is not affected, because it holds its own field values.
     */
    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public void setCampus(String campus) {
        this.campus = campus;
    }

    public void setCampusName(String campusName) {
        this.campusName = campusName;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setCapacityStanding(String capacityStanding) {
        this.capacityStanding = capacityStanding;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setChangingFac(String changingFac) {
        this.changingFac = changingFac;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCourseCertNum(String courseCertNum) {
        this.courseCertNum = courseCertNum;
    }

    public void setCurbing(String curbing) {
        this.curbing = curbing;
    }

    public void setElevationDrop(String elevationDrop) {
        this.elevationDrop = elevationDrop;
    }

    public void setHorizontalJumpPits(int horizontalJumpPits) {
        this.horizontalJumpPits = horizontalJumpPits;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setOversizedTrack(String oversizedTrack) {
        this.oversizedTrack = oversizedTrack;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setStartFinishSep(String startFinishSep) {
        this.startFinishSep = startFinishSep;
    }

    public void setSuitable(String suitable) {
        this.suitable = suitable;
    }

    public void setSurface(String surface) {
        this.surface = surface;
    }

    public void setThrowsVar(String throwsVar) {
        this.throwsVar = throwsVar;
    }

    public void setTieDown(String tieDown) {
        this.tieDown = tieDown;
    }

    public void setTrackBank(String trackBank) {
        this.trackBank = trackBank;
    }

    public void setTrackDistance(String trackDistance) {
        this.trackDistance = trackDistance;
    }

    public void setUnsuitableField(String unsuitableField) {
        this.unsuitableField = unsuitableField;
    }

    public void setUnsuitableJump(String unsuitableJump) {
        this.unsuitableJump = unsuitableJump;
    }

    public void setUnsuitableTrack(String unsuitableTrack) {
        this.unsuitableTrack = unsuitableTrack;
    }

    public void setVerticalJumpPits(int verticalJumpPits) {
        this.verticalJumpPits = verticalJumpPits;
    }

    public void setWarmupTrack(String warmupTrack) {
        this.warmupTrack = warmupTrack;
    }

    public void setWaterpit(String waterpit) {
        this.waterpit = waterpit;
    }

    /**
     * Writes every field in a fixed sequence that MeetVenue(Parcel) reads back one for one. Parcel
     * entries carry no names, so adding, removing or reordering a write here without the same
     * change in the reader shifts every later read into the wrong field or type. flags is not
     * consulted because no nested Parcelables are written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // Parcel.writeString accepts null and readString returns null for it, so null String
        // fields survive the round trip.
        dest.writeString(this.name);
        dest.writeString(this.city);
        dest.writeString(this.province);
        dest.writeString(this.country);
        dest.writeString(this.suitable);
        dest.writeString(this.notes);
        dest.writeString(this.trackBank);
        dest.writeString(this.trackDistance);
        dest.writeString(this.tieDown);
        dest.writeString(this.surface);
        dest.writeString(this.curbing);
        dest.writeString(this.waterpit);
        dest.writeString(this.capacity);
        dest.writeString(this.capacityStanding);
        dest.writeString(this.warmupTrack);
        dest.writeString(this.throwsVar);
        dest.writeString(this.campus);
        dest.writeString(this.campusName);
        dest.writeString(this.unsuitableTrack);
        dest.writeString(this.unsuitableField);
        dest.writeString(this.unsuitableJump);
        // oversizedTrack, categoryId and changingFac are written in constructor-parameter order,
        // not declaration order. The reader expects a long between these two strings at exactly
        // this position.
        dest.writeString(this.oversizedTrack);
        dest.writeLong(this.categoryId);
        dest.writeString(this.changingFac);
        // The two pit counts are written as ints and must be read with readInt. Reading them at
        // any other width would misalign every value that follows.
        dest.writeInt(this.horizontalJumpPits);
        dest.writeInt(this.verticalJumpPits);
        dest.writeString(this.altitude);
        dest.writeString(this.elevationDrop);
        dest.writeString(this.startFinishSep);
        dest.writeString(this.courseCertNum);
    }

    /**
     * Copies each field by value. Strings are immutable and the remaining fields are primitives,
     * so the new instance shares no mutable state with its source. A null argument throws
     * NullPointerException at the first field access.
     */
    public MeetVenue(MeetVenue meetVenue) {
        this.id = meetVenue.id;
        this.name = meetVenue.name;
        this.city = meetVenue.city;
        this.province = meetVenue.province;
        this.country = meetVenue.country;
        this.suitable = meetVenue.suitable;
        this.notes = meetVenue.notes;
        this.trackBank = meetVenue.trackBank;
        this.trackDistance = meetVenue.trackDistance;
        this.tieDown = meetVenue.tieDown;
        this.surface = meetVenue.surface;
        this.curbing = meetVenue.curbing;
        this.waterpit = meetVenue.waterpit;
        this.capacity = meetVenue.capacity;
        this.capacityStanding = meetVenue.capacityStanding;
        this.warmupTrack = meetVenue.warmupTrack;
        this.throwsVar = meetVenue.throwsVar;
        this.campus = meetVenue.campus;
        this.campusName = meetVenue.campusName;
        this.unsuitableTrack = meetVenue.unsuitableTrack;
        this.unsuitableField = meetVenue.unsuitableField;
        this.unsuitableJump = meetVenue.unsuitableJump;
        this.changingFac = meetVenue.changingFac;
        this.oversizedTrack = meetVenue.oversizedTrack;
        this.categoryId = meetVenue.categoryId;
        this.horizontalJumpPits = meetVenue.horizontalJumpPits;
        this.verticalJumpPits = meetVenue.verticalJumpPits;
        this.altitude = meetVenue.altitude;
        this.elevationDrop = meetVenue.elevationDrop;
        this.startFinishSep = meetVenue.startFinishSep;
        this.courseCertNum = meetVenue.courseCertNum;
    }

    /**
     * Rebuilds an instance from a Parcel positioned at data that writeToParcel produced. Each
     * value is read with the matching type and in the identical order. The constructor is
     * protected, so code outside the package and subclasses rebuilds instances through CREATOR.
     */
    protected MeetVenue(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.city = in.readString();
        this.province = in.readString();
        this.country = in.readString();
        this.suitable = in.readString();
        this.notes = in.readString();
        this.trackBank = in.readString();
        this.trackDistance = in.readString();
        this.tieDown = in.readString();
        this.surface = in.readString();
        this.curbing = in.readString();
        this.waterpit = in.readString();
        this.capacity = in.readString();
        this.capacityStanding = in.readString();
        this.warmupTrack = in.readString();
        this.throwsVar = in.readString();
        this.campus = in.readString();
        this.campusName = in.readString();
        this.unsuitableTrack = in.readString();
        this.unsuitableField = in.readString();
        this.unsuitableJump = in.readString();
        // Mirrors the writer's sequence: oversizedTrack first, then categoryId as a long, then
        // changingFac.
        this.oversizedTrack = in.readString();
        this.categoryId = in.readLong();
        this.changingFac = in.readString();
        this.horizontalJumpPits = in.readInt();
        this.verticalJumpPits = in.readInt();
        this.altitude = in.readString();
        this.elevationDrop = in.readString();
        this.startFinishSep = in.readString();
        this.courseCertNum = in.readString();
    }

    /**
     * Returns 0, reporting no special contents, because only primitives and Strings are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires a public static field named CREATOR, and the framework uses
     * it to unparcel MeetVenue instances, so its name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<MeetVenue> CREATOR = new Parcelable.Creator<MeetVenue>() {
        @Override
        public MeetVenue createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which consumes the values in writeToParcel's
            // order.
            return new MeetVenue(source);
        }

        @Override
        public MeetVenue[] newArray(int size) {
            // Allocates an array of the requested size with every slot null, for the caller to
            // fill.
            return new MeetVenue[size];
        }
    };
}
