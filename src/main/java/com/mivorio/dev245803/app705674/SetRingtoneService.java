/*
 * Handles each request on the IntentService worker thread. It reads the episode, its asset folder
 * and the sound type from extras, then inserts a media-store row that describes the copy. Next it
 * streams the episode's bytes into that row and makes the row the default sound for the type. Any
 * IOException or RuntimeException along the way turns the RINGTONE_SET broadcast into ERROR,
 * carrying the exception's message. open picks the source by the item's kind: HTTP for remote
 * items, the app's assets for asset items, and the content resolver for anything else.
 */
package com.mivorio.dev245803.app705674;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an episode into the media store's ringtones, notifications or alarms and sets it as the
 * default sound of that type; it broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The shared prefix of this service's extra keys and broadcast actions.
     */
    private static final String BASE = "com.mivorio.dev245803.app705674.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(BASE + "AUDIO_ITEM");
        String folder = intent.getStringExtra(BASE + "AUDIO_FOLDER");
        // With no type given, the episode becomes the ringtone.
        int type = intent.getIntExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The broadcast starts as success and is switched to ERROR on failure, so each request
        // sends exactly one broadcast.
        Intent broadcast = new Intent(BASE + "RINGTONE_SET");
        try {
            // Takes the last path segment, for example "Podcast27903/episode1.wav" becomes
            // "episode1.wav". A URI with no slash stays whole, because lastIndexOf returns -1.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Any type other than alarm or notification goes to the ringtones folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_RINGTONES);
            // Only the flag that matches the type is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert goes down the same error path as a failed copy.
            if (uri == null) {
                throw new IOException(getString(R.string.error_media_store));
            }
            try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[16384];
                // Copies in 16 KiB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException | RuntimeException e) {
                // Removes the half-written row so a failed copy leaves no broken entry, then
                // rethrows so the outer catch reports the error.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            // Reached only after the whole file has been copied.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            broadcast.setAction(BASE + "ERROR");
            broadcast.putExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Both the success and the error broadcast get the default category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            return HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
        }
        if (item.isAsset()) {
            // A null or empty folder opens the URI as the asset path. Otherwise the folder is
            // prefixed, for example "Podcast27903" plus "episode1.wav" gives
            // "Podcast27903/episode1.wav".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        // A file item given as a bare path is wrapped in a file URI. Any other URI is parsed as it
        // stands.
        return getContentResolver().openInputStream(item.isFile() && !item.uri.startsWith("file:")
                ? Uri.fromFile(new File(item.uri)) : Uri.parse(item.uri));
    }
}
