/*
 * Covers a page-level drawable default and an app-level file default. In both cases the
 * placeholder's first shown ad must be marked default and must then be replaced by served ad 201.
 * The shared helper sets up a football placeholder and shows it through the page.
 */
package com.melvafen.client.android;

import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.melvafen.client.example.R;

import java.io.File;

import org.junit.Test;

/** Job 6: a page's or an app's default ad shows first, then the served ads replace it. */
public class DefaultAdTest extends AdTestBase {
	@Test
	public void pageDefaultThenServedAd() throws Exception {
		MMPage page = new MMApp(SERVER).createPage("Default.Page");
		page.setDefaultAd(R.drawable.default_ad, null);
		assertDefaultThenServed(page);
	}

	@Test
	public void appDefaultThenServedAd() throws Exception {
		MMApp app = new MMApp(SERVER);
		app.setDefaultAd(new File("src/test/assets/asset_ad.png").toURI().toString(), null);
		assertDefaultThenServed(app.createPage("Default.App"));
	}

	private void assertDefaultThenServed(MMPage page) throws Exception {
		page.createPlaceHolder("sports", new LinearLayout.LayoutParams(200, 40)).setKeywords(new String[] { "football" });
		page.showFirstPlaceHolderAd(activity, layout);
		MMPlaceHolderView view = (MMPlaceHolderView) layout.getChildAt(0);
		// Waits for any ad first, because the default must be seen before the served answer
		// replaces it.
		waitFor(() -> shownAd(view) != null);
		assertTrue(shownAd(view).isDefault());
		waitFor(() -> "201".equals(shownAdId(view)));
	}
}
