package com.mivorio.dev245803.app705674;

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
 * The activity is its own listener three times over: it handles the transport buttons through
 * onClick, and the list adapter calls back into it through onEpisodeSelected for taps and
 * onEpisodeContextMenu for long presses, so rows never talk to the services directly.
 */
public class Podcast27910 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.EpisodeSelectionListener, PodcastListAdapter.EpisodeContextMenuListener {

    /**
     * Static and false by default; when true, onEpisodeContextMenu also offers the
     * download-and-play entry (menu group 11) and the plain download entry (group 12) for remote
     * tracks that are not yet cached.
     */
    private static boolean debugLogging = false;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Minus one means the index has not been resolved yet; onCreate fills it from
     * ActivityIdResolver only in that case, and the share paths use it to get a display name when
     * no track text is available.
     */
    int themeIndex = -1;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Together with pendingIndex this remembers a system-sound request across the permission
     * dialog, the system write-settings screen and the runtime permission prompt: the group is 1
     * for ringtone, 2 for notification, 3 for alarm, and the index is the playlist position. Minus
     * one in either means nothing is pending, and every outcome path resets both.
     */
    private int pendingGroup = -1;
    private int pendingIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart; the intents built here pass the literal
     * player type 2 to the service instead.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Added to each of the four receiver filters built in onStart, so broadcasts must carry this
     * category to reach them.
     */
    private static final String INTENT_FILTER_CATEGORY = "android.intent.category.DEFAULT";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    private int unsetValue = -536870913;
    private int unsetValueAlt = -536870913;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected or onStop; audioBindRequested
     * covers the gap between bindService and the connection callback so ensureAudioServiceBound
     * does not bind twice.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pair of flags as for the audio service, for the cache service bound in onStart with
     * cacheConnection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Dropped whenever the cache service disconnects.
     */
    private CacheSource pendingCache;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * True while track-info dialog 2 is meant to be on screen; its buttons and cancel clear it,
     * and onCreate uses the restored value to pick a zero maximum age when asking the playlist
     * manager to load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Holds the uri of the last live stream whose metadata fetch returned nothing;
     * differsFromLastBad compares against it so a repeat request for that stream shows empty info
     * instead of fetching again. It is saved in the instance bundle.
     */
    volatile String lastBadHtml;
    /**
     * The loader currently fetching track info; cancelled when progress dialog 3 is cancelled or
     * the activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoLoader infoTask;
    /**
     * The item whose details are being loaded; it is parceled into the saved state so onCreate can
     * tell that a load was in progress and onPrepareDialog(3) can start it again.
     */
    AudioItem pendingItem;
    /**
     * These fields are what dialog 2 displays; onPrepareDialog reads them, the loader callbacks
     * fill them, and each one round-trips through the instance bundle.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    private int toolbarColor;

    /**
     * When set, the next audio-service connection or adapter refresh starts track 0 and clears the
     * flag; onCreate resets it to false before choosing the playlist source.
     */
    private boolean refreshPending;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true, the
     * playlist comes from the playlist manager: it is saved on stop and reloaded or re-expanded on
     * restart.
     */
    private boolean playlistExpandable;
    private Podcast27910.CacheSyncTask cacheSyncTask;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is also saved
     * and restored with the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can replay it
     * once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Set when the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text written through setTrackTitle; saved so onCreate can put the same text back into
     * the title view after recreation.
     */
    private String statusText;
    /**
     * Flipped by the blinker on each run, starting from false.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; the
     * track-info callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Minus one until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1;

    /**
     * Reacts to the audio service connecting: it takes the service instance, reconciles the
     * service's playlist with ours, starts a cache sync and refreshes the options menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference it holds; the cast assumes the
            // binder is a ServiceBinder wrapping an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service adopts our playlist. A service already holding the same
                // playlist keeps its own instance, and we switch to it so both share one current
                // index and player state. Any other playlist on the service is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSame(servicePlaylist)) {
                    // Replacing the field and the adapter's playlist with the service's instance
                    // makes later index and state changes by the service show up in the list
                    // directly.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Now that the service is known, the sync can set the current track's cache state
                // to playing, streaming or paused.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute(new Void[0]);
                // A deferred auto-play request is served once the service is available.
                if (refreshPending) {
                    playItemAt(0);
                    refreshPending = false;
                }
            }
            // Forces onPrepareOptionsMenu to rerun, so the go-to-current-track item reflects the
            // newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the last instance until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Reacts to the cache service connecting: it loads the saved cache, lets the audio service use
     * the cache when both hold our playlist, gives the adapter the cache and runs a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Loading is started here; when the service broadcasts LOADED for this file name,
            // AudioCacheServiceReceiver runs another sync.
            audioCacheService.loadCache("Podcast27910_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSame(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }
            // Hands the adapter the cache it reads per row; onServiceDisconnected and onStop take
            // it away again with null.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute(new Void[0]);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On disconnect the pending cache source and the adapter's cache are both dropped, so
            // nothing keeps using the lost service.
            cacheServiceBound = false;
            pendingCache = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSource) null);
        }
    };

    /**
     * Each run shows the current-time view if the flag is set, otherwise hides it, then flips the
     * flag. Starting from false, the first run hides the view, the second shows it, and so on.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and the current-time label, then
     * schedules itself again one second later only while the service is playing, so the loop ends
     * by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                // A position of minus one means the service has none; the bar then gets minus one
                // and the label shows 0:00 instead of a formatted time.
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatMillis(currentTime));
                } else {
                    // The time view is looked up lazily and cached in the field, because onCreate
                    // does not look it up.
                    seekBar.setProgress(currentTime);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }

                // postDelayed on the seek bar ties the next run to that view's message queue; 1000
                // ms gives one update per second.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27910_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is delegated to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Builds the share line "title (album, artist, date) uri" wrapped in the listening_to string.
     * For title "Ep", album "A", artist "B" and no date the inner text is "Ep (A, B) " followed by
     * the uri. Without a title only the uri is used, and a null item leaves the inner text empty;
     * the result always goes through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is opened only when at least one of album, artist or date is
                // present, so a bare title gets no empty brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear) {
                            // The raw date is parsed by DateParser and shown as an abbreviated
                            // date in the device locale.
                            String displayYear = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + displayYear;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            String displayYear = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + displayYear;
                        }
                    } else if (hasYear) {
                        String displayYear = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        title += displayYear;
                    }
                    title += ")";
                }
                // The title is never empty at this point, so a space always separates it from the
                // uri.
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
                text = title;
            } else {
                // Without a title the uri alone stands in the text, or nothing when it is null or
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // Even an empty inner text is wrapped, so callers get the listening_to wording with an
        // empty argument, not an empty string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Cancels any running track-info load so its result finds no pending item, and drops the
     * service reference held by the activity.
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
     * Sets up the list, restores dialog and menu state from the bundle, then picks the playlist
     * source: built at once from resources, loaded by the playlist manager, or left to a manager
     * that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast27910_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The id is resolved once per instance and only while still minus one.
        if (themeIndex == -1)
            themeIndex = ActivityIdResolver.getId(this);

        // Becomes true when a track-info dialog was showing or a load was in progress before
        // recreation.
        boolean showingTrackInfoWhenStopped = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either an open dialog or a pending load counts, since both need fresh data after
            // recreation.
            showingTrackInfoWhenStopped = showingTrackInfo || pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status line goes straight back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags decide menu and playlist handling after recreation; onCreate may
            // overwrite playlistExpandable below.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared before either branch so the playlist set up here does not trigger auto-play of
        // track 0.
        refreshPending = false;
        // A busy manager already owns the playlist work; only when it is idle does the activity
        // build or load the playlist itself.
        if (!Podcast27910_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27910_track_types, R.array.Podcast27910_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Podcast27910/podcast_playlist_705674_245803_27910";
                // The four arrays are read in parallel, one entry per track for file, title,
                // description and type.
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Podcast27910_track_files, R.array.Podcast27910_track_titles, R.array.Podcast27910_track_descriptions, R.array.Podcast27910_track_types);
                trackBuilder.addMode = Playlist.AddMode.MANUAL;
                // Shuffle is taken from the current playlist or service if there is one, else
                // sequential; repeat starts off.
                trackBuilder.playbackOrder = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = "com.mivorio.dev245803.app705674.Podcast27910_Episode";
                playlist = trackBuilder.build();
                refreshAdapter();
            } else {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; the manager is told the saved playlist may
                // be up to this old.
                long maxAge = 24 * 60 * 60 * 1000; // one day in milliseconds
                // When a track-info dialog is being restored the maximum age becomes 0 instead.
                if (showingTrackInfo || showingTrackInfoWhenStopped)
                    maxAge = 0;
                // Expandable playlists need the refresh item so the user can re-expand them.
                needRefreshAction = true;
                startPlaylistLoad(maxAge);
            }
        } else {
            // With a busy manager and no saved state the flags are computed fresh; with saved
            // state the restored values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27910_track_types, R.array.Podcast27910_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A manager that is expanding right now is shown by starting the refresh indicator, or
            // by deferring it until the menu exists.
            if (Podcast27910_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        // The display rotation is recorded when the default display is available; otherwise the
        // field stays minus one.
        WindowManager m = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the file name and the
     * maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the second makes the receiver start a full expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent pmIntent = new Intent("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.action.LOAD", null, this, Podcast27910_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27910_playlist.json");
        pmIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmIntent);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Request code 50 returns from the system write-settings screen. If writing is now allowed and
     * a sound request is pending, the flow continues with the storage permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {  // request code for CAN_WRITE_SETTINGS permission
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingIndex != -1) {
                    requestSoundPermission(pendingGroup, pendingIndex);
                }
            } else {
                pendingGroup = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons: play, pause and stop go to the service as intents; previous and next go
     * to the service only when it holds our playlist, else they move our own cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Without a bound service the play button does nothing.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        // Playback starts at the playlist's current index, or at 0 when there is
                        // no playlist; the index travels in the TRACK_INDEX extra.
                        int startAt = 0;
                        if (playlist != null)
                            startAt = playlist.getCurrentIndex();
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", startAt);
                        intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                        startService(intent);

                        String eventName = getEventName();
                        String category = getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop only send the service's own action strings to its class and leave
                // the decision to the service.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Previous goes to the service while it holds this playlist, else moves our cursor
                // back and redraws the list, else reports that there is no playlist.
                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Next mirrors previous; the local move uses the MANUAL advance mode.
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles shuffle on our playlist only; the service's order is not touched here.
                // SEQUENTIAL becomes SHUFFLE with the shuffle-on message, any other order becomes
                // SEQUENTIAL with the shuffle-off message.
                case R.id.indicator_shuffle:
                    String message = "";
                    Playlist.PlaybackOrder shuffleMode = currentShuffleMode();
                    if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                        message = getString(R.string.audio_shuffle_is_on);
                        shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                    } else {
                        message = getString(R.string.audio_shuffle_is_off);
                        shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                    }
                    // With no playlist the new mode is lost, but the message is still shown.
                    if (playlist != null)
                        playlist.playbackOrder = shuffleMode;
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    break;
                // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode
                // applies the choice to the service, the playlist and the stored preference, then
                // shows the message.
                case R.id.indicator_repeat:
                    message = "";
                    // Without a playlist the cycle starts from OFF, so the first tap always asks
                    // for ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    Playlist.RepeatMode newRepeatMode;
                    switch (repeatMode) {
                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(newRepeatMode, message);
                            break;
                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(newRepeatMode, message);
                            break;
                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(newRepeatMode, message);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Request codes here equal the sound group, because requestSoundPermission passes the group as
     * its request code. A granted storage permission sets the pending track as ringtone (1),
     * notification sound (2) or alarm (3).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:  // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:  // notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:  // alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingGroup = -1;
        pendingIndex = -1;
    }

    /**
     * Second step of setting a system sound, after settings may be written. It records the
     * request, then asks for storage write permission with a rationale dialog when the system says
     * one should be shown, or directly otherwise. If the permission is already held the sound is
     * set at once.
     */
    private void requestSoundPermission(int group, int index) {
        pendingGroup = group;
        pendingIndex = index;
        // ContextCompat and ActivityCompat keep this check working on versions without runtime
        // permissions.
        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group is used as the request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Podcast27910.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Groups other than 1, 2 and 3 are ignored here, but the pending request is still
            // cleared.
            switch (group) {
                case 1:
                    setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete, so nothing is left pending.
            pendingGroup = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Callers receive the pressed button in the click listener's which argument and treat
     * BUTTON_POSITIVE as consent; any other button, or cancelling, makes them clear the pending
     * request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id encodes the action and its
     * item id is the playlist position, which onContextItemSelected decodes: 11 download and play,
     * 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
     * delete, 4 share.
     */
    @Override
    public void onEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a bound cache service only the header and, if enabled, share are added.
            if (audioCacheService != null) {

                // Remote tracks that are neither files nor cached get cache-aware entries;
                // everything else, local or already cached, gets the plain playback entries below.
                if (item != null && item.isRemote() && !item.isFile() && !audioCacheService.isCached(item.uri)) {

                    if (debugLogging) {
                        String uri = item.uri;
                        boolean isNotLoading = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState uriState = audioCacheService.getState(uri);
                            if (uriState != CacheItem.CacheState.QUEUED && uriState != CacheItem.CacheState.DOWNLOADING && uriState != CacheItem.CacheState.DOWNLOADED && uriState != CacheItem.CacheState.PLAYING)
                                isNotLoading = true;
                        }
                        if (isNotLoading) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                MenuItem downloadPlayItem = menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            MenuItem downloadItem = menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the cache reports the uri as DOWNLOADING.
                    String uri = item.uri;
                    boolean isDownloading = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState uriState = audioCacheService.getState(uri);
                        if (uriState == CacheItem.CacheState.DOWNLOADING)
                            isDownloading = true;
                    }
                    if (isDownloading) {
                        MenuItem cancelItem = menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the uri is already streaming, downloading,
                    // downloaded or playing.
                    uri = item.uri;
                    boolean isNotLoading = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState uriState = audioCacheService.getState(uri);
                        if (uriState != CacheItem.CacheState.STREAMING && uriState != CacheItem.CacheState.DOWNLOADING && uriState != CacheItem.CacheState.DOWNLOADED && uriState != CacheItem.CacheState.PLAYING)
                            isNotLoading = true;
                    }

                    if (isNotLoading) {
                        MenuItem streamItem = menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service holds this same playlist
                    // and the row's position is the playlist's current index.
                    boolean isCurrentTrack = false;
                    if (audioService != null)
                        isCurrentTrack = playlist.isSame(audioService.getPlaylist());
                    if (isCurrentTrack)
                        isCurrentTrack = playlist.isCurrentIndex(position);

                    // Pause for a remote track follows the service's live state, not the
                    // playlist's stored state.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        MenuItem pauseItem = menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    // Stop and rewind need the service to be playing or paused on this row; rewind
                    // also needs a position above 0. Other rows get rewind when the cache holds a
                    // saved position above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        MenuItem stopItem = menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            MenuItem rewindItem = menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getSavedPosition(item.uri) > 0) {
                        MenuItem rewindItem = menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Current-track detection is the same here, but the pause and stop choices
                    // read playerState from our playlist.
                    boolean isCurrentTrack = false;
                    if (audioService != null)
                        isCurrentTrack = playlist.isSame(audioService.getPlaylist());
                    if (isCurrentTrack)
                        isCurrentTrack = playlist.isCurrentIndex(position);
                    // The playlist's stored player state drives the entries: play unless this row
                    // is current and Playing, pause while Playing or Preparing, stop unless
                    // Stopped.
                    AudioService.PlayerState state = playlist.playerState;
                    if (!isCurrentTrack || state != AudioService.PlayerState.Playing) {
                        MenuItem playItem = menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    // Rows that are not current get rewind only from a saved cache position above
                    // 0.
                    if (isCurrentTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            MenuItem pauseItem = menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlayerState.Stopped) {
                            MenuItem stopItem = menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            MenuItem rewindItem = menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getSavedPosition(item.uri) > 0) {
                        MenuItem rewindItem = menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache reports the uri as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        MenuItem deleteItem = menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share applies to any valid row, whether or not the cache service is bound.
            if (shareEnabled) {
                MenuItem shareItem = menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the entries added in onEpisodeContextMenu: the item id is the playlist position and
     * the group id is the action. Every handled group returns true, even when its guard skips the
     * work; unknown groups and a position of minus one go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        String eventName;
        String category;
        // A minus-one item id marks an entry that did not come from this list.
        int position = item.getItemId();
        if (position != -1) {
            boolean isCurrentTrack;
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 act only when their enabled flag is set, and all three flags
                // start false. When settings may be written the storage permission step follows;
                // otherwise the write-settings screen comes first and onActivityResult resumes the
                // request.
                case 1:  // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(item.getGroupId(), item.getItemId());
                        } else {
                            requestSettingsPermission(item.getGroupId(), item.getItemId());
                        }
                    }
                    break;
                case 2:  // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(item.getGroupId(), item.getItemId());
                        } else {
                            requestSettingsPermission(item.getGroupId(), item.getItemId());
                        }
                    }
                    break;
                case 3:  // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(item.getGroupId(), item.getItemId());
                        } else {
                            requestSettingsPermission(item.getGroupId(), item.getItemId());
                        }
                    }
                    break;
                // Shares the selected episode as plain text through ACTION_SEND; errors are
                // toasted when the playlist or the item is missing.
                case 4:  // share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                String playingText = buildNowPlayingText(selected);
                                // The empty check falls back to the app name wrapped in
                                // listening_to.
                                if (playingText.length() == 0) {
                                    playingText = ActivityIdResolver.getName(this, themeIndex);
                                    playingText = getString(R.string.listening_to, playingText);
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog for id 3 then
                // starts the right loader for this item.
                case 6:  // track info
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            boolean isLiveStream = infoItem.trackType.isLiveStream();
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play is only for remote, non-live items. A bound cache service is
                // called directly; otherwise the cache service is started with a DOWNLOAD intent
                // carrying AUTOPLAY true. The DOWNLOADED broadcast later makes
                // AudioCacheServiceReceiver start playback.
                case 11:  // download and play
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            eventName = getEventName();
                            category = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same path as download-and-play, but with autoplay off, so the file is only
                // stored.
                case 12:  // download
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:  // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                            audioCacheService.cancelDownload(selected.uri);
                    }
                    break;
                // Stream and play share playItemAt; the cache service decides whether the item
                // plays from a cached file or over the network.
                case 14:  // stream
                    playItemAt(position);
                    eventName = getEventName();
                    category = getActivityTitleForAnalytics();
                    break;
                case 15:  // play
                    playItemAt(position);
                    eventName = getEventName();
                    category = getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track in this same
                // playlist, so a stale menu cannot pause another playlist.
                case 16:  // pause
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = playlist.isSame(audioService.getPlaylist());
                        if (isCurrentTrack)
                            isCurrentTrack = playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:  // stop
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = playlist.isSame(audioService.getPlaylist());
                        if (isCurrentTrack)
                            isCurrentTrack = playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewind on the current track seeks the service to 0 and clears the saved cache
                // position. On any other track it only clears the saved position. The list is
                // redrawn when either happened.
                case 18:  // rewind
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = playlist.isSame(audioService.getPlaylist());
                        if (isCurrentTrack)
                            isCurrentTrack = playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setSavedPosition(playlist.getTrackUri(position), 0);
                            isCurrentTrack = true;
                        } else if (audioCacheService != null) {
                            // Clearing the saved position means playItemAt will send SEEK_TO 0
                            // next time this track starts.
                            audioCacheService.setSavedPosition(playlist.getTrackUri(position), 0);
                            isCurrentTrack = true;
                        } else {
                            isCurrentTrack = false;
                        }
                        if (isCurrentTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy directly through the bound service, or by starting the
                // cache service with a DELETE intent; the DELETED broadcast then shows a toast.
                case 19:  // delete
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", selected.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Groups this menu does not create are handed to the superclass untouched.
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * First step of setting a system sound on devices that need the write-settings permission. It
     * records the request and asks in a dialog. A positive answer opens the system screen for this
     * package with request code 50, and onActivityResult picks up from there.
     */
    private void requestSettingsPermission(int group, int index) {
        pendingGroup = group;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS needs a package: uri so the system opens
                        // the toggle for this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app705674"));
                        startActivityForResult(intent, 50);  // request code for CAN_WRITE_SETTINGS permission
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroup = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager to write the current playlist to its JSON file. The playlist is
     * handed over through the manager's static setter before the SAVE intent is sent, so the
     * service finds it when it runs.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.action.SAVE", null, this, Podcast27910_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27910_playlist.json");
        // This must precede startService, because the intent carries only the file name and not
        // the playlist.
        Podcast27910_PlaylistManager.setPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Creates the two managed dialogs: id 2 shows track details in an inflated layout, id 3 is an
     * indeterminate progress dialog shown while a loader runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            // Cancelling the progress dialog stops the loader and removes the dialog, so the next
            // showDialog(3) builds it anew.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Nothing happens on cancel once infoTask has already been cleared by a finished
                // load.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, keeps share only when shareMenuEnabled is set, and keeps refresh
     * only when the playlist needs it. If a refresh started before the menu existed, the indicator
     * is started now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the toolbar with its share icon.
        if (shareMenuEnabled) {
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

        // Removing refresh also clears refreshMenuItem so the show and hide helpers never touch a
        // removed item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Options menu actions. Handled items set result so the superclass is skipped; shuffle items
     * return false and fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                result = true;
                break;
            // Share text comes first from the service's now-playing text (unless empty or the
            // no-track string) plus the current item's uri. Failing that it comes from our
            // playlist's current item, and failing that from the app name.
            case R.id.share:
                String text = "";
                // hasNowPlaying gates the service path, so a bound but idle service falls through
                // to the playlist.
                if (audioService != null && audioService.hasNowPlaying()) {
                    AudioItem shareItem;
                    String trackTitle;

                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);
                    shareItem = audioService.getCurrentItem();
                    if (shareItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += shareItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText always wraps its text in listening_to.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // The app name obtained through themeIndex is the last fallback.
                if (text.length() == 0) {
                    text = ActivityIdResolver.getName(this, themeIndex);
                    text = getString(R.string.listening_to, text);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // Saves the list position and current track first, then starts a fresh expansion; the
            // receiver replaces the playlist when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackPosition();
                refreshPlaylist();

                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();

                result = true;
                break;
            // Returning false here lets the superclass handle the shuffle items.
            case R.id.shuffle_mode_on:
                result = false;
                break;
            case R.id.shuffle_mode_off:
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Opens the episode screen for the current track only when the service holds this
            // playlist and it has a current index; the playlist is handed over through the
            // manager's static setter. Otherwise a no-current-track toast appears.
            case R.id.goto_current_track:
                boolean success = false;
                if (playlist != null && audioService != null) {
                    success = playlist.isSame(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (success && index != -1) {
                        Intent intent = new Intent(this, Podcast27910_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast27910_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            default:
                break;
        }
        // Only unhandled items reach the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Shows go-to-current-track under exactly the condition its handler checks: service bound,
     * same playlist, current index not minus one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean success = false;
            if (playlist != null && audioService != null) {
                success = playlist.isSame(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (success && index != -1)
                    item.setVisible(true);
                else
                    item.setVisible(false);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Makes the given playlist the service's playlist, keeping the service's current track
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. A service with no playlist
        // simply gets the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.sync is called before the comparisons below.
                Playlist.sync();
                // When the service's playlist does not match ours, the new playlist must at least
                // be the same playlist; otherwise the method returns without handing anything to
                // the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it points at the item the
                    // service reports as current; otherwise the item is looked up in the new list,
                    // first as an item and then by uri. A null current item leaves minus one.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's player state lets the list show playing or paused for the
                // current row.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current index into
     * this activity's private preferences; refreshAdapter reads listIndex back to restore the
     * scroll.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Minus one, when no row is fully visible, is stored as 0 so the restore scrolls to
            // the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be killed.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving in onPause keeps the list position even if the process dies while in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so true is returned; from API 23
     * Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;
        return result;
    }

    /**
     * Stores the track-info state and menu flags read back in onCreate. The dialog's scroll offset
     * is captured only while the dialog is meant to be showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view so a rotated dialog reopens at the same
        // spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the background with an expandable playlist refreshes the ad and checks the
     * manager: EXPANDED starts a new expansion, SAVED reloads the file with the one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus result = Podcast27910_PlaylistManager.getStatus(this);
            // Other statuses leave the current playlist as it is.
            if (result == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds the audio and cache services and registers the four receivers. Each step is guarded by
     * its flag or a null receiver, so a second onStart without onStop does not bind or register
     * twice; onStop undoes each step and resets the guards.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preferred play mode is reread here so changes made in PodcastPreferences apply on
        // return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        ensureAudioServiceBound();

        // The START action goes to the cache service with BIND_AUTO_CREATE, which creates it if
        // needed; cacheConnection then loads the cache file.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // This receiver handles downloads, status changes, deletions, cache loads and cache
        // errors.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
            filter.addCategory(INTENT_FILTER_CATEGORY);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
            filter.addCategory(INTENT_FILTER_CATEGORY);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR");
            filter.addCategory(INTENT_FILTER_CATEGORY);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.ERROR");
            filter.addCategory(INTENT_FILTER_CATEGORY);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the sync task, unbinds both services, unregisters all four receivers, drops cached views and
     * stops the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is saving avoids starting a second SAVE for the same
        // file.
        if (playlistExpandable && !Podcast27910_PlaylistManager.isSaving(this))
            savePlaylist();

        // The sync loop checks isCancelled before each track, so cancelling here stops it from
        // touching the services much longer.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter loses its cache before the cache service is unbound.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSource) null);

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again when next needed, because they are cached lazily.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A foreground colour of minus one is ignored, so the previous toolbar colour stays.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        if (foregroundColor != -1)
            toolbarColor = foregroundColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills dialog 2 from the track fields, or, for dialog 3, starts the loader that matches the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Artist, album, year, stream status and description each have a heading, a divider line
        // and a text view; an empty value hides all three, so the dialog shows only the sections
        // that have data.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0)
                        titleText.setText(trackTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for every section below.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackDescription);
                        view.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out; scrolling
                        // earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // trackInfoScrollY is 0 for fresh results and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // With no pending item, for example when a load ended before recreation, the progress
            // dialog is just removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean isLiveStream = item.trackType.isLiveStream();
                // Live streams get server metadata through MetadataFetchTask; other tracks get tag
                // data from an asset or a remote file.
                if (isLiveStream) {
                    // A stream whose last fetch failed is not fetched again; it shows empty info
                    // at once.
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        TrackInfoLoader.TrackInfoResults listener = new TrackInfoLoader.TrackInfoResults() {
                            @Override
                            public final void onResult(TrackInfo trackInfo) {
                                if (trackInfo == null) {
                                    // Remembering the failed uri makes the next request for this
                                    // stream skip the fetch.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        TrackInfo trackInfo = TrackInfo.empty();
                        showTrackInfo(item, trackInfo);
                    }
                } else {
                    // The result for non-live items is applied through the handler: dialog 3 is
                    // removed and dialog 2 opened with the title, tag fields and the item's
                    // description.
                    pendingItem = item;
                    TrackInfoLoader.TrackInfoResults listener = new TrackInfoLoader.TrackInfoResults() {
                        @Override
                        public final void onResult(final TrackInfo trackInfo) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // infoTask and pendingItem are cleared at once in the callback,
                                // while the dialog work waits for the handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackTitle = item.title;
                                        trackShoutcast = "";
                                        if (trackInfo != null) {
                                            trackArtist = trackInfo.artist;
                                            trackAlbum = trackInfo.album;
                                            String year = trackInfo.year;
                                            if (year != null && year.length() > 0) {
                                                // The tag year is parsed and shown as the year only,
                                                // unlike the full date in buildNowPlayingText.
                                                trackYear = DateUtils.formatDateTime(
                                                        Podcast27910.this,
                                                        DateParser.parse(year).getTime(),
                                                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
                                            } else
                                                trackYear = "";
                                        } else {
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                        }
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read from the APK; the playlist's folder is prefixed when
                    // set.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder "audio" and uri "ep1.mp3" the asset opened is
                            // "audio/ep1.mp3"; an empty or null folder leaves the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Removal is posted so it does not run while the dialog is still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows live-stream details: it clears the loader state, then on the handler's thread swaps
     * progress dialog 3 for dialog 2. Artist, album and year are always blanked, because stream
     * metadata carries none.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // A null or empty TrackInfo gives just the item title with no stream status.
                    if (info == null || info == TrackInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0)
                            trackTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackTitle = item.title;

                        // The stream block lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line with the system line
                        // separator.
                        trackShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newLine;
                        trackShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        trackShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        trackShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        trackShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Plays one row through the service. It sets the playlist's current index, takes the item from
     * the adapter at the same position, and needs both that item and a bound service. The intent
     * carries the index and, when the cache has one, the saved position to seek to.
     */
    private void playItemAt(int position) {
        if (playlist != null) {
            // The index is set before the playlist is handed over, so the service sees the chosen
            // track as current.
            playlist.setCurrentIndex(position);
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // Without a bound service only the index changes; nothing plays.
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                int pos = audioCacheService.getSavedPosition(item.uri);
                // A saved position of 0 is still sent, so a rewound track starts from the
                // beginning.
                if (pos >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", pos);
                }
            }

            startService(intent);
            trackTitleView = null;
            // Binding with the same play intent means the connection callback reconciles playlists
            // once the service is up.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the bound service, our playlist and the
     * REPEAT_MODE key in the shared preferences file named after the sound board activity. A
     * message, when given, is shown with one reused toast, so quick taps replace its text instead
     * of stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app705674.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is created once with an empty text and then only retexted.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The play order of the playlist shown, else of the service's playlist, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder currentShuffleMode() {
        Playlist.PlaybackOrder shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.playbackOrder;
            else if (audioService != null)
                shuffleMode = audioService.getPlaybackOrder();
            else
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sends one track to SetRingtoneService to become a ringtone, notification or alarm sound. It
     * refuses when external storage is not mounted, the index is invalid, the item is a live
     * stream, or a ringtone is asked for on a device reporting PHONE_TYPE_NONE; each refusal is a
     * toast naming the sound type.
     */
    private void setAsSystemSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    // Live streams have no file to copy, so they cannot become system sounds.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone; only an explicit
                        // PHONE_TYPE_NONE blocks ringtones, while notification and alarm sounds
                        // are still allowed.
                        boolean isGsm = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!isGsm && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item itself, the playlist folder so it can find
                            // asset files, and the RingtoneManager type.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the error toasts.
     */
    private String soundTypeName(int ringtoneType) {
        String soundType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws; the callers in this class pass only TYPE_RINGTONE,
                // TYPE_NOTIFICATION or TYPE_ALARM.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    /**
     * True only for a non-null uri that differs from the last failed one; a null uri returns
     * false, so it is treated like a known failure and skips the fetch.
     */
    private boolean differsFromLastBad(String uri) {
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml))
                result = true;
        }
        return result;
    }

    /**
     * Checks that the cache service is bound, the uri is non-empty and the file at the cache's
     * path for that uri exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the service holds a playlist isSame as ours, whether it is playing, paused or
     * stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Stores the text in statusText so it survives recreation, then writes it to the title view,
     * looked up and cached on first use.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * If the menu item exists the indicator is started and no deferral is needed; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to start it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Any deferred start is cancelled too, so a later menu creation does not bring the indicator
     * back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds to the audio service with its START action and player type 2 unless it is bound or a
     * bind is already in flight.
     */
    private void ensureAudioServiceBound() {
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays again. A template
     * playlist with the id, modes and episode activity is set on the manager first, then the
     * EXPAND intent sends the four array ids and file name, and asks for a save afterwards.
     * PLAYLIST_EXPANDED or ERROR ends the refresh indicator started at the end.
     */
    private void refreshPlaylist() {
        Intent pmIntent = new Intent("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27910_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Podcast27910/podcast_playlist_705674_245803_27910";
        builder.addMode = Playlist.AddMode.MANUAL;
        builder.playbackOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app705674.Podcast27910_Episode";
        // The template holds no tracks; it carries the settings the expanded playlist should have.
        Podcast27910_PlaylistManager.setPlaylist(builder.build());
        pmIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27910_track_files);
        pmIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27910_track_titles);
        pmIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27910_track_descriptions);
        pmIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27910_track_types);
        pmIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME", "Podcast27910_playlist.json");
        // With this flag the expanded result is also written to the JSON file, which is why the
        // EXPANDED handler does not save.
        pmIntent.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        showRefreshAction();
    }

    /**
     * Installs an adapter on first use or swaps the playlist and cache into the existing one, then
     * restores the saved scroll position. If auto-play is pending, it starts track 0 when the
     * service is stopped, or paused on a different playlist.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast27910));
            } else {
                PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                        adapter.setCache(audioCacheService);
                }
            }

            // listIndex is written by savePlaybackPosition; the default 0 scrolls to the top.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(position);
            }

            // A service that is playing, or paused on this playlist, is left alone so the user's
            // session is not interrupted.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playItemAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row, passing the index in TRACK_INDEX and the
     * playlist through the manager's static setter. The launch runs through AdHelper.runAfterAd;
     * negative positions are ignored.
     */
    @Override
    public void onEpisodeSelected(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast27910_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast27910_PlaylistManager.setPlaylist(playlist);
            AdHelper.runAfterAd(this, new ActivityLaunchAction(this, intent));
        }
    }

    /**
     * Background pass that brings cache entries in line with storage and with the service.
     * Downloaded flags whose files are gone are cleared, queued items are downloaded when storage
     * is writable, and stale playing or streaming marks are reset. The service's current item gets
     * its live state. onPostExecute redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache entry is changed, so the list is redrawn only when
            // needed.
            boolean dataChanged = false;
            if (playlist != null && audioCacheService != null) {

                // Storage that cannot be read makes every downloaded flag look orphaned; storage
                // that cannot be written blocks queued downloads.
                boolean removeOrphans = StorageUtils.isReadable();
                boolean autoDownload = StorageUtils.isWritable();
                if (audioService != null) {
                    boolean isServicePlaylist = playlist.isSame(audioService.getPlaylist());
                    AudioItem serviceItem;
                    // The service's current item is used only when the service holds our playlist.
                    if (isServicePlaylist)
                        serviceItem = audioService.getCurrentItem();
                    else
                        serviceItem = AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded flag stays only when storage is readable and the
                                // file exists. Readable storage with the file present keeps the
                                // flag; readable storage with the file missing, or unreadable
                                // storage, clears it.
                                if (cacheItem.downloaded && !(removeOrphans && cachedFileExists(uri))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items start downloading without autoplay
                                // when storage is writable.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream())
                                        audioCacheService.download(item.uri, false, false);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any item other than the
                                    // service's current one is reset to STOPPED.
                                    if (!isServiceItem || !isServicePlaylist) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The service's current item is set to STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; a stopped service leaves the entry as
                            // the loop set it.
                            if (isServicePlaylist && isServiceItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are checked, with the
                    // same rule as above.
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(removeOrphans && cachedFileExists(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            }
            Boolean result = new Boolean(dataChanged);
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boxed result from doInBackground says whether any entry changed.
            Boolean dataChanged = (Boolean) result;

            // A cancelled task does not touch the list, even if it finished its loop.
            if (!isCancelled() && dataChanged.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to cache-service broadcasts: status changes redraw the list, finished or
     * already-cached downloads may start playback, deletions and errors toast, and a loaded cache
     * file starts a sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The uri must belong to our playlist; its index there becomes the track to play.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int currentIndex = -1;
                    if (playlist != null)
                        currentIndex = playlist.indexOfUri(uri);
                    if (currentIndex != -1) {
                        // Autoplay, set by the download-and-play menu entry, hands our playlist to
                        // the service and starts the PLAY action at that index, then makes sure
                        // the activity is bound.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            Intent playIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, Podcast27910.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", currentIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            ensureAudioServiceBound();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {
                // Only deletions of tracks in our playlist produce the toast.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast27910.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {
                // Only this activity's cache file triggers a sync, since the cache service may
                // load other files for other screens.
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast27910_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute(new Void[0]);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors without a message are dropped silently.
                String message = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast27910.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to audio-service broadcasts, but only while the service holds our playlist: state
     * changes redraw the list, position changes move the seek bar and time label, errors replace
     * the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored so this list does not show someone
            // else's progress.
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in milliseconds, as formatted by TimeFormatter; 0 is
                        // used when the extra is missing.
                        int position = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {
                    // setTrackTitle also stores the error in statusText, so it survives
                    // recreation.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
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
     * Reacts to the playlist manager: a loaded or expanded playlist replaces ours and is synced
     * with the service, a failed load starts an expansion, and an expansion error stops the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluates whether the service follows our old playlist before the field is
                // replaced: false without a service, true when the service holds none or holds one
                // isSame as ours, false when it holds another.
                boolean isServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = currentShuffleMode();
                Playlist p = null;
                // The manager hands the result over through its static getter; a null result
                // leaves everything unchanged.
                p = Podcast27910_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Repeat is reset to OFF while shuffle keeps the previous order; the playlist
                    // is then synced with the service, shown, and saved back so the file carries
                    // these settings.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing loadable on disk, so the whole playlist is built again from the resource
                // arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, without the save, and the refresh
                // indicator is stopped afterwards.
                boolean isServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = currentShuffleMode();
                Playlist p = null;
                p = Podcast27910_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped even when the manager returned no playlist, so the indicator does not
                // keep running.
                hideRefreshAction();
            } else if ("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev245803.app705674.Podcast27910.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws for any string that
                // is not one of its constants.
                String statusCode = intent.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // Only ERROR_EXPANDING is handled, by stopping the refresh indicator; other
                    // error statuses leave the screen as it is.
                    PlaylistStatus result = PlaylistStatus.valueOf(statusCode);
                    switch (result) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
