/*
 * Runs one ad slot: it keeps a list of ads, fetches them from the server on background threads,
 * decodes each creative into a bitmap, and rotates them in an MMPlaceHolderView. Work that touches
 * the view is posted through MMApp.getHandler(), while network and decode work runs on plain
 * threads or a Timer thread. The usual path is showAd(context, parentLayout) → showAd(context) →
 * loadAds → sendAdRequest or updatePlaceHolderView → updatePlaceHolderAd → getImageThread →
 * updateImage → runTimer. Every queued task carries an MMContext whose runIndex must still equal
 * currentRunIndex, so bumping that counter cancels all pending work.
 */
package com.melvafen.client.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class represents an ad place holder
 *
 */
public class MMPlaceHolder {
	
	/**
	 * Sent URL-encoded as the placeHolderName query parameter on ad and event requests.
	 */
	private String placeHolderName;
	/**
	 * The page supplies keywords, request URLs, a fallback default ad and intent, and through its
	 * app the timeouts and debug flag.
	 */
	private MMPage parentPage;
	private ViewGroup.LayoutParams layoutParams;
	private ViewGroup parentLayout;
	private Context context;
	private String[] keywords;
	/**
	 * Synchronized list, because it is filled on a request thread and read on the handler thread.
	 * When hasDefaultAd is true, the default ad sits at index 0 and survives the clearing done in
	 * sendAdRequest.
	 */
	private List<MMAd> ads;
	/**
	 * The number of ads to request; after each successful response it is overwritten with the
	 * number parsed. Rotation only runs while it is above 1.
	 */
	private int multiMatch = 1;
	/**
	 * Used as both the first delay and the period of the rotation timer.
	 */
	private int rotateTime = 5000;
	private boolean isResize = false;
	/**
	 * isAdLoaded becomes true only after a response is parsed. isAdLoading stops loadAds from
	 * starting a second request while one is running.
	 */
	private boolean isAdLoaded =false;
	private boolean isAdLoading=false;
	private boolean showAdsOnlyAfterLoaded = false;
	private boolean isViewVisible = false;
	/**
	 * hasDefaultAd means a default ad is at index 0; defaultAdShowed means it has been displayed
	 * once, so the next loadAds fetches the real ads.
	 */
	private boolean hasDefaultAd = false;
	private boolean defaultAdShowed = false;
	private MMAd defaultAd = null;
	private MMAdListener listener = null;
	private MMPlaceHolderView placeHolderView = null;
	/**
	 * Stays -1 until the first updateImage, which adPressed checks before it reads an ad.
	 */
	private int currentAdIndex = -1;
	
	/* MMPlaceHolder is save to task.Every time a new task is posted, 
	 * this index will increase.If the task index and the current index is not equal, the task is overdue and should be discarded.*/
	private int currentRunIndex = -1;  
	/**
	 * The intent started on click; when it is null, adPressed tries the page's intent, then the
	 * app's, then the ad's interaction URL.
	 */
	private Intent intent;
	/**
	 * A non-null timer also marks that rotation was active, which visibilityChanged uses to
	 * restart rotation after it was cancelled.
	 */
	private Timer timer;
	
	/**
	 * Package-level constructor with no layout params; setPlaceHoldeView later takes them from the
	 * view.
	 */
	MMPlaceHolder(String name) {
		ads=Collections.synchronizedList(new ArrayList<MMAd>());
		this.placeHolderName=name;
	}
	
	/**
	 * Create a PlaceHolder
	 * 
	 * @param name Name of place holder 
	 * @param layoutParams Layout parameters
	 */
	public MMPlaceHolder(String name,ViewGroup.LayoutParams layoutParams){
		this(name);
		this.layoutParams=layoutParams;
	}
	
	/* Set parent page */
	void setParentPage(MMPage page){
		this.parentPage=page;
	}
	
	/* Get parent page */
	MMPage getParentPage() {
		return this.parentPage;
	}
	
