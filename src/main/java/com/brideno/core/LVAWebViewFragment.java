/*
 * Shows one tab's web page in a WebView inside a full-screen white RelativeLayout. The tab is
 * picked by the three tab indices, which must be set before onCreateView runs. onCreateView reads
 * the tab's properties and uses the "Website" property as the URL unless setUrl or loadUrl already
 * supplied one. It loads the URL at once, or from a background thread once
 * LVATabUtilities.isConnected reports true. URLs matching the special host test are handed to an
 * external activity instead of being shown. A translucent overlay that opens the VHX login covers
 * the page while the tab's "Locked" property is "YES" and no VHXCustomerID is stored, and this is
 * rechecked on every resume.
 */
package com.brideno.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brideno.ChristophDelpBasicTechniques.R;

import java.util.HashMap;
import java.util.Map;

public class LVAWebViewFragment extends LVAFragment
{
    /**
     * All three indices default to -1 and are read only in onCreateView, so their setters must be
     * called before the view is created.
     */
    private int tabNumber = -1;
    private int subTabNumber = -1;
    private int subSubTabNumber = -1;
    /**
     * Empty until onCreateView replaces it with the tab's properties; later read for "Website",
     * "Locked" and the VHX colour keys.
     */
    public Map<String,String> viewProperties = new HashMap<String,String>();
    /**
     * If still null when onCreateView runs, this falls back to the tab's "Website" property, so a
     * URL given earlier through setUrl takes precedence.
     */
    private String mUrl = null;
    private WebView mWebView = null;
    /**
     * True from the end of WebView setup in onCreateView until onDestroyView; while false,
     * getWebView returns null and loadUrl only logs.
     */
    private boolean mIsWebViewAvailable;
    private RelativeLayout webViewRL;
    ProgressBar progressBar;
    /**
     * The overlay currently added to webViewRL, or null; it is kept so a repeated check can remove
     * it.
     */
    private View lockedOverlay;

    public LVAWebViewFragment()
    {
        super();
        mWebView = new WebView(LVATabUtilities.context);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        Log.d("BRIDENO","LVAWebViewFragment onCreateView " + LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, ""));
        // Properties are fetched here, so tab numbers changed after this point take effect only
        // when the view is recreated.
        viewProperties = LVATabUtilities.getTabProperties(tabNumber,subTabNumber,subSubTabNumber);

        // Any WebView left from the constructor or from an earlier view is destroyed before a new
        // one is built below.
        if (mWebView != null)
        {
            mWebView.destroy();
        }

