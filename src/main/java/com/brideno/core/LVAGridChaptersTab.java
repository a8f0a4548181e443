/*
 * Shows one tab's chapter videos as a header, a large thumbnail and a grid, and decides from the
 * product id, price or in-app purchase state whether the user may play them. Taps lead to playing
 * a downloaded file, streaming a list of filenames, playing a preview or opening a purchase
 * dialog, chosen from purchase state and each video's download status. Downloads run in the inner
 * AsyncTask and are kept in a static list that every instance shares. That list is used to cancel
 * downloads, to check whether any is running, and to point running tasks at a rebuilt view. Video
 * state is read from and written to shared preferences under a key built from the tab and sub-tab
 * numbers.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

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
 * Fragment for a chapter-style video tab. The tab, sub-tab and sub-sub-tab numbers must be set
 * through the setters before onCreateView runs, because every lookup of properties, data and
 * preference keys uses them.
 */
public class LVAGridChaptersTab extends LVAFragment implements View.OnTouchListener, MediaPlayer.OnPreparedListener, LVAButtonTouchHandlerInterface {

    GridView gridView;
    public static Activity mainActivity;
    /**
     * Static, so it is shared by every instance of this tab and outlives any one view.
     * onActivityCreated points the tasks at the new grid and view, downloadInProgress scans it for
     * a running task, and each cancel path cancels every entry, not only those of the visible tab.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<>(); // Download tasks started from this tab type

    /**
     * Loaded from the tab data in each onCreateView. Grid positions and indexOfVideoToPlay index
     * into this array.
     */
    private LVAVideo[] videos; // Videos within the tab
    /**
     * Can be supplied through setMainVideoDetails before the view is created; otherwise
     * onCreateView builds it once and keeps it across later view rebuilds. It supplies the product
     * id for the purchase check, the preview video and the fallback download filename.
     */
    LVAVideo mainVideoDetails; // Detailed video within the tab

    /**
     * The three numbers default to -1. A sub-tab number of -1 takes part in the free-price rule in
     * onCreateView and decides whether onResume and onPause touch subTabBeingDisplayed.
     */
    private int tabNumber = -1;
    private int subTabNumber = -1;
    private int subSubTabNumber = -1;

    /**
     * Together with TAB_IN_MIDDLE_OF_REFRESH, this lets onResume detach and reattach the fragment
     * once per resume without looping. onPause clears it only when no refresh is under way.
     */
    private Boolean TAB_REFRESHED;
    private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;

    /**
     * Shared by the click handlers and by streamVideo, playVideoFromFile and downloadVideo, which
     * all read it rather than take a parameter. A DownloadTask copies its value when the task is
     * constructed, so later changes do not retarget a running download.
     */
    public int indexOfVideoToPlay = 0;

    public LVAVideosTabInterface videosTabInterface;

    public Map<String, String> viewProperties = new HashMap<String, String>();
    /**
     * Set in onCreateView and passed to every grid adapter. It decides whether taps play videos or
     * open the purchase dialog, and whether the bottom buttons are shown.
     */
    Boolean purchasedThisProduct = false;
    Boolean showDownloadProgress = false;

    /**
     * When true, playback, downloads and saved preferences use videos[0] only, and the bottom
     * button toggles between Download and Delete instead of the bulk buttons.
     */
    Boolean singleFullVideo = false;

    private boolean videosAlreadyLoaded = false;

    /**
     * Static and replaced with a new controller on every onCreateView. onPrepared attaches it to
     * the preview video view in the activity.
     */
    static LVAMediaController controller;

