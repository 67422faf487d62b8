package com.mivorio.dev245803.app705674;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One episode of a playlist: where it plays from (uri), what it is (trackType) and what the
 * screens show of it. It travels in intents as a Parcelable and is saved in playlist files as JSON.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry in a podcast's track types array.
     */
    public enum TrackType {
        /** An episode file: bundled, on this device or on a server. */
        AUDIO,
        /** A live stream, which has no end and can't be downloaded. */
        LIVE_STREAM,
        /** An RSS feed whose items are the episodes; the playlist expander reads it. */
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Reads a track types array entry ("audio", "stream" or "feed"); anything else is AUDIO. */
        static TrackType parse(String name) {
            // The match ignores case, and a null name is AUDIO, since equalsIgnoreCase(null) is
            // false.
            if ("stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            }
            return "feed".equalsIgnoreCase(name) ? FEED : AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    /** The publication date as the feed gives it, or null. */
    public String date;
    /** The length in seconds, or 0 when unknown. */
    public int duration;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The item that stands for no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both play the same uri. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null uri is never the same as anything, not even another item with a null uri.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isFile() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** Bundled with the app: an asset or an android.resource uri. */
    public boolean isResource() {
        return isAsset() || uri.startsWith("android.resource:");
    }

    /** A file bundled in the app's assets, named relative to its playlist's folder. */
    public boolean isAsset() {
        // A non-empty uri that is neither remote, a file nor android.resource is taken as an asset
        // name, like "show/ep1.mp3".
        return uri != null && uri.length() > 0 && !isRemote() && !isFile() && !uri.startsWith("android.resource:");
    }

    public boolean isLocal() {
        // Covers files, resources and assets, and also a null uri.
        return !isRemote();
    }

    public boolean isStream() {
        return trackType.isLiveStream();
    }

    /**
     * JSONObject.put with a null value leaves the key out, and fromJson then reads those keys back
     * as null.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("album", album).put("artist", artist).put("date", date)
                .put("duration", duration).put("trackType", trackType.name());
    }

    static AudioItem fromJson(JSONObject json) {
        // A missing uri or title reads as "", a missing duration as 0; trackType must be a
        // constant's name or valueOf throws IllegalArgumentException.
        AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"),
                json.optString("description", null), TrackType.valueOf(json.optString("trackType", "AUDIO")));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.date = json.optString("date", null);
        item.duration = json.optInt("duration");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must stay in the order createFromParcel reads: uri, title, description, trackType,
        // album, artist, date, duration.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
