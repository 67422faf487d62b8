/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome by broadcast. onHandleIntent dispatches on the action. LOAD reads a
 * file through a PlaylistFile and checks its age, EXPAND builds a new playlist from four
 * string-array resources plus the fields of the current one, and SAVE writes the current playlist
 * to a file. A loaded or expanded result goes into a static field that other code reads through
 * getPlaylist. Each stage is kept both in a volatile field and in private shared preferences, so
 * the static helpers can query it without a service instance. CANCEL is handled in onStartCommand
 * on the main thread, which sets a flag and aborts the loader or expander it holds.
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

public class Podcast27910_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance; it is replaced only after a successful load or
     * expand, or through setPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError, onDestroy and onStartCommand read this
     * field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reassigned by each load and also by each save, so it always refers to the most recent file
     * operation.
     */
    private volatile Playlist.PlaylistFile playlistLoader;	// only used to cancel loading
    private volatile Playlist.PlaylistExpander playlistExpander;	// only used to cancel expanding

    public Podcast27910_PlaylistManager() {
        super("Podcast27910_PlaylistManager");
    }

    static Playlist getPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns null whenever it did not read the file, leaving the reason in the status. A maxAgeMS
     * of zero or less turns the age check off, and a timestamp later than start counts as stale.
     * Example: maxAgeMS 86400000 and a timestamp 90000000 ms before start give an age above the
     * limit, so the status is STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        final long start = System.currentTimeMillis();
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                playlistLoader.open(this, filename);
                // If the open was cancelled, no status is set here and it stays LOADING;
                // onHandleIntent then reports the cancel.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age =  start - playlistLoader.timestamp;
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value persisted by setStatus, so it gives the last stage recorded even when no
     * service instance is running; a missing key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context_wrapper) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context_wrapper.getSharedPreferences("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            loadStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }

    static void setPlaylist(Playlist pl){
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING without creating a loader.
     * Otherwise SAVING is set before the loader exists, so onStartCommand and onDestroy leave this
     * save's abortMode alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try
                {
                    playlistLoader.save(this, filename);

                    // Notify listeners
                    this.setStatus(PlaylistStatus.SAVED);
                    // PLAYLIST_SAVED carries only the filename; the playlist itself stays in the
                    // static field.
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(localIntent);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }

        }
    }

    /**
     * The status is written with commit, so it is on disk before any broadcast that follows.
     * getStatus reads it from there.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the commit, so a broadcastError that follows reports this same
        // value.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name. The filename and playlist id extras are added only
     * when non-null, so receivers must cope with their absence.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS",status.name());
        if (filename != null) {
            localIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(localIntent);
    }

    static boolean isExpanding(ContextWrapper context_wrapper) {
        return (getStatus(context_wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like isExpanding and isSaving, this reads the persisted status, so it describes the last
     * recorded stage rather than whether the service is alive.
     */
    static boolean isBusy(ContextWrapper context_wrapper) {
        PlaylistStatus loadStatus = getStatus(context_wrapper);
        return (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context_wrapper) {
        PlaylistStatus loadStatus = getStatus(context_wrapper);
        return (loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; only a running or pending load is switched to
        // CANCEL.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
            {
                this.playlistLoader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
            }
        }

        // An expander that is still running or pending is cancelled whatever the status.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
        {
          this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, one day.
                final long max_age = intent.getLongExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                    // or at LOADING after a cancelled open.
                    Playlist playlist = this.loadPlaylist(filename, max_age);

                    // Report cancellation
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Notify listeners
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before the broadcast, so a receiver calling getPlaylist
                            // already gets the new playlist.
                            currentPlaylist = playlist;

                            localIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", filename);

                            this.sendBroadcast(localIntent);
                        }
                    } else {
                        // Notify listeners
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Let the app know why we couldn't load the playlist
                        localIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS", status.name());

                        localIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", filename);

                        this.sendBroadcast(localIntent);
                    }
                }
                else {
                    // A missing or empty filename is reported as a load error without opening
                    // anything.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                 // A local copy, so a setPlaylist call during the expand cannot change which
                 // playlist is used.
                 Playlist currentPl = currentPlaylist;
                if (currentPl != null) {
                    String playlistId = currentPl.id;
                    // Each extra defaults to 0, which is not a valid resource id; getStringArray
                    // throws Resources.NotFoundException for such an id, so callers must pass all
                    // four.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so save can be true with no filename;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Report cancellation
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPl.id);
                    } else if (currentPl != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander takes the id and title here, then the remaining
                            // metadata is copied from the current playlist.
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPl.id, currentPl.title);
                            if (this.playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.playlistExpander.description = currentPl.description;
                                this.playlistExpander.imageUrl = currentPl.imageUrl;
                                this.playlistExpander.author = currentPl.author;
                                this.playlistExpander.link = currentPl.link;
                                // expand produces a separate playlist; currentPlaylist is not
                                // touched until the result is accepted below.
                                playlist = this.playlistExpander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Report cancellation
                    if (this.cancelled) {
                        // The cancel was reported above.
                    } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // The id was captured before expanding, so the error names the playlist
                        // the request started from.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is recorded and broadcast first. With save set, the status then
                        // moves on to SAVING and to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Notify listeners
                            Intent localIntent = new Intent();

                            localIntent.setAction("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with loading, the static field is set before the broadcast goes
                            // out.
                            currentPlaylist = playlist;

                            localIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            this.sendBroadcast(localIntent);
                        }

                        if (save) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.action.SAVE".equals(action)) {
                // Whatever currentPlaylist holds is saved; if it is null, savePlaylist turns this
                // SAVING into ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME");
                this.savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!= null ) {
            if ("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                this.cancelled = true;

                // A save is never aborted here, so a file being written is not cut off part way.
                if (this.playlistLoader != null && this.status != PlaylistStatus.SAVING)
                {
                    this.playlistLoader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
                }

                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which again checks the loader and
                // expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
