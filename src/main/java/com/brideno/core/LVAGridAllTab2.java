/*
 * A one-column grid fragment that shows one level of a nested tab of videos. The level is given by
 * the tab, sub-tab and sub-sub-tab numbers, with -1 meaning "not at that depth". The setters must
 * fill these numbers before onCreateView loads the level's properties and video array from
 * LVATabUtilities and builds the grid. Taps on cell buttons reach handleButtonTouch as
 * "|"-separated tag strings. Each tap previews, shows details, buys, downloads, plays, deletes or
 * opens the video, or passes the tap to a pushed child fragment. Downloads run as DownloadTask
 * instances kept in a static list that outlives the fragment, and file sizes are saved to shared
 * preferences so they survive re-creation.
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
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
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
import android.widget.GridView;
import android.widget.ImageButton;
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

/**
 * Acts as the preview player's prepared listener and touch listener. Implements
 * LVAVideosTabInterface so the grid adapter can read videos and download state through getVideo,
 * videoCount and isVideoDownloaded.
 */
public class LVAGridAllTab2 extends LVAFragment implements MediaPlayer.OnPreparedListener, View.OnTouchListener, LVAVideosTabInterface {

	GridView gridView;

	int heightToSetProgressLayoutTo = -1;

	private String[] parentProductTitle;
	private String[] parentProductPrice;
	private String[] productTitle;
	private String[] productPrice;

	/**
	 * Filled in onCreateView from the tab data and then overlaid with stored file sizes. Every
	 * position-based lookup in this class indexes into it.
	 */
	public LVAVideo[] videos;
	
	/**
	 * Static so that downloads started from one instance can still be found and rebound after the
	 * fragment is rebuilt. Each task records the tab coordinates that created it.
	 */
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	
	/**
	 * Holds the child fragment last pushed by a DETAILS or "List View" tap. handleButtonTouch
	 * forwards taps to it when they belong to a deeper level.
	 */
	Fragment subTab;
	
	/**
	 * Shared by all instances and replaced on each onCreateView. onPrepared anchors it to the
	 * preview pane, onTouch shows it and onStop hides it.
	 */
	static LVAMediaController controller;
	
	/**
	 * The default -1 for the sub and sub-sub numbers means this fragment is at a shallower level.
	 * For example, (2, -1, -1) is the top of tab 2.
	 */
	public int tabNumber = -1;
	public int subTabNumber = -1;
	public int subSubTabNumber = -1;

	private Boolean TAB_REFRESHED = true;
	private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;

	public Map<String, String> viewProperties = new HashMap<String, String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAGridAllTab onCreateView");
		
		Log.d("BRIDENO", "LVAGridAllTab tabNumber - " + tabNumber);
		Log.d("BRIDENO", "LVAGridAllTab subTabNumber - " + subTabNumber);
		Log.d("BRIDENO", "LVAGridAllTab subSubTabNumber - " + subSubTabNumber);
		
