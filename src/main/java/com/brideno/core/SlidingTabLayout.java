package com.brideno.core;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} or {@link android.support.v4.app.Fragment} call
 * {@link #setViewPager(android.support.v4.view.ViewPager)} providing it the ViewPager this layout is being used for.
 * <p>
 * The colors can be customized in two ways. The first and simplest is to provide an array of colors
 * via {@link #setSelectedIndicatorColors(int...)}. The
 * alternative is via the {@link TabColorizer} interface.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
    /**
     * Allows control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(SlidingTabLayout.TabColorizer)}.
     */
    public interface TabColorizer
    {

        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);

    }

    /**
     * Converted to pixels using screen density. At density 2.0, 24 dips become 48 px.
     */
    private static final int TITLE_OFFSET_DIPS = 24;

    private int mTitleOffset;

    private int mTabViewLayoutId;
    private int mTabViewTextViewId;

    private boolean mDistributeEvenly;

    private final SlidingTabStrip mTabStrip;

    public SlidingTabLayout(Context context)
    {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Reads app-wide properties, so LVATabUtilities.appProperties must be loaded before this
        // view is constructed. White is the fallback.
        this.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("TabBarColourHEX",LVATabUtilities.appProperties,"#FFFFFF")));

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     * <p>
     * If you only require simple custmisation then you can use
     * {@link #setSelectedIndicatorColors(int...)} to achieve
     * similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer)
    {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly)
    {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Sets the colors to be used for indicating the selected tab.
     */
    public void setSelectedIndicatorColors(int... colors)
    {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     * <p>
     * See {@link ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)}.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Stores the custom layout id and text view id for the tab views.
     *
     * @param layoutResId Layout id
     * @param textViewId  id of the {@link TextView} in the layout
     */
    public void setCustomTabView(int layoutResId, int textViewId)
    {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager)
    {

        // Clears earlier tabs so that repeated calls do not add duplicates.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null)
        {
            // Replaces any listener already on the pager. Outside listeners go through
            // setOnPageChangeListener and are forwarded from here.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip()
    {
        mViewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        LinearLayout tabLinearLayout;
        TextView tabLabel;

        // With more than five tabs, show four and an overflow ("MORE") tab
        int numberOfTabIconsToLoad;
        if(LVATabUtilities.fragments.length > 5)
        {
            numberOfTabIconsToLoad = 4;
        }
        else
        {
            numberOfTabIconsToLoad = LVATabUtilities.fragments.length;
        }

        // Reads properties "Tab0Name", "Tab1Name" and so on. Every loaded index needs a Name, or
        // toUpperCase throws. For example, 7 fragments give tabs 0 to 3 plus MORE (5 children),
        // while 5 fragments give 5 tabs and no MORE.
        for (int i = 0; i < numberOfTabIconsToLoad; i++)
        {
            tabLinearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, mTabStrip, false);
            Log.d("BRIDENO","Tab Image - " + LVATabUtilities.getAppProperty("Tab" + i + "Image"));
            // An icon is used only when Tab{i}Image is set and ShowTabImagesOnAndroid is absent or
            // exactly "True"; the match is case-sensitive.
            if(LVATabUtilities.getAppProperty("Tab" + i + "Image") != null && (LVATabUtilities.getAppProperty("ShowTabImagesOnAndroid") == null || LVATabUtilities.getAppProperty("ShowTabImagesOnAndroid").equals("True")))
            {
                ImageView tabIcon = (ImageView) tabLinearLayout.findViewById(R.id.tabIcon);
                try {
                    // The file extension is stripped ("home.png" becomes "home") and the name is
                    // looked up as a drawable. An unknown name gives resource id 0.
                    ImageLoader.getInstance().displayImage("drawable://" + getResources().getIdentifier(LVATabUtilities.getAppProperty("Tab" + i + "Image").split("\\.")[0], "drawable", getContext().getPackageName()), tabIcon);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // Every icon starts grey, and scrollToTab tints the selected one.
                tabIcon.setColorFilter(Color.parseColor("#999999"));
            }
            tabLabel = (TextView) tabLinearLayout.findViewById(R.id.tabLabel);
            tabLabel.setText(""+LVATabUtilities.getAppProperty("Tab" + i + "Name").toUpperCase());

            tabLinearLayout.setOnClickListener(tabClickListener);
            mTabStrip.addView(tabLinearLayout);

        }

        // The MORE tab is child index 4, so tapping it calls setCurrentItem(4).
        if(LVATabUtilities.fragments.length > 5)
        {
            tabLinearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, mTabStrip, false);
            Log.d("BRIDENO","Show overflow symbol");

            if(LVATabUtilities.getAppProperty("ShowTabImagesOnAndroid") == null || LVATabUtilities.getAppProperty("ShowTabImagesOnAndroid").equals("True"))
            {
                ImageView tabIcon = (ImageView) tabLinearLayout.findViewById(R.id.tabIcon);
                try {
                    int drawableID = getResources().getIdentifier("ic_action_overflow", "drawable", getContext().getPackageName());
                    Drawable drawable = getResources().getDrawable(drawableID);
                    tabIcon.setImageDrawable(drawable);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                tabIcon.setColorFilter(Color.parseColor("#999999"));
            }

            tabLabel = (TextView) tabLinearLayout.findViewById(R.id.tabLabel);
            tabLabel.setText("MORE");

            tabLinearLayout.setOnClickListener(tabClickListener);
            mTabStrip.addView(tabLinearLayout);
        }
    }

    public void setContentDescription(int i, String desc)
    {
        mContentDescriptions.put(i, desc);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (mViewPager != null)
        {
            scrollToTab(0, 0);
        }
    }

    /**
     * Besides scrolling, this sets the global tabBeingDisplayed and currentViewProperties and
     * recolours every child. An out-of-range index changes nothing.
     */
    private void scrollToTab(int tabIndex, int positionOffset)
    {
        final int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount)
        {
            return;
        }
        LVATabUtilities.tabBeingDisplayed = tabIndex;
        LVATabUtilities.currentViewProperties = LVATabUtilities.getTabProperties(tabIndex,-1,-1);

        for(int i=0; i<tabStripChildCount; i++)
        {
            View child = mTabStrip.getChildAt(i);

            TextView tabLabel = (TextView)child.findViewById(R.id.tabLabel);
            // Every child is inflated from tab_layout, so both views exist in each one.
            ImageView tabIcon = (ImageView)child.findViewById(R.id.tabIcon);

            if(i==tabIndex)
            {
                // The selected tint comes from that tab's properties, falling back to app
                // properties, then "#1E1E1E". Unselected tabs use a fixed "#999999".
                tabLabel.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("TabBarTintHEX",LVATabUtilities.currentViewProperties,"#1E1E1E")));
                tabIcon.setColorFilter(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("TabBarTintHEX",LVATabUtilities.currentViewProperties,"#1E1E1E")));
            }
            else
            {
                tabLabel.setTextColor(Color.parseColor("#999999"));
                tabIcon.setColorFilter(Color.parseColor("#999999"));
            }
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null)
        {
            // For example, a tab left edge of 300 px with an offset of 60 and a title offset of 48
            // gives a scroll of 312.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // The first tab at rest scrolls to 0 rather than to minus the title offset.
            if ((tabIndex > 0 || positionOffset > 0))
            {
                // If we're not at the first child and are mid-scroll, make sure we obey the
                // offset
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    private SparseArray<String> mContentDescriptions = new SparseArray<String>();
    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener
    {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            int tabStripChildCount = mTabStrip.getChildCount();

            // Pager positions with no matching tab child leave the strip unchanged.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount))
            {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // For example, a positionOffset of 0.25 on a 200 px tab gives 50 px.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;

            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null)
            {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null)
            {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position)
        {
            // While dragging or settling, onPageScrolled already moves the strip. Only an
            // idle-state selection repositions it here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE)
            {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            for(int i=0; i<mTabStrip.getChildCount(); i++)
            {
                mTabStrip.getChildAt(i).setSelected(position == i);
            }

            if (mViewPagerPageChangeListener != null)
            {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

    }

    /**
     * Any tab tap first removes the fragment tagged "OverflowTab", if one is present. Failures are
     * printed, and the tab switch still proceeds.
     */
    private class TabClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                Log.d("BRIDENO","Attempting to remove OverflowTab");
                android.app.Fragment moreFragment = LVATabUtilities.mainActivity.getFragmentManager().findFragmentByTag("OverflowTab");
                if(moreFragment != null)
                {
                    Log.d("BRIDENO","Removing OverflowTab!");
                    LVATabUtilities.mainActivity.getFragmentManager().beginTransaction().remove(moreFragment).commit();
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            for (int i = 0; i < mTabStrip.getChildCount(); i++)
            {
                if (v == mTabStrip.getChildAt(i))
                {
                    // Set immediately. scrollToTab sets it again when the pager's scroll callbacks
                    // arrive.
                    LVATabUtilities.tabBeingDisplayed = i;

                    mViewPager.setCurrentItem(i);
                    scrollTo(v.getLeft() - (i > 0 ? mTitleOffset : 0), 0); // as scrollToTab places the tab

                    break;


                }
            }

        }
    }

}
