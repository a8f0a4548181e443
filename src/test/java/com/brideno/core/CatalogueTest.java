/*
 * Robolectric tests that drive the catalogue screens the way a user would. Each test starts from
 * the App as AppTest's startApp leaves it. It finds views by their shown text, clicks them, and
 * checks which Fragment screen() returns and which texts it shows. Every click or back step ends
 * with idle(), so queued main-thread and background work settles before the next assertion. The
 * expected titles, prices and addresses are the ones the App shows after that setup.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brideno.ChristophDelpBasicTechniques.R;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;

public class CatalogueTest extends AppTest {

    /**
     * Goes back the way the device Back key does; idle() lets the fragment change finish, so the
     * next screen() call sees the screen underneath.
     */
    private void back() throws InterruptedException {
        activity.onBackPressed();
        idle();
    }

    @Test
    public void thumbnailTabShowsSectionsAndOpensEachSubViewUntilBack() throws Exception {
        // The first screen is the thumbnail tab; containsAll checks presence only, not order.
        List<String> shown = texts(screen().getView());
        assertTrue(shown.containsAll(java.util.Arrays.asList("Getting Started", "Welcome", "2 MINS", "Collections", "More Lessons", "3 VIDEOS")));

        click(screen().getView(), "More Lessons");
        // Each section opens a sub view over the tab, so screen() returns that fragment rather
        // than the tab.
        assertTrue(screen() instanceof LVAGridAllTab2);
        assertTrue(texts(screen().getView()).contains("Lesson Five"));
        back();
        click(screen().getView(), "Technique Course");
        assertTrue(screen() instanceof LVAGridChaptersTab);
        assertTrue(texts(screen().getView()).containsAll(java.util.Arrays.asList("Technique Course", "Chapter 1", "Chapter 4")));
        back();
        click(screen().getView(), "Drills");
        assertTrue(texts(screen().getView()).contains("Drill One"));
        back();
        click(screen().getView(), "About the Teacher");
        assertTrue(screen() instanceof LVAAboutTabPlain);
        back();
        assertTrue(screen() instanceof LVAVideoTab);
        // After the last back, nothing is left shown over the tab.
        assertNull(LVATabUtilities.fragmentShownOverCurrentTab());
    }

    @Test
    public void subViewsStayWithTheirTab() throws Exception {
        click(screen().getView(), "More Lessons");
        View subView = screen().getView();
        // Using the tab strip as the root means the tab title is matched, not the same text inside
        // the content.
        click(activity.findViewById(R.id.slidingTabLayout), "LESSONS");
        // The sub view is kept from before the switch; isShown turns false while another tab is on
        // screen, and true again on return.
        assertFalse(subView.isShown());
        click(activity.findViewById(R.id.slidingTabLayout), "VIDEOS");
        assertTrue(subView.isShown());
        click(activity.findViewById(R.id.slidingTabLayout), "MORE");
        // Opening a sub view on another tab must not replace the one held by the VIDEOS tab.
        click(screen().getView(), "Titles");
        assertFalse(subView.isShown());
        click(activity.findViewById(R.id.slidingTabLayout), "VIDEOS");
        assertTrue(subView.isShown());
        assertTrue(screen() instanceof LVAGridAllTab2);
    }

    @Test
    public void lockedItemOpensItsDetailsWithItsPrice() throws Exception {
        click(screen().getView(), "Grip and Control");
        assertTrue(screen() instanceof LVAFullScreenPreview3);
        assertTrue(texts(screen().getView()).containsAll(java.util.Arrays.asList("Grip and Control", "$1.99")));
        // The button is found by its tag inside the title row and must be visible for a locked
        // item.
        assertTrue(screen().getView().findViewById(R.id.titleRunningTimeAndButtonsRL).findViewWithTag("RoundButton").isShown());
        assertTrue(LVATabUtilities.detailsScreenAlreadyLoaded());
        back();
        // The flag follows the details screen: true while it is shown, false once back closes it.
        assertFalse(LVATabUtilities.detailsScreenAlreadyLoaded());
    }

    @Test
    public void listTabShowsRowsAndLockedRowsOpenDetails() throws Exception {
        click(activity.findViewById(R.id.slidingTabLayout), "LESSONS");
        LVAGridAllTab2 lessons = (LVAGridAllTab2) screen();
        lessons.videos[0].setSectionHeader("Basics");
        // invalidateViews rebinds the rows, so the header set on the first item becomes visible.
        lessons.gridView.invalidateViews();
        idle();
        assertTrue(texts(screen().getView()).containsAll(java.util.Arrays.asList("Basics", "Lesson One", "The first steps", "Lesson Five")));
        assertFalse(texts(screen().getView()).contains("blank"));
        click(screen().getView(), "Lesson Five");
        assertTrue(screen() instanceof LVAFullScreenPreview3);
        assertTrue(texts(screen().getView()).contains("$1.99"));
    }

    @Test
    public void aBundleRowOpensItsDetailsWhereNoViewSetsTheirColours() throws Exception {
        click(activity.findViewById(R.id.slidingTabLayout), "LESSONS");
        ((LVAGridAllTab2) screen()).gridView.setSelection(5);
        idle();
        // Both colour properties are removed before the click, so the details screen is built with
        // neither of them present.
        LVATabUtilities.appProperties.remove("GridViewCellHEX");
        LVATabUtilities.appProperties.remove("GridViewCellTextHEX");
        // ancestor climbs from the shown text to the row with this id; if the text is not shown,
        // withText returns null and the climb fails.
        View bundleRow = ancestor(screen().getView(), "All Access", R.id.innerRelativeLayout);
        bundleRow.findViewById(R.id.round_button).performClick();
        idle();
        assertTrue(screen() instanceof LVAFullScreenPreview3);
    }

    @Test
    public void theDetailsOfAFreeChapterCourseListItsChapters() throws Exception {
        click(activity.findViewById(R.id.slidingTabLayout), "LESSONS");
        View row = ancestor(screen().getView(), "Chapter Course", R.id.innerRelativeLayout);
        row.findViewById(R.id.round_button).performClick();
        idle();
        assertTrue(screen() instanceof LVAFullScreenPreview3);
        click(screen().getView(), "CHAPTERS");
        assertTrue(texts(screen().getView()).containsAll(java.util.Arrays.asList("Chapter Course", "Chapter 1", "Chapter 3")));
        View chapter = ancestor(screen().getView(), "Chapter 3", R.id.innerRelativeLayout);
        // The button tagged this way on the Chapter 3 row must be visible.
        assertTrue(chapter.findViewWithTag("2|purchase").isShown());
    }

    @Test
    public void chapterTabOffersThePreviewUntilBought() throws Exception {
        click(activity.findViewById(R.id.slidingTabLayout), "COURSE");
        assertTrue(texts(screen().getView()).containsAll(java.util.Arrays.asList("Complete Technique Course", "Chapter 1")));
        screen().getView().findViewById(R.id.thumbnailRelativeLayout).performClick();
        idle();
        // startedActivities drains the recorded intents; the first one is the player started by
        // the thumbnail click.
        Intent play = startedActivities().get(0);
        assertEquals("http://localhost:18089/files/course-preview.mp4", play.getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD));
    }

    @Test
    public void aboutTabShowsItsTextSizedForTheScreenAndItsLinks() throws Exception {
        click(activity.findViewById(R.id.slidingTabLayout), "MORE");
        click(screen().getView(), "About");
        ViewGroup about = (ViewGroup) screen().getView();
        // The WebView is the second child of the pane's first child, so any layout change there
        // breaks this lookup.
        WebView pane = (WebView) ((ViewGroup) ((ViewGroup) about.findViewById(R.id.detailsPane)).getChildAt(0)).getChildAt(1);
        String html = Shadows.shadowOf(pane).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("About your teacher"));
        // The literal token must be gone from the loaded HTML, since it is substituted before
        // loading.
        assertFalse(html.contains("htmlTitleTextSize"));
        assertEquals(1, ((ViewGroup) about.findViewById(R.id.aboutVideoRL)).getChildCount());

        ViewGroup socialButtons = (ViewGroup) ((ViewGroup) about.findViewById(R.id.socialButtonsRL)).getChildAt(0);
        // Two social buttons are expected; the first opens its page through an ACTION_VIEW intent.
        assertEquals(2, socialButtons.getChildCount());
        socialButtons.getChildAt(0).performClick();
        Intent link = startedActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.facebook.com/example", link.getDataString());
    }
}
