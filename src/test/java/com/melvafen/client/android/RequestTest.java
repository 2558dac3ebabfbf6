/*
 * Checks the ad requests and page views the SDK sends. Page keywords come before placeholder
 * keywords in the joined keyword parameter, and the fields of the served match reach the shown
 * MMAd. A server answer of false leaves the view INVISIBLE until it is shown again with keywords
 * that match. A page sends one page view however many placeholders it shows, but another when
 * shown in a different activity.
 */
package com.melvafen.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 3 and 7: the ad request and its answer, and page views. */
public class RequestTest extends AdTestBase {
	@Test
	public void keywordsGoOutJoinedAndMatchFieldsReachTheAd() throws Exception {
		MMPage page = new MMApp(SERVER).createPage("Request.Keywords");
		page.setKeywords(new String[] { "news", "chess" });
		MMPlaceHolder placeHolder = page.createPlaceHolder("sports", new LinearLayout.LayoutParams(200, 40));
		placeHolder.setKeywords(new String[] { "football" });
		placeHolder.setMultiMatch(2);
		placeHolder.showAd(activity, layout);
		MMPlaceHolderView view = (MMPlaceHolderView) layout.getChildAt(0);
		waitFor(() -> shownAd(view) != null);

		Map<String, String> request = requests("AdRequest", "contextFullName", "Request.Keywords").get(0);
		assertEquals("news,chess,football", request.get("keyword"));
		assertEquals("2", request.get("multiMatch"));
		MMAd ad = shownAd(view);
		assertEquals("21", ad.getFlightId());
		assertEquals("201", ad.getAdId());
		// The server URL-encodes the creative and interaction URLs inside its XML, so these
		// equalities also show that the SDK decodes them.
		assertEquals("http://" + SERVER + "/creative/201.png", ad.getCreativeURL());
		assertEquals("http://www.example.com/offer/201", ad.getInteractionUrl());
		assertEquals("click", ad.getActionName());
		assertFalse(ad.getRefAdrGuid().isEmpty());
	}

	@Test
	public void answerFalseHidesTheView() throws Exception {
		MMPlaceHolder placeHolder = new MMApp(SERVER).createPage("Request.False").createPlaceHolder("sports", new LinearLayout.LayoutParams(200, 40));
		placeHolder.setKeywords(new String[] { "chess" });
		placeHolder.showAd(activity, layout);
		// Polls for INVISIBLE, not GONE, so the view hidden by a false answer keeps its space in
		// the layout.
		waitFor(() -> layout.getChildAt(0).getVisibility() == View.INVISIBLE);

		// shown again with keywords that match, it asks once more and shows the ad
		placeHolder.setKeywords(new String[] { "football" });
		placeHolder.showAd(activity, layout);
		waitFor(() -> "201".equals(shownAdId((MMPlaceHolderView) layout.getChildAt(0))));
	}

	@Test
	public void onePageViewPerPageAndShowingContext() throws Exception {
		MMPage page = new MMApp(SERVER).createPage("Request.PageView");
		page.createPlaceHolder("banner", new LinearLayout.LayoutParams(320, 50)).showAd(activity, layout);
		page.createPlaceHolder("sports", new LinearLayout.LayoutParams(200, 40)).showAd(activity, layout);
		// Idles rather than waits, because the count must stay at one, and a wrongful second page
		// view could only show up later.
		idleFor(300);
		assertEquals(1, requests("PageViewRequest", "contextFullName", "Request.PageView").size());

		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout otherLayout = new LinearLayout(other);
		other.setContentView(otherLayout);
		// Showing the page's first placeholder in another activity counts as a new showing
		// context, so a second page view is expected.
		page.getPlaceHolder(0).showAd(other, otherLayout);
		waitFor(() -> requests("PageViewRequest", "contextFullName", "Request.PageView").size() == 2);
	}
}
