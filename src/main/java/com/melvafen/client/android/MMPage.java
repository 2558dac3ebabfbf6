/*
 * Models one screen of an ad-hosting app. It owns an ordered list of placeholders, optional
 * keywords, a fallback default ad and an optional launch Intent, and it reports page views to a
 * server. Placeholders are linked back to this page when added, and their ad is taken off the
 * layout before they are removed. Request URLs and debug logging go through the parent MMApp, so
 * both depend on setParentApp having been called. sendPageViewRequest checks a static map shared
 * by every page, then sends an HTTP GET on a new background thread.
 */
package com.melvafen.client.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MMPage {
	private String contextFullName;

	private String[] keywords = null;

	private ArrayList<MMPlaceHolder> placeHolders;

	private MMApp parentApp;

	private MMAd defaultAd = null;

	/**
	 * Shared by all pages and keyed by context name, it holds the last Context a page view was
	 * reported for; being weak, it does not keep that Context from garbage collection, and once
	 * collected get() returns null.
	 */
	static HashMap<String, WeakReference<Context>> priorShowed = new HashMap<String, WeakReference<Context>>();

	private Intent intent;


	public MMPage(String contextFullName) {
		this.contextFullName = contextFullName;
		this.placeHolders = new ArrayList<MMPlaceHolder>();
	}

	public String getContextFullName() {
		return this.contextFullName;
	}

	public MMPlaceHolder createPlaceHolder(String placeHolderName, ViewGroup.LayoutParams layoutParams) {
		showMessage("CreatePlaceHolder with placeholder called");
		MMPlaceHolder placeHolder = new MMPlaceHolder(placeHolderName, layoutParams);
		this.addPlaceHolder(placeHolder);

		return placeHolder;
	}

	public String[] getKeywords() {
		return this.keywords;
	}

	public void setKeywords(String[] value) {
		showMessage("SetKeywords called");
		this.keywords = value;
	}

	public int getPlaceHolderCount() {
		showMessage("GetPlaceHolderCount called");
		return this.placeHolders.size();
	}

	public MMPlaceHolder getPlaceHolder(int index) {
		showMessage("GetPlaceHolder called");
		return this.placeHolders.get(index);
	}

	public void removePlaceHolder(int index) {
		showMessage("RemovePlaceHolder called");
		// An invalid index throws IndexOutOfBoundsException here, before the placeholder or list
		// is changed.
		MMPlaceHolder placeHolder = this.getPlaceHolder(index);
		placeHolder.removeAdFromLayout();
		placeHolder.setParentPage(null);
		this.placeHolders.remove(index);
	}

	public void removeAllPlaceHolders() {
		showMessage("RemoveAllPlaceHolders called");
		// Index 0 is removed each pass because every removal shifts the remaining placeholders
		// down one slot.
		while (this.getPlaceHolderCount() > 0) {
			this.removePlaceHolder(0);
		}
	}

	public void addPlaceHolder(MMPlaceHolder placeHolder) {
		showMessage("AddPlaceHolder called");
		// The parent is set even when the placeholder is already listed; contains, using
		// MMPlaceHolder's equals, keeps duplicates out of the list.
		placeHolder.setParentPage(this);
		if (!this.placeHolders.contains(placeHolder)){
			this.placeHolders.add(placeHolder);
		}
	}

	MMApp getParentApp() {
		return this.parentApp;
	}

	void setParentApp(MMApp value) {
		this.parentApp = value;
	}

	public void showFirstPlaceHolderAd(Activity activity, ViewGroup parentLayout) {
		showMessage("ShowFirstPageAd called");
		// On a page with no placeholders, nothing is shown.
		if (this.getPlaceHolderCount() == 0) {
			return;
		}
		this.getPlaceHolder(0).showAd(activity, parentLayout);
	}

	public void setShowAdsOnlyAfterLoaded(boolean value) {
		// Only placeholders already added receive the flag; ones added later keep their own
		// setting.
		for (MMPlaceHolder placeHolder : this.placeHolders) {
			placeHolder.setShowAdsOnlyAfterLoaded(value);
		}
	}

	public void setDefaultAd(String creativeUrl, String interactionUrl) {
		// Each call replaces any earlier default ad; null URLs are stored as empty strings.
		this.defaultAd = new MMAd(null);
		this.defaultAd.setCreativeURL(creativeUrl == null ? "" : creativeUrl);
		this.defaultAd.setInteractionUrl(interactionUrl == null ? "" : interactionUrl);
		this.defaultAd.setActionName("click");
		this.defaultAd.setDefault(true);
	}

	public void setDefaultAd(int creativeId, String interactionUrl) {
		this.defaultAd = new MMAd(null);
		this.defaultAd.setCreativeId(creativeId);
		this.defaultAd.setInteractionUrl(interactionUrl == null ? "" : interactionUrl);
		this.defaultAd.setActionName("click");
		this.defaultAd.setDefault(true);
	}

	MMAd getDefaultAd() {
		return this.defaultAd;
	}

	public Intent setInteractionApp(String appFullName, Bundle extras) {
		// Without an app context, the stored intent is cleared and null is returned.
		if (MMApp.getAppContext() == null) {
			this.intent = null;
		} else {
			// getLaunchIntentForPackage returns null when the package has no launchable activity,
			// and that null is also stored in the field.
			intent = MMApp.getAppContext().getPackageManager().getLaunchIntentForPackage(appFullName);
			if (intent != null) {
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (extras != null) {
					intent.putExtras(extras);
				}
			} else
				showError("setInteractionApp errro: None application");
		}
		return intent;
	}

	public Intent setInteractionApp(String appFullName, String className, Bundle extras) {
		if (MMApp.getAppContext() == null) {
			this.intent = null;
		} else {
			intent = new Intent(Intent.ACTION_RUN);
			intent.setComponent(new ComponentName(appFullName, className));
			// An empty result means the named component does not resolve to an activity, so the
			// intent is set to null.
			List<ResolveInfo> activities = MMApp.getAppContext().getPackageManager().queryIntentActivities(intent, 0);
			if (activities.size() > 0) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				if (extras != null) {
					intent.putExtras(extras);
				}
			} else {
				intent = null;
				showError("setInteractionApp errro: None application");
			}
		}
		return intent;
	}

	public void setInteractionApp(Intent intent) {
		this.intent = intent;
	}

	Intent getIntent() {
		return this.intent;
	}

	String createUrl(String requestAction) {
		showMessage("CreateUrl called");
		if (this.getParentApp() == null) {
			return "";
		} else {
			// Returns an empty string without a parent app; otherwise the encoded name is
			// appended, so "Main Screen" becomes "contextFullName=Main+Screen".
			return this.getParentApp().createUrl(requestAction) + "&contextFullName=" + URLEncoder.encode(this.getContextFullName());
		}
	}

	void sendPageViewRequest(Context showcontext) {
		showMessage("SendPageViewRequest called");
		// Report the page view only once per page and showing context
		if (!(priorShowed.containsKey(this.contextFullName) && priorShowed.get(this.contextFullName).get() == showcontext)) {
			priorShowed.put(this.contextFullName, new WeakReference<Context>(showcontext));
			// The request runs on its own thread because Android does not allow network calls on
			// the main thread.
			new Thread() {
				@Override
				public void run() {
					sendPageViewRequestThread();
				}
			}.start();
		}
	}

	private void sendPageViewRequestThread() {
		showMessage("PageViewRequestThread called");
		try {
			// Any failure in building, sending or reading the request ends in the catch below and
			// is only logged.
			String requestUrl = this.createUrl("PageViewRequest");
			showMessage("requestUrl=" + requestUrl);
			HttpGet httpRequest = new HttpGet(requestUrl);
			httpRequest.addHeader("mmbridge_api_version", URLEncoder.encode("MMBridgeAndroidAPI / 1.1 CMCC"));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity httpEntity = response.getEntity();
			InputStream is = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			line = reader.readLine();
			String result = "";
			// Lines are joined without separators; the result is used only for the debug log.
			while (line != null) {
				result += line;
				line = reader.readLine();
			}
			httpclient.getConnectionManager().shutdown();
			showMessage("PageViewRequestThread result: " + result);
		} catch (Exception err) {
			this.showError("Page view request error:", err);
		}
	}

	private void showMessage(String msg) {
		try {
			// Without a parent app this throws NullPointerException, which is swallowed, so debug
			// logging stays off.
			if (this.getParentApp().isDebugMode()) {
				Log.d("MMPage", msg);
			}
		} catch (Exception err) {

		}
	}

	private void showError(String msg, Exception err) {
		try {
			// An exception with no message falls back to toString, which includes the class name.
			this.showError(msg + "\n" + (err.getMessage() == null ? err.toString() : err.getMessage()));
		} catch (Exception e) {

		}
	}

	private void showError(String msg) {
		try {
			// Unlike showMessage, errors are logged whether or not debug mode is on.
			Log.e("MMPage", msg);
		} catch (Exception e) {

		}
	}

}
