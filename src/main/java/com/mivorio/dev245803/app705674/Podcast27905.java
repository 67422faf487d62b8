/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and track-info
 * lookups through two bound services, AudioService and AudioCacheService. The playlist is built in
 * one of two ways. If it is not expandable, it is built straight from the resource arrays.
 * Otherwise the Podcast27905_PlaylistManager service loads, expands and saves it, and reports back
 * by broadcast, and PlaylistManagerReceiver then swaps in the new list, syncs it to the audio
 * service and refreshes the adapter. The playlist field is shared with the adapter, the audio
 * service and the episode activity. onStart binds both services and registers four receivers;
 * onStop saves the list and undoes all of that. Context-menu entries carry the action as group id
 * and the list position as item id.
 */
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

/**
 * Serves as the click listener for the player buttons and as both listeners PodcastListAdapter
 * takes; refreshAdapter passes this activity to the adapter's constructor three times for that
 * reason.
 */
public class Podcast27905
		extends MivorioActivity
		implements
			View.OnClickListener,
			PodcastListAdapter.EpisodeSelectionListener,
			PodcastListAdapter.EpisodeContextMenuListener {
		
	// Menu item group IDs
	private static final int GROUP_SET_RINGTONE_1 = 1;
	/**
	 * onContextItemSelected switches on these group ids and reads the track index from getItemId,
	 * so each id must stay unique within this set. The first three equal the permission request
	 * codes below; for example GROUP_SET_RINGTONE_1 and REQUEST_SET_RINGTONE are both 1, because
	 * requestSaveWithPermission uses the group as its request code.
	 */
	private static final int GROUP_SET_NOTIFICATION_SOUND_1 = 2;
	private static final int GROUP_SET_ALARM_SOUND_1 = 3;
	private static final int GROUP_SHARE_1 = 4;
	private static final int GROUP_SHOW_TRACK_INFO_1 = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY_1 = 11;
	private static final int GROUP_DOWNLOAD_ONLY_1 = 12;
	private static final int GROUP_CANCEL_DOWNLOAD_1 = 13;
	private static final int GROUP_STREAM_AUDIO_1 = 14;
	private static final int GROUP_PLAY_1 = 15;
	private static final int GROUP_PAUSE_1 = 16;
	private static final int GROUP_STOP_1 = 17;
	private static final int GROUP_REWIND_1 = 18;
	private static final int GROUP_DELETE_1 = 19;
	
	// Permission request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Used only with startActivityForResult for the system write-settings screen, and checked in
	 * onActivityResult; kept apart from the values 1 to 3 that the storage permission requests
	 * use.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	// Dialog IDs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * GET_TRACK_INFO_DIALOG is the progress dialog shown while a loader runs, and its
	 * onPrepareDialog branch starts that loader. TRACK_INFO_DIALOG shows the results that
	 * showTrackInfo collected.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker reachabilityHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Static switch that gates both download entries in onEpisodeContextMenu; while it is false,
	 * remote uncached items only offer streaming and playback control.
	 */
	private static boolean downloadEnabled = false;
	
	// Manages the Audio Service
	private AudioService audioService;
	/**
	 * audioServiceBound becomes true in onServiceConnected. The pending flag is raised before
	 * bindService, so a second startAndBindAudioService call made before the connection arrives
	 * does not bind twice; onStop clears both flags.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceConnectionPending = false;
	
	// Handles messages from the Audio Service
	private AudioServiceReceiver audioServiceReceiver;
	
	// Manages the Audio Cache Service
	private AudioCacheService audioCacheService;
	/**
	 * The binding flag is set in onStart just before bindService and cleared only in onStop
	 * together with the bound flag, so onStart never issues a second bind while the first is in
	 * flight.
	 */
	private boolean audioCacheServiceBound;
	private boolean audioCacheServiceBinding;
	
	// Handles messages from the Audio Cache Service
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	// Handles messages posted when ringtones get set
	private SetRingtoneReceiver setRingtoneReceiver;

	// Handles messages posted by the playlist-related services
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// The current playlist
	private Playlist playlist;
	
	// This keeps track of the status of items in the playlist
	private CacheSource cacheSource;
	
	// Task for checking the cache status of the items in the playlist
	private CacheStatusTask cacheStatusTask;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityIdResolver.getId, and the share
	 * paths pass it to ActivityIdResolver.getName for the fallback text.
	 */
	int currentTheme = -1;
	
	// Default player type by user preference
	private PlaybackMode playerType = PlaybackMode.STREAM;
	
	// Toast which displays short messages
	private Toast toast = null;

	// Supports refresh animation
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady records a refresh animation requested before onCreateOptionsMenu has
	 * found refreshItem. needRefresh decides whether the refresh item stays in the menu at all.
	 * Both survive rotation through the saved bundle.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefresh;
	
	private int savedPositionA = -536870913;
	private int savedPositionB = -536870913;
	
	// These enable the context menu options for setting a track as a sound
	private boolean canSaveRingtone = false;
	/**
	 * All three start false; onContextItemSelected silently ignores a set-sound group unless its
	 * matching flag is true.
	 */
	private boolean canSaveNotification = false;
	private boolean canSaveAlarm = false;
	
	// These are members to avoid having to pass them to onRequestPermissionsResult()
	private int pendingGroup = -1;
	/**
	 * -1 in either field means no permission flow is in progress. They are set when a set-sound
	 * request begins and reset after the grant result, a refusal or a cancelled dialog.
	 */
	private int pendingItemId = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * shareEnabled gates the share context entry; shareOptionVisible decides in
	 * onCreateOptionsMenu whether the toolbar share item is kept. statusText mirrors the last
	 * title set through setTitleText so it can be saved and restored.
	 */
	private boolean shareEnabled = false;
	private boolean shareOptionVisible = false;
	private String statusText;
	private TextView titleView;
	
	/**
	 * Updated by POSITION_CHANGED broadcasts and progressUpdater. onStop sets seekBar to null, so
	 * both paths skip their updates until it is assigned again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	
	// Whether the current time is shown on the next blink
	private boolean timeBlinkVisible = false;
	
	/**
	 * Created on the thread that builds the activity, so loader callbacks that may arrive on other
	 * threads post their dialog work through it onto that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * State of the track-info feature. infoView is inflated in onCreateDialog; the info strings
	 * are filled by showTrackInfo, drawn by onPrepareDialog and carried across rotation in the
	 * bundle. pendingItem is the item whose info is being fetched, and infoTask is its running
	 * loader.
	 */
	private View infoView;
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	boolean showingTrackInfo;
	AudioItem pendingItem;
	TrackInfoLoader infoTask;
	
	/**
	 * Volatile so a value written on one thread is seen by others; hasNewHtml compares a
	 * live-stream uri against it to decide whether to fetch metadata again.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;
	
	/**
	 * Taken from Playlist.isExpandable over the track-types and track-files arrays; when true, the
	 * list goes through the manager service's load, expand and save actions instead of being built
	 * locally.
	 */
	private boolean playlistExpandable;
	
	// Set when the first track should be played once the playlist is ready
	private boolean refreshPending;
	
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Sends LOAD with the JSON file name and a maximum age. The answer arrives as PLAYLIST_LOADED,
	 * which installs the list, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
	 * expandPlaylist. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms normally.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.action.LOAD", 
				null, 
				Podcast27905.this, 
				Podcast27905_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", 
				"Podcast27905_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	} 

	/**
	 * With a menu item present it calls g.b on refreshItem and drops the deferred flag. Without
	 * one it only sets startProgressWhenReady, and onCreateOptionsMenu calls this method again
	 * once refreshItem is found.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.g.b(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even when no menu exists, so a deferred start is cancelled as well as a
	 * running one.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.g.a(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sets the track with the specified index in the playlist as the sound
	 * of the specified type (ringtone, notification sound, or alarm sound).
	 * @param item The index of the track within the playlist
	 * @param type One of the following constants: Ringtone Manager 
	 * {@link RingtoneManager#TYPE_RINGTONE},
	 * {@link RingtoneManager#TYPE_NOTIFICATION},
	 * or {@link RingtoneManager#TYPE_ALARM}
	 */
	private void setTrackAsSound(int item, int type) {
		
		// The checks run in order: storage mounted, playlist present, index valid, not a live
		// stream, ringtone needs a phone radio. Each failure shows a long toast and returns before
		// any service is started.
		boolean isExternalStorageMounted = 
				Environment.MEDIA_MOUNTED.equals(
						Environment.getExternalStorageState());
		if (!isExternalStorageMounted) {
			String typeString = soundTypeName(type);
			CharSequence errorMessage = 
					getString(R.string.unable_to_set_no_external_storage, 
							typeString);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			CharSequence errorMessage = 
					getString(R.string.error_no_playlist);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem audioItem = null;
		if (playlist.isValidIndex(item)) {
			audioItem = playlist.getItem(item);
		}
		if (audioItem == null) {
			CharSequence errorMessage = 
					getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioItem.trackType.isLiveStream()) {
			String typeString = soundTypeName(type);
			CharSequence errorMessage = 
					getString(R.string.unable_to_set_live_stream, typeString);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		
		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		// Defaults to true when no TelephonyManager is available, so only a device that reports
		// PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE; notification and alarm sounds
		// are still allowed there.
		boolean isPhone = true;
		if (telephonyManager != null) {
			isPhone = telephonyManager.getPhoneType() != 
					TelephonyManager.PHONE_TYPE_NONE;
		}
		
		if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
			CharSequence errorMessage = 
					getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		
		// The work is handed to SetRingtoneService with the item, the playlist folder and the
		// type; it reports back through the RINGTONE_SET or ERROR broadcasts that
		// SetRingtoneReceiver listens for.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(
				"com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_ITEM", 
				audioItem);
		intent.putExtra(
				"com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_FOLDER", 
				playlist.folder);
		intent.putExtra(
				"com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_TYPE", 
				type);

		startService(intent);
	}
	
	/**
	 * Maps the three RingtoneManager types to localized names. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String soundTypeName(int type) {
		String typeString;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
		return typeString;
	}
	
	/**
	 * Starts playing the track with the specified index in the playlist.
	 * @param item Index of the track
	 */
	private void playTrack(int item) {

		// The current index is set before the adapter lookup, so the playlist records the
		// selection even if playback cannot start.
		if (playlist != null) {
			playlist.setCurrentIndex(item);
		}
		
		PodcastListAdapter adapter = 
				(PodcastListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(item);
		}
		if (audioItem == null) {
			return;
		}
		
		// Without a connected audio service nothing is started; the selection then lives only in
		// the playlist's current index.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);

			Intent intent = new Intent(
					audioService.getPlayAction(), 
					null, 
					Podcast27905.this, 
					audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", item);
			
			// The cache service keeps a resume position per uri; a negative value means none, so
			// SEEK_TO is left out. A stored 0 still passes pos >= 0 and is sent, which starts the
			// track from the beginning.
			if (audioCacheService != null) {
				int pos = audioCacheService.getSavedPosition(audioItem.uri);
				if (pos >= 0) {
					intent.putExtra(
							"com.mivorio.dev245803.app705674.extra.SEEK_TO", pos);
				}
			}

			startService(intent);
			
			// Cleared so the next setTitleText looks the view up again. If the service is not
			// bound yet, the same play intent is reused to bind it.
			titleView = null;
			if (! audioServiceBound) {
				audioServiceConnectionPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

	}
	
	/**
	 * For when a track in the list is selected.  Opens the episode page
	 * for that track.
	 * @param position Index of the track that was selected
	 */
	@Override
	public void onEpisodeSelected(int position) {
		// A negative position means no row was chosen, so nothing is launched.
		if (position < 0) {
			return;
		}
		
		Intent intent = new Intent(this, Podcast27905_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(
				"TRACK_INDEX", 
				position);
		// The playlist is published through the manager's static holder so the episode screen
		// works on the same instance. CLEAR_TOP brings an existing episode screen in the task
		// forward instead of stacking a new one, and the launch waits until AdHelper.runAfterAd
		// runs ActivityLaunchAction.
		Podcast27905_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.runAfterAd(this, new ActivityLaunchAction(this, intent));
	}
	
	/**
	 * Responds to a long click on the list item at "position" by creating
	 * a context menu appropriate for the current audio service state, the
	 * current cache state, and what the user is allowed to do.
	 */
	@Override
	public void onEpisodeContextMenu(ContextMenu menu, int position) {
		
		// Positions outside the playlist get no menu at all, not even the header.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Without the cache service, neither branch runs, and only the share entry below can be
		// added.
		if (audioCacheService != null) {

			// Add menu option for downloading and playing and/or for just 
			// downloading when appropriate
			if (audioItem != null && 
					audioItem.isRemote() && 
					! audioItem.isLocal() && 
					! audioCacheService.isCached(audioItem.uri)) {
				// Download is offered only when the item is not already queued, downloading,
				// downloaded or playing. Download-and-play is also hidden while the item is
				// streaming; download-only is not.
				if (Podcast27905.downloadEnabled) {
					CacheItem.CacheState downloadState = 
							audioCacheService.getState(audioItem.uri);
					boolean enableDownload = 
							downloadState != CacheItem.CacheState.QUEUED &&
							downloadState != CacheItem.CacheState.DOWNLOADING &&
							downloadState != CacheItem.CacheState.DOWNLOADED &&
							downloadState != CacheItem.CacheState.PLAYING;
					if (enableDownload) {
						CacheItem.CacheState cacheState = 
								audioCacheService.getState(
										audioItem.uri);
						if (cacheState != 
								CacheItem.CacheState.STREAMING) {
							String key = 
									getString(
											R.string.audio_context_menu_download_and_play);
							menu.add(
									GROUP_DOWNLOAD_AND_PLAY_1,
									position, 
									0, 
									key);
						}
						String key = getString(
								R.string.audio_context_menu_download);
						menu.add(
								GROUP_DOWNLOAD_ONLY_1, 
								position, 
								0, 
								key);
					}
				}
				
				// Cancel appears only during an active download, so a queued item has no cancel
				// entry.
				boolean isDownloading = audioCacheService.getState(audioItem.uri) == 
						CacheItem.CacheState.DOWNLOADING;
				if (isDownloading) {
					String key = getString(
							R.string.audio_context_menu_cancel_download);
					menu.add(
							GROUP_CANCEL_DOWNLOAD_1, 
							position, 
							0, 
							key);
				}
				
				// Add menu option for streaming when appropriate
				CacheItem.CacheState streamState = 
						audioCacheService.getState(audioItem.uri);
				// Streaming is hidden while the item is streaming, downloading, downloaded or
				// playing, so a queued or stopped item can still be streamed.
				boolean enableStream = 
						streamState != CacheItem.CacheState.STREAMING &&
						streamState != CacheItem.CacheState.DOWNLOADING &&
						streamState != CacheItem.CacheState.DOWNLOADED &&
						streamState != CacheItem.CacheState.PLAYING;
				if (enableStream) {
					String title = getString(
							R.string.audio_context_menu_stream);
					menu.add(GROUP_STREAM_AUDIO_1, position, 0, title);
				}
				
				// An item counts as current only when the service holds this same playlist and
				// this position is its current index; a matching index in another playlist does
				// not count.
				boolean itemIsCurrent = audioService != null && 
						playlist.isSame(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
				// Pause only while playing; Stop while playing or paused; Rewind only when the
				// service reports a position above 0.
				if (itemIsCurrent && audioService.isPlaying()) {
					menu.add(GROUP_PAUSE_1, position, 0, 
							R.string.audio_context_menu_pause);
				}
				if (itemIsCurrent && 
						(audioService.isPlaying() || audioService.isPaused())) {
					menu.add(GROUP_STOP_1, position, 0, 
							R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND_1, position, 0, 
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getSavedPosition(audioItem.uri) > 0) {
					// For an item that is not current, Rewind depends on the position the cache
					// service saved for its uri instead of the live player position.
					menu.add(GROUP_REWIND_1, position, 0, 
							R.string.audio_context_menu_rewind);
				}
				
			} else {

				// If there's no fetchable audio to play, then add menu
				// options with titles appropriate to the player state
				
				boolean itemIsCurrent = audioService != null && 
						playlist.isSame(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
				// For local or cached items, the player state comes from the playlist's own
				// playerState field, not from a live query to the service.
				AudioService.PlayerState playerState =
						playlist.playerState;
				// Play is shown unless this exact item is current and Playing. For example, a
				// current paused item gets Play, Stop and, with a position above 0, Rewind.
				if (! itemIsCurrent ||
						playerState != 
						AudioService.PlayerState.Playing) {
					String title = getString(
							R.string.audio_context_menu_play);
					menu.add(
							GROUP_PLAY_1, 
							position, 
							0, 
							title);
				}
				if (itemIsCurrent) {
					if (playerState == 
							AudioService.PlayerState.Playing ||
							playerState == 
							AudioService.PlayerState.Preparing) {
						String title = getString(
								R.string.audio_context_menu_pause);
						menu.add(
								GROUP_PAUSE_1, 
								position, 
								0, 
								title);
					}
					// Any state other than Stopped, including Preparing, offers Stop.
					if (playerState != 
							AudioService.PlayerState.Stopped) {
						String title = getString(
								R.string.audio_context_menu_stop);
						menu.add(
								GROUP_STOP_1,
								position,
								0,
								title);
					}
					if (audioService != null) {
						int seekPos = audioService.getPosition();
						if (seekPos > 0) {
							String title = getString(
									R.string.audio_context_menu_rewind);
							menu.add(
									GROUP_REWIND_1, 
									position, 
									0, 
									title);
						}
					}
				} else {
					if (audioCacheService.getSavedPosition(audioItem.uri) > 0) {
						String title = getString(
								R.string.audio_context_menu_rewind);
						menu.add(
								GROUP_REWIND_1, 
								position, 
								0, 
								title);
					}
				}
				
				// Delete is only offered when the cache service reports the uri as cached.
				if (audioItem != null && 
						audioCacheService.isCached(audioItem.uri)) {
					String key = getString(
							R.string.audio_context_menu_delete);
					menu.add(
							GROUP_DELETE_1, 
							position, 
							0, 
							key);
				}

			}
			
		}
		
		// Sharing does not depend on the cache service, so it is added in both the bound and
		// unbound cases.
		if (shareEnabled) {
			String title = getString(
					R.string.audio_context_menu_share);
			menu.add(GROUP_SHARE_1, position, 0, title);
		}

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no track position, so the menu item is handed to the
		// superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		Intent intent = null;
		switch (item.getGroupId()) {
			case GROUP_SET_RINGTONE_1:
				// Setting a sound needs two grants in turn: write-settings access, which is always
				// true before API 23, then storage permission. Each branch goes straight to the
				// second step when the first is already held.
				if (canSaveRingtone) {
					if (canWriteSettings()) {
						requestSaveWithPermission(GROUP_SET_RINGTONE_1, itemId);
					} else {
						requestWriteSettingsPermission(GROUP_SET_RINGTONE_1, itemId);
					}
				}
				break;
			case GROUP_SET_NOTIFICATION_SOUND_1:
				if (canSaveNotification) {
					if (canWriteSettings()) {
						requestSaveWithPermission(GROUP_SET_NOTIFICATION_SOUND_1, itemId);
					} else {
						requestWriteSettingsPermission(GROUP_SET_NOTIFICATION_SOUND_1, itemId);
					}
				}
				break;
			case GROUP_SET_ALARM_SOUND_1:
				if (canSaveAlarm) {
					if (canWriteSettings()) {
						requestSaveWithPermission(GROUP_SET_ALARM_SOUND_1, itemId);
					} else {
						requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND_1, itemId);
					}
				}
				break;
			// Sharing builds a plain-text ACTION_SEND intent from nowPlayingText. The
			// activity-name fallback is used when that text is empty. Missing playlist or item
			// shows a toast instead of sharing.
			case GROUP_SHARE_1:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = nowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, 
										ActivityIdResolver.getName(this, currentTheme));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case GROUP_SHOW_TRACK_INFO_1:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						// onPrepareDialog reads pendingItem for GET_TRACK_INFO_DIALOG to pick and
						// start the loader, so it must be set before showDialog.
						pendingItem = audioItem;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			// With a bound cache service the download is requested directly, with true as the last
			// argument; otherwise an explicit DOWNLOAD intent with AUTOPLAY true starts the
			// service. The DOWNLOADED broadcast then carries AUTOPLAY back to
			// AudioCacheServiceReceiver, which starts playback.
			case GROUP_DOWNLOAD_AND_PLAY_1:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && 
							! audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", 
									audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case GROUP_DOWNLOAD_ONLY_1:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && 
							! audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							// Same two routes as download-and-play, but with false in place of
							// true, so the finished download is not played.
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", 
									audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case GROUP_CANCEL_DOWNLOAD_1:
				// Cancelling needs the bound service; there is no intent fallback as there is for
				// download and delete.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case GROUP_STREAM_AUDIO_1:
				// Stream and Play both go through playTrack, which starts the service's play
				// action and resumes from any cached position.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_PLAY_1:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_PAUSE_1:
				// Pause and Stop act only when the service holds this playlist and the item is its
				// current track, so a menu opened earlier cannot pause or stop a different track.
				if (audioService != null && playlist != null &&
						playlist.isSame(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;
			case GROUP_STOP_1:
				if (audioService != null && playlist != null &&
						playlist.isSame(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;
			case GROUP_REWIND_1:
				// For the current item the service seeks to 0 and the cached position is reset;
				// for any other item only the cached position is reset. The list is then redrawn
				// so rows that show progress update.
				if (audioService != null && playlist != null) {
					boolean rewound;
					if (playlist.isSame(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSavedPosition(playlist.getTrackUri(itemId), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setSavedPosition(playlist.getTrackUri(itemId), 0);
						rewound = true;
					} else {
						rewound = false;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_DELETE_1:
				// With a bound service the file is deleted directly; otherwise an explicit DELETE
				// intent goes to the cache service. Either way the DELETED broadcast shows the
				// confirmation toast.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.mivorio.dev245803.app705674.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", 
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group reports the selection as handled, even when its preconditions failed
		// and nothing happened.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * These overrides give the superclass fixed values for this screen: analytics title and type,
	 * the reachability check, no custom window colour, a toolbar, the parent class names array and
	 * a non-detail screen.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getResources().getString(
				R.string.Podcast27905_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	@Override
	protected boolean isParentReachable() {
		return Podcast27905.reachabilityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Each button id has its own branch; the play, pause and stop branches do nothing until
		// the audio service is connected.
		if (v == null) {
			return;
		}
		
		int id = v.getId();

		// Plays the playlist's current index, or track 0 when there is no playlist, and hands the
		// service this playlist first so the index refers to it.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(
						audioService.getPlayAction(), 
						null, 
						Podcast27905.this, 
						audioService.getClass());
				int track = (playlist != null) ?
						playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", track);
				intent.putExtra(
						"com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 
						2);
				startService(intent);
				String eventName = getEventName();
				String title = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						Podcast27905.this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						Podcast27905.this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, it moves tracks itself. Otherwise only
			// the playlist's cursor moves and the list is redrawn, so the highlight changes
			// without starting playback.
			boolean result = isPlayingPlaylist();
			if (result) {
				Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						Podcast27905.this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					CharSequence errorMessage = 
							getString(R.string.error_no_playlist);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
								.show();
				}
			}
		} else if (id == R.id.next) {
			boolean result = isPlayingPlaylist();
			if (result) {
				Intent intent = new Intent(
						audioService.getSkipAction(),
						null,
						Podcast27905.this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(
							Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					CharSequence errorMessage = 
							getString(R.string.error_no_playlist);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
								.show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles based on getShuffleMode: SEQUENTIAL becomes SHUFFLE, and any other order
			// becomes SEQUENTIAL. Only the playlist is updated; the service picks the order up
			// when it is next handed this playlist.
			Playlist.PlaybackOrder shuffleMode = 
					getShuffleMode();
			CharSequence seq;
			if (shuffleMode == 
					Playlist.PlaybackOrder.SEQUENTIAL) {
				shuffleMode = 
						Playlist.PlaybackOrder.SHUFFLE;
				seq = getString(
						R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = 
						Playlist.PlaybackOrder.SEQUENTIAL;
				seq = getString(
						R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.playbackOrder = shuffleMode;
			}
			Toast.makeText(this, seq, Toast.LENGTH_SHORT).show();
		
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
			// playlist. setRepeatMode applies the new mode to the service and the playlist, stores
			// it, and toasts the message.
			Playlist.RepeatMode repeatMode =
					playlist != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			CharSequence seq;
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					seq = getString(
							R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					seq = getString(
							R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					seq = getString(
							R.string.repeat_is_off);
					break;
				default:
					return;
			}

			setRepeatMode(repeatMode, seq.toString());
		}
		
	}

	@Override
	public void onCreate(Bundle bundle) {
		
		super.onCreate(bundle);

		setToolbarTitle(R.string.Podcast27905_activity_title);

		// The RecyclerView is looked up after super.onCreate; a fixed size lets adapter updates
		// skip relayout of the RecyclerView itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 is the unresolved marker.
		if (currentTheme == -1) {
			currentTheme = ActivityIdResolver.getId(this);
		}

		// True if track info was being shown or fetched
		boolean trackInfoActive = false;
		// Restores the track-info state. trackInfoActive is true when a fetch was pending
		// (pendingItem present) or the dialog was open, and it forces a fresh playlist load below.
		if (bundle != null) {
			
			showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = bundle.getString(LAST_BAD_HTML);
			pendingItem = (AudioItem)bundle.getParcelable(GETTING_TRACK_INFO);
			trackInfoActive = pendingItem != null || showingTrackInfo;
			infoTitle = bundle.getString(TRACK_INFO_TITLE);
			infoAlbum = bundle.getString(TRACK_INFO_ALBUM);
			infoArtist = bundle.getString(TRACK_INFO_ARTIST);
			infoYear = bundle.getString(TRACK_INFO_YEAR);
			infoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
			infoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
			infoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = bundle.getString(STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			
			startProgressWhenReady = bundle.getBoolean(
					START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = bundle.getBoolean(
					NEED_REFRESH_ACTION);
			
			playlistExpandable = bundle.getBoolean(
					PLAYLIST_IS_EXPANDABLE);
		}
		
		// Always reset here, so autoplay of the first track only happens if something sets it
		// after creation.
		refreshPending = false;
		
		// If the manager is already loading or expanding, for example across a rotation, no new
		// request is sent. Expandability is only recomputed on a fresh start; the spinner restarts
		// if an expansion is running.
		if (Podcast27905_PlaylistManager.isLoadingOrExpanding(this)) {
			
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast27905_track_types,
						R.array.Podcast27905_track_files);
				needRefresh = playlistExpandable;
			}

			if (Podcast27905_PlaylistManager.isExpanding(
					this)) {
				startRefreshAnimation();
			}
			
		} else {

			// Expandable playlists are fetched through the manager. Otherwise the list is built
			// right here from the resource arrays, and the adapter is filled at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast27905_track_types,
					R.array.Podcast27905_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				long maxAgeMillisecs;

				// While track info is active, 0 is passed instead of 24 hours (86,400,000 ms).
				if (showingTrackInfo || trackInfoActive) {
					maxAgeMillisecs = 0;
				} else {
					maxAgeMillisecs = 24 * 60 * 60 * 1000;
				}

				loadPlaylist(maxAgeMillisecs);

			} else {

				// Built synchronously, with MANUAL add mode and repeat OFF. playlist is still null
				// here and the audio service is only bound in onStart, so getShuffleMode falls
				// back to SEQUENTIAL on a fresh start.
				Playlist.PlaylistExpander expander = 
						new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast27905/podcast_playlist_705674_245803_27905";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, 
						R.array.Podcast27905_track_files,
						R.array.Podcast27905_track_titles,
						R.array.Podcast27905_track_descriptions,
						R.array.Podcast27905_track_types);
				tracks.addMode = Playlist.AddMode.MANUAL;
				Playlist.PlaybackOrder shufflePlaybackOrder = 
						getShuffleMode();
				tracks.playbackOrder = shufflePlaybackOrder;
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.activityClassName = "com.mivorio.dev245803.app705674.Podcast27905_Episode";

				playlist = tracks.build();

				refreshAdapter();
			}
		}
		
		// Volume keys on this screen adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		// The display can be null, in which case displayRotation keeps its -1 marker.
		Display d = ((WindowManager)getSystemService(
				WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
	}

	/**
	 * Creates the adapter on first use; the cache service may still be null then. Later calls swap
	 * in the playlist and replace the cache only with a non-null service, so an existing cache
	 * reference is never cleared here.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PodcastListAdapter(this,
						this, this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast27905));
			} else {
				PodcastListAdapter podcastAdapter = (PodcastListAdapter)adapter;
				if (podcastAdapter != null) {
					podcastAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						podcastAdapter.setCache(audioCacheService);
					}
				}
			}
			// Scrolls back to the first fully visible row that saveListState stored, or 0 when
			// nothing was stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Java precedence groups this as isStopped() || (isPaused() && !isPlaylistPlaying), so
			// a paused session of this playlist is left alone. The flag is only cleared when both
			// playlist and service exist, so the request waits for them otherwise.
			if (refreshPending && playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSame(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && ! isPlaylistPlaying) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info view is kept in a field because onPrepareDialog fills it every time the dialog
		// is shown. Both the button and cancel listeners clear showingTrackInfo, so a closed
		// dialog is not reopened after rotation.
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this)
						.a()
						.a(infoView)
						.a(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface di, int which) {
								showingTrackInfo = false;
							}
						})
						.a(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.b();
				break;
			case GET_TRACK_INFO_DIALOG:
				// Cancelling the progress dialog stops the loader and removes the dialog, so the
				// next request builds a fresh one. This only happens when a task exists.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface di) {
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;
									removeDialog(GET_TRACK_INFO_DIALOG);
								}
							}
						});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The share item stays only when shareOptionVisible; its action flag is set twice, the
		// second time together with the icon. The refresh item stays only when needRefresh, and
		// capturing refreshItem lets a deferred spinner start now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareOptionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean success = super.onCreateOptionsMenu(inflater, menu, true);
		return success;

	}

	@Override
	protected void onDestroy() {
		// Cancelling the loader keeps its callback from posting dialog work for a destroyed
		// activity; the service reference is also dropped.
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// Prefers the service's now-playing text, unless it equals the no_track string, followed
		// by the current item's uri. Otherwise it uses nowPlayingText for the playlist's current
		// item. For example, the text "Ep 3" gives listening_to("Ep 3"), a space, then the uri.
		if (id == R.id.share) {
			String title = "";
			if (audioService != null && 
					audioService.hasNowPlaying()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && 
						nowPlaying.length() > 0 && 
						! nowPlaying.equals(
								getString(
										R.string.no_track))) {
					title = getString(
							R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				title = nowPlayingText(audioItem);
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, 
						ActivityIdResolver.getName(
								this, currentTheme));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			return true;
		} else if (id == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), 
						null, 
						Podcast27905.this, 
						audioService.getClass());
				startService(intent);
			}
			return true;
		} else if (id == R.id.refresh) {
			saveListState();
			expandPlaylist();
			String eventName = getEventName();
			String title = getActivityTitleForAnalytics();
			return true;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
		} else if (id == R.id.repeat_mode_off) {
			// Repeat changes from the options menu need a playlist and pass a null reason, so
			// setRepeatMode shows no toast.
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			// Opens the current episode only when the service plays this playlist and it has a
			// current index; otherwise a long toast says there is no current track.
			if (playlist != null && audioService != null) {
				int currentItem = -1;
				boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());
				currentItem = playlist.getCurrentIndex();
				if (isPlaylistPlaying && 
						currentItem != -1) {
					Intent intent = new Intent(this, Podcast27905_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentItem);
					Podcast27905_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					CharSequence cs = getString(R.string.no_current_track);
					Toast.makeText(this, cs, Toast.LENGTH_LONG).show();
				}
			} else {
				CharSequence cs = getString(R.string.no_current_track);
				Toast.makeText(this, cs, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		
		// Items not handled above, including the repeat items when there is no playlist, fall
		// through to the superclass.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The scroll position is saved on every pause.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {

			// Fills only when the dialog is meant to be showing and its view was inflated; a
			// prepare call that comes without them leaves the view untouched.
			if (! showingTrackInfo || infoView == null) {
				return;
			}

			View heading;
			View line;
			TextView text;

			text = (TextView)infoView.findViewById(
					R.id.title_text);
			if (text != null) {
				if (infoTitle != null && infoTitle.length() > 0) {
					text.setText(infoTitle);
				} else {
					text.setText(getString(R.string.track_has_no_title));
				}
			}

			// Artist, album, year, stream status and description all follow one pattern: a
			// non-empty value shows its heading, divider and text, and an empty or null value
			// hides all three with GONE so no blank section remains.
			heading = infoView.findViewById(
					R.id.artist_heading);
			line = infoView.findViewById(R.id.artist_line);
			text = (TextView)infoView.findViewById(
					R.id.artist_text);
			if (infoArtist != null && infoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(infoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = infoView.findViewById(
					R.id.album_heading);
			line = infoView.findViewById(R.id.album_line);
			text = (TextView)infoView.findViewById(
					R.id.album_text);
			if (infoAlbum != null && infoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(infoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = infoView.findViewById(
					R.id.year_heading);
			line = infoView.findViewById(R.id.year_line);
			text = (TextView)infoView.findViewById(
					R.id.year_text);
			if (infoYear != null && infoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(infoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = infoView.findViewById(
					R.id.shoutcast_heading);
			line = infoView.findViewById(R.id.shoutcast_line);
			text = (TextView)infoView.findViewById(
					R.id.shoutcast_text);
			if (infoShoutcast != null && infoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(infoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = infoView.findViewById(
					R.id.description_heading);
			line = infoView.findViewById(R.id.description_line);
			text = (TextView)infoView.findViewById(
					R.id.description_text);
			if (infoDescription != null && infoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(infoDescription);
					text.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text has been laid out;
					// scrolling straight away could be clamped to the old content height.
					final ScrollView scrollView = (ScrollView)infoView.findViewById(
							R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, infoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

		} else if (id == GET_TRACK_INFO_DIALOG) {
			// Live streams get a metadata fetch unless their uri equals lastBadHtml, which gives
			// an empty result at once. Other items load from the app assets or from the remote
			// uri. With no pending item, the dialog is removed by a post.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.trackType.isLiveStream()) {
					String html = audioItem.uri;
					if (hasNewHtml(html)) {
						pendingItem = audioItem;
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
								new TrackInfoLoader.TrackInfoResults() {
									public void onResult(TrackInfo array) {
										showTrackInfo(audioItem, array);
									}
								});
						infoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackInfoLoader.TrackInfoResults l = 
							new TrackInfoLoader.TrackInfoResults() {
						public void onResult(
								TrackInfo info) {
							TrackInfo trackInfo = 
									TrackInfo.empty();
							if (info != null) {
								trackInfo = 
										info;
							}
							showTrackInfo(
									audioItem, 
									trackInfo);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask =
								new AssetInfoTask(l);
						this.infoTask = assetInfoTask;
						try {
							String from = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null &&
									! "".equals(folder)) {
								// Asset paths are relative to the playlist folder when it is set;
								// for example folder "audio" and uri "ep1.mp3" open
								// "audio/ep1.mp3".
								from = folder + "/" + from;
							}
							AssetFileDescriptor fd =
									getAssets().openFd(from);
							assetInfoTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException ex) {
							// If the asset cannot be opened, the task state is cleared and an
							// empty result is posted, so the progress dialog is still replaced by
							// the info dialog.
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showTrackInfo(audioItem, TrackInfo.empty());
									}
								});

							}
						}
					} else {
						RemoteInfoTask remoteInfoTask =
								new RemoteInfoTask(l);
						this.infoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		boolean enableCurrentTrackItem = false;
		// The go-to-current-track item is visible only when the service plays this playlist and it
		// has a current index.
		item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());
				int currentItem = playlist.getCurrentIndex();
				enableCurrentTrackItem = isPlaylistPlaying && currentItem != -1;
				item.setVisible(enableCurrentTrackItem);
			} else {
				item.setVisible(false);
			}
		}
		boolean superHandled = super.onPrepareOptionsMenu(menu);
		return superHandled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes equal the set-sound group ids (1, 2, 3). A grant runs setTrackAsSound for
		// the stored item. The pending fields are reset afterwards in every case, including a
		// refusal or an unrelated code.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingGroup = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed. Status EXPANDED expands again, SAVED reloads
		// with a 24-hour age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Podcast27905_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; both must use the same constants.
	 */
	static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String LAST_BAD_HTML = "LastBad7Html";
	static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String START_PROGRESS_WHEN_ACTION_READY = 
			"StartProgressWhenActionReady";
	static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	static final String STATUS_TEXT = "StatusText";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is only stored when non-null, so on restore getParcelable returns null and
		// no fetch is treated as pending.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is only read while the dialog is shown, so a closed dialog keeps the
		// older infoScrollY value.
		if (showingTrackInfo && infoView != null) {
			View view = infoView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, infoTitle);
		outState.putString(TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(TRACK_INFO_ARTIST, infoArtist);
		outState.putString(TRACK_INFO_YEAR, infoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
				startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the services and registers the broadcast receivers
	 */
	@Override
	protected void onStart() {
		// The default play mode is re-read on every start, so preference changes made on the
		// preferences screen apply when returning.
		super.onStart();
		
		// Get the default player type from the user prefs
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind the Audio Service
		//
		startAndBindAudioService();
		
		// Bind the Audio Cache Service
		//
		if (! audioCacheServiceBound && 
				! audioCacheServiceBinding) {
		
			// The flag is raised before bindService so a repeated onStart before the connection
			// arrives does not bind again.
			audioCacheServiceBinding = true;

			Intent intent = new Intent(
					"com.mivorio.dev245803.app705674.AudioCache.action.START",
					null,
					this,
					AudioCacheService.class);
			bindService(intent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// Register for the Audio Cache Service status change broadcasts
		//
		if (audioCacheServiceReceiver == null) {
			
			// Each receiver is created and registered only while its field is null, and onStop
			// resets the fields, so registrations are paired one to one.
			IntentFilter audioCacheFilter = new IntentFilter(
					"com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction(
					"com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction(
					"com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction(
					"com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction(
					"com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction(
					"com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction(
					"com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");

			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
			}
		}
		
		// Register for the Audio Service broadcasts
		//
		if (audioServiceReceiver == null) {
			
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction(
					"com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction(
					"com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction(
					"com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction(
					"com.mivorio.dev245803.app705674.broadcast.ERROR");
	
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}

		}

		// Register for ringtone changes
		//
		if (setRingtoneReceiver == null) {
			
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction(
					"com.mivorio.dev245803.app705674.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// Register for playlist manager messages
		//
		if (playlistManagerReceiver == null) {

			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction(
					"com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

	}

	/**
	 * Tasks to run during each onStop call for an instance
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saved only when no save or expansion is already running, so two writes of the playlist
		// file are not started at the same time.
		if (playlistExpandable &&
				! Podcast27905_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled so the background pass does not run against a service this method is about to
		// unbind.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// Unbind from the Audio Service
		//
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceConnectionPending = false;
		}
		
		// The adapter's cache is cleared before the cache service is unbound, so rows stop
		// querying it.
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSource)null);
		}
		if (audioCacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheServiceBound = false;
			audioCacheServiceBinding = false;
		}
		
		// Unregister from the Audio Cache Service status change broadcasts
		//
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
	
		// Unregister for Audio Service broadcasts
		//
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister for ringtone changes
		//
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister for playlist manager messages
		//
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so later lookups read fresh ones, and a running or deferred spinner is
		// stopped.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen result is handled. resultCode is ignored and access is
		// checked again directly; when granted, the stored request moves on to the storage
		// permission step, and when refused it is forgotten.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingGroup != -1 && pendingItemId != -1) {
						requestSaveWithPermission(pendingGroup, pendingItemId);
					}
				} else {
					pendingGroup = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime check for system settings, so the result is always
		// true.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	private void requestWriteSettingsPermission(int group, int itemId) {
		// The stored group and item survive the trip to the system settings screen. Positive opens
		// this package's write-settings page for a result; negative, any other button, or
		// cancelling clears the request.
		pendingGroup = group;
		pendingItemId = itemId;
		DialogInterface.OnClickListener l1 = 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGroup = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev245803.app705674"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingGroup = -1;
								pendingItemId =-1;
						}
					}
				};
		DialogInterface.OnCancelListener l2 =
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingItemId =-1;
					}
				};
		showPermissionDialog(
				getString(R.string.write_settings_permission_request), l1, l2);
	}
	
	private void requestSaveWithPermission(int group, int itemId) {
		// The storage permission is checked first. A needed rationale shows a dialog that then
		// requests it; otherwise it is requested directly. Both use the group id as request code
		// so onRequestPermissionsResult can map it back. When already granted, the sound is set
		// immediately.
		pendingGroup = group;
		pendingItemId = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				// The user has denied the permission before, so explain
				// why it is needed.

				DialogInterface.OnClickListener l1 = 
						new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    switch (which) {
			                        case DialogInterface.BUTTON_POSITIVE:
			                            ActivityCompat.requestPermissions(Podcast27905.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
			                            break;
			                        case DialogInterface.BUTTON_NEGATIVE:
			                        default:
			    						pendingGroup = -1;
			    						pendingItemId = -1;
			                    }
			                }
			            };
			    	DialogInterface.OnCancelListener l2 = 
			    		new DialogInterface.OnCancelListener() {
			                public void onCancel(DialogInterface dialog) {
								pendingGroup = -1;
								pendingItemId = -1;
			                }
			            };
				showPermissionDialog(
						getString(R.string.file_save_permission_request), 
						l1, 
						l2);
			    
			} else {
				int requestCode = group;
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (group) {
				case GROUP_SET_RINGTONE_1:
					setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_SET_NOTIFICATION_SOUND_1:
					setTrackAsSound(
							itemId, 
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_SET_ALARM_SOUND_1:
					setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingGroup = -1;
			pendingItemId = -1;
		}
	}
	
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener goes to two builder calls, so it tells the buttons apart by its
		// which argument.
		new android.support.v7.app.c.a(this)
				.b(message)
				.a(clickListener)
				.b(clickListener)
				.a(cancelListener)
				.b()
				.show();
	}

	private String nowPlayingText(AudioItem audioItem) {
		// Builds "title (album, artist, date) uri" and wraps it in listening_to. For example,
		// title "Ep 1", album "Live", artist "Band" and no date give "Ep 1 (Live, Band) " plus the
		// uri. With no title, the uri alone is used, or an empty string.
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && 
					title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.date;
				boolean haveAlbum = album != null &&
						album.length() > 0;
				boolean haveArtist = artist != null &&
						artist.length() > 0;
				boolean haveYear = year != null &&
						year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							// Dates are parsed with DateParser and shown with an abbreviated month
							// through DateUtils, in the device's locale.
							String dateString =
									DateUtils.formatDateTime(
											this,
											DateParser.parse(year)
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_MONTH);
							title += ", " + dateString;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							String dateString =
									DateUtils.formatDateTime(
											this,
											DateParser.parse(year)
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_MONTH);
							title += ", " + dateString;
						}
					} else if (haveYear) {
						String dateString =
								DateUtils.formatDateTime(
										this,
										DateParser.parse(year)
												.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_MONTH);
						title += dateString;
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
			} else {
				String s = audioItem.uri;
				if (s != null && s.length() > 0) {
					title = audioItem.uri;
				} else {
					title = "";
				}
			}
		}

		title = getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * Each run applies the current flag and then flips it, so successive runs alternate the time
	 * label between visible and invisible; INVISIBLE keeps its space in the layout.
	 */
	private RepeatingTask blinkTask = new RepeatingTask(
			new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						if (timeBlinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						timeBlinkVisible = !timeBlinkVisible;
					}
				}
			});
	
	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * reapplied after rotation.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(
					R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

	private void expandPlaylist() {
		// The list is built from the resource arrays with SAVE_AFTER_EXPANDING set, so the
		// expanded list is also written to the JSON file. A bare expander playlist is published
		// first so the manager has a current playlist while it works. PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status stops the spinner started here.
		Intent intent = new Intent(
				"com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Podcast27905_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = 
				new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast27905/podcast_playlist_705674_245803_27905";
		expander.addMode = Playlist.AddMode.MANUAL;
		Playlist.PlaybackOrder shufflePlaybackOrder = 
				getShuffleMode();
		expander.playbackOrder = shufflePlaybackOrder;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.mivorio.dev245803.app705674.Podcast27905_Episode";
		Podcast27905_PlaylistManager.setCurrentPlaylist(expander.build());
		int filesResId = R.array.Podcast27905_track_files;
		intent.putExtra(
				"com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID", 
				filesResId);
		int titlesResId = R.array.Podcast27905_track_titles;
		intent.putExtra(
				"com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID", 
				titlesResId);
		int descriptionsResId = R.array.Podcast27905_track_descriptions;
		intent.putExtra(
				"com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				descriptionsResId);
		int typesResId = R.array.Podcast27905_track_types;
		intent.putExtra(
				"com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				typesResId);
		intent.putExtra(
				"com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", 
				"Podcast27905_playlist.json");
		intent.putExtra(
				"com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(intent);
		startRefreshAnimation();
	}

	private Playlist.PlaybackOrder getShuffleMode() {
		// The lookup order is the playlist's order, then the service's order, then SEQUENTIAL when
		// neither is available.
		Playlist.PlaybackOrder mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void saveListState() {
		// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
		// stored as 0. commit writes synchronously, so the values are on disk before onPause
		// returns.
		if (layoutManager != null) {
			int firstTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstTrack == -1) {
				firstTrack = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstTrack);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeat, String reason) {
		// Applies the mode to the service and the playlist when present, and stores its enum name
		// as REPEAT_MODE in a separate shared preferences file. One Toast is reused, so quick
		// repeated taps replace its text instead of queuing toasts.
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev245803.app705674.SoundBoardActivity", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE", 
						repeat.name());
				editor.commit();
			}
		}
		if (reason != null && reason.length() > 0 && reason != null && reason.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(reason);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		// A swatch colour of -1 is ignored, keeping the previous toolbar colour.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Polls the player position; -1 is passed to the seek bar and shown as "0:00". It reposts
		// itself every 1000 ms on the seek bar only while playing, so a pause ends the loop until
		// something posts it again.
		public void run() {
			int seekTime;
			if (audioService != null) {
				if (seekBar != null) {
					seekTime = audioService.getPosition();
					if (seekTime != -1) {
						seekBar.setProgress(seekTime);
						setCurrentTimeText(
								TimeFormatter.formatMillis(
										seekTime));
					} else {
						seekBar.setProgress(seekTime);
						setCurrentTimeText("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
		// The task fields are cleared at once, but the dialog work is posted, because loaders may
		// call back from another thread.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					String separator = System.getProperty("line.separator");
					// Info is compared by identity with the shared empty instance. Real info adds
					// the song title after a blank line and builds the status, listener, peak,
					// maximum and bitrate lines, with streamStatus 0 meaning offline. Artist,
					// album and year are always cleared, and the scroll resets to the top.
					if (info != null && info != TrackInfo.empty()) {
						String msgInfo = info.getSongTitle();
						if (msgInfo.length() > 0) {
							infoTitle = audioItem.title + separator;
							infoTitle += separator + msgInfo;
						} else {
							infoTitle = audioItem.title;
						}
						infoShoutcast = 
								(info.streamStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline));
						infoShoutcast += separator;
						infoShoutcast += 
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						infoShoutcast += separator;
						infoShoutcast += 
								getString(R.string.metadata_peak_listeners, info.peakListeners);
						infoShoutcast += separator;
						infoShoutcast += 
								getString(R.string.metadata_max_listeners, info.maxListeners);
						infoShoutcast += separator;
						infoShoutcast += 
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						infoTitle = audioItem.title;
						infoShoutcast = "";
					}
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					infoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					hasNewHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * True when the uri is non-null and differs from the last uri recorded in lastBadHtml.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && 
				! html.equals(lastBadHtml);
	}
	
	/**
	 * Needs the bound cache service to map the uri to its file path; without it, or for a null or
	 * empty uri, the result is false.
	 */
	private boolean fileExists(String uriString) {
		return audioCacheService != null &&
				uriString != null &&
				uriString.length() > 0 &&
				new File(audioCacheService.getFilePath(uriString)).exists();
	}
	
	private void startCacheStatusTask() {
		// Replaces the field with a fresh task on each call, so onStop cancels only the most
		// recent one.
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null) {
			cacheStatusTask.execute(new Void[0]);
		}
	}
	
	// ----- INNER CLASSES -----
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * LOADED and EXPANDED install the manager's current playlist with repeat OFF and the
		 * shuffle order read from the old list. They sync it to the service, refresh the list and
		 * refresh the menu; LOADED also saves it. NOT_LOADED starts an expansion, and SAVED needs
		 * no work.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Checked against the old playlist before it is replaced: the service counts as
				// ours when it has no playlist or the same one.
				boolean isPlaylistPlaying = 
						audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				
				Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shufflePlaybackOrder = 
						getShuffleMode();
				Playlist playlist1 = Podcast27905_PlaylistManager.getCurrentPlaylist();
				if (playlist1 != null) {
					playlist = playlist1;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shufflePlaybackOrder;
					syncPlaylistIfNeeded(playlist);
					refreshAdapter();
					savePlaylist();
					
					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				
			} else if ("com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();
				
			} else if ("com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean isPlaylistPlaying = 
						audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				
				Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shufflePlaybackOrder = 
						getShuffleMode();
				Playlist playlist1 = Podcast27905_PlaylistManager.getCurrentPlaylist();
				if (playlist1 != null) {
					playlist = playlist1;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shufflePlaybackOrder;
					syncPlaylistIfNeeded(playlist);
					refreshAdapter();
					
	    			if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
	    			}
	    			
					supportInvalidateOptionsMenu();
				}
				
				stopRefreshAnimation();

			} else if ("com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.broadcast.ERROR".equals(action)) {

				// valueOf throws for a name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING has an effect, stopping the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}

			}

		}
		
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current
	 * track and player state when the service is playing the same list.
	 */
	private void syncPlaylistIfNeeded(Playlist playlist1) {
		// Nothing happens without a service or a new list.
		if (audioService == null || playlist1 == null) {
			return;
		}
		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.sync();
			// When the service's list differs from ours but isSame reports it as the same
			// playlist, the current track is found again in the new list, first by item and then
			// by uri, because the order may have changed. The service's player state is copied
			// over before the list is handed to the service.
			if (! currentPlaylist.matches((Object)playlist)) {
				if (! currentPlaylist.isSame(playlist1)) {
					return;
				}
				int track = currentPlaylist.getCurrentIndex();
				if (track == -1 || 
						! AudioItem.isSame(currentPlaylist.getItem(track), audioService.getCurrentItem())) {
					// The new playlist might be re-ordered, so look up the
					// current track in it
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						track = playlist1.indexOf(audioItem);
						if (track == -1) {
							track = playlist1.indexOfUri(audioItem.uri);
						}
					} else {
						track = -1;
					}
				}
				if (playlist1.isValidIndex(track)) {
					playlist1.setCurrentIndex(track);
				}
			}
			playlist1.playerState = audioService.getPlayerState();
		}
		audioService.setPlaylist(playlist1);
		audioService.playerType = 2;
	}
	
	/**
	 * Keeps the list in step with the cache service. STATUS_CHANGE redraws; a finished download
	 * with AUTOPLAY plays that track; DELETED toasts for this playlist's tracks; LOADED for this
	 * screen's cache file starts the status pass; ERROR shows the message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
			
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// The uri is matched to this playlist, so downloads that belong to other playlists
				// are ignored here.
				String fromUri = intent.getStringExtra(
						"com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && 
						fromUri.length() > 0) {
					int track = -1;
					if (playlist != null) {
						track = playlist.indexOfUri(fromUri);
					}
					if (track != -1) {
						boolean autoPlay = intent.getBooleanExtra(
								"com.mivorio.dev245803.app705674.extra.AUTOPLAY", 
								false);
						if (autoPlay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setUseCache(true);
							}
							// Playback goes through an explicit PLAY intent with the track index,
							// and startAndBindAudioService then makes sure this screen is
							// connected to receive its state.
							Intent intent_ = new Intent(
									"com.mivorio.dev245803.app705674.audio.action.PLAY", 
									null, 
									Podcast27905.this, 
									AudioService.class);
							intent_.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", track);
							intent_.putExtra(
									"com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 
									2);
							startService(intent_);
							startAndBindAudioService();
						}
					}
				}

			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {

				String fromUri = intent.getStringExtra(
						"com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && 
						fromUri.length() > 0) {
					int track = -1;
					if (playlist != null) {
						track = playlist.indexOfUri(fromUri);
					}
					if (track != -1) {
						Toast.makeText(
								Podcast27905.this, 
								R.string.downloaded_file_deleted, 
								Toast.LENGTH_LONG).show();
					}
				}
				
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra(
						"com.mivorio.dev245803.app705674.extra.FILENAME");
				// Only this screen's cache file triggers the status pass, since other screens may
				// load their own cache files.
				if (filename != null && 
						filename.equals("Podcast27905_cache.dat")) {
					startCacheStatusTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action)) {
				
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
				if (errorMessage != null && 
						errorMessage.length() > 0) {
					Toast.makeText(Podcast27905.this, errorMessage, Toast.LENGTH_LONG).show();
				}
				
			}
			
		}
		
	}
	
	/**
	 * Reacts to broadcasts from the Audio Service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		/**
		 * All broadcasts are dropped unless the service is playing this playlist. STATE_CHANGED
		 * redraws the list, POSITION_CHANGED moves the seek bar and time label, and ERROR puts the
		 * message in the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// Ignore audio service messages if it's not playing our playlist
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 
						0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					// A missing position extra defaults to 0 and is shown as "0:00".
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 
							0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(
							TimeFormatter.formatMillis(
									seekPosition));
				}
				
			} else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
				
			}

		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR".equals(action)) {

			}
			
		}
		
	}
	
	/**
	 * Runs in the background and brings each item's cache record in line with the files on the
	 * device and the service's state. The result says whether the list needs a redraw.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		
		public CacheStatusTask() {
		}
		
		@Override
		protected final Boolean doInBackground(Void[] v) {

			boolean result = false;
			
			if (playlist != null && 
					audioCacheService != null) {

				// Brings the cache status of the playlist items in line with
				// the files on the device and the audio service's state.

				boolean storageAvailable = StorageUtils.isReadable();
				boolean downloadAllowed = StorageUtils.isWritable();

				boolean isPlaylistPlaying = false;

				if (audioService != null) {

					// Items from another playlist are compared with an empty item, so none of them
					// counts as the current track.
					isPlaylistPlaying = playlist.isSame(
							audioService.getPlaylist());

					AudioItem currentAudioItem = isPlaylistPlaying ?
							audioService.getCurrentItem()
							:
							AudioItem.empty();

					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked on every item so a cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uriString = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);

						if (audioCacheService.hasItem(uriString)) {
							CacheItem cacheItem = audioCacheService.getItem(uriString);

							// If the file is recorded as downloaded, check
							// whether it is still on the device.
							if (cacheItem.downloaded) {
								if (! (storageAvailable && fileExists(uriString))) {
									audioCacheService.setDownloaded(
											uriString,
											false);
									result = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued remote downloads, other than live streams, are restarted only
							// when storage is writable; playing or streaming marks on anything but
							// the current track become STOPPED.
							if (downloadAllowed &&
									cacheState == CacheItem.CacheState.QUEUED) {

								if (audioItem.isRemote() && 
										! audioItem.trackType.isLiveStream()) {
									audioCacheService.download(
											audioItem.uri,
											false,
											false);
								}

							} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
								if (! isPlaylistPlaying ||
										! isCurrentTrack) {

									// The track is no longer playing, so show
									// it as stopped.
									audioCacheService.setState(
											uriString,
											CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The current track's state is taken from the live service: STREAMING or
						// PLAYING while playing, PAUSED while paused. This sets result to true on
						// every pass during playback, so the list redraws each time.
						if (isPlaylistPlaying && isCurrentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setState(
											uriString, 
											CacheItem.CacheState.STREAMING);
									result = true;
								} else {
									audioCacheService.setState(
											uriString, 
											CacheItem.CacheState.PLAYING);
									result = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setState(
										uriString, 
										CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}

				} else {

					// Without the audio service, only the downloaded-file check is run.
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uriString = audioItem.uri;
						if (audioCacheService.hasItem(uriString)) {
							CacheItem cacheItem = audioCacheService.getItem(
									uriString);

							// If the file is recorded as downloaded, check
							// whether it is still on the device.
							if (cacheItem.downloaded) {
								if (! (storageAvailable && fileExists(uriString))) {
									audioCacheService.setDownloaded(
											uriString,
											false);
									result = true;
								}
							}
						}
					}

				}
			}

			return new Boolean(result);
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			// Do nothing if the task got cancelled after producing its result
			if (! isCancelled() && 
					result && 
					recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * The service is reached through the binder's serviceRef, and its cache file is loaded on
	 * connect; the LOADED broadcast that follows starts another status pass. On disconnect, the
	 * adapter's cache is cleared so rows stop querying it.
	 */
	private ServiceConnection audioCacheServiceConnection = 
			new ServiceConnection() {

		@Override
		public final void onServiceConnected(
				ComponentName name, IBinder binder) {

			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			audioCacheServiceBound = true;

			audioCacheService.loadCache("Podcast27905_cache.dat");
			if (audioService != null && playlist != null) {
				if (playlist.isSame(
						audioService.getPlaylist())) {
					boolean keepSeekPosition = true;
					audioService.setUseCache(keepSeekPosition);
				}
			}
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			startCacheStatusTask();

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheServiceBound = false;
			cacheSource = null;
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSource)null);
			}
		}
		
	};
	
	private void startAndBindAudioService() {
		// Returns early while bound or while a bind is in flight. BIND_AUTO_CREATE creates the
		// service for the binding if it is not running.
		if (audioServiceBound || audioServiceConnectionPending) {
			return;
		}
		audioServiceConnectionPending = true;
		Intent intent = new Intent(
				"com.mivorio.dev245803.app705674.audio.action.START", 
				null, 
				this, 
				AudioService.class);
		intent.putExtra(
				"com.mivorio.dev245803.app705674.extra.PLAYER_TYPE",
				2);
		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * True only when the service is connected and holds the same playlist as this screen.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSame(audioService.getPlaylist());
	}
	
	/**
	 * Manages the Audio Service
	 */
	private ServiceConnection audioServiceConnection = 
			new ServiceConnection() {

		// If the service has no playlist or an empty one, it is given ours. If it holds the same
		// one, this screen adopts the service's instance so both see one current index and state.
		// A different playlist is left alone. The menu is refreshed because the
		// go-to-current-track item depends on this connection.
		@Override
		public final void onServiceConnected(
				ComponentName name, IBinder binder) {

			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist playlist1 = audioService.getPlaylist();
				if (playlist1 == null || playlist1.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					boolean keepSeekPosition = true;
					audioService.setUseCache(keepSeekPosition);
				} else if (playlist.isSame(playlist1)
					) {
					playlist = playlist1;
					audioService.playerType = 2;
					boolean keepSeekPosition = true;
					audioService.setUseCache(keepSeekPosition);
					PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist1);
					}
				}
				startCacheStatusTask();
				// Autoplay requested before the service connected runs here, starting at track 0.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
		
	};
	
	/**
	 * The playlist is published through the manager's static holder before SAVE is sent, and the
	 * manager writes the JSON file under the given name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app705674.Podcast27905.PlaylistManager.action.SAVE", 
				null, 
				Podcast27905.this, 
				Podcast27905_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", 
				"Podcast27905_playlist.json");
		Podcast27905_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

}
