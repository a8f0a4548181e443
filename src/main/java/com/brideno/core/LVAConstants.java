package com.brideno.core;

public class LVAConstants {
	
	//Little Video App Constants
	
	//Default button color
	public final static String DefaultButtonHEX = "#2B8CCC";
	
	//Constants used in internal naming system for video downloaded state
	public final static int VIDEO_EMBEDDED = 1;
	/**
	 * State codes run from 1 to 5 with no repeats, so a single int tells the states apart.
	 */
	public final static int VIDEO_DOWNLOADED = 2;
	public final static int VIDEO_NEVER_DOWNLOADED = 3; 
	public final static int VIDEO_DOWNLOADING = 4;
	public final static int VIDEO_NOT_EMBEDDED = 5;
	
	//Generated view IDs
	public final static int BACKGROUND_IMAGE = 999999984;
	/**
	 * View IDs in this block run from 999999984 to 999999990.
	 */
	public final static int HIGHLIGHTED_EXTRA_ITEM = 999999985;
	public final static int GRID_VIEW = 999999986;
	public final static int LIST_VIEW = 999999987;
	public final static int MEDIA_CONTROLLER = 999999988;
	public final static int PREVIEW_IMAGE = 999999989;
	public final static int CANCEL_BUTTON = 999999990;
	/**
	 * Both of these IDs lie outside the 999999984–999999990 run and outside the later
	 * 999999992–999999999 run.
	 */
	public final static int FRAGMENT_CONTAINER = 999991000;
	public final static int BOTTOM_BUTTON = 999998885;
	/**
	 * Not final, so other code can assign it at runtime.
	 */
	public static String PACKAGE = "";
	
	//Button group orientations
	public static final int HORIZONTAL_GROUP = 1;
	public static final int VERTICAL_GROUP = 2;
	
	/**
	 * The IDs from here through VIDEO_VIEW_BACKGROUND_ID cover 999999992 to 999999999 and do not
	 * overlap the earlier block.
	 */
	public static final int BUTTON_GROUP_RELATIVE_LAYOUT_ID = 999999998;
	public static final int BUTTON_GROUP_LINEAR_LAYOUT_ID = 999999997;
	public static final int PANE_ID = 999999996;
	public static final int PREVIEW_INDICATOR_VIEW = 999999995;
	public static final int PROGRESS_VIEW = 999999994;
	public static final int PROGRESS_BAR = 999999993;
	public static final int DOWNLOADING_LABEL = 999999992;
	public static final int VIDEO_VIEW_BACKGROUND_ID = 999999999;
	
	//Keys for Intent Extras
	public final static String EXTRA_TAB = "com.brideno.EXTRA_TAB";
	public final static String EXTRA_VIDEO_TITLE = "com.brideno.EXTRA_VIDEO_TITLE";
	public final static String EXTRA_VIDEO_IN_TIME = "com.brideno.EXTRA_VIDEO_IN_TIME";
	public final static String EXTRA_CALLING_CLASS = "com.brideno.EXTRA_CALLING_CLASS";
	public final static String EXTRA_PRODUCT_ID = "com.brideno.EXTRA_PRODUCT_ID";
	public final static String EXTRA_PACKAGE = "com.brideno.EXTRA_PACKAGE";
	/**
	 * The key string is spelled differently from the field name, so senders and readers must both
	 * use this constant rather than retyping the key.
	 */
	public final static String EXTRA_TYPE_OF_SECONDARY_SCREEN = "com.brideno.EXTRA_TYPE_OF_SECONDAY_SCREEN";
	public final static String EXTRA_VIDEO_TITLE_LD = "com.brideno.EXTRA_VIDEO_TITLE_LD";
	public final static String EXTRA_VIDEO_TITLE_SD = "com.brideno.EXTRA_VIDEO_TITLE_SD";
	public final static String EXTRA_VIDEO_TITLE_HD = "com.brideno.EXTRA_VIDEO_TITLE_HD";
	
	/**
	 * Caps how many tab icons appear in the bottom bar.
	 */
	public final static int MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM = 5;
}
