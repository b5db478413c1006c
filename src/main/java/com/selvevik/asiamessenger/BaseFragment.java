package com.selvevik.asiamessenger;

import android.support.v4.app.Fragment;

/**
 * Common base of the app's tab and list fragments.
 */
public class BaseFragment extends Fragment {

    public BaseFragment() {
    }
}
