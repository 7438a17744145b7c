package com.melletec.lib;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.string.InFileStringObjectPersister;

/**
 * Runs the app's requests; every result is a String, cached in files under their cache keys.
 */
public class TutusoSpiceService extends SpiceService {

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		CacheManager cacheManager = new CacheManager();
		cacheManager.addPersister(new InFileStringObjectPersister(application));
		return cacheManager;
	}
}
