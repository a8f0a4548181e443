/*
 * Builds the fragment's whole view in code rather than inflating a layout: a full-size relative
 * layout that holds one indeterminate progress bar. Nothing is kept beyond the two view fields.
 */
package com.brideno.core;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brideno.ChristophDelpBasicTechniques.R;

/**
 * A fragment that shows a centered loading icon on a white background.
 */
public class LVALoadingIconFragment extends LVAFragment {

	private RelativeLayout loadingIconRL;
	ProgressBar progressBar;
	
	public LVALoadingIconFragment() {
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Both views are built on the shared LVATabUtilities.context; the inflater and container
		// arguments are not used.
		loadingIconRL = new RelativeLayout(LVATabUtilities.context);
		// The root view takes the fragment's own id.
		loadingIconRL.setId(this.getId());
		loadingIconRL.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		loadingIconRL.setBackgroundColor(Color.WHITE);
		
		progressBar = new ProgressBar(LVATabUtilities.context);
		
		RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarLP);
		progressBar.setIndeterminate(true);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
		// A fixed id, so the bar can be looked up later with findViewById.
		progressBar.setId(LVAConstants.PROGRESS_BAR);
		// Bottom padding of one tab bar height makes the bar that much taller, so its drawable
		// sits above the parent's exact center.
		progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());
		loadingIconRL.addView(progressBar);	
		
		return loadingIconRL;
		
	}
	
	
}
