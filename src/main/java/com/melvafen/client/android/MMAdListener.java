package com.melvafen.client.android;

/**
 * <p>Implement this interface to listen for ad request events on MMAdView.</p> 
 *
 */

public interface MMAdListener {
	
	/** Called prior to an ad being loaded on MMAdView. */
	public abstract void preAdLoad(MMPlaceHolder placeHolder);
    
    /** Called after the ad has been successfully loaded on MMAdView. */
	public abstract void postAdLoad(MMPlaceHolder placeHolder);
	
    /** Called when ad is not served from the SDK server by MMAdView.*/
	public abstract void onMatchFailed(MMPlaceHolder placeHolder);
	
    /** Called an http request times out for the MMAdView.*/
	public abstract void onHttpTimeout(MMPlaceHolder placeHolder);
	
    /** Called once the Ad Click action is executed on MMAdView. */
	public abstract void onAdClick(MMPlaceHolder placeHolder, String linkurl);
}
