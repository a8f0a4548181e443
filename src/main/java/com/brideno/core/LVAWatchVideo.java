package com.brideno.core;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * The video player. Plays the video, or the comma separated list of videos one after the other, that the intent
 * names, from its entry time (ms). Each video comes in the definition of the "videoDefinition" preference, which
 * the controller's HD button switches, keeping the position.
 */
public class LVAWatchVideo extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	VideoView videoView;
	ProgressBar progressBar;
	LVAMediaController mediaController;
	Map<String, String[]> videos = new HashMap<String, String[]>(); // Definition -> videos
	int videoBeingPlayed;
	int positionToStartFrom = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String fallback = getIntent().getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE);
		for (String definition : new String[]{"LD", "SD", "HD"}) {
			String definitionVideos = getIntent().getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_" + definition);
			fallback = definitionVideos != null ? definitionVideos : fallback;
			String[] urls = fallback.split(",");
			for (int i = 0; i < urls.length; i++) {
				urls[i] = LVATabUtilities.videoURL(urls[i].trim(), definition);
			}
			videos.put(definition, urls);
		}
		String inTime = getIntent().getStringExtra(LVAConstants.EXTRA_VIDEO_IN_TIME);

		RelativeLayout playerLayout = new RelativeLayout(this);
		playerLayout.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(this);
		RelativeLayout.LayoutParams videoViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		videoViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		playerLayout.addView(videoView, videoViewLP);
		progressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		playerLayout.addView(progressBar, progressBarLP);
		setContentView(playerLayout);

		mediaController = new LVAMediaController(this);
		mediaController.setVideoView(videoView);
		mediaController.setProgressBar(progressBar);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		playVideo(0, inTime == null || inTime.equals("blank") ? 0 : Integer.parseInt(inTime));
		videoView.setMediaController(mediaController);
	}

	/**
	 * Plays the video at this index of the list, from this position (ms).
	 */
	void playVideo(int index, int position) {
		videoBeingPlayed = index;
		positionToStartFrom = position;
		mediaController.setVideoFilenameLD(videos.get("LD")[index]);
		mediaController.setVideoFilenameSD(videos.get("SD")[index]);
		mediaController.setVideoFilenameHD(videos.get("HD")[index]);
		String definition = PreferenceManager.getDefaultSharedPreferences(this).getString("videoDefinition", "SD");
		progressBar.setVisibility(ProgressBar.VISIBLE);
		videoView.setVideoURI(Uri.parse(videos.get(videos.containsKey(definition) ? definition : "SD")[index]));
		videoView.start();
	}

	/**
	 * Starts from the entry time of a new video, or from where the other definition was left.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		progressBar.setVisibility(ProgressBar.GONE);
		videoView.seekTo(positionToStartFrom >= 0 ? positionToStartFrom
				: PreferenceManager.getDefaultSharedPreferences(this).getInt("currentVideoTime", 0));
		positionToStartFrom = -1;
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (videoBeingPlayed + 1 < videos.get("LD").length) {
			playVideo(videoBeingPlayed + 1, 0);
		} else {
			finish();
		}
	}
}
