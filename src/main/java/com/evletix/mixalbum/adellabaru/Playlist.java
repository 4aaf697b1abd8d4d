/*
 * Holds the track list and the player's place in it: current is an index into items, and in
 * SHUFFLE mode advance() and previous() step through order, a permutation of those indexes that
 * shuffled() builds on first need, while in SEQUENTIAL mode they step through the indexes
 * themselves. RepeatMode only changes what happens at a track's end or the order's end.
 * PlaylistExpander collects tracks, and its expand() runs on the calling thread while cancel() can
 * stop it from another; build() then copies them into a new Playlist. PlaylistFile turns a
 * Playlist into one JSON object and back, without the shuffle order.
 */
package com.evletix.mixalbum.adellabaru;

import android.content.Context;
import android.content.res.Resources;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current index, a repeat mode and a shuffle mode. The screens build it
 * with a PlaylistExpander from their track arrays; the playlist managers expand podcast feeds
 * into it and keep it as JSON in the app's files dir with a PlaylistFile.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user's next; END_OF_TRACK is the player reaching the end of a track. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * Shared by all playlists; created lazily by ensureInitialized, which shuffle calls first.
     */
    private static Random random;

    private final List<AudioItem> items;
    /**
     * -1 means no track is chosen; nothing here keeps it inside the list's range.
     */
    private int current = -1;
    /** The play order while shuffled (indexes into items); null until shuffle() runs. */
    private List<Integer> order;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;
    /** The name of the screen class that owns the list. */
    public String id;
    /** The asset folder of the list's asset tracks. */
    public String folder;
    public String rootPath;
    public String name;
    public String author;
    public String description;
    public String category;
    public String coverImage;
    public String artist;
    public String album;
    public String genre;
    public String artworkUri;
    public String sourcePath;
    public String coverPath;
    public String artworkPath;
    public int position;
    public float volume = 1f;

    /**
     * Keeps the given list itself, not a copy; build() and toPlaylist pass fresh lists.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when the track arrays hold a podcast feed, so the list is expanded by its manager. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Walks only as far as the shorter array, and a podcast row with an empty file name does
        // not count; e.g. a local row followed by a PODCAST row with a feed url gives true at i =
        // 1.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromToken(types[i]) == AudioItem.Source.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Makes the shared random source that shuffle orders come from. */
    public static synchronized void ensureInitialized() {
        // Synchronized so that two threads' first shuffles create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    public boolean matches(Playlist other) {
        // Two lists match when they are the same object or share a non-null id; lists with a null
        // id match only themselves.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isEqualTo(Object other) {
        // Identity only, unlike matches.
        return other == this;
    }

    /** Same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        // Items are compared pairwise first; then both shuffle orders must be null or hold the
        // same indexes, so a never-shuffled list and a shuffled one with the same tracks differ.
        return order == null ? other.order == null : order.equals(other.order);
    }

    public int size() {
        return items.size();
    }

    public int currentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an out-of-range index makes getCurrentItem return null.
        current = index;
    }

    public AudioItem getCurrentItem() {
        return itemAt(current);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        // Guards -1, which would otherwise equal current whenever no track is chosen.
        return index != -1 && index == current;
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        // List.indexOf finds the item by equals; indexOfUri looks it up by address instead.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // The first match wins when a uri appears twice; a null uri always gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        ensureInitialized();
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        // E.g. with four tracks and current 2, a shuffled [3, 2, 0, 1] becomes [2, 3, 0, 1] after
        // the swap, so the playing track keeps its place and the rest follow it.
        Collections.shuffle(newOrder, random);
        // With no valid current, e.g. -1, the order stays fully random.
        if (isValidIndex(current)) {
            Collections.swap(newOrder, 0, newOrder.indexOf(current));
        }
        order = newOrder;
    }

    private boolean shuffled() {
        // Builds the order lazily the first time SHUFFLE is found without one, e.g. after
        // toPlaylist, which does not restore it; switching to SEQUENTIAL keeps the old order for a
        // later return.
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /** Moves back one track in the play order, from the first to the last. */
    public void previous() {
        // An empty list has nothing to step to; current stays as it was.
        if (items.isEmpty()) {
            return;
        }
        boolean shuffled = shuffled();
        // A current not in the order, such as -1, gives indexOf -1 and so pos -2, which wraps to
        // the last place.
        int pos = (shuffled ? order.indexOf(current) : current) - 1;
        // E.g. sequential with five tracks and current 0: pos becomes -1 and wraps to 4.
        if (pos < 0) {
            pos = items.size() - 1;
        }
        // In shuffle mode pos is a place in order and is mapped back to an item index.
        current = shuffled ? order.get(pos) : pos;
    }

    /**
     * Moves to the next track of the play order. At the end of a track, repeat ONE_TRACK keeps
     * the track and repeat OFF gives false after the last one; otherwise the order wraps around.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat ONE_TRACK holds only at a track's end with a valid current; a MANUAL next still
        // moves on.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(current)) {
            return true;
        }
        boolean shuffled = shuffled();
        // An invalid current gives pos 0, the first track of the order; in shuffle mode indexOf
        // yields -1 for it, to the same effect.
        int pos = (shuffled ? order.indexOf(current) : (isValidIndex(current) ? current : -1)) + 1;
        if (pos >= items.size()) {
            // E.g. three tracks, sequential, current 2: pos 3 is past the end, so at END_OF_TRACK
            // with repeat OFF it returns false and current stays 2; a MANUAL next or ALL_TRACKS
            // wraps to 0.
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
                return false;
            }
            pos = 0;
        }
        current = shuffled ? order.get(pos) : pos;
        return true;
    }

    /**
     * The screens' builder (tracks from the four string arrays, then build()) and the managers'
     * expander (expand() with the arrays, turning each podcast feed into its remote tracks).
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The first standalone run of four digits in a pubDate, taken as the track's year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() may be called from another thread while expand() runs; the
         * loops read it through isCancelled().
         */
        private volatile State state = State.PENDING;

        public String storagePath;
        public String activityName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String name;
        public String author;
        public String description;
        public String category;
        public String coverImage;
        public String artist;
        public String album;
        public String genre;
        public String artworkUri;
        public String sourcePath;
        public String coverPath;
        public String artworkPath;
        public int position;
        public float volume = 1f;

        /**
         * Leaves activityName and storagePath null, so a built list gets a null id, folder and
         * name unless the caller sets them.
         */
        public PlaylistExpander(Context context) {
        }

        /** For a manager: the id and the storage path of the list to expand. */
        public PlaylistExpander(String id, String storagePath) {
            this.activityName = id;
            this.storagePath = storagePath;
        }

        public PlaylistExpander withTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            // Indexed by the files array, so the other three arrays must be at least as long;
            // podcast rows are kept as single tracks here, not expanded.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Source.fromToken(types[i])));
            }
            return this;
        }

        /** Adds the tracks, reading each podcast feed into remote tracks. Blocks on the network. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work, so isRunning reports true while a feed is still being read.
            state = State.RUNNING;
            try {
                // A cancel stops before the next row; rows already read stay in items.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Source source = AudioItem.Source.fromToken(types[i]);
                    if (source == AudioItem.Source.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], source));
                    }
                }
                // A cancel during the last row keeps the state CANCELLED, so build() returns null.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                // Errors after a cancel are dropped and the state stays CANCELLED; a failure ends
                // the loop with the rows read so far left in items, but build() returns null for
                // FAILED. Runtime exceptions are not caught and reach the caller.
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = State.FAILED;
                }
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            // The stream is closed on every exit, including a cancel that ends the event loop
            // early.
            try (InputStream in = new URL(url).openStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, getName returns prefixed names such as itunes:image, which
                // is why the tags below are compared with their prefix.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                String channelTitle = null;
                String title = null;
                String text = null;
                String enclosure = null;
                String year = null;
                boolean inItem = false;
                boolean inImage = false;
                // Checks for a cancel before each event, so a large feed stops mid-document.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Clears the previous item's fields so that one item's values never
                            // leak into the next.
                            title = text = enclosure = year = null;
                        } else if ("image".equals(tag)) {
                            inImage = true;
                        } else if ("enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && !inItem) {
                            coverImage = parser.getAttributeValue(null, "href");
                        } else if ("title".equals(tag) && !inImage) {
                            if (inItem) {
                                title = parser.nextText();
                            } else if (channelTitle == null) {
                                channelTitle = parser.nextText();
                            }
                        } else if ("description".equals(tag)) {
                            if (inItem) {
                                text = parser.nextText();
                            } else {
                                // A channel-level description goes to the builder itself; with
                                // several feeds the last one wins, as for author, category and the
                                // cover.
                                description = parser.nextText();
                            }
                        } else if ("pubDate".equals(tag) && inItem) {
                            Matcher m = YEAR.matcher(parser.nextText());
                            year = m.find() ? m.group(1) : null;
                        } else if ("itunes:author".equals(tag) && !inItem) {
                            author = parser.nextText();
                        } else if ("category".equals(tag) && !inItem) {
                            category = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("image".equals(tag)) {
                            inImage = false;
                        } else if ("item".equals(tag)) {
                            inItem = false;
                            // Items without an enclosure url are dropped. Artist is the author
                            // read so far, so an itunes:author after the first item does not reach
                            // the earlier items.
                            if (enclosure != null) {
                                AudioItem item = new AudioItem(title, enclosure, text, AudioItem.Source.REMOTE);
                                item.artist = author;
                                item.album = channelTitle;
                                item.year = year;
                                items.add(item);
                            }
                        }
                    }
                }
                // The channel title becomes the list's name; a later feed with its own title
                // replaces it.
                if (channelTitle != null) {
                    name = channelTitle;
                }
            }
        }

        /** The built list, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // PENDING and RUNNING lists build too, e.g. after withTracks alone, which never
            // changes the state.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            // A copy, so tracks added to the builder later do not change this playlist; current
            // stays -1.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = activityName;
            playlist.folder = storagePath;
            playlist.rootPath = storagePath;
            // Without a name, the list's name falls back to the storage path.
            playlist.name = name != null ? name : storagePath;
            // Null modes fall back to SEQUENTIAL and OFF, so the built list's modes are never
            // null.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.coverImage = coverImage;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artworkUri = artworkUri;
            playlist.sourcePath = sourcePath;
            playlist.coverPath = coverPath;
            playlist.artworkPath = artworkPath;
            playlist.position = position;
            playlist.volume = volume;
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files dir. */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread may set CANCELLED to stop read() between chunks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (epoch ms). */
        public long savedAtMillis;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file is missing. */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the copy between 8 KiB chunks.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled read leaves json and savedAtMillis as they were, so toPlaylist needs a
            // read that reached DONE.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // savedAtMillis is required; a file without it fails like malformed JSON, with
                // state FAILED and the JSONException wrapped in an IOException.
                savedAtMillis = json.getLong("savedAtMillis");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            state = LoaderState.DONE;
        }

        /**
         * Builds a Playlist from the JSON of the last read(). uri, source, repeatMode, shuffleMode
         * and currentIndex are required, while the other keys fall back to null; an unknown enum
         * name throws IllegalArgumentException, which is wrapped in an IOException like the JSON
         * errors.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.getString("uri"),
                            o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                // The one saved folder fills both folder and rootPath, as build() does with
                // storagePath.
                p.folder = p.rootPath = json.optString("folder", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.category = json.optString("category", null);
                p.coverImage = json.optString("coverImage", null);
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Restored without a range check; the shuffle order is not saved, so a SHUFFLE
                // list builds a new one on its first advance or previous.
                p.current = json.getInt("currentIndex");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Needs a PlaylistFile made with a Playlist.
         */
        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                // Android's JSONObject.put drops a key whose value is null, so null fields are
                // left out of the file and optString(..., null) reads them back as null.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // Stamped before the write, so it holds the new time even if writing then fails.
                savedAtMillis = System.currentTimeMillis();
                JSONObject o = new JSONObject().put("savedAtMillis", savedAtMillis).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder).put("author", playlist.author)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("coverImage", playlist.coverImage).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.current)
                        .put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
