/*
 * Builds and runs the preview page for one video: thumbnail with play button, title, running time,
 * an About/Chapters toggle, and a round button whose action depends on purchase and download
 * state. onCreateView picks the starting pane. setUpFullScreenPreview then builds every view and
 * ends by calling updateAboutAndChaptersButton to apply that pane. State is kept in static fields
 * shared by every instance: videoToDisplay must be set before the view is created,
 * chapterVideosArray is filled during setup and later read by the click handlers, streaming and
 * downloads, and two static flags make onPause and onResume force a single detach/attach redraw.
 * Purchases, playback and downloads are handed to LVATabUtilities and DownloadTask.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Every static field below is shared by all instances, so a second preview overwrites the video,
 * chapter list and download list used by the first.
 */
public class LVAFullScreenPreview3 extends LVAFragment {

	// Set to true if videos in tab have been refreshed.
	public static Boolean TAB_REFRESHED = true;
	/**
	 * Stays true from the onResume that starts a detach/attach until the onResume that the
	 * re-attach causes. While it is true, onPause does not clear TAB_REFRESHED, so the redraw
	 * happens once and does not loop.
	 */
	public static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;

	/**
	 * When true, setup skips the description, chapter list and purchase buttons and instead puts a
	 * "Locked" label with a purchase symbol in the details pane.
	 */
	public static Boolean vhxVideo = false; // Set to true if video is from VHX.

	// Video here will either be the current video or the full video for
	// chapter/course.
	public static LVAVideo videoToDisplay;

	// Array of videos for chapter video list.
	static LVAVideo[] chapterVideosArray = null;
	/**
	 * downloadVideo appends each task it creates and scans this list for one that is still
	 * running. Nothing in this class removes entries.
	 */
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

	// Current tab, subtab, and subsubtab.
	public int tabNumber = -1;
	public int subTabNumber = -1;
	public int subSubTabNumber = -1;
	public int videoPosition = -1;

	/**
	 * titleBackgroundHEX is the accent colour for the active toggle, the price and the
	 * round-button fill. titleFontHEX is the icon colour. The description pair is only passed on
	 * to the VHX login.
	 */
	public int titleFontHEX;
	public int titleBackgroundHEX;
	public int descriptionFontHEX;
	public int descriptionBackgroundHEX;
	public int runningTimeFontHEX;
	public int runningTimeBackgroundHEX;

	static int thumbnailLayoutWidth;
	static int thumbnailLayoutHeight;

	// Variable to indicate whether about page or chapters page is
	// being viewed.
	String chaptersOrDescriptionBeingDisplayed = "About";

	// Indicates whether or not all chapters are inside one full mp4 file.
	Boolean singleFullVideo = false;

