/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome through a broadcast. CANCEL is the exception: onStartCommand
 * handles it at once on the main thread by raising a flag and aborting the active loader or
 * expander. Every status change is written to SharedPreferences, so other components can poll it
 * with readStatus and the is… helpers. The playlist in use lives in a static field. A successful
 * load or expand replaces it, expansion requires it to be set already, and save writes it to a
 * file.
 */
package com.mivorio.dev245803.app705674;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27905_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names only; the extras below use their own prefix, so
     * both sender and receiver must use these exact constants.
     */
    private static final String PACKAGENAME = "com.mivorio.dev245803.app705674.Podcast27905.";

    /**
     * Static, so it outlives this service instance within the process; it is written only after a
     * successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    private static final String ACTION_LOAD = PACKAGENAME + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGENAME + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGENAME + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGENAME + "PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_LOADED = PACKAGENAME + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGENAME + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PACKAGENAME + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PACKAGENAME + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PACKAGENAME + "PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread to abort it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared in this class, so every later request handled by the
     * same instance sees it.
     */
    private volatile boolean cancelled = false;

    private static final String SP = PACKAGENAME + "PlaylistManager";
    private static final String SP_STATUS_KEY  = "STATUS";
    /**
     * In-memory copy of the last status; broadcastError reads this field, so callers must call
     * setStatus before broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast27905_PlaylistManager() {
        super("Podcast27905_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component sees the new
     * value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        SharedPreferences prefs = getSharedPreferences(SP, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(SP_STATUS_KEY, _status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(SP, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(SP_STATUS_KEY)) {
                statusResult = PlaylistStatus.valueOf(prefs.getString(SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusResult;
    }

    /**
     * Returns a playlist only when it is fresh; otherwise it returns null and sets the status to
     * STALE, NOT_FOUND or ERROR_LOADING. A cancelled but not failed open sets no status, so the
     * caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (null != loader) {
            try {
                // The time is taken before open(), so the age is measured from the start of the
                // request rather than after a slow read.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                boolean ableToLoad = !loader.isCancelled() && ! loader.isFailed();
                if (ableToLoad) {
                    // Example: maxAgeMillis 86,400,000 with a timestamp 25 hours old gives an age
                    // of 90,000,000, which exceeds the limit and yields STALE.
                    long playlistAgeMillis = currentTimeMillis - loader.timestamp;
                    // This local shadows the static field and only means "never expires" when
                    // maxAgeMillis is zero or negative.
                    boolean currentPlaylist = maxAgeMillis <= 0L /* 0=never expires */;
                    // A negative age means the file's timestamp lies in the future, which is also
                    // treated as stale.
                    if (!currentPlaylist && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis
                            /* playlist too old */)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // playlist is fresh, use it
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING plus an error broadcast that carries the filename; success broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
        
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any ContextWrapper
     * and reflect the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can interrupt work in
     * progress on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // abort any current load or expansion operation

                cancelled = true;
                if ((null != loader) && (loader != null)) {
                    loader.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
                }
                if ((null != expander) && (expander != null)) {
                    expander.cancel();
                }

                // Requests shutdown; onDestroy then aborts anything that is still running or
                // pending.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to super and so queued for
        // onHandleIntent, where CANCEL matches no branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader in the SAVING state is left alone, so an interrupted destroy does not abort a
        // file write.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 /* hours */*60/* minutes */*60/* seconds*/*1000/* millisecs*/); /* 24 hours */
                if ((null != filename) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    boolean loaded = (playlist != null);
                    // Cancellation counts if it came from the CANCEL flag or from either worker
                    // reporting itself cancelled.
                    boolean aborted = cancelled || ((null != loader) && (loader != null) && loader.isCancelled()) || ((null != expander) && (expander != null) && expander.isCancelled());

                    if (aborted) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (loaded && (playlist != null)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else /* null == playlist */{
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist oldPlaylist = getCurrentPlaylist();
                // Expansion builds on the current playlist, so one must have been loaded or
                // expanded earlier in this process.
                if (null == oldPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldPlaylistId = oldPlaylist.id;
                    // Each ID defaults to 0 when absent, so senders must supply all four array
                    // resource IDs for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also requires the flag to be true; a null filename passes this test
                    // and is then rejected inside savePlaylist with ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (null != oldPlaylist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The new playlist keeps the old id and title, and author, image URL,
                            // description and link are copied over, so only the track list comes
                            // from the four arrays.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.link = oldPlaylist.link;
                                Playlist expanded = playlistExpander.expand(
                                        files, titles, descriptions, trackTypes).build();
                                playlist = expanded;
                            }
                        }
                    }
                    
                    boolean aborted = ((null != expander) && (expander != null) && expander.isCancelled());
                    boolean expanded = (playlist != null);
                    // A cancel seen before expansion was already broadcast above, so this branch
                    // stays empty to avoid a second error broadcast.
                    if (cancelled) {
                        // The cancel was reported above.
                    } else if (aborted) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expanded) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            // The expanded broadcast carries the playlist id rather than a
                            // filename, unlike the load and save broadcasts.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // before SAVED or the saving error.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // When the current playlist is null or the filename is empty, savePlaylist moves
                // this status straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            
            
        }
    }
}
