/*
 * Builds the grid cells of the other-apps tab, one per video, each with a thumbnail, title,
 * optional subtitle and a bordered solid background. Cell colours come from the viewProperties map
 * under the keys CellBackgroundHEX, CellBorderHEX and CellTextHEX, and hard-coded colours replace
 * any that are missing. Font sizes depend on the device size category reported by LVATabUtilities.
 * The first and last cells get extra outer padding so the list does not touch its edges.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class LVAOtherAppsTabArrayAdapter extends BaseAdapter {
	
	private final Context context; 

	private final LVAVideo[] videos; 
	
	private final int screenHeight; 
	
	private final int screenWidth;
	
	private final int tabNumber;
	
	private final int subTabNumber;
	
	/**
	 * Maps style keys to hex colour strings that Color.parseColor reads.
	 */
	Map <String, String> viewProperties;

	public LVAOtherAppsTabArrayAdapter(Context newContext, LVAVideo[] newVideos, 
			int newScreenWidth, int newScreenHeight,
			Map <String, String> newViewProperties, int newTabNumber,
			int newSubTabNumber) {
		
		this.context = newContext;
		this.videos = newVideos;
		this.screenHeight = newScreenHeight;
		this.screenWidth = newScreenWidth;
		this.viewProperties = newViewProperties;
		this.tabNumber = newTabNumber;
		this.subTabNumber = newSubTabNumber;
	} 

	@Override 
	public View getView(final int position, View convertView, ViewGroup parent) { 
		int labelFontSize;
		int subtitleFontSize;
		// Larger fonts on anything but small, normal or undefined screens
		if (LVATabUtilities.getDeviceSizeCategory() != "small") {
			if (LVATabUtilities.getDeviceSizeCategory() != "normal") {
				if (LVATabUtilities.getDeviceSizeCategory() != "undefined") {
					// Larger categories get 18 sp titles and 14 sp subtitles; every other path
					// uses 16 and 12.
					labelFontSize = 18; 
					subtitleFontSize = 14;
				}
				else {
					labelFontSize = 16; 
					subtitleFontSize = 12;
				}
			}
			else {
				labelFontSize = 16; 
				subtitleFontSize = 12;
			}
		} else {
			labelFontSize = 16; 
			subtitleFontSize = 12;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE); 
		View gridView = inflater.inflate(R.layout.other_apps_tab_item, parent, false);
		
		LinearLayout layout = (LinearLayout) gridView.findViewById(R.id.mainLinearLayout);
		// With one video only the top padding is applied, because position 0 is checked first.
		if (position == 0) {
			final float scale = parent.getResources().getDisplayMetrics().density;
			// 20 dp is converted to pixels and rounded, e.g. density 2.0 gives (int)(40.5) = 40
			// px.
			int verticalPadding = (int)(20.0f * scale + 0.5f);
			gridView.setPadding(0, verticalPadding, 0, 0);
		} else if (position == (videos.length-1)) {
			final float scale = parent.getResources().getDisplayMetrics().density;
			int verticalPadding = (int)(20.0f * scale + 0.5f);
			gridView.setPadding(0, 0, 0, verticalPadding);
		}

		RelativeLayout innerRelativeLayout = (RelativeLayout) gridView.findViewById(R.id.innerRelativeLayout); 

		GradientDrawable gd;
		try {
			 // Both gradient stops share one colour, so the result is a flat fill.
			 gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
					new int[] {Color.parseColor(
							viewProperties.get("CellBackgroundHEX")),
							Color.parseColor(
									viewProperties.get("CellBackgroundHEX"))});
		} catch(Exception e) {
			 // Any failure to read the background colour, such as a missing key or a malformed
			 // string, falls back to white.
			 gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
					new int[] {Color.parseColor("#FFFFFF"),Color.parseColor("#FFFFFF")});
		}
			// The 2 px border is drawn only when a border colour is configured.
			if (viewProperties.get("CellBorderHEX") != null)
				gd.setStroke(2, Color.parseColor(
						viewProperties.get("CellBorderHEX"))); 
			
			innerRelativeLayout.setBackgroundDrawable(gd);

		TextView label = (TextView) gridView.findViewById(R.id.label);
		label.setText(videos[position].getDisplayName());
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelFontSize);
		label.setPadding(0,10,0,0);
		
		// Only a NullPointerException is caught here; the fallback text colour is #1e1e1e.
		try {
			label.setTextColor(Color.parseColor(
					viewProperties.get("CellTextHEX"))); 
		} catch (NullPointerException e) {
			e.printStackTrace();
			label.setTextColor(Color.parseColor("#1e1e1e")); 
		}
		
		TextView sublabel = (TextView) gridView.findViewById(R.id.sublabel);
		// "blank" marks a video with no subtitle; the sublabel then keeps its text from the
		// layout.
		if (!(videos[position].getSubtitle().equals("blank")))
			sublabel.setText(videos[position].getSubtitle());
		sublabel.setPadding(0, 0, 0, 0);
		sublabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleFontSize);
		try {
			sublabel.setTextColor(Color.parseColor
					(viewProperties.get("CellTextHEX"))); 
		} catch (NullPointerException e) {
			e.printStackTrace();
			sublabel.setTextColor(Color.parseColor("#1e1e1e")); 
		}

		ImageView imageView = (ImageView) gridView.findViewById(
				R.id.logo); 

			// Portrait images are fitted whole inside the square, while other images are cropped
			// to fill it.
			if (LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(context)))
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			else 
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); 

// The thumbnail is a 100 dp square, e.g. density 3.0 gives (int)(300.5) = 300 px per side.
int thumbnailWidthInDP = 100;
		imageView.getLayoutParams().width = (int)(thumbnailWidthInDP * 
				parent.getContext().getResources().getDisplayMetrics().density + 0.5f); 
		imageView.getLayoutParams().height = (int)(thumbnailWidthInDP *
				parent.getContext().getResources().getDisplayMetrics().density + 0.5f); 
		imageView.setPadding(0, 0, 0, 0);
		ImageLoader.getInstance().displayImage("drawable://" + 
		videos[position].getThumbnail(parent.getContext()), imageView); 

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
				new int[] {Color.TRANSPARENT, Color.TRANSPARENT});
		gradient.setStroke(5, Color.parseColor("#999999"));
		
		return gridView;
	} 

	@Override
	public int getCount() {
		// Positions passed to getView therefore range from 0 to videos.length - 1.
		return videos.length; 
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

}
