/*
 * Builds an alert dialog for a plan from four strings kept in the fragment's arguments Bundle, so
 * they are still there when the fragment is recreated. newInstance and the shared withArguments
 * helper fill the Bundle. onCreateDialog reads the title back and asks getMessage, which
 * subclasses override, for the body text.
 */
package com.quadaza.hermann.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a plan's title, presentation, activation code and price.
 */
public class FragmentDialog extends DialogFragment {

    public static FragmentDialog newInstance(String titre, String prix, String presentation, String code) {
        return withArguments(new FragmentDialog(), titre, prix, presentation, code);
    }

    /**
     * Generic so that a subclass factory gets its own type back and can add more keys to the same
     * Bundle after this call.
     */
    static <T extends FragmentDialog> T withArguments(T dialog, String titre, String prix,
                                                     String presentation, String code) {
        Bundle bundle = new Bundle();
        bundle.putString("titre", titre);
        bundle.putString("prix", prix);
        bundle.putString("presentation", presentation);
        bundle.putString("code", code);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The close button has a null listener, and an AlertDialog button dismisses the dialog by
        // itself.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("titre"))
                .setMessage(getMessage(getArguments()))
                .setPositiveButton("Fermer", null)
                .create();
    }

    protected String getMessage(Bundle bundle) {
        return "Présentation\n" + bundle.getString("presentation")
                + "\n\nCodes d'activation\n" + bundle.getString("code")
                + "\n\nPrix\n" + bundle.getString("prix");
    }
}
