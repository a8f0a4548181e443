package com.brideno.core;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brideno.ChristophDelpBasicTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * Static state and helpers shared by every screen of the App: the data files, the tabs and
 * the fragments shown over them, playback, downloads and purchases.
 */
public class LVATabUtilities {

	//App state
	public static Context context;
	public static Activity mainActivity;
	public static Fragment[] fragments = new Fragment[0];
	public static Class<?> WatchVideoClass;
	public static Typeface latoRegular;

	//Properties of the App and of the view being displayed
	public static Map<String, String> appProperties = new HashMap<String, String>();
	public static Map<String, String> currentViewProperties = new HashMap<String, String>();
	private static Map<String, String> localizedStrings = new HashMap<String, String>();

	//Position of the view being displayed
	public static int tabBeingDisplayed = 0;
	/**
	 * -1 means the level is absent, as in viewName.
	 */
	public static int subTabBeingDisplayed = -1;
	public static int subSubTabBeingDisplayed = -1;
	public static int indexOfVideoToPlay = 0;

	//Purchases
	public static IabHelper iabHelper;
	public static LVAInAppPurchase[] inAppPurchases = new LVAInAppPurchase[0];
	public static Map<String, String> iapBundles = new HashMap<String, String>();
	public static LVAInAppPurchaseUpgrade[] iapUpgrades = new LVAInAppPurchaseUpgrade[0];
	public static RequestQueue volleyRequestQueue;

	//Vimeo files of each definition, by getVimeoFilename
	public static Map<String, String> vimeoLD = new HashMap<String, String>();
	public static Map<String, String> vimeoSD = new HashMap<String, String>();
	public static Map<String, String> vimeoHD = new HashMap<String, String>();

	//VHX catalogue (null until loaded) and the VHX products the logged in customer owns
	public static LVAVideo[] vhxCollections, vhxTitles;
	public static Map<String, LVAVideo[]> vhxItems;
	/**
	 * Synchronized because getVHXData's thread adds to it while the UI thread reads it in
	 * isIAPPurchased.
	 */
	public static Set<String> vhxPurchasedProducts = Collections.synchronizedSet(new HashSet<String>());

	//Fragments shown over a tab, in the order they were added, with the tab fragment they were shown over
	public static LinkedHashMap<Fragment, Fragment> fragmentsShownOverTabs = new LinkedHashMap<Fragment, Fragment>();

//----------------------------------------------------------------------------------------------------------------------
// Data files (JSON raw resources)

	/**
	 * Reads a raw resource as text. Throws Resources.NotFoundException when there is no such resource.
	 */
	public static String readRawFile(String rawName) {
		// getIdentifier returns 0 when there is no such resource.
		int id = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
		if (id == 0) {
			throw new Resources.NotFoundException("No raw resource " + rawName);
		}
		InputStream inputStream = context.getResources().openRawResource(id);
		// With "\A" as the delimiter the whole stream is one token. An empty file has none, so it
		// reads as "". The try block closes the scanner and its stream.
		try (Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	/**
	 * Reads a properties file: a JSON object of string values.
	 */
	public static Map<String, String> readPropertiesFile(String rawName) {
		Map<String, String> properties = new HashMap<String, String>();
		try {
			// Resources.NotFoundException is not caught here, so callers can tell a missing file
			// from a malformed one. A malformed file logs and returns an empty map.
			JSONObject json = new JSONObject(readRawFile(rawName));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				properties.put(key, json.getString(key));
			}
		} catch (org.json.JSONException e) {
			Log.e("BRIDENO", "Can't read properties file " + rawName, e);
		}
		return properties;
	}

	public static void setAppProperties(Map<String, String> properties) {
		// This replaces the whole map; nothing is merged.
		appProperties = properties;
	}

	public static String getAppProperty(String key) {
		return appProperties.get(key);
	}

	/**
	 * Returns the view's property, else the App's, else the default.
	 */
	public static String getPropertyTabAppDefault(String key, Map<String, String> tabProperties, String defaultValue) {
		// A view key whose value is null falls through to the App's value.
		if (tabProperties != null && tabProperties.get(key) != null) {
			return tabProperties.get(key);
		}
		if (appProperties.get(key) != null) {
			return appProperties.get(key);
		}
		return defaultValue;
	}

	/**
	 * Name of the data files of a view: tab{t}, tab{t}_submenu{s}, tab{t}_submenu{s}_submenu{ss} (-1 = level absent).
	 */
	private static String viewName(int tab, int subTab, int subSubTab) {
		// Examples: (2, 1, 4) -> "tab2_submenu1_submenu4"; (2, -1, 4) -> "tab2", because a
		// sub-sub-tab counts only under a sub-tab.
		String name = "tab" + tab;
		if (subTab > -1) {
			name += "_submenu" + subTab;
			if (subSubTab > -1) {
				name += "_submenu" + subSubTab;
			}
		}
		return name;
	}

	/**
	 * Properties of a view; empty when the view has no properties file.
	 */
	public static Map<String, String> getTabProperties(int tab, int subTab, int subSubTab) {
		try {
			return readPropertiesFile("properties_" + viewName(tab, subTab, subSubTab));
		} catch (Resources.NotFoundException e) {
			return new HashMap<String, String>();
		}
	}

	/**
	 * Videos of a view: tab{t}data for a tab, tab{t}_submenu{s}[_submenu{ss}]_data for its sub-views; none
	 * when the view has no data file.
	 */
	public static LVAVideo[] getTabData(int tab, int subTab, int subSubTab) {
		try {
			if (subTab == -1) {
				// A tab's own file has no underscore before "data" ("tab2data"), unlike its
				// sub-views ("tab2_submenu1_data").
				return readVideoVariables("tab" + tab + "data");
			}
			return readVideoVariables(viewName(tab, subTab, subSubTab) + "_data");
		} catch (Resources.NotFoundException e) {
			return new LVAVideo[0];
		}
	}

	/**
	 * Reads a data file: a JSON array of objects whose keys are LVAVideo's field names.
	 * A text field that the file leaves out reads as "blank", a preview video as "No Preview Video".
	 */
	public static LVAVideo[] readVideoVariables(String rawName) {
		try {
			JSONArray json = new JSONArray(readRawFile(rawName));
			LVAVideo[] videos = new LVAVideo[json.length()];
			for (int i = 0; i < json.length(); i++) {
				videos[i] = new LVAVideo();
				for (String field : new String[]{"displayName", "subtitle", "filename", "productId", "videoEntryTime",
						"description", "unformattedDescription", "parentProductId", "sectionHeader"}) {
					// Defaults are set first, so any field the file names overrides them. Each of
					// these must be a String field of LVAVideo.
					LVAVideo.class.getDeclaredField(field).set(videos[i], "blank");
				}
				videos[i].setPreviewVideo("No Preview Video");
				readFields(json.getJSONObject(i), videos[i]);
				// A thumbnail name with no drawable gives id 0.
				videos[i].setThumbnail(context.getResources().getIdentifier(videos[i].getThumbnailName(), "drawable", context.getPackageName()));
			}
			return videos;
		} catch (Resources.NotFoundException e) {
			// Rethrown so the catch below doesn't swallow it and getTabData can treat the file as
			// absent.
			throw e;
		} catch (Exception e) {
			Log.e("BRIDENO", "Can't read data file " + rawName, e);
			return new LVAVideo[0];
		}
	}

	/**
	 * Sets each field of the object that the JSON object names to its value.
	 */
	private static <T> T readFields(JSONObject json, T object) throws Exception {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// A key with no matching field throws NoSuchFieldException, and the caller then
			// rejects the whole file.
			Field field = object.getClass().getDeclaredField(key);
			// Only int and Boolean fields get typed values; every other field is set from the
			// string form.
			if (field.getType() == int.class) {
				field.setInt(object, json.getInt(key));
			} else if (field.getType() == Boolean.class) {
				field.set(object, json.getBoolean(key));
			} else {
				field.set(object, json.getString(key));
			}
		}
		return object;
	}

