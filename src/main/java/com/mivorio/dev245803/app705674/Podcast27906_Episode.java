/*
 * Shows one playlist episode: its title, track number, relative date, description and artist, a
 * seek bar, play and pause buttons, and a status line for cache or playback state. onStart binds
 * AudioService and AudioCacheService and registers three broadcast receivers; onStop saves the
 * cache and undoes all of it. The shared playlist and trackIndex fields decide which item every
 * menu, receiver and button acts on, and loadTrack is the one place that moves trackIndex and
 * redraws the episode. Playback is requested by starting AudioService with action intents that
 * carry the track index, player type 2 and a seek position. Downloads call the bound cache service
 * directly, or send it a started-service intent when it is not bound.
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

public class Podcast27906_Episode extends MivorioActivity 
{ 	
	/**
	 * -1 means not yet resolved. onCreate looks the id up once through ActivityIdResolver, and
	 * loadTrack later passes it to ActivityIdResolver.getName.
	 */
	int podcastSourceId = -1;
	
	/** Current track. */
	private int trackIndex = -1;
	/**
	 * The list that trackIndex indexes into. It is taken from Podcast27906_PlaylistManager, or
	 * adopted from the audio service on bind when this screen has none. While it is null,
	 * loadTrack returns early and the menus show no track-specific items.
	 */
	private Playlist playlist;
	
	/**
	 * Flip-flop state for blinkTimer. A tick shows the time text when this is true and hides it
	 * when false, then inverts it, so successive ticks alternate between visible and invisible.
	 */
	private boolean blinkVisible;
	
	// Toggles the visibility of the current time text while playback is paused
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
	{
		@Override
		public void run()
		{
			// currentTimeText is only found lazily by setCurrentTimeText, so a tick that comes
			// before any time text has been set changes nothing.
			if (currentTimeText != null)
			{
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private ImageButton playButton; 
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Static, so it is shared by every instance. While it is false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items, and onCreateContextMenu adds neither download entry.
	 */
	private static boolean canDownload = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item. When true, it pins the item to the
	 * toolbar with a share icon.
	 */
	private boolean showShare = false;
	
	/**
	 * The mode used by the play button and the context Play entry. onStart overwrites it from
	 * PodcastPreferences on every start, so a preference change takes effect the next time the
	 * screen becomes visible.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	
	// Toolbar and Swatch colors
	private int swatchColor;
	
	/**
	 * Bound to the thread that constructs the activity. It is used to post the delayed status
	 * refresh that follows a delete broadcast.
	 */
	private final Handler handler = new Handler();
	
	//------------------------------------------------------------------------
	
	private static ParentChecker parentChecker = new ParentChecker();
		
	@Override
	protected boolean isParentReachable () 
	{	
		// Reachability is delegated to the shared static ParentChecker with the key "material".
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray () 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity () 
	{	
		return true; 	
	}
	
	//------------------------------------------------------------------------
	
	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}
	
	//------------------------------------------------------------------------
	
	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	//------------------------------------------------------------------------	

	@Override
	protected void setContentView ()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	//------------------------------------------------------------------------	

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	//------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast27906_activity_title);
		
		// The lookup is skipped if the field is already set; updatePlayPauseButtons repeats the
		// same lazy lookup. Registering each button, and the buttons area below, means a long
		// press on any of them opens the menu built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		// The id is resolved once per instance; later onCreate calls on the same object keep the
		// first value.
		if (podcastSourceId == -1)
			podcastSourceId = ActivityIdResolver.getActivityId(this, "com.mivorio.dev245803.app705674.Podcast27906");
		
		// On re-creation, "Track" holds the index written by onSaveInstanceState. If loadTrack is
		// skipped here for lack of a playlist, onStart loads a non -1 trackIndex once it has
		// fetched one.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		
		// The launch intent's TRACK_INDEX is used only when no index was restored. onStart repeats
		// this intent check after fetching the playlist.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int newValue = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27906_PlaylistManager.getCurrentPlaylist();
				loadTrack(newValue);
			}
		}
		
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyTint to derive the colour from the toolbar theme, not from a given value.
		applyTint(-1);
	}
	
	//------------------------------------------------------------------------
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// The screen is reused for a new launch. The manager's current playlist replaces ours only
		// when it is non-null. A TRACK_INDEX of -1, or a missing one, keeps the episode shown now.
		if (intent != null)
		{
			setIntent(intent);
			
			Playlist newPlaylist = Podcast27906_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			
			int newValue = intent.getIntExtra("TRACK_INDEX", -1);
			if (newValue != -1)
				loadTrack(newValue);
		}
	}
	
	//------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() 
	{		
		// The blink task is stopped so it does not keep toggling the time text of a screen that is
		// being destroyed.
		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}
	
	//------------------------------------------------------------------------
	
	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Podcast27906_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Podcast Episode";
	}
	
	//------------------------------------------------------------------------
	//
	//                          Options Menu Handling
	//                              Start
	//------------------------------------------------------------------------
	
	private MenuItem goToTrackItem;
	/**
	 * Captured in onCreateOptionsMenu so that onPrepareOptionsMenu, updateDownloadMenuItems and
	 * updateGoToTrackItem can toggle visibility. Each stays null until the menu exists, and every
	 * user checks for that.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShare) 
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) 
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
				if (shareItem != null) 
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The superclass three-argument variant finishes menu setup and supplies the return value.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToTrackItem != null)
		{
			// Go-to-track is visible only when the service holds this playlist, the playlist has a
			// current index, and that index differs from the shown track. Example: the service is
			// on index 4 and this screen shows 2, so it is visible; when the screen shows 4, it is
			// hidden.
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isPlaylistActive && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			else
			{
				goToTrackItem.setVisible(false);
			}
		}
		
		if (canDownload && audioCacheService != null && playlist != null)
		{
			String currentUri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			
			boolean showDownloadItems = (currentItem != null) && currentItem.isRemote()
					// If the file is already in the cache, don't show the item, since there's 
					// nothing to download
					&& !audioCacheService.isCached(currentUri);
			
			// Download needs a remote item that is not cached and whose cache state is not QUEUED,
			// DOWNLOADING, DOWNLOADED or PLAYING.
			if (downloadItem != null)
				downloadItem.setVisible(showDownloadItems && isDownloadable(currentUri));
			
			// Cancel is offered while the cache reports QUEUED or DOWNLOADING for this uri.
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(showDownloadItems && isQueued(currentUri));
			
			if (deleteItem != null)
				deleteItem.setVisible(showDownloadItems && audioCacheService.isCached(getCurrentUri()));
		}
		else
		{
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
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		
		switch (item.getItemId()) 
		{
			// This jumps the screen to whichever index the playlist marks as current. It toasts
			// when there is no current index or no playlist.
			case R.id.goto_current_track:
				{
					if (playlist != null)
					{
						int currentIndex = playlist.getCurrentIndex();
						if (currentIndex != -1)
							loadTrack(currentIndex);
						else
							Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					handled = true;
				}
				break;
				
			// Builds "title (artist, album, date) uri", where each part appears only if present.
			// Example: title "Ep 5", artist "Ann", no album, and a date that parses gives "Ep 5
			// (Ann, <short date>) " followed by the uri. A date that fails to parse is simply left
			// out.
			case R.id.share:
				{
					String message = "";
					String activityTitle = getTitle().toString();
					
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							String title = item2.title;
							String artist = item2.artist;
							String album = item2.album;
							String dateString = item2.date;
							
							boolean showArtist = (artist != null && artist.length() > 0);
							boolean showAlbum = (album != null && album.length() > 0);
							boolean showDate = (dateString != null && dateString.length() > 0);    
							
							if (showArtist || showAlbum || showDate)
							{
								title += " (";
								if (showArtist)
								{
									title += artist;
									if (showAlbum)
										title += ", " + album;
									if (showDate)
									{
										Date date = DateParser.parse(dateString);
										if (date != null)
											title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
													DateUtils.FORMAT_SHOW_DATE     |
													DateUtils.FORMAT_ABBREV_ALL 	);
									}	
								}
								else if (showAlbum)
								{
									title += album;
									if (showDate)
									{
										Date date = DateParser.parse(dateString);
										if (date != null)
											title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
													DateUtils.FORMAT_SHOW_DATE     |
													DateUtils.FORMAT_ABBREV_ALL 	);
									}
								}
								else if (showDate)
								{
									Date date = DateParser.parse(dateString);
									if (date != null)
										title += DateUtils.formatDateTime(this, date.getTime(), 
												DateUtils.FORMAT_SHOW_DATE     |
												DateUtils.FORMAT_ABBREV_ALL 	);
								}
								
								title += ")"; 
							}
							// If the playlist has no item at trackIndex, message stays empty. Only
							// a missing playlist falls back to the screen title.
							message = title + " " + item2.uri;	
						}
					}
					else
					{
						message = activityTitle;
					}
					
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain"); 
					// The message is wrapped in the listening_to format string, and the system
					// chooser handles the plain-text ACTION_SEND.
					share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
					startActivity(share);
				}
				handled = true;
				break;
				
			case R.id.preferences:
				{
					Intent intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);	
				}
				handled = true;
				break;
				
			case R.id.rewind:
				{
					if (isCurrentTrackPlaying())
					{
						// Rewind seeks the service and resets the cached position and the seek
						// bar when the service plays this screen's track.
						audioService.seekTo(0);
						// The saved position is reset to 0 as well, so that syncPlaybackUi and
						// restoreDownloadProgress do not bring back the old offset the next time
						// this episode is shown.
						if (audioCacheService != null)
						{
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(trackIndex);   
								if (audioItem != null)
									audioCacheService.setSavedPosition(audioItem.uri, 0);
							}
						}
						
						if (getSeekBar() != null) 
						{
							if (isCurrentTrackPlaying())
							{
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}
					}
				}
				handled = true;
				break;
				
			case R.id.stop:
				{
					// STOP is sent as a started-service intent, and only when the service holds
					// this playlist. The service then broadcasts its new state to
					// AudioServiceReceiver.
					if (isPlaylistActive())
					{
						Intent stopIntent = new Intent(
								"com.mivorio.dev245803.app705674.audio.action.STOP",
								null, 
								getApplicationContext(), 
								AudioService.class);
	
						startService(stopIntent);
					}
				}
				handled = true;
				break;
				
			case R.id.download:
				{
					// When the cache is bound, the download is requested directly without
					// autoplay. Otherwise the same request goes out as a DOWNLOAD intent carrying
					// FROM_URI and AUTOPLAY=false.
					if (audioCacheService != null)
						audioCacheService.download(getCurrentUri(), false, false);
					else
					{
						Intent intent = new Intent(
								"com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
						
						intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
						intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
						
						startService(intent);
					}
				}
				handled = true;
				break;
				
			case R.id.cancel_download:
				{
					// Cancel has no intent fallback, so it does nothing while the cache service is
					// unbound.
					if (audioCacheService != null)
						audioCacheService.cancelDownload(getCurrentUri());
				}
				handled = true;
				break;
				
			case R.id.delete:
				{
					if (audioCacheService != null)
						audioCacheService.deleteCachedFile(getCurrentUri());
					else 
					{
						Intent intent = new Intent(
								"com.mivorio.dev245803.app705674.AudioCache.action.DELETE",
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
						
						intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
						
						startService(intent);
					}
				}
				handled = true;
				break;
				
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	//------------------------------------------------------------------------
	//
	//                          Options Menu Handling
	//                               End
	//------------------------------------------------------------------------
	
	private boolean cacheBound;
	/**
	 * cacheBindRequested is set as soon as bindService is called, so an onStart that runs before
	 * the connection arrives does not bind a second time. cacheBound is set on connect. onStop
	 * clears both.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Same pair of flags for the audio service. audioBound is set only after the binder returns a
	 * non-null service.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	
	private FileDownloaderReceiver downloaderReceiver;
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		if (playlist == null)
		{
			// The playlist is fetched only when this screen has none yet, so a playlist adopted
			// from the service survives stop and start.
			playlist = Podcast27906_PlaylistManager.getCurrentPlaylist();  
			playlist = Podcast27906_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{			
			// A non -1 trackIndex, whether restored or shown before the stop, takes priority over
			// the intent extra. The intent is consulted only for a screen that has never loaded a
			// track.
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				Intent intent2 = getIntent();  
				if (intent2 != null)
				{
					// Check to see if we were launched using an intent that provides a valid track index   
					int newValue = intent2.getIntExtra("TRACK_INDEX", -1);
					if (newValue != -1)
						loadTrack(newValue);
				}
			}
		}
		
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the audio service to check what's currently playing and adjust our buttons accordingly.
		if (!audioBound && !audioBindRequested)
		{
			// The request flag is set before bindService so that a repeated onStart sees the bind
			// as already pending.
			audioBindRequested = true;
			
			Intent intent = new Intent(
					"com.mivorio.dev245803.app705674.audio.action.START",
					null, 
					getApplicationContext(), 
					AudioService.class);
			
			// Player type 2 is the same value this screen puts in PLAY intents and the value
			// AudioServiceReceiver requires before it acts on a state broadcast.
			intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			
			Intent intent = new Intent(
					"com.mivorio.dev245803.app705674.AudioCache.action.START",
					null, 
					getApplicationContext(), 
					AudioCacheService.class);
			
			// When the cache connects, cacheConnection loads Podcast27906_cache.dat before it
			// reads any state.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field. Each start/stop pair therefore registers it once.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				this.registerReceiver(audioReceiver, filter);
		}
		
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = 
					new IntentFilter("com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, downloaderFilter);
		}
		
		if (cacheReceiver == null)
		{
			// The actions registered here decide which branches of AudioCacheServiceReceiver can
			// run.
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, cacheFilter);
		}
		
		// If the audio service is not bound yet, syncPlaybackUi changes nothing; audioConnection
		// calls it again once the service connects.
		syncPlaybackUi();
	}
	
	//------------------------------------------------------------------------
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	//------------------------------------------------------------------------
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	//------------------------------------------------------------------------
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// Save the current cache data structure to a file
		if (audioCacheService != null)
		{
			// Saves the cache to the same file name that cacheConnection loads, so download and
			// position states persist between visits.
			audioCacheService.saveCache("Podcast27906_cache.dat");
		}
		else
		{
			Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", "Podcast27906_cache.dat");
			startService(intent);
		}
		
		if (audioBound)
		{
			// Unbinding also clears the request flag and the service reference, so the next
			// onStart binds again and no code uses a stale service.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) 
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// The cached views are dropped and looked up again when next needed. With seekBar and
		// audioService both null, a pending seekUpdater run does nothing and does not repost
		// itself.
		statusText = null;
		seekBar = null;
	}
	
	//------------------------------------------------------------------------  
		
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the track index is saved. The playlist comes back from the manager or the service.
		outState.putInt("Track", trackIndex);
	}

	//------------------------------------------------------------------------  
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	//------------------------------------------------------------------------

	private final class PlayClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View view) 
		{
			// Uses the preferred playerMode. The context menu's Stream entry passes STREAM
			// explicitly instead.
			playTrack(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	//------------------------------------------------------------------------

	private final class PauseClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View view) 
		{
			pausePlayback();
		}
	}
	
	/**
	 * Kept as single instances so updatePlayPauseButtons can point buttonsView at whichever action
	 * is the opposite of the current state.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	//------------------------------------------------------------------------
	
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Dispatches on the broadcast action. Only STATE_CHANGED is filtered down to this
			// screen's player type and track. POSITION_CHANGED is matched by file uri, and
			// TRACK_CHANGED by playlist.
			String action = intent.getAction();
			
	        if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) 
	        {
	        	String st = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
	        	int playerType = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
	        	AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app705674.extra.CURRENT_ITEM");
	        	
	        	// Only handle messages for our player type, our playlist and our track
	        	if (playerType == 2 && playlist != null && currentItem != null
	        			&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
	        	{
					// The STATE extra must be the name of a PlayerState constant, since valueOf is
					// applied to it here and again further down.
					PlayerState newState = PlayerState.valueOf(st);
					updatePlayPauseButtons(newState == PlayerState.Playing);

					// Playing: syncPlaybackUi restores the seek bar and starts the one-second
					// updater, the time stops blinking, and the status shows the cache's state for
					// this uri, or PLAYING when the cache has none.
					if (newState == PlayerState.Playing)
					{
			        	syncPlaybackUi();
						stopBlinking();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
					}
					else if (newState == PlayerState.Paused)
					{
						// Paused: the current time blinks and the status shows PAUSED whatever the
						// cache reports.
						startBlinking();
						showCacheStatus(CacheState.PAUSED);
					}
					else if (newState == PlayerState.Stopped)
					{
						// Stopped: the slider returns to zero, and the status comes from the cache
						// or falls back to STOPPED, which showCacheStatus shows as an empty line.
						resetSeekBar();
						stopBlinking();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
					}
			        else if (newState == PlayerState.Preparing)
			        {
			        	stopBlinking();
			        	
			        	if (playlist != null)
			        	{
							AudioItem audioItem = playlist.getItem(trackIndex);
			        		if (audioItem != null)
			        		{
			        			// Show "buffering" message only for remote items that aren't in the cache
			        			if (audioItem.isRemote() && 
			        				(audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
			        			{
			        				// Local files and cached remote items start quickly, so the
			        				// buffering text is kept for remote items that have not been
			        				// downloaded.
			        				setStatusText(getString(R.string.buffering));
			        			}
			        		}
			        	}
			        }
					
					if (PlayerState.valueOf(st) == PlayerState.Playing)
						updateGoToTrackItem();	
	        	}
	        	else
	        	{
	        		// Stop the seekbar and reset the slider
					resetSeekBar();
					// Any state broadcast for another player type, playlist or track makes this
					// screen look idle: the play button shows and the time stops blinking.
					updatePlayPauseButtons(false);
					stopBlinking();
	        	}
	        }
	        else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) 
	        {
	        	String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
        		// Positions are in milliseconds, the same unit as the seek bar max that loadTrack
        		// sets. Each update is also saved to the cache, so reopening the episode resumes
        		// there.
        		if (isCurrentFile(fileName))
        		{
	        		int pos = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);

		        	SeekBar seekBar = getSeekBar();
		        	if (seekBar != null) 
		        	{
		        		seekBar.setProgress(pos);
		        		setCurrentTimeText(TimeFormatter.formatMillis(pos));
		        	}
		        	
		            if (audioCacheService != null)
						audioCacheService.setSavedPosition(fileName, pos);
        		}
			}
	        else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
	        {
	        	// Ignored on this screen
	        }
	        else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action)) 
	        {
	        	int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", -1);
	        	// The screen follows the service to its new track only while the service holds
	        	// this playlist, and ignores a change to the index already shown.
	        	if (newTrackIndex != trackIndex && isPlaylistActive())
	        		loadTrack(newTrackIndex);
	        }
	        else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) 
	        {
	        	if (audioService != null) 
	        	{
					// A player error is reported only while the service is bound; otherwise the
					// broadcast is ignored.
					showCacheStatus(CacheState.ERROR);
	        	}
			}
		}
	}
	
	//------------------------------------------------------------------------
	
	private TextView totalTimeText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	
	//------------------------------------------------------------------------
		
	private SeekBar getSeekBar()
	{
		// Looked up lazily because onStop nulls the field; syncPlaybackUi also refreshes it.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	//------------------------------------------------------------------------
	
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(timeText);
	}
	
	//------------------------------------------------------------------------
	
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeText == null)
		{
			View v = findViewById(R.id.time_current);
			currentTimeText = (TextView)v;
		}
		
		if (currentTimeText != null)
			currentTimeText.setText(timeText);
	}
	
	//------------------------------------------------------------------------
	
	private int getSeekPosition()
	{
		// Returns 0 when there is no seek bar, so playTrack then asks the service to start from
		// the beginning.
		int pos = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null)
			pos = seekBar.getProgress();
		return pos;
	}
	
	//------------------------------------------------------------------------
	
	private void resetSeekBar()
	{
		// Stop the seekbar and reset the slider
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) 
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");	
	}
	
	//------------------------------------------------------------------------
	
	private boolean isPlaylistActive()
	{
		// True when the bound service holds a playlist that matches ours, whatever track or state
		// it is in.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	//------------------------------------------------------------------------
	
	private boolean isCurrentTrackPlaying()
	{
		// True whenever the service holds this playlist and its current index equals trackIndex,
		// whether playing, paused or stopped. Callers check isPlaying or isPaused separately when
		// the state matters.
		return (audioService != null && playlist != null && 
				playlist.matches(audioService.getPlaylist()) && 
				audioService.currentTrackIndex == trackIndex);
	}
	
	//------------------------------------------------------------------------
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play or pause is visible, and a tap on the buttons area does the opposite
		// action. Example: with playing true, play is GONE, pause is VISIBLE, and tapping the area
		// pauses.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	//------------------------------------------------------------------------
	
	/**
	 * Returns the cached status of the given uri, or newStatus if the cache
	 * has no status for it (or isn't available).
	 * @param uri
	 * @param newStatus
	 */
	private CacheState resolveCacheState (String uri, CacheState newStatus)
	{
		// Example: the cache reports NONE and newStatus is PLAYING, so the result is PLAYING. The
		// cache reports DOWNLOADED, so the result is DOWNLOADED. An unbound cache counts as NONE.
		CacheState status = audioCacheService != null ? 
				audioCacheService.getState(uri) : CacheState.NONE;
		return status == CacheState.NONE ? newStatus : status; 
	}

	//------------------------------------------------------------------------
	
	private void loadTrack (int newTrackIndex)
	{
		// No playlist, or no item at the index, leaves trackIndex and every view as they were.
		// Callers may therefore pass -1 or an index from another list without harm.
		if (playlist == null)
			return;

		AudioItem audioItem = playlist.getItem(newTrackIndex);
		if (audioItem == null)
			return;
		
		trackIndex = newTrackIndex;
		
		String title = audioItem.title;
		String description = audioItem.description;	
	
		String dateStr = "";
		// A parsed date becomes an abbreviated relative span with minute resolution, measured from
		// now; an episode from three hours ago reads as an abbreviated "3 hours ago". A date that
		// cannot be parsed is shown raw.
		if (audioItem.date != null && audioItem.date.length() > 0)
		{
			Date date = DateParser.parse(audioItem.date);
			Date now = new java.util.Date();
			if (date != null)
			{
				long refDate = date.getTime();
				dateStr = DateUtils.getRelativeTimeSpanString(refDate, 
						now.getTime(), 
						DateUtils.MINUTE_IN_MILLIS, 
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				// Show the raw date string if it couldn't be parsed
				dateStr = audioItem.date;
			}
		}

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) 
			titleText.setText(title);
		
        TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The index is shown 1-based: trackIndex 0 in a 12-item playlist gives the arguments 1
			// and 12.
			String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null)
			{
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateStr != null && dateStr.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(dateStr);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}
        
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null)
		{
			if (description != null)
				descriptionText.setText(description); 
			else	
				descriptionText.setText(getString(R.string.no_description));
		}
		
		String artist = audioItem.artist;
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		// The heading, divider and text for the artist are shown or hidden together, so an empty
		// artist leaves no blank row.
		if (artist != null && artist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
				
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
				
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE); 
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE); 
			
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			
			if (artistText != null)
				artistText.setVisibility(View.GONE);    
		}
		
		// Both calls do nothing while the cache is unbound; cacheConnection repeats them when it
		// connects.
		updateCacheStatus(audioItem.uri);
		restoreDownloadProgress(audioItem.uri);
		
		// The duration is in seconds, but positions are in milliseconds, hence the factor.
		// Example: 90 gives a seek bar max of 90000 and a total taken from formatSeconds(90). A
		// duration of 0 leaves the previous max and text.
		if (audioItem.duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
			
			SeekBar seekBar = getSeekBar();
			if (seekBar != null) 
				seekBar.setMax(audioItem.duration * 1000);  
		}
		
		updateGoToTrackItem();
		updateDownloadMenuItems();
		
		// This follows the same state handling as AudioServiceReceiver, but it reads the service's
		// overall state and isPlaying without checking which track the service is on.
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			
			PlayerState st = audioService.getPlayerState();
			
			if (st == PlayerState.Playing)
			{
	        	syncPlaybackUi();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
			}
			else if (st == PlayerState.Paused)
			{
				startBlinking();
				showCacheStatus(CacheState.PAUSED);
			}
			else if (st == PlayerState.Stopped)
			{
				resetSeekBar();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
			}
	        else if (st == PlayerState.Preparing)
	        {
	        	stopBlinking();
	        	
	        	if (playlist != null)
	        	{
					AudioItem audioItem2 = playlist.getItem(trackIndex);
	        		if (audioItem2 != null)
	        		{
	        			// Show "buffering" message only for remote items that aren't in the cache
	        			if (audioItem2.isRemote() && 
	        				(audioCacheService == null || !audioCacheService.isCached(audioItem2.uri)))
	        			{
	        				setStatusText(getString(R.string.buffering));
	        			}
	        		}
	        	}
	        }
		}

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIdResolver.getName(this, podcastSourceId)).append(")");
	}

	//------------------------------------------------------------------------

	private void startAudioIntent (Intent intent) 
	{ 
		// The service is started before it is bound, so it keeps running after onStop unbinds.
		// When not yet bound, the new connection's callback runs syncPlaybackUi; when already
		// bound, it is run now.
		this.startService(intent);
		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);  
		}
		else
		{
        	syncPlaybackUi();
		}
	}

	//------------------------------------------------------------------------

	/**
	 * Adds a menu item to the provided ContextMenu if there isn't already one 
	 * with the given ID.
	 * @param menu
	 * @param id
	 * @param titleRes
	 */
	private static void addMenuItem (ContextMenu menu, int id, int titleRes) 
	{
		// The lookup stops an ID from being added twice when several branches of
		// onCreateContextMenu offer the same entry.
		if (menu.findItem(id) == null) 
			menu.add(0, id, 0, titleRes);
	}
	
	//------------------------------------------------------------------------
	
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title); 
		
		// Nothing beyond the header is added unless the cache is bound and a playlist is loaded.
		if (audioCacheService != null && playlist != null) 
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
					
			boolean showDownloadItems = (currentItem != null) && currentItem.isRemote()
					// If the file is already in the cache, don't show the item, since there's 
					// nothing to download
					&& !audioCacheService.isCached(getCurrentUri());
			
			// A remote item that is not cached gets download, cancel, stream, pause and stop
			// entries. Any other item gets play, pause and stop entries.
			if (showDownloadItems)
			{
				if (canDownload && isDownloadable(getCurrentUri())) 
				{
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, 
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD,
							R.string.audio_context_menu_download);
				}

				if (isQueued(getCurrentUri())) 
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				
				if (isStreamable(getCurrentUri())) 
					addMenuItem(menu, MENU_STREAM, 
							R.string.audio_context_menu_stream);
				
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

				if (isCurrentTrackPlaying() && 
						(audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);  
			}
			else if (audioService != null)
			{
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					addMenuItem(menu, MENU_PLAY, 
							R.string.audio_context_menu_play);
				
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				
				if (isCurrentTrackPlaying() && 
						(audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);  
			}
			else if (!isCurrentTrackPlaying() || !audioService.isPlaying())
			{
				addMenuItem(menu, MENU_PLAY, 
						R.string.audio_context_menu_play);
			}
				
			// Reads the seekBar field directly, so after onStop has nulled it Rewind is left out
			// until something looks the seek bar up again.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			
			if (audioCacheService.isCached(getCurrentUri()))
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}
	
	//------------------------------------------------------------------------
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean isHandled = false;
		Intent intent;
		
		switch (item.getItemId()) 
		{
			case MENU_PLAY:
				playTrack(playerMode);
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			// Stream ignores the preferred mode and forces PlaybackMode.STREAM in playTrack.
			case MENU_STREAM:
				playTrack(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			case MENU_PAUSE:
				// Pause is ignored unless the service is on this track; pausePlayback checks this
				// again.
				if (isCurrentTrackPlaying())
					pausePlayback();
				isHandled = true;
				break;
			case MENU_STOP:
				if (isPlaylistActive())
				{
					intent = new Intent(
							"com.mivorio.dev245803.app705674.audio.action.STOP",
							null, 
							getApplicationContext(), 
							AudioService.class);
	
					startService(intent);
				}
				isHandled = true;
				break;
			case MENU_REWIND:
				if (isCurrentTrackPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);   
							if (audioItem != null)
								audioCacheService.setSavedPosition(audioItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null) 
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				isHandled = true;
				break;
			// Requests a download with autoplay. When a DOWNLOADED or ALREADY_IN_CACHE broadcast
			// for this uri carries AUTOPLAY true, AudioCacheServiceReceiver starts playback.
			case MENU_DOWNLOAD_AND_PLAY:
			{
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false, true);
				else
				{
					intent = new Intent(
							"com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
							null, 
							getApplicationContext(), 
							AudioCacheService.class);
					
					intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
					
					startService(intent);
				}
				getActivityTitleForAnalytics();
			}
				isHandled = true;
				break;
			case MENU_DOWNLOAD:
			{
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false, false);
				else
				{
					intent = new Intent(
							"com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
							null, 
							getApplicationContext(), 
							AudioCacheService.class);
					
					intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
					
					startService(intent);
				}
			}
				isHandled = true;
				break;
			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				isHandled = true;
				break;
			case MENU_DELETE:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentUri());
				else
				{
					intent = new Intent(
							"com.mivorio.dev245803.app705674.AudioCache.action.DELETE",
							null, 
							getApplicationContext(), 
							AudioCacheService.class);
					
					intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					
					startService(intent);
				}
				isHandled = true;
				break;
			default:
				isHandled = super.onContextItemSelected(item);
				break;
		}
		
		return isHandled;
	}
	
	//------------------------------------------------------------------------
	
	private void pausePlayback()
	{
		// Acts only when the service is on this exact track. The cache is marked PAUSED before the
		// PAUSE intent is sent, so status reads taken while the service reacts already see PAUSED.
		if (audioService != null && playlist != null) 
		{
			if (playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
			{
				if (audioCacheService != null)
					audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
				
				Intent pauseIntent = new Intent(
						"com.mivorio.dev245803.app705674.audio.action.PAUSE",
						null, 
						getApplicationContext(), 
						AudioService.class);

				startService(pauseIntent);
			}
		}
	}
	
	//------------------------------------------------------------------------
	
	private boolean isDownloadable (String uri)
	{
		// An unbound cache means nothing is downloadable. Any state other than the four listed,
		// NONE included, counts as downloadable.
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getState(uri);
		return !(status == CacheState.QUEUED || 
				status == CacheState.DOWNLOADING || 
				status == CacheState.DOWNLOADED || 
				status == CacheState.PLAYING);
	}
	
	//------------------------------------------------------------------------
	
	private boolean isQueued (String uri)
	{
		CacheState status;
		// With the cache unbound, status is null and the result is false. Otherwise both QUEUED
		// and DOWNLOADING count as queued.
		return ((status = audioCacheService != null ? audioCacheService.getState(uri) : null) == CacheState.QUEUED || 
				status == CacheState.DOWNLOADING);
	}
	
	//------------------------------------------------------------------------
	
	private boolean isStreamable (String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getState(uri);
		// Streaming is offered unless the item is already streaming, downloading, downloaded,
		// playing or paused. An unbound cache gives false.
		return !(status == CacheState.STREAMING || 
				status == CacheState.DOWNLOADING || 
				status == CacheState.DOWNLOADED || 
				status == CacheState.PLAYING || 
				status == CacheState.PAUSED);
	}
	
	//------------------------------------------------------------------------
	
	private boolean isCurrentFile (String fileName)
	{
		// An empty name never matches, so a broadcast with no file cannot be taken for this
		// episode when there is no current item.
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()));  
	}
	
	//------------------------------------------------------------------------
	
	private String getCurrentUri()
	{
		// Returns an empty string, not null, when there is no playlist or no item at trackIndex,
		// so callers can pass the result straight to cache service methods.
		AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
		return currentItem != null ? currentItem.uri : "";
	}
	
	//------------------------------------------------------------------------
	
	private void showCacheStatus (CacheState status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) // paranoid null checking 
		{
			// STOPPED and READY clear the line. Every other state shows its label, so status must
			// be non-null, since getLabel is called on it.
			if (status == CacheState.STOPPED || status == CacheState.READY)
				statusText.setText("");
			else
			{
				CharSequence label = status.getLabel(this);
				statusText.setText(label);
			}
		}
	}
	
	private int tintColor = 0xDFFFFFFF;
	
	private void applyTint(int tint)
	{
		// -1 means take the theme: the toolbar_theme attribute resolves to a theme, its colour is
		// read, and the text colour that suits it becomes the tint. If the attribute is missing,
		// the previous tintColor stays. -1 is also the int value of opaque white, so that colour
		// passed in takes the theme path.
		if (tint == -1)
		{
			int tmp = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (tmp != 0)
			{
				int popupContext = ThemeUtils.getColorFromTheme(this, tmp);
				tintColor = ThemeUtils.getOptimalTextColor(popupContext);
			}
		}
		else
			tintColor = tint;
		
		// The play and pause images are tinted with SRC_IN, which keeps their shape and replaces
		// their colour; five text views get the same colour.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);	
		
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null)
			tv.setTextColor(tintColor);
	}
	
	//------------------------------------------------------------------------
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) 
	{
		// A swatch of -1 leaves the backgrounds of the controls and the header unchanged; the text
		// tint is applied either way.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			
			LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
			if (v != null)
			{
				v.setBackgroundColor(this.swatchColor);
			}
			
			v = (LinearLayout)findViewById(R.id.episode_header);
			if (v != null)
			{
				v.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyTint(textColor);
	}
	
	//------------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Every branch that acts on a uri compares it with getCurrentUri, so events for other
			// episodes are ignored.
			String action = intent.getAction();

	        if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) 
	        {
	        	// If we get a message that the cache has been loaded, refresh the menu items
	        	String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
	        	if (filename != null && filename.equals("Podcast27906_cache.dat"))
	        	{
	        		updateDownloadMenuItems();
	        	}
	        }
	        else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADING".equals(action)) 
	        {
	        	String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
	    		{
	    	    	updateDownloadMenuItems();
	    		}
	        }
	        else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	        		"com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
	        {
	    		String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
	    		{
	    			// Once the file is complete, the progress bar is hidden and the menu items are
	    			// recomputed, which removes download and cancel.
	    			if (downloadProgress == null)
	    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	    			if (downloadProgress != null)
	    				downloadProgress.setVisibility(View.GONE);
	    			
	    			updateDownloadMenuItems();
	    			
	    			boolean startPlaying = 
	    					intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false); 
	    			if (startPlaying)
	    			{
	    				// User tapped "Download and Play", so play the item now that it's 
	    				// been downloaded
	            		Intent playIntent = new Intent(
	            				"com.mivorio.dev245803.app705674.audio.action.PLAY",
	            				null, 
	            				getApplicationContext(), 
	            				AudioService.class);
	    	        	
	            		// The status is shown as PLAYING before the service is even started, so
	            		// the text changes at once.
	            		showCacheStatus(CacheState.PLAYING);
	            		
	            		if (uri != null && audioCacheService != null && playlist != null)
	            		{
		    				// A position of -1 means the audio service is not on this track. In
		    				// that case only the status is written, so the saved position is kept.
		    				int pos = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
		    				if (pos != -1)
		    					audioCacheService.setPositionAndState(uri, pos, CacheState.PLAYING);
		    				else
		    					audioCacheService.setState(uri, CacheState.PLAYING);
	            		}
	            		
	            		// The PLAY intent carries the same track index and player type as
	            		// playTrack, but no SEEK_TO extra.
	            		playIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
	            		playIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
	            		
	            		startAudioIntent(playIntent);
	    			}
	    			else
	    			{
	    				// User tapped "Download" (but not "Download and Play"), so don't play the 
	    				// item now that it's been downloaded
	    				showCacheStatus(CacheState.DOWNLOADED);
	    				
	    				if (uri != null && audioCacheService != null && playlist != null)
	    				{
		    				// Same rule as above: the position is written only when the service is
		    				// on this track; otherwise only the DOWNLOADED state is set.
		    				int pos = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
		    				if (pos != -1)
		    					audioCacheService.setPositionAndState(uri, pos, CacheState.DOWNLOADED);
		    				else
		    					audioCacheService.setState(uri, CacheState.DOWNLOADED);
	    				}
	    			}
	    		}
	        }
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) 
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// A temporary "deleted" text is shown. After 4.5 seconds the posted task
					// replaces it with the live status and refreshes the menu.
					setStatusText(context.getString(R.string.status_deleted));  
					if (handler != null)
					{
						handler.postDelayed(
								new Runnable()
								{
									@Override
									public void run() 
									{
										// The service's own state takes priority: playing, then
										// paused. Only when it is neither, or unbound, is the
										// cache's state for the current uri shown.
										if (audioService != null)
										{
											if (audioService.isPlaying())
												showCacheStatus(CacheState.PLAYING);
											else if (audioService.isPaused())
												showCacheStatus(CacheState.PAUSED);
											else
											{			
												if (audioCacheService != null)		
													showCacheStatus(audioCacheService.getState(getCurrentUri()));	
											}
										}
										else
										{
							    	    	if (audioCacheService != null)		
							    	    		showCacheStatus(audioCacheService.getState(getCurrentUri()));	
										}
								    	
										updateDownloadMenuItems();
									}
								}
								, 4500);
					}
					
					Toast.makeText(Podcast27906_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action)) 
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					showCacheStatus(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
	        else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) 
	        {
	    		String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
	    		{
	    			// A non-empty ERROR_MESSAGE is shown through the error_message format;
	    			// otherwise the generic ERROR label is shown.
	    			String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
	    			if (message != null && message.length() > 0)
	    				setStatusText(context.getString(R.string.error_message, message));
	    			else
	    				showCacheStatus(CacheState.ERROR);
	    			updateDownloadMenuItems();
	    		}
	        }
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
			{
				// This action names the file in FILE, not FROM_URI. STATUS must be the name of a
				// CacheState constant, since valueOf is applied to it.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String status = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATUS");
					if (status != null)
					{
						CacheState newState = CacheState.valueOf(status);
						showCacheStatus(newState);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
    /**
     * Found lazily by whichever receiver first needs it; restoreDownloadProgress does not touch
     * it.
     */
    private ProgressBar downloadProgress;
    
	private void updateDownloadMenuItems()
	{
		// Each item's current visibility is compared with the wanted one, and the menu is rebuilt
		// only if something changed, so frequent progress broadcasts do not cause constant
		// rebuilds.
		boolean invalidate = false;
		
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
					
			boolean showDownloadItems = (currentItem != null) && currentItem.isRemote()
					// If the file is already in the cache, don't show the item, since there's 
					// nothing to download
					&& !audioCacheService.isCached(uri);
			
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean shouldShow = showDownloadItems && isDownloadable(uri);
				if (visible != shouldShow)
				{
					downloadItem.setVisible(shouldShow);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				
				// Here cancel is wanted only while the state is DOWNLOADING, whereas
				// onPrepareOptionsMenu also counts QUEUED.
				boolean shouldShow = showDownloadItems && 
						(audioCacheService != null && 
						audioCacheService.getState(uri) == CacheState.DOWNLOADING);
				
				if (visible != shouldShow)
				{
					cancelDownloadItem.setVisible(shouldShow);
					invalidate = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean shouldShow = showDownloadItems && audioCacheService.isCached(getCurrentUri());
				if (visible != shouldShow)
				{
					deleteItem.setVisible(shouldShow);
					invalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}
	
	//------------------------------------------------------------------------

	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

	        if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS".equals(action)) 
	        {
	        	String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
	    		{
		        	long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.PROGRESS_BYTES", 0);
		        	long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.TOTAL_BYTES", 0);
		        	
		        	// With a known total, the status shows "x of y" and the bar tracks progress.
		        	// Both values pass through the same toProgressValue conversion. Example:
		        	// 5,000,000 of 10,000,000 bytes leaves the bar visible; 10,000,000 of
		        	// 10,000,000 hides it.
		        	if (totalBytes > 0)
		        	{
		        		String message = TimeFormatter.formatByteProgress(context, 
		        				progressBytes, 
		        				totalBytes, 
		        				context.getString(R.string.downloading_x_of_y_bytesize));
		        		
		        		setStatusText(message);
		        		
		        		if (downloadProgress == null)
		        			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	        			if (downloadProgress != null)
	        			{
		    				downloadProgress.setMax(TimeFormatter.toProgressValue(totalBytes));
		    				downloadProgress.setProgress(TimeFormatter.toProgressValue(progressBytes));
		    				downloadProgress.setVisibility(TimeFormatter.toProgressValue(progressBytes) < 
		    						TimeFormatter.toProgressValue(totalBytes) ? View.VISIBLE : View.GONE);
	        			}
		        	}
		        	else
		        	{
		        		// With an unknown total, only the byte count is shown and the progress bar
		        		// is left as it was.
		        		String message = TimeFormatter.formatByteCount(context, 
		        				progressBytes, 
		        				context.getString(R.string.downloading_x_bytesize));
		        		
		        		setStatusText(message);
		        	}
		        	updateDownloadMenuItems();
	    		}
	        }
	        else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED".equals(action)) 
	        {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// A cancelled transfer hides the progress bar and recomputes the menu, so the
					// download item can come back.
					showCacheStatus(CacheState.CANCELLED);
					
	    			if (downloadProgress == null)
	    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	    			if (downloadProgress != null)
	    				downloadProgress.setVisibility(View.GONE);
					
					updateDownloadMenuItems();
				}
	        }
	        else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR".equals(action)) 
	        {
	    		String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
	    		{
	    			String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
	    			if (message != null && message.length() > 0)
	    				setStatusText(context.getString(R.string.error_message, message));
	    			else
	    				showCacheStatus(CacheState.ERROR);
	    			
	    			// After an error the progress bar is hidden; the status text set above remains
	    			// until the next state change.
	    			if (downloadProgress == null)
	    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	    			if (downloadProgress != null)
	    				downloadProgress.setVisibility(View.GONE);
	    			
					updateDownloadMenuItems();
	    		}
	        }
		}
	}
	
	//------------------------------------------------------------------------
	
	// Restores the seek bar and current time text from the playback position
	// saved in the cache for the given uri.
	private void restoreDownloadProgress (String uri)
	{
		if (audioCacheService != null)
		{
			int playPosition = audioCacheService.getSavedPosition(uri);
			// A saved position of 0 or less leaves the seek bar untouched. The max is not changed
			// here; loadTrack sets it from the item's duration.
			if (playPosition > 0)
			{
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) 
				{
					seekBar.setProgress(playPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(playPosition));
				}
			}
		}
	}
	
	//------------------------------------------------------------------------
	
	private void updateCacheStatus (String uri) 
	{
		if (audioCacheService != null) 
		{
			// Shows whatever state the cache holds for the uri, NONE included; does nothing while
			// the cache is unbound.
			CacheState state = audioCacheService.getState(uri);
			showCacheStatus(state);
		}
	}
	
	//------------------------------------------------------------------------
	
	private void updateGoToTrackItem()
	{
		if (goToTrackItem != null)
		{
			boolean isVisible = goToTrackItem.isVisible();
			// The same rule as onPrepareOptionsMenu, with trackIndex -1 also hiding the item. The
			// menu is rebuilt only when the visibility actually flips.
			boolean shouldBeVisible = (audioService != null && 
					trackIndex != -1 && isPlaylistActive() && 
					(playlist != null && playlist.getCurrentIndex() != trackIndex));
			
			if (isVisible != shouldBeVisible)
			{
				goToTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	//------------------------------------------------------------------------
	
	private void setStatusText(String text)
	{
		// Writes raw text, unlike showCacheStatus, which maps a CacheState to its label.
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}
	
	//------------------------------------------------------------------------
	
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
	    	// We've bound to the service, cast the IBinder and get the service instance
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        	cacheBound = true;
        	
        	if (audioCacheService != null) 
        	{
        		// The cache file is loaded before any state is read, so the status and menu below
        		// reflect persisted downloads.
        		audioCacheService.loadCache("Podcast27906_cache.dat");

            	if (playlist != null)
            	{
            		AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null) 
            		{
            			updateCacheStatus(audioItem.uri);
            			
            			boolean isCurrentTrackPlaying = false;
            			if (audioService != null)
            			{
            				isCurrentTrackPlaying =
            						playlist.matches(audioService.getPlaylist()) && 
            						audioService.currentTrackIndex == trackIndex; 
            			}
            			
            			// If the audio service is already on this track, syncPlaybackUi owns the
            			// seek bar, so the cached position is not applied over the live one.
            			if (!isCurrentTrackPlaying) 
                    		restoreDownloadProgress(audioItem.uri);
            		}
            		updateDownloadMenuItems();
            	}
        	}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) 
		{
			cacheBound = false;
			// Only the bound flag and reference are cleared here; onStop handles the request flag.
			audioCacheService = null;
		}
	};

	//------------------------------------------------------------------------
	
	private ServiceConnection audioConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
	    {
	    	// We've bound to the service, cast the IBinder and get the service instance
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        	if (audioService != null) 
        	{
        		audioBound = true;
        		
        		// Runs syncPlaybackUi first so the seek bar reflects the service even before the
        		// playlist is reconciled below.
        		syncPlaybackUi();
        		
            	if (playlist != null)
            	{
            		Playlist newPlaylist = audioService.getPlaylist();
            		if (newPlaylist != null && newPlaylist.size() != 0)
            		{
            			// A matching service playlist replaces our instance, so both share the
            			// service's current index and player state.
            			if (playlist.matches(newPlaylist))
            				playlist = newPlaylist;
            			else
            			{
            				// The playlists differ: only hand ours to the service if its
            				// playlist isn't preparing, playing or paused
	                    	if (!(newPlaylist.playerState == PlayerState.Preparing ||
	                    			newPlaylist.playerState == PlayerState.Playing || 
	                    			newPlaylist.playerState == PlayerState.Paused))
	                    	{
	                        	audioService.setPlaylist(playlist);   
	                        	audioService.playerType = 2;
	                    	}
            			}
            		}
            		else
            		{
                    	// A null or empty service playlist is simply replaced with ours, tagged
                    	// with player type 2.
                    	audioService.setPlaylist(playlist);   
                    	audioService.playerType = 2;
            		}

            		supportInvalidateOptionsMenu();
                	
                	// If our track is paused in the service, blink the current time
                	if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                	{
                		if (audioService.state == PlayerState.Paused)
                		{
        					AudioItem audioItem = playlist.getCurrentItem();
                			if (audioItem != null)
                			{
                                if (audioItem.isSameAs(audioService.getCurrentItem()))
                                {
                    				startBlinking();
                                }
                			}
                		}
                	}
            	}
            	else
            	{
            		// There wasn't a playlist available, so adopt the service's playlist if it belongs to this activity
            		Playlist serviceCurrentPlaylist = audioService.getPlaylist();
            		if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() > 0)
            		{
	                	if (audioService.getPlayerType() == 2)
	                	{ 
	                		// The service's playlist is adopted only if it names this class
	                		// exactly, or if this class name contains its activityId; the shown
	                		// track then becomes the playlist's current index.
	                		String localClassName = getClass().getName();
	                		if (localClassName.equals(serviceCurrentPlaylist.activityClassName) ||
	                				localClassName.contains(serviceCurrentPlaylist.activityId)) 
	                		{
		                    	playlist = serviceCurrentPlaylist;
		                    	loadTrack(playlist.getCurrentIndex());
	                    	}
	                	}
            		}
            	}
        	} 
	    }

		@Override
		public void onServiceDisconnected(ComponentName arg0) 
		{
			// Clears the reference so that later callbacks see no service and skip service calls.
			audioBound = false;
			audioService = null;
		}
	};
	
	//------------------------------------------------------------------------
	
	private void syncPlaybackUi()
	{
    	// The seek bar is looked up afresh on every call, restoring the field that onStop nulls.
    	// Without a seek bar or a bound service, nothing here changes.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	if (seekBar != null && audioService != null)
        {	
    		boolean matchesPlaylist = 
    				playlist != null && 
    				playlist.matches(audioService.getPlaylist()) && 
    				audioService.currentTrackIndex == trackIndex;
    		
			// Live values are used only when the service is prepared and on this track. Duration
			// and position both come in milliseconds from the service.
			if (audioService.isPrepared() && matchesPlaylist) 
			{
				seekBar.setMax(audioService.getDuration());
				
				int pos = audioService.getPosition();
				if (pos > 0)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatMillis(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int dur = audioService.getDuration();
				if (dur > 0)
					setTotalTimeText(TimeFormatter.formatMillis(dur));
				else
					setTotalTimeText("0:00");
				
				if (audioService.isPlaying())
				{
					// Starts the once-a-second refresh; seekUpdater keeps reposting itself only
					// while playing.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else
			{
				// Otherwise the cache's saved position for this item is shown. With no cache or no
				// item, the slider goes to zero and the time text is left unchanged.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				
	    		if (audioCacheService != null && item != null)
	    		{
					int pos = audioCacheService.getSavedPosition(item.uri);
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
	    		}
	    		else
				{
					seekBar.setProgress(0);
				}
			}
    		
			// A fresh listener replaces the previous one on each call, so only one is ever
			// attached.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
				@Override
				public void onStopTrackingTouch(SeekBar bar) 
				{	
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) 
				{
				}

				@Override
				public void onProgressChanged(
						SeekBar bar, 
						int progress, 
						boolean fromUser) 
				{
					// Only user drags act. The service seeks only when it is on this track, but
					// the time text and the saved position always update, so the next play starts
					// from the dragged point through getSeekPosition.
					if (fromUser && audioService != null) 
					{
						boolean matchesPlaylist = 
								playlist != null && 
								playlist.matches(audioService.getPlaylist()) && 
								audioService.currentTrackIndex == trackIndex;
						if (matchesPlaylist)
							audioService.seekTo(progress);

						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						
						if (audioCacheService != null)
							audioCacheService.setSavedPosition(getCurrentUri(), progress);
					}
				}
			});
			
			// The pause button shows only when the service is playing this track.
			updatePlayPauseButtons(audioService.isPlaying() && matchesPlaylist);
        }
	}
	
	//------------------------------------------------------------------------

	private Runnable seekUpdater = new Runnable() 
	{
		@Override
		public void run() 
		{
            // Each run refreshes the slider only for this track. It reposts itself only while
            // playing, so a pause stops the loop after one more update.
            if (seekBar != null && audioService != null && 
            	(audioService.isPlaying() || audioService.isPaused()))
            {  
        		boolean matchesPlaylist = 
        				(playlist != null && 
        				playlist.matches(audioService.getPlaylist()) && 
        				audioService.currentTrackIndex == trackIndex);
            	if (matchesPlaylist)
            	{
					int pos = audioService.getPosition();
					if (pos > 0)
					{
						seekBar.setProgress(pos);

						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
            	}
            	if (audioService.isPlaying())
            		seekBar.postDelayed(seekUpdater, 1000);
            }
		}
	};
	
	//------------------------------------------------------------------------

	private void startBlinking() 
	{
		if (blinkTimer != null)
		{
			// Starts the repeating task whose runnable alternates the current time's visibility.
			blinkTimer.start();
		}
	}
	
	//------------------------------------------------------------------------

	private void stopBlinking() 
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			// The text is made visible again so that stopping during a hidden phase does not leave
			// the time blank.
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	//------------------------------------------------------------------------  
		    	  
	private void playTrack (PlaybackMode playerMode)
	{
		// Nothing happens for an invalid index. The service is handed this playlist first, so the
		// TRACK_INDEX in the PLAY intent refers to the list it now holds.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null) 
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) 
			{
				// Local files and resources play directly from the seek bar position, which is
				// also saved as the cached position.
				if (audioItem.isFile() || audioItem.isResource())
				{
		            Intent intent = new Intent(
		            		"com.mivorio.dev245803.app705674.audio.action.PLAY",
		            		null, 
		            		getApplicationContext(), 
		            		AudioService.class);
		        	
		            intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
		            intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
		            
		            // Resume from the position shown in the seek bar
		            int pos = getSeekPosition();
		            intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", pos);  
		            
		            if (audioCacheService != null)
		            	audioCacheService.setSavedPosition(audioItem.uri, pos);  
		            
		    		showCacheStatus(CacheState.PLAYING);
		    		
		            startAudioIntent(intent);
				}
				else if (!audioItem.isStream() && audioItem.isRemote()) 
				{
					if (audioCacheService == null)
					{
						Toast.makeText(this, 
								R.string.error_unable_to_access_cache, 
								Toast.LENGTH_LONG).show();
					}
					else if (audioCacheService.isCached(audioItem.uri))
					{
						Intent intent = new Intent(
			            		"com.mivorio.dev245803.app705674.audio.action.PLAY",
			            		null, 
			            		getApplicationContext(), 
			            		AudioService.class);
			        	
			            intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
			            intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
			            
			            // Resume from the position shown in the seek bar
		            	int pos = getSeekPosition();
			            intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", pos);	
			            
			            audioCacheService.setSavedPosition(audioItem.uri, pos);
			            
			    		// If the service is already streaming this same file, the status says
			    		// STREAMING, not PLAYING.
			    		if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
			    			showCacheStatus(CacheState.STREAMING);
			    		else
				    		showCacheStatus(CacheState.PLAYING);
			            
						startAudioIntent(intent);
					}
					else if (playerMode == PlaybackMode.STREAM)
					{
			            Intent intent = new Intent(
			            		"com.mivorio.dev245803.app705674.audio.action.PLAY",
			            		null, 
			            		getApplicationContext(), 
			            		AudioService.class);
			            
			            intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
			            intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
			            
			            // Resume from the position shown in the seek bar
			            int pos = getSeekPosition();
			            intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", pos);
			            
			            audioCacheService.setSavedPosition(audioItem.uri, pos);  
			            
			    		// In STREAM mode the status says PLAYING only when the service is already
			    		// playing this file from the cache.
			    		if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
			    			showCacheStatus(CacheState.PLAYING);
			    		else
				    		showCacheStatus(CacheState.STREAMING);       
			    		
			            startAudioIntent(intent);
					}
					else if (isDownloadable(audioItem.uri))
					{
						String uri = audioItem.uri;
						if (uri != null && uri.length() > 0)
						{
							if (StorageUtils.isAvailable())
							{
								// The seek position is stored under the uri before the download
								// begins, so it is kept for this episode while the file arrives.
								audioCacheService.setSavedPosition(audioItem.uri, getSeekPosition());
								// download returns false when it cannot start, and the user is
								// told with a toast.
								if (!audioCacheService.download(uri, false, true)) 
								{
									Toast.makeText(this,
											R.string.error_unable_to_start_download, 
											Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, 
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}
	
	//------------------------------------------------------------------------

	private TextView statusText;
}
