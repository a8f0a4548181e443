/*
 * Checks that the launcher opens LVAMainActivity with the five asserted tabs and a welcome screen,
 * that MORE lists six screens, and that Back from Apps returns to the MORE list.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brideno.ChristophDelpBasicTechniques.R;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTest {

    @Test
    public void theLauncherShowsTheTabsWithMoreListingTheOthers() throws Exception {
        assertEquals(LVAMainActivity.class.getName(),
                activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertEquals(Arrays.asList("VIDEOS", "LESSONS", "COURSE", "SUBSCRIPTION", "MORE"), texts(activity.findViewById(R.id.slidingTabLayout)));
        assertTrue(texts(screen().getView()).contains("Welcome"));

        // Labels must match exactly: the tab bar writes MORE in capitals, while its list writes
        // Apps in title case.
        click(activity.findViewById(R.id.slidingTabLayout), "MORE");
        assertEquals(Arrays.asList("Titles", "Downloads", "About", "Website", "Apps", "Music"), texts(screen().getView()));

        click(screen().getView(), "Apps");
        assertTrue(screen() instanceof LVAOtherAppsTab);
        assertTrue(texts(screen().getView()).contains("Rhythm Trainer"));

        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof LVATabBarOverflowTab);
    }
}
