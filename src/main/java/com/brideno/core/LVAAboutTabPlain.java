/*
 * Builds an "About" tab screen whose look comes from a property map chosen by the tab, sub-tab and
 * sub-sub-tab indices: an optional round main image, a rounded details pane showing HTML text in a
 * WebView, an optional play button for an about video, and a row of social media buttons.
 * onCreateView sizes the image and buttons from screen width and density, then derives margins so
 * the image and the button row straddle the pane's edges. Only after that does it build the pane,
 * because createDetailsPane reads those margin fields. onResume, onPause and
 * onConfigurationChanged rebuild the view in place by detaching and reattaching the fragment,
 * using two flags so each resume triggers at most one rebuild.
 */
package com.brideno.core;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

public class LVAAboutTabPlain extends LVAFragment implements LVAButtonTouchHandlerInterface {
    private String aboutVideo;
    private int topMargin, bottomMargin, horizontalMargin;
    /**
     * Set on the first resume of a cycle and cleared by onPause unless a rebuild is in progress;
     * together with the next field it stops the detach/attach in onResume from looping.
     */
    private Boolean TAB_REFRESHED;
    private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    /**
     * Static, so it is shared by every instance: once any main image fails to load, no instance
     * shows a main image for the rest of the process.
     */
    private static Boolean errorShowingMainImageSoDontShow=false;
    public int tabNumber = -1; //Also used as the fragment's position
    public int subTabNumber = -1;
    public int subSubTabNumber = -1;
    /**
     * Filled in onCreateView from the three tab indices and read by createDetailsPane and
     * playAboutVideo, so those must run after onCreateView.
     */
    private Map<String,String> viewProperties = new HashMap<String,String>();

    private int mainImageHeight=0;
    private int socialMediaButtonHeight=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        Log.d("BRIDENO", "LVAAboutTabPlain onCreateView");
        // Inflate the layout container
        View mainContainer;
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        ImageView mainImage;


        mainContainer = inflater.inflate(R.layout.fragment_about_plain_small, container, false);