	/**
	 * Get keywords 
	 * 
	 * @return String[] Keywords
	 */
	public String[] getKeywords(){
		return this.keywords;
	}
		
	/**
	 * Set keywords
	 * 
	 * @param keywords keywords
	 */
	public void setKeywords(String[] keywords) {
		
		showMessage("SetKeywords called");
		this.keywords = keywords;
	}
	
	/**
	 * Get "multiMatch"
	 * 
	 * @return int multiMatch 
	 */
	int getMultiMatch(){
		return this.multiMatch;
	}
	
	/**
	 * Set "multiMatch"
	 * 
	 * @param multiMatch  multiMatch
	 */
	public void setMultiMatch(int multiMatch) {
		
		showMessage("SetMultiMatch called");
		this.multiMatch = multiMatch;
	}
	
	/**
	 * Get "rotateTime"
	 * 
	 * @return int rotateTime in milliseconds
	 */
	int getRotateTime(){
		return rotateTime;
	}
	
	/**
	 * Set "multiMatch" and "rotateTime"
	 * 
	 * @param multiMatch
	 * @param rotateTime rotateTime in milliseconds 
	 */
	public void setMultiMatch(int multiMatch,int rotateTime) {
		
		showMessage("SetMultiMatch called");
		this.multiMatch = multiMatch;
		this.rotateTime=rotateTime;
	}
	/* get "showAdsOnlyAfterLoaded" */
	boolean	getShowAdsOnlyAfterLoaded(){
		return showAdsOnlyAfterLoaded;
	}
	
	/**
	 * Set "showAdsOnlyAfterLoaded"
	 * 
	 * @param showAdsOnlyAfterLoaded true:View will be visible only after the place hodler loads ad. 
	 * false:View will always be shown. 
	 */
	public void setShowAdsOnlyAfterLoaded(boolean showAdsOnlyAfterLoaded){
		
		showMessage("SetShowAdOnlyAfterLoaded "+Boolean.toString(showAdsOnlyAfterLoaded)+" called");
		this.showAdsOnlyAfterLoaded=showAdsOnlyAfterLoaded;
		if(this.placeHolderView!=null){
			// Applied at once if the view exists; showAd applies it again on every call.
			this.placeHolderView.setVisibility(getShowAdsOnlyAfterLoaded()?View.GONE:View.VISIBLE);
		}
	}
	
	/**
	 * Get whether "identified"
	 * 
	 * @return true:The height of placeHolder will identify to the height of ad. 
	 * false:The height of placeHolder not resize by ad 
	 */
	public boolean isResize() {
		return isResize;
	}

	/**
	 * Set "resize"
	 * 
	 * @param isResize true:The height of placeHolder will identify to the height of ad. 
	 * false:The height of placeHolder not resize by ad 
	 */
	public void setResize(boolean isResize) {
		this.isResize = isResize;
	}
	
	/**
	 * Set defaultAd 
	 * 
	 * @param creativeUrl
	 * @param interactionUrl
	 */
	public void setDefaultAd(String creativeUrl, String interactionUrl) {
		// Only takes effect on a showAd that runs while hasDefaultAd is false; a default already
		// at index 0 is kept. Null URLs are stored as empty strings.
		defaultAd = new MMAd(this);
		defaultAd.setCreativeURL(creativeUrl==null?"":creativeUrl);
		defaultAd.setInteractionUrl(interactionUrl==null?"":interactionUrl);
		defaultAd.setActionName("click");
		defaultAd.setDefault(true);
	}
	
	/**
	 * Set defaultAd 
	 * 
	 * @param creativeId
	 * @param interactionUrl
	 */
	public void setDefaultAd(int creativeId, String interactionUrl) {
		// getImageThread decodes this id from the app resources when it is 0 or more.
		defaultAd = new MMAd(this);
		defaultAd.setCreativeId(creativeId);
		defaultAd.setInteractionUrl(interactionUrl==null?"":interactionUrl);
		defaultAd.setActionName("click");
		defaultAd.setDefault(true);
	}

