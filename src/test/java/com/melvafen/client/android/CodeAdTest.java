package com.melvafen.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;

/** Job 2: ads built in code. */
public class CodeAdTest extends AdTestBase {
	@Test
	public void placeHolderBuiltInCodeShowsServedAdAndIsRemoved() throws Exception {
		MMApp app = new MMApp(SERVER);
		MMPage page = app.createPage("Code.Show");
		page.createPlaceHolder("sports", new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
				.setKeywords(new String[] { "football" });
		page.showFirstPlaceHolderAd(activity, layout);

		MMPlaceHolderView view = (MMPlaceHolderView) layout.getChildAt(0);
		assertSame(page.getPlaceHolder(0), view.getPlaceHolder());
		waitFor(() -> shownBitmap(view) != null);
		assertEquals("201", shownAdId(view));
		assertEquals(200, shownBitmap(view).getWidth());
		assertEquals(40, shownBitmap(view).getHeight());

		page.removePlaceHolder(0);
		assertEquals(0, layout.getChildCount());
		assertEquals(0, page.getPlaceHolderCount());
		assertNull(view.getParent());
	}
}
