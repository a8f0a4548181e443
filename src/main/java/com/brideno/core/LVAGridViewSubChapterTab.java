/*
 * Shows one tab's videos in a two-column grid, with in-app purchase buttons and a download overlay
 * for the selected video, all held in one Fragment. onAttach stores the host activity,
 * onCreateView reads the tab's property and video files, builds the grid and starts billing setup,
 * and onActivityCreated and onResume fill the grid's adapter. The billing inventory result decides
 * whether the preview buttons or the play buttons are laid out, and taps on those buttons come
 * back through processButtonTouch. A download runs in an inner AsyncTask that writes the video to
 * external storage and drives a progress overlay, and the Cancel button can stop it. Much of the
 * state (selected video, task list, billing helper, properties, progress bar) is static, so it is
 * shared across instances and outlives a single fragment.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Grid fragment for one tab's videos; it receives labels of touched buttons through
 * LVAButtonTouchHandlerInterface.processButtonTouch.
 */
public class LVAGridViewSubChapterTab extends Fragment implements LVAButtonTouchHandlerInterface {
	
	/**
	 * Loaded from tabDataFile in onCreateView and kept static. onActivityCreated, onResume,
	 * streamVideo and playEmbeddedVideo all index into it, so it must be set before any of them
	 * run.
	 */
	private static LVAVideo[] videos;
	private static final String videoBackground = "";
	/**
	 * A one-element array that is rebuilt every time preview or play buttons are laid out;
	 * removeButtons uses element 0 to find the layout to clear.
	 */
	private static LVAButtonGroup[] buttonGroups;
	/**
	 * Static, so running downloads stay reachable after this fragment is recreated. Finished tasks
	 * also stay in the list, so every loop filters by RUNNING status or by a URL match.
	 */
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	/**
	 * Content length of each download, keyed by the unsigned URL path; the value is -1 when the
	 * server sends no length.
	 */
	static Map<String, Integer> fileLengths = new HashMap<String, Integer>();
	/**
	 * Holds the bar from the most recent createProgressViewLayout call. onPreExecute and the
	 * inventory listener reset it through this field.
	 */
	private static ProgressBar progressBar;
	/**
	 * Static billing helper. It is created in onCreateView and disposed and nulled in onDestroy;
	 * the inventory callback checks it for null because setup can finish after destruction.
	 */
	public static IabHelper iabHelper;
	public static int selectedTab;
	public static int counterOfVideosBeingDownloaded;
	public static String tabDataFile;
	public static String propertiesFile = "";
	/**
	 * Request code passed to every launchPurchaseFlow call in this class.
	 */
	int requestId = 10001;
	/**
	 * Set in onAttach. Since onAttach runs before onCreateView, gridView() and the button builders
	 * can read the screen size through it.
	 */
	public static Activity mainActivity;
	/**
	 * Must be set from outside before grid taps, addPlayButtons or the inventory query run; it
	 * supplies the download status and the video list.
	 */
	public static LVAVideosTabInterface videosTabInterface;
	/**
	 * Grid position of the last tapped item, used to index videos for entry times and to skip the
	 * current video in the inventory loop.
	 */
	public static int indexOfVideoToPlay = 0;
	/**
	 * Ownership flags for this instance, filled by gotInventoryListener and by the purchase
	 * dialogs. They start false, so preview mode is the default until the inventory result
	 * arrives.
	 */
	Boolean purchasedThisProduct = false, purchasedParentProduct = false, purchasedOtherIndividualProducts = false;
	/**
	 * Static video whose buttons, thumbnail, purchase and download are acted on. It is set only
	 * through setVideoToPlay and is cleared in onDestroy.
	 */
	private static LVAVideo videoToPlay;
	private String packageName;  
	/**
	 * Key/value settings (BorderHEX, PreviewButtons, PlayButtons, ShowThumbnail) read from
	 * propertiesFile.
	 */
	static Map<String, String> viewProperties = new HashMap<>();
    /**
     * Created in gridView(); onActivityCreated, onResume and onDestroy swap its adapter.
     */
    GridView gridView;
    LVAButtonGroup cancelButton;
    /**
     * Set true only when videos already held a readable first element from an earlier instance
     * before being reloaded.
     */
    private boolean videosAlreadyLoaded = false;

    /*****************************
	 * Fragment Lifecycle Methods
	 *****************************/
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Requires the static propertiesFile and tabDataFile to be set before the view is created.
		// The properties are read first because gridView() parses BorderHEX for the grid's stroke
		// colour.
		Log.d("BRIDENO", "LVAListViewSubChapterTab onCreateView()");
		
		viewProperties = LVATabUtilities.readPropertiesFile(propertiesFile);
		
		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
	    // The root gets the FRAGMENT_CONTAINER id. Button, overlay and download code later find
	    // the root with activity.findViewById using this id.
	    relativeLayout.setId(LVAConstants.FRAGMENT_CONTAINER);
	    relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	    
	    relativeLayout.addView(gridView());

