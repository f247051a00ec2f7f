/*
 * Downloads one URL per queued intent to a file or folder and reports each stage through local
 * broadcasts that carry the request's own extras. Download requests run one after another on the
 * worker thread through onHandleIntent and downloadFile, which hands the transfer to FileFetcher
 * with a ProgressListener. Cancel requests are matched on the main thread in onStartCommand
 * against the running download's source URL and timestamp. A match sets volatile flags in both the
 * service and the current listener. The listener returns its flag from onProgress, and
 * onHandleIntent reads the service's flag afterwards to choose between CANCELLED and DOWNLOADED.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread, so
	 * it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Source URL and timestamp of the download in progress, kept so onStartCommand can tell
	 * whether a cancel targets it.
	 */
	private volatile String sourceUrl;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each fetch; the cancel paths set its own flag as well, because onProgress reads
	 * only that flag.
	 */
	ProgressListener progressListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Sets both flags so a fetch still running when the service is torn down sees the cancel
		// at its next progress report.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.evdenix.lagublackpinkoffline.FileDownloader.action.CANCEL")) {
            	String fromUri = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI");
            	long ts = intent.getLongExtra("com.evdenix.lagublackpinkoffline.extra.TIMESTAMP", 0L);
            	// A zero on either side acts as a wildcard; otherwise the cancel must be no older
            	// than the download, e.g. cancel ts 900 against a running timestamp of 1000 does
            	// not match, while 1000 or later does.
            	boolean tsMatch = ts == 0L || timestamp == 0L || ts >= timestamp;
            	// A cancel with no source URL stops whatever is running. An empty URL never
            	// matches. The worker reports the cancel once the fetch has stopped, then goes on
            	// with the queued downloads.
            	if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUrl) && tsMatch)) {
            		cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
            	}
            }
        }
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand queues a CANCEL request here too, after handling it; it is no download.
		if (intent.getAction() != null) return;
		// Reset per request so a cancel aimed at an earlier download does not carry over to this
		// one.
		cancelled = false;
		sourceUrl = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.evdenix.lagublackpinkoffline.extra.TIMESTAMP", 0L);
		String destFileName   = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.TO_PATH");
		String acceptHeader   = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes
		                      = intent.getStringArrayListExtra("com.evdenix.lagublackpinkoffline.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite     = intent.getBooleanExtra("com.evdenix.lagublackpinkoffline.extra.OVERWRITE", true);
		// Missing URL or path is reported as ERROR, whose FROM_URI may then be null.
		if (sourceUrl == null || destFileName == null) {
			sendError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File destFile = downloadFile(sourceUrl, destFileName, acceptHeader,
						 unacceptableMimeTypes, overwrite, intent);
		// Checked before the success path, so a stopped fetch reports CANCELLED instead of
		// DOWNLOADED; if the fetch failed with IOException and a cancel also arrived, both ERROR
		// and CANCELLED go out.
		if (cancelled) {
			sendCancelled(sourceUrl, intent);
			return;
		}
		if (destFile != null) {
			sendDownloaded(sourceUrl, destFile.getAbsolutePath(), intent);
		}
	}

	private File downloadFile(
	                    final String fromUri,
	                    final String toPath,
	                    final String acceptHeader,
	                    final Collection<String> unacceptableMimeTypes,
	                    final boolean overwrite,
	                    final Intent intent) {
		if (fromUri == null || toPath == null) return null;
		File destFile = new File(toPath);
		// A folder destination gets a file name guessed from the URL, so the returned file is
		// inside that folder.
		if (destFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName != null) {
				destFile = new File(destFile, fileName);
			} else {
				throw new IllegalArgumentException(
					getString(R.string.unable_to_determine_filename));
			}
		}
		// With overwrite off, an existing file counts as done: no DOWNLOADING or PROGRESS is sent,
		// and onHandleIntent reports DOWNLOADED for it.
		if (!overwrite && destFile.exists()) {
			return destFile;
		}
		WifiManager wm 
			= (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (lock != null) {
		        // Not reference-counted, so the single release in the finally block frees it
		        // however many times acquire ran.
		        lock.setReferenceCounted(false);
		        try {
		        	lock.acquire();
		        } catch (UnsupportedOperationException e) {
		        	e.printStackTrace();
		        }
			}
			sendDownloading(fromUri, destFile.getAbsolutePath(), intent);
			// Given a copy of the request intent, so progress broadcasts carry its extras.
			progressListener = new ProgressListener(fromUri, new Intent(intent));
			FileFetcher.fetch(fromUri, destFile, acceptHeader, unacceptableMimeTypes,
								progressListener);
			return destFile;
		} catch (IOException iox) {
			iox.printStackTrace();
			sendError(fromUri, iox.getMessage(), intent);
		} finally {
			// Runs on success, on IOException and on any other exception, so the lock is never
			// left held after the fetch.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}
		return null;
	}

    private final class ProgressListener implements FileFetcher.Listener {

    	volatile boolean cancelled;
    	private String url;
    	private long totalBytes;
    	private Intent requestIntent;

    	ProgressListener(String url, Intent requestIntent) {
    		this.url = url;
    		this.requestIntent = requestIntent;
    	}

		// Progress step: 5% of the total size, but never less than 2 MiB.
		@Override
		public final int getChunkSize() {
			// E.g. 100 MiB total gives 5 MiB steps, while 10 MiB gives 0.5 MiB, raised to 2 MiB;
			// before setTotalBytes is called, totalBytes is 0, so the step is 2 MiB.
			int chunkSize = (int) (0.05 * totalBytes);
			return Math.max(chunkSize, 2*1024*1024);
		}

		@Override
		public final boolean onProgress(long bytes) {
			if (!cancelled) {
				sendProgress(url, bytes, totalBytes, requestIntent);
			}
			// Returns true once a cancel has matched; after that point no further PROGRESS
			// broadcasts are sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}
    }

	private void sendProgress(String url, long bytes, long totalBytes, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			// Request extras are copied first so the FROM_URI and byte counts put after them
			// override any keys with the same name.
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI", url);
		intent.putExtra("com.evdenix.lagublackpinkoffline.extra.PROGRESS_BYTES", bytes);
		intent.putExtra("com.evdenix.lagublackpinkoffline.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloading(String fromUri, String toPath, Intent requestIntent){
		Intent intent = new Intent();
		intent.setAction("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.evdenix.lagublackpinkoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloaded(String fromUri, String toPath, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.evdenix.lagublackpinkoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendCancelled(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			// Copies the extras of the request intent itself, whereas PROGRESS, DOWNLOADING and
			// DOWNLOADED copy them from requestIntent.getExtras().
			intent.putExtras(requestIntent);
		}
		intent.putExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String fromUri, String message, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent);
		}
		intent.putExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.evdenix.lagublackpinkoffline.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}
}
