/*
 * Shows one tab's chapters as a full-screen list of videos; tapping a row either opens a
 * sub-chapter grid or starts playback, and downloads run in the background with progress drawn on
 * their row. onCreateView builds the layout and loads the video array from the tab's data file,
 * then overlays sizes saved in SharedPreferences. onActivityCreated then attaches the adapter and
 * the click handling. The chosen row lives in the static indexOfVideoToPlay, which streamVideo,
 * playVideoFromFile, playEmbeddedVideo and downloadVideo all read, so it must be set before any of
 * them runs. Download tasks sit in a static list shared by every instance, and onPause writes the
 * array back under the same key onCreateView reads.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;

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
 * Button touches received through LVAButtonTouchHandlerInterface are passed on to the sub-chapter
 * fragment this tab opened.
 */
public class LVAListViewChapterTab extends Fragment implements LVAVideosTabInterface, LVAButtonTouchHandlerInterface {
	/**
	 * Fragments need a public no-argument constructor so the system can recreate them, so the tab
	 * number is supplied afterwards through setTabPosition.
	 */
	public LVAListViewChapterTab() {
	}

	ListView listView;
	public LVAVideo[] videos;
	/**
	 * Static, so every instance and the download tasks see the same selected row.
	 */
	public static int indexOfVideoToPlay = 0;
	/**
	 * DownloadTask compares this with its own tab so that progress is drawn only while that tab is
	 * the one shown.
	 */
	public static int selectedTab;
	
	/**
	 * Together with TAB_IN_MIDDLE_OF_REFRESH, this limits onResume to one detach/attach refresh
	 * per pause and resume.
	 */
	private Boolean TAB_REFRESHED;
	private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	
	/**
	 * Static so tasks outlive a rebuilt view; onActivityCreated points each one at the new list.
	 */
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	
	/**
	 * Replaced on every onCreateView, so the most recently created instance sets the values all
	 * instances share.
	 */
	static Map<String, String> viewProperties = new HashMap<String, String>();

	/**
	 * Chooses the files and keys this tab uses; for tab 2 they are "properties_tab2", "tab2data"
	 * and the preference key "LVAGridViewTab2".
	 */
	private int tabNumber;

	/**
	 * Set only when a "blank" row is clicked; getIabHelper and processButtonTouch both read it.
	 */
	LVAGridChaptersTab subChapterTab;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAListViewTab onCreateView()");
		viewProperties = LVATabUtilities.readPropertiesFile(("properties_tab" + tabNumber));
		
		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
		relativeLayout.setId(LVAConstants.FRAGMENT_CONTAINER);
		RelativeLayout.LayoutParams mainLayoutLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(mainLayoutLayout);

		// Added before the list, so it is drawn beneath it; RelativeLayout draws its children in
		// the order they were added.
		RelativeLayout backgroundImageLayout = new RelativeLayout(getActivity());
		backgroundImageLayout.setId(R.id.backgroundImage);
		RelativeLayout.LayoutParams backgroundImageLayoutLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		backgroundImageLayout.setLayoutParams(backgroundImageLayoutLayout);
		relativeLayout.addView(backgroundImageLayout);

		
		// The adapter is attached later in onActivityCreated, once screen size is available.
		listView = new ListView(getActivity());
		
		relativeLayout.addView(listView);
		
		Log.d("BRIDENO", "Reading video variables from file");
		videos = LVATabUtilities.readVideoVariables(("tab" + tabNumber + "data"));

		Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");
		// The order matters: the base data is read first, then sizes stored by onPause are laid
		// over it under the same key.
		videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridViewTab" + tabNumber);
		
		LVATabUtilities.setUpTabBackground(relativeLayout, viewProperties);
		
		return relativeLayout;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each task captured the list that existed when it was made; after a rebuild that view is
		// gone, so they are rebound here to keep progress updates visible.
		for (int i = 0; i < downloadTasks.size(); i++) {
			downloadTasks.get(i).setListView(listView);
		}
		
		// Element 0 holds the width and element 1 the height.
		int [] screenSize = LVAButtonGroup.getScreenSize(getActivity());
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
		
