package com.veltavo.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.veltavo.android.cache.BitmapCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A model class to represent an image of interest via its location, dimensions, and data.
 */
public class Image implements Parcelable, Serializable {
	/**
	 * The bitmap is transient, so Java serialization keeps only the URL and the size; call
	 * updateBitmap to restore the pixels.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Bitmap containing the actual image data.
	 */
	private transient Bitmap bitmap;
	
    /**
     * The URL from which the image was sourced.
     */
    private String sourceURL;

    /**
     * The width of the image
     */
    private int width;

    /**
     * The height of the image.
     */
    private int height;
    
	/**
	 * Returns a new Image with the specified data.
	 * 
	 * @param bitmap The bitmap containing the image itself.
	 * @param sourceURL The location of the image.
	 * @param width The width of the image.
	 * @param height The height of the image.
	 */
	public Image(Bitmap bitmap, String sourceURL, int width, int height) {
		this.bitmap = bitmap;
		this.sourceURL = sourceURL;
		this.width = width;
		this.height = height;
	}

	/**
	 * Gets the bitmap containing the image data.
	 * 
	 * @return The bitmap containing the image data.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	/**
	 * Gets the height of the image.
	 * 
	 * @return The height of the image.
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * Gets the location of the image.
	 * 
	 * @return The location of the image.
	 */
	public String getSourceURL() {
		return sourceURL;
	}

    /**
     * Get the width of the image.
     *
     * @return The width of the image.
     */
    public int getWidth () {
        return width;
    }
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
	 * Updates the bitmap contained in this Image by loading the image located at the source URL.
	 */
	public void updateBitmap() {

		BitmapCache cache = BitmapCache.getInstance();
		// The cache is keyed by sourceURL, so two Images with the same URL share one Bitmap
		// object.
		Bitmap cached = cache.get(sourceURL);
		if (cached != null) {
			bitmap = cached;
		} else {
			try {
				URL url = new URL(sourceURL);
				URLConnection connection = url.openConnection();
				InputStream stream = new BufferedInputStream(connection.getInputStream());
				try {
					// decodeStream returns null for data it cannot decode; that null is still put in
					// the cache, and width and height keep their old values.
					bitmap = BitmapFactory.decodeStream(stream);
					cache.put(sourceURL, bitmap);
				} finally {
					stream.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Width and height follow the loaded bitmap, e.g. a 640x480 download sets width 640 and
		// height 480, replacing any values given earlier.
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the URL and size go into the parcel; the bitmap does not, so a parcelled Image
		// arrives with a null bitmap.
		dest.writeString(sourceURL);
		dest.writeInt(width);
		dest.writeInt(height);
	}
	
	/**
	 * A null argument gives an Image with a null URL, a null bitmap and a size of 0x0; otherwise
	 * the bitmap is shared, not copied.
	 */
	public Image(Image image) {
        if (image != null) {
            bitmap = image.bitmap;
            sourceURL = image.sourceURL;
            width = image.width;
            height = image.height;
        }
	}

    public Image(Parcel dest) {
        sourceURL = dest.readString();
        width = dest.readInt();
        height = dest.readInt();
    }

    public static final Parcelable.Creator<Image> CREATOR
    = new Parcelable.Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

}
