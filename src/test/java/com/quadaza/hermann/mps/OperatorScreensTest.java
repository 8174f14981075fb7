/*
 * Drives each of the four operator screens from the home screen under Robolectric and checks them
 * through one shared routine, assertScreen. That routine checks the tab titles, the plans listed
 * on the first tab, the detail dialog of the first plan, and the call intent started once its
 * activation is confirmed. Each operator test then looks for the click events in the analytics
 * log. A last test seeds the MTN table with an outdated row, opens the screen and fires the
 * swipe-refresh listener to show that the table is reloaded and the list redrawn.
 */
package com.quadaza.hermann.mps;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadaza.hermann.bdMtn.MtnDAO;
import com.quadaza.hermann.fragment.mtn.PlanTarifaire;
import com.quadaza.hermann.to.ForfaitMTN;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The operator screens: each operator's tabs, plans, details and activation, and the refresh. */
@RunWith(RobolectricTestRunner.class)
public class OperatorScreensTest {

    /**
     * Runs before each test, because the activation checks expect an ACTION_CALL intent, which
     * needs the call permission granted on the shadowed application.
     */
    @Before
    public void grantCalls() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @Test
    public void mtn() {
        // Opening through the home button also checks the routing from the home screen, since
        // Screens.open asserts which class was started.
        MTNActivity screen = Screens.open(MTNActivity.class, R.id.btn_mtn);
        // The expected tel URI is the short code from the details with '#' percent-encoded, so
        // "*123*1*1#" becomes "*123*1*1%23".
        assertScreen(screen, new String[]{"Plan tarifaire", "Forfaits internet", "Forfaits tout en un",
                        "Services pratiques", "Gestion de compte"},
                PlanTarifaire.class, R.id.listview_mtn, Arrays.asList("Plan Zikwa", "Plan Bonus Plus"),
                Arrays.asList("Présentation: Appels à 50 FCFA la minute vers tous les réseaux.",
                        "Détails: Facturation à la seconde après la première minute.",
                        "Codes-courts: *123*1*1#", "Prix: Gratuit"),
                R.id.activate_mtn, "tel:*123*1*1%23");
        // Two events come from assertScreen's clicks. The list item click carries the tab's
        // item_id, and the activation click is logged with content_type=Button. Each call needs
        // all of its parts in one log message.
        Screens.assertLogged("select_content", "item_id=mtn_plan_tarifaire", "item_name=Plan Zikwa", "content_type=Item");
        Screens.assertLogged("select_content", "item_name=Plan Zikwa", "content_type=Button");
    }

    @Test
    public void orange() {
        OrangeActivity screen = Screens.open(OrangeActivity.class, R.id.btn_orange);
        // Orange's code begins with '#', so its URI starts with %23 as well as ending with it.
        assertScreen(screen, new String[]{"Forfaits internet", "Offres", "Gestion de compte", "Services pratiques"},
                com.quadaza.hermann.fragment.orange.ForfaitInternet.class, R.id.listview_orange,
                Arrays.asList("Pass Internet Jour", "Pass Internet Mois"),
                Arrays.asList("Présentation: 150 Mo valables 24 heures.",
                        "Codes d'activation: #150*1*1#", "Prix: 150 FCFA"),
                R.id.activation_orange, "tel:%23150*1*1%23");
        // Only item_id and item_name are checked here, so any content_type matches.
        Screens.assertLogged("select_content", "item_id=orange_forfait_internet", "item_name=Pass Internet Jour");
    }

    @Test
    public void camtel() {
        CamtelActivity screen = Screens.open(CamtelActivity.class, R.id.btn_camtel);
        // The fragment classes are fully qualified because each operator has its own
        // ForfaitInternet.
        assertScreen(screen, new String[]{"Forfaits internet", "Gestion de compte", "Forfaits Toli"},
                com.quadaza.hermann.fragment.camtel.ForfaitInternet.class, R.id.listview_camtel,
                Arrays.asList("Blue Internet Jour", "Blue Internet Semaine"),
                Arrays.asList("Présentation: 250 Mo valables 24 heures.",
                        "Codes d'activation & de résilitation: *825*1#", "Prix: 200 FCFA"),
                R.id.activation_camtel, "tel:*825*1%23");
        Screens.assertLogged("select_content", "item_id=camtel_forfait_internet", "item_name=Blue Internet Jour");
    }

