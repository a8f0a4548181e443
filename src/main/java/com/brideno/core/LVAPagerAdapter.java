/*
 * Supplies the pages of a view pager from the static fragment array LVATabUtilities.fragments. It
 * shows at most five pages, and it finds a fragment's position by identity in that array. A
 * fragment that is no longer in the array is reported as gone, so the pager drops it.
 */
package com.brideno.core;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

public class LVAPagerAdapter extends FragmentPagerAdapter {
	
		public FragmentManager fragmentManager;
		
		
		public LVAPagerAdapter (FragmentManager fm) {
			super(fm);
			fragmentManager = fm;
		}
		
		public LVAPagerAdapter (FragmentManager fm, Fragment[] newFragments) {
			super(fm);
			fragmentManager = fm;
		}
		
        @Override
        public int getCount() {
        	// Fragments beyond the fifth are never shown.
        	return Math.min(LVATabUtilities.fragments.length, 5); }        

        @Override
        public Fragment getItem(int position) {   
        	return LVATabUtilities.fragments [position];
        }
        
        @Override
        public int getItemPosition(Object object)
        {
            Fragment def = (Fragment) object;

            // Comparison is by reference, so only the very same fragment instance counts as found.
            for (int i = 0; i < LVATabUtilities.fragments.length; i++)
            {
            	if (def == LVATabUtilities.fragments[i])
                {
                    return i;
                }
            }

            return FragmentPagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	// Titles are zero-based, e.g. the first page is "Page 0".
        	return "Page " + position;
        }
        


}
