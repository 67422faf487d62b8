/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and keeps it
 * only if its timestamp is within a maximum age. EXPAND builds a new playlist from the current one
 * plus four string-array resources. SAVE writes the current playlist to a file. Results go into
 * the static currentPlaylist and are announced by broadcasts carrying a filename or playlist id,
 * with a separate ERROR broadcast for failures. Every phase change goes through setStatus, which
 * also commits the status to private shared preferences so the static getStatus helpers can read
 * it from any context; CANCEL is acted on in onStartCommand.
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

public class Podcast27912_PlaylistManager
        extends IntentService {
    /**
     * Shared by every instance and the static accessors; written by LOAD and EXPAND on success,
     * read as the seed for EXPAND and the source for SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set; setStatus keeps it in step with the persisted STATUS
     * value, and onDestroy and the broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it lasts for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * The file object of the current load or save, replaced on each call; kept in a field so
     * onStartCommand and onDestroy can set its abort mode from another thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Expander of the latest EXPAND, kept so a cancel can reach it while expand is running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;


    public Podcast27912_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Podcast27912_PlaylistManager");
    }


    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist stores a value.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Opens the named file and reads it only when its stored timestamp is fresh enough, otherwise
     * returning null; the outcome is left in status for the caller's NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistFile();

        if (playlistStore != null) {

            try {
                // Taken before open, so time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);

                // A cancelled open matches neither branch and leaves status at LOADING; the caller
                // detects the cancel through isCancelled.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.timestamp;

                    // A max age of zero or less disables the check. Example: with 86400000, a file
                    // stamped 3600000 ms ago is FRESH, one 90000000 ms ago is STALE, and a future
                    // timestamp gives a negative age and is also STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Reads the status last committed by setStatus, from any context; UNKNOWN when nothing is
     * stored. valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (
                getStatus(context) == PlaylistStatus.EXPANDING
        );
    }

    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts here and also in isSaving, so during an expand both report true.
        PlaylistStatus status = getStatus(context);

        return (
                status == PlaylistStatus.LOADING ||
                        status == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (
                status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING
        );
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other running or pending file operation is
        // told to cancel. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Dispatches on the action string; a null intent or an unknown action does nothing.
            if ("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // An empty or null filename fails at once; broadcastError adds the filename extra
                // only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel outranks a loaded result: the flag from onStartCommand or a
                    // cancelled store discards the playlist.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist != null) {

                        if (playlist != null) {
                            // LOADED carries only the filename; receivers get the playlist through
                            // getCurrentPlaylist, which is set just before sending. Status stays
                            // FRESH as loadPlaylist left it.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // No playlist and no cancel: status is whatever loadPlaylist left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, and is sent so receivers can tell
                        // these apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expansion is seeded from the current playlist; without one, EXPAND ends at
                // ERROR_EXPANDING with an ERROR broadcast carrying no ids.
                Playlist seedPlaylist = currentPlaylist;

                if (seedPlaylist != null) {
                    String playlistId = seedPlaylist.id;

                    // Each of the four resource ids defaults to 0 when its extra is absent, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist, so callers must pass all four.
                    final int resFileNamesId =
                            intent.getIntExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int resTitlesId =
                            intent.getIntExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int resDescriptionsId =
                            intent.getIntExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    final int resTrackTypesId =
                            intent.getIntExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME");
                    // Saving after the expand needs SAVE_AFTER_EXPANDING and a non-empty filename;
                    // a null filename passes this test and is then refused in savePlaylist.
                    boolean savePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expanding began skips the work and is reported
                    // with the seed playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,seedPlaylist.id);
                    }
                    else if (seedPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expand runs so a CANCEL handled on the
                            // main thread can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);

                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(resFileNamesId);
                                String[] titles = resources.getStringArray(resTitlesId);
                                String[] descriptions = resources.getStringArray(resDescriptionsId);
                                String[] trackTypes = resources.getStringArray(resTrackTypesId);

                                // Carry the seed playlist's attributes over to the expanded playlist
                                playlistExpander.description = seedPlaylist.description;
                                playlistExpander.imageUrl = seedPlaylist.imageUrl;
                                playlistExpander.author = seedPlaylist.author;
                                playlistExpander.link = seedPlaylist.link;

                                playlist = playlistExpander
                                        .expand(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (cancelled) {
                        // The cancel was reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // EXPANDED carries the new playlist's id, and the playlist itself
                            // replaces the seed in currentPlaylist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs in the same worker pass, moving status on from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // A null result without a cancel, including when getResources returned
                        // null, is reported as an expand error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if ("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistFile and broadcasts SAVED, or ERROR on failure; a
     * null playlist or a null or empty filename gives ERROR_SAVING without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
        else {
            // Set before the store exists so that onDestroy, seeing SAVING, does not abort this
            // write.
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistFile(playlist);

            if (playlistStore != null) {

                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * Updates the field and commits STATUS synchronously, so a getStatus call from another
     * component right afterwards sees the new value; commit blocks the worker thread until the
     * write is done.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so each caller sets the status first; filename and
     * playlist id extras are added only when non-null, and receivers must check for them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread when the intent arrives, not after queued work, so a CANCEL
        // takes effect while onHandleIntent is still busy.
        if (intent != null && "com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
