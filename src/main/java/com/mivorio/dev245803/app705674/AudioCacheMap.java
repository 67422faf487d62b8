/*
 * Keeps one CacheItem per source URI in a hash map, plus the folder new downloads go to. Setters
 * create an item on first use through item, while getters answer unknown URIs with
 * CacheItem.empty() and add nothing, so reading never grows the map. The listener hears of a state
 * change only when the state really differs. write and read give the binary form that
 * AudioCacheLoader and AudioCacheSaver store, and the Parcelable methods carry the same bytes as
 * one byte array.
 */
package com.mivorio.dev245803.app705674;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev245803.app705674.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's index in memory. It travels between AudioCacheService and the services that
 * save and load it as a Parcelable, and is stored with write and read.
 */
public class AudioCacheMap implements CacheSource, Parcelable {

    /** The map that stands for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.mivorio.dev245803.app705674/files/Podcasts").getPath();
    /**
     * The listener is not part of write or the parcel, so a map made by read or from a parcel has
     * none until setListener is called.
     */
    private Listener listener;

    /**
     * Every setter and read go through here, so after any set call hasItem is true for that URI.
     */
    private CacheItem item(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            items.put(fromURI, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromURI, int progress) {
        item(fromURI).progress = progress;
    }

    @Override
    public void setState(String fromURI, int progress, CacheState state) {
        // Progress is stored before setState may notify, so a listener that reads getProgress in
        // its callback sees the new value.
        setProgress(fromURI, progress);
        setState(fromURI, state);
    }

    @Override
    public void setState(String fromURI, CacheState state) {
        CacheItem item = item(fromURI);
        // Setting the same state again, or any change while no listener is set, makes no callback.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStatusChanged(fromURI, state);
            }
        }
    }

    @Override
    public void setPath(String fromURI, String filePath) {
        item(fromURI).path = filePath;
    }

    @Override
    public void setDownloaded(String fromURI, boolean downloaded) {
        item(fromURI).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String fromURI) {
        return items.containsKey(fromURI);
    }

    @Override
    public boolean isCached(String fromURI) {
        return getItem(fromURI).downloaded;
    }

    @Override
    public int getProgress(String fromURI) {
        return getItem(fromURI).progress;
    }

    @Override
    public CacheState getState(String fromURI) {
        return getItem(fromURI).state;
    }

    @Override
    public String getFilePath(String fromURI) {
        return getItem(fromURI).path;
    }

    @Override
    public String getTempPath(String fromURI) {
        return getFilePath(fromURI) + ".tmp";
    }

    @Override
    public String getNewPath(String fromURI) {
        String name = fromURI.substring(fromURI.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "episode";
        }
        File file = new File(directory, name);
        // Tries name, then 1_name, 2_name and so on until neither a file on disk nor another item
        // has the path; nothing is reserved, so two calls before setPath can return the same path.
        for (int n = 1; file.exists() || isPathTaken(file.getPath()); n++) {
            file = new File(directory, n + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getSavedPosition(String fromURI) {
        return getItem(fromURI).position;
    }

    @Override
    public void setSavedPosition(String fromURI, int position) {
        item(fromURI).position = position;
    }

    @Override
    public void setPositionAndState(String fromURI, int position, CacheState state) {
        setSavedPosition(fromURI, position);
        setState(fromURI, state);
    }

    /** Writes the directory and every item. */
    void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: directory, item count, then per item its URI, state name, downloaded flag,
        // progress, path and position; read must follow the same order. writeUTF takes no null, so
        // each item needs a state and a path.
        out.writeUTF(directory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.path);
            out.writeInt(item.position);
        }
        // Flushed but not closed, since the caller owns the stream.
        out.flush();
    }

    /** Reads what write wrote. */
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap();
        map.directory = in.readUTF();
        // A URI that appears twice in the stream reuses the earlier item, and its fields are
        // overwritten by the later entry.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            // States are stored by name, so a name not in CacheState makes valueOf throw
            // IllegalArgumentException.
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(bytes);
        } catch (IOException e) {
            // writeToParcel can't declare IOException; one from write, such as writeUTF's for a
            // string over 65535 encoded bytes, is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        parcel.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel parcel) {
            try {
                // The parcel holds only the bytes of write, so read runs over them; an IOException
                // from a short or bad stream is rethrown as IllegalStateException.
                return read(new ByteArrayInputStream(parcel.createByteArray()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
