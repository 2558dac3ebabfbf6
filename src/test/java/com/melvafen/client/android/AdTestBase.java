/*
 * Shared setup for the Robolectric ad tests. The first test's setup starts one delivery server on
 * the default port, reading an inventory file, and keeps it in a static field for the whole test
 * run. Every test then gets a fresh activity whose content is an empty LinearLayout. The helpers
 * pump the main looper while polling, because ad results arrive there from other threads. They
 * read what a placeholder view shows by walking its children: a ViewFlipper at index 0 whose
 * current child is an ImageView, and a clickable view at index 1.
 */
package com.melvafen.client.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import delivery.DeliveryServer;

/** Starts the stand-in delivery server once, and gives each test an activity with an empty layout. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
	static final String SERVER = "127.0.0.1:" + DeliveryServer.DEFAULT_PORT;
	/**
	 * Static, so it outlives each test instance and is never stopped. Later tests also see earlier
	 * tests' requests, which is why callers filter by a per-test context name.
	 */
	static DeliveryServer server;

	Activity activity;
	LinearLayout layout;

	@Before
	public void startServerAndActivity() throws Exception {
		// JUnit makes a new instance for each test, so only this null check keeps a second server
		// from binding the same port.
		if (server == null) {
			server = new DeliveryServer(DeliveryServer.DEFAULT_PORT, Path.of("stubs", "inventory.txt"));
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new LinearLayout(activity);
		activity.setContentView(layout);
	}

	/** Runs the main looper until the condition holds, for 15 seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Robolectric's main looper runs posted tasks only when idled, so without this the
			// condition could never change.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more after the deadline, so one met on the last pass still
		// passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs the main looper for the given time. */
	static void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The requests of one action that carry the given parameter value. */
	static List<Map<String, String>> requests(String action, String name, String value) {
		return server.requests.stream()
				.filter(r -> action.equals(r.get("requestAction")) && value.equals(r.get(name)))
				.collect(Collectors.toList());
	}

	static ImageView shownImage(MMPlaceHolderView view) {
		return (ImageView) ((ViewFlipper) view.getChildAt(0)).getCurrentView();
	}

	static Bitmap shownBitmap(MMPlaceHolderView view) {
		return shownImage(view).getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) shownImage(view).getDrawable()).getBitmap() : null;
	}

	/** The ad whose creative the view shows, or null. */
	static MMAd shownAd(MMPlaceHolderView view) {
		MMPlaceHolder placeHolder = view.getPlaceHolder();
		Bitmap bitmap = shownBitmap(view);
		// Matches by bitmap identity, not equality, so it finds an ad only when the view shows
		// that ad's own Bitmap object; a null bitmap skips the loop and gives null.
		for (int i = 0; bitmap != null && i < placeHolder.getAdsCount(); i++) {
			if (placeHolder.getAd(i).getBitmap() == bitmap) {
				return placeHolder.getAd(i);
			}
		}
		return null;
	}

	/** Taps the view's ad, as a user would. */
	static void tap(MMPlaceHolderView view) {
		view.getChildAt(1).performClick();
	}

	static String shownAdId(MMPlaceHolderView view) {
		MMAd ad = shownAd(view);
		return ad == null ? null : ad.getAdId();
	}
}
