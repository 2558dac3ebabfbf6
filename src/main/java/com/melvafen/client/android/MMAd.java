/*
 * Holds one ad taken from a server response (its creative and interaction URLs, tracking
 * identifiers, event name, image bitmap and a default flag) and reports interaction events for it.
 * sendEventRequest appends the ad's identifiers and event name to a URL given by the caller, then
 * issues an HTTP GET on a new background thread, so the caller never waits for the network. Debug
 * logging depends on the app reached through the placeholder, page and app chain, and exceptions
 * on that path are caught. Default ads send no events.
 */
package com.melvafen.client.android;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class MMAd {
private MMPlaceHolder parentPlaceHolder;	//父placeHolder 
private int creativeId = -1;				//广告的id
private String creativeURL = null;			//创意的地址
private String actionName = "";			    //事件名称
private String interactionUrl = null;		//广告的点击事件链接
private String flightId = "";
private String adId = "";					//广告id
private String refAdrGuid = "";			//这个值来源于match下面name为guid的param
private Bitmap bitmap = null;				//广告图片的bitmap
private boolean isDefault = false;			//标志此广告是否是一个默认广告
/**
 * The placeholder may be null; sendEventRequest checks for null before its debug log.
 */
MMAd(MMPlaceHolder placeholder){
	parentPlaceHolder=placeholder;
}

void setParentPlaceHolder(MMPlaceHolder parentPlaceHolder) {
	this.parentPlaceHolder = parentPlaceHolder;
}
MMPlaceHolder getParentPlaceHolder() {
	return parentPlaceHolder;
}
void setCreativeURL(String value) {
	creativeURL = value;
}
String getCreativeURL() {
	return creativeURL;
}
/**
 * 应该是一个广告的id
 */
public int getCreativeId() {
	return creativeId;
}
/**
 * 应该是一个广告的id
 */
public void setCreativeId(int creativeId) {
	this.creativeId = creativeId;
}
void setActionName(String actionName) {
	this.actionName = actionName;
}
String getActionName() {
	return actionName;
}
void setInteractionUrl(String interactionUrl) {
	this.interactionUrl = interactionUrl;
}
String getInteractionUrl() {
	return interactionUrl;
}
void setFlightId(String flightId) {
	this.flightId = flightId;
}
String getFlightId() {
	return flightId;
}
void setAdId(String adId) {
	this.adId = adId;
}
String getAdId() {
	return adId;
}
void setRefAdrGuid(String refAdrGuid) {
	this.refAdrGuid = refAdrGuid;
}
String getRefAdrGuid() {
	return refAdrGuid;
}
void setBitmap(Bitmap bitmap) {
	this.bitmap = bitmap;
}
Bitmap getBitmap() {
	return bitmap;
}
public boolean isDefault() {
	return isDefault;
}
public void setDefault(boolean isDefault) {
	this.isDefault = isDefault;
}
//发送广告交互事件请求。
void sendEventRequest(String baseRequest) {
	try
	{
		// Default ads return before any URL is built, so they cause no network traffic.
		if(isDefault) return;
		if (parentPlaceHolder != null) {
			// If the page or app is null, the exception lands in the outer catch and no request is
			// sent.
			if (parentPlaceHolder.getParentPage().getParentApp().isDebugMode()) {
				Log.d("MMAd", "SendEventRequest called");
			}
		}
		// Each value is URL-encoded and prefixed with '&'. This means baseRequest must already
		// carry a query string.
		String eventQuery="&refAdrGuid="+URLEncoder.encode(getRefAdrGuid())
		+ "&flightId="+URLEncoder.encode(getFlightId())
		+ "&adId="+URLEncoder.encode(getAdId())
		+ "&eventName="+URLEncoder.encode(getActionName());
		// Example: with baseRequest "base?x=1" and flightId "f 1", the result is
		// "base?x=1&refAdrGuid=...&flightId=f+1&adId=...&eventName=...", because URLEncoder turns
		// a space into '+'.
		final String requestUrl = baseRequest+eventQuery ;
		// The GET runs on its own thread, so this method returns at once; the response is only
		// logged, never handed back.
		new Thread() {
		    public void run() {
		    	try {
		    		showMessage("requestUrl="+requestUrl);
			    HttpGet httpRequest = new HttpGet(requestUrl);
			    httpRequest.addHeader("mmbridge_api_version",URLEncoder.encode("MMBridgeAndroidAPI / 1.1 CMCC"));
		    	DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity resEntity = response.getEntity();			
				InputStream is = resEntity.getContent();
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String line = "";
				line=in.readLine();
				String str="";				
				// Outside debug mode only the first line is read before the connection manager
				// shuts down; the full body is read only to be logged.
				if (parentPlaceHolder != null) {
					if (parentPlaceHolder.getParentPage().getParentApp().isDebugMode()) {
						
						while(line!=null){
			    			str+=line;
			    			line=in.readLine();
			    		}
			    		showMessage("SendEventRequest result: "+str);				
					}
				}
				httpclient.getConnectionManager().shutdown();
				}catch (Exception ex){
					// Failures on the worker thread are logged at error level whatever the debug
					// mode.
					showError(ex);
				}
		    }
			}.start();
	}catch(Exception ex){
		
	}
	}

	 /**
	  * Logs only in debug mode; an exception from a broken placeholder chain is swallowed, so this
	  * never throws.
	  */
	 private void showMessage(String message) {
	    	try{
	    	if (getParentPlaceHolder().getParentPage().getParentApp().isDebugMode()) {
				if (message != null) {
					Log.d("MMAd", message);
				}
			}
	    	}catch(Exception ex){
	    	}
	        
	    }
	 private void showError(Exception ex) {
	    	try{
	           // Uses the class name when the exception has no message, so the log line is not
	           // empty.
	           showError(ex.getMessage()==null?ex.getClass().getName():ex.getMessage());
	    	}catch(Exception ex1){
	    	}
	    }
	 private void showError(String message) {
	    	try{
	           Log.e("MMAd", message);
	    	}catch(Exception ex1){
	    	}
	    }
}
