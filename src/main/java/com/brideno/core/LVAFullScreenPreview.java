/*
 * Shows a single video's preview page with its thumbnail, title, running time, a preview button, a
 * buy button and an HTML description in a WebView. The tab and sub-tab setters must be called
 * before the view is created, because onCreateView uses them to fetch that tab's properties and
 * videos. onCreateView then overlays values saved in SharedPreferences. onPause writes the array
 * back under the same "LVAFullScreenPreview<tab>:<subTab>" key. The static indexOfVideoToPlay
 * chooses which entry of the array is displayed.
 */
package com.brideno.core;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class LVAFullScreenPreview extends Fragment {
	
	/**
	 * onPause clears TAB_REFRESHED only while this flag is false.
	 */
	private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;	
	private static Boolean TAB_REFRESHED;
	/**
	 * Static, so it is shared by every instance and replaced on each onCreateView.
	 */
	public static Map<String, String> viewProperties = new HashMap<String, String>();
	/**
	 * Each of these stays at -1 until a setter changes it. subSubTabNumber has no setter here, so
	 * it is always passed as -1.
	 */
	private int tabNumber = -1;
	private int subTabNumber = -1;
	private int subSubTabNumber = -1;
	public LVAVideo[] videos;
	/**
	 * Static and package-visible, so it must be set to a valid index into videos before the view
	 * is built. Otherwise the lookups in setUpFullScreenPreview throw.
	 */
	static int indexOfVideoToPlay;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		Log.d("BRIDENO", "LVAFullScreenPreview onCreateView");

		viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);
		videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);

		Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");

		// Saved values replace the freshly loaded ones under a key built from the tab and sub-tab
		// only, for example tab 2 and sub-tab 0 give "LVAFullScreenPreview2:0".
		videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAFullScreenPreview" + tabNumber + ":" + subTabNumber);

		return setUpFullScreenPreview(inflater, container);
	}
	
	@Override
    public void onPause(){
    	super.onPause();
		// The write uses the same key as the read in onCreateView, so changes survive until the
		// next creation of this view.
		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAFullScreenPreview" + tabNumber + ":" + subTabNumber);
		
		if(!TAB_IN_MIDDLE_OF_REFRESH) {TAB_REFRESHED = false;}
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {         
        super.onConfigurationChanged(newConfig);
        
        Log.d("BRIDENO", "Other Apps Tab Config Changed!");
		Log.d("BRIDENO", "LVATabUtilities.getDeviceSizeCategory(getActivity()) - " + LVATabUtilities.getDeviceSizeCategory());
		//On large devices rebuild the view by detaching and reattaching the fragment
		if(LVATabUtilities.getDeviceSizeCategory().equals("large")){
			// Detaching and reattaching makes the fragment run onCreateView again, rebuilding the
			// layout for the new configuration. A failed transaction is only logged.
			try {
				getFragmentManager().beginTransaction().detach(this).attach(this).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

    }
    
	public ViewGroup setUpFullScreenPreview(LayoutInflater inflater, ViewGroup container) {
		
		// getScreenSize returns width at index 0 and height at index 1.
		int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
		
		ViewGroup fullScreenPreview = (ViewGroup) inflater.inflate(R.layout.fragment_full_screen_preview, container, false);
		LinearLayout mainLinearLayout = (LinearLayout) fullScreenPreview.findViewById(R.id.mainLinearLayout);

		mainLinearLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		
		ImageView thumbnail = (ImageView) fullScreenPreview.findViewById(R.id.thumbnail);
        Log.d("BRIDENO", "Setting thumbnail ID to " + videos[indexOfVideoToPlay].getThumbnail(getActivity()));
        ImageLoader.getInstance().displayImage("drawable://" + videos[indexOfVideoToPlay].getThumbnail(getActivity()), thumbnail);
        
        TextView videoTitle = (TextView) fullScreenPreview.findViewById(R.id.videoTitle);
        videoTitle.setText(videos[indexOfVideoToPlay].getDisplayName());
        
        TextView runningTime = (TextView) fullScreenPreview.findViewById(R.id.runningTime);
        runningTime.setText("Running Time: " + videos[indexOfVideoToPlay].getRunningTime() + " minutes");
        
        Button topButton = (Button) fullScreenPreview.findViewById(R.id.topButton);
        Button bottomButton = (Button) fullScreenPreview.findViewById(R.id.bottomButton);
        
        topButton.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("GridViewButtonHEX")));
        bottomButton.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("GridViewButtonHEX")));
            
        topButton.setOnClickListener( new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		Log.d("BRIDENO", "Play Preview");
        		// The "0" passed with the preview video is its start argument.
        		LVATabUtilities.playVideo(videos[indexOfVideoToPlay].getPreviewVideo(), "0");
        	}
        });
        
        bottomButton.setOnClickListener( new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		Log.d("BRIDENO", "Buy");
        		// Buying only replaces this video's description with "blank" in the in-memory
        		// array, which onPause then persists.
        		videos[indexOfVideoToPlay].setUnformattedDescription("blank");
        	}
        });
        
        WebView detailsWebView = (WebView) fullScreenPreview.findViewById(R.id.detailsPane);

        LVADetailsViewWebClient webViewClient = new LVADetailsViewWebClient();
        webViewClient.setActivity(getActivity());
        detailsWebView.setWebViewClient(webViewClient);

		// The description is recoloured from white to black and its "htmlTitleTextSize"
		// placeholder becomes 24. It then goes through Spannable so Linkify can turn plain web
		// addresses into links before converting back to HTML.
		Spannable spannableDetailsText = new SpannableString(Html.fromHtml(videos[indexOfVideoToPlay].getDescription().replace("white","black").replace("htmlTitleTextSize", "24")));
		Linkify.addLinks(spannableDetailsText, Linkify.WEB_URLS);
		// The base URL points at the app's drawable resources, so relative image references in the
		// description load from them.
		detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/", Html.toHtml(spannableDetailsText),"text/html", "UTF-8", null);
		detailsWebView.setBackgroundColor(Color.TRANSPARENT);
		
        detailsWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        // With caching off, the description is reloaded from the given data each time.
        detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		return fullScreenPreview;
	}
	
	//Selecting this will make FullScreenPreview load the correct tab, subTab, and SubSubTab
	public void setTabPosition(int newTabPosition){
		// Also sets which tab's data onCreateView fetches, so it must be called before the
		// fragment's view is created.
		this.tabNumber = newTabPosition;
	}
	
	public void setSubTabNumber(int newSubTabNumber){
		this.subTabNumber = newSubTabNumber;
	}
}
