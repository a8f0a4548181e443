/*
 * Shows one video's preview page as a Fragment and switches it between an unpurchased layout and a
 * purchased layout. onCreateView loads the tab's video list and layout properties, builds the
 * unpurchased page and asks the billing helper for the inventory. If the inventory holds the
 * selected video's product, the callback rewires the same views so they play, download or delete
 * the video. Downloads run as DownloadTask instances kept in a static list shared by all
 * instances; each task streams a signed URL into the external files directory, drives the progress
 * bar and, on success, turns the bottom button into Delete. Static fields (index, videoToPlay,
 * videosTabInterface, progress and refresh flags) link instances and tasks, and onResume re-points
 * every task at the current view and forces one detach/attach cycle.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab that shows the preview of a video and lets the user purchase,
 * stream, download or delete it.
 */
public class LVAPreviewTab extends Fragment implements MediaPlayer.OnPreparedListener, View.OnTouchListener, LVAButtonTouchHandlerInterface {

	
	/**
	 * Loaded in onCreateView from the file named after tabNumber and indexed by indexOfVideoToShow
	 * (or by the task's saved index); it is null until the view has been created.
	 */
	private LVAVideo[] videos;
	
	/**
	 * Not assigned in this class, so it must be set before onResume, which reads its display name,
	 * and before the play, download-state or delete paths call isDownloaded or deleteVideo on it.
	 */
	public static LVAVideo videoToPlay;
	
	/**
	 * Not assigned in this class; download tasks call it with the signed URL and the
	 * server-reported length, so it must be set before any download starts.
	 */
	public static LVAVideosTabInterface videosTabInterface;
	
	private final String videoBackground = "";
	
	/**
	 * Must be set through setTabPosition before onCreateView; for example, tab 3 reads "tab3data"
	 * and "properties_tab3_submenu0".
	 */
	int tabNumber;
	
	/**
	 * Set false by onPause unless a refresh cycle is under way, and set true by onResume when it
	 * starts the one detach/attach refresh.
	 */
	private static Boolean TAB_REFRESHED;
	
	/**
	 * True from the refresh commit in onResume until the re-attached fragment's onResume clears
	 * it, so that resume does not refresh again and the pause inside the cycle leaves
	 * TAB_REFRESHED unchanged.
	 */
	private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	
	/**
	 * Static, so every instance and every running DownloadTask sees the same selection; tasks
	 * compare their own index to it to decide whether to draw progress.
	 */
	static int indexOfVideoToShow = 0;
	
	/**
	 * Every started task is appended and none is removed here, so the list also holds finished and
	 * cancelled tasks; cancelDownload and onResume walk all of them.
	 */
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	
	/**
	 * Created in each onCreateView; onTouch toggles its visibility and onStop hides it, so onStop
	 * assumes the view was created.
	 */
	MediaController controller;
	
	/**
	 * Set only by the inventory callback; purchases completed through purchaseFinishedListener
	 * switch the view without updating it.
	 */
	Boolean purchased = false;
	
	
	/**
	 * True after downloadVideo and onResume, false after onStop and cancelDownload;
	 * onProgressUpdate redraws the bar only while it is true.
	 */
	static Boolean showDownloadProgress = false;
	
	
	//////////////////////////////// VIEW PROPERTIES ///////////////////////////////////
	
	//Relative sizes for the content viewing pane.
	double paneLeftMargin;
	/**
	 * These eight values are parsed from the properties map in onCreateView, with a small-device
	 * and a large-device key set; each key must exist and hold a number, or Double.parseDouble
	 * throws.
	 */
	double paneTopMargin;
	double paneWidth;
	double paneHeight;
	
	//Relative sizes for the buttons
	double buttonsLeftMargin;
	double buttonsTopMargin;
	double buttonsWidth;
	double buttonsHeight;
	
	/**
	 * Replaced on every onCreateView; later reads of the button color keys depend on the map
	 * loaded for this tab.
	 */
	public static Map<String, String> viewProperties = new HashMap<String, String>();
	
	/**
	 * Subclass instance of AsyncTask to handle downloading files.
	 * This class downloads the file at the given URL, reports progress
	 * to the UI interface and saves the downloaded file.
	 */	
	public class DownloadTask extends AsyncTask<String, Integer, String> 
	{
			
			/**
			 * Highest percentage seen so far; only a larger value is logged.
			 */
			private int progress = 0;
			/**
			 * Captured from the fragment when the task is built; onResume overwrites it for every
			 * task so that progress and result updates reach the view of a re-created fragment.
			 */
			private View tab = getView();
						
			/**
			 * Fixed at construction, so the file size, file name and progress matching keep
			 * pointing at the right video even after the user selects another one.
			 */
			private int index = indexOfVideoToShow; // the video shown when the download was asked for
         
