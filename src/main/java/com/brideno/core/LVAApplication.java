/*
 * Prepares app-wide state once when the process starts: it hands the application context to
 * LVATabUtilities, loads app properties and localized strings, loads a font from assets, reads
 * optional raw resources, and initializes the shared ImageLoader. The static fields are shared by
 * the rest of the app. The context is assigned before any LVATabUtilities read runs.
 */
package com.brideno.core;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.multidex.MultiDexApplication;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Instantiates global variables necessary to execute the whole App.
 */
public class LVAApplication extends MultiDexApplication {

	/**
	 * Playback flags shared through static access; this class never assigns them.
	 */
	public static boolean mVideoIsLoaded,
							mIsPlaying;
	
	/**
	 * Media-routing holders that this class declares but never assigns, so they stay null until
	 * code elsewhere sets them.
	 */
	public static MediaRouter mMediaRouter;
    public static MediaRouteSelector mMediaRouteSelector;
    public static MediaRouter.Callback mMediaRouterCallback;
	public static boolean mWaitingForReconnect = false;
	public static boolean mApplicationStarted = false;

	public static String packageName;

    @Override 
    public void onCreate() {
        super.onCreate();

        LVATabUtilities.context = this;
        
		// read the app properties file and populate app properties
		LVATabUtilities.setAppProperties(LVATabUtilities.readPropertiesFile("properties_app"));

		Log.e ("BRIDENO", "Read localized strings.");

		LVATabUtilities.readLocalizedStringsFile ();

		LVATabUtilities.latoRegular = Typeface.createFromAsset(getResources().getAssets(),  
                "latoregular.ttf"); 

        // getIdentifier returns 0 when no raw resource with that name exists, so each optional
        // file is read only if it is packaged. For example, a build without res/raw/iap skips
        // readIap.
        if ((getResources().getIdentifier("iap","raw",getPackageName()) != 0)) {

            LVATabUtilities.readIap ();
        }

		if ((getResources().getIdentifier("vimeo","raw",getPackageName()) != 0)) {

            LVATabUtilities.readVimeo ();
        }

        if ((getResources().getIdentifier("iap_bundles","raw",getPackageName()) != 0)) {

            LVATabUtilities.readIapBundles();
        }

		if ((getResources().getIdentifier("iap_upgrades","raw",getPackageName()) != 0)) {

			LVATabUtilities.readIapUpgrades();
		}

		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory.
		// EXACTLY scales each image to its target size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisc(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.resetViewBeforeLoading(true)
				.build();
 
		// WeakMemoryCache lets the garbage collector reclaim cached bitmaps, and three threads
		// load images at once. The loader must be initialized before any image is displayed
		// through it.
		ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.threadPoolSize(3)
				.imageDecoder(new NutraBaseImageDecoder(true))
				.build();
				ImageLoader.getInstance().init(imageLoaderConfig);

		// Cached so static callers can read the package name without a Context.
		packageName = getPackageName();
    }

    /**
     * These three overrides only delegate to the superclass.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();  
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
