/*
 * Shows one podcast episode from a shared playlist, and controls its playback through a bound
 * audio service and its download through a bound cache service. onStart picks the playlist and
 * track, binds both services and registers three broadcast receivers; onStop saves the cache,
 * unbinds and unregisters them, so bindings and receivers live from start to stop. The connection
 * callbacks reconcile the activity's playlist with the service's. The receivers then keep the seek
 * bar, play and pause buttons, status text and menu items current, acting only on broadcasts about
 * the shown track, matched by index or by uri. Playback is requested by starting the audio service
 * with action intents that carry the track index, player type 2 and a seek position.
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

import java.util.Date;

public class Podcast27904_Episode extends MivorioActivity {

    /**
     * Each receiver is null while unregistered. onStart creates and registers one only when its
     * field is null, and onStop unregisters it and sets it back to null, so a repeated onStart
     * never registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * audioBound becomes true only after onServiceConnected gets a non-null service.
     * audioBindRequested stops onStart from asking for a second bind while a first one is still
     * pending. onStop resets both when it unbinds.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pair of flags as for the audio service, but for the cache service. cacheBound is set on
     * connect even when the binder's reference is empty.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    /**
     * Taken from the binder on connect and set to null on disconnect or in onStop, so every use
     * checks it for null first.
     */
    private AudioService audioService;

    /**
     * Playlist of episodes being browsed. It comes from Podcast27904_PlaylistManager, and is
     * replaced by the service's own playlist object when both describe the same list.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    /**
     * Resolved once in onCreate from the class name string; showTrack passes it to
     * ActivityIdResolver.getName.
     */
    int podcastIndex = -1;
    /**
     * Index of the shown item in playlist, or -1 while nothing is shown. Only showTrack changes
     * it, and only when the index yields an item. It is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
     * it removes the share item.
     */
    private boolean showShare = false;
    /**
     * Playback mode used by the play button and the "play" context entry. It starts as STREAM and
     * is replaced from the preferences in every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so every
     * visibility update checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    /**
     * View references looked up lazily. onStop clears seekBar and statusText so that lookups after
     * a restart fetch them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity. It
     * delays the status reset after a delete.
     */
    private final Handler handler = new Handler();
    private TextView statusText;
    private TextView timeTotalText;
    /**
     * Tint for the player buttons and texts. applyToolbarColor replaces it with the theme color
     * when the theme lookup gives an id, or with an explicit color.
     */
    private int toolbarColor = -536870913;
    private int swatchColor;
    /**
     * blinkVisible flips on every blinker tick. blinking records that blinking is wanted, so
     * onStart can restart it after onStop has stopped the blinker.
     */
    private boolean blinkVisible;
    private boolean blinking;
    /**
     * Static, so shared by every instance of the activity. The download, cancel and delete menu
     * items, and the download context entries, appear only while it is true.
     */
    private static boolean downloadsEnabled = false;
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Blinks the current-time text by showing or hiding it on each run of the RepeatingTask,
     * driven by startBlinking and stopBlinking.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime or startBlinking has a looked-up text view to work
            // on.
            if (timeCurrentText != null) {
                if (blinkVisible)
                    timeCurrentText.setVisibility(TextView.VISIBLE);
                else
                    timeCurrentText.setVisibility(TextView.INVISIBLE);

                // The flag is read before it is flipped, so each tick does the opposite of the
                // tick before.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * While the service is playing or paused, copies its position onto the seek bar if the
     * service's playlist and current index match the shown track. It reschedules itself every 1000
     * ms only while the service plays, so a pause ends the loop after one more update. Example: a
     * position of 65000 sets progress 65000, and TimeFormatter.formatMillis turns it into the time
     * text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean sameAsService = false;
                if (playlist != null) {
                    sameAsService = playlist.isSame(audioService.getPlaylist());
                }

                boolean sameAsCurrent = sameAsService && audioService.currentTrackIndex == trackIndex;
                if (sameAsCurrent) {
                    int seekPos = audioService.getPosition();
                    // A zero or negative position shows as progress 0 and "0:00".
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatMillis(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Posting through the seek bar runs the next update on the UI thread. A position
                // for another track still keeps the loop alive while the service plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Reconciles the activity's playlist with the service's when the audio service binds. It
     * starts from the service's current state, so the UI is correct even when another screen
     * started playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only holds a reference to the service; get() can give null, and then
            // nothing is marked bound.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            if (audioService != null) {
                audioBound = true;

                // Draws the seek bar and buttons from the service's state before the playlists are
                // reconciled.
                refreshPlayerUi();

                // With a playlist of its own, the activity gives it to an empty service as player
                // type 2. If both playlists are the same, it adopts the service's object so both
                // share the current index. If they differ, it takes over only when the service is
                // not preparing, playing or paused, so other playback is not interrupted.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Use the activity's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSame(servicePlaylist)) {
                        // Same playlist, so don't change it
                        playlist = servicePlaylist;
                    } else {
                        PlayerState state = servicePlaylist.playerState;
                        if (state == PlayerState.Preparing || state == PlayerState.Playing || state == PlayerState.Paused) {
                            // Keep existing playlist
                        } else {
                            // Use the activity's playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // The goto and download items depend on the service's playlist, so the menu is
                    // rebuilt.
                    supportInvalidateOptionsMenu();

                    // The service is paused on this track with the same item
                    if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == PlayerState.Paused) {

                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    // Without a playlist, the activity adopts the service's list only when the
                    // service player is type 2 and the list's activityClassName equals this class
                    // name, or its activityId occurs in it; it then shows the service's current
                    // track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            // the player is already up and running, so
                            // check to see if it's the same playlist
                            String myClassName = Podcast27904_Episode.this.getClass().getName();
                            boolean isSamePlaylist = myClassName.equals(servicePlaylist.activityClassName) ||
                                    myClassName.contains(servicePlaylist.activityId);

                            if (isSamePlaylist) {
                                playlist = servicePlaylist;

                                // force show
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the reference; every later service call is guarded by a null check.
            audioBound = false;
            audioService = null;
        }

    };

    /**
     * Returns the file of the shown track, or "" when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentFile() {
        String fromUri = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                fromUri = item.uri;
        }

        return fromUri;
    }

    /**
     * Looks up the seek bar once and caches it in the field. Callers read the field seekBar after
     * a non-null result.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Visibility of the time text stays as it was on the last tick.
     */
    private void stopBlinking() {
        blinking = false;
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Needs the time text to be looked up already; if it isn't, nothing starts and blinking stays
     * unchanged. The text is made visible at once so blinking always starts from a shown state.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (timeCurrentText != null) {
                blinking = true;
                blinker.start();
                timeCurrentText.setVisibility(TextView.VISIBLE);
            }
        }
    }

    /**
     * Syncs the seek bar, time texts and buttons with the service. When the service is prepared on
     * the shown track, its live duration and position are used and the update loop starts if it
     * plays. Otherwise the cache service's saved position for the item's uri is used. The seek bar
     * listener is installed again on each call.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean sameAsService = false;
            if (playlist != null) {
                sameAsService = playlist.isSame(audioService.getPlaylist());
            }

            boolean sameAsCurrent = sameAsService && audioService.currentTrackIndex == trackIndex;

            // Positions and duration are in milliseconds, e.g. a duration of 180000 gives a
            // maximum of 180000 and a total time of formatMillis(180000).
            if (audioService.isPrepared() && sameAsCurrent) {
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatMillis(seekPos));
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

                // Starts the once-a-second loop only while playing; a paused track gets this
                // single snapshot.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // Not the service's current track, so the bar shows where this episode was last
                // left.
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                if (audioCacheService != null && item != null) {
                    int seekPos = audioCacheService.getSavedPosition(item.uri);
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatMillis(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, only the bar resets; the time text keeps
                    // its last value.
                    seekBar.setProgress(0);
                }
            }

            // Replaces any earlier listener, since this method runs many times.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. Programmatic setProgress calls from the update
                    // loop and from the receivers arrive with fromUser false, so they never seek
                    // the service again.
                    if (fromUser && audioService != null) {
                        boolean sameAsService = false;
                        if (playlist != null) {
                            sameAsService = playlist.isSame(audioService.getPlaylist());
                        }

                        boolean sameAsCurrent = sameAsService && audioService.currentTrackIndex == trackIndex;
                        // The service seeks only when it is on the shown track. For any other
                        // track the drag just stores a position, which getSeekPosition later
                        // passes as SEEK_TO when play starts.
                        if (sameAsCurrent)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        // Saved positions are keyed by the item's uri, the same key playWithMode
                        // and restoreProgress use.
                        if (audioCacheService != null)
                            audioCacheService.setSavedPosition(getCurrentFile(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                    // Nothing for now
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    // Nothing for now
                }
            });

            // Shows pause only when the service is playing and on this track; otherwise shows
            // play.
            updatePlayPauseButtons(audioService.isPlaying() && sameAsCurrent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast27904_activity_title);

        // Both buttons get click listeners and are registered for the context menu, so a long
        // press opens the play and download choices.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // buttonsView also gets a click listener, swapped by updatePlayPauseButtons.
        if (buttonsView != null)
            this.registerForContextMenu(buttonsView);

        // Resolved only once, while the field still holds -1.
        if (podcastIndex == -1)
            podcastIndex = ActivityIdResolver.getActivityId(this, "com.mivorio.dev245803.app705674.Podcast27904");

        // Restores the shown index. showTrack runs here only if a playlist is already present;
        // otherwise onStart shows the saved index after it loads the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Without a restored index, the track comes from the TRACK_INDEX extra, using the
        // manager's current playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27904_PlaylistManager.getCurrentPlaylist();
                showTrack(newIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 means "take the color from the theme" in applyToolbarColor.
        applyToolbarColor(-1);
    }

    /**
     * Both listeners are created once, so updatePlayPauseButtons can swap them onto buttonsView.
     */
    private View.OnClickListener playClickListener = new PlayClickListener();
    private View.OnClickListener pauseClickListener = new PauseClickListener();

    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Plays in the mode read from preferences in onStart.
            playWithMode(playerMode);
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Needs a playlist and a valid trackIndex, or nothing happens. Local or file items play at
     * once. Stream-only or non-remote items are left alone. Remote items play from cache when
     * cached; otherwise they stream in STREAM mode, and in any other mode they download with
     * autoplay. Remote items without a cache service show an error toast.
     */
    private void playWithMode(PlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // The service gets this playlist and is marked active before the play intent, so
            // TRACK_INDEX refers to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isFile()) {
                    // local or offline file
                    Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    // Extras: the shown index, player type 2 for this player, and the seek bar's
                    // progress in ms as the start position.
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                    int seekFrom = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekFrom);
                    // The start position is also saved, so the saved and the played position
                    // agree.
                    if (audioCacheService != null)
                        audioCacheService.setSavedPosition(item.uri, seekFrom);

                    // Status is set before the service reports; its STATE_CHANGED broadcast
                    // updates the status afterwards.
                    setStatusText(CacheItem.CacheState.PLAYING);

                    startPlayback(intent);
                } else if (item.isStream() || !item.isRemote()) {
                    // The item is a stream only item or we can't download it
                } else if (audioCacheService != null){
                    // downloadable
                    if (audioCacheService.isCached(item.uri)) {
                        // The item has already been downloaded
                        Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                        int seekFrom = getSeekPosition();
                        intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekFrom);
                        audioCacheService.setSavedPosition(item.uri, seekFrom);

                        // STREAMING is shown only when the service is already on this very file
                        // and reports streaming; otherwise PLAYING is shown.
                        boolean streaming = false;
                        if (audioService != null) {
                            String currentFile = audioService.getCurrentItem().uri;
                            if (isCurrentFile(currentFile)) {
                                streaming = audioService.isStreaming();
                            }
                        }

                        if (streaming) {
                            setStatusText(CacheItem.CacheState.STREAMING);
                        } else {
                            setStatusText(CacheItem.CacheState.PLAYING);
                        }

                        startPlayback(intent);
                    } else {
                        // Not cached: STREAM mode plays from the remote uri now instead of
                        // downloading first.
                        if (mode == PlaybackMode.STREAM) {
                            // stream now
                            Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                            int seekFrom = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekFrom);
                            audioCacheService.setSavedPosition(item.uri, seekFrom);

                            // PLAYING is shown only if the service is on this file and plays it
                            // from the cache; otherwise STREAMING.
                            boolean cached = false;
                            if (audioService != null) {
                                String currentFile = audioService.getCurrentItem().uri;
                                if (isCurrentFile(currentFile)) {
                                    cached = audioService.isPlayingFromCache();
                                }
                            }

                            if (cached) {
                                setStatusText(CacheItem.CacheState.PLAYING);
                            } else {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            }

                            startPlayback(intent);
                        } else {
                            // Downloads only when the cache state allows it and storage is
                            // available. The position is saved first, so autoplay resumes there.
                            // This is the same download call the "download and play" context entry
                            // makes. A false result means the download did not start, and a toast
                            // reports it.
                            if (canDownload(item.uri)) {
                                String fromUri = item.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (StorageUtils.isAvailable()) {
                                        audioCacheService.setSavedPosition(item.uri, getSeekPosition());
                                        if (!audioCacheService.download(fromUri, false, true))
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts the service first, so it keeps running after this activity unbinds. It binds when no
     * binding exists yet; onServiceConnected then refreshes the UI. When already bound, the UI
     * refreshes at once.
     */
    private void startPlayback(Intent intent) {
        this.startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }

    }

    /**
     * When the cache service binds, it loads this activity's cache file, shows the shown item's
     * cache status and restores its saved position. The position is restored only when the service
     * is not on this track, so a live position is never overwritten.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            if (audioCacheService != null) {
                // The named cache must be loaded before any state or saved position is read from
                // it.
                audioCacheService.loadCache(getCacheName());

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);

                        boolean sameAsService = false;
                        if (audioService != null)
                            sameAsService = playlist.isSame(audioService.getPlaylist());

                        // When audioService is null, sameAsService is false and the &&
                        // short-circuits, so audioService.currentTrackIndex is never read here.
                        boolean sameAsCurrent = sameAsService && audioService.currentTrackIndex == trackIndex;
                        // Skips the restore while the service is on this track, since the live
                        // position there is newer than the saved one.
                        if (audioService == null || !sameAsCurrent)
                            restoreProgress(item.uri);
                    }

                    updateOptionsMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the reference; cache calls elsewhere are guarded by null checks.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Null or empty file names never match, so broadcasts without a file are ignored even when the
     * shown item's uri is empty.
     */
    private boolean isCurrentFile(String fromFile) {
        return fromFile != null && fromFile.length() > 0 &&
                fromFile.equals(getCurrentFile());
    }

    /**
     * True only when a service is bound, it holds this playlist and it is on the shown track.
     * Callers rely on it to use audioService without another null check.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Counts QUEUED and DOWNLOADING as in progress; always false without a cache service.
     */
    private boolean isDownloading(String fromFile) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(fromFile);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
                downloading = true;
        }
        return downloading;
    }

    /**
     * Allows a download in any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; NONE,
     * CANCELLED, ERROR, STREAMING and PAUSED all allow it. Always false without a cache service.
     */
    private boolean canDownload(String fromFile) {
        boolean canDownload = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(fromFile);
            if (cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING)
                canDownload = true;
        }
        return canDownload;
    }

    /**
     * True when the service holds this playlist, whatever its current track is.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist());
    }

    /**
     * These setters look up their view on first use and skip silently when the layout has no such
     * view.
     */
    private void setCurrentTime(String timeValue) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);

        if (timeCurrentText != null)
            timeCurrentText.setText(timeValue);
    }

    private void setTotalTime(String timeValue) {
        if (timeTotalText == null)
            timeTotalText = (TextView)findViewById(R.id.time_total);

        if (timeTotalText != null)
            timeTotalText.setText(timeValue);
    }

    private void setStatusMessage(String text) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(text);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Puts the bar and the time text back to 0 and "0:00" without touching the service.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Pauses only when the service is on the shown track. The cache state for the uri is marked
     * PAUSED first, then the PAUSE action is sent through startService. In every other case it
     * does nothing.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean sameAsService = playlist.isSame(audioService.getPlaylist());
            boolean sameAsCurrent = sameAsService && audioService.currentTrackIndex == trackIndex;
            if (sameAsCurrent) {
                if (audioCacheService != null)
                    audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
                startService(new Intent("com.mivorio.dev245803.app705674.audio.action.PAUSE", null, getApplicationContext(),
                        AudioService.class));
            }
        }
    }

    /**
     * Reacts to audio service broadcasts. A state change is "ours" only for player type 2 when the
     * playlist's current index is the shown track and the broadcast item matches the playlist's
     * current item. Any other state change is treated as playback elsewhere.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app705674.extra.CURRENT_ITEM");

                boolean ours = false;
                if (playerType == 2 &&
                        playlist != null && item != null) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        ours = item.isSameAs(currentItem);
                    }
                }

                // Someone else is playing: the bar resets, play is shown and the time blinks.
                if (!ours) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                } else {
                    // The state extra must be a PlayerState constant name; Enum.valueOf throws for
                    // null or unknown names.
                    PlayerState playerState = PlayerState.valueOf(playerStateName);

                    updatePlayPauseButtons(playerState == PlayerState.Playing);

                    if (playerState == PlayerState.Playing) {
                        refreshPlayerUi();

                        startBlinking();

                        // Set status to playing or streaming
                        String fromFile = getCurrentFile();
                        // Shows the cache's own state, e.g. STREAMING or DOWNLOADED, and falls
                        // back to PLAYING when the cache reports NONE.
                        setStatusText(resolveCacheStatus(
                                fromFile, CacheItem.CacheState.PLAYING));

                    } else if (playerState == PlayerState.Paused) {
                        // Blinking stops on pause so the paused time stays visible.
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playerState == PlayerState.Stopped) {
                        // Stopped: the bar goes back to 0 and the status falls back to STOPPED,
                        // which setStatusText shows as blank.
                        resetProgress();

                        startBlinking();

                        String fromFile = getCurrentFile();
                        setStatusText(resolveCacheStatus(
                                fromFile, CacheItem.CacheState.STOPPED));
                    } else if (playerState == PlayerState.Preparing) {
                        // While preparing, "buffering" is shown only for remote items the cache
                        // does not hold.
                        startBlinking();

                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                boolean cached = false;
                                if (audioCacheService != null) {
                                    cached = audioCacheService.isCached(item.uri);
                                }

                                if (!cached)
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Only a playing state can change whether the goto item should show.
                    if (PlayerState.valueOf(playerStateName) == PlayerState.Playing) {
                        updateGotoItem();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file, and each one is also saved as the
                // resume point.
                String fromFile = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");

                if (isCurrentFile(fromFile)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setSavedPosition(fromFile, seekPosition);
                }
            } else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored
            } else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action)) {
                // Get new track and refresh data
                int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it differs from the shown one and
                // the service plays this playlist.
                if (trackIndex != Podcast27904_Episode.this.trackIndex && isPlaylistActive()) {
                    Podcast27904_Episode.this.showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {
                // Playback errors show only while a service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * STOPPED and READY are shown as empty text, so no misleading label appears; every other state
     * shows its label.
     */
    private void setStatusText(CacheItem.CacheState cacheState) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            // Make sure we don't show misleading text during playback
            // so suppress ready & stopped states from the status
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(cacheState.getLabel(this));
        }
    }

    /**
     * Example: a cache state of DOWNLOADED is returned as is. NONE, or no bound cache service,
     * returns defaultStatus instead.
     */
    private CacheItem.CacheState resolveCacheStatus(String fromFile, CacheItem.CacheState defaultStatus) {

        CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getState(fromFile);
        }

        if (cacheStatus == CacheItem.CacheState.NONE) {
            cacheStatus = defaultStatus;
        }

        return cacheStatus;
    }

    /**
     * Exactly one of play and pause is visible, and a click anywhere on the button area does the
     * visible button's action.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
    }

    /**
     * Reacts to download progress, cancel and error broadcasts, and only for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (fromFile.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.TOTAL_BYTES", 0);

                        // With a known total, both byte counts pass through
                        // TimeFormatter.toProgressValue so they share one scale for the bar. An
                        // unknown total of 0 shows only the byte count received.
                        if (totalBytes > 0) {
                            int progress = TimeFormatter.toProgressValue(progressBytes);
                            int max = TimeFormatter.toProgressValue(totalBytes);

                            String status = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(status);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once progress reaches max, e.g. when both
                                // converted values are equal.
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String status = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(status);
                        }
                        // Download state changes may turn the download and cancel items on or off.
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (fromFile.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                            downloadProgress.setVisibility(View.GONE);
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (fromFile.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusText(CacheItem.CacheState.ERROR);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                            downloadProgress.setVisibility(View.GONE);
                        updateOptionsMenu();
                    }
                }
            }
        }
    }

    /**
     * One file name serves to load the cache on connect, to save it in onStop and to match LOADED
     * broadcasts.
     */
    private String getCacheName() {
        return "Podcast27904_cache.dat";
    }

    /**
     * Reacts to cache service broadcasts. Apart from LOADED, which matches by cache file name,
     * each action matches the shown file by uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                if (fileName != null && fileName.equals(getCacheName())) {
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                            downloadProgress.setVisibility(View.GONE);
                        updateOptionsMenu();
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            Intent playIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            setStatusText(CacheItem.CacheState.PLAYING);

                            if (audioCacheService != null && playlist != null) {
                                // isCurrentTrackActive guarantees audioService is non-null here.
                                // -1 marks "no live position", e.g. when the service is on another
                                // track, and then only the state is stored.
                                int seekFrom = isCurrentTrackActive() ? audioService.getPosition() : -1;
                                if (seekFrom != -1)
                                    audioCacheService.setPositionAndState(fromUri, seekFrom, CacheItem.CacheState.PLAYING);
                                else
                                    audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                            }

                            playIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                            startPlayback(playIntent);
                        } else {
                            setStatusText(CacheItem.CacheState.DOWNLOADED);
                            if (audioCacheService != null && playlist != null) {
                                int seekFrom = isCurrentTrackActive() ? audioService.getPosition() : -1;
                                if (seekFrom != -1)
                                    audioCacheService.setPositionAndState(fromUri, seekFrom, CacheItem.CacheState.DOWNLOADED);
                                else
                                    audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The runnable reads the fields when it runs, so it uses the services
                            // bound at that moment, or only updates the menu if neither is bound.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Get cache state and set status to that
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        else if (audioCacheService != null)
                                            setStatusText(audioCacheService.getState(getCurrentFile()));
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }

                                    updateOptionsMenu();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast27904_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusText(CacheItem.CacheState.ERROR);
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file under FILE rather than FROM_URI, and a state name
                // that must match a CacheState constant, or valueOf throws.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String cacheStateName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATUS");
                        if (cacheStateName != null) {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(cacheStateName);
                            setStatusText(cacheState);
                            updateOptionsMenu();
                        }
                    }
                }
            }
        }

    }

    /**
     * The order matters: the playlist and track are shown first, then both services are bound, the
     * receivers registered and the UI refreshed. Binding is asynchronous, so the connection
     * callbacks later re-apply status, progress and playlist with the live services.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The blinking flag survives onStop, which stopped the blinker itself.
        if (blinking)
            startBlinking();

        if (playlist == null) {
            playlist = Podcast27904_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast27904_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A trackIndex already set, from a saved state or an earlier showTrack, wins over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1)
                        showTrack(newIndex);
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action and player type 2. The flag set first keeps a second onStart
        // from binding again while this bind is pending.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            this.bindService(
                    new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null,
                            getApplicationContext(), AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered at runtime, so they receive only between this onStart and
        // the matching onStop.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter(
                    "com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, downloadFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Before the audio service connects, audioService is null and this only looks up the seek
        // bar.
        refreshPlayerUi();
    }

    /**
     * Shows the item at the given index and makes it the current trackIndex. An index with no item
     * is ignored and the previous track stays. It fills the texts, cache status, saved progress
     * and duration, updates the menus, then mirrors the service's player state the same way the
     * state receiver does.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                // A parseable date shows as a span relative to now, at minute resolution with
                // abbreviated units and months. An unparseable date shows its raw string, and an
                // empty date hides the field.
                String published = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null)
                        published = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        published = item.date;
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);

                TextView trackText = (TextView)findViewById(R.id.track_text);
                String trackCount = "";
                if (this.trackIndex != -1 && playlist != null) {
                    // The shown number is one-based, e.g. index 0 in a list of 5 fills x_of_y with
                    // 1 and 5.
                    trackCount = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackCount);
                        trackText.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(TextView.GONE);
                    }
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
                if (published != null && published.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(published);
                        dateText.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (dateText != null)
                        dateText.setVisibility(TextView.GONE);
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // is.
                    if (description != null)
                        descriptionText.setText(description);
                    else
                        descriptionText.setText(getString(R.string.no_description));
                }

                String artist = item.artist;
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                // Heading, divider and text for the artist show or hide together, depending on
                // whether the artist is non-empty.
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(TextView.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(TextView.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(TextView.GONE);
                }

                // Get cache state and set status to that

                String fromFile = item.uri;
                // The cache status and saved position show first; the service's state below can
                // override both.
                refreshStatus(fromFile);
                restoreProgress(fromFile);

                // The item's duration is in seconds and the seek bar works in ms, e.g. 1800 s
                // gives a maximum of 1,800,000. A duration of 0 or less leaves the bar's maximum
                // and the total time unchanged.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                updateGotoItem();
                updateOptionsMenu();

                // Only when a service is bound; otherwise the cache status set above stays until
                // the service connects.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    PlayerState playerState = audioService.getPlayerState();
                    if (playerState == PlayerState.Playing) {
                        refreshPlayerUi();

                        startBlinking();

                        setStatusText(resolveCacheStatus(
                                getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (playerState == PlayerState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playerState == PlayerState.Stopped) {
                        resetProgress();

                        startBlinking();

                        setStatusText(resolveCacheStatus(
                                getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (playerState == PlayerState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            // Same item as above, fetched again by the index just stored.
                            item = playlist.getItem(this.trackIndex);
                            if (item != null && item.isRemote()) {
                                boolean cached = false;
                                if (audioCacheService != null) {
                                    cached = audioCacheService.isCached(item.uri);
                                }

                                if (!cached)
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityIdResolver.getName(this, podcastIndex)).append(")");
            }
        }
    }

    /**
     * Does nothing until the cache service is bound.
     */
    private void refreshStatus(String fromFile) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(fromFile);
            setStatusText(cacheState);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27904_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Only positive saved positions are applied; 0 leaves the bar as it is.
     */
    private void restoreProgress(String fromFile) {
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getSavedPosition(fromFile);
            if (seekPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.formatMillis(seekPos));
            }
        }
    }

    /**
     * The goto item is visible only when a service holds this playlist, a track is shown and the
     * playlist's current index differs from it. The menu is rebuilt only when that visibility
     * actually changes.
     */
    private void updateGotoItem() {
        // Update the goto playing item if possible
        if (gotoTrackItem != null) {
            boolean shouldShow = gotoTrackItem.isVisible();
            boolean visible = true;
            if (audioService == null || trackIndex == -1 || !isPlaylistActive())
                visible = false;
            else if (playlist != null && playlist.getCurrentIndex() == trackIndex)
                visible = false;

            if (shouldShow != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                    //noinspection AndroidLintInlinedApi
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Adds an entry only if its id is not in the menu yet, so repeated calls never add duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(0, id, 0, stringId);
    }

    /**
     * Builds choices from state. A remote, uncached item offers download, cancel, stream, pause
     * and stop as allowed; any other item offers play, pause and stop depending on the service.
     * Rewind needs progress above 0, and delete needs a cached file. Ids 11 to 19 are handled in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() &&
                        !audioCacheService.isCached(getCurrentFile())) {
                    // Download choices also need downloadsEnabled, so they stay hidden while it is
                    // false.
                    if (downloadsEnabled && canDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isDownloading(getCurrentFile()))
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                    if (canStream(getCurrentFile()))
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                    // isCurrentTrackActive is true only with a bound service, so the && keeps
                    // audioService from being read when null.
                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isCurrentTrackActive() &&
                            (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);

                } else if (audioService != null) {
                    // Play shows unless the service is already playing this track.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isCurrentTrackActive() &&
                            (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else {
                    // audioService is null in this branch, so isCurrentTrackActive is false, the
                    // || short-circuits and play is always added.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind only makes sense once the bar has moved from 0.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

                if (audioCacheService.isCached(getCurrentFile()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Allows streaming in any state except STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED;
     * always false without a cache service.
     */
    private boolean canStream(String fromFile) {
        boolean canStream = false;

        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(fromFile);
            if (cacheState != CacheItem.CacheState.STREAMING &&
                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                    cacheState != CacheItem.CacheState.PLAYING &&
                    cacheState != CacheItem.CacheState.PAUSED)
                canStream = true;
        }

        return canStream;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The ids match the ones added in onCreateContextMenu.
        switch (item.getItemId()) {
            case 11: { // download and play
                // Without a bound cache service the request goes as a DOWNLOAD intent with
                // AUTOPLAY true. The DOWNLOADED broadcast with that flag later starts playback in
                // the cache receiver.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false, true);
                else {
                    Intent intent = new Intent(
                            "com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
                    startService(intent);
                }

                getActivityTitleForAnalytics();

                break;
            }

            case 12: { // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            case 13: { // cancel download
                // Cancelling needs a bound cache service; otherwise the choice does nothing.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                break;
            }

            case 14: { // stream
                // Forces streaming regardless of the preferred mode.
                playWithMode(PlaybackMode.STREAM);

                getActivityTitleForAnalytics();

                break;
            }

            case 15: { // play
                playWithMode(playerMode);

                getActivityTitleForAnalytics();

                break;
            }

            case 16: { // pause
                // pausePlayback makes the same check again, so this guard only avoids a call.
                if (isCurrentTrackActive())
                    pausePlayback();
                break;
            }

            case 17: { // stop
                // Stops the service whenever it holds this playlist, even on another track.
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class));
                }
                break;
            }

            // Rewind moves the service to 0, saves 0 as the resume point and resets the bar.
            case 18: { // rewind
                if (isCurrentTrackActive()) {
                    // isCurrentTrackActive() guarantees audioService is non-null. The rewind
                    // applies to the shown track when the service plays it.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);

                        if (currentItem != null) {
                            audioCacheService.setSavedPosition(currentItem.uri, 0);
                        }
                    }

                    // Rechecked because seekTo may have changed the service state before the bar
                    // is reset.
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            case 19: { // delete
                if (audioCacheService != null) {
                    // Without a bound service, the deletion is requested by a DELETE intent; the
                    // DELETED broadcast updates the screen in both cases.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            }

            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }

        return handled;
    }

    /*
     * Returns the seek bar position, or 0 if there is no seek bar.
     */
    private int getSeekPosition() {
        // Progress is in milliseconds, the same unit used for SEEK_TO and for saved positions.
        int seekTo = 0;

        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }

        return seekTo;
    }

    /**
     * -1 takes the color from the toolbar theme; a theme id of 0 keeps the previous color. Any
     * other value is used as is. The color tints the play and pause icons and colors the five
     * player text views.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarColor = ThemeUtils.getColorFromTheme(this, themeId);
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        textView = (TextView)this.findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        textView = (TextView)this.findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        textView = (TextView)this.findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Mirrors the context menu actions for the toolbar items, and adds preferences, share and
     * goto-current-track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }

            case R.id.stop: {
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                break;
            }

            case R.id.share: {
                // Example: title "T", artist "A", no album and a parseable date give "T (A,
                // <date>) <uri>"; with no extra fields it is "T <uri>". Without a playlist, the
                // activity title is shared; with a playlist but no item at trackIndex, the text
                // stays empty.
                String shareText = "";
                String playerTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String itemTitle = item1.title;
                        String itemAuthor = item1.artist;
                        String itemAlbum = item1.album;
                        String itemPublished = item1.date;
                        boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
                        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                        boolean hasPublished = itemPublished != null && itemPublished.length() > 0;
                        shareText += itemTitle;
                        if (hasAuthor || hasAlbum || hasPublished) {
                            shareText += " (";

                            if (hasAuthor) {
                                shareText += itemAuthor;

                                if (hasAlbum)
                                    shareText += ", " + itemAlbum;

                                if (hasPublished) {
                                    Date date = DateParser.parse(itemPublished);
                                    if (date != null)
                                        shareText += ", " +
                                                DateUtils.formatDateTime(this, date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                shareText += itemAlbum;

                                if (hasPublished) {
                                    Date date = DateParser.parse(itemPublished);
                                    if (date != null)
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasPublished) {
                                Date date = DateParser.parse(itemPublished);
                                if (date != null)
                                    shareText += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                            }

                            shareText += ")";
                        }

                        shareText += " ";
                        shareText += item1.uri;
                    }
                } else {
                    shareText = playerTitle;
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The composed text is wrapped in the listening_to string and sent to any app that
                // accepts plain text.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(sharingIntent);
                break;
            }

            case R.id.download: {
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false, false);
                else {
                    Intent intent = new Intent(
                            "com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                break;
            }

            case R.id.rewind: {
                if (isCurrentTrackActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);

                        if (currentItem != null) {
                            audioCacheService.setSavedPosition(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            case R.id.goto_current_track:
                // Jumps to the playlist's current index, or shows a toast when there is none or
                // there is no playlist.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(Podcast27904_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast27904_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            }

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Restored in onCreate, then shown once the playlist is loaded.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Stops the blinker but keeps the blinking flag for the next onStart. It saves the cache under
     * the activity's name, directly or through a SAVE_CACHE intent, then unbinds both services and
     * unregisters every receiver. The flags and references are reset so the next onStart binds and
     * registers afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (blinker != null)
            blinker.stop();

        if (audioCacheService != null) {
            audioCacheService.saveCache(getCacheName());
        } else {
            Intent intent = new Intent(
                    "com.mivorio.dev245803.app705674.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", getCacheName());
            startService(intent);
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next lookups fetch the views again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // ParentChecker is static, so one instance answers for all instances of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The goto item is visible only when the service holds this playlist and its current index is
     * set and differs from the shown track. The download items are shown only when
     * downloadsEnabled is true and the cache service and playlist are present; otherwise all three
     * are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the goto playing item if possible
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSame(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(
                        (sameAsService &&
                                currentIndex != -1 &&
                                currentIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (isDownloadsEnabled()) {
            if (audioCacheService != null && playlist != null) {
                String fromFile = getCurrentFile();
                AudioItem item = playlist.getItem(trackIndex);
                // "Downloadable" here means a remote item that the cache does not hold; each item
                // adds its own state check on top.
                boolean canDownload = item != null && item.isRemote() &&
                        !audioCacheService.isCached(fromFile);

                if (downloadItem != null) {
                    downloadItem.setVisible(canDownload && canDownload(fromFile));
                }

                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(canDownload && isDownloading(fromFile));
                }

                if (deleteItem != null) {
                    deleteItem.setVisible(canDownload &&
                            audioCacheService.isCached(getCurrentFile()));
                }
            } else {
                if (downloadItem != null)
                    downloadItem.setVisible(false);

                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(false);

                if (deleteItem != null)
                    deleteItem.setVisible(false);
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isDownloadsEnabled() {
        return downloadsEnabled;
    }

    /**
     * Recomputes the download, cancel and delete items and rebuilds the menu only if a visibility
     * changed, so frequent progress broadcasts don't rebuild it every time. Cancel here shows only
     * for DOWNLOADING, while onPrepareOptionsMenu also counts QUEUED.
     */
    private void updateOptionsMenu() {
        boolean changed = false;

        if (audioCacheService != null && playlist != null) {
            String fromFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() &&
                    !audioCacheService.isCached(fromFile);

            if (downloadItem != null) {
                boolean shouldShow = downloadItem.isVisible();
                boolean visible = canDownload && canDownload(fromFile);
                if (shouldShow != visible) {
                    changed = true;
                    downloadItem.setVisible(visible);
                }
            }

            if (cancelDownloadItem != null) {
                boolean shouldShow = cancelDownloadItem.isVisible();
                boolean visible = canDownload && audioCacheService != null &&
                        audioCacheService.getState(fromFile) == CacheItem.CacheState.DOWNLOADING;
                if (shouldShow != visible) {
                    changed = true;
                    cancelDownloadItem.setVisible(visible);
                }
            }

            if (deleteItem != null) {
                boolean shouldShow = deleteItem.isVisible();
                boolean visible = canDownload && audioCacheService.isCached(getCurrentFile());
                if (shouldShow != visible) {
                    changed = true;
                    deleteItem.setVisible(visible);
                }
            }
        } else {
            // Without a cache service or a playlist, all three items are hidden, and the menu is
            // rebuilt only if one was visible.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    changed = true;
                    downloadItem.setVisible(false);
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    changed = true;
                    cancelDownloadItem.setVisible(false);
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    changed = true;
                    deleteItem.setVisible(false);
                }
            }
        }

        if (changed)
            supportInvalidateOptionsMenu();
    }

    /**
     * Stores the new intent so later getIntent calls see it. It takes the manager's current
     * playlist when there is one, then shows TRACK_INDEX if present; an absent index keeps the
     * shown track.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist resultPlaylist = Podcast27904_PlaylistManager.getCurrentPlaylist();
            if (resultPlaylist != null)
                playlist = resultPlaylist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A color of -1 means no swatch: the backgrounds keep their colors. The toolbar color is
     * passed on regardless, where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int toolbarColor) {
        if (color != -1) {
            this.swatchColor = color;
            LinearLayout musicLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.swatchColor);
            }

            LinearLayout episodeLayout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (episodeLayout != null) {
                episodeLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }
}
