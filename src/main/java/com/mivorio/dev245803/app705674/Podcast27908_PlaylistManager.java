/*
 * Loads, expands and saves one shared playlist in the background in response to action intents,
 * and reports each outcome by broadcast. Requests queue onto the IntentService worker thread and
 * run one at a time through onHandleIntent. A cancel intent is also seen earlier, in
 * onStartCommand on the main thread, where it flags the file or expander currently in use. Each
 * status change goes through setStatus, which keeps it both in a volatile field and in private
 * shared preferences, so the static helpers can read it from any context. A load or expand leaves
 * its playlist in a static field, and a later save writes that playlist out.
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

public class
Podcast27908_PlaylistManager
	extends IntentService
{
	/**
	 * Name of the private preferences file that holds the last status under STATUS_KEY; readStatus
	 * and setStatus must use the same name.
	 */
	static final String PREF_FILE_KEY = "com.mivorio.dev245803.app705674.Podcast27908.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	static final String TAG = "Podcast27908_PlaylistManager";
	
	public static final String ACTION_LOAD    = "com.mivorio.dev245803.app705674.Podcast27908.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND  = "com.mivorio.dev245803.app705674.Podcast27908.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE    = "com.mivorio.dev245803.app705674.Podcast27908.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL  = "com.mivorio.dev245803.app705674.Podcast27908.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED      = "com.mivorio.dev245803.app705674.Podcast27908.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev245803.app705674.Podcast27908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.mivorio.dev245803.app705674.Podcast27908.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED       = "com.mivorio.dev245803.app705674.Podcast27908.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                = "com.mivorio.dev245803.app705674.Podcast27908.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS                   = "com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME                 = "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID              = "com.mivorio.dev245803.app705674.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so the playlist outlives this service instance: a successful load or expand stores
	 * it here, and ACTION_SAVE and getCurrentPlaylist read it.
	 */
	private static Playlist     currentPlaylist = null;
	
	/**
	 * These four fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile     file     = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean     cancelled = false;
	private volatile PlaylistStatus   status   = PlaylistStatus.UNKNOWN;
	
	public Podcast27908_PlaylistManager ()
	{
		super (TAG);
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job already
	 * running instead of waiting behind it; the cancel intent still goes to super and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override 
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
			if (ACTION_CANCEL.equals (action))
			{
				cancelled = true;
				if (file != null)
				{
					file.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
				}
				if (expander != null)
				{
					expander.cancel ();
				}
				// Stopping the service leads to onDestroy, which also flags any file or expander
				// still pending or running.
				stopSelf ();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	public void onDestroy ()
	{
		// Abort any file work unless a save is in progress.
		if (status != PlaylistStatus.SAVING && (file != null))
		{
			if (file.isRunning() || file.isPending())
			{
				file.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
			}
		}
		
		// Cancel the expander if it's still around.
		if ((expander != null) &&
		    (expander.isRunning() || expander.isPending()))
		{
			expander.cancel ();
		}
		
		super.onDestroy ();
	}
	
	/**
	 * Returns the status last stored by setStatus, or UNKNOWN when nothing has been stored; the
	 * stored string must be a PlaylistStatus constant name, because valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus (ContextWrapper cw)
	{
		PlaylistStatus running = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences (
				PREF_FILE_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains (STATUS_KEY))
		{
			running = PlaylistStatus.valueOf (prefs.getString (STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return running;
	}
	
	/**
	 * These checks read the persisted status rather than the instance field, so any component's
	 * context can ask while the service works.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper cw)
	{
		PlaylistStatus status = readStatus (cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding (ContextWrapper cw)
	{
		PlaylistStatus status = readStatus (cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper cw)
	{
		PlaylistStatus status = readStatus (cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only when the file opens and is fresh; every other path returns null and
	 * leaves the reason in the status. With maxAge 86400000, a file stamped two hours ago has age
	 * 7200000 and is read, one stamped two days ago is STALE, and a timestamp ahead of the clock
	 * gives a negative age and is also STALE. A maxAge of zero or less skips the age check.
	 */
	private Playlist
	loadFromFile (String fileName, long maxAge)
	{
		Playlist playlist = null;
		
		file = new Playlist.PlaylistFile();
		if (file != null)
		{
			try
			{
				final long currentTime = System.currentTimeMillis();
				file.open (this, fileName);
				// When the file reports it was cancelled, neither branch sets a status here;
				// onHandleIntent detects the cancel and records CANCELLED_LOADING.
				if (! file.isCancelled() && ! file.isFailed())
				{
					final long fileAge = currentTime - file.timestamp;
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge))
					{
						// File is fresh.
						playlist = file.readPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
					}
					else
					{
						// File is stale.
						setStatus (PlaylistStatus.STALE);
					}
				}
				else if (file.isFailed())
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e2)
			{
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; in the other order this catch would be unreachable and would not
				// compile.
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the file name; a
	 * null playlist, a null or empty name, or an IOException sets ERROR_SAVING and sends the error
	 * broadcast instead.
	 */
	private void
	savePlaylist (Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && ! "".equals (fileName))
		{
			setStatus (PlaylistStatus.SAVING);
			file = new Playlist.PlaylistFile (playlist);
			if (file != null)
			{
				try
				{
					file.save (this, fileName);
					// SAVED is stored before the broadcast, so a receiver that calls readStatus
					// sees the final value.
					setStatus (PlaylistStatus.SAVED);
					
					// Broadcast that the save has completed.
					Intent broadcast = new Intent ();
					broadcast.setAction (BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra (EXTRA_FILENAME, fileName);
					sendBroadcast (broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus (PlaylistStatus.ERROR_SAVING);
					broadcastError (fileName, null);
				}
			}
		}
		else
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (fileName, null);
		}
	}
	
	/**
	 * Updates the in-memory status and persists it with commit, which blocks the worker thread
	 * until the value is written.
	 */
	private void
	setStatus (PlaylistStatus statusValue)
	{
		this.status = statusValue;
		
		SharedPreferences prefs = getSharedPreferences (
				PREF_FILE_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, statusValue.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so callers set the specific error status first;
	 * the file name and playlist id extras are added only when non-null.
	 */
	private void
	broadcastError (String fileName, String playlistId)
	{
		Intent broadcast = new Intent ();
		broadcast.setAction (BROADCAST_ERROR);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		broadcast.putExtra (EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcast.putExtra (EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast (broadcast);
	}
	
	
	/**
	 * Runs each queued intent on the single worker thread, one after another, dispatching on its
	 * action; a null intent or an unknown action does nothing.
	 */
	@Override
	protected void 
	onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
			
			if (ACTION_LOAD.equals (action))
			{
				// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus (PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra (EXTRA_FILENAME);
				// Default maximum age is one day.
				final long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (fileName != null && ! "".equals (fileName))
				{
					Playlist playlist = loadFromFile (fileName, maxAge);
					
					// The cancel check comes before the result check, so a playlist read before
					// the cancel arrived is still discarded.
					if (cancelled ||
					    (file != null && file.isCancelled()) ||
					    (expander != null && expander.isCancelled()))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent ();
							broadcast.setAction (BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a failed load
							// keeps the previous one.
							currentPlaylist = playlist;
							broadcast.putExtra (EXTRA_FILENAME, fileName);
							sendBroadcast (broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent ();
						broadcast.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, as set by
						// loadFromFile, such as STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra (EXTRA_STATUS, status.name());
						broadcast.putExtra (EXTRA_FILENAME, fileName);
						sendBroadcast (broadcast);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				// Expansion starts from the shared playlist, so a playlist must already be loaded;
				// without one the action fails with ERROR_EXPANDING and no id.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null)
				{
					final String playlistId = basePlaylist.id;
					
					// Get the resource ids used in populating items in the playlist.
					final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra (EXTRA_FILENAME);
					// An empty file name turns saving off, but a missing one does not;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals (fileName)) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null; 
					
					if (cancelled)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, basePlaylist.id);
					}
					else if (basePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander is stored in the field before it runs, so a cancel from
							// onStartCommand or onDestroy can reach it.
							expander = new Playlist.PlaylistExpander (basePlaylist.id, basePlaylist.title);
							if (expander != null)
							{
								// getStringArray needs a valid array id, and an absent extra
								// leaves 0, which is not one, so the caller must pass all four
								// ids.
								final String[] files = resources.getStringArray (filesResId);
								final String[] titles = resources.getStringArray (titlesResId);
								final String[] descriptions = resources.getStringArray (descriptionsResId);
								final String[] trackTypes = resources.getStringArray (trackTypesResId);
								
								// The constructor takes only the id and title, so the remaining
								// header fields are copied from the base playlist here.
								expander.imageUrl = basePlaylist.imageUrl;
								expander.description = basePlaylist.description;
								expander.link = basePlaylist.link;
								expander.author = basePlaylist.author;
								
								playlist = expander.expand (files, titles, descriptions, trackTypes).getPlaylist ();
							}
						}
					}
					
					// Cancellation is checked twice: the flag before expansion starts, and the
					// expander's own state afterwards, because a cancel that arrives mid-expansion
					// goes through expander.cancel.
					if (cancelled)
					{
						// The cancel was reported above.
					}
					else if (expander != null && expander.isCancelled ())
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus (PlaylistStatus.EXPANDED);
					
						if (playlist != null)
						{
							Intent broadcast = new Intent ();
							broadcast.setAction (BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the shared one before saving, and the
							// save writes this same object.
							currentPlaylist = playlist;
							broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast (broadcast);
						}
						
						// The save comes after the EXPANDED broadcast, so receivers hear of the
						// expansion before the save result.
						if (saveAfterExpanding)
						{
							savePlaylist (playlist, fileName);
						}
					}
					else
					{
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if (ACTION_SAVE.equals (action))
			{
				// Saves whatever shared playlist is current; if there is none, savePlaylist
				// reports ERROR_SAVING.
				setStatus (PlaylistStatus.SAVING);
				savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals (action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
