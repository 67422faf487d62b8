/*
 * Shows one podcast episode from a shared playlist and controls its playback through a bound
 * AudioService, plus an AudioCacheService that holds download state, cache state and saved
 * positions. onStart binds both services and registers three broadcast receivers. onStop saves the
 * cache file, unbinds and unregisters, so the service fields are usable only between those calls,
 * once the connections have arrived. loadTrack fills the screen for trackIndex. Service callbacks,
 * receivers and a one-second progress runnable keep the seek bar, buttons, status line and menu
 * items current. User actions become service calls when bound, or start intents otherwise.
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

import com.mivorio.dev245803.app705674.CacheItem.CacheState;

import java.util.Date;

public class Podcast27909_Episode extends MivorioActivity {
	/**
	 * Receivers are created and registered in onStart and unregistered and cleared in onStop; a
	 * null field is what tells onStart to register again.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Gates the download entries in both menus: while false, the context menu adds no download
	 * items and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadsEnabled = false;

	/**
	 * Set by audioConnection once the bind completes, and cleared by onServiceDisconnected or
	 * onStop; every helper checks it for null before touching the player.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * The requested flags stop a second onStart from calling bindService while a bind is still
	 * pending; onStop resets them together with the bound flags only when the bind had completed.
	 */
	private boolean serviceBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;

    /**
     * Last toolbar swatch applied to the controls and header backgrounds; a -1 from the callback
     * leaves it unchanged.
     */
    private int swatchColor;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27909_activity_title);
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentNavigator =
			new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return Podcast27909_Episode.parentNavigator.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
        // The possible parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	private SeekBar seekBar;
	/**
	 * Looks the seek bar up once and caches it; onStop clears the field, so the next call finds
	 * the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Shared with the service during playback; audioConnection may replace it with the service's
	 * own instance when both are the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Default mode for the play button and the context Play item; onStart overwrites it from
	 * PodcastPreferences each time, so a change made on the preferences screen applies on return.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;

	private ProgressBar downloadProgress;

	/**
	 * Captured in onCreateOptionsMenu and null until the options menu exists, which is why every
	 * updater checks them for null.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private TextView statusText;
	private TextView totalTimeText;
	private TextView currentTimeText;

	/**
	 * Bound to the looper of the thread that creates the activity, so the delayed status reset
	 * posted after a delete runs on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 means no episode is shown; only loadTrack sets it, and only to an index the playlist
	 * holds. It is saved as "Track" across recreation.
	 */
	private int trackIndex = -1;

	private boolean shareEnabled = false;

	private int tintColor = 0xDFFFFFFF;

	/**
	 * A color of -1 asks for the text color ThemeUtils picks for the toolbar theme; any other
	 * value is used as given. The tint goes on the play and pause icons as an SRC_IN filter, which
	 * keeps their shape but replaces their color. It is also applied as the text color of the
	 * time, status, track and date labels. Views missing from the layout are skipped.
	 */
	private void applyTint(int color) {
		if (color == -1) {
			// Use the toolbar theme's color
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// When the toolbar theme attribute is unset (0), the previous tintColor stays in
			// effect.
			if (theme != 0) {
				tintColor = ThemeUtils.getOptimalTextColor(ThemeUtils.getColorFromTheme(this, theme));
			}
		} else {
			tintColor = color;
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast27909_activity_title);

		// Both buttons and their container are registered for a context menu, so a long press on
		// the controls opens the menu built in onCreateContextMenu.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolve the activity id
		if (analyticsId == -1) {
			analyticsId = ActivityIdResolver.getActivityId(this, "com.mivorio.dev245803.app705674.Podcast27909");
		}

		// After recreation, the shown track index comes from the saved "Track" value.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Without a prior track, TRACK_INDEX from the launching intent picks the episode;
		// loadTrack ignores an index the playlist lacks, such as the -1 default.
		if (playlist != null && trackIndex == -1) {
			// Get track index
			Intent i = getIntent();
			if (i != null) {
				int index = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27909_PlaylistManager.getPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adContainer);

		// The hardware volume keys adjust the music stream while this screen is in front, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a real
		// one.
		applyTint(-1);
	}

	// Toggles the current time on and off while paused
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// blinkOn starts false, so the first run after startBlink hides the label and the next
			// one shows it. Nothing happens until setCurrentTime has looked up the label.
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
     			blinkOn = !blinkOn;
			}
		}});

	@Override
	protected void onNewIntent(Intent intent) {
		// Reuses this instance for a new episode. The playlist is refreshed from
		// Podcast27909_PlaylistManager when it has one, and a missing TRACK_INDEX (-1) keeps the
		// current episode.
		if (intent != null) {
    		setIntent(intent);

	    	Playlist check = Podcast27909_PlaylistManager.getPlaylist();
	    	if (check != null) {
	    		playlist = check;
	    	}

	    	int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (newIndex != -1) {
				loadTrack(newIndex);
			}
		}
	}

	/**
	 * Visibility for the next blink tick: true shows the current time and false hides it.
	 */
	private boolean blinkOn = false;

	/**
	 * Activity id used to build the analytics name; -1 until onCreate resolves it.
	 */
	int analyticsId = -1;

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int opaqueColor) {
        // -1 means no swatch was extracted, and the backgrounds then keep their layout colors. The
        // tint is still applied from opaqueColor, which applyTint also treats as a theme lookup
        // when it is -1.
        if (swatchColor != -1) {
		    this.swatchColor = swatchColor;
		    LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
		    if (musicControls != null) {
			    musicControls.setBackgroundColor(this.swatchColor);
		    }
		    musicControls = (LinearLayout) findViewById(R.id.episode_header);
		    if (musicControls != null) {
			    musicControls.setBackgroundColor(this.swatchColor);
		    }
        }

    	applyTint(opaqueColor);
	}

	/**
	 * Does nothing unless the playlist holds an item at index. Otherwise trackIndex becomes index,
	 * the title, position, date, description, cache status, seek bar and menus are rebuilt for
	 * that item, and the controls are matched to the service's player state. It is called from
	 * lifecycle methods, the service connection, TRACK_CHANGED and the go-to-track menu item.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
    			trackIndex = index;

    			TextView textView;

    			String title = track.title;
    			String desc = track.description;
    			String dateText = "";
    			// A date that parses becomes a relative span at minute resolution with abbreviated
    			// units and month, such as "5 min. ago". A date that does not parse is shown as
    			// its raw string, and an empty one hides the date label.
    			if (track.date != null && track.date.length() > 0) {
    				Date dateCheck = DateParser.parse(track.date);
    				Date dateNow = new Date();
    				if (dateCheck != null) {
    					dateText = DateUtils.getRelativeTimeSpanString(dateCheck.getTime(), dateNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    				} else {
    					dateText = track.date;
    				}
        		}

    			textView = (TextView) findViewById(R.id.title_text);
        		if (textView != null) {
        			textView.setText(title);
        		}

        		textView = (TextView) findViewById(R.id.track_text);
    			// trackIndex counts from 0, so index 2 in a 10-item playlist passes 3 and 10 to
    			// the x_of_y string.
    			if (trackIndex != -1 && playlist != null) {
    				String trackDesc = getString(R.string.x_of_y,
    						trackIndex + 1,
    						playlist.size());
    				if (textView != null) {
    					textView.setText(trackDesc);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else if (textView != null) {
    				textView.setVisibility(View.GONE);
    			}

    			textView = (TextView) findViewById(R.id.date_text);
    			if (dateText != null && dateText.length() > 0) {
        			if (textView != null) {
        				textView.setText(dateText);
       					textView.setVisibility(View.VISIBLE);
        			}
    			} else if (textView != null) {
    				textView.setVisibility(View.GONE);
    			}

    			textView = (TextView) findViewById(R.id.description_text);
    			if (textView != null) {
    				// A null description shows the no_description string rather than an empty
    				// field.
    				if (desc != null) {
    					textView.setText(desc);
    				} else {
    					textView.setText(getString(R.string.no_description));
    				}
    			}

    			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    			View artistLine = findViewById(R.id.artist_line);
    			TextView artist = (TextView) findViewById(R.id.artist_text);
    			if ("".length() > 0) {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.VISIBLE);
    				}
    				if (artist != null) {
    					artist.setText("");
    					artist.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.GONE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.GONE);
    				}
    				if (artist != null) {
    					artist.setVisibility(View.GONE);
    				}
    			}

    			// Cache status and saved position are read only while the cache service is bound;
    			// when it binds later, cacheConnection repeats both for the shown track.
    			refreshCacheStatus(track.uri);

    			restoreProgress(track.uri);

    			// The duration is in seconds, while the seek bar works in milliseconds, the same
    			// unit as service positions and formatMillis. So 90 seconds gives a max of 90000.
    			// A duration of 0 or less leaves the previous max and total time.
    			if (track.duration > 0) {
    				setTotalTime(TimeFormatter.formatSeconds(track.duration));
    				if (getSeekBar() != null) {
    					seekBar.setMax(track.duration * 1000);
    				}
    			}

    			updateGoToTrackItem();
    			updateDownloadMenuItems();

    			// When bound, the buttons, blink and status follow the service's player state with
    			// the same mapping the STATE_CHANGED broadcast uses. Buffering is shown only for a
    			// remote item that is not in the cache.
    			if (audioService != null) {
     				updateControls(audioService.isPlaying());

    				AudioService.PlayerState state = audioService.getPlayerState();
    				if (state == AudioService.PlayerState.Playing) {
    					syncProgress();
    					stopBlink();
    					showCacheStatus(resolveCacheState(getCurrentUri(),CacheState.PLAYING));
    				} else if (state == AudioService.PlayerState.Paused) {
    					startBlink();
    					showCacheStatus(CacheState.PAUSED);
    				} else if (state == AudioService.PlayerState.Stopped) {
    					resetProgress();
    					stopBlink();
    					showCacheStatus(resolveCacheState(getCurrentUri(),CacheState.STOPPED));
    				} else if (state == AudioService.PlayerState.Preparing) {
    					stopBlink();
    					if (playlist != null) {
        		    		AudioItem checkTrack = playlist.getItem(trackIndex);
        		    		if (checkTrack != null && checkTrack.isRemote()) {
        		    			if (audioCacheService == null ||
        		    					!audioCacheService.isCached(checkTrack.uri)) {
        		    				setStatusMessage(getString(R.string.buffering));
        		    			}
        		    		}
    					}
    				}
    			}

    			getActivityTitleForAnalytics();
    			new StringBuilder("Podcast (").append(ActivityIdResolver.getName(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * True when the bound service holds this same playlist and its current index is the shown one.
	 * It does not check that audio is actually playing, so callers combine it with isPlaying or
	 * isPaused.
	 */
	private boolean isCurrentTrackPlaying() {
    	return audioService != null && playlist != null &&
    	playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty uri never matches, so broadcasts without a file extra are ignored.
	 */
	private boolean isCurrentFile(String uri) {
		return (uri != null && uri.length() > 0 &&
				uri.equals(getCurrentUri()));
	}

	private String getCurrentUri() {
		// With no playlist or no item at trackIndex the result is "", which isCurrentFile never
		// matches.
		AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
		return (item != null ? item.uri : "");
	}

	/**
	 * True when the service is bound and its playlist is the same as this one by Playlist.isSame,
	 * whatever track or state it is in.
	 */
	private boolean isPlayingCurrentPlaylist() {
    	return audioService != null && playlist != null &&
    			playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * The go-to-track item is shown when the service plays this playlist at a current index other
	 * than the shown track. The menu is invalidated only when visibility actually flips, so
	 * repeated state broadcasts do not rebuild it.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
	    	boolean currentVisible = goToTrackItem.isVisible();
	    	boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingCurrentPlaylist() &&
	    			(playlist == null || playlist.getCurrentIndex() != trackIndex);
	    	if (currentVisible != shouldBeVisible) {
	    		goToTrackItem.setVisible(shouldBeVisible);
	    		supportInvalidateOptionsMenu();
	    	}
		}
	}

	/**
	 * Fills the seek bar from the best source available. That is the player's live position and
	 * duration when it is prepared on this track, and otherwise the position saved in the cache.
	 * It then attaches the seek listener and sets the play/pause buttons. Nothing happens without
	 * a seek bar in the layout or a bound audio service.
	 */
	private void syncProgress() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = ((playlist != null &&
					playlist.isSame(audioService.getPlaylist())) &&
					audioService.currentTrackIndex == trackIndex);

			// Take position and duration from the player
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());

				int seekPosition = audioService.getPosition();
				// Player values are in milliseconds; a position of 0 or less shows 0:00.
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}

        		// progressRunnable posts itself again while the player plays, so this starts a
        		// refresh every second.
        		if (audioService.isPlaying()) {
        			seekBar.postDelayed(progressRunnable, 1000);
        		}
			} else {
				// Check cache for progress
				AudioItem track = (playlist != null ? playlist.getItem(trackIndex) : null);
				// Without the cache service or a track, only the bar is reset; the time label
				// keeps whatever it showed.
				if (audioCacheService != null && track != null) {
					int seekPosition = audioCacheService.getSavedPosition(track.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Listen for changes
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress,
						boolean fromUser) {
					// Only user drags act here, because this class's own setProgress calls reach
					// this callback with fromUser false. With the service bound, a drag seeks the
					// player only if it is on this track. With the cache bound, the position is
					// saved so that a later Play resumes there through SEEK_TO.
					if (fromUser) {
						if (audioService != null) {
							boolean isCurrentTrack = ((playlist != null &&
									playlist.isSame(audioService.getPlaylist())) &&
									audioService.currentTrackIndex == trackIndex);
							if (isCurrentTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (audioCacheService != null) {
								audioCacheService.setSavedPosition(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Ignore
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Ignore
				}});

			// Pause is shown only while the player is playing this very track.
			updateControls(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so each action id appears at most
	 * once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);

	    // Nothing is added unless both the cache service and the playlist are present. A remote,
	    // uncached track gets the download, cancel and stream actions; otherwise Play is offered.
	    // Pause and Stop appear only while the service is on this track.
	    if (menu != null) {
		    menu.setHeaderTitle(R.string.audio_context_menu_title);

		    if (audioCacheService != null && playlist != null) {
		    	AudioItem track = playlist.getItem(trackIndex);
		    	if (track != null && track.isRemote() &&
		    			!audioCacheService.isCached(getCurrentUri())) {
			    	if (downloadsEnabled && isDownloadable(getCurrentUri())) {
			    		// Download and play
			    		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
			    		// Download
			    		addMenuItem(menu, 12, R.string.audio_context_menu_download);
			    	}

			    	if (isDownloadPending(getCurrentUri())) {
			    		// Cancel download
			    		addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			    	}

			    	// Stream is offered only when the cache state for this uri shows no streaming,
			    	// download, finished download or active playback.
			    	boolean canStream = false;
			    	if (audioCacheService != null) {
			    		CacheState status = audioCacheService.getState(getCurrentUri());
			    		canStream = status != CacheState.STREAMING &&
			    				status != CacheState.DOWNLOADING &&
			    				status != CacheState.DOWNLOADED &&
			    				status != CacheState.PLAYING &&
			    				status != CacheState.PAUSED;
			    	}
			    	if (canStream) {
			    		// Stream
			    		addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			    	}

			    	if (isCurrentTrackPlaying() &&
			    			audioService.isPlaying()) {
			    		// Pause
			    		addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			    	}

			    	if (isCurrentTrackPlaying() &&
			    			(audioService.isPlaying() ||
			    			audioService.isPaused())) {
			    		// Stop
			    		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			    	}
		    	}
			    else if (audioService != null) {
			    	if (!isCurrentTrackPlaying() ||
			    			!audioService.isPlaying()) {
			    		// Play
			    		addMenuItem(menu, 15, R.string.audio_context_menu_play);
			    	}

			    	if (isCurrentTrackPlaying() &&
			    			audioService.isPlaying()) {
			    		addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			    	}

			    	if (isCurrentTrackPlaying() &&
			    			(audioService.isPlaying() ||
			    			audioService.isPaused())) {
			    		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			    	}
			    } else {
			    	if (!isCurrentTrackPlaying() ||
			    			!audioService.isPlaying()) {
			    		addMenuItem(menu, 15, R.string.audio_context_menu_play);
			    	}
			    }

		    	// Rewind is offered only once the bar is past 0; the seekBar field is null before
		    	// its first lookup and after onStop.
		    	if (seekBar != null && seekBar.getProgress() > 0) {
		    		// Rewind
		    		addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		    	}

			    // Delete appears for any cached file, whichever branch above ran.
			    if (audioCacheService.isCached(getCurrentUri())) {
			    	// Delete
			    	addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			    }
		    }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The ids match those added in onCreateContextMenu. Download and delete go straight to the
		// cache service when it is bound; otherwise they go out as start intents carrying the uri,
		// so they still reach the service.
		switch (item.getItemId()) {
		case 15: // Play
			playCurrentTrack(playerMode);
			getActivityTitleForAnalytics();
			return true;
		case 16: // Pause
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case 17: // Stop
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(i);
			}
			return true;
		case 11: // Download and play
			if (audioCacheService != null) {
				// The third argument separates Download and play (true) from plain Download
				// (false), in the same way as the AUTOPLAY extra of the intent form.
				audioCacheService.download(getCurrentUri(), false, true);
			} else {
				Intent i = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
				i.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
				startService(i);
			}

			getActivityTitleForAnalytics();
			return true;
		case 12: // Download
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				Intent i = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
				i.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
		case 13: // Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case 14: // Stream
			playCurrentTrack(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case 18: // Rewind
			// Acts only when the service is on this track. It seeks to 0, resets the saved
			// position so a later resume starts from the top, and moves the bar at once rather
			// than waiting for a POSITION_CHANGED broadcast.
			if (isCurrentTrackPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						audioCacheService.setSavedPosition(track.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19: // Delete
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent i = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
				startService(i);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Current bar position in milliseconds, sent as SEEK_TO when playback starts; 0 when the
	 * layout has no seek bar.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the container does what the visible
	 * button would do: pause while playing, play otherwise. Views that onCreate did not find are
	 * looked up again.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
    		// Plays with the preferred mode that onStart read from the preferences.
    		playCurrentTrack(playerMode);
    		getActivityTitleForAnalytics();
		}}
	private PlayClickListener playClickListener = new PlayClickListener();

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
    		pausePlayback();
		}}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private AudioCacheService audioCacheService;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceRef; if that yields null, the activity
			// stays unbound and nothing else happens.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService != null) {
				serviceBound = true;
				syncProgress();
				// This decides whose playlist wins. The service's instance replaces this one when
				// both are the same playlist. A different playlist that is preparing, playing or
				// paused is left alone. An idle or empty service takes this playlist, with player
				// type 2.
				if (playlist != null) {
					Playlist checkPlaylist = audioService.getPlaylist();
					if (checkPlaylist != null && checkPlaylist.size() != 0) {
						if (playlist.isSame(checkPlaylist)) {
							playlist = checkPlaylist;
						} else if (checkPlaylist.playerState == AudioService.PlayerState.Preparing ||
								checkPlaylist.playerState == AudioService.PlayerState.Playing ||
								checkPlaylist.playerState == AudioService.PlayerState.Paused) {
							// Leave the active playlist alone
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
					if (audioService != null) {
			    		// If the service is paused on the shown track, the time label starts
			    		// blinking, as a Paused STATE_CHANGED broadcast would make it do.
			    		if (playlist.getCurrentIndex() == trackIndex &&
			    				audioService.state == AudioService.PlayerState.Paused) {
			    			AudioItem track = playlist.getCurrentItem();
			    			if (track != null && track.isSameAs(audioService.getCurrentItem())) {
	    						startBlink();
			    			}
			    		}
					}
				} else {
					// An activity without its own playlist adopts the service's one when it was
					// set with player type 2 and names this activity, by full class name or by
					// activityId. It then shows the service's current track.
					Playlist check = audioService.getPlaylist();
					if (check != null && check.size() > 0 &&
							audioService.getPlayerType() == 2) {
						String className = Podcast27909_Episode.this.getClass().getName();
						if (className.equals(check.activityClassName) ||
								className.contains(check.activityId)) {
	    					playlist = check;
	    					loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The system calls this when the connection is lost unexpectedly, not on a normal
			// unbind; clearing audioService makes every helper treat the player as absent.
			serviceBound = false;
			audioService = null;
		}};

	private boolean isDownloadPending(String uri) {
		// Pending means queued or downloading; always false while the cache service is unbound.
		boolean pending = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getState(uri);
			if (status == CacheState.QUEUED ||
					status == CacheState.DOWNLOADING) {
				pending = true;
			}
		}
		return pending;
	}

	private boolean isDownloadable(String uri) {
		// Any state other than queued, downloading, downloaded or playing allows a new download,
		// for example NONE, CANCELLED or ERROR; false while the cache service is unbound.
		boolean canDownload = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getState(uri);
			if (status == CacheState.QUEUED ||
					status == CacheState.DOWNLOADING ||
					status == CacheState.DOWNLOADED ||
					status == CacheState.PLAYING) {
				canDownload = false;
			} else {
				canDownload = true;
			}
		}
		return canDownload;
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Load the cache file
			if (audioCacheService != null) {
				// The cache file is loaded before any state or position query, because those come
				// from it; onStop saves to the same file name, and the LOADED broadcast is matched
				// against it.
				audioCacheService.loadCache("Podcast27909_cache.dat");
				// Check status
    			if (playlist != null) {
    				AudioItem track = playlist.getItem(trackIndex);
    				if (track != null) {
    					refreshCacheStatus(track.uri);
    					if (audioService != null) {
    						boolean playingThis = (playlist.isSame(audioService.getPlaylist()) &&
    								audioService.currentTrackIndex == trackIndex);
    						// While the player is on this track, the live position set by
    						// syncProgress is kept; otherwise the saved one is restored.
    						if (!playingThis) {
        						restoreProgress(track.uri);
    						}
    					} else {
    						restoreProgress(track.uri);
    					}
    				}
    				updateDownloadMenuItems();
    			}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}};

	private void setCurrentTime(String time) {
		// The lazily found label is also the view the blink runnable and stopBlink act on.
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Returns the bar and the time label to zero while keeping the max and the total time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// On first start the playlist comes from Podcast27909_PlaylistManager; a track already
		// shown is reloaded, so the screen catches up with changes made while it was stopped.
		if (playlist == null) {
			playlist = Podcast27909_PlaylistManager.getPlaylist();
	    	playlist = Podcast27909_PlaylistManager.getPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
    			loadTrack(trackIndex);
			} else {
				// Get track index
				Intent i = getIntent();
				if (i != null) {
					int index = i.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Get current preference
		PlaybackMode checkMode = PodcastPreferences.getDefaultPlayMode(this);
		playerMode = checkMode;

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

	    	// The bind intent carries the START action and player type 2, the same type that
	    	// playback intents and the state receiver use.
	    	Intent i = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null,
	    			getApplicationContext(), AudioService.class);
	    	i.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
	    	bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

	    	Intent i = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null,
	    			getApplicationContext(), AudioCacheService.class);
	    	bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
		}

    	// Register receivers
    	if (audioReceiver == null) {
	    	// Receivers are registered only while started. Broadcasts sent while stopped are
	    	// missed, and the reload and sync in onStart rebuild the state instead.
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null) {
	    		registerReceiver(audioReceiver, filter);
	    	}
    	}

		if (downloadReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS");
	    	filter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloadReceiver = new FileDownloaderReceiver();
	    	if (downloadReceiver != null) {
	    		registerReceiver(downloadReceiver, filter);
	    	}
		}

		if (cacheReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
	    	filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
	    	filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
	    	filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	cacheReceiver = new AudioCacheServiceReceiver();
	    	if (cacheReceiver != null) {
	    		registerReceiver(cacheReceiver, filter);
	    	}
		}

		syncProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (audioCacheService != null) {
			// Saves cache states and positions to the file loadCache reads, directly when bound,
			// or through a SAVE_CACHE intent naming the file.
			audioCacheService.saveCache("Podcast27909_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.SAVE_CACHE",
					null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", "Podcast27909_cache.dat");
			startService(intent);
		}

    	// unbindService does not trigger onServiceDisconnected, so the service references are
    	// cleared here. The flags are reset so the next onStart binds again.
    	if (serviceBound) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBindRequested = false;
    		audioService = null;
    	}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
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

		// Cached views are dropped, so later lookups go through findViewById again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		// Stops the blink runnable before the activity is torn down.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as the track to reload.
		outState.putInt("Track", trackIndex);
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Moves the bar only while the player is on this track and playing or paused. It
			// reposts itself every 1000 ms only while playing, so the chain ends on pause or stop,
			// or once onStop clears the seekBar field.
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() ||
					audioService.isPaused())) {
				boolean isCurrentTrack = ((playlist != null &&
						playlist.isSame(audioService.getPlaylist())) &&
						audioService.currentTrackIndex == trackIndex);
				if (isCurrentTrack) {
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}};

	// Handle back button
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	private void playCurrentTrack(PlaybackMode playbackMode) {
		// Gives the playlist to the bound service and makes it active, then picks a source for
		// trackIndex. Local files and resources play at once. A remote non-stream item plays from
		// the cache if cached, streams in STREAM mode, and otherwise starts a download that plays
		// when it finishes. Each PLAY intent carries the track index, player type 2 and the bar
		// position as SEEK_TO, and the cache stores that position when bound.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 2;
    			audioService.setPlaylistActive(true);
    		}

    		AudioItem track = playlist.getItem(trackIndex);
    		if (track != null) {
    			if (track.isFile() || track.isResource()) {
	    			// Play directly
    				Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null,
	    					getApplicationContext(), AudioService.class);
	    			intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
	    			intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
	    			int seekPosition = getSeekPosition();
	    			intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
	    			if (audioCacheService != null) {
	    				audioCacheService.setSavedPosition(track.uri,
	    						seekPosition);
	    			}
	    			showCacheStatus(CacheState.PLAYING);
    				startPlayback(intent);
    			} else if (!track.isStream() && track.isRemote()) {
    				// Handle cache
    				if (audioCacheService != null) {
    					if (audioCacheService.isCached(track.uri)) {
    		    			Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null,
    		    					getApplicationContext(), AudioService.class);
    		    			intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
    		    			intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
    		    			int seekPosition = getSeekPosition();
    		    			intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
    	    				audioCacheService.setSavedPosition(track.uri,
    	    						seekPosition);
    		    			// If the service is already streaming this same file, the label says
    		    			// STREAMING instead of claiming cache playback.
    		    			if (audioService != null &&
    		    					isCurrentFile(audioService.getCurrentItem().uri) &&
    		    					audioService.isStreaming()) {
    		    				showCacheStatus(CacheState.STREAMING);
    		    			} else {
    			    			showCacheStatus(CacheState.PLAYING);
    		    			}
    		    			startPlayback(intent);
    					} else if (playbackMode == PlaybackMode.STREAM) {
        	    			// Streaming
    		    			Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null,
    		    					getApplicationContext(), AudioService.class);
    		    			intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
    		    			intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
    		    			int seekPosition = getSeekPosition();
    		    			intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
    		    			audioCacheService.setSavedPosition(track.uri,
    		    					seekPosition);
    		    			// If the service is already playing this file from the cache, the
    		    			// label says PLAYING instead of STREAMING.
    		    			if (audioService != null &&
    		    					isCurrentFile(audioService.getCurrentItem().uri) &&
    		    					audioService.isPlayingFromCache()) {
    		    				showCacheStatus(CacheState.PLAYING);
    		    			} else {
    			    			showCacheStatus(CacheState.STREAMING);
    		    			}
    	    				startPlayback(intent);
    					} else if (isDownloadable(track.uri)) {
    						// Download and play
        	    			String uri = track.uri;
        	    			// The bar position is saved first, so playback can resume there once
        	    			// the autoplay download completes. A download that fails to start, or
        	    			// missing external storage, is reported with a toast.
        	    			if (uri != null && uri.length() > 0) {
        	    				if (StorageUtils.isAvailable()) {
        	    					audioCacheService.setSavedPosition(track.uri,
        	    							getSeekPosition());
        	    					if (!audioCacheService.download(uri, false, true)) {
        	    						Toast toast = Toast.makeText(this,
        	    								R.string.error_unable_to_start_download,
        	    								Toast.LENGTH_LONG);
        	    						toast.show();
        	    					}
        	    				} else {
        	    					Toast toast = Toast.makeText(this,
        	    							R.string.error_external_storage_not_available,
        	    							Toast.LENGTH_LONG);
        	    					toast.show();
        	    				}
        	    			}
    					}
    				} else {
    					// Alert user to error
    					Toast toast = Toast.makeText(this,
    							R.string.error_unable_to_access_cache,
    							Toast.LENGTH_LONG);
    					// Remote items cannot be handled without the cache service, because every
    					// remote path above needs it.
    					toast.show();
    				}
    			}
    		}
		}
	}

	/**
	 * startService keeps the service alive beyond this activity's binding. A bind is added only if
	 * none exists, in which case onServiceConnected syncs the screen; otherwise the sync happens
	 * here.
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncProgress();
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label from
	 * CacheState.getLabel.
	 */
	private void showCacheStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (status != CacheState.STOPPED &&
					status != CacheState.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	private void pausePlayback() {
    	// Pauses only when the service is on the shown track. The cache entry is marked PAUSED
    	// before the PAUSE intent goes out, so the stored state matches the label the broadcast
    	// will produce.
    	if (audioService != null &&
    			playlist != null &&
    			(playlist.isSame(audioService.getPlaylist()) &&
    			audioService.currentTrackIndex == trackIndex)) {
    		if (audioCacheService != null) {
    			audioCacheService.setState(getCurrentUri(),
    					CacheState.PAUSED);
    		}
    		Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PAUSE",
    				null, getApplicationContext(), AudioService.class);
    		startService(intent);
    	}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputes the dynamic items every time the menu is prepared. Go-to-track needs this
		// playlist to be the service's, with a current index that is not -1 and differs from the
		// shown track.
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
    			boolean playingThis = playlist.isSame(audioService.getPlaylist());
    			int current = playlist.getCurrentIndex();
    			boolean showMenuItem = (playingThis &&
    					current != -1 &&
    					current != trackIndex);
    			goToTrackItem.setVisible(showMenuItem);
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		// Download actions need downloads enabled, the cache service bound and a remote track not
		// yet cached; in every other case all three items are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null &&
					track.isRemote() &&
					!audioCacheService.isCached(uri)) {
				if (downloadItem != null) {
					downloadItem.setVisible(isDownloadable(uri));
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(isDownloadPending(uri));
				}
				if (deleteItem != null) {
					deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
				}
			} else {
				if (downloadItem != null) {
					downloadItem.setVisible(false);
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(false);
				}
				if (deleteItem != null) {
					deleteItem.setVisible(false);
				}
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts whose uri extra equals the shown track's uri change the screen, so
			// events for other episodes are ignored; LOADED is matched on the cache file name
			// instead.
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                String refName = "Podcast27909_cache.dat";
                if (fileName != null && fileName.equals(refName)) {
            		updateDownloadMenuItems();
                }
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
	    			// A finished or already cached download hides the progress bar and refreshes
	    			// the menu. With AUTOPLAY the track then plays through a PLAY intent;
	    			// otherwise the status reads DOWNLOADED.
	    			if (downloadProgress == null) {
	    				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	    			}
	    			if (downloadProgress != null) {
	    				downloadProgress.setVisibility(View.GONE);
	    			}

					// Check status
        			updateDownloadMenuItems();

        			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
        			if (autoPlay) {
			    		Intent i = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null,
				    			getApplicationContext(), AudioService.class);

				    	showCacheStatus(CacheState.PLAYING);

				    	if (fromUri != null &&
				    			audioCacheService != null &&
				    			playlist != null) {
				    		// progress stays -1 unless the service is on this track; only a real
				    		// position is written together with the state, and otherwise just the
				    		// state changes.
				    		int progress = -1;
							if (isCurrentTrackPlaying()) {
								progress = audioService.getPosition();
							}
				    		if (progress != -1) {
					    		audioCacheService.setPositionAndState(fromUri,
					    				progress,
					    				CacheState.PLAYING);
				    		} else {
					    		audioCacheService.setState(fromUri,
					    				CacheState.PLAYING);
				    		}
				    	}

				    	i.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
				    	i.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
				    	startPlayback(i);
        			} else {
        				// Downloaded
        				showCacheStatus(CacheState.DOWNLOADED);

        				if (fromUri != null &&
				    			audioCacheService != null &&
				    			playlist != null) {
				    		int progress = -1;
							if (isCurrentTrackPlaying()) {
								progress = audioService.getPosition();
							}
				    		if (progress != -1) {
					    		audioCacheService.setPositionAndState(fromUri,
					    				progress,
					    				CacheState.DOWNLOADED);
				    		} else {
					    		audioCacheService.setState(fromUri,
					    				CacheState.DOWNLOADED);
				    		}
				    	}
        			}
				}
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					// The deleted message stays for 4500 ms. The status line then returns to the
					// player's state if it is playing or paused, or else to the cache state for
					// the uri, and the menu is refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										CacheState state = audioCacheService.getState(getCurrentUri());
										showCacheStatus(state);
									}
								} else if (audioCacheService != null) {
									CacheState state = audioCacheService.getState(getCurrentUri());
									showCacheStatus(state);
								}
								updateDownloadMenuItems();
							}}, 4500);
					}
					Toast toast = Toast.makeText(Podcast27909_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					toast.show();
				}
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
    				showCacheStatus(CacheState.CANCELLED);
	    			updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					} else {
	    				showCacheStatus(CacheState.ERROR);
					}

	    			updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the uri in FILE rather than FROM_URI. STATUS must hold a
				// CacheState constant name, since Enum.valueOf throws IllegalArgumentException for
				// any other name.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					String text = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATUS");
					if (text != null) {
						CacheState status = CacheState.valueOf(text);
						showCacheStatus(status);
		    			updateDownloadMenuItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				// Byte counts from the downloader. With a known total, the status shows progress
				// of total, and the bar, scaled by TimeFormatter.toProgressValue, stays visible
				// until progress reaches max. An unknown total (0) shows only the byte count.
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.TOTAL_BYTES", 0);
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						int progress1 = TimeFormatter.toProgressValue(progress);
						int max = TimeFormatter.toProgressValue(total);

	    				if (downloadProgress == null) {
	    					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	    				}
	    				if (downloadProgress != null) {
		    				downloadProgress.setMax(max);
		    				downloadProgress.setProgress(progress1);
	    					downloadProgress.setVisibility(progress1 < max ? View.VISIBLE : View.GONE);
	    				}
					} else {
						setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
	    			updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					// Cancel and error both hide the download bar, so it never stays stuck at a
					// partial value.
					showCacheStatus(CacheState.CANCELLED);

	    			if (downloadProgress == null) {
	    				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	    			}
	    			if (downloadProgress != null) {
	    				downloadProgress.setVisibility(View.GONE);
	    			}

	    			updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					} else {
	    				showCacheStatus(CacheState.ERROR);
					}

	    			if (downloadProgress == null) {
	    				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	    			}
	    			if (downloadProgress != null) {
	    				downloadProgress.setVisibility(View.GONE);
	    			}

	    			updateDownloadMenuItems();
				}
			}
		}}

	private void setStatusMessage(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Uses the cache's state for the uri and falls back to defaultState when that is NONE or the
	 * cache is unbound. For example, a playing track whose cache state is NONE shows PLAYING,
	 * while one marked DOWNLOADED keeps that label.
	 */
	private CacheState resolveCacheState(String fromUri, CacheState defaultState) {
		CacheState status = (audioCacheService != null ? audioCacheService.getState(fromUri) : CacheState.NONE);
		if (status == CacheState.NONE) {
			status = defaultState;
		}

		return status;
	}

	private void refreshCacheStatus(String fromUri) {
		// Does nothing until the cache service binds; cacheConnection calls it again then.
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getState(fromUri));
		}
	}

	private void restoreProgress(String fromUri) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getSavedPosition(fromUri);
			// A position of 0 or less resets the bar, so a fresh track starts from the beginning.
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatMillis(seekPosition));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	private void updateDownloadMenuItems() {
		// Applies the visibility rules in place and invalidates the menu only if some item
		// actually changed. Here cancel depends on the DOWNLOADING state alone, and QUEUED does
		// not show it.
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem track = playlist.getItem(trackIndex);
			boolean downloadable = (track != null &&
					track.isRemote() &&
					!audioCacheService.isCached(fromUri));
			if (downloadItem != null) {
				boolean oldValue = downloadItem.isVisible();
				boolean newValue = (downloadable &&
						isDownloadable(fromUri));
				if (oldValue != newValue) {
					downloadItem.setVisible(newValue);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldCancelValue = cancelDownloadItem.isVisible();
				boolean newCancelValue = (downloadable &&
						(audioCacheService != null && audioCacheService.getState(fromUri) == CacheState.DOWNLOADING));
				if (oldCancelValue != newCancelValue) {
					cancelDownloadItem.setVisible(newCancelValue);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean oldDeleteValue = deleteItem.isVisible();
				boolean newDeleteValue = (downloadable &&
						audioCacheService.isCached(getCurrentUri()));
				if (oldDeleteValue != newDeleteValue) {
					deleteItem.setVisible(newDeleteValue);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null &&
					downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null &&
					cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null &&
					deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
				AudioItem track = intent.getParcelableExtra("com.mivorio.dev245803.app705674.extra.CURRENT_ITEM");
				// A state broadcast drives the Playing, Paused, Stopped and Preparing handling
				// only if it is for player type 2, carries a current item, and that item is this
				// playlist's current item at the shown index. Any other broadcast resets the
				// controls to idle.
				if (playerType != 2 ||
						playlist == null ||
						track == null ||
						playlist.getCurrentIndex() != trackIndex ||
						!track.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					updateControls(false);
					stopBlink();
				} else {
					// state must be a PlayerState constant name, as valueOf requires.
					updateControls(AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing);
					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
						syncProgress();
						stopBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(),CacheState.PLAYING));
					} else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Paused) {
						startBlink();
						showCacheStatus(CacheState.PAUSED);
					} else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Stopped) {
						resetProgress();
						stopBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(),CacheState.STOPPED));
					} else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Preparing) {
						stopBlink();
						if (playlist != null) {
	    		    		AudioItem checkTrack = playlist.getItem(trackIndex);
	    		    		if (checkTrack != null && checkTrack.isRemote()) {
	    		    			if (audioCacheService == null ||
	    		    					!audioCacheService.isCached(checkTrack.uri)) {
	    		    				setStatusMessage(getString(R.string.buffering));
	    		    			}
	    		    		}
						}
					}
					// After a switch to Playing, the go-to-track item is checked again, because
					// the service's current index may now differ.
					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
						updateGoToTrackItem();
					}
				}
			} else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
				// Position broadcasts for the shown file move the bar and also store the position
				// in the cache, so it survives a later resume.
				if (isCurrentFile(fileName)) {
					int position = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);

	    			if (getSeekBar() != null) {
	    				seekBar.setProgress(position);
	    				setCurrentTime(TimeFormatter.formatMillis(position));
	    			}

	    			if (audioCacheService != null) {
	    				audioCacheService.setSavedPosition(fileName, position);
	    			}
				}
			} else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action)) {
    			int index = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", -1);

    			// Follows the service to its new track only when it plays this playlist, so the
    			// screen stays on the episode being heard.
    			if (index != trackIndex && isPlayingCurrentPlaylist()) {
    				loadTrack(index);
    			}
			} else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

	    // References are kept, so the update methods can toggle these items after the menu is
	    // built.
	    goToTrackItem = menu.findItem(R.id.goto_current_track);

    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);

		// With sharing off, the share entry is removed from the menu.
		if (shareEnabled) {
	    	// Share icon
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (shareItem != null) {
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareItem.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
		} else {
			// Remove item
    		menu.removeItem(R.id.share);
		}

	    boolean value = super.onCreateOptionsMenu(inflater,menu,true);

	    return value;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    case R.id.stop:
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(i);
			}
	        return true;
	    case R.id.share:
	    	String shareText = "";
	    	// Builds "title (artist, album, date) uri". For example, title T with artist A and a
	    	// date that does not parse gives "T (A) uri", while title T with album B and a
	    	// parseable date gives "T (B, formatted date) uri". With no artist, album or date,
	    	// only title and uri are used. Without a playlist, the activity title is shared.
	    	String subject = getTitle().toString();
	    	if (playlist != null) {
	    		AudioItem item1 = playlist.getItem(trackIndex);
	    		if (item1 != null) {
	    			String trackName = item1.title;
	    			String artist = item1.artist;
	    			String album = item1.album;
	    			String dateStr = item1.date;
	    			boolean hasArtist = (artist != null && artist.length() > 0);
	    			boolean hasAlbum = (album != null && album.length() > 0);
	    			boolean hasDate = (dateStr != null && dateStr.length() > 0);
	    			if (hasArtist || hasAlbum || hasDate) {
		    			trackName += " (";
	    				if (hasArtist) {
			    			trackName += artist;
	    					if (hasAlbum) {
		    	    			trackName += ", " + album;
	    					}
	    					if (hasDate) {
        	    				Date date = DateParser.parse(dateStr);
        	    				if (date != null) {
        		    				trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        	    				}
	    					}
	    				} else if (hasAlbum) {
			    			trackName += album;
	    					if (hasDate) {
        	    				Date date = DateParser.parse(dateStr);
        	    				if (date != null) {
        	    					trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        	    				}
	    					}
	    				} else if (hasDate) {
		    				Date date = DateParser.parse(dateStr);
		    				if (date != null) {
			    				trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    				}
	    				}
		    			trackName += ")";
	    			}
	    			shareText = trackName + " " + item1.uri;
	    		}
	    	} else {
	    		shareText = subject;
	    	}
	    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    	shareIntent.setType("text/plain");
	    	shareIntent.putExtra(Intent.EXTRA_TEXT,
	    			getString(R.string.listening_to, shareText));
	    	startActivity(shareIntent);
	    	return true;
	    case R.id.preferences:
			// The preferences screen sets the default play mode that onStart reads on return.
			final Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
	        return true;
	    case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				Intent i = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
				i.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
	    case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
	    case R.id.goto_current_track:
	    	if (playlist != null) {
	    		// Jumps to the playlist's current index; -1 means there is no current track and
	    		// shows a toast instead.
	    		int trackId = playlist.getCurrentIndex();
	    		if (trackId != -1) {
	    			loadTrack(trackId);
	    		} else {
					Toast toast = Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG);
					toast.show();
	    		}
	    	} else {
				Toast toast = Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
	    	}
	        return true;
	    case R.id.rewind:
			// Same rewind as the context menu: acts only when the service is on this track, and it
			// resets both the player and the saved position.
			if (isCurrentTrackPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						audioCacheService.setSavedPosition(track.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
	        return true;
	    case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent i = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentUri());
				startService(i);
			}
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	private void startBlink() {
		// Starts the repeating toggle of the current-time label used while paused.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Stop blinking and leave the current time shown
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
}
