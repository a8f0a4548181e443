/*
 * ViewPager subclass that uses reflection to write 5 into the superclass's DEFAULT_OFFSCREEN_PAGES
 * field whenever an instance is built. A static initializer looks the field up once and makes it
 * accessible, and both constructors write to it after super() returns.
 */
package com.brideno.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.reflect.Field;

public class LVAViewPager extends ViewPager {

	/**
	 * Null when the lookup failed, in which case constructors skip the write.
	 */
	public final static Field OVERRIDE_DEFAULT_OFFSCREEN_PAGES;
	static {
		Field DEFAULT_OFFSCREEN_PAGES = null;
		try {
			DEFAULT_OFFSCREEN_PAGES = ViewPager.class.getDeclaredField("DEFAULT_OFFSCREEN_PAGES"); 
			DEFAULT_OFFSCREEN_PAGES.setAccessible(true); 
		} catch (NoSuchFieldException e) { 
			Log.e("BRIDENO", "Error getting mChildFragmentManager field",e);
		}
		OVERRIDE_DEFAULT_OFFSCREEN_PAGES = DEFAULT_OFFSCREEN_PAGES;
	}

	public LVAViewPager(Context context) {
		super(context);
		try {         
			if(OVERRIDE_DEFAULT_OFFSCREEN_PAGES != null ){
				// A failed reflective write is only logged, so construction still completes.
				OVERRIDE_DEFAULT_OFFSCREEN_PAGES.set( this, 5 ); 
			}
		} 
		catch(Exception e) { 
			Log.d("BRIDENO","Error setting OVERRIDE_DEFAULT_OFFSCREEN_PAGES field",e);
		}
	}
	
	public LVAViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {         
			if(OVERRIDE_DEFAULT_OFFSCREEN_PAGES != null ){
				OVERRIDE_DEFAULT_OFFSCREEN_PAGES.set( this, 5 ); 
			}
		} 
		catch(Exception e) { 
			Log.d("BRIDENO","Error setting OVERRIDE_DEFAULT_OFFSCREEN_PAGES field",e);
		}
	}

}