	    // Billing setup runs asynchronously. Whether it succeeds or fails, its callback asks for
	    // the inventory, and gotInventoryListener then picks the button set.
	    try {
		    iabHelper = new IabHelper(mainActivity, LVATabUtilities.getAppProperty("GooglePlayPublicKey"));
			iabHelper.startSetup(new
					IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result)
						{
							if (!result.isSuccess()) {
								Log.d("BRIDENO", "In-app Billing setup failed: " + result);
								
							} else {
								Log.d("BRIDENO", "In-app Billing is set up OK");
							}
							// The helper may already have been disposed and nulled by onDestroy
							// before setup finishes, hence the null check.
							if (iabHelper != null) iabHelper.queryInventoryAsync(gotInventoryListener);
						}
					});
		} catch (Exception e) {
		    e.printStackTrace();
			// Construction or setup errors leave the helper null, and null-guarded code then skips
			// billing.
			iabHelper = null;
		}
	    Log.d("BRIDENO", "");

	    // Probes the static array left by an earlier instance: a null or empty array throws, the
	    // exception is caught, and the flag stays false.
	    try {
	    	Log.d("BRIDENO", "getDisplayName - " + videos[0].getDisplayName());
	    	videosAlreadyLoaded = true;
	    } catch (Exception e) {
	    	Log.d("BRIDENO", "getDisplayName - NULL");
	    }
	    Log.d("BRIDENO", "");
	    
	    // The video list is reloaded on every view creation, whatever the probe found;
	    // onActivityCreated relies on it being set here.
	    videos = LVATabUtilities.readVideoVariables(tabDataFile);
	    return relativeLayout;
	}	
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("BRIDENO", "onAttach()");
    	mainActivity = activity;
    	RelativeLayout relativeLayoutContainer = (RelativeLayout) activity.findViewById(LVAConstants.FRAGMENT_CONTAINER);
    	
    	for (int i=0;i<downloadTasks.size();i++) {
    		downloadTasks.get(i).relativeLayoutContainer = relativeLayoutContainer;
    		downloadTasks.get(i).view = getView();
    		downloadTasks.get(i).activity = activity;
    	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);    
        
        int[] screenSize = LVAButtonGroup.getScreenSize(mainActivity);
        int screenWidth = screenSize[0], screenHeight = screenSize[1];
        
        // At most the first 25 videos go to this first adapter. For example, 40 videos give a
        // 25-element array holding indices 0 to 24. onResume, which runs later in the lifecycle,
        // sets an adapter over the full array.
        if (videos.length>25) {
        	LVAVideo[] tempVideos = new LVAVideo[25];
        	for (int i=0;i<tempVideos.length;i++) tempVideos[i] = videos[i];
        	// The width argument is always 0 here, because 0*screenWidth is 0.
        	gridView.setAdapter(new LVAGridViewSubChapterTabArrayAdapter(mainActivity, tempVideos, 0*screenWidth, screenHeight));
        } else {
        	gridView.setAdapter(new LVAGridViewSubChapterTabArrayAdapter(mainActivity, videos, 0*screenWidth, screenHeight));
        }
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// The tapped position is stored statically so that streamVideo and
        		// playVideoFromFile can read the entry time from videos at that index.
        		indexOfVideoToPlay = position;
                // Owners of the video or of its parent product play it; everyone else is sent into
                // the purchase flow.
                if (purchasedThisProduct || purchasedParentProduct) {
                    int videoStatus = videosTabInterface.isVideoDownloaded(LVATabUtilities.indexOfVideoToPlay);
                    Log.d("BRIDENO", "videoStatus - " + videoStatus);
                    
        			// Only status 2 plays the local file; status 4 and every other value stream
        			// it.
        			if (videoStatus == 4) {
                        streamVideo();
                    } else if (videoStatus == 2) { // Video file is downloaded
                        playVideoFromFile();
                    } else {
                    	streamVideo();
                    }
        		} else {
        			if (iabHelper != null) iabHelper.flagEndAsync();
    				// Buys the product id of the static videoToPlay lower-cased, not the tapped
    				// grid item; the result arrives in purchaseFinishedListener.
    				iabHelper.launchPurchaseFlow(mainActivity,
    					videoToPlay.getProductId().toLowerCase(),
    					requestId, purchaseFinishedListener, "");
        		}
            }
        });
        
        packageName = getActivity().getPackageName();
        
        gridView.getContext().getResources().getDisplayMetrics();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gridView.setAdapter(null);
    	videoToPlay = null;
    	// Disposes the shared static helper and nulls it, so callbacks that come in later see
    	// null.
    	if (iabHelper != null) iabHelper.dispose();
    	iabHelper = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        int[] screenSize = LVAButtonGroup.getScreenSize(mainActivity);
        int screenWidth = screenSize[0], screenHeight = screenSize[1];
        
        // Replaces whatever adapter is set with one over the full videos array, each time the
        // fragment resumes.
        gridView.setAdapter(new LVAGridViewSubChapterTabArrayAdapter(mainActivity, videos, 0*screenWidth, screenHeight));
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
	      
	/**************
	 * Gridview
	 **************/
	
	public RelativeLayout gridView() {
		
		// Reads the screen size through mainActivity, so onAttach must already have run.
		int[] screenSize = LVAButtonGroup.getScreenSize(mainActivity);
	    int screenWidth = screenSize[0], screenHeight = screenSize[1];
		
	    RelativeLayout gridViewContainer = new RelativeLayout(getActivity());
	    gridViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    
	    gridView = new GridView(getActivity());
		// Two columns wide.
		gridView.setNumColumns(2);
		
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
			    new int[] {Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF")});
		gradientDrawable.setAlpha(150);
		// The stroke is a quarter of a percent of the screen width, e.g. 0.0025 * 1920 = 4.8,
		// truncated to 4 px. If BorderHEX is missing from the properties, parseColor receives
		// null.
		gradientDrawable.setStroke((int) (0.0025*((double) screenWidth)), Color.parseColor(viewProperties.get("BorderHEX")));
        gridView.setBackgroundDrawable(gradientDrawable);
        
        double scalarYSize = 0.15, scalarXSize = 0.05, scalarXRightSize = 0.40, scalarYBottomSize = 0.05;
        // Padding is a share of the screen. On 1920x1200: top 0.15*1200 = 180, left 0.05*1920 =
        // 96, right 0.40*1920 = 768, and bottom 0.05*1920 = 96, because bottom is also taken from
        // the width. The large right padding leaves room for the button column and thumbnail
        // placed at x fractions 0.625 to 0.687.
        int topPadding = (int) Math.round(((double) screenHeight)*scalarYSize);
        int leftPadding = (int) Math.round(((double) screenWidth)*scalarXSize);
        int rightPadding = (int) Math.round(((double) screenWidth)*scalarXRightSize);
        int bottomPadding = (int) Math.round(((double) screenWidth)*scalarYBottomSize);
        
        int offset = 0 * screenWidth;
        
        gridViewContainer.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        gridViewContainer.addView(gridView);
        
        // A transparent cache hint and no overscroll keep the semi-transparent white background
        // from being painted over while the grid scrolls.
        gridView.setCacheColorHint(Color.TRANSPARENT);
        gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
        
	    return gridViewContainer; 
	}
	
	/*****************
	 *  Add Buttons
	 *****************/
	
	public void addPreviewButtons(RelativeLayout relativeLayout) {
		
		// Builds the buttons shown to users who own neither this video nor its parent product,
		// plus an optional thumbnail.
		int[] screenSize = LVAButtonGroup.getScreenSize(mainActivity);
	    int screenWidth = screenSize[0], screenHeight = screenSize[1];
	    
	    // The labels come from a comma-separated PreviewButtons property. For example "Free
	    // Preview,Purchase,Purchase All,estore" drops estore and leaves three buttons.
	    String[] previewButtons = viewProperties.get("PreviewButtons").split("\\,");
	    previewButtons = LVATabUtilities.removeString("estore", previewButtons);
        
	    // Owners of some other single video in the tab do not get the Purchase All button.
	    if (purchasedOtherIndividualProducts) previewButtons = LVATabUtilities.removeString("Purchase All", previewButtons);
        
        // Add preview buttons layout
        
        if (LVATabUtilities.getDeviceSizeCategory() != "small"
            	&& LVATabUtilities.getDeviceSizeCategory() != "normal"
            	&& LVATabUtilities.getDeviceSizeCategory() != "undefined") {
        	 // Two fixed layouts follow. The first branch uses a narrower, shorter button column
        	 // (width 0.200, height 0.080, text 0.035, left 0.675, top 0.45). The else branch uses
        	 // width 0.300, height 0.120, text 0.050, left 0.625, top 0.35. All values are
        	 // fractions passed to LVAButtonGroup.
        	 buttonGroups = new LVAButtonGroup[1];
     	    
     	    buttonGroups[0] = new LVAButtonGroup(mainActivity);
     	    buttonGroups[0].setId(0);
     	    buttonGroups[0].setGroupType(2);
     	    buttonGroups[0].setNumberOfButtons(previewButtons.length);
     	    buttonGroups[0].setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
     	    buttonGroups[0].setButtonTextColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
     	    buttonGroups[0].setButtonText(previewButtons);
     	    buttonGroups[0].setPadding((int) (0.0030*((double) screenWidth)));
     	    buttonGroups[0].setLeftMargin(0.675);
     	    buttonGroups[0].setTopMargin(0.45);
     	    buttonGroups[0].setButtonWidth(0.200);
     	    buttonGroups[0].setButtonHeight(0.080);
     	    buttonGroups[0].setButtonTextSize(0.035);
     	    
     	    // setUpButtonGroup adds the buttons to the given layout, so every setter must be
     	    // called before it.
     	    buttonGroups[0].setUpButtonGroup(relativeLayout); // buttons are added to the relativeLayout.
	    } else {
        	buttonGroups = new LVAButtonGroup[1];
    	        
    	    buttonGroups[0] = new LVAButtonGroup(mainActivity);
    	    buttonGroups[0].setId(0);
    	    buttonGroups[0].setGroupType(2);
    	    buttonGroups[0].setNumberOfButtons(previewButtons.length);
    	    buttonGroups[0].setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
    	    buttonGroups[0].setButtonTextColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
    	    buttonGroups[0].setButtonText(previewButtons);
    	    buttonGroups[0].setPadding((int) (0.0030*((double) screenWidth)));
    	    buttonGroups[0].setLeftMargin(0.625);
    	    buttonGroups[0].setTopMargin(0.35);
    	    buttonGroups[0].setButtonWidth(0.300);
    	    buttonGroups[0].setButtonHeight(0.120);
    	    buttonGroups[0].setButtonTextSize(0.050);
    	    buttonGroups[0].setUpButtonGroup(relativeLayout); // buttons are added to the relativeLayout.  
    	}
        
        // The thumbnail is added only when ShowThumbnail is exactly "true" and the size category
        // is large or xlarge.
        if ("true".equals(viewProperties.get("ShowThumbnail"))) {
	        if (LVATabUtilities.getDeviceSizeCategory() == "large" || LVATabUtilities.getDeviceSizeCategory() == "xlarge") {
	        	Log.d("BRIDENO", "Adding thumbnail - " + videoToPlay.getThumbnail(getActivity()));
	        	ImageView thumbnail = new ImageView(getActivity());
	        	thumbnail.setImageResource(videoToPlay.getThumbnail(getActivity()));
	        	// The thumbnail is 0.18 by 0.32 of the screen, placed at 0.687 and 0.10. On
	        	// 1920x1200 that is 345x384 px with margins of 1319 px left and 120 px top, which
	        	// puts it above the button column.
	        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (0.18*screenWidth), (int) (0.32*screenHeight));      
	        	layoutParams.setMargins((int) (0.687 * ((double) screenWidth)),(int) (0.10*((double) screenHeight)),0,0);   	            	            	
	        	thumbnail.setLayoutParams(layoutParams);
	    		thumbnail.setId(LVAConstants.PREVIEW_IMAGE);
	        	relativeLayout.addView(thumbnail);
	        }
        }
	}
	
	/**
	 * Builds the buttons for owners. It starts from the PlayButtons property and drops either the
	 * download or the delete entry, depending on whether the file is already stored.
	 */
	public void addPlayButtons(RelativeLayout relativeLayout) {
		
		int[] screenSize = LVAButtonGroup.getScreenSize(mainActivity);
	    int screenWidth = screenSize[0], screenHeight = screenSize[1];
	    
	    try {
		    String[] playButtons = viewProperties.get("PlayButtons").split("\\,");
		    
		    Log.d("BRIDENO", "addPlayButtons()");
	        Log.d("BRIDENO", "indexOfVideoToPlay - " + LVATabUtilities.indexOfVideoToPlay);
	        // Status 2 means the file is on the device (see the grid tap handler), so a download
	        // button is not needed.
	        if (videosTabInterface.isVideoDownloaded(LVATabUtilities.indexOfVideoToPlay) == 2) {
	        	Log.d("BRIDENO", "Downloaded! Remove download button");
	        	for (int i=0;i<playButtons.length;i++) {
	        		// Matching on "ownload" covers both "Download" and "Refresh download". Only
	        		// the first match is removed because of the break.
	        		if (playButtons[i].contains("ownload")) {
        				// Copies every element except index i into an array one shorter. Before
        				// the match, elements keep their index; after it they shift down one.
        				// Example: ["Stream","Download","Details"] with i=1 gives
        				// ["Stream","Details"].
        				String[] tempPlayButtons = new String[playButtons.length-1];
        				Boolean found = false;
        				for (int j=0;j<playButtons.length;j++) {
        					if (!found) {
	        					if (j != i) {
	        						tempPlayButtons[j] = playButtons[j];
	        					} else {
	        						found = true;
	        					}
	        				} else {
	        					tempPlayButtons[j-1] = playButtons[j];
	        				}
        				}
        				playButtons = tempPlayButtons;
	        			break;
	        		}
	        	}
	        } else {
	        	Log.d("BRIDENO", "Not downloaded, remove delete button");
	        	for (int i=0;i<playButtons.length;i++) {
	        		// Matching on "elete" finds a Delete label whatever its capital letter; as
	        		// above, only the first match is dropped.
	        		if (playButtons[i].contains("elete")) {
        				String[] tempPlayButtons = new String[playButtons.length-1];
        				Boolean found = false;
        				for (int j=0;j<playButtons.length;j++) {
        					if (!found) {
	        					if (j != i) {
	        						tempPlayButtons[j] = playButtons[j];
	        					} else {
	        						found = true;
	        					}
	        				} else {
	        					tempPlayButtons[j-1] = playButtons[j];
	        				}
        				}
        				playButtons = tempPlayButtons;
	        			break;
	        		}
	        	}
	        }
		    
		    // Same two layouts as the preview buttons, except that the else branch puts the column
		    // at top 0.420 instead of 0.35.
		    if (LVATabUtilities.getDeviceSizeCategory() != "small" && LVATabUtilities.getDeviceSizeCategory() != "normal" && LVATabUtilities.getDeviceSizeCategory() != "undefined") {
		    	buttonGroups = new LVAButtonGroup[1];
		        
		    	buttonGroups[0] = new LVAButtonGroup(mainActivity);
		    	buttonGroups[0].setId(0);
		    	buttonGroups[0].setGroupType(2);
		    	buttonGroups[0].setNumberOfButtons(playButtons.length);
		    	buttonGroups[0].setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
		    	buttonGroups[0].setButtonTextColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
		    	buttonGroups[0].setButtonText(playButtons);
		    	buttonGroups[0].setPadding((int) (0.0030*((double) screenWidth)));
		    	buttonGroups[0].setLeftMargin(0.675);
		    	buttonGroups[0].setTopMargin(0.45);
		    	buttonGroups[0].setButtonWidth(0.200);
		    	buttonGroups[0].setButtonHeight(0.080);
		    	buttonGroups[0].setButtonTextSize(0.035);
		    	buttonGroups[0].setUpButtonGroup(relativeLayout); // buttons are added to the relativeLayout.  
		    } else {
	        	buttonGroups = new LVAButtonGroup[1];
	    	        
	    	    buttonGroups[0] = new LVAButtonGroup(mainActivity);
	    	    buttonGroups[0].setId(0);
	    	    buttonGroups[0].setGroupType(2);
	    	    buttonGroups[0].setNumberOfButtons(playButtons.length);
	    	    buttonGroups[0].setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
	    	    buttonGroups[0].setButtonTextColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
	    	    buttonGroups[0].setButtonText(playButtons);
	    	    buttonGroups[0].setPadding((int) (0.0030*((double) screenWidth)));
	    	    buttonGroups[0].setLeftMargin(0.625);
	    	    buttonGroups[0].setTopMargin(0.420);
	    	    buttonGroups[0].setButtonWidth(0.300);
	    	    buttonGroups[0].setButtonHeight(0.120);
	    	    buttonGroups[0].setButtonTextSize(0.050);
	    	    buttonGroups[0].setUpButtonGroup(relativeLayout); // buttons are added to the relativeLayout.  
	    	}
	    	
	 	} catch (NullPointerException npe) {
	 		Log.d("BRIDENO", "addPlayButtons() NullPointerException");
	 		npe.printStackTrace();
	 	}
		
		// Add thumbnail
	    if ("true".equals(viewProperties.get("ShowThumbnail"))) {
	        if (LVATabUtilities.getDeviceSizeCategory() == "large" || LVATabUtilities.getDeviceSizeCategory() == "xlarge") {
	        	Log.d("BRIDENO", "Adding thumbnail - " + videoToPlay.getThumbnail(getActivity()));
	        	ImageView thumbnail = new ImageView(getActivity());
	        	thumbnail.setImageResource(videoToPlay.getThumbnail(getActivity()));
	        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (0.18*screenWidth), (int) (0.32*screenHeight));      
	        	layoutParams.setMargins((int) (0.687 * ((double) screenWidth)),(int) (0.10*((double) screenHeight)),0,0);   	            	            	
	        	thumbnail.setLayoutParams(layoutParams);
	    		thumbnail.setId(LVAConstants.PREVIEW_IMAGE);
	        	relativeLayout.addView(thumbnail);
	        }
        }
	}
	
	/**
	 * Adds a single "Cancel" button group, with id CANCEL_BUTTON, to the given layout. The
	 * download overlay is the only caller shown.
	 */
	public void addCancelDownloadButton(RelativeLayout relativeLayout) {
		
		int[] screenSize = LVAButtonGroup.getScreenSize(mainActivity);
	    int screenWidth = screenSize[0], screenHeight = screenSize[1];
	    
	    try {
		    if (LVATabUtilities.getDeviceSizeCategory() != "small" && LVATabUtilities.getDeviceSizeCategory() != "normal" && LVATabUtilities.getDeviceSizeCategory() != "undefined") {
                cancelButton = new LVAButtonGroup(mainActivity);
                cancelButton.setId(LVAConstants.CANCEL_BUTTON);
                cancelButton.setGroupType(2);
                cancelButton.setNumberOfButtons(1);
                cancelButton.setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
                cancelButton.setButtonTextColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
                cancelButton.setButtonText(new String[]{"Cancel"});
                cancelButton.setPadding((int) (0.0030*((double) screenWidth)));
                // The cancel button sits near the horizontal centre (left 0.45 or 0.425) and high
                // on the overlay (top 0.170). The else branch makes it larger: width 0.150, height
                // 0.125, text 0.060.
                cancelButton.setLeftMargin(0.45);
                cancelButton.setTopMargin(0.170);
                cancelButton.setButtonWidth(0.100);
                cancelButton.setButtonHeight(0.050);
                cancelButton.setButtonTextSize(0.025);
                cancelButton.setUpButtonGroup(relativeLayout); // buttons are added to the relativeLayout. 
		    } else {
                cancelButton = new LVAButtonGroup(mainActivity);
                cancelButton.setId(LVAConstants.CANCEL_BUTTON);
                cancelButton.setGroupType(2);
                cancelButton.setNumberOfButtons(1);
                cancelButton.setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
                cancelButton.setButtonTextColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
                cancelButton.setButtonText(new String[]{"Cancel"});
                cancelButton.setPadding((int) (0.0030*((double) screenWidth)));
                cancelButton.setLeftMargin(0.425);
                cancelButton.setTopMargin(0.170);
                cancelButton.setButtonWidth(0.150);
                cancelButton.setButtonHeight(0.125);
                cancelButton.setButtonTextSize(0.060);
                cancelButton.setUpButtonGroup(relativeLayout); // buttons are added to the relativeLayout. 
			}
		} catch (NullPointerException npe) {
			Log.d("BRIDENO", "addCancelDownloadButton() NullPointerException");
			npe.printStackTrace();
		}
	}
    
	@Override
	public void onPause() {
		super.onPause();
		Log.d("BRIDENO", "LVAListViewChapterTab onPause()");	
	}
	 
	/**
	 * Clears the children of the LinearLayout made by the last button group. It does nothing when
	 * no group was built yet, because buttonGroups is then null and the NullPointerException is
	 * caught.
	 */
	public void removeButtons() {
		try {
            // Looks up the layout through the activity by the id the group reports, so the group
            // must already have been attached by setUpButtonGroup.
            LinearLayout buttonLinearLayout = (LinearLayout) mainActivity.findViewById(buttonGroups[0].getLinearLayoutId());
			buttonLinearLayout.removeAllViews();
		} catch (NullPointerException e) {
			Log.d("BRIDENO", "LVAListViewSubChapterTab removeButtons() buttonGroups[0] doesn't exist");
		}
	}
	
	public void removeCancelButton() {
		try {
			// Removes whatever view has the CANCEL_BUTTON id from its parent. When none exists,
			// findViewById returns null and the exception is caught.
			Button button = (Button) mainActivity.findViewById(LVAConstants.CANCEL_BUTTON);
			ViewGroup parent = (ViewGroup) button.getParent();
			parent.removeView(button);
		} catch (NullPointerException npe) {
			Log.d("BRIDENO", "LVAListViewSubChapterTab removeCancelButton() Cancel button doesn't exist");
			npe.printStackTrace();
		}
	}
	 
	/**
	 * Opens the player on the preview file. The part of the name before its first dot is kept and
	 * .webm appended, so "intro.mp4" becomes "intro.webm" and "a.b.mp4" becomes "a.webm". Playback
	 * starts at 0.
	 */
	public void playFreePreviewVideo() {
		 
		Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", videoToPlay.getPreviewVideo().split("\\.")[0]+ ".webm");
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
	    intent.putExtra("com.brideno.EXTRA_PACKAGE", packageName);
	    startActivity(intent);
	}
	 
	public void streamVideo() {
	    Log.d("BRIDENO", "LVAGridViewSubChapterTab streamVideo()");
	    Log.d("BRIDENO", "videoToPlay.getVideoEntryTime() - " + videos[indexOfVideoToPlay].getVideoEntryTime());
	    Log.d("BRIDENO", "videoToPlay.getFilename() - " + videos[indexOfVideoToPlay].getDisplayName());
	    Log.d("BRIDENO", "indexOfVideoToPlay - " + indexOfVideoToPlay);
		Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
	    // Drops the last four characters (a three-letter extension with its dot) and asks for a
	    // signed URL to the .webm version. For example "lesson1.mp4" becomes a signed
	    // "lesson1.webm". The title comes from videoToPlay, while the entry time comes from
	    // videos[indexOfVideoToPlay].
	    intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", LVATabUtilities.generateSignedUrl(videoToPlay.getFilename().substring(0, videoToPlay.getFilename().length() - 4) + ".webm"));
	    intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", videos[indexOfVideoToPlay].getVideoEntryTime());
	    intent.putExtra("com.brideno.EXTRA_PACKAGE", packageName);
	    startActivity(intent);
	}
	
	public void playVideoFromFile() {
		Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
		// The path has to match the one DownloadTask writes: the external files dir, the display
		// name with all whitespace removed, and .mp4. For example "Intro Part 1" maps to
		// ".../IntroPart1.mp4".
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", mainActivity.getExternalFilesDir(null) + "/" + videoToPlay.getDisplayName().replaceAll("\\s+","") + ".mp4");
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", videos[indexOfVideoToPlay].getVideoEntryTime());
	    intent.putExtra("com.brideno.EXTRA_PACKAGE", packageName);
	    startActivity(intent);
	}
	 
	public void playEmbeddedVideo() {
	    Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
	    // Passes the raw filename of the grid-indexed video, with no signing or extension change,
	    // and starts at 0.
	    intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", videos[indexOfVideoToPlay].getFilename());
	    intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");    
	    intent.putExtra("com.brideno.EXTRA_PACKAGE", packageName);
	    startActivity(intent);
	}
	    
    /**
     * True when any running task's URL contains the base name of videoToPlay, i.e. its filename
     * minus the last four characters. Tasks whose URL is still null (before a 200 response) never
     * match.
     */
    public boolean downloadInProgressForVideoToPlay() {
    	
    	Boolean downloadInProgress = false;
    	for (int i=0;i<downloadTasks.size();i++) {
    		if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
    			Log.d("BRIDENO", "Download task for " + downloadTasks.get(i).urlBeingDownloaded + " is running");
    			if (downloadTasks.get(i).urlBeingDownloaded != null && downloadTasks.get(i).urlBeingDownloaded.contains(videoToPlay.getFilename().substring(0, videoToPlay.getFilename().length() - 4))) { // the task downloads the .webm of the file
        			Log.d("BRIDENO", "This matches! This video is currently downloading.");
    			downloadInProgress = true;
    			} else {
        			Log.d("BRIDENO", "No match. The video being downloaded isn't the video being shown on screen.");
        		}
    		}
    	}
    	return downloadInProgress;
    }
    
    /**
     * True when any listed task is running; downloadVideo uses it to allow only one download at a
     * time.
     */
    public boolean downloadInProgress() {
    	
    	Boolean downloadInProgress = false;
    	for (int i=0;i<downloadTasks.size();i++) {
    		if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
    			 downloadInProgress = true;
    		}
    	}
    	return downloadInProgress;
    }

    /**
     * Cancels every task whose URL contains the current video's base name, whether or not it is
     * running. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the buttons are
     * rebuilt and the overlay hidden here.
     */
    public void cancelDownload() {
    	
    	Log.d("BRIDENO", "Download canceled");
    	for (int i=0;i<downloadTasks.size();i++) {
    		if (downloadTasks.get(i).urlBeingDownloaded != null && downloadTasks.get(i).urlBeingDownloaded.contains(videoToPlay.getFilename().substring(0, videoToPlay.getFilename().length() - 4))) downloadTasks.get(i).cancel(true);
    	}
    	removeButtons();
    	RelativeLayout relativeLayout = (RelativeLayout) mainActivity.findViewById(LVAConstants.FRAGMENT_CONTAINER);
    	// Play buttons are rebuilt before the cancel button is removed. The overlay is then
    	// hidden, and a missing overlay is ignored.
    	addPlayButtons(relativeLayout);
    	removeCancelButton();
    	
    	try {
	    	RelativeLayout progressViewContainer = (RelativeLayout) getActivity().findViewById(LVAConstants.PROGRESS_VIEW);
	    	progressViewContainer.setVisibility(View.GONE);
    	} catch (NullPointerException npe) {}
    }
    
    public void downloadVideo() {

    	Log.d("BRIDENO", "LVAGridViewSubChapterTab downloadVideo()");
        // When any download is running, a dialog is shown and nothing is queued.
        if (downloadInProgress()) {
        	Log.d("BRIDENO", "Another download is currently in progress!");
    	    TextView tv = new TextView(mainActivity);
    	    
    	    new AlertDialog.Builder(mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
	        .setTitle("Another download is currently in progress!")
	        .setMessage("Please wait until the download is in progress before starting another download.")
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        })
	        .show();
        } else {
        	if (LVATabUtilities.isConnected()) {
        		Log.d("BRIDENO", "Starting download task");
        		// The task must be built while the fragment is attached, because its constructor
        		// reads getActivity() and getView().
        		DownloadTask downloadTask = new DownloadTask(mainActivity);
        		downloadTasks.add(downloadTask);
        		Log.d("BRIDENO", "URL to download - " + videoToPlay.getFilename().substring(0, videoToPlay.getFilename().length() - 4) + ".webm");
        		// The task receives the unsigned .webm path; doInBackground signs it itself. For
        		// example "lesson1.mp4" is queued as "lesson1.webm".
        		downloadTask.execute(videoToPlay.getFilename().substring(0, videoToPlay.getFilename().length() - 4) + ".webm");
               
            } else {
            	Log.d("BRIDENO", "Not connected to the internet");
            	new AlertDialog.Builder(mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("Please make sure you are connected to the internet.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
            }     
        }
    }
    
    /**
     * Builds a full-screen, dark, 90% opaque overlay holding a horizontal progress bar, a
     * "Downloading..." label and a Cancel button. It also replaces the static progressBar with the
     * new bar.
     */
    public RelativeLayout createProgressViewLayout(Context context) {
    	
    	int[] screenSize = LVAButtonGroup.getScreenSize(mainActivity);
        int screenWidth = screenSize[0], screenHeight = screenSize[1];
        
    	double margin = 0.02;
		// The vertical margin of the bar is 0.02 or 0.05 of the screen width, depending on the
		// same size check the buttons use.
		if (LVATabUtilities.getDeviceSizeCategory() != "small" && LVATabUtilities.getDeviceSizeCategory() != "normal" && LVATabUtilities.getDeviceSizeCategory() != "undefined") margin = 0.02;
		else margin = 0.05;
		

		RelativeLayout progressViewLayout = new RelativeLayout(mainActivity);
		progressViewLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		progressViewLayout.setAlpha(0.9f);
		progressViewLayout.setBackgroundColor(Color.parseColor("#303030"));
		progressViewLayout.setId(LVAConstants.PROGRESS_VIEW);
		progressViewLayout.setGravity(Gravity.CENTER);
		
		TextView downloadingLabel = new TextView(mainActivity);
		downloadingLabel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		downloadingLabel.setText("Downloading...");
		downloadingLabel.setTextColor(Color.parseColor("#FFFFFF"));
		downloadingLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		downloadingLabel.setGravity(Gravity.CENTER_HORIZONTAL);

		progressBar = new ProgressBar(mainActivity, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setId(LVAConstants.PROGRESS_BAR);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The bar is inset 0.2 of the screen width on each side. On 1920 px wide that is 384 px
		// per side and 96 px from the top when margin is 0.05.
		layoutParams.setMargins((int) (0.2*((double) screenWidth)),(int) (margin*screenWidth),(int) (0.2*((double) screenWidth)),0);
		progressBar.setLayoutParams(layoutParams);
		// A maximum of 100 matches the whole-percent values from doInBackground.
		progressBar.setMax(100);
		progressViewLayout.addView(progressBar);
		progressViewLayout.addView(downloadingLabel);
		
		// Returning true consumes every touch, so the grid and the buttons under the overlay get
		// no taps while it is shown.
		progressViewLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	return true;
            }
        });
		
		addCancelDownloadButton(progressViewLayout);
		
		return progressViewLayout;
    }
	
	public static void setVideoToPlay(LVAVideo newVideoToPlay) {
		videoToPlay = newVideoToPlay;
	} 
	
	/**
	 * Downloads one video to external storage. It reports percent progress to the overlay and, on
	 * success, swaps the buttons if the finished file is the video on screen. The view and
	 * activity fields are rebound in onAttach when the fragment reattaches.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, String> {
	      
        private Context context;
        private String urlBeingDownloaded;
        private int currentProgress = 0;
        private int index;
        private int tab;
        private RelativeLayout relativeLayoutContainer;
        LVAVideosTabInterface videosTab;
        private View view;
        private Activity activity;
        
        public DownloadTask(Context context) {
            this.context = context;
            // Reads the outer fragment's activity and view at construction; both must be available
            // at that point.
            relativeLayoutContainer = (RelativeLayout) getActivity().findViewById(LVAConstants.FRAGMENT_CONTAINER);
            videosTab = videosTabInterface;
            view = getView();
            activity = getActivity();
        }
        
		@Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            String videoName = "";
            
            // take CPU lock to prevent CPU from going off if the user presses the power button during the download
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off. It is released in
            // the outer finally, whatever path the download takes.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleeplock");
            wakeLock.acquire();
            
            try {
	            try {
	            	
	            	Log.d("BRIDENO", "LVAListViewTab doInBackground(" + sUrl[0] + ")");
	            	
	            	// Only the request URL is signed; sUrl[0] stays unsigned, so later substring
	            	// matches against filenames still work.
	            	URL url = new URL(LVATabUtilities.generateSignedUrl(sUrl[0]));
	                connection = (HttpURLConnection) url.openConnection();
	                connection.connect();
	                
	            	Log.d("BRIDENO", "LVAListViewSubChapterTab connection.getResponseCode() - " + connection.getResponseCode());
	                
	                // Any status other than 200 returns an error text before urlBeingDownloaded is
	                // set. Such a task never matches a video in the search loops.
	                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	                    return "Server returned HTTP " + connection.getResponseCode()+ " " + connection.getResponseMessage();
	                }
	                
	                urlBeingDownloaded = sUrl[0];
	                
	                Log.d("BRIDENO", "urlBeingDownloaded - " + sUrl[0]);
	                
	                // getContentLength returns -1 when the length is unknown, and then no progress
	                // is published.
	                int fileLength = connection.getContentLength();
	                fileLengths.put(urlBeingDownloaded, fileLength);
	                videosTab.updateFileSize(urlBeingDownloaded, fileLength);
	
	                input = connection.getInputStream();
	                // The output name comes from the static videoToPlay at the time the response
	                // arrives, not when the task was queued.
	                videoName = LVAGridViewSubChapterTab.videoToPlay.getDisplayName();
	                output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videoName.replaceAll("\\s+","") + ".mp4");
	            	byte data[] = new byte[4096];
	                long total = 0;
	                int count;
	                
	                while ((count = input.read(data)) != -1) {
	                	
	                	// allow canceling
	                	if (isCancelled()) {
	                		break;
	                	}
		                total += count;
		                // publishing the progress....
		                if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));
		                output.write(data, 0, count);
	                }
	            } catch (Exception e) {
	                // Any exception becomes the result text, which onPostExecute logs as a
	                // download error; a null result means success.
	                return e.toString();
	            } finally {
	                try {
	                    // Output is closed before input. Close errors are ignored so that the
	                    // connection is still disconnected.
	                    if (output != null) output.close();
	                    if (input != null) input.close();
	                    	
	                } catch (IOException ignored) {
	                }
	                
	                if (connection != null) connection.disconnect();
	            }
            } finally {
            	wakeLock.release();
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Reuses an existing overlay: the bar is reset to 0 and the overlay made visible.
            // Removing and re-adding it makes it the last child, so it is drawn above the buttons
            // added since.
            RelativeLayout progressViewContainer = (RelativeLayout) getActivity().findViewById(LVAConstants.PROGRESS_VIEW);
    		if (progressViewContainer!=null) {
    			Log.d("BRIDENO", "Progress view already exists!");
    			progressBar.setProgress(0);
    			progressViewContainer.setVisibility(View.VISIBLE);
    			
    			ViewGroup parent = (ViewGroup) progressViewContainer.getParent();
    			parent.removeView(progressViewContainer);
    			parent.addView(progressViewContainer);
    		
    		} else {
    			Log.d("BRIDENO", "Creating new progress view");
    			progressViewContainer = createProgressViewLayout(mainActivity);
    			 
    			// The fragment's root, built in onCreateView as a RelativeLayout, receives the new
    			// overlay.
    			final RelativeLayout fragmentContainer = (RelativeLayout) getView();
    			fragmentContainer.addView(progressViewContainer);
    		}
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            RelativeLayout progressViewContainer = null;
            // This value is used when videoToPlay is null, so the check below is against a name
            // that no real URL is expected to contain.
            String videoBeingDisplayedFilename = "videoBeingDisplayedIsNull";
            try {
                videoBeingDisplayedFilename = videoToPlay.getFilename().substring(0, videoToPlay.getFilename().length() - 4);
            } catch (NullPointerException npe) {}
            
            // Logs only when the percentage changes.
            if (progress[0] != currentProgress) {
            	Log.d("BRIDENO", "Progress - " + progress[0]);
            	currentProgress = progress[0];
            }
            
            // Only the download of the video on screen moves the overlay; other downloads and
            // cancelled ones update nothing.
            if (videoBeingDisplayedFilename != null && urlBeingDownloaded.contains(videoBeingDisplayedFilename) && !isCancelled()) {
            	try {
                	progressViewContainer = (RelativeLayout) activity.findViewById(LVAConstants.PROGRESS_VIEW);
                } catch (NullPointerException npe) {
                	Log.d("BRIDENO", "LVAListViewSubChapterTab progressViewContainer is null, do nothing");
                }
                
        		// No overlay was found (for example after the activity was recreated), so a new
        		// one is built inside the fragment container and set to the current percent.
        		if (progressViewContainer==null) { // Progress bar does not exist yet
        			Log.d("BRIDENO", "Setting up new progressViewContainer");
        			
        			try {
        				RelativeLayout fragmentContainer = (RelativeLayout) activity.findViewById(LVAConstants.FRAGMENT_CONTAINER);
	        			progressViewContainer = createProgressViewLayout(fragmentContainer.getContext());
	        			fragmentContainer.addView(progressViewContainer);
	        			progressBar.setIndeterminate(false);
	        			progressBar.setProgress(progress[0]);
        			} catch (NullPointerException npe) {
        				Log.d("BRIDENO", "Waiting and hoping getView stops returning null...");
        				npe.printStackTrace();
        			}

        		} else { // Progress bar already exists 
        			// Looks the bar up by id in the current activity instead of using the static
        			// field.
        			ProgressBar progressBar = (ProgressBar) activity.findViewById(LVAConstants.PROGRESS_BAR);
        			progressBar.setProgress(progress[0]);
        			
        			View cancelButtonView = activity.findViewById(LVAConstants.CANCEL_BUTTON);
        			if (cancelButtonView==null) { // When the Cancel button doesn't yet exist
	            		Log.d("BRIDENO", "Need to add cancel button");
	            		RelativeLayout fragmentContainer = (RelativeLayout) activity.findViewById(LVAConstants.FRAGMENT_CONTAINER);
	        		}
        		}
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
        	Log.d("BRIDENO", "onPostExecute");
            // A null result means doInBackground finished without an early return.
            if (result != null) {
            	Log.d("BRIDENO", "Download error: "+result);
            } else {
            	Toast.makeText(context,"Download complete!", Toast.LENGTH_LONG).show();
        	    Log.d("BRIDENO", "Download complete!");
        	}
            String videoBeingDisplayedFilename = "";
            try {
                videoBeingDisplayedFilename = videoToPlay.getFilename();
                Log.d("BRIDENO", "videoBeingDisplayedFilename - " + videoBeingDisplayedFilename);
            } catch (NullPointerException npe) {}

            // The length check guards the four-character substring below: names shorter than four
            // characters would throw there.
            if (videoBeingDisplayedFilename != null && videoBeingDisplayedFilename.length() >= 4 && urlBeingDownloaded != null) {
	            // Play buttons are added only when the finished file is the video on screen and
	            // the task was not cancelled.
	            if (urlBeingDownloaded.contains(videoBeingDisplayedFilename.substring(0, videoBeingDisplayedFilename.length() - 4)) && !isCancelled()) {
	            	RelativeLayout relativeLayout = (RelativeLayout) mainActivity.findViewById(LVAConstants.FRAGMENT_CONTAINER);
	            	addPlayButtons(relativeLayout);
	            	removeCancelButton();
	        	}
            }

        	try {
    	    	// The overlay is hidden once the task finishes; a missing overlay is ignored.
    	    	RelativeLayout progressViewContainer = (RelativeLayout) mainActivity.findViewById(LVAConstants.PROGRESS_VIEW);
    	    	progressViewContainer.setVisibility(View.GONE);
        	} catch (NullPointerException npe) {}
        }
    }
	 
	@Override
	public void processButtonTouch(String buttonTouched) {
		
		// Labels are matched case-insensitively. Exact labels are tested first, then the
		// substrings "elete" and "ancel", so a Delete label must not match the exact labels above.
		Log.d("BRIDENO", "LVAGridViewSubChapterTab buttonTouched() - " + buttonTouched);
		
		if (buttonTouched.equalsIgnoreCase("Free Preview") | buttonTouched.equalsIgnoreCase("Intro Video")) {
			
			// "Free Preview" and "Intro Video" both play the preview file.
			playFreePreviewVideo();
			 
		} else if (buttonTouched.equalsIgnoreCase("Purchase")) {
			
			if (iabHelper != null) iabHelper.flagEndAsync();
			// Buys the single video; the result arrives in purchaseFinishedListener with
			// requestId.
			iabHelper.launchPurchaseFlow(mainActivity,
				videoToPlay.getProductId().toLowerCase(),
				requestId, purchaseFinishedListener, "");
			
		} else if (buttonTouched.equalsIgnoreCase("Purchase All")) {
			
			if (iabHelper != null) iabHelper.flagEndAsync();
	        // Buys the parent product. Ownership of it opens every video whose parent product id
	        // matches.
	        iabHelper.launchPurchaseFlow(mainActivity,
	        	videoToPlay.getParentProductId().toLowerCase(),
	        	requestId, purchaseFinishedListener, "");
	        
		} else if (buttonTouched.equalsIgnoreCase("Refresh download") | buttonTouched.equalsIgnoreCase("Download")) {
			
			// Both download labels start the same task; downloadVideo refuses to start one while
			// another is running.
			downloadVideo();	
			
		} else if (buttonTouched.equalsIgnoreCase("Details")) {
			
			WebView details = new WebView(getActivity());
			// Shows the video's HTML description. The base URL lets the HTML refer to drawable
			// resources by relative path.
			details.loadDataWithBaseURL("file:///android_res/drawable/", videoToPlay.getDescription(), "text/html", "UTF-8", null);
			details.setBackgroundColor(Color.TRANSPARENT);
			new AlertDialog.Builder(mainActivity)
			.setTitle("Details")
			.setView(details)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
			 
		} else if (buttonTouched.contains("elete")) {
			
			new AlertDialog.Builder(mainActivity)
			.setTitle("Are you sure you would like to delete this video?")
			.setMessage("You will still be able to stream or download the video after you've deleted it.")
			.setPositiveButton("Yes, delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After the file is deleted, the buttons are rebuilt; addPlayButtons queries
					// the download status again, so the delete button gives way to the download
					// button.
					videoToPlay.deleteVideo(getActivity());
					removeButtons();
					RelativeLayout relativeLayout = (RelativeLayout) mainActivity.findViewById(LVAConstants.FRAGMENT_CONTAINER);
					addPlayButtons(relativeLayout);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) { 
			        // Cancel deletion
			    }
			})
			.show();
			 
		 } else if (buttonTouched.contains("ancel")) { // Cancel Download
			 
			 // Reached by the overlay's Cancel button, whose label contains "ancel".
			 cancelDownload();
			 
		 }
	 }
	 
	 /*************
	  * IAP
	  *************/
	 
	 boolean verifyDeveloperPayload(Purchase p) {
	        String payload = p.getDeveloperPayload();
	        return true;
	    }
	    
	 /**
	  * Handles the result of any purchase flow started here. It matches the SKU first against the
	  * video's own product and then against its parent; anything else shows a failure dialog.
	  */
	 IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result,Purchase purchase){
			
			Log.d("BRIDENO", "purchaseFinishedListener");
	        Log.d("BRIDENO", "purchase.getSku() - " + purchase.getSku());
	        Log.d("BRIDENO", "videoToPlay.getProductId().toLowerCase() - " + videoToPlay.getProductId().toLowerCase());
		    
	        if (result.isFailure()){
				// Handle error
	        	Log.d("BRIDENO", "Failure response " + result.getResponse() + " with message - " + result.getMessage());
			} else if (purchase.getSku().equalsIgnoreCase(videoToPlay.getProductId().toLowerCase())) {
				Log.d("BRIDENO", "LVAListViewSubChapterTab Purchase Result");
				Log.d("BRIDENO", "Response - " + result.getResponse());
				Log.d("BRIDENO", "Message - " + result.getMessage());
				if (result.isSuccess()) {
					new AlertDialog.Builder(mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle("Purchase successful!")
					.setMessage("Either select a chapter to instantly stream, or press 'Download' to save all of the chapters for offline viewing.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	// The ownership flag is set only after the user taps OK. Until then, a
			            	// grid tap still goes into the purchase flow.
			            	purchasedThisProduct = true;
			            	removeButtons();
			        		RelativeLayout relativeLayout = (RelativeLayout) mainActivity.findViewById(LVAConstants.FRAGMENT_CONTAINER);
			        		addPlayButtons(relativeLayout);
			            }
			        })
					.show();
				}
			} else if (purchase.getSku().equalsIgnoreCase(videoToPlay.getParentProductId().toLowerCase())) {
				Log.d("BRIDENO", "LVAListViewSubChapterTab Parent Product Purchase Result");
				Log.d("BRIDENO", "Response - " + result.getResponse());
				Log.d("BRIDENO", "Message - " + result.getMessage());
				if (result.isSuccess()) {
					new AlertDialog.Builder(mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle("Purchase successful!")
					.setMessage("Either select a chapter to instantly stream, or press 'Download' to save all of the chapters for offline viewing.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	purchasedParentProduct = true;
			            	removeButtons();
			        		RelativeLayout relativeLayout = (RelativeLayout) mainActivity.findViewById(LVAConstants.FRAGMENT_CONTAINER);
			        		addPlayButtons(relativeLayout);
			            }
			        })
					.show();
				}
			} else {
				new AlertDialog.Builder(mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle("Purchase not successful")
				.setMessage("Sorry, please try again later")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        })
				.show();
			}
		}
	};
	
	/**
	 * Decides which buttons to show once the inventory is known. It sets the three ownership
	 * flags, then lays out preview buttons for non-owners or play buttons for owners, unless this
	 * video is downloading.
	 */
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
	    Inventory inventory) {
			Log.d("BRIDENO", "Query inventory finished.");
			// Skipped when the helper was disposed or no video is selected, because both are
			// needed below.
			if (iabHelper != null && videoToPlay != null) {
				// Is it a failure?
				if (result.isFailure()) {
					Log.d("BRIDENO", "Failed to query inventory: " + result);
				} else {
					Log.d("BRIDENO", "Query inventory was successful.");
					/*
					* Check for items we own. Notice that for each purchase, we check
					* the developer payload to see if it's correct! See
					* verifyDeveloperPayload().
					*/
					Purchase thisProductPurchase = inventory.getPurchase(videoToPlay.getProductId().toLowerCase());
					// Owned means the inventory holds a purchase for the product id, lower-cased,
					// and verifyDeveloperPayload accepts it.
					purchasedThisProduct = (thisProductPurchase != null && verifyDeveloperPayload(thisProductPurchase));
					Purchase parentProductPurchase = inventory.getPurchase(videoToPlay.getParentProductId().toLowerCase());
					purchasedParentProduct = (parentProductPurchase != null && verifyDeveloperPayload(parentProductPurchase));
	            
					Log.d("BRIDENO", "ProductId - " + videoToPlay.getProductId().toLowerCase());
					Log.d("BRIDENO", "ParentProductId - " + videoToPlay.getParentProductId().toLowerCase());
	            
					Log.d("BRIDENO", "This video has " + (purchasedThisProduct ? "been purchased" : "NOT been purchased"));
					Log.d("BRIDENO", "Parent video has " + (purchasedParentProduct ? "been purchased" : "NOT been purchased"));

					// The loop over the other videos runs only for users who own neither product.
					// Owning any one of them hides Purchase All in addPreviewButtons.
					if (!purchasedThisProduct && !purchasedParentProduct) {
						for (int i=0;i<videosTabInterface.videoCount();i++) {
							if (i != indexOfVideoToPlay) {
								Purchase tempProductPurchase = inventory.getPurchase(videosTabInterface.getVideo(i).getProductId().toLowerCase());
								if (tempProductPurchase != null && verifyDeveloperPayload(tempProductPurchase)) {
									purchasedOtherIndividualProducts = true;
								}
							}
						}
					}
				
					// While this video is downloading, its overlay and cancel button stay as they
					// are.
					if (!downloadInProgressForVideoToPlay()) { // Only update buttons when this video isn't being downloaded
					
						RelativeLayout relativeLayout = (RelativeLayout) mainActivity.findViewById(LVAConstants.FRAGMENT_CONTAINER);
						if (!purchasedThisProduct && !purchasedParentProduct) {
							removeButtons();
							addPreviewButtons(relativeLayout);
						} else {
		            		removeButtons();
		            		addPlayButtons(relativeLayout);
		            	
		            		// Any existing overlay is moved back to the top of its parent so that
		            		// it covers the play buttons just added.
		            		RelativeLayout progressViewContainer = (RelativeLayout) mainActivity.findViewById(LVAConstants.PROGRESS_VIEW);
		            		if (progressViewContainer!=null) {
		            			Log.d("BRIDENO", "Progress view already exists!");
		            			progressBar.setProgress(0);
		            			progressViewContainer.setVisibility(View.VISIBLE);
		    			
		            			ViewGroup parent = (ViewGroup) progressViewContainer.getParent();
		            			parent.removeView(progressViewContainer);
		            			parent.addView(progressViewContainer);
		    		
		            		}
						}
					} 
				}
			}
		}
	};
	
}
