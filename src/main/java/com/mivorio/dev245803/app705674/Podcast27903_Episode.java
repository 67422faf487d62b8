/*
 * Shows one episode from a playlist (title, date, description, artist, "x of y" position, seek
 * bar, play/pause buttons and a cache or download status line) and lets the user play, pause,
 * stream, download, cancel, rewind or delete it. Playback goes to AudioService and cached files to
 * AudioCacheService. onStart binds to both services and registers three broadcast receivers, and
 * onStop saves the cache, unbinds and unregisters them. User actions call the bound service object
 * directly, or send a startService intent when it is not bound. Service broadcasts then update the
 * shared state: playlist, trackIndex, the two service references and lazily looked-up views.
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

import com.mivorio.dev245803.app705674.AudioService.PlayerState;
import com.mivorio.dev245803.app705674.CacheItem.CacheState;

import java.util.Date;

/**
 * Supplies the layout, toolbar, parent and analytics hooks that MivorioActivity asks for through
 * the overrides near the end, and adds the episode screen's own lifecycle and menu handling.
 */
public class Podcast27903_Episode extends MivorioActivity {
	
	// Android defined objects
	private final Handler handler = new Handler();

	// Layout objects
	private TextView time_total;
	/**
	 * Looked up lazily by setStatusText and showCacheStatus, and set to null in onStop so the next
	 * use finds the view again.
	 */
	private TextView status_text;
	/**
	 * Replaced on every syncPlaybackUi call and set to null in onStop. getSeekBar and
	 * resetProgress find it again on demand.
	 */
	private SeekBar seekBar;
	private ImageButton play_button;
	private ImageButton pause_button;
	/**
	 * updateControls points this area's click listener at pause while playing and at play
	 * otherwise, so tapping anywhere in it toggles playback.
	 */
	private View buttons_layout;

	/**
	 * The blinker flips this view's visibility, and setCurrentTimeText writes the elapsed time
	 * into it.
	 */
	private TextView time_current;
	/**
	 * Found on the first download broadcast for the shown episode, then reused to show or hide
	 * byte progress.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Holds the last toolbar swatch; onToolbarSwatchReady stores it only when a real color, not
	 * -1, arrives.
	 */
	private int swatchColor;
	
    // Context menu item ids
    private static final int MUSIC_ITEM_PLAY = 15;
    /**
     * The same ids are used to add context menu items and to route them in onContextItemSelected,
     * so each must stay distinct.
     */
    private static final int MUSIC_ITEM_PLAY_STREAM = 14;
	private static final int MUSIC_ITEM_PAUSE = 16;
    private static final int MUSIC_ITEM_STOP = 17;
    private static final int MUSIC_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MUSIC_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MUSIC_ITEM_DOWNLOAD = 12;
    private static final int MUSIC_ITEM_REWIND = 18;
    private static final int MUSIC_ITEM_DELETE = 19;

    
	// Settings
	private boolean shareEnabled = false;

	// Player state
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Both listeners are single shared instances so updateControls can swap which one handles
	 * clicks on the button area.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * These four stay null until onCreateOptionsMenu runs, so every place that changes their
	 * visibility checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Starting value used until applyTint finds a theme color or receives the swatch's text color.
	 */
	private int tintColor = 0xdfffffff;
		
	/**
	 * While false, the download, cancel and delete options are hidden and the download context
	 * items are not added. It is static, so every instance of this screen shares it.
	 */
	private static boolean downloadEnabled = false;


	// Dynamic broadcast receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * A non-null receiver means it is registered. onStart registers only null ones, and onStop
	 * unregisters each and sets it back to null, so none is registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	
	/**
	 * Set from the binder in onServiceConnected and null whenever unbound, which is why the play,
	 * menu and receiver code checks it before use.
	 */
	private AudioService audioService;
	private boolean audioBound;
	/**
	 * Set before bindService so a second onStart before the connection arrives does not bind
	 * again. onStop clears it together with audioBound.
	 */
	private boolean audioBindRequested;
	private AudioCacheService audioCache;
	private boolean cacheBound;
	/**
	 * Same pairing as the audio flags: a cache bind is requested at most once until onStop
	 * unbinds.
	 */
	private boolean cacheBindRequested;

	/**
	 * Each run of this task flips time_current between visible and invisible, making the elapsed
	 * time blink while the track is stopped, preparing or playing. startBlinking and stopBlinking
	 * control it.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // The view may not have been looked up yet, and there is nothing to blink then.
            if(time_current == null) { 
            	return; 
            }
            
            if(blinkOn) {
            	time_current.setVisibility(View.VISIBLE);
            }
            else {
                time_current.setVisibility(View.INVISIBLE);            
            }

            // With blinkOn starting false, the first run hides the time and the next shows it
            // again, and so on.
            blinkOn = !blinkOn;
        }
    });
    /**
     * Tracks which visibility the next blink applies. startBlinking shows the time at once,
     * whatever this value is.
     */
    private boolean blinkOn;

	// System callbacks
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Set the title text
        setToolbarTitle(R.string.Podcast27903_activity_title);

        // Get layout objects
		if(play_button == null) {
			play_button = (ImageButton)findViewById(R.id.play);
		}
		// Registering the play, pause and button-area views lets a long press on any of them open
		// the menu built in onCreateContextMenu.
		if(play_button != null) {
			play_button.setOnClickListener(playClickListener);
			registerForContextMenu(play_button);
		}

		if(pause_button == null) {
			pause_button = (ImageButton)findViewById(R.id.pause);
		}
		if(pause_button != null) {
			pause_button.setOnClickListener(pauseClickListener);
			registerForContextMenu(pause_button);
		}
		
		// The button area only gets its context menu here; updateControls sets its click listener
		// later.
		if(buttons_layout == null) {
			buttons_layout = findViewById(R.id.buttons);
		}
		if(buttons_layout != null) {
			registerForContextMenu(buttons_layout);
		}


		// Activity ID
		if(activityId == -1) {
			// Resolved once per instance; -1 is the field's starting value.
			activityId = ActivityIdResolver.getActivityId(this, "com.mivorio.dev245803.app705674.Podcast27903");
		}

