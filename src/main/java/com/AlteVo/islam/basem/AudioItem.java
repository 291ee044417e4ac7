/*
 * An immutable record of one track: Audio271761 passes url to the cache service and shows title
 * and description in the list and the info dialog.
 */
package com.AlteVo.islam.basem;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
