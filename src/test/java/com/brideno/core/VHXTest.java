/*
 * Drives the VHX catalogue through the UI: browsing collections and passes, a rotation while the
 * catalogue loads, the downloads list, e-mail login and an unlocked video's download. logIn builds
 * on openTab and waitForText. Each test polls idle() in bounded loops, since loading, login and
 * downloads finish later. Tests set up each case by changing shared static state in
 * LVATabUtilities and LocalServer directly.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brideno.ChristophDelpBasicTechniques.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import localserver.LocalServer;

public class VHXTest extends AppTest {

    /** Waits until the screen shows this text, at most 5 s. */
    private void waitForText(String text) throws InterruptedException {
        // Each pass rereads the screen's texts, so the loop stops at the first idle() after the
        // text appears; if it never appears, the assert below reports every shown text.
        for (int i = 0; i < 25 && !texts(screen().getView()).contains(text); i++) {
            idle();
        }
        assertTrue(texts(screen().getView()).toString(), texts(screen().getView()).contains(text));
    }

    /** Opens a tab from the tab bar, or from MORE. */
    private void openTab(String name) throws InterruptedException {
        if (withText(activity.findViewById(R.id.slidingTabLayout), name) != null) {
            click(activity.findViewById(R.id.slidingTabLayout), name);
        } else {
            click(activity.findViewById(R.id.slidingTabLayout), "MORE");
            // Tabs missing from the bar are reached through MORE, whose items are in title case:
            // "DOWNLOADS" becomes "D" + "ownloads" = "Downloads".
            click(screen().getView(), name.charAt(0) + name.substring(1).toLowerCase());
        }
    }

    /** Logs in from a locked VHX video's details screen with this e-mail. */
    private void logIn(String email) throws InterruptedException {
        openTab("SUBSCRIPTION");
        waitForText("Fundamentals");
        click(screen().getView(), "Fundamentals");
        // The asserts below require that playing Fundamentals 1 opens the purchase screen, so this
        // helper only works while that video is locked.
        click(screen().getView(), "Fundamentals 1");
        assertTrue(screen() instanceof LVAFullScreenPreview3);
        ViewGroup thumbnail = (ViewGroup) screen().getView().findViewById(R.id.thumbnailLayout);
        thumbnail.getChildAt(thumbnail.getChildCount() - 1).performClick(); // its play button
        idle();
        assertTrue(screen() instanceof LVAPurchaseFragment);
        ViewGroup login = (ViewGroup) screen().getView().findViewById(R.id.purchaseButtonLL);
        ((EditText) login.getChildAt(0)).setText(email);
        click(login, "Login");
    }

    @Test
    public void eachKindOfVHXTabShowsItsPartOfTheCatalogue() throws Exception {
        openTab("SUBSCRIPTION");
        waitForText("Practice Sessions");
        click(screen().getView(), "Practice Sessions");
        waitForText("Practice Session 1");

        openTab("TITLES");
        waitForText("Fundamentals Pass");
        assertTrue(texts(screen().getView()).contains("Practice Pass"));
    }

    @Test
    public void turningThePhoneWhileTheCatalogueLoadsThenShowsIt() throws Exception {
        // Waits up to 25 idle() turns for the catalogue to load and keeps it, then clears the
        // static so the tab below opens as if it were still loading.
        for (int i = 0; i < 25 && LVATabUtilities.vhxCollections == null; i++) {
            idle();
        }
        LVAVideo[] collections = LVATabUtilities.vhxCollections;
        LVATabUtilities.vhxCollections = null;
        openTab("SUBSCRIPTION");
        LVATabUtilities.detachAndAttachCurrentFragment();
        idle();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        // Putting the collections back after the rotation lets the tab find them; waitForText then
        // checks that the rotated screen shows them.
        LVATabUtilities.vhxCollections = collections;
        waitForText("Practice Sessions");
    }

    @Test
    public void theDownloadsTabListsTheDownloadedVHXVideos() throws Exception {
        openTab("SUBSCRIPTION");
        waitForText("Fundamentals");
        new java.io.FileOutputStream(new File(activity.getExternalFilesDir(null), "VHX-102.mp4")).write(1);
        // Marks item 1 of VHXCollection11 as one byte long, matching the byte just written; the
        // asserts show this item is Fundamentals 2 and that Fundamentals 1 has no file.
        LVATabUtilities.vhxItems.get("VHXCollection11")[1].setFileSize(1);
        openTab("DOWNLOADS");
        waitForText("Fundamentals 2");
        assertFalse(texts(screen().getView()).contains("Fundamentals 1"));
    }

    @Test
    public void anUnknownEmailIsNotFound() throws Exception {
        logIn("nobody@example.com");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry, we can't find a user with that email address.", Shadows.shadowOf(dialog).getTitle().toString());
        assertFalse(LVATabUtilities.isIAPPurchased("VHX7"));
    }

    @Test
    public void withoutAConnectionTheLoginSaysSo() throws Exception {
        // Port 1 on localhost is expected to refuse the connection, so the login request fails.
        LVATabUtilities.appProperties.put("VHXApiURL", "http://localhost:1/");
        logIn("member@example.com");
        for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            idle();
        }
        assertEquals("Please check your connection or try again later.", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aKnownEmailLogsInAndUnlocksTheCustomersProducts() throws Exception {
        // addCustomer numbers ids from 1000 by how many customers already exist, e.g. "1000" for
        // the first; owning product "7" must unlock SKU VHX7 alone, as the asserts require.
        String customer = LocalServer.addCustomer("member@example.com");
        LocalServer.addOwnedProduct(customer, "7");
        logIn("member@example.com");
        for (int i = 0; i < 20 && !LVATabUtilities.isIAPPurchased("VHX7"); i++) {
            idle();
        }
        assertEquals(customer, activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("VHXCustomerID", null));
        assertEquals(Arrays.asList("member@example.com"), LocalServer.loginEmailsSent);
        assertEquals(Arrays.asList("member@example.com"), LocalServer.vhxLoginsSaved);
        assertTrue(LVATabUtilities.isIAPPurchased("VHX7"));
        assertFalse(LVATabUtilities.isIAPPurchased("VHX8"));
        assertFalse(LVATabUtilities.purchaseScreenAlreadyLoaded());
        assertFalse(LVATabUtilities.detailsScreenAlreadyLoaded());
    }

    @Test
    public void anUnlockedVHXVideoDownloadsThroughVHX() throws Exception {
        // Adding VHX7 directly unlocks the video without a login.
        LVATabUtilities.vhxPurchasedProducts.add("VHX7");
        openTab("SUBSCRIPTION");
        waitForText("Fundamentals");
        click(screen().getView(), "Fundamentals");
        android.view.View cell = ancestor(screen().getView(), "Fundamentals 1", R.id.mainRelativeLayout);
        cell.findViewWithTag("RoundButton").performClick();
        File file = new File(activity.getExternalFilesDir(null), "VHX-101.mp4");
        // The loop stops once the file reaches 4096 bytes; the assert then needs that exact
        // length, so a longer file fails as well.
        for (int i = 0; i < 20 && file.length() < 4096; i++) {
            idle();
        }
        assertEquals(4096, file.length());
    }
}
