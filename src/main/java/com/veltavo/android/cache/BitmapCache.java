/*
 * Keeps decoded bitmaps in a byte-bounded LRU map behind a read/write lock, and saves it to or
 * reloads it from one file in the external cache directory. flush writes each entry as PNG bytes
 * inside a serialized String-to-byte[] TreeMap, and only after a put has been accepted. restore
 * reads that map through a stream limited to those classes, decodes it and swaps it in.
 */
package com.veltavo.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import androidx.collection.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BitmapCache implements Cache {
	private final static String TAG = "BitmapCache";
	private static final String CACHE_FILENAME = "bitmap_cache";
	/**
	 * The budget is in bytes, not entries: 3 × 1024 × 1024 = 3,145,728, charged by sizeOf as row
	 * bytes times height.
	 */
	private final static int cacheSize = 3 * 1024 * 1024;
	private static BitmapCache instance;
	private LruCache<String,Bitmap> map;

	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock read = rwl.readLock();
	private final Lock write = rwl.writeLock();

	
	/**
	 * restored stops repeat reads once one has succeeded or found no file. modifiedSinceFlush lets
	 * flush skip writing when no put has been accepted since the last write.
	 */
	private boolean restored, modifiedSinceFlush;
	
	private BitmapCache() {
		map = new LruCache<String,Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// A 100 × 100 ARGB_8888 bitmap has 400 row bytes, so it takes 40,000 bytes of the
				// budget.
				return value.getRowBytes() * value.getHeight();
			}
		};
		restored = false;
		modifiedSinceFlush = false;
	}
	
	private static LruCache<String,Bitmap> fromByteArrays(Map<String,byte[]> src) {
		LruCache<String,Bitmap> dst = new LruCache<String,Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		// The source comes from a TreeMap, so entries go in by ascending key and the
		// alphabetically last key ends up most recently used.
		for (Entry<String,byte[]> e : src.entrySet()) {
			byte[] array = e.getValue();
			Bitmap bmp = BitmapFactory.decodeByteArray(array, 0, array.length);
			dst.put(e.getKey(), bmp);
		}
		return dst;
	}
	
	/**
	 * Only TreeMap, String and byte[] descriptors resolve. Any other class throws
	 * InvalidClassException, which restore catches as an IOException, keeping its current map.
	 */
	private static ObjectInputStream openCacheStream(File in) throws IOException {
		return new ObjectInputStream(new FileInputStream(in)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!TreeMap.class.getName().equals(name)
						&& !String.class.getName().equals(name)
						&& !byte[].class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in bitmap cache");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	private static File getCacheFile(Context context) {
		StringBuilder path = new StringBuilder();
		path.append(context.getExternalCacheDir().toString());
		path.append(File.separatorChar).append(CACHE_FILENAME);
		return new File(path.toString());
	}
	
	public synchronized static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}
	
	private static Map<String,byte[]> toByteArrays(LruCache<String,Bitmap> src) {
		Map<String,byte[]> dst = new TreeMap<String,byte[]>();
		// snapshot copies the entries, so compressing them leaves the live map's access order
		// alone. The TreeMap then sorts them by name.
		for (Entry<String,Bitmap> e : src.snapshot().entrySet()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Every bitmap is stored as PNG, which is lossless, so the quality of 100 has no
			// effect.
			e.getValue().compress(CompressFormat.PNG, 100, baos);
			byte[] byteArray = baos.toByteArray();
			dst.put(e.getKey(), byteArray);
		}
		return dst;
	}
	
	@Override
	public void flush(Context context) {
		if (!modifiedSinceFlush) {
			Log.v(TAG, "Not modified since last flush, aborting bitmap cache save.");
			return;
		}
		
		write.lock();
		try {
			// Writing needs fully mounted storage, whereas restore also accepts read-only media.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Log.v(TAG, "Flushing bitmap cache to SD card...");
				File out = getCacheFile(context);
				ObjectOutputStream oos = null;
				try {
					oos = new ObjectOutputStream(new FileOutputStream(out));
					oos.writeObject(toByteArrays(map));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (oos != null) {
							oos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.e(TAG, "Couldn't save bitmap cache to SD card!");
			}
			modifiedSinceFlush = false;
		} finally {
			write.unlock();
		}
	}
	
	public Bitmap get(String name) {
		read.lock();
		try {
			return map.get(name);
		} finally {
			read.unlock();
		}
	}
	
	/**
	 * Puts a {@link Bitmap} into this cache.  This cache is not storing
	 * any {@link Bitmap}s larger than {@code 2,359,296 bytes}.
	 * @return the old cached {@code Bitmap} for that key if present,
	 * or the given {@code Bitmap} if it was too large to be cached.
	 */
	public Bitmap put(String name, Bitmap bmp) {
		write.lock();
		try {
			int neededBytes = bmp.getRowBytes() * bmp.getHeight();
			// Only bitmaps up to three quarters of the budget are kept, which is 2,359,296 bytes.
			// A 1024 × 768 ARGB_8888 bitmap needs 3,145,728 bytes, so it is returned unchanged and
			// the flag stays unset.
			if (neededBytes <= (3 * cacheSize / 4)) {
				modifiedSinceFlush = true;
				return map.put(name, bmp);
			}
			return bmp;
		} finally {
			write.unlock();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void restore(Context context) {
		if (restored) {
			Log.v(TAG, "Bitmap cache already restored. New restore is unnecessary.");
			return;
		}
		
		final String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Log.v(TAG, "Retrieving old bitmap cache from SD card...");
			File in = getCacheFile(context);
			ObjectInputStream ois = null;
			try {
				ois = openCacheStream(in);
				// The decoded map replaces the field outright, so bitmaps put before restoring are
				// dropped.
				map = fromByteArrays((Map<String,byte[]>) ois.readObject());
				restored = true;
			} catch (FileNotFoundException e) {
				Log.v(TAG, "Bitmap cache does not exist yet or was deleted.");
				// A missing file still counts as restored. Other read failures leave restored
				// false, so a later call tries again.
				restored = true;
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (ois != null) {
						ois.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