    /**
     * Loads the tab's properties and videos, builds mainVideoDetails if none was set, and works
     * out purchase state. It then restores saved video state from preferences and builds the
     * layout.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("BRIDENO", "LVAGridChaptersTab onCreateView()");

        // Both lookups use the three tab numbers, so the setters must have run before this point.
        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);

        videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
        singleFullVideo = LVATabUtilities.singleFullVideo(videos);

        controller = new LVAMediaController(LVATabUtilities.mainActivity);


        Log.e("BRIDENO", "mainVideoDetails BEFORE - " + mainVideoDetails);

        if (mainVideoDetails == null) {
            // No main video set yet - build it from the tab data
            Log.e("BRIDENO", "mainVideoDetails is NULL!");
            mainVideoDetails = new LVAVideo();
            // A PreviewVideo property longer than 5 characters means the header video is described
            // by the tab properties. A missing or shorter value falls through to the videos[0]
            // branch, which needs at least one video in the tab.
            if (viewProperties.get("PreviewVideo") != null && viewProperties.get("PreviewVideo").length() > 5 ) {

                mainVideoDetails.setDisplayName(viewProperties.get("VideoTitle"));
                mainVideoDetails.setThumbnailName(viewProperties.get("ContentImage"));
                // The drawable name is the ContentImage value before its first dot, so "cover.png"
                // resolves the drawable named "cover". getIdentifier returns 0 when no such
                // drawable exists.
                mainVideoDetails.setThumbnail(getResources().getIdentifier(viewProperties.get("ContentImage").split("\\.")[0], "drawable", LVATabUtilities.mainActivity.getPackageName()));
                mainVideoDetails.setPreviewVideo(viewProperties.get("PreviewVideo"));
                mainVideoDetails.setProductId(viewProperties.get("ProductID"));
                mainVideoDetails.setParentProductId(viewProperties.get("ParentProductID"));
                mainVideoDetails.setDescription(viewProperties.get("FormattedVideoDescription"));
                mainVideoDetails.setUnformattedDescription(viewProperties.get("VideoDescription"));

            } else {

                mainVideoDetails.setDisplayName(viewProperties.get("VideoTitle"));
                mainVideoDetails.setThumbnailName(viewProperties.get("ContentImage"));
                mainVideoDetails.setThumbnail(LVATabUtilities.mainActivity.getResources().getIdentifier(viewProperties.get("ContentImage").split("\\.")[0], "drawable", LVATabUtilities.mainActivity.getPackageName()));
                // Here the first chapter stands in for the main video: its filename becomes the
                // fallback download source in downloadVideo, and its preview decides the
                // preview-or-purchase path.
                mainVideoDetails.setFilename(videos[0].getFilename());
                mainVideoDetails.setPreviewVideo(videos[0].getPreviewVideo());
                mainVideoDetails.setProductId(videos[0].getProductId());
                mainVideoDetails.setParentProductId(videos[0].getParentProductId());
                mainVideoDetails.setDescription(videos[0].getDescription());

            }
        }
        Log.e("BRIDENO", "mainVideoDetails - " + mainVideoDetails);

        Log.e("BRIDENO", "mainVideoDetails.getProductId() - " + mainVideoDetails.getProductId());


        Log.e("BRIDENO", "LVAGridChaptersTab tabNumber - " + tabNumber);
        Log.e("BRIDENO", "LVAGridChaptersTab subTabNumber - " + subTabNumber);

        Log.e("BRIDENO", "viewProperties - " + viewProperties);
        Log.e("BRIDENO", "viewProperties.get(\"Price\") - " + viewProperties.get("Price"));

        // The tab counts as free when the product id is "free", or when it has no sub-tab and its
        // Price is "0". For example, Price "0" with subTabNumber -1 is free, but the same price on
        // sub-tab 1 goes on to the in-app purchase check.
        if (mainVideoDetails.getProductId().equals("free") || (subTabNumber == -1 && viewProperties.get("Price").equals("0"))) {
            Log.d("BRIDENO", "FREE!");
            purchasedThisProduct = true;
        } else {
            if (LVATabUtilities.isIAPPurchased(mainVideoDetails.getProductId())) {
                purchasedThisProduct = true;
            }
        }

        if (singleFullVideo) {
            // The key joins the tab and sub-tab numbers, so tab 2 with no sub-tab reads
            // "LVAGridChaptersTab2:-1". onPause and DownloadTask write under the same key, and in
            // single-video mode only the first video takes part.
            LVATabUtilities.updateVideosArrayFromSharedPreferences(new LVAVideo[]{videos[0]}, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
        } else {
            LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
        }

        return createGridChaptersTab(inflater, container);
    }

    /**
     * Inflates the layout and sizes the thumbnail, play symbols, paddings and grid for the current
     * orientation. It wires the click handlers, then sets up the bottom buttons and play symbol
     * for the current purchase state.
     */
    public ViewGroup createGridChaptersTab(LayoutInflater inflater, ViewGroup container) {

        Log.d("BRIDENO", "createGridChaptersTab");

        final int[] screenSize = LVAButtonGroup.getScreenSize(mainActivity);
        final int screenWidth = screenSize[0];
        final int screenHeight = screenSize[1];

        final ViewGroup gridChaptersTab = (ViewGroup) inflater.inflate(R.layout.fragment_grid_chapters_small, container, false);
        LVATabUtilities.setUpTabBackground(gridChaptersTab, viewProperties);

        final TextView header = (TextView) gridChaptersTab.findViewById(R.id.videoTitle);
        String headerText = mainVideoDetails.getDisplayName();
        // A null or empty display name hides the header bar; otherwise it takes the header colours
        // from the tab or app properties, with fixed defaults.
        if (headerText == null || headerText.equals("")) {

            header.setVisibility(View.GONE);

        } else {

            header.setText(headerText);
            header.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderHEX", viewProperties, "#1E1E1E")));
            header.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", viewProperties, "#FFFFFF")));

        }

        final RelativeLayout thumbnailRelativeLayout = (RelativeLayout) gridChaptersTab.findViewById(R.id.thumbnailRelativeLayout);

        // A tap on the thumbnail area starts playback from the first chapter when purchased.
        // Otherwise it plays the preview, or opens the purchase dialog when no preview exists.
        thumbnailRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (purchasedThisProduct) {

                    indexOfVideoToPlay = 0;
                    int videoStatus;

                    // In single-video mode, only the first video's download status counts.
                    if (singleFullVideo) {

                        videoStatus = videos[0].isDownloaded(LVATabUtilities.mainActivity);

                    } else {

                        Log.d("BRIDENO", "Video Being Played - " + videos[indexOfVideoToPlay].getS3Filename());
                        videoStatus = videos[indexOfVideoToPlay].isDownloaded(LVATabUtilities.mainActivity);

                    }

                    // Status 4 and any status other than 2 both stream. Only status 2 plays the
                    // saved file through playVideoFromFile.
                    if (videoStatus == 4) {

                        streamVideo();

                    } else if (videoStatus == 2) {

                        playVideoFromFile();

                    } else {

                        streamVideo();

                    }

                } else if (mainVideoDetails.getPreviewVideo().equals("No Preview Video")) {

                    // Reached when the product is not purchased and the preview field holds
                    // exactly the text "No Preview Video".
                    showPurchaseAlert();

                } else {

                    // Not purchased but a preview exists, so the preview plays instead of the full
                    // chapter.
                    playFreePreviewVideo();

                }

            }
        });

        final ImageView thumbnail = (ImageView) gridChaptersTab.findViewById(R.id.thumbnail);
        final ImageView playSymbol = (ImageView) gridChaptersTab.findViewById(R.id.playSymbol);
        final ImageView previewSymbol = (ImageView) gridChaptersTab.findViewById(R.id.previewSymbol);
        final ProgressBar loadingIcon = (ProgressBar) gridChaptersTab.findViewById(R.id.loadingIcon);
        final RelativeLayout previewAndPlaySymbolRL = (RelativeLayout) gridChaptersTab.findViewById(R.id.previewAndPlaySymbolRL);

        final RelativeLayout thumbnailAndTitleRL = (RelativeLayout) gridChaptersTab.findViewById(R.id.thumbnailAndTitleRL);

        Log.d("BRIDENO", "mainVideoImageFilename - " + mainVideoDetails.getThumbnailName());
        Log.d("BRIDENO", "mainVideoImage - " + mainVideoDetails.getThumbnail(LVATabUtilities.mainActivity));


        // In portrait the larger screen dimension is taken as the height and the smaller as the
        // width, so a size reported the other way round still gives portrait numbers.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {     // Port

            int verfiedScreenHeight = Math.max(screenHeight, screenWidth);
            int verifiedScreenWidth = Math.min(screenHeight, screenWidth);

            // The height is 90% of the width times the image aspect ratio, capped at 40% of the
            // height. With 1080 by 1920 and ratio 0.5625 the result is 546, under the cap of 768.
            // With ratio 1.0 it would be 972, so it is cut to 768.
            int calculatedImageHeight = (int)(0.9 * verifiedScreenWidth * LVATabUtilities.getImageAspectRatio(mainVideoDetails.getThumbnail(LVATabUtilities.mainActivity)));
            int maxImageHeight = (int)(0.4 * verfiedScreenHeight);
            calculatedImageHeight = Math.min(calculatedImageHeight, maxImageHeight);

            thumbnail.getLayoutParams().height = calculatedImageHeight;

            // The threshold is 400dp in pixels. With width 720 at density 2 the threshold is 800,
            // so the symbols get 25% (180 px). With width 1080 at density 2.625 the threshold is
            // 1050, so they get 20% (216 px).
            if (verifiedScreenWidth < 400 * LVATabUtilities.getScreenDensity()) {
                playSymbol.getLayoutParams().width = (int)(0.25 * verifiedScreenWidth);
                previewSymbol.getLayoutParams().width = (int)(0.25 * verifiedScreenWidth);
            } else {
                playSymbol.getLayoutParams().width = (int)(0.2 * verifiedScreenWidth);
                previewSymbol.getLayoutParams().width = (int)(0.2 * verifiedScreenWidth);
            }

        }

        ImageLoader.getInstance().displayImage("drawable://" + mainVideoDetails.getThumbnail(LVATabUtilities.mainActivity), thumbnail, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Any exception from the RoundedImageView casts or the view updates is printed
                // rather than thrown, so the loader callback cannot crash the tab.
                try {

                    Log.d("BRIDENO", "Loading complete! Setting image height to wrap_content.");

                    ((RoundedImageView) thumbnail).setBorderColor(Color.parseColor("#999999"));
                    ((RoundedImageView) thumbnail).setBorderWidth(1f);

                    header.setVisibility(View.VISIBLE);

                    loadingIcon.setVisibility(View.GONE);
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        thumbnail.setVisibility(View.VISIBLE);
                        previewAndPlaySymbolRL.setVisibility(View.VISIBLE);
                    } else {
                        // Landscape reveals the whole thumbnail layout and lets its container wrap
                        // its content, with the header brought above the thumbnail.
                        thumbnailRelativeLayout.setVisibility(View.VISIBLE);

                        thumbnailAndTitleRL.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        header.bringToFront();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {     // Port

            // The top padding is 2% of the screen height, for example 38 px on a 1920 px screen.
            int thumbnailRelativeLayoutVerticalPadding = (int)(0.02 * screenHeight);
            thumbnailRelativeLayout.setPadding(0, thumbnailRelativeLayoutVerticalPadding, 0, 0);
            thumbnail.setPadding(0, 0, 0, 0);

        } else {    // Land

            int thumbnailAndTitleRLPaddingVerticalPadding = (int)(0.02 * screenHeight);
            int thumbnailAndTitleRLHorizontalPadding = (int)(0.02 * screenWidth);
            // The bottom padding also adds the tab bar height, so the content is not drawn under
            // the tab bar.
            thumbnailAndTitleRL.setPadding(thumbnailAndTitleRLHorizontalPadding, thumbnailAndTitleRLPaddingVerticalPadding, thumbnailAndTitleRLHorizontalPadding, LVATabUtilities.getTabBarHeight() + thumbnailAndTitleRLPaddingVerticalPadding);

            int thumbnailHorizontalPadding = (int)(0.008 * screenWidth);
            thumbnail.setPadding(thumbnailHorizontalPadding, 0, thumbnailHorizontalPadding, 0);

        }


        int numColumns;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {


            // In portrait the grid is a non-scrolling grid set to expanded, so it lays out all its
            // rows instead of scrolling on its own.
            gridView = (GridView)gridChaptersTab.findViewById(R.id.gridView);
            ((LVANonScrollingGridView) gridView).setExpanded(true);

            gridView.setAdapter(new LVAGridChaptersArrayAdapter(LVATabUtilities.mainActivity, videos, screenWidth, screenHeight, viewProperties, purchasedThisProduct));
            // The column count is 90% of how many 250dp cells fit across, truncated. For 1080 px
            // at density 3 the cell is 750.5 px: 1080/750.5 is about 1.44, times 0.9 is 1.29,
            // giving 1 column. For 1600 px at density 2 the result is 2.88, giving 2 columns.
            numColumns = (int) (0.9 * (screenWidth / ((250 * getResources().getDisplayMetrics().density) + 0.5f)));
            Log.d("BRIDENO", "numColumns - " + (0.9 * (screenWidth / ((250 * getResources().getDisplayMetrics().density) + 0.5f))));

            Boolean screenWidthLargerThanTwoColumns = screenWidth > ((500 * getResources().getDisplayMetrics().density) + 0.5f);

            if (screenWidthLargerThanTwoColumns) {
            }

        } else {


            gridView = (GridView)gridChaptersTab.findViewById(R.id.gridView);

            // 400dp converted to pixels, with the +0.5 rounding the truncating int cast to the
            // nearest pixel.
            final int maxGridViewWidth = (int)((400 * getResources().getDisplayMetrics().density) + 0.5f);

            int gridWidth = 0;

            // Small devices use 40% of the screen width, clamped between 250dp and 400dp. With
            // 1280 px at density 2, 40% is 512, which lies between 500 and 800, so it stays 512.
            // Other devices always use 400dp.
            if (LVATabUtilities.getDeviceSizeCategory().equals("small")) {
                gridWidth = (int)(0.40 * screenWidth);
                gridWidth = Math.min(gridWidth, maxGridViewWidth);
                int minGridViewWidth = (int)((250 * getResources().getDisplayMetrics().density) + 0.5f);
                gridWidth = Math.max(gridWidth, minGridViewWidth);
                gridView.getLayoutParams().width = gridWidth;
            } else {
                gridView.getLayoutParams().width = maxGridViewWidth;
            }

            gridView.setAdapter(new LVAGridChaptersArrayAdapter(LVATabUtilities.mainActivity, videos, screenWidth, screenHeight, viewProperties, purchasedThisProduct));

            // The screen height converted from pixels to dp by dividing by the display density.
            int screenHeightDP = (int)(screenHeight / LVATabUtilities.mainActivity.getResources().getDisplayMetrics().density);

            // Half of the space left after the list height, tab bar height and 25 is used as top
            // padding, and never goes below 0. For example, (400 - 200 - 50 - 25) * 0.5 gives 62.
            int gridViewTopPaddingToCenterGridViewVertically = Math.max((int)((screenHeightDP - LVATabUtilities.getAbsListViewHeight(gridView) - LVATabUtilities.getTabBarHeight() - 25) * 0.5), 0);
            int gridViewRightPaddingSameAsThumbnailHorizontalPadding = (int)(0.008 * screenWidth);
            gridView.setPadding(0, gridViewTopPaddingToCenterGridViewVertically, gridViewRightPaddingSameAsThumbnailHorizontalPadding, 0);

            // Landscape always uses a single column beside the thumbnail.
            numColumns = 1;

        }

        gridView.setNumColumns(numColumns);
        // A transparent selector removes the default highlight when a cell is pressed.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // A tap on a grid cell opens the purchase dialog when not purchased. Otherwise it plays
        // the tapped chapter, using the same status rules as the thumbnail tap.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

                Log.d("BRIDENO", "Grid view clicked! purchasedThisProduct - " + purchasedThisProduct);

                if (!purchasedThisProduct) {

                    showPurchaseAlert();

                } else {

                    // The adapter position is the index into videos, so playback starts at the
                    // tapped chapter.
                    indexOfVideoToPlay = position;
                    int videoStatus;

                    if (singleFullVideo) {

                        videoStatus = videos[0].isDownloaded(mainActivity);

                    } else {


                        videoStatus = videos[indexOfVideoToPlay].isDownloaded(mainActivity);

                    }

                    Log.d("BRIDENO", "videoStatus - " + videoStatus);

                    if (videoStatus == 4) {

                        streamVideo();

                    } else if (videoStatus == 2) {

                        playVideoFromFile();

                    } else {

                        streamVideo();

                    }

                }
            }
        });


        updateBottomButton(gridChaptersTab); // update the button on the bottom of the page to "Download", "Delete" or nothing
        updatePlaySymbol(gridChaptersTab); // If product hasn't been purchased and has a preview, show the preview symbol instead of the play symbol


        return gridChaptersTab;


    }


    /**
     * Keeps the activity in a static field that the click handlers, dialogs, downloads and
     * playback methods rely on.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d("BRIDENO", "onAttach()");

        mainActivity = activity;

        RelativeLayout layout = (RelativeLayout) activity.findViewById(LVAConstants.FRAGMENT_CONTAINER);

    }

    /**
     * Paired with onResume, which sets the flag back to true.
     */
    @Override public void onStop() {
        super.onStop();
        showDownloadProgress = false;
    }

    /**
     * Download tasks outlive the views they were created with, so each one is pointed at this
     * instance's grid and root view. Progress updates and completion then reach the rebuilt
     * screen.
     */
    @Override public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        for (int i = 0; i < downloadTasks.size(); i++) {
            downloadTasks.get(i).downloadTaskGridView = gridView;
            downloadTasks.get(i).downloadTaskTab = (ViewGroup) getView();
        }

    }

    /**
     * Hides the main layout while the fragment is detached and reattached, then shows it again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("BRIDENO","LVAGridChaptersTab Config Changed!");

        final RelativeLayout mainLayout = (RelativeLayout)getView().findViewById(R.id.mainLayout);
        mainLayout.setVisibility(View.INVISIBLE);

        try {
            // Detaching and reattaching runs onCreateView again, so the layout and sizes are
            // rebuilt for the new orientation. A failed transaction is only printed.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mainLayout.setVisibility(View.VISIBLE);

    }




    /**
     * Marks progress as visible and records the displayed sub-tab. It forces one rebuild of the
     * view per resume, then redraws the grid and buttons.
     */
    @Override public void onResume() {

        Log.d("BRIDENO","LVAGridChaptersTab - onResume");
        super.onResume();

        showDownloadProgress = true;

        if (subTabNumber != -1) {

            LVATabUtilities.subTabBeingDisplayed = subTabNumber;

        }

        try {

            // On the first resume, both flags are set and a rebuild is started. The rebuild's own
            // onPause keeps TAB_REFRESHED because a refresh is in progress, and its onResume takes
            // the else branch, which clears the in-progress flag. The check and the transaction
            // share the try, so any exception from either is printed and the method goes on.
            if (!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH) {

                TAB_REFRESHED = true;
                TAB_IN_MIDDLE_OF_REFRESH = true;

                getFragmentManager().beginTransaction().detach(this).attach(this).commit();

            } else {

                TAB_IN_MIDDLE_OF_REFRESH = false;

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        // The transaction commits later, so these updates apply to the view that exists now.
        // invalidateViews makes the cells redraw with current download states.
        gridView.invalidateViews();

        updateBottomButton(getView()); // update the button on the bottom of the page to "Download", "Delete" or nothing
        updatePlaySymbol(getView()); // If product hasn't been purchased and has a preview, show the preview symbol instead of the play symbol

    }

    /**
     * Hides the activity-level progress bar, saves video state, clears the displayed sub-tab and,
     * outside a refresh, allows the next resume to refresh again.
     */
    @Override public void onPause() {
        super.onPause();

        Log.d("BRIDENO", "LVAGridChaptersTab  onPause()");

        try {

            // The progress layout is looked up in the activity, not in this fragment's view. A
            // failed lookup or cast is printed and ignored.
            ViewGroup tabProgressViewLayout = (ViewGroup)LVATabUtilities.mainActivity.findViewById(R.id.tabProgressViewLayout);
            tabProgressViewLayout.setVisibility(View.GONE);

        } catch (Exception e) {

            e.printStackTrace();

        }


        // Uses the same key that onCreateView reads, so download state and file sizes survive
        // until the tab is next built.
        if (singleFullVideo) {

            LVATabUtilities.writeVideosArrayToSharedPreferences(new LVAVideo[]{videos[0]}, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);

        } else {

            LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);

        }


        if (subTabNumber != -1) {

            LVATabUtilities.subTabBeingDisplayed = -1;

        }

        // Skipped while a forced refresh is under way, which keeps the refresh in onResume from
        // repeating in a loop.
        if (!TAB_IN_MIDDLE_OF_REFRESH) {

            TAB_REFRESHED = false;

        }
    }



    /**
     * Must be called before onCreateView, because mainVideoDetails is only built there when it is
     * still null.
     */
    public void setMainVideoDetails(LVAVideo mainVideo) {
        mainVideoDetails = mainVideo;
    }

    /**
     * The tab number feeds the property and data lookups and the preference key, so it must be set
     * before the view is created.
     */
    public void setTabPosition(int newTabPosition) {
        tabNumber = newTabPosition;
    }

    public void setSubTabNumber(int newSubTabNumber) {
        subTabNumber = newSubTabNumber;
    }

    public void setSubSubTabNumber(int newSubSubTabNumber) {
        subSubTabNumber = newSubSubTabNumber;
    }

    /**
     * Returns the helper kept in LVATabUtilities; this fragment holds none of its own.
     */
    public IabHelper getIabHelper() {
        return LVATabUtilities.iabHelper;
    }



    // Button Functions
    public void processButtonTouch(String buttonTouched) {

        // Only logs the name of the button; it takes no other action.
        Log.d("BRIDENO", "LVAGridChaptersTab buttonTouched() - " + buttonTouched);

    }

    /**
     * Reads four colours from the tab properties, with app-level or fixed defaults, and hands them
     * with the main product id to LVATabUtilities.purchaseVideo.
     */
    public void showPurchaseAlert() {

        int buttonHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellHEX", viewProperties, "#FFFFFF"));
        int buttonFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellTextHEX", viewProperties, "#1E1E1E"));
        int backgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderHEX", viewProperties, "#1E1E1E"));
        int textHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", viewProperties, "#FFFFFF"));

        LVATabUtilities.purchaseVideo(mainVideoDetails.getProductId(), mainVideoDetails, buttonHEX, buttonFontHEX, backgroundHEX, textHEX);

    }

    // Video is not purchased so the button click pulls up the video preview
    public void playFreePreviewVideo() {

        // The preview always starts at entry time "0".
        LVATabUtilities.playVideo(mainVideoDetails.getPreviewVideo(), "0");

    }

    // Video has been purchased so start streaming videos
    public void streamVideo() {

        // Builds a comma-separated playlist from the selected chapter to the end of the tab and
        // plays it from the selected chapter's entry time. Without a connection it only shows an
        // alert.
        if (LVATabUtilities.isConnected()) {

            Log.d("BRIDENO", "LVAGridChaptersTab streamVideo()");

            // The selected chapter is always listed by its filename, even if it has been
            // downloaded.
            String videosToPlay = videos[indexOfVideoToPlay].getFilename();

            for (int i = indexOfVideoToPlay + 1; i < videos.length; i++) {

                // Later chapters that are not downloaded are added by filename. Downloaded ones
                // are added as a path in external files with whitespace removed from the S3 name.
                // For index 1 of a, b, c with only c downloaded, the result is
                // "b,<externalFilesDir>/<c's S3 name>". The contains check is on the whole string,
                // so an entry that already appears inside the list is left out.
                if (videos[i].isDownloaded(mainActivity) != LVAConstants.VIDEO_DOWNLOADED) {
                    if (!videosToPlay.contains(videos[i].getFilename()))
                        videosToPlay += "," + videos[i].getFilename();
                }

                else {

                    String videoFilename = mainActivity.getExternalFilesDir(null) + "/" + videos[i].getS3Filename().replaceAll("\\s+","");

                    Log.d("BRIDENO", "Debug Add External - " + mainActivity.getExternalFilesDir(null));
                    Log.d("BRIDENO", "Debug Add S3 Filename - " + videos[i].getS3Filename().replaceAll("\\s+",""));


                    if (!videosToPlay.contains(videoFilename)) videosToPlay += "," + videoFilename;

                }
            }

            LVATabUtilities.playVideo(videosToPlay, videos[indexOfVideoToPlay].getVideoEntryTime());


        } else {

            Log.d("BRIDENO", "Not connected to the internet");
            AlertDialog adb = new AlertDialog.Builder(mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Please make sure you are connected to the internet.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

        }

    }

    // Video has been purchased and has been downloaded - open view
    public void playVideoFromFile() {

        // Opens the watch activity with the local file path, the entry time and the package name.
        // In single-video mode the path always comes from videos[0], while the entry time still
        // uses indexOfVideoToPlay.
        Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
        if (singleFullVideo) {
            intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", mainActivity.getExternalFilesDir(null) + "/" + videos[0].getS3Filename().replaceAll("\\s+",""));
        } else {
            intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", mainActivity.getExternalFilesDir(null) + "/" + videos[indexOfVideoToPlay].getS3Filename().replaceAll("\\s+",""));
        }
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", videos[indexOfVideoToPlay].getVideoEntryTime());
        intent.putExtra("com.brideno.EXTRA_PACKAGE", mainActivity.getPackageName());
        startActivity(intent);
    }

    /**
     * Returns true when any task in the shared list is RUNNING. Finished or cancelled tasks stay
     * in the list but no longer count.
     */
    public boolean downloadInProgress() {

        Boolean downloadInProgress = false;
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) downloadInProgress = true;
        }

        return downloadInProgress;

    }

    /**
     * Refuses to start while any download runs, and needs a connection. It picks a Vimeo link in
     * the preferred quality, or else the main video's filename, and starts a task for the selected
     * chapter.
     */
    public void downloadVideo () {

        if (downloadInProgress()) {
            AlertDialog adb = new AlertDialog.Builder(mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Another download is currently in progress!")
                    .setMessage("Please wait until the download is in progress before starting another download.")
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .show();
        }

        else {

            if (LVATabUtilities.isConnected()) {

                Log.d("BRIDENO", "Starting download task");

                // The task copies indexOfVideoToPlay and the tab numbers when it is constructed,
                // so they must be correct at this point.
                DownloadTask downloadTask = new DownloadTask(mainActivity);

                downloadTasks.add(downloadTask);

                String videoToDownload;

                if (singleFullVideo) {

                    videoToDownload = videos[0].getFilename();

                } else {

                    videoToDownload = videos[indexOfVideoToPlay].getFilename();

                }

                Log.d("BRIDENO", "videoToDownload - " + videoToDownload);

                // The chapter filename is mapped to a key for the Vimeo link maps.
                String vimeoFilename = LVATabUtilities.getVimeoFilename(videoToDownload);

                // Everything before the first "-VAP" gets "-PROCESSED-VAP" appended: "Intro-VAP"
                // and "Intro" both become "Intro-PROCESSED-VAP". That key is used only if the LD
                // map has an entry for it.
                String vimeoFilenameWithPROCESSED = vimeoFilename.split("-VAP")[0] + "-PROCESSED-VAP";
                if (LVATabUtilities.vimeoLD.get(vimeoFilenameWithPROCESSED) != null) vimeoFilename = vimeoFilenameWithPROCESSED;

                if (LVATabUtilities.vimeoLD.get(vimeoFilename) != null) {  // If vimeo link exists, download from vimeo
                    Log.d("BRIDENO", "Vimeo link found - downloading from vimeo");

                    // The preferred quality defaults to "LD" when no preference has been saved.
                    String videoDefinition = PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.context).getString("videoDefinition", "LD");



                    // LD is used directly. SD or HD is used only when that map has an entry for
                    // the key; otherwise the LD link is used.
                    if (videoDefinition.equals("LD")) {

                        downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoFilename));

                    } else if (videoDefinition.equals("SD") && LVATabUtilities.vimeoSD.get(vimeoFilename) != null) {

                        downloadTask.execute(LVATabUtilities.vimeoSD.get(vimeoFilename));

                    } else if (videoDefinition.equals("HD") && LVATabUtilities.vimeoHD.get(vimeoFilename) != null) {

                        downloadTask.execute(LVATabUtilities.vimeoHD.get(vimeoFilename));

                    } else { // No link in the chosen quality

                        downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoFilename));

                    }



                } else { // Else download the main video's file
                    Log.d("BRIDENO", "NO vimeo link found - downloading first video filename");
                    // String.replace swaps every "mp4" and "m4v" in the name for "webm", so
                    // "clip.mp4" becomes "clip.webm".
                    downloadTask.execute(mainVideoDetails.getFilename().replace("mp4", "webm").replace("m4v", "webm"));
                }

                // The bottom buttons are rebuilt at once, so bottomButton2 can switch to "Cancel
                // all downloads" while the new task runs.
                showDownloadProgress = true;

                updateBottomButton(getView());

            } else {

                Log.d("BRIDENO", "Not connected to the internet");
                AlertDialog adb = new AlertDialog.Builder(mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle("Please make sure you are connected to the internet.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();

            }

        }

    }

    /**
     * The view's tag has the form "position|action": "3|download" starts a download of chapter 3,
     * and "3|playfromfile" plays its saved file. Any other action only sets the index.
     */
    public void handleButtonTouch (View view) {

        Log.d("BRIDENO", "LVAGridChaptersTab - handleButtonTouch");

        String[] buttonTagInfo = ((String)view.getTag()).split("\\|");
        int videoPosition = Integer.parseInt(buttonTagInfo[0]);
        String action = buttonTagInfo[1];

        indexOfVideoToPlay = videoPosition;

        if (action.equals("download")) {
            Log.d("BRIDENO", "Downloading...");
            downloadVideo();
        } else if (action.equals("playfromfile")) {
            Log.d("BRIDENO", "Playing from file...");
            playVideoFromFile();
        }

    }

    /**
     * Attaches the shared controller to the preview video view in the activity. In landscape it
     * pads the controller's right side by the width the thumbnail layout has beyond the video,
     * then hides the controller.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        final int[] screenSize = LVATabUtilities.getScreenSize();
        final int screenWidth = screenSize[0];
        final int screenHeight = screenSize[1];

        View thumbnailRelativeLayout = getView().findViewById(R.id.thumbnailRelativeLayout);

        final VideoView previewPaneVV = (VideoView)LVATabUtilities.mainActivity.findViewById(R.id.previewPaneVV);
        controller.setId(LVAConstants.MEDIA_CONTROLLER);
        controller.setAnchorView(previewPaneVV);
        controller.setMediaPlayer(previewPaneVV);
        controller.setVideoView(previewPaneVV);

        if (LVATabUtilities.mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            controller.setPadding(0, 0, thumbnailRelativeLayout.getWidth() - previewPaneVV.getWidth(), 0);

        }

        previewPaneVV.setMediaController(controller);
        // The controller stays hidden until onTouch shows it.
        controller.setVisibility(View.GONE);

    }

    /**
     * Shows the controller on any touch. Returning false lets the event go on to other handlers.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        controller.setVisibility(View.VISIBLE);

        return false;
    }

    /**
     * When purchased, or when there is no preview, shows the play symbol with a "Play all" label
     * and rebuilds the grid adapter. Otherwise shows the preview symbol. Both symbols are 25% of
     * the smaller screen dimension.
     */
    public void updatePlaySymbol (View viewGroup) {

        final int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        final int screenWidth = screenSize[0];
        final int screenHeight = screenSize[1];

        int maxScreenHeightWidth = Math.max(screenHeight, screenWidth);
        int minScreenHeightWidth = Math.min(screenHeight, screenWidth);

        if (purchasedThisProduct || mainVideoDetails.getPreviewVideo().equals("No Preview Video")) {

            try {

                final TextView previewLabel = (TextView)viewGroup.findViewById(R.id.previewLabel);
                previewLabel.setText("Play all");

                // Refreshes the bottom buttons along with the label. A missing label is only
                // printed, so the symbol updates below still run.
                updateBottomButton(viewGroup);

            } catch (Exception e) {
                e.printStackTrace();
            }


            ImageView previewSymbol = (ImageView)viewGroup.findViewById(R.id.previewSymbol);
            previewSymbol.setVisibility(View.GONE);

            ImageView playSymbol = (ImageView)viewGroup.findViewById(R.id.playSymbol);
            playSymbol.setVisibility(View.VISIBLE);
            playSymbol.getLayoutParams().width = (int)(0.25 * minScreenHeightWidth);

            Log.d("BRIDENO", "(purchasedThisProduct || purchasedParentProduct) is " + purchasedThisProduct);

            // Clearing the adapter and then setting a new one makes every cell rebuild with the
            // current purchase state. The old adapter was built with the value from when the view
            // was created.
            gridView.setAdapter(null);
            gridView.setAdapter(new LVAGridChaptersArrayAdapter(LVATabUtilities.mainActivity, videos, screenWidth, screenHeight, viewProperties, purchasedThisProduct));

            gridView.invalidateViews();

        } else {

            ImageView previewSymbol = (ImageView)viewGroup.findViewById(R.id.previewSymbol);
            previewSymbol.setVisibility(View.VISIBLE);
            previewSymbol.getLayoutParams().width = (int)(0.25 * minScreenHeightWidth);

            ImageView playSymbol = (ImageView)viewGroup.findViewById(R.id.playSymbol);
            playSymbol.setVisibility(View.GONE);


        }

    }

    /**
     * Chooses the bottom buttons. Nothing is shown when not purchased. In multi-video mode it sets
     * up "Delete all videos" and "Download all videos" / "Cancel all downloads". A single video
     * toggles between Download and Delete. Landscape hides the main button.
     */
    public void updateBottomButton(View viewGroup) {

        Log.d("BRIDENO", "updateBottomButton");
        // Set button color
        final Button bottomButton = (Button)viewGroup.findViewById(R.id.bottomButton);


        // The tab's HeaderHEX is used first. If it is missing, the app's property is tried, and a
        // missing or unparsable value falls back to #555555.
        if (viewProperties.get("HeaderHEX") != null){
            bottomButton.setBackgroundColor(Color.parseColor(viewProperties.get("HeaderHEX")));
        } else {
            try{
                bottomButton.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("ChapterViewHeaderBackgroundHEX")));
            }
            catch (Exception e){
                bottomButton.setBackgroundColor(Color.parseColor("#555555"));
            }
        }



        if (!purchasedThisProduct) {
            Log.d("BRIDENO", "updateBottomButton - Product hasn't been purchased, hiding button");
            bottomButton.setVisibility(View.GONE);
        } else if (!singleFullVideo) {

            // The main button starts hidden and is shown only if a downloaded chapter is found.
            Log.d("BRIDENO", "updateBottomButton MULTIPLE VIDEOS");

            bottomButton.setVisibility(View.GONE);

            Boolean allVideosDownloaded = true;
            // Any downloaded chapter turns the main button into "Delete all videos". Any chapter
            // that is not downloaded marks allVideosDownloaded false, which brings up the
            // download-all button afterwards.
            for (int i = 0; i < videos.length; i++) {

                Boolean deleteAllButtonAdded = false;

                if (videos[i].isDownloaded(LVATabUtilities.mainActivity) == LVAConstants.VIDEO_DOWNLOADED) {

                    if (!deleteAllButtonAdded) {
                        bottomButton.setText("Delete all videos");
                        bottomButton.setVisibility(View.VISIBLE);
                        bottomButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog adb = new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                        .setTitle("Are you sure?")
                                        .setMessage("All videos downloaded via this view will be deleted from your device.")
                                        .setNegativeButton("Yes, delete these videos",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {


                                                // Deletes the main video and every chapter, then
                                                // redraws the grid and rebuilds the buttons so they
                                                // match the emptied state.
                                                mainVideoDetails.deleteVideo(LVATabUtilities.mainActivity);
                                                for (int i = 0; i < videos.length; i++) videos[i].deleteVideo(LVATabUtilities.mainActivity);
                                                gridView.invalidateViews();
                                                updateBottomButton(getView());

                                            }
                                        })
                                        .setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();

                            }
                        });
                    }

                } else {
                    allVideosDownloaded = false;
                    if (deleteAllButtonAdded) { // if the button has been added and the video is not downloaded, STOP trying to add a button!
                        break;
                    }
                }
            }

            // The second button offers downloading every chapter that is still missing, each after
            // confirmation.
            if (!allVideosDownloaded) {

                final Button bottomButton2 = (Button)viewGroup.findViewById(R.id.bottomButton2);
                bottomButton2.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderBackgroundHEX", viewProperties, "#1E1E1E")));
                bottomButton2.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", viewProperties, "#FFFFFF")));
                bottomButton2.setText("Download all videos");
                bottomButton2.setVisibility(View.VISIBLE);
                bottomButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog adb = new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setTitle("Are you sure?")
                                .setMessage("All chapters will be downloaded, one after another")
                                .setNegativeButton("Yes, download all videos", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Starts one task for each chapter that is not downloaded.
                                        // The tasks are not chained here; each is started with
                                        // execute as it is created.
                                        for (int i = 0; i < videos.length; i++) {

                                            if (videos[i].isDownloaded(mainActivity) != LVAConstants.VIDEO_DOWNLOADED) {

                                                // Set before the task is constructed, because the
                                                // task copies the index into its own field. Each
                                                // task then writes to its own chapter's file.
                                                indexOfVideoToPlay = i;

                                                DownloadTask downloadTask = new DownloadTask(mainActivity);

                                                downloadTasks.add(downloadTask);

                                                String vimeoFilename = LVATabUtilities.getVimeoFilename(videos[i].getFilename());

                                                Log.d("BRIDENO", "Vimeo link found - downloading from vimeo");

                                                String videoDefinition = PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity).getString("videoDefinition", "LD");

                                                // The quality order here is HD, then SD, each only
                                                // when its map has an entry, and otherwise LD.
                                                if (videoDefinition.equals("HD") && LVATabUtilities.vimeoHD.get(vimeoFilename) != null) {

                                                    downloadTask.execute(LVATabUtilities.vimeoHD.get(vimeoFilename));

                                                } else if (videoDefinition.equals("SD") && LVATabUtilities.vimeoSD.get(vimeoFilename) != null) {

                                                    downloadTask.execute(LVATabUtilities.vimeoSD.get(vimeoFilename));

                                                } else {

                                                    downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoFilename));

                                                }



                                            }
                                        }

                                        // Once the downloads start, the same button becomes a
                                        // cancel button for every queued download.
                                        final Button bottomButton2 = (Button)viewGroup.findViewById(R.id.bottomButton2); // this view's button, not the first one of the activity
                                        bottomButton2.setText("Cancel all downloads");
                                        bottomButton2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AlertDialog adb = new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                                        .setTitle("Are you sure?")
                                                        .setMessage("All queued downloads will be canceled")
                                                        .setNegativeButton("Yes, cancel all downloads",new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                // Cancels every task in the shared list and hides
                                                                // the progress overlay on each visible grid cell.
                                                                for (int i = 0; i < downloadTasks.size(); i++) downloadTasks.get(i).cancel(true);
                                                                for (int i = 0; i < gridView.getChildCount(); i++) {

                                                                    RelativeLayout progressViewLayout = (RelativeLayout)gridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                                                                    progressViewLayout.setVisibility(View.GONE);

                                                                }

                                                                final Button bottomButton2 = (Button)viewGroup.findViewById(R.id.bottomButton2); // this view's button, not the first one of the activity
                                                                bottomButton2.setVisibility(View.GONE);

                                                            }
                                                        })
                                                        .setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                        .show();
                                            }
                                        });

                                    }
                                })
                                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                });
            }

            // While any download runs, the second button is restyled as "Cancel all downloads",
            // with the same confirmation as above.
            final Button bottomButton2 = (Button)viewGroup.findViewById(R.id.bottomButton2);
            if (downloadInProgress()) {

                Log.d("BRIDENO", "Download still in progress!");

                bottomButton2.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderBackgroundHEX", viewProperties, "#1E1E1E")));
                bottomButton2.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", viewProperties, "#FFFFFF")));
                bottomButton2.setText("Cancel all downloads");
                bottomButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog adb = new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setTitle("Are you sure?")
                                .setMessage("All queued downloads will be canceled")
                                .setNegativeButton("Yes, cancel all downloads",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        for (int i = 0; i < downloadTasks.size(); i++) downloadTasks.get(i).cancel(true);
                                        for (int i = 0; i < gridView.getChildCount(); i++) {

                                            RelativeLayout progressViewLayout = (RelativeLayout)gridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                                            progressViewLayout.setVisibility(View.GONE);

                                        }

                                        final Button bottomButton2 = (Button)viewGroup.findViewById(R.id.bottomButton2); // this view's button, not the first one of the activity
                                        bottomButton2.setVisibility(View.GONE);

                                    }
                                })
                                .setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                });
            }

        } else if (videos[0].isDownloaded(viewGroup.getContext()) != 2) {   // Video is not downloaded, show "Download" Button

            // With a single video, any status other than 2 gets a Download button.
            bottomButton.setText("Download");
            bottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    downloadVideo();

                }
            });
            bottomButton.setVisibility(View.VISIBLE);

            Log.d("BRIDENO", "updateBottomButton - Video hasn't been downloaded, setting button to 'Download'");

        } else {    // Video is downloaded, show "Delete" button

            // Status 2 gets a Delete button that asks for confirmation first.
            bottomButton.setText("Delete");
            bottomButton.setVisibility(View.VISIBLE);
            bottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog adb = new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Are you sure?")
                            .setMessage("This video will be deleted from your device.")
                            .setNegativeButton("Yes, delete this video",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // After deleting, the button is switched to "Download" in
                                    // place, with a new listener; its visibility is not changed.
                                    videos[0].deleteVideo(LVATabUtilities.mainActivity);
                                    Button bottomButton = (Button)getView().findViewById(R.id.bottomButton);
                                    bottomButton.setText("Download");
                                    bottomButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            downloadVideo();
                                        }
                                    });
                                }
                            })
                            .setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                }
            });
            Log.d("BRIDENO", "updateBottomButton - Video has been downloaded, setting button to 'Delete'");
        }

        // In landscape the main bottom button is always hidden, whatever was chosen above.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // if landscape, don't show button
            bottomButton.setVisibility(View.GONE);
        }

    }

    /**
     * Downloads one URL to the external files directory. It reports progress into the tab's grid
     * cell, or into the tab-level progress bar in single-video mode, and updates the buttons when
     * done.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * These field initializers run when the task is constructed, so they copy the grid, root
         * view, tab numbers and chapter index at that moment. onActivityCreated can later replace
         * the grid and view.
         */
        public GridView downloadTaskGridView = gridView;
        public ViewGroup downloadTaskTab = (ViewGroup)getView();
        private int downloadTaskTabPosition = tabNumber;
        private int downloadTaskSubTab= subTabNumber;
        private int downloadTaskSubSubTab = subSubTabNumber;

        private int index = indexOfVideoToPlay;

        private int progress = 0;

        public DownloadTask(Context context) {
        }

        /**
         * Runs off the main thread. It returns null on success or cancellation, and an error text
         * on a non-200 response or any exception.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) downloadTaskGridView.getContext().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off. The outer finally
            // releases it on every return path.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleeplock");
            wl.acquire();

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                try {
                    Log.d("BRIDENO", "LVAListViewTab doInBackground(" + sUrl[0] + ")");

                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    Log.d("BRIDENO", "LVAGridChaptersTab connection.getResponseCode() - " + connection.getResponseCode());

                    // anything other than HTTP 200 is reported as an error
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // Any response other than 200 ends the download with a message, which
                        // onPostExecute shows as an error.
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    Log.e("BRIDENO", "tabNumber - " + tabNumber);
                    Log.e("BRIDENO", "subTabNumber - " + subTabNumber);


                    // download the file
                    if (singleFullVideo) {

                        // The reported length is saved before any data arrives. It is -1 when the
                        // server sends no length.
                        videos[0].setFileSize(fileLength);
                        // Uses the fragment's current tab numbers, not the task's copies, to build
                        // the preference key.
                        LVATabUtilities.writeVideosArrayToSharedPreferences(new LVAVideo[]{videos[0]}, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);

                        input = connection.getInputStream();

                        // The file name is the S3 filename with all whitespace removed, the same
                        // path that playVideoFromFile and streamVideo build.
                        output = new FileOutputStream(downloadTaskGridView.getContext().getExternalFilesDir(null) + "/" + videos[0].getS3Filename().replaceAll("\\s+",""));

                        Log.e("BRIDENO", "Saving to getS3Filename - " + videos[0].getS3Filename());

                    } else {

                        videos[index].setFileSize(fileLength);
                        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);

                        input = connection.getInputStream();

                        output = new FileOutputStream(downloadTaskGridView.getContext().getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+",""));

                        Log.e("BRIDENO", "Saving to getS3Filename - " + videos[index].getS3Filename());
                    }

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    // The read loop checks for cancellation before each write. A cancelled task
                    // returns null and leaves whatever was written so far.
                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            return null;
                        }
                        // The percentage uses long arithmetic: 2,048,000 of 8,192,000 bytes gives
                        // 25. Progress is published only when the length is known and positive.
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);

                    }
                } catch (Exception e) {
                    // The exception text becomes the result, so onPostExecute shows it in the
                    // error toast.
                    return e.toString();
                } finally {
                    // Both streams are closed whether the download succeeded or not. Errors on
                    // close are ignored.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            } finally {
                wl.release();
            }
            // Reached after the loop finishes; null tells onPostExecute the download completed.
            return null;
        }

        /**
         * In single-video mode, shows the tab-level progress bar and wires its cancel button
         * before the download starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (singleFullVideo) {
                ViewGroup tabProgressViewLayout = (ViewGroup)downloadTaskTab.findViewById(R.id.tabProgressViewLayout);
                tabProgressViewLayout.setVisibility(View.VISIBLE);

                final Button tabCancelButton = (Button)downloadTaskTab.findViewById(R.id.tabCancelButton);
                tabCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDownload();
                    }
                });
            }
        }

        /**
         * Runs on the main thread for each published percentage. It draws progress only while the
         * task's own tab, sub-tab and sub-sub-tab are the ones on screen.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            try {

                // Keeps the highest percentage seen so far.
                if (progress[0] > this.progress) {

                    this.progress = progress[0];
                    Log.d("BRIDENO", "Progress - " + progress[0]);

                }

                if (!isCancelled() && (LVATabUtilities.tabBeingDisplayed == downloadTaskTabPosition && LVATabUtilities.subTabBeingDisplayed == downloadTaskSubTab && LVATabUtilities.subSubTabBeingDisplayed == downloadTaskSubSubTab)) {

                    if (singleFullVideo) {

                        ViewGroup tabProgressViewLayout = (ViewGroup)downloadTaskTab.findViewById(R.id.tabProgressViewLayout);
                        tabProgressViewLayout.setVisibility(View.VISIBLE);

                        ProgressBar tabProgressBar = (ProgressBar)downloadTaskTab.findViewById(R.id.tabProgressBar);
                        tabProgressBar.setProgress(progress[0]);

                        final Button tabCancelButton = (Button)downloadTaskTab.findViewById(R.id.tabCancelButton);
                        tabCancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelDownload();
                            }
                        });

                    } else {

                        // Grid children cover only the visible rows, so the chapter's child index
                        // is its position minus the first visible position. With first visible 4
                        // and chapter 6, child 2 is updated. A chapter scrolled out of view gets
                        // no update.
                        int numVisibleChildren = downloadTaskGridView.getChildCount();
                        int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();
                        for (int i = 0; i < numVisibleChildren; i++) {
                            int positionOfView = firstVisiblePosition + i;
                            if (positionOfView == index) {

                                RelativeLayout progressViewLayout = (RelativeLayout)downloadTaskGridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                                progressViewLayout.setVisibility(View.VISIBLE);
                                progressViewLayout.setBackgroundColor(Color.parseColor("#555555"));
                                progressViewLayout.setAlpha(1.3f);

                                ProgressBar progressBar = (ProgressBar)downloadTaskGridView.getChildAt(i).findViewById(R.id.progressBar);
                                progressBar.setProgress(progress[0]);

                                TextView downloadingLabel = (TextView)downloadTaskGridView.getChildAt(i).findViewById(R.id.downloadingLabel);
                                downloadingLabel.setText("Downloading...");

                                ImageView downloadSymbol = (ImageView)downloadTaskGridView.getChildAt(i).findViewById(R.id.downloadSymbol);
                            }
                        }

                    }

                }

                // A cancelled task resets the tab-level progress bar to 0.
                if (isCancelled()) {
                    // Reset progress for tabProgressBar
                    ProgressBar tabProgressBar = (ProgressBar)downloadTaskTab.findViewById(R.id.tabProgressBar);
                    tabProgressBar.setProgress(0);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Shows a toast with the error text or with completion, hides the tab progress bar in
         * single-video mode, and redraws the grid and bottom buttons. AsyncTask does not call this
         * for a cancelled task.
         */
        @Override
        protected void onPostExecute(String result) {

            try {

                if (result != null) {
                    Toast.makeText(downloadTaskGridView.getContext(), "Download error: " + result, Toast.LENGTH_LONG).show();
                    Log.d("BRIDENO", "Download error: " + result);
                } else {
                    Toast.makeText(downloadTaskGridView.getContext(), "Download complete!", Toast.LENGTH_LONG).show();
                    Log.d("BRIDENO", "Download complete!");
                }

                if (singleFullVideo) {
                    ViewGroup tabProgressViewLayout = (ViewGroup)downloadTaskTab.findViewById(R.id.tabProgressViewLayout);
                    tabProgressViewLayout.setVisibility(View.GONE);
                }

                downloadTaskGridView.invalidateViews();
                updateBottomButton(downloadTaskTab);
                Button bottomButton2 = (Button)downloadTaskTab.findViewById(R.id.bottomButton2);
                // The second button is hidden after any finished download, whatever its label was.
                bottomButton2.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Cancels every task in the shared list, not only this one. It stops progress display and
         * hides every per-cell and tab-level progress view.
         */
        public void cancelDownload () {

            for (int i = 0; i < downloadTasks.size(); i++) downloadTasks.get(i).cancel(true);

            showDownloadProgress = false;

            for (int i = 0; i < gridView.getChildCount(); i++) {

                RelativeLayout progressViewLayout = (RelativeLayout)gridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                progressViewLayout.setVisibility(View.GONE);

            }

            final ViewGroup tabProgressViewLayout = (ViewGroup)downloadTaskTab.findViewById(R.id.tabProgressViewLayout);
            tabProgressViewLayout.setVisibility(View.GONE);

        }

    }

}
