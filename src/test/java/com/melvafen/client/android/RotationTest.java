/*
 * Shows a placeholder that takes two matches with a turn interval of 300. It checks that ads 101
 * and 102 alternate, that hiding the window freezes the turns and that showing it resumes them. It
 * also checks that showing the placeholder again keeps the rotation going.
 */
package com.melvafen.client.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;

/** Job 5: several matches take turns, and stop while the window is hidden. */
public class RotationTest extends AdTestBase {
	@Test
	public void creativesTakeTurnsWhileTheWindowShows() throws Exception {
		MMPage page = new MMApp(SERVER).createPage("Rotation");
		MMPlaceHolder placeHolder = page.createPlaceHolder("banner", new LinearLayout.LayoutParams(320, 60));
		placeHolder.setMultiMatch(2, 300);
		placeHolder.showAd(activity, layout);
		MMPlaceHolderView view = (MMPlaceHolderView) layout.getChildAt(0);

		waitFor(() -> "101".equals(shownAdId(view)));
		waitFor(() -> "102".equals(shownAdId(view)));

		view.dispatchWindowVisibilityChanged(View.GONE);
		// A full second with no change, while turns were otherwise seen within the waits, shows
		// the rotation has stopped.
		idleFor(1000);
		assertEquals("102", shownAdId(view));
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		waitFor(() -> "101".equals(shownAdId(view)));

		// taken out of the layout and shown again, the turns go on
		placeHolder.showAd(activity, layout);
		waitFor(() -> "102".equals(shownAdId(view)));
		waitFor(() -> "101".equals(shownAdId(view)));
		page.removeAllPlaceHolders();
	}
}