		// Process the saved instance state
		if(savedInstanceState != null) { 
			// Restore last track
			trackIndex = savedInstanceState.getInt("Track");
			// A restored index is loaded here only if a playlist is already held. Otherwise
			// onStart fetches the playlist and loads the restored trackIndex.
			if(playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		
		// No track restored, so use the intent to get the track details
		if(playlist != null && trackIndex == -1) {
			// With a playlist but no restored index, the intent's TRACK_INDEX picks the episode.
			// loadTrack changes nothing when the playlist has no item at that index, including -1
			// for a missing extra.
			Intent intent = getIntent();
			if(intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27903_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}
		
		// Loads a banner ad into the content ad container.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        // Determine the tint color to set widgets to based on the toolbar's theme
        applyTint(-1);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Fetches the current playlist when none is held, then loads the kept trackIndex or,
		// failing that, a TRACK_INDEX from the intent. An extra of -1 is skipped.
		if(playlist == null) {
			playlist = Podcast27903_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast27903_PlaylistManager.getCurrentPlaylist();
		}

		if(playlist != null) {
			if(trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if(intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if(track != -1) {
						loadTrack(track);
					}
				}
			}
		}
		
		// Read again on every start, so a preference change takes effect on return. Both the play
		// button and the context Play item use it.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to service if not already
		if(!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			// Establish a connection with the service.
			Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is also sent with every PLAY intent from this screen and is checked in
			// the STATE_CHANGED receiver and in onServiceConnected.
			audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if needed. The service reference arrives later
			// in audioConnection.onServiceConnected, not during this call.
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to AudioCache if not already
        if(!cacheBound && !cacheBindRequested) {
        	cacheBindRequested = true;

			// Establish a connection with the service.
			Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache connection loads the index file and refreshes status and menus once
			// connected.
			bindService(audioIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

		// Playback broadcasts: state, now-playing text, position, track changes and errors, all
		// handled by AudioServiceReceiver.
		if(audioReceiver == null) {
			// Create a filter for broadcasts about changes of player state 
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
			 
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if(downloaderReceiver == null) {
			// Create a filter for broadcasts from the file downloader 
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR");
			 
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if(cacheReceiver == null) {
			// Create a filter for broadcasts from the audio cache 
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
			 
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}
		
		// Until audioService connects, this only refreshes the seek bar reference. The full sync
		// runs again from onServiceConnected.
		syncPlaybackUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Finishes this activity explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent new_intent) {
		if(new_intent != null) {
			// Replacing the intent makes later getIntent calls, such as in onStart, read the new
			// TRACK_INDEX.
			this.setIntent(new_intent); // updates the getIntent value

			// Keeps the current playlist when the manager has none, so a null from it never clears
			// the shown one.
			Playlist newPlaylist = Podcast27903_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				this.playlist = newPlaylist;
			}

			int track = new_intent.getIntExtra("TRACK_INDEX", -1);
			if(track != -1){
				loadTrack(track);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// trackIndex is stored under "Track", which onCreate reads back. A value of -1 there means
		// no track was shown.
		super.onSaveInstanceState(savedInstanceState);

		// Store the current track
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Each stop persists the cache under the same file name that the cache connection loads.
		// The save is direct when bound, otherwise a SAVE_CACHE intent asks the service.
		super.onStop();
		
		if(audioCache != null) {
			audioCache.saveCache("Podcast27903_cache.dat");
		}
		else {
			// Ask the cache service to save the cache
			Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", "Podcast27903_cache.dat");
			startService(audioIntent);
		}

		// Unbind from the audio player service if bound
 		if(audioBound) {
			// Both flags are reset so the next onStart binds again, and the reference is dropped
			// so later code sees the service as unavailable.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Unbind from the cacher if bound
 		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}

 		// Unregister any receivers
		if(audioReceiver != null) {
			// Unregistering and nulling lets onStart register fresh receivers on the next start.
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Forces these views to be looked up again after the activity returns, in syncPlaybackUi,
		// getSeekBar or setStatusText.
		status_text = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		// Stops the repeating blink task so it no longer touches the view after the activity goes.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isParentReachable() {
		 // Delegates to the static checker with the "material" key to decide whether the parent
		 // screen can be reached.
		 return parentChecker.isReachable(this, "material");
	 }
	 private static MivorioActivity.ParentChecker parentChecker;

	static {
		// One checker instance is created when the class loads and shared by all instances.
		parentChecker = new MivorioActivity.ParentChecker();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Store the menu items so we don't have to constantly search in the menu
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		// Kept so onPrepareOptionsMenu, updateMenuItems and updateGotoMenuItem can change
		// visibility without searching the menu.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

        // The share item is shown as an always-visible action with its icon only when sharing is
        // enabled; otherwise it is removed from the menu.
        if(shareEnabled) {
	        // Configure any action items
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if(shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	        	if(shareItem != null) {
		        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}	
	        }
        }
        else {
	        // Remove the share menu item
	        menu.removeItem(R.id.share);
        }
	
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The "go to current track" item shows only when the service holds this same playlist, its
		// current index is set and differs from the shown track. For example, the service on index
		// 3 with index 5 shown makes it visible; showing index 3 hides it.
		if(gotoTrackItem != null) {
			if(playlist != null && audioService != null) {
				boolean playlistIsActive = playlist.isSame(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if(playlistIsActive && currentTrack != -1 && currentTrack != trackIndex) {
					gotoTrackItem.setVisible(true);
				}
				else {
					gotoTrackItem.setVisible(false);
				}
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Download-related items need downloads enabled, a bound cache and a playlist; missing any
		// one hides all three.
		if(!downloadEnabled || audioCache == null || playlist == null) {
			if(downloadItem != null) downloadItem.setVisible(false);
			if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if(deleteItem != null) deleteItem.setVisible(false);
		}
		else {
			String currentUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Remote here means a remote item not yet in the cache; the three items below depend
			// on it.
			boolean isRemoteTrack = (item != null && item.isRemote() && !audioCache.isCached(currentUri));
			if(downloadItem != null) downloadItem.setVisible(isRemoteTrack && canDownload(currentUri));
			// Cancel is offered for both QUEUED and DOWNLOADING states.
			if(cancelDownloadItem != null) cancelDownloadItem.setVisible(isRemoteTrack && isQueuedOrDownloading(currentUri));
			if(deleteItem != null) deleteItem.setVisible(isRemoteTrack && audioCache.isCached(getCurrentUri()));
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        case R.id.preferences: {
		        Intent prefsIntent = new Intent(this, PodcastPreferences.class);
		        startActivity(prefsIntent);
		        return(true);
	        }
	        // Builds "title (artist, album, date) uri", using only the parts that exist. A date
	        // that DateParser cannot parse is left out. For example, artist "A" with no album and
	        // a parsed date gives "Ep (A, <date>) uri", and only album "B" gives "Ep (B) uri".
	        case R.id.share: {
		        String postText = "";
		        String title = getTitle().toString();

				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						String announceText = audioItem.title;

						boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
						boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
						boolean hasDate = (audioItem.date != null && audioItem.date.length() > 0);

						if(hasArtist || hasAlbum || hasDate) {
							announceText = announceText + " (";
							
							if(hasArtist) {
								announceText += audioItem.artist;
								if(hasAlbum) { 
									announceText += ", " + audioItem.album;
								}
								if(hasDate) {
									// Get the date object
									Date date = DateParser.parse(audioItem.date);
									if (date != null) {
										announceText += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
							else {
								if(hasAlbum) { 
									announceText += audioItem.album;
									if(hasDate) {
										// Get the date object
										Date date = DateParser.parse(audioItem.date);
										if (date != null) {
											announceText += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										}
									}
								}
								else if(hasDate) {
									// Get the date object
									Date date = DateParser.parse(audioItem.date);
									if (date != null) {
										announceText += DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}

							announceText += ")";
						}

						announceText = announceText + " ";

						announceText += audioItem.uri;
						postText = announceText;
					}
				}
				else {
					// Falls back to the activity title without a playlist. With a playlist but no
					// item at trackIndex, the text stays empty.
					postText = title;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The built text is placed into the listening_to string before being offered to
				// any app that accepts plain text.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, postText));
				startActivity(sendIntent);
		        return(true);
	        }
	        case R.id.stop: {
				// Stop is sent as a service intent, and only when the service holds this playlist,
				// so another list's playback is left alone.
				if(isPlaylistActive()) {
					Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
		        return(true);
	        }

	        case R.id.download: {
	        	// Calls the bound cache directly; otherwise the DOWNLOAD intent carries the uri
	        	// with AUTOPLAY false so the cache does not start playback.
	        	if(audioCache != null) {
		        	audioCache.download(getCurrentUri(), false, false);
	        	}
	        	else {
		        	// Ask the cache service to download the file
					Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
					startService(audioIntent);
	        	}
		        return(true);
	        }
	        case R.id.cancel_download: {
	        	// Cancel works only through a bound cache; there is no intent fallback.
	        	if(audioCache != null) {
				    audioCache.cancelDownload(getCurrentUri());
	        	}
		        return(true);
	        }
	        case R.id.goto_current_track: {
				// Jumps to the service's current index for this playlist, or shows a toast when
				// there is none or no playlist.
				if(playlist != null) {
					int track = playlist.getCurrentIndex();
					if(track != -1) { 
						loadTrack(track);
			        }
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
		        return(true);
	        }
	        case R.id.rewind: {
				// When the service plays the track on screen, seeks it to the start and resets its
				// saved cache position and the seek bar.
				if(isCurrentTrackActive()) {
					audioService.seekTo(0);
					if(audioCache != null && playlist != null) {
		                AudioItem currentItem = playlist.getItem(trackIndex);
		                if(currentItem != null) {
		                	audioCache.setSavedPosition(currentItem.uri, 0);
		                }
					}

					if(getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
		        return(true);
	        }
	        case R.id.delete: {
	        	// Deletes through the bound cache or, when unbound, through a DELETE intent
	        	// carrying the uri.
	        	if(audioCache != null) {
		        	audioCache.deleteCachedFile(getCurrentUri());
	        	}
	        	else {
		        	// Ask the cache service to delete the file
					Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					startService(audioIntent);
	        	}
		        return (true);
	        }
	     }

	     // Items not handled above go to the base class.
	     return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    if(menu != null) {
	        menu.setHeaderTitle(R.string.audio_context_menu_title);

		    // Apart from the header, the menu stays empty unless the cache is bound and a playlist
		    // is held.
		    if(audioCache != null && playlist != null) {

				// Determine the state of the current item
				AudioItem item = playlist.getItem(trackIndex);
				// A remote item not yet in the cache: offer download, cancel or stream, plus pause
				// and stop when the service is on this track.
				if(item != null && item.isRemote() && !audioCache.isCached(getCurrentUri())) {
					// This is a remote item which appears not to have been downloaded yet
				    if(downloadEnabled && canDownload(getCurrentUri())) {
					    addContextMenuItem(menu, MUSIC_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					    addContextMenuItem(menu, MUSIC_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
				    }
	
			    	if(isQueuedOrDownloading(getCurrentUri())) { 
			    		addContextMenuItem(menu, MUSIC_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				    }
	
				    String cacheUri = getCurrentUri();
					CacheState state = null;
					// Stream is offered unless the cached state is STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED. For example, QUEUED still shows it. The
					// assignment inside the expression stores the state for the later checks.
					boolean showStreamItem = (audioCache != null && ((state = audioCache.getState(cacheUri)) != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED));
				    if(showStreamItem) { 
					    addContextMenuItem(menu, MUSIC_ITEM_PLAY_STREAM, R.string.audio_context_menu_stream);
				    }
	
				    if(isCurrentTrackActive() && audioService.isPlaying()) {
				    	addContextMenuItem(menu, MUSIC_ITEM_PAUSE, R.string.audio_context_menu_pause);
				    }
	
				    if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused() )) {
				    	addContextMenuItem(menu, MUSIC_ITEM_STOP, R.string.audio_context_menu_stop);
				    }
				}
				else {
					// This should be a local item so show the normal play option
					if(audioService != null) {
						if(!isCurrentTrackActive() || !audioService.isPlaying()) {
						    addContextMenuItem(menu, MUSIC_ITEM_PLAY, R.string.audio_context_menu_play);
						}
						if(isCurrentTrackActive() && audioService.isPlaying()) {
					    	addContextMenuItem(menu, MUSIC_ITEM_PAUSE, R.string.audio_context_menu_pause);
					    }
	
					    if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					    	addContextMenuItem(menu, MUSIC_ITEM_STOP, R.string.audio_context_menu_stop);
					    }
					
					}
					else if(!isCurrentTrackActive() || !audioService.isPlaying()) {
					    addContextMenuItem(menu, MUSIC_ITEM_PLAY, R.string.audio_context_menu_play);
					}
				}
				
			    // Rewind appears only once the seek bar has moved past zero.
			    if(seekBar != null && seekBar.getProgress() > 0) {
			   		addContextMenuItem(menu, MUSIC_ITEM_REWIND, R.string.audio_context_menu_rewind);
			    }
	
			    if(audioCache.isCached(getCurrentUri())) {
			   		addContextMenuItem(menu, MUSIC_ITEM_DELETE, R.string.audio_context_menu_delete);
			    }
		    }

	    }
	}

	/**
	 * Adds an item only if its id is not already in the menu, so branches that add the same item
	 * cannot duplicate it.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int resourceId) {
		// Only add the item if it hasn't already been added.
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resourceId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Play uses the preferred mode from preferences, while the stream item below always
	        // forces STREAM.
	        case MUSIC_ITEM_PLAY:
				playItem(playerMode);

				getActivityTitleForAnalytics();
		        return true;

	        case MUSIC_ITEM_PLAY_STREAM:
				playItem(PlaybackMode.STREAM);

				getActivityTitleForAnalytics();
		        return true;

	        // Pauses only when the service is on this exact track of this playlist.
	        case MUSIC_ITEM_PAUSE:
		    	if(isCurrentTrackActive()) {
		    		pausePlayback();
		    	}

		    	return true;
	        case MUSIC_ITEM_STOP:
				if(isPlaylistActive()) {
					Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
		        return true;

	        // Same as the options menu download: fetch without autoplay.
	        case MUSIC_ITEM_DOWNLOAD:
	        	if(audioCache != null) {
		        	audioCache.download(getCurrentUri(), false, false);
	        	}
	        	else {
		        	// Ask the cache service to download the file
					Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
					startService(audioIntent);
	        	}
		        return true;

	        // Sets AUTOPLAY true. When a DOWNLOADED broadcast for this uri carries AUTOPLAY true,
	        // the cache receiver starts playback.
	        case MUSIC_ITEM_DOWNLOAD_AND_PLAY:
	        	if(audioCache != null) {
		        	audioCache.download(getCurrentUri(), false, true);
	        	}
	        	else {
		        	// Ask the cache service to download the file and play it
					Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
					startService(audioIntent);
	        	}

				getActivityTitleForAnalytics();
		        return true;

	        case MUSIC_ITEM_CANCEL_DOWNLOAD:
	        	if(audioCache != null) {
				    audioCache.cancelDownload(getCurrentUri());
	        	}
		        return true;

	        // Same steps as the options menu rewind: seek the service to 0, clear the saved
	        // position, then reset the bar and time text.
	        case MUSIC_ITEM_REWIND:
				if(isCurrentTrackActive()) {
					audioService.seekTo(0);
					if(audioCache != null && playlist != null) {
		                AudioItem current_item = playlist.getItem(trackIndex);
		                if(current_item != null) {
		                	audioCache.setSavedPosition(current_item.uri, 0);
		                }
					}

					if(getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
		        return true;

	        // Same delete path as the options menu.
	        case MUSIC_ITEM_DELETE:
	        	if(audioCache != null) {
		        	audioCache.deleteCachedFile(getCurrentUri());
	        	}
	        	else {
		        	// Ask the cache service to delete the file
					Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					startService(audioIntent);
	        	}
		        return (true);

	        default:
				return super.onContextItemSelected(item);
	    }

	}

	// Helper methods
	private int getSeekPosition() {
		// Get the seek position
		int seekPosition = 0;
		if(getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Starts the service with the intent, then binds if not bound; the UI sync then happens in
	 * onServiceConnected. When already bound, the UI syncs right away.
	 */
	private void startAudioService(Intent audioIntent) {
		startService(audioIntent);
		if(!audioBound) {
			audioBindRequested = true;
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			syncPlaybackUi();
		}
	}

	/**
	 * Nothing happens without a playlist holding an item at trackIndex. Otherwise the item's kind
	 * and cache state choose between a direct PLAY, a PLAY from cache, a stream, or a download
	 * that starts playback on completion.
	 */
	private void playItem(PlaybackMode mode) {
		if(playlist != null && playlist.hasItem(trackIndex)) {
			if(audioService != null) {
				// Hands this playlist to the service before PLAY so the TRACK_INDEX extra refers
				// to it.
				audioService.setPlaylist(playlist);
				audioService.repeatMode = 2;
				audioService.setPlaylistActive(true);
			}

			// Check the item to see if it's playable
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				// File and resource items play directly.
				if(item.isFile() || item.isResource()) {
					// This is a local item which should be alright to play
			    	Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    		audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
			    	audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);

			    	// Store the current seek position
			    	int seekPosition = getSeekPosition();
			    	audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
			    	if(audioCache != null) {
			    		audioCache.setSavedPosition(item.uri, seekPosition);
			    	}
			    	
		    		// Shows PLAYING at once, before the service broadcasts its own state change.
		    		showCacheStatus(CacheState.PLAYING);
					
					startAudioService(audioIntent);
				}
				else if(!item.isStream() && item.isRemote()) {
					// A remote file cannot be played or downloaded without the cache, so the user
					// is told instead.
					if(audioCache == null) {
						Toast.makeText(Podcast27903_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else if(audioCache.isCached(item.uri)) {
						// It's been downloaded so play it from the cache
				    	Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			    		audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
				    	audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
				    	// Store the current seek position
				    	int seekPosition = getSeekPosition();
				    	audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
				    	// Use the same seek position on the item from the cache
				    	audioCache.setSavedPosition(item.uri, seekPosition);

						// If the service is already streaming this same uri, the label stays
						// STREAMING instead of switching to PLAYING.
						if(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							showCacheStatus(CacheState.STREAMING);
						}
						else {
				    		showCacheStatus(CacheState.PLAYING);
						}

						startAudioService(audioIntent);
					}
					else {
						// Stream mode plays the remote uri without downloading. The label shows
						// PLAYING only if the service is already playing this uri from the cache.
						if(mode == PlaybackMode.STREAM) {
					    	Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				    		audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
					    	audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
					    	int seekPosition = getSeekPosition();
					    	audioIntent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
					    	audioCache.setSavedPosition(item.uri, seekPosition);
					    	
							if(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ) {
					    		showCacheStatus(CacheState.PLAYING);
					    	}
					    	else {
					    		showCacheStatus(CacheState.STREAMING);
					    	}

							startAudioService(audioIntent);
						}
						else if(canDownload(item.uri)) {
							String downloadPath = item.uri;
							if(downloadPath != null && downloadPath.length() > 0) {
							    // Start downloading
						    	if(StorageUtils.isAvailable()) {
							    	// Saves the resume point first, so playback after the download
							    	// can begin where the bar was.
							    	audioCache.setSavedPosition(item.uri, getSeekPosition());
							    	// A false return means the cache could not start the download,
							    	// which is reported with a toast.
							    	if(!audioCache.download(downloadPath, false, true)) {
							    		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							    	}
						    	}
						    	else {
						    		Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						    	}
							}
						}
					}
				}
			}
		}
	}

	private boolean isCurrentTrackActive() {
		// True only when bound, the service holds this same playlist, and its current index equals
		// the shown track.
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Marks the cached state PAUSED before sending PAUSE, using the same conditions as
	 * isCurrentTrackActive.
	 */
	private void pausePlayback() {
		if(audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if(audioCache != null) {
				audioCache.setState(getCurrentUri(), CacheState.PAUSED);
			}
			Intent audioIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(audioIntent);
		}
	}

	/**
	 * False when the cache is unbound. Otherwise true for any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING; for example, NONE, PAUSED or CANCELLED allow a download.
	 */
	private boolean canDownload(String uri) {
		// Check whether the item isn't already queued, downloading, downloaded or playing
    	boolean canDownload = false;
		if(audioCache != null) {
			CacheState state = audioCache.getState(uri); 
			if(state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
				canDownload = true;
			}
		}
		return canDownload;
	}

	/**
	 * True only for QUEUED or DOWNLOADING, and false whenever the cache is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
    	boolean isAlreadyOrAboutToDownload = false;
		if(audioCache != null) {
			CacheState state = audioCache.getState(uri); 
			if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING ) {
				isAlreadyOrAboutToDownload = true;
			}
		}
		return isAlreadyOrAboutToDownload;
	}

	private boolean isCurrentUri(String uri) {
		// An empty or null uri never matches, so broadcasts with no uri are ignored even when
		// getCurrentUri is also empty.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	/**
	 * Recomputes each download item's visibility and invalidates the options menu only if one of
	 * them actually changed.
	 */
	private void updateMenuItems() {
		boolean menuChanged = false;

		if(audioCache != null && playlist != null) {
	        // Set the visibility of the download menu item
	        String currentUri = getCurrentUri();
	        AudioItem currentItem = playlist.getItem(trackIndex);
	        boolean isRemote = (currentItem != null && currentItem.isRemote() && !audioCache.isCached(currentUri)); 
	        if(downloadItem != null) {
	            boolean visibilityBefore = downloadItem.isVisible();
	            boolean visibilityAfter = (isRemote && canDownload(currentUri)); 
	            if(visibilityBefore != visibilityAfter) {
	           		downloadItem.setVisible(visibilityAfter);
	    	        menuChanged = true;
	            }
	        }
	        if(cancelDownloadItem != null) {
	            boolean visibilityBefore = cancelDownloadItem.isVisible();
	            // Cancel is visible here only for DOWNLOADING, so a QUEUED item leaves it hidden
	            // until the download begins.
	            boolean visibilityAfter = (isRemote && audioCache != null && audioCache.getState(currentUri) == CacheState.DOWNLOADING); 
	            if(visibilityBefore != visibilityAfter) {
	            	cancelDownloadItem.setVisible(visibilityAfter);
	    	        menuChanged = true;
	            }
	        }
	        if(deleteItem != null) {
	            boolean visibilityBefore = deleteItem.isVisible();
	            boolean visibilityAfter = (isRemote && audioCache.isCached(getCurrentUri())); 
	            if(visibilityBefore != visibilityAfter) {
	            	deleteItem.setVisible(visibilityAfter);
	    	        menuChanged = true;
	            }
	        }
		}
		else {
			if(downloadItem != null && downloadItem.isVisible()) {
	            downloadItem.setVisible(false);
		        menuChanged = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
		        menuChanged = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
		        deleteItem.setVisible(false);
		        menuChanged = true;
			}
		}
        
        if(menuChanged) {
        	// Invalidating makes the system call onPrepareOptionsMenu again, which reapplies its
        	// own visibility rules.
        	supportInvalidateOptionsMenu();
        }
	}

	private void showCacheStatus(CacheState state) {
		// Handle the stopped and ready cases
		if(status_text == null) {
			status_text = (TextView)findViewById(R.id.status_text);
		}
			
		if(status_text != null) {
			// STOPPED and READY clear the line; every other state shows its label.
			if(state == CacheState.STOPPED || state == CacheState.READY) {
				status_text.setText("");
			}
			else {
				status_text.setText(state.getLabel(Podcast27903_Episode.this));
			}
		}
	}

	/**
	 * Returns the cache's state for the uri, or the given default when the cache is unbound or
	 * reports NONE. For example, an unbound cache with default PLAYING gives PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState defaultState) {
		// Look up the cache state for this uri
		CacheState state = CacheState.NONE;
		if(audioCache != null) {
			state = audioCache.getState(uri);
		}

		// If there is no state show the default
		if(state == CacheState.NONE) {
			state = defaultState;
		}
		
		return state;
	}

	private void setStatusText(String message) {
	    if(status_text == null) {
	    	status_text = (TextView)findViewById(R.id.status_text);
	    }
	    
	    if(status_text != null) {
	    	status_text.setText(message);
	    }
	}

	/**
	 * Looks up the elapsed-time view on first use; the blinker and applyTint use the same view.
	 */
	private void setCurrentTimeText(String time) {
		if(time_current == null) {
			time_current = (TextView)findViewById(R.id.time_current);
		}
		
		if(time_current != null) {
			time_current.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if(time_total == null) {
			time_total = (TextView)findViewById(R.id.time_total);
		}
		
		if(time_total != null) {
			time_total.setText(time);
		}
	}

	/**
	 * Exactly one of play or pause is visible at a time, and the button area's tap does the
	 * opposite of the current state.
	 */
	private void updateControls(final boolean isPlaying) {
		if(play_button == null) {
			play_button = (ImageButton)findViewById(R.id.play);
		}
		if(pause_button == null) {
			pause_button = (ImageButton)findViewById(R.id.pause);
		}
		if(buttons_layout == null) {
			buttons_layout = findViewById(R.id.buttons);
		}
		
		if(buttons_layout != null) {
			buttons_layout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);		
		}
		if(play_button != null) {
			play_button.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if(pause_button != null) {
			pause_button.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
		
	/**
	 * Shows the item at the index and makes it the current trackIndex. A missing playlist or
	 * missing item changes nothing. It then syncs cache status, saved position, menus and controls
	 * with the service's current player state.
	 */
	private void loadTrack(int track_index) {
		if(playlist == null) {
			// Nothing to do here
			return;
		}
		
		// Update the current track
		AudioItem item = playlist.getItem(track_index);
        if(item != null) {
	        trackIndex = track_index;

			// Get the values ready for use
			String title = item.title;
			String description = item.description;
			String dateText = "";
			// Parseable dates show as relative time, abbreviated and counted in minutes or more.
			// An unparseable date is shown as its raw text.
			if(item.date != null && item.date.length() > 0) {
				// Get the date object
				Date date = DateParser.parse(item.date);
				Date today = new Date();
				if (date != null) {
					dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				}
				else {
					dateText = item.date;
				}
			}

	        // Set the title text view if available
			TextView heading = (TextView)Podcast27903_Episode.this.findViewById(R.id.title_text);
			if(heading != null) {			
				heading.setText(title);
			}

			// Display the track number
	        TextView track = (TextView)Podcast27903_Episode.this.findViewById(R.id.track_text);
	        String trackOfCountText = null;

			if(trackIndex != -1 && playlist != null) {
				// Shows a 1-based position: index 0 of a 12-item playlist fills x_of_y with 1 and
				// 12.
				trackOfCountText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
				if (track != null) {
					track.setText(trackOfCountText);
					track.setVisibility(View.VISIBLE);
				}
			}
			else if(track != null) {
				track.setVisibility(View.GONE);
			}

			// Display the date
			TextView date = (TextView)findViewById(R.id.date_text);
			if(dateText != null && dateText.length() > 0) {
				if(date != null) {			
					date.setText(dateText);
					date.setVisibility(View.VISIBLE);
				}
			}
			else if(date != null) {
				date.setVisibility(View.GONE);
			}

			// Set the description text view if available
			TextView description_view = (TextView)findViewById(R.id.description_text);
			if(description_view != null) {			
				// A null description shows the no_description text; an empty one is shown as is.
				if(description != null) {
					description_view.setText(description);				
				}				
				else {
					description_view.setText(getString(R.string.no_description));
				}
			}

			// Display the artist
		    String artist = item.artist;
		    TextView artist_heading = (TextView)findViewById(R.id.artist_heading); 
		    View artist_line = findViewById(R.id.artist_line); 
			TextView artistView = (TextView)findViewById(R.id.artist_text);
			// Artist heading, divider line and text appear together only for a non-empty artist.
			if(artist != null && artist.length() > 0) {
				if(artist_heading != null) {
					artist_heading.setVisibility(View.VISIBLE);				
				}
				if(artist_line != null) {
					artist_line.setVisibility(View.VISIBLE);				
				}
				if(artistView != null) {
					artistView.setText(artist);
					artistView.setVisibility(View.VISIBLE);				
				}
			}
			else {
				if(artist_heading != null) {
					artist_heading.setVisibility(View.GONE);				
				}
				if(artist_line != null) {
					artist_line.setVisibility(View.GONE);				
				}
				if(artistView != null) {
					artistView.setVisibility(View.GONE);				
				}
			}

			// Display the cache state
			refreshCacheState(item.uri);
			showDownloadProgress(item.uri);
			
			// Duration is in seconds here but the bar uses milliseconds: 90 seconds sets the max
			// to 90000.
			if(item.duration > 0) {
				setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
				if(getSeekBar() != null) seekBar.setMax(item.duration * 1000);
			}

			// Update the menu according to the current and new track states
			updateGotoMenuItem();
			updateMenuItems();

			// The service's player state decides blinking and the status line, using PLAYING or
			// STOPPED as the default when the cache has no state.
			if(audioService != null) {
				updateControls(audioService.isPlaying());

				PlayerState state = audioService.getPlayerState();
				if(state == PlayerState.Playing) {
					syncPlaybackUi();
					startBlinking();
					showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
				}
				else if(state == PlayerState.Paused) {
					stopBlinking();
					showCacheStatus(CacheState.PAUSED);
				}
				else if(state == PlayerState.Stopped) {
					resetProgress();
					startBlinking();
					showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
				}
				else if(state == PlayerState.Preparing) {
					startBlinking();
					if(playlist != null) {
				        AudioItem currentItem = playlist.getItem(trackIndex);
						if(currentItem != null && currentItem.isRemote()) {
							if(audioCache == null || !audioCache.isCached(currentItem.uri)) {
								// Buffering is shown only for a remote track that is not cached.
								setStatusText(getString(R.string.buffering));
							}
						}
				    }
				}
			}
			
            // Analytics title and view name
            getActivityTitleForAnalytics();

            StringBuilder message = new StringBuilder();
            message.append("Podcast (")
                .append(ActivityIdResolver.getName(this, activityId))
                .append(")");
        }
	}

	/**
	 * Visible when bound, a track is shown, the service holds this playlist, and the playlist's
	 * current index differs from the shown one. For example, current index 2 with index 4 shown
	 * makes it visible.
	 */
	private void updateGotoMenuItem() {
			// Display the follow current track menu if another track of this playlist is active
			if(gotoTrackItem != null) {
				boolean menuChanged = false;
	            boolean visibilityBefore = gotoTrackItem.isVisible();
	            boolean visibilityAfter = (audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex));	
	            if(visibilityBefore != visibilityAfter) {
	            	gotoTrackItem.setVisible(visibilityAfter);
	    	        menuChanged = true;
	            }			

				if(menuChanged) {
		        	supportInvalidateOptionsMenu();
		        }
			}
	}

	private boolean isPlaylistActive() {
		// True when bound and the service holds the same playlist, whatever track it is on.
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	private void syncPlaybackUi() {
		// Always finds the seek bar again, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			boolean playlistIsCurrent = (playlist != null && playlist.isSame(audioService.getPlaylist()));
			boolean isCurrentTrack = (playlistIsCurrent && audioService.currentTrackIndex == trackIndex);

			// When the service is prepared on this very track, its duration and position drive the
			// bar and both time labels.
			if(audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPos = audioService.getPosition();
				if(seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int length = audioService.getDuration();
		        if(length > 0) {
		     	   setTotalTimeText(TimeFormatter.formatMillis(length));
		     	}
				else {
					setTotalTimeText("0:00");
				}

				if(audioService.isPlaying()) {
					// Starts the once-a-second position refresh while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem item = null;
				if(playlist != null) {
			    	item = playlist.getItem(trackIndex);
			    }
				if(audioCache != null && item != null) {
			    	int seekTo = audioCache.getSavedPosition(item.uri);
					if(seekTo > 0) {
						seekBar.setProgress(seekTo);
						setCurrentTimeText(TimeFormatter.formatMillis(seekTo));					
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");					
					}
				}
				else {
					seekBar.setProgress(0);
				}	
			}

			// A new listener is set on each sync, replacing the previous one.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
			   		// Nothing to do here
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. They seek the service only if it is on this track, but
					// the time label and saved cache position update either way.
					if(fromUser) {
						if(audioService != null) {
							boolean playlistIsCurrent = (playlist != null && playlist.isSame(audioService.getPlaylist()));
							boolean isCurrentTrack = (playlistIsCurrent && audioService.currentTrackIndex == trackIndex);
							if(isCurrentTrack) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.formatMillis(progress));

							if(audioCache != null) {
								audioCache.setSavedPosition(getCurrentUri(), progress);
							}
						}
					}
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
			   		// Nothing to do here
				}
			});

			// Shows the pause button only when the service is playing this exact track.
			updateControls(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Moves the bar and time label to the cache's saved position when it is above 0, and otherwise
	 * leaves them as they are.
	 */
	private void showDownloadProgress(String uri) {
		if(audioCache != null) {
			int seekTo = audioCache.getSavedPosition(uri);
			if(seekTo > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(seekTo);
					setCurrentTimeText(TimeFormatter.formatMillis(seekTo));
				}
			}
		}
	}

	/**
	 * Does nothing until the cache is bound.
	 */
	private void refreshCacheState(String uri) {
		if(audioCache != null) {
			CacheState state = audioCache.getState(uri);
			showCacheStatus(state);
		}
	}

	private String getCurrentUri() {
		// Returns an empty string when there is no playlist or no item at trackIndex.
		AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
		return item != null ? item.uri : "";
	}

	/**
	 * Looks the seek bar up again after onStop has cleared it.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Play uses the mode read from preferences in onStart.
			playItem(playerMode);
			
			getActivityTitleForAnalytics();
		}
	}

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
    		// Does nothing unless the service is on this track.
    		pausePlayback();
		}
	}

	private void stopBlinking() {
		if(blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * The task starts only once time_current has been found, and the time becomes visible at once.
	 */
	private void startBlinking() {
		if(blinker != null) {
	        if(time_current != null) {
	            blinker.start();
	            time_current.setVisibility(View.VISIBLE);
	        }
		}
	}

	// Binding to the services
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
    		// Reads the service through the binder's serviceRef. If that yields null, audioBound
    		// stays false and nothing else changes.
    		audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    		if(audioService != null) {
    			audioBound = true;
    			syncPlaybackUi();

        		// With a playlist, the service's own instance is adopted when it is the same list.
        		// A different list replaces the service's only when that list is not preparing,
        		// playing or paused. An empty or null service playlist is always replaced.
        		if(playlist != null) {
        			Playlist servicePlaylist = audioService.getPlaylist();
        			if(servicePlaylist != null && servicePlaylist.size() != 0) {
            			if(playlist.isSame(servicePlaylist)) {
                			playlist = servicePlaylist;
                		}
                		else if(servicePlaylist.playerState != PlayerState.Preparing && servicePlaylist.playerState != PlayerState.Playing && servicePlaylist.playerState != PlayerState.Paused) {
                    		audioService.setPlaylist(playlist);
                    		audioService.repeatMode = 2;
                		}
            		}
                	else {
                		audioService.setPlaylist(playlist);
                		audioService.repeatMode = 2;
                	}

					// Lets onPrepareOptionsMenu recompute the goto and download items now that the
					// service is known.
					supportInvalidateOptionsMenu();

                	// Stop blinking if the current track is paused
                	if(audioService != null) {
                		// A service paused on this same item should show a steady time, so
                		// blinking stops.
                		if(playlist.getCurrentIndex() == trackIndex && (audioService.state == PlayerState.Paused)) {
                			AudioItem item = playlist.getCurrentItem();
                			if(item != null && item.isSameAs(audioService.getCurrentItem())) {
                				stopBlinking();
                			}
                		}
                	}
        		}
        		else {
        			// Without a playlist, the service's list is adopted if it uses player type 2
        			// and names this class or contains its activity id. Its current track is then
        			// loaded.
        			Playlist servicePlaylist = audioService.getPlaylist();
        			
        			if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
        				// Check if we're the current activity
        				String className = Podcast27903_Episode.this.getClass().getName();
        				if(className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityId)) {
                			playlist = servicePlaylist;
                			loadTrack(playlist.getCurrentIndex());
        				}
        			}
        		}
    		}
        }
 
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the reference and bound flag are cleared; the bind-request flag stays as it
        	// was.
        	audioBound = false;
        	audioService = null;
           }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// cacheBound is set even when the reference comes back null; the null check guards
        	// only the work below.
        	audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
				if(audioCache != null) {				
					// Load the cache index
					audioCache.loadCache("Podcast27903_cache.dat");
					
					// Update the status with the current item's cache status
	        		if(playlist != null) {
	    		        AudioItem currentItem = playlist.getItem(trackIndex);
	    				if(currentItem != null) {
	    					refreshCacheState(currentItem.uri);

	    					boolean showProgress = true;
	    					// When the service is on this exact track, syncPlaybackUi shows the
	    					// live position, so the saved position is not applied.
	    					if(audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
	    						// Currently serving this item
	    						showProgress = false;
	    					}
	    					
							if(showProgress) {
	    						showDownloadProgress(currentItem.uri);
	    					}
	    				}

	    				// Update the menu
	    	    		updateMenuItems();
	    	        }
		        }
        }

		        @Override
		        public void onServiceDisconnected(ComponentName className) {
		        	cacheBound = false;
		        	audioCache = null;
		           }
    };

    
	// ------------------------------------------------------------------------
	// Dynamic receiver for audio playback messages from service		
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	            String action = intent.getAction();

	            if("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
	            	String state = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
	            	int playerType = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
		            AudioItem current = intent.getParcelableExtra("com.mivorio.dev245803.app705674.extra.CURRENT_ITEM");

	            	// Ignore all state changes except from the MediaPlayer and if the track being sent is this track
	    			if(playerType == 2 && (playlist != null && current != null && playlist.getCurrentIndex() == trackIndex && current.isSameAs(playlist.getCurrentItem()))) 
	    			{
	    				// The STATE extra must be the exact name of a PlayerState constant, or
	    				// valueOf throws.
	    				PlayerState newState = PlayerState.valueOf(state);
		            	updateControls(newState == PlayerState.Playing);
	
		            	if(newState == PlayerState.Playing) {
		            		syncPlaybackUi();
		            		startBlinking();
		            		showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
		            	}
	        			else if(newState == PlayerState.Paused) {
	        				stopBlinking();
	            			showCacheStatus(CacheState.PAUSED);
	        			}
		            	else if(newState == PlayerState.Stopped) {
	        				resetProgress();

	            			startBlinking();
		            		showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
		            	}
		            	else if(newState == PlayerState.Preparing) {
	            			startBlinking();
	            			// Show buffering only for a remote track that isn't cached
	            			if(playlist != null) {
						        AudioItem item = playlist.getItem(trackIndex);
								if(item != null && item.isRemote()) {
									if(audioCache == null || !audioCache.isCached(item.uri)) {
										setStatusText(getString(R.string.buffering));
									}
								}
						    }
	            		}

		            	// A playing state can change which track is current, so the goto item is
		            	// rechecked.
		            	if(PlayerState.valueOf(state) == PlayerState.Playing) {
		                	updateGotoMenuItem();
		                }
	    			}
	    			else {
	    				resetProgress();
	    				updateControls(false);
						startBlinking();
	    			}
	            }
	            else if("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
	            	String file = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
		            // Updates only for the shown episode, and saves each reported position in the
		            // cache as the resume point.
		            if(isCurrentUri(file)) {
		            	int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
		        		if(getSeekBar() != null) {
			        		seekBar.setProgress(seekPosition);
			        		setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
			        	}

		        		if(audioCache != null) {
	    	        		audioCache.setSavedPosition(file, seekPosition);
		        		}
	    	        }
            	}
            	else if("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            		// Nothing to do here 
            	}
            	else if("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action)) {
            		int newTrack = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", -1);
        			// Loads the new index of this playlist only if it differs; an index of -1 or any
        			// index without an item leaves the track unchanged.
        			if(newTrack != trackIndex && isPlaylistActive()) {	
            			// Load the new track selected by the audio service
            			loadTrack(newTrack);
            		}
            	}
	    	    else if("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {
	    	    	// Errors are shown only while the service is bound.
	    	    	if(audioService != null) {
		            	showCacheStatus(CacheState.ERROR);
	    	    	}
	    	    }
	    }
	}
	
	// ------------------------------------------------------------------------
	// Dynamic receiver for file downloads from service		
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	            String action = intent.getAction();

	            if("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS".equals(action)) {
	            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");

		            // Progress counts only for the shown episode's uri.
		            if(fromUri != null && fromUri.length() > 0 && isCurrentUri(fromUri)) {
	            	
		            	// Get the progress from the extras
		            	long progress_bytes = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.PROGRESS_BYTES", 0);
		            	long total_bytes = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.TOTAL_BYTES", 0);
		            	
		            	// A known total shows "x of y" text and a progress bar. An unknown total
		            	// (0) shows only the byte count so far.
		            	if(total_bytes > 0) {
		            		setStatusText(TimeFormatter.formatByteProgress(context, progress_bytes, total_bytes, context.getString(R.string.downloading_x_of_y_bytesize)));              		

		            		// Both byte counts go through the same conversion, so the bar's max
		            		// and progress use the same units.
		            		int downloaded = TimeFormatter.toProgressValue(progress_bytes);
		            		int total = TimeFormatter.toProgressValue(total_bytes);
		            		
		            		if(downloadProgress == null) {
		            			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		            		}
		            		
		            		if(downloadProgress != null) {
		            			downloadProgress.setMax(total);
		            			downloadProgress.setProgress(downloaded);
		            			// The bar hides itself once downloaded reaches total.
		            			downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
		            		}
		            	}
		            	else {
		            		setStatusText(TimeFormatter.formatByteCount(context, progress_bytes, context.getString(R.string.downloading_x_bytesize)));              		
		            	}

	                	// Update the download and cancel
	            		updateMenuItems();
		            }
	            }
	            else if("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");

		            // Cancellation shows CANCELLED, hides the bar and updates the menu items.
		            if(fromUri != null && fromUri.length() > 0 && isCurrentUri(fromUri)) {
		        		showCacheStatus(CacheState.CANCELLED);
						
	        			if(downloadProgress == null) {
	            			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	            		}
	            		
	            		if(downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
	            		}
	            		
	                	// Update the download and cancel
	            		updateMenuItems();
		            }
	            }
	            else if("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR".equals(action)) {
	            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
		            if(fromUri != null && fromUri.length() > 0 && isCurrentUri(fromUri)) {
		    			String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
		    			// A message from the downloader is shown in error_message; otherwise the
		    			// generic ERROR label appears.
		    			if(message != null && message.length() > 0) {
	    		    		setStatusText(context.getString(R.string.error_message, message));	  
		    			}
		    			else { 
		    				showCacheStatus(CacheState.ERROR);				
		    			}


		    			if(downloadProgress == null) {
	            			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	            		}
	            		
	            		if(downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
	            		}

	                	// Update the download and cancel
	            		updateMenuItems();
		            }
	            }
	    }
	}

	// ------------------------------------------------------------------------
	// Dynamic receiver for audio cache messages from service		
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	            String action = intent.getAction();


	            if("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {
		            // Only react to our own cache file 
	            	String file = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");

		            // Reacts only to the index file this screen loads and saves.
		            if(file != null && file.equals("Podcast27903_cache.dat")) {
                    	updateMenuItems();
		            }
            	}
	            else if("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
		            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    	updateMenuItems();
		            }
            	}
	            else if("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
		            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

		            	if(downloadProgress == null) {
	            			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	            		}
	            		
	            		if(downloadProgress != null) {
		            		downloadProgress.setVisibility(View.GONE);
	            		}
	            		
                    	updateMenuItems();

                    	// Does the item want to start playing immediately?
		            	boolean play = intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
		            	// With AUTOPLAY true, playback starts on the shown track. This PLAY intent
		            	// carries no SEEK_TO extra, unlike the ones built in playItem.
		            	if(play) {
		            		// Start playback
					    	Intent downloadComplete = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					    	showCacheStatus(CacheState.PLAYING);
					    	
					    	if(fromUri != null) {
					    		if(audioCache != null && playlist != null) {
					        		// -1 means the service is not on this track, so only the state
					        		// is stored. Otherwise the service's current position for this
					        		// track is saved.
					        		int lastPosition = -1;
					        		if(isCurrentTrackActive()) {
					        			lastPosition = audioService.getPosition();
					        		}
					        		if(lastPosition != -1) {
										audioCache.setPositionAndState(fromUri, lastPosition, CacheState.PLAYING);
					        		}
					        		else {
										audioCache.setState(fromUri, CacheState.PLAYING);
					        		}
					    		}
					    	}
					    	
				    		downloadComplete.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
					    	downloadComplete.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);

				    		startAudioService(downloadComplete);
		            	}
		            	else {
	                    	// Without autoplay the status shows DOWNLOADED. The state is stored
	                    	// along with the service position when the service is on this track.
	                    	showCacheStatus(CacheState.DOWNLOADED);

					    	if(fromUri != null) {
								if(audioCache != null && playlist != null) {
					        		int lastPosition = -1;
					        		if(isCurrentTrackActive()) {
					        			lastPosition = audioService.getPosition();
					        		}
					        		if(lastPosition != -1) {
										audioCache.setPositionAndState(fromUri, lastPosition, CacheState.DOWNLOADED);
					        		}
					        		else {
										audioCache.setState(fromUri, CacheState.DOWNLOADED);
					        		}
								}		            		
					    	}
		            	}
		            }
            	}
            	else if("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {
	            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
		            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
		            	
		            	// Shows the deleted notice at once, then the delayed task below replaces
		            	// it with the live state.
		            	setStatusText(context.getString(R.string.status_deleted));
		            	
	            		if(handler != null) {
		            		// Refresh the status after a delay
		            		Runnable refreshCacheStateRunner = new Runnable() {
		            		    @Override
		            		    public void run() {
		            		    	// After the delay, the status reflects the service's playing
		            		    	// or paused state, or else the cache's state for the current
		            		    	// uri.
		            		    	if(audioService != null) {
		            		    		if(audioService.isPlaying()) {
		            		    			showCacheStatus(CacheState.PLAYING);
		            		    		}
		            		    		else if(audioService.isPaused()) {
		            		    			showCacheStatus(CacheState.PAUSED);
		            		    		}
		            		    		else if(audioCache != null) {
						                    	showCacheStatus(audioCache.getState(getCurrentUri()));
			            		    	}
		            		    	}
		            		    	else if(audioCache != null) {
			                    		showCacheStatus(audioCache.getState(getCurrentUri()));
		            		    	}

		            		    	updateMenuItems();
		            		    }
		            		 };
		            		// The deleted notice stays visible for 4500 ms before the refresh
		            		// runs.
		            		handler.postDelayed(refreshCacheStateRunner, 4500);
	            		}

			            String message = context.getString(R.string.downloaded_file_deleted); 
		        		Toast.makeText(Podcast27903_Episode.this, message, Toast.LENGTH_LONG).show();
		            }
            	}
            	else if("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action)) {
	            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
		            // A cancel from the cache shows CANCELLED and updates the menu items.
		            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	            		showCacheStatus(CacheState.CANCELLED);
                    	updateMenuItems();
		            }
            	}
	    	    else if("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {
	    	    	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
		            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

		            	String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
		            	// Same message handling as download errors: a specific message if present,
		            	// else the generic ERROR label.
		            	if(message != null && message.length() > 0) {
				        	setStatusText(context.getString(R.string.error_message, message));              		
	            		}
	            		else {
	    	        		showCacheStatus(CacheState.ERROR);
	            		}        		
				    
						updateMenuItems();
		            }
	    	    }
	    	    else if("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    	    	String file = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
		            // This broadcast names the uri in FILE, not FROM_URI. The STATUS extra must be
		            // an exact CacheState name.
		            if(file != null && file.length() > 0 && file.equals(getCurrentUri())) {
	    	    		String newState = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATUS");
	    	    		if(newState != null) {
	    	    			CacheState state = CacheState.valueOf(newState);
	    	    			showCacheStatus(state);
	    	    			updateMenuItems(); 
	    	    		}
		            }
	    	    }
	    }
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Type label reported to analytics for this screen.
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
	    	return getString(R.string.Podcast27903_activity_title);
	   }

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int optimalTextColor) {
		// -1 means no swatch: backgrounds stay as they are, but the tint is still applied with the
		// given text color.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.swatchColor);
			}
		}

		applyTint(optimalTextColor);
	}

	private void applyTint(int optimalTextColor) {
		// -1 asks for a color derived from the toolbar theme. A theme id of 0 leaves tintColor
		// unchanged.
		if(optimalTextColor == -1) {
			// Derive the color from the toolbar's theme
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(theme != 0) {
				int color = ThemeUtils.getColorFromTheme(this, theme);
				tintColor = ThemeUtils.getOptimalTextColor(color);
			}
		}
		else {
	        tintColor = optimalTextColor;
		}

		// Views are found again on each call, so tinting works before the cached view fields are
		// set.
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(tintColor);
		}

		// Set the status text to the current color.
	    TextView status = (TextView)findViewById(R.id.status_text);
	    if(status != null) {
	    	status.setTextColor(tintColor);
	    }
	
	    TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(tintColor);
		}

