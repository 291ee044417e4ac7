/*
 * Robolectric tests of FileDownloader, which downloads a URL into a file and reports by local
 * broadcast, against an in-process HttpServer on a free loopback port. The static helpers url,
 * capture, idle and read are also used by AudioCacheServiceTest. Most tests call onHandleIntent
 * directly on the test thread and then drain the main looper to deliver broadcasts; the cancel
 * test instead runs the service on its own looper and holds the response half-way with two
 * latches.
 */
package com.AlteVo.islam.basem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * X prefixes extra names, and FD prefixes FileDownloader's actions and broadcasts.
	 */
	static final String X = "com.AlteVo.islam.basem.extra.", FD = "com.AlteVo.islam.basem.FileDownloader.";
	static HttpServer server;
	/**
	 * For a "slow" path, sent is counted down once the first half is flushed, and the second half
	 * waits for release; both must be set before such a URL is requested.
	 */
	static CountDownLatch sent, release;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Serves "audio of PATH"; *.html as text/html, *404* as 404, *slow* in two parts with a pause. */
	static String url(String path) throws IOException {
		if (server == null) {
			// Port 0 picks a free port; the server is made once and kept until stopServer clears
			// it.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", e -> {
				String p = e.getRequestURI().getPath();
				byte[] body = ("audio of " + p).getBytes();
				e.getResponseHeaders().add("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				// With length 0, HttpServer sends a chunked body of unknown length, so a slow
				// response can be sent in two parts.
				e.sendResponseHeaders(p.contains("404") ? 404 : 200, p.contains("slow") ? 0 : body.length);
				try (OutputStream o = e.getResponseBody()) {
					o.write(body);
					if (p.contains("slow")) {
						o.flush();
						sent.countDown();
						// Waits at most 20 s, then sends the second copy of the body, so a slow
						// file is twice as long.
						release.await(20, TimeUnit.SECONDS);
						o.write(body);
					}
				} catch (InterruptedException ignored) {
				}
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	@AfterClass public static void stopServer() {
		server.stop(0);
		server = null;
	}

	@Before public void setUp() {
		Start.freshProcess();
	}

	/** Records what f makes of each local broadcast of prefix + "broadcast." + name. */
	static <T> List<T> capture(Function<Intent, T> f, String prefix, String... names) {
		List<T> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : names) filter.addAction(prefix + "broadcast." + name);
		// Every category of an intent must be in the filter, so this lets broadcasts that carry
		// the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) {
				// LocalBroadcastManager delivers sendBroadcast through the main looper, so the
				// list only fills after idle.
				got.add(f.apply(i));
			}
		}, filter);
		return got;
	}

	static List<String> capture(String prefix, String... names) {
		// Keeps the last dotted part of the action, e.g. "…broadcast.SAVED" gives "SAVED".
		return capture(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1), prefix, names);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	static void run(Intent i) {
		// Handles the request on the test thread, then drains the main looper to deliver its
		// broadcasts.
		Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
		idle();
	}

	static Intent request(String url, File to) {
		return new Intent().putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", to.getPath());
	}

	@Test public void downloadsIntoDirectoryWithBroadcasts() throws IOException {
		List<Intent> got = capture(i -> i, FD, "DOWNLOADING", "PROGRESS", "DOWNLOADED");
		// The target is a directory, so the file is named after the URL's last part; the extra
		// "mine" is expected back on every broadcast.
		run(request(url("a.mp3"), tmp.getRoot()).putExtra("mine", 7));
		File file = new File(tmp.getRoot(), "a.mp3");
		assertEquals("audio of /a.mp3", read(file));
		assertEquals(3, got.size());
		for (Intent i : got) assertEquals(7, i.getIntExtra("mine", 0));
		// "audio of /a.mp3" is 9 + 6 = 15 bytes, all reported in a single PROGRESS.
		assertEquals(15, got.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
		assertEquals(file.getPath(), got.get(2).getStringExtra(X + "TO_PATH"));
	}

	@Test public void keepsFileOrReportsErrors() throws IOException {
		List<String> got = capture(i -> i.getAction() + " " + i.getStringExtra(X + "ERROR_MESSAGE"), FD, "DOWNLOADED", "ERROR");
		File kept = tmp.newFile("kept.mp3");
		// With OVERWRITE false and the file already there, DOWNLOADED is expected while the file
		// stays empty.
		run(request(url("kept.mp3"), kept).putExtra(X + "OVERWRITE", false));
		run(request(url("page.html"), tmp.getRoot()).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
		run(request(url("404.mp3"), tmp.getRoot()));
		run(new Intent().putExtra(X + "TO_PATH", kept.getPath()));
		assertEquals(0, kept.length());
		// Neither the refused HTML page nor the 404 may leave a file behind.
		assertArrayEquals(new String[] {"kept.mp3"}, tmp.getRoot().list());
		assertTrue(got.get(0).endsWith("DOWNLOADED null"));
		assertTrue(got.get(1).matches(".*ERROR.*text/html.*"));
		assertTrue(got.get(2).matches(".*ERROR.*404.*"));
		assertTrue(got.get(3).endsWith("ERROR " + RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters)));
	}

	@Test public void cancelStopsTheDownload() throws Exception {
		List<String> got = capture(FD, "DOWNLOADED", "CANCELLED", "ERROR");
		sent = new CountDownLatch(1);
		release = new CountDownLatch(1);
		Intent i = request(url("slow.mp3"), new File(tmp.getRoot(), "slow.mp3"));
		// Started through the controller, so the download runs on the service's own thread rather
		// than on the test thread.
		FileDownloader d = Robolectric.buildService(FileDownloader.class, i).create().startCommand(0, 1).get();
		// Waits until the first half is out, so the download is in progress when the cancel
		// arrives.
		assertTrue(sent.await(20, TimeUnit.SECONDS));
		d.onStartCommand(new Intent(FD + "action.CANCEL").putExtra(X + "FROM_URI", url("slow.mp3")), 0, 2);
		release.countDown();
		// Waits for the service's own thread: the download, then the queued cancel.
		shadowOf((Looper) ReflectionHelpers.getField(d, "mServiceLooper")).idle();
		idle();
		assertEquals(Arrays.asList("CANCELLED", "CANCELLED"), got);
		assertEquals(0, tmp.getRoot().list().length);
		// A cancel of all, with no extras at all.
		d.onStartCommand(new Intent(FD + "action.CANCEL"), 0, 3);
		idle();
		// The cancel of all still broadcasts CANCELLED, though nothing is running.
		assertEquals(3, got.size());
	}
}
