/*
 * Shows one podcast episode from a playlist and controls its playback through a bound audio
 * service, with downloads and saved positions handled by a bound cache service. onStart binds both
 * services and registers three broadcast receivers, and onStop saves the cache file, unbinds and
 * unregisters, so bindings and receivers exist only between those two calls. Each receiver ignores
 * broadcasts whose URI is not the shown track's URI, then updates the status text, seek bar,
 * download bar and options menu. showTrack sets trackIndex and redraws the page, and playTrack
 * picks between playing a cached file, streaming, downloading before playing, or playing a local
 * file or resource directly.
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

public class Podcast27905_Episode extends MivorioActivity {
    /**
     * Index into playlist of the episode on screen. It stays -1 until showTrack finds an item at a
     * requested index. It is saved under "Track" in onSaveInstanceState, and every URI lookup and
     * "same track" test compares against it.
     */
    private int trackIndex = -1;

    /**
     * Null while unbound. The binding callbacks, onStop and the null checks throughout the class
     * all rely on this field being null whenever the service is not usable.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only once the connection callback delivers a service.
     * serviceBindRequested keeps onStart from binding a second time while an earlier request is
     * still pending. onStop clears both flags so that the next onStart binds again.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Registered in onStart only when null, and nulled in onStop after unregistering, so at most
     * one instance is registered at a time.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Mode used by the play button and context item 15. It is re-read from the preferences in each
     * onStart, so STREAM applies only before the first onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    private AudioCacheService audioCache;
    /**
     * Same request/bound pairing as the audio service flags, applied to the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Looked up lazily by the receivers. It is shown while a download of the current URI reports
     * progress and hidden on completion, cancel or error.
     */
    private ProgressBar downloadProgress;

    private Playlist playlist;
    /**
     * Posts the delayed status restore that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Flipped on every tick of blinkTimer, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Last swatch applied to the controls and header. It is set only when onToolbarSwatchReady
     * receives a value other than -1.
     */
    private int swatchColor;
    /**
     * Tint for the controls and time and status texts. The initial value stays in use if the theme
     * lookup in applyToolbarColor returns 0.
     */
    private int toolbarColor = 0xdfffffff;

    /**
     * Menu items captured in onCreateOptionsMenu. They stay null until the menu is inflated, and
     * each update method skips any item that is still null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    /**
     * When false, onCreateOptionsMenu removes the share item, so the share case in
     * onOptionsItemSelected cannot be reached from the menu.
     */
    private boolean shareEnabled = false;

    /**
     * When false, onPrepareOptionsMenu hides download, cancel and delete, and onCreateContextMenu
     * leaves out the two download entries.
     */
    private static boolean downloadEnabled = false;

    /**
     * One static instance shared by every instance of this activity, used only by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Returns the activity type reported to analytics
     *
     * @return The activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Returns the activity title reported to analytics
     *
     * @return The activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast27905_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Follows FileDownloader broadcasts for the shown episode. PROGRESS updates the text and bar,
     * CANCELLED and ERROR hide the bar, and each handled case refreshes the options menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                // A missing or empty URI is ignored. A URI other than getCurrentFileUri means the
                // broadcast concerns another episode and is dropped.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        final long bytesRead = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.PROGRESS_BYTES", 0L);
                        final long contentLength = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.TOTAL_BYTES", 0L);
                        // A total of 0 means the length is unknown. The text then shows only the
                        // byte count and the bar is left as it was.
                        if (contentLength > 0) {
                            setStatusMessage(TimeFormatter.formatByteProgress(context, bytesRead, contentLength, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts pass through the same conversion, so the bar's max
                            // and progress stay on one scale.
                            final int progressSecs = TimeFormatter.toProgressValue(bytesRead);
                            final int totalSecs = TimeFormatter.toProgressValue(contentLength);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalSecs);
                                downloadProgress.setProgress(progressSecs);
                                // The bar hides itself once the converted progress is no longer
                                // below the converted total, for example when both equal the same
                                // value at the end of the download.
                                downloadProgress.setVisibility(progressSecs < totalSecs ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatByteCount(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        setStatusFromCache(CacheState.CANCELLED);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                        // The service's own message is shown when one is present. Otherwise the
                        // generic ERROR label from the cache state is used.
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusFromCache(CacheState.ERROR);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateOptionsMenu();
                    }
                }
            }
        }
    }

    /**
     * Follows cache service broadcasts for the shown episode. It hides the download bar on
     * completion, starts playback when the download was requested with autoplay, shows a temporary
     * notice on delete and mirrors status changes into the status text.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                // Reacts only to loading of the cache file this activity uses in loadCache and
                // saveCache.
                if (filename != null && filename.equals("Podcast27905_cache.dat")) {
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateOptionsMenu();
                        // AUTOPLAY is true for downloads started by context item 11 through an
                        // intent, so a "download and play" request starts playing here once the
                        // file arrives.
                        final boolean playOnCompletion = intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                        if (playOnCompletion) {
                            final Intent playIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            setStatusFromCache(CacheState.PLAYING);
                            if (audioCache != null && fromUri != null && playlist != null) {
                                // A position of -1 means the service is not on this track. Only the
                                // status is stored then, so the saved position is kept.
                                int playPositionSecs = -1;
                                // isCurrentTrackActive returns true only with a non-null
                                // audioService, so the getPosition call cannot run while unbound.
                                if (isCurrentTrackActive())
                                    playPositionSecs = audioService.getPosition();
                                if (playPositionSecs != -1) {
                                    audioCache.setPositionAndState(fromUri, playPositionSecs, CacheState.PLAYING);
                                } else {
                                    audioCache.setState(fromUri, CacheState.PLAYING);
                                }
                            }
                            playIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                            // Starts the service with the play intent and binds to it if not
                            // already bound. This lets playback begin even when the activity had
                            // no binding at the time.
                            startAndBindService(playIntent);
                        } else {
                            setStatusFromCache(CacheState.DOWNLOADED);
                            if (audioCache != null && fromUri != null && playlist != null) {
                                // Same position-or-state update as the autoplay branch, but it
                                // records DOWNLOADED instead of PLAYING.
                                int playPositionSecs = -1;
                                if (isCurrentTrackActive())
                                    playPositionSecs = audioService.getPosition();
                                if (playPositionSecs != -1) {
                                    audioCache.setPositionAndState(fromUri, playPositionSecs, CacheState.DOWNLOADED);
                                } else {
                                    audioCache.setState(fromUri, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // Shows a "deleted" message and then, after 4500 ms, replaces it with the
                        // status derived from the live player or the cache.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The runnable reads the service and cache fields when it
                                    // runs, not when it was posted. If onStop has already cleared
                                    // them, only updateOptionsMenu has any effect.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusFromCache(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusFromCache(CacheState.PAUSED);
                                        } else {
                                            if (audioCache != null)
                                                setStatusFromCache(audioCache.getState(getCurrentFileUri()));
                                        }
                                    } else if (audioCache != null) {
                                        setStatusFromCache(audioCache.getState(getCurrentFileUri()));
                                    }
                                    updateOptionsMenu();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast27905_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        setStatusFromCache(CacheState.CANCELLED);
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusFromCache(CacheState.ERROR);
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file under the FILE extra rather than FROM_URI.
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        final String statusName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATUS");
                        if (statusName != null) {
                            // statusName must exactly match the name of a CacheState constant,
                            // because Enum.valueOf throws IllegalArgumentException for any other
                            // string.
                            final CacheState status = CacheState.valueOf(statusName);
                            setStatusFromCache(status);
                            updateOptionsMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts for playback state, position, track change and error into
     * the controls of the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app705674.extra.CURRENT_ITEM");
                // State changes are applied only when the service reports player type 2, the
                // playlist's current index is the shown track, and the service's item is the same
                // as the playlist's current item. Any other state change goes to the reset branch
                // below.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlayerState constant, or valueOf
                    // throws.
                    final PlayerState newState = PlayerState.valueOf(state);
                    updatePlayPauseButtons(newState == PlayerState.Playing);
                    if (newState == PlayerState.Playing) {
                        // Playing: re-reads duration and position from the service, stops the
                        // blinking and shows the cache state, or PLAYING when the cache reports
                        // NONE.
                        syncWithService();
                        startProgressUpdates();
                        setStatusFromCache(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
                    } else if (newState == PlayerState.Paused) {
                        // Paused: stopProgressUpdates starts the blink timer, so the current time
                        // text flashes while playback is paused.
                        stopProgressUpdates();
                        setStatusFromCache(CacheState.PAUSED);
                    } else if (newState == PlayerState.Stopped) {
                        // Stopped: the seek bar returns to 0, blinking stops and the status falls
                        // back to STOPPED. setStatusFromCache shows STOPPED as empty text.
                        resetProgress();
                        startProgressUpdates();
                        setStatusFromCache(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
                    } else if (newState == PlayerState.Preparing) {
                        // Preparing: "buffering" is shown only for a remote item that the cache
                        // does not hold, since a cached file needs no network buffering.
                        startProgressUpdates();
                        if (playlist != null) {
                            final AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null && playlistItem.isRemote()) {
                                if (audioCache == null || !audioCache.isCached(playlistItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The go-to-current-track item is re-evaluated only when playback starts.
                    if (PlayerState.valueOf(state) == PlayerState.Playing) {
                        updateMenuVisibility();
                    }
                } else {
                    // The service is on another player, playlist or track, so this page shows a
                    // stopped, zeroed player with the play button visible.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startProgressUpdates();
                }
            } else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
                final String currentFile = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
                // isCurrentFile drops null, empty and non-matching files, so only this episode's
                // seek moves the bar.
                if (isCurrentFile(currentFile)) {
                    // The same number goes to the seek bar, the time text and the cache's saved
                    // position, which keeps all three in agreement.
                    final int seekPositionSeconds = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPositionSeconds);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPositionSeconds));
                    }
                    if (audioCache != null) {
                        audioCache.setSavedPosition(currentFile, seekPositionSeconds);
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action)) {
                final int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while it plays this activity's
                // playlist and the index differs from the shown one.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {
                // The error label is shown only while a service is bound.
                if (audioService != null) {
                    setStatusFromCache(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives the cache service. It loads the cache file before any state query, then shows the
     * shown track's status and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder rawBinder) {
            final ServiceBinder binder = (ServiceBinder) rawBinder;
            // The service comes from the binder's reference, and every use below is guarded by a
            // null check in case get() yields nothing.
            audioCache = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (audioCache != null) {
                // Loading first makes the getState, getSavedPosition and isCached calls below, and
                // every later one, read this file's entries.
                audioCache.loadCache("Podcast27905_cache.dat");
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        updateCacheStatus(playlistItem.uri);
                        if (audioService != null) {
                            // When the service is already on this playlist and track,
                            // syncWithService supplies the live position. Otherwise the saved
                            // position is put on the seek bar instead.
                            final boolean isPlaying = playlist.isSame(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                            if (!isPlaying) {
                                restoreDownloadProgress(playlistItem.uri);
                            }
                        } else {
                            restoreDownloadProgress(playlistItem.uri);
                        }
                    }
                    updateOptionsMenu();
                }
            }
        }
    };

    /**
     * Receives the audio service and reconciles playlists. It adopts an equal playlist held by the
     * service, hands ours to an idle service, or, when this activity has no playlist, takes the
     * service's playlist if that playlist belongs to this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
            audioService = null;
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder rawBinder) {
            final ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                // Called before the playlist checks, so the seek bar and buttons reflect the
                // service as soon as it is available.
                syncWithService();
                if (playlist != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // isSame treats the two as the same playlist. Taking the service's
                        // instance lets later reads of the current index and player state see the
                        // service's own object.
                        if (playlist.isSame(servicePlaylist)) {
                            // Adopt the service's instance of the same playlist
                            playlist = servicePlaylist;
                        } else {
                            // A different playlist that is preparing, playing or paused stays in
                            // the service, so opening this page does not interrupt it.
                            final PlayerState state = servicePlaylist.playerState;
                            // Only replace the service's playlist when it is not in use
                            if (state != PlayerState.Preparing &&
                                    state != PlayerState.Playing &&
                                    state != PlayerState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        // A null or empty service playlist is always replaced with ours and tagged
                        // as player type 2.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidating makes onPrepareOptionsMenu re-evaluate the go-to-current-track
                    // item against the new service playlist.
                    supportInvalidateOptionsMenu();
                    if (audioService != null &&
                            playlist.getCurrentIndex() == trackIndex) {
                        // When the shown track is paused in the service, the blink timer starts so
                        // the page reflects the pause.
                        if (audioService.state == PlayerState.Paused) {
                            final AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
                                stopProgressUpdates();
                            }
                        }
                    }
                } else {
                    // If no playlist is passed into this activity then get the
                    // current playlist from the service.
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null &&
                            servicePlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        // The service's playlist is adopted only when its type is 2 and it records
                        // this activity's class name, or an id contained in that name. It is then
                        // shown at its current index.
                        final String activityClassName = Podcast27905_Episode.this.getClass().getName();
                        if (activityClassName.equals(servicePlaylist.activityClassName) ||
                                activityClassName.contains(servicePlaylist.activityId)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
    };

    /**
     * Each tick swaps the current-time text between visible and invisible. Started by
     * stopProgressUpdates, stopped by startProgressUpdates and onDestroy.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays this playlist's shown track. The loop
     * reschedules itself only while isPlaying is true, so pausing or stopping ends it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                final boolean isPlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
                final boolean isCurrentTrack = isPlaylist && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack) {
                    final int positionSeconds = audioService.getPosition();
                    // A position of 0 or less displays as "0:00" with the bar at 0.
                    if (positionSeconds > 0) {
                        seekBar.setProgress(positionSeconds);
                        setCurrentTimeText(TimeFormatter.formatMillis(positionSeconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Resolved once in onCreate from a fixed name.
     */
    int categoryId = -1;

    /**
     * Plays the shown track in the preferred mode from playerMode.
     */
    private ImageButton.OnClickListener playClickListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(final View buttonView) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    };

    private ImageButton.OnClickListener pauseClickListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(final View buttonView) {
            pausePlayback();
        }
    };

    /**
     * Only trackIndex is saved. The playlist itself comes back from Podcast27905_PlaylistManager
     * in onStart.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast27905_activity_title);

        // Each view is looked up only if not already held. The play, pause and buttons views are
        // registered so a long press opens the menu built in onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (categoryId == -1)
            categoryId = ActivityIdResolver.getActivityId(this, "com.mivorio.dev245803.app705674.Podcast27905");

        // The restored index is drawn here only if a playlist is already present. Otherwise
        // onStart shows it after fetching the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // TRACK_INDEX from the launching intent applies only when no index was restored. -1 is
        // passed to showTrack when the extra is absent.
        if (playlist != null && trackIndex == -1) {
            final Intent i = getIntent();
            if (i != null) {
                final int track = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27905_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // The banner goes into the contentAdLayout container from the layout.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyToolbarColor to use the theme's toolbar color.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A playlist kept from an earlier start or from onNewIntent is not replaced here.
        if (playlist == null) {
            playlist = Podcast27905_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast27905_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // An index already set, either restored or from a previous showTrack, takes priority
            // over the intent's TRACK_INDEX. An extra of -1 shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent i = getIntent();
                if (i != null) {
                    final int track = i.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(Podcast27905_Episode.this);

        // The START action with player type 2 is bound with BIND_AUTO_CREATE, so binding creates
        // the service if needed. The flag stops duplicate requests until the callback arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if the field is null. onStop nulls them, so
        // a start/stop pair never leaves two registrations.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, filter);
        }
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }

        // Binding is asynchronous, so the service is normally not yet available here.
        // onServiceConnected calls syncWithService again once it is.
        syncWithService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache file before unbinding. Without a binding, it asks the cache service to save
     * the same file through a SAVE_CACHE intent.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (audioCache != null)
            audioCache.saveCache("Podcast27905_cache.dat");
        else {
            final Intent intent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", "Podcast27905_cache.dat");
            startService(intent);
        }

        // Unbinding and clearing both flags lets the next onStart issue a fresh bind.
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
            audioCache = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The view references are cleared so that later calls look them up again from the content
        // view.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        // Stops the blink ticks so they no longer touch currentTimeText after the activity is
        // destroyed.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Inflates the options menu and keeps references to the items that the update methods toggle
     * later. Share is kept only when shareEnabled is true.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                // Assign icon
                if (shareItem != null) {
                    final int MenuItemShowAsAction = 2;
                    shareItem.setShowAsAction(MenuItemShowAsAction);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Calls the base class's three-argument variant with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes item visibility whenever the menu is shown or invalidated. For example, with
     * shown track 2 and the service on this playlist at index 5, the go-to item is visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                final boolean swapVisibility = playlist.isSame(audioService.getPlaylist());
                final int playlistTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(swapVisibility && (playlistTrack != -1 && playlistTrack != trackIndex));
            }
        }

        // Download items depend on isItemOK, which is true only for an existing remote item that
        // is not yet cached. Download also requires isDownloadable, and cancel requires a QUEUED
        // or DOWNLOADING state.
        if (downloadEnabled && audioCache != null && playlist != null) {
            final String currentFileUri = getCurrentFileUri();
            final AudioItem playlistItem = playlist.getItem(trackIndex);
            final boolean isItemOK = (playlistItem != null) && playlistItem.isRemote() && !audioCache.isCached(currentFileUri);

            if (downloadItem != null)
                downloadItem.setVisible(isItemOK && isDownloadable(currentFileUri));
            if (cancelDownloadItem != null) {
                final boolean isQD = isQueuedOrDownloading(currentFileUri);
                cancelDownloadItem.setVisible(isItemOK && isQD);
            }

            if (deleteItem != null) {
                boolean inCache = false;
                if (isItemOK) {
                    inCache = audioCache.isCached(getCurrentFileUri());
                    deleteItem.setVisible(inCache);
                } else {
                    deleteItem.setVisible(false);
                }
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

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        // Each handled case sets handled to true. Unknown ids go to the base class.
        switch (item.getItemId()) {
            case R.id.share:
                // Builds "title (album, artist, date) uri". For example, title "Ep 1" with only an
                // artist "Host" gives "Ep 1 (Host) " plus the URI. A date that DateParser cannot
                // parse is left out.
                String shareText = "";
                final String pageTitle = getTitle().toString();
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        String episodeTitle = playlistItem.title;
                        final String episodeAlbum = playlistItem.album;
                        final String episodeArtist = playlistItem.artist;
                        final String episodeDate = playlistItem.date;
                        boolean hasAlbum = episodeAlbum != null && episodeAlbum.length() > 0;
                        boolean hasArtist = episodeArtist != null && episodeArtist.length() > 0;
                        boolean hasDate = episodeDate != null && episodeDate.length() > 0;
                        if (hasAlbum || hasArtist || hasDate) {
                            episodeTitle += " (";
                            if (hasAlbum) {
                                episodeTitle += episodeAlbum;
                                if (hasArtist) {
                                    episodeTitle += ", " + episodeArtist;
                                }
                                // Try to format the date
                                if (hasDate) {
                                    final Date d = DateParser.parse(episodeDate);
                                    if (d != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasArtist) {
                                episodeTitle += episodeArtist;
                                // Try to format the date
                                if (hasDate) {
                                    final Date d = DateParser.parse(episodeDate);
                                    if (d != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                final Date d = DateParser.parse(episodeDate);
                                if (d != null)
                                    episodeTitle += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            episodeTitle += ")";
                        }
                        episodeTitle += " ";
                        episodeTitle += playlistItem.uri;

                        shareText = episodeTitle;
                    }
                } else {
                    // Without a playlist, only the page title is shared.
                    shareText = pageTitle;
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Sends plain text through the system chooser for ACTION_SEND, wrapped in the
                // listening_to string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                // STOP is sent only while the service holds this playlist, so a playlist from
                // another screen is not stopped from here.
                if (isPlaylistPlaying()) {
                    final Intent stopIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.download:
                // A bound cache downloads directly. Otherwise a DOWNLOAD intent with AUTOPLAY
                // false starts the cache service for the same URI.
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, false);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                handled = true;
                break;

            case R.id.cancel_download:
                // Cancelling needs a bound cache. Without one, the choice is only marked as
                // handled.
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    final int currentTrack = playlist.getCurrentIndex();
                    // A current index of -1 means the playlist has no current track, and a toast
                    // says so.
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(Podcast27905_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast27905_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.rewind:
                if (isCurrentTrackActive()) {
                    // Rewinding the shown track moves both the service and the saved cache position
                    // to 0, and resets the seek bar.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        final AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null)
                            audioCache.setSavedPosition(playlistItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                handled = true;
                break;

            // Deletes the cached file directly, or through a DELETE intent when unbound. The
            // resulting DELETED broadcast drives the status message and toast.
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUri());
                } else {
                    final Intent deleteIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                handled = true;
                break;

            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Carries out the choices from onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        // Ids of the items added in onCreateContextMenu
        switch (item.getItemId()) {
            // Rewind: same steps as the options-menu rewind.
            case 18:
                if (isCurrentTrackActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        final AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null)
                            audioCache.setSavedPosition(playlistItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                handled = true;
                break;

            // Stop: same condition and STOP intent as the options-menu stop.
            case 17:
                if (isPlaylistPlaying()) {
                    final Intent stopIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Pause applies only when the service is on the shown track.
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                handled = true;
                break;

            // Stream forces STREAM mode, whatever the preferred playerMode is.
            case 14:
                playTrack(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Download and play passes true to the cache, or AUTOPLAY true in the intent.
            // AudioCacheServiceReceiver then starts playback when DOWNLOADED arrives.
            case 11:
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, true);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Download only: same requests as the options-menu download, with autoplay false.
            case 12:
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, false);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                handled = true;
                break;

            case 13:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                handled = true;
                break;

            // Play uses the preferred mode, the same as tapping the play button.
            case 15:
                playTrack(playerMode);
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Delete: same direct call or DELETE intent as the options-menu delete.
            case 19:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUri());
                } else {
                    final Intent deleteIntent = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                handled = true;
                break;

            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that every findViewById lookup in this class searches.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls and header backgrounds unchanged. The toolbar color is
     * always passed on, where -1 again selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    /**
     * Re-reads the manager's current playlist whenever one exists, and shows TRACK_INDEX only if
     * the new intent carries it. Without the extra, the old index stays.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist nowPlaying = Podcast27905_PlaylistManager.getCurrentPlaylist();
            int track = -1;
            if (nowPlaying != null) {
                playlist = nowPlaying;
            }
            track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * Rebuilt on each long press from live state. A remote item not yet cached gets download,
     * cancel and stream entries. Otherwise play, pause and stop depend on the service. Rewind and
     * delete depend on the seek bar position and the cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Nothing beyond the header is added until both the cache service and a playlist are
            // available.
            if (audioCache != null && playlist != null) {
                final AudioItem playlistItem = playlist.getItem(trackIndex);
                boolean isItemOK = (playlistItem != null) && playlistItem.isRemote() && !audioCache.isCached(getCurrentFileUri());
                if (isItemOK) {    // Item not yet in cache
                    if (downloadEnabled) {  // Downloading is enabled
                        if (isDownloadable(getCurrentFileUri())) {  // Current file is downloadable
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }

                    final boolean isQD = isQueuedOrDownloading(getCurrentFileUri());
                    if (isQD)
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                    // Stream is offered only when the cache state is not streaming, downloading,
                    // downloaded, playing or paused.
                    boolean showStream = true;
                    if (audioCache != null) {
                        final CacheState state = audioCache.getState(getCurrentFileUri());
                        if (state == CacheState.STREAMING ||
                                state == CacheState.DOWNLOADING ||
                                state == CacheState.DOWNLOADED ||
                                state == CacheState.PLAYING ||
                                state == CacheState.PAUSED) {
                            showStream = false;
                        }
                    }
                    if (showStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else if (audioService != null) {
                    // Play is offered unless the service is already playing the shown track.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else {
                    // With audioService null, isCurrentTrackActive returns false, so play is
                    // always offered and audioService is never dereferenced.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                // Rewind appears only when the seek bar is past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    // Show 'Rewind' menu item
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCache.isCached(getCurrentFileUri())) {
                    // Show 'Delete' item
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * menuOrder is used as the item id, with group 0 and order 0. An id already in the menu is not
     * added twice.
     */
    private static void addMenuItem(final ContextMenu menu, final int menuOrder, final int menuResId) {
        final MenuItem item = menu.findItem(menuOrder);
        if (item == null)
            menu.add(0, menuOrder, 0, menuResId);
    }

    /**
     * Looks up the seek bar only while the field is null, which is again the case after onStop
     * clears it.
     */
    private SeekBar getSeekBar() {
        if (null == seekBar)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (null != getSeekBar())
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Does nothing when there is no playlist or no item at newTrackIndex, so trackIndex only ever
     * points at an item that existed. It then fills in the texts, restores the cache status and
     * position, and applies the service's player state.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist != null) {
            final AudioItem playlistItem = playlist.getItem(newTrackIndex);
            if (playlistItem != null) {
                trackIndex = newTrackIndex;
                final String trackTitle = playlistItem.title;
                final String trackDescription = playlistItem.description;
                String dateText = "";
                if (playlistItem.date != null && playlistItem.date.length() > 0) {
                    final Date d = DateParser.parse(playlistItem.date);
                    final Date now = new Date();
                    if (d != null) {
                        // A parsable date becomes a relative, abbreviated span against now. An
                        // unparsable one is shown as stored.
                        dateText = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = playlistItem.date;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackTitle);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shows the 1-based position. For example, index 0 in a 12-item playlist gives
                    // x_of_y with 1 and 12.
                    final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // Only a null description gets the placeholder. An empty string is shown as
                    // is.
                    if (trackDescription != null) {
                        descriptionTextView.setText(trackDescription);
                    } else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artist = playlistItem.artist;
                // The artist heading, divider line and text are shown or hidden together.
                if (artist != null && artist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Status first, then the saved position on the seek bar. syncWithService below may
                // overwrite the position with live values.
                updateCacheStatus(playlistItem.uri);
                restoreDownloadProgress(playlistItem.uri);

                // A positive duration sets the total text and a seek bar max of duration × 1000,
                // for example 90 gives 90000. Zero or less leaves the previous max and text.
                if (playlistItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(playlistItem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(playlistItem.duration * 1000);
                }

                updateMenuVisibility();

                updateOptionsMenu();

                // Applies the same per-state updates as the STATE_CHANGED branch of
                // AudioServiceReceiver, taking the state from the service directly.
                if (audioService != null) {
                    final boolean isPlaying = audioService.isPlaying();
                    updatePlayPauseButtons(isPlaying);
                    final PlayerState state = audioService.getPlayerState();
                    if (state == PlayerState.Playing) {
                        syncWithService();
                        startProgressUpdates();
                        setStatusFromCache(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
                    } else if (state == PlayerState.Paused) {
                        stopProgressUpdates();
                        setStatusFromCache(CacheState.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        resetProgress();
                        startProgressUpdates();
                        setStatusFromCache(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
                    } else if (state == PlayerState.Preparing) {
                        startProgressUpdates();
                        if (playlist != null) {
                            final AudioItem currPlaylistItem = playlist.getItem(trackIndex);
                            if (currPlaylistItem != null && currPlaylistItem.isRemote()) {
                                if (audioCache == null || !audioCache.isCached(currPlaylistItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityIdResolver.getName(this, categoryId)).append(")");
            }
        }
    }

    /**
     * The go-to item is visible when the service plays this playlist, a track is shown and the
     * playlist's current index differs. The menu is invalidated only on a change.
     */
    private void updateMenuVisibility() {
        if (gotoTrackItem != null) {
            final boolean previouslyVisible = gotoTrackItem.isVisible();
            final boolean swapVisibility = audioService != null && trackIndex != -1 && isPlaylistPlaying() && playlist.getCurrentIndex() != trackIndex;
            if (previouslyVisible != swapVisibility) {
                gotoTrackItem.setVisible(swapVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility, and calls supportInvalidateOptionsMenu
     * only if at least one item changed. Without a cache or playlist, all three are hidden.
     */
    private void updateOptionsMenu() {
        boolean changed = false;

        if (audioCache != null && playlist != null) {
            final String currentFileUri = getCurrentFileUri();
            final AudioItem playlistItem = playlist.getItem(trackIndex);
            final boolean isItemOK = (playlistItem != null) && playlistItem.isRemote() && !audioCache.isCached(currentFileUri);

            if (downloadItem != null) {
                final boolean isItemNotInCacheAndDownloadable = isItemOK && isDownloadable(currentFileUri);
                final boolean previouslyVisible = downloadItem.isVisible();
                if (previouslyVisible != isItemNotInCacheAndDownloadable) {
                    downloadItem.setVisible(isItemNotInCacheAndDownloadable);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {

                // Cancel is visible only for an uncached remote item whose cache state is
                // DOWNLOADING.
                boolean exists = true;
                if (isItemOK) {
                    exists = audioCache.getState(currentFileUri) == CacheState.DOWNLOADING;
                } else {
                    exists = false;
                }
                final boolean previouslyVisible = cancelDownloadItem.isVisible();
                if (previouslyVisible != exists) {
                    cancelDownloadItem.setVisible(exists);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean exists = false;
                if (isItemOK) {
                    exists = audioCache.isCached(getCurrentFileUri());
                }
                final boolean previouslyVisible = deleteItem.isVisible();
                if (previouslyVisible != exists) {
                    deleteItem.setVisible(exists);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }

        if (changed)
            supportInvalidateOptionsMenu();
    }

    /**
     * Exactly one of play and pause is visible. A tap on the surrounding buttons view does
     * whichever the visible button would do.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Lazily finds the view and sets its text. The status and total-time setters below follow the
     * same pattern.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setStatusMessage(String status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(status);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * STOPPED and READY show empty text. Every other state shows its label.
     */
    private void setStatusFromCache(final CacheState fileState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            String status = "";
            if (fileState != CacheState.STOPPED && fileState != CacheState.READY)
                status = fileState.getLabel(this);
            statusText.setText(status);
        }
    }

    /**
     * Stops blinking and forces the time text visible. This is skipped while currentTimeText has
     * not yet been looked up.
     */
    private void startProgressUpdates() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer that flashes the current time text.
     */
    private void stopProgressUpdates() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * True when the bound service holds this activity's playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Adds to isPlaylistPlaying the condition that the service's current track is the shown one.
     * Callers use this before calling audioService methods.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Moves the bar to 0 and shows "0:00". The seek bar maximum is left unchanged.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * -1 takes the color from the toolbar_theme attribute, and a theme id of 0 keeps the previous
     * color. The result tints the play and pause icons and colors the time, status, track and date
     * texts.
     */
    private void applyToolbarColor(final int toolbarColor) {
        if (toolbarColor == -1) {
            final int primaryThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (primaryThemeId != 0) {
                this.toolbarColor = ThemeUtils.getColorFromTheme(this, primaryThemeId);
            }
        } else {
            this.toolbarColor = toolbarColor;
        }
        final int color = this.toolbarColor;
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(color);
        }
        final TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(color);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(color);
        }
        final TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(color);
        }
        final TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(color);
        }
    }

    /**
     * startService keeps the service running on its own. It binds when no binding exists, or
     * otherwise syncs at once with the already bound service.
     */
    private void startAndBindService(final Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    private void updateCacheStatus(String playlistItemUri) {
        if (audioCache != null) {
            final CacheState fileState = audioCache.getState(playlistItemUri);
            setStatusFromCache(fileState);
        }
    }

    /**
     * Returns the cache's state for uri unless that state is NONE or the cache is unbound. For
     * example, NONE with default PLAYING gives PLAYING.
     */
    private CacheState resolveCacheState(String uri, final CacheState defaultValue) {
        CacheState result = CacheState.NONE;
        if (audioCache != null) {
            result = audioCache.getState(uri);
        }

        // Fall back to the default when the cache reports no state for this URI
        if (result == CacheState.NONE) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Puts the cache's saved playback position on the seek bar. A saved value of 0 or less, or an
     * unbound cache, leaves the bar as it was.
     */
    private void restoreDownloadProgress(String playlistItemUri) {
        if (audioCache != null) {
            final int progressSeconds = audioCache.getSavedPosition(playlistItemUri);
            if (progressSeconds > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progressSeconds);
                    setCurrentTimeText(TimeFormatter.formatMillis(progressSeconds));
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or item, which never matches the non-empty
     * URIs that the receivers accept.
     */
    private String getCurrentFileUri() {
        String result = "";
        if (playlist != null) {
            final AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null)
                result = playlistItem.uri;
        }
        return result;
    }

    private boolean isCurrentFile(String currentFile) {
        return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileUri());
    }

    /**
     * Looks up the seek bar again, then shows live duration and position when the service is
     * prepared on this track, or the saved position otherwise. It also installs the seek listener
     * and sets the buttons.
     */
    private void syncWithService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean isPlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
            final boolean isCurrentTrack = isPlaylist && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int positionMilliseconds = audioService.getPosition();
                if (positionMilliseconds > 0) {
                    seekBar.setProgress(positionMilliseconds);
                    setCurrentTimeText(TimeFormatter.formatMillis(positionMilliseconds));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTimeMilliseconds = audioService.getDuration();
                if (totalTimeMilliseconds > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(totalTimeMilliseconds));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the one-second polling loop only while the service is playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                AudioItem playlistItem = null;
                if (playlist != null)
                    playlistItem = playlist.getItem(trackIndex);
                if (audioCache != null && playlistItem != null) {
                    int positionMilliseconds = audioCache.getSavedPosition(playlistItem.uri);
                    if (positionMilliseconds > 0) {
                        seekBar.setProgress(positionMilliseconds);
                        setCurrentTimeText(TimeFormatter.formatMillis(positionMilliseconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }
            // Replaces any earlier listener. A user drag seeks the service only when it is on this
            // track, but always updates the time text and the saved position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            final boolean isPlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
                            boolean isDifferentTrack = !isPlaylist || audioService.currentTrackIndex != trackIndex;
                            if (!isDifferentTrack)
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            if (audioCache != null)
                                audioCache.setSavedPosition(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, and only when the service is on the
     * shown track.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            final boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isCurrentTrack) {
                if (audioCache != null) {
                    audioCache.setState(getCurrentFileUri(), CacheState.PAUSED);
                }

                final Intent pauseIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Returns early for a missing playlist or an invalid index, otherwise hands the playlist to
     * the service. Remote non-stream items go through the cache: play when cached, stream in
     * STREAM mode, or download with autoplay otherwise. Files and resources play directly.
     */
    private void playTrack(PlaybackMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        final AudioItem playlistItem = playlist.getItem(trackIndex);
        if (playlistItem == null) {
            return;
        }

        if (!playlistItem.isFile() && !playlistItem.isResource()) {
            // Remote items go through the audio cache
            if (!playlistItem.isStream() && playlistItem.isRemote()) {
                if (audioCache != null) {

                    if (audioCache.isCached(playlistItem.uri)) {
                        final Intent playIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                        // The seek bar position becomes the start point and is also saved, so a
                        // later visit resumes there.
                        int seekPositionSecs = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPositionSecs);
                        audioCache.setSavedPosition(playlistItem.uri, seekPositionSecs);

                        // If the service is already streaming this file, the status says STREAMING
                        // even though a cached copy is used.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            setStatusFromCache(CacheState.STREAMING);
                        } else {
                            setStatusFromCache(CacheState.PLAYING);
                        }

                        startAndBindService(playIntent);
                    } else if (playMode == PlaybackMode.STREAM) {
                        final Intent playIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                        int seekPositionSecs = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPositionSecs);
                        audioCache.setSavedPosition(playlistItem.uri, seekPositionSecs);

                        // Reports PLAYING when the service already plays this file from the cache,
                        // and STREAMING otherwise.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                            setStatusFromCache(CacheState.PLAYING);
                        } else {
                            setStatusFromCache(CacheState.STREAMING);
                        }

                        startAndBindService(playIntent);

                    } else if (isDownloadable(playlistItem.uri)) {
                        // Download first, then play when the download completes
                        final String fromUri = playlistItem.uri;
                        if (fromUri != null && fromUri.length() > 0) {
                            // External storage must be available before a download is requested.
                            // Otherwise a toast explains why nothing happens.
                            if (StorageUtils.isAvailable()) {
                                int seekPositionSecs = getSeekPosition();
                                audioCache.setSavedPosition(playlistItem.uri, seekPositionSecs);
                                // A false return means the cache could not start the download, and
                                // the user is told.
                                if (!audioCache.download(fromUri, false, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Play directly without going through the cache
            final Intent playIntent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            // Local items carry the same track index, player type and seek position as the cached
            // path, and the position is saved when the cache is bound.
            playIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
            int seekPositionSecs = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPositionSecs);
            if (audioCache != null)
                audioCache.setSavedPosition(playlistItem.uri, seekPositionSecs);
            setStatusFromCache(CacheState.PLAYING);
            startAndBindService(playIntent);
        }
    }

    /**
     * False when unbound or when the state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Any
     * other state, such as CANCELLED or ERROR, allows a new download.
     */
    private boolean isDownloadable(final String fileUri) {
        boolean result = false;
        if (audioCache != null) {
            final CacheState fileStatus = audioCache.getState(fileUri);
            result = fileStatus != CacheState.QUEUED &&
                    fileStatus != CacheState.DOWNLOADING &&
                    fileStatus != CacheState.DOWNLOADED &&
                    fileStatus != CacheState.PLAYING;
        }
        return result;
    }

    /**
     * True only for QUEUED or DOWNLOADING, which decides whether cancel is offered. Always false
     * while the cache is unbound.
     */
    private boolean isQueuedOrDownloading(final String fileUri) {
        boolean result = false;
        if (audioCache != null) {
            final CacheState fileStatus = audioCache.getState(fileUri);
            result = fileStatus == CacheState.QUEUED ||
                    fileStatus == CacheState.DOWNLOADING;
        }
        return result;
    }
}