	/**
	 * Set a AdListener
	 * 
	 * @param listener
	 */
	public void setListener(MMAdListener listener) {
		this.listener = listener;
	}

	/**
	 * specify a intent 
	 * 
	 * @param appFullName such as "com.android.contacts"
	 * @param params
	 * @return intent
	 */
	public Intent setInteractionApp(String appFullName,Bundle params){

		// Without an application context no package manager is available, so the intent is
		// cleared.
		if(MMApp.getAppContext()==null){
			this.intent=null;
		}
		else{
			// getLaunchIntentForPackage gives null when the package has no launcher activity; that
			// case is logged and null is stored.
			this.intent=MMApp.getAppContext().getPackageManager().getLaunchIntentForPackage(appFullName);

			if(this.intent!=null){
				this.intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// NEW_TASK lets adPressed start it from the context given to showAd, which need
				// not be an Activity.
				this.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(params!=null)this.intent.putExtras(params);
			}
			else{
				this.showError("setInteractionApp errro: None application");
			}
		}
		return this.intent;
	}

	/**
	 *
	 * @param appFullName
	 * @param classFullName
	 * @param params
	 * @return
	 */
	public Intent setInteractionApp(String appFullName,String classFullName,Bundle params) {
		if(MMApp.getAppContext()==null){
			this.intent=null;
		}
		else{
			this.intent=new Intent (Intent.ACTION_RUN);
			this.intent.setComponent(new ComponentName(appFullName,classFullName));
			// Resolving the explicit component checks that the activity exists; an empty list
			// clears the intent.
			List<ResolveInfo> appList=MMApp.getAppContext().getPackageManager().queryIntentActivities(this.intent, 0);
			if(appList.size()>0){
				this.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.intent.addCategory(Intent.CATEGORY_LAUNCHER);
 				if(params!=null)this.intent.putExtras(params);
			}
			else{
				this.intent=null;
				this.showError("setInteractionApp errro: None application");
			}
		}
		return this.intent;
	}

	/**
	 * Specify the intent (invoked after clicking on ad) 
	 * 
	 * @param intent
	 */
	public void setInteractionApp(Intent intent) {
        this.intent = intent;
	}

	/* return Intent */
	Intent getIntent(){
		return this.intent;
	}
	
	/* return place holder name */
	String getPlaceHolderName() {
		return this.placeHolderName;
	}
	
	/* get ads count of place holder */
	int getAdsCount(){
		showMessage("GetAdsCount called");
        return ads.size();
	}
	
	/* get ad from place holder */
	MMAd getAd(int index){
		showMessage("GetAd called");
		return ads.get(index);
	}
	
	/* remove ad  */
	void removeAd(int index){
		showMessage("RemoveAd called");
		// Detaches the ad from this holder before it leaves the list.
		MMAd ad=this.getAd(index);
		ad.setParentPlaceHolder(null);
		ads.remove(index);
		
	}
	
	/* add ad*/
	void addAd(MMAd ad){
		showMessage("AddAd called");
		ad.setParentPlaceHolder(this);
        ads.add(ad);
	}
	
	/* set inner placeHolder view */
	void setPlaceHoldeView(MMPlaceHolderView placeHolderView){	
		showMessage("setPlaceHoldeView called");
		this.placeHolderView=placeHolderView;
		// Copying the view's params means a later showAd(context, parentLayout) reapplies the same
		// layout.
		this.layoutParams=placeHolderView.getLayoutParams();
	}	

