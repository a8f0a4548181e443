/*
 * Checks LVATabUtilities and LVAVideo directly on the started app. The areas covered are tab data
 * and property files read by three indices, the fallback order of properties, which products count
 * as owned, singleFullVideo, localized strings, and file sizes saved to shared preferences. The
 * tests call the static readers with fixed indices and product ids. Some of them set purchase
 * state through getIAP(...).setPurchased.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class RulesTest extends AppTest {

    @Test
    public void theReadersFindEachLevelAndTolerateMissingFilesAsTheirCallersNeed() {
        // A level with no data gives an empty array, and getTabProperties gives an empty map.
        // readPropertiesFile on the missing file throws Resources.NotFoundException instead.
        assertEquals("Lesson Five", LVATabUtilities.getTabData(0, 6, -1)[0].getDisplayName());
        assertEquals("Drill Three", LVATabUtilities.getTabData(1, 4, 2)[0].getDisplayName());
        assertEquals("teacher.png", LVATabUtilities.getTabProperties(0, 9, -1).get("MainImage"));
        assertEquals("Website", LVATabUtilities.getAppProperty("Tab7Name"));
        assertNull(LVATabUtilities.getAppProperty("NoSuchKey"));

        assertEquals(0, LVATabUtilities.getTabData(0, 99, -1).length);
        Map<String, String> noProperties = LVATabUtilities.getTabProperties(0, 99, -1);
        assertTrue(noProperties.isEmpty());
        // The empty map must accept a put, so it cannot be an immutable empty map.
        noProperties.put("ButtonHEX", "#000000");
        try {
            LVATabUtilities.readPropertiesFile("properties_tab99");
            fail();
        } catch (Resources.NotFoundException expected) {
        }
    }

    @Test
    public void aVideoReadsItsFieldsAndTheSentinelsOfWhatItLeavesOut() {
        // Fields the data leaves out come back as sentinels: blank for the subtitle and
        // description, and No Preview Video for the preview. 240 s reads as 04:00, and the
        // thumbnail is the id of the drawable lesson_2.
        LVAVideo posture = LVATabUtilities.getTabData(0, -1, -1)[1];
        assertEquals("lesson-2.mp4", posture.getFilename());
        assertEquals(240, posture.getRunningTime());
        assertEquals("blank", posture.getSubtitle());
        assertEquals("blank", posture.getUnformattedDescription());
        assertEquals("No Preview Video", posture.getPreviewVideo());
        assertEquals("04:00", posture.getRunningTimeText());
        assertEquals(activity.getResources().getIdentifier("lesson_2", "drawable", activity.getPackageName()), posture.getThumbnail(activity));

        // Writing to a Parcel, rewinding to position 0 and reading back through CREATOR must keep
        // the display name, subtitle, section header and running time.
        Parcel parcel = Parcel.obtain();
        LVATabUtilities.getTabData(0, -1, -1)[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LVAVideo welcome = LVAVideo.CREATOR.createFromParcel(parcel);
        assertEquals("Welcome", welcome.getDisplayName());
        assertEquals("Start here", welcome.getSubtitle());
        assertEquals("Getting Started", welcome.getSectionHeader());
        assertEquals(95, welcome.getRunningTime());
    }

    @Test
    public void aViewsPropertyComesBeforeTheAppsThenTheDefault() {
        Map<String, String> view = new HashMap<String, String>();
        view.put("ButtonHEX", "#111111");
        // The given map is searched first, then the app-wide properties (#2B8CCC when the map is
        // null), then the supplied default.
        assertEquals("#111111", LVATabUtilities.getPropertyTabAppDefault("ButtonHEX", view, "#333333"));
        assertEquals("#2B8CCC", LVATabUtilities.getPropertyTabAppDefault("ButtonHEX", null, "#333333"));
        assertEquals("#333333", LVATabUtilities.getPropertyTabAppDefault("NoSuchHEX", view, "#333333"));
    }

    @Test
    public void whatIsOwnedFollowsFreeBundlesSubscriptionsAndRentals() {
        // free counts as owned with no purchase, and an unknown id is neither owned nor found. The
        // parents of Lesson_3 are course_bundle and all_access in any order, so they are compared
        // as sets.
        assertTrue(LVATabUtilities.isIAPPurchased("free"));
        assertFalse(LVATabUtilities.isIAPPurchased("lesson_3"));
        assertFalse(LVATabUtilities.isIAPPurchased("no_such_product"));
        assertNull(LVATabUtilities.getIAP("no_such_product"));
        assertEquals(new HashSet<String>(Arrays.asList("course_bundle", "all_access")),
                new HashSet<String>(Arrays.asList(LVATabUtilities.returnParentProductIDsForGivenProductID("Lesson_3").split(","))));
        assertEquals(Arrays.asList("rent_lesson_4"), LVATabUtilities.rentalOptionsForProductID("lesson_4"));
        assertFalse(LVATabUtilities.productHasRentalOptions("lesson_3"));

        // Owning the bundle, set here by its upper-case id, unlocks lesson_3 but not lesson_5 and
        // takes the bundle off sale; all_access unlocks lesson_5 as well.
        LVATabUtilities.getIAP("COURSE_BUNDLE").setPurchased(true);
        assertTrue(LVATabUtilities.isIAPPurchased("lesson_3"));
        assertFalse(LVATabUtilities.isIAPPurchased("lesson_5"));
        assertFalse(LVATabUtilities.bundleAvailableForPurchase("course_bundle"));
        LVATabUtilities.getIAP("all_access").setPurchased(true);
        assertTrue(LVATabUtilities.isIAPPurchased("lesson_5"));
    }

    @Test
    public void aCourseInOneFileIsASingleFullVideo() {
        // Item 11's data counts as one full video and item 7's does not.
        assertTrue(LVATabUtilities.singleFullVideo(LVATabUtilities.getTabData(0, 11, -1)));
        assertFalse(LVATabUtilities.singleFullVideo(LVATabUtilities.getTabData(0, 7, -1)));
    }

    @Test
    public void textsAreTranslatedWhenATranslationExists() {
        // A text with a translation returns it, and one without comes back unchanged. assertSame
        // needs the same String instance for the size category, not just equal text.
        assertEquals("first 7 days free", LVATabUtilities.getLocalizedString("7-day free trial"));
        assertEquals("Subscribe now", LVATabUtilities.getLocalizedString("Subscribe now"));
        assertSame("normal", LVATabUtilities.getDeviceSizeCategory());
    }

    @Test
    public void savedFileSizesComeBackIntoANewlyReadList() {
        LVAVideo[] videos = LVATabUtilities.getTabData(0, 6, -1);
        // Saves a size of 4096 for the second video under the key, then writes null to the same
        // key. Re-reading fresh data must still restore 4096 and leave the first at -1. A null
        // array with an empty key returns null.
        videos[1].fileSize = 4096;
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridAllTab0:6");
        LVATabUtilities.writeVideosArrayToSharedPreferences(null, "LVAGridAllTab0:6");
        LVAVideo[] reread = LVATabUtilities.updateVideosArrayFromSharedPreferences(LVATabUtilities.getTabData(0, 6, -1), "LVAGridAllTab0:6");
        assertEquals(4096, reread[1].fileSize);
        assertEquals(-1, reread[0].fileSize);
        assertNull(LVATabUtilities.updateVideosArrayFromSharedPreferences(null, ""));
    }
}
