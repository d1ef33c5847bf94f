/*
 * Renders one start screen to a PNG. The class named by the launch system property is built as an
 * Activity, and the main looper is idled so queued UI work finishes. The decor view is then drawn
 * into a bitmap the size of the window. NATIVE graphics mode makes that drawing produce real
 * pixels.
 */
package com.qualarix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the Login activity named by -Dlaunch on a landscape phone screen and writes its window
 * to target/&lt;activity&gt;.png. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		// If the launch property is unset, Class.forName fails; if the named class is not an
		// Activity, asSubclass throws ClassCastException.
		Class<? extends Activity> start = Class.forName(System.getProperty("launch")).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start).setup().get();
		ShadowLooper.idleMainLooper();
		View window = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bmp));
		File file = new File("target", start.getName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("\n" + file.getAbsolutePath());
	}
}