		// The three coordinates must be set before this point, because both lookups are keyed on
		// them.
		viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);
		videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
		
		// The four keys are filled only when ButtonHEX is missing. A level that defines ButtonHEX
		// but not the other keys keeps its gaps.
		if (viewProperties.get("ButtonHEX") == null) {  
			// Fall back to the app-wide grid colours
			viewProperties.put("ButtonHEX", LVATabUtilities.getAppProperty("GridViewButtonHEX"));
			viewProperties.put("CellColourHEX", LVATabUtilities.getAppProperty("GridViewCellColourHEX"));
			viewProperties.put("ButtonTextHEX", LVATabUtilities.getAppProperty("GridViewButtonTextHEX"));
			viewProperties.put("ChapterViewCellTextHEX", LVATabUtilities.getAppProperty("GridViewCellTextHEX"));
		}

		// Update videos array's file sizes from shared preferences
		Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");
		// Overlays file sizes stored by earlier runs, so sizes learned during downloads are not
		// lost when the tab data is reloaded.
		videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "");
		
		// A new controller is built for every view creation and replaces the static one that
		// earlier instances used.
		controller = new LVAMediaController(LVATabUtilities.mainActivity);
		
		return setUpGridView(inflater, container);
		
	}
	
	@Override
	public void onPause () {
		// Persisting here pairs with the read in onCreateView and keeps any sizes set by
		// updateFileSize or a running download.
		super.onPause();
		
		// Write video array to shared preferences
		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");
	}
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		Log.d("BRIDENO", "LVAGridAllTab onAttach()");
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("BRIDENO", "LVAGridAllTab onActivityCreated START");
		
		// The grid view is recreated with the fragment, while download tasks live on in the static
		// list. Any task started from this same tab level is pointed at the new grid, so its
		// progress and completion updates land on visible cells.
		for(int i=0; i<downloadTasks.size(); i++) {
			Log.d("BRIDENO", "downloadTask[" + i + "] tabNumber - " + downloadTasks.get(i).downloadTaskTabNumber);
			Log.d("BRIDENO", "downloadTask[" + i + "] subTabNumber - " + downloadTasks.get(i).downloadTaskSubTabNumber);
			Log.d("BRIDENO", "downloadTask[" + i + "] subSubTabNumber - " + downloadTasks.get(i).downloadTaskSubSubTabNumber);
			
			if (downloadTasks.get(i).downloadTaskTabNumber == tabNumber &&
					downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber	&& 
					downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber) {
				Log.d("BRIDENO", "Updating this download task!");
				downloadTasks.get(i).downloadTaskGridView = gridView;
			}
		}
		
		Log.d("BRIDENO", "LVAGridAllTab onActivityCreated END");
	}

	@Override
	public void onResume() {

		Log.d("BRIDENO", "LVAGridAllTab onResume");

		super.onResume();

		// Only for one specific SKU value is the level's data reloaded and the stored sizes
		// reapplied on every resume. Other apps keep the array built in onCreateView.
		if (LVATabUtilities.getAppProperty("SKU").equals("NickLorenzKnots")) {
			this.videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
			this.videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "");
		}

		// Forces the adapter to rebind every visible cell, so download state that changed while
		// paused is redrawn.
		gridView.invalidateViews();

	}

	/**
	 * Returns true as soon as any task in the static list, from any tab, reports RUNNING. Tasks
	 * that have finished report FINISHED and do not count.
	 */
	static public Boolean downloadInProgress() {

		Boolean downloadRunning = false;

		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING)
				downloadRunning = true;
		}

		return downloadRunning;
	}

	/**
	 * Cancels with interruption every task whose captured index equals the current video index. It
	 * then deletes that video's file and reattaches the tab fragment so the grid is rebuilt with
	 * the video no longer downloaded.
	 */
	public void cancelVideoDownload() {

		Log.d("BRIDENO", "CANCEL VIDEO DOWNLOADED");

		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).index == LVATabUtilities.indexOfVideoToPlay)
				downloadTasks.get(i).cancel(true);
		}

		// delete video
		videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.context);
		
		LVATabUtilities.detachAndAttachFragment(tabNumber);
	}

	/**
	 * Starts a download of the video at indexOfVideoToPlay. If another task is running, an
	 * informational dialog is shown first.
	 */
	public void downloadVideo() {

		Boolean downloadRunning = false;

		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
				downloadRunning = true;
			}
		}

		if (downloadRunning) {

			new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
			.setTitle("Another download is currently in progress!")
			.setMessage("This download will start once your other downloads are complete.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}

			// The task is created, listed and executed whether or not the dialog appeared.
			// execute() places it on AsyncTask's default executor. The task captures the current
			// tab coordinates and indexOfVideoToPlay in its constructor and field initialisers.
			DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
			downloadTasks.add(downloadTask);

			// The URL to fetch comes from LVATabUtilities for the chosen index; doInBackground
			// receives it as sUrl[0].
			String filenameToDownload = LVATabUtilities.getDownloadFilename(videos, LVATabUtilities.indexOfVideoToPlay);

			Log.d("BRIDENO", "Downloading - " + filenameToDownload);

			downloadTask.execute(filenameToDownload);
		
	}

	/**
	 * Inflates the grid layout, sizes its spacing from the screen dimensions and attaches
	 * LVAGridAllArrayAdapter2, which reads cells back through this fragment's interface methods.
	 */
	public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {

		Log.d("BRIDENO", "setUpGridView  TAB " + tabNumber);

		int hspacing, vspacing;

		final int[] screenDimensions = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
		final int screenWidth = screenDimensions[0];
		final int screenHeight = screenDimensions[1];

		ViewGroup gridAllTab;
		int columns;

		// Both branches inflate the same layout with one column. Only the larger branch fills the
		// header image and title, and it uses a smaller vertical gap.
		if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined") {

			Log.d("BRIDENO", "Device size - small");

			gridAllTab = (ViewGroup)inflater.inflate(
				R.layout.fragment_grid_all_small,
				container, false);

			columns = 1;
			// 1.5% of screen height; on a 1920-pixel-tall screen this gives (int)28.8 = 28 pixels
			// between rows.
			vspacing = (int)(screenHeight * 0.015);

		} else {

			columns = 1;

			Log.d("BRIDENO", "Device size - large");

			gridAllTab = (ViewGroup)inflater.inflate(
				R.layout.fragment_grid_all_small,
				container, false);

			ImageView thumbnailImageView = (ImageView)gridAllTab.findViewById(R.id.thumbnail);
			String contentImageFilename = viewProperties.get("ContentImage");

			Boolean showImage = false;
			if (viewProperties.get("ShowMainImage") != null) {
				showImage = viewProperties.get("ShowMainImage").equals("on");
			}

			if (showImage && contentImageFilename != null) {

				ImageLoader.getInstance().displayImage("drawable://" + LVATabUtilities.mainActivity.getResources().getIdentifier(
					viewProperties.get("ContentImage").split("\\.")[0], "drawable", LVATabUtilities.mainActivity.getPackageName()), thumbnailImageView);

			} else {
				// A 0 by 0 layout takes the image out of the layout without removing the view.
				thumbnailImageView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
			}

			TextView thumbnailLabel = (TextView)gridAllTab.findViewById(R.id.thumbnailLabel);

			String contentTitle = viewProperties.get("ContentTitle");

			if ((contentTitle == null) || contentTitle.equals("")) {
				thumbnailLabel.setVisibility(View.GONE);
			} else {
				thumbnailLabel.setText(contentTitle);
				thumbnailLabel.setBackgroundColor(Color.parseColor("#777777"));
				thumbnailLabel.setTextColor(Color.parseColor("#FFFFFF"));
			}

			// 1% of screen height; on a 1920-pixel-tall screen this gives 19 pixels.
			vspacing = (int)(screenHeight * 0.01);
		}

		gridView = (GridView)gridAllTab.findViewById(R.id.gridView);
		gridView.setNumColumns(columns);
		gridView.setBackgroundColor(Color.TRANSPARENT);
		gridView.setVerticalSpacing(vspacing);

		// 2% of screen width, so a 1080-pixel-wide screen gets 21 pixels between columns.
		hspacing = (int)(screenWidth * 0.02);
		gridView.setHorizontalSpacing(hspacing);
		gridView.setCacheColorHint(Color.TRANSPARENT);

		// Disable the overscroll glow
		gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		int padding = (int)(5.0f * LVATabUtilities.getScreenDensity());
		// The bottom padding adds the tab bar height, so the last row can scroll clear of the tab
		// bar. The 20-pixel margins are raw pixels, not density-scaled.
		gridView.setPadding(0, 20, 0, LVATabUtilities.getTabBarHeight() + 20);

		// The pressed-state highlight is the nav bar colour at 60% brightness. For example, an HSV
		// value of 1.0 becomes 0.6 while hue and saturation stay the same.
		StateListDrawable selectedIndicator = new StateListDrawable();
		int selectedColor = Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"));
		float[] hsv = new float[3];
		Color.colorToHSV(selectedColor, hsv);
		hsv[2] *= 0.6f;
		selectedIndicator.addState(new int[] {
				                           android.R.attr.state_pressed
				                           }, new ColorDrawable(Color.HSVToColor(hsv)));

		gridView.setSelector(selectedIndicator);

		gridView.setAdapter(new LVAGridAllArrayAdapter2(this));

		Log.d("BRIDENO", "Setting up background for LVAGridAllTab");

		return gridAllTab;
	}

	@Override
	public void updateFileSize(String urlBeingDownloaded, int fileLength) {

		for(int i=0; i<videos.length; i++) {
			if (videos[i].getFilename().contains(urlBeingDownloaded.substring(0, urlBeingDownloaded.length() - 4))) {
				Log.d("BRIDENO", "Updating video " + i + " with file size " + fileLength);
				videos[i].setFileSize(fileLength);
			}
		}

		printFileSizes();

		// Persisted straight away rather than waiting for onPause, so the size survives even if
		// the fragment is torn down first.
		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");
	}
	
	@Override
	public int isVideoDownloaded(int i) {

		Log.d("BRIDENO", "LVAGridViewTab isVideoDownloaded(" + i + ") for " + videos[i].getDisplayName());
		Log.d("BRIDENO", "isDownloaded - " + videos[i].isDownloaded(LVATabUtilities.mainActivity));
		return videos[i].isDownloaded(LVATabUtilities.mainActivity);
	}

	/**
	 * Positions here are one ahead of the array; tapping position 3 plays videos[2] from its
	 * filename, starting at "0".
	 */
	protected void onItemClick(ListView l, View v, int position, long id) {

		LVATabUtilities.playVideo(videos[position-1].getFilename(), "0");
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		final int[] screenDimensions = LVATabUtilities.getScreenSize();
		final int screenWidth = screenDimensions[0];
		
		View thumbnailRelativeLayout = getView().findViewById(R.id.thumbnailRelativeLayout);
		VideoView previewPaneVV = (VideoView) LVATabUtilities.mainActivity.findViewById(R.id.previewPaneVV);
		
		controller.setId(LVAConstants.MEDIA_CONTROLLER);
		
		controller.setAnchorView(previewPaneVV);
		controller.setMediaPlayer(previewPaneVV);
		controller.setVideoView(previewPaneVV);
		
		// In landscape the right padding equals the thumbnail area's width minus the video's
		// width, which lines the controls up under the video.
		if (LVATabUtilities.mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			controller.setPadding(0, 0, thumbnailRelativeLayout.getWidth()-previewPaneVV.getWidth(), 0);
			
		} else {
			// In portrait the leftover width is split evenly. A 1080-pixel screen with a 720-pixel
			// video gives 180 pixels of padding on each side.
			controller.setPadding((screenWidth - previewPaneVV.getWidth()) / 2, 0, (screenWidth - previewPaneVV.getWidth()) / 2, 0);
		}
		
		Log.d("BRIDENO", "previewPaneVV.getWidth() - " + previewPaneVV.getWidth());
		Log.d("BRIDENO", "screenWidth - " + screenWidth);
		Log.d("BRIDENO", "thumbnailRelativeLayout.getWidth() - " + thumbnailRelativeLayout.getWidth());
		
		previewPaneVV.setMediaController(controller);
		
		controller.setVisibility(View.GONE);
	}

	public void setTabPosition(int tab) {
		tabNumber = tab;
	}
	
	public void setSubTabNumber(int subTabNumber) {
		this.subTabNumber = subTabNumber;
	}
	
	public void setSubSubTabNumber(int subSubTabNumber) {
		this.subSubTabNumber = subSubTabNumber;
	}

	@Override
	public LVAVideo getVideo(int i) {
		return videos[i];
	}

	@Override
	public int videoCount() {
		return videos.length;
	}

	/**
	 * Downloads one file to the app's external files directory, reports percentage progress on the
	 * grid cell at the captured index, and restores the cell when done. Success or failure reaches
	 * onPostExecute as null or an error string.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, String> {

 		private String urlBeingDownloaded;

		private Context context;
		/**
		 * Initialised from the outer fragment's grid at construction. onActivityCreated swaps it
		 * for a newer grid when the fragment is rebuilt on the same tab level.
		 */
		public GridView downloadTaskGridView = gridView;

		private int downloadTaskTabNumber;
		private int downloadTaskSubTabNumber;
		private int downloadTaskSubSubTabNumber;

		/**
		 * Captured once at construction, so later changes to indexOfVideoToPlay do not redirect
		 * this task.
		 */
		private int index = LVATabUtilities.indexOfVideoToPlay;

		/**
		 * Highest percentage seen so far. It only gates the progress log; the bar itself is set
		 * from every update.
		 */
		private int progress;

		public DownloadTask(Context context) {
			this.context = context;

			this.downloadTaskTabNumber = tabNumber;
			this.downloadTaskSubTabNumber = subTabNumber;
			this.downloadTaskSubSubTabNumber = subSubTabNumber;

			this.progress = 0;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			// Keep the CPU awake while downloading
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen may be off. The finally
			// block releases it on every path, including early returns and exceptions.
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			wakeLock.acquire();
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				Log.d("BRIDENO", "LVAGridAllTab doInBackground(" + sUrl[0] + ")");
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();

				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error
				// report instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage();
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// The reported length, which may be -1, is stored on the video and persisted
				// before any bytes are read, so the grid can show a size while the download is
				// still running.
				videos[index].setFileSize(fileLength);
				LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");

				// download the file
				input = connection.getInputStream();

				// Whitespace is stripped from the stored name, so "My Video.mp4" is saved as
				// "MyVideo.mp4". The PLAY and OPEN actions rebuild the same path to find the file.
				output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+", ""));

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// Percent is computed in long arithmetic so total*100 cannot overflow int. For
					// example, 2,048,000 bytes of 4,096,000 publishes 50. When the length is
					// unknown (-1 or 0), no progress is published.
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);

				}
			} catch (Exception e) {
				// Any failure, including a full disk, comes back as the exception's text.
				// onPostExecute searches that text for "No space".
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
				wakeLock.release();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

			if (progress[0] > this.progress) {
				this.progress = progress[0];
				Log.d("BRIDENO", "Progress - " + progress[0]);
			}

			try {

				int positionOfView;

				// Only on-screen cells exist as children. Child i shows adapter position
				// firstVisiblePosition + i, so with 5 cells first visible, child 2 is position 7.
				int visibleChildCount = (downloadTaskGridView.getChildCount());
				int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();

				for (int i = 0; i < visibleChildCount; i++)
				{
					positionOfView = firstVisiblePosition + i;

					// 25 dp converted to pixels; the margin is half of that and the icon padding a
					// third.
					int imageButtonSize = (int) (25.0f * LVATabUtilities.getScreenDensity());
					int margin = imageButtonSize / 2;

					// The button, its listener and the progress bar are set up again on every
					// update. A cell that is recycled or scrolled back into view therefore gets
					// the overlay on the next tick.
					if (positionOfView == index) {

						TextView sublabel = (TextView) downloadTaskGridView.getChildAt(i).findViewById(R.id.sublabel);
						sublabel.setVisibility(View.INVISIBLE);

						// Set up ImageButton
						ImageButton imagebutton = (ImageButton) downloadTaskGridView.getChildAt(i).findViewById(R.id.round_button);
						imagebutton.setLayoutParams(new RelativeLayout.LayoutParams(imageButtonSize, imageButtonSize));

						ShapeDrawable imageButtonBackground = new ShapeDrawable(new OvalShape());

						imageButtonBackground.setIntrinsicHeight(imageButtonSize);
						imageButtonBackground.setIntrinsicWidth(imageButtonSize);

						int buttonColour = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", viewProperties, "#777777"));

						imageButtonBackground.getPaint().setColor(buttonColour);

						imagebutton.setBackground(imageButtonBackground);

						// Set ScaleType to fit button to set size and centre it in the button
						imagebutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
						
						int padding = imageButtonSize/3;
						imagebutton.setPadding(padding, padding, padding, padding);

						((RelativeLayout.LayoutParams)imagebutton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						((RelativeLayout.LayoutParams)imagebutton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

						imagebutton.setColorFilter(Color.WHITE);

						((RelativeLayout.LayoutParams)imagebutton.getLayoutParams()).setMargins(0, 0, margin, margin);

						ImageLoader.getInstance().displayImage("drawable://" + R.drawable.xbutton, imagebutton);

						// Confirming sets indexOfVideoToPlay to this task's index before
						// cancelling, because cancelVideoDownload picks tasks and the file to
						// delete by that shared value. Here "OK" is the negative button and
						// "Cancel" the positive one.
						imagebutton.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									 new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
										.setTitle("Cancel video download?")
										.setNegativeButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												LVATabUtilities.indexOfVideoToPlay = index;
												cancelVideoDownload();
												}
											})
										.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											}).show();
							}
						});

						// ProgressBars

						ProgressBar progressBar = (ProgressBar) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressBar);

						progressBar.setProgress(progress[0]);
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setBackgroundColor(Color.GRAY);

						((RelativeLayout.LayoutParams)progressBar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						((RelativeLayout.LayoutParams)progressBar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					}
				}
			} catch (Exception e) {
				Log.d("BRIDENO", "ERROR ON PROGRESS UPDATE");
				e.printStackTrace();
			}
		 }

		@Override
		protected void onPostExecute(String result) {

			// Check whether download completed successfully or not
			if (result != null) {
				Log.d("BRIDENO", "Download error: " + result);

				if (result.contains("No space")) {

					new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle("Download error")
					.setMessage("No space left on device.")
					.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}

					})
					.show();

				}

			} else {

				Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
			}

			// Child views are indexed relative to the first visible position
			View downloadedItemView = downloadTaskGridView.getChildAt(index - downloadTaskGridView.getFirstVisiblePosition());
			if (downloadedItemView == null) {
				return;
			}

			TextView sublabel = (TextView) downloadedItemView.findViewById(R.id.sublabel);
			sublabel.setVisibility(View.VISIBLE);

			// Hide ProgressBar
			ProgressBar progressBar = (ProgressBar) downloadedItemView.findViewById(R.id.progressBar);
			progressBar.setVisibility(View.GONE);

			RelativeLayout innerRelativeLayout = (RelativeLayout) downloadedItemView.findViewById(R.id.innerRelativeLayout);

			// After the download ends, whether it succeeded or failed, tapping the cell's inner
			// layout plays this video's filename through the file player.
			innerRelativeLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						LVATabUtilities.playVideoFromFile(videos[index].getFilename());
					}
				});
			 }
		}

	/**
	 * Reads the purchase's developer payload and returns true for every purchase passed in.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}

	/**
	 * Plays the preview clip of the given video rather than its main file, starting at "0".
	 */
	public void playFreePreviewVideo(int videoNumber) {

		Log.d("BRIDENO", "playFreePreviewVideo - " + videos[videoNumber].getPreviewVideo());

		LVATabUtilities.playVideo(videos[videoNumber].getPreviewVideo(), "0");
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		controller.setVisibility(View.VISIBLE);
		 
		return false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Hidden on stop so the static controller does not stay visible over whatever is shown
		// next.
		controller.setVisibility(View.GONE);
	}

	/**
	 * Routes a cell button tap, either to a deeper child fragment or to one of the action branches
	 * below.
	 */
	public void handleButtonTouch(View view) {
		
		Log.d("BRIDENO", "LVAGridAllTab handleButtonTouch");
		
		try {
			ImageButton clicked = (ImageButton) view;

			// The tag must hold five "|"-separated fields. A tag with fewer fields throws
			// ArrayIndexOutOfBoundsException, which the ClassCastException handler below does not
			// catch.
			String[] buttonClickedInfo = ((String)clicked.getTag()).split("\\|");

			// subTabNumber | position | videoType | subSubTabNumber | action

			int buttonSubTabNumber = Integer.parseInt(buttonClickedInfo[0]);
			Log.d("BRIDENO", "buttonSubTabNumber - " + buttonSubTabNumber);

			int videoPosition = Integer.parseInt(buttonClickedInfo[1]);
			Log.d("BRIDENO", "buttonPosition - " + videoPosition);

			String videoType = buttonClickedInfo[2];

			int buttonSubSubTabNumber = Integer.parseInt(buttonClickedInfo[3]);
			String buttonAction = buttonClickedInfo[4];

			// A sub-sub-tab number counts only when the button is also in a sub-tab.
			Boolean buttonIsInSubTab = buttonSubTabNumber != -1;
			Boolean buttonIsInSubSubTab = buttonIsInSubTab && (buttonSubSubTabNumber != -1);

			Log.e("BRIDENO", "Button Action - " + buttonAction);

			// The tap belongs to a deeper level than this fragment when the button has a sub-tab
			// but this fragment is a top-level tab, or the button has a sub-sub-tab but this
			// fragment is only a sub-tab. The tap is then offered to the child as both fragment
			// types in turn; the cast that does not fit throws and is logged.
			if ((buttonIsInSubTab && subTabNumber == -1) ||
				(buttonIsInSubSubTab && subSubTabNumber == -1)) {

				// Pass the touch on to the sub tab
				try {
					((LVAGridAllTab2)subTab).handleButtonTouch(view);
				} catch (Exception e) {
					Log.d("BRIDENO", "LVAGridAllTab buttonTouchHandler LVAGridAllTab ERROR");

					e.printStackTrace();
				}

				try {
					((LVAGridChaptersTab)subTab).handleButtonTouch(view);
				} catch (Exception e) {
					Log.d("BRIDENO", "LVAGridAllTab buttonTouchHandler LVAGridChaptersTab ERROR");

					e.printStackTrace();
				}

			} else {

				String videoInfoToSaveForPosition = videos[videoPosition].getFilename() + videos[videoPosition].getDisplayName() + videos[videoPosition].getSubtitle();

				// Every branch and dialog callback below reads the video through this shared
				// static index, not through the local position.
				LVATabUtilities.indexOfVideoToPlay = videoPosition;

				if (buttonAction.equals("PREVIEW")) {

					// Descriptions of five characters or fewer skip the dialog and play the
					// preview directly.
					if (videos[LVATabUtilities.indexOfVideoToPlay].getUnformattedDescription().length() > 5) {

						Log.d("BRIDENO", "Show description!");
						Log.d("BRIDENO", "LVATabUtilities.indexOfVideoToPlay - " + LVATabUtilities.indexOfVideoToPlay);
						Log.d("BRIDENO", "Description - " + videos[LVATabUtilities.indexOfVideoToPlay].getDescription());

						WebView descriptionWebView = new WebView(LVATabUtilities.context);

						LVADetailsViewWebClient descriptionWebViewClient = new LVADetailsViewWebClient();

						descriptionWebViewClient.setActivity(LVATabUtilities.mainActivity);

						descriptionWebView.setWebViewClient(descriptionWebViewClient);

						descriptionWebView.getSettings().setDefaultTextEncodingName("utf-8");
						// "black" becomes "white" to suit the transparent background, and the
						// "htmlTitleTextSize" placeholder is replaced with 24.
						descriptionWebView.loadData(videos[LVATabUtilities.indexOfVideoToPlay].getDescription().replace("black", "white").replace(
								"htmlTitleTextSize", "24"), "text/html; charset=utf-8", "UTF-8");

						descriptionWebView.setBackgroundColor(Color.TRANSPARENT);
						descriptionWebView.setLayerType( View.LAYER_TYPE_SOFTWARE, null );

						descriptionWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

						descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

						new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(descriptionWebView)
						.setNegativeButton("Play preview",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							playFreePreviewVideo(LVATabUtilities.indexOfVideoToPlay);

							}

						})
						.setPositiveButton("Close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();

					} else {
						Log.d("BRIDENO", "Not showing description");
						playFreePreviewVideo(LVATabUtilities.indexOfVideoToPlay);
					}

				}  else if (buttonAction.equals("DETAILS")) {

					// The details fragment gets the video through a static field before it is
					// pushed.
					subTab = new LVAFullScreenPreview3();

					LVAFullScreenPreview3.videoToDisplay = videos[LVATabUtilities.indexOfVideoToPlay];

					((LVAFullScreenPreview3)subTab).titleBackgroundHEX  = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", viewProperties, "#1E1E1E"));
					((LVAFullScreenPreview3)subTab).titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", viewProperties, "#FFFFFF"));

					// The cell colours are read twice with swapped defaults. When the properties
					// are missing, the running-time strip is white with dark text and the
					// description is dark with white text. When they are present, both use the
					// same values.
					int cellColor = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", viewProperties, "#FFFFFF"));
					int fontColor = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", viewProperties, "#1E1E1E"));

					((LVAFullScreenPreview3)subTab).runningTimeBackgroundHEX = cellColor;
					((LVAFullScreenPreview3)subTab).runningTimeFontHEX  = fontColor;

					cellColor = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", viewProperties, "#1E1E1E"));
					fontColor = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", viewProperties, "#FFFFFF"));

					((LVAFullScreenPreview3)subTab).descriptionBackgroundHEX = cellColor;
					((LVAFullScreenPreview3)subTab).descriptionFontHEX = fontColor;

					LVATabUtilities.addFragmentToCurrentFragment(subTab, "DetailsScreen", false);

				} else if (buttonAction.contains("BUY")) {

					Log.d("BRIDENO", "BUY - " + videos[LVATabUtilities.indexOfVideoToPlay].getProductId());

					// The purchase flow goes through the shared details screen, which gets
					// thumbnail-view colours and this level's coordinates so it can return here.
					LVATabUtilities.showDetailsScreen(videos[LVATabUtilities.indexOfVideoToPlay],
						Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonHEX", viewProperties, "#1E1E1E")),
						Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonTextHEX", viewProperties, "#FFFFFF")),
						Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelHEX", viewProperties, "#1E1E1E")),
						Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelTextHEX", viewProperties, "#FFFFFF")),
						tabNumber,
						subTabNumber,
						subSubTabNumber,
						LVATabUtilities.indexOfVideoToPlay);

				} else if (buttonAction.equals("DOWNLOAD")) {

					downloadVideo();

				} else if (buttonAction.equals("PLAY")) {

					// Status 4, and any status other than 2, streams by filename. Status 2 plays
					// the local file under the whitespace-stripped name that DownloadTask writes.
					int videoStatus = videos[LVATabUtilities.indexOfVideoToPlay].isDownloaded(LVATabUtilities.mainActivity);

					Log.d("BRIDENO", "videoStatus - " + videoStatus);

					if (videoStatus == 4) {
						LVATabUtilities.playVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(), "0");
					} else if (videoStatus == 2) {
						LVATabUtilities.playVideoFromFile(videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
					} else {
						LVATabUtilities.playVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(), "0");
					}

				} else if (buttonAction.equals("DELETE")) {

					new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle("Delete " + videos[LVATabUtilities.indexOfVideoToPlay].getDisplayName() + "?")
					.setMessage("This file will be deleted from your device.")
					.setNegativeButton("Yes, delete this file",
					new DialogInterface.OnClickListener() {
						// After deleting, the grid is redrawn so the cell's download state is
						// bound again.
						public void onClick(DialogInterface dialog, int which) {

						videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.mainActivity);
						gridView.invalidateViews();
						}
					})
					.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();

				} else if (buttonAction.equals("OPEN")) {

					if (videos[LVATabUtilities.indexOfVideoToPlay].getVideoType().equals("openPDF")){
						// The path matches the one DownloadTask writes. The chooser lets the user
						// pick a PDF viewer, and if no app can take the intent, the error is
						// swallowed and nothing opens.
						File targetFile = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(targetFile), "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						Intent newIntent = Intent.createChooser(intent, "Open File");
						try {
							startActivity(newIntent);
						} catch (ActivityNotFoundException e) {

						}

					} else if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().equals("Video With Chapter List")) {

						Log.e("BRIDENO", "Open Video With Chapter List!");
						showDetailsScreen(videos[LVATabUtilities.indexOfVideoToPlay]);

					} else if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().equals("List View")) {

						Log.d("BRIDENO", "Open Grid All Tab!");
						subTab = new LVAGridAllTab2();

						// Pushes another instance of this class one level deeper. From a top-level
						// tab, the tapped position becomes the sub-tab number; from a sub-tab, it
						// becomes the sub-sub-tab number. For example, tab 1 tapped at 3 opens (1,
						// 3, -1), and tapping 0 there opens (1, 3, 0). The displayed-tab globals
						// are updated to match.
						if (this.subTabNumber == -1) {

							((LVAGridAllTab2)subTab).setTabPosition(tabNumber);
							((LVAGridAllTab2)subTab).setSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
							((LVAGridAllTab2)subTab).setSubSubTabNumber(-1);

							LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
							LVATabUtilities.subSubTabBeingDisplayed = -1;

							LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

						} else {

							((LVAGridAllTab2)subTab).setTabPosition(tabNumber);
							((LVAGridAllTab2)subTab).setSubTabNumber(subTabNumber);
							((LVAGridAllTab2)subTab).setSubSubTabNumber(LVATabUtilities.indexOfVideoToPlay);

							LVATabUtilities.subTabBeingDisplayed = subTabNumber;
							LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;

							LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
						}
					} else {
						Log.d("BRIDENO", "Not Opening Anything!");
					}

				}

			} // END ELSE
		} catch (ClassCastException e) {
			// Reached when the view is not an ImageButton or its tag is not a String. The tap is
			// then offered to the child as a chapters tab.
			try {
				Log.d("BRIDENO", "1");
				((LVAGridChaptersTab)subTab).handleButtonTouch(view);
			} catch (Exception e2) {
				Log.d("BRIDENO", "2");

				e2.printStackTrace();
			}
		}
	}

	@Override
	public void printFileSizes() {
		for (int j=0; j<videos.length; j++) {
			Log.d("BRIDENO", videos[j].getDisplayName() + " filesize - " + videos[j].getFileSize());
		}
	}

	/**
	 * Opens the details screen for a video, passing this level's coordinates and the current index
	 * so it knows where it came from.
	 */
	public void showDetailsScreen(LVAVideo videoToDisplay) {

		LVAFullScreenPreview3 detailsScreenFragment = new LVAFullScreenPreview3();

		detailsScreenFragment.tabNumber = tabNumber;
		detailsScreenFragment.subTabNumber = subTabNumber;
		detailsScreenFragment.subSubTabNumber = subSubTabNumber;
		detailsScreenFragment.videoPosition = LVATabUtilities.indexOfVideoToPlay;

		LVAFullScreenPreview3.videoToDisplay = videoToDisplay;

		detailsScreenFragment.titleBackgroundHEX  = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonHEX", viewProperties, "#1E1E1E"));
		detailsScreenFragment.titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonTextHEX", viewProperties, "#FFFFFF"));
		detailsScreenFragment.runningTimeBackgroundHEX = Color.BLACK;
		detailsScreenFragment.runningTimeFontHEX = Color.WHITE;
		detailsScreenFragment.descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelHEX", viewProperties, "#1E1E1E"));
		detailsScreenFragment.descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelTextHEX", viewProperties, "#FFFFFF"));

		// Records the level being shown the same way the "List View" branch does: the current
		// index becomes the sub-tab number when this fragment is a top-level tab, and the
		// sub-sub-tab number otherwise.
		if (this.subTabNumber == -1 ) {

			LVATabUtilities.tabBeingDisplayed = tabNumber;
			LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
			LVATabUtilities.subSubTabBeingDisplayed = subSubTabNumber;

		} else {

			LVATabUtilities.tabBeingDisplayed = this.tabNumber;
			LVATabUtilities.subTabBeingDisplayed = this.subTabNumber;
			LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;

		}

		LVATabUtilities.addFragmentToCurrentFragment(detailsScreenFragment, "DetailsScreen", false);
	}

	/**
	 * True only when the video's filename is exactly "List View", the same marker the OPEN action
	 * uses to push a nested grid.
	 */
	public boolean containsListView(LVAVideo video) {

		boolean containsListView = false;

		if (video.getFilename().equals("List View")) containsListView = true;

		return containsListView;
	}
}
