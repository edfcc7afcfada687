package com.cyrolio.myStyleDiary;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService;

import backend.StubBackend;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared steps of the tests: the backend stand-in on the address the build sets, waiting for
 * background work, and the host's part of started services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public abstract class AppTest {

	/** The stand-in's port, from the address the build sets. */
	protected static final int PORT = URI.create(System.getProperty("msd.base.url")).getPort();

	/**
	 * Static, so one server is shared across tests in a JVM; null after stopBackend().
	 */
	protected static StubBackend backend;

	protected Application app;

	/** Each test starts as a new install would: a new stand-in with no data, and no token. */
	@Before
	public void startBackend() throws IOException {
		app = RuntimeEnvironment.getApplication();
		MSDApplication.MSD_TOKEN = null;
		// endTest() always stops the server, so in practice each test starts a new one here.
		if (backend == null) {
			backend = new StubBackend();
			backend.start(PORT);
		}
	}

	/** Stops the stand-in; a later start gets a new one, with no data. */
	protected static void stopBackend() {
		backend.stop();
		backend = null;
	}

	/**
	 * Ends what a test leaves running: the app's background tasks and loaders (their results
	 * handled here), the stand-in, and images still loading for its views.
	 */
	@After
	public void endTest() throws Exception {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Support loaders run on a pool of their own, which is read by reflection.
		ThreadPoolExecutor loaders = ReflectionHelpers.getStaticField(Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
		// Both pools must be idle with empty queues, or a task could post its result into the next
		// test.
		waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
				&& loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty());
		// The server is stopped only after the wait, so calls still running finish against it.
		if (backend != null) stopBackend();
		Object images = ReflectionHelpers.getStaticField(ImageManager.class, "sInstance");
		if (images != null) {
			ExecutorService loading = ReflectionHelpers.getField(images, "mExecutor");
			// The image executor outlives the activities; it is shut down and cleared so the next
			// test builds a new ImageManager.
			loading.shutdown();
			assertTrue(loading.awaitTermination(30, TimeUnit.SECONDS));
			ReflectionHelpers.setStaticField(ImageManager.class, "sInstance", null);
		}
	}

	protected static void idle() {
		// Runs only what is due now on the main looper; it does not wait for background threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		// The limit is 10,000 ms. The looper is run before each check, and checks are 10 ms apart.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out");
	}

	/**
	 * The host's part: runs each ProcessorService call the app started and waits for its result
	 * broadcast to be handled.
	 */
	protected void runStartedServices() {
		Intent intent;
		// getNextStartedService() removes what it returns, so the loop also drains calls started
		// while handling earlier results.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Intents for other services are consumed and dropped.
			if (!intent.getComponent().getClassName().equals(ProcessorService.class.getName())) continue;
			ProcessorService service = Robolectric.buildService(ProcessorService.class, intent).create().startCommand(0, 1).get();
			// The call stops the service once its result is broadcast.
			waitFor(() -> shadowOf(service).isStoppedBySelf());
			// Runs the receiver of the result broadcast and what it posts.
			idle();
		}
	}

	/** Writes a JPEG of the given size and colour, as a camera or gallery would. */
	protected File jpeg(String name, int width, int height) throws IOException {
		// The image is drawn with AWT because the test runs on a plain JVM.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.ORANGE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		// This goes in the cache dir; the same name overwrites an earlier file.
		File file = new File(app.getCacheDir(), name);
		javax.imageio.ImageIO.write(image, "jpg", file);
		return file;
	}

	/** Stores an outfit as EditOutfitActivity does and returns its id. */
	protected long outfit(String caption, long createdAt, long mood, long weather, String... tags) throws IOException {
		ContentValues values = new ContentValues();
		values.put("created_at", createdAt);
		values.put("caption", caption);
		// Non-word characters are stripped from the file name: "not mine" gives notmine.jpg.
		values.put("image_uri", Uri.fromFile(jpeg(caption.replaceAll("\\W", "") + ".jpg", 64, 64)).toString());
		values.put("mood", mood);
		values.put("weather", weather);
		Uri outfit = app.getContentResolver().insert(MSDProvider.Outfit.URI, values);
		for (String tag : tags) {
			ContentValues t = new ContentValues();
			t.put("name", tag);
			app.getContentResolver().insert(MSDProvider.Tag.URI, t);
			// The tag is looked up by name for the id that the link row needs.
			android.database.Cursor c = app.getContentResolver().query(MSDProvider.Tag.URI, new String[]{"_id"}, "name = ?", new String[]{tag}, null);
			c.moveToFirst();
			ContentValues link = new ContentValues();
			link.put("tagid", c.getLong(0));
			c.close();
			app.getContentResolver().insert(Uri.withAppendedPath(outfit, "tag"), link);
		}
		// The new outfit's id is the last path segment of the URI that insert returned.
		return Long.parseLong(outfit.getLastPathSegment());
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		idle();
	}
}
