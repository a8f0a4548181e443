/*
 * Builds one list row per LVAVideo, showing the video's display name and a round action button
 * whose icon and tag depend on the purchase flag and the download state. The constructor works out
 * once whether the array counts as a single full video. getView then picks one of two row layouts
 * from that. In single-video mode the row also shows the chapter entry time, formatted as mm:ss.
 * Each button's tag is a string of the form "index|action", so a click handler can find the video
 * and the action it requested.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;

public class LVAChaptersListArrayAdapter extends ArrayAdapter<String> {
	
	private final Context context;
	private final LVAVideo[] videos;
	private int screenHeight;
	private int screenWidth;
	private Boolean purchased;
	private int highlightHEX;
	private Boolean singleFullVideo;
	
	public LVAChaptersListArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, int highlightHEX, Boolean purchased) {
		// The superclass gets an all-null String array only so that getCount equals videos.length;
		// getView never reads those items and uses videos[position] instead.
		super(context, R.layout.list_item_no_image, new String[videos.length]);
		this.context = context;
		this.videos = videos;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		this.purchased = purchased;
		this.highlightHEX = highlightHEX;
		this.singleFullVideo = LVATabUtilities.singleFullVideo(videos);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call and convertView is never reused, so each row's
		// buttons and added views start from a fresh layout.
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.grid_chapters_item_no_image2, parent, false);
		RelativeLayout innerRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.innerRelativeLayout);

		TextView textView = (TextView) rowView.findViewById(R.id.label);
		textView.setText(videos[position].getDisplayName());	
		// Padding scales with screen height, for example 1920 px gives round(19.2) = 19, so the
		// label's left padding becomes 38 px.
		int horizontalPadding = (int) Math.round(screenHeight * 0.01);
		int verticalPadding = 2;
		textView.setPadding(horizontalPadding * 2, verticalPadding, 0, verticalPadding);
		textView.setTextColor(Color.rgb(85, 85, 85));
		textView.setTypeface(LVATabUtilities.latoRegular);		
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		ImageButton imageButton;
		
		if(singleFullVideo){
			
			// In single-video mode the button is 20 dp, larger than the 15 dp used in the other
			// mode, and it is re-anchored from the bottom to the vertical centre with a right
			// margin.
			imageButton = LVATabUtilities.createRoundButton("play", (int) (20 * LVATabUtilities.getScreenDensity()), highlightHEX, Color.WHITE);

			((RelativeLayout.LayoutParams)imageButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)imageButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
			((RelativeLayout.LayoutParams)imageButton.getLayoutParams()).setMargins(0, 0, (int) (15*LVATabUtilities.getScreenDensity()), 0);

			// Buttons inside list rows are made non-focusable so the row itself can still receive
			// item clicks.
			imageButton.setFocusable(false);
			imageButton.setFocusableInTouchMode(false);
			innerRelativeLayout.addView(imageButton);
			imageButton.setId(View.generateViewId()); //Gives the button an id so the running time can be placed left of it
			
			// The LEFT_OF rule below depends on the id generated just above. Without it, the time
			// label could not be anchored beside the button.
			TextView chapterRunningTime = new TextView(LVATabUtilities.context);
			RelativeLayout.LayoutParams chapterRunningTimeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			chapterRunningTime.setLayoutParams(chapterRunningTimeParams);
			int minutes;
			int seconds;
			// "blank" marks a chapter with no entry time and shows 00:00. Any other value must
			// parse as an integer, or parseInt throws.
			if(videos[position].getVideoEntryTime().equals("blank")){
				minutes = 0;
				seconds = 0;
			} else {
				// The entry time is in milliseconds, for example "125000" gives 125 s, which is 2
				// minutes and 5 seconds, shown as 02:05.
				minutes = (Integer.parseInt(videos[position].getVideoEntryTime()) / 1000) / 60;
				seconds = (Integer.parseInt(videos[position].getVideoEntryTime()) / 1000) % 60;
			}
			chapterRunningTime.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
			((RelativeLayout.LayoutParams)chapterRunningTime.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, imageButton.getId());
			((RelativeLayout.LayoutParams)chapterRunningTime.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
			((RelativeLayout.LayoutParams)chapterRunningTime.getLayoutParams()).setMargins(0, 0, (int) (15*LVATabUtilities.getScreenDensity()), 0);
			chapterRunningTime.setTextColor(Color.rgb(153, 153, 153));
			chapterRunningTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			innerRelativeLayout.addView(chapterRunningTime);
			
			// Unpurchased content gets the same play icon, but its tag asks for a purchase instead
			// of playback.
			if(purchased){
				imageButton.setTag(position + "|play");
			} else {
				imageButton.setTag(position + "|purchase");
			}
		} else {
		
			imageButton = LVATabUtilities.createRoundButton("play", (int) (15 * LVATabUtilities.getScreenDensity()), highlightHEX, Color.WHITE);
			imageButton.setVisibility(View.VISIBLE);
			
			if(purchased){
				
				// Only VIDEO_DOWNLOADED yields "playfromfile". Both VIDEO_DOWNLOADING and any
				// other state show the download icon with the "download" tag.
				int downloadedState = videos[position].isDownloaded(this.context);
				
				if(downloadedState == LVAConstants.VIDEO_DOWNLOADING){
					imageButton.setImageResource(R.drawable.ic_action_download_no_transparency);
					imageButton.setTag(position + "|download");
					// The download icon gets 10 px left padding, which the play icon does not.
					imageButton.setPadding(10, 0, 0, 0);
				} else if (downloadedState == LVAConstants.VIDEO_DOWNLOADED){
					imageButton.setImageResource(R.drawable.ic_action_play_no_transparency);
					imageButton.setTag(position + "|playfromfile");
				} else {
					imageButton.setImageResource(R.drawable.ic_action_download_no_transparency);
					imageButton.setTag(position + "|download");
					imageButton.setPadding(10, 0, 0, 0);
				}

			} else {
				imageButton.setImageResource(R.drawable.ic_action_play_no_transparency);
				imageButton.setTag(position + "|purchase");
			}

			imageButton.setFocusable(false);
			imageButton.setFocusableInTouchMode(false);
			innerRelativeLayout.addView(imageButton);
		}

		return rowView;
	}

}
