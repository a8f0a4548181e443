/*
 * Builds an about screen as a support-library fragment: onCreateView assembles a full-screen
 * RelativeLayout holding a rounded, bordered HTML details pane and one button group, all sized as
 * fractions of the screen and configured from a per-tab properties map. Button touches arrive
 * through processButtonTouch, which clears every direct child tagged with the pane id and then
 * adds either a VideoView playing the about video or a fresh details pane. The pane geometry
 * fields set in onCreateView are shared by createDetailsPane and playAboutVideo, so the video
 * fills roughly the same rectangle as the pane's rounded background. The video URI is built in
 * onActivityCreated, after the view exists.
 */
package com.brideno.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.brideno.ChristophDelpBasicTechniques.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own touch listener for the video, which toggles the media controller, and as the
 * handler its button group reports touches to.
 */
public class LVAAboutTabWithButtons extends Fragment implements MediaPlayer.OnPreparedListener, 
																View.OnTouchListener,  LVAButtonTouchHandlerInterface {
		
	 /**
	  * One controller, created in onCreateView, is reused for every video this fragment plays and
	  * is hidden again on stop and whenever panes are removed.
	  */
	 MediaController controller;	 
	 private final String videoBackground = "";
	 // variables to define the positioning of the video and the details panes
	 double outerPaneWidthPercentage,
            outerPaneHeightPercentage,
            outerPaneLeftPercentage,
            outerPaneTopPercentage,
            innerPaneLeftMargin,
            innerPaneTopMargin,
            innerPaneWidth,
            innerPaneHeight;
	 
     public static String tabDataFile,
                        propertiesFile;

    /**
     * position defaults to 0 and picks the properties file "properties_tab"+position in
     * onCreateView, so setPosition has to be called before the view is created.
     */
    private int indexOfVideoToPlay=0,
				position;
		
	// tab variables

    private Map<String, String> viewProperties = new HashMap<String, String>();
    private LVAVideo[] videos;
	
	// buttons
	private LVAButtonGroup[] buttonGroups;
	
	// video variables

	private String aboutVideo;
			
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them;
	 * configuration goes through setPosition instead.
	 */
	public LVAAboutTabWithButtons ( ) {

	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The FRAGMENT_CONTAINER id is how removeAllPanes, playAboutVideo and showDetailsPane find
		// this root again through getView().
		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
		relativeLayout.setId(LVAConstants.FRAGMENT_CONTAINER);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


		int scrW, // screen dimensions
			scrH;
				
		// get handles to screen height and width
		int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
		scrW = screenSize[0];
		scrH = screenSize[1];		
				
		// set up a media controller to overlay onto videos
		controller = new MediaController(getActivity());		
				
		SurfaceView surfaceView = new SurfaceView(getActivity());
		surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		relativeLayout.addView(surfaceView);

		
		// read the tab properties file and populate tab variables
		viewProperties=LVATabUtilities.readPropertiesFile("properties_tab"+position);
		
		// read the video variables
		videos=LVATabUtilities.readVideoVariables ("tab1data");
		
		setUpActionBar();

        // The outer multipliers derive the rounded background from the inner pane, enlarging width
        // and height by 7% and 9% and pulling the margins in to 85%, so the border surrounds the
        // text; with innerPaneWidth 0.5 and innerPaneLeftMargin 0.075 on a 1280-wide screen, text
        // is 640 px at x 96 and the background 684 px at x 81.
        outerPaneWidthPercentage = 1.07;
        outerPaneHeightPercentage = 1.09;
        outerPaneLeftPercentage = 0.85;
        outerPaneTopPercentage  = 0.85;


        // Smaller devices read the inner pane fractions from the tab properties, so those four
        // keys must exist and parse as doubles or parseDouble throws; larger devices use fixed
        // fractions of screen width and height.
        if (
                LVATabUtilities.getDeviceSizeCategory() == "small" ||
                        LVATabUtilities.getDeviceSizeCategory() == "normal" ||
                        LVATabUtilities.getDeviceSizeCategory() == "undefined"
                ) {
            innerPaneLeftMargin  =  Double.parseDouble(viewProperties.get("ContentXiPhone"));
            innerPaneTopMargin   =  Double.parseDouble(viewProperties.get("ContentYiPhone"));
            innerPaneWidth       =  Double.parseDouble(viewProperties.get("ContentWidthiPhone"));
            innerPaneHeight      =  Double.parseDouble(viewProperties.get("ContentHeightiPhone"));
        } else {
            innerPaneLeftMargin  =  0.075;
            innerPaneTopMargin   =  0.2;
            innerPaneWidth       =  0.5;
            innerPaneHeight      =  0.65;
        }

        // Added only after the margins above are set, because createDetailsPane reads them.
        View detailsPane = createDetailsPane();
        relativeLayout.addView(detailsPane);

        // Labels are split on commas without trimming, so each entry must match the text tested in
        // processButtonTouch exactly apart from case; the entry count sets the number of buttons.
        String[] aboutButtons = (viewProperties.get("AboutButtons").split("\\,"));

		// Both branches configure the group identically apart from its position and the button and
		// text size fractions.
		if ( LVATabUtilities.getDeviceSizeCategory() == "small" ||
                LVATabUtilities.getDeviceSizeCategory() == "normal" ||
                LVATabUtilities.getDeviceSizeCategory() == "undefined"
        ) {
            buttonGroups = new LVAButtonGroup[1];
            buttonGroups[0] = new LVAButtonGroup(getActivity());
            buttonGroups[0].setId(0);
            buttonGroups[0].setGroupType(2);
            buttonGroups[0].setNumberOfButtons(aboutButtons.length);
            buttonGroups[0].setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
            buttonGroups[0].setButtonTextColor(Color.parseColor(viewProperties.get("ButtonHEX")));
            buttonGroups[0].setButtonText(aboutButtons);
            // Padding is 0.3% of screen width, truncated: a 1080-wide screen gives 3 px.
            buttonGroups[0].setPadding((int) (0.003 * scrW));

            // Smaller screens place the group at 64% across and 30% down, with wider, taller
            // buttons and larger text than the other branch.
            buttonGroups[0].setLeftMargin(0.64);
            buttonGroups[0].setTopMargin(0.3);
            buttonGroups[0].setButtonWidth(0.3);
            buttonGroups[0].setButtonHeight(0.12);
            buttonGroups[0].setButtonTextSize(0.05);

            // Called after every setter so the group is built with the final settings.
            buttonGroups[0].setUpButtonGroup(relativeLayout);
		} else {
            buttonGroups = new LVAButtonGroup[1];
            buttonGroups[0] = new LVAButtonGroup(getActivity());
            buttonGroups[0].setId(0);
            buttonGroups[0].setGroupType(2);
            buttonGroups[0].setNumberOfButtons(aboutButtons.length);
            buttonGroups[0].setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
            buttonGroups[0].setButtonTextColor(Color.parseColor(viewProperties.get("ButtonHEX")));
            buttonGroups[0].setButtonText(aboutButtons);
            buttonGroups[0].setPadding((int) (0.003 * scrW));

            buttonGroups[0].setLeftMargin(0.675);
            buttonGroups[0].setTopMargin(0.405);
            buttonGroups[0].setButtonWidth(0.2);
            buttonGroups[0].setButtonHeight(0.09);
            buttonGroups[0].setButtonTextSize(0.03);

            buttonGroups[0].setUpButtonGroup(relativeLayout);
		}
		
		return relativeLayout;
	}
	
	/**
	 * Exceptions are printed rather than thrown, so a call made when getView() is null or the
	 * container is missing leaves the screen as it was.
	 */
	public void removeAllPanes () {
        try {
		    controller.setVisibility(View.GONE);
		} catch (Exception e) {
			 e.printStackTrace();
		}

		RelativeLayout fragmentContainer;
		try {
			fragmentContainer = (RelativeLayout) getView().findViewById(LVAConstants.FRAGMENT_CONTAINER);			
			
			// Walks backwards because removing a child shifts later indexes down; a forward loop
			// would skip the child following each removal.
			for (int i=fragmentContainer.getChildCount()-1; i>=0; i--) {
				if (fragmentContainer.getChildAt(i).getId() == LVAConstants.PANE_ID ) {
					fragmentContainer.removeViewAt(i);
				}
			}


		} catch (Exception e1) {
				e1.printStackTrace();
		}		
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		controller.setVisibility(View.GONE);
	}
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);

		// Needs the activity, which is only guaranteed here, not in the constructor.
		buttonGroups[0].setExtraPackage(getActivity().getApplicationContext().getPackageName());
		
		aboutVideo = "android.resource://" + getActivity().getApplicationContext().getPackageName() + "/raw/" + viewProperties.get("AboutVideo").split("\\.")[0];
		
	}
	
	/**
	 * Places a VideoView over the details area, wires the shared controller to it and starts
	 * playback.
	 */
	public void playAboutVideo () {
		
		if ( aboutVideo != "" ) {		
			
			RelativeLayout fragmentContainer = (RelativeLayout) getView().findViewById(LVAConstants.FRAGMENT_CONTAINER);
								
			// get handles to screen height and width
			int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
			int scrW = screenSize[0];
			int scrH = screenSize[1];

			
			// Uses the same products as the rounded background in createDetailsPane but rounds
			// instead of truncating, so the two can differ by a pixel: 1.07×0.5×1280 gives 685
			// here against 684 there.
			RelativeLayout.LayoutParams detailsPane = new RelativeLayout.LayoutParams(
					(int) Math.round(outerPaneWidthPercentage*innerPaneWidth*scrW),
					(int) Math.round(outerPaneHeightPercentage*innerPaneHeight*scrH)
					);
			
			detailsPane.leftMargin = (int) Math.round(outerPaneLeftPercentage*innerPaneLeftMargin*scrW);	
			detailsPane.topMargin = (int) Math.round(outerPaneTopPercentage*innerPaneTopMargin*scrH);

			VideoView videoView = new VideoView(getActivity());
			videoView.setId(LVAConstants.PANE_ID);
			videoView.setLayoutParams(detailsPane);
			
			videoView.setVideoURI(Uri.parse(aboutVideo));
					
			controller.setId(LVAConstants.MEDIA_CONTROLLER);
			controller.setAnchorView(videoView);
			controller.setMediaPlayer(videoView);
						
			// Padding confines the controller bar to the video's width and lifts it to the video's
			// bottom edge; with width 685, left 82 and scrW 1280, the right padding is 1280−685−82
			// = 513.
			controller.setPadding (detailsPane.leftMargin, 0, 
									scrW-detailsPane.width-detailsPane.leftMargin, 
									scrH-detailsPane.topMargin-detailsPane.height);
			
			videoView.setMediaController(controller);
			// Starts hidden; onTouch shows it when the video is touched.
			controller.setVisibility(View.GONE);
			
			fragmentContainer.addView(videoView);
			
			videoView.start();

			videoView.setOnPreparedListener(this);			
			videoView.setOnTouchListener(this);
			
		}
	}
	
	/**
	 * Builds a new pane on every call, so callers clear old panes first to avoid stacking them.
	 */
	public void showDetailsPane () {
		
		RelativeLayout fragmentContainer = (RelativeLayout) getView().findViewById(LVAConstants.FRAGMENT_CONTAINER);			

		View detailsPane = createDetailsPane ();
		
		fragmentContainer.addView(detailsPane);
				
	}
	
	@SuppressWarnings("deprecation")
	public View createDetailsPane () {
					
		// Children are added background first and text second, so the WebView is drawn on top of
		// the rounded box.
		RelativeLayout detailsLayout = new RelativeLayout(getActivity());
		detailsLayout.setId(LVAConstants.PANE_ID);
		detailsLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		
		// get handles to screen height and width
		int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
		int scrW = screenSize[0];
		int scrH = screenSize[1];
		
		// code to add details text		
		WebView detailsText = new WebView(getActivity());
					
		// AboutDesc is HTML with placeholder tokens replaced by sizes from screen height: scrW 720
		// with scrH 1280 gives title 90 and body 47, while scrW 1280 with scrH 800 gives 100 and
		// 52.
		String html=viewProperties.get("AboutDesc");
		
		// text sizes scale with the screen height, smaller on narrow screens
		if ( scrW < 1000 ) {
			html = html.replace("htmlTitleTextSize", (int)Math.round(0.07*scrH)+"");
			html = html.replace("htmlBodyTextSize", (int)Math.round(0.037*scrH)+"");
		} else {
			html = html.replace("htmlTitleTextSize", (int)Math.round(0.125*scrH)+"");
            html = html.replace("htmlBodyTextSize", (int)Math.round(0.065*scrH)+"");
		}
		
		// The drawable base URL lets the HTML refer to bundled images by relative name.
		detailsText.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF-8", null);
		
		RelativeLayout.LayoutParams detailsPane = new RelativeLayout.LayoutParams(
				(int) Math.round(innerPaneWidth*scrW),
				(int) Math.round(innerPaneHeight*scrH)
				);
		
		detailsPane.leftMargin = (int) Math.round(innerPaneLeftMargin*scrW);
		detailsPane.topMargin = (int) Math.round(innerPaneTopMargin*scrH);
		
		detailsText.setLayoutParams(detailsPane);
		// Shares the fill colour of the gradient below so the text blends into the rounded box.
		detailsText.setBackgroundColor(Color.parseColor(viewProperties.get("ButtonContentHEX")));
		detailsText.setId(LVAConstants.PANE_ID);
		
		// set up a round corners view to display as the background to the details text box
		
		TextView background = new TextView (getActivity());			
		background.setId(LVAConstants.PANE_ID);

		RelativeLayout.LayoutParams bckLayoutParams = new RelativeLayout.LayoutParams(
			(int) (detailsPane.width * outerPaneWidthPercentage),
			(int) (detailsPane.height * outerPaneHeightPercentage)
				);
		
		bckLayoutParams.leftMargin = (int) (detailsPane.leftMargin * outerPaneLeftPercentage);
		bckLayoutParams.topMargin = (int) (detailsPane.topMargin * outerPaneTopPercentage);
		
		background.setLayoutParams(bckLayoutParams);
			
		// Both gradient stops use the same colour, giving a solid fill; the drawable is used for
		// its corner radius and stroke.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
                new int[] {Color.parseColor(viewProperties.get("ButtonContentHEX")) 
			,
					Color.parseColor(viewProperties.get("ButtonContentHEX"))
					});
		gd.setCornerRadius(10f);
		// Stroke width is 0.25% of screen width, truncated: 1280 gives 3 px.
		gd.setStroke((int) (0.0025*scrW), Color.parseColor (viewProperties.get("BorderHEX")));
			
		background.setBackgroundDrawable(gd);
		detailsLayout.addView(background);

		detailsLayout.addView(detailsText);
		return detailsLayout;
	}
		
	/**
	 * Requires the hosting activity to have an action bar; title and colour come from app-wide
	 * properties, stacked and split bars are white.
	 */
	public void setUpActionBar () {

		ActionBar ab = getActivity().getActionBar();
				
		ab.setTitle(LVATabUtilities.getAppProperty ("NavBarTitle"));
					
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(LVATabUtilities.getAppProperty ("NavBarColourHEX"))));
		ab.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		ab.setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));	
	}
		
	/**
	 * Looks up views by layout id inside getView(), so the view must already exist; the image
	 * resource is resolved by name from the drawable folder.
	 */
	public void setUpBackground(){

		if ( viewProperties.get("BackgroundImage") != "" ) {
			ImageView iv = (ImageView) getView().findViewById(R.id.backgroundImage); 
			iv.setImageResource(getActivity().getResources().getIdentifier(viewProperties.get("BackgroundImage"), "drawable", getActivity().getPackageName()));
		}

		// The colour is applied only when the key is present.
		if ( viewProperties != null && viewProperties.get("BackgroundColourHEX") != null ) {
			RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.mainLayout); 
			rl.setBackgroundColor(Color.parseColor(viewProperties.get("BackgroundColourHEX")));			
		}
		
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		
	}	
	
	/**
	 * Returning false leaves the touch unconsumed so the VideoView still receives it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {		

		if ( controller.getVisibility() == View.VISIBLE ) {
			controller.setVisibility(View.GONE);
		}
		else {
			controller.setVisibility(View.VISIBLE);
		}

		return false;
	}

	@Override
	public void onResume () {
		super.onResume();
	}

	/**
	 * Must be called before onCreateView to select the right properties file.
	 */
	public void setPosition (int position) {
		this.position = position;
	}
	
	public int getPosition () {
		return position;
	}

	/**
	 * Labels are compared case-insensitively; any other label does nothing, and every matched
	 * branch first clears the current panes.
	 */
	@Override
	public void processButtonTouch(String buttonTouched) {
		
		Log.d ("BRIDENO", "LVAAboutTabSegmentedController buttonTouched() - " + buttonTouched);
			
		if ( buttonTouched.equalsIgnoreCase(("Intro video"))) {
			removeAllPanes();
			playAboutVideo();
		} else if ( buttonTouched.equalsIgnoreCase(("About"))) {
			removeAllPanes();
			showDetailsPane();
		} else if ( buttonTouched.equalsIgnoreCase(("Delete"))) {
			// The dialog's OK listener is empty, so tapping it only closes the dialog, and the
			// screen is reset to the details pane below it.
			new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
			.setTitle("Can't delete while a download is in progress!")
			.setMessage("Please wait until your downloads have completed.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) { 
	            }
	         })
			 .show();
			removeAllPanes();
			showDetailsPane();					
		}
	}
}