        if(mUrl == null)
        {
            mUrl = LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, "");
        }

        webViewRL = new RelativeLayout(LVATabUtilities.context);
        webViewRL.setId(getId());
        webViewRL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewRL.setBackgroundColor(Color.WHITE);

        progressBar = new ProgressBar(LVATabUtilities.context);
        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarLP);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
        progressBar.setId(LVAConstants.PROGRESS_BAR);
        // Bottom padding equal to the tab bar height shifts the centred spinner up by that amount.
        progressBar.setPadding(0,0,0,LVATabUtilities.getTabBarHeight());

        mWebView = new WebView(LVATabUtilities.context);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        LVAWebViewClient webViewClient = new LVAWebViewClient();
        webViewClient.setActivity(LVATabUtilities.mainActivity);
        mWebView.setWebViewClient(webViewClient);
        mIsWebViewAvailable = true;

        if(LVATabUtilities.isConnected())
        {
            mWebView.loadUrl(mUrl);
        }
        else
        {
            // Poll once a second until a connection is available, then load the page on the UI thread
            Thread checkForInternetConnection = new Thread()
            {
                @Override
                public void run()
                {
                    // The only exit from this loop is a connection; an interrupted sleep is logged
                    // and polling simply continues.
                    while(!LVATabUtilities.isConnected())
                    {
                        Log.d("BRIDENO", "LVAWebViewFragment - Still not connected to the internet!");
                        try
                        {
                            sleep(1000);
                        }
                        catch(Exception e)
                        {
                            Log.d("BRIDENO", "LVAWebViewFragment ERROR", e);
                        }
                    }
                    Log.d("BRIDENO", "LVAWebViewFragment - Connected!");

                    try
                    {
                        mWebView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(mWebView != null) // the fragment may be destroyed meanwhile
                                {
                                    // mUrl is read when the runnable runs, so a URL changed
                                    // through setUrl in the meantime is the one loaded.
                                    mWebView.loadUrl(mUrl);
                                }
                            }
                        });

                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            checkForInternetConnection.start();
        }

        // Uses the same preferences file, named after the package, and the same default string as
        // addOrRemoveLockedView. Getting that default back means no customer ID is stored.
        final SharedPreferences VHXCustomerIDSP = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE);
        final String vhxCustomerID = VHXCustomerIDSP.getString("VHXCustomerID", "No VHX Customer ID");

        // There are three cases. A locked special-host page with no customer ID only logs and adds
        // neither spinner nor WebView, so the layout holds just the overlay added below. An
        // unlocked special-host page opens outside the app. Any other page shows the WebView.
        if(LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, "").contains("zoom.us") && viewProperties.get("Locked") != null && viewProperties.get("Locked").equals("YES") && vhxCustomerID.equals("No VHX Customer ID"))
        {
            Log.d("BRIDENO","Zoom but the screen is locked!");
        }
        else if(LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, "").contains("zoom.us"))
        {
            Log.d("BRIDENO","Zoom but the screen is unlocked!");
            String urlString = LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, "");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            // The activity is started from LVATabUtilities.context rather than from the fragment's
            // activity, and starting outside an Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            try
            {
                LVATabUtilities.context.startActivity(intent);
            }
            catch (ActivityNotFoundException ex)
            {
                // When the named package has no matching activity, clearing the package lets the
                // system pick any handler for the URL; a second failure here is not caught.
                intent.setPackage(null);
                LVATabUtilities.context.startActivity(intent);
            }
        }
        else
        {
            Log.d("BRIDENO","NORMAL PROCEDURE!");
            // The spinner is added first, so the WebView added after it is drawn above it.
            webViewRL.addView(progressBar);
            webViewRL.addView(mWebView);
        }

        // Called after the WebView is added, so an overlay added now lies on top and receives the
        // taps.
        addOrRemoveLockedView();

        return webViewRL;

    }


    public void loadUrl(String url)
    {
        // Before onCreateView or after onDestroyView, the URL is neither loaded nor stored.
        // setUrl, by contrast, only stores it.
        if(mIsWebViewAvailable)
        {
            mUrl=url;
            getWebView().loadUrl(url);
        }
        else
            Log.w("OLDLVAWebViewFragment","WebView cannot be found. Check the view and fragment have been loaded.");
    }
    public void setUrl(String url)
    {
        // Nothing is loaded here; the stored URL is used by the next onCreateView.
        mUrl = url;
    }


    @Override
    public void onPause()
    {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            mWebView.onResume();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Rechecks the stored customer ID on each resume, so the overlay is removed once an ID is
        // present and added again if it is gone.
        addOrRemoveLockedView();


    }

    @Override
    public void onDestroyView()
    {
        // Only the flag is cleared here; the WebView itself is destroyed later in onDestroy.
        mIsWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        if(mWebView != null)
        {
            mWebView.destroy();
            // Setting the field to null makes the posted load runnable skip loading.
            mWebView = null;
        }
        super.onDestroy();
    }

    public WebView getWebView()
    {
        return mIsWebViewAvailable ? mWebView : null;
    }

    public int getTabNumber() {
        return tabNumber;
    }

    public void setTabNumber(int tabNumber) {
        this.tabNumber = tabNumber;
    }

    public int getSubTabNumber() {
        return subTabNumber;
    }

    public void setSubTabNumber(int subTabNumber) {
        this.subTabNumber = subTabNumber;
    }

    public int getSubSubTabNumber() {
        return subSubTabNumber;
    }

    public void setSubSubTabNumber(int subSubTabNumber) {
        this.subSubTabNumber = subSubTabNumber;
    }

    public void addOrRemoveLockedView()
    {
        Log.d("BRIDENO","addOrRemoveLockedView " + LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, ""));
        try
        {
            final SharedPreferences VHXCustomerIDSP = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE);
            final String vhxCustomerID = VHXCustomerIDSP.getString("VHXCustomerID", "No VHX Customer ID");

            Log.d("BRIDENO","vhxCustomerID - " + vhxCustomerID);
            Log.d("BRIDENO", "viewProperties.get(\"Locked\") - " + viewProperties.get("Locked"));

            // The page counts as locked only when "Locked" is exactly "YES" and the stored ID
            // equals the default string.
            if (viewProperties.get("Locked") != null && viewProperties.get("Locked").equals("YES") && vhxCustomerID.equals("No VHX Customer ID"))
            {
                Log.d("BRIDENO", "Locked overlay should be displayed!");
                // Replace any overlay already shown so they don't stack up
                if (lockedOverlay != null)
                {
                    webViewRL.removeView(lockedOverlay);
                }
                lockedOverlay = new View(LVATabUtilities.context);
                lockedOverlay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                lockedOverlay.setBackgroundColor(Color.DKGRAY);
                // An alpha of 128 out of 255 makes the dark grey about half transparent, so the
                // page stays visible while the overlay's click listener takes the taps.
                lockedOverlay.getBackground().setAlpha(128);

                lockedOverlay.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.d("BRIDENO","Lock screen clicked");
                        // Each colour comes from the tab's properties through
                        // getPropertyTabAppDefault, with the hex literal as the last fallback.
                        // Colours are parsed when the overlay is tapped, not when it is created.
                        final int buttonHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("VHXViewButtonHEX",viewProperties,"#999999"));
                        final int buttonTextHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("VHXViewButtonTextHEX",viewProperties,"#FFFFFF"));
                        final int backgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("VHXViewLabelHEX",viewProperties,"#FFFFFF"));
                        final int textHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("VHXViewLabelTextHEX",viewProperties,"#1E1E1E"));

                        LVATabUtilities.showVHXLogin(buttonHEX,buttonTextHEX,backgroundHEX,textHEX);
                    }
                });

                webViewRL.addView(lockedOverlay);
            }
            else
            {
                Log.d("BRIDENO", "Locked overlay should NOT be displayed.");
                if (lockedOverlay != null)
                {
                    webViewRL.removeView(lockedOverlay);
                    lockedOverlay = null;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and swallowed, so onCreateView and onResume still complete.
            Log.d("BRIDENO", "LVAWebViewFragment addOrRemoveLockedView ERROR");
            e.printStackTrace();
        }
    }

}
