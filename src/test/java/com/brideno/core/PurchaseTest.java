/*
 * Tests of the paid side: the purchase screen and its offers, purchases through IabHelper,
 * purchases restored at start, rentals checked by e-mail against the local server, and the product
 * page. A purchase succeeds only after IabHelper.allowNextPurchase for that product; without it
 * the item stays unpaid. Ownership is read back through LVATabUtilities.isIAPPurchased, which
 * accepts the product id in either case. rentAs runs the whole rental login, and the two rental
 * tests differ only in what the server holds for the address.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

public class PurchaseTest extends AppTest {

    /**
     * Labels of the buy and rent buttons exactly as the purchase screen shows them for Practice
     * Routine.
     */
    private static final String BUY = "Practice Routine (Basic Techniques) for $1.99";
    private static final String RENT = "Rent 'Practice Routine, rented (Basic Techniques)' for $0.99";

    private void openPurchaseScreen() throws InterruptedException {
        // Practice Routine is not owned at start, so tapping it opens the purchase screen instead
        // of playing.
        click(screen().getView(), "Practice Routine");
        assertTrue(screen() instanceof LVAPurchaseFragment);
    }

    @Test
    public void thePurchaseScreenOffersEveryOptionAndStaysUnpaid() throws Exception {
        openPurchaseScreen();
        List<String> options = texts(screen().getView());
        assertTrue(options.containsAll(Arrays.asList("Subscribe or Purchase", RENT, BUY, "Course Bundle (Basic Techniques) for $2.99")));
        // The subscription label includes its line break and trailing space, because the match is
        // on the exact text.
        assertTrue(options.contains("Monthly subscription $4.99 (first 7 days free)\nAll Access "));

        // Buying without allowNextPurchase must leave the screen open with nothing owned and no
        // purchase recorded.
        click(screen().getView(), BUY);
        assertTrue(screen() instanceof LVAPurchaseFragment);
        assertFalse(LVATabUtilities.isIAPPurchased("lesson_4"));
        assertFalse(LVATabUtilities.alreadyMadeAPurchase());
    }

    @Test
    public void aCompletedPurchaseUnlocksTheItemAndClosesTheScreen() throws Exception {
        openPurchaseScreen();
        IabHelper.allowNextPurchase("lesson_4");
        click(screen().getView(), BUY);
        // A successful purchase closes the purchase screen, leaving no fragment over the tab, and
        // the item then plays from the server.
        assertNull(LVATabUtilities.fragmentShownOverCurrentTab());
        assertTrue(LVATabUtilities.isIAPPurchased("LESSON_4"));
        assertTrue(LVATabUtilities.alreadyMadeAPurchase());

        click(screen().getView(), "Practice Routine");
        assertEquals("http://localhost:18089/files/lesson-4.mp4", startedActivities().get(0).getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD));
    }

    @Test
    public void aBoughtCourseOpensInsteadOfBeingOfferedAgain() throws Exception {
        click(screen().getView(), "Full Technique Film");
        assertTrue(screen() instanceof LVAFullScreenPreview3);
        activity.onBackPressed();
        // Unowned, the course opens a full-screen preview. Once course_full is owned and all
        // screens are redrawn, the same tap opens the chapter grid.
        LVATabUtilities.getIAP("course_full").setPurchased(true);
        LVATabUtilities.redrawAll();
        idle();
        click(screen().getView(), "Full Technique Film");
        assertTrue(screen() instanceof LVAGridChaptersTab);
    }

    @Test
    public void earlierPurchasesAreRestoredAtStartWithWhatTheirBundleHolds() throws Exception {
        IabHelper.allowNextPurchase("course_bundle");
        // Buys course_bundle through the helper with a listener that does nothing.
        LVATabUtilities.iabHelper.launchPurchaseFlow(activity, "course_bundle", 10001, new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            }
        }, "");
        // Re-reading the product list right after the purchase does not show lesson_3 as owned. A
        // fresh LVAMainActivity start restores the purchase and expands the bundle to lesson_3 and
        // lesson_4 but not lesson_5.
        LVATabUtilities.readIap();
        assertFalse(LVATabUtilities.isIAPPurchased("lesson_3"));

        Robolectric.buildActivity(LVAMainActivity.class).setup();
        assertTrue(LVATabUtilities.isIAPPurchased("lesson_3"));
        assertTrue(LVATabUtilities.isIAPPurchased("lesson_4"));
        assertFalse(LVATabUtilities.isIAPPurchased("lesson_5"));
    }

    /** Rents Practice Routine: the account chooser gives the e-mail, the vidapp server says what it rents. */
    private void rentAs(String email) throws InterruptedException {
        // Rent first shows the rental sign-up text. The first button of purchaseButtonLL opens the
        // account chooser, the chosen address replaces that button's text, and Login then checks
        // it.
        openPurchaseScreen();
        click(screen().getView(), RENT);
        assertTrue(texts(screen().getView()).contains(activity.getString(R.string.rental_signup_main_text)));

        android.view.ViewGroup buttons = (android.view.ViewGroup) screen().getView().findViewById(R.id.purchaseButtonLL);
        buttons.getChildAt(0).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.getAction());
        // Answers the chooser with the address under AccountManager.KEY_ACCOUNT_NAME, the result
        // the test expects the screen to read.
        Shadows.shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        assertEquals(email, ((TextView) buttons.getChildAt(0)).getText().toString());
        click(screen().getView(), "Login");
    }

    @Test
    public void aRentalHeldByTheLoggedInEmailUnlocksTheItem() throws Exception {
        // Registers rent_lesson_4 for the address on the local server before renting; login must
        // then store the e-mail, unlock lesson_4 and close the screen.
        LocalServer.addRental("student@example.com", "rent_lesson_4");
        rentAs("student@example.com");
        assertEquals("student@example.com", LVATabUtilities.getEmail());
        assertTrue(LVATabUtilities.isIAPPurchased("lesson_4"));
        assertNull(LVATabUtilities.fragmentShownOverCurrentTab());
    }

    @Test
    public void withoutARentalTheRentalIsOfferedForPurchase() throws Exception {
        // An address with no rental on the server stays on the purchase screen, with lesson_4
        // still locked.
        rentAs("other@example.com");
        assertFalse(LVATabUtilities.isIAPPurchased("lesson_4"));
        assertTrue(screen() instanceof LVAPurchaseFragment);
    }

    @Test
    public void theProductPageListsTheProductsVideosAndSellsIt() throws Exception {
        // Opens the product page for course_bundle as its own activity, with the tab extra -1 and
        // LVAGridViewTab as the calling class.
        Intent intent = new Intent(activity, LVAPuchasePreviewScreen.class)
                .putExtra(LVAConstants.EXTRA_TAB, "-1")
                .putExtra(LVAConstants.EXTRA_PRODUCT_ID, "course_bundle")
                .putExtra(LVAConstants.EXTRA_CALLING_CLASS, "LVAGridViewTab");
        LVAPuchasePreviewScreen page = Robolectric.buildActivity(LVAPuchasePreviewScreen.class, intent).setup().get();
        idle();
        List<String> shown = texts(page.findViewById(R.id.mainContainer));
        // The shown texts are given as the failure message, so a missing label can be seen.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Course Bundle (Basic Techniques)", "Grip and Control and Practice Routine.", "Course Bundle", "Bonus Drill")));

        IabHelper.allowNextPurchase("course_bundle");
        // With the purchase allowed, the download button buys the bundle and shows Purchase
        // successful!; the dialog's positive button finishes the page.
        page.findViewById(R.id.downloadVideosButton).performClick();
        android.app.AlertDialog done = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase successful!", Shadows.shadowOf(done).getTitle().toString());
        done.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(page.isFinishing());
    }
}
