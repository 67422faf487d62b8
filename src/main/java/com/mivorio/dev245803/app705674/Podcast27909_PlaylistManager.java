/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the resulting playlist in a static field that other code reads and replaces through
 * getPlaylist and setPlaylist. Each request records its progress as a PlaylistStatus, both in a
 * field and in shared preferences, so other components can query it through the static is… helpers
 * without a reference to the service. Outcomes go out as broadcasts with the DEFAULT category,
 * carrying the file name, playlist id or status name as extras. A CANCEL request skips the queue
 * in onStartCommand, flagging the service and aborting whichever file or expander is active, and
 * onDestroy does the same for work other than saving.
 */
package com.mivorio.dev245803.app705674;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27909_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Shared by every instance and by callers of getPlaylist and setPlaylist; within this class it
     * is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PREF_NAME = "com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read or write them.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast27909_PlaylistManager() {
        super("Podcast27909_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing was stored; the
     * stored text must be a PlaylistStatus name, since Enum.valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper c) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREF_NAME, 0);
        if (sp != null && sp.contains(PREF_STATUS)) {
            retVal = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so any component can
     * use them without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStoredStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStoredStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStoredStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store in use while the status is SAVING is left alone; otherwise a running or pending
        // store is told to abort.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null)) {
            if (this.playlistStore.isRunning() || this.playlistStore.isPending()) {
                this.playlistStore.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
            }
        }
        // Cancels the expander if one exists and is still running.
        if (!(this.playlistExpander == null || (!this.playlistExpander.isRunning() && !this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist plist;
        // Intents arrive here one at a time, in the order they were started; a null intent does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is dequeued, which may come
                // from an earlier LOAD or EXPAND in the same queue.
                savePlaylist(currentPlaylist, fn);
                return;
            }
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 86400000 ms, one day; a value of zero or less turns off
                // the staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND, CANCELLED_LOADING or
                // ERROR_LOADING, and returns a playlist only on the fresh path.
                Playlist plist3 = loadPlaylist(fileName, maxAge);
                // Cancellation wins over any result: even a playlist that was read is discarded,
                // and an error broadcast is sent instead.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (plist3 != null) {
                    if (plist3 != null) {
                        Intent pl = new Intent();
                        pl.setAction(BROADCAST_PLAYLIST_LOADED);
                        pl.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = plist3;
                        pl.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(pl);
                    }
                } else {
                    // A null playlist is reported as NOT_LOADED along with the status set by
                    // loadPlaylist, such as STALE or NOT_FOUND, so receivers can tell why.
                    Intent pl2 = new Intent();
                    pl2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    pl2.addCategory("android.intent.category.DEFAULT");
                    pl2.putExtra(EXTRA_STATUS, this.status.name());
                    pl2.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(pl2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String fileName2 = null;
                // Expansion builds on the current playlist, so a LOAD or setPlaylist must have
                // supplied one first; otherwise the final else reports ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // The resource ids default to 0, which getStringArray cannot resolve (it
                    // throws Resources.NotFoundException), so callers must pass all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName2 = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off, but a null name keeps the flag. For
                    // example, SAVE_AFTER_EXPANDING true with no EXTRA_FILENAME gives EXPANDED and
                    // the expanded broadcast, then savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        plist = null;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expanding so
                            // onStartCommand can cancel it from the main thread while expand runs.
                            this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes the source playlist's author, description,
                                // link and image before expand builds the result from the four
                                // resource arrays.
                                Playlist.PlaylistExpander animateLastListItem = this.playlistExpander;
                                animateLastListItem.author = source.author;
                                animateLastListItem.description = source.description;
                                animateLastListItem.link = source.link;
                                animateLastListItem.imageUrl = source.imageUrl;
                                plist = animateLastListItem.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                plist = null;
                            }
                        } else {
                            plist = null;
                        }
                    } else {
                        plist = null;
                    }
                    if (this.cancelled) {
                        // The cancel was reported above.
                    } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (plist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (plist != null) {
                            Intent pl3 = new Intent();
                            pl3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            pl3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = plist;
                            pl3.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                            sendBroadcast(pl3);
                        }
                        // Saving runs on this same worker thread after the EXPANDED broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(plist, fileName2);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(fileName2, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // IntentService queues every intent for onHandleIntent, so CANCEL is acted on here on the
        // main thread instead of waiting behind the request it should stop. It still passes to
        // super and reaches onHandleIntent, which ignores it.
        if (i != null && ACTION_CANCEL.equals(i.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(i, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist plist = null;
        // Kept in the field so the cancel paths can set its abort mode while open or readPlaylist
        // run.
        this.playlistStore = new Playlist.PlaylistFile();
        if (this.playlistStore != null) {
            try {
                // Example: timestamp 1,000, now 86,402,000 and maxAge 86,400,000 give an age of
                // 86,401,000, which is STALE; a timestamp in the future gives a negative age,
                // which is also STALE.
                long curTime = System.currentTimeMillis();
                this.playlistStore.open(this, fileName);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                    long age = curTime - this.playlistStore.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        plist = this.playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(this.playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows and is what getStoredStatus returns.
        SharedPreferences sp = getSharedPreferences(PREF_NAME, 0);
        if (sp != null) {
            SharedPreferences.Editor sped = sp.edit();
            if (sped != null) {
                sped.putString(PREF_STATUS, newStatus.name());
                sped.commit();
            }
        }
    }

    /**
     * Receivers always get the status name, and get the file name or playlist id only when it is
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent pl = new Intent();
        pl.setAction(BROADCAST_ERROR);
        pl.addCategory("android.intent.category.DEFAULT");
        pl.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            pl.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            pl.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(pl);
    }

    private void savePlaylist(Playlist pl, String fileName) {
        // A null playlist, or a null or empty name, fails at once without touching playlistStore.
        if (pl == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistStore means a cancel during the save targets this writer, though
        // onDestroy skips it because the status is SAVING.
        this.playlistStore = new Playlist.PlaylistFile(pl);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent pl2 = new Intent();
            pl2.setAction(BROADCAST_PLAYLIST_SAVED);
            pl2.addCategory("android.intent.category.DEFAULT");
            pl2.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(pl2);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
}