	/* show ad */
	void showAd(Context context){
		showMessage("ShowAd called");
		// Stored for startActivity in adPressed.
		this.context=context;
		// Stored globally for the resource, asset and package-manager lookups made elsewhere.
		MMApp.setAppContext(context.getApplicationContext());

		//pageView
		if (this.getParentPage() != null) {
			this.getParentPage().sendPageViewRequest(context);
		}
		if (this.getShowAdsOnlyAfterLoaded()) {
			placeHolderView.setVisibility(View.GONE);
		} 
		isViewVisible=true;
		MMContext mmContext=new MMContext();
		// Snapshot of the current run; loadAds ignores a context whose runIndex no longer matches.
		mmContext.runIndex=this.currentRunIndex;

		// Reset so that the default ad, if any, is shown first again before real ads are
		// requested.
		defaultAdShowed = false;
		// Default source priority: this holder's own, then the page's, then the app's. The page
		// and app defaults are copied into a new MMAd owned by this holder. hasDefaultAd keeps
		// repeated showAd calls from inserting a second copy.
		if (hasDefaultAd) {
			//the default ad is still first in the list
		} else if (defaultAd!=null) {
			//set default ad to place holder
			hasDefaultAd = true;
			ads.add(0, defaultAd);
		} else if (this.getParentPage()!=null && this.getParentPage().getDefaultAd() != null) {
			//use default ad of parent page
			MMAd ad = new MMAd(this);
			MMAd defAd = this.getParentPage().getDefaultAd();
			ad.setCreativeId(defAd.getCreativeId());
			ad.setCreativeURL(defAd.getCreativeURL());
			ad.setInteractionUrl(defAd.getInteractionUrl());
			ad.setActionName("click");
			ad.setDefault(true);
			hasDefaultAd = true;
			ads.add(0, ad);
		} else if (this.getParentPage()!=null && this.getParentPage().getParentApp()!=null && 
				this.getParentPage().getParentApp().getDefaultAd() != null) {
			//use default ad of parent app
			MMAd ad = new MMAd(this);
			MMAd defAd = this.getParentPage().getParentApp().getDefaultAd();
			ad.setCreativeId(defAd.getCreativeId());
			ad.setCreativeURL(defAd.getCreativeURL());
			ad.setInteractionUrl(defAd.getInteractionUrl());
			ad.setActionName("click");
			ad.setDefault(true);
			hasDefaultAd = true;
			ads.add(0, ad);
		}
		// With a default present, loadAds shows it first; otherwise it sends the request straight
		// away.
		loadAds(mmContext);
	}
	
	/**
	 * Show Ad 
	 * 
	 * @param context
	 * @param parentLayout
	 */
	public void showAd (Context context,ViewGroup parentLayout){
		showMessage("ShowAd called");
		// Bumps the run index, stops rotation and detaches the view from its old parent. On the
		// first call parentLayout is null, so removeView throws and the catch logs it after the
		// first three steps have run.
		removeAdFromLayout();
		// The same view is reused across showAd calls.
		if(this.placeHolderView==null){
			placeHolderView=new MMPlaceHolderView(context,this);
			placeHolderView.setLayoutParams(layoutParams);
		}   
		parentLayout.addView(placeHolderView);
		this.parentLayout=parentLayout;

		showAd(context);	
	}

	/* remvoe ad from layout */
	void removeAdFromLayout(){
		showMessage("RenmoveAdFromLayout");
		try {
			// Any timer tick or response carrying the old index is dropped, e.g. a task with
			// runIndex 3 returns early once the counter is 4.
			this.currentRunIndex++;
			this.isViewVisible=false;
			// A cancelled Timer cannot be scheduled again, so the reference is dropped.
			if (this.timer != null) this.timer.cancel();
			this.timer = null;
			this.parentLayout.removeView(placeHolderView);
		} catch (Exception e) {
			showError(e);
		}
	}
	
	/* set visibility */
	void visibilityChanged(Boolean visibility) {
		showMessage("VisibilityChanged called");
		try {
			this.isViewVisible=visibility;
			if(this.isViewVisible){
				// A non-null timer here was cancelled when the view was hidden; it is replaced by
				// a new one running under the current run index. If no timer ever existed,
				// becoming visible starts nothing.
				if(this.timer != null) {
					this.timer=null;
					MMContext mmContext=new MMContext();
					mmContext.runIndex=this.currentRunIndex;
					this.runTimer(mmContext);
				}
			}
			else if(this.timer !=null) {
				// The reference is kept after cancel so the branch above knows to restart
				// rotation.
				this.timer.cancel();
			} 
		} catch (Exception e) {
			showError(e);
		}
	}
	
