package com.AlteVo.islam.basem;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Loads one track on a worker thread: finds where it plays from and reads its duration, then
 * reports to its listener on the main thread.
 */
final class TrackLoader extends Thread {
    interface Listener {
        void onLoaded(TrackData data);

        /** error is -1 when the file can't be opened, -3 when a URL needs a network and none is available. */
        void onStatus(String filePath, int error);
    }

    private final AudioCacheService cache;
    private final AudioItem item;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** cache may be null while the screen is not yet bound to it; the item then plays from its URL. */
    TrackLoader(AudioCacheService cache, AudioItem item, Listener listener) {
        super("TrackLoader");
        this.cache = cache;
        this.item = item;
        this.listener = listener;
    }

    /** The cached file when the cache has one, else the item's URL. */
    static String pathOf(AudioCacheService cache, AudioItem item) {
        return cache != null && cache.isCached(item.url) ? cache.getCachePath(item.url) : item.url;
    }

    static boolean isUrl(String path) {
        return path.contains("://");
    }

    @Override
    public void run() {
        final String path = pathOf(this.cache, this.item);
        if (isUrl(path) && !NetworkChecker.isAvailable()) {
            this.mainHandler.post(() -> this.listener.onStatus(path, -3));
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (isUrl(path)) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            final TrackData data = new TrackData(path, duration == null ? 0 : Long.parseLong(duration));
            this.mainHandler.post(() -> this.listener.onLoaded(data));
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it can't open.
            this.mainHandler.post(() -> this.listener.onStatus(path, -1));
        } finally {
            release(retriever);
        }
    }

    /** release() declares IOException from API 29 on; nothing is left to do when it fails. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