	/**
	 * The starting pane is chosen again on every view creation, so each detach/attach resets the
	 * toggle to Chapters for purchased products and About for the rest.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAFullScreenPreview3 onCreateView");
		if (LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())) {
			chaptersOrDescriptionBeingDisplayed = "Chapters";
		} else {
			chaptersOrDescriptionBeingDisplayed = "About";
		}
		// Get view for full screen preview.
		ViewGroup rootView = setUpFullScreenPreview(inflater, container);

		return rootView;
	}

	/**
	 * After a real pause, TAB_REFRESHED is false, so the next onResume rebuilds the view. The
	 * pause caused by our own detach is skipped because the middle-of-refresh flag is set.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (!(TAB_IN_MIDDLE_OF_REFRESH)) {
			TAB_REFRESHED = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Rotate screen back to auto mode.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	@Override
	public void onResume() {
		Log.e("BRIDENO", "LVAFullScreenPreview onResume");
		super.onResume();
		try {
			// First resume after a pause: both flags are set to true and the fragment is detached
			// and attached, which runs onCreateView again. The resume that follows lands in the
			// else branch and only clears the middle-of-refresh flag.
			if ((!TAB_REFRESHED) && (!TAB_IN_MIDDLE_OF_REFRESH)) {
				Log.d("BRIDENO", "Redrawing view");
				Log.d("BRIDENO", "TAB_REFRESHED = TRUE");
				Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = TRUE");
				TAB_REFRESHED = true;
				TAB_IN_MIDDLE_OF_REFRESH = true;
				getFragmentManager().beginTransaction().detach(this)
						.attach(this).commit();
			} else {
				Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = FALSE");
				TAB_IN_MIDDLE_OF_REFRESH = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Keep screen in portrait, rotating based on sensor.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	/**
	 * Rebuilds the whole view on a configuration change so that sizes and layout rules are
	 * computed again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("BRIDENO", "Full Screen Preview 2 Config Changed!");
		try {
			getFragmentManager().beginTransaction().detach(this).attach(this)
					.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Set up preview with title, thumbnail, play button, chapter list, etc.
	public ViewGroup setUpFullScreenPreview(final LayoutInflater inflater,
			final ViewGroup container) {

		// Get screen size.
		int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
		// Only the larger side drives button sizing, so sizes do not change when the device
		// rotates. Example: on a 1080×1920 screen, buttonOffSet is 1920×0.04 = 76 and the diameter
		// is min(114, 40 dp); at density 3 that cap is 120, so the diameter is 114.
		int maxScreenHeightWidth = Math.max(screenHeight, screenWidth);
		int minScreenHeightWidth = Math.min(screenHeight, screenWidth);

		final ViewGroup fullScreenPreview = (ViewGroup) inflater.inflate(
				R.layout.fragment_full_screen_preview3, container, false);
		Log.d("BRIDENO",
				"Setting thumbnail ID to "
						+ videoToDisplay.getThumbnail(LVATabUtilities.context));
		// Set thumbnail.
		ImageView thumbnail = ((ImageView) fullScreenPreview
				.findViewById(R.id.thumbnail));

		// Set image.
		String imageURI;
		if (videoToDisplay.thumbnailIsLocal()) {
			imageURI = "drawable://"
					+ videoToDisplay.getThumbnail(LVATabUtilities.mainActivity);
		} else {
			imageURI = videoToDisplay.getThumbnailMedium();
		}
		// Load the thumbnail.
		ImageLoader.getInstance().displayImage(imageURI, thumbnail);

		// Set title.
		TextView videoTitle = ((TextView) fullScreenPreview
				.findViewById(R.id.fullScreenPreviewVideoTitle));
		videoTitle.setText(videoToDisplay.getDisplayName());
		videoTitle.setTextColor(Color.rgb(85, 85, 85));

		videoTitle.setTypeface(LVATabUtilities.latoRegular);

		// Set running time.
		TextView runningTime = ((TextView) fullScreenPreview
				.findViewById(R.id.fullScreenPreviewRunningTime));
		// Minutes are the running time divided by 60, plus one. With integer seconds, 125 gives 2
		// + 1 = 3.
		runningTime.setText("Running Time: "
				+ ((videoToDisplay.getRunningTime() / 60) + 1) + " minutes");
		runningTime.setTextColor(Color.rgb(153, 153, 153));
		runningTime.setTypeface(LVATabUtilities.latoRegular);
		// Bundle and buy-all entries hide the running time by making the text transparent. Unlike
		// GONE, this keeps its space in the layout.
		if ((videoToDisplay.getVideoType().equals("buyBundle"))
				|| (videoToDisplay.getVideoType().equals("BuyAll"))) {
			runningTime.setTextColor(Color.TRANSPARENT);
		}

		// Set font and set click listener for about button.
		TextView aboutButton = (TextView) fullScreenPreview
				.findViewById(R.id.aboutButton);
		// These colours are only a starting point. updateAboutAndChaptersButton recolours or hides
		// both buttons at the end of setup.
		aboutButton.setBackgroundColor(Color.TRANSPARENT);
		aboutButton.setTextColor(titleBackgroundHEX);
		aboutButton.setTypeface(LVATabUtilities.latoRegular);
		aboutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggling only updates the field and reruns the visibility logic. The views are
				// not rebuilt.
				chaptersOrDescriptionBeingDisplayed = "About";
				updateAboutAndChaptersButton(fullScreenPreview);
			}
		});

		// Set font and set click listener for chapters button.
		TextView chaptersButton = (TextView) fullScreenPreview
				.findViewById(R.id.chaptersButton);
		chaptersButton.setBackgroundColor(Color.TRANSPARENT);
		chaptersButton.setTextColor(titleBackgroundHEX);
		chaptersButton.setTypeface(LVATabUtilities.latoRegular);
		chaptersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chaptersOrDescriptionBeingDisplayed = "Chapters";
				updateAboutAndChaptersButton(fullScreenPreview);
			}
		});

		// Relative layout for description and chapter list.
		RelativeLayout detailsPaneRL = (RelativeLayout) fullScreenPreview
				.findViewById(R.id.detailsPaneRL);

		// Offset for buttons.
		int buttonOffSet = (int) (maxScreenHeightWidth * 0.04);
		// Set button diameter. (Max of 40 dips.)
		int roundButtonDiameter = Math.min((int) (buttonOffSet * 1.5),
				(int) (40 * LVATabUtilities.getScreenDensity()));

		int offset = (int) ((buttonOffSet * 0.5)) + LVATabUtilities.getTabBarHeight();

		if (!vhxVideo) {

			// Set web view.
			final WebView detailsWebView = ((WebView) fullScreenPreview
					.findViewById(R.id.detailsPane));
			((RelativeLayout.LayoutParams) detailsWebView.getLayoutParams())
					.setMargins(0, 0, 0, LVATabUtilities.getTabBarHeight());

			detailsWebView.setPadding(0, 0, 0, 0);

			// Client for opening links.
			LVADetailsViewWebClient webViewClient = new LVADetailsViewWebClient();
			webViewClient.setActivity(LVATabUtilities.mainActivity);
			detailsWebView.setWebViewClient(webViewClient);

			String unformattedDescription;
			// "blank" marks a missing value. An empty unformatted description falls back to the
			// subtitle, and if that is also "blank", a centred "No description." placeholder is
			// shown.
			if (!videoToDisplay.getUnformattedDescription().equals("blank")) {
				unformattedDescription = videoToDisplay
						.getUnformattedDescription();
			} else {
				unformattedDescription = videoToDisplay.getSubtitle();
			}

			String description;
			if (!unformattedDescription.equals("blank")) {
				// The text is wrapped in a styled div that loads the Lato font from the app's raw
				// resources, so the web view matches the native text views.
				description = "<style>@font-face {\n"
						+ "            font-family: \"LatoRegular\";\n"
						+ "            src: url('file:///android_res/raw/latoregular.ttf');\n"
						+ "        }\n        </style>"
						+ "<div style='font-family: \"LatoRegular\"; background: transparent; background-color: transparent; color: #555555; margin: 0px; padding: 7px; font-size: 12px;  '"
						+ " >" + unformattedDescription + "</div>";
			} else {
				description = "<style>@font-face {\n"
						+ "            font-family: \"LatoRegular\";\n"
						+ "            src: url('file:///android_res/raw/latoregular.ttf');\n"
						+ "        }\n        </style>"
						+ "<div style='font-family: \"LatoRegular\"; background: transparent; background-color: transparent; color: #555555; margin: 0px; padding: 7px; padding-top: 30px; font-size: 12px; text-align: center;  '"
						+ " >" + "No description." + "</div>";
			}
			Log.d("BRIDENO", "Showing description - " + description);

			Spannable spannableDetailsText = new SpannableString(description);

			// Convert URL strings to clickable links.
			Linkify.addLinks(spannableDetailsText, Linkify.WEB_URLS);
			detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/",
					spannableDetailsText.toString(), "text/html", "UTF-8", null);
			detailsWebView.setBackgroundColor(Color.parseColor("#F5F5F5"));
			detailsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			// Turn off caching.
			detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			detailsWebView.getSettings().setRenderPriority(
					WebSettings.RenderPriority.HIGH);
			detailsWebView.setVerticalScrollBarEnabled(false);

			// Chapter list.
			if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
				// Get the chapter videos for this position.
				if (subTabNumber == -1) {
					// The chapter videos for this entry are looked up by position. Which arguments
					// are used depends on whether a sub tab is set (see subTabNumber).
					chapterVideosArray = LVATabUtilities.getTabData(tabNumber,
							videoPosition, -1);
				} else {
					chapterVideosArray = LVATabUtilities.getTabData(tabNumber,
							subTabNumber, videoPosition);
				}

				// Check if all chapters are inside one full mp4 file.
				singleFullVideo = LVATabUtilities
						.singleFullVideo(chapterVideosArray);

				// Set adapter and listener for chapter list.
				final ListView chapterList = (ListView) fullScreenPreview
						.findViewById(R.id.chapterList);
				// The adapter gets the full screen size and the accent colour. The final false is
				// passed as given.
				LVAChaptersListArrayAdapter chaptersListARA = new LVAChaptersListArrayAdapter(
						LVATabUtilities.mainActivity, chapterVideosArray, screenWidth,
						screenHeight, titleBackgroundHEX, false);
				chapterList.setAdapter(chaptersListARA);
				// Bottom padding equal to the tab-bar height plus 20 pixels, matching the bottom
				// margin given to the web view for the tab bar.
				chapterList.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight() + 20);

				// Add a divider between items.
				chapterList.setDivider(getResources().getDrawable(
						R.drawable.list_divide));
				chapterList.setDividerHeight(2);

				// Click listener for chapter list.
				chapterList
						.setOnItemClickListener(new ListView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Purchased products play the tapped chapter; anything else opens
								// the purchase flow. The download status is only logged. For a
								// single full video it is read from element 0, since all chapters
								// share that one file.
								if (LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())) {
									int videoStatus;
									if (singleFullVideo) {
										videoStatus = chapterVideosArray[0]
												.isDownloaded();
									} else {
										videoStatus = chapterVideosArray[position]
												.isDownloaded();
									}
									Log.d("BRIDENO", "videoStatus - " + videoStatus);

									LVATabUtilities
											.playVideo(chapterVideosArray[position]);
								} else {
									purchaseButtonClicked();
								}
							}
						});
			}

			RelativeLayout titleRunningTimeAndButtonsRL = (RelativeLayout) fullScreenPreview
					.findViewById(R.id.titleRunningTimeAndButtonsRL);

			// roundButton stays null when a purchased chapter set is offline and not downloaded;
			// in that case only a dialog is shown. The null check before adding it covers that
			// path.
			ImageButton roundButton = null;

			final TextView price = (TextView) fullScreenPreview
					.findViewById(R.id.fullScreenPreviewPrice);

			// If video has been purchased.
			if (LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())) {
				price.setVisibility(View.GONE);

				// If video is a chapter video.
				if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
					Log.e("BRIDENO", "isDownloaded - "
							+ chapterVideosArray[0].isDownloaded());
					Log.e("BRIDENO", "VIDEO_DOWNLOADED - 2");
					// For a chapter set, download state, deletion and download all go through
					// element 0 of chapterVideosArray.
					if (chapterVideosArray[0].isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {
						// The fill keeps the accent's RGB and forces alpha to 0xBB. & binds
						// tighter than |, so 0xFF1E88E5 becomes 0xBB1E88E5, about 73% opaque.
						roundButton = LVATabUtilities.createRoundButton(
								"close",
								roundButtonDiameter * 1,
								titleBackgroundHEX & 0x00ffffff | 0xBB000000,
								titleFontHEX);

						roundButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Log.e("BRIDENO",
												"Delete video!");
										// The confirm action is wired to the negative button and
										// Cancel to the positive one. After deleting, the tab's
										// fragment is detached and attached so the preview is
										// built again from the new download state.
										new AlertDialog.Builder(LVATabUtilities.mainActivity,
												AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
												.setTitle(
														"Are you sure you would like to delete this video?")
												.setNegativeButton(
														"Yes",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																chapterVideosArray[0]
																		.deleteVideo(LVATabUtilities.context);
																Log.e("BrideNo",
																		"Deleting video - "
																				+ chapterVideosArray[0]
																						.getFilename());
																LVATabUtilities.detachAndAttachFragment(
																		tabNumber);
															}
														})
												.setPositiveButton(
														"Cancel",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														}).show();
									}
								});
					} else if (LVATabUtilities.isConnected()) {
						roundButton = LVATabUtilities.createRoundButton(
								"download", roundButtonDiameter * 1,
								titleBackgroundHEX & 0x00ffffff | 0xBB000000,
								titleFontHEX);

						roundButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Log.e("BRIDENO",
												"Download video!");
										downloadVideo();
									}
								});
					} else {
						new AlertDialog.Builder(LVATabUtilities.mainActivity,
								AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
								.setTitle(
										"Please check your internet connection.")
								.setMessage(
										"An internet connection is required to purchase videos.")
								.setNegativeButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// do nothing
											}
										}).show();
					}
				} else {
					Log.e("BRIDENO", "isDownloaded - "
							+ videoToDisplay.isDownloaded());
					Log.e("BRIDENO", "VIDEO_DOWNLOADED - 2");
					// The single-video path offers the download button without checking the
					// connection first.
					if (videoToDisplay.isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {
						roundButton = LVATabUtilities.createRoundButton(
								"close",
								roundButtonDiameter * 1,
								titleBackgroundHEX & 0x00ffffff | 0xBB000000,
								titleFontHEX);

						roundButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Log.e("BRIDENO",
												"Delete video!");
										new AlertDialog.Builder(LVATabUtilities.mainActivity,
												AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
												.setTitle(
														"Are you sure you would like to delete this video?")
												.setNegativeButton(
														"Yes",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																videoToDisplay
																		.deleteVideo(LVATabUtilities.context);
																Log.e("BrideNo",
																		"Deleting video - "
																				+ videoToDisplay
																						.getFilename());
																LVATabUtilities.detachAndAttachFragment(
																		tabNumber);
															}
														})
												.setPositiveButton(
														"Cancel",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														}).show();
									}
								});
					} else {
						roundButton = LVATabUtilities.createRoundButton(
								"download", roundButtonDiameter * 1,
								titleBackgroundHEX & 0x00ffffff | 0xBB000000,
								titleFontHEX);

						roundButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Log.e("BRIDENO",
												"Download video!");
										downloadVideo();
									}
								});
					}
				}

				// Add round button to RelativeLayout.
				if (roundButton != null) {
					// The tag lets the end of setup find and hide this button with
					// findViewWithTag. It is re-anchored to the vertical centre, 20 dp from the
					// right edge.
					roundButton.setTag("RoundButton");
					((RelativeLayout.LayoutParams) roundButton.getLayoutParams())
							.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					((RelativeLayout.LayoutParams) roundButton.getLayoutParams())
							.addRule(RelativeLayout.CENTER_VERTICAL);
					((RelativeLayout.LayoutParams) roundButton.getLayoutParams())
							.setMargins(0, 0, (int) (20 * LVATabUtilities.getScreenDensity()), 0);
					titleRunningTimeAndButtonsRL.addView(roundButton);
				}
			}

			else {
				// Check if product is loaded.
				if (LVATabUtilities.getIAP(videoToDisplay.getProductId()) == null) {
					price.setText("");
					price.setPadding(0, 0, 0, 0);
				} else {
					price.setText(LVATabUtilities.getIAP(
							videoToDisplay.getProductId()).getPrice());
					price.setTextColor(titleBackgroundHEX);
				}

				// Listener to purchase this video.
				View.OnClickListener purchaseVideoCL = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						purchaseButtonClicked();
					}
				};
				price.setOnClickListener(purchaseVideoCL);
				// The lock button sits left of the price, and both run the same purchase listener.
				roundButton = LVATabUtilities
						.createRoundButton("lock", roundButtonDiameter * 1,
								titleBackgroundHEX & 0x00ffffff | 0xBB000000, titleFontHEX);

				// Add lock button to RelativeLayout.
				roundButton.setTag("RoundButton");
				((RelativeLayout.LayoutParams) roundButton.getLayoutParams())
						.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				((RelativeLayout.LayoutParams) roundButton.getLayoutParams())
						.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				((RelativeLayout.LayoutParams) roundButton.getLayoutParams())
						.addRule(RelativeLayout.CENTER_VERTICAL);
				((RelativeLayout.LayoutParams) roundButton.getLayoutParams())
						.addRule(RelativeLayout.LEFT_OF, R.id.fullScreenPreviewPrice);
				titleRunningTimeAndButtonsRL.addView(roundButton);

				roundButton.setOnClickListener(purchaseVideoCL);
			}
		}

		else {
			// Create a lock image over the details pane.
			final TextView lockedText = new TextView(LVATabUtilities.context);
			// The label reuses the fragment's own id so the lock symbol's ABOVE rule has a view id
			// to point to.
			lockedText.setId(getId());
			lockedText.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			((RelativeLayout.LayoutParams) lockedText.getLayoutParams())
					.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Set text.
			lockedText.setText("Locked");

			// Make a lock button.
			ImageButton lockSymbol = LVATabUtilities.createRoundButton(
					"purchase", (int) (roundButtonDiameter / 1.5),
					Color.parseColor("#BBBBBB"),
					Color.WHITE);

			// Add purchase button to Relative Layout.
			RelativeLayout.LayoutParams lockSymbolParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The symbol is centred horizontally and placed above the label. Its diameter is two
			// thirds of the normal round button.
			lockSymbol.setLayoutParams(lockSymbolParams);
			((RelativeLayout.LayoutParams) lockSymbol.getLayoutParams())
					.addRule(RelativeLayout.CENTER_HORIZONTAL,
							lockedText.getId());
			((RelativeLayout.LayoutParams) lockSymbol.getLayoutParams())
					.addRule(RelativeLayout.ABOVE, lockedText.getId());

			// The label is added first so it is in the layout when the symbol's rule refers to its
			// id.
			detailsPaneRL.addView(lockedText);
			detailsPaneRL.addView(lockSymbol);
		}

		// The play button is 1.5 times the round-button diameter; with the 114-pixel example
		// above, that is 171.
		Log.d("VIDAPP", "LVAFullScreenPreview3 - Preview video is available.");
		// Create a playbutton.
		ImageButton playButton = LVATabUtilities.createRoundButton("play",
				(int) (roundButtonDiameter * 1.5),
				titleBackgroundHEX & 0x00ffffff | 0xBB000000, titleFontHEX);

		// The play button and the whole thumbnail area share one listener. It plays the purchased
		// video, otherwise plays the preview, otherwise opens the purchase flow.
		View.OnClickListener thumbnailOCL;

		// Video is purchased.
		if (LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())) {
			// A purchased chapter set plays its first chapter, which is also the one that holds
			// the download state.
			thumbnailOCL = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d("BRIDENO", "playButton Clicked!");
					if (videoToDisplay.getFilename().equals(
							"Video With Chapter List")) {
						LVATabUtilities.playVideo(chapterVideosArray[0]);
					} else {
						LVATabUtilities.playVideo(videoToDisplay);
					}
				}
			};

		}

		// If there is a preview video to play.
		else if (!videoToDisplay.getPreviewVideo().equals("No Preview Video")) {
			// The preview is played from its URL with a start time of "0".
			thumbnailOCL = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d("BRIDENO", "playButton Clicked!");
					LVATabUtilities.playVideo(videoToDisplay.getPreviewVideo(),
							"0");
				}
			};
		} else {
			// No preview video to play.
			thumbnailOCL = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					purchaseButtonClicked();
				}
			};
		}
		// Set behavior when playbutton is clicked.
		playButton.setOnClickListener(thumbnailOCL);

		// Add play button to RelativeLayout.
		((RelativeLayout.LayoutParams) playButton.getLayoutParams())
				.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		((RelativeLayout.LayoutParams) playButton.getLayoutParams())
				.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout.LayoutParams) playButton.getLayoutParams())
				.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Get thumbnail layout from full screen preview.
		RelativeLayout thumbnailLayout = (RelativeLayout) fullScreenPreview
				.findViewById(R.id.thumbnailLayout);

		// Add buttons to RelativeLayout after we created the background.
		thumbnailLayout.addView(playButton);

		// Set behavior when thumbnail is clicked.
		thumbnailLayout.setOnClickListener(thumbnailOCL);

		// Applies the pane chosen in onCreateView now that both toggle buttons and both panes
		// exist.
		updateAboutAndChaptersButton(fullScreenPreview);

		// If current video only leads to another view and is not a chapter list.
		if ((videoToDisplay.getVideoType().equals("goToAnotherView"))
				&& (!videoToDisplay.getFilename()
						.equals("Video With Chapter List"))) {
			// Entries that only open another view hide the running time and all buttons.
			// findViewWithTag returns null when no round button was added (VHX or offline), and
			// the resulting exception is caught so setup still returns the view.
			runningTime.setVisibility(View.INVISIBLE);
			playButton.setVisibility(View.INVISIBLE);
			try {
				fullScreenPreview.findViewWithTag("RoundButton").setVisibility(
						View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return fullScreenPreview;
	}

	/**
	 * For chapter sets, the active toggle gets the accent colour and the inactive one grey 153,
	 * and exactly one of the web view and the chapter list is visible. For any other video, both
	 * toggles are hidden and only the description pane stays.
	 */
	public void updateAboutAndChaptersButton(ViewGroup fullScreenPreview) {
		// Get chapters and about button.
		TextView chaptersButton = (TextView) fullScreenPreview
				.findViewById(R.id.chaptersButton);
		TextView aboutButton = (TextView) fullScreenPreview
				.findViewById(R.id.aboutButton);

		// Get web view which shows description.
		WebView detailsWebView = ((WebView) fullScreenPreview
				.findViewById(R.id.detailsPane));

		// Get chapter list.
		ListView chapterList = (ListView) fullScreenPreview
				.findViewById(R.id.chapterList);

		// If video has chapters.
		if (videoToDisplay.getFilename().equals("Video With Chapter List")) {

			if (chaptersOrDescriptionBeingDisplayed.equals("About")) {
				chaptersButton.setTextColor(Color.rgb(153, 153, 153));
				aboutButton.setTextColor(titleBackgroundHEX);
				detailsWebView.setVisibility(View.VISIBLE);
				chapterList.setVisibility(View.GONE);
			}

			else {
				chaptersButton.setTextColor(titleBackgroundHEX);
				aboutButton.setTextColor(Color.rgb(153, 153, 153));
				detailsWebView.setVisibility(View.GONE);
				chapterList.setVisibility(View.VISIBLE);
			}
		}

		else {
			chaptersButton.setVisibility(View.GONE);
			aboutButton.setVisibility(View.GONE);
		}
	}

