package com.mivorio.dev245803.app705674;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for the player buttons and as the adapter's episode selection and
 * context-menu listener, so every row tap, long press and control button is routed through this
 * one activity.
 */
public class Podcast27906 extends MivorioActivity
	implements View.OnClickListener, PodcastListAdapter.EpisodeSelectionListener,
	PodcastListAdapter.EpisodeContextMenuListener {

    /**
     * Sentinel -1 for themeColor and the two pending permission fields; onActivityResult resumes a
     * permission chain only when both permission fields differ from it.
     */
    protected static final int UNINITIALIZED = -1;
    
    /**
     * Context menu group ids: onContextItemSelected switches on the group while the menu item id
     * carries the playlist position. The ringtone, notification and alarm values are also passed
     * as permission request codes, so onRequestPermissionsResult can tell which sound type the
     * grant belongs to.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_MORE_INFO = 6;
    
    /**
     * Group ids for the cache and playback entries added in onEpisodeContextMenu; they sit in the
     * same switch as the groups above, so every id in both sets has to stay distinct.
     */
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_STREAM = 14;
    private static final int GROUP_ID_PLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_DELETE = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult uses it to continue to the storage permission step.
     */
    private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;
    
    /**
     * Managed dialog ids for showDialog. Showing DIALOG_LOADING_TRACK_INFO starts a metadata
     * loader in onPrepareDialog, and the loader's result then opens DIALOG_TRACK_INFO through
     * showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    
    /**
     * Interval of progressUpdater in seconds; it is multiplied by 1000L at the postDelayed call,
     * giving a 1000 ms delay.
     */
    private static final int PROGRESS_UPDATE_DELAY_SECS = 1;
    
    /**
     * File name the playlist manager loads, saves and expands into for this screen.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Podcast27906_playlist.json";
    /**
     * Cache file given to loadCache; the LOADED broadcast is compared with this name so only the
     * load of this file triggers a cache refresh here.
     */
    private static final String SAVED_CACHE_FILENAME = "Podcast27906_cache.dat";
    
    /**
     * Gates the download and download-and-play entries of the context menu; while false, uncached
     * remote items are offered only stream, cancel, playback, rewind and share entries.
     */
    private static boolean cacheEnabled = false;
	/**
	 * Shared static helper that isParentReachable asks whether a parent activity can be reached
	 * for Up navigation.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    // Activity data
    
    int themeColor = UNINITIALIZED;
    /**
     * Sound type group and playlist row of the ringtone, notification or alarm request in
     * progress. The permission callbacks only receive a request code, so the row is kept here;
     * both fields return to UNINITIALIZED once the request is granted, refused or abandoned.
     */
    private int permissionRequestType = UNINITIALIZED;
    private int permissionItemId = UNINITIALIZED;
    /**
     * Playlist shown in the list. It is replaced by the PlaylistManager broadcasts, and by the
     * service's own instance when onServiceConnected finds the service holding the same list,
     * after which the adapter, this screen and the service share one object.
     */
    private Playlist playlist;
    /**
     * Overwritten in onStart from the default play mode preference.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    private CacheSource itemSource;
    
    private int primaryColor = 0xdfffffff;
    
    private int accentColor = 0xdfffffff;

    /**
     * Bound and binding flags for the two services. The binding flag is set before bindService so
     * repeated onStart calls do not bind again before onServiceConnected arrives; onStop clears
     * both flags after unbinding.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates one context menu entry or the share toolbar item; while a flag is false its
     * entry is not added or the toolbar item is removed from the menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareOptionEnabled = false;
    /**
     * Flipped by blinkTimer on every run to alternate the elapsed time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    
    /**
     * Handler created with the activity on the main thread; task callbacks post dialog changes
     * through it so they run on that thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Last toolbar colour reported by onToolbarSwatchReady; a reported -1 leaves the previous
     * value.
     */
    private int toolbarColorY;
    /**
     * Display rotation recorded at the end of onCreate; stays -1 if no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Refresh action item, kept only when the menu includes the refresh action. When
     * showRefreshing runs before the menu exists, progressStarted records the request so
     * onCreateOptionsMenu can start the indicator later.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStarted;
    /**
     * True when the track resources must be expanded by the playlist manager; decides between
     * loading or expanding through the manager and building the playlist directly, and whether
     * onStop and onRestart touch the saved file.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * When true, the first track is played as soon as both the playlist and the audio service are
     * ready; checked in refreshAdapter and onServiceConnected, and cleared after it fires.
     * onCreate resets it to false.
     */
    private boolean actionPending;
    
    // Controls and receivers
    private AudioService audioService;
    /**
     * Cache service instance taken from the binder in cacheConnection; null until the first
     * connection, and the adapter reads cache state through it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receivers are created and registered in onStart only while their field is null, and
     * unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Updated both by POSITION_CHANGED broadcasts and by progressUpdater; onStop sets it to null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily from R.id.time_current the first time a position update needs it.
     */
    private TextView currentTimeView;
    /**
     * Cached track title view used by setStatusText; nulled in onStop and after starting playback
     * so the next status update looks it up again.
     */
    private TextView trackTitleView;
    /**
     * Latest CacheRefreshTask; a new task replaces it on each audio service connection, cache
     * service connection and cache LOADED broadcast, and onStop cancels the current one.
     */
    private CacheRefreshTask cacheTask;
    
    // Controls
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track information popup dialog

	private View trackInfoView;
	/**
	 * Last status message shown in the track title view; saved in onSaveInstanceState and shown
	 * again in onCreate.
	 */
	private String statusText;
	/**
	 * Saved scroll offset of the description in the track info dialog; onPrepareDialog scrolls
	 * back to it, and showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * Text sections of the track info dialog, filled by showTrackInfo, read by onPrepareDialog,
	 * and written to the instance state so a recreated activity can redraw the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. Set before showing the loading dialog, cleared when a
	 * result arrives or the load is cancelled, and saved so a recreated activity can restart the
	 * fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata loader; cancelled when the loading dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * URI of the last stream whose metadata fetch was cancelled; isNewHtml compares against it so
	 * onPrepareDialog skips fetching that stream again and shows empty metadata instead. Declared
	 * volatile so a write made on one thread is seen on the others.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open; its button and cancel listeners clear it, and it
	 * is saved so onCreate can decide to restore the dialog.
	 */
	boolean showingTrackInfo;

    // Track information popup dialog support methods
    
	/** Runnable which closes the loading dialog when there is no track to get
	 *  information for.
	 */
	static class MissingTrackRunnable implements Runnable {

		/**
		 * Weak reference so a posted runnable does not keep a finished activity in memory; run
		 * does nothing once the activity has been collected.
		 */
		private WeakReference<Podcast27906> activityRef;

		/** Constructor
		 * 
		 * @param activity The parent activity.
		 */
		MissingTrackRunnable(Podcast27906 activity) {

			super();
			this.activityRef = new WeakReference<Podcast27906>(activity);
		}

		@Override
		public void run() {
			
			// Null once the activity has been garbage collected, in which case neither the dialog
			// change nor the toast happens.
			Podcast27906 activity = activityRef.get();
			if (activity != null) {
				// removeDialog discards the managed dialog, so the next showDialog of this id
				// builds a fresh loading dialog through onCreateDialog.
				activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
				Toast.makeText(activity, R.string.error_failed_to_get_track_information, Toast.LENGTH_LONG).show();
			}
		}
	}

	/** Object for creating and running a Runnable for reporting an IOException
	 *  caught while attempting to get the metadata of a local asset file.
	 */
	static class AssetErrorRunnable implements Runnable {

		/**
		 * The activity is held weakly; the item is held strongly so the fallback dialog can still
		 * show its title and description.
		 */
		private WeakReference<Podcast27906> activityRef;
		private AudioItem item;

		/** Constructor
		 * 
		 * @param activity The parent activity.
		 * @param item The AudioItem for the current track.
		 */
		AssetErrorRunnable(Podcast27906 activity, AudioItem item) {

			super();
			this.activityRef = new WeakReference<Podcast27906>(activity);
			this.item = item;
		}

		@Override
		public void run() {
			
			Podcast27906 activity = activityRef.get();
			if (activity != null) {
				activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
				// Passing null metadata makes showTrackInfo fall back to the item's own title and
				// description, so the user still sees the info dialog after the asset failed to
				// open.
				activity.showTrackInfo(item, null);
			}
		}
	}

	/** Object that is called when a MetadataFetchTask finishes running
	 */
	private static class MetadataResultListener implements TrackInfoLoader.TrackInfoResults {

		/**
		 * Receives the outcome of a live-stream metadata fetch; the item is kept so both the
		 * result and the cancellation path can show its title and description.
		 */
		private WeakReference<Podcast27906> activityRef;
		private AudioItem item;

		/** Constructor
		 * 
		 * @param activity The context to use for resources and display,
		 * @param item The AudioItem for the current track.
		 */
		MetadataResultListener(Podcast27906 activity, AudioItem item) {
	
			this.activityRef = new WeakReference<Podcast27906>(activity);
			this.item = item;
		}
		
		@Override
		public void onResult(TrackInfo result) {

			Podcast27906 activity = this.activityRef.get();
			if (activity != null) {
				// Hands the parsed stream metadata to showTrackInfo, which posts the dialog change
				// to the main-thread handler.
				activity.showTrackInfo(this.item, result);
			}
		}

		@Override
		public void onTaskCancelled() {

			Podcast27906 activity = this.activityRef.get();
			if (activity != null) {
				// On cancellation the dialog is still shown with the item's own text, the loading
				// dialog is removed, and the stream URI is recorded in lastBadHtml so reopening
				// the loader for the same stream skips the fetch.
				activity.showTrackInfo(this.item, null);
				activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
				activity.lastBadHtml = item.uri;
			}
		}
	}

	/** Object that is called when an AssetInfoTask or RemoteInfoTask finishes running
	 */
	private static class TrackInfoListener implements TrackInfoLoader.TrackInfoResults {

		/**
		 * Receives results of asset and remote loaders; unlike MetadataResultListener it overrides
		 * only onResult.
		 */
		private WeakReference<Podcast27906> activityRef;
		private AudioItem item;

		/** Constructor
		 * 
		 * @param activity The parent MivorioActivity.
		 * @param item The AudioItem for the current track.
		 */
		TrackInfoListener(Podcast27906 activity, AudioItem item) {
	
			this.activityRef = new WeakReference<Podcast27906>(activity);
			this.item = item;
		}
		
		@Override
		public void onResult(TrackInfo result) {

			Podcast27906 activity = this.activityRef.get();
			if (activity != null) {
				// The result can be null or empty; showTrackInfo handles both by using only the
				// item's own fields.
				activity.showTrackInfo(this.item, result);
			}
		}
	}
    
    /** Cancellable background task which is used to update the state of cached items
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Runs off the main thread over the playlist items, stops early once cancelled, and
		 * returns whether any cache record changed so onPostExecute rebinds the list at most once
		 * per run.
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// Storage readability and writability are read once per run, so every item in this
				// pass is judged against the same storage state.
				boolean storageReadable = StorageUtils.isReadable();
				boolean storageWritable = StorageUtils.isWritable();
				AudioItem currentItem;
				if (audioService != null) {
					// When the service holds another playlist, currentItem is AudioItem.empty();
					// isCurrentItem is only acted on together with isPlaylistLoaded, so no item of
					// this list is treated as playing in that case.
					boolean isPlaylistLoaded = playlist.isSame(audioService.getPlaylist());
					
					if (isPlaylistLoaded) {
						currentItem = audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}

					int size = playlist.size();
					// The cancellation check is part of the loop condition, so a task cancelled in
					// onStop stops between items rather than finishing the list.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							// See if we need to remove a cached record that points to a deleted file
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A record marked downloaded whose file is missing, or whose
								// storage cannot be read, is set back to not downloaded so the row
								// stops presenting a file that cannot be opened.
								if (cacheItem.downloaded && !(storageReadable && cachedFileExists(uri))) {
									audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
	
								// See if we need to download a new item
								if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								}
								
								// See if we need to change the cached state of an item
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A record still marked playing or streaming is reset to
									// STOPPED when the service is on another playlist or another
									// track, for example after playback moved on to the next
									// episode.
									if (!isPlaylistLoaded || !isCurrentItem) {
										audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// If this is the current item and its state has changed, set the cached state
							if (isPlaylistLoaded && isCurrentItem) {
								if (audioService.isPlaying()) {
							        boolean isStreaming = audioService.isStreaming();
									
							        if (isStreaming) {
								        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								        changed = true;
									}
									else {
								        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								        changed = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							
							// See if we need to remove a cached record that points to a missing file
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageReadable && cachedFileExists(uri))) {
										audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
			
		}

		@Override
		protected void onPostExecute(Boolean changed) {

			// Results of a cancelled task are discarded, and the adapter is rebound only when some
			// record changed and the list still exists.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }

    /** Receiver and handler for broadcasts sent by the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the cache broadcasts and unregistered in onStop, so it only
         * runs while the activity is started; each branch updates the list, starts playback or
         * shows a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
			// Any cache status change redraws every row, since the adapter reads download state
			// from the cache service when it binds a row.
			if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled the same way:
                // the URI is looked up in this playlist, and the AUTOPLAY extra decides whether
                // playback starts.
                String urlString = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                	int index = -1;
                    if (playlist != null) {
                    	index = playlist.indexOfUri(urlString);
                    }
                    // index stays -1 when no playlist is loaded or the URI belongs to another
                    // list; nothing is played then, even with AUTOPLAY set.
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                        	// The service gets this playlist before the PLAY intent so TRACK_INDEX
                        	// refers to a row of this list.
                        	audioService.setPlaylist(playlist);
                			audioService.playerType = 2;
                			audioService.setUseCache(true);
                        }
                		// PLAY is sent as a service command whether or not audioService is bound;
                		// startAudioService then binds unless a bind is already done or in
                		// progress.
                		Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, Podcast27906.this, AudioService.class);
                		audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", index);
                		audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                        startService(audioIntent);
                        startAudioService();
                    }
                }
            }
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {
				// The deletion toast appears only for URIs that belong to this playlist, so
				// deletions made for other screens stay silent.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					playlist != null && playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast27906.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
				// Only the load of this screen's cache file triggers a refresh; by then the cache
				// records are in memory, so CacheRefreshTask can reconcile them with disk and the
				// adapter can redraw every row.
				if (filename != null && filename.equals(SAVED_CACHE_FILENAME)) {
					cacheTask = new CacheRefreshTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
            else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors are shown as a long toast; a missing or empty message shows
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
    				Toast.makeText(Podcast27906.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /** Receiver and handler for broadcasts sent by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Every branch runs only while the service plays this playlist, so playback of another
            // list does not move this screen's seek bar, time or status text.
            String action = intent.getAction();
        	if (isPlayingThisPlaylist()) {
        		if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
        			intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
        			intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
        			// A state change redraws every row so each row's play and pause display
        			// follows the service.
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
        		}
        		else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
        			if (seekBar != null) { 
        				// The extra defaults to 0 when absent; the value drives the seek bar and
        				// is formatted as milliseconds by TimeFormatter.formatMillis.
        				int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
        				seekBar.setProgress(seekPosition);
        				// The time view is looked up on first use and kept in the field; onStop
        				// does not clear it.
        				if (currentTimeView == null) {
        					currentTimeView = (TextView) Podcast27906.this.findViewById(R.id.time_current);
        				}
        				if (currentTimeView != null) {	
        					currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
        				}
        			}
        		}
        		else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
        		else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action)) {
        		}
        		else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {
        			// Playback errors go to the status text in the track title view, which is also
        			// saved and restored with the instance state.
        			String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
        			if (message != null) {
        				setStatusText(message);
        			}
        		}
        	}
    	}
    }
    
    /** Receiver for broadcasts sent by the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Receiver and handler for broadcasts sent by the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Loaded and expanded lists are adopted the same way; the expanded case differs by not
            // saving the file and by stopping the refresh indicator.
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before the playlist field is replaced: the service keeps following this
            	// screen only if it had no playlist or held this same list.
            	boolean usingCurrentPlaylist = audioService != null &&
            								   (audioService.getPlaylist() == null ||
            								   audioService.getPlaylist().isSame(playlist));
        		// Repeat mode is reset to OFF on every load, while the play order is carried over
        		// from the previous playlist, the service, or SEQUENTIAL through getPlayOrder.
        		Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
            	Playlist.PlaybackOrder previousPlaybackOrder = getPlayOrder();
        		// The manager hands over its result through a static current playlist; a null
        		// result leaves the shown playlist unchanged.
        		Playlist songList = Podcast27906_PlaylistManager.getCurrentPlaylist();
        		if (songList != null) {
	            	playlist = songList;
		            playlist.repeatMode = previousRepeatMode;
		            playlist.playbackOrder = previousPlaybackOrder;
		            // Gives the new list to the service while keeping the service's current track
		            // selected in it, and copies the service's player state into the list.
		            syncPlaylistWithService(playlist);

		        	refreshAdapter();
		        	// Writes the adopted list back through the manager under
		        	// SAVED_PLAYLIST_FILENAME.
		        	savePlaylistToFile();
		        	
		        	if (usingCurrentPlaylist) {
		        		// When the service was following this screen, it gets the new instance so
		        		// its track indexes refer to the rows now shown.
		        		audioService.setPlaylist(playlist);
	        			audioService.playerType = 2;
		        	}
		        	// Rebuilds the options menu so the go-to-current-track item reflects the new
		        	// list.
		        	supportInvalidateOptionsMenu();
        		}
            }
            else if ("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the list is rebuilt from the resources
				// by expanding it, which also shows the refresh indicator.
				expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same adoption as for a loaded list, but no save is requested here because
            	// expandPlaylist already asked the manager to save after expanding.
            	boolean usingCurrentPlaylist = audioService != null &&
			   								   (audioService.getPlaylist() == null ||
			   								   audioService.getPlaylist().isSame(playlist));
        		Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
            	Playlist.PlaybackOrder previousPlaybackOrder = getPlayOrder();
        		Playlist songList = Podcast27906_PlaylistManager.getCurrentPlaylist();
        		if (songList != null) {
	            	playlist = songList;
		            playlist.repeatMode = previousRepeatMode;
		            playlist.playbackOrder = previousPlaybackOrder;
		            syncPlaylistWithService(playlist);

		        	refreshAdapter();

		        	if (usingCurrentPlaylist) {
		        		audioService.setPlaylist(playlist);
	        			audioService.playerType = 2;
		        	}
		        	supportInvalidateOptionsMenu();
        		}
        		// Stops the refresh indicator started by expandPlaylist, whether or not a playlist
        		// was returned.
        		hideRefreshing();
            }
            else if ("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.ERROR".equals(action)) {
    			// The status travels as an enum constant name; valueOf throws
    			// IllegalArgumentException for a name that is not a PlaylistStatus constant.
    			String statusString = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS");
    			PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
    			if (status != null) {
    				switch (status) {
        			// Only an expansion failure is handled, by stopping the refresh indicator;
        			// other error statuses are ignored here.
        			case ERROR_EXPANDING:
        				hideRefreshing();
        				break;
        				
        			default:
        			}
    			}
            }
        }
    }
    
	/** View.OnClickListener implementation
	 * 
	 * @param v The view clicked.
	 */
	@Override
	public void onClick(View v) {

		// Routes the player buttons by view id; play, pause and stop need a bound service, while
		// previous and next work on the local playlist when the service is elsewhere.
		if (v != null) {
			int id = v.getId();
			// The service gets this playlist before PLAY, and TRACK_INDEX is the playlist's
			// current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast27906.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause and stop are sent as service commands to whatever the service is
					// playing, without checking which playlist that is.
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast27906.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast27906.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this list the service moves to the previous track;
				// otherwise only the playlist's own current index moves back and the list is
				// redrawn to show the new selection.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast27906.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
				        playlist.previous();
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				// Same split as for previous: the service skips while playing this list, otherwise
				// the playlist advances with MANUAL mode and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, Podcast27906.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
				        playlist.next(Playlist.AdvanceMode.MANUAL);
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL becomes
				// SEQUENTIAL, and the toast confirms the new state.
				if (getPlayOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SHUFFLE;
		            setPlayOrder(playOrder, getString(R.string.audio_shuffle_is_on));
				}
				else {
					Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
	            	setPlayOrder(playOrder, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; 
				switch (repeatMode) {
				case OFF:
					// Set RepeatMode value which will cause the current track to repeat
		            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		            break;
					
		        case ONE_TRACK:
		            // Set RepeatMode value to repeat the entire playlist
		            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
		        case ALL_TRACKS:
					// Disable repeat mode
		            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
		        default:
				}
			}
		}
	}
	
	/** Called when an item in a context menu is selected.
	 * 
	 *  @param item The item clicked.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The menu item id holds the playlist row set in onEpisodeContextMenu and the group id
		// picks the action; a row of -1 or an unknown group is passed to the superclass.
		boolean handled = false;
		int pos = item.getItemId();
		if (pos != -1) {
			int groupId = item.getGroupId();
			Intent intent = null;
			switch (groupId) {
			// Setting a sound needs write-settings access first. If already granted the storage
			// permission step follows at once, otherwise the user is offered the system settings
			// screen and onActivityResult continues the chain. The entry counts as handled even
			// when the feature flag is off.
			case GROUP_ID_RINGTONE: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(GROUP_ID_RINGTONE, pos);
					}
					else {
						requestWriteSettingsPermission(GROUP_ID_RINGTONE, pos);
					}
				}
				handled = true;
				break;
			}
			
			case GROUP_ID_NOTIFICATION: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(GROUP_ID_NOTIFICATION, pos);
					}
					else {
						requestWriteSettingsPermission(GROUP_ID_NOTIFICATION, pos);
					}
				}
				handled = true;
				break;
			}
			
			case GROUP_ID_ALARM: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(GROUP_ID_ALARM, pos);
					}
					else {
						requestWriteSettingsPermission(GROUP_ID_ALARM, pos);
					}
				}
				handled = true;
				break;
			}
			
			// Shares the item's label as plain text through a chooser-less ACTION_SEND; an empty
			// label is replaced by a listening_to line with the app name, and missing items or
			// playlists only show a toast.
			case GROUP_ID_SHARE: {
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(pos);
						if (item2 != null) {
							String textToSend = getTrackLabel(item2);
							if (textToSend.length() == 0) {
		            			String appName = ActivityIdResolver.getName(Podcast27906.this, themeColor);
								textToSend = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, textToSend);
						}
						else {
	    			        Toast.makeText(Podcast27906.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();	        				        			
						}
					}
					else {
				        Toast.makeText(Podcast27906.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			}
			
			// Only remote items that are not live streams can be cached. With the cache service
			// bound the download starts directly; otherwise a DOWNLOAD intent starts the service
			// with the same URI, and the AUTOPLAY flag later makes AudioCacheServiceReceiver play
			// the file once it is downloaded.
			case GROUP_ID_DOWNLOAD_AND_PLAY: {
				boolean playAfterCache = true;
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null && item2.isRemote() && !item2.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri, false, playAfterCache);
						}
						else {
				    		intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", item2.uri);
		    				intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", playAfterCache);
		    				startService(intent);
						}
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;
			}
			
			// Same path as download-and-play with AUTOPLAY false, so the finished download does
			// not start playback.
			case GROUP_ID_DOWNLOAD: {
				boolean playAfterCache = false;
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null && item2.isRemote() && !item2.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri, false, playAfterCache);
						}
						else {
				    		intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", item2.uri);
		    				intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", playAfterCache);
		    				startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
			
			// Cancelling needs the bound cache service; without it the entry is consumed and
			// nothing happens.
			case GROUP_ID_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				handled = true;
				break;
			}
			
			case GROUP_ID_STREAM: {
				// Streaming and playing both go through playTrack, which also sends any saved
				// cache position as the seek target.
				playTrack(pos);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			case GROUP_ID_PLAY: {
				playTrack(pos);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			case GROUP_ID_PAUSE: {
				// Pause and stop apply only when the service is on this playlist and this row is
				// its current track; for any other row the entry is consumed without effect.
				if (audioService != null && playlist != null &&
					playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			
			case GROUP_ID_STOP: {
				if (audioService != null && playlist != null &&
					playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			
			// For the service's current track the player seeks to 0 and the saved cache position
			// is cleared as well; for any other row only the saved position is cleared, so
			// playTrack sends 0 as SEEK_TO next time. Both paths need a bound audio service, and
			// the list is redrawn only when something was reset.
			case GROUP_ID_REWIND: {
				if (audioService != null && playlist != null) {
					boolean isRewindable = false; 
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);

						// Also reset the position stored in the cache, if any
						if (audioCacheService != null) {
							audioCacheService.setSavedPosition(playlist.getTrackUri(pos), 0);
						}
						isRewindable = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setSavedPosition(playlist.getTrackUri(pos), 0);
						isRewindable = true;
					}
					if (isRewindable) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
			
			// Deletes the cached file directly when the cache service is bound, otherwise through
			// a DELETE intent; the resulting DELETED broadcast shows the toast.
			case GROUP_ID_DELETE: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item2.uri);
						}
						else {
				    		intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", item2.uri);
		    				startService(intent);
						}
					}
				}
				handled = true;
				break;
			}

			// Stores the item as pendingTrack and opens the loading dialog; onPrepareDialog then
			// chooses the metadata loader for that item.
			case GROUP_ID_MORE_INFO: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null) {
						item2.trackType.isLiveStream();
						pendingTrack = item2;
						showDialog(DIALOG_LOADING_TRACK_INFO);
					}
				}
				handled = true;
				break;
			}
			
			default:
				break;
			}
		}
		return handled ? true : super.onContextItemSelected(item);
	}
	
	/** Returns the activity title used for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		
		// Used as the analytics title and also set as the toolbar title in onCreate.
		return getString(R.string.Podcast27906_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		
		return "Podcast";
	}
	
	/** Do not draw a custom window color for this activity.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		
		return false;
	}
	
	
	/** Provides the class names of the parent activities, used for Up navigation.
	 *  
	 *  @return An array of parent class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		
		// Parent activity class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/** Returns whether the activity is a detail activity.
	 *  
	 *  @return true if the activity is a detail activity, or false if not.
	 */
	@Override
	protected boolean isDetailActivity() {
		
		return false;
	}

	/** Checks whether a parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		
		return activityHelper.isReachable(this, "material");
	}
	
	/** @return true, this activity uses the toolbar.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		
		return true;
	}
	
    // Lifecycle events
    
    /** @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// Returning from the write-settings screen: if access is now granted and a request is
    	// still pending, the storage permission step continues for the same sound type and row; if
    	// not, the pending request is forgotten.
    	switch (requestCode) {
    	case REQUEST_CODE_CHANGE_SETTINGS:
	    	if (canWriteSettings()) {
	    		if (permissionRequestType != UNINITIALIZED && permissionItemId != UNINITIALIZED) {
	    			requestStoragePermission(permissionRequestType, permissionItemId);
	    		}
	    	}
	    	else {
	    		permissionRequestType = UNINITIALIZED;
				permissionItemId = UNINITIALIZED;
	    	}
    		break;
    	}
    	
    	// The superclass is called for every request code, including the one handled above.
    	super.onActivityResult(requestCode, resultCode, data);
	}

    /** @see android.app.Activity#onBackPressed()
     */
    @Override
	public void onBackPressed() {

    	super.onBackPressed();
    }
    
    /** @see com.mivorio.dev245803.app705674.MivorioActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        // Set up the interface
        setToolbarTitle(R.string.Podcast27906_activity_title);
        // Set the layout manager of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so adapter updates skip
        // remeasuring the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Keeps a theme id already set on the field; otherwise it is resolved from
        // ActivityIdResolver, and the value later names the app in share texts.
        if (themeColor == UNINITIALIZED) {
        	themeColor = ActivityIdResolver.getId(this);
        }
        
        // True when the info dialog was open or a metadata fetch was pending at recreation; the
        // playlist load then gets a maximum age of 0.
        boolean restoreTrackInfoDialog = false;
        if (savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        // Keys must match those written in onSaveInstanceState exactly, spelling included, or
	        // the values come back null or false.
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        restoreTrackInfoDialog = showingTrackInfo || pendingTrack != null;
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	        // The saved status text is shown again immediately, before any service broadcast
	        // arrives.
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	        	setStatusText(statusText);
	        }

	        // Restores whether the refresh indicator was requested before the menu existed, so
	        // onCreateOptionsMenu can start it again.
	        progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // A new activity never starts with a pending auto-play action.
        actionPending = false;
        // If the manager is already loading or expanding, no new request is made; the result
        // arrives through PlaylistManagerReceiver once onStart has registered it.
        if (!Podcast27906_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27906_track_types, R.array.Podcast27906_track_files);
        	if (playlistExpandable) {
            	needRefreshAction = true;
				// The maximum age is 0 ms when restoring the track info dialog and 86400000 ms,
				// i.e. 24 hours, otherwise; the manager decides how the age is applied.
				loadPlaylist(restoreTrackInfoDialog ? 0L : 86400000L);
        	}
        	else {
				// A non-expandable list is built synchronously from the resource arrays, so the
				// adapter is filled before either service binds.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast27906/podcast_playlist_705674_245803_27906";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast27906_track_files,
											R.array.Podcast27906_track_titles,
											R.array.Podcast27906_track_descriptions,
											R.array.Podcast27906_track_types);
				loaded.addMode = Playlist.AddMode.MANUAL;
				loaded.playbackOrder = getPlayOrder();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.activityClassName = "com.mivorio.dev245803.app705674.Podcast27906_Episode";
				playlist = loaded.build();
            	refreshAdapter();
        	}
        }
        else {
			// On recreation the restored flags are kept; on a fresh start while the manager is
			// busy they are computed again from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27906_track_types, R.array.Podcast27906_track_files);
            	needRefreshAction = playlistExpandable;
			}
        	// Only an expansion shows the refresh indicator here; a load in progress does not.
        	if (Podcast27906_PlaylistManager.isExpanding(this)) {
            	showRefreshing();
        	}
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Store the current screen orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case lastRotation keeps -1.
        if (display != null) {
        	lastRotation = display.getRotation();
        }
    }
    
    /** Called to create a dialog to be shown when the user performs some action.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

    	// Managed dialogs are created once per id until removeDialog; each creation of
    	// DIALOG_TRACK_INFO inflates a new info view and replaces trackInfoView, which
    	// onPrepareDialog and onSaveInstanceState read.
    	Dialog dialog = null;
    	switch (id) {
    	case DIALOG_TRACK_INFO:
            // Set up track information popup
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.c.a(this)
            .a()
            .a(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Both closing paths clear showingTrackInfo so the dialog is not reopened
                    	// after a later recreation.
                    	showingTrackInfo = false;
                    }
                })
                .a(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                    	showingTrackInfo = false;
                    }
                })
                .b();
            break;
            
    	case DIALOG_LOADING_TRACK_INFO:
    		// Indeterminate progress dialog; cancelling it cancels the running loader and drops
    		// pendingTrack so the fetch is not restarted after recreation.
    		ProgressDialog progress = new ProgressDialog(this);
    		dialog = progress;
    		progress.setMessage(getString(R.string.getting_track_info));
    		progress.setIndeterminate(true);
    		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				// Only acts while a task exists; once a result has arrived showTrackInfo has
    				// already cleared the task and removes the dialog itself.
    				if (trackInfoTask != null) {
    	        		trackInfoTask.cancel(true);
    	        		trackInfoTask = null;
    	        		pendingTrack = null;
    	        		removeDialog(DIALOG_LOADING_TRACK_INFO);
    				}
    	        }
    		});
    		break;
    		
        default:
        	dialog = super.onCreateDialog(id);
            break;
	    }
	    return dialog;
    }
    
    /** Called to populate the app's options menu with items specific to this activity.
     *  
     *  @param menu The menu to populate.
     *  @return true if the menu should be used, or false if the menu should not be used.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
        // With the share option on, the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareOptionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
        }
        else {
			menu.removeItem(R.id.share);
        }

        // The refresh action is kept only when needed; if showRefreshing ran before the menu
        // existed, progressStarted makes the indicator start now that the item exists.
        if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressStarted) {
    			showRefreshing();
    		}
    	}
    	else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}

	    return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /** Called to perform final cleanup before an activity's instance is destroyed.
     * 
     */
    @Override
    protected void onDestroy() {

		super.onDestroy();
		
        // Cancels a running metadata loader and clears pendingTrack and the service reference once
        // the activity is destroyed.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrack = null;
        
    	audioService = null;
    }
    
    /** Called when a menu item is selected.
     *  @param item The selected item.
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
		// Open the preferences activity
		case R.id.preferences:
	        startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		
		// Share the current track or activity with other apps
		case R.id.share:
			// Share text: with a now-playing track, listening_to with its title unless the title
			// is empty or equals the no_track string, then the current item's URI after a space;
			// otherwise the label of this playlist's current item; if both give nothing, a
			// listening_to line with the app name.
			String textToSend = "";
			if (audioService != null && audioService.hasNowPlaying()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					textToSend = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (textToSend.length() > 0) {
						textToSend += " ";
					}
					textToSend += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				textToSend = getTrackLabel(playlist.getCurrentItem());
			}
			if (textToSend.length() == 0) {
    			String appName = ActivityIdResolver.getName(Podcast27906.this, themeColor);
				textToSend = getString(R.string.listening_to, appName);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, textToSend);
			startActivity(intent);
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				// Stop is sent to the service whatever playlist it is playing; without a bound
				// service the item is still consumed.
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
	        break;
			
		case R.id.refresh:
			// The scroll position and player state are saved before expansion replaces the list,
			// so refreshAdapter can scroll back to the same row afterwards.
			savePlaybackPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.shuffle_mode_on: {
			Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SHUFFLE;
			break;
		}
			
		case R.id.shuffle_mode_off: {
			Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            break;
		}
			
		// Menu-driven repeat changes pass null text, so no toast is shown; without a playlist the
		// item falls through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
            break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
            break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
            break;
			
		// Opens the episode screen for the service's current track in this list, passing the
		// playlist through the manager's static field; FLAG_ACTIVITY_CLEAR_TOP brings an existing
		// episode screen back instead of stacking another. Without such a track a toast explains
		// it.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
		        boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist()); 
	        	intent = null;
	        	int currentTrackIndex = playlist.getCurrentIndex();
				if (isPlayingThisPlaylist && currentTrackIndex != -1) {
					intent = new Intent(this, Podcast27906_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);
					Podcast27906_PlaylistManager.setCurrentPlaylist(playlist);
	            	startActivity(intent);
		        }
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
    	}
		return handled ? true : super.onOptionsItemSelected(item);
	}
	
	/** Called as part of the activity lifecycle when an activity is going into the
	 *  background, but has not (yet) been killed. The counterpart to onResume().
	 */
	  @Override
    protected void onPause() {

    	super.onPause();
    	// The list position and player state are written on every pause, so they persist even if
    	// the process is later killed.
    	savePlaybackPosition();
    	retainingInstance = false;
    }

    /** Called to initialize dialogs before they are shown.
     *  @param id The dialog id as passed to showDialog().
     *  @param dialog The dialog to initialize.
     */
	  @Override
	  protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Refills the info view from the trackInfo fields on each show; each optional section
			// (artist, album, year, stream status, description) is hidden with GONE when its text
			// is null or empty, and shown with VISIBLE otherwise.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
		            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		            if (titleText != null) {
		            	// An empty or missing title shows the track_has_no_title string instead of
		            	// a blank heading.
		            	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		            		titleText.setText(trackInfoTitle);
		            	}
		            	else {
		            		titleText.setText(getString(R.string.track_has_no_title));
		            	}
		            }
		            
		            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		            View artistLine = trackInfoView.findViewById(R.id.artist_line);
		            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		            	if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
		            	if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
		            	if (artistText != null) {
		            		artistText.setText(trackInfoArtist);
		            		artistText.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (artistHeading != null) artistHeading.setVisibility(View.GONE);
		            	if (artistLine != null) artistLine.setVisibility(View.GONE);
		            	if (artistText != null) artistText.setVisibility(View.GONE);
		            }
		            
		            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		            View albumLine = trackInfoView.findViewById(R.id.album_line);
		            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		            	if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
		            	if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
		            	if (albumText != null) {
		            		albumText.setText(trackInfoAlbum);
		            		albumText.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (albumHeading != null) albumHeading.setVisibility(View.GONE);
		            	if (albumLine != null) albumLine.setVisibility(View.GONE);
		            	if (albumText != null) albumText.setVisibility(View.GONE);
		            }
		            
		            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		            View yearLine = trackInfoView.findViewById(R.id.year_line);
		            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		            if (trackInfoYear != null && trackInfoYear.length() > 0) {
		            	if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
		            	if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
		            	if (yearText != null) {
		            		yearText.setText(trackInfoYear);
		            		yearText.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (yearHeading != null) yearHeading.setVisibility(View.GONE);
		            	if (yearLine != null) yearLine.setVisibility(View.GONE);
		            	if (yearText != null) yearText.setVisibility(View.GONE);
		            }
		            
		            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		            	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
		            	if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
		            	if (shoutcastText != null) {
		            		shoutcastText.setText(trackInfoShoutcast);
		            		shoutcastText.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
		            	if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
		            	if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
		            }
		            
		            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
		            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		            	if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
		            	if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
		            	if (descriptionText != null) {
		            		descriptionText.setText(trackInfoDescription);
		            		descriptionText.setVisibility(View.VISIBLE);
				            // The saved offset is applied in a posted runnable so it runs after
				            // the new text has been laid out; scrolling at once would be limited
				            // by the old content height.
				            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				            if (scrollView != null) {
					            scrollView.post(new Runnable() {
					                public void run() {
					                	scrollView.scrollTo(0, trackInfoScrollY);
					                }
					            });
				            }
		            	}
		            }
		            else {
		            	if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
		            	if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
		            	if (descriptionText != null) descriptionText.setVisibility(View.GONE);
		            }
				}
			}
			break;
			
		case DIALOG_LOADING_TRACK_INFO:
			// Chooses a loader by item kind: live streams use MetadataFetchTask unless the URI is
			// lastBadHtml, assets are read through the app's AssetManager, and every other item
			// goes to RemoteInfoTask.
			final AudioItem newItem = pendingTrack;
			if (newItem != null) {
				if(newItem.trackType.isLiveStream()) {
	                // A stream whose last fetch was cancelled gets empty metadata immediately
	                // instead of another fetch.
	                if (isNewHtml(newItem.uri)) {
						pendingTrack = newItem;
	                	MetadataFetchTask task = new MetadataFetchTask(new MetadataResultListener(this, newItem));
	                	trackInfoTask = task;
	                	task.execute(new String[]{newItem.uri});
	                }
	                else {
	                	showTrackInfo(newItem, TrackInfo.empty());
	                }
				}
				else {
					pendingTrack = newItem;
					TrackInfoListener listener = new TrackInfoListener(this, newItem);
					if (newItem.isAsset()) {
	                	AssetInfoTask task = new AssetInfoTask(listener);
	                	trackInfoTask = task;
		        		try {
		        			String path = newItem.uri;
		        			String folder = playlist != null ? playlist.folder : null;
		        			// Asset paths are taken relative to the playlist folder when it is set
		        			// and not empty; for example, folder "audio" and uri "ep1.mp3" open
		        			// "audio/ep1.mp3".
		        			if (folder != null && !"".equals(folder)) {
		        				path = folder + "/" + path;
		        			}
		        			// openFd throws IOException when the asset cannot be opened, which
		        			// leads to the fallback below.
		        			task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
		        		}
		        		catch (IOException e) {
		        			// The loader is dropped and the fallback is posted, so the loading
		        			// dialog is removed and the info dialog shows the item's own text
		        			// after onPrepareDialog has returned.
		        			e.printStackTrace();
		        			trackInfoTask = null;
		        			pendingTrack = null;
	                        if (handler != null) {
			        			handler.post(new AssetErrorRunnable(this, newItem));
		                    }
		        		}
					}
					else {
		                // Create and execute a RemoteInfoTask object to process the file or stream
	        			RemoteInfoTask task = new RemoteInfoTask(listener);
	                	trackInfoTask = task;
	                	task.execute(new String[]{newItem.uri});
					}
				}
			}
            else if (handler != null) {
    			// Without a pending track the loading dialog is removed and an error toast shown;
    			// both are posted instead of being done while the dialog is still being prepared.
    			handler.post(new MissingTrackRunnable(this));
            }
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Go to current track is visible only while the service holds this playlist and the list
		// has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
		        boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist()); 
				int currentTrackIndex = playlist.getCurrentIndex();
        		item.setVisible(isPlayingThisPlaylist && currentTrackIndex != -1);
			}
			else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		
	    // Request codes are the sound group ids passed by requestStoragePermission, and
	    // permissionItemId still holds the row; the pending request is cleared afterwards whatever
	    // the outcome.
	    switch (requestCode) {
	    case GROUP_ID_RINGTONE: {
	        // An empty result array counts as a refusal, as does any result other than
	        // PERMISSION_GRANTED.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setMediaAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    }
	    case GROUP_ID_NOTIFICATION: {
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setMediaAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    }
	    case GROUP_ID_ALARM: {
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setMediaAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    }
	    default: {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	    }
	    
	    permissionRequestType = UNINITIALIZED;
	    permissionItemId = UNINITIALIZED;
	}
	
	/** Called as part of the activity lifecycle when an activity is coming back to
	 *  the foreground.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();
		// Coming back to an expandable list: a list that was last expanded is expanded again, and
		// a saved one is reloaded with the same 86400000 ms age limit as in onCreate; other
		// statuses do nothing.
		if (playlistExpandable) {
            AdHelper.refresh();
			PlaylistStatus status = Podcast27906_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	/** This method is called after onStart() when the activity is being re-initialized
	 *  from a previously saved state, given here in savedInstanceState. 
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
	}

    /** Called as part of the activity lifecycle when an activity is about to go
     *  into the foreground. The counterpart to onPause().
     */
    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

    	// Marks that the activity is being recreated with a retained instance; onPause clears the
    	// flag again.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	/** Stores the activity's transient state, including the state of the track
	 *  information dialog.
	 *  
	 *  @param outState A Bundle for storing the transient UI state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// Save the current state of the track information dialog, if any
        if (pendingTrack != null) {
        	outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
		        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}
	
	/** Called when the activity is becoming visible to the user, after onCreate().
	 */
    @Override
    protected void onStart() {

        super.onStart();

        // Bind to the audio playback services
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding the audio service leads to onServiceConnected, which syncs the playlist with the
        // service and starts a CacheRefreshTask.
        startAudioService();
        
        // The cache service is bound with the START action; cacheConnection then loads the cache
        // file and attaches the cache to the adapter.
        if (!audioCacheBound && !audioCacheBinding) {
        	audioCacheBinding = true;
        	Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, 
        			Podcast27906.this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, so repeated start and stop cycles do not register a receiver twice.
        if (audioCacheReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
	    	filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
	    	filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
	    	filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED");
	    	filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT); 
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null) {
	        	registerReceiver(audioCacheReceiver, filter);
	        }
        }

        if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT); 
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
        }
        
        // Listen for messages sent by the SetRingtoneService
        if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT); 
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        
        // Listen for messages sent by the PlaylistManager
        if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT); 
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, filter);
	        }
        }
    }
    
	/** Called as part of the activity lifecycle when an activity is hidden from
	 *  the user.
	 */
	@Override
	protected void onStop() {
		
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Podcast27906_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		// Cancelling stops the background loop between items, and onPostExecute ignores the result
		// of a cancelled task.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        if (serviceBound) {
        	unbindService(serviceConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        // The adapter drops its cache reference before the cache service is unbound, so rows drawn
        // while stopped do not read from it.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.setCache((CacheSource) null);
        }
        if (audioCacheBound) {
        	unbindService(cacheConnection);
        	audioCacheBound = false;
        	audioCacheBinding = false;
        }
        if (audioCacheReceiver != null) {
        	unregisterReceiver(audioCacheReceiver);
        	audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        // View references are cleared so they are looked up again after the next start; any
        // pending refresh indicator is stopped as well.
        trackTitleView = null;
		seekBar = null;
		hideRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleBackgroundColor) {
		
		// A reported colour of -1 is ignored and the previous value kept.
		if (color != -1) {
			toolbarColorY = color;
		}
	}

	// Helper methods
	
	/** Intentionally does nothing.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView() {
    	
        // Supplies the layout for the base activity; onCreate then finds R.id.recycler in it.
        setContentView(R.layout.audio_main);
    }

	@Override
	public void onEpisodeSelected(int episodeNum) {

		// Negative positions are ignored. The row index travels in TRACK_INDEX and the playlist
		// through the manager's static current playlist, and the episode screen is launched
		// through AdHelper.runAfterAd with an ActivityLaunchAction.
		if (episodeNum >= 0) {
			Intent intent = new Intent(Podcast27906.this,
								 	   Podcast27906_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", episodeNum);
			Podcast27906_PlaylistManager.setCurrentPlaylist(playlist);
		    AdHelper.runAfterAd(this, new ActivityLaunchAction(this, intent));
		}
	}

	@Override
	public void onEpisodeContextMenu(ContextMenu menu, int position) {

		// Every entry uses the row position as its item id, which onContextItemSelected reads
		// back; invalid positions or a missing playlist produce an empty menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without a bound cache service only the share entry can be added.
			if (audioCacheService != null) {
				// Remote, non-file items not yet cached get the download and stream entries;
				// local, file or already cached items get the playback entries in the else branch.
				if (item != null && item.isRemote() && !item.isFile() && !audioCacheService.isCached(item.uri)) {
					if (cacheEnabled) {
						String urlString = item.uri;
						CacheItem.CacheState state;
						// Download is offered only when the record is not queued, downloading,
						// downloaded or playing; download-and-play is also hidden while the item
						// is streaming.
						boolean canDownload = audioCacheService != null &&
											  (state = audioCacheService.getState(urlString)) != CacheItem.CacheState.QUEUED &&
							  				  state != CacheItem.CacheState.DOWNLOADING &&
											  state != CacheItem.CacheState.DOWNLOADED &&
											  state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancel appears only while the record is downloading.
					boolean isDownloading = audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading) {
						menu.add(GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					String streamUri = item.uri;
					CacheItem.CacheState streamState;
					// Stream is offered unless the record is streaming, downloading, downloaded or
					// playing.
					boolean canStream = audioCacheService != null &&
										(streamState = audioCacheService.getState(streamUri)) != CacheItem.CacheState.STREAMING &&
										streamState != CacheItem.CacheState.DOWNLOADING &&
										streamState != CacheItem.CacheState.DOWNLOADED &&
										streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(GROUP_ID_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

			        // Unlike isPlayingThisPlaylist(), this also requires that the row is the
			        // service's current index.
			        boolean isPlayingThisPlaylist = audioService != null &&
			        								playlist.isSame(audioService.getPlaylist()) &&
			        								playlist.isCurrentIndex(position);
					if (isPlayingThisPlaylist && audioService.isPlaying()) {
    					menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
    					menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
    					// Rewind is shown only when the player has moved past position 0.
    					if (audioService != null && audioService.getPosition() > 0) {
	    					menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
		    			}
					}
					else if (audioCacheService.getSavedPosition(item.uri) > 0){
    					menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
			        boolean isPlayingThisPlaylist = audioService != null &&
			        								playlist.isSame(audioService.getPlaylist()) &&
			        								playlist.isCurrentIndex(position);
			        // Here the playlist's own playerState decides the entries; for example, a
			        // current row whose state is Paused gets Play and Stop but not Pause, and a
			        // row that is not current always gets Play.
			        AudioService.PlayerState playerState = playlist.playerState;
			        if (!isPlayingThisPlaylist || playerState != AudioService.PlayerState.Playing) {
			        	menu.add(GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
			        }
					if (isPlayingThisPlaylist) {
						if (playerState == AudioService.PlayerState.Playing ||
							playerState == AudioService.PlayerState.Preparing) {
	    					menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlayerState.Stopped) {
	    					menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						}
    					if (audioService != null && audioService.getPosition() > 0) {
	    					menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
		    			}
					}
					else if (audioCacheService.getSavedPosition(item.uri) > 0){
    					menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items whose file is in the cache.
					if (item != null && audioCacheService.isCached(item.uri)) {
    					menu.add(GROUP_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareMenuEnabled) {
				menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Shows the text in the track title view, looking the view up on first use; the text is stored
	 * even when the view is missing, so it can still be saved and restored.
	 */
	private void setStatusText(final String text) {
		
		final TextView trackTitleView;
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		trackTitleView = this.trackTitleView;
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		
		// Lower-cases the type name and appends the suffix, giving "podcast_event".
		return "Podcast".toLowerCase() + "_" + "event";
	}

	private void expandPlaylist() {
		
		// Seeds the manager with a playlist built from an expander with no tracks added, carrying
		// this list's id, play order, OFF repeat mode and episode activity, then asks it to expand
		// from the resource arrays and save to SAVED_PLAYLIST_FILENAME afterwards; the result
		// returns as PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Podcast27906_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast27906/podcast_playlist_705674_245803_27906";
		expander.addMode = Playlist.AddMode.MANUAL;
		expander.playbackOrder = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.mivorio.dev245803.app705674.Podcast27906_Episode";
		Podcast27906_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27906_track_files);
        intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27906_track_titles);
        intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27906_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27906_track_types);
        intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The indicator runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides
        // it.
        showRefreshing();
        
	}

	private void loadPlaylist(long maxAgeMillisecs) {
		
		// Asks the manager to load the saved file; it answers with PLAYLIST_LOADED, or with
		// PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.action.LOAD", 
				null, this, Podcast27906_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
	}

	private void playTrack(int index) {

		// The row becomes the playlist's current index even when playback cannot start.
		if (playlist != null) {
			playlist.setCurrentIndex(index);	
		}
		AudioItem item = null;
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		// Playback starts only when the adapter has an item at this row and the service is bound;
		// the service gets this playlist first so TRACK_INDEX refers to it.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast27906.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int cachedFilePosition = audioCacheService.getSavedPosition(item.uri);
				// A saved position of 0 or more is sent as SEEK_TO, so a track rewound to 0 starts
				// from the beginning; a negative value sends no seek.
				if (cachedFilePosition >= 0) {
					intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", cachedFilePosition);
				}
			}
			startService(intent);
			// Makes the next status update look up the title view again.
			trackTitleView = null;
			// When the service is not bound yet, it is also bound with the same PLAY intent.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

    /** Registers for and requests the WRITE_EXTERNAL_STORAGE permission, if allowed
     *  by the user.
     *  
     *  @param requestType The requested item's sound type, one of GROUP_ID_RINGTONE,
     *  GROUP_ID_NOTIFICATION or GROUP_ID_ALARM.
     *  @param itemId A unique ID identifying the requested media file.
     */
    private void requestStoragePermission(final int requestType, final int itemId) {

	    // The pending request is recorded first, because the permission callback and the rationale
	    // dialog only know the request code.
	    permissionRequestType = requestType;
	    permissionItemId = itemId;
	    if (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	showChoiceDialog(getString(R.string.file_save_permission_request),
	        			new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			switch (which) {
	        			case DialogInterface.BUTTON_POSITIVE:
	        		        ActivityCompat.requestPermissions(Podcast27906.this,
	        		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	        		                permissionRequestType);
	        				break;
	        				
	        			case DialogInterface.BUTTON_NEGATIVE:
	        			default:
        				    permissionRequestType = UNINITIALIZED;
        			        permissionItemId = UNINITIALIZED;
	        				break;
	        			}
	        		}
	        	}, new DialogInterface.OnCancelListener() {
	    			public void onCancel(DialogInterface dialog) {
	    			    permissionRequestType = UNINITIALIZED;
	                    permissionItemId = UNINITIALIZED;
	    			}
	    		});
	        }
	        else {
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestType);
	        }
	    }
	    else {
	    	// Permission already granted: the sound is set at once for the matching
	    	// RingtoneManager type and the pending request is cleared.
	    	switch (requestType) {
	    	case GROUP_ID_RINGTONE:
            	setMediaAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
	    		break;
	
	    	case GROUP_ID_NOTIFICATION:
            	setMediaAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	
	    	case GROUP_ID_ALARM:
            	setMediaAsSound(itemId, RingtoneManager.TYPE_ALARM);
	    		break;
	    	}
		    permissionRequestType = UNINITIALIZED;
            permissionItemId = UNINITIALIZED;
	    }
    }

    /** Shows a dialog with a message, using the same listener for both buttons.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
    		DialogInterface.OnCancelListener cancelListener) {

    	new android.support.v7.app.c.a(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
    }

    private void savePlaybackPosition() {

		// Stores the first fully visible row, or 0 when no row is fully visible, plus the
		// playlist's player state name and current index, in this activity's private preferences;
		// refreshAdapter reads listIndex back.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {

		// True only when both the service and the playlist exist and the service's list is the
		// same list by isSame.
		return audioService != null && playlist != null &&
		       playlist.isSame(audioService.getPlaylist());
	}

	/** Returns whether the cached file for the given URI exists.
	 */
	private boolean cachedFileExists(String uri) {

		// A null or empty URI, or an unbound cache service, counts as a missing file.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
		       new File(audioCacheService.getFilePath(uri)).exists();
	}

	/** Hands the given playlist to the audio service, keeping the service's current
	 *  track selected when the service already plays a playlist with the same id.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {

		// Does nothing without a bound service or a new playlist; otherwise the new list ends up
		// in the service unless the early return below is taken.
		if (audioService != null && newPlaylist != null) {
    		Playlist audioServiceList = audioService.getPlaylist();
    		// A service with no playlist simply receives the new one.
    		if (audioServiceList != null) {
    			Playlist.sync();
        		// matches compares the service list with the playlist field; when that fails and
        		// the service list is not the same list as the new one, the service is playing
        		// something else and is left untouched.
        		if (!audioServiceList.matches((Object) playlist)) {
        			if (!audioServiceList.isSame(newPlaylist)) {
        				return;
        			}
        			// The service's index is trusted only while it still points at the item the
        			// service reports; otherwise the item is searched in the new list by equality,
        			// then by URI. For example, service index 3 whose item now sits at row 5 of
        			// the refreshed list yields 5.
        			int index = audioServiceList.getCurrentIndex();
        			if (index == -1 || !AudioItem.isSame(audioServiceList.getItem(index), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
        					if (index == -1) {
        						index = newPlaylist.indexOfUri(currentItem.uri);
        					}
    					}
						else {
							index = -1;
						}
					}
        			// An index that is not valid in the new list, such as -1, leaves the new
        			// list's current index unchanged.
        			if (newPlaylist.isValidIndex(index)) {
	        			newPlaylist.setCurrentIndex(index);
	        		}
        		}
    			// The player state is copied so the rows of the new list show the service's state.
    			newPlaylist.playerState = audioService.getPlayerState();
    		}
    		audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
    	}
	}

	void showTrackInfo(AudioItem item, TrackInfo result) {
		
    	// Clears the pending fetch at once, then posts the dialog change to the main-thread
    	// handler, since callers include task listeners and posted runnables.
    	pendingTrack = null;
    	trackInfoTask = null;
        if (handler != null) {
        	final AudioItem itemToShow = item;
            final TrackInfo parsedResult = result;
        	handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_LOADING_TRACK_INFO);

		        	// Only real stream metadata, neither null nor the shared empty instance, fills
		        	// the stream section; a non-empty song title is appended after a blank line,
		        	// for example the item title, an empty line, then the song title.
		        	if (parsedResult != null && parsedResult != TrackInfo.empty()) {
		        		String lineSeparator = System.getProperty("line.separator");
		        		if (parsedResult.getSongTitle().length() > 0) {
		                	trackInfoTitle = itemToShow.title + lineSeparator + lineSeparator +
		                		parsedResult.getSongTitle();
		        		}
		        		else {
		                	trackInfoTitle = itemToShow.title;
		        		}
		        		StringBuilder builder = new StringBuilder();

		        		// Stream section: online or offline from a non-zero streamStatus, then
		        		// current and unique listeners, peak listeners, maximum listeners and
		        		// bitrate, each on its own line.
		        		trackInfoShoutcast = builder.
		        		append(parsedResult.streamStatus != 0 ? getString(R.string.metadata_status_online) :
		        					   				 getString(R.string.metadata_status_offline)).
		        		append(lineSeparator).
		        		append(getString(R.string.metadata_current_listeners,
		        				parsedResult.currentListeners,
		        				parsedResult.uniqueListeners)).               
		        		append(lineSeparator).
		        		append(getString(R.string.metadata_peak_listeners,
		        				parsedResult.peakListeners)).
		        		append(lineSeparator).
		        		append(getString(R.string.metadata_max_listeners,
		        				parsedResult.maxListeners)).
		        		append(lineSeparator).
		        		append(getString(R.string.metadata_bitrate,
		        				parsedResult.bitrate)).
		        		toString();
		        	}
		        	else {
		            	trackInfoTitle = itemToShow.title;
		        		trackInfoShoutcast = "";
		        	}
		        	// Artist, album and year are blanked on both paths, so onPrepareDialog hides
		        	// those sections; the description always comes from the item.
		        	trackInfoArtist = "";
		        	trackInfoAlbum = "";
		        	trackInfoYear = "";
		        	trackInfoDescription = itemToShow.description;
		        	trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which fills the view from the fields
					// just set.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(itemToShow.uri);
				}
            });
        }
	}
	
	private String getTrackLabel(AudioItem item) {

		// Builds "title (album, artist, date) uri" with only the parts present, then wraps it in
		// listening_to; for example, title "Ep 1", artist "X", no album and a date give "Ep 1 (X,
		// formatted date) uri".
		String textToSend = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String albumTitle = item.album;
				String artist = item.artist;
				String releaseDateString = item.date;
				boolean haveAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveReleaseDate = releaseDateString != null && releaseDateString.length() > 0;
				if (haveAlbumTitle || haveArtist || haveReleaseDate) {
					String trackInfo = trackTitle + " (";
					if (haveAlbumTitle) {
						trackInfo += albumTitle;
						if (haveArtist) {
							trackInfo += ", " + artist;
						}
						if (haveReleaseDate) {
							// The date string is parsed by DateParser and formatted as an
							// abbreviated date in the device locale.
							trackInfo += ", " + DateUtils.formatDateTime(this,
					    			   DateParser.parse(releaseDateString).getTime(),
					    			   DateUtils.FORMAT_SHOW_DATE |
					    			   DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveArtist) {
						trackInfo += artist;
						if (haveReleaseDate) {
							trackInfo += ", " + DateUtils.formatDateTime(this,
					    			   DateParser.parse(releaseDateString).getTime(),
					    			   DateUtils.FORMAT_SHOW_DATE |
					    			   DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveReleaseDate) {
						trackInfo += DateUtils.formatDateTime(this,
				    			   DateParser.parse(releaseDateString).getTime(),
				    			   DateUtils.FORMAT_SHOW_DATE |
				    			   DateUtils.FORMAT_ABBREV_ALL);
					}
					trackTitle = trackInfo + ")";
				}
				
				// Track title and additional information, followed by the track's URI
				textToSend = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
			}
			else {
				// Without a title only the URI is used; with neither, listening_to is formatted
				// around an empty text.
				String urlString = item.uri;
				if (urlString != null && urlString.length() > 0) {
					textToSend = item.uri;
				}
			}
		}
        return getString(R.string.listening_to, textToSend);
	}
	
	private void refreshAdapter() {
		
		if (recyclerView != null) {
			// The adapter is created on first use with this activity as both listeners; later
			// calls swap in the new playlist and, when bound, the cache service.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PodcastListAdapter(this,
						this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast27906));
			}
			else {
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}
			
			// Scrolls back to the row saved by savePlaybackPosition, or to row 0 when none was
			// saved.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int savedPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedPosition);
				}
			}

	        // A pending action plays the first track when the service is stopped, or paused on
	        // another playlist; in any case the action is then consumed.
	        if (actionPending && playlist != null && audioService != null) {
		        boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
				if ((audioService.isStopped()) ||
					audioService.isPaused() && !isPlayingThisPlaylist) {
					playTrack(0);
				}
				actionPending = false;
	        }
		}
	}
	
    /** Sets the play order of the playlist and shows the given message.
     */
	private void setPlayOrder(Playlist.PlaybackOrder playOrder, String toastText) {

		// Without a playlist only the toast is shown and the order is not stored anywhere.
		if (playlist != null) {
			playlist.playbackOrder = playOrder;
		}
		// The single toast is reused, so repeated taps replace its text instead of queuing new
		// toasts.
		if (toast == null) {
			toast = Toast.makeText(Podcast27906.this, "", Toast.LENGTH_SHORT);
		}
		toast.setText(toastText);
		toast.show();
	}

    /** Returns the play order to use for the playlist.
     */
	private Playlist.PlaybackOrder getPlayOrder() {
		
		// Order comes from the playlist, then from the service, then SEQUENTIAL when neither is
		// available.
		Playlist.PlaybackOrder playOrder = null;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playbackOrder; 
			}
			else if (audioService != null) {
				playOrder = audioService.getPlaybackOrder();
			}
			else {
				playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}
	
	/** Request the WRITE_SETTINGS permission, and if allowed by the user, display the
	 *  OS system settings so the user can grant permission to this app.
	 *  
	 *  @param requestType The requested item's sound type, one of GROUP_ID_RINGTONE,
	 *  GROUP_ID_NOTIFICATION or GROUP_ID_ALARM.
	 *  @param itemId A unique ID identifying the requested media file.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int itemId) {
		
        // Records the request, then asks the user; a positive answer opens the system
        // write-settings screen for this package and onActivityResult continues, while any other
        // answer or a cancel clears the request.
        permissionRequestType = requestType;
        permissionItemId = itemId;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
        		new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    			case DialogInterface.BUTTON_POSITIVE:
    			    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    			    intent.setData(Uri.parse("package:com.mivorio.dev245803.app705674"));
    			    startActivityForResult(intent, REQUEST_CODE_CHANGE_SETTINGS);
    				break;
    				
    			case DialogInterface.BUTTON_NEGATIVE:
    			default:
    				permissionRequestType = UNINITIALIZED;
			        permissionItemId = UNINITIALIZED;
    				break;
    			}
        	}}, new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    			    permissionRequestType = UNINITIALIZED;
                    permissionItemId = UNINITIALIZED;
    			}
        	});
	}

	private void setRepeatMode(Playlist.RepeatMode repeatModeValue, String toastTextValue) {
		
		final String toastText = toastTextValue;
		final Playlist.RepeatMode repeatMode = repeatModeValue;

        // Set the repeat mode
        if (audioService != null) {
            // The mode is applied to the service and the playlist, so the player and the list
            // agree even when the service plays another list.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The repeat mode name is persisted under REPEAT_MODE in a named shared preferences file,
        // outside this activity's private preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app705674.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
	            // Save the new repeat mode
	            prefsEditor.putString("REPEAT_MODE", repeatMode.name());
	            prefsEditor.commit();	
            }
        }

        // A toast appears only for non-empty text; the options menu passes null and so changes the
        // mode silently.
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast27906.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }
	
	/** Checks whether this app may change system settings.
	 *  
	 *  @return True before Android M, otherwise whether the app has permission to
	 *  write to system settings.
	 */
	private boolean canWriteSettings() {
		
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 
	        Settings.System.canWrite(this) : true;
	}

    /** Binds to the audio service unless it is already bound or being bound.
     */
	private void startAudioService() {
		
		// serviceBinding stops repeated calls from binding again; onStop resets both flags after
		// unbinding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.START", 
					null, Podcast27906.this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void setMediaAsSound(int trackIndex, int requestType) {

		// Setting a sound requires mounted external storage; otherwise a toast names the sound
		// type that could not be set.
		boolean mediaServerReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mediaServerReady) {
			if (playlist != null) {
				// Rows outside the playlist give a null item and the could-not-get-item toast.
				AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null; 
				if (selectedItem != null) {
					if (selectedItem.trackType.isLiveStream()) {
						// Live streaming audio cannot be cached, refuse to set it as the sound
						Toast.makeText(Podcast27906.this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(requestType)), Toast.LENGTH_LONG).show();
					}
					else {
				        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
						// A missing TelephonyManager counts as a phone; a phone type of NONE
						// blocks only the ringtone type, so notification and alarm sounds can
						// still be set on devices without telephony.
						boolean onCellularNetwork = !(manager != null &&
													manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE); 
						if (onCellularNetwork || requestType != RingtoneManager.TYPE_RINGTONE) {
	        				// SetRingtoneService receives the item, the playlist folder and the
	        				// RingtoneManager type, and reports back through the broadcasts
	        				// SetRingtoneReceiver listens for.
	        				Intent intent = new Intent(this, SetRingtoneService.class);
	        				intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_ITEM", selectedItem);
	        				intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        				intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_TYPE", requestType);
	        				startService(intent);
						}
						else {
							Toast.makeText(Podcast27906.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
			        Toast.makeText(Podcast27906.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();				        			
				}
			}
			else {
		        Toast.makeText(Podcast27906.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				        
			}
		}
		else {
			// We are unable to change the ringtone, so show an error message.
			Toast.makeText(Podcast27906.this, getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(requestType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeName(int requestType) {

		// Only the three RingtoneManager types used in this screen have names; any other value
		// throws IllegalArgumentException.
		switch (requestType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
			
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
			
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + requestType);
	}

	private void showRefreshing() {

		// When the refresh item does not exist yet, progressStarted remembers the request so
		// onCreateOptionsMenu can start the indicator later.
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			progressStarted = false;
		}
		else {
			progressStarted = true;
		}
	}
	
	private void hideRefreshing() {

		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		// The remembered request is cleared in every case, so a later menu creation does not
		// restart the indicator.
		progressStarted = false;
	}
	
    /** Asks the PlaylistManager to save the current playlist to a file.
     */
	private void savePlaylistToFile() {

		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27906.PlaylistManager.action.SAVE",
				null, this, Podcast27906_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		// The manager reads the list from its static current playlist, so that is set before the
		// SAVE intent is sent.
		Podcast27906_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Bound to the AudioService, get its instance from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        	serviceBound = true;
            
            if (playlist != null && audioService != null) {
        		Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by this one; a service already
				// holding the same list wins, and this screen adopts the service's instance so
				// both share one current index; a different list is left alone.
				if (audioServicePlaylist == null ||
					audioServicePlaylist.size() == 0) {
					// Audio service playlist not initialized yet, set it to the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				else {
					if (playlist.isSame(audioServicePlaylist)) {
						// Audio service playlist is initialized, set it as the current playlist
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
            	
            	// Reconciles cache records now that the service's playing state is known.
            	cacheTask = new CacheRefreshTask();
            	if (cacheTask != null) {
            		cacheTask.execute();
            	}
            	// A pending action plays the first track as soon as the service is available, then
            	// is consumed.
            	if (actionPending) {
        			playTrack(0);
        			actionPending = false;
        		}
            }
			// Rebuilds the options menu so the go-to-current-track item can appear now that the
			// service is known.
			supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            serviceBound = false;
        }
    };
    
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Bound to the AudioCacheService, get its instance from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        	audioCacheBound = true;
            // Loading the cache file ends in a LOADED broadcast, which runs another refresh once
            // the records are in memory.
            audioCacheService.loadCache(SAVED_CACHE_FILENAME);
            if (audioService != null && playlist != null &&
            	playlist.isSame(audioService.getPlaylist())) {
    			// Caching is switched on for the player only when the service is playing this
    			// playlist.
    			audioService.setUseCache(true);
            }
        	PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
	        	// Rows can show download state from now on, since the adapter reads it through the
	        	// cache service.
	        	adapter.setCache(audioCacheService);	
			}
        	cacheTask = new CacheRefreshTask();
        	if (cacheTask != null) {
        		cacheTask.execute();
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        	// On an unexpected disconnect the adapter loses its cache reference so rows stop
        	// querying the lost service.
        	audioCacheBound = false;
        	itemSource = null;
        	PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setCache((CacheSource) null);
        	}
        }
    };
    
	private boolean isNewHtml(String url) {

		// True for any non-null URI other than lastBadHtml; a null URI counts as not new.
		return url != null && !url.equals(lastBadHtml);
	}

    // Controller components
    
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        
    	// Each run flips the time view's visibility, so the elapsed time blinks while the
    	// repeating task runs.
    	public void run() {
    		if (currentTimeView != null) {
    			if (blinkVisible) {
    				currentTimeView.setVisibility(View.VISIBLE);
    			}
    			else {
    				currentTimeView.setVisibility(View.INVISIBLE);
    			}
    			blinkVisible = !blinkVisible;
    		}
    	}
    });
	 
    private Runnable progressUpdater = new Runnable() {

		@Override
        public void run () {
    	
    		// Moves the seek bar to the service position and updates the time label; when
    		// getPosition returns -1 the label shows "0:00" and the bar receives -1, which a
    		// ProgressBar clamps to its minimum.
    		if (audioService != null) {
	    		if (seekBar != null) {
	    	        int playbackPosition = audioService.getPosition();
					if (playbackPosition != -1) {
						seekBar.setProgress(playbackPosition);
				        if (currentTimeView == null) {
				        	currentTimeView = (TextView) Podcast27906.this.findViewById(R.id.time_current);
				        }
				        if (currentTimeView != null) {	
	    	        		currentTimeView.setText(TimeFormatter.formatMillis(playbackPosition));
				        }
					}
	    	        else {
						seekBar.setProgress(playbackPosition);
				        if (currentTimeView == null) {
				        	currentTimeView = (TextView) Podcast27906.this.findViewById(R.id.time_current);
				        }
				        if (currentTimeView != null) {	
				        	currentTimeView.setText("0:00");
				        }
	    	        }

	                // Reinstall the handler
	                if (audioService.isPlaying()) {
			    		// Reposts itself every 1000 ms only while the service is playing, so the
			    		// loop ends on its own once playback pauses or stops.
			    		seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY_SECS * 1000L);
	                }
    			}
    		}
    	}
	};
	
}
