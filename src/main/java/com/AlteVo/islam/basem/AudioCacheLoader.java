package com.AlteVo.islam.basem;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the private cache file FILENAME into a new map, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read, CANCELLED when stopped midway. Each echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService
{

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.AlteVo.islam.basem.extra.MERGE_AND_DELETE", false);
		String result;
		try {
			AudioCacheMap map = readFile(this, filename, stopped);
			if (map != null) {
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			} else {
				result = "CANCELLED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.AlteVo.islam.basem.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.MERGE_AND_DELETE", mergeAndDelete);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the private file filename into a new map without listeners. Returns null when stopped
	 * midway; a missing file throws FileNotFoundException.
	 */
	static AudioCacheMap readFile(Context context, String filename, AtomicBoolean stopped) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			return map.read(in, stopped) ? map : null;
		} finally {
			in.close();
		}
	}
}
