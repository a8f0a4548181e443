/*
 * Shows one tab's videos as a single-column grid and turns taps on each row's buttons into
 * actions: preview, a details screen, purchase, download, play, delete, or opening a PDF or a
 * nested tab. The fragment is keyed by tab, sub-tab and sub-sub-tab numbers (-1 meaning that level
 * is absent), which must be set before onCreateView loads the tab's properties and video array
 * from LVATabUtilities and merges stored file sizes back in. Downloads run as DownloadTask
 * instances kept in a static list shared by all instances, so a recreated fragment can re-point a
 * running task at its own grid and keep its progress bar updating. File sizes are written to
 * SharedPreferences on pause and whenever a download learns a length, under a key built from the
 * tab and sub-tab numbers only. A static media controller is attached to the preview video when it
 * is prepared, and is shown on touch and hidden on stop.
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.brideno.core.inappbilling.util.Purchase;
import com.nostra13.universalimageloader.core.ImageLoader;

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

public class LVAGridAllTab extends LVAFragment implements MediaPlayer.OnPreparedListener, View.OnTouchListener, LVAVideosTabInterface {
    /**
     * Holds the tab's videos; filled in onCreateView and, for one SKU, again in onResume. Indices
     * into it come from button tags and LVATabUtilities.indexOfVideoToPlay, and download tasks
     * write file sizes into it from a background thread.
     */
    public LVAVideo[] videos;

    /**
     * -1 in any of these three means that level is absent; handleButtonTouch compares against -1
     * to decide whether a button belongs to a deeper tab, and running downloads are matched to a
     * fragment by all three values.
     */
    public int tabNumber = -1;
    public int subTabNumber = -1;
    public int subSubTabNumber = -1;

    private Boolean TAB_REFRESHED  = true;
    private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    public Map<String,String> viewProperties = new HashMap<String,String>();
    /**
     * Static so every instance sees the same tasks; onActivityCreated and downloadInProgress scan
     * it. This class adds tasks but does not remove finished ones, so task status, not list size,
     * shows whether a download is running.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
    GridView gridView;
    /**
     * Row height captured on the first progress update of a download and reset to -1 when a
     * download finishes; shared by every task of this fragment.
     */
    int heightToSetProgressLayoutTo = -1;
    /**
     * Last fragment pushed from this tab (details screen, chapters tab or nested grid);
     * handleButtonTouch forwards touches to it when a button belongs to a deeper tab level.
     */
    Fragment subTab;
    private String[] parentProductPrice;
    private String[] parentProductTitle;
    private String[] productPrice;
    private String[] productTitle;

    /**
     * Static and recreated in every onCreateView, so the most recently created tab's controller is
     * the one that onPrepared, onTouch and onStop act on.
     */
    static LVAMediaController controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("BRIDENO","LVAGridAllTab onCreateView");
        Log.d("BRIDENO","LVAGridAllTab tabNumber - " + tabNumber);
        Log.d("BRIDENO","LVAGridAllTab subTabNumber - " + subTabNumber);
        Log.d("BRIDENO","LVAGridAllTab subSubTabNumber - " + subSubTabNumber);
        // Tab properties and videos must be loaded before setUpGridView, because the layout code
        // and the adapter read viewProperties and videos from this fragment.
        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);
        videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);

        // If the view hasn't been set up, populate default parameters
        if (viewProperties.get("ButtonHEX") == null) {
            // The four colours are copied from app-wide properties only when ButtonHEX is absent;
            // a tab that sets ButtonHEX keeps its own values for all four keys, and any of the
            // other three it leaves out stay absent.
            viewProperties.put("ButtonHEX", LVATabUtilities.getAppProperty("GridViewButtonHEX"));
            viewProperties.put("CellColourHEX", LVATabUtilities.getAppProperty("GridViewCellColourHEX"));
            viewProperties.put("ButtonTextHEX", LVATabUtilities.getAppProperty("GridViewButtonTextHEX"));
            viewProperties.put("ChapterViewCellTextHEX", LVATabUtilities.getAppProperty("GridViewCellTextHEX"));
        }

        Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");
        // Merges stored file sizes into the freshly built array. The key holds tab and sub-tab
        // numbers only, so tab 1, sub-tab 2 uses "LVAGridAllTab1:2", and every sub-sub-tab under
        // that sub-tab shares the same key.
        videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridAllTab" + tabNumber + ":" + subTabNumber);
        controller = new LVAMediaController(LVATabUtilities.mainActivity);

        return setUpGridView(inflater, container);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the videos, including sizes reported by downloads, under the same key onCreateView
        // reads, so they survive the fragment being recreated.
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridAllTab" + tabNumber + ":" + subTabNumber);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("BRIDENO","LVAGridAllTab onAttach()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("BRIDENO","LVAGridAllTab onActivityCreated START");

        // Make sure any active DownloadTasks are updated
        for (int i = 0; i < downloadTasks.size(); i++) {
            Log.d("BRIDENO","downloadTask[" + i + "] tabNumber - " + downloadTasks.get(i).downloadTaskTabNumber);
            Log.d("BRIDENO","downloadTask[" + i + "] subTabNumber - " + downloadTasks.get(i).downloadTaskSubTabNumber);
            Log.d("BRIDENO","downloadTask[" + i + "] subSubTabNumber - " + downloadTasks.get(i).downloadTaskSubSubTabNumber);
            if (
                    (downloadTasks.get(i).downloadTaskTabNumber == this.tabNumber) &&
                            (downloadTasks.get(i).downloadTaskSubTabNumber == this.subTabNumber) &&
                            (downloadTasks.get(i).downloadTaskSubSubTabNumber == this.subSubTabNumber)
                    ) {
                Log.d("BRIDENO","Updating this download task!");
                downloadTasks.get(i).downloadTaskGridView = gridView;
            }
        }
        Log.d("BRIDENO","LVAGridAllTab onActivityCreated END");
    }

    @Override
    public void onResume() {
        Log.d("BRIDENO", "LVAGridAllTab onResume");
        super.onResume();

        // For this SKU only, the videos are rebuilt from tab data and stored sizes on every
        // resume; other SKUs keep the array built in onCreateView.
        if (LVATabUtilities.getAppProperty("SKU").equals("AlexSampleKnots")) {
            videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
            videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridAllTab" + tabNumber + ":" + subTabNumber);
        }

        // Redraws every row so its buttons reflect download, purchase or delete changes made while
        // the fragment was paused.
        gridView.invalidateViews();
    }

    /**
     * True when any task in the shared list is RUNNING; pending or finished tasks do not count.
     * The loop checks every task rather than stopping at the first running one.
     */
    public static Boolean downloadInProgress() {
        Boolean downloadInProgress = false;
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }
        return downloadInProgress;
    }

    public void downloadVideo() {
        // Same running check as downloadInProgress. The dialog only informs the user: the new task
        // is created, listed and executed whether or not another is running.
        Boolean downloadInProgress = false;
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }
        if (downloadInProgress) {
            new AlertDialog.Builder(LVATabUtilities.mainActivity,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Another download is currently in progress!")
                    .setMessage("This download will start once your other downloads are complete.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        // The task snapshots LVATabUtilities.indexOfVideoToPlay and this fragment's tab numbers in
        // its constructor, so it must be built after handleButtonTouch has set that index.
        DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
        downloadTasks.add(downloadTask);
        String filenameToDownload = LVATabUtilities.getDownloadFilename(videos, LVATabUtilities.indexOfVideoToPlay);
        Log.d("BRIDENO","Downloading - " + filenameToDownload);
        downloadTask.execute(filenameToDownload);
    }

    /**
     * Builds the root view and configures gridView; the field it sets is used by
     * onActivityCreated, onResume and new download tasks, so this must run before any of them.
     */
    public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView = null;
        Log.d("BRIDENO", "setUpGridView  TAB " + tabNumber);
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int deviceWidth = screenSize[0];
        int deviceHeight = screenSize[1];

        int numColumns;
        int verticalSpacing;
        // Small, normal and undefined size categories get the small layout; any other category
        // gets the large layout, which adds a header image and title. Both use one column and
        // differ in spacing: on a 1920 px tall screen, 1.5% gives 28 px and 1% gives 19 px.
        if ((LVATabUtilities.getDeviceSizeCategory() == "small") || (LVATabUtilities.getDeviceSizeCategory() == "normal") || (LVATabUtilities.getDeviceSizeCategory() == "undefined")) {
            Log.d("BRIDENO","Device size - small");
            // Inflate the layout for this fragment
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_grid_all_small, container, false);
            numColumns = 1;
            verticalSpacing = (int) (0.015 * deviceHeight);
        } else {
            Log.d("BRIDENO","Device size - large");
            // Inflate the layout for this fragment
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_grid_all_large, container, false);
            numColumns = 1;
            verticalSpacing = (int) (0.01 * deviceHeight);

            ImageView thumbnailIV = (ImageView) rootView.findViewById(R.id.thumbnail);
            String mainImage = viewProperties.get("ContentImage");
            // Handle Main Image
            // Display the image if there is one and if showMainImage is set to true
            if ((viewProperties.get("ShowMainImage") != null) && (viewProperties.get("ShowMainImage").equals("on") == true) && (mainImage != null)) {
                ImageLoader.getInstance().displayImage("drawable://" + LVATabUtilities.mainActivity.getResources().getIdentifier(viewProperties.get("ContentImage").split("\\.")[0], "drawable", LVATabUtilities.mainActivity.getPackageName()), thumbnailIV);
            } else {
                // Zero-size layout params collapse the image view so it takes no room when no main
                // image is shown.
                thumbnailIV.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }
            // Handle Main Title
            TextView thumbnailTV = (TextView) rootView.findViewById(R.id.thumbnailLabel);
            String mainTitle = viewProperties.get("ContentTitle");
            // A missing or empty ContentTitle hides the label with GONE, which also removes its
            // space from the layout.
            if ((mainTitle != null) && (mainTitle.equals("") == false)) {
                thumbnailTV.setText(mainTitle);
                thumbnailTV.setBackgroundColor(Color.parseColor("#777777"));
                thumbnailTV.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                thumbnailTV.setVisibility(View.GONE);
            }
        }

        gridView = (GridView) rootView.findViewById(R.id.gridView);
        gridView.setNumColumns(numColumns);
        gridView.setBackgroundColor(0);
        gridView.setVerticalSpacing(verticalSpacing);
        // Horizontal spacing is 2% of the screen width, for example 21 px on a 1080 px wide
        // screen.
        gridView.setHorizontalSpacing((int) (0.02 * deviceWidth));
        gridView.setCacheColorHint(0);
        // The line below stops the list from bouncing when it gets to the top or bottom
        gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
        // Side padding is 5 times the screen density value, so 15 px when it returns 3, and is
        // applied to left and right only.
        int scrollbarSize = (int) (5 * LVATabUtilities.getScreenDensity());
        gridView.setPadding(scrollbarSize, 0, scrollbarSize, 0);
        // Set the selector colour when the item is touched
        // The colour is the nav bar colour darkened by scaling its HSV value by 0.6
        StateListDrawable cacheColorHint = new StateListDrawable();
        int colour = Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"));
        float[] hsv = new float[3];
        Color.colorToHSV(colour, hsv);
        // This is to get the val value to get the colour to 60% of the original
        hsv[2] *= 0.6F;
        // Only the pressed state gets a drawable, so rows show the darkened colour while pressed
        // and nothing otherwise; a nav bar colour with HSV value 1.0 is drawn at 0.6.
        cacheColorHint.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.HSVToColor(hsv)));
        gridView.setSelector(cacheColorHint);
        // The adapter is given this fragment and reads videos and viewProperties through it, so
        // both must be ready before this call.
        gridView.setAdapter(new LVAGridAllArrayAdapter(this));

        // Set up background image
        Log.d("BRIDENO", "Setting up background for LVAGridAllTab");
        LVATabUtilities.setUpTabBackground(rootView, viewProperties);
        return rootView;
    }

    @Override
    public void updateFileSize(String urlBeingDownloaded, int fileLength) {
        for (int i = 0; i < videos.length; i++) {
            // Drops the last four characters of the downloaded name, so "clip.mp4" gives "clip",
            // and updates every video whose filename contains that text. A name shorter than four
            // characters makes substring throw StringIndexOutOfBoundsException.
            if (videos[i].getFilename().contains(urlBeingDownloaded.substring(0, urlBeingDownloaded.length() - 4))) {
                Log.d("BRIDENO","Updating video " + i +  " with file size " + fileLength);
                videos[i].setFileSize(fileLength);
            }
        }
        printFileSizes();
        // Write the videos to SharedPreferences
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridAllTab" + tabNumber + ":" + subTabNumber);
    }

    @Override
    public int isVideoDownloaded(int videoNumber) {
        // Returns the status code from LVAVideo.isDownloaded; handleButtonTouch plays status 2
        // from the local file and streams the others. The status is computed twice here, once for
        // the log line.
        Log.d("BRIDENO", "LVAGridViewTab isVideoDownloaded(" + videoNumber +") for " + videos[videoNumber].getDisplayName());
        Log.d("BRIDENO", "isDownloaded - " + videos[videoNumber].isDownloaded(LVATabUtilities.mainActivity));
        return videos[videoNumber].isDownloaded(LVATabUtilities.mainActivity);
    }

    protected void onItemClick(ListView l, View v, int position, long id) {
        // Positions are offset by one, subtract one to get the correct video
        LVATabUtilities.playVideo(videos[position - 1].getFilename(),"0");
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Lines the controller up with the preview video each time it is prepared: in landscape
        // the right padding is the container's extra width, in portrait the extra width is split
        // evenly, so a 1080 px screen and a 900 px video give 90 px on each side.
        int[] deviceSize = LVATabUtilities.getScreenSize();
        int width = deviceSize[0];
        // thumbnailRelativeLayout is looked up in this fragment's view and previewPaneVV in the
        // activity's view; findViewById returns null if either is absent there.
        View thumbnailRelativeLayout = getView().findViewById(R.id.thumbnailRelativeLayout);
        VideoView previewPaneVV = (VideoView) LVATabUtilities.mainActivity.findViewById(R.id.previewPaneVV);
        controller.setId(LVAConstants.MEDIA_CONTROLLER);
        controller.setAnchorView(previewPaneVV);
        controller.setMediaPlayer(previewPaneVV);
        controller.setVideoView(previewPaneVV);
        // Pad the media controller horizontally so it lines up with the preview video
        if (LVATabUtilities.mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int xPadding = thumbnailRelativeLayout.getWidth() - previewPaneVV.getWidth();
            controller.setPadding(0, 0, xPadding, 0);
        } else {
            controller.setPadding((width - previewPaneVV.getWidth()) / 2, 0, (width - previewPaneVV.getWidth()) / 2, 0);
        }
        Log.d("BRIDENO", "previewPaneVV.getWidth() - " + previewPaneVV.getWidth());
        Log.d("BRIDENO", "screenWidth - " + width);
        Log.d("BRIDENO", "thumbnailRelativeLayout.getWidth() - " + thumbnailRelativeLayout.getWidth());
        previewPaneVV.setMediaController(controller);

        // Starts hidden; onTouch shows it and onStop hides it again.
        controller.setVisibility(View.GONE);
    }

    /**
     * These setters must be called before the fragment's view is created, because onCreateView
     * uses the three numbers to load tab properties and videos.
     */
    public void setTabPosition(int newTabPosition) {
        this.tabNumber = newTabPosition;
    }

    public void setSubTabNumber(int newSubTabNumber) {
        this.subTabNumber = newSubTabNumber;
    }

    public void setSubSubTabNumber(int newSubSubTabNumber) {
        this.subSubTabNumber = newSubSubTabNumber;
    }

    @Override
    public LVAVideo getVideo(int videoNumber) {
        // No bounds check: an index outside 0 to videoCount() - 1 throws
        // ArrayIndexOutOfBoundsException.
        return videos[videoNumber];
    }

    @Override
    public int videoCount() {
        return videos.length;
    }

    @Override
    public void printFileSizes() {
        for (int i = 0; i < videos.length; i++) {
            Log.d("BRIDENO", videos[i].getDisplayName() + " filesize - " + videos[i].getFileSize());
        }
    }

    // Accepts every purchase; the developer payload is read but not checked.
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        controller.setVisibility(View.VISIBLE);
        // Returning false leaves the event unconsumed, so the touched view still handles it after
        // the controller is shown.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the shared controller when this fragment stops; because the field is static, this
        // hides it even when another tab created it.
        controller.setVisibility(View.GONE);
    }

    public void playFreePreviewVideo(int videoNumber) {
        Log.d("BRIDENO", "playFreePreviewVideo - " + videos[videoNumber].getPreviewVideo());
        // Plays the video's preview through the same playVideo path used for full videos, with "0"
        // as the second argument.
        LVATabUtilities.playVideo(videos[videoNumber].getPreviewVideo(),"0");
    }

    /**
     * Downloads one video file to the app's external files directory on a background thread and
     * reports percentage progress on that video's row. doInBackground returns null on success or
     * an error message, which onPostExecute uses to pick a toast or a log line. As an inner class
     * it reads and writes the outer fragment's videos array and heightToSetProgressLayoutTo.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private int progress;
        private int index;
        /**
         * Taken from the outer gridView when the task is built; onActivityCreated may later
         * replace it with a newer fragment's grid.
         */
        public GridView downloadTaskGridView = gridView;
        private int downloadTaskTabNumber;
        private int downloadTaskSubTabNumber;
        private int downloadTaskSubSubTabNumber;
        private String urlBeingDownloaded;

        public DownloadTask(Context context) {
            this.context = context;
            // Snapshot of the shared index, so later taps that change
            // LVATabUtilities.indexOfVideoToPlay do not change which video this task saves or
            // marks.
            index = LVATabUtilities.indexOfVideoToPlay;
            this.downloadTaskTabNumber = tabNumber;
            this.downloadTaskSubTabNumber = subTabNumber;
            this.downloadTaskSubSubTabNumber = subSubTabNumber;
            this.progress = 0;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // This is to stop the phone from going to sleep
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; the finally block
            // releases it on every path, including the early HTTP error return and exceptions.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wl.acquire();

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                Log.d("BRIDENO", "LVAGridAllTab doInBackground(" + sUrl[0] + ")");
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 response returns a message such as "Server returned HTTP 404 Not
                    // Found" and nothing is written; the finally block still closes, disconnects
                    // and releases the wake lock.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // Store the file size as reported by the server
                videos[index].setFileSize(fileLength);
                // Write the video object to SharedPreferences so this information persists
                LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridAllTab" + tabNumber + ":" + subTabNumber);

                // download the file
                input = connection.getInputStream();
                // Saves under the S3 filename with all whitespace removed, so "My Clip.mp4"
                // becomes "MyClip.mp4"; the OPEN branch and the PLAY branch build the same
                // stripped name, so the rules must stay in step. An existing file at that path is
                // overwritten.
                output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+",""));

                // Copies in 4096-byte chunks. Progress is total * 100 / fileLength in long
                // arithmetic, so large files do not overflow: 2,048 of 8,192 bytes gives 25. When
                // the server reports no length, no progress is published and -1 has already been
                // stored as the file size.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, such as a malformed URL or a write error, becomes the task's result
                // string; a partly written file is left at the output path.
                return e.toString();
            } finally {
                // Errors while closing are ignored, and the connection is disconnected and the
                // wake lock released regardless.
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

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            // Runs on the UI thread, so it may touch views. this.progress keeps the highest value
            // seen, while the bar is set from each incoming value.
            super.onProgressUpdate(progress);
            // if we get a higher value, set it as the new progress value
            if (progress[0] > this.progress) {
                this.progress = progress[0];
                Log.d("BRIDENO", "Progress - " + progress[0]);
            }

            try {
                // Only rows on screen exist as children; child i shows adapter position
                // firstVisible + i, so with first visible position 3 the video at index 5 is child
                // 2. If that row is scrolled off, nothing is updated.
                int visibleChildCount = (downloadTaskGridView.getChildCount());
                int firstVisibleItem = downloadTaskGridView.getFirstVisiblePosition();
                for (int i = 0; i < visibleChildCount; i++) {
                    if ((firstVisibleItem + i) == index) {
                        // Show the ProgressBar
                        ViewGroup rl = (ViewGroup) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                        rl.setVisibility(View.VISIBLE);
                        // Set the background for the progress view
                        rl.setBackgroundColor(Color.parseColor("#1e1e1e"));
                        rl.setAlpha((float) 0.85);
                        // Remember the height of the row being downloaded
                        if (heightToSetProgressLayoutTo == -1) {
                            heightToSetProgressLayoutTo = downloadTaskGridView.getChildAt(i).getHeight();
                        }
                        ProgressBar pb = (ProgressBar) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressBar);
                        pb.setProgress(progress[0]);
                    }
                }
            } catch (Exception e) {
                // Any failure finding or updating the row views is logged and skipped; the next
                // progress update tries again.
                Log.d("BRIDENO", "ERROR ON PROGRESS UPDATE");
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // null means doInBackground finished the copy; any other value is the error text.
            if (result != null)
                Log.d("BRIDENO", "Download error: " + result);
            else
                Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();

            // Hide the progress bar
            heightToSetProgressLayoutTo = -1;
            // Hides the overlay only if the row is on screen; invalidateViews then rebinds all
            // rows so the adapter can show the new download state.
            int visibleChildCount = (downloadTaskGridView.getChildCount());
            int firstVisibleItem = downloadTaskGridView.getFirstVisiblePosition();
            for (int i = 0; i < visibleChildCount; i++) {
                if ((firstVisibleItem + i) == index) {
                    // Hide the ProgressBar
                    ViewGroup rl = (ViewGroup) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                    rl.setVisibility(View.GONE);
                }
            }
            // Redraw the grid
            downloadTaskGridView.invalidateViews();
        }
    }

    /**
     * Handles every row button of this tab. The tag carries "subTab|video|productId|subSubTab", so
     * "2|5|id|-1" is video 5 on sub-tab 2 with no sub-sub-tab. A button from a deeper level than
     * this fragment is forwarded to subTab; otherwise the button's text picks the action for that
     * video.
     */
    public void handleButtonTouch(View v) {
        Log.d("BRIDENO", "LVAGridAllTab handleButtonTouch");
        try {
            Button button = (Button) v;
            // This is to get the values from the hidden fields in the button
            String[] tags = ((String) v.getTag()).split("\\|");
            int buttonSubTabNumber = Integer.parseInt(tags[0]);
            int videoNumber = Integer.parseInt(tags[1]);
            String productId = tags[2];
            int buttonSubSubTabNumber = Integer.parseInt(tags[3]);
            Boolean buttonIsOnSubTab = false, buttonIsOnSubSubTab = false;
            if (buttonSubTabNumber != -1) {
                buttonIsOnSubTab = true;
                if (buttonSubSubTabNumber != -1) {
                    buttonIsOnSubSubTab = true;
                }
            }
            Log.d("BRIDENO", "buttonSubTabNumber - " + buttonSubTabNumber);
            Log.d("BRIDENO", "buttonSubSubTabNumber - " + buttonSubSubTabNumber);
            // Forwards when the button is on a sub-tab and this is a top-level tab, or on a
            // sub-sub-tab and this fragment is not a sub-sub-tab.
            if (
                (buttonIsOnSubTab && subTabNumber == -1)
                    ||
                (buttonIsOnSubSubTab &&  (subSubTabNumber == -1))
            ) {
                // Call the click handler for the subTab
                try {
                    ((LVAGridAllTab) subTab).handleButtonTouch(v);
                } catch (Exception e) {
                    Log.d("BRIDENO", "LVAGridAllTab buttonTouchHandler LVAGridAllTab ERROR");
                    e.printStackTrace();
                }
                // Both casts are tried in turn; the one that does not match subTab's type throws
                // ClassCastException, which its own catch logs, so the other handler still runs.
                try {
                    ((LVAGridChaptersTab) subTab).handleButtonTouch(v);
                } catch (Exception e) {
                    Log.d("BRIDENO", "LVAGridAllTab buttonTouchHandler LVAGridChaptersTab ERROR");
                    e.printStackTrace();
                }
            } else {
                // This is the code that needs to run if the videos are displayed on this tab
                // Build a string that uniquely identifies the video
                String matchingString = videos[videoNumber].getFilename() + videos[videoNumber].getDisplayName() + videos[videoNumber].getSubtitle();
                // Stored globally so dialog callbacks, DownloadTask's constructor and pushed
                // fragments read the same video; matchingString is only logged.
                LVATabUtilities.indexOfVideoToPlay = videoNumber;

                Log.d("BRIDENO", "Matching Unique String - " + matchingString);
                Log.d("BRIDENO", "Button Text - " + button.getText());
                // Actions are chosen by the button's visible text: exact matches for each word
                // except BUY, which matches any text containing it.
                if (button.getText().equals("PREVIEW")) {
                    // If there is a description then pop-up a dialog with a play button
                    if (videos[LVATabUtilities.indexOfVideoToPlay].getUnformattedDescription().length() > 5) {
                        Log.d("BRIDENO", "Show description!");
                        Log.d("BRIDENO", "LVATabUtilities.indexOfVideoToPlay - " + LVATabUtilities.indexOfVideoToPlay);
                        Log.d("BRIDENO", "Description - " + videos[LVATabUtilities.indexOfVideoToPlay].getDescription());
                        // Need to load the message into a WebView then set the WebView text colour to white
                        WebView webView = new WebView(LVATabUtilities.context);
                        LVADetailsViewWebClient webViewClient = new LVADetailsViewWebClient();
                        webViewClient.setActivity(LVATabUtilities.mainActivity);
                        webView.setWebViewClient(webViewClient);
                        // Set the default text encoding to allow for unicode support
                        webView.getSettings().setDefaultTextEncodingName("utf-8");
                        // Plain text replacement acts on every occurrence in the HTML, so each
                        // "black" anywhere in it becomes "white", and the htmlTitleTextSize
                        // placeholder becomes 24.
                        webView.loadData(videos[LVATabUtilities.indexOfVideoToPlay].getDescription().replace("black", "white").replace("htmlTitleTextSize", "24"), "text/html; charset=utf-8", "UTF-8");
                        webView.setBackgroundColor(Color.TRANSPARENT);  // this is to set the background transparent, otherwise it will be white
                        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                        // Loading optimisations for the WebView
                        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                        AlertDialog.Builder descriptionDialogBuilder = new AlertDialog.Builder(LVATabUtilities.mainActivity,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        descriptionDialogBuilder
                                .setView(webView)
                                .setNegativeButton("Play preview", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reads the global index when tapped, so it plays
                                        // whichever video was selected last.
                                        playFreePreviewVideo(LVATabUtilities.indexOfVideoToPlay);
                                    }
                                })
                                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    } else {
                        Log.d("BRIDENO", "Not showing description");
                        // Play the preview video
                        playFreePreviewVideo(LVATabUtilities.indexOfVideoToPlay);
                    }
                } else if (button.getText().equals("DETAILS")) {
                    // Push the appropriate fragment onto the stack
                    subTab = new LVAFullScreenPreview2();
                    ((LVAFullScreenPreview2) subTab).videoToDisplay = videos[LVATabUtilities.indexOfVideoToPlay];
                    // Set the colours for the new fragment
                    ((LVAFullScreenPreview2) subTab).titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", viewProperties, "1E1E1E"));
                    ((LVAFullScreenPreview2) subTab).titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", viewProperties, "FFFFFF"));
                    ((LVAFullScreenPreview2) subTab).runningTimeBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", viewProperties, "FFFFFF"));
                    ((LVAFullScreenPreview2) subTab).runningTimeFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", viewProperties, "1E1E1E"));
                    ((LVAFullScreenPreview2) subTab).descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", viewProperties, "1E1E1E"));
                    ((LVAFullScreenPreview2) subTab).descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", viewProperties, "FFFFFF"));
                    // Pushes the details screen for the selected video with its title,
                    // running-time and description colours already set from the tab's colour
                    // properties and the given hex fallbacks.
                    LVATabUtilities.addFragmentToCurrentFragment(subTab,"DetailsScreen", false);
                } else if (((String) button.getText()).contains("BUY")) {
                    // Purchase the video
                    Log.d("BRIDENO", "BUY - " + videos[LVATabUtilities.indexOfVideoToPlay].getProductId());
                    int buttonHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX",viewProperties,""));
                    int buttonTextHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX",viewProperties,""));
                    int cellHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX",viewProperties,""));
                    int cellTextHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX",viewProperties,""));
                    // The four colours parsed above are passed along with the product id and the
                    // video to purchaseVideo.
                    LVATabUtilities.purchaseVideo(videos[LVATabUtilities.indexOfVideoToPlay].getProductId(), videos[LVATabUtilities.indexOfVideoToPlay], buttonHEX, buttonTextHEX, cellHEX, cellTextHEX);
                } else if (button.getText().equals("DOWNLOAD")) {
                    downloadVideo();
                } else if (button.getText().equals("PLAY")) {
                    // If the video is downloaded, play it from file. If not, play it by streaming it.
                    int downloadStatus = videos[LVATabUtilities.indexOfVideoToPlay].isDownloaded(LVATabUtilities.mainActivity);
                    Log.d("BRIDENO","videoStatus - " + downloadStatus);
                    // Only status 2 plays the local copy, named as DownloadTask saved it with
                    // whitespace removed; status 4 and every other status stream by filename.
                    if (downloadStatus == 4) {
                        LVATabUtilities.playVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(),"0");
                    } else if (downloadStatus == 2) {
                        LVATabUtilities.playVideoFromFile(videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+",""));
                    } else {
                        // Play the video from stream
                        LVATabUtilities.playVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(),"0");
                    }
                } else if (button.getText().equals("DELETE")) {
                    // "Yes, delete this file" is the negative button and "Cancel" the positive
                    // one. The delete callback reads the global index when tapped and redraws the
                    // grid so the row shows the deleted state.
                    new AlertDialog.Builder(LVATabUtilities.mainActivity,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Delete " + videos[LVATabUtilities.indexOfVideoToPlay].getDisplayName() + "?")
                            .setMessage("This file will be deleted from your device.")
                            .setNegativeButton("Yes, delete this file", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.mainActivity);
                                    gridView.invalidateViews();
                                }
                            })
                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (button.getText().equals("OPEN")) {
                    // OPEN does one of three things: a PDF opens through a chooser, a "Video With
                    // Chapter List" entry pushes a chapters tab, and a "List View" entry pushes
                    // another grid of this class one level deeper.
                    if (videos[LVATabUtilities.indexOfVideoToPlay].getVideoType().equals("openPDF")) {
                        // Same path DownloadTask writes to. If no app can view PDFs,
                        // ActivityNotFoundException is swallowed and nothing happens.
                        String filePath = LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+","");
                        File file = new File(filePath);

                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setDataAndType(Uri.fromFile(file), "application/pdf");
                        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        Intent intent = Intent.createChooser(target, "Open File");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    } else if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().equals("Video With Chapter List")) {
                        Log.e("BRIDENO", "Open Video With Chapter List!");
                        subTab = new LVAGridChaptersTab();
                        // On a top-level tab the selected video index becomes the new fragment's
                        // sub-tab number; on a sub-tab it becomes the sub-sub-tab number under the
                        // current sub-tab. The global subTabBeingDisplayed and
                        // subSubTabBeingDisplayed are set to match, so tab 1, sub-tab 2, video 3
                        // gives 1, 2, 3.
                        if (subTabNumber == -1) {
                            // subTab == tab
                            LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
                            LVATabUtilities.subSubTabBeingDisplayed = -1;
                            ((LVAGridChaptersTab) subTab).setTabPosition(tabNumber);
                            ((LVAGridChaptersTab) subTab).setSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
                            ((LVAGridChaptersTab) subTab).setSubSubTabNumber(-1);
                        } else {
                            // subSubTab == tab
                            ((LVAGridChaptersTab) subTab).setTabPosition(tabNumber);
                            ((LVAGridChaptersTab) subTab).setSubTabNumber(subTabNumber);
                            ((LVAGridChaptersTab) subTab).setSubSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
                            LVATabUtilities.subTabBeingDisplayed = subTabNumber;
                            LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
                        }
                        ((LVAGridChaptersTab) subTab).setMainVideoDetails(videos[LVATabUtilities.indexOfVideoToPlay]);
                        // The chapters tab also gets the selected video as its main video before
                        // it is added.
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "",true);
                    } else if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().equals("List View")) {
                        Log.d("BRIDENO", "Open Grid All Tab!");
                        subTab = new LVAGridAllTab();
                        // Same numbering as the chapters branch; the numbers are set before adding
                        // because the new fragment reads them in onCreateView.
                        if (subTabNumber == -1) {
                            // subTab == tab
                            ((LVAGridAllTab) subTab).setTabPosition(tabNumber);
                            ((LVAGridAllTab) subTab).setSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
                            ((LVAGridAllTab) subTab).setSubSubTabNumber(-1);
                            LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
                            LVATabUtilities.subSubTabBeingDisplayed = -1;
                            LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                        } else {
                            // subSubTab == tab
                            ((LVAGridAllTab) subTab).setTabPosition(tabNumber);
                            ((LVAGridAllTab) subTab).setSubTabNumber(subTabNumber);
                            ((LVAGridAllTab) subTab).setSubSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
                            LVATabUtilities.subTabBeingDisplayed = subTabNumber;
                            LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
                            LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                        }
                    } else {
                        Log.d("BRIDENO", "Not Opening Anything!");
                    }
                }
            }
        } catch (ClassCastException e) {
            // Fall back to the chapters tab click handler
            try {
                // Reached when a cast such as the Button, tag or text cast fails; the touch is
                // then offered to subTab as a chapters tab, and any failure there is logged.
                Log.d("BRIDENO", "1");
                ((LVAGridChaptersTab) subTab).handleButtonTouch(v);
            } catch (Exception e2) {
                Log.d("BRIDENO", "2");
                e2.printStackTrace();
            }
        }
    }
}
