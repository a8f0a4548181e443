/*
 * Builds the thumbnail grid cells for an array of LVAVideo. Each cell has an optional caption, an
 * image handed to the universal image loader, a progress area sized to the image, and a padlock
 * for locked videos. Cell width and height are read from view properties in dp and chosen by
 * device size category, and each video's free and purchased state decides the padlock. getCount
 * follows the videos array, while getItem and getItemId return fixed values, so cells are
 * identified only by position.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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

public class LVAGridViewArrayAdapter extends BaseAdapter {
    private final Context context;
    private final LVAVideo[] videos;
    private final int screenWidth; // Width of videos section in pixels
    private final int screenHeight; // Height of video section in pixels
    /**
     * Holds string properties such as cell sizes, an image scale factor and caption visibility;
     * the cell size keys for the chosen device category must be present and numeric, or
     * Integer.parseInt throws in getView.
     */
    private Map<String, String> viewProperties;

    public LVAGridViewArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, Map<String, String> viewProperties) {
        this.context = context;
        this.videos = videos;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.viewProperties = viewProperties;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int textSizeSP;
        int imageViewWidth;
        int imageViewHeight;

        // Small, normal and undefined categories use the phone cell sizes and 14 sp text; every
        // other category uses the tablet sizes and 16 sp text.
        if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined") {
            textSizeSP = 14;
            double imageViewScaleFactor = 1;
            try {
                // A missing key makes get return null, so parseDouble throws NullPointerException;
                // that is caught here and the factor stays 1.
                imageViewScaleFactor = Double.parseDouble(viewProperties.get("ImageViewScaleFactor"));
            } catch (NullPointerException e) {
                // property does not exist
            }
            // Dp values are multiplied by density and rounded; a width of 100 at density 2.0 gives
            // 200.5, stored as 200 px. On this branch the height is also multiplied by the scale
            // factor.
            imageViewWidth = (int) (Integer.parseInt(viewProperties.get("CellWidthiPhone")) * parent.getResources().getDisplayMetrics().density + 0.5f);
            imageViewHeight = (int) ((Integer.parseInt(viewProperties.get("CellHeightiPhone")) * parent.getResources().getDisplayMetrics().density * imageViewScaleFactor) + 0.5);
        } else {
            textSizeSP = 16;
            imageViewWidth = (int) (Integer.parseInt(viewProperties.get("CellWidthiPad")) * parent.getResources().getDisplayMetrics().density + 0.5f);
            imageViewHeight = (int) (Integer.parseInt(viewProperties.get("CellHeightiPad")) * parent.getResources().getDisplayMetrics().density + 0.5f);
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView = inflater.inflate(R.layout.grid_item, parent, false);

        TextView textView = (TextView) gridView.findViewById(R.id.label);

        // The caption is shown when ShowCellLabels is absent or exactly "True", and any other
        // value leaves the label empty. Both visible branches set the same name, text size, 40 dp
        // height, top-centred gravity and white colour.
        if (viewProperties.get("ShowCellLabels") == null) {
            textView.setText(videos[position].getDisplayName());
            // set text size depending on screen dimensions
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSP);
            // fixed caption height
            int height = (int) (40 * parent.getResources().getDisplayMetrics().density + 0.5f);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));

            // centre text horizontally at the top
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

            // set text colour
            textView.setTextColor(Color.parseColor("#FFFFFF"));
        } else if (viewProperties.get("ShowCellLabels").equals("True")) {
            textView.setText(videos[position].getDisplayName());
            // set text size depending on screen dimensions
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSP);
            // fixed caption height
            int height = (int) (40 * parent.getResources().getDisplayMetrics().density + 0.5f);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));

            // centre text horizontally at the top
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

            // set text colour
            textView.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            textView.setText("");
        }

        ImageView imageView = (ImageView) gridView.findViewById(R.id.logo);

        // Set cell size
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);


        // The computed pixel size replaces the layout's own size for the logo, and FIT_CENTER
        // keeps the thumbnail's aspect ratio inside that box.
        imageView.getLayoutParams().width = imageViewWidth;
        imageView.getLayoutParams().height = imageViewHeight;

        // Use universal image loader
        ImageLoader imageLoader = ImageLoader.getInstance();

        // The loader sets the image itself, using a drawable URI built from the video's thumbnail
        // value.
        imageLoader.displayImage("drawable://" + videos[position].getThumbnail(parent.getContext()), imageView);

        int imageViewPadding = 1;
        imageView.setPadding(imageViewPadding, imageViewPadding, imageViewPadding, imageViewPadding);

        imageView.setBackgroundColor(Color.TRANSPARENT);

        // Set cell size for progress view
        RelativeLayout progressViewLayout = (RelativeLayout) gridView.findViewById(R.id.progressViewLayout);
        // The progress area is 2% taller than the image, so an image height of 300 px gives 306
        // px.
        progressViewLayout.getLayoutParams().height = (int) (imageView.getLayoutParams().height * 1.02);

        TextView downloadingLabel = (TextView) gridView.findViewById(R.id.downloadingLabel);
        downloadingLabel.setPadding(0, 15, 0, 0);
        // centre text horizontally at the top
        downloadingLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // text colour
        downloadingLabel.setTextColor(Color.parseColor("#EEEEEE"));

        // A video whose product id is "free" never gets a padlock, whatever its purchased flag
        // says.
        Boolean free = videos[position].getProductId().equals("free");
        Boolean purchased = videos[position].getPurchased();

        // Adding padlock
        if (!free && !purchased) {
            Log.d("BRIDENO", "Adding lock!");
            RelativeLayout gridItemRL = (RelativeLayout) gridView.findViewById(R.id.gridItemRL);
            RelativeLayout lockRL = new RelativeLayout(this.context);
            // The padlock side is 15% of the image width, clamped to 25–50 px; a 200 px image
            // gives 30 px, and a 400 px image gives 60, which is cut to 50.
            int lockWidthAndHeight = (int) (imageViewWidth * 0.15);

            if (lockWidthAndHeight > 50) {
                lockWidthAndHeight = 50;
            }
            if (lockWidthAndHeight < 25) {
                lockWidthAndHeight = 25;
            }
            lockRL.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            lockRL.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            // Half the padlock size is used as padding to inset the lock from the bottom right
            // corner; a 30 px lock gets 15 px on each side.
            int padding = (int) (lockWidthAndHeight * 0.5);
            lockRL.setPadding(padding, padding, padding, padding);
            ImageView lockIV = new ImageView(this.context);
            // The lock image is looked up by resource name at run time, so a drawable named
            // lock_white must exist in the app package.
            lockIV.setImageDrawable(this.context.getResources().getDrawable(this.context.getResources().getIdentifier("lock_white", "drawable", this.context.getPackageName())));
            lockIV.setLayoutParams(new RelativeLayout.LayoutParams(lockWidthAndHeight, lockWidthAndHeight));
            lockRL.addView(lockIV);
            // The overlay fills the item layout and is added last, so it is drawn over the
            // thumbnail.
            gridItemRL.addView(lockRL);
        }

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
