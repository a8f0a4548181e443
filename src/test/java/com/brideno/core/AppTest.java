package com.brideno.core;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brideno.core.inappbilling.util.IabHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

/**
 * Starts the App, with the local server, on a phone's screen before each test; helpers to look at and touch its
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTest {

    protected LVAMainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The local server must be running and reset before the activity is built, because the
        // activity fetches its catalogue while it is set up.
        LocalServer.start();
        LocalServer.reset();
        IabHelper.reset();
        // These statics outlive a test, so they are cleared here or the next test would reuse the
        // last one's catalogue and purchases.
        LVATabUtilities.vhxItems = null;
        LVATabUtilities.vhxCollections = null;
        LVATabUtilities.vhxTitles = null;
        LVATabUtilities.vhxPurchasedProducts.clear();
        activity = Robolectric.buildActivity(LVAMainActivity.class).setup().get();
        idle();
    }

    /** Runs what is queued on the main thread, and what background work queues there meanwhile. */
    protected static void idle() throws InterruptedException {
        // Background work runs on real threads and posts to the main looper. Each round advances
        // the clock 20 ms and then lets those threads run for 50 ms, so ten rounds cover posts
        // delayed up to 200 ms.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Runs whatever the last sleep queued, without moving the clock further.
        ShadowLooper.idleMainLooper();
    }

    /** The screen the user sees: the top-most one shown over the current tab, else the tab. */
    protected Fragment screen() {
        Fragment shownOverTab = LVATabUtilities.fragmentShownOverCurrentTab();
        return shownOverTab != null ? shownOverTab : LVATabUtilities.currentTabFragment();
    }

    /** The texts of the shown TextViews under a view, in order; a web view's is its page's text or address. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Views with empty text are left out, so a blank label never appears as "".
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof WebView && view.isShown()) {
            ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            // Drops style blocks and tags, then collapses whitespace: "<p>Hi</p>\n<b>there</b>"
            // becomes "Hi there". A page loaded by address rather than by data yields its URL
            // instead.
            texts.add(page != null ? page.data.replaceAll("(?s)<style.*?</style>|<[^>]*>", " ").replaceAll("\\s+", " ").trim()
                    : Shadows.shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The shown view under the root whose text is this text. */
    protected static View withText(View root, String text) {
        // Depth first in child order, so the first match wins; returns null when no shown view has
        // the text.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The ancestor with this id of the shown view whose text is this text. */
    protected static View ancestor(View root, String text, int id) {
        View view = withText(root, text);
        // There is no null check: an absent text, or no ancestor with the id, ends in an exception
        // rather than a null result.
        while (view.getId() != id) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Clicks the view with this text: the first of it and its ancestors that takes clicks, or its list item. */
    protected void click(View root, String text) throws InterruptedException {
        View view = withText(root, text);
        if (view == null) {
            throw new AssertionError("No '" + text + "' in " + texts(root));
        }
        // List rows take clicks through their AdapterView's item click, not their own listener, so
        // the climb also stops at a direct child of an AdapterView.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        idle();
    }

    /** The Activity intents started since the last call, of the App and of its context. */
    protected List<Intent> startedActivities() {
        List<Intent> intents = new ArrayList<Intent>();
        // Each call takes intents off the queue, so a later call returns only the newer ones.
        for (Intent intent = Shadows.shadowOf(activity).getNextStartedActivity(); intent != null; intent = Shadows.shadowOf(activity).getNextStartedActivity()) {
            intents.add(intent);
        }
        // Activities started from the application context are recorded on the application, not on
        // the activity.
        for (Intent intent = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity(); intent != null; intent = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity()) {
            intents.add(intent);
        }
        return intents;
    }
}
