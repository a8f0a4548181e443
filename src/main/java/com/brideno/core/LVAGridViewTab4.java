/*
 * Builds a fragment that shows a tab's items as a grid of thumbnail cards grouped under section
 * headers; each card can open another view, play or open content, start a purchase, or download,
 * cancel and delete a local copy. The caller sets the tab coordinates, tab type and collection or
 * product ID before the view is created. onCreateView then loads the item array from
 * LVATabUtilities tab data or its VHX collections, showing a loading frame and filling it from a
 * background thread when the data is not ready. setUpGridView and setUpTableLayout turn the array
 * into rows sized by calculateNumberOfColumns, and getGridViewItem picks each card's button and
 * click behaviour. Downloads run as DownloadTask instances in a static list shared by every
 * instance, and several actions pass the chosen item through the static
 * LVATabUtilities.indexOfVideoToPlay, which must be set first.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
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
 * This class is used to generate a grid view based on the properties of the
 * current view you are moving to. The tab, sub tab, tab type and VHX
 * collection are set through setter methods before the view is created.
 * 
 */

public class LVAGridViewTab4 extends LVAFragment {

    // Tab-specific variables for determining layout and functionality
    public LVAVideo[] videos;
    /**
     * Colour and type settings for this view, filled in onCreateView from the tab properties,
     * falling back to the last shared set or to an empty map.
     */
    public Map<String, String> viewProperties;
    /**
     * Tab coordinates, where -1 at a sub level means this fragment is not at that depth. Together
     * with vhxCollectionOrProductID they decide which download tasks belong to this view.
     */
    public int tabNumber = -1;
    public int subTabNumber = -1;
    public int subSubTabNumber = -1;
    /**
     * Compared with "VHX View" to choose the data source. With whitespace removed it also prefixes
     * every colour property key, e.g. "Thumbnail View" gives "ThumbnailViewLabelHEX".
     */
    public String tabType = "Thumbnail View";
    public String vhxCollectionOrProductID = ""; // "" for root view

    // Tab-specific variables used for setting up view components
    TableLayout tableLayout;
    /**
     * Holds the loading frame returned while items are not ready, so the grid can be added into it
     * later.
     */
    private ViewGroup temporaryViewWithLoadingIcon;

    private int thumbnailHorizontalPadding;
    /**
     * Label text size in dip: 12 for the small, normal or undefined device categories, 14
     * otherwise.
     */
    private int labelFontSize;
    /**
     * Round button width in pixels: three times the label font size, scaled by density. For
     * example, 12 dip at density 2.0 gives 72 px. The same amount is added as right padding on
     * each label, so the text does not run under the button.
     */
    private int roundButtonWidth;

    // Static state shared by all instances of this class
    private static Boolean TAB_REFRESHED = false;
    private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;

