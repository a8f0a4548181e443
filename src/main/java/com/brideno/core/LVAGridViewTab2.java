/*
 * Shows one tab's videos as a vertical stack of non-scrolling grids, one grid per run of
 * consecutive videos that share a section header, and handles downloading videos for offline
 * playback. onCreateView loads the tab's properties and video array, then either builds the grids
 * right away or returns a loading frame that a background thread later fills or refreshes.
 * Downloads run as DownloadTask instances kept in a static list, so a recreated fragment can
 * rebind matching tasks to its new grid views in onActivityCreated. Per-video state is saved to
 * shared preferences under "LVAGridViewTab" plus the tab number. The setters for tab numbers, type
 * and collection ID must be called before the view is created, since onCreateView reads them.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.ChristophDelpBasicTechniques.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class LVAGridViewTab2 extends LVAFragment {

    // Static variables
    private static Boolean TAB_REFRESHED = false; // Keeps track of if a tab was already refreshed this app cycle.
    /**
     * Works with TAB_REFRESHED as a two-flag gate updated in onResume and onPause; both flags are
     * static, so every instance of this fragment shares them.
     */
    private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false; // This variable is set true one time.  This prevents a bug where onResume gets called twice.
    /**
     * Static so that download tasks outlive a single fragment instance; onActivityCreated rebinds
     * matching tasks to the new instance's views, and downloadInProgress and downloadVideo scan
     * the whole list.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    // Instance variables
    public int tabNumber = -1;
    /**
     * A value of -1 means the tab has no sub tab; onResume updates the refresh flags only in that
     * case.
     */
    public int subTabNumber = -1;
    public int subSubTabNumber = -1;
    /**
     * Flat array of every video across all sections; its indices are the global indices used by
     * indexOfVideoToPlay, DownloadTask.index and getGridViewForIndex.
     */
    public LVAVideo[] videos;
    /**
     * Holds the section grids in display order, which must match the order of videos, because
     * getGridViewForIndex and the DownloadTask constructor walk it with running counts.
     */
    ArrayList<LVANonScrollingGridView> gridViews = new ArrayList<LVANonScrollingGridView>(); // Use array list since we can't tell how many grid views we need right away
    /**
     * Kept as a field so the background thread started in returnEmptyFrameWithLoadingIcon can find
     * the spinner frame and add the finished grid to it.
     */
    private ViewGroup temporaryViewWithLoadingIcon;
    /**
     * "VHX View" loads videos through getVideosForVHXView; any other value loads them through
     * getTabData.
     */
    public String tabType = "Thumbnail View"; // The default is a list of videos, but VHX is also an option
    /**
     * With "Subscription" or "Titles" an empty value selects the top-level list, and any other
     * value selects that entry of vhxItems; it also identifies this tab's download tasks in
     * onActivityCreated.
     */
    public String vhxCollectionOrProductID = ""; // Leave blank to show featured collections
    public Map<String, String> viewProperties;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAGridViewTab2 onCreateView");

        // Read view properties or use current ones if none exist
        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);
        Log.d("BRIDENO", "LVAGridViewTab2 viewProperties - " + viewProperties);

        // An empty lookup falls back to the last properties used; a non-empty one is stored as the
        // current properties, so a later tab without its own properties inherits these.
        if (viewProperties == null || viewProperties.size() == 0) {
            Log.d("BRIDENO", "Use LVATabUtilities.viewProperties");
            viewProperties = LVATabUtilities.currentViewProperties;
        } else {
            Log.d("BRIDENO", "Set LVATabUtilities.viewProperties");
            LVATabUtilities.currentViewProperties = viewProperties;
        }



        if (tabType.equals("VHX View")) {
            getVideosForVHXView();
            // The "Downloads" type never polls. For the other VHX types the shared collections may
            // not be filled yet, so a background thread retries the lookup every second.
            if (videos == null && !viewProperties.get("VHXTabType").equals("Downloads")) {
                Log.d("BRIDENO", "Videos weren't loaded - starting thread to poll for loading completion.");
                Thread waitForVHXVideosToLoad = new Thread() {
                    @Override
                    public void run() {
                        // The loop ends only once getVideosForVHXView yields a non-null array; the
                        // fragment is then detached and reattached, so onCreateView runs again
                        // with videos set and builds the grids.
                        while (videos == null) {
                            Log.d("BRIDENO", "Thread Videos is 0!");
                            try {
                                sleep(1000);
                                getVideosForVHXView();
                            } catch (Exception e) {
                                Log.d("BRIDENO", "waitForVHXVideosToLoad ERROR", e);
                            }
                        }
                        Log.d("BRIDENO", "Videos have been created! Killing thread and refreshing fragment.");LVATabUtilities.detachAndAttachCurrentFragment();
                    }
                };
                waitForVHXVideosToLoad.start();
            }
        } else {
            // Non-VHX tabs read their array straight from the tab data for the three tab numbers.
            videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);

        }

        View view;

        // A null array leads to the loading frame; for non-VHX tabs that frame starts its own
        // thread to finish loading.
        if (videos == null) {
            Log.d("BRIDENO", "This is a VHX view and the video data isn't ready to be displayed!");

            view = returnEmptyFrameWithLoadingIcon(inflater, container);
        } else {
            // Saved per-video state is merged in before the grids are built, using the same key
            // that onPause writes.
            videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridViewTab" + tabNumber);
            view = setUpGridView(inflater, container);
        }

        return view;
    }

    /**
     * Inflates the same layout that setUpGridView uses, applies the tab background and centers a
     * spinner in it. For non-VHX tabs it also starts a thread that reloads the data off the UI
     * thread and then adds the finished grid into the frame on the UI thread. For VHX tabs the
     * polling thread in onCreateView refreshes the whole fragment instead.
     */
    public View returnEmptyFrameWithLoadingIcon(LayoutInflater inflater, ViewGroup container) {
        // Need to save view so that we can retrieve it in Thread's run method
        temporaryViewWithLoadingIcon = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);

        LVATabUtilities.setUpTabBackground(temporaryViewWithLoadingIcon, viewProperties);

        // Temporarily add loading icon until the full grid view is ready
        ProgressBar progressBar = new ProgressBar(LVATabUtilities.context);
        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarLP);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
        // Bottom padding equal to the tab bar height shifts the spinner up, so it sits centered in
        // the area above the bar.
        progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());

        final RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);
        fullScreenRL.addView(progressBar);

        // This captures the temp view's parameters so that they can be passed to setUpGridView in the new thread
        final LayoutInflater finalInflater = inflater;
        final ViewGroup finalContainer = container;

        // If this is not a VHX view, wait for everything to load, then replace this loading icon with a real view.
        // VHX views have to wait for videos to load, which requires the view to call a new thread to poll for said videos.  The view will be refreshed at the end of such threads.
        if (!tabType.equals("VHX View")) {
            Log.e("BRIDENO", "Creating thread");
            Thread replaceLoadingIconWithFullView = new Thread() {
                @Override
                public void run() {
                    Log.e("BRIDENO", "Beginning of thread");

                    final RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);
                    // Loads the tab data and merges the saved state on the background thread,
                    // leaving only the view work for the UI thread.
                    videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber), "LVAGridViewTab" + tabNumber);

                    // View changes must run on the UI thread, so the grid is added to the frame
                    // through runOnUiThread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the data is still null the spinner stays and no grid is added.
                            if (videos != null) {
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

    @Override
    public void onResume() {
        super.onResume();

        if (subTabNumber == -1) {
            try {
                // Trace: the first onResume, with both flags false, sets both true. A second
                // onResume before any pause sees them set and only clears
                // TAB_IN_MIDDLE_OF_REFRESH. onPause then resets TAB_REFRESHED only when that
                // second flag is already false.
                if (TAB_REFRESHED == false && TAB_IN_MIDDLE_OF_REFRESH == false) {
                    TAB_REFRESHED = true; // Reset this when this fragment is paused
                    TAB_IN_MIDDLE_OF_REFRESH = true; // This will prevent a second refresh cycle from being called when onResume gets called twice early during the app cycle
                } else {
                    TAB_IN_MIDDLE_OF_REFRESH = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // invalidateViews makes each grid redraw its cells, so download state that changed
            // while the fragment was paused is shown again.
            for (LVANonScrollingGridView gridView : gridViews) {
                gridView.invalidateViews();
            }
        } catch (Exception e) {
            Log.d("BRIDENO", "ERROR INVALIDATING LVAGRIDVIEWTAB2 VIEWS ON RESUME");
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists the video array under the same key that onCreateView and the background loader
        // merge from.
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos,"LVAGridViewTab" + tabNumber);

        if (TAB_IN_MIDDLE_OF_REFRESH == false) {
            TAB_REFRESHED = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("BRIDENO","onStop");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("BRIDENO", "LVAGridViewTab2 Config Changed!");

        // Check to see if columns need to be recalculated from height/width ratio or just set to two.
        if (LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {
            for (LVANonScrollingGridView view : gridViews) {
                view.setNumColumns(2);
            }
        } else {
            for(LVANonScrollingGridView gridView : gridViews){
                gridView.setNumColumns(calculateNumberOfColumns());
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If downloadTasks exist for this tab, update their corresponding views
        for (int i = 0; i < downloadTasks.size(); i++) {
            Log.d("BRIDENO", "downloadTask[" + i + "] tabNumber - " + downloadTasks.get(i).downloadTaskTabNumber);
            Log.d("BRIDENO", "downloadTask[" + i + "] subTabNumber - " + downloadTasks.get(i).downloadTaskSubTabNumber);
            Log.d("BRIDENO", "downloadTask[" + i + "] subSubTabNumber - " + downloadTasks.get(i).downloadTaskSubSubTabNumber);

            // A task with a non-empty VHX ID matches on that ID alone; a task with an empty ID
            // matches only when all three tab numbers are equal to this fragment's.
            if ((!downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("")
                    && downloadTasks.get(i).downloadVhxCollectionOrProductID.equals(vhxCollectionOrProductID))
                    || (downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("")
                    && downloadTasks.get(i).downloadTaskTabNumber == tabNumber
                    && downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber
                    && downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber)) {
                Log.d("BRIDENO", "Updating this download task!");
                // Looks up the grid by the task's global index against this instance's gridViews,
                // which setUpGridView has already filled when the data was ready in onCreateView.
                downloadTasks.get(i).downloadGridView = getGridViewForIndex(downloadTasks.get(i).index);
                downloadTasks.get(i).downloadActivity = LVATabUtilities.mainActivity;
            }
        }
    }

    /**
     * Builds the same path that DownloadTask writes to: the external files directory, a slash, and
     * the S3 filename with all whitespace removed. Playback starts at time 0.
     */
    public void playVideoFromFile() {
        // Play this video from the disk
        Log.d("BRIDENO", "playVideoFromFile()");

        Intent intent = new Intent(LVATabUtilities.mainActivity, LVATabUtilities.WatchVideoClass);
        intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
        startActivity(intent);
    }

    /**
     * Returns true as soon as any registered task reports RUNNING, and false for an empty list.
     */
    public static Boolean downloadInProgress() {
        Boolean downloadInProgress = false;

        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
                break;
            }
        }

        return downloadInProgress;
    }

    /**
     * Streams one URL into the app's external files directory and shows its progress on the
     * video's grid cell. It captures indexOfVideoToPlay when constructed, so that value must be
     * set before a task is created. A null result means success, and any other result is an error
     * message.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private GridView downloadGridView;
        private int index;
        private int progress;
        private Activity downloadActivity;
        private int downloadTaskTabNumber;
        private int downloadTaskSubTabNumber;
        private int downloadTaskSubSubTabNumber;
        private String downloadVhxCollectionOrProductID;
        private String urlBeingDownloaded;
        /**
         * Example: with section grids of 4 and 6 videos, global index 7 falls in the second grid
         * at position 7 - 4 = 3.
         */
        private int indexInGridView; // The position of the video in its section's grid view

        /**
         * Resolves the video's grid and subtracts the counts of all earlier grids from the global
         * index to get the cell position inside that grid.
         */
        public DownloadTask(Context context) {
            this.context = context;
            index = LVATabUtilities.indexOfVideoToPlay;
            downloadGridView = getGridViewForIndex(index);
            indexInGridView = index;
            // The loop stops at the task's own grid, so it relies on getGridViewForIndex having
            // returned an element of gridViews.
            for (int i = 0; gridViews.get(i) != downloadGridView; i++) {
                indexInGridView -= gridViews.get(i).getCount();
            }
            downloadActivity = LVATabUtilities.mainActivity;
            downloadTaskTabNumber = tabNumber;
            downloadTaskSubTabNumber = subTabNumber;
            downloadTaskSubSubTabNumber = subSubTabNumber;
            downloadVhxCollectionOrProductID = vhxCollectionOrProductID;
            progress = 0;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; the finally block
            // releases it on every exit path, including early returns.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wl.acquire();

            Log.d("BRIDENO", "LVAGridViewTab doInBackground(" + sUrl[0] + ")");

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();

                // This will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // The reported length, which may be -1, is stored on the video and saved before
                // any bytes are read.
                videos[index].setFileSize(fileLength);
                LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);

                // Download the file
                input = connection.getInputStream();
                // The target filename matches the path that playVideoFromFile opens.
                output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+", ""));

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4096-byte chunks until end of stream and checks for cancellation before
                // writing each chunk; a cancelled AsyncTask gets onCancelled instead of
                // onPostExecute.
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

            } catch (Exception e) {
                // Any exception becomes the result string, so onPostExecute logs it instead of
                // reporting completion.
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
                wl.release();
            }
            return null;
        }

        /**
         * Finds the visible child whose position equals indexInGridView, where child i shows
         * position firstVisiblePosition + i; if the cell is off screen nothing changes here.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            final int numVisibleChildren = downloadGridView.getChildCount();
            int firstVisiblePosition = downloadGridView.getFirstVisiblePosition();
            for (int i = 0; i < numVisibleChildren; i++) {
                int positionOfView = firstVisiblePosition + i;
                if (positionOfView == indexInGridView) {
                    // Handle downloading animations
                    ProgressBar progressBar = (ProgressBar) downloadGridView.getChildAt(i).findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    TextView labelTextView = (TextView) downloadGridView.getChildAt(i).findViewById(R.id.labelTextView);
                    labelTextView.setTextColor(Color.TRANSPARENT);
                    ImageButton roundButton = (ImageButton) downloadGridView.getChildAt(i).findViewWithTag("RoundButton");
                    roundButton.setImageResource(R.drawable.stop);
                    // Padding each side by a third of the button width draws the stop icon
                    // smaller, inside the round button.
                    int specialPadding = roundButton.getLayoutParams().width / 3;
                    roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);
                    // Sets indexOfVideoToPlay to this task's index before cancelling, because
                    // cancelVideoDownload reads that shared value to choose which task to stop.
                    roundButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LVATabUtilities.indexOfVideoToPlay = index;
                            cancelVideoDownload();
                        }
                    });
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // This prevents a bug where the progress bar jumps to 100% quickly and then back to 0%
            if (progress[0] > this.progress) {
                this.progress = progress[0];
            }

            try {
                // Reapplies the whole downloading look on every update, so a cell that has
                // scrolled into view or been redrawn since onPreExecute shows it too.
                if (!isCancelled()) {
                    final int numVisibleChildren = downloadGridView.getChildCount();
                    int firstVisiblePosition = downloadGridView.getFirstVisiblePosition();

                    for (int i = 0; i < numVisibleChildren; i++) {
                        int positionOfView = firstVisiblePosition + i;
                        if (positionOfView == indexInGridView) {
                            ProgressBar progressBar = (ProgressBar) downloadGridView.getChildAt(i).findViewById(R.id.progressBar);
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(this.progress);
                            TextView labelTextView = (TextView) downloadGridView.getChildAt(i).findViewById(R.id.labelTextView);
                            labelTextView.setTextColor(Color.TRANSPARENT);
                            ImageButton roundButton = (ImageButton) downloadGridView.getChildAt(i).findViewWithTag("RoundButton");
                            roundButton.setImageResource(R.drawable.stop);
                            int specialPadding = roundButton.getLayoutParams().width / 3;
                            roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);
                            roundButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LVATabUtilities.indexOfVideoToPlay = index;
                                    cancelVideoDownload();
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result != null) {
                    Log.d("BRIDENO", "LVAGridViewTab2 Download error: " + result);
                } else {
                    Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
                }
                downloadGridView.invalidateViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the video array from shared VHX data based on the tab's VHXTabType. It can leave
     * videos null while that data is still loading, which is what the polling thread in
     * onCreateView waits on. An unmatched type leaves videos as it was.
     */
    public void getVideosForVHXView() {
        Log.d("BRIDENO","getVideosForVHXView - " + viewProperties.get("VHXTabType"));

        if (viewProperties.get("VHXTabType").equals("Subscription")) {
            // General subscriptions are the tab type
            // If no collectionID is specified, show the featured collections
            if (vhxCollectionOrProductID.equals("")) {
                videos = LVATabUtilities.vhxCollections;
                // Otherwise, show that vhx collection's videos
            } else {
                Log.d("BRIDENO", "Loading videos from VHX collection - " + vhxCollectionOrProductID);
                videos = LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);
            }

        } else if (viewProperties.get("VHXTabType").equals("Titles")) {
            Log.d("BRIDENO", "VHX Titles!");
            if (vhxCollectionOrProductID.equals("")) {
                videos = LVATabUtilities.vhxTitles;
            } else {
                Log.d("BRIDENO", "Loading videos from VHX collection - " + vhxCollectionOrProductID);
                videos = LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);
            }
        } else if (viewProperties.get("VHXTabType").equals("Downloads")) {
            // Check to see if any videos were downloaded
            videos = LVATabUtilities.getVHXDownloadedVideos();

            // An empty download list only shows an informational dialog; the tab still builds,
            // with an empty grid.
            if (videos.length == 0) {
                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle("No Downloaded Videos")
                        .setMessage("Download any unlocked video to watch offline later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing
                            }
                        }).show();
            }
        }
    }

    /**
     * Cancels every task whose index equals indexOfVideoToPlay and whose grid belongs to this
     * fragment, redraws those grids, and then deletes the video's file through deleteVideo.
     */
    public void cancelVideoDownload() {
        Log.d("BRIDENO", "CANCEL VIDEO DOWNLOADED");

        for (int i = 0; i < downloadTasks.size(); i++) {
            // The gridViews check limits cancellation to this tab's tasks, since global indices
            // repeat across tabs.
            if (downloadTasks.get(i).index == LVATabUtilities.indexOfVideoToPlay && gridViews.contains(downloadTasks.get(i).downloadGridView)) {
                downloadTasks.get(i).cancel(true);
                downloadTasks.get(i).downloadGridView.invalidateViews();
            }
        }

        videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.context);

    }

    /**
     * Registers a new task in the static list and starts it. A running task only triggers a
     * warning dialog; AsyncTask.execute runs tasks one after another on its default serial
     * executor, so the new download waits its turn.
     */
    public void downloadVideo() {
        // Check if another download task is active
        Boolean downloadInProgress = false;
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }

        // If another download task is active, alert the user this one will start after the other one.
        if (downloadInProgress) {
            new TextView(LVATabUtilities.mainActivity);
            new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Another download is currently in progress!")
                    .setMessage("This download will start once your other downloads are complete.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Do nothing
                        }
                    }).show();
        }

        // Created before either branch so that it captures the current indexOfVideoToPlay and that
        // video's grid right away.
        DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
        downloadTasks.add(downloadTask);

        Log.d("BRIDENO", "downloadVideo - " + videos[LVATabUtilities.indexOfVideoToPlay].getFilename());
        // Filenames starting with "VHX" pass the task to downloadVHXVideo, which is given the task
        // to run; all others execute it with the URL from getDownloadFilename.
        if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().startsWith("VHX")) {
            LVATabUtilities.downloadVHXVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(), downloadTask);
        } else {
            String filenameToDownload = LVATabUtilities.getDownloadFilename(videos, LVATabUtilities.indexOfVideoToPlay);
            Log.d("BRIDENO", "Downloading - " + filenameToDownload);
            downloadTask.execute(filenameToDownload);
        }
    }

    /**
     * Groups consecutive videos with the same section header into one grid, each group preceded by
     * a header label unless the header is "blank". Trace with headers A, A, B: the first A starts
     * a group, the second joins it, B flushes header A plus a two-video grid and starts a new
     * group, and after the loop header B and its one-video grid are added.
     */
    public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup gridViewTab = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);
        // Clearing first keeps gridViews matching only the grids in the layout built here, which
        // index lookups depend on.
        gridViews.clear(); // The grid views of an earlier view of this tab are gone

        ////////////////////////////////////////////
        // Set up the background for the view
        ////////////////////////////////////////////
        LVATabUtilities.setUpTabBackground(gridViewTab, viewProperties);

        ////////////////////////////////////////////
        // Create the grid view programmatically
        ////////////////////////////////////////////
        final LinearLayout mainLinearLayout = (LinearLayout) gridViewTab.findViewById(R.id.mainLinearLayout);

        // Starting at "blank" lets leading videos whose header is "blank" form the first group
        // with no header label.
        String lastSectionHeader = "blank";

        ArrayList<LVAVideo> videosToAdd = new ArrayList<LVAVideo>();

        for (int videoCounter = 0; videoCounter < videos.length; videoCounter++) {
            Log.d("BRIDENO", "Adding video " + videoCounter);

            // First, check to see if the previous videos belonged to the same category
            // If so, add this video to the same category, otherwise, create a new category.

            if (videos[videoCounter].getSectionHeader().equals(lastSectionHeader)) {
                Log.d("BRIDENO", "Same section header as previous video! Adding to same category.");
                // Add video to category
                videosToAdd.add(videos[videoCounter]);
            } else {
                Log.d("BRIDENO", "Different section header to last video.");

                // Make this video the category!
                lastSectionHeader = videos[videoCounter].getSectionHeader();

                if (videosToAdd.size() > 0) {
                    Log.d("BRIDENO", "Adding videos for this category!");

                    // The header comes from the previous video, which is the last member of the
                    // group being flushed.
                    if (!videos[videoCounter - 1].getSectionHeader().equals("blank")) {
                        // Add section header for last category
                        addSectionHeaderToLinearLayout(mainLinearLayout, videos[videoCounter - 1].getSectionHeader());
                    }

                    // Add list of videos to last category
                    addGridViewToLinearLayout(mainLinearLayout, videosToAdd.toArray(new LVAVideo[0]));

                    // Create new category
                    videosToAdd = new ArrayList<LVAVideo>();
                    videosToAdd.add(videos[videoCounter]);
                } else {
                    Log.d("BRIDENO", "This was probably the first video and it has a section header, so just add it to the new list of videos for this category.");
                    videosToAdd.add(videos[videoCounter]);
                }
            }
        }

        // Add last section header
        if (videos.length > 0 && !videos[videos.length - 1].getSectionHeader().equals("blank")) {
            addSectionHeaderToLinearLayout(mainLinearLayout, videos[videos.length - 1].getSectionHeader());
        }

        // Add list of videos to last category
        addGridViewToLinearLayout(mainLinearLayout, videosToAdd.toArray(new LVAVideo[0]));

        return gridViewTab;
    }

    public void addSectionHeaderToLinearLayout(LinearLayout mainLinearLayout, String sectionHeader) {
        // Set up section header for this category
        final TextView sectionHeaderTV = new TextView(LVATabUtilities.context);
        sectionHeaderTV.setText(sectionHeader);
        // Colors come from the tab's properties with the app default as fallback, and are parsed
        // as color strings by Color.parseColor.
        sectionHeaderTV.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderHEX", viewProperties, "")));
        sectionHeaderTV.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderTextHEX", viewProperties, "")));
        sectionHeaderTV.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) sectionHeaderTV.getLayoutParams()).setMargins(25, 5, 25, 10);
        sectionHeaderTV.setPadding(10, 10, 10, 10);
        sectionHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        sectionHeaderTV.setGravity(Gravity.CENTER);

        mainLinearLayout.addView(sectionHeaderTV);
    }

    /**
     * Creates one grid for a section, appends it to the main layout and to gridViews in the same
     * order, and attaches an adapter that holds this fragment and the section's videos.
     */
    public void addGridViewToLinearLayout(LinearLayout mainLinearLayout, final LVAVideo[] videosToAdd) {
        // Set up grid view
        final LVANonScrollingGridView gridView = new LVANonScrollingGridView(LVATabUtilities.mainActivity);
        gridViews.add(gridView);

        // Same column rule as onConfigurationChanged: two columns for the one fixed SKU, otherwise
        // computed from the screen.
        if (LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {
            Log.d("BRIDENO", "SKU is ShazzyFitness, so setting number of columns to 2");
            gridView.setNumColumns(2);
        } else {
            Log.d("BRIDENO", "NOT ShazzyFitness");
            gridView.setNumColumns(calculateNumberOfColumns());
        }

        gridView.setBackgroundColor(Color.TRANSPARENT);

        ////////////////////////////////
        // Add components to main scrollView
        ////////////////////////////////
        final GridView finalGridView = gridView;
        mainLinearLayout.addView(finalGridView);

        ///////////////////////////
        //// Set padding to make top bottom of grid view paddings look equal
        ///////////////////////////
        int gridViewPadding = (int) (2 * LVATabUtilities.getScreenDensity());
        // Example: at density 3 the base padding is 6 px, giving 6 px sides and 60 px top, and the
        // bottom equals the tab bar height so the last row is not hidden behind the bar.
        mainLinearLayout.setPadding(gridViewPadding, gridViewPadding * 10, gridViewPadding, LVATabUtilities.getTabBarHeight());

        ///////////////////////////
        //// Prevent Edittext fields from getting focus
        ///////////////////////////
        mainLinearLayout.setDescendantFocusability(LinearLayout.FOCUS_BLOCK_DESCENDANTS);

        ///////////////////////////
        //// Prevent scroll flickering when scrolling backwards on API level below 11.
        ///////////////////////////
        gridView.setCacheColorHint(Color.TRANSPARENT);

        ///////////////////////////
        //// Remove bounce from gestures
        ///////////////////////////
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        ///////////////////////////
        //// Tell grid view not to scroll across it's own axis (which prevents scrolling up/down)
        ///////////////////////////
        gridView.setExpanded(true);

        ///////////////////////////
        //// Remove selection colors
        ///////////////////////////
        gridView.setSelector(new ColorDrawable(0));

        ///////////////////////////
        //// Set Adapter
        ////////////////////////////////
        final LVAGridViewTab2 tab = this; // This is needed so that the the Adapter can access this class's instance variables

        // runOnUiThread runs the adapter setup at once when already on the UI thread and queues it
        // otherwise.
        LVATabUtilities.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalGridView.setAdapter(new LVAGridViewArrayAdapter2(tab, videosToAdd));
            }
        });
    }


    /**
     * Divides a screen dimension by a column width of 300 dp using integer division: the shorter
     * side in portrait, the longer side in landscape. Example at density 2 on a 1080 x 1920
     * screen: portrait gives 1080 / 600 = 1 and landscape gives 1920 / 600 = 3. A screen narrower
     * than one column gives 0.
     */
    public int calculateNumberOfColumns() {
        int columnWidth;
        int screenWidth;
        int screenHeight;
        int numOfColumns;

        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];
        columnWidth = (int) (300 * LVATabUtilities.getScreenDensity());

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            int keepSmallestNum = Math.min(screenWidth, screenHeight);
            numOfColumns = (keepSmallestNum) / columnWidth;
        } else {

            int keepSmallestNum = Math.max(screenWidth, screenHeight);
            numOfColumns = (keepSmallestNum) / columnWidth;
        }

        return numOfColumns;
    }

    public void updateFileSize(String urlBeingDownloaded, int fileLength) {
        // Update file size
        for (int i = 0; i < videos.length; i++) {
            // Matches each video whose filename, minus its last four characters, appears anywhere
            // in the URL; every match gets the size, and the array is then logged and saved.
            if (urlBeingDownloaded.contains(videos[i].getFilename().substring(0, videos[i].getFilename().length() - 4))) {
                videos[i].setFileSize(fileLength);
            }
        }

        printFileSizes();

        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);
    }

    public int isVideoDownloaded(int index) {
        // Passes the main activity to the video's own check and returns that check's int result.
        return videos[index].isDownloaded(LVATabUtilities.mainActivity);
    }

    /**
     * With a single grid, every index maps to it. Otherwise it walks running totals of the grid
     * counts: with counts 4 and 6, index 7 fails 7 < 4, the total becomes 4, and 7 < 10 returns
     * the second grid. An index at or beyond the sum of all counts returns null.
     */
    public LVANonScrollingGridView getGridViewForIndex(int index) {
        if (gridViews.size() == 1) { // There are no category sections
            return gridViews.get(0);
        } else { // There exists grid view categories for this view
            int totalVideosCount = 0;
            for (LVANonScrollingGridView gridView : gridViews) {
                Log.d("BRIDENO", "GridView Video Count - " + gridView.getCount());
                if (index < gridView.getCount() + totalVideosCount) {
                    return gridView;
                } else {
                    totalVideosCount = totalVideosCount + gridView.getCount();
                }
            }

            return null; // This case should not occur
        }
    }

    /**
     * Returns the first video equal in thumbnail name, display name and product ID, so duplicates
     * resolve to the lowest index, and returns -1 when none match.
     */
    public int getIndexForVideo(LVAVideo video) {
        for (int i = 0; i < videos.length; i++) {
            if (videos[i].getThumbnailName().equals(video.getThumbnailName())
                    && videos[i].getDisplayName().equals(video.getDisplayName())
                    && videos[i].getProductId().equals(video.getProductId())) {
                return i;
            }
        }

        return -1;
    }


    public void setTabPosition(int tabNumber) {
        // The tab number selects the tab data and properties and forms the shared preferences key,
        // so it must be set before the view is created.
        this.tabNumber = tabNumber;
    }

    public void setSubTabNumber(int subTabNumber) { this.subTabNumber = subTabNumber;}

    public void setSubSubTabNumber(int subSubTabNumber) { this.subSubTabNumber = subSubTabNumber;  }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public String getVHXCollectionOrProductID() {
        return vhxCollectionOrProductID;
    }

    public void setVHXCollectionOrProductID(String vhxCollectionOrProductID) {
        this.vhxCollectionOrProductID = vhxCollectionOrProductID;
    }

    // TESTING FUNCTIONS BELOW
    public void printFileSizes() {
        // Logs each video's display name and stored file size; updateFileSize calls it after
        // changing sizes.
        for (int i = 0; i < videos.length; i++) {
            Log.d("BRIDENO", videos[i].getDisplayName() + " filesize - " + videos[i].getFileSize());
        }
    }

}
