/*
 * Uses the example activity's first placeholder in its ads group. It checks that a 320-pixel-wide
 * drawable default shows first and that served ad 101 replaces it. It also checks that one page
 * view, and an ad request with name banner and multi-match 2, reach the server under Example.Home.
 * A second test inflates a layout whose placeholder name is empty and expects a log line and no
 * request for its context.
 */
package com.melvafen.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvafen.client.example.ExampleActivity;
import com.melvafen.client.example.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Job 1: an ad declared in the app's layout. */
public class LayoutAdTest extends AdTestBase {
	@Test
	public void layoutPlaceHolderReportsPageAsksServerAndReplacesDefault() throws Exception {
		ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		MMPlaceHolderView view = (MMPlaceHolderView) ((ViewGroup) example.findViewById(R.id.ads)).getChildAt(0);

		waitFor(() -> shownBitmap(view) != null);
		assertTrue("the drawable default shows first", view.getPlaceHolder().getAd(0).isDefault());
		assertEquals(320, shownBitmap(view).getWidth());
		waitFor(() -> shownAdId(view) != null && !shownAd(view).isDefault());
		assertEquals("101", shownAdId(view));

		assertEquals(1, requests("PageViewRequest", "contextFullName", "Example.Home").size());
		Map<String, String> adRequest = requests("AdRequest", "contextFullName", "Example.Home").get(0);
		assertEquals("banner", adRequest.get("placeHolderName"));
		assertEquals("2", adRequest.get("multiMatch"));
	}

	@Test
	public void emptyRequiredAttributeIsLoggedAndNothingIsAsked() throws Exception {
		LayoutInflater.from(activity).inflate(R.layout.empty_place_holder, layout, true);
		// Gives the inflated view a layout pass, then idles so that any work it posted runs before
		// the checks.
		layout.layout(0, 0, 320, 100);
		idleFor(300);

		assertTrue(ShadowLog.getLogsForTag("MMPlaceHolderView").stream().anyMatch(l -> l.msg.contains("Placeholder name")));
		assertFalse(server.requests.stream().anyMatch(r -> "Test.Empty".equals(r.get("contextFullName"))));
	}
}
