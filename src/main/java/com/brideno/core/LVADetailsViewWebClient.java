/*
 * Routes link taps inside a details WebView. It strips quotes and the drawable base path from each
 * URL. Links without ".com" load in the same view, and the rest open through an ACTION_VIEW intent
 * started from the activity given to setActivity, which must be set before an external link is
 * tapped. When a page finishes loading on the subscription thank-you page, "justUnlocked" is
 * stored under emailSignUpBonus in the default shared preferences.
 */
package com.brideno.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class LVADetailsViewWebClient extends WebViewClient {
	
	private Activity activity;
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url){
		// Removes literal and percent-encoded double quotes from the URL.
		url = url.replace("\"", "");
		url = url.replace("%22", "");
		
		//Delete the drawable base path that gets prefixed to relative links
		url = url.replace("file:///android_res/drawable/", "");
		Log.d("BRIDENO", "Load URL - " + url);
		//If there is no .com in the URL its an in app link
		if(!url.contains(".com")){
			Log.d("BRIDENO", "This is a details pane - load URL within view.");
			view.loadUrl(url);
		} else {
			//Otherwise launch it in a new view
			Log.d("BRIDENO", "This is an external page - load URL in new view.");
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(i);
		}
		// Returning true tells the WebView this method has handled the URL, so the WebView does
		// not load it again.
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		
		Log.d("BRIDENO", "LVAWEBVIEW ONPAGEFINISHED URL - " + url);

		//Reaching the subscription thank-you page unlocks the email sign-up bonus
		if(isSubscriptionThankYouPage(url)){
			Log.d("BRIDENO", "UNLOCK EMAIL BONUS!");
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());	        
			// commit writes the preference synchronously before returning.
			sharedPrefs.edit().putString("emailSignUpBonus", "justUnlocked").commit();
		}
	}
	
    public void setActivity(Activity _activity){
    	activity = _activity;
    }	
    
    private static boolean isSubscriptionThankYouPage(String url){
    	if(url == null){
    		return false;
    	}
    	Uri uri = Uri.parse(url);
    	String scheme = uri.getScheme();
    	String host = uri.getHost();
    	String path = uri.getPath();
    	if(scheme == null || host == null || path == null){
    		return false;
    	}
    	scheme = scheme.toLowerCase(Locale.ROOT);
    	host = host.toLowerCase(Locale.ROOT);
    	if(!scheme.equals("http") && !scheme.equals("https")){
    		return false;
    	}
    	// The leading dot stops a host such as xbonus-site.example from matching.
    	boolean hostMatches = host.equals("bonus-site.example") || host.endsWith(".bonus-site.example");
    	return hostMatches && path.startsWith("/subscription_thankyou");
    }
}
