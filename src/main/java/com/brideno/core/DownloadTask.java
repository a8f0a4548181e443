/*
 * Downloads one video over HTTP on a background thread into the app's external files directory and
 * drives the full-screen preview's progress bar and cancel button while it runs. onPreExecute
 * shows the bar and turns the round button into a cancel button. doInBackground streams the body
 * in 4096-byte chunks and publishes percentages, and onProgressUpdate redraws only while this
 * task's URL matches the displayed video. onPostExecute reports the outcome and rebuilds the
 * current tab. The target video is taken from static state in LVAFullScreenPreview3 when the task
 * is built, and cancelVideoDownload finds running tasks by URL in that class's shared list.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.ChristophDelpBasicTechniques.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The result string is null on success or cancellation, otherwise a description of the error; the
 * progress values are whole percentages.
 */
class DownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * Stays null until doInBackground starts, which is why cancelVideoDownload checks for null
     * before comparing.
     */
    public String urlBeingDownloaded;
    /**
     * Highest percentage seen so far, so only increases get logged.
     */
    private int progress=0;
    // The video being shown when the download was asked for, read here on the UI thread
    private final LVAVideo videoToDisplay = LVAFullScreenPreview3.videoToDisplay;
    /**
     * When the displayed video is the "Video With Chapter List" entry, element 0 of this array is
     * downloaded and sized instead.
     */
    private final LVAVideo[] chapterVideosArray = LVAFullScreenPreview3.chapterVideosArray;

    /**
     * The context argument is ignored; all system and file access goes through
     * LVATabUtilities.context.
     */
    public DownloadTask(Context context) {

    }

    @Override
    protected String doInBackground(String... sUrl) {
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) LVATabUtilities.context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; the outer finally
        // releases it on every return path, including errors and cancellation.
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        try {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                Log.d("BRIDENO", "LVAGridViewTab doInBackground("+sUrl[0]+")");
                URL url = new URL(sUrl[0]);
                urlBeingDownloaded=sUrl[0];
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Returning here happens before any output stream is opened, so an HTTP error
                    // never creates a file.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                input = connection.getInputStream();

                if(videoToDisplay.getFilename().equals("Video With Chapter List")) {
                    chapterVideosArray[0].setFileSize(fileLength);
                    // All whitespace is stripped from the stored name, so "My Video.mp4" is saved
                    // as "MyVideo.mp4".
                    output = new FileOutputStream(LVATabUtilities.context.getExternalFilesDir(null)+"/"+chapterVideosArray[0].getS3Filename().replaceAll("\\s+",""));
                    Log.e("BRIDENO", "Saving to filename - "+chapterVideosArray[0].getS3Filename().replaceAll("\\s+",""));
                } else{
                    videoToDisplay.setFileSize(fileLength);
                    output = new FileOutputStream(LVATabUtilities.context.getExternalFilesDir(null)+"/"+videoToDisplay.getS3Filename().replaceAll("\\s+",""));
                    Log.e("BRIDENO", "Saving to filename - "+videoToDisplay.getS3Filename().replaceAll("\\s+",""));
                }
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked once per chunk; after cancel() AsyncTask skips
                    // onPostExecute, so the partial file stays until cancelVideoDownload deletes
                    // it.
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
                // The exception text becomes the result, and onPostExecute searches it for "No
                // space".
                return e.toString();
            } finally {
                // An IOException from either close is swallowed so that disconnect below still
                // runs.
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
            return null;
        } finally {
            mWakeLock.release();
        }
    }



    public void hideVideoTitleAndRunningTime(){
        TextView fullScreenPreviewRunningTime = (TextView)LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewRunningTime);
        // Transparent text hides the title and running time but keeps their layout space, so
        // nothing shifts around the progress bar.
        fullScreenPreviewRunningTime.setTextColor(Color.TRANSPARENT);
        TextView fullScreenPreviewVideoTitle = (TextView)LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewVideoTitle);
        fullScreenPreviewVideoTitle.setTextColor(Color.TRANSPARENT);
    }

    /**
     * Cancels every task whose URL equals the displayed video's URL, with interruption allowed. It
     * then deletes the file for the displayed video, or for chapter 0, and reattaches the tab's
     * fragment to redraw it.
     */
    public static void cancelVideoDownload(){
        Log.e("BRIDENO", "CANCEL VIDEO DOWNLOADED");
        for(int i=0;i<LVAFullScreenPreview3.downloadTasks.size();i++){
            if(LVAFullScreenPreview3.downloadTasks.get(i).urlBeingDownloaded!=null
                    && LVAFullScreenPreview3.downloadTasks.get(i).urlBeingDownloaded.equals(LVAFullScreenPreview3.getUrlOfVideoBeingDisplayed())){
               LVAFullScreenPreview3.downloadTasks.get(i).cancel(true);
            }
        }

        if(LVAFullScreenPreview3.videoToDisplay.getFilename().equals("Video With Chapter List")){
            LVAFullScreenPreview3.chapterVideosArray[0].deleteVideo(LVATabUtilities.context);
        } else{
            LVAFullScreenPreview3.videoToDisplay.deleteVideo(LVATabUtilities.context);
        }
        LVATabUtilities.detachAndAttachFragment(LVATabUtilities.tabBeingDisplayed);
    }

    public void changeRoundButtonToCancelButton(){
        ViewGroup vg=(ViewGroup)LVATabUtilities.mainActivity.findViewById(R.id.titleRunningTimeAndButtonsRL);
        ImageButton playButton=(ImageButton)vg.findViewWithTag("RoundButton");
        playButton.setImageResource(R.drawable.delete_filled);
        ViewGroup.LayoutParams lp = playButton.getLayoutParams();
        // The icon is inset by a quarter of the button's layout width, so a width of 120 gives 30
        // on each side.
        int padding=lp.width/4;
        playButton.setPadding(padding, padding, padding, padding);
        // Each call replaces the button's listener, so repeated calls from onProgressUpdate leave
        // a single cancel action.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelVideoDownload();
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.e("BRIDENO", "LVAFullScreenPreview3 DownloadTask PreExecute");
        ProgressBar progressBar = (ProgressBar)LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        hideVideoTitleAndRunningTime();
        changeRoundButtonToCancelButton();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Percentages are compared with the stored highest so each new value is logged once.
        if(progress[0]>this.progress){
            Log.e("BRIDENO", "Progress - "+progress[0]);
            this.progress=progress[0];
        }
        String currentURL=LVAFullScreenPreview3.getUrlOfVideoBeingDisplayed();
        // Several tasks can run at once; only the one for the video now on screen may touch the
        // shared progress bar.
        if(urlBeingDownloaded.equals(currentURL)) {
            try {
                // Stops a cancelled task from showing the bar and cancel button again after
                // cancelVideoDownload has reset the tab.
                if(!isCancelled()) {
                    ProgressBar progressBar = (ProgressBar) LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewProgressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress[0]);
                    hideVideoTitleAndRunningTime();
                    changeRoundButtonToCancelButton();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Only a "No space" error gets a dialog; any other error is only logged.
            if (result != null) {
                Log.d("BRIDENO", "LVAGridViewTab4 Download error: " + result);
                if (result.contains("No space")) {
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Download error")
                            .setMessage("No space left on device.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            } else {
                Toast.makeText(LVATabUtilities.context, "Download complete!", Toast.LENGTH_LONG).show();
            }
            //detach and attach fragment
            LVATabUtilities.detachAndAttachFragment(LVATabUtilities.tabBeingDisplayed);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
