package com.mivorio.dev245803.app705674;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Android's part under Robolectric: mounted storage, media that plays for a second, the app's
 * audio and cache services bound by whoever binds them, and the services that the app starts run
 * as Android would run them.
 */
final class Device {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    private int startId;
    /** Robolectric lists a bound intent as started too: an intent that was started and bound runs once. */
    private final Set<Intent> done = Collections.newSetFromMap(new IdentityHashMap<>());

    Device() {
        // Storage is reported mounted so that code checking Environment's state finds somewhere to
        // write downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source lasts 1000 ms and prepares with no delay, which is why a screen shows
        // "0:01" as the total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AsyncTask work runs on the calling thread, so it has finished when execute returns;
        // anything it posts to the main thread waits for the next idle in run().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // One instance of each service serves both bindings and started commands, so tests can
        // assert on audio and cache directly.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadow = shadowOf(app);
        // A bind intent reaches the instance only when its action and class match one of these
        // pairs.
        for (String action : new String[] { "com.mivorio.dev245803.app705674.audio.action.START", audio.getPlayAction() }) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs what is due on the main thread and every service started, until nothing is left. */
    void run() throws Exception {
        // Work already posted, such as an activity's starts, is queued before the started services
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // A service may start further services; the loop keeps taking them until the queue is
        // empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The set compares by identity, so two equal intents started twice both run.
            if (!done.add(intent)) {
                continue;
            }
            // Started intents must name their component.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Start ids count up across both services, from 1.
                audio.onStartCommand(intent, 0, ++startId);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Each intent gets a new IntentService, and onHandleIntent is called on this
                // thread. getDeclaredMethod finds it only if that exact class declares it.
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            // Broadcasts and posts from this service are delivered before the next start.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts that the view shows, one line each, indented by depth. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, "", out);
        return out.toString();
    }

    /**
     * A view that is not VISIBLE hides its whole subtree. An empty TextView adds no line, but its
     * children are still indented: the root's child "A" gives "  A\n".
     */
    private static void texts(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
