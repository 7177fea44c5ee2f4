/*
 * Keeps one process-wide map from game id to that game's timeline items in memory and saves it
 * with Java serialization to a file in the app cache directory. Callers get the single instance,
 * call restore to load the file, read and replace lists with getItems and putItems, and call flush
 * to write changes back. A read-write lock guards the map, so lookups can run together while
 * restore, clear and putItems take exclusive access. The restored and modifiedSinceFlush flags let
 * restore and flush skip work when there is nothing to do.
 */
package com.veltavo.android.cache;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.veltavo.android.model.Game;
import com.veltavo.android.model.TimelineItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TimelineCache implements Cache
{
	/**
	 * Name of the file inside the context cache directory, shared by restore and flush; renaming
	 * it makes restore hit the missing-file case and start from the current map.
	 */
	private final static String	CACHE_FILENAME	= "timeline_cache";
	private final static String TAG = TimelineCache.class.getSimpleName();
	
	private static TimelineCache instance;

	/**
	 * Key -1 holds items stored or looked up with a null game; each value is the list object the
	 * caller passed to putItems.
	 */
	private Map<Long, List<TimelineItem>> map = new HashMap<Long, List<TimelineItem>>();

	private boolean restored = false;
	/**
	 * Set by putItems and cleared at the end of flush; clear does not set it, so clearing alone is
	 * not written out.
	 */
	private boolean modifiedSinceFlush = false;
	/**
	 * Set when restore fails on a read or class error, so callers can still check it through
	 * getRestoreCrashed after handling the exception.
	 */
	private boolean restoreCrashed = false;

	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock readLock = rwl.readLock();
	private final Lock writeLock = rwl.writeLock();

	private TimelineCache( )
	{
	}

	/**
	 * Joins the cache directory and the file name with the platform separator, giving
	 * <cacheDir>/timeline_cache.
	 */
	private static File getCacheFile( Context context )
	{
		StringBuilder sb = new StringBuilder( context.getCacheDir().toString( ) );
		sb.append( File.separatorChar );
		sb.append( CACHE_FILENAME );
		return new File( sb.toString( ) );
	}

	/**
	 * Synchronized so two threads calling at once cannot each create an instance.
	 */
	public static synchronized TimelineCache getInstance( )
	{
		if ( instance == null )
		{
			instance = new TimelineCache( );
		}
		return instance;
	}

	public void clear( )
	{
		writeLock.lock( );
		try
		{
			map.clear( );
		}
		finally
		{
			writeLock.unlock( );
		}
	}

	@Override
	public void flush( Context context )
	{
		// Skips the whole write, including the storage check, when putItems has not run since the
		// last flush.
		if ( !modifiedSinceFlush )
		{
			Log.v( TAG, "Not modified since last flush, aborting timeline cache save." );
			return;
		}

		// The write is gated on external storage being mounted, although getCacheFile places the
		// file in the context cache directory.
		String state = Environment.getExternalStorageState( );

		if ( state.equals( Environment.MEDIA_MOUNTED ) )
		{
			Log.v( TAG, "Flushing timeline cache to SD card..." );

			File file = getCacheFile( context );
			ObjectOutputStream output = null;
			try
			{
				output = new ObjectOutputStream( new FileOutputStream( file ) );
				// Items are copied under the read lock, so serialization runs on the copy without
				// holding the lock and without seeing later putItems changes.
				Map<Long, List<TimelineItem>> cloneMap = new HashMap<Long, List<TimelineItem>>( );
				readLock.lock( );
				try
				{
					for ( Map.Entry<Long, List<TimelineItem>> entry : map.entrySet( ) )
					{
						List<TimelineItem> clonedList = new ArrayList<TimelineItem>( );
						for ( TimelineItem eachItem : entry.getValue( ) )
						{
							TimelineItem deepCopy = new TimelineItem( eachItem );
							clonedList.add( deepCopy );
						}
						cloneMap.put( entry.getKey( ), clonedList );
					}
				}
				finally
				{
					readLock.unlock( );
				}
				output.writeObject( cloneMap );

				Log.v( TAG, "Done flushing timeline cache." );
			}
			catch ( IOException e )
			{
				e.printStackTrace( );
			}
			finally
			{
				try
				{
					if ( output != null )
					{
						output.close( );
					}
				}
				catch ( IOException e )
				{
					e.printStackTrace( );
				}
			}
		}
		else
		{
			// When storage is not mounted nothing is written, yet the flag below is still cleared.
			Toast.makeText( context, "Can't save to SD card!", Toast.LENGTH_SHORT ).show( );
		}

		// Reached on every path past the early return, including after a caught IOException, so
		// those changes are not written again until another putItems call.
		modifiedSinceFlush = false;
	}

	public List<TimelineItem> getItems( Game game )
	{
		// A null game maps to key -1, the same key putItems uses.
		long gameId = ( game != null ? game.getId( ) : -1 );
		readLock.lock( );
		try
		{
			// Null when nothing was stored for the id; otherwise the same list object held in the
			// map.
			return map.get( gameId );
		}
		finally
		{
			readLock.unlock( );
		}
	}

	public boolean getRestoreCrashed( )
	{
		return restoreCrashed;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restore( Context context ) throws CacheException
	{
		// Loads only until a read succeeds or the file is found missing; after a thrown failure
		// restored stays false, so a later call tries again.
		if ( restored )
		{
			Log.v( TAG, "Timeline cache already restored. New restore is unnecessary." );
			return;
		}
		writeLock.lock( );
		try
		{
			String state = Environment.getExternalStorageState( );
			// Reading also accepts read-only media, which flush does not.
			if ( state.equals( Environment.MEDIA_MOUNTED ) || state.equals( Environment.MEDIA_MOUNTED_READ_ONLY ) )
			{
				Log.v( TAG, "Retrieving old timeline cache from SD card..." );

				File file = getCacheFile( context );
				ObjectInputStream input = null;
				try
				{
					input = new ObjectInputStream( new FileInputStream( file ) );
					// Replaces the map object as a whole under the write lock, so anything put
					// before restore is discarded.
					map = (Map<Long, List<TimelineItem>>)input.readObject( );
					restored = true;
				}
				catch ( FileNotFoundException fnfex )
				{
					Log.v( TAG, "Timeline cache does not exist yet or was deleted." );
					// A missing file counts as restored and leaves the current map unchanged.
					restored = true;
				}
				catch ( IOException ioe )
				{
					// Failures set restoreCrashed and are rethrown as CacheException; the finally
					// blocks still close the stream and release the lock.
					restoreCrashed = true;
					throw new CacheException( "IO exception", ioe );
				}
				catch ( ClassNotFoundException e )
				{
					restoreCrashed = true;
					throw new CacheException( "Class not found exception", e );
				}
				finally
				{
					try
					{
						if ( input != null )
						{
							input.close( );
						}
					}
					catch ( IOException e )
					{
						e.printStackTrace( );
					}
				}
			}
		}
		finally
		{
			writeLock.unlock( );
		}
	}

	public List<TimelineItem> putItems( Game game, List<TimelineItem> items )
	{
		// Any call marks the cache for the next flush, even one that stores the same list again.
		modifiedSinceFlush = true;
		long gameId = ( game != null ? game.getId( ) : -1 );
		writeLock.lock( );
		try
		{
			// Returns the list previously stored under the id, or null if there was none.
			return map.put( gameId, items );
		}
		finally
		{
			writeLock.unlock( );
		}
	}
}
