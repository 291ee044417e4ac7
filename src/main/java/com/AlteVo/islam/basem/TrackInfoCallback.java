package com.AlteVo.islam.basem;

/**
 * Receives a track's tags on the main thread, or null when its file has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo data);
}
