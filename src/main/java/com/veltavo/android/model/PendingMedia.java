/*
 * Tracks a media item waiting to finish: its local file path, a status and a progress percentage
 * that can only rise. It can be copied, serialized or sent through a Parcel, where the nested
 * Status enum writes itself as its ordinal.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PendingMedia implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final Parcelable.Creator<PendingMedia> CREATOR = new Parcelable.Creator<PendingMedia>() {
        public PendingMedia createFromParcel(Parcel in) {
            return new PendingMedia(in);
        }
        
        public PendingMedia[] newArray(int size) {
            return new PendingMedia[size];
        }
    };
	
    private Status status;
	
	private String localPath;
	
	/**
	 * Starts at 0. setPercentage ignores any value lower than the current one.
	 */
	private int percentage = 0;
	
	public PendingMedia() {
	}
	
    /**
     * Copy constructor.
     */
    public PendingMedia(PendingMedia obj) {
        super();

        // A null source leaves the defaults: status and path null, percentage 0.
        if (obj != null) {
            status = obj.getStatus();
            localPath = obj.getLocalPath();
            percentage = obj.getPercentage();
        }
    }
    
    public PendingMedia(Parcel in) {
        status = in.readParcelable(Status.class.getClassLoader());
        localPath = in.readString();
        percentage = in.readInt();
    }
    
    public String getLocalPath() {
		return localPath;
	}
    
    public int getPercentage() {
		return percentage;
	}
    
    public Status getStatus() {
		return status;
	}
    
    public boolean isSaved() {
    	// True for SAVED and COMPLETE, the constants declared at or after SAVED, so this depends
    	// on the enum's declaration order. A null status counts as not saved.
    	return status != null && status.ordinal() >= Status.SAVED.ordinal();
    }
    
    public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
    
    public void setPercentage(int percentage) {
    	// Keeps progress from going down. At 40, a call with 30 is ignored, while 40 or 50 is
    	// stored.
    	if (percentage >= this.percentage)
    		this.percentage = percentage;
	}
    
    public void setStatus(Status status) {
		this.status = status;
	}
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also records a null status, and the Parcel constructor reads the three
        // fields back in this same order.
        dest.writeParcelable(status, flags);
        dest.writeString(localPath);
        dest.writeInt(percentage);
    }
    
    public static enum Status implements Parcelable {
        FAILED,
        UPLOADING,
        SAVING,
        SAVED,
        COMPLETE;
        
        public static final Parcelable.Creator<Status> CREATOR = new Creator<Status>() {
			@Override
			public Status createFromParcel(Parcel source) {
				// Indexes values() by the written ordinal. Reordering or inserting constants
				// changes which status an already written ordinal decodes to.
				return Status.values()[source.readInt()];
			}

			@Override
			public Status[] newArray(int size) {
				return new Status[size];
			}
        	
        };
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }
}
