/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * delete and share it. onStart gets the playlist from Podcast27907_PlaylistManager, binds
 * AudioService for playback and AudioCacheService for cache states and saved positions, and
 * registers three broadcast receivers. onStop saves the cache file, unbinds both services and
 * unregisters the receivers. showTrack fills the views for trackIndex, and the service connections
 * and receivers call back into showTrack, refreshPlayback, showStatus and updateDownloadMenu as
 * playback or download state changes. The shown episode counts as active only when the service
 * holds the same playlist and has the same current index. Seek bar values are milliseconds and are
 * copied into the cache service so the position can be restored later.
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

public class Podcast27907_Episode extends MivorioActivity
{
	/**
	 * Gates the download entries. While false, onPrepareOptionsMenu hides the download, cancel and
	 * delete items, and the context menu leaves out entries 11 and 12.
	 */
	private static boolean downloadsEnabled = false;

	/**
	 * These view fields are looked up lazily by their helpers, and onStop clears timeCurrent and
	 * seekBar so the lookups run again after a restart.
	 */
	private TextView timeCurrent;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeTotal;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	/**
	 * -1 means not yet resolved; onCreate resolves it once through ActivityIdResolver, and
	 * showTrack uses it to look up the podcast name.
	 */
	int podcastId = -1;
	private MenuItem gotoItem;
	/**
	 * Index into playlist of the episode on screen, with -1 meaning none. onSaveInstanceState
	 * stores it under "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private AudioService audioService;
	/**
	 * audioBound turns true only once onServiceConnected gets a non-null service, while
	 * audioBindRequested stops onStart from binding again while a bind is pending; onStop resets
	 * both.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private View buttonsView;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Swatch color from onToolbarSwatchReady, painted behind the controls and the episode header.
	 */
	private int headerColor;
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags as for the audio service, applied to the cache service binding.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShareOption = false;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Replaced in onStart by the preference value. In STREAM mode, playTrack plays an uncached
	 * remote item at once; in any other mode it queues a download instead.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * Posts the delayed status revert after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Visibility that the blinker applies to timeCurrent on its next run; each run flips it.
	 */
	private boolean statusBlinkOn;
	/**
	 * Default tint for icons and texts until applyToolbarColor works out a color.
	 */
	private int iconColor = 0xDFFFFFFF;

	/**
	 * Callers read the seekBar field right after this returns non-null, so they depend on this
	 * method having set it.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Asks the cache service for the uri's state and falls back to defaultState when that is NONE
	 * or the service is unbound. For example, if a playing item has no cache entry, PLAYING is
	 * shown, while a DOWNLOADED entry keeps its own label.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getState(uri) : CacheItem.CacheState.NONE;

		if (state == CacheItem.CacheState.NONE)
		{
			state = defaultState;
		}

		return state;
	}

	/**
	 * A value of -1 asks for the color to come from the theme: the toolbar_theme attribute is
	 * resolved to a resource, then to a color, and a readable text color for it becomes iconColor.
	 * Any other value is used directly as the tint. If the attribute resolves to 0, iconColor
	 * keeps its previous value.
	 */
	private void applyToolbarColor(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			toolbarColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (toolbarColor != 0)
			{
				toolbarColor = ThemeUtils.getColorFromTheme(this, toolbarColor);
				iconColor = ThemeUtils.getOptimalTextColor(toolbarColor);
			}
		}
		else
		{
			iconColor = toolbarColor;
		}

		// Each lookup is checked for null, so a layout that lacks one of these views is skipped
		// rather than failing.
		ImageView playImageView = (ImageView)findViewById(R.id.play);

