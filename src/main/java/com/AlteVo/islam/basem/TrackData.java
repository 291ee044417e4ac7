package com.AlteVo.islam.basem;

/**
 * A loaded track: where it plays from and its duration in milliseconds.
 */
final class TrackData {
    final String path;
    final long duration;

    TrackData(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }
}
