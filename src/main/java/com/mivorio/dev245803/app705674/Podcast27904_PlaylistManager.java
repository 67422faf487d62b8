/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each status change is stored in private shared
 * preferences, so the static is-helpers can query it without a reference to the service. Load
 * reads a file through Playlist.PlaylistFile and rejects it when it is older than a maximum age.
 * Expand builds a full playlist from the current stub playlist and four string-array resources,
 * and can then save it. The current playlist is a static field that a successful load or expand
 * replaces. Cancel intents are acted on in onStartCommand on the main thread, which sets a
 * volatile flag and aborts the active store or expander.
 */
package com.mivorio.dev245803.app705674;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27904_PlaylistManager extends IntentService {

    /**
     * Intents with these actions choose a branch in onHandleIntent; CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.action.SAVE";

    /**
     * Every broadcast carries CATEGORY_DEFAULT; ERROR also carries the current status name and,
     * when known, the filename or playlist ID.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * setStatus writes the status name to this preferences file under STATUS_KEY, and readStatus
	 * reads it back.
	 */
	private static final String STATUS_FILE="com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager";
    private static final String STATUS_KEY="STATUS";

    /**
     * Static, so it outlives any one service instance; load and expand set it, and save and expand
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set; onDestroy and broadcastError read it instead of going
     * to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and
     * onDestroy, on the main thread, cancel them.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    
	public Podcast27904_PlaylistManager() {
		super("Podcast27904_PlaylistManager");
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so any component with a context
	 * can ask.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null when the file is stale, cancelled, failed, missing or unreadable. Example: with
	 * maxAgeMillis 86400000 and a file stamped 90000000 ms before now, fileAge exceeds the limit,
	 * so the status becomes STALE and nothing is read. A timestamp in the future, which gives a
	 * negative age, is also STALE, and a maxAgeMillis of 0 or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try{
				// now is read before open, so the age does not include the time open takes.
				final long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// On cancel or failure no status is set here, so the LOADING status set by
				// onHandleIntent remains.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					final long fileAge = now-playlistStore.timestamp;
					if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise the stored name is turned
	 * back into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_FILE, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS_KEY)) {
				String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException ends the same way, while success sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;

		if((playlist != null) && (filename != null) && (!filename.isEmpty())) {

			// SAVING is set before the write, so onDestroy leaves this store running instead of
			// aborting it mid-save.
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore != null) {
				try{
					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);

					ok = true;
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
			}
		}

		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first, then commit writes the preference synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(STATUS_FILE, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is whatever the caller set just before this call.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is allowed to finish; otherwise a running or pending store is switched to
	 * CANCEL abort mode, and an active expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// Cancel any playlist loading or saving, unless a save is in progress
		if(status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
			}
		}
		
		// Stop the expansion, if active
		if((expander != null) && (expander.isRunning() || expander.isPending())) {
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
                // A sender passing 0 or less turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default 24hrs
				if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A load counts as cancelled if the flag is set or the store or expander
					// reports cancellation; it is then reported as CANCELLED_LOADING even if a
					// playlist was read.
					if (!cancelled
						&& ((playlistStore == null) || !playlistStore.isCancelled())
						&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Remember the playlist
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }

                        } else {
                            // NOT_LOADED carries the status loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {
					// A missing or empty filename is reported as a loading error without touching
					// any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once, so the whole branch works on the same stub even
                // if setCurrentPlaylist replaces it meanwhile.
                final Playlist stubPlaylist = currentPlaylist;

                if(stubPlaylist != null) {
                	final String stubId = stubPlaylist.id;

                    // An absent extra gives resource ID 0, which is passed to getStringArray as it
                    // is.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off regardless of the extra.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts is reported here with the stub
                    // ID, and no resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stubId);

                    } else if (stubPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it during the work.
                            expander = new Playlist.PlaylistExpander(stubId, stubPlaylist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // The stub's metadata is copied onto the expander, so the built
                                // playlist keeps the stub's image, author, link and description.
                                expander.imageUrl = stubPlaylist.imageUrl;
                                expander.author = stubPlaylist.author;
                                expander.link = stubPlaylist.link;
                                expander.description = stubPlaylist.description;

                                Playlist.PlaylistExpander playlistBuilder = expander.expand(files, titles, descriptions, trackTypes);

                                playlist = playlistBuilder.build();
                            }
                        }
                    }

                    // The order matters: a flag cancel was already reported, an expander cancel
                    // comes next, then a successful result, and anything else is an error.
                    if (cancelled) {
                        // The cancel was reported above.
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stubId);

                    } else if (playlist != null) {
                        // EXPANDED is set and broadcast before the optional save, which then
                        // overwrites the status with SAVING, SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Remember the playlist
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, stubId);
                    }

                } else {
                    // With no stub playlist there is neither a filename nor an ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The save uses the static current playlist, so a save queued after a load or
				// expand writes that result.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Set only in onStartCommand and never cleared, so once a cancel arrives, every later load or
	 * expand handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, before it is queued, so a cancel
		// takes effect while another intent is still being handled. super still queues the cancel
		// intent, and onHandleIntent ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {

			cancelled = true;

			// Stop loading/saving the current playlist if needed
			if (playlistStore != null) {
				playlistStore.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
			}

			// Stop the expansion, if active
			if (expander != null) {
				expander.cancel();
			}
			
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