	private void updatePlaceHolderView(final MMContext mmContext) {
		showMessage("UpdatePlaceHolderView called");
		// Stops when hidden, when the context is stale, or when a finished load returned no ads.
		if (!this.isViewVisible || mmContext.runIndex != this.currentRunIndex || (this.isAdLoaded && this.getAdsCount() == 0)) {
			if (this.getAdsCount() == 0) {
				showMessage("Ads count = 0");				
			}
			return;
		}
		
		// With something already in the list it advances to the next ad; otherwise it fetches.
		if(this.isAdLoaded||this.hasDefaultAd) {
			
			try {
				// Wraps cyclically: with 3 ads, index -1 → 0, 0 → 1, 2 → 0.
				mmContext.index=this.currentAdIndex >= this.getAdsCount()-1?0:currentAdIndex + 1;
				// Timer ticks and request threads call this method, so the ad switch is posted to
				// the handler thread.
				MMApp.getHandler().post(new Runnable() {

					@Override
					public void run() {
						updatePlaceHolderAd(mmContext);
					}
				});
			} catch (Exception e) {
				showError(e);
			}
		} else {
			loadAds(mmContext);	
		}
	}

	/**
	 * Reuses a bitmap already decoded for the ad; otherwise the decode runs on a new thread that
	 * later posts updateImage.
	 */
	private void updatePlaceHolderAd(MMContext mmContext) {
		// If has data bitmap,update image.
		if (ads.get(mmContext.index).getBitmap()!=null) {
			//update image
			updateImage(mmContext);
			return;
		}
		
		//getImageThread
		if (ads.get(mmContext.index).getCreativeURL()!=null || ads.get(mmContext.index).getCreativeId()!=-1 ) {
			new Thread(){
				public void run() {
					getImageThread(mmContext); 
				}
			}.start();
		}
	}
	
	/* load ad */
	void loadAds(final MMContext mmContext) {
		// Allows only one request at a time and ignores contexts from an earlier run.
		if (isAdLoading || mmContext.runIndex != currentRunIndex) {
			return;
		}

		showMessage("LoadAds called");
		// Each accepted load starts a new run, e.g. a context at 5 moves the counter and itself to
		// 6, so older timer ticks and responses become stale.
		this.currentRunIndex++;
		mmContext.runIndex=this.currentRunIndex;
		
		// A request is sent only when nothing is loaded and either there is no default ad or it
		// has already been shown; otherwise the view is updated, which shows the default first.
		if (!this.isAdLoaded && (!hasDefaultAd || defaultAdShowed) ) {
			new Thread(){
                public void run() {
                	sendAdRequest(mmContext);
                }
			}.start();
		}
		else {
			MMApp.getHandler().post(new Runnable() {  
				@Override  
				public void run() {  
					updatePlaceHolderView(mmContext);
				}  
			}); 
		}
	}
	
