/*
 * Displays one episode of a playlist taken from Podcast27908_PlaylistManager, playing it through a
 * bound AudioService and caching it through a bound AudioCacheService. onStart binds both services
 * and registers three broadcast receivers, and onStop saves the cache file and undoes all of that,
 * so the service references are non-null only between connection and stop. showTrack fills the
 * views for trackIndex, and playEpisode starts playback or a download depending on the item kind,
 * cache state and play mode. The service connections and receivers keep the seek bar, status line,
 * play/pause buttons and menu items in step. Seek positions are milliseconds: they are saved per
 * uri in the cache service and sent as SEEK_TO when playback starts.
 */
package com.mivorio.dev245803.app705674;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

/**
 * Apart from downloadsEnabled and themeHelper, all state is per instance and lives only between
 * onStart and onStop for the service and receiver parts.
 */
public class Podcast27908_Episode extends MivorioActivity {

	/**
	 * Never assigned in this class. While it is false, onPrepareOptionsMenu hides the download,
	 * cancel and delete items, and the context menu leaves out both download entries.
	 */
	private static boolean downloadsEnabled = false;
    
    /**
     * Shared by all instances. isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
        
    /**
     * Stays -1 until onCreate resolves it from the activity class name string through
     * ActivityIdResolver.
     */
    int podcastId = -1;
    
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. showTrack sets it
     * only after the playlist returns an item for the index. onSaveInstanceState keeps it under
     * "Track".
     */
    private int trackIndex = -1;
    
    /**
     * While this is false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = false;

    /**
     * Holds either the manager's current playlist or, after audioConnection connects, the
     * service's own instance when isSame holds. Every comparison with the service's playlist goes
     * through isSame, not identity.
     */
    private Playlist playlist = null;
    /**
     * Used by play clicks and by context item 15. onStart overwrites it from
     * PodcastPreferences.getDefaultPlayMode. Only STREAM lets an uncached remote item play before
     * it is downloaded.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Menu item handles set in onCreateOptionsMenu. They are null until the menu is created, which
     * is why every user checks them first.
     */
    private MenuItem goToCurrentTrackItem = null;
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;
    
    /**
     * Found lazily by onCreate or updatePlayPauseButtons and then kept. updatePlayPauseButtons
     * always shows exactly one of the two buttons.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private View buttonsView = null;
    
    /**
     * Found on the first progress, cancel, error or downloaded broadcast for the shown uri, then
     * reused.
     */
    private ProgressBar downloadProgress = null;
    /**
     * Cached status view shared by setStatusText and setStatusMessage. onStop clears it so the
     * next call looks it up again in the current layout.
     */
    private TextView statusTextView = null;    

    /**
     * Used only to post the delayed status restore after a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar = null;
    /**
     * Returns the cached seek bar, finding it on first use. onStop nulls the field and
     * refreshPlaybackUi replaces it. Callers therefore use the return value as a null check and
     * then read the field.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	return seekBar;
    }
    
    /**
     * Restores the position saved in the cache for uri onto the seek bar and the current-time
     * label. A saved 125000 ms sets progress 125000 and the label from formatMillis(125000). A
     * position of 0 or less, or an unbound cache, leaves both untouched.
     */
    private void updateDownloadProgress(String uri) {
        if (audioCacheService != null) {
            int ms = audioCacheService.getSavedPosition(uri);
            if (ms > 0 && getSeekBar() != null) {
            	seekBar.setProgress(ms);
            	setCurrentTimeText(TimeFormatter.formatMillis(ms));
            }
        }
    }

	/**
	 * Shows go-to-current-track only when the service is bound and plays this playlist on an index
	 * other than the shown one, for example service on track 4 while track 2 is shown. The menu is
	 * invalidated only when visibility actually flips, because each invalidation makes
	 * onPrepareOptionsMenu run again.
	 */
	private void updateMenuVisibility() {
        if (goToCurrentTrackItem != null) {
            boolean currentValue = goToCurrentTrackItem.isVisible();
            boolean newValue = false;
            if (audioService != null) {
	            if (trackIndex != -1 && isPlaylistPlaying()) {
	            	if (playlist == null || playlist.getCurrentIndex() != trackIndex) {
	            		newValue = true;
	            	}
	            }
            }
    		if (currentValue != newValue) {
    			goToCurrentTrackItem.setVisible(newValue);
    			supportInvalidateOptionsMenu();
    		}
        }
     }

    /**
     * Time labels found lazily by the two setters and used by the blinker and by applyTint.
     */
    private TextView timeCurrentView = null;
    private TextView timeTotalView = null;
	private boolean blinkState = false;
    /**
     * Each run of the RepeatingTask applies the visibility held in blinkState and then flips it,
     * so the current-time label alternates between shown and hidden while the task runs.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState == true)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Stopping does not itself restore visibility. The label keeps whatever state the last run
     * gave it.
     */
    private void stopBlinking() {
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Nothing starts until timeCurrentView has been found. The label is made visible at once so
     * the cycle begins from a shown state.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSame to ours, whatever track it
     * is on and whether or not audio is running.
     */
    private boolean isPlaylistPlaying() {
    	boolean result = false;
    	if (audioService != null && playlist != null) {
    		result = playlist.isSame(audioService.getPlaylist());
    	}
    	return result;
    }

    /**
     * Narrower than isPlaylistPlaying: the service's current track index must also equal
     * trackIndex. Neither method checks that audio is actually playing, so callers add isPlaying
     * or isPaused themselves.
     */
    private boolean isCurrentTrackPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = (playlist.isSame(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex);
        }
        return result;
    }

    /**
     * Handler for the play button and the button container, using the preferred playMode.
     */
    private final class PlayClickListener implements ImageButton.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Handler for the pause button. pausePlayback ignores it unless the service is on the shown
     * track.
     */
    private final class PauseClickListener implements ImageButton.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
    
