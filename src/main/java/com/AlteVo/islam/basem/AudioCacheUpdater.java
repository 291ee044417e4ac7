package com.AlteVo.islam.basem;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file on disk) and writes that file. It broadcasts SAVED, ERROR or
 * CANCELLED with all the request's extras. It is started with startForegroundService, so it
 * stays in the foreground while it works.
 */
public class AudioCacheUpdater extends CacheFileService
{
	private static final int NOTIFICATION_ID = 4102;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if (!"com.AlteVo.islam.basem.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.AlteVo.islam.basem.extra.KEY");
		String path = intent.getStringExtra("com.AlteVo.islam.basem.extra.PATH");
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, filename));
		String result = "CANCELLED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.readFile(this, filename, stopped);
				} catch (FileNotFoundException e) {
					// No file yet: it is written with this entry alone.
					map = new AudioCacheMap(null);
				}
			}
			if (map != null) {
				map.setPath(key, path);
				map.setFlag(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				if (AudioCacheSaver.writeFile(this, filename, map, stopped)) {
					result = "SAVED";
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		} finally {
			stopForeground(true);
		}
		Intent broadcastIntent = new Intent("com.AlteVo.islam.basem.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
