/*
 * Implements every MMAdListener callback by appending its name to a list, ignoring the placeholder
 * and the link. The copy-on-write list lets callbacks on other threads add to it while a test
 * reads it.
 */
package com.melvafen.client.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the listener's calls by name. */
class RecordingListener implements MMAdListener {
	final List<String> calls = new CopyOnWriteArrayList<>();

	public void preAdLoad(MMPlaceHolder placeHolder) {
		calls.add("preAdLoad");
	}

	public void postAdLoad(MMPlaceHolder placeHolder) {
		calls.add("postAdLoad");
	}

	public void onMatchFailed(MMPlaceHolder placeHolder) {
		calls.add("onMatchFailed");
	}

	public void onHttpTimeout(MMPlaceHolder placeHolder) {
		calls.add("onHttpTimeout");
	}

	public void onAdClick(MMPlaceHolder placeHolder, String linkurl) {
		calls.add("onAdClick");
	}
}
