/*
 * Checks what a tap on a shown ad does. A served ad sends one click event to the server, passes
 * its interaction URL to the listener and starts a VIEW intent for it. A default ad opens its
 * interaction path as a file URI and sends no event. An interaction app set on the page or
 * placeholder is started instead of any URL. Each test uses its own context name, so the shared
 * server's request log can be filtered per test.
 */
package com.melvafen.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 8: tapping an ad. */
public class ClickTest extends AdTestBase {
	/**
	 * Filled by the listener's onAdClick and read by the polling waits, so it must start empty for
	 * each test.
	 */
	final List<String> clicks = new ArrayList<>();

	/**
	 * Every placeholder here asks with the keyword tennis at a fixed 200 by 40 size, and is the
	 * only child of the empty layout, so index 0 finds its view.
	 */
	MMPlaceHolderView show(MMPage page, String placeHolderName) {
		MMPlaceHolder placeHolder = page.createPlaceHolder(placeHolderName, new LinearLayout.LayoutParams(200, 40));
		placeHolder.setKeywords(new String[] { "tennis" });
		placeHolder.setListener(new RecordingListener() {
			@Override
			public void onAdClick(MMPlaceHolder placeHolder, String linkurl) {
				clicks.add(linkurl);
			}
		});
		placeHolder.showAd(activity, layout);
		return (MMPlaceHolderView) layout.getChildAt(0);
	}

	@Test
	public void tapOnServedAdSendsEventAndOpensInteractionUrl() throws Exception {
		MMPlaceHolderView view = show(new MMApp(SERVER).createPage("Click.Served"), "sports");
		waitFor(() -> "202".equals(shownAdId(view)));
		tap(view);
		// The tap's effects arrive asynchronously, so the event request and the listener call are
		// polled together rather than checked right after the tap.
		waitFor(() -> requests("EventRequest", "contextFullName", "Click.Served").size() == 1 && clicks.size() == 1);

		Map<String, String> event = requests("EventRequest", "contextFullName", "Click.Served").get(0);
		// The event must carry the guid that came with the shown match, which ties the click to
		// that delivery.
		assertEquals(shownAd(view).getRefAdrGuid(), event.get("refAdrGuid"));
		assertEquals("22", event.get("flightId"));
		assertEquals("202", event.get("adId"));
		assertEquals("click", event.get("eventName"));
		assertEquals("sports", event.get("placeHolderName"));
		assertEquals("http://www.example.com/offer/202", clicks.get(0));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("http://www.example.com/offer/202"), opened.getData());
	}

	@Test
	public void tapOnDefaultAdSendsNoEventAndOpensSdcardFile() throws Exception {
		MMPage page = new MMApp(SERVER).createPage("Click.Default");
		// An interaction path with no scheme is expected to open as a file: URI, as the assertion
		// below shows.
		page.setDefaultAd("file:///android_asset/asset_ad.png", "/sdcard/offer.html");
		MMPlaceHolderView view = show(page, "none");
		waitFor(() -> shownAd(view) != null);
		tap(view);
		assertEquals(Uri.parse("file:///sdcard/offer.html"), shadowOf(activity).getNextStartedActivity().getData());
		// Idles for a while before checking that no event arrived, because a request that never
		// comes can't be waited for.
		idleFor(300);
		assertTrue(requests("EventRequest", "contextFullName", "Click.Default").isEmpty());
	}

	@Test
	public void interactionAppIsStartedInstead() throws Exception {
		MMPage page = new MMApp(SERVER).createPage("Click.App");
		Intent pageIntent = new Intent("com.melvafen.client.example.OFFER");
		page.setInteractionApp(pageIntent);
		MMPlaceHolderView view = show(page, "sports");
		waitFor(() -> shownAd(view) != null);
		tap(view);
		// The very Intent object the page was given is expected to be started, not an equal copy.
		assertSame(pageIntent, shadowOf(activity).getNextStartedActivity());

		Bundle extras = new Bundle();
		extras.putString("offer", "202");
		// With a package name and extras, setInteractionApp is expected to return the launch
		// intent it built for that package's activity, and null for a package that is not
		// installed.
		Intent launch = view.getPlaceHolder().setInteractionApp("com.melvafen.client.example", extras);
		assertEquals("com.melvafen.client.example.ExampleActivity", launch.getComponent().getClassName());
		tap(view);
		assertEquals("202", shadowOf(activity).getNextStartedActivity().getStringExtra("offer"));
		assertNull(view.getPlaceHolder().setInteractionApp("com.melvafen.missing", extras));
		idleFor(300);
		// Every tap here went to an interaction app, yet the listener still heard the first click,
		// with an empty link.
		assertEquals("", clicks.get(0));
		assertTrue(requests("EventRequest", "contextFullName", "Click.App").isEmpty());
	}
}
