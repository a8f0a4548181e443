/*
 * Builds and drives a full-screen purchase popup for one video, in one of three modes picked by
 * the showLogin and showVHXLogin flags: purchase options, an account-picker login for rentals, or
 * an email login checked against a remote customer API. Each mode is produced by
 * setUpPurchaseFragment, and switching modes or reacting to rotation and tab return is done by
 * detaching and re-attaching the fragment so the whole view is rebuilt. Purchase buttons hand off
 * to the shared in-app billing helper in LVATabUtilities. Static fields carry the chosen rental
 * product, the typed email and the refresh flags across those rebuilds. The login paths end in
 * asynchronous callbacks, Volley responses or purchaseQueryReturned, which close the popup,
 * rebuild it or launch billing.
 */
package com.brideno.core;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.AccountPicker;
import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needed because the view code calls deprecated framework APIs such as Resources.getDrawable(int),
 * TextView.setTextAppearance(Context, int) and Html.fromHtml(String).
 */
@SuppressWarnings("deprecation")
public class LVAPurchaseFragment extends LVAFragment {

    /**
     * Pixel sizes derived from density-independent values at the start of setUpPurchaseFragment;
     * with density 2.0, buttonCornerRadius is 8, cornerRadius 20, closeButtonWidth 50,
     * detailsButtonWidth 80, buttonMargin 4 and buttonPadding 16.
     */
    public int buttonCornerRadius;
    /**
     * buttonFontHEX and buttonHEX are colour ints that are never assigned in this class, so
     * whoever creates the fragment must set them before the view is built; left at 0 they give a
     * fully transparent colour.
     */
    public int buttonPadding, buttonFontHEX, buttonHEX, buttonMargin, cornerRadius, closeButtonWidth, detailsButtonWidth;
    /**
     * Popup background and text colours, also passed on to the details screen; like the button
     * colours they must be set before onCreateView.
     */
    public int backgroundHEX, textHEX;
    /**
     * Request code that ties the account picker result back to onActivityResult.
     */
    private static final int REQUEST_CODE_EMAIL = 1;
    /**
     * showLogin and showVHXLogin choose which mode the next rebuild draws;
     * waitingForPurchaseQueryToReturn lets purchaseQueryReturned and the login callbacks act only
     * after a login has been submitted.
     */
    public Boolean showLogin = false, showVHXLogin = false, waitingForPurchaseQueryToReturn = false;
    /**
     * Static so the product a rental button picked survives the rebuild into login mode and is
     * still there when purchaseQueryReturned runs.
     */
    public static String rentalPurchaseProductID;
    /**
     * With TAB_IN_MIDDLE_OF_REFRESH this forms a small state machine shared by every instance:
     * onPause clears it, and the next onResume then forces exactly one rebuild.
     */
    private static Boolean TAB_REFRESHED = true;
    private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    /**
     * Static so typed text can be carried into the view created by the next rebuild;
     * saveEmailPassword writes them and the login modes read emailBeforeRefresh.
     */
    public static String emailBeforeRefresh = "", passwordBeforeRefresh = "";
    /**
     * Created only in the two login modes, so in purchase-option mode they stay null and any
     * access to them throws.
     */
    private EditText emailAddressET, passwordET;
    /**
     * Must be set before the view is created; purchase-option mode reads its product ID, name,
     * description and thumbnail.
     */
    public LVAVideo videoToPurchase;

//----------------------------------------------------------------------------------------------------------------------    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAFullScreenPreview2 onCreateView");
        // The whole view is rebuilt from scratch on every creation, so each detach/attach in this
        // class re-runs this path with the current mode flags.
        return setUpPurchaseFragment(inflater, container);
    }
//----------------------------------------------------------------------------------------------------------------------    

    @Override
    public void onPause() {
        super.onPause();
        // A pause during a forced rebuild must not clear TAB_REFRESHED, or the following onResume
        // would rebuild again and loop.
        if (TAB_IN_MIDDLE_OF_REFRESH == false)
            TAB_REFRESHED = false;
    }
//----------------------------------------------------------------------------------------------------------------------    

    @Override
    public void onResume() {
        Log.d("BRIDENO", "LVAPurchaseFragment onResume");
        super.onResume();
        try {
            // Skips the rebuild when nothing was paused, or when this resume is the second half of
            // a rebuild this method started; in that case the in-progress flag is simply cleared.
            if (TAB_REFRESHED || TAB_IN_MIDDLE_OF_REFRESH) {
                Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = FALSE");
                TAB_IN_MIDDLE_OF_REFRESH = false;
            } else {
                Log.d("BRIDENO", "Redrawing view");
                Log.d("BRIDENO", "TAB_REFRESHED = TRUE");
                Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = TRUE");
                // Both flags go true before the transaction so the pause and resume that detaching
                // and re-attaching a resumed fragment cause are treated as one refresh, not a new
                // one.
                TAB_REFRESHED = true;
                TAB_IN_MIDDLE_OF_REFRESH = true;
                // Copies the fields out before the rebuild, since the new view creates fresh
                // EditText objects.
                saveEmailPassword();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Detach then attach in one transaction destroys and recreates this fragment's
                // view, running setUpPurchaseFragment again.
                ft.detach(this).attach(this).commit();
            }
        } catch (Exception e) {
            // Failures, such as no fragment manager while detached, are only logged, leaving the
            // current view in place.
            e.printStackTrace();
        }
    }
