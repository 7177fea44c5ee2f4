/*
 * Holds the ids that link a user, a prediction and a prediction choice, together with a datetime,
 * points received and the datetime of those points. It can travel through a Parcel or through Java
 * serialization. The Parcel form carries only the four ids and the points, so both dates are null
 * on an instance rebuilt from a Parcel. Besides the main constructor there is a copy constructor,
 * which copies datetime into a new Date but shares the datetimePointsReceived object with the
 * source.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class UserPrediction implements Parcelable, Serializable {
    
    public static final String TAG = UserPrediction.class.getSimpleName();
    
    private long id;
    private long predictionId;
    private long predictionChoiceId;
    private long userId;
    private Date datetime;
    private long pointsReceived;
    private Date datetimePointsReceived;
    
    public UserPrediction(long id, long predictionId, long predictionChoiceId, long userId, Date datetime, long pointsReceived, Date datetimePointsReceived) {
        this.id = id;
        this.predictionId = predictionId;
        this.predictionChoiceId = predictionChoiceId;
        this.userId = userId;
        this.datetime = datetime;
        this.pointsReceived = pointsReceived;
        this.datetimePointsReceived = datetimePointsReceived;
    }
    
    public Date getDatetime() {
        return datetime;
    }
    
    public Date getDatetimePointsReceived() {
        return datetimePointsReceived;
    }
    
    public long getId() {
        return id;
    }
    
    public long getPointsReceived() {
        return pointsReceived;
    }
    
    public long getPredictionChoiceId() {
        return predictionChoiceId;
    }
    
    public long getPredictionId() {
        return predictionId;
    }
    
    public long getUserId() {
        return userId;
    }
    
    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }
    
    public void setDatetimePointsReceived(Date datetimePointsReceived) {
        this.datetimePointsReceived = datetimePointsReceived;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public void setPointsReceived(long pointsReceived) {
        this.pointsReceived = pointsReceived;
    }
    
    public void setPredictionChoiceId(long predictionChoiceId) {
        this.predictionChoiceId = predictionChoiceId;
    }
    
    public void setPredictionId(long predictionId) {
        this.predictionId = predictionId;
    }
    
    public void setUserId(long userId) {
        this.userId = userId;
    }
    
    //////////////////////////////////
    // Parcelable Implementation
    
    public static final Parcelable.Creator<UserPrediction> CREATOR
            = new Parcelable.Creator<UserPrediction>() {
        // Delegates to the Parcel constructor, which reads the same values in the same order that
        // writeToParcel wrote them.
        public UserPrediction createFromParcel(Parcel in) {
            return new UserPrediction(in);
        }
    
        public UserPrediction[] newArray(int size) {
            return new UserPrediction[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes five longs in the order id, predictionId, predictionChoiceId, userId,
        // pointsReceived. The Parcel constructor reads them back in that exact order, so any new
        // field must be added at the same position in both methods.
        out.writeLong(id);
        out.writeLong(predictionId);
        out.writeLong(predictionChoiceId);
        out.writeLong(userId);
        out.writeLong(pointsReceived);
    }
    
    /**
     * datetime is copied into a new Date, so the source must have a non-null datetime or a
     * NullPointerException is thrown. datetimePointsReceived is shared by reference, so changing
     * that Date through one object shows up in the other.
     */
    public UserPrediction(UserPrediction userPrediction) {
        id = userPrediction.id;
        predictionId = userPrediction.predictionId;
        predictionChoiceId = userPrediction.predictionChoiceId;
        userId = userPrediction.userId;
        datetime = new Date(userPrediction.datetime.getTime());
        pointsReceived = userPrediction.pointsReceived;
        datetimePointsReceived = userPrediction.datetimePointsReceived;
    }
    
    /**
     * Both dates stay null because the Parcel does not carry them. An instance built here
     * therefore cannot be passed to the copy constructor.
     */
    protected UserPrediction(Parcel in) {
        id = in.readLong();
        predictionId = in.readLong();
        predictionChoiceId = in.readLong();
        userId = in.readLong();
        pointsReceived = in.readLong();
    }
    
}
