package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

// This class represents the grids of all videos.
// It is used by LVAGridAllTab.
public class LVAGridAllArrayAdapter extends BaseAdapter {
    // The tab that owns this adapter.
    private final LVAGridAllTab parentGridAllTab;
    /**
     * The adapter keeps no copy of the items: every call reads parentGridAllTab.videos and
     * viewProperties directly, so the tab's current arrays are what gets counted and drawn.
     */
    public LVAGridAllArrayAdapter(LVAGridAllTab gridAllTab) {
        // Assign parent to internal private variable.
        parentGridAllTab = gridAllTab;
    }
    // The number of grid items varies - each video is a grid item!
    @Override
    public int getCount() { return parentGridAllTab.videos.length; }
    /**
     * Every position reports id 0, so item ids cannot be used to tell cells apart.
     */
    @Override
    public long getItemId(int position) { return 0; }
    /**
     * No item object is handed out; item data is always read as parentGridAllTab.videos[position].
     */
    @Override
    public Object getItem(int position) { return null; }
    // A new grid item is always inflated; convertView is not reused.
    @Override
    public View getView(final int position, View convertView, ViewGroup parentViewGroup) {
        // Get the screen size.
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        // Both sizes are in pixels. The width drives the button sizing below, and the smaller of
        // the two is used as the portrait width further down.
        int screenWidth;
        int screenHeight;
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];
        // The following two variables are used to control the font size.
        int fontSize = 0;
        int fontSizeUglyWorkOnAnAllRoundedImageView = 0;
        // Always use the smallest font size if it's a normal or small device.
        if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined") {
            // These sizes are applied in dp through COMPLEX_UNIT_DIP, so they scale with screen
            // density.
            fontSize = 16;
            // The second size is used only for the sublabel.
            fontSizeUglyWorkOnAnAllRoundedImageView = 12;
        } else {
            // We are on a large or xlarge device - use a larger font!
            fontSize = 18;
            fontSizeUglyWorkOnAnAllRoundedImageView = 14;
        }
        // LayoutInflater is needed to inflate the custom layout containing the grid item.
        LayoutInflater li = (LayoutInflater)LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Create new grid item.
        convertView = li.inflate(R.layout.grid_all_item, parentViewGroup, false);
        // This layout takes taps on the whole cell, which are forwarded to a button at the end of
        // getView.
        LinearLayout headerAndItemLinearLayout = (LinearLayout)convertView.findViewById(R.id.headerAndItemLinearLayout);
        final RelativeLayout gridItemBorder = (RelativeLayout)convertView.findViewById(R.id.gridItemBorder);
        // Debug output for grid position.
        Log.d("BRIDENO", "GridAll " + position + " of " + (parentGridAllTab.videos.length - 1));
        // Add a 20dp padding to the top of the first grid cell.
        if (position == 0) {
            // Converts 20dp to pixels, rounding to nearest with +0.5f. At density 1.5, 20 * 1.5 +
            // 0.5 = 30.5, which truncates to 30 px.
            convertView.setPadding(0, (int)((20 * parentViewGroup.getResources().getDisplayMetrics().density) + 0.5f), 0, 0);
        } else {
            // Add some spacing to the last grid item.
            if (position == parentGridAllTab.videos.length - 1) {
                Log.d("BRIDENO", "SETTING BOTTOM PADDING");
                // 20dp plus the tab bar height keeps the last cell scrollable clear of the tab
                // bar. There is no +0.5f here: at density 2 with a 100 px bar, this gives 140 px.
                convertView.setPadding(0, 0, 0, (int)((20 * parentViewGroup.getResources().getDisplayMetrics().density) + LVATabUtilities.getTabBarHeight()));
            }
        }
        // Set the relative layout background color.
        RelativeLayout innerRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.innerRelativeLayout);
        // Set cell background color and possibly add a border.
        String gradientColor = LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", parentGridAllTab.viewProperties, "");
        // Apply a color gradient to the background consisting of only one color.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {Color.parseColor(gradientColor), Color.parseColor(gradientColor)});
        // The border reuses the button color. Its width of 2 is raw pixels and is not scaled by
        // density.
        if (LVATabUtilities.getPropertyTabAppDefault("GridViewShowCellBorder", parentGridAllTab.viewProperties, "").equals("on")) {
            // The first parameter to setStroke is the width in pixels.
            gradient.setStroke(2, Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", parentGridAllTab.viewProperties, "")));
        }
        // Assign the background to the relative layout.
        innerRelativeLayout.setBackgroundDrawable(gradient);
        // Set the label text and its font size and font color.
        TextView label = (TextView)convertView.findViewById(R.id.label);
        label.setText(parentGridAllTab.videos[position].getDisplayName());
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        // Every HEX property must hold a string that Color.parseColor accepts; otherwise it throws
        // IllegalArgumentException and getView fails.
        label.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", parentGridAllTab.viewProperties, "")));
        // Set the subtitle for the sublabel unless it is blank.
        TextView sublabel = (TextView)convertView.findViewById(R.id.sublabel);
        // "blank" marks a missing subtitle. In that case the sublabel keeps whatever text the
        // layout gives it.
        if (!parentGridAllTab.videos[position].getSubtitle().equals("blank")) {
            sublabel.setText(parentGridAllTab.videos[position].getSubtitle());
        }
        sublabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeUglyWorkOnAnAllRoundedImageView);
        sublabel.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", parentGridAllTab.viewProperties, "")));
        // Use a thin font for the sublabel.
        sublabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // Check if a section heading should be shown.
        TextView sectionHeader = (TextView)convertView.findViewById(R.id.sectionHeader);
        // A header is shown for the first item unless it is "blank". After that, a header is shown
        // only when the text differs from the previous item's, so consecutive items sharing a
        // header show it once.
        if ((position == 0 && !parentGridAllTab.videos[position].getSectionHeader().equals("blank")) ||
                (position > 0 && !parentGridAllTab.videos[position].getSectionHeader().equals("blank") && !parentGridAllTab.videos[position].getSectionHeader().equals(parentGridAllTab.videos[position - 1].getSectionHeader()))) {
            // This is the header of a new section - show it!
            sectionHeader.setVisibility(View.VISIBLE);
            sectionHeader.setText(parentGridAllTab.videos[position].getSectionHeader());
            sectionHeader.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderHEX", parentGridAllTab.viewProperties, "")));
            sectionHeader.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderTextHEX", parentGridAllTab.viewProperties, "")));
            LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams)sectionHeader.getLayoutParams();
            // These margins are raw pixels, not dp.
            headerParams.setMargins(0, 25, 0, 10);
        }
        final ImageView imageView = (ImageView)convertView.findViewById(R.id.logo);
        // getIdentifier returns 0 when no drawable named "reduced_" plus the thumbnail name
        // exists. The thumbnailID > 0 checks below rely on that.
        int thumbnailID = LVATabUtilities.context.getResources().getIdentifier("reduced_" + parentGridAllTab.videos[position].getThumbnailName(), "drawable", LVATabUtilities.context.getPackageName());
        // Wrapper around thumbnail
        final RelativeLayout thumbnailWrapper = (RelativeLayout)convertView.findViewById(R.id.thumbnailWrapper);
        // Layout holding the buttons.
        RelativeLayout buttonsRL = (RelativeLayout) convertView.findViewById(R.id.buttonsRL);
        // Progress gear shown until the thumbnail is loaded.
        final ProgressBar loadingIcon = (ProgressBar)convertView.findViewById(R.id.loadingIcon);
        // Tints the spinner white at alpha 0xBB (187 of 255). SRC_ATOP keeps the spinner's own
        // shape.
        loadingIcon.getIndeterminateDrawable().setColorFilter(0xBBFFFFFF, PorterDuff.Mode.SRC_ATOP);
        // Load the thumbnail, then hide the loading icon.
        ImageLoader.getInstance().displayImage("drawable://" + thumbnailID, imageView, new SimpleImageLoadingListener() {
            // Only a successful load hides the spinner. The other callbacks keep
            // SimpleImageLoadingListener's empty defaults, so the spinner stays on failure.
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Get rid of loading icon to show the image.
                loadingIcon.setVisibility(View.GONE);
                Log.d("BRIDENO", "Loading complete! Setting image height to wrap_content (unless image is portrait).");
                // Let the wrapper fit the loaded image.
                thumbnailWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
        // Make the image have nice rounded corners.
        final RoundedImageView uglyWorkOnAnAllRoundedImageView = (RoundedImageView)imageView;
        // The cast above holds only if R.id.logo in grid_all_item is a RoundedImageView; otherwise
        // it throws ClassCastException.
        uglyWorkOnAnAllRoundedImageView.setBorderWidth(1.0f);
        uglyWorkOnAnAllRoundedImageView.setBorderColor(Color.parseColor("#999999"));
        uglyWorkOnAnAllRoundedImageView.setCornerRadius(4.0f);
        // Make buttons have rounded corners, too!
        GradientDrawable buttonDrawable = new GradientDrawable();
        buttonDrawable.setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", parentGridAllTab.viewProperties, "")));
        // Converts 2dp to pixels, truncated. At density 3 the radius is 6 px.
        buttonDrawable.setCornerRadius((int)(2.0f * LVATabUtilities.getScreenDensity()));
        // The width of the buttons depend on the screen size - smaller screens need smaller buttons!
        int screenWidthInDP = (int)(screenWidth / LVATabUtilities.getScreenDensity());
        int widthFactor = 0;
        int gapWidth = 0;
        // Button width is 80dp with a 5dp gap below 400dp, and 100dp with a 10dp gap otherwise.
        // Both are truncated: at density 2.625, 100dp gives 262 px.
        if (screenWidthInDP < 400) {
            // Small screen.
            widthFactor = (int)(80 * parentViewGroup.getContext().getResources().getDisplayMetrics().density);
            gapWidth = (int)(5 * parentViewGroup.getContext().getResources().getDisplayMetrics().density);
        } else {
            // Large screen.
            widthFactor = (int)(100 * parentViewGroup.getContext().getResources().getDisplayMetrics().density);
            gapWidth = (int)(10 * parentViewGroup.getContext().getResources().getDisplayMetrics().density);
        }
        // Left button (left = first)
        Button leftButton = (Button)convertView.findViewById(R.id.leftButton);
        leftButton.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", parentGridAllTab.viewProperties, "")));
        // Set width and height to on-the-fly calculated width / wrap content.
        LinearLayout.LayoutParams leftButtonParams = new LinearLayout.LayoutParams(widthFactor, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Set left, top, right, and bottom margin to 0, 5, gapWidth, and 0.
        leftButtonParams.setMargins(0, 5, gapWidth, 0);
        // The top margin of 5 is raw pixels.
        leftButton.setLayoutParams(leftButtonParams);
        // The tag identifies the tab, the position and the video for handleButtonTouch.
        leftButton.setTag(parentGridAllTab.subTabNumber + "|" + position + "|" + parentGridAllTab.videos[position].getFilename() +
                parentGridAllTab.videos[position].getDisplayName() + parentGridAllTab.videos[position].getSubtitle() +
                "|" + parentGridAllTab.subSubTabNumber);
        // Both buttons share this one drawable instance, so a change to it affects both.
        leftButton.setBackground(buttonDrawable);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons carry the same tag, split by "|" into subTabNumber, position,
                // filename+displayName+subtitle (joined with no separator) and subSubTabNumber.
                parentGridAllTab.handleButtonTouch(v);
            }
        });
        // Right button (right = second)
        Button rightButton = (Button)convertView.findViewById(R.id.rightButton);
        rightButton.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", parentGridAllTab.viewProperties, "")));
        // Set width and height to on-the-fly calculated width / wrap content.
        LinearLayout.LayoutParams rightButtonParams = new LinearLayout.LayoutParams(widthFactor, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Set left, top, right, and bottom margin to 0, 5, 0, and 0.
        rightButtonParams.setMargins(0, 5, 0, 0);
        rightButton.setLayoutParams(rightButtonParams);
        // The tag identifies the tab, the position and the video for handleButtonTouch.
        rightButton.setTag(parentGridAllTab.subTabNumber + "|" + position + "|" + parentGridAllTab.videos[position].getFilename() +
                parentGridAllTab.videos[position].getDisplayName() + parentGridAllTab.videos[position].getSubtitle() +
                "|" + parentGridAllTab.subSubTabNumber);
        rightButton.setBackground(buttonDrawable);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentGridAllTab.handleButtonTouch(v);
            }
        });
        // Set up the buttons depending on the item type and purchase state.
        if (parentGridAllTab.videos[position].getProductId().equals("free") &&
                parentGridAllTab.videos[position].getVideoType().equals("goToAnotherView")) {
            // Free subview: only an OPEN button.
            leftButton.setText("");
            // Hidden buttons get empty text, zero alpha and GONE. GONE frees the space and also
            // keeps cell taps from reaching this button.
            leftButton.setAlpha(0f);
            leftButton.setVisibility(View.GONE);
            rightButton.setText("OPEN");
        } else if (parentGridAllTab.videos[position].getProductId().equals("free") &&
                parentGridAllTab.videos[position].getVideoType().equals("openPDF") == false && parentGridAllTab.videos[position].getVideoType().equals("openMP3") == false) {
            // It's free, so it's not locked.
            // isDownloaded returns 2 when the file is downloaded.
            if (parentGridAllTab.videos[position].isDownloaded(parentViewGroup.getContext()) == 2) {
                // Video is downloaded already.
                leftButton.setText("PLAY");
                rightButton.setText("DELETE");
            } else {
                // Free videos always offer PLAY, whether downloaded or not; only the right button
                // depends on the download state.
                leftButton.setText("PLAY");
                rightButton.setText("DOWNLOAD");
            }
        } else if (parentGridAllTab.videos[position].getVideoType().equals("goToAnotherView")) {
            // Subview that is not free.
            makeLeftButtonDetailsButton(position, leftButton);
            // Subviews that require a purchase must have a purchase button.
            if (parentGridAllTab.videos[position].getSubViewOnlyAccessibleAfterPurchase() &&
                    parentGridAllTab.videos[position].getPurchased() == false) {
                // A purchase button appears only when the flag demands a purchase and none was
                // made; otherwise an unpurchased subview still opens.
                makeRightButtonBuyButton(position, rightButton);
            } else {
                rightButton.setText("OPEN");
            }
        } else if (parentGridAllTab.videos[position].getVideoType().equals("openPDF")) {
            // PDF item with buy, download, open and delete buttons.
            uglyWorkOnAnAllRoundedImageView.setBorderWidth(0.0f);
            // PDF items get no image border and are scaled to fit inside the view.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (parentGridAllTab.videos[position].getPurchased() == false &&
                    !parentGridAllTab.videos[position].getProductId().equals("free")) {
                leftButton.setText("");
                leftButton.setAlpha(0f);
                leftButton.setVisibility(View.GONE);
                makeRightButtonBuyButton(position, rightButton);
            } else {
                // PDF is purchased or free.
                if (parentGridAllTab.videos[position].isDownloaded(parentViewGroup.getContext()) == 2) {
                    // We can open pdf!
                    leftButton.setText("OPEN");
                    // pdf is downloaded already.
                    rightButton.setText("DELETE");
                } else {
                    leftButton.setText("");
                    leftButton.setAlpha(0f);
                    leftButton.setVisibility(View.GONE);
                    rightButton.setText("DOWNLOAD");
                }
            }
        } else if (parentGridAllTab.videos[position].getVideoType().equals("openMP3")) {
            // MP3 item with buy, download, play and delete buttons.
            uglyWorkOnAnAllRoundedImageView.setBorderWidth(0.0f);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (parentGridAllTab.videos[position].getPurchased() == false &&
                    !parentGridAllTab.videos[position].getProductId().equals("free")) {
                leftButton.setText("");
                leftButton.setAlpha(0f);
                leftButton.setVisibility(View.GONE);
                makeRightButtonBuyButton(position, rightButton);
            } else {
                // MP3 is purchased or free.
                if (parentGridAllTab.videos[position].isDownloaded(parentViewGroup.getContext()) == 2) {
                    // We can play mp3!
                    leftButton.setText("PLAY");
                    // mp3 is downloaded already.
                    rightButton.setText("DELETE");
                } else {
                    leftButton.setText("");
                    leftButton.setAlpha(0f);
                    leftButton.setVisibility(View.GONE);
                    rightButton.setText("DOWNLOAD");
                }
            }
        } else if (parentGridAllTab.videos[position].getVideoType().equals("buyBundle")) {
            // Only offer the bundle if it is available for purchase, or if bundles are always offered.
            Log.d("BRIDENO", "CHECKING IF BUNDLE IS AVAILABLE FOR PURCHASE - " + parentGridAllTab.videos[position].getProductId() + " - " + LVATabUtilities.bundleAvailableForPurchase(parentGridAllTab.videos[position].getProductId()));
            // AlwaysOfferBundles must be exactly "yes". The null check comes first so equals is
            // never called on null.
            if (LVATabUtilities.bundleAvailableForPurchase(parentGridAllTab.videos[position].getProductId()) == true ||
                    (!(LVATabUtilities.getAppProperty("AlwaysOfferBundles") == null) && LVATabUtilities.getAppProperty("AlwaysOfferBundles").equals("yes"))) {
                // Add the two buttons to the cell!
                makeLeftButtonDetailsButton(position, leftButton);
                makeRightButtonBuyButton(position, rightButton);
            } else {
                // With both buttons GONE, a tap on this cell does nothing.
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);
            }
        } else if (parentGridAllTab.videos[position].getVideoType().equals("BuyAll")) {
            // It's the all videos bundle.
            if (LVATabUtilities.alreadyMadeAPurchase()) {
                // Once any purchase exists, the all-videos bundle shows only PREVIEW.
                leftButton.setText("");
                leftButton.setAlpha(0f);
                leftButton.setVisibility(View.GONE);
                rightButton.setText("PREVIEW");
            } else {
                // No purchases were made yet - offer the bundle.
                makeLeftButtonDetailsButton(position, leftButton);
                // Set directly, not through makeRightButtonBuyButton, so no price is shown for
                // this bundle.
                rightButton.setText("BUY");
            }
        } else {
            // It's a purchasable video; it's not free.
            if (parentGridAllTab.videos[position].getPurchased() == false) {
                // Video has not been purchased yet.  It's locked.
                makeLeftButtonDetailsButton(position, leftButton);
                makeRightButtonBuyButton(position, rightButton);
            } else {
                // Video has been purchased - it's unlocked.
                if (parentGridAllTab.videos[position].isDownloaded(parentViewGroup.getContext()) == 2) {
                    // Video is downloaded.
                    leftButton.setText("PLAY");
                    rightButton.setText("DELETE");
                } else {
                    // Video is not downloaded.
                    leftButton.setText("PLAY");
                    rightButton.setText("DOWNLOAD");
                }
            }
        }
        // Items named as PDF or MP3 get no image border.
        if (parentGridAllTab.videos[position].getDisplayName().contains("PDF") == true || parentGridAllTab.videos[position].getDisplayName().contains("MP3") == true) {
            // This goes by the display name (case-sensitive), not the video type, so any item
            // whose name contains "PDF" or "MP3" loses its border.
            uglyWorkOnAnAllRoundedImageView.setBorderWidth(0.0f);
        }
        // Only locked, non-free items other than buyBundle are hidden. INVISIBLE keeps the cell's
        // layout, and because the tap forwarding tests for VISIBLE, these cells ignore taps.
        if (parentGridAllTab.viewProperties.get("ShowButtons") != null) {
            // This view hides the buttons of locked items.
            if (parentGridAllTab.viewProperties.get("ShowButtons").equals("No")) {
                if (!parentGridAllTab.videos[position].getVideoType().equals("buyBundle") &&
                        parentGridAllTab.videos[position].getPurchased() == false &&
                        !parentGridAllTab.videos[position].getProductId().equals("free")) {
                    // Hide the left button.
                    leftButton.setText("");
                    leftButton.setAlpha(0f);
                    leftButton.setVisibility(View.INVISIBLE);
                    // Hide the right button.
                    rightButton.setText("");
                    rightButton.setAlpha(0f);
                    rightButton.setVisibility(View.INVISIBLE);
                }
            }
        }
        // With AspectFill, show a larger, non-rounded, center-cropped image instead.
        if (LVATabUtilities.getAppProperty("ImageAspect") != null && LVATabUtilities.getAppProperty("ImageAspect").equals("AspectFill")) {
            Log.d("BRIDENO","AspectFill!");
            imageView.setVisibility(View.GONE);
            // The image view is defined in grid_all_item.xml.
            ImageView newLogo = (ImageView)convertView.findViewById(R.id.nonRoundedLogo);
            // The same drawable is loaded with no listener, so the loading spinner is still
            // cleared only by the first load.
            ImageLoader.getInstance().displayImage("drawable://" + thumbnailID, newLogo);
            // Make size 200dp x 120dp.
            newLogo.getLayoutParams().height = (int)((120 * parentViewGroup.getResources().getDisplayMetrics().density) + 0.5f);
            // Converts 200dp x 120dp to pixels, rounded. At density 2 that is 400 x 240 px.
            newLogo.getLayoutParams().width = (int)((200 * parentViewGroup.getResources().getDisplayMetrics().density) + 0.5f);
            newLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            newLogo.setVisibility(View.VISIBLE);
        } else {
            // Make square or portrait images shorter to save on scrolling.
            if (thumbnailID > 0 && LVATabUtilities.imageIsPortrait(thumbnailID) == true) {
                Log.d("BRIDENO","ImageIsPortrait");
                final int finalSize = (int)((120 * parentViewGroup.getResources().getDisplayMetrics().density) + 0.5f);
                // Set the image height to 120dp.
                imageView.getLayoutParams().height = finalSize;
            } else if (thumbnailID > 0 && LVATabUtilities.imageIsSquare(thumbnailID) == true) {
                Log.d("BRIDENO","ImageIsSquare");
                final int finalSize = (int)((120 * parentViewGroup.getResources().getDisplayMetrics().density) + 0.5f);
                // Set the image height to 120dp.
                imageView.getLayoutParams().height = finalSize;
            }
        }
        // In portrait, limit the image width so that it fits next to the two buttons.
        if (LVATabUtilities.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The smaller side is taken as the portrait width, whatever order getScreenSize
            // reports the two values in.
            int verifiedScreenWidthInPixels = Math.min(screenWidth, screenHeight);
            int amountOfPixelsReserved = (int)((55 * parentViewGroup.getResources().getDisplayMetrics().density) + 0.5f);
            // The space left after both buttons and 55dp reserved. For example, 1080 px at density
            // 2.625 with 210 px buttons: 1080 - 420 - 144 = 516 px.
            int allowedThumbnailWidth = verifiedScreenWidthInPixels - (widthFactor * 2) - amountOfPixelsReserved;
            // Restrict width if it would extend beyond the right margin
            if (imageView.getLayoutParams().width > allowedThumbnailWidth) {
                Log.e("BRIDENO", "RESTRICTING IMAGE WIDTH!");
                Log.e("BRIDENO", "From - " + imageView.getLayoutParams().width);
                Log.e("BRIDENO", "To - " + allowedThumbnailWidth);
                imageView.getLayoutParams().width = allowedThumbnailWidth;
            }
        }
        // Send taps on the cell to the first visible button.
        headerAndItemLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cell tap goes to the left button when visible, otherwise to the right one.
                // callOnClick runs only the listener, without the view's own click handling.
                if (leftButton.getVisibility() == View.VISIBLE) {
                    leftButton.callOnClick();
                } else if (rightButton.getVisibility() == View.VISIBLE) {
                    rightButton.callOnClick();
                }
            }
        });
        // Return the grid item.
        return convertView;
    }
    // Helper method to make the right button a buy button.
    public void makeRightButtonBuyButton(int position, Button rightButton) {
        // Show the price on the button when it is known and the product has no rental options.
        try {
            // Any exception while looking up the price or rental options lands in the catch block
            // and shows "BUY BUNDLE".
            String price = LVATabUtilities.getIAP(parentGridAllTab.videos[position].getProductId()).getPrice();
            // An empty price or a product with rental options shows a plain "BUY"; otherwise the
            // price is put in front of "BUY".
            if (price.equals("") || LVATabUtilities.productHasRentalOptions(parentGridAllTab.videos[position].getProductId())) {
                rightButton.setText("BUY");
            } else {
                // Product has a price AND it's not available for rent.
                rightButton.setText(price + " BUY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            rightButton.setText("BUY BUNDLE");
        }
    }
    // Makes the left button a Details button.
    public void makeLeftButtonDetailsButton(int position, Button leftButton) {
        // Only show the details or preview button if the user didn't purchase the video yet.
        if (parentGridAllTab.videos[position].getPurchased() || (parentGridAllTab.videos[position].getUnformattedDescription().equals("blank") &&
                (parentGridAllTab.videos[position].getPreviewVideo().equals("No Preview Video") || parentGridAllTab.videos[position].getPreviewVideo().equals("blank")))) {
            // It's purchased or there is nothing to show.
            leftButton.setText("");
            leftButton.setAlpha(0f);
            leftButton.setVisibility(View.GONE);
        } else {
            // We need to see a detailed description or a preview video for this view.
            if (parentGridAllTab.videos[position].getUnformattedDescription().equals("blank")) {
                // At least we can still watch a preview video.
                leftButton.setText("PREVIEW");
            } else {
                // A detailed description is available.
                leftButton.setText("DETAILS");
            }
        }
    }
}
