/*
 * Shows a list of videos for one tab or submenu, gates playback behind in-app purchases, and
 * downloads a video to external storage behind a progress overlay. onCreateView reads the tab's
 * properties and video array, chosen by the static tabNumber and subTabNumber, and starts billing
 * setup. The billing setup then queries the inventory, and that result decides whether preview
 * buttons or play buttons are placed beside the list. List taps and button touches, routed through
 * processButtonTouch, launch a purchase flow, stream, play a local file, or start a DownloadTask.
 * Most state is static (videoToPlay, videos, buttonGroups, downloadTasks, progressBar), so
 * setTabPosition, setSubTabNumber and setVideoToPlay must run before the view is built, and
 * running tasks are rebound to a new activity in onAttach.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment where a video list can be displayed. Users are then able to
 * open the video that they select.
 */
public class LVAListViewSubChapterTab extends Fragment implements LVAButtonTouchHandlerInterface {

	/**
	 * Static, so it is shared by every instance. onCreateView reads it to pick "properties_tab<n>"
	 * and the matching data file, so setTabPosition has to be called before the view is created.
	 */
	private static int tabNumber; // The video/sub menu to be shown
	/**
	 * Any value other than -1 makes onCreateView load "tab<n>_submenu<m>_data" in place of
	 * "tab<n>data". Because the field is static, a submenu number stays in force until
	 * setSubTabNumber(-1) is called.
	 */
	private static int subTabNumber = -1; // this value is always -1 unless the
											// tab is a submenu
	// Download progress layout
	private static ProgressBar progressBar;
	// addPlayButtons/removeButtons
	private static LVAButtonGroup[] buttonGroups;

	/**
	 * Same value as the request code passed literally to every launchPurchaseFlow call in this
	 * class.
	 */
	int requestId = 10001;

	// LVAVideos buttons/videoplayer
	private static LVAVideo videoToPlay;

	/**
	 * Static and nullable. It is null when construction throws or after onDestroy disposes it, and
	 * each caller in this class checks for null before use.
	 */
	public static IabHelper iabHelper;

	public static int counterOfVideosBeingDownloaded;

	/**
	 * Maps the unsigned filename a task was started with to the Content-Length the server
	 * reported, which is -1 when the length is unknown. Entries are written in doInBackground on
	 * the worker thread.
	 */
	static Map<String, Integer> fileLengths = new HashMap<String, Integer>();
	/**
	 * downloadVideo appends every task it starts, and finished tasks stay in the list. For that
	 * reason the scans below filter on AsyncTask.Status.RUNNING rather than on list membership.
	 */
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

	private static final String videoBackground = "";

	/**
	 * Created in onCreateView. onActivityCreated, onResume and onDestroy all assume it already
	 * exists.
	 */
	ListView listView;

	// Current position
	public static int selectedTab;

	/**
	 * Set in onAttach. It is static so that listeners and DownloadTask callbacks always reach the
	 * most recently attached activity, including after a rotation.
	 */
	public static Activity mainActivity;

	// Map to indicate properties of the view (buttons, background, etc)
	public static Map<String, String> viewProperties = new HashMap<String, String>();

	/**
	 * Filled in onActivityCreated and sent to the player as the EXTRA_PACKAGE extra.
	 */
	private String packageName;

	/**
	 * Rebuilt on each addCancelDownloadButton call. Removal finds the button by the view id
	 * CANCEL_BUTTON, not through this reference.
	 */
	LVAButtonGroup cancelButton;

	/**
	 * The full video array for this tab. indexOfVideoToPlay indexes into it, even when the list
	 * shows only the first 25 entries.
	 */
	private static LVAVideo[] videos;

	/**
	 * Set by the inventory query and by the OK handler of the purchase dialog. A list tap plays a
	 * video only if this flag or purchasedParentProduct is true; otherwise it starts a purchase
	 * flow.
	 */
	Boolean purchasedThisProduct = false;
	Boolean purchasedParentProduct = false;
	/**
	 * Only ever set to true, by the inventory listener, when neither this video's product nor its
	 * parent product is owned but another video's product is. addPreviewButtons then drops
	 * "Purchase All".
	 */
	Boolean purchasedOtherIndividualProducts = false;

	private boolean videosAlreadyLoaded = false;

	/**
	 * The tapped list position minus one, because the padding header occupies position 0. For
	 * example, tapping the first video gives position 1, which becomes index 0.
	 */
	public static int indexOfVideoToPlay = 0;

	/**
	 * Static hook used for download status (isVideoDownloaded), file size updates, and the video
	 * count and lookups in the inventory check.
	 */
	public static LVAVideosTabInterface videosTabInterface;