    /**
     * Every download started from any instance. Because the list is static, a task stays tracked
     * after the fragment that started it is destroyed and a new one is created. Tasks remove
     * themselves in onPostExecute.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    // Logic for setting up our gridview
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Set font sizes based on device's size
        if (LVATabUtilities.getDeviceSizeCategory() == "small"
                || LVATabUtilities.getDeviceSizeCategory() == "normal"
                || LVATabUtilities.getDeviceSizeCategory() == "undefined") {
            labelFontSize = 12;
        } else {
            labelFontSize = 14;
        }
        roundButtonWidth = (int) (3 * labelFontSize * LVATabUtilities.getScreenDensity());

        Log.d("BRIDENO", "LVAGridViewTab4 onCreateView");

        // Get viewProperties and videos
        viewProperties = LVATabUtilities.getTabProperties(tabNumber,
                subTabNumber, subSubTabNumber);
        Log.d("BRIDENO", "LVAGridViewTab4 viewProperties - "
                + viewProperties);

        // A missing or empty map means this tab has no entry of its own, so the properties last
        // stored in LVATabUtilities are reused. A map that is found is stored there for later
        // fragments.
        if (viewProperties == null || viewProperties.size() == 0) {
            Log.d("BRIDENO", "Use LVATabUtilities.viewProperties");
            viewProperties = LVATabUtilities.currentViewProperties;
            if (viewProperties == null || viewProperties.size() == 0) {
                viewProperties = new HashMap<String, String>();
            }
        } else {
            Log.d("BRIDENO", "Set LVATabUtilities.viewProperties");
            LVATabUtilities.currentViewProperties = viewProperties;
        }

        // Set videos based on whether view type is VHX
        if (tabType.equals("VHX View")) {

            // Set videos from VHX vars in LVATabUtilities
            getVideosForVHXView();

            // If VHX videos are not ready yet (and this is not the downloads
            // tab), poll for them in a background thread
            if (videos == null && !viewProperties.get("VHXTabType").equals("Downloads")) {
                // A VHX View needs a VHXTabType property; otherwise get returns null and the
                // equals call above throws NullPointerException. The Downloads type is left out of
                // polling because its array comes from getVHXDownloadedVideos.
                Log.d("BRIDENO",
                        "Videos weren't loaded - starting thread to poll for loading completion.");

                // Checks to see if VHX Videos were loaded and initialized, runs
                // simultaneously as view is created
                Thread waitForVHXVideosToLoad = new Thread() {
                    @Override
                    public void run() {
                        // Re-reads the shared VHX data once a second until an array appears,
                        // logging any exception and carrying on. getVideosForVHXView changes
                        // videos only for the Subscription, Titles and Downloads types, so for
                        // those types the loop ends once their data is in place.
                        while (videos == null) {
                            Log.d("BRIDENO", "Thread Videos is 0!");
                            try {
                                sleep(1000);
                                getVideosForVHXView();
                            } catch (Exception e) {
                                Log.d("BRIDENO",
                                        "waitForVHXVideosToLoad ERROR", e);
                            }
                        }
                        Log.d("BRIDENO",
                                "Videos have been created! Killing thread and refreshing fragment.");
                        // Detaching and reattaching the tab's fragment makes onCreateView run
                        // again, now with data, so the loading frame is replaced by the grid.
                        LVATabUtilities
                                .detachAndAttachFragment(tabNumber);
                    }
                };
                waitForVHXVideosToLoad.start();
            }
        } else {
            videos = LVATabUtilities.getTabData(tabNumber, subTabNumber,
                    subSubTabNumber);
        }

        // Load view and videos
        View gridViewTab;
        // Non-VHX tabs also reach this branch when getTabData returns null;
        // returnEmptyFrameWithLoadingIcon then starts its own loader thread for them.
        if (videos == null) {
            // Videos aren't ready yet, so return an empty frame with a loading icon
            Log.d("BRIDENO",
                    "This is a VHX view and the video data isn't ready to be displayed!");
            gridViewTab = returnEmptyFrameWithLoadingIcon(inflater, container);
        } else {
            // Merges saved per-item state into the array, such as file sizes written by onPause,
            // updateFileSize and DownloadTask. The key depends only on tabNumber, e.g.
            // "LVAGridViewTab2", so sub-tabs of one tab share it.
            videos = LVATabUtilities
                    .updateVideosArrayFromSharedPreferences(
                            videos, "LVAGridViewTab" + tabNumber);
            gridViewTab = setUpGridView(inflater, container);
        }

        return gridViewTab;
    }

    /**
     * Returns a frame that holds only the background and a centred spinner while items are
     * unavailable. For non-VHX tabs it also fetches the data on a worker thread, then on the UI
     * thread adds the full grid on top of the spinner inside the same frame. VHX tabs rely on the
     * polling thread in onCreateView instead.
     */
    public View returnEmptyFrameWithLoadingIcon(final LayoutInflater inflater,
            final ViewGroup container) {

        // Create a temporary view to hold the loading icon
        temporaryViewWithLoadingIcon = (ViewGroup) inflater.inflate(
                R.layout.fragment_grid_view, container, false);
        LVATabUtilities.setUpTabBackground(temporaryViewWithLoadingIcon,
                viewProperties);

        // Add a loading icon
        ProgressBar progressBar = new ProgressBar(LVATabUtilities.context);
        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarLP);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(
                R.drawable.white_indeterminate_loading_icon));

        // Keep from going behind tab bar
        progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());

        // Modify footer of temp view
        final RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon
                .findViewById(R.id.fullScreenRL);
        // The spinner goes into fullScreenRL, so the grid view added later by the worker thread
        // lands in the same container.
        fullScreenRL.addView(progressBar);

        if (!tabType.equals("VHX View")) {

            Log.e("BRIDENO", "Creating thread");
            Thread replaceLoadingIconWithFullView = new Thread() {

                @Override
                public void run() {

                    Log.e("BRIDENO", "Beginning of thread");

                    // Runs getTabData and the shared-preference merge off the UI thread; view
                    // changes wait for the runOnUiThread call below.
                    videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(
                            LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber),
                            "LVAGridViewTab" + tabNumber);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the data is still null the spinner stays; nothing here tries
                            // again.
                            if (videos != null) {
                                fullScreenRL.addView(setUpGridView(inflater, container));
                            }
                        }
                    });
                }
            };
            Log.e("BRIDENO", "Starting thread");
            replaceLoadingIconWithFullView.start();
        }
        // The caller gets this frame at once, and the worker thread fills it later.
        return temporaryViewWithLoadingIcon;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only top-level instances (subTabNumber -1) touch the static flags. Trace from both
        // false: resume sets both true; pause keeps REFRESHED true because a refresh is marked in
        // progress; the next resume clears IN_MIDDLE; the next pause then clears REFRESHED, back
        // at the start.
        if (subTabNumber == -1) {
            try {
                if (!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH) {
                    TAB_REFRESHED = true;
                    TAB_IN_MIDDLE_OF_REFRESH = true;
                } else {
                    TAB_IN_MIDDLE_OF_REFRESH = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // Saving on every pause keeps per-item state such as file sizes for the next instance,
        // which reads it back through updateVideosArrayFromSharedPreferences in onCreateView.
        super.onPause();

        // Write videos to sharedpreferences
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos,
                "LVAGridViewTab" + tabNumber);

        // REFRESHED is reset only when no refresh is marked in progress.
        if (!TAB_IN_MIDDLE_OF_REFRESH) {
            TAB_REFRESHED = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("BRIDENO", "onStop");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("BRIDENO", "LVAGridViewTab4 Config Changed!");

        if (LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {
        }

        // Clean layout and recreate (no table is built while the loading icon is shown)
        if (tableLayout != null && videos != null) {
            // The column count depends on orientation, so the table is rebuilt. The parent is read
            // first because setUpTableLayout creates a new table with no parent; the new table is
            // then appended to that same parent.
            ViewGroup parent = (ViewGroup) tableLayout.getParent();
            parent.removeView(tableLayout);
            setUpTableLayout();
            parent.addView(tableLayout);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Point matching download tasks at the current main activity.
        // This makes sure DownloadTask has the right reference
        for (int i = 0; i < downloadTasks.size(); i++) {

            /*
             * This code checks if the fragment is a VHX Collection by using
             * vhxCollectionOrProductID. If it's !"", then the view is a VHX
             * Collection and fragment will check for a vhxCollectionOrProductID
             * to determine if the activity reference needs to be changed
             */
            if ((!downloadTasks.get(i).downloadVhxCollectionOrProductID
                    .equals("") && downloadTasks.get(i).downloadVhxCollectionOrProductID
                    .equals(vhxCollectionOrProductID))
                    || (downloadTasks.get(i).downloadVhxCollectionOrProductID
                            .equals("")
                            && downloadTasks.get(i).downloadTaskTabNumber == tabNumber
                            && downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber && downloadTasks
                            .get(i).downloadTaskSubSubTabNumber == subSubTabNumber)) {
                // A task matches when it carries this fragment's non-empty VHX ID, or, for non-VHX
                // tasks, the same three tab coordinates. Its activity reference then points at the
                // current main activity instead of the one from when the task started.
                downloadTasks.get(i).downloadActivity = LVATabUtilities.mainActivity;
            }
        }
    }

    // Connectors
    public void playVideoFromFile() {
        Log.d("BRIDENO", "playVideoFromFile()");
        // The path is the app's external files directory plus the item's S3 filename with all
        // whitespace removed, e.g. "My Clip.mp4" becomes "MyClip.mp4". DownloadTask writes to the
        // same path, so both must follow this rule. The item comes from the static
        // indexOfVideoToPlay.
        Intent intent = new Intent(LVATabUtilities.mainActivity,
                LVATabUtilities.WatchVideoClass);

        // Path of the downloaded video file
        intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD",
                LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/"
                        + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
        startActivity(intent);
    }

    public static Boolean downloadInProgress() {
        
        // Only RUNNING tasks count; PENDING and FINISHED tasks still in the list are ignored.
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }
        return false;
    }

    public void getVideosForVHXView() {

        Log.d("BRIDENO", "getVideosForVHXView - "
                + viewProperties.get("VHXTabType"));
        // A root view (empty ID) shows the collection or title list itself. A non-empty ID such as
        // "VHXCollection42", built in addGoToAnotherViewButton, selects that collection's items
        // from vhxItems. A key that is not there leaves videos null, which the polling thread in
        // onCreateView tries again.
        if (viewProperties.get("VHXTabType").equals("Subscription")) {
            if (vhxCollectionOrProductID.equals("")) {
                videos = LVATabUtilities.vhxCollections;
            } else {
                Log.d("BRIDENO",
                        "Loading videos from VHX collection - "
                                + vhxCollectionOrProductID);
                videos = LVATabUtilities.vhxItems
                        .get(vhxCollectionOrProductID);
            }
        } else if (viewProperties.get("VHXTabType").equals("Titles")) {
            Log.d("BRIDENO", "VHX Titles!");
            if (vhxCollectionOrProductID.equals("")) {
                videos = LVATabUtilities.vhxTitles;
            } else {
                Log.d("BRIDENO",
                        "Loading videos from VHX collection - "
                                + vhxCollectionOrProductID);
                videos = LVATabUtilities.vhxItems
                        .get(vhxCollectionOrProductID);
            }
        } else if (viewProperties.get("VHXTabType").equals("Downloads")) {
            // The length check expects a non-null array. An empty downloads list still yields a
            // zero-length array, so an empty grid is built and the dialog explains it.
            videos = LVATabUtilities.getVHXDownloadedVideos();
            if (videos.length == 0) {
                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle("No Downloaded Videos")
                        .setMessage(
                                "Download any unlocked video to watch offline later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).show();
            }
        }
    }

    /*
     * CANCEL VIDEO DOWNLOAD - This procedure is called when the user selects a
     * video and the app starts downloading it, but would like to cancel the
     * download.
     */
    public void cancelVideoDownload() {

        Log.d("BRIDENO", "CANCEL VIDEO DOWNLOADED");

        // Iterate through downloadTasks and cancel corresponding task
        for (int i = 0; i < downloadTasks.size(); i++) {
            // A task is cancelled only when its stored index and all four location values match
            // this view, because the same index can occur in other tabs.
            if (downloadTasks.get(i).index == LVATabUtilities.indexOfVideoToPlay
                    && downloadTasks.get(i).downloadTaskTabNumber == tabNumber
                    && downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber
                    && downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber
                    && downloadTasks.get(i).downloadVhxCollectionOrProductID.equals(vhxCollectionOrProductID)) {
                // cancel(true) also interrupts the worker, and doInBackground checks isCancelled
                // after each chunk. A cancelled task gets onCancelled instead of onPostExecute, so
                // it stays in downloadTasks with FINISHED status, which downloadInProgress
                // ignores. The partial file is then deleted and the tab rebuilt.
                downloadTasks.get(i).cancel(true);
            }
        }

        // Delete video from device
        videos[LVATabUtilities.indexOfVideoToPlay]
                .deleteVideo(LVATabUtilities.context);

        // Refresh current tab
        LVATabUtilities.detachAndAttachFragment(tabNumber);
    }

    public void downloadVideo() {
        
        // Same test as downloadInProgress. The dialog below only informs the user; the new task is
        // created either way.
        Boolean downloadInProgress = false;
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }

        // Setup dialog that will alert user if another download is in progress
        if (downloadInProgress) {
            new TextView(LVATabUtilities.mainActivity);
            new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Another download is currently in progress!")
                    .setMessage(
                            "This download will start once your other downloads are complete.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }

        // The task constructor copies indexOfVideoToPlay and this view's coordinates, so the
        // static index must already point at the chosen item. The task is added to the list before
        // it starts, so onActivityCreated and cancelVideoDownload can find it.
        DownloadTask downloadTask = new DownloadTask(
                LVATabUtilities.mainActivity);
        downloadTasks.add(downloadTask);

        Log.d("BRIDENO",
                "downloadVideo - "
                        + videos[LVATabUtilities.indexOfVideoToPlay]
                                .getFilename());

        // Filenames starting with "VHX" are passed to downloadVHXVideo together with the task
        // instead of being run here. Otherwise execute uses AsyncTask's default serial executor,
        // so a new task waits until a running one finishes, as the dialog text says.
        if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().startsWith(
                "VHX")) {
            // Call VHX .downloadFile method
            LVATabUtilities.downloadVHXVideo(
                    videos[LVATabUtilities.indexOfVideoToPlay].getFilename(),
                    downloadTask);
        } else {
            String filenameToDownload = LVATabUtilities.getDownloadFilename(
                    videos, LVATabUtilities.indexOfVideoToPlay);
            Log.d("BRIDENO", "Downloading - " + filenameToDownload);
            downloadTask.execute(filenameToDownload);
        }
    }

    /**
     * Inflates the grid layout, applies the tab background and puts a newly built table into
     * mainLinearLayout; videos must be non-null.
     */
    public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup gridViewTab = (ViewGroup) inflater.inflate(
                R.layout.fragment_grid_view, container, false);

        // Set tabBackground
        LVATabUtilities.setUpTabBackground(gridViewTab, viewProperties);

        // Add table to main LinearLayout
        LinearLayout mainLinearLayout = (LinearLayout) gridViewTab
                .findViewById(R.id.mainLinearLayout);
        // setUpTableLayout replaces the tableLayout field, which onConfigurationChanged and
        // getGridViewItemFromTableLayout later use.
        setUpTableLayout();
        mainLinearLayout.addView(tableLayout);

        return gridViewTab;
    }

    public void setUpTableLayout() {
        // Builds the table of grid items, grouped by section header
        tableLayout = new TableLayout(LVATabUtilities.context);
        tableLayout.setBackgroundColor(Color.TRANSPARENT);

        // Padding is scaled by density. At density 2.0 the sides get 4 px and the top 20 px, while
        // the bottom equals the tab bar height so the last row is not hidden behind the bar.
        int tableLayoutPadding = (int) (2 * LVATabUtilities.getScreenDensity());
        tableLayout.setPadding(tableLayoutPadding, tableLayoutPadding * 5,
                tableLayoutPadding, LVATabUtilities.getTabBarHeight());

        // Starting at "blank" makes the first item's header differ, so a header row is added,
        // unless that header is literally "blank". Example with two columns and headers A, A, B:
        // item 0 adds header A; item 1 fills the row, which is flushed; item 2 adds header B
        // (nothing is pending), then, being last, flushes a row of one card and one blank cell.
        String lastSectionHeader = "blank";
        ArrayList<View> tableRowViews = new ArrayList<View>();

        for (int i = 0; i < videos.length; i++) {

            if (!videos[i].getSectionHeader().equals(lastSectionHeader)) {

                lastSectionHeader = videos[i].getSectionHeader();

                // Add current table rows before changing to new section
                if (tableRowViews.size() > 0) {
                    addRowToTableLayout(tableRowViews);

                    // Reset tableRowViews
                    tableRowViews = new ArrayList<View>();
                }

                addSectionHeaderToTableLayout(lastSectionHeader);
            }

            // Add gridViewItem to tableRowViews (don't forget to set tag)
            View gridViewItem = getGridViewItem(i, tableLayout, tableLayout);

            // This Integer tag is how getGridViewItemFromTableLayout later finds a card by its
            // array index to draw download progress.
            gridViewItem.setTag(i);
            ((LinearLayout.LayoutParams) gridViewItem.getLayoutParams()).weight = 1.0f;
            // The cast above works because the card was inflated with the table as parent, which
            // gives it TableLayout params, a subtype of LinearLayout.LayoutParams.
            tableRowViews.add(gridViewItem);

            // If a full row has been created, then add row to tableLayout
            if (tableRowViews.size() == calculateNumberOfColumns()
                    || i == videos.length - 1) {

                // A row is flushed when it reaches the column count or at the last item. If
                // calculateNumberOfColumns returns 0 the size test never matches, because the list
                // already holds at least one card, so cards collect until a section change or the
                // end.
                addRowToTableLayout(tableRowViews);

                // Reset tableRowViews
                tableRowViews = new ArrayList<View>();
            }
        }
    }

    // Adds a row of views to a table
    public void addRowToTableLayout(ArrayList<View> tableRowViews) {
        // Every cell, real or blank, gets width 0 and the same weight, so the row is split evenly
        // by cell count. With 3 columns and 7 items, the last row holds one card and two blank
        // Views, and that card keeps the same width as cards in full rows.
        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(0,
                TableLayout.LayoutParams.WRAP_CONTENT,
                calculateNumberOfColumns());
        tableRowParams.setMargins(1, 1, 1, 1);
        TableRow tableRow = new TableRow(LVATabUtilities.context);

        // Add views from tableRowViews ArrayList
        for (int i = 0; i < tableRowViews.size(); i++) {
            tableRow.addView(tableRowViews.get(i), tableRowParams);
        }

        // Add extra views to the row depending on how many more spots are left
        // until "calculatedColumns"
        for (int i = tableRowViews.size(); i < calculateNumberOfColumns(); i++) {
            tableRow.addView(new View(LVATabUtilities.context), tableRowParams);
        }

        tableLayout.addView(tableRow, new TableLayout.LayoutParams());
    }

    /**
     * Inflates one card for videos[position], styles its label, loads its thumbnail
     * asynchronously, and attaches one button and click behaviour chosen from the product ID, item
     * type and purchase state. convertView is not read, and parent is the table.
     */
    public View getGridViewItem(final int position, View convertView,
            ViewGroup parent) {

        if (LVATabUtilities.getDeviceSizeCategory() == "small"
                || LVATabUtilities.getDeviceSizeCategory() == "normal"
                || LVATabUtilities.getDeviceSizeCategory() == "undefined") {
            labelFontSize = 12;
        } else {
            labelFontSize = 14;
        }

        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View gridView = inflater.inflate(R.layout.grid_item4, parent,
                false);
        final RelativeLayout mainRL = (RelativeLayout) gridView
                .findViewById(R.id.mainRelativeLayout);
        RelativeLayout layout = (RelativeLayout) mainRL
                .findViewById(R.id.thumbnailRL);

        // Get pointer to current labelRL view
        RelativeLayout labelRL = (RelativeLayout) mainRL
                .findViewById(R.id.labelRL);

        // Set textView for label
        TextView textView = (TextView) gridView
                .findViewById(R.id.labelTextView);
        textView.setText(videos[position].getDisplayName());

        // Set label size and color
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);
        // Colour keys are built from tabType without whitespace, e.g. "ThumbnailViewLabelTextHEX".
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
        // property lookup has to give a valid colour.
        textView.setTextColor(Color.parseColor((LVATabUtilities
                .getPropertyTabAppDefault(tabType.replaceAll("\\s", "")
                        + "LabelTextHEX", viewProperties, ""))));

        // Center label text for this SKU
        if (LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {
            // Label text is centred only for one particular SKU value.
            textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        }

        // Add padding to right side of label
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight() + roundButtonWidth, textView.getPaddingBottom());

        GradientDrawable labelBackground = new GradientDrawable();
        labelBackground.setColor(Color.parseColor(LVATabUtilities
                .getPropertyTabAppDefault(tabType.replaceAll("\\s", "")
                        + "LabelHEX", viewProperties, "")));
        // Label corners are rounded by 2 dp, e.g. 4 px at density 2.0.
        labelBackground.setCornerRadius((int) (2 * LVATabUtilities
                .getScreenDensity()));
        textView.setBackground(labelBackground);

        final ImageView thumbnailImage = (ImageView) gridView
                .findViewById(R.id.thumbnailImage);
        final ImageView playSymbolImage = (ImageView) gridView
                .findViewById(R.id.playSymbolImage);

        // Set variables for loading icon and running time
        final ProgressBar loadingIcon = (ProgressBar) gridView
                .findViewById(R.id.loadingIcon);
        final TextView runningTime = (TextView) gridView
                .findViewById(R.id.runningTime);

        // Load thumbnail
        String imageURI;
        if (videos[position].thumbnailIsLocal()) {
            int reducedThumbnailID = LVATabUtilities.context
                    .getResources()
                    .getIdentifier(
                            "reduced_"
                                    + videos[position].getThumbnailName(),
                            "drawable",
                            LVATabUtilities.context.getPackageName());
            imageURI = "drawable://" + reducedThumbnailID;
        } else {
            imageURI = videos[position].getThumbnailSmall();
        }

        // Only successful loads are handled: the spinner is hidden and overlays are set by item
        // type. PDFs and MP3s always fit inside the frame; other items do only when their
        // thumbnail is portrait. MP3s and plain videos show the play symbol and running time,
        // while PDF and navigation cards show neither.
        ImageLoader.getInstance().displayImage(imageURI, thumbnailImage,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {

                        // Make loadingIcon invisible
                        loadingIcon.setVisibility(View.GONE);

                        // Adjust thumbnail and overlays based on item type
                        if (videos[position].getVideoType()
                                .equals("openPDF")) {
                            thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        } else if (videos[position].getVideoType()
                                .equals("openMP3")) {
                            thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                            // Make playSymbol and runningTime visible
                            playSymbolImage.setVisibility(View.VISIBLE);
                            runningTime.setVisibility(View.VISIBLE);
                            runningTime.setText(videos[position]
                                    .getRunningTimeText());
                        } else if (videos[position].getVideoType().equals(
                                "goToAnotherView")) {
                            if (LVATabUtilities
                                    .imageIsPortrait(videos[position]
                                            .getThumbnail(LVATabUtilities.context))) {
                                thumbnailImage
                                        .setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }
                        } else {
                            // Make playSymbol and runningTime visible
                            playSymbolImage.setVisibility(View.VISIBLE);

                            if (LVATabUtilities
                                    .imageIsPortrait(videos[position]
                                            .getThumbnail(LVATabUtilities.context))) {
                                thumbnailImage
                                        .setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }

                            runningTime.setVisibility(View.VISIBLE);
                            runningTime.setText(videos[position]
                                    .getRunningTimeText());
                        }
                    }
                });
        // The thumbnail background uses the same label colour key; it shows around images scaled
        // with CENTER_INSIDE.
        thumbnailImage.setBackgroundColor(Color.parseColor(LVATabUtilities
                .getPropertyTabAppDefault(
                        tabType.replaceAll("\\s", "") + "LabelHEX",
                        viewProperties, "")));

        /*
         * We have 5 different types of buttons gridItems can show: 1. Go to
         * another view 2. View is free 3. View is in a bundle and is not
         * purchased 4. View is IAP and is not purchased 5. View is IAP and is
         * purchased
         */
        if (videos[position].getProductId().equals("free")
                && videos[position].getVideoType().equals("goToAnotherView")) {
            // Branch order matters. The first two checks take free items, so the later
            // goToAnotherView branches see only paid ones. Free PDFs and MP3s skip the second
            // branch and reach the PDF/MP3 branch, where free means playable. A paid PDF not yet
            // purchased gets the purchase button; once purchased it gets the play/download button.
            // Purchased buyBundle or BuyAll items get no button and no click listener.
            addGoToAnotherViewButton(mainRL, labelRL, position);
        } else if (videos[position].getProductId().equals("free")
                && !videos[position].getVideoType().equals("openPDF")
                && !videos[position].getVideoType().equals("openMP3")) {
            addPlayVideoButton(mainRL, labelRL, position);
        } else if (videos[position].getVideoType().equals("goToAnotherView")
                && !LVATabUtilities
                        .isIAPPurchased(videos[position].getProductId())) {
            addPurchaseButton(mainRL, labelRL, position);
        } else if (videos[position].getVideoType().equals("goToAnotherView")) {
            addGoToAnotherViewButton(mainRL, labelRL, position);
        }
         // If is a PDF or MP3
        else if (videos[position].getVideoType().equals("openPDF")
                || videos[position].getVideoType().equals("openMP3")) {
            if (!videos[position].getPurchased() && !videos[position].getProductId().equals("free")) {
                addPurchaseButton(mainRL, labelRL, position);
            } else {
                addPlayVideoButton(mainRL, labelRL, position);
            }
        }
        // If is in bundle and has not been purchased
        else if (videos[position].getVideoType().equals("buyBundle")
                || videos[position].getVideoType().equals("BuyAll")) {
            if (!videos[position].getPurchased()) {
                addPurchaseButton(mainRL, labelRL, position);
            }
        }
        // If is IAP -> purchased? play video : buy video
        else if (videos[position].getPurchased()) {
            // The remaining types are single in-app purchase items: purchased ones play or
            // download, and the rest open the purchase flow.
            addPlayVideoButton(mainRL, labelRL, position);
        } else {
            addPurchaseButton(mainRL, labelRL, position);
        }

        return gridView;
    }

    public void addGoToAnotherViewButton(RelativeLayout mainRL,
            RelativeLayout labelRL, final int position) {

        // The "more" button and the whole card share one handler. The item's filename selects the
        // destination, and a filename matching none of the cases does nothing.
        ImageButton roundButton = addRoundButton(labelRL, position, "more");

        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {

            @Override
            public void onClick(View pos) {

                Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                if (videos[position].getFilename().equals("Video With Chapter List")) {
                    // Set up fragment and transition to it
                    Log.d("BRIDENO", "Open Video With Chapter List!");

                    Fragment subTab = new LVAGridChaptersTab();
                    // From a top-level fragment (subTabNumber -1), the clicked position becomes
                    // the new fragment's sub-tab. From a sub-tab it becomes the sub-sub-tab and
                    // the current sub-tab is kept. The static subTabBeingDisplayed and
                    // subSubTabBeingDisplayed are updated to match.
                    if (subTabNumber == -1) {
                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;
                        ((LVAGridChaptersTab) subTab)
                                .setTabPosition(tabNumber);
                        ((LVAGridChaptersTab) subTab).setSubTabNumber(position);
                        ((LVAGridChaptersTab) subTab).setSubSubTabNumber(-1);
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = position;
                        ((LVAGridChaptersTab) subTab)
                                .setTabPosition(tabNumber);
                        ((LVAGridChaptersTab) subTab)
                                .setSubTabNumber(subTabNumber);
                        ((LVAGridChaptersTab) subTab)
                                .setSubSubTabNumber(position);
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }
                    ((LVAGridChaptersTab) subTab)
                            .setMainVideoDetails(videos[position]);
                } else if (videos[position].getFilename()
                        .equals("List View")) {

                    // Set up fragment and transition to it
                    Log.d("BRIDENO", "Open Grid All Tab!");

                    Fragment subTab = new LVAGridAllTab();
                    // Same depth rule as the chapter-list branch.
                    if (subTabNumber == -1) {
                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;
                        ((LVAGridAllTab) subTab)
                                .setTabPosition(tabNumber);
                        ((LVAGridAllTab) subTab).setSubTabNumber(position);
                        ((LVAGridAllTab) subTab).setSubSubTabNumber(-1);
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = position;
                        ((LVAGridAllTab) subTab)
                                .setTabPosition(tabNumber);
                        ((LVAGridAllTab) subTab)
                                .setSubTabNumber(subTabNumber);
                        ((LVAGridAllTab) subTab).setSubSubTabNumber(position);
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }
                } else if (videos[position].getFilename()
                        .equals("Thumbnail View")) {

                    // Set up fragment and transition to it
                    Log.d("BRIDENO", "Open Thumbnail Tab!");

                    // Opens another instance of this class one level deeper, with the same
                    // tabNumber, so it reads that tab's data and uses its preference key.
                    Fragment subTab = new LVAGridViewTab4();
                    if (subTabNumber == -1) {
                        Log.e("BRIDENO", "Position clicked - "
                                + position);
                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;
                        ((LVAGridViewTab4) subTab)
                                .setTabPosition(tabNumber);
                        ((LVAGridViewTab4) subTab).setSubTabNumber(position);
                        ((LVAGridViewTab4) subTab).setSubSubTabNumber(-1);
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = position;
                        ((LVAGridViewTab4) subTab)
                                .setTabPosition(tabNumber);
                        ((LVAGridViewTab4) subTab)
                                .setSubTabNumber(subTabNumber);
                        ((LVAGridViewTab4) subTab)
                                .setSubSubTabNumber(position);
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }

                } else if (videos[position].getFilename().equals(
                        "About Tab")) {

                    // Set up fragment and transition to it
                    Log.d("BRIDENO", "Open About Tab!");

                    Fragment subTab = new LVAAboutTabPlain();
                    if (subTabNumber == -1) {
                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;
                        ((LVAAboutTabPlain) subTab)
                                .setPosition(tabNumber);
                        ((LVAAboutTabPlain) subTab).subTabNumber = position;
                        ((LVAAboutTabPlain) subTab).subSubTabNumber = -1;
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = position;
                        ((LVAAboutTabPlain) subTab)
                                .setPosition(tabNumber);
                        ((LVAAboutTabPlain) subTab).subTabNumber = subTabNumber;
                        ((LVAAboutTabPlain) subTab).subSubTabNumber = position;
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }

                } else if (videos[position].getFilename().matches(
                        "VHX Collection|VHX Product")) {

                    // Set up fragment and transition to it
                    Log.d("BRIDENO", "Open VHX Collection!");

                    // The child is a VHX View whose ID is the filename without whitespace plus the
                    // item ID, e.g. "VHX Collection" with ID 42 gives "VHXCollection42". Its tab
                    // numbers keep their -1 defaults.
                    Fragment subTab = new LVAGridViewTab4();
                    ((LVAGridViewTab4) subTab).setTabType("VHX View");

                    Log.d("BRIDENO",
                            "Going to collection - "
                                    + videos[position].getID());
                    ((LVAGridViewTab4) subTab).setVHXCollectionOrProductID(videos[position]
                            .getFilename().replaceAll("\\s+", "")
                            + videos[position].getID());
                    LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

                }
            }
        };

        // If round button is pressed, then behave the same as clicking mainRL
        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    /**
     * Picks behaviour from the item's download state. Downloaded cards open or play the local file
     * and offer deletion, cards mid-download offer cancellation, and other cards stream or
     * download on demand.
     */
    public void addPlayVideoButton(RelativeLayout mainRL,
            RelativeLayout labelRL, final int position) {

        // If file is downloaded, behavior is changed
        if (videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADED) {

            // Adds a delete video button
            ImageButton roundButton = addRoundButton(labelRL, position, "delete");

            // If file is downloaded, a click on the main layout opens the
            // pdf or plays the downloaded file
            mainRL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // PDFs open through a chooser for an ACTION_VIEW intent on the local file, and
                    // NO_HISTORY keeps the viewer out of the back stack. Nothing is shown when no
                    // app can handle the intent.
                    if (videos[position].getVideoType().equals("openPDF")) {
                        // Open PDF with PDF app
                        File file = new File(
                                LVATabUtilities.mainActivity.getExternalFilesDir(null)
                                        + "/"
                                        + videos[position]
                                                .getS3Filename()
                                                .replaceAll(
                                                        "\\s+",
                                                        ""));
                        Intent target = new Intent(
                                Intent.ACTION_VIEW);
                        target.setDataAndType(
                                Uri.fromFile(file),
                                "application/pdf");
                        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        Intent intent = Intent.createChooser(
                                target, "Open File");
                        try {
                            LVATabUtilities.mainActivity
                                    .startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app available to open the PDF
                        }
                    } else {
                        // Other types play the file saved under the whitespace-free S3 filename,
                        // the same name DownloadTask writes.
                        LVATabUtilities.playVideoFromFile(videos[position].getS3Filename()
                                .replaceAll("\\s+", ""));
                    }
                }
            });

            // When roundButton is clicked, user is asked if they
            // want to delete video
            roundButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Ask user if they want to delete the
                    // file
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Are you sure you would like to delete this video?")
                            .setNegativeButton("Yes", new DialogInterface.OnClickListener() {

                                // "Yes" sits on the negative button slot and "Cancel" on the
                                // positive one. After the delete, rebuilding the tab recomputes
                                // every card from the current download state.
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // Delete video
                                    videos[position]
                                            .deleteVideo(LVATabUtilities.context);
                                    LVATabUtilities
                                            .detachAndAttachFragment(tabNumber);
                                }
                            })
                            .setPositiveButton("Cancel",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }
                                    }).show();
                }
            });
        } else if (videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADING) {
            // Adds a delete video button
            ImageButton roundButton = addRoundButton(labelRL, position, "delete");
            
            // When roundButton is clicked, downloading is canceled
            roundButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // cancelVideoDownload reads the static index instead of a parameter, so the
                    // index is set first.
                    LVATabUtilities.indexOfVideoToPlay = position;
                    cancelVideoDownload();
                }
            });
        } else {
            // Adds a download video button
            ImageButton roundButton = addRoundButton(labelRL, position, "downloadLine");
         
            mainRL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // PDFs that are not downloaded are downloaded on tap, because they open only
                    // from a local file. Other types stream by filename, with "0" as the second
                    // argument.
                    if (videos[position].getVideoType().equals("openPDF")) {

                        LVATabUtilities.indexOfVideoToPlay = position;
                        downloadVideo();
                    } else {

                        LVATabUtilities.playVideo(videos[position].getFilename(), "0");
                    }
                }
            });
            
            // Set onClickListener for roundButton
            View.OnClickListener downloadVideoOnClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.d("BRIDENO", "Round button clicked!");
                    // Sets the static index that downloadVideo and the DownloadTask constructor
                    // read.
                    LVATabUtilities.indexOfVideoToPlay = position;
                    downloadVideo();
                }
            };
            roundButton.setOnClickListener(downloadVideoOnClickListener);
        }
    }

    public void addPurchaseButton(RelativeLayout mainRL,
            RelativeLayout labelRL, final int position) {

        ImageButton roundButton = addRoundButton(labelRL, position,
                "more");

        View.OnClickListener purchaseButtonClickHandler = new View.OnClickListener() {

            @Override
            public void onClick(View pos) {

                Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                // A preview screen opens for VHX views, for items whose description is longer than
                // five characters, or for items with a preview video other than "" or "No Preview
                // Video". For example, a non-VHX item with the description "Short" (5 characters)
                // and no preview goes straight to purchaseVideo.
                if (tabType.equals("VHX View")
                        || (videos[position].getUnformattedDescription().length() > 5 || (!videos[position]
                                .getPreviewVideo()
                                .equals("No Preview Video") && !videos[position]
                                .getPreviewVideo().equals("")))) {

                    // Open preview screen
                    LVAFullScreenPreview2 detailsScreen = new LVAFullScreenPreview2();
                    // Preview colours use the same tabType-prefixed property keys as the grid:
                    // Button keys for the title and Label keys for the description.
                    detailsScreen.videoToDisplay = videos[position];
                    detailsScreen.titleBackgroundHEX = Color.parseColor(LVATabUtilities
                            .getPropertyTabAppDefault(tabType.replaceAll(
                                    "\\s", "") + "ButtonHEX", viewProperties,
                                    "1E1E1E"));
                    detailsScreen.titleFontHEX = Color.parseColor(LVATabUtilities
                            .getPropertyTabAppDefault(tabType.replaceAll(
                                    "\\s", "") + "ButtonTextHEX",
                                    viewProperties, "FFFFFF"));
                    detailsScreen.runningTimeBackgroundHEX = Color.BLACK;
                    detailsScreen.runningTimeFontHEX = Color.WHITE;
                    detailsScreen.descriptionBackgroundHEX = Color
                            .parseColor(LVATabUtilities.getPropertyTabAppDefault(
                                    tabType.replaceAll("\\s", "")
                                            + "LabelHEX", viewProperties,
                                    "1E1E1E"));
                    detailsScreen.descriptionFontHEX = Color
                            .parseColor(LVATabUtilities.getPropertyTabAppDefault(
                                    tabType.replaceAll("\\s", "")
                                            + "LabelTextHEX", viewProperties,
                                    "FFFFFF"));

                    if (tabType.equals("VHX View")) {
                        // The flag is a static field on the preview class, shared by every preview
                        // screen.
                        LVAFullScreenPreview2.vhxVideo = true;
                    }

                    LVATabUtilities.addFragmentToCurrentFragment(detailsScreen,
                            "DetailsScreen", false);
                } else {
                    // Buy video
                    int buttonHEX = Color.parseColor(LVATabUtilities
                            .getPropertyTabAppDefault(tabType.replaceAll(
                                    "\\s", "") + "ButtonHEX", viewProperties,
                                    "#999999"));
                    int buttonTextHEX = Color
                            .parseColor(LVATabUtilities.getPropertyTabAppDefault(
                                    tabType.replaceAll("\\s", "")
                                            + "ButtonTextHEX", viewProperties,
                                    "#FFFFFF"));
                    int backgroundHEX = Color
                            .parseColor(LVATabUtilities.getPropertyTabAppDefault(
                                    tabType.replaceAll("\\s", "")
                                            + "LabelHEX", viewProperties,
                                    "#BBBBBB"));
                    int textHEX = Color
                            .parseColor(LVATabUtilities.getPropertyTabAppDefault(
                                    tabType.replaceAll("\\s", "")
                                            + "LabelTextHEX", viewProperties,
                                    "#FFFFFF"));
                    // The purchase call gets the product ID, the item and four parsed colours,
                    // each looked up with the hex string passed as its default argument.
                    LVATabUtilities.purchaseVideo(
                            videos[position].getProductId(), videos[position],
                            buttonHEX, buttonTextHEX, backgroundHEX,
                            textHEX);
                }
            }
        };

        mainRL.setOnClickListener(purchaseButtonClickHandler);
        roundButton.setOnClickListener(purchaseButtonClickHandler);
    }

    public void addDownloadPDFMP3Button(RelativeLayout thumbnailRL, RelativeLayout labelRL, final int position) {
    }

    /**
     * Creates a round button of width roundButtonWidth with the colours transparent and #999999,
     * pins it to the container's right edge and vertical centre, and tags it "RoundButton" so
     * DownloadTask can find it with findViewWithTag. The casts need createRoundButton to return
     * RelativeLayout params, and removeRule needs API level 17 or higher.
     */
    public ImageButton addRoundButton(RelativeLayout containerRL,
            final int position, String buttonType) {

        // Create round button aligned to the right of the container
        ImageButton roundButton = LVATabUtilities.createRoundButton(
                buttonType, roundButtonWidth, Color.TRANSPARENT,
                Color.parseColor("#999999"));
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams())
                .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams())
                .removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams())
                .addRule(RelativeLayout.CENTER_VERTICAL);

        containerRL.addView(roundButton);
        roundButton.setTag("RoundButton");

        return roundButton;
    }

    /**
     * Each header sits in its own TableRow with weight 1, spanning the row. Its margins and
     * padding are raw pixels, not scaled by density, while the 16 dip text size does scale.
     */
    public void addSectionHeaderToTableLayout(String sectionHeader) {
        TextView sectionHeaderTV = new TextView(LVATabUtilities.context);
        sectionHeaderTV.setText(sectionHeader);
        sectionHeaderTV
                .setBackgroundColor(Color
                        .parseColor(LVATabUtilities
                                .getPropertyTabAppDefault(
                                        "GridViewHeaderHEX", viewProperties,
                                        "")));
        sectionHeaderTV
                .setTextColor(Color
                        .parseColor(LVATabUtilities
                                .getPropertyTabAppDefault(
                                        "GridViewHeaderTextHEX", viewProperties,
                                        "")));
        sectionHeaderTV
                .setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) sectionHeaderTV.getLayoutParams())
                .setMargins(25, 5, 25, 10);
        sectionHeaderTV.setPadding(10, 10, 10, 10);
        sectionHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        sectionHeaderTV.setGravity(Gravity.CENTER);

        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
        tableRowParams.setMargins(1, 1, 1, 1);
        TableRow tableRow = new TableRow(LVATabUtilities.context);
        tableRow.addView(sectionHeaderTV, tableRowParams);
        tableLayout.addView(tableRow);
    }

    /**
     * Determines how many columns of grid items fit across the screen, based
     * on a minimum thumbnail width.
     * 
     * @return number of columns
     */
    public int calculateNumberOfColumns() {

        // Figure out how many columns (thumbnails) there should be in gridView
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        int calculatedColumns;
        // Divides the screen side that runs across the view by a 300 dp minimum card width,
        // truncating the result. At density 2.0 the minimum is 600 px, so a 1080x1920 screen gives
        // 1080/600 = 1 column in portrait and 1920/600 = 3 in landscape. Narrow screens can give
        // 0.
        int minimumThumbnailWidth = (int) (300 * LVATabUtilities
                .getScreenDensity());
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            calculatedColumns = Math.min(screenWidth, screenHeight)
                    / minimumThumbnailWidth;
        } else { // Orientation is landscape
            calculatedColumns = Math.max(screenWidth, screenHeight)
                    / minimumThumbnailWidth;
        }

        return calculatedColumns;
    }

    public void updateFileSize(String urlBeingDownloaded, int fileLength) {

        // Matches items whose filename, minus its last four characters, occurs in the URL; e.g.
        // "clip.mp4" matches any URL containing "clip". Several items can match. A filename
        // shorter than four characters makes substring throw StringIndexOutOfBoundsException.
        for (int i = 0; i < videos.length; i++) {
            if (urlBeingDownloaded.contains(videos[i].getFilename().substring(
                    0, videos[i].getFilename().length() - 4))) {
                videos[i].setFileSize(fileLength);
            }
        }

        // Print filesizes for debugging purposes
        printFileSizes();

        // Write videos to shared preferences
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos,
                "LVAGridViewTab" + tabNumber);
    }

    /**
     * Returns the state code that addPlayVideoButton compares with LVAConstants.VIDEO_DOWNLOADED
     * and VIDEO_DOWNLOADING.
     */
    public int isVideoDownloaded(int index) {
        return videos[index].isDownloaded(LVATabUtilities.mainActivity);
    }

    /**
     * Downloads one URL into the app's external files directory for the item at index and draws
     * progress on that item's card. As a non-static inner class it reads videos and tabNumber from
     * the fragment that created it and updates that fragment's table.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private Activity downloadActivity;
        /**
         * Index and location are copied at construction, so later changes to the static
         * indexOfVideoToPlay do not retarget the task.
         */
        private int index;
        private int downloadTaskTabNumber;
        private int downloadTaskSubTabNumber;
        private int downloadTaskSubSubTabNumber;
        private String downloadVhxCollectionOrProductID;
        /**
         * Highest percentage reported so far; starts at 0.
         */
        private int progress;
        private String urlBeingDownloaded;

        public DownloadTask(Context context) {
            this.context = context;
            index = LVATabUtilities.indexOfVideoToPlay;

            // Starts as the current main activity and is re-pointed by onActivityCreated when a
            // matching fragment is created again.
            downloadActivity = LVATabUtilities.mainActivity;
            downloadTaskTabNumber = tabNumber;
            downloadTaskSubTabNumber = subTabNumber;
            downloadTaskSubSubTabNumber = subSubTabNumber;
            downloadVhxCollectionOrProductID = vhxCollectionOrProductID;

            // Make sure progress bar starts at 0
            progress = 0;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Keeps the CPU running until download is complete
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off. It is released in
            // finally, so every exit, including the early returns, frees it.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();

            InputStream input = null;
            OutputStream output = null;

            HttpURLConnection connection = null;
            try {
                Log.d("BRIDENO", "LVAGridViewTab doInBackground("
                        + sUrl[0] + ")");

                // Only sUrl[0] is read; for non-VHX items it is the name from
                // LVATabUtilities.getDownloadFilename.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any response other than 200 ends the task with a message string, which
                // onPostExecute logs instead of showing the completion toast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP "
                            + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                }

                // getContentLength returns -1 when the server sends no length. That value is still
                // stored as the file size, and no progress is published.
                int fileLength = connection.getContentLength();

                // Set file length
                videos[index].setFileSize(fileLength);
                // Saving right after the headers arrive keeps the size even if the download later
                // fails or is cancelled.
                LVATabUtilities.writeVideosArrayToSharedPreferences(
                        videos,
                        "LVAGridViewTab" + tabNumber);

                // Input stream to read file
                input = connection.getInputStream();
                // The output path must match playVideoFromFile and the PDF opener: the external
                // files directory plus the S3 filename without whitespace. An existing file there
                // is overwritten.
                output = new FileOutputStream(context.getExternalFilesDir(null) + "/"
                        + videos[index].getS3Filename().replaceAll("\\s+", ""));

                byte data[] = new byte[4096];
                long total = 0;
                int count;

                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {

                    // If user cancels download, stop process
                    if (isCancelled()) {

                        // Returning here leaves the partial file, which cancelVideoDownload
                        // deletes through deleteVideo.
                        return null;
                    }

                    total += count;
                    // Publish progress if file length is known
                    if (fileLength > 0) {
                        // total is a long, so total * 100 does not overflow for large files; 2048
                        // of 8192 bytes publishes 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    output.write(data, 0, count);
                }

            } catch (Exception e) {
                // Any failure, such as a malformed URL or an I/O error, becomes a string result
                // for onPostExecute.
                return e.toString();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }

                wakeLock.release();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // getGridViewItemFromTableLayout returns a bare View when no card has this index. That
            // View has no children and no ID, so findViewById returns null and nothing is drawn.
            View gridViewItem = getGridViewItemFromTableLayout(index);
            if (gridViewItem.findViewById(R.id.progressBar) == null) {
                return; // No cell of the table shows this video
            }

            // Update progress bar
            ProgressBar progressBar = (ProgressBar) gridViewItem
                    .findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);

            // Make text invisible
            TextView labelTextView = (TextView) gridViewItem
                    .findViewById(R.id.labelTextView);
            // Hides the label text while the progress bar is shown.
            labelTextView.setTextColor(Color.TRANSPARENT);

            // Make round button, delete symbol, and add onClickListener
            ImageButton roundButton = (ImageButton) gridViewItem
                    .findViewWithTag("RoundButton");
            roundButton.setImageResource(R.drawable.delete_filled);

            // Padding of a third of the button width on each side shrinks the delete icon inside
            // it.
            int specialPadding = roundButton.getLayoutParams().width / 3;
            roundButton.setPadding(specialPadding, specialPadding,
                    specialPadding, specialPadding);

            // Rebinds the button to cancel this task's item, replacing the download listener set
            // by addPlayVideoButton.
            roundButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LVATabUtilities.indexOfVideoToPlay = index;
                    cancelVideoDownload();
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Track the highest progress reported so far
            if (progress[0] > this.progress) {
                this.progress = progress[0];
            }

            // Repeats all of onPreExecute's card changes on each tick. When no card has this
            // index, findViewById on the placeholder View returns null, the calls that follow
            // throw, and the catch below logs it.
            try {
                if (isCancelled()) {

                    // If user has cancelled the download, don't update
                    // progress
                } else {

                    View gridViewItem = getGridViewItemFromTableLayout(index);

                    // Update progress bar
                    ProgressBar progressBar = (ProgressBar) gridViewItem
                            .findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress[0]);

                    // Make text invisible
                    TextView labelTextView = (TextView) gridViewItem
                            .findViewById(R.id.labelTextView);
                    labelTextView.setTextColor(Color.TRANSPARENT);

                    // Make round button, delete symbol, and add onClickListener
                    ImageButton roundButton = (ImageButton) gridViewItem
                            .findViewWithTag("RoundButton");
                    roundButton.setImageResource(R.drawable.delete_filled);

                    int specialPadding = roundButton.getLayoutParams().width / 3;
                    roundButton.setPadding(specialPadding, specialPadding,
                            specialPadding, specialPadding);

                    roundButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            LVATabUtilities.indexOfVideoToPlay = index;
                            cancelVideoDownload();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Removing the task first means downloadInProgress and the matching loops ignore it
            // even if the rest fails.
            downloadTasks.remove(this); // This download is over
            try {
                // A null result means success; an error string is only logged. Either way the tab
                // is rebuilt, so the card shows the new download state.
                if (result != null) {
                    Log.d("BRIDENO", "LVAGridViewTab4 Download error: "
                            + result);
                } else {
                    // Download was successful!
                    Toast.makeText(context, "Download complete!",
                            Toast.LENGTH_LONG).show();
                }
                // Recreate tab to make sure all GridView items are updated.
                LVATabUtilities
                        .detachAndAttachFragment(tabNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public View getGridViewItemFromTableLayout(int index) {

        // Iterate through rows of TableLayout
        for (int i = 0; i < tableLayout.getChildCount(); i++) {

            // Every child of the table is a TableRow, since both addRowToTableLayout and
            // addSectionHeaderToTableLayout add rows.
            TableRow row = (TableRow) tableLayout.getChildAt(i);

            // Iterate through grid items in row
            for (int j = 0; j < row.getChildCount(); j++) {

                // Check if there is a cell for the current grid item
                try {
                    // Header text views and blank filler cells have no tag, so getTag() returns
                    // null and the call throws; the empty catch skips them. Tags are Integers and
                    // are matched by equals against the autoboxed index.
                    if (row.getChildAt(j).getTag().equals(index)) {
                        return row.getChildAt(j);
                    }
                } catch (Exception e) {

                }
            }
        }

        // If no view is found, return empty view so program doesn't crash
        return new View(LVATabUtilities.context);
    }

    // Setter methods
    public void setTabPosition(int tabNumber) {
        // Despite the setter's name, this sets tabNumber, which also keys the saved preferences.
        this.tabNumber = tabNumber;
    }

    public void setSubTabNumber(int subTabNumber) {
        this.subTabNumber = subTabNumber;
    }

    public void setSubSubTabNumber(int subSubTabNumber) {
        this.subSubTabNumber = subSubTabNumber;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    // Getters and setters for vhxCollectionID
    public String getVHXCollectionOrProductID() {
        return vhxCollectionOrProductID;
    }

    public void setVHXCollectionOrProductID(String vhxCollectionOrProductID) {
        this.vhxCollectionOrProductID = vhxCollectionOrProductID;
    }

    // Methods for debugging
    public void printFileSizes() {
        // Logs each item's display name and stored file size; updateFileSize calls it after
        // changing sizes.
        for (int i = 0; i < videos.length; i++) {
            Log.d("BRIDENO", videos[i].getDisplayName()
                    + " filesize - " + videos[i].getFileSize());
        }
    }
}