        // The three indices keep their default of -1 unless set by the caller before the view is
        // created.
        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);

        Log.d("BRIDENO", "Setting up background for LVAAboutTabPlain");
        LVATabUtilities.setUpTabBackground((RelativeLayout) mainContainer, viewProperties);

        mainImage = (ImageView) mainContainer.findViewById(R.id.mainImage);
        final ViewGroup detailsPane = (ViewGroup) mainContainer.findViewById(R.id.detailsPane);

        if (viewProperties.get("MainImage") != null && !viewProperties.get("MainImage").equals("") && !errorShowingMainImageSoDontShow) {
            if((LVATabUtilities.getDeviceSizeCategory()=="small")||(LVATabUtilities.getDeviceSizeCategory()=="normal")||(LVATabUtilities.getDeviceSizeCategory()=="undefined")) {
                // Image side in pixels from density-independent units, e.g. density 2.0 gives 75 *
                // 2.0 = 150 px on smaller devices, 200 px otherwise.
                mainImageHeight = (int) (75 * LVATabUtilities.getScreenDensity());
            } else {
                mainImageHeight = (int) (100 * LVATabUtilities.getScreenDensity());
            }

            Log.d("BRIDENO", "mainImageHeight - " + mainImageHeight);

            // Buttons share half the screen width minus the margin and half the image, e.g. width
            // 1080, margin 10, image 150: 540 - 10 - 75 = 455, so 455 / 5 = 91, then capped at
            // half the image, 75.
            int spaceAvailableForButtons = (screenWidth / 2) - horizontalMargin - (mainImageHeight / 2);
            socialMediaButtonHeight = spaceAvailableForButtons / 5;
            socialMediaButtonHeight = Math.min(socialMediaButtonHeight, (mainImageHeight / 2));

            mainImage.getLayoutParams().width = mainImageHeight;
            mainImage.getLayoutParams().height = mainImageHeight;
            ((RoundedImageView) mainImage).setCornerRadius(mainImageHeight);
            ((RoundedImageView) mainImage).setOval(true);
            ((RoundedImageView) mainImage).setBorderWidth(1 * LVATabUtilities.getScreenDensity());
            ((RoundedImageView) mainImage).setBorderColor(Color.GRAY);


            Log.d("BRIDENO", "mainImageFilename - " + viewProperties.get("MainImage"));

            ImageLoader.getInstance().displayImage("drawable://" + this.getResources().getIdentifier(viewProperties.get("MainImage").split("\\.")[0], "drawable", LVATabUtilities.context.getPackageName()), mainImage,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Log.d("BRIDENO", "Error loading About Tab Main Image!");
                            // Marks the image as unusable, then detaching and reattaching the
                            // fragment stored at this tab's index reruns onCreateView, which now
                            // takes the no-image branch.
                            errorShowingMainImageSoDontShow = true;
                            getFragmentManager().beginTransaction().detach(LVATabUtilities.fragments[tabNumber]).attach(LVATabUtilities.fragments[tabNumber]).commit();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            //Do nothing
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            //Do nothing
                        }
                    });


        } else {
            // With no image, its view collapses to zero size and the buttons get the whole half
            // width, e.g. (540 - 10) / 5 = 106, capped at 40 dp (80 px at density 2.0).
            mainImageHeight = 0;
            mainImage.getLayoutParams().width = 0;
            mainImage.getLayoutParams().height = 0;

            Log.d("BRIDENO", "mainImageHeight - " + mainImageHeight);

            socialMediaButtonHeight = (screenWidth / 2 - horizontalMargin) / 5;
            int maxHeight = (int) (40 * LVATabUtilities.getScreenDensity());
            socialMediaButtonHeight = Math.min(socialMediaButtonHeight, maxHeight);
        }

        final LinearLayout socialButtonsAndAboutVideoLL = (LinearLayout) mainContainer.findViewById(R.id.socialButtonsAndAboutVideoLL);

        if ((LVATabUtilities.getDeviceSizeCategory() == "small")||(LVATabUtilities.getDeviceSizeCategory() == "normal")||(LVATabUtilities.getDeviceSizeCategory() == "undefined")) {
            horizontalMargin = 10;
            topMargin = 10;
            bottomMargin = 10;
            // In portrait the button row is pinned to the bottom with a bottom margin of
            // bottomMargin minus half a button, so the buttons are centred on the pane's bottom
            // edge above the tab bar.
            if(this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
                topMargin += mainImageHeight/2;
                bottomMargin += LVATabUtilities.getTabBarHeight() + socialMediaButtonHeight / 2;
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - socialMediaButtonHeight / 2;

            } else {
                // Landscape with an image puts the buttons at the top instead, their top at
                // topMargin minus half a button, so they are centred on the pane's top edge beside
                // the image.
                if(mainImageHeight>0){
                    topMargin += mainImageHeight/2;
                    bottomMargin += LVATabUtilities.getTabBarHeight();
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).topMargin = topMargin - socialMediaButtonHeight / 2;
                } else {
                    bottomMargin += LVATabUtilities.getTabBarHeight() + socialMediaButtonHeight / 2;
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - socialMediaButtonHeight / 2;
                }
            }
        } else {
            // Larger devices use fixed 20 px margins and follow the same rule: with an image, the
            // buttons sit on the pane's top edge, without one on its bottom edge.
            horizontalMargin = 20;
            if(mainImageHeight>0){
                topMargin = mainImageHeight / 2 + 20;
                bottomMargin = LVATabUtilities.getTabBarHeight() + 20;
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).topMargin = topMargin - socialMediaButtonHeight / 2;
            } else {
                // mainImageHeight is 0 in this branch, so topMargin is just 20.
                topMargin = mainImageHeight / 2 + 20;
                bottomMargin = LVATabUtilities.getTabBarHeight() + 20 + socialMediaButtonHeight / 2;
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - socialMediaButtonHeight / 2;
            }
        }

        // Must follow the margin calculation above, since the pane's views are laid out from
        // topMargin, bottomMargin, horizontalMargin and mainImageHeight.
        detailsPane.addView(createDetailsPane());

        if(LVATabUtilities.hasAboutVideo(viewProperties)){
            Log.d("BRIDENO", "Showing play intro button");
            RelativeLayout aboutVideoRL = (RelativeLayout)mainContainer.findViewById(R.id.aboutVideoRL);
            // The play button is square, with the same size as a social media button, so the two
            // rows line up; its fill comes from the AboutVideoButtonHEX property.
            ImageButton aboutVideo = LVATabUtilities.createRoundButton("play",
                            socialMediaButtonHeight,
                            Color.parseColor(viewProperties.get("AboutVideoButtonHEX")),
                            Color.WHITE
            );

            aboutVideo.setLayoutParams(new RelativeLayout.LayoutParams(socialMediaButtonHeight, socialMediaButtonHeight));

            aboutVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAboutVideo();
                }
            });

            aboutVideoRL.addView(aboutVideo);
        }

        RelativeLayout socialButtonsRL = (RelativeLayout) mainContainer.findViewById(R.id.socialButtonsRL);

        LinearLayout socialButtons;

        //SOCIAL MEDIA BUTTONS
        if (LVATabUtilities.numberOfSocialMediaButtons(viewProperties) > 0) {
             Log.d("BRIDENO", "Adding social media buttons");
            // Each button is given 1.5 times its height of row width, e.g. 4 buttons at 75 px give
            // a row 450 px wide; the left margin of half the image keeps the row clear of the
            // image's centre.
            socialButtons = LVATabUtilities.socialMediaButtonLayout(viewProperties, socialMediaButtonHeight);
            ((RelativeLayout.LayoutParams) socialButtons.getLayoutParams()).leftMargin = mainImageHeight/2;
            ((RelativeLayout.LayoutParams) socialButtons.getLayoutParams()).rightMargin= horizontalMargin;
            ((RelativeLayout.LayoutParams) socialButtons.getLayoutParams()).width = (int)((1.5)*LVATabUtilities.numberOfSocialMediaButtons(viewProperties)*socialMediaButtonHeight);
            socialButtonsRL.addView(socialButtons);
        }

        //Position mainImage sitting on top of detailsPane
        ((RelativeLayout.LayoutParams) mainImage.getLayoutParams()).topMargin = topMargin - mainImageHeight/2;

        return mainContainer;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Builds a URI for the raw resource named intro in this app's package.
        aboutVideo="android.resource://" + LVATabUtilities.mainActivity.getApplicationContext().getPackageName() + "/raw/intro";
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("BRIDENO", "About Tab Config Changed!");
        //Refresh the fragment in place
        try {
            // Detach then attach makes the fragment rebuild its view, so onCreateView runs again
            // and picks the layout for the new orientation; any exception is only printed.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void playAboutVideo() {
        // Plays the video named by the AboutVideo property, passing "0" as the second argument.
        LVATabUtilities.playVideo(viewProperties.get("AboutVideo"), "0");
    }

    @Override
    public void processButtonTouch(String buttonTitle) {

    }

    /**
     * Returns a layout stacking a rounded, bordered background view under a transparent WebView
     * holding the AboutDesc HTML.
     */
    public View createDetailsPane(){
        final RelativeLayout detailsPaneLayout = new RelativeLayout(LVATabUtilities.mainActivity);
        detailsPaneLayout.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        final WebView detailsWebView = new WebView(LVATabUtilities.mainActivity);
        String detailsText = viewProperties.get("AboutDesc");
        double strokeThickness;
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        // Placeholders in the HTML are replaced with pixel sizes from screen height, e.g. height
        // 1920 on a narrow screen gives a title size of round(0.07 * 1920) = 134 and a body size
        // of 71.
        if(screenWidth<1000) {
            detailsText = detailsText.replace("htmlTitleTextSize", ""+ (int)Math.round(.07*screenHeight));
            detailsText = detailsText.replace("htmlBodyTextSize", ""+ (int)Math.round(.037*screenHeight));
            detailsText = detailsText.replace("imageWidth", "110");
        } else {
            detailsText = detailsText.replace("htmlTitleTextSize", ""+ (int)Math.round(.125*screenHeight));
            detailsText = detailsText.replace("htmlBodyTextSize", ""+ (int)Math.round(.065*screenHeight));
            detailsText = detailsText.replace("imageWidth", "200");
        }

        // Removing this path prefix leaves bare file names in image references, which then resolve
        // against the drawable base URL passed to loadDataWithBaseURL.
        detailsText = detailsText.replace("/wp-content/themes/alittlevideostore/uploads/", "");

        if(LVATabUtilities.getDeviceSizeCategory().equals("small")) {
            // Border thickness is 0.5% of the shorter screen side, truncated, e.g. min(1080, 1920)
            // * 0.005 = 5.4, giving 5 px.
            strokeThickness = (int) (.005*Math.min(screenWidth, screenHeight));
        } else {
            strokeThickness = (int) (.005*Math.min(screenWidth, screenHeight));
        }


        //Make URLS on website highlightable/selectable and clickable
        Spannable spannableDetailsText = new SpannableString(detailsText);
        Linkify.addLinks(spannableDetailsText, Linkify.ALL);
        String detailsString = spannableDetailsText.toString();

        //Set text in HTML WebView
        detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/", detailsString, "text/html", "UTF-8", null);

        RelativeLayout.LayoutParams wvLP = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // The text is inset 10 px inside the background, and its top is pushed down a further half
        // image so it starts below the image that overlaps the pane's top edge.
        wvLP.setMargins(horizontalMargin+10, topMargin+mainImageHeight/2+10, horizontalMargin+10, bottomMargin+10);
        detailsWebView.setLayoutParams(wvLP);
        detailsWebView.setBackgroundColor(Color.TRANSPARENT);
        detailsWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        TextView backgroundView = new TextView(LVATabUtilities.context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // The background takes exactly the computed margins, so it defines the pane edges that the
        // image and buttons are positioned against.
        lp.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
        backgroundView.setLayoutParams(lp);

        GradientDrawable detailsBackground = new GradientDrawable();
        detailsBackground.setColor(Color.parseColor(viewProperties.get("AboutTabBackgroundHEX")));
        detailsBackground.setCornerRadius(5);

        //If user does not have a separate color set for detail pane border, use main background color
        try{
            // A missing AboutTabBorderHEX value makes parseColor throw a NullPointerException,
            // which falls through to the background color as the border color.
            detailsBackground.setStroke((int)strokeThickness, Color.parseColor(viewProperties.get("AboutTabBorderHEX")));
        } catch (NullPointerException e) {
            detailsBackground.setStroke((int)strokeThickness, Color.parseColor(viewProperties.get("AboutTabBackgroundHEX")));
        }
        backgroundView.setBackgroundDrawable(detailsBackground);

        detailsPaneLayout.addView(backgroundView);
        detailsPaneLayout.addView(detailsWebView);


        return detailsPaneLayout;
    }

    public void onResume() {
        Log.d("BRIDENO", "LVAAboutTabPlain onResume");

        super.onResume();

        // Refresh the fragment in place
        try {
            // A resume that follows a rebuild, or comes in a cycle where the rebuild has already
            // run, only clears the in-progress flag; otherwise both flags are set and one
            // detach/attach rebuild is started.
            if ((TAB_REFRESHED==true) || (TAB_IN_MIDDLE_OF_REFRESH==true)) {
                TAB_IN_MIDDLE_OF_REFRESH=false;

            } else {
                TAB_REFRESHED=true;
                TAB_IN_MIDDLE_OF_REFRESH=true;
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onPause() {
        super.onPause();
        // Keeps TAB_REFRESHED set while a rebuild is in progress, so the pause caused by that
        // rebuild does not trigger another one on the next resume.
        if(TAB_IN_MIDDLE_OF_REFRESH==false) {
            TAB_REFRESHED = false;
        }
    }

    public void setPosition(int val) {
        // The position also selects this fragment in LVATabUtilities.fragments when a failed image
        // load forces a rebuild.
        tabNumber = val;
    }

    public int getPosition() {
        return tabNumber;
    }
}