	/* send ad request */
	private void sendAdRequest(MMContext mmContext) {
		showMessage("SendAdRequest called");
		// Set on the request thread itself, so a second loadAds in the gap before this line is not
		// blocked by it.
		isAdLoading=true;
		try {
			String keywords="";

			// Page keywords come first, then the holder's, joined by commas: page {a,b} and holder
			// {c} give "a,b,c".
			if (this.getParentPage().getKeywords()!=null) {
				for (String key : this.getParentPage().getKeywords()) {
					if (keywords.length()>0) keywords+=",";
					keywords+=key;
				}
			}
			
			if(this.keywords!=null){
				for (String key : this.keywords) {
					if (keywords.length()>0) keywords+=",";
					keywords+=key;
				}
			}

			// The count leaves out the default ad.
			int adsCount = this.getAdsCount() - (hasDefaultAd?1:0);
			// Asks only for the missing ads; multiMatch 3 with 1 real ad held sends multiMatch=2,
			// and a difference of exactly 1 leaves the parameter out.
			String requestUrl = this.getParentPage().createUrl("AdRequest")
				+"&placeHolderName="+URLEncoder.encode(this.getPlaceHolderName())
				+("".equals(keywords)?"":"&keyword="+URLEncoder.encode(keywords))
				+(this.getMultiMatch()-adsCount == 1?"":"&multiMatch="+URLEncoder.encode(Integer.toString(multiMatch-adsCount)))
				+"&eventName=impression";
			showMessage("requestUrl="+requestUrl);

			HttpGet get = new HttpGet(requestUrl);
			get.addHeader("mmbridge_api_version", URLEncoder.encode("MMBridgeAndroidAPI / 1.1 CMCC"));
			HttpParams httpParameters = new BasicHttpParams();
			// Only the connect timeout is set on this client.
			HttpConnectionParams.setConnectionTimeout(httpParameters, this.getParentPage().getParentApp().getHttpTimeout());
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpClient.execute( get );

			int code = response.getStatusLine().getStatusCode();
			// A non-200 status is logged, and the body is still read and parsed.
			if(code!=200) {
				this.showError("SendAdRequest error code: "+Integer.toString(code));
			}
			
		    HttpEntity entity = response.getEntity();
		    InputStream content = entity.getContent();

		    BufferedReader buffereader = new BufferedReader(new InputStreamReader(content));
		    String line = "";
		    line =buffereader.readLine(); 
		    String result = ""; 

		    // Lines are joined with no separator.
		    while (line != null) {    
		    	result+=line; 
				line = buffereader.readLine();
		    }  
		    httpClient.getConnectionManager().shutdown();
			
		    showMessage("SendAdRequest result: "+result);
		    // A body of exactly "false" means no ads for this slot: the view is made INVISIBLE on
		    // the handler thread, and isAdLoaded stays false.
		    if (result.equals("false")) {
		    	showMessage("Don't show ads: "+result);
		    	isAdLoading=false;
		    	MMApp.getHandler().post(new Runnable() {  
					@Override  
					public void run() { 
						//disable visible
						placeHolderView.setVisibility(View.INVISIBLE);
					}  
				}); 
		    	return;
		    }

			ArrayList<MMAd> tempAds = new ArrayList<MMAd>();
			MMAdsParser parser = new MMAdsParser();
			// The joined body is turned back into a stream for the parser, using the platform
			// default charset.
			content = new ByteArrayInputStream(result.getBytes());
			parser.parse(content, tempAds, this);

			//discard the result if the task is overdue
			if (mmContext.runIndex != this.currentRunIndex) {
				// A response from an earlier run is discarded.
				isAdLoaded=false;
				isAdLoading=false;
				return;
			}
			// Holding the list lock makes clearing and refilling one step for other code that
			// syncs on the list. The backward loop keeps removals from shifting indexes not yet
			// visited.
			synchronized (ads) {
				//clear non-default ads
				for (int i = this.getAdsCount()-1; i >= 0; i--) {
					if (!this.getAd(i).isDefault()) {
			        	this.removeAd(i);
					}
				}
				
				for (MMAd ad : tempAds) {
					//add ad
					this.addAd(ad);
				}
			}
			// The parsed count becomes the new size, which drives the rotation timer and the next
			// request.
			this.multiMatch = tempAds.size();
			
			this.isAdLoaded=true;
			this.isAdLoading=false;
			
			// Called on this request thread; it posts the actual view work to the handler.
			updatePlaceHolderView(mmContext);

		} catch (Exception e) {
			isAdLoading=false;
			isAdLoaded=false;
			showError(e);
		}
	}
	
