/*
 * Builds the rows of the music list: each row shows a video's thumbnail, its display name and a
 * playing icon sized from the screen. Rows take their data from the video array by position. The
 * adapter's own count comes from a placeholder string array of the same length. The thumbnail is
 * loaded through the shared ImageLoader singleton, which the constructor initialises before any
 * row is drawn. A row is marked as playing by comparing its filename with
 * LVAMusicListTab.trackCurrentlyPlaying.
 */
package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class LVAMusicViewArrayAdapter extends ArrayAdapter<String> {
	private final Context context; 

	private final LVAVideo[] videos;
	
	private final int screenHeight; 
	
	private final int screenWidth; 
	
	private ImageLoader imageLoader;
	
	public LVAMusicViewArrayAdapter(Context context, LVAVideo[] newVideos, 
			int newScreenWidth, int newScreenHeight) {
		// The string array only holds nulls, so ArrayAdapter reports a count equal to
		// videos.length and getView looks up each position in videos.
		super(context, R.layout.list_item_music, new String[newVideos.length]);
		this.context = context; 
		this.videos = newVideos;
		this.screenHeight = newScreenHeight;
		this.screenWidth = newScreenWidth;
		// ImageLoader is a process-wide singleton; it must be initialised before displayImage is
		// called in getView.
		this.imageLoader = ImageLoader.getInstance();
		this.imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	} 

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE); 
		// Index 0 is the width and index 1 the height; these locals, not the constructor's fields,
		// size every row.
		int[] screenSize = LVATabUtilities.getScreenSize(); 
		int screenWidth = screenSize[0]; 
		int screenHeight = screenSize[1]; 

		View rowView = inflater.inflate(R.layout.list_item_music, parent, false); 
		RelativeLayout musicItemRelativeLayout = (RelativeLayout) rowView.findViewById(
				R.id.musicItemRelativeLayout); 
		double itemHeight; 
		
		// Rows take 75% of screen height in landscape and 35% in portrait, e.g. a 1920 px portrait
		// height gives (int)(1920*0.35) = 672 px.
		if (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
			itemHeight = .75;
		else 
			itemHeight = .35;
			
		musicItemRelativeLayout.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight*itemHeight))); 
		ImageView imageView = (ImageView) rowView.findViewById(
				R.id.musicImage);

		ImageLoader.getInstance().displayImage("drawable://" + videos[position].getThumbnail(context), imageView); 

		
		TextView label = (TextView) rowView.findViewById(R.id.musicLabel);
		label.setText(videos[position].getDisplayName()); 
	    label.setAlpha((float) 0.7);
	    
	    ImageView playingSymbol = (ImageView) rowView.findViewById(R.id.playingIcon);
	    // The icon is a square 12% of the screen width, e.g. 1080 px wide gives 129 px per side.
	    playingSymbol.setLayoutParams(new RelativeLayout.LayoutParams(
				(int)(screenWidth*0.12), (int)(screenWidth*0.12)));
		// Only the row whose filename equals the track recorded as playing is made visible.
		if (videos [position].getFilename().equals(LVAMusicListTab.trackCurrentlyPlaying))
			playingSymbol.
			setVisibility(View.VISIBLE);
		
		return rowView;
	} 
}