			/**
			 * The context argument is ignored; every context the task needs comes from the tab
			 * view.
			 */
			public DownloadTask(Context context) 
			{
					
			}
            /**
             * Returns null when the file was fully written or the task was cancelled, and a
             * message string for any failure; onPostExecute uses only that null/non-null split.
             */
            @Override
            protected String doInBackground(String... sUrl) {
                    InputStream input = null;
                    OutputStream output = null;
                    HttpURLConnection connection = null;               
                    
                    // A partial wake lock keeps the CPU running while the screen is off; the inner
                    // finally releases it on every exit, including the early returns.
                    PowerManager pm =
                            (PowerManager) tab.getContext().getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl =
                            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                    wl.acquire();
                    
                    try {
                            // Only the first argument is used, as the signed URL passed by
                            // downloadVideo.
                            URL url = new URL(sUrl[0]);
                            
                            connection = (HttpURLConnection) url.openConnection();
                            connection.connect();
                        
                            // expect HTTP 200 OK, so we don't mistakenly save error report
                            // instead of the file
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                    // For example, a missing object yields "Server returned HTTP
                                    // 404 Not Found", which onPostExecute shows in a toast and
                                    // treats as nothing downloaded.
                                    return "Server returned HTTP " + connection.getResponseCode()
                                        + " " + connection.getResponseMessage();
                            }
                    
                            // this will be useful to display download percentage
                            // might be -1: server did not report the length
                            int fileLength = connection.getContentLength();

                            
                            // The length is stored even when it is -1, and the tab interface is
                            // told about it keyed by the URL string.
                            videos[index].setFileSize(fileLength);
                            videosTabInterface.updateFileSize(sUrl[0], fileLength);                    
                    
                            // download the file
                            input = connection.getInputStream();
                            
                            // The target name is the video's S3 filename with every whitespace run
                            // removed, for example "Lesson One.mp4" becomes "LessonOne.mp4",
                            // placed in the app's external files directory; an existing file of
                            // that name is overwritten.
                            output = new FileOutputStream(tab.getContext().getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+",""));
                            
                            Log.d("BRIDENO", "Writing file to - " + tab.getContext().getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+",""));
                     
                            // Reads in 4096-byte chunks until read returns -1 at end of stream.
                            byte data[] = new byte[4096];
                            long total = 0;
                            int count;
                            while ((count = input.read(data)) != -1) {
                                    // stop when the download was cancelled
                                    if (isCancelled()) {
                                            // AsyncTask calls onCancelled instead of onPostExecute
                                            // for a cancelled task, so the Delete button setup
                                            // does not run after a cancel.
                                            input.close();
                                            return null;
                                    }
                                    // Percentage example: 2048 of 8192 bytes gives 2048 * 100 /
                                    // 8192 = 25; total is a long so the multiplication does not
                                    // overflow for large files.
                                    total += count;
                                    // publishing the progress....
                                    if (fileLength > 0) // only if total length is known
                                            publishProgress((int) (total * 100 / fileLength));
                                    output.write(data, 0, count);
                            }
                    } catch (Exception e) {
                            // Any exception, including a bad URL or a missing external directory,
                            // becomes its toString message as the result.
                            return e.toString();
                    } finally {
                            // Closing errors are ignored, and the outer finally still releases the
                            // wake lock even if disconnect throws.
                            try {
                                    try {
                                            if (output != null)
                                                    output.close();
                                            if (input != null)
                                                    input.close();
                                    } catch (IOException ignored) {
                                    }

                                    if (connection != null)
                                            connection.disconnect();
                            } finally {
                                    wl.release();
                            }
                    }
                    // Reached only after the whole stream has been copied.
                    return null;
            }
    
            @Override
            protected void onPreExecute() {
                    // Runs on the UI thread before the background work, so the bar is visible and
                    // the cancel button is wired before the first progress update.
                    super.onPreExecute();
                    // Make the progress bar view visible
                    ViewGroup progressLayout = (ViewGroup) tab.findViewById(R.id.tabProgressViewLayout);
                    progressLayout.setVisibility(View.VISIBLE);
  
                    Button cancelButton = (Button)tab.findViewById(R.id.tabCancelButton);
        			cancelButton.setOnClickListener(new View.OnClickListener() {          
        				@Override
        				public void onClick(View v)
        				{
        					cancelDownload();
        				}
        			});

            
            }

            /**
             * The layout is shown and the cancel listener is bound again on every update because
             * onResume may have swapped in a newly created view. Updates for a video other than
             * the one shown are only tracked, not drawn, and any exception is printed rather than
             * thrown.
             */
            @Override
            protected void onProgressUpdate(Integer... progress) {
                    super.onProgressUpdate(progress);
            try{            	
                            if(progress[0] > this.progress)
                            {
                                    
                             	Log.d("BRIDENO", "Progress - " + progress[0]);			        
                            	this.progress = progress[0];
                            }           	
                        
                            if(showDownloadProgress && index == indexOfVideoToShow)
                            {
                            	// Make the progress bar view visible
                    			ViewGroup progressLayout = (ViewGroup) tab.findViewById(R.id.tabProgressViewLayout);
                    			progressLayout.setVisibility(View.VISIBLE);
                            	
                                    
                            	ProgressBar progressBar = (ProgressBar)tab.findViewById(R.id.tabProgressBar);
                                progressBar.setProgress(progress[0]);
                            	
                            	Button cancelButton = (Button)tab.findViewById(R.id.tabCancelButton);
                    			cancelButton.setOnClickListener(new View.OnClickListener() {          
                    				@Override
                    				public void onClick(View v)
                    				{
                    					cancelDownload();
                    				}
                    			});
                            }
            	} 
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
        		}

            /**
             * The progress layout is hidden for both outcomes. Only a null result goes on to turn
             * the bottom button into a Delete button with a confirmation dialog.
             */
            @Override
            protected void onPostExecute(String result) {
            	try{
                		
                		if (result != null){
                    
                			Toast.makeText(tab.getContext(),"Download error: "+result, Toast.LENGTH_LONG).show();
                		}
                		else{
                        
                			Toast.makeText(tab.getContext(),"Download complete!", Toast.LENGTH_LONG).show();                        
                		}
            	
                		// Make the progress bar view invisible
                        ViewGroup progressLayout = (ViewGroup) tab.findViewById(R.id.tabProgressViewLayout);
                        progressLayout.setVisibility(View.GONE);
                        if (result != null) return; // Nothing was downloaded
                        
						Button bottomButton = (Button)tab.findViewById(R.id.purchaseButton);
						
						bottomButton.setText("Delete");
						bottomButton.setTextColor(Color.parseColor("#FFFFFF"));
						bottomButton.setOnClickListener(new View.OnClickListener() {          
	        				@Override
	        				public void onClick(View v)
	        				{
	        					// The negative button carries the destructive action and the
	        					// positive button only closes the dialog.
	        					new AlertDialog.Builder(getActivity())
	            				.setTitle("Are you sure?")
	            		        .setMessage("This video will be deleted from your device.")
	            		        .setNegativeButton("Yes, delete this video", new DialogInterface.OnClickListener() {
	            		            public void onClick(DialogInterface dialog, int whichButton) {
	            		                // Deletes through videoToPlay rather than videos[index],
	            		                // then turns the same button back into a Download button.
	            		                videoToPlay.deleteVideo(getActivity());
	            		                
	            		                Button bottomButton = (Button)getView().findViewById(R.id.purchaseButton);
	            												
	            						bottomButton.setText("Download");															
	            						bottomButton.setOnClickListener(new View.OnClickListener() {          
	            	        				@Override
	            	        				public void onClick(View v)
	            	        				{
	            	        					downloadVideo();
	            	        				}
	            	        			});
	            		            }
	            		        })
	            		        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
	            		            public void onClick(DialogInterface dialog, int which) {}
	            		        }).show();
	        				}
	        			});
						
                		
            	} 
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
                            
            }
    