		listView.setAdapter(null);
		TextView textView = new TextView(getActivity());
		int h = (int)(0.1 * screenHeight);
		textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h));
		textView.setText("pad");
		
		// The list takes the full height and only the width its rows need.
		listView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// Screen size and the tab properties are passed on so the adapter can size and style each
		// row.
		listView.setAdapter(new LVAListViewChapterArrayAdapter(getActivity(), videos, screenWidth, screenHeight,viewProperties));
		
		listView.setDivider(null);
		listView.setDividerHeight(0);
		// A selector whose draw does nothing, so pressed or selected rows show no highlight.
		listView.setSelector(new Drawable() {
			@Override public void draw(Canvas canvas) {}
			@Override public void setAlpha(int alpha) {}
			@Override public void setColorFilter(ColorFilter cf) {}
			@Override public int getOpacity() { return 0; }
		});
		
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position <= videos.length) {
						//Let's the other parts of LVA know it was touched
						LVATabUtilities.indexOfVideoToPlay = position;
						// The class's own static copy is also set, because the play and download
						// methods index videos through it.
						indexOfVideoToPlay = position;
						
						
						// A filename of "blank" marks a row that groups sub-chapters instead of
						// holding a playable file.
						if (videos[indexOfVideoToPlay].getFilename().equals("blank")) {
							// The new grid is given the parent tab number, this row's index as its
							// sub-tab number, and this row's video details.
							subChapterTab = new LVAGridChaptersTab();
							subChapterTab.setTabPosition(tabNumber);
							subChapterTab.setSubTabNumber(indexOfVideoToPlay);
							subChapterTab.setMainVideoDetails(videos[indexOfVideoToPlay]);
							//Switch to a subChapterTab
							getFragmentManager().beginTransaction().add(android.R.id.content, subChapterTab, "Preview").addToBackStack("Videos").commit();
						} else {
							//Directly play the video
							streamVideo();
						}
						
					}
				}
			}
		);
		
		listView.getContext().getResources().getDisplayMetrics();
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Detaches the adapter so the list stops holding its rows once the fragment is gone.
		listView.setAdapter(null);
	}
	
	/**
	 * Whenever the fragment may have been paused (example being the dialog box popped up after a video downloads), we refresh the tabs to show changes in the downloads
	 */
	public void onResume() {
		super.onResume();
		// Static hook: the sub-chapter list calls back into whichever chapter tab resumed most
		// recently.
		LVAListViewSubChapterTab.videosTabInterface = this;
		try {
			// Trace: after a real pause both flags are false, so both are set and detach/attach
			// rebuilds the view. The detach's own onPause keeps TAB_REFRESHED because a refresh is
			// in progress, and the next onResume takes the else branch to clear that flag.
			if (TAB_REFRESHED == false && TAB_IN_MIDDLE_OF_REFRESH == false) {
				TAB_REFRESHED = true;
				TAB_IN_MIDDLE_OF_REFRESH = true;
				getFragmentManager().beginTransaction().detach(this).attach(this).commit();
			} else {
				TAB_IN_MIDDLE_OF_REFRESH = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onPause() {
		super.onPause();
		// Saves the file sizes on every pause so that a recreated view reads them back.
		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, ("LVAGridViewTab" + tabNumber));
		if (TAB_IN_MIDDLE_OF_REFRESH == false)
			TAB_REFRESHED = false;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("BRIDENO", "Config Changed!");
		try {
			// Detach and attach rebuild the view, so onActivityCreated recomputes row sizes from
			// the new screen dimensions.
			getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void streamVideo() {
		Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
		// The replaces apply anywhere in the name, not only the extension: "clip.mp4" becomes
		// "clip.webm", and "mp4clip.mp4" becomes "webmclip.webm".
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", videos[indexOfVideoToPlay].getFilename().replace("mp4", "webm").replace("m4v", "webm"));
		// The start time is passed as the string "0", so playback starts at the beginning.
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		startActivity(intent);
	}

	
	public void playVideoFromFile() {
		Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
		// Builds the same path DownloadTask writes to: the display name "Basic Guard" becomes
		// "<external files dir>/BasicGuard.mp4".
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", getActivity().getExternalFilesDir(null) + "/" + videos[indexOfVideoToPlay].getDisplayName().replaceAll("\\s+","") + ".mp4");
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		startActivity(intent);
	}
	public void playEmbeddedVideo() {
		Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
		// Passes the filename unchanged, with no path or extension rewriting.
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", videos[indexOfVideoToPlay].getFilename());
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		startActivity(intent);
	}
	
	
	/**
	 * Download the selected video if connected to the internet
	 */
	public void downloadVideo() {
		Log.d("BRIDENO", "LVAListViewTab downloadVideo()");
		
		//Check whether another download is already running
		Boolean downloadInProgress = false;
		// Scans the whole list; one task still running is enough to set the flag.
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == (AsyncTask.Status.RUNNING)) {
				downloadInProgress = true;
			}
		}
		
		// The dialog only informs; execution still falls through and creates the new task.
		// AsyncTask.execute runs tasks one at a time on its default serial executor, so the new
		// task waits behind the running one.
		if (downloadInProgress == true) {
			Log.d("BRIDENO", "Another download is currently in progress!");
			TextView textView = new TextView(getActivity());
			AlertDialog.Builder dialogBox = 
					new AlertDialog.Builder(getActivity(),
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setTitle("Another download is currently in progress!")
							.setMessage("This download will start once your other downloads are complete.")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
							// An empty handler; the button only dismisses the dialog.
							public void onClick(DialogInterface dialog, int which) {
								}
							});
			dialogBox.show();
		}
		
		//Start downloading the video file
		if (isConnected() == true) {
			Log.d("BRIDENO", "Starting download task");
			// The task copies the current tab and indexOfVideoToPlay when it is constructed, so
			// later clicks do not change which row it updates or which file it writes.
			DownloadTask downloadTask = new DownloadTask(getActivity());
			downloadTasks.add(downloadTask);
			// The video's filename is used directly as the download URL.
			downloadTasks.get(downloadTasks.size() - 1).execute(videos[indexOfVideoToPlay].getFilename());
		} else {
			Log.d("BRIDENO", "Not connected to the internet");
			AlertDialog.Builder dialogBox = 
					new AlertDialog.Builder(getActivity(),
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setTitle("Please make sure you are connected to the internet.")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								}
							});
			dialogBox.show();
		}
	}
	
	/**
	 * Returns true when either the mobile or the Wi-Fi network is connected or connecting.
	 */
	public Boolean isConnected()
	{		
		Boolean connected = null;
	    ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // null on Wi-Fi-only devices
	    boolean mobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
        boolean wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

        System.out.println(mobile + " net " + wifi);

        if (mobile || wifi) {
            connected = true;
        } else {
            connected = false;
        }

	    return connected;
	}
	
	/**
	 * An inner class, so it reads the outer videos array and getActivity(). doInBackground returns
	 * null on success and an error message otherwise, and onPostExecute branches on that value.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, String> {

	    private Context context;
	    
	    private ListView listView;
	    private int tab;
	    private int index;
		private String urlBeingDownloaded;
	    
	    public DownloadTask(Context context) {
	        this.context = context;
	        // This is only the starting list; setListView swaps it when the fragment's view is
	        // rebuilt.
	        this.listView = LVAListViewChapterTab.this.listView;
	        this.tab = tabNumber;
	        this.index = indexOfVideoToPlay;
	    }

	    @Override
	    protected String doInBackground(String... sUrl) {
	        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        // A partial wake lock keeps the CPU running during the download; the outer finally
	        // releases it on every path, early returns included.
	        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	        wakeLock.acquire();
	        try {
	        InputStream input = null;
	        OutputStream output = null;
	        HttpURLConnection connection = null;
	        try {
	        	Log.d("BRIDENO", "LVAListViewTab doInBackground(" + sUrl[0] + ")");
	            URL url = new URL(sUrl[0]);
	            connection = (HttpURLConnection) url.openConnection();
	            connection.connect();

	            Log.d("BRIDENO", "LVAListViewTab connection.getResponseCode() - " + connection.getResponseCode());
	            // expect HTTP 200 OK, so we don't mistakenly save error report
	            // instead of the file
	            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	                // Returning here still runs the inner finally, which disconnects, and the
	                // outer finally, which releases the lock.
	                return "Server returned HTTP " + connection.getResponseCode()
	                        + " " + connection.getResponseMessage();
	            }

	            this.urlBeingDownloaded = sUrl[0];
	            // this will be useful to display download percentage
	            // might be -1: server did not report the length
	            int fileLength = connection.getContentLength();
	            
	            // Records the reported length in the shared array, which onPause then saves to
	            // preferences.
	            videos[index].setFileSize(fileLength);

	            // download the file
	            input = connection.getInputStream();
	            // The file name follows the same rule as playVideoFromFile, so a finished download
	            // can be played from that path.
	            output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getDisplayName().replaceAll("\\s+","") +".mp4");

	            // Reads the body in 4 KB chunks.
	            byte data[] = new byte[4096];
	            long total = 0;
	            int count;
	            // Progress example: with fileLength 2,000,000 and total 500,000,
	            // 500,000*100/2,000,000 gives 25. total is a long, so total*100 does not overflow
	            // on large files.
	            while ((count = input.read(data)) != -1)
	            {
	                //Get total bytes downloaded
	                total += count;
	                //Publish progress
	                if (fileLength > 0) // only if total length is known
	                    publishProgress((int) (total * 100 / fileLength));
	                output.write(data, 0, count);
	            }
	        } catch (Exception e) {
	            // Any exception, including a malformed URL or an I/O error, becomes the returned
	            // message, so the task never throws to its caller.
	            return e.toString();
	        } finally {
	            try {
	                // Closes output before input; an IOException from either close is swallowed so
	                // disconnect still runs.
	                if (output != null)
	                    output.close();
	                if (input != null)
	                    input.close();
	            } catch (IOException ignored) {
	            }

	            if (connection != null)
	                connection.disconnect();
	        }
	        // Null is the success signal that onPostExecute checks.
	        return null;
	        } finally {
	            wakeLock.release();
	        }
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
			try {
				super.onProgressUpdate(progress);
				//Only update the rows if this task's tab is the one being shown
				if (tab == selectedTab) {
			    // Only visible rows have child views, and child i shows adapter position first+i;
			    // with first=3 and index=5, child 2 is the row updated.
			    int visibleChildCount = listView.getChildCount();
			    int first = listView.getFirstVisiblePosition();
			    
			    //We can be smarter about our loops by looking only at the ones that are visible instead of going through the whole list.
				for (int i = 0; i < visibleChildCount; i++) {
					int newIndex = first + i;
					if (newIndex == index) {
						//Progress bar background down in ProgressBar
						RelativeLayout mRelativeLayout = (RelativeLayout) listView.getChildAt(i).findViewById(R.id.progressViewLayout);
						// Switches the row into its download look: a grey overlay at 90% opacity,
						// the label and download icon hidden, and the bar and "Downloading..."
						// text shown.
						mRelativeLayout.setVisibility(View.VISIBLE);
	    				mRelativeLayout.setBackgroundColor(Color.parseColor("#999999"));
	    				mRelativeLayout.setAlpha((float) 0.90);
	    				
	    				TextView label = (TextView)listView.getChildAt(i).findViewById(R.id.label);
	    				label.setVisibility(View.GONE);
	    				
	    				//Progress bar in ListViewTab layout
	    			    ProgressBar mProgressBar = (ProgressBar)listView.getChildAt(i).findViewById(R.id.progressBar);
	    		        mProgressBar.setProgress(progress[0]);
		    			//Downloading text in ListViewTab layout
		    			final TextView textView = (TextView)listView.getChildAt(i).findViewById(R.id.downloadingLabel);
		    			textView.setText("Downloading...");
		    			
		    			//Download Symbol in ListViewTab
		    			ImageView downloadSymbolImageView = (ImageView)listView.getChildAt(i).findViewById(R.id.downloadSymbol);
		    			downloadSymbolImageView.setVisibility(View.GONE);
					}
				}
				}
			} catch (IllegalStateException e) {
				// Both catches only log, so a progress tick that arrives while the list or
				// activity is unavailable is dropped.
				Log.d("BRIDENO", "LVAListViewTab onProgressUpdate()");
				Log.d("BRIDENO", "getListView() not ready");
			} catch (NullPointerException e) {
				Log.d("BRIDENO", "LVAListViewTab onProgressUpdate()");
				Log.d("BRIDENO", "getActivity() is null");
			}
	    }


	    @Override
	    protected void onPostExecute(String result) {
			try {
		    	
		    	// Fallback size used when the activity is gone and getScreenSize throws.
		    	int screenWidth = 500;
		    	int screenHeight = 500;
		    	
				try {
					int [] screenSize = LVAButtonGroup.getScreenSize(getActivity());
				    screenWidth = screenSize[0];
				    screenHeight = screenSize[1];
				} catch (NullPointerException e) {
					Log.d("BRIDENO", "LVAListViewTab onPostExecute() Activity isn't ready for getScreenSize() call");
				}

			    
		    	//Set download symbol
				//check result for success or fail status
				if (result == null) {
			        // Shown with the context given at construction, so it does not depend on this
			        // fragment still being attached.
			        Toast.makeText(context,"Download complete!", Toast.LENGTH_LONG).show();			    	
				} else {
					Log.d("BRIDENO", "Download error: " + result);
				} 

				int visibleChildCount = listView.getChildCount();
			    int first = listView.getFirstVisiblePosition();
			    
			    for (int i = 0; i < visibleChildCount; i++) {
			    	int newIndex = first + i;
    				if (newIndex == index) {
    					RelativeLayout mRelativeLayout = (RelativeLayout) listView.getChildAt(i).findViewById(R.id.progressViewLayout);
    					mRelativeLayout.setVisibility(View.GONE);
    					
    					//Download Symbol in ListViewTab layout
    					final ImageView downloadSymbol = (ImageView)listView.getChildAt(i).findViewById(R.id.downloadSymbol);
    					
    					// A return value of 2 selects the play icon; any other value selects the
    					// download icon.
    					if (videos[index].isDownloaded(getActivity()) == 2) {
    						downloadSymbol.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play));
    					} else {
    						downloadSymbol.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_download));
    					}

    					// Padding is 1% of the smaller screen side: at 1080x1920 it is min(19.2,
    					// 10.8), which truncates to 10.
    					int padding = (int) Math.min(screenHeight * 0.01, screenWidth * 0.01);
    					downloadSymbol.setPadding(padding, padding, padding, padding);
    					
	    				downloadSymbol.setVisibility(View.VISIBLE);

	    				//Show label
		    			TextView label = (TextView)listView.getChildAt(i).findViewById(R.id.label);
		    			label.setVisibility(View.VISIBLE);
	    			}
		    	}
	        } catch (IllegalStateException e) {
	        	//Thrown when the fragment is not attached to an activity
				Log.d("BRIDENO", "DownloadTask onPostExecute() LVAListViewTab not attached to activity to remove progress views");

			}

	    }

		/**
		 * Called from onActivityCreated so a running task updates the list that is currently
		 * shown.
		 */
		public void setListView(ListView listView) {
			this.listView = listView;
		}
	}
	
	public int isVideoDownloaded(int index) {
		// Returns the video's isDownloaded code unchanged; the meaning of each value belongs to
		// LVAVideo.
		return (videos[index].isDownloaded(getActivity()));
	}
	
	public void printFileSizes() {
		Log.d("BRIDENO", "DEBUG printFileSizes()");
		for (int i = 0; i < videos.length; i++) {
			Log.d("BRIDENO", "videos[" + i + "].fileSize - " + videos[i].getFileSize());
		}
	}
	
	public void updateFileSize(String urlBeingDownloaded, int fileLength) {
		Log.d("BRIDENO", "updateFileSize()");
		Log.d("BRIDENO", "urlBeingDownloaded - " + urlBeingDownloaded);
		Log.d("BRIDENO", "fileLength - " + fileLength);

		for (int i = 0; i < videos.length; i++) {
			Log.d("BRIDENO", "videos[" + i + "].getFilename() - " + videos[i].getFilename());
			// A substring match, so every video whose filename contains the URL gets the size, not
			// only an exact match.
			if (videos[i].getFilename().contains(urlBeingDownloaded)) {
				Log.d("BRIDENO", "Updating video " + i + " with file size " + fileLength);
				videos[i].setFileSize(fileLength);
			}
		}
		// Saves right away under the tab's key, so the new size survives without waiting for
		// onPause.
		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);
	}

	public int videoCount() {
		return videos.length;
	}

	public LVAVideo getVideo(int index) {
		return videos[index];
	}

	public void setTabPosition(int tabNumber) {
		this.tabNumber = tabNumber;
	}

	public IabHelper getIabHelper() {
		// Requires a "blank" row to have been clicked first, since that is the only place
		// subChapterTab is set.
		return subChapterTab.getIabHelper();
	}
	
	/**
	 * Left empty; this tab takes no action on inventory results.
	 */
	public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory) {
	}
	
	public void processButtonTouch(String buttonTouched) {
		Log.d("BRIDENO", "LVAListViewChapterTab buttonTouched() - " + buttonTouched);
		// Looks up whichever fragment now holds the opened sub-chapter tab's id and sends the
		// touch to it.
		LVAListViewSubChapterTab currentListViewSubChapter = (LVAListViewSubChapterTab) getFragmentManager().findFragmentById(subChapterTab.getId());
		currentListViewSubChapter.processButtonTouch(buttonTouched);
	}
}
