/*
 * Builds a full-screen preview page for one video: its thumbnail, title, running time, either an
 * HTML description pane or a locked placeholder, and round purchase and play buttons. onCreateView
 * hands off to setUpFullScreenPreview, which reads videoToDisplay and the colour fields, so these
 * must be set before the view is created. The static flags TAB_REFRESHED and
 * TAB_IN_MIDDLE_OF_REFRESH link onPause and onResume, so that coming back to the fragment rebuilds
 * its view once through a detach/attach rather than again and again. Purchase taps, and thumbnail
 * taps when there is no preview, go through purchaseButtonClicked, which picks the purchase route.
 */
package com.brideno.core;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LVAFullScreenPreview2 extends LVAFragment {

    /**
     * These flags are static, so every instance of this fragment shares them, along with vhxVideo
     * and the thumbnail sizes below.
     */
    public static Boolean TAB_REFRESHED = true;
    public static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    public static Boolean vhxVideo = false;
    int runningTimeFontHEX, runningTimeBackgroundHEX;
    int titleFontHEX, titleBackgroundHEX;
    int descriptionFontHEX, descriptionBackgroundHEX;
    static int thumbnailLayoutWidth, thumbnailLayoutHeight;
    public LVAVideo videoToDisplay;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAFullScreenPreview2 onCreateView");

        ViewGroup mainView = setUpFullScreenPreview(inflater, container);

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The detach started by onResume also pauses this fragment; while that refresh is running
        // the flag stays true, so the rebuild does not mark itself stale.
        if(!TAB_IN_MIDDLE_OF_REFRESH)
        {
            TAB_REFRESHED = false;

        }
    }

    @Override
    public void onResume() {
        Log.d("BRIDENO", "LVAGridAllTab onResume");
        super.onResume();
        try {
            // Trace: after a normal pause, TAB_REFRESHED is false and no refresh is running, so
            // both flags become true and the view is rebuilt. The pause from that detach leaves
            // TAB_REFRESHED true, so the next resume takes the else branch and clears the
            // in-progress flag, which ends the cycle.
            if(!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH)
            {
                Log.d("BRIDENO", "Redrawing view");
                Log.d("BRIDENO", "TAB_REFRESHED = TRUE");
                Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = TRUE");
                TAB_REFRESHED = true;
                TAB_IN_MIDDLE_OF_REFRESH = true;
                // Detaching and re-attaching forces the view to be rebuilt
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            }
            else
            {
                Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = FALSE");
                TAB_IN_MIDDLE_OF_REFRESH = false;
            }

        } catch (Exception ex) {
            // Any exception from the transaction is printed and swallowed, so the fragment keeps
            // whatever view it already has.
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        Log.d("BRIDENO", "Full Screen Preview 2 Config Changed!");

        try {
            // The layout sizes come from the screen size and the orientation at build time, so the
            // view is rebuilt to pick up the new configuration.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Inflates the layout and sizes each part as a fraction of the screen. It then fills in text
     * and colours from videoToDisplay and the colour fields, and wires the click handlers. It
     * returns the root view without attaching it to container.
     */
    public ViewGroup setUpFullScreenPreview(LayoutInflater inflater, ViewGroup container)
    {
        int[] sizes = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = sizes[0];
        int screenHeight = sizes[1];
        // The larger and smaller sides do not depend on orientation: a 1080x1920 screen gives 1920
        // and 1080 either way.
        int largerDimension = Math.max(screenHeight, screenWidth);
        int smallerDimension = Math.min(screenHeight, screenWidth);

        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.fragment_full_screen_preview2, container, false);
        LVATabUtilities.setUpTabBackground(mainView, LVATabUtilities.currentViewProperties);


        Log.d("BRIDENO", "Setting thumbnail ID to " + videoToDisplay.getThumbnail(LVATabUtilities.context));
        ImageView thumbnail = (ImageView) mainView.findViewById(R.id.thumbnail);

        String imageURI;

        if(videoToDisplay.thumbnailIsLocal())
        {
            imageURI = "drawable://" + videoToDisplay.getThumbnail(LVATabUtilities.mainActivity);
        }
        else
        {
            imageURI = videoToDisplay.getThumbnailMedium();
        }

        ImageLoader.getInstance().displayImage(imageURI, thumbnail);

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("BRIDENO", "LVATabUtilities.getDeviceSizeCategory(LVATabUtilities.mainActivity) - " + LVATabUtilities.getDeviceSizeCategory());
            if (LVATabUtilities.getDeviceSizeCategory().equals("large")) {
                Log.d("BRIDENO", "Large!");

                // Example for a 1080x1920 portrait screen: width 972 in both branches; height 710
                // for the "large" category (1920*0.37) and 633 otherwise (1920*0.33).
                thumbnailLayoutWidth = (int) (screenWidth * .9);
                thumbnailLayoutHeight = (int) (screenHeight * .37);
            } else {
                Log.d("BRIDENO", "Small!");

                thumbnailLayoutWidth = (int) (screenWidth * .9);
                thumbnailLayoutHeight = (int) (screenHeight * .33);
            }

            RelativeLayout thumbnailLayout = (RelativeLayout) mainView.findViewById(R.id.thumbnailLayout);
            thumbnailLayout.getLayoutParams().width = thumbnailLayoutWidth;
            thumbnailLayout.getLayoutParams().height = thumbnailLayoutHeight;

            // On a 1920-high screen this top padding is 15 pixels.
            int thumbnailTopPadding = (int) (screenHeight * .008);
            thumbnailLayout.setPadding(0,thumbnailTopPadding,0,0);
        }
        else
        {
            RelativeLayout thumbnailAndTitleRL = (RelativeLayout) mainView.findViewById(R.id.thumbnailAndTitleRL);
            int thumbnailAndTitleRLPaddingTopBottom = (int) (screenHeight * .02);
            int thumbnailAndTitleRLPaddingLeftRight = (int) (screenWidth * .02);
            // The bottom padding adds getTabBarHeight() on top of the 2% screen-height padding.
            thumbnailAndTitleRL.setPadding(thumbnailAndTitleRLPaddingLeftRight,thumbnailAndTitleRLPaddingTopBottom,0,thumbnailAndTitleRLPaddingTopBottom+LVATabUtilities.getTabBarHeight());

            int thumbnailHorizontalPadding = (int) (screenWidth * .008);
            thumbnail.setPadding(thumbnailHorizontalPadding,0,thumbnailHorizontalPadding,0);
        }

        TextView videoTitle = (TextView) mainView.findViewById(R.id.videoTitle);
        videoTitle.setText(videoToDisplay.getDisplayName());
        videoTitle.setBackgroundColor(titleBackgroundHEX);
        videoTitle.setTextColor(titleFontHEX);

        TextView runningTime = (TextView) mainView.findViewById(R.id.runningTime);
        runningTime.setText("Running Time: " + videoToDisplay.getRunningTime() + " minutes");
        runningTime.setBackgroundColor(runningTimeBackgroundHEX);
        runningTime.setTextColor(runningTimeFontHEX);

        RelativeLayout detailsPaneRL = (RelativeLayout) mainView.findViewById(R.id.detailsPaneRL);

        // All the button sizes scale from this margin. On a 1920 larger side: margin 76, round
        // button width 114, and button bottom margin 38 plus the tab bar height.
        int detailsPaneMargin = (int)(0.04*largerDimension);

        int roundButtonWidth = (int) (detailsPaneMargin * 1.5);
        int roundButtonBottomMargin = (int) (detailsPaneMargin * .5) + LVATabUtilities.getTabBarHeight();

        // vhxVideo is a static flag. When it is false the description is shown in the web view;
        // when it is true a "Locked" label and a lock button are added instead.
        if(!vhxVideo) {

            WebView detailsWebView = (WebView) mainView.findViewById(R.id.detailsPane);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) detailsWebView.getLayoutParams();
            layoutParams.setMargins(detailsPaneMargin, detailsPaneMargin, detailsPaneMargin, detailsPaneMargin + LVATabUtilities.getTabBarHeight());
            detailsWebView.setPadding(detailsPaneMargin, detailsPaneMargin, detailsPaneMargin, detailsPaneMargin);

            LVADetailsViewWebClient webViewClient = new LVADetailsViewWebClient();
            webViewClient.setActivity(LVATabUtilities.mainActivity);
            detailsWebView.setWebViewClient(webViewClient);

            // Masking with 0xFFFFFF drops the alpha byte, so a colour of 0xFF336699 becomes the
            // CSS value "#336699".
            String processedDescription = "<span style='color: " + String.format("#%06X", (0xFFFFFF & descriptionFontHEX)) + "; '>" + videoToDisplay.getUnformattedDescription() + "</span>";

            Log.d("BRIDENO", "Showing description - " + processedDescription);
            // The htmlTitleTextSize placeholder in the description text is replaced with 24 before
            // the links are added.
            Spannable spannableDetailsText = new SpannableString(processedDescription.replace("htmlTitleTextSize","24"));
            Linkify.addLinks(spannableDetailsText, Linkify.WEB_URLS);

            // The base URL of the app's drawable resources lets the HTML refer to drawables by
            // relative names.
            detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/", "<span style='color: " + String.format("#%06X", (0xFFFFFF & descriptionFontHEX)) + "; '>" + spannableDetailsText.toString() + "</span>", "text/html", "UTF-8", null);
            detailsWebView.setBackgroundColor( descriptionBackgroundHEX );

            // The pane is drawn on a software layer, and its content is loaded without the cache
            // each time the view is built.
            detailsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            detailsWebView.setVerticalScrollBarEnabled(false);

        }
        else
        {
            TextView lockedText = new TextView(LVATabUtilities.context);
            lockedText.setId(getId());
            lockedText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) lockedText.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
            lockedText.setText("Locked");

            // The lock button is two-thirds of the round button size (76 for a 114 button). It is
            // centred horizontally and placed above the label, which is centred in the pane.
            ImageButton lockSymbol = LVATabUtilities.createRoundButton("purchase", (int)(roundButtonWidth / 1.5), Color.parseColor("#BBBBBB"), Color.WHITE);
            lockSymbol.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) lockSymbol.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, lockedText.getId());
            ((RelativeLayout.LayoutParams) lockSymbol.getLayoutParams()).addRule(RelativeLayout.ABOVE, lockedText.getId());

            detailsPaneRL.addView(lockedText);
            detailsPaneRL.addView(lockSymbol);
        }


        // This counts the round buttons already added, so the play button can be moved left past
        // the purchase button.
        int numberOfButtonsAdded = 0;

        // The purchase button appears only for products not yet bought, with a right margin of one
        // button width.
        if(LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId()) == false) {

            ImageButton purchaseButton = LVATabUtilities.createRoundButton("purchase", roundButtonWidth, titleBackgroundHEX, titleFontHEX);
            ((RelativeLayout.LayoutParams) purchaseButton.getLayoutParams()).setMargins(0, 0, roundButtonWidth, roundButtonBottomMargin);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchaseButtonClicked();
                }
            });
            detailsPaneRL.addView(purchaseButton);

            numberOfButtonsAdded++;
        }

        // The strings "blank", "No Preview Video" and the empty string all mean there is no
        // preview. In that case the play symbol and the thumbnail both lead to the purchase flow.
        if(videoToDisplay.getPreviewVideo().equals("blank") || videoToDisplay.getPreviewVideo().equals("No Preview Video") || videoToDisplay.getPreviewVideo().equals("")) {
            Log.d("VIDAPP", "LVAFullScreenPreview2 - Preview video is NOT available.");

            ImageView playSymbol = (ImageView) mainView.findViewById(R.id.playSymbol);
            playSymbol.setVisibility(View.VISIBLE);
            playSymbol.getLayoutParams().width = (int)(0.2 * smallerDimension);
            playSymbol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "thumbnail Clicked!");
                    purchaseButtonClicked();
                }
            });

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "thumbnail Clicked!");
                    purchaseButtonClicked();
                }
            });
        }
        else
        {
            Log.d("VIDAPP", "LVAFullScreenPreview2 - Preview video is available.");

            ImageButton playButton = LVATabUtilities.createRoundButton("play", roundButtonWidth, titleBackgroundHEX, titleFontHEX);
            ((RelativeLayout.LayoutParams) playButton.getLayoutParams()).setMargins(0, 0, roundButtonWidth + (int) (roundButtonWidth * 1.5 * numberOfButtonsAdded), roundButtonBottomMargin);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "playButton Clicked!");
                    LVATabUtilities.playVideo(videoToDisplay.getPreviewVideo(), "0");
                }
            });
            detailsPaneRL.addView(playButton);

            Button previewSymbol = (Button) mainView.findViewById(R.id.previewButton);

                previewSymbol.setVisibility(View.VISIBLE);
                // The preview button is 20% of the smaller side, so 216 pixels on a 1080x1920
                // screen.
                previewSymbol.getLayoutParams().width = (int) (0.2 * smallerDimension);

                previewSymbol.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("BRIDENO", "thumbnail Clicked!");
                        LVATabUtilities.playVideo(videoToDisplay.getPreviewVideo(), "0");
                    }
                });


            // When there is a preview, tapping the thumbnail does the same as the play and preview
            // buttons: it plays the preview video with "0" as the second argument.
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "thumbnail Clicked!");
                    LVATabUtilities.playVideo(videoToDisplay.getPreviewVideo(), "0");
                }
            });
        }


        return mainView;
    }


    /**
     * The checks run in order. If the purchase screen is already loaded, the activity's back
     * handling runs instead of opening another one. Otherwise, product ids that start with "VHX"
     * go to the VHX login, and all other ids go to purchaseVideo with the video and the four
     * colours.
     */
    public void purchaseButtonClicked()
    {
        Log.d("BRIDENO", "purchaseButton Clicked!");
        Log.d("BRIDENO", "Product ID " + videoToDisplay.getProductId());

        if( LVATabUtilities.purchaseScreenAlreadyLoaded() )
        {
            LVATabUtilities.mainActivity.onBackPressed();
        }
        else if(videoToDisplay.getProductId().startsWith("VHX"))
        {
            LVATabUtilities.showVHXLogin(titleBackgroundHEX, titleFontHEX, descriptionBackgroundHEX, descriptionFontHEX);
        }
        else
        {
            LVATabUtilities.purchaseVideo(videoToDisplay.getProductId(), videoToDisplay, titleBackgroundHEX, titleFontHEX, descriptionBackgroundHEX, descriptionFontHEX);
        }
    }

}
