/*
 * Saves the AudioCacheMap from the AUDIO_CACHE extra under the FILENAME extra in the app's private
 * files, then broadcasts SAVED or ERROR carrying the same file name.
 */
package com.mivorio.dev245803.app705674;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache index that AudioCacheService hands it to a file in the app's files, on
 * its worker thread, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev245803.app705674.extra.AUDIO_CACHE");
        String action = "com.mivorio.dev245803.app705674.AudioCacheSaver.broadcast.SAVED";
        File file = getFileStreamPath(fileName);
        // Writing to a .tmp sibling and renaming it only after a complete write leaves the old
        // index whole if the write fails.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            cache.write(out);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev245803.app705674.AudioCacheSaver.broadcast.ERROR";
        }
        // The rename runs only when the write succeeded; a failed rename also reports ERROR and
        // leaves the new data in the .tmp file.
        if (action.endsWith(".broadcast.SAVED") && !temp.renameTo(file)) {
            action = "com.mivorio.dev245803.app705674.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
