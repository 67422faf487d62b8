/*
 * Downloads one URL per queued intent to a file or directory and reports each stage through
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the
 * extras and calls downloadFile, which holds a Wi-Fi lock while HttpUtils opens the connection and
 * writes the file, feeding byte counts to a DownloadProgressListener. A cancel arrives either as
 * an ACTION_CANCEL intent in onStartCommand or through onDestroy. Both set the service's volatile
 * cancelled flag and the current listener's flag. onProgress hands that flag back on each call,
 * and onHandleIntent checks it before it reports success.
 */
package com.mivorio.dev245803.app705674;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.mivorio.dev245803.app705674.FileDownloader.action.CANCEL";

	private static final String BASE = "com.mivorio.dev245803.app705674.FileDownloader.";
	public static final String BROADCAST_CANCELLED = BASE + "broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = BASE + "broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = BASE + "broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = BASE + "broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = BASE + "broadcast.PROGRESS";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app705674.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app705674.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app705674.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app705674.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev245803.app705674.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev245803.app705674.extra.TOTAL_BYTES";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app705674.extra.TO_PATH";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app705674.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Replaced by a new listener for each download, so a cancel reaches only the download now
	 * running.
	 */
	DownloadProgressListener listener;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the download in progress, written by the worker thread and compared against cancel
	 * requests on the main thread.
	 */
	private volatile String fromUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null when from or to is null or an IOException occurs. An
	 * existing file is returned untouched, with no broadcast, when overwrite is false.
	 */
	private File downloadFile(final String from, final String to, final String accept, final Collection<String> unacceptableMimeTypes, final boolean overwrite) {
		File toFile = null;
		
		if (from != null && to != null) {
			toFile = new File(to);
			// When the target is a directory the file name is guessed from the source URL.
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(from, null /*contentDisposition*/, null /*mimeType*/);
				// This is not an IOException, so the catch below does not turn it into an error
				// broadcast.
				if (filename ==null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				toFile = new File(toFile, filename);
			}

			// With overwrite false and the file already present, no request is made, and the
			// caller still reports it as downloaded.
			if (overwrite || !toFile.exists()) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						// Non-counted, so the single release in the finally block frees the lock
						// however many acquires happened.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							// The download continues without the lock.
							e.printStackTrace();
						}
					}
							
					String absolutePath = toFile.getAbsolutePath();
					Intent intent = new Intent();
					intent.setAction(BROADCAST_DOWNLOADING);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, from);
					intent.putExtra(EXTRA_TO_PATH, absolutePath);
					sendBroadcast(intent);

					listener = new DownloadProgressListener(from);
					if (from == null) {
						throw new IllegalArgumentException("spec cannot be null");
					}
					HttpURLConnection conn = null;
					conn = HttpUtils.openConnection(from, accept, null, 30000, 60*1000);
					// If no connection comes back, nothing is written, but toFile is still
					// returned.
					if (conn != null) {
						if (unacceptableMimeTypes != null && HttpUtils.isContentTypeIn(conn, unacceptableMimeTypes)) {
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						HttpUtils.download(conn, toFile, listener);
					}
				} catch (IOException e) {
					e.printStackTrace();
					sendErrorBroadcast(from, e.getMessage());
					// Null tells onHandleIntent not to send DOWNLOADED, since the error broadcast
					// has already gone out.
					toFile = null;
				} finally {
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
		}
		
		return toFile;
	}

	private void sendCancelledBroadcast(String from) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
	
	private void sendErrorBroadcast(String from, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// Makes a download still running see cancellation both in its listener and in
		// onHandleIntent's final check.
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing file is replaced unless the caller passes
		// false.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters));
		} else {
			File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Checked before toFile, so a cancelled download sends CANCELLED even when a file was
			// returned.
			if (cancelled) {
				sendCancelledBroadcast(fromUri);
			} else if (toFile != null) {
				// Autoplay is only passed through to receivers of DOWNLOADED, defaulting to false.
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false /*defaultValue*/);
				String absolutePath = toFile.getAbsolutePath();
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction(BROADCAST_DOWNLOADED);
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloadedIntent.putExtra(EXTRA_TO_PATH, absolutePath);
				downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(downloadedIntent);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A cancel with no FROM_URI stops any download. A non-empty URI must equal the
				// current one. For example, "b" while "a" is downloading is ignored, and an empty
				// string never matches.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri)) {
					cancelled = true;
					if (listener != null) listener.cancelled = true;
					sendCancelledBroadcast(this.fromUri);
					stopSelf();
				}
			}
		}
		// The intent is still passed on to the superclass, including a cancel intent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Broadcasts each progress callback with the running total, and answers each callback with
	 * whether a cancel has been requested.
	 */
	private final class DownloadProgressListener implements HttpUtils.ProgressListener {
		private String fromUri;
		private long totalBytes;
		boolean cancelled;

		DownloadProgressListener(String fromUri) {
			super();
			this.fromUri = fromUri;
		}
		
		@Override
		public final boolean onProgress(long progress) {
			boolean cancel = cancelled;
			if (!cancel) {
				String fromUri = this.fromUri;
				long totalBytes = this.totalBytes;
				Intent progressIntent = new Intent();
				progressIntent.setAction(BROADCAST_PROGRESS);
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
				progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
				progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				sendBroadcast(progressIntent);
			}
			// The return value tells HttpUtils.download whether a cancel has been requested.
			return cancel;
		}

		@Override
		public final void onTotalBytes(long totalBytes) {
			// Totals are summed, not replaced: calls with 100 and then 50 report 150 as the total.
			this.totalBytes += totalBytes;
		}
	}
}