    /**
     * These two instances are swapped onto buttonsView by updatePlayPauseButtons as the play state
     * changes.
     */
    private ImageButton.OnClickListener playClickListener = new PlayClickListener(); 
 	private ImageButton.OnClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Starts the shown track according to where its audio is. Local files, resources and cached
     * remote items go straight to a PLAY intent. Uncached remote items either stream in STREAM
     * mode or are queued for download. Stream items match neither branch, so nothing is started
     * for them. Each PLAY intent carries the track index, player type 2 and the seek bar position
     * as SEEK_TO in milliseconds.
     */
    private void playEpisode(PlaybackMode mode) {
    	
        // An index outside the playlist, including -1, makes the whole method do nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Runs only when the service is already bound. Otherwise startAndBindAudio binds
                // it, and audioConnection may hand the playlist over when it connects.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }

            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
            	// Local and asset files need no cache. The position is stored only when the cache
            	// service is bound.
            	if (ai.isFile() || ai.isResource()) {
		            Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY",
		                    null, getApplicationContext(), AudioService.class);
		            intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
		            intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
	                // The seek bar holds milliseconds, either the service position or the restored
	                // saved one, so playback starts where the bar sits. The same value is saved
	                // for this uri when the cache is bound.
	                int seekPosition = getSeekPosition();
		            intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
	                if (audioCacheService != null)
	                    audioCacheService.setSavedPosition(ai.uri, seekPosition);

                	setStatusText(CacheItem.CacheState.PLAYING);
	                startAndBindAudio(intent);
            	} else if (!ai.isStream() && ai.isRemote()) {
            		if (audioCacheService != null) {
            			if (audioCacheService.isCached(ai.uri)) {
	                        Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY",
	                                null, getApplicationContext(), AudioService.class);
	                        intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
	                        intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);

	                        int seekPosition = getSeekPosition();
	                        intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
	                        audioCacheService.setSavedPosition(ai.uri, seekPosition);

	                        // STREAMING is shown only if the service is already on this uri and
	                        // streaming it. Otherwise PLAYING is shown, since a cached copy
	                        // exists.
	                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
	                                    && audioService.isStreaming() == true) {
	                            setStatusText(CacheItem.CacheState.STREAMING);
	                        } else {
	                            setStatusText(CacheItem.CacheState.PLAYING);
	                        }

