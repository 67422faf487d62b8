package com.mivorio.dev245803.app705674;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Plays the episodes of a playlist with a MediaPlayer: bundled assets, downloaded files from the
 * audio cache and remote streams. The screens bind it for its state and start it with the play,
 * pause, stop, skip, previous and rewind actions; it holds the audio focus while it plays, shows a
 * notification and broadcasts each change of state, track and position. The protected and package
 * hooks let SoundboardService play short clips with the same machinery.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    enum AudioFocusState { NoFocus, Focused }

    /** The player of the current track; a live stream can't seek. */
    static final class Player extends MediaPlayer implements PlayerFeatures {
        boolean seekable;

        @Override
        public boolean supports(Feature feature) {
            // Only SEEK_TO is ever reported, and only while seekable, which playTrack sets false
            // for live streams.
            return feature == Feature.SEEK_TO && seekable;
        }
    }

    /** Asks for the audio focus, and pauses while another app holds it. */
    final class AudioFocus implements AudioManager.OnAudioFocusChangeListener {

        boolean requestFocus(int streamType) {
            // True only when granted; callers set audioFocusState themselves.
            return ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, streamType,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
            audioFocusState = AudioFocusState.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any change other than GAIN, transient and ducking losses included, pauses as if not
            // by the user, so playback comes back when the focus does.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocusState = AudioFocusState.Focused;
                // A pause by the user clears resumeOnFocusGain, so a returning focus does not
                // override it.
                if (resumeOnFocusGain && state == PlayerState.Paused) {
                    resume();
                }
            } else {
                audioFocusState = AudioFocusState.NoFocus;
                pause(false);
            }
        }
    }

    private static final String ACTION = "com.mivorio.dev245803.app705674.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev245803.app705674.broadcast.";
    private static final String EXTRA = "com.mivorio.dev245803.app705674.extra.";
    /**
     * The same id goes to startForeground and to notify, so the paused notification replaces the
     * playing one.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The index of the track in the playlist that the player has, or -1. */
    int currentTrackIndex = -1;
    /** The player type that the screens use; it goes out with each state change. */
    int playerType;
    /** The screens' repeat setting, handed over with their playlist. */
    int repeatMode;
    PlayerState state = PlayerState.Stopped;
    Player player;
    AudioFocus audioFocus;
    AudioFocusState audioFocusState = AudioFocusState.NoFocus;

    private Playlist playlist;
    private boolean playlistActive = true;
    private boolean useCache;
    private boolean streaming;
    private boolean fromCache;
    private boolean resumeOnFocusGain;
    /**
     * -1 means no seek; onPrepared also ignores 0, which is the start anyway.
     */
    private int pendingSeek = -1;
    private String nowPlayingText;
    private AudioCacheService cache;
    private boolean cacheBound;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends itself once the state leaves Playing, posting every 1000 ms until
            // then.
            if (state == PlayerState.Playing) {
                onProgress(getCurrentItem().uri, getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, cache is null and remote tracks play from their servers.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocus();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The service is not restarted after being killed, so playback does not come back by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The loop goes first: getPosition checks only the state, not the player, and would reach
        // a released player.
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        audioFocus.abandonFocus();
        // Unbinds the audio cache if it is bound.
        setUseCache(false);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    /** Skips to the next track. */
    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /** Goes back to the start of the track. */
    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /** The player type that state changes are broadcast with. */
    int getServiceType() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** While the playlist is active, the next track follows when one ends. */
    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    /** Remote episodes play from the audio cache's downloads while this is on. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
        // bindService returns false when it can't bind; cacheBound then stays false and the next
        // call tries again.
        if (useCache && !cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        } else if (!useCache && cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Cleared here because onServiceDisconnected is not called for an unbind we ask for.
            cache = null;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Does nothing without a playlist.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /** The track the player has, or the empty item. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the player has a prepared track. */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** True while a remote track plays from its server. */
    public boolean isStreaming() {
        // streaming and fromCache keep their values from the last track; the state check hides
        // them once stopped.
        return streaming && state != PlayerState.Stopped;
    }

    /** True while a remote track plays from its download. */
    public boolean isPlayingFromCache() {
        return fromCache && state != PlayerState.Stopped;
    }

    /** The position in the track in milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Seeks in the prepared track; before it is prepared, it starts there. */
    public void seekTo(int position) {
        if (isPrepared()) {
            if (player.supports(PlayerFeatures.Feature.SEEK_TO)) {
                // The position is broadcast at once, without waiting for the player to get there.
                player.seekTo(position);
                onProgress(getCurrentItem().uri, position);
            }
        } else {
            // Kept for onPrepared, but playTrack replaces it with the intent's SEEK_TO, so only a
            // seek made while Preparing lasts.
            pendingSeek = position;
        }
    }

    public boolean hasNowPlaying() {
        return nowPlayingText != null && state != PlayerState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        // Compared by identity with the shared empty item.
        return item != AudioItem.empty() ? item.title : getString(R.string.no_track);
    }

    /**
     * Plays the track of the intent's TRACK_INDEX, from its SEEK_TO position, or the first track
     * when there is no current one; the current track resumes when paused and goes on when playing.
     */
    void play(Intent intent) {
        // Without the extra, the player type stays as it was.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        // Default index: the current track if there is one, else the playlist's own; with neither
        // it is -1, which plays the first track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
                currentTrackIndex != -1 || playlist == null ? currentTrackIndex : playlist.getCurrentIndex());
        // Only a prepared track is kept; a play during Preparing starts the track again.
        if (index == currentTrackIndex && isPrepared()) {
            if (isPaused()) {
                resume();
            }
            return;
        }
        playTrack(index != -1 ? index : 0, intent.getIntExtra(EXTRA + "SEEK_TO", -1));
    }

    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An index outside the playlist, or no playlist at all, stops playback.
        if (item == null) {
            stop();
            return;
        }
        // Releases the previous player and ends the progress loop before the index moves.
        resetState();
        currentTrackIndex = index;
        // Keeps the playlist's current index in step with the service's.
        playlist.setCurrentIndex(index);
        pendingSeek = seekTo;
        // A denied request doesn't stop the track from playing; audioFocusState just stays
        // NoFocus.
        if (audioFocusState != AudioFocusState.Focused && audioFocus.requestFocus(getStreamType())) {
            audioFocusState = AudioFocusState.Focused;
        }
        if (player == null) {
            player = new Player();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        player.setAudioStreamType(getStreamType());
        // Set before preparing, since onPrepared checks it for the pending seek.
        player.seekable = !item.isStream();
        try {
            setDataSource(item);
            player.prepareAsync();
            // Preparing goes out only after preparation has started; onPrepared later sends
            // Playing.
            setState(PlayerState.Preparing);
            onTrackChanged(item.uri);
        } catch (IOException e) {
            // Covers a data source that can't be set or an asset that can't be opened; the user
            // sees the message and the state is Stopped.
            broadcastError(getString(R.string.error_message, e.getMessage()));
            setState(PlayerState.Stopped);
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        fromCache = false;
        if (item.isRemote()) {
            // The download is used only when the cache is bound, in use, marks the uri downloaded
            // and the file still exists; otherwise the uri streams from its server.
            String path = cache != null && useCache && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
            fromCache = path != null && new File(path).exists();
            streaming = !fromCache;
            player.setDataSource(fromCache ? path : item.uri);
        } else if (item.isAsset()) {
            // Asset names are relative to the playlist's folder: folder "shows/a" and uri
            // "ep1.mp3" open "shows/a/ep1.mp3".
            String name = playlist.folder == null || playlist.folder.length() == 0
                    ? item.uri : playlist.folder + "/" + item.uri;
            // openFd works only for assets stored uncompressed; the descriptor may be closed once
            // setDataSource returns.
            try (AssetFileDescriptor afd = getAssets().openFd(name)) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        } else {
            // Files and android.resource uris go through the Uri form.
            player.setDataSource(this, Uri.parse(item.uri));
        }
    }

    /** Plays a single uri given as the intent's data. */
    void handleUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // The uri serves as the title too.
            AudioItem item = new AudioItem(uri.toString(), uri.toString(), "", AudioItem.TrackType.AUDIO);
            setPlaylist(new Playlist(uri.toString(), uri.toString(), Collections.singletonList(item)));
            currentTrackIndex = -1;
            playTrack(0, -1);
        }
    }

    /** Releases the player to make way for the next track. */
    void resetState() {
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Set without a broadcast; playTrack sends Preparing right after.
        state = PlayerState.Stopped;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Live streams never seek, and a start at 0 needs none.
        if (pendingSeek > 0 && player.supports(PlayerFeatures.Feature.SEEK_TO)) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        setState(PlayerState.Playing);
        // The text is set before startPlayback builds the notification, so it shows the new title.
        setNotificationText(getTrackTitle());
        startPlayback();
    }

    void startPlayback() {
        player.start();
        onPlaybackStart();
        // Removed before posting so a resume never runs two loops at once.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    private void resume() {
        // A resume by any path clears the wait for the focus.
        resumeOnFocusGain = false;
        if (audioFocusState != AudioFocusState.Focused && audioFocus.requestFocus(getStreamType())) {
            audioFocusState = AudioFocusState.Focused;
        }
        setState(PlayerState.Playing);
        startPlayback();
    }

    /** Pauses the playing track; a pause that the user didn't ask for ends when the focus returns. */
    void pause(boolean fromUser) {
        if (state == PlayerState.Playing) {
            handler.removeCallbacks(progressUpdater);
            player.pause();
            resumeOnFocusGain = !fromUser;
            setState(PlayerState.Paused);
            onPlaybackPause();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            // The intent may name another track, which then plays instead of resuming.
            play(intent);
        }
    }

    void stop() {
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        setState(PlayerState.Stopped);
        onPlaybackStop();
        // currentTrackIndex is kept, so a later play starts the same track again from the start.
        audioFocus.abandonFocus();
    }

    /** Goes to the next track: playing it when a track is playing, and choosing it otherwise. */
    void skip() {
        if (playlist != null) {
            moveTo(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
    }

    void previous() {
        if (playlist != null) {
            moveTo(playlist.previous());
        }
    }

    private void moveTo(int index) {
        if (index == -1) {
            return;
        }
        // While stopped, only the index moves and TRACK_CHANGED goes out; when paused or preparing
        // the new track plays.
        if (state == PlayerState.Stopped) {
            currentTrackIndex = index;
            onTrackChanged(getCurrentItem().uri);
        } else {
            playTrack(index, -1);
        }
    }

    void rewind() {
        // Ignored for live streams; before preparation it becomes the pending seek.
        seekTo(0);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        handler.removeCallbacks(progressUpdater);
        // Stopped goes out before onPlaybackComplete, so listeners see Stopped, then Preparing for
        // any next track.
        setState(PlayerState.Stopped);
        onPlaybackComplete();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        broadcastError(getString(R.string.error_playing_track, getTrackTitle()));
        resetState();
        setState(PlayerState.Stopped);
        onPlaybackStop();
        // Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion
        // afterwards.
        return true;
    }

    /** Moves on to the next track of an active playlist, or stops. */
    protected void onPlaybackComplete() {
        // An inactive playlist stops after each track.
        int next = playlistActive && playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next != -1) {
            playTrack(next, -1);
        } else {
            stop();
        }
    }

    /** Shows the notification and keeps the service in the foreground while it plays. */
    protected void onPlaybackStart() {
        // Each start posts the notification again, with the current title and icon.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    protected void onPlaybackPause() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
    }

    protected void onPlaybackStop() {
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /** Broadcasts the position in the track. */
    protected void onProgress(String uri, long position) {
        Intent broadcast = broadcast("POSITION_CHANGED");
        broadcast.putExtra(EXTRA + "FILE", uri);
        // Milliseconds fit an int for tracks up to about 24 days.
        broadcast.putExtra(EXTRA + "SEEK_POSITION", (int) position);
        sendBroadcast(broadcast);
    }

    /** Broadcasts the new track. */
    protected void onTrackChanged(String uri) {
        Intent broadcast = broadcast("TRACK_CHANGED");
        // Callers update currentTrackIndex before this runs.
        broadcast.putExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
        broadcast.putExtra(EXTRA + "FILE", uri);
        sendBroadcast(broadcast);
    }

    /** Sets the state, which the playlist keeps too, and broadcasts it with the current item. */
    void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent broadcast = broadcast("STATE_CHANGED");
        broadcast.putExtra(EXTRA + "STATE", state.name());
        broadcast.putExtra(EXTRA + "PLAYER_TYPE", getServiceType());
        broadcast.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcast.putExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
        sendBroadcast(broadcast);
    }

    /** Sets the text of the notification and broadcasts it. */
    void setNotificationText(String text) {
        nowPlayingText = text;
        Intent broadcast = broadcast("NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        sendBroadcast(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = broadcast("ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(broadcast);
    }

    private static Intent broadcast(String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel with an id that exists leaves its settings as they are, so this can
        // run on every build.
        manager.createNotificationChannel(new NotificationChannel("playback",
                getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, "playback")
                .setSmallIcon(state == PlayerState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getTrackTitle())
                .setContentText(nowPlayingText)
                .setOngoing(state == PlayerState.Playing)
                .build();
    }
}
