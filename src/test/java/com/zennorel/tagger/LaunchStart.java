package com.zennorel.tagger;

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
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: starts the launcher activity under Robolectric and writes a
 * picture of its window to target/screens/start.png. Run it with mvn -q test -Dtest=LaunchStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchStart {

	@Test
	public void launch() throws Exception {
		Activity activity = Robolectric.buildActivity(Start.class).setup().get();
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File screens = new File("target/screens");
		screens.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(screens, "start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activity.getTitle() + "; its window is in " + new File(screens, "start.png").getAbsolutePath());
	}
}
