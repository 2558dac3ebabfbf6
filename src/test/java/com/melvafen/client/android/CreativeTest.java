/*
 * Checks how creatives from a file URI and from the app's assets load and lay out. The file
 * creative, with resizing on and showing held back until loaded, starts GONE. It then becomes
 * VISIBLE with a 64 by 32 bitmap drawn FIT_XY and measures to that size. The asset creative is not
 * resized, so it keeps its 64-pixel width and is drawn FIT_CENTER inside a 320 by 50 placeholder.
 */
package com.melvafen.client.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** Job 4: creatives from files and assets, their scaling, and the view's size and visibility. */
public class CreativeTest extends AdTestBase {
	@Test
	public void fileCreativeShowsWithItsSizeResizedAndOnlyAfterLoaded() throws Exception {
		// The server refuses connections, so no answer takes the default ad's place.
		String refusing;
		// Binding port 0 picks a free port, and closing the socket at once leaves a port where no
		// one listens.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			refusing = "127.0.0.1:" + closed.getLocalPort();
		}
		MMPage page = new MMApp(refusing).createPage("Creative.File");
		MMPlaceHolder placeHolder = page.createPlaceHolder("none", new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		placeHolder.setDefaultAd(new File("src/test/assets/asset_ad.png").toURI().toString(), null);
		placeHolder.setResize(true);
		page.setShowAdsOnlyAfterLoaded(true);
		placeHolder.showAd(activity, layout);
		MMPlaceHolderView view = (MMPlaceHolderView) layout.getChildAt(0);
		assertEquals(View.GONE, view.getVisibility());

		waitFor(() -> shownBitmap(view) != null);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(64, shownBitmap(view).getWidth());
		assertEquals(32, shownBitmap(view).getHeight());
		assertEquals(ScaleType.FIT_XY, shownImage(view).getScaleType());
		// UNSPECIFIED specs impose no limit, so the measured size is what the view itself asks
		// for.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		assertEquals(64, view.getMeasuredWidth());
		assertEquals(32, view.getMeasuredHeight());
	}

	@Test
	public void assetCreativeShowsFitCentered() throws Exception {
		MMPlaceHolder placeHolder = new MMApp(SERVER).createPage("Creative.Asset").createPlaceHolder("none", new LinearLayout.LayoutParams(320, 50));
		placeHolder.setDefaultAd("file:///android_asset/asset_ad.png", null);
		placeHolder.showAd(activity, layout);
		MMPlaceHolderView view = (MMPlaceHolderView) layout.getChildAt(0);

		waitFor(() -> shownBitmap(view) != null);
		assertEquals(64, shownBitmap(view).getWidth());
		assertEquals(ScaleType.FIT_CENTER, shownImage(view).getScaleType());
	}
}
