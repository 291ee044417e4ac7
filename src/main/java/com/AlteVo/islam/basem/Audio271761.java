/*
 * On creation the screen registers for the playlist manager's broadcasts, binds the audio cache
 * service and asks the manager to load the saved playlist. The receiver then either shows the
 * result or, when nothing was saved, builds and expands the sample playlist. Taps go through
 * TrackLoader, whose listener either prints the loaded track or records a failed path that later
 * taps refuse. Long-presses open progress dialog 3 and read the cached file's tags on a worker
 * thread. The result is posted back to the main thread, where the shared info fields are refilled,
 * joined into infoText and shown as dialog 2.
 */
package com.AlteVo.islam.basem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The audio screen: the playlist's artwork, the loaded track and the track list. A tap loads a
 * track, a long-press shows its info.
 */
public class Audio271761 extends Activity {
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    /**
     * Joined with each extra name in expandSamplePlaylist to form the full extra key.
     */
    private static final String EXTRA = "com.AlteVo.islam.basem.PlaylistManager.extra.";

    /** Fields written by the callbacks. */
    String failedTrackPath;
    /**
     * Refilled on the main thread by TrackInfoDisplay or UntaggedTrackInfo before each info
     * dialog, then joined by buildInfoText.
     */
    String infoItemTitle, infoTitle, infoArtist, infoAlbum, infoExtra, infoDescription;
    /**
     * False while the info fields are being refilled, and true once infoText has been rebuilt from
     * them.
     */
    boolean infoReady;
    /** Dialog 2's text, built by buildInfoText. */
    String infoText = "";

    /**
     * Null until onServiceConnected runs, and null again after a disconnect; onTrackLongClick
     * checks for this.
     */
    AudioCacheService cacheService;
    TextView trackLine;
    AspectRatioImageView artwork;
    DetachingRecyclerView trackList;
    final CacheConnection connection = new CacheConnection();
    final PlaylistReceiver receiver = new PlaylistReceiver();
    /**
     * Main-thread handler: readTrackInfo posts its results here, because dialogs and views may be
     * touched only from the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(this);
        setContentView(R.layout.audio271761);
        this.artwork = (AspectRatioImageView) findViewById(R.id.artwork);
        this.trackLine = (TextView) findViewById(R.id.track_line);
        this.trackList = (DetachingRecyclerView) findViewById(R.id.track_list);
        this.trackList.setLayoutManager(new LinearLayoutManager(this));
        String prefix = Audio271761_PlaylistManager.getActionPrefix();
        // The receiver is registered before the load is started below, so the manager's reply
        // already has a listener.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);
        // BIND_AUTO_CREATE creates the service if needed, but the connection arrives later, so
        // cacheService is still null when onCreate returns.
        bindService(new Intent(this, AudioCacheService.class), this.connection, Context.BIND_AUTO_CREATE);
        startService(Audio271761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and binding, so no broadcast or connection callback
        // reaches the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        unbindService(this.connection);
        super.onDestroy();
    }

    /** No saved playlist: sets the starting one and expands it from the sample arrays, saving it after. */
    void expandSamplePlaylist() {
        Playlist.Builder builder = new Playlist.Builder(getString(R.string.playlist_id), getString(R.string.playlist_name));
        builder.artwork = getString(R.string.playlist_artwork);
        Audio271761_PlaylistManager.setCurrentPlaylist(builder.build());
        // The playlist set just above is the one PlaylistReceiver later reads through
        // getCurrentPlaylist.
        Intent intent = new Intent(Audio271761_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio271761_PlaylistManager.class);
        // Four parallel resource arrays follow: files, titles, descriptions and track types.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.audio_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types);
        // FILENAME is the same name onCreate asks the manager to load, so the save targets the
        // file a later launch reads.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    void showPlaylist(Playlist playlist) {
        // Glide loads the artwork URI off the main thread and sets it on the view when ready; the
        // new adapter replaces any earlier track list.
        Glide.with(this).load(Uri.parse(playlist.artwork)).into(this.artwork);
        this.trackList.setAdapter(new TrackAdapter(playlist.tracks));
    }

