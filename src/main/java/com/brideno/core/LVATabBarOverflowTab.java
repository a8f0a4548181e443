/*
 * Builds a white, padded screen holding a ListView whose rows come from
 * LVATabBarOverflowTabAdapter, and opens a tab fragment when a row is tapped. A tap records the
 * row in the static overflowTabBeingDisplayed, sets LVATabUtilities.tabBeingDisplayed, and places
 * LVATabUtilities.fragments[position + 5] into R.id.overflowContainer. handleButtonTouch later
 * forwards touches to that same fragment, so it relies on a row having been tapped first; with the
 * initial value of -1 it reaches index 4.
 */
package com.brideno.core;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brideno.ChristophDelpBasicTechniques.R;

/**
 * Overflow list view to hold overflow tabs
 *
 */
public class LVATabBarOverflowTab extends Fragment {
	ListView listView;
	/**
	 * Static, so the last tapped row is shared by every instance and outlives recreation of this
	 * fragment; -1 means no row has been tapped yet.
	 */
	private static int overflowTabBeingDisplayed = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVATabBarOverflowTab onCreateView");

		// Get the dimensions of the screen
		DisplayMetrics displaymetrics = LVATabUtilities.context.getResources().getDisplayMetrics();
		int screenWidth = displaymetrics.widthPixels;

		RelativeLayout tabBarOverflowTab = new RelativeLayout(LVATabUtilities.context);
		tabBarOverflowTab.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tabBarOverflowTab.setBackgroundColor(Color.WHITE);
		// Both paddings are taken from the screen width: 10% on the left, top and right, with none
		// at the bottom, so a 1080 px wide screen gets 108 px on each of those sides after the int
		// cast truncates.
		double horizontalOverflowList = screenWidth * 0.10;
		double verticalOverflowList = screenWidth * 0.1;
		tabBarOverflowTab.setPadding((int) horizontalOverflowList,
				(int) verticalOverflowList, (int) horizontalOverflowList, 0);

		listView = new ListView(LVATabUtilities.context);
		listView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams overFlowListViewParams = (RelativeLayout.LayoutParams) listView
				.getLayoutParams();
		overFlowListViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		LVATabBarOverflowTabAdapter tabBarOverflowTabAdapter = new LVATabBarOverflowTabAdapter(
				this.getActivity());
		listView.setAdapter(tabBarOverflowTabAdapter);

		// Pressed rows get a faint tint and every other state is transparent; the wildcard entry
		// must be added last, because the drawable uses the first state set that matches.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Color.parseColor("#111E1E1E")));
		states.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
		listView.setSelector(states);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("BRIDENO", "Clicked " + position + "!");
				overflowTabBeingDisplayed = position;
				// Fragment indices in LVATabUtilities are offset by 5 from list positions here, so
				// row 0 selects fragment 5 and row 2 selects fragment 7.
				LVATabUtilities.tabBeingDisplayed = position + 5;

				// Swap tab views
				try {
					
					 // The removal is committed on its own and without addToBackStack, so pressing
					 // Back only reverses the add that follows, not this remove.
					 getFragmentManager()
					  .beginTransaction()
					  .remove(LVATabUtilities.fragments[position + 5]).commit();				

					getFragmentManager()
					  .beginTransaction()
					  .add(R.id.overflowContainer,
							LVATabUtilities.fragments[position + 5], 
							"OverflowTab")
					  .addToBackStack(null).commit();	

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		tabBarOverflowTab.addView(listView);

		return tabBarOverflowTab;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("BRIDENO", "LVATabBarOverflowTab Config Changed!");

		// Detaching and re-attaching in one transaction tears down and rebuilds this fragment's
		// view, so onCreateView runs again and recomputes the padding from the new screen width.
		try {

			// Visual refresh of the tab
			 getFragmentManager()
			  .beginTransaction()
			  .detach(this).attach(this).commit(); 

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries the fragment for the last tapped row first as an LVAGridAllTab, then as an
	 * LVAGridChaptersTab; a wrong type throws ClassCastException, which is caught and logged, so
	 * one block logs even when the other succeeds.
	 */
	public void handleButtonTouch(View view) {
		Log.d("BRIDENO", "LVAGridAllTab handleButtonTouch");
		try {
			LVAGridAllTab visibleTabFragment = (LVAGridAllTab) LVATabUtilities.fragments[overflowTabBeingDisplayed + 5];
			visibleTabFragment.handleButtonTouch(view);
		} catch (Exception e) {
			Log.d("BRIDENO",
					"LVATabBarOverflowTab handleButton Touch - Tab being displayed is not a LVAGridAllTab");
			e.printStackTrace();
		}

		try {
			LVAGridChaptersTab visibleTabFragment = (LVAGridChaptersTab) LVATabUtilities.fragments[overflowTabBeingDisplayed + 5];
			visibleTabFragment.handleButtonTouch(view);
		} catch (Exception e) {
			Log.d("BRIDENO",
					"LVATabBarOverflowTab handleButton Touch - Tab being displayed is not a LVAGridChaptersTab");
			e.printStackTrace();
		}
	}

}
