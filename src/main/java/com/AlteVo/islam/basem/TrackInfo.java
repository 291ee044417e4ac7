package com.AlteVo.islam.basem;

/**
 * The tags read from a track's file. A field is null when the file lacks that tag.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
