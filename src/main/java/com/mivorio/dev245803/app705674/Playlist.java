package com.mivorio.dev245803.app705674;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A podcast's episodes in order, with the current one and the rules for moving to the next
 * (playback order and repeat mode). The screens, their playlist managers and AudioService share
 * one instance.
 */
public class Playlist {

    /** How episodes come into the list. */
    public enum AddMode { MANUAL }

    /** Whether a move to the next track comes from the user or from the end of the last one. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * SHUFFLE plays in a random order that is kept until the number of items changes.
     */
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only a track that ends by itself; a next asked for by the user still moves
     * on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /** The assets folder of the bundled episodes: the first part of the id. */
    public String folder;
    /** The screen the playlist belongs to: the first part of the id. */
    public String activityId;
    /** The episode screen that shows this playlist's tracks. */
    public String activityClassName;
    public AddMode addMode = AddMode.MANUAL;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The state of the player while it plays this list. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The list given to the constructor is kept, not copied; build passes it a copy.
     */
    private final List<AudioItem> items;
    /**
     * Either -1, meaning no current track, or a valid index: setCurrentIndex allows nothing else.
     */
    private int currentIndex = -1;
    /** The shuffled play order, made when first needed. */
    private List<Integer> shuffled;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // The part of the id before the first "/" becomes both folder and activityId: "news/daily"
        // gives "news". An id without "/" is used whole, and a null id gives "".
        folder = activityId = id == null ? "" : id.split("/")[0];
    }

    /**
     * Makes the playlist changes of other threads visible to the caller: the playlist managers
     * build lists on their worker threads.
     */
    public static void sync() {
        // Taking the lock shows what another thread wrote before it released the same lock. This
        // holds only if the builders write under the Playlist.class lock too.
        synchronized (Playlist.class) {
        }
    }

    /** True when the podcast's arrays name a feed, whose episodes must be fetched first. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // The loop stops at the shorter array. A feed entry with an empty file name doesn't count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean hasItem(int index) {
        return getItem(index) != null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Items are compared by identity, so an equal copy of an item gives -1.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first of several items with the same uri wins. Every item's uri must be
            // non-null; a null argument matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the other is the same podcast's playlist, whatever its episodes. */
    public boolean isSame(Playlist other) {
        // A null id never matches, not even another playlist whose id is null.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when the other is the same podcast's playlist with the same episodes in order. */
    public boolean matches(Object other) {
        // Episodes are compared pairwise in order, so the same episodes in another order don't
        // match.
        if (!(other instanceof Playlist) || !isSame((Playlist) other)
                || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The play order: the indexes themselves, or a shuffle of them. */
    private List<Integer> order() {
        // The sequential order is built anew on each call and never stored.
        if (playbackOrder == PlaybackOrder.SEQUENTIAL) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            return order;
        }
        // The shuffle is kept between calls so that next and previous walk the same order. Only a
        // change in size reshuffles; replacing items with the same count keeps the old order.
        if (shuffled == null || shuffled.size() != items.size()) {
            shuffled = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                shuffled.add(i);
            }
            Collections.shuffle(shuffled);
        }
        return shuffled;
    }

    /**
     * Moves to the track after the current one in play order and returns its index. At the end of
     * the order it starts again only when repeating all tracks; a track that ends by itself plays
     * again when repeating one. Returns -1, leaving the current track, when there is none to go to.
     */
    public int next(AdvanceMode mode) {
        // Only an automatic advance repeats one track, and only while a valid track is current;
        // the order is not consulted.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = order();
        // indexOf gives -1 when there is no current track, so the move goes to the first track in
        // play order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // An empty list returns -1 even when repeating all tracks.
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return -1;
            }
            position = 0;
        }
        // The current track changes only when a next track is found.
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order and returns its index; before the
     * first it goes to the last only when repeating all tracks, and otherwise returns -1.
     */
    public int previous() {
        List<Integer> order = order();
        // With no current track the position is -2: that gives -1, or the last track when
        // repeating all.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return -1;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * addMode, folder, playerState and the shuffled order are not saved; after loading, a shuffled
     * list gets a new order.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        // org.json drops a key put with a null value, so null fields are left out and read back as
        // null by optString below.
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("imageUrl", imageUrl).put("author", author).put("link", link)
                .put("activityClassName", activityClassName).put("playbackOrder", playbackOrder.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex).put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        // Only id and items are needed here; a missing id throws JSONException. The constructor
        // derives folder and activityId from the id again.
        Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.author = json.optString("author", null);
        playlist.link = json.optString("link", null);
        playlist.activityClassName = json.optString("activityClassName", null);
        // An unknown enum name throws IllegalArgumentException, not JSONException. Renaming a
        // constant makes older files unreadable.
        playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // A saved index that is out of range becomes -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * A playlist saved in the app's files, with the time it was saved. open reads the file and its
     * timestamp; readPlaylist then makes the playlist.
     */
    public static class PlaylistFile {

        /** How an open or save in progress is to end. */
        public enum AbortMode { ABORT, CANCEL }

        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set from another thread to stop an open between two reads.
         */
        public volatile AbortMode abortMode;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean done;
        private boolean failed;

        /** For reading a file. */
        public PlaylistFile() {
            this(null);
        }

        /** For saving the playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return abortMode == AbortMode.CANCEL;
        }

        public boolean isFailed() {
            // ABORT counts as a failure; CANCEL does not.
            return failed || abortMode == AbortMode.ABORT;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            // running is set before the file is opened. The finally block sets done even on
            // failure.
            running = true;
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                // The abort mode is checked before each read of up to 8192 characters.
                for (int n; abortMode == null && (n = reader.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
                // After an abort, json stays unset and timestamp keeps its old value.
                if (abortMode == null) {
                    json = new JSONObject(text.toString());
                    // A missing timestamp makes the whole file unreadable.
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("unreadable playlist file " + filename, e);
            } finally {
                running = false;
                done = true;
            }
        }

        /** The playlist of the opened file. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Must follow an open that completed without an abort, since only such an open
                // sets json.
                return fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                failed = true;
                throw new IOException("unreadable playlist", e);
            }
        }

        /** Writes the playlist with the time now, replacing the file only once all is written. */
        public void save(Context context, String filename) throws IOException {
            running = true;
            File file = context.getFileStreamPath(filename);
            // Writing to a temporary file beside the target and renaming it afterwards leaves the
            // old file whole if the write fails.
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                // The timestamp is set before writing, so it changes even when the write fails.
                timestamp = System.currentTimeMillis();
                // Saving needs the instance made with a playlist.
                out.write(new JSONObject().put("timestamp", timestamp)
                        .put("playlist", playlist.toJson()).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                failed = true;
                throw new IOException("playlist can't be written", e);
            } finally {
                running = false;
                done = true;
            }
            // A failed rename leaves the temporary file behind and the old file in place.
            if (!temp.renameTo(file)) {
                failed = true;
                throw new IOException("can't replace " + file);
            }
        }
    }

    /**
     * Builds a podcast's playlist from its four resource arrays (files, titles, descriptions and
     * track types), reading the episodes of each feed entry from the feed.
     */
    public static class PlaylistExpander {
        /**
         * build copies these fields into the playlist.
         */
        public String playlistId;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String activityClassName;
        public AddMode addMode = AddMode.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        /** An expander for the screen's playlist, titled as the screen. */
        public PlaylistExpander(Context context) {
            // Any other context leaves the title null.
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public boolean isPending() {
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The cancel is checked between entries and between feed events; the entry in progress
         * finishes its current step.
         */
        public void cancel() {
            cancelled = true;
        }

        /** Adds the tracks of the podcast's resource arrays. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one item for each entry, or each episode of a feed entry. A feed that can't be read
         * adds nothing; the other entries stay.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                // files sets the count. A shorter titles or descriptions array gives "", and a
                // shorter types array passes null to parse.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : null);
                    if (type == AudioItem.TrackType.FEED) {
                        try {
                            readFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            Log.w("PlaylistExpander", "feed " + files[i] + " not read", e);
                        }
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                                i < descriptions.length ? descriptions[i] : "", type));
                    }
                }
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        /** Adds the episodes of an RSS feed: each item with an enclosure. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = HttpUtils.openConnection(url,
                    "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // The name is null for text events, so the equality checks below are false
                    // there.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem("", "", "", AudioItem.TrackType.AUDIO);
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item without an enclosure url is dropped.
                        if (item.uri.length() > 0) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("enclosure".equals(name)) {
                            String enclosureUrl = parser.getAttributeValue(null, "url");
                            if (enclosureUrl != null) {
                                // If an item has several enclosures, the last one with a url wins.
                                item.uri = enclosureUrl;
                            }
                        } else if ("title".equals(name)) {
                            // nextText leaves the parser on the end tag, so the next call to
                            // next() goes on after the element.
                            item.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText();
                        } else if ("pubDate".equals(name)) {
                            item.date = parser.nextText();
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist made so far, or null when the expansion was cancelled. */
        public Playlist getPlaylist() {
            // After a cancel this gives null even though some items may have been read; build
            // still gives them.
            return cancelled ? null : build();
        }

        public Playlist build() {
            // The items are copied, so further expansion doesn't change a playlist that was
            // already built.
            Playlist playlist = new Playlist(playlistId, title, new ArrayList<>(items));
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.activityClassName = activityClassName;
            playlist.addMode = addMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }
}