	/**
	 * If a purchase screen is already open, a back press closes it instead of stacking another.
	 * Product ids starting with "VHX" go to the VHX login with this page's colours. All others go
	 * to the in-app purchase flow, highlighted with the view's HighlightHEX property or #1E1E1E.
	 */
	public void purchaseButtonClicked() {
		Log.d("BRIDENO", "purchaseButton Clicked!");
		Log.d("BRIDENO",
				"Product ID " + videoToDisplay.getProductId());

		if (LVATabUtilities.purchaseScreenAlreadyLoaded()) {
			LVATabUtilities.mainActivity.onBackPressed();
		} else {
			// Purchase add-on for current tab.
			if (videoToDisplay.getProductId().startsWith("VHX")) {
				LVATabUtilities.showVHXLogin(titleBackgroundHEX, titleFontHEX,
						descriptionBackgroundHEX, descriptionFontHEX);
			} else {
				LVATabUtilities.purchaseVideo(videoToDisplay.getProductId(), videoToDisplay,
						Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(
								"HighlightHEX", LVATabUtilities.currentViewProperties,
								"#1E1E1E")), Color.WHITE, Color.WHITE, Color.BLACK);
			}
		}
	}

	/**
	 * Builds a comma-separated playlist that starts with the chosen chapter's filename and appends
	 * each later chapter. A chapter that is not downloaded adds its remote filename; a downloaded
	 * one adds its path in the external files directory, with whitespace removed from the S3 name.
	 * An entry is skipped when the string already contains it, so for chapters [a, b, c, c] with
	 * none downloaded, index 1 gives "b,c". Playback starts at the chosen chapter's entry time.
	 */
	public void streamVideo(int indexOfVideoToPlay) {
		if (LVATabUtilities.isConnected()) {
			Log.d("BRIDENO", "LVAGridChaptersTab streamVideo()");
			// Get filenames for videos (some may be downloaded and some may be
			// streaming from S3).
			String videosToPlay = chapterVideosArray[indexOfVideoToPlay]
					.getFilename();

			for (int i = indexOfVideoToPlay + 1; i < chapterVideosArray.length; i++) {
				if (chapterVideosArray[i].isDownloaded() != LVAConstants.VIDEO_DOWNLOADED) {
					// Only add if not already added
					if (!(videosToPlay.contains(chapterVideosArray[i]
							.getFilename()))) {
						videosToPlay = videosToPlay + ","
								+ chapterVideosArray[i].getFilename();
					}

				} else {
					String videoFilename = getActivity().getExternalFilesDir(
							null)
							+ "/"
							+ chapterVideosArray[i].getS3Filename().replaceAll(
									"\\s+", "");
					Log.d("BRIDENO",
							"Debug Add External - "
									+ getActivity().getExternalFilesDir(null));
					Log.d("BRIDENO",
							"Debug Add S3 Filename - "
									+ chapterVideosArray[i].getS3Filename()
											.replaceAll("\\s+", ""));

					if (!(videosToPlay.contains(videoFilename))) {
						videosToPlay = videosToPlay + "," + videoFilename;
					}
				}
			}

			LVATabUtilities.playVideo(videosToPlay,
					chapterVideosArray[indexOfVideoToPlay].getVideoEntryTime());
		}

		// Not connected to the internet.
		else {
			Log.d("BRIDENO", "Not connected to the internet");
			// Offline, nothing plays and only this dialog is shown.
			new AlertDialog.Builder(this.getActivity(),
					AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle("Please make sure you are connected to the internet.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							}).show();
		}
	}

	// For any videos that have already been downloaded.
	public void playVideoFromFile(int indexOfVideoToPlay) {
		// Set intent to play video from downloaded file.
		Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
		// With one full file, the path always comes from element 0, but the entry time below still
		// comes from the chosen chapter, so playback seeks inside the shared file.
		if (singleFullVideo) {
			intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD",
					getActivity().getExternalFilesDir(null)
							+ "/"
							+ chapterVideosArray[0].getS3Filename().replaceAll(
									"\\s+", ""));
		} else {
			intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD",
					getActivity().getExternalFilesDir(null)
							+ "/"
							+ chapterVideosArray[indexOfVideoToPlay]
									.getS3Filename().replaceAll("\\s+", ""));
		}

		// Video entry time.
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME",
				chapterVideosArray[indexOfVideoToPlay].getVideoEntryTime());

		// Send package name.
		intent.putExtra("com.brideno.EXTRA_PACKAGE",
				getActivity().getPackageName());

		// The player activity receives the local path, the entry time and the package name as
		// extras.
		startActivity(intent);
	}

	/**
	 * A running task only triggers the warning dialog; the new task is still created, recorded and
	 * started. AsyncTask.execute runs tasks one at a time on a shared background thread, so the
	 * new download waits for the earlier ones. VHX filenames are downloaded through the VHX helper
	 * with this task, chapter sets download element 0, and any other video downloads its own file.
	 */
	public void downloadVideo() {
		// Check if another DownTask is already running.
		Boolean downloadInProgress = false;
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
				downloadInProgress = true;
			}
		}

		// If another DownloadTask is already running.
		if (downloadInProgress) {
			TextView textView = new TextView(LVATabUtilities.mainActivity);
			new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle("Another download is currently in progress!")
					.setMessage(
							"This download will start once your other downloads are complete.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							}).show();
		}

		// Instantiate DownloadTask.
		final DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);

		// Keep track of all downloads in progress.
		downloadTasks.add(downloadTask);

		// Check if this is a VHX video.
		if (videoToDisplay.getFilename().startsWith("VHX")) {
			LVATabUtilities.downloadVHXVideo(videoToDisplay.getFilename(), downloadTask);
		} else if (videoToDisplay.getFilename().equals(
				"Video With Chapter List")) {
			Log.e("BRIDENO", "downloadVideo - "
					+ chapterVideosArray[0].getFilename());
			downloadTask.execute(LVATabUtilities
					.getDownloadFilename(chapterVideosArray[0]));
		} else {
			Log.e("BRIDENO", "downloadVideo - "
					+ videoToDisplay.getFilename());
			downloadTask.execute(LVATabUtilities
					.getDownloadFilename(videoToDisplay));
		}
	}

	/**
	 * Uses the same element-0 rule for chapter sets as downloadVideo, so both resolve the same
	 * download URL.
	 */
	public static String getUrlOfVideoBeingDisplayed() {
		if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
			return LVATabUtilities.getDownloadFilename(chapterVideosArray[0]);
		} else {
			return LVATabUtilities.getDownloadFilename(videoToDisplay);
		}
	}
}
