/*
 * Shows a podcast's episode list in a RecyclerView and turns taps, buttons and menus into commands
 * for two bound services: an audio playback service and an audio cache service. The playlist is
 * either built at once from resource arrays or loaded and expanded by the playlist manager
 * service. The manager's broadcasts replace the playlist field, reconcile it with the playback
 * service and redraw the list. onStart binds both services and registers four broadcast receivers,
 * and onStop undoes each of these steps. A background cleanup task reconciles cache entries with
 * what is playing whenever a service connects or the cache file loads. Setting a track as a
 * ringtone, notification or alarm sound carries a pending request code and item index across
 * permission dialogs and results.
 */
package com.mivorio.dev245803.app705674;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

import com.mivorio.dev245803.app705674.AudioService.PlayerState;
import com.mivorio.dev245803.app705674.CacheItem.CacheState;
import com.mivorio.dev245803.app705674.Playlist.AddMode;
import com.mivorio.dev245803.app705674.Playlist.AdvanceMode;
import com.mivorio.dev245803.app705674.Playlist.PlaybackOrder;
import com.mivorio.dev245803.app705674.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast27904 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.EpisodeSelectionListener, PodcastListAdapter.EpisodeContextMenuListener
{
	/**
	 * Gates the download entries (groups 11 and 12) in onEpisodeContextMenu; while it is false
	 * those two entries are left out and only the cancel, stream, playback and rewind entries can
	 * appear for uncached remote items.
	 */
	private static boolean downloadMenuEnabled = false;
	/**
	 * Static, so one checker is shared by every instance of the activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every handler
	 * checks it for null, so before binding completes, transport actions send no commands.
	 */
	@Nullable
	private AudioService audioService;
	/**
	 * Registered in onStart only while null and set back to null in onStop after unregistering, so
	 * each receiver is registered at most once per start.
	 */
	@Nullable
	private Podcast27904.AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheBindRequested is set before bindService, so a second onStart before the connection
	 * arrives does not bind again; onStop clears both flags after unbinding.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	/**
	 * Obtained from the binder on connect, then handed to the list adapter and read by the cleanup
	 * task on its background thread.
	 */
	@Nullable
	private AudioCacheService audioCacheService;
	@Nullable
	private Podcast27904.AudioCacheServiceReceiver audioCacheReceiver;
	@Nullable
	private Podcast27904.SetRingtoneReceiver setRingtoneReceiver;
	@Nullable
	private Podcast27904.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The most recently started cleanup task, kept so onStop can cancel it.
	 */
	@Nullable
	private Podcast27904.CacheCleanupTask cacheCleanupTask;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll view to keep the scroll offset.
	 */
	@Nullable
	private View trackInfoView;
	/**
	 * These fields hold the text of the track info dialog between showTrackInfoDialog and
	 * onPrepareDialog, and they are written to and read back from the saved instance state so the
	 * dialog can be refilled after recreation.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while progress dialog 3 is up, and it
	 * is saved so onCreate knows a fetch was running.
	 */
	@Nullable
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info fetch. Cancelling progress dialog 3 or destroying the activity cancels it.
	 */
	@Nullable
	TrackInfoLoader trackInfoLoader;
	/**
	 * hasNewHtml treats a live stream whose uri equals this value as not worth fetching, and then
	 * shows an empty info dialog. It is volatile so writes from other threads are visible; the
	 * value is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that can be expanded. It decides whether
	 * onCreate loads through the manager, whether onRestart reloads, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first service connection or refreshList starts track 0 and then clears the
	 * flag.
	 */
	private boolean needsTrackInfoRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only when the refresh item stays in the menu; while null, spinner requests are deferred
	 * through progressPending.
	 */
	@Nullable
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it. It
	 * is also saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; expandable playlists turn it on.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is open; the dialog's button and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. Handlers compare it with the service's playlist through isSame
	 * to decide whether a command goes to the service or only moves this list.
	 */
	private Playlist playlist;
	@Nullable
	private CacheSource cacheBinding;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Updated from onToolbarSwatchReady, which ignores -1.
	 */
	private int toolbarColor;
	/**
	 * The last text put in the track title view; it is saved so it can be shown again after
	 * recreation.
	 */
	private String statusText;
	/**
	 * -1 means not resolved yet. onCreate fills it from ActivityIdResolver.getId, and the share
	 * fallback text uses it to look up a name.
	 */
	int themeColor;
	/**
	 * -1 means no request is pending. Codes 1, 2 and 3 stand for ringtone, notification and alarm;
	 * the code and the item index survive the explanation dialog, the storage permission request
	 * and the system settings screen.
	 */
	private int pendingRequestCode;
	private int pendingItemId;
	private PlaybackMode playerType;
	/**
	 * Reused by setRepeatMode so quick repeat toggles change one toast's text instead of queueing
	 * new toasts.
	 */
	@Nullable
	private Toast toast;
	private int unsetValueA;
	private int unsetValueB;
	private boolean audioServiceBound;
	private boolean audioServiceBindRequested;
	/**
	 * Each of these flags gates one context menu action in onContextItemSelected. shareEnabled
	 * also decides whether onEpisodeContextMenu adds the share entry, and shareMenuEnabled decides
	 * whether the toolbar keeps its share item.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Toggled on every run of blinkRunnable to alternate the visibility of the current time view.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity; dialog work from the info loaders is posted through it.
	 */
	private final Handler handler;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection audioCacheConnection;
	private RepeatingTask blinkRunnable;
	private Runnable progressRunnable;

	public Podcast27904()
	{
		themeColor = -1;
		pendingRequestCode = -1;
		pendingItemId = -1;
		playerType = PlaybackMode.STREAM;
		toast = null;
		unsetValueA = -536870913;
		unsetValueB = -536870913;
		audioServiceBound = false;
		audioServiceBindRequested = false;
		ringtoneEnabled = false;
		notificationSoundEnabled = false;
		alarmSoundEnabled = false;
		shareEnabled = false;
		shareMenuEnabled = false;
		blinkVisible = false;
		handler = new Handler();
		displayRotation = -1;
		// On connect, the activity adopts the service's playlist when the service already holds a
		// non-empty copy of the same list. It hands its own list over when the service holds none
		// or an empty one, and it leaves a different non-empty list alone.
		audioServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceRef.get();
				audioServiceBound = true;

				if (playlist != null && audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && serviceList.size() != 0)
					{
						// Taking the service's own instance means the index and player state the
						// service changes are what the adapter draws.
						if (playlist.isSame(serviceList))
						{
							playlist = serviceList;
							audioService.playerType = 2;
							audioService.setUseCache(true);
							PodcastListAdapter listAdapter = (PodcastListAdapter) recyclerView.getAdapter();
							if (listAdapter != null)
							{
								listAdapter.setPlaylist(serviceList);
							}
						}
					}
					else
					{
						// The service had no playlist or an empty one, so this list becomes the
						// one it plays.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setUseCache(true);
					}

					// Restarted here because the cleanup task only updates playing, streaming and
					// paused states when audioService is set.
					cacheCleanupTask = new Podcast27904.CacheCleanupTask();
					if (cacheCleanupTask != null)
					{
						cacheCleanupTask.execute(new Void[0]);
					}

					if (needsTrackInfoRefresh)
					{
						playTrack(0);
						needsTrackInfoRefresh = false;
					}
				}

				// Reruns onPrepareOptionsMenu so the go-to-current-track item reflects the newly
				// bound service.
				supportInvalidateOptionsMenu();

			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				audioServiceBound = false;
			}
		};
		audioCacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) binder.serviceRef.get();
				audioCacheBound = true;
				// Loading the cache file leads to a LOADED broadcast for this same file name, and
				// AudioCacheServiceReceiver then runs cleanup again and redraws.
				audioCacheService.loadCache("Podcast27904_cache.dat");

				// If the playback service is already playing this list, it is switched to the
				// cache now that one exists.
				if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()))
				{
					audioService.setUseCache(true);
				}

				// The adapter reads download state from the cache service to draw each row.
				PodcastListAdapter listAdapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.setCache(audioCacheService);
				}

				cacheCleanupTask = new Podcast27904.CacheCleanupTask();
				if (cacheCleanupTask != null)
				{
					cacheCleanupTask.execute(new Void[0]);
				}

			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				// The adapter's cache is cleared so rows stop querying a service that is gone.
				audioCacheBound = false;
				cacheBinding = null;
				PodcastListAdapter listAdapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.setCache((CacheSource) null);
				}
			}
		};
		// Each run flips the current time view; starting from blinkVisible false, the first run
		// hides it, the next shows it, and so on.
		blinkRunnable = new RepeatingTask(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
					{
						currentTimeView.setVisibility(TextView.VISIBLE);
					} else
					{
						currentTimeView.setVisibility(TextView.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
			}
		});
		// Reads the service position about once a second. It reposts itself only while the service
		// reports playing, so the loop ends on its own after a pause or stop. A position of -1
		// shows "0:00" as the time text.
		progressRunnable = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (progressBar != null)
					{
						int position = audioService.getPosition();
						if (position != -1)
						{
							progressBar.setProgress(position);
							if (currentTimeView == null)
							{
								// The time view is looked up lazily and cached, because this
								// runnable may run before the view has been found.
								currentTimeView = (TextView) findViewById(com.mivorio.dev245803.app705674.R.id.time_current);
							}

							if (currentTimeView != null)
							{
								currentTimeView.setText(TimeFormatter.formatMillis(position));
							}
						} else
						{
							progressBar.setProgress(position);
							if (currentTimeView == null)
							{
								currentTimeView = (TextView) findViewById(com.mivorio.dev245803.app705674.R.id.time_current);
							}

							if (currentTimeView != null)
							{
								currentTimeView.setText("0:00");
							}
						}

						if (audioService.isPlaying())
						{
							progressBar.postDelayed(progressRunnable, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Routes the transport and indicator buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		if (id == com.mivorio.dev245803.app705674.R.id.play)
		{
			if (audioService != null)
			{
				// The activity's playlist is pushed to the service before the play intent, so play
				// applies to this list at its current index, or to index 0 when there is no
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent actionIntentx = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				actionIntentx.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", index);
				actionIntentx.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
				startService(actionIntentx);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == com.mivorio.dev245803.app705674.R.id.pause)
		{
			if (audioService != null)
			{
				Intent actionIntentx = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(actionIntentx);
			}
		} else if (id == com.mivorio.dev245803.app705674.R.id.stop)
		{
			if (audioService != null)
			{
				Intent actionIntentx = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(actionIntentx);
			}
		} else if (id == com.mivorio.dev245803.app705674.R.id.prev)
		{
			// When the service is playing this list, the previous command goes to the service.
			// Otherwise only the local cursor moves and the rows are redrawn. With no playlist, an
			// error toast is shown.
			if (isPlayingOwnPlaylist())
			{
				Intent actionIntentx = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(actionIntentx);
			} else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			{
				Toast.makeText(this, com.mivorio.dev245803.app705674.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.mivorio.dev245803.app705674.R.id.next)
		{
			if (isPlayingOwnPlaylist())
			{
				Intent actionIntentx = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(actionIntentx);
			} else if (playlist != null)
			{
				playlist.next(AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			{
				Toast.makeText(this, com.mivorio.dev245803.app705674.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.mivorio.dev245803.app705674.R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL becomes
			// SEQUENTIAL. The new order is stored on the playlist only.
			PlaybackOrder activeOrder;
			String message;
			if (getPlayOrder() == PlaybackOrder.SEQUENTIAL)
			{
				activeOrder = PlaybackOrder.SHUFFLE;
				message = getString(com.mivorio.dev245803.app705674.R.string.audio_shuffle_is_on);
			} else
			{
				activeOrder = PlaybackOrder.SEQUENTIAL;
				message = getString(com.mivorio.dev245803.app705674.R.string.audio_shuffle_is_off);
			}
			if (playlist != null)
			{
				playlist.playbackOrder = activeOrder;
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (id == com.mivorio.dev245803.app705674.R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
			// starts from OFF, so the first press gives ONE_TRACK.
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

			String message;
			switch (repeatMode)
			{
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					message = getString(com.mivorio.dev245803.app705674.R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					message = getString(com.mivorio.dev245803.app705674.R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					message = getString(com.mivorio.dev245803.app705674.R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds the share text as title (artist, album, date) followed by the uri, and wraps it in
	 * the listening_to string. For example, title T, artist A, no album and a date give "T (A,
	 * <short date>) <uri>". With no title, the uri alone is used, and with a null item the text
	 * inside the string is empty.
	 */
	@NonNull
	private String buildNowPlayingText(@Nullable AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				nowPlayingText = trackName;
				if (hasArtist || hasAlbum || hasDate)
				{
					nowPlayingText = trackName + " (";
					if (hasArtist)
					{
						nowPlayingText += artist;
						if (hasAlbum)
						{
							nowPlayingText += ", " + album;
						}

						if (hasDate)
						{
							// The date text goes through DateParser and is then formatted as an
							// abbreviated date for the current locale.
							Date parsedDate = DateParser.parse(date);
							nowPlayingText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum)
					{
						nowPlayingText += album;
						if (hasDate)
						{
							Date parsedDate = DateParser.parse(date);
							nowPlayingText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate)
					{
						Date parsedDate = DateParser.parse(date);
						nowPlayingText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					nowPlayingText += ")";
				}

				if (nowPlayingText.length() > 0)
				{
					nowPlayingText += " ";
				}

				nowPlayingText += item.uri;
			} else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(com.mivorio.dev245803.app705674.R.string.listening_to, nowPlayingText);
	}

	/**
	 * Stores the request, then checks storage write permission (0 is PERMISSION_GRANTED). Without
	 * it, the method shows an explanation dialog or asks directly, with the request code reused as
	 * the permission request code so onRequestPermissionsResult can map it back. With it, the
	 * sound is set at once and the pending values are cleared.
	 */
	private void requestSetAsSound(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// The positive button asks for the permission under the stored code; the negative
				// button, any other button and cancelling all drop the pending request.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast27904.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
						}

					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				};
				String message = this.getString(com.mivorio.dev245803.app705674.R.string.file_save_permission_request);
				this.showPermissionDialog(message, onClickListener, onCancelListener);
			} else
			{
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else
		{
			// 1 maps to ringtone, 2 to notification and 3 to alarm; other codes set nothing but
			// still clear the pending values.
			switch (requestCode)
			{
				case 1:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}

	}

	/**
	 * Asks the manager service to load the saved playlist JSON, passing the maximum age in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
	 * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.action.LOAD", (Uri)null, this, Podcast27904_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27904_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called with a loader's result or on error paths. It clears the fetch state at once, then
	 * posts the dialog work to the handler, so removeDialog and showDialog run on the handler's
	 * thread. It fills the mTrackInfo fields first because onPrepareDialog for dialog 2 reads
	 * them.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo info)
	{
		this.trackInfoLoader = null;
		this.gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					String trackTitle;
					String shoutcast;
					// With real info, a non-empty song title is added below the item title after
					// two line separators, and the shoutcast section lists the online status plus
					// listener and bitrate lines. Artist, album and year are cleared, so their
					// sections are hidden.
					if (info != null && info != TrackInfo.empty())
					{
						String EOL = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackTitle = item.title + EOL + EOL + info.getSongTitle();
						} else
						{
							trackTitle = item.title;
						}

						shoutcast = (info.streamStatus != 0 ? getString(com.mivorio.dev245803.app705674.R.string.metadata_status_online) : getString(com.mivorio.dev245803.app705674.R.string.metadata_status_offline)) + EOL + getString(com.mivorio.dev245803.app705674.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL + getString(com.mivorio.dev245803.app705674.R.string.metadata_peak_listeners, info.peakListeners) + EOL + getString(com.mivorio.dev245803.app705674.R.string.metadata_max_listeners, info.maxListeners) + EOL + getString(com.mivorio.dev245803.app705674.R.string.metadata_bitrate, info.bitrate);
					} else
					{
						trackTitle = item.title;
						shoutcast = "";
					}

					mTrackInfoTitle = trackTitle;
					mTrackInfoShoutcast = shoutcast;
					mTrackInfoArtist = "";
					mTrackInfoAlbum = "";
					mTrackInfoYear = "";
					mTrackInfoDescription = item.description;
					mTrackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * The click listener is passed to two builder calls and tells the buttons apart through its
	 * which argument; the cancel listener handles dismissal by back or outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.c.a(this).b(message).a(onClickListener).b(onClickListener).a(onCancelListener).b().show();
	}

	// True when the cached copy of the given track exists on disk.
	private boolean cachedFileExists(String uri)
	{
		// A null or empty uri, or no bound cache service, gives false without touching the disk;
		// otherwise the path comes from the cache service.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null string that differs from lastBadHtml; when lastBadHtml is null, every
	 * non-null string passes.
	 */
	private boolean hasNewHtml(@Nullable String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Explains the need, and on the positive button opens the system write-settings screen for
	 * this package with request code 50. onActivityResult then resumes the flow through
	 * requestSetAsSound once writing is allowed. Every other outcome clears the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app705674"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
				}

			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		};
		String message = this.getString(com.mivorio.dev245803.app705674.R.string.write_settings_permission_request);
		this.showPermissionDialog(message, onClickListener, onCancelListener);
	}

	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// The sequence is this: if the service's list matches the current one, only the player
		// state is copied. If it matches neither the current list nor the new one, the method
		// returns without changing the service. Otherwise the service's current item is found in
		// the new list, first by identity and then by uri. For example, a service at index 3 whose
		// item's uri sits at 5 in the new list moves the new list to 5.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSame(newPlaylist))
					{
						return;
					}

					int oldIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// reports as current; otherwise the item is looked up instead.
					if (oldIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(oldIndex), this.audioService.getCurrentItem()))
					{
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null)
						{
							oldIndex = newPlaylist.indexOf(item);
							if (oldIndex == -1)
							{
								oldIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else
						{
							oldIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(oldIndex))
					{
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}

				// The service's player state is copied so the context menu, which reads
				// playlist.playerState, shows the right play, pause and stop entries.
				newPlaylist.playerState = this.audioService.getPlayerState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * The title view is found lazily because onStop and playTrack drop the cached reference.
	 */
	private void setStatusText(String status)
	{
		statusText = status;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(status);
		}

	}

	/**
	 * Moves the list to the chosen index and reads the item through the adapter. If the service is
	 * bound, it pushes the playlist and sends a play intent with the index, plus SEEK_TO when the
	 * cache holds a saved position of 0 or more. If the service is not bound yet, the same intent
	 * is used to bind it.
	 */
	private void playTrack(int newPosition)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(newPosition);
		}

		AudioItem item = null;
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(newPosition);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent actionIntentx = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			actionIntentx.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", newPosition);
			if (audioCacheService != null)
			{
				int pos = audioCacheService.getSavedPosition(item.uri);
				if (pos >= 0)
				{
					actionIntentx.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", pos);
				}
			}

			startService(actionIntentx);
			// Dropped so the next setStatusText finds the view again.
			trackTitleView = null;
			if (!audioServiceBound)
			{
				audioServiceBindRequested = true;
				bindService(actionIntentx, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}

		}

	}

	/**
	 * Checks in turn that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream, and that a ringtone is not being set on a device
	 * without a phone radio. Each failure shows a toast. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the type, and reports back by broadcast.
	 */
	private void setAsSound(int itemId, int ringtoneType)
	{
		String extStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			String message = this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		} else if (playlist != null)
		{
			AudioItem item = null;
			boolean hasItem = playlist.isValidIndex(itemId);
			if (hasItem)
			{
				item = playlist.getItem(itemId);
			}

			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					String message = this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(ringtoneType));
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				} else
				{
					TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as having telephony, so the ringtone is
					// allowed.
					boolean noTelephony = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
					if (noTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					} else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			} else
			{
				Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		} else
		{
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String soundTypeName(int ringtoneType)
	{
		String message;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				message = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				message = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				message = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return message;
	}

	/**
	 * Lowercases "Podcast" and appends the suffix, giving "podcast_event".
	 */
	private static String getEventName()
	{
		String eventName = "Podcast";
		eventName = eventName.toLowerCase();
		eventName = eventName + "_event";
		return eventName;
	}

	/**
	 * Publishes an empty playlist skeleton to the manager with the list id, manual add mode, the
	 * current play order, repeat off and the episode activity. It then asks the manager to expand
	 * it from the four resource arrays and save the result. The spinner runs until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent commandIntent = new Intent("com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Podcast27904_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast27904/podcast_playlist_705674_245803_27904";
		expander.addMode = AddMode.MANUAL;
		expander.playbackOrder = this.getPlayOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.activityClassName = "com.mivorio.dev245803.app705674.Podcast27904_Episode";
		Playlist list = expander.build();
		Podcast27904_PlaylistManager.setCurrentPlaylist(list);
		commandIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev245803.app705674.R.array.Podcast27904_track_files);
		commandIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev245803.app705674.R.array.Podcast27904_track_titles);
		commandIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev245803.app705674.R.array.Podcast27904_track_descriptions);
		commandIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev245803.app705674.R.array.Podcast27904_track_types);
		commandIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27904_playlist.json");
		commandIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(commandIntent);
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the playlist and cache.
	 * It then scrolls to the row index savePreferences stored. When a start was requested, track 0
	 * plays only if the service is stopped, or paused on a different list.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast27904));
			} else
			{
				PodcastListAdapter listAdapter = (PodcastListAdapter)recyclerView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
					if (audioCacheService != null)
					{
						listAdapter.setCache(audioCacheService);
					}
				}
			}

			// restore scroll position
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Defaults to row 0 when nothing has been saved yet.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			if (needsTrackInfoRefresh && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					this.playTrack(0);
				}

				needsTrackInfoRefresh = false;
			}

		}
	}

	/**
	 * The order comes from the playlist when there is one, else from the bound service, else
	 * SEQUENTIAL.
	 */
	@NonNull
	private PlaybackOrder getPlayOrder()
	{
		PlaybackOrder playbackOrder = null;
		if (playbackOrder == null)
		{
			if (playlist != null)
			{
				playbackOrder = playlist.playbackOrder;
			} else if (audioService != null)
			{
				playbackOrder = audioService.getPlaybackOrder();
			} else
			{
				playbackOrder = PlaybackOrder.SEQUENTIAL;
			}
		}

		return playbackOrder;
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the player state name and the current track. commit writes synchronously, so the values are
	 * on disk before a following refresh.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// save scroll position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * True only when the service is bound and holds the same playlist; this decides whether
	 * transport commands go to the service or stay local.
	 */
	private boolean isPlayingOwnPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Write-settings permission is only checked at runtime from API 23 (M); earlier versions
	 * always report true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * With the refresh item present, the helper is applied at once and the pending flag is
	 * cleared. Before the menu exists, progressPending records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.g.b(refreshMenuItem);
			progressPending = false;
		} else
		{
			progressPending = true;
		}
	}

	/**
	 * The pending flag is cleared even when there is no menu item, so a late menu does not restart
	 * the spinner.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.g.a(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * The playlist is published to the manager before the SAVE intent is sent, since the manager
	 * reads it from its static slot rather than from the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.action.SAVE", (Uri)null, this, Podcast27904_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27904_playlist.json");
		Podcast27904_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds, rather than starts, the playback service; the two flags stop duplicate binds while a
	 * connection is pending or already made.
	 */
	private void startAudioService()
	{
		if (!audioServiceBound && !audioServiceBindRequested)
		{
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, then persists its enum name under
	 * REPEAT_MODE. A toast appears only for a non-empty message, so the menu paths, which pass
	 * null, change the mode silently.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Repeat mode goes into a separate named preferences file rather than this activity's own
		// preferences.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app705674.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Negative indexes are ignored. The playlist reaches the episode screen through the manager's
	 * static slot, and the launch runs only after AdHelper's ad step.
	 */
	@Override
	public void onEpisodeSelected(int trackIndex)
	{
		if (trackIndex >= 0)
		{
			Intent episodeIntent = new Intent(this, Podcast27904_Episode.class);
			episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeIntent.putExtra("TRACK_INDEX", trackIndex);
			Podcast27904_PlaylistManager.setCurrentPlaylist(this.playlist);
			AdHelper.runAfterAd(this, new ActivityLaunchAction(this, episodeIntent));
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row index;
	 * onContextItemSelected decodes them the same way. Uncached remote items get download, stream,
	 * pause, stop and rewind entries, while local or cached items get play, pause, stop, rewind
	 * and delete.
	 */
	@Override
	public void onEpisodeContextMenu(@NonNull ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.audioCacheService != null)
			{
				boolean isCurrent;
				if (item != null && item.isRemote() && !item.isLocal() && !this.audioCacheService.isCached(item.uri))
				{
					String uri;
					CacheState state;
					if (Podcast27904.downloadMenuEnabled)
					{
						uri = item.uri;
						boolean canDownload;
						// Download is offered unless the item is already queued, downloading,
						// downloaded or playing.
						if (this.audioCacheService != null && (state = this.audioCacheService.getState(uri)) != CacheState.QUEUED
								&& state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING)
						{
							canDownload = true;
						} else
						{
							canDownload = false;
						}

						if (canDownload)
						{
							// Download-and-play is hidden while the item is streaming; plain
							// download stays available.
							if (audioCacheService.getState(item.uri) != CacheState.STREAMING)
							{
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					uri = item.uri;
					if (audioCacheService != null && audioCacheService.getState(uri) == CacheState.DOWNLOADING)
					{
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}

					uri = item.uri;
					boolean canStream;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if (audioCacheService != null && (state = audioCacheService.getState(uri)) != CacheState.STREAMING
							&& state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING)
					{
						canStream = true;
					} else
					{
						canStream = false;
					}

					if (canStream)
					{
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}

					// The row counts as current only if the service holds this list and the row is
					// its current index.
					isCurrent = audioService != null && playlist.isSame(audioService.getPlaylist());
					if (isCurrent)
					{
						isCurrent = playlist.isCurrentIndex(index);
					}

					if (isCurrent && audioService.isPlaying())
					{
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}

					// Rewind uses the live position for the current track and the cache's saved
					// position for any other track.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0)
						{
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(item.uri) > 0)
					{
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else
				{
					isCurrent = audioService != null && playlist.isSame(audioService.getPlaylist());
					if (isCurrent)
					{
						isCurrent = playlist.isCurrentIndex(index);
					}

					// Play is hidden only when this row is current and the copied player state is
					// Playing.
					PlayerState playerState = playlist.playerState;
					if (!isCurrent || playerState != PlayerState.Playing)
					{
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}

					if (isCurrent)
					{
						if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing)
						{
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}

						if (playerState != PlayerState.Stopped)
						{
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}

						boolean isRewindable;
						if (audioService != null)
						{
							isRewindable = audioService.getPosition() > 0;
						} else
						{
							isRewindable = false;
						}

						if (isRewindable)
						{
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(item.uri) > 0)
					{
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only when the cache holds a copy.
					if (item != null && audioCacheService.isCached(item.uri))
					{
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (this.shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Podcast27904_activity_title);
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
	@NonNull
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
	 * request is pending, the set-as-sound flow restarts and next checks storage permission;
	 * otherwise the pending values are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingRequestCode != -1 && this.pendingItemId != -1)
				{
					this.requestSetAsSound(this.pendingRequestCode, this.pendingItemId);
				}
			} else
			{
				this.pendingRequestCode = -1;
				this.pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * An item id of -1 or an unknown group goes to super; every other group returns true. Groups 1
	 * to 3 first need their feature flag and then write-settings permission. Groups 16 and 17 act
	 * only on the service's current track of this list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			AudioItem selectedItem;
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						if (this.canWriteSettings())
						{
							this.requestSetAsSound(1, trackIndex);
						} else
						{
							this.requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled)
					{
						if (this.canWriteSettings())
						{
							this.requestSetAsSound(2, trackIndex);
						} else
						{
							this.requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled)
					{
						if (this.canWriteSettings())
						{
							this.requestSetAsSound(3, trackIndex);
						} else
						{
							this.requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if (this.shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null)
							{
								String nowPlayingText = this.buildNowPlayingText(selectedItem);
								String prompt = nowPlayingText;
								if (nowPlayingText.length() == 0)
								{
									prompt = this.getString(R.string.listening_to, ActivityIdResolver.getName(this, this.themeColor));
								}

								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", prompt);
							} else
							{
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						} else
						{
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}

						if (shareIntent != null)
						{
							this.startActivity(shareIntent);
						}
					}
					break;
				// Stores the item and shows progress dialog 3; onPrepareDialog for that id starts
				// the actual fetch.
				case 6:
					if (this.playlist != null)
					{
						selectedItem = this.playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							selectedItem.trackType.isLiveStream();
							this.gettingTrackInfoItem = selectedItem;
							this.showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri, false, true);
							} else
							{
								// Without a bound cache service, the download goes through an
								// intent; the AUTOPLAY extra is what AudioCacheServiceReceiver
								// checks on the DOWNLOADED broadcast before starting playback.
								Intent downloadIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
								this.startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri, false, false);
							} else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent actionx = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(actionx);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent actionx = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(actionx);
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean rewound;
						// The current track is seeked to 0 and its saved position cleared; for any
						// other track only the saved position is cleared. Rows are redrawn only
						// when one of these happened.
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 2;
							audioService.setUseCache(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setSavedPosition(playlist.getTrackUri(trackIndex), 0);
							}

							rewound = true;
						} else if (audioCacheService != null)
						{
							audioCacheService.setSavedPosition(playlist.getTrackUri(trackIndex), 0);
							rewound = true;
						} else
						{
							rewound = false;
						}

						if (rewound)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(selectedItem.uri);
							} else
							{
								Intent deleteIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		} else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the list and theme, then restores the dialog and status state. Next it either starts
	 * a load through the manager, builds a static playlist directly, or, when the manager is
	 * already busy, waits for its broadcast. The banner and display rotation come last.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(com.mivorio.dev245803.app705674.R.string.Podcast27904_activity_title);
		this.recyclerView = (RecyclerView)this.findViewById(com.mivorio.dev245803.app705674.R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1)
		{
			this.themeColor = ActivityIdResolver.getId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem gettingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			this.gettingTrackInfoItem = gettingItem;
			// A fetch in progress also counts as restoring, even when the dialog itself was not
			// showing.
			restoringTrackInfo = gettingItem != null ? true : this.showingTrackInfo;

			this.mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setStatusText(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			restoringTrackInfo = false;
		}

		this.needsTrackInfoRefresh = false;
		// If the manager is already loading or expanding, another request is not started; its
		// result arrives through the receiver registered in onStart.
		if (!Podcast27904_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev245803.app705674.R.array.Podcast27904_track_types, com.mivorio.dev245803.app705674.R.array.Podcast27904_track_files);
			if (this.playlistExpandable)
			{
				// expandable play list
				this.needRefresh = true;
				// 86400000 ms is 24 hours; while the info dialog is being shown or restored, 0 is
				// passed instead.
				long maxAgeMillis = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				this.loadPlaylist(maxAgeMillis);
			} else
			{
				// play list is static
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The static list is built synchronously from the four resource arrays, so
				// refreshList can draw it at once.
				expander.playlistId = "Podcast27904/podcast_playlist_705674_245803_27904";
				expander = expander.addTracks(this, com.mivorio.dev245803.app705674.R.array.Podcast27904_track_files, com.mivorio.dev245803.app705674.R.array.Podcast27904_track_titles, com.mivorio.dev245803.app705674.R.array.Podcast27904_track_descriptions, com.mivorio.dev245803.app705674.R.array.Podcast27904_track_types);
				expander.addMode = AddMode.MANUAL;
				expander.playbackOrder = getPlayOrder();
				expander.repeatMode = RepeatMode.OFF;
				expander.activityClassName = "com.mivorio.dev245803.app705674.Podcast27904_Episode";
				this.playlist = expander.build();
				this.refreshList();
			}
		} else
		{
			// On a fresh start the expandable flags are computed here, since the manager's
			// broadcast is needed later to fill the list.
			if (savedInstanceState == null)
			{
				boolean expandable = Playlist.isExpandable(this, com.mivorio.dev245803.app705674.R.array.Podcast27904_track_types, com.mivorio.dev245803.app705674.R.array.Podcast27904_track_files);
				this.playlistExpandable = expandable;
				this.needRefresh = expandable;
			}

			if (Podcast27904_PlaylistManager.isExpanding(this))
			{
				this.showRefreshSpinner();
			}
		}

		this.setVolumeControlStream(3);
		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(com.mivorio.dev245803.app705674.R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}

	}

	/**
	 * Managed dialogs are created once per id and refilled by onPrepareDialog each time they are
	 * shown. Dialog 2 is the info view; dialog 3 is an indeterminate progress dialog whose cancel
	 * stops the loader.
	 */
	@Override
	@Nullable
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).b();
				break;
			case 3:
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				dialog = trackInfoDialog;
				trackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}

					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);

		}

		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar or removed. The refresh item is kept, and a deferred
	 * spinner replayed, only when needRefresh is set; otherwise refreshMenuItem is nulled so
	 * spinner calls are deferred.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(com.mivorio.dev245803.app705674.R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(com.mivorio.dev245803.app705674.R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.mivorio.dev245803.app705674.R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(com.mivorio.dev245803.app705674.R.id.share);
		}

		if (this.needRefresh)
		{
			this.refreshMenuItem = menu.findItem(com.mivorio.dev245803.app705674.R.id.refresh);
			if (this.progressPending)
			{
				this.showRefreshSpinner();
			}
		} else
		{
			this.refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev245803.app705674.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The loader is cancelled so its result cannot post a dialog to a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (this.trackInfoLoader != null)
		{
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}

		this.gettingTrackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Menu ids handled here return true; every other id, including ones matched below without
	 * setting the flag, goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		boolean handled = false;
		String message;
		switch (item.getItemId())
		{
			case com.mivorio.dev245803.app705674.R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case com.mivorio.dev245803.app705674.R.id.share:
				message = "";
				// The service's now-playing text is used unless it equals the no_track string; the
				// current item's uri is then appended after a space.
				if (audioService != null && audioService.hasNowPlaying())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, trackName);
					}

					AudioItem song = audioService.getCurrentItem();
					if (song != null)
					{
						if (message.length() > 0)
						{
							message = message + " ";
						}

						message = message + song.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem song = playlist.getCurrentItem();
					message = buildNowPlayingText(song);
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, ActivityIdResolver.getName(this, this.themeColor));
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", message);
				startActivity(intent);
				handled = true;
				break;
			case com.mivorio.dev245803.app705674.R.id.stop:
				if (audioService != null)
				{
					Intent actionxx = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionxx);
				}

				handled = true;
				break;
			// The scroll position is saved before expanding so refreshList can restore it when
			// PLAYLIST_EXPANDED arrives.
			case com.mivorio.dev245803.app705674.R.id.refresh:
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case com.mivorio.dev245803.app705674.R.id.shuffle_mode_on:
			{
				PlaybackOrder playOrder = PlaybackOrder.SHUFFLE;
				break;
			}
			case com.mivorio.dev245803.app705674.R.id.shuffle_mode_off:
			{
				PlaybackOrder playOrder = PlaybackOrder.SEQUENTIAL;
				break;
			}
			// These menu entries pass no message and act only when a playlist exists.
			case com.mivorio.dev245803.app705674.R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case com.mivorio.dev245803.app705674.R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case com.mivorio.dev245803.app705674.R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Opens the episode screen only when the service holds this list and it has a current
			// index; otherwise a toast says there is no current track.
			case com.mivorio.dev245803.app705674.R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean isCurrent = playlist.isSame(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (isCurrent && index != -1)
					{
						Intent episodeIntent = new Intent(this, Podcast27904_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", index);
						Podcast27904_PlaylistManager.setCurrentPlaylist(playlist);
						this.startActivity(episodeIntent);
					} else
					{
						Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
						toast.show();
					}
				} else
				{
					Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
					toast.show();
				}

				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and playback state are saved on every pause, so refreshList can restore
	 * them.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePreferences();
		this.retainedInstance = false;
	}

	/**
	 * For dialog 2, each section's heading, divider and text are shown when its field is non-empty
	 * and hidden otherwise; an empty title falls back to a placeholder string. For dialog 3, the
	 * fetch is started here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0)
						{
							titleText.setText(mTrackInfoTitle);
						} else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
					{
						if (viewArtistHeading != null)
						{
							viewArtistHeading.setVisibility(View.VISIBLE);
						}

						if (viewArtistLine != null)
						{
							viewArtistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(mTrackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (viewArtistHeading != null)
						{
							viewArtistHeading.setVisibility(View.GONE);
						}

						if (viewArtistLine != null)
						{
							viewArtistLine.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
					{
						if (viewAlbumHeading != null)
						{
							viewAlbumHeading.setVisibility(View.VISIBLE);
						}

						if (viewAlbumLine != null)
						{
							viewAlbumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(mTrackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (viewAlbumHeading != null)
						{
							viewAlbumHeading.setVisibility(View.GONE);
						}

						if (viewAlbumLine != null)
						{
							viewAlbumLine.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View viewYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
					{
						if (viewYearHeading != null)
						{
							viewYearHeading.setVisibility(View.VISIBLE);
						}

						if (viewYearLine != null)
						{
							viewYearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(mTrackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (viewYearHeading != null)
						{
							viewYearHeading.setVisibility(View.GONE);
						}

						if (viewYearLine != null)
						{
							viewYearLine.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
					{
						if (viewShoutcastHeading != null)
						{
							viewShoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (viewShoutcastLine != null)
						{
							viewShoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(mTrackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (viewShoutcastHeading != null)
						{
							viewShoutcastHeading.setVisibility(View.GONE);
						}

						if (viewShoutcastLine != null)
						{
							viewShoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
					{
						if (viewDescriptionHeading != null)
						{
							viewDescriptionHeading.setVisibility(View.VISIBLE);
						}

						if (viewDescriptionLine != null)
						{
							viewDescriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(mTrackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the saved scroll offset is applied after the new text
								// has been laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, mTrackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (viewDescriptionHeading != null)
						{
							viewDescriptionHeading.setVisibility(View.GONE);
						}

						if (viewDescriptionLine != null)
						{
							viewDescriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Picks a loader: an asset file for local non-live tracks, a remote fetch for other
			// non-live tracks, and a metadata fetch for live streams unless the uri equals
			// lastBadHtml. A null item only removes the progress dialog.
			case 3:

				final AudioItem item = gettingTrackInfoItem;
				if (item != null)
				{
					if (!item.trackType.isLiveStream())
					{
						gettingTrackInfoItem = item;
						TrackInfoLoader.TrackInfoResults listener = new Podcast27904.TrackInfoRetrievedListener(item);
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoLoader = assetTask;
							try
							{
								String uri = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								String assetName;
								// A folder prefixes the uri, so folder "audio" and uri "a.mp3"
								// open "audio/a.mp3"; a null or empty folder opens the uri alone.
								if (assetFolder != null && !"".equals(assetFolder))
								{
									assetName = assetFolder + "/" + uri;
								} else
								{
									assetName = uri;
								}

								AssetManager assetManager = this.getAssets();
								AssetFileDescriptor afd = assetManager.openFd(assetName);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e)
							{
								// If the asset cannot be opened, the fetch state is cleared and an
								// empty info dialog is posted instead.
								e.printStackTrace();
								trackInfoLoader = null;
								gettingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfoDialog(item, TrackInfo.empty());
										}
									});
								}
							}
						} else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoLoader = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					} else
					{
						if (hasNewHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							TrackInfoLoader.TrackInfoResults listener = new Podcast27904.TrackInfoRetrievedListener(item);
							MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
							trackInfoLoader = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						} else
						{
							showTrackInfoDialog(item, TrackInfo.empty());
						}

					}
				} else if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
			default:
				break;
		}

	}

	/**
	 * The go-to-current-track item is visible only when the service holds this list and the list
	 * has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean isVisible = false;
		boolean hasCurrent = false;
		MenuItem item = menu.findItem(com.mivorio.dev245803.app705674.R.id.goto_current_track);
		if (item != null)
		{
			if (playlist != null && audioService != null)
			{
				isVisible = playlist.isSame(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isVisible && index != -1)
				{
					hasCurrent = true;
				}

				item.setVisible(hasCurrent);
			} else
			{
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the matching sound when the first result is granted. The pending values are
	 * cleared after every result, including a denial or an empty result array.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingItemId = -1;
	}

	/**
	 * For expandable lists, the manager's last status decides the next step: EXPANDED expands
	 * again, SAVED loads with a 24 hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Podcast27904_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 86400000L;
				this.loadPlaylist(maxAgeMillis);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	@Nullable
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror those read in onCreate, including the spelling of LastBad7Html. The dialog's
	 * scroll offset is captured only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.mTrackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", this.mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", this.mTrackInfoArtist);
		outState.putString("TrackInfoYear", this.mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", this.mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds both services and registers the four receivers. Each step is guarded, so a repeated
	 * onStart neither binds nor registers twice. onStop reverses every step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		this.startAudioService();
		if (!this.audioCacheBound && !this.audioCacheBindRequested)
		{
			this.audioCacheBindRequested = true;
			Intent cacheServiceIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(cacheServiceIntent, this.audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheReceiver = new Podcast27904.AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null)
			{
				this.registerReceiver(this.audioCacheReceiver, intentFilter);
			}
		}

		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Podcast27904.AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new Podcast27904.SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				this.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new Podcast27904.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				this.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding. It then cancels
	 * cleanup, unbinds, unregisters the receivers and drops cached views so they are looked up
	 * again on return.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (this.playlistExpandable && !Podcast27904_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}

		if (this.cacheCleanupTask != null)
		{
			this.cacheCleanupTask.cancel(true);
			this.cacheCleanupTask = null;
		}

		if (audioServiceBound)
		{
			this.unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceBindRequested = false;
		}

		// The adapter lets go of the cache before the cache service is unbound.
		PodcastListAdapter listAdapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (listAdapter != null)
		{
			listAdapter.setCache((CacheSource) null);
		}

		if (this.audioCacheBound)
		{
			this.unbindService(this.audioCacheConnection);
			this.audioCacheBound = false;
			this.audioCacheBindRequested = false;
		}

		if (this.audioCacheReceiver != null)
		{
			this.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		if (this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.progressBar = null;
		this.hideRefreshSpinner();
	}

	/**
	 * -1 is ignored, so the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int headerTextSecondaryColor)
	{
		if (color != -1)
		{
			this.toolbarColor = color;
		}

	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered for the ringtone service's result actions; both actions are recognised, and
	 * neither branch changes any state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				;
			} else if ("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR".equals(action))
			{
				;
			}

		}
	}

	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's copy, reset repeat to off,
	 * keep the play order, sync with the service and redraw; only LOADED also saves. NOT_LOADED
	 * starts an expand, and an ERROR with status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is false with no service or when
				// the service holds a different list, and true when the service holds no list or
				// the same one as the old playlist.
				boolean keepServicePlaylist = !(Podcast27904.this.audioService == null
						|| Podcast27904.this.audioService.getPlaylist() != null && !Podcast27904.this.audioService.getPlaylist().isSame(Podcast27904.this.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaybackOrder playOrder = Podcast27904.this.getPlayOrder();
				Playlist loaded = Podcast27904_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					Podcast27904.this.playlist = loaded;
					Podcast27904.this.playlist.repeatMode = repeatMode;
					Podcast27904.this.playlist.playbackOrder = playOrder;
					Podcast27904.this.syncWithServicePlaylist(Podcast27904.this.playlist);
					Podcast27904.this.refreshList();
					Podcast27904.this.savePlaylist();
					if (keepServicePlaylist)
					{
						Podcast27904.this.audioService.setPlaylist(Podcast27904.this.playlist);
						Podcast27904.this.audioService.playerType = 2;
					}

					Podcast27904.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Podcast27904.this.expandPlaylist();
			} else if ("com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean keepServicePlaylist = !(Podcast27904.this.audioService == null
						|| Podcast27904.this.audioService.getPlaylist() != null && !Podcast27904.this.audioService.getPlaylist().isSame(Podcast27904.this.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaybackOrder playOrder = Podcast27904.this.getPlayOrder();
				Playlist expanded = Podcast27904_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					Podcast27904.this.playlist = expanded;
					Podcast27904.this.playlist.repeatMode = repeatMode;
					Podcast27904.this.playlist.playbackOrder = playOrder;
					Podcast27904.this.syncWithServicePlaylist(Podcast27904.this.playlist);
					Podcast27904.this.refreshList();
					if (keepServicePlaylist)
					{
						Podcast27904.this.audioService.setPlaylist(Podcast27904.this.playlist);
						Podcast27904.this.audioService.playerType = 2;
					}

					Podcast27904.this.supportInvalidateOptionsMenu();
				}

				Podcast27904.this.hideRefreshSpinner();
			} else if (!"com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev245803.app705674.Podcast27904.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// constant of the enum.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus)
					{
						case ERROR_EXPANDING:
							Podcast27904.this.hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	/**
	 * STATUS_CHANGE redraws the rows. DOWNLOADED and ALREADY_IN_CACHE may autoplay. DELETED toasts
	 * only for uris in this list, LOADED for this activity's cache file reruns cleanup, and ERROR
	 * toasts a non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RecyclerView.Adapter adapter;
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				adapter = Podcast27904.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if (!"com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action))
				{
					String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && Podcast27904.this.playlist != null
							&& Podcast27904.this.playlist.indexOfUri(uri) != -1)
					{
						Toast.makeText(Podcast27904.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action))
				{
					String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
					if (filename != null && filename.equals("Podcast27904_cache.dat"))
					{
						Podcast27904.this.cacheCleanupTask = Podcast27904.this.new CacheCleanupTask();
						if (Podcast27904.this.cacheCleanupTask != null)
						{
							Podcast27904.this.cacheCleanupTask.execute(new Void[0]);
						}

						adapter = Podcast27904.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				} else if (!"com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						Toast.makeText(Podcast27904.this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					int index;
					if (Podcast27904.this.playlist != null)
					{
						index = Podcast27904.this.playlist.indexOfUri(uri);
					} else
					{
						index = -1;
					}

					// Playback starts only when the uri is in this list and the broadcast asks for
					// autoplay; the trailing startAudioService binds the service if it is not
					// bound yet.
					if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false))
					{
						if (Podcast27904.this.audioService != null)
						{
							Podcast27904.this.audioService.setPlaylist(Podcast27904.this.playlist);
							Podcast27904.this.audioService.playerType = 2;
							Podcast27904.this.audioService.setUseCache(true);
						}

						Intent playIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, Podcast27904.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
						Podcast27904.this.startService(playIntent);
						Podcast27904.this.startAudioService();
					}
				}
			}

		}
	}

	/**
	 * Acts only while the service plays this list, so broadcasts about other lists leave this
	 * screen untouched. State changes redraw the rows, position changes move the bar and time, and
	 * errors go to the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Podcast27904.this.isPlayingOwnPlaylist())
			{
				if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = Podcast27904.this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action))
				{
					if (Podcast27904.this.progressBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
						Podcast27904.this.progressBar.setProgress(position);
						if (Podcast27904.this.currentTimeView == null)
						{
							Podcast27904.this.currentTimeView = (TextView) Podcast27904.this.findViewById(R.id.time_current);
						}

						if (Podcast27904.this.currentTimeView != null)
						{
							Podcast27904.this.currentTimeView.setText(TimeFormatter.formatMillis(position));
						}
					}
				} else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					;
				} else if (!"com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
					if (message != null)
					{
						Podcast27904.this.setStatusText(message);
					}
				}
			}

		}
	}

	/**
	 * Runs off the main thread over the playlist, checking for cancellation on each row, and
	 * returns whether any cache entry changed. onPostExecute redraws only in that case.
	 */
	final class CacheCleanupTask extends AsyncTask<Void, Integer, Boolean>
	{
		CacheCleanupTask()
		{
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean cleanupRequired;
			if (Podcast27904.this.playlist != null && Podcast27904.this.audioCacheService != null)
			{
				// When storage is not readable, no file check is made and every downloaded entry
				// is marked not downloaded.
				boolean deleteEnabled = StorageUtils.isReadable();
				boolean autoDownloadEnabled = StorageUtils.isWritable();
				CacheItem cacheItem;
				CacheState cacheState;
				if (Podcast27904.this.audioService != null)
				{
					boolean isPlayingOwnPlaylist = Podcast27904.this.playlist.isSame(Podcast27904.this.audioService.getPlaylist());
					// When the service plays another list, rows are compared with
					// AudioItem.empty(), so no row is taken as the playing one.
					AudioItem currentPlayingItem = isPlayingOwnPlaylist ? Podcast27904.this.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = Podcast27904.this.playlist.size();
					cleanupRequired = false;

					for (int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem playlistItem = Podcast27904.this.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean isPlaylistItemPlaying = playlistItem.isSameAs(currentPlayingItem);
							if (Podcast27904.this.audioCacheService.hasItem(uri))
							{
								cacheItem = Podcast27904.this.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean isDeletable = false;
									if (deleteEnabled)
									{
										isDeletable = Podcast27904.this.cachedFileExists(uri);
									}

									if (!isDeletable)
									{
										Podcast27904.this.audioCacheService.setDownloaded(uri, false);
										cleanupRequired = true;
									}
								}

								cacheState = cacheItem.state;
								// Queued remote, non-live items start downloading only when
								// storage is writable.
								if (autoDownloadEnabled && cacheState == CacheState.QUEUED)
								{
									if (playlistItem.isRemote() && !playlistItem.trackType.isLiveStream())
									{
										Podcast27904.this.audioCacheService.download(playlistItem.uri, false, false);
									}
								} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
								{
									// Leftover playing or streaming states on rows that are not
									// actually playing are reset to STOPPED.
									if (!isPlayingOwnPlaylist || !isPlaylistItemPlaying)
									{
										Podcast27904.this.audioCacheService.setState(uri, CacheState.STOPPED);
										cleanupRequired = true;
									}
								}
							}

							// The row that is playing gets STREAMING or PLAYING from the service's
							// state, or PAUSED when the service is paused.
							if (isPlayingOwnPlaylist && isPlaylistItemPlaying)
							{
								if (Podcast27904.this.audioService.isPlaying())
								{
									if (Podcast27904.this.audioService.isStreaming())
									{
										Podcast27904.this.audioCacheService.setState(uri, CacheState.STREAMING);
										cleanupRequired = true;
									} else
									{
										Podcast27904.this.audioCacheService.setState(uri, CacheState.PLAYING);
										cleanupRequired = true;
									}
								} else if (Podcast27904.this.audioService.isPaused())
								{
									Podcast27904.this.audioCacheService.setState(uri, CacheState.PAUSED);
									cleanupRequired = true;
								}
							}
						}
					}
				} else
				{
					// Without a playback service, only the downloaded flags are checked against
					// the files on disk.
					int playlistSize = Podcast27904.this.playlist.size();
					cleanupRequired = false;

					for (int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem playlistItem = Podcast27904.this.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							if (Podcast27904.this.audioCacheService.hasItem(uri))
							{
								cacheItem = Podcast27904.this.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean isDeletable = false;
									if (deleteEnabled)
									{
										isDeletable = Podcast27904.this.cachedFileExists(uri);
									}

									if (!isDeletable)
									{
										Podcast27904.this.audioCacheService.setDownloaded(uri, false);
										cleanupRequired = true;
									}
								}
							}
						}
					}
				}
			} else
			{
				if (Podcast27904.this.playlist != null)
				{
					AudioCacheService service = Podcast27904.this.audioCacheService;
				}

				cleanupRequired = false;
			}

			return new Boolean(cleanupRequired);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Skips the redraw when the task was cancelled or nothing changed.
		 */
		@Override
		protected final void onPostExecute(Boolean cleanupRequired)
		{
			if (!isCancelled() && cleanupRequired && Podcast27904.this.recyclerView != null)
			{
				RecyclerView.Adapter adapter = Podcast27904.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Ties a loader's result to the item that was asked about; showTrackInfoDialog then moves the
	 * dialog work onto the handler.
	 */
	private class TrackInfoRetrievedListener implements TrackInfoLoader.TrackInfoResults
	{
		private AudioItem item;

		TrackInfoRetrievedListener(@NonNull AudioItem item)
		{
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo trackInfo)
		{
			Podcast27904.this.showTrackInfoDialog(this.item, trackInfo);
		}
	}
}
