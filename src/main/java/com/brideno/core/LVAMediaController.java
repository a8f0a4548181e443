/*
 * Extends the platform media controller with a toggle between HD and SD video and a restyled seek
 * bar. Callers store the video view, progress bar and per-definition filenames through the setters
 * before setAnchorView runs. setAnchorView then counts the usable filenames and, when more than
 * one exists, overlays the toggle. A click reads the "videoDefinition" value from default shared
 * preferences and passes the other definition to changeVideoDefinition. That method saves the
 * position and the choice back to preferences, swaps the video URI and restarts playback behind
 * the progress bar.
 */
package com.brideno.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brideno.ChristophDelpBasicTechniques.R;

import java.util.HashMap;
import java.util.Map;

public class LVAMediaController extends MediaController {

	VideoView videoView;
	ProgressBar progressBar;
	TextView hdButton;
	LVAVideo videoBeingPlayed;
	/**
	 * Keys are "LD", "SD" and "HD"; each value is later passed through Uri.parse as the source for
	 * that definition.
	 */
	Map<String, String> videoFilenames = new HashMap<String, String>();
	Activity activity;
	
	public LVAMediaController(Activity a) {
		// The false argument turns off the rewind and fast-forward buttons.
		super(a, false);
		activity = a;
	}

	@Override
	public void setAnchorView(View view) {
		Log.e("BRIDENO", "LVAMediaController setAnchorView");
		super.setAnchorView(view);

		// A version counts only if its value is non-null, non-empty and not the literal "blank";
		// for example, LD "blank", SD set and HD null gives one version and no toggle.
		Boolean ldFilenameAvailable = (videoFilenames.get("LD") != null && !videoFilenames.get("LD").equals("") && !videoFilenames.get("LD").equals("blank"));
		Boolean sdFilenameAvailable = (videoFilenames.get("SD") != null && !videoFilenames.get("SD").equals("") && !videoFilenames.get("SD").equals("blank"));
		Boolean hdFilenameAvailable = (videoFilenames.get("HD") != null && !videoFilenames.get("HD").equals("") && !videoFilenames.get("HD").equals("blank"));
				
		int numberOfVersionsAvailable = 0;

		if (ldFilenameAvailable) {
			Log.d("BRIDENO", "LVAMediaController - LD Version is available.");
			numberOfVersionsAvailable++;			
		}
		if (sdFilenameAvailable) {
			Log.d("BRIDENO", "LVAMediaController - SD Version is available.");
			numberOfVersionsAvailable++;
		}
		if (hdFilenameAvailable) {
			Log.d("BRIDENO", "LVAMediaController - HD Version is available.");
			numberOfVersionsAvailable++;
		}		
		
		if (numberOfVersionsAvailable > 1) { // only when there is another version to switch to

			Log.e("BRIDENO", "Adding HD button!");

			// hdButton is assigned only here, so it stays null whenever fewer than two versions
			// are available.
			hdButton = new TextView(LVATabUtilities.context);
			hdButton.setText("HD");
			hdButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			hdButton.setTypeface(null, Typeface.BOLD);
			hdButton.setShadowLayer(5, 0, 0, Color.parseColor("#777777"));

			FrameLayout.LayoutParams hdButtonLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			hdButtonLP.gravity = Gravity.RIGHT;
			// Margins are in pixels: 30 px from the top and 15 px from the right, on the
			// controller's own frame layout.
			hdButtonLP.setMargins(0, 30, 15, 0);

			hdButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Log.e("BRIDENO", "HD button clicked!");

					// With no stored preference the default "SD" applies, so the first click
					// switches to HD.
					if (PreferenceManager.getDefaultSharedPreferences(getContext()).getString("videoDefinition", "SD")
							.equals("HD")) {
						changeVideoDefinition("SD");
					} else {
						changeVideoDefinition("HD");
					}

				}
			});

			// The label colour shows the stored definition as it is when the controller is
			// anchored.
			String currentVideoDefinition = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(
					"videoDefinition", "SD");
			updateHDButtonColor(currentVideoDefinition);

			addView(hdButton, hdButtonLP);
		}
		// The seek bar is restyled on every anchoring, whether or not the toggle was added.
		styleMediaController(this);

	}

	public void setVideoView(VideoView videoView) {
		this.videoView = videoView;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setVideoBeingPlayed(LVAVideo videoBeingPlayed) {
		this.videoBeingPlayed = videoBeingPlayed;
	}

	public void setVideoFilenameLD(String videoFilenameLD) {
		videoFilenames.put("LD", videoFilenameLD);
	}
	
	
	public void setVideoFilenameSD(String videoFilenameSD) {
		videoFilenames.put("SD", videoFilenameSD);
	}

	public void setVideoFilenameHD(String videoFilenameHD) {
		videoFilenames.put("HD", videoFilenameHD);
	}

	public void changeVideoDefinition(String videoDefinition) {

		Log.e("BRIDENO", "Changing video definition to " + videoDefinition);

		// Stores the playback position in milliseconds under currentVideoTime before setVideoURI
		// replaces the stream; this method does not seek back to it itself. commit() writes
		// synchronously.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				.putInt("currentVideoTime", videoView.getCurrentPosition()).commit();
		Log.e("BRIDENO", "Current Video Time set to "
				+ PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("currentVideoTime", 0));

		PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				.putString("videoDefinition", videoDefinition).commit();

		// The new source is whatever filename was stored under that definition's key.
		videoView.setVideoURI(Uri.parse(videoFilenames.get(videoDefinition)));
		
		updateHDButtonColor(videoDefinition);

		// Hides the controls and shows the progress bar while the new source loads; VideoView
		// holds the start() request until the stream is prepared.
		this.hide();

		progressBar.setVisibility(View.VISIBLE);

		videoView.start();

	}

	public void updateHDButtonColor(String videoDefinition) {
		// Any value other than "HD", including "LD", gets the dimmed #999999 colour.
		if (videoDefinition.equals("HD")) {
			hdButton.setTextColor(Color.parseColor("#EEEEEE"));
		} else {
			hdButton.setTextColor(Color.parseColor("#999999"));
		}
	}

	// Walks the controller's view tree and restyles its seek bar.
	public void styleMediaController(View view) {

		// Recursion descends only through MediaController and LinearLayout containers; any other
		// view group is left unvisited.
		if (view instanceof MediaController) {
			MediaController v = (MediaController) view;
			for (int i = 0; i < v.getChildCount(); i++) {
				styleMediaController(v.getChildAt(i));
			}
		}

		else if (view instanceof LinearLayout) {
			LinearLayout ll = (LinearLayout) view;
			Log.e("BRIDENO", "This is a Linear Layout!");
			Log.e("BRIDENO", "Linear Layout Background - " + ll.getBackground());
			for (int i = 0; i < ll.getChildCount(); i++) {
				styleMediaController(ll.getChildAt(i));
			}
		}

		else if (view instanceof SeekBar) {

			// The logged value is the layout-param height, not the measured height.
			Log.e("BRIDENO", "SeekBar getMeasuredHeight - " + ((SeekBar) view).getLayoutParams().height);

			((SeekBar) view).getProgressDrawable().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			((SeekBar) view).setThumb(getResources().getDrawable(R.drawable.seekbar_thumb_selector));
			((SeekBar) view).getLayoutParams().height = (int) (20 * LVATabUtilities.context.getResources().getDisplayMetrics().density + 0.5f);

		}
	}

	// Back button presses finish the hosting activity.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The key action is not checked, so this runs for both key-down and key-up; the event
		// still goes on to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			((Activity) getContext()).finish();
		}
		return super.dispatchKeyEvent(event);
	}

}
