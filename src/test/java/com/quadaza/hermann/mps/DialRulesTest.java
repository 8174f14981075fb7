/*
 * Drives the operator screens under Robolectric to check how pressing activation turns a plan's
 * ussd into a call. showPage selects a tab and returns that page's list. The first test walks
 * every tab of the four operators without CALL_PHONE and then grants it. The others grant it first
 * and check the dialled URI or the hidden buttons.
 */
package com.quadaza.hermann.mps;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.quadaza.hermann.fragment.mtn.PlanTarifaire;
import com.quadaza.hermann.fragment.mtn.ServicePratique;
import com.quadaza.hermann.fragment.orange.GestionCompte;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** How a tab's plan is dialled, from the value of its ussd. */
@RunWith(RobolectricTestRunner.class)
public class DialRulesTest {

    @Test
    public void activationWithoutThePermissionAsksForItInEveryTab() {
        List<Class<? extends OperatorActivity>> screens = Arrays.asList(MTNActivity.class, OrangeActivity.class,
                CamtelActivity.class, NexttelActivity.class);
        // Each row holds the home button, the list id and the activation button id of the details
        // dialog for the screen at the same index in screens.
        int[][] ids = {{R.id.btn_mtn, R.id.listview_mtn, R.id.activate_mtn},
                {R.id.btn_orange, R.id.listview_orange, R.id.activation_orange},
                {R.id.btn_camtel, R.id.listview_camtel, R.id.activation_camtel},
                {R.id.btn_nexttel, R.id.listview_nexttel, R.id.activation_nexttel}};
        for (int s = 0; s < ids.length; s++) {
            OperatorActivity screen = Screens.open(screens.get(s), ids[s][0]);
            ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
            for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
                ListView list = showPage(screen, tab, Fragment.class, ids[s][1]);
                int row = 0;
                // Skips rows whose activation button is hidden. Each tab must have a row with a
                // visible button within its shown rows, or getChildAt returns null.
                while (list.getChildAt(row).findViewById(R.id.btn_activation).getVisibility() != View.VISIBLE) {
                    row++;
                }
                // Presses the row's activation button, then clicks the row itself to open the
                // details dialog, whose activation button is pressed next.
                list.getChildAt(row).findViewById(R.id.btn_activation).performClick();
                shadowOf(list).performItemClick(row);
                Screens.idle();
                ShadowDialog.getLatestDialog().findViewById(ids[s][2]).performClick();
                Screens.idle();
                // No AlertDialog may have appeared, so no confirmation opened while the permission
                // was missing.
                assertNull(screens.get(s).getSimpleName() + ", tab " + tab + ": confirmation without the permission",
                        ShadowAlertDialog.getLatestAlertDialog());
            }
            // Checked once per screen, after all its tabs.
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(2, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        }

        grantCalls();
        MTNActivity screen = Screens.open(MTNActivity.class, R.id.btn_mtn);
        ListView list = Screens.list(screen, PlanTarifaire.class, R.id.listview_mtn);
        Intent call = Screens.confirm(screen, list.getChildAt(1).findViewById(R.id.btn_activation));
        // The # of the ussd is percent-encoded as %23 in the tel URI.
        assertEquals("tel:*123*1*2%23", call.getData().toString());
    }

    @Test
    public void plainNumberIsDialledAsItIsAndEmptyUssdHidesActivation() {
        grantCalls();
        MTNActivity screen = Screens.open(MTNActivity.class, R.id.btn_mtn);
        ListView list = showPage(screen, 3, ServicePratique.class, R.id.listview_mtn);
        assertEquals("Service client", list.getItemAtPosition(0));

        Intent call = Screens.confirm(screen, list.getChildAt(0).findViewById(R.id.btn_activation));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // A plain number is dialled unchanged, with ACTION_CALL.
        assertEquals("tel:8787", call.getData().toString());

        assertEquals("Transfert de crédit", list.getItemAtPosition(1));
        // An empty ussd hides activation both in the row and in the details dialog.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btn_activation).getVisibility());
        shadowOf(list).performItemClick(1);
        Screens.idle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, details.findViewById(R.id.activate_mtn).getVisibility());
    }

    @Test
    public void orangeCodeMarkedWithDollarLosesItsFirstCharacter() {
        grantCalls();
        OrangeActivity screen = Screens.open(OrangeActivity.class, R.id.btn_orange);
        ListView list = showPage(screen, 2, GestionCompte.class, R.id.listview_orange);
        assertEquals("Menu du compte", list.getItemAtPosition(0));

        Intent call = Screens.confirm(screen, list.getChildAt(0).findViewById(R.id.btn_activation));
        // The first character is dropped before dialling, and each # becomes %23.
        assertEquals("tel:%23150%23", call.getData().toString());
    }

    private static void grantCalls() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /** The list of the page shown at that tab (Fragment.class: whichever page it is). */
    private static ListView showPage(OperatorActivity screen, int tab, Class<? extends Fragment> page, int listId) {
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(tab);
        Screens.idle();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // A FragmentPagerAdapter also keeps neighbouring pages alive, so only the fragment
            // marked visible with a view is taken.
            if (page.isInstance(fragment) && fragment.getUserVisibleHint() && fragment.getView() != null) {
                return (ListView) fragment.getView().findViewById(listId);
            }
        }
        // Reached when the selected tab has no matching page.
        throw new AssertionError("tab " + tab + " is not shown");
    }
}
