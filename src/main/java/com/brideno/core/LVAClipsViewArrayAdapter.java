/*
 * Builds one grid cell for each entry in clips. Each cell inflates grid_item, blanks its label and
 * sizes its image from the device size category and the pixel density. It reads the cell
 * dimensions from viewProperties and asks the shared ImageLoader to fetch that clip's YouTube
 * thumbnail by ID. getCount alone ties positions to clips, while getItem and getItemId return
 * fixed values.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class LVAClipsViewArrayAdapter extends BaseAdapter {
	
	private final Context context;
	private final LVAVideo[] videos;
	private final int screenHeight;
	private final int screenWidth;
	private Map<String, String> viewProperties;
	 List<String> clips;
	
	public LVAClipsViewArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, Map<String, String> viewProperties, List<String> clips) {
		this.context = context;
		this.videos = videos;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		this.viewProperties = viewProperties;
		this.clips = clips;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 1. Create inflater 
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        View rowView;
        
        int cellWidth;
        int cellHeight;
        
        // Density converts the dp sizes in viewProperties to pixels.
        final float scale = parent.getResources().getDisplayMetrics().density;

        // Adding 0.5 before the int cast rounds to the nearest pixel; for example, CellWidthiPhone
        // "100" at density 1.5 gives (int)(150.0 + 0.5) = 150. If the key is missing, parseInt
        // receives null and throws NumberFormatException.
        if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined"){cellWidth = (int) (Integer.parseInt(viewProperties.get("CellWidthiPhone"))*scale + 0.5f); cellHeight = (int) (Integer.parseInt(viewProperties.get("CellHeightiPhone"))*scale + 0.5f);}
        else {cellWidth = (int) (Integer.parseInt(viewProperties.get("CellWidthiPad"))*scale + 0.5f); cellHeight = (int) (Integer.parseInt(viewProperties.get("CellHeightiPad"))*scale + 0.5f);}
        
        // Passing false for attachToRoot uses the parent only for layout params and leaves
        // attaching the row to the grid.
        rowView = inflater.inflate(R.layout.grid_item, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		textView.setText("");
		((LinearLayout.LayoutParams)textView.getLayoutParams()).setMargins(0, 0, 0, 2);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Fixes the image box to the computed pixel size so every cell has the same dimensions.
        imageView.getLayoutParams().width = cellWidth;
        imageView.getLayoutParams().height = cellHeight;
        
        ImageLoader imageLoader = ImageLoader.getInstance();
        // position must be below clips.size(), which getCount guarantees for rows the grid
        // requests.
        imageLoader.displayImage("http://img.youtube.com/vi/" + clips.get(position) + "/0.jpg", imageView);
        
        imageView.setPadding(1, 1, 1, 1);
        imageView.setBackgroundColor(Color.parseColor("#777777"));

		return rowView;

	}

	@Override
	public int getCount() {
		// The count comes from clips, not videos, so clips defines which positions exist.
		return clips.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
