/*
 * Routes link loads inside a WebView. Playlist and track intent links become view intents for the
 * matching app, with a store fallback, and all other URLs load in the same view. When a page
 * finishes, the client records a sign-up bonus flag after the site's subscription thank-you page
 * and hides the progress bar of the activity passed to setActivity.
 */
package com.brideno.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class LVAWebViewClient extends WebViewClient {

	private Activity activity;
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	
    	Log.d("BRIDENO","Load URL - "+url);
    	
		if (url.startsWith("intent://playlists:") || url.startsWith("intent://tracks:")) {
			
			    String trackID = url.replaceAll("[^\\d]", "");
			    
	            Log.d("BRIDENO","Track ID - "+trackID);
	            
	            Intent intent;
	            
	            if (url.startsWith("intent://playlists:")){
	                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("soundcloud://playlists:" + trackID));
	            }
	            else{
	                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("soundcloud://tracks:" + trackID));
	            }
	            
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            //open in the SoundCloud app, or its store page if it is not installed
	            try {
	            	LVATabUtilities.context.startActivity(intent);
	            } catch(ActivityNotFoundException e){
	            	LVATabUtilities.goToAppInAppStore("com.soundcloud.android");
	            }

	        }
	        
	        else {
	            view.loadUrl(url);
	        }
	        
	        return true;
	        		
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	if (isSubscriptionThankYouPage(url)){
    		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
			prefs.edit().putString("emailSignUpBonus", "justUnlocked").commit();
    	}
		// Calling setActivity beforehand avoids an exception that is only printed. If the progress
		// bar stays visible, that call is the place to check.
		try{
			((ProgressBar) activity.findViewById(LVAConstants.PROGRESS_BAR)).setVisibility(ProgressBar.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void setActivity(Activity activity){
    	this.activity = activity;
    }
    
    private static boolean isSubscriptionThankYouPage(String url) {
    	if (url == null) {
    		return false;
    	}
    	Uri uri = Uri.parse(url);
    	String host = uri.getHost();
    	String path = uri.getPath();
    	if (host == null || path == null) {
    		return false;
    	}
    	host = host.toLowerCase(java.util.Locale.US);
    	// Hosts are compared case-insensitively against the site's domain or any subdomain of it,
    	// and the path must start with "/subscription_thankyou".
    	boolean siteHost = host.equals("studio-site.example") || host.endsWith(".studio-site.example");
    	return siteHost && path.startsWith("/subscription_thankyou");
    }
    
}