	/**
	 * Reads the translations of the App's texts: a JSON object English text -> translation.
	 */
	public static void readLocalizedStringsFile() {
		try {
			// Without the file, the previous map (empty at start) stays, so every text shows in
			// English.
			localizedStrings = readPropertiesFile("localized_strings");
		} catch (Resources.NotFoundException e) {
			Log.d("BRIDENO", "No localized strings.");
		}
	}

	public static String getLocalizedString(String english) {
		String translation = localizedStrings.get(english);
		return translation != null ? translation : english;
	}

//----------------------------------------------------------------------------------------------------------------------
// Device metrics

	/**
	 * Returns "small", "normal", "large", "xlarge" or "undefined" (callers compare the literals with ==).
	 */
	public static String getDeviceSizeCategory() {
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "xlarge";
			default:
				return "undefined";
		}
	}

	public static float getScreenDensity() {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int[] getScreenSize() {
		return LVAButtonGroup.getScreenSize(mainActivity);
	}

	public static int getTabBarHeight() {
		return context.getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
	}

//----------------------------------------------------------------------------------------------------------------------
// Fragments shown over the tabs

	/**
	 * Index in fragments[] of a tab: with more than five tabs, fragments[4] is the overflow tab and tab k >= 4 is
	 * fragments[k + 1].
	 */
	public static int fragmentIndexOfTab(int tab) {
		// With seven tabs (length 8 > 5), tab 4 -> 5 and tab 6 -> 7. With five tabs (length 5)
		// nothing shifts. fragments must already be sized.
		return fragments.length > LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM && tab >= 4 ? tab + 1 : tab;
	}

	/**
	 * The tab fragment on screen: an overflow tab shown over "MORE", else the pager's page.
	 */
	public static Fragment currentTabFragment() {
		// The pager's item is an index into fragments[], with "MORE" at 4.
		Fragment page = fragments[((LVAViewPager) mainActivity.findViewById(R.id.viewPager)).getCurrentItem()];
		Fragment overflowTab = mainActivity.getFragmentManager().findFragmentByTag("OverflowTab");
		// An overflow tab counts only while it is added; otherwise the "MORE" page itself is the
		// tab.
		if (page instanceof LVATabBarOverflowTab && overflowTab != null && overflowTab.isAdded()) {
			return overflowTab;
		}
		return page;
	}

	/**
	 * Shows the fragment over the current tab, findable by its tag. Back removes it again.
	 */
	public static void addFragmentToCurrentFragment(final Fragment fragment, String tag, boolean addToBackStack) {
		// The tab under the fragment is recorded before the add, so Back and tab switches can find
		// it.
		fragmentsShownOverTabs.put(fragment, currentTabFragment());
		// commitAllowingStateLoss doesn't throw once state is saved. The commit runs later, which
		// is why the view is touched in a posted runnable.
		mainActivity.getFragmentManager().beginTransaction().add(R.id.overflowContainer, fragment, tag).commitAllowingStateLoss();
		// Once shown, the fragment takes the touches that would reach the tab under it
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The view is null if it isn't created yet or the fragment was already removed.
				if (fragment.getView() != null) {
					fragment.getView().setClickable(true);
				}
			}
		});
	}

	/**
	 * The top-most fragment shown over the current tab, or null.
	 */
	public static Fragment fragmentShownOverCurrentTab() {
		return fragmentShownOverCurrentTab(null);
	}

	/**
	 * The top-most fragment with this tag (any tag for null) shown over the current tab, or null.
	 */
	private static Fragment fragmentShownOverCurrentTab(String tag) {
		Fragment top = null;
		Fragment currentTab = currentTabFragment();
		for (Map.Entry<Fragment, Fragment> entry : fragmentsShownOverTabs.entrySet()) {
			// Each later match overwrites the earlier one, so the last one added wins.
			if (entry.getValue() == currentTab && (tag == null || tag.equals(entry.getKey().getTag()))) {
				top = entry.getKey();
			}
		}
		return top;
	}

	public static void removeFragment(Fragment fragment) {
		fragmentsShownOverTabs.remove(fragment);
		mainActivity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
	}

	public static void removeFragmentFromCurrentViewPagerTab(String tag) {
		Fragment fragment = fragmentShownOverCurrentTab(tag);
		if (fragment != null) {
			removeFragment(fragment);
		}
	}

	public static boolean detailsScreenAlreadyLoaded() {
		return fragmentShownOverCurrentTab("DetailsScreen") != null;
	}

	public static boolean purchaseScreenAlreadyLoaded() {
		return fragmentShownOverCurrentTab("PurchaseScreen") != null;
	}

	/**
	 * Shows the fragments over the current tab and hides those over the other tabs.
	 */
	public static void showFragmentsOverCurrentTab() {
		Fragment currentTab = currentTabFragment();
		FragmentTransaction transaction = mainActivity.getFragmentManager().beginTransaction();
		for (Map.Entry<Fragment, Fragment> entry : fragmentsShownOverTabs.entrySet()) {
			if (entry.getValue() == currentTab) {
				transaction.show(entry.getKey());
			} else {
				transaction.hide(entry.getKey());
			}
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Redraws a tab (named by its tab number or its index in fragments[]) and the fragments shown over it,
	 * on the UI thread.
	 */
	public static void detachAndAttachFragment(final int tab) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Fragment> tabs = new ArrayList<Fragment>();
				// The number is tried both as a tab and as an index. With seven tabs, 5 redraws
				// fragments[5] (tab 4) and fragments[6] (tab 5). When both give the same slot, it
				// is taken once.
				for (int index : new int[]{tab, fragmentIndexOfTab(tab)}) {
					if (index >= 0 && index < fragments.length && !tabs.contains(fragments[index])) {
						tabs.add(fragments[index]);
					}
				}
				ArrayList<Fragment> toRedraw = new ArrayList<Fragment>(tabs);
				for (Map.Entry<Fragment, Fragment> entry : fragmentsShownOverTabs.entrySet()) {
					if (tabs.contains(entry.getValue())) {
						toRedraw.add(entry.getKey());
					}
				}
				redraw(toRedraw);
			}
		});
	}

	/**
	 * Redraws the fragment the user sees: the top-most one shown over the current tab, else the tab.
	 */
	public static void detachAndAttachCurrentFragment() {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Fragment> toRedraw = new ArrayList<Fragment>();
				Fragment top = fragmentShownOverCurrentTab();
				toRedraw.add(top != null ? top : currentTabFragment());
				redraw(toRedraw);
			}
		});
	}

	private static void redraw(ArrayList<Fragment> toRedraw) {
		FragmentTransaction transaction = mainActivity.getFragmentManager().beginTransaction();
		ArrayList<Fragment> attached = new ArrayList<Fragment>();
		for (Fragment fragment : toRedraw) {
			// Only attached, added fragments are cycled; a detached one stays detached.
			if (fragment.isAdded() && !fragment.isDetached()) {
				transaction.detach(fragment);
				attached.add(fragment);
			}
		}
		// All detaches come before all attaches in one commit, so each view is rebuilt once.
		for (Fragment fragment : attached) {
			transaction.attach(fragment);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Shows the details screen of a video over the current tab.
	 */
	public static void showDetailsScreen(LVAVideo video, int titleBackgroundHEX, int titleFontHEX, int descriptionBackgroundHEX, int descriptionFontHEX,
			int tabNumber, int subTabNumber, int subSubTabNumber, int videoPosition) {
		LVAFullScreenPreview3 fullScreenPreviewFragment = new LVAFullScreenPreview3();
		fullScreenPreviewFragment.tabNumber = tabNumber;
		fullScreenPreviewFragment.subTabNumber = subTabNumber;
		fullScreenPreviewFragment.subSubTabNumber = subSubTabNumber;
		fullScreenPreviewFragment.videoPosition = videoPosition;
		// Static, so every details screen shares it; the latest call sets it.
		LVAFullScreenPreview3.videoToDisplay = video;
		fullScreenPreviewFragment.titleBackgroundHEX = titleBackgroundHEX;
		fullScreenPreviewFragment.titleFontHEX = titleFontHEX;
		fullScreenPreviewFragment.runningTimeBackgroundHEX = Color.BLACK;
		fullScreenPreviewFragment.runningTimeFontHEX = Color.WHITE;
		fullScreenPreviewFragment.descriptionBackgroundHEX = descriptionBackgroundHEX;
		fullScreenPreviewFragment.descriptionFontHEX = descriptionFontHEX;

		tabBeingDisplayed = tabNumber;
		// From a tab, the video's position becomes the sub-tab. From a sub-tab, it becomes the
		// sub-sub-tab. Example: (2, -1, -1, 3) -> tab 2, sub-tab 3, sub-sub-tab -1.
		if (subTabNumber == -1) {
			subTabBeingDisplayed = videoPosition;
			subSubTabBeingDisplayed = subSubTabNumber;
		} else {
			subTabBeingDisplayed = subTabNumber;
			subSubTabBeingDisplayed = videoPosition;
		}
		addFragmentToCurrentFragment(fullScreenPreviewFragment, "DetailsScreen", false);
	}

	/**
	 * Shows the purchase screen of a product over the current tab; -1 colours are white.
	 */
	public static void purchaseVideo(String productId, LVAVideo video, int buttonHEX, int buttonFontHEX, int backgroundHEX, int textHEX) {
		LVAPurchaseFragment purchaseFragment = new LVAPurchaseFragment();
		purchaseFragment.videoToPurchase = video;
		showPurchaseScreen(purchaseFragment, buttonHEX, buttonFontHEX, backgroundHEX, textHEX);
	}

	/**
	 * Shows the VHX subscriber login over the current tab.
	 */
	public static void showVHXLogin(int buttonHEX, int buttonFontHEX, int backgroundHEX, int textHEX) {
		LVAPurchaseFragment purchaseFragment = new LVAPurchaseFragment();
		purchaseFragment.showVHXLogin = true;
		showPurchaseScreen(purchaseFragment, buttonHEX, buttonFontHEX, backgroundHEX, textHEX);
	}

	private static void showPurchaseScreen(LVAPurchaseFragment purchaseFragment, int buttonHEX, int buttonFontHEX, int backgroundHEX, int textHEX) {
		purchaseFragment.buttonHEX = buttonHEX;
		purchaseFragment.buttonFontHEX = buttonFontHEX;
		purchaseFragment.backgroundHEX = backgroundHEX;
		purchaseFragment.textHEX = textHEX;
		addFragmentToCurrentFragment(purchaseFragment, "PurchaseScreen", false);
	}

	public static void hideKeyboard() {
		View focus = mainActivity.getCurrentFocus();
		if (focus != null) {
			((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

//----------------------------------------------------------------------------------------------------------------------
// Views

	/**
	 * A round button showing the icon of its type, aligned to the bottom right of a RelativeLayout.
	 */
	public static ImageButton createRoundButton(String type, int diameter, int backgroundColor, int iconColor) {
		String icon = type.toLowerCase();
		if (icon.equals("gotoanotherview") || icon.equals("more")) {
			icon = "forward";
		} else if (icon.equals("downloadline")) {
			icon = "download";
		}
		ImageButton roundButton = new ImageButton(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(diameter, diameter);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		roundButton.setLayoutParams(layoutParams);
		ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		oval.setIntrinsicWidth(diameter);
		oval.setIntrinsicHeight(diameter);
		oval.getPaint().setColor(backgroundColor);
		roundButton.setBackground(oval);
		// The drawable is "round_<icon>"; with no such drawable the id is 0.
		roundButton.setImageResource(context.getResources().getIdentifier("round_" + icon, "drawable", context.getPackageName()));
		roundButton.setColorFilter(iconColor);
		roundButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A quarter on each side leaves the icon half the diameter: 80 px gives 20 px padding and
		// a 40 px icon.
		roundButton.setPadding(diameter / 4, diameter / 4, diameter / 4, diameter / 4);
		return roundButton;
	}

	/**
	 * Applies a view's "BackgroundColourHEX" and "BackgroundImage" (a drawable's name).
	 */
	public static void setUpTabBackground(View view, Map<String, String> properties) {
		if (properties == null) {
			return;
		}
		if (properties.get("BackgroundColourHEX") != null) {
			// Color.parseColor throws IllegalArgumentException for text it can't parse.
			view.setBackgroundColor(Color.parseColor(properties.get("BackgroundColourHEX")));
		}
		int backgroundImage = properties.get("BackgroundImage") == null ? 0
				: context.getResources().getIdentifier(properties.get("BackgroundImage").split("\\.")[0], "drawable", context.getPackageName());
		if (backgroundImage != 0) {
			view.setBackgroundResource(backgroundImage);
		}
	}

	//Properties of the About view that hold the links of the social media buttons
	private static final String[] SOCIAL_MEDIA = {"Facebook", "Twitter", "Instagram", "YouTube"};

	public static int numberOfSocialMediaButtons(Map<String, String> properties) {
		int number = 0;
		for (String socialMedia : SOCIAL_MEDIA) {
			if (properties.get(socialMedia) != null) {
				number++;
			}
		}
		return number;
	}

	/**
	 * A row of round buttons, one per social media link of the view, each opening its link.
	 */
	public static LinearLayout socialMediaButtonLayout(Map<String, String> properties, int buttonSize) {
		LinearLayout socialButtons = new LinearLayout(context);
		socialButtons.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonSize));
		for (String socialMedia : SOCIAL_MEDIA) {
			final String link = properties.get(socialMedia);
			if (link != null) {
				ImageButton button = createRoundButton(socialMedia, buttonSize, Color.parseColor(getPropertyTabAppDefault("ButtonHEX", properties, "#1E1E1E")), Color.WHITE);
				// Weight 1 makes the buttons share the row's width equally.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize, 1);
				button.setLayoutParams(layoutParams);
				button.setContentDescription(socialMedia);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					}
				});
				socialButtons.addView(button);
			}
		}
		return socialButtons;
	}

	public static boolean hasAboutVideo(Map<String, String> properties) {
		String aboutVideo = properties.get("AboutVideo");
		return aboutVideo != null && !aboutVideo.equals("") && !aboutVideo.equals("blank");
	}

	/**
	 * Width and height of a drawable; {0, 0} when there is no such drawable.
	 */
	private static int[] imageSize(int drawableId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the size is read; no pixels are decoded.
		options.inJustDecodeBounds = true;
		if (drawableId > 0) {
			try {
				BitmapFactory.decodeResource(context.getResources(), drawableId, options);
			} catch (Resources.NotFoundException e) {
				Log.d("BRIDENO", "No drawable " + drawableId);
			}
		}
		// A failed decode leaves -1 in outWidth and outHeight, which is clamped to 0.
		return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
	}

	public static boolean imageIsPortrait(int drawableId) {
		int[] size = imageSize(drawableId);
		return size[1] > size[0];
	}

	public static boolean imageIsSquare(int drawableId) {
		int[] size = imageSize(drawableId);
		// With no drawable, 0 x 0 counts as neither square nor portrait.
		return size[0] > 0 && size[1] == size[0];
	}

	/**
	 * Height / width of a drawable; 9/16 when there is no such drawable.
	 */
	public static double getImageAspectRatio(int drawableId) {
		int[] size = imageSize(drawableId);
		return size[0] > 0 ? (double) size[1] / size[0] : 9.0 / 16.0;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources resources, int drawableId, int requiredWidth, int requiredHeight) {
		int[] size = imageSize(drawableId);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Example: 2000x1000 needed at 400x200 gives 2, then 4 (500x250 still fits). 8 would give
		// 250 < 400, so the result is 4. Math.max(..., 1) stops the loop for a requirement of 0.
		while (size[0] / (options.inSampleSize * 2) >= Math.max(requiredWidth, 1) && size[1] / (options.inSampleSize * 2) >= Math.max(requiredHeight, 1)) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeResource(resources, drawableId, options);
	}

	/**
	 * Height of all the rows of a list or grid, measured through its adapter.
	 */
	public static int getAbsListViewHeight(AbsListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int columns = listView instanceof GridView ? Math.max(((GridView) listView).getNumColumns(), 1) : 1;
		int height = 0;
		// Only the first item of each row is measured: 7 items in 3 columns measure items 0, 3 and
		// 6.
		for (int i = 0; i < adapter.getCount(); i += columns) {
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		return height;
	}

	public static String[] removeString(String item, String[] array) {
		ArrayList<String> kept = new ArrayList<String>(Arrays.asList(array));
		// Every occurrence is removed, not just the first.
		kept.removeAll(Collections.singleton(item));
		return kept.toArray(new String[kept.size()]);
	}

//----------------------------------------------------------------------------------------------------------------------
// Videos

	/**
	 * True when all chapters are in one file (the first chapter's), at their own entry times.
	 */
	public static Boolean singleFullVideo(LVAVideo[] videos) {
		if (videos == null || videos.length < 2) {
			return false;
		}
		for (LVAVideo video : videos) {
			if (!video.getFilename().equals(videos[0].getFilename())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes the file sizes saved with the videos into videos whose size isn't known yet.
	 */
	public static LVAVideo[] updateVideosArrayFromSharedPreferences(LVAVideo[] videos, String keyPrefix) {
		if (videos == null) {
			return null;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		for (int i = 0; i < videos.length; i++) {
			// A stored size is taken only when the same index still has the same file name; a
			// negative fileSize means the size is unknown.
			if (videos[i].fileSize < 0 && videos[i].getFilename().equals(preferences.getString(keyPrefix + i + "Filename", null))) {
				videos[i].fileSize = preferences.getInt(keyPrefix + i + "FileSize", -1);
			}
		}
		return videos;
	}

	public static synchronized void writeVideosArrayToSharedPreferences(LVAVideo[] videos, String keyPrefix) {
		if (videos == null) {
			return;
		}
		for (int i = 0; i < videos.length; i++) {
			videos[i].writeToSharedPreferences(context, keyPrefix + i);
		}
	}

	public static void writeVideosArrayToBundle(Bundle bundle, LVAVideo[] videos, String key) {
		bundle.putParcelableArray(key, videos);
	}

//----------------------------------------------------------------------------------------------------------------------
// Playback

	/**
	 * URL of a file on the video host ("VideoServerURL"); absolute URLs and local paths stay as they are.
	 */
	public static String generateSignedUrl(String filename) {
		return isURLOrLocalPath(filename) ? filename : getAppProperty("VideoServerURL") + filename;
	}

	private static boolean isURLOrLocalPath(String filename) {
		// "://" marks a URL and a leading "/" marks a local path.
		return filename.contains("://") || filename.startsWith("/");
	}

	/**
	 * Key of a file in the vimeo maps: its name without folder and extension.
	 */
	public static String getVimeoFilename(String filename) {
		String[] path = filename.split("/");
		// "videos/intro.part.mp4" -> "intro"; everything after the first dot goes.
		return path[path.length - 1].split("\\.")[0];
	}

	/**
	 * Reads the vimeo file: {"LD": {name: URL}, "SD": {...}, "HD": {...}}.
	 */
	public static void readVimeo() {
		try {
			JSONObject json = new JSONObject(readRawFile("vimeo"));
			Map<String, Map<String, String>> maps = new HashMap<String, Map<String, String>>();
			maps.put("LD", vimeoLD);
			maps.put("SD", vimeoSD);
			maps.put("HD", vimeoHD);
			for (Map.Entry<String, Map<String, String>> definition : maps.entrySet()) {
				JSONObject files = json.optJSONObject(definition.getKey());
				// A definition the file leaves out adds no entries.
				Iterator<String> keys = files == null ? Collections.<String>emptyIterator() : files.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					definition.getValue().put(key, files.getString(key));
				}
			}
		} catch (org.json.JSONException e) {
			Log.e("BRIDENO", "Can't read vimeo file", e);
		}
	}

	/**
	 * URL of a video in a definition ("LD", "SD" or "HD"): a URL or local path as it is, else its vimeo file of
	 * that definition or the next lower one, else its file on the video host.
	 */
	public static String videoURL(String video, String definition) {
		if (isURLOrLocalPath(video)) {
			return video;
		}
		String key = getVimeoFilename(video);
		// HD falls back to SD, then LD, then the video host. SD skips HD. LD uses only LD.
		if (definition.equals("HD") && vimeoHD.get(key) != null) {
			return vimeoHD.get(key);
		}
		if (!definition.equals("LD") && vimeoSD.get(key) != null) {
			return vimeoSD.get(key);
		}
		if (vimeoLD.get(key) != null) {
			return vimeoLD.get(key);
		}
		return generateSignedUrl(video);
	}

	/**
	 * Plays a video, or a comma separated list of videos one after the other, from an entry time in ms.
	 * Each is a file name on the video host, a URL or a local path.
	 */
	public static void playVideo(String videos, String entryTime) {
		Intent playVideoIntent = new Intent(mainActivity, WatchVideoClass);
		for (String definition : new String[]{"LD", "SD", "HD"}) {
			ArrayList<String> urls = new ArrayList<String>();
			// All three definitions are built, each from the trimmed names.
			for (String video : videos.split(",")) {
				urls.add(videoURL(video.trim(), definition));
			}
			playVideoIntent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_" + definition, android.text.TextUtils.join(",", urls));
		}
		// "blank" is readVideoVariables' default for a missing entry time.
		playVideoIntent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", entryTime.equals("blank") ? "0" : entryTime);
		playVideoIntent.putExtra("com.brideno.EXTRA_PACKAGE", context.getPackageName());
		mainActivity.startActivity(playVideoIntent);
	}

	/**
	 * Plays a video from its file when it is downloaded, else from the video host (VHX videos from VHX).
	 */
	public static void playVideo(final LVAVideo video) {
		final String entryTime = video.getVideoEntryTime();
		if (video.isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {
			// Whitespace is stripped from the file name, as in playVideoFromFile, so both name the
			// same file.
			playVideo(context.getExternalFilesDir(null) + "/" + video.getS3Filename().replaceAll("\\s+", ""), entryTime);
		} else if (video.getFilename().startsWith("VHX")) {
			// The VHX lookup is network I/O, which Android doesn't allow on the main thread.
			new Thread() {
				public void run() {
					final String url = vhxFileURL(video.getFilename());
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							// When the lookup fails, nothing is played; the error is already
							// logged.
							if (url != null) {
								playVideo(url, entryTime);
							}
						}
					});
				}
			}.start();
		} else {
			playVideo(video.getFilename(), entryTime);
		}
	}

	/**
	 * Plays a downloaded file, named by its file name or its URL.
	 */
	public static void playVideoFromFile(String filename) {
		String[] path = filename.split("/");
		playVideo(context.getExternalFilesDir(null) + "/" + path[path.length - 1].replaceAll("\\s+", ""), "0");
	}

//----------------------------------------------------------------------------------------------------------------------
// Downloads

	public static String getDownloadFilename(LVAVideo[] videos, int index) {
		return getDownloadFilename(videos[index]);
	}

	public static String getDownloadFilename(LVAVideo video) {
		return generateSignedUrl(video.getFilename());
	}

	public static boolean isConnected() {
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Opens an App's page in the store App, else on the store's web site.
	 */
	public static void goToAppInAppStore(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		}
		// NEW_TASK is needed because context is not necessarily an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

//----------------------------------------------------------------------------------------------------------------------
// Purchases

	/**
	 * Marks a bought product as purchased, closes the purchase screen and redraws the tabs.
	 */
	public static IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed or cancelled purchase leaves every state and the purchase screen as they
			// were.
			if (result.isFailure()) {
				Log.d("BRIDENO", "Purchase not completed - " + result.getMessage());
				return;
			}
			LVAInAppPurchase iap = getIAP(purchase.getSku());
			if (iap != null) {
				iap.setPurchased(true);
			}
			context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("AlreadyMadeAPurchase", true).commit();
			removeFragmentFromCurrentViewPagerTab("PurchaseScreen");
			redrawAll();
		}
	};

	/**
	 * Redraws every tab and every fragment shown over one.
	 */
	public static void redrawAll() {
		// redraw commits fragment transactions, so this must run on the UI thread.
		ArrayList<Fragment> toRedraw = new ArrayList<Fragment>(Arrays.asList(fragments));
		toRedraw.addAll(fragmentsShownOverTabs.keySet());
		redraw(toRedraw);
	}

	/**
	 * Reads a file that is a JSON array of objects whose keys are the type's field names.
	 */
	private static <T> List<T> readObjects(String rawName, Class<T> type) {
		List<T> objects = new ArrayList<T>();
		try {
			JSONArray json = new JSONArray(readRawFile(rawName));
			for (int i = 0; i < json.length(); i++) {
				// newInstance needs a no-argument constructor. One bad object stops the read,
				// keeping those read before it.
				objects.add(readFields(json.getJSONObject(i), type.newInstance()));
			}
		} catch (Exception e) {
			Log.e("BRIDENO", "Can't read " + rawName + " file", e);
		}
		return objects;
	}

	public static void readIap() {
		inAppPurchases = readObjects("iap", LVAInAppPurchase.class).toArray(new LVAInAppPurchase[0]);
	}

	/**
	 * Reads the bundles: bundle product ID -> "all videos" or a comma separated list of the product IDs it holds.
	 */
	public static void readIapBundles() {
		iapBundles = readPropertiesFile("iap_bundles");
	}

	public static void readIapUpgrades() {
		iapUpgrades = readObjects("iap_upgrades", LVAInAppPurchaseUpgrade.class).toArray(new LVAInAppPurchaseUpgrade[0]);
	}

	/**
	 * The in-app purchase with the product ID, in any case; null when there is none.
	 */
	public static LVAInAppPurchase getIAP(String productId) {
		for (LVAInAppPurchase iap : inAppPurchases) {
			if (iap.getProductId().equalsIgnoreCase(productId)) {
				return iap;
			}
		}
		return null;
	}

	public static String getProductTitle(String productId) {
		return getIAP(productId) == null ? "" : getIAP(productId).getTitle();
	}

	public static String getProductDescription(String productId) {
		return getIAP(productId) == null ? "" : getIAP(productId).getDescription();
	}

	/**
	 * IDs of the bundles (or rentals) that hold the product.
	 */
	private static List<String> bundlesHolding(String productId, boolean rentals) {
		List<String> bundles = new ArrayList<String>();
		for (Map.Entry<String, String> bundle : iapBundles.entrySet()) {
			LVAInAppPurchase iap = getIAP(bundle.getKey());
			// Entries without an in-app purchase are skipped. The rentals flag chooses between
			// "Rental" entries and all others.
			if (iap == null || iap.getPurchaseType().equals("Rental") != rentals) {
				continue;
			}
			for (String heldProductId : bundle.getValue().split(",")) {
				// "all videos" holds every product; break adds a bundle once.
				if (bundle.getValue().equals("all videos") || heldProductId.trim().equalsIgnoreCase(productId)) {
					bundles.add(bundle.getKey());
					break;
				}
			}
		}
		return bundles;
	}

	/**
	 * Comma separated IDs of the bundles and subscriptions that hold the product; "" when there are none.
	 */
	public static String returnParentProductIDsForGivenProductID(String productId) {
		return android.text.TextUtils.join(",", bundlesHolding(productId, false));
	}

	public static Boolean productHasBundleOptions(String productId) {
		return !bundlesHolding(productId, false).isEmpty();
	}

	public static boolean bundleAvailableForPurchase(String bundleProductId) {
		return getIAP(bundleProductId) != null && !isIAPPurchased(bundleProductId);
	}

	/**
	 * IDs of the rentals of the product: in-app purchases of type "Rental" whose bundle entry holds it.
	 */
	public static List<String> rentalOptionsForProductID(String productId) {
		return bundlesHolding(productId, true);
	}

	public static boolean productHasRentalOptions(String productId) {
		return !rentalOptionsForProductID(productId).isEmpty();
	}

	/**
	 * True for "free", for a bought product, for one held by a bought bundle, subscription or rental, and for an
	 * owned VHX product.
	 */
	public static boolean isIAPPurchased(String productId) {
		if (productId == null) {
			return false;
		}
		if (productId.equalsIgnoreCase("free") || vhxPurchasedProducts.contains(productId)) {
			return true;
		}
		List<String> owners = bundlesHolding(productId, false);
		// The owners are the bundles, then the rentals, then the product itself; any one bought is
		// enough.
		owners.addAll(bundlesHolding(productId, true));
		owners.add(productId);
		for (String owner : owners) {
			LVAInAppPurchase iap = getIAP(owner);
			if (iap != null && iap.getPurchased()) {
				return true;
			}
		}
		return false;
	}

	public static boolean alreadyMadeAPurchase() {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("AlreadyMadeAPurchase", false);
	}

	public static String getEmail() {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("UserEmailAddress", "No Email Address Found");
	}

	/**
	 * Asks the vidapp server which rentals the user's e-mail holds, marks them, then lets the purchase screen go on.
	 */
	public static void updateRentalIAPStatusesFromVidappServer() {
		volleyRequestQueue.add(new JsonObjectRequest(Request.Method.GET, getAppProperty("VidappServerURL") + "rentals?email=" + Uri.encode(getEmail()), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						String rentals = response.optJSONArray("rentals").toString().toLowerCase();
						for (LVAInAppPurchase iap : inAppPurchases) {
							if (iap.getPurchaseType().equals("Rental")) {
								// Matching the quoted ID keeps "abc" from matching "abcd". A
								// rental missing from the list is set unpurchased.
								iap.setPurchased(rentals.contains("\"" + iap.getProductId().toLowerCase() + "\""));
							}
						}
						// The purchase screen goes on both after an answer and after an error.
						purchaseQueryReturned();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("BRIDENO", "Rentals query error - " + error);
						purchaseQueryReturned();
					}
				}));
	}

	private static void purchaseQueryReturned() {
		Fragment purchaseScreen = fragmentShownOverCurrentTab("PurchaseScreen");
		if (purchaseScreen != null) {
			((LVAPurchaseFragment) purchaseScreen).purchaseQueryReturned();
		}
	}

//----------------------------------------------------------------------------------------------------------------------
// VHX

	/**
	 * Loads the VHX catalogue (collections, titles and their items), then which VHX products the logged in customer
	 * owns; "checkVHXPurchasedProducts" does only the latter. Runs on its own thread.
	 */
	public static void getVHXData(final String request) {
		new Thread() {
			public void run() {
				try {
					if (!request.equals("checkVHXPurchasedProducts")) {
						Map<String, LVAVideo[]> items = new HashMap<String, LVAVideo[]>();
						LVAVideo[] collections = vhxVideos("collections", "VHX Collection", items);
						LVAVideo[] titles = vhxVideos("products", "VHX Product", items);
						// The maps are built locally and swapped in, vhxItems first, so a reader
						// seeing collections or titles also finds their items.
						vhxItems = items;
						vhxCollections = collections;
						vhxTitles = titles;
					}
					String customerID = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("VHXCustomerID", "No VHX Customer ID");
					// Without a stored customer ID, owned products are not asked for and nothing
					// is redrawn.
					if (!customerID.equals("No VHX Customer ID")) {
						JSONArray products = vhxList("customers/" + customerID + "/products", "products");
						for (int i = 0; i < products.length(); i++) {
							// The "VHX" prefix matches the product IDs that vhxVideos gives the
							// items.
							vhxPurchasedProducts.add("VHX" + products.getJSONObject(i).getString("id"));
						}
						mainActivity.runOnUiThread(new Runnable() {
							public void run() {
								redrawAll();
							}
						});
					}
				} catch (Exception e) {
					Log.e("BRIDENO", "VHX " + request + " error", e);
				}
			}
		}.start();
	}

	/**
	 * GETs a list from the VHX API: {"_embedded": {name: [...]}}.
	 */
	private static JSONArray vhxList(String path, String name) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(getAppProperty("VHXApiURL") + path).openConnection();
		connection.setRequestProperty("Authorization", getAppProperty("VHXHttpBasicAuthCredentials"));
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			// An empty body throws NoSuchElementException, and getInputStream throws for HTTP
			// errors; both reach the callers' catch blocks.
			return new JSONObject(scanner.next()).getJSONObject("_embedded").getJSONArray(name);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * VHX collections or products as views to go to (filename "VHX Collection" or "VHX Product"), with their
	 * videos in items under "VHXCollection<id>" or "VHXProduct<id>".
	 */
	private static LVAVideo[] vhxVideos(String path, String filename, Map<String, LVAVideo[]> items) throws Exception {
		JSONArray list = vhxList(path, path);
		LVAVideo[] views = new LVAVideo[list.length()];
		for (int i = 0; i < list.length(); i++) {
			JSONObject view = list.getJSONObject(i);
			// The collection or product itself is "free"; its items carry "VHX<product_id>".
			views[i] = vhxVideo(view, filename, "free");
			views[i].setVideoType("goToAnotherView");
			JSONArray videos = vhxList(path + "/" + view.getString("id") + "/items", "items");
			LVAVideo[] viewVideos = new LVAVideo[videos.length()];
			for (int j = 0; j < videos.length(); j++) {
				JSONObject video = videos.getJSONObject(j);
				// The "VHX-<id>.mp4" form lets playVideo detect VHX by its prefix and lets
				// vhxFileURL strip it back to the ID.
				viewVideos[j] = vhxVideo(video, "VHX-" + video.getString("id") + ".mp4", "VHX" + video.getString("product_id"));
				viewVideos[j].setRunningTime(video.getJSONObject("duration").getInt("seconds"));
			}
			// "VHX Collection" with id 12 gives the key "VHXCollection12".
			items.put(filename.replaceAll("\\s+", "") + view.getString("id"), viewVideos);
		}
		return views;
	}

	private static LVAVideo vhxVideo(JSONObject json, String filename, String productId) throws Exception {
		LVAVideo video = new LVAVideo(json.getString("title"), filename, -1);
		video.setID(json.getString("id"));
		video.setProductId(productId);
		video.setDescription(json.getString("description"));
		video.setUnformattedDescription(json.getString("description"));
		video.setThumbnailSmall(json.getJSONObject("thumbnail").getString("small"));
		video.setThumbnailMedium(json.getJSONObject("thumbnail").getString("medium"));
		video.setSubtitle("blank");
		video.setSectionHeader("blank");
		video.setPreviewVideo("No Preview Video");
		video.setVideoEntryTime("0");
		video.setParentProductId("blank");
		return video;
	}

	/**
	 * URL of a VHX video's file ("VHX-<id>.mp4"); null when VHX can't be reached.
	 */
	private static String vhxFileURL(String filename) {
		try {
			// "VHX-123.mp4" -> "123". Only the first file listed is used; an empty list throws and
			// gives null.
			JSONObject file = vhxList("videos/" + filename.replaceAll("^VHX-|\\.mp4$", "") + "/files", "files").getJSONObject(0);
			return file.getJSONObject("_links").getJSONObject("source").getString("href");
		} catch (Exception e) {
			Log.e("BRIDENO", "VHX file error", e);
			return null;
		}
	}

	/**
	 * Asks VHX for the file of a VHX video, then downloads it with the task.
	 */
	public static void downloadVHXVideo(final String vhxFilename, final AsyncTask<String, Integer, String> downloadTask) {
		new Thread() {
			public void run() {
				final String url = vhxFileURL(vhxFilename);
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						// AsyncTask.execute has to be called on the UI thread.
						downloadTask.execute(url);
					}
				});
			}
		}.start();
	}

	/**
	 * The VHX videos whose files are downloaded.
	 */
	public static LVAVideo[] getVHXDownloadedVideos() {
		// Keyed by file name, so a video found in several collections is listed once, in
		// first-seen order.
		Map<String, LVAVideo> downloaded = new LinkedHashMap<String, LVAVideo>();
		if (vhxItems != null) {
			for (LVAVideo[] videos : vhxItems.values()) {
				for (LVAVideo video : videos) {
					if (video.isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {
						downloaded.put(video.getFilename(), video);
					}
				}
			}
		}
		return downloaded.values().toArray(new LVAVideo[downloaded.size()]);
	}

	/**
	 * Records the VHX login with the vidapp server.
	 */
	public static void saveVHXLoginToDB(String email) {
		try {
			JSONObject login = new JSONObject();
			login.put("email", email);
			login.put("app", getAppProperty("SKU"));
			volleyRequestQueue.add(new JsonObjectRequest(Request.Method.POST, getAppProperty("VidappServerURL") + "vhx_logins", login,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.d("BRIDENO", "VHX login saved - " + response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("BRIDENO", "VHX login not saved - " + error);
						}
					}));
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
	}
}
