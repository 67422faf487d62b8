/*
 * Specialises AudioService for the soundboard action strings. onStartCommand maps each incoming
 * Intent action to a base-class operation, and the get*Action methods return the same strings.
 * play restarts the current track from position 0 when it is already playing and seeking is
 * supported, then delegates. onPrepared marks the state Playing, updates the notification and
 * starts playback. resetState requests music-stream audio focus when focus is not already held.
 */
package com.mivorio.dev245803.app705674;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{

    @Override
    final void play(final Intent startid)
    {
        // The position is reset to 0 only when the state is Playing and the player supports
        // SEEK_TO; otherwise super.play receives the Intent with the position untouched.
        if ((state == PlayerState.Playing) && (player != null))
        {
            if (player.supports(PlayerFeatures.Feature.SEEK_TO))
            {
                player.seekTo(0);
            }
        }
        super.play(startid);
    }

    @Override
    protected final void onProgress(String progress, long l)
    {
    }

    @Override
    final int getStreamType()
    {
        return 1;
    }

    @Override
    final int getServiceType()
    {
        return 2;
    }

    @Override
    protected final void onTrackChanged(final String pkg)
    {
    }

    @Override
    public final String getPlayAction()
    {
        // These literals must match the strings compared in onStartCommand, since the two are kept
        // separately.
        return "com.mivorio.dev245803.app705674.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev245803.app705674.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev245803.app705674.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev245803.app705674.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev245803.app705674.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackStart()
    {
    }

    @Override
    protected final void onPlaybackStop()
    {
    }

    @Override
    protected final void onPlaybackPause()
    {
    }

    @Override
    public IBinder onBind(Intent startid)
    {
        // A new ServiceBinder wrapping this service is created for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        setState(PlayerState.Playing);
        // The notification shows the track title followed by the localized playing label in
        // parentheses.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent startid, int flags, int startId)
    {
        // A null Intent, which the system can pass when it restarts a service, is ignored.
        if (startid != null)
        {
            final String action = startid.getAction();
            // Actions that match none of these strings fall through with no effect.
            if ("com.mivorio.dev245803.app705674.soundboard.action.PLAY".equals(action))
            {
                play(startid);
            }
            else if ("com.mivorio.dev245803.app705674.soundboard.action.PAUSE".equals(action))
            {
                pause(true);
            }
            else if ("com.mivorio.dev245803.app705674.soundboard.action.SKIP".equals(action))
            {
                skip();
            }
            else if ("com.mivorio.dev245803.app705674.soundboard.action.STOP".equals(action))
            {
                stop();
            }
            else if ("com.mivorio.dev245803.app705674.soundboard.action.REWIND".equals(action))
            {
                rewind();
            }
            else if ("com.mivorio.dev245803.app705674.soundboard.action.URL".equals(action))
            {
                handleUrl(startid);
            }
            else if ("com.mivorio.dev245803.app705674.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev245803.app705674.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(startid);
            }
        }
        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackComplete()
    {
    }

    @Override
    final void resetState()
    {
        // Focus is requested only when it is not already Focused and an audioFocus helper exists.
        // A refused request leaves audioFocusState unchanged.
        if (audioFocusState != AudioService.AudioFocusState.Focused)
        {
            if (audioFocus != null)
            {
                if (audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
                {
                    audioFocusState = AudioService.AudioFocusState.Focused;
                }
            }
        }
    }
}