    @Test
    public void nexttel() {
        NexttelActivity screen = Screens.open(NexttelActivity.class, R.id.btn_nexttel);
        assertScreen(screen, new String[]{"Eco Package", "Fly Package", "Forfaits Jackpot", "Gestion de compte"},
                com.quadaza.hermann.fragment.nexttel.EcoPackage.class, R.id.listview_nexttel,
                Arrays.asList("Eco Jour", "Eco Semaine"),
                Arrays.asList("Présentation: Appels à 1 FCFA la seconde pendant 24 heures.",
                        "Codes d'activation: *222*1#", "Prix: 100 FCFA"),
                R.id.activation_nexttel, "tel:*222*1%23");
        Screens.assertLogged("select_content", "item_id=nexttel_eco_package", "item_name=Eco Jour");
    }

    @Test
    public void pullReloadsTheTableFromTheAssetAndShowsIt() throws Exception {
        MtnDAO dao = new MtnDAO(RuntimeEnvironment.getApplication());
        dao.Open();
        // The seeded row is saved before the screen opens. The screen then lists only this row,
        // which shows that it reads the table.
        dao.Save(new ForfaitMTN("Ancien forfait", "10 FCFA", "*1#", "*1", "Retiré.", "Aucun.", 1));

        MTNActivity screen = Screens.open(MTNActivity.class, R.id.btn_mtn);
        assertEquals(Arrays.asList("Ancien forfait"),
                Screens.rows(Screens.list(screen, PlanTarifaire.class, R.id.listview_mtn)));

        // Refreshing is set to true first, so the final assertion proves the screen turns the
        // spinner off after reloading.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh);
        swipe.setRefreshing(true);
        // SwipeRefreshLayout keeps its OnRefreshListener in the private field mListener with no
        // getter. Reflection fetches it so onRefresh can be called directly, in place of a pull
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Runs whatever the reload posted to the main looper, so the list is read after it has
        // finished.
        Screens.idle();

        assertEquals(Arrays.asList("Plan Zikwa", "Plan Bonus Plus"),
                Screens.rows(Screens.list(screen, PlanTarifaire.class, R.id.listview_mtn)));
        // The count covers the whole table, including rows that other tabs list, so it is larger
        // than the two plans shown; the seeded row is no longer among them.
        assertEquals(11, dao.GetAll().size());
        assertFalse(swipe.isRefreshing());
    }

    /**
     * The tabs, the first tab's plans, the first plan's details and the call that its dialog's
     * activation button starts once confirmed.
     */
    private static void assertScreen(OperatorActivity screen, String[] tabs, Class<? extends Fragment> firstPage,
                                     int listId, List<String> plans, List<String> details,
                                     int activationId, String tel) {
        // Titles are collected in tab order, so the expected array must match both the text and
        // the order.
        TabLayout tabLayout = (TabLayout) screen.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(tabLayout.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList(tabs), titles);

        // Only the first tab's fragment has to be shown, and Screens.list fails if no fragment of
        // firstPage has a view.
        ListView list = Screens.list(screen, firstPage, listId);
        assertEquals(plans, Screens.rows(list));

        // Clicking position 0 opens the first plan's detail dialog, which is then taken as the
        // latest dialog Robolectric recorded.
        shadowOf(list).performItemClick(0);
        Screens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(plans.get(0), ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
        // Each group of the expandable list is a section heading and its child 0 is the section
        // text. They are joined as "heading: text", so group "Prix" with child "Gratuit" gives
        // "Prix: Gratuit". Only the first child of each group is compared.
        ExpandableListAdapter adapter = ((ExpandableListView) dialog.findViewById(R.id.lvExp)).getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            shown.add(adapter.getGroup(i) + ": " + adapter.getChild(i, 0));
        }
        assertEquals(details, shown);

        // Here the activation button sits inside the detail dialog, not in a list row as on the
        // search screen. confirm presses it, then presses the confirmation's positive button.
        Intent call = Screens.confirm(screen, dialog.findViewById(activationId));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(tel, call.getData().toString());
    }
}
