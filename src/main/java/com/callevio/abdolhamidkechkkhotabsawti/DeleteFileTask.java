package com.callevio.abdolhamidkechkkhotabsawti;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteListener {
		void onResult(boolean fileDeleted);
	}

	private final DeleteListener listener;

	public DeleteFileTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean fileDeleted) {
		listener.onResult(fileDeleted);
	}
}
