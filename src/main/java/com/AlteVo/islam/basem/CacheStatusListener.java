package com.AlteVo.islam.basem;

/**
 * Told each time an entry of an audio cache changes its status.
 */
public interface CacheStatusListener
{
	void onStatusChanged(String key, CacheItem.Status status);
}
