/*
 * Builds the rows of a chapter list, one per LVAVideo, each a rounded coloured label box with the
 * video's display name and an action icon. The constructor stores the videos, the section size,
 * the colour properties and the purchase flag, and works out once whether the list holds single
 * full videos; getView reads all of these for every row. Each icon is tagged with the row position
 * and an action word, so a tap handler can tell which row and which action was chosen. In
 * landscape, the first and last rows get extra spacing.
 */
package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;

import java.util.Map;

public class LVAGridChaptersArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final LVAVideo[] videos;
    private int screenHeight; // Height of video section in pixels
    private int screenWidth; // Width of videos section in pixels
    private Boolean purchased = false;
    private Boolean singleFullVideo; // True when the grid shows single full videos rather than a hierarchy of chapters and sub chapters
    Map<String, String> viewProperties;

    public LVAGridChaptersArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, Map<String, String> viewProperties, Boolean purchased) {
        // The superclass gets an array of nulls the same length as videos only so that its item
        // count matches; all row content comes from videos in getView.
        super(context, R.layout.list_item_no_image, new String[videos.length]);
        this.context = context;
        this.videos = videos;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.viewProperties = viewProperties;
        this.purchased = purchased;
        // This is worked out once here rather than per row, so every row of one adapter follows
        // the same icon scheme.
        this.singleFullVideo = LVATabUtilities.singleFullVideo(videos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not used, so margins, padding
        // and icons set for one position never appear on another.
        View rowView = inflater.inflate(R.layout.grid_chapters_item_no_image, parent, false);
        RelativeLayout innerRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.innerRelativeLayout);

        if (position == 0 && parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // For first row in landscape view
            LayoutParams innerRelativeLayoutParams = (LayoutParams) innerRelativeLayout
                    .getLayoutParams();
            // Converts 20 dp to pixels with rounding; at density 2.0 this is 20 × 2 + 0.5 = 40.5,
            // which is cast to 40 px.
            int topMargin = (int) (20 * parent.getResources().getDisplayMetrics().density + 0.5f);
            innerRelativeLayoutParams.setMargins(0, topMargin, 0, 0);
        } else if (position == videos.length - 1 && parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // For last row in landscape view (otherwise there is not enough space to scroll beyond the tab bar).
            rowView.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight() + 20);
        }

        TextView textView = (TextView) rowView.findViewById(R.id.label);

        textView.setText(videos[position].getDisplayName());
        // The padding is 1% of the section height, rounded; a height of 800 px gives 8, and the
        // left side gets double that, 16 px.
        int labelPadding = (int) Math.round(0.01 * screenHeight);
        textView.setPadding(labelPadding * 2, 2, 0, 2);

        // The text and box colours are read from the view properties by key and parsed as colour
        // strings.
        textView.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellTextHEX", this.viewProperties, "")));

        int labelBoxHex = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellHEX", this.viewProperties, ""));
        // Both gradient stops are the same colour, which gives a flat fill; the drawable is used
        // for its 27 dp rounded corners.
        GradientDrawable labelBoxBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { labelBoxHex, labelBoxHex });
        labelBoxBackground.setCornerRadius((int) (27 * parent.getResources().getDisplayMetrics().density + 0.5));
        innerRelativeLayout.setBackgroundDrawable(labelBoxBackground);

        ImageView playSymbol = (ImageView) rowView.findViewById(R.id.downloadSymbol);
        // In single full video mode the icon is always play and only the tag changes: position 3
        // gives "3|play" when purchased and "3|purchase" otherwise.
        if (singleFullVideo) {
            playSymbol.setImageResource(R.drawable.ic_action_play_no_transparency);
            if (purchased) {
                playSymbol.setTag(position + "|play");
            } else {
                playSymbol.setTag(position + "|purchase");
            }
        } else {

            // Set playSymbol
            playSymbol.setVisibility(View.VISIBLE);
            if (purchased) {
                // The returned code picks the icon. A value of 2 shows play with a "playfromfile"
                // tag. Every other value, including 4, shows the download icon with a "download"
                // tag and 10 px of left padding.
                int isDownloaded = videos[position].isDownloaded(this.context);
                // Download icon
                if (isDownloaded == 4) {
                    playSymbol.setImageResource(R.drawable.ic_action_download_no_transparency);
                    playSymbol.setTag(position + "|download");
                    playSymbol.setPadding(10, 0, 0, 0);
                } else if (isDownloaded == 2) {
                    playSymbol.setImageResource(R.drawable.ic_action_play_no_transparency);
                    playSymbol.setTag(position + "|playfromfile");
                } else {
                    playSymbol.setImageResource(R.drawable.ic_action_download_no_transparency);
                    playSymbol.setTag(position + "|download");
                    playSymbol.setPadding(10, 0, 0, 0);
                }
            } else {
                // Unpurchased chapters show the play icon but carry a "purchase" tag.
                playSymbol.setImageResource(R.drawable.ic_action_play_no_transparency);
                playSymbol.setTag(position + "|purchase");
            }
        }

        return rowView;
    }
}
