/*
 * Builds the tiles of a video grid shown by an LVAGridViewTab2 fragment, one tile per entry of a
 * video array. Each tile gets a label, a thumbnail loaded through Universal Image Loader, and a
 * round action button plus tile click handling. getView picks one of three builders (navigation,
 * play/download/delete, or purchase) from the video's product id, type and purchase state. Every
 * builder calls addRoundButton, which reads the button size and padding fields that getView sets
 * earlier in the same call. Clicks work through static state in LVATabUtilities and methods on the
 * parent tab, such as the shared indexOfVideoToPlay that the parent's download and cancel methods
 * act on.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

/**
 * Adapter whose rows are built from the videos array; the parent tab supplies colour properties,
 * tab numbering and the download and cancel actions used by the click handlers.
 */
public class LVAGridViewArrayAdapter2 extends BaseAdapter {
    /**
     * Source of tabType and viewProperties for colour lookups, of tabNumber and subTabNumber for
     * navigation, and of the grid that is refreshed after a delete.
     */
    private final LVAGridViewTab2 parentGridViewTab;
    /**
     * Indexed directly by the grid position in getView and in every click handler, so positions
     * must stay within its length as reported by getCount.
     */
    private LVAVideo[] videos;
    /**
     * Pixel size of the round button, recomputed on each getView before any button is built;
     * addRoundButton and the label's right padding both depend on it.
     */
    private int roundButtonWidth;
    /**
     * Set in getView before the button builders run, so addRoundButton can inset the button by the
     * same amount as the thumbnail container.
     */
    private int thumbnailHorizontalPadding;
    /**
     * Label size in dip, chosen per getView from the device size category.
     */
    private int labelFontSize;
    /**
     * Keeps the given array rather than copying it, so the grid reflects later changes to those
     * same video objects.
     */
    public LVAGridViewArrayAdapter2(LVAGridViewTab2 parent, LVAVideo[] videosArray) {
        this.parentGridViewTab = parent;
        this.videos = videosArray;
    }

