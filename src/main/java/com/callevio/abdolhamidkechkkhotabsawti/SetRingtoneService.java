/*
 * Copies a track into the shared media store and makes it the default sound of one type, on the
 * IntentService worker thread. onHandleIntent reads the audio item, asset folder and ringtone type
 * from the intent and hands them to setSound. setSound builds the media store row for the matching
 * public directory, copies the track's bytes from an asset or a URL into it, then sets the row as
 * the default. The outcome is broadcast as RINGTONE_SET or ERROR, both with the default category.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared media store and makes it the default ringtone, notification
 * sound or alarm. Broadcasts RINGTONE_SET on success and ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The action becomes RINGTONE_SET only after setSound returns without throwing, so any
		// exception in it leaves ERROR.
		String action = ACTION_ERROR;
		try {
			// A missing type extra means TYPE_RINGTONE.
			setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
					intent.getStringExtra(EXTRA_AUDIO_FOLDER),
					intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
			action = ACTION_RINGTONE_SET;
		} catch (Exception e) {
			// Reported by the ERROR broadcast.
		}
		// Sent on success and failure alike; since the intent carries CATEGORY_DEFAULT, a
		// receiver's filter must list that category to match.
		sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Notification and alarm get their own public directories, and every other type value
		// falls into Ringtones.
		final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The last path segment of the item's uri, e.g. "tones/bell.mp3" gives "bell.mp3", is both
		// the display name and, before Q, the file name on disk.
		final String name = Uri.parse(item.uri).getLastPathSegment();
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
		// Only the flag of the requested type is set, so an unknown type value stores all three as
		// false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// From Q on the media store places the file by RELATIVE_PATH; older releases need an
		// absolute DATA path, so the public directory is created first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
		}
		// The audio is opened first, so a missing track leaves no empty row in the media store.
		try (InputStream in = open(item, folder)) {
			final Uri row = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (row == null) throw new IOException("No media store row for " + item.uri);
			try (OutputStream out = getContentResolver().openOutputStream(row)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
			}
			// Runs after the output stream is closed, so the new default points at a row whose
			// bytes are fully written.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
		}
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		// Assets are looked up under folder when it is non-empty, e.g. folder "tones" and uri
		// "a.mp3" open "tones/a.mp3". A null or empty folder opens the uri at the asset root, and
		// non-asset items are fetched from their URL.
		if (item.isAsset()) return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		return new URL(item.uri).openStream();
	}
}