		TextView track = (TextView)findViewById(R.id.track_text);
		if(track != null) {
			track.setTextColor(tintColor);
		}

		TextView date = (TextView)findViewById(R.id.date_text);
		if(date != null) {
			date.setTextColor(tintColor);
		}
	}

	@Override
	protected void setContentView() {
        // The episode layout holds every view id this class looks up.
        setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// False tells the base class not to apply its own window color to this screen.
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		// Marks this as a detail screen for the base class.
		return true;
	}
	
	// Classes
	private Runnable progressUpdater = new Runnable() { 
		// Runs on the seek bar's queue and reposts itself every 1000 ms only while playing.
		// Pausing, stopping, losing the service or onStop clearing seekBar end the loop.
		@Override
		public void run() {
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean playlistIsCurrent = (playlist != null && playlist.isSame(audioService.getPlaylist()));
				boolean isCurrentTrack = (playlistIsCurrent && audioService.currentTrackIndex == trackIndex);

				// Only the shown track moves the bar; otherwise the loop keeps running without
				// changing it.
				if(isCurrentTrack) {
					int fPosition = audioService.getPosition();
					if(fPosition > 0) {
						seekBar.setProgress(fPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(fPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);				
				}
			}
		}
	};

	/**
	 * Sets the bar and elapsed time back to zero, for example when the service stops or switches
	 * to another track.
	 */
	private void resetProgress() {   	
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * -1 until onCreate resolves it; onServiceConnected uses it to recognise this screen's
	 * playlist.
	 */
	int activityId = -1;
	/**
	 * -1 means no track is shown. loadTrack sets it only when the playlist has an item at the new
	 * index.
	 */
	private int trackIndex = -1;

	/**
	 * Shared with the service when this list is the active one, as set in onServiceConnected.
	 */
	private Playlist playlist;

	/**
	 * Defaults to streaming until onStart reads the preferred mode.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;

}
