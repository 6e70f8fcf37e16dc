/*
 * Downloads one HTTP resource per queued request to a local path and reports each step as a
 * broadcast. The IntentService runs onHandleIntent on one worker thread, one request at a time,
 * while onStartCommand runs on the main thread and handles CANCEL at once by adding the uri to a
 * shared set that the copy loop polls. A request whose headers pass sends DOWNLOADING, and
 * outcomes are reported as DOWNLOADED, CANCELLED or ERROR.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one file per request to the path given in the request, one request at a time, and
 * broadcasts its progress. A CANCEL request stops the transfer of its uri.
 */
public class FileDownloader extends IntentService {
	/**
	 * Uris with a pending cancel. The main thread adds to it and the worker thread removes from
	 * it, so it is synchronized.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL skips the work queue so it can reach a transfer already running. It returns
		// without calling super, so it never gets a worker run of its own.
		if (intent != null
				&& "com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI"));
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fromUri = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.ACCEPT_HEADER");
		final boolean autoPlay = intent.getBooleanExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", false);
		final boolean overwrite = intent.getBooleanExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.OVERWRITE", false);
		final ArrayList<String> unacceptable = intent
				.getStringArrayListExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.UNACCEPTABLE_MIME_TYPES");
		// A cancel recorded before this request starts is dropped here. Only a cancel that arrives
		// during the transfer takes effect.
		cancelled.remove(fromUri);

		final File target = new File(toPath);
		// Without OVERWRITE, an existing file is reported as downloaded and no connection is
		// opened.
		if (!overwrite && target.exists()) {
			broadcastDownloaded(fromUri, toPath, autoPlay);
			return;
		}
		// The body goes to a side file that is renamed when complete, so TO_PATH only ever holds a
		// whole download.
		final File partial = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Only 2xx codes pass. For example, a 404 broadcasts "HTTP 404 Not Found" and writes
			// nothing.
			if (code < 200 || code > 299) {
				broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			final String contentType = connection.getContentType();
			// The type is cut at ';', trimmed and lowercased, so "Text/HTML; charset=UTF-8" is
			// matched as "text/html". The list must hold bare lowercase types.
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				broadcastError(fromUri, "Unacceptable content type " + contentType);
				return;
			}
			target.getParentFile().mkdirs();
			broadcastDownloading(fromUri, toPath);
			boolean wasCancelled = false;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(partial);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The check runs after each read, so the chunk just read is discarded.
					// Removing the entry consumes it, so the cancel affects only this transfer.
					if (cancelled.remove(fromUri)) {
						wasCancelled = true;
						break;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			if (wasCancelled) {
				partial.delete();
				broadcastCancelled(fromUri);
			} else if (partial.renameTo(target)) {
				broadcastDownloaded(fromUri, toPath, autoPlay);
			} else {
				partial.delete();
				broadcastError(fromUri, "Unable to write " + toPath);
			}
		} catch (IOException e) {
			// This covers failures to connect, read or write. Deleting the side file leaves no
			// partial download behind.
			partial.delete();
			broadcastError(fromUri, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Base intent for all four broadcasts. It carries FROM_URI so receivers can tell which request
	 * it belongs to.
	 */
	private Intent broadcast(String action, String fromUri) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", fromUri);
		return intent;
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		final Intent intent = broadcast("com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.DOWNLOADING", fromUri);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		final Intent intent = broadcast("com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.DOWNLOADED", fromUri);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TO_PATH", toPath);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri) {
		sendBroadcast(broadcast("com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.CANCELLED", fromUri));
	}

	private void broadcastError(String fromUri, String errorMessage) {
		final Intent intent = broadcast("com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.ERROR", fromUri);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}
}

