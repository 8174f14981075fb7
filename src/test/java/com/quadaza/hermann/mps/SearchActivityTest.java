/*
 * Checks the search screen. Each search types text, picks an operator by spinner position (0 MTN,
 * 1 Orange, 2 Camtel, 3 Nexttel, as these tests use them), presses search and reads the fragment
 * placed in the results container. assertResults follows a successful search from the count line
 * through the detail dialog to the confirmed call. The other tests cover a query that is too
 * short, a query with no match, and a plain number that is not dialled without the call
 * permission.
 */
package com.quadaza.hermann.mps;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quadaza.hermann.fragment.FragmentDialog;
import com.quadaza.hermann.fragment.FragmentDialogMTN;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The search: its results for each operator, their details and activation. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Reopened from the home screen before each test, so no state carries over between tests.
     */
    private SearchActivity screen;

    @Before
    public void openSearch() {
        // Granted before opening so the result tests can expect a call; the permission test denies
        // it again itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen = Screens.open(SearchActivity.class, R.id.btn_search);
    }

    @Test
    public void mtnResults() {
        // Only MTN results open FragmentDialogMTN, whose message adds a Détails section; the other
        // operators use FragmentDialog.
        assertResults("internet", 0, SearchMTNFragment.class, R.id.textSearchMTN, R.id.listview_mtn_search,
                Arrays.asList("Internet Jour 100 Mo", "Internet Nuit 500 Mo", "Internet Semaine 1 Go"),
                FragmentDialogMTN.class, "Présentation\n100 Mo d'internet valables 24 heures.\n\n"
                        + "Détails\nValable en 3G et en 4G.\n\nCodes-courts\n*123*2*1#\n\nPrix\n100 FCFA",
                "tel:*123*2*1%23");
    }

    @Test
    public void orangeResults() {
        assertResults("internet", 1, SearchOrangeFragment.class, R.id.textSearchOrange, R.id.listview_orange_search,
                Arrays.asList("Pass Internet Jour", "Pass Internet Mois"),
                FragmentDialog.class, "Présentation\n150 Mo valables 24 heures.\n\n"
                        + "Codes d'activation\n#150*1*1#\n\nPrix\n150 FCFA",
                "tel:%23150*1*1%23");
    }

    @Test
    public void camtelResults() {
        assertResults("internet", 2, SearchCamtelFragment.class, R.id.textSearchCamtel, R.id.listview_camtel_search,
                Arrays.asList("Blue Internet Jour", "Blue Internet Semaine"),
                FragmentDialog.class, "Présentation\n250 Mo valables 24 heures.\n\n"
                        + "Codes d'activation\n*825*1#\n\nPrix\n200 FCFA",
                "tel:*825*1%23");
    }

    @Test
    public void nexttelResults() {
        assertResults("fly", 3, SearchNexttelFragment.class, R.id.textSearchNexttel, R.id.listview_nexttel_search,
                Arrays.asList("Fly 2 Go", "Fly 300 Mo"),
                FragmentDialog.class, "Présentation\n2 Go valables 30 jours.\n\n"
                        + "Codes d'activation\n*333*2#\n\nPrix\n2 000 FCFA",
                "tel:*333*2%23");
    }

    @Test
    public void shortTextAsksForMoreAndUnknownTextFindsNothing() {
        // Two characters are below the three-character minimum, so no fragment is placed in the
        // container and a toast asks for more text.
        assertNull(search("ab", 0));
        assertEquals("Entrer un texte avec au moins 3 caractères !", ShadowToast.getTextOfLatestToast());

        // A long enough query with no match still places the MTN results fragment, with the
        // no-result text and an empty list.
        Fragment results = search("introuvable", 0);
        assertEquals("Aucun résultat pour votre recherche",
                ((TextView) results.getView().findViewById(R.id.textSearchMTN)).getText().toString());
        assertEquals(0, ((ListView) results.getView().findViewById(R.id.listview_mtn_search)).getCount());
    }

    @Test
    public void plainNumberIsNotDialledWithoutThePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        int[] lists = {R.id.listview_mtn_search, R.id.listview_orange_search, R.id.listview_camtel_search,
                R.id.listview_nexttel_search};
        // Each operator's results for "client" must include a "Service client" row. Its activation
        // is clicked and confirmed, and no call may start.
        for (int operator = 0; operator < lists.length; operator++) {
            ListView list = (ListView) search("client", operator).getView().findViewById(lists[operator]);
            // If the row is missing, indexOf gives -1 and getChildAt returns null, so the test
            // stops with an exception. getChildAt counts only laid-out children, so the row must
            // be among them.
            int row = Screens.rows(list).indexOf("Service client");
            assertNull("operator " + operator,
                    Screens.confirm(screen, list.getChildAt(row).findViewById(R.id.btn_activation)));
        }
    }

    /**
     * Returns whatever fragment now fills container_search, or null if the search placed none.
     */
    private Fragment search(String text, int operator) {
        ((TextView) screen.findViewById(R.id.searchfield)).setText(text);
        ((Spinner) screen.findViewById(R.id.spinner_search)).setSelection(operator);
        screen.findViewById(R.id.btn_recherche).performClick();
        Screens.idle();
        return screen.getSupportFragmentManager().findFragmentById(R.id.container_search);
    }

    /**
     * The operator's results fragment with its count and plans, the first plan's dialog, and the
     * call that its activation button starts once confirmed.
     */
    private void assertResults(String text, int operator, Class<? extends Fragment> fragment, int countId, int listId,
                               List<String> plans, Class<? extends DialogFragment> dialog, String details, String tel) {
        Fragment results = search(text, operator);
        assertEquals(fragment, results.getClass());
        // The count line holds the number of expected plans, so three MTN plans give "Nombre de
        // résultat(s) : 3".
        assertEquals("Nombre de résultat(s) : " + plans.size(),
                ((TextView) results.getView().findViewById(countId)).getText().toString());
        ListView list = (ListView) results.getView().findViewById(listId);
        assertEquals(plans, Screens.rows(list));

        shadowOf(list).performItemClick(0);
        Screens.idle();
        // The detail dialog is looked up by the tag "Transition", under which the result list
        // shows it.
        DialogFragment shown = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Transition");
        assertEquals(dialog, shown.getClass());
        AlertDialog alert = (AlertDialog) shown.getDialog();
        assertEquals(plans.get(0), shadowOf(alert).getTitle().toString());
        // The message puts each section heading and its text on separate lines and separates
        // sections with a blank line.
        assertEquals(details, shadowOf(alert).getMessage().toString());
        // Closes the detail dialog before the row's own activation button is pressed.
        alert.dismiss();

        // On this screen the activation button is part of the list row, so it is taken from child
        // 0, the first plan's row.
        Intent call = Screens.confirm(screen, list.getChildAt(0).findViewById(R.id.btn_activation));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(tel, call.getData().toString());
    }
}