	/**
	 * Builds the container with the video list, sets up in-app billing and
	 * loads the videos of this tab.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("BRIDENO", "LVAListViewSubChapterTab onCreateView()");

		// Load the properties of this tab
		viewProperties = LVATabUtilities.readPropertiesFile("properties_tab"
				+ tabNumber);

		// The container gets the id FRAGMENT_CONTAINER so that other methods and download tasks
		// can find it through activity.findViewById when adding buttons or the progress overlay.
		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
		relativeLayout.setId(LVAConstants.FRAGMENT_CONTAINER);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		listView = new ListView(getActivity());

		relativeLayout.addView(listView);

		// Initialize in-app billing
		try {
			// mainActivity is already set here, because onAttach runs before onCreateView. If
			// construction or setup throws, for example on a bad key property, the helper is left
			// null and every purchase path is skipped.
			iabHelper = new IabHelper(mainActivity,
					LVATabUtilities.getAppProperty("GooglePlayPublicKey"));
			// Setup completes asynchronously. The inventory query is started whether or not setup
			// succeeded, as long as the helper has not been cleared in the meantime.
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.d("BRIDENO",
								"In-app Billing setup failed: " + result);
					} else {
						Log.d("BRIDENO", "In-app Billing is set up OK");
					}

					// onDestroy may have disposed of the helper and set it to null before this
					// callback fires.
					if (iabHelper != null) {
						iabHelper.queryInventoryAsync(gotInventoryListener);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			iabHelper = null;
		}

		// Chooses between the top-level data file and the submenu data file, based on the static
		// subTabNumber.
		if (subTabNumber == -1) {
			videos = LVATabUtilities.readVideoVariables("tab" + tabNumber
					+ "data");
		} else {
			videos = LVATabUtilities.readVideoVariables("tab" + tabNumber
					+ "_submenu" + subTabNumber + "_data");
		}

		// The returned layout becomes getView(). DownloadTask and the progress overlay later
		// attach views to it.
		LVATabUtilities.setUpTabBackground(relativeLayout, viewProperties);
		return relativeLayout;

	}

	/**
	 * Obtain reference to the activity so we can reference any activity based
	 * methods, and hand it to the running download tasks.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("BRIDENO", "onAttach()");
		// Stored first so that every later lookup, including those in rebound tasks, goes through
		// the new activity.
		mainActivity = activity;

		// onAttach runs before onCreateView, so this fragment's own view does not exist yet and
		// getView() below returns null. Tasks look the container up again through the activity
		// when they need it.
		RelativeLayout tmpRelLayout = (RelativeLayout) activity
				.findViewById(LVAConstants.FRAGMENT_CONTAINER);

		// Every stored task, finished or not, is pointed at the new activity so that its UI
		// callbacks reach live views after a configuration change.
		for (int i = 0; i < downloadTasks.size(); i++) {
			downloadTasks.get(i).relativeLayoutContainer = tmpRelLayout;
			downloadTasks.get(i).view = getView();
			downloadTasks.get(i).activity = activity;
		}
	}

	/**
	 * We set the content that will be displayed in the list. Also sets up
	 * padding at the top and bottom of the list.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Returns the screen width and height as a two-element array. All layout fractions in this
		// class are multiplied by these values.
		int[] result = LVAButtonGroup.getScreenSize(mainActivity);
		int screenWidth = result[0];
		int screenHeight = result[1];

		// On older Android versions, header and footer views can only be added while no adapter is
		// set, so the adapter is cleared first.
		listView.setAdapter(null);

		// Set up padding for list of videos

		TextView paddingTextView = new TextView(mainActivity);
		// The header is blank padding that is 10% of the screen height tall. For example, a screen
		// height of 1920 gives a height of 192.
		paddingTextView.setId(LVAConstants.PREVIEW_INDICATOR_VIEW);
		paddingTextView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				(int) (screenHeight * 0.10)));
		listView.addHeaderView(paddingTextView, null, false); // padding rows are not videos, so they take no clicks
		TextView footerPaddingTextView = new TextView(mainActivity); // a view can be only one of the list's rows
		footerPaddingTextView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				(int) (screenHeight * 0.10)));
		// The footer gets the same 10% padding, so the last row can scroll clear of the bottom
		// edge.
		listView.addFooterView(footerPaddingTextView, null, false);

		listView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// This limits the max number of videos shown to 25
		if (videos.length > 25) {
			// Only the first 25 videos are handed to the adapter. Because the array is a prefix
			// copy, list positions still line up with indexes into the full videos array. With 30
			// videos, entries 25 to 29 are simply not shown.
			LVAVideo[] videosToDisplay = new LVAVideo[25];
			for (int i = 0; i < 25; i++) {
				videosToDisplay[i] = videos[i];
			}

			listView.setAdapter(new LVAListViewSubChapterArrayAdapter(
					mainActivity, videosToDisplay, screenWidth, screenHeight));
		} else {
			// With 25 or fewer videos, the whole array is shown.
			listView.setAdapter(new LVAListViewSubChapterArrayAdapter(
					mainActivity, videos, screenWidth, screenHeight));
		}

		// Both calls are needed to remove the row separators completely: one drops the drawable
		// and the other its reserved height.
		listView.setDivider(null);
		listView.setDividerHeight(0);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long r) {
				// The header row is skipped by subtracting one. Header and footer were added as
				// not selectable, so they never reach this listener.
				indexOfVideoToPlay = position - 1;

				// If neither this video's product nor its parent product is owned, the tap starts
				// a purchase of the product of videoToPlay instead of playing anything.
				if (!purchasedThisProduct
						&& (!purchasedParentProduct)) {
					if (iabHelper != null) {
						// Clears the helper's busy marker so that a leftover asynchronous
						// operation, such as the inventory query, does not block the new purchase
						// flow.
						iabHelper.flagEndAsync();
						iabHelper.launchPurchaseFlow(mainActivity, videoToPlay
								.getProductId().toLowerCase(), 10001,
								purchaseFinishedListener, "");
					}
				} else {
					// Determine video status (downloaded or not)
					int videoStatus = videosTabInterface.isVideoDownloaded(LVATabUtilities.indexOfVideoToPlay);
					// Status code 2 means the file is on disk and plays locally. Code 4 and every
					// other code stream the video instead.
					Log.d("BRIDENO", "videoStatus - " + videoStatus);
					
					if (videoStatus == 4) {
						streamVideo();
					} else if (videoStatus == 2) { // downloaded
						playVideoFromFile();
					} else {
						streamVideo();
					}
				}
			}
		});

		// Read here rather than in a field initializer, because getActivity() is null before the
		// fragment is attached.
		packageName = getActivity().getPackageName();

		// Top padding is 40% of the space left below the list (in dp), never
		// negative
		DisplayMetrics displayMetrics = listView.getContext().getResources()
				.getDisplayMetrics();
		// The top padding is ((screenHeight - listHeight) * 0.4) / density, clamped at 0. For
		// example, a screen height of 1920, a list height of 1200 and a density of 3 give (720 *
		// 0.4) / 3 = 96. A list taller than the screen gives 0.
		listView.setPadding(0, Math.max((int) ((((screenHeight - LVATabUtilities
				.getAbsListViewHeight(listView)) * 0.4) / displayMetrics.density)), 0),
				0, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the adapter releases the row views. Clearing videoToPlay makes a late inventory
		// callback return early and makes progress updates stop matching the displayed video.
		listView.setAdapter(null);
		videoToPlay = null;

		// Disposing releases the billing service connection. Setting the field to null lets
		// callbacks that arrive later see that the helper is gone.
		if (iabHelper != null)
			iabHelper.dispose();
		iabHelper = null;
	}

	/**
	 * Similar to Activity lifecycle onResume() function. An updated list is
	 * shown to the user.
	 */
	@Override
	public void onResume() {

		super.onResume();

		// Set up a new video array adapter
		int[] result = LVAButtonGroup.getScreenSize(mainActivity);
		int screenWidth = result[0];
		int screenHeight = result[1];

		// A fresh adapter makes every row be rebuilt, for example after returning from the player.
		// This adapter is given the full videos array.
		listView.setAdapter(new LVAListViewSubChapterArrayAdapter(mainActivity,
				videos, screenWidth, screenHeight));
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Builds the pre-purchase buttons from the comma-separated "PreviewButtons" property, for
	 * example "Free Preview,Purchase,Purchase All". They go into a single vertical group at
	 * buttonGroups[0], where removeButtons can later clear them. A missing property throws a
	 * NullPointerException, which is not caught here.
	 */
	public void addPreviewButtons(RelativeLayout relativeLayout) {
		int[] result = LVAButtonGroup.getScreenSize(mainActivity);
		int screenWidth = result[0];
		int screenHeight = result[1];

		String[] buttonText = viewProperties.get("PreviewButtons").split(
				"\\,");

		// Drop the store button
		buttonText = LVATabUtilities.removeString("estore", buttonText);

		// Once any other video of the tab is owned, buying the whole set is no longer offered.
		if (purchasedOtherIndividualProducts) {
			// Hide "Purchase All" once another individual video is owned
			buttonText = LVATabUtilities.removeString("Purchase All", buttonText);
		}

		// Size categories other than small, normal or undefined get narrower, lower buttons.
		// Position and size are fractions of the screen: left 0.675, top 0.45, width 0.20, height
		// 0.08. The compact branch uses 0.625, 0.35, 0.30 and 0.12.
		if (LVATabUtilities.getDeviceSizeCategory() != "small" && LVATabUtilities.getDeviceSizeCategory() != "normal" && LVATabUtilities.getDeviceSizeCategory() != "undefined") {

			buttonGroups = new LVAButtonGroup[1];
			buttonGroups[0] = new LVAButtonGroup(mainActivity);
			buttonGroups[0].setId(0);
			buttonGroups[0].setGroupType(2); // vertical
			buttonGroups[0].setNumberOfButtons(buttonText.length);
			// The button and its text both take the ButtonHEX color. Color.parseColor throws
			// IllegalArgumentException when the property is not a valid color string.
			buttonGroups[0].setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));
			buttonGroups[0].setButtonTextColor(Color.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));
			buttonGroups[0].setButtonText(buttonText);
			// The padding is 0.3% of the screen width. For example, a width of 1080 gives 3.
			buttonGroups[0].setPadding((int) (screenWidth * .003));
			buttonGroups[0].setLeftMargin(.675);
			buttonGroups[0].setTopMargin(.45);
			buttonGroups[0].setButtonWidth(.20);
			buttonGroups[0].setButtonHeight(.08);
			buttonGroups[0].setButtonTextSize(.035);
			buttonGroups[0].setUpButtonGroup(relativeLayout);
		}
		else {

			buttonGroups = new LVAButtonGroup[1];
			buttonGroups[0] = new LVAButtonGroup(mainActivity);
			buttonGroups[0].setId(0);
			buttonGroups[0].setGroupType(2); // vertical
			buttonGroups[0].setNumberOfButtons(buttonText.length);
			buttonGroups[0].setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));
			buttonGroups[0].setButtonTextColor(Color.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));
			buttonGroups[0].setButtonText(buttonText);
			buttonGroups[0].setPadding((int) (screenWidth * .003));
			buttonGroups[0].setLeftMargin(.625);
			buttonGroups[0].setTopMargin(.35);
			buttonGroups[0].setButtonWidth(.30);
			buttonGroups[0].setButtonHeight(.12);
			buttonGroups[0].setButtonTextSize(.05);
			buttonGroups[0].setUpButtonGroup(relativeLayout);
		}

		// The thumbnail appears only when ShowThumbnail is "true" and the device is large or
		// xlarge. For a 1920x1200 screen it is 345x384, placed 1319 from the left and 120 from the
		// top.
		if ("true".equals(viewProperties.get("ShowThumbnail"))
				&& (LVATabUtilities.getDeviceSizeCategory() == "large" || LVATabUtilities.getDeviceSizeCategory() == "xlarge")) {
			Log.d("BRIDENO", "Adding thumbnail - "
					+ videoToPlay.getThumbnail(getActivity()));
			ImageView tmpImageView = new ImageView(getActivity());
			tmpImageView.setImageResource(videoToPlay
					.getThumbnail(getActivity()));
			RelativeLayout.LayoutParams tmpLayoutParams = new RelativeLayout.LayoutParams(
					(int) (screenWidth * .18), (int) (screenHeight * .32));
			tmpLayoutParams.setMargins((int) (screenWidth * .687),
					(int) (screenHeight * .10), 0, 0);
			tmpImageView.setLayoutParams(tmpLayoutParams);
			tmpImageView.setId(LVAConstants.PREVIEW_IMAGE);
			relativeLayout.addView(tmpImageView);
		}

	}

	/**
	 * Uses the same layout as the preview buttons, but reads "PlayButtons" and removes exactly one
	 * entry depending on the download status. A NullPointerException, for example from a missing
	 * property or a null videosTabInterface, is caught. In that case no group is built, but the
	 * thumbnail step still runs.
	 */
	public void addPlayButtons(RelativeLayout relativeLayout) {
		// Preparation, set up the device size, instantiate buttons

		int[] result = LVAButtonGroup.getScreenSize(mainActivity);
		int screenWidth = result[0];
		int screenHeight = result[1];

		// Starts as an empty array, so the variable holds a valid value even if the property read
		// fails.
		String[] buttonText = {};

		try {
			buttonText = viewProperties.get("PlayButtons").split("\\,");
			
			int videoStatus = videosTabInterface.isVideoDownloaded(LVATabUtilities.indexOfVideoToPlay);

			// Downloaded videos (status 2) lose their Download entry. Every other status loses its
			// Delete entry instead.
			if (videoStatus == 2) {
				/* REMOVE DOWNLOAD BUTTON */

				Log.d("BRIDENO", "Downloaded! Remove download button");
				// Find index that corresponds to the text "Download"
				for (int i = 0; i < buttonText.length; i++) {
					// Matches on "ownload", so both "Download" and "Refresh download" qualify, and
					// the break removes only the first match. For example,
					// ["Play","Download","Details"] with i=1 copies Play to slot 0, marks found at
					// x=1, then shifts Details into slot 1, giving ["Play","Details"].
					if (buttonText[i].contains("ownload")) {
						String[] downloadRemoved = new String[buttonText.length - 1];

						Boolean found = false;
						for (int x = 0; x < buttonText.length; x++) {
							if (!found) {
								if (x != i) {
									downloadRemoved[x] = buttonText[x];
								} else {
									found = true;
								}
							} else {
								downloadRemoved[x - 1] = buttonText[x];
							}
						}
						buttonText = downloadRemoved;
						break;
					}
				}
				
			} else {
				/* REMOVE DELETE BUTTON */
				Log.d("BRIDENO", "Not downloaded, remove delete button");

				// Find index that corresponds to the text "Delete"
				for (int i = 0; i < buttonText.length; i++) {
					// Same shifting copy as for Download, keyed on "elete" so that "Delete" and
					// any label containing it match.
					if (buttonText[i].contains("elete")) {
						String[] deleteRemoved = new String[buttonText.length - 1];

						Boolean found = false;
						for (int x = 0; x < buttonText.length; x++) {
							if (!found) {
								if (x != i) {
									deleteRemoved[x] = buttonText[x];
								} else {
									found = true;
								}
							} else {
								deleteRemoved[x - 1] = buttonText[x];
							}
						}
						buttonText = deleteRemoved;
						break;
					}
				}

			}

			// The large-layout numbers match addPreviewButtons. The compact branch below uses a
			// top margin of 0.42 instead of 0.35.
			if (LVATabUtilities.getDeviceSizeCategory() != "small"
					&& LVATabUtilities.getDeviceSizeCategory() != "normal"
					&& LVATabUtilities.getDeviceSizeCategory() != "undefined") {
				buttonGroups = new LVAButtonGroup[1];
				buttonGroups[0] = new LVAButtonGroup(mainActivity);
				buttonGroups[0].setId(0);
				buttonGroups[0].setGroupType(2); // vertical
				buttonGroups[0].setNumberOfButtons(buttonText.length);
				buttonGroups[0].setButtonColor(Color
						.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));
				buttonGroups[0].setButtonTextColor(Color
						.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));
				buttonGroups[0].setButtonText(buttonText);
				buttonGroups[0].setPadding((int) (screenWidth * .003));
				buttonGroups[0].setLeftMargin(.675);
				buttonGroups[0].setTopMargin(.45);
				buttonGroups[0].setButtonWidth(.20);
				buttonGroups[0].setButtonHeight(.08);
				buttonGroups[0].setButtonTextSize(.035);

				buttonGroups[0].setUpButtonGroup(relativeLayout);
			} else {
				buttonGroups = new LVAButtonGroup[1];
				buttonGroups[0] = new LVAButtonGroup(mainActivity);
				buttonGroups[0].setId(0);
				buttonGroups[0].setGroupType(2); // vertical
				buttonGroups[0].setNumberOfButtons(buttonText.length);
				buttonGroups[0].setButtonColor(Color
						.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));
				buttonGroups[0].setButtonTextColor(Color
						.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));
				buttonGroups[0].setButtonText(buttonText);
				buttonGroups[0].setPadding((int) (screenWidth * .003));
				buttonGroups[0].setLeftMargin(.625);
				buttonGroups[0].setTopMargin(.42);
				buttonGroups[0].setButtonWidth(.30);
				buttonGroups[0].setButtonHeight(.12);
				buttonGroups[0].setButtonTextSize(.05);

				buttonGroups[0].setUpButtonGroup(relativeLayout);
			}

		} catch (NullPointerException e) {
			Log.d("BRIDENO", "addPlayButtons() NullPointerException");
			e.printStackTrace();
		}

		// Same thumbnail rule and placement as in addPreviewButtons. This code runs outside the
		// try block, so it also runs when the button setup failed.
		if ("true".equals(viewProperties.get("ShowThumbnail"))
				&& (LVATabUtilities.getDeviceSizeCategory() == "large" || LVATabUtilities.getDeviceSizeCategory() == "xlarge")) {
			Log.d("BRIDENO", "Adding thumbnail - "
					+ videoToPlay.getThumbnail(getActivity()));
			ImageView tmpImageView = new ImageView(getActivity());
			tmpImageView.setImageResource(videoToPlay
					.getThumbnail(getActivity()));
			RelativeLayout.LayoutParams tmpLayoutParams = new RelativeLayout.LayoutParams(
					(int) (screenWidth * .18), (int) (screenHeight * .32));
			tmpLayoutParams.setMargins((int) (screenWidth * .687),
					(int) (screenHeight * .10), 0, 0);
			tmpImageView.setLayoutParams(tmpLayoutParams);
			tmpImageView.setId(LVAConstants.PREVIEW_IMAGE);
			relativeLayout.addView(tmpImageView);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// State is written only once a video has been selected. The key is the display name with
		// all whitespace removed, the same base name used for the downloaded .mp4 file.
		if (videoToPlay != null) {
			LVATabUtilities.writeVideosArrayToBundle(savedInstanceState,
					videos,
					"" + videoToPlay.getDisplayName().replaceAll("\\s+", ""));
		}
	}

	/**
	 * Adds a single "Cancel" button with the id CANCEL_BUTTON. removeCancelButton finds it by that
	 * id, and processButtonTouch matches its title through contains("ancel"). It is centered more
	 * or less at left 0.45 and top 0.55 on large screens, and at 0.425 and 0.60 with bigger text
	 * on compact ones.
	 */
	public void addCancelDownloadButton(RelativeLayout relativeLayout) {

		int[] result = LVAButtonGroup.getScreenSize(mainActivity);
		int screenWidth = result[0];
		int screenHeight = result[1];

		try {

			if (LVATabUtilities.getDeviceSizeCategory() != "small"
					&& LVATabUtilities.getDeviceSizeCategory() != "normal"
					&& LVATabUtilities.getDeviceSizeCategory() != "undefined") {

				cancelButton = new LVAButtonGroup(getActivity());
				cancelButton.setId(LVAConstants.CANCEL_BUTTON);
				cancelButton.setGroupType(2); // vertical
				cancelButton.setNumberOfButtons(1);
				cancelButton.setButtonColor(Color
						.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));
				cancelButton.setButtonTextColor(Color
						.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));

				String[] buttonText = { "Cancel" };
				cancelButton.setButtonText(buttonText);

				cancelButton.setPadding((int) (screenWidth * .003));
				cancelButton.setLeftMargin(.45);
				cancelButton.setTopMargin(.55);
				cancelButton.setButtonWidth(.10);
				cancelButton.setButtonHeight(.05);
				cancelButton.setButtonTextSize(.025);
				cancelButton.setUpButtonGroup(relativeLayout);

			} else {

				cancelButton = new LVAButtonGroup(getActivity());
				cancelButton.setId(LVAConstants.CANCEL_BUTTON);
				cancelButton.setGroupType(2); // vertical
				cancelButton.setNumberOfButtons(1);
				cancelButton.setButtonColor(Color
						.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));
				cancelButton.setButtonTextColor(Color
						.parseColor(LVATabUtilities.getAppProperty("ButtonHEX")));

				String[] buttonText = { "Cancel" };
				cancelButton.setButtonText(buttonText);

				cancelButton.setPadding((int) (screenWidth * .003));
				cancelButton.setLeftMargin(.425);
				cancelButton.setTopMargin(.60);
				cancelButton.setButtonWidth(.15);
				cancelButton.setButtonHeight(.125);
				cancelButton.setButtonTextSize(.060);
				cancelButton.setUpButtonGroup(relativeLayout);

			}

		} catch (NullPointerException e) {
			Log.d("BRIDENO", "addPlayButtons() NullPointerException");
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("BRIDENO", "LVAListViewChapterTab onPause()");
	}

	/**
	 * Static, so it affects every instance. It must be called before the fragment's view is
	 * created for the right properties and data to load.
	 */
	public static void setTabPosition(int newTabPosition) {
		tabNumber = newTabPosition;
	}

	/**
	 * Pass -1 to return to the top-level tab data. Any other value selects a submenu data file on
	 * the next onCreateView.
	 */
	public static void setSubTabNumber(int newSubTabNumber) {
		subTabNumber = newSubTabNumber;
	}

	public int getTabPosition() {
		return tabNumber;
	}

	/**
	 * Empties the LinearLayout that holds the group's buttons and leaves the layout itself in
	 * place. A NullPointerException is logged and ignored when buttonGroups was never built or the
	 * layout is not found in the current activity.
	 */
	public void removeButtons() {
		// Always uses the index of [0]
		try {

			LinearLayout tmpLayout = (LinearLayout) mainActivity
					.findViewById(buttonGroups[0].getLinearLayoutId());
			tmpLayout.removeAllViews();
		} catch (NullPointerException e) {
			Log.d("BRIDENO",
					"LVAListViewSubChapterTab removeButtons() buttonGroups[0] doesn't exist");
		}

	}

	/**
	 * Finds the cancel button by id and detaches it from its parent. When it is not on screen, the
	 * resulting NullPointerException is logged and ignored, so calling this twice does no harm.
	 */
	public void removeCancelButton() {

		try {

			Button cancelDownloadButton = (Button) mainActivity.findViewById(LVAConstants.CANCEL_BUTTON);
			ViewGroup parent = (ViewGroup) cancelDownloadButton.getParent();
			parent.removeView(cancelDownloadButton);

		} catch (NullPointerException e) {
			Log.d("BRIDENO",
					"LVAListViewSubChapterTab removeCancelButton() Cancel button doesn't exist");
			e.printStackTrace();
		}

	}

	/**
	 * Starts the player activity with the preview video and a start time of "0", passed as a
	 * String like every other entry time here.
	 */
	public void playFreePreviewVideo() {

		Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE",
				videoToPlay.getPreviewVideo());
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		intent.putExtra("com.brideno.EXTRA_PACKAGE", packageName);
		startActivity(intent);

	}
	
	/**
	 * Passes a signed URL built from the filename of videoToPlay. The start time comes from
	 * videos[indexOfVideoToPlay], so both fields must refer to the same tab's selection.
	 */
	public void streamVideo() {
		Log.d("BRIDENO", "LVAListViewSubChapterTab streamVideo()");
		Log.d("BRIDENO", "videoToPlay.getVideoEntryTime() - " + videos[indexOfVideoToPlay].getVideoEntryTime());
		Log.d("BRIDENO", "videoToPlay.getFilename() - " + videos[indexOfVideoToPlay].getDisplayName());
		Log.d("BRIDENO", "indexOfVideoToPlay - " + indexOfVideoToPlay);

		Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", LVATabUtilities.generateSignedUrl(videoToPlay.getFilename()));
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", videos[indexOfVideoToPlay].getVideoEntryTime());
		intent.putExtra("com.brideno.EXTRA_PACKAGE", packageName);
		startActivity(intent);
	}

	/**
	 * Builds the same path DownloadTask writes to: the external files dir, then "/", then the
	 * display name without whitespace, then ".mp4". For example, "Chapter 1 Intro" gives
	 * .../Chapter1Intro.mp4.
	 */
	public void playVideoFromFile() {
		Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);

		intent.putExtra(
				"com.brideno.EXTRA_VIDEO_TITLE",
				mainActivity.getExternalFilesDir(null)
						+ "/"
						+ videoToPlay.getDisplayName().replaceAll("\\s+", "")
						+ ".mp4");
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME",
				videos[indexOfVideoToPlay].getVideoEntryTime());
		intent.putExtra("com.brideno.EXTRA_PACKAGE", packageName);

		startActivity(intent);

	}

	// For embedded video URLs
	public void playEmbeddedVideo() {
		// Sends the stored filename unsigned, with a start time of "0".
		Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);

		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE",
				videos[indexOfVideoToPlay].getFilename());
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		intent.putExtra("com.brideno.EXTRA_PACKAGE", packageName);
		startActivity(intent);

	}

	/**
	 * Returns true if any running task's URL exactly equals the filename of videoToPlay. Every
	 * task is checked; the loop does not stop at the first match.
	 */
	public boolean downloadInProgressForVideoToPlay() {
		Boolean downloadInProgress = false;
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
				Log.d("BRIDENO",
						"Download task for "
								+ downloadTasks.get(i).urlBeingDownloaded
								+ " is running");

				if (videoToPlay.getFilename()
						.equals(downloadTasks.get(i).urlBeingDownloaded)) { // not set until the task starts
					Log.d("BRIDENO",
							"This matches! This video is currently downloading.");
					downloadInProgress = true;
				} else {
					Log.d("BRIDENO",
							"No match. The video being downloaded isn't the video being shown on screen.");
				}
			}
		}
		return downloadInProgress;
	}

	/**
	 * Returns true if any task at all is RUNNING. A task still PENDING in the executor queue is
	 * not counted. downloadVideo uses this check to allow only one download at a time.
	 */
	public boolean downloadInProgress() {
		Boolean downloadInProgress = false;
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING)
				downloadInProgress = true;
		}
		return downloadInProgress;
	}

	/**
	 * Cancels, with thread interruption, every task whose URL contains the current video's
	 * filename, then puts the play buttons back. A cancelled AsyncTask never reaches
	 * onPostExecute, so the overlay and cancel button are removed here instead of there.
	 */
	public void cancelDownload() {

		Log.d("BRIDENO", "Download canceled");

		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).urlBeingDownloaded != null && downloadTasks.get(i).urlBeingDownloaded
					.contains(videoToPlay.getFilename()))
				downloadTasks.get(i).cancel(true);
		}

		RelativeLayout relativeLayout = (RelativeLayout) mainActivity
				.findViewById(LVAConstants.FRAGMENT_CONTAINER);

		removeButtons();
		// Clearing the old buttons before rebuilding keeps the single group slot from showing two
		// sets of buttons.
		addPlayButtons(relativeLayout);
		removeCancelButton();

		// Hide the progress overlay
		try {
			// getActivity() can be null once the fragment is detached. The resulting
			// NullPointerException is caught together with the case of a missing overlay.
			getActivity().findViewById(LVAConstants.PROGRESS_VIEW).setVisibility(View.GONE);
		} catch (NullPointerException e) {
			// progressViewContainer does not exist.
		}
	}

	/**
	 * Refuses to start while another download is running, and checks connectivity before starting.
	 * The task is added to downloadTasks before execute so that onAttach rebinding and
	 * cancelDownload can already see it. The unsigned filename is passed, and the task signs it
	 * itself.
	 */
	public void downloadVideo() {
		Log.d("BRIDENO", "LVAListViewSubChapterTab downloadVideo()");
		if (downloadInProgress()) {
			// Only download one video at a time
			Log.d("BRIDENO", "Another download is currently in progress!");

			TextView textViewInfo = new TextView(mainActivity);

			// The OK handler is empty because the dialog dismisses itself when a button is
			// pressed.
			AlertDialog.Builder editalert = new AlertDialog.Builder(mainActivity)

					.setTitle("Another download is currently in progress!").setMessage("Please wait until the download is in progress before starting another download.")

					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

			editalert.show();

		} else if (LVATabUtilities.isConnected()) {
			Log.d("BRIDENO", "Starting download task");
			DownloadTask tmpTask = new DownloadTask(mainActivity);
			downloadTasks.add(tmpTask);
			tmpTask.execute(videoToPlay.getFilename());

		} else {
			Log.d("BRIDENO", "Not connected to the internet");

			AlertDialog.Builder editalert = new AlertDialog.Builder(mainActivity)

			.setTitle("Please make sure you are connected to the internet.")

			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			editalert.show();
		}
	}

	/**
	 * An inner class, so each task holds a reference to the fragment that created it. Its
	 * activity, view and container fields are replaced in onAttach after a rotation.
	 * doInBackground returns null on success or an error text, and publishes progress as a
	 * percentage from 0 to 100.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, String> {

		private String urlBeingDownloaded;
		private Context context;
		private RelativeLayout relativeLayoutContainer;
		LVAVideosTabInterface videosTab;
		private int currentProgress = 0;
		private View view; // getView()
		private Activity activity;
		private int index;
		private int tab;
		private LVAVideo videoToDownload = videoToPlay; // the video shown when the download was asked for

		/**
		 * Must run while the fragment is attached, because getActivity() and getView() are read
		 * here to capture the container, view and activity.
		 */
		public DownloadTask(Context context) {
			this.context = context;
			relativeLayoutContainer = ((RelativeLayout) getActivity()
					.findViewById(LVAConstants.FRAGMENT_CONTAINER));
			videosTab = videosTabInterface;

			view = getView();
			activity = getActivity();
		}

		@Override
		protected String doInBackground(String... sUrl) {
			// A partial wake lock keeps the CPU running if the screen turns off mid-download. It
			// is released in the finally block on every path, including the early returns.
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "sleeplock");
			wakeLock.acquire();

			HttpURLConnection connection = null;

			InputStream input = null;
			OutputStream output = null;

			try {
				Log.d("BRIDENO", "LVAListViewTab doInBackground("
						+ sUrl[0] + ")");
				// Recorded before connecting, so downloadInProgressForVideoToPlay can match this
				// task as soon as it is running. It also serves as the key in fileLengths.
				urlBeingDownloaded = sUrl[0]; // The URL that is currently downloading
				URL url = new URL(LVATabUtilities.generateSignedUrl(sUrl[0]));

				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				Log.d("BRIDENO",
						"LVAListViewSubChapterTab connection.getResponseCode() - "
								+ connection.getResponseCode());
				// expect HTTP 200 OK
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Any status other than 200 ends the download without creating a file.
					// onPostExecute then logs this text as the error.
					return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
				}

				Log.d("BRIDENO", "urlBeingDownloaded - " + sUrl[0]);

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// A length of -1 is stored as is. The progress check below skips percentages when
				// the length is unknown.
				fileLengths.put(urlBeingDownloaded, fileLength);
				videosTab.updateFileSize(urlBeingDownloaded, fileLength);

				// download the file
				input = connection.getInputStream();

				// The same path playVideoFromFile reads. FileOutputStream truncates an existing
				// file, so "Refresh download" rewrites the video from scratch.
				output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videoToDownload.getDisplayName().replaceAll("\\s+", "") + ".mp4");

				// Reads 4 KB at a time and checks for cancellation between reads, so cancel(true)
				// stops the loop within one buffer.
				byte buffer[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(buffer)) != -1) {
					// stop if the task was cancelled
					if (isCancelled()) {
						return null;
					}
					total += count;
					// total is a long, so total * 100 cannot overflow for large files. For
					// example, 2,500,000 bytes out of 10,000,000 publishes 25.
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));

					output.write(buffer, 0, count);
				}
			} catch (Exception e) {
				// Every failure, including a bad URL, an I/O error or a missing storage directory,
				// becomes a non-null result. onPostExecute treats any non-null result as an error.
				return e.toString();
			} finally {
				// Both streams are closed before the connection is dropped. Errors while closing
				// are swallowed, so the wake lock is still released.
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();

				wakeLock.release();
			}

			// A null result signals success to onPostExecute.
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the download starts. An existing overlay is reset and
			// moved to the end of its parent's children so that it draws on top. Otherwise a new
			// overlay is built and added to this fragment's view.
			super.onPreExecute();

			// Check if a containerview already exists
			RelativeLayout tmpProgressView = (RelativeLayout) getActivity()
					.findViewById(LVAConstants.PROGRESS_VIEW);

			if (tmpProgressView != null) {
				Log.d("BRIDENO", "Progress view already exists!");
				// The static progressBar points at the bar most recently created by
				// createProgressViewLayout.
				progressBar.setProgress(0);
				tmpProgressView.setVisibility(View.VISIBLE);
				ViewGroup parent = (ViewGroup) tmpProgressView.getParent();
				parent.removeView(tmpProgressView);
				parent.addView(tmpProgressView);
			} else {

				Log.d("BRIDENO", "Creating new progress view");

				tmpProgressView = createProgressViewLayout(mainActivity);
				RelativeLayout tmpRelLayout = (RelativeLayout) LVAListViewSubChapterTab.this.getView();

				tmpRelLayout.addView(tmpProgressView);
			}

			RelativeLayout tmpLayout = (RelativeLayout) activity
					.findViewById(LVAConstants.FRAGMENT_CONTAINER);
			// The cancel button is added after the overlay, so it sits above it and stays
			// touchable even though the overlay swallows touches.
			addCancelDownloadButton(tmpLayout);

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

			String tmpString = "";

			// Necessary check, videoToPlay may be null if screen rotates
			try {
				// videoToPlay is null after onDestroy, for example during a rotation. The empty
				// string then matches no download URL.
				tmpString = videoToPlay.getFilename();
			} catch (NullPointerException e) {
			}

			// Only logs a change of percentage. The bar itself is updated further down.
			if (progress[0] != currentProgress) {
				Log.d("BRIDENO", "Progress - " + progress[0]);
				currentProgress = progress[0];
			}

			Log.d("BRIDENO", "urlBeingDownloaded - " + urlBeingDownloaded);
			Log.d("BRIDENO", "videoBeingDisplayedFilename - " + tmpString);

			// Only update the progress bar if the user is looking at this video
			// and the download has not been cancelled
			if ((tmpString != null) && tmpString.contains(urlBeingDownloaded) && (!isCancelled())) {
				RelativeLayout progressViewContainer = null;
				try {
					// Looked up through the task's activity field, which onAttach keeps pointing
					// at the current activity.
					progressViewContainer = (RelativeLayout) activity.findViewById(LVAConstants.PROGRESS_VIEW);
				} catch (NullPointerException e) {
					// Do nothing
					Log.d("BRIDENO",
							"LVAListViewSubChapterTab progressViewContainer is null, do nothing");
				}

				// After a rotation the new view has no overlay, so it is rebuilt, set to the
				// current percentage, and given a cancel button.
				if (progressViewContainer == null) {
					Log.d("BRIDENO", "Setting up new progressViewContainer");
					try {
						RelativeLayout tmpRelLayout = (RelativeLayout) activity
								.findViewById(LVAConstants.FRAGMENT_CONTAINER);
						progressViewContainer = createProgressViewLayout(tmpRelLayout
								.getContext());

						tmpRelLayout.addView(progressViewContainer);

						// createProgressViewLayout has just replaced the static progressBar, so
						// this call updates the bar that was added.
						progressBar.setIndeterminate(false);
						progressBar.setProgress(progress[0]);

						addCancelDownloadButton(tmpRelLayout);
					} catch (NullPointerException e) {
						Log.d("BRIDENO",
								"Waiting and hoping getView stops returning null...");
						e.printStackTrace();
					}
				} else {
					// This local bar, found by id, takes precedence over the static field for the
					// existing overlay.
					ProgressBar progressBar = (ProgressBar) mainActivity
							.findViewById(LVAConstants.PROGRESS_BAR);
					progressBar.setProgress(progress[0]);
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {

			int[] resultTmp;
			int screenWidth;
			int screenHeight;
			try {
				resultTmp = LVAButtonGroup
						.getScreenSize(mainActivity);
				screenWidth = resultTmp[0];
				screenHeight = resultTmp[1];
			} catch (NullPointerException e) {
				Log.d("BRIDENO",
						"LVAListViewTab onPostExecute() Activity isn't ready for getScreenSize() call");
			}

			// The toast uses the context captured when the task started.
			if (result == null) {
				Toast.makeText(context, "Download complete!",
						Toast.LENGTH_LONG).show();
			} else {
				Log.d("BRIDENO", "Download error: " + result);
			}

			String tmpString = "";

			// Necessary check, videoToPlay may be null if screen rotates
			try {
				tmpString = videoToPlay.getFilename();
			} catch (NullPointerException e) {
			}

			// Restore the play buttons and remove the cancel download button
			if ((tmpString != null) && urlBeingDownloaded != null
					&& urlBeingDownloaded.contains(tmpString) && !isCancelled()) {

				// Only runs when the finished download is for the video still on screen, so its
				// buttons are rebuilt and Delete can replace Download once the status reads as
				// downloaded.
				RelativeLayout relativeLayout = (RelativeLayout) mainActivity.findViewById(LVAConstants.FRAGMENT_CONTAINER);

				addPlayButtons(relativeLayout);
				removeCancelButton();
			}

			// Hide the progress overlay
			try {
				// The overlay is hidden whichever video finished. A NullPointerException from a
				// missing overlay or activity is ignored.
				mainActivity.findViewById(LVAConstants.PROGRESS_VIEW).setVisibility(
						View.GONE);
			} catch (NullPointerException e) {
				// progressViewContainer does not exist.
			}

		}
	} // End of DownloadTask class

	/*
	 * Create layout for the download progress display
	 */
	public RelativeLayout createProgressViewLayout(Context context) {

		// Builds a full-screen overlay in #303030 at 90% opacity, with a "Downloading..." label
		// and a 0–100 horizontal bar. The bar is stored in the static progressBar for later
		// updates. Its top margin is width times 0.05 on compact screens and 0.02 otherwise, and
		// its side margins are 20% of the width. On a compact 1080-wide screen that gives 54 and
		// 216.
		int[] result = LVAButtonGroup.getScreenSize(mainActivity);
		int screenWidth = result[0];
		int screenHeight = result[1];
		double heightOfLabel;

		if (LVATabUtilities.getDeviceSizeCategory() == "small"
				|| LVATabUtilities.getDeviceSizeCategory() == "normal"
				|| LVATabUtilities.getDeviceSizeCategory() == "undefined") {
			heightOfLabel = .05;
		} else {
			heightOfLabel = .02;
		}

		RelativeLayout progressViewContainer = new RelativeLayout(mainActivity);
		progressViewContainer.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		progressViewContainer.setAlpha((float) 0.90);
		progressViewContainer.setBackgroundColor(Color.parseColor("#303030"));
		progressViewContainer.setId(LVAConstants.PROGRESS_VIEW);
		progressViewContainer.setGravity(Gravity.CENTER);

		// Add "Downloading..." label
		TextView loadingLabel = new TextView(mainActivity);
		loadingLabel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		loadingLabel.setText("Downloading...");
		loadingLabel.setTextColor(Color.parseColor("#FFFFFF"));
		loadingLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		loadingLabel.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams layoutParams;

		progressBar = new ProgressBar(mainActivity,
				null,
				android.R.attr.progressBarStyleHorizontal);

		progressBar.setId(LVAConstants.PROGRESS_BAR);
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) (screenWidth * (.20)),
				(int) (screenWidth * heightOfLabel), (int) (screenWidth * (.20)), 0);
		progressBar.setLayoutParams(layoutParams);
		// With a maximum of 100, the published percentages can be passed to setProgress unchanged.
		progressBar.setMax(100);

		progressViewContainer.addView(progressBar);
		progressViewContainer.addView(loadingLabel);

		// Swallow touches so the views below can't be used during a download
		progressViewContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		return progressViewContainer;
	}


	/**
	 * Static and shared by every listener and task. It must be set before the inventory result
	 * arrives; otherwise the inventory listener returns without placing any buttons.
	 */
	public static void setVideoToPlay(LVAVideo newVideoToPlay) {
		videoToPlay = newVideoToPlay;
	}
	
	// The developer payload is not checked; every purchase is accepted.
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return true;
	}

	/*
	 * Listener for in-app billing process
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("BRIDENO", "purchaseFinishedListener");
			Log.d("BRIDENO", "purchase.getSku() - " + purchase.getSku());
			Log.d("BRIDENO",
					"videoToPlay.getProductId().toLowerCase() - "
							+ videoToPlay.getProductId().toLowerCase());

			// A failed or cancelled purchase is only logged; the buttons are left as they were.
			if (result.isFailure()) {

				Log.d("BRIDENO",
						"Failure response " + result.getResponse()
								+ " with message - " + result.getMessage());

			} else if ((purchase.getSku()).equalsIgnoreCase(videoToPlay
					.getProductId().toLowerCase())) {
				// Purchased THIS product

				Log.d("BRIDENO",
						"LVAListViewSubChapterTab Purchase Result");
				Log.d("BRIDENO",
						"Response - " + result.getResponse());
				Log.d("BRIDENO", "Message - " + result.getMessage());

				// The flag and the button swap are set inside the OK handler below, so they take
				// effect when the user presses OK.
				if (result.isSuccess()) {

					AlertDialog.Builder editalert = new AlertDialog.Builder(
							mainActivity)
							.setTitle("Purchase successful!")
							.setMessage(
									"Either select a chapter to instantly stream, or press 'Download' to save all of the chapters for offline viewing.")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Swaps the preview buttons for play buttons right
											// away. A new inventory query is not needed.
											purchasedThisProduct = true;
											removeButtons();

											RelativeLayout relativeLayout = (RelativeLayout) mainActivity
													.findViewById(LVAConstants.FRAGMENT_CONTAINER);
											addPlayButtons(relativeLayout);
										}
									});

					editalert.show();

				}
			} else if ((purchase.getSku()).equalsIgnoreCase(videoToPlay
					.getParentProductId().toLowerCase())) {
				// Purchased parent product

				Log.d("BRIDENO",
						"LVAListViewSubChapterTab Parent Product Purchase Result");
				Log.d("BRIDENO",
						"Response - " + result.getResponse());
				Log.d("BRIDENO", "Message - " + result.getMessage());

				if (result.isSuccess()) {

					AlertDialog.Builder editalert = new AlertDialog.Builder(
							mainActivity)
							.setTitle("Purchase successful!")
							.setMessage(
									"Either select a chapter to instantly stream, or press 'Download' to save all of the chapters for offline viewing.")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Owning the parent product unlocks every video that
											// names it as its parent.
											purchasedParentProduct = true;
											removeButtons();

											RelativeLayout relativeLayout = (RelativeLayout) mainActivity
													.findViewById(LVAConstants.FRAGMENT_CONTAINER);
											addPlayButtons(relativeLayout);
										}
									});

					editalert.show();

				}
			} else {

				// Reached when the returned SKU matches neither this video's product nor its
				// parent product.
				AlertDialog.Builder editalert = new AlertDialog.Builder(
						mainActivity)
						.setTitle("Purchase not successful")
						.setMessage("Sorry, please try again later")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});

				editalert.show();

			}
		}
	};

	/*
	 * Updates the purchase state and the buttons when the inventory is
	 * received. Is called on load.
	 */
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// Returns early when the helper has been disposed of or no video is selected. It then
			// sets the two ownership flags, checks the tab's other videos, and finally rebuilds
			// either the play or the preview buttons, unless this video is downloading.
			Log.d("BRIDENO", "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if ((iabHelper == null) || (videoToPlay == null))
				return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.d("BRIDENO", "Failed to query inventory: " + result);
				return;
			}

			Log.d("BRIDENO", "Query inventory was successful.");

			/*
			 * Check for items we own, passing each purchase through
			 * verifyDeveloperPayload().
			 */

			Purchase thisProduct = inventory.getPurchase(videoToPlay
					.getProductId().toLowerCase());
			// Owned means the inventory holds a purchase for the lowercased product id and that
			// purchase passes verifyDeveloperPayload.
			purchasedThisProduct = (thisProduct != null && verifyDeveloperPayload(thisProduct));

			Purchase parentProduct = inventory.getPurchase(videoToPlay
					.getParentProductId().toLowerCase());
			purchasedParentProduct = (parentProduct != null && verifyDeveloperPayload(parentProduct));

			Log.d("BRIDENO",
					"ProductId - "
							+ videoToPlay.getProductId().toLowerCase());
			Log.d("BRIDENO",
					"ParentProductId - "
							+ videoToPlay.getParentProductId().toLowerCase());
			Log.d("BRIDENO",
					"This video has "
							+ ((purchasedThisProduct == true) ? "been purchased"
									: "NOT been purchased"));
			Log.d("BRIDENO",
					"Parent video has "
							+ ((purchasedParentProduct == true) ? "been purchased"
									: "NOT been purchased"));

			// Ensure that we do not show "Purchase All" if we already
			// own an individual video
			if ((!purchasedThisProduct) && (!purchasedParentProduct)) {
				// If we have not purchased this video or the parent product, check other videos
				for (int i = 0; i < videosTabInterface.videoCount(); i++) {
					// Skips the displayed video's index. For example, with 5 videos and index 2,
					// products 0, 1, 3 and 4 are checked, and any one owned sets the flag.
					if (i != indexOfVideoToPlay) {
						// Skip over the current video as we know we have not purchased this
						Purchase purchase = inventory.getPurchase(videosTabInterface
								.getVideo(i).getProductId().toLowerCase());
						if (purchase != null && verifyDeveloperPayload(purchase)) {
							purchasedOtherIndividualProducts = true;
						}
					}
				}

			}

			// While this video is downloading, the buttons are left alone so that the cancel
			// button and overlay stay in place.
			if (!downloadInProgressForVideoToPlay()) {

				RelativeLayout relativeLayout = (RelativeLayout) mainActivity
						.findViewById(LVAConstants.FRAGMENT_CONTAINER);

				if ((purchasedThisProduct) || (purchasedParentProduct)) {
					// if product was purchased
					// Always remove any buttons and readd them again. Otherwise,
					// the "Preview" buttons from initial default state may still
					// be there
					removeButtons();
					addPlayButtons(relativeLayout);

					// Bring an existing progress view back to the front
					RelativeLayout progressViewContainer = ((RelativeLayout) mainActivity.findViewById(LVAConstants.PROGRESS_VIEW));

					// An overlay left from an earlier download is reset and moved back on top of
					// the rebuilt buttons.
					if (progressViewContainer != null) {
						Log.d("BRIDENO", "Progress view already exists!");
						progressBar.setProgress(0);
						progressViewContainer.setVisibility(View.VISIBLE);
						ViewGroup parent = (ViewGroup) progressViewContainer
								.getParent();
						parent.removeView(progressViewContainer);
						parent.addView(progressViewContainer);
					}
				} else {
					// not purchased
					// Always remove any buttons and readd them again. Otherwise, the
					// "Preview" buttons from initial default state may still be there
					removeButtons();
					// Not owned: preview buttons replace whatever was there.
					addPreviewButtons(relativeLayout);

				}

			}
		}
	};

	/*
	 * Handles a touch on one of the buttons, identified by its title.
	 */
	public void processButtonTouch(String buttonTouched) {

		// Dispatches on the button title, case-insensitively. Titles are matched exactly, except
		// that Delete and Cancel match by substring, and the delete check comes first. "Purchase"
		// and "Purchase All" are compared in full, so they never overlap.
		Log.d("BRIDENO", "LVAListViewSubChapterTab buttonTouched() - " + buttonTouched);

		if ((buttonTouched.equalsIgnoreCase("Free Preview"))
				| (buttonTouched.equalsIgnoreCase("Intro Video"))) {

			playFreePreviewVideo();

		} else if (buttonTouched.equalsIgnoreCase("Purchase")) {
			if (iabHelper != null) {
				// Clears the helper's busy marker, as in the list tap handler, so that a pending
				// inventory query does not block the purchase flow.
				iabHelper.flagEndAsync();
				iabHelper.launchPurchaseFlow(mainActivity, videoToPlay
						.getProductId().toLowerCase(), 10001,
						purchaseFinishedListener, "");
			}

		} else if (buttonTouched.equalsIgnoreCase("Purchase All")) {

			if (iabHelper != null) {
				iabHelper.flagEndAsync();
				// Buys the parent product, which covers the whole set of videos.
				iabHelper.launchPurchaseFlow(mainActivity, videoToPlay
						.getParentProductId().toLowerCase(), 10001,
						purchaseFinishedListener, "");
			}

		} else if (buttonTouched.equalsIgnoreCase("Refresh download")
				|| buttonTouched.equalsIgnoreCase("Download")) {

			downloadVideo();

		} else if (buttonTouched.equalsIgnoreCase("Details")) {
			// The base URL lets the description HTML refer to drawable resources by relative name.
			// The transparent background shows the dialog's background behind the page.
			WebView detailsWebView = new WebView(getActivity());
			detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/",
					videoToPlay.getDescription(), "text/html", "UTF-8", null);
			detailsWebView.setBackgroundColor(Color.TRANSPARENT);
			new AlertDialog.Builder(mainActivity)
					.setTitle("Details")
					.setView(detailsWebView)
					.setPositiveButton("Close",
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
							}).show();
		} else if (buttonTouched.contains("elete")) {

			// Add confirmation dialog for delete button

			new AlertDialog.Builder(mainActivity)
					.setTitle("Are you sure you would like to delete this video?")
					.setMessage("You will still be able to stream or download the video after you've deleted it.")
					.setPositiveButton("Yes, delete",

							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
									// The file is deleted before the buttons are rebuilt, so the
									// status check in addPlayButtons no longer reads 2 and
									// Download returns in place of Delete.
									videoToPlay.deleteVideo(getActivity());
									removeButtons();
									RelativeLayout relativeLayout = (RelativeLayout) mainActivity
											.findViewById(LVAConstants.FRAGMENT_CONTAINER);
									addPlayButtons(relativeLayout);
							}
							})
					.setNegativeButton("Cancel",

							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
							}).show();
		} else if (buttonTouched.contains("ancel")) {
			// Reached for the download's "Cancel" button. Any title containing "elete" was already
			// handled above.
			cancelDownload();
		}

	}

}
