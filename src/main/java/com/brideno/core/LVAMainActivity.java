package com.brideno.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.volley.toolbox.Volley;
import com.brideno.ChristophDelpBasicTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;

/**
 * The App's launcher: one tab per "Tab{i}Type" of the App's properties, in a pager with the tab bar
 * along the bottom. With more than five tabs, the fifth is "MORE", which lists the others.
 */
public class LVAMainActivity extends Activity implements LVAButtonTouchHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because the helpers in LVATabUtilities reach the activity only through this
		// field.
		LVATabUtilities.mainActivity = this;
		LVATabUtilities.WatchVideoClass = LVAWatchVideo.class;
		if (LVATabUtilities.volleyRequestQueue != null) {
			LVATabUtilities.volleyRequestQueue.stop(); // the queue of an earlier instance of this activity
		}
		// Built from the application context so the queue does not hold on to this activity.
		LVATabUtilities.volleyRequestQueue = Volley.newRequestQueue(getApplicationContext());
		// These entries refer to the fragments of an earlier instance. They are cleared before the
		// new tab fragments are made, so no screen stays keyed to a tab that is gone.
		LVATabUtilities.fragmentsShownOverTabs.clear();
		createTabFragments();
		setContentView(R.layout.activity_main);

		LVAViewPager viewPager = (LVAViewPager) findViewById(R.id.viewPager);
		// Keeps every page the bottom bar can show alive while another is selected, so a tab and
		// the fragments shown over it survive a tab switch.
		viewPager.setOffscreenPageLimit(LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM - 1);
		viewPager.setAdapter(new LVAPagerAdapter(getFragmentManager()));
		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabLayout);
		slidingTabLayout.setViewPager(viewPager);
		slidingTabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// All fragments shown over tabs share one container, so each page change must hide
				// the ones over the other tabs.
				LVATabUtilities.showFragmentsOverCurrentTab();
			}
		});
		restorePurchases();
	}

	/**
	 * Sets up billing and marks the products that the store holds as bought.
	 */
	private void restorePurchases() {
		LVATabUtilities.iabHelper = new IabHelper(this, LVATabUtilities.getAppProperty("GooglePlayPublicKey"));
		LVATabUtilities.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// When setup fails, purchases stay as read from the data files and nothing is
				// redrawn.
				if (result.isSuccess()) {
					LVATabUtilities.iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							for (LVAInAppPurchase iap : LVATabUtilities.inAppPurchases) {
								// The store's inventory is looked up by the lower-cased ID. A
								// failed query marks nothing, but the tabs are still redrawn.
								if (result.isSuccess() && inventory.getPurchase(iap.getProductId().toLowerCase()) != null) {
									iap.setPurchased(true);
								}
							}
							LVATabUtilities.redrawAll();
						}
					});
				}
			}
		});
	}

	/**
	 * One fragment per tab; with more than five tabs, fragments[4] is the overflow ("MORE") tab.
	 */
	private void createTabFragments() {
		int numberOfTabs = 0;
		// Tabs are counted from Tab0Type up. The first absent index ends the count, so tabs after
		// a gap are never created.
		while (LVATabUtilities.getAppProperty("Tab" + numberOfTabs + "Type") != null) {
			numberOfTabs++;
		}
		boolean overflow = numberOfTabs > LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM;
		// Seven tabs give eight slots: tabs 0-3 at 0-3, "MORE" at 4 and tabs 4-6 at 5-7. Five or
		// fewer tabs get one slot each.
		LVATabUtilities.fragments = new Fragment[overflow ? numberOfTabs + 1 : numberOfTabs];
		boolean vhxTabs = false;
		for (int tab = 0; tab < numberOfTabs; tab++) {
			// fragmentIndexOfTab reads fragments.length, so the array has to be sized before this
			// loop.
			LVATabUtilities.fragments[LVATabUtilities.fragmentIndexOfTab(tab)] = createTabFragment(tab, LVATabUtilities.getAppProperty("Tab" + tab + "Type"));
			vhxTabs |= LVATabUtilities.getAppProperty("Tab" + tab + "Type").equals("VHX View");
		}
		if (vhxTabs) {
			LVATabUtilities.getVHXData("getCollectionsAndTitles");
		}
		if (overflow) {
			// Slot 4 is free because fragmentIndexOfTab moves tab 4 and later tabs up by one.
			LVATabUtilities.fragments[4] = new LVATabBarOverflowTab();
		}
	}

	/**
	 * The screen for a tab of the given type.
	 */
	private Fragment createTabFragment(int tab, String type) {
		if (type.equals("Thumbnail View") || type.equals("VHX View")) {
			LVAVideoTab videoTab = new LVAVideoTab();
			videoTab.setTabPosition(tab);
			videoTab.setTabType(type);
			return videoTab;
		} else if (type.equals("List View")) {
			LVAGridAllTab2 gridAllTab = new LVAGridAllTab2();
			gridAllTab.setTabPosition(tab);
			return gridAllTab;
		} else if (type.equals("Video With Chapter List")) {
			LVAGridChaptersTab gridChaptersTab = new LVAGridChaptersTab();
			gridChaptersTab.setTabPosition(tab);
			return gridChaptersTab;
		} else if (type.equals("About Tab")) {
			LVAAboutTabPlain aboutTab = new LVAAboutTabPlain();
			aboutTab.setPosition(tab);
			return aboutTab;
		} else if (type.equals("Web View")) {
			LVAWebViewFragment webViewFragment = new LVAWebViewFragment();
			webViewFragment.setTabNumber(tab);
			return webViewFragment;
		} else if (type.equals("Other Apps")) {
			LVAOtherAppsTab otherAppsTab = new LVAOtherAppsTab();
			otherAppsTab.setTabPosition(tab);
			return otherAppsTab;
		} else if (type.equals("Music")) {
			return new LVAMusicListTab();
		}
		// An unknown type still gets a fragment, so every slot of fragments[] is filled.
		return new LVALoadingIconFragment();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The IabHelper consumes the results of its billing flow; any other result goes to the
		// activity.
		if (!LVATabUtilities.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Back first closes the top-most screen shown over the current tab, then an overflow tab, then leaves.
	 */
	@Override
	public void onBackPressed() {
		Fragment shownOverTab = LVATabUtilities.fragmentShownOverCurrentTab();
		if (shownOverTab != null) {
			// This also drops it from fragmentsShownOverTabs, so the next Back finds the one under
			// it.
			LVATabUtilities.removeFragment(shownOverTab);
		} else if (!getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	/**
	 * The screen the user sees: the top-most one shown over the current tab, else the tab.
	 */
	private Fragment screenShown() {
		Fragment shownOverTab = LVATabUtilities.fragmentShownOverCurrentTab();
		// Keeps the index in range; past the end of the array the answer is null.
		if (shownOverTab != null || LVATabUtilities.tabBeingDisplayed >= LVATabUtilities.fragments.length) {
			return shownOverTab;
		}
		return LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed];
	}

	/**
	 * Hands a button group's touch to the screen shown.
	 */
	@Override
	public void processButtonTouch(String buttonText) {
		Fragment screen = screenShown();
		if (screen instanceof LVAButtonTouchHandlerInterface) {
			((LVAButtonTouchHandlerInterface) screen).processButtonTouch(buttonText);
		}
	}

	/**
	 * Hands a touch on a chapter cell's button (android:onClick) to the screen shown; an overflow tab gets it
	 * through the overflow ("MORE") tab.
	 */
	public void handleButtonTouch(View view) {
		Fragment screen = screenShown();
		if (screen instanceof LVAGridChaptersTab) {
			((LVAGridChaptersTab) screen).handleButtonTouch(view);
		} else if (screen instanceof LVAGridAllTab) {
			((LVAGridAllTab) screen).handleButtonTouch(view);
		} else if (screen instanceof LVATabBarOverflowTab) {
			((LVATabBarOverflowTab) screen).handleButtonTouch(view);
		}
	}
}