		if (playImageView != null)
		{
			playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);

		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		textView = (TextView)findViewById(R.id.status_text);

		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		textView = (TextView)findViewById(R.id.track_text);

		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		textView = (TextView)findViewById(R.id.date_text);

		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
	}


	/**
	 * Plays the shown track in the mode taken from the preferences, not a forced streaming mode.
	 */
	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only if the shown track is the service's current one; see pausePlayback.
	 */
	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * updateButtons reuses these two single instances to switch what a tap on buttonsView does.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Brings this activity's playlist into line with the service's once binding completes, then
	 * refreshes the seek bar, menu and blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference that may yield null; in that case the activity stays
			// unbound and nothing else runs.
			audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();

			if (audioService != null)
			{
				audioBound = true;
				// Runs before the playlist is reconciled, so the seek bar reflects whatever the
				// service holds at bind time.
				refreshPlayback();

				if (playlist != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();

					// The service already has a non-empty playlist: if it is the same one, adopt
					// the service's instance so current index and state are shared; if it differs,
					// hand ours over only when the service is not preparing, playing or paused, so
					// other playback is left alone.
					if (currentPlaylist != null && currentPlaylist.size() != 0)
					{
						if (playlist.isSame(currentPlaylist))
						{
							playlist = currentPlaylist;
						}
						else if (currentPlaylist.playerState != AudioService.PlayerState.Preparing
							&& currentPlaylist.playerState != AudioService.PlayerState.Playing
							&& currentPlaylist.playerState != AudioService.PlayerState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else
					{
						// The service has no usable playlist, so this one is installed with player
						// type 2.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu so the goto item sees the new service and
					// playlist.
					supportInvalidateOptionsMenu();

					// Resumes the paused blink when the paused item in the service is the very
					// item shown here.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlayerState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();

						if (item != null)
						{
							AudioItem serviceItem = audioService.getCurrentItem();

							if (item.isSameAs(serviceItem))
							{
								startStatusBlink();
							}
						}
					}
				}
				else
				{
					// No playlist of its own yet: the service's playlist is adopted only for
					// player type 2 and only when its recorded activity class name equals this
					// class, or its activity id appears within this class name.
					Playlist currentPlaylist = audioService.getPlaylist();

					if (currentPlaylist != null && currentPlaylist.size() > 0)
					{
						int playerType = audioService.getPlayerType();

						if (playerType == 2)
						{
							String name = Podcast27907_Episode.this.getClass().getName();

							if (name.equals(currentPlaylist.activityClassName) || name.contains(currentPlaylist.activityId))
							{
								playlist = currentPlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// Only the references are cleared here; the bind flags are reset in onStop.
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Loads the episode cache file on connect, then shows the cached status, saved position and
	 * download menu for the shown item.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
			// cacheBound is set before the null check, so onStop unbinds even when the reference
			// came back null.
			cacheBound = true;

			if (audioCacheService != null)
			{
				// The load comes before the getState and getProgress calls below, so they read
				// entries from this cache file.
				audioCacheService.loadCache("Podcast27907_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null)
					{
						showCacheStatus(item.uri);

						if (audioService != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist();
							boolean samePlaylist = playlist.isSame(servicePlaylist);
							// When the service is already on this exact track, the live position
							// from refreshPlayback and seekUpdater wins, so the saved position is
							// restored only for any other case.
							boolean sameIndex = samePlaylist && audioService.currentTrackIndex == trackIndex;

							if (!sameIndex)
							{
								restoreProgress(item.uri);
							}

						}
						else
						{
							restoreProgress(item.uri);
						}
					}

					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each run flips timeCurrent between visible and invisible, so the elapsed time blinks while
	 * paused; stopStatusBlink stops it and leaves the text visible.
	 */
	private RepeatingTask statusBlinker = new RepeatingTask(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrent != null)
			{
				if (statusBlinkOn)
				{
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrent.setVisibility(View.INVISIBLE);
				}

				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * startService hands the intent's action to the service. Binding happens only when not yet
	 * bound; when already bound, onServiceConnected will not run again, so the seek bar and
	 * buttons are refreshed here directly.
	 */
	private void startPlaybackService(Intent intent)
	{
		startService(intent);

		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlayback();
		}
	}

	/**
	 * Adds an item only if its id is not in the menu yet, so calling this twice for one id adds it
	 * once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, 0, titleId);
		}
	}

	/**
	 * STOPPED and READY show an empty status line; every other state shows its own label.
	 */
	private void showStatus(CacheItem.CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Does nothing unless there is a playlist and trackIndex is a valid index in it. The playlist
	 * is handed to the service first, so the TRACK_INDEX extra points into this playlist.
	 */
	private void playTrack(PlaybackMode playbackMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				// Local and file items play directly from the seek bar position.
				if (item.isLocal() || item.isFile())
				{
					Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
					// Seek bar values are milliseconds, so playback starts where the bar points,
					// e.g. 65000 resumes at 1:05.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
					// The position is saved only when audioCacheService is bound.
					if (audioCacheService != null)
					{
						audioCacheService.setSavedPosition(item.uri, seekPosition);
					}

					showStatus(CacheItem.CacheState.PLAYING);

					startPlaybackService(intent);
				}
				else if (item.isStream())
				{
					// Do nothing
				}
				else
				{
					// Remote items: cached ones play, uncached ones stream or download depending
					// on playbackMode, and with no cache service bound only an error toast is
					// shown.
					if (item.isRemote())
					{
						if (audioCacheService != null)
						{
							if (audioCacheService.isCached(item.uri))
							{
								Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
								audioCacheService.setSavedPosition(item.uri, seekPosition);

								// For a cached item, STREAMING is shown only while the service is
								// still streaming this same uri; otherwise PLAYING.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming())
								{
									showStatus(CacheItem.CacheState.STREAMING);
								}
								else
								{
									showStatus(CacheItem.CacheState.PLAYING);
								}

								startPlaybackService(intent);
							}
							else
							{
								if (playbackMode == PlaybackMode.STREAM)
								{
									Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekPosition();
									intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
									audioCacheService.setSavedPosition(item.uri, seekPosition);

									// Mirror case for an uncached item: PLAYING is shown only when
									// the service already plays this uri from cache, otherwise
									// STREAMING.
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingFromCache())
									{
										showStatus(CacheItem.CacheState.PLAYING);
									}
									else
									{
										showStatus(CacheItem.CacheState.STREAMING);
									}

									startPlaybackService(intent);
								}
								else
								{
									// In non-stream mode the item is downloaded first;
									// canStartDownload skips items already queued, downloading,
									// downloaded or playing.
									if (canStartDownload(item.uri))
									{
										String uri = item.uri;

										if (uri != null && uri.length() > 0)
										{
											if (StorageUtils.isAvailable())
											{
												// The seek position is saved before the download
												// starts, so playback can resume there later. The
												// arguments match the download-and-play context
												// entry.
												audioCacheService.setSavedPosition(item.uri, getSeekPosition());

												if (!audioCacheService.download(uri, false, true))
												{
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											}
											else
											{
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play or pause is visible; buttonsView's click goes to pause while playing and
	 * to play otherwise.
	 */
	private void updateButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound; otherwise true unless the uri is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING. For example, CANCELLED or ERROR allow a new download.
	 */
	private boolean canStartDownload(String uri)
	{
		boolean canStart = false;

		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getState(uri);

			if (state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING)
			{
				canStart = true;
			}
		}

		return canStart;
	}

	/**
	 * Shows the playlist item at index and syncs status, seek bar, menus and buttons with the
	 * services. If the playlist has no item there, nothing changes, trackIndex included.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				trackIndex = index;

				String titleText = item.title;
				String descriptionText = item.description;

				String dateText = "";

				// A date that parses is shown relative to now at minute resolution with
				// abbreviated month; a date that does not parse is shown as its raw text.
				if (item.date != null && item.date.length() > 0)
				{
					Date siteDate = DateParser.parse(item.date);
					Date appdate = new Date();

					if (siteDate != null)
					{
						dateText = DateUtils.getRelativeTimeSpanString(siteDate.getTime(),
							appdate.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE
						).toString();
					}
					else
					{
						dateText = item.date;
					}
				}

				TextView textView = (TextView)findViewById(R.id.title_text);

				if (textView != null)
				{
					textView.setText(titleText);
				}

				textView = (TextView)findViewById(R.id.track_text);

				// Shows a 1-based position, e.g. trackIndex 0 in a 12-item playlist passes 1 and
				// 12 to the x_of_y string.
				if (trackIndex != -1 && playlist != null)
				{
					String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if (textView != null)
					{
						textView.setText(trackNumberText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView)findViewById(R.id.date_text);

				if (dateText != null && dateText.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView)findViewById(R.id.description_text);

				if (textView != null)
				{
					// A null description falls back to the no_description string.
					if (descriptionText != null)
					{
						textView.setText(descriptionText);
					}
					else
					{
						textView.setText(getString(R.string.no_description));
					}
				}

				// artistText starts empty and is not assigned before the check, so the artist
				// heading, line and text go GONE.
				String artistText = "";

				TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);

				if (artistText.length() > 0)
				{
					if (artistHeadingTextView != null)
					{
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null)
					{
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingTextView != null)
					{
						artistHeadingTextView.setVisibility(View.GONE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				// The cache status and saved position are applied first; the service block below
				// may overwrite them with live values.
				showCacheStatus(item.uri);

				restoreProgress(item.uri);

				// Item duration is in seconds and the bar in milliseconds, e.g. 90 gives a max of
				// 90000 and a total formatted by formatSeconds. With 0 or less, the previous max
				// and total time stay.
				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoItem();
				updateDownloadMenu();

				// Repeats the STATE_CHANGED handling from AudioServiceReceiver, so the screen is
				// right as soon as a track is shown, without waiting for a broadcast.
				if (audioService != null)
				{
					updateButtons(audioService.isPlaying());
					AudioService.PlayerState state = audioService.getPlayerState();

					if (state == AudioService.PlayerState.Playing)
					{
						refreshPlayback();
						stopStatusBlink();
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlayerState.Paused)
					{
						startStatusBlink();
						showStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlayerState.Stopped)
					{
						resetProgress();
						stopStatusBlink();
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlayerState.Preparing)
					{
						stopStatusBlink();

						if (playlist != null)
						{
							item = playlist.getItem(trackIndex);

							if (item != null)
							{
								// "Buffering" is shown only for remote items that are not cached,
								// since cached ones need no network.
								if (item.isRemote())
								{
									if (audioCacheService == null || !audioCacheService.isCached(item.uri))
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				String podcastTitle;
				podcastTitle = "Podcast (" + ActivityIdResolver.getName(this, podcastId) + ")";
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * True for QUEUED or DOWNLOADING; false whenever the cache service is unbound.
	 */
	private boolean isQueued(String uri)
	{
		boolean found = false;

		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getState(uri);

			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				found = true;
			}
		}

		return found;
	}

	/**
	 * Stricter than isPlaylistActive: the service's current index must also be the shown track.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService != null && playlist != null
			&& playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Null or empty never matches, and neither does anything when no item is shown, because
	 * getCurrentUri then returns an empty string.
	 */
	private boolean isCurrentFile(String uri)
	{
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
	 * the PAUSE action goes out; the buttons and status then update from the STATE_CHANGED
	 * broadcast.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean isCurrent = playlist.isSame(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;

			if (isCurrent)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}

				Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts at the beginning.
	 */
	private int getSeekPosition()
	{
		int progress = 0;

		if (getSeekBar() != null)
		{
			progress = seekBar.getProgress();
		}

		return progress;
	}

	private void showCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			showStatus(audioCacheService.getState(uri));
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex, which the uri
	 * comparisons elsewhere treat as no match.
	 */
	private String getCurrentUri()
	{
		return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "";

	}

	/**
	 * Only positive saved positions are applied; with 0 the bar and time text are left as they
	 * were.
	 */
	private void restoreProgress(String uri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(uri);

			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * The goto item should show when the service holds this playlist and its current index differs
	 * from the shown track. The menu is invalidated only when visibility really changes, to avoid
	 * needless rebuilds.
	 */
	private void updateGotoItem()
	{
		if (gotoItem != null)
		{
			boolean visible = gotoItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive()
				&& (playlist == null || playlist.getCurrentIndex() != trackIndex);

			if (visible != shouldBeVisible)
			{
				gotoItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (timeTotal == null)
		{
			timeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotal != null)
		{
			timeTotal.setText(time);
		}
	}

	/**
	 * Works out download, cancel and delete visibility for the shown item and invalidates the menu
	 * once, only if one of them changed; onPrepareOptionsMenu then applies the downloadsEnabled
	 * gate again.
	 */
	private void updateDownloadMenu()
	{
		boolean requireInvalidate = false;

		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();

			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				// Only remote items not yet cached count as downloadable.
				isDownloadable = item.isRemote() && !audioCacheService.isCached(uri);
			}

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = isDownloadable && canStartDownload(uri);

				if (visible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					requireInvalidate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel shows only while the state is DOWNLOADING, not while merely QUEUED.
				boolean shouldBeVisible = isDownloadable && audioCacheService != null
					&& audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;

				if (visible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					requireInvalidate = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = isDownloadable && audioCacheService.isCached(getCurrentUri());

				if (visible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					requireInvalidate = true;
				}
			}
		}
		else
		{
			// With no cache service or no playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				requireInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				requireInvalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				requireInvalidate = true;
			}
		}

		if (requireInvalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String time)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrent != null)
		{
			timeCurrent.setText(time);
		}
	}

	/**
	 * Puts the bar at 0 and the time text at "0:00", used when the service stops.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears the field. With a prepared
	 * service on this exact track, position and duration come from the service; otherwise from the
	 * saved cache position.
	 */
	private void refreshPlayback()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean updateService = false;

			if (playlist != null)
			{
				Playlist service_playlist = audioService.getPlaylist();
				updateService = playlist.isSame(service_playlist)
					&& audioService.currentTrackIndex == trackIndex;
			}

			if (audioService.isPrepared() && (updateService))
			{
				// The service duration in milliseconds replaces the max set from the item's
				// duration in seconds.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();

				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				if (duration > 0)
				{
					setTotalTime(TimeFormatter.formatMillis(duration));
				}
				else
				{
					setTotalTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// Starts the once-a-second polling; seekUpdater reposts itself for as long as
					// playback goes on.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

				if (audioCacheService != null && item != null)
				{
					int position = audioCacheService.getProgress(item.uri);

					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Without the cache service or an item, only the bar is reset and the time
					// text keeps its value.
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the old one on every call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// fromUser screens out this class's own setProgress calls, so only drags seek
					// the service. The drag is sent to the service only when it is on this track,
					// but the position is saved for the shown uri either way.
					if (fromUser && audioService != null)
					{
						boolean updateService = false;

						if (playlist != null)
						{
							Playlist service_playlist = audioService.getPlaylist();
							updateService = playlist.isSame(service_playlist)
								&& audioService.currentTrackIndex == trackIndex;
						}

						if (updateService)
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (audioCacheService != null)
						{
							audioCacheService.setSavedPosition(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Pause shows only when the service plays this exact track, not some other one.
			updateButtons(audioService.isPlaying() && updateService);
		}
	}

	private void startStatusBlink()
	{
		if (statusBlinker != null)
		{
			statusBlinker.start();
		}
	}

	/**
	 * Makes timeCurrent visible again, so it does not stay hidden if the blink stopped mid-cycle;
	 * nothing happens while timeCurrent is null.
	 */
	private void stopStatusBlink()
	{
		if (statusBlinker != null && timeCurrent != null)
		{
			statusBlinker.stop();
			timeCurrent.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * Handles playback broadcasts from AudioService and maps them onto buttons, status text, seek
	 * bar and goto item.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app705674.extra.CURRENT_ITEM");

				// React only when the broadcast is for player type 2, its item matches the
				// playlist's current item, and that item is the shown track; for anything else the
				// screen goes back to idle.
				if (playerType == 2 && playlist != null
					&& item != null && playlist.getCurrentIndex() == trackIndex
					&& item.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra must be the exact name of a PlayerState constant, because
					// valueOf rejects anything else.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(statusText);
					updateButtons(state == AudioService.PlayerState.Playing);

					if (state == AudioService.PlayerState.Playing)
					{
						refreshPlayback();
						stopStatusBlink();
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlayerState.Paused)
					{
						startStatusBlink();
						showStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlayerState.Stopped)
					{
						resetProgress();
						stopStatusBlink();
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlayerState.Preparing)
					{
						stopStatusBlink();

						if (playlist != null)
						{
							item = playlist.getItem(trackIndex);

							if (item != null)
							{
								if (item.isRemote())
								{
									if (audioCacheService == null || !audioCacheService.isCached(item.uri))
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// On Playing, the playlist's current index may have moved, so the goto item is
					// checked again.
					if (AudioService.PlayerState.valueOf(statusText) == AudioService.PlayerState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					resetProgress();
					updateButtons(false);
					stopStatusBlink();
				}
			}
			else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only positions for the shown file are applied. Each one is saved too, so the
				// episode can resume there after the activity restarts.
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");

				if (isCurrentFile(fileUri))
				{
					int position = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setSavedPosition(fileUri, position);
					}
				}
			}
			else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to a new track only when this playlist is the one it plays;
				// showTrack ignores an index with no item, such as the -1 default.
				int index = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", -1);

				if (index != Podcast27907_Episode.this.trackIndex && isPlaylistActive())
				{
					showTrack(index);
				}
			}
			else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action))
			{
				// The error status shows only while the audio service is bound.
				if (audioService != null)
				{
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress, cancel and error for the shown uri from FileDownloader broadcasts;
	 * broadcasts for other uris are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0
					&& fileUri.equals(Podcast27907_Episode.this.getCurrentUri()))
				{
					long progress = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.TOTAL_BYTES", 0);

					// With a known total, the status reads as progress of total and the bar shows;
					// with an unknown total only the byte count is shown.
					if (totalBytes > 0)
					{
						String statusText = TimeFormatter.formatByteProgress(context, progress,
							totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(statusText);

						// ProgressBar takes int values while the byte counts are long, so both go
						// through TimeFormatter.toProgressValue first.
						int kbProgress = TimeFormatter.toProgressValue(progress);
						int kbTotalBytes = TimeFormatter.toProgressValue(totalBytes);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null)
						{
							downloadProgress.setMax(kbTotalBytes);
							downloadProgress.setProgress(kbProgress);
							// The bar hides once progress reaches the total, e.g. when both values
							// are equal.
							downloadProgress.setVisibility(kbProgress < kbTotalBytes ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String statusText = TimeFormatter.formatByteCount(context, progress,
							context.getString(R.string.downloading_x_bytesize));
						setStatusText(statusText);
					}

					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0
					&& fileUri.equals(Podcast27907_Episode.this.getCurrentUri()))
				{
					showStatus(CacheItem.CacheState.CANCELLED);

					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0
					&& fileUri.equals(Podcast27907_Episode.this.getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");

					// A message from the broadcast is shown in the error_message string; with
					// none, the generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showStatus(CacheItem.CacheState.ERROR);
					}

					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenu();
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts for the shown uri: download state, arrival, deletion,
	 * cancel, error and plain status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");

				// Only this activity's cache file name counts; other file names are ignored.
				if (filename != null && filename.equals("Podcast27907_cache.dat"))
				{
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");

				if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
				{
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished or already cached download hides the progress bar and updates the
				// menus, then either starts playback (AUTOPLAY) or just shows DOWNLOADED.
				String from = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");

				if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
				{
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenu();

					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);

					if (autoPlay)
					{
						Intent serviceIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						showStatus(CacheItem.CacheState.PLAYING);

						if (from != null && audioCacheService != null && playlist != null)
						{
							// If the service is already on this track, its live position is saved
							// along with the new state; otherwise only the state changes and any
							// saved position stays.
							int position = -1;

							if (isCurrentTrackActive())
							{
								position = audioService.getPosition();
							}

							if (position != -1)
							{
								audioCacheService.setPositionAndState(from, position, CacheItem.CacheState.PLAYING);
							}
							else
							{
								audioCacheService.setState(from, CacheItem.CacheState.PLAYING);
							}
						}

						// trackIndex is the item whose uri matched from, so the service plays the
						// freshly cached episode; no SEEK_TO extra is added.
						serviceIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);

						startPlaybackService(serviceIntent);
					}
					else
					{
						showStatus(CacheItem.CacheState.DOWNLOADED);

						if (from != null && audioCacheService != null && playlist != null)
						{
							int position = -1;

							if (isCurrentTrackActive())
							{
								position = audioService.getPosition();
							}

							if (position != -1)
							{
								audioCacheService.setPositionAndState(from, position, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setState(from, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");

				if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
				{
					// Show "Deleted" status
					setStatusText(context.getString(R.string.status_deleted));

					// After a short delay revert to the playback or cache status
					if (handler != null)
					{
						// After 4500 ms the status goes back to playing, paused, or the cache
						// state, and the menus are refreshed because delete and download
						// visibility will have changed.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showStatus(CacheItem.CacheState.PAUSED);
									}
									else
									{
										if (audioCacheService != null)
										{
											showStatus(audioCacheService.getState(getCurrentUri()));
										}
									}
								}
								else
								{
									if (audioCacheService != null)
									{
										showStatus(audioCacheService.getState(getCurrentUri()));
									}
								}

								updateDownloadMenu();
							}
						}, 4500);
					}

					// Post Toast
					Toast.makeText(Podcast27907_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");

				if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
				{
					showStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");

				if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showStatus(CacheItem.CacheState.ERROR);
					}

					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");

				if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
				{
					String statusText = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATUS");

					if (statusText != null)
					{
						// The STATUS extra must be the exact name of a CacheState constant; a null
						// extra is skipped.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusText);
						showStatus(state);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Polls the service position once a second on the seek bar's queue. It updates only when the
	 * service is on this track, reposts only while playing, and stops when paused or stopped until
	 * refreshPlayback starts it again.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null
				&& (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean updateService = false;

				if (playlist != null)
				{
					Playlist service_playlist = audioService.getPlaylist();
					updateService = playlist.isSame(service_playlist)
						&& audioService.currentTrackIndex == trackIndex;
				}

				if (updateService)
				{
					int position = audioService.getPosition();

					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Returns the activity title string, used as the analytics title.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast27907_activity_title);
	}

	/**
	 * Stores the menu items used by updateGotoItem and updateDownloadMenu; with showShareOption
	 * false the share item is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption)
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Works visibility out again each time the menu is prepared, e.g. after
	 * supportInvalidateOptionsMenu. Goto shows when the service holds this playlist and its
	 * current index is set and differs from the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoItem != null)
		{
			boolean visible = false;

			if (playlist != null && audioService != null)
			{
				boolean isActive = playlist.isSame(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				visible = isActive && currentIndex != -1 && currentIndex != trackIndex;
			}

			gotoItem.setVisible(visible);
		}

		// Download items can show only with downloadsEnabled, a bound cache service and a
		// playlist; otherwise they are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				isDownloadable = item.isRemote() && !audioCacheService.isCached(uri);
			}

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canStartDownload(uri));
			}

			if (cancelDownloadItem != null)
			{
				// Unlike updateDownloadMenu, cancel shows for QUEUED as well as DOWNLOADING.
				cancelDownloadItem.setVisible(isDownloadable && isQueued(uri));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(isDownloadable && audioCacheService.isCached(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Jumps to the playlist's current track, or explains with a toast why it cannot.
			case R.id.goto_current_track:

				handled = true;

				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();

					if (currentIndex != -1)
					{
						showTrack(currentIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;

			case R.id.preferences:

				startActivity(new Intent(this, PodcastPreferences.class));

				handled = true;

				break;

			case R.id.rewind:

				// Rewind applies to the shown episode when it is the one playing: the service, its
				// saved position and the seek bar go back to 0.
				if (isCurrentTrackActive())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getItem(trackIndex);

						if (currentItem != null)
						{
							audioCacheService.setSavedPosition(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				handled = true;

				break;

			// STOP is sent only when the service plays this playlist, so this screen does not stop
			// another playlist.
			case R.id.stop:

				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				handled = true;

				break;

			// When the cache service is unbound the request goes out as a DOWNLOAD intent, with
			// AUTOPLAY false, so it is not lost.
			case R.id.download:

				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
					startService(intent);
				}

				handled = true;

				break;

			case R.id.cancel_download:

				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}

				handled = true;

				break;

			// Deletes through the bound service, or through a DELETE intent when unbound; the
			// DELETED broadcast then updates the screen.
			case R.id.delete:

				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

				handled = true;

				break;

			// Builds the share text as the title, an optional parenthesised artist, album and
			// date, a space and the item uri. For example, title "Ep 5" with artist "A" and album
			// "B" and no date gives "Ep 5 (A, B)" followed by the uri. With no playlist, the
			// activity title is shared instead.
			case R.id.share:

				String shareText = "";
				String activityTitle = getTitle().toString();

				if (playlist != null)
				{
					AudioItem episodeItem = playlist.getItem(trackIndex);

					if (episodeItem != null)
					{
						String title = episodeItem.title;
						String artist = episodeItem.artist;
						String album = episodeItem.album;
						String date = episodeItem.date;
						String uri = episodeItem.uri;
						boolean hasArtistText = artist != null && artist.length() > 0;
						boolean hasAlbumText = album != null && album.length() > 0;
						boolean hasDateText = date != null && date.length() > 0;

						if (hasArtistText || hasAlbumText || hasDateText)
						{
							title += " (";

							if (hasArtistText)
							{
								title += artist;

								if (hasAlbumText)
								{
									title += ", " + album;
								}

								if (hasDateText)
								{
									Date creationDate = DateParser.parse(date);

									if (creationDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this,
											creationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbumText)
							{
								title += album;

								if (hasDateText)
								{
									Date creationDate = DateParser.parse(date);

									if (creationDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this,
											creationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}

							if (hasDateText)
							{
								Date creationDate = DateParser.parse(date);

								if (creationDate != null)
								{
									title += DateUtils.formatDateTime(this, creationDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title += ")";
						}

						shareText = title + " ";
						shareText += uri;
					}
				}
				else
				{
					shareText = activityTitle;
				}

				// ACTION_SEND sends text to other apps
				Intent intent2 = new Intent(Intent.ACTION_SEND);

				// We notify it is text/plain
				intent2.setType("text/plain");

				// Then put the data itself
				intent2.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

				startActivity(intent2);

				handled = true;

				break;

			default:

				handled = super.onOptionsItemSelected(item);

				break;
		}

		return handled;
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views; ids 11 to 19 map to the
	 * cases in onContextItemSelected, and addMenuItem prevents duplicates.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(menu, view, contextMenuInfo);

		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null && playlist != null)
			{
				boolean isDownloadable = false;
				AudioItem item = playlist.getItem(trackIndex);

				if (item != null)
				{
					isDownloadable = item.isRemote() && !audioCacheService.isCached(getCurrentUri());
				}

				// Remote uncached items get download, cancel, stream, pause and stop entries;
				// other items get play, pause and stop.
				if (isDownloadable)
				{
					if (downloadsEnabled && canStartDownload(getCurrentUri()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueued(getCurrentUri()))
					{
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;

					if (audioCacheService != null)
					{
						CacheItem.CacheState state = audioCacheService.getState(getCurrentUri());

						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = state != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING
							&& state != CacheItem.CacheState.PAUSED;
					}

					if (canStream)
					{
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null)
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered only once the bar has moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (audioCacheService.isCached(getCurrentUri()))
				{
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Carries out the long-press choices; any id not listed goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case 15:
				playTrack(playbackMode);
				getActivityTitleForAnalytics();
				break;

			case 11:

				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false, true);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true); // Set autoplay to true for this option
					startService(intent);
				}

				getActivityTitleForAnalytics();

				break;

			case 12:

				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false); // Set autoplay to false for this option
					startService(intent);
				}

				break;

			case 13:

				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}

				break;

			// Id 14 forces streaming whatever the preferred play mode.
			case 14:
				playTrack(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				break;

			case 16:
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				break;

			case 17:
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;

			// Same rewind as the options menu: service, saved position and bar all go back to 0,
			// but only for the active track.
			case 18:
				if (isCurrentTrackActive())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getItem(trackIndex);

						if (currentItem != null)
						{
							audioCacheService.setSavedPosition(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case 19:

				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

				break;

			default:

				handled = super.onContextItemSelected(item);
		}

		return handled;
	}



	/**
	 * Stops the blinker so it no longer changes timeCurrent after the activity is gone.
	 */
	@Override
	protected void onDestroy()
	{
		statusBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Keeps the shown track across recreation; onCreate reads it back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		savedState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Wires the play, pause and buttons views to their listeners and context menus, resolves
	 * podcastId and restores trackIndex; binding services and loading the playlist happen in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		setToolbarTitle(R.string.Podcast27907_activity_title);


		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1)
		{
			podcastId = ActivityIdResolver.getActivityId(this, "com.mivorio.dev245803.app705674.Podcast27907");
		}

		if (savedState != null)
		{
			// getInt gives 0 when the key is absent.
			trackIndex = savedState.getInt("Track");

			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();

			if (intent != null)
			{
				// The launching intent carries the track to show under TRACK_INDEX, with -1 when
				// missing.
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27907_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}



		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);


		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(-1);
	}

	/**
	 * A swatch of -1 means none, so the backgrounds stay as they are; the toolbar color goes on to
	 * applyToolbarColor, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		if (swatchColor != -1)
		{
			headerColor = swatchColor;

			LinearLayout bgLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (bgLayout != null)
			{
				bgLayout.setBackgroundColor(headerColor);
			}

			bgLayout = (LinearLayout)findViewById(R.id.episode_header);

			if (bgLayout != null)
			{
				bgLayout.setBackgroundColor(headerColor);
			}
		}

		applyToolbarColor(toolbarColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return classNamesArray;
	}

	/**
	 * finish is called before the default back handling, so the activity closes at once.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Stores the new intent so later getIntent calls see it, takes the latest shared playlist if
	 * there is one, and shows the requested track when the index is not -1.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist currentPlaylist = Podcast27907_PlaylistManager.getCurrentPlaylist();

			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);

			if (index != -1)
			{
				showTrack(index);
			}
		}
	}

	/**
	 * Loads the playlist and shows a track, reads the play mode preference, starts both bindings,
	 * registers the receivers and refreshes the seek bar. After onStop audioService is null, so
	 * refreshPlayback does nothing here until onServiceConnected calls it again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast27907_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast27907_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A saved or earlier trackIndex takes priority over the index in the intent.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();

				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);

					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The flags keep a second bind from starting while one is pending or already bound.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			// The START action carries player type 2; BIND_AUTO_CREATE creates the service if it
			// is not running.
			Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has cleared it, which keeps
		// registrations one per start.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
			{
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null)
			{
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		refreshPlayback();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the cache file directly, or through a SAVE_CACHE intent when unbound, then unbinds,
	 * resets the flags so the next onStart binds again, and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (audioCacheService != null)
		{
			audioCacheService.saveCache("Podcast27907_cache.dat");
		}
		else
		{
			Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", "Podcast27907_cache.dat");
			startService(intent);
		}

		if (audioBound)
		{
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

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The view references are dropped so the lazy lookups and refreshPlayback find the views
		// again after restart.
		timeCurrent = null;
		seekBar = null;
	}
}
