/*
 * Stand-in for android.support.multidex.MultiDexApplication (support library, served by no registry reached here).
 * The App runs in one dex here, so it is a plain Application.
 */
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
