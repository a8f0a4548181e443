/*
 * Builds an About tab: a round main image, a bordered panel showing HTML text in a WebView, an
 * optional play button for an about video and a row of social media buttons, all sized from screen
 * size, density and device size category. onCreateView reads the tab's properties through
 * LVATabUtilities using the three tab indices, then computes the image size, button height and
 * margins into fields. createDetailsPane reads those same fields, so it has to run after they are
 * set. The view is rebuilt by detaching and reattaching the fragment on a configuration change, on
 * the first resume after a pause, and when the main image fails to load.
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

public class LVAAboutTabPlain2 extends LVAFragment implements LVAButtonTouchHandlerInterface{

	/**
	 * Together with the two sub-indices, selects which tab's properties getTabProperties returns;
	 * tabNumber also indexes LVATabUtilities.fragments when the image-load failure handler
	 * rebuilds the tab.
	 */
	public int tabNumber = -1;
	public int subTabNumber = -1;
	public int subSubTabNumber = -1;
	
	
	private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;        //Guards the one-off detach/attach refresh in onResume()
	/**
	 * True once the resume-time rebuild has run; onPause clears it again unless that rebuild is
	 * still in progress.
	 */
	private Boolean TAB_REFRESHED;
	private Map <String, String> viewProperties = new HashMap<String, String>();
	
	private String aboutVideo;
	
    private int mainImageHeight = 0;           //Set programmatically
    private int horizontalMargin;
    private int topMargin;
    private int bottomMargin;
    private int socialMediaButtonHeight = 0;    //Set programmatically
    /**
     * Static, so one failed main-image load turns the image off for every instance of this class
     * built afterwards, for as long as the class stays loaded.
     */
    private static Boolean errorShowingMainImageSoDontShow = false;
	
    @Override
    public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState) {

        Log.d("BRIDENO", "LVAAboutTabPlain onCreateView");

        // Pixel width and height of the screen; the margins and button sizes below are all derived
        // from them.
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        RelativeLayout l_rlRoot = (RelativeLayout) p_inflater.inflate(R.layout.fragment_about_plain_small, p_container, false);

        //Retrieve view properties for this tab
        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);

        Log.d("BRIDENO","Setting up background for LVAAboutTabPlain");

        // Find the image view that holds the main image
        ImageView mainImage = (ImageView) l_rlRoot.findViewById(R.id.mainImage);

        //If we have a main image
        ViewGroup detailsPane= (ViewGroup) l_rlRoot.findViewById(R.id.detailsPane);
        // The image is shown only when a non-empty MainImage property exists and no earlier load
        // has failed.
        if ((viewProperties.get("MainImage") != null) && (!viewProperties.get("MainImage").equals(""))
        && (!errorShowingMainImageSoDontShow)) {
            //Allocate space for the main image
            if (LVATabUtilities.getDeviceSizeCategory()== "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined")
            {
                // Density-scaled diameter, e.g. 75 at density 2.0 gives 150 px for small, normal
                // or undefined size categories.
                mainImageHeight = (int)(LVATabUtilities.getScreenDensity() * 75.0f);
            }
            else
            {
                mainImageHeight = (int)(LVATabUtilities.getScreenDensity() * 100.0f);
            }
            Log.d("BRIDENO","mainImageHeight - " + mainImageHeight);

            // horizontalMargin is only assigned further down, so here it holds the value from this
            // instance's previous build, or 0 on the first. Example: width 1080, margin 30, image
            // 150 gives 540 - 30 - 75 = 435, then 435 / 5 = 87, capped at half the image, so 75.
            int spaceAvailableForButtons = (screenWidth / 2) - horizontalMargin - (mainImageHeight / 2);

            socialMediaButtonHeight = spaceAvailableForButtons / 5;
            socialMediaButtonHeight = Math.min(socialMediaButtonHeight, (mainImageHeight / 2));

            //Load main image
            mainImage.getLayoutParams().width = mainImageHeight;
            mainImage.getLayoutParams().height = mainImageHeight;
            ((RoundedImageView)mainImage).setCornerRadius(mainImageHeight);
            ((RoundedImageView)mainImage).setOval(true);
            ((RoundedImageView)mainImage).setBorderWidth(1.0f * LVATabUtilities.getScreenDensity());
            ((RoundedImageView)mainImage).setBorderColor(Color.GRAY);

            Log.d("BRIDENO","mainImageFilename - " + viewProperties.get("MainImage"));

            ImageLoader l_ImageLoader = ImageLoader.getInstance();

            l_ImageLoader.displayImage("drawable://" + getResources().getIdentifier(viewProperties.get("MainImage").split("\\.")[0], "drawable", LVATabUtilities.context.getPackageName()),
                    mainImage, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Log.d("BRIDENO","Error loading About Tab Main Image!");
                            // The flag is set before the rebuild, so the recreated view takes the
                            // no-image branch.
                            errorShowingMainImageSoDontShow = true;
                            // Depends on tabNumber having been set through setPosition, since it
                            // picks this tab's fragment out of the shared array.
                            getFragmentManager().beginTransaction().detach(LVATabUtilities.fragments[tabNumber]).attach(LVATabUtilities.fragments[tabNumber]).commit();

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
        }
        else  //no main image
        {
            mainImageHeight = 0;
            mainImage.getLayoutParams().width = 0;
            mainImage.getLayoutParams().height = 0;

            Log.d("BRIDENO","mainImageHeight - " + mainImageHeight);

            // Without an image the buttons can use the whole half-width. Example: (540 - 30) / 5 =
            // 102, capped at 40 dp, which is 80 px at density 2.0.
            socialMediaButtonHeight = ((screenWidth / 2) - horizontalMargin) / 5;
            int maximumHeight = (int)(LVATabUtilities.getScreenDensity() * 40f);
            socialMediaButtonHeight = Math.min(socialMediaButtonHeight, maximumHeight);
        }

        //Position the layout holding the social buttons and the about video button
        LinearLayout socialButtonsAndAboutVideoLL = (LinearLayout) l_rlRoot.findViewById(R.id.socialButtonsAndAboutVideoLL);
        // Margins and the alignment of the button panel are chosen here by size category and
        // orientation; createDetailsPane and the main image's top margin both rely on these
        // values.
        if (LVATabUtilities.getDeviceSizeCategory()== "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined" )
        {
            Log.e("BRIDENO","Small device.");
            horizontalMargin = 30;
            topMargin = 10;
            bottomMargin = (0);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)   //portrait
            {
                topMargin += (mainImageHeight / 2);         //Shift panel to the centre of the main image
                // Subtracting half a button again when setting the layout's bottom margin leaves
                // the row resting on the tab bar, while the panel background ends half a button
                // higher, so the buttons straddle its bottom edge.
                bottomMargin += (LVATabUtilities.getTabBarHeight()) + (socialMediaButtonHeight / 2);  //Shift panel up so that only half socialMediaButtonHeight showing
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - (socialMediaButtonHeight /2);
            }
            else  //landscape
            {
                if (mainImageHeight > 0)
                {
                    // With an image, the panel's top edge sits at the image centre. Example: 10 +
                    // 75 = 85, so the image top is 10 and the button row starts at 85 - 37 = 48,
                    // centred on that edge.
                    topMargin += (mainImageHeight / 2);
                    bottomMargin += (LVATabUtilities.getTabBarHeight());
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).topMargin = topMargin - (socialMediaButtonHeight /2);
                }
                else
                {
                    bottomMargin += (LVATabUtilities.getTabBarHeight()) + (socialMediaButtonHeight / 2);  //Shift panel up so that only half socialMediaButtonHeight showing
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - (socialMediaButtonHeight /2);
                }
            }
        }
        else    //large devices
        {
            Log.e("BRIDENO","Large device.");
            horizontalMargin = 20;
            if (mainImageHeight > 0)
            {
                // Large devices use fixed 20 px margins. The image centre again lands on the
                // panel's top edge, and the button row is centred across that edge.
                topMargin = (mainImageHeight / 2) + 20;
                bottomMargin = (LVATabUtilities.getTabBarHeight()) + 10;
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).topMargin = topMargin - (socialMediaButtonHeight /2);
            }
            else
            {
                // Here mainImageHeight is 0, so topMargin is just 20 and the buttons move to the
                // bottom edge instead.
                topMargin = (mainImageHeight / 2) + 20;
                bottomMargin = (LVATabUtilities.getTabBarHeight()) + 10 + (socialMediaButtonHeight / 2);
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - (socialMediaButtonHeight /2);
            }
        }

        //Add the panel
        detailsPane.addView(createDetailsPane());

        //Add the about video play button if needed
        if (LVATabUtilities.hasAboutVideo(viewProperties)) {
            Log.d("BRIDENO","Showing play intro button");

            //Add the play button
            RelativeLayout aboutVideoRL = (RelativeLayout) l_rlRoot.findViewById(R.id.aboutVideoRL);

            // A square round button of the computed height, filled with the colour from the
            // AboutVideoButtonHEX property and drawn in white.
            ImageButton aboutVideoButton = LVATabUtilities.createRoundButton("play", socialMediaButtonHeight, Color.parseColor(viewProperties.get("AboutVideoButtonHEX")), Color.WHITE);
            aboutVideoButton.setLayoutParams(new RelativeLayout.LayoutParams(socialMediaButtonHeight, socialMediaButtonHeight));
            aboutVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAboutVideo();
                }
            });
            aboutVideoRL.addView(aboutVideoButton);
        }

        //Add the social media buttons if needed
        RelativeLayout socialButtonsRL = (RelativeLayout) l_rlRoot.findViewById(R.id.socialButtonsRL);
        if (LVATabUtilities.numberOfSocialMediaButtons(viewProperties)>0)
        {
            Log.d("BRIDENO","Adding social media buttons");

            // The left margin of half the image keeps the row clear of the image. The width allows
            // 1.5 button heights per button, e.g. 4 buttons of 75 px give 450 px.
            LinearLayout socialButtonsLL = LVATabUtilities.socialMediaButtonLayout(viewProperties, socialMediaButtonHeight);

            ((RelativeLayout.LayoutParams)socialButtonsLL.getLayoutParams()).leftMargin = (mainImageHeight / 2);
            ((RelativeLayout.LayoutParams)socialButtonsLL.getLayoutParams()).rightMargin = (horizontalMargin);
            ((RelativeLayout.LayoutParams)socialButtonsLL.getLayoutParams()).width = (int) (1.5 * LVATabUtilities.numberOfSocialMediaButtons(viewProperties) * socialMediaButtonHeight);

            socialButtonsRL.addView(socialButtonsLL);
        }

        ((RelativeLayout.LayoutParams)mainImage.getLayoutParams()).topMargin = topMargin - (mainImageHeight / 2);

        // Offsets the image by half its height so that its centre lies on topMargin, the panel's
        // top edge.
        return l_rlRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resource URI of the raw resource named intro in the app's own package.
        aboutVideo = "android.resource://" + LVATabUtilities.mainActivity.getApplicationContext().getPackageName() + "/raw/intro";
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        Log.d("BRIDENO","About Tab Config Changed!");

        try
        {
            // Detaching and reattaching rebuilds the view, so sizes and margins are recomputed for
            // the new orientation. Exceptions are printed and otherwise ignored.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void processButtonTouch(String buttonTouched)
    {
    }

    public void playAboutVideo() {
        // Plays the video named by the AboutVideo property, not the aboutVideo field built in
        // onActivityCreated.
        LVATabUtilities.playVideo(viewProperties.get("AboutVideo"), "0");

    }

    /**
     * Returns a layout holding a grey rounded-border background with a transparent WebView on top
     * of it, inset within the background.
     */
    public View createDetailsPane() {

        //Relative layout wrapping the background and the WebView
        RelativeLayout detailsPaneLayout = new RelativeLayout(LVATabUtilities.mainActivity);
        RelativeLayout.LayoutParams detailsPaneLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsPaneLayout.setLayoutParams(detailsPaneLayoutParams);

        //WebView showing the about text
        final WebView detailsWebView = new WebView(LVATabUtilities.mainActivity);
        detailsWebView.getSettings().setStandardFontFamily("Roboto");

        // AboutDesc has to be present, since replace is called on it directly. Each named token
        // below is replaced wherever it occurs.
        String detailsText = viewProperties.get("AboutDesc");

        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        // Example: at 720x1280 the title size is round(89.6) = 90, the body size round(47.36) = 47
        // and the image width 110. At 1080x1920 they are 240, round(124.8) = 125 and 200.
        if (screenWidth < 1000)                                  //NORMAL
        {
            detailsText = detailsText.replace("htmlTitleTextSize","" + (int)Math.round(0.07 * screenHeight));
            detailsText = detailsText.replace("htmlBodyTextSize","" + (int)Math.round(0.037 * screenHeight));
            detailsText = detailsText.replace("imageWidth","" + 110);
        }
        else                                                                 //BIGNORMAL
        {
            detailsText = detailsText.replace("htmlTitleTextSize","" + (int)Math.round(0.125 * screenHeight));
            detailsText = detailsText.replace("htmlBodyTextSize","" + (int)Math.round(0.065 * screenHeight));
            detailsText = detailsText.replace("imageWidth","" + 200);
        }

        // With the path removed, image names are left relative and resolve against the drawable
        // base URL passed to loadDataWithBaseURL.
        detailsText = detailsText.replace("/wp-content/themes/alittlevideostore/uploads/","");   //strip the upload path from image file names

        int strokeWidth;
        if (LVATabUtilities.getDeviceSizeCategory().equals("small"))
        {
            // Both size categories use 0.5% of the shorter side, e.g. 720 gives 3.6, truncated to
            // 3 px.
            strokeWidth = (int)((0.005)  * Math.min(screenWidth, screenHeight));
        }
        else
        {
            strokeWidth = (int)((0.005) * Math.min(screenWidth, screenHeight));
        }

        //Linkify the text (the spans are lost again when converted back to a string)
        Spannable s = new SpannableString(detailsText);
        Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

        // Declares the Lato font from the app's raw resources and wraps the text in a div that
        // uses it.
        String detailsString = "<style>@font-face {\n" +
                "            font-family: \"LatoRegular\";\n" +
                "            src: url('file:///android_res/raw/latoregular.ttf');\n" +
                "        }\n" +
                "        </style><div style='font-family: \"LatoRegular\"; ' >"
                + s.toString() + "</div>";

        detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/", detailsString,"text/html", "UTF-8", null);

        final RelativeLayout.LayoutParams detailsWebViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inset 20 px more than the background on each side. The top is 10 px below the image's
        // bottom edge, because the image centre sits at topMargin.
        detailsWebViewLayoutParams.setMargins(horizontalMargin + 20,
                topMargin + (mainImageHeight / 2) + 10,            //Shift down below the main image
                horizontalMargin + 20,
                bottomMargin + 10);

        detailsWebView.setLayoutParams(detailsWebViewLayoutParams);
        detailsWebView.setBackgroundColor(Color.TRANSPARENT);

        //Render the WebView in software
        detailsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        TextView backgroundView = new TextView(LVATabUtilities.context);
        RelativeLayout.LayoutParams backgroundViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Ends 5 px lower than bottomMargin, so the WebView, at bottomMargin + 10, stops 15 px
        // above the background's bottom edge.
        backgroundViewLayoutParams.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin - 5);
        backgroundView.setLayoutParams(backgroundViewLayoutParams);

        GradientDrawable detailsBackground = new GradientDrawable();
        detailsBackground.setColor(Color.parseColor("#F2F2F2"));


        // If reading or parsing the border colour throws NullPointerException, the stroke uses the
        // AboutTabBackgroundHEX colour instead.
        try {
            detailsBackground.setStroke(strokeWidth, Color.parseColor(viewProperties.get("AboutTabBorderHEX")));
        } catch (NullPointerException n) {
            detailsBackground.setStroke(strokeWidth, Color.parseColor(viewProperties.get("AboutTabBackgroundHEX")));
        }
        backgroundView.setBackgroundDrawable(detailsBackground);

        detailsPaneLayout.addView(backgroundView);
        detailsPaneLayout.addView(detailsWebView);

        return detailsPaneLayout;
    }

    @Override
    public void onResume()
    {
        Log.d("BRIDENO","LVAAboutTabPlain onResume");

        super.onResume();

        // Redraw the layout
        try
        {
            // Rebuilds only when neither flag is set. The reattach pauses and then resumes the
            // fragment again; that pause leaves TAB_REFRESHED set, and that resume takes the else
            // branch and clears the in-progress flag, so the rebuild happens once per return.
            if ( (TAB_REFRESHED == false) && (TAB_IN_MIDDLE_OF_REFRESH == false) ) {
                TAB_REFRESHED = true;
                TAB_IN_MIDDLE_OF_REFRESH = true;

                getFragmentManager().beginTransaction().detach(this).attach(this).commit();

            }
            else
            {
                TAB_IN_MIDDLE_OF_REFRESH = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Skipped during the rebuild's own pause, so its resume cannot start another rebuild. Any
        // other pause clears the flag so the next resume rebuilds.
        if (TAB_IN_MIDDLE_OF_REFRESH == false)
        {
            TAB_REFRESHED = false;
        }

    }

    /**
     * Must be called before the view is created, because tabNumber selects the properties and the
     * fragment rebuilt on an image failure.
     */
    public void setPosition(int i)
    {
        tabNumber = i;
    }

    public int getPosition()
    {
        return tabNumber;
    }


}
