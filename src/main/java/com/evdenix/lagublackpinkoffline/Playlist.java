/*
 * Holds the tracks of an audio screen with the index of the one playing, and moves through them in
 * list or shuffled order under the repeat mode. PlaylistBuilder is the only way to make one: it
 * fills a track list from the screen's resource arrays, expanding RSS feeds over HTTP, or from a
 * saved file, and build copies that list into a new Playlist. PlaylistFile saves a playlist's
 * fields and tracks as JSON and reads them back through a builder; the current track, shuffle
 * order and playback state are not stored.
 */
package com.evdenix.lagublackpinkoffline;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tracks of one audio screen, the track being played and the repeat and shuffle modes. */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a playlist comes from: AUTOMATIC, the screen's own arrays. */
    public enum Source { AUTOMATIC }

    /** Why the player moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owning screen's class name; playlists with the same id come from the same source. */
    public String id;
    /** The asset folder that local tracks' URLs are relative to. */
    public String folder;
    public String name, description, imageUrl, author, link, category;
    /** What relative feed URLs are resolved against. */
    public String baseUrl;
    public String cacheDir, owner;
    public Source source;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Every new playlist starts as Stopped, including one read from a file.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Copied from the builder's list at construction, so tracks added to the builder later do not
     * reach this playlist.
     */
    private final List<AudioItem> items;
    /**
     * An index into items, not a position in the play order; -1 means no track.
     */
    private int current = -1;
    /** The play order in SHUFFLE mode, as indexes of items. */
    private List<Integer> shuffled;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        folder = builder.folder;
        name = builder.name;
        description = builder.description;
        imageUrl = builder.imageUrl;
        author = builder.author;
        link = builder.link;
        category = builder.category;
        baseUrl = builder.baseUrl;
        cacheDir = builder.cacheDir;
        owner = builder.owner;
        source = builder.source;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        items = new ArrayList<>(builder.items);
    }

    /** True when one of the tracks is a feed, to be expanded by the screen's playlist manager. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types array is scanned; the first type that AudioItem.Kind.of maps to FEED
        // answers true.
        for (String type : context.getResources().getStringArray(typesRes))
            if (AudioItem.Kind.of(type) == AudioItem.Kind.FEED)
                return true;
        return false;
    }

    /** The expander keeps nothing between runs, so there is nothing to clear. */
    public static void clearExpansion() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null. */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    /** The current track's index, -1 when there is none. */
    public int currentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        // Any value is taken without checks; an out-of-range index makes getCurrent return null
        // and move treat the playlist as having no current track.
        current = index;
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == current;
    }

    public AudioItem getCurrent() {
        return itemAt(current);
    }

    /** The index of the first track that matches item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).matches(item))
                return i;
        return -1;
    }

    /** The index of the first track with this URL, or -1. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++)
            if (TextUtils.equals(items.get(i).url, url))
                return i;
        return -1;
    }

    /** From the same source (the same id); false for null. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        // Sizes are compared first, so the pairwise loop never runs past the end of other's
        // tracks.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).matches(other.items.get(i)))
                return false;
        return true;
    }

    /** The same playlist, or one from the same source with the same tracks that stands on the same track. */
    public boolean isEqualTo(Object other) {
        // && binds tighter than ||, so this is identity or all three checks; current is compared
        // raw, so two such playlists with no current track (-1 on both) count as equal.
        return other == this || other instanceof Playlist && isSameAs((Playlist) other)
                && hasSameTracks((Playlist) other) && current == ((Playlist) other).current;
    }

    /** Draws a new play order for SHUFFLE mode, holding every track once; the list keeps its order. */
    public void shuffle() {
        // The current index is kept; move looks up where it lies in the new order, so play carries
        // on from the same track.
        shuffled = sequence();
        Collections.shuffle(shuffled);
    }

    /**
     * Moves to the next track in play order; ONE_TRACK stays on a track that COMPLETED. At the
     * end, ALL_TRACKS and ONE_TRACK start again and OFF stays put and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        // Only a completed track with a valid current index is repeated under ONE_TRACK; a manual
        // skip moves on and, since the mode is not OFF, wraps at the ends.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && getCurrent() != null)
            return true;
        return move(1);
    }

    /** Moves to the track before in play order, the same way as advance. */
    public boolean previous() {
        return move(-1);
    }

    private boolean move(int step) {
        List<Integer> order = playOrder();
        // position is where the current track sits in the play order, -1 when there is no valid
        // current track.
        int count = order.size(), position = order.indexOf(current);
        if (count == 0)
            return false;
        // With no current track, forward starts at the first track of the order and back at the
        // last; with five tracks and step -1 that is position 4.
        position = (position == -1) ? (step > 0 ? 0 : count - 1) : position + step;
        if (position < 0 || position >= count) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            // Wrapping past either end: with five tracks, position 5 becomes (5+5)%5=0 and
            // position -1 becomes (-1+5)%5=4. Under OFF the current index stays as it was.
            position = (position + count) % count;
        }
        // In SHUFFLE mode position and index differ: with order [2,0,1] and position 1 the current
        // index becomes 0.
        current = order.get(position);
        return true;
    }

    private List<Integer> playOrder() {
        // A fresh 0..n-1 list each call, so sequential mode keeps no order of its own.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return sequence();
        // A new order is drawn when none exists yet or its length differs from the track count, so
        // every entry is a valid index of items.
        if (shuffled == null || shuffled.size() != items.size())
            shuffle();
        return shuffled;
    }

    private List<Integer> sequence() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Builds a playlist from a screen's track arrays. As the expander (a playlist manager's), it
     * puts the items of each feed track, read over HTTP, in that track's place; it can be
     * cancelled from another thread, and then builds nothing.
     */
    public static class PlaylistBuilder {
        /**
         * Set directly by callers and copied one to one by the Playlist constructor.
         */
        public String id, name, folder, description, imageUrl, author, link, category, baseUrl, cacheDir, owner;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel from another thread is seen by the loops in addTracks and
         * readFeed, and the flags read correctly from other threads.
         */
        private volatile boolean running, cancelled, failed, built;

        /** A screen's builder: its baseUrl is the "feed_base_url" setting, if there is one. */
        public PlaylistBuilder(Context context) {
            // This constructor leaves id and name null; baseUrl is null when the setting is
            // absent, which leaves relative remote addresses unresolvable.
            baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("feed_base_url", null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            // The four arrays are parallel by index; the loop runs over files, so the others must
            // be at least as long.
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds a track per file, or a feed's items for a feed; a feed that can't be read fails the
         * build. A remote track's or feed's address may be relative to baseUrl; with no baseUrl set,
         * such a track is left out.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // The cancel flag is checked before each track; a cancel stops the loop with the
                // tracks read so far, and build then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Kind kind = AudioItem.Kind.of(types[i]);
                    // Local tracks keep their name unresolved; only remote tracks and feeds get a
                    // URL, which is null when resolve fails.
                    URL url = (kind == AudioItem.Kind.LOCAL) ? null : resolve(files[i]);
                    if (kind == AudioItem.Kind.LOCAL)
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], kind));
                    else if (url == null)
                        continue;
                    else if (kind == AudioItem.Kind.FEED)
                        readFeed(url);
                    else
                        items.add(new AudioItem(url.toString(), titles[i], descriptions[i], kind));
                }
            } catch (IOException | XmlPullParserException e) {
                // A network or XML error ends the loop; tracks added so far stay in the builder,
                // but failed makes build return null.
                e.printStackTrace();
                failed = true;
            } finally {
                // Cleared however the loop ends, so isRunning is false after a failure or cancel
                // too.
                running = false;
            }
            return this;
        }

        /** The address of file, or null when it is relative and there is no baseUrl. */
        private URL resolve(String file) {
            try {
                // With a base, new URL(base, file) leaves an absolute address as it is and
                // resolves a relative one; without a base a relative name throws
                // MalformedURLException, and an unparsable base makes every remote track null.
                return (baseUrl == null) ? new URL(file) : new URL(new URL(baseUrl), file);
            } catch (MalformedURLException e) {
                return null;
            }
        }

        /**
         * Reads an RSS feed: each item's title, enclosure URL (else its link; relative to the feed's)
         * and description.
         */
        private void readFeed(URL url) throws IOException, XmlPullParserException {
            // The cast requires the feed address to be http or https.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the stream.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                // A cancel stops the read between events, keeping the items added so far.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    // Only start tags are looked at; any other event gives an empty name that
                    // matches no branch.
                    String tag = (event == XmlPullParser.START_TAG) ? parser.getName() : "";
                    // Each item element adds an empty REMOTE track at once, which the tags after
                    // it fill in; tags before the first item, such as the channel's title, are
                    // skipped because item is still null.
                    if ("item".equals(tag))
                        items.add(item = new AudioItem(null, null, null, AudioItem.Kind.REMOTE));
                    else if (item == null)
                        continue;
                    else if ("title".equals(tag))
                        item.title = parser.nextText();
                    else if ("description".equals(tag))
                        item.description = parser.nextText();
                    else if ("link".equals(tag) && item.url == null)
                        item.url = new URL(url, parser.nextText()).toString();
                    else if ("enclosure".equals(tag))
                        item.url = new URL(url, parser.getAttributeValue(null, "url")).toString();
                }
            } finally {
                // Disconnects in finally, so a parse error or cancel also releases the connection.
                connection.disconnect();
            }
        }

        /** The playlist, or null when the build was cancelled or a feed could not be read. */
        public Playlist build() {
            // built is set even when null is returned, so isActive is false after any build.
            built = true;
            return (cancelled || failed) ? null : new Playlist(this);
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Reading tracks. */
        public boolean isRunning() {
            return running;
        }

        /** Neither built nor cancelled yet. */
        public boolean isActive() {
            return !built && !cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /** A playlist stored as JSON in the app's files directory. */
    public static class PlaylistFile {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Another thread may set CANCELLED. */
        public volatile State state = State.IDLE;
        /** When the loaded file was last written, in ms since 1970. */
        public long lastModified;

        /**
         * playlist is set only by the second constructor and is what save writes; text holds what
         * load read and is what read parses.
         */
        private Playlist playlist;
        private String text;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the named file; FileNotFoundException when there is none. */
        public void load(Context context, String name) throws IOException {
            state = State.LOADING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; each pass copies
                // up to 8 KB.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                // UTF-8 matches the encoding save writes.
                text = out.toString("UTF-8");
            }
            // Taken after the stream is closed; File.lastModified gives 0 if the file is gone by
            // then.
            lastModified = context.getFileStreamPath(name).lastModified();
            // A CANCELLED state set from another thread during the read is kept rather than
            // overwritten with LOADED.
            if (!isCancelled())
                state = State.LOADED;
        }

        /** The playlist the loaded file holds. */
        public Playlist read(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                // Missing optional keys come back as null; save leaves null fields out, since
                // org.json's put with a null value removes the key, so nulls survive the round
                // trip.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.folder = json.optString("folder", null);
                builder.description = json.optString("description", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.author = json.optString("author", null);
                builder.link = json.optString("link", null);
                builder.category = json.optString("category", null);
                builder.baseUrl = json.optString("baseUrl", null);
                builder.cacheDir = json.optString("cacheDir", null);
                builder.owner = json.optString("owner", null);
                // Enums are stored by name, as put writes their toString; a missing key throws
                // JSONException, while an unknown name passes out of read as
                // IllegalArgumentException from valueOf.
                builder.source = Source.valueOf(json.getString("source"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Kind.valueOf(track.getString("kind")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                // A fresh builder is neither cancelled nor failed, so build returns a playlist,
                // whose current index starts at -1.
                return builder.build();
            } catch (JSONException e) {
                // A JSON error marks the file FAILED and reaches the caller as an IOException.
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String name) throws IOException {
            state = State.SAVING;
            // MODE_PRIVATE replaces any earlier file of that name and keeps it readable only by
            // this app.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("kind", item.kind));
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author)
                        .put("link", playlist.link).put("category", playlist.category)
                        .put("baseUrl", playlist.baseUrl).put("cacheDir", playlist.cacheDir)
                        .put("owner", playlist.owner).put("source", playlist.source)
                        .put("repeatMode", playlist.repeatMode).put("shuffleMode", playlist.shuffleMode)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are passed on as IOException, like the stream's own errors.
                throw new IOException(e);
            }
            // SAVED is set only after the stream closed without an exception.
            state = State.SAVED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }
}
