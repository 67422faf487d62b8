/*
 * Keeps an in-memory audio cache as an AudioCacheMap and answers every CacheSource call by handing
 * it to that map, with a default value once the map is gone. It also starts separate services to
 * download files, save the map to a file and load it back. Requests come in as onStartCommand
 * actions or as calls through the binder from onBind. Results come back as broadcasts to three
 * inner receivers registered in onCreate; they update the shared cache field and send AudioCache
 * broadcasts of their own. Switching cache files runs requestCache, then saveCache of the loaded
 * file, then the saver receiver calls loadCache of the pending name, and finally the loader
 * receiver swaps in the new map.
 */
package com.mivorio.dev245803.app705674;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev245803.app705674.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSource {

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set only when the loader receiver accepts a LOADED result. While it is empty, requestCache
     * loads at once instead of saving first, and onDestroy's final save does nothing.
     */
    private String loadedFileName = ""; // The currently loaded file name of the persisted cache.
    /**
     * Cleared once loadCache starts for this name, or once the loader or saver receiver has dealt
     * with it.
     */
    private String pendingFileName = ""; // A pending file name of a cache to be queued to load.

    /**
     * Starts as an empty map, so calls made before any load still work. A LOADED broadcast
     * replaces it with the map taken from the intent, and onDestroy sets it to null, which is why
     * every method below checks for null.
     */
    private CacheSource cache = new AudioCacheMap();
    private boolean loading;
    /**
     * Acts as an in-flight guard. loadCache skips a request for the name already being loaded, and
     * the loader receiver ignores results for any other name.
     */
    private String loadingFileName;
    private boolean saving;
    /**
     * The same kind of guard for saves. saveCache skips a name already being saved, and the saver
     * receiver only accepts results for this name.
     */
    private String savingFileName;

    /**
     * Only one external listener is held. It hears every status change after the STATUS_CHANGE
     * broadcast for that change has been sent.
     */
    private CacheSource.Listener listener;
    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String fromURI) {
        // After onDestroy nulls the map, this getter and the ones like it return defaults instead
        // of throwing: an empty item, an empty string, false, -1 or NONE.
        return cache != null ? cache.getItem(fromURI) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final void setListener(CacheSource.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromURI, int progress) {
        if (cache != null) cache.setProgress(fromURI, progress);
    }

    @Override
    public final void setState(String fromURI, int progress, CacheState state) {
        if (cache != null) cache.setState(fromURI, progress, state);
    }

    @Override
    public final void setState(String fromURI, CacheState state) {
        if (cache != null) cache.setState(fromURI, state);
    }

    @Override
    public final void setPath(String fromURI, String filePath) {
        if (cache != null) cache.setPath(fromURI, filePath);
    }

    @Override
    public final void setDownloaded(String fromURI, boolean downloaded) {
        if (cache != null) cache.setDownloaded(fromURI, downloaded);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Covers the case where the field holds the shared EMPTY map or null. Either way a fresh
        // map is made, so later setters have a real map to write to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change from the map is first sent as a STATUS_CHANGE broadcast and then
        // passed to the external listener. The loader receiver attaches the same listener to each
        // newly loaded map, because the old map's listener does not carry over.
        cache.setListener(new CacheSource.Listener() {
            @Override
            public final void onStatusChanged(String fromURI, final CacheState state) {
                broadcastStatusChange(fromURI, state);
                if (listener != null) {
                    listener.onStatusChanged(fromURI, state);
                }
            }
        });
        IntentFilter downloaderFilter;
        // The null checks mean each receiver is registered at most once for this instance.
        // onDestroy unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            // Create the FileDownloader broadcast intent filter.
            downloaderFilter = new IntentFilter("com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR");
            // The same DEFAULT category is added to the broadcasts sent in this class.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the FileDownloader receiver.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerPrivateReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        IntentFilter saverFilter;
        if (saverReceiver == null) {
            // Create the AudioCacheSaver broadcast intent filter.
            saverFilter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev245803.app705674.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev245803.app705674.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the AudioCacheSaver receiver.
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPrivateReceiver(saverReceiver, saverFilter);
                // A new saver receiver means no save result is awaited, so the guard starts
                // cleared.
                saving = false;
                savingFileName = "";
            }
        }
        IntentFilter loaderFilter;
        if (loaderReceiver == null) {
            // Create the AudioCacheLoader broadcast intent filter.
            loaderFilter = new IntentFilter("com.mivorio.dev245803.app705674.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev245803.app705674.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev245803.app705674.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the AudioCacheLoader receiver.
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPrivateReceiver(loaderReceiver, loaderFilter);
                // A new loader receiver means no load result is awaited, so this guard also starts
                // cleared.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) on, the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps do not reach it. Older releases lack that flag and use the plain
     * call.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns true once the checks pass: the map exists, the URI is non-empty, storage is
     * available and the item is cached. The result of the delete itself arrives later through the
     * callback. If the stored path is empty, it still returns true but changes nothing.
     */
    public final boolean deleteCachedFile(final String fromURI) {
        if (cache != null && fromURI != null && fromURI.length() > 0 && StorageUtils.isAvailable() && isCached(fromURI)) {
            final String path = getFilePath(fromURI);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // The delete runs in FileDeleteTask. On success the item is marked not
                    // downloaded and READY, and a DELETED broadcast carries the URI and path. On
                    // failure an ERROR broadcast carries a formatted message that includes the
                    // path.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override public final void onResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(fromURI, false);
                                cache.setState(fromURI, CacheState.READY);
                                broadcastDeleted(fromURI, path);
                            } else {
                                broadcastError(fromURI, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file no longer exists; only reset the item's state.
                    cache.setDownloaded(fromURI, false);
                    cache.setState(fromURI, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is compared against each known AudioCache action in turn. An unknown action
        // falls through and is ignored.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev245803.app705674.AudioCache.action.START")) {
            // Starting the service is all that is needed.
        } else if (action.equals("com.mivorio.dev245803.app705674.AudioCache.action.SAVE_CACHE")) {
            // Persist the cache to the given file, or the default one.
            String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name. The
            // LOAD_CACHE branch below does the same, so both read and write one default file.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev245803.app705674_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.mivorio.dev245803.app705674.AudioCache.action.LOAD_CACHE")) {
            // (Re)load the cache from the given file, or the default one.
            String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev245803.app705674_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev245803.app705674.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD")) {
            // Download the file, if not already downloaded.
            final String fromURI = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
            // Both flags default to false. Without OVERWRITE, an item whose file still exists is
            // reported as already cached instead of being downloaded again.
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
            download(fromURI, overwrite, autoPlay);
        } else if (action.equals("com.mivorio.dev245803.app705674.AudioCache.action.DELETE")) {
            final String fromURI = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
            deleteCachedFile(fromURI);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // deliver these intents again.
        return START_NOT_STICKY;
    }

    final void broadcastStatusChange(String fromURI, final CacheState state) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name string, so a receiver can turn it back with
        // CacheState.valueOf.
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.STATUS", state.name());
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FILE", fromURI);
        sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromURI, String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.TO_PATH", file);
        sendBroadcast(broadcast);
    }

    final void broadcastError(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FILE", file);
        sendBroadcast(broadcast);
    }

    /**
     * The no-argument form sends an ERROR with an empty FILE extra and no message extra. It is
     * used when a load, save or download fails without details.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Carries the same AUTOPLAY, FROM_URI and TO_PATH extras as the DOWNLOADED broadcast, so a
     * receiver can treat both alike.
     */
    final void broadcastAlreadyInCache(String fromURI, String file, boolean autoPlay) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", autoPlay);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.TO_PATH", file);
        sendBroadcast(broadcast);
    }

    @Override
    public final boolean hasItem(String fromURI) {
        return cache != null ? cache.hasItem(fromURI) : false;
    }

    @Override
    public final boolean isCached(String fromURI) {
        return cache != null ? cache.isCached(fromURI) : false;
    }

    @Override
    public final int getProgress(String fromURI) {
        return cache != null ? cache.getProgress(fromURI) : -1;
    }

    @Override
    public final CacheState getState(String fromURI) {
        return cache != null ? cache.getState(fromURI) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromURI) {
        return cache != null ? cache.getFilePath(fromURI) : "";
    }

    @Override
    public final String getTempPath(String fromURI) {
        return cache != null ? cache.getTempPath(fromURI) : "";
    }

    @Override
    public final String getNewPath(String fromURI) {
        return cache != null ? cache.getNewPath(fromURI) : "";
    }

    @Override
    public final int getSavedPosition(String fromURI) {
        return cache != null ? cache.getSavedPosition(fromURI) : -1;
    }

    @Override
    public final void setSavedPosition(String fromURI, int position) {
        if (cache != null) cache.setSavedPosition(fromURI, position);
    }

    @Override
    public final void setPositionAndState(String fromURI, int position, CacheState state) {
        if (cache != null) cache.setPositionAndState(fromURI, position, state);
    }

    /**
     * Puts the whole current map into the intent, and AudioCacheSaver writes it under fileName. A
     * request for the name already being saved is dropped until the saver reports back. The cast
     * holds because this class only ever assigns AudioCacheMap instances to the field.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.mivorio.dev245803.app705674.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader with just the file name. The current map stays in use until the
     * loader receiver accepts the matching LOADED broadcast. If this name was pending, the pending
     * slot is cleared because its load has now started.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * fileName must be non-null, because its length is read without a check. Example: with "a.dat"
     * loaded, asking for "b.dat" sets pending to "b.dat" and saves "a.dat". When the saver reports
     * that save, whatever the outcome, loadCache("b.dat") runs. Asking for "a.dat" again only
     * clears pending, and with nothing loaded the file is loaded at once.
     */
    public final void requestCache(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else {
                if (!fileName.equals(loadedFileName)) {
                    pendingFileName = fileName;
                    saveCache(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Returns true when the item is already cached with its file present (an ALREADY_IN_CACHE
     * broadcast is sent), or when a download has been started. Returns false for a null map, an
     * empty URI or unavailable storage.
     */
    public final boolean download(final String fromURI, final boolean overwrite, final boolean autoPlay) {
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            // A cached item whose file is gone falls through to a fresh download, as does any
            // request with overwrite set.
            if (!overwrite && cache.isCached(fromURI)) {
                // Perhaps the file already exists?
                final String path = cache.getFilePath(fromURI);
                final File file = new File(path);
                if (file.exists()) {
                    cache.setState(fromURI, CacheState.READY);
                    broadcastAlreadyInCache(fromURI, path, autoPlay);
                    return true;
                }
            }
            if (StorageUtils.isAvailable()) {
                cache.setState(fromURI, CacheState.QUEUED);

                // Make sure the cache directory exists, if not, make it.
                File cacheDir = new File(cache.getDirectory());
                // The result of mkdirs is ignored. It returns false when the directory already
                // exists, which is the common case.
                cacheDir.mkdirs();

                // Find a new destination path.
                String path = cache.getNewPath(fromURI);
                cache.setPath(fromURI, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", fromURI);
                intent.putExtra("com.mivorio.dev245803.app705674.extra.TO_PATH", cache.getFilePath(fromURI));
                intent.putExtra("com.mivorio.dev245803.app705674.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", autoPlay);
                // OVERWRITE is always sent as false here, whatever the caller passed. The
                // overwrite choice has already been made above by skipping the cached-file check.
                intent.putExtra("com.mivorio.dev245803.app705674.extra.OVERWRITE", false);
                ArrayList<String> cant = new ArrayList<String>();
                cant.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev245803.app705674.extra.UNACCEPTABLE_MIME_TYPES", cant);
                startService(intent);

                return true;
            }
        }
        return false;
    }

    /**
     * A CANCEL is sent to the downloader only when the item is DOWNLOADING. QUEUED and every other
     * state lead to no action. The CANCELLED state is set later, when the downloader's broadcast
     * reaches the receiver.
     */
    public final void cancelDownload(final String fromURI) {
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            CacheState state = cache.getState(fromURI);
            if (state != CacheState.QUEUED) {
                if (state == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev245803.app705674.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", fromURI);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first. Clearing savingFileName here means the final
        // saveCache below cannot be skipped by the in-flight guard. Its SAVED broadcast will not
        // reach this instance, because the receiver is already gone.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Saves the map under the loaded name before the map is detached and dropped. If nothing
        // was ever loaded, saveCache returns without doing anything.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Turns FileDownloader broadcasts into map state changes and AudioCache broadcasts. Every
     * branch first checks that the URI is non-empty and present in the map, so results for unknown
     * items are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.  During this time you can use
         * the other methods on BroadcastReceiver to view/modify the current result values.
         * <p/>
         * This method is always called within the main thread of its process, unless you explicitly asked for it to be
         * scheduled
         * on a different thread using registerReceiver(BroadcastReceiver, IntentFilter, String, Handler).
         * When it runs on the main thread you should never
         * perform long-running operations in it (there is a timeout of 10 seconds
         * that the system allows before considering the receiver to be blocked and a candidate to be killed).
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This test is a separate if, not part of the else-if chain below. The actions are
            // different strings, so at most one branch runs for any intent.
            if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Download in progress.
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.TO_PATH");
                    cache.setState(fromURI, CacheState.DOWNLOADING);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", fromURI);
                    broadcast.putExtra("com.mivorio.dev245803.app705674.extra.TO_PATH", toPath);
                    sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Download has completed.
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.TO_PATH");
                    // The item is marked downloaded and DOWNLOADED before the UI is told, so a
                    // receiver of the broadcast that queries the service sees the finished state.
                    cache.setDownloaded(fromURI, true);
                    cache.setState(fromURI, CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", fromURI);
                    broadcast.putExtra("com.mivorio.dev245803.app705674.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Returns the from URI of the cancelled download.
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                    cache.setState(fromURI, CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev245803.app705674.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download has error.
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                // The item is set to ERROR. If the downloader gave a message, an ERROR broadcast
                // is built here; otherwise the bare no-argument error broadcast is sent.
                if (fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                    cache.setState(fromURI, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FILE", errorMessage);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Only results whose file name matches loadingFileName are
     * accepted, so a late reply for an earlier load changes nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.  During this time you can use
         * the other methods on BroadcastReceiver to view/modify the current result values.
         * <p/>
         * <p>This method is always called within the main thread of its process, unless you explicitly asked for it to be
         * scheduled
         * on a different thread using registerReceiver(BroadcastReceiver, IntentFilter, String, Handler).
         * When it runs on the main thread you should never
         * perform long-running operations in it (there is a timeout of 10 seconds
         * that the system allows before considering the receiver to be blocked and a candidate to be killed).
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app705674.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // The file was loaded.
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The map from the intent replaces the old one outright, with no merge, so
                    // entries not in the loaded file are lost. A new listener is attached below
                    // because this is a new object.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev245803.app705674.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    cache.setListener(new CacheSource.Listener() {
                        @Override
                        public final void onStatusChanged(String fromURI, final CacheState state) {
                            broadcastStatusChange(fromURI, state);
                            if (listener != null) {
                                listener.onStatusChanged(fromURI, state);
                            }
                        }
                    });

                    // Tell the UI.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);

                    // Clearing the guard after the broadcast lets a later loadCache of the same
                    // file name start again.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // The file did not load for some reason.
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                // A cancelled or failed load leaves the current map and loadedFileName as they
                // were. It only reports the outcome and releases the guard.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // The file did not load for some reason.
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file being saved. Every outcome (saved, cancelled or
     * error) releases the guard and then starts any pending load, so a failed save does not block
     * a requested switch of cache file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.  During this time you can use
         * the other methods on BroadcastReceiver to view/modify the current result values.
         * <p/>
         * <p>This method is always called within the main thread of its process, unless you explicitly asked for it to be
         * scheduled
         * on a different thread using registerReceiver(BroadcastReceiver, IntentFilter, String, Handler).
         * When it runs on the main thread you should never
         * perform long-running operations in it (there is a timeout of 10 seconds
         * that the system allows before considering the receiver to be blocked and a candidate to be killed).
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app705674.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // The file was saved.
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Tell the UI.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev245803.app705674.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);

                    saving = false;
                    savingFileName = "";

                    // Load the cache that was waiting for this save to finish.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // The file was not saved for some reason.
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    // Even though the save was cancelled, the pending load still goes ahead.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev245803.app705674.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // The file was not saved for some reason.
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    // After a save error the pending load is started all the same, just as for
                    // SAVED and CANCELLED.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
