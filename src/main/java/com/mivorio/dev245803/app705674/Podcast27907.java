/*
 * Lists a podcast's episodes in a RecyclerView and drives playback, downloads and track-info
 * dialogs through two bound services: AudioService plays, and AudioCacheService tracks downloads
 * and saved positions. onStart binds both services and registers four broadcast receivers, and
 * onStop undoes each step, so audioService, audioCacheService and playlist are checked for null
 * before use. Podcast27907_PlaylistManager loads or expands the playlist, hands it over through
 * its static current playlist and reports back by broadcast. CacheSyncTask then brings cache
 * states in line with what the service plays. Track info flows from pendingItem through a wait
 * dialog, a loader task and its listener into the info dialog.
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
import java.util.Date;

/**
 * Receives row taps through onEpisodeSelected and row context menus through onEpisodeContextMenu;
 * refreshList hands this activity to the adapter, which is how those callbacks reach it.
 */
public class Podcast27907
extends
MivorioActivity
implements
View.OnClickListener,
PodcastListAdapter.EpisodeSelectionListener,
PodcastListAdapter.EpisodeContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarSwatch;
	/**
	 * Starts at -1 as an unset marker. onCreate fills it from ActivityIdResolver.getId only while
	 * it is still -1, and the share code later passes it to ActivityIdResolver.getName for
	 * fallback text.
	 */
	int accentColor = -1;
	private TextView trackTitleView;
	private String statusText;
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * Decides whether the refresh menu item is kept. It is set when the playlist is expandable,
	 * restored from the saved state and read in onCreateOptionsMenu.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Remembers a spinner request made while refreshMenuItem was still null. onCreateOptionsMenu
	 * replays it once the item exists, and it survives recreation under
	 * StartProgressWhenActionReady.
	 */
	private boolean progressPending;
	/**
	 * Episode whose track info is being fetched. It is set before
	 * showDialog(DIALOG_TRACK_INFO_WAIT) so onPrepareDialog knows what to load, cleared when a
	 * result or cancellation arrives, and saved as the parcelable GettingTrackInfo.
	 */
	AudioItem pendingItem;
	/**
	 * True while the track info dialog is meant to be open. Its button and cancel listeners clear
	 * it, and it is saved so onCreate can tell a restored dialog from a fresh start.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * When true, the next service connection or refreshList starts track 0; onCreate always resets
	 * it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	private AudioService audioService;
	/**
	 * audioServiceBinding is set before bindService and audioServiceBound in the connection
	 * callback. startAudioService skips binding while either is true, and onStop clears both after
	 * unbinding so the next onStart binds again.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * Same pair as for the audio service: cacheBindRequested stops onStart from binding twice
	 * before the callback sets cacheConnected, and onStop clears both.
	 */
	private boolean cacheConnected;
	private boolean cacheBindRequested;
	private CacheSyncTask cacheSyncTask;
	private CacheSource cachePlaylist;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * -1 means nothing is pending. Otherwise these hold the sound action (1 ringtone, 2
	 * notification, 3 alarm) and its track while a permission prompt or the settings screen is
	 * open, so the action can be replayed when the grant comes back.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaylistManagerReceiver playlistReceiver; 
	private AudioServiceReceiver audioServiceReceiver; 
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private int pendingFlagsA = -536870913;
	private int pendingFlagsB = -536870913;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareActionEnabled = false;
	/**
	 * Static and false here; onEpisodeContextMenu offers the Download entries only when it is
	 * true.
	 */
	private static boolean showDownloadOptions = false;
	/**
	 * Toggled by titleBlinker on each run to switch currentTimeView between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it posts to
	 * the thread that built the activity. Loader results go through it to change dialogs and
	 * fields on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Text shown by the track info dialog. showTrackInfo(item, result) or TrackInfoTaskListener
	 * fills it and showTrackInfo() reads it. Each field is saved and restored under its own key so
	 * the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
    
    /**
     * Loader currently fetching track info. The wait dialog's cancel listener cancels it, and each
     * result path sets it back to null.
     */
    TrackInfoLoader currentTask;
    /**
     * Compared with a live stream's uri by isNewHtml; a match makes onPrepareDialog skip the
     * metadata fetch. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation, read once at the end of onCreate; -1 until then.
     */
    private int screenRotation = -1;

    /**
     * Shared by every instance; isParentReachable asks it with the value material.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Unwraps the service object from the binder's serviceRef. audioServiceBound marks the
			// connection as live for startAudioService and onStop.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			
			// If the service already holds a non-empty playlist that isSame as ours, the service's
			// instance is adopted so activity and service share one object, including its current
			// index. If the service holds nothing, ours is handed over. A non-empty but different
			// playlist is left alone, so the service keeps playing that one.
			if  (playlist != null && audioService != null)
			{
				final Playlist currentPlaylist = audioService.getPlaylist();
				
				if  (currentPlaylist!=null && currentPlaylist.size() != 0)
				{
					if  (playlist.isSame(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);
	
						// The adapter is switched to the adopted instance so rows read the same
						// object the service updates.
						PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
	
						if  (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				
				// With the service now known, a sync pass can compare cache states against the
				// playing item. The task runs in the background and redraws the list only if
				// something changed.
				cacheSyncTask = new CacheSyncTask();
				
				if  (cacheSyncTask != null)
				{
					cacheSyncTask.execute(new Void[0]);
				}
				
				// A play request deferred until the service existed: the first track starts now,
				// and the flag is cleared so it fires once.
				if  (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			
			// Rebuilds the options menu so onPrepareOptionsMenu can show Go to current track now
			// that the service is available.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheConnected = true;

			// Loads this activity's cache file. When the service broadcasts LOADED with the same
			// file name, AudioCacheServiceReceiver runs another sync pass.
			audioCacheService.loadCache("Podcast27907_cache.dat");

			// Cache use is switched on only when the service is playing this activity's playlist.
			if  (audioService!=null && playlist!=null && playlist.isSame(audioService.getPlaylist()))
			{
				audioService.setUseCache(true);
			}
			
			// The adapter can still be null if the playlist has not arrived; refreshList passes
			// the cache when it creates the adapter later.
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

			if  (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			
			if  (cacheSyncTask != null)
			{
				cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Drops every cache reference so the list stops reading the disconnected service.
			cacheConnected = false;
			cachePlaylist = null;
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if  (adapter != null)
			{
				adapter.setCache((CacheSource) null);
			}
		}
	};

	/**
	 * Builds share text for an episode. With a title, the text is the title, then in parentheses
	 * whichever of artist, album and date are non-empty, joined by commas, then a space and the
	 * uri. Without a title it is just the uri. The result always goes through
	 * R.string.listening_to. Example: title T, artist A, no album and date D give T (A, D') U,
	 * where D' is D parsed by DateParser and shown as an abbreviated date.
	 */
	private String formatNowPlaying(AudioItem audioItem)
	{
		String nowPlaying = "";
		
		if  (audioItem != null)
		{
			String trackTitle = audioItem.title;

			if  (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// No extra fields means no parentheses: title T and uri U give T U once the uri is
				// added.
				if  (!hasArtist && !hasAlbum && !hasYear)
				{
					nowPlaying = trackTitle;
				}
				else
				{
					nowPlaying = trackTitle + " (";
					
					if  (hasArtist)
					{
						nowPlaying = nowPlaying + artist;
						
						if  (hasAlbum)
						{
							nowPlaying += ", " + album;
						}
						
						if  (hasYear)
						{
							final Date yearDate = DateParser.parse(year);
							nowPlaying += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if  (hasAlbum)
					{
						nowPlaying += album;
						
						if  (hasYear)
						{
							final Date yearDate = DateParser.parse(year);
							nowPlaying += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if  (hasYear)
						{
							final Date yearDate = DateParser.parse(year);
							nowPlaying += DateUtils.formatDateTime(this, yearDate.getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					
					nowPlaying += ")";
				}
				
				// The title is non-empty in this branch, so a space always separates it from the
				// uri.
				if  (nowPlaying.length() > 0)
				{
					nowPlaying += " ";
				}
				
				nowPlaying += audioItem.uri;
			}
			else
			{
				// No title: the bare uri is used, or the text stays empty when the uri is missing
				// too.
				final String uri = audioItem.uri;
				
				if  (uri != null && uri.length() > 0)
				{
					nowPlaying = audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Each run flips currentTimeView between visible and invisible. titleBlinkVisible starts
	 * false, so the first run hides the view. Runs do nothing while the view is null.
	 */
	private RepeatingTask titleBlinker = new RepeatingTask(new Runnable()
	{
		@Override
		public final void run()
		{
			if  (currentTimeView != null)
			{
				if  (titleBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}

	});

	private TextView currentTimeView;

	/**
	 * Copies the service's position into seekBar and the current-time label. It then reposts
	 * itself after 1000 ms while the service is playing, so the loop stops by itself on pause or
	 * stop. It needs both audioService and seekBar, and onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if  (audioService != null)
			{
				if  (seekBar != null)
				{
					int seekPosition = audioService.getPosition();

					// A position of -1 means the service has none. The bar still receives it and
					// the label shows 0:00.
					if  (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);

						// The label is looked up lazily and cached in currentTimeView.
						if  (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}

						if  (currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
						}
					}
					else
					{
						seekBar.setProgress(seekPosition);

						if  (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}

						if  (currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}

					if  (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}

	};

	/**
	 * Second step of setting a sound: stores the request, then makes sure WRITE_EXTERNAL_STORAGE
	 * is granted. Without the grant, the system prompt is shown, with an explanation dialog first
	 * when the platform asks for a rationale. The answer arrives in onRequestPermissionsResult
	 * under the same code 1, 2 or 3. If the grant is already held, the sound is set at once and
	 * the pending pair is cleared.
	 */
	private void pendingRequestCode(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if  (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if  (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch  (which)
							{
								case  DialogInterface.BUTTON_POSITIVE:
									// The stored pendingRequestCode is the code passed in, so the
									// permission result maps back to the same sound type.
									ActivityCompat.requestPermissions(Podcast27907.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;

								case  DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or dismissing clears the pending pair so no later
									// callback replays the request.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}


					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
					);
			}
			else
			{
				// No rationale is needed, so the prompt comes directly, again using the sound code
				// as the request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Permission already held: code 1 sets a ringtone, 2 a notification sound and 3 an
			// alarm sound; any other code does nothing.
			switch  (requestCode)
			{
				case  1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case  2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case  3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex  = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
	 * along. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. On
	 * NOT_LOADED, PlaylistManagerReceiver expands the playlist from resources instead.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.action.LOAD", null, this, Podcast27907_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME",
			"Podcast27907_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * Turns a live-stream metadata result into dialog text. MetadataFetchTaskListener calls it,
     * and onPrepareDialog calls it directly with TrackInfo.empty(). It posts its work through
     * handler so dialogs are changed on the handler's thread. Example: item title Radio with song
     * title Song gives Radio, two line separators, then Song; an empty song title leaves just
     * Radio.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo result)
    {
        // Clearing these first marks the fetch as finished, so the wait dialog's cancel listener
        // finds nothing to cancel.
        currentTask = null;
        pendingItem = null;

        if  (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    final String separator = System.getProperty("line.separator");

                    // TrackInfo.empty() is a shared sentinel, so it is compared by reference
                    // to mean no metadata came back.
                    if  (result != null && result != TrackInfo.empty())
                    {
                        if  (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline from streamStatus, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = (
                            (result.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)
                            ) +
                            separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            separator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            separator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                            separator + getString(R.string.metadata_bitrate, result.bitrate)
                            ;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    
                    // Metadata carries no artist, album or year, so those sections are emptied and
                    // showTrackInfo() hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
					// A new result starts the dialog scrolled to the top; only a restored dialog
					// reuses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
                }
            }
            );
        }
    }

	/**
	 * Applies a repeat mode to the service and the playlist, stores it and optionally shows a
	 * toast. The mode name is saved under REPEAT_MODE in the preferences file named after
	 * SoundBoardActivity, written with commit so it is on disk when this returns. A null or empty
	 * message, which the options-menu items pass, shows nothing.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if  (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if  (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app705674.SoundBoardActivity", Context.MODE_PRIVATE);

		if  (preferences != null)
		{
			SharedPreferences.Editor dataEditor = preferences.edit();

			if  (dataEditor != null)
			{
				dataEditor.putString("REPEAT_MODE", repeatMode.name());
				dataEditor.commit();
			}
		}

		if  (message != null && message.length() > 0)
		{
			if  (message != null && message.length() > 0)
			{
				// One Toast is created and reused, so quick repeated taps replace its text instead
				// of stacking toasts.
				if  (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if  (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Shows a prompt for a permission step. Both callers pass listeners that switch on which and
	 * clear the pending request on any button but the positive one and on cancel, so a declined
	 * prompt leaves nothing to replay.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.c.a(this)
			.b(message)
			.a(listener)
			.b(listener)
			.a(cancelListener)
			.b()
			.show();
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists on disk at
	 * the cache path for that uri. CacheSyncTask calls it from the background to find downloads
	 * whose files are gone.
	 */
	private boolean isCachedFile(final String uri)
	{
		if  (audioCacheService != null
			&& uri != null && uri.length() > 0)
		{
			File file = new File(audioCacheService.getFilePath(uri));
			return file.exists();
		}

		return false;
	}

    /**
     * False for a null uri or one equal to lastBadHtml; any other uri is worth a metadata fetch.
     */
    private boolean isNewHtml(final String html)
    {
        return  (html != null && !html.equals(lastBadHtml));
    }

	/**
	 * From Android 6.0 (API 23), writing system settings needs a per-app grant, which
	 * Settings.System.canWrite checks. Earlier versions have no such grant, so the answer there is
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return  Settings.System.canWrite(this);
		}
		else
		{
			return  true;
		}
	}

	/**
	 * First step of setting a sound when system settings aren't writable: stores the request and
	 * asks the user to open the write-settings screen for this package. That screen returns
	 * through onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which rechecks the grant and
	 * continues with pendingRequestCode.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch  (which)
					{
						case  DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev245803.app705674"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;

						case  DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}


			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			);
	}

	/**
	 * Prepares a freshly loaded playlist before the service gets it. The parameter shadows the
	 * field, and both call sites pass the field itself. If the service's list matches, only the
	 * player state is copied over. A list that isn't the same playlist is left to the service and
	 * the method returns. For the same playlist, the current index is recovered from what the
	 * service plays and set on the new instance when valid.
	 */
	private void setPlaylistFromManager(final Playlist playlist)
	{
		if  (audioService != null && playlist != null)
		{
			final Playlist currentPlaylist = audioService.getPlaylist();

			if  (currentPlaylist != null)
			{
				Playlist.sync();

				if  (!currentPlaylist.matches((Object) this.playlist))
				{
					if  (!currentPlaylist.isSame(playlist))
					{
						return;
					}

					int trackIndex = currentPlaylist.getCurrentIndex();

					// The old list's index is trusted only if its item is what the service is
					// playing. Otherwise the playing item is searched for in the new list, first
					// as an item and then by uri. For example, an item at index 4 that indexOf
					// doesn't recognise is still found at 4 by its uri.
					if  (trackIndex==-1 || !AudioItem.isSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						// Try to find the item that's playing in the new
						// playlist by items, then file path
						final AudioItem currentItem = audioService.getCurrentItem();

						if  (currentItem != null)
						{
							trackIndex = playlist.indexOf(currentItem);

							if  (trackIndex==-1)
							{
								trackIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if  (playlist.isValidIndex(trackIndex))
					{
						playlist.setCurrentIndex(trackIndex);
					}
				}

				// Copies the service's player state so rows and the context menu show the right
				// state for the new instance.
				playlist.playerState = audioService.getPlayerState();
			}
		
			// Reached when the service has no playlist, a matching one or the same one; the list
			// is handed over in each case.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Takes the order from the activity's playlist, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.PlaybackOrder getPlayMode()
	{
		Playlist.PlaybackOrder pm = null;
		
		if  (pm == null)
		{
			if  (playlist != null)
			{
				pm = playlist.playbackOrder;
			}
			else if  (audioService != null)
			{
				pm = audioService.getPlaybackOrder();
			}
			else
			{
				pm = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		
		return  pm;
	}

	/**
	 * The manager reads the list through its static current playlist, so that is set before the
	 * SAVE intent starts; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.action.SAVE", null, this, Podcast27907_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27907_playlist.json");
		Podcast27907_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds only once: a binding in progress or an existing one is left as it is. BIND_AUTO_CREATE
	 * creates the service if needed, and the connection callback finishes the setup.
	 */
	private void startAudioService()
	{
		if  (audioServiceBound || audioServiceBinding)
		{
		}
		else
		{
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

    
    
	// 
	// Utility methods
	// 

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast27907_activity_title); }
	/**
	 * Lowercasing the fixed prefix gives podcast_event.
	 */
	private static String getAnalyticsEventName() { return "Podcast".toLowerCase() + "_event"; }

	@Override
    protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the value material.
		return themeHelper.isReachable(this, "material");
	}


	// 
	// Episode selection
	// 
	@Override
	public final void onEpisodeSelected(final int index)
	{
		// Negative positions are ignored. The episode screen receives only TRACK_INDEX, so the
		// playlist itself goes through the manager's static current playlist. CLEAR_TOP brings an
		// existing episode screen forward and closes activities above it, and the launch waits for
		// AdHelper.runAfterAd.
		if  (index >= 0)
		{ final Intent intent = new Intent(Podcast27907.this,Podcast27907_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast27907_PlaylistManager.setCurrentPlaylist(playlist);
			AdHelper.runAfterAd(Podcast27907.this, new ActivityLaunchAction(this, intent));
		}
	}

	/**
	 * Menu group ids select the action, and item ids carry the row position. Values 1 to 3 also
	 * serve as permission request codes and pendingRequestCode values, matched in
	 * pendingRequestCode and onRequestPermissionsResult.
	 */
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_REWIND = 18;

	/**
	 * Builds a row's context menu from the episode's cache state and the player's state. Each
	 * entry's group id names the action and its item id the position. Without a cache service,
	 * only the header and, when enabled, Share appear. An invalid position adds nothing.
	 */
	@Override
	public final void onEpisodeContextMenu(ContextMenu menu, int position)
	{
		boolean isCurrentItem;

		if  (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if  (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if  (audioCacheService != null)
			{
				// First branch: a remote episode that isn't a file and isn't cached yet, whose
				// entries depend on cache states. The else branch covers local and cached
				// episodes.
				if  (audioItem != null && audioItem.isRemote() && !audioItem.isFile() && !audioCacheService.isCached(audioItem.uri))
				{
					if  (showDownloadOptions)
					{
						boolean isDownloadable = false;

						if (audioCacheService != null)
						{
							final CacheItem.CacheState cacheState = audioCacheService.getState(audioItem.uri);

							// Downloadable unless queued, downloading, downloaded or playing.
							// Example: STOPPED offers Download and Play as well as Download.
							// STREAMING offers only Download, because Download and Play is dropped
							// while the episode streams.
							isDownloadable  = cacheState != CacheItem.CacheState.QUEUED
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING;
						}
						if  (isDownloadable )
						{
							boolean isStreaming = audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.STREAMING;

							if  (!isStreaming)
							{
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean isDownloading = false;

					if (audioCacheService != null)
					{
						final CacheItem.CacheState cacheState = audioCacheService.getState(audioItem.uri);

						// Cancel is offered only while a download is running.
						isDownloading  = (cacheState == CacheItem.CacheState.DOWNLOADING);
					}

					if  (isDownloading)
					{
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;

					if (audioCacheService != null)
					{
						final CacheItem.CacheState cacheState = audioCacheService.getState(audioItem.uri);

						// Stream is offered unless the episode already streams, downloads, is
						// downloaded or plays.
						canStream  = cacheState != CacheItem.CacheState.STREAMING
							&& cacheState != CacheItem.CacheState.DOWNLOADING
							&& cacheState != CacheItem.CacheState.DOWNLOADED
							&& cacheState != CacheItem.CacheState.PLAYING;
					}
					if  (canStream)
					{
						menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					
					// The current item means the service plays this playlist and this row is its
					// current index.
					isCurrentItem = audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					
					if  (isCurrentItem && audioService.isPlaying())
					{
						menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					
					// The current item gets Stop while playing or paused, plus Rewind once the
					// service position is past 0. Other rows get Rewind only if the cache kept a
					// resume position above 0.
					if  (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						
						if  (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						int lastPos = audioCacheService.getSavedPosition(audioItem.uri);
					
						if  (lastPos > 0)
						{
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					// Local or cached episodes read playlist.playerState, which
					// setPlaylistFromManager copies from the service. Example: the current row
					// while Paused shows Play and Stop, plus Rewind if the position is past 0;
					// Pause needs Playing or Preparing.
					isCurrentItem = audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				
					final AudioService.PlayerState playerState = playlist.playerState;
					
					if  (!isCurrentItem || playerState != AudioService.PlayerState.Playing)
					{
						menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
					}

					if  (isCurrentItem)
					{
						if  (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing)
						{
							menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if  (playerState != AudioService.PlayerState.Stopped)
						{
							menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						
						if  (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						int lastPos = audioCacheService.getSavedPosition(audioItem.uri);
					
						if  (lastPos > 0)
						{
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					
					// Delete is offered only when the cache reports the episode as cached.
					if  (
						audioItem != null
						&& audioCacheService.isCached(audioItem.uri)
						)
					{
						menu.add(CONTEXT_MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if  (shareEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches a context menu choice: the item id is the row position and the group id is the
	 * action. A position of -1 and unknown groups go to the base class. Every other case reports
	 * true, even when a guard leaves it nothing to do.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		final int position = item.getItemId();
		boolean isCurrentItem;

		if  (position != -1)
		{
			final int menuId = item.getGroupId();

			switch  (menuId)
			{
				// Each set-sound action is ignored while its flag is off. With settings writable
				// it goes straight to the storage permission step. Otherwise the write-settings
				// prompt comes first and onActivityResult resumes the chain.
				case  CONTEXT_MENU_SET_ALARM_SOUND:
					if  (!alarmSoundEnabled)
					{
						// Do nothing
					}
					else if  (canWriteSettings())
					{
						pendingRequestCode(CONTEXT_MENU_SET_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
					}
					break;
				case  CONTEXT_MENU_SET_NOTIFICATION_SOUND:
					if  (!notificationSoundEnabled)
					{
						// Do nothing
					}
					else if  (canWriteSettings())
					{
						pendingRequestCode(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
					}
					break;
				case  CONTEXT_MENU_SET_RINGTONE:
					if  (!ringtoneEnabled)
					{
						// Do nothing
					}
					else if  (canWriteSettings())
					{
						pendingRequestCode(CONTEXT_MENU_SET_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
					}
					break;
				case  CONTEXT_MENU_SHARE:
				{
					if  (!shareEnabled)
					{
						// Do nothing
					}
					else
					{
						// Shares the formatted text as plain text through ACTION_SEND; a missing
						// playlist or item shows an error toast instead.
						Intent shareIntent = null;
						
						if  (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);

							if  (audioItem != null)
							{
								String nowPlaying = formatNowPlaying(audioItem);

								if  (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, ActivityIdResolver.getName(this, accentColor));
                                }
									
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying); 
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if  (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case  CONTEXT_MENU_SHOW_TRACK_INFO:
					if  (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						
						if  (audioItem != null)
						{
							final boolean isLive = audioItem.trackType.isLiveStream();
		
							// Only the pending item is set here; onPrepareDialog for the wait
							// dialog starts the loader that fits the episode's kind.
							pendingItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
					break;
				case  CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					if  (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
			
						if  (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
						{
							// Uses the bound cache service when there is one. Otherwise it starts
							// that service with a DOWNLOAD intent carrying the uri and AUTOPLAY
							// true. An AUTOPLAY extra on the later DOWNLOADED or ALREADY_IN_CACHE
							// broadcast makes AudioCacheServiceReceiver play the episode.
							if  (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								final Intent serviceIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case  CONTEXT_MENU_DOWNLOAD:
					if  (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
			
						if  (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
						{
							// Same two routes as above, with AUTOPLAY false on the fallback
							// intent.
							if  (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
							}
							else
							{
								final Intent serviceIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				case  CONTEXT_MENU_STREAM:
					// Stream and Play both go through playTrack, which picks up any saved resume
					// position.
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case  CONTEXT_MENU_PLAY:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case  CONTEXT_MENU_PAUSE:
					isCurrentItem = audioService != null && 
						playlist != null && 
						playlist.isSame(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(position);
					
					// Pause and Stop act only on the current item of the playlist the service
					// plays, using the service's own action strings as intent actions.
					if  (isCurrentItem)
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						startService(new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass()));
					}
					break;
				case  CONTEXT_MENU_STOP:
					isCurrentItem = audioService != null && 
						playlist != null && 
						playlist.isSame(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(position);
					
					if  (isCurrentItem)
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
					}
					break;
				case  CONTEXT_MENU_CANCEL_DOWNLOAD:
				{					
					if  (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
			
						if  (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case  CONTEXT_MENU_REWIND:
				{
					if  (audioService != null && playlist != null)
					{
						boolean handledHere = false;

						// Rewinding the current item seeks the player to 0 and clears its saved
						// position. For any other row only the saved position is cleared, which
						// needs the cache service. The list is then redrawn so rows show the
						// reset.
						isCurrentItem = playlist.isSame(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(position);
						
						if  (isCurrentItem)
						{
							audioService.playerType = 2;
							audioService.setUseCache(true);
							audioService.seekTo(0);
							
							if  (audioCacheService != null)
							{
								audioCacheService.setSavedPosition(playlist.getTrackUri(position), 0);
							}
							
							handledHere = true;
						}
						else if  (audioCacheService != null)
						{
							audioCacheService.setSavedPosition(playlist.getTrackUri(position), 0);
							handledHere = true;						
						}
					
						if  (handledHere)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if  (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case  CONTEXT_MENU_DELETE_DOWNLOAD:
				{
					if  (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
			
						if  (audioItem != null)
						{
							// Deletes through the bound service or a DELETE intent. The DELETED
							// broadcast then shows a toast if the uri belongs to this playlist.
							if  (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								final Intent serviceIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return  handled;
	}

	/**
	 * Background pass that brings each episode's cache entry in line with the files on disk and
	 * the service's playing item. doInBackground reads the activity's fields off the main thread
	 * and returns whether any entry changed. onPostExecute redraws the list only then, and only if
	 * the task wasn't cancelled. onStop cancels the task, and the loops stop early once it is
	 * cancelled.
	 */
	final class CacheSyncTask
	extends
	AsyncTask
	{
		@Override
		protected final void onPostExecute(Object resultIn)
		{
			final Boolean updateResult = (Boolean)resultIn;

			if  (!isCancelled())
			{
				if  (updateResult && recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if  (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final Object doInBackground(Object[] arrayOfParams)
		{
			boolean updatedCache = false;
			
			if  (playlist != null && audioCacheService != null)
			{
				// Readable storage is needed to trust a downloaded flag, and writable storage to
				// start queued downloads.
				boolean useCaching = StorageUtils.isReadable();
				boolean downloadTracks = StorageUtils.isWritable();

				if  (audioService != null)
				{
					boolean playlistIsPlaying = playlist.isSame(audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of a real playing item.
					AudioItem playingItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
	
					int trackCount = playlist.size();
	
					for  (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
	
						if  (audioItem != null)
						{
							final String uri = audioItem.uri;
							boolean itemIsPlaying = audioItem.isSameAs(playingItem);
	
							if  (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								
								// A downloaded entry whose file is gone, or whose storage can't be
								// read, is marked not downloaded.
								if  (cacheItem.downloaded && !(useCaching && isCachedFile(uri)))
								{
									// Remove entries for files that no longer
									// exist
									audioCacheService.setDownloaded(uri, false);
									updatedCache = true;
								}
	
								CacheItem.CacheState cacheState = cacheItem.state;
	
								// A queued remote, non-live episode starts downloading when
								// storage is writable; this alone leaves updatedCache unchanged.
								if  (downloadTracks && cacheState==CacheItem.CacheState.QUEUED)
								{
									if  (audioItem.isRemote() && !audioItem.trackType.isLiveStream())
									{
										// Start downloading a queued item if
										// we're configured to download all.
										audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if  ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!playlistIsPlaying || !itemIsPlaying))
								{
									// Clear stale "streaming" or "playing" state
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									updatedCache = true;
								}
							}
	
							// The playing item gets STREAMING or PLAYING depending on the
							// service's mode, or PAUSED. Each write marks the pass as changed, so
							// the list is redrawn on every pass while something of this playlist
							// plays or is paused.
							if  (playlistIsPlaying && itemIsPlaying)
							{
								if  (audioService.isPlaying())
								{
									if  (audioService.isStreaming())
									{
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										updatedCache = true;
									}
									else 
									{
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										updatedCache = true;
									}
								}
								else if  (audioService.isPaused())
								{
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									updatedCache = true;
								}
							}
						}
					}
				}
				else
				{
					// Update the cache state without being able to sync up
					// with what's playing
					
					int trackCount = playlist.size();
		
					for  (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
	
						if  (audioItem != null)
						{
							final String uri = audioItem.uri;
	
							if  (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								
								if  (cacheItem.downloaded && !(useCaching && isCachedFile(uri)))
								{
									audioCacheService.setDownloaded(uri, false);
									updatedCache = true;
								}
							}
						}
					}
				}
			}
			else if  (playlist != null)
			{
				@SuppressWarnings("unused")
				AudioCacheService localAudioCacheService = audioCacheService;
			}
			
			return  new Boolean(updatedCache);
		}
	}

	/**
	 * Handles the playlist manager's replies. Loaded and expanded lists replace playlist, a
	 * missing saved list triggers expansion, and errors matter only for the spinner.
	 */
	public class PlaylistManagerReceiver
		extends
		BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if  ("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				final boolean canSetPlaylist;
				
				// Java binds && tighter than ||, so this reads: no service, or a service holding a
				// different playlist, blocks the direct hand-over below. A bound service with no
				// playlist allows it. The comparison uses the old playlist, since the field is
				// replaced only afterwards.
				if  (
					audioService == null
					|| audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSame(playlist))
				{
					canSetPlaylist = false;
				}
				else
				{
					canSetPlaylist = true;
				}
				
				// getPlayMode still reads the old playlist here, before the field is replaced, so
				// the shuffle choice carries over to the reloaded list while repeat is reset to
				// OFF.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlaybackOrder playbackOrder = getPlayMode();

				final Playlist loadedPlaylist = Podcast27907_PlaylistManager.getCurrentPlaylist();

				if  (loadedPlaylist != null)
				{
					// The field is replaced first because setPlaylistFromManager and refreshList
					// read it; only then is the list saved back through the manager.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					
					setPlaylistFromManager(playlist);

					refreshList();
					savePlaylist();

					if  (canSetPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if  ("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so the playlist is rebuilt from the resource
				// arrays; expandPlaylist also shows the spinner.
				expandPlaylist();
			}
			else if  ("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as LOADED, except nothing is saved here, since the EXPAND request asked the
				// manager to save after expanding, and the spinner is hidden at the end.
				final boolean canSetPlaylist;
				
				if  (
					audioService == null
					|| audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSame(playlist))
				{
					canSetPlaylist = false;
				}
				else
				{
					canSetPlaylist = true;
				}
				
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlaybackOrder playbackOrder = getPlayMode();

				final Playlist loadedPlaylist = Podcast27907_PlaylistManager.getCurrentPlaylist();

				if  (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					
					setPlaylistFromManager(playlist);

					refreshList();

					if  (canSetPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				
				hideRefreshSpinner();
			}
			else if  ("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if  ("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS");

				if  (statusString != null)
				{
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name outside
					// the enum. Only ERROR_EXPANDING has an effect, which is to hide the spinner.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@SuppressWarnings({ "unused" })
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another list's progress never moves this seek bar.
			if (isPlayingThisPlaylist())
			{
				if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action))
				{
					String playerStateName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
	
					// A state change redraws all rows.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if  (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action))
				{
					if  (seekBar != null)
					{
						// The position extra defaults to 0 and is shown both on the bar and as
						// formatted time.
						final int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);

						if  (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}

						if  (currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
						}
					}
				}
				else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action))
				{
					final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
   	
					if  (errorMessage != null)
					{
						// The error goes to the track title view through showStatus, which also
						// keeps it in statusText so it reappears after recreation.
						showStatus(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. Status changes redraw the list, finished or already
	 * cached downloads can start playback, deletions show a toast, and a loaded cache file runs a
	 * sync pass.
	 */
	public class AudioCacheServiceReceiver 
		extends 
		BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if  (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
	
				if  (uri != null && uri.length() > 0)
				{
					int trackIndex = -1;
					
					if  (playlist != null)
					{
						trackIndex = playlist.indexOfUri(uri);
					}
					
					// Autoplay needs the uri to belong to this playlist and the broadcast's
					// AUTOPLAY extra to be true. The playlist is handed to the service if one is
					// bound, and the PLAY intent carries the track index and player type 2.
					// startAudioService then binds if no binding exists.
					if  (trackIndex != -1
						&& intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false))
					{
						if  (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setUseCache(true);
						}
						
						Intent autoplayIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, Podcast27907.this, AudioService.class);
						autoplayIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
						autoplayIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
						startService(autoplayIntent);
						
						startAudioService();
					}
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				
				if  (fromUri != null && fromUri.length() > 0)
				{
					if  (playlist != null)
					{
						if  (playlist.indexOfUri(fromUri) != -1)
						{
							Toast.makeText(Podcast27907.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");

				// Only this activity's own cache file triggers a sync pass and redraw; other files
				// are ignored.
				if  (filename != null && filename.equals("Podcast27907_cache.dat"))
				{
					cacheSyncTask = new CacheSyncTask();
					
					if  (cacheSyncTask != null)
					{
						cacheSyncTask.execute(new Void[0]);
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if  (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action))
			{

			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");

				if  (errorMessage != null && errorMessage.length() > 0)
				{
					// Cache errors appear as a long toast when the message is non-empty.
					Toast.makeText(Podcast27907.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; neither changes anything here.
	 */
	public class SetRingtoneReceiver
		extends 
		BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// action complete, no need for any action at the moment
			}
			else if ("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	// 
	// Connect to player and cache services on resume/suspend
	// 
	@Override
	protected void onStart()
	{
		// Binds the player service, then the cache service unless it is bound or already
		// requested, then registers the four receivers. Each receiver field is null-checked so a
		// repeated onStart never registers twice; onStop unregisters and nulls them.
		super.onStart();
		
		// The default play mode is read from the podcast preferences on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();

		if  (!cacheConnected && !cacheBindRequested)
		{
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if  (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE"); 
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE"); 
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED"); 
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED"); 
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED"); 
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR"); 
			// Each filter lists the actions its receiver's onReceive compares against, so a new
			// action needs adding in both places.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if  (cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, filter);
			}
		}

		if  (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED"); 
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED"); 
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if  (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if  (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if  (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if  (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if  (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears the flag again.
		retainingInstance = true;
		return  super.onRetainCustomNonConfigurationInstance();
	}
		
	
	// 
	// Initialize
	// 


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the list and restores dialog and status state from the bundle. It then gets a
		// playlist in one of three ways: loading the saved JSON through the manager for expandable
		// playlists, building it at once from resource arrays, or waiting for a load or expansion
		// already running in the manager.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast27907_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value already set is kept.
		if (accentColor == -1)
		{
			accentColor = ActivityIdResolver.getId(this);
		}

		boolean hasPending = false;
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling must match the one onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog counts as pending, which changes the maximum
			// age used for loading below.
			hasPending = (pendingItem != null) || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			// A restored status message is shown again in the track title view.
			if (statusText != null)
			{
				showStatus(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		
		// The manager is idle, so this activity decides how to get the playlist.
		if  (!Podcast27907_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Podcast27907_track_types, R.array.Podcast27907_track_files);

			if  (playlistExpandable)
			{
				needRefreshAction = true;
				
				// A normal start accepts a saved playlist up to 86400000 ms old, which is 24
				// hours; while track info is being restored, 0 is passed instead.
				long maxPlaylistAge = (!showingTrackInfo && !hasPending) ? 86400000L : 0L;
				
				loadPlaylist(maxPlaylistAge);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with manual add mode, repeat off and the episode activity's class name, then
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast27907/podcast_playlist_705674_245803_27907";

				expander = expander.addTracks(
					this, R.array.Podcast27907_track_files,
					R.array.Podcast27907_track_titles, R.array.Podcast27907_track_descriptions,
					R.array.Podcast27907_track_types);

				expander.addMode = Playlist.AddMode.MANUAL;
				expander.playbackOrder = getPlayMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "com.mivorio.dev245803.app705674.Podcast27907_Episode";
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// The manager is still busy, so its broadcast will deliver the playlist. On a fresh
			// start the expandable flag is computed here, and the spinner is shown if the running
			// work is an expansion.
			if  (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Podcast27907_track_types, R.array.Podcast27907_track_files);
				needRefreshAction = playlistExpandable;
			}

			if  (Podcast27907_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		int volumeStream = AudioManager.STREAM_MUSIC;				
		// Hardware volume keys adjust the media stream while this screen is visible.
		setVolumeControlStream(volumeStream);
		
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adContainer);

	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

	    if (display != null)
	    {
	    	screenRotation = display.getRotation();
	    }
	}

	
	// 
	// Episode selection
	// 

	private Playlist.PlaylistExpander getExpander()
	{
		// Builds an empty expander with the same id and settings as the direct build in onCreate;
		// expandPlaylist publishes its built playlist before asking the manager to fill it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.playlistId = "Podcast27907/podcast_playlist_705674_245803_27907";
		expander.addMode = Playlist.AddMode.MANUAL;
		expander.playbackOrder = getPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.mivorio.dev245803.app705674.Podcast27907_Episode";
		
		return  expander;
	}
	
	private void expandPlaylist()
	{
		// Asks the manager to rebuild the playlist from the resource arrays named by id, after
		// publishing a placeholder from getExpander, and to save the result to the JSON file. It
		// uses the application context, and the spinner waits if the refresh item doesn't exist
		// yet.
		final Intent intent = new Intent(
			"com.mivorio.dev245803.app705674.Podcast27907.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Podcast27907_PlaylistManager.class);
		Playlist.PlaylistExpander expander = getExpander();
		Podcast27907_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra(
			"com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast27907_track_files);
		intent.putExtra(
			"com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast27907_track_titles);
		intent.putExtra(
			"com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast27907_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast27907_track_types);
		intent.putExtra(
			"com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME",
			"Podcast27907_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshSpinner();
	}
	
	/**
	 * Attaches the playlist to the list. The adapter is created the first time; later calls only
	 * swap its playlist and cache. It then restores the scroll position saved by savePreferences.
	 * When refreshPending is set, track 0 starts if the service is stopped, or if it is paused on
	 * a different playlist.
	 */
	private void refreshList()
	{
		if  (recyclerView != null)
		{
			if  (recyclerView.getAdapter() == null)
			{		
				recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast27907));
			}
			else
			{		
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		
				if  (adapter != null)
				{
					adapter.setPlaylist(playlist);
					
					if  (audioCacheService != null)
					{
						adapter.setCache(audioCacheService);
					}
				}
			}

			// getPreferences is this activity's own preference file, separate from the one
			// setRepeatMode writes.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
			if  (preferences != null)
			{
				final int scrollIndex = preferences.getInt("listIndex", 0);
	
				if  (layoutManager != null)
				{
					layoutManager.scrollToPosition(scrollIndex);
				}
			}
			
			if  (refreshPending && playlist != null && audioService != null) 
			{
				final Playlist playlistCopy = audioService.getPlaylist();
				final boolean playlistIsPlaying = playlist.isSame(playlistCopy);
				
				if  (audioService.isStopped())
				{
					playTrack(0);
				}
				else if  (audioService.isPaused() && !playlistIsPlaying)
				{
					playTrack(0);
				}
				
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index, in this activity's own preferences. onPause and the refresh
	 * action call it.
	 */
	private void savePreferences()
	{
		if  (layoutManager != null)
		{
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if  (firstItem == -1)
			{
				firstItem = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if  (preferences != null)
			{
				SharedPreferences.Editor dataEditor = preferences.edit();
				if  (dataEditor != null)
				{
					dataEditor.putInt("listIndex", firstItem);
					
					if  (playlist != null)
					{
						dataEditor.putString("playerState", playlist.playerState.name());
						dataEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					dataEditor.commit();
				}
			}
		}
	}

	/**
	 * True only while the service exists and holds the same playlist as this activity.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return  audioService != null
			&& playlist != null
			&& playlist.isSame(audioService.getPlaylist())
			;
	}


	
	// 
	// Handle options, change options, etc.
	// 
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the action bar only when shareActionEnabled is set, and
		// removed otherwise. The refresh item is kept and remembered in refreshMenuItem only when
		// needRefreshAction is set. A spinner request made earlier is replayed once the item
		// exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if  (shareActionEnabled)
		{
			MenuItem sharingItem = menu.findItem(R.id.share);
			
			if  (sharingItem != null)
			{
				sharingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if  (sharingItem != null)
				{
					sharingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					sharingItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if  (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if  (progressPending)
			{
				showRefreshSpinner();						
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return  super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Request code for the write-settings screen, kept apart from the codes 1 to 3 used for
	 * permission requests.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private MenuItem refreshMenuItem;
	/**
	 * With the refresh item present, the item is switched to the spinner and progressPending is
	 * cleared. Otherwise the request is recorded so onCreateOptionsMenu can replay it.
	 */
	private void showRefreshSpinner()
	{
		if  (refreshMenuItem != null)
		{
			android.support.v4.view.g.b(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	/**
	 * Stops the spinner if the item exists, and always clears the deferred request.
	 */
	private void hideRefreshSpinner()
	{
		if  (refreshMenuItem != null)
		{
			android.support.v4.view.g.a(refreshMenuItem);
		}
		
		progressPending = false;
	}

	/**
	 * Sends an episode to SetRingtoneService as a ringtone, notification or alarm sound after
	 * checks in this order: external storage mounted, playlist present, valid index, not a live
	 * stream, and, for ringtones only, a phone radio. Each failed check shows a long toast
	 * instead. Example: on a device whose phone type is PHONE_TYPE_NONE, a ringtone request is
	 * refused while notification and alarm sounds go ahead.
	 */
	private void setAsSound(final int trackIndex, final int mode)
	{
		if  (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if  (playlist != null)
			{
				AudioItem audioItem;
				
				if  (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				else
				{
					audioItem = null;    
				}

				if  (audioItem != null)
				{
					if  (audioItem.trackType.isLiveStream())
					{
						Toast.makeText(
							this, 
							getString(R.string.unable_to_set_live_stream, soundTypeName(mode)), 
							Toast.LENGTH_LONG
							).show();
					}
					else
					{
						final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            
			            // A missing TelephonyManager counts as able to set ringtones; only a
			            // reported phone type of none blocks it.
			            boolean canSetRingtone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						
						if  (!canSetRingtone && mode == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(
								this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG
								).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_ITEM", audioItem);
							// The service receives the item, the playlist folder and the
							// RingtoneManager type.
							intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_TYPE", mode);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				this, 
				getString(R.string.unable_to_set_no_external_storage, soundTypeName(mode)), 
				Toast.LENGTH_LONG
				).show();
		}
	}
	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String soundTypeName(final int mode)
	{
		switch  (mode)
		{
			case  RingtoneManager.TYPE_ALARM:
				return  getString(R.string.alarm_sound);
			case  RingtoneManager.TYPE_NOTIFICATION:
				return  getString(R.string.notification_sound);
			case  RingtoneManager.TYPE_RINGTONE:
				return  getString(R.string.ringtone);
		}

		throw new IllegalArgumentException("Invalid type: " + mode);
	}

	
	// 
	// Cleanup
	// 

	@Override
	protected void onStop()
	{
		// Tears down what onStart set up. It saves an expandable playlist unless the manager is
		// still saving or expanding, cancels the sync task, unbinds both services, unregisters the
		// receivers and drops cached views. The adapter's cache is cleared before the cache
		// service is unbound so rows stop reading it.
		super.onStop();
		
		if  (playlistExpandable && !Podcast27907_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if  (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if  (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			// Resetting both flags lets the next onStart bind again.
			audioServiceBound = false;
			audioServiceBinding = false;
		}

	    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

	    if  (adapter != null)
	    {
	    	adapter.setCache((CacheSource) null);
	    }

		if  (cacheConnected)
		{
			unbindService(cacheServiceConnection);
			cacheConnected  = false;
			cacheBindRequested = false;
		}
				
		if  (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if  (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if  (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if  (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	    
		// Cached views are dropped; showStatus looks the title view up again on its next call.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch)
	{
		// -1 means no swatch, so the previous value is kept.
		if  (toolbarSwatch != -1)
		{
			this.toolbarSwatch = toolbarSwatch;
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	// 
	// Process results
	// 

    
    @Override
    protected void onActivityResult(
        int   requestCode,
        int   resultCode,
        Intent   data
        )
    {
        // Only the write-settings screen is handled. If writing is now allowed and a request is
        // pending, the chain continues to the storage permission step; otherwise the pending
        // request is dropped. Every result also goes to the base class.
        switch  (requestCode)
        {
            case  REQUEST_CODE_WRITE_SETTINGS:
                if  (canWriteSettings())
                {
                    if  (pendingRequestCode!=-1 && pendingTrackIndex!=-1)
                    {
                        pendingRequestCode(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

		
	// 
	// Restoring state
	// 

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);		
	}
	
	
	// 
	// Clear flags once we lose focus
	// 

	@Override
	protected void onPause()
	{
	    super.onPause();
	    // Saves the scroll position each time the screen loses focus, so refreshList can restore
	    // it.
	    savePreferences();
	    retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void 	onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart, based on the manager's stored
		// status. EXPANDED runs the expansion again, and SAVED reloads the JSON with the 24-hour
		// maximum age; any other status does nothing.
		if  (playlistExpandable)
		{
			AdHelper.refresh();
		    final PlaylistStatus playlistStatus = Podcast27907_PlaylistManager.readStatus(this);

		    if  (playlistStatus == PlaylistStatus.EXPANDED)
		    {
		    	expandPlaylist();
		    }
		    else if  (playlistStatus == PlaylistStatus.SAVED)
		    {
		    	loadPlaylist(86400000L);
		    }
		}
	}

	
	// 
	// Save state
	// 

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves everything onCreate restores: the pending item only when set, the info dialog's
		// text and scroll offset, the spinner and refresh flags, and the status text.
		super.onSaveInstanceState(outState);

		AudioItem pending = pendingItem;
		if (pending != null)
		{
			outState.putParcelable("GettingTrackInfo", pending);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog shows and its view exists;
        // otherwise onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	
	// 
	// Handle Back
	// 

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	
	// 
	// Handle click
	// 

    @Override
    public void onClick(View view)
    {
        // Handles the transport and mode buttons. Play hands the playlist to the service and plays
        // its current index, or 0 without a playlist. Previous and Next send the service's own
        // actions when it plays this playlist; otherwise they only move the playlist's current
        // index and redraw the rows.
        if  (view!=null)
        {
            final int buttonId = view.getId();

            if  (buttonId == R.id.play)
            {
                if  (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX",
                    	playlist!=null? playlist.getCurrentIndex(): 0);

                    intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if  (buttonId == R.id.pause)
            {
                if  (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if  (buttonId == R.id.stop)
            {
                if  (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if  (buttonId == R.id.prev)
            {
                if  (isPlayingThisPlaylist())
                {
        			startService(new Intent(
        				audioService.getPreviousAction(),
        				null, this, audioService.getClass()));
                }
                else if  (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if  (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if  (buttonId == R.id.next)
            {
                if  (isPlayingThisPlaylist())
                {
        			startService(new Intent(
        				audioService.getSkipAction(),
        				null, this, audioService.getClass()));
                }
                else if  (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if  (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if  (buttonId == R.id.indicator_shuffle)
            {
                Playlist.PlaybackOrder pm = getPlayMode();

                // Shuffle switches SEQUENTIAL to SHUFFLE and any other order to SEQUENTIAL, and
                // stores the result on the playlist only.
                if  (pm == Playlist.PlaybackOrder.SEQUENTIAL)
                {
                    pm = Playlist.PlaybackOrder.SHUFFLE;
                    Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    pm = Playlist.PlaybackOrder.SEQUENTIAL;
                    Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
                }
                if  (playlist != null)
                {
                    playlist.playbackOrder = pm;
                }
            }
            else if  (buttonId == R.id.indicator_repeat)
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        
                switch  (repeatMode)
                {
                    case  OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case  ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case  ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                    	// Do nothing
                    	break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch  (item.getItemId())
        {
        case  R.id.stop:
        {
            if  (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        case  R.id.share:
        {
            String nowPlaying = "";

            // Share prefers the service's now-playing text, skipped when it equals the no_track
            // string, followed by a space and the current item's uri. Example: text T and uri U
            // give listening_to(T) U, and with no usable text the result is just U. Without a
            // service or now-playing info, the playlist's current item is formatted instead. An
            // empty result falls back to the activity's name.
            if  (audioService != null && audioService.hasNowPlaying())
            {
                final String trackTitle = audioService.getNowPlayingText();

                if  (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }

				final AudioItem audioItem = audioService.getCurrentItem();

                if  (audioItem != null)
                {
                    if  (nowPlaying.length() > 0)
                    {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + audioItem.uri;
                }
            }
            else if  (playlist != null && playlist.getCurrentIndex() != -1)
            {
            	nowPlaying = formatNowPlaying(playlist.getCurrentItem());
            }

            if  (nowPlaying.length() == 0)
            {
                nowPlaying = getString(R.string.listening_to, ActivityIdResolver.getName(this, accentColor));
            }

            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
        }
        // Repeat items apply silently and count as handled only when a playlist exists.
        case  R.id.repeat_mode_off:
            if  (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case  R.id.repeat_mode_single:
            if  (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case  R.id.repeat_mode_all:
            if  (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Shuffle items leave handled false and fall through to the base class.
        case  R.id.shuffle_mode_on:
            break;
        case  R.id.shuffle_mode_off:
            break;
        case  R.id.refresh:
            // The scroll position is saved before the expansion replaces the list, so refreshList
            // can return to it.
            savePreferences();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case  R.id.preferences:
        {
            Intent preferences = new Intent(this, PodcastPreferences.class);
            startActivity(preferences);
            handled = true;
            break;
        }
        // Opens the episode screen for the current track only when the service plays this playlist
        // and the playlist has a current index; otherwise a toast reports no current track.
        case R.id.goto_current_track:
        	if  (playlist != null && audioService != null)
        	{
        		boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
        		int currentTrack = playlist.getCurrentIndex();
			
				if  (isPlayingThisPlaylist && currentTrack != -1)
				{
					final Intent intent = new Intent(Podcast27907.this,Podcast27907_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast27907_PlaylistManager.setCurrentPlaylist(playlist);
		        	startActivity(intent);
		        }
		        else
		        {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        }
		    }
		    else
		    {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    }
			handled = true;
			break;
        }

        if  (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return  handled;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Go to current track is visible under the same condition its handler checks.
        final MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);

        if  (currentTrackItem != null)
        {
			if  (playlist != null && audioService != null)
			{
        		boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
        		int currentTrack = playlist.getCurrentIndex();

				currentTrackItem.setVisible(isPlayingThisPlaylist && currentTrack != -1);
		    }
		    else
		    {
				currentTrackItem.setVisible(false);
		    }
        }

		return super.onPrepareOptionsMenu(menu);
	}
	

    // 
    // 
    // Show track info
    // 
    
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids. showDialog builds a dialog once through onCreateDialog and runs
     * onPrepareDialog before each showing. removeDialog discards the dialog, so the next
     * showDialog builds a new one.
     */
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Routes a live stream's metadata to showTrackInfo(item, result), keeping the item the
     * listener was created for.
     */
    private final class MetadataFetchTaskListener implements
        TrackInfoLoader.TrackInfoResults
    {
        final AudioItem itemInfo;

        public MetadataFetchTaskListener(final AudioItem itemInfoIn)
        {
            itemInfo = itemInfoIn;
        }

        @Override
        public final void onResult(final TrackInfo result)
        {
            showTrackInfo(itemInfo, result);
        }

    }

    // Receives the results of both the asset and the remote info tasks
    private final class TrackInfoTaskListener implements
        TrackInfoLoader.TrackInfoResults
    {
        final AudioItem itemInfo;

        public TrackInfoTaskListener(final AudioItem itemInfoIn)
        {
            itemInfo = itemInfoIn;
        }

        @Override
        public final void onResult(final TrackInfo result)
        {
            // Marks the fetch as done. Then, on the handler's thread, it fills artist, album and
            // year from the result, clears the stream section and opens the info dialog scrolled
            // to the top.
            currentTask = null;
            pendingItem = null;
			if  (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                        trackInfoTitle = itemInfo.title;
                        trackInfoArtist = result.artist;
                        trackInfoAlbum = result.album;
                        trackInfoYear = result.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = itemInfo.description;

						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
                    }
                }
                );
            }
        }
    }

    /**
     * Puts a message in the track title view, which is looked up lazily and cached, and keeps it
     * in statusText for onSaveInstanceState.
     */
    private void showStatus(final String statusText)
    {
    	this.statusText = statusText;
        TextView statusTextView = trackTitleView;

        if  (statusTextView == null)
        {
            statusTextView = trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if  (statusTextView != null)
        {
            statusTextView.setText(statusText);
        }

    }

    /**
     * Starts playback of a row. It sets the playlist's current index first. If the adapter has an
     * item there and the service is bound, it hands over the playlist and sends the play intent. A
     * saved position of 0 or more goes along as SEEK_TO, so a saved 90000 is sent as SEEK_TO
     * 90000. If the service is not yet bound, the same intent binds it.
     */
    private void playTrack(final int position)
    {
        if  (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
 
        AudioItem audioItem = adapter != null?
        	(AudioItem) adapter.getItem(position): null;

        if  (audioItem!=null && audioService!=null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", position);
			
			if (audioCacheService != null)
            {
            	final int resumePosition = audioCacheService.getSavedPosition(audioItem.uri);
            	
	            if  (resumePosition >= 0)
				{
	            	intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", resumePosition);
				}
			}

            startService(intent);
            // Dropped so the next showStatus looks the title view up again.
            trackTitleView = null;
    
            if  (!audioServiceBound)
            {
	            audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Fills the inflated info dialog from the trackInfo fields. Artist, album, year, stream and
     * description each have a heading, a line and a text view. All three are shown when the text
     * is non-empty and gone otherwise, so empty sections leave no gap. A missing title shows
     * track_has_no_title.
     */
    private void showTrackInfo()
	{
        if  (showingTrackInfo && trackInfoView != null)
        {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if  (titleTextView != null)
            {
                if  (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    titleTextView.setText(trackInfoTitle);
                }
                else
                {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
                
            }
            
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if  (
				trackInfoArtist != null 
				&& trackInfoArtist.length() > 0
                )
            {
				if  (artistHeading != null)
                {
					artistHeading.setVisibility(View.VISIBLE);
                }

				if  (artistLine != null)
                {
					artistLine.setVisibility(View.VISIBLE);
                }

				if  (artistTextView != null)
                {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
				if  (artistHeading != null)
                {
					artistHeading.setVisibility(View.GONE);
                }

				if  (artistLine != null)
                {
					artistLine.setVisibility(View.GONE);
                }

				if  (artistTextView != null)
                {
					artistTextView.setVisibility(View.GONE);
                }
            }

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if  (
				trackInfoAlbum != null 
				&& trackInfoAlbum.length() > 0
                )
            {
				if  (albumHeading != null)
                {
					albumHeading.setVisibility(View.VISIBLE);
                }

				if  (albumLine != null)
                {
					albumLine.setVisibility(View.VISIBLE);
                }

				if  (albumTextView != null)
                {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
				if  (albumHeading != null)
                {
					albumHeading.setVisibility(View.GONE);
                }

				if  (albumLine != null)
                {
					albumLine.setVisibility(View.GONE);
                }

				if  (albumTextView != null)
                {
					albumTextView.setVisibility(View.GONE);
                }
            }

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if  (
				trackInfoYear != null 
				&& trackInfoYear.length() > 0
                )
            {
				if  (yearHeading != null)
                {
					yearHeading.setVisibility(View.VISIBLE);
                }

				if  (yearLine != null)
                {
					yearLine.setVisibility(View.VISIBLE);
                }

				if  (yearTextView != null)
                {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
				if  (yearHeading != null)
                {
					yearHeading.setVisibility(View.GONE);
                }

				if  (yearLine != null)
                {
					yearLine.setVisibility(View.GONE);
                }

				if  (yearTextView != null)
                {
					yearTextView.setVisibility(View.GONE);
                }
            }

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if  (
				trackInfoShoutcast != null 
				&& trackInfoShoutcast.length() > 0
                )
            {
				if  (shoutcastHeading != null)
                {
					shoutcastHeading.setVisibility(View.VISIBLE);
                }

				if  (shoutcastLine != null)
                {
					shoutcastLine.setVisibility(View.VISIBLE);
                }

				if  (shoutcastTextView != null)
                {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
				if  (shoutcastHeading != null)
                {
					shoutcastHeading.setVisibility(View.GONE);
                }

				if  (shoutcastLine != null)
                {
					shoutcastLine.setVisibility(View.GONE);
                }

				if  (shoutcastTextView != null)
                {
					shoutcastTextView.setVisibility(View.GONE);
                }
            }

			View descriptionHeading =trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if  (
				trackInfoDescription != null 
				&& trackInfoDescription.length() > 0
                )
            {
				if  (descriptionHeading != null)
                {
					descriptionHeading.setVisibility(View.VISIBLE);
                }

				if  (descriptionLine != null)
                {
					descriptionLine.setVisibility(View.VISIBLE);
                }

				if  (descriptionTextView != null)
                {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied in a posted runnable so it runs after the
					// views have been laid out.
					final ScrollView scrollView = 
						(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}

						});
					}
                }
            }
            else
            {
				if  (descriptionHeading != null)
                {
					descriptionHeading.setVisibility(View.GONE);
                }

				if  (descriptionLine != null)
                {
					descriptionLine.setVisibility(View.GONE);
                }

				if  (descriptionTextView != null)
                {
					descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
	}
    
    /**
     * DIALOG_TRACK_INFO inflates the info layout and keeps it in trackInfoView for showTrackInfo()
     * and onSaveInstanceState; its button and cancel listeners clear showingTrackInfo.
     * DIALOG_TRACK_INFO_WAIT is an indeterminate progress dialog whose cancel stops the running
     * loader.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch  (id)
        {
          case  DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView)
                .a(
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
							showingTrackInfo = false;
                        }
                    }
                    )
                .a(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
							showingTrackInfo = false;
                        }
                    }
                    )
                .b();
            break;
                      
          case  DIALOG_TRACK_INFO_WAIT:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                	@Override
				public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a loader runs, and it clears the pending item so
                        // a later prepare doesn't restart the fetch.
                        if  (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                }
                );
                break;
            }

          default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return  dialog;
    }

    /**
     * Each showing of the wait dialog starts the loader for pendingItem. Live streams fetch
     * metadata, unless the uri equals lastBadHtml, which gives an empty result at once. Assets are
     * read through AssetInfoTask, and anything else goes to RemoteInfoTask. With no pending item
     * the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

		if  (id == DIALOG_TRACK_INFO)
        {
            showTrackInfo();
        }
        else if  (id == DIALOG_TRACK_INFO_WAIT)
        {
            final AudioItem item = pendingItem;

            if  (item != null)
            {
                if  (item.trackType.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoLoader.TrackInfoResults metadataTaskListener = new MetadataFetchTaskListener(
                            item);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
                            metadataTaskListener);
                        currentTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoLoader.TrackInfoResults infoTaskListener = new TrackInfoTaskListener(
                        item);
                    if  (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(
                            infoTaskListener);
                        currentTask = assetInfoTask;

                        try
                        {
                            final String assetPath = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Asset paths get the playlist folder as a prefix when it is
                            // non-empty: folder audio and uri ep1.mp3 open audio/ep1.mp3, while an
                            // empty or missing folder opens ep1.mp3.
                            final String path = folder != null  && !"".equals(folder)?
                            	folder + "/" + assetPath: assetPath; 

                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch  (IOException e)
                        {
                            // If the asset can't be opened, the fetch is abandoned: state is
                            // cleared, the wait dialog is removed and the uri is shown as status.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if  (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_WAIT);
										showStatus(item.uri);
                                    }
                                }
                                );
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
                            infoTaskListener);
                        currentTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if  (handler != null)
            {
                // With nothing to load, the wait dialog is removed on the handler's thread.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                );
            }
        }
    }
    
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		// Codes 1 to 3 are the sound requests from pendingRequestCode, and a grant sets the sound
		// for the stored track. An empty grantResults array, which the platform delivers when the
		// request is interrupted, counts as a refusal. The pending pair is cleared after every
		// code, other codes included.
		switch (requestCode)
		{
		case  1:
			if  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case  2:
			if  (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case  3:
			if  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex  = -1;
	}
}
