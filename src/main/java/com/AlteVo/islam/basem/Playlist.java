package com.AlteVo.islam.basem;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields and its tracks in order. PlaylistFile saves and loads one, Builder makes
 * one from string arrays.
 */
public class Playlist {
    String id;
    String name;
    String author;
    String artwork;
    String description;
    String category;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name, String author, String artwork, String description, String category, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.artwork = artwork;
        this.description = description;
        this.category = category;
        this.tracks.addAll(tracks);
    }

    /**
     * The playlist of a loaded file. The context is part of the callers' signature; nothing here
     * needs it.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.name, file.playlist.author, file.playlist.artwork, file.playlist.description,
                file.playlist.category, file.playlist.tracks);
    }

    /**
     * A playlist as stored in an app-private file: the time it was written, the playlist fields,
     * the track count and each track's fields. A string is stored as a presence flag followed,
     * when present, by its UTF form, so null fields come back as null.
     */
    static class PlaylistFile {
        enum State {LOADING, SAVING, DONE, FAILED, CANCELLED}

        /** Written on the main thread by the manager's CANCEL, read by load on the worker thread. */
        volatile State state;
        long timestamp;
        private Playlist playlist;

        /** A file to load. */
        PlaylistFile() {
            this.state = State.LOADING;
        }

        /** A file to save the given playlist. */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        void write(DataOutputStream out) throws IOException {
            this.timestamp = System.currentTimeMillis();
            out.writeLong(this.timestamp);
            writeString(out, this.playlist.id);
            writeString(out, this.playlist.name);
            writeString(out, this.playlist.author);
            writeString(out, this.playlist.artwork);
            writeString(out, this.playlist.description);
            writeString(out, this.playlist.category);
            out.writeInt(this.playlist.tracks.size());
            for (AudioItem track : this.playlist.tracks) {
                writeString(out, track.url);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        /**
         * Reads a file written by write. Stops between tracks once the state turns CANCELLED. Data
         * it cannot read (a truncated or malformed file) marks it FAILED and is rethrown, as is a
         * missing file (FileNotFoundException from openFileInput).
         */
        void load(Context context, String filename) throws IOException {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                this.timestamp = in.readLong();
                this.playlist = new Playlist(readString(in), readString(in), readString(in), readString(in), readString(in),
                        readString(in), new ArrayList<AudioItem>());
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    this.playlist.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                if (!isCancelled()) {
                    this.state = State.DONE;
                }
            } catch (IOException e) {
                this.state = State.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Makes a playlist from its id, name and fields plus one track per entry of the file array.
     * cancel() may be called from another thread; setTracks then stops before the next track.
     */
    static class Builder {
        enum State {LOADING, EXPANDING, DONE, CANCELLED}

        /** LOADING while the fields are being set, EXPANDING during setTracks. */
        volatile State state = State.LOADING;
        String author;
        String artwork;
        String description;
        String category;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled = false;

        Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The four arrays are parallel: entry i of each describes track i. */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.state = State.EXPANDING;
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            this.state = this.cancelled ? State.CANCELLED : State.DONE;
            return this;
        }

        Playlist build() {
            return new Playlist(this.id, this.name, this.author, this.artwork, this.description, this.category, this.tracks);
        }

        void cancel() {
            this.cancelled = true;
        }

        boolean isCancelled() {
            return this.cancelled;
        }
    }
}
