/*
 * Builds the grid cells for a sub chapter tab, each showing a video's display name over a
 * thumbnail that is decoded to a bitmap before the cell is returned. The image height, decode
 * size, progress area and downloading label all scale with the section height given to the
 * constructor. Small, normal and undefined device categories use a larger image factor than other
 * categories.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;

public class LVAGridViewSubChapterTabArrayAdapter extends BaseAdapter {
    private final Context context;
    private final LVAVideo[] videos;
    private final int screenWidth;
    private final int screenHeight;

    public LVAGridViewSubChapterTabArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight) {
        this.context = context;
        this.videos = videos;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int textSizeSP;
        double imageViewScaleFactor;

        // Small, normal and undefined categories get 16 sp text and images at 44% of the section
        // height; every other category gets 18 sp text and 35%.
        if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined") {
            textSizeSP = 16;
            imageViewScaleFactor = 0.44;
        } else {
            textSizeSP = 18;
            imageViewScaleFactor = 0.35;
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView = inflater.inflate(R.layout.grid_item, parent, false);

        TextView textView = (TextView) gridView.findViewById(R.id.label);

        textView.setText(videos[position].getDisplayName());
        // set text size depending on screen dimensions
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSP);
        // set text padding
        textView.setPadding(0, 0, 0, 60);
        // set vertical and horizontal text centring
        textView.setGravity(Gravity.CENTER);
        // set text colour
        textView.setTextColor(Color.parseColor("#FFFFFF"));

        ImageView imageView = (ImageView) gridView.findViewById(R.id.logo);
        // With a section height of 1000 px, the small category gives an image height of 440 px.
        imageView.getLayoutParams().height = (int) Math.round(imageViewScaleFactor * this.screenHeight);

        // Decode image
        int imgDim = (int) (1.5 * imageViewScaleFactor * this.screenHeight);

        Bitmap bmp = LVATabUtilities.decodeSampledBitmapFromResource(parent.getResources(), videos[position].getThumbnail(parent.getContext()), imgDim, imgDim);

        imageView.setImageBitmap(bmp);

        // Set cell size for progress view
        RelativeLayout progressViewLayout = (RelativeLayout) gridView.findViewById(R.id.progressViewLayout);
        // The progress area is a fixed 30% of the section height, whatever the image factor, so a
        // 1000 px section gives 300 px.
        progressViewLayout.getLayoutParams().height = (int) Math.round(0.3 * this.screenHeight);

        TextView downloadingLabel = (TextView) gridView.findViewById(R.id.downloadingLabel);
        // text size depending on screen dimensions
        downloadingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) Math.round(0.04 * this.screenHeight));
        downloadingLabel.setPadding(0, 25, 0, 0);
        // centre text horizontally at the top
        downloadingLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // text colour
        downloadingLabel.setTextColor(Color.parseColor("#EEEEEE"));

        return gridView;
    }

    @Override
    public int getCount() {
        return videos.length;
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
