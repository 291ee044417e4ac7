/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reporting each
 * outcome as a local broadcast. Every status change is written both to a volatile field and to a
 * private SharedPreferences entry, so static helpers in other components can query it through
 * readStatus. LOAD reads a file into a Playlist and publishes it through the static
 * currentPlaylist and AudioService.onPlaylistLoaded. EXPAND rebuilds that current playlist with
 * track arrays from resources and can save the result, while SAVE writes currentPlaylist to a
 * private file. CANCEL arrives through onStartCommand on the main thread and flags the in-flight
 * file or builder, which the worker checks once each stage returns.
 */
package com.AlteVo.islam.basem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271761_PlaylistManager extends IntentService {
    /**
     * Static so it outlives a service instance: EXPAND and SAVE use whatever an earlier LOAD or
     * EXPAND stored, and it stays null until one has.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; it never resets within an instance.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy can reach the work in progress and
     * cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.Builder playlistExpander = null;

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.AlteVo.islam.basem.Audio271761.PlaylistManager.action.LOAD", null, context, Audio271761_PlaylistManager.class);
        i.putExtra("com.AlteVo.islam.basem.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so any readable file
        // counts as FRESH.
        i.putExtra("com.AlteVo.islam.basem.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance, not a live
     * check of running work.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        if (s != PlaylistStatus.LOADING && s != PlaylistStatus.EXPANDING) {
            return false;
        }
        return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        if (s != PlaylistStatus.SAVING && s != PlaylistStatus.EXPANDING) {
            return false;
        }
        return true;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlistToSave);
            try {
                Playlist.PlaylistFile file = this.playlistFile;
                file.state = Playlist.PlaylistFile.State.SAVING;
                DataOutputStream out = null;
                try {
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    file.write(out);
                    file.state = Playlist.PlaylistFile.State.DONE;
                } catch (IOException e) {
                    // Marks the file FAILED before rethrowing, so the outer catch falls through to
                    // the ERROR_SAVING broadcast.
                    file.state = Playlist.PlaylistFile.State.FAILED;
                    throw e;
                } finally {
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent messageIntent = new Intent();
                messageIntent.setAction("com.AlteVo.islam.basem.Audio271761.PlaylistManager.broadcast.PLAYLIST_SAVED");
                messageIntent.addCategory("android.intent.category.DEFAULT");
                messageIntent.putExtra("com.AlteVo.islam.basem.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(messageIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after any IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before loading, so the time spent reading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            // A cancelled load returns without setting a status, and the caller's cancellation
            // check decides what to report. A failed one reports ERROR_LOADING.
            if (this.playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.playlistFile.isCancelled() || this.playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                return null;
            }
            long age = now - this.playlistFile.timestamp;
            // Example: with maxAge 86,400,000 (one day), a file stamped two hours earlier has age
            // 7,200,000 and is FRESH. A timestamp in the future gives a negative age and STALE,
            // unless maxAge is 0 or less.
            if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                playlist = new Playlist(this.playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null for not found, stale, failed or cancelled loads; the caller tells them apart
        // through the status.
        return playlist;
    }

    public Audio271761_PlaylistManager() {
        super("Audio271761_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel has to be handled here because onHandleIntent runs intents one at a time and may
        // still be busy with an earlier one. The CANCEL intent is still queued to super, and
        // onHandleIntent does nothing with it.
        if (intent != null && "com.AlteVo.islam.basem.Audio271761.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Loads in progress are cancelled on destroy, but not while the service status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
                && (this.playlistFile.state == Playlist.PlaylistFile.State.LOADING || this.playlistFile.state == Playlist.PlaylistFile.State.SAVING)) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Builder.State.LOADING || this.playlistExpander.state == Playlist.Builder.State.EXPANDING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.AlteVo.islam.basem.Audio271761.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.AlteVo.islam.basem.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent.
                long maxAge = intent.getLongExtra("com.AlteVo.islam.basem.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel that arrives late replaces
                    // whatever status the load set with CANCELLED_LOADING.
                    if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (pl != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.AlteVo.islam.basem.Audio271761.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        messageIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before broadcasting so that receivers can read it through
                        // getCurrentPlaylist.
                        currentPlaylist = pl;
                        messageIntent.putExtra("com.AlteVo.islam.basem.PlaylistManager.extra.FILENAME", filename);
                        messageIntent.putExtra("com.AlteVo.islam.basem.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        this.broadcastManager.sendBroadcast(messageIntent);
                        return;
                    }
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.AlteVo.islam.basem.Audio271761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    messageIntent.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why nothing loaded, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    messageIntent.putExtra("com.AlteVo.islam.basem.PlaylistManager.extra.STATUS", this.status.name());
                    messageIntent.putExtra("com.AlteVo.islam.basem.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(messageIntent);
                }
            } else if ("com.AlteVo.islam.basem.Audio271761.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = pl.id;
                Playlist playlistToSave = null;
                // Resource ids default to 0 when the extras are absent.
                int filesResId = intent.getIntExtra("com.AlteVo.islam.basem.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.AlteVo.islam.basem.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.AlteVo.islam.basem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int tracktypesResId = intent.getIntExtra("com.AlteVo.islam.basem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFilename = intent.getStringExtra("com.AlteVo.islam.basem.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a filename other than the empty string.
                boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra("com.AlteVo.islam.basem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before the build so that a CANCEL can reach it
                        // mid-expansion.
                        this.playlistExpander = new Playlist.Builder(pl.id, pl.name);
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(tracktypesResId);
                        Playlist.Builder expander = this.playlistExpander;
                        // Metadata is copied from the current playlist; only the track list is
                        // replaced.
                        expander.author = pl.author;
                        expander.artwork = pl.artwork;
                        expander.description = pl.description;
                        expander.category = pl.category;
                        playlistToSave = expander.setTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Cancellation is checked ahead of success, so a cancelled builder reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlistToSave != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToSave);
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.AlteVo.islam.basem.Audio271761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    messageIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlistToSave;
                    messageIntent.putExtra("com.AlteVo.islam.basem.PlaylistManager.extra.PLAYLIST_ID", playlistToSave.id);
                    this.broadcastManager.sendBroadcast(messageIntent);
                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, and sends its own broadcast after PLAYLIST_EXPANDED.
                        savePlaylist(playlistToSave, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.AlteVo.islam.basem.Audio271761.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the static current playlist; if none exists, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra("com.AlteVo.islam.basem.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            } else if ("com.AlteVo.islam.basem.Audio271761.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void setStatus(PlaylistStatus s) {
        this.status = s;
        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        SharedPreferences pref = getSharedPreferences("com.AlteVo.islam.basem.Audio271761.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences pref = context.getSharedPreferences("com.AlteVo.islam.basem.Audio271761.PlaylistManager", Context.MODE_PRIVATE);
        // Returns UNKNOWN when no status was ever written.
        if (pref == null || !pref.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.AlteVo.islam.basem.Audio271761.PlaylistManager.broadcast.ERROR");
        messageIntent.addCategory("android.intent.category.DEFAULT");
        // Carries the status name so that receivers can tell the kinds of failure apart.
        messageIntent.putExtra("com.AlteVo.islam.basem.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            messageIntent.putExtra("com.AlteVo.islam.basem.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra("com.AlteVo.islam.basem.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(messageIntent);
    }

    public static String getActionPrefix() {
        // Shared start of every action and broadcast name that this service uses.
        return "com.AlteVo.islam.basem.Audio271761.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
}
