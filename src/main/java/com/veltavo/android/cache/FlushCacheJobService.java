package com.veltavo.android.cache;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * What FlushCacheService does, as a job for API 26 and later: the job's transient extras name the
 * cache, which is saved off the main thread.
 */
public class FlushCacheJobService extends JobService {

	@Override
	public boolean onStartJob(final JobParameters params) {
		new Thread(() -> {
			String cacheName = params.getTransientExtras().getString(FlushCacheService.CACHE_NAME_EXTRA);
			FlushCacheService.flushCache(this, cacheName);
			jobFinished(params, false);
		}).start();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