            /**
             * Cancels every task in the shared list with interruption, not only this one, and
             * stops progress drawing until the next download or resume sets the flag again.
             */
            public void cancelDownload()
            {
            	for(int i = 0; i < downloadTasks.size(); i++)
            	{
            		downloadTasks.get(i).cancel(true);
            	}
            	showDownloadProgress = false;
            	// Make the progress bar view INvisible
                ViewGroup progressLayout = (ViewGroup) tab.findViewById(R.id.tabProgressViewLayout);
                progressLayout.setVisibility(View.GONE);
                
            }
    }
	
    /**
     * This is the default constructor for creating
     * a new instance of this class
     */
	public LVAPreviewTab() 
	{
		
	}
	
	/**
	 * Loads the tab's data before building anything, because the margin parsing and the layout
	 * both read the loaded videos and properties. The inventory query starts before the
	 * unpurchased view is returned, and its callback's setUpViewWhenPurchased works on getView(),
	 * so it relies on this view being in place.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container,Bundle savedInstanceState) {
           
  		Log.d("BRIDENO", "LVAPreviewTab onCreateView");
  		
        videos = LVATabUtilities.readVideoVariables("tab" + tabNumber+"data");
        
        controller = new MediaController(getActivity());
		   
        viewProperties = LVATabUtilities.readPropertiesFile("properties_tab" + tabNumber+"_submenu0");
		    
		//Get the correct layout parameters based on the device type (Phone or Pad)
		if (LVATabUtilities.getDeviceSizeCategory().equals("small"))
		{
			//Relative sizes for the content viewing pane.
			paneLeftMargin = Double.parseDouble(viewProperties.get("ContentXiPhone"));
			paneTopMargin = Double.parseDouble(viewProperties.get("ContentYiPhone"));
			paneWidth = Double.parseDouble(viewProperties.get("ContentWidthiPhone"));
			paneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhone"));
			
			//Relative sizes for the buttons
			buttonsLeftMargin = Double.parseDouble(viewProperties.get("ButtonsXiPhone"));
			buttonsTopMargin = Double.parseDouble(viewProperties.get("ButtonsYiPhone"));
			buttonsWidth = Double.parseDouble(viewProperties.get("ButtonsWidthiPhone"));
			buttonsHeight = Double.parseDouble(viewProperties.get("ButtonsHeightiPhone"));

		}
		else
		{
			//Relative sizes for the content viewing pane.
			paneLeftMargin = Double.parseDouble(viewProperties.get("ContentXiPad"));
			paneTopMargin = Double.parseDouble(viewProperties.get("ContentYiPad"));
			paneWidth = Double.parseDouble(viewProperties.get("ContentWidthiPad"));
			paneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPad"));
			
			//Relative sizes for the buttons
			buttonsLeftMargin = Double.parseDouble(viewProperties.get("ButtonsXiPad"));
			buttonsTopMargin = Double.parseDouble(viewProperties.get("ButtonsYiPad"));
			buttonsWidth = Double.parseDouble(viewProperties.get("ButtonsWidthiPad"));
			buttonsHeight = Double.parseDouble(viewProperties.get("ButtonsHeightiPad"));
		
		}
								
		
		// The returned value is not kept.
		LVATabUtilities.getAppProperty("GooglePlayPublicKey"); 
	   	
		queryInventory();
		
		return setUpViewWhenUnpurchased(inflater, container);
	}
	
	/**
	 * Restores the app title replaced in onResume; a pause that is part of the refresh cycle keeps
	 * TAB_REFRESHED, so the resume that follows does not refresh again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		getActivity().getActionBar().setTitle(getString(R.string.app_name));
		if(!TAB_IN_MIDDLE_OF_REFRESH)
		{
			TAB_REFRESHED = false;
		}
	}	
	 
	
	/**
	* Method for playing the in-app preview of a video
	*/	 	
	public void playPreviewVideo()
	{
		// Passes the preview name with "m4v" or "mp4" replaced by "webm", for example "intro.mp4"
		// becomes "intro.webm", and a start time of "0".
		Log.d("BRIDENO", "playPreviewVideo");
		Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
		
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", videos[indexOfVideoToShow].getPreviewVideo().replace("m4v","webm").replace("mp4","webm"));
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		
		
		startActivity(intent);
	}
	
	
	/**
	* Method for launching the streaming of an in-app video
	*/	 		
	public void streamVideo()
	{
		
		// Every occurrence is replaced, so "mp4tips.mp4" becomes "webmtips.webm" before
		// generateSignedUrl signs it.
		Log.d("BRIDENO", "streamVideo()");
		Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
		
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", LVATabUtilities.generateSignedUrl(videos[indexOfVideoToShow].getFilename().replace("m4v","webm").replace("mp4","webm")));
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		
		startActivity(intent);
		
		Log.d("BRIDENO", "Index - " + indexOfVideoToShow);
		Log.d("BRIDENO", "Video Filename - " + videos[indexOfVideoToShow].getFilename());
		Log.d("BRIDENO", "streamVideo intent should have started");
	}
	
	/**
	* Method for launching the playing of an in-app video from the
	* local file system
	*/	 	
	public void playVideoFromFile()
	{		
		// The path is built from the display name, not the download's S3 filename: "Basic Grip"
		// becomes "<external files dir>/BasicGrip.mp4".
		Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
		
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", getActivity().getExternalFilesDir(null)  + "/" + videos[indexOfVideoToShow].getDisplayName().replaceAll("\\s+","") + ".mp4");		
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
				
		
		startActivity(intent);
	}
	
	 
	/**
	* Method for initializing the download of an in-app video
	*/	 	 
	public void downloadVideo()
	{
		// The dialog is informational only: the new task is still created, listed and executed
		// right after it. execute uses AsyncTask's default serial executor, so the new task runs
		// after the tasks already running finish.
		Boolean downloadInProgress = false;
		
		for(int i = 0; i < downloadTasks.size(); i++)
		{			
			if(downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING)
			{
				downloadInProgress = true;
			}
		}
		//Show dialog that this download waits until the current one is finished
		if(downloadInProgress)
		{
			new AlertDialog.Builder(getActivity())
		    .setTitle("Another download is currently in progress!")
	        .setMessage("This download will start once your other downloads are complete.")
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {}
	        }).show();
		}
				
		DownloadTask downloadTask = new DownloadTask(getActivity());
		
		downloadTasks.add(downloadTask);
		
		downloadTask.execute(LVATabUtilities.generateSignedUrl(videos[indexOfVideoToShow].getFilename().replace("m4v","webm").replace("mp4","webm")));
		// Set after execute so that progress for the new download is drawn.
		showDownloadProgress = true;
	}
	
	/**
	* Method for toggling the visibility of the media controller
	*/	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Toggles the controller between shown and gone on each touch; returning false leaves the
		// event to other handlers.
		if(controller.getVisibility() == View.VISIBLE)
		{
			controller.setVisibility(View.GONE);
		}
		else
		{
			controller.setVisibility(View.VISIBLE);
		}
		return false;
	} 
	
	
	/**
	 * Intentionally empty; no player in this class registers it.
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
	}
	
	/**
	 * Sets the title from videoToPlay, re-points tasks at this view, then refreshes once: the
	 * first resume commits a detach/attach that re-runs onCreateView (and the inventory query),
	 * and the resume of the re-attached fragment takes the else branch and clears the flag.
	 */
	@Override
	public void onResume()
	{		
		Log.d("BRIDENO", "LVAPreviewTab onResume()");
		
		super.onResume();
		
		// Show download progress again while the tab is visible
		showDownloadProgress = true;		
		
		// Reset the ActionBar Title to be the video's display name
		getActivity().getActionBar().setTitle(videoToPlay.getDisplayName());
		
		// Point all download tasks at the current view
		for(int i = 0; i < downloadTasks.size(); i++)
		{			
			// The outer class can write the inner class's private field directly.
			downloadTasks.get(i).tab = this.getView();	
		}
		
		try
		{
			// refresh the tab once by detaching and reattaching it
			if(!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH)
			{
				TAB_REFRESHED = true;
				TAB_IN_MIDDLE_OF_REFRESH = true;
			
				// Exceptions from the transaction are printed, and the flags keep whatever values
				// were set before the failure.
				getFragmentManager().beginTransaction().detach(this).attach(this).commit();
			}
			
			else
			{
				TAB_IN_MIDDLE_OF_REFRESH = false;
			}
			
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	
	 // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        // Forwards the result to onQueryInventoryFinishedHandler so the handling lives in a named
        // method.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
        	onQueryInventoryFinishedHandler(result, inventory);
        }
    };
    
    /**
     * On failure it only logs and the unpurchased view stays. On success the product id is
     * lowercased to match the lowercased SKUs sent by queryInventory.
     */
    public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory) 
    {
            Log.d("BRIDENO", "Query inventory finished.");
            
            if (result.isFailure()) 
            {            	
            	// handle error
                Log.d("BRIDENO", "Failed to query inventory: " + result);
            }
            else
            {
            	Log.d("BRIDENO", "Query inventory was successful.");
                
            	// if the video has already been purchased, switch the tab to the purchased view
                Purchase purchasedVideo = inventory.getPurchase(videos[indexOfVideoToShow].getProductId().toLowerCase());
                
                // A purchase counts only when present and accepted by verifyDeveloperPayload,
                // which returns true for any purchase.
                purchased = (purchasedVideo != null && verifyDeveloperPayload(purchasedVideo));
                
                Log.d("BRIDENO", "Video has " + (purchased ? "been purchased" : "NOT been purchased"));
                
                if(purchased)
                {
                	setUpViewWhenPurchased();
                }
            }
    }
    
    /**
     * Verifies the developer payload of a purchase.
     * The payload is not checked; every purchase is accepted.
     */
    boolean verifyDeveloperPayload(Purchase p) 
    {
        p.getDeveloperPayload();

        return true;
    } 

    /**
     * Static and shared by all instances, so changing it also changes which video's download
     * progress is drawn.
     */
    public static void setIndexOfVideoToShow(int index)
    {
    	indexOfVideoToShow = index;
    }
    
    public int getIndexOfVideoToShow()
    {
    	return indexOfVideoToShow;
    }
    
    /**
     * Running downloads continue; only their progress drawing stops until onResume sets the flag
     * again.
     */
    @Override
    public void onStop()
    {
    	super.onStop();
    	showDownloadProgress = false;
    	controller.setVisibility(View.GONE);
    }
    
    
	/**
	 * Sets up the tab view when video has not been purchased
	 * sets up the tab for purchase.
	 * 
	 * @param inflater
	 * @param container
	 * @return A ViewGroup for the tab to display
	 */
    public View setUpViewWhenUnpurchased(LayoutInflater inflater, ViewGroup container)
    {
    	// Inflates the layout, sizes margins as fractions of the screen size for the current
    	// orientation, and fills the description pane. The thumbnail starts the preview and the
    	// bottom button starts a purchase.
    	Log.d("BRIDENO", "setUpViewWhenUnpurchased");
		
		//Get the height and width of the screen that we're viewing on
		//in pixels
		int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
		
    	ViewGroup initialPreviewTab = (ViewGroup) inflater.inflate(R.layout.fragment_preview_small, container, false);
    	
			// The title and thumbnail use LVATabUtilities.indexOfVideoToPlay, whereas the
			// description and product id use indexOfVideoToShow.
			getActivity().getActionBar().setTitle("" + videos[LVATabUtilities.indexOfVideoToPlay].getDisplayName());
		
			//Set the background of the tab
			LVATabUtilities.setUpTabBackground(initialPreviewTab, viewProperties);
        	
			int thumbnailHorizontalMargin = 0;
			int thumbnailVerticalMargin = 0;
			int detailsPaneHorizontalMargin = 0;
			int detailsPaneVerticalMargin = 0;
			int previewTabScrollViewVerticalMargin = 0;
			
// LANDSCAPE
			//Place the tab elements with the appropriate margins in landscape mode
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// Landscape example, 1920x1080: thumbnail margins 48 and 54, details pane margins
				// 48 and 108, and scroll view margins 27.
				thumbnailHorizontalMargin = (int)(screenWidth * .025);
				thumbnailVerticalMargin = (int)(screenHeight * .05);
				
				detailsPaneHorizontalMargin = (int)(screenWidth * .025);
				detailsPaneVerticalMargin = (int)(screenHeight * .1);
				
				
				//UPDATE MARGINS FOR THE SCROLL VIEW IN LANDSCAPE MODE
				LinearLayout layout = (LinearLayout) initialPreviewTab.findViewById(R.id.previewTabLinearLayout);
				
				previewTabScrollViewVerticalMargin = (int)( 0.025 * (double)screenHeight);
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();	

				 // The params object is changed in place without calling setLayoutParams; the view
				 // is not yet attached, so the margins apply at its first layout.
				 params.setMargins(0, previewTabScrollViewVerticalMargin, 0, previewTabScrollViewVerticalMargin);
				
			}
