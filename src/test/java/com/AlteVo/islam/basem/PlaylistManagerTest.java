/*
 * Robolectric tests for Audio271761_PlaylistManager's LOAD, SAVE, EXPAND and CANCEL, each run by
 * calling onHandleIntent on the test thread and then draining the main looper. Two records are
 * kept: sent holds each local broadcast as its action suffix and STATUS extra, and trace holds
 * each status change with the manager's is* flags, seen through a listener on the shared
 * preferences named P. The playlist under test passes through the manager's static
 * setCurrentPlaylist and getCurrentPlaylist.
 */
package com.AlteVo.islam.basem;

import static com.AlteVo.islam.basem.Audio271761_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.AlteVo.islam.basem.Audio271761.PlaylistManager";
    private static final String X = "com.AlteVo.islam.basem.PlaylistManager.extra.";
    private final StringBuilder sent = new StringBuilder();
    /**
     * Each entry is the status, then " L", " S" and " E" for the flags that are set, then a comma.
     */
    private final StringBuilder trace = new StringBuilder();
    private Audio271761_PlaylistManager m;
    private boolean cancelOnLoading;
    // Records each status change with the is* flags; cancels a load once it runs if asked.
    private final OnSharedPreferenceChangeListener onStatus = (p, k) -> {
        PlaylistStatus s = readStatus(m);
        trace.append(s).append(isLoadingOrExpanding(m) ? " L" : "").append(isSavingOrExpanding(m) ? " S" : "")
                .append(isExpanding(m) ? " E" : "").append(',');
        // The listener fires inside the load's own status write, so this CANCEL reaches the
        // PlaylistFile while it is loading, and load returns before reading tracks.
        if (cancelOnLoading && s == PlaylistStatus.LOADING) {
            m.onStartCommand(new Intent(P + ".action.CANCEL"), 0, 1);
        }
    };

    @Before
    public void setUp() {
        Start.freshProcess();
        m = Robolectric.buildService(Audio271761_PlaylistManager.class).create().get();
        IntentFilter f = new IntentFilter();
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : "ERROR PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED".split(" ")) {
            f.addAction(P + ".broadcast." + a);
        }
        LocalBroadcastManager.getInstance(m).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // ".broadcast." is 11 characters, so the action
                // "…PlaylistManager.broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED"; a missing
                // STATUS is printed as null.
                sent.append(i.getAction().substring(P.length() + 11)).append(' ').append(i.getStringExtra(X + "STATUS")).append(';');
            }
        }, f);
        m.getSharedPreferences(P, 0).registerOnSharedPreferenceChangeListener(onStatus);
    }

    private static Intent intent(String action, String filename) {
        return new Intent(P + ".action." + action).putExtra(X + "FILENAME", filename);
    }

    private String run(Intent i) {
        sent.setLength(0);
        // Clears the record first, so each call returns only the broadcasts of this intent.
        m.onHandleIntent(i);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return sent.toString();
    }

    private static String tracks(Playlist p) {
        // An unset field prints as "null", as the sample's artwork does.
        StringBuilder s = new StringBuilder(p.id + " " + p.author + " " + p.artwork);
        for (AudioItem t : p.tracks) {
            s.append(' ').append(String.join("|", t.url, t.title, t.description, t.trackType));
        }
        return s.toString();
    }

    private void saveSample() {
        // Two tracks whose url, title and description are "1" and "2", with types audio and video;
        // the artwork and the other unset fields stay null.
        Playlist.Builder b = new Playlist.Builder("pl", "Name");
        b.author = "Au";
        String[] two = {"1", "2"};
        setCurrentPlaylist(b.setTracks(two, two, two, new String[] {"audio", "video"}).build());
        assertEquals("PLAYLIST_SAVED null;", run(intent("SAVE", "f")));
        // Clears the current playlist, so a later load can only get it back from the file.
        setCurrentPlaylist(null);
    }

    @Test
    public void saveThenLoadFreshOrStale() throws Exception {
        saveSample();
        assertEquals("PLAYLIST_LOADED null;", run(createLoadIntent(m, "f")));
        assertEquals("pl Au null 1|1|1|audio 2|2|2|video", tracks(getCurrentPlaylist()));
        assertEquals("PLAYLIST_LOADED null;", run(intent("LOAD", "f")));
        Thread.sleep(5);
        // The file's timestamp is at least 5 ms old, more than the 2 ms allowed, so the load
        // reports STALE and sets nothing.
        assertEquals("PLAYLIST_NOT_LOADED STALE;", run(intent("LOAD", "f").putExtra(X + "MAX_AGE_MILLISECS", 2L)));
        // Saving sets only the S flag, loading only L, and the results clear both.
        assertEquals("SAVING S,SAVED,LOADING L,FRESH,LOADING L,FRESH,LOADING L,STALE,", trace.toString());
    }

    @Test
    public void badInputIsReported() throws Exception {
        // A missing file counts as NOT_FOUND, not as an error.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", run(intent("LOAD", "none")));
        assertEquals("ERROR ERROR_LOADING;", run(intent("LOAD", "")));
        // Saving and expanding with no playlist or resource ids set are both reported with ERROR.
        assertEquals("ERROR ERROR_SAVING;", run(intent("SAVE", "f")));
        assertEquals("ERROR ERROR_EXPANDING;", run(intent("EXPAND", "f")));
        saveSample();
        // The sample file is 72 bytes, so it fits in this buffer.
        byte[] b = new byte[200];
        int n = m.openFileInput("f").read(b);
        try (OutputStream out = m.openFileOutput("f", 0)) {
            // Cutting 3 bytes leaves the last track's type incomplete, so readUTF fails, the file
            // is marked FAILED and the load reports ERROR_LOADING.
            out.write(b, 0, n - 3); // a truncated file
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", run(intent("LOAD", "f")));
    }

    @Test
    public void expandThenSaveAndLoadBack() {
        Playlist.Builder b = new Playlist.Builder("pl", "Name");
        b.author = "Au";
        b.artwork = "art";
        setCurrentPlaylist(b.build());
        // With SAVE_AFTER_EXPANDING, the expanded playlist is then saved to "e".
        Intent i = intent("EXPAND", "e").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        int[] ids = {R.array.audio_files, R.array.audio_titles, R.array.audio_descriptions, R.array.audio_track_types};
        String[] names = "FILES TITLES DESCRIPTIONS TRACK_TYPES".split(" ");
        StringBuilder s = new StringBuilder("pl Au art");
        for (int k = 0; k < 4; k++) {
            i.putExtra(X + names[k] + "_RES_ID", ids[k]);
        }
        // Builds the expected text in the format of tracks(), from the same four parallel resource
        // arrays.
        for (int t = 0; t < m.getResources().getStringArray(ids[0]).length; t++) {
            for (int k = 0; k < 4; k++) {
                s.append(k == 0 ? ' ' : '|').append(m.getResources().getStringArray(ids[k])[t]);
            }
        }
        assertEquals("PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;", run(i));
        // During EXPANDING all three flags are set.
        assertEquals("EXPANDING L S E,EXPANDED,SAVING S,SAVED,", trace.toString());
        assertEquals(s.toString(), tracks(getCurrentPlaylist()));
        // The expanded playlist is also expected in AudioService.expandedPlaylist.
        assertEquals(s.toString(), tracks(AudioService.expandedPlaylist));
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null;", run(createLoadIntent(m, "e")));
        assertEquals(s.toString(), tracks(getCurrentPlaylist()));
    }

    @Test
    public void cancelWhileLoading() {
        saveSample();
        cancelOnLoading = true;
        // A cancelled load sends ERROR with CANCELLED_LOADING and leaves no current playlist.
        assertEquals("ERROR CANCELLED_LOADING;", run(intent("LOAD", "f")));
        assertNull(getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(m));
    }
}