//----------------------------------------------------------------------------------------------------------------------    

    public void saveEmailPassword() {
        try {
            // Both texts are read inside one try; if either field is null, as in purchase-option
            // mode, the exception lands in the catch, which resets both saved values to empty.
            emailBeforeRefresh = emailAddressET.getText().toString();
            passwordBeforeRefresh = passwordET.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
            emailBeforeRefresh = "";
            passwordBeforeRefresh = "";
        }
    }

//----------------------------------------------------------------------------------------------------------------------    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation gets a full rebuild because the layout depends on orientation: title padding,
        // thumbnail visibility, details button corner and popup width are all chosen while
        // building.
        super.onConfigurationChanged(newConfig);
        Log.d("BRIDENO", "LVATabUtilities.getDeviceSizeCategory(LVATabUtilities.mainActivity) - " + LVATabUtilities.getDeviceSizeCategory());
        try {
            // Saved first because the rebuild replaces the email field with a new one.
            saveEmailPassword();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(this).attach(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
//----------------------------------------------------------------------------------------------------------------------    

    public ViewGroup setUpPurchaseFragment(LayoutInflater inflater, ViewGroup container) {
        // Reads the mode flags and videoToPurchase, inflates the popup, fills it for the chosen
        // mode, then applies orientation and size rules and the close button; returns the inflated
        // root.
        Log.d("BRIDENO", "LVAPurchaseFragment setUpPurchaseFragment");

        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        // Kept orientation-free so the width rule at the end can pick the short side in portrait
        // and the long side in landscape.
        int largestScreenDimension = Math.max(screenHeight, screenWidth);
        int smallestScreenDimension = Math.min(screenHeight, screenWidth);

        // Each size is a dp value times screen density, truncated to int; at density 1.5, 25 dp
        // becomes 37 px for the close button.
        cornerRadius = (int) (10 * LVATabUtilities.getScreenDensity());
        buttonCornerRadius = (int) (4 * LVATabUtilities.getScreenDensity());
        closeButtonWidth = (int) (25 * LVATabUtilities.getScreenDensity());
        detailsButtonWidth = (int) (40 * LVATabUtilities.getScreenDensity());
        buttonMargin = (int) (2 * LVATabUtilities.getScreenDensity());
        buttonPadding = (int) (8 * LVATabUtilities.getScreenDensity());

        // Inflated with attachToRoot false because onCreateView must return the view unattached;
        // the fragment manager adds it.
        final ViewGroup purchaseFragment = (ViewGroup) inflater.inflate(R.layout.fragment_purchase, container, false);
        final RelativeLayout fullScreenRL = (RelativeLayout) purchaseFragment.findViewById(R.id.fullScreenRL);
        final RelativeLayout mainRL = (RelativeLayout) purchaseFragment.findViewById(R.id.mainRL);

        final TextView videoTitle = (TextView) purchaseFragment.findViewById(R.id.videoTitle);
        final TextView purchasePopupTextView1 = (TextView) purchaseFragment.findViewById(R.id.purchasePopupTextView1);
        final TextView purchasePopupTextView2 = (TextView) purchaseFragment.findViewById(R.id.purchasePopupTextView2);
        final RelativeLayout relativeLayoutWithBottomPadding = (RelativeLayout) purchaseFragment.findViewById(R.id.relativeLayoutWithBottomPadding);
        // Bottom padding equal to the tab bar height keeps the popup content clear of the tab bar.
        relativeLayoutWithBottomPadding.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());
        final LinearLayout purchaseButtonLL = (LinearLayout) purchaseFragment.findViewById(R.id.purchaseButtonLL);

        // A mostly opaque black backdrop dims whatever is behind the popup.
        fullScreenRL.setBackgroundColor(Color.parseColor("#CC000000"));
        final ImageView thumbnail = (ImageView) purchaseFragment.findViewById(R.id.thumbnail);
        // A missing video or thumbnail throws NullPointerException here, which is caught so the
        // popup still builds without an image.
        try {
            // Portrait images are scaled to fit whole inside the view instead of using the
            // layout's default scale type.
            if (LVATabUtilities.imageIsPortrait(videoToPurchase.getThumbnail(LVATabUtilities.context))) {
                thumbnail.setScaleType(ScaleType.CENTER_INSIDE);
            }
            ImageLoader.getInstance().displayImage("drawable://" + videoToPurchase.getThumbnail(LVATabUtilities.context), thumbnail);
        } catch (NullPointerException npe) {
            Log.d("BRIDENO", "No thumbnail for this purchase fragment.");
            npe.printStackTrace();
        }

        // A PaintDrawable gives the popup panel rounded corners in the configured background
        // colour.
        PaintDrawable roundedCornerBackground = new PaintDrawable(backgroundHEX);
        roundedCornerBackground.setCornerRadius(cornerRadius);
        mainRL.setBackground(roundedCornerBackground);
        videoTitle.setTextColor(textHEX);

        // Default texts; purchase-option mode can overwrite the first line below when subscription
        // bundles exist.
        purchasePopupTextView1.setTextColor(textHEX);
        purchasePopupTextView1.setText(LVATabUtilities.getLocalizedString("Which option would you like to purchase?"));
        purchasePopupTextView2.setTextColor(textHEX);
        purchasePopupTextView2.setText(LVATabUtilities.getLocalizedString("Once purchased, this video will be available to stream and download to your iPhone or iPad. You can also stream to Apple TV or Chromecast."));

        // In landscape the title is inset two details-button widths on each side, 160 px at
        // density 2.0, leaving room for the details button placed top-left.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            videoTitle.setPadding(detailsButtonWidth * 2, 0, detailsButtonWidth * 2, 0);
        }

        // Purchase-option mode runs only when neither login flag is set; if both are set,
        // showLogin wins through the else-if order.
        if (!showLogin && !showVHXLogin) {
            videoTitle.setText(videoToPurchase.getDisplayName());
            Log.d("BRIDENO", "Checking purchase options for - " + videoToPurchase.getProductId());
            //CHECK IF THIS VIDEO IS AVAILABLE FOR RENTAL PURCHASES
            List<String> rentalOptions = LVATabUtilities.rentalOptionsForProductID(videoToPurchase.getProductId());
            // A product with any rental option gets one rental button per option further down.
            Boolean rentalOptionsAvailable = rentalOptions.size() > 0 ? true : false;
            SharedPreferences prefs = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE);
            Boolean alreadyMadeAPurchase = prefs.getBoolean("AlreadyMadeAPurchase", false);
            // The literal "blank" in the description marks a video with no details, so no details
            // button is drawn.
            Boolean showDetailsButton = !videoToPurchase.getUnformattedDescription().equals("blank");
            Boolean parentProductAvailableForPurchase = LVATabUtilities.productHasBundleOptions(videoToPurchase.getProductId());

            Log.d("BRIDENO", "alreadyMadeAPurchase - " + alreadyMadeAPurchase);
            Log.d("BRIDENO", "parentProductAvailableForPurchase - " + parentProductAvailableForPurchase);

            // Non-subscription bundle buttons are held here and added after the single-product
            // button, so the final order is subscriptions, rentals, this product, then bundles.
            ArrayList<TextView> bundlePurchaseButtons = new ArrayList<TextView>();

            // Builds a button for each parent bundle that contains this video.
            if (parentProductAvailableForPurchase) {
                //loop through parent products and add individual purchase buttons.
                String parentProductsToBuy = LVATabUtilities.returnParentProductIDsForGivenProductID(videoToPurchase.getProductId());
                // The parent IDs arrive as one comma-separated string; an empty string splits into
                // a single empty element, which the check below skips.
                String[] parentProducts = parentProductsToBuy.split("\\,");

                // Flags gathered over the loop; the two subscription flags later choose the
                // headline.
                Boolean allVideoBundlesOnOffer = true;
                Boolean subscriptionBundlesOnOffer = false;
                Boolean onlySubscriptionBundlesOnOffer = true;

                if (!parentProducts[0].equals("")) {
                    for (int i = 0; i < parentProducts.length; i++) {
                        Log.d("BRIDENO", "parentProducts[" + i + "]");
                        Log.d("BRIDENO", "parentProducts[" + i + "] - " + parentProducts[i]);

                        // Each parent ID must resolve to a product via getIAP, or the loop throws
                        // outside any catch here.
                        LVAInAppPurchase parentProduct = LVATabUtilities.getIAP(parentProducts[i]);
                        String parentProductPrice, parentProductTitle, buyParentProductButtonText;
                        // Subscriptions get a two-line HTML label; other bundles get a single
                        // "title for price" line.
                        if (parentProduct.getPurchaseType().equals("Subscription")) {
                            // E.g. duration words "1 Month" and price "2.99" give "1 Month 2.99",
                            // with the localized trial period added in brackets unless it is "No
                            // Trial".
                            buyParentProductButtonText = LVATabUtilities.getLocalizedString(parentProduct.getRentalDurationInWords()) + " " + parentProduct.getPrice();
                            if (!parentProduct.getFreeTrialPeriod().equals("No Trial")) {
                                buyParentProductButtonText += " (" + LVATabUtilities.getLocalizedString(parentProduct.getFreeTrialPeriod()) + ")";
                            }
                            // Only the part of the title before the first "(" is kept, so "Pass
                            // (Monthly)" shows as "Pass " in small text on a second line;
                            // createPurchaseButton renders the HTML.
                            buyParentProductButtonText += "<br /><small>" + parentProduct.getTitle().split("\\(")[0] + "</small>";
                            subscriptionBundlesOnOffer = true;
                        } else {
                            parentProductPrice = LVATabUtilities.getIAP(parentProducts[i]).getPrice();
                            parentProductTitle = LVATabUtilities.getIAP(parentProducts[i]).getTitle();
                            Log.d("BRIDENO", "Parent product title - " + parentProductTitle);
                            // The localized " for" string is placed between title and price, with
                            // spaces added on both sides.
                            buyParentProductButtonText = parentProductTitle + " " + LVATabUtilities.getLocalizedString(" for") + " " + parentProductPrice;
                            onlySubscriptionBundlesOnOffer = false;
                        }

                        // createPurchaseButton uses the size fields computed above, so buttons can
                        // only be made after those lines run.
                        TextView purchaseParentProductButton = createPurchaseButton(buyParentProductButtonText);
                        Log.d("BRIDENO", "Buy Parent Button Text - " + buyParentProductButtonText);

                        // Captured in a final local so each click listener keeps its own product
                        // ID; the billing flow receives the ID in lower case.
                        final String parentProductID = parentProducts[i].toLowerCase();

                        // Bundle buttons launch billing directly, with no login step.
                        purchaseParentProductButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clears the billing helper's pending-operation flag so an earlier
                                // unfinished flow doesn't block this launch; results go to the
                                // shared purchaseFinishedListener under request code 10001.
                                if (LVATabUtilities.iabHelper != null)
                                    LVATabUtilities.iabHelper.flagEndAsync();
                                LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, parentProductID, 10001, LVATabUtilities.purchaseFinishedListener, "");
                            }
                        });
                        // Subscription buttons go straight into the layout, ahead of any rental
                        // and product buttons; other bundles wait in bundlePurchaseButtons.
                        if (parentProduct.getPurchaseType().equals("Subscription")) {
                            purchaseButtonLL.addView(purchaseParentProductButton);
                        } else {
                            bundlePurchaseButtons.add(purchaseParentProductButton);
                        }
                        if (!LVATabUtilities.iapBundles.get(parentProducts[i]).equals("all videos")) {
                            allVideoBundlesOnOffer = false;
                        }
                    }
                    // Only subscriptions offered gives "Subscribe now" with the app title from the
                    // AndroidTitle property put in place of %@; a mix gives "Subscribe or
                    // Purchase"; with no subscriptions the default texts stay.
                    if (subscriptionBundlesOnOffer && onlySubscriptionBundlesOnOffer) {
                        videoTitle.setText(LVATabUtilities.getLocalizedString("Subscribe now"));
                        purchasePopupTextView1.setText(LVATabUtilities.getLocalizedString("For unlimited access to the %@ app.").replace("%@", LVATabUtilities.getAppProperty("AndroidTitle")));
                    } else if (subscriptionBundlesOnOffer && !onlySubscriptionBundlesOnOffer) {
                        // Reached when at least one subscription and at least one non-subscription
                        // bundle were found.
                        videoTitle.setText(LVATabUtilities.getLocalizedString("Subscribe or Purchase"));
                        purchasePopupTextView1.setText(LVATabUtilities.getLocalizedString("This video can be purchased or unlocked as part of a subscription bundle."));
                    }
                }

            }

            // Rental buttons follow the subscription buttons in the layout.
            if (rentalOptionsAvailable) {
                //add a rental button for each rental option.
                Log.d("BRIDENO", "Setting up rental options!");
                for (int i = 0; i < rentalOptions.size(); i++) {

                    Log.d("BRIDENO", "rentalOptions[" + i + "] - " + rentalOptions.get(i));
                    String rentalProductPrice = LVATabUtilities.getIAP(rentalOptions.get(i)).getPrice();
                    String rentalProductTitle = LVATabUtilities.getIAP(rentalOptions.get(i)).getTitle();

                    // This label is not localized, unlike the other button labels.
                    String buyRentalProductButtonText = "Rent '" + rentalProductTitle + "' for " + rentalProductPrice;
                    TextView rentalProductButton = createPurchaseButton(buyRentalProductButtonText);

                    // Lower-cased once here; the click handler also stores it in the static field
                    // so it outlives the rebuild into login mode.
                    final String finalRentalProductID = rentalOptions.get(i).toLowerCase();

                    rentalProductButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("BRIDENO", "Rental purchase - " + finalRentalProductID);
                            // Stored before the email check so both branches, and the later
                            // purchaseQueryReturned, use the same product.
                            rentalPurchaseProductID = finalRentalProductID.toLowerCase();
                            //if the user doesn't have an email address, take them to the login screen.
                            if (LVATabUtilities.getEmail().equals("No Email Address Found")) {
                                // Without a stored email the popup switches to login mode; billing
                                // is launched later by purchaseQueryReturned after the login
                                // finishes.
                                showLoginScreen();
                            } else {
                                // With an email the rental goes straight to billing under the same
                                // request code as the other purchase buttons.
                                if (LVATabUtilities.iabHelper != null)
                                    LVATabUtilities.iabHelper.flagEndAsync();
                                LVATabUtilities.iabHelper.launchPurchaseFlow(
                                        LVATabUtilities.mainActivity,
                                        rentalPurchaseProductID,
                                        10001, LVATabUtilities.purchaseFinishedListener,
                                        "");
                            }
                        }
                    });
                    purchaseButtonLL.addView(rentalProductButton);
                }
            }

            // Any exception while looking up this video's own product skips its buy button but
            // lets the bundle buttons and details button still be added.
            try {
                Log.d("BRIDENO", "Setting up buy button for this product");
                String buyButtonText = "";
                // The same product is looked up twice, once for the price and once for the title.
                String productPrice = LVATabUtilities.getIAP(videoToPurchase.getProductId()).getPrice();
                String productTitle = LVATabUtilities.getIAP(videoToPurchase.getProductId()).getTitle();

                Log.d("BRIDENO", "productTitle - " + productTitle);

                // An empty price leaves buyButtonText empty, and the button is still added with no
                // label.
                if (!productPrice.equals("")) {
                    buyButtonText += productTitle + " " + LVATabUtilities.getLocalizedString(" for") + " " + productPrice;
                    Log.d("BRIDENO", "buyButtonText - " + buyButtonText);

                }
                // Goes after the rental buttons and before the deferred bundle buttons.
                TextView purchaseThisProductButton = createPurchaseButton(buyButtonText);
                purchaseThisProductButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (LVATabUtilities.iabHelper != null)
                            LVATabUtilities.iabHelper.flagEndAsync();
                        // Reads videoToPurchase at click time, not at build time, lower-casing its
                        // product ID.
                        LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, videoToPurchase.getProductId().toLowerCase(), 10001, LVATabUtilities.purchaseFinishedListener, "");
                    }
                });
                purchaseButtonLL.addView(purchaseThisProductButton);
            } catch (Exception e) {
                Log.d("BRIDENO", "This product isn't available for purchase");
                e.printStackTrace();
            }


            // Deferred non-subscription bundle buttons go last.
            for (TextView bundlePurchaseButton : bundlePurchaseButtons) {
                purchaseButtonLL.addView(bundlePurchaseButton);
            }


            if (showDetailsButton) {
                // A round button sized detailsButtonWidth, coloured like the purchase buttons.
                final ImageButton detailsButton = LVATabUtilities.createRoundButton("details", detailsButtonWidth, buttonHEX, buttonFontHEX);
                detailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the details screen is already open beneath this popup, going back
                        // returns to it instead of stacking a second one.
                        if (LVATabUtilities.detailsScreenAlreadyLoaded()) {
                            LVATabUtilities.mainActivity.onBackPressed();
                        } else {
                            Fragment detailsFragment = new LVAFullScreenPreview3();
                            // The video reaches the details screen through a static field, while
                            // the colours are set on the new instance before it is added under the
                            // tag "DetailsScreen".
                            LVAFullScreenPreview3.videoToDisplay = videoToPurchase;
                            ((LVAFullScreenPreview3) detailsFragment).titleBackgroundHEX = buttonHEX;
                            ((LVAFullScreenPreview3) detailsFragment).titleFontHEX = buttonFontHEX;
                            ((LVAFullScreenPreview3) detailsFragment).runningTimeBackgroundHEX = backgroundHEX;
                            ((LVAFullScreenPreview3) detailsFragment).runningTimeFontHEX = textHEX;
                            ((LVAFullScreenPreview3) detailsFragment).descriptionBackgroundHEX = backgroundHEX;
                            ((LVAFullScreenPreview3) detailsFragment).descriptionFontHEX = textHEX;
                            LVATabUtilities.addFragmentToCurrentFragment(detailsFragment, "DetailsScreen", false);
                        }
                    }
                });
                // Portrait pins the button to the thumbnail's bottom edge on the right; landscape
                // moves it to the top-left corner, matching the title padding set earlier.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.thumbnail);
                    // Half a button width, e.g. 40 px at density 2.0, keeps it off the edge.
                    int detailsButtonMargin = detailsButtonWidth / 2;
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).setMargins(0, 0, detailsButtonMargin, 0);

                } else {
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    int detailsButtonMargin = detailsButtonWidth / 2;
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).setMargins(detailsButtonMargin, 0, 0, 0);

                }
                // Added to the popup panel rather than the button list so it can float over the
                // thumbnail.
                mainRL.addView(detailsButton);
            }
        } else if (showLogin) {
            // Account-login mode, reached from a rental button when no email is stored.
            videoTitle.setText(getResources().getString(R.string.rental_signup_main_text));
            purchasePopupTextView1.setText(getResources().getString(R.string.rental_signup_sub_text));
            purchasePopupTextView2.setVisibility(View.GONE);
            // A new field is made on every rebuild, which is why saveEmailPassword copies text out
            // before each rebuild.
            emailAddressET = new EditText(LVATabUtilities.context);
            emailAddressET.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            emailAddressET.setHint(getResources().getString(R.string.email_address));
            // Not focusable, so tapping opens the account picker instead of the keyboard; the
            // address arrives in onActivityResult.
            emailAddressET.setFocusable(false);
            emailAddressET.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            // Restores whatever saveEmailPassword left in the static field before this rebuild.
            emailAddressET.setText(emailBeforeRefresh);

            emailAddressET.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Request Email Addresses
                        Log.d("BRIDENO", "Email clicked!");
                        // Asks for an account of type "com.google" and always shows the chooser;
                        // the name comes back under AccountManager.KEY_ACCOUNT_NAME.
                        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
                        // Started from the fragment so the result returns to this fragment's
                        // onActivityResult with REQUEST_CODE_EMAIL.
                        startActivityForResult(intent, REQUEST_CODE_EMAIL);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });

            // Uses the shared button style; its top margin is set after creation because
            // createPurchaseButton already attached LinearLayout params.
            TextView loginButton = createPurchaseButton("Login");
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "Login! Email is - " + emailAddressET.getText().toString());
                    // An empty field means no account was chosen, and only an alert with an OK
                    // button is shown.
                    if (emailAddressET.getText().toString().equals("")) {
                        new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setTitle("Please select an account before proceeding!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    } else {
                        // The email is stored before the status update starts, so later reads of
                        // the stored email find it.
                        SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                        prefs.edit().putString("UserEmailAddress", emailAddressET.getText().toString()).commit();
                        Log.d("BRIDENO", "Sending purchase query!");
                        // Starts the asynchronous rental status refresh; its result is handled in
                        // purchaseQueryReturned.
                        LVATabUtilities.updateRentalIAPStatusesFromVidappServer();
                        // Buttons are swapped for a spinner so the user cannot submit twice while
                        // the query runs.
                        purchaseButtonLL.removeAllViews();
                        final ProgressBar loadingIcon = new ProgressBar(LVATabUtilities.context);
                        loadingIcon.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
                        purchaseButtonLL.addView(loadingIcon);
                        // Cleared so the next rebuild shows purchase options again instead of this
                        // login form.
                        showLogin = false;
                        // Arms purchaseQueryReturned, which ignores returns unless this flag is
                        // set.
                        waitingForPurchaseQueryToReturn = true;
                    }
                }
            });

            ((LinearLayout.LayoutParams) loginButton.getLayoutParams()).topMargin = (int) (10 * LVATabUtilities.getScreenDensity());

            // Field first, then the login button under it.
            purchaseButtonLL.addView(emailAddressET);
            purchaseButtonLL.addView(loginButton);
        } else if (showVHXLogin) {
            Log.d("BRIDENO", "Showing VHX login!");
            // This mode hides the thumbnail in every orientation, not only in landscape.
            thumbnail.setVisibility(View.GONE);
            videoTitle.setText(getResources().getString(R.string.vhx_login_main_text));
            // The sub text wraps the app title from the AndroidTitle property between two string
            // resources.
            purchasePopupTextView1.setText(getResources().getString(R.string.vhx_login_sub_text_1) + " " + LVATabUtilities.getAppProperty("AndroidTitle") + " " + getResources().getString(R.string.vhx_login_sub_text_2));
            purchasePopupTextView2.setVisibility(View.GONE);
            // Unlike account-login mode, this field stays focusable so the email is typed
            // directly.
            emailAddressET = new EditText(LVATabUtilities.context);
            emailAddressET.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            emailAddressET.setHint(getResources().getString(R.string.email_address));
            emailAddressET.setHintTextColor(Color.parseColor("#cccccc"));
            emailAddressET.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            // Restores the text saved before the latest rebuild.
            emailAddressET.setText(emailBeforeRefresh);
            emailAddressET.setTextColor(Color.DKGRAY);
            emailAddressET.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // A transparent fill with a light grey 1 px stroke and small rounded corners draws an
            // outlined box.
            GradientDrawable emailAddressBackground = new GradientDrawable();
            emailAddressBackground.setColor(Color.TRANSPARENT);
            emailAddressBackground.setCornerRadius(4);
            emailAddressBackground.setStroke(1, Color.parseColor("#cccccc"));
            emailAddressET.setBackground(emailAddressBackground);
            // final because the click handler refers to the surrounding views.
            final TextView loginButton = createPurchaseButton("Login");
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "Login! Email is - " + emailAddressET.getText().toString());
                    // An empty field only shows an alert and sends nothing.
                    if (emailAddressET.getText().toString().equals("")) {
                        new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setTitle("Please enter your email address!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    } else {
                        // Saved before the request is sent, whether or not the server later finds
                        // the customer.
                        SharedPreferences prefs = LVATabUtilities.mainActivity.getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                        prefs.edit().putString("UserEmailAddress", emailAddressET.getText().toString()).commit();
                        Log.d("BRIDENO", "Sending VHX login!");
                        String url = LVATabUtilities.getAppProperty("VHXApiURL") + "customers?email=" + Uri.encode(emailAddressET.getText().toString());
                        // A GET with no body; the response is read as a JSON object.
                        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                                (Method.GET, url, null, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.d("BRIDENO", "Response for VHX Login - " + response.toString());
                                        try {
                                            // Customer matches are read from the array at
                                            // _embedded.customers; a missing key throws and is
                                            // caught at the end of onResponse.
                                            JSONArray customersForThisEmail = response.getJSONObject("_embedded").getJSONArray("customers");
                                            Log.d("BRIDENO", "customersForThisEmail - " + customersForThisEmail);
                                            // Only exactly one match logs the user in; zero or
                                            // several matches both fall to the not-found alert.
                                            if (customersForThisEmail.length() == 1) {
                                                // Asks the server to email a login confirmation,
                                                // records the login, then stores the customer ID and
                                                // email.
                                                Log.d("BRIDENO", "Email match! Sending email to confirm login.");
                                                //send email to this address
                                                sendVHXLoginConfirmationEmail(emailAddressET.getText().toString());
                                                //save email to DB
                                                LVATabUtilities.saveVHXLoginToDB(emailAddressET.getText().toString());
                                                // Everything after the match is in its own try, so a
                                                // failure part-way leaves the earlier steps done.
                                                try {
                                                    // The ID of the single matched customer is stored
                                                    // under VHXCustomerID for later requests.
                                                    String customerID = customersForThisEmail.getJSONObject(0).getString("id");
                                                    Log.d("BRIDENO", "Customer ID - " + customerID);
                                                    LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putString("VHXCustomerID", customerID).commit();
                                                    LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putString("VHXCustomerEmail", emailAddressET.getText().toString()).commit();
                                                    // Starts the fetch of this customer's purchased
                                                    // products.
                                                    LVATabUtilities.getVHXData("checkVHXPurchasedProducts");
                                                    // Cleared so purchaseQueryReturned does not also act
                                                    // on this login.
                                                    waitingForPurchaseQueryToReturn = false;
                                                    // The first back press closes this popup; a second
                                                    // one closes the details screen when it was open
                                                    // beneath it.
                                                    LVATabUtilities.mainActivity.onBackPressed();
                                                    if (LVATabUtilities.detailsScreenAlreadyLoaded()) {
                                                        LVATabUtilities.mainActivity.onBackPressed();
                                                    }
                                                    // Hides the keyboard opened by typing into the email
                                                    // field.
                                                    LVATabUtilities.hideKeyboard();
                                                    // Rebuilds every fragment currently added so they
                                                    // pick up the new login; commitAllowingStateLoss
                                                    // keeps the commit from throwing when this callback
                                                    // arrives after the activity saved its state.
                                                    for (int i = 0; i < LVATabUtilities.fragments.length; i++) {
                                                        if (LVATabUtilities.fragments[i].isAdded()) {
                                                            FragmentTransaction fm = LVATabUtilities.mainActivity.getFragmentManager().beginTransaction();
                                                            fm.detach(LVATabUtilities.fragments[i]).attach(LVATabUtilities.fragments[i]).commitAllowingStateLoss();
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // The alert's OK clears the waiting flag and
                                                // rebuilds the current fragment, which replaces the
                                                // spinner with the form again.
                                                Log.d("BRIDENO", "Email not found!");
                                                //show an alert that says "Sorry, we can't find a user with that email.
                                                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                                        .setTitle("Login Failed")
                                                        .setTitle("Sorry, we can't find a user with that email address.")
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Runs only when the user taps OK, so the spinner
                                                                // stays up until then.
                                                                waitingForPurchaseQueryToReturn = false;
                                                                LVATabUtilities.detachAndAttachCurrentFragment();
                                                            }
                                                        })
                                                        .show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.d("BRIDENO", "VHX Login JSON Request Error");
                                        // Matched by exact class, so only a plain
                                        // NoConnectionError gets an alert; any other error,
                                        // including subclasses, is only logged.
                                        if (error.getClass().equals(NoConnectionError.class)) {
                                            //show an alert that says there's a connection error.
                                            new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                                    .setTitle("Can't connect to the internet.")
                                                    .setTitle("Please check your connection or try again later.")
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // OK rebuilds the current fragment, which brings the
                                                            // form back in place of the spinner.
                                                            LVATabUtilities.detachAndAttachCurrentFragment();
                                                        }
                                                    })
                                                    .show();
                                        }
                                        error.printStackTrace();
                                    }
                                }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                // Every request sends an Authorization header whose full value is
                                // read from the VHXHttpBasicAuthCredentials app property.
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("Authorization", LVATabUtilities.getAppProperty("VHXHttpBasicAuthCredentials"));
                                return params;
                            }
                        };
                        // The request runs on the shared Volley queue, and its callbacks arrive on
                        // the main thread.
                        LVATabUtilities.volleyRequestQueue.add(jsObjRequest);
                        // Buttons are replaced by a spinner at once, before any response.
                        purchaseButtonLL.removeAllViews();
                        final ProgressBar loadingIcon = new ProgressBar(LVATabUtilities.context);
                        loadingIcon.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
                        purchaseButtonLL.addView(loadingIcon);
                        // Set after queuing; a successful match clears it again in the response
                        // handler.
                        waitingForPurchaseQueryToReturn = true;
                    }
                }
            });

            ((LinearLayout.LayoutParams) loginButton.getLayoutParams()).setMargins(0, 10, 0, 0);

            // Same order as the account-login form: field, then button.
            purchaseButtonLL.addView(emailAddressET);
            purchaseButtonLL.addView(loginButton);
        }

        // Width rule: the screen dimension from getScreenSize is multiplied by density and
        // compared with 500; above it the panel is fixed at 400 dp, otherwise it keeps its layout
        // width with 15 px margins.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses the shorter side; e.g. 720 × 2.0 = 1440 > 500 gives a width of 800 px,
            // while 320 × 1.5 = 480 keeps the margins.
            if (smallestScreenDimension * LVATabUtilities.getScreenDensity() > 500) {
                Log.d("BRIDENO", "Greater than 300dp!");
                mainRL.getLayoutParams().width = (int) (400 * LVATabUtilities.getScreenDensity());
            } else {
                Log.d("BRIDENO", "Smaller than 300dp!");
                ((RelativeLayout.LayoutParams) mainRL.getLayoutParams()).setMargins(15, 15, 15, 15);
            }
        } else {
            // Landscape always hides the thumbnail, whichever mode is shown.
            thumbnail.setVisibility(View.GONE);

            // Landscape compares the longer side instead.
            if (largestScreenDimension * LVATabUtilities.getScreenDensity() > 500) {
                Log.d("BRIDENO", "Greater than 300dp!");
                mainRL.getLayoutParams().width = (int) (400 * LVATabUtilities.getScreenDensity());
            } else {
                Log.d("BRIDENO", "Smaller than 300dp!");
                ((RelativeLayout.LayoutParams) mainRL.getLayoutParams()).setMargins(15, 15, 15, 15);
            }
        }

        // Top padding equal to the corner radius keeps content out of the rounded corner; the 40
        // dp bottom padding leaves space below the buttons.
        mainRL.setPadding(0, cornerRadius, 0, (int) (40 * LVATabUtilities.getScreenDensity()));

        // Raw 10 px padding around the panel on the dimmed backdrop.
        fullScreenRL.setPadding(10, 10, 10, 10);
        final ImageButton closeButton = (ImageButton) purchaseFragment.findViewById(R.id.closeButton);
        // A semi-transparent grey circle behind a white-tinted delete icon.
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.setIntrinsicWidth(closeButtonWidth);
        oval.getPaint().setColor(Color.parseColor("#CC777777"));
        closeButton.setBackground(oval);
        closeButton.setColorFilter(Color.WHITE);
        closeButton.setScaleType(ScaleType.FIT_CENTER);
        // Local padding of a third of the button width, e.g. 50 / 3 = 16 px with integer division,
        // hiding the field of the same name inside this method.
        int buttonPadding = closeButtonWidth / 3;
        closeButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        closeButton.setImageResource(R.drawable.delete_filled);

        // Closing is a back press, so the fragment back stack removes the popup.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO", "Closing purchase fragment!");
                // The same back press that closes the popup elsewhere in this class.
                LVATabUtilities.mainActivity.onBackPressed();
            }
        });

        // Returned unattached for onCreateView to hand to the fragment manager.
        return purchaseFragment;
    }