//PORTRAIT
			//Place the tab elements with the appropriate margins in portrait mode
			else
			{
				// Portrait example, 1080x1920: thumbnail margins 108 at the sides and 192 at the
				// top, details pane margins 108 at the sides and none vertically.
				thumbnailHorizontalMargin = (int)(screenWidth * .1);
				thumbnailVerticalMargin = (int)(screenHeight * .1);
				
				detailsPaneHorizontalMargin = (int)(screenWidth * .1);
				detailsPaneVerticalMargin = 0;
			}
			
			
			RelativeLayout layout = (RelativeLayout) initialPreviewTab.findViewById(R.id.thumbnailRelativeLayout); 
        	
        	layout.setOnClickListener(new View.OnClickListener() {                 
				@Override
				public void onClick(View v)
				{
					playPreviewVideo();
				}
			});
			
			ImageView thumbnailView = (ImageView) initialPreviewTab.findViewById(R.id.thumbnail);
			
			ImageLoader.getInstance().displayImage("drawable://" + videos[LVATabUtilities.indexOfVideoToPlay].getThumbnail(getActivity()), thumbnailView);
			
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams(); 
            params.setMargins(thumbnailHorizontalMargin,thumbnailVerticalMargin,thumbnailHorizontalMargin,0); //substitute parameters for left, top, right, bottom
            
        	RelativeLayout detailsPane = (RelativeLayout)initialPreviewTab.findViewById(R.id.detailsPane);
			
        	//Adjust the margins of the details pane to accommodate margins in the scroll view
        	LinearLayout.LayoutParams detailsParams = (LinearLayout.LayoutParams) detailsPane.getLayoutParams();
        	detailsParams.setMargins(detailsPaneHorizontalMargin, detailsPaneVerticalMargin, detailsPaneHorizontalMargin, detailsPaneVerticalMargin);
			
        	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
        		// In landscape the details pane is at least three quarters of the screen height,
        		// for example 810 pixels on a 1080-pixel-high screen.
        		detailsPane.setMinimumHeight((int)(0.75*(double)screenHeight));
			}
            
        	// The property must be a color string that Color.parseColor accepts, such as
        	// "#RRGGBB", or it throws IllegalArgumentException.
        	int buttonContentHEXColor = Color.parseColor(viewProperties.get("ButtonContentHEX"));
            
            WebView descriptionText = new WebView(getActivity());
            
            // The description HTML carries the literal placeholders htmlTitleTextSize and
            // htmlBodyTextSize, replaced below with sizes scaled by screen height.
            String webText = videos[indexOfVideoToShow].getDescription();
        	
        	// Fill in the text size placeholders of the description HTML
        	if(screenWidth < 1000)
        	{    		
        		// Example at 720x1280: title 1280 * 0.070 = 89.6, rounded to 90; body 1280 * 0.037
        		// = 47.36, rounded to 47. The wide branch at 1920x1200 gives 150 and 78.
        		webText = webText.replace("htmlTitleTextSize", ""+(int) Math.round(screenHeight * 0.070));
        		webText = webText.replace("htmlBodyTextSize", ""+(int) Math.round(screenHeight * 0.037));
        	}
        	else
        	{
        		webText = webText.replace("htmlTitleTextSize", ""+(int) Math.round(screenHeight * 0.125));
        		webText = webText.replace("htmlBodyTextSize", ""+(int) Math.round(screenHeight * 0.065));
        	}
               
	          // A null encoding leaves the choice of encoding to the WebView.
	          descriptionText.loadData(webText, "text/html", null);
	          
	          RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	          
	          // -1 is the value of RelativeLayout.TRUE, so the rule centers the WebView in the
	          // details pane.
	          webParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
	          
	          descriptionText.setLayoutParams(webParams);
	          descriptionText.setBackgroundColor(buttonContentHEXColor);
	          // The fixed id lets other code find the description view inside the pane.
	          descriptionText.setId(LVAConstants.PANE_ID);
	          
	          
	          detailsPane.addView(descriptionText);
	          
            Button purchaseButton = (Button)initialPreviewTab.findViewById(R.id.purchaseButton);
            
			//set the button text color
			purchaseButton.setTextColor(Color.parseColor("#FFFFFF"));
			
			
			//get the background color of the button
			purchaseButton.setBackgroundColor(Color.parseColor(viewProperties.get("ButtonHEX")));
			
			purchaseButton.setOnClickListener(new View.OnClickListener() {          
				 @Override
				 public void onClick(View v)
				 {
	       			// flagEndAsync clears a pending async operation so a new flow can start. The
	       			// product id is lowercased like the queried SKUs, and the result comes back
	       			// through purchaseFinishedListener.
	       			if (LVATabUtilities.iabHelper != null) 
	       			{
	       				// Clear any pending async operation of the helper
	       				LVATabUtilities.iabHelper.flagEndAsync();
	       			}
	       		
	       			//Launch the purchase flow
		           	LVATabUtilities.iabHelper.launchPurchaseFlow(getActivity(), videos[indexOfVideoToShow].getProductId().toLowerCase(), 10001, purchaseFinishedListener, "");
	       		}
			});
			
     	// The returned view becomes getView(), which the purchased-view setup and the download
     	// tasks later search for the same ids.
     	return initialPreviewTab;
     	}
     	
    
	/**
	 * Must be called before onCreateView, because the tab number picks the data and properties
	 * files.
	 */
	public void setTabPosition(int x)
	{
		tabNumber = x;
	}
	
	public int getTabPosition()
	{
		return tabNumber;
	}
       
     
  	/**
  	 * Sets up the content page when video has been purchased:
  	 * the thumbnail plays the video and the bottom button
  	 * downloads or deletes it.
  	 */    
    public void setUpViewWhenPurchased()
    {
    	// Works on getView(), so it runs only after onCreateView has returned. It relabels the
    	// thumbnail to "Play", makes it play locally or stream depending on the download state,
    	// and makes the bottom button download or delete.
    	Log.d("BRIDENO", "setUpViewWhenPurchased");
    	
		// The returned size is not used here.
		LVAButtonGroup.getScreenSize(getActivity());
		
    	View view = getView();
    	
        TextView previewLabel = (TextView)view.findViewById(R.id.previewLabel);
       
    	previewLabel.setText("Play");
    	
    	
    	RelativeLayout previewButtonAndThumbnail = (RelativeLayout) view.findViewById(R.id.thumbnailRelativeLayout);
		previewButtonAndThumbnail.setOnClickListener(new View.OnClickListener() {                 
			@Override
			public void onClick(View v)
			{
				// Any state other than the two checked values streams, the same as the
				// still-downloading case.
				int vidDown = videoToPlay.isDownloaded(getActivity());
				
				// 4: still downloading, 2: downloaded
				if(vidDown == 4)
				{
					Log.d("BRIDENO", "Streaming video because video is still downloading");
					streamVideo();
				}
				else
				{
					if(vidDown == 2)
					{
						Log.d("BRIDENO", "Playing video from file");
						playVideoFromFile();
					}
					else
					{
						Log.d("BRIDENO", "Streaming video because video has never been downloaded");
						streamVideo();
					}
				}
			}
		});
    	Button purchaseButton = (Button)view.findViewById(R.id.purchaseButton);
		
     	// Any state other than downloaded, including still downloading, offers Download, which
     	// starts another task for the same video.
     	if(videoToPlay.isDownloaded(getActivity()) != 2)
     	{
     		
     		purchaseButton.setText("Download");

     		purchaseButton.setOnClickListener(new View.OnClickListener() {          
     			@Override
     			public void onClick(View v) 
     			{
     				downloadVideo();
					
				}
     			});
     		
     		
     	}
     	else
     	{
     		purchaseButton.setText("Delete");
     		
     		purchaseButton.setOnClickListener(new View.OnClickListener() {          
				 @Override
				 public void onClick(View v)
				 {
					 
					 // Same confirm-then-delete flow as the one installed after a finished
					 // download; on delete, the button reverts to Download.
					 new AlertDialog.Builder(getActivity())
					 .setTitle("Are you sure?")
		   		        .setMessage("This video will be deleted from your device.")
		   		        .setNegativeButton("Yes, delete this video", new DialogInterface.OnClickListener() {
		   		            public void onClick(DialogInterface dialog, int whichButton) {
		   		                videoToPlay.deleteVideo(getActivity());
		   		                
		   		                Button bottomButton = (Button)getView().findViewById(R.id.purchaseButton);
		   												
		   						bottomButton.setText("Download");															
		   						bottomButton.setOnClickListener(new View.OnClickListener() {          
		   	        				@Override
		   	        				public void onClick(View v)
		   	        				{
		   	        					downloadVideo();
		   	        				}
		   	        			});
		   		            }
		   		        })
		   		        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		   		            public void onClick(DialogInterface dialog, int which) {}
		   		        }).show();
     			}
     		});
     		
     	}
    
    }  // end of setUpViewWhenPurchased
    
    
    /**
     * Compares labels case-insensitively; a label matching none of the three cases does nothing.
     * The purchase and play branches repeat the button listeners' logic.
     */
    public void processButtonTouch(String buttonTouched)
    {
    	Log.d("BRIDENO", "LVAPreviewTab processButtonTouch() - " + buttonTouched);
    
    	if(buttonTouched.equalsIgnoreCase("Play preview"))
    	{
    		
    		playPreviewVideo();
    	}
    	else
    	{
    		if(buttonTouched.equalsIgnoreCase("Purchase"))
    		{
    			if (LVATabUtilities.iabHelper != null) 
    			{
    				// Clear any pending async operation of the helper
    				LVATabUtilities.iabHelper.flagEndAsync();
    			}
    		
    			//Launch the purchase flow
    			LVATabUtilities.iabHelper.launchPurchaseFlow(getActivity(), videos[indexOfVideoToShow].getProductId().toLowerCase(), 10001, purchaseFinishedListener, "");
    			
    			
    		}
    		else
    		{
    			if(buttonTouched.equalsIgnoreCase("Play video"))
    	    	{
    				Log.d("BRIDENO", "Playing video...");
    	
    				int vidDown = videoToPlay.isDownloaded(getActivity());
    				
    				// 4: still downloading, 2: downloaded
    				if(vidDown == 4)
    				{
    					Log.d("BRIDENO", "Streaming video because video is still downloading");
    					streamVideo();
    				}
    				else
    				{
    					if(vidDown == 2)
    					{
    						Log.d("BRIDENO", "Playing video from file");
    						playVideoFromFile();
    					}
    					else
    					{
    						Log.d("BRIDENO", "Streaming video because video has never been downloaded");
    						streamVideo();
    					}
    				}
    	    	}
    		}
    	}
    }
    
    /**
     * Queries the in-app billing inventory for all in-app purchase products.
     */ 
    public void queryInventory()
    {
    	// Requests details for every in-app product listed in LVATabUtilities.inAppPurchases,
    	// lowercased, not only this tab's video; the result arrives through gotInventoryListener.
    	Log.d("BRIDENO", "LVAPreviewTab queryInventory");
    	
    	List<String> additionalSkuList = new ArrayList<String>();
    		
    	
    	for(int i=0; i<LVATabUtilities.inAppPurchases.length; i++)
        {
        	additionalSkuList.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());        	
        }
    	
    	
    	// Clears any pending async flag first so that the query is not refused while another
    	// helper operation is marked as running.
    	LVATabUtilities.iabHelper.flagEndAsync();            
        LVATabUtilities.iabHelper.queryInventoryAsync(true, additionalSkuList, gotInventoryListener); 
    	
    	Log.d("BRIDENO", "LVAPreviewTab queryInventory");
    }

    // Callback for a finished in-app billing purchase
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        // A failed purchase returns silently, and a purchase whose SKU is not the currently shown
        // video's lowercased product id is ignored. A match shows a confirmation dialog and
        // switches the existing view to the purchased setup.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	Log.d("BRIDENO", "purchaseFinishedListener");
        	
            if (result.isFailure()) 
            {
                return;
            }       
            else if (purchase.getSku().equals(videos[indexOfVideoToShow].getProductId().toLowerCase())) 
            {	
            	if(result.isSuccess())
            	{
	            	new AlertDialog.Builder(getActivity())
	                .setTitle("Purchase successful!")
	                .setMessage("You can now instantly stream this video or download it to watch offline.")
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {}
	                }).show();
	            	
	            	setUpViewWhenPurchased();
	            }
            
            }
        }
    };
       
	
}
