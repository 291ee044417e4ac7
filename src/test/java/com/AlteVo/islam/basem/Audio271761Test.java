/*
 * Robolectric tests that start the Audio271761 screen through Start.launch, then tap and
 * long-press rows of its track list and check what it shows. Each track gets fake tags, a fake
 * duration or a fake failure from ShadowMediaMetadataRetriever, registered under the URL or cached
 * path the screen will open. Track loading runs on worker threads that post their results to the
 * main looper, so await polls and drains that looper until a condition holds. The cases cover the
 * first and second start, a tap, a tap without network and a long press.
 */
package com.AlteVo.islam.basem;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio271761Test {
    private Audio271761 a;

    /**
     * Runs the tasks queued on the main looper, which is where TrackLoader posts its results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        a = Start.launch();
    }

    private View row(int i) {
        return Start.row(a, i);
    }

    /**
     * Sleeps 10 ms and drains the main looper on each round, so posted results get delivered;
     * after 2000 rounds, about 20 seconds of sleep, the assertion fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; !done.getAsBoolean(); n++) {
            assertTrue(n < 2000);
            Thread.sleep(10);
            idle();
        }
    }

    // Marks track i cached at a file path, through the bound cache service, and returns the path.
    private String cached(int i) {
        // No file is written at this path; the tests register metadata or an exception for it with
        // the retriever shadow instead.
        String path = new File(a.getFilesDir(), "t" + i).getPath();
        // The tests expect the screen to open this path rather than the URL once both calls are
        // made, as the failed-path check of the tap test shows.
        a.cacheService.cache.setPath(url(i), path);
        a.cacheService.setItemFlag(url(i), true);
        return path;
    }

    private static String url(int i) {
        // Only works after start(), once the manager holds a current playlist.
        return Audio271761_PlaylistManager.getCurrentPlaylist().tracks.get(i).url;
    }

    private String info(int i) throws InterruptedException {
        // A long press first shows a ProgressDialog; once the latest dialog is something else, it
        // is cast to AlertDialog, so this helper only suits tracks whose tags can be read.
        row(i).performLongClick();
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private void assertToast(int id) throws InterruptedException {
        // Waits for any toast, then compares the latest one with the text of the given string
        // resource.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartExpandsSavesAndListsTheSampleSecondStartLoadsIt() throws InterruptedException {
        start();
        // The artwork drawable is used as the sign that the first start has finished.
        await(() -> a.artwork.getDrawable() != null);
        assertEquals(3, a.trackList.getAdapter().getItemCount());
        assertEquals("Morning", ((TextView) row(0)).getText().toString());
        assertTrue(a.getFileStreamPath(Audio271761.PLAYLIST_FILE).exists());
        // A second launch should find the saved file and report it as FRESH instead of expanding
        // again.
        start();
        assertEquals(PlaylistStatus.FRESH, Audio271761_PlaylistManager.readStatus(a));
        assertEquals("Evening", ((TextView) row(2)).getText().toString());
    }

    @Test
    public void tapShowsTheTrackAFailedPathGivesAToast() throws InterruptedException {
        start();
        // 125000 ms is 125 s, which is 2 min 5 s, so the screen should show "2:05".
        addMetadata(url(0), METADATA_KEY_DURATION, "125000");
        row(0).performClick();
        await(() -> a.trackLine.length() > 0);
        assertEquals("Morning 2:05", a.trackLine.getText().toString());
        String gone = cached(1);
        // A cached path that can't be opened; the first tap records it as the failed path, and a
        // second tap on the same track then gives a toast.
        addException(toDataSource(gone), new IllegalArgumentException());
        row(1).performClick();
        await(() -> gone.equals(a.failedTrackPath));
        row(1).performClick();
        assertToast(R.string.track_cannot_be_loaded);
    }

    @Test
    public void tapOnAUrlWithoutNetworkRecordsItAsFailed() throws InterruptedException {
        start();
        // With no active network, NetworkChecker.isAvailable is false, so an uncached track whose
        // path holds "://" is reported with status -3.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(2).performClick();
        await(() -> url(2).equals(a.failedTrackPath));
    }

    @Test
    public void longPressShowsTagsBlanksOrItemAloneAndToastWhenUnreadable() throws InterruptedException {
        start();
        String path = cached(0);
        addMetadata(path, METADATA_KEY_TITLE, "Dawn");
        addMetadata(path, METADATA_KEY_ARTIST, "Reader");
        addMetadata(path, METADATA_KEY_ALBUM, "Day");
        // Expected lines: the item's title, then the file's title, artist and album tags, then the
        // item's description.
        assertEquals("Morning\nDawn\nReader\nDay\nThe first sample track", info(0));
        cached(1);
        // A cached track without registered tags, and an uncached URL, both show only the item's
        // own title and description.
        assertEquals("Noon\nThe second sample track", info(1));
        assertEquals("Evening\nThe third sample track", info(2));
        // From now on the cached path can't be opened, so the long press should give a toast and
        // no dialog under id 3.
        addException(toDataSource(path), new IllegalArgumentException());
        row(0).performLongClick();
        assertToast(R.string.unable_to_get_track_info);
        assertNull(shadowOf(a).getDialogById(3));
    }
}
