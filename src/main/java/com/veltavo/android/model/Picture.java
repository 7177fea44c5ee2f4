/*
 * Holds a picture id and a list of Image renditions, with helpers that pick one rendition by size.
 * getBestImage picks the rendition whose width and height are closest to a target.
 * getNthLargestImage and getLargestImage rank renditions by pixel area, and getSmallestImage takes
 * the minimum area. Each of these logs a warning and returns null when the list is null or empty.
 * Equality is by id alone.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Picture implements Parcelable, Serializable {
	private static final long serialVersionUID = 0L;
	private static final String TAG = Picture.class.getSimpleName();
	
    public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
        public Picture createFromParcel(Parcel in) {
            return new Picture(in);
        }

        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };
    
	private long id;
	
	private List<Image> images;
	
	/**
	 * Not written to the Parcel and not carried by the copy constructor, so it is null in either
	 * kind of copy.
	 */
	private String localPathWhenPending;
	
	public Picture(long id, List<Image> images) {
		this.id = id;
		this.images = images;
	}
	
	/**
	 * Copy constructor.
	 */
	public Picture(Picture obj) {
        super();
        
        if (obj != null) {
            this.id = obj.id;

            // Each Image is copied through its own copy constructor, so the new list and its
            // elements are separate from the source's. A null source list stays null.
            if (obj.images != null) {
                images = new ArrayList<Image>();
                for (Image image : obj.images) {
                    images.add(new Image(image));
                }
            }
        }
    }
	
	public Picture(Parcel in) {
		id = in.readLong();

		// The list is created before reading, so after the Parcel constructor images is not null.
		images = new ArrayList<Image>();
        in.readList(images, Image.class.getClassLoader());
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof Picture && ((Picture)o).getId() == this.id;
	}
	
	public Image getBestImage(int targetWidth, int targetHeight) {
		if (images == null || images.size() == 0) {
			Log.w(TAG, "Can't get best available because no images in picture.");
			return null;
		}
		
		// Starts from the first image and replaces it only on a strictly smaller squared distance,
		// so ties go to the earlier image. Example: for a 100x100 target, 80x80 scores 800 and
		// 120x100 scores 400, so 120x100 is returned.
		Image bestImage = images.get(0);
		int closestDiffSq = squaredDistance(targetWidth, targetHeight, bestImage.getWidth(), bestImage.getHeight());
		
		for (Image image : images) {
			int currentDiffSq = squaredDistance(targetWidth, targetHeight, image.getWidth(), image.getHeight());
			
			if (currentDiffSq < closestDiffSq) {
				bestImage = image;
				closestDiffSq = currentDiffSq;
			}
		}
		
		return bestImage;
	}
	
	public long getId() {
		return id;
	}
	
	public List<Image> getImages() {
		return images;
	}
	
	public Image getLargestImage() {
		return getNthLargestImage(0);
	}
	
	public String getLocalPathWhenPending() {
		return localPathWhenPending;
	}
	
	public Image getNthLargestImage(int n) {
		if (images == null || images.size() == 0) {
			Log.w(TAG, "Can't get nth largest available because no images in picture.");
			return null;
		}
		
		// Insertion sort by area, largest first. Each image goes before the first entry with a
		// strictly smaller area, so images of equal area keep their list order. Areas 100, 300,
		// 200 become 300, 200, 100, and n = 1 returns the 200 one. An n outside 0..size-1 throws
		// IndexOutOfBoundsException.
		List<Image> largestFirst = new ArrayList<Image>();
		for (Image image : images) {
			int imageArea = image.getWidth() * image.getHeight();
			Iterator<Image> it = largestFirst.iterator();
			int index = 0;
			while (it.hasNext()) {
				Image nextImage = (Image)it.next();
				int nextArea = nextImage.getWidth() * nextImage.getHeight();
				if (imageArea > nextArea) {
					break;
				}
				index++;
			}
			largestFirst.add(index, image);
		}
		
		return largestFirst.get(n);
	}
	
	public Image getSmallestImage() {
		if (images == null || images.size() == 0) {
			Log.w(TAG, "Can't get smallest available because no images in picture.");
			return null;
		}
		
		Image smallestImage = images.get(0);
		int smallestArea = smallestImage.getWidth() * smallestImage.getHeight();
		
		for (Image image : images) {
			int currentArea = image.getWidth()*image.getHeight();
			
			// Strict less-than keeps the first of several equally small images.
			if (currentArea < smallestArea) {
				smallestImage = image;
				smallestArea = currentArea;
			}
		}
		
		return smallestImage;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setImages(List<Image> images) {
		this.images = images;
	}
	
	public void setLocalPathWhenPending(String localPathWhenPending) {
		this.localPathWhenPending = localPathWhenPending;
	}



    /**
     * Squared Euclidean distance between two width-height pairs, left squared because only the
     * ordering matters. It uses int arithmetic, so results are exact only while the sum fits in an
     * int.
     */
    private static int squaredDistance(int x0, int y0, int x1, int y1) {
        int xDist = x0 - x1;
        int yDist = y0 - y1;
        return xDist*xDist + yDist*yDist;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only id and images are parcelled, in the order the Parcel constructor reads them.
		dest.writeLong(id);
		dest.writeList(images);
	}
}