	/**
	 * Runs on a worker thread. The source depends on the ad: resource id 0 or more, a file: URL
	 * outside the assets, http or https, or else an asset path. The listener gets preAdLoad before
	 * the decode and postAdLoad after it succeeds.
	 */
	private void getImageThread(final MMContext mmContext) {
		showMessage("GetImageThead "+Integer.toString(mmContext.index)+" called");
		preLoaded();
		try{
			MMAd ad=this.getAd(mmContext.index);
			// Local res
			if (ad.getCreativeId() >= 0) {
				ad.setBitmap(BitmapFactory.decodeResource(MMApp.getAppContext().getResources(), ad.getCreativeId()));
			} 
			// Local file
			else if (ad.getCreativeURL().indexOf("file:")==0 && ad.getCreativeURL().indexOf("file:///android_asset/")==-1) {
	            ad.setBitmap(BitmapFactory.decodeFile(Uri.parse(ad.getCreativeURL()).getPath()));
	        }
			// Remote file
			else if (ad.getCreativeURL().indexOf("http://")==0 || ad.getCreativeURL().indexOf("https://")==0) {
				URL url = new URL(ad.getCreativeURL());
			    URLConnection conn = url.openConnection();
			    
			    conn.setConnectTimeout(this.getParentPage().getParentApp().getHttpTimeout());
			    conn.connect();
			    
			    InputStream is = conn.getInputStream();
			    BufferedInputStream bis = new BufferedInputStream(is);
			    ad.setBitmap(BitmapFactory.decodeStream(bis));
			    bis.close();
			}
			// assets file 
			else {
				String imagePath = ad.getCreativeURL();
				if (imagePath.indexOf("file:///android_asset/")==0)
					imagePath = imagePath.substring("file:///android_asset/".length());

				ad.setBitmap(BitmapFactory.decodeStream(MMApp.getAppContext().getAssets().open(imagePath)));
			}
			
			MMApp.getHandler().post(new Runnable() {  
				@Override  
				public void run() {  
					updateImage(mmContext);
				}  
			}); 
			
			postLoaded();

		} catch (Exception e) {
			// The listener hears onHttpTimeout for socket timeouts and onMatchFailed for any other
			// failure.
			if (e instanceof SocketTimeoutException) timeout();
			else matchFaild();

			showError(e);
			
			try {
				// The failed ad leaves the list, so later ads shift down one index.
				ads.remove(mmContext.index);
				// If the default ad failed before it was shown, it is dropped and the real ads are
				// fetched instead.
				if (hasDefaultAd && !defaultAdShowed) {
					defaultAdShowed = false;
					hasDefaultAd = false;
					loadAds(mmContext);
				} else {
					MMApp.getHandler().post(new Runnable() { 
						@Override  
						public void run() {  
							updatePlaceHolderView(mmContext);
						}  
					}); 
				}
			} catch (Exception ex) {
				showError(ex);
			}
		}
	}
	
	//主线程
	private void updateImage(MMContext mmContext) {
		showMessage("UpdateImage "+Integer.toString(mmContext.index)+" called");
		
		// Once the default has been shown and real ads exist, it is removed and the index shifted:
		// [default, A, B] with index 1 becomes [A, B] with index 0, which still points at A.
		if (hasDefaultAd && defaultAdShowed && ads.size()>1) {
			defaultAdShowed = false;
			hasDefaultAd = false;
            ads.remove(0);
            mmContext.index--;
            this.currentAdIndex = mmContext.index;
		} else {
			this.currentAdIndex = mmContext.index;
		}
		
		try { 
			// The view is updated when there is a bitmap or the view is already visible.
			if ((this.getAd(this.currentAdIndex).getBitmap()!=null || this.placeHolderView.getVisibility() == View.VISIBLE)){
				// While a default ad is present the view is told 1; otherwise it gets the current
				// multiMatch.
				this.placeHolderView.updateAd(this.getAd(this.currentAdIndex),(hasDefaultAd?1:this.multiMatch));
			}
		} catch (Exception e) {
			showError(e);
		}
		// The first display of the default triggers the real fetch; every later display keeps or
		// starts rotation.
		if (hasDefaultAd && !defaultAdShowed) {
			//default ad is shown, now load the real ads
			defaultAdShowed = true;
			loadAds(mmContext);
		} else {
			//start rotation timer
			this.runTimer(mmContext);

		}
	}
	
