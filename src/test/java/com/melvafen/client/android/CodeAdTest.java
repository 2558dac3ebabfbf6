/*
 * Builds two placeholders in code, one through createPlaceHolder and one through addPlaceHolder,
 * and shows them with the page's first-placeholder call and the placeholder's own call. It expects
 * the first view to show served ad 201 at 200 by 40, with debug traces logged. Removing
 * placeholders from the page is then expected to detach their views from the layout too.
 */
package com.melvafen.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Job 2: ads built in code. */
public class CodeAdTest extends AdTestBase {
	@Test
	public void placeHoldersBuiltInCodeShowServedAdsAndAreRemoved() throws Exception {
		MMApp app = new MMApp(SERVER);
		app.setDebugMode(true);
		MMPage page = app.createPage("Code.Show");
		page.createPlaceHolder("sports", new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
				.setKeywords(new String[] { "football" });
		MMPlaceHolder second = new MMPlaceHolder("banner", new LinearLayout.LayoutParams(320, 50));
		page.addPlaceHolder(second);
		page.showFirstPlaceHolderAd(activity, layout);
		second.showAd(activity, layout);

		MMPlaceHolderView view = (MMPlaceHolderView) layout.getChildAt(0);
		assertSame(page.getPlaceHolder(0), view.getPlaceHolder());
		assertEquals(2, page.getPlaceHolderCount());
		waitFor(() -> shownBitmap(view) != null);
		assertEquals("201", shownAdId(view));
		assertEquals(200, shownBitmap(view).getWidth());
		assertEquals(40, shownBitmap(view).getHeight());
		assertFalse("debug mode traces", ShadowLog.getLogsForTag("MMPlaceHolder").isEmpty());

		// After index 0 is removed the page still holds the second placeholder, whose view stays
		// in the layout until removeAllPlaceHolders.
		page.removePlaceHolder(0);
		assertNull(view.getParent());
		assertEquals(1, layout.getChildCount());
		page.removeAllPlaceHolders();
		assertEquals(0, layout.getChildCount());
		assertEquals(0, page.getPlaceHolderCount());
	}
}
