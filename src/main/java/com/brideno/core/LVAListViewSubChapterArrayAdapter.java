/*
 * Builds one list row per video, showing its display name on a rounded, single-color background.
 * The adapter's item count comes from a placeholder array sized to the videos, while each row's
 * text is read from the videos array by position. The row color is read from a shared static
 * property map on LVAListViewSubChapterTab.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;

public class LVAListViewSubChapterArrayAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  private final LVAVideo[] videos;
	  private int screenWidth;
	private int screenHeight;
	  
	  public LVAListViewSubChapterArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight) {
	    // The String array only fixes the item count; its entries stay null and getView never
	    // reads them.
	    super(context, R.layout.list_item_no_image, new String[videos.length]);

	    this.context = context;
	    this.videos = videos;
	    this.screenHeight = screenHeight;
	    this.screenWidth = screenWidth;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    //For list view
	    View rowView = inflater.inflate(R.layout.list_item_no_image, parent, false);
	    
        
	    TextView textView = (TextView) rowView.findViewById(R.id.label);
	    textView.setText(videos[position].getDisplayName());

		//Set font size and padding to match progressbar
	    	textView.setTextSize(16);
			// Padding scales with screen height: height 1280 gives round(19.2) = 19 pixels on each
			// side.
			textView.setPadding((int)Math.round(screenHeight * 0.015), (int)Math.round(screenHeight * 0.015), (int)Math.round(screenHeight * 0.015), (int)Math.round(screenHeight * 0.015));
			
			int buttonColor = Color.parseColor(LVAListViewSubChapterTab.viewProperties.get("ButtonContentHEX"));
			
			// Equal start and end colors give a flat fill; the corner radius is 0.5% of screen
			// width, truncated, so width 720 gives 3.
			GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { buttonColor, buttonColor });
			grad.setCornerRadius((int)(screenWidth*.005));
			
			textView.setBackgroundDrawable(grad);
	    
	    return rowView;
	  }
}