    /** A tap: loads the track, unless its path failed before. */
    void onTrackClick(AudioItem item) {
        // failedTrackPath holds at most one path, the last one TrackLoadListener.onStatus
        // recorded, so only that track is refused.
        if (TrackLoader.pathOf(this.cacheService, item).equals(this.failedTrackPath)) {
            Toast.makeText(this, R.string.track_cannot_be_loaded, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each tap starts a new loader, and its listener remembers which item it was for.
        new TrackLoader(this.cacheService, item, new TrackLoadListener(this, item)).start();
    }

    /** A long-press: the track's info, from its cached file's tags when it has one. */
    boolean onTrackLongClick(final AudioItem item) {
        // The progress dialog opens before either branch, and the untagged, tagged and failure
        // paths each close it with removeDialog(3).
        showDialog(3);
        if (this.cacheService == null || !this.cacheService.isCached(item.url)) {
            // Posted instead of run inline, so it runs after this click handler has returned, as
            // the tagged path's results do.
            this.handler.post(new UntaggedTrackInfo(this, item));
            return true;
        }
        final String path = this.cacheService.getCachePath(item.url);
        // The cache path is fetched here on the main thread; only the tag reading runs on the
        // worker.
        new Thread(() -> readTrackInfo(path, item), "TrackInfo").start();
        return true;
    }

    /** Runs on a worker thread. */
    void readTrackInfo(String path, AudioItem item) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // Null only when all three tags are missing, which shows blanks; a track with just
            // some tags keeps nulls for the rest, and buildInfoText skips them.
            TrackInfo info = title == null && artist == null && album == null ? null : new TrackInfo(title, artist, album);
            this.handler.post(() -> new TrackInfoDisplay(this, item).onTrackInfo(info));
        } catch (RuntimeException e) {
            // RuntimeException covers setDataSource rejecting the path, for example with
            // IllegalArgumentException; the failure runnable closes dialog 3 and shows a toast.
            this.handler.post(new TrackInfoFailure(this));
        } finally {
            // Runs on success and failure alike, so the retriever is handed to TrackLoader.release
            // once per call.
            TrackLoader.release(retriever);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id until removeDialog, so the message is infoText as it was
        // at that moment; both info paths remove dialog 2 before showing it.
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(this.infoText).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Shows the loaded track's title and duration (m:ss) on the track line. */
    static void showLoadedTrack(Audio271761 activity, AudioItem item, TrackData data) {
        // Integer division of data.duration: 125000 gives 125000 / 60000 = 2 and 125000 / 1000 %
        // 60 = 5, which fill the string's minute and second slots.
        activity.trackLine.setText(activity.getString(R.string.loaded_track, item.title, data.duration / 60000, data.duration / 1000 % 60));
    }

    static void clearInfoReady(Audio271761 activity) {
        activity.infoReady = false;
    }

    /** Dialog 2's text: the info fields that are not empty, one a line. */
    static void buildInfoText(Audio271761 activity) {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {activity.infoItemTitle, activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoExtra, activity.infoDescription}) {
            if (field != null && field.length() > 0) {
                // The separator goes only before the second and later kept fields, so ("Track 1",
                // "", "Reciter", null, "", "Notes") gives "Track 1\nReciter\nNotes" with no
                // leading or doubled newline.
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        activity.infoText = text.toString();
    }

    static void removeInfoDialog(Audio271761 activity) {
        activity.removeDialog(2);
    }

    /** Makes the screen's cache file current once the cache service is bound. */
    final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on the service's binder being a ServiceBinder for AudioCacheService.
            Audio271761.this.cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Runs on every connection, so a reconnected service is switched back to this screen's
            // cache file.
            Audio271761.this.cacheService.switchToFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later long-presses then take the untagged path until the service connects again.
            Audio271761.this.cacheService = null;
        }
    }

    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because the prefix comes from getActionPrefix at run time; LOADED
            // and EXPANDED both go to the else branch.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandSamplePlaylist();
            } else {
                // The playlist is read from the manager, not from the broadcast intent.
                showPlaylist(Audio271761_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The item is kept on the holder so that the listeners set in TrackHolder act on the
            // row's current item after recycling.
            holder.item = this.tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return this.tracks.size();
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder {
        AudioItem item;

        TrackHolder(TextView view) {
            super(view);
            // The listeners read this.item when the event fires, not when they are set, so a
            // rebound holder reports its new item.
            view.setOnClickListener(v -> onTrackClick(this.item));
            view.setOnLongClickListener(v -> onTrackLongClick(this.item));
        }
    }

    static final class TrackLoadListener implements TrackLoader.Listener {
        final Audio271761 activity;
        final AudioItem item;

        TrackLoadListener(Audio271761 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Hands the loaded track data to the activity for this item.
         */
        @Override
        public final void onLoaded(TrackData data) {
            Audio271761.showLoadedTrack(this.activity, this.item, data);
        }

        @Override
        public final void onStatus(String filePath, int error) {
            // Only status codes -3 and -1 record the path as failed. All other codes are ignored.
            if (error != -3 && error != -1) {
                return;
            }
            // A later failed load overwrites the earlier path, so only the most recent failure
            // blocks taps.
            this.activity.failedTrackPath = filePath;
        }
    }

    static final class TrackInfoDisplay implements TrackInfoCallback {
        final Audio271761 activity;
        final AudioItem item;

        TrackInfoDisplay(Audio271761 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Closes dialog 3 and fills the activity's info fields, with blanks when data is null.
         * infoReady is set and dialog 2 shown only after every field is written, so the dialog
         * reads complete values.
         */
        @Override
        public final void onTrackInfo(TrackInfo data) {
            this.activity.removeDialog(3);
            Audio271761.clearInfoReady(this.activity);
            this.activity.infoItemTitle = this.item.title;
            if (data != null) {
                this.activity.infoTitle = data.title;
                this.activity.infoArtist = data.artist;
                this.activity.infoAlbum = data.album;
            } else {
                // Blanks instead of null; buildInfoText drops both, so only the item title and
                // description remain.
                this.activity.infoTitle = "";
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
            }
            // Both info paths leave infoExtra empty, so it never adds a line.
            this.activity.infoExtra = "";
            this.activity.infoDescription = this.item.description;
            Audio271761.buildInfoText(this.activity);
            this.activity.infoReady = true;
            // Removed so that showDialog(2) calls onCreateDialog again and picks up the new
            // infoText.
            Audio271761.removeInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Fills the info fields from the item alone, for a track with no cached file or when no cache
     * service is bound, then shows dialog 2.
     */
    static final class UntaggedTrackInfo implements Runnable {
        final Audio271761 activity;
        final AudioItem item;

        UntaggedTrackInfo(Audio271761 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Audio271761.clearInfoReady(this.activity);
            // Dialog 2 is discarded before the fields change, so the next showDialog(2) rebuilds
            // it from the new infoText.
            Audio271761.removeInfoDialog(this.activity);
            this.activity.infoItemTitle = this.item.title;
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoExtra = "";
            this.activity.infoDescription = this.item.description;
            Audio271761.buildInfoText(this.activity);
            this.activity.infoReady = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audio271761 activity;

        TrackInfoFailure(Audio271761 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes dialog 3 before the toast.
            this.activity.removeDialog(3);
            // Dialog 2 is not shown here, and the info fields keep their previous values.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
