/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it to a file. Every
 * outcome is reported twice: the status is written to SharedPreferences through setStatus, where
 * the static helpers can read it from other components, and a broadcast is sent with the filename
 * or playlist id. Loaded or expanded results replace the static currentPlaylist, which expand and
 * save then read, so a load must succeed before either of them has anything to work on. Cancel
 * requests reach onStartCommand on the main thread while a job runs, which is why the loader,
 * expander and flags are volatile.
 */
package com.mivorio.dev245803.app705674;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast27907_PlaylistManager extends IntentService {
	
	/**
	 * The status survives in this private preferences file under the STATUS key, so readStatus
	 * works from any ContextWrapper without binding to the service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager";
	private static final String APREFS_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; this class replaces it only after a successful
	 * load or expand, with no locking.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true, by a CANCEL intent, so every later load or expand handled by the same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
	 * send its name as EXTRA_STATUS, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Podcast27907_PlaylistManager() {
        super("Podcast27907_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    
    //Note this runs on the IntentService thread
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns a playlist only when the file opens without cancel or failure and is fresh; a
    	// cancelled open sets no status here, so the caller must check the cancel flags itself.
    	Playlist result = null;
    	loader = new Playlist.PlaylistFile();
        if(loader!=null) {
	        try {
	        	// Taken before open, so the time spent opening does not count toward the file's
	        	// age.
	        	long currentTime = System.currentTimeMillis();
	        	loader.open(this, filename);
	        	if(!loader.isCancelled() && !loader.isFailed()) {
	        		long age = currentTime - loader.timestamp;
	        		// A maxAgeMillis of zero or less disables the check; with the default 86400000
	        		// and a timestamp 90000000 ms old, the file is STALE and null is returned, and
	        		// a timestamp in the future (negative age) is also stale.
	        		if(maxAgeMillis>0 && (age < 0 || age > maxAgeMillis)) {
	        			setStatus(PlaylistStatus.STALE);
	        		}
	        		else {
	        				result = loader.readPlaylist(this);
		            		setStatus(PlaylistStatus.FRESH);
	        		}
	        	}
	        	else if(loader.isFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        }
	        catch(FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch(IOException e1) {
	        	e1.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return result;
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; values come only from setStatus via name(),
     * so valueOf gets a valid enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
		if(prefs!=null) {
    		if(prefs.contains(APREFS_STATUS)) {
        		result = PlaylistStatus.valueOf(prefs.getString(APREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
        }

    	return result;
    }
    
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it ends in
     * SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an error broadcast on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else {
    		setStatus(PlaylistStatus.SAVING);
        	// Replaces loader so onDestroy sees the save in progress; onDestroy leaves it running
        	// while status is SAVING.
        	loader = new Playlist.PlaylistFile(playlist);
        	if(loader!=null) {
	            try {
					loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	        		
	        		Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        		sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
        	}
    	}
    }
    
    /**
     * Updates the field first, then uses commit, which writes synchronously, so readStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
    	status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				editor.putString(APREFS_STATUS, playlistStatus.name());
			    editor.commit();
			}
		}
    }
    
    /**
     * Filename and playlist id are added only when non-null, so receivers must cope with either
     * extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
    }
    
    /**
     * These helpers report the last persisted status, not whether the service is actually running.
     */
    static boolean isExpanding(ContextWrapper c) {
    	return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus s = readStatus(c);
    	return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    
	static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus s = readStatus(c);
    	return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// A load is asked to abort, but a save is left alone while status is SAVING.
    	if(status != PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
    		loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
    	}
    	if(expander!=null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService queues intents, so a load, expand and save sent in that order run strictly
        // one after another.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// Persisted before the filename is checked, so isLoadingOrExpanding is true from
            	// the start of the job.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
             	//Default max age is 1 day
            	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	if(filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else {
        			// Cancellation is checked after loading by three flags, and the expander flag
        			// can come from an earlier expand in the same instance.
        			Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
		     		//Don't override currentPlaylist if cancelled
        			if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        	    		broadcastError(filename, null);
        			}
        			else {
        		     	// Status is already FRESH from loadPlaylist; currentPlaylist is set before
        		     	// sending, so receivers calling getCurrentPlaylist get the new playlist.
        		     	if(p!=null) {
        	         		if(p!=null) {
        	         			Intent broadcastIntent = new Intent();
        	         			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
        	     				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		     			currentPlaylist = p;
        		     			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		     			sendBroadcast(broadcastIntent);
        	         		}
        	     		}
        	     		else {
        	     			// Reached for STALE, NOT_FOUND or ERROR_LOADING, or if readPlaylist
        	     			// returned null; EXTRA_STATUS tells receivers which.
        	     			Intent broadcastIntent = new Intent();
        	     			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        	     			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	     			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        	     			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	     			sendBroadcast(broadcastIntent);
        	     		}
        			}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
             	Playlist p = null;
             	// Read once into a local, so a setCurrentPlaylist from elsewhere cannot change the
             	// playlist mid-expand.
             	Playlist pl = currentPlaylist;
	             if(pl!=null) {
	                 String playlistId = pl.id;
	                 // All four resource ids default to 0, and getStringArray with 0 throws
	                 // Resources.NotFoundException, so callers must supply every id.
	                 int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                 int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                 int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                 int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                 String filename = intent.getStringExtra(EXTRA_FILENAME);
	                 // An empty filename disables saving, but a null one does not ("".equals(null)
	                 // is false), so savePlaylist later rejects it with ERROR_SAVING.
	                 boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
	            	if(cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, pl.id);
	            	}
	            	else {
	            		if(pl!=null) {
	                        Resources r = getResources();
	                        if(r!=null) {
	                        	// The expander copies the current playlist's id, title and
	                        	// metadata, then expand(...).getPlaylist() yields the new
	                        	// playlist.
	                        	expander = new Playlist.PlaylistExpander(pl.id, pl.title);
	                        	if(expander!=null) {
	                        		String[] files = r.getStringArray(filesResId);
	                        		String[] titles = r.getStringArray(titlesResId);
	                        		String[] descriptions = r.getStringArray(descriptionsResId);
	                        		String[] trackTypes = r.getStringArray(trackTypesResId);
						
	                        		expander.title = pl.title;
	                        		expander.description = pl.description;
	                        		expander.link = pl.link;
	                        		expander.imageUrl = pl.imageUrl;
	                        		p = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
	                        	}
	                        }
	                    }
	            	// A cancel during expansion wins over any result, and currentPlaylist is left
	            	// unchanged.
	            	if(expander!=null && expander.isCancelled()) {
	             		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	             		broadcastError(null, playlistId);
	             	}
	             	else if(p!=null) {
	             		setStatus(PlaylistStatus.EXPANDED);
	             		if(p!=null) {
	                 			Intent broadcastIntent = new Intent();
	                 			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	             				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		     					// The expanded playlist replaces the current one before the
		     					// broadcast, which carries its id.
		     					currentPlaylist = p;
		     					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		     					sendBroadcast(broadcastIntent);
	                 		}
	             		// The save runs synchronously on this thread after the EXPANDED broadcast,
	             		// and its SAVING and SAVED statuses overwrite EXPANDED.
	             		if(saveAfterExpanding) {
	             			savePlaylist(p, filename);
	             		}
	             	} else {
	             		setStatus(PlaylistStatus.ERROR_EXPANDING);
	             		broadcastError(null, playlistId);
	             	}
	            	}
	            }
	            else {
	     	 		// No playlist has been loaded, so there is no id to report.
	     	 		setStatus(PlaylistStatus.ERROR_EXPANDING);
	     	 		broadcastError(null, null);
	            }
	            
        	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
            	
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves whatever playlist was last loaded, expanded or set, with the checks in
        		// savePlaylist.
        		savePlaylist(currentPlaylist, filename);

        	} else if (ACTION_CANCEL.equals(action)) {
        		//Cancellation is handled in onStartCommand
        	}
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead of
     * waiting in the queue behind the running job; the intent is still passed to super and later
     * reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)  {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// Seen by the worker thread, which checks it before expanding and after loading.
            	cancelled = true;
            	if(loader!=null) {
            		loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
            	}
            	if(expander!=null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
