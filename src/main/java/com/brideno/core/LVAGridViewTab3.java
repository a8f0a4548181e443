/*
 * Builds a tab that shows an array of LVAVideo items as a grid of thumbnail cells grouped under
 * section headers. onCreateView resolves the tab's property map and its items, either from tab
 * data or, for "VHX View" tabs, from collection lists held in LVATabUtilities, and shows a loading
 * spinner while they are missing. setUpTableLayout then turns the items into header rows and rows
 * of cells, and each cell gets a round button and click handler chosen from its product id, video
 * type, purchase state and download state. Downloads run as DownloadTask AsyncTasks kept in a
 * static list shared by every instance; they find their cell by its integer tag to show progress
 * and rebuild the tab when they finish. Item state is saved to shared preferences under
 * "LVAGridViewTab" plus the tab number on pause and while a download starts.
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
import android.content.res.Resources;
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

public class LVAGridViewTab3 extends LVAFragment  {

      /**
       * Property map for this tab, falling back to LVATabUtilities.currentViewProperties. Color
       * lookups prefix their keys with tabType minus whitespace, so a "Thumbnail View" tab reads
       * "ThumbnailViewLabelHEX", "ThumbnailViewButtonHEX" and so on.
       */
      public Map<String, String> viewProperties;
      /**
       * Tab coordinates used to fetch tab data and to match download tasks to this tab; -1 means
       * that level is not in use, and subTabNumber == -1 marks a top-level tab.
       */
      public int tabNumber = -1;
      public int subTabNumber = -1;
      public int subSubTabNumber = -1;
      /**
       * roundButtonWidth is labelFontSize*3*density, for example 12*3*2.0 = 72 px.
       * thumbnailHorizontalPadding is only set inside getGridViewItem, and addRoundButton reads it
       * for its right padding, so a cell's button must be added after the cell is built.
       */
      private int roundButtonWidth, labelFontSize, thumbnailHorizontalPadding;
      /**
       * Static, so every instance of this tab shares the two flags that onResume and onPause
       * toggle.
       */
      private static Boolean TAB_REFRESHED = false;
      private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
      /**
       * Selects the data source ("VHX View" reads VHX lists, anything else reads tab data) and,
       * with whitespace removed, the prefix of every color property key.
       */
      public String tabType = "Thumbnail View";
    /**
     * Null until the items are available; an item's index here is also its cell tag and the index
     * a DownloadTask stores.
     */
    public LVAVideo[] videos;
    /**
     * Replaced with a new object on every setUpTableLayout call, and still null while only the
     * loading spinner is shown.
     */
    TableLayout tableLayout;
    /**
     * Empty for the full VHX list; otherwise a key into LVATabUtilities.vhxItems built as the item
     * filename without spaces plus its ID, for example "VHXCollection" followed by the ID.
     */
    public String vhxCollectionOrProductID = "";
    /**
     * Root returned while items are loading; the background loader in
     * returnEmptyFrameWithLoadingIcon adds the finished grid into it.
     */
    private ViewGroup temporaryViewWithLoadingIcon;

    /**
     * Static, so download tasks outlive the fragment that started them and any later instance can
     * find, re-point or cancel them. This class adds to the list and cancels entries but never
     * removes them, so loops over it also see finished tasks.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    /**
     * Sizes the labels, resolves properties and items, and returns either the finished grid or a
     * spinner frame whose content arrives later.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Small and normal screens get 12dp labels, larger ones 14dp.
        if(LVATabUtilities.getDeviceSizeCategory()=="small" || LVATabUtilities.getDeviceSizeCategory()=="normal" || LVATabUtilities.getDeviceSizeCategory()=="undefined") {
            labelFontSize = 12;
        } else {
            labelFontSize = 14;
        }

        roundButtonWidth = (int)(labelFontSize*3*LVATabUtilities.getScreenDensity());

        Log.d("BRIDENO", "LVAGridViewTab3 onCreateView");

        // A nonempty map found here becomes the shared current map, so nested tabs without their
        // own properties inherit it.
        viewProperties =  LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);

        Log.d("BRIDENO", "LVAGridViewTab3 viewProperties - " + viewProperties);
        //If viewProperties is set then create the tab with stuff from
        //viewProperties. If it isn't set then use the grid used by default.
        if(viewProperties!=null && viewProperties.size()!=0) {
            Log.d("BRIDENO", "Set LVATabUtilities.viewProperties");
            LVATabUtilities.currentViewProperties = viewProperties;
        } else {
            Log.d("BRIDENO", "Use LVATabUtilities.viewProperties");
            viewProperties = LVATabUtilities.currentViewProperties;

            //If viewProperties is null or empty a new one can be made and it won't break anything.
            if(viewProperties == null || viewProperties.size() == 0) {
                viewProperties = new HashMap<String, String>();
            }
        }

        // VHX tabs read in-memory lists that may not be filled yet; other tabs fetch their data
        // synchronously below.
        if(tabType.equals("VHX View")) {
            getVideosForVHXView();

            // The Downloads type reads files already on the device, so only the other VHX types
            // may need to wait for data.
            if(videos==null && !viewProperties.get("VHXTabType").equals("Downloads")) {
                Log.d("BRIDENO", "Videos weren't loaded - starting thread to poll for loading completion.");

                //Poll every second until the VHX videos are loaded, then refresh the tab.
                Thread waitForVHXVideosToLoad = new Thread() {
                    @Override
                    public void run() {
                        while (videos==null) {
                            Log.d("BRIDENO", "Thread Videos is 0!");
                            try {
                                sleep(1000);
                                getVideosForVHXView();
                            } catch (Exception e) {
                                Log.d("BRIDENO", "waitForVHXVideosToLoad ERROR", e);
                            }
                        }
                        Log.d("BRIDENO", "Videos have been created! Killing thread and refreshing fragment.");
                        LVATabUtilities.detachAndAttachFragment(tabNumber);
                    }
                };

                waitForVHXVideosToLoad.start();
            }
        } else{
            //If not a VHX view then run this code.
            videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
        }

        View myView;

        // For VHX tabs null means the poll thread is still waiting; for other tabs getTabData
        // returned nothing and returnEmptyFrameWithLoadingIcon tries again in the background.
        if(videos==null) {
            Log.d("BRIDENO", "This is a VHX view and the video data isn't ready to be displayed!");

            myView = returnEmptyFrameWithLoadingIcon(inflater, container);
        } else {
            // Merges saved per-item state from shared preferences under the same key onPause
            // writes, for example "LVAGridViewTab2" for tab 2.
            videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridViewTab" + tabNumber);

            myView = setUpGridView(inflater, container);

        }

        return myView;
    }


    /**
     * Inflates the same layout the grid uses, puts a centered spinner on it and, for non-VHX tabs,
     * starts a thread that fetches the items and adds the grid to this frame when they arrive.
     */
    public View returnEmptyFrameWithLoadingIcon(LayoutInflater inflater, ViewGroup container) {

        temporaryViewWithLoadingIcon = (ViewGroup)inflater.inflate(R.layout.fragment_grid_view, container, false);

        LVATabUtilities.setUpTabBackground(temporaryViewWithLoadingIcon, viewProperties);

        ProgressBar loadingIcon = new ProgressBar(LVATabUtilities.context);

        RelativeLayout.LayoutParams loadingIconlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingIconlp.addRule(RelativeLayout.CENTER_IN_PARENT);


        loadingIcon.setLayoutParams(loadingIconlp);

        loadingIcon.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));

        // Bottom padding equal to the tab bar height moves the spinner up into the part of the
        // screen the tab bar does not cover.
        loadingIcon.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());

        RelativeLayout fullScreenRL = ((RelativeLayout)temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL));

        fullScreenRL.addView(loadingIcon);

        //If it isn't a VHX view load the videos in a background thread, then build and add the grid view on the UI thread.
        if(!tabType.equals("VHX View")) {

            //For VHX views this is done in the thread that checks if videos[] is populated.
            final LayoutInflater finalInflater = inflater;
            // Final copies so the anonymous Thread and Runnable below can capture them.
            final ViewGroup finalContainer = container;

            Log.e("BRIDENO", "Creating thread");

            Thread replaceLoadingIconWithFullView = new Thread() {
                @Override
                public void run() {
                    Log.e("BRIDENO", "Beginning of thread");

                    // Looked up again as a final local so the UI Runnable can capture it.
                    final RelativeLayout fullScreenRL = ((RelativeLayout)temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL));

                    // Fetch and preference merge run on this background thread; only the view work
                    // is posted to the UI thread, because views may only be changed there.
                    videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber), "LVAGridViewTab" + tabNumber);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the fetch still returns null the spinner simply stays. The grid
                            // is added next to the spinner, and the spinner is not removed here.
                            if(videos != null) {
                                fullScreenRL.addView(setUpGridView(finalInflater, finalContainer));
                            }
                        }
                    });
                }
            };

            Log.e("BRIDENO", "Starting thread");
            replaceLoadingIconWithFullView.start();
        }

        return temporaryViewWithLoadingIcon;
    }

    /**
     * On top-level tabs the first resume sets both flags; the next resume only clears
     * TAB_IN_MIDDLE_OF_REFRESH. Trace: resume sets R=true,M=true; pause keeps R since M is true;
     * resume sets M=false; pause then sets R=false.
     */
    public void onResume() {
        super.onResume();

        //Track whether the tab was refreshed after coming back from the video player.
        if(subTabNumber==-1) {

            try{
                if(!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH) {
                    TAB_REFRESHED = true;
                    TAB_IN_MIDDLE_OF_REFRESH = true;
                } else {
                    //Make sure that TAB_IN_MIDDLE_OF_REFRESH is set to false.
                    TAB_IN_MIDDLE_OF_REFRESH = false;
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Saves per-item state under the key onCreateView reads back with
        // updateVideosArrayFromSharedPreferences.
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);
        if(!TAB_IN_MIDDLE_OF_REFRESH) {
            TAB_REFRESHED = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("BRIDENO", "onStop");
    }

    /**
     * Rebuilds the table in place because calculateNumberOfColumns depends on orientation; a
     * 1080x1920 screen at density 3 gets 1 column in portrait and 2 in landscape.
     */
    public void onConfigurationChanged(Configuration configuration) {
       Log.d("BRIDENO","LVAGridViewTab3 Config Changed!");

        if(LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {
        }

        //No table is built while the loading icon is shown.
        if(tableLayout != null && videos != null) {
            // The parent must be read and the old table removed before setUpTableLayout replaces
            // the tableLayout field, since afterwards the field refers to the new table.
            ViewGroup parent = (ViewGroup) tableLayout.getParent();

            parent.removeView(tableLayout);

            //Create the tableLayout again.
            setUpTableLayout();

            //Add the tableLayout again.
            parent.addView(tableLayout);
        }

        super.onConfigurationChanged(configuration);
    }


    /**
     * When the fragment is recreated, points every matching task's downloadActivity at the current
     * main activity. A task with a VHX ID matches on that ID; a task without one matches on all
     * three tab numbers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        for(int i = 0; i < downloadTasks.size(); i++) {
            Log.d("BRIDENO", "downloadTask[" + i + "] tabNumber - "  + downloadTasks.get(i).downloadTaskTabNumber);
            Log.d("BRIDENO", "downloadTask[" + i + "] subTabNumber - "  + downloadTasks.get(i).downloadTaskSubTabNumber);
            Log.d("BRIDENO", "downloadTask[" + i + "] subSubTabNumber - "  + downloadTasks.get(i).downloadTaskSubSubTabNumber);
            //Replace the activity stored before the screen rotation
            //with the current activity after the screen rotation.
            //Make sure this is the same tab.
            if((!downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("") && downloadTasks.get(i).downloadVhxCollectionOrProductID.equals(vhxCollectionOrProductID)) || ((downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("")) && (downloadTasks.get(i).downloadTaskTabNumber == tabNumber && downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber && downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber))) {
                Log.d("BRIDENO", "Updating this download task!");
                downloadTasks.get(i).downloadActivity = LVATabUtilities.mainActivity;
            }
        }

    }


    /**
     * Opens the local copy of the item at LVATabUtilities.indexOfVideoToPlay, so the caller must
     * set that index first. The path is the external files dir plus the S3 filename with
     * whitespace removed, the same path DownloadTask writes to, and "0" starts playback at the
     * beginning.
     */
    public void playVideoFromFile() {
        Log.d("BRIDENO", "playVideoFromFile()");
        Intent i = new Intent(LVATabUtilities.mainActivity, LVATabUtilities.WatchVideoClass);
        i.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+",""));
        i.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");

        startActivity(i);

    }


    /**
     * True as soon as any task is RUNNING; tasks still PENDING in the queue or already FINISHED do
     * not count.
     */
    public static Boolean downloadInProgress() {
        Boolean downloadInProgress = false;

        for(int i = 0; i < downloadTasks.size(); i++) {
            if(downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }

        return downloadInProgress;
    }


    /**
     * Picks videos by the VHXTabType property. Subscription and Titles show the full collection or
     * title list when no ID is set, otherwise the list stored under the ID; any other type leaves
     * videos unchanged.
     */
    public void getVideosForVHXView() {
        Log.d("BRIDENO", "getVideosForVHXView - " + viewProperties.get("VHXTabType"));
        //Load videos from list of VHX collections or products, depending on tab type.
        if(viewProperties.get("VHXTabType").equals("Subscription")) {
            if(vhxCollectionOrProductID.equals("")) {
                videos = LVATabUtilities.vhxCollections;
            } else {
                Log.d("BRIDENO", "Loading videos from VHX collection - " + vhxCollectionOrProductID);
                // vhxItems.get returns null for an ID not yet loaded, and that null is what keeps
                // the poll thread in onCreateView waiting.
                videos = LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);
            }
        } else if(viewProperties.get("VHXTabType").equals("Titles")) {
            Log.d("BRIDENO", "VHX Titles!");

            if(vhxCollectionOrProductID.equals("")) {
                //Show full list
                videos = LVATabUtilities.vhxTitles;
            } else {
                Log.d("BRIDENO", "Loading videos from VHX collection - " + vhxCollectionOrProductID);
                videos = LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);
            }
        }  else if(viewProperties.get("VHXTabType").equals("Downloads")) {
            //Get downloads from phone.
            videos = LVATabUtilities.getVHXDownloadedVideos();

            // Nothing to show, so a dialog explains how to fill this tab; the empty array still
            // builds an empty grid.
            if(videos.length == 0) { //Show an error message.
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("No Downloaded Videos")
                            .setMessage("Download any unlocked video to watch offline later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
            }
        }
    }

    /**
     * Cancels every task whose index and tab identifiers all match the item at indexOfVideoToPlay,
     * deletes that item's file and rebuilds the tab so its cell shows the download button again.
     */
    public void cancelVideoDownload() {
        Log.d("BRIDENO", "CANCEL VIDEO DOWNLOADED");

        for(int i = 0; i < downloadTasks.size(); i++){
            if(downloadTasks.get(i).index == LVATabUtilities.indexOfVideoToPlay && downloadTasks.get(i).downloadTaskTabNumber == tabNumber && downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber && downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber && downloadTasks.get(i).downloadVhxCollectionOrProductID.equals(vhxCollectionOrProductID)){
                // cancel(true) interrupts the worker; doInBackground also checks isCancelled
                // before writing each chunk and returns early.
                downloadTasks.get(i).cancel(true);
            }
        }
        videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.context);
        // A cancelled AsyncTask never gets onPostExecute, so this rebuild is the only refresh
        // after a cancel.
        LVATabUtilities.detachAndAttachFragment(tabNumber);
    }

    /**
     * Starts a download for the item at indexOfVideoToPlay; the DownloadTask constructor captures
     * that index and this tab's identifiers, so the index must be set before the call.
     */
    public void downloadVideo() {
        Boolean downloadInProgress = false;

        for(int i = 0; i < downloadTasks.size(); i++) {
            if(downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }

        // The dialog is only a notice; the new task is still created and started below.
        if(downloadInProgress) {
            TextView tv = new TextView(LVATabUtilities.mainActivity);
            new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Another download is currently in progress!")
                    .setMessage("This download will start once your other downloads are complete.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }

        DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
        // Registered before it starts so cancelVideoDownload and onActivityCreated can find it.
        downloadTasks.add(downloadTask);
        Log.d("BRIDENO", "downloadVideo - " + videos[LVATabUtilities.indexOfVideoToPlay].getFilename());

        // Filenames starting with "VHX" hand the task to LVATabUtilities.downloadVHXVideo, which
        // resolves the real URL; other items build their URL from the tab's items.
        if(videos[LVATabUtilities.indexOfVideoToPlay].getFilename().startsWith("VHX")) {
            LVATabUtilities.downloadVHXVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(), downloadTask);
        } else {
            String downloadFilename = LVATabUtilities.getDownloadFilename(videos, LVATabUtilities.indexOfVideoToPlay);
            Log.d("BRIDENO", "Downloading - " + downloadFilename);
            // execute() runs AsyncTasks one at a time on their shared serial executor, so this
            // task waits behind one that is already running.
            downloadTask.execute(downloadFilename);
        }
    }

    /*
     * Inflates the tab background and adds the table layout of grid items to it.
     */
    public ViewGroup setUpGridView (LayoutInflater inflater, ViewGroup container){

        // Requires videos to be non-null, since setUpTableLayout walks it.
        ViewGroup tableLayoutViewPlusBackground = (ViewGroup)inflater.inflate(R.layout.fragment_grid_view, container, false);

        LVATabUtilities.setUpTabBackground(tableLayoutViewPlusBackground, viewProperties);

        LinearLayout mainLinearLayout = (LinearLayout)tableLayoutViewPlusBackground.findViewById(R.id.mainLinearLayout);

        setUpTableLayout();

        // setUpTableLayout has just replaced the tableLayout field, so the new table is the one
        // added here.
        mainLinearLayout.addView(tableLayout);
        return tableLayoutViewPlusBackground;
    }

    /**
     * Rebuilds tableLayout from videos, starting a header row at each change of section header and
     * a new row whenever the current row holds calculateNumberOfColumns cells.
     */
    public void setUpTableLayout() {

        tableLayout = new TableLayout(LVATabUtilities.context);
        tableLayout.setBackgroundColor(Color.TRANSPARENT);
        // At density 2.0 this gives 4 px side padding and 40 px top padding; the bottom padding
        // equals the tab bar height so the last row can scroll clear of the tab bar.
        int tableLayoutPadding = (int)(2 * LVATabUtilities.getScreenDensity());
        tableLayout.setPadding(tableLayoutPadding, tableLayoutPadding*10, tableLayoutPadding, LVATabUtilities.getTabBarHeight());

        //Start a new section with its own header whenever the section header
        //of a video differs from the one before it.
        String lastSectionHeader = "blank";

        ArrayList<View> tableRowViews = new ArrayList<View>();
        for(int i = 0; i < videos.length; i++) {

            //Check if videos[i] has a section attribute and add
            //it to the tableLayout if necessary.
            if(!videos[i].getSectionHeader().equals(lastSectionHeader)) {
                //Add the rows with elements that are under the previous section header
                //before overwriting lastSectionHeader variable.
                if(tableRowViews.size() > 0) {
                    addRowToTableLayout(tableRowViews);
                    tableRowViews = new ArrayList<View>();
                }


                lastSectionHeader = videos[i].getSectionHeader();

                addSectionHeaderToTableLayout(lastSectionHeader);
            }

            View gridItem = getGridViewItem(i, tableLayout, tableLayout);
            // The integer tag is how getGridViewItemFromTableLayout and DownloadTask locate this
            // cell later.
            gridItem.setTag(i);
            ((LinearLayout.LayoutParams)gridItem.getLayoutParams()).weight = 1;
            tableRowViews.add(gridItem);
            // A result of 0 from calculateNumberOfColumns never equals a size of 1 or more, so in
            // that case rows flush only at header changes and at the last item.
            if(tableRowViews.size() == calculateNumberOfColumns() || i == videos.length-1) {
                addRowToTableLayout(tableRowViews);
                tableRowViews = new ArrayList<View>();
            }
        }
    }

    /**
     * Every cell gets width 0 and the same weight, so cells share the row width equally; one
     * params object serves every child.
     */
    public void addRowToTableLayout(ArrayList<View> tableRowViews) {
        TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowLayoutParams.setMargins(1, 1, 1, 1);

        TableRow tableRow = new TableRow(LVATabUtilities.context);
        int i = 0;
        while (i < tableRowViews.size()){
            tableRow.addView(tableRowViews.get(i), tableRowLayoutParams);
            i += 1;
        }

        //Add blank table cells so that any section headers
        //will take up the full screen width.
        i = tableRowViews.size();
        while (i < calculateNumberOfColumns()){
            tableRow.addView(new View(LVATabUtilities.context), tableRowLayoutParams);
            i += 1;
        }
        tableLayout.addView(tableRow, new TableLayout.LayoutParams());
    }

    /**
     * Inflates one grid cell for videos[position], styles its label, starts the thumbnail load and
     * adds the round button and click handlers that fit the item; convertView is not read.
     */
    public View getGridViewItem(int position, View convertView, ViewGroup parent) {

        // Same size rule as onCreateView, repeated so roundButtonWidth is set before
        // addRoundButton reads it.
        if(LVATabUtilities.getDeviceSizeCategory()=="small" || LVATabUtilities.getDeviceSizeCategory()=="normal" || LVATabUtilities.getDeviceSizeCategory()=="undefined") {
            labelFontSize = 12;
        } else {
            labelFontSize = 14;
        }

        roundButtonWidth = (int)(labelFontSize*3*LVATabUtilities.getScreenDensity());

        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View gridView = inflater.inflate(R.layout.grid_item2, parent, false);

        final RelativeLayout mainRelativeLayout = (RelativeLayout) gridView.findViewById(R.id.mainRelativeLayout);

        RelativeLayout thumbnailRL = (RelativeLayout)mainRelativeLayout.findViewById(R.id.thumbnailRL);

        TextView textView = (TextView) gridView.findViewById(R.id.labelTextView);

        textView.setText(videos[position].getDisplayName());

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);

        // The key is tabType minus whitespace plus "LabelTextHEX", for example
        // "ThumbnailViewLabelTextHEX".
        textView.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelTextHEX", viewProperties, "")));


        //Center the label text for the ShazzyFitness SKU.
        if(LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {
            Log.d("BRIDENO", "ShazzyFitness so centering text!");
            textView.setGravity(Gravity.CENTER);
        }

        //Leave room on the right for the round button.
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight() + (roundButtonWidth), textView.getPaddingBottom());

        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelHEX", viewProperties, "")));
        backgroundShape.setCornerRadius((int)(2* LVATabUtilities.getScreenDensity()));
        textView.setBackground(backgroundShape);

        thumbnailHorizontalPadding = (int)(8 * LVATabUtilities.getScreenDensity());
        thumbnailRL.setPadding(thumbnailHorizontalPadding,0,thumbnailHorizontalPadding,0);

        String thumbnailName = videos[position].getDisplayName();

        final ImageView thumbnailImage = (ImageView)gridView.findViewById(R.id.thumbnailImage);
        final ImageView playSymbolImage = (ImageView)gridView.findViewById(R.id.playSymbolImage);
        final ProgressBar loadingIcon = (ProgressBar)gridView.findViewById(R.id.loadingIcon);

        String imageURI;
        if(videos[position].thumbnailIsLocal()) {
            Resources r = LVATabUtilities.context.getResources();

            //Use the reduced thumbnails for grid view so they load faster.
            int resourceID = r.getIdentifier("reduced_" + videos[position].getThumbnailName(), "drawable", LVATabUtilities.context.getPackageName());
            imageURI = "drawable://" + resourceID;
        } else {
            imageURI = videos[position].getThumbnailSmall();
        }


        // Universal Image Loader loads the image asynchronously; the listener runs once the bitmap
        // is shown, which is when the cell's spinner is hidden and the scale type and play symbol
        // are set.
        ImageLoader.getInstance().displayImage(imageURI, thumbnailImage, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                //Tell the loading icon to disappear.
                loadingIcon.setVisibility(View.GONE);
                    // PDF and MP3 items keep their whole thumbnail visible with CENTER_INSIDE;
                    // only MP3 and video items show the play symbol.
                    if (videos[position].getVideoType().equals("openPDF")) {
                        thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    } else if (videos[position].getVideoType().equals("openMP3")) {
                        thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        playSymbolImage.setVisibility(View.VISIBLE);
                    } else {
                        playSymbolImage.setVisibility(View.VISIBLE);

                        //Check if image is landscape orientation.
                        //This handles online thumbnails that aren't sized correctly.
                        boolean imageIsPortrait = LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(LVATabUtilities.context));
                        if (imageIsPortrait) {
                            thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        } else {
                            Log.e("BRIDENO", "IMAGE IS LANDSCAPE!");
                            Log.e("BRIDENO", "Image Width 1 - " + thumbnailImage.getWidth());
                            Log.e("BRIDENO", "Image Width 3 - " + thumbnailImage.getMeasuredWidth());
                            Log.e("BRIDENO", "Image Width 3 - " + thumbnailImage.getMeasuredHeight());
                            Log.e("BRIDENO", "Density - " + LVATabUtilities.getScreenDensity());
                            //Give the thumbnail a 16:9 height.
                            thumbnailImage.getLayoutParams().height = thumbnailImage.getWidth() * 1080 / 1920;
                        }
                    }
            }
        });

        thumbnailImage.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelHEX", viewProperties, "")));

                // Button choice: free navigation items open another view; free items other than
                // PDF or MP3 get play; paid navigation items get purchase until bought, then open
                // the view; paid bundle items get purchase only while unbought and otherwise no
                // button; other paid videos get play or purchase; PDF and MP3 get purchase while
                // unbought and paid, otherwise the play/download button.
                if(videos[position].getProductId().equals("free") && videos[position].getVideoType().equals("goToAnotherView")) {
                    //If this item goes to another view then open a grid view subtab if purchased. Otherwise give the option to purchase it.
                    addGoToAnotherViewButton(mainRelativeLayout, position);
                } else if(videos[position].getProductId().equals("free") && !videos[position].getVideoType().equals("openPDF") && !videos[position].getVideoType().equals("openMP3")) {
                    addPlayVideoButton(mainRelativeLayout, position);
                } else if(videos[position].getVideoType().equals("goToAnotherView") && !LVATabUtilities.isIAPPurchased(videos[position].getProductId())) {
                    addPurchaseButton(mainRelativeLayout, position);
                } else if(videos[position].getVideoType().equals("goToAnotherView")) {
                    addGoToAnotherViewButton(mainRelativeLayout, position);
                } else if(!videos[position].getVideoType().equals("openPDF") && !videos[position].getVideoType().equals("openMP3")) {
                    //If the video type isn't openPDF or openMP3 then it is a video.
                    if(videos[position].getVideoType().equals("buyBundle") || videos[position].getVideoType().equals("BuyAll")) {
                        //If all videos aren't purchased then add a purchase button.
                        if(!videos[position].getPurchased()) {
                            addPurchaseButton(mainRelativeLayout, position);
                        }
                    } else if(videos[position].getPurchased()) {
                        addPlayVideoButton(mainRelativeLayout, position);
                    } else {
                        addPurchaseButton(mainRelativeLayout, position);
                    }

                } else {
                    if (!videos[position].getPurchased() && !videos[position].getProductId().equals("free")) {
                        addPurchaseButton(mainRelativeLayout, position);
                    } else {
                        addPlayVideoButton(mainRelativeLayout, position);
                    }
                }

        return gridView;
    }

    /**
     * One handler serves the button and the whole cell. It dispatches on the item's filename to
     * open a chapter list, list, thumbnail, about or VHX tab as a child fragment.
     */
    public void addGoToAnotherViewButton(RelativeLayout mainRelativeLayout, final int position) {
        ImageButton roundButton = addRoundButton(mainRelativeLayout, position, "goToAnotherView");

        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                if (videos[position].getFilename().equals("Video With Chapter List")) {
                    Log.d("BRIDENO", "Open Video With Chapter List!");

                    Fragment newMiniTab = (Fragment) new LVAGridChaptersTab();

                    // From a top-level tab the tapped position becomes the child's sub-tab number.
                    // From any deeper tab it becomes the sub-sub-tab number under this tab's
                    // sub-tab, so opening from a sub-sub tab gives a sibling at the same depth.
                    if (subTabNumber == -1) {

                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;

                        ((LVAGridChaptersTab) newMiniTab).setTabPosition(tabNumber);
                        ((LVAGridChaptersTab) newMiniTab).setSubTabNumber(position);
                        ((LVAGridChaptersTab) newMiniTab).setSubSubTabNumber(-1);

                        LVATabUtilities.addFragmentToCurrentFragment(newMiniTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = position;

                        ((LVAGridChaptersTab) newMiniTab).setTabPosition(tabNumber);
                        ((LVAGridChaptersTab) newMiniTab).setSubTabNumber(subTabNumber);
                        ((LVAGridChaptersTab) newMiniTab).setSubSubTabNumber(position);

                        LVATabUtilities.addFragmentToCurrentFragment(newMiniTab, "", true);
                    }

                    ((LVAGridChaptersTab) newMiniTab).setMainVideoDetails(videos[position]);

                } else if (videos[position].getFilename().equals("List View")) {
                    Log.d("BRIDENO", "Open Grid All Tab!");

                    Fragment newMiniTab = (Fragment) new LVAGridAllTab();

                    if (subTabNumber == -1) {
                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;

                        ((LVAGridAllTab) newMiniTab).setTabPosition(tabNumber);
                        ((LVAGridAllTab) newMiniTab).setSubTabNumber(position);
                        ((LVAGridAllTab) newMiniTab).setSubSubTabNumber(-1);

                        LVATabUtilities.addFragmentToCurrentFragment(newMiniTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = position;
                        ((LVAGridAllTab) newMiniTab).setTabPosition(tabNumber);
                        ((LVAGridAllTab) newMiniTab).setSubTabNumber(subTabNumber);
                        ((LVAGridAllTab) newMiniTab).setSubSubTabNumber(position);

                        LVATabUtilities.addFragmentToCurrentFragment(newMiniTab, "", true);
                    }

                } else if (videos[position].getFilename().equals("Thumbnail View")) {
                    Log.d("BRIDENO", "Open Thumbnail Tab!");

                    Fragment newMiniTab = (Fragment) new LVAGridViewTab3();

                    if (subTabNumber == -1) {

                        Log.e("BRIDENO", "Position clicked - " + position);
                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;

                        ((LVAGridViewTab3) newMiniTab).setTabPosition(tabNumber);
                        ((LVAGridViewTab3) newMiniTab).setSubTabNumber(position);
                        ((LVAGridViewTab3) newMiniTab).setSubSubTabNumber(-1);

                        LVATabUtilities.addFragmentToCurrentFragment(newMiniTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = position;
                        ((LVAGridViewTab3) newMiniTab).setTabPosition(tabNumber);
                        ((LVAGridViewTab3) newMiniTab).setSubTabNumber(subTabNumber);
                        ((LVAGridViewTab3) newMiniTab).setSubSubTabNumber(position);

                        LVATabUtilities.addFragmentToCurrentFragment(newMiniTab, "", true);
                    }

                } else if (videos[position].getFilename().equals("About Tab")) {
                    Log.d("BRIDENO", "Open About Tab!");

                    Fragment newMiniTab = (Fragment) new LVAAboutTabPlain();

                    if (subTabNumber == -1) {
                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;

                        ((LVAAboutTabPlain) newMiniTab).setPosition(tabNumber);
                        ((LVAAboutTabPlain) newMiniTab).subTabNumber = position;
                        ((LVAAboutTabPlain) newMiniTab).subSubTabNumber = -1;

                        LVATabUtilities.addFragmentToCurrentFragment(newMiniTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = position;
                        ((LVAAboutTabPlain) newMiniTab).setPosition(tabNumber);
                        ((LVAAboutTabPlain) newMiniTab).subTabNumber = subTabNumber;
                        ((LVAAboutTabPlain) newMiniTab).subSubTabNumber = position;

                        LVATabUtilities.addFragmentToCurrentFragment(newMiniTab, "", true);
                    }

                } else if (videos[position].getFilename().matches("VHX Collection|VHX Product")) {
                    Log.d("BRIDENO", "Open VHX Collection!");

                    Fragment newMiniTab = (Fragment) new LVAGridViewTab3();

                    ((LVAGridViewTab3) newMiniTab).setTabType("VHX View");
                    Log.d("BRIDENO", "Going to collection - " + videos[position].getID());
                    ((LVAGridViewTab3) newMiniTab).setVHXCollectionOrProductID(videos[position].getFilename().replaceAll("\\s+", "") + videos[position].getID());

                    LVATabUtilities.addFragmentToCurrentFragment(newMiniTab, "", true);

                }
            }

        };

        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRelativeLayout.setOnClickListener(goToAnotherViewClickHandler);
    }

    /**
     * Wires an item the user may open according to isDownloaded: when downloaded, the cell opens
     * the local file and the button offers delete; while downloading, the button stops it;
     * otherwise the cell streams it and the button downloads.
     */
    public void addPlayVideoButton(RelativeLayout mainRelativeLayout, final int position) {
        if(videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADED) { //Video is downloaded

            final ImageButton roundButton = addRoundButton(mainRelativeLayout, position, "delete");

            mainRelativeLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                        // PDFs open in whatever external viewer the user picks from a chooser; any
                        // other downloaded item plays from local storage.
                        if (videos[position].getVideoType().equals("openPDF")) {
                            //Open the downloaded PDF in an external viewer.
                            String pathDirPDF = LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[position].getS3Filename().replaceAll("\\s+", "");

                            File file = new File(pathDirPDF);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            Intent chooser = Intent.createChooser(intent, "Open File");
                            // With no app able to open PDFs the tap does nothing.
                            try {
                                LVATabUtilities.mainActivity.startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // No PDF viewer installed.
                            }

                        } else {
                            LVATabUtilities.playVideoFromFile(videos[position].getS3Filename().replaceAll("\\s+",""));
                        }

                }
            });


            roundButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                                      .setTitle("Are you sure you would like to delete this video?")
                                                      .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                                          public void onClick(DialogInterface dialog, int whichButton) {
                                                              videos[position].deleteVideo(LVATabUtilities.context);
                                                              LVATabUtilities.detachAndAttachFragment(tabNumber);
                                                          }
                                                      }).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                                  public void onClick(DialogInterface dialog, int whichButton) {

                                                  }
                                              }).show();
                                          }
                                      }
            );

        } else if(videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADING) { //Video is being downloaded

            ImageButton roundButton = addRoundButton(mainRelativeLayout, position, "stop");

            roundButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LVATabUtilities.indexOfVideoToPlay = position;
                    cancelVideoDownload();
                }
            });

        } else {

            ImageButton roundButton = addRoundButton(mainRelativeLayout, position, "download");

            mainRelativeLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A PDF that is not yet on the device is downloaded when tapped; other items
                    // stream by filename starting at "0".
                    if (videos[position].getVideoType().equals("openPDF")) {
                        LVATabUtilities.indexOfVideoToPlay = position;
                        downloadVideo();
                    } else {
                        LVATabUtilities.playVideo(videos[position].getFilename(), "0");
                    }
                }
            });

            roundButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              Log.d("BRIDENO", "Round button clicked!");
                                              LVATabUtilities.indexOfVideoToPlay = position;
                                              downloadVideo();
                                          }
                                      }
            );

        }
    }

    /**
     * Purchase button and cell tap share one handler that shows a details screen when there is
     * more to show, otherwise starts the purchase directly.
     */
    public void addPurchaseButton(RelativeLayout mainRelativeLayout, final int position) {

        final ImageButton roundButton = addRoundButton(mainRelativeLayout, position, "purchase");

        View.OnClickListener purchaseButtonClickHandler = new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                // A details screen is shown on VHX tabs, when the description is longer than 5
                // characters, or when a preview video is set to something other than "No Preview
                // Video".
                if(tabType.equals("VHX View") || videos[position].getUnformattedDescription().length() > 5 || (!videos[position].getPreviewVideo().equals("No Preview Video") && !videos[position].getPreviewVideo().equals(""))) {
                    //Show the details screen.
                    LVAFullScreenPreview2 detailsScreen = new LVAFullScreenPreview2();

                    detailsScreen.videoToDisplay = videos[position];
                    detailsScreen.titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "ButtonHEX", viewProperties, "1E1E1E"));
                    detailsScreen.titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "ButtonTextHEX", viewProperties, "FFFFFF"));
                    // Running-time colors are fixed opaque black background with opaque white
                    // text, not read from properties.
                    detailsScreen.runningTimeBackgroundHEX = 0xFF000000;
                    detailsScreen.runningTimeFontHEX = 0xFFFFFFFF;
                    detailsScreen.descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelHEX", viewProperties, "1E1E1E"));
                    detailsScreen.descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelTextHEX", viewProperties, "FFFFFF"));
                    if (tabType.equals("VHX View")) {
                        LVAFullScreenPreview2.vhxVideo = true;
                    }

                    LVATabUtilities.addFragmentToCurrentFragment(detailsScreen, "DetailsScreen", false);
                } else { //Otherwise go straight to the purchase.
                    //Calculate background and text colors for buy video button.

                    int buttonHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "ButtonHEX", viewProperties, "#999999"));
                    int buttonTextHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "ButtonTextHEX", viewProperties, "#FFFFFF"));
                    int backgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelHEX", viewProperties, "#BBBBBB"));
                    int textHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelTextHEX", viewProperties, "#FFFFFF"));

                    // The four colors style the purchase UI: button, button text, background and
                    // text, each read from the tab-prefixed property keys.
                    LVATabUtilities.purchaseVideo(videos[position].getProductId(), videos[position], buttonHEX, buttonTextHEX, backgroundHEX, textHEX);
                }
            }
        };

        mainRelativeLayout.setOnClickListener(purchaseButtonClickHandler);
        roundButton.setOnClickListener(purchaseButtonClickHandler);
    }

    public void addDownloadPDFMP3Button(RelativeLayout mainRelativeLayout, int position) {

    }

    /**
     * Wraps the button in a full-width container twice the button's height, aligned with the
     * bottom of labelRL, and adds it to the cell.
     */
    public ImageButton addRoundButton(RelativeLayout mainRelativeLayout, int position, String symbol) {

        ImageButton roundButton = LVATabUtilities.createRoundButton(symbol, roundButtonWidth, Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "ButtonHEX", viewProperties, "")), Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "ButtonTextHEX", viewProperties, "")));

        RelativeLayout roundButtonContainer = new RelativeLayout(LVATabUtilities.context);

        RelativeLayout.LayoutParams roundButtonContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, roundButtonWidth*2);
        roundButtonContainer.setLayoutParams(roundButtonContainerLayoutParams);
        ((RelativeLayout.LayoutParams)roundButtonContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.labelRL);
        // With a 72 px button the bottom padding is 21 px; the right padding matches the
        // thumbnail's horizontal padding so the button lines up with the image edge.
        roundButtonContainer.setPadding(0, 0, thumbnailHorizontalPadding, (int)(roundButtonWidth*.30));
        roundButtonContainer.addView(roundButton);
        mainRelativeLayout.addView(roundButtonContainer);
        //The download task finds the button by this tag.
        roundButton.setTag("RoundButton");
        return roundButton;
    }

    /**
     * Adds a centered 16dp header row using the fixed GridViewHeaderHEX and GridViewHeaderTextHEX
     * keys, which are not prefixed by tabType.
     */
    public void addSectionHeaderToTableLayout(String sectionHeader) {
        TextView sectionHeaderTV = new TextView(LVATabUtilities.context);
                sectionHeaderTV.setText(sectionHeader);
        sectionHeaderTV.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderHEX", viewProperties, "")));
        sectionHeaderTV.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderTextHEX", viewProperties, "")));
        sectionHeaderTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams)sectionHeaderTV.getLayoutParams()).setMargins(25, 5, 25, 10);
        sectionHeaderTV.setPadding(10, 10, 10, 10);
        sectionHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        sectionHeaderTV.setGravity(Gravity.CENTER);

        TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
        tableRowLayoutParams.setMargins(1, 1, 1, 1);
        TableRow tableRow = new TableRow(LVATabUtilities.context);
        tableRow.addView(sectionHeaderTV, tableRowLayoutParams);

                tableLayout.addView(tableRow);
    }

    /**
     * Counts how many 300dp-wide thumbnails fit across the current screen width, using integer
     * division, so any remainder is dropped.
     */
    public int calculateNumberOfColumns() {
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int width = screenSize[0];
        int height = screenSize[1];

        //Fit as many 300dp wide thumbnails as the screen width allows.
        int columns;
        int imageWidth = (int)(300*LVATabUtilities.getScreenDensity());
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses the shorter side and landscape the longer one; 1080x1920 px at density
            // 3 gives 900 px per image, so 1 column in portrait and 2 in landscape.
            columns = Math.min(width, height)/imageWidth;
        } else {
            columns = Math.max(width, height)/imageWidth;
        }

        return columns;
    }

    /**
     * Sets fileLength on every item whose filename minus its last 4 characters (for example
     * "clip.mp4" becomes "clip") appears in the URL, then logs and saves all item state.
     */
    public void updateFileSize(String urlBeingDownloaded, int fileLength) {

        for(int i = 0; i < videos.length; i++) {
            //Compare without the file extension.
            if(urlBeingDownloaded.contains(videos[i].getFilename().substring(0, videos[i].getFilename().length()-4))) {
                videos[i].setFileSize(fileLength);
            }
        }

        printFileSizes();

        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);
    }



    /**
     * Returns the LVAConstants download state, compared elsewhere with VIDEO_DOWNLOADED and
     * VIDEO_DOWNLOADING.
     */
    public int isVideoDownloaded(int videoIndex) {
        return videos[videoIndex].isDownloaded(LVATabUtilities.mainActivity);
    }

    /**
     * Inner class, so each task keeps the fragment that created it and reads that fragment's
     * videos and tableLayout in every callback.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private int index;
        /**
         * Highest percentage seen so far; onProgressUpdate only ever raises it.
         */
        private int progress;
        private Activity downloadActivity;
        private int downloadTaskTabNumber;
        private int downloadTaskSubTabNumber;
        private int downloadTaskSubSubTabNumber;
        private String downloadVhxCollectionOrProductID;
        private String urlBeingDownloaded;

        /**
         * Snapshots indexOfVideoToPlay and the tab identifiers at construction, so later changes
         * to the shared index do not redirect this task.
         */
        public DownloadTask(Context context) {
            this.context = context;
            index = LVATabUtilities.indexOfVideoToPlay;
            this.downloadActivity = LVATabUtilities.mainActivity;
            this.downloadTaskTabNumber = tabNumber;
            this.downloadTaskSubTabNumber = subTabNumber;
            this.downloadTaskSubSubTabNumber = subSubTabNumber;
            this.downloadVhxCollectionOrProductID = vhxCollectionOrProductID;
            progress = 0;
        }

        /**
         * Returns null on success or cancellation and an error text otherwise; onPostExecute uses
         * that to choose between a log line and a toast.
         */
        @Override
        protected String doInBackground(String... sUrl) {

            // keep the CPU awake while the file is downloading
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off and is released in
            // finally on every path.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wl.acquire();

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                Log.d("BRIDENO", "LVAGridViewTab doInBackground(" + sUrl[0] + ")");
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // A length of -1 means the server did not report one; it is stored as is and
                // progress is then not published.
                videos[index].setFileSize(fileLength);

                LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);

                // download the file
                input = connection.getInputStream();
                // Writes to the same path that playVideoFromFile and the PDF opener read.
                output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+", ""));
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {// only if total length is known
                        // Long arithmetic avoids overflow: 2,048,000 of 4,096,000 bytes gives 50.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
                // Releasing in finally also covers the early returns for a bad HTTP status and for
                // cancellation.
                wl.release();
            }
            return null;

        }

        /**
         * Runs on the UI thread before the download starts and turns the cell into its downloading
         * state: progress bar shown, label hidden, stop icon on the button.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View gridView = getGridViewItemFromTableLayout(index);
            // When no cell has this index, a placeholder view without a progress bar comes back
            // and the UI setup is skipped.
            if(gridView.findViewById(R.id.progressBar) == null) {
                return; //No cell of the table shows this video.
            }

            ProgressBar progressBar = (ProgressBar)gridView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);

            //Hide the label text while the progress bar is shown.
            TextView textView = (TextView) gridView.findViewById(R.id.labelTextView);
            textView.setTextColor(Color.TRANSPARENT);

            ImageButton roundButton = (ImageButton) gridView.findViewWithTag("RoundButton");
            roundButton.setImageResource(R.drawable.stop);

            // One third of the button width on each side, for example 24 px for a 72 px button,
            // shrinks the stop icon inside the round button.
            int roundButtonment = roundButton.getLayoutParams().width/3;
            roundButton.setPadding(roundButtonment, roundButtonment, roundButtonment, roundButtonment);
            roundButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The cancel handler sets the shared index from this task's own index so
                    // cancelVideoDownload targets the right item.
                    LVATabUtilities.indexOfVideoToPlay = index;
                    cancelVideoDownload();
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if(progress[0]>this.progress) {
                this.progress = progress[0];
            }
            try {
                if (!isCancelled()) {

                    View gridView = getGridViewItemFromTableLayout(index);

                    ProgressBar progressBar = (ProgressBar)gridView.findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress[0]);

                    TextView textView = (TextView) gridView.findViewById(R.id.labelTextView);
                    textView.setTextColor(Color.TRANSPARENT);

                    ImageButton roundButton = (ImageButton) gridView.findViewWithTag("RoundButton");
                    roundButton.setImageResource(R.drawable.stop);

                    int roundButtonment = roundButton.getLayoutParams().width/3;
                    roundButton.setPadding(roundButtonment, roundButtonment, roundButtonment, roundButtonment);
                    roundButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            LVATabUtilities.indexOfVideoToPlay = index;
                            cancelVideoDownload();
                        }
                    });
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result != null) {
                    Log.d("BRIDENO", "LVAGridViewTab3 Download error: " + result);
                } else {
                    Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
                }

                LVATabUtilities.detachAndAttachFragment(tabNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans every row and cell for the Integer tag equal to position; header views and padding
     * cells have no tag, so getTag() is null there and the exception is swallowed.
     */
    public View getGridViewItemFromTableLayout(int position) {
        View returnedView;
        for(int i = 0; i < tableLayout.getChildCount(); i ++) {
            TableRow tableRow = (TableRow)tableLayout.getChildAt(i);

            for(int j = 0; j < tableRow.getChildCount(); j ++) {
                returnedView = tableRow.getChildAt(j);

                try {
                    if (returnedView.getTag().equals(position)) {
                        return returnedView;
                    }
                } catch(Exception e) {

                }
            }
        }
        // Returns an empty placeholder instead of null, so callers test for missing child views
        // rather than for null.
        return new View(LVATabUtilities.context);
    }

    /**
     * The tab coordinates must be set before the fragment is added, since onCreateView reads them.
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
     * Setting "VHX View" here makes onCreateView read the VHX lists instead of tab data.
     */
    public void setTabType(String newTabType) {
        tabType = newTabType;
    }

    public String getVHXCollectionOrProductID(){
        return vhxCollectionOrProductID;
    }

    public void setVHXCollectionOrProductID(String newVHXCollectionOrProductID){
        vhxCollectionOrProductID = newVHXCollectionOrProductID;
    }

    /**
     * Logs each item's display name and stored file size, for checking updateFileSize.
     */
    public void printFileSizes() {
        for (int i = 0; i < videos.length; i++) {
            Log.d("BRIDENO", videos[i].getDisplayName() + " filesize - " + videos[i].getFileSize());
        }
    }
}
