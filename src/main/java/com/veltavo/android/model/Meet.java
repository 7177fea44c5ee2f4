/*
 * Holds one meet's identity, venue, dates, links, flags, stream URLs and contacts, and lets it
 * cross component boundaries through Android Parcel or Java serialization. getLiveStatus combines
 * the stream flag, the start and end dates and the current clock to pick one of the LIVE_
 * constants. getLocation builds a display string from the venue. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, and dates travel through the parcel
 * as strings produced and parsed by DateUtils. The copy constructor makes new venue and contact
 * objects, so those can be edited on the copy without changing the source.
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

/**
 * Represents a meet.
 */
public class Meet implements Serializable, Parcelable {

    /**
     * Codes returned by getLiveStatus; LIVE_IN_DAYS says only that the start is at least one whole
     * day away, not how many days.
     */
    public static final int LIVE_IN_DAYS = 1;
    public static final int LIVE_NOW = 2;
    public static final int LIVE_ENDED = 3;
    public static final int LIVE_TODAY = 4;

    /**
     * Version stamp for Java serialization; changing it makes previously serialized Meet data fail
     * to deserialize.
     */
    private static final long serialVersionUID = 765L;

    /**
     * Tag for the Log.e calls made when a parceled date string cannot be parsed.
     */
    private static final String logTag = Meet.class.getSimpleName();

    /**
     * Android calls this creator to rebuild a Meet from a Parcel; newArray supplies correctly
     * typed arrays for parceled arrays of meets.
     */
    public static final Creator<Meet> CREATOR = new Creator<Meet>() {
        @Override
        public Meet createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which reads fields in the exact order
            // writeToParcel wrote them.
            return new Meet(in);
        }

