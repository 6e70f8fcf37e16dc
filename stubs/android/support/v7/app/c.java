/*
 * Stand-in for the Android support library, in the obfuscated form this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.callevio.abdolhamidkechkkhotabsawti.R;

/**
 * Obfuscated alert dialog class; only its builder {@link a} is called.
 */
public class c {
	/**
	 * Alert dialog builder over the framework one.
	 */
	public static class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/**
		 * Message.
		 */
		public a b(String message) {
			builder.setMessage(message);
			return this;
		}

		/**
		 * OK button.
		 */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/**
		 * Cancel button.
		 */
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/**
		 * Track-info title.
		 */
		public a a() {
			builder.setTitle(R.string.audio_context_menu_track_info);
			return this;
		}

		/**
		 * Content view.
		 */
		public a a(View view) {
			builder.setView(view);
			return this;
		}

		public AlertDialog b() {
			return builder.create();
		}
	}
}
