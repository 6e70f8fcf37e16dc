/*
 * Boots every activity of the package that answers the launcher intent, one after another in a
 * single host. Each screen gets 1.5 seconds of background work, then the texts of its visible
 * views are printed and its window is drawn to a PNG named after the activity class. The host is
 * built first so the web server and bindable services exist before any screen starts.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: boots each launcher screen of the manifest in its host, as a user's tap on its icon
 * would, prints the texts on screen and writes a screenshot to target/screenshots/.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		final AppHost host = new AppHost();
		// setPackage limits the query to this app's launcher activities.
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppHost.PKG);
		final File dir = new File("target/screenshots");
		dir.mkdirs();
		for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
			final Intent launch = new Intent(main).setClassName(AppHost.PKG, info.activityInfo.name);
			// setup drives the activity through create, start, resume and visible, as a tap on its
			// icon would.
			final Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
			// Lets downloads and tasks the screen started deliver before anything is captured.
			host.settle(1500);
			final View root = activity.getWindow().getDecorView();
			System.out.println("== " + info.activityInfo.name);
			printTexts(root);
			// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
			// produce real pixels.
			final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			final File png = new File(dir, activity.getClass().getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png);
		}
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their texts print; empty texts are left
		// out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
