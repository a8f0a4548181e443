/*
 * Supplies the overflow list's rows, one for each tab defined in app properties beyond the first
 * four. The constructor counts the properties Tab0Type, Tab1Type and so on until one is missing,
 * and getView fills each row from the matching Tab<n>Name and Tab<n>Image properties.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LVATabBarOverflowTabAdapter extends
		ArrayAdapter<String> {
	private final Context context;
	private int numberOfOverflowItems;

	public LVATabBarOverflowTabAdapter(Context context) {
		super(context, R.layout.overflow_item);
		
		// Count the tabs defined in the app properties
		int i = 0;
		while(LVATabUtilities.getAppProperty("Tab" + i + "Type") != null){
			i++;
		}
		
		// The loop leaves i equal to the number of consecutive Tab<n>Type properties, so this is i
		// - 4; with Tab0 to Tab7 defined, i is 8 and the list shows 4 rows, which getView maps to
		// tabs 4 to 7.
		numberOfOverflowItems = i - 5 + 1;
		Log.d("BRIDENO","LVATabOverflowTabAdapter numberOfOverflowItems - " + numberOfOverflowItems);
		
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("BRIDENO", "LVATabBarOverflowTabAdapter getView " + position);

		View rowView;
		try {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call, and convertView is never reused.
			rowView = inflater.inflate(R.layout.list_item, parent, false);

			// Overflow rows start at tab index 4
			int positionPlusNumberOfTabsInTabBar = position
					+ 5 - 1;
			ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
			ImageLoader.getInstance().displayImage(
					"drawable://"
							+ context.getResources().getIdentifier(
									LVATabUtilities
											.getAppProperty(
													"Tab"
															+ (positionPlusNumberOfTabsInTabBar)
															+ "Image").split(
													"\\.")[0], "drawable",
									context.getPackageName()), imageView);
			imageView.setColorFilter(Color.parseColor(LVATabUtilities.getAppProperty("TabBarTintHEX")));

			TextView textView = (TextView) rowView.findViewById(R.id.label);
			String s = LVATabUtilities
					.getAppProperty("Tab"
							+ (positionPlusNumberOfTabsInTabBar)
							+ "Name");
			textView.setText(s);

			textView.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a missing Tab<n>Image property making split throw, still
			// returns a blank inflated row, so the list keeps its length.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_item, parent, false);
		}
		return rowView;
	}

	/**
	 * Overridden because the adapter is built with no items, so the row count comes only from the
	 * property scan in the constructor.
	 */
	@Override
	public int getCount() {
		return numberOfOverflowItems;
	}

}
