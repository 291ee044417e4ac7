/*
 * Keeps an in-memory map of downloaded audio entries for the active cache file, hands the actual
 * downloading, loading, saving and cross-file updating to other services, and reports each outcome
 * through local broadcasts. Requests arrive through the bound interface or through start intents
 * routed by onStartCommand; download() queues a FileDownloader job and records the url in
 * pendingFiles. The four inner receivers registered in onCreate take the results back: downloader
 * results change item statuses and release the foreground count, saver and loader results clear
 * savingFile or loadingFile, and updater results settle downloads that were recorded in another
 * cache file. Every status change stamps lastChangedTime through cacheListener, and the map is
 * written out only when hasChanged holds, at a count of zero or in onDestroy.
 */
package com.AlteVo.islam.basem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground state is counted, not toggled. Each download() that passes the pending check adds one
 * to activeCount. Each finished, cancelled or failed download that was pending (or belonged to the
 * current file), and each download() that queues nothing, takes one away. Only at zero is the cache
 * saved and the notification dropped.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Set in onCreate; every broadcast helper and every receiver registration goes through it, so
	 * none of them may run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager broadcaster;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private CacheStatusListener listener;
	/**
	 * Each decrement in this class is followed by a clamp back to zero, so the count never goes
	 * negative even when more results arrive than download() calls counted.
	 */
	private int activeCount;
	/**
	 * Together these drive hasChanged. For example, a change at 1000 and a save started at 1200
	 * leave lastSavedTime at 1200 once SAVED arrives; a change at 1300 made during that save still
	 * compares greater, so the next check saves again.
	 */
	private long lastChangedTime, lastSavedTime, saveStartTime;
	/**
	 * Urls that are queued or downloading. The set is created lazily and set back to null whenever
	 * its last url is removed, so every reader has to allow for null.
	 */
	private Set<String> pendingFiles;
	/**
	 * A filename to load once the running save ends; each saver result starts a load for it and
	 * then clears it, and startLoad clears it when it loads that name directly.
	 */
	private String queuedFile = "";
	/**
	 * Name of the file whose save or load is running, or the empty string when none is. A second
	 * request for the same name is skipped, and receivers drop results whose name does not match.
	 */
	private String savingFile, loadingFile;
	/**
	 * Static, so the maps outlive a single service instance within the process. It stays null
	 * until the first putCacheMap call and is a ConcurrentHashMap after that.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Name of the cache file that the map in cache belongs to; it is sent with each download so
	 * results can be matched to it, and it stays empty until switchToFile runs.
	 */
	String currentFile = "";

	/**
	 * Registers a map under a filename, or removes the entry when map is null. A null or empty
	 * filename leaves the map untouched.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (map != null) {
				caches.put(filename, map);
			} else {
				caches.remove(filename);
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes under the key "notfound_" plus the filename. The
	 * filename must be non-null because its length is read directly; an empty name gives false.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Saves the current file only when a status change is newer than the start of the last
	 * completed save.
	 */
	private void saveIfChanged()
	{
		if (hasChanged()) {
			startSave(currentFile, cache);
		}
	}

	/**
	 * Puts the map into caches under the filename and sends only the name to AudioCacheSaver. A
	 * request for the name already being saved is skipped; another name replaces savingFile, so
	 * the receiver then ignores results for the earlier one.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (!filename.equals(savingFile)) {
				Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				putCacheMap(filename, cacheMap);
				serviceIntent.putExtra("com.AlteVo.islam.basem.extra.FILENAME", filename);
				savingFile = filename;
				// saveStartTime is copied into lastSavedTime only when SAVED arrives for this
				// name, so a save that is cancelled or fails leaves hasChanged true.
				saveStartTime = System.currentTimeMillis();
				android.support.v4.content.ContextCompat.startForegroundService(this, serviceIntent);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the first putCacheMap call, and for names
	 * never registered.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
	}

	/**
	 * Stores the flag that isNotFound reads; apply() writes it to disk in the background.
	 */
	private static void markNotFound(Context ctx, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean("notfound_" + filename, true);
					prefsEditor.apply();
				}
			}
		}
	}

	private boolean hasChanged()
	{
		return lastChangedTime > lastSavedTime;
	}

	/**
	 * Turns the cache map's delete result into a DELETED broadcast, or into an ERROR broadcast
	 * that carries the path in its message.
	 */
	private final AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override public final void onDeleteResult(String url, String path, boolean deleted)
		{
			if (deleted) {
				broadcastDeleted(url, path);
			} else {
				broadcastFailure(url, getString(R.string.unable_to_delete_file, path));
			}
		}// onDeleteResult
	};

	/**
	 * Replaced by switchToFile and by the merge branch of the loader receiver, and set to null in
	 * onDestroy, which is why the public accessors check it for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Built once on the "audio_cache" channel that onCreate creates on API 26 and above, then
	 * reused, so download() and progress updates each change the same builder before building a
	 * new notification.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Duplicate urls are not stored twice, so adding one that is already pending changes nothing.
	 */
	private void addPending(String url)
	{
		if (pendingFiles == null) {
			pendingFiles = new android.support.v4.util.ArraySet<>();
		}
		pendingFiles.add(url);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message; used where no url or
	 * message is known.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.AlteVo.islam.basem.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FILE", "");
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final void startSaving(String filename)
	{
		startSave(filename, cache);
	}

	public final void setProgress(String url, int progress)
	{
		if (cache != null) {
			cache.setProgress(url, progress);
		}
	}

	public final void setStatus(String url, CacheItem.Status status)
	{
		if (cache != null) {
			cache.setStatus(url, status);
		}
	}

	final void broadcastDownloaded(String url, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.AlteVo.islam.basem.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FROM_URI", url);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.TO_PATH", path);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Makes filename the current file. With no map registered for it, a fresh empty map is
	 * registered and a load is started; otherwise the registered map gets this service's
	 * listeners, optionally takes mergeFrom of the current map, and becomes the current one.
	 */
	final void switchToFile(String filename, boolean mergeCurrent)
	{
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.listener = cacheListener;
			putCacheMap(filename, cache);
			startLoad(filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.listener = cacheListener;
			// The identity check keeps a map from calling mergeFrom on itself when the registered
			// map is already the current one.
			if (mergeCurrent && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		currentFile = filename;
	}// switchToFile

	/**
	 * Starts AudioCacheLoader unless the same name is already loading. A null or empty name does
	 * nothing; loading a name that equals queuedFile clears queuedFile.
	 */
	final void startLoad(String filename)
	{
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.AlteVo.islam.basem.extra.FILENAME", filename);
				loadingFile = filename;
				startService(loaderIntent);
				if (filename.equals(queuedFile)) {
					queuedFile = "";
				}
			}
		}
	}// startLoad

	final void broadcastDeleted(String url, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.AlteVo.islam.basem.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FROM_URI", url);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.TO_PATH", path);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public final void setItemFlag(String url, boolean flag)
	{
		if (cache != null) {
			cache.setFlag(url, flag);
		}
	}

	final void broadcastFailure(String url, String message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.AlteVo.islam.basem.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FILE", url);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final boolean isPending(String url)
	{
		return pendingFiles != null && url != null && pendingFiles.contains(url);
	}

	/**
	 * A plain download: no overwrite, no autoplay, so the result is whatever download() returns.
	 */
	public final boolean requestDownload(String url)
	{
		return download(url, false, false, null);
	}

	/**
	 * Returns true whenever the network is available and the key has a recorded file, even if the
	 * path is empty; otherwise false. A file that exists is deleted in the background and reported
	 * later, while a missing one is reset at once without a broadcast.
	 */
	public final boolean deleteCache(final String key)
	{
		if (cache != null && key != null && key.length() > 0) {
			if (NetworkChecker.isAvailable() && cache.hasFile(key)) {
				final String path = cache.getPath(key);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						// On success the item loses its flag and goes back to READY before DELETED
						// is sent, so listeners that react to the status change see the reset
						// already applied.
						FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override public final void onResult(boolean deleted)
							{
								if (deleted) {
									cache.setFlag(key, false);
									cache.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
								}
							}// onResult

						});// DeleteCallback
						fdt.execute(path);
						return true;
					} else {
						cache.setFlag(key, false);
						cache.setStatus(key, CacheItem.Status.READY);
						return true;
					}
				}// path is valid
				return true;
			}// network is available & uri found
		}// parameters are valid
		return false;
	}// deleteCache

	/**
	 * With no cache these read accessors give an empty item, false or the empty string instead of
	 * null.
	 */
	public final CacheItem getItem(String key)
	{
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	public final boolean hasEntry(String key)
	{
		return cache != null ? cache.hasEntry(key) : false;
	}

	public final boolean isCached(String key)
	{
		return cache != null ? cache.hasFile(key) : false;
	}

	public final String getCachePath(String url)
	{
		return cache != null ? cache.getPath(url) : "";
	}

	final void broadcastLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.AlteVo.islam.basem.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.AlteVo.islam.basem.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns true for a url already pending without counting it again, and otherwise adds one to
	 * activeCount. For example, from 0, queuing A gives 1; calling for A again stays at 1; a B
	 * already on disk rises to 2 and releaseForeground drops it back to 1.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		if (isPending(uri)) {
			return true;
		}
		// The notification text is reset to empty and the service goes to the foreground before
		// any check, so each path that queues nothing must call releaseForeground.
		Notification notification = getNotificationBuilder().setContentText("").build();
		activeCount++;
		startForeground(R.id.audio_download_notification, notification);
		if (cache != null && uri != null && uri.length() > 0) {
			// A download is needed when overwrite is set, no file is recorded, or the recorded file
			// no longer exists on disk.
			boolean needsDownload = overwrite || !cache.hasFile(uri);
			String path;
			if (!needsDownload) {
				path = cache.getPath(uri);
				needsDownload = !new File(path).exists();
				if (!needsDownload) {
					// Setting READY here fires a STATUS_CHANGE through cacheListener before
					// ALREADY_IN_CACHE is sent.
					cache.setStatus(uri, CacheItem.Status.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.AlteVo.islam.basem.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FROM_URI", uri);
					broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.TO_PATH", path);
					broadcaster.sendBroadcast(broadcastIntent);
					releaseForeground();
					return true;
				}
			}
			// Without network the item keeps its old status and nothing is queued; control falls
			// through to the release below.
			if (NetworkChecker.isAvailable()) {
				cache.setStatus(uri, CacheItem.Status.QUEUED);
				new File(cache.getDirectory()).mkdirs();
				// A new path is created and recorded for each queued download, and the downloader
				// writes to that recorded path.
				path = cache.createPath(uri);
				cache.setPath(uri, path);
				Intent serviceIntent = new Intent(this, FileDownloader.class);
				serviceIntent.putExtra("com.AlteVo.islam.basem.extra.FROM_URI", uri);
				serviceIntent.putExtra("com.AlteVo.islam.basem.extra.TO_PATH", cache.getPath(uri));
				serviceIntent.putExtra("com.AlteVo.islam.basem.extra.ACCEPT_HEADER", "audio/*");
				serviceIntent.putExtra("com.AlteVo.islam.basem.extra.AUTOPLAY", autoPlay);
				// The current file name travels with the job and comes back in the result, where
				// FileDownloaderReceiver compares it with currentFile to decide which cache the
				// result belongs to.
				serviceIntent.putExtra("com.AlteVo.islam.basem.extra.AUDIO_CACHE_FILENAME", currentFile);
				serviceIntent.putExtra("com.AlteVo.islam.basem.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					serviceIntent.putExtra("com.AlteVo.islam.basem.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				// The downloader always receives OVERWRITE as false; the overwrite argument only
				// decides above whether a download is queued.
				serviceIntent.putExtra("com.AlteVo.islam.basem.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				serviceIntent.putStringArrayListExtra("com.AlteVo.islam.basem.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(serviceIntent);
				// The url becomes pending only after the service start call, so isPending is false
				// for it while that call is being made.
				addPending(uri);
				return true;
			}// network is available
		}// uri is valid
		// Reached for a null or empty uri, a null cache or no network; the count taken above is
		// handed back.
		releaseForeground();
		return false;
	}

	/**
	 * Gives back the count that download() took when it queued nothing.
	 */
	private void releaseForeground()
	{
		activeCount--;
		if (activeCount <= 0) {
			activeCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	@Override public IBinder onBind(Intent intent)
	{
		// A new binder wrapping this service is returned for each bind.
		return new ServiceBinder<>(this);
	}// onBind

	/**
	 * Registers each receiver only when its field is null, so a second onCreate on the same object
	 * would not register twice. Resetting savingFile and loadingFile here lets the first save and
	 * load start.
	 */
	@Override public void onCreate()
	{
		super.onCreate();
		NetworkChecker.init(this);
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String channelId = "audio_cache";
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			final int importance = NotificationManager.IMPORTANCE_LOW;
			final NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// Replaces a missing map or the shared EMPTY map with a private one, so the listener
		// assignment below never touches EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.listener = cacheListener;
		if (downloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.AlteVo.islam.basem.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.AlteVo.islam.basem.FileDownloader.broadcast.DOWNLOADING");
			fileDownloaderFilter.addAction("com.AlteVo.islam.basem.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.AlteVo.islam.basem.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.AlteVo.islam.basem.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, fileDownloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.AlteVo.islam.basem.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.AlteVo.islam.basem.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.AlteVo.islam.basem.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, saverFilter);
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.AlteVo.islam.basem.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.AlteVo.islam.basem.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.AlteVo.islam.basem.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.AlteVo.islam.basem.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.AlteVo.islam.basem.AudioCacheUpdater.broadcast.SAVED");
			saverFilter.addAction("com.AlteVo.islam.basem.AudioCacheUpdater.broadcast.CANCELLED");
			saverFilter.addAction("com.AlteVo.islam.basem.AudioCacheUpdater.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, saverFilter);
		}
	}// onCreate

	/**
	 * Receivers are removed first so no late result reaches a half-torn-down service; a pending
	 * change is then handed to the saver before the map loses its listeners and is dropped.
	 */
	@Override public void onDestroy()
	{
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.listener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}// onDestroy

	@Override public void onLowMemory()
	{
		super.onLowMemory();
	}// onLowMemory

	/**
	 * Stamps lastChangedTime, sends STATUS_CHANGE with the status name and key, then passes the
	 * change on to the optional listener.
	 */
	private final CacheStatusListener cacheListener = new CacheStatusListener() {
		@Override public void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangedTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.AlteVo.islam.basem.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FILE", key);
			broadcaster.sendBroadcast(broadcastIntent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}// onStatusChanged
	};// cacheListener

	/**
	 * Handles FileDownloader results. A result is applied when it names the current file or when
	 * the current map already has an entry for the url; a DOWNLOADED result for another file is
	 * also passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.AUDIO_CACHE_FILENAME");
			boolean sameFile = filename != null && filename.equals(currentFile);// same as cache
			if ("com.AlteVo.islam.basem.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.AlteVo.islam.basem.extra.FROM_URI");
				if (url != null && url.length() > 0 && (sameFile || cache.hasEntry(url))) {
					String path = intent.getStringExtra("com.AlteVo.islam.basem.extra.TO_PATH");
					cache.setStatus(url, CacheItem.Status.DOWNLOADING);
					// A download that reports in this way is marked pending even if this instance
					// did not queue it, but activeCount is not raised here.
					addPending(url);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.AlteVo.islam.basem.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FROM_URI", url);
					broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.TO_PATH", path);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}// downloading
			if ("com.AlteVo.islam.basem.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.AlteVo.islam.basem.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (sameFile || cache.hasEntry(url)) {
						String path = intent.getStringExtra("com.AlteVo.islam.basem.extra.TO_PATH");
						cache.setFlag(url, true);
						cache.setStatus(url, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.AlteVo.islam.basem.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.AlteVo.islam.basem.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}// isAutoplay
						// Computed before the url is removed, because removing it would make
						// isPending false.
						boolean deactivate = sameFile || isPending(url);
						if (pendingFiles != null) {
							pendingFiles.remove(url);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						broadcastDownloaded(url, path);
						if (deactivate) {
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}// url belongs to this cache
					// Runs whenever the result names another file, even after the branch above has
					// applied it to the current map. The updater gets every original extra plus
					// the file name, key and path.
					if (!sameFile) {
						String path = intent.getStringExtra("com.AlteVo.islam.basem.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
							Intent serviceIntent = new Intent("com.AlteVo.islam.basem.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								serviceIntent.putExtras(intent.getExtras());
							}
							serviceIntent.putExtra("com.AlteVo.islam.basem.extra.AUDIO_CACHE_FILENAME", filename);
							serviceIntent.putExtra("com.AlteVo.islam.basem.extra.KEY", url);
							serviceIntent.putExtra("com.AlteVo.islam.basem.extra.PATH", path);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}// download belongs to another cache file
				}
			}// downloaded
			if ("com.AlteVo.islam.basem.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.AlteVo.islam.basem.extra.FROM_URI");
				if (url != null && url.length() > 0 && (sameFile || cache.hasEntry(url))) {
					long progressBytes = intent.getLongExtra("com.AlteVo.islam.basem.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.AlteVo.islam.basem.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.AlteVo.islam.basem.extra.TO_PATH");
					String fileName = "";
					if (path != null) {
						// Takes the last path segment: "/a/b/c.mp3" gives index 4 and "c.mp3";
						// with no slash a backslash is tried, and with neither the whole path is
						// used.
						int index = path.lastIndexOf('/');
						if (index < 0) {
							index = path.lastIndexOf('\\');
						}
						if (index >= 0) {
							fileName = path.substring(index + 1);
						} else {
							fileName = path;
						}
					}
					// Both byte counts are cast to int, so totals above 2147483647 bytes wrap
					// around in the progress bar.
					Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) max, (int) progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}// progress
			if ("com.AlteVo.islam.basem.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.AlteVo.islam.basem.extra.FROM_URI");
				if (url != null && url.length() > 0 && (sameFile || cache.hasEntry(url))) {
					// Read before the url leaves pendingFiles, for the same reason as in the
					// DOWNLOADED branch.
					boolean deactivate = sameFile || isPending(url);
					cache.setStatus(url, CacheItem.Status.CANCELLED);
					if (pendingFiles != null) {
						pendingFiles.remove(url);
						if (pendingFiles.isEmpty()) {
							pendingFiles = null;
						}
					}
					if (deactivate) {
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}// cancelled
			if ("com.AlteVo.islam.basem.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.AlteVo.islam.basem.extra.FROM_URI");
				if (url != null && url.length() > 0 && (sameFile || cache.hasEntry(url))) {
					boolean deactivate = sameFile || isPending(url);
					cache.setStatus(url, CacheItem.Status.ERROR);
					String message = intent.getStringExtra("com.AlteVo.islam.basem.extra.ERROR_MESSAGE");
					// A downloader error without a message is reported through broadcastError,
					// which sends an empty FILE instead of the url.
					if (message != null && message.length() > 0) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.AlteVo.islam.basem.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.ERROR_MESSAGE", message);
						broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FILE", url);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						broadcastError();
					}
					if (pendingFiles != null) {
						pendingFiles.remove(url);
						if (pendingFiles.isEmpty()) {
							pendingFiles = null;
						}
					}
					if (deactivate) {
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}// error
		}// onReceive
	}// FileDownloaderReceiver

	/**
	 * Handles AudioCacheSaver results. Each result counts only when its name matches savingFile; a
	 * match clears savingFile and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.AlteVo.islam.basem.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Stamped with the time the save started, so a change made while it ran still
					// counts for hasChanged.
					lastSavedTime = saveStartTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.AlteVo.islam.basem.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.AlteVo.islam.basem.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}// saved
			if ("com.AlteVo.islam.basem.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}// cancelled
			if ("com.AlteVo.islam.basem.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}// error
		}// onReceive

	}// AudioCacheSaverReceiver

	/**
	 * The intent and its action are used without a null check. A missing FILENAME for save or load
	 * falls back to currentFile, and ONLY_IF_CHANGED makes a save depend on hasChanged. Returning
	 * START_NOT_STICKY means the system does not restart the service with a null intent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.AlteVo.islam.basem.AudioCache.action.START")) {
			/* do nothing*/
		} else if (action.equals("com.AlteVo.islam.basem.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.FILENAME");
			boolean onlyIfChanged = intent.getBooleanExtra("com.AlteVo.islam.basem.extra.ONLY_IF_CHANGED", false);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			if (!onlyIfChanged || hasChanged()) {
				startSaving(filename);
			}
		} else if (action.equals("com.AlteVo.islam.basem.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			startLoad(filename);
		} else if (action.equals("com.AlteVo.islam.basem.AudioCache.action.SET_ITEM")) {
			// ignored
		} else if (action.equals("com.AlteVo.islam.basem.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.AlteVo.islam.basem.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.AlteVo.islam.basem.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.AlteVo.islam.basem.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.AlteVo.islam.basem.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.AlteVo.islam.basem.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.AlteVo.islam.basem.extra.FROM_URI");
			deleteCache(url);
		}
		return START_NOT_STICKY;
	}// onStartCommand

	@Override public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}// onTaskRemoved

	@Override public boolean onUnbind(Intent intent)
	{
		return true;
	}// onUnbind

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another cache file. SAVED always
	 * sends DOWNLOADED and runs the autoplay intent when asked; every result releases one count
	 * only when its key was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.AlteVo.islam.basem.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.AlteVo.islam.basem.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String srcPath = intent.getStringExtra("com.AlteVo.islam.basem.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.AlteVo.islam.basem.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.AlteVo.islam.basem.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// Only a pending key gives back a count, so results for downloads this
					// instance never counted leave activeCount alone.
					boolean deactivate = isPending(uri);
					if (deactivate) {
						if (pendingFiles != null) {
							pendingFiles.remove(uri);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						broadcastDownloaded(uri, srcPath);
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, srcPath);
					}
				}
			}// saved
			if ("com.AlteVo.islam.basem.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.AlteVo.islam.basem.extra.KEY");
				if (uri != null && uri.length() > 0) {
					boolean deactivate = isPending(uri);
					if (deactivate) {
						if (pendingFiles != null) {
							pendingFiles.remove(uri);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}// cancelled
			if ("com.AlteVo.islam.basem.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.AlteVo.islam.basem.extra.KEY");
				if (uri != null && uri.length() > 0) {
					boolean deactivate = isPending(uri);
					if (deactivate) {
						if (pendingFiles != null) {
							pendingFiles.remove(uri);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}// error
		}// onReceive
	}// AudioCacheUpdaterReceiver

	/**
	 * Handles AudioCacheLoader results. A normal LOADED is used only for currentFile; the
	 * merge-and-delete variant folds another file into the current map and then retires that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.AlteVo.islam.basem.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.AlteVo.islam.basem.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean backgroundLoad = false;
						// The merge path needs a name other than currentFile and a map already
						// registered for it; otherwise nothing changes and no LOADED is sent.
						if (filename.length() > 0 && !filename.equals(currentFile)) {
							AudioCacheMap cache = getCacheMap(filename);
							if (cache != null) {
								cache.deleteListener = deleteListener;
								cache.listener = cacheListener;
								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
									cache.mergeFrom(AudioCacheService.this.cache);
								}
								AudioCacheService.this.cache = cache;
								// The adopted map is now registered under the current name as
								// well, so currentFile keeps pointing at the map that holds the
								// merged entries.
								putCacheMap(currentFile, AudioCacheService.this.cache);
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override public final void onResult(boolean success)
										{
										}// onResult

									});// DeleteCallback
									fdt.execute(path);
								}
								// Deleting the file, setting the not-found flag and dropping the
								// map from caches together make the merged file look absent on any
								// later isNotFound or getCacheMap call.
								markNotFound(AudioCacheService.this, filename);
								if (caches != null) {
									caches.remove(filename);
								}
								backgroundLoad = true;
							}
						}
						if (backgroundLoad) {
							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentFile)) {
							// The loader's map was registered under currentFile, so switchToFile
							// finds it, calls mergeFrom with the in-memory map, and adopts the
							// result.
							switchToFile(filename, true);// switch to loaded file and merge with old file before it
							if (filename.equals(queuedFile)) {
								queuedFile = "";
							}
							// Stamped as a change so the merged map is written out at the next
							// save check.
							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}// valid filename
			}// loaded
			if ("com.AlteVo.islam.basem.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}// cancelled
			if ("com.AlteVo.islam.basem.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.AlteVo.islam.basem.extra.MERGE_AND_DELETE", false);
				// In the merge case a missing file only sets the not-found flag; no error is sent
				// and loadingFile stays as it is.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}// not found
			if ("com.AlteVo.islam.basem.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.AlteVo.islam.basem.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.AlteVo.islam.basem.extra.MERGE_AND_DELETE", false);
				// Merge-case errors are ignored; other errors count only for the file being
				// loaded.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}// error
		}// onReceive

	}// AudioCacheLoaderReceiver
}// AudioCacheService
