/*
 * Builds a tab fragment that shows a single-column list of entries loaded from per-tab resource
 * files; tapping an entry either shows a "not available" dialog or opens its store page.
 * onCreateView picks the property and data resource names from tabNumber and subTabNumber, then
 * refreshes the array from SharedPreferences under a key built from both numbers.
 * setUpOtherAppsView then inflates the grid and wires up the adapter and the click handler.
 * onPause writes the array back under the same key, so setTabPosition and setSubTabNumber must be
 * called before the view is created.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;

import java.util.HashMap;
import java.util.Map;

public class LVAOtherAppsTab extends LVAFragment {
	/**
	 * Shared by every instance of the class; onPause clears TAB_REFRESHED only while this flag is
	 * false.
	 */
	private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	private static Boolean TAB_REFRESHED;
	
	/**
	 * -1 means unset; a subTabNumber of -1 makes onCreateView load main-tab resources.
	 */
	private int tabNumber = -1;
	private int subTabNumber = -1; 
	private int subSubTabNumber = -1; 
	public Map <String, String> viewProperties = new HashMap <String, String>();
	public LVAVideo[] videos; 
	GridView gridView;
	static int indexOfVideoToPlay;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAOtherAppsTab onCreateView");
		// Example: tabNumber 2 with subTabNumber -1 reads "properties_tab2" and "tab2data", while
		// subTabNumber 1 reads "properties_tab2_submenu1" and "tab2_submenu1_data".
		if (subTabNumber == -1) { // Main tab
			viewProperties = LVATabUtilities.readPropertiesFile("properties_tab" + tabNumber); 
			videos = LVATabUtilities.readVideoVariables("tab" + tabNumber + "data");
		} else { // Sub tab, falls back to the first sub tab's properties
			try {
				viewProperties = LVATabUtilities.readPropertiesFile("properties_tab" + tabNumber + "_submenu" + subTabNumber); 
			} catch (Resources.NotFoundException e) {
				viewProperties = LVATabUtilities.readPropertiesFile("properties_tab" + tabNumber + "_submenu" + 0); 
			}
			videos = LVATabUtilities.readVideoVariables("tab" + tabNumber + "_submenu" + subTabNumber + "_data");  
		}
		Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");
		// The key joins both numbers, for example "LVAOtherAppsTab2:1", and must match the key in
		// onPause so that saved values come back to the same tab.
		videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAOtherAppsTab" + this.tabNumber + ":" + this.subTabNumber);

		ViewGroup tabView = setUpOtherAppsView(inflater, container);
		return tabView;
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAOtherAppsTab" + this.tabNumber + ":" + this.subTabNumber);

	    if (TAB_IN_MIDDLE_OF_REFRESH == false)  
	    	TAB_REFRESHED = false; 
	}


	@Override
	public void onResume() {
		super.onResume();
		
	}

	public ViewGroup setUpOtherAppsView (LayoutInflater inflater, ViewGroup container) {
		// Index 0 is the width and index 1 is the height; both are passed to the adapter.
		int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
		int screenWidth = screenSize[0];	
		int screenHeight = screenSize[1];
		
		RelativeLayout mainLayout = new RelativeLayout (LVATabUtilities.mainActivity);
		mainLayout.setId(LVAConstants.FRAGMENT_CONTAINER);
		mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));	
		
		ViewGroup otherAppsTab = (ViewGroup) inflater.inflate(R.layout.fragment_other_apps, container, false);
		gridView = (GridView) otherAppsTab.findViewById(R.id.gridView);  
		// One column with a transparent selector and cache hint makes the grid behave as a plain
		// list with no tap highlight.
		gridView.setNumColumns(1); 
		gridView.setBackgroundColor(Color.TRANSPARENT);
		gridView.setVerticalSpacing(5); 
		gridView.setCacheColorHint(Color.TRANSPARENT); 
		gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    LVAOtherAppsTabArrayAdapter adapter = new LVAOtherAppsTabArrayAdapter (
	    		LVATabUtilities.mainActivity, videos, screenWidth, screenHeight, 
	    		viewProperties, tabNumber, subTabNumber); 
		gridView.setAdapter(adapter); 
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView <?> parent, View view, int position, long id)
			{
				Log.d("BRIDENO", "Clicked " + position); 
				// position indexes videos directly, so the adapter must show rows in array order;
				// the filename "blank" marks an entry with no Android app.
				if (videos[position].getFilename().equals("blank")) {
					AlertDialog alertDialog = new AlertDialog.Builder
							(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setMessage("Sorry, this app isn't available on Android")
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
						    public void onClick(DialogInterface dialog, int which) { 
						    }
						}).show();
					// The message view is looked up after show(), then centered and given top
					// padding.
					TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
					textView.setGravity(Gravity.CENTER); 
					textView.setPadding(0, 20, 0, 0); 
					alertDialog.show();
				} else {
					// The filename serves as the identifier for the store page.
					LVATabUtilities.goToAppInAppStore(videos[position].getFilename());
				}
			}
		});
		Log.d("BRIDENO", "Setting up background for LVAOtherAppsTab");
		LVATabUtilities.setUpTabBackground(
				otherAppsTab, viewProperties);
		return otherAppsTab;
	}
	
	/**
	 * Must be called before onCreateView, because the value selects both the resources and the
	 * preference key.
	 */
	public void setTabPosition(int newTabPosition) {
		this.tabNumber = newTabPosition;
	}
	
	public void setSubTabNumber(int newSubTabNumber) {
		this.subTabNumber = newSubTabNumber;
	}
}