//----------------------------------------------------------------------------------------------------------------------    

    public void sendVHXLoginConfirmationEmail(String email) {
        // Posts the email with the client ID and client secret from app properties to the
        // VHXLoginURL endpoint; both the reply and any error are only logged.
        Log.d("BRIDENO", "sendVHXLoginConfirmationEmail");
        try {
            // Any failure while building or queuing the request, such as a JSONException, is
            // caught below and only logged.
            String url = LVATabUtilities.getAppProperty("VHXLoginURL");

            Log.d("BRIDENO", "URL - " + url);

            // Body built as a JSON object, then turned into a string once for getBody.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("client_id", LVATabUtilities.getAppProperty("VHXClientID"));
            jsonBody.put("client_secret", LVATabUtilities.getAppProperty("VHXClientSecret"));
            jsonBody.put("email", email);
            final String requestBody = jsonBody.toString();

            // jsonRequest is null here, so the body comes only from the getBody override below.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Method.POST, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("BRIDENO", "Response for send email confirmation - " + response.toString());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("BRIDENO", "Send Email Confirmation Request Error");
                            error.printStackTrace();
                        }
                    }) {
                // Declares the body as UTF-8 JSON to match the bytes produced by getBody.
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    // Encodes the body as UTF-8; if the encoding were unsupported it is logged and
                    // a null body is returned.
                    byte[] bytes = null;
                    try {
                        bytes = requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException e1) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    }
                    return bytes;
                }

                // Decodes the reply with the charset named in its headers and parses it as JSON;
                // decoding or parse failures become a ParseError for the error listener.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.d("BRIDENO", "parseNetworkResponse");
                    Response responseToReturn;
                    try {
                        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        // Cache metadata comes from the response headers via HttpHeaderParser.
                        responseToReturn = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        responseToReturn = Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        responseToReturn = Response.error(new ParseError(je));
                    }
                    return responseToReturn;
                }
            };

            // Queued and not awaited; the caller carries on without waiting for the reply.
            LVATabUtilities.volleyRequestQueue.add(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------------------------------------------    
    public void purchaseQueryReturned() {

        // Handles the end of the rental status refresh started by the account-login button.
        Log.d("BRIDENO", "PURCHASE QUERY RETURNED!");
        // Does nothing unless a login set the waiting flag, so status updates from elsewhere are
        // ignored.
        if (waitingForPurchaseQueryToReturn) {
            Log.d("BRIDENO", "Checking if product purchased - " + rentalPurchaseProductID);
            // If the refresh shows the rental already owned, the current fragment is rebuilt and
            // the purchase and details screens are removed from the tab.
            if (LVATabUtilities.isIAPPurchased(rentalPurchaseProductID)) {
                LVATabUtilities.detachAndAttachCurrentFragment();
                LVATabUtilities.removeFragmentFromCurrentViewPagerTab("PurchaseScreen");
                if (LVATabUtilities.detailsScreenAlreadyLoaded()) {
                    LVATabUtilities.removeFragmentFromCurrentViewPagerTab("DetailsScreen");
                }
            } else {
                // Otherwise billing is launched for the stored rental product, finishing the
                // rental the user first tapped before being sent to log in.
                if (LVATabUtilities.iabHelper != null)
                    LVATabUtilities.iabHelper.flagEndAsync();
                LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, rentalPurchaseProductID, 10001, LVATabUtilities.purchaseFinishedListener, "");
            }
        }
    }

