/*
 * Robolectric tests of the screens other than downloads: the website tab and its lock overlay, the
 * other-apps list, the music player and button groups built in code. openOverflowTab reaches tabs
 * listed under MORE. Each test then checks the shown screen, the started activities, the latest
 * dialog or LVAMusicListTab's static fields. The last test adds its own ButtonGroupScreen to check
 * that a touch reaches processButtonTouch, then goes back and downloads one chapter from its icon.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.brideno.ChristophDelpBasicTechniques.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class OtherScreensTest extends AppTest {

    /**
     * Tabs beyond the tab bar are reached by tapping MORE and then the tab's name on the screen it
     * shows.
     */
    private void openOverflowTab(String name) throws InterruptedException {
        click(activity.findViewById(R.id.slidingTabLayout), "MORE");
        click(screen().getView(), name);
    }

    @Test
    public void theWebTabLoadsItsWebsiteUnderALockUntilSubscriberLogin() throws Exception {
        openOverflowTab("Website");
        ViewGroup page = (ViewGroup) screen().getView();
        // The web view must already have been asked to load the members page from the local test
        // server, before any login.
        assertEquals("http://localhost:18089/files/members.html", Shadows.shadowOf(((LVAWebViewFragment) screen()).getWebView()).getLastLoadedUrl());
        // The overlay is the page's last child. It must be visible and clickable, and clicking it
        // must show LVAPurchaseFragment with showVHXLogin set.
        View lockedOverlay = page.getChildAt(page.getChildCount() - 1);
        assertTrue(lockedOverlay.isShown() && lockedOverlay.hasOnClickListeners());
        lockedOverlay.performClick();
        idle();
        assertTrue(screen() instanceof LVAPurchaseFragment && ((LVAPurchaseFragment) screen()).showVHXLogin);
    }

    @Test
    public void anOtherAppOpensItsStorePageOrSaysItIsNotOnAndroid() throws Exception {
        openOverflowTab("Apps");
        click(screen().getView(), "Rhythm Trainer");
        // An app with an Android listing opens its Play Store details page through an ACTION_VIEW
        // intent.
        Intent store = startedActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.rhythmtrainer", store.getDataString());

        // An app without one starts no activity and shows an alert dialog instead.
        click(screen().getView(), "Studio Tuner");
        assertTrue(startedActivities().isEmpty());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aTrackPlaysAndASecondTapStopsIt() throws Exception {
        // Gives every data source 60000 ms of media with no preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // player is static and can outlive a test, so it is cleared before the first tap.
        LVAMusicListTab.player = null;
        openOverflowTab("Music");
        click(screen().getView(), "Warm-up Groove");
        assertTrue(LVAMusicListTab.player.isPlaying());
        assertEquals("music/warmup-groove.mp3", LVAMusicListTab.trackCurrentlyPlaying);

        // Tapping another track changes trackCurrentlyPlaying, and tapping the playing track again
        // stops playback.
        click(screen().getView(), "Cool Down");
        assertEquals("music/cool-down.mp3", LVAMusicListTab.trackCurrentlyPlaying);
        click(screen().getView(), "Cool Down");
        assertFalse(LVAMusicListTab.player.isPlaying());
    }

    /** A screen with a button group, as the legacy chapter screens build them. */
    public static class ButtonGroupScreen extends LVAFragment implements LVAButtonTouchHandlerInterface {
        /**
         * Label of the last button whose touch reached processButtonTouch; null until a touch
         * arrives.
         */
        String buttonTouched;

        @Override
        public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
            // Builds a vertical group of two buttons with width and height given as fractions (0.3
            // and 0.1) and has the group add them to this layout.
            android.widget.RelativeLayout layout = new android.widget.RelativeLayout(getActivity());
            LVAButtonGroup buttonGroup = new LVAButtonGroup(getActivity());
            buttonGroup.setGroupType(LVAConstants.VERTICAL_GROUP);
            buttonGroup.setNumberOfButtons(2);
            buttonGroup.setButtonText(new String[]{"Free Preview", "Details"});
            buttonGroup.setButtonWidth(0.3);
            buttonGroup.setButtonHeight(0.1);
            buttonGroup.setUpButtonGroup(layout);
            return layout;
        }

        @Override
        public void processButtonTouch(String buttonText) {
            // Keeps the label so the test can see that the touch reached this fragment through the
            // interface method.
            buttonTouched = buttonText;
        }
    }

    @Test
    public void buttonTouchesReachTheScreenShown() throws Exception {
        ButtonGroupScreen buttonGroupScreen = new ButtonGroupScreen();
        LVATabUtilities.addFragmentToCurrentFragment(buttonGroupScreen, "", true);
        idle();
        View details = withText(buttonGroupScreen.getView(), "Details");
        // The group is driven by raw touch events, a DOWN and then an UP at (1, 1), rather than by
        // performClick.
        details.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        details.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("Details", buttonGroupScreen.buttonTouched);

        activity.onBackPressed();
        // With the videoDefinition preference set to SD, chapter 2's download icon must carry the
        // tag 1|download, and tapping it must fetch chapter-2.mp4.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("videoDefinition", "SD").commit();
        click(screen().getView(), "Technique Course");
        View chapter2Icon = ((ViewGroup) withText(screen().getView(), "Chapter 2").getParent()).findViewById(R.id.downloadSymbol);
        assertEquals("1|download", chapter2Icon.getTag());
        chapter2Icon.performClick();
        idle();
        assertEquals(4096, new java.io.File(activity.getExternalFilesDir(null), "chapter-2.mp4").length());
    }
}
