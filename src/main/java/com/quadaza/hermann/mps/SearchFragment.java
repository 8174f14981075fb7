package com.quadaza.hermann.mps;

import android.support.v4.app.Fragment;

/**
 * The search screen's empty page, which shows no result.
 */
public class SearchFragment extends Fragment {
}
