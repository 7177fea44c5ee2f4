/*
 * An empty abstract base class that adds nothing to Fragment.
 */
package com.veltavo.android;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
