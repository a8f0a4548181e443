package com.brideno.core;

import com.brideno.ChristophDelpBasicTechniques.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Starts the App under Robolectric, with the local server of stubs/, and prints what its screen shows:
 * mvn -q test -Dtest=LVAStart -Dsurefire.failIfNoSpecifiedTests=false [-Dtab=<tab name>] [-Dopen=<item>]
 * -Dtab picks the tab (as the tab bar or MORE names it), -Dopen taps an item of it.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class LVAStart extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Tabs:   " + String.join(" | ", texts(activity.findViewById(R.id.slidingTabLayout))));
        String tab = System.getProperty("tab");
        // Tab bar labels are upper case, so the property is upper-cased to find it there. A name
        // not on the bar is looked up under MORE exactly as given.
        if (tab != null && withText(activity.findViewById(R.id.slidingTabLayout), tab.toUpperCase()) != null) {
            click(activity.findViewById(R.id.slidingTabLayout), tab.toUpperCase());
        } else if (tab != null) {
            click(activity.findViewById(R.id.slidingTabLayout), "MORE");
            click(screen().getView(), tab);
        }
        // A tab's screen can still be empty right after it opens, so this waits up to 10 idle
        // rounds for any text before printing.
        for (int i = 0; i < 10 && texts(screen().getView()).isEmpty(); i++) {
            idle();
        }
        System.out.println("Screen: " + String.join(" | ", texts(screen().getView())));
        if (System.getProperty("open") != null) {
            click(screen().getView(), System.getProperty("open"));
            System.out.println("Opened: " + String.join(" | ", texts(screen().getView())));
        }
    }
}
