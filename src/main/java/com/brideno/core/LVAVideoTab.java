/*
 * Builds a scrolling grid of item cells for one tab position (tab, sub tab, sub-sub tab) or for
 * one VHX collection or product, gives each item a round button and a tap action, and runs file
 * downloads in the background. onCreateView picks the item array and view properties, and shows a
 * loading frame while the data is missing; setUpTableLayout then groups items under section
 * headers into rows sized by calculateNumberOfColumns. Click handlers first store the chosen
 * position in LVATabUtilities.indexOfVideoToPlay, because downloadVideo, cancelVideoDownload,
 * playVideoFromFile and showDetailsScreen read that shared index. Downloads are DownloadTask
 * objects kept in a static list so they outlive the view, and onActivityCreated and
 * cancelVideoDownload match them back to a tab by position or collection ID. onPause saves
 * download state to shared preferences and onResume reloads it.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

public class LVAVideoTab extends LVAFragment {
	
	/**
	 * These flags are shared by every instance, and only top-level tabs (subTabNumber -1) change
	 * them in onResume and onPause. A first resume with both false sets both to true. The next
	 * resume clears TAB_IN_MIDDLE_OF_REFRESH. After that, a pause resets TAB_REFRESHED, so the
	 * cycle can start again.
	 */
	private static Boolean TAB_REFRESHED = false;
	private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	
	/**
	 * The three coordinates are set through the setters before the fragment is shown, and -1 means
	 * that level is not in use. A top-level tab has subTabNumber -1, and a second-level tab has
	 * subSubTabNumber -1.
	 */
	public int tabNumber = -1;
	public int subTabNumber = -1;
	public int subSubTabNumber = -1;
	public String tabType = "";
	public String vhxCollectionOrProductID = ""; // This is used if the tabType is equal to "VHX View"

	/**
	 * Stays null until the tab data or VHX data is available, and every layout method indexes into
	 * it by cell position.
	 */
	public LVAVideo[] videos;
	/**
	 * Colour and type settings keyed by names such as "ThumbnailViewLabelHEX", looked up with
	 * app-wide fallbacks through getPropertyTabAppDefault.
	 */
	public Map<String, String> viewProperties;
	TableLayout tableLayout;
	/**
	 * Diameter in pixels of each cell's round button, set in onCreateView before any cell is
	 * built; the label text is padded by this amount.
	 */
	private int roundButtonWidth;
	private int labelFontSize;

	/**
	 * The list is static, so tasks from every tab instance share it. Each DownloadTask is an inner
	 * class and holds a reference to the tab that created it.
	 */
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<LVAVideoTab.DownloadTask>(); // This is so downloads can continue when the tab is destroyed
	
	/**
	 * Holds the placeholder frame so the loader thread can later add the finished grid into its
	 * fullScreenRL.
	 */
	private ViewGroup temporaryViewWithLoadingIcon;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAVideoTab onCreateView");

		// Configure viewProperties and videos arrays
		viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);
		// Tab-specific properties win and are also stored as the shared current set. A tab without
		// its own properties falls back to the last stored set, or to an empty map so later
		// lookups use their defaults.
		if (viewProperties != null && viewProperties.size() != 0) {
			Log.d("BRIDENO", "Set LVATabUtilities.viewProperties");
			LVATabUtilities.currentViewProperties = viewProperties;
		}
		else {
			Log.d("BRIDENO", "Use LVATabUtilities.viewProperties");
			viewProperties = LVATabUtilities.currentViewProperties;
			if (viewProperties == null || viewProperties.size() == 0) viewProperties = new HashMap<String, String>();
		}
		// Normal tabs read their array by position. VHX views read the static VHX collections,
		// which may not be loaded yet.
		if (tabType.equals("VHX View") == false) {
			videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
		}
		else {
			getVideosForVHXView();
			// A Downloads tab is excluded from polling because getVideosForVHXView reads its array
			// length right away and shows a dialog when it is empty.
			if (videos == null && viewProperties.get("VHXTabType").equals("Downloads") == false) {
				Log.d("BRIDENO", "Videos weren't loaded - starting thread to poll for loading completion.");
				// Checks once a second off the UI thread until getVideosForVHXView finds data. It
				// then detaches and re-attaches the tab, so onCreateView runs again and builds the
				// real grid.
				Thread waitForVHXVideosToLoad = new Thread() {
					@Override
					public void run() {
						while (videos == null) {
							Log.d("BRIDENO", "Thread Videos is 0!");
							try {
								sleep( 1000 );
								getVideosForVHXView();
							}
							catch (Exception e) {
								Log.d("BRIDENO", "waitForVHXVideosToLoad ERROR", e);
							}
						}
						Log.d("BRIDENO", "Videos have been created! Killing thread and refreshing fragment.");
						LVATabUtilities.detachAndAttachFragment(tabNumber);
					}			
				};
				waitForVHXVideosToLoad.start();
			}
		}
		View view;
		// With no data yet, the user sees a centred spinner instead of an empty table.
		if (videos == null) {
			Log.d("BRIDENO", "This is a VHX view and the video data isn't ready to be displayed!");
			view = returnEmptyFrameWithLoadingIcon(inflater, container);
		}
		else {
			// Refreshes each item's download state before cells are built, so each round button
			// shows download, cancel or delete correctly.
			videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, ""); // Check video file sizes and see if any have been downloaded while the Tab was destroyed
			
			// Calculate the size of the button (diameter of 2 * labelFontSize)
			if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined") labelFontSize = 18;
			else labelFontSize = 18;
			// labelFontSize is 18 in both branches, so the button is 36 dp; at screen density 2.0
			// that is (int)(2 * 18 * 2.0) = 72 px.
			roundButtonWidth = (int)(2 * labelFontSize * LVATabUtilities.getScreenDensity());
			
			view = setUpGridView(inflater, container);
		}
		
		return view;
	}
	
	/**
	 * Returns a frame that holds only a spinner. For non-VHX tabs it also starts a thread that
	 * loads the tab data and adds the grid into the same frame, without recreating the fragment.
	 */
	public View returnEmptyFrameWithLoadingIcon(final LayoutInflater inflater, final ViewGroup container) {
		temporaryViewWithLoadingIcon = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);
	    temporaryViewWithLoadingIcon.setBackgroundColor(Color.parseColor("#F2F2F2"));
	    
	    // Set up progress bar
	    ProgressBar progressBar = new ProgressBar(LVATabUtilities.context);
		RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarLP);

		// The bottom padding lifts the spinner by the tab bar height, so it looks centred in the
		// area above the bar.
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
		progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());
		
		RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);
	    fullScreenRL.addView(progressBar);
	    
	    // VHX views are filled by the polling thread in onCreateView instead, which recreates the
	    // fragment when data arrives.
	    if (tabType.equals("VHX View") == false) {
	    	// Load the videos on a separate thread, then build and add the full view on the UI thread
	    	Log.e("BRIDENO", "Creating thread");

	    	Thread replaceLoadingIconWithFullView = new Thread() {
	    		public void run() {
	    			Log.e("BRIDENO", "Beginning of thread");
	    			final RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);
	    			// Tab data and the shared-preferences merge are read off the UI thread; only
	    			// view work is posted back.
	    			videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber), "");
	    			getActivity().runOnUiThread(new Runnable() {
	    				public void run() {
	    					// The grid is added only when data was found; otherwise the spinner
	    					// stays.
	    					if (videos != null) fullScreenRL.addView(setUpGridView(inflater, container));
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
		// Only top-level tabs take part in the refresh flag cycle described on TAB_REFRESHED.
		if (subTabNumber == -1) {
			try {
				if (TAB_REFRESHED == true || TAB_IN_MIDDLE_OF_REFRESH == true ) TAB_IN_MIDDLE_OF_REFRESH = false;
				else {
					TAB_REFRESHED = true;
					TAB_IN_MIDDLE_OF_REFRESH = true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reloads download state that a DownloadTask or another tab may have written while this
		// tab was paused.
		videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Persists file sizes and download state so they survive the tab being destroyed.
		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");
		if (TAB_IN_MIDDLE_OF_REFRESH == false) TAB_REFRESHED = false; // Reset this value when the app is closed.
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
		// The table is rebuilt so its column count follows the new orientation, for example 1
		// column in portrait becoming 2 in landscape on a 1080x1920 px, density 3 screen.
		if (tableLayout != null && videos != null) { // No table is built while the loading icon is shown
			ViewGroup parent = (ViewGroup) tableLayout.getParent();
			// The old table is removed first, because setUpTableLayout replaces the tableLayout
			// field with a new instance.
			parent.removeView(tableLayout);
			setUpTableLayout();
			
		
			// The new table is appended as the last child of the same parent that held the old
			// one.
			parent.addView(tableLayout);
		}

		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// Points surviving downloads for this tab at the current main activity. VHX downloads
		// match by collection or product ID; other downloads have an empty ID and must match all
		// three tab coordinates.
		for (int i = 0; i < downloadTasks.size(); i++) {
			if ((downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("") == false && downloadTasks.get(i).downloadVhxCollectionOrProductID.equals(vhxCollectionOrProductID)) // The drop down may have multiple VHX Collections, so check the collection ID
				|| (downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("") && downloadTasks.get(i).downloadTaskTabNumber == tabNumber && downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber && downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber)) {
				downloadTasks.get(i).downloadActivity = LVATabUtilities.mainActivity;
			}
		}
		
	}
	
	public void playVideoFromFile() {
		Log.d("BRIDENO", "playVideoFromFile()");
		// Opens the player activity on the local copy of the selected item, starting at time "0".
		Intent playVideoIntent = new Intent(LVATabUtilities.mainActivity,  LVATabUtilities.WatchVideoClass);
		// The path is the app's external files directory plus the S3 filename with all whitespace
		// removed, the same name DownloadTask writes to.
		String pathToExternalStorage = LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/"; // ../..../<SKU>/files/
		playVideoIntent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", pathToExternalStorage + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
		playVideoIntent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
    	startActivity(playVideoIntent); 
	}

	
	/**
	 * Returns true if any task is RUNNING; tasks that are pending or finished in the shared list
	 * do not count.
	 */
	public static Boolean downloadInProgress() {
		Boolean downloadInProgressBoolean = false;
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) downloadInProgressBoolean = true;
		}
		return downloadInProgressBoolean;
	}
	
	public void getVideosForVHXView() {
		Log.d("BRIDENO", "getVideosForVHXView - " + viewProperties.get("VHXTabType"));
		// Requires viewProperties to hold "VHXTabType". An empty vhxCollectionOrProductID shows
		// the top-level list; otherwise the ID, such as "VHXCollection42", selects a nested list
		// from vhxItems, which stays null until that list is loaded.
		if (viewProperties.get("VHXTabType").equals("Subscription")) { // "Subscription" means collections
			if (vhxCollectionOrProductID.equals("")) {
				videos = LVATabUtilities.vhxCollections;
			}
			else {
				Log.d("BRIDENO", "Loading videos from VHX collection - " + vhxCollectionOrProductID);
				videos = LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);
			}
		}
		else if (viewProperties.get("VHXTabType").equals("Titles")) {
			Log.d("BRIDENO", "VHX Titles!");
			if (vhxCollectionOrProductID.equals("")) {
				videos = LVATabUtilities.vhxTitles;
			}
			else {
				Log.d("BRIDENO", "Loading videos from VHX collection - " + vhxCollectionOrProductID);
				videos = LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);
			}
		}
		else if (viewProperties.get("VHXTabType").equals("Downloads")) {
			// Downloaded VHX items come from local state, and an empty result shows an info
			// dialog. The grid still builds with no cells.
			videos = LVATabUtilities.getVHXDownloadedVideos();
			if (videos.length == 0) {
				 new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle("No Downloaded Videos")
				.setMessage("Download any unlocked video to watch offline later.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int which) { 
	    	        }
				}).show();
			}
		}
	}
	
	
	public void cancelVideoDownload() {
		Log.d("BRIDENO", "CANCEL VIDEO DOWNLOADED");
		// Cancel the DownloadTask of this video
		for (int i = 0; i < downloadTasks.size(); i++) {
			// A task matches only if its item index, all three tab coordinates and its VHX ID are
			// equal to the current selection. Each matching task is cancelled with interruption
			// allowed.
			if (downloadTasks.get(i).index == LVATabUtilities.indexOfVideoToPlay && downloadTasks.get(i).downloadTaskTabNumber == tabNumber && downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber
					&& downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber && downloadTasks.get(i).downloadVhxCollectionOrProductID.equals(vhxCollectionOrProductID)) {
				downloadTasks.get(i).cancel(true);
			}
		}
		// Deletes the local file whether or not a task matched, then redraws the tab so the cell
		// shows the download button again.
		videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.context);
		LVATabUtilities.detachAndAttachFragment(this.tabNumber);
	}
	
	public void downloadVideo() {
		// Duplicates downloadInProgress. It only decides whether the warning dialog is shown; the
		// download below starts in both cases.
		Boolean downloadInProgress = false;
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) downloadInProgress = true;
		}
		if (downloadInProgress) {
			new TextView(LVATabUtilities.mainActivity);
			// execute() runs AsyncTasks one after another on the default serial executor, so the
			// new task waits behind the running one, as the dialog says.
			new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle("Another download is currently in progress!")
				.setMessage("This download will start once your other downloads are complete.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int which) { 
	    	        }
				}).show();
		}
		// The task captures indexOfVideoToPlay and this tab's coordinates in its constructor. It
		// is added to the shared list before it starts, so cancel and reattach logic can find it
		// right away.
		DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
		downloadTasks.add(downloadTask);
		Log.d("BRIDENO", "downloadVideo - " + videos[LVATabUtilities.indexOfVideoToPlay].getFilename());
		// Items whose filename starts with "VHX" hand the task to downloadVHXVideo. All others get
		// their URL from getDownloadFilename and start the task directly.
		if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().startsWith("VHX")) {
			LVATabUtilities.downloadVHXVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(), downloadTask);
		}
		else {
			String filenameToDownload = LVATabUtilities.getDownloadFilename(videos, LVATabUtilities.indexOfVideoToPlay);
			Log.d("BRIDENO", "Downloading - " + filenameToDownload);
			downloadTask.execute(filenameToDownload);
		}
	}
	
	// Async task for download to keep UI thread from freezing
	public class DownloadTask extends AsyncTask<String, Integer, String> {

	    private Context context;
	    /**
	     * The item index and the tab coordinates are copies taken when the task was created. Later
	     * changes to the shared selection or to the tab do not change which item this task tracks.
	     */
	    private int index;
	    private String urlBeingDownloaded;
	    private int progress;
	    /**
	     * Replaced in onActivityCreated when a new tab instance for the same position is created.
	     */
	    private Activity downloadActivity;
	    private int downloadTaskTabNumber;
	    private int downloadTaskSubTabNumber;
	    private int downloadTaskSubSubTabNumber;
	    private String downloadVhxCollectionOrProductID;

	    public DownloadTask(Context context) {
	        this.context = context;
	        this.index = LVATabUtilities.indexOfVideoToPlay;
	        this.downloadActivity = LVATabUtilities.mainActivity;
	        this.downloadTaskTabNumber = LVAVideoTab.this.tabNumber;
	        this.downloadTaskSubTabNumber = LVAVideoTab.this.subTabNumber;
	        this.downloadTaskSubSubTabNumber = LVAVideoTab.this.subSubTabNumber;
	        this.downloadVhxCollectionOrProductID = LVAVideoTab.this.vhxCollectionOrProductID;
	        progress = 0;
	    }

	    @Override
	    protected String doInBackground(String... sUrl) {
	        InputStream input = null;
	        OutputStream output = null;
	        HttpURLConnection connection = null;
	        
	        // A partial wake lock keeps the CPU running while the screen is off. The finally block
	        // releases it on every return path: success, HTTP error, cancel or exception.
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	        wl.acquire();

	        try {
	        	Log.d("BRIDENO", "LVAGridViewTab doInBackground(" + sUrl[0] + ")"); 
	            URL url = new URL(sUrl[0]);
	            connection = (HttpURLConnection) url.openConnection();
	            connection.connect();

	            // Expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
	            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	                // Returning a message instead of null lets onPostExecute tell failure from
	                // success. This check also stops an error page from being saved as the file.
	                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
	            }

	            // this will be useful to display download percentage
	            // might be -1: server did not report the length
	            int fileLength = connection.getContentLength();
	            // The reported length, or -1 when the server sends none, is stored and persisted
	            // before any bytes arrive.
	            videos[index].setFileSize(fileLength);
	            LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");

	            // download the file
	            input = connection.getInputStream();
	            // Writes to the same whitespace-free S3 filename that playVideoFromFile and the
	            // PDF opener read.
	            output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+","")); // path to the app's external files directory
	            byte data[] = new byte[4096];
	            long total = 0;
	            int count;
	            // Copies in 4096-byte chunks until read() returns -1 at end of stream.
	            while ((count = input.read(data)) != -1) {
	                // allow canceling
	                if (isCancelled()) {
	                    // A cancel returns null, and the streams are still closed in finally.
	                    // AsyncTask calls onCancelled, not onPostExecute, for a cancelled task, so
	                    // cancelVideoDownload redraws the tab itself.
	                    return null;
	                }
	                // Progress is reported only when the length is known. Example: 2,048,000 of
	                // 4,096,000 bytes gives 2,048,000 * 100 / 4,096,000 = 50; the long total keeps
	                // the product from overflowing.
	                total += count;
	                // publishing the progress....
	                if (fileLength > 0) // only if total length is known
	                    publishProgress((int) (total * 100 / fileLength));
	                output.write(data, 0, count);
	            }
	        } catch (Exception e) {
	            // Any exception, including a full disk, becomes its toString text, which
	            // onPostExecute checks for "No space".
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
	        // A null result means the download finished completely.
	        return null;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Runs on the UI thread before the download. If no cell has this index, the lookup
	        // returns a bare View whose findViewById gives null, and setup is skipped.
	        View gridViewItem = getGridViewItemFromTableLayout(index);
	        if (gridViewItem.findViewById(R.id.progressBar) == null) return; // No cell of the table shows this video

	        ProgressBar progressBar = (ProgressBar) gridViewItem.findViewById(R.id.progressBar);
	        progressBar.setVisibility(View.VISIBLE);
	        progressBar.setProgress(0);

	        TextView labelTextView  = (TextView) gridViewItem.findViewById(R.id.labelTextView);
	        // The label text is made transparent so the progress bar shows clearly in its place.
	        labelTextView.setTextColor(Color.TRANSPARENT);

	        ImageButton roundButton  = (ImageButton) gridViewItem.findViewWithTag("RoundButton");
			roundButton.setImageResource(R.drawable.delete_filled);
			// Padding of one third on each side leaves the icon one third of the button width: a
			// 72 px button gets 24 px padding and a 24 px icon.
			int specialPadding = roundButton.getLayoutParams().width / 3;
			roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);
			// Turns the round button into a cancel button. The handler resets the shared index to
			// this task's item, because the selection may have moved on since the download
			// started.
			roundButton.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		LVATabUtilities.indexOfVideoToPlay = index;
		    		cancelVideoDownload();
		    	}
			});
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	        // Keeps the highest percentage seen so far in the task's own field.
	        if (progress[0] > this.progress) this.progress = progress[0];
	        try {
	        	if (isCancelled() == false) {
			        // The cell is looked up again on each update instead of being kept, so the
			        // update reaches whatever table the tab currently holds. A missing cell causes
			        // an exception that the catch block swallows.
			        View gridViewItem = getGridViewItemFromTableLayout(index);
	        		ProgressBar progressBar = (ProgressBar) gridViewItem.findViewById(R.id.progressBar);
			        progressBar.setVisibility(View.VISIBLE);
			        progressBar.setProgress(progress[0]);
			        TextView labelTextView  = (TextView) gridViewItem.findViewById(R.id.labelTextView);
			        labelTextView.setTextColor(Color.TRANSPARENT);
			        ImageButton roundButton  = (ImageButton) gridViewItem.findViewWithTag("RoundButton");
					roundButton.setImageResource(R.drawable.delete_filled);
					int specialPadding = roundButton.getLayoutParams().width / 3;
					roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);
					roundButton.setOnClickListener(new OnClickListener() {
				    	public void onClick(View v) {
				    		LVATabUtilities.indexOfVideoToPlay = index;
				    		cancelVideoDownload();
				    	}
					});
	        	}
		    }
		    catch (Exception e) {
		    	e.printStackTrace();
		    }
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
		    try {
		        // Errors without "No space" in their text are only logged.
		        if (result != null) { // Error downloading 
			        Log.d("BRIDENO", "LVAGridViewTab4 Download error: " + result);
	
			        if (result.contains("No space")) {
			        	new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
								.setTitle("Download error")
								.setMessage("No space left on device.")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    	        public void onClick(DialogInterface dialog, int which) { 
					    	        }
								}).show();
			        }
		        } else {
		        	// A null result reaches this branch only for a finished download, because
		        	// cancelled tasks skip onPostExecute.
		        	Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
		        }
		        // Redrawing the tab rebuilds every cell from the saved download state, which
		        // replaces the progress bar with the delete button.
		        LVATabUtilities.detachAndAttachFragment(tabNumber); // Removes and redraws the progress bar
		    }
		    catch (Exception e) {
		    	e.printStackTrace();
		    }
	    }
	}
	
	public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {
		// Inflates the shared grid layout with a light grey background and adds a newly built
		// table to its main linear layout.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);

		view.setBackgroundColor(Color.parseColor("#F2F2F2"));
		
		LinearLayout mainLinearLayout = (LinearLayout) view.findViewById(R.id.mainLinearLayout);
		
		// TableLayout
		setUpTableLayout();
		mainLinearLayout.addView(tableLayout);
	    
		return view;

	}
	
	public void setUpTableLayout() {
		// Builds a fresh TableLayout and assigns it to the field, replacing any earlier table. The
		// field must be set before cells are added, because addRowToTableLayout and
		// addSectionHeaderToTableLayout write into it.
		tableLayout = new TableLayout(LVATabUtilities.context);
	    tableLayout.setLayoutParams(new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    
	    ((LinearLayout.LayoutParams)tableLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
	    
	    tableLayout.setBackgroundColor(Color.TRANSPARENT);
	    int tableLayoutPadding = (int) (2 * LVATabUtilities.getScreenDensity());
	    // The top padding is 5 * 2 dp = 10 dp. The bottom adds the tab bar height so the last row
	    // can scroll clear of the bar.
	    tableLayout.setPadding(0, tableLayoutPadding * 5, 0, (tableLayoutPadding * 5) + LVATabUtilities.getTabBarHeight());
	    
	    // Starts as "blank", so the first item adds a header unless its header is literally
	    // "blank". Consecutive items with the same header share one section.
	    String lastSectionHeader = "blank";
		ArrayList<View> tableRowViews = new ArrayList<View>();
		for (int index = 0; (index < videos.length); index++) {
			// Add section header if necessary
			if (videos[index].getSectionHeader().equals(lastSectionHeader) == false) { // This is a new section header
				// Before a new header, the partly filled row of the previous section is flushed,
				// so sections never share a row. Example with 2 columns and headers A, A, B:
				// header A, row [0, 1], header B, row [2, empty].
				lastSectionHeader = videos[index].getSectionHeader();
				
				if (tableRowViews.size() > 0) {
					addRowToTableLayout(tableRowViews);
					tableRowViews = new ArrayList<View>();
				}
				addSectionHeaderToTableLayout(lastSectionHeader);
			}
			
			View gridViewItem = getGridViewItem(index, tableLayout, tableLayout);
			// The integer tag lets getGridViewItemFromTableLayout find this cell by item index
			// later.
			gridViewItem.setTag(index);
			((LinearLayout.LayoutParams) gridViewItem.getLayoutParams()).weight = 1;
			
			tableRowViews.add(gridViewItem);
			
			// A row is flushed when it reaches the column count or at the last item;
			// addRowToTableLayout pads a short last row with empty cells.
			if (tableRowViews.size() == calculateNumberOfColumns() || index == videos.length - 1) {
				addRowToTableLayout(tableRowViews);
				tableRowViews = new ArrayList<View>();
			}
		}
	}
	
	public void addRowToTableLayout(ArrayList<View> tableRowViews) {
		// Set margins
		int topMargin = (int) (25 * LVATabUtilities.getScreenDensity()); //Use for all screens. Simpler and keeps all pictures equal size
		int horizontalMargin = (int) (8 * LVATabUtilities.getScreenDensity()); //Use for all screens. Simpler and keeps all pictures equal size
		
        // Every cell has width 0 and the same weight, so all cells in a row share the width
        // equally.
        TableRow.LayoutParams tableRowParamsNoHorizontalPadding = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) calculateNumberOfColumns());
        tableRowParamsNoHorizontalPadding.setMargins(0, 0, 0, topMargin);
        TableRow.LayoutParams tableRowParamsWithHorizontalPadding = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) calculateNumberOfColumns());
        tableRowParamsWithHorizontalPadding.setMargins(0, 0, horizontalMargin, topMargin);
        TableRow.LayoutParams tableRowParamsWithHorizontalPaddingFirstColumn = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) calculateNumberOfColumns());
        // The first column gets margins on both sides and the others only on the right, giving 8
        // dp gaps at both edges and between cells.
        tableRowParamsWithHorizontalPaddingFirstColumn.setMargins(horizontalMargin, 0, horizontalMargin, topMargin);
        
        TableRow tableRow = new TableRow(LVATabUtilities.context);
        // With a single column no side margins are added, so the cell spans the full width.
        if (calculateNumberOfColumns() == 1) { // For phones there's no need to layout the items horizontally, so don't apply margins / padding
        	for (int i = 0; i < tableRowViews.size(); i++) {
        		tableRow.addView(tableRowViews.get(i), tableRowParamsNoHorizontalPadding);
        	}
        	// Make sure table cells exist for every column
        	for (int i = tableRowViews.size(); i < calculateNumberOfColumns(); i++) {
        		// Filler views keep the column count constant, so cells in a short last row are as
        		// wide as those above.
        		View emptyView = new View(LVATabUtilities.context);
        		tableRow.addView(emptyView, tableRowParamsNoHorizontalPadding);
        	}
        }
        else {
        	for (int i = 0; i < tableRowViews.size(); i++) {
        		if (i == 0) tableRow.addView(tableRowViews.get(i), tableRowParamsWithHorizontalPaddingFirstColumn);
        		else        tableRow.addView(tableRowViews.get(i), tableRowParamsWithHorizontalPadding);
        	}
        	// Make sure table cells exist for every column
        	for (int i = tableRowViews.size(); i < calculateNumberOfColumns(); i++) {
        		View emptyView = new View(LVATabUtilities.context);
        		tableRow.addView(emptyView, tableRowParamsWithHorizontalPadding);
        	}
        }
        // Rows and section headers are the only children of tableLayout, so every child is a
        // TableRow.
        tableLayout.addView(tableRow, new TableLayout.LayoutParams());
	}
	
	public View getGridViewItem(final int position, View convertView, ViewGroup parent) {
		// Inflates one cell and fills in its label, running time and thumbnail, then picks the
		// round button and tap action from the item's type, price and purchase state. Both
		// branches inflate the same layout.
		LayoutInflater mInflaterPalette = (LayoutInflater) LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View gridViewItem;
				
		if (tabType.equals("Thumbnail View")) {
			gridViewItem = mInflaterPalette.inflate(R.layout.grid_item5, parent, false);
		}
		else {
			gridViewItem = mInflaterPalette.inflate(R.layout.grid_item5, parent, false);
		}
		
		// Configure details - should be pulled out into separate function
		RelativeLayout mainRL = (RelativeLayout) gridViewItem.findViewById(R.id.mainRelativeLayout);
	    
	    RelativeLayout layout = (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);
	    
	    RelativeLayout labelRL = (RelativeLayout) mainRL.findViewById(R.id.labelRL);
	    TextView textView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
	             
	    
	    TextView labelRunningTime = (TextView) gridViewItem.findViewById(R.id.labelRunningTime);
	               // The label is labelFontSize dp in white, and the running time below it is half
	               // that size.
	               textView.setText(videos[position].getDisplayName());
	               textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);
	               textView.setTextColor(Color.WHITE);
	               textView.setTypeface(LVATabUtilities.latoRegular);
	               
	    if (LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {
	    	textView.setGravity(Gravity.CENTER); //Configure center alignment
	    }
	    // Apply right padding so the label text doesn't run under the round button
	    textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight() + roundButtonWidth, textView.getPaddingBottom());
	    
	    // Configure label background
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "LabelHEX", viewProperties, "#FFFFFF")));
		gradientDrawable.setCornerRadius((int) ( 2 * LVATabUtilities.getScreenDensity())); // For rounded corners
		// The label sits on a semi-transparent black strip over the thumbnail.
		labelRL.setBackgroundColor(Color.parseColor("#55000000"));

	    // Configure running time color
		   labelRunningTime.setTextColor(Color.WHITE);
		   labelRunningTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (0.5 * labelFontSize));
		   labelRunningTime.setTypeface(LVATabUtilities.latoRegular);
	    // Navigation items of filename "List View" with a non-zero count show "N VIDEOS" in place
	    // of a duration.
	    if (videos[position].getFilename().equals("List View") && videos[position].getNumberOfVideosInSubTabs().equals("0") == false) {
		   labelRunningTime.setText(videos[position].getNumberOfVideosInSubTabs() + " VIDEOS");
	    }
	    else { 
	       // Running time in whole minutes, counting any started minute
	       int runningTimeInMins = videos[position].getRunningTime() / 60 + 1;
		   // Examples: 125 s gives 125 / 60 + 1 = 3 ("3 MINS"); 59 s gives 0 + 1 = 1, the only
		   // value that takes the singular "MIN".
		   if (runningTimeInMins == 1) labelRunningTime.setText("" + runningTimeInMins + " MIN");
		   else 					   labelRunningTime.setText("" + runningTimeInMins + " MINS");
	    }
		   
		String displayNameKey = videos[position].getDisplayName();
	    
	    ImageView thumbnailImage = (ImageView) gridViewItem.findViewById(R.id.thumbnailImage);
	    ImageView playSymbolImage = (ImageView) gridViewItem.findViewById(R.id.playSymbolImage);
	    
	    final ProgressBar loadingIcon = (ProgressBar) gridViewItem.findViewById(R.id.loadingIcon);
	   
	    TextView runningTimeView = (TextView) gridViewItem.findViewById(R.id.runningTime);

	      
	    ImageLoader.getInstance().displayImage(videos[position].thumbnailIsLocal()? "drawable://" + LVATabUtilities.context.getResources().getIdentifier("reduced_" + videos[position].getThumbnailName() , "drawable", LVATabUtilities.context.getPackageName()) : videos[position].getThumbnailSmall(), thumbnailImage, new SimpleImageLoadingListener() {
	    	// When the image arrives, the spinner is hidden. PDF and MP3 thumbnails are always
	    	// shown whole and centred, and other items only when their thumbnail is portrait; the
	    	// rest keep the layout's scale type.
	    	@Override
	    	   public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    	
	    		// Remove loading icon because the image has finished loading
	    		loadingIcon.setVisibility(View.GONE); // Note: View.INVISIBLE keeps the space, View.GONE doesn't

	    		// Display image at center of ImageView if it's a portrait orientation
	    		if (videos[position].getVideoType().equals("openPDF")) {
	    			Log.e("BRIDENO", "videoType is openPDF!");
	    			thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    		}
	    		else if (videos[position].getVideoType().equals("openMP3")) {
	    			thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    		}
	    		else if (videos[position].getVideoType().equals("goToAnotherView")) {
	    			if (LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(LVATabUtilities.context))) {
	    				thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    			}
	    		}
	    		else if (LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(LVATabUtilities.context))) {
	    			thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    		}
	    	}
    	});
	    // The thumbnail gets the label colour as its background, so it shows through transparent
	    // pixels.
	    thumbnailImage.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "LabelHEX", viewProperties, "#FFFFFF"))); // Background behind any transparent pixels of the thumbnail
	    
	    // Check type of video or if it's a free video
	    if (videos[position].getProductId().equals("free") && videos[position].getVideoType().equals("goToAnotherView")) {
	    	// Button choice: free navigation items get the arrow; free media that is not a PDF or
	    	// MP3 gets the download, cancel or delete button. For paid items, navigation items
	    	// need a purchase first, and PDFs and MP3s hide the running time.
	    	addGoToAnotherViewButton(mainRL, labelRL, position);
		  }
		  else if (videos[position].getProductId().equals("free") && videos[position].getVideoType().equals("openPDF") == false && videos[position].getVideoType().equals("openMP3") == false) { // This is a free mp4 video, display play button instead of down arrow
		    addPlayVideoButton(mainRL, labelRL, position);
		  }
		  else {
			  if (videos[position].getVideoType().equals("goToAnotherView") && videos[position].getPurchased()) addGoToAnotherViewButton(mainRL, labelRL, position);
			  else if (videos[position].getVideoType().equals("goToAnotherView")) addPurchaseButton(mainRL, labelRL, position);
			  else if (videos[position].getVideoType().equals("openPDF") || videos[position].getVideoType().equals("openMP3")) {
				  hideRunningTime(mainRL);
				  
				  if (videos[position].getPurchased() == false && videos[position].getProductId().equals("free") == false) addPurchaseButton(mainRL, labelRL, position);
				  else addPlayVideoButton(mainRL, labelRL, position);
			  }
			  else if (videos[position].getVideoType().equals("buyBundle") || videos[position].getVideoType().equals("BuyAll")) {
				  if(videos[position].getPurchased() == false) addPurchaseButton(mainRL, labelRL, position);
			  }
			  else if (videos[position].getPurchased() == true) addPlayVideoButton(mainRL, labelRL, position);
		    else addPurchaseButton(mainRL, labelRL, position);
		  }   
 			  

	    return gridViewItem;
	}
	
	public void addDetailsButton(RelativeLayout mainRL, final int position) {
	    // Builds a top-right info button that opens the details screen for this position. Its size
	    // is 2.5 * 18 * density, 90 px at density 2.0.
	    ImageButton detailsButton = new ImageButton(LVATabUtilities.context);
	    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.round_details, detailsButton);
	    int detailsButtonWidth = (int) (2.5 * labelFontSize * LVATabUtilities.getScreenDensity());
	    detailsButton.setLayoutParams(new RelativeLayout.LayoutParams(detailsButtonWidth, detailsButtonWidth));
	    detailsButton.setBackgroundColor(Color.parseColor("#FF1E1E1E"));
		detailsButton.setColorFilter(Color.WHITE);
		detailsButton.setScaleType(ScaleType.FIT_CENTER);
		// A quarter-width padding on each side leaves the icon half the button's width.
		int buttonPadding = detailsButtonWidth / 4; // so image is slightly larger than circle
		detailsButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
		((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).setMargins(10, 10, 10, 10);
		detailsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Showing details
				LVATabUtilities.indexOfVideoToPlay = position;
				showDetailsScreen(videos[position]);
			}
			
		});
		
		mainRL.addView(detailsButton);
	}
	
	public void showDetailsScreen(LVAVideo video) {
		LVAFullScreenPreview3 fullScreenPreviewFragment = new LVAFullScreenPreview3();
    	
      	// The preview gets this tab's coordinates, while the item itself goes through a static
      	// field on LVAFullScreenPreview3.
      	fullScreenPreviewFragment.tabNumber = tabNumber;
    	fullScreenPreviewFragment.subTabNumber = subTabNumber;
    	fullScreenPreviewFragment.subSubTabNumber = subSubTabNumber;
      	fullScreenPreviewFragment.videoPosition = LVATabUtilities.indexOfVideoToPlay;
    	LVAFullScreenPreview3.videoToDisplay = video;

		// Colour keys are the tab type without whitespace plus a suffix, so "Thumbnail View" reads
		// "ThumbnailViewButtonHEX" and falls back to "#1E1E1E".
		fullScreenPreviewFragment.titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "ButtonHEX", viewProperties, "#1E1E1E"));
		fullScreenPreviewFragment.titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "ButtonTextHEX", viewProperties, "#FFFFFF"));
		fullScreenPreviewFragment.runningTimeBackgroundHEX = Color.BLACK;
		fullScreenPreviewFragment.runningTimeFontHEX = Color.WHITE;
		fullScreenPreviewFragment.descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "LabelHEX", viewProperties, "#1E1E1E"));
		fullScreenPreviewFragment.descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "LabelTextHEX", viewProperties, "#FFFFFF"));
		
		// This flag is set only for VHX views and is never cleared here.
		if (tabType.equals("VHX View")) LVAFullScreenPreview3.vhxVideo = true;
        
    	// The selected index becomes the next level down. On a top-level tab it becomes the sub
    	// tab being displayed; on a second-level tab it becomes the sub-sub tab.
    	if (subTabNumber == -1) {
			LVATabUtilities.tabBeingDisplayed = tabNumber;
	    	LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
	    	LVATabUtilities.subSubTabBeingDisplayed = subSubTabNumber;
	    }
	    else {
	    	LVATabUtilities.tabBeingDisplayed = tabNumber;
	    	LVATabUtilities.subTabBeingDisplayed = subTabNumber;
	    	LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
	    }	
    	
    	// Shown under the tag "DetailsScreen" without a back stack entry.
    	LVATabUtilities.addFragmentToCurrentFragment(fullScreenPreviewFragment, "DetailsScreen", false); //addFragmentToCurrentFragment(fragment, fragmentTag, addToBackStack)
	}
	
	/**
	 * Adds a go to another view button (button that displays the right pointing arrow).
	 */
	public void addGoToAnotherViewButton(RelativeLayout mainRL, final RelativeLayout labelRL, final int position) {
		ImageButton roundButton;
		// Both branches build the same arrow button with the "ButtonHEX" colour, defaulting to
		// "#999999".
		if (tabType.equals("Thumbnail View")) {
			roundButton = addRoundButton(labelRL, position, "goToAnotherView", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "ButtonHEX", viewProperties, "#999999")), Color.WHITE);
		}
		else {
			roundButton = addRoundButton(labelRL, position, "goToAnotherView", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "ButtonHEX", viewProperties, "#999999")), Color.WHITE);
		}
	    OnClickListener goToAnotherViewClickHandler = new OnClickListener() {
	    	public void onClick(View v ) {
	    		Log.d("BRIDENO", "Main RL Clicked! Tag - " + position); // Position of the item we clicked
		    	  // The item's filename chooses the destination fragment. On a top-level tab the
		    	  // clicked position becomes the child's sub tab; otherwise it becomes the child's
		    	  // sub-sub tab, and the tab being displayed is updated to match. All are pushed
		    	  // with a back stack entry.
		    	  if (videos[position].getFilename().equals("Video With Chapter List")) {
		    		  Log.d("BRIDENO", "Open Video With Chapter List!");
		    		  Fragment subTab = new LVAGridChaptersTab();
		    		  if (subTabNumber == -1) {
		    			  LVATabUtilities.subTabBeingDisplayed = position;
		    			  LVATabUtilities.subSubTabBeingDisplayed = -1;
		    			  ((LVAGridChaptersTab)subTab).setTabPosition(tabNumber);
		    			  ((LVAGridChaptersTab)subTab).setSubTabNumber(position);
		    			  ((LVAGridChaptersTab)subTab).setSubSubTabNumber(-1);
		    			  LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true); //addFragmentToCurrentFragment(fragment, fragmentTag, addToBackStack)
		    		  }
		    		  else { // Opening 3rd level
		    			  // The child opens at the third level, so only the sub-sub index being
		    			  // displayed changes.
		    			  LVATabUtilities.subSubTabBeingDisplayed = position;
		    			  ((LVAGridChaptersTab)subTab).setTabPosition(tabNumber);
		    			  ((LVAGridChaptersTab)subTab).setSubTabNumber(subTabNumber);
		    			  ((LVAGridChaptersTab)subTab).setSubSubTabNumber(position);
		    			  LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true); //addFragmentToCurrentFragment(fragment, fragmentTag, addToBackStack)
		    		  }
		    		  ((LVAGridChaptersTab)subTab).setMainVideoDetails(videos[position]);
		    	  }
		    	  else if (videos[position].getFilename().equals("List View")) {
		    		  Log.d("BRIDENO", "Open Grid All Tab!");
		    		  Fragment subTab = new LVAGridAllTab2();
		    		  if (subTabNumber == -1) {
		    			  LVATabUtilities.subTabBeingDisplayed = position;
		    			  LVATabUtilities.subSubTabBeingDisplayed = -1;
		    			  ((LVAGridAllTab2)subTab).setTabPosition(tabNumber);
		    			  ((LVAGridAllTab2)subTab).setSubTabNumber(position);
		    			  ((LVAGridAllTab2)subTab).setSubSubTabNumber(-1);
		    			  LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true); //addFragmentToCurrentFragment(fragment, fragmentTag, addToBackStack)
		    		  }
		    		  else { // Opening 3rd level
		    			  LVATabUtilities.subSubTabBeingDisplayed = position;
		    			  ((LVAGridAllTab2)subTab).setTabPosition(tabNumber);
		    			  ((LVAGridAllTab2)subTab).setSubTabNumber(subTabNumber);
		    			  ((LVAGridAllTab2)subTab).setSubSubTabNumber(position);
		    			  LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true); //addFragmentToCurrentFragment(fragment, fragmentTag, addToBackStack)
		    		  }
		    	  }
		    	  else if (videos[position].getFilename().equals("Thumbnail View")) {
		    		  Log.d("BRIDENO", "Open Thumbnail Tab!");
		    		  Fragment subTab = new LVAVideoTab();
		    		  if (subTabNumber == -1) {
		    			  Log.e("BRIDENO", "Position clicked - " + position);
		    			  LVATabUtilities.subTabBeingDisplayed = position;
		    			  LVATabUtilities.subSubTabBeingDisplayed = -1;
		    			  ((LVAVideoTab) subTab).setTabPosition(tabNumber);
		    			  ((LVAVideoTab) subTab).setSubTabNumber(position);
		    			  ((LVAVideoTab) subTab).setSubSubTabNumber(-1);
		    			  LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true); //addFragmentToCurrentFragment(fragment, fragmentTag, addToBackStack)
		    		  }
		    		  else { // Opening 3rd level
		    			  LVATabUtilities.subSubTabBeingDisplayed = position;
		    			  ((LVAVideoTab) subTab).setTabPosition(tabNumber);
		    			  ((LVAVideoTab) subTab).setSubTabNumber(subTabNumber);
		    			  ((LVAVideoTab) subTab).setSubSubTabNumber(position);
		    			  LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true); //addFragmentToCurrentFragment(fragment, fragmentTag, addToBackStack)
		    		  }
		    	  }
		    	  else if (videos[position].getFilename().equals("About Tab")) {
		    		  Log.d("BRIDENO", "Open About Tab!");
		    		  Fragment subTab = new LVAAboutTabPlain();
		    		  if (subTabNumber == -1) {
		    			  LVATabUtilities.subTabBeingDisplayed = position;
		    			  LVATabUtilities.subSubTabBeingDisplayed = -1;
		    			  ((LVAAboutTabPlain)subTab).setPosition(tabNumber);
		    			  ((LVAAboutTabPlain)subTab).subTabNumber = position;
		    			  ((LVAAboutTabPlain)subTab).subSubTabNumber = -1;
		    			  LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true); //addFragmentToCurrentFragment(fragment, fragmentTag, addToBackStack)
		    		  }
		    		  else { // Opening 3rd level
		    			  LVATabUtilities.subSubTabBeingDisplayed = position;
		    			  ((LVAAboutTabPlain)subTab).setPosition(tabNumber);
		    			  ((LVAAboutTabPlain)subTab).subTabNumber = subTabNumber;
		    			  ((LVAAboutTabPlain)subTab).subSubTabNumber = position;
		    			  LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true); //addFragmentToCurrentFragment(fragment, fragmentTag, addToBackStack)
		    		  }
		    	  }
		    	  else if (videos[position].getFilename().matches("VHX Collection|VHX Product")) {
		    		  Log.d("BRIDENO", "Open VHX Collection!");
		    		  Fragment subTab = new LVAVideoTab();
		    		  ((LVAVideoTab) subTab).setTabType("VHX View");
		    		  Log.d("BRIDENO", "Going to collection - " + videos[position].getID());
		    		  ((LVAVideoTab) subTab).setVHXCollectionOrProductID(videos[position].getFilename().replaceAll("\\s+","") + videos[position].getID()); // VHXCollection<ID> or VHXProduct<ID>
		    		  
		    		  LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true); //addFragmentToCurrentFragment(fragment, fragmentTag, addToBackStack)
		    	  }
		    	  
	    	}
	    };
	    
	    // The round button and the whole cell share one handler, so a tap anywhere on the cell
	    // navigates.
	    roundButton.setOnClickListener(goToAnotherViewClickHandler);
	    mainRL.setOnClickListener(goToAnotherViewClickHandler);
	}

	/**
	 * Adds a play video button (delete, cancel or download button depending on the download state).
	 */
	public void addPlayVideoButton(RelativeLayout mainRL, final RelativeLayout labelRL, final int position) {
		  // The button depends on the saved download state. A downloaded item can be opened and
		  // deleted, a downloading item can be cancelled, and any other item can be streamed or
		  // downloaded.
		  if (videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADED) { // Completed (on SD Card): play video and add delete button
			      ImageButton roundButton = addRoundButton(labelRL, position, "delete", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "ButtonHEX", viewProperties, "#999999")), Color.WHITE);
			      
			      // Tapping anywhere on the grid item opens the downloaded file
			      mainRL.setOnClickListener(new View.OnClickListener() {
			    	    // A downloaded PDF opens through a chooser for any app that handles
			    	    // "application/pdf". If no app can open it, nothing happens. Other types
			    	    // play from the local file.
			    	    public void onClick(View v ) {
			    	    	if (videos[position].getVideoType().equals("openPDF")) {
			        			File file = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[position].getS3Filename().replaceAll("\\s+",""));

			        			Intent target = new Intent(Intent.ACTION_VIEW);
			        			target.setDataAndType(Uri.fromFile(file),"application/pdf");
			        			target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			        			Intent intent = Intent.createChooser(target, "Open File");
			        			try {
			        				LVATabUtilities.mainActivity.startActivity(intent);
			        			} 
			        			catch (ActivityNotFoundException e) {
			        			}
			        		}
			        		else {
			        			LVATabUtilities.playVideoFromFile(videos[position].getS3Filename().replaceAll("\\s+",""));
				    	    	}
			    	    }
			    	});
				roundButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Create dialog - are you sure you'd like to remove this video?
						new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setTitle("Are you sure you would like to delete this video?")
						    .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
					    	        // "Yes" sits on the negative button and "Cancel" on the
					    	        // positive one. Only "Yes" deletes the file and redraws the
					    	        // tab.
					    	        public void onClick(DialogInterface dialog, int which) { 
						    			videos[position].deleteVideo(LVATabUtilities.context);
								    	LVATabUtilities.detachAndAttachFragment(tabNumber);
					    	        }
					    	   })
					    	   .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					    	       public void onClick(DialogInterface dialog, int which) { 
					    	           // Do nothing
					    	       }
					    	    })
					    	    
					    	    .show();
					}
				});
				  
		  }
		  else if (videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADING) { // Downloading to SD Card
			  // Add X button that cancels the download
			  ImageButton roundButton = addRoundButton(labelRL, position, "delete", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "ButtonHEX", viewProperties, "#999999")), Color.WHITE);
			  // Sets the shared index to this position before cancelling, because
			  // cancelVideoDownload matches tasks against it.
			  roundButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						LVATabUtilities.indexOfVideoToPlay = position;
						cancelVideoDownload();
					}
				});
		  }
		  else {
			    ImageButton roundButton = addRoundButton(labelRL, position, "download", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "ButtonHEX", viewProperties, "#999999")), Color.WHITE);

			      mainRL.setOnClickListener(new View.OnClickListener() {
			    	    public void onClick(View v ) {
			    	    	// PDFs cannot be streamed, so tapping one starts a download. Other
			    	    	// media streams by filename from time "0".
			    	    	if (videos[position].getVideoType().equals("openPDF")) {
			    	    		// Download PDF
			    	    		LVATabUtilities.indexOfVideoToPlay = position; // This is used when canceling a download
		    	        		downloadVideo();
			        		}
		        			else {
		        				LVATabUtilities.playVideo(videos[position].getFilename(), "0");
		        		    }
			    	    }
			    	});
			    roundButton.setOnClickListener(new View.OnClickListener() {
				 	   public void onClick(View v) {
						    Log.d("BRIDENO", "Round button clicked!");
							LVATabUtilities.indexOfVideoToPlay = position; // This is used when canceling a download
							downloadVideo();
						}
				});
		   }
	}

	/**
	 * Adds a purchase button (button that displays the right pointing arrow).
	 */
	public void addPurchaseButton(RelativeLayout mainRL, final RelativeLayout labelRL, final int position) {
		  // Uses the "HighlightHex" colour with the "forward" icon; the whole cell and the button
		  // share the handler below.
		  ImageButton roundButton = addRoundButton(labelRL, position,  "forward", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s","") + "HighlightHex", viewProperties, "#999999")), Color.WHITE); //(buttonType, width , buttonColor, imageColor)
	      
	        // Tapping anywhere on the grid item does the same as tapping the button
	        OnClickListener purchaseButtonClickHandler = new View.OnClickListener() {
	        	  public void onClick(View v ) {
	        		Log.d("BRIDENO", "Main RL Clicked! Tag - " + position); // Position of the item we clicked
	        		
	        		// Show details screen if there's a detailed description or a preview video, otherwise start the purchase directly
	        		if (tabType.equals("VHX View") == true || videos[position].getUnformattedDescription().length() > 5 || (videos[position].getPreviewVideo().equals("No Preview Video") == false && videos[position].getPreviewVideo().equals("") == false) ) {
	        			// The details screen opens for any VHX view, a description longer than 5
	        			// characters, or a preview value other than "" and "No Preview Video".
	        			// Otherwise the purchase starts directly with the "HighlightHEX" colour.
	        			LVATabUtilities.indexOfVideoToPlay = position;
	        			showDetailsScreen(videos[position]);
	        		}
		        	else LVATabUtilities.purchaseVideo(videos[position].getProductId(), videos[position], Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", viewProperties, "#1E1E1E")), Color.WHITE, Color.WHITE, Color.WHITE);
		        }
		      };
	        
	      mainRL.setOnClickListener(purchaseButtonClickHandler);
	      roundButton.setOnClickListener(purchaseButtonClickHandler);
	}
	
	public void addDownloadPDFMP3Button(RelativeLayout thumbnailRL, final RelativeLayout labelRL, final int position) {
		  
	}
	
	
	public ImageButton addRoundButton(RelativeLayout containerRL, int position, String buttonType, int backgroundColor, int tintColor) {
		// createRoundButton builds the button at roundButtonWidth. The rules here pin it to the
		// right edge, centred vertically, with a 25 px right margin, and the container must be a
		// RelativeLayout.
		ImageButton roundButton = LVATabUtilities.createRoundButton(buttonType, roundButtonWidth, backgroundColor, tintColor);
	      
	     ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	     ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	      ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
	   ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).rightMargin = 25;
	      containerRL.addView(roundButton);
	      
	      // DownloadTask finds this button through the tag to turn it into a cancel button. Each
	      // cell gets one round button, so the lookup within a cell finds this one.
	      roundButton.setTag("RoundButton"); // Setting the tag allows this button to be found with findViewWithTag
	      
	      return roundButton;
	}

	
	public void hideRunningTime(RelativeLayout mainRL) {
		Log.e("BRIDENO", "Hiding running time 2");
		TextView runningTimeView = (TextView) mainRL.findViewById(R.id.labelRunningTime);
		// INVISIBLE keeps the running-time view's space, so the label layout does not shift.
		runningTimeView.setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * Adds a full-width row with one centred 16 dp header, coloured from "GridViewHeaderHEX" and
	 * "GridViewHeaderTextHEX". It has no tag, so index lookups skip it.
	 */
	public void addSectionHeaderToTableLayout(String sectionHeader) {
		TextView sectionHeaderTV = new TextView(LVATabUtilities.context);
		sectionHeaderTV.setText(sectionHeader);
		sectionHeaderTV.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderHEX", viewProperties, "#FFFFFF")));
		sectionHeaderTV.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderTextHEX", viewProperties, "#1E1E1E")));
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		sectionHeaderTV.setLayoutParams(linearLayoutParams);
		((LinearLayout.LayoutParams) sectionHeaderTV.getLayoutParams()).setMargins(25, 5, 25, 10);
		sectionHeaderTV.setPadding(10, 10, 10, 10);
		sectionHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		sectionHeaderTV.setGravity(Gravity.CENTER);
		TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
		tableRowParams.setMargins(1, 1, 1, 1);
		TableRow tableRow = new TableRow(LVATabUtilities.context);
		tableRow.addView(sectionHeaderTV, tableRowParams);
		tableLayout.addView(tableRow);
	}
	
	/**
	 * Returns how many minimum-width thumbnails fit across the screen, rounded down. The short
	 * side is used in portrait and the long side in landscape.
	 */
	public int calculateNumberOfColumns() {
		int width, height;
		
		int[] PhoneScreenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
		width = PhoneScreenSize[0];
	    height = PhoneScreenSize[1];
	    // A thumbnail needs at least 300 dp. Example: at density 3 that is 900 px, so a 1080x1920
	    // px screen gives 1080 / 900 = 1 column in portrait and 1920 / 900 = 2 in landscape.
	    int minimumThumbnailWidth = (int) (300 * LVATabUtilities.getScreenDensity());
		int numberOfColumns;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
			int smallestOfTheTwo = Math.min(width, height);
			numberOfColumns = smallestOfTheTwo / minimumThumbnailWidth;
		}
		else {
			int biggestOfTheTwo = Math.max(width, height);
			numberOfColumns = biggestOfTheTwo / minimumThumbnailWidth;
		}
		return numberOfColumns;
	}
	
	/**
	 * Marks every item whose filename, minus its last four characters, appears in the URL.
	 * "intro.mp4" matches any URL containing "intro". It then logs and persists the whole array.
	 */
	public void updateFileSize(String urlBeingDownloaded, int fileSize) {
		for (int i = 0; i < videos.length; i++) {
			if (urlBeingDownloaded.contains(videos[i].getFilename().substring(0, videos[i].getFilename().length() - 4))) { // Compare without the file extension
				videos[i].setFileSize(fileSize);
			}
		}
		printFileSizes();
		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");
	}
	
	
	/**
	 * Returns the item's download state code, compared elsewhere with
	 * LVAConstants.VIDEO_DOWNLOADED and VIDEO_DOWNLOADING.
	 */
	public int isVideoDownloaded(int position) {
			  return videos[position].isDownloaded(LVATabUtilities.mainActivity);
	}
	
	/**
	 * Scans every row and cell for the cell whose integer tag equals the index. Headers and filler
	 * cells have no tag, so the resulting exceptions are caught and skipped. Requires tableLayout
	 * to be non-null.
	 */
	public View getGridViewItemFromTableLayout(int index) {
		View gridViewItem = null;
		for (int row = 0; row < tableLayout.getChildCount(); row++) {
			TableRow tableRow = (TableRow) tableLayout.getChildAt(row);
			for (int column = 0; column < tableRow.getChildCount(); column++) {
				gridViewItem = tableRow.getChildAt(column);
				try {
					if (gridViewItem.getTag().equals(index)) {
						return gridViewItem;
					}
				}
				catch (Exception e) {
					// Do nothing
				}
			}
		}
		// Returns a bare View instead of null when nothing matches, so callers can call
		// findViewById and get null back.
		return new View(LVATabUtilities.context);
	}
	
	public void setTabPosition(int tabPosition) {
		tabNumber = tabPosition;
	}
	
	public void setSubTabNumber(int subTabPos) {
		subTabNumber = subTabPos;
	}
	
	public void setSubSubTabNumber(int subSubTabPos) {
		subSubTabNumber = subSubTabPos;
	}
	
	public void setTabType(String theTabType) {
		tabType = theTabType;
	}
	
	public String getVHXCollectionOrProductID() {
		return vhxCollectionOrProductID;
	}
	
	/**
	 * Expects the whitespace-free filename plus ID form, such as "VHXCollection42", because it is
	 * used as a vhxItems key and for download matching.
	 */
	public void setVHXCollectionOrProductID(String collectionID) {
		vhxCollectionOrProductID = collectionID;
	}
	
	/**
	 * Logs each item's display name and stored file size, as called from updateFileSize.
	 */
	public void printFileSizes() {
		for (int index = 0; index < videos.length; index ++) {
			Log.d("BRIDENO", videos[index].getDisplayName() + " filesize - " + videos[index].getFileSize());
		}
	}
}
