/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services: an audio playback service and an audio cache service. The Playlist is either built at
 * once from resource arrays or, when expandable, obtained from the playlist manager service
 * through LOAD, EXPAND and SAVE intents whose results come back as broadcasts. The playlist,
 * audioService and cacheService fields are shared by the service connections, the broadcast
 * receivers, the context menu handlers and a background cache cleanup task. Services are bound and
 * receivers registered in onStart and all are released in onStop. Track details are fetched behind
 * progress dialog 3 and then shown in dialog 2.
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

/**
 * Serves as the click listener for the transport buttons and as the adapter's selection and
 * context-menu listener, so updateAdapter passes this activity to the adapter in all three roles.
 */
public class Podcast27903 extends MivorioActivity
        implements View.OnClickListener, PodcastListAdapter.EpisodeSelectionListener, PodcastListAdapter.EpisodeContextMenuListener {
	/**
	 * Last message passed to setStatusText, kept so it can be saved under "StatusText" and shown
	 * again after recreation.
	 */
	private String statusText;
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityIdResolver.getId, and the share
	 * paths pass it to ActivityIdResolver.getName for their fallback text.
	 */
	int defaultColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * blinkVisible is flipped by blinkTask; refreshPending asks for track 0 to be played once;
	 * progressPending records a refresh animation asked for before the refresh menu item existed;
	 * needRefreshAction keeps the refresh item in the menu; playlistExpandable marks a playlist
	 * built by the playlist manager.
	 */
	private boolean blinkVisible, refreshPending, progressPending,
						retainingConfig, needRefreshAction, playlistExpandable;
	/**
	 * True while dialog 2 is up; cleared by that dialog's button and cancel listeners, and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	private    	Playlist		playlist;
	private     	int             sentinelA = 0xdfffffff;
	/**
	 * -1 means nothing is pending; the type values 1, 2 and 3 stand for ringtone, notification and
	 * alarm and also serve as the permission request code.
	 */
	private    	int             sentinelB = 0xdfffffff, pendingPermissionType = -1, pendingTrackIndex = -1;
	private	    TextView        titleView, timeCurrentView;
	private    	SeekBar         seekBar;

    /**
     * Scroll offset of the track info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Text for dialog 2, filled by setTrackInfo; setTrackInfo sets artist, album and year to empty
     * strings, which onPrepareDialog treats as absent and hides.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    private View infoView;
    /**
     * Loader fetching details for dialog 3; cancelled by that dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoLoader infoTask;
    /**
     * Item whose details dialog 3 is loading; saved as a Parcelable under "GettingTrackInfo" so a
     * recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Compared by isDifferentFromLastBad; a live stream whose uri equals it gets empty info
     * instead of a metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * Null until onCreateOptionsMenu runs or when the refresh item was removed; the animation
     * helpers check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by setRepeatMode, so a new repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * toolbarSwatch is set by onToolbarSwatchReady and displayRotation by onCreate; -1 means not
     * yet known.
     */
    private int toolbarSwatch, displayRotation = -1;

	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlaybackMode			playerType = PlaybackMode.STREAM;
	private AudioService         audioService;
    /**
     * A bound flag turns true once the connection is made, and a binding flag is true from
     * bindService until unbinding; together they stop a second bindService while one is pending.
     */
    private boolean              audioServiceBound = false, audioServiceBinding = false, pendingRingtonePermission = false,
                                 pendingNotificationPermission = false, pendingAlarmPermission = false,
                                 shareEnabled = false, showShareAction = false,
								 cacheBound, cacheBinding;
    private CacheSource         cacheListener;
    private AudioCacheService    cacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver  ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheCleanupTask     cacheTask;
    /**
     * Static and false here; gates the two download entries in onEpisodeContextMenu.
     */
    private static boolean downloadEnabled = false;
    /**
     * Used only by isParentReachable.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * Created on the thread that builds the activity, so runnables posted from loader callbacks
     * run on the UI thread where dialogs can be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Links the playback service to this screen's playlist once binding completes, without taking
     * over a service that is playing some other list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's serviceRef; a null result skips the
            // playlist work below but the bound flag is still set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // Work happens only when a playlist exists; a playlist built later is pushed to the
            // service by updateAdapter, the playlist receivers or playTrack.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays the same list, its instance replaces ours so
                    // activity and service share one object and see the same current index and
                    // player state.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // Runs the cache cleanup now that the player state can be compared with cached
                // items.
                startCacheCleanup();
                // A play asked for before the service was bound is started here, then cleared so
                // it runs once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, since the go-to-current-track item depends on
            // the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Attaches the cache service: loads this screen's cache file, enables cached playback if the
     * service plays our list, and gives the adapter the cache for download status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Loading finishes with a LOADED broadcast carrying this file name, which
            // AudioCacheServiceReceiver answers with another cleanup and redraw.
            cacheService.loadCache("Podcast27903_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheCleanup();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Detaches the cache from the adapter so rows stop asking it for state; cacheService
            // itself keeps its reference.
            cacheBound = false;
            cacheListener = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSource) null);
            }
        }
    };

    // toggles the current time label on and off
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time label has been found by setCurrentTimeText.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each run, so successive runs alternate the label between
                // visible and invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // refreshes the seek bar and time label once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position; the label then shows
                    // "0:00" and the seek bar is set with -1 as well.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself one second later only while the service reports playing,
                    // so the loop ends on the first tick after playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast27903.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an episode: the title, any album, artist and date in parentheses,
     * then the uri. Example: title "Ep 1", artist "Ann", no album or date, uri "a.mp3" gives "Ep 1
     * (Ann) a.mp3" inside the listening_to string. With no title only the uri is used; a null item
     * or one with neither gives an empty argument.
     */
    private String buildListeningText(AudioItem item) {
		String prefix = "";
		if (item != null) {
			String title = item.title;
			// A missing title drops album, artist and date as well; only the uri can stand in.
			if (title == null || title.length() <= 0) {
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
					prefix = item.uri;
			} else {
				String album = item.album, artist = item.artist, date = item.date;
				boolean hasAlbum = (album != null && album.length() > 0),
						hasArtist = (artist != null && artist.length() > 0),
						hasDate = (date != null && date.length() > 0);
				// Parentheses are added only when at least one of album, artist or date is
				// present; the date is parsed by DateParser and shown as an abbreviated date.
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasDate)
							title += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasArtist) {
						title += artist;
						if (hasDate)
							title += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					} else {
						// no album or artist, has date
						title += DateUtils.formatDateTime(this,
								DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}

				if (title.length() > 0)
					title += " ";
				// The uri goes last, after the title and a single space.
				title += item.uri;
				prefix = title;
			}
		}
		return getString(R.string.listening_to, prefix);
	}

	/**
	 * Stores the type and track as pending, since the permission callback only receives the
	 * request code. If storage writing is already allowed it sets the sound at once; otherwise it
	 * asks, possibly after a rationale dialog, and onRequestPermissionsResult finishes the job.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the platform advises a rationale, the request is made only after the user
			// accepts the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending type (1 to 3), which
										// onRequestPermissionsResult maps back to a
										// RingtoneManager type.
										ActivityCompat.requestPermissions(Podcast27903.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);
										break;
									// Declining clears the pending request so a later grant can't
									// act on a stale track.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Maps the type to the RingtoneManager constants; any other value does nothing but
			// still clears the pending state.
			switch (type) {
				case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default: break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Callback for the info loaders. It clears the loader and pending item so a later save won't
	 * restart the fetch, then posts to the UI thread to swap progress dialog 3 for details dialog
	 * 2, starting at the top of the text.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields. When real info is present (not the TrackInfo.empty() instance) the
	 * title gets the stream's song title after a blank line, and a five-line status block is
	 * built: online or offline, current and unique listeners, peak, maximum and bitrate.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo info) {
		// TrackInfo.empty() is compared by identity, so only that exact instance counts as no
		// info.
		if (info != null && info != TrackInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				infoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				infoTitle = item.title;
			}
			infoShoutcast = new StringBuilder()
					.append(info.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			// Without info the status block is an empty string, which hides that section in
			// onPrepareDialog.
			infoTitle = item.title;
			infoShoutcast = "";
		}
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * True only with the cache service bound, a non-empty uri and a file at the cache service's
	 * path for that uri.
	 */
	private boolean isCachedFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	private static String formatTime(int millis) {
		return TimeFormatter.formatMillis(millis);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * The repeat mode given to playlists arriving from the playlist manager.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Installs a newly loaded or expanded playlist into the playback service while keeping its
	 * place. If the service plays a different list nothing changes. If it plays an equal list
	 * under another instance, the service's current index is carried over; when that index doesn't
	 * point at the service's current item, the item is found in the new list by identity, then by
	 * uri. Example: service index -1, current item uri "a.mp3" at position 5 of the new list gives
	 * index 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// A service list that matches the one shown so far needs no index carried over;
				// only the player state is copied.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service index is trusted only when it points at the item the service
					// reports as current.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new playlist's own
					// index as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached as well when the service has no playlist, in which case the new list is
			// installed without index or state.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Looks the label up on first use and again after onStop has dropped views; nothing is set if
	 * the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save the result.
	 * The template playlist goes through the manager's static setCurrentPlaylist before the
	 * service starts; the outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, both of
	 * which stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast27903_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast27903/podcast_playlist_705674_245803_27903";
		expander.addMode = Playlist.AddMode.MANUAL;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.mivorio.dev245803.app705674.Podcast27903_Episode";
		Podcast27903_PlaylistManager.setCurrentPlaylist(expander.build());
		// The extras pass resource ids, not contents, so the manager reads the arrays itself.
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast27903_track_files);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast27903_track_titles);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast27903_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast27903_track_types);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27903_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise hands it the current playlist and cache; then
	 * restores the scroll position saved by savePlaybackState (0 when none) and serves a pending
	 * request to play track 0.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService,
						R.layout.podcast_list_row_podcast27903));
			} else {
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setCache(cacheService);
					}
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on some other playlist; a paused service on this list keeps its place.
				if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * The play order of the playlist shown, else of the service's playlist, else SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder order = null;
		if (order == null) {
			// The shown playlist wins even when the service is playing another list.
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

	/**
	 * Saves the list position for updateAdapter. With no row fully visible the position is -1,
	 * stored as 0. Player state and current track are saved too when a playlist exists; commit
	 * writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and plays a list that isSame as this one; used to decide
	 * between controlling the service and moving the list locally.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Without the menu item the request is remembered in progressPending, and onCreateOptionsMenu
	 * replays it once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		// Cleared even without a menu item, so a start that was waiting for the menu is dropped.
		progressPending = false;
	}

	/**
	 * Sends SAVE with this screen's file name; the playlist goes through the manager's static
	 * slot, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.action.SAVE", null,
				this, Podcast27903_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27903_playlist.json");
		Podcast27903_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Each call starts a fresh CacheCleanupTask and keeps only the newest in cacheTask, which is
	 * the one onStop cancels.
	 */
	private void startCacheCleanup() {
		cacheTask = new CacheCleanupTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	/**
	 * Binding is skipped while a bind is already pending or done; BIND_AUTO_CREATE creates the
	 * service if needed, and the player type 2 extra is the same value set on the service
	 * elsewhere.
	 */
	private void bindAudioService() {
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play and the skip buttons talk to the service through intents; when the
	 * service isn't playing this list, previous and next only move the playlist's own cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is pushed before starting, so play always targets this list, at
					// its current index or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService
								.getClass());
					intent.putExtra(
							"com.mivorio.dev245803.app705674.extra.TRACK_INDEX",
							(playlist != null) ? playlist
								.getCurrentIndex() : 0);
					intent.putExtra(
							"com.mivorio.dev245803.app705674.extra.PLAYER_TYPE",
							2);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService
								.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService
								.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null,
							this, audioService
								.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getSkipAction(), null,
							this, audioService
								.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any other order becomes SEQUENTIAL. Only
                // the playlist changes here, not the service.
                Playlist.PlaybackOrder mode = getShuffleMode();
                String message;
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
					mode = Playlist.PlaybackOrder.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.PlaybackOrder.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.playbackOrder = mode;
				}
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			} else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                // reads as OFF, so the first tap sets ONE_TRACK on the service alone.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
		}
	}

	/**
	 * The item id carries the track index and the group id the action, as set by
	 * onEpisodeContextMenu. An id of -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
        int index = item.getItemId();
		if (index != -1) {
			handled = true;
            switch (item.getGroupId()) {
				// Groups 1 to 3 set a ringtone, notification or alarm sound, each only while its
				// permission flag is set; below Marshmallow or with WRITE_SETTINGS granted it goes
				// straight on, otherwise the settings screen is requested first.
				case 1:
					if (pendingRingtonePermission) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
								|| canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (pendingNotificationPermission) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
								|| canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (pendingAlarmPermission) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
								|| canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
                // Shares the episode's text, or the screen name when that text is empty; a missing
                // playlist or item shows a toast instead.
                case 4: // share item
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem song = playlist.getItem(index);
                            if (song != null) {
								String message = buildListeningText(song);
								if (message.length() == 0)
									message = getString(R.string.listening_to,
											ActivityIdResolver.getName(this, defaultColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				// Opens progress dialog 3 for the item; onPrepareDialog reads pendingItem to start
				// the fetch.
				case 6:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							item2.trackType.isLiveStream();
							pendingItem = item2;
							showDialog(3);
						}
					}
					break;

				// Download and play, only for remote, non-live items. A bound cache service is
				// called directly with true as its last argument, matching AUTOPLAY true on the
				// unbound path; AudioCacheServiceReceiver starts playback when DOWNLOADED or
				// ALREADY_IN_CACHE arrives.
				case 11:
					if ((playlist != null)) {
						AudioItem item2 = playlist.getItem(index);
						if ((item2 != null) && item2.isRemote() && !item2.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri,
                                        false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
					}
					break;
				// Same as group 11 but without autoplay: false as the last argument and AUTOPLAY
				// false in the intent.
				case 12:
					if ((playlist != null)) {
						AudioItem item2 = playlist.getItem(index);
						if ((item2 != null) && item2.isRemote() && !item2.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri,
                                        false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				// Groups 14 (stream) and 15 (play) both go through playTrack, which resumes from
				// the saved cache position.
				case 14:
					playTrack(index);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrack(index);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;

				// Pause acts only on the current track of the list the service is playing; on any
				// other row it does nothing.
				case 16:
					if ((audioService != null) &&
							(playlist != null) &&
							(playlist.isSame(audioService.getPlaylist())) &&
							playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					if ((audioService != null) &&
							(playlist != null) &&
							(playlist.isSame(audioService.getPlaylist())) &&
							playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				// Rewind: on the current track it seeks to 0 and zeroes the saved position; on
				// another track it only zeroes the saved position, so playTrack later starts from
				// 0. Rows are redrawn only when one of these happened.
				case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean started;
						if ((playlist.isSame(audioService.getPlaylist())) &&
								playlist.isCurrentIndex(index)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
                            audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSavedPosition(playlist.getTrackUri(index), 0);
							}
                            started = true;
                        } else if (cacheService != null) {
							cacheService.setSavedPosition(playlist.getTrackUri(index), 0);
                            started = true;
                        } else {
                            started = false;
                        }
                        if (started) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
						}
					}
					break;

				// Delete goes to the bound cache service or, if unbound, to a DELETE intent; the
				// DELETED broadcast then shows a toast.
				case 19:
					if ((playlist != null)) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI",
                                        item2.uri);
                                startService(intent);
                            }
						}
					}
					break;
                default:
                    handled = super.onContextItemSelected(item);
            }
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the list, restores dialog and menu state, then gets a playlist. An expandable
	 * playlist is loaded through the manager service and arrives later by broadcast; otherwise it
	 * is built at once from resource arrays. If the manager is already loading or expanding, no
	 * new request is sent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast27903_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 marks unresolved.
		if (defaultColor == -1) {
			defaultColor = ActivityIdResolver.getId(this);
		}

		boolean initializing = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a details fetch or the details dialog was live before recreation.
			initializing = pendingItem != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Recreation never carries a play request over.
		refreshPending = false;
		if (!Podcast27903_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27903_track_types,
                            R.array.Podcast27903_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 86400000 ms (24 h) on a normal start, 0 when recreated with track info
                // pending or shown.
                loadPlaylist((!showingTrackInfo && !initializing)
                    ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously with the same id, modes and episode
                // activity that expandPlaylist uses.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast27903/podcast_playlist_705674_245803_27903";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                R.array.Podcast27903_track_files,
                                R.array.Podcast27903_track_titles,
                                R.array.Podcast27903_track_descriptions,
                                R.array.Podcast27903_track_types);
                tracks.addMode = Playlist.AddMode.MANUAL;
                tracks.playbackOrder = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = "com.mivorio.dev245803.app705674.Podcast27903_Episode";
                playlist = tracks.build();
                updateAdapter();
            }
        } else {
            // With saved state the flags were already restored above; only a fresh start computes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27903_track_types,
                        R.array.Podcast27903_track_files);
                needRefreshAction = playlistExpandable;
            }
			// An expansion still running from an earlier instance keeps its animation;
			// PLAYLIST_EXPANDED stops it.
			if (Podcast27903_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows the details text and clears showingTrackInfo when closed either way. Dialog 3
	 * is an indeterminate progress dialog whose cancel stops the loader and removes the dialog, so
	 * the next showDialog(3) builds and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				infoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this)
						.a()
						.a(infoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
						})
						.a(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
						}).b();
			}
			break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Share stays only when showShareAction is set, shown as an icon; refresh stays only when
	 * needRefreshAction is set, and its item is kept so the animation can run on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
		if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays an animation requested before the menu existed.
			if (progressPending)
                startRefreshAnimation();
		} else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev245803.app705674.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both install the new list with
	 * repeat OFF and the old play order, sync it into the service and redraw; LOADED also saves it
	 * back. NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old playlist before it is replaced; the service is updated
				// again at the end only when it was absent-free and held no playlist or one equal
				// to ours.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
					updateService = false;
				}
				// getRepeatMode is always OFF, so a loaded list gets that; it keeps the play order
				// of the list shown so far.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();
				Playlist loaded = Podcast27903_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;
					syncServicePlaylist(playlist);
					updateAdapter();
					// Saved here but not after expansion, where the manager was already told to
					// save with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load is answered by rebuilding from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as the LOADED branch, without the save, and the refresh animation is
				// stopped afterwards.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();
				Playlist expanded = Podcast27903_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other name.
				String status = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Reacts to cache service broadcasts: status changes redraw the rows, finished downloads may
	 * start playback, the load of this screen's cache file reruns cleanup, deletions and errors
	 * show toasts.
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
			} else if (
					"com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) ||
							"com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
					) {
				// The uri is matched to a track of this playlist; uris from other lists are
				// ignored.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
                    int track = -1;
                    if (playlist != null) {
                        track = playlist.indexOfUri(fromUri);
                    }
                    if (track != -1) {
                        boolean autoplay = intent.getBooleanExtra(
                                "com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                        // AUTOPLAY comes back from the download request made by context menu group
                        // 11.
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            Intent intent1 = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null,
                                    Podcast27903.this, AudioService.class);
                            intent1.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX",
                                    track);
                            intent1.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE",
                                    2);
                            startService(intent1);
                            // Binding after the start makes sure the connection exists even if the
                            // service was not yet bound.
                            bindAudioService();
                        }
                    }
				}
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {
                // Only this screen's cache file counts; LOADED for any other file name is ignored.
                String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                if (filename != null && filename.equals("Podcast27903_cache.dat")) {
                    startCacheCleanup();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast27903.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
			} else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {
				// Null or empty messages are not shown.
				String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
				if (message != null) {
					if (message.length() > 0) {
						Toast.makeText(Podcast27903.this, message,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Updates rows, seek bar and status from the playback service, but only while it plays this
	 * screen's list; broadcasts about other lists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar must have been found; SEEK_POSITION defaults to 0 and drives
					// both the bar and the time label.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
				} else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	/**
	 * Unbinding happened in onStop; here only the loader is cancelled and references are dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Menu actions. Items that leave handled false, including the shuffle items, go to the base
	 * class at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item1) {
		boolean handled = false;
		int id = item1.getItemId();
		if (id == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.share) {
			String message = "";
			// Prefers the service's now-playing text, skipping the no_track placeholder, followed
			// by the current item's uri; otherwise uses the playlist's current episode.
			if (audioService != null && audioService.hasNowPlaying()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, title);
				AudioItem item = audioService.getCurrentItem();
				if (item != null) {
					if (message.length() > 0)
						message = message + " ";
					message += item.uri;
				}
			} else 	if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				message = buildListeningText(playlist.getCurrentItem());
			}
			// Falls back to the listening_to text with the screen name.
			if (message.length() == 0)
				message = getString(R.string.listening_to,
						ActivityIdResolver.getName(this, defaultColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.refresh) {
			// Saves the scroll position first so updateAdapter can restore it after the list is
			// replaced.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
            Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
		} else if (id == R.id.shuffle_mode_off) {
            Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
		} else if (id == R.id.repeat_mode_off) {
            // The repeat items apply the mode without a toast, since the message is null.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
		} else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
		} else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
		} else if (id == R.id.goto_current_track) {
			if ((playlist != null) && (audioService != null)) {
                boolean playingPlaylist = playlist.isSame(
						audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				// Opens the episode screen only when the service plays this list and a current
				// index exists, the same test onPrepareOptionsMenu uses to show the item.
				if (playingPlaylist && (trackIndex != -1)) {
					Intent intent = new Intent(this, Podcast27903_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
                    // The episode screen gets the playlist through the manager's static slot and
                    // only the index through the intent.
                    Podcast27903_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item1);
		return handled;
	}

	/**
	 * Saves scroll position and state on every pause, so the next updateAdapter returns to the
	 * same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Runs before each showing of a dialog. For dialog 2 it fills the details view; for dialog 3
	 * it starts the loader that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (infoView != null)) {
                TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (infoTitle == null || infoTitle.length() <= 0)
                        tv.setText(getString(R.string.track_has_no_title));
                    else
                        tv.setText(infoTitle);
                }
                // Each section (artist, album, year, status, description) has a heading, a divider
                // line and a text view; all three are hidden when the text is null or empty.
                View et = infoView.findViewById(R.id.artist_heading),
                        el = infoView.findViewById(R.id.artist_line);
                tv = (TextView) infoView.findViewById(R.id.artist_text);
                if ((infoArtist == null) || (infoArtist.length() <= 0)) {
                    if (et != null) et.setVisibility(View.GONE);
                    if (el != null) el.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (et != null) et.setVisibility(View.VISIBLE);
                    if (el != null) el.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                et = infoView.findViewById(R.id.album_heading);
                el = infoView.findViewById(R.id.album_line);
                tv = (TextView) infoView.findViewById(R.id.album_text);
                if ((infoAlbum == null) || (infoAlbum.length() <= 0)) {
                    if (et != null) et.setVisibility(View.GONE);
                    if (el != null) el.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (et != null) et.setVisibility(View.VISIBLE);
                    if (el != null) el.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                et = infoView.findViewById(R.id.year_heading);
                el = infoView.findViewById(R.id.year_line);
                tv = (TextView) infoView.findViewById(R.id.year_text);
                if ((infoYear == null) || (infoYear.length() <= 0)) {
                    if (et != null) et.setVisibility(View.GONE);
                    if (el != null) el.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (et != null) et.setVisibility(View.VISIBLE);
                    if (el != null) el.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                et = infoView.findViewById(R.id.shoutcast_heading);
                el = infoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast == null) || (infoShoutcast.length() <= 0)) {
                    if (et != null) et.setVisibility(View.GONE);
                    if (el != null) el.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (et != null) et.setVisibility(View.VISIBLE);
                    if (el != null) el.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                et = infoView.findViewById(R.id.description_heading);
                el = infoView.findViewById(R.id.description_line);
                tv = (TextView) infoView.findViewById(R.id.description_text);
                if ((infoDescription == null) || (infoDescription.length() <= 0)) {
                    if (et != null) et.setVisibility(View.GONE);
                    if (el != null) el.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (et != null) et.setVisibility(View.VISIBLE);
                    if (el != null) el.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would clamp against the old height.
                        final ScrollView scrollView = (ScrollView) infoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                    }
                }
            }
        } else if (id == 3) {
            // A null pending item means nothing to load, and the progress dialog is removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Live streams whose uri is the recorded bad one get empty info at once
                    // instead of another fetch.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        TrackInfoLoader.TrackInfoResults listener =
                                new TrackInfoLoader.TrackInfoResults() {
                            @Override
                            public void onResult(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        MetadataFetchTask htmlTask = new MetadataFetchTask(listener);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoLoader.TrackInfoResults listener =
                            new TrackInfoLoader.TrackInfoResults() {
                        @Override
                        public void onResult(TrackInfo trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    // Assets are opened from the app's assets, under the playlist's folder when
                    // one is set; "ep.mp3" with folder "pod" opens "pod/ep.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            if ((folderName != null) && (!"".equals(folderName))) {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // A failed open clears the fetch state and removes the progress
                            // dialog; the removal is posted so it runs after the current dialog
                            // call returns.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are treated as remote and fetched by uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

	/**
	 * Shows go-to-current-track only when the service plays this list and it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if ((playlist != null) && (audioService != null)) {
                boolean playingPlaylist = playlist.isSame(
						audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				item.setVisible(playingPlaylist && (trackIndex != -1));
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setRingtoneWithPermission and carry the sound type; a grant
	 * sets that sound for the pending track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, granted or not, so a later result can't
		// reuse it.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
    }

	/**
	 * For manager-built lists only: refreshes the ad, then asks the manager for the stored status.
	 * EXPANDED triggers a new expansion, SAVED reloads the saved file; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Podcast27903_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 24 × 60 × 60 × 1000 = 86400000 ms, the same age onCreate passes on a normal
				// start.
				loadPlaylist(24L * 60L * 60L * 1000L); // 24 hours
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the keys that onCreate reads back; the pending item is stored only while a fetch is
	 * running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the details dialog is showing;
        // otherwise no value is stored and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scroller = infoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                infoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds both services and registers the four receivers. Each receiver is
	 * created only while its field is null, and onStop sets the fields back to null, so start/stop
	 * pairs register each one once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();

		// The cache service is bound with the same guard as the audio service; the START action is
		// sent on binding.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register to be notified of changes in download state
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}
		// register to be notified of changes in player state
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		// register to be notified of completion of ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Undoes onStart: saves a manager-built list unless the manager is busy, cancels cleanup,
	 * unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, since that work writes the file
		// itself.
		if (playlistExpandable && !Podcast27903_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// The cache is removed from the adapter before the cache service is unbound, so rows don't
		// ask an unbound service.
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSource) null);
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next setStatusText looks the view up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A value of -1 is ignored and the last swatch stays.
	 */
	@Override
	protected void onToolbarSwatchReady(int i, int i1) {
		if (i != -1)
			toolbarSwatch = i;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
	 * a shared preferences file, and shows the message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev245803.app705674.SoundBoardActivity",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
	        if ((message != null) && (message.length() > 0)) {
	            if (toast == null)
	                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	            if (toast != null) {
	                toast.setText(message);
	                toast.show();
	            }
	        }
        }
	}

	/**
	 * The same click listener handles both buttons, so the listener tells them apart by the which
	 * argument.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener onClickListener,
	                                  DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(onClickListener)
                .b(onClickListener)
                .a(onCancelListener)
                .b()
                .show();
    }

	/**
	 * Stores the pending sound and asks the user to allow system settings changes; accepting opens
	 * the platform's manage-write-settings screen for this package, and onActivityResult with code
	 * 50 continues.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent goToSettings = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								goToSettings.setData(Uri.parse("package:com.mivorio.dev245803.app705674"));
								startActivityForResult(goToSettings, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Below Marshmallow no separate grant is needed, so this is true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	/**
	 * False for a null uri, so null never triggers a fetch.
	 */
	private boolean isDifferentFromLastBad(String file) {
		return (file != null) && !file.equals(lastBadHtml);
	}

	/**
	 * Code 50 is the return from the write-settings screen. If writing is now allowed the pending
	 * sound continues through setRingtoneWithPermission, which may still ask for storage;
	 * otherwise the pending state is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode,
	                                int resultCode,
	                                Intent data) {
		if (requestCode == 50) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Stores the text for saving and shows it on the track title view, looked up lazily because
	 * onStop and playTrack drop the reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
	}

	/**
	 * Reconciles cache records with the files on storage and the player state on a background
	 * thread. It returns whether any record changed, and onPostExecute redraws the rows then. Each
	 * loop checks isCancelled per item so onStop can end it early.
	 */
	final class CacheCleanupTask extends AsyncTask {
		public CacheCleanupTask() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean updated;
			// Without a playlist or a bound cache service there is nothing to check and the result
			// is false.
			if (playlist != null && cacheService != null) {
				boolean storageReadable = StorageUtils.isReadable();
                boolean storageWritable =
                        StorageUtils.isWritable();
				if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());
					// The comparison result matters only when this list is playing; both uses
					// below also require isPlaylistPlaying.
					AudioItem current = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					updated = false;
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							// Items with no cache record skip the record checks but can still get
							// their state set below.
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// drop the downloaded flag when the cached file can't be found
								if (cacheItem.downloaded
										&& !(storageReadable && isCachedFilePresent(uri))) {
									cacheService.setDownloaded(uri, false);
									updated = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are sent again only when storage is writable
								// and the item is remote and not live.
								if (storageWritable && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote()
											&& !item.trackType.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING) ||
										(status == CacheItem.CacheState.STREAMING)) {
									// A record stuck as playing or streaming on a track that isn't
									// the service's current one is reset to STOPPED.
									if (!isPlaylistPlaying || !isCurrent) {
										cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's record takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// it as it was.
							if (isPlaylistPlaying && isCurrent) {
								// check player state
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the downloaded flag can be checked.
					int count = playlist.size();
					updated = false;
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							// drop the downloaded flag when the cached file can't be found
							if (cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded
									&& !(storageReadable && isCachedFilePresent(uri))) {
								cacheService.setDownloaded(uri, false);
								updated = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService cache = cacheService;
				}
				updated = false;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Skipped when cancelled or when nothing changed, so an idle check doesn't redraw.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Plays track index through the service, resuming from the cache's saved position. The
	 * playlist index is set first, even if the item can't be resolved; nothing plays without the
	 * adapter item and the service.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item;
		PodcastListAdapter adapter =
        (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        else
            item = null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent1 = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent1.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // A saved position of 0 or more is sent as SEEK_TO; a negative value means none
                // and the extra is left out, so 0 still forces a start from the top.
                int at = cacheService.getSavedPosition(item.uri);
                if (at >= 0)
                    intent1.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", at);
            }
            startService(intent1);
            // Dropped so the title view is looked up again on the next status update.
            titleView = null;
            // Binding uses the same play intent, so a service that was not bound gets connected as
            // well as started.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent1, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

	/**
	 * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound; each failure
	 * case shows a toast naming the sound type.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int type) {
		// External storage must be mounted; any other storage state stops here.
		boolean mediaReady = Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		if (mediaReady) {
			if (playlist != null) {
				// An index outside the playlist is treated like a missing item.
				AudioItem selectedItem = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.trackType.isLiveStream()) {
						Toast.makeText(Podcast27903.this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean useMobileNetwork = true;
						TelephonyManager tm = (TelephonyManager)
								getSystemService(TELEPHONY_SERVICE);
						// Devices reporting PHONE_TYPE_NONE count as having no phone.
						if (tm != null &&
								tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							useMobileNetwork = false;
						}

						// devices without a phone radio get an error instead of a ringtone
						if (useMobileNetwork || (type != RingtoneManager.TYPE_RINGTONE)) {
							// The service receives the item, the playlist folder and the
							// RingtoneManager type; the RINGTONE_SET or ERROR broadcast follows.
							Intent intent = new Intent(Podcast27903.this,
									SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_TYPE", type);
							Podcast27903.this.startService(intent);
						} else {
							Toast.makeText(Podcast27903.this, R.string
											.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Podcast27903.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast27903.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Podcast27903.this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the display name for the three RingtoneManager types used in this class; any other
	 * value throws IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
			}
			break;

			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
			}
			break;

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeName;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the max age; the answer
	 * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.action.LOAD", null,
				this,
				Podcast27903_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27903_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onEpisodeSelected(int index) {
	    if (index >= 0) {
			Intent intent = new Intent(this, Podcast27903_Episode.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	intent.putExtra("TRACK_INDEX", index);
            // The episode screen reads the playlist from the manager's static slot, so it is set
            // before launching.
            Podcast27903_PlaylistManager.setCurrentPlaylist(playlist);
			// The launch is wrapped in ActivityLaunchAction and run through AdHelper.runAfterAd
			// instead of calling startActivity directly.
			AdHelper.runAfterAd(this, new ActivityLaunchAction(this,
					intent));
		}
	}

	/**
	 * Builds the per-episode context menu. Group ids name the action and item ids carry the index,
	 * matching the switch in onContextItemSelected. Options other than share need the cache
	 * service; remote items not yet cached get streaming options, and local or cached items get
	 * plain playback options.
	 */
	@Override
	public final void onEpisodeContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without the cache service only the share entry can be added.
            if (cacheService != null) {
                if ((item != null) && item.isRemote() && !item.isLocal() &&
                        !cacheService.isCached(item.uri)) {
                    // The download entries need downloadEnabled and a state other than QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is further left out
                    // while STREAMING.
                    if (downloadEnabled) {
					String uri = item.uri;
					boolean canDownload = false;
					if (cacheService != null) {
						CacheItem.CacheState status = cacheService.getState(uri);
						if ((status != CacheItem.CacheState.QUEUED)
								&& (status != CacheItem.CacheState.DOWNLOADING)
								&& (status != CacheItem.CacheState.DOWNLOADED)
								&& (status != CacheItem.CacheState.PLAYING)) {
							canDownload = true;
						}
					}
					if (canDownload) {
						if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11,
									index, 0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(12,
								index, 0,
								R.string.audio_context_menu_download);
						}
					}
					String uri = item.uri;
					// Cancel is offered only while the item is DOWNLOADING.
					boolean isDownloading = false;
					if (cacheService != null) {
						CacheItem.CacheState status = cacheService.getState(uri);
						isDownloading = status == CacheItem.CacheState.DOWNLOADING;
					}
					if (isDownloading) {
						menu.add(13,
								index, 0,
								R.string.audio_context_menu_cancel_download);
					}
					String uri1 = item.uri;
					// Stream is offered in any state except STREAMING, DOWNLOADING, DOWNLOADED or
					// PLAYING.
					boolean canStartFromCurrent = false;
					if (cacheService != null) {
						CacheItem.CacheState status = cacheService.getState(uri1);
						canStartFromCurrent = (status != CacheItem.CacheState.STREAMING) &&
								(status != CacheItem.CacheState.DOWNLOADING) &&
								(status != CacheItem.CacheState.DOWNLOADED) &&
								(status != CacheItem.CacheState.PLAYING);
					}
					if (canStartFromCurrent) {
						menu.add(14,
								index, 0,
								R.string.audio_context_menu_stream);
					}
					// Pause, stop and rewind depend on the row being the service's current track;
					// the service is queried directly here.
					boolean isCurrentIndex = (audioService != null)  &&
							playlist.isSame(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
					if (isCurrentIndex && audioService.isPlaying()) {
						menu.add(16, index, 0,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentIndex &&
							(audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0,
								R.string.audio_context_menu_stop);
						if ((audioService != null) &&
								(audioService.getPosition() > 0))
							menu.add(18, index, 0,
									R.string.audio_context_menu_rewind);
					} else if (cacheService.getSavedPosition(item.uri) > 0) {
						// For other rows rewind is offered when the cache holds a saved position
						// above 0, which group 18 then resets.
						menu.add(18, index, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					// This branch judges playing and pausing by the playlist's stored playerState,
					// which syncServicePlaylist copies from the service.
					boolean isCurrentIndex = (audioService != null)  &&
							playlist.isSame(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
					AudioService.PlayerState state = playlist.playerState;
					// Play is hidden only for the current track while it is Playing.
					if (!isCurrentIndex ||
							(state != AudioService.PlayerState.Playing)) {
						menu.add(15, index, 0,
								R.string.audio_context_menu_play);
					}
					if (isCurrentIndex) {
						if (state == AudioService.PlayerState.Playing ||
								state == AudioService.PlayerState.Preparing)
							menu.add(16, index, 0,
									R.string.audio_context_menu_pause);
						if (state != AudioService.PlayerState.Stopped)
							menu.add(17, index, 0,
									R.string.audio_context_menu_stop);
						if ((audioService != null) &&
								(audioService.getPosition() > 0))
							menu.add(18, index, 0,
									R.string.audio_context_menu_rewind);
					} else if (cacheService.getSavedPosition(item.uri) > 0) {
						menu.add(18, index, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items the cache holds.
					if (item != null && cacheService.isCached(item.uri))
						menu.add(19, index, 0,
								R.string.audio_context_menu_delete);
				}
			}
			// Share is added whenever shareEnabled is set, with or without the cache service.
			if (shareEnabled)
				menu.add(4,index,0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27903_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to themeHelper with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates audio_main, which must contain the recycler, contentAdLayout, time_current and
	 * track_title views looked up by id.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
