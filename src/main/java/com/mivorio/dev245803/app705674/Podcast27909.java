/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService,
 * with downloads, cached positions and per-episode cache states handled by a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Podcast27909_PlaylistManager. Those results come back as
 * broadcasts to PlaylistManagerReceiver, which replaces the playlist, merges it into the audio
 * service through applyPlaylist and redraws the list through refreshList. onStart binds both
 * services and registers four receivers, and onStop undoes each of these, so the two must stay
 * paired. Episode context-menu entries carry an action in their group id and the playlist position
 * in their item id, and onContextItemSelected dispatches on that pair. Setting a sound passes
 * through a write-settings check and then a storage permission request, with pendingPermissionType
 * and pendingPermissionItemId carrying the request across dialogs and callbacks.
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

public class Podcast27909 extends MivorioActivity
	implements View.OnClickListener,
		PodcastListAdapter.EpisodeSelectionListener,
		PodcastListAdapter.EpisodeContextMenuListener
{
	/**
	 * Request codes for the storage permission request; they double as pendingPermissionType
	 * values, and onRequestPermissionsResult maps each one back to a RingtoneManager sound type.
	 */
	private static final int RINGTONE_PERMISSION = 1;
	private static final int NOTIFICATION_PERMISSION = 2;
	private static final int ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending sound change once the user comes back.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Read only in onEpisodeContextMenu: while it is false, the "download" and "download and play"
	 * entries are left out of the menu.
	 */
	private static boolean downloadAllowed = false;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBindRequested is set before bindService so a second onStart doesn't bind again while
	 * the first connection is still pending; onStop clears both flags after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The most recent cache sync; a new task replaces it on each service connect or cache LOADED
	 * broadcast, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View infoDialogView;
	/**
	 * The track-info fields are filled by showTrackInfo, shown by onPrepareDialog for dialog 2,
	 * and saved and restored through the instance state bundle so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched: group 6 of the context menu sets it before showing
	 * dialog 3, onPrepareDialog reads it to start the loader, and each loader callback clears it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running loader for the track info; it is cancelled when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Compared against a stream URL by hasNewHtml and kept in the saved state under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager service (load or expand) rather than
	 * straight from resources; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or the audio service connection starts track 0 and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean actionPending;
	/**
	 * Set when the activity is retained over a configuration change and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Only non-null while the refresh entry is kept in the options menu, which happens when
	 * refreshNeeded is true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation asked for before the menu item existed; onCreateOptionsMenu
	 * starts it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog should be on screen; the dialog's button and cancel
	 * listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * May be swapped for the audio service's own instance when both hold the same playlist, so the
	 * list reflects the service's index and state.
	 */
	private Playlist playlist;
	private CacheSource cacheSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityIdResolver, and it is later used
	 * to name the activity in share text.
	 */
	int themeColor = -1;
	/**
	 * -1 in either field means no sound change is waiting for a permission or settings result.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItemId = -1;
	private PlaybackMode streamType = PlaybackMode.STREAM;
	/**
	 * Reused so a quick series of repeat-mode messages replaces the text of one toast instead of
	 * stacking several.
	 */
	private Toast toast = null;
	private int noTrackValue = -536870913;
	private int noSeekValue = -536870913;
	/**
	 * audioBindRequested guards against a second bind while one is pending; audioBound is set only
	 * once the connection arrives.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Gates for the ringtone, notification, alarm and share context actions; each starts false and
	 * the matching group in onContextItemSelected does nothing while its flag is false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuEnabled = false;
	/**
	 * Which visibility the next blink tick applies to the current time field.
	 */
	private boolean textBlinkVisible = false;
	/**
	 * Created with the activity, so posting to it defers dialog work from loader callbacks to the
	 * activity's thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 until then or if no display is available.
	 */
	private int rotation = -1;

	/**
	 * Builds the "listening to" text for the given item: its title with any album, artist and date,
	 * followed by its URL. If the item has no title, only the URL is used.
	 * @param item The audio item to describe
	 * @return The "listening to" text
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		// Stays empty when the item is null or has neither title nor URI, so the result is then
		// the listening_to format applied to an empty string.
		String nowPlaying = "";

		if (item != null) {
			String originalStreamTitle = item.title;
			if (originalStreamTitle != null && originalStreamTitle.length() > 0) {
				nowPlaying = originalStreamTitle;

				// If album, artist, or year supplied, show these also
				String streamAlbum = item.album;
				String streamArtist = item.artist;
				String streamYear = item.date;
				boolean hasAlbum = streamAlbum != null && streamAlbum.length() > 0;
				boolean hasArtist = streamArtist != null && streamArtist.length() > 0;
				boolean hasYear = streamYear != null && streamYear.length() > 0;
				// Extras are joined with ", " inside one pair of parentheses: title "T" with only
				// artist "A" gives "T (A)", with album "B" and artist "A" gives "T (B, A)".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += streamAlbum;
						if (hasArtist) {
							nowPlaying += ", " + streamArtist;
						}

						if (hasYear) {
							// The date string is parsed by DateParser and shown in the locale's
							// abbreviated date form.
							nowPlaying += ", " + DateUtils.formatDateTime(this, DateParser.parse(streamYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						nowPlaying += streamArtist;

						if (hasYear) {
							nowPlaying += ", " + DateUtils.formatDateTime(this, DateParser.parse(streamYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						nowPlaying += DateUtils.formatDateTime(this, DateParser.parse(streamYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlaying += ")";
				}

				// Append the track URL after the title
				if (nowPlaying.length() > 0) {
					// The title is non-empty here, so the URI is always separated by a space: "T
					// (A)" with URI "u" becomes "T (A) u".
					nowPlaying += " ";
				}
				nowPlaying += item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					// No title, so use the URL instead
					nowPlaying = item.uri;
				}
			}
		}

		String text = getString(R.string.listening_to, nowPlaying);
		return text;
	}

	/**
	 * Sets the given item as a ringtone, notification or alarm sound once write permission for external storage is granted,
	 * asking for that permission first if necessary.
	 */
	private void saveAfterPermission(int permissionType, int targetDevice)
	{
		pendingPermissionType = permissionType;
		pendingPermissionItemId = targetDevice;

		// Check for permission to save to external storage
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// WRITE_EXTERNAL_STORAGE is checked at run time; when it is already granted the sound is
		// set straight away.
		boolean needPermission = ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
		if (!needPermission) {
			// We've already got permission -- save it now
			switch (permissionType) {
				case RINGTONE_PERMISSION: {
					// getSoundTypeName throws for any sound type but these three.
					setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_PERMISSION: {
					setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_PERMISSION: {
					setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Reset pending permission type
			pendingPermissionType = -1;
			pendingPermissionItemId = -1;
		} else {
			// We need to ask for permission, or tell the user why we need it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// User has denied it at least once. Explain why then ask again
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel pending action
								pendingPermissionType = -1;
								pendingPermissionItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								String[] pendingPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// The pending type is passed as the request code so
								// onRequestPermissionsResult knows which sound type to set when
								// the answer arrives.
								ActivityCompat.requestPermissions(Podcast27909.this, pendingPermissions, pendingPermissionType);
								break;
							default:
								// Cancel pending action
								pendingPermissionType = -1;
								pendingPermissionItemId = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// Cancel pending action
						pendingPermissionType = -1;
						pendingPermissionItemId = -1;
					}
				};

				showPermissionDialog(message, dialogClickListener, cancelListener);
			} else {
				// We can just ask to get the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given maximum
	 * age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long milliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.action.LOAD", null, this, Podcast27909_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27909_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(intent);
	}

	/**
	 * Receives the result of a track-info loader and shows it in dialog 2; the dialog work is
	 * posted to the handler rather than done inside the callback.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		// Clearing these first means onSaveInstanceState no longer records a fetch in progress.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the "getting track info" progress dialog before the info dialog
					// opens.
					removeDialog(3);

					String newline = System.getProperty("line.separator");
					// A null result or the TrackInfo.empty() instance means no stream data, so
					// only the item's own title and description are shown.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						// Get the title out
						String trackTitle = trackInfo.getSongTitle();
						if (trackTitle.length() > 0) {
							// The stream's current song goes under the item title after a blank
							// line, for example title "Show" and song "Song" give "Show", an empty
							// line, then "Song".
							trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Shoutcast station status
						String shoutcastLabel = trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcastLabel += newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcastLabel += newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcastLabel += newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcastLabel += newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);

						trackInfoShoutcast = shoutcastLabel;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Nothing from Shoutcast for this
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A freshly shown dialog starts scrolled to the top; only a restored dialog
					// uses a saved scroll position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog copies the fields set above into the dialog views.
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/** Displays a permissions request dialog with the given message, buttons and actions */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.c.a(this)
			.b(message)
			.a(clickListener)
			.b(clickListener)
			.a(cancelListener)
			.b()
			.show();
	}

	/**
	 * Returns true if the given URL is not the one last recorded as having bad HTML.
	 * @param url The URL to check
	 */
	private boolean hasNewHtml(final String url)
	{
		// A null URL counts as not new, so a live stream without a URL is shown with empty info
		// and no fetch is made.
		boolean hasNewHtml = url != null && !url.equals(lastBadHtml);
		return hasNewHtml;
	}

	/**
	 * Displays a dialog asking the user to open the system settings screen in order to allow this app to change system settings.
	 */
	private void requestWriteSettingsPermission(int permissionType, int itemId)
	{
		// Remember pending action and target
		pendingPermissionType = permissionType;
		// Remembered so onActivityResult can go on to the storage permission step with the same
		// item.
		pendingPermissionItemId = itemId;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel pending action
						pendingPermissionType = -1;
						pendingPermissionItemId = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user allows this package to modify
						// system settings; the answer comes back in onActivityResult under
						// WRITE_SETTINGS_PERMISSION.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app705674"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
						break;
					default:
						// Cancel pending action
						pendingPermissionType = -1;
						pendingPermissionItemId = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				// Cancel pending action
				pendingPermissionType = -1;
				pendingPermissionItemId = -1;
			}
		};

		showPermissionDialog(message, dialogClickListener, cancelListener);
	}

	/**
	 * Hands a newly loaded or expanded playlist to the audio service, keeping the service's
	 * current track and player state when the service holds the same playlist, and leaving the
	 * service alone when it holds a different one.
	 */
	private void applyPlaylist(final Playlist plist)
	{
		if (audioService != null && plist != null) {
			Playlist asPlaylist = audioService.getPlaylist();
			if (asPlaylist != null) {
				Playlist.sync();
				if (!asPlaylist.matches((Object) playlist)) {
					// The service is playing some other playlist, so the new list must not replace
					// it.
					if (!asPlaylist.isSame(plist)) {
						return;
					}

					// Find the index of the audio service's current track in the new playlist
					int newIndex = asPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.isSame(asPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem asItem = audioService.getCurrentItem();
						if (asItem != null) {
							// Otherwise the playing item is looked up in the new list, first as an
							// equal item and then by URI; for example, a track that moved from
							// position 4 to 6 after expansion is found at 6.
							newIndex = plist.indexOf(asItem);
							if (newIndex == -1) {
								newIndex = plist.indexOfUri(asItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					// -1 (item not found, or nothing playing) leaves the new list's current index
					// unchanged.
					if (plist.isValidIndex(newIndex)) {
						plist.setCurrentIndex(newIndex);
					}
				}

				// Copy player state to new playlist
				plist.playerState = audioService.getPlayerState();
			}

			// Save the (new) playlist in the audio service
			audioService.setPlaylist(plist);
			// The same player type value, 2, is set every time this activity hands a playlist to
			// the service.
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies a repeat mode to the audio service and the playlist, stores it in shared
	 * preferences, and shows the message when one is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		// Save the new repeat mode in preferences for next time we start
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app705674.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}

		// Report what's happening if there's a message
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void showStatusText(final String text)
	{
		// Kept in statusText so onSaveInstanceState can carry the message across recreation.
		statusText = text;
		if (trackTitleView == null) {
			// The view is looked up again after playTrack or onStop has dropped the cached
			// reference.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/** Shows the given text in the current time field, looking the field up if necessary */
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Selects the specified track and starts playing it in the audio service.
	 * @param trackIndex The index of the track to be played in the playlist.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist != null) {
			// The index is set before the service is given the playlist so the service starts from
			// the chosen track.
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem selectedTrackItem = null;
		// The item is taken from the adapter at the same position that was just made current in
		// the playlist.
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			selectedTrackItem = (AudioItem) adapter.getItem(trackIndex);
		}

		if (selectedTrackItem != null && audioService != null) {
			// Attach playlist and player type to audio service
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);

			// The play action and class come from the service itself, with the index passed as
			// TRACK_INDEX.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);

			// If the track has a cached position, start playing from there
			if (audioCacheService != null) {
				int fromPosition = audioCacheService.getSavedPosition(selectedTrackItem.uri);
				// A negative saved position means none is stored, so playback starts from the
				// beginning.
				if (fromPosition >= 0) {
					intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", fromPosition);
				}
			}

			startService(intent);
			// Dropped so the next status text looks up the title view again.
			trackTitleView = null;

			// Binding with the same play intent connects this activity to the service that was
			// just started, unless a connection already exists.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the specified playlist item as the device ringtone, notification sound, or alarm.
	 * @param deviceIndex The index of the item in the playlist
	 * @param ringtoneType The type of sound to set (1 ringtone, 2 notification, 4 alarm)
	 */
	private void setAsRingtone(int deviceIndex, int ringtoneType)
	{
		// The sound file is stored on external storage
		boolean isSDAvailable = "mounted".equals(Environment.getExternalStorageState());
		if (isSDAvailable) {
			AudioItem item = null;

			if (playlist != null) {
				// An out-of-range position leaves item null and ends in the "could not get
				// selected item" toast.
				if (playlist.isValidIndex(deviceIndex)) {
					item = playlist.getItem(deviceIndex);
				}

				if (item != null) {
					// Live streams can't be set as sounds
					if (item.trackType.isLiveStream()) {
						String msgText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// Devices without a phone radio can't take a ringtone (type 1), but
						// notification and alarm sounds still go ahead.
						boolean hasPhone = telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (!hasPhone && ringtoneType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The actual file copy and sound registration are done by
							// SetRingtoneService, which reports back with RINGTONE_SET or ERROR
							// broadcasts.
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Could not write because there is no external storage
			String msgText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the display name of the specified sound type.
	 *
	 * @param soundType The sound type: a RingtoneManager type of ringtone, notification or alarm
	 * @return The name for use in messages
	 */
	private String getSoundTypeName(int soundType)
	{
		String soundTypeName;
		// The cases are RingtoneManager's constants: 1 ringtone, 2 notification, 4 alarm.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				// Callers must pass one of those three types.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundTypeName;
	}

	/** Returns the event name used for analytics */
	private static String getEventName()
	{
		// Always gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager service to build the playlist afresh from the resource arrays and
	 * save it; the result arrives as PLAYLIST_EXPANDED, or an ERROR broadcast with status
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Context appContext = getApplicationContext();

		// Expand the playlist in the playlist manager service
		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.action.EXPAND", null, appContext, Podcast27909_PlaylistManager.class);

		Playlist.PlaylistExpander x = new Playlist.PlaylistExpander(this);
		x.playlistId = "Podcast27909/podcast_playlist_705674_245803_27909";
		x.addMode = Playlist.AddMode.MANUAL;
		x.playbackOrder = getPlaybackOrder();
		x.repeatMode = Playlist.RepeatMode.OFF;
		x.activityClassName = "com.mivorio.dev245803.app705674.Podcast27909_Episode";

		// Send base playlist to the service for expansion
		Podcast27909_PlaylistManager.setPlaylist(x.build());

		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27909_track_files);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27909_track_titles);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27909_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27909_track_types);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27909_playlist.json");
		// The service saves after expanding, so the PLAYLIST_EXPANDED handler doesn't save again.
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	private void refreshList()
	{
		// Load contents into the adapter, creating it if necessary
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// The adapter receives the playlist and the cache service, which is null until the
				// cache connection arrives; the cache connection sets it later.
				PodcastListAdapter adapter = new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast27909);
				recyclerView.setAdapter(adapter);
			} else {
				// Just reset the playlist in the existing adapter
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);

					// If we have a cache service, set it on the adapter too
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}

			// If list index has been saved, scroll list to that position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the scroll position saved by savePosition, starting at the top (0) when
				// none is stored.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// If playback is pending, start it now
			if (actionPending && playlist != null && audioService != null) {
				boolean meWhenPlaying = playlist.isSame(audioService.getPlaylist());
				// Track 0 starts only if the service is stopped, or paused on a different
				// playlist; a service paused on this same playlist is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !meWhenPlaying)) {
					playTrack(0);
				}

				// Cleared even when nothing started, so the pending play happens at most once.
				actionPending = false;
			}
		}
	}

	private Playlist.PlaybackOrder getPlaybackOrder()
	{
		Playlist.PlaybackOrder order = null;
		if (order == null) {
			// Precedence is the playlist's own order, then the audio service's order, then
			// SEQUENTIAL when neither exists.
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/** Saves the current list index and the playlist's player state and current track */
	private void savePosition()
	{
		if (layoutManager != null) {
			// -1 comes back when no row is fully visible, such as an empty list, and is stored as
			// 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Stored in the activity's private preferences next to listIndex, which
						// refreshList reads back.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Returns true if the audio service is bound and the current playlist is the one in the service */
	private boolean isPlayingThisPlaylist()
	{
		boolean currentPlaylist = audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
		return currentPlaylist;
	}

	/** Returns true if we can already write system settings */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		// Before Android 6.0 there is no run-time check for writing settings, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/** Starts the animation on the refresh menu item, or remembers to start it once the item is available */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.g.b(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/** Stops the playlist refresh (toolbar) animation */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		progressPending = false;
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.action.SAVE", null, this, Podcast27909_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27909_playlist.json");
		Podcast27909_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/** Registers a receiver for this app's own broadcasts, keeping it closed to other apps where the platform allows */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// The three-argument form with RECEIVER_NOT_EXPORTED is used on Android 13 and later;
		// earlier versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void bindAudioService()
	{
		// If service isn't bound yet, start it running and bind to it
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// The START action with player type 2 brings the service up if needed, and the
			// connection callback then reconciles playlists.
			Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onEpisodeSelected(int index)
	{
		// A negative index is ignored.
		if (index >= 0) {
			Intent episodeIntent = new Intent(this, Podcast27909_Episode.class);
			// CLEAR_TOP brings back an episode screen already on the stack instead of adding
			// another.
			episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeIntent.putExtra("TRACK_INDEX", index);

			// Hand the playlist to the playlist manager for the episode activity
			Podcast27909_PlaylistManager.setPlaylist(playlist);

			// The episode screen opens only after AdHelper has run its ad step.
			AdHelper.runAfterAd(this, new ActivityLaunchAction(this, episodeIntent));
		}
	}

	/**
	 * Builds the per-episode menu; each entry's group id is the action and its item id is the
	 * playlist position, which onContextItemSelected decodes.
	 */
	@Override
	public void onEpisodeContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			// The menu title is the track title
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache service only the share entry can be added.
			if (audioCacheService != null) {
				// Remote, non-local, uncached items get download and stream entries; local or
				// already cached items get the play, pause, stop, rewind and delete entries.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
					if (downloadAllowed) {
						final String trackUri = item.uri;
						CacheItem.CacheState state;
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing; for example, an item in the STOPPED state gets
						// both download entries.
						boolean notQueued = audioCacheService != null
								&& (state = audioCacheService.getState(trackUri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;

						if (notQueued) {
							// While the item is streaming, only a plain download is offered, not
							// download-and-play.
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					String trackUri = item.uri;
					final boolean isDownloading = audioCacheService != null && audioCacheService.getState(trackUri) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					// Don't offer streaming if the track is already streaming, downloading, downloaded or playing
					String streamUri = item.uri;
					CacheItem.CacheState streamState;
					boolean notPlayingYet = audioCacheService != null
							&& (streamState = audioCacheService.getState(streamUri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;

					if (notPlayingYet) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// Only show the Pause and Stop options if this is the current track of the playlist in the audio service
					boolean meWhenPlaying = (audioService != null && playlist.isSame(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
					if (meWhenPlaying && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (meWhenPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						// Rewind is offered once the playing track has moved past position 0.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(item.uri) > 0) {
						// If the track is not being played and there's a cached position, offer to rewind it
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean meWhenPlaying = (audioService != null && playlist.isSame(audioService.getPlaylist())) && playlist.isCurrentIndex(position);

					// Uses the playlist's stored player state, which applyPlaylist copies from the
					// service.
					AudioService.PlayerState playerState = playlist.playerState;

					// Play is offered unless this item is the current track and already playing.
					if (!meWhenPlaying || playerState != AudioService.PlayerState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (meWhenPlaying) {
						// Pause is also offered while the track is preparing.
						if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}

						if (playerState != AudioService.PlayerState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(item.uri) > 0) {
						// If the track is not being played and there's a cached position, offer to rewind it
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only when the cache has a file for the item.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast27909_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screens come from the activity_000_classes string array.
		String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The user is back from the write-settings screen; the result code is not used, and the
		// setting itself is checked again.
		if (requestCode == WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// If user did change settings, we may have some action pending
				if (pendingPermissionType != -1 && pendingPermissionItemId != -1) {
					saveAfterPermission(pendingPermissionType, pendingPermissionItemId);
				}
			} else {
				// Reset pending info
				pendingPermissionType = -1;
				pendingPermissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Pressing play always hands this playlist to the service first, replacing
					// whatever the service held.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					final String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					// Starts at track 0 when there is no playlist, otherwise at the playlist's
					// current index.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final String action = audioService.getPauseAction();
					final Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final String action = audioService.getStopAction();
					final Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				boolean currentPlaylist = isPlayingThisPlaylist();
				// When the service holds this playlist it moves the track itself; otherwise only
				// the list's current index moves and the rows are redrawn to show it.
				if (currentPlaylist) {
					// It's this list, so get the audio service to handle previous
					final String action = audioService.getPreviousAction();
					final Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				boolean meWhenPlaying = isPlayingThisPlaylist();
				if (meWhenPlaying) {
					// It's this list, so get the audio service to handle next
					final String action = audioService.getSkipAction();
					final Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Move ahead to the next track
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.PlaybackOrder newPlaybackOrder;
				// Toggles between SEQUENTIAL and SHUFFLE based on the current order, and the toast
				// states the new order.
				if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					newPlaybackOrder = Playlist.PlaybackOrder.SHUFFLE;
					Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
				} else {
					newPlaybackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
					Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
				}
				if (playlist != null) {
					playlist.playbackOrder = newPlaybackOrder;
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
				// counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (newRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent = null;
		final int itemId = item.getItemId();
		// Entries with no item id are left to the superclass.
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// For each sound type, the write-settings check comes first, then
					// saveAfterPermission handles storage permission; the event counts as handled
					// even when the action is not allowed.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							saveAfterPermission(RINGTONE_PERMISSION, itemId);
						} else {
							requestWriteSettingsPermission(RINGTONE_PERMISSION, itemId);
						}
					}
					handled = true;
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							saveAfterPermission(NOTIFICATION_PERMISSION, itemId);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_PERMISSION, itemId);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							saveAfterPermission(ALARM_PERMISSION, itemId);
						} else {
							requestWriteSettingsPermission(ALARM_PERMISSION, itemId);
						}
					}
					handled = true;
					break;
				case 4:
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								// Shares the item's title, extras and URL as plain text through
								// the system share sheet.
								String nowPlaying = buildNowPlayingText(audioItem);
								// Falls back to naming the activity when the built text is empty.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, ActivityIdResolver.getName(this, themeColor));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case 6:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							boolean isStream = item2.trackType.isLiveStream();
							// The item is remembered before showDialog(3), because onPrepareDialog
							// starts the track-info loader from this field.
							pendingTrackItem = item2;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Only remote, non-live items can be downloaded; the other groups apply
						// the same test.
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								String trackUrl = audioItem.uri;
								audioCacheService.download(trackUrl, false, true);
							} else {
								// With no bound cache service, the download is requested by
								// intent, and the AUTOPLAY extra asks for playback once it
								// finishes; AudioCacheServiceReceiver starts it on DOWNLOADED.
								final Context appContext = getApplicationContext();
								intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								String trackUrl = audioItem.uri;
								audioCacheService.download(trackUrl, false, false);
							} else {
								final Context appContext = getApplicationContext();
								intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case 13:
					// Cancelling needs the bound cache service; without it the entry does nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String trackUrl = audioItem.uri;
							audioCacheService.cancelDownload(trackUrl);
						}
					}
					handled = true;
					break;
				case 14:
					// Stream (14) and play (15) both start the track through playTrack, which
					// resumes from any cached position.
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16:
					if (audioService != null) {
						// Pause and stop act only when this position is the service's current
						// track of this playlist.
						boolean meWhenPlaying = playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (meWhenPlaying) {
							audioService.playerType = 2;
							audioService.setUseCache(true);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null) {
						boolean meWhenPlaying = playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (meWhenPlaying) {
							audioService.playerType = 2;
							audioService.setUseCache(true);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean reloaded;
						boolean meWhenPlaying = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (meWhenPlaying) {
							audioService.playerType = 2;
							audioService.setUseCache(true);

							// Rewind the playing track and its cached position
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setSavedPosition(playlist.getTrackUri(itemId), 0);
							}
							reloaded = true;
						} else if (audioCacheService != null) {
							// A track that isn't playing only has its cached position cleared.
							audioCacheService.setSavedPosition(playlist.getTrackUri(itemId), 0);
							reloaded = true;
						} else {
							reloaded = false;
						}

						if (reloaded) {
							// Redraws the rows so progress shown from the cached position updates.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								String uri = audioItem.uri;
								// With a bound cache the file is deleted directly; otherwise by a
								// DELETE intent, and the DELETED broadcast produces the toast.
								audioCacheService.deleteCachedFile(uri);
							} else {
								final Context appContext = getApplicationContext();
								intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast27909_activity_title);

		// The recycler, layout manager and adapter must exist before refreshList, the service
		// callbacks or onStop use them, since those read recyclerView without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ActivityIdResolver.getId(this);
		}

		boolean showingTrackInfoRestored;

		if (savedInstanceState != null) {
			// Restore track info dialog state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match the ones onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch that was in progress counts as showing track info, which changes the
			// maximum playlist age used below.
			showingTrackInfoRestored = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status text if any
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			// Remember whether the playlist is expandable
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfoRestored = false;
		}

		actionPending = false;

		// If the manager is idle, the playlist is either loaded from its saved file or built at
		// once from the resource arrays.
		if (!Podcast27909_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27909_track_types, R.array.Podcast27909_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; a fresh start accepts one up to a day old
				refreshNeeded = true;
				// Returning to a track-info dialog passes a maximum age of 0 instead of 86,400,000
				// ms.
				loadPlaylist(!showingTrackInfo && !showingTrackInfoRestored ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander x = new Playlist.PlaylistExpander(this);
				x.playlistId = "Podcast27909/podcast_playlist_705674_245803_27909";
				Playlist.PlaylistExpander expander = x.addTracks(this, R.array.Podcast27909_track_files, R.array.Podcast27909_track_titles, R.array.Podcast27909_track_descriptions, R.array.Podcast27909_track_types);
				expander.addMode = Playlist.AddMode.MANUAL;
				expander.playbackOrder = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "com.mivorio.dev245803.app705674.Podcast27909_Episode";

				// A non-expandable playlist is built synchronously, so the list can be filled at
				// once.
				playlist = expander.build();
				refreshList();
			}
		} else {
			// Playlist is either being loaded or being expanded
			if (savedInstanceState == null) {
				// The manager is already working and its broadcast will deliver the playlist; the
				// flags are worked out only on a fresh start, since restored values are kept
				// otherwise.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27909_track_types, R.array.Podcast27909_track_files);
			}

			if (Podcast27909_PlaylistManager.isExpanding(this)) {
				// startRefreshAnimation only records the request here if the menu doesn't exist
				// yet.
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach ad banner
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		// Get initial screen orientation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is kept in rotation.
			rotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its text fields and scroll view.
				infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

				// NOTE The track info is set later on in onPrepareDialog
				dialog = new android.support.v7.app.c.a(this)
					.a()
					.a(infoDialogView)
					.a(new DialogInterface.OnClickListener() {
						// Both closing paths clear showingTrackInfo so the dialog isn't brought
						// back after recreation.
						@Override public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.b();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling the progress dialog stops the loader and removes the dialog
						// so the next request builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With sharing enabled the share entry is always shown with its icon; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry stays only for playlists the manager can expand; a spinner requested
		// earlier starts now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean superCreated = super.onCreateOptionsMenu(inflater, menu, true);
		return superCreated;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stop track info task
		if (trackInfoTask != null) {
			// Stops a running track-info loader so its callbacks don't reach a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.share:
				String nowPlaying = "";
				// The service's now-playing text is used unless it is empty or equals the no_track
				// placeholder, and the URL of the service's current item is appended after a
				// space.
				if (audioService != null && audioService.hasNowPlaying()) {
					String nowPlayingForm = audioService.getNowPlayingText();
					if (nowPlayingForm != null && nowPlayingForm.length() > 0
							&& !nowPlayingForm.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingForm);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service text, the playlist's current item is described instead
					// when there is one.
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, ActivityIdResolver.getName(this, themeColor));
				}

				// Send now-playing text
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", nowPlaying);
				startActivity(intent);
				break;
			case R.id.stop:
				// Stop audio player if it's running
				if (audioService != null) {
					final Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it when the
				// expanded list arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_on: {
				Playlist.PlaybackOrder newPlaybackOrder = Playlist.PlaybackOrder.SHUFFLE;
				// Not handled here, so the superclass gets these items.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.PlaybackOrder newPlaybackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null) {
					// Menu changes pass no message, so no toast appears.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean meWhenPlaying = playlist.isSame(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					// Only this playlist's current track in the service can be opened; otherwise a
					// toast reports that there is no current track.
					if (meWhenPlaying && trackIndex != -1) {
						Intent episodeIntent = new Intent(this, Podcast27909_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", trackIndex);

						// Hand the playlist to the playlist manager for the episode activity
						Podcast27909_PlaylistManager.setPlaylist(playlist);

						startActivity(episodeIntent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			default:
				handled = false;
				break;
		}

		// The superclass is asked only for items this method did not handle.
		boolean superHandled = handled || super.onOptionsItemSelected(item);
		return superHandled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position and playlist state every time the activity leaves the
		// foreground.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Only fills the views while showingTrackInfo is true and the dialog view exists.
			if (showingTrackInfo && infoDialogView != null) {
				// Set track title
				TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
				// For each section, a value shows its heading, divider and text, and an empty or
				// null value hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionLine = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollableView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
						if (scrollableView != null) {
							// Posted so the scroll is applied after the text is laid out;
							// scrolling earlier would be clamped to the old content height.
							scrollableView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollableView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Start loading the track info
			if (pendingTrackItem != null) {
				// Live streams get stream metadata; other items get their file's tags, read from
				// the app assets or from the remote file.
				if (pendingTrackItem.trackType.isLiveStream()) {
					// A URL equal to lastBadHtml skips the fetch and shows the dialog with empty
					// info.
					boolean needNewTitle = hasNewHtml(pendingTrackItem.uri);
					if (needNewTitle) {
						// Load the stream's metadata
						final AudioItem newPendingTrackItem = pendingTrackItem;
						pendingTrackItem = newPendingTrackItem;
						TrackInfoLoader.TrackInfoResults trackInfoListener = new TrackInfoLoader.TrackInfoResults()
						{
							@Override
							public void onResult(TrackInfo info)
							{
								showTrackInfo(newPendingTrackItem, info);
							}

							// On failure or cancellation the state is cleared and the progress
							// dialog removed, and no info dialog appears.
							@Override
							public void onTrackInfoLoadFailed(String errorMessage)
							{
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}

							@Override
							public void onTaskCancelled()
							{
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { newPendingTrackItem.uri });
					} else {
						showTrackInfo(pendingTrackItem, TrackInfo.empty());
					}
				} else {
					final AudioItem newPendingTrackItem2 = pendingTrackItem;
					pendingTrackItem = newPendingTrackItem2;
					final TrackInfoLoader.TrackInfoResults trackInfoListener2 = new TrackInfoLoader.TrackInfoResults() {
						@Override public void onResult(TrackInfo info) {
							showTrackInfo(newPendingTrackItem2, info);
						}

						@Override public void onTrackInfoLoadFailed(String errorMessage) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}

						@Override public void onTaskCancelled() {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					};

					// Asset items are opened through the asset manager, with the playlist folder,
					// when set, prefixed as "folder/uri".
					boolean canPlayAsset = newPendingTrackItem2.isAsset();
					if (canPlayAsset) {
						// Load track info from the asset
						AssetInfoTask audioTask = new AssetInfoTask(trackInfoListener2);
						trackInfoTask = audioTask;
						try {
							String uri = newPendingTrackItem2.uri;
							String directory = playlist != null ? playlist.folder : null;
							String path;
							if (directory != null && !"".equals(directory)) {
								path = directory + "/" + uri;
							} else {
								path = uri;
							}

							// An asset that can't be opened throws IOException, which is handled
							// below by closing the progress dialog.
							audioTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						// Load track info from the remote file
						RemoteInfoTask fileTask = new RemoteInfoTask(trackInfoListener2);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { newPendingTrackItem2.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The "go to current track" item is only visible while this playlist has a current track in the audio service
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean meWhenPlaying = playlist.isSame(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(meWhenPlaying && trackIndex != -1);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		boolean superPrepared = super.onPrepareOptionsMenu(menu);
		return superPrepared;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults)
	{
		// The request code is the pending permission type, so each case sets the matching sound
		// type for the remembered position.
		switch (requestCode) {
			case RINGTONE_PERMISSION:
				// An empty results array means the request was interrupted, and nothing is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset pending permission type
		pendingPermissionType = -1;
		pendingPermissionItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are refreshed on return; a playlist built from resources
		// never changes.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus storedStatus = Podcast27909_PlaylistManager.getStoredStatus(this);
			if (storedStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (storedStatus == PlaylistStatus.SAVED) {
				// Reload the saved list if it is older than a day
				long oneDayMs = 24 * 60 * 60 * 1000;
				loadPlaylist(oneDayMs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle status)
	{
		super.onRestoreInstanceState(status);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being retained across a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		Object obj = super.onRetainCustomNonConfigurationInstance();
		return obj;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the item whose track info is being fetched
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog is showing;
		// otherwise the key is left out and onCreate restores 0.
		if (showingTrackInfo && infoDialogView != null) {
			View scrollableView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollableView != null) {
				trackInfoScrollY = scrollableView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save any status message that may have been set
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The default play mode is read from preferences on every start, so changes made in the
		// preferences screen take effect.
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();

		// If cache service isn't bound yet, start it running and bind to it
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receiver for cache service
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerAppReceiver(cacheReceiver, intentFilter);
			}
		}

		// Receiver for audio service
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Receiver for ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Receiver for playlist manager service
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save an expandable playlist unless the manager is still saving or expanding it
		if (playlistExpandable && !Podcast27909_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop further updates of cache status
		if (cacheSyncTask != null) {
			// Stops the background sync, which checks for cancellation before each item.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stop receiving messages from the audio service
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter's cache reference is dropped before unbinding so it no longer queries the
		// service.
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSource) null);
		}

		// Stop receiving messages from the audio cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped; the seek bar updater stops rescheduling once seekBar is
		// null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int colorFromPalette, int themeColor)
	{
		// -1 means the palette gave no color, and the previous toolbar color is kept.
		if (colorFromPalette != -1) {
			toolbarColor = colorFromPalette;
		}
	}

	@Override protected void onUserLeaveHint() { }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread: it clears
	 * the downloaded flag when the file is gone, starts queued downloads, and makes only the
	 * service's current track show as playing, streaming or paused.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() { }

		@Override
		protected final Object doInBackground(Object[] objectObjects) {
			boolean needsUpdate = false;

			if (playlist != null && audioCacheService != null) {
				boolean offlineModeAllowed = StorageUtils.isReadable();
				boolean playlistCacheAllowed = StorageUtils.isWritable();

				if (audioService != null) {
					boolean meWhenPlaying = playlist.isSame(audioService.getPlaylist());
					// When the service holds another playlist, every item is compared with
					// AudioItem.empty(), so no item counts as the current track.
					AudioItem currentItem = meWhenPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int numItems = playlist.size();
					for (int i = 0; i < numItems; i++) {
						// Stop processing if this task has been cancelled
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String trackUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentItem);

							if (audioCacheService.hasItem(trackUri)) {
								CacheItem cacheItem = audioCacheService.getItem(trackUri);

								// Remove auto-deletable entries unless offline mode keeps an existing file
								if (cacheItem.downloaded) {
									// A downloaded entry stays downloaded only if storage is
									// readable and its file exists at the cache path; otherwise
									// the flag is cleared.
									boolean isOfflineModeEnabled = offlineModeAllowed && audioCacheService != null && trackUri != null && trackUri.length() > 0 && new File(audioCacheService.getFilePath(trackUri)).exists();
									if (!isOfflineModeEnabled) {
										audioCacheService.setDownloaded(trackUri, false);
										needsUpdate = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when storage is writable.
								if (playlistCacheAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									// Start the queued download
									if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
										final boolean autoplay = false;

										audioCacheService.download(audioItem.uri, autoplay, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Only the current track of this playlist can be playing or streaming
									if (!meWhenPlaying || !isCurrentTrack) {
										audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}

							// Match the item's state to what the audio service is doing
							if (meWhenPlaying && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
										needsUpdate = true;
									} else {
										audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
										needsUpdate = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				} else {
					// Same, without the playback state checks
					int numItems = playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String trackUri = audioItem.uri;

							if (audioCacheService.hasItem(trackUri)) {
								CacheItem cacheItem = audioCacheService.getItem(trackUri);

								if (cacheItem.downloaded) {
									boolean isOfflineModeEnabled = offlineModeAllowed && audioCacheService != null && trackUri != null && trackUri.length() > 0 && new File(audioCacheService.getFilePath(trackUri)).exists();
									if (!isOfflineModeEnabled) {
										audioCacheService.setDownloaded(trackUri, false);
										needsUpdate = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(needsUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Result is true if any item state changed and the list should be updated
			Boolean needUpdate = (Boolean) result;
			// Runs on the main thread; the list is redrawn only when some state changed and the
			// task wasn't cancelled.
			if (!isCancelled() && needUpdate && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The service instance is taken from the ServiceBinder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist asPlaylist = audioService.getPlaylist();
				// When the service already holds the same non-empty playlist, its instance
				// replaces ours so both share one index and state; when it holds none, ours is
				// given to it; a different playlist is left alone.
				if (asPlaylist != null && asPlaylist.size() != 0) {
					if (playlist.isSame(asPlaylist)) {
						// Use the audio service's instance of the same playlist
						playlist = asPlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);

						PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(asPlaylist);
						}
					}
				} else {
					// No playlist in the service yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}

				// A sync starts on each connection so cache states match what the service is
				// doing.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// Start playing if playback was pending
				if (actionPending) {
					playTrack(0);
					actionPending = false;
				}
			}

			// Rebuilds the menu so the "go to current track" entry reflects the new service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Loads this screen's own cache file; the LOADED broadcast that follows triggers
			// another sync and a redraw.
			audioCacheService.loadCache("Podcast27909_cache.dat");

			// If this playlist is in the audio service, have it reloaded
			if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())) {
				// Tells the service to use the cache now that it is available for the playlist it
				// is playing.
				audioService.setUseCache(true);
			}

			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// The first sync runs at once, before the cache file's LOADED broadcast arrives.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// The adapter also drops its cache so rows stop reading from the lost service.
			cacheSource = null;

			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSource) null);
			}
		}
	};

	// Toggles the visibility of the current time field on each tick
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick applies the stored visibility and then flips it, so the field
				// alternates between visible and invisible.
				if (textBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows "0:00" in the time field.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater reschedules itself every 1000 ms only while playing, so pausing
					// or stopping ends the loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast27909.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist.
			boolean meWhenPlaying = isPlayingThisPlaylist();
			if (meWhenPlaying) {
				if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
					// A state change redraws every row so each shows the new playing, paused or
					// stopped state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position in SEEK_POSITION updates the seek bar and the time text
						// together.
						final int position = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
				} else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
					if (message != null) {
						showStatusText(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			// A status change from the cache service redraws the rows to show the new download
			// state.
			if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Start playing the downloaded track if autoplay was requested
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				// The finished URI is looked up in this playlist; playback starts only when it is
				// found and the AUTOPLAY extra is true, for example a URI at index 3 is played as
				// TRACK_INDEX 3.
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(fromUri);
					}
					if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							// The playlist goes to the service before the PLAY intent so the index
							// refers to this list.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setUseCache(true);
						}

						final Intent playIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, Podcast27909.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
						startService(playIntent);

						// Binds if not yet bound so this screen receives the service's state.
						bindAudioService();
					}
				}
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				// The toast appears only for files that belong to this playlist.
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast27909.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {
				final String cacheId = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
				// Only this screen's cache file triggers a fresh sync and a redraw.
				if (cacheId != null && cacheId.equals("Podcast27909_cache.dat")) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast27909.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or holds the old one.
				boolean meWhenPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist is replaced, so the old playlist's playback order
				// carries over to the new one.
				Playlist.PlaybackOrder order = getPlaybackOrder();
				Playlist newPlaylist = Podcast27909_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;

					// Merges with the service, fills the list, then saves the playlist back
					// through the manager.
					applyPlaylist(playlist);
					refreshList();
					savePlaylist();

					// When the service had none or the old playlist, it is given the new one.
					if (meWhenPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list, so expand it from the resources
				expandPlaylist();
			}
			else if ("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean meWhenPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getPlaybackOrder();
				Playlist newPlaylist = Podcast27909_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;
					// No save here because the expand request already asked the manager to save
					// after expanding.
					applyPlaylist(playlist);
					refreshList();

					if (meWhenPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev245803.app705674.Podcast27909.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String textStatus = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS");
				if (textStatus != null) {
					PlaylistStatus status;
					try {
						// A status name that isn't a PlaylistStatus constant becomes null and is
						// ignored.
						status = PlaylistStatus.valueOf(textStatus);
					} catch (IllegalArgumentException e) {
						status = null;
					}

					if (status != null) {
						switch (status) {
							// Only an expansion error needs handling here, to stop the refresh
							// spinner.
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
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev245803.app705674.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
