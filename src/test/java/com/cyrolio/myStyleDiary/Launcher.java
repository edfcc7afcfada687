package com.cyrolio.myStyleDiary;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: the backend stand-in on loopback, MainActivity under
 * Robolectric with native graphics, then a picture of its window in target/main-activity.png.
 * Run with: mvn test -Dtest=Launcher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

	@Test
	public void launch() throws Exception {
		// setup() takes the activity through create, start and resume, so its window exists for
		// the draw below.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the splash of the first start go by and the outfit list load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		idle();

		View window = main.getWindow().getDecorView();
		// Bitmap.createBitmap throws on a width or height of 0, so the window must be laid out by
		// this point.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/main-activity.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("MainActivity is drawn in " + file);
	}
}
