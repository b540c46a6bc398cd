package com.fenritec.bwt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the launcher activity on Robolectric with the web service's
 * stand-in up, prints what the first screen shows and writes a screenshot under target/.
 * -Dqualifiers=xlarge-land starts it on a large landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		String qualifiers = System.getProperty("qualifiers", "");
		if (!qualifiers.isEmpty()) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		BwtActivity activity = TestSupport.startApp().get();
		Thread.sleep(1000);
		TestSupport.idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("First screen shows:");
		for (String text : TestSupport.shownTexts(root)) {
			System.out.println("  " + text);
		}

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start" + (qualifiers.isEmpty() ? "" : "-" + qualifiers) + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
