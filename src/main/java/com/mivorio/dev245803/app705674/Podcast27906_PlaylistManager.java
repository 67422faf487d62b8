package com.mivorio.dev245803.app705674;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for convenience (uses worker thread). <br />
 * In order to avoid ANR's when loading / expanding playlists, we handle these commands on a
 * separate thread.
 */
public class Podcast27906_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance and is shared app-wide; LOAD and
     * EXPAND replace it only on success, and EXPAND reads it as its source.
     */
    private static Playlist currentPlaylist;

    /**
     * Written from onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every load and save; onDestroy and a CANCEL intent mark the latest one as
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile fileTask;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status; setStatus also persists it so static callers can read it
     * without an instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast27906_PlaylistManager() {
        super(Podcast27906_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Helper method to load a playlist using the given filename, but
     * only if it is no older than the specified max age.
     * 
     * @param filename The file to load the playlist from.
     * @param maxAgeMillisecs The max allowed age of the playlist file, specified in milliseconds.
     * If the file is older than this age, it will not be loaded. Set maxAgeMillisecs to
     * 0 if you want it loaded regardless of age.
     * @return A (usually) non-null playlist instance, if this method succeeded to load one. If it
     * returns null, the status that can be obtained by calling getStatus usually tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Replaced before any work so a CANCEL arriving during the load can reach this task.
        fileTask = new Playlist.PlaylistFile();

        if (fileTask != null) {

            try {

                // Get the date/time right now
                long now = System.currentTimeMillis();

                // Load the playlist from the file - it will automatically store the time the
                // file was last modified
                fileTask.open(this, filename);

                // A cancelled or failed load returns null without touching the status, so it stays
                // LOADING unless the caller sets one.
                if (fileTask.isCancelled() || fileTask.isFailed()) {
                    return null;
                }

                // Get the age of the file
                long fileAge = now - fileTask.timestamp;

                // Always load if max age is zero, or if max age is less than zero (bad)
                // Only load if the file is not too old
                if (maxAgeMillisecs <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillisecs)) {

                    // Model the playlist
                    playlist = fileTask.readPlaylist(this);
                    // FRESH is set only after toPlaylist returns, so an exception from modelling
                    // leaves the status unchanged.
                    setStatus(PlaylistStatus.FRESH);

                } else {

                    // Set status to stale
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {

                // The file doesn't exist yet
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                // Something bad happened
                e.printStackTrace();
                // The caller sees a null playlist and reads ERROR_LOADING from the status.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Obtain the last know status for the PlaylistManager.
     * 
     * @param context Required: your app Context.
     * @return A PlaylistStatus indicating the last known status of the PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than the in-memory one, because these static helpers
        // have no service instance to ask.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences mediaPlayerPreferences = context.getSharedPreferences(
                "com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager",
                Context.MODE_PRIVATE);

        if (mediaPlayerPreferences != null && mediaPlayerPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // constant, for example after an enum value is renamed.
            status =
                    PlaylistStatus.valueOf(mediaPlayerPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    /**
     * Set the specified playlist as the new app-wide current one.
     * Use this carefully.
     * 
     * @param pl The playlist that becomes the current one.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Helper method that can be used to save a playlist to the filesystem.
     * Once the save has completed, it will broadcast the
     * PlaylistManager.broadcast.PLAYLIST_SAVED intent and the status becomes
     * PlaylistStatus.SAVED.
     * 
     * @param filename The file that will be used for the newly created file.
     * @param pl The playlist to save. Usually set to CurrentPlaylist.
     */
    private void savePlaylist(Playlist pl, String filename) {

        // Deal with a null playlist or filename
        if (pl == null || filename == null || "".equals(filename)) {
            // Status is set before broadcastError because the broadcast carries the current status
            // name.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // From here until save ends, onDestroy leaves the file task running instead of cancelling
        // it, so a write is not cut short.
        setStatus(PlaylistStatus.SAVING);

        // Create the file packed object
        fileTask = new Playlist.PlaylistFile(pl);

        if (fileTask == null) {
            return;
        }

        try {

            // Write it to a file
            fileTask.save(this, filename);

            // Now broadcast that it's all done
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
                    "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", filename);
            // The status becomes SAVED before this broadcast, so a receiver that calls getStatus
            // sees the final state.
            sendBroadcast(broadcastIntent);
            return;

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
        }

        // If we get here, broadcast an error
        broadcastError(filename, null);
    }

    /**
     * Sets the status (internal). Saves it to persistant storage so it can be retrieved by calling
     * PlaylistManager.getStatus if necessary.
     * 
     * @param status The new status to set.
     */
    private void setStatus(PlaylistStatus status) {

        // Store in memory
        this.status = status;

        // Also store in a preference
        SharedPreferences mediaPlayerPreferences = getSharedPreferences(
                "com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager",
                Context.MODE_PRIVATE);

        if (mediaPlayerPreferences != null) {
            SharedPreferences.Editor editor = mediaPlayerPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit is synchronous, so the status is on disk before any later broadcast is
                // sent and other readers see it.
                editor.commit();
            }
        }

    }

    /**
     * Helper method to broadcast when an error has occurred, and also set the Status
     * immediately before calling this.
     * 
     * @param filename The file involved, or null.
     * @param playlistId The id of the playlist involved, or null.
     */
    private void broadcastError(String filename, String playlistId) {

        // Broadcast that an error has occurred
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(
                "com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the in-memory status, so callers must call setStatus first or the receiver gets
        // the previous state.
        broadcastIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.mivorio.dev245803.app705674.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    /**
     * Helper method to determine if the PlaylistManager is currently expanding.
     * 
     * @param context Required: your app context.
     * @return true if the PlaylistManager last set itself to PlaylistStatus.EXPANDING, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {

        // Reflects only the last persisted status, which stays EXPANDING if the process dies
        // mid-expand.
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            return (true);
        }

        return (false);
    }

    /**
     * Helper method to determine if the PlaylistManager is currently loading or expanding.
     * 
     * @param context Required: your app context.
     * @return true if the PlaylistManager last set itself to PlaylistStatus.LOADING/EXPANDING, false
     * otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus currentStatus = getStatus(context);

        if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
            return (true);
        }

        return (false);
    }

    /**
     * Helper method to determine if the PlaylistManager is currently saving or expanding.
     * 
     * @param context Required: your app context.
     * @return true if the PlaylistManager last set itself to PlaylistStatus.SAVING/EXPANDING, false
     * otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus currentStatus = getStatus(context);

        if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
            return (true);
        }

        return (false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A running save is not cancelled, so a partly written file is avoided; loads and expands
        // are stopped.
        if (status != PlaylistStatus.SAVING && fileTask != null
                && (fileTask.isRunning() || fileTask.isPending())) {
            fileTask.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A restarted service can deliver a null intent; it is ignored.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if ("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.action.LOAD"
                .equals(action)) {

            // Set before validating extras, so isLoadingOrExpanding is true as soon as work
            // starts.
            setStatus(PlaylistStatus.LOADING);

            // Read the filename from the extras
            String filename =
                    intent.getStringExtra(
                    "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME");

            // Also read the maximum allowed age of the file (so if it is too old we won't load it)
            long maxAgeMillisecs = intent
                    .getLongExtra(
                    "com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000);

            // An empty filename reports ERROR_LOADING; the ERROR broadcast then has no FILENAME
            // extra when the name is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Missing MAX_AGE_MILLISECS defaults to 86400000 ms, one day; 0 or negative loads
            // regardless of age.
            Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after the load so a CANCEL during loading wins over a playlist that was
            // read.
            if ((cancelled) || (fileTask != null && fileTask.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);
                return;
            }

            if (pl != null) {
                if (pl != null) {

                    // Broadcast the loaded intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(
                            "com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Also set the shared current playlist
                    currentPlaylist = pl;
                    broadcastIntent
                            .putExtra(
                            "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                }
            } else {

                // Broadcast the not loaded intent
                Intent broadcastIntent = new Intent();
                // Status here is the one loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING if the task failed without an exception.
                broadcastIntent
                        .setAction(
                        "com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra(
                        "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }

        } else if ("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.action.EXPAND"
                .equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Resources r = null;

            // The audio track filenames, titles, and descriptions come from the app resources
            r = getResources();

            // Always expand the current playlist associated with this PlaylistManager
            // Create a new playlist with the same ID & title as this one
            Playlist pl = null;
            // Expansion always starts from the shared current playlist; without one it fails at
            // once with ERROR_EXPANDING.
            Playlist fakePl = currentPlaylist;
            String plId = "";
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String filename = "";
            boolean saveAfterExpanding = false;

            if (fakePl != null) {
                plId = fakePl.id;

                filesResId =
                        intent
                        .getIntExtra(
                        "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId =
                        intent.getIntExtra(
                        "com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId =
                        intent
                        .getIntExtra(
                        "com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                trackTypesResId =
                        intent
                        .getIntExtra(
                        "com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);

                // If we don't have a filename at all, we definitely don't want to save after
                // expanding
                filename = intent
                        .getStringExtra(
                        "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so SAVE_AFTER_EXPANDING can still be honoured
                // and the later save reports ERROR_SAVING.
                if (!"".equals(filename)) {

                    // Save after expanding?
                    saveAfterExpanding =
                            intent
                            .getBooleanExtra(
                            "com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // fakePl is non-null here because the null case returned above.
                broadcastError(null, fakePl.id);
                pl = null;
                return;
            } else if (fakePl != null && r != null) {

                // Create the expander now
                expander = new Playlist.PlaylistExpander(fakePl.id, fakePl.title);

                if (expander != null) {

                    // Read the resources
                    String[] files = r.getStringArray(filesResId);
                    String[] titles = r.getStringArray(titlesResId);
                    String[] descriptions = r.getStringArray(descriptionsResId);
                    String[] trackTypes = r.getStringArray(trackTypesResId);

                    // Copy any other relevant attributes from our passed-in playlist first
                    expander.description = fakePl.description;
                    expander.imageUrl = fakePl.imageUrl;
                    expander.author = fakePl.author;
                    expander.link = fakePl.link;

                    // All done, now expand the playlist and then model it
                    pl = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                }
            } else {
                pl = null;
            }

            // The expander may have been cancelled while it was expanding
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            }

            if (pl != null) {
                setStatus(PlaylistStatus.EXPANDED);

                if (pl != null) {
                    // Broadcast the expanded intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(
                            "com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Also set the shared current playlist
                    currentPlaylist = pl;
                    broadcastIntent.putExtra(
                            "com.mivorio.dev245803.app705674.PlaylistManager.extra.PLAYLIST_ID",
                            pl.id);
                    sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast, so the status moves on to SAVED or
                    // ERROR_SAVING afterwards.
                    savePlaylist(pl, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plId);
            }

        } else if ("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.action.SAVE"
                .equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the shared playlist is when this intent is handled, which may be a
            // later one than when it was queued.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(
                    "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME"));

        } else if ("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.action.CANCEL"
                .equals(action)) {
            // The cancel code is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // We want to handle cancellations as soon as we can
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Handled here on the main thread because onHandleIntent runs queued intents one
                // by one and would reach this only after the current job.
                cancelled = true;

                // Set our async task cancelled too
                if (fileTask != null) {
                    fileTask.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The flag stays set for this instance, so any already queued LOAD or EXPAND
                // reports cancelled.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
