/*
 * Builds a row or column of Android buttons inside a new RelativeLayout placed on a given parent
 * layout, with every size and margin stored as a fraction of the usable screen and converted to
 * pixels at build time. setUpButtonGroup runs setPositionSizeAndIndicators, which creates the
 * views and fills the left and right indicator arrays, then setUpIndicatorImages, which adds one
 * hidden full-size image per indicator resource. All setters must be called before that, because
 * pixel values are derived only once. processTouchEvent is then fed touch events: it hit-tests
 * each button, shows its indicators and image while pressed or moved over, and on release opens a
 * menu, starts a video or reports the button text.
 */
package com.brideno.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class LVAButtonGroup {
	
	/**
	 * Container position as fractions: leftMargin is multiplied by the screen width and topMargin
	 * by the usable height from getScreenSize.
	 */
	private double leftMargin;
	private double topMargin;
	/**
	 * Size of one button, as a fraction of screen width and of usable height.
	 */
	private double buttonWidth;
	private double buttonHeight;
	/**
	 * Indicator x edges as fractions of screen width. In a horizontal group they are offset by
	 * each button's left edge; in a vertical group they are measured from the container's left.
	 */
	private double leftIndicatorLeftMargin;
	private double leftIndicatorRightMargin;
	private double rightIndicatorLeftMargin;
	private double rightIndicatorRightMargin;
	/**
	 * Indicator height and its top offset, as fractions of usable height; in a vertical group the
	 * offset is added to each button's top.
	 */
	private double indicatorHeight;
	private double indicatorTopOffset;
	private int indicatorColor;
	/**
	 * One rectangle per button, replaced on every build; processTouchEvent adds these to the group
	 * container and removes them again.
	 */
	private LVADrawRectangle[] leftIndicator;
	private LVADrawRectangle[] rightIndicator;
	/**
	 * Extra horizontal shift for each right indicator, as a fraction of width. It may be null or
	 * shorter than the button count; missing entries count as zero.
	 */
	private double[] rightIndicatorCorrections;
	/**
	 * Indexed by button position, like menuToGoTo, videoInTime and buttonText.
	 */
	private String[] videoTitle;
	private String packageExtra;
	private String[] menuToGoTo;
	/**
	 * Drawable resource ids for the indicator images, also reused as view ids. processTouchEvent
	 * reads an entry for every button index below numberOfButtons.
	 */
	private int[] indicatorImages;
	private Activity mainActivity;
	/**
	 * 1 lays the buttons out in a row and 2 in a column; any other value adds no buttons, and the
	 * container gets the column sizing.
	 */
	private int groupType;
	private int numberOfButtons;
	private String[] videoInTime;
	/**
	 * Base for the container and linear layout ids; it is also given as the id of every button in
	 * a vertical group.
	 */
	private int uniqueId;
	private String[] buttonText;
	private int buttonColor;
	private int buttonTextColor = Color.WHITE;
	private double buttonTextSize;
	/**
	 * Pixels, used as the top and bottom margin of each button in a vertical group.
	 */
	private int padding;
	
	/**
	 * The activity is used to create views, find them by id, start intents, and is cast to
	 * LVAButtonTouchHandler when reporting touches.
	 */
	public LVAButtonGroup(Activity mainActivity)
	{
		this.mainActivity = mainActivity;
	}
	
	/**
	 * The images are added to the parent after the container, so they are drawn above it.
	 */
	public void setUpButtonGroup(RelativeLayout view)
	{
		setPositionSizeAndIndicators(view); 
		setUpIndicatorImages(view);
	}
	
	/**
	 * Builds the container, the linear layout and the buttons, and fills the indicator arrays
	 * without showing them; the indicators appear only when processTouchEvent adds them.
	 */
	@SuppressLint("NewApi")
	public void setPositionSizeAndIndicators (RelativeLayout layout)
	{
		
		// Get screen size
		int[] screenSize = getScreenSize(mainActivity);
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
		
		int intButtonGroupWidth;
		int intButtonGroupHeight;
		
		// The container gets slack over the buttons: 8% each way for a row, or 10% in width and
		// 35% in height for a column, which leaves room for the padding margins. Example: a button
		// width of 0.2 with 3 buttons on a 1080 px screen gives round(0.2*3*1080*1.08) = 700 px.
		if (groupType == 1)
		{
			intButtonGroupWidth = (int) Math.round(this.buttonWidth*this.numberOfButtons*screenWidth*1.08);
			intButtonGroupHeight = (int) Math.round(this.buttonHeight*screenHeight*1.08);
		} else {
			intButtonGroupWidth = (int) Math.round(this.buttonWidth*screenWidth*1.1);
			intButtonGroupHeight = (int) Math.round(this.buttonHeight*this.numberOfButtons*screenHeight*1.35);
		}

		// create a relative layout into which our button group go
		RelativeLayout relativeLayout = new RelativeLayout(mainActivity);
		// Ids are derived from uniqueId so that processTouchEvent can find these layouts again
		// through findViewById.
		relativeLayout.setId(this.getRelativeLayoutId());
		
		// set relative layout's position and size
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				intButtonGroupWidth,					
				intButtonGroupHeight);
		// Example: a left margin of 0.1 on a 1080 px wide screen places the container 108 px from
		// the left.
		relativeLayoutParams.leftMargin = (int) Math.round(leftMargin*screenWidth);
		relativeLayoutParams.topMargin = (int) Math.round(topMargin*screenHeight);

		// setup linear layout into which we put the buttons
		LinearLayout linearLayout = new LinearLayout(mainActivity);
		linearLayout.setId(this.getLinearLayoutId());
		// For other group types the linear layout keeps its default orientation.
		if (this.groupType == 1)
		{
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);	
		} 
		else if (groupType == 2)
		{
			linearLayout.setOrientation(LinearLayout.VERTICAL);	
		}
		RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,					
				LinearLayout.LayoutParams.MATCH_PARENT);
		
		// define some pixel values for later
		int intButtonWidth = (int) Math.round(this.buttonWidth*screenWidth);
		int intButtonHeight = (int) Math.round(this.buttonHeight*screenHeight);
		int intLeftIndicatorLeftMargin = (int) Math.round(this.leftIndicatorLeftMargin*screenWidth);
		int intLeftIndicatorRightMargin = (int) Math.round(this.leftIndicatorRightMargin*screenWidth);
		int intRightIndicatorLeftMargin = (int) Math.round(this.rightIndicatorLeftMargin*screenWidth);
		int intRightIndicatorRightMargin= (int) Math.round(this.rightIndicatorRightMargin*screenWidth);
		int intIndicatorHeight = (int) Math.round(this.indicatorHeight*screenHeight);
		int intIndicatorTopOffset = (int) Math.round(this.indicatorTopOffset*screenHeight);
		int[] intRightIndicatorCorrections = new int[numberOfButtons];
		Arrays.fill(intRightIndicatorCorrections, 0);
		// Entries past numberOfButtons are ignored, and buttons past the end of the array keep a
		// zero correction.
		if (rightIndicatorCorrections != null)
		{
			for (int i=0;i<Math.min(numberOfButtons,rightIndicatorCorrections.length);i++)
			{
				intRightIndicatorCorrections[i] = (int) Math.round(this.rightIndicatorCorrections[i]*screenWidth);
			}
		}
		
		// create indicator arrays
		leftIndicator = new LVADrawRectangle[numberOfButtons];
		rightIndicator = new LVADrawRectangle[numberOfButtons];
		
		// modify and create elements differently depending on whether we're doing a horizontal of vertical button group
		if (this.groupType == 1)
		{
			
			// add the relevant number of buttons to the button group
			for (int i=0; i<numberOfButtons; i++)
			{
				
				// set up button
				Button button = new Button(mainActivity);
				// Buttons in a horizontal group are only sized here. They get no text, listener or
				// background, so their touches are handled only through processTouchEvent's hit
				// test.
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
						intButtonWidth,					
						intButtonHeight);
				button.setLayoutParams(buttonParams);
				
				// set up indicators for the button
				leftIndicator[i] = new LVADrawRectangle(
						mainActivity, 
						i*intButtonWidth + intLeftIndicatorLeftMargin, 
						intIndicatorTopOffset, 
						i*intButtonWidth + intLeftIndicatorRightMargin, 
						intIndicatorTopOffset + intIndicatorHeight, 
						indicatorColor);
				rightIndicator[i] = new LVADrawRectangle(
						mainActivity, 
						i*intButtonWidth + intRightIndicatorLeftMargin + intRightIndicatorCorrections[i], 
						intIndicatorTopOffset, 
						i*intButtonWidth + intRightIndicatorRightMargin + intRightIndicatorCorrections[i], 
						intIndicatorTopOffset + intIndicatorHeight, 
						indicatorColor);
				
				// add button to button group
				linearLayout.addView(button);
	            
	        }
		}
		else if (this.groupType == 2)
		{
			
			// add the relevant number of buttons to the button group
			for (int i=0; i<numberOfButtons; i++)
			{
				
				// set up button
				Button button = new Button(mainActivity);
				// On ACTION_UP the button's text is sent to the activity, which must implement
				// LVAButtonTouchHandler or the cast throws. Returning false leaves the event
				// unconsumed, so the button's own pressed-state handling still runs.
				button.setOnTouchListener(new View.OnTouchListener() 
                {
                    public boolean onTouch(View v, MotionEvent event) 
                    {
                            if(event.getAction() == MotionEvent.ACTION_UP)
                            {
                            	Button button = (Button) v;
                            	String buttonText = button.getText().toString();
                            	((LVAButtonTouchHandler) mainActivity).processButtonTouch(buttonText);
                                
                            }
                    
                            return false;
                    }
                       
                });
				button.setText(buttonText[i]);
				button.setTextColor(this.buttonTextColor);
				button.setId(this.uniqueId);
				// Size in pixels is buttonTextSize times the usable height, truncated. Example:
				// 0.03 on 1800 px gives 54 px.
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) (this.buttonTextSize*screenHeight));
				
				// colours to use for the button 
				float[] hsv = new float[3];
				// The colour goes through HSV and back, and all five stops are the same, so the
				// normal background is a flat fill.
				Color.colorToHSV(this.buttonColor, hsv);
				final GradientDrawable grad_btn = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{
						Color.HSVToColor(hsv),
						Color.HSVToColor(hsv),
	                    Color.HSVToColor(hsv),
	                    Color.HSVToColor(hsv),
	                    Color.HSVToColor(hsv)
                       });
				grad_btn.setShape(GradientDrawable.RECTANGLE);
				// The corner radius is 0.5% of the usable height, so 9 px on an 1800 px screen.
				grad_btn.setCornerRadius((int) Math.round(0.005*screenHeight));
				
				// colours to use for the button when pressed
				GradientDrawable grad_btn_pressed = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{this.buttonColor,this.buttonColor
                       });
				grad_btn_pressed.setCornerRadius((int) Math.round((0.005*screenHeight)));
				
				// Set up the background for the button, so that it's either the hot or normal grad_btn is visible
				// depending on whether the button is being pressed or not
				StateListDrawable bg_btn = new StateListDrawable();
				// StateListDrawable uses the first state that matches, so the pressed entry must
				// come before the wildcard fallback.
				bg_btn.addState(new int[] {android.R.attr.state_pressed}, grad_btn_pressed);
				bg_btn.addState(StateSet.WILD_CARD, grad_btn);
				
				// assigning the background to the button button
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					button.setBackgroundDrawable(bg_btn);
				} else{
					button.setBackground(bg_btn);
				}

				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
						intButtonWidth,					
						intButtonHeight);
				// These top and bottom margins are what the 1.35 height factor of the container
				// leaves room for.
				buttonParams.setMargins(0, 
						this.padding,
						0, 
						this.padding);
				buttonParams.height = intButtonHeight;
				button.setLayoutParams(buttonParams);

				// set up indicators for the button
				leftIndicator[i] = new LVADrawRectangle(
						mainActivity, 
						intLeftIndicatorLeftMargin, 
						intIndicatorTopOffset + i*intButtonHeight, 
						intLeftIndicatorRightMargin, 
						i*intButtonHeight + intIndicatorTopOffset + intIndicatorHeight, 
						indicatorColor);
				rightIndicator[i] = new LVADrawRectangle(
						mainActivity, 
						intRightIndicatorLeftMargin + intRightIndicatorCorrections[i], 
						intIndicatorTopOffset + i*intButtonHeight, 
						intRightIndicatorRightMargin + intRightIndicatorCorrections[i], 
						i*intButtonHeight + intIndicatorTopOffset + intIndicatorHeight, 
						indicatorColor);
				
				// add button to button group
				linearLayout.addView(button);
	            
	        }
		}
		
        // The linear layout fills the container, and the container takes the computed size and
        // margins within the parent.
        relativeLayout.addView(linearLayout,linearLayoutParams);
        layout.addView(relativeLayout,relativeLayoutParams);
   
	}
	
	// Define the bitmaps for indicators relevant to the buttons specified in "buttonGroup"
	public void setUpIndicatorImages (RelativeLayout layout)
	{
		// A sample size of 2 decodes each bitmap at half width and half height, a quarter of the
		// pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// Set some properties
		options.inSampleSize = 2;
		
		if (indicatorImages != null)
		{
			// Each image fills the parent, starts hidden and stretches with FIT_XY. Its view id is
			// its resource id, so processTouchEvent can look it up by the same array entry.
			for (int i=0; i<indicatorImages.length; i++) {
				ImageView bian = new ImageView(mainActivity);
				bian.setAdjustViewBounds(true);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,					
						RelativeLayout.LayoutParams.MATCH_PARENT);
				
				bian.setLayoutParams(params);
				bian.setVisibility(View.INVISIBLE);
				bian.setScaleType(ImageView.ScaleType.FIT_XY);
				
				bian.setImageBitmap(
						BitmapFactory.decodeResource(mainActivity.getResources(), 
								getIndicatorImages()[i], options));
				bian.setId(indicatorImages[i]);
				layout.addView(bian);
			}
		}
		
	}
	
	
	// TOUCH EVENT PROCESSING - check if any of the buttons in the button group have been touched, and
	// modify the indicator and indicator image display as necessary
	public String processTouchEvent (MotionEvent event)
	{
		
		Log.d("BRIDENO","LVAButtonGroup processTouchEvent()");
		
		@SuppressWarnings("deprecation")
		// get pointers to actual buttons and indicators, and set up flag to show whether this group has been touched
		RelativeLayout relativeLayout = (RelativeLayout) mainActivity.findViewById(this.getRelativeLayoutId());
		LinearLayout linearLayout = (LinearLayout) mainActivity.findViewById(this.getLinearLayoutId());
		Boolean thisGroupHasBeenTouched = false;
		
		int eventaction = event.getAction();
		// Raw coordinates are compared with each button's global visible rectangle, after both are
		// truncated to ints.
		float x = event.getRawX();
		float y = event.getRawY();
		Rect rect = new Rect();
		
		Log.d("BRIDENO","Event x - " + x);
		Log.d("BRIDENO","Event y - " + y);
		
		for (int i=0; i<numberOfButtons; i++) {
			
			// A NullPointerException, such as a missing view or array, is printed, and the loop
			// goes on to the next button.
			try
			{
			
				
				// get pointer to the relevant button
				View button = linearLayout.getChildAt(i);
					
				// get the bounds of the button
				button.getGlobalVisibleRect(rect);
				
				Log.d("BRIDENO","Button " + i + " - Start x - " + rect.left);
				Log.d("BRIDENO","Button " + i + " - End x - " + rect.right);
				Log.d("BRIDENO","Button " + i + " - Start y - " + rect.top);
				Log.d("BRIDENO","Button " + i + " - End y - " + rect.bottom);
				
				// check whether the button has been touched
				if (rect.contains((int) x, (int) y))
				{
				
					Log.d("BRIDENO","Button was touched!");
					
					thisGroupHasBeenTouched = true;
					
					switch(eventaction) {
	           
						// DOWN EVENT - Show the indicator image for the touched button.
						case MotionEvent.ACTION_DOWN:
		     
							if (indicatorImages != null)
							{
								mainActivity.findViewById(indicatorImages[i]).setVisibility(View.VISIBLE);		
							}
		        
							break; 	      
	           
						// MOVE EVENT - Move the indicators and hide the indicator images for all
						// buttons in the button group except for the one that has been touched.
						case MotionEvent.ACTION_MOVE:	
	        	   
					    	// move indicators
					    	for (int j=0; j<numberOfButtons; j++) 
			        		{
								relativeLayout.removeView(getLeftIndicator()[j]);
							    relativeLayout.removeView(getRightIndicator()[j]);
			        		}
							relativeLayout.addView(getLeftIndicator()[i]);
			        		relativeLayout.addView(getRightIndicator()[i]);
		        			
							// Hide and show the buttons
							if (indicatorImages != null)
							{
								for (int j=0; j<numberOfButtons; j++)
								{
									mainActivity.findViewById(indicatorImages[j]).setVisibility(View.INVISIBLE);	
								}
								mainActivity.findViewById(indicatorImages[i]).setVisibility(View.VISIBLE);	
							}
	        	   			
							break;

						// UP EVENT - Remove both indicators, hide all the indicator images and go to the
						// relevant menu or video.
						case MotionEvent.ACTION_UP:
	        		
			    	 	    // Hide indicators and indicator images
					    	for (int j=0; j<linearLayout.getChildCount(); j++) 
							{
							    relativeLayout.removeView(getLeftIndicator()[j]);
							    relativeLayout.removeView(getRightIndicator()[j]);
			        		}
					    	if (this.indicatorImages != null)
							{
					    		for (int j=0; j<linearLayout.getChildCount(); j++)
					    		{
					    			this.mainActivity.findViewById(indicatorImages[j]).setVisibility(View.INVISIBLE);	
					    		}
							}
	        		
	        				// If there is a menuToGoTo for this button, then take the user to that menu
				    	
				    		if (this.getMenuToGoTo() != null && !"".equals(this.getMenuToGoTo()[i]))
				    		{
				    			try
				    			{
				    				Intent intent = new Intent(this.mainActivity, Class.forName(getMenuToGoTo()[i]));
				    				mainActivity.startActivity(intent);
				    			} 
				    			catch (Exception e)
				    			{
				    				e.printStackTrace();
				    			}
	        					
				    		} 
				    		else if ( this.getVideoTitle() != null && !"".equals(this.getVideoTitle()[i]))
				    		{
				    			// If there is a video to watch for this button, then go to that video
			            	   
	        					Intent intent = new Intent(this.mainActivity, LVATabUtilities.WatchVideoClass);
	        					// The video activity receives the title, the package extra and a
	        					// start time. The start time is "0" when no videoInTime array was
	        					// set.
	        					intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", this.getVideoTitle()[i]);
	        					intent.putExtra("com.brideno.EXTRA_PACKAGE", this.packageExtra);
	        					
	        					if (this.getVideoInTime() != null)
	        					{
	        						Log.i("BRIDENO","Video In Time - " + this.getVideoInTime()[i]);
	        						intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", this.getVideoInTime()[i]);	
	        					} else {
	        						Log.i("BRIDENO","Video In Time - 0");
	        						intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");	
	        					}
	        		
	        					mainActivity.startActivity(intent);
	        			
				    		} else {
				    			((LVAButtonTouchHandler) mainActivity).processButtonTouch
				    			(this.getButtonText()[i]);
				    			return this.getButtonText()[i];
				    		}
							break;
	        	
						default:
							break; 
					} 
				}
			}
			catch (NullPointerException npe)
			{
				npe.printStackTrace();
			}
		}
		
		// When the touch misses every button, all indicators and images are cleared, so moving off
		// the group resets its display.
		if (thisGroupHasBeenTouched == false)
		{
			// Hide indicators and indicator images
	    	for (int i=0; i< numberOfButtons; i++) 
			{
	    		relativeLayout.removeView(this.getLeftIndicator()[i]);
			    relativeLayout.removeView(this.getRightIndicator()[i]);
	    	}
			if (this.indicatorImages != null)
			{
	    		for (int i=0; i < numberOfButtons; i++)
	    		{
	    			this.mainActivity.findViewById(indicatorImages[i]).setVisibility(View.INVISIBLE);	
	    		}
			}
		}
		
		// Returns an empty string if no buttons in this group are pressed (to let any other group know
		// that they should process the touch event) or returns "buttontouchinprogress" if one of the buttons
		// in this group was touched.
		if (!thisGroupHasBeenTouched)
		{
			return "";
		} else {
			return "buttontouchinprogress";
		}
	}
	
	public double getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(double leftMargin) {
		this.leftMargin = leftMargin;
	}

	public double getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(double topMargin) {
		this.topMargin = topMargin;
	}

	public double getButtonWidth() {
		return buttonWidth;
	}

	public void setButtonWidth(double buttonWidth) {
		this.buttonWidth = buttonWidth;
	}

	public double getButtonHeight() {
		return buttonHeight;
	}

	public void setButtonHeight(double buttonHeight) {
		this.buttonHeight = buttonHeight;
	}

	public double getLeftIndicatorLeftMargin() {
		return leftIndicatorLeftMargin;
	}

	public void setLeftIndicatorLeftMargin(double leftIndicatorLeftMargin) {
		this.leftIndicatorLeftMargin = leftIndicatorLeftMargin;
	}

	public double getLeftIndicatorRightMargin() {
		return leftIndicatorRightMargin;
	}

	public void setLeftIndicatorRightMargin(double leftIndicatorRightMargin) {
		this.leftIndicatorRightMargin = leftIndicatorRightMargin;
	}

	public double getRightIndicatorLeftMargin() {
		return rightIndicatorLeftMargin;
	}

	public void setRightIndicatorLeftMargin(double rightIndicatorLeftMargin) {
		this.rightIndicatorLeftMargin = rightIndicatorLeftMargin;
	}

	public double getRightIndicatorRightMargin() {
		return rightIndicatorRightMargin;
	}

	public void setRightIndicatorRightMargin(double rightIndicatorRightMargin) {
		this.rightIndicatorRightMargin = rightIndicatorRightMargin;
	}

	public double getIndicatorHeight() {
		return indicatorHeight;
	}

	public void setIndicatorHeight(double indicatorHeight) {
		this.indicatorHeight = indicatorHeight;
	}

	public double getIndicatorTopOffset() {
		return indicatorTopOffset;
	}

	public void setIndicatorTopOffset(double indicatorTopOffset) {
		this.indicatorTopOffset = indicatorTopOffset;
	}

	public int getIndicatorColor() {
		return indicatorColor;
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
	}

	/**
	 * Returns the array itself, not a copy, so changes to it affect what processTouchEvent adds
	 * and removes.
	 */
	public LVADrawRectangle[] getLeftIndicator() {
		return leftIndicator;
	}

	public void setLeftIndicator(LVADrawRectangle[] leftIndicator) {
		this.leftIndicator = leftIndicator;
	}

	public LVADrawRectangle[] getRightIndicator() {
		return rightIndicator;
	}

	public void setRightIndicator(LVADrawRectangle[] rightIndicator) {
		this.rightIndicator = rightIndicator;
	}

	public double[] getRightIndicatorCorrections() {
		return rightIndicatorCorrections;
	}

	public void setRightIndicatorCorrections(double[] rightIndicatorCorrections) {
		this.rightIndicatorCorrections = rightIndicatorCorrections;
	}

	public String[] getVideoTitle() {
		return videoTitle;
	}

	/**
	 * setVideoTitles and setVideoTitle both set the same field.
	 */
	public void setVideoTitles(String[] videoTitle) {
		this.videoTitle = videoTitle;
	}
	
	/**
	 * Passed unchanged as the package extra of every video intent.
	 */
	public void setExtraPackage(String packageExtra) {
		this.packageExtra = packageExtra;
	}

	public String[] getMenuToGoTo() {
		return menuToGoTo;
	}

	public void setMenuToGoTo(String[] menuToGoTo) {
		this.menuToGoTo = menuToGoTo;
	}

	public int[] getIndicatorImages() {
		return indicatorImages;
	}

	public void setIndicatorImages(int[] indicatorImages) {
		this.indicatorImages = indicatorImages;
	}

	/**
	 * Returns width and usable height in pixels. The height has the theme's action bar size taken
	 * off whenever the theme defines one, whether or not a bar is shown, and the status bar height
	 * taken off whenever that resource exists. Example: 1920 - 144 - 72 = 1704.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static int[] getScreenSize(Activity activity)
	{
		
		int[] intScreenSize = new int[2]; 
		
		// Get screen size
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
	
		intScreenSize[0] = outMetrics.widthPixels;
		intScreenSize[1] = outMetrics.heightPixels;
		
		// find how much space the action bar takes, if there is one, and subtract this from screen height
		TypedValue tv = new TypedValue();
		int actionBarHeight;
		// resolveAttribute returns false when the theme has no action bar size, and the height is
		// then left unchanged.
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
		    actionBarHeight = 
		    		TypedValue.complexToDimensionPixelSize
		    		(tv.data, activity.getResources().getDisplayMetrics());
		    intScreenSize[1] -= actionBarHeight;
		}
		
		// find if there is a status bar, and subtract this from screen height
		int resourceId = 
				activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource is not found, so the subtraction is skipped.
		if (resourceId > 0) {
		    int statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
		    intScreenSize[1] -= statusBarHeight;
		}
		
		return intScreenSize; 
	}
	
	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public int getNumberOfButtons() {
		return numberOfButtons;
	}

	public void setNumberOfButtons(int numberOfButtons) {
		this.numberOfButtons = numberOfButtons;
	}

	public String[] getVideoInTime() {
		return videoInTime;
	}

	public void setVideoInTime(String[] videoInTime) {
		this.videoInTime = videoInTime;
	}

	/**
	 * getId and getUniqueId return the same field, and setId and setUniqueId set it.
	 */
	public int getId() {
		return uniqueId;
	}

	public void setId(int uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	/**
	 * Example: a uniqueId of 10003 gives an id 3 above BUTTON_GROUP_RELATIVE_LAYOUT_ID.
	 */
	public int getRelativeLayoutId() {
		return this.uniqueId - 10000 + LVAConstants.BUTTON_GROUP_RELATIVE_LAYOUT_ID;
	}
	
	/**
	 * Example: a uniqueId of 1005 gives an id 5 above BUTTON_GROUP_LINEAR_LAYOUT_ID.
	 */
	public int getLinearLayoutId() {
		return this.uniqueId - 1000 + LVAConstants.BUTTON_GROUP_LINEAR_LAYOUT_ID;
	}
	
	public String[] getButtonText() {
		return buttonText;
	}

	/**
	 * Read by index for the labels of vertical buttons and for the text reported on release, so it
	 * needs an entry for each button.
	 */
	public void setButtonText(String[] buttonText) {
		this.buttonText = buttonText;
	}
	
	public int getButtonColor() {
		return buttonColor;
	}

	/**
	 * Used for both the normal and the pressed background of vertical buttons.
	 */
	public void setButtonColor(int buttonColor) {
		this.buttonColor= buttonColor;
	}
	
	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding= padding;
	}

	public Activity getActivity() {
		return mainActivity;
	}

	public void setActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public int getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(int uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * Defaults to white; it is applied only to buttons in a vertical group.
	 */
	public int getButtonTextColor() {
		return buttonTextColor;
	}

	public void setButtonTextColor(int buttonTextColor) {
		this.buttonTextColor = buttonTextColor;
	}

	public void setVideoTitle(String[] videoTitle) {
		this.videoTitle = videoTitle;
	}

	public double getButtonTextSize() {
		return buttonTextSize;
	}

	/**
	 * A fraction of usable screen height, not a pixel or sp size.
	 */
	public void setButtonTextSize(double buttonTextSize) {
		this.buttonTextSize = buttonTextSize;
	}
	
}
