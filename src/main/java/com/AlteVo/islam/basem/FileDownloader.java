/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the request, downloadFile holds a Wi-Fi
 * lock while FileTransfer.transfer writes the file, and ProgressListener turns byte counts into
 * PROGRESS broadcasts. A CANCEL intent is handled in onStartCommand on the main thread. It sets
 * the shared volatile cancelled and stopped flags that the worker side reads. sourceUrl and
 * timestamp record the active download so a cancel can be matched to it.
 */
package com.AlteVo.islam.basem;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	private final class ProgressListener implements FileTransfer.TransferListener {

		/**
		 * Written by cancel handling and onDestroy on the main thread and read on the worker
		 * thread, hence volatile.
		 */
		volatile boolean stopped;

		private String fromUri;

		private long totalBytes;

		private Intent originalIntent;

		ProgressListener(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// Asks for 5% of the total but never less than 2097152 bytes: 100,000,000 total bytes
			// gives 5,000,000, while 10,000,000 gives 2097152. Before setTotalBytes runs,
			// totalBytes is 0, so the minimum applies.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(final long progressBytes) {
			// Once stopped, no more PROGRESS broadcasts are sent; the returned flag lets the
			// transfer see that a stop was requested.
			if (! stopped) {
				final Intent progressIntent = new Intent();
				progressIntent.setAction("com.AlteVo.islam.basem.FileDownloader.broadcast.PROGRESS");
				progressIntent.addCategory("android.intent.category.DEFAULT");
				if (originalIntent != null)
					progressIntent.putExtras(originalIntent.getExtras());
				progressIntent.putExtra("com.AlteVo.islam.basem.extra.FROM_URI", fromUri);
				progressIntent.putExtra("com.AlteVo.islam.basem.extra.PROGRESS_BYTES", progressBytes);
				progressIntent.putExtra("com.AlteVo.islam.basem.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
			}

			return stopped;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;

	volatile ProgressListener progressListener;

	private volatile String sourceUrl;

	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Resolves the target file and returns it untouched if it exists and overwrite is false;
	 * otherwise it transfers into it. Returns null for missing arguments or after an IOException,
	 * which has already been reported as ERROR. The IllegalArgumentException for an unguessable
	 * name is thrown to the caller.
	 */
	private File downloadFile(final String fromUri, final String toPath,
			final String acceptHeader,
			final Collection<String> unacceptableMimeTypes,
			final boolean overwrite, final Intent originalIntent) {
		if (fromUri == null || toPath == null)
			return null;
		File file = new File(toPath);
		// A directory target gets a file name guessed from the URL.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(
						this.getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}

		// keep the existing file unless overwriting
		if (! overwrite && file.exists())
			return file;

		// we need to get file from uri
		WifiLock wifiLock = ((WifiManager) this.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE)).createWifiLock(
				WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			try {
				if (wifiLock != null) {
					// Not reference counted, so the one release in finally frees it.
					wifiLock.setReferenceCounted(false);
					// A failed acquire is only logged, and the download goes ahead without the
					// lock.
					try {
						wifiLock.acquire();
					} catch (final UnsupportedOperationException uoe) {
						uoe.printStackTrace();
					}
				}

				final String path = file.getAbsolutePath();
				final Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.AlteVo.islam.basem.FileDownloader.broadcast.DOWNLOADING");
				downloadingIntent.addCategory("android.intent.category.DEFAULT");
				if (originalIntent != null)
					downloadingIntent.putExtras(originalIntent.getExtras());
				downloadingIntent.putExtra("com.AlteVo.islam.basem.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.AlteVo.islam.basem.extra.TO_PATH", path);
				this.broadcastManager.sendBroadcast(downloadingIntent);
				// Kept in a field so a cancel or onDestroy on another thread can set its stopped
				// flag mid-transfer.
				this.progressListener = new ProgressListener(fromUri,
						new Intent(originalIntent));
				FileTransfer.transfer(fromUri, file, acceptHeader,
						unacceptableMimeTypes, this.progressListener);
				return file;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				this.broadcastError(fromUri, ioe.getMessage(), originalIntent);
				return null;
			}
		} finally {
			// Releasing in finally drops the lock on success, on IOException and on any exception
			// that propagates.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void broadcastCancelled(final String fromUri,
			final Intent originalIntent) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.AlteVo.islam.basem.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.addCategory("android.intent.category.DEFAULT");
		if (originalIntent != null)
			cancelledIntent.putExtras(originalIntent);
		cancelledIntent.putExtra("com.AlteVo.islam.basem.extra.FROM_URI", fromUri);
		this.broadcastManager.sendBroadcast(cancelledIntent);
	}

	private void broadcastError(final String fromUri,
			final String errorMessage, final Intent originalIntent) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.AlteVo.islam.basem.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		if (originalIntent != null)
			errorIntent.putExtras(originalIntent);
		errorIntent.putExtra("com.AlteVo.islam.basem.extra.FROM_URI", fromUri);
		errorIntent.putExtra("com.AlteVo.islam.basem.extra.ERROR_MESSAGE", errorMessage);
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks the worker thread's download as cancelled when the service is torn down.
		this.cancelled = true;
		if (this.progressListener != null)
			this.progressListener.stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel was handled in onStartCommand; queued here too, it is no download.
		if ("com.AlteVo.islam.basem.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Stored in fields so onStartCommand can match later CANCEL intents against the running
		// download.
		this.sourceUrl = intent.getStringExtra("com.AlteVo.islam.basem.extra.FROM_URI");
		this.timestamp = intent.getLongExtra("com.AlteVo.islam.basem.extra.TIMESTAMP", 0L);
		final String toPath = intent.getStringExtra("com.AlteVo.islam.basem.extra.TO_PATH");
		final String acceptHeader = intent
				.getStringExtra("com.AlteVo.islam.basem.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.AlteVo.islam.basem.extra.UNACCEPTABLE_MIME_TYPES");
		// With no OVERWRITE extra, an existing file is replaced.
		final boolean overwrite = intent.getBooleanExtra("com.AlteVo.islam.basem.extra.OVERWRITE",
				true);
		// A missing source or target ends the request with an ERROR broadcast, and no transfer is
		// attempted.
		if (this.sourceUrl == null || toPath == null) {
			this.broadcastError(this.sourceUrl,
					this.getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// try to download it first
		final File file = this.downloadFile(this.sourceUrl, toPath,
				acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked before success, so a cancelled download reports CANCELLED even
		// when a file came back.
		if (this.cancelled) {
			this.broadcastCancelled(this.sourceUrl, intent);
			return;
		} else if (file != null) {// yes we have this file
			final String fromUri = this.sourceUrl;
			final String path = file.getAbsolutePath();
			final Intent downloadedIntent = new Intent();
			downloadedIntent.setAction("com.AlteVo.islam.basem.FileDownloader.broadcast.DOWNLOADED");
			downloadedIntent.addCategory("android.intent.category.DEFAULT");
			if (intent != null)
				downloadedIntent.putExtras(intent.getExtras());
			downloadedIntent.putExtra("com.AlteVo.islam.basem.extra.FROM_URI", fromUri);
			downloadedIntent.putExtra("com.AlteVo.islam.basem.extra.TO_PATH", path);
			this.broadcastManager.sendBroadcast(downloadedIntent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null
					&& action.equals("com.AlteVo.islam.basem.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.AlteVo.islam.basem.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.AlteVo.islam.basem.extra.TIMESTAMP", 0L);
				// A cancel matches unless both timestamps are set and the cancel's is older. With
				// a running download stamped 500, a cancel stamped 400 is ignored, and one stamped
				// 600 or 0 applies.
				final boolean timestampValid = timestamp == 0
						|| this.timestamp == 0 || timestamp >= this.timestamp;
				// A null FROM_URI cancels whatever is running. Otherwise the URI must be
				// non-empty, equal sourceUrl and pass the timestamp check.
				if (fromUri == null
						|| fromUri.length() > 0 && fromUri.equals(sourceUrl)
						&& timestampValid) {
					this.cancelled = true;
					if (this.progressListener != null)
						this.progressListener.stopped = true;
					this.broadcastCancelled(this.sourceUrl, intent);
					this.stopSelf();
				}
			}
		}
		// Every intent, cancels included, is passed on and queued for onHandleIntent, which skips
		// CANCEL actions.
		return super.onStartCommand(intent, flags, startId);
	}

}