//----------------------------------------------------------------------------------------------------------------------    

    public void showLoginScreen() {
        // Switches to account-login mode and rebuilds at once; the rental ID was stored by the
        // caller just before.
        showLogin = true;
        // A direct rebuild that does not touch the tab refresh flags used by onPause and onResume.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(this).attach(this).commit();
    }

//----------------------------------------------------------------------------------------------------------------------    

    private TextView createPurchaseButton(String buttonText) {

        // Each call makes a new drawable in buttonHEX with buttonCornerRadius, so those fields
        // must already hold their values.
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(buttonHEX);
        buttonBackground.setCornerRadius(buttonCornerRadius);

        // A TextView styled as a button, filling the width of the LinearLayout it is placed in.
        TextView purchaseButton = new TextView(LVATabUtilities.context);
        purchaseButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        purchaseButton.setBackground(buttonBackground);
        // The small device-default text style is applied first, then overridden by the light
        // typeface and button colour below.
        purchaseButton.setTextAppearance(LVATabUtilities.context, android.R.style.TextAppearance_DeviceDefault_Small);
        purchaseButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        purchaseButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        purchaseButton.setGravity(Gravity.CENTER);
        purchaseButton.setTextColor(buttonFontHEX);
        // buttonPadding and buttonMargin come from the fields set in setUpPurchaseFragment.
        purchaseButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        ((LinearLayout.LayoutParams) purchaseButton.getLayoutParams()).setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
        // Text is parsed as HTML so tags like <br /> and <small> in subscription labels render; a
        // plain label shows unchanged.
        purchaseButton.setText(Html.fromHtml(buttonText));

        // Returned without a click listener; callers attach their own action.
        return purchaseButton;
    }

//----------------------------------------------------------------------------------------------------------------------    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the account picker's result is handled; other request codes pass through.
        Log.d("BRIDENO", "LVAPurchaseFragment onActivityResult");
        // A cancelled pick can return null data; the exception is caught and the field is set to
        // an empty string.
        if (requestCode == REQUEST_CODE_EMAIL) {
            String emailAddressSelected = "";
            try {
                // The chosen account name is read as the email address.
                emailAddressSelected = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Log.d("BRIDENO", "ACCOUNT NAME RETURNED - " + emailAddressSelected);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Guarded because the email field exists only in the login modes.
                emailAddressET.setText(emailAddressSelected);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
//----------------------------------------------------------------------------------------------------------------------    
}
