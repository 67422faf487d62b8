/*
 * Shows one episode from a podcast playlist and controls its playback and offline caching. onStart
 * binds a player service and a cache service and registers three broadcast receivers, and onStop
 * undoes all of it, so the two calls stay paired. The receivers feed player state, seek positions,
 * download progress and cache status back into the seek bar, time labels, status line and menus.
 * Most actions first check that the service holds the same playlist and sits on trackIndex.
 * Per-track positions are kept in the cache service under the item's uri and written to a named
 * cache file on stop.
 */
package com.mivorio.dev245803.app705674;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast27912_Episode extends MivorioActivity {
  	/**
  	 * Starts at -1, which means not yet resolved. onCreate resolves it once through
  	 * ActivityIdResolver, and showTrack passes it back to ActivityIdResolver.getName.
  	 */
  	int activityId = -1;
	
	/**
	 * Static, so every instance shares it. onPrepareOptionsMenu hides the download, cancel and
	 * delete items unless it is true, and the context menu offers its two download entries only
	 * when it is true.
	 */
	private static boolean downloadAllowed = false;
 	/**
 	 * One checker shared by all instances; isParentReachable asks it whether the parent screen can
 	 * be reached.
 	 */
 	private static ParentChecker parentChecker = new ParentChecker();
	private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means no episode has been chosen. showTrack
     * sets it, and it is saved under "Track" in the instance state.
     */
    private int trackIndex = -1;
	/**
	 * Read in onCreateOptionsMenu, which either pins the share item to the toolbar or removes it
	 * from the menu.
	 */
	private boolean showShareAction = false;
    /**
     * onStart overwrites this with the preferred play mode each time. The play button and the
     * context Play entry pass it to playTrack, and only STREAM lets an uncached remote episode
     * play without downloading first.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    
    private AudioService audioService;
    /**
     * audioServiceBound is set in onServiceConnected once a service reference is in hand.
     * audioServiceBinding is set just before bindService, so a second onStart or startAudioIntent
     * does not bind again while a bind is pending. onStop clears both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Background colour taken from the toolbar swatch and applied to the controls and header
     * layouts.
     */
    private int swatchColor;
    
    private AudioCacheService cacheService;
    /**
     * Same bound and binding pair as the audio service, here for the cache service connection;
     * onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * View references are looked up lazily. onStop sets statusView and seekBar back to null, and
	 * that also ends the progressUpdater chain.
	 */
	private SeekBar seekBar;
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu has been inflated, so every method
	 * that updates them checks for null first.
	 */
	private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

	/**
	 * Flipped on each blink tick; it decides whether the next tick shows or hides the current-time
	 * label.
	 */
	private boolean blinkVisible;
	/**
	 * Flashes the current-time label while the track is stopped, preparing or playing. Each run
	 * sets the label's visibility from blinkVisible and then inverts the flag, so the label
	 * alternates visible and invisible. startBlinking and stopBlinking control it.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity, so it posts to the thread that built the activity. The DELETED
	 * branch uses it to refresh the status line after a delay.
	 */
	private final Handler handler = new Handler();

	/**
	 * Starting tint, replaced by applyTintColor and used for the play and pause icons and the
	 * time, status, track and date text.
	 */
	private int tintColor = 0xDFFFFFFF;

    
	/**
	 * Starts playback of the shown episode in the current playerMode. updateControls attaches it
	 * to the buttons area while nothing is playing.
	 */
	private class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playTrack(playerMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Pauses the shown episode; updateControls swaps it onto the buttons area while playing.
	 */
	private class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

    /**
     * Kept as single instances so updateControls can switch the buttons area between them without
     * allocating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Handles binding to the player service. It first refreshes the seek bar, then reconciles this
     * screen's playlist with the one the service holds, or adopts the service's playlist when this
     * screen has none.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef points at the service.
            // serviceRef.get() can yield null, in which case nothing is marked as bound.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                audioServiceBound = true;
                updateProgress();

                // Reconcile playlists. If the service holds no playlist or an empty one, it takes
                // ours and playerType is set to 2. If the contents match, we adopt the service's
                // instance so the current index and state agree. Otherwise the service's playlist
                // is replaced only when it is not preparing, playing or paused, so audio already
                // running elsewhere keeps going.
                if (playlist != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist == null || newPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        if (playlist.isSame(newPlaylist))
                            playlist = newPlaylist;
                        else {
                            AudioService.PlayerState playerState = newPlaylist.playerState;
                            if (playerState != AudioService.PlayerState.Preparing && playerState != AudioService.PlayerState.Playing && playerState != AudioService.PlayerState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    // Rebuilds the options menu now that audioService is set, so the go-to-track
                    // and download items are recomputed in onPrepareOptionsMenu.
                    supportInvalidateOptionsMenu();

                    // If the service is paused on this very episode, the blinking that marks an
                    // inactive time label is stopped so the paused position stays steady.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlayerState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
							stopBlinking();
					}
                } else {
                	// With no playlist of our own, the service's playlist is resumed only when its
                	// player type is 2 and it was started from this screen. That is checked by an
                	// exact class-name match, or by the class name containing the playlist's
                	// stored activityId.
                	Playlist newPlaylist = audioService.getPlaylist();
                	if (newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    	//Looks like we can resume the last playlist, for the same Activity
                    	String cls = getClass().getName();
                    	if (cls.equals(newPlaylist.activityClassName) || cls.contains(newPlaylist.activityId)) {
                    		playlist = newPlaylist;
                    		showTrack(playlist.getCurrentIndex());
                    	}
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service went away unexpectedly; dropping the reference makes every audioService
            // null check treat it as unavailable until the next bind.
            audioServiceBound = false;
            audioService = null;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Handles binding to the cache service: it loads this podcast's cache file, then
            // refreshes the status line, seek position and menus for the shown episode. cacheBound
            // is set even when serviceRef.get() returns null.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            
            if (cacheService != null) {
                // Same file name that onStop saves to and that the LOADED broadcast is matched
                // against.
                cacheService.loadCache("Podcast27912_cache.dat");
                
            	if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
            		if (item != null) {
            			updateCacheStatus(item.uri);
            			boolean isCurrentTrack = false;	//Don't override the audio service position if we are actively playing this track
            			if (audioService != null)
            				isCurrentTrack = playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    
            			// A live track already has its position shown by updateProgress, so the
            			// saved position is restored only when the service is on another track.
            			if (!isCurrentTrack)
            				restoreCachedPosition(item.uri);
            		}
                    // Menus depend on cache state, so they can only be computed correctly once the
                    // cache service is available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };


    /**
     * Supplies the layout to the base class, which calls this while setting up the activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Wires the play, pause and buttons-area views and registers them for the context menu, so a
     * long press opens the play and download choices. It then resolves activityId, restores the
     * shown track index, loads the banner and applies the theme tint.
     */
    @Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast27912_activity_title);

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        	registerForContextMenu(buttonsView);
        
        //Set activityId;
        if (activityId == -1) {
        	activityId = ActivityIdResolver.getActivityId(this, "com.mivorio.dev245803.app705674.Podcast27912");
        }
        
        // On a fresh onCreate the playlist field is still null, so the restored index is usually
        // displayed later, when onStart loads the playlist and calls showTrack with it.
        if (savedInstanceState != null) {
        	
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1)
        		showTrack(trackIndex);
        }
        // Runs only when a playlist already exists and no index was restored. The local trackIndex
        // hides the field, and showTrack writes the field when the item exists.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27912_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        //Make sure the hardware volume controls will adjust the STREAM_MUSIC volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize view with default tint colour
        applyTintColor(~0);
	}

    /**
     * Label reported to the base class to categorise this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast27912_activity_title);
    }
    
    /**
     * Stores the shown index under "Track"; onCreate reads it back when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

	@Override
	protected void onDestroy() {
		// Stops the blink timer so it does not keep firing once the activity is gone.
		stopBlinking();
 		super.onDestroy();
	}

    /**
     * Persists saved positions before releasing anything: a direct save when the cache service is
     * bound, otherwise a SAVE_CACHE start intent carrying the file name. It then unbinds both
     * services and unregisters every receiver that onStart registered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving happens before unbinding because cacheService is set to null a few steps later.
        if (cacheService != null)
            cacheService.saveCache("Podcast27912_cache.dat");
        else {
            Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", "Podcast27912_cache.dat");
            startService(intent);
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these forces a fresh lookup on the next start. A null seekBar also stops
        // progressUpdater from posting itself again.
        statusView = null;
        seekBar = null;
    }

    /**
     * Loads the playlist, shows the remembered or requested episode, reads the play-mode
     * preference, binds both services if not already bound or binding, registers the three
     * receivers, and refreshes progress.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast27912_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast27912_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A remembered index wins. Otherwise the intent's TRACK_INDEX is used, and -1 from
            // either source leaves the screen without an episode.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        //Get the default playback mode
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag is set before bindService, so overlapping calls from startAudioIntent
        // do not bind twice. PLAYER_TYPE 2 is the same type this screen checks on incoming state
        // broadcasts, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioServiceBound && !audioServiceBinding) {

            audioServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Binds the cache service under the same guard; its connection callback loads the cache
        // file.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        //Register with AudioService
        if (audioReceiver == null) {
            // Player broadcasts handled by AudioServiceReceiver. Each receiver is registered only
            // while its field is null, so no receiver is registered twice before onStop clears it.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }

        //Register with FileDownloaderService
        if (downloadReceiver == null) {
            // Download broadcasts from the file downloader, filtered in the receiver by the shown
            // episode's uri.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                registerReceiver(downloadReceiver, intentFilter);
        }
        
        //Register with AudioCacheService
        if (cacheReceiver == null) {
            // Cache service broadcasts handled by AudioCacheServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, intentFilter);
        }

        // Does nothing until audioService is set; onServiceConnected calls it again once the bind
        // completes.
        updateProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

   
    /**
     * Applies player broadcasts to this screen: state changes drive controls, blinking and the
     * status line; position changes move the seek bar; track changes follow the service to a new
     * episode; errors set the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app705674.extra.CURRENT_ITEM");
                // A state change applies here only when it comes from player type 2, carries an
                // item, and concerns the playlist's current item, which must also be the shown
                // index. Anything else means another track or player is active, and the else
                // branch resets this screen.
                if (type == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the string is null or not an exact constant name, so
                    // the service must send PlayerState names.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                    updateControls(playerState == AudioService.PlayerState.Playing);
                    if (playerState == AudioService.PlayerState.Playing) {
                        updateProgress();
                        startBlinking();
                        // The cache state wins over the default. A downloaded episode that is
                        // playing shows its DOWNLOADED label, and PLAYING appears only when the
                        // cache reports NONE.
                        setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        stopBlinking();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        // Buffering text is shown only for a remote episode that is not cached,
                        // because a cached or local file needs no network wait.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.isCached(currentItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // While our playlist is playing, the go-to-track item may need to appear or
                    // disappear.
                    if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    //Something else must be playing, reset our progress bar
                    resetProgress();
                    updateControls(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
            	// Position updates for other files are ignored. For the shown file the seek bar
            	// moves and the position is also stored in the cache, so reopening the episode
            	// restores it.
            	String file = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
            	if (isCurrentFile(file)) {
	                int seekPos = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
	                if (getSeekBar() != null) {
	                    seekBar.setProgress(seekPos);
	                    setCurrentTime(TimeFormatter.formatMillis(seekPos));
	                }
	                
	                if (cacheService != null)
	                	cacheService.setSavedPosition(file, seekPos);
            	}
            } else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
            } else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action)) {
                // The local variable hides the field, hence the qualified this. The screen follows
                // the service to its new track only when the service is playing our playlist.
                int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast27912_Episode.this.trackIndex && isPlayingPlaylist()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound to the player, since they refer to its
                // playback.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows progress, cancellation and errors for downloads of the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                // getCurrentFile returns an empty string when no episode is shown, and empty uris
                // are rejected, so without an episode nothing matches.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long size = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.TOTAL_BYTES", 0);
                    // With a known total, text and bar show progress, and the bar disappears once
                    // progress reaches total. With an unknown total (0), only the byte count is
                    // shown.
                    if (totalSize > 0) {
                        setStatusText(TimeFormatter.formatByteProgress(context, size, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both values go through the same conversion, so max and progress stay on
                        // one scale for the int-based ProgressBar.
                        int progressScaledSize = TimeFormatter.toProgressValue(size);
                        int totalScaledSize = TimeFormatter.toProgressValue(totalSize);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalScaledSize);
                            downloadProgress.setProgress(progressScaledSize);
                            downloadProgress.setVisibility(progressScaledSize < totalScaledSize ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatByteCount(context, size, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheState.CANCELLED);

                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A specific message from the downloader is preferred; the generic ERROR label
                    // is the fallback.
                    String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }

                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about the shown episode: loading, download finish,
     * deletion, cancellation, errors and state changes. It also starts playback when a
     * download-and-play finishes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                // Only the load of this podcast's cache file matters to the menus.
                if (filename != null && filename.equals("Podcast27912_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            			"com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file found already cached are handled alike: hide the
                // progress bar, refresh the menus, then either play or mark the episode
                // DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    
                    updateMenuItems();
                    
                    // AUTOPLAY comes from download-and-play. The new state and, when the service
                    // is on this episode, its live position are written to the cache before the
                    // play intent starts.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        Intent playIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatus(CacheItem.CacheState.PLAYING);
                        if (playlist != null && cacheService != null) {
                        	//Save the current position and state to the cache
                        	int position = -1;
                        	// isCurrentTrackActive is true only when audioService is non-null, so
                        	// the next line can use it directly.
                        	if (isCurrentTrackActive())
                        		position = audioService.getPosition();
                        	if (position != -1)
                        		cacheService.setPositionAndState(fromUri, position, CacheItem.CacheState.PLAYING);
                        	else
                        		cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                        }
                        
                        // PLAY targets the shown index with player type 2. startAudioIntent binds
                        // if needed, so the connection callback also refreshes the screen.
                        playIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                        startAudioIntent(playIntent);
                    } else {
                        setStatus(CacheItem.CacheState.DOWNLOADED);
                        if (playlist != null && cacheService != null) {                       	
                        	int position = -1;
                        	if (isCurrentTrackActive())
                        		position = audioService.getPosition();
                        	if (position != -1)
                        		cacheService.setPositionAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        	else
                        		cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                	// The deleted notice stays for 4500 ms. The delayed task then restores the
                	// real status: the player's state if it is playing or paused, otherwise the
                	// cache state. The menus are refreshed because the delete item no longer
                	// applies.
                	setStatusText(context.getString(R.string.status_deleted));
                	if (handler != null) {
		                handler.postDelayed(new Runnable() {
		                    @Override
		                    public void run() {
		                    	if (audioService != null) {
		                    		if (audioService.isPlaying()) {
			                        	setStatus(CacheItem.CacheState.PLAYING);
			                        } else if (audioService.isPaused()) {
			                        	setStatus(CacheItem.CacheState.PAUSED);
			                        } else if (cacheService != null){
			                        	setStatus(cacheService.getState(getCurrentFile()));
			                        }
		                    	} else if (cacheService != null){
		                    		setStatus(cacheService.getState(getCurrentFile()));
		                    	}
		                        updateMenuItems();
		                    }
		                }, 4500);
                	}
                    Toast.makeText(Podcast27912_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	setStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	String file = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
            	if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
            		// The status string must be an exact CacheState name, since valueOf throws
            		// otherwise; a missing status is skipped.
            		String status = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATUS");
            		if (status != null) {
            			CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
	            		setStatus(state);
    	                updateMenuItems();
            		}
            	}
            }
        }
    }
    
    /**
     * startService delivers the command. If bound, the seek bar refreshes at once. Otherwise a
     * bind with the same intent is started, and onServiceConnected does the refresh.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (audioServiceBound)
            updateProgress();
        else {
            audioServiceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Finds the seek bar on first use and keeps it until onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }


    /**
     * Renders the episode at trackIndex and makes it the shown one: title, position in the list,
     * relative date, description, then cache status, saved position, duration, menus and controls
     * from the player's state. Nothing happens when there is no playlist or no item at that index.
     */
    private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				String title = item.title;
				String description = item.description;
				String pubDate = "";
				if (item.date != null && item.date.length() > 0) {
					// A parsed date becomes a relative string in the abbreviated style; a date 90
					// minutes old falls in the hours range and reads as one hour ago. A date that
					// fails to parse is shown as given.
					Date date = DateParser.parse(item.date);
					Date currentDate = new Date();
					
					if (date != null)
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), 60000L, 
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						pubDate = item.date;
				}
				
				//Save the position
				this.trackIndex = trackIndex;
				
		        TextView titleTextView = (TextView) findViewById(R.id.title_text);
	    		if (titleTextView != null)
	    			titleTextView.setText(title);
				
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				String trackCount = null;
				// Shown one-based: index 0 in a 12-item playlist reads as 1 of 12.
				if (this.trackIndex != -1 && playlist != null)
					trackCount = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());

				if (trackCount != null) {
					if (trackTextView != null) {
						trackTextView.setText(trackCount);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null)
						trackTextView.setVisibility(View.GONE);
				}
				
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(pubDate);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}

				 
				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
	    		if (descriptionTextView != null) {
	    			if (description != null)
	    				descriptionTextView.setText(description);
	    			else {
	    				descriptionTextView.setText(getString(R.string.no_description));
	    			}
	    		}
	    		
	    		TextView artistHeaderText = (TextView)findViewById(R.id.artist_heading);
	    		View artistHeaderLine = findViewById(R.id.artist_line);
	    		TextView artistText = (TextView)findViewById(R.id.artist_text);
	    		String extraText = "";
	    		if (extraText.length() > 0) {
	    			if (artistHeaderText != null)
	    				artistHeaderText.setVisibility(View.VISIBLE);
	    			if (artistHeaderLine != null)
	    				artistHeaderLine.setVisibility(View.VISIBLE);
	    			if (artistText != null) {
	    				artistText.setText(extraText);
	    				artistText.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (artistHeaderText != null)
	    				artistHeaderText.setVisibility(View.GONE);
	    			if (artistHeaderLine != null)
	    				artistHeaderLine.setVisibility(View.GONE);
	    			if (artistText != null)
	    				artistText.setVisibility(View.GONE);
	    		}
	    		
	    		// Status comes from the cache first, then the saved position moves the bar. The
	    		// player-state branch below can override both when the service is active.
	    		updateCacheStatus(item.uri);
	    		
	    		restoreCachedPosition(item.uri);

				// Duration is in seconds but the seek bar works in milliseconds: 1800 s gives a
				// max of 1,800,000.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
	    		}
				
				updateGotoItem();
				updateMenuItems();
				
    			// Same state mapping as the STATE_CHANGED broadcast, applied now so the screen is
    			// right without waiting for the next broadcast.
    			if (audioService != null) {
    				updateControls(audioService.isPlaying());
    				
    				AudioService.PlayerState playerState = audioService.getPlayerState();
    				if (playerState == AudioService.PlayerState.Playing) {
    					updateProgress();
    					startBlinking();
    					setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
    				} else if (playerState == AudioService.PlayerState.Paused) {
    					stopBlinking();
    					setStatus(CacheItem.CacheState.PAUSED);
    				} else if (playerState == AudioService.PlayerState.Stopped) {
    					resetProgress();
    					startBlinking();
    					setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
    				} else if (playerState == AudioService.PlayerState.Preparing) {
    					startBlinking();
    	                if (playlist != null) {
    	                    AudioItem currentItem = playlist.getItem(this.trackIndex);
    	                    if (currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.isCached(currentItem.uri))) {
    	                        setStatusText(getString(R.string.buffering));
    	                    }
    	                }
    				}
    			}
    			
    			String screenTitle = getActivityTitleForAnalytics();
    			String customDimension = "Podcast (" + ActivityIdResolver.getName(this, activityId) + ")";
			}
		}
	}
    
    /**
     * Syncs the seek bar with the player. If the service is prepared on this episode, it shows the
     * live position and duration and starts the once-a-second updater while playing; otherwise it
     * shows the cached position. It then installs the drag listener and sets the buttons.
     */
    private void updateProgress() {
    	 seekBar = (SeekBar)findViewById(R.id.seekbar);
    	 if (seekBar != null && audioService != null) {
    		boolean isCurrentTrack = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    		if (audioService.isPrepared() && isCurrentTrack) {
	            seekBar.setMax(audioService.getDuration());

                int pos = audioService.getPosition();
                // A zero or negative position shows as 0:00 rather than a formatted time.
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int length = audioService.getDuration();
                if (length > 0)
                    setTotalTime(TimeFormatter.formatMillis(length));
                else
                    setTotalTime("0:00");
                
                // Starts the self-posting chain; progressUpdater posts itself again only while
                // playback continues.
                if (audioService.isPlaying())
    			    seekBar.postDelayed(progressUpdater, 1000);
    		} else {
    			AudioItem item = null;
    			if (playlist != null)
    				item = playlist.getItem(trackIndex);
    			//Restore last position from the cache
    			if (cacheService != null && item != null) {
    				int pos = cacheService.getSavedPosition(item.uri);
    				if (pos > 0) {
    					seekBar.setProgress(pos);
    					setCurrentTime(TimeFormatter.formatMillis(pos));
    				} else {
    					seekBar.setProgress(0);
    					setCurrentTime("0:00");
    				}
    			} else
    				seekBar.setProgress(0);
    		}

            // Replaced on every call. A user drag seeks the player only when it is on this
            // episode, but always updates the label and the saved position, so the next play
            // starts from the dragged point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentTrack = false;
						if (playlist != null)
		    				isCurrentTrack = playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrack)
							audioService.seekTo(progress);
					
						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (cacheService != null)
							cacheService.setSavedPosition(getCurrentFile(), progress);
				    }
				}
			});
            
            // The pause button shows only when the player is playing this very episode.
            updateControls(audioService.isPlaying() && isCurrentTrack);
    	}
    }

    /**
     * Runs once a second while playing, copying the live position to the bar and label. The chain
     * ends when playback stops, when the service goes away, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrentTrack = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	                if (isCurrentTrack) {
	                    int pos = audioService.getPosition();
						if (pos > 0) {
		                    seekBar.setProgress(pos);
		                    setCurrentTime(TimeFormatter.formatMillis(pos));
		                } else {
		                    seekBar.setProgress(0);
		                    setCurrentTime("0:00");
		                }
	                }

					// Paused playback gets one final update but no repost, so the bar stays at the
					// paused position.
					if (audioService.isPlaying())
    	                seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
    };

    /**
     * Shows pause while playing and play otherwise, and points a tap on the buttons area at the
     * matching listener.
     */
    private void updateControls(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        	buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Only positive saved positions move the bar; 0 or less leaves it unchanged.
     */
    private void restoreCachedPosition(String filename) {
		if (cacheService != null) {
			int cachedPosition = cacheService.getSavedPosition(filename);
			if (cachedPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(cachedPosition);
					setCurrentTime(TimeFormatter.formatMillis(cachedPosition));
				}
			}
		}
    }

    /**
     * True when the player holds our playlist and is on the shown index; isPlayingPlaylist below
     * drops the index check.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Returns the cache state, or the given default when the cache is unbound or reports NONE.
     * With cache state NONE and default PLAYING, the result is PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (cacheService != null)
            cacheState = cacheService.getState(file);
        if (cacheState == CacheItem.CacheState.NONE)
            cacheState = defaultState;
        return cacheState;
    }

    /**
     * True only for QUEUED or DOWNLOADING; always false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String file) {
    	boolean isQueued = false;
    	if (cacheService != null) {
    		CacheItem.CacheState state = cacheService.getState(file);
    		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
    			isQueued = true;
    	}
    	return isQueued;
    }
    
    /**
     * Acts only when the player is on this episode. PAUSED is recorded in the cache before the
     * PAUSE intent is sent.
     */
    private void pausePlayback() {
    	if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
    		if (cacheService != null)
    			cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
    		Intent pauseIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
    		startService(pauseIntent);
    	}
    }
    
    
    /**
     * False when the cache is unbound. Otherwise downloads are offered for any state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new
     * attempt.
     */
    private boolean canDownload(String file) {
    	boolean canDownload = false;
    	if (cacheService != null) {
    		CacheItem.CacheState state = cacheService.getState(file);
    		if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
    			canDownload = true;
    	}
    	return canDownload;
    }
    
    /**
     * Milliseconds shown on the bar, or 0 when there is no bar; play requests start from here.
     */
    private int getSeekPosition() {
    	return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    
    /**
     * Chooses how to play the shown episode. Local and stream items play at once. A remote item
     * plays from the cache if stored, streams in STREAM mode, and otherwise is queued for download
     * with playback on completion. Each play path stores the seek position first.
     */
    private void playTrack(PlaybackMode playerMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service must hold our playlist before PLAY arrives, because TRACK_INDEX is
                // read against it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
            	if (item.isLocal() || item.isStream()) {
	        		Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
        	    	// Starting at the bar's position lets playback resume where the user left it
        	    	// or dragged to.
        	    	int playPosition = getSeekPosition();
		    		intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", playPosition);
		    		if (cacheService != null)
		        		cacheService.setSavedPosition(item.uri, playPosition);
		    		setStatus(CacheItem.CacheState.PLAYING);
					startAudioIntent(intent);				
            	} else if (!item.isStream()) {
                    if (item.isRemote()) {
                		if (cacheService != null) {
    	                	if (cacheService.isCached(item.uri)) {
    	                		Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    	    					intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
    	    					intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
    		        	    	int playPosition = getSeekPosition();
    				    		intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", playPosition);
    				        	cacheService.setSavedPosition(item.uri, playPosition);
    				        	
    				        	//Set the status message
    				        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
    				        		setStatus(CacheItem.CacheState.STREAMING);
    				        	else
    				        		setStatus(CacheItem.CacheState.PLAYING);
    				        	
    							startAudioIntent(intent);				
    	                	} else if (playerMode == PlaybackMode.STREAM){
    	        	    		Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    	    					intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
    	    					intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
    		        	    	int playPosition = getSeekPosition();
    				    		intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", playPosition);
    				        	cacheService.setSavedPosition(item.uri, playPosition);
    				        	
    				        	//Set the status message
    				        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
    				        		setStatus(CacheItem.CacheState.PLAYING);
    				        	else
    				        		setStatus(CacheItem.CacheState.STREAMING);
    				        	
    							startAudioIntent(intent);				
    	                	} else if (canDownload(item.uri)){
			            		//Add track to the queue
			            		String currentFile = item.uri;
			                    // Uses the same download arguments as the download-and-play
			                    // context entry. The position is saved first so it can be restored
			                    // when the download finishes.
			                    if (currentFile != null && currentFile.length() > 0) {
			                        if (StorageUtils.isAvailable()) {
			                        	//Save the current position so it can be restored after the download
			                        	cacheService.setSavedPosition(item.uri, getSeekPosition());
			                        	// A false return means the cache service did not start the
			                        	// download; the user sees a toast.
			                        	if (!cacheService.download(currentFile, false, true))
			                                Toast.makeText(Podcast27912_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			                        } else {
		                               	Toast.makeText(Podcast27912_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			                        }
			                    }
    	                    }
    	                } else {
                           	// Remote episodes need the cache service to decide between cached
                           	// play, streaming and download, so nothing is played while it is
                           	// unbound.
                           	Toast.makeText(Podcast27912_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    	                }
            		}
            	}
            }
        }
    }
    
    /**
     * Empty or null names never match, even though getCurrentFile returns "" when nothing is
     * shown.
     */
    private boolean isCurrentFile(String file) {
    	boolean isCurrent = false;
    	if (file != null && file.length() > 0) {
    		if (file.equals(getCurrentFile()))
    			isCurrent = true;
    	}
    	return isCurrent;
    }
    
    /**
     * Returns an empty string rather than null, so callers can compare safely.
     */
    private String getCurrentFile() {
    	AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    	return item != null ? item.uri : "";
    }
    
    private void updateCacheStatus(String file) {
    	if (cacheService != null) {
    		CacheItem.CacheState state = cacheService.getState(file);
    		setStatus(state);
    	}
    }
    
    /**
     * Recomputes visibility of the download, cancel and delete items from cache state. It
     * invalidates the menu only when some visibility actually changed, which avoids needless menu
     * rebuilds on frequent broadcasts. Without a cache service or playlist, all three are hidden.
     */
    private void updateMenuItems() {
    	boolean changed = false;
    	if (cacheService != null && playlist != null) {
    		String file = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean enabled = currentItem != null && currentItem.isRemote() && !cacheService.isCached(file);
	    	if (downloadItem != null) {
	    		boolean visible = downloadItem.isVisible();
	    		boolean available = enabled && canDownload(file);
	    		if (visible != available) {
	    			downloadItem.setVisible(available);
	    			changed = true;
	    		}
	    	}
	    	if (cancelDownloadItem != null) {
	    		boolean visible = cancelDownloadItem.isVisible();
	    		// Cancel is offered only while the download is running, not while it is queued.
	    		boolean available = enabled && cacheService != null && cacheService.getState(file) == CacheItem.CacheState.DOWNLOADING;
	    		if (visible != available) {
	    			cancelDownloadItem.setVisible(available);
	    			changed = true;
	    		}
	    	}
	    	if (deleteItem != null) {
	    		boolean visible = deleteItem.isVisible();
	    		boolean available = enabled && cacheService.isCached(getCurrentFile());
	    		if (visible != available) {
	    			deleteItem.setVisible(available);
	    			changed = true;
	    		}
	    	}
    	} else {
	    	if (downloadItem != null && downloadItem.isVisible()) {
	    		downloadItem.setVisible(false);
	    		changed = true;
	    	}
	    	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
	    		cancelDownloadItem.setVisible(false);
	    		changed = true;
	    	}
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
    	}
    	
    	if (changed)
    		supportInvalidateOptionsMenu();
    }


	
	/**
	 * Go-to-track appears when the player is on our playlist but at a different index than the one
	 * shown, giving a way back to what is playing.
	 */
	private void updateGotoItem() {
		
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean currentVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && 
					(playlist == null || playlist.getCurrentIndex() != trackIndex);

			if (visible != currentVisible) {
				gotoTrackItem.setVisible(currentVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Stopping leaves the label in whatever visibility the last tick set.
	 */
	private void stopBlinking() {
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	/**
	 * Needs the time label to exist. It is shown at once so blinking starts from a visible label.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Replaces the stored intent so later getIntent calls see the new one, adopts the manager's
	 * current playlist when there is one, and shows the requested episode if an index was given.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
		    setIntent(intent);
		    Playlist newPlaylist = Podcast27912_PlaylistManager.getCurrentPlaylist();
		    if (newPlaylist != null)
		    	playlist = newPlaylist;
		    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		    if (trackIndex != -1) {
		        showTrack(trackIndex);
		    }
		}
	}
 
	/**
	 * Finds the label on first use; nothing happens if the layout has no such view.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);		
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}
	
	/**
	 * Used when a different track or player takes over and this screen's bar no longer reflects
	 * playback.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

    /**
     * Recomputes the menu from scratch each time it is prepared. Go-to-track shows when the player
     * holds our playlist at a valid index other than the shown one. The download items need
     * downloadAllowed, a cache service and a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSame(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playing && current != -1 && current != trackIndex);
			} else
				gotoTrackItem.setVisible(false);
		}
		if (downloadAllowed && cacheService != null && playlist != null) {
        	String file = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean enabled = currentItem != null && currentItem.isRemote() && !cacheService.isCached(file);
	    	if (downloadItem != null)
	    		downloadItem.setVisible(enabled && canDownload(file));
	    	if (cancelDownloadItem != null)
	    		cancelDownloadItem.setVisible(enabled && isQueuedOrDownloading(file));
	    	if (deleteItem != null)
	    		deleteItem.setVisible(enabled && cacheService.isCached(getCurrentFile()));
    	} else {
	    	if (downloadItem != null)
	    		downloadItem.setVisible(false);
	    	if (cancelDownloadItem != null)
	    		cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
    	}
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected boolean isDetailActivity() {
    	return true;
    }
    
    /**
     * STOPPED and READY clear the line, since they need no message; every other state shows its
     * label.
     */
    private void setStatus(CacheItem.CacheState state) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusView.setText("");
			else
				statusView.setText(state.getLabel(this));
		}
    }
    
    private void setStatusText(String text) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(text);
    }
    
    /**
     * ~0, which equals -1, means use the theme: the tint becomes the readable text colour for the
     * toolbar theme's colour, and a missing theme (id 0) keeps the previous tint. Any other value
     * is used as given. The tint is then applied to the icons and text labels.
     */
    private void applyTintColor(int tintColor) {
        if (tintColor == ~0) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.tintColor = ThemeUtils.getOptimalTextColor(ThemeUtils.getColorFromTheme(this, themeId));
            }
        } else {
            this.tintColor = tintColor;
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.tintColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.tintColor);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.tintColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    
    /**
     * A swatch of -1 leaves the backgrounds alone. The title text colour becomes the tint, and a
     * title colour of -1 equals the ~0 value, so it falls back to the theme-derived tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }

            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyTintColor(swatchTitleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // We take that into account in onToolbarSwatchReady
        return false;
    }
	
	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
	/**
	 * Inflates the menu and keeps references to the items that updateMenuItems and updateGotoItem
	 * toggle. The share item is pinned with its icon or removed, depending on showShareAction. The
	 * base class finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

	   	return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Handles toolbar actions. The services are called directly when bound, or sent start intents
	 * otherwise; items not handled here go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
        boolean success = false;
		
		// Handle item selection
	    switch (item.getItemId()) {
	    case R.id.preferences:
	    	success = true;
	    	startActivity(new Intent(this, PodcastPreferences.class));
	    	break;
	    // Builds "title (author, album, date) uri" from whichever parts exist. For example, title
	    // T, author A and album B with no date give "T (A, B) " plus the uri; with only a date,
	    // the date follows the parenthesis directly. The result is wrapped in the listening_to
	    // string.
	    case R.id.share: {
	    	String shareText = "";
	    	String activityTitle = getTitle().toString();
	    	if (playlist != null) {
	    		AudioItem currentItem = playlist.getItem(trackIndex);
	    		if (currentItem != null) {
	    			String title = currentItem.title;
	    			String author = currentItem.artist;
	    			String album = currentItem.album;
	    			String pubDate = currentItem.date;
	    			boolean hasAuthor = author != null && author.length() > 0;
	    			boolean hasAlbum = album != null && album.length() > 0;
	    			boolean hasDate = pubDate != null && pubDate.length() > 0;
	    			if (hasAuthor || hasAlbum || hasDate) {
	    				String details = title + " (";
	    				if (hasAuthor) {
	    					details = details + author;
	    					if (hasAlbum)
	    						details = details + ", " + album;
	    					if (hasDate) {
	    						Date date = DateParser.parse(pubDate);
	    						if (date != null)
	    							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    					}
	    				} else if (hasAlbum) {
	    					details = details + album;
	    					if (hasDate) {
	    						Date date = DateParser.parse(pubDate);
	    						if (date != null)
	    							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    					}
	    				} else if (hasDate) {
	    					Date date = DateParser.parse(pubDate);
	    					if (date != null)
	    						details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    				}
	    				title = details + ")";
	    			}
	    			shareText = title + " " + currentItem.uri;
	    		}
	    	} else {
	    		// Without a playlist, only the screen title is shared.
	    		shareText = activityTitle;
	    	}
	    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    	shareIntent.setType("text/plain");
	    	shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	    	startActivity(shareIntent);
	    	success = true;
	    	break;
	    }
	    // The delete request reaches the cache service either by a call or by a DELETE intent,
	    // whether or not it is bound.
	    case R.id.delete:
	    	if (cacheService != null)
	    		cacheService.deleteCachedFile(getCurrentFile());
	    	else {
	    		Intent deleteIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    		deleteIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFile());
	    		startService(deleteIntent);
	    	}
	    	success = true;
	    	break;
	    // Plain download with autoplay false; the finish broadcast then marks the episode
	    // DOWNLOADED instead of playing it.
	    case R.id.download:
	    	if (cacheService != null)
	    		cacheService.download(getCurrentFile(), false, false);
	    	else {
	    		Intent downloadIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFile());
	    		downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
	    		startService(downloadIntent);
	    	}
	    	success = true;
	    	break;
	    // Cancel goes through only while the cache service is bound.
	    case R.id.cancel_download:
        	if (cacheService != null)
        		cacheService.cancelDownload(getCurrentFile());
        	success = true;
	    	break;
	    // Jumps to the playlist's current index; -1 means nothing is current and a toast explains
	    // it.
	    case R.id.goto_current_track:
	    	if (playlist != null) {
	    		int current = playlist.getCurrentIndex(); 
	    		if (current != -1)
	    			showTrack(current);
	    		else
	    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	    		
	    	}
	    	success = true;
	    	break;
	    // Stops only when the player holds our playlist, so another screen's playback is left
	    // alone.
	    case R.id.stop:
	    	if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()))
			{
	 			Intent stopIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
	    	success = true;
	    	break;
		case R.id.rewind:
			if (isCurrentTrackActive())
			{
				// The rewind resets the service and the cached position of the track shown here
				// when the service plays it.
				audioService.seekTo(0);	//So that it won't start in the middle
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
						cacheService.setSavedPosition(currentItem.uri, 0);;
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
			}
			success = true;
			break;
		default:
	    	success = super.onOptionsItemSelected(item);
	    	break;
		}
		
		return success; 
	}																		
	
    
    /**
     * Builds the long-press menu from current state. A local or cached episode gets play, pause
     * and stop. An uncached remote one gets download, cancel, stream, pause and stop as their
     * conditions allow. Rewind appears when the bar has moved, and delete when the file is cached.
     * Nothing is added without a cache service and playlist.
     */
    @Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
            	if (currentItem == null || !currentItem.isRemote() || cacheService.isCached(getCurrentFile())) {
                    if (audioService != null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);

                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
            	} else {
                    if (downloadAllowed && canDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					// Streaming is offered only while the file is not already in use or stored
					String file = getCurrentFile();
					boolean streamable = false;
					if (cacheService != null) {
						CacheItem.CacheState state = cacheService.getState(file);
						streamable = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING
								&& state != CacheItem.CacheState.PAUSED;
					}
                    if (streamable) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
            	}
                // seekBar is read directly here, so rewind is offered only if the bar has already
                // been looked up.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (cacheService.isCached(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
		}
	}

    /**
     * Skips ids already present, so the same entry is never added twice to one menu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(0, id, Menu.NONE, resourceId);
    }

    /**
     * Carries out the context entries whose ids onCreateContextMenu assigned; unknown ids go to
     * the base class.
     */
    @Override 
	public boolean onContextItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		// Differs from entry 12 only in the autoplay flag, which makes the finish broadcast start
		// playback.
		case 11: // download and play
			if (cacheService != null)
	    		cacheService.download(getCurrentFile(), false, true);
	    	else {
	    		Intent downloadIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFile());
	    		downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
	    		startService(downloadIntent);
	    	}
			getActivityTitleForAnalytics();
			return true;
		case 12: // download
			if (cacheService != null)
	    		cacheService.download(getCurrentFile(), false, false);
	    	else {
	    		Intent downloadIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFile());
	    		downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
	    		startService(downloadIntent);
	    	}
			return true;
		case 13: // cancel download
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentFile());
			return true;
		// Forces streaming regardless of the stored play mode.
		case 14: // stream
			playTrack(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case 15: // play
			playTrack(playerMode);
			getActivityTitleForAnalytics();
			return true;
		case 16: // pause
			// Pauses only if the player is on the shown episode.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case 17: // stop
			if (isPlayingPlaylist())
			{
	 			Intent stopIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		// Resets the player, the saved cache position and the bar, all only when the player is on
		// this episode.
		case 18: // rewind
			if (isCurrentTrackActive())
			{
				audioService.seekTo(0);	//So that it won't start in the middle
				if (cacheService != null && playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						cacheService.setSavedPosition(item2.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
			}
			return true;
		case 19: // delete
            if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
 
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    /**
     * Ends this screen before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
		super.onBackPressed();
    }
    
	/**
	 * Lets the shared checker decide, for the "material" key, whether the parent screen can be
	 * reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    /**
     * Class names of possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
