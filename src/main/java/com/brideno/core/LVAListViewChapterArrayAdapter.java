/*
 * Builds the rows of a chapter list of videos, styling each inflated row from the screen size, the
 * orientation and a colour map. The superclass gets an empty String array as long as the video
 * array, so there is one row per video, while getView reads all row content from the videos array
 * by position. Each call works out a row width, then fills in the section header, thumbnail,
 * title, description, background and the first or last row margins, in that order.
 */
package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class LVAListViewChapterArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final LVAVideo[] videos;	
	private final int screenHeight;
	private final int screenWidth;
	/**
	 * Must hold a "CellColourHEX" entry that Color.parseColor accepts, because getView parses it
	 * for every row.
	 */
	private final Map<String, String> viewProperties;
	/**
	 * Starts empty and is overwritten with each section header that is shown, in the order getView
	 * is called.
	 */
	private String lastSectionHeader;

	public LVAListViewChapterArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, final Map<String, String> viewProperties) {
		// The null entries only set the row count, so getCount equals videos.length; the displayed
		// text comes from videos.
		super(context, R.layout.list_titles_item, new String[videos.length]);
		this.context = context;
		this.videos = videos;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		this.viewProperties = viewProperties;
		this.lastSectionHeader = "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is never reused, so each row starts
		// from the layout's default visibility and margins, which the GONE and margin steps below
		// depend on.
		View rowView = inflater.inflate(R.layout.list_titles_item, parent, false);
		
		Log.d("BRIDENO", "Screen width - " + this.screenWidth);
		Log.d("BRIDENO", "Screen width converted - " + (int) (800*(this.getContext().getResources().getDisplayMetrics().density)  + 0.5f));		
		// Row width is capped at 800dp
		int rowWidth = Math.min(this.screenWidth, (int) (800*(this.getContext().getResources().getDisplayMetrics().density)  + 0.5f));
		Log.d("BRIDENO", "Row width - " + rowWidth);		
		
			TextView sectionHeader = (TextView) rowView.findViewById(R.id.sectionHeader);
			if (videos[position].getDisplaySectionHeader()) {
				// Section header
				this.lastSectionHeader = videos[position].getSectionHeader();
				sectionHeader.setText(videos[position].getSectionHeader());
				sectionHeader.setTextColor(Color.parseColor("#FFFFFF"));
				sectionHeader.setBackgroundColor(Color.parseColor("#777777"));
				// Dividing by density turns pixels into scaled units for setTextSize; for example,
				// rowWidth 1080 at density 3 gives 7, which is raised to the minimum of 14.
				int sectionHeaderTextSize = Math.max((int) (0.022*rowWidth / this.getContext().getResources().getDisplayMetrics().density), 14);
				sectionHeader.setTextSize(sectionHeaderTextSize);
		        sectionHeader.setTypeface(Typeface.DEFAULT_BOLD); 
		        LinearLayout.LayoutParams sectionHeaderLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        sectionHeader.setLayoutParams(sectionHeaderLP);
			} else {
				sectionHeader.setVisibility(View.GONE);
			}
		
		ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
		// A thumbnail name shorter than five characters, such as an empty one, hides the image
		// instead of loading it.
		if (videos[position].getThumbnailName().length() < 5) {
			logo.setVisibility(View.GONE);
		} else {
			if(this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Landscape
				logo.getLayoutParams().width = (int) (0.22*rowWidth);					
				// Height is always 0.65 of the width; for example, portrait with rowWidth 1080
				// gives 378 by 245 px.
				logo.getLayoutParams().height = (int) (0.22*rowWidth*0.65);
			} else {
				// Portrait
				logo.getLayoutParams().width = (int) (0.35*rowWidth);					
				logo.getLayoutParams().height = (int) (0.35*rowWidth*0.65);				
			}
			ImageLoader.getInstance().displayImage("drawable://" + videos[position].getThumbnail(parent.getContext()), logo);
		}				 
		
		final TextView textView = (TextView) rowView.findViewById(R.id.label);
		textView.setText(videos[position].getDisplayName());
		int textViewTextSize;
		if(this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("BRIDENO", "Setting title width - " + (int) (0.60*rowWidth));
			textView.setWidth((int) (0.60*rowWidth));
			// For example, landscape with rowWidth 1600 at density 2 gives 20 dip, and the size
			// never drops below 12.
			textViewTextSize = Math.max((int) (0.025*rowWidth / this.getContext().getResources().getDisplayMetrics().density), 12);
		} else {
			Log.d("BRIDENO", "Setting title width - " + (int) (0.54*rowWidth));
			textView.setWidth((int) (0.55*rowWidth));
			textViewTextSize = Math.max((int) (0.03*rowWidth / this.getContext().getResources().getDisplayMetrics().density), 12);
		}			
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textViewTextSize);
		// Padding is half a percent of screen height; for example, 1920 px gives 10, so the title
		// gets 20 at the sides, 30 on top and 10 below.
		int padding = (int) Math.round(screenHeight * 0.005);
		textView.setPadding(padding * 2, padding * 3, padding * 2, padding);
		textView.setTextColor(Color.parseColor("#777777"));
		
		final TextView description = (TextView) rowView.findViewById(R.id.description);
		// Only the literal subtitle "blank" hides the description, and getSubtitle must not return
		// null because equals is called on it.
		if (!videos[position].getSubtitle().equals("blank")) {
			description.setText(videos[position].getSubtitle());
			int descriptionTextSize;
			if(this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Log.d("BRIDENO", "Setting description width - " + (int) (0.60*rowWidth));
				description.setWidth((int) (0.60*rowWidth));
				descriptionTextSize = Math.max((int) (0.022*rowWidth / this.getContext().getResources().getDisplayMetrics().density), 10);
			} else {
				Log.d("BRIDENO", "Setting description width - " + (int) (0.54*rowWidth));
				description.setWidth((int) (0.55*rowWidth));
				descriptionTextSize = Math.max((int) (0.026*rowWidth / this.getContext().getResources().getDisplayMetrics().density), 10);
			}				
			description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, descriptionTextSize);
			// The same side padding as the title keeps both texts aligned, with no vertical gap
			// between them.
			description.setPadding(padding * 2, 0, padding * 2, 0);
			description.setTextColor(Color.parseColor("#777777"));
		} else {
			description.setVisibility(View.GONE);
		}	
		
		// Both gradient stops use the same colour, so the fill is solid.
		final GradientDrawable roundedCornerGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {Color.parseColor(this.viewProperties.get("CellColourHEX")), Color.parseColor(this.viewProperties.get("CellColourHEX"))});
		// Multiplying by zero always gives a radius of 0, so the corners stay square.
		roundedCornerGradientDrawable.setCornerRadius(this.screenWidth*0f);
		
		final LinearLayout itemLayout = (LinearLayout) rowView.findViewById(R.id.itemLayout);
		itemLayout.setBackgroundDrawable(roundedCornerGradientDrawable);
		
		Log.d("BRIDENO", "position - " + position);
		Log.d("BRIDENO", "videos.length - " + videos.length);
		
		// Add top padding if position == 0
		if (position == 0) {
			Log.d("BRIDENO", "Adding top padding");					
			RelativeLayout topPaddingLayout = (RelativeLayout) rowView.findViewById(R.id.topPaddingLayout);			
			// The cast requires topPaddingLayout's parent in list_titles_item to be a
			// LinearLayout; for example, a 1920 px screen gives a 38 px top margin.
			LinearLayout.LayoutParams topPaddingLayoutLP = (LinearLayout.LayoutParams) topPaddingLayout.getLayoutParams(); //cast to proper Layout
	        topPaddingLayoutLP.setMargins(0, (int) (0.02*screenHeight), 0, 0);		
		}
		// This is not an else branch, so a list with a single video gets both the top and the
		// bottom margins; for example, the bottom margin is 192 px on a 1920 px screen.
		if (position == videos.length-1) {
			Log.d("BRIDENO", "Adding bottom padding");
			// Add bottom padding if last position
			RelativeLayout bottomPaddingLayout = (RelativeLayout) rowView.findViewById(R.id.bottomPaddingLayout);
			LinearLayout.LayoutParams bottomPaddingLayoutLP = (LinearLayout.LayoutParams) bottomPaddingLayout.getLayoutParams(); //cast to proper Layout
	        bottomPaddingLayoutLP.setMargins(0, 0, 0, (int) (0.1*screenHeight));		
		}

		return rowView;
	}
}
