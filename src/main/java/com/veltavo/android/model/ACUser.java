/*
 * Holds a user's profile: identity, birth data, affiliations, social handles, a photo reference
 * and a map of extra string fields. A user can be copied, sent through a Parcel or serialized. In
 * the Parcel, dateOfBirth travels as a string made by DateUtils.formatIsoDate and comes back
 * through DateUtils.parseDate, falling back to the epoch when parsing fails. Every other field is
 * written and read in one fixed order that both sides must keep. The copy constructor builds a
 * fresh map for fields but copies other values as references.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class ACUser implements Parcelable, Serializable {

    /**
     * Log tag taken from the class's simple name; it is used when a birth date read from a Parcel
     * cannot be parsed.
     */
    public static final String TAG = ACUser.class.getSimpleName();

    private long id;

    private String firstName;

    private String lastName;

    private String gender;

    /**
     * Set independently of dateOfBirthFormatted; nothing in this class keeps the two in agreement.
     */
    private Date dateOfBirth;

    private String dateOfBirthFormatted;

    private String birthCountry;

    private String hometown;

    private String overallAthleteDisciplines;

    private String language;

    private String fullBio;

    private String website;
    private String twitter;
    private String coach;
    private String club;

    private String schoolName;

    private String instagram;

    private String provincialAffiliation;

    private String profilePhoto;

    private String proAffiliation;

    private String customSpecialization;

    /**
     * Extra string key/value pairs. The copy constructor and the Parcel constructor both rebuild
     * this as a LinkedHashMap, keeping the source's entry order.
     */
    private Map<String, String> fields;

    /**
     * Stores every argument as given, including the fields map and the Date, so the caller's
     * objects are shared with this user.
     */
    public ACUser(
            long id,
            String firstName,
            String lastName,
            String gender,
            Date dateOfBirth,
            String dateOfBirthFormatted,
            String birthCountry,
            String hometown,
            String overallAthleteDisciplines,
            String language,
            String fullBio,
            String website,
            String twitter,
            String coach,
            String club,
            String schoolName,
            String instagram,
            String provincialAffiliation,
            String profilePhoto,
            String proAffiliation,
            String customSpecialization,
            Map<String, String> fields
    ) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.dateOfBirth = dateOfBirth;
        this.dateOfBirthFormatted = dateOfBirthFormatted;
        this.birthCountry = birthCountry;
        this.hometown = hometown;
        this.overallAthleteDisciplines = overallAthleteDisciplines;
        this.language = language;
        this.fullBio = fullBio;
        this.website = website;
        this.twitter = twitter;
        this.coach = coach;
        this.club = club;
        this.schoolName = schoolName;
        this.instagram = instagram;
        this.provincialAffiliation = provincialAffiliation;
        this.profilePhoto = profilePhoto;
        this.proAffiliation = proAffiliation;
        this.customSpecialization = customSpecialization;
        this.fields = fields;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public String getClub() {
        return club;
    }

    public String getCoach() {
        return coach;
    }

    public String getCustomSpecialization() {
        return customSpecialization;
    }

    /**
     * Returns the stored Date object itself, not a copy.
     */
    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfBirthFormatted() {
        return dateOfBirthFormatted;
    }

    /**
     * Returns the map itself, so changes made through it change this user.
     */
    public Map<String, String> getFields() {
        return fields;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFullBio() {
        return fullBio;
    }

    public String getGender() {
        return gender;
    }

    public String getHometown() {
        return hometown;
    }

    public long getId() {
        return id;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getLanguage() {
        return language;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOverallAthleteDisciplines() {
        return overallAthleteDisciplines;
    }

    public String getProAffiliation() {
        return proAffiliation;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public String getProvincialAffiliation() {
        return provincialAffiliation;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getWebsite() {
        return website;
    }

    public void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }

    public void setClub(String club) {
        this.club = club;
    }

    public void setCoach(String coach) {
        this.coach = coach;
    }

    public void setCustomSpecialization(String customSpecialization) {
        this.customSpecialization = customSpecialization;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDateOfBirthFormatted(String dateOfBirthFormatted) {
        this.dateOfBirthFormatted = dateOfBirthFormatted;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFullBio(String fullBio) {
        this.fullBio = fullBio;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setOverallAthleteDisciplines(String overallAthleteDisciplines) {
        this.overallAthleteDisciplines = overallAthleteDisciplines;
    }

    public void setProAffiliation(String proAffiliation) {
        this.proAffiliation = proAffiliation;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public void setProvincialAffiliation(String provincialAffiliation) {
        this.provincialAffiliation = provincialAffiliation;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * The write order here is the read order in ACUser(Parcel). Adding, removing or reordering a
     * field in one place without the other shifts every later value into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.gender);
        // The Date is turned into a string by DateUtils.formatIsoDate and must come back through
        // DateUtils.parseDate in the reading constructor.
        dest.writeString(DateUtils.formatIsoDate(this.dateOfBirth));
        dest.writeString(this.dateOfBirthFormatted);
        dest.writeString(this.birthCountry);
        dest.writeString(this.hometown);
        dest.writeString(this.overallAthleteDisciplines);
        dest.writeString(this.language);
        dest.writeString(this.fullBio);
        dest.writeString(this.website);
        dest.writeString(this.twitter);
        dest.writeString(this.coach);
        dest.writeString(this.club);
        dest.writeString(this.schoolName);
        dest.writeString(this.instagram);
        dest.writeString(this.provincialAffiliation);
        dest.writeString(this.profilePhoto);
        dest.writeString(this.proAffiliation);
        dest.writeString(this.customSpecialization);
        // writeMap writes the map's entries in its iteration order, after all the strings.
        dest.writeMap(this.fields);
    }

    /**
     * Copies a user field by field. Strings and dateOfBirth are shared references, while fields
     * gets a new LinkedHashMap so the copy's map can change on its own; another.fields must not be
     * null.
     */
    public ACUser(ACUser another) {
        this.id = another.id;
        this.firstName = another.firstName;
        this.lastName = another.lastName;
        this.gender = another.gender;
        this.dateOfBirth = another.dateOfBirth;
        this.dateOfBirthFormatted = another.dateOfBirthFormatted;
        this.birthCountry = another.birthCountry;
        this.hometown = another.hometown;
        this.overallAthleteDisciplines = another.overallAthleteDisciplines;
        this.language = another.language;
        this.fullBio = another.fullBio;
        this.website = another.website;
        this.twitter = another.twitter;
        this.coach = another.coach;
        this.club = another.club;
        this.schoolName = another.schoolName;
        this.instagram = another.instagram;
        this.provincialAffiliation = another.provincialAffiliation;
        this.profilePhoto = another.profilePhoto;
        this.proAffiliation = another.proAffiliation;
        this.customSpecialization = another.customSpecialization;
        this.fields = new LinkedHashMap<>();

        // Each entry goes into the new map in the source's iteration order, so an ordered source
        // keeps its order in the copy.
        for (Map.Entry<String, String> entry : another.fields.entrySet()) {
            fields.put(entry.getKey().toString(), entry.getValue().toString());
        }
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them.
     */
    protected ACUser(Parcel in) {
        this.id = in.readLong();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.gender = in.readString();

        // The birth date arrives as a string and is parsed back into a Date.
        String dateOfBirthString = in.readString();
        try {
            this.dateOfBirth = DateUtils.parseDate(dateOfBirthString);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + dateOfBirthString);
            this.dateOfBirth = new Date(0);
        }

        this.dateOfBirthFormatted = in.readString();
        this.birthCountry = in.readString();
        this.hometown = in.readString();
        this.overallAthleteDisciplines = in.readString();
        this.language = in.readString();
        this.fullBio = in.readString();
        this.website = in.readString();
        this.twitter = in.readString();
        this.coach = in.readString();
        this.club = in.readString();
        this.schoolName = in.readString();
        this.instagram = in.readString();
        this.provincialAffiliation = in.readString();
        this.profilePhoto = in.readString();
        this.proAffiliation = in.readString();
        this.customSpecialization = in.readString();
        // readMap fills the given map in place, so the map is created first; being a
        // LinkedHashMap, it keeps the entries in the order they were written.
        this.fields = new LinkedHashMap<>();
        in.readMap(this.fields, LinkedHashMap.class.getClassLoader());
    }

    /**
     * Android calls CREATOR to rebuild ACUser objects and arrays from a Parcel.
     */
    public static final Creator<ACUser> CREATOR = new Creator<ACUser>() {
        @Override
        public ACUser createFromParcel(Parcel in) {
            return new ACUser(in);
        }

        @Override
        public ACUser[] newArray(int size) {
            return new ACUser[size];
        }
    };

    /**
     * Returns 0 because the object writes no file descriptors into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
