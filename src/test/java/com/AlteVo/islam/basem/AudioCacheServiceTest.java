/*
 * Robolectric tests for AudioCacheService and the services it starts: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Downloads come from the local HTTP
 * server set up by FileDownloaderTest.url, and broadcasts are recorded with its capture helper.
 * Robolectric only records a started service, so run takes the next recorded start of a class,
 * builds that service with the intent and calls its onHandleIntent on the test thread before
 * draining the main looper. Checks cover status broadcasts, the download notification, the
 * foreground state and the contents of saved cache files.
 */
package com.AlteVo.islam.basem;

import static com.AlteVo.islam.basem.FileDownloaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.*;
import android.os.Bundle;
import java.io.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Actions are sent as AC + "action." + name, and broadcasts are recorded under AC +
	 * "broadcast." + name.
	 */
	static final String AC = "com.AlteVo.islam.basem.AudioCache.", ACTION = AC + "action.";
	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<AudioCacheService> controller;

	@Before public void setUp() {
		Start.freshProcess();
		// A network is on by default; the no-network test expects requestDownload to return false
		// once it is switched off.
		network(true);
		// A file delete task runs on the calling thread; its result still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@AfterClass public static void stop() {
		stopServer();
	}

	void network(boolean on) {
		// A connected Wi-Fi network when on, and no active network at all when off.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}

	AudioCacheService start() {
		// The service is created but not started; tests send it intents by calling onStartCommand
		// directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		return controller.get();
	}

	/** Runs the next recorded start of service s (earlier starts of other services are dropped). */
	<T extends Service> T run(Class<T> s) {
		Intent i;
		// A start of s must already be recorded; once none is left, getNextStartedService returns
		// null and the loop throws a NullPointerException.
		do i = shadowOf(app).getNextStartedService(); while (!i.getComponent().getClassName().equals(s.getName()));
		T service = Robolectric.buildService(s, i).create().get();
		// Service declares no onHandleIntent, so with only the type bound T the call goes through
		// reflection.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, i));
		idle();
		return service;
	}

	AudioCacheService downloaded(String name) throws IOException {
		AudioCacheService s = start();
		// One request queues one FileDownloader start, which is run at once.
		assertTrue(s.requestDownload(url(name)));
		run(FileDownloader.class);
		return s;
	}

	void saveAs(AudioCacheService s, String filename) {
		s.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "FILENAME", filename), 0, 9);
		// The saver is expected to have left the foreground state by the time it has handled the
		// intent.
		assertTrue(shadowOf(run(AudioCacheSaver.class)).isForegroundStopped());
	}

	@Test public void downloadsByIntentAndBoundApi() throws IOException {
		AudioCacheService s = start();
		// STATUS_CHANGE gives its status, DOWNLOADED null
		List<String> got = capture(i -> i.getStringExtra(X + "STATUS"), AC, "STATUS_CHANGE", "DOWNLOADED");
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Snapshots the download notification's progress and maximum at each PROGRESS broadcast.
		List<String> bars = capture(i -> {
			Bundle extras = shadowOf(manager).getNotification(R.id.audio_download_notification).extras;
			return extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
		}, FD, "PROGRESS");
		// One download is asked for by intent and one through the bound API, so both are QUEUED
		// before either runs.
		s.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", url("b1.mp3")), 0, 1);
		AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) s.onBind(new Intent())).getService();
		assertTrue(api.requestDownload(url("b2.mp3")));
		assertEquals(CacheItem.Status.QUEUED, api.getItem(url("b1.mp3")).status);
		run(FileDownloader.class);
		// With the second download still queued, the service stays in the foreground.
		assertFalse(shadowOf(s).isForegroundStopped());
		run(FileDownloader.class);
		for (String name : new String[] {"b1.mp3", "b2.mp3"}) {
			assertTrue(api.isCached(url(name)));
			assertEquals("audio of /" + name, read(new File(api.getCachePath(url(name)))));
		}
		// Both files are queued first; each then goes through DOWNLOADING and DOWNLOADED, followed
		// by the DOWNLOADED broadcast, which carries no status.
		assertEquals("[QUEUED, QUEUED, DOWNLOADING, DOWNLOADED, null, DOWNLOADING, DOWNLOADED, null]", got.toString());
		// Each body is "audio of /bN.mp3", 9 + 7 = 16 bytes, so each bar ends at 16 out of 16.
		assertEquals(Arrays.asList("16/16", "16/16"), bars);
		assertTrue(shadowOf(s).isForegroundStopped());
		// Once the queue is empty, the notification is removed.
		assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
	}

	@Test public void alreadyCachedOrNoNetworkQueuesNothing() throws IOException {
		AudioCacheService s = downloaded("c.mp3");
		List<Intent> got = capture(i -> i, AC, "ALREADY_IN_CACHE");
		// A URL that is already cached still returns true, but only broadcasts ALREADY_IN_CACHE
		// with its path.
		assertTrue(s.requestDownload(url("c.mp3")));
		idle();
		assertEquals(s.getCachePath(url("c.mp3")), got.get(0).getStringExtra(X + "TO_PATH"));
		network(false);
		assertFalse(s.requestDownload(url("n.mp3")));
		// Earlier starts were taken by run, so this proves that neither request started a
		// download.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test public void failedDownloadReportsUrlAndMessage() throws IOException {
		AudioCacheService s = start();
		List<String> got = capture(i -> i.getStringExtra(X + "FILE") + " " + i.getStringExtra(X + "ERROR_MESSAGE"), AC, "ERROR");
		assertTrue(s.requestDownload(url("404.mp3")));
		run(FileDownloader.class);
		// The error names the URL, and its message gives the HTTP status and the URL.
		assertEquals(url("404.mp3") + " HTTP status 404 for " + url("404.mp3"), got.get(0));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test public void changeWhileSavingIsSavedNext() throws Exception {
		AudioCacheService s = downloaded("w.mp3");
		s.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "FILENAME", "w1"), 0, 1);
		Intent i = shadowOf(app).getNextStartedService();
		// The saver is built and run by hand, without draining the looper, so the status change
		// below comes before the saver's result reaches the service.
		Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
		Thread.sleep(2);
		s.setStatus(url("w.mp3"), CacheItem.Status.ERROR); // after the file was written, before SAVED
		idle();
		// ONLY_IF_CHANGED should still save, because the change came after the last write, so the
		// file must hold ERROR.
		s.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "FILENAME", "w1").putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
		run(AudioCacheSaver.class);
		assertEquals(CacheItem.Status.ERROR, AudioCacheLoader.readFile(app, "w1", new AtomicBoolean()).getItem(url("w.mp3")).status);
	}

	@Test public void deleteRemovesTheFile() throws IOException {
		AudioCacheService s = downloaded("d.mp3");
		File file = new File(s.getCachePath(url("d.mp3")));
		List<Intent> got = capture(i -> i, AC, "DELETED");
		s.onStartCommand(new Intent(ACTION + "DELETE").putExtra(X + "FROM_URI", url("d.mp3")), 0, 2);
		idle();
		// Deleting removes the file, reports its path and sets the item back to READY and
		// uncached.
		assertFalse(file.exists());
		assertEquals(file.getPath(), got.get(0).getStringExtra(X + "TO_PATH"));
		assertEquals(CacheItem.Status.READY, s.getItem(url("d.mp3")).status);
		assertFalse(s.isCached(url("d.mp3")));
	}

	@Test public void savedCacheComesBackInAFreshService() throws IOException {
		String path = downloaded("s.mp3").getCachePath(url("s.mp3"));
		List<String> got = capture(AC, "SAVED", "LOADED");
		saveAs(controller.get(), "saved1");
		controller.destroy();
		AudioCacheService.putCacheMap("saved1", null); // as in a new process
		AudioCacheService s = start();
		// Switching to the saved file, with false, starts a loader, which is run next.
		s.switchToFile("saved1", false);
		run(AudioCacheLoader.class);
		assertEquals(Arrays.asList("SAVED", "LOADED"), got);
		assertEquals(path, s.getCachePath(url("s.mp3")));
		assertTrue(s.isCached(url("s.mp3")));
	}

	@Test public void loadOfMissingCurrentFileFails() {
		AudioCacheService s = start();
		List<String> got = capture(AC, "ERROR", "LOADED");
		s.switchToFile("missing1", false);
		run(AudioCacheLoader.class);
		s.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
		run(AudioCacheLoader.class);
		// Both switchToFile and LOAD_CACHE report ERROR for a file that doesn't exist, and never
		// LOADED.
		assertEquals(Arrays.asList("ERROR", "ERROR"), got);
	}

	@Test public void mergeAndDeleteFoldsAnotherFileIn() throws IOException {
		saveAs(downloaded("m1.mp3"), "merge1");
		controller.destroy();
		AudioCacheService s = downloaded("m2.mp3");
		List<String> got = capture(AC, "LOADED");
		// Merges the saved file into the current cache; afterwards both files are cached, and the
		// saved file and its map entry are gone.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "merge1").putExtra(X + "MERGE_AND_DELETE", true));
		run(AudioCacheLoader.class);
		assertEquals(Arrays.asList("LOADED"), got);
		assertTrue(s.isCached(url("m1.mp3")) && s.isCached(url("m2.mp3")));
		assertFalse(app.getFileStreamPath("merge1").exists());
		assertNull(AudioCacheService.getCacheMap("merge1"));
	}

	@Test public void downloadForAnotherFileUpdatesThatFile() throws IOException {
		AudioCacheService s = start();
		s.switchToFile("other1", false);
		assertTrue(s.requestDownload(url("u.mp3")));
		// The current file changes before the download runs, so an updater writes the result into
		// other1 and the current cache is left unchanged.
		s.switchToFile("other2", false);
		List<Intent> got = capture(i -> i, AC, "DOWNLOADED");
		run(FileDownloader.class);
		assertTrue(shadowOf(run(AudioCacheUpdater.class)).isForegroundStopped());
		assertEquals(url("u.mp3"), got.get(0).getStringExtra(X + "FROM_URI"));
		assertTrue(AudioCacheLoader.readFile(app, "other1", new AtomicBoolean()).hasFile(url("u.mp3")));
		assertFalse(s.isCached(url("u.mp3")));
		assertTrue(shadowOf(s).isForegroundStopped());
	}
}
