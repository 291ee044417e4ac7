/*
 * Each call takes a URL or cache key: queueing or starting a download, deleting an entry, and
 * reading or setting an entry's item, path, progress, status and flag.
 */
package com.AlteVo.islam.basem;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients (see ServiceBinder).
 */
public interface AudioCacheApi
{
	boolean requestDownload(String url);

	boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

	boolean deleteCache(String key);

	CacheItem getItem(String key);

	boolean hasEntry(String key);

	boolean isCached(String key);

	String getCachePath(String url);

	void setProgress(String url, int progress);

	void setStatus(String url, CacheItem.Status status);

	void setItemFlag(String url, boolean flag);
}
