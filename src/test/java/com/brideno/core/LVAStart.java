package com.brideno.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.brideno.ChristophDelpBasicTechniques.R;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/**
 * Starts the App under Robolectric, with the local server of stubs/, and prints what its screen shows:
 * mvn -q test -Dtest=LVAStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LVAStart {

    @Test
    public void start() throws Exception {
        LocalServer.start();
        LVAMainActivity activity = Robolectric.buildActivity(LVAMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Tabs:   " + String.join(" | ", texts(activity.findViewById(R.id.slidingTabLayout))));
        System.out.println("Screen: " + String.join(" | ", texts(LVATabUtilities.fragments[0].getView())));
    }

    /** The texts of the shown TextViews under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
