package com.brideno.core;

import android.app.Fragment;

/**
 * Base class of the App's screens: a framework Fragment, shown as a tab or over one.
 */
public class LVAFragment extends Fragment {

	public LVAFragment() {
	}
}
