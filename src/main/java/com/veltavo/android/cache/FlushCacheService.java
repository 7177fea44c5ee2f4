package com.veltavo.android.cache;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public class FlushCacheService extends Service {
	public static final String CACHE_NAME_EXTRA = "cache_name_extra";
	
	private ServiceHandler serviceHandler;

	@Override
	public void onCreate() {

		// Messages are handled one at a time on a background-priority thread, keeping flushes off
		// the main thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		Looper serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper, this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Message msg = serviceHandler.obtainMessage();
		// The start id travels with the message so the handler can tell which request it is
		// processing.
		msg.arg1 = startId;
		if (intent != null) {
			msg.setData(intent.getExtras());
		}
		serviceHandler.sendMessage(msg);

		// Sticky, so the system restarts the service, possibly with a null intent, which is why
		// extras are optional.
		return START_STICKY;
	}

	/**
	 * Saves the cache whose class name is given: TimelineCache or BitmapCache. Any other name
	 * saves nothing.
	 */
	static void flushCache(Context context, String cacheName) {
		if (TimelineCache.class.getName().equals(cacheName)) {
			TimelineCache.getInstance().flush(context);
		} else if (BitmapCache.class.getName().equals(cacheName)) {
			BitmapCache.getInstance().flush(context);
		}
	}

	/**
	 * Flushes the cache named by each message, then stops the service for that message's start
	 * id, so the service ends once its last request is done.
	 */
	static final class ServiceHandler extends Handler {
		private final Service service;

		ServiceHandler(Looper looper, Service service) {
			super(looper);
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			flushCache(service, msg.getData().getString(CACHE_NAME_EXTRA));
			service.stopSelf(msg.arg1);
		}
	}
}
