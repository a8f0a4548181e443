package com.brideno.core;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter that reads every row straight from the owning LVAGridAllTab2, which also receives the
 * button and preview clicks.
 */
public class LVAGridAllArrayAdapter2 extends BaseAdapter {
	private final LVAGridAllTab2 parentGridAllTab;
	
	public Map<String,String> viewProperties = new HashMap<String,String>();
	/**
	 * Holds the round button of the cell most recently passed to addButton; getView also points it
	 * at the button of a hidden cell just before calling hideButton.
	 */
	private ImageButton bottomRightButton;
	/**
	 * Preview strip of the most recent cell given to addButton; showPreviewButton makes it
	 * visible.
	 */
	private LinearLayout previewButton;
	/**
	 * Tappable area of the most recent cell given to addButton; makeCellGoToAnotherView attaches
	 * its listener here.
	 */
	private RelativeLayout innerRelativeLayout;

	public LVAGridAllArrayAdapter2(LVAGridAllTab2 grid) {
		parentGridAllTab = grid;
	}
	
	/**
	 * A new layout is inflated on every call and convertView is never reused, so each row gets
	 * fresh views and listeners and nothing carries over from a recycled row.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Sizes are in dp because they are applied with COMPLEX_UNIT_DIP: large screens get 18 and
		// 14, while small, normal and undefined get 16 and 12.
		int labelFontSize;
		int descriptionFontSize;

		String sizeCategory = LVATabUtilities.getDeviceSizeCategory();
		
		if(sizeCategory != "small" && sizeCategory != "normal" && sizeCategory != "undefined"){
			//large or x-large
			labelFontSize = 18;
			descriptionFontSize = 14;
		} else {
			//small, normal, undefined
			labelFontSize = 16;
			descriptionFontSize = 12;
		}

		LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context
				.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

		View gridView;
		gridView = inflater.inflate(R.layout.grid_all_item2, parent, false);
		
		// Only the first cell gets top padding and only the last gets bottom padding. With one
		// item, position 0 is also the last, but the else-if means it gets top padding only.
		if(position==0){
			//add some yMargin
			float dpi = parent.getResources().getDisplayMetrics().density;

			// 20 dp rounded to pixels, for example density 2.0 gives (int)(40 + 0.5) = 40 px.
			int sixteenDpInPixels = (int) (20 * dpi + 0.5f);
			gridView.setPadding(0, sixteenDpInPixels, 0, 0);			
		} else if (position==parentGridAllTab.videos.length-1){
			float dpi = parent.getResources().getDisplayMetrics().density;
			// This value is truncated, not rounded: density 1.5 gives 30 px and density 1.33 gives
			// 26 px.
			int sixteenDpInPixels = (int) (20 * dpi);
			gridView.setPadding(0, 0, 0, sixteenDpInPixels);			
		}
		

		TextView label = (TextView) gridView.findViewById(R.id.label);
		label.setText(parentGridAllTab.videos[position].getDisplayName());
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,labelFontSize);
		// The colour comes from the GridViewButtonHEX property, falling back to #777777.
		// Color.parseColor throws if the property holds a string it cannot parse.
		label.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", parentGridAllTab.viewProperties, "#777777")));
		label.setTypeface(LVATabUtilities.latoRegular);

		TextView sublabel = (TextView) gridView.findViewById(R.id.sublabel);
		// "blank" means there is no subtitle, so the layout's own text for the sublabel is left in
		// place.
		if (!parentGridAllTab.videos[position].getSubtitle().equals("blank")) {
			sublabel.setText(parentGridAllTab.videos[position].getSubtitle());
		}

		sublabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, descriptionFontSize);
		sublabel.setTextColor(Color.rgb(85, 85, 85));
		sublabel.setTypeface(LVATabUtilities.latoRegular);
		
		TextView sectionHeader = (TextView) gridView.findViewById(R.id.sectionHeader);
		// Show a header on the first cell of each new section
		if ((position == 0 && !parentGridAllTab.videos[position].getSectionHeader().equals("blank"))
				|| (position > 0 && !parentGridAllTab.videos[position].getSectionHeader().equals("blank") && !parentGridAllTab.videos[position].getSectionHeader().equals(parentGridAllTab.videos[position-1].getSectionHeader()))) {
			// With section headers ABC, ABC and XYZ, headers appear on positions 0 and 2. A
			// "blank" header is never shown.
			sectionHeader.setVisibility(View.VISIBLE);
			sectionHeader.setText(parentGridAllTab.videos[position].getSectionHeader());
			
			// Both header colours must resolve to valid colour strings whenever a header is shown,
			// because Color.parseColor throws otherwise.
			String sectionHeaderBackgroundHex = LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderHEX", parentGridAllTab.viewProperties, "");
			sectionHeader.setBackgroundColor(Color.parseColor(sectionHeaderBackgroundHex));

			String sectionHeaderTextHex = LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderTextHEX", parentGridAllTab.viewProperties, "");
			sectionHeader.setTextColor(Color.parseColor(sectionHeaderTextHex));
			
			((LayoutParams) sectionHeader.getLayoutParams()).setMargins(0, 25, 0, 10);
		}

		ImageView imageView = (ImageView) gridView.findViewById(R.id.logo);
		int reducedThumbnailID = LVATabUtilities.context.getResources().getIdentifier("reduced_"+parentGridAllTab.videos[position].getThumbnailName(),
                "drawable", LVATabUtilities.context.getPackageName());

		//layout to add button into
		final RelativeLayout layout = (RelativeLayout) gridView.findViewById(R.id.thumbnailWrapper);
		final ProgressBar loadingIcon = (ProgressBar) gridView.findViewById(R.id.loadingIcon);
		
		final TextView numberOfVideosInSubTabs = (TextView) gridView.findViewById(R.id.numberOfVideosInSubTabs);
		// The text reads, for example, "12 VIDEOS". It stays hidden until the thumbnail has loaded
		// and the check below allows it.
		numberOfVideosInSubTabs.setText(parentGridAllTab.videos[position].getNumberOfVideosInSubTabs()+" VIDEOS");
		numberOfVideosInSubTabs.setTextColor(Color.WHITE);
		numberOfVideosInSubTabs.setTypeface(LVATabUtilities.latoRegular);
		
		final ImageButton informationButton = (ImageButton) gridView.findViewById(R.id.informationButton);
		informationButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same details screen as navigateToDetailsOnClick, except that two of the colour
				// arguments here are Color.BLUE rather than white.
				LVATabUtilities.showDetailsScreen(parentGridAllTab.videos[position], Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", parentGridAllTab.viewProperties, "#1E1E1E")), Color.WHITE, Color.BLUE, Color.BLUE, parentGridAllTab.tabNumber, parentGridAllTab.subTabNumber, parentGridAllTab.subSubTabNumber, position);
			}
		});

        final Boolean showInformationButton;
		// The information button is only offered when the description is not "blank", and it only
		// becomes visible once the thumbnail finishes loading.
		if (parentGridAllTab.videos[position].getUnformattedDescription().equals("blank")) {
			showInformationButton = false;
		} else {
			showInformationButton = true;
		}
		
		final Boolean showNumberOfVideosInSubTabs;
		// The count appears only for entries that containsListView accepts and whose count is not
		// the string "0".
		if(parentGridAllTab.containsListView(parentGridAllTab.videos[position]) && !parentGridAllTab.videos[position].getNumberOfVideosInSubTabs().equals("0")){
			showNumberOfVideosInSubTabs = true;
		} else {
			showNumberOfVideosInSubTabs = false;
		}
				
		// Tints the spinner white with 0xbb alpha, drawn over the spinner's own pixels.
		loadingIcon.getIndeterminateDrawable().setColorFilter(0xbbffffff, PorterDuff.Mode.SRC_ATOP);


		// Loading is asynchronous. Only a successful load hides the spinner and reveals the info
		// button and the count, because the failure callbacks of SimpleImageLoadingListener are
		// left empty.
		ImageLoader.getInstance().displayImage("drawable://"+reducedThumbnailID, imageView, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						loadingIcon.setVisibility(View.GONE);
						if(showInformationButton){
							informationButton.setVisibility(View.VISIBLE);
						}
						if(showNumberOfVideosInSubTabs){
							 showNumberOfVideosInSubTabs(numberOfVideosInSubTabs);
						}
                    }
					  
				});

		((RoundedImageView) imageView).setBorderWidth(1f);
		((RoundedImageView) imageView).setBorderColor(Color.parseColor("#999999"));
		((RoundedImageView) imageView).setCornerRadius(4.0f);
		
		// The branches below are tested in order, so a free "goToAnotherView" entry is caught here
		// before the general "goToAnotherView" branch further down.
		if(parentGridAllTab.videos[position].getProductId().equals("free") && parentGridAllTab.videos[position].getVideoType().equals("goToAnotherView")){
			addButton("goToAnotherView", gridView, position);
			// Must come after addButton, since this reads the innerRelativeLayout field that
			// addButton has just set for this cell.
			makeCellGoToAnotherView(position);
		} else if(parentGridAllTab.videos[position].getProductId().equals("free") && !parentGridAllTab.videos[position].getVideoType().equals("openPDF") && !parentGridAllTab.videos[position].getVideoType().equals("openMP3")){
			//free videos in the "ALL" Tab can be downloaded
			if(parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == 2){	
				addButton("delete", gridView, position);
				makeCellPlayDownloadedVideoOnClick(gridView, position);
			} else {				
				addButton("download", gridView, position);
				makeCellPlayUndwonloadedVideoOnClick(gridView, position);
			}
		} 
		else if(parentGridAllTab.videos[position].getVideoType().equals("goToAnotherView")){
            // A sub-view locked behind a purchase shows a buy button until it is bought. In both
            // cases a tap on the cell opens the details screen.
            if(parentGridAllTab.videos[position].getSubViewOnlyAccessibleAfterPurchase() && !parentGridAllTab.videos[position].getPurchased()) {
                addButton("buy", gridView, position);
                navigateToDetailsOnClick(gridView, position);
            } else {
				addButton("goToAnotherView", gridView, position);
				navigateToDetailsOnClick(gridView, position);
				// Relies on previewButton having been set by the addButton call just above.
				showPreviewButton();
			}
		}
		else if(parentGridAllTab.videos[position].getVideoType().equals("openPDF")){
			((RoundedImageView) imageView).setBorderWidth(0f);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
				// PDF entries get no tap handler on the cell, so only the round button acts on
				// them.
				if(parentGridAllTab.videos[position].getPurchased() || parentGridAllTab.videos[position].getProductId().equals("free")){
					if(parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == 2){									
						addButton("delete", gridView, position);
					} else {
						addButton("download", gridView, position);
					}					
				} else {
					addButton("buy", gridView, position);
				}
		}
		else if(parentGridAllTab.videos[position].getVideoType().equals("openMP3")){
			((RoundedImageView) imageView).setBorderWidth(0f);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
				// MP3 entries follow the same rules as PDFs: download or delete once owned or
				// free, buy otherwise, and no tap handler on the cell.
				if(parentGridAllTab.videos[position].getPurchased() || parentGridAllTab.videos[position].getProductId().equals("free")){
					if(parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == 2){									
						addButton("delete", gridView, position);
					} else {
						addButton("download", gridView, position);
					}					
				} else {
					addButton("buy", gridView, position);
				}
		} else if (parentGridAllTab.videos[position].getVideoType().equals("buyBundle")) {
			Log.d("BRIDENO","CHECKING IF BUNDLE IS AVAILABLE FOR PURCHASE - "+parentGridAllTab.videos[position].getProductId()+" - "+LVATabUtilities.bundleAvailableForPurchase(parentGridAllTab.videos[position].getProductId()));
			// A bundle gets a button and a details tap if it is still available, or if the app
			// property AlwaysOfferBundles is "yes". Otherwise the cell has no button and does
			// nothing when tapped.
			if(LVATabUtilities.bundleAvailableForPurchase(parentGridAllTab.videos[position].getProductId()) || (LVATabUtilities.getAppProperty("AlwaysOfferBundles") != null && LVATabUtilities
                    .getAppProperty("AlwaysOfferBundles").equals("yes"))){
				addButton("buyBundle", gridView, position);
				navigateToDetailsOnClick(gridView, position);
			}
		} else if (parentGridAllTab.videos[position].getVideoType().equals("BuyAll")) {
			//Check if user has already bought an item in the app
			if(!LVATabUtilities.alreadyMadeAPurchase()){
				addButton("buyBundle", gridView, position);
				navigateToDetailsOnClick(gridView, position);
			}			
		}
                else{
			//CELL IS A VIDEO
			Log.e("BRIDENO", "Adding video file - "+parentGridAllTab.videos[position].getDisplayName());
			
				Log.e("BRIDENO", "Purchased - "+parentGridAllTab.videos[position].getPurchased());
				// A paid video that has not been bought shows buy and opens details. Once bought,
				// it gets the same download or delete split as a free video.
				if(!parentGridAllTab.videos[position].getPurchased()){
					addButton("buy", gridView, position);
					navigateToDetailsOnClick(gridView, position);
				}
				else {
					if(parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == 2){
						addButton("delete", gridView, position);
						makeCellPlayDownloadedVideoOnClick(gridView, position);
					} else {
						addButton("download", gridView, position);
						makeCellPlayUndwonloadedVideoOnClick(gridView, position);
					}
					
				}

		}
		
		// This matches the display name and is case-sensitive, so any title containing "PDF" or
		// "MP3" also loses the border, whatever its type.
		if(parentGridAllTab.videos[position].getDisplayName().contains("PDF") || parentGridAllTab.videos[position].getDisplayName().contains("MP3")){
			((RoundedImageView) imageView).setBorderWidth(0f);
		}


		//Hide the button when the view's ShowButtons property is "No"
		if(parentGridAllTab.viewProperties.get("ShowButtons") != null && parentGridAllTab.viewProperties.get("ShowButtons").equals("No")){
			// Only cells that are not bundles, not purchased and not free are hidden. For example,
			// a bought video keeps its button even when ShowButtons is "No".
			if(!parentGridAllTab.videos[position].getVideoType().equals("buyBundle")){
				if(!parentGridAllTab.videos[position].getPurchased()){
					if(!parentGridAllTab.videos[position].getProductId().equals("free")){
						bottomRightButton = (ImageButton) gridView.findViewById(R.id.round_button); // this cell's button, even where none was added
						hideButton();
					}
				}
			}
			
		}
		
		//In portrait mode the image is at most half the width of the screen
		Configuration config = LVATabUtilities.context.getResources().getConfiguration();
	
		int screenOrientation = config.orientation ;

	
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			int[] dimensionsOfScreen = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
			
			int width = dimensionsOfScreen[0];
			int height = dimensionsOfScreen[1];

			
			// The shorter side counts as the width, so 1080x1920 gives a cap of 540 px either way
			// round. The cap only ever shrinks the image. A negative MATCH_PARENT or WRAP_CONTENT
			// width never exceeds the cap and is left unchanged.
			int verifiedScreenWidthInPixels = Math.min(width, height);
			
			int allowedImageWidth = verifiedScreenWidthInPixels/2;
			
			if(imageView.getLayoutParams().width > allowedImageWidth){
				imageView.getLayoutParams().width = allowedImageWidth;
			}
			
		}
		
		
		return gridView;
	}
	
	/**
	 * Sizes everything from 25 dp, truncated to int. At density 3.0 the button is 75 px, the
	 * margin is 37 px and the default padding is 18 px.
	 */
	public void addButton(String buttonAction, View gridView, final int position) {
		int density = (int) (25 * LVATabUtilities.getScreenDensity());
		int marginInPixels = density/2;
		int buttonSymbolColour = Color.WHITE;
		String buttonTagComponent = "";
		int allPadding = density/4;
		int innerButtonPadding = allPadding;
		
		bottomRightButton = (ImageButton) gridView.findViewById(R.id.round_button);

		
		RelativeLayout.LayoutParams params = 
			    new RelativeLayout.LayoutParams(density, density);

		// Replaces the layout's params with a fresh square, so the bottom-right rules and margins
		// below must be added after this line.
		bottomRightButton.setLayoutParams(params);

		ShapeDrawable buttonBackground = new ShapeDrawable(new OvalShape());
		buttonBackground.setIntrinsicHeight(density);
		buttonBackground.setIntrinsicWidth(density);
		buttonBackground.getPaint().setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", parentGridAllTab.viewProperties, "#777777")));

		bottomRightButton.setBackground(buttonBackground);
		
		bottomRightButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		bottomRightButton.setPadding(innerButtonPadding, innerButtonPadding, innerButtonPadding, innerButtonPadding);

		//GOING TO THE BOTTOM RIGHT OF THE RELATIVE LAYOUT

		((RelativeLayout.LayoutParams) bottomRightButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		((RelativeLayout.LayoutParams) bottomRightButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bottomRightButton.setColorFilter(buttonSymbolColour);
		((RelativeLayout.LayoutParams) bottomRightButton.getLayoutParams()).setMargins(0, 0, marginInPixels, marginInPixels);
		
		
		//Preview button
		previewButton = (LinearLayout) gridView.findViewById(R.id.previewButton);
		
		innerRelativeLayout = (RelativeLayout) gridView.findViewById(R.id.innerRelativeLayout);

		// If buttonAction is null, equals throws NullPointerException and the catch falls back to
		// a forward arrow tagged "DETAILS". An unknown action string matches no branch, so the tag
		// stays empty and no icon is set here.
		try{
			if(buttonAction.equals("goToAnotherView")){
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.round_forward, bottomRightButton);
				// 75 / 3.5 = 21.43, which is truncated to 21 px. The larger padding goes only on
				// the left side, nudging the arrow.
				int buttonPadding = (int) (density/3.5);
				bottomRightButton.setPadding(buttonPadding, innerButtonPadding, innerButtonPadding, innerButtonPadding);
				buttonTagComponent = "OPEN";
			} else if(buttonAction.equals("delete")){
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.round_delete, bottomRightButton);
				// 75 / 3 = 25 px on every side at density 3.0.
				innerButtonPadding = density/3;
				bottomRightButton.setPadding(innerButtonPadding, innerButtonPadding, innerButtonPadding, innerButtonPadding);
				buttonTagComponent = "DELETE";
			} else if(buttonAction.equals("download")){
				bottomRightButton.setImageDrawable(LVATabUtilities.context.getResources().getDrawable(R.drawable.ic_download));
				innerButtonPadding = 0;
				bottomRightButton.setPadding(innerButtonPadding, innerButtonPadding, innerButtonPadding, innerButtonPadding);
				buttonTagComponent = "DOWNLOAD";
			} else if(buttonAction.equals("buy")){
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.round_purchase, bottomRightButton);
				int buttonPadding = (int) (density/3.5);
				bottomRightButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
				buttonTagComponent = "BUY";
			}  else if(buttonAction.equals("buyBundle")){
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.round_purchase, bottomRightButton);
				int buttonPadding = (int) (density/3.5);
				bottomRightButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
				buttonTagComponent = "DETAILS";
			}
		} catch (NullPointerException e){
			//Arrow to open more videos
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.round_forward, bottomRightButton);
			int buttonPadding = (int) (density/3.5);
			bottomRightButton.setPadding(buttonPadding, innerButtonPadding, innerButtonPadding, innerButtonPadding);
			buttonTagComponent = "DETAILS";
		}
		

		
		// The tag has the form subTabNumber|position|filename, display name and subtitle joined
		// with no separator|subSubTabNumber|action. For example: -1|3|a.mp4IntroPart
		// 1|-1|DOWNLOAD.
		bottomRightButton.setTag(Integer.toString(parentGridAllTab.subTabNumber) + "|" + position + "|" + parentGridAllTab.videos[position].getFilename() + parentGridAllTab.videos[position].getDisplayName() + parentGridAllTab.videos[position].getSubtitle() + "|" + Integer.toString(parentGridAllTab.subSubTabNumber) + "|" + buttonTagComponent);		
		
		bottomRightButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
                Log.e("BRIDENO", "Button clicked!");
                // The pressed view is passed on as is, so the owning tab has to work out the item
                // and action from the tag set above.
                parentGridAllTab.handleButtonTouch(v);
            }
		});
		
		// The preview listener is attached on every call, but the strip only shows where
		// showPreviewButton has made it visible.
		previewButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	parentGridAllTab.playFreePreviewVideo(position);
		    }
		});
	}
	
	/**
	 * Plays the entry through LVATabUtilities.playVideo, passing the whole entry rather than a
	 * local filename.
	 */
	public void makeCellPlayUndwonloadedVideoOnClick(View gridView, final int position){
		RelativeLayout innerRelativeLayout = (RelativeLayout) gridView.findViewById(R.id.innerRelativeLayout);
		
		
		innerRelativeLayout.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
                Log.e("BRIDENO", "Thumbnail has been clicked!");
                LVATabUtilities.playVideo(parentGridAllTab.videos[position]);
            }
		});
		
	}

	/**
	 * Used when isDownloaded returned 2: the cell plays the file named by the entry's filename.
	 */
	public void makeCellPlayDownloadedVideoOnClick(View gridView, final int position){
		
		RelativeLayout innerRelativeLayout = (RelativeLayout) gridView.findViewById(R.id.innerRelativeLayout);
		
		
		innerRelativeLayout.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	LVATabUtilities.playVideoFromFile(parentGridAllTab.videos[position].getFilename());
		    }
		});
	}

	/**
	 * Each tap builds a new LVAGridAllTab2 one level deeper. From a top-level tab (subTabNumber
	 * -1), tapping position 4 in tab 2 opens (2, 4, -1). From inside a sub tab, the parent's sub
	 * tab is kept and the position becomes the sub-sub tab.
	 */
	public void makeCellGoToAnotherView(final int position){
		innerRelativeLayout.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Log.d("BRIDENO", "Open Grid All Tab!");
		    	parentGridAllTab.subTab = new LVAGridAllTab2();
		    	if(parentGridAllTab.subTabNumber == -1){
		    		((LVAGridAllTab2) parentGridAllTab.subTab).setTabPosition(parentGridAllTab.tabNumber);
		    		((LVAGridAllTab2) parentGridAllTab.subTab).setSubTabNumber(position);
		    		((LVAGridAllTab2) parentGridAllTab.subTab).setSubSubTabNumber(-1);
		    		// The globals are updated before the fragment is added, so they already point
		    		// at the new level while it is being added.
		    		LVATabUtilities.subTabBeingDisplayed = position;
		    		LVATabUtilities.subSubTabBeingDisplayed = -1;
		    		LVATabUtilities.addFragmentToCurrentFragment(parentGridAllTab.subTab, "", true);
		    	} else {
		    		((LVAGridAllTab2) parentGridAllTab.subTab).setTabPosition(parentGridAllTab.tabNumber);
		    		((LVAGridAllTab2) parentGridAllTab.subTab).setSubTabNumber(parentGridAllTab.subTabNumber);
		    		((LVAGridAllTab2) parentGridAllTab.subTab).setSubSubTabNumber(position);
		    		LVATabUtilities.subTabBeingDisplayed = parentGridAllTab.subTabNumber;
		    		LVATabUtilities.subSubTabBeingDisplayed = position;
		    		LVATabUtilities.addFragmentToCurrentFragment(parentGridAllTab.subTab, "", true);

		    	}
		    }
		});

	}
	
	/**
	 * Opens the details screen for the entry, with its highlight colour taken from HighlightHEX
	 * (default #1E1E1E) and every other colour argument white.
	 */
	public void navigateToDetailsOnClick(View gridView, final int position){
		
		RelativeLayout innerRelativeLayout = (RelativeLayout) gridView.findViewById(R.id.innerRelativeLayout);
		
		
		innerRelativeLayout.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
                Log.e("BRIDENO", "Detail has been clicked!");
                LVATabUtilities.showDetailsScreen(parentGridAllTab.videos[position], Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", parentGridAllTab.viewProperties, "#1E1E1E")), Color.WHITE, Color.WHITE, Color.WHITE, parentGridAllTab.tabNumber, parentGridAllTab.subTabNumber, parentGridAllTab.subSubTabNumber, position);    
            }
		});
	}
	
	/**
	 * Any exception, for example when bottomRightButton is still null, is caught and ignored, so
	 * the call then has no effect.
	 */
	public void hideButton(){
		try{
			bottomRightButton.setVisibility(View.GONE);
		} catch (Exception e){
			
		}		
	}
	
	/**
	 * Reads the previewButton field, so it only works after addButton has set that field for the
	 * current cell. Any exception is ignored.
	 */
	public void showPreviewButton(){
		try{
			previewButton.setVisibility(View.VISIBLE);
			TextView previewButtonTV = (TextView) previewButton.findViewById(R.id.previewButtonTV);
			previewButtonTV.setTypeface(LVATabUtilities.latoRegular);
		} catch (Exception e){
			
		}
	}
	
	public void showNumberOfVideosInSubTabs(TextView numberOfVideosInSubTabs){
		numberOfVideosInSubTabs.setVisibility(View.VISIBLE);
	}

	/**
	 * Rows are read from parentGridAllTab.videos by position, so getItem and getItemId below
	 * return null and 0 for every position.
	 */
	@Override
	public int getCount() {
		return parentGridAllTab.videos.length;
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
