/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and records progress as a PlaylistStatus. The status is
 * kept in a field and also in shared preferences, so the static is-helpers can read it from any
 * context without the service instance. A static current playlist links the actions: a successful
 * load or expand installs it, and expand and save read it. Cancel requests skip the queue in
 * onStartCommand and reach the in-flight file or expander through the volatile references that the
 * worker sets.
 */
package com.mivorio.dev245803.app705674;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27911_PlaylistManager extends IntentService {
        
    /**
     * Name of the preference file where setStatus stores the last status and readStatus reads it
     * back.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager";
    private static final String PLAYLIST_PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager.broadcast.ERROR";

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
     * The worker thread sets these for each new operation, and the main thread reads them in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFile thePlaylistFile;
    private volatile Playlist.PlaylistExpander thePlaylistExpander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Only a cancel request sets this, and nothing clears it, so every later load or expand intent
     * handled by this instance also ends in its cancelled branch.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared by every instance and thread of the service; a successful load or expand writes it,
     * and expand and save read it.
     */
    private static Playlist theCurrentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return theCurrentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        theCurrentPlaylist = newCurrentPlaylist;
    }
    
    /**
     * Returns UNKNOWN until setStatus has stored a value; statuses are stored by enum name, so
     * valueOf turns the string back into the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
        if(prefs != null) {
            // If this is the first time, use the unknown status.
            if(prefs.contains(PLAYLIST_PREFS_STATUS_KEY)) {
                // Try to read the status from preferences, turning it back into an enum.
                newStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return newStatus;
    }
    
    /**
     * Like the other is-helpers, this reads the preference copy written by setStatus rather than
     * the field, so any component with a ContextWrapper can call it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast27911_PlaylistManager() {
        super("Podcast27911_PlaylistManager");
    }
    

        
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts while onHandleIntent
     * is still busy with an earlier intent; the cancel intent is still passed to super, queued,
     * and ignored when onHandleIntent reaches it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // If asked to cancel, stop enclosed components and self. 
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            
            cancelled = true;
            
            // Either reference may still be null if no operation has started.
            if(thePlaylistFile != null) {
                thePlaylistFile.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
            }
            
            if(thePlaylistExpander != null) {
                thePlaylistExpander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which also cancels any expander still
            // running or pending.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

      if(intent != null) {
          final String action = intent.getAction();
          
          // Expands the current playlist with four parallel string arrays whose resource ids come
          // as extras; getStringArray is called on each, so the caller must supply all four ids
          // rather than rely on the default 0.
          if (ACTION_EXPAND.equals(action)) {
              setStatus(PlaylistStatus.EXPANDING);
              
              final Playlist playlist = Podcast27911_PlaylistManager.getCurrentPlaylist();
              
              if(playlist != null) {
                  Playlist expandedPlaylist = null;
                  final String extraPlaylistId = playlist.id;      
                  final int extraFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  final int extraTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  final int extraDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  final int extraTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  final String extraFileName = intent.getStringExtra(EXTRA_FILENAME); 
                  // Saving afterwards needs the boolean extra and a file name that is not empty; a
                  // null name still passes this test, and savePlaylist then rejects it with
                  // ERROR_SAVING.
                  final boolean extraSaveAfterExpanding = !"".equals(extraFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                  
                  // A cancel that arrived before this point skips expansion, and the error carries
                  // the playlist id so receivers know which playlist was affected.
                  if(cancelled) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, extraPlaylistId);
                  }
                  else {
                      if(playlist != null) {
                          final Resources resources = this.getResources();
                          if(resources != null) {
                              // Create an expander from the playlist's properties and expand it with the resource arrays.
                              thePlaylistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                              if(thePlaylistExpander != null) {
                                  final String[] extraFiles = resources.getStringArray(extraFilesResId);
                                  final String[] extraTitles = resources.getStringArray(extraTitlesResId);
                                  final String[] extraDescs = resources.getStringArray(extraDescsResId);
                                  final String[] extraTrackTypes = resources.getStringArray(extraTrackTypesResId);
                                  
                                  // The playlist's metadata is copied onto the expander; only the
                                  // track arrays are passed to expand.
                                  final Playlist.PlaylistExpander expander = thePlaylistExpander;
                                  expander.description = playlist.description;
                                  expander.link = playlist.link;
                                  expander.imageUrl = playlist.imageUrl;
                                  expander.author = playlist.author;
                                  
                                  expandedPlaylist = expander.expand(extraFiles,extraTitles,extraDescs,extraTrackTypes).getPlaylist();
                              }
                          }
                      }
                  }
                  
                  if (cancelled) {
                      // The cancel was reported above.
                  } else if(thePlaylistExpander != null && thePlaylistExpander.isCancelled()) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, extraPlaylistId);
                  }
                  else {
                      if(expandedPlaylist != null) {
                          setStatus(PlaylistStatus.EXPANDED);
                          
                          if(expandedPlaylist != null) {
                              final Intent broadcastIntent = new Intent();
                              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                              // The current playlist is replaced before the broadcast is sent, so
                              // receivers that call getCurrentPlaylist see the expanded playlist.
                              Podcast27911_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                              sendBroadcast(broadcastIntent);
                          }
                          
                          // The save runs after the EXPANDED broadcast, so receivers get
                          // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                          if(extraSaveAfterExpanding) {
                              savePlaylist(expandedPlaylist, extraFileName);
                          }
                      }
                      else {
                          setStatus(PlaylistStatus.ERROR_EXPANDING);
                          broadcastError(null, extraPlaylistId);
                      }
                  }
              }
              else {
                  // With no current playlist there is nothing to expand, so the error carries
                  // neither a file name nor an id.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
              }
          }
          else if(ACTION_SAVE.equals(action)) {
              setStatus(PlaylistStatus.SAVING);
              
              // Saves whatever playlist is current; a null playlist or a missing name ends in
              // ERROR_SAVING inside savePlaylist.
              savePlaylist(Podcast27911_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
          }
          else if(ACTION_LOAD.equals(action)) {
              setStatus(PlaylistStatus.LOADING);
              
              final String extraFileName = intent.getStringExtra(EXTRA_FILENAME);
              // The default maximum age is 86400000 ms, one day; a value of zero or less turns off
              // the age check in loadPlaylist.
              final long extraMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

              // A null or empty name fails at once with ERROR_LOADING; the error broadcast
              // includes the name only when it is not null.
              if(extraFileName != null && !"".equals(extraFileName)) {
                  final Playlist loadedPlaylist = loadPlaylist(extraFileName, extraMaxAge);
                  
                  // Any of three cancel signals (the service flag, the file or the expander) turns
                  // the result into CANCELLED_LOADING, even if a playlist was read.
                  if(!cancelled && !((thePlaylistFile != null) && thePlaylistFile.isCancelled()) && !((thePlaylistExpander != null) && thePlaylistExpander.isCancelled())) {
                      if(loadedPlaylist != null) {
                          if(loadedPlaylist != null) {
                              final Intent broadcastIntent = new Intent();
                              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                              Podcast27911_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                              broadcastIntent.putExtra(EXTRA_FILENAME, extraFileName);
                              sendBroadcast(broadcastIntent);
                          }
                      }
                      else {
                          // No playlist came back, so the status loadPlaylist left behind (STALE,
                          // NOT_FOUND, ERROR_LOADING, or FRESH if readPlaylist returned null)
                          // tells receivers why.
                          final Intent broadcastIntent = new Intent();
                          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                          broadcastIntent.putExtra(EXTRA_FILENAME, extraFileName);
                          sendBroadcast(broadcastIntent);
                      }
                  }
                  else {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      broadcastError(extraFileName, null);
                  }
              }
              else {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(extraFileName, null);
              }
          }
          else if(ACTION_CANCEL.equals(action)) {
              // This action is handled in onStartCommand.
          }
      }
    }

    /**
     * Opens the file and compares its timestamp with the time taken just before opening; the file
     * is read only if it is within the age limit. Example: with a limit of 86400000 and a
     * timestamp 90000000 ms before now, age is 90000000, so the status is STALE and null is
     * returned without reading. A timestamp later than now gives a negative age, which also counts
     * as stale unless the limit is off. Returns null unless readPlaylist runs.
     */
    private Playlist loadPlaylist(final String extraFileName, final long extraMaxAge) {
        Playlist loadedPlaylist = null;
        // Stored in the field before open, so a cancel can reach the file while it is opening or
        // reading.
        thePlaylistFile = new Playlist.PlaylistFile();
        if(thePlaylistFile != null) {
            try {
                final long now = System.currentTimeMillis();
                
                thePlaylistFile.open(this, extraFileName);
                if(!thePlaylistFile.isCancelled() && !thePlaylistFile.isFailed()) {
                    final long age = now - thePlaylistFile.timestamp;
                    
                    if(extraMaxAge <= 0 || (age >= 0 && age <= extraMaxAge)) {
                        loadedPlaylist = thePlaylistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else {
                    setStatus(thePlaylistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /**
     * Ends in SAVED plus a PLAYLIST_SAVED broadcast with the file name, or in ERROR_SAVING; a null
     * playlist or a null or empty name skips the file and goes straight to the error.
     */
    private void savePlaylist(final Playlist thisPlaylist, final String thisFileName) {
        boolean saved = (thisPlaylist != null && thisFileName != null && !"".equals(thisFileName));
        
        if(saved) {
            // Set again here because the expand path calls this without going through the SAVE
            // branch.
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces any PlaylistFile left from a load, so onDestroy checks the object that is
            // doing the save.
            thePlaylistFile = new Playlist.PlaylistFile(thisPlaylist);
            if(thePlaylistFile != null) {
                try {
                    thePlaylistFile.save(this, thisFileName);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, thisFileName);
                    sendBroadcast(broadcastIntent);
                }
                catch (final IOException ioe) {
                    ioe.printStackTrace();
                    // Clearing the flag sends an IOException to the same error report as bad
                    // arguments.
                    saved = false;
                }
            }
        }

        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(thisFileName, null);
        }
    }
    
    /**
     * Keeps the field and the preference copy in step, and commit writes synchronously, so a
     * readStatus right after this sees the new value. Callers set the status before broadcastError
     * because it sends the field's value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        
        // Save the status for later retrieval.
        final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
        if(prefs != null) {
            final SharedPreferences.Editor prefsEd = prefs.edit();
            if(prefsEd != null) {
                // Use the name of the status enum.
                prefsEd.putString(PLAYLIST_PREFS_STATUS_KEY, newStatus.name());
                prefsEd.commit();
            }
        }
    }
    
    /**
     * Sends the current status name plus whichever of file name and playlist id is not null; load
     * and save errors pass the name, and expand errors pass the id.
     */
    private void broadcastError(final String extraFileName, final String extraPlaylistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Use the name of the status enum.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(extraFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, extraFileName);
        }
        if(extraPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * Stops work that is still running when the service is destroyed; a PlaylistFile is left alone
     * while the status is SAVING so a save is not aborted, while a running or pending expander is
     * cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        // Abort any ongoing actions.
        if(status != PlaylistStatus.SAVING && (thePlaylistFile != null) && (thePlaylistFile.isRunning() || thePlaylistFile.isPending())) {
            thePlaylistFile.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
        }
        if((thePlaylistExpander != null) && (thePlaylistExpander.isRunning() || thePlaylistExpander.isPending())) {
            thePlaylistExpander.cancel();
        }
        
        super.onDestroy();
    }
}
