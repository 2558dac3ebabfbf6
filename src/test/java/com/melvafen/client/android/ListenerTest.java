/*
 * Checks the listener calls made around creative loads. A default creative that answers 404 is
 * reported as a failed match; the served ad then loads and is the only ad kept. A default whose
 * host never accepts the connection is reported as an HTTP time-out, and the served ad still shows
 * after it.
 */
package com.melvafen.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 9, with job 6's default that can't load: the listener hears of each creative load. */
public class ListenerTest extends AdTestBase {
	final RecordingListener listener = new RecordingListener();

	MMPlaceHolderView show(String contextFullName, String defaultCreativeUrl) {
		MMPlaceHolder placeHolder = new MMApp(SERVER).createPage(contextFullName).createPlaceHolder("sports", new LinearLayout.LayoutParams(200, 40));
		placeHolder.setKeywords(new String[] { "football" });
		placeHolder.setDefaultAd(defaultCreativeUrl, null);
		placeHolder.setListener(listener);
		placeHolder.showAd(activity, layout);
		return (MMPlaceHolderView) layout.getChildAt(0);
	}

	@Test
	public void defaultThatCannotLoadFailsAndServedAdsAreAskedAtOnce() throws Exception {
		// The local server answers 404 for any creative id not in its inventory, which is what
		// makes this default fail to load.
		MMPlaceHolderView view = show("Listener.Failed", "http://" + SERVER + "/creative/404.png");
		waitFor(() -> "201".equals(shownAdId(view)) && listener.calls.size() == 4);
		assertEquals(Arrays.asList("preAdLoad", "onMatchFailed", "preAdLoad", "postAdLoad"), listener.calls);
		assertEquals(1, view.getPlaceHolder().getAdsCount());
	}

	@Test
	public void creativeConnectionTimeOut() throws Exception {
		// A listening socket that never accepts and whose backlog is full lets no connection in.
		try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			List<Socket> queued = new ArrayList<>();
			try {
				// Once the backlog is full, a further connect hangs until its 200 ms limit throws,
				// which ends the loop; ten is only a cap.
				while (queued.size() < 10) {
					Socket socket = new Socket();
					queued.add(socket);
					socket.connect(full.getLocalSocketAddress(), 200);
				}
			} catch (SocketTimeoutException backlogFull) {
			}
			MMPlaceHolderView view = show("Listener.Timeout", "http://127.0.0.1:" + full.getLocalPort() + "/ad.png");
			waitFor(() -> listener.calls.contains("onHttpTimeout"));
			waitFor(() -> "201".equals(shownAdId(view)));
			// The queued sockets are closed before the listening socket closes at the end of the
			// try.
			for (Socket socket : queued) {
				socket.close();
			}
		}
		assertTrue(listener.calls.contains("postAdLoad"));
	}
}
