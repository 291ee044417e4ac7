package com.AlteVo.islam.basem;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that private file, then
 * broadcasts SAVED, ERROR (no such map, or an IOException) or CANCELLED (stopped midway), each
 * with FILENAME. It is started with startForegroundService, so it stays in the foreground while
 * it works.
 */
public class AudioCacheSaver extends CacheFileService
{
	private static final int NOTIFICATION_ID = 4101;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.FILENAME");
		startForeground(NOTIFICATION_ID, buildNotification(this, filename));
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				result = "ERROR";
			} else {
				result = writeFile(this, filename, map, stopped) ? "SAVED" : "CANCELLED";
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		} finally {
			stopForeground(true);
		}
		Intent broadcastIntent = new Intent("com.AlteVo.islam.basem.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The notification shown while a cache file is written, in AudioCacheService's channel.
	 */
	static Notification buildNotification(Context context, String text)
	{
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setContentText(text)
				.setCategory(NotificationCompat.CATEGORY_SERVICE).setOngoing(true).setShowWhen(false).build();
	}

	/**
	 * Writes map to the private file filename through a temporary file that is renamed at the
	 * end, so a failed or stopped write leaves the old file whole. Returns false when stopped.
	 */
	static boolean writeFile(Context context, String filename, AudioCacheMap map, AtomicBoolean stopped) throws IOException
	{
		File file = context.getFileStreamPath(filename);
		File temp = File.createTempFile("." + filename + ".", ".part", file.getParentFile());
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			boolean complete;
			try {
				complete = map.write(out, stopped);
			} finally {
				out.close();
			}
			if (complete && !temp.renameTo(file)) {
				throw new IOException("Unable to rename " + temp + " to " + file);
			}
			return complete;
		} finally {
			temp.delete();
		}
	}
}