	                        startAndBindAudio(intent);
            			} else {
            				// Uncached: STREAM mode plays from the network, and any other mode
            				// downloads when isDownloadable allows it.
            				if (mode == PlaybackMode.STREAM) {
		                        Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY",
		                                null, getApplicationContext(), AudioService.class);
		                        intent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", trackIndex);
		                        intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
		                        int seekPosition = getSeekPosition();
		                        intent.putExtra("com.mivorio.dev245803.app705674.extra.SEEK_TO", seekPosition);
		                        audioCacheService.setSavedPosition(ai.uri, seekPosition);
	
		                        // PLAYING is shown only if the service is on this uri and already
		                        // plays it from cache. Otherwise STREAMING is shown.
		                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
		                                    && audioService.isPlayingFromCache() == true) {
		                            setStatusText(CacheItem.CacheState.PLAYING);
		                        } else {
		                            setStatusText(CacheItem.CacheState.STREAMING);
		                        }
	
		                        startAndBindAudio(intent);
            				} else if (isDownloadable(ai.uri)) {
            					String file = ai.uri;
                                if (file != null && file.length() > 0) {
                                    // Needs writable external storage. Otherwise a toast is shown
                                    // and no download is requested.
                                    if (StorageUtils.isWritable() == true) {
                                    	audioCacheService.setSavedPosition(ai.uri, getSeekPosition());
                                        // A false return means no download started, and the user
                                        // is told. The third argument is the same true that
                                        // context item 11, download and play, passes.
                                        if (audioCacheService.download(file, false, true) == false)
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    } else
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
            				}
            			}
            		} else {
                        // Remote items cannot be handled without the bound cache service, so only
                        // an error toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();            			
            		}
            	}
            }
        }
    }

    /**
     * Shows exactly one of play and pause, and points the container's click at the matching
     * listener, so a tap anywhere on the buttons area plays or pauses. The views are looked up
     * once and kept.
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
    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
    
    /**
     * False while the cache is unbound. Otherwise true for every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, STREAMING, PAUSED or ERROR all allow a download.
     */
    private boolean isDownloadable(String file) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getState(file);
            result =    status != CacheItem.CacheState.QUEUED &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING;
        }
        return result;
    }

    /**
     * Makes index the shown track and refreshes the whole screen from that item and from the
     * services' current state. An index without an item leaves both the screen and trackIndex
     * unchanged. Called from onStart, onCreate, onNewIntent, go-to-current-track, TRACK_CHANGED
     * broadcasts and audioConnection when it adopts the service's playlist.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
	            trackIndex = index;
	
	            String title = item.title;
	            String description = item.description;
	            String subTitle = "";
	
	            // A date that DateParser can read becomes a relative span against now, in minute
	            // resolution with abbreviated words. An unreadable date is shown as the raw
	            // string.
	            if (item.date != null && item.date.length() > 0) {
	                String formattedDate = item.date;
	                Date d = DateParser.parse(formattedDate);
	                Date now = new Date();
	                if (d != null)
	                    formattedDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	                subTitle = formattedDate;
	            }
	
	            TextView view = (TextView)findViewById(R.id.title_text);
	            if (view != null)
	                view.setText(title);
	
	            view = (TextView)findViewById(R.id.track_text);
	            if (trackIndex == -1 || playlist == null) {
	                if (view != null)
	                    view.setVisibility(View.GONE);
	            } else {
	                // Shown one-based: trackIndex 2 in a 10-item playlist fills x_of_y with 3 and
	                // 10.
	                String trackString = this.getString(R.string.x_of_y,
	                        (trackIndex + 1), playlist.size());
	                if (view != null) {
	                    view.setText(trackString);
	                    view.setVisibility(View.VISIBLE);
	                }
	            }
	
	            view = (TextView)findViewById(R.id.date_text);
	            // The date line is hidden when the item has no date.
	            if (subTitle != null && subTitle.length() > 0) {
	                if (view != null) {
	                    view.setText(subTitle);
	                    view.setVisibility(View.VISIBLE);
	                }
	            } else if (view != null)
	                view.setVisibility(View.GONE);
	
	            view = (TextView)findViewById(R.id.description_text);
	            if (view != null) {
	                // A null description shows the no_description text instead.
	                if (description != null)
	                    view.setText(description);
	                else
	                    view.setText(this.getString(R.string.no_description));
	            }
	            
	            TextView label = (TextView)findViewById(R.id.artist_heading);
	            View horizontalLine = findViewById(R.id.artist_line);
	            view = (TextView)findViewById(R.id.artist_text);
	            // artistString is empty as assigned here, so the else branch runs and the artist
	            // heading, line and text are all hidden.
	            String artistString = "";
	            if (artistString.length() > 0) {
	            	if (label != null)
	                    label.setVisibility(View.VISIBLE);
	            	if (horizontalLine != null)
	            		horizontalLine.setVisibility(View.VISIBLE);
	            	if (view != null) {
	            		view.setText(artistString);
	            		view.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (label != null)
	            		label.setVisibility(View.GONE);
	            	if (horizontalLine != null)
	            		horizontalLine.setVisibility(View.GONE);
	            	if (view != null)
	            		view.setVisibility(View.GONE);
	            }
	
	            // Shows the cache status, then puts any saved position on the seek bar. Both steps
	            // do nothing while the cache is unbound.
	            updateCacheStatus(item.uri);
	            updateDownloadProgress(item.uri);
	            // item.duration is in seconds while the seek bar counts milliseconds, so 1800
	            // seconds gives a max of 1800000. A duration of 0 or less keeps the previous total
	            // label and max.
	            if (item.duration > 0) {
	                setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
	                if (getSeekBar() != null)
	                    seekBar.setMax(item.duration * 1000);
	            }

	            updateMenuVisibility();
	            updateMenuItems();
	            
	            // Reflects the service's player state with the same mapping the STATE_CHANGED
	            // handler uses, and does nothing while the service is unbound.
	            if (audioService != null) {
		            this.updatePlayPauseButtons(audioService.isPlaying());
		            AudioService.PlayerState playerState = audioService.getPlayerState();
	                if (playerState == AudioService.PlayerState.Playing) {
	                    this.refreshPlaybackUi();
	                    startBlinking();
	                    // While playing, the cache state is shown unless it is NONE, in which case
	                    // PLAYING is shown. For example, an uncached stream shows STREAMING.
	                    this.setStatusText(this.resolveCacheStatus(this.getCurrentFileUri(), CacheItem.CacheState.PLAYING));
	                } else if (playerState == AudioService.PlayerState.Paused) {
	                    stopBlinking();
	                    this.setStatusText(CacheItem.CacheState.PAUSED);
	                } else if (playerState == AudioService.PlayerState.Stopped) {
	                    // Stopped rewinds the bar and the label to 0:00.
	                    this.resetSeekBar();
	                    startBlinking();
	                    this.setStatusText(this.resolveCacheStatus(this.getCurrentFileUri(), CacheItem.CacheState.STOPPED));
	                } else if (playerState == AudioService.PlayerState.Preparing) {
	                    startBlinking();
	                    if (playlist != null) {
		                    item = playlist.getItem(trackIndex);
		                    if (item != null) {
		                    	// Buffering is shown only for remote items that are not cached, or
		                    	// when the cache cannot be asked.
		                    	if (item.isRemote()) {
		                    		if (audioCacheService == null || audioCacheService.isCached(item.uri) == false)
		                    			setStatusMessage(this.getString(R.string.buffering));
		                    	}
		                	}
	                    }
	                }
	            }
	
	            this.getActivityTitleForAnalytics();
	            new StringBuilder("Podcast (").append(ActivityIdResolver.getName(this, podcastId)).append(")");
            }
        }
    }

    /**
     * Returns the cache state of uri, with NONE or an unbound cache replaced by fallback. For
     * example, an unbound cache with fallback STOPPED gives STOPPED, which setStatusText shows as
     * empty text.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status;
        if (audioCacheService != null)
            status = audioCacheService.getState(uri);
        else
            status = CacheItem.CacheState.NONE;
        return status == CacheItem.CacheState.NONE ? fallback : status;
    }

    /**
     * Uri of the item at trackIndex, or "" when there is no playlist or no item, for example at
     * index -1.
     */
    private String getCurrentFileUri() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null
        		? item.uri
        		: "";
    }

    /**
     * A null or empty file gives false, so the empty uri returned when no track is shown never
     * counts as a match.
     */
    private boolean isCurrentFile(String file) {
        boolean result = false;
        if (file != null && file.length() > 0) {
            String currentFile = getCurrentFileUri();
            result = file.equals(currentFile);
        }
        return result;
    }

	/**
	 * True only for QUEUED or DOWNLOADING, and false while the cache is unbound. Used for the
	 * cancel entries.
	 */
	private boolean isDownloading(String file) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getState(file);
            result =    status == CacheItem.CacheState.QUEUED ||
                        status == CacheItem.CacheState.DOWNLOADING;
        }
        return result;
    }

    /**
     * Acts only when the service is on this playlist and this track. It marks the uri PAUSED in
     * the cache and sends PAUSE through startService. The buttons and status are left to the
     * STATE_CHANGED handler.
     */
    private void pausePlayback() {        
        if (audioService != null) {
            if (playlist != null && playlist.isSame(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex) {
                if (audioCacheService != null) {
                	audioCacheService.setState(this.getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.PAUSE",
                        null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }
    
    /**
     * STOPPED and READY clear the status line, and every other state shows its label. The view is
     * found once and cached until onStop clears it.
     */
    private void setStatusText(CacheItem.CacheState state) {
    	TextView view = this.statusTextView;
        if (view == null) {
            view = (TextView)findViewById(R.id.status_text);
            statusTextView = view;
        }
        if (view != null) {
            if (state == CacheItem.CacheState.STOPPED ||
            		state == CacheItem.CacheState.READY)
            	view.setText("");
            else
            	view.setText(state.getLabel(this));
        }
    }

    /**
     * Free-text variant using the same cached status view, for buffering, byte progress, deletion
     * and error messages.
     */
    private void setStatusMessage(String message) {
        TextView view = this.statusTextView;
        if (view == null) {
            view = (TextView)findViewById(R.id.status_text);
            statusTextView = view;
        }
        if (view != null)
            view.setText(message);
    }

    /**
     * Finds and caches the total-time label. Nothing is shown if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * Finds and caches the current-time label that the blinker also uses.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Recomputes download, cancel and delete visibility for the shown uri, and invalidates the
     * menu only if one of them changed. Without a bound cache or a playlist, all three are hidden.
     */
    private void updateMenuItems() {
    	if (audioCacheService != null && playlist != null) {
	    	boolean needsInvalidate = false;
	    	String uri = getCurrentFileUri();
	    	AudioItem item = playlist.getItem(trackIndex);
	    	// A remote item that is not cached yet. Each of the three items below requires this.
	    	boolean isRemoteFile = item != null && item.isRemote()
	                        && audioCacheService.isCached(uri) == false;
	    	
	        if (downloadItem != null) {
	        	boolean currentValue = downloadItem.isVisible();
	        	boolean newValue = isRemoteFile && isDownloadable(uri); 
	            if (currentValue != newValue) {
	                downloadItem.setVisible(newValue);
	                needsInvalidate = true;
	            }
	        }
	        
	        if (cancelDownloadItem != null) {
	            boolean currentValue = cancelDownloadItem.isVisible();
	            // Here cancel shows only for DOWNLOADING, not QUEUED. onPrepareOptionsMenu uses
	            // isDownloading, which also accepts QUEUED.
	            boolean newValue = isRemoteFile &&
	            		(audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING);
	            if (currentValue != newValue) {
	                cancelDownloadItem.setVisible(newValue);
	                needsInvalidate = true;
	            }
	        }
	
	        if (deleteItem != null) {
	        	boolean currentValue = deleteItem.isVisible();
	            boolean newValue = isRemoteFile && audioCacheService.isCached(getCurrentFileUri());
	            if (currentValue != newValue) {
	            	deleteItem.setVisible(newValue);
	                needsInvalidate = true;
	            }
	        }
	        
	        // supportInvalidateOptionsMenu makes onPrepareOptionsMenu recompute these items, and
	        // that method also requires downloadsEnabled.
	        if (needsInvalidate == true)
	            supportInvalidateOptionsMenu();
        } else {
        	// Cache or playlist missing: hide whichever of the three items is visible.
        	boolean needsInvalidate = false;
        	if (downloadItem != null) {
	        	if (downloadItem.isVisible()) {
	        		downloadItem.setVisible(false);
	        		needsInvalidate = true;
	        	}
        	}
        	if (cancelDownloadItem != null) {
        		if (cancelDownloadItem.isVisible()) {
        			cancelDownloadItem.setVisible(false);
        			needsInvalidate = true;
        		}
        	}
        	if (deleteItem != null) {
        		if (deleteItem.isVisible()) {
        			deleteItem.setVisible(false);
        			needsInvalidate = true;
        		}
        	}
            if (needsInvalidate == true)
                supportInvalidateOptionsMenu();
        }
    }

    /**
     * 0xFFFFFFFF is the sentinel for deriving the tint from the toolbar theme, through the theme
     * color and getOptimalTextColor. Any other value is used as given. If the toolbar_theme
     * attribute resolves to 0, tintColor keeps its previous value. The result colours the play and
     * pause icons and the time, status, track and date labels.
     */
    private void applyTint(int tintColor) {
    	if (tintColor == 0xFFFFFFFF) {
    		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    		if (attr != 0) {
	    		int id = ThemeUtils.getColorFromTheme(this, attr);
	    		this.tintColor = ThemeUtils.getOptimalTextColor(id);
    		}
    	} else
    		this.tintColor = tintColor;
    	
        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.tintColor);

        TextView statusText = (TextView)this.findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(this.tintColor);

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.tintColor);

        TextView trackText = (TextView)this.findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(this.tintColor);
        
        TextView dateText = (TextView)this.findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(this.tintColor);
    }

    /**
     * Tint used until applyTint replaces it. onCreate calls applyTint once with the sentinel.
     */
    private int tintColor = 0xDFFFFFFF;
    
    /**
     * Shows the cache state of uri, and does nothing while the cache is unbound.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null)
        	setStatusText(audioCacheService.getState(uri));
    }

    /**
     * Current seek bar progress in milliseconds, or 0 when the bar is missing.
     */
    private int getSeekPosition() {
        int msec = 0;
        if (getSeekBar() != null)
            msec = seekBar.getProgress();
        return msec;
    }

    /**
     * startService delivers the intent, and the bind follows only when not yet bound, with
     * audioBindRequested marking it pending. When already bound, no new connection callback will
     * come, so the UI is refreshed here instead.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (audioBound == false) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else
        	this.refreshPlaybackUi();
    }

    /**
     * Skips ids already in the menu, so each entry is added at most once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, titleRes);
    }
    
    /**
     * Sets the bar and label to zero, finding the seek bar again if onStop cleared it.
     */
    private void resetSeekBar() {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        this.setCurrentTimeText("0:00");
    }
    
    /**
     * Polls the service once a second. It updates the bar and label only for this playlist and
     * track, and shows 0:00 for a position of 0 or less. It reposts itself only while isPlaying,
     * so a pause or stop ends the chain until refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
            	boolean sameAlbumAndTrack = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            	boolean canUpdateSeekBar = sameAlbumAndTrack;
            	
            	if (canUpdateSeekBar) {
            		int tempPosition = audioService.getPosition();
            		if (tempPosition > 0) {
            			seekBar.setProgress(tempPosition);
            			setCurrentTimeText(TimeFormatter.formatMillis(tempPosition));
            		} else {
            			seekBar.setProgress(0);
            			setCurrentTimeText("0:00");
            		}
            	}

            	if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };
    
    /**
     * Syncs the seek bar with either the service or the saved cache position. When the service has
     * prepared the shown track, max and progress come from the service in milliseconds and the
     * one-second poll starts if it plays. Otherwise the bar shows the saved position for the shown
     * uri, or 0. It then installs the user seek listener and sets the buttons. Nothing happens
     * until the service is bound and the seek bar exists.
     */
    private void refreshPlaybackUi() {
        // Found again on every call, since onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
		if (seekBar != null && audioService != null) {

        	boolean sameAlbumAndTrack = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

        	if (audioService.isPrepared() == true && sameAlbumAndTrack == true) {
					
					int duration = 0;

					seekBar.setMax(audioService.getDuration());
					int tempPosition = audioService.getPosition();
					if (tempPosition > 0) {
						seekBar.setProgress(tempPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(tempPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// The total label follows the service duration, or shows 0:00 when the service
					// reports none.
					duration = audioService.getDuration();
					if (duration > 0)
						setTotalTimeText(TimeFormatter.formatMillis(duration));
					else 
						setTotalTimeText("0:00");

					if (audioService.isPlaying() == true)
						seekBar.postDelayed(progressRunnable, 1000);
        	} else {
        		int ms = 0;
        		if (playlist != null) {
	        		AudioItem item = playlist.getItem(trackIndex);
	        		if (audioCacheService != null && item != null) {
	        			ms = audioCacheService.getSavedPosition(item.uri);
		        		if (ms > 0) {
		        			seekBar.setProgress(ms);
		        			setCurrentTimeText(TimeFormatter.formatMillis(ms));
		        		} else {
		        			seekBar.setProgress(0);
		        			setCurrentTimeText("0:00");
		        		}
	        		} else
	        			seekBar.setProgress(0);
        		} else
        			seekBar.setProgress(0);
        		
        	}

            // Each refresh replaces the previous listener, so only one is active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean fromUser) {
                    // Only user drags count. The service seeks only when it is on this track, but
                    // the label and saved position update for any track. A later play therefore
                    // sends the dragged position as SEEK_TO.
                    if (fromUser == true && audioService != null) {
                	    boolean canUpdate = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                	    if (canUpdate == true)
                	    	audioService.seekTo(arg1);
            	        setCurrentTimeText(TimeFormatter.formatMillis(arg1));
                        if (audioCacheService != null)
                            audioCacheService.setSavedPosition(getCurrentFileUri(), arg1);
                    }
                }
            });

            // Pause is shown only if the service is playing and is on this track.
            boolean isPlaying = audioService.isPlaying() && sameAlbumAndTrack;
            updatePlayPauseButtons(isPlaying);
        }
    }
        
    /**
     * On connect, loads the cache file named by playlistFilename, shows the shown item's cache
     * state and refreshes the menu items. The saved position goes onto the seek bar only when the
     * service is not on this track, because refreshPlaybackUi takes that track's position from the
     * service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            AudioCacheService service_ = 
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheService = service_;
            cacheBound = true;
            // Everything below needs the binder's reference to have produced a service.
            if (audioCacheService != null) {
                audioCacheService.loadCache(playlistFilename);
                if (playlist != null) {
	                AudioItem item = playlist.getItem(trackIndex);
	                if (item != null) {
	                    updateCacheStatus(item.uri);
	                    boolean sameAlbumAndTrack = false;
	                    if (audioService != null) {
		                    sameAlbumAndTrack = playlist.isSame(audioService.getPlaylist())
		                                && audioService.currentTrackIndex == trackIndex;
	                        if (sameAlbumAndTrack == false)
	                    		updateDownloadProgress(item.uri);
	                    } else
                    		updateDownloadProgress(item.uri);
	                }
	                updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	// Every cache call in this class checks audioCacheService for null, so clearing it
        	// disables them until a reconnect.
        	cacheBound = false;
            audioCacheService = null;
        }};
               
    /**
     * On connect, refreshes the playback UI and reconciles playlists with the service. With a
     * playlist of our own, it adopts the service's instance when isSame holds, or hands ours over
     * only while the service's playlist is not preparing, playing or paused, so an active playlist
     * is left in place. Without one, it adopts the service's playlist if it is for player type 2
     * and names this activity, then shows its current track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            AudioService service_ = 
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioService = service_;
            if (audioService != null) {
                audioBound = true;
                refreshPlaybackUi();

    	    	if (playlist != null) {
    	    		Playlist temp = audioService.getPlaylist();
    	    		if (temp != null && temp.size() != 0) {
    	    			// Same playlist as the service's: use the service's instance
    	    			if (playlist.isSame(temp))
    	    				playlist = temp;
    	    			// Otherwise hand ours over only while the service's playlist is idle
    	    			else {
    	    				AudioService.PlayerState state = temp.playerState;
    	    				if (state != AudioService.PlayerState.Preparing &&
    	    						state != AudioService.PlayerState.Playing &&
    	    						state != AudioService.PlayerState.Paused) {
    	    					audioService.setPlaylist(playlist);
    	    					audioService.playerType = 2;
    	    				}
    	    			}
    	    		}
    	    		else {
    	    			audioService.setPlaylist(playlist);
    	    			audioService.playerType = 2;
    	    		}
    	    		supportInvalidateOptionsMenu();
    	    		
    	    		// When the service is paused on the shown item, blinking stops, as in the
    	    		// Paused branch of STATE_CHANGED.
    	    		if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
    	    				audioService.state == AudioService.PlayerState.Paused) {
    	    			AudioItem item = playlist.getCurrentItem();
    	    			if (item != null && item.isSameAs(audioService.getCurrentItem())) {
    	    				stopBlinking();
    	    			}
    	    		}
    	    	} else {
    	    		Playlist temp = audioService.getPlaylist();
    	    		if (temp != null && temp.size() > 0) {
    	    			if (audioService.getPlayerType() == 2) {
    	    				String ownName = Podcast27908_Episode.this.getClass().getName();
    	    				// Matches by exact class name, or by this class name containing the
    	    				// playlist's activityId.
    	    				if (ownName.equals(temp.activityClassName) || ownName.contains(temp.activityId)) {
	    	    				playlist = temp;
	    	    				Podcast27908_Episode.this.showTrack(playlist.getCurrentIndex());
    	    				}
    	    			}
    	    		}
    	    	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the reference so all service calls in this class are skipped until a
            // reconnect.
            audioBound = false;
            audioService = null;
        }
    };
        
    /**
     * audioBound is true only between connect and onStop or disconnect. audioBindRequested stops a
     * second bindService while one is pending.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    
    private AudioService audioService = null;

    /**
     * Same pair of flags for the cache service connection.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    
    private AudioCacheService audioCacheService = null;

    /**
     * Keeps handles to the four items that other methods toggle. Share then becomes an
     * always-shown action with an icon when shareEnabled is true, and is removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (shareEnabled == true) {
	        MenuItem menuItem = menu.findItem(R.id.share);
	        if (menuItem != null) {
	            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (menuItem != null) {
	            	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	menuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
        } else
        	menu.removeItem(R.id.share);

        // This three-argument form belongs to MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes visibility on every prepare. Go-to-current-track needs this playlist in the
     * service with a current index other than -1 and other than trackIndex. Download, cancel and
     * delete follow the rules of updateMenuItems, with cancel accepting QUEUED or DOWNLOADING, and
     * all three stay hidden while downloadsEnabled is false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist == null || audioService == null)
                goToCurrentTrackItem.setVisible(false);
            else {
                boolean isPlaying = playlist.isSame(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isPlaying && currentTrack != -1
                		&& currentTrack != trackIndex);
            }
        }
        
        if (downloadsEnabled == true && audioCacheService != null && playlist != null) {
        	String uri = getCurrentFileUri();
        	AudioItem item = playlist.getItem(trackIndex);
	    	boolean isRemoteFile = item != null && item.isRemote()
	                        && audioCacheService.isCached(uri) == false;
	    	
           if (downloadItem != null)
            	downloadItem.setVisible(isRemoteFile && isDownloadable(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isRemoteFile && isDownloading(uri));
            if (deleteItem != null)
        		deleteItem.setVisible(isRemoteFile && audioCacheService.isCached(getCurrentFileUri()));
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

    /**
     * Handles toolbar items. Every handled id returns true, and unknown ids go to MivorioActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        	case R.id.preferences: {
		    	Intent intent = new Intent(this, PodcastPreferences.class);
		        startActivity(intent);
                break;
        	}
	        // Builds "title (artist, album, date)" from whichever parts exist and appends the uri.
	        // For example, title Ep 5, artist Ann, no album and a readable date give "Ep 5 (Ann,
	        // <formatted date>) <uri>". Without a playlist the activity title is shared, and with
	        // a playlist but no item the text stays empty.
	        case R.id.share:
                String text = "";
                String title = this.getTitle().toString();
	        	if (playlist != null) {
		        	AudioItem ai = playlist.getItem(this.trackIndex);
		        	if (ai != null) {
		
		        		String trackTitle = ai.title;
		        		String trackArtist = ai.artist;
		        		String trackAlbum = ai.album;
		        		String trackDate = ai.date;
		
		        		boolean hasArtist =
		        				trackArtist != null &&
		        				trackArtist.length() > 0;
		        		boolean hasAlbum =
		        				trackAlbum != null &&
		        				trackAlbum.length() > 0; 
		        		boolean hasDate =
		        				trackDate != null &&
		        				trackDate.length() > 0; 
		        		if (hasArtist || hasAlbum || hasDate) {
		        			trackTitle = trackTitle + " ";
		                	trackTitle = trackTitle + "(";
		                	
		                	if (hasArtist) {
		                		trackTitle += trackArtist;
		                		if (hasAlbum)
		                    		trackTitle = trackTitle + ", " + trackAlbum;
		                		if (hasDate) {
		                			Date date = DateParser.parse(trackDate);
		                			if (date != null)
		                				trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		                		}
		                	} else if (hasAlbum) {
		                		trackTitle += trackAlbum;
		                		if (hasDate) {
		                			Date date = DateParser.parse(trackDate);
		                			if (date != null)
		                				trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		                		}
		                	} else if (hasDate) {
	                			Date date = DateParser.parse(trackDate);
	                			if (date != null)
	                				trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		                	}
		                	trackTitle = trackTitle + ")";
		        		}

	                	title = trackTitle;
                    	text = title + " ";
                    	text = text + ai.uri;
		        	}
	        	} else
	        		text = title;
	        	{
	            	Intent intent = new Intent(Intent.ACTION_SEND);
	                intent.setType("text/plain");
	                // The text fills the listening_to format string and goes to any app that
	                // accepts plain-text ACTION_SEND.
	                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, text));
	                this.startActivity(intent);
	        	}
	            break;
        	// STOP is sent only while the service holds this playlist, on any track.
        	case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
        	}
            // When the cache is bound it is asked directly. When unbound, a DOWNLOAD intent with
            // AUTOPLAY false goes to AudioCacheService, which starts the service if needed.
            case R.id.download: {
            	if (audioCacheService != null)
                	audioCacheService.download(getCurrentFileUri(), false, false);
                else {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI",
                            getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            // Cancel needs the bound cache, and otherwise does nothing.
            case R.id.cancel_download: {
        		if (audioCacheService != null)
        			audioCacheService.cancelDownload(getCurrentFileUri());
                break;
            }

            // Jumps to the playlist's current index. An index of -1 means nothing is current, and
            // a toast says so.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
                
            case R.id.rewind:
                if (isCurrentTrackPlaying()) {
                    // When the shown item plays, seeks the service to 0 and zeroes its stored
                    // position and the seek bar.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null)
                            audioCacheService.setSavedPosition(ai.uri, 0);
                    }
                    
                    if (getSeekBar() != null && isCurrentTrackPlaying() == true) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
                
            // Same bound-or-intent split as download, using DELETE and no autoplay extra.
            case R.id.delete: {
        		if (audioCacheService != null)
        			audioCacheService.deleteCachedFile(getCurrentFileUri());
                else {
                    Intent deleteIntent = new Intent(
                            "com.mivorio.dev245803.app705674.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI",
                            getCurrentFileUri());
                    startService(deleteIntent);
                }
                break;
        	}
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Ids 11 to 19 are the entries that onCreateContextMenu adds: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Unknown
     * ids go to MivorioActivity.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // download(uri, false, true) and the AUTOPLAY true extra both ask for download then
            // play. The AudioCacheServiceReceiver starts playback on DOWNLOADED when AUTOPLAY is
            // true.
            case 11: {
            	if (audioCacheService != null)
                	audioCacheService.download(getCurrentFileUri(), false, true);
                else {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI",
                            getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY",
                            true);
                    startService(downloadIntent);
                }
                getActivityTitleForAnalytics();
	            break;
            }
            case 12: {
            	if (audioCacheService != null)
                	audioCacheService.download(getCurrentFileUri(), false, false);
                else {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra(
                            "com.mivorio.dev245803.app705674.extra.FROM_URI",
                            getCurrentFileUri());
                    downloadIntent.putExtra(
                            "com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            case 13: {
            	if (audioCacheService != null)
                	audioCacheService.cancelDownload(getCurrentFileUri());
                break;
            }
            // Forces STREAM regardless of the preferred playMode. Cached or local items still take
            // the cached or local path in playEpisode.
            case 14: {
                playEpisode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
	            break;
            }
            // Plays with the preferred mode, as the play button does.
            case 15: {
                playEpisode(playMode);
                getActivityTitleForAnalytics();
            	break;
            }
            // Pauses only when the service is on this track.
            case 16: {
                if (isCurrentTrackPlaying() == true)
                    pausePlayback();
                break;
            }
            case 17: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            // Rewind behaves exactly as the toolbar rewind item does.
            case 18: {
                if (isCurrentTrackPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null)
                            audioCacheService.setSavedPosition(ai.uri, 0);
                    }
                    
                    if (getSeekBar() != null && isCurrentTrackPlaying() == true) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            }
            // Delete uses the same bound-or-intent split as the toolbar delete item.
            case 19: {
            	if (audioCacheService != null)
                	audioCacheService.deleteCachedFile(getCurrentFileUri());
                else {
                    Intent deleteIntent = new Intent(
                            "com.mivorio.dev245803.app705674.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI",
                            getCurrentFileUri());
                    startService(deleteIntent);
                }
                break;
            }
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the long-press menu on the play, pause and button views from the shown item's cache
     * and playback state. Nothing is added while the cache or playlist is missing. Remote uncached
     * items get download, cancel, stream, pause and stop entries. Other items get play, pause and
     * stop according to the service state. Rewind and delete are then added independently.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Remote and not cached: the download, cancel and stream entries apply here.
                if (item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()) == false) {
                    if (downloadsEnabled == true && isDownloadable(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(getCurrentFileUri()))
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                    String uri = getCurrentFileUri();
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getState(uri);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded, playing or paused, so QUEUED, NONE and ERROR allow it.
                        canStream = status != CacheItem.CacheState.STREAMING &&
                                    status != CacheItem.CacheState.DOWNLOADING &&
                                    status != CacheItem.CacheState.DOWNLOADED &&
                                    status != CacheItem.CacheState.PLAYING &&
                                    status != CacheItem.CacheState.PAUSED;
                    }
                    if (canStream)
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else if (audioService != null) {
                    // Play shows unless the service is playing this track, and pause only while it
                    // is.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind reads the cached seekBar field and appears once progress is past 0.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                // Delete appears whenever the shown uri is cached.
                if (audioCacheService.isCached(getCurrentFileUri()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Wires the buttons and their context menus, resolves podcastId, picks the track from saved
     * state or the launch intent, loads the banner and applies the tint. Service binding and
     * receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast27908_activity_title);

        // Views are kept in fields so updatePlayPauseButtons reuses them. Each gets a click
        // listener and is registered for the context menu.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }

        if(buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);
        
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        
        // Resolved once per instance from the class-name string.
        if (podcastId == -1)
        	podcastId = ActivityIdResolver.getActivityId(this, "com.mivorio.dev245803.app705674.Podcast27908");

    	// A restored trackIndex replaces -1. showTrack runs here only if a playlist is already
    	// set, otherwise onStart shows the track.
    	if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
	        if (playlist != null && trackIndex != -1)
	        	showTrack(trackIndex);
    	}
    	
        // With a playlist but no track, the intent's TRACK_INDEX is shown against the manager's
        // current playlist. An index of -1 shows nothing, since showTrack needs an item.
        if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
        	if (intent != null) {
        		int index = intent.getIntExtra("TRACK_INDEX", -1);
    	        playlist = Podcast27908_PlaylistManager.getCurrentPlaylist();
            	showTrack(index);
        	}
        }

        // AdHelper loads a banner into contentAdLayout.
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
   
        // The sentinel makes applyTint derive the tint from the toolbar theme.
        applyTint(0xFFFFFFFF);
    }

    /**
     * Created and registered in onStart and unregistered and nulled in onStop, so it exists only
     * while the activity is started.
     */
    private AudioServiceReceiver audioServiceReceiver = null;

    /**
     * Follows AudioService broadcasts: player state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
                AudioItem playing = intent.getParcelableExtra("com.mivorio.dev245803.app705674.extra.CURRENT_ITEM");
                
                // A state applies only if it comes from player type 2, the item is our playlist's
                // current item, and that item is the shown track. Any other state resets the bar,
                // shows play and starts blinking.
                if (playerType == 2 &&
                		playlist != null && playing != null &&
        					playlist.getCurrentIndex() == trackIndex &&
        					playing.isSameAs(playlist.getCurrentItem())) {
                    // stateString must be the name of a PlayerState constant, because Enum.valueOf
                    // throws for null or unknown names.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                    updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);
                    if (playerState == AudioService.PlayerState.Playing) {
                        refreshPlaybackUi();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
    	                    AudioItem item = playlist.getItem(trackIndex);
    	                    if (item != null) {
    	                    	if (item.isRemote()) {
    	                    		if (audioCacheService == null || audioCacheService.isCached(item.uri) == false)
    	                    			setStatusMessage(Podcast27908_Episode.this.getString(R.string.buffering));
    	                    	}
    	                	}
                        }
                    }
                    
                    // Go-to-current-track visibility is rechecked only when the state is Playing.
                    if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing)
                    	updateMenuVisibility();
                } else {
                	Podcast27908_Episode.this.resetSeekBar();
                	Podcast27908_Episode.this.updatePlayPauseButtons(false);
                	Podcast27908_Episode.this.startBlinking();
                }
                
            } else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
                // The uri comes in the FILE extra. Positions for other uris are ignored. For the
                // shown uri, the bar, label and saved position follow the service, in
                // milliseconds.
                String uri = intent
                        .getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
                if (isCurrentFile(uri)) {
                    int msec = intent.getIntExtra(
                            "com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.formatMillis(msec));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setSavedPosition(uri, msec);
                }
            } else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action)) {
                // Gives -1 when the extra is missing. A true isPlaylistPlaying guarantees
                // audioService is non-null for the getPlayerType call after it.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX", -1);
                
                // Follows the service to a new track of this playlist and player type, unless
                // that track is already shown.
                if (newTrackIndex != Podcast27908_Episode.this.trackIndex
                		&& isPlaylistPlaying() && audioService.getPlayerType() == 2)
                	showTrack(newTrackIndex);
            } else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {
                // ERROR is shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

	/**
	 * Cache file name loaded when the cache connects, saved in onStop and matched against LOADED
	 * broadcasts.
	 */
	private String playlistFilename = "Podcast27908_cache.dat";
    
    /**
     * Re-establishes everything onStop tears down. It fetches the playlist if none is set, shows
     * the kept or launch track, reads the play mode, binds both services, registers the three
     * receivers and refreshes the playback UI. The final refresh does nothing until
     * audioConnection delivers the service, which refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

    	if (playlist == null) {
    		playlist = Podcast27908_PlaylistManager.getCurrentPlaylist();
    		playlist = Podcast27908_PlaylistManager.getCurrentPlaylist();
    	}
        	
        if (playlist != null) {
	        // A kept trackIndex wins. The intent's TRACK_INDEX is used only when no track has been
	        // shown yet.
	        if (trackIndex != -1)
	        	showTrack(trackIndex);
	        else {
            	Intent intent = getIntent();
            	if (intent != null) {
            		int index = intent.getIntExtra("TRACK_INDEX", -1);
	            	if (index != -1)
	                	showTrack(index);
            	}
	        }
        }

        // The preference is reread on each start, so a change made in PodcastPreferences applies
        // when returning here.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding creates the service if it isn't running yet
		if (audioBound == false && audioBindRequested == false) {
			// Set before bindService so a second onStart cannot bind again while the first bind is
			// pending.
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app705674.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Same guard for the cache service, whose connection loads the cache file.
		if (cacheBound == false && cacheBindRequested == false) {
			cacheBindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev245803.app705674.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
        // Each receiver is created only if null, and onStop nulls it after unregistering, so every
        // registration is paired with one unregistration.
        if (audioServiceReceiver == null) {
            // Listen for broadcasts from the AudioService
            IntentFilter localFilter = new IntentFilter(
                    "com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
            localFilter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
        		registerReceiver(audioServiceReceiver, localFilter);
        }

        if (fileDownloaderReceiver == null) {
            // Listen for broadcasts from the FileDownloader
            IntentFilter localFilter = new IntentFilter(
                    "com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADED");
            localFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS");
            localFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED");
            localFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, localFilter);
        }

        if (audioCacheServiceReceiver == null) {
            // Listen for broadcasts from the AudioCacheService
            IntentFilter localFilter = new IntentFilter(
                    "com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
            localFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
            localFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
            localFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
            localFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
            localFilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
        		registerReceiver(audioCacheServiceReceiver, localFilter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onBackPressed() {
		finish();
		super.onBackPressed();
    }

    private FileDownloaderReceiver fileDownloaderReceiver = null;

    /**
     * Shows download progress, cancellation and errors for the shown uri. Broadcasts for other
     * uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri =
                        intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                	if (uri.equals(getCurrentFileUri())) {
                        long sofar = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev245803.app705674.extra.TOTAL_BYTES", 0);
                        // With a known total, the bar is scaled through toProgressValue and hidden
                        // once the amount so far reaches the total: 5 MB of 10 MB keeps it
                        // visible, 10 of 10 hides it. With a total of 0 or less, only the byte
                        // count downloaded so far is shown.
                        if (total > 0) {
                            String message = TimeFormatter.formatByteProgress(context, sofar,
                                    total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);
                            
                            int sofar_ms = TimeFormatter.toProgressValue(sofar);
                            int total_ms = TimeFormatter.toProgressValue(total);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total_ms);
                                downloadProgress.setProgress(sofar_ms);
                                downloadProgress.setVisibility(sofar_ms < total_ms ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String message = TimeFormatter.formatByteCount(context, sofar,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }
                        // Menu items are rechecked after each progress step for the shown uri.
                        updateMenuItems();
                	}
                }
            } else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                	if (uri.equals(getCurrentFileUri())) {
                		// Cancellation shows the CANCELLED label and hides the progress bar.
                		setStatusText(CacheItem.CacheState.CANCELLED);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                		updateMenuItems();
                	}
                }
            } else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                	if (uri.equals(getCurrentFileUri())) {
                		String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                		// A non-empty error text is shown inside error_message, and otherwise the
                		// ERROR label is shown.
                		if (errorMessage != null && errorMessage.length() > 0)
                			setStatusMessage(context.getString(R.string.error_message, errorMessage));
                		else
                			setStatusText(CacheItem.CacheState.ERROR);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                		updateMenuItems();
                	}
                }
            }
        }
    }
    
    private AudioCacheServiceReceiver audioCacheServiceReceiver = null;

    /**
     * Reacts to cache broadcasts for the shown uri: download finished or already cached, deleted,
     * cancelled, error and state changes, updating the status and menu items each time.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                // Only the cache file this screen uses triggers a menu refresh.
                if (filename != null && filename.equals(playlistFilename)) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }   
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		"com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    if (downloadProgress == null)
                    	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                    	downloadProgress.setVisibility(View.GONE);
                    updateMenuItems();
                    // AUTOPLAY true, as sent for download and play, starts the shown track once
                    // the file is available. Otherwise the status shows DOWNLOADED.
                    boolean autoPlay = intent.getBooleanExtra(
                            "com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                    if (autoPlay == true) {
                        Intent playIntent = new Intent(
                                "com.mivorio.dev245803.app705674.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheState.PLAYING);
                        if (uri != null && audioCacheService != null && playlist != null) {
                        	// -1 means no position. The service position is stored together with
                        	// the state only while the service is on this track, and otherwise
                        	// only the state is set.
                        	int position = -1;
                        	if (isCurrentTrackPlaying())
                            	position = audioService.getPosition();
                            if (position != -1)
                                audioCacheService.setPositionAndState(uri,
                                        position, CacheItem.CacheState.PLAYING);
                            else
                                audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                        }
                        // Plays the shown track index with player type 2, binding the service if
                        // needed.
                        playIntent.putExtra("com.mivorio.dev245803.app705674.extra.TRACK_INDEX",
                                trackIndex);
			            playIntent.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                        startAndBindAudio(playIntent);
                    } else {
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (uri != null && audioCacheService != null && playlist != null) {
                        	int position = -1;
                        	if (isCurrentTrackPlaying())
                            	position = audioService.getPosition();
                            if (position != -1)
                                audioCacheService.setPositionAndState(uri, position, CacheItem.CacheState.DOWNLOADED);
                            else
                                audioCacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                	// The deleted message stays for 4500 ms. The status then returns to the
                	// service's playing or paused state, or to the cache state, and the menu items
                	// are rechecked.
                	setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    else {
                                    	if (audioCacheService != null)
                                    		setStatusText(audioCacheService.getState(getCurrentFileUri()));
                                    }
                                } else {
                                	if (audioCacheService != null)
                                		setStatusText(audioCacheService.getState(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast27908_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();                	
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                	if (uri.equals(getCurrentFileUri())) {
                		setStatusText(CacheItem.CacheState.CANCELLED);
                		updateMenuItems();
                	}
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                	if (uri.equals(getCurrentFileUri())) {
                		String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                		if (errorMessage != null && errorMessage.length() > 0)
                			setStatusMessage(context.getString(R.string.error_message, errorMessage));
                		else
                			setStatusText(CacheItem.CacheState.ERROR);
                		updateMenuItems();
                	}
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Here the uri arrives in the FILE extra, not FROM_URI.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILE");
                if (uri != null && uri.length() > 0) {
                	if (uri.equals(getCurrentFileUri())) {
                		String status = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATUS");
                		if (status != null) {
                			// status must be the name of a CacheState constant, because valueOf
                			// throws otherwise.
                			CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                	        setStatusText(state);
                    		updateMenuItems();
                		}
                	}
                }
            }
        }
    }

    /**
     * Saves the cache file, then unbinds, unregisters and drops cached views. Saving comes first
     * because unbinding nulls audioCacheService. With no bound cache, a SAVE_CACHE intent asks the
     * service to save instead.
     */
    @Override
    protected void onStop() {
        super.onStop();
    
        if (audioCacheService != null)
            audioCacheService.saveCache(playlistFilename);
        else {
            Intent saveCacheIntent = new Intent(
                    "com.mivorio.dev245803.app705674.AudioCache.action.SAVE_CACHE",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            saveCacheIntent.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", playlistFilename);
            startService(saveCacheIntent);
        }
        
        // The bind flags are cleared with the unbind so the next onStart binds again.
        if (audioBound == true) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound == true) {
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

		// These views are dropped here and found again after the next start.
		statusTextView = null;
		seekBar = null;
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
        // Stops the blinker before the activity goes away.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	// trackIndex survives recreation and is read back in onCreate under the same "Track" key.
    	outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_episode_main as this screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Last swatch colour applied to the controls and header backgrounds.
     */
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast27908_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker about this activity with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] array = resources.getStringArray(R.array.activity_000_classes);
        return array;
    }

    /**
     * Reuses this instance for a new launch. It stores the intent, takes the manager's current
     * playlist when there is one, and shows TRACK_INDEX if given. Without that extra, the shown
     * track stays.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {
	    	this.setIntent(intent);
	
	    	Playlist manager = Podcast27908_PlaylistManager.getCurrentPlaylist();
	    	if (manager != null)
	    		playlist = manager;
	    	
	    	int index = intent.getIntExtra("TRACK_INDEX", -1);
	    	if (index != -1)
	        	showTrack(index);
    	}
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
    	// The sentinel swatch leaves the backgrounds unchanged. The foreground colour always goes
    	// to applyTint, where the same sentinel again means derive from the theme.
    	if (swatchColor != 0xFFFFFFFF) {
	        toolbarColor = swatchColor;
	        
	        LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
	        if (layout != null)
	            layout.setBackgroundColor(toolbarColor);
	
	        layout = (LinearLayout)this.findViewById(R.id.episode_header);
	        if (layout != null)
	            layout.setBackgroundColor(toolbarColor);
    	}
    	
    	applyTint(foregroundColor);
    }
    
}
