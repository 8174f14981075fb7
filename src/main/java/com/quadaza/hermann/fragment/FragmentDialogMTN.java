/*
 * Adds a details section to the plan dialog: the factory reuses withArguments and then puts a
 * details key into the same Bundle, and getMessage lays out presentation, details, short codes and
 * price in that order.
 */
package com.quadaza.hermann.fragment;

import android.os.Bundle;

/**
 * Shows an MTN plan's title, presentation, details, short codes and price.
 */
public class FragmentDialogMTN extends FragmentDialog {

    public static FragmentDialogMTN newInstance(String titre, String prix, String presentation,
                                                String details, String code) {
        FragmentDialogMTN dialog = withArguments(new FragmentDialogMTN(), titre, prix, presentation, code);
        // Must follow withArguments, because that call creates the Bundle that getArguments
        // returns here.
        dialog.getArguments().putString("details", details);
        return dialog;
    }

    @Override
    protected String getMessage(Bundle bundle) {
        return "Présentation\n" + bundle.getString("presentation")
                + "\n\nDétails\n" + bundle.getString("details")
                + "\n\nCodes-courts\n" + bundle.getString("code")
                + "\n\nPrix\n" + bundle.getString("prix");
    }
}
