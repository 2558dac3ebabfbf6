/*
 * Builds request URLs for one delivery server and hands app-wide default-ad and interaction
 * settings to an internal MMPage that has no context name. Pages come from createPage, which links
 * each one back to this app. The application context and the main-thread Handler are static, so
 * every MMApp in the process shares them rather than owning its own.
 */
package com.melvafen.client.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;

/**
 * The app that shows ads: it knows the delivery server and holds the app-level defaults that its
 * pages and placeholders fall back to.
 */
public class MMApp {
	/**
	 * Static, so one context serves every MMApp instance, and the last setAppContext call replaces
	 * any earlier one.
	 */
	private static Context appContext;

	/**
	 * Created on the first getHandler call and reused after that by all instances.
	 */
	private static Handler handler;

	private String deliveryServerIP;

	private boolean isDebugMode = false;

	/* connect time-out in milliseconds */
	private static final int HTTP_TIMEOUT = 5000;

	/* keeps the app-level default ad and interaction intent, as a page keeps its own */
	private MMPage appLevel = new MMPage(null);

	/**
	 * @param deliveryServerIP host and port of the delivery server, such as "127.0.0.1:18766"
	 */
	public MMApp(String deliveryServerIP) {
		this.deliveryServerIP = deliveryServerIP;
	}

	public boolean isDebugMode() {
		return this.isDebugMode;
	}

	public void setDebugMode(boolean value) {
		this.isDebugMode = value;
	}

	public MMPage createPage(String contextFullName) {
		// Each call returns a new MMPage, even for a context name already used, because nothing
		// here keeps or reuses pages.
		MMPage page = new MMPage(contextFullName);
		page.setParentApp(this);
		return page;
	}

	String createUrl(String requestAction) {
		// The query string is started here, so callers append their parameters with '&'.
		return "http://" + this.deliveryServerIP + "/?requestAction=" + URLEncoder.encode(requestAction);
	}

	/**
	 * There is no setter, so every app uses the same fixed connect time-out.
	 */
	int getHttpTimeout() {
		return HTTP_TIMEOUT;
	}

	/**
	 * Both overloads only forward to appLevel, so app-level defaults are stored exactly as a page
	 * stores its own.
	 */
	public void setDefaultAd(String creativeUrl, String interactionUrl) {
		this.appLevel.setDefaultAd(creativeUrl, interactionUrl);
	}

	public void setDefaultAd(int creativeId, String interactionUrl) {
		this.appLevel.setDefaultAd(creativeId, interactionUrl);
	}

	MMAd getDefaultAd() {
		return this.appLevel.getDefaultAd();
	}

	public void setInteractionApp(Intent intent) {
		this.appLevel.setInteractionApp(intent);
	}

	Intent getIntent() {
		return this.appLevel.getIntent();
	}

	/* the application context, for drawable and asset creatives and installed apps */
	static Context getAppContext() {
		return appContext;
	}

	static void setAppContext(Context context) {
		appContext = context;
	}

	/* posts view updates from the HTTP and timer threads to the main thread */
	static Handler getHandler() {
		if (handler == null) {
			// Bound to the main looper whatever thread asks first, so work posted from worker
			// threads runs on the UI thread.
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}
}