	private void runTimer(final MMContext mmContext) {
		showMessage("RunTimer called, MultiMatch =" + this.multiMatch);
		// Only one timer exists at a time, and multiMatch 1 means no rotation. Each tick runs on
		// the Timer's thread with the captured context, so after a run bump every tick returns
		// early in updatePlaceHolderView.
		if(this.multiMatch > 1 && this.timer==null){
			showMessage("Create called");
			this.timer=new Timer();
			this.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					showMessage("Timer work");
					updatePlaceHolderView(mmContext);
				}
			}, this.rotateTime, this.rotateTime);
		}
	}
	
	void adPressed() {
		showMessage("adPressed called");
		try {
			Intent tempIntent=this.getIntent();
			
			if(tempIntent==null&&this.getParentPage()!=null)tempIntent=this.getParentPage().getIntent();
			if(tempIntent==null&&this.getParentPage()!=null&&this.getParentPage().getParentApp()!=null)tempIntent=this.getParentPage().getParentApp().getIntent();
			
			// Needs an ad that has been displayed at least once.
			if(tempIntent==null&&this.currentAdIndex >= 0 )
			{
				MMAd ad= this.getAd(this.currentAdIndex);
				ad.sendEventRequest(this.getParentPage().createUrl("EventRequest")
					+"&placeHolderName="+URLEncoder.encode(this.getPlaceHolderName()));
				
				adclick(ad.getInteractionUrl());
				
				if ("click".equals(ad.getActionName()) && ad.getInteractionUrl()!=null && ad.getInteractionUrl().length() > 0) {
					tempIntent = new Intent(Intent.ACTION_VIEW,ad.getInteractionUrl().indexOf("/sdcard")==0?Uri.fromFile(new File(ad.getInteractionUrl())):Uri.parse(ad.getInteractionUrl()));
				} 
			}
			else if(tempIntent!=null) {
				// The listener gets an empty URL when a configured intent is used.
				adclick("");
			}
			
			// Uses the context from the last showAd call.
			if (tempIntent != null)
				this.context.startActivity(tempIntent);
			
		} catch (Exception e) {
			showError(e);
		}
	}
	
	/**
	 * This and the other listener notifications below check the listener when called and deliver
	 * it on the handler thread.
	 */
	private void preLoaded() {
		final MMPlaceHolder pl =this;
		 
	    if (listener!=null) {
	    	MMApp.getHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.preAdLoad(pl);
				}
	    	});
	    }
	}
	
	private void postLoaded() {
		final MMPlaceHolder pl =this;
		
		if (listener!=null) {
			MMApp.getHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.postAdLoad(pl);
				}
	    	});
        }
	}
	
	private void matchFaild() {
		final MMPlaceHolder pl =this;
		
		if (listener!=null) {
			MMApp.getHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onMatchFailed(pl);
				}
	    	});
        }
	}
	
	private void timeout() {
		final MMPlaceHolder pl =this;
		
		if (listener!=null) {
			MMApp.getHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onHttpTimeout(pl);
				}
	    	});
        }
	}
	
	private void adclick(final String interactiveUrl) {
		final MMPlaceHolder pl =this;
		
		if (listener!=null) {
			MMApp.getHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onAdClick(pl,interactiveUrl);
				}
	    	});
        }
	}
	
	/**
	 * Logs only in debug mode. Any exception, such as a missing parent page or app, is swallowed
	 * so logging never throws.
	 */
	private void showMessage(String message){
        try{
        	if (this.getParentPage().getParentApp().isDebugMode()&& message!=null)
        		Log.d("MMPlaceHolder", message);
        }catch(Exception ex){
        	
        }
	}
	
	/**
	 * Falls back to toString when the exception carries no message.
	 */
	private void showError(Exception err){
        try{
        	this.showError((err.getMessage()==null?err.toString():err.getMessage()));
        }catch(Exception ex){
        	
        }
	}
	
	private void showError(String message){
        try{
        		Log.e("MMPlaceHolder", message);
        }catch(Exception ex){
        	
        }
	}
}