    /**
     * convertView is ignored and a fresh tile is inflated on every call, so the round button
     * containers and listeners added below never pile up on a recycled view.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //Change the font size, depending on the device screen size
        if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" ||
                LVATabUtilities.getDeviceSizeCategory() == "undefined") {
            // The three listed size categories get 12 dip labels; any other category gets 14 dip.
            this.labelFontSize = 12;
        } else {
            this.labelFontSize = 14;
        }

        // Button width is three times the font size in dip, converted to pixels; for example 12 *
        // 3 * 2.0 density gives 72 px.
        this.roundButtonWidth = (int)(this.labelFontSize * 3 * LVATabUtilities.getScreenDensity());

        LayoutInflater inflater = (LayoutInflater)LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the grid as parent but not attached, so the layout params from grid_item2
        // are honoured and the adapter returns the view itself.
        View gridView = inflater.inflate(R.layout.grid_item2, parent, false);
        final RelativeLayout mainRelativeLayout = (RelativeLayout) gridView.findViewById(R.id.mainRelativeLayout);
        final RelativeLayout thumbnailRL = (RelativeLayout) mainRelativeLayout.findViewById(R.id.thumbnailRL);


        //Set the text property of the textview
        TextView textView = (TextView) gridView.findViewById(R.id.labelTextView);
        // The label text is the video's display name for this grid position.
        textView.setText(this.videos[position].getDisplayName());

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);
        // Colour keys are built from the tab type with all whitespace removed, so a tab type of
        // "VHX View" looks up "VHXViewLabelTextHEX".
        textView.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s","") + "LabelTextHEX", parentGridViewTab.viewProperties, "")));

        // Only the DemoStudio SKU centres the label text; other SKUs keep the layout's gravity.
        if (LVATabUtilities.getAppProperty("SKU").equals("DemoStudio")) {
            Log.d("BRIDENO", "DemoStudio so centering text!");
            textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        }

        //Add some padding to the right side - thickness of right round button
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight() + this.roundButtonWidth, textView.getPaddingBottom());

        //Create a rounded background for the text view
        GradientDrawable labelBackground = new GradientDrawable();
        // The label background uses the same LabelHEX key as the thumbnail background set further
        // down, so label and thumbnail share one colour.
        labelBackground.setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s","") + "LabelHEX", parentGridViewTab.viewProperties, "")));
        // A 2 dip corner radius converted to pixels, e.g. 4 px at density 2.0.
        labelBackground.setCornerRadius((int)(2 * (LVATabUtilities.getScreenDensity())));
        textView.setBackground(labelBackground);

        //Pad the thumbnail container horizontally
        this.thumbnailHorizontalPadding = (int)(8 * (LVATabUtilities.getScreenDensity()));
        // Only left and right are padded; at density 2.0 each side gets 16 px.
        thumbnailRL.setPadding(this.thumbnailHorizontalPadding, 0, this.thumbnailHorizontalPadding, 0);

        final ImageView thumbnailImage = (ImageView) gridView.findViewById(R.id.thumbnailImage);
        final ImageView playSymbolImage = (ImageView) gridView.findViewById(R.id.playSymbolImage);
        final ProgressBar loadingIcon = (ProgressBar) gridView.findViewById(R.id.loadingIcon);

        String imageURI;

        // Local thumbnails come from app resources and remote ones from the video's small
        // thumbnail URL.
        if (this.videos[position].thumbnailIsLocal()) {
            // Looks up a drawable named "reduced_" plus the thumbnail name, i.e. a smaller copy of
            // the bundled thumbnail, by name at run time.
            int reducedThumbnailID = LVATabUtilities.context.getResources().getIdentifier("reduced_" + this.videos[position].getThumbnailName(), "drawable", LVATabUtilities.context.getPackageName());
            imageURI = "drawable://" + reducedThumbnailID;
        } else {
            // Remote thumbnails are fetched from this URL by the image loader.
            imageURI = this.videos[position].getThumbnailSmall();
        }

        // The listener runs when the image has loaded, and only then adjusts scaling and the play
        // symbol, so those choices apply to the finished image.
        ImageLoader.getInstance().displayImage(imageURI, thumbnailImage, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                //Hide the progress bar
                loadingIcon.setVisibility(View.GONE);

                //Add different conditions - if PDF, don't add play button
                //if image is portrait, just scale according to height
                if (videos[position].getVideoType().equals("openPDF")) {
                    // PDFs are shown whole and get no play symbol.
                    thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else if (videos[position].getVideoType().equals("openMP3")) {
                    // MP3 thumbnails are shown whole like PDFs, but still show the play symbol.
                    thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // Shows the play symbol over the MP3 thumbnail, the same overlay video tiles
                    // get below.
                    playSymbolImage.setVisibility(View.VISIBLE);
                } else {
                    //Add the play video button to the image view
                    playSymbolImage.setVisibility(View.VISIBLE);
                    //if image is portrait, just scale according to height
                    if (LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(LVATabUtilities.context))) {
                        // Portrait thumbnails are fitted inside the view; landscape ones keep the
                        // layout's scale type.
                        thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                }
            }
        });

        //Set the background colour
        thumbnailImage.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s","") + "LabelHEX", parentGridViewTab.viewProperties, "")));

        //Add the correct round button
        if (this.videos[position].getProductId().equals("free") && this.videos[position].getVideoType().equals("goToAnotherView")) {
            // Free navigation tiles get the navigation button.
            addGoToAnotherViewButton(mainRelativeLayout, position);
        } else if (this.videos[position].getProductId().equals("free") && !this.videos[position].getVideoType().equals("openPDF") && ! this.videos[position].getVideoType().equals("openMP3")) {
            // Free items that are neither PDF nor MP3 can play straight away; free PDFs and MP3s
            // fall through to the branch below.
            addPlayVideoButton(mainRelativeLayout, position);
        } else if (this.videos[position].getVideoType().equals("goToAnotherView")) {
            // Paid navigation tiles also navigate, with no purchase needed.
            addGoToAnotherViewButton(mainRelativeLayout, position);
        } else if (this.videos[position].getVideoType().equals("openPDF") || this.videos[position].getVideoType().equals("openMP3")){
            // A PDF or MP3 gets the play/download button when bought or free, and a purchase
            // button otherwise.
            if (this.videos[position].getPurchased() || this.videos[position].getProductId().equals("free")) {
                // Free PDF and MP3 tiles reach this call, since the free-item branch above leaves
                // them out.
                addPlayVideoButton(mainRelativeLayout, position);
            } else {
                // Unbought paid PDFs and MP3s show the purchase button.
                addPurchaseButton(mainRelativeLayout, position);
            }

        } else if (this.videos[position].getVideoType().equals("buyBundle") || this.videos[position].getVideoType().equals("BuyAll")) {
            //check if bundle has been purchased
            if (!this.videos[position].getPurchased()) {
                // A bundle that has already been bought gets no round button and no tile click
                // handler at all.
                addPurchaseButton(mainRelativeLayout, position);
            }

        } else {
            //Check if video has been purchased - if so, then add a player
            if (this.videos[position].getPurchased()) {
                //Add player and allow to download
                addPlayVideoButton(mainRelativeLayout, position);
            } else {
                //Add purchase button
                addPurchaseButton(mainRelativeLayout, position);
            }
        }

        // The finished tile has its label, thumbnail request and at most one round button
        // container.
        return gridView;
    }

    /**
     * Navigates to another screen chosen by the video's filename. The new fragment is placed as a
     * sub tab when the parent is top level (subTabNumber is -1), and as a sub-sub tab under the
     * parent's sub tab otherwise.
     */
    public void addGoToAnotherViewButton(final RelativeLayout mainRL, final int position) {
        // The returned button gets the same handler as the whole tile, so either tap navigates.
        final ImageButton roundButton = addRoundButton(mainRL, position, "goToAnotherView");

        // One handler shared by the tile and the button; filenames that match no branch do
        // nothing.
        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                // Filename values act as destination names here, not file names.
                if (videos[position].getFilename().equals("Video With Chapter List")) {
                    Log.d("BRIDENO", "Open Video With Chapter List!");
                    // Each branch builds a new fragment instance, so opening the same destination
                    // twice gives two separate fragments.
                    Fragment subTab = new LVAGridChaptersTab();

                    //If the currently displayed fragment is NOT a sub tab, then get the sub tab number
                    if (parentGridViewTab.subTabNumber == -1) {
                        // The static "being displayed" indices are updated before the fragment is
                        // added, keeping them in step with the tab numbers given to the new
                        // fragment.
                        LVATabUtilities.subTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);
                        LVATabUtilities.subSubTabBeingDisplayed = -1;

                        ((LVAGridChaptersTab)subTab).setTabPosition(parentGridViewTab.tabNumber);
                        ((LVAGridChaptersTab)subTab).setSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));
                        ((LVAGridChaptersTab)subTab).setSubSubTabNumber(-1);
                        // Adds the chapters fragment before setMainVideoDetails runs on it below.
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);

                        ((LVAGridChaptersTab)subTab).setTabPosition(parentGridViewTab.tabNumber);
                        ((LVAGridChaptersTab)subTab).setSubTabNumber(parentGridViewTab.subTabNumber);
                        ((LVAGridChaptersTab)subTab).setSubSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }

                    //Set the main video details
                    ((LVAGridChaptersTab)(subTab)).setMainVideoDetails(videos[position]);

                } else if (videos[position].getFilename().equals("List View")) {
                    Log.d("BRIDENO", "Open Grid All Tab!");
                    Fragment subTab = new LVAGridAllTab();
                    // Same numbering rule as the chapters branch: top level makes a sub tab,
                    // otherwise a sub-sub tab under the parent's sub tab.
                    if (parentGridViewTab.subTabNumber == -1) {
                        LVATabUtilities.subTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);
                        LVATabUtilities.subSubTabBeingDisplayed = -1;

                        ((LVAGridAllTab)subTab).setTabPosition(parentGridViewTab.tabNumber);
                        ((LVAGridAllTab)subTab).setSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));
                        ((LVAGridAllTab)subTab).setSubSubTabNumber(-1);
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);

                        ((LVAGridAllTab)subTab).setTabPosition(parentGridViewTab.tabNumber);
                        ((LVAGridAllTab)subTab).setSubTabNumber(parentGridViewTab.subTabNumber);
                        ((LVAGridAllTab)subTab).setSubSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }

                } else if (videos[position].getFilename().equals("Thumbnail View")) {
                    Log.d("BRIDENO", "Open Thumbnail Tab!");
                    // Opens another thumbnail grid of the same kind as the parent, one level
                    // deeper.
                    Fragment subTab = new LVAGridViewTab2();
                    if (parentGridViewTab.subTabNumber == -1) {
                        Log.e("BRIDENO", "Position clicked - " + parentGridViewTab.getIndexForVideo(videos[position]));
                        LVATabUtilities.subTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);
                        LVATabUtilities.subSubTabBeingDisplayed = -1;

                        ((LVAGridViewTab2)subTab).setTabPosition(parentGridViewTab.tabNumber);
                        ((LVAGridViewTab2)subTab).setSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));
                        ((LVAGridViewTab2)subTab).setSubSubTabNumber(-1);
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);

                        ((LVAGridViewTab2)subTab).setTabPosition(parentGridViewTab.tabNumber);
                        ((LVAGridViewTab2)subTab).setSubTabNumber(parentGridViewTab.subTabNumber);
                        ((LVAGridViewTab2)subTab).setSubSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }
                } else if (videos[position].getFilename().equals("About Tab")) {
                    Log.d("BRIDENO", "Open About Tab!");
                    Fragment subTab = new LVAAboutTabPlain();

                    //If the currently displayed fragment is NOT a sub tab, then get the sub tab number
                    if (parentGridViewTab.subTabNumber == -1) {
                        // The About tab's sub tab numbers are assigned to its fields directly, not
                        // through setters.
                        LVATabUtilities.subTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);
                        LVATabUtilities.subSubTabBeingDisplayed = -1;

                        ((LVAAboutTabPlain)subTab).setPosition(parentGridViewTab.tabNumber);
                        ((LVAAboutTabPlain)subTab).subTabNumber = parentGridViewTab.getIndexForVideo(videos[position]);
                        ((LVAAboutTabPlain)subTab).subSubTabNumber = -1;
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    } else {
                        LVATabUtilities.subSubTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);

                        ((LVAAboutTabPlain)subTab).setPosition(parentGridViewTab.tabNumber);
                        ((LVAAboutTabPlain)subTab).subTabNumber = parentGridViewTab.subTabNumber;
                        ((LVAAboutTabPlain)subTab).subSubTabNumber = parentGridViewTab.getIndexForVideo(videos[position]);
                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }
                } else if (videos[position].getFilename().matches("VHX Collection|VHX Product")) {
                    // Both VHX filenames open a VHX-typed grid identified by the filename without
                    // spaces plus the item ID, e.g. "VHX Collection" with ID 42 gives
                    // "VHXCollection42".
                    Log.d("BRIDENO", "Open VHX Collection!");
                    Fragment subTab = new LVAGridViewTab2();
                    ((LVAGridViewTab2)subTab).setTabType("VHX View");
                    Log.d("BRIDENO", "Going to collection - " + videos[position].getID());
                    ((LVAGridViewTab2)subTab).setVHXCollectionOrProductID(videos[position].getFilename().replaceAll("\\s+","") + videos[position].getID());

                    // Unlike the other branches, no tab numbers or static display indices are set
                    // for VHX destinations.
                    LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                }
            }
        };

        // The same handler is attached twice so the button and the rest of the tile act alike.
        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        // Tile taps navigate just like taps on the round button.
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    /**
     * Chooses delete, stop or download from the video's download state, which is queried at most
     * twice. Tile taps open the downloaded file, or download or stream it when it is not yet
     * downloaded.
     */
    public void addPlayVideoButton(final RelativeLayout mainRL, final int position) {
        //Check if video has been downloaded - if so, then add button to delete
        if (this.videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADED) {
            // Downloaded items show a delete button, while tile taps open the local copy.
            final ImageButton roundButton = addRoundButton(mainRL, position, "delete");
            mainRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(videos[position].getVideoType().equals("openPDF")) {
                        // The local file lives in the app's external files directory under the S3
                        // filename with all whitespace removed, e.g. "My Guide.pdf" becomes
                        // "MyGuide.pdf".
                        File file = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[position].getS3Filename().replaceAll("\\s+",""));
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setDataAndType(Uri.fromFile(file),"application/pdf");
                        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        // A chooser lets the user pick the PDF viewer; NO_HISTORY keeps the viewer
                        // out of the back stack once left.
                        Intent intent = Intent.createChooser(target, "Open File");
                        try {
                                // If no app can show the PDF, the exception is caught and the tap
                                // has no effect.
                                LVATabUtilities.mainActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    } else {
                        // Non-PDF downloads play from the same whitespace-stripped filename.
                        LVATabUtilities.playVideoFromFile(videos[position].getS3Filename().replaceAll("\\s+",""));
                    }
                }
            });
            // Deleting goes through a confirmation dialog rather than happening on the tap.
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //POP up to check that you want to delete
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Are you sure you would like to delete this video?")
                            .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirmation sits on the negative button slot, labelled
                                    // "Yes", while "Cancel" uses the positive slot and only closes
                                    // the dialog.
                                    videos[position].deleteVideo(LVATabUtilities.context);
                                    //Refresh the grid view
                                    parentGridViewTab.getGridViewForIndex(position).invalidateViews();
                                }
                            })
                            .setPositiveButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        // Empty handler: the dialog simply closes and the file
                                        // stays.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                }
            });
            //Check if the video is currently downloading - if so, then add button to cancel
        } else if (this.videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADING) {
            // While downloading, only the stop button responds; the tile gets no click handler in
            // this state.
            final ImageButton roundButton = addRoundButton(mainRL, position, "stop");
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared index must be set before cancelVideoDownload, since the parent
                    // acts on the video at that index.
                    LVATabUtilities.indexOfVideoToPlay = position;
                    parentGridViewTab.cancelVideoDownload();
                }
            });

        } else {
            // Not yet downloaded: the round button downloads, and the tile streams videos or
            // downloads PDFs.
            final ImageButton roundButton = addRoundButton(mainRL, position, "download");

            mainRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(videos[position].getVideoType().equals("openPDF")) {
                        // PDFs cannot stream, so a tile tap downloads them through the same path
                        // as the round button.
                        LVATabUtilities.indexOfVideoToPlay = position;
                        parentGridViewTab.downloadVideo();
                    } else {
                        //Play the video
                        LVATabUtilities.playVideo(videos[position].getFilename(), "0");
                    }
                }
            });

            //Separate listener for the round button, which starts the download
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "Round button clicked!");
                    // Sets the shared index first so downloadVideo fetches this tile's video.
                    LVATabUtilities.indexOfVideoToPlay = position;
                    parentGridViewTab.downloadVideo();
                }
            });
        }
    }

    /**
     * One handler, shared by tile and button, either opens a details screen or starts the purchase
     * at once.
     */
    public void addPurchaseButton(final RelativeLayout mainRL, final int position) {
        final ImageButton roundButton = addRoundButton(mainRL, position, "purchase");
        View.OnClickListener purchaseButtonClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                //Show the details page for VHX views, or if there is a description or a preview video
                if (parentGridViewTab.tabType.equals("VHX View") || videos[position].getUnformattedDescription().length() > 5 || (!videos[position].getPreviewVideo().equals("No Preview Video") && !videos[position].getPreviewVideo().equals(""))) {
                    // A details screen opens for VHX tabs, for descriptions longer than five
                    // characters, or for a preview video that is neither empty nor "No Preview
                    // Video".
                    LVAFullScreenPreview2 detailsScreen = new LVAFullScreenPreview2();

                    //Assign video to play in the screen
                    detailsScreen.videoToDisplay = videos[position];

                    //Customise the screen colours
                    detailsScreen.titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s","") + "ButtonHEX", parentGridViewTab.viewProperties, "#1E1E1E"));
                    // The details screen takes the tab's button and label colours, with dark and
                    // white fallbacks where a property is missing.
                    detailsScreen.titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s","") + "ButtonTextHEX", parentGridViewTab.viewProperties, "#FFFFFF"));

                    detailsScreen.runningTimeBackgroundHEX = Color.BLACK;
                    detailsScreen.runningTimeFontHEX = Color.WHITE;

                    detailsScreen.descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s","") + "LabelHEX", parentGridViewTab.viewProperties, "#1E1E1E"));
                    detailsScreen.descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s","") + "LabelTextHEX", parentGridViewTab.viewProperties, "#FFFFFF"));

                    if (parentGridViewTab.tabType.equals("VHX View")) {
                        // The VHX flag is set on the class rather than the instance.
                        LVAFullScreenPreview2.vhxVideo = true;
                    }

                    // Added under the "DetailsScreen" tag with false, unlike the navigation
                    // fragments, which use an empty tag and true.
                    LVATabUtilities.addFragmentToCurrentFragment(detailsScreen, "DetailsScreen", false);
                } else {

                    //Otherwise just go straight to purchase
                    int buttonHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault((parentGridViewTab.tabType.replaceAll("\\s","") + "ButtonHEX"), parentGridViewTab.viewProperties, "#999999"));
                    // Direct purchases use lighter grey fallbacks than the details screen when tab
                    // colours are missing.
                    int buttonTextHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault((parentGridViewTab.tabType.replaceAll("\\s","") + "ButtonTextHEX"), parentGridViewTab.viewProperties, "#FFFFFF"));
                    int backgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault((parentGridViewTab.tabType.replaceAll("\\s","") + "LabelHEX"), parentGridViewTab.viewProperties, "#BBBBBB"));
                    int textHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault((parentGridViewTab.tabType.replaceAll("\\s","") + "LabelTextHEX"), parentGridViewTab.viewProperties, "#FFFFFF"));

                    // Purchases by product id, handing over the video and the four colours for the
                    // purchase screen.
                    LVATabUtilities.purchaseVideo(videos[position].getProductId(), videos[position], buttonHEX, buttonTextHEX, backgroundHEX, textHEX);
                }
            }
        };
        // The tile and the button share this handler, so either starts the same flow.
        mainRL.setOnClickListener(purchaseButtonClickHandler);
        roundButton.setOnClickListener(purchaseButtonClickHandler);
    }

    public void addDownloadPDFMP3Button(final RelativeLayout thumbnailRL, final int position) {

    }

    /**
     * Creates the round button of the given type, wraps it in a full-width container pinned to the
     * bottom of the tile and returns it so the caller can attach listeners. It relies on
     * roundButtonWidth and thumbnailHorizontalPadding already being set by getView.
     */
    public ImageButton addRoundButton(RelativeLayout mainRL, final int position, String buttonType) {
        // Button size and colours come from roundButtonWidth and the tab's ButtonHEX and
        // ButtonTextHEX properties.
        ImageButton roundButton = LVATabUtilities.createRoundButton(buttonType, this.roundButtonWidth, Color.parseColor(LVATabUtilities.getPropertyTabAppDefault((parentGridViewTab.tabType.replaceAll("\\s","") + "ButtonHEX"), parentGridViewTab.viewProperties, "")), Color.parseColor(LVATabUtilities.getPropertyTabAppDefault((parentGridViewTab.tabType.replaceAll("\\s","") + "ButtonTextHEX"), parentGridViewTab.viewProperties, "")));

        // The container holds the button so it can be padded and aligned without changing the
        // button's own size.
        RelativeLayout buttonContainer = new RelativeLayout(LVATabUtilities.context);
        // Full width and wrapped height, pinned to the bottom of the tile.
        buttonContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams)(buttonContainer.getLayoutParams())).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        //Add padding to the right, and to the bottom
        buttonContainer.setPadding(0, 0, this.thumbnailHorizontalPadding, (int)(this.roundButtonWidth * .3));
        // Right padding matches the thumbnail inset so the button lines up with the thumbnail's
        // right edge; bottom padding is 30% of the width, e.g. (int)(72 * .3) = 21 px.
        buttonContainer.addView(roundButton);

        // Each call adds a new container, so calling it twice on one tile gives two buttons.
        mainRL.addView(buttonContainer);

        // Tagged so the button can be found by tag within the tile.
        roundButton.setTag("RoundButton");

        // Returns the button, not the container, since listeners go on the button.
        return roundButton;
    }

    @Override
    public int getCount() {
        // One tile per video in the array.
        return this.videos.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; tiles and handlers read the videos array directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every position gets id 0.
        return 0;
    }
}
