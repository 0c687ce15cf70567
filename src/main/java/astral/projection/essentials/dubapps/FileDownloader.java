/*
 * Downloads one URL per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED,
 * each carrying the request's extras. Cancel requests are handled in onStartCommand on the main
 * thread as soon as they arrive, so they can flag a download that is already running. The volatile
 * fields and the current progress listener are the state shared between the two threads.
 * onHandleIntent reads the extras; downloadFile resolves the target file, holds a Wi-Fi lock and
 * streams through HttpUtils; the cancel flags decide which final broadcast is sent.
 */
package astral.projection.essentials.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

LocalBroadcastManager broadcastManager;
private volatile String fromUri;
private volatile long timestamp;
DownloadProgressListener progressListener;
private volatile boolean cancelled;
/**
 * Set when onStartCommand has already announced the cancellation, so onHandleIntent does not send
 * a second CANCELLED broadcast.
 */
private volatile boolean cancelledBroadcastSent;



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
	// Flags both the service and any running listener, so the next onProgress call of a download
	// still on the worker thread returns true.
	cancelled = true;
	if (progressListener != null)
		progressListener.cancelled = true;
	super.onDestroy();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
		String action = intent.getAction();
		
		if (action != null
				&& action.equals("astral.projection.essentials.dubapps.FileDownloader.action.CANCEL")) {
			String forUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
			long timestamp = intent.getLongExtra("astral.projection.essentials.dubapps.extra.TIMESTAMP", 0);
			
			// An older cancel request must not stop a newer download
			boolean shouldStopSelf = true;
			// A timestamp of 0 on either side skips this check; a cancel stamped 100 against a
			// running download stamped 200 is ignored.
			if (timestamp != 0 && this.timestamp != 0
					&& timestamp < this.timestamp)
				shouldStopSelf = false;
			
			// A cancel with no URI stops whatever is running, and an empty URI never matches;
			// otherwise the cancel must name the current download and must not be older.
			if (forUri == null
					|| (forUri.length() > 0
					    && forUri.equals(this.fromUri)
					    && shouldStopSelf)) {
				cancelledBroadcastSent = true;
				cancelled = true;
				if (progressListener != null)
					progressListener.cancelled = true;
				// Reports this.fromUri, the download actually running, not the URI carried by the
				// cancel request.
				sendCancelledBroadcast(fromUri, intent);
				stopSelf();
			}
		}
	}
	// The cancel intent is still queued for onHandleIntent here, which is why that method returns
	// early on the cancel action.
	return super.onStartCommand(intent, flags, startId);
}

@Override
protected void onHandleIntent(Intent intent) {
	// Cancel requests were already handled in onStartCommand.
	if ("astral.projection.essentials.dubapps.FileDownloader.action.CANCEL".equals(intent.getAction()))
		return;
	fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
	timestamp = intent.getLongExtra("astral.projection.essentials.dubapps.extra.TIMESTAMP", 0);
	String toPath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.TO_PATH");
	String acceptHeader = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ACCEPT_HEADER");
	ArrayList<String> unacceptableMIMETypes = intent.getStringArrayListExtra("astral.projection.essentials.dubapps.extra.UNACCEPTABLE_MIME_TYPES");
	// Overwriting is the default when the extra is absent.
	boolean overwrite = intent.getBooleanExtra("astral.projection.essentials.dubapps.extra.OVERWRITE", true);
	
	if (fromUri == null
			|| toPath == null) {
		sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
		return;
	}
	
	File file = downloadFile(fromUri,
							 toPath,
							 acceptHeader,
							 unacceptableMIMETypes,
							 overwrite,
							 intent);
	// A cancelled download ends with a CANCELLED broadcast only, even when downloadFile returned a
	// file.
	if (cancelled) {
		if (!cancelledBroadcastSent)
			sendCancelledBroadcast(fromUri, intent);
		return;
	}
	
	if (file != null) {
		String downloadedFromUri = fromUri;
		String absolutePath = file.getAbsolutePath();
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			downloadedIntent.putExtras(intent.getExtras());
		// Put after the copied extras so these values replace the request's; TO_PATH becomes the
		// resolved absolute file path, which differs from the request when it named a directory.
		downloadedIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI",
								  downloadedFromUri);
		downloadedIntent.putExtra("astral.projection.essentials.dubapps.extra.TO_PATH",
								  absolutePath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}
}

