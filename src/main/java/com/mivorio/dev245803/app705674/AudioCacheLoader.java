package com.mivorio.dev245803.app705674;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache index from a file in the app's files, on its worker thread, and broadcasts
 * it with LOADED; a file not saved yet loads as an empty index. A file that can't be read is
 * broadcast as ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
        Intent broadcast = new Intent("com.mivorio.dev245803.app705674.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap cache;
        // A file never saved makes openFileInput throw FileNotFoundException.
        try (FileInputStream in = openFileInput(fileName)) {
            cache = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay before the next one
            // or a missing file would be broadcast as ERROR.
            cache = new AudioCacheMap();
        } catch (IOException e) {
            e.printStackTrace();
            cache = null;
            // The ERROR broadcast carries a null AUDIO_CACHE, so receivers check the action before
            // using the extra.
            broadcast.setAction("com.mivorio.dev245803.app705674.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
