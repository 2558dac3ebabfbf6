/*
 * Overrides the base setup to start only the server, with no activity, and carries on if the port
 * is already bound. It then builds the example activity and waits until its ads group holds two
 * placeholder views that both show served ads. Each view's name, ad id and bitmap size are then
 * printed.
 */
package com.melvafen.client.android;

import android.view.ViewGroup;

import com.melvafen.client.example.ExampleActivity;
import com.melvafen.client.example.R;

import java.net.BindException;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import delivery.DeliveryServer;

/**
 * Runs the example app under Robolectric (README: mvn test -Dtest=ExampleRun), against the
 * stand-in delivery server, started here unless it already runs, and prints what each placeholder
 * shows.
 */
public class ExampleRun extends AdTestBase {
	@Before
	@Override
	public void startServerAndActivity() throws Exception {
		try {
			// A server already bound to the port makes this throw BindException, which is ignored
			// so that server answers instead.
			new DeliveryServer(DeliveryServer.DEFAULT_PORT, Path.of("stubs", "inventory.txt"));
		} catch (BindException alreadyRunning) {
		}
	}

	@Test
	public void run() throws Exception {
		ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		ViewGroup ads = example.findViewById(R.id.ads);
		waitFor(() -> {
			for (int i = 0; i < ads.getChildCount(); i++) {
				MMAd ad = shownAd((MMPlaceHolderView) ads.getChildAt(i));
				if (ad == null || ad.isDefault()) return false;
			}
			return ads.getChildCount() == 2;
		});
		for (int i = 0; i < ads.getChildCount(); i++) {
			MMPlaceHolderView view = (MMPlaceHolderView) ads.getChildAt(i);
			System.out.println("placeholder " + view.getPlaceHolder().getPlaceHolderName() + " shows ad " + shownAdId(view)
					+ ", " + shownBitmap(view).getWidth() + "x" + shownBitmap(view).getHeight());
		}
	}
}
