/*
 * Shows a preview of the videos tied to one in-app product and lets the user buy that product.
 * onCreate reads the tab number, product ID and calling class from the launching intent and loads
 * the tab's properties. It then collects the matching videos from each numbered tab data file and
 * from the extras data file into the videos array, which the grid adapter displays. The download
 * button starts the billing purchase flow, and onActivityResult passes the result to the shared
 * IabHelper, which reports to purchaseFinishedListener. The videos array is saved to
 * SharedPreferences on pause and after a successful purchase.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LVAPuchasePreviewScreen extends FragmentActivity {

	/**
	 * A value of -1 marks the extras tab, and onCreate also uses -1 when the extra is missing or
	 * not a number. The value is appended to callingClass to form the SharedPreferences key used
	 * when saving.
	 */
	int tabNumber;
	public Map<String, String> appProperties;
	public Map<String, String> viewProperties;
	/**
	 * onCreate reuses this as scratch space while it reads each data file, and at the end it holds
	 * only the videos whose product ID matches productID.
	 */
	public LVAVideo[] videos;
	String productID;
	String callingClass;
	Activity activity;
	/**
	 * These flags are static, so every instance of this screen shares them. onResume and onPause
	 * update them together.
	 */
	private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	private static Boolean TAB_REFRESHED;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_preview);
		activity = this;

		int screenDimensions[] = LVAButtonGroup.getScreenSize(this);
		int screenWidth = screenDimensions[0];
		int screenHeight = screenDimensions[1];

		// Get tab number from launcher activity
		Intent intent = getIntent();
		try {
			// getStringExtra returns null when the extra is absent, and parseInt throws
			// NumberFormatException for null just as it does for text like "abc". Both cases fall
			// back to -1, the extras tab.
			tabNumber = Integer.parseInt(intent.getStringExtra("com.brideno.EXTRA_TAB"));
		} catch (NumberFormatException e) {
			tabNumber = -1;
			e.printStackTrace();
		}

		// Get product ID from launcher activity
		productID = intent.getStringExtra("com.brideno.EXTRA_PRODUCT_ID");
		// Get callingClass from launcher activity
		callingClass = intent.getStringExtra("com.brideno.EXTRA_CALLING_CLASS");

		// Get properties from properties file; tab number -1 means the extras tab
		appProperties = LVATabUtilities.readPropertiesFile("properties_app");
		if(tabNumber != -1){
			Log.d("BRIDENO", "tabNumber - " + tabNumber);
			viewProperties = LVATabUtilities.readPropertiesFile("properties_tab" + tabNumber + "_submenu0");
		}else{
			Log.d("BRIDENO", "tabNumber - extrasTab");
			viewProperties = LVATabUtilities.readPropertiesFile("properties_tab_extras");			
		}

		// Add videos that match the product id to an array
		// Create list to hold videos
		List<LVAVideo> videosList = new ArrayList<LVAVideo>();
		Log.d("BRIDENO", "Cycling through all video tab data files to find videos match product ID - " + productID);
		// Go through every tab data file that exists as a raw resource
		int tabCounter = 0;
		// getIdentifier returns 0 when no raw resource has that name, so the loop stops at the
		// first gap. For example, if tab0data and tab1data exist but tab2data does not, only two
		// files are read and a tab3data would never be reached.
		while (getResources().getIdentifier("tab" + tabCounter + "data", "raw", getPackageName()) != 0) {
			Log.d("BRIDENO", "Reading video variables from file tab" + tabCounter + "data");
			videos = LVATabUtilities.readVideoVariables("tab" + tabCounter + "data");
			Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");
			// Sizes for a numbered tab are read under the key callingClass plus the loop index,
			// for example "X0", "X1".
			videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, callingClass + tabCounter);
			Log.d("BRIDENO", "Picking out videos that match product ID - " + productID);
			for (int i = 0; i < videos.length; i++) {
				// This is an exact, case-sensitive match. The purchase check further down compares
				// SKUs ignoring case.
				if (videos[i].getProductId().equals(productID)) {
					Log.d("BRIDENO", "Adding " + videos[i].getDisplayName());
					videosList.add(videos[i]);
				}
			}
			tabCounter++;
		}
		
		Log.d("BRIDENO", "Checking extras tab to find videos match product ID - " + productID);
		Log.d("BRIDENO", "Reading video variables from file tab_data_extras");
		videos = LVATabUtilities.readVideoVariables("tab_data_extras");
		Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");
		// Extras videos are read under callingClass alone, with no tab suffix.
		videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos,
				callingClass);
		Log.d("BRIDENO", "Picking out videos that match product ID - " + productID);
		for (int i = 0; i < videos.length; i++) {
			if (videos[i].getProductId().equals(productID)) {
				Log.d("BRIDENO", "Adding " + videos[i].getDisplayName());
				videosList.add(videos[i]);
			}
		}

		// Add entries in videosList to videos array
		Log.d("BRIDENO", "Converting video list into an array with " + videosList.size() + " videos");
		// From here on, videos holds the combined matches in order: numbered tabs first, then
		// extras.
		videos = videosList.toArray(new LVAVideo[videosList.size()]);

		setUpActionBar();

		// Set up background of outer linear layout borderAndMainContainer
		Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up outer background");
		LinearLayout borderAndMainContainer = (LinearLayout) findViewById(R.id.mainContainer);
		// Both gradient stops use the same colour, so the result is a solid fill with a 2-pixel
		// white border. Color.parseColor throws if the property is not a valid colour string,
		// which ends onCreate.
		GradientDrawable outerBackground2 = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
						Color.parseColor(viewProperties.get("BackgroundColourHEX2")),
						Color.parseColor(viewProperties.get("BackgroundColourHEX2")) });
		outerBackground2.setStroke(2, Color.parseColor("#FFFFFF"));
		borderAndMainContainer.setBackgroundDrawable(outerBackground2);

		// Set up background of id=thumbnailsAndMainLabelContainer
		Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up thumbnail and main label background");
		GradientDrawable thumbnailandMainLabelBackground = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
						Color.parseColor(viewProperties.get("BackgroundColourHEX")),
						Color.parseColor(viewProperties.get("BackgroundColourHEX")) });
		thumbnailandMainLabelBackground.setStroke(2, Color.parseColor("#FFFFFF"));
		LinearLayout thumbnailandMainLabelContainer = (LinearLayout) findViewById(R.id.thumbnailsAndMainLabelContainer);
		thumbnailandMainLabelContainer
				.setBackgroundDrawable(thumbnailandMainLabelBackground);		
		
		// Set up GridView in LVAPurchasePreviewActivity
		Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up thumbnails");
		GridView gridview = (GridView) findViewById(R.id.imagesGridView);
		// This is set on the shared properties map before the map is handed to the adapter below.
		viewProperties.put("ImageViewScaleFactor", "1");
		// The column count is the screen width divided by the cell width in pixels. For example, a
		// width of 1080 with CellWidthiPhone 100 at density 2.0 gives 200.5 pixels per cell, and
		// 1080 / 200.5 truncates to 5. The two min calls below then cut this to at most 3.
		int numberOfColumns = (int) (screenWidth / ((Integer.parseInt(viewProperties
				.get("CellWidthiPhone")) * LVATabUtilities
				.getScreenDensity()) + 0.5f));
		// Capping by the number of videos avoids empty columns. With no matching videos the count
		// becomes 0, so the grid width set below is 0 too.
		numberOfColumns = Math.min(numberOfColumns, videos.length);
		numberOfColumns = Math.min(numberOfColumns, 3);
		gridview.setNumColumns(numberOfColumns);
		gridview.setAdapter(new LVAGridViewArrayAdapter(this, videos, screenWidth * 2, screenHeight, viewProperties));
		
		// Set the width of the GridView to hold only number of columns
		Double scalingFactorToAccountForSpacing = 1.2d;
		Float cellWidthConvertedToPixels = ((Integer.parseInt(viewProperties
				.get("CellWidthiPhone")) * LVATabUtilities
				.getScreenDensity()) + 0.5f);
		// Continuing the example, 1.2 × 3 columns × 200.5 = 721.8, which truncates to a width of
		// 721 pixels.
		gridview.getLayoutParams().width = (int) (scalingFactorToAccountForSpacing * numberOfColumns * cellWidthConvertedToPixels);
		
		// Set up main label in LVAPurchasePreviewActivity
		Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up main label");
		TextView mainLabel = (TextView) findViewById(R.id.mainLabel);
		mainLabel.setText(LVATabUtilities.getProductTitle(productID));

		// Set up description in LVAPurchasePreviewActivity
		Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up description");
		TextView description = (TextView) findViewById(R.id.description);
		description.setText(LVATabUtilities.getProductDescription(productID));
		GradientDrawable descriptionBackground = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
						Color.parseColor(viewProperties.get("BackgroundColourHEX")),
						Color.parseColor(viewProperties.get("BackgroundColourHEX")) });
		descriptionBackground.setStroke(2, Color.parseColor("#FFFFFF"));
		description.setBackgroundDrawable(descriptionBackground);

		// Set up purchase button in LVAPurchasePreviewActivity
		Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up 'Download Videos' button");
		Button download = (Button) findViewById(R.id.downloadVideosButton);
		download.setBackgroundColor(Color.parseColor(viewProperties.get("ButtonHEX")));
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// flagEndAsync resets the helper's in-progress state so that a new purchase flow
				// can start even if an earlier one never finished.
				if (LVATabUtilities.iabHelper != null)
					LVATabUtilities.iabHelper.flagEndAsync();

				// The SKU is the product ID in lower case, and the developer payload is empty. The
				// request code 10001 comes back in onActivityResult.
				LVATabUtilities.iabHelper.launchPurchaseFlow(
						LVAPuchasePreviewScreen.this,
						productID.toLowerCase(), 10001,
						purchaseFinishedListener, "");

			}
		});
	}

	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Any exception in here, including one from a null purchase or productID, is printed
			// and swallowed, and no dialog appears.
			try {
				Log.d("BRIDENO", "purchaseFinishedListener");
				Log.d("BRIDENO", "purchase.getSku() - " + purchase.getSku());
				Log.d("BRIDENO", "productID.toLowerCase() - " + productID.toLowerCase());

				if (result.isFailure()) {
					// Handle error
					Log.d("BRIDENO", "Failure response " + result.getResponse() + " with message - " + result.getMessage());
					return;
				}
				// SKUs are compared case-insensitively
				else if (!purchase.getSku().equalsIgnoreCase(
						productID.toLowerCase())) {
					// A purchase that reports success but carries a different SKU still shows the
					// failure dialog, and nothing is saved.
					final AlertDialog.Builder purchaseNotSuccessfulBuilder = new AlertDialog.Builder(
							activity, 5);
					purchaseNotSuccessfulBuilder.setTitle(
							"Purchase not successful").setMessage(
							"Sorry, please try again later");
					purchaseNotSuccessfulBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					purchaseNotSuccessfulBuilder.show();
					return;
				}

				Log.d("BRIDENO",
						"LVAGridChaptersTab Purchase Result");
				Log.d("BRIDENO", "Response - "
						+ result.getResponse());
				Log.d("BRIDENO",
						"Message - " + result.getMessage());
				// Failure already returned above, so this branch covers the matching, successful
				// purchase.
				if (result.isSuccess()) {
					final AlertDialog.Builder billingPurchaseSuccessfulBuilder = new AlertDialog.Builder(
							activity, 5);
					billingPurchaseSuccessfulBuilder.setTitle(
							"Purchase successful!").setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									for (int i = 0; i < videos.length; i++) {
									}

									// The videos are saved and the screen closes only after the
									// user taps OK. Dismissing the dialog any other way leaves the
									// screen open.
									LVATabUtilities.writeVideosArrayToSharedPreferences(videos, callingClass + tabNumber);
									finish();
								}
							});
					billingPurchaseSuccessfulBuilder.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		Log.d("BRIDENO", "LVAPurchasePreviewScreen onResume");

		try {
			// Once onPause has set TAB_REFRESHED to false, the cycles alternate. The first resume
			// sets both flags true, and its pause keeps TAB_REFRESHED because a refresh is in
			// progress. The next resume clears the in-progress flag, and the pause after that
			// resets TAB_REFRESHED to false.
			if (TAB_REFRESHED == true || TAB_IN_MIDDLE_OF_REFRESH == true) {
				TAB_IN_MIDDLE_OF_REFRESH = false;
			} else {
				TAB_REFRESHED = true;
				TAB_IN_MIDDLE_OF_REFRESH = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Every pause saves the matched videos under callingClass plus tabNumber, for example "X2"
		// for tab 2 or "X-1" for extras, before the refresh flag is checked.
		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, callingClass + tabNumber);
		
		if (!TAB_IN_MIDDLE_OF_REFRESH)
			TAB_REFRESHED = false;

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("BRIDENO", "onStop");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("BRIDENO", "Config Changed!");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Pass on the activity result to the billing helper first
		try {
			// The billing helper sees the result first, and super runs only when
			// handleActivityResult returns true. An exception from the helper, such as when it is
			// null, is printed and the result is dropped.
			if (LVATabUtilities.iabHelper.handleActivityResult(requestCode,
					resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setUpActionBar() {
		SpannableString s = new SpannableString(
				getString(R.string.app_name).toUpperCase());
		// The serif face covers the whole upper-cased app name. The three 0.8 size spans below
		// expect the name to be at least 16 characters long, because setSpan throws when a range
		// runs past the end of the text.
		s.setSpan(new TypefaceSpan("serif"), 0, s.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new RelativeSizeSpan(0.8f), 1, 5,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new RelativeSizeSpan(0.8f), 7, 11,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new RelativeSizeSpan(0.8f), 13, 16,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(LVATabUtilities
						.getAppProperty("NavBarColourHEX"))));
		getActionBar().setTitle(s);

		// Hide icon on LHS of action bar
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
		// android.R.id.home is the action bar's icon view. Setting it to GONE and giving it a 0 ×
		// 0 size removes it from the layout.
		View actionBarIcon = findViewById(android.R.id.home);
		actionBarIcon.setVisibility(View.GONE);
		actionBarIcon.setLayoutParams(params);
	}

	/** Reads the developer payload of a purchase; every purchase is accepted. */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		return true;
	}
}