private File downloadFile(String fromUri,
						  String toPath,
						  String acceptHeader,
						  Collection<String> unacceptableMIMETypes,
						  boolean overwrite,
						  Intent parentIntent) {
	if (fromUri == null
			|| toPath == null)
		return null;
	
	File file = new File(toPath);
	
	// A directory target gets a file name guessed from the URL. The IllegalArgumentException
	// thrown when no name is found is not an IOException, so it is not turned into an ERROR
	// broadcast.
	if (file.isDirectory()) {
		String filename = URLUtil.guessFileName(fromUri,
												null,
												null);
		if (filename != null) {
			file = new File(file, filename);
		} else {
			throw new IllegalArgumentException(
					getString(R.string.unable_to_determine_filename));
		}
	}
	
	// With overwrite off, an existing file is returned without any network access or DOWNLOADING
	// broadcast.
	if (!overwrite
			&& file.exists())
		return file;
	
	WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
									.getSystemService(WIFI_SERVICE))
									.createWifiLock(WifiManager.WIFI_MODE_FULL,
													"Andromo-FileDownloader");
	
	try {
		if (wifiLock != null) {
			// Not reference-counted, so the single release in finally frees the lock however many
			// times it was acquired. A failing acquire is logged, and the download goes on without
			// the lock.
			wifiLock.setReferenceCounted(false);
			try {
				wifiLock.acquire();
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			}
		}
		
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (parentIntent != null)
			downloadingIntent.putExtras(parentIntent.getExtras());
		downloadingIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI",
								   fromUri);
		downloadingIntent.putExtra("astral.projection.essentials.dubapps.extra.TO_PATH",
								   file.getAbsolutePath());
		broadcastManager.sendBroadcast(downloadingIntent);
		
		// Kept in the field so onStartCommand and onDestroy can flag it; the listener gets its own
		// copy of the request intent.
		progressListener = new DownloadProgressListener(fromUri,
														new Intent(parentIntent));
		DownloadProgressListener listener = progressListener;
		if (fromUri == null)
			throw new IllegalArgumentException("spec cannot be null");
		
		HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
		if (connection != null) {
			if (unacceptableMIMETypes != null
					&& HttpUtils.hasContentType(connection, unacceptableMIMETypes)) {
				connection.disconnect();
				// FileNotFoundException is an IOException, so this lands in the catch below and
				// becomes an ERROR broadcast with this message.
				throw new FileNotFoundException("Unacceptable content-type.");
			}
			HttpUtils.downloadToFile(connection, file, listener);
		}
		return file;
	} catch (IOException e) {
		e.printStackTrace();
		sendErrorBroadcast(fromUri, e.getMessage(),
						   parentIntent);
		return null;
	} finally {
		// Runs on success, on failure and on exceptions alike.
		if (wifiLock != null
				&& wifiLock.isHeld())
			wifiLock.release();
	}
}

final class DownloadProgressListener
				  implements HttpUtils.ProgressListener {
	
	private String fromUri;
	private long totalBytes;
	private Intent originalIntent;
	boolean cancelled;
	
	DownloadProgressListener(String fromUri,
							 Intent originalIntent) {
		this.fromUri = fromUri;
		this.originalIntent = originalIntent;
	}
	
	@Override
	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}
	
	@Override
	public int getUpdateThreshold() {
		// Reports at least every 2 MiB, or every 5% of the total when that is larger: a 100 MiB
		// file gives 5 MiB, while a 10 MiB file or an unknown total of 0 gives 2 MiB.
		return Math.max((int)(0.05 * totalBytes),
						2 * 1024 * 1024);
	}
	
	@Override
	public boolean onProgress(long downloadedBytes) {
		// Returns the cancel flag to HttpUtils; once the flag is set, no more PROGRESS broadcasts
		// are sent.
		if (!cancelled) {
			Intent intent = new Intent();
			intent.setAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null)
				intent.putExtras(originalIntent.getExtras());
			intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI",
							fromUri);
			intent.putExtra("astral.projection.essentials.dubapps.extra.PROGRESS_BYTES",
							downloadedBytes);
			intent.putExtra("astral.projection.essentials.dubapps.extra.TOTAL_BYTES",
							totalBytes);
			FileDownloader.this.broadcastManager.sendBroadcast(intent);
		}
		
		return cancelled;
	}
	
}

private void sendErrorBroadcast(String fromUri,
								String errorMessage,
								Intent originalIntent) {
	Intent intent = new Intent();
	intent.setAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// The request's extras are copied first so receivers can match the error to their request;
	// FROM_URI may be null when the parameters were invalid.
	if (originalIntent != null && originalIntent.getExtras() != null)
		intent.putExtras(originalIntent.getExtras());
	intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI",
					fromUri);
	intent.putExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE",
					errorMessage);
	broadcastManager.sendBroadcast(intent);
}

private void sendCancelledBroadcast(String fromUri,
									Intent originalIntent) {
	Intent intent = new Intent();
	intent.setAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	if (originalIntent != null && originalIntent.getExtras() != null)
		intent.putExtras(originalIntent.getExtras());
	intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI",
					fromUri);
	broadcastManager.sendBroadcast(intent);
}

}