        @Override
        public Meet[] newArray(int size) {
            return new Meet[size];
        }
    };
    private long id;
    private String name;
    private String year;
    private MeetVenue meetVenue;
    private Date start;
    private Date end;
    private String results;
    private String website;
    private boolean sanctioned;
    private boolean ipcSanctioned;
    private String notes;
    private String logo;
    private String generalInfo;
    private boolean showRankings;
    private boolean showCalendar;
    private String meetType;
    private String registrationUrl;
    private String videosUrl;
    private String ticketsInfoUrl;
    private String scheduleUrl;
    /**
     * When true, getLiveStatus returns LIVE_NOW without looking at any dates.
     */
    private boolean isStreamLive;
    private boolean isLiveStreamMeet;
    private String streamUrlM3u8;
    private String streamUrlEmbed;
    /**
     * Can be null when set through the full constructor or setMeetContacts, but a Meet read from a
     * Parcel always has a list, possibly empty.
     */
    private List<MeetContact> meetContacts;
    private String rosterId;
    private boolean hasDetailedSchedule;

    public Meet(long id, String name, String year,
                MeetVenue meetVenue, Date start, Date end,
                String results, String website,
                boolean sanctioned, boolean ipcSanctioned,
                String notes,
                String logo,
                String generalInfo,
                boolean showRankings,
                boolean showCalendar,
                String meetType,
                String registrationUrl,
                String videosUrl,
                String ticketsInfoUrl,
                String scheduleUrl,
                boolean isStreamLive,
                boolean isLiveStreamMeet,
                String streamUrlM3u8,
                String streamUrlEmbed,
                List<MeetContact> meetContacts,
                String rosterId,
                boolean hasDetailedSchedule) {
        this.id = id;
        this.name = name;
        this.year = year;
        this.meetVenue = meetVenue;
        this.start = start;
        this.end = end;
        this.results = results;
        this.website = website;
        this.sanctioned = sanctioned;
        this.ipcSanctioned = ipcSanctioned;
        this.notes = notes;
        this.logo = logo;
        this.generalInfo = generalInfo;
        this.showRankings = showRankings;
        this.showCalendar = showCalendar;
        this.meetType = meetType;
        this.registrationUrl = registrationUrl;
        this.videosUrl = videosUrl;
        this.ticketsInfoUrl = ticketsInfoUrl;
        this.scheduleUrl = scheduleUrl;
        this.isStreamLive = isStreamLive;
        this.isLiveStreamMeet = isLiveStreamMeet;
        this.streamUrlM3u8 = streamUrlM3u8;
        this.streamUrlEmbed = streamUrlEmbed;
        this.meetContacts = meetContacts;
        this.rosterId = rosterId;
        this.hasDetailedSchedule = hasDetailedSchedule;
    }

    public Date getEnd() {
        return end;
    }

    public String getGeneralInfo() {
        return generalInfo;
    }

    public long getId() {
        return id;
    }

    /**
     * Checks run in a fixed order: a live stream wins over everything, a finished meet comes next,
     * and only then is the distance to the start measured.
     */
    public int getLiveStatus() {
        if (isStreamLive()) {
            // streaming right now
            return LIVE_NOW;
        }
        // The current time is read once so that every comparison below uses the same instant.
        long currentTimeMillis = new Date().getTime();
        // The meet counts as over once the current time reaches the millisecond value
        // DateUtils.endOfDayMillis gives for the end date, including exact equality.
        if (DateUtils.endOfDayMillis(end) <= currentTimeMillis) {
            // meet is over
            return LIVE_ENDED;
        }
        long oneDayMillis = 24 * 60 * 60 * 1000L;
        // Measures from DateUtils.nextDayStart(start), not from start itself, so the result is the
        // time until that boundary.
        long millsUntilMeetStart = DateUtils.nextDayStart(start) - currentTimeMillis;
        // Integer division truncates toward zero: 30 hours gives 1, 20 hours gives 0, and a
        // negative gap of -5 hours also gives 0.
        int daysValue = (int) (millsUntilMeetStart / oneDayMillis);
        // Any gap under one whole day, including one already in the past, is reported as
        // LIVE_TODAY; every gap of one day or more is LIVE_IN_DAYS.
        return daysValue <= 0 ? LIVE_TODAY : LIVE_IN_DAYS;
    }

    public String getLocation() {
        if (meetVenue != null) {
            // Country is matched case-insensitively against "CAN" or "canada", so "Canada" and
            // "can" both give "city, province", while any other country gives "city, country".
            if (meetVenue.getCountry().equalsIgnoreCase("CAN") || meetVenue.getCountry().equalsIgnoreCase("canada")) {
                return meetVenue.getCity() + ", " + meetVenue.getProvince();
            } else {
                return meetVenue.getCity() + ", " + meetVenue.getCountry();
            }
        } else {
            // Without a venue the location is an empty string rather than null, so callers can
            // display it directly.
            return "";
        }
    }

    public String getLogo() {
        return logo;
    }

    public List<MeetContact> getMeetContacts() {
        return meetContacts;
    }

    public String getMeetType() {
        return meetType;
    }

    public MeetVenue getMeetVenue() {
        return meetVenue;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public String getResults() {
        return results;
    }

    public String getRosterId() {
        return rosterId;
    }

    public String getScheduleUrl() {
        return scheduleUrl;
    }

    public Date getStart() {
        return start;
    }

    public String getStreamUrlEmbed() {
        return streamUrlEmbed;
    }

    public String getStreamUrlM3u8() {
        return streamUrlM3u8;
    }

    public String getTicketsInfoUrl() {
        return ticketsInfoUrl;
    }

    public String getVideosUrl() {
        return videosUrl;
    }

    public String getWebsite() {
        return website;
    }

    public String getYear() {
        return year;
    }

    public boolean hasDetailedSchedule() {
        return hasDetailedSchedule;
    }

    public boolean isIpcSanctioned() {
        return ipcSanctioned;
    }

    public boolean isLiveStreamMeet() {
        return isLiveStreamMeet;
    }

    public boolean isSanctioned() {
        return sanctioned;
    }

    public boolean isShowCalendar() {
        return showCalendar;
    }

    public boolean isShowRankings() {
        return showRankings;
    }

    public boolean isStreamLive() {
        return isStreamLive;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setGeneralInfo(String generalInfo) {
        this.generalInfo = generalInfo;
    }

    public void setHasDetailedSchedule(boolean hasDetailedSchedule) {
        this.hasDetailedSchedule = hasDetailedSchedule;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIpcSanctioned(boolean ipcSanctioned) {
        this.ipcSanctioned = ipcSanctioned;
    }

    public void setLiveStreamMeet(boolean liveStreamMeet) {
        isLiveStreamMeet = liveStreamMeet;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setMeetContacts(List<MeetContact> meetContacts) {
        this.meetContacts = meetContacts;
    }

    public void setMeetType(String meetType) {
        this.meetType = meetType;
    }

    public void setMeetVenue(MeetVenue meetVenue) {
        this.meetVenue = meetVenue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public void setRosterId(String rosterId) {
        this.rosterId = rosterId;
    }

    public void setSanctioned(boolean sanctioned) {
        this.sanctioned = sanctioned;
    }

    public void setScheduleUrl(String scheduleUrl) {
        this.scheduleUrl = scheduleUrl;
    }

    public void setShowCalendar(boolean showCalendar) {
        this.showCalendar = showCalendar;
    }

    public void setShowRankings(boolean showRankings) {
        this.showRankings = showRankings;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setStreamLive(boolean streamLive) {
        isStreamLive = streamLive;
    }

    public void setStreamUrlEmbed(String streamUrlEmbed) {
        this.streamUrlEmbed = streamUrlEmbed;
    }

    public void setStreamUrlM3u8(String streamUrlM3u8) {
        this.streamUrlM3u8 = streamUrlM3u8;
    }

    public void setTicketsInfoUrl(String ticketsInfoUrl) {
        this.ticketsInfoUrl = ticketsInfoUrl;
    }

    public void setVideosUrl(String videosUrl) {
        this.videosUrl = videosUrl;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setYear(String year) {
        this.year = year;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the wire format; adding, removing or reordering a field
        // requires the same change in Meet(Parcel), or every later field is read from the wrong
        // position.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.year);
        // The venue is written as a nested Parcelable, and Meet(Parcel) reads it back with
        // MeetVenue's class loader.
        dest.writeParcelable(this.meetVenue, flags);
        // Dates are sent as formatted strings; Meet(Parcel) parses them back and falls back to new
        // Date(0) when parsing fails.
        dest.writeString(DateUtils.formatDateTime(this.start));
        dest.writeString(DateUtils.formatDateTime(this.end));
        dest.writeString(this.results);
        dest.writeString(this.website);
        // Booleans are written as a byte, 1 or 0, and read back as true for any nonzero byte.
        dest.writeByte((byte) (this.sanctioned ? 1 : 0));
        dest.writeByte((byte) (this.ipcSanctioned ? 1 : 0));
        dest.writeString(this.notes);
        dest.writeString(this.logo);
        dest.writeString(this.generalInfo);
        dest.writeByte((byte) (this.showRankings ? 1 : 0));
        dest.writeByte((byte) (this.showCalendar ? 1 : 0));
        dest.writeString(this.meetType);
        dest.writeString(this.registrationUrl);
        dest.writeString(this.videosUrl);
        dest.writeString(this.ticketsInfoUrl);
        dest.writeString(this.scheduleUrl);
        dest.writeByte((byte) (this.isStreamLive ? 1 : 0));
        dest.writeByte((byte) (this.isLiveStreamMeet ? 1 : 0));
        dest.writeString(this.streamUrlM3u8);
        dest.writeString(this.streamUrlEmbed);
        // Contacts are written as a typed list so that Meet(Parcel) can rebuild each entry through
        // MeetContact.CREATOR.
        dest.writeTypedList(this.meetContacts);
        dest.writeString(this.rosterId);
        dest.writeByte((byte) (this.hasDetailedSchedule ? 1 : 0));
    }

    /**
     * Deep copy of a Meet
     *
     * @param providedMeet
     */
    public Meet(Meet providedMeet) {
        // Strings and primitives are assigned directly; Strings are immutable, so sharing them
        // with the source does not matter.
        this.id = providedMeet.id;
        this.name = providedMeet.name;
        this.year = providedMeet.year;
        // Goes through the MeetVenue copy constructor only when the source venue is not null.
        this.meetVenue = providedMeet.meetVenue != null ? new MeetVenue(providedMeet.meetVenue) : null;
        // The start and end fields refer to the same Date objects as the source, so changing one
        // of those Date instances in place is seen by both meets.
        this.start = providedMeet.start;
        this.end = providedMeet.end;
        this.results = providedMeet.results;
        this.website = providedMeet.website;
        this.sanctioned = providedMeet.sanctioned;
        this.ipcSanctioned = providedMeet.ipcSanctioned;
        this.notes = providedMeet.notes;
        this.logo = providedMeet.logo;
        this.generalInfo = providedMeet.generalInfo;
        this.showRankings = providedMeet.showRankings;
        this.showCalendar = providedMeet.showCalendar;
        this.meetType = providedMeet.meetType;
        this.registrationUrl = providedMeet.registrationUrl;
        this.videosUrl = providedMeet.videosUrl;
        this.ticketsInfoUrl = providedMeet.ticketsInfoUrl;
        this.scheduleUrl = providedMeet.scheduleUrl;
        this.isStreamLive = providedMeet.isStreamLive;
        this.isLiveStreamMeet = providedMeet.isLiveStreamMeet;
        this.streamUrlM3u8 = providedMeet.streamUrlM3u8;
        this.streamUrlEmbed = providedMeet.streamUrlEmbed;
        // Each contact goes through the MeetContact copy constructor; a null source list stays
        // null, and an empty one becomes a new empty list.
        if (providedMeet.meetContacts != null) {
            this.meetContacts = new ArrayList<MeetContact>();
            for (MeetContact meetContact : providedMeet.meetContacts) {
                this.meetContacts.add(new MeetContact(meetContact));
            }
        }
        this.rosterId = providedMeet.rosterId;
        this.hasDetailedSchedule = providedMeet.hasDetailedSchedule;
    }


    /**
     * Invoked only through CREATOR, this constructor rebuilds a Meet by reading fields in the
     * exact order writeToParcel wrote them.
     */
    protected Meet(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.year = in.readString();
        this.meetVenue = in.readParcelable(MeetVenue.class.getClassLoader());
        // The start string is read before it is parsed, so the parcel position moves on even when
        // parsing fails.
        String dateTimeStr = in.readString();
        try {
            this.start = DateUtils.parseDateTime(dateTimeStr);
        } catch (ParseException pe) {
            Log.e(logTag, "Could not parse date: " + dateTimeStr);
            // An unparseable start is logged and replaced with the epoch, so the constructor never
            // throws over a bad date.
            this.start = new Date(0);
        }
        dateTimeStr = in.readString();
        try {
            this.end = DateUtils.parseDateTime(dateTimeStr);
        } catch (ParseException pe) {
            Log.e(logTag, "Could not parse date: " + dateTimeStr);
            // The same epoch fallback applies to an unparseable end date.
            this.end = new Date(0);
        }
        this.results = in.readString();
        this.website = in.readString();
        // Any nonzero byte is read as true, matching the 1/0 bytes written by writeToParcel.
        this.sanctioned = in.readByte() != 0;
        this.ipcSanctioned = in.readByte() != 0;
        this.notes = in.readString();
        this.logo = in.readString();
        this.generalInfo = in.readString();
        this.showRankings = in.readByte() != 0;
        this.showCalendar = in.readByte() != 0;
        this.meetType = in.readString();
        this.registrationUrl = in.readString();
        this.videosUrl = in.readString();
        this.ticketsInfoUrl = in.readString();
        this.scheduleUrl = in.readString();
        this.isStreamLive = in.readByte() != 0;
        this.isLiveStreamMeet = in.readByte() != 0;
        this.streamUrlM3u8 = in.readString();
        this.streamUrlEmbed = in.readString();
        // readTypedList fills a list that already exists, so the list has to be created first.
        this.meetContacts = new ArrayList<>();
        in.readTypedList(this.meetContacts, MeetContact.CREATOR);
        this.rosterId = in.readString();
        this.hasDetailedSchedule = in.readByte() != 0;
    }
}
